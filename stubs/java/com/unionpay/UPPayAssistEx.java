/*
 * Stand-in for UnionPay's payment control (a billing service that no registry serves). It starts
 * the stand-in activity com.unionpay.uppay.PayActivity for a result, as the real control does.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    public static final int REQUEST_CODE = 10;

    public static int startPayByJAR(Activity activity, Class<?> payActivity, String spId,
                                    String sysProvider, String tn, String mode) {
        Intent intent = new Intent(activity, payActivity);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return 0;
    }
}
