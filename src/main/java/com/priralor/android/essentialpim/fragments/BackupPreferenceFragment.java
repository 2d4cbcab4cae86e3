/*
 * Backs the backup settings screen: it inflates the backup preferences into a named
 * shared-preferences file, routes custom preferences to their dialogs, and reacts to changes of
 * the account switch, backup interval and backup count. Turning the account switch on starts a
 * chain: the GET_ACCOUNTS permission check, then the account picker, then AuthTask fetching a
 * Drive token, after which the account name is saved and the host activity is asked to upload a
 * backup. Restore uses a second credential and a GoogleDriveSyncTask that reports progress back
 * through the ProcessListener callbacks. Changing the backup count runs CleanupTask, which deletes
 * surplus backup files from the backup folder. One ProgressDialog is shared by all of these flows,
 * and the host activity must be a BackupPreferenceActivity because several paths cast to it.
 */
package com.priralor.android.essentialpim.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.dialogs.BackupIntervalPreference;
import com.priralor.android.essentialpim.dialogs.BackupIntervalPreferenceDialog;
import com.priralor.android.essentialpim.dialogs.BackupLocationPreference;
import com.priralor.android.essentialpim.dialogs.BackupLocationPreferenceDialog;
import com.priralor.android.essentialpim.dialogs.BackupPreference;
import com.priralor.android.essentialpim.dialogs.BackupPreferenceDialog;
import com.priralor.android.essentialpim.dialogs.RestorePreference;
import com.priralor.android.essentialpim.dialogs.RestorePreferenceDialog;
import com.priralor.android.essentialpim.dialogs.SaveDBPreference;
import com.priralor.android.essentialpim.dialogs.SaveDBPreferenceDialog;
import com.priralor.android.essentialpim.dialogs.SharePreference;
import com.priralor.android.essentialpim.dialogs.SharePreferenceDialog;
import com.priralor.android.essentialpim.managers.ProManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.sync.GoogleDriveSyncTask;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as its own change listener for the account switch, interval and count preferences, and as
 * the listener for Drive sync progress.
 */
public class BackupPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, GoogleDriveSyncTask.ProcessListener {
    /**
     * Tag under which every custom preference dialog is shown in the parent fragment manager.
     */
    public static final String FRAGMENT_TAG = "backup_settings_fragment";

    /**
     * Request code given to the Play Services error dialog; in onActivityResult an OK result
     * retries authentication and any other result re-runs the availability check.
     */
    private final static int REQUEST_GOOGLE_PLAY_SERVICES = 0;

    /**
     * Request code for the consent intent carried by a user-recoverable auth error; OK retries
     * AuthTask, and anything else unchecks the switch and forgets the account.
     */
    private static final int REQUEST_GMAIL_ACCOUNT = 1;
    /**
     * Account picker request codes: one for the backup account and one for the restore account, so
     * each result updates the matching credential.
     */
    private static final int REQUEST_GET_ACCOUNT = 1000;
    private static final int REQUEST_GET_ACCOUNT_FOR_RESTORE = 1001;
    /**
     * Permission request codes for GET_ACCOUNTS; onRequestPermissionsResult resumes the backup or
     * the restore account flow depending on which code comes back.
     */
    private static final int PERMISSIONS_REQUEST_GET_ACCOUNT = 85;
    private static final int PERMISSIONS_REQUEST_GET_ACCOUNT_FOR_RESTORE = 86;
    private static final int REQUEST_UPGRADE = 51;
    /**
     * Codes for the storage permission requests made from the click handlers; each request is made
     * on the activity, so its result goes to the activity.
     */
    private static final int PERMISSION_REQUEST_RESTORE_BACKUP = 82;
    private static final int PERMISSION_REQUEST_SHARE_BACKUP1 = 83;
    private static final int PERMISSION_REQUEST_BACKUP_SCHEDULE = 84;

    private ProManager proManager;

    private ListPreference backupCountPreference;
    /**
     * Custom preferences found in setupPreferences; onStopBackupSync and CleanupTask refresh
     * restorePreference and sharePreference after their work.
     */
    public RestorePreference restorePreference;
    public SharePreference sharePreference;
    public BackupIntervalPreference backupInterval;
    public BackupLocationPreference locationPreference;
    private SwitchPreferenceCompat accountPreference;
    /**
     * The backup credential is seeded from the saved account name, while the restore credential
     * starts with no account whenever the fragment is created, so picking a restore account never
     * changes the backup account.
     */
    private GoogleAccountCredential accountCredential;
    public GoogleAccountCredential mCredentialForRestore;

