/*
 * Defines two string keys for the algorithm name and algorithm info entries of a response.
 */
package com.dorrerio.analysisXpert.constants;

public class Constants {
	// Response Key
	public final static String ANALYSIS_XPERT_ALGORITHMS_NAME = "AnalysisXpertAlgorithmsName";
	public final static String ANALYSIS_XPERT_ALGORITHMS_INFO = "AnalysisXpertAlgorithmsInfo";
}
