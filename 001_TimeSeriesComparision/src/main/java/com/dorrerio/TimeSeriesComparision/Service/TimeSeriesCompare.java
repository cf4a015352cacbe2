/*
 * Compares the test runs cached under one comparison id, metric by metric, and builds a report of
 * passed, failed and KPI metrics. For each widget, each metric's runs are turned into value lists
 * and time-zone-converted data series. The first two value lists are trimmed to a common length,
 * SAX-transformed and scored by cosine similarity. A score below the configured threshold falls
 * back to Pearson correlation at three shifts. Results, counts, a readable message and per-widget
 * screenshot names are collected into one CompareResultMap keyed by the id. The time zone
 * (TimeZoneStore) and the threshold (CosineComparisionConfig) are read from singletons keyed or
 * shared across calls.
 */
package com.dorrerio.TimeSeriesComparision.Service;

import com.dorrerio.TimeSeriesComparision.CosineComparisionAlgo.CosineComparision;
import com.dorrerio.TimeSeriesComparision.CosineComparisionAlgo.CosineComparisionConfig;
import com.dorrerio.TimeSeriesComparision.PearsonCorelationAlgo.PearsonCorelation;
import com.dorrerio.TimeSeriesComparision.SAXParserAlgo.SAXParser;
import com.dorrerio.TimeSeriesComparision.constant.Constants;
import com.dorrerio.TimeSeriesComparision.dto.CompareResult;
import com.dorrerio.TimeSeriesComparision.dto.CompareResultMap;
import com.dorrerio.TimeSeriesComparision.dto.CompareResultOverall;
import com.dorrerio.TimeSeriesComparision.dto.CompareTestRunDetails;
import com.dorrerio.TimeSeriesComparision.dto.DataSeries;
import com.dorrerio.TimeSeriesComparision.dto.OverallSummery;
import com.dorrerio.TimeSeriesComparision.dto.TimeseriesComparisionDataCache;
import com.dorrerio.TimeSeriesComparision.dto.UISummary;
import com.dorrerio.TimeSeriesComparision.util.TimeSeriesUtility;
import com.dorrerio.TimeSeriesComparision.util.TimeZoneStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TimeSeriesCompare {

	private static final Logger log = LogManager.getLogger(TimeSeriesCompare.class);

	public CompareResultOverall compareTimeSeries(Map<String, TimeseriesComparisionDataCache> timeSeriesCache,
			String timeSeriesComparisionId) {

		// Each compared metric lands in exactly one of these three buckets; metrics skipped for
		// having too few runs land in none.
		List<CompareResult> passResultList = new ArrayList<CompareResult>();
		List<CompareResult> failResultList = new ArrayList<CompareResult>();
		List<CompareResult> kpiMetrics = new ArrayList<>();

		// Widget name to a random png name; an entry is removed as soon as one metric of that
		// widget passes, so what remains are widgets with no passing metric.
		HashMap<String, String> screenShotMap = new HashMap<>();
		int failCount = 0;
		int passCount = 0;
		int kpiCount = 0;

		// Header of the report text; the KPI, pass and fail sections are appended to it at the
		// end.
		String msg = "<strong>\ud83d\udcca Detailed Report \ud83d\udcca</strong>\n" + "* Below Are the metrics with their status\n\n";

		String passMetricDetailsMessage = "\u2705<strong>PASSED</strong>\n";
		String failMetricDetailsMessage = "\n\u274c FAILED Metrics:\n";
		String kpiMetricMessage = "\ud83d\udcca KPI Metrics:\n";

		String detailsMessage = "";

		// Stays 0 in this method and is handed as-is to OverallSummery.
		int comparisionState = 0;

		CompareResultOverall compareResultOverall = new CompareResultOverall();

		CompareResultMap compareResultMap = new CompareResultMap();
		// Collects run keys seen in every widget and metric of this call, and is passed to
		// OverallSummery.
		HashSet testRunSet = new HashSet<>();

		Gson gson = new Gson();

		// Convert your object to JSON
		gson.toJson(timeSeriesCache);

		Set<String> kpiMetricNames = new HashSet<String>();
		JSONParser parser = new JSONParser();

		// Looked up before the cache check; used only to convert each run's timestamps.
		String timeZone = TimeZoneStore.getInstance().get(timeSeriesComparisionId);
		// A missing or unparsable file is only printed, leaving the set empty or partly filled, so
		// those metrics go through the normal pass/fail path instead of the KPI bucket.
		try (FileReader kpiReader = new FileReader(Constants.KPI_METRIC_PATH)) {
			JSONArray jsonArray = (JSONArray) parser.parse(kpiReader);
			for (Object item : jsonArray) {

				kpiMetricNames.add((String) item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A missing id returns early with a null result map, unlike the normal path, where the
			// map holds one entry for the id.
			if (!timeSeriesCache.containsKey(timeSeriesComparisionId)) {
				log.debug("Time series comparision not found in cache");
				compareResultOverall.setCompareResultMap(null);
				return compareResultOverall;
			}

			TimeseriesComparisionDataCache cacheWithID = timeSeriesCache.get(timeSeriesComparisionId);
			String favouriteName = cacheWithID.getFavouriteName();
			HashMap<Integer, String> duration = cacheWithID.getTestRunDurationMap();

			JSONArray summarycache = new JSONArray();

			// The cache nests widget name, then metric name, then run number, then that run's
			// details.
			for (Map.Entry<String, Map<String, Map<Integer, CompareTestRunDetails>>> widgetNames : cacheWithID
					.getTimeSeriesCache().entrySet()) {

				// One name per widget, shared by the screenshot paths of all its metrics.
				UUID uuid = UUID.randomUUID();
				screenShotMap.put(widgetNames.getKey(), uuid + ".png");

				for (Map.Entry<String, Map<Integer, CompareTestRunDetails>> metricNames : widgetNames.getValue()
						.entrySet()) {
					// For every metric a new compare result object
					CompareResult compareResult = new CompareResult();

					Map<String, DataSeries> dataSeriesMap = new HashMap<String, DataSeries>();
					List<List<Double>> timeSeriesList = new ArrayList<List<Double>>();
					TimeSeriesUtility timeSeriesUtility = new TimeSeriesUtility();

					// iterate testRun
					for (Map.Entry<Integer, CompareTestRunDetails> testRunData : metricNames.getValue().entrySet()) {

						// Run keys longer than four characters are ignored, e.g. run 12345 is
						// skipped while 1234 is kept.
						if ((testRunData.getKey().toString().length()) > 4)
							continue;

						JSONObject summarycacheWithTR = new JSONObject();
						if (testRunData == null) {
							System.out.println("testRunData is null");
							continue;
						}
						// Runs without details or without a data series are dropped and do not
						// count towards the two runs a comparison needs.
						if (testRunData.getValue() == null) {
							System.out.println("testRunData.getValue() is null");
							continue;
						}
						if (testRunData.getValue().getDataseries() == null) {
							System.out.println("Dataseries is null");
							continue;
						}

						// List order follows the map's iteration order. The first two entries are
						// compared below; a metric with fewer is skipped there.
						timeSeriesList.add(TimeSeriesUtility.arrayToList(testRunData.getValue().getDataseries()));

						//dataseries, one per test run
						DataSeries dataSeries = new DataSeries();
						// The series is converted again so the DataSeries gets its own list,
						// separate from the one used for comparison.
						dataSeries.setSeries(TimeSeriesUtility.arrayToList(testRunData.getValue().getDataseries()));
						dataSeries.setTimeStamps(TimeSeriesUtility.convertTimestampsToTimezone(
								TimeSeriesUtility.arrayToLongList(testRunData.getValue().getTimeStamps()), timeZone));
						// Keyed by the run number as a string; this map carries every kept run,
						// not only the two compared.
						dataSeriesMap.put(String.valueOf(testRunData.getKey()), dataSeries);

						// summary data
						summarycacheWithTR.put(testRunData.getKey(), testRunData.getValue().getSummaryData());
						summarycache.add(summarycacheWithTR);
						testRunSet.add(testRunData.getKey());
					}

					if (timeSeriesList.size() < 2) {
						log.debug("Skipping metric {}: fewer than two test runs to compare", metricNames.getKey());
						continue;
					}

					// Target length is the shortest series length minus one, e.g. lengths 10 and
					// 12 give 9.
					int minLength = timeSeriesUtility.getMinLength(timeSeriesList) - 1;
					List<List<Double>> updatedTimeSeriesList = timeSeriesUtility.getMinLengthList(timeSeriesList,
							minLength);

					// SAX Transformation
					SAXParser saxParser = new SAXParser();
					// Only the first two trimmed series decide the result; any further runs appear
					// only in the data series map and the summary.
					List<Integer> saxSymbols1 = saxParser.transform(updatedTimeSeriesList.get(0));
					List<Integer> saxSymbols2 = saxParser.transform(updatedTimeSeriesList.get(1));

					double cosineSimilarity = CosineComparision.cosineSimilarity(saxSymbols1, saxSymbols2);

					compareResult.setMetricName(metricNames.getKey());

					JSONArray summaryarray = new JSONArray();
					// testRunSet holds every run seen so far in this call across all widgets and
					// metrics, not only this metric's runs; runs this metric has no data for are skipped.
					for (Object tr : testRunSet) {
						if (metricNames.getValue().get(tr) == null)
							continue;
						JSONObject summary = new JSONObject();
						summary.put("testRun", tr);
						summary.put(tr + "_Details", metricNames.getValue().get(tr).getSummaryData());
						JSONObject legend = new JSONObject();
						legend.put("lastSample", "Last sample of the series");
						legend.put("min", "Minimum of the series");
						legend.put("avg", "Average of the series");
						legend.put("timeSeriesCount", "Count of the series");
						legend.put("max", "Maximum of the series");
						legend.put("count", "Count of the sameples of series");
						legend.put("sum", "Sum of the series");
						legend.put("stdDev", "StdDev of the series");

						summary.put("legend", legend);

						summary.put("MetricName", metricNames.getKey());
						summaryarray.add(summary);
					}

					compareResult.setSummary(summaryarray);
					compareResult.setCosineSimilarityValue(cosineSimilarity);
					compareResult.setWidgetName(widgetNames.getKey());
					compareResult.setDataSeriesMap(dataSeriesMap);
					// Built from the comparison id and the widget's random name, so all metrics of
					// one widget point to the same file.
					compareResult
							.setScreenShotName("file:///home/Downloads" + "/" + timeSeriesComparisionId + "/" + uuid + ".png");

					// Here If condition is for KPI matcher metrics
					if (kpiMetricNames.contains(metricNames.getKey())) {
						kpiMetrics.add(compareResult);
						kpiCount++;
						kpiMetricMessage = kpiMetricMessage + "*" + compareResult.getMetricName() + "\n";
						continue;
					}

					// this if condition for cosine similarity
					if (cosineSimilarity < CosineComparisionConfig.getInstance().threshold) {
						// Correlation is tried with shift arguments 0, 1 and -1; any one strictly
						// above the threshold passes the metric, e.g. with threshold 0.8, values
						// 0.5, 0.85 and 0.6 pass.
						double corelationNormal = PearsonCorelation.calcCorrelationWithShift(
								updatedTimeSeriesList.get(0), updatedTimeSeriesList.get(1), 0);
						double corelationShiftRight = PearsonCorelation.calcCorrelationWithShift(
								updatedTimeSeriesList.get(0), updatedTimeSeriesList.get(1), 1);
						double corelationShiftLeft = PearsonCorelation.calcCorrelationWithShift(
								updatedTimeSeriesList.get(0), updatedTimeSeriesList.get(1), -1);

						// set normal, and shift left and right corelation value in the compare result
						// object
						compareResult.setPearsonCorelationValueNormal(corelationNormal);
						compareResult.setPearsonCorelationValueLeftShift(corelationShiftLeft);
						compareResult.setPearsonCorelationValueRightShift(corelationShiftRight);

						if (corelationNormal > CosineComparisionConfig.getInstance().threshold
								|| corelationShiftLeft > CosineComparisionConfig.getInstance().threshold
								|| corelationShiftRight > CosineComparisionConfig.getInstance().threshold) {
							compareResult.setResult(1);
						}

					} else {
						compareResult.setResult(1);
					}

					// Result is still 0 when neither cosine nor any correlation cleared the
					// threshold.
					if (compareResult.getResult() == 0) {
						failResultList.add(compareResult);
						failCount++;
						failMetricDetailsMessage = failMetricDetailsMessage + "* " + compareResult.getMetricName()
								+ "\n";
						continue;
					}

					passResultList.add(compareResult);
					passCount++;
					passMetricDetailsMessage = passMetricDetailsMessage + "* " + compareResult.getMetricName() + "\n";
					// One passing metric is enough to drop the widget from the screenshot map.
					screenShotMap.remove(widgetNames.getKey());
				}
			}

			compareResultMap.setPassMetrics(passResultList);
			compareResultMap.setFailedmetrics(failResultList);
			log.debug("Adding the KPI_Metrics");
			compareResultMap.setKpiMetrics(kpiMetrics);


			// The KPI section is always included, even if it holds only its header; when both
			// lists are empty the first branch applies and the pass header is shown.
			if (failResultList.isEmpty())
				detailsMessage = msg + kpiMetricMessage + passMetricDetailsMessage;
			else if (passResultList.isEmpty())
				detailsMessage = msg + kpiMetricMessage + failMetricDetailsMessage;
			else
				detailsMessage = msg + kpiMetricMessage + passMetricDetailsMessage + failMetricDetailsMessage;

			// Add overall legends
			JsonObject legend = new JsonObject();
			legend.addProperty("totalMetric", "Number of metrics compared");
			legend.addProperty("passedMetric", "Number of metrics with matching pattern");
			legend.addProperty("deviatedMetric", "Number of metrics with deviation in pattern");

			// Add overall summary to result set
			compareResultMap.setOverallSummery(new OverallSummery(testRunSet, duration, favouriteName, comparisionState));
			// The total counts only metrics that reached a bucket; skipped metrics are not
			// included.
			compareResultMap.setUiSummary(new UISummary(passCount, failCount, kpiCount, (passCount + failCount + kpiCount),
					detailsMessage, legend));

			compareResultMap.setScreenShotMap(screenShotMap);

		} catch (Exception e) {
			e.printStackTrace();
			log.error("Exception occur while comparing time series : {}", e);
		}

		// Holds a single entry, keyed by the comparison id.
		HashMap<String, CompareResultMap> resultMap = new HashMap<String, CompareResultMap>();
		resultMap.put(timeSeriesComparisionId, compareResultMap);
		compareResultOverall.setCompareResultMap(resultMap);
		return compareResultOverall;
	}
}