    /**
     * The task references are kept so that onPause and onResume can detach and reattach the sync
     * listener.
     */
    private AuthTask authTask;
    private GoogleDriveSyncTask driveSyncTask;

    private CleanupTask cleanupTask;

    /**
     * Shared by AuthTask, CleanupTask and the sync callbacks; each of them sets its own message
     * before showing it.
     */
    private ProgressDialog progressDialog;

    /**
     * Returns the stored backup password string exactly as it was saved, or null when none has
     * been saved or after deleteEncryptedPassword.
     */
    public static String getEncryptedPassword(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        return sharedPref.getString("epim_pref_key_backup_password", null);
    }

    /**
     * Stores the given string as is; apply writes to disk asynchronously, but later reads in this
     * process see the new value at once.
     */
    public static void saveEncryptedPassword(Context context, String encryptedPassword) {
        SharedPreferences sharedPref = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("epim_pref_key_backup_password", encryptedPassword);
        editor.apply();
    }

    /**
     * Removes the key, so getEncryptedPassword returns null afterwards.
     */
    public static void deleteEncryptedPassword(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("epim_pref_key_backup_password");
        editor.apply();
    }

    /**
     * Runs from onCreatePreferences and again after a successful upgrade, once removeAll has
     * cleared the screen; proManager and accountCredential must be set before it is called.
     */
    private void setupPreferences(String rootKey) {
        // The name has to be set before inflation so the preferences read and write the same file
        // that the static helpers, AuthTask and CleanupTask use.
        getPreferenceManager().setSharedPreferencesName("epim_preference");
        addPreferencesFromResource(R.xml.backup_preference);

        // This call assigns accountPreference, so it has to come before the listener is attached
        // on the next line.
        setupAccountPreference();
        accountPreference.setOnPreferenceChangeListener(this);

        backupInterval = (BackupIntervalPreference) findPreference(getString(R.string.epim_pref_key_backup_interval));
        backupInterval.setOnPreferenceChangeListener(this);
        // The summary shows the readable entry for the stored value, not the raw value.
        backupInterval.setSummary(backupInterval.getEntry());
        backupInterval.setOnPreferenceClickListener(preference -> {
            // Storage permissions are checked only below Android 10; if either read or write is
            // missing, the host shows its explanation when the system says a rationale is due, and
            // otherwise the system prompt asks for both.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ((BackupPreferenceActivity)getActivity()).showExternalStorageExplanation(PERMISSION_REQUEST_BACKUP_SCHEDULE);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_BACKUP_SCHEDULE);
                }
            }
            // The click is always reported as handled, whether or not a permission was requested.
            return true;
        });

        // A change to this value triggers CleanupTask from onPreferenceChange.
        backupCountPreference = (ListPreference) findPreference(getString(R.string.epim_pref_key_backup_count));
        backupCountPreference.setOnPreferenceChangeListener(this);
        backupCountPreference.setSummary(backupCountPreference.getEntry());

        restorePreference = (RestorePreference) findPreference(getString(R.string.epim_pref_key_backup_restore));
        restorePreference.setOnPreferenceClickListener(preference -> {
            // Same permission gate as the interval click, but tagged with the restore request
            // code.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ((BackupPreferenceActivity)getActivity()).showExternalStorageExplanation(PERMISSION_REQUEST_RESTORE_BACKUP);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_RESTORE_BACKUP);
                }
            }
            return true;
        });

        sharePreference = (SharePreference) findPreference(getString(R.string.epim_pref_key_backup));
        sharePreference.setOnPreferenceClickListener(preference -> {
            // Same permission gate again, tagged with the share request code.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
                    (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                            ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ((BackupPreferenceActivity)getActivity()).showExternalStorageExplanation(PERMISSION_REQUEST_SHARE_BACKUP1);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_SHARE_BACKUP1);
                }
            }
            return true;
        });

        // Looked up only so it can be reached later; its dialog is opened through
        // onDisplayPreferenceDialog.
        locationPreference = (BackupLocationPreference) findPreference(getString(R.string.epim_pref_key_backup_location));
        // For users without the upgrade, the account row gets the upgrade widget; an OK result
        // from the upgrade screen rebuilds the whole list through setupPreferences.
        if(!proManager.isPro()) {
            Preference pref = (Preference)findPreference(getString(R.string.epim_pref_key_backup_account));
            pref.setWidgetLayoutResource(R.layout.gopro_layout);
        }
    }


    /**
     * The summary shows the saved account name, which is empty when none is saved; the switch is
     * only ever turned on here and is never turned off, so without a name it keeps its persisted
     * state.
     */
    private void setupAccountPreference() {
        accountPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.epim_pref_key_backup_account));
        accountPreference.setSummary(accountCredential.getSelectedAccountName());
        if(!TextUtils.isEmpty(accountCredential.getSelectedAccountName())) {
            accountPreference.setChecked(true);
        }
    }

    /**
     * Returns false when there is no active network, as well as when the active network is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Returns true only for SUCCESS; a user-recoverable error shows the fix-up dialog and returns
     * false, and any other error returns false with no dialog.
     */
    private boolean checkPlayServices() {
        int connectionStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
            return false;
        }
        return (connectionStatusCode == ConnectionResult.SUCCESS);
    }


    private void uncheckAccountPreference() {
        accountPreference.setChecked(false);
    }

    /**
     * The view argument is ignored; the intent opens the system details page for this app so the
     * user can grant a permission that was refused.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }


    /**
     * Starts the token fetch only when online; offline it shows a toast, turns the switch back off
     * and returns false.
     */
    private boolean startAuthTask() {
        if (isNetworkAvailable()) {
            authTask = new AuthTask();
            authTask.execute();
        } else {
            Toast.makeText(getActivity(), R.string.alert_no_internet_connection, Toast.LENGTH_SHORT).show();
            if(accountPreference != null) {
                accountPreference.setChecked(false);
            }
            return false;
        }
        return true;
    }

    /**
     * Starts the restore sync with the restore credential; progress then arrives through
     * onStartBackupSync and onStopBackupSync.
     */
    private boolean startDriveSync() {
        if (isNetworkAvailable()) {
            driveSyncTask = new GoogleDriveSyncTask(getActivity(), this, mCredentialForRestore, false);
            driveSyncTask.execute();
        } else {
            Toast.makeText(getActivity(), R.string.alert_no_internet_connection, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Re-entered at each stage of the flow: a permission grant, and the picker returning an
     * account, both call back into this method. Each pass moves one step further, and it ends in
     * AuthTask once both the permission and an account are present.
     */
    public void chooseAccount() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.GET_ACCOUNTS)) {
                showPermissionSnackbar();
                // Posted to the main looper so the uncheck runs after the switch has applied the
                // true value that onPreferenceChange accepted; an immediate setChecked(false)
                // would be overwritten by that.
                new Handler().post(() -> uncheckAccountPreference());
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        PERMISSIONS_REQUEST_GET_ACCOUNT);
            }
        } else {
            if (accountCredential.getSelectedAccountName() != null) {
                startAuthTask();
            } else {
                Intent intent = accountCredential.newChooseAccountIntent();
                // The picker gets theme extras: 0 for the dark theme and 1 otherwise, with the
                // custom theme extra always 0.
                if(ThemeManager.isDarkTheme())  {
                    intent.putExtra("overrideTheme", 0);
                } else {
                    intent.putExtra("overrideTheme", 1);
                }
                intent.putExtra("overrideCustomTheme", 0);
                try {
                    // When no activity can handle the picker intent, an error snackbar is shown
                    // instead of crashing.
                    startActivityForResult(intent, REQUEST_GET_ACCOUNT);
                } catch (ActivityNotFoundException e) {
                    showAccountError();
                }
            }
        }
    }


    /**
     * Same flow as chooseAccount, but for the restore credential: it never touches the switch and
     * ends in a Drive sync rather than a token fetch.
     */
    public void chooseAccountForRestore() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.GET_ACCOUNTS)) {
                showPermissionSnackbar();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        PERMISSIONS_REQUEST_GET_ACCOUNT_FOR_RESTORE);
            }
        } else {
            if (mCredentialForRestore.getSelectedAccountName() != null) {
                startDriveSync();
            } else {
                Intent intent = mCredentialForRestore.newChooseAccountIntent();
                if(ThemeManager.isDarkTheme())  {
                    intent.putExtra("overrideTheme", 0);
                } else {
                    intent.putExtra("overrideTheme", 1);
                }
                intent.putExtra("overrideCustomTheme", 0);
                try {
                    startActivityForResult(intent, REQUEST_GET_ACCOUNT_FOR_RESTORE);
                } catch (ActivityNotFoundException e) {
                    showAccountError();
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_GOOGLE_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    // After Play Services is fixed the token fetch is retried; otherwise the check
                    // runs again and may show the error dialog once more.
                    startAuthTask();
                } else {
                    checkPlayServices();
                }
                break;
            case REQUEST_GMAIL_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    startAuthTask();
                } else {
                    if(accountPreference != null) {
                        accountPreference.setChecked(false);
                    }
                    // Clearing the name means the next time the switch is turned on, the picker
                    // opens instead of reusing this account.
                    accountCredential.setSelectedAccountName(null);
                }
                break;
            case REQUEST_GET_ACCOUNT:
                // The picker returns both the name and the type; once a name is set, chooseAccount
                // is called again, now sees a selected account and starts AuthTask.
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                    String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = intent.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
                    Account account = new Account(accountName, accountType);
                    accountCredential.setSelectedAccount(account);
                    if(accountName != null) {
                        chooseAccount();
                    }
                } else {
                    // A cancelled or empty picker result turns the switch back off.
                    accountPreference.setChecked(false);
                }
                break;
            case REQUEST_GET_ACCOUNT_FOR_RESTORE:
                if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
                    String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = intent.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);
                    Account account = new Account(accountName, accountType);
                    mCredentialForRestore.setSelectedAccount(account);
                    if(accountName != null) {
                        chooseAccountForRestore();
                    }
                }
                break;
            case REQUEST_UPGRADE:
                if(resultCode == Activity.RESULT_OK) {
                    // Rebuilds the screen after a successful upgrade; the return skips the super
                    // call for this request code.
                    getPreferenceScreen().removeAll();
                    setupPreferences("");
                }
                return;
        }
        // Every request code except the upgrade one also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With setRetainInstance, onAttach runs again when the fragment is attached to a new
        // activity, so building the dialog here binds it to the current context.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.notify_backup_sync));
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        // The dialog is dismissed before detaching so its window does not outlive the activity it
        // belongs to.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDetach();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Keeps this instance, with its tasks, credentials and dialog, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);

        proManager = ProManager.getInstanse(getActivity());

        // Both credentials ask for the full Drive scope.
        accountCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));
        mCredentialForRestore = GoogleAccountCredential.usingOAuth2(getActivity(), Collections.singleton(DriveScopes.DRIVE));

        SharedPreferences settings = getActivity().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // A missing saved name leaves the credential without an account, which makes chooseAccount
        // open the picker.
        accountCredential.setSelectedAccountName(settings.getString("epim_pref_key_backup_account", null));

        // Replaces the dialog that onAttach built, using the same message and the same rule
        // against closing it on an outside touch.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.notify_backup_sync));
        progressDialog.setCanceledOnTouchOutside(false);

        setupPreferences(rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        PreferenceDialogFragmentCompat dialogFragment = null;
        if (preference instanceof BackupPreference) {
            dialogFragment = new BackupPreferenceDialog((BackupPreference) preference);
        }
        if (preference instanceof BackupLocationPreference) {
            dialogFragment = new BackupLocationPreferenceDialog((BackupLocationPreference) preference);
        }
        if (preference instanceof BackupIntervalPreference) {
            dialogFragment = new BackupIntervalPreferenceDialog((BackupIntervalPreference) preference);
        }
        if (preference instanceof RestorePreference) {
            dialogFragment = new RestorePreferenceDialog((RestorePreference) preference);
        }
        if (preference instanceof SharePreference) {
            dialogFragment = new SharePreferenceDialog((SharePreference) preference);
        }

        if (preference instanceof SaveDBPreference) {
            dialogFragment = new SaveDBPreferenceDialog((SaveDBPreference) preference);
        }
        if (dialogFragment != null) {
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), FRAGMENT_TAG);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public void onPause() {
        // Clears the sync task's listener while paused; onResume sets it again.
        if(driveSyncTask != null) {
            driveSyncTask.setListener(null);
        }
        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // For the switch, newValue is a Boolean. Turning it on starts the account flow, and the
        // editor applies no change. Turning it off removes the saved name and clears both the
        // credential and the summary.
        if (accountPreference.equals(preference)) {
            SharedPreferences settings = getActivity().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if ((boolean) newValue) {
                chooseAccount();
            } else {
                editor.remove("epim_pref_key_backup_account");
                accountCredential.setSelectedAccountName(null);
                accountPreference.setSummary(null);
            }
            editor.apply();
        } else {
            if (backupInterval.equals(preference)) {
                // newValue must be one of the entry values; for example, with values ["1","7"] and
                // entries ["Daily","Weekly"], a new value of "7" gives index 1 and the summary
                // "Weekly".
                String value = (String) newValue;
                backupInterval.setSummary(backupInterval.getEntries()[backupInterval.findIndexOfValue(value)]);
                backupInterval.setValueIndex(backupInterval.findIndexOfValue(value));
            } else {
                if (backupCountPreference.equals(preference)) {
                    String value = (String) newValue;
                    backupCountPreference.setSummary(backupCountPreference.getEntries()[backupCountPreference.findIndexOfValue(value)]);
                    // setValueIndex saves the new count before CleanupTask's constructor reads it;
                    // the change listener runs before the preference saves its own value, so
                    // without this the task would read the old count.
                    backupCountPreference.setValueIndex(backupCountPreference.findIndexOfValue(value));
                    cleanupTask = new CleanupTask(getActivity());
                    cleanupTask.execute();
                }
            }
        }
        // Returning true lets each preference keep the new value.
        return true;
    }

    /**
     * A RESULT_OK from the upgrade screen rebuilds the preference list in onActivityResult.
     */
    public void onProClick(View view) {
        Intent intent = new Intent(getActivity(), UpgradeActivity.class);
        startActivityForResult(intent, REQUEST_UPGRADE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // On a grant, chooseAccount runs again and now passes the permission check; on a denial or
        // an empty result, the switch is turned off and the settings snackbar is shown.
        if (requestCode == PERMISSIONS_REQUEST_GET_ACCOUNT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseAccount();
            } else {
                accountPreference.setChecked(false);
                showPermissionSnackbar();
            }
        } else if (requestCode == PERMISSIONS_REQUEST_GET_ACCOUNT_FOR_RESTORE) {
            // Same handling for the restore flow, which has no switch to reset.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseAccountForRestore();
            } else {
                showPermissionSnackbar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches this fragment to a sync that may still be running.
        if(driveSyncTask != null) {
            driveSyncTask.setListener(this);
        }
    }

    @Override
    public void onStartBackupSync() {
        // The message is reset because CleanupTask may have left its own text in the shared
        // dialog.
        progressDialog.setMessage(getString(R.string.notify_backup_sync));
        progressDialog.show();
    }

    @Override
    public void onStopBackupSync(Boolean result) {
        // Uses hide rather than dismiss so the same dialog can be shown again; the result is not
        // checked, and the restore preference is told to show Google Drive either way.
        progressDialog.hide();
        restorePreference.showGoogleDrive();
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     **/
    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        // Forces the dialog onto the UI thread, whoever the caller is.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode,
                        getActivity(),
                        REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });
    }


    /** Shown when no activity can pick a Google account. */
    private void showAccountError() {
        // Anchored to the activity's root view, and it stays until the user acts; the action
        // handler can be empty because clicking a snackbar action dismisses the snackbar.
        Snackbar snackbar = Snackbar.make(getActivity().getWindow().getDecorView().getRootView(),
                        R.string.google_account_error,
                        Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.dialog_button_dismiss, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
        snackbar.show();
    }

    void showPermissionSnackbar() {
        // Anchored to this fragment's view, so the view must exist; the action opens the app's
        // system settings page.
        Snackbar snackbar = Snackbar.make(getView(), R.string.no_permission, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, view -> openAppSettings(view));
        snackbar.show();
    }

    /**
     * An asynchronous task that requests an auth token for the selected
     * backup account.
     */
    class AuthTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the failure from doInBackground so onCancelled can act on it on the UI thread.
         */
        private Exception exception = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Blocks on the network, which is why it runs in the background.
                accountCredential.getToken();
            } catch (Exception exception) {
                this.exception = exception;
                // Cancelling makes the task call onCancelled instead of onPostExecute, so all
                // failure handling happens there.
                cancel(true);
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled(Boolean value) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // If the fragment is no longer attached, nothing is left to update.
            if (getActivity() == null) {
                return;
            }

            // Errors the user cannot fix reset the switch and forget the account, while
            // recoverable ones keep the account so the consent intent can retry it through
            // REQUEST_GMAIL_ACCOUNT.
            if (!(exception instanceof UserRecoverableAuthIOException
                    || exception instanceof UserRecoverableAuthException)) {
                accountPreference.setChecked(false);
                accountPreference.setSummary(null);
                accountCredential.setSelectedAccountName(null);
            }
            if (exception != null) {
                // Play Services errors show the fix-up dialog, recoverable auth errors launch
                // their consent intent, and any other error is shown as a long toast with its
                // message.
                if (exception instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesErrorDialog(((GooglePlayServicesAvailabilityIOException) exception).getConnectionStatusCode());
                } else if (exception instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) exception).getIntent(),
                            REQUEST_GMAIL_ACCOUNT);
                } else if (exception instanceof UserRecoverableAuthException) {
                    startActivityForResult(((UserRecoverableAuthException) exception).getIntent(),
                            REQUEST_GMAIL_ACCOUNT);
                } else {
                    String error = "AuthAsyncTask. The following error occurred:\n" + exception.getMessage();
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean output) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (getActivity() == null) {
                return;
            }
            // On success, the account name and the need-backup flag are saved, the summary shows
            // the account, and the host activity is asked to upload a backup to Drive.
            if (output) {
                SharedPreferences settings = getActivity().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("epim_pref_key_backup_account", accountCredential.getSelectedAccountName());
                editor.putBoolean("epim_pref_key_need_backup", true).apply();
                editor.commit();
                accountPreference.setSummary(accountCredential.getSelectedAccountName());

                ((BackupPreferenceActivity)getActivity()).uploadBackupToGoogleDrive();

            } else {
                accountPreference.setChecked(false);
                accountPreference.setSummary(null);
                accountCredential.setSelectedAccountName(null);
            }
            super.onPostExecute(output);
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog with the sync message before the background token fetch starts.
            progressDialog.setMessage(getString(R.string.notify_backup_sync));
            progressDialog.show();
        }
    }

    /**
     * Deletes the oldest backup files beyond the configured backup count.
     */
    class CleanupTask extends AsyncTask<Void, Void, Void> {
        private int maxBackups;
        private File backupDirectory;

        public CleanupTask(Context context) {
            SharedPreferences sharedPref = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            // The stored count must parse as an integer, or the constructor throws; when no value
            // is stored, the default is 5.
            maxBackups = Integer.parseInt(sharedPref.getString(context.getString(R.string.epim_pref_key_backup_count), "5"));

            String backupLocationPath = sharedPref.getString("ep_backup_location", "");
            // With no custom location set, the default folder is inside the app-specific external
            // files directory on Android 10 and later, and under the external storage root on
            // older versions.
            if (TextUtils.isEmpty(backupLocationPath)) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    backupDirectory = new File(context.getExternalFilesDir(null), "EPIMBackup");
                } else {
                    backupDirectory = new File(EPIMApplication.getExternalStorageDirectory(context), "EPIMBackup");
                }
            }
            else {
                backupDirectory = new File(backupLocationPath);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // A count of zero or less turns cleanup off.
            if (maxBackups <= 0) {
                return null;
            }
            // A missing folder means there is nothing to delete.
            if (!backupDirectory.exists()) {
                return null;
            }
            List<File> files = new ArrayList<>();
            // listFiles gives null on an I/O error, which is treated the same as an empty folder.
            File[] children = backupDirectory.listFiles();
            if (children != null) {
                for (File file : children) {
                    file = new File(file.toURI());
                    if (!file.isDirectory()) {
                        // Only regular files accepted by RestorePreference.isSupportedFile are
                        // counted; other files are never deleted.
                        if (RestorePreference.isSupportedFile(file)) {
                            files.add(file);
                        }
                    }
                }
                // Example: with a count of 5 and 8 matching files, the list is sorted by
                // fileNameComp and entries 5, 6 and 7 are deleted, which keeps the first five in
                // comparator order; failed deletes are ignored.
                if (files.size() > maxBackups) {
                    Collections.sort(files, RestorePreference.fileNameComp);
                    for (int i=maxBackups; i<files.size(); i++) {
                        files.get(i).delete();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            progressDialog.hide();
        }

        @Override
        protected void onPostExecute(Void result) {
            // After hiding the dialog, it tells the share and restore preferences that their data
            // changed, since files may have been deleted.
            progressDialog.hide();
            sharePreference.notifyDataSetChanged();
            restorePreference.notifyDataSetChanged();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Sets the cleaning message on the shared dialog; the other flows set their own
            // message again before they show it.
            progressDialog.setMessage(getString(R.string.notify_backup_cleaning));
            progressDialog.show();
        }
    }

}
