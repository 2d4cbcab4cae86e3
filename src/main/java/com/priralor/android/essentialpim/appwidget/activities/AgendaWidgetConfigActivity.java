/*
 * Configuration screen for one agenda widget. It takes the widget id from the launching intent and
 * loads that widget's saved timespan, transparency, show-today and show-completed values, with the
 * app-wide theme as the starting theme. The control listeners only change fields, and nothing is
 * stored until Done. Done writes every field, queues an update job for this widget, sets its
 * configured flag and returns RESULT_OK. Cancel, back or an invalid id leave RESULT_CANCELED in
 * place. The static savePref and loadPref overloads hold the per-widget key scheme and work from
 * any Context.
 */
package com.priralor.android.essentialpim.appwidget.activities;

import android.app.AlertDialog;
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
import com.priralor.android.epim_lib.dialogs.NumberDialog;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.providers.AgendaWidgetProvider;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.services.WidgetJobService;
import com.priralor.android.essentialpim.services.WidgetService;

import java.util.Arrays;

public class AgendaWidgetConfigActivity extends AppCompatActivity {

    /**
     * Keys are built as prefix + widget id + suffix. For example, widget 12's timespan is stored
     * under "id_12_widget_pref_key_timespan", so each widget's settings stay apart in one file.
     */
    private static final String keyPrefix = "id_";

    public static final String PREF_FILE_NAME = "agenda_widget_preference";
    public static final String PREF_THEME = "_widget_pref_key_theme";
    public static final String PREF_TIMESPAN = "_widget_pref_key_timespan";
    public static final String PREF_TRANSPARENCY = "_widget_pref_key_transparency";
    public static final String PREF_SHOW_TODAY = "_widget_pref_key_shw_today";
    public static final String PREF_SHOW_COMPLETED = "_widget_pref_key_show_completed";

    /**
     * loadPref returns these defaults when a widget has no stored value yet, as on its first
     * configuration.
     */
    public static final int DEFAULT_TIMESPAN = 60;
    public static final int DEFAULT_TRANSPARENCY = 20;
    public static final boolean DEFAULT_SHOW_TODAY = false;
    public static final boolean DEFAULT_SHOW_COMPLETED = true;

    private Button timespanButton;
    /**
     * Each entry matches the transparency text array at the same index, so a spinner position maps
     * straight to a stored number.
     */
    private int[] transparencyValues;
    private int timespan, transparency;
    private boolean showToday, showCompleted;
    private ThemeManager.Theme theme;

    /**
     * Holds the widget id for the host. The same intent goes back with both the canceled and the
     * OK result.
     */
    private Intent resultIntent;
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the chosen language before it is attached, so every resource
        // string this screen loads is localised.
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView, so the inflated views
        // pick it up.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);

        // установить дефолтный результат
        setResult(RESULT_CANCELED);
        setContentView(R.layout.appwidget_agenda_preferences);
        setTitle(R.string.ma_activity_label_settings);
        transparencyValues = getResources().getIntArray(R.array.widget_transparency_array_values);

        // извлечь ID конфигурируемого виджета из Intent, который вызвал Activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the extra is missing, the id stays invalid and the check below ends the screen.
            appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        resultIntent = new Intent();
        resultIntent.putExtra("appWidgetId", appWidgetId);
        // и отменить Activity, если ID неверен
        setResult(RESULT_CANCELED, resultIntent);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        // Получение общих настроек
        SharedPreferences sharedPref = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        // The global theme is stored as a numeric string, with "0" used when it is absent. The
        // per-widget PREF_THEME value is not read here, so the spinner always starts from the app
        // theme.
        theme = ThemeManager.Theme.valueOfID(Integer.parseInt(sharedPref.getString(getString(R.string.key_theme), "0")));

