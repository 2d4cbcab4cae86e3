/*
 * Lets the user configure one notes home-screen widget and stores that widget's settings in a
 * private SharedPreferences file, under keys unique to the widget. onCreate reads the widget id
 * from the launching intent. It then loads the theme from the app-wide preferences and the other
 * settings from stored or default values, and setupViews binds spinners and the sort label to the
 * fields theme, transparency, sortBy and maxLines. Saving writes those fields, enqueues a widget
 * update, marks the widget as configured and returns RESULT_OK. The load, save and delete helpers
 * are public static, so they can be called without an instance of the activity.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.JobIntentService;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.services.WidgetJobService;
import com.priralor.android.essentialpim.services.WidgetService;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;

import java.util.Arrays;

public class NotesWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Current choices: the spinners and the sort dialog edit them, and savePrefs writes them out.
     * theme is taken from the app-wide setting, not from this widget's stored value.
     */
    private ThemeManager.Theme theme;
    private int transparency;
    /**
     * Package-private so SortLabelClickListener and SortResultListener can read and replace it;
     * its values are the sort codes handled by getSortLabel.
     */
    int sortBy;
    private int maxLines;
    /**
     * Every stored key is PREF_PREFIX_KEY, then the widget id, then one of the suffixes below. For
     * example, widget 7 with PREF_THEME gives id_7_widget_pref_key_theme, so each widget gets its
     * own keys.
     */
    public static final String PREF_PREFIX_KEY = "id_";
    public static final int DEFAULT_TRANSPARENCY = 20;
    public static final String PREF_FILE_NAME = "notes_widget_preference";
    public static final String PREF_THEME = "_widget_pref_key_theme";
    public static final String PREF_TRANSPARENCY = "_widget_pref_key_transparency";
    public static final String PREF_SORT_BY = "_widget_pref_key_sort_by";
    public static final String PREF_MAX_LINES = "_widget_pref_key_max_lines";
    public static final String PREF_SELECTED_LIST_ID = "_widget_pref_key_selected_list)id";
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate finds EXTRA_APPWIDGET_ID in the intent extras.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Indexed by spinner position: transparencyValues[i] is the value for the i-th entry of
     * R.array.transparency, and maxLinesValues is the same array the max-lines spinner displays.
     */
    private int[] transparencyValues;
    private String[] maxLinesValues;
    /**
     * Package-private so SortResultListener can refresh its text after the dialog reports a new
     * order.
     */
    TextView sortLabel;

    /**
     * Positive codes 1, 2 and 3 (name, creation date, modification date) get an up triangle, and
     * their negatives get a down triangle. Codes 4 and 5 get a check mark, and any other code
     * returns null. For example, sortBy -2 gives the creation-date string followed by a down
     * triangle.
     */
    final String getSortLabel(Context context, int sortBy) {
        final String name = context.getString(R.string.sort_by_name);
        final String modificationDate = context.getString(R.string.sort_by_modification_date);
        final String creationDate = context.getString(R.string.sort_by_creation_date);
        final String selected = context.getString(R.string.sort_by_completion_state);
        final String files = context.getString(R.string.sort_by_files_count);
        switch (sortBy) {
            case 4:
                return selected + " ✓";
            case 5:
                return files + " ✓";
            case 1:
                return name + " \u25B2";
            case 2:
                return creationDate + " \u25B2";
            case 3:
                return modificationDate + " \u25B2";
            case -1:
                return name + " \u25BC";
            case -2:
                return creationDate + " \u25BC";
            case -3:
                return modificationDate + " \u25BC";
        }
        return null;
    }

    /**
     * Removes all five per-widget keys, including the selected list id that savePrefs does not
     * write; each removal goes through its own apply call.
     */
    public static void deleteConfig(Context context, int appWidgetID) {
        deletePref(context, appWidgetID, PREF_THEME);
        deletePref(context, appWidgetID, PREF_TRANSPARENCY);
        deletePref(context, appWidgetID, PREF_SORT_BY);
        deletePref(context, appWidgetID, PREF_MAX_LINES);
        deletePref(context, appWidgetID, PREF_SELECTED_LIST_ID);
    }

    public static void deletePref(Context context, int appWidgetID, String prefKey) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_PREFIX_KEY + appWidgetID + prefKey);
        editor.apply();
    }

    public static int loadMaxLinesPref(Context context, int appWidgetID) {
        return loadPref(context, appWidgetID, PREF_MAX_LINES, 2);
    }

    /**
     * The int and long overloads are chosen by the type of defaultValue. A read must use the same
     * type as the savePref overload that wrote the key, since SharedPreferences throws
     * ClassCastException when getInt meets a stored long or getLong meets a stored int.
     */
    public static int loadPref(Context context, int appWidgetID, String prefKey, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getInt(PREF_PREFIX_KEY + appWidgetID + prefKey, defaultValue);
    }

    public static long loadPref(Context context, int appWidgetID, String prefKey, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getLong(PREF_PREFIX_KEY + appWidgetID + prefKey, defaultValue);
    }

    public static long loadSelectedListIdPref(Context context, int appWidgetlID) {
        // The 0l literal selects the long overload of loadPref; 0 comes back when no list id has
        // been saved for this widget.
        return loadPref(context, appWidgetlID, PREF_SELECTED_LIST_ID, 0l);
    }

    public static int loadSortByPref(Context context, int appWidgetID) {
        // Without a saved value a widget sorts by code 5, which getSortLabel shows as the
        // files-count label with a check mark.
        return loadPref(context, appWidgetID, PREF_SORT_BY, 5);
    }

    public static int loadTransparencyPref(Context context, int appWidgetID) {
        return loadPref(context, appWidgetID, PREF_TRANSPARENCY, DEFAULT_TRANSPARENCY);
    }

    /**
     * Must run after onCreate has loaded the value arrays and fields: each listener maps a spinner
     * position to a value through those arrays, and each control is preset from the loaded fields.
     */
    private void setupViews() {
        // theme
        Spinner themeSpinner = findViewById(R.id.spinner_theme);
        sortLabel = findViewById(R.id.spinner_sorting);
        Button saveButton = findViewById(R.id.save_button);
        Button cancelButton = findViewById(R.id.cancel_button);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        getResources().getStringArray(R.array.theme));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(adapter);

        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                theme = ThemeManager.Theme.valueOfID(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });
        // Theme.valueOfID(position) in the listener and getId() here both treat the spinner
        // position as the theme id, so R.array.theme has to list themes in id order.
        themeSpinner.setSelection(theme.getId());

        // transparency
        Spinner transparencySpinner = findViewById(R.id.spinner_transparency);
        ArrayAdapter<String> transparencyAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        getResources().getStringArray(R.array.transparency));
        transparencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transparencySpinner.setAdapter(transparencyAdapter);

        transparencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                transparency = transparencyValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });
        // Arrays.binarySearch returns the position only when transparencyValues is sorted
        // ascending and contains the stored value. For example, values {0, 20, 40} with
        // transparency 20 select position 1.
        transparencySpinner.setSelection(Arrays.binarySearch(transparencyValues, transparency));

        // The activity is passed as both the activity and the context, so the dialog is built on
        // this activity's themed, localized context.
        sortLabel.setOnClickListener(new SortLabelClickListener(this, this));
        sortLabel.setText(getSortLabel(this, sortBy));

        // max count of lines
        Spinner maxLinesSpinner = findViewById(R.id.spinner_max_lines);
        ArrayAdapter<String> maxLinesAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                        getResources().getStringArray(R.array.lines_values));
        maxLinesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxLinesSpinner.setAdapter(maxLinesAdapter);

        maxLinesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                maxLines = Integer.parseInt(maxLinesValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });
        // maxLines is turned back into its string form for the search; binarySearch on strings
        // compares them lexicographically.
        maxLinesSpinner.setSelection(Arrays.binarySearch(maxLinesValues, String.valueOf(maxLines)));

        saveButton.setOnClickListener(mOnClickListener);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    View.OnClickListener mOnClickListener = view -> applyConfig(view);

    /**
     * Prefs are saved first so the update enqueued below reads the new settings from the same
     * preferences file.
     */
    private void applyConfig(View view) {
        savePrefs();

        Context context = getApplicationContext();

        Intent resultValue = new Intent();
        // The result intent carries the widget id back to the host together with RESULT_OK.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int[] appWidgetsId = new int[]{appWidgetId};
        Intent updateIntent = new Intent();
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetsId);
        // JobIntentService.enqueueWork needs one fixed job id per service class, here 2000; the
        // update intent lists only this widget's id.
        JobIntentService.enqueueWork(context, NotesWidgetProvider.UpdateWidgetService.class, 2000, updateIntent);

        // Flag in the app-wide epim_preference file; for example, widget 7 stores
        // appwidget7_configured = true.
        String key = String.format("appwidget%d_configured", appWidgetId);
        getSharedPreferences("epim_preference", MODE_PRIVATE).edit().putBoolean(key, true).apply();

        // From API 24 the widget job state is refreshed through WidgetJobService. On older
        // versions WidgetService is started only when NotesPreferenceFragment.googleAccountExist
        // reports an account.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WidgetJobService.updateJobState(getApplicationContext());
        } else if (NotesPreferenceFragment.googleAccountExist(context))
            startService(new Intent(context, WidgetService.class));
        setResult(RESULT_OK, resultValue);
        finish();
    }

    /**
     * Writes the four edited settings as ints; the selected list id is stored separately through
     * saveSelectedListIdPref.
     */
    private void savePrefs() {
        savePref(this, appWidgetId, PREF_THEME, theme.getId());
        savePref(this, appWidgetId, PREF_TRANSPARENCY, transparency);
        savePref(this, appWidgetId, PREF_SORT_BY, sortBy);
        savePref(this, appWidgetId, PREF_MAX_LINES, maxLines);
    }

    /**
     * The int and long overloads write with putInt and putLong. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    public static void savePref(Context context, int appWidgetID, String prefKey, int value) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_PREFIX_KEY + appWidgetID + prefKey, value);
        editor.apply();
    }

    public static void savePref(Context context, int appWidgetID, String prefKey, long value) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_PREFIX_KEY + appWidgetID + prefKey, value);
        editor.apply();
    }

    public static void saveSelectedListIdPref(Context context, int appWidgetID, long value) {
        savePref(context, appWidgetID, PREF_SELECTED_LIST_ID, value);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the result of LanguageManager.updateLanguage before the
        // activity uses it, so its resources resolve through that context.
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        // RESULT_CANCELED is set first, so backing out or the early exit below reports a cancelled
        // configuration to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.fragment_notes_widget_configure);
        setTitle(R.string.select_widget_configuration);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // Both arrays must be loaded before setupViews, whose listeners and initial selections
        // index into them.
        transparencyValues = getResources().getIntArray(R.array.transparency_values);
        maxLinesValues = getResources().getStringArray(R.array.lines_values);

        SharedPreferences settingsPreferences = getSharedPreferences("epim_preference", MODE_PRIVATE);
        String prefThemeLabel = getString(R.string.pref_key_theme);
        // The app-wide theme is stored as a numeric string with default "0"; a non-numeric value
        // makes Integer.parseInt throw.
        theme = ThemeManager.Theme.valueOfID(Integer.parseInt(
                settingsPreferences.getString(prefThemeLabel, "0")));
        transparency = loadTransparencyPref(this, appWidgetId);
        sortBy = loadSortByPref(this, appWidgetId);
        maxLines = loadMaxLinesPref(this, appWidgetId);

        setupViews();
    }
}
