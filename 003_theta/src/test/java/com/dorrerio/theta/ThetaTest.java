package com.dorrerio.theta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.analysisXpert.anomalyDetection.PipelineEntry;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;
import com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm.ThetaAnomalyDetection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThetaTest {

    @Test
    void jsonConfiguredDetectorRaisesAtSpikeAndEndsAfter() {
        double[] samples = new double[40];
        long[] timestamps = new long[40];
        for (int i = 0; i < 40; i++) {
            samples[i] = i == 30 ? 200 : 50;
            timestamps[i] = i;
        }
        TimeSeriesData data = new TimeSeriesData("cpu", "host1", samples, timestamps);
        ThetaAnomalyDetection detector = new ThetaAnomalyDetection(
                new PipelineEntry("ThetaAnomalyDetection", ThetaAnomalyDetection.class.getName(), "{\"windowSize\": 10}"), data);
        List<Integer> anomalous = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            if (detector.checkAnomaly()) anomalous.add(i);
            data.updateTimestamp();
        }
        assertEquals(30, anomalous.get(0));
        assertFalse(data.getAnomalityStatus());
    }

    @Test
    void startRunsTheDetectorOverAFile(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("series.csv");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 40; i++) sb.append(1000L * i).append(',').append(i == 30 ? 200 : 50).append('\n');
        Files.writeString(csv, sb);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            ThetaApplication.main(new String[] {csv.toString()});
        } finally {
            System.setOut(out);
        }
        String printed = captured.toString();
        assertTrue(printed.contains("Anomaly at 30000 : 200.0") && printed.contains("Alert ended"), printed);
    }
}
