package com.priralor.android.essentialpim.appwidget.activities;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.JobIntentService;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.ThemeManager.Theme;
import com.priralor.android.essentialpim.services.WidgetJobService;
import com.priralor.android.essentialpim.services.WidgetService;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.EList;

import java.util.ArrayList;
import java.util.Arrays;

public class ToDoWidgetConfigActivity  extends AppCompatActivity {

    /**
     * Every per-widget key begins with this prefix and the widget id, so several widgets share one
     * file without clashing; widget 42's transparency is stored under
     * "id_42_widget_pref_key_transparency".
     */
    private static final String WIDGET_ID_PREFIX = "id_";

    /**
     * File holding every widget's settings; the PREF_ constants below are key suffixes appended
     * after the prefix and id.
     */
    public static final String PREF_FILE_NAME = "todo_widget_preference";
    public static final String PREF_THEME = "_widget_pref_key_theme";
    public static final String PREF_TRANSPARENCY = "_widget_pref_key_transparency";
    public static final String PREF_SORT_BY = "_widget_pref_key_sort_by";
    public static final String PREF_LIST_ID = "_widget_pref_key_list_id";
    public static final String PREF_SHOW_COMPLETED = "_widget_pref_key_show_completed";
    public static final String PREF_BY_DUE_DATE = "_widget_pref_key_by_due_date";
    public static final String PREF_VIEW_TYPE = "_widget_pref_key_view_type";
    public static final String PREF_MAX_LINES = "_widget_pref_key_max_lines";
    /**
     * Used when a widget has no saved transparency; it must also appear in the transparency values
     * resource, because setupViews looks the current value up there to pick the spinner row.
     */
    public static final int DEFAULT_TRANSPARENCY = 20;
    public static final boolean DEFAULT_SHOW_COMPLETED = true;
    /**
     * Kept as a string because max lines are stored and matched as entries of the widget_max_lines
     * string array.
     */
    public static final String DEFAULT_MAX_LINES = "1";

    /**
     * Parallel lists filled in onCreate from the database: index i of listIds and of listTitles
     * describes the same task list, and the SparseBooleanArray helpers below rely on that pairing.
     */
    private ArrayList<Long> listIds;
    private ArrayList<String> listTitles;
    /**
     * Tables from spinner position to stored value, loaded from resources; a spinner's position
     * indexes straight into them.
     */
    private int[] transparencyValues;
    private String[] maxLinesValues;
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; onCreate finishes
     * early in that case.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Carries the widget id back to the caller; set with RESULT_CANCELED in onCreate and with
     * RESULT_OK in finishConfiguration.
     */
    private Intent resultIntent;

    /**
     * Working copies of the widget's settings: onCreate loads them, the views' listeners change
     * them, and savePrefs writes them out only on Save.
     */
    private String maxLines;
    private boolean showCompleted;
    private boolean byDueDate;
    private Theme theme;
    private int transparency;
    private int viewType;
    private String viewTypeLabel;
    /**
     * Package-private so SortCallback can write the chosen code and refresh the label after the
     * sort dialog closes.
     */
    TextView sortText;
    int sortBy;
    private TextView viewTypeText;


    /**
     * Turns a comma-separated id string into a map from index in listIds to whether that list is
     * selected. Pieces that are not numbers are skipped. With listIds [7, 5, 3], "3,7,x" gives {0:
     * true, 1: false, 2: true}. A null string gives null.
     */
    private SparseBooleanArray parseListIds(String listIdsString) {
        if (listIdsString != null) {
            String[] ids = listIdsString.split(",");
            ArrayList<Long> selectedIds = new ArrayList<>();
            // The size is only an initial capacity; the loop below gives every index of listIds an
            // entry, so keys run from 0 to size-1 with no gaps.
            SparseBooleanArray selectedTitles = new SparseBooleanArray(listIds.size());

            for (int i = 0; i < ids.length; i++) {
                try {
                    long listId = Long.parseLong(ids[i]);
                    selectedIds.add(listId);
                } catch (NumberFormatException e) {
                }
            }

            // Each index gets an explicit true or false, which keeps the map's size equal to
            // listIds.size() for the string builders below.
            for (int i = 0; i < listIds.size(); i++) {
                selectedTitles.put(i, selectedIds.contains(listIds.get(i)));
            }
            return selectedTitles;
        } else {
            return null;
        }
    }

