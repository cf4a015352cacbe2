/*
 * Wraps one HashMap from String keys to CompareResultMap values so several comparison results
 * travel as one object; the map starts null and is stored and returned by reference.
 */
package com.dorrerio.TimeSeriesComparision.dto;

import java.util.HashMap;

public class CompareResultOverall {

    HashMap<String, CompareResultMap> compareResultMap;

    public HashMap<String, CompareResultMap> getCompareResultMap() {
        return compareResultMap;
    }

    public void setCompareResultMap(HashMap<String, CompareResultMap> compareResultMap) {
        this.compareResultMap = compareResultMap;
    }

    @Override
    public String toString() {
        return "CompareResultOverall{" +
                "compareResultMap=" + compareResultMap +
                '}';
    }
}
