/*
 * Lazily creates one shared instance by double-checked locking on the private volatile field,
 * locked on SAXConfig.class like the other configs. threshold starts at 0.7 and the protected
 * shift at 0.0.
 */
package com.dorrerio.TimeSeriesComparision.PearsonCorelationAlgo;

import com.dorrerio.TimeSeriesComparision.SAXParserAlgo.SAXConfig;
import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

public class PearsonCorelationConfig extends AlgoDigest {
    private volatile static PearsonCorelationConfig instance;
    protected  double shift;
    public double threshold = 0.7;



    public static PearsonCorelationConfig getInstance() {
                if (instance == null) {
            synchronized (SAXConfig.class) {
                if (instance == null) {
                    instance = new PearsonCorelationConfig();
                }
            }
        }
        return instance;
    }
}
