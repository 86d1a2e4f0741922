/*
 * Gives fragments the same request handling as the base dialog, with the fragment as its own
 * network listener: withFlags sets the loading and tip flags, onStart shows the loading area, and
 * onSucceed parses the reply and passes it to handleResult. Its replies use other fields: the tip
 * is read from respMsg and the result code is the string respCode rather than a numeric ret. It
 * does not drop late replies, save tokens or react to an exit code. Views come from the content
 * view passed to the two init methods, and onDestroyView releases the loading bar.
 */
package pay.winner.cn.paylibrary.base;

import android.support.v4.app.Fragment;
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
import pay.winner.cn.paylibrary.utils.PayUtils;
import pay.winner.cn.paylibrary.utils.ToastUtils;

public class BaseFragment extends Fragment implements OnResponseListener{

	/**
	 * Shared by every request this fragment listens to; the last withFlags call sets them for all
	 * replies still in flight.
	 */
	private boolean showTip = true;// 是否显示吐丝
    private boolean showLoading;// 是否显示加载对话框
    public String errorMessage = "";
	private ProgressBar loadingBar;
	private LinearLayout loadingLayout;
	public RelativeLayout failLayout;
	
    /**
     * 初始化网络连接失败布局
     */
    public void initFailView (View contentView) {
        // Ids are looked up through the host activity, so this must be called while the fragment
        // is attached. btn_anew must exist in contentView, since its listener is set without a
        // null check.
        failLayout = (RelativeLayout) contentView.findViewById (MResource.getResourceId(getActivity(), "id", "fail_load_layout"));
        contentView.findViewById (MResource.getResourceId(getActivity(), "id", "btn_anew")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetryClick(v);
            }
        });
    }

    public void onRetryClick(View v){

    }
    
    /**
     * 初始化loading控件
     */
    public void initLoadingView (View contentView) {
    	// Takes the fragment's content view; once onDestroyView has released the bar, a new view
    	// needs this call again.
    	loadingLayout = (LinearLayout) contentView.findViewById(MResource.getResourceId(getActivity(), "id", "payLoadingLayout"));
        loadingBar = (ProgressBar) contentView.findViewById(MResource.getResourceId(getActivity(), "id", "payLoading"));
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
            // There is no attached or visible check here, so every reply is parsed and passed on,
            // even after the view is gone.
            JSONObject json;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                json = new JSONObject(); // a reply that is not JSON counts as refused (respCode "")
            }
            if (showTip) {// 展示返回结果信息提示
                String respMsg = json.optString("respMsg");
                if (!PayUtils.isEmpty(respMsg)) {
                    String decode = URLDecoder.decode(respMsg, "UTF-8");// 服务器返回的中文信息经过urlEncode
                    ToastUtils.show(getActivity(), PayUtils.urlDecode(decode));
                }
            }
            // optString returns an empty string when respCode is missing, so handleResult receives
            // "" rather than null.
            handleResult(json, result, what, json.optString("respCode"));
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
            // getActivity is null once the fragment is detached; the string lookup then throws,
            // and the outer catch drops the toast.
            if (showTip) {
                Exception exception = response.getException();
                exception.printStackTrace();
                if (exception instanceof NetworkError) {// 网络不可用
                    errorMessage = getActivity().getString(MResource.getResourceId(getActivity(), "string", "checkNetwork"));
                } else if (exception instanceof TimeoutError) {// 请求超时
                    errorMessage = getActivity().getString(MResource.getResourceId(getActivity(), "string", "networkTimeout"));
                } else if (exception instanceof UnKnownHostError) {// 找不到服务器
                    errorMessage = getActivity().getString(MResource.getResourceId(getActivity(), "string", "ERRORServerFound"));
                } else if (exception instanceof URLError) {// URL是错的
                    errorMessage = getActivity().getString(MResource.getResourceId(getActivity(), "string", "urlError"));
                } else if (exception instanceof NotFoundCacheError) {
                    // 这个异常只会在仅仅查找缓存时没有找到缓存时返回
                    errorMessage = getActivity().getString(MResource.getResourceId(getActivity(), "string", "NoCacheFound"));
                } else if (exception instanceof ProtocolException) {
                    // 系统不支持的请求方法
                    errorMessage = getActivity().getString(MResource.getResourceId(getActivity(), "string", "protocolError"));
                } else {
                    errorMessage = getActivity().getString(MResource.getResourceId(getActivity(), "string", "checkNetwork")) + "01";
                }
                ToastUtils.show(getActivity(), errorMessage);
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
            // Loading is hidden after every request, success or failure.
            hideLoadingView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook; subclasses override it and compare respCode as a string.
     */
    public void handleResult(JSONObject json, String result, int what, String respCode) {

    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The view tree is going away, so the bar is released; loadingLayout still points at the
    	// old view until initLoadingView runs again.
    	releaseLoadingBar();
    }
}
