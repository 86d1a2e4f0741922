/*
 * Stand-in for NoHttp's database cookie store. The pay library turns it off; this stand-in keeps
 * no cookie, so no request carries one.
 */
package com.yanzhenjie.nohttp.cookie;

import android.content.Context;

public class DBCookieStore {
    private boolean enable = true;

    public DBCookieStore(Context context) {
    }

    public DBCookieStore setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }
}
