/*
 * Keeps the application-wide Context after init(); getContext() throws NullPointerException until
 * init has run on that same instance.
 */
package pay.winner.cn.paylibrary.utils;

import android.content.Context;

/**
 * Description:全局获取ApplicationContext
 */
public final class ContextHolder {


    public Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        if (context != null) return context;
        throw new NullPointerException("u should init first");
    }
}
