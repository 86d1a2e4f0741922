/*
 * Receives the outcome of a payment started through one of PaySDK's pay methods.
 */
package pay.winner.cn.paylibrary.utils;

/**
 * 支付完成回调
 *
 */
public interface PayCallBack {
    void PaySucceed();
    void PayFailure();
}
