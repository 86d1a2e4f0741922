/*
 * Keeps a context, set through init, in one shared ContextHolder that other code reads.
 */
package pay.winner.cn.paylibrary.utils;

import android.content.Context;

/**
 * 日志工具, keeps the application context.
 */
public class LogUtils {
    public static final ContextHolder contextHolder = new ContextHolder();

    public static void init(Context context) {
        contextHolder.init(context);
    }
}
