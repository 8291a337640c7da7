package com.taldatec.wassalny_benha_driver.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Wraps a context in the app's chosen language and remembers that choice.
 */
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";
    private static final String DEFAULT_LANGUAGE = "ar";

    /**
     * Uses the remembered language, or Arabic when none was chosen.
     */
    public static Context onAttach(Context context) {
        String language = getPreferences(context).getString(SELECTED_LANGUAGE, DEFAULT_LANGUAGE);
        return setLocale(context, language);
    }

    public static Context onAttach(Context context, String language) {
        getPreferences(context).edit().putString(SELECTED_LANGUAGE, language).apply();
        return setLocale(context, language);
    }

    private static Context setLocale(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // setLocale also sets the layout direction, so Arabic lays out right to left.
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
