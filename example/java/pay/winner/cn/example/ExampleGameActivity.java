/*
 * Example game activity: it does only the host's part. It initialises PaySDK, forwards its
 * lifecycle, and has one control per SDK call, showing each callback's result. Not part of the
 * library jar; the tests start it under Robolectric against the stub server.
 */
package pay.winner.cn.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import pay.winner.cn.paylibrary.utils.LoginCallBack;
import pay.winner.cn.paylibrary.utils.PayCallBack;
import pay.winner.cn.paylibrary.utils.PaySDK;

/**
 * Serves as both LoginCallBack and PayCallBack and passes itself to every PaySDK call. Each result
 * therefore ends in show, and the tag on each view gives a fixed key for findViewWithTag.
 */
public class ExampleGameActivity extends Activity implements LoginCallBack, PayCallBack {
    private LinearLayout layout;
    private EditText tnInput;
    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PaySDK.init runs first in onCreate. That puts it ahead of any button that can call the
        // SDK, and ahead of onStart, which forwards PaySDK.onStart.
        PaySDK.init(this, this, "100001", "2001");
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        tnInput = new EditText(this);
        tnInput.setHint("tn");
        tnInput.setTag("tn");
        layout.addView(tnInput);
        addButton("Login", new View.OnClickListener() {
            public void onClick(View v) {
                PaySDK.Login(ExampleGameActivity.this);
            }
        });
        addButton("Pay", new View.OnClickListener() {
            public void onClick(View v) {
                // The order number is read when the button is clicked, not when the button is
                // built. The text in the field at that moment is sent, and an untouched field
                // sends an empty string.
                PaySDK.Pay(tnInput.getText().toString(), ExampleGameActivity.this);
            }
        });
        addButton("BankCardPay", new View.OnClickListener() {
            public void onClick(View v) {
                PaySDK.BankCardPay(tnInput.getText().toString(), ExampleGameActivity.this);
            }
        });
        addButton("CloudFlashPay", new View.OnClickListener() {
            public void onClick(View v) {
                PaySDK.CloudFlashPay(tnInput.getText().toString(), ExampleGameActivity.this);
            }
        });
        addButton("showFloatingBall", new View.OnClickListener() {
            public void onClick(View v) {
                PaySDK.showFloatingBall();
            }
        });
        addButton("hideFloatingBall", new View.OnClickListener() {
            public void onClick(View v) {
                PaySDK.hideFloatingBall();
            }
        });
        addButton("exitLogin", new View.OnClickListener() {
            public void onClick(View v) {
                // The result text is set here, right after exitLogin returns, rather than by one
                // of the callback methods below.
                PaySDK.exitLogin();
                show("logged out");
            }
        });
        resultView = new TextView(this);
        resultView.setTag("result");
        layout.addView(resultView);
        setContentView(layout);
    }

    /**
     * The label serves as both the text and the tag, so each button is found by its label. Views
     * are appended in call order, so the buttons sit below the tn field in the order onCreate adds
     * them.
     */
    private void addButton(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setTag(label);
        button.setOnClickListener(listener);
        layout.addView(button);
    }

    /**
     * Replaces the text rather than appending to it, so only the latest result stays visible.
     */
    private void show(String result) {
        resultView.setText(result);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle step is forwarded to PaySDK after the Activity's own super call.
        PaySDK.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PaySDK.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PaySDK.onDestroy();
    }

    @Override
    public void LoginSucceed(String data) {
        // The SDK's login data is shown after the prefix, for example "LoginSucceed
        // account=10001".
        show("LoginSucceed " + data);
    }

    @Override
    public void LoginFailure() {
        show("LoginFailure");
    }

    @Override
    public void PaySucceed() {
        show("PaySucceed");
    }

    @Override
    public void PayFailure() {
        show("PayFailure");
    }
}
