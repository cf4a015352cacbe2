/*
 * Groups one detector's pipeline entries with the algorithm handlers built from them;
 * AnomalyDetector.createAnomalyDetector fills algoHandlerList and later polls and clears both
 * lists.
 */
package com.dorrerio.analysisXpert.anomalyDetection;

import com.dorrerio.analysisXpert.algoManager.AlgoHandler;

import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnomalyDetectionHandler {
  private static final Logger log = LogManager.getLogger(AnomalyDetectionHandler.class);
  protected List<PipelineEntry> pipelineEntryList;
  protected List<AlgoHandler> algoHandlerList;

  /**
   * Keeps the given list object itself rather than a copy, and starts with no handlers.
   */
  protected AnomalyDetectionHandler(List<PipelineEntry> pipelineEntryList) {
    log.info("AnomalyDetectionHandler | CONSTRUCTOR");
    this.pipelineEntryList = pipelineEntryList;
    algoHandlerList = new LinkedList<>();

    for (PipelineEntry entry : pipelineEntryList) {

    }
  }
}
