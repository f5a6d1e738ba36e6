/*
 * Pairs a language's display name with its Locale and a mutable enabled flag that starts false.
 */
package com.dallarex.fireplace.bean;

import java.util.Locale;

/**
 * One row of the language list.
 */
public class LanguageInfo {

    private final String name;
    private final Locale locale;
    private boolean enabled;

    public LanguageInfo(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
