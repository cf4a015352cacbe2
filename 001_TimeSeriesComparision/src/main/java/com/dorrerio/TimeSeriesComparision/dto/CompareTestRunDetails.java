/*
 * Holds one test run's data for a single series: sample values, matching timestamps, a JSON
 * summary and a list of AlertInfo. The constructor stores the arrays and the JSON as given and
 * starts the alert list empty, so callers can add alerts without a null check. Arrays are kept by
 * reference, so a caller's later changes show through here.
 */
package com.dorrerio.TimeSeriesComparision.dto;

import com.dorrerio.analysisXpert.healthMonitor.AlertInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;

public class CompareTestRunDetails {

    private double[] dataseries;
    private long[] timeStamps;
    private JSONObject summaryData;
    private List<AlertInfo> alertInfoList;

    /**
     * Parameters come in the order values, summary, timestamps, unlike the field order; the two
     * arrays are not checked for equal length.
     */
    public CompareTestRunDetails(double[] dataseries, JSONObject summaryData, long[] timeStamps) {
        this.dataseries = dataseries;
        this.timeStamps = timeStamps;
        this.summaryData = summaryData;
         alertInfoList  = new ArrayList<>();
    }

    public long[] getTimeStamps() {
        return timeStamps;
    }

    public void setTimeStamps(long[] timeStamps) {
        this.timeStamps = timeStamps;
    }

    public double[] getDataseries() {
        return dataseries;
    }

    public void setDataseries(double[] dataseries) {
        this.dataseries = dataseries;
    }

    public JSONObject getSummaryData() {
        return summaryData;
    }

    public void setSummaryData(JSONObject summaryData) {
        this.summaryData = summaryData;
    }

    public List<AlertInfo> getAlertInfoList() {
        return alertInfoList;
    }

    public void setAlertInfoList(List<AlertInfo> alertInfoList) {
        this.alertInfoList = alertInfoList;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the sample values rather than the array identity; timeStamps is
        // not included.
        return "CompareTestRunDetails{" +
                "dataseries=" + Arrays.toString(dataseries) +
                ", summaryData=" + summaryData +
                ", alertInfoList=" + alertInfoList +
                '}';
    }
}
