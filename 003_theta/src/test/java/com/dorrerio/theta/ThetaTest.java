/*
 * Tests the standalone theta module's ThetaAnomalyDetection, configured by a JSON string in its
 * PipelineEntry. It runs the detector over a series with a spike, over a series with a missing
 * sample, through its fixed-batch check, and through ThetaApplication.main reading a CSV file. The
 * sample-by-sample helper checks before advancing, as in the analysisXpert tests.
 */
package com.dorrerio.theta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;
import com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm.IncrementTheta;
import com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm.ThetaAnomalyDetection;
import com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm.ThetaConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThetaTest {

    /** Runs the detector with a window of 10 over the samples and returns the anomalous indices; alerts collects each raised alert. */
    private static List<Integer> anomalies(double[] samples, List<Map<String, String>> alerts) {
        // All timestamps are zero because only sample indices are asserted here. The subclass
        // records each alert but still calls super so the anomaly flag is tracked.
        TimeSeriesData data = new TimeSeriesData("cpu", "host1", samples, new long[samples.length]) {
            @Override
            public void raise_alert(Map<String, String> alert) {
                alerts.add(alert);
                super.raise_alert(alert);
            }
        };
        // Here the config is a JSON string setting windowSize to 10, not a config object.
        ThetaAnomalyDetection detector = new ThetaAnomalyDetection(
                new PipelineEntry("ThetaAnomalyDetection", ThetaAnomalyDetection.class.getName(), "{\"windowSize\": 10}"), data);
        List<Integer> anomalous = new ArrayList<>();
        // Each sample is checked before moving on, so index i in the result is the sample that was
        // flagged.
        for (int i = 0; i < samples.length; i++) {
            if (detector.checkAnomaly()) anomalous.add(i);
            data.updateTimestamp();
        }
        // Any alert raised at a spike must be ended by the end of the series.
        assertFalse(data.getAnomalityStatus());
        return anomalous;
    }

    @Test
    void jsonConfiguredDetectorRaisesAtSpikeAndEndsAfter() {
        double[] samples = new double[40];
        for (int i = 0; i < 40; i++) samples[i] = i == 30 ? 200 : 50;
        List<Map<String, String>> alerts = new ArrayList<>();
        // Only the spike at index 30 is flagged, and exactly one alert is recorded.
        assertEquals(List.of(30), anomalies(samples, alerts));
        // the steady 50 warms up to a band of 50..50
        assertEquals("50.0", alerts.get(0).get("upper_prediction"));
        assertEquals("50.0", alerts.get(0).get("lower_prediction"));
    }

    @Test
    void missingSampleCountsAsTheWindowMean() {
        double[] samples = new double[60];
        for (int i = 0; i < 60; i++) samples[i] = i == 30 || i == 50 ? 200 : 50;
        // The NaN sample sits five samples before the first spike.
        samples[25] = Double.NaN;
        // when it leaves the window the sums stay whole, so the later spike is still found
        assertEquals(List.of(30, 50), anomalies(samples, new ArrayList<>()));
    }

    private static boolean fixedBatch(ThetaAnomalyDetection detector, IncrementTheta state, double[] data) {
        // condition type 1 checks the upper bound only
        return detector.isAnomaly_Theta_Fixed(state, 0, 0, 0.5, 2, data, new long[data.length], data.length, 1, 1, 0,
                new StringBuilder(), new StringBuilder(), 10, new ThetaConfig());
    }

    @Test
    void fixedBatchIsJudgedAgainstTheUpperBoundOfThePreviousBatchsLastWindow() {
        // An empty JSON config leaves every setting at its default.
        ThetaAnomalyDetection detector = new ThetaAnomalyDetection(new PipelineEntry("theta", "fixed", "{}"),
                new TimeSeriesData("cpu", "host1", new double[0], new long[0]));
        // The state carries each batch's fit into the next call.
        IncrementTheta state = new IncrementTheta();
        double[] fifties = {50, 50, 50, 50, 50};
        // There is no earlier batch to judge against, so the first batch is not flagged.
        assertFalse(fixedBatch(detector, state, fifties));
        // five samples fit nothing, so the next batch is not judged
        assertFalse(fixedBatch(detector, state, fifties));
        double[] rising = new double[20];
        for (int i = 0; i < 20; i++) rising[i] = i < 10 ? 50 : 100;
        // The five-sample batch before this one left no fit, so this batch is not judged; its last
        // ten samples are 100.
        assertFalse(fixedBatch(detector, state, rising));
        // the fit is of the last ten samples, all 100
        assertFalse(fixedBatch(detector, state, new double[] {100, 100, 100}));
        // The three-sample batch before this one fits nothing, so this batch is not judged either;
        // its last ten samples, all 100, are fitted again.
        assertFalse(fixedBatch(detector, state, rising));
        // 250 exceeds the upper bound fitted on the 100s.
        assertTrue(fixedBatch(detector, state, new double[] {100, 100, 250}));
    }

    @Test
    void startRunsTheDetectorOverAFile(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("series.csv");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) sb.append(1000L * i).append(',').append(i == 30 ? 200 : 50).append('\n');
        Files.writeString(csv, sb);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The result is printed, so standard output is captured and always put back in the finally
        // block.
        System.setOut(new PrintStream(captured));
        try {
            ThetaApplication.main(new String[] {csv.toString()});
        } finally {
            System.setOut(out);
        }
        String printed = captured.toString();
        // The text matches the "Anomaly at <timestamp> : <sample>" format of
        // TimeSeriesData.checkEachSample. "Alert ended" shows that the alert raised at the spike
        // was closed afterwards.
        assertTrue(printed.contains("Anomaly at 30000 : 200.0") && printed.contains("Alert ended"), printed);
    }
}
