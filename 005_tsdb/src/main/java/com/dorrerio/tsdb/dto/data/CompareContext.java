/*
 * Mutable holder for a comparison request: a trend-compare flag, an array of dashboard compare
 * contexts and a duration, each settable through its setter. The values are false, null and null
 * until set.
 */
package com.dorrerio.tsdb.dto.data;

import com.dorrerio.tsdb.dto.common.Duration;

import java.util.Arrays;

public class CompareContext {
     
    private boolean trendCompare = false;
    private DashboardCompareContextDTO[] context = null; 
    private Duration duration = null;
    public boolean isTrendCompare() {
        return trendCompare;
    }
    public DashboardCompareContextDTO[] getContext() {
        return context;
    }
    public void setContext(DashboardCompareContextDTO[] context) {
        this.context = context;
    }
    public Duration getDuration() {
        return duration;
    }
    public void setDuration(Duration duration) {
        this.duration = duration;
    }
    public void setTrendCompare(boolean trendCompare) {
        this.trendCompare = trendCompare;
    }
    @Override
    public String toString() {
        // Arrays.toString prints each element rather than the array identity, and prints "null"
        // when context is unset.
        return "CompareContext [trendCompare=" + trendCompare + ", context=" + Arrays.toString(context) + ", duration="
                + duration + "]";
    }
}
