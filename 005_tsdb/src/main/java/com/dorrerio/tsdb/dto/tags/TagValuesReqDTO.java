/*
 * opType reaches the header through its writeMsgHeader overload.
 */
package com.dorrerio.tsdb.dto.tags;

/**
 * Tag-values lookup request; a null tagKey asks for all keys.
 */
public class TagValuesReqDTO {
    private short opType;
    /**
     * writeClientAppIdLength sends length() plus 1 in one byte, so clientId and appId may hold at
     * most 254 characters; 255 throws IllegalArgumentException.
     */
    private String clientId;
    private String appId;
    private String tagKey;
    /**
     * Sent as a single byte.
     */
    private byte mode;
    public short getOpType() {
        return opType;
    }
    public void setOpType(short opType) {
        this.opType = opType;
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
    public String getTagKey() {
        return tagKey;
    }
    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }
    public byte getMode() {
        return mode;
    }
    public void setMode(byte mode) {
        this.mode = mode;
    }
}
