/*
 * Holds the running state of one incremental theta detector: position-weighted and plain sums of
 * the window, the current prediction bounds, and a circular buffer of per-point anomaly flags with
 * its write index. ThetaAnomalyDetection reads and changes these fields directly, and toString
 * prints all of them for debug logs.
 */
package com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm;

import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

import java.util.Arrays;

public class IncrementTheta extends AlgoDigest
{
    protected int count;
    protected int window;
    /**
     * c weights window values 1..window from oldest to newest, and d is their plain sum.
     */
    protected double c;
    protected double d;


    protected int total_anomalies;
    protected int count_anomalies;
    protected double upper_prediction;
    protected double lower_prediction;

    protected int curr_indx;
    //Circular array containing information about whether points are anomalous or not. Will be required to compute anomalies
    protected boolean[] is_anomaly;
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
