/*
 * Measure part of a request. TSDBUtils.writeVarDataForMAttr writes mgType, mg and metric as
 * length-prefixed strings, each followed by its four-byte id. A null name is still written, as
 * "null" with its NUL, because the encoder concatenates it into a string.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * Measure of a request: metric group type, metric group and metric, with their ids.
 */
public class MeasureCtx {
    private String mgType;
    private int mgTypeId;
    private String mg;
    private int mgId;
    private String metric;
    /**
     * Defaults to -1 rather than 0, and that value is written unchanged as the metric id.
     */
    private int metricId = -1;
    /**
     * The arrays start empty, not null, so callers can read their lengths without a null check.
     */
    private String[] metrics = new String[0];
    private int[] metricIds = new int[0];
    public String getMgType() {
        return mgType;
    }
    public void setMgType(String mgType) {
        this.mgType = mgType;
    }
    public int getMgTypeId() {
        return mgTypeId;
    }
    public void setMgTypeId(int mgTypeId) {
        this.mgTypeId = mgTypeId;
    }
    public String getMg() {
        return mg;
    }
    public void setMg(String mg) {
        this.mg = mg;
    }
    public int getMgId() {
        return mgId;
    }
    public void setMgId(int mgId) {
        this.mgId = mgId;
    }
    public String getMetric() {
        return metric;
    }
    public void setMetric(String metric) {
        this.metric = metric;
    }
    public int getMetricId() {
        return metricId;
    }
    public void setMetricId(int metricId) {
        this.metricId = metricId;
    }
    public String[] getMetrics() {
        return metrics;
    }
    public void setMetrics(String[] metrics) {
        this.metrics = metrics;
    }
    public int[] getMetricIds() {
        return metricIds;
    }
    public void setMetricIds(int[] metricIds) {
        this.metricIds = metricIds;
    }
}
