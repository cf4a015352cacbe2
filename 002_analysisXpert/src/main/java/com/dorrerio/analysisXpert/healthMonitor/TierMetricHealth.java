/*
 * Mutable state for one metric: its alerts keyed by alert key, the subject count used as the
 * percentage base, the critical flag and the owning tier.
 */
package com.dorrerio.analysisXpert.healthMonitor;

import java.util.HashMap;

public class TierMetricHealth {
  protected TierHealth th;
  protected String metricName;
  protected long metricId;
  protected String metricGroupName;
  protected long metricGroupId;
  protected int numSubjects;
  protected boolean critical;
  protected HashMap<String,AlertInfo> alertMap = new HashMap<>();
}
