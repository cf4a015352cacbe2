/*
 * Loads the algorithm catalogue once into static caches shared by all instances, then builds each
 * instance's pipeline from the anomaly-detection entries. createAnomalyDetector turns that
 * pipeline into a handler holding one AlgoHandler for each entry the factory could build for a
 * given time series. checkAnomaly polls those handlers, and releaseAnomalyDetector empties them.
 * The caches are filled under the class lock and replaced whole, so readers see either the old
 * contents or the complete new ones.
 */
package com.dorrerio.analysisXpert.anomalyDetection;

import com.dorrerio.analysisXpert.algoManager.AlgoFactory;
import com.dorrerio.analysisXpert.algoManager.AlgoHandler;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesDataInterface;
import com.dorrerio.analysisXpert.utility.Utility;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;

public class AnomalyDetector {
  private static final Logger log = LogManager.getLogger(AnomalyDetector.class);
  /**
   * Stays empty until a load yields names; while it is empty, the next constructor loads it again.
   */
  public static volatile List<AlgorithmName> algorithmNameList = new ArrayList<AlgorithmName>();
  /**
   * Keyed by algorithm name and matched against AlgorithmName.getName() when the pipeline is
   * built.
   */
  public static volatile HashMap<String, AlgorithmInfo> algorithmInfoMap = new HashMap<String, AlgorithmInfo>();

  protected List<PipelineEntry> pipelineEntryList;
  protected AnomalyDetectionHandler anomalyDetectionHandler;

  public List<PipelineEntry> getPipelineEntryList() {
    return pipelineEntryList;
  }

  public void setPipelineEntryList(List<PipelineEntry> pipelineEntryList) {
    this.pipelineEntryList = pipelineEntryList;
  }

  public AnomalyDetectionHandler getAnomalyDetectionHandler() {
    return anomalyDetectionHandler;
  }

  public void setAnomalyDetectionHandler(AnomalyDetectionHandler anomalyDetectionHandler) {
    this.anomalyDetectionHandler = anomalyDetectionHandler;
  }

  public AnomalyDetector() {
    pipelineEntryList = new ArrayList<PipelineEntry>();
    PipelineEntry pipelineEntry = null;

    try {
      // The emptiness tests sit inside the lock so that two constructors racing each other do not
      // both load the catalogue.
      synchronized (AnomalyDetector.class) {
        if (algorithmNameList.size() <= 0) {
          getAnalysisXpertAlgorithmsName();
        }

        if (algorithmInfoMap.isEmpty()) {
          getAnalysisXpertAlgorithmsInfo();
        }
      }

      // Entry order follows the sorted name list. Names with no info entry, or of another or no type,
      // are skipped.
      for (AlgorithmName algorithmName : algorithmNameList) {
        if(algorithmInfoMap.containsKey(algorithmName.getName())) {
          if (AlgorithmInfo.AlgorithmType.ANOMALY_DETECTION.equals(algorithmInfoMap.get(algorithmName.getName()).getAlgorithmType())) {
            pipelineEntry = new PipelineEntry(algorithmName.getName(), algorithmInfoMap.get(algorithmName.getName()).getAlgorithmClassName(),
                algorithmInfoMap.get(algorithmName.getName()).getAlgoConfig());
            pipelineEntryList.add(pipelineEntry);
          }
        }
      }
    } catch (Exception e) {
      log.error("Exception occur while initializing anomaly detector : {}", e);
    }
  }

  private void getAnalysisXpertAlgorithmsName() {
    Gson gson = new Gson();
    JSONArray algorithmsName = Utility.getAnalysisXpertAlgorithmsNameFromMongo();
    AlgorithmName algorithmName;
    // Filled aside and shared only once complete, so a load that fails midway is retried later.
    List<AlgorithmName> loadedNameList = new ArrayList<AlgorithmName>();

    // Each element is turned back into JSON text and mapped onto AlgorithmName by Gson.
    for(Object algorithmNameObject : algorithmsName) {
      algorithmName = gson.fromJson(String.valueOf(algorithmNameObject), AlgorithmName.class);
      loadedNameList.add(algorithmName);
    }

    AlgorithmName.sort(loadedNameList);
    algorithmNameList = loadedNameList;
  }

  private void getAnalysisXpertAlgorithmsInfo() {
    Gson gson = new Gson();
    JSONArray algorithmsInfo = Utility.getAnalysisXpertAlgorithmsInfoFromMongo();
    HashMap<String, AlgorithmInfo> algorithmInfoHashMap;
    AlgorithmInfo algorithmInfo;
    // Filled aside and shared only once complete, as the names above.
    HashMap<String, AlgorithmInfo> loadedInfoMap = new HashMap<String, AlgorithmInfo>();

    // One stored document can carry several algorithms: every top-level key except _id, in any
    // case, is an algorithm name, and a name seen again replaces the earlier record.
    for(Object algorithmInfoObject : algorithmsInfo) {
      algorithmInfoHashMap = gson.fromJson(String.valueOf(algorithmInfoObject), HashMap.class);
      for(String key : algorithmInfoHashMap.keySet()) {
        if(!key.equalsIgnoreCase("_id")) {
          //The stored algorithmInfo object in Mongo DB is nothing but a json object, so get this json object in a string
          //and convert this string into AlgorithmInfo Object
          algorithmInfo = gson.fromJson(String.valueOf(algorithmInfoHashMap.get(key)), AlgorithmInfo.class);
          loadedInfoMap.put(key, algorithmInfo);
        }
      }
    }
    algorithmInfoMap = loadedInfoMap;
  }

  /**
   * Builds a new handler on each call, sharing this detector's list object. Entries for which the
   * factory returns null are left out, so the handler may hold fewer AlgoHandlers than there are
   * entries.
   */
  public void createAnomalyDetector(TimeSeriesDataInterface timeSeriesDataInterface) {
    anomalyDetectionHandler = new AnomalyDetectionHandler(pipelineEntryList);
    AlgoFactory algoFactoryInstance = AlgoFactory.getInstance();

    for(PipelineEntry pipelineEntry : pipelineEntryList) {
      AlgoHandler algoHandler = algoFactoryInstance.createAlgoInstance(pipelineEntry, timeSeriesDataInterface);
      if(algoHandler != null) {
        anomalyDetectionHandler.algoHandlerList.add(algoHandler);
      }
    }
  }

  /**
   * ORs the handlers' answers in list order; with no handlers the result is false.
   */
  public boolean checkAnomaly(AnomalyDetectionHandler anomalyDetectionHandler) {
    log.info("checkAnomaly");
    boolean result = false;
    for(AlgoHandler algoHandler : anomalyDetectionHandler.algoHandlerList) {
      result = result  || algoHandler.checkAnomaly();
    }
    log.debug("checkAnomaly | Anomaly Status : {}", result);
    return result;
  }

  /**
   * The handler from createAnomalyDetector holds this detector's own list, so clearing it also
   * empties pipelineEntryList, and a later createAnomalyDetector then builds no AlgoHandlers.
   */
  public void releaseAnomalyDetector(AnomalyDetectionHandler anomalyDetectionHandler) {
    anomalyDetectionHandler.algoHandlerList.clear();
    anomalyDetectionHandler.pipelineEntryList.clear();
  }
}
