/*
 * Stand-in for NoHttp's response: the body of a succeeded request, or why it failed.
 */
package com.yanzhenjie.nohttp.rest;

public class Response<T> {
    private final T result;
    private final Exception exception;

    private Response(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Response<T> succeeded(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> failed(Exception exception) {
        return new Response<>(null, exception);
    }

    public T get() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
