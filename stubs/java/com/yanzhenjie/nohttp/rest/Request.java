/*
 * Stand-in for NoHttp's request: URL, method, headers and a JSON body.
 */
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request<T> {
    private final String url;
    private final RequestMethod method;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;

    public Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void setDefineRequestBodyForJson(String json) {
        body = json;
        headers.put("Content-Type", "application/json");
    }

    /**
     * A second value for the same key replaces the first here; NoHttp's addHeader keeps both.
     */
    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public String getUrl() {
        return url;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
