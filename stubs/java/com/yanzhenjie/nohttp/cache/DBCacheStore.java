/*
 * Stand-in for NoHttp's database cache store. The pay library turns it off; this stand-in caches
 * nothing, so every request goes to the network.
 */
package com.yanzhenjie.nohttp.cache;

import android.content.Context;

public class DBCacheStore {
    public DBCacheStore(Context context) {
    }

    public DBCacheStore setEnable(boolean enable) {
        return this;
    }
}
