package com.dorrerio.tsdb.exception;

/**
 * A failure reported to the caller with its HTTP status, its TSDB error code and a detailed
 * message beside the short one.
 */
public class TSDBException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int httpCode;
    private final int code;
    private final String detailedMessage;

    public TSDBException(int httpCode, int code, String message, String detailedMessage) {
        super(message);
        this.httpCode = httpCode;
        this.code = code;
        this.detailedMessage = detailedMessage;
    }

    public TSDBException(int httpCode, int code, String message, String detailedMessage, Throwable cause) {
        super(message, cause);
        this.httpCode = httpCode;
        this.code = code;
        this.detailedMessage = detailedMessage;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public int getCode() {
        return code;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }
}
