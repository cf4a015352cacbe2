package com.dorrerio.analysisXpert;

import com.dorrerio.analysisXpert.anomalyDetection.AnomalyDetector;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;

/**
 * Entry point: runs the anomaly detection pipeline stored in the config database over the series
 * in the CSV file (timestamp,value lines) named by the first argument.
 */
public class AnalysisXpertApplication {
    public static void main(String[] args) throws Exception {
        TimeSeriesData timeSeriesData = TimeSeriesData.readCsv(args[0]);
        AnomalyDetector anomalyDetector = new AnomalyDetector();
        anomalyDetector.createAnomalyDetector(timeSeriesData);
        timeSeriesData.checkEachSample(() -> anomalyDetector.checkAnomaly(anomalyDetector.getAnomalyDetectionHandler()));
        anomalyDetector.releaseAnomalyDetector(anomalyDetector.getAnomalyDetectionHandler());
    }
}
