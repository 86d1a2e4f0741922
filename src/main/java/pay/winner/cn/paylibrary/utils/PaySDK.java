/*
 * Static front of the payment SDK. init stores the host context, activity and ids, sets up NoHttp
 * and starts a server clock sync. After that, the host's lifecycle hooks send statistics reports,
 * Login shows a phone login dialog, the pay methods open PayActivity and other methods manage a
 * floating ball. All state lives in shared static fields, so init must run before anything else.
 * Time-sync and stats requests report to onResponseListener, which tells them apart by request
 * code: 13 is time sync, 17 enter, 18 login, 19 online and 20 logout.
 */
package pay.winner.cn.paylibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.yanzhenjie.nohttp.cache.DBCacheStore;
import com.yanzhenjie.nohttp.cookie.DBCookieStore;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import org.json.JSONObject;

import pay.winner.cn.paylibrary.PayActivity;
import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.model.DialogConfigBuilder;
import pay.winner.cn.paylibrary.dialog.InputBoxDialog;
import pay.winner.cn.paylibrary.dialog.LoginHintDialog;
import pay.winner.cn.paylibrary.dialog.MainUserDialog;
import pay.winner.cn.paylibrary.utils.view.FloatWinImage;

public class PaySDK {

    public static Context mContext;//当前应用上下文
    public static Activity mActivity;//当前应用窗体

    /**
     * These ids start empty and are sent as they are in every stats payload until init sets them.
     */
    public static String customerId = "";//商户号
    public static String gameId = "";//游戏号
    public static String channelId = "";//渠道号
    /**
     * This stays null until loginGame sets it, and org.json's put with a null value leaves the
     * telephone key out of the payload.
     */
    private static String phone;//手机号码

    /**
     * startGame sets startTime and endGame sets endTime, and their difference in milliseconds
     * gives the session length.
     */
    public static long startTime =0L;
    public static long endTime =0L;
    /**
     * This handler runs the online report chain, and onStart recreates it if it is null.
     */
    private static Handler mHandler = new Handler();
    public static PayInitializationConfig payInitializationConfig;
    private static boolean isBall = true;
    private static boolean isStarted = false; // between onStart and onStop
    public static boolean isUserMain=true;
    private static InputBoxDialog inputBoxDialog;
    private static LoginCallBack loginCallBack;
    public static PayCallBack payCallBack;
    private static FloatWinImage mWinImage; // 自定义的"悬浮球"
    /**
     * Pay, BankCardPay and CloudFlashPay set this to 1, 2 or 3 just before PayActivity starts.
     */
    public static int PayWay = 0;

    /**
     * Uses a default config, so the ball may be shown and resource ids are found by reflection.
     */
    public static void init(Context mContext, Activity mActivity, String customerId, String gameId){
        PaySDK.mContext = mContext;
        PaySDK.mActivity = mActivity;
        PaySDK.customerId = customerId;
        PaySDK.gameId = gameId;
        PaySDK.payInitializationConfig = new PayInitializationConfig(mContext);
        PaySDK.channelId =PayUtils.getChannelKey(mContext);//获取渠道号
        // NoHttp is set up before VerifyTime, whose request depends on it.
        NoHttp.initialize(InitializationConfig.newBuilder(mContext)
                .connectionTimeout(30 * 1000)
                .readTimeout(30 * 1000)
                .cacheStore(new DBCacheStore(PaySDK.mContext).setEnable(false))
                .cookieStore(new DBCookieStore(PaySDK.mContext).setEnable(false))
                .networkExecutor(new OkHttpNetworkExecutor())
                .retry(3)
                .build());

        //同步时间
        VerifyTime();
        LogUtils.init(PaySDK.mContext);
    }

