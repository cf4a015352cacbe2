/*
 * Holds the per-series state of the Theta V2 detector between calls, stored as its digest and
 * reset in initThetaModule. While count is below window, updateThetaAttributes only accumulates
 * sums. After that, each call checks the sample against the stored bounds, updates the anomaly
 * buffer and run state, then slides the sums and bounds with that sample.
 */
package com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithmV2;

import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

import java.util.ArrayList;

public class IncrementThetaV2 extends AlgoDigest {
    protected double theta0;
    protected double theta2;
    protected double thetaPredict0;
    protected double thetaPredict2;

    protected double mse;
    /**
     * During warm-up this holds the running sum of samples, and it is divided by window when count
     * reaches window.
     */
    protected double old_mean;
    protected double new_mean;
    protected double old_Std;
    protected double new_std;
    protected double new_a;
    protected double new_b;
    /**
     * c is the index-weighted window sum and d the plain sum; sliding sets c to c + window*new -
     * d, which feeds the trend slope.
     */
    protected double old_c;
    protected double new_c;
    protected double old_d;
    protected double new_d;
    protected double sumOfSqrs;

    protected int count;
    protected int window;
    protected double d;

    protected int total_anomalies;  // number of anomalous points held in the circular buffer
    protected int count_anomalies; // number of consecutive anomalous points - set to 0 if any non-anomalous point is found
    /**
     * Bounds are the 0.95/0.05 blend of the two forecasts plus or minus 2.1 standard deviations,
     * rounded outward: prediction 50 and std 4 give 59 and 41.
     */
    protected double upper_prediction;
    protected double lower_prediction;

    // circular array storing anomalies
    protected int curr_indx;
    protected boolean[] is_anomaly;

    // time stamp
    protected long TIME_STAMP;

    // all predictions
    protected ArrayList<Double> predictions;

    // attributes to introduce anomaly persistence
    protected int anomaly_polarity; // -1 : negative | 0 : normal | 1 : positive
    protected int anomaly_duration;
    /**
     * Bounds captured when a run starts; they replace the current bounds until the run is cleared.
     */
    protected double anchor_upper;
    protected double anchor_lower;

    @Override
    public String toString() {
        return "IncrementThetaV2{" +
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
