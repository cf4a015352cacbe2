/*
 * Feeds four fixed alerts into the shared HealthFacade so health monitoring can run without a live
 * alert source. Alert is an inner class implementing AlertInfo, so it can only be built through a
 * SimulateAlerts instance, which simulate() supplies implicitly. simulate() gets the facade from
 * its static getter and passes each alert to addAlert in turn.
 */
package com.dorrerio.analysisXpert.healthMonitor.test;

import com.dorrerio.analysisXpert.healthMonitor.AlertInfo;
import com.dorrerio.analysisXpert.healthMonitor.HealthFacade;

public class SimulateAlerts {

public class Alert implements AlertInfo{

 String tier;
 String metricName;
 long metricId;
 long metricGroupId;
 String metricGroupName;
 int numSubjects;
 String alertId;

        /**
         * Argument order puts metricGroupName before metricGroupId, unlike the field order; the
         * calls in simulate() follow it, e.g. "Linux stats", 1001.
         */
        public Alert(String tier, String metricName, long metricId, String metricGroupName, long metricGroupId, int subjects, String alertId)
		{
            this.tier = tier;
            this.metricName = metricName;
			this.metricId = metricId;
            this.metricGroupId = metricGroupId;
            this.metricGroupName = metricGroupName;
            this.numSubjects = subjects;
            this.alertId = alertId;
        }
    @Override
    public String getServiceKey() {
        return tier;
    }

    @Override
    public String getMetricKey() {
		// Joins group and metric name with an underscore, e.g. "Linux stats_CPU Utilization" for
		// the first simulated alert.
		return metricGroupName + "_" + metricName;
    }

    @Override
    public long getMetricGroupId() {
        return metricGroupId;
    }

    @Override
    public String getMetricGroupName() {
        return metricGroupName;
    }

    @Override
    public long getMetricId() {
        return metricId;
    }

    @Override
    public String getMetricName() {
        return metricName;
    }

    @Override
    public int getNumSubjects() {
        return numSubjects;
    }

    @Override
    public String getAlertKey() {
        return alertId;
    }

    /**
     * Subject, alert value and start time are not simulated: these getters return null, null and
     * 0.
     */
    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getAlertValue() {
        return null;
    }

    @Override
    public long getAlertStartTime() {
        return 0;
    }
}

    public void simulate() {
      HealthFacade hf = HealthFacade.getHealthFacade();
      Alert alert = new Alert("web", "CPU Utilization", 10028, "Linux stats", 1001, 3, "ALert_CPU_1");
      hf.addAlert(alert);
      alert = new Alert("web", "Memory Utilization", 10029, "Linux stats", 1001, 3, "ALert_MEM_2");
      hf.addAlert(alert);
      // Same tier, group and metric as the previous alert under a new alert id, so "web" carries
      // two Memory Utilization alerts.
      alert = new Alert("web", "Memory Utilization", 10029, "Linux stats", 1001, 3, "ALert_MEM_3");
      hf.addAlert(alert);
      alert = new Alert("Dashboard Backend", "TPS", 10035, "Business Transactions", 1011, 10, "ALert_BT_4");
      hf.addAlert(alert);
    }
}
