package com.priralor.android.todo.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.dialogs.LoginEPIMCloudDialog;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.receivers.AutoDeleteCompletedReceiver;
import com.priralor.android.todo.sync.AuthAsyncTask;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Set;

public class ToDoPreferenceFragment extends PreferenceFragmentCompat implements  Preference.OnPreferenceChangeListener, LoginEPIMCloudDialog.LoginDialogListener {

    /**
     * Request code checked in onRequestPermissionsResult; any other code is ignored there.
     */
    private static final int REQUEST_GET_ACCOUNTS_PERMISSION = 82;
    /**
     * Request code for the account chooser; onActivityResult also handles the literal codes 1
     * (auth recovery intents) and 0 (Play services error dialog).
     */
    static final int REQUEST_CHOOSE_ACCOUNT = 1000;

    // Intent extra info
    public static final String EXTRA_ACTION = "action";
    /**
     * When the host activity's intent carries this under EXTRA_ACTION, onResume switches sync on
     * as if the user had tapped it, then blanks the extra so it fires once.
     */
    public static final String ACTION_SELECT_SYNC_ACCOUNT = "perform_select_sync_account";

    // Parameters to shared preferences
    public static final String PREF_FILE_NAME = "todo_preference";

    /**
     * Holds one of the int SORT_ codes below; a successful sync sets it to SORT_BY_GOOGLE, and
     * switching sync off moves it back to SORT_BY_TITLE_ASC.
     */
    public static final String ORDER_BY = "td_pref_key_order_by";
    public static final String CURRENT_TREE = "td_pref_key_current_tree";
    /**
     * Written as 0 whenever the auto-delete interval changes.
     */
    public static final String TIME_DELETE_COMPLETED = "td_pref_key_time_delete_completed";
    /**
     * Written only when a sync finishes successfully and removed when sync is switched off;
     * googleAccountExist reads it.
     */
    public static final String GOOGLE_ACCOUNT = "td_pref_key_account";
    public static final String GOOGLE_SYNC_FLAG = "td_pref_key_google_sync_flag";
    public static final String SHOW_PRIORITY = "td_pref_show_priority_";
    public static final String HIDE_COMPLETED = "td_pref_key_hide_completed";
    public static final String VIEW_TYPE = "td_pref_key_view_type";
    public static final String VIEW_TYPE_BY_DUE_DATE = "td_pref_key_view_type_by_due_date";

    public static final String LAST_SYNC_DATE = "td_pref_key_last_sync_date";
    public static final String LAST_SYNC_STATE_CALDAV_TASK = "td_pref_key_last_sync_state_caldav";
    public static final String LAST_SYNC_DATE_CALDAV_TASK = "td_pref_key_last_sync_date_caldav";
    public static final String LAST_SYNC_DATE_CALDAV_TASK_ATTACH = "td_pref_key_last_sync_date_caldav_attach";
    public static final String LAST_SYNC_DATE_CALDAV_TASK_CLOUD_FILES = "td_pref_key_last_sync_date_caldav_cloud_files";
    public static final String LAST_SYNC_DATE_CALDAV_TASK_LISTS_FILES = "td_pref_key_last_sync_date_caldav_lists_files";
    public static final String LAST_SYNC_ACCOUNT = "td_pref_key_last_sync_account";

    public static final String EPIM_CLOUD_NAME = "td_pref_key_epim_cloud_name";
    public static final String EPIM_CLOUD_PASSWORD = "td_pref_key_epim_cloud_password";

    public static final String SEARCH_BY_TITLE = "td_pref_search_by_title";
    public static final String SEARCH_BY_NOTE = "td_pref_search_by_note";
    public static final String SEARCH_BY_CONTACT = "td_pref_search_by_contact";
    public static final String SEARCH_BY_LOCATION = "td_pref_search_by_location";
    public static final String SEARCH_BY_TAG = "td_pref_search_by_tag";
    public static final String SEARCH_BY_CUSTOM = "td_pref_search_by_custom";

    public static final int TREE_VIEW = 0;
    public static final int CONSOLIDATED_VIEW = 1;

    /**
     * A descending code is the negated ascending code, for example title 1 and -1 or time 7 and
     * -7; 0, 5 and 6 have no opposite.
     */
    public static final int SORT_BY_GOOGLE = 0;
    public static final int SORT_BY_TITLE_ASC = 1;
    public static final int SORT_BY_TITLE_DESC = -1;
    public static final int SORT_BY_START_DATE_ASC = 2;
    public static final int SORT_BY_START_DATE_DESC = -2;
    public static final int SORT_BY_DUE_DATE_ASC = 3;
    public static final int SORT_BY_DUE_DATE_DESC = -3;
    public static final int SORT_BY_PRIORITY_ASC = 4;
    public static final int SORT_BY_PRIORITY_DESC = -4;
    public static final int SORT_MANUALLY = 5;
    public static final int SORT_AS_IN_THE_APP = 6;
    public static final int SORT_BY_TIME_ASC = 7;
    public static final int SORT_BY_TIME_DESC = -7;

