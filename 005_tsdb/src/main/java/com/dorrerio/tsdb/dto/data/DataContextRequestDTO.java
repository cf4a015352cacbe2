/*
 * Holds the path TSDBAdapter.getDataDTO reads: dataCtx, then derivedCtx, then details for the
 * group name and metricExpression for the metric names. Each link must be set before that call,
 * since the adapter dereferences it without checks.
 */
package com.dorrerio.tsdb.dto.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Data request. Its derived context names a derived-metric group and its metric expressions;
 * restoreDerived marks a request replayed from a saved file.
 */
public class DataContextRequestDTO {
    private DataCtx dataCtx;
    /**
     * Sent as the request's first body byte: 1 when true, 0 otherwise.
     */
    private boolean restoreDerived = false;

    public static class DataCtx {
        private DerivedCtx derivedCtx;
        public DerivedCtx getDerivedCtx() {
            return derivedCtx;
        }
        public void setDerivedCtx(DerivedCtx derivedCtx) {
            this.derivedCtx = derivedCtx;
        }
    }

    public static class DerivedCtx {
        private Details details;
        /**
         * Starts empty, so an unset list is sent as a count of 0 with no names.
         */
        private List<MetricExpression> metricExpression = new ArrayList<>();
        public Details getDetails() {
            return details;
        }
        public void setDetails(Details details) {
            this.details = details;
        }
        public List<MetricExpression> getMetricExpression() {
            return metricExpression;
        }
        public void setMetricExpression(List<MetricExpression> metricExpression) {
            this.metricExpression = metricExpression;
        }
    }

    public static class Details {
        /**
         * Encoded with a one-byte length that counts the NUL, so its bytes must fit in 254.
         */
        private String gName;
        public String getgName() {
            return gName;
        }
        public void setgName(String gName) {
            this.gName = gName;
        }
    }

    public DataCtx getDataCtx() {
        return dataCtx;
    }
    public void setDataCtx(DataCtx dataCtx) {
        this.dataCtx = dataCtx;
    }
    public boolean isRestoreDerived() {
        return restoreDerived;
    }
    public void setRestoreDerived(boolean restoreDerived) {
        this.restoreDerived = restoreDerived;
    }
}
