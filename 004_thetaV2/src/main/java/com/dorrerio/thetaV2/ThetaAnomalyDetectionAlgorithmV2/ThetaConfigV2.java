/*
 * Holds default tuning values as an AlgoConfig subclass, and hands out one lazily created shared
 * instance through double-checked locking.
 */
package com.dorrerio.thetaV2.ThetaAnomalyDetectionAlgorithmV2;

import com.dorrerio.analysisXpert.algoManager.AlgoConfig;

public class ThetaConfigV2 extends AlgoConfig {
    /**
     * Volatile makes a thread that reads a non-null reference here also see the fully constructed
     * object, which the unlocked first check relies on.
     */
    private static volatile ThetaConfigV2 instance;

    protected double upperBound = 2.0; 
    protected double lowerBound = 0.5; 
    protected double alpha = 0.05;

    protected int windowSize = 20;
    protected int win_type = 1;
    protected int minCount = 1;
    protected int boundsToCheck = 4;
    protected int pct_type = 0;
    protected double deviation = 2.0;
    protected int min_change_pct = 25;
    protected double min_value_threshold = 10;
    protected int anomaly_auto_clear_interval=10;

    /**
     * The constructor is public, so callers can still build separate instances alongside the
     * shared one.
     */
    public ThetaConfigV2() {}

    public static ThetaConfigV2 getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both passed it from each creating one.
        if (instance == null) {
            synchronized (ThetaConfigV2.class) {
                if (instance == null) {
                    instance = new ThetaConfigV2();
                }
            }
        }
        return instance;
    }

    @Override
    public String toString() {
        return "ThetaConfigV2{" + "upperBound=" + upperBound + ", lowerBound=" + lowerBound + ", alpha=" + alpha + ", windowSize=" + windowSize + ", win_type=" + win_type + ", minCount=" + minCount + ", boundsToCheck=" + boundsToCheck + ", pct_type=" + pct_type + ", deviation=" + deviation + ", min_change_pct=" + min_change_pct + ", min_value_threshold=" + min_value_threshold + '}';
    }
}
