/*
 * Tree and table request. opType becomes the header opcode through its writeMsgHeader overload,
 * and the duration's preset is coded by findPreset. gTags may stay null, because
 * writeVarDataForTags then writes a count of 0.
 */
package com.dorrerio.tsdb.dto.tree;

import com.dorrerio.tsdb.dto.common.Duration;
import com.dorrerio.tsdb.dto.common.GTagsContext;
import com.dorrerio.tsdb.dto.common.MeasureCtx;
import com.dorrerio.tsdb.dto.common.SubjectContext;

/**
 * Tree and table request: op 1 lists the tree, op 2 expands the node with a hex id, op 3 searches.
 */
public class TreeRequestDTO {
    private short opType;
    private Duration duration;
    private int tr = -1;
    /**
     * writeClientAppIdLength counts length() plus the NUL in one byte, so ids longer than 254
     * characters throw IllegalArgumentException.
     */
    private String clientId;
    private String appId;
    /**
     * The levels and the search mode are single bytes, so only -128 to 127 fit.
     */
    private byte expandLevel;
    private byte searchLevel;
    /**
     * A short, so limits above 32767 cannot be set.
     */
    private short searchLimit;
    private byte searchMode;
    private String searchPattern;
    /**
     * Converted by hexStringToByteArray at two digits per byte, so "00ff10" becomes the three
     * bytes 0x00, 0xff, 0x10.
     */
    private String id;
    private SubjectContext subject;
    private MeasureCtx measure;
    private GTagsContext gTags;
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
    public int getTr() {
        return tr;
    }
    public void setTr(int tr) {
        this.tr = tr;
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
    public byte getExpandLevel() {
        return expandLevel;
    }
    public void setExpandLevel(byte expandLevel) {
        this.expandLevel = expandLevel;
    }
    public byte getSearchLevel() {
        return searchLevel;
    }
    public void setSearchLevel(byte searchLevel) {
        this.searchLevel = searchLevel;
    }
    public short getSearchLimit() {
        return searchLimit;
    }
    public void setSearchLimit(short searchLimit) {
        this.searchLimit = searchLimit;
    }
    public byte getSearchMode() {
        return searchMode;
    }
    public void setSearchMode(byte searchMode) {
        this.searchMode = searchMode;
    }
    public String getSearchPattern() {
        return searchPattern;
    }
    public void setSearchPattern(String searchPattern) {
        this.searchPattern = searchPattern;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public SubjectContext getSubject() {
        return subject;
    }
    public void setSubject(SubjectContext subject) {
        this.subject = subject;
    }
    public MeasureCtx getMeasure() {
        return measure;
    }
    public void setMeasure(MeasureCtx measure) {
        this.measure = measure;
    }
    public GTagsContext getgTags() {
        return gTags;
    }
    public void setgTags(GTagsContext gTags) {
        this.gTags = gTags;
    }
}
