package pay.winner.cn.paylibrary.utils;

/**
 * State shared across the SDK.
 */
public class GlobalConfig {
    /**
     * True while a pay activity is open, so a second pay call is ignored. BaseActivity sets it.
     */
    public static boolean payActivityRunning = false;
}
