/*
 * Shows one shared, centred Toast. Each call replaces its text and restarts a two-second timer
 * that cancels it, so calls in quick succession keep a single toast on screen.
 */
package pay.winner.cn.paylibrary.utils;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 全局唯一Toast
 */
public class ToastUtils {
    private static Toast toast;
    private static Handler handler = new Handler();
    private static Runnable hideToastTask = new Runnable() {
        @Override
        public void run() {
            // This task is posted only after show has assigned toast, so toast is never null here.
            toast.cancel();
        }
    };

    /**
     * 居中显示toast，2秒后隐藏
     *
     * @param format 显示的字符串信息
     */
    public static void show(Context context, String format){
        if(context == null){
            return;
        }

        handler.removeCallbacks(hideToastTask);
        if(null != toast){
            toast.setText(format);
        } else{
            // The static toast keeps the context of its first creation for all later calls.
            toast = Toast.makeText(context, format, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        handler.postDelayed(hideToastTask, 2 * 1000);
        toast.show();
    }

}
