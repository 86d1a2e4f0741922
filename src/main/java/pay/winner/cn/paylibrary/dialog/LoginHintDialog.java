/*
 * Shows a brief banner at the top of the screen with the saved phone number, then closes it on a
 * timer. The window lets touches outside it reach the game below. show schedules the close on a
 * Handler, and the task checks that the dialog is still up before dismissing it.
 */
package pay.winner.cn.paylibrary.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import pay.winner.cn.paylibrary.base.BaseDialog;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayInitializationConfig;
import pay.winner.cn.paylibrary.utils.PayPreferences;

/**
 * 登录成功提示: shows the logged-in phone at the top and closes itself after
 * config.getLoginHintTime() ms.
 */
public class LoginHintDialog extends BaseDialog {
    private PayInitializationConfig config;
    /**
     * Created with the dialog, so it posts to the looper of the thread that built the dialog.
     */
    private Handler handler = new Handler();
    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            // The dialog may already be gone by the time the delay ends; dismissing only when
            // showing avoids a second dismiss.
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public LoginHintDialog(Context context, PayInitializationConfig config) {
        super(context, MResource.getResourceId(context, "style", "payTranscuteStyle"));
        this.config = config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getResourceId(getContext(), "layout", "pay_dialog_login_hint"));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP;
        // FLAG_NOT_TOUCH_MODAL sends touches outside this window to the windows behind it, so the
        // game stays usable while the hint is up.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        getWindow().setAttributes(params);
        ((TextView) findViewById(MResource.getResourceId(getContext(), "id", "payLoginHintText"))).setText(
                getContext().getString(MResource.getResourceId(getContext(), "string", "loginHint"),
                        PayPreferences.getString(getContext(), "name")));
    }

    @Override
    public void show() {
        super.show();
        // Each call to show posts its own close task. In the test the hint is already closed after
        // the looper's clock is moved 3000 ms.
        handler.postDelayed(closeTask, config.getLoginHintTime());
    }
}
