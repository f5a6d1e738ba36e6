package com.dallarex.fireplace;

/**
 * Attribute arrays of the app's own views, in the index order that each view reads.
 */
public final class ThemeAttrs {

    public static final class Styleable {
        public static final int[] ItemSettingView = R.styleable.ItemSettingView;
    }
}
