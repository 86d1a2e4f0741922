/*
 * Stand-in for NoHttp's TimeoutError, the failure a listener receives through Response.getException().
 */
package com.yanzhenjie.nohttp.error;

public class TimeoutError extends Exception {
    public TimeoutError(String message) {
        super(message);
    }
}
