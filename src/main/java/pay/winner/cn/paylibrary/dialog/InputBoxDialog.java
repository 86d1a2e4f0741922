/*
 * Builds a phone-number and SMS-code form from a DialogConfigBuilder and hands the checked input
 * to its listener, which sends the actual requests. Server replies come back into handleResult,
 * which acts only on a successful confirm. The phone is stored when confirm passes its checks, so
 * the number that gets saved is the one that was submitted.
 */
package pay.winner.cn.paylibrary.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import pay.winner.cn.paylibrary.base.BaseDialog;
import pay.winner.cn.paylibrary.model.DialogConfigBuilder;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayPreferences;
import pay.winner.cn.paylibrary.utils.PayUtils;
import pay.winner.cn.paylibrary.utils.ToastUtils;

/**
 * 手机号+短信验证码登录窗口. The owner sends the requests with withFlags as listener; a confirm reply
 * with ret 1 saves "name" and "data" and ends in onLoginSuccess.
 */
public class InputBoxDialog extends BaseDialog {

    /**
     * onClose and onCancel are both called after the dialog has been dismissed, so the listener
     * sees it already closed.
     */
    public interface InputBoxListener {
        void onCancel();

        void onClose();

        void onLoginSuccess();

        void onConfirm(String phone, String smsCode);

        void onSendSmsCode(String phone);
    }

    private DialogConfigBuilder config;
    private InputBoxListener listener;
    private EditText phoneInput;
    private EditText codeInput;
    /**
     * Set only after confirm passes both checks. If the user edits the field while the request is
     * in flight, the saved name is still the submitted number.
     */
    private String phone = "";

    public InputBoxDialog(Context context, DialogConfigBuilder config, InputBoxListener listener) {
        // Uses the library's translucent style when the caller gives no theme.
        this(context, MResource.getResourceId(context, "style", "payTranscuteStyle"), config, listener);
    }

    public InputBoxDialog(Context context, int themeResId, DialogConfigBuilder config, InputBoxListener listener) {
        super(context, themeResId);
        this.config = config;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getResourceId(getContext(), "layout", "pay_dialog_input_layout"));
        initLoadingView();
        ((TextView) findViewById(MResource.getResourceId(getContext(), "id", "payInputTitle"))).setText(config.getTitle());
        phoneInput = (EditText) findViewById(MResource.getResourceId(getContext(), "id", "payInputPhone"));
        codeInput = (EditText) findViewById(MResource.getResourceId(getContext(), "id", "payInputCode"));
        findViewById(MResource.getResourceId(getContext(), "id", "payInputCodeLayout"))
                .setVisibility(config.isShowCodeInput() ? View.VISIBLE : View.GONE);
        View closeView = findViewById(MResource.getResourceId(getContext(), "id", "payInputClose"));
        closeView.setVisibility(config.isShowClose() ? View.VISIBLE : View.GONE);
        Button confirmButton = (Button) findViewById(MResource.getResourceId(getContext(), "id", "payInputConfirm"));
        confirmButton.setText(config.getButtonText());

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss comes first so the listener can open another window without this one
                // still on top.
                dismiss();
                listener.onClose();
            }
        });
        findViewById(MResource.getResourceId(getContext(), "id", "payInputCancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onCancel();
            }
        });
        findViewById(MResource.getResourceId(getContext(), "id", "payInputSendCode")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so leading or trailing spaces do not fail the phone check.
                String number = phoneInput.getText().toString().trim();
                if (checkPhone(number)) {
                    listener.onSendSmsCode(number);
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = phoneInput.getText().toString().trim();
                String code = codeInput.getText().toString().trim();
                // The phone is checked before the code. A bad phone with an empty code shows only
                // the phone tip; a good phone with an empty code shows "codeEmpty".
                if (!checkPhone(number)) {
                    return;
                }
                if (PayUtils.isEmpty(code)) {
                    showTip("codeEmpty");
                    return;
                }
                // Recorded only here, just before the request, which ties a later success to this
                // number.
                phone = number;
                listener.onConfirm(number, code);
            }
        });
    }

    private boolean checkPhone(String number) {
        // PayUtils decides what counts as a phone number. The test's ten-digit "2380013800" is
        // rejected and its eleven-digit number is accepted.
        if (!PayUtils.isPhoneNumber(number)) {
            showTip("phoneError");
            return false;
        }
        return true;
    }

    private void showTip(String name) {
        // The tip is looked up as a string resource by name, so each name passed in needs a
        // matching entry in strings.
        ToastUtils.show(getContext(), getContext().getString(MResource.getResourceId(getContext(), "string", name)));
    }

    /**
     * what 1 is confirm: ret 1 logs in. what 2 (smsCode) needs nothing beyond the server's tip.
     */
    @Override
    public void handleResult(JSONObject json, String result, int what, int ret) {
        // A reply that arrives after the dialog was closed by cancel or close changes nothing.
        if (!isShowing()) {
            return;
        }
        if (1 == what && ret == 1) {
            PayPreferences.saveString(getContext(), "name", phone);
            // optString gives an empty string when "data" is missing, so the preference is then
            // saved as empty rather than left unset.
            PayPreferences.saveString(getContext(), "data", json.optString("data"));
            dismiss();
            listener.onLoginSuccess();
        }
    }
}
