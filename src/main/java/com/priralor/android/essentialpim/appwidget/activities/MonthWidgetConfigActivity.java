/*
 * Configuration screen for one month widget. It reads the widget id from EXTRA_APPWIDGET_ID and
 * loads that widget's saved show-weeks, transparency and show-completed values, with the app-wide
 * theme as the starting theme. The controls change only fields. Done writes them to
 * "month_widget_preference", queues an update job, marks the widget configured and returns
 * RESULT_OK. Cancel, back or an invalid id keep RESULT_CANCELED. The static savePref and loadPref
 * overloads use the same "id_" + widget id + suffix key scheme as the agenda screen, in a separate
 * file.
 */
package com.priralor.android.essentialpim.appwidget.activities;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.JobIntentService;

import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.providers.MonthWidgetProvider;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.services.WidgetJobService;
import com.priralor.android.essentialpim.services.WidgetService;

import java.util.Arrays;

public class MonthWidgetConfigActivity extends AppCompatActivity {

    /**
     * Keys are built as prefix + widget id + suffix. For example, widget 5's transparency is
     * stored under "id_5_widget_pref_key_transparency".
     */
    private static final String keyPrefix = "id_";

    public static final String PREF_FILE_NAME = "month_widget_preference";
    public static final String PREF_THEME = "_widget_pref_key_theme";
    public static final String PREF_SHOW_WEEKS = "_widget_pref_key_show_weeks";
    public static final String PREF_TRANSPARENCY = "_widget_pref_key_transparency";
    public static final String PREF_MAX_EVENTS_IN_DAY = "_widget_pref_key_max_events";
    public static final String PREF_SHOW_COMPLETED = "_widget_pref_key_show_completed";
    public static final String PREF_POSITION = "_widget_pref_key_position";

    /**
     * These values are returned by loadPref when a widget has no stored setting.
     */
    public static final int DEFAULT_EVENTS_IN_DAY = 4;
    public static final int DEFAULT_TRANSPARENCY = 20;
    public static final boolean DEFAULT_SHOW_WEEKS = false;
    public static final boolean DEFAULT_SHOW_COMPLETED = true;

    /**
     * Each entry matches the transparency text array at the same index, so a spinner position maps
     * straight to a stored number.
     */
    private int[] transparencyValues;
    private int appWidgetId, transparency;
    private boolean showWeeks, showCompleted;
    private ThemeManager.Theme theme;

