/*
 * Wraps one Toast built around a caller-supplied view and lets more views be inserted into it.
 * showShort, showLong and showWithDuration swap it for a plain text Toast when one is needed.
 * Those methods only prepare the toast, so show() must be called afterwards, e.g.
 * builder.showShort(ctx, text).show().
 */
package pay.winner.cn.paylibrary.utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 自定义toast
 *
 */
public class ToastBuilder {
    private Toast toast;
    private LinearLayout contentLayout;

    public ToastBuilder(Context context, View contentView, int duration) {
        toast = new Toast(context);
        toast.setView(contentView);
        toast.setDuration(duration);
    }

    public ToastBuilder addView(View view, int index) {
        // The constructor's contentView must be a LinearLayout, or this cast throws
        // ClassCastException.
        contentLayout = (LinearLayout) toast.getView();
        contentLayout.addView(view, index);
        return this;
    }

    public ToastBuilder showShort(Context context, CharSequence text) {
        if (toast == null || toast.getView() != null) { // a custom view takes no setText
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            // The cached layout belonged to the discarded toast, so the reference is cleared.
            contentLayout = null;
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        return this;
    }

    public ToastBuilder showLong(Context context, CharSequence text) {
        if (toast == null || toast.getView() != null) { // a custom view takes no setText
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            contentLayout = null;
        } else {
            toast.setText(text);
            toast.setDuration(Toast.LENGTH_LONG);
        }
        return this;
    }

    public ToastBuilder showWithDuration(Context context, CharSequence text, int duration) {
        if (toast == null || toast.getView() != null) { // a custom view takes no setText
            toast = Toast.makeText(context, text, duration);
            contentLayout = null;
        } else {
            toast.setText(text);
            toast.setDuration(duration);
        }
        return this;
    }

    public ToastBuilder show() {
        // Displays whichever toast was last built or replaced; the return value allows further
        // chaining.
        toast.show();
        return this;
    }

    public Toast getToast() {
        return toast;
    }

}
