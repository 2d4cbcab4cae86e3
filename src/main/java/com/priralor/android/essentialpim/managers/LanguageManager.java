package com.priralor.android.essentialpim.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.priralor.android.essentialpim.R;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (epim_preference) to a context. An empty choice
 * keeps the device language.
 */
public class LanguageManager {

    /**
     * With a language (a locale tag such as "de" or "pt_BR"), stores it and returns a context whose
     * resources use it; the given context keeps its language, so a caller can still read the old
     * translations. With null, applies the stored language to the resources of the given context
     * and returns a context that uses it.
     */
    @SuppressWarnings("deprecation")
    public static Context updateLanguage(Context context, String language) {
        SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String key = context.getString(R.string.pref_key_language);
        boolean apply = (language == null);
        if (apply) {
            language = preferences.getString(key, "");
        } else {
            preferences.edit().putString(key, language).apply();
        }
        if (TextUtils.isEmpty(language)) {
            return context;
        }

        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        if (apply) {
            Locale.setDefault(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context.createConfigurationContext(configuration);
    }
}
