/*
 * Wraps one Toast so that the same instance that was shown can be cancelled later. Instances come
 * only from the makeText factories, which mirror Toast.makeText for literal text or a string
 * resource.
 */
package com.dallarex.fireplace.util.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast that can be shown and cancelled again.
 */
public class ToastHelper {

    private final Toast toast;

    private ToastHelper(Toast toast) {
        this.toast = toast;
    }

    public static ToastHelper makeText(Context context, CharSequence text, int duration) {
        return new ToastHelper(Toast.makeText(context, text, duration));
    }

    public static ToastHelper makeText(Context context, int resId, int duration) {
        return new ToastHelper(Toast.makeText(context, resId, duration));
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
