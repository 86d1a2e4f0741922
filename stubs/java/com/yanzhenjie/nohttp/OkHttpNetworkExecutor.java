/*
 * Stand-in for NoHttp's OkHttp executor: sends one request through OkHttp 3 and returns the body,
 * mapping OkHttp's exceptions to NoHttp's error classes.
 */
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.error.NetworkError;
import com.yanzhenjie.nohttp.error.TimeoutError;
import com.yanzhenjie.nohttp.error.URLError;
import com.yanzhenjie.nohttp.error.UnKnownHostError;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpNetworkExecutor {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private OkHttpClient client;

    /**
     * Sends the call and returns the whole body as text, whereas NoHttp's executor returns an open
     * connection for the library to read.
     */
    String execute(Request<?> request, InitializationConfig config) throws Exception {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        try {
            builder.url(request.getUrl());
        } catch (IllegalArgumentException e) {
            throw new URLError(e.getMessage());
        }
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getValue() != null) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        String body = request.getBody() == null ? "" : request.getBody();
        builder.method(request.getMethod().name(), RequestBody.create(JSON, body));
        try (Response response = client(config).newCall(builder.build()).execute()) {
            return response.body() == null ? "" : response.body().string();
        } catch (UnknownHostException e) {
            throw new UnKnownHostError(e.getMessage());
        } catch (SocketTimeoutException e) {
            throw new TimeoutError(e.getMessage());
        } catch (IOException e) {
            throw new NetworkError(e.getMessage());
        }
    }

    private synchronized OkHttpClient client(InitializationConfig config) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(config.connectionTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(config.readTimeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
        return client;
    }
}
