/*
 * Stand-in for UnionPay's payment screen. It pays nothing: it finishes at once with the extra
 * "pay_result", which is "cancel" (unpaid) unless a test's own call to setAnswer says otherwise.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    private static String answer = "cancel";

    /** For tests only: "success", "fail" or "cancel". */
    public static void setAnswer(String payResult) {
        answer = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", answer));
        finish();
    }
}
