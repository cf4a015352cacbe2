/*
 * Unchecked counterpart of TSDBException, carrying the same HTTP status, TSDB code and detailed
 * message. Only the code has a getter, and toString reports all three.
 */
package com.dorrerio.tsdb.exception;

/**
 * A failure of the socket exchange with TSDB, with its HTTP status and TSDB error code.
 */
public class SocketClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final int httpCode;
    private final int code;
    private final String detailedMessage;

    public SocketClientException(int httpCode, int code, String message, String detailedMessage) {
        super(message);
        this.httpCode = httpCode;
        this.code = code;
        this.detailedMessage = detailedMessage;
    }

    public SocketClientException(int httpCode, int code, String message, String detailedMessage, Throwable cause) {
        super(message, cause);
        this.httpCode = httpCode;
        this.code = code;
        this.detailedMessage = detailedMessage;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Appends to Throwable's "class: message" form, giving for example
        // "...SocketClientException: No reply [httpCode=500, code=110, detailedMessage=...]".
        return super.toString() + " [httpCode=" + httpCode + ", code=" + code + ", detailedMessage=" + detailedMessage + "]";
    }
}
