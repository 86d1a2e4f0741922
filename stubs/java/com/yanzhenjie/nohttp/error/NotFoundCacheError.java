/*
 * Stand-in for NoHttp's NotFoundCacheError, the failure a listener receives through Response.getException().
 */
package com.yanzhenjie.nohttp.error;

public class NotFoundCacheError extends Exception {
    public NotFoundCacheError(String message) {
        super(message);
    }
}
