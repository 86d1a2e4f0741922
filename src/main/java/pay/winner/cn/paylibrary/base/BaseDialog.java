/*
 * Serves as its own network listener for dialog requests: a subclass passes withFlags to a
 * request, and the dialog shows its loading area, toasts the server tip or a mapped error text,
 * and hands each parsed reply to handleResult. A reply with ret -1 closes the dialog and sends the
 * BASEACTIONEXIT broadcast, which the payment activity turns into a fresh login. Replies that
 * arrive while the dialog is not showing are dropped. initLoadingView and initFailView look up
 * views in the dialog's content, and dismiss releases the loading animation.
 */
package pay.winner.cn.paylibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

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

import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.PayUtils;
import pay.winner.cn.paylibrary.utils.ToastUtils;

public class BaseDialog extends Dialog implements OnResponseListener{

	/**
	 * Shared by every request that uses this dialog as its listener; the last withFlags call sets
	 * them for all replies still in flight.
	 */
	private boolean showTip = true;// 是否显示吐丝
    private boolean showLoading;// 是否显示加载对话框
    public String errorMessage = "";
	private ProgressBar loadingBar;
	private LinearLayout loadingLayout;
	/**
	 * Public so subclasses can show or hide the retry layout; this class only looks it up.
	 */
	public RelativeLayout failLayout;
	
	public BaseDialog(Context context) {
		super(context);
	}

	public BaseDialog(Context context, int themeResId) {
		super(context, themeResId);
	}

	protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}
	
	/**
     * 初始化网络连接失败布局
     */
    public void initFailView () {
        // The content must contain btn_anew, since the click listener is set on the lookup result
        // without a null check; clicks go to onRetryClick.
        failLayout = (RelativeLayout) findViewById (MResource.getResourceId(getContext(), "id", "fail_load_layout"));
        findViewById (MResource.getResourceId(getContext(), "id", "btn_anew")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClick(v);
            }
        });
    }

    /**
     * Empty hook for subclasses, run when the retry button is clicked.
     */
    public void onRetryClick(View v){

    }
    
    /**
     * 初始化loading控件
     */
    public void initLoadingView () {
    	// Until this runs, both loading fields stay null and showLoadingView and hideLoadingView
    	// do nothing.
    	loadingLayout = (LinearLayout) findViewById(MResource.getResourceId(getContext(), "id", "payLoadingLayout"));
        loadingBar = (ProgressBar) findViewById(MResource.getResourceId(getContext(), "id", "payLoading"));
    }

    /**
     * 显示加载中
     */
    public void showLoadingView(){
        if (loadingLayout != null) {
        	loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏加载中
     */
    public void hideLoadingView(){
        if (loadingLayout != null) {
        	loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 释放加载动画
     */
    public void releaseLoadingBar() {
        if (loadingBar != null) {
            loadingBar.setIndeterminateDrawable(null);
        }
        loadingBar = null;
    }
	
	/**
     * 设置是否显示加载动画与吐丝
     * 
     * @param showLoading
     *            是否显示加载动画
     * @param showTip
     *            是否显示吐丝
     */
    public OnResponseListener withFlags(boolean showLoading, boolean showTip) {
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
            if (showLoading) {
                showLoadingView();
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
            // A reply to a dismissed dialog is dropped entirely, including any ret -1 exit and any
            // token it carries.
            if (!isShowing()) {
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
                    String decode = URLDecoder.decode(respMsg, "UTF-8");// 服务器返回的中文信息经过urlEncode
                    ToastUtils.show(getContext(), PayUtils.urlDecode(decode));
                }
            }
            int ret = json.optInt("ret");
            // ret -1 closes this dialog and broadcasts BASEACTIONEXIT, and BaseActivity's receiver
            // then clears preferences, dismisses its dialogs and shows login. Processing goes on
            // afterwards, so the token save and handleResult still run.
            if (ret == -1) {
            	dismiss();
                getContext().sendBroadcast(new Intent("BASEACTIONEXIT"));
            }
            String token = json.optString("token");
            if (!PayUtils.isEmpty(token)) {
            	PayPreferences.saveString(getContext(), "token", token);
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
            if (showTip) {
                // Unlike the activity, a failure here is never retried; the fail layout and
                // onRetryClick are the hooks for a retry.
                if (!isShowing()) {
                    return;
                }
                Exception exception = response.getException();
                exception.printStackTrace();
                if (exception instanceof NetworkError) {// 网络不可用
                    errorMessage = getContext().getString(MResource.getResourceId(getContext(), "string", "checkNetwork"));
                } else if (exception instanceof TimeoutError) {// 请求超时
                    errorMessage = getContext().getString(MResource.getResourceId(getContext(), "string", "networkTimeout"));
                } else if (exception instanceof UnKnownHostError) {// 找不到服务器
                    errorMessage = getContext().getString(MResource.getResourceId(getContext(), "string", "ERRORServerFound"));
                } else if (exception instanceof URLError) {// URL是错的
                    errorMessage = getContext().getString(MResource.getResourceId(getContext(), "string", "urlError"));
                } else if (exception instanceof NotFoundCacheError) {
                    // 这个异常只会在仅仅查找缓存时没有找到缓存时返回
                    errorMessage = getContext().getString(MResource.getResourceId(getContext(), "string", "NoCacheFound"));
                } else if (exception instanceof ProtocolException) {
                    // 系统不支持的请求方法
                    errorMessage = getContext().getString(MResource.getResourceId(getContext(), "string", "protocolError"));
                } else {
                    errorMessage = getContext().getString(MResource.getResourceId(getContext(), "string", "checkNetwork")) + "01";
                }
                ToastUtils.show(getContext(), errorMessage);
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
            // Loading is hidden after every request, success or failure, whatever its request
            // code.
            hideLoadingView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty by default; subclasses override it to act on their own request codes. ret is 0 when
     * the field is missing.
     */
    public void handleResult(JSONObject json, String result, int what, int ret) {

    }
	
	/* (non-Javadoc)
	 * @see android.app.Dialog#dismiss()
	 */
	@Override
	public void dismiss() {
		// The bar is released on each dismiss; a dialog shown again needs initLoadingView to
		// restore the bar field, though showLoadingView itself uses only the layout.
		super.dismiss();
		releaseLoadingBar();
	}
	
}
