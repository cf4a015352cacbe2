/*
 * Holds protected input and output series arrays on top of AlgoDigest.
 */
package com.dorrerio.TimeSeriesComparision.SAXParserAlgo;

import com.dorrerio.analysisXpert.algoManager.AlgoDigest;

public class IncrementalSaxParser extends AlgoDigest {
    protected   double inputSeries[];
    protected   double outputSeries[];
}
