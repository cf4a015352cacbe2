/*
 * Gives callers one shared entry point to a single SystemHealth, which is created with the facade
 * on the first getHealthFacade call and kept in a static field. The alert and report methods only
 * delegate to it. Only getHealthFacade is synchronized, so concurrent addAlert or removeAlert
 * calls reach SystemHealth's plain HashMaps without a lock.
 */
package com.dorrerio.analysisXpert.healthMonitor;

import com.dorrerio.analysisXpert.healthMonitor.dto.SystemHealthResponseDTO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HealthFacade {

  private static final Logger log = LogManager.getLogger(HealthFacade.class);

  private static SystemHealth sh;
  private static HealthFacade hf;

  public synchronized static HealthFacade getHealthFacade() {
    log.info("SYNCHRONIZED");
    if(hf == null) {
      hf = new HealthFacade();
      sh = new SystemHealth();
    }
    return hf;
  }

  public void addAlert(AlertInfo ai) {
    log.debug(" Add Alert : {}", ai);
    sh.addAlert(ai);
  }

  public void removeAlert(AlertInfo ai) {
    log.debug(" Remove Alert : {}", ai);
    sh.removeAlert(ai);
  }

  public SystemHealthResponseDTO checkSystemHealth() {
    return sh.checkSystemHealth();
  }
  public MetricDetails getMetricDetails(String metricName){
    return sh.getMetricDetails(metricName);
  }

  public boolean clearSystemHealth() {
    if (sh.clearSystemHealth()) {
      return true;
    }
    return false;
  }
}
