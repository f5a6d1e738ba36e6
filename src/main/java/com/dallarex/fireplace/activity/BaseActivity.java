/*
 * Base screen that the app's other activities extend. Before onCreate, attachBaseContext wraps the
 * context in the display language saved in preferences. onCreate then stores the application
 * object and the activity for subclasses. It provides title-bar helpers that fill in shared header
 * views and keep the right-hand view in rightImage or rightText, so subclasses can match clicks
 * against it. It also offers a reusable disconnect dialog that returns to SaveDeviceActivity, and
 * a replaceable toast for short messages. onDestroy clears this activity's views out of the input
 * method manager.
 */
package com.dallarex.fireplace.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallarex.fireplace.R;
import com.dallarex.fireplace.application.MyApplication;
import com.dallarex.fireplace.util.LocaleUtils;
import com.dallarex.fireplace.util.PreferenceUtils;
import com.dallarex.fireplace.util.toast.ToastHelper;

import java.lang.reflect.Field;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set to this in onCreate, so anonymous listeners and subclasses can reach the activity
     * without qualified this.
     */
    protected Activity activity;
    protected ImageView rightImage;
    protected TextView rightText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no window background drawn behind it, only the content layout paints the screen.
        getWindow().setBackgroundDrawable(null);
        // app stays null until this line, so subclasses may use it only after super.onCreate
        // returns.
        app = (MyApplication) getApplication();
        activity = this;
    }

    /**
     * Created on the first showDisconnectDialog call and reused afterwards, so repeated
     * disconnects show one dialog, not a stack of them.
     */
    private AlertDialog disconnectDialog;

    protected void showDisconnectDialog() {
        if (disconnectDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.dialog_message_disconnect));
            // With no back-key or outside-tap dismissal, OK is the only way out, and it always
            // leaves this screen.
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, SaveDeviceActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing SaveDeviceActivity in the
                    // task, closing everything above it and reusing that instance instead of
                    // creating a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    activity.finish();
                }
            });
            disconnectDialog = builder.create();
        }
        disconnectDialog.show();
    }

    // 清除InputMethodManager中对该Context的View的引用，避免内存泄漏
    public static void clearInputMethodFocus(Context context) {
        if (context == null) {
            return;
        }

        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return;
        }

        // Each name is looked up on the manager's runtime class. A lookup or access that throws is
        // printed and the loop moves to the next name.
        String[] arr = {"mCurRootView", "mServedView", "mNextServedView"};
        for (String name : arr) {
            try {
                Field f = manager.getClass().getDeclaredField(name);
                if (!f.isAccessible()) {
                    f.setAccessible(true);
                }
                Object obj = f.get(manager);
                if (obj != null && (obj instanceof View)) {
                    View v = (View) obj;
                    // A view owned by another context ends the whole method here, so any names
                    // later in the array are not checked.
                    if (v.getContext() != context) {
                        return;// 如果未泄露则不需要处理
                    }

                    // The field is nulled only when its view belongs to the context being cleared.
                    f.set(manager, null);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private String getSavedLanguage(Context context) {
        String language = Locale.getDefault().getLanguage();
        // With no stored choice, the device's current default language code is returned.
        return (String) PreferenceUtils.get(context, "display_language", language);
    }

    private ToastHelper loadingToast;

    /**
     * Shows msg as a short toast, not a dialog. Any earlier toast from this method is cancelled
     * first so messages replace one another instead of queueing.
     */
    protected void showLoadingDialog(String msg) {
        if (loadingToast != null) {
            loadingToast.cancel();
        }
        loadingToast = ToastHelper.makeText(this, msg, Toast.LENGTH_SHORT);
        loadingToast.show();
    }

    /**
     * The layout must contain img_back, activity_title and img_right; if any is missing,
     * findViewById returns null and the call throws.
     */
    protected void setTitleWithBackAndRightImage(String title, int imgResId, View.OnClickListener onClick) {
        ImageView imageBack = (ImageView) findViewById(R.id.img_back);
        imageBack.setVisibility(View.VISIBLE);
        TextView titleView = (TextView) findViewById(R.id.activity_title);
        rightImage = (ImageView) findViewById(R.id.img_right);
        rightImage.setImageResource(imgResId);
        rightImage.setVisibility(View.VISIBLE);
        // A null or empty title falls back to the app name; the same rule applies in every title
        // helper below.
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        rightImage.setOnClickListener(onClick);
    }

    protected void setTitleWithBack(String title) {
        ImageView imageBack = (ImageView) findViewById(R.id.img_back);
        imageBack.setVisibility(View.VISIBLE);
        TextView titleView = (TextView) findViewById(R.id.activity_title);
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
    }

    protected void setTitleWithRightText(String title, String rt, View.OnClickListener onClick) {
        ImageView imageBack = (ImageView) findViewById(R.id.img_back);
        imageBack.setVisibility(View.VISIBLE);
        TextView titleView = (TextView) findViewById(R.id.activity_title);
        // rightText is kept so a subclass listener can check which view was tapped.
        rightText = (TextView) findViewById(R.id.text_right);
        rightText.setText(rt);
        rightText.setVisibility(View.VISIBLE);
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        rightText.setOnClickListener(onClick);
    }

    /**
     * Unlike the other helpers, this one leaves the back arrow untouched, so it keeps whatever
     * visibility the layout gives it.
     */
    protected void setTitleWithRightImage(String title, int imgResId, View.OnClickListener onClick) {
        TextView titleView = (TextView) findViewById(R.id.activity_title);
        rightImage = (ImageView) findViewById(R.id.img_right);
        rightImage.setImageResource(imgResId);
        rightImage.setVisibility(View.VISIBLE);
        titleView.setText(TextUtils.isEmpty(title) ? getString(R.string.app_name) : title);
        rightImage.setOnClickListener(onClick);
    }

    protected MyApplication app;


    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the preference is read through newBase; the
        // activity's own context is not ready yet.
        String language = getSavedLanguage(newBase);
        super.attachBaseContext(LocaleUtils.wrapContext(newBase, language));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so views held by the input method manager are released as the
        // activity goes away.
        BaseActivity.clearInputMethodFocus(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps a pending loading toast from showing over the next screen.
        if (loadingToast != null) {
            loadingToast.cancel();
        }
    }

}
