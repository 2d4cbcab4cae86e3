/*
 * Builds the calendar settings screen from a preference XML, keeps its values in the calendar
 * preference file, and offers public static readers for some of those values. Turning the Google
 * sync switch on goes through chooseAccount. That method may first ask to drop a cloud login,
 * request the accounts permission, or launch the account chooser. The permission and chooser
 * results come back through onRequestPermissionsResult and onActivityResult and call chooseAccount
 * again, until an account name is set. updateAccountData then starts AuthAsyncTask. Its
 * processListener shows progress, stores the account and primary calendar id on success, and turns
 * the sync switch and its dependent entries off on failure; the listener is detached in onPause
 * and reattached in onResume while the task still runs.
 */
package com.priralor.android.calendar.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.priralor.android.calendar.DefaultDurationPreference;
import com.priralor.android.calendar.DefaultDurationPreferenceDialog;
import com.priralor.android.calendar.TimePreference;
import com.priralor.android.calendar.TimePreferenceDialog;
import com.priralor.android.calendar.activities.GoogleCalendarPreferenceActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.sync.AuthAsyncTask;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.GoogleCalendar;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.CategoryWithNone;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

/**
 * Registered as the change listener for every preference wired up in setupPreferences, so
 * onPreferenceChange tells them apart by comparing the changed preference with the stored fields.
 */
public class CalendarPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, LoginEPIMCloudDialog.LoginDialogListener {
    public static final String FRAGMENT_TAG = "calendar_settings_fragment";

    /**
     * Name of the private SharedPreferences file. onCreatePreferences points the preference
     * manager at it, so values edited on screen land in the same file that the static getters and
     * processListener read and write.
     */
    public static final String PREF_FILE_NAME = "calendar_preference";

    public static final String GOOGLE_SYNC_FLAG = "cl_pref_key_google_sync_flag";
    public static final String LAST_SYNC_DATE = "cl_pref_key_last_sync_date";
    public static final String LAST_SYNC_ACCOUNT = "cl_pref_key_last_sync_account";
    public static final String LAST_SYNC_CATEGORIES_FLAG = "cl_pref_key_last_sync_categories_flag";

    public static final String LAST_SYNC_STATE_CALDAV_EVENT = "cl_pref_key_last_sync_state_caldav";
    public static final String LAST_SYNC_DATE_CALDAV_EVENT = "cl_pref_key_last_sync_date_caldav";
    public static final String LAST_SYNC_DATE_CALDAV_EVENT_ATTACH = "cl_pref_key_last_sync_date_caldav_attach";
    public static final String LAST_SYNC_DATE_CALDAV_EVENT_CLOUD_FILES = "cl_pref_key_last_sync_date_caldav_cloud_files";

    public static final String TIME_SCALE_DAY = "cl_time_scale_day";
    public static final String TIME_SCALE_WEEK = "cl_time_scale_week";
    public static final String HIDE_EMPTY_TIME_SLOT = "cl_hide_empty_time_slot";
    /**
     * Holds the chosen Google account name. processListener.onStop writes it after a successful
     * update, onPreferenceChange removes it when the switch is turned off, and onCreatePreferences
     * reads it back into accountCredential.
     */
    public static final String GOOGLE_ACCOUNT = "cl_pref_key_account";
    public static final String HIDE_COMPLETED = "cl_pref_key_hide_completed";

    public static final String EPIM_CLOUD_NAME = "cl_pref_key_epim_cloud_name";
    public static final String EPIM_CLOUD_PASSWORD = "cl_pref_key_epim_cloud_password";

    public static final String SEARCH_BY_SUBJECT = "cl_pref_search_by_subject";
    public static final String SEARCH_BY_LOCATION = "cl_pref_search_by_location";
    public static final String SEARCH_BY_CONTACT = "cl_pref_search_by_contact";
    public static final String SEARCH_BY_NOTES = "cl_pref_search_by_notes";
    public static final String SEARCH_BY_TAG = "cl_pref_search_by_tag";

    /**
     * Result extra that onDestroyView sets to true when the first day of week differs from the
     * value seen at creation.
     */
    public static final String EXTRA_FIRST_DAY = "first_day_of_week";