    /**
     * Each call commits on its own, so every setting is on disk before onSaveClicked queues the
     * widget update.
     */
    private void savePrefs() {
        ToDoWidgetConfigActivity.savePref(this, appWidgetId, PREF_THEME, theme.getId());
        ToDoWidgetConfigActivity.savePref(this, appWidgetId, PREF_TRANSPARENCY, transparency);
        ToDoWidgetConfigActivity.savePref(this, appWidgetId, PREF_SORT_BY, sortBy);
        ToDoWidgetConfigActivity.savePref(this, appWidgetId, PREF_SHOW_COMPLETED, showCompleted);
        ToDoWidgetConfigActivity.savePref(this, appWidgetId, PREF_BY_DUE_DATE, byDueDate);
        ToDoWidgetConfigActivity.savePref(this, appWidgetId, PREF_VIEW_TYPE, viewType);
        ToDoWidgetConfigActivity.savePref(this, appWidgetId, PREF_MAX_LINES, maxLines);
    }

    /**
     * Names the codes that SortDialog stores and DBTasksHelper sorts by: 0 Google Tasks order,
     * 1 subject, 2 start, 3 due, 4 priority, 5 manual, 6 current list, 7 last modified. Negative
     * codes are the descending form of the matching positive field, so 3 is due date ▲ and -3 is
     * due date ▼. Codes 0, 5 and 6 have no direction and get a check mark. Unknown codes return
     * null.
     */
    final String getSortLabel(Context context, int field) {
        // Strings are looked up through the passed context on each call, so the labels follow that
        // context's language.
        String googleOrder = context.getString(R.string.google_tasks);
        String subject = context.getString(R.string.subject);
        String startDate = context.getString(R.string.start_date);
        String dueDate = context.getString(R.string.due_time);
        String priority = context.getString(R.string.priority);
        String manual = context.getString(R.string.manual);
        String currentList = context.getString(R.string.sync_current_list);
        String lastModified = context.getString(R.string.tasks);
        String checked = " \u2713";
        String ascending = " \u25b2";
        String descending = " \u25bc";
        switch (field) {
            case ToDoPreferenceFragment.SORT_BY_TIME_DESC:
                return lastModified + descending;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_DESC:
                return priority + descending;
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_DESC:
                return dueDate + descending;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_DESC:
                return startDate + descending;
            case ToDoPreferenceFragment.SORT_BY_TITLE_DESC:
                return subject + descending;
            case ToDoPreferenceFragment.SORT_BY_GOOGLE:
                return googleOrder + checked;
            case ToDoPreferenceFragment.SORT_BY_TITLE_ASC:
                return subject + ascending;
            case ToDoPreferenceFragment.SORT_BY_START_DATE_ASC:
                return startDate + ascending;
            case ToDoPreferenceFragment.SORT_BY_DUE_DATE_ASC:
                return dueDate + ascending;
            case ToDoPreferenceFragment.SORT_BY_PRIORITY_ASC:
                return priority + ascending;
            case ToDoPreferenceFragment.SORT_MANUALLY:
                return manual + checked;
            case ToDoPreferenceFragment.SORT_AS_IN_THE_APP:
                return currentList + checked;
            case ToDoPreferenceFragment.SORT_BY_TIME_ASC:
                return lastModified + ascending;
            default:
                return null;
        }
    }

    /**
     * The three loadPref overloads differ only in value type; the caller must use the type the key
     * was saved with, since SharedPreferences throws ClassCastException when a key holds another
     * type.
     */
    public static int loadPref(Context context, int widgetId, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getInt(WIDGET_ID_PREFIX + widgetId + key, defaultValue);
    }

