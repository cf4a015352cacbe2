/*
 * Runs TimeSeriesCompare end to end on an in-memory cache of one widget. It checks how metrics are
 * sorted into KPI, passed and failed groups, the UI summary counts and text, per-run data series
 * formatted in a stored time zone, and JSON output from the application's main. The KPI list is
 * read from the file at Constants.KPI_METRIC_PATH, so each test starts with that file removed and
 * gets the original contents back afterwards. Each comparison id must have a time zone stored in
 * TimeZoneStore before compareTimeSeries runs.
 */
package com.dorrerio.TimeSeriesComparision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.TimeSeriesComparision.Service.TimeSeriesCompare;
import com.dorrerio.TimeSeriesComparision.constant.Constants;
import com.dorrerio.TimeSeriesComparision.dto.CompareResult;
import com.dorrerio.TimeSeriesComparision.dto.CompareResultMap;
import com.dorrerio.TimeSeriesComparision.dto.CompareTestRunDetails;
import com.dorrerio.TimeSeriesComparision.dto.TimeseriesComparisionDataCache;
import com.dorrerio.TimeSeriesComparision.util.TimeZoneStore;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeSeriesCompareTest {

    private static final Path KPI_FILE = Path.of(Constants.KPI_METRIC_PATH);
    private byte[] savedKpiFile;

    @BeforeEach
    void saveKpiFile() throws Exception {
        // A null here means no KPI file existed, so the restore step only deletes what the test
        // wrote.
        savedKpiFile = Files.exists(KPI_FILE) ? Files.readAllBytes(KPI_FILE) : null;
        Files.deleteIfExists(KPI_FILE);
    }

    @AfterEach
    void restoreKpiFile() throws Exception {
        // The delete runs first so that a KPI file written by a test never survives when there was
        // none before.
        Files.deleteIfExists(KPI_FILE);
        if (savedKpiFile != null) Files.write(KPI_FILE, savedKpiFile);
    }

    /**
     * Builds 30 samples of a sine wave around 100 with amplitude 50, one minute apart. A sign of
     * -1 mirrors the wave around 100, so run(1) against run(-1) deviates while two run(1) series
     * match exactly.
     */
    private static CompareTestRunDetails run(double sign) {
        double[] series = new double[30];
        long[] timestamps = new long[30];
        for (int i = 0; i < 30; i++) {
            series[i] = 100 + sign * 50 * Math.sin(i / 3.0);
            timestamps[i] = 1_700_000_000_000L + 60_000L * i;
        }
        JSONObject summary = new JSONObject();
        // Summary values are carried into each CompareResult's summary.
        summary.put("avg", 100);
        return new CompareTestRunDetails(series, summary, timestamps);
    }

    /** Widget "CPU" with metrics "similar", "opposite" and "load", each over test runs 1001 and 1002. */
    private static TimeseriesComparisionDataCache cache() {
        // "similar" compares a run with a copy of itself. "opposite" and "load" each compare a run
        // with its mirror.
        Map<String, Map<Integer, CompareTestRunDetails>> metrics = new HashMap<>();
        metrics.put("similar", new HashMap<>(Map.of(1001, run(1), 1002, run(1))));
        metrics.put("opposite", new HashMap<>(Map.of(1001, run(1), 1002, run(-1))));
        metrics.put("load", new HashMap<>(Map.of(1001, run(1), 1002, run(-1))));
        TimeseriesComparisionDataCache cache = new TimeseriesComparisionDataCache();
        cache.getTimeSeriesCache().put("CPU", metrics);
        cache.setFavouriteName("fav");
        // Durations are keyed by test run id and cover both runs used by every metric.
        cache.setTestRunDurationMap(new HashMap<>(Map.of(1001, "00:30:00", 1002, "00:30:00")));
        return cache;
    }

    private static List<String> names(List<CompareResult> results) {
        // Names are sorted because the order of metrics inside each group is not fixed by these
        // tests.
        return results.stream().map(CompareResult::getMetricName).sorted().collect(Collectors.toList());
    }

    private static CompareResultMap compare(String id) {
        // The time zone must be stored under the same id that is passed to compareTimeSeries.
        TimeZoneStore.getInstance().store(id, "UTC");
        return new TimeSeriesCompare().compareTimeSeries(Map.of(id, cache()), id).getCompareResultMap().get(id);
    }

    @Test
    void comparisonSortsMetricsIntoKpiPassedAndFailed() throws Exception {
        // Listing "load" as a KPI moves it out of the failed group even though its runs deviate.
        // That gives 1 passed, 1 deviated and 1 KPI, for a total of 3.
        Files.writeString(KPI_FILE, "[\"load\"]");
        CompareResultMap result = compare("cmp-1");
        assertEquals(List.of("similar"), names(result.getPassMetrics()));
        assertEquals(List.of("opposite"), names(result.getFailedmetrics()));
        assertEquals(List.of("load"), names(result.getKpiMetrics()));
        assertEquals(1, result.getUiSummary().getPassedMetric());
        assertEquals(1, result.getUiSummary().getDeviatedMetric());
        assertEquals(1, result.getUiSummary().getKpiMetric());
        assertEquals(3, result.getUiSummary().getTotalMetric());
        String details = result.getUiSummary().getDetailsOutput();
        // The check pins the exact text of each section, including whether a space follows the
        // asterisk.
        assertTrue(details.contains("KPI Metrics:\n*load\n") && details.contains("* similar\n") && details.contains("FAILED Metrics:\n* opposite\n"), details);
        assertTrue(result.getScreenShotMap().isEmpty());
        assertEquals("fav", result.getOverallSummery().getFavouriteName());
        CompareResult similar = result.getPassMetrics().get(0);
        // Identical runs reduce to identical symbols, so the cosine is 1.
        assertEquals(1.0, similar.getCosineSimilarityValue(), 1e-9);
        // Timestamps are formatted in the stored zone, UTC here, with a month name and a 12-hour
        // clock; only the prefix is checked.
        assertTrue(similar.getDataSeriesMap().get("1001").getTimeStamps().get(0).startsWith("November 14, 2023, 10:13:20 PM"));
    }

    @Test
    void metricsWithOtherTestRunsAreComparedOverTheirOwnRuns() {
        Map<String, Map<Integer, CompareTestRunDetails>> metrics = new HashMap<>();
        metrics.put("similar", new HashMap<>(Map.of(1001, run(1), 1002, run(1))));
        // "later" shares only run 1001 with the others and adds run 1003.
        metrics.put("later", new HashMap<>(Map.of(1001, run(1), 1003, run(1))));
        metrics.put("single", new HashMap<>(Map.of(1001, run(1))));
        TimeseriesComparisionDataCache cache = new TimeseriesComparisionDataCache();
        cache.getTimeSeriesCache().put("CPU", metrics);
        TimeZoneStore.getInstance().store("cmp-4", "UTC");
        CompareResultMap result = new TimeSeriesCompare().compareTimeSeries(Map.of("cmp-4", cache), "cmp-4").getCompareResultMap().get("cmp-4");
        // one run alone has nothing to compare with and is left out
        assertEquals(List.of("later", "similar"), names(result.getPassMetrics()));
        for (CompareResult compared : result.getPassMetrics()) {
            // Each compared metric keeps the summary and data series for exactly its own two runs.
            assertEquals(2, compared.getSummary().size());
            assertEquals(2, compared.getDataSeriesMap().size());
        }
        // The overall summary gathers the distinct run ids of all metrics, 1001, 1002 and 1003,
        // including the run of the metric that was left out.
        assertEquals(3, result.getOverallSummery().getTestRuns().size());
    }

    @Test
    void missingKpiFileLeavesEveryMetricToPassOrFail() {
        // With no KPI file, "load" is judged like any other metric and fails alongside "opposite".
        CompareResultMap result = compare("cmp-2");
        assertTrue(result.getKpiMetrics().isEmpty());
        assertEquals(List.of("load", "opposite"), names(result.getFailedmetrics()));
    }

    @Test
    void unknownComparisonIdGivesNullMap() {
        // An id missing from the input leaves the whole result map null, not an empty map.
        assertNull(new TimeSeriesCompare().compareTimeSeries(Map.of("cmp", cache()), "other").getCompareResultMap());
    }

    @Test
    void startPrintsTheComparisonAsJson(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("cache.json");
        // The cache is written with Gson in the same shape that main reads back.
        Files.writeString(file, new Gson().toJson(cache()));
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Output is captured because main prints its result as JSON to standard output. The
        // finally block puts System.out back even when main throws.
        System.setOut(new PrintStream(captured));
        try {
            // The arguments are the path of the cache file and a time zone id.
            TimeSeriesComparisionApplication.main(new String[] {file.toString(), "Asia/Kolkata"});
        } finally {
            System.setOut(out);
        }
        JsonObject byId = JsonParser.parseString(captured.toString()).getAsJsonObject().getAsJsonObject("compareResultMap");
        // The comparison id is chosen inside main, so the test takes the first key rather than
        // naming it.
        JsonObject result = byId.getAsJsonObject(byId.keySet().iterator().next());
        assertEquals(1, result.getAsJsonObject("uiSummary").get("passedMetric").getAsInt());
        // No KPI file exists here, so "load" counts as deviated, giving 2.
        assertEquals(2, result.getAsJsonObject("uiSummary").get("deviatedMetric").getAsInt());
        // Asia/Kolkata is UTC+5:30 and is labelled IST, so the first timestamp's clock time moves
        // from 10:13:20 PM in UTC to 03:43:20 AM.
        assertTrue(result.toString().contains("November 15, 2023, 03:43:20 AM IST"), result.toString());
    }
}
