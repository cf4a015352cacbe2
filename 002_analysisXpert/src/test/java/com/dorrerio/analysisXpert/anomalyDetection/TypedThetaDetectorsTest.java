package com.dorrerio.analysisXpert.anomalyDetection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.analysisXpert.TestThetaV2;
import com.dorrerio.analysisXpert.algoManager.AlgoHandler;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm.ThetaAnomalyDetection;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm.ThetaConfig;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithmV2.ThetaAnomalyDetectionV2;
import com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithmV2.ThetaConfigV2;
import com.dorrerio.analysisXpert.timeSeriesData.TimeSeriesData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

class TypedThetaDetectorsTest {

    /** Runs the detector over 40 samples of 50 with 200 at index 30 and returns the anomalous indices. */
    private static List<Integer> anomalies(BiFunction<PipelineEntry, TimeSeriesData, AlgoHandler> create, Object config) {
        double[] samples = new double[40];
        long[] timestamps = new long[40];
        for (int i = 0; i < 40; i++) {
            samples[i] = i == 30 ? 200 : 50;
            timestamps[i] = i;
        }
        TimeSeriesData data = new TimeSeriesData("cpu", "host1", samples, timestamps);
        AlgoHandler handler = create.apply(new PipelineEntry("theta", "typed", config), data);
        List<Integer> anomalous = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            if (handler.checkAnomaly()) anomalous.add(i);
            data.updateTimestamp();
        }
        assertFalse(data.getAnomalityStatus());
        return anomalous;
    }

    @Test
    void typedThetaDetectorsFlagTheSpike() {
        assertEquals(List.of(30), anomalies(ThetaAnomalyDetection::new, new ThetaConfig()));
        assertEquals(List.of(30), anomalies(ThetaAnomalyDetectionV2::new, new ThetaConfigV2()));
    }

    @Test
    void testThetaV2WritesItsForecastCsv() throws Exception {
        Path csv = Path.of("ThetaForecast_cpu_97.csv");
        try {
            TestThetaV2.main(new String[0]);
            List<String> lines = Files.readAllLines(csv);
            assertEquals("Prediction,Actual,UpperBound,LowerBound,Breach1,Breach2,Breach3", lines.get(0));
            assertEquals(80, lines.size());
            assertTrue(lines.stream().anyMatch(l -> l.contains(",29.37086822,") && l.endsWith(",1,0,0")));
        } finally {
            Files.deleteIfExists(csv);
        }
    }
}
