package com.dorrerio.TimeSeriesComparision.dto;

import java.util.List;

/**
 * One test run's series of a metric and its timestamps, formatted in the comparison's time
 * zone, for display.
 */
public class DataSeries {

    private List<Double> series;
    private List<String> timeStamps;

    public List<Double> getSeries() {
        return series;
    }

    public void setSeries(List<Double> series) {
        this.series = series;
    }

    public List<String> getTimeStamps() {
        return timeStamps;
    }

    public void setTimeStamps(List<String> timeStamps) {
        this.timeStamps = timeStamps;
    }

    @Override
    public String toString() {
        return "DataSeries{" +
                "series=" + series +
                ", timeStamps=" + timeStamps +
                '}';
    }
}
