/*
 * Drives a payment session inside an activity: onCreate checks the SDK ids, then either verifies
 * the stored token with the server or shows a phone login dialog. A valid token or a successful
 * login opens the pay dialog, which can start UnionPay directly or through a bind-card dialog.
 * payType records which path started the payment, so onActivityResult can route the result back to
 * that dialog. The activity listens to its own requests through one shared pair of loading and tip
 * flags. An exit broadcast clears stored preferences, closes the open dialogs and returns to
 * login.
 */
package pay.winner.cn.paylibrary.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.unionpay.UPPayAssistEx;
import com.unionpay.uppay.PayActivity;
import com.yanzhenjie.nohttp.error.NetworkError;
import com.yanzhenjie.nohttp.error.NotFoundCacheError;
import com.yanzhenjie.nohttp.error.TimeoutError;
import com.yanzhenjie.nohttp.error.URLError;
import com.yanzhenjie.nohttp.error.UnKnownHostError;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.net.ProtocolException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import pay.winner.cn.paylibrary.dialog.BindCardTokenDialog;
import pay.winner.cn.paylibrary.dialog.InputBoxDialog;
import pay.winner.cn.paylibrary.dialog.PayDialog;
import pay.winner.cn.paylibrary.model.DialogConfigBuilder;
import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.utils.GlobalConfig;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PaySDK;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.PayUtils;
import pay.winner.cn.paylibrary.utils.ToastUtils;