    public static final String PREF_CURRENT_TAB = "cl_pref_key_current_tab";

    /**
     * Request code given to the Play services error dialog; onActivityResult retries the update on
     * RESULT_OK and checks Play services again otherwise.
     */
    static final int REQUEST_DEFAULT = 0;
    /**
     * Request code for the recovery intent carried by a user-recoverable auth exception; RESULT_OK
     * runs updateAccountData again.
     */
    static final int REQUEST_RECOVER_AUTH = 1;
    /**
     * Request code for the account chooser; a returned account name leads back into chooseAccount.
     */
    static final int REQUEST_CHOOSE_ACCOUNT = 1000;

    /**
     * Matched in onRequestPermissionsResult for the GET_ACCOUNTS request made in chooseAccount.
     */
    private static final int REQUEST_GET_ACCOUNTS_PERMISSION = 83;
    /**
     * Request code for the Google calendar settings screen; any result refreshes the sync status
     * summary.
     */
    private static final int REQUEST_GOOGLE_CALENDAR_SETTINGS = 31;
    private static final int REQUEST_UPGRADE = 51;

    /**
     * Id of the primary Google calendar, assigned only in processListener.onStop and read in
     * getSyncStatusSummary to leave that calendar out of the status check. It stays null until a
     * task has finished in this instance.
     */
    private volatile String primaryCalendarId;
    private CategoryRepository categoryRepository;

    private CheckBoxPreference syncCategoriesPreference;
    private SwitchPreferenceCompat syncAccountPreference;
    private Preference googleCalendarPreference;
    private CheckBoxPreference reminderPreference;
    private ListPreference firstDayOfWeekPreference;
    private ListPreference agendaFirstDayPreference;
    private ListPreference timeScalePreference;
    private DefaultDurationPreference defaultDurationPreference;
    private TimePreference reminderTimePreference;

    /**
     * OAuth2 credential for the calendar scope. Its selected account name is the in-memory sync
     * state that setupPreferences, chooseAccount, onPreferenceChange and the listener all read or
     * reset.
     */
    private GoogleAccountCredential accountCredential;

    /**
     * Progress dialog shared by the listener callbacks and onPause. It is set back to null
     * whenever it is dismissed, so onStart can tell whether one is already open.
     */
    private ProgressDialog progressDialog;

    /**
     * First day of week captured in onCreatePreferences, before the user can change it, and
     * compared in onDestroyView.
     */
    private int initialFirstDayOfWeek;
    private ProManager proManager;
    private SQLiteBaseObjectRepository<GoogleCalendar> googleCalendarRepository;

