/*
 * Holds the theta detector's settings, filled by Gson from the pipeline entry's JSON. The
 * no-argument constructor sets the defaults, which stay for any key the JSON omits, and
 * getInstance lazily creates one shared instance.
 */
package com.dorrerio.theta.ThetaAnomalyDetectionAlgorithm;

import com.dorrerio.analysisXpert.algoManager.AlgoConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThetaConfig extends AlgoConfig {
    private static final Logger log = LogManager.getLogger(ThetaConfig.class);
    private static volatile ThetaConfig instance;
    /*sensitivity value for +ve side*/
    protected double upperBound;
    /*sensitivity value for -ve side*/
    protected double lowerBound;
    /*Smoothing Factor*/
    protected double alpha;
    /*Window Size*/
    protected int windowSize;
    /**
     * Zero makes containsAnomaly evaluate nothing; any other value selects the moving-window
     * check.
     */
    protected int win_type;
    protected int minCount;
    /**
     * 4 checks both bounds, 2 only the lower bound, and any other value only the upper bound.
     */
    protected int boundsToCheck;
    /**
     * Passed as type to checkCummAnomalies: 0 counts consecutive anomalous points, and any other
     * value counts anomalous points within the window.
     */
    protected int pct_type;
    /*deviation used to derive the upper and lower theta*/
    protected double deviation;
    /**
     * Minimum percent distance from the window mean; zero or less turns the check off.
     */
    protected int min_change_pct;
    //points below this value are not reported as anomalies
    protected double min_value_threshold;

    public ThetaConfig() {
        log.info("ThetaConfig | Constructor");
        this.upperBound = 2.0;
        this.lowerBound = 0.5;
        this.alpha = 0.5;
        this.windowSize = 20;
        this.minCount = 1;
        this.boundsToCheck = 4;
        this.win_type = 1;
        this.pct_type = 0;
        this.deviation = 2.0;
        this.min_change_pct = 25;
        this.min_value_threshold = 10;
    }

    /**
     * Double-checked locking; the volatile field lets other threads see only a fully built
     * instance.
     */
    public static ThetaConfig getInstance() {
        if (instance == null) {
            synchronized (ThetaConfig.class) {
                if (instance == null)
                    instance = new ThetaConfig();
            }
        }
        return instance;
    }

    @Override
    public String toString() {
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
