/*
 * Caches comparison data as nested maps from widget name to legend name to test run id to
 * CompareTestRunDetails, beside a favourite name, a map from test run id to duration string and a
 * product key. The constructor makes only the outer map; the inner maps come from callers, and
 * setTimeSeriesCache may swap in any Map. The other fields stay null until set.
 */
package com.dorrerio.TimeSeriesComparision.dto;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeseriesComparisionDataCache {
    // Map<widgetName, Map<legendName, Map<testRunId, Data>>>
    private Map<String,Map<String,Map<Integer, CompareTestRunDetails>>> timeSeriesCache ;


    private String favouriteName;

    /**
     * A HashMap from test run id to duration text, stored by reference.
     */
    private HashMap<Integer,String> testRunDurationMap;

    private String productKey;



    public TimeseriesComparisionDataCache() {
        // ConcurrentHashMap allows updates from several threads and rejects null keys and values,
        // so a null widget name or null inner map cannot be put at this level.
        timeSeriesCache = new ConcurrentHashMap<>();
    }

    public Map<String, Map<String, Map<Integer, CompareTestRunDetails>>> getTimeSeriesCache() {
        return timeSeriesCache;
    }

    public void setTimeSeriesCache(Map<String, Map<String, Map<Integer, CompareTestRunDetails>>> timeSeriesCache) {
        this.timeSeriesCache = timeSeriesCache;
    }

    public String getFavouriteName() {
        return favouriteName;
    }

    public void setFavouriteName(String favouriteName) {
        this.favouriteName = favouriteName;
    }

    public HashMap<Integer, String> getTestRunDurationMap() {
        return testRunDurationMap;
    }

    public void setTestRunDurationMap(HashMap<Integer, String> testRunDurationMap) {
        this.testRunDurationMap = testRunDurationMap;
    }


    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    @Override
    public String toString() {
        return "TimeseriesComparisionDataCache{" +
                "timeSeriesCache=" + timeSeriesCache +
                ", favouriteName='" + favouriteName + '\'' +
                ", testRunDurationMap=" + testRunDurationMap +
                ", productKey='" + productKey + '\'' +
                '}';
    }
}
