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
     * Stores language when it is not null, then applies the stored language. The language is a
     * locale tag such as "de" or "pt_BR". Returns a context whose resources use it; the resources
     * of the given context are updated too.
     */
    @SuppressWarnings("deprecation")
    public static Context updateLanguage(Context context, String language) {
        SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        String key = context.getString(R.string.pref_key_language);
        if (language != null) {
            preferences.edit().putString(key, language).apply();
        } else {
            language = preferences.getString(key, "");
        }
        if (TextUtils.isEmpty(language)) {
            return context;
        }

        Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