    private static final int DEFAULT_VALUE = 0;

    /**
     * Looked up in initPreferences, so they stay null until onCreatePreferences has run.
     */
    private CheckBoxPreference proCheckPreference;
    private SwitchPreferenceCompat accountSyncPreference;
    private ListPreference deleteCompletedPreference;
    private ListPreference orderByPreference;
    private CheckBoxPreference hideCompletedPreference;

    /**
     * Its selected account name mirrors the sync switch: loaded from GOOGLE_ACCOUNT at start, set
     * by the chooser, cleared on failure or when sync is switched off.
     */
    private GoogleAccountCredential credential;
    /**
     * processListener dismisses this and sets it to null when a task ends, and creates a new one
     * in onStart if none is showing.
     */
    private ProgressDialog progressDialog;
    private ProManager proManager;
    private final int viewType = CONSOLIDATED_VIEW;

    /**
     * Refreshes both to-do and calendar widgets, since task changes may show in either.
     */
    private void updateWidgets() {
        WidgetsManager.updateToDoWidgets(getActivity());
        WidgetsManager.updateCalendarWidgets(getActivity());
    }

    /**
     * Walks the sync setup a step at a time and is entered again after each step that leaves the
     * screen (cloud logout, permission grant, account pick). It stops at the first blocker: a
     * cloud login asks to disconnect, a missing permission asks for it or explains, no selected
     * account opens the chooser, and only with an account does it start the sync.
     */
    private void chooseAccount() {
        if (EPIMApplication.isLoggedCloud(getContext())) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.ep_cloud_use_epim_cloud_account_error)
                    .setNegativeButton(R.string.ep_cancel, this::onAccountDialogNegative)
                    .setPositiveButton(R.string.ep_disconnect, this::onCloudLogoutConfirmed)
                    .setOnCancelListener(di -> uncheckAccountSync())
                    .show();
            return;
        }

        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.GET_ACCOUNTS)) {
                showPermissionSnackbar();
                // Posted rather than called directly, because this runs inside the switch's change
                // listener; the switch applies its new checked state after the listener returns
                // true, which would undo an immediate uncheck.
                new Handler().post(this::uncheckAccountSync);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        REQUEST_GET_ACCOUNTS_PERMISSION);
            }
        } else {
            // An account is present when it was restored from preferences or was just picked in
            // the chooser, so the second pass through here goes straight to syncing.
            if (credential.getSelectedAccountName() != null) {
                trySyncData();
            } else {
                Intent intent = credential.newChooseAccountIntent();
                // Gives the chooser a theme hint that matches the app theme: 0 when the dark theme
                // is on, 1 otherwise, with overrideCustomTheme always 0.
                if (ThemeManager.isDarkTheme()) {
                    intent.putExtra("overrideTheme", 0);
                } else {
                    intent.putExtra("overrideTheme", 1);
                }
                intent.putExtra("overrideCustomTheme", 0);
                try {
                    startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
                } catch (ActivityNotFoundException e) {
                    // The empty listener only gives the indefinite snackbar an OK button that
                    // dismisses it.
                    Snackbar.make(getActivity().getWindow().getDecorView().getRootView(),
                            com.priralor.android.epim_lib.R.string.ep_no_activity_exception,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(com.priralor.android.epim_lib.R.string.ep_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).show();
                }
            }
        }
    }

    /**
     * The stored list value is a delay string; "0" means delete at once. With nothing stored the
     * default "-1" gives false, and a non-numeric value would throw NumberFormatException.
     */
    public static boolean deleteCompletedRightNow(Context context) {
        String time = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString(
                context.getString(R.string.td_pref_key_delete_completed), "-1");

        return Long.parseLong(time) == 0;
    }

    /**
     * True only for a non-empty stored account name, so an empty string counts as no account.
     */
    public static boolean googleAccountExist(Context context) {
        String googleAccountName = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getString(GOOGLE_ACCOUNT, null);
        return googleAccountName != null && googleAccountName.length() > 0;
    }

    /**
     * Confirms before deleting. Only when the helper reports that it deleted tasks does it
     * broadcast the content change, with contents_changed false, and refresh the widgets.
     */
    private void showDeleteCompletedDialog() {
        final Context context = getActivity();
        final AlertDialog dialog;

        dialog = new DeleteDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DBTasksHelper.getInstance(context).deleteCompletedTasks(false)) {
                    Intent intent = new Intent("todotree_content_changed");
                    intent.putExtra("contents_changed", false);
                    context.sendBroadcast(intent);
                    updateWidgets();
                }
            }
        });

        dialog.setMessage(getText(R.string.ep_dialog_delete_completed));
        dialog.show();
    }

    /**
     * Needs credential and proManager already set, as onCreatePreferences does.
     * initAccountPreference has to come before the listener is attached, because it assigns
     * accountSyncPreference.
     */
    private void initPreferences(String rootKey) {
        setPreferencesFromResource(R.xml.prefs, rootKey);
        initAccountPreference();

        accountSyncPreference.setOnPreferenceChangeListener(this);

        deleteCompletedPreference = (ListPreference) findPreference(getString(R.string.td_pref_key_delete_completed));
        deleteCompletedPreference.setOnPreferenceChangeListener(this);
        // The summary shows the label of the currently chosen entry rather than its stored value.
        deleteCompletedPreference.setSummary(deleteCompletedPreference.getEntry());

        orderByPreference = (ListPreference) findPreference(getString(R.string.td_pref_key_order_tasks));
        orderByPreference.setOnPreferenceChangeListener(this);
        orderByPreference.setSummary(orderByPreference.getEntry());

        proCheckPreference = (CheckBoxPreference) findPreference(
                getString(R.string.td_pref_key_view_only_current_tree));
        // Only non-pro users get the pro widget layout on this checkbox.
        if (!proManager.isPro()) {
            proCheckPreference.setWidgetLayoutResource(R.layout.pro_widget_prefs);
        }

        hideCompletedPreference = (CheckBoxPreference) findPreference(getString(R.string.td_pref_key_hide_completed));
        // Has its own handler, so onPreferenceChange never sees this checkbox.
        hideCompletedPreference.setOnPreferenceChangeListener(this::onHideCompletedChanged);
    }

    /**
     * The switch starts checked only when the credential holds a non-empty account name, so a null
     * or empty name shows sync as off with no summary.
     */
    private void initAccountPreference() {
        accountSyncPreference = (SwitchPreferenceCompat) findPreference(
                getString(R.string.td_pref_key_synchronization));
        accountSyncPreference.setSummary(credential.getSelectedAccountName());
        accountSyncPreference.setChecked(!TextUtils.isEmpty(credential.getSelectedAccountName()));
    }

    /**
     * Returns false when there is no active network at all, as well as when the active one is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A user-recoverable error shows Google's fix-it dialog and returns false; any other status
     * returns true only for SUCCESS.
     */
    private boolean checkPlayServices() {
        int connectionStatusCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getActivity());
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
            return false;
        } else {
            return connectionStatusCode == ConnectionResult.SUCCESS;
        }
    }

    /**
     * Negates the hide flag; nothing stored means completed tasks are shown.
     */
    public static boolean showCompleted(Context context) {
        return !context.getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(ToDoPreferenceFragment.HIDE_COMPLETED, false);
    }

    /**
     * Reads the column set from the shared "epim_preference" file. No stored set means true;
     * otherwise true only when it contains "1", so an empty set gives false.
     */
    public static boolean showIcon(Context context) {
        Set<String> visibleColumns = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE)
                .getStringSet(context.getString(R.string.pref_key_show_column), null);
        if (visibleColumns != null) {
            for (String column : visibleColumns) {
                if (column.equals("1")) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancel on the cloud-account dialog turns the sync switch back off.
     */
    private void onAccountDialogNegative(DialogInterface di, int i) {
        accountSyncPreference.setChecked(false);
    }

    /**
     * After removing the cloud account it runs chooseAccount again, so setup goes on to the
     * permission and account steps.
     */
    private void onCloudLogoutConfirmed(DialogInterface di, int i) {
        EPIMApplication.removeCloudAccount(getContext());
        chooseAccount();
    }

    private void uncheckAccountSync() {
        accountSyncPreference.setChecked(false);
    }

    /**
     * Broadcasts without a contents_changed extra and returns true, so the checkbox stores its new
     * value.
     */
    private boolean onHideCompletedChanged(Preference preference, Object newValue) {
        Intent intent = new Intent("todotree_content_changed");

        getActivity().sendBroadcast(intent);
        updateWidgets();
        return true;
    }

    /**
     * Starts the sync task with processListener, which later reports the result. With no network
     * it shows a toast and unchecks the switch, returning false.
     */
    private boolean trySyncData() {
        if (isNetworkAvailable()) {
            AuthAsyncTask.tryUpdateData(credential, processListener);
            return true;
        } else {
            Toast.makeText(getActivity(), R.string.td_network_not_available, Toast.LENGTH_SHORT).show();
            //uncheck auto sync preference
            if (accountSyncPreference != null) {
                accountSyncPreference.setChecked(false);
            }
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CHOOSE_ACCOUNT:
                // Without an OK result, data or extras the switch is turned off. The Account is
                // built from the chooser's name and type, and chooseAccount is then run again,
                // which now finds an account and syncs; a null name stops here.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
                    credential.setSelectedAccount(new Account(accountName, accountType));
                    if (accountName != null) {
                        chooseAccount();
                    }
                } else {
                    accountSyncPreference.setChecked(false);
                }
                break;
            // Set by processListener when a recoverable auth error sent the user to grant access;
            // OK tries the sync again.
            case 1:
                // authorization request
                if (resultCode == Activity.RESULT_OK) {
                    trySyncData();
                } else {
                    //uncheck auto sync preference
                    if (accountSyncPreference != null) {
                        accountSyncPreference.setChecked(false);
                    }
                }
                break;
            // Returned by the Play services error dialog; on failure the services are checked
            // again, which may show the dialog once more.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    trySyncData();
                } else {
                    checkPlayServices();
                }
                break;
        }
    }

    @Override
    public void onCancel() {
        // do nothing
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Keeps this instance across configuration changes, so credential, progressDialog and
        // processListener survive a rotation.
        setRetainInstance(true);
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);

        // The credential asks only for the Google Tasks scope, and starts with the account saved
        // after the last successful sync.
        credential = GoogleAccountCredential.usingOAuth2(getActivity(),
                Collections.singleton("https://www.googleapis.com/auth/tasks"));
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        credential.setSelectedAccountName(prefs.getString(GOOGLE_ACCOUNT, null));

        // Only prepared here; processListener.onStart shows its own dialog when a task starts.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.td_progress_dialog_message));
        progressDialog.setCanceledOnTouchOutside(false);

        proManager = ProManager.getInstanse(getActivity());

        initPreferences(rootKey);
    }

    @Override
    public void onDetach() {
        // Detaches the listener once the fragment leaves its activity, so task callbacks do not
        // touch a gone screen. A paused screen keeps it and so still gets the task's end; onResume
        // attaches it again after a configuration change if the task is still running.
        AuthAsyncTask.setProcessListener(null);
        super.onDetach();
    }

    @Override
    public void onLoginSet(String login, String password) {
        // do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Always returns true, so every change reaching this method is stored by the preference
     * itself. Turning the switch on starts chooseAccount; turning it off forgets the account and,
     * if the order was Google's, falls back to title ascending. Both ways drop the last sync date.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (accountSyncPreference.equals(preference)) {
            SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if ((Boolean) newValue) {
                chooseAccount();
            } else {
                editor.remove(GOOGLE_ACCOUNT);
                credential.setSelectedAccountName(null);
                accountSyncPreference.setSummary(null);
                // SORT_BY_TITLE_ASC is also the default here, so with no stored order nothing is
                // written.
                if (prefs.getInt(ORDER_BY, SORT_BY_TITLE_ASC) == SORT_BY_GOOGLE) {
                    editor.putInt(ORDER_BY, SORT_BY_TITLE_ASC);
                }
            }
            editor.remove(LAST_SYNC_DATE);
            editor.apply();
        } else if (deleteCompletedPreference.equals(preference)) {
            // Entry values are delays in milliseconds; summary and selected index are set by
            // looking the value up among the entries.
            String value = (String) newValue;
            deleteCompletedPreference.setSummary(
                    deleteCompletedPreference.getEntries()[deleteCompletedPreference.findIndexOfValue(value)]);
            deleteCompletedPreference.setValueIndex(deleteCompletedPreference.findIndexOfValue(value));

            SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(TIME_DELETE_COMPLETED, 0);
            editor.apply();

            AlarmManager mgr = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(getActivity(), AutoDeleteCompletedReceiver.class);
            // The same request code and target class give the same PendingIntent each time, so
            // cancel removes the alarm set by an earlier change before a new one is set.
            PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            mgr.cancel(pi);

            // For example "3600000" sets an alarm one hour from now, "0" asks to delete at once,
            // and a negative value only cancels the alarm.
            long delayValue = Long.parseLong(value);

            if (delayValue > 0) {
                mgr.set(AlarmManager.RTC_WAKEUP, new GregorianCalendar().getTimeInMillis() + delayValue, pi);
            } else if (delayValue == 0) {
                showDeleteCompletedDialog();
            }
        } else if (orderByPreference.equals(preference)) {
            String value = (String) newValue;

            if (!value.equals(orderByPreference.getSummary())) {
                orderByPreference.setSummary(
                        orderByPreference.getEntries()[orderByPreference.findIndexOfValue(value)]);
                orderByPreference.setValueIndex(orderByPreference.findIndexOfValue(value));
                // The tree, the due-date view and the widget sort by the int code, which the
                // entry values are.
                getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().putInt(ORDER_BY, Integer.parseInt(value)).apply();

                // The contents_changed false extra matches the broadcast sent after deleting
                // completed tasks.
                Intent intent = new Intent("todotree_content_changed");
                intent.putExtra("contents_changed", false);
                getActivity().sendBroadcast(intent);
                updateWidgets();
            }
        }

        return true;
    }

    /**
     * Opens the upgrade screen with request code 51.
     */
    public void onProClick(View v) {
        startActivityForResult(new Intent(getActivity(), UpgradeActivity.class), 51);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, counts as denied.
        if (requestCode == REQUEST_GET_ACCOUNTS_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseAccount();
            } else {
                accountSyncPreference.setChecked(false);
                showPermissionSnackbar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks the switch up under the screen keyed "PreferenceScreen"; a null along the way is
        // caught and the step is skipped.
        if (ACTION_SELECT_SYNC_ACCOUNT.equals(getActivity().getIntent().getStringExtra(EXTRA_ACTION))) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("PreferenceScreen");
            try {
                SwitchPreferenceCompat autoSync = (SwitchPreferenceCompat) preferenceScreen.findPreference(accountSyncPreference.getKey());
                autoSync.setChecked(true);
                // setChecked alone does not call the change listener, so it is called directly
                // with true to start chooseAccount.
                autoSync.getOnPreferenceChangeListener().onPreferenceChange(autoSync, true);

                // Blanking the extra stops the next resume from starting the flow again.
                getActivity().getIntent().putExtra(EXTRA_ACTION, "");
            } catch (NullPointerException ignore) {
            }
        }

        // After a rotation or a return to the screen the running task gets this listener again,
        // and onStart brings back the progress dialog.
        if (AuthAsyncTask.getAsyncStatus() != null && AuthAsyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            processListener.onStart();
            AuthAsyncTask.setProcessListener(processListener);
        }
    }

    /**
     * The Settings action opens this app's system details page, where the user can grant the
     * accounts permission that was refused.
     */
    void showPermissionSnackbar() {
        Snackbar.make(getView(), R.string.td_snack_message_accounts, Snackbar.LENGTH_LONG)
                .setAction(R.string.td_snack_message_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(
                                android.provider.Settings
                                        .ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }

    /**
     * Posted to the UI thread so task callbacks from another thread can call it; request code 0
     * sends the result to onActivityResult case 0.
     */
    void showPlayServicesErrorDialog(final int errorCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), 0);
                dialog.show();
            }
        });
    }

    /**
     * Receives AuthAsyncTask's callbacks: onStart when work begins, onStop with the result,
     * onCancelled with the last error. onDetach removes it and onResume sets it again.
     */
    private AuthAsyncTask.ProcessListener processListener = new AuthAsyncTask.ProcessListener() {
        @Override
        public void onCancelled(Exception lastError) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            accountSyncPreference.setChecked(false);
            accountSyncPreference.setSummary(null);
            credential.setSelectedAccountName(null);
            if (lastError != null) {
                if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) lastError).getConnectionStatusCode());
                } else if (lastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) lastError).getIntent(),
                            1);
                } else if(lastError instanceof UserRecoverableAuthException) {
                    startActivityForResult(
                            ((UserRecoverableAuthException) lastError).getIntent(),
                            1);
                } else {
                    String message = "AuthAsyncTask. The following error occurred:\n"
                            + lastError.getMessage();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onStart() {
            // Created only when none is showing, so repeated onStart calls do not stack dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.td_progress_dialog_message));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        public void onStop(Boolean successful) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (successful) {
                SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(GOOGLE_ACCOUNT, credential.getSelectedAccountName());
                editor.putInt(ORDER_BY, SORT_BY_GOOGLE);
                editor.apply();

                accountSyncPreference.setSummary(credential.getSelectedAccountName());
            } else {
                accountSyncPreference.setChecked(false);
                accountSyncPreference.setSummary(null);
                credential.setSelectedAccountName(null);
            }
        }
    };
}
