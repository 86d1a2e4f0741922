/*
 * Stand-in for NoHttp's listener. Every call arrives on the main looper: onStart, then onSucceed or
 * onFailed, then onFinish.
 */
package com.yanzhenjie.nohttp.rest;

public interface OnResponseListener<T> {
    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    void onFailed(int what, Response<T> response);

    void onFinish(int what);
}
