package com.dorrerio.thetaV2;

import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;
import com.dorrerio.thetaV2.ThetaAnomalyDetectionAlgorithmV2.ThetaAnomalyDetectionV2;

public class ThetaV2Application {
	/**
	 * Runs the theta V2 detector over the series in the CSV file (timestamp,value lines) named by
	 * the first argument, with the config JSON of the optional second argument ({} by default).
	 */
	public static void main(String[] args) throws Exception {
		TimeSeriesData timeSeriesData = TimeSeriesData.readCsv(args[0]);
		PipelineEntry pipelineEntry = new PipelineEntry("ThetaAnomalyDetectionV2", ThetaAnomalyDetectionV2.class.getName(), args.length > 1 ? args[1] : "{}");
		timeSeriesData.checkEachSample(new ThetaAnomalyDetectionV2(pipelineEntry, timeSeriesData)::checkAnomaly);
	}
}
