/*
 * Reshapes numeric time series and their epoch-millisecond timestamps. Arrays are boxed into
 * lists; getMinLength finds the shortest series and getMinLengthList cuts the others to that
 * length; timestamps become zone-formatted dates or elapsed offsets from the first sample;
 * mergeSeriesWithTimestamps pairs each value with its label as a map.
 */
package com.dorrerio.TimeSeriesComparision.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class TimeSeriesUtility {
	public static List<Double> arrayToList(double[] array) {
		List<Double> list = new ArrayList<>();
		for (double value : array) {
			list.add(value); // Add double values as Double objects
		}
		return list;
	}
	
	public static List<Long> arrayToLongList(long[] array) {
		List<Long> list = new ArrayList<>();
		for (long value : array) {
			list.add(value); // Add long values as Long objects
		}
		return list;
	}

	// Function to get the minimum length among the elements of the list of lists
	public int getMinLength(List<List<Double>> lists) {
		// An empty outer list returns Integer.MAX_VALUE, which getMinLengthList then treats as
		// trimming nothing.
		int minLength = Integer.MAX_VALUE;
		for (List<Double> list : lists) {
			if (list.size() < minLength) {
				minLength = list.size();
			}
		}
		return minLength;
	}

	public List<List<Double>> getMinLengthList(List<List<Double>> timeSeriesList, int minLength) {
		for (int i = 0; i < timeSeriesList.size(); i++) {
			List<Double> list = timeSeriesList.get(i);

			// Trim the list if its size is greater than minLength
			if (list.size() > minLength) {
				// Clearing the subList view trims the caller's list in place, so it must be
				// modifiable; size 5 with minLength 3 drops indices 3 and 4.
				list.subList(minLength, list.size()).clear(); // Remove extra elements after minLength
			}

			timeSeriesList.set(i, list); // Update the original list with the trimmed list
		}

		return timeSeriesList;
	}

	public static List<String> convertTimestampsToTimezone(List<Long> timestampsInMillis, String zoneId) {
	    // ZoneId.of throws for an unknown zone id, and one formatter serves every timestamp.
	    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMMM dd, yyyy, hh:mm:ss a z", Locale.ENGLISH)
	            .withZone(ZoneId.of(zoneId));

	    return timestampsInMillis.stream()
	            .map(ts -> formatter.format(Instant.ofEpochMilli(ts)))
	            .collect(Collectors.toList());
	}

	public static List<String> getElapsedTimes(List<Long> timestamps) {
		List<String> result = new ArrayList<>();

		if (timestamps == null || timestamps.isEmpty()) {
			return result;
		}

		long firstTimestamp = timestamps.get(0);

		for (long ts : timestamps) {
			long diffMillis = ts - firstTimestamp;
			// Example: a 3,725,000 ms gap gives 1 hour, 2 minutes and 5 seconds, printed 01:02:05;
			// hours are not wrapped at 24, and a timestamp earlier than the first gives negative
			// parts.
			long hours = diffMillis / (1000 * 60 * 60);
			long minutes = (diffMillis / (1000 * 60)) % 60;
			long seconds = (diffMillis / 1000) % 60;

			String formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
			result.add(formatted);
		}

		return result;
	}
	
	public static List<Map<String, Object>> mergeSeriesWithTimestamps(List<Double> series, List<String> timeStamps) {
	    List<Map<String, Object>> merged = new ArrayList<>();
	    // Checked before the loop so a length mismatch throws instead of producing a partial list.
	    if (series.size() != timeStamps.size()) {
	        throw new IllegalArgumentException("Series and timeStamps must have the same length.");
	    }

	    for (int i = 0; i < series.size(); i++) {
	        Map<String, Object> dataPoint = new HashMap<>();
	        dataPoint.put("timestamp", timeStamps.get(i));
	        dataPoint.put("value", series.get(i));
	        merged.add(dataPoint);
	    }

	    return merged;
	}
}
