/*
 * Holds the running state of one theta detector, kept between samples in AlgoHandler's algoDigest
 * slot and updated by ThetaAnomalyDetection.
 */
package com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm;

import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

import java.util.Arrays;

public class IncrementTheta extends AlgoDigest {
  protected int count;
  protected int window;
  /**
   * c is the sum of each window sample times its 1-based position in the window, and d is the
   * plain sum; together they give the fitted trend line.
   */
  protected double c;
  protected double d;
  protected int total_anomalies;
  protected int count_anomalies;
  protected double upper_prediction;
  protected double lower_prediction;
  protected int curr_indx;
  protected boolean is_anomaly[];
  protected long TIME_STAMP;

  @Override
  public String toString() {
    return "IncrementTheta{" +
        "count=" + count +
        ", window=" + window +
        ", c=" + c +
        ", d=" + d +
        ", total_anomalies=" + total_anomalies +
        ", count_anomalies=" + count_anomalies +
        ", upper_prediction=" + upper_prediction +
        ", lower_prediction=" + lower_prediction +
        ", curr_indx=" + curr_indx +
        ", is_anomaly=" + Arrays.toString(is_anomaly) +
        ", TIME_STAMP=" + TIME_STAMP +
        '}';
  }
}
