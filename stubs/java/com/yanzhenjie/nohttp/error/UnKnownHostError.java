/*
 * Stand-in for NoHttp's UnKnownHostError, the failure a listener receives through Response.getException().
 */
package com.yanzhenjie.nohttp.error;

public class UnKnownHostError extends Exception {
    public UnKnownHostError(String message) {
        super(message);
    }
}
