package com.dorrerio.TimeSeriesComparision.CosineComparisionAlgo;

import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

/**
 * Holds fields only; no method reads or writes them.
 */
public class IncrementalCosineComparision extends AlgoDigest {
  protected   double inputSeries[];
    protected   double outputSeries[];
    protected   double cosineSimilarity;
    protected   double old_mean;
    protected   double new_mean;
    protected   double old_Std;
    protected   double new_std;
}
