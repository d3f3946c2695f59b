/*
 * Stand-in for Google Play services' ApiException: these machines have no Play services; only the
 * members the SDK calls.
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {

    private final int statusCode;

    /**
     * The real class takes a Status object instead.
     */
    public ApiException(int statusCode, String statusMessage) {
        super(statusCode + ": " + statusMessage);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