    /**
     * 初始化
     *
     * @param customerId 商户号
     * @param gameId 游戏号
     * @param config 初始化配置
     */
    public static void init(Context mContext, Activity mActivity, String customerId, String gameId,
                            PayInitializationConfig config) {
        PaySDK.mContext = mContext;
        PaySDK.mActivity = mActivity;
        PaySDK.customerId = customerId;
        PaySDK.gameId = gameId;
        // config must not be null, because MResource.getResourceId reads it without a check.
        PaySDK.payInitializationConfig = config;
        PaySDK.channelId =PayUtils.getChannelKey(mContext);//获取渠道号
        NoHttp.initialize(InitializationConfig.newBuilder(mContext)
                .connectionTimeout(30 * 1000)
                .readTimeout(30 * 1000)
                .cacheStore(new DBCacheStore(PaySDK.mContext).setEnable(false))
                .cookieStore(new DBCookieStore(PaySDK.mContext).setEnable(false))
                .networkExecutor(new OkHttpNetworkExecutor())
                .retry(3)
                .build());

        //同步时间
        VerifyTime();
        LogUtils.init(PaySDK.mContext);
    }

    /**
     * 当所在应用 onStart 时候调用
     *
     */
    public static void onStart(){
        try {
            if (null != mContext) {
                // This is set before the first report so that onFinish keeps rescheduling the
                // online chain.
                isStarted = true;
                startGame();
                if (mHandler == null) {
                    mHandler = new Handler();
                }
                statsGameTime();//开始启动统计在线时长
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------
    /**
     * 当所在应用 onStop 时候调用
     *
     */
    public static void onStop() {
        try {
            // Stops a pending online report. A report already sent no longer reschedules.
            isStarted = false;
            if (mHandler != null)
                mHandler.removeCallbacks(runnable);
            // endGame is sent only once init has set mContext.
            if (null != mContext)
                endGame();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------
    /**
     * 当所在应用 onDestroy 时候调用
     *
     */
    public static void onDestroy() {
        try {
            // Removes the ball along with the Activity; unlike onStop, no stats are sent.
            if (mWinImage != null) {
                mWinImage.detach(); // Activity销毁时，悬浮球要删除
            }
            mWinImage = null;
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------------------
    /**
     * 游戏入场
     */
    private static void startGame() {
        try {
            // A new startTime later than the previous endTime makes the next endGame take a fresh
            // end time.
            startTime = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("customerId", customerId);
            json.put("gameId", gameId);
            json.put("channelId",channelId);
            json.put("uuId", PayPreferences.getStringOrDefault(mContext,"name","null"));
            // Request code 17. A failure reruns this method after five seconds, which also resets
            // startTime.
            ApiRequests.postStats(17, mContext, "game/enterGame", json, onResponseListener);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------
    /**
     * 游戏出场并统计玩家本次游戏的时长
     */
    public static void endGame() {
        try {
            // A retry of a failed logout keeps the end time of its stop.
            if (endTime <= startTime) endTime = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            json.put("customerId", customerId);
            json.put("gameId", gameId);
            json.put("telephone", phone);
            json.put("channelId",channelId);
            // Session length in whole seconds: a start at 1,000 ms and an end at 61,500 ms gives
            // 60.
            json.put("leadTime", (endTime - startTime) / 1000);
            json.put("uuId", PayPreferences.getStringOrDefault(mContext,"name","null"));
            ApiRequests.postStats(20, mContext, "game/logoutGame", json, onResponseListener);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //----------------------------------------------------------
    /**
     * 游戏登录
     * @param mPhone 手机号码
     */
    public static void loginGame(String mPhone) {
        try {
            // Stored so that endGame, the online reports and a retry after failure all send the
            // same number.
            phone = mPhone;
            JSONObject json = new JSONObject();
            json.put("telephone",phone);
            json.put("customerId", customerId);
            json.put("gameId", gameId);
            json.put("channelId",channelId);
            json.put("uuId", PayPreferences.getStringOrDefault(mContext,"name","null"));
            ApiRequests.postStats(18, mContext, "game/loginGame", json, onResponseListener);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //-----------------------------------------------------------
    /**
     * 两分钟后上报一次在线状态
     */
    private static void statsGameTime() {
        // 120 * 1000 ms is two minutes. Only one report is pending at a time.
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, 120 * 1000);
    }

    //----------------------------------------------------------
    /**
     * 统计在线时长
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Online report, request code 19. Its finish in onFinish schedules the next one
                // while isStarted holds.
                JSONObject json = new JSONObject();
                json.put("telephone", phone);
                json.put("customerId", customerId);
                json.put("gameId", gameId);
                json.put("channelId",channelId);
                json.put("uuId", PayPreferences.getStringOrDefault(mContext,"name","null"));
                ApiRequests.postStats(19, mContext, "game/onlineGame", json, onResponseListener);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    //----------------------------------------------------------
    private static OnResponseListener onResponseListener = new OnResponseListener() {

        @Override
        public void onStart(int what) {
        }

        @Override
        public void onSucceed(int what, Response response) {
            try {
                // Every reply body is parsed as JSON, and a parse failure is printed and ignored.
                String json = (String) response.get();
                JSONObject jo = new JSONObject(json);
                if (what == 18) {
                    if (jo != null) {
                        // respCode "00" marks a successful login. The stored uId enables the
                        // ball's user menu, and msgcheck "1" makes the ball show its circle.
                        if ("00".equals(jo.optString("respCode"))) {
                            JSONObject body = jo.optJSONObject("data");
                            // If the data object is missing, body is null and this throws, so
                            // nothing is stored and the ball is not shown.
                            PayPreferences.saveString(mContext, "uId", (body.optString("uId", "")));
                            PayPreferences.saveString(mContext, "uIdToken", (body.optString("token", "")));
                            PayPreferences.saveString(mContext, "msgcheck", (body.optString("msgcheck", "")));
                            showBall();
                        }
                    }
                } else if (13 == what) {
                    if (jo != null) {
                        // Only a 13-character time is accepted, the length of a current
                        // millisecond timestamp. The saved value is server time minus local time:
                        // a server 5,000 ms ahead saves 5000, which the pay-server requests then
                        // add to local time.
                        if (jo.optString("time").length() == 13) {
                            PayTimePreferences.saveLong(mContext, "time", jo.optLong("time", 0)
                                    - System.currentTimeMillis());
                        }
                    }
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(int what, Response response) {
            // Enter, login, logout and time-sync failures are retried after five seconds, again
            // each time they fail. Online reports (19) are not retried here.
            if (what == 17) {
                // Each retry makes a Handler on the thread that runs this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startGame();
                    }
                }, 5000L); // 延后
            } else if (what == 18) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loginGame(phone);
                    }
                }, 5000L); // 延后
            } else if (what == 20) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endGame();
                    }
                }, 5000L); // 延后
            } else if (13 == what) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        VerifyTime();
                    }
                }, 5000L); // 延后
            }
        }


        @Override
        public void onFinish(int what) {
            try {
                // Runs after success or failure, so the online chain continues either way until
                // onStop.
                if (what == 19 && isStarted) {
                    statsGameTime();//继续启动下一次统计在线时长任务
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * 登录
     *
     * @param loginCallBack 登录结果回调
     */
    public static void Login(LoginCallBack loginCallBack) {
        // A call within 2,200 ms of the last dialog opening returns at once. After that, a new
        // dialog is built only if none is showing.
        if (System.currentTimeMillis() - loginTime < 2200) return;
            if (null == inputBoxDialog || !inputBoxDialog.isShowing()) {
                // loginTime changes only when a dialog is actually built.
                loginTime = System
                        .currentTimeMillis();
                // Kept in a static field so LoginHint can reopen the dialog with the same
                // callback.
                PaySDK.loginCallBack = loginCallBack;
                // The title is the phoneNum string followed by the login string, and every
                // resource here is looked up by name through MResource.
                inputBoxDialog = new InputBoxDialog(mContext, MResource.getResourceId(mContext,
                        "style",
                        "payTranscuteStyle"), new DialogConfigBuilder().setTitle
                        (mContext.getString(MResource.getResourceId(mContext, "string", "phoneNum")) + mContext.getString(MResource.getResourceId(mContext,
                                        "string",
                                        "login")))
                        .setShowClose(false).setShowCodeInput(true)
                        .setButtonText(mContext.getString(MResource.getResourceId(mContext, "string", "login")))
                        , new InputBoxDialog.InputBoxListener() {
                    @Override
                    public void onCancel() {
                        // Dropping the reference lets the next Login build a new dialog.
                        PaySDK.loginCallBack.LoginFailure();
                        inputBoxDialog = null;
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onLoginSuccess() {
                        // Sends the login report (code 18) with the stored name as the phone
                        // number. A successful reply to it saves uId and shows the ball.
                        loginGame(PayPreferences.getString(mContext, "name"));
                        PaySDK.loginCallBack.LoginSucceed(PayPreferences.getString(mContext, "data"));
                        loginHint();
                        inputBoxDialog = null;
                    }

                    @Override
                    public void onConfirm(String phone, String code) {
                        try {
                            JSONObject jc = new JSONObject();
                            jc.put("phone", phone);
                            jc.put("loginCode", code);

                            // Request codes 1 and 2 report to the listener from withFlags, not to
                            // onResponseListener.
                            ApiRequests.postSigned(1, mContext, "confirm", jc, inputBoxDialog
                                    .withFlags
                                            (true, true));
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSendSmsCode(String phone) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("phone", PayUtils.encryptMessage(phone));
                            ApiRequests.postSigned(2, mContext, "smsCode", json, inputBoxDialog
                                    .withFlags(true, true));
                        } catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // Back presses and touches outside cannot cancel the dialog.
                inputBoxDialog.setCancelable(false);

                // 屏蔽返回键
                inputBoxDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The first back press (repeat count 0) is consumed, and repeated key
                        // events return false.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
                inputBoxDialog.show();
        }
    }

    /**
     * Time in milliseconds of the last dialog opening; 0 lets the first Login through.
     */
    private static long loginTime = 0;

    /**
     * 登陆提示
     */
    public static void LoginHint() {
        // Uses the callback from the last Login call, which is null if Login never ran.
        hideFloatingBall();
        Login(loginCallBack);
    }

    /**
     *支付
     * @param tn 交易流水号
     * @param payCallBack 支付结果回调
     */
    public static void Pay(String tn,PayCallBack payCallBack){
        try {
            // Returns without starting PayActivity while one is open.
            if (GlobalConfig.payActivityRunning) {
                return;
            }
            // Each pay entry overwrites payCallBack, so only the latest caller is notified.
            // mActivity from init is needed to start PayActivity.
            PayWay = 1;
            PaySDK.payCallBack = payCallBack;
            Intent intent = new Intent(PaySDK.mActivity, PayActivity.class);
            intent.putExtra("tn", tn);
            PaySDK.mActivity.startActivity(intent);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     *支付
     * @param tn 交易流水号
     * @param payCallBack 支付结果回调
     */
    public static void BankCardPay(String tn,PayCallBack payCallBack){
        try {
            if(GlobalConfig.payActivityRunning) {return;}
            PayWay = 2;
            PaySDK.payCallBack = payCallBack;
            Intent intent = new Intent(PaySDK.mActivity, PayActivity.class);
            intent.putExtra("tn",tn);
            PaySDK.mActivity.startActivity(intent);
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * 支付
     * @param tn 交易流水号
     * @param payCallBack 支付结果回调
     */
    public static void CloudFlashPay(String tn,PayCallBack payCallBack){
        try {
            if(GlobalConfig.payActivityRunning) {return;}
            PayWay = 3;
            PaySDK.payCallBack = payCallBack;
            Intent intent = new Intent(PaySDK.mActivity, PayActivity.class);
            intent.putExtra("tn",tn);
            PaySDK.mActivity.startActivity(intent);
        }catch(Exception e){e.printStackTrace();}

    }

    /**
     * 显示悬浮球
     */
    public static void showBall() {
        // Runs on the UI thread because it creates and changes views.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // At most one ball exists at a time. hideFloatingBall and onDestroy detach it
                    // and clear mWinImage, so a later call builds a new one.
                    if (mWinImage == null&&payInitializationConfig.isShowBall()) {
                        mWinImage = new FloatWinImage(mActivity); // 创建悬浮球实例
                        // msgcheck comes from a successful login reply; when it is absent it
                        // defaults to "0" and the circle stays hidden.
                        if ("1".equals(PayPreferences.getStringOrDefault(mContext, "msgcheck", "0"))) {
                            mWinImage.showCircle();

                        } else {
                            mWinImage.hideCircle();
                        }

                        mWinImage.setOnMenuClick(new Action() { // 对悬浮球的处理.
                            @Override
                            public void execute() {
                                // A stored uId, saved on login success, opens MainUserDialog and
                                // hides the ball; otherwise a not-logged-in toast is shown.
                                // showBallAgain makes the ball visible again.
                                if (!PayUtils.isEmpty(PayPreferences.getString(mContext, "uId"))) {
                                    mWinImage.setVisibility(View.INVISIBLE);
                                    Intent intent = new Intent(mContext, MainUserDialog.class);
                                    mActivity.startActivity(intent);
                                } else {
                                    ToastUtils.show(mContext,
                                            mContext.getString
                                                    (MResource.getResourceId(mContext,
                                                            "string", "Pay_NoLoginHint")));
                                }
                            }
                        });
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 悬浮球恢复为默认样式
     */
    public static void initBallBg(){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mWinImage != null) {
                        mWinImage.hideCircle();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 悬浮球恢复
     */
    public static void showBallAgain() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mWinImage != null) {
                        // Undoes the INVISIBLE set when the ball's menu opens MainUserDialog.
                        mWinImage.setVisibility(View.VISIBLE);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 登陆信息提示
     */
    public static void loginHint(){
        // Shown only when a token is stored in PayPreferences.
        if (!PayUtils.isEmpty(PayPreferences.getString(mContext,"token"))) {
            LoginHintDialog loginHintDialog = new LoginHintDialog(mContext, payInitializationConfig
                    );
            loginHintDialog.show();
        }
    }

    /**
     * 退出登录
     */
    public static void exitLogin() {
        PayPreferences.clear(mContext);
        hideFloatingBall();
    }

    /**
     * 获取包名
     */
    public static String getPackageName() {
        return PaySDK.mContext.getPackageName();
    }

    /**
     * 显示悬浮球
     */
    public static void showFloatingBall() {
        // The config's ball flag is set back to true first, since showBall builds nothing while it
        // is false.
        if(payInitializationConfig!=null) {
            payInitializationConfig.setShowBall(true);
        }
        showBall();
    }

    /**
     * 隐藏悬浮球
     */
    public static void hideFloatingBall() {
        try {
            if (mWinImage != null) {
                mWinImage.detach(); // 悬浮球要删除
            }
            mWinImage = null;
        } catch(Exception e){e.printStackTrace();}
    }

    /**
     * 同步时间戳
     */
    private static void VerifyTime() {
        // checkTime is sent without the serverAPI/ prefix, and its reply (code 13) stores the
        // clock offset used by later signed pay requests.
        ApiRequests.postSigned(13, mContext, "checkTime", new
                JSONObject(), onResponseListener);
    }

    /**
     *获取验证参数
     */
    public static String getParam(){
        // Joins the channel key and a random string from PayUtils with "|" and encrypts the
        // result.
        return PayUtils.encryptToken(PayUtils.getChannelKey(mContext)+"|"+PayUtils
                .generateRandomString(true,15));
    }

}