public abstract class BaseActivity extends Activity implements OnResponseListener {
    /**
     * 0 until a payment starts; 1 means the pay dialog started UnionPay and 2 means the bind-card
     * dialog did. onActivityResult ignores results while it is still 0.
     */
    private int payType = 0;
    public Context context;
    private boolean showTip = true; // 是否显示吐丝
    private boolean showLoading;// 是否显示加载对话框
    public String errorMessage = "";
    /**
     * Read from the launching intent's tn extra in onCreate and handed to the pay dialog; it is
     * null when the extra is missing.
     */
    public String transactionNumber;
    private PayDialog payDialog;// 支付界面弹窗
    private BindCardTokenDialog bindCardDialog;// 绑定银行卡界面
    private InputBoxDialog loginDialog;// 输入框弹窗
    private LinearLayout loadingLayout;
    private ProgressBar loadingBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the id check, so the flag is true even for an activity that finishes at once;
        // onDestroy resets it.
        GlobalConfig.payActivityRunning = true;
        context = this;
        // Without customerId or gameId, setup stops here: the exception is logged, the pay fails
        // and the activity finishes. No layout, exit receiver or token check follows.
        if (PayUtils.isEmpty(PaySDK.customerId) || PayUtils.isEmpty(PaySDK.gameId)) {
            try {
                throw new Exception("初始化失败,customerId 或 gameId 为空");
            } catch (Exception e) {
                e.printStackTrace();
            }
            exitReceiver = null; // never registered, so onDestroy must not unregister it
            PaySDK.payCallBack.PayFailure();
            finish();
            return;
        }
        // Registered before any dialog exists, so an exit broadcast that arrives during the token
        // check is already handled.
        registerExitReceiver();// 注册退出Receiver
        setContentView(MResource.getResourceId(context, "layout", "activity_pay"));
        loadingLayout = (LinearLayout) findViewById(MResource.getResourceId(context, "id", "payLoadingLayout"));
        loadingBar = (ProgressBar) findViewById(MResource.getResourceId(context, "id", "payLoading"));
        transactionNumber = getIntent().getStringExtra("tn");
        // 校验本地保存的token保存情况
        checkLoginToken();
    }

    /**
     *  校验本地保存的token保存情况
     */
    private void checkLoginToken() {
        // With no stored token the user goes straight to login. Otherwise the token is checked
        // with request code 24: handleResult handles its reply and onFailed retries it.
        if(PayUtils.isEmpty(PayPreferences.getString(context, "token"))) {
            // 显示登录/绑定窗口
            showLoginDialog();
        } else {
            // 校验token
            JSONObject params = new JSONObject();
            // The loading area stays visible across retries, because onFinish skips hiding it for
            // code 24; handleResult hides it once a reply arrives.
            ApiRequests.postSigned(24, context, "checkToken", params, withFlags(true, true));
        }
    }

    /**
     * 创建登录/绑定窗口
     */
    public void showLoginDialog() {
        // 弹出绑定窗口
        loginDialog = new InputBoxDialog(this, new DialogConfigBuilder()
                .setTitle(getString(MResource.getResourceId(context, "string", "phoneNum")) + getString(
                        MResource.getResourceId(context, "string", "login")))
                .setShowClose(false).setShowCodeInput(true).setButtonText(getString(MResource.getResourceId(context, "string", "login"))),
                new InputBoxDialog.InputBoxListener() {
                    @Override
                    public void onCancel() {
                        PaySDK.payCallBack.PayFailure();
                        finish();
                    }

                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onLoginSuccess() {
                        // The name kept in preferences goes to PaySDK.loginGame, then the ball and
                        // the pay dialog are shown, the same two steps a passing token check
                        // takes.
                        PaySDK.loginGame(PayPreferences.getString(BaseActivity.this.context, "name"));
                        PaySDK.showBall();
                        showPayDialog();
                    }

                    @Override
                    public void onConfirm(String phone, String smsCode) {
                        try {
                            JSONObject params = new JSONObject();
                            params.put("phone", phone);
                            params.put("loginCode", smsCode);
                            // The reply goes to the listener returned by the login dialog's
                            // withFlags, not to this activity, so handleResult here does not see
                            // request codes 1 and 2.
                            ApiRequests.postSigned(1, context, "confirm", params, loginDialog.withFlags(true, true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSendSmsCode(String phoneNum) {
                        try {
                            JSONObject params = new JSONObject();
                            // Only the SMS request encrypts the number with
                            // PayUtils.encryptMessage; the confirm request above sends the phone
                            // as typed.
                            params.put("phone", PayUtils.encryptMessage(phoneNum));
                            ApiRequests.postSigned(2, context, "smsCode", params, loginDialog.withFlags(true, true));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Touching outside or pressing back cannot dismiss the login dialog: it is not cancelable,
        // and the first back press is consumed below.
        loginDialog.setCancelable(false);
        // 按下键盘上返回按钮
        loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the initial press (repeat count 0) is swallowed; held-key repeats fall
                // through to the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        loginDialog.show();
    }

    /**
     * 创建支付窗口
     */
    public void showPayDialog() {
        // Each call builds a new dialog and replaces the field that onActivityResult, the
        // bind-card listener and the exit receiver all use.
        payDialog = new PayDialog(this, transactionNumber, new PayDialog.PayDialogListener() {
            @Override
            public void onUnionPay(String tn) {
                // Set before UnionPay starts, so onActivityResult sends the outcome back to the
                // pay dialog.
                BaseActivity.this.payType = 1;
                startUnionPay(tn);
            }

            @Override
            public void onBindCard(String phoneNum, String content) {
                // When PayUtils.isEmpty accepts content, an empty string is passed in its place.
                if (PayUtils.isEmpty(content)) {
                    showBindCardDialog(phoneNum, "", false);
                } else {
                    showBindCardDialog(phoneNum, content, false);
                }
            }

            @Override
            public void onShowContent(String content) {
                // Opened with no phone number, to show the given content; returnToList true sets
                // how the dialog's return button behaves.
                showBindCardDialog("", content, true);
            }

            @Override
            public void onPaySuccess() {
                if (payDialog != null) {
                    payDialog.dismiss();
                }
                PaySDK.payCallBack.PaySucceed();
                finish();
            }

            @Override
            public void onPayFailure() {
                PaySDK.payCallBack.PayFailure();
                finish();
            }
        });
        payDialog.show();
    }

    /**
     * 开始调用银联支付
     *
     * @param tn
     */
    public void startUnionPay(String tn) {
        // Launches the UnionPay payment activity for transaction number tn, passing the mode
        // argument as given; the outcome comes back through onActivityResult.
        UPPayAssistEx.startPayByJAR(this, PayActivity.class, null, null, tn, "00");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The payment app returns its outcome in the pay_result extra; a missing intent or an
        // empty value leaves both dialogs untouched.
        if (data == null) {
            return;
        }
        String str = data.getExtras().getString("pay_result");
        if (PayUtils.isEmpty(str)) {
            return;
        }
        // success, fail and cancel map to result codes 1, 2 and 3 for whichever dialog payType
        // names; the match ignores case and any other value is ignored. For example, "SUCCESS"
        // after a bind-card start calls submitBindCallback(1, false, false).
        if (str.equalsIgnoreCase("success")) {
            if (payType == 1) {
                if (payDialog != null) {
                    payDialog.onPayResult(1, true, true);
                }
            } else if (payType == 2) {
                if (bindCardDialog != null) {
                    bindCardDialog.submitBindCallback(1, false, false);
                }
            }
        } else if (str.equalsIgnoreCase("fail")) {
            if (payType == 1) {
                if (payDialog != null) {
                    payDialog.onPayResult(2, false, false);
                }
            } else if (payType == 2) {
                if (bindCardDialog != null) {
                    bindCardDialog.submitBindCallback(2, false, false);
                }
            }
        } else if (str.equalsIgnoreCase("cancel")) {
            if (payType == 1) {
                if (payDialog != null) {
                    payDialog.onPayResult(3, false, false);
                }
            } else if (payType == 2) {
                if (bindCardDialog != null) {
                    bindCardDialog.submitBindCallback(3, false, false);
                }
            }
        }
    }

    /**
     * 显示绑定银行卡的界面
     *
     * @param phoneNum 手机号码
     * @param htmlContent 网页内近
     * @param returnToList 返回按钮的点击行为
     */
    private void showBindCardDialog(String phoneNum, String htmlContent, boolean returnToList) {
        // Replaces bindCardDialog on each call. The card it binds goes to the pay dialog, so
        // cards are dropped while payDialog is null.
        bindCardDialog = new BindCardTokenDialog(this, phoneNum, new BindCardTokenDialog.BindCardListener() {
            @Override
            public void onCardBound(String card) {
                if (payDialog != null) {
                    payDialog.submitBoundCard(card);
                }

            }

            @Override
            public void onBindFinished() {
                if (payDialog != null) {
                    // The bank page is done: result code 0 asks the server whether the order is paid.
                    payDialog.onPayResult(0, true, true);
                }

            }

            @Override
            public void onTokenReady(String tn) {
                BaseActivity.this.payType = 2;
                startUnionPay(tn);
            }
        });
        bindCardDialog.setHtmlContent(htmlContent);
        bindCardDialog.setReturnToList(returnToList);
        bindCardDialog.show();
    }

    /**
     * 注册退出程序Receiver
     */
    public void registerExitReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BASEACTIONEXIT");
        // exitReceiver is a field initialized during construction, so it is already set here even
        // though its declaration comes below.
        registerReceiver(exitReceiver, intentFilter);
    }

    /**
     * 监听退出消息的Receiver
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored while the activity is finishing, so a closing activity never shows a new
            // login dialog.
            if (BaseActivity.this.isFinishing()) {
                return;
            }
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (PayUtils.isEmpty(action)) {
                return;
            }
            if (action.equals("BASEACTIONEXIT")) {
                // 退出删除本地token
                PayPreferences.clear(BaseActivity.this);

                if (payDialog != null) {
                    payDialog.dismiss();
                }
                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
                if (bindCardDialog != null) {
                    bindCardDialog.dismiss();
                }
                // Every open dialog is dismissed first, so only the new login dialog remains.
                showLoginDialog();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // exitReceiver is null only when onCreate stopped early without registering it, which the
        // check below relies on.
        releaseLoadingBar();
        if (exitReceiver != null) {
            unregisterReceiver(exitReceiver);
        }
        GlobalConfig.payActivityRunning = false;
    }

    /**
     * 显示加载中
     */
    public void showLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏加载中
     */
    public void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 释放加载动画
     */
    public void releaseLoadingBar() {
        if (loadingBar != null) {
            // Clearing the drawable and the field leaves showLoading and hideLoading working,
            // since they only touch loadingLayout.
            loadingBar.setIndeterminateDrawable(null);
        }
        loadingBar = null;
    }

    /**
     * 设置是否显示加载动画与吐丝
     *
     * @param showLoading 是否显示加载动画
     * @param showTip     是否显示吐丝
     */
    public OnResponseListener withFlags(boolean showLoading, boolean showTip) {
        // Both flags are shared by every request this activity listens to, so the last withFlags
        // call decides how every reply still in flight is shown.
        this.showLoading = showLoading;
        this.showTip = showTip;
        return this;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.yanzhenjie.nohttp.rest.OnResponseListener#onStart(int)
     */
    @Override
    public void onStart(int what) {
        try {
            // Only shows the loading area; it is hidden in onFinish, or in handleResult for code
            // 24.
            if (showLoading) {
                showLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.yanzhenjie.nohttp.rest.OnResponseListener#onSucceed(int,
     * com.yanzhenjie.nohttp.rest.Response)
     */
    @Override
    public void onSucceed(int what, Response response) {
        String result = (String) response.get();
        try {
            // Replies that arrive after finish are dropped, so a closing activity gets no toast,
            // token save or dialog.
            if (isFinishing()) {
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                json = new JSONObject(); // a reply that is not JSON counts as refused (ret 0)
            }
            if (showTip) {// 展示返回结果信息提示
                String respMsg = json.optString("tip");
                if (!PayUtils.isEmpty(respMsg)) {
                    // The tip is decoded twice, first with URLDecoder as UTF-8 and then by
                    // PayUtils.urlDecode, before it is shown as a toast.
                    String decode = URLDecoder.decode(respMsg, "UTF-8");// 服务器返回的中文信息经过urlEncode
                    ToastUtils.show(context, PayUtils.urlDecode(decode));
                }
            }
            // optInt gives 0 when ret is missing or not numeric, so such a reply takes the failure
            // branch in handleResult.
            int ret = json.optInt("ret");
            String token = json.optString("token");
            // A token in any reply, not only the token check, replaces the stored one before
            // handleResult runs.
            if (!PayUtils.isEmpty(token)) {
                PayPreferences.saveString(context, "token", token);
            }
            handleResult(json, result, what, ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.yanzhenjie.nohttp.rest.OnResponseListener#onFailed(int,
     * com.yanzhenjie.nohttp.rest.Response)
     */
    @Override
    public void onFailed(int what, Response response) {
        try {
            // With tips off, no message is built and the finishing check is skipped, but the retry
            // for code 24 below still applies.
            if (showTip) {
                if (isFinishing()) {
                    return;
                }
                Exception exception = response.getException();
                exception.printStackTrace();
                if (exception instanceof NetworkError) {// 网络不可用
                    errorMessage = getString(MResource.getResourceId(context, "string", "checkNetwork"));
                } else if (exception instanceof TimeoutError) {// 请求超时
                    errorMessage = getString(MResource.getResourceId(context, "string", "networkTimeout"));
                } else if (exception instanceof UnKnownHostError) {// 找不到服务器
                    errorMessage = getString(MResource.getResourceId(context, "string", "ERRORServerFound"));
                } else if (exception instanceof URLError) {// URL是错的
                    errorMessage = getString(MResource.getResourceId(context, "string", "urlError"));
                } else if (exception instanceof NotFoundCacheError) {
                    // 这个异常只会在仅仅查找缓存时没有找到缓存时返回
                    errorMessage = getString(MResource.getResourceId(context, "string", "NoCacheFound"));
                } else if (exception instanceof ProtocolException) {
                    // 系统不支持的请求方法
                    errorMessage = getString(MResource.getResourceId(context, "string", "protocolError"));
                } else {
                    // Any other failure reuses the network message with "01" appended, which sets
                    // it apart from a plain NetworkError.
                    errorMessage = getString(MResource.getResourceId(context, "string", "checkNetwork")) + "01";
                }
                ToastUtils.show(context, errorMessage);
            }
            // A failed token check is retried every 3 seconds for as long as it keeps failing and
            // the activity is not finishing; the loading area stays up throughout, since onFinish
            // does not hide it for code 24.
            if (24 == what && !isFinishing()) {
                // 校验token请求失败,3秒后重新请求
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        JSONObject params = new JSONObject();
                        ApiRequests.postSigned(24, context, "checkToken", params, withFlags(true, true));
                    }
                }, 3000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.yanzhenjie.nohttp.rest.OnResponseListener#onFinish(int)
     */
    @Override
    public void onFinish(int what) {
        try {
            if (24 != what) {
                hideLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A subclass that overrides this must keep the code 24 branch, or a finished token check opens
     * neither the pay dialog nor the login dialog.
     */
    public void handleResult(JSONObject json, String result, int what, int ret) {
        try {
            if (24 == what && !isFinishing()) {
                hideLoading();
                // Only ret 1 counts as a valid token; any other value sends the user to login.
                if (ret == 1) {
                    // 校验token成功
                    PaySDK.showBall();
                    showPayDialog();
                } else {
                    // 校验token失败,显示登录/绑定窗口
                    showLoginDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every back press on the activity is consumed, so back never closes the payment screen;
        // the session ends through the dialogs' callbacks, which call finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
