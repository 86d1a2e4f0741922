/*
 * Stand-in for NoHttp's URLError, the failure a listener receives through Response.getException().
 */
package com.yanzhenjie.nohttp.error;

public class URLError extends Exception {
    public URLError(String message) {
        super(message);
    }
}
