/*
 * Stand-in for NoHttp's request queue: worker threads send the requests, retrying a failed one as
 * often as the configured retry count, and the listener hears back on the main looper.
 */
package com.yanzhenjie.nohttp;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    private final ExecutorService workers;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RequestQueue(int threads) {
        workers = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "NoHttp");
            thread.setDaemon(true);
            return thread;
        });
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> listener) {
        mainHandler.post(() -> listener.onStart(what));
        workers.execute(() -> {
            Response<T> response;
            try {
                @SuppressWarnings("unchecked")
                T body = (T) send(request);
                response = Response.succeeded(body);
            } catch (Exception e) {
                response = Response.failed(e);
            }
            final Response<T> result = response;
            mainHandler.post(() -> {
                if (result.getException() == null) {
                    listener.onSucceed(what, result);
                } else {
                    listener.onFailed(what, result);
                }
                listener.onFinish(what);
            });
        });
    }

    /** The first try and up to retry more, as long as each one fails. */
    private static String send(Request<?> request) throws Exception {
        InitializationConfig config = NoHttp.getConfig();
        for (int attempt = 0; ; attempt++) {
            try {
                return config.networkExecutor.execute(request, config);
            } catch (Exception e) {
                if (attempt >= config.retry) {
                    throw e;
                }
            }
        }
    }
}
