/*
 * Stand-in for NoHttp's InitializationConfig: timeouts, retry count and the executor that sends
 * the requests.
 */
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.cache.DBCacheStore;
import com.yanzhenjie.nohttp.cookie.DBCookieStore;

public final class InitializationConfig {
    final int connectionTimeout;
    final int readTimeout;
    final int retry;
    final OkHttpNetworkExecutor networkExecutor;

    private InitializationConfig(Builder builder) {
        connectionTimeout = builder.connectionTimeout;
        readTimeout = builder.readTimeout;
        retry = builder.retry;
        // Without an executor this stub falls back to OkHttp, whereas NoHttp defaults to its
        // URLConnection executor.
        networkExecutor = builder.networkExecutor == null ? new OkHttpNetworkExecutor() : builder.networkExecutor;
    }

    /**
     * The context is dropped here, while NoHttp's builder keeps it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private int connectionTimeout = 10 * 1000;
        private int readTimeout = 10 * 1000;
        private int retry;
        private OkHttpNetworkExecutor networkExecutor;

        public Builder connectionTimeout(int timeout) {
            connectionTimeout = timeout;
            return this;
        }

        public Builder readTimeout(int timeout) {
            readTimeout = timeout;
            return this;
        }

        /** The stand-in keeps no cache. */
        public Builder cacheStore(DBCacheStore store) {
            return this;
        }

        /** The stand-in keeps no cookies. */
        public Builder cookieStore(DBCookieStore store) {
            return this;
        }

        public Builder networkExecutor(OkHttpNetworkExecutor executor) {
            networkExecutor = executor;
            return this;
        }

        public Builder retry(int count) {
            retry = count;
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig(this);
        }
    }
}
