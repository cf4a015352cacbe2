package com.dorrerio.tsdb.dto.data;

/**
 * One derived metric of a derived-metric group, by name.
 */
public class MetricExpression {
    private String derivedMName;
    public String getDerivedMName() {
        return derivedMName;
    }
    public void setDerivedMName(String derivedMName) {
        this.derivedMName = derivedMName;
    }
}
