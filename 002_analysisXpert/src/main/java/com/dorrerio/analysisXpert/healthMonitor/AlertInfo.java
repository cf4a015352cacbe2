/*
 * Read-only view of one alert: the service key of its tier, the metric's identity, the subject
 * count, the alert key, and the subject, value and start time.
 */
package com.dorrerio.analysisXpert.healthMonitor;

public interface AlertInfo { 
  String getServiceKey();
  String getMetricKey();
  long getMetricGroupId();
  String getMetricGroupName();
  long getMetricId();
  String getMetricName();
  int getNumSubjects();
  String getAlertKey();
  String getSubject();
  String getAlertValue();
  long getAlertStartTime();
}
