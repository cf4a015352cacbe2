/*
 * Drives the anomaly detectors over a synthetic 40-sample series and checks where alerts open and
 * close. The series is flat at 50, with an optional 200 at index 30. series builds that data with
 * timestamps 1000 ms apart. openAlerts and thetaV2Anomalies step a detector once per sample and
 * call updateTimestamp after each step. runMain writes the same series as a CSV file and captures
 * what a main method prints by swapping System.out. The tests cover AnomalyDetector's stored
 * pipeline, ThetaAnomalyDetectionV2 built from a JSON config, and both application entry points.
 */
package com.dorrerio.thetaV2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.analysisXpert.AnalysisXpertApplication;
import com.dorrerio.analysisXpert.anomalyDetection.AnomalyDetector;
import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;
import com.dorrerio.thetaV2.ThetaAnomalyDetectionAlgorithmV2.ThetaAnomalyDetectionV2;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnomalyDetectionTest {

    /** 40 samples of 50, with 200 at index 30 when spike is set. */
    static TimeSeriesData series(boolean spike) {
        double[] samples = new double[40];
        long[] timestamps = new long[40];
        for (int i = 0; i < 40; i++) {
            samples[i] = (spike && i == 30) ? 200 : 50;
            // Timestamps step by 1000, so the spike at index 30 carries timestamp 30000, the value
            // the output checks in startsRunTheDetectorsOverAFile look for.
            timestamps[i] = 1000L * i;
        }
        return new TimeSeriesData("cpu", "host1", samples, timestamps);
    }

    /** Indices at which the alert is open after each check. */
    static List<Integer> openAlerts(TimeSeriesData data, BooleanSupplier check) {
        List<Integer> open = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // The check's return value is ignored; an index counts only if the data's anomaly
            // status is set after the check and before updateTimestamp moves on.
            check.getAsBoolean();
            if (data.getAnomalityStatus()) open.add(i);
            data.updateTimestamp();
        }
        return open;
    }

    static String runMain(Path dir, ThrowingMain main) throws Exception {
        Path csv = dir.resolve("series.csv");
        StringBuilder sb = new StringBuilder();
        // Each row is "timestamp,value", matching series(true): row 30 is "30000,200" and every
        // other row has 50.
        for (int i = 0; i < 40; i++) sb.append(1000L * i).append(',').append(i == 30 ? 200 : 50).append('\n');
        Files.writeString(csv, sb);
        // The original stream is put back in the finally block, so a main that throws still leaves
        // later tests printing to the console.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            main.run(csv.toString());
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    /**
     * Lets the lambdas call main methods that declare checked exceptions, which the standard
     * functional interfaces do not allow.
     */
    interface ThrowingMain {
        void run(String csv) throws Exception;
    }

    @Test
    void storedPipelineRaisesAtSpikeAndEndsAfter() {
        AnomalyDetector detector = new AnomalyDetector();
        assertEquals(2, detector.getPipelineEntryList().size());
        assertEquals("ThetaAnomalyDetection", detector.getPipelineEntryList().get(0).name);

        TimeSeriesData spiky = series(true);
        detector.createAnomalyDetector(spiky);
        List<Integer> open = openAlerts(spiky, () -> detector.checkAnomaly(detector.getAnomalyDetectionHandler()));
        // Only the first open index is checked; the alert may stay open for several samples after
        // the spike.
        assertEquals(30, open.get(0));
        // After the 40th step the alert is closed again, so it ended within the series.
        assertFalse(spiky.getAnomalityStatus());
        detector.releaseAnomalyDetector(detector.getAnomalyDetectionHandler());
    }

    @Test
    void storedPipelineRaisesNothingOnSteadySeries() {
        AnomalyDetector detector = new AnomalyDetector();
        TimeSeriesData steady = series(false);
        detector.createAnomalyDetector(steady);
        assertTrue(openAlerts(steady, () -> detector.checkAnomaly(detector.getAnomalyDetectionHandler())).isEmpty());
    }

    @Test
    void thetaV2WithJsonConfigRaisesAtSpike() {
        TimeSeriesData data = series(true);
        ThetaAnomalyDetectionV2 detector = new ThetaAnomalyDetectionV2(
                new PipelineEntry("ThetaAnomalyDetectionV2", ThetaAnomalyDetectionV2.class.getName(), "{\"windowSize\": 10}"), data);
        // With a window of 10 the alert is open only at index 30: it opens at the spike and is
        // closed by the next step.
        assertEquals(List.of(30), openAlerts(data, detector::checkAnomaly));
    }

    /** Indices that theta V2 with the given JSON config flags over the samples. */
    static List<Integer> thetaV2Anomalies(String config, double[] samples) {
        // Timestamps are all 0 here, and unlike openAlerts this collects checkAnomaly's own return
        // value, not the data's anomaly status.
        TimeSeriesData data = new TimeSeriesData("cpu", "host1", samples, new long[samples.length]);
        ThetaAnomalyDetectionV2 detector = new ThetaAnomalyDetectionV2(
                new PipelineEntry("ThetaAnomalyDetectionV2", ThetaAnomalyDetectionV2.class.getName(), config), data);
        List<Integer> anomalous = new ArrayList<>();
        for (int i = 0; i < samples.length; i++) {
            if (detector.checkAnomaly()) anomalous.add(i);
            data.updateTimestamp();
        }
        return anomalous;
    }

    @Test
    void thetaV2TakesTheWindowMeanForAMissingSampleAndTracksATrend() {
        double[] samples = new double[60];
        for (int i = 0; i < 60; i++) samples[i] = i == 30 || i == 50 ? 200 : 50;
        samples[25] = Double.NaN;
        // the missing sample is neither an anomaly nor lost from the sums when it leaves the window
        assertEquals(List.of(30, 50), thetaV2Anomalies("{\"min_value_threshold\": 0, \"min_change_pct\": 0}", samples));
        double[] ramp = new double[40];
        for (int i = 0; i < 40; i++) ramp[i] = 10 * (i + 1);
        // The ramp 10, 20, ..., 400 rises by the same step each sample, and with a window of 5
        // none of it is flagged.
        assertEquals(List.of(), thetaV2Anomalies("{\"windowSize\": 5, \"min_value_threshold\": 0, \"min_change_pct\": 0}", ramp));
    }

    @Test
    void startsRunTheDetectorsOverAFile(@TempDir Path dir) throws Exception {
        String v2 = runMain(dir, csv -> ThetaV2Application.main(new String[] {csv}));
        assertTrue(v2.contains("Alert raised") && v2.contains("Anomaly at 30000 : 200.0") && v2.contains("Alert ended"), v2);

        // The same CSV path is rewritten with identical content; for this entry point only the
        // anomaly line and the alert end are required.
        String pipeline = runMain(dir, csv -> AnalysisXpertApplication.main(new String[] {csv}));
        assertTrue(pipeline.contains("Anomaly at 30000 : 200.0") && pipeline.contains("Alert ended"), pipeline);
    }
}
