/*
 * Holds one tier's metrics and a count of how often a metric was marked critical. SystemHealth
 * stores metrics in anomalousMetricList under their metric key, while the two methods here key by
 * metric group name and metric name joined with an underscore.
 */
package com.dorrerio.analysisXpert.healthMonitor;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierHealth {
  private static final Logger log = LogManager.getLogger(TierHealth.class);

  protected String tierName;
  public int criticalCount;
  protected HashMap<String,TierMetricHealth> anomalousMetricList;

  public TierHealth(String tier) {
    log.info(" CONSTRUCTOR");
    tierName = tier;
    criticalCount = 0;
    anomalousMetricList = new HashMap<String,TierMetricHealth>();
  }

  protected void addAnomalousMetricInMap(TierMetricHealth tmh) {
    String key = tmh.metricGroupName + "_" + tmh.metricName;
    if(anomalousMetricList.get(key) == null) {
      // criticalCount rises on every call, even when the key is already present. Removal lowers it
      // only when the key is found.
      criticalCount++;
      anomalousMetricList.put(key,tmh);
    } else {
      criticalCount++;
    }
    log.debug(" Anomalous Metric List : {}",anomalousMetricList);
  }
  
  protected void removeFromAnomalousMetricMap(TierMetricHealth tmh) {
    String key = tmh.metricGroupName + "_" + tmh.metricName;
    if(anomalousMetricList.get(key) != null) {
      criticalCount--;
      anomalousMetricList.remove(key);
    }
    log.debug(" Anomalous Metric List : {}",anomalousMetricList);
  }
}
