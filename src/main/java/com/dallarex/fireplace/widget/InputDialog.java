/*
 * Full-screen dialog with a title and a text field prefilled with the given content, created only
 * through showInputDialog. The layout is inflated in onCreate, which runs on the first show, after
 * the factory has set the fields. OK hands the trimmed text to the confirm listener and dismisses
 * the dialog, but refuses blank input with a toast. The close icon and cancellation through back
 * go to the cancel listener when one is set.
 */
package com.dallarex.fireplace.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallarex.fireplace.R;

/**
 * 输入框弹框
 */
public class InputDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private String title;
    private String content;
    private Button okButton;
    private ImageView cancelButton;
    private EditText inputField;
    private ConfirmListener confirmListener;
    private DialogCancelListener cancelListener;
    private boolean passwordMode;

    /**
     * 显示输入弹窗
     *
     * @param activity 上下文
     * @param title    标题
     * @param content  内容
     * @param listener 确认事件
     * @return InputDialog
     */
    public static InputDialog showInputDialog(Activity activity, String title,
                                              String content, ConfirmListener listener) {
        // The window is stretched to fill the screen. The dialog is shown only if a window exists,
        // but it is returned either way.
        InputDialog dialog = new InputDialog(activity, R.style.load_dialog, title, content);
        dialog.setConfirmListener(listener);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
            dialog.show();
        }
        return dialog;
    }

    private InputDialog(Context context, int theme, String title, String content) {
        super(context, theme);
        this.context = context;
        this.title = title;
        this.content = content;
    }

    /**
     * 设置按钮事件,不设置无效
     *
     * @param listener 事件
     */
    private void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_intput);
        // Outside taps cannot close the dialog, while back still cancels it, because
        // showInputDialog made it cancelable.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        okButton = (Button) findViewById(R.id.btn_ok);
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(title);
        cancelButton = (ImageView) findViewById(R.id.image_cancel);
        inputField = (EditText) findViewById(R.id.edit_input_content);
        inputField.setText(content);
        if (this.passwordMode)
            inputField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // For content shorter than 30 characters, the cursor moves to the end: 12 characters put
        // it at 12, while longer text keeps the default cursor. Any non-empty content then gets
        // focus, select-all on focus and a visible keyboard.
        if (!TextUtils.isEmpty(content)) {
            int size = content.length();
            if (size < 30) {
                inputField.setSelection(size);
            }
            focusInput();
        }

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // Fires when the dialog is cancelled, for example by the back key; a plain dismiss() does
        // not trigger it.
        this.setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancelled(InputDialog.this);
                }
            }
        });
    }

    /**
     * 选中输入框
     */
    private void focusInput() {
        inputField.setSelectAllOnFocus(true);
        inputField.setFocusable(true);
        inputField.setFocusableInTouchMode(true);
        inputField.requestFocus();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            // With no confirm listener, OK does nothing and the dialog stays open.
            if (confirmListener != null) {
                if (TextUtils.isEmpty(inputField.getText().toString().trim())) {
                    Toast.makeText(context, context.getString(R.string.tv_cannot_be_empty), Toast.LENGTH_SHORT).show();
                } else {
                    confirmListener.onConfirm(this, inputField.getText().toString().trim());
                    dismiss();
                }
            }
        } else if (v == cancelButton) {
            // A cancel listener takes over closing, so the dialog is left open for it to dismiss.
            if (this.cancelListener != null) {
                this.cancelListener.onCancelled(this);
                return;
            }
            dismiss();
        }
    }

    public interface ConfirmListener {
        void onConfirm(Dialog dialog, String inputContent);
    }

    public interface DialogCancelListener {
        void onCancelled(Dialog dialog);
    }
}
