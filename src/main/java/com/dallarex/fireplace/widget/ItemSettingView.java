/*
 * Settings row that inflates its layout into this FrameLayout and shows a label and a content
 * text. The label, hint text, colours, an optional content icon, the icon's padding and the
 * content text size come from XML attributes, and the setters change them later. The icon sits on
 * the left for Arabic, Persian and Urdu locales and on the right for any other language.
 */
package com.dallarex.fireplace.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dallarex.fireplace.R;

import java.util.Locale;

/**
 * 设置列表项
 */
public class ItemSettingView extends FrameLayout {

    private TextView labelView;
    private TextView contentView;

    public ItemSettingView(Context context) {
        this(context, null);
    }

    public ItemSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    public ItemSettingView(Context context, AttributeSet attrs) {
        // Every constructor comes here to inflate the layout; a defStyleAttr is not applied.
        super(context, attrs);
        View view = View.inflate(context, R.layout.item_setting_view, this);
        view.setBackgroundResource(R.drawable.selector_middle_setting);
        labelView = (TextView) view.findViewById(R.id.tv_label);
        contentView = (TextView) view.findViewById(R.id.tv_content);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ItemSettingView);
        if (a == null) {
            return;
        }
        // The padding defaults to 30 px and the text size to 50 px.
        CharSequence itemLabel = a.getText(R.styleable.ItemSettingView_itemLabel);
        CharSequence itemHint = a.getText(R.styleable.ItemSettingView_itemHint);
        Drawable itemDrawableRes = a.getDrawable(R.styleable.ItemSettingView_itemDrawable);
        float leftDrawablePadding = a.getDimension(R.styleable.ItemSettingView_itemDrawablePadding, 30.0f);
        // The size is read in pixels and applied with COMPLEX_UNIT_PX below, so it is not scaled a
        // second time.
        float itemTextSize = a.getDimensionPixelSize(R.styleable.ItemSettingView_itemHintSize, 50);

        // 内容右侧的图标
        if (itemDrawableRes != null) {
            // setCompoundDrawables draws with the bounds already on the drawable, so they are
            // first set to its minimum size.
            itemDrawableRes.setBounds(0, 0, itemDrawableRes.getMinimumWidth(), itemDrawableRes.getMinimumHeight());
            String locale = Locale.getDefault().getLanguage();
            if (locale.equals("ar") || locale.equals("fa") || locale.equals("ur")) {
                contentView.setCompoundDrawables(itemDrawableRes, null, null, null);
            } else {
                contentView.setCompoundDrawables(null, null, itemDrawableRes, null);
            }

            contentView.setCompoundDrawablePadding((int) leftDrawablePadding);
        }

        // A colour attribute left out of the XML falls back to the app colour given here.
        labelView.setTextColor(a.getColor(R.styleable.ItemSettingView_itemLabelColor, getResources().getColor(R.color.colorSettingItem)));
        contentView.setTextColor(a.getColor(R.styleable.ItemSettingView_itemHintColor, getResources().getColor(R.color.colorMediumGray)));
        labelView.setText(itemLabel);
        contentView.setText(itemHint);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
        contentView.setSelected(true);
        a.recycle();
    }

    /**
     * 获取内容
     */
    public String getContent() {
        return contentView.getText().toString();
    }

    /**
     * 获取标签内容
     */
    public String getLabelContent() {
        return labelView.getText().toString();
    }

    /**
     * 设置内容
     *
     * @param content 内容
     */
    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * 设置内容颜色
     *
     * @param color 颜色
     */
    public void setContentColor(int color) {
        contentView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        labelView.setEnabled(enabled);
        // Each call resets the label colour, replacing any itemLabelColor set in XML.
        labelView.setTextColor(enabled ? getResources().getColor(R.color
                .colorSettingItem) : getResources().getColor(R.color.colorMediumGray));
    }

    /**
     * 设置标签内容
     *
     * @param content 内容
     */
    public void setLabelContent(String content) {
        labelView.setText(content);
    }

    /**
     * 设置标签右侧的图标
     *
     * @param drawable 图标
     */
    public void setLabelDrawableEnd(Drawable drawable) {
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            labelView.setCompoundDrawables(null, null, drawable, null);
            // The padding of 10 is in pixels.
            labelView.setCompoundDrawablePadding(10);
        } else {
            labelView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * 设置内容右侧的图标
     *
     * @param drawable 图标
     */
    public void setTvContentDrawableEnd(Drawable drawable) {
        // Unlike setLabelDrawableEnd, this sets no bounds, so the caller must give the drawable
        // its bounds; null removes the icon.
        contentView.setCompoundDrawables(null, null, drawable, null);
    }
}
