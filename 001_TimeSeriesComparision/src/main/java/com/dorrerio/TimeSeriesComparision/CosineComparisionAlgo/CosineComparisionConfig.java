/*
 * Lazily creates one shared instance by double-checked locking on the volatile field, taking the
 * lock on SAXConfig.class, the same monitor the other configs use. threshold starts at 0.7.
 */
package com.dorrerio.TimeSeriesComparision.CosineComparisionAlgo;

import com.dorrerio.TimeSeriesComparision.SAXParserAlgo.SAXConfig;
import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

public class CosineComparisionConfig extends AlgoDigest {
    public static volatile CosineComparisionConfig instance;

    public double threshold = 0.7;

    public static CosineComparisionConfig getInstance(){

        if(instance==null){
            synchronized (SAXConfig.class){
                if(instance==null){
                    instance = new CosineComparisionConfig();
                }
            }
        }
        return instance;

    }

}
