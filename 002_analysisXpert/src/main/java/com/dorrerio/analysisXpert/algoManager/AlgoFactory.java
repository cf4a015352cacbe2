/*
 * Lazily created single factory that builds handlers by reflection. It loads the class named by
 * the pipeline entry's algoClassName and invokes its (PipelineEntry, TimeSeriesDataInterface)
 * constructor with the given arguments.
 */
package com.dorrerio.analysisXpert.algoManager;

import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesDataInterface;

import java.lang.reflect.Constructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlgoFactory
{
   private static final Logger log = LogManager.getLogger(AlgoFactory.class);

   protected static AlgoFactory instance = null;      //protected for inheritance

   public static AlgoFactory getInstance()
   {
      if(instance == null)
      {
         instance = new AlgoFactory();
      }

      return instance;
   }

   public AlgoHandler createAlgoInstance(PipelineEntry pipelineEntry, TimeSeriesDataInterface timeSeriesDataInterface)
   {
      log.info("createAlgoInstance");

      AlgoHandler algoHandler = null;
      // Any failure is logged and null is returned, so callers must check the result. Failures
      // include a missing class, no matching public constructor, a throwing constructor, or a
      // class that is not an AlgoHandler.
      try
      {
         Constructor<?> cons = Class.forName(pipelineEntry.algoClassName).getConstructor(PipelineEntry.class, TimeSeriesDataInterface.class);
         algoHandler = (AlgoHandler)cons.newInstance(pipelineEntry,timeSeriesDataInterface);
      }
      catch(Exception ex)
      {
         log.error("Exception occur while creating algo instance : {}", ex);
      }

      return algoHandler;
   }


}