        // These reads use the key scheme of loadPref below, keyed by this widget's id.
        timespan = loadPref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_TIMESPAN, DEFAULT_TIMESPAN);
        transparency = loadPref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_TRANSPARENCY, DEFAULT_TRANSPARENCY);
        showToday = loadPref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_SHOW_TODAY, DEFAULT_SHOW_TODAY);
        showCompleted = loadPref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_SHOW_COMPLETED,
                DEFAULT_SHOW_COMPLETED);

        // Runs after every field is loaded, because setupViews uses those fields to set the
        // initial state of the controls.
        setupViews();
    }

    /**
     * For each control it registers the listener first and then sets the initial value. Because of
     * that order, the setter also fires the listener, which writes back the same value.
     */
    private void setupViews() {
        Spinner themeSpinner = findViewById(R.id.theme_spinner);
        timespanButton = findViewById(R.id.timespan_button);
        Spinner transparencySpinner = findViewById(R.id.transparency_spinner);
        Button doneButton = findViewById(R.id.done_button);
        Button cancelButton = findViewById(R.id.cancel_button);
        CheckBox showTodayCheck = findViewById(R.id.show_today_check);
        CheckBox showCompletedCheck = findViewById(R.id.show_completed_check);

        ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.themes_array_text));
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(themeAdapter);
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is used directly as the theme id, so the order of
                // themes_array_text must match the theme ids.
                theme = ThemeManager.Theme.valueOfID(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Selecting the current theme id makes the spinner report that item, which stores the same
        // theme again.
        themeSpinner.setSelection(theme.getId());

        showTodayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showToday = isChecked;
            }
        });
        showTodayCheck.setChecked(showToday);

        showCompletedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showCompleted = isChecked;
            }
        });
        showCompletedCheck.setChecked(showCompleted);

        // The text is the day count itself; for example, the default shows "60".
        timespanButton.setText("" + timespan);
        final AgendaWidgetConfigActivity activity = this;
        timespanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current value becomes the dialog's starting number.
                int timespan = AgendaWidgetConfigActivity.this.timespan;
                AlertDialog dialog = new NumberDialog(activity, new NumberDialog.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(View view, int value) {
                        // Both the label and the field are updated. The value is stored only when
                        // Done is pressed.
                        timespanButton.setText("" + value);
                        AgendaWidgetConfigActivity.this.timespan = value;
                    }
                }, timespan);
                // The colon in the label is replaced with a space so the title does not end in a
                // colon.
                dialog.setTitle(getString(R.string.ma_label_days_in_span).replace(':', ' '));
                dialog.show();
            }
        });

        ArrayAdapter<String> transparencyAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.widget_transparency_array_text));
        transparencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transparencySpinner.setAdapter(transparencyAdapter);
        transparencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Turns the chosen row into its numeric value through the matching values array.
                transparency = transparencyValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // binarySearch only finds the stored transparency if transparencyValues is sorted
        // ascending and contains that value.
        transparencySpinner.setSelection(Arrays.binarySearch(transparencyValues, transparency));

        doneButton.setOnClickListener(saveClickListener);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes with the RESULT_CANCELED already set in onCreate, so nothing is saved.
                finish();
            }
        });
    }

    /**
     * Created along with the activity instance, so it already exists when setupViews attaches it
     * to the Done button.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onDoneClicked(view);
        }
    };

    /**
     * The order matters. Settings are written first, so the values are in SharedPreferences memory
     * before the update job is queued. The result and the configured flag are then set before
     * finishing.
     */
    private void onDoneClicked(View view) {
        // Установить параметры

        savePreferences();

        // Обновить виджет
        int[] appWidgetIds = new int[]{appWidgetId};
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Job id 4000 identifies this work to JobIntentService; the month screen uses 3000.
        JobIntentService.enqueueWork(this, AgendaWidgetProvider.UpdateService.class, 4000, intent);

        completeConfiguration();

        finish();
    }

    private void savePreferences() {

        // The theme is stored as its integer id, not as the enum.
        savePref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_THEME, theme.getId());
        savePref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_TIMESPAN, timespan);
        savePref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_TRANSPARENCY, transparency);
        savePref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_SHOW_TODAY, showToday);
        savePref(AgendaWidgetConfigActivity.this, appWidgetId, PREF_SHOW_COMPLETED, showCompleted);
    }

    /**
     * Sets RESULT_OK, so the host keeps the widget. It also marks the widget configured, which
     * WidgetUtil.checkWidgetExist reads so the widget is not deleted. apply writes the flag to
     * disk asynchronously.
     */
    private void completeConfiguration() {
        // закрыть и уйти обратно к виджету
        setResult(RESULT_OK, resultIntent);
        String appWidgetCongif = String.format("appwidget%d_configured", appWidgetId);
        getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean(appWidgetCongif, true).apply();
        // On API 24 and newer, WidgetJobService.updateJobState runs. On older versions,
        // WidgetService is started only when googleAccountExist returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WidgetJobService.updateJobState(this.getApplicationContext());
        } else if (CalendarPreferenceFragment.googleAccountExist(this)) {
            this.startService(new Intent(this, WidgetService.class));
        }
    }

    /**
     * Each call opens its own editor and applies it, so savePreferences makes one apply per
     * setting.
     */
    public static void savePref(Context context, int appWidgetId, String pref, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(AgendaWidgetConfigActivity.PREF_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putInt(keyPrefix + appWidgetId + pref, value);
        prefs.apply();
    }

    /**
     * Uses the same key scheme for string values.
     */
    public static void savePref(Context context, int appWidgetId, String pref, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(AgendaWidgetConfigActivity.PREF_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putString(keyPrefix + appWidgetId + pref, value);
        prefs.apply();
    }

    /**
     * Uses the same key scheme for boolean values.
     */
    public static void savePref(Context context, int appWidgetId, String pref, boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(AgendaWidgetConfigActivity.PREF_FILE_NAME, MODE_PRIVATE).edit();
        prefs.putBoolean(keyPrefix + appWidgetId + pref, value);
        prefs.apply();
    }

    /**
     * Reads the key that savePref writes. If a key was stored with another type, SharedPreferences
     * throws ClassCastException.
     */
    public static int loadPref(Context context, int appWidgetId, String pref, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(AgendaWidgetConfigActivity.PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getInt(keyPrefix + appWidgetId + pref, defaultValue);
    }

    /**
     * Returns defaultValue when the widget has no string stored under this key.
     */
    public static String loadPref(Context context, int appWidgetId, String pref, String defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(AgendaWidgetConfigActivity.PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getString(keyPrefix + appWidgetId + pref, defaultValue);
    }

    /**
     * Returns defaultValue when the widget has no boolean stored under this key, for example
     * DEFAULT_SHOW_TODAY on first setup.
     */
    public static boolean loadPref(Context context, int appWidgetId, String pref, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(AgendaWidgetConfigActivity.PREF_FILE_NAME, MODE_PRIVATE);
        return prefs.getBoolean(keyPrefix + appWidgetId + pref, defaultValue);
    }
}