    /**
     * Carries the widget id back to the host for both the canceled and the OK result.
     */
    private Intent resultIntent;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so the inflated layout uses it.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);

        // установить дефолтный результат
        setResult(RESULT_CANCELED);
        setContentView(R.layout.appwidget_month_preferences);
        setTitle(R.string.ma_activity_label_settings);
        transparencyValues = getResources().getIntArray(R.array.widget_transparency_array_values);

        // извлечь ID конфигурируемого виджета из Intent, который вызвал Activity
        Intent intent = getIntent();
        intent.getExtras();
        // When the extra is absent, the id is invalid and the screen finishes below.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // и отменить Activity, если ID неверен
        setResult(RESULT_CANCELED, resultIntent);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // Получение общих настроек
        SharedPreferences sharedPref = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        // Starts from the global theme setting, which is parsed from its numeric string with "0"
        // as the default, rather than from this widget's saved theme.
        theme = ThemeManager.Theme.valueOfID(Integer.parseInt(sharedPref.getString(getString(R.string.key_theme), "0")));

        showWeeks = loadPref(MonthWidgetConfigActivity.this, appWidgetId, PREF_SHOW_WEEKS, DEFAULT_SHOW_WEEKS);
        transparency = loadPref(MonthWidgetConfigActivity.this, appWidgetId, PREF_TRANSPARENCY, DEFAULT_TRANSPARENCY);
        showCompleted = loadPref(MonthWidgetConfigActivity.this, appWidgetId, PREF_SHOW_COMPLETED,
                DEFAULT_SHOW_COMPLETED);

        // Runs after all fields are loaded, because the controls are seeded from them.
        setupViews();
    }

    /**
     * For each control the listener is registered before its initial value is set, so seeding also
     * stores the same value through the listener.
     */
    private void setupViews() {
        Spinner themeSpinner = findViewById(R.id.theme_spinner);
        CheckBox showWeekCheck = findViewById(R.id.show_weeks_check);
        Spinner transparencySpinner = findViewById(R.id.transparency_spinner);
        Button doneButton = findViewById(R.id.done_button);
        Button cancelButton = findViewById(R.id.cancel_button);
        CheckBox showCompletedCheck = findViewById(R.id.show_completed_check);

        showWeekCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showWeeks = isChecked;
            }
        });
        showWeekCheck.setChecked(showWeeks);

        ArrayAdapter<String> transparencyAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.widget_transparency_array_text));
        transparencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transparencySpinner.setAdapter(transparencyAdapter);
        transparencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen row to its numeric transparency through the matching values
                // array.
                transparency = transparencyValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // binarySearch finds the stored value only if transparencyValues is ascending and contains
        // it.
        transparencySpinner.setSelection(Arrays.binarySearch(transparencyValues, transparency));

        showCompletedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showCompleted = isChecked;
            }
        });
        showCompletedCheck.setChecked(showCompleted);

        ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.themes_array_text));
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(themeAdapter);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is taken as the theme id, so the order of themes_array_text
                // must follow the theme ids.
                theme = ThemeManager.Theme.valueOfID(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // This selection fires onItemSelected, which stores the same theme again.
        themeSpinner.setSelection(theme.getId());

        doneButton.setOnClickListener(saveClickListener);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes with the canceled result set in onCreate; nothing is written.
                finish();
            }
        });
    }

    /**
     * Settings are saved before the update job is queued, so the new values are already in
     * SharedPreferences. The configured flag and RESULT_OK are set before finishing.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            savePreferences();

            // Обновить виджет
            int[] appWidgetIds = new int[]{appWidgetId};
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // Job id 3000 identifies this work to JobIntentService, separate from the agenda
            // screen's 4000.
            JobIntentService.enqueueWork(MonthWidgetConfigActivity.this, MonthWidgetProvider.UpdateService.class, 3000, intent);

            completeConfiguration();

            finish();
        }
    };

    /**
     * Sets RESULT_OK so the host keeps the widget. It writes the configured flag that
     * WidgetUtil.checkWidgetExist checks. commit writes it synchronously, unlike the agenda
     * screen's apply.
     */
    private void completeConfiguration() {
        // закрыть и уйти обратно к виджету
        setResult(RESULT_OK, resultIntent);
        String appWidgetCongif = String.format("appwidget%d_configured", appWidgetId);
        getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean(appWidgetCongif, true).commit();
        // On API 24 and newer, WidgetJobService.updateJobState runs. Earlier versions start
        // WidgetService only when googleAccountExist returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WidgetJobService.updateJobState(this.getApplicationContext());
        } else if (CalendarPreferenceFragment.googleAccountExist(this)) {
            this.startService(new Intent(this, WidgetService.class));
        }
    }

    private void savePreferences() {
        // The theme is stored as its integer id. Each of the four calls applies its own editor.
        savePref(MonthWidgetConfigActivity.this, appWidgetId, PREF_THEME, theme.getId());
        savePref(MonthWidgetConfigActivity.this, appWidgetId, PREF_SHOW_WEEKS, showWeeks);
        savePref(MonthWidgetConfigActivity.this, appWidgetId, PREF_TRANSPARENCY, transparency);
        savePref(MonthWidgetConfigActivity.this, appWidgetId, PREF_SHOW_COMPLETED, showCompleted);
    }

    /**
     * Writes an int under the widget-specific key and applies it asynchronously.
     */
    public static void savePref(Context context, int appWidgetId, String pref, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putInt(keyPrefix + appWidgetId + pref, value);
        prefs.apply();
    }

    /**
     * Writes a boolean under the same key scheme.
     */
    public static void savePref(Context context, int appWidgetId, String pref, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putBoolean(keyPrefix + appWidgetId + pref, value);
        prefs.apply();
    }

    /**
     * Reads the key savePref writes. A value stored with another type makes SharedPreferences
     * throw ClassCastException.
     */
    public static int loadPref(Context context, int appWidgetId, String pref, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getInt(keyPrefix + appWidgetId + pref, defaultValue);
    }

    /**
     * Returns defaultValue when no boolean is stored for this widget and suffix.
     */
    public static boolean loadPref(Context context, int appWidgetId, String pref, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getBoolean(keyPrefix + appWidgetId + pref, defaultValue);
    }
}
