package com.dorrerio.TimeSeriesComparision;

import com.dorrerio.TimeSeriesComparision.Service.TimeSeriesCompare;
import com.dorrerio.TimeSeriesComparision.dto.TimeseriesComparisionDataCache;
import com.dorrerio.TimeSeriesComparision.util.TimeZoneStore;
import com.dorrerio.analysisXpert.utility.Utility;
import com.google.gson.Gson;

import java.io.FileReader;
import java.io.Reader;
import java.util.Map;
import java.util.UUID;

public class TimeSeriesComparisionApplication {

	/**
	 * Compares the cached comparison data in the JSON file named by the first argument, in the
	 * time zone given by the second, and prints the result as JSON.
	 */
	public static void main(String[] args) throws Exception {
		TimeseriesComparisionDataCache cache;
		try (Reader reader = new FileReader(args[0])) {
			cache = new Gson().fromJson(reader, TimeseriesComparisionDataCache.class);
		}
		String timeSeriesComparisionId = UUID.randomUUID().toString();
		TimeZoneStore.getInstance().store(timeSeriesComparisionId, args[1]);
		System.out.println(Utility.convertToJSON(new TimeSeriesCompare().compareTimeSeries(Map.of(timeSeriesComparisionId, cache), timeSeriesComparisionId)));
	}
}
