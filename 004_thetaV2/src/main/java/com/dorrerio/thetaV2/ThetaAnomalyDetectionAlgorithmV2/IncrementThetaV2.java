/*
 * Holds the state one theta detector keeps between samples: window sums, the fitted line,
 * forecasts and band, rings of raw samples and anomaly flags, and the anchor of an open anomaly
 * run. ThetaAnomalyDetectionV2 creates and resets it, reads and writes the fields directly, and
 * logs it through toString.
 */
package com.dorrerio.thetaV2.ThetaAnomalyDetectionAlgorithmV2;

import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

import java.util.ArrayList;

public class IncrementThetaV2 extends AlgoDigest {
    protected double theta0, theta2, thetaPredict0, thetaPredict2, mse;
    /**
     * new_c is the position-weighted sum of the window (positions 1..window, newest highest),
     * new_d the plain sum and sumOfSqrs the sum of squares; each is slid by one sample per call.
     */
    protected double old_mean, new_mean, old_Std, new_std, new_a, new_b, old_c, new_c, old_d, new_d, sumOfSqrs;
    protected int count, window;
    protected double[] points;
    protected double d;
    protected int total_anomalies, count_anomalies;
    protected double upper_prediction;
    protected double lower_prediction;
    protected int curr_indx;
    protected boolean[] is_anomaly;
    protected long TIME_STAMP;
    protected ArrayList<Double> predictions;
    /**
     * anomaly_polarity is 1, -1 or 0 for a run above the band, below it, or none; anchor_upper and
     * anchor_lower hold the band from the run's first sample.
     */
    protected int anomaly_polarity;
    protected int anomaly_duration;
    protected double anchor_upper, anchor_lower;

    @Override
    public String toString() {
        return "IncrementThetaV2{" +
                "algoDigestId=" + getAlgoDigestId() +
                "theta0=" + theta0 +
                ", theta2=" + theta2 +
                ", thetaPredict0=" + thetaPredict0 +
                ", thetaPredict2=" + thetaPredict2 +
                ", old_mean=" + old_mean +
                ", new_mean=" + new_mean +
                ", old_Std=" + old_Std +
                ", new_std=" + new_std +
                ", new_a=" + new_a +
                ", new_b=" + new_b +
                ", old_c=" + old_c +
                ", new_c=" + new_c +
                ", old_d=" + old_d +
                ", new_d=" + new_d +
                ", sumOfSqrs=" + sumOfSqrs +
                ", count=" + count +
                ", window=" + window +
                ", d=" + d +
                ", total_anomalies=" + total_anomalies +
                ", count_anomalies=" + count_anomalies +
                ", upper_prediction=" + upper_prediction +
                ", lower_prediction=" + lower_prediction +
                ", curr_indx=" + curr_indx +
                ", TIME_STAMP=" + TIME_STAMP +
                ", anomaly_polarity=" + anomaly_polarity +
                ", anchor_upper=" + anchor_upper +
                ", anchor_lower=" + anchor_lower +
                ", anomaly_duration=" + anomaly_duration +
                '}';
    }
}
