/*
 * Stand-in for the Gigya SDK (a sign-in service that no registry here serves): not the real SDK,
 * only the members this app calls, so that the app runs without the service.
 */
package com.gigya.socialize;

/** The answer to a request. */
public class GSResponse {
    private final String method;
    private final int errorCode;

    public GSResponse(String method, int errorCode) {
        this.method = method;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "GSResponse{method=" + method + ", errorCode=" + errorCode + "}";
    }
}
