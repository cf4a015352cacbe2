/*
 * Holds four integer metric counts, a details text and an untyped legend value as one summary
 * record. The constructor sets all six fields at once, and each field then has its own getter and
 * setter, so an instance stays mutable after creation, while toString prints every field.
 */
package com.dorrerio.TimeSeriesComparision.dto;

public class UISummary {
    int passedMetric;
    int deviatedMetric;
    int kpiMetric;
    int totalMetric;
    String detailsOutput;
    /**
     * Declared as Object, so any value can be stored, and toString relies on that value's own
     * toString.
     */
    Object legend;

    /**
     * Arguments map to fields in declaration order and are stored as given.
     */
    public UISummary(int passedMetric, int deviatedMetric, int kpiMetric, int totalMetric, String detailsOutput, Object legend) {
        this.passedMetric = passedMetric;
        this.deviatedMetric = deviatedMetric;
        this.kpiMetric = kpiMetric;
        this.totalMetric = totalMetric;
        this.detailsOutput = detailsOutput;
        this.legend = legend;
    }

    public int getKpiMetric() {
        return kpiMetric;
    }

    public void setKpiMetric(int kpiMetric) {
        this.kpiMetric = kpiMetric;
    }

    public Object getLegend() {
        return legend;
    }

    public void setLegend(Object legend) {
        this.legend = legend;
    }

    public int getPassedMetric() {
        return passedMetric;
    }

    public void setPassedMetric(int passedMetric) {
        this.passedMetric = passedMetric;
    }

    public int getDeviatedMetric() {
        return deviatedMetric;
    }

    public void setDeviatedMetric(int deviatedMetric) {
        this.deviatedMetric = deviatedMetric;
    }

    public int getTotalMetric() {
        return totalMetric;
    }

    public void setTotalMetric(int totalMetric) {
        this.totalMetric = totalMetric;
    }

    public String getDetailsOutput() {
        return detailsOutput;
    }

    public void setDetailsOutput(String detailsOutput) {
        this.detailsOutput = detailsOutput;
    }

    @Override
    public String toString() {
        // Only detailsOutput is wrapped in single quotes, and a null details or legend prints as
        // null.
        return "UISummary{" +
                "passedMetric=" + passedMetric +
                ", deviatedMetric=" + deviatedMetric +
                ", kpiMetric=" + kpiMetric +
                ", totalMetric=" + totalMetric +
                ", detailsOutput='" + detailsOutput + '\'' +
                ", legend=" + legend +
                '}';
    }
}
