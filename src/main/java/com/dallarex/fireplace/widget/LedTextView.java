/*
 * Text view that draws its text in a font loaded from the app's assets; every constructor applies
 * it, so views made from XML and from code look the same.
 */
package com.dallarex.fireplace.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.io.File;

public class LedTextView extends AppCompatTextView {

    private final static String fontPath = "fonts" + File.separator + "digital-7.ttf";

    public LedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    public LedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public LedTextView(Context context) {
        super(context);
        applyFont(context);
    }

    /**
     * 设置数码管的字体
     * @param context 上下文
     */
    private void applyFont(Context context) {
        // Each view creates its own Typeface from the asset; createFromAsset throws if the file
        // cannot be found.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        setTypeface(typeface);
    }
}
