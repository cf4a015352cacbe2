/*
 * Plain data holder for one metric's alert details, read through public fields and printed by
 * toString. It holds the group's and the metric's id and name, a map of alert entries, and a
 * status text.
 */
package com.dorrerio.analysisXpert.healthMonitor;

import java.util.HashMap;

/**
 * Details of one metric with alerts, as SystemHealth.getMetricDetails fills them. status is set
 * only when no such metric has an issue.
 */
public class MetricDetails {
    public long metricGroupId;
    public String metricGroupName;
    public long metricId;
    public String metricName;
    /**
     * Maps a string key to the subject and alert value of one alert; it stays null until it is
     * filled.
     */
    public HashMap<String, SubjectValueAndTimeDetailsDTO> metricSubjectValueAndTimeDetails;
    /**
     * Null while the metric has open issues, as HealthFacadeTest checks.
     */
    public String status;

    /**
     * This is an inner class, not a static one, so each instance needs an enclosing MetricDetails,
     * created with outer.new SubjectValueAndTimeDetailsDTO(...).
     */
    public class SubjectValueAndTimeDetailsDTO {
        public String subject;
        public String alertValue;

        public SubjectValueAndTimeDetailsDTO(String subject, String alertValue) {
            this.subject = subject;
            this.alertValue = alertValue;
        }

        @Override
        public String toString() {
            return "SubjectValueAndTimeDetailsDTO{" +
                    "subject='" + subject + '\'' +
                    ", alertValue='" + alertValue + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Each map value prints through the nested class's own toString.
        return "MetricDetails{" +
                "metricGroupId=" + metricGroupId +
                ", metricGroupName='" + metricGroupName + '\'' +
                ", metricId=" + metricId +
                ", metricName='" + metricName + '\'' +
                ", metricSubjectValueAndTimeDetails=" + metricSubjectValueAndTimeDetails +
                ", status='" + status + '\'' +
                '}';
    }
}
