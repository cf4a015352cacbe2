/*
 * Holds the tuning values for a Theta window detector. The constructor fills every field with a
 * fixed default, and toString prints them all. The fields are protected, so only subclasses and
 * classes in the same package can read or change them.
 */
package com.dorrerio.analysisXpert.anomalyDetection.algorithms.ThetaAnomalyDetectionAlgorithm;

import com.dorrerio.analysisXpert.algoManager.AlgoConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThetaConfig extends AlgoConfig {
    private static final Logger log = LogManager.getLogger(ThetaConfig.class);

    // window config
    protected double upperBound;
    protected double lowerBound;
    protected double alpha;
    protected int windowSize;
    protected int win_type;
    protected int minCount;
    protected int boundsToCheck;

    // percentile config
    protected int pct_type;
    protected double deviation;


    protected int min_change_pct;
    protected double min_value_threshold;

    /**
     * Logs one info line per construction, then sets the defaults. The bounds 2 and 0.5 are
     * reciprocals of each other, and a 20-sample window is paired with a minimum count of 1.
     */
    public ThetaConfig(){
        log.info("ThetaConfig | Constructor");
        this.upperBound = 2;
        this.lowerBound = 0.5;
        this.alpha = 0.5;
        this.windowSize = 20;
        this.minCount = 1;
        this.boundsToCheck = 4;
        this.win_type = 1;

        this.pct_type = 0;
        this.deviation = 2;

        // additional filter parameters for Theta
        this.min_change_pct = 25;
        this.min_value_threshold = 10;

    }

    @Override
    public String toString() {
        // The logger is static, so it is left out of the printed text.
        return "ThetaConfig{" +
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
