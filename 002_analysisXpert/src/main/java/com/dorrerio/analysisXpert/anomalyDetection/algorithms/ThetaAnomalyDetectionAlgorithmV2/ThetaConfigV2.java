/*
 * Holds the defaults for the Theta V2 detector, which casts the pipeline entry's config to this
 * class on every check and reads the fields directly.
 */
package com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithmV2;

import com.dorrerio.analysisXpert.algoManager.AlgoConfig;

public class ThetaConfigV2 extends AlgoConfig{

    // window config
    protected double upperBound;
    protected double lowerBound;
    protected double alpha;
    protected int windowSize;
    protected int win_type;
    protected int minCount;
    /**
     * 4 tests both bounds, 2 tests only the lower bound, and any other value tests only the upper
     * one.
     */
    protected int boundsToCheck;

    // percentile config
    protected int pct_type;
    protected double deviation;


    protected int min_change_pct;
    /**
     * A flagged value below this is dropped, as is one within min_change_pct percent of the window
     * mean: mean 40 and value 55 differ by 37.5%, so the flag is kept.
     */
    protected double min_value_threshold;

    /**
     * With the default 10, a same-direction run is cleared on its 11th point, and that point is
     * reported normal.
     */
    protected int anomaly_auto_clear_interval;


    public ThetaConfigV2(){
        this.upperBound = 2;
        this.lowerBound = 1 / 2.0;
        this.alpha = 0.05;
        this.windowSize = 20;
        this.minCount = 1;
        this.boundsToCheck = 4;
        this.win_type = 1;

        this.pct_type = 0;
        this.deviation = 2;

        // additional filter parameters for Theta
        this.min_change_pct = 25;
        this.min_value_threshold = 10;

        this.anomaly_auto_clear_interval = 10;
    }

    @Override
    public String toString() {
        return "ThetaConfigV2{" +
                "upperBound=" + upperBound +
                ", lowerBound=" + lowerBound +
                ", alpha=" + alpha +
                ", windowSize=" + windowSize +
                ", win_type=" + win_type +
                ", minCount=" + minCount +
                ", boundsToCheck=" + boundsToCheck +
                ", pct_type=" + pct_type +
                ", deviation=" + deviation +
                ", min_change_pct=" + min_change_pct +
                ", min_value_threshold=" + min_value_threshold +
                '}';
    }
}
