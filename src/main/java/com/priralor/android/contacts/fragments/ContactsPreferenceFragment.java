/*
 * A settings screen for contacts, whose widgets persist into the "contacts_preference"
 * shared-preferences file, with a Google account sync switch and a local contacts sync checkbox.
 * Turning the switch on enters chooseAccount, which may pass through a cloud-account prompt, a
 * GET_ACCOUNTS request and the account picker before syncGoogleAccount starts AuthAsyncTask.
 * Activity and permission results come back through onActivityResult and
 * onRequestPermissionsResult, which call the same steps again. Toggling the checkbox creates or
 * deletes a system account after checking READ_CONTACTS and WRITE_CONTACTS, starting
 * ContactAccountExportTask on enable. The two listener fields drive the progress dialogs; onPause
 * detaches them and onResume reattaches them while a task still runs.
 */
package com.priralor.android.contacts.fragments;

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
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.EPIMAccountRepository;
import com.priralor.android.contacts.sync.AuthAsyncTask;
import com.priralor.android.contacts.sync.ContactAccountExportTask;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.Collections;
import java.util.Set;

/**
 * The fragment is its own change listener for both the account switch and the contacts checkbox,
 * and onPreferenceChange tells them apart by comparing the preference objects.
 */
public class ContactsPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Passed to setSharedPreferencesName, so the inflated widgets store their values here. The
     * code also opens the file directly with mode 0, which is Context.MODE_PRIVATE.
     */
    public static final String PREF_FILE_NAME = "contacts_preference";

    /**
     * Holds the chosen Google account name. It is written when authorization succeeds, removed
     * when the switch is turned off, and read in onCreatePreferences to restore the credential.
     */
    public static final String GOOGLE_ACCOUNT = "cl_pref_key_account";
    public static final String LAST_SYNC_ACCOUNT = "cl_pref_key_last_sync_account";
    public static final String LAST_SYNC_DATE = "cl_pref_key_last_sync_date";
    public static final String GOOGLE_SYNC_FLAG = "cl_pref_key_google_sync_flag";

    public static final String EPIM_CLOUD_NAME = "cl_pref_key_epim_cloud_name";
    public static final String EPIM_CLOUD_PASSWORD = "cl_pref_key_epim_cloud_password";

    public static final String LAST_SYNC_ACCOUNT_CARDDAV = "cl_pref_key_last_sync_account_carddav";
    public static final String LAST_SYNC_DATE_CARDDAV = "cl_pref_key_last_sync_date_carddav";
    public static final String LAST_SYNC_STATE_CARDDAV = "cl_pref_key_last_sync_state_carddav";
    public static final String ACCOUNT_SYNC_FLAG = "cl_pref_key_account_sync_flag";

    public static final String LAST_SYNC_DATE_CARDDAV_CLOUD_FILES = "cl_pref_key_last_sync_date_carddav_cloud_files";

    public static final String LAST_SYNC_DATE_CARDDAV_ATTACH = "cl_pref_key_last_sync_date_carddav_attach";
    public static final String LAST_SYNC_STATE_CARDDAV_ATTACH = "cl_pref_key_last_sync_state_carddav_attach";

    public static final String CURRENT_TAB = "cn_pref_key_current_tab";
    public static final String SORT_BY = "cn_pref_key_sort_by";
    public static final String GROUP_SORT_BY = "cn_pref_key_group_sort_by";

    public static final String SEARCH_BY_NAME = "cn_pref_key_search_by_name";
    public static final String SEARCH_BY_PHONE = "cn_pref_key_search_by_phone";
    public static final String SEARCH_BY_ADDRESS = "cn_pref_key_search_by_address";
    public static final String SEARCH_BY_COMPANY = "cn_pref_key_search_by_company";
    public static final String SEARCH_BY_INTERNET = "cn_pref_key_search_by_internet";
    public static final String SEARCH_BY_NOTES = "cn_pref_key_search_by_notes";
    public static final String SEARCH_BY_ADDITIONAL  = "cn_pref_key_search_by_additional";
    public static final String SEARCH_BY_ADDITIONAL_BASIC  = "cn_pref_key_search_by_additional_basic";
    public static final String SEARCH_BY_TAG  = "cn_pref_key_search_by_tag";

    public static final int SORT_BY_FIRST_NAME = 0;
    public static final int SORT_BY_LAST_NAME = 1;
    public static final int SORT_BY_COMPANY = 2;
    public static final int SORT_BY_LAST_CHANGE = 2;
    public static final int SORT_BY_TITLE = 0;
    public static final int SORT_MANUALLY = 1;

    /**
     * Activity request codes 0, 1 and 1003 select the branch in onActivityResult. Permission codes
     * 84, 1001 and 1002 select the branch in onRequestPermissionsResult. Each code is distinct
     * within the callback that reads it.
     */
    static final int REQUEST_PLAY_SERVICES = 0;
    static final int REQUEST_AUTHORIZATION = 1;
    static final int REQUEST_CHOOSE_ACCOUNT = 1003;
    private static final int REQUEST_GET_ACCOUNTS_PERMISSION = 84;
    public static final int PERMISSIONS_REQUEST_IMPORT_CONTACTS = 1000;
    public static final int PERMISSIONS_REQUEST_EXPORT_CONTACTS = 1001;
    public static final int PERMISSIONS_REQUEST_DELETE_SYSTEM_ACCOUNT = 1002;

    private EPIMAccountRepository accountRepository;
    /**
     * A non-null selected account name on this credential makes chooseAccount skip the picker and
     * go straight to syncing.
     */
    private GoogleAccountCredential accountCredential;
    /**
     * Assigned in hideGoogleSyncPreference, which initPreferences calls before any listener or
     * callback reads this field.
     */
    private SwitchPreferenceCompat accountSyncPreference;
    private CheckBoxPreference contactsSyncPreference;

    /**
     * Shows one progress dialog while the export task runs. onPause calls onStop directly to
     * dismiss it, and onResume calls onStart again if the task is still running.
     */
    private ContactAccountExportTask.ProcessListener exportListener = new ContactAccountExportTask.ProcessListener() {

        @Override
        public void onStart() {
            // The null check keeps onStart idempotent, so the task's own start and the onResume
            // replay never stack two dialogs.
            if(exportProgressDialog == null) {
                exportProgressDialog = new ProgressDialog(getActivity());
                exportProgressDialog.setMessage(getString(R.string.progress_export_data));
                exportProgressDialog.setCanceledOnTouchOutside(false);
                exportProgressDialog.show();
            }
        }

        @Override
        public void onStop() {
            if(exportProgressDialog != null) {
                exportProgressDialog.dismiss();
                exportProgressDialog = null;
            }
        }
    };
    private ProgressDialog exportProgressDialog;

    /**
     * onStop reports whether authorization succeeded and updates the switch and the stored account
     * to match. onCancelled resets the switch and sends a recoverable exception to the matching
     * recovery screen.
     */
    private AuthAsyncTask.ProcessListener authListener = new AuthAsyncTask.ProcessListener() {
        @Override
        public void onStart() {
            if (authProgressDialog == null) {
                authProgressDialog = new ProgressDialog(getActivity());
                authProgressDialog.setMessage(getString(R.string.error_loading_data));
                authProgressDialog.setCanceledOnTouchOutside(false);
                authProgressDialog.show();
            }
        }

        @Override
        public void onStop(Boolean result) {
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
                authProgressDialog = null;
            }

            // On success the name is shown as the summary and saved with commit(), which writes
            // synchronously. The next onCreatePreferences then restores it, and chooseAccount
            // syncs without the picker.
            if (result) {
                accountSyncPreference.setSummary(accountCredential.getSelectedAccountName());

                SharedPreferences preferences = getActivity().getSharedPreferences(PREF_FILE_NAME, 0);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(GOOGLE_ACCOUNT, accountCredential.getSelectedAccountName());
                editor.commit();
            } else {
                // if result is false, canceled start loading data from google contacts
                accountSyncPreference.setChecked(false);
                accountSyncPreference.setSummary(null);
                accountCredential.setSelectedAccountName(null);
                accountCredential.setSelectedAccountName(null);
            }
        }

        @Override
        public void onCancelled(Exception result) {
            if (authProgressDialog != null) {
                authProgressDialog.dismiss();
                authProgressDialog = null;
            }

            // The switch and credential are reset only while the fragment is attached to an
            // activity.
            if (getActivity() != null) {
                accountSyncPreference.setChecked(false);
                accountSyncPreference.setSummary(null);
                accountCredential.setSelectedAccountName(null);
            }

            // A Play Services availability error shows the error dialog, whose result returns as
            // REQUEST_PLAY_SERVICES. Either recoverable auth exception launches its consent intent
            // under REQUEST_AUTHORIZATION. onActivityResult retries the sync on RESULT_OK. Any
            // other exception type ends with the reset above.
            if (result != null) {
                if (result instanceof GooglePlayServicesAvailabilityIOException) {
                    GooglePlayServicesAvailabilityIOException availabilityException = (GooglePlayServicesAvailabilityIOException) result;
                    showPlayServicesErrorDialog(availabilityException.getConnectionStatusCode());
                } else if (result instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) result).getIntent(), REQUEST_AUTHORIZATION);
                } else if (result instanceof UserRecoverableAuthException) {
                    startActivityForResult(((UserRecoverableAuthException) result).getIntent(), REQUEST_AUTHORIZATION);
                }
            }
        }
    };
    private ProgressDialog authProgressDialog;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The instance survives configuration changes, so accountCredential keeps its value
        // across rotation.
        setRetainInstance(true);

        // Must come before initPreferences inflates the XML; otherwise the widgets would read and
        // write the default preferences file instead of contacts_preference.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);

        accountCredential = GoogleAccountCredential.usingOAuth2(
                getActivity(), Collections.singleton("https://www.google.com/m8/feeds/contacts/default/full"));

        SharedPreferences preferences = getActivity().getSharedPreferences(PREF_FILE_NAME, 0);
        // With no saved name this is null, so the first time the switch is enabled the flow goes
        // through the account picker.
        accountCredential.setSelectedAccountName(preferences.getString(GOOGLE_ACCOUNT, null));

        accountRepository = DBContactsHelper.getInstance(getActivity()).getEPIMAccountRepository();

        initPreferences();
    }

    /**
     * Reads a string set from the "epim_preference" file and returns true when no set is stored or
     * the set contains "3". Examples: null gives true, {"1","3"} gives true, {"1"} gives false,
     * and an empty set gives false.
     */
    public static boolean showIcon(Context activity) {
        SharedPreferences preference = activity.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        Set<String> keysSet = preference.getStringSet(activity.getString(R.string.pref_key_visible_properties), null);

        if (keysSet != null) {
            for (String s : keysSet) {
                if (s.equals("3")) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Opens the system details screen for this package, where permissions can be granted by hand.
     * The unused View parameter lets the method serve as a snackbar click listener through a
     * method reference.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void initPreferences() {
        addPreferencesFromResource(R.xml.contacts_list_preference_screen);

        // Must run before the next line, because it is the step that assigns
        // accountSyncPreference. The switch is hidden but keeps its listener, so onResume can
        // drive it programmatically.
        hideGoogleSyncPreference();

        accountSyncPreference.setOnPreferenceChangeListener(this);

        contactsSyncPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_key_sync_contacts));
        contactsSyncPreference.setOnPreferenceChangeListener(this);
    }

    private void hideGoogleSyncPreference() {
        accountSyncPreference = (SwitchPreferenceCompat)findPreference(getString(R.string.pref_key_sync_account));
        accountSyncPreference.setVisible(false);
    }

    /**
     * Returns true once the auth task has been asked to start. Without a connection it shows a
     * toast, unchecks the switch and returns false.
     */
    private boolean syncGoogleAccount() {
        if (isNetworkAvailable()) {
            AuthAsyncTask.tryUpdateData(getActivity(), accountCredential, authListener);
            return true;
        } else {
            Toast.makeText(
                    getActivity(),
                    R.string.error_internet_not_available,
                    Toast.LENGTH_SHORT).show();
            if(accountSyncPreference != null) {
                accountSyncPreference.setChecked(false);
            }
            return false;
        }
    }

    /**
     * An active network that reports itself connected gives true. No active network, for example
     * in airplane mode, yields null and gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnected()) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-recoverable status shows the fix-up
     * dialog again and returns false, and any other failure returns false without UI.
     */
    private boolean checkPlayServices() {
        boolean result = false;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            showPlayServicesErrorDialog(status);
        } else if (status == ConnectionResult.SUCCESS) {
            result = true;
        }
        return result;
    }

    private void onChooseAccountCancelled(DialogInterface dialog, int which) {
        accountSyncPreference.setChecked(false);
    }

    /**
     * Removes the logged-in cloud account, then runs chooseAccount again from the top.
     */
    private void onRemoveCloudAccountConfirmed(DialogInterface dialog, int which) {
        EPIMApplication.removeCloudAccount(getContext());
        chooseAccount();
    }

    /**
     * This is the re-entrant hub of the account flow. It is called from the switch, from the
     * GET_ACCOUNTS grant, from the picker result and after cloud removal, and each call repeats
     * the cloud check, the permission check and the selected-name check in that order.
     */
    private void chooseAccount() {
        // While a cloud account is logged in, Google sync is not started. "Not now" unchecks the
        // switch, and "Turn off" removes the cloud account and goes on to the account choice.
        if(EPIMApplication.isLoggedCloud(getContext())) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.pref_cloud_sync_summary)
                    .setNegativeButton(R.string.not_now, (dialog, which) -> onChooseAccountCancelled(dialog, which))
                    .setPositiveButton(R.string.turn_off, (dialog, which) -> onRemoveCloudAccountConfirmed(dialog, which))
                    .show();
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // Posting the uncheck defers it until after onPreferenceChange has returned true.
                // The preference applies the new checked value only after its listener returns, so
                // an immediate setChecked(false) would be overwritten.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                    showAccountPermissionDeniedSnackbar();
                    new Handler().post(() -> uncheckAccountSwitch());
                } else {
                    // The answer arrives in onRequestPermissionsResult under code 84, which calls
                    // chooseAccount again on grant.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.GET_ACCOUNTS},
                            REQUEST_GET_ACCOUNTS_PERMISSION);
                }
            } else {
                if (accountCredential.getSelectedAccountName() != null) {
                    syncGoogleAccount();
                } else {
                    // The picker's result returns as REQUEST_CHOOSE_ACCOUNT. The "overrideTheme"
                    // extra is 0 under the dark theme and 1 otherwise.
                    Intent choosePersonIntent = accountCredential.newChooseAccountIntent();
                    if(ThemeManager.isDarkTheme())
                        choosePersonIntent.putExtra("overrideTheme", 0);
                    else
                        choosePersonIntent.putExtra("overrideTheme", 1);
                    choosePersonIntent.putExtra("overrideCustomTheme", 0);

                    try {
                        startActivityForResult(choosePersonIntent, REQUEST_CHOOSE_ACCOUNT);
                    } catch (ActivityNotFoundException e) {
                        Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().getRootView(),
                                R.string.error_no_google_accounts_found, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.ok, ContactsPreferenceFragment::onNoOpAction);
                        snackbar.show();
                    }
                }
            }
        }
    }

    /**
     * The return value goes back through onPreferenceChange, and true lets the checkbox become
     * checked. With both permissions it creates the system account, stores it in the repository
     * and starts the export task. In the rationale case it forces the box unchecked and returns
     * false, so the click is rejected.
     */
    private boolean enableLocalContactsSync() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

            AccountManager manager = AccountManager.get(getActivity());
            EPIMAccountRepository accountRepo = DBContactsHelper.getInstance(getActivity()).getEPIMAccountRepository();
            Account account = accountRepo.createAccount(manager, getActivity());

            accountRepo.setAccount(account);
            ContactAccountExportTask.tryUpdateData(getActivity(), exportListener, account);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                contactsSyncPreference.setOnPreferenceChangeListener(null);
                contactsSyncPreference.setChecked(false);
                contactsSyncPreference.setOnPreferenceChangeListener(this);
                showContactsPermissionRationale(PERMISSIONS_REQUEST_EXPORT_CONTACTS);
                return false;
            } else {
                // Returns true while the request is pending. The 1001 branch of
                // onRequestPermissionsResult then sets the box and reruns this method on grant, or
                // unchecks the box on denial.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        PERMISSIONS_REQUEST_EXPORT_CONTACTS);
            }
        }

        return true;
    }

    /**
     * Mirrors enableLocalContactsSync, with PERMISSIONS_REQUEST_DELETE_SYSTEM_ACCOUNT as the
     * request code. With no account of this app's type nothing is deleted, and it still returns
     * true.
     */
    private boolean disableLocalContactsSync() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            AccountManager manager = AccountManager.get(getActivity());
            Account[] accounts = manager.getAccountsByType(getString(R.string.account_type));
            if (accounts.length > 0) {
                // Only the first matching account is set on the repository and deleted.
                accountRepository.setAccount(accounts[0]);
                accountRepository.deleteAccount(manager);
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                contactsSyncPreference.setOnPreferenceChangeListener(null);
                contactsSyncPreference.setChecked(true);
                contactsSyncPreference.setOnPreferenceChangeListener(this);
                showContactsPermissionRationale(PERMISSIONS_REQUEST_DELETE_SYSTEM_ACCOUNT);
                return false;
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        PERMISSIONS_REQUEST_DELETE_SYSTEM_ACCOUNT);
            }
        }

        return true;
    }

    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        // runOnUiThread lets callers on any thread show the dialog; on the main thread it runs at
        // once. The dialog's outcome returns as REQUEST_PLAY_SERVICES.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_PLAY_SERVICES);
                dialog.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PLAY_SERVICES:
                // RESULT_OK retries the sync. Any other result runs checkPlayServices, which shows
                // the dialog again while the error stays recoverable.
                if (resultCode == Activity.RESULT_OK) {
                    syncGoogleAccount();
                } else {
                    checkPlayServices();
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    syncGoogleAccount();
                } else {
                    if(accountSyncPreference != null) {
                        accountSyncPreference.setChecked(false);
                    }
                }
                break;
            case REQUEST_CHOOSE_ACCOUNT:
                // Receiving a result from the AccountPicker
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
                    accountCredential.setSelectedAccount(new Account(email, accountType));
                    if (email != null) {
                        chooseAccount();
                    }
                } else {
                    // Cancelling the picker or getting no data leaves the switch off.
                    accountSyncPreference.setChecked(false);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        // Listeners are detached so running tasks do not call back into a paused fragment.
        // onResume reattaches them, and shows the progress dialogs again, if the task is still running.
        AuthAsyncTask.setProcessListener(null);
        ContactAccountExportTask.setProcessListener(null);
        // The export dialog is closed through the listener. The auth dialog is dismissed inline
        // because authListener.onStop would also save or reset the account.
        exportListener.onStop();
        if (authProgressDialog != null) {
            authProgressDialog.dismiss();
            authProgressDialog = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getActivity().getIntent();
        // An intent whose "action" extra is "perform_select_sync_account" feeds true into the
        // switch's change listener, which starts chooseAccount as if the user turned the switch
        // on.
        if ("perform_select_sync_account".equals(intent.getStringExtra("action"))) {
            PreferenceScreen ps = findPreference("PreferenceScreen");
            try {
                SwitchPreferenceCompat pref = (SwitchPreferenceCompat)ps.findPreference(accountSyncPreference.getKey());
                pref.setVisible(false);
                pref.getOnPreferenceChangeListener().onPreferenceChange(pref, true);
                // Clearing the extra stops a later resume of the same activity from starting the
                // flow a second time.
                getActivity().getIntent().putExtra("action", "");
            } catch (NullPointerException e) {

            }
        }

        // reattach progress listeners to tasks still running
        if (AuthAsyncTask.getAsyncStatus() != null && AuthAsyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            // onStart runs first to recreate the dialog that onPause dismissed, and then the task
            // is pointed at the listener again.
            authListener.onStart();
            AuthAsyncTask.setProcessListener(authListener);
        }
        if (ContactAccountExportTask.getAsyncStatus() != null
                && ContactAccountExportTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            exportListener.onStart();
            ContactAccountExportTask.setProcessListener(exportListener);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (accountSyncPreference.equals(preference)) {
            SharedPreferences preferences = getActivity().getSharedPreferences(PREF_FILE_NAME, 0);
            SharedPreferences.Editor editor = preferences.edit();
            if ((boolean) newValue == true) {
                // Account selection is asynchronous, so the switch shows checked until a later
                // step unchecks it.
                chooseAccount();
            } else {
                // Turning the switch off forgets the account both in the file and in the
                // credential. The editor only holds a change in this branch.
                editor.remove(GOOGLE_ACCOUNT);
                accountCredential.setSelectedAccountName(null);
                accountSyncPreference.setSummary(null);
            }
            editor.apply();
        } else if(contactsSyncPreference.equals(preference)) {
            // isChecked still holds the old value here, so an unchecked box means the user is
            // enabling sync.
            if (!contactsSyncPreference.isChecked()) {
                return enableLocalContactsSync();
            } else {
                return disableLocalContactsSync();
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_GET_ACCOUNTS_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseAccount();
            } else {
                accountSyncPreference.setChecked(false);
                showAccountPermissionDeniedSnackbar();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_DELETE_SYSTEM_ACCOUNT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On grant the box is set to the requested off state and the deletion runs. On
                // denial it goes back to checked and the settings snackbar is shown.
                contactsSyncPreference.setOnPreferenceChangeListener(null);
                contactsSyncPreference.setChecked(false);
                contactsSyncPreference.setOnPreferenceChangeListener(this);
                disableLocalContactsSync();
            } else {
                contactsSyncPreference.setOnPreferenceChangeListener(null);
                contactsSyncPreference.setChecked(true);
                contactsSyncPreference.setOnPreferenceChangeListener(this);
                showPermissionDeniedSnackbar();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_EXPORT_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On grant the box is set to checked and the export runs. On denial it is
                // unchecked and the settings snackbar is shown.
                contactsSyncPreference.setOnPreferenceChangeListener(null);
                contactsSyncPreference.setChecked(true);
                contactsSyncPreference.setOnPreferenceChangeListener(this);
                enableLocalContactsSync();
            } else {
                contactsSyncPreference.setOnPreferenceChangeListener(null);
                contactsSyncPreference.setChecked(false);
                contactsSyncPreference.setOnPreferenceChangeListener(this);
                showPermissionDeniedSnackbar();
            }
        }
    }

    /**
     * An indefinite snackbar whose OK asks again for both contact permissions with the caller's
     * code, so the answer lands in the matching branch of onRequestPermissionsResult.
     */
    private void showContactsPermissionRationale (final int code) {
        Snackbar snackbar = Snackbar.make(getView(), R.string.permission_read_write_contacts,
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                        code);
            }
        });
        snackbar.show();
    }

    /**
     * Offers the app details screen, where permissions the system no longer prompts for can still
     * be granted.
     */
    private void showPermissionDeniedSnackbar() {
        Snackbar snackbar = Snackbar.make(getView(), R.string.permission_read_write_contacts, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.settings, this::openAppSettings);
        snackbar.show();
    }

    /**
     * Serves as a snackbar action that does nothing itself; tapping a snackbar action already
     * dismisses the bar.
     */
    private static void onNoOpAction(View view) {

    }

    /**
     * Repeats openAppSettings inline, as the long-duration snackbar's action after a GET_ACCOUNTS
     * refusal.
     */
    void showAccountPermissionDeniedSnackbar() {
        Snackbar snackbar = Snackbar.make(getView(), R.string.permission_account_denied, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        snackbar.show();
    }

    void showStoragePermissionSnackbar() {
        // Its OK action asks for read and write external storage with request code 1004.
        Snackbar snackbar = Snackbar.make(getView(), R.string.permission_denied_explanation_storage_files, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        1004);
            }
        });
        snackbar.show();
    }

    /**
     * Posted through a Handler from chooseAccount, so it runs after the framework has applied the
     * switch's checked value.
     */
    private void uncheckAccountSwitch() {
        accountSyncPreference.setChecked(false);
    }
}
