/*
 * Shows a hint message with close and confirm buttons; confirm opens the given url with an
 * ACTION_VIEW intent. The close button, the confirm button and the back key all call the optional
 * listener's onDialogClosed before dismissing.
 */
package pay.winner.cn.paylibrary.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import pay.winner.cn.paylibrary.base.BaseDialog;
import pay.winner.cn.paylibrary.utils.MResource;
import pay.winner.cn.paylibrary.utils.PayUtils;

public class ConfirmHintDialog extends BaseDialog {

    public interface HintDialogListener {
        void onDialogClosed();
    }

    private TextView hintView;
    private String url;
    private String hintText;
    /**
     * May be null, so each exit path checks it before calling.
     */
    private HintDialogListener listener;

    public ConfirmHintDialog(Context context, String gotoUrl, String hints, HintDialogListener listener) {
        super(context, MResource.getResourceId(context, "style", "payTranscuteStyle"));
        url = gotoUrl;
        hintText = hints;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getResourceId(getContext(), "layout", "pay_dialog_cfph_layout"));
        // Outside touches cannot dismiss the dialog, because that path would skip onDialogClosed.
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams parms = getWindow().getAttributes();
        // The width is half the screen in landscape and nine tenths in portrait, truncated to int:
        // 1080 * 0.9 gives 972. Any other orientation keeps the theme's width.
        int mCurrentOrientation = getContext().getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            parms.width = (int) (PayUtils.getScreenWidth(getContext()) * 0.5);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            parms.width = (int) (PayUtils.getScreenWidth(getContext()) * 0.9);
        }
        getWindow().setAttributes(parms);


        hintView = (TextView) findViewById(MResource.getResourceId(getContext(), "id", "PayCFHPHint"));
        findViewById(MResource.getResourceId(getContext(), "id", "PayBtnCFHPClose")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onDialogClosed();
                }
                dismiss();
            }
        });
        findViewById(MResource.getResourceId(getContext(), "id", "PayBtnCFHPOK")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer activity is started first, and only then is the listener told and the
                // dialog dismissed. Any app that handles the url's scheme may receive the intent.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                getContext().startActivity(intent);
                if (listener != null) {
                    listener.onDialogClosed();
                }
                dismiss();
            }
        });
        hintView.setText(hintText);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the close button. A repeat count of 0 means only the first event of a
        // held key is handled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (listener != null) {
                listener.onDialogClosed();
            }
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
