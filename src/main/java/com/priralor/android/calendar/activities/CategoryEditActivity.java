/*
 * An Android screen that creates or edits one Category. It loads the category from the launching
 * intent or builds a blank one, shows its name, color, default flag and either a ringtone row or
 * notification-channel controls, and saves it through SaveCategoryTask on Done or Back. Across
 * configuration changes, RetainedState carries the working copy, its unchanged snapshot, the
 * changed flag and both background tasks, and onCreate reattaches the tasks to the new instance.
 * Deletion starts in confirmDelete, whose DeleteDialog hands control to DeleteClickListener; that
 * listener and its sub-listeners replace this activity's deletionTask. finish reports RESULT_OK
 * only when changed is set.
 */
package com.priralor.android.calendar.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.epim_lib.dialogs.ColorPickerDialog;
import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.todo.database.DBTasksHelper;

import nl.qbusict.cupboard.convert.EntityConverter;

public class CategoryEditActivity extends EpimActivity {

    public static final String ADD_CATEGORY = "add_category";
    public static final String EDIT_CATEGORY = "edit_category";
    /**
     * Intent extra key that onCreate compares with EDIT_CATEGORY; any other value opens the screen
     * in add mode.
     */
    public static final String OPERATION = "operation";
    /**
     * Extra holding the Parcelable Category to edit; it is read only in edit mode.
     */
    public static final String CATEGORY_OBJECT = "category_object";

    /**
     * An AsyncTask can execute once, so the Done handler replaces this task when it is no longer
     * PENDING.
     */
    private SaveCategoryTask saveTask;

    /**
     * Set when the edit differs from originalCategory, or when Done or Delete is chosen; finish
     * turns it into the result code.
     */
    private boolean changed;

    private boolean editMode;
    /**
     * Snapshot taken with Category.copy at creation; onBackPressed compares the working category
     * against it with equals.
     */
    private Category originalCategory;
    private Category category;

    private EditText nameEditText;
    private TextView ringtoneText;
    private TextView channelText;
    private Button colorButton;
    private CheckBox defaultCheckBox;
    private Button channelButton;
    private LinearLayout colorLayout;
    private ImageView colorImage;
    /**
     * Current ringtone as text: the category's own value, else the app's ringtone preference, else
     * the system default notification URI; the picker receives it as the existing selection.
     */
    private String ringtoneUri;

    /**
     * Request code that onActivityResult matches to recognise the ringtone picker's reply.
     */
    private static final int REQUEST_RINGTONE = 100;
    /**
     * Package-private so DeleteClickListener and its sub-listeners can read its isRunning flag and
     * replace it.
     */
    CategoriesManagerActivity.DeletionAsyncTask deletionTask;
    private InputMethodManager inputManager;

    /**
     * Bundle returned from onRetainCustomNonConfigurationInstance and read back in onCreate, so
     * the unsaved edit and any running task survive a rotation.
     */
    private class RetainedState {
        public RetainedState(Category category, Category originalCategory, boolean changed,
                             SaveCategoryTask saveTask, CategoriesManagerActivity.DeletionAsyncTask deletionTask) {
            this.category = category;
            this.originalCategory = originalCategory;
            this.changed = changed;
            this.saveTask = saveTask;
            this.deletionTask = deletionTask;
        }

        Category category;
        Category originalCategory;
        boolean changed;
        SaveCategoryTask saveTask;
        CategoriesManagerActivity.DeletionAsyncTask deletionTask;
    }

    /**
     * Must run before every emptiness check or save, because the category otherwise keeps its
     * earlier name; for example "  Work " becomes "Work", and a name of only spaces becomes empty
     * and is rejected.
     */
    private void updateCategoryName() {
        category.setText(nameEditText.getText().toString().trim());
    }

