/*
 * Reads and writes single values in the private "settings" preferences file, choosing the int or
 * the string accessor from the runtime type of the value passed.
 */
package com.dallarex.fireplace.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the app's settings; get returns the stored value of the default's type,
 * an Integer or a String.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = preferences(context);
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        }
        // Any default that is not an Integer must be a String or null, or the cast throws.
        return sp.getString(key, (String) defaultValue);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Values that are not Integers are stored as text, so a Boolean becomes "true" and
            // null becomes "null".
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
