package com.dorrerio.analysisXpert.timeSeriesData;

import com.dorrerio.analysisXpert.algoManager.AlgoHandler;

import java.util.Map;

/**
 * Supplies one metric's samples to an analysis step: a current sample and timestamp, older samples
 * by index, and updateTimestamp() to advance.
 */
public interface TimeSeriesDataInterface
{
  /**
   * Return Current Sample of metric which is to be Analyzed
   */
  public double getCurrSample();

  /**
   * Return time Stamp of current sample of metric
   */
  public long getCurrTimestamp();
  
  /**
   * This method is used to get the old sample of a metric.
   * Here i = ith old sample, than it returns sample (i-1)
   */
  public double getOldSample(int i);
  
  /**
   * This is used to update the timestamp of getCurrTimestamp() with next timestamp of the metric.
   * After calling this, getCurrTimestamp() will return the timestamp of next sample now.
   * 
   * For example:
   * <ol>
   *  <li>Initially getCurrTimestamp() will return the timestamp of sample 1, 
   *  <li>On call of updateTimestamp(), getCurrTimestamp() will return the timestamp of sample 2 
   *  <li>On call of updateTimestamp(), getCurrTimestamp() will return the timestamp of sample 3
   * </ol>
   */
  public void updateTimestamp();
  
  /**
   * Returns name of metric
   */
  public String getMetricName();
  
  /**
   * Returns subject of metric
   */
  public String getSubject();

  
  /**
   * Return the Anomally handler which is to be raised on anomality open/Stop
   */
  public AlgoHandler getAnomalyHandler();

  /**
   * Get Anomality Status (true=AnomalityOpen, false=AnomalityClose)
   */
  public boolean getAnomalityStatus();

  /**
   * Both take the metric's metadata as string key/value pairs.
   */
  public void raise_alert(Map<String,String> metricMetaData);
  public void end_alert(Map<String,String> metricMetaData);
  
}
