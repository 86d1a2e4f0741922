/*
 * Stand-in for NoHttp's NetworkError, the failure a listener receives through Response.getException().
 */
package com.yanzhenjie.nohttp.error;

public class NetworkError extends Exception {
    public NetworkError(String message) {
        super(message);
    }
}
