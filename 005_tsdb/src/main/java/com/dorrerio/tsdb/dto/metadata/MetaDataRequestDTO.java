/*
 * Metadata request whose fields the TSDB encoders turn into wire values. opType goes into the
 * message header, the duration's preset becomes a code from TSDBUtils.findPreset, and the filter's
 * operator becomes one from findMtOperatorType. Nested classes hold the value filter, the metric
 * sets to look up and the baseline pattern. metricSetToLookup and flags start non-null and empty.
 * grpBy, ft and patternMatch are null until set.
 */
package com.dorrerio.tsdb.dto.metadata;

import com.dorrerio.tsdb.dto.common.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata request: op 6 groups metrics, op 7 looks up metric sets, op 8 matches a baseline
 * pattern.
 */
public class MetaDataRequestDTO {
    /**
     * Passed to the writeMsgHeader overload for this type, which writes it as the opcode at offset
     * 4.
     */
    private short opType;
    /**
     * Its preset maps through findPreset: "LIVE1" gives 1, "LIVE8" gives 8, and a null or unknown
     * name gives 0.
     */
    private Duration duration;
    /**
     * A short, so only values up to 32767 fit.
     */
    private short limit;
    private String clientId;
    private String appId;
    private SubjectMeasureCtx grpBy;
    private MetricFilter ft;
    private byte exclOverall = -1;
    private int[] flags = new int[0];
    private MetricSetToLookup metricSetToLookup = new MetricSetToLookup();
    private PatternMatch patternMatch;

    /** Filter on metric values: bit indices of the filter types, an operator and its operands. */
    public static class MetricFilter {
        private List<Byte> typ = new ArrayList<>();
        /**
         * Mapped by findMtOperatorType to its position in the operator list: ">" gives 2, "><"
         * gives 6, and anything unknown gives -1.
         */
        private String opt;
        /**
         * Boxed, so an operand that is not given stays null rather than 0.
         */
        private Double val1;
        private Double val2;
        public List<Byte> getTyp() {
            return typ;
        }
        public void setTyp(List<Byte> typ) {
            this.typ = typ;
        }
        public String getOpt() {
            return opt;
        }
        public void setOpt(String opt) {
            this.opt = opt;
        }
        public Double getVal1() {
            return val1;
        }
        public void setVal1(Double val1) {
            this.val1 = val1;
        }
        public Double getVal2() {
            return val2;
        }
        public void setVal2(Double val2) {
            this.val2 = val2;
        }
    }

    /** Metric sets to look up. */
    public static class MetricSetToLookup {
        /**
         * Starts empty; each entry carries the subject, measure and tags of one metric set.
         */
        private List<SubjectMeasureCtx> indicesInfo = new ArrayList<>();
        public List<SubjectMeasureCtx> getIndicesInfo() {
            return indicesInfo;
        }
        public void setIndicesInfo(List<SubjectMeasureCtx> indicesInfo) {
            this.indicesInfo = indicesInfo;
        }
    }

    /** Baseline pattern and the match threshold. */
    public static class PatternMatch {
        /**
         * A byte, so thresholds above 127 cannot be stored.
         */
        private byte pThreshold;
        private double[] baseLineData = new double[0];
        public byte getpThreshold() {
            return pThreshold;
        }
        public void setpThreshold(byte pThreshold) {
            this.pThreshold = pThreshold;
        }
        public double[] getBaseLineData() {
            return baseLineData;
        }
        public void setBaseLineData(double[] baseLineData) {
            this.baseLineData = baseLineData;
        }
    }

    public short getOpType() {
        return opType;
    }
    public void setOpType(short opType) {
        this.opType = opType;
    }
    public Duration getDuration() {
        return duration;
    }
    public void setDuration(Duration duration) {
        this.duration = duration;
    }
    public short getLimit() {
        return limit;
    }
    public void setLimit(short limit) {
        this.limit = limit;
    }
    public String getClientId() {
        return clientId;
    }
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
    public String getAppId() {
        return appId;
    }
    public void setAppId(String appId) {
        this.appId = appId;
    }
    public SubjectMeasureCtx getGrpBy() {
        return grpBy;
    }
    public void setGrpBy(SubjectMeasureCtx grpBy) {
        this.grpBy = grpBy;
    }
    public MetricFilter getFt() {
        return ft;
    }
    public void setFt(MetricFilter ft) {
        this.ft = ft;
    }
    public byte getExclOverall() {
        return exclOverall;
    }
    public void setExclOverall(byte exclOverall) {
        this.exclOverall = exclOverall;
    }
    public int[] getFlags() {
        return flags;
    }
    public void setFlags(int[] flags) {
        this.flags = flags;
    }
    public MetricSetToLookup getMetricSetToLookup() {
        return metricSetToLookup;
    }
    public void setMetricSetToLookup(MetricSetToLookup metricSetToLookup) {
        this.metricSetToLookup = metricSetToLookup;
    }
    public PatternMatch getPatternMatch() {
        return patternMatch;
    }
    public void setPatternMatch(PatternMatch patternMatch) {
        this.patternMatch = patternMatch;
    }
}
