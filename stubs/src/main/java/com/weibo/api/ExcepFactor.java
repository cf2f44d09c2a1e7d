// Stand-in for the platform library's error descriptors (outside code): only the members this project calls.
package com.weibo.api;

/** An API error: HTTP status, numeric code and message. */
public class ExcepFactor {

    public static final ExcepFactor E_DEFAULT = new ExcepFactor(HttpStatus.INTERNAL_SERVER_ERROR, 10001, "system error");
    public static final ExcepFactor E_AUTH_FAILED = new ExcepFactor(HttpStatus.UNAUTHORIZED, 21301, "auth failed");
    public static final ExcepFactor E_USER_IP_OUT_LIMIT = new ExcepFactor(HttpStatus.FORBIDDEN, 10023, "user requests out of rate limit");

    private final HttpStatus status;
    private final int errorCode;
    private final String errorMsg;

    protected ExcepFactor(HttpStatus status, int errorCode, String errorMsg) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public HttpStatus getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return errorCode + ":" + errorMsg + "(" + status.getStatusCode() + ")";
    }
}
