/*
 * Stand-in for NoHttp's database cookie store. The pay library turns it off; this stand-in keeps
 * no cookie, so no request carries one.
 */
package com.yanzhenjie.nohttp.cookie;

import android.content.Context;

public class DBCookieStore {
    public DBCookieStore(Context context) {
    }

    public DBCookieStore setEnable(boolean enable) {
        return this;
    }
}
