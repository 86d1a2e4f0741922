/*
 * Callback invoked once an operation completes, with no result.
 */
package pay.winner.cn.paylibrary.utils;

/**
 * 执行完成回调
 *
 */
public interface VoidCallBack {
    void onComplete();
}
