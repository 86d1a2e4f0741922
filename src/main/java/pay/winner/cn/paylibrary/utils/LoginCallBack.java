/*
 * Receives the result of PaySDK.Login, either success with the stored login data or failure.
 */
package pay.winner.cn.paylibrary.utils;

/**
 * 登录回调
 */
public interface LoginCallBack {
    void LoginSucceed(String data);
    void LoginFailure();
}
