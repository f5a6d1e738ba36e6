/*
 * Builds a menu dialog anchored to the bottom of the screen, with an optional title, coloured rows
 * and a cancel button. Calls go in this order: the constructor reads the screen size, build()
 * inflates the layout and creates the dialog, addItem queues rows, addItems turns them into views,
 * and show() displays the dialog. setTitle, setCancelable and setCanceledOnTouchOutside use
 * objects that build() creates, so they must follow it. setTitle must also come before addItems,
 * because the title changes row backgrounds. A row click calls that row's listener with its
 * 1-based position and then dismisses the dialog.
 */
package com.dallarex.fireplace.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallarex.fireplace.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出菜单
 */
public class ActionSheet {

    /**
     * Row text colours; each hex string is parsed with Color.parseColor when a row is built.
     */
    public enum SheetColor {
        Orange("#f25a03"),
        Blue("#037BFF"),
        Red("#FD4A2E")
        ;

        private String hexValue;

        SheetColor(String hexValue) {
            this.hexValue = hexValue;
        }

        public String getHexValue() {
            return hexValue;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds a queued row's data until addItems turns it into a view.
     */
    public class SheetItem {
        String text;
        OnItemClickListener listener;
        SheetColor color;

        public SheetItem(String text, SheetColor color, OnItemClickListener listener) {
            this.text = text;
            this.color = color;
            this.listener = listener;
        }
    }

    private Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private ScrollView sLayoutContent;
    private LinearLayout lLayoutContent;
    private List<SheetItem> sheetItemList;
    private boolean hasTitle = false;
    /**
     * Screen size in pixels, read once in the constructor. The width sets the sheet's minimum
     * width, and half the height caps a long list.
     */
    private int screenWidth;
    private int screenHeight;

    public ActionSheet(Context context) {
        this.context = context;

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;
    }

    public ActionSheet build() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_actionsheet, null);

        // A minimum width of the full screen width, together with the window gravity below, makes
        // the sheet span the bottom edge.
        view.setMinimumWidth(screenWidth);

        // 获取自定义Dialog布局中的控件
        sLayoutContent = (ScrollView) view.findViewById(R.id.sLayout_content);
        lLayoutContent = (LinearLayout) view.findViewById(R.id.lLayout_content);
        txtTitle = (TextView) view.findViewById(R.id.txt_title);
        txtTitle.setTextSize(16);
        txtTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        // 取消按钮
        TextView txtCancel = (TextView) view.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // 定义Dialog布局和参数
        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();

        if (dialogWindow != null) {
            // Anchors the window at the bottom-left corner with zero offsets.
            dialogWindow.setGravity(Gravity.START | Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.x = 0; // 新位置X坐标
            lp.y = 0; // 新位置Y坐标
            dialogWindow.setAttributes(lp);
        }

        return this;
    }

    public ActionSheet setTitle(String title) {
        // hasTitle is read when rows are built, so it affects only rows made by a later addItems
        // call.
        hasTitle = true;
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(title);
        return this;
    }

    public ActionSheet addItem(String strItem, SheetColor color,
                                     OnItemClickListener listener) {
        // Rows are only queued here; no view exists until addItems.
        if (sheetItemList == null) {
            sheetItemList = new ArrayList<>();
        }
        sheetItemList.add(new SheetItem(strItem, color, listener));
        return this;
    }

    public ActionSheet setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheet setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    @SuppressWarnings("deprecation")
    private void inflateItemViews() {
        // 45 is in dp and is converted to pixels with rounding. For example, density 2.0 gives
        // 90.5, which the cast makes a 90 px row height.
        float marginPix = 45.0f;
        float marginDp = context.getResources().getDisplayMetrics().density
                * marginPix + 0.5f;
        int marginHeight = (int) marginDp;

        if (sheetItemList != null && sheetItemList.size() > 0) {
            int size = sheetItemList.size();

            // Seven or more rows fix the scroll view at half the screen height, for example 960 px
            // on a 1920 px screen, so the remaining rows scroll.
            if (size >= 7) {
                // 添加条目过多的时候控制高度
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) sLayoutContent
                        .getLayoutParams();
                params.height = screenHeight / 2;
                sLayoutContent.setLayoutParams(params);
            }

            // 循环添加条目
            for (int i = 1; i <= size; i++) {
                SheetItem sheetItem = sheetItemList.get(i - 1);
                final String strItem = sheetItem.text;
                final SheetColor color = sheetItem.color;
                final OnItemClickListener listener = sheetItem.listener;

                TextView textView = new TextView(context);
                textView.setText(strItem);
                textView.setTextSize(18);
                textView.setGravity(Gravity.CENTER);

                int backId;

                // 背景图片, 分单个菜单项目和多个菜单
                if (size == 1) {
                    if (hasTitle) {
                        backId = R.drawable.action_sheet_bottom_selector;
                    } else {
                        backId = R.drawable.action_sheet_single_selector;
                    }
                    textView.setBackgroundResource(backId);

                } else {
                    if (hasTitle) {
                        if (i >= 1 && i < size) {
                            backId = R.drawable.action_sheet_middle_selector;
                        } else {
                            backId = R.drawable.action_sheet_bottom_selector;
                        }

                        textView.setBackgroundResource(backId);

                    } else {
                        // 第一项
                        if (i == 1) {
                            backId = R.drawable.action_sheet_top_selector;
                            textView.setBackgroundResource(backId);
                        } else if (i < size) {
                            backId = R.drawable.action_sheet_middle_selector;
                            textView.setBackgroundResource(backId);
                        } else {
                            backId = R.drawable.action_sheet_bottom_selector;
                            textView.setBackgroundResource(backId);
                        }
                    }
                }

                // 字体颜色
                if (color == null) {
                    textView.setTextColor(Color.parseColor(SheetColor.Orange.getHexValue()));
                } else {
                    textView.setTextColor(Color.parseColor(color.getHexValue()));
                }

                // 高度
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, marginHeight);
                textView.setLayoutParams(params);
                // 点击事件
                final int position = i;
                textView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The listener runs before the dialog is dismissed.
                        listener.onItemClick(position);
                        dialog.dismiss();
                    }
                });
                lLayoutContent.addView(textView);
            }
        }
    }

    public void show() {
        dialog.show();
    }

    /**
     * Adds a view for every queued row to the content layout; build() must have run first.
     */
    public ActionSheet addItems() {
        inflateItemViews();
        return this;
    }
}
