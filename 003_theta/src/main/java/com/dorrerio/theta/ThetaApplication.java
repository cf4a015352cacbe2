package com.dorrerio.theta;

import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;
import com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm.ThetaAnomalyDetection;

public class ThetaApplication {

	/**
	 * Runs the theta detector over the series in the CSV file (timestamp,value lines) named by the
	 * first argument, with the config JSON of the optional second argument ({} by default).
	 */
	public static void main(String[] args) throws Exception {
		TimeSeriesData timeSeriesData = TimeSeriesData.readCsv(args[0]);
		PipelineEntry pipelineEntry = new PipelineEntry("ThetaAnomalyDetection", ThetaAnomalyDetection.class.getName(), args.length > 1 ? args[1] : "{}");
		timeSeriesData.checkEachSample(new ThetaAnomalyDetection(pipelineEntry, timeSeriesData)::checkAnomaly);
	}

}
