/*
 * Stand-in for NoHttp's entry point (NoHttp is served by no registry). Only the members the pay
 * library calls; requests are really sent through OkHttpNetworkExecutor.
 */
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.rest.Request;

public final class NoHttp {
    private static InitializationConfig config;

    private NoHttp() {
    }

    public static void initialize(InitializationConfig initializationConfig) {
        config = initializationConfig;
    }

    static InitializationConfig getConfig() {
        if (config == null) {
            throw new IllegalStateException("NoHttp.initialize must run first");
        }
        return config;
    }

    public static Request<String> createStringRequest(String url, RequestMethod method) {
        return new Request<>(url, method);
    }

    public static RequestQueue newRequestQueue() {
        return new RequestQueue(3);
    }
}