    private void hideKeyboard() {
        inputManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Writes the category on a worker thread, updates the default-category preference and the
     * notification channel, then toasts and finishes the activity. Its activity reference is
     * cleared by detach across a configuration change and set again by attach.
     */
    private class SaveCategoryTask extends AsyncTask<Category, Void, Void> {
        ProgressDialog progressDialog;
        private boolean makeDefault;

        CategoryEditActivity activity;

        /**
         * True from onPreExecute until onPostExecute; detach and onCreate read it to decide
         * whether a progress dialog exists or must be shown again.
         */
        private boolean running;

        /**
         * Runs on the UI thread against whichever activity is attached at that moment, which after
         * a rotation is the new instance.
         */
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            running = false;

            Toast.makeText(activity, R.string.toast_CategorySaved, Toast.LENGTH_SHORT).show();

            super.onPostExecute(result);
            activity.finish();
        }

        protected SaveCategoryTask(CategoryEditActivity activity) {
            this.attach(activity);
            this.running = false;
        }

        protected void onPreExecute() {
            running = true;
            this.showProgress();
            // The checkbox is read here on the UI thread so doInBackground never touches views.
            makeDefault = activity.defaultCheckBox.isChecked();
            super.onPreExecute();
        }

        /**
         * Builds a fresh non-cancelable dialog on the attached activity; onCreate calls it again
         * after a rotation because the old dialog belonged to the destroyed window.
         */
        public void showProgress() {
            if (activity != null) {
                progressDialog = new ProgressDialog(activity);
                String pdMessage;
                if (!activity.editMode) {
                    pdMessage = activity.getResources().getString(R.string.progress_AddCategory);
                } else {
                    pdMessage = activity.getResources().getString(R.string.progress_EditCategory);
                }
                progressDialog.setMessage(pdMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        protected Void doInBackground(Category... params) {
            // A category with an id is updated in place with a new lastChanged stamp, converted to
            // ContentValues by the cupboard converter; one without an id is inserted with put.
            if (params[0].getId() != null) {
                params[0].setLastChanged(System.currentTimeMillis());
                EntityConverter<Category> categoryConvertor = DBEpimHelper.cupboard.getEntityConverter(Category.class);
                final ContentValues values = new ContentValues();
                categoryConvertor.toValues(params[0], values);
                // Dropping google_id from the values leaves that column unchanged by the update.
                values.remove("google_id");
                DBEpimHelper.getInstance(activity).getCategoryRepository().update(values);
            } else {
                DBEpimHelper.getInstance(activity).getCategoryRepository().put(params[0]);
            }

            // Reads through the outer activity's preferences; -1 is the fallback when no default
            // id is stored.
            SharedPreferences preferences = getSharedPreferences("epim_preference", MODE_PRIVATE);
            Long defaultCategoryId = preferences.getLong("epim_pref_key_default_category_id", -1);
            // Uses the outer category field, the same object both callers pass as params[0].
            // Example: checked with id 7 stores 7; unchecked while the stored value is 7 resets it
            // to 0; unchecked with any other stored value leaves it alone.
            if (makeDefault) {
                preferences.edit().putLong("epim_pref_key_default_category_id", category.getId()).commit();
            } else if (defaultCategoryId.equals(category.getId())) {
                preferences.edit().putLong("epim_pref_key_default_category_id", 0l).commit();
            }

            // Notification channels exist only on Android 8.0 and later, so the refresh is limited
            // to those versions.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                EPIMApplication.updateCategoryNotificationChannel(getApplicationContext());
            }

            return null;
        }

        /**
         * The dialog is dismissed only while running, because only then has showProgress created
         * one; clearing activity keeps the retained task from holding the destroyed instance.
         */
        void detach() {
            if (running) {
                progressDialog.dismiss();
            }
            activity = null;
        }

        public void attach(CategoryEditActivity activity) {
            this.activity = activity;
        }

        public boolean isRunning() {
            return running;
        }

    }

    @Override
    public void finish() {
        // The caller gets RESULT_OK only when something was saved or deleted, so it can skip
        // reloading otherwise.
        setResult(changed ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    /**
     * Binds views and wires their listeners; onCreate must set category and editMode first, since
     * both are read here.
     */
    private void initViews() {
        final FrameLayout focusLayout = findViewById(R.id.focusLayout);

        nameEditText = findViewById(R.id.categoryNameEditText);
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });

        // An empty name, as in a new category, takes focus and opens the keyboard; otherwise focus
        // moves to focusLayout so the keyboard stays closed.
        if (category.getText().length() == 0) {
            nameEditText.requestFocus();
        } else {
            focusLayout.requestFocus();
        }

        colorImage = findViewById(R.id.categoryColorImageButton);
        colorLayout = findViewById(R.id.categoryLinearLayout);
        final CategoryEditActivity activity = this;
        colorButton = findViewById(R.id.categoryColorButton);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates the model and both views; the layout tint keeps the picked RGB with
                // alpha 80 of 255, about 31% opacity.
                ColorPickerDialog.OnColorChangedListener colorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void colorChanged(int color) {
                        category.setColor(color);
                        colorImage.setBackgroundColor(color);
                        colorLayout.setBackgroundColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
                        focusLayout.requestFocus();
                    }
                };

                Dialog dialog = new ColorPickerDialog(activity, colorChangedListener, category.getColor());
                dialog.setTitle(R.string.color_picker_title);
                dialog.show();
            }
        });

        ringtoneText = findViewById(R.id.ringtoneTextView);
        // On Android 8.0 and later, editing shows the channel text and channel-settings button and
        // hides the ringtone row, while adding shows both texts and hides the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelText = findViewById(R.id.txt_channel);
            channelButton = findViewById(R.id.channelButton);
            channelButton.setOnClickListener(this::openChannelSettings);
            if (editMode) {
                channelText.setVisibility(View.VISIBLE);
                ringtoneText.setVisibility(View.GONE);
                channelButton.setVisibility(View.VISIBLE);
            } else {
                channelText.setVisibility(View.VISIBLE);
                ringtoneText.setVisibility(View.VISIBLE);
                channelButton.setVisibility(View.GONE);
            }
        }

        // The checkbox is checked only when the stored default id equals this category's id.
        SharedPreferences preferences = getSharedPreferences("epim_preference", MODE_PRIVATE);
        Long defaultCategoryId = preferences.getLong("epim_pref_key_default_category_id", -1);
        defaultCheckBox = findViewById(R.id.defaultCheckBox);
        defaultCheckBox.setChecked(defaultCategoryId.equals(category.getId()));

        // A read-only category keeps its name, color and default flag; Done then just closes the
        // screen.
        if (category.isReadOnly()) {
            nameEditText.setEnabled(false);
            colorButton.setEnabled(false);
            defaultCheckBox.setEnabled(false);
        }

        // The ringtone row is filled only where it is in use: when adding, or on versions before
        // 8.0. getRingtone can return null, in which case the text keeps its layout value.
        if (!editMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ringtoneUri = category.getRingtone();
            if (TextUtils.isEmpty(ringtoneUri)) {
                ringtoneUri = preferences.getString(getString(R.string.epim_pref_key_notification_ringtone), Settings.System.DEFAULT_NOTIFICATION_URI.toString());
            }

            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUri));
            if (ringtone != null) {
                ringtoneText.setText(ringtone.getTitle(this));
            }
        }
    }

    /**
     * Opens the system settings for the notification channel whose id is this category's id as
     * text.
     */
    private void openChannelSettings(View view) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, category.getId().toString());
        startActivity(intent);
    }

    /**
     * The DeleteDialog's click goes to DeleteClickListener; this activity is passed twice, as the
     * activity whose deletionTask is replaced and as the one each new deletion task is built with.
     */
    private void confirmDelete(final long id, CharSequence text) {
        final DBTasksHelper taskHelper = DBTasksHelper.getInstance(this);
        final DBCalendarHelper calendarHelper = DBCalendarHelper.getInstance(this);

        DeleteDialog deleteDialog = new DeleteDialog(this,
                new DeleteClickListener(this, taskHelper, id, calendarHelper, this));

        // The category name fills the placeholder in the confirmation text.
        deleteDialog.setMessage(String.format(getResources().getString(R.string.dialog_text_DeleteCategory), text));
        deleteDialog.show();
    }

    /**
     * Pushes the model into the views, so it must follow initViews; the tint uses the same alpha
     * 80 as the color listener.
     */
    private void showCategory() {
        nameEditText.setText(category.getText());

        final int color = category.getColor();
        colorImage.setBackgroundColor(color);
        colorLayout.setBackgroundColor(Color.argb(80, Color.red(color), Color.green(color), Color.blue(color)));
    }

    @SuppressLint({"DefaultLocale", "InlinedApi"})
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // While the channel controls replace the ringtone row, results are ignored here; otherwise
        // a successful ringtone pick updates the text, ringtoneUri and the category, and a
        // cancelled pick changes nothing.
        if (editMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        } else if (requestCode == REQUEST_RINGTONE) {
            if (resultCode == RESULT_OK) {
                Uri ringtone = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // The picker returns no URI when the silent option is chosen, and that case only
                // shows an error toast.
                if (ringtone != null) {
                    Ringtone mRingtone = RingtoneManager.getRingtone(this, ringtone);
                    if (mRingtone != null) {
                        ringtoneText.setText(mRingtone.getTitle(this));
                    }
                    ringtoneUri = ringtone.toString();
                    category.setRingtone(ringtoneUri);
                } else {
                    Toast.makeText(this, R.string.ringtone_pick_error_description, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Trims the name, stays on the screen with a warning when it is empty, and saves only if
        // something changed; otherwise the normal back action closes the screen.
        hideKeyboard();
        updateCategoryName();

        if (TextUtils.isEmpty(category.getText())) {
            Toast.makeText(this, R.string.warning_EnterCategoryName, Toast.LENGTH_LONG).show();
        } else {

            if (!category.equals(originalCategory)) {
                changed = true;
            }

            if (changed) {
                // onPostExecute of the task finishes the activity, so back navigation completes
                // after the save.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the window being created.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categories_category_edit_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final Bundle extras = getIntent().getExtras();
        editMode = extras.getString(OPERATION).equals(EDIT_CATEGORY);
        if (editMode) {
            setTitle(R.string.title_EditCategory);
        } else {
            setTitle(R.string.title_AddCategory);
        }

        // Non-null only when the activity is recreated after a configuration change.
        final RetainedState retainedState = (RetainedState) getLastCustomNonConfigurationInstance();

        if (retainedState != null) {
            category = retainedState.category;
            originalCategory = retainedState.originalCategory;
            changed = retainedState.changed;
            saveTask = retainedState.saveTask;
            // Both tasks are pointed at the new instance, and any running one shows its dialog
            // again because the old dialog went with the destroyed window.
            saveTask.attach(this);
            if (saveTask.isRunning()) {
                saveTask.showProgress();
            }
            deletionTask = retainedState.deletionTask;
            deletionTask.attach(this);
            if (deletionTask.isRunning()) {
                deletionTask.showDialog();
            }
        } else {
            if (editMode) {
                category = extras.getParcelable(CATEGORY_OBJECT);
            } else {
                // A new category starts with an empty name and blue color.
                category = new Category(null, null, Color.BLUE, "", null,
                        false, false, true, true, 0L, 2, null, false, true);
                setTitle(R.string.title_AddCategory);
            }
            // A separate copy, so edits to category leave the snapshot that onBackPressed compares
            // against unchanged.
            originalCategory = Category.copy(category);

            changed = false;
            saveTask = new SaveCategoryTask(this);
            // Created unstarted so that deletionTask and its isRunning flag can be read before any
            // deletion starts.
            deletionTask = new CategoriesManagerActivity.DeletionAsyncTask(this, false, this.getApplicationContext());
        }

        initViews();
        showCategory();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.simple_activity_menu, menu);
        // The shared menu's delete item stays hidden on this screen.
        menu.findItem(R.id.menu_delete).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        hideKeyboard();
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_done) {
            if (category.isReadOnly()) {
                finish();
            } else {
                updateCategoryName();
                changed = true;

                if (TextUtils.isEmpty(category.getText())) {
                    Toast.makeText(this, R.string.warning_EnterCategoryName, Toast.LENGTH_LONG).show();
                } else {
                    if (saveTask.getStatus() != AsyncTask.Status.PENDING) {
                        saveTask.detach();
                        saveTask = new SaveCategoryTask(this);
                    }
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category);
                }
            }
        } else if (item.getItemId() == R.id.menu_cancel) {
            // Clearing changed makes finish return RESULT_CANCELED, and the unsaved edit is
            // dropped.
            changed = false;
            finish();
        } else if (item.getItemId() == R.id.menu_delete) {
            // A read-only or never-saved category, whose id is null, has nothing to delete, so the
            // screen just closes.
            if (category.isReadOnly() || category.getId() == null) {
                changed = false;
                finish();
            } else {
                changed = true;
                confirmDelete(category.getId(), category.getText());
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ringtone click listener exists only while resumed and only where the ringtone row is
        // used; onResume adds it back.
        if (editMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        } else {
            ringtoneText.setOnClickListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (editMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        } else {
            ringtoneText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker lists notification sounds with the current one preselected and
                    // offers silent and default entries; its reply reaches onActivityResult under
                    // REQUEST_RINGTONE.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone_select_dialog_title));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtoneUri));
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    startActivityForResult(intent, REQUEST_RINGTONE);
                }
            });
        }
    }

    @Override
    @Deprecated
    public Object onRetainCustomNonConfigurationInstance() {
        // The save task is detached first, dismissing its dialog, so it no longer refers to the
        // instance being destroyed.
        saveTask.detach();
        return (new RetainedState(category, originalCategory, changed, saveTask, deletionTask));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
