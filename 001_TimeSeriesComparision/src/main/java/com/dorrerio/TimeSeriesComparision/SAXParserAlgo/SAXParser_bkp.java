package com.dorrerio.TimeSeriesComparision.SAXParserAlgo;

/**
 * Declares no fields or methods, and no code refers to it.
 */
public class SAXParser_bkp {
}
