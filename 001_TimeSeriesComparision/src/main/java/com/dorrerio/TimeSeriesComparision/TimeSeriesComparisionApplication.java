package com.dorrerio.TimeSeriesComparision;

public class TimeSeriesComparisionApplication {

	/**
	 * Entry point with an empty body, so running it does nothing.
	 */
	public static void main(String[] args) {
	}
}
