/*
 * Checks the typed Theta anomaly detectors, versions one and two, built from a PipelineEntry that
 * holds a config object, against a series with a spike. It also covers the fixed-batch check, the
 * loading of AnomalyDetector's pipeline from JSON files in the directory named by the configdb.dir
 * property, and the forecast CSV written by TestThetaV2. Detectors are driven by hand:
 * checkAnomaly looks at the current sample, then updateTimestamp moves to the next.
 */
package com.dorrerio.analysisXpert.anomalyDetection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.analysisXpert.TestThetaV2;
import com.dorrerio.analysisXpert.algoManager.AlgoHandler;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm.IncrementTheta;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm.ThetaAnomalyDetection;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm.ThetaConfig;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithmV2.ThetaAnomalyDetectionV2;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithmV2.ThetaConfigV2;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;
import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TypedThetaDetectorsTest {

    /** 40 samples of 50 with 200 at index 30. */
    private static double[] spike() {
        double[] samples = new double[40];
        for (int i = 0; i < 40; i++) samples[i] = i == 30 ? 200 : 50;
        return samples;
    }

    /** Runs the detector over the samples, timestamped by index, and returns the anomalous indices; alerts collects each raised alert. */
    private static List<Integer> anomalies(BiFunction<PipelineEntry, TimeSeriesData, AlgoHandler> create, Object config, double[] samples, List<Map<String, String>> alerts) {
        long[] timestamps = new long[samples.length];
        for (int i = 0; i < samples.length; i++) timestamps[i] = i;
        // The anonymous subclass records each alert but still calls super, so the anomaly flag is
        // set here and cleared again by end_alert.
        TimeSeriesData data = new TimeSeriesData("cpu", "host1", samples, timestamps) {
            @Override
            public void raise_alert(Map<String, String> alert) {
                alerts.add(alert);
                super.raise_alert(alert);
            }
        };
        // The BiFunction is a detector constructor reference, so one helper serves both versions.
        AlgoHandler handler = create.apply(new PipelineEntry("theta", "typed", config), data);
        List<Integer> anomalous = new ArrayList<>();
        // Checking before advancing matters: the other order would skip sample 0 and shift every
        // reported index by one.
        for (int i = 0; i < samples.length; i++) {
            if (handler.checkAnomaly()) anomalous.add(i);
            data.updateTimestamp();
        }
        // No alert may still be open at the end, so every alert raised at a spike must also have
        // been ended.
        assertFalse(data.getAnomalityStatus());
        return anomalous;
    }

    private static List<Integer> anomalies(BiFunction<PipelineEntry, TimeSeriesData, AlgoHandler> create, Object config) {
        return anomalies(create, config, spike(), new ArrayList<>());
    }

    @Test
    void typedThetaDetectorsFlagTheSpike() {
        // With default configs, both versions flag only index 30 and none of the steady samples.
        assertEquals(List.of(30), anomalies(ThetaAnomalyDetection::new, new ThetaConfig()));
        assertEquals(List.of(30), anomalies(ThetaAnomalyDetectionV2::new, new ThetaConfigV2()));
    }

    @Test
    void warmUpFoldsEachSampleInOnce() {
        // a steady 50 fits exactly, so the band at the spike is 50..50
        List<Map<String, String>> alerts = new ArrayList<>();
        anomalies(ThetaAnomalyDetection::new, new ThetaConfig(), spike(), alerts);
        anomalies(ThetaAnomalyDetectionV2::new, new ThetaConfigV2(), spike(), alerts);
        // Both runs share one alerts list, so a size of 2 means each version raised exactly one
        // alert for its single spike.
        assertEquals(2, alerts.size());
        for (Map<String, String> alert : alerts) {
            // Bounds are stored as strings, so the check compares Double.toString output such as
            // "50.0".
            assertEquals("50.0", alert.get("upper_prediction"));
            assertEquals("50.0", alert.get("lower_prediction"));
        }
    }

    @Test
    void missingSampleCountsAsTheWindowMeanAndThetaV2TracksATrend() {
        double[] samples = new double[60];
        for (int i = 0; i < 60; i++) samples[i] = i == 30 || i == 50 ? 200 : 50;
        // Index 25 is missing data, five samples before the first spike.
        samples[25] = Double.NaN;
        Gson gson = new Gson();
        // the missing sample is neither an anomaly nor lost from the sums when it leaves the window
        assertEquals(List.of(30, 50), anomalies(ThetaAnomalyDetection::new, new ThetaConfig(), samples, new ArrayList<>()));
        // The V2 config is read with Gson. With both thresholds at zero, V2 reports the same two
        // spikes as version one.
        assertEquals(List.of(30, 50), anomalies(ThetaAnomalyDetectionV2::new,
                gson.fromJson("{\"min_value_threshold\": 0, \"min_change_pct\": 0}", ThetaConfigV2.class), samples, new ArrayList<>()));
        double[] ramp = new double[40];
        // A straight ramp 10, 20, ..., 400 with a window of 10 produces no anomaly at all.
        for (int i = 0; i < 40; i++) ramp[i] = 10 * (i + 1);
        assertEquals(List.of(), anomalies(ThetaAnomalyDetectionV2::new,
                gson.fromJson("{\"windowSize\": 10, \"min_value_threshold\": 0, \"min_change_pct\": 0}", ThetaConfigV2.class), ramp, new ArrayList<>()));
    }

    /**
     * The same state object is passed on every call, so each batch is judged against whatever the
     * previous batch left behind.
     */
    private static boolean fixedBatch(ThetaAnomalyDetection detector, IncrementTheta state, double[] data) {
        return detector.isAnomaly_Theta_Fixed(state, 0, 0, 0.5, 2, data, new long[data.length], data.length, 1, 4, 0,
                new StringBuilder(), new StringBuilder(), 10, new ThetaConfig());
    }

    @Test
    void fixedBatchIsJudgedAgainstAFitOfThePreviousBatchsLastWindow() {
        ThetaAnomalyDetection detector = new ThetaAnomalyDetection(new PipelineEntry("theta", "typed", new ThetaConfig()),
                new TimeSeriesData("cpu", "host1", new double[0], new long[0]));
        // IncrementTheta carries the fit from one fixedBatch call to the next; a fresh one has no
        // fit.
        IncrementTheta state = new IncrementTheta();
        double[] fifties = {50, 50, 50, 50, 50};
        // The first batch has nothing before it, so it cannot be an anomaly.
        assertFalse(fixedBatch(detector, state, fifties));
        // five samples fit nothing, so the next batch is not judged
        assertFalse(fixedBatch(detector, state, fifties));
        double[] rising = new double[20];
        for (int i = 0; i < 20; i++) rising[i] = i < 10 ? 50 : 100;
        // This batch is not judged, because the five-sample batch before it left no fit.
        assertFalse(fixedBatch(detector, state, rising));
        // the fit is of the last ten samples, all 100
        assertFalse(fixedBatch(detector, state, new double[] {100, 100, 100}));
        // The three-sample batch before this one fits nothing either, so this batch is not judged.
        // Its last ten samples, all 100, become the new fit.
        assertFalse(fixedBatch(detector, state, rising));
        // 250 lies outside the band fitted on the 100s, so this batch is flagged.
        assertTrue(fixedBatch(detector, state, new double[] {100, 100, 250}));
    }

    @Test
    void pipelineLoadSkipsUntypedEntriesAndRetriesAFailedLoad(@TempDir Path dir) throws Exception {
        // configdb.dir is a global system property, so its old value is saved and put back in the
        // finally block.
        String saved = System.getProperty("configdb.dir");
        System.setProperty("configdb.dir", dir.toString());
        try {
            // Entry "A" has no algorithmType, while "B" is typed as ANOMALY_DETECTION.
            Files.writeString(dir.resolve("AnalysisXpertAlgorithmsInfo.json"),
                    "[{\"A\": {\"algorithmClassName\": \"a\"}, \"B\": {\"algorithmType\": \"ANOMALY_DETECTION\", \"algorithmClassName\": \"b\"}}]");
            // the second name can't be read, so the load fails midway
            Files.writeString(dir.resolve("AnalysisXpertAlgorithmsName.json"), "[{\"name\": \"A\", \"inUse\": true}, {\"name\": [], \"inUse\": true}]");
            // The failed load leaves the pipeline empty instead of half filled.
            assertTrue(new AnomalyDetector().getPipelineEntryList().isEmpty());
            // With readable names, a new AnomalyDetector loads again, which shows the earlier
            // failure did not block a retry.
            Files.writeString(dir.resolve("AnalysisXpertAlgorithmsName.json"), "[{\"name\": \"A\", \"inUse\": true}, {\"name\": \"B\", \"inUse\": true}]");
            // A has no type and is skipped
            assertEquals(List.of("B"), new AnomalyDetector().getPipelineEntryList().stream().map(entry -> entry.name).toList());
        } finally {
            if (saved == null) System.clearProperty("configdb.dir"); else System.setProperty("configdb.dir", saved);
            // algorithmNameList and algorithmInfoMap are static, so they are reset to keep this
            // test's entries out of other tests.
            AnomalyDetector.algorithmNameList = new ArrayList<>();
            AnomalyDetector.algorithmInfoMap = new HashMap<>();
        }
    }

    @Test
    void testThetaV2WritesItsForecastCsv() throws Exception {
        // TestThetaV2 writes to a fixed file name in the working directory, and the finally block
        // deletes it.
        Path csv = Path.of("ThetaForecast_cpu_97.csv");
        try {
            TestThetaV2.main(new String[0]);
            List<String> lines = Files.readAllLines(csv);
            assertEquals("Prediction,Actual,UpperBound,LowerBound,Breach1,Breach2,Breach3", lines.get(0));
            // The header plus 79 data rows.
            assertEquals(80, lines.size());
            // At least one row with this actual value sets only the first of the three breach
            // flags.
            assertTrue(lines.stream().anyMatch(l -> l.contains(",29.37086822,") && l.endsWith(",1,0,0")));
            // the band is 2.1 standard errors of the latest 20 predictions
            List<double[]> rows = lines.subList(1, lines.size()).stream().map(l -> Arrays.stream(l.split(",")).mapToDouble(Double::parseDouble).toArray()).toList();
            // Row 19 is the first with 20 rows up to and including it (rows 0 to 19). Row 40
            // checks a window that has slid well past the start.
            for (int row : new int[] {19, 40}) {
                double sum = 0;
                for (int j = row - 19; j <= row; j++) sum += Math.pow(rows.get(j)[0] - rows.get(j)[1], 2);
                assertEquals(Math.sqrt(sum / 20), (rows.get(row)[2] - rows.get(row)[0]) / 2.1, 1e-12);
            }
        } finally {
            Files.deleteIfExists(csv);
        }
    }
}
