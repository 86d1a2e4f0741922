/*
 * Runs a bank-card binding step inside a dialog that has two modes: a card-number form, or a web
 * page that was either passed in through setHtmlContent or sent back in the server's reply to the
 * bind request. Pressing next validates the number and posts it with the device id. handleResult
 * then either loads the returned page or hands a transaction number to the listener. The page
 * reports back through the JavaScript object MyShare, whose Finish call notifies the listener and
 * closes the dialog. submitBindCallback posts a result code for the stored transaction, and a
 * successful reply to it reports the card. Back presses and the back view go through confirmExit,
 * which asks before leaving the web step.
 */
package pay.winner.cn.paylibrary.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONObject;

import pay.winner.cn.paylibrary.base.BaseDialog;
import pay.winner.cn.paylibrary.api.ApiRequests;
import pay.winner.cn.paylibrary.utils.BankCardTextWatcher;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayUtils;
import pay.winner.cn.paylibrary.utils.ToastUtils;

public class BindCardTokenDialog extends BaseDialog implements BankCardTextWatcher.LengthListener{

    /**
     * Callbacks to the dialog's owner. onCardBound gets the entered card number with ";card"
     * appended, and onTokenReady gets the transaction number from a tokenPay 2 reply.
     * onBindFinished takes the place of onCardBound when returnToList is set.
     */
    public interface BindCardListener {
        void onCardBound(String cardNo);
        void onBindFinished();
        void onTokenReady(String tn);
    }

    private EditText cardNumberInput;
    private ImageView closeButton;
    private WebView webView;
    private WebSettings webSettings;
    private Button nextButton;

    private String deviceId;
    private BindCardListener bindCardListener;
    /**
     * Set from the validated input on each next press, and reused later when a bound card is
     * reported.
     */
    private String cardNumber = "";
    /**
     * Filled from orderId (tokenPay 0) or tn (tokenPay 2) in the bind reply. submitBindCallback
     * sends it back as tn, so before any reply it is still empty.
     */
    private String transactionNumber = "";
    private String htmlContent = "";
    private int tokenPayStatus = 0;
    /**
     * Holds the last code passed to submitBindCallback; the reply to that request reports the card
     * only when this is 1.
     */
    private int resultCode = 0;
    /**
     * Set by setHtmlContent. That call must come before the dialog is first shown, because
     * setupWebView reads this flag only once, from onCreate.
     */
    private boolean hasHtmlContent = false;
    /**
     * Read when the page calls Finish with a non-zero status: true reports onBindFinished, false
     * reports onCardBound.
     */
    private boolean returnToList = false;

    public BindCardTokenDialog (Context context, String did, BindCardListener listener) {
        super(context, MResource.getResourceId(context, "style", "payTranscuteStyle"));
        deviceId = did;
        bindCardListener = listener;
    }

    public void setHtmlContent(String html) {
        hasHtmlContent = true;
        htmlContent = html;
    }

    public void setReturnToList(boolean isToList) {
        returnToList = isToList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getResourceId(getContext(), "layout", "pay_dialog_card_token_layout"));


