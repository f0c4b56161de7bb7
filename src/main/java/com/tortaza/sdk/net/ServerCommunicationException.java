/*
 * Reports a failed server exchange as an integer error category, an optional subcode and an
 * optional cause. Every constructor chains into the three-argument one, which sets the subcode to
 * 0 and the cause to null when they are left out.
 */
package com.tortaza.sdk.net;

public class ServerCommunicationException extends Exception {
    private final static long serialVersionUID = -6673653423640195240L;

    public static final int ERROR_CODE_INTERNET = 0;
    public static final int ERROR_CODE_HTTP_PROTOCOL_ERROR = 2;
    public static final int ERROR_CODE_NETWORK_TIMEOUT = 3;
    public static final int ERROR_CODE_JSON_PARSE = 4;
    public static final int ERROR_CODE_AD_SDK = 5;
    public static final int ERROR_CODE_UNKNOWN = Integer.MAX_VALUE;

    public static final int ERROR_CODE_UNSUPPORTED_ENCODING = 1;

    /**
     * This equals the HTTP 204 status, unlike the small category codes, and the gateway throws it
     * when a response has no content.
     */
    public static final int ERROR_NO_CONTENT = 204;
    public static final int ERROR_CODE_INCORRECT_MESSAGE_FORMAT = 6;
    public static final int ERROR_CODE_MISSING_LIB = 7;


    private final int errorCode;
    /**
     * Holds extra detail for a category, such as the HTTP status for
     * ERROR_CODE_HTTP_PROTOCOL_ERROR. It is 0 when not given.
     */
    private final int subCode;

    public ServerCommunicationException(int errorCode) {
        this(errorCode, (Throwable) null);
    }

    public ServerCommunicationException(int errorCode, int subCode) {
        this(errorCode, subCode, null);
    }

    public ServerCommunicationException(int errorCode, Throwable cause) {
        this(errorCode, 0, cause);
    }

    public ServerCommunicationException(int errorCode, int subCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        this.subCode = subCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubCode() {
        return subCode;
    }
}
