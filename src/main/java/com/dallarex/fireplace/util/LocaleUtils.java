/*
 * Switches the app's language in one of two ways: by building a new Context from a copied
 * configuration, or by changing the Resources' configuration in place.
 */
package com.dallarex.fireplace.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The app's languages, in the order of R.array.language, and the switch between them.
 */
public class LocaleUtils {

    public static final ArrayList<Locale> supportedLocales =
            new ArrayList<>(Arrays.asList(Locale.ENGLISH, Locale.CHINESE));

    public static Context wrapContext(Context context, String language) {
        // Copying leaves the original context's configuration untouched; only the returned context
        // uses the new language.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

    public static void applyLocale(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // This changes the shared configuration object itself, so every user of these Resources
        // sees the new locale.
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
