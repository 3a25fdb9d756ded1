package com.calvodex.servicedesk.sdpapi;

/**
 * A failed API call: the message and the error code (3001-3017) the API replies with.
 */
public class SDPAPIException extends Exception {

    private final int errorCode;

    public SDPAPIException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
