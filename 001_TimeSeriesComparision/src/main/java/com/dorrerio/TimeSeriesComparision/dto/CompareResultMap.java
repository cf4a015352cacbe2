/*
 * Holds the results of one comparison as mutable fields: metric results split into pass, failed
 * and KPI lists, an overall summary, a UI summary, a String-to-String screenshot map and a JSON
 * object of test run details. Every field is public and also has a getter and setter, so callers
 * may reach it either way. No field is set at construction, so each stays null until a setter or
 * direct write fills it.
 */
package com.dorrerio.TimeSeriesComparision.dto;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;

public class CompareResultMap {

    /**
     * Nothing here stops one CompareResult from also appearing in the failed or KPI list.
     */
    public List<CompareResult> passMetrics;
    public List<CompareResult> failedmetrics;
    public List<CompareResult> kpiMetrics;
    public OverallSummery overallSummery;
    public UISummary uiSummary;
    public HashMap<String,String> screenShotMap;
    public JSONObject testRunDetails;

    public List<CompareResult> getPassMetrics() {
        return passMetrics;
    }

    public void setPassMetrics(List<CompareResult> passMetrics) {
        this.passMetrics = passMetrics;
    }

    public List<CompareResult> getFailedmetrics() {
        return failedmetrics;
    }

    public void setFailedmetrics(List<CompareResult> failedmetrics) {
        this.failedmetrics = failedmetrics;
    }

    public OverallSummery getOverallSummery() {
        return overallSummery;
    }

    public void setOverallSummery(OverallSummery overallSummery) {
        this.overallSummery = overallSummery;
    }

    public UISummary getUiSummary() {
        return uiSummary;
    }

    public void setUiSummary(UISummary uiSummary) {
        this.uiSummary = uiSummary;
    }

    public HashMap<String, String> getScreenShotMap() {
        return screenShotMap;
    }

    public void setScreenShotMap(HashMap<String, String> screenShotMap) {
        this.screenShotMap = screenShotMap;
    }

    public JSONObject getTestRunDetails() {
        return testRunDetails;
    }

    public void setTestRunDetails(JSONObject testRunDetails) {
        this.testRunDetails = testRunDetails;
    }

    public List<CompareResult> getKpiMetrics() {
        return kpiMetrics;
    }

    public void setKpiMetrics(List<CompareResult> kpiMetrics) {
        this.kpiMetrics = kpiMetrics;
    }

    @Override
    public String toString() {
        // A null field prints as "null" through string concatenation, so this works on a freshly
        // built instance.
        return "CompareResultMap{" +
                "passMetrics=" + passMetrics +
                ", failedmetrics=" + failedmetrics +
                ", kpiMetrics=" + kpiMetrics +
                ", overallSummery=" + overallSummery +
                ", uiSummary=" + uiSummary +
                ", screenShotMap=" + screenShotMap +
                ", testRunDetails=" + testRunDetails +
                '}';
    }
}