    public static String loadPref(Context context, int widgetId, String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(WIDGET_ID_PREFIX + widgetId + key, defaultValue);
    }

    public static boolean loadPref(Context context, int widgetId, String key, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(WIDGET_ID_PREFIX + widgetId + key, defaultValue);
    }

    /**
     * commit writes to disk before returning, so a read made right after sees the new value.
     */
    public static void savePref(Context context, int widgetId, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putInt(WIDGET_ID_PREFIX + widgetId + key, value);
        editor.commit();
    }

    public static void savePref(Context context, int widgetId, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(WIDGET_ID_PREFIX + widgetId + key, value);
        editor.commit();
    }

    public static void savePref(Context context, int widgetId, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putBoolean(WIDGET_ID_PREFIX + widgetId + key, value);
        editor.commit();
    }

    /**
     * Inverse of parseListIds: joins the ids of selected indexes, each followed by a comma. With
     * listIds [7, 5, 3] and indexes 0 and 2 selected it returns "7,3,", which parseListIds reads
     * back because split drops the trailing empty piece. Nothing selected gives "" and null gives
     * null.
     */
    private String selectedIdsToString(SparseBooleanArray selected) {
        if (selected != null) {
            String locations = "";
            // Uses i both as position and as key, which holds because parseListIds fills keys 0 to
            // size-1.
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i)) {
                    locations += String.valueOf(listIds.get(i)) + ",";
                }
            }
            return locations;
        } else {
            return null;
        }
    }

    /**
     * Builds a readable summary of the selected titles separated by ", "; titles [Home, Work,
     * Shop] with indexes 0 and 2 selected give "Home, Shop". A null map gives null.
     */
    private String selectedTitlesToString(SparseBooleanArray selected) {
        if (selected != null) {
            String locations = "";
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i)) {
                    // The separator is added only once some text has been written, so no separator
                    // precedes the first title.
                    if (locations.length() > 0 && i > 0) {
                        locations += ", ";
                    }
                    locations += listTitles.get(i);
                }
            }
            return locations;
        } else {
            return null;
        }
    }



    /**
     * Complete the configuration, and show the widget.
     */
    private void finishConfiguration() {

        // Replaces the RESULT_CANCELED set in onCreate; resultIntent carries the id of the widget
        // being configured.
        setResult(RESULT_OK, resultIntent);

        //set flag about configuration
        String configured = String.format("appwidget%d_configured", appWidgetId);
        // The flag goes to the app-wide epim_preference file, not the widget file, under a key
        // such as "appwidget42_configured" for widget 42.
        getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                .edit()
                .putBoolean(configured, true)
                .commit();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WidgetJobService.updateJobState(getApplicationContext());
        } else {
            if (ToDoPreferenceFragment.googleAccountExist(this)) {
                startService(new Intent(this, WidgetService.class));
            }
        }
    }

    /**
     * Binds each control to its field and then selects the field's current value, so every field
     * must already be loaded. Listeners write the chosen value back into the fields; nothing is
     * saved until Save is pressed.
     */
    private void setupViews() {
        final Spinner themeSpinner = findViewById(R.id.theme_spinner);
        final Spinner transparencySpinner = findViewById(R.id.transparency_spinner);
        final Spinner maxLinesSpinner = findViewById(R.id.max_lines_spinner);
        viewTypeText = findViewById(R.id.txt_view_type);
        sortText = findViewById(R.id.txt_sort);
        final CheckBox showCompeted = findViewById(R.id.cb_show_completed);
        final Button saveButton = findViewById(R.id.button_save);
        final Button cancelButton = findViewById(R.id.button_cancel);

        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.theme_types));
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(aAdapter);
        // Theme ids and positions in the theme_types array are taken to match: the listener maps
        // position to theme, and setSelection maps theme back to position through getId.
        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                theme = Theme.valueOfID(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        themeSpinner.setSelection(theme.getId());

        aAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.widget_transparency_names));
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transparencySpinner.setAdapter(aAdapter);
        transparencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                transparency = transparencyValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // binarySearch finds the row holding the current transparency, which needs
        // widget_transparency_values in ascending order and containing that value; when the value
        // is absent it returns a negative number.
        transparencySpinner.setSelection(Arrays.binarySearch(transparencyValues, transparency));


        // Keeps a reference to the activity for AlertDialog.Builder, because inside the anonymous
        // listener this is the listener itself.
        final ToDoWidgetConfigActivity outer = this;

        viewTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("todo_preference",
                        Context.MODE_PRIVATE);
                int viewType = prefs.getInt("td_pref_key_view_type", ToDoPreferenceFragment.TREE_VIEW);
                boolean viewTypeByDueDate = prefs.getBoolean("td_pref_key_view_type_by_due_date", false);
                AlertDialog.Builder dialog = new AlertDialog.Builder(outer);
                dialog.setTitle(getString(R.string.txt_view_type));
                LayoutInflater inflater = getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.view_type_list, null);
                dialogView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // The by-due-date option starts from the widget's byDueDate and flips on each tap;
                // the field takes the box state only when a view type is picked or OK is pressed.
                final CheckedTextView byDueDate = dialogView.findViewById(R.id.by_due_date);
                byDueDate.setText(R.string.txt_by_due_date);
                byDueDate.setChecked(ToDoWidgetConfigActivity.this.byDueDate);
                byDueDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byDueDate.setChecked(!byDueDate.isChecked());
                    }
                });
                // Cancel only closes the dialog; a view type tapped before it has already been
                // written to the fields.
                dialog.setNegativeButton(getString(R.string.ab_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToDoWidgetConfigActivity.this.byDueDate = byDueDate.isChecked();
                    }
                });
                // Picking an item applies at once: it sets viewType, copies the box state and
                // updates the label. Only TREE_VIEW and CONSOLIDATED_VIEW change the label; any
                // other value keeps the previous one.
                dialog.setSingleChoiceItems(R.array.view_type_names, viewType, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToDoWidgetConfigActivity.this.viewType = which;
                        ToDoWidgetConfigActivity.this.byDueDate = byDueDate.isChecked();

                        if (ToDoWidgetConfigActivity.this.viewType == ToDoPreferenceFragment.TREE_VIEW) {
                            viewTypeLabel = getString(R.string.txt_list);
                        } else if (ToDoWidgetConfigActivity.this.viewType == ToDoPreferenceFragment.CONSOLIDATED_VIEW) {
                            viewTypeLabel = getString(R.string.txt_category);
                        }

                        viewTypeText.setText(viewTypeLabel);
                    }
                });
                dialog.setView(dialogView);
                dialog.show();
            }
        });
        // Same mapping as in the dialog; since onCreate starts viewTypeLabel as the list label, a
        // saved view type other than these two shows that label.
        if (viewType == ToDoPreferenceFragment.TREE_VIEW) {
            viewTypeLabel = getString(R.string.txt_list);
        } else if (viewType == ToDoPreferenceFragment.CONSOLIDATED_VIEW) {
            viewTypeLabel = getString(R.string.txt_category);
        }

        viewTypeText.setText(viewTypeLabel);

        // The activity is passed both as the owner of sortBy and sortText and as the Context for
        // string lookups.
        sortText.setOnClickListener(new SortClickListener(this, this));
        sortText.setText(getSortLabel(this, sortBy));

        // Registered before setChecked, so if the stored value differs from the box's initial
        // state the listener fires and writes the same value back.
        CompoundButton.OnCheckedChangeListener changeCompeletedListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showCompleted = isChecked;
            }
        };
        showCompeted.setOnCheckedChangeListener(changeCompeletedListener);
        showCompeted.setChecked(showCompleted);


        aAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.widget_max_lines));
        aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        maxLinesSpinner.setAdapter(aAdapter);
        maxLinesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                maxLines = maxLinesValues[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Looks the saved string up among the resource strings; binarySearch compares them as
        // strings, so the array must be sorted in that order for the lookup to land on the right
        // row.
        maxLinesSpinner.setSelection(Arrays.binarySearch(maxLinesValues, maxLines));

        saveButton.setOnClickListener(onSaveClick);
        // Closing without Save keeps the RESULT_CANCELED result set in onCreate.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void onSaveClicked(View view) {
        savePrefs();

        int[] ids = new int[] {appWidgetId};
        Intent res = new Intent();
        res.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        // 1000 is the job id; JobIntentService expects the same id for all work queued to one
        // service class.
        JobIntentService.enqueueWork(this, ToDoWidgetProvider.UpdateService.class, 1000, res);

        finishConfiguration();
        finish();
    }

    /**
     * A field initializer, so the listener exists before onCreate runs and setupViews can attach
     * it.
     */
    View.OnClickListener onSaveClick = this::onSaveClicked;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity uses it, so resource lookups such as the
        // labels in getSortLabel go through the context LanguageManager returns.
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the theme is in place before any view is inflated.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED in case the user backs out.
        setResult(RESULT_CANCELED);

        // Set the view layout resource to use.
        setContentView(R.layout.widget_todo_configuration);

        setTitle(R.string.txt_task_list);

        transparencyValues = getResources().getIntArray(R.array.widget_transparency_values);
        maxLinesValues = getResources().getStringArray(R.array.widget_max_lines);

        // Reads all task lists and splits them into listIds and listTitles in the order the
        // database returns them.
        ArrayList<EList> lists = DBTasksHelper.getInstance(this).getAllLists();
        listIds = new ArrayList<>();
        listTitles = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            listTitles.add(lists.get(i).getTitle());
            listIds.add(lists.get(i).getId());
        }

        // Find the widget id from the intent.
        Intent intent = getIntent();
        // A launch with no extras keeps appWidgetId invalid and ends in the early finish below.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Create a return intent, and
        // set the widget id inside
        resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Sets the cancelled result again, now with the widget id, so backing out from here on
        // returns that id.
        setResult(RESULT_CANCELED, resultIntent);

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        transparencyValues = getResources().getIntArray(R.array.widget_transparency_values);
        // The theme starts from the app-wide pref_theme setting, stored as a numeric string with
        // "0" as default; Integer.parseInt throws if that string is not a number.
        theme = Theme.valueOfID(
                Integer.parseInt(getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                        .getString(getString(R.string.pref_theme), "0")));
        // Each load falls back to its default for a widget never saved, so a fresh widget starts
        // with transparency 20, completed tasks shown, no due-date grouping, TREE_VIEW and one
        // line.
        transparency = loadPref(this, appWidgetId, PREF_TRANSPARENCY, DEFAULT_TRANSPARENCY);
        // Default sort code 6 is "current list" (see getSortLabel).
        sortBy = loadPref(this, appWidgetId, PREF_SORT_BY, ToDoPreferenceFragment.SORT_AS_IN_THE_APP);
        showCompleted = loadPref(this, appWidgetId, PREF_SHOW_COMPLETED, DEFAULT_SHOW_COMPLETED);
        // Default label until setupViews maps viewType to its own label.
        viewTypeLabel = getString(R.string.txt_list);
        byDueDate = loadPref(this, appWidgetId, PREF_BY_DUE_DATE, false);
        viewType = loadPref(this, appWidgetId, PREF_VIEW_TYPE, ToDoPreferenceFragment.TREE_VIEW);
        maxLines = loadPref(this, appWidgetId, PREF_MAX_LINES, DEFAULT_MAX_LINES);

        // Runs last because it reads every field loaded above.
        setupViews();
    }

    /**
     * Single-choice list adapter that draws only the row at checkedPosition as checked. getView
     * sets the state on every call because convertView may be a recycled row still showing an
     * older state.
     */
    private final class CheckableListAdapter extends ArrayAdapter<String> {
        private int checkedPosition;

        public CheckableListAdapter(Context context, int checked, String[] objects) {
            super(context, android.R.layout.simple_list_item_single_choice, objects);
            checkedPosition = checked;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ((CheckedTextView)view).setChecked(position == checkedPosition);
            return view;
        }
    }
}
