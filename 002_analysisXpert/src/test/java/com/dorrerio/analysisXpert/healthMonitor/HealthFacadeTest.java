/*
 * Exercises the shared HealthFacade singleton. Alerts from SimulateAlerts or added by hand put a
 * tier's metrics into the health response and move the overall state between NORMAL and CRITICAL.
 * Removing alerts or clearing the facade brings it back to a healthy response.
 */
package com.dorrerio.analysisXpert.healthMonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.analysisXpert.healthMonitor.dto.SystemHealthResponseDTO;
import com.dorrerio.analysisXpert.healthMonitor.dto.SystemHealthResponseDTO.HealthState;
import com.dorrerio.analysisXpert.healthMonitor.test.SimulateAlerts;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HealthFacadeTest {

    /**
     * getHealthFacade returns one shared facade, so alerts added in one test would remain visible
     * in the next without the clear below.
     */
    private final HealthFacade hf = HealthFacade.getHealthFacade();
    private final SimulateAlerts simulateAlerts = new SimulateAlerts();

    @BeforeEach
    void clear() {
        // Clearing before every test gives each one an empty facade, whatever ran before it.
        hf.clearSystemHealth();
    }

    private List<String> metricsOf(SystemHealthResponseDTO health, String tier) {
        // Names are sorted because the tier's metric list has no fixed order.
        return health.thdtohashmap.get(tier).metricDTOList.stream().map(m -> m.metricName).sorted().collect(Collectors.toList());
    }

    @Test
    void simulatedAlertsGiveCriticalWebTierUntilCleared() {
        // The simulated alerts all belong to the "web" tier, as the key set check shows, and cover
        // CPU and memory utilization.
        simulateAlerts.simulate();
        SystemHealthResponseDTO health = hf.checkSystemHealth();
        assertEquals(HealthState.CRITICAL, health.hs);
        assertEquals(List.of("web"), List.copyOf(health.thdtohashmap.keySet()));
        assertEquals(List.of("CPU Utilization", "Memory Utilization"), metricsOf(health, "web"));

        // The lookup key "cpu" returns the metric named "CPU Utilization" with id 10028; status
        // stays null because it has an open alert.
        MetricDetails cpu = hf.getMetricDetails("cpu");
        assertEquals("CPU Utilization", cpu.metricName);
        assertEquals(10028, cpu.metricId);
        assertNull(cpu.status);
        // A name with no alert still returns a MetricDetails, holding the given name and a status
        // text instead of null.
        MetricDetails unknown = hf.getMetricDetails("Disk");
        assertEquals("Disk", unknown.metricName);
        assertTrue(unknown.status.startsWith("Their is no issue exist"));

        // An Alert built with the same values as the simulated CPU alert removes it, leaving only
        // memory in the web tier.
        hf.removeAlert(simulateAlerts.new Alert("web", "CPU Utilization", 10028, "Linux stats", 1001, 3, "ALert_CPU_1"));
        assertEquals(List.of("Memory Utilization"), metricsOf(hf.checkSystemHealth(), "web"));

        // clearSystemHealth reports success, and afterwards the state and response text are back
        // to normal.
        assertTrue(hf.clearSystemHealth());
        assertEquals(HealthState.NORMAL, hf.checkSystemHealth().hs);
        assertEquals("Healthy", hf.checkSystemHealth().healthResponse);
    }

    @Test
    void metricTurnsCriticalOnlyAboveAQuarterOfItsSubjects() {
        // One alert on this metric is not enough to make the system CRITICAL.
        hf.addAlert(simulateAlerts.new Alert("db", "TPS", 1, "BT", 2, 4, "a1"));
        assertEquals(HealthState.NORMAL, hf.checkSystemHealth().hs);
        // A second alert id on the same metric tips the state to CRITICAL.
        hf.addAlert(simulateAlerts.new Alert("db", "TPS", 1, "BT", 2, 4, "a2"));
        assertEquals(HealthState.CRITICAL, hf.checkSystemHealth().hs);
        // Removing that second alert brings the state back to NORMAL.
        hf.removeAlert(simulateAlerts.new Alert("db", "TPS", 1, "BT", 2, 4, "a2"));
        assertEquals(HealthState.NORMAL, hf.checkSystemHealth().hs);
    }
}
