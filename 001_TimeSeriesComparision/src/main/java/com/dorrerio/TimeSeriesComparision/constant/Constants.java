/*
 * Holds the fixed path of the JSON array of KPI metric names.
 */
package com.dorrerio.TimeSeriesComparision.constant;

public class Constants {
	 public static final String KPI_METRIC_PATH = "/home/kpiMetrics.json";
}
