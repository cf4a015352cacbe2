/*
 * Written by TSDBUtils.writeVarDataForTags as key and value strings followed by mode in a single
 * byte.
 */
package com.dorrerio.tsdb.dto.common;

/**
 * One subject tag: key, value and match mode.
 */
public class SubjectTags {
    private String key;
    private String value;
    /**
     * Only the low 8 bits of mode reach the wire, since it is cast to byte.
     */
    private int mode;
    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
}
