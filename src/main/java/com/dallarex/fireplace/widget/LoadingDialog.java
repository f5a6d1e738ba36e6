/*
 * Factory for a centred progress dialog with an optional message; it shows the dialog at once and
 * returns it so the caller can dismiss it. A null or empty message hides the message view. Outside
 * taps never close it; the cancelable flag and the key listener decide how back is handled.
 */
package com.dallarex.fireplace.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallarex.fireplace.R;

/**
 * 加载中弹框
 */
public class LoadingDialog extends Dialog {

    private LoadingDialog(Context context, int theme){
        super(context, theme);
    }

    public static LoadingDialog showLoading(Context context, CharSequence message, boolean cancelable,
                                     DialogInterface.OnKeyListener onKeyListener) {
        LoadingDialog dialog = new LoadingDialog(context, R.style.Custom_Progress);
        dialog.setTitle("");
        dialog.setContentView(R.layout.progress_custom);
        if (message == null || message.length() == 0) {
            dialog.findViewById(R.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) dialog.findViewById(R.id.message);
            txt.setText(message);
        }
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        dialog.setOnKeyListener(onKeyListener);
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Only a light 0.2 dim is applied behind the dialog.
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        return dialog;
    }
}