    /**
     * Callbacks from AuthAsyncTask, passed in updateAccountData and again in onResume while a task
     * is running; onPause sets the task's listener to null.
     */
    private AuthAsyncTask.ProcessListener processListener = new AuthAsyncTask.ProcessListener() {
        @Override
        public void onCancelled(Exception exception) {
            // The dialog is closed first, so a cancelled task never leaves it on screen, even when
            // the fragment is detached.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The UI reset only runs while an activity is attached, since dialogs, toasts and
            // activity launches below need one. Clearing the selected account name makes the next
            // switch-on open the chooser instead of retrying the same account.
            if (getActivity() != null) {
                syncAccountPreference.setChecked(false);
                syncAccountPreference.setSummary(null);
                accountCredential.setSelectedAccountName(null);
                syncCategoriesPreference.setEnabled(false);
                googleCalendarPreference.setEnabled(false);
                googleCalendarPreference.setSummary(null);

                if (exception != null) {
                    // Failures are routed by type. Play services problems get the error dialog,
                    // both kinds of recoverable auth error launch their own intent under
                    // REQUEST_RECOVER_AUTH, and anything else is shown as a long toast with the
                    // exception message.
                    if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                        GooglePlayServicesAvailabilityIOException e = (GooglePlayServicesAvailabilityIOException) exception;
                        showPlayServicesErrorDialog(e.getConnectionStatusCode());
                    } else if (exception instanceof UserRecoverableAuthIOException) {
                        UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) exception;
                        startActivityForResult(e.getIntent(), REQUEST_RECOVER_AUTH);
                    } else if (exception instanceof UserRecoverableAuthException) {
                        UserRecoverableAuthException e = (UserRecoverableAuthException) exception;
                        startActivityForResult(e.getIntent(), REQUEST_RECOVER_AUTH);
                    } else {
                        String errorMessage = "AuthAsyncTask. The following error occurred:\n" + exception.getMessage();
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        public void onStart() {
            // A dialog is only created when none is open, so repeated calls show a single dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(CalendarPreferenceFragment.this.getActivity());
                progressDialog.setMessage(getString(R.string.updating_google_data));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        public void onStop(Boolean result, String primaryCalendarKey) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The stored Google calendar list is cleared on every finish, whether or not the
            // update succeeded.
            googleCalendarRepository.deleteAll();
            // Assigned before branching, so a later getSyncStatusSummary compares categories
            // against the id from this run.
            primaryCalendarId = primaryCalendarKey;

            // On success the account name and primary calendar id are saved, so the next
            // onCreatePreferences restores the account and the checked switch. On failure the same
            // reset as a cancel is applied, but no message is shown.
            if (result) {
                SharedPreferences sharedPreferences =
                        CalendarPreferenceFragment.this.getActivity().getSharedPreferences(CalendarPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString(CalendarPreferenceFragment.GOOGLE_ACCOUNT, accountCredential.getSelectedAccountName());
                sharedPreferencesEditor.putString("PrimaryCalendarId", primaryCalendarId);
                sharedPreferencesEditor.apply();
                syncAccountPreference.setSummary(accountCredential.getSelectedAccountName());
            } else {
                syncAccountPreference.setChecked(false);
                syncAccountPreference.setSummary(null);
                syncCategoriesPreference.setEnabled(false);
                googleCalendarPreference.setEnabled(false);
                googleCalendarPreference.setSummary(null);
                accountCredential.setSelectedAccountName(null);
            }
        }
    };

    /**
     * Unchecks the switch and disables the dependent entries. Unlike the failure path, it leaves
     * the selected account name and the switch summary as they are.
     */
    private void resetAccountState() {
        syncAccountPreference.setChecked(false);
        syncCategoriesPreference.setEnabled(false);
        googleCalendarPreference.setEnabled(false);
        googleCalendarPreference.setSummary(null);
    }

    /**
     * Opens the per-calendar settings screen under REQUEST_GOOGLE_CALENDAR_SETTINGS. Returning
     * true marks the click as handled.
     */
    private boolean openGoogleCalendarSettings(Preference preference) {
        Intent intent = new Intent(getActivity(), GoogleCalendarPreferenceActivity.class);
        startActivityForResult(intent, REQUEST_GOOGLE_CALENDAR_SETTINGS);
        return true;
    }

    /**
     * Starts the update task and returns true when a network connection is active. Otherwise it
     * shows a toast, unchecks the switch, disables the dependent entries and returns false.
     */
    private boolean updateAccountData() {
        boolean result = false;
        if (isNetworkAvailable()) {
            AuthAsyncTask.tryUpdateData(getActivity(), accountCredential, processListener, getResources());
            result = true;
        } else {
            Toast.makeText(getActivity(), R.string.internet_connection_required, Toast.LENGTH_SHORT).show();
            if (syncAccountPreference != null) {
                syncAccountPreference.setChecked(false);
                syncCategoriesPreference.setEnabled(false);
                googleCalendarPreference.setEnabled(false);
                googleCalendarPreference.setSummary(null);
            }
        }
        return result;
    }

    /**
     * Google sync is started only when no EPIM cloud login is active. The confirm button
     * removes the cloud account and goes on to pick a Google account.
     */
    private void chooseAccount() {
        if (EPIMApplication.isLoggedCloud(getContext())) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.epim_cloud_login_warning)
                    .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                        onCloudLoginDeclined(dialog, which);
                    })
                    .setPositiveButton(R.string.log_out, (dialog, which) -> {
                        onCloudLoginConfirmed(dialog, which);
                    })
                    .show();
        } else {
            // The chooser needs GET_ACCOUNTS, so the permission is requested first. The answer
            // arrives in onRequestPermissionsResult, which calls chooseAccount again when the
            // permission is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager
                    .PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                    showPermissionRationale();
                    // The reset is posted rather than run here. chooseAccount is called from
                    // onPreferenceChange, which afterwards enables the dependent entries and
                    // returns true, and that would undo a direct reset; the posted reset runs
                    // after that handler has finished.
                    new Handler().post(() -> resetAccountState());
                } else {
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_GET_ACCOUNTS_PERMISSION);
                }
            } else {
                // An account that is already selected goes straight to the update task. Otherwise
                // the chooser is launched, and its pick comes back in onActivityResult under
                // REQUEST_CHOOSE_ACCOUNT.
                if (accountCredential.getSelectedAccountName() != null) {
                    updateAccountData();
                } else {
                    Intent intent = accountCredential.newChooseAccountIntent();
                    // The chooser intent gets theme extras whose values depend on whether the app
                    // is in dark theme.
                    if (ThemeManager.isDarkTheme()) {
                        intent.putExtra("overrideTheme", 0);
                    } else {
                        intent.putExtra("overrideTheme", 1);
                    }
                    intent.putExtra("overrideCustomTheme", 0);
                    // If no activity can handle the chooser, an indefinite snackbar reports it.
                    // Its OK action does nothing beyond the snackbar's own dismissal.
                    try {
                        startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
                    } catch (ActivityNotFoundException exception) {
                        Snackbar.make(getActivity().getWindow().getDecorView().getRootView(), R.string.message_no_or_broken_device_account, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.btn_ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    }
                }
            }
        }
    }

    /**
     * Reads the agenda start day, which is stored as a string, with "0" when the key is missing. A
     * stored string that is not an integer makes parseInt throw NumberFormatException.
     */
    public static int getFirstDayInWeekAgendaView(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return Integer.parseInt(sharedPreferences.getString(context.getString(R.string.key_selected_start_day), "0"));
    }

    /**
     * Returns a Calendar day-of-week constant. The default is the current locale's first day,
     * turned into a string, and any parsed value outside 1..7 falls back to that same locale day.
     * For example, a stored "9" returns 1 in a locale whose week starts on Sunday, while a stored
     * "2" is returned unchanged.
     */
    public static int getFirstDayOfWeek(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        int result = Integer.parseInt(sharedPreferences.getString(
                context.getString(R.string.key_first_day_of_week), GregorianCalendar.getInstance().getFirstDayOfWeek() + ""));
        if (result >= 1 && result <= 7)
            return result;
        else
            return GregorianCalendar.getInstance().getFirstDayOfWeek();
    }

    /**
     * True only when a non-empty name is stored under GOOGLE_ACCOUNT. processListener.onStop
     * writes that name after a successful update, and turning the switch off removes it.
     */
    public static boolean googleAccountExist(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        String accountName = sharedPreferences.getString(GOOGLE_ACCOUNT, null);

        return (accountName != null) && (accountName.length() > 0);
    }

    /**
     * Builds the summary for the Google calendars entry. Categories are read in position order,
     * filtered by CategoryWithNone(false) and CategoryDeleted(false).
     */
    private String getSyncStatusSummary() {
        List<Category> categories = categoryRepository.get("position ASC", SpecificationUtil.and(new CategoryWithNone(false), new CategoryDeleted(false)));
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(CalendarPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);

        boolean allSynced = true;
        for (Category category : categories) {
            // A category is checked when it comes from Google and is not the primary calendar, or
            // when it is local and category sync is on. The first checked category without sync
            // status ends the loop and selects the "selected calendars" text. An empty list, or no
            // checked category, gives the "all calendars" text.
            if ((category.fromGoogle() && !category.getGoogleId().equals(primaryCalendarId))
                    ||  (!category.fromGoogle() && syncCategoriesPreference.isChecked())) {
                if (!GoogleCalendarPreferenceFragment.getCategorySyncStatus(getActivity(), category)) {
                    allSynced = false;
                    break;
                }
            }
        }

        if (allSynced) {
            return getString(R.string.all_calendars_sync);
        } else {
            return getString(R.string.selected_calendars_sync);
        }
    }

    /**
     * Inverse of HIDE_COMPLETED, so a missing key means completed items are shown.
     */
    public static boolean showCompleted(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return !sharedPreferences.getBoolean(HIDE_COMPLETED, false);
    }

    /**
     * Reads a string set from the general app preference file, not the calendar file. With no
     * stored set the result is true. With a set, the result is true only when it contains "0", so
     * an empty set gives false.
     */
    public static boolean showIcon(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        Set<String> showElements = sharedPreferences.getStringSet(context.getString(R.string.key_show_icon), null);

        boolean result = true;
        if (showElements != null) {
            result = false;
            String showCase = "0";
            for (String element: showElements) {
                if (element.equals(showCase)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Order matters here. setupAccountSwitch assigns syncAccountPreference before its listener is
     * set. accountCredential must already hold the restored account name, because the switch state
     * and the enabled state of both dependent entries come from it.
     */
    private void setupPreferences(String rootKey) {
        addPreferencesFromResource(R.xml.pref_settings);
        setupAccountSwitch();
        syncAccountPreference.setOnPreferenceChangeListener(this);
        syncCategoriesPreference = (CheckBoxPreference) findPreference(getString(R.string.key_sync_categories));
        syncCategoriesPreference.setOnPreferenceChangeListener(this);
        syncCategoriesPreference.setEnabled(!TextUtils.isEmpty(accountCredential.getSelectedAccountName()));

        googleCalendarPreference = findPreference(getString(R.string.key_sync_categories_pref));
        googleCalendarPreference.setOnPreferenceClickListener(preference -> openGoogleCalendarSettings(preference));

        googleCalendarPreference.setEnabled(!TextUtils.isEmpty(accountCredential.getSelectedAccountName()));
        // The summary is only computed for an enabled entry, so no category query runs while no
        // account is selected.
        if (googleCalendarPreference.isEnabled()) {
            googleCalendarPreference.setSummary(getSyncStatusSummary());
        }

        reminderPreference = (CheckBoxPreference) findPreference(getString(R.string.key_show_calendar_reminders));
        // Users without pro see the pro widget layout on the reminder checkbox; its change
        // listener is registered either way.
        if (!proManager.isPro()) {
            reminderPreference.setWidgetLayoutResource(R.layout.pro_version_widget);
        }
        reminderPreference.setOnPreferenceChangeListener(this);

        firstDayOfWeekPreference = (ListPreference) findPreference(getString(R.string.key_first_day_of_week));
        firstDayOfWeekPreference.setOnPreferenceChangeListener(this);
        firstDayOfWeekPreference.setSummary(firstDayOfWeekPreference.getEntry());

        agendaFirstDayPreference = (ListPreference) findPreference(getString(R.string.key_selected_start_day));
        agendaFirstDayPreference.setOnPreferenceChangeListener(this);
        agendaFirstDayPreference.setSummary(agendaFirstDayPreference.getEntry());

        timeScalePreference = (ListPreference) findPreference(getResources().getString(R.string.key_time_scale));
        timeScalePreference.setOnPreferenceChangeListener(this);

        // An extra first entry for the hide label is placed before the array's entries, shifting
        // each of them by one; with three array entries the list shows four, and index 0 is hide.
        // getEntry and onPreferenceChange look entries up by the index of the value, so index i of
        // the values pairs with entry i of this shifted array.
        String[] entries = getResources().getStringArray(R.array.key_time_scales);
        CharSequence[] entryCharSequences = new CharSequence[entries.length + 1];
        entryCharSequences[0] = getString(R.string.hide);
        for (int i = 0; i < entries.length; i++) {
            entryCharSequences[i + 1] = entries[i];
        }
        timeScalePreference.setEntries(entryCharSequences);
        timeScalePreference.setSummary(timeScalePreference.getEntry());

        // The holiday and contact checkboxes have no branch of their own in onPreferenceChange and
        // fall through to the content-changed broadcast.
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.key_mark_holidays));
        pref.setOnPreferenceChangeListener(this);

        pref = (CheckBoxPreference) findPreference(getString(R.string.key_sync_contacts));
        pref.setOnPreferenceChangeListener(this);

        // The time and duration summaries come from their own getEntry. Their pickers are shown by
        // onDisplayPreferenceDialog rather than the default dialog.
        reminderTimePreference = (TimePreference) findPreference(getString(R.string.key_reminder_time));
        reminderTimePreference.setOnPreferenceChangeListener(this);
        reminderTimePreference.setSummary(reminderTimePreference.getEntry());

        defaultDurationPreference = (DefaultDurationPreference) findPreference(getString(R.string.key_default_duration));
        defaultDurationPreference.setOnPreferenceChangeListener(this);
        defaultDurationPreference.setSummary(defaultDurationPreference.getEntry());
    }

    /**
     * The switch shows the stored account name as its summary and is checked exactly when that
     * name is non-empty.
     */
    private void setupAccountSwitch() {
        syncAccountPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.key_sync_account));
        syncAccountPreference.setSummary(accountCredential.getSelectedAccountName());
        syncAccountPreference.setChecked(!TextUtils.isEmpty(accountCredential.getSelectedAccountName()));
    }

    //region Networking
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private static boolean isNetworkAvailableIn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns false after showing the resolution dialog for a recoverable error. Otherwise it
     * returns true only when Play services report SUCCESS.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            showPlayServicesErrorDialog(resultCode);
            return false;
        }
        return resultCode == ConnectionResult.SUCCESS;
    }
    //endregion

    private void onCloudLoginDeclined(DialogInterface dialog, int which) {
        // Keeps the cloud login and the Google account name as they are and only turns the sync UI
        // off.
        syncAccountPreference.setChecked(false);
        syncCategoriesPreference.setEnabled(false);
        googleCalendarPreference.setEnabled(false);
        googleCalendarPreference.setSummary(null);
    }

    /**
     * With the cloud account removed, the login check in chooseAccount fails, so the new call goes
     * on to the permission and account steps.
     */
    private void onCloudLoginConfirmed(DialogInterface dialog, int which) {
        EPIMApplication.removeCloudAccount(getContext());
        chooseAccount();
    }

    //region Events
    @Override
    public void onCancel() {
    }

    /**
     * Prepares the state that setupPreferences reads. setRetainInstance keeps this instance, with
     * its credential and listener, across configuration changes. The manager is pointed at
     * PREF_FILE_NAME so on-screen values use the file the static readers use, and the credential
     * gets the stored account name before any preference derives its state from it.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setRetainInstance(true);

        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
        accountCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton("https://www.googleapis.com/auth/calendar"));
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(CalendarPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
        accountCredential.setSelectedAccountName(sharedPreferences.getString(CalendarPreferenceFragment.GOOGLE_ACCOUNT, null));

        initialFirstDayOfWeek = CalendarPreferenceFragment.getFirstDayOfWeek(getActivity());
        proManager = ProManager.getInstanse(getActivity());
        categoryRepository = DBEpimHelper.getInstance(getActivity()).getCategoryRepository();
        googleCalendarRepository = DBEpimHelper.getInstance(getActivity()).getGoogleCalendarRepository();

        setupPreferences(rootKey);
    }

    /**
     * Reports a changed first day of week to the host activity as RESULT_OK with EXTRA_FIRST_DAY.
     * If the day is unchanged, the activity result is not touched.
     */
    @Override
    public void onDestroyView() {
        // check if first day of week changed, send result to calling activity
        if (getFirstDayOfWeek(getActivity()) != initialFirstDayOfWeek) {
            Intent result = new Intent();
            result.putExtra(EXTRA_FIRST_DAY, true);
            getActivity().setResult(Activity.RESULT_OK, result);
        }
        super.onDestroyView();
    }

    /**
     * TimePreference and DefaultDurationPreference get their own dialog fragments. The target
     * fragment lets the dialog find its preference through this fragment, and any other preference
     * type falls back to the default dialog handling.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment;
        if (preference instanceof TimePreference) {
            dialogFragment = TimePreferenceDialog.newInstance((TimePreference) preference);
        } else {
            dialogFragment = null;
        }
        if (preference instanceof DefaultDurationPreference) {
            dialogFragment = DefaultDurationPreferenceDialog.newInstance((DefaultDurationPreference) preference);
        }

        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), FRAGMENT_TAG);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onLoginSet(String cloudLogin, String cloudPassword) {
    }

    @Override
    public void onPause() {
        // Detaching stops task callbacks from reaching a paused fragment. onResume attaches the
        // listener again if the task is still running and shows the progress dialog again.
        AuthAsyncTask.setProcessListener(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    /**
     * Dispatches on which stored preference changed. Returning true in every case lets the
     * framework persist the new value after these steps, including checking or unchecking the
     * switch.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        if (syncAccountPreference.equals(preference)) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences(CalendarPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

            // Switching on starts account selection, then at once enables the dependent entries
            // and clears the Google ids stored on categories. If selection later fails, the
            // listener, the permission handler or onActivityResult turns these entries off again.
            if ((Boolean) o) {
                chooseAccount();
                syncCategoriesPreference.setEnabled(true);
                googleCalendarPreference.setEnabled(true);
                googleCalendarPreference.setSummary(getSyncStatusSummary());
                DBCalendarHelper.getInstance(getActivity()).clearCategoryGoogleId();
            } else {
                // Switching off forgets the account both in the preference file and in the
                // credential.
                sharedPreferencesEditor.remove(CalendarPreferenceFragment.GOOGLE_ACCOUNT);
                accountCredential.setSelectedAccountName(null);
                syncAccountPreference.setSummary(null);
                syncCategoriesPreference.setEnabled(false);
                googleCalendarPreference.setEnabled(false);
                googleCalendarPreference.setSummary(null);
            }
            // In both cases the last sync date is removed, so the next sync starts without one.
            sharedPreferencesEditor.remove(CalendarPreferenceFragment.LAST_SYNC_DATE);
            sharedPreferencesEditor.apply();
        } else if (firstDayOfWeekPreference.equals(preference)) {
            // The summary becomes the entry at the index of the new value; choosing the value at
            // index 2 shows entries[2]. setValueIndex stores the value before the framework does
            // the same.
            String newValue = (String) o;
            firstDayOfWeekPreference.setSummary(firstDayOfWeekPreference
                    .getEntries()[firstDayOfWeekPreference.findIndexOfValue(newValue)]);
            firstDayOfWeekPreference.setValueIndex(firstDayOfWeekPreference.findIndexOfValue(newValue));
        } else if (agendaFirstDayPreference.equals(preference)) {
            String newValue = (String) o;
            agendaFirstDayPreference.setSummary(agendaFirstDayPreference
                    .getEntries()[agendaFirstDayPreference.findIndexOfValue(newValue)]);
            agendaFirstDayPreference.setValueIndex(agendaFirstDayPreference.findIndexOfValue(newValue));
        }
        else if (timeScalePreference.equals(preference)) {
            String newValue = (String) o;
            timeScalePreference.setSummary(timeScalePreference.getEntries()[timeScalePreference.findIndexOfValue(newValue)]);
            timeScalePreference.setValueIndex(timeScalePreference.findIndexOfValue(newValue));
        } else if (syncCategoriesPreference.equals(preference)) {
            // do nothing
        } else if (reminderTimePreference.equals(preference)) {
            reminderTimePreference.setSummary(reminderTimePreference.getEntry());
        } else if (reminderPreference.equals(preference)) {
            Intent in = new Intent(getActivity(), ReminderReceiver.class);
            in.putExtra("operation", "0");
            getActivity().sendBroadcast(in);
        } else if (defaultDurationPreference.equals(preference)) {
            defaultDurationPreference.setSummary(defaultDurationPreference.getEntry());
        } else {
            Intent intent = new Intent("calendar_content_changed");
            intent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }

        return true;
    }

    public void onProClick(View v) {
        Intent intent = new Intent(getActivity(), UpgradeActivity.class);
        startActivityForResult(intent, REQUEST_UPGRADE);
    }

    /**
     * A granted permission calls chooseAccount again, which now passes the permission check. A
     * denial, or an empty result array when the request was interrupted, turns the sync UI off and
     * shows the snackbar that leads to app settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GET_ACCOUNTS_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chooseAccount();
                } else {
                    syncAccountPreference.setChecked(false);
                    syncCategoriesPreference.setEnabled(false);
                    googleCalendarPreference.setEnabled(false);
                    googleCalendarPreference.setSummary(null);

                    showPermissionRationale();
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A launching intent with action "perform_select_sync_account" acts as if the user turned
        // the switch on: it checks the switch and calls its change listener directly. The action
        // is then cleared so later resumes do not repeat it. A NullPointerException during the
        // lookup is caught, which leaves the action in place.
        if ("perform_select_sync_account".equals(getActivity().getIntent().getStringExtra("action"))) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("PreferenceScreen");
            try {
                SwitchPreferenceCompat preference = (SwitchPreferenceCompat) preferenceScreen.findPreference(syncAccountPreference.getKey());
                preference.setChecked(true);
                preference.getOnPreferenceChangeListener().onPreferenceChange(preference, true);
                getActivity().getIntent().putExtra("action", "");
            } catch (NullPointerException e) {
            }
        }

        // If an update task is still running from before a pause, the progress dialog is shown
        // again and the listener reattached, matching the detach in onPause.
        if (AuthAsyncTask.getAsyncStatus() != null && AuthAsyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            processListener.onStart();
            AuthAsyncTask.setProcessListener(processListener);
        }

        // The reminder time is reloaded and its summary refreshed on each resume.
        reminderTimePreference.update();
        reminderTimePreference.setSummary(reminderTimePreference.getEntry());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the Play services error dialog. Success retries the update, and anything
            // else checks Play services again, which may show the dialog again.
            case REQUEST_DEFAULT: {
                if (resultCode == Activity.RESULT_OK) {
                    updateAccountData();
                } else {
                    checkPlayServices();
                }
                break;
            }
            case REQUEST_RECOVER_AUTH: {
                if (resultCode == Activity.RESULT_OK) {
                    updateAccountData();
                } else {
                    if (syncAccountPreference != null) {
                        syncAccountPreference.setChecked(false);
                        syncCategoriesPreference.setEnabled(false);
                        googleCalendarPreference.setEnabled(false);
                        googleCalendarPreference.setSummary(null);
                    }
                }
                break;
            }
            // Stores the picked account in the credential. A non-null name then calls
            // chooseAccount, which now finds a selected account and starts the update. A cancel or
            // missing extras turns the sync UI off.
            case REQUEST_CHOOSE_ACCOUNT: {
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
                    accountCredential.setSelectedAccount(new Account(accountName, accountType));
                    if (accountName != null) {
                        chooseAccount();
                    }
                } else {
                    syncAccountPreference.setChecked(false);
                    syncCategoriesPreference.setEnabled(false);
                    googleCalendarPreference.setEnabled(false);
                    googleCalendarPreference.setSummary(null);
                }
                break;
            }
            // Refreshes the summary whatever the result code, because per-calendar sync choices
            // may have changed in that screen.
            case REQUEST_GOOGLE_CALENDAR_SETTINGS: {
                googleCalendarPreference.setSummary(getSyncStatusSummary());
            }
        }
    }

    /**
     * The snackbar offers a way to grant the accounts permission by hand after a denial, or when a
     * rationale is due.
     */
    void showPermissionRationale() {
        // Display a SnackBar with a button that opens the app settings.
        Snackbar.make(getView(), R.string.permission_required,
                Snackbar.LENGTH_LONG).setAction(R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package",
                                getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Runs through runOnUiThread, so the dialog is shown on the UI thread whichever thread calls.
     * The dialog's result comes back to onActivityResult as REQUEST_DEFAULT.
     */
    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog =
                        GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(),
                                REQUEST_DEFAULT);
                dialog.show();
            }
        });
    }
    //endregion
}
