// Stand-in for android-networking (com.amitshekhar.android:android-networking), which is not served.
package com.androidnetworking.error;

/**
 * A failed request: errorDetail is "connectionError" when no response came, "responseFromServerError"
 * for a non-2xx status, "requestCancelledError" when cancelled.
 */
public class ANError extends Exception {
    private final String errorDetail;
    private final int errorCode;

    public ANError(String errorDetail, int errorCode, Throwable cause) {
        super(errorDetail, cause);
        this.errorDetail = errorDetail;
        this.errorCode = errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
