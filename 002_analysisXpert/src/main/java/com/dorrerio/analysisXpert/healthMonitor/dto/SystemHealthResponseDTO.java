/*
 * Holds a system health answer: an overall state from the HealthState enum, a free-text response,
 * and a map from a string key to per-tier details, each tier listing its metrics. TierHealthDTO
 * and MetricDTO are inner (non-static) classes, so a tier is created through a response instance
 * and a metric through a tier instance. The toString methods chain: the response prints its map,
 * whose tier values print their metric lists, which print each metric.
 */
package com.dorrerio.analysisXpert.healthMonitor.dto;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SystemHealthResponseDTO {
    public enum HealthState{
        NORMAL("Healthy"),
        SOMESERVICEISSUES("Some services with issues"),
        CRITICAL("critical issues");
        public final String label;
        private HealthState(String label) {
            this.label = label;
        }
    }
    public HealthState hs;
    public String healthResponse;

    public HashMap<String, TierHealthDTO> thdtohashmap;
    public class TierHealthDTO{
        public String tier;
        public List<MetricDTO> metricDTOList;

        @Override
        public String toString() {
            return "TierHealthDTO{" +
                    "tier='" + tier + '\'' +
                    ", metricDTO=" + metricDTOList +
                    '}';
        }

        public class MetricDTO{
            public long metricGroupId;
            public String metricGroupName;
            public long metricId;
            public String metricName;
            /**
             * Printed element by element through Arrays.toString; a null array prints as "null".
             */
            public String[] parameters;

            @Override
            public String toString() {
                return "MetricDTO{" +
                        "metricGroupId=" + metricGroupId +
                        ", metricGroupName='" + metricGroupName + '\'' +
                        ", metricId=" + metricId +
                        ", metricName='" + metricName + '\'' +
                        ", parameters=" + Arrays.toString(parameters) +
                        '}';
            }
        }
    }

    @Override
    public String toString() {
        return "SystemHealthResponseDTO{" +
                "hs=" + hs +
                ", healthResponse='" + healthResponse + '\'' +
                ", thDtoList=" + thdtohashmap +
                '}';
    }
}