        // Landscape fills the screen. Portrait docks the window at the bottom at seven eighths of
        // the screen height, dividing first with integers: 1920 gives 240 * 7 = 1680, and 1001
        // gives 125 * 7 = 875. Any other orientation value keeps the theme's size.
        int mCurrentOrientation = getContext().getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams parms = getWindow().getAttributes();
            parms.gravity = Gravity.BOTTOM;
            parms.height = PayUtils.getScreenHeight(getContext()) / 8 * 7;
            parms.width = PayUtils.getScreenWidth(getContext());
            getWindow().setAttributes(parms);
        }

        // initViews must run before setupWebView and bindListeners, because both use the view
        // fields it assigns.
        initLoadingView();
        initViews();
        setupWebView();
        bindListeners();
    }

    private void initViews() {
        cardNumberInput = (EditText) findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenInputET"));
        closeButton = (ImageView) findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenClose"));
        webView = (WebView) findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenWebLayout"));
        nextButton = (Button) findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenNextStep"));
    }

    private void bindListeners() {
        // The watcher reports length changes back to onLengthChanged, which shows the clear button
        // only while the input has text.
        BankCardTextWatcher cardWatcher = new BankCardTextWatcher(cardNumberInput, this);
        cardNumberInput.addTextChangedListener(cardWatcher);
        closeButton.setOnClickListener(clickListener);
        findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenBack")).setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
    }

    private void setupWebView() {
        webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript is required because the loaded page ends the flow by calling back through the
        // MyShare object.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webView.addJavascriptInterface(new WebJsBridge(), "MyShare");
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        // Both conditions are checked, so a flag set with an empty string still falls back to the
        // form. Web mode hides the form and the next button; otherwise the form shows and the web
        // view stays hidden until a bind reply brings a page.
        if (hasHtmlContent && !PayUtils.isEmpty(htmlContent)) {
            findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenInputLayout")).setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
        } else {
            findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenInputLayout")).setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Each branch compares against an id resolved by name at click time. The close view
            // only clears the input.
            if (id == MResource.getResourceId(getContext(), "id", "payDCTokenClose")) {
                cardNumberInput.setText("");
            } else if (id == MResource.getResourceId(getContext(), "id", "payDCTokenBack")) {
                confirmExit();
            } else if (id == MResource.getResourceId(getContext(), "id", "payDCTokenNextStep")) {
                // Only a non-empty result from validateCardNumber is posted, so rejected input
                // sends nothing. The request is tagged 14, and handleResult uses that tag to route
                // the reply.
                cardNumber = PayUtils.validateCardNumber(getContext(), cardNumberInput.getText().toString().trim());
                if (!PayUtils.isEmpty(cardNumber)) {
                    try {
                        JSONObject bindReq = new JSONObject();
                        bindReq.put("card", cardNumber);
                        bindReq.put("did", deviceId);
                        ApiRequests.postSigned(14, getContext(), "bindCard", bindReq, withFlags(true, true));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public void handleResult(JSONObject json, String result, int what, int ret) {
        super.handleResult(json, result, what, ret);
        // Replies that arrive after the dialog has been dismissed stop here, once the base class
        // has seen them.
        if (!isShowing()) {
            return;
        }

        // Only replies with ret 1 are acted on. A missing tokenPay reads as 0 through optInt and
        // so takes the page branch. Values other than 0 and 2 do nothing.
        if (14 == what && ret == 1) {
            try {
                tokenPayStatus = json.optInt("tokenPay");
                if (tokenPayStatus == 0) {
                    transactionNumber = json.optString("orderId");
                    webView.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.GONE);
                    findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenInputLayout")).setVisibility(View.GONE);
                    // The server's page replaces the form. From this point confirmExit asks before
                    // closing, because the form is hidden.
                    webView.loadDataWithBaseURL(null, json.optString("html"), "text/html", "UTF-8", null);
                } else if (tokenPayStatus == 2) {
                    // An empty tn shows a toast instead of calling the listener, and the dialog
                    // stays open.
                    transactionNumber = json.optString("tn");
                    if (!PayUtils.isEmpty(transactionNumber)) {
                        bindCardListener.onTokenReady(transactionNumber);
                    } else {
                        ToastUtils.show(getContext(), getContext().getString(MResource.getResourceId(getContext(), "string", "orderNo")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (15 == what && ret == 1) {
            try {
                // resultCode was stored by the submitBindCallback call that sent this request.
                // When it is not 1, the reply leaves the dialog open and reports nothing.
                if (resultCode == 1) {
                    bindCardListener.onCardBound(cardNumber + ";card");
                    dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores code before posting, so that handleResult can tell from the reply tagged 15 whether
     * to report the card. The two flags are handed to withFlags for this one request.
     */
    public void submitBindCallback(int code, boolean showLoading, boolean showTip) {
        try {
            resultCode = code;
            JSONObject pushReq = new JSONObject();
            pushReq.put("tn", transactionNumber);
            pushReq.put("resCode", code);
            ApiRequests.postSigned(15, getContext(), "bindCB", pushReq, withFlags(showLoading, showTip));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLengthChanged(int length) {
        closeButton.setVisibility((length > 0 ? View.VISIBLE : View.GONE));
    }

    /**
     * Registered as MyShare, so the page calls MyShare.Finish(status). Every call closes the
     * dialog; only a non-zero status also hides the keyboard and notifies the listener.
     */
    public class WebJsBridge {
        @JavascriptInterface
        public void Finish(int status) {
            if (status != 0) {
                //bind success
                hideKeyboard();
                if (returnToList) {
                    bindCardListener.onBindFinished();
                } else {
                    bindCardListener.onCardBound(cardNumber + ";card");
                }
            }
            dismiss();
        }
    }

    private void hideKeyboard() {
        // peekDecorView returns null when the window has no decor view yet, and then there is no
        // keyboard to hide.
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void confirmExit() {
        // A visible form means no page has been loaded, so the dialog closes at once. During the
        // web step a non-cancelable alert asks first, and its negative button only closes the
        // alert.
        if (findViewById(MResource.getResourceId(getContext(), "id", "payDCTokenInputLayout")).getVisibility() == View.VISIBLE) {
            hideKeyboard();
            dismiss();
        } else {
            new AlertDialog.Builder(getContext(), MResource.getResourceId(getContext(), "style", "MyAlertDialogStyle"))
                    .setMessage(getContext().getString(MResource.getResourceId(getContext(), "string", "addCardHint")))
                    .setCancelable(false)
                    .setPositiveButton(getContext().getString(MResource.getResourceId(getContext(), "string", "notarize")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            hideKeyboard();
                            dismiss();
                        }
                    })
                    .setNegativeButton(getContext().getString(MResource.getResourceId(getContext(), "string", "cancel")), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking for a repeat count of 0 handles only the first event of a held key, so holding
        // back does not stack confirmation alerts.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
