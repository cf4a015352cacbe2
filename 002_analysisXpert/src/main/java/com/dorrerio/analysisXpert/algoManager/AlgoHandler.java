/*
 * Abstract base holding the shared state of an anomaly-detection algorithm: data source, pipeline
 * entry, digest, alert and series states, and anomaly counters. Subclasses implement checkAnomaly.
 */
package com.dorrerio.analysisXpert.algoManager;

import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesDataInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AlgoHandler
{
   private static final Logger log = LogManager.getLogger(AlgoHandler.class);

   public enum AlertState
   {
      NORMAL, ANOMALOUS
   }

   public enum TSState
   {
      NORMAL, ANOMALOUS
   }

   protected TimeSeriesDataInterface timeSeriesDataInterface;     //source of the time series data, if any
   protected AlgoDigest algoDigest;
   protected PipelineEntry pipelineEntry;
   protected AlertState alertState;
   protected TSState tsState;

   protected int anomalyCount;
   protected int anomalyInterval;

   public AlgoHandler()
   {
      log.info("AlgoHandler | Constructor");
      // The data source, digest and pipeline entry start null and must be assigned before use;
      // both states begin NORMAL, anomalyCount at 0 and anomalyInterval at 5.
      timeSeriesDataInterface = null;
      algoDigest = null;
      pipelineEntry = null;
      alertState = AlgoHandler.AlertState.NORMAL;
      tsState = AlgoHandler.TSState.NORMAL;

      anomalyCount = 0;
      anomalyInterval = 5;
   }

   public abstract boolean checkAnomaly();
}
