/*
 * Settings screen for the password module, plus static helpers that read and write the same
 * "RealPass" SharedPreferences file; the preference XML persists there too, through
 * setSharedPreferencesName. The screen wires the lock-timeout and clipboard-timeout lists, a
 * fingerprint switch, a master-password create/change flow and a Google account sync switch. The
 * sync switch runs through chooseAccount: a cloud log-out prompt, the GET_ACCOUNTS permission, the
 * account picker, then AuthAsyncTask, which reports back through processListener and either stores
 * or clears the account. Changing the master password may first require unlocking, then
 * re-encrypts every stored entry before saving the new password, check phrase and hint.
 */
package com.priralor.android.passwords.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.crypto.PBKDF2Crypto;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.dialogs.ChangePasswordDialog;
import com.priralor.android.essentialpim.dialogs.ChangePasswordWithHintDialog;
import com.priralor.android.essentialpim.dialogs.InputPasswordDialog;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.passwords.database.DBPassHelper;
import com.priralor.android.passwords.managers.MasterPasswordManager;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.sync.AuthAsyncTask;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PassPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * Keys and the file name shared with other code; PREF_FILE_NAME is the one file every static
     * helper here opens and the file the preference manager writes to.
     */
    public static final String EPIM_CLOUD_NAME = "rp_pref_key_epim_cloud_name";
    public static final String EPIM_CLOUD_PASSWORD = "rp_pref_key_epim_cloud_password";
    public static final String GOOGLE_ACCOUNT = "rp_pref_key_account";
    public static final String LAST_SYNC_ACCOUNT = "rp_pref_key_last_sync_account";
    public static final String LAST_SYNC_DATE = "rp_pref_key_last_sync_date";
    public static final String LAST_SYNC_DATE_PASSWORD_ATTACH = "rp_pref_key_last_sync_date_attach";
    public static final String LAST_SYNC_DATE_PASSWORD_CLOUD_FILES = "rp_pref_key_last_sync_date_cloud_files";
    public static final String PREF_FILE_NAME = "RealPass";
    public static final String GROUP_SORT_BY = "rp_pref_key_group_sort_by";
    public static final String SEARCH_BY_TITLE = "rp_pref_key_search_by_title";
    public static final String SEARCH_BY_URL = "rp_pref_key_search_by_url";
    public static final String SEARCH_BY_USER = "rp_pref_key_search_by_user";
    public static final String SEARCH_BY_TAG = "rp_pref_key_search_by_tag";
    public static final String SEARCH_BY_NOTES = "rp_pref_key_search_by_notes";
    public static final String SEARCH_BY_ADDITIONAL = "rp_pref_key_search_by_additional";
    /**
     * Values a group sort setting can hold, read elsewhere under GROUP_SORT_BY.
     */
    public static final int SORT_BY_TITLE = 0;
    public static final int SORT_MANUALLY = 1;
    public static final int SORT_BY_LAST_CHANGE = 2;


    /**
     * Holds the master password in the encrypted form that MasterPasswordManager.decryptPassword
     * accepts; checkMasterPassword reads it back through getEncryptedMasterPassword.
     */
    private static final String MASTER_PASSWORD_PREF = "epim_pass_master_password";
    /**
     * Epoch milliseconds written by updateLockTime; isLockTime measures the elapsed time from it,
     * and 0 (never written) counts as locked.
     */
    public static final String TIME_STOPPED_PREF = "time_stopped";
    public static final String MASTER_PASSWORD_CHECK_PREF = "master_password_check";
    /**
     * Fixed text that updateCheckPhrase encrypts with the master password and stores under
     * MASTER_PASSWORD_CHECK_PREF.
     */
    private static final String CHECK_PHRASE = "some simple string to check password";
    public static final String PASSWORD_HINT_PREF = "password_hint";
    public static final String GOOGLE_SYNC_FLAG =  "rp_pref_key_google_sync_flag";
    public static final String PREF_CURRENT_TAB =  "rp_pref_key_current_tab";
    /**
     * Keys for the password generator options; each is read and written only by its static getter
     * and setter below.
     */
    private static final String UPPER_ALPHABETIC_PREF = "upper alphabetic";
    private static final String LOWER_ALPHABETIC_PREF = "lower alphabetic";
    private static final String NUMERICAL_PREF = "numerical";
    private static final String SPECIAL_PREF = "special";
    private static final String PASSWORD_LENGTH_PREF = "password length";

    /**
     * Request codes routed back through onActivityResult: 0 for the Play Services error dialog, 1
     * for auth recovery intents and 1000 for the account picker. 83 is the GET_ACCOUNTS permission
     * request checked in onRequestPermissionsResult.
     */
    static final int REQUEST_PLAY_SERVICES = 0;
    static final int REQUEST_RECOVER_AUTH = 1;
    static final int REQUEST_PICK_ACCOUNT = 1000;
    private static final int REQUEST_GET_ACCOUNTS = 83;

    /**
     * Drive-scoped OAuth credential built in onCreatePreferences; its selected account name is
     * what the sync switch shows and what gets persisted under GOOGLE_ACCOUNT.
     */
    private GoogleAccountCredential accountCredential;
    /**
     * Created in onCreatePreferences and recreated on demand by processListener.onStart; each
     * finish path dismisses it and sets it to null.
     */
    private ProgressDialog progressDialog;
    /**
     * Callbacks for AuthAsyncTask, attached by updateDataIfOnline and again by onResume when a
     * task is still running, and detached in onPause. Success stores the account name; failure or
     * cancellation unchecks the switch and clears the credential's account.
     */
    private AuthAsyncTask.ProcessListener processListener = new AuthAsyncTask.ProcessListener() {
        @Override
        public void onStart() {
            // The dialog is null after an earlier finish, so it is rebuilt here; the isShowing
            // check stops a second show when onResume calls onStart for a task that is already
            // running.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.msg_loading_file_list));
                progressDialog.setCanceledOnTouchOutside(false);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        public void onStop(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // Only a successful run persists the account, so a failed check leaves no
            // GOOGLE_ACCOUNT behind for onCreatePreferences to restore.
            if (result) {
                SharedPreferences.Editor editor = getActivity().getApplicationContext()
                        .getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(GOOGLE_ACCOUNT, accountCredential.getSelectedAccountName());
                editor.apply();
                syncAccountPreference.setSummary(accountCredential.getSelectedAccountName());
            } else {
                syncAccountPreference.setChecked(false);
                syncAccountPreference.setSummary(null);
                accountCredential.setSelectedAccountName(null);
            }
        }

        @Override
        public void onCancelled(Exception lastError) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            syncAccountPreference.setChecked(false);
            syncAccountPreference.setSummary(null);
            accountCredential.setSelectedAccountName(null);

            // Recoverable errors send the user to a resolution screen, and its result returns to
            // onActivityResult, which retries or unchecks the switch. Play Services problems show
            // the system error dialog, and any other error is shown as a long toast.
            if (lastError != null) {
                if (lastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesErrorDialog(((GooglePlayServicesAvailabilityIOException) lastError).getConnectionStatusCode());
                } else if (lastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) lastError).getIntent(), REQUEST_RECOVER_AUTH);
                } else if (lastError instanceof UserRecoverableAuthException) {
                    startActivityForResult(((UserRecoverableAuthException) lastError).getIntent(), REQUEST_RECOVER_AUTH);
                } else {
                    String log = "AuthAsyncTask. The following error occurred:\n"
                            + lastError.getMessage();
                    Toast.makeText(getActivity(), log, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Obtained in onCreatePreferences; if that fails, the activity finishes before any preference
     * is set up.
     */
    private MasterPasswordManager masterPasswordManager;
    private ListPreference lockTimeoutPreference;
    private ListPreference clipboardTimeoutPreference;
    /**
     * Looked up in updateSyncAccountPreference. Several paths that can run later null-check it,
     * because onCreatePreferences can return before initPreferences runs.
     */
    private SwitchPreferenceCompat syncAccountPreference;

    /**
     * Decrypts the stored master password and compares it with text. Any exception from
     * decryption, such as when no password has been stored, is caught and yields false, so a
     * missing password never matches.
     */
    public static boolean checkMasterPassword(Context context, String text) {
        boolean result = false;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        String check = prefs.getString(MASTER_PASSWORD_CHECK_PREF, "");
        String encMasterPass = getEncryptedMasterPassword(context);

        try {
            String dec = MasterPasswordManager.getInstance(context).decryptPassword(encMasterPass);
            result = dec.equals(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Entry point whenever the sync switch turns on, and it is re-entered after each prerequisite
     * is met. An EPIM cloud login must be logged out first (onCloudSyncAccepted calls back here),
     * then GET_ACCOUNTS must be granted (onRequestPermissionsResult calls back here), then an
     * account is picked (onActivityResult calls back here). Only after all of that does
     * updateDataIfOnline start the auth task.
     */
    private void chooseAccount() {
        if (EPIMApplication.isLoggedCloud(getContext())) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.epim_cloud_warning_cloud)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onCloudSyncDeclined(dialog, which))
                    .setPositiveButton(R.string.epim_action_log_out, (dialog, which) -> onCloudSyncAccepted(dialog, which)).show();
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // After a refusal the snackbar offers app settings instead of asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                showAppSettingsSnackbar();
                // This runs inside onPreferenceChange, which returns true, so the framework
                // applies the checked state after the listener returns. Posting the uncheck defers
                // it until after that, so the switch ends up off.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        syncAccountPreference.setChecked(false);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{ Manifest.permission.GET_ACCOUNTS }, REQUEST_GET_ACCOUNTS);
            }
        } else if (accountCredential.getSelectedAccountName() != null) {
            updateDataIfOnline();
        } else {
            // The extras select a light or dark picker to match the app theme; the chosen account
            // comes back in onActivityResult under REQUEST_PICK_ACCOUNT.
            Intent intent = accountCredential.newChooseAccountIntent();
            if (ThemeManager.isDarkTheme()) {
                intent.putExtra("overrideTheme", 0);
            } else {
                intent.putExtra("overrideTheme", 1);
            }
            intent.putExtra("overrideCustomTheme", 0);
            startActivityForResult(intent, REQUEST_PICK_ACCOUNT);
        }
    }

    /**
     * Parses the stored list value, with "60000" as the default; a non-numeric stored string makes
     * Long.parseLong throw NumberFormatException.
     */
    public static long getClearClipboardTimeout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return Long.parseLong(prefs.getString(context.getString(R.string.pref_key_clear_clipboard_timeout), "60000"));
    }

    public static String getEncryptedMasterPassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(MASTER_PASSWORD_PREF, null);
    }

    public static String getHint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PASSWORD_HINT_PREF, "");
    }

    /**
     * Milliseconds, matching isLockTime's comparison against currentTimeMillis; the default "0"
     * means every check reports locked.
     */
    public static long getLockTimeout(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return Long.parseLong(prefs.getString(context.getString(R.string.pref_key_lock_timeout), "0"));
    }

    /**
     * Generator defaults: upper, lower and numeric characters are on, special characters are off,
     * and the length is 8.
     */
    public static boolean getLowerAlphabetic(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(LOWER_ALPHABETIC_PREF, true);
    }

    public static boolean getNumerical(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(NUMERICAL_PREF, true);
    }

    public static int getPasswordLength(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PASSWORD_LENGTH_PREF, 8);
    }

    public static boolean getSpecial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(SPECIAL_PREF, false);
    }

    public static boolean getUpperAlphabetic(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(UPPER_ALPHABETIC_PREF, true);
    }

    public static boolean hidePassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(context.getString(R.string.pref_key_hide_password), false);
    }

    /**
     * Locked when no stop time is recorded, or when at least the timeout has passed since it. For
     * example, a timeout of "300000" with a stop time 200000 ms ago gives 200000 >= 300000, which
     * is false, so the session stays unlocked. With the default "0", any elapsed time satisfies >=
     * 0, so the result is always true.
     */
    public static boolean isLockTime(Context context) {
        boolean result = false;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Long timeStopped = prefs.getLong(TIME_STOPPED_PREF, 0L);

        if (timeStopped == 0) {
            result = true;
        } else {
            long timeout = Long.parseLong(prefs.getString(context.getString(R.string.pref_key_lock_timeout), "0"));

            if (System.currentTimeMillis() - timeStopped >= timeout) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Key used only by changeMasterPassword's PBKDF2Crypto encrypt/decrypt round trip.
     */
    private static String getCryptoKey() {
        return "347rfgiog48fherrfo80g9j0q349jfk3r2rhp98hrfiuerfp";
    }

    /**
     * Must run after accountCredential is set, because updateSyncAccountPreference reads its
     * account name, and after the XML is inflated, because every findPreference here depends on
     * it. Each list summary starts from its current entry, and later changes are reflected through
     * onPreferenceChange.
     */
    private void initPreferences() {
        Context context = getActivity();

        addPreferencesFromResource(R.xml.pref_rp_general);

        updateSyncAccountPreference();
        syncAccountPreference.setOnPreferenceChangeListener(this);

        lockTimeoutPreference = findPreference(getResources().getString(R.string.pref_key_lock_timeout));
        clipboardTimeoutPreference = findPreference(getResources().getString(R.string.pref_key_clear_clipboard_timeout));
        Preference changeMasterPassPref = findPreference(getResources().getString(R.string.pref_key_change_master_password));

        lockTimeoutPreference.setOnPreferenceChangeListener(this);
        lockTimeoutPreference.setSummary(lockTimeoutPreference.getEntry());

        clipboardTimeoutPreference.setOnPreferenceChangeListener(this);
        clipboardTimeoutPreference.setSummary(clipboardTimeoutPreference.getEntry());

        Preference usePasswordPref = findPreference(getString(R.string.pref_key_use_fingerprint));
        // The fingerprint option is disabled when the device reports no fingerprint hardware.
        usePasswordPref.setEnabled(FingerprintManagerCompat.from(getActivity()).isHardwareDetected());

        changeMasterPassPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    final MasterPasswordManager mpm = MasterPasswordManager.getInstance(context);

                    // Three cases. If a password exists and the session is locked, the current
                    // password is asked for first. If a password exists and the session is
                    // unlocked, the change dialog opens directly without a session reset. If no
                    // password exists yet, a new one is created with a hint.
                    if (mpm.passwordCreated()) {
                        if (mpm.isLockTime()) {
                            InputPasswordDialog dialog = new InputPasswordDialog(context, null);

                            dialog.setOnSetPasswordListener((text) -> {
                                checkAndUnlock(context, mpm, dialog, text);
                            });

                            dialog.show();
                        } else {
                            changeMasterPassword(false);
                        }
                    } else {
                        new ChangePasswordWithHintDialog(context, new ChangePasswordDialog.OnValidateListener() {
                            @Override
                            public void onValidate(String text, String hint) {
                                try {
                                    // The check phrase and hint are saved under the new password;
                                    // resetting the manager singleton makes the next getInstance
                                    // pick up the new state.
                                    mpm.savePassword(text);
                                    updateCheckPhrase(context, text);
                                    saveHint(context, hint);

                                    MasterPasswordManager.reset();
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(),  "Invalid password text format", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, null).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(getActivity(),  "Invalid password text format", Toast.LENGTH_SHORT).show();
                }

                return true;
            }

            // On a match, the lock time is refreshed so isLockTime reads unlocked, and the change
            // dialog opens with resetSession true. On a mismatch the dialog stays open for another
            // try and shows the hint only when it is not blank. The toast sits at the top, offset
            // 100 pixels, and the manager singleton is reset.
            private void checkAndUnlock(Context context, final MasterPasswordManager mpm, InputPasswordDialog dialog, String text) {
                if (PassPreferenceFragment.checkMasterPassword(context, text)) {
                    PassPreferenceFragment.updateLockTime(context);
                    mpm.updatePassword();
                    dialog.dismiss();
                    changeMasterPassword(true);
                } else {
                    String hint = PassPreferenceFragment.getHint(context);

                    if (hint.trim().length() > 0) {
                        dialog.setPasswordHint(getResources().getString(R.string.hint) + hint);
                        dialog.setPasswordHintVisibility(View.VISIBLE);
                    }
                    Toast toast = Toast.makeText(context, R.string.epim_invalid_password_or_expired_session,
                            Toast.LENGTH_SHORT);

                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                    toast.show();
                    MasterPasswordManager.reset();
                }
            }
        });
    }

    /**
     * Called after the XML is inflated, so findPreference can resolve the switch. The switch is on
     * exactly when a non-empty account name is selected.
     */
    private void updateSyncAccountPreference() {
        syncAccountPreference = findPreference(getString(R.string.pref_key_sync_account));
        syncAccountPreference.setSummary(accountCredential.getSelectedAccountName());
        syncAccountPreference.setChecked(!TextUtils.isEmpty(accountCredential.getSelectedAccountName()));
    }

    /**
     * True only if there is an active network and it reports connected; no active network counts
     * as offline.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        ConnectivityManager connectivityManager
                = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            result = true;
        }

        return result;
    }

    /**
     * Writes are asynchronous through apply(); a read on the same SharedPreferences instance right
     * after a write still sees the new value.
     */
    public static void saveEncryptedMasterPassword(Context context, String encryptedPassword) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(MASTER_PASSWORD_PREF, encryptedPassword);
        editor.apply();
    }

    public static void saveHint(Context context, String hint) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PASSWORD_HINT_PREF, hint);
        editor.apply();
    }

    public static void setLowerAlphabetic(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOWER_ALPHABETIC_PREF, value);
        editor.apply();
    }

    public static void setNumerical(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NUMERICAL_PREF, value);
        editor.apply();
    }

    public static void setPasswordLength(Context context, int value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PASSWORD_LENGTH_PREF, value);
        editor.apply();
    }

    public static void setSpecial(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SPECIAL_PREF, value);
        editor.apply();
    }

    public static void setUpperAlphabetic(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(UPPER_ALPHABETIC_PREF, value);
        editor.apply();
    }

    /**
     * Reads the module set from the separate "epim_preference" file. A missing set means show the
     * icon; otherwise the icon is shown only if the set contains "4".
     */
    public static boolean showIcon(Context context) {
        boolean result = true;

        SharedPreferences pref = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        Set<String> moduleSet = pref.getStringSet(context.getString(R.string.modules_title), null);

        if (moduleSet == null) {
            result = true;
        } else {
            result = false;

            for(String module : moduleSet) {
                if (module.equals("4")) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * For a user-recoverable status, this shows the resolution dialog and returns false; otherwise
     * it returns true only for SUCCESS.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
            showPlayServicesErrorDialog(status);
            return false;
        }
        return status == ConnectionResult.SUCCESS;
    }

    private void onCloudSyncDeclined(DialogInterface dialog, int which) {
        syncAccountPreference.setChecked(false);
    }

    /**
     * Encrypts CHECK_PHRASE with the given master password and stores the result; if encryption
     * throws, the previous stored value is kept and the error is only printed.
     */
    public static void updateCheckPhrase(Context context, String masterPass) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        try {
            SharedPreferences.Editor editor = prefs.edit();

            String res = SimpleCrypto.encrypt(masterPass, CHECK_PHRASE);
            editor.putString(MASTER_PASSWORD_CHECK_PREF, res);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the current time as the start of the lock timeout; checkAndUnlock calls it after a
     * correct password.
     */
    public static void updateLockTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(TIME_STOPPED_PREF, System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Defaults to true, so fingerprint use is on until the switch is turned off.
     */
    public static boolean useFingerprint(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.pref_key_use_fingerprint), true);
    }

    /**
     * Removes the cloud account and restarts chooseAccount, which then skips the cloud prompt and
     * goes on to the permission and picker steps.
     */
    private void onCloudSyncAccepted(DialogInterface dialog, int which) {
        EPIMApplication.removeCloudAccount(getContext());
        chooseAccount();
    }

    /**
     * Returns whether the auth task was started. When offline, the switch is unchecked so it never
     * shows as on without a sync account.
     */
    private boolean updateDataIfOnline() {
        if (isNetworkAvailable()) {
            AuthAsyncTask.tryUpdateData(accountCredential, processListener);
            return true;
        } else {
            Toast.makeText(getActivity(), R.string.quickcontact_missing_connection, Toast.LENGTH_SHORT).show();
            if (syncAccountPreference != null) {
                syncAccountPreference.setChecked(false);
            }
            return false;
        }
    }

    /**
     * Loads every entry from the password repository, decrypts each with the manager's current
     * state, encrypts it with the new password, then writes the whole list back.
     */
    private void reencryptPasswords(String password) throws UnsupportedEncodingException {
        SQLiteRepository repository = DBPassHelper.getInstance(getActivity()).getPasswordRepository();
        List<Password> passwords = (List<Password>) repository.get();

        // Every entry is re-encrypted before any is written, and all are written in one
        // transaction, so a failure leaves them all under the old password.
        for (Password entry : passwords) {
            Password decrypted = masterPasswordManager.decryptPasswordEntry(entry);
            masterPasswordManager.encryptPasswordEntry(decrypted, password);
        }
        repository.put(passwords);
    }

    /**
     * Order matters: entries are re-encrypted before savePassword, while the manager still holds
     * the old password. If any step throws, the later steps are skipped, so the new password,
     * check phrase and hint are not saved and only the toast appears. resetSession is true only on
     * the path that first unlocked a locked session.
     */
    private void changeMasterPassword(boolean resetSession) {
        Context context = getActivity();

        new ChangePasswordWithHintDialog(getActivity(), new ChangePasswordDialog.OnValidateListener() {
            @Override
            public void onValidate(String text, String hint) {
                try {
                    // round trip fails with an exception if the new password cannot be encrypted
                    String encPass = PBKDF2Crypto.encrypt(text, getCryptoKey());
                    String origPass = PBKDF2Crypto.decrypt(encPass, getCryptoKey());
                    reencryptPasswords(text);
                    masterPasswordManager.savePassword(text);
                    updateCheckPhrase(context, text);
                    saveHint(context, hint);

                    if (resetSession) {
                        MasterPasswordManager.reset();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Invalid password text format", Toast.LENGTH_SHORT).show();
                }
            }
        }, null).show();
    }

    /**
     * Asks for storage read and write permissions with request code 1004 when the snackbar action
     * is tapped.
     */
    void showStoragePermissionSnackbar() {
        Snackbar.make(getView(), R.string.permission_storage_request_sync_accounts, Snackbar.LENGTH_LONG)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1004);
                    }
                }).show();
    }

    /**
     * Posts to the UI thread so callers on any thread can show the dialog; its result comes back
     * as REQUEST_PLAY_SERVICES.
     */
    void showPlayServicesErrorDialog(final int connectionStatusCode) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, getActivity(), REQUEST_PLAY_SERVICES).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_PICK_ACCOUNT:
                // A picked account is set on the credential, then chooseAccount runs again and now
                // takes the selected-account branch to start the auth task. A cancelled picker
                // unchecks the switch.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    String accountType = data.getExtras().getString(AccountManager.KEY_ACCOUNT_TYPE);

                    accountCredential.setSelectedAccount(new Account(accountName, accountType));

                    if (accountName != null) {
                        chooseAccount();
                    }
                } else {
                    syncAccountPreference.setChecked(false);
                }
                break;
            case REQUEST_RECOVER_AUTH:
                if (resultCode == Activity.RESULT_OK) {
                    updateDataIfOnline();
                } else {
                    if (syncAccountPreference != null) {
                        syncAccountPreference.setChecked(false);
                    }
                }
                break;
            // After a failed resolution, checkPlayServices runs again and shows the dialog again
            // while the error is still recoverable.
            case REQUEST_PLAY_SERVICES:
                if (resultCode == Activity.RESULT_OK) {
                    updateDataIfOnline();
                } else {
                    checkPlayServices();
                }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Pointing the preference manager at PREF_FILE_NAME makes the XML preferences persist to
        // the same file the static helpers read.
        setRetainInstance(true);
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);

        try {
            masterPasswordManager = MasterPasswordManager.getInstance(getActivity());
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            getActivity().finish();
            return;
        }

        accountCredential = GoogleAccountCredential.usingOAuth2(getActivity(),
                Collections.singleton("https://www.googleapis.com/auth/drive"));

        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Restores the account saved by a previous successful sync, so the switch starts checked
        // if one exists.
        accountCredential.setSelectedAccountName(prefs.getString(GOOGLE_ACCOUNT, null));

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading_file_list));
        progressDialog.setCanceledOnTouchOutside(false);

        initPreferences();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Detaches the listener so a running task does not update a paused fragment; onResume attaches
     * it again.
     */
    @Override
    public void onPause() {
        AuthAsyncTask.setProcessListener(null);

        super.onPause();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (lockTimeoutPreference.equals(preference)) {
            String newStringVal = (String)newValue;

            lockTimeoutPreference.setSummary(
                    lockTimeoutPreference.getEntries()[lockTimeoutPreference.findIndexOfValue(newStringVal)]);
            lockTimeoutPreference.setValueIndex(lockTimeoutPreference.findIndexOfValue(newStringVal));
        } else if (syncAccountPreference.equals(preference)) {
            SharedPreferences.Editor editor
                    = getActivity().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();

            if ((boolean) newValue) {
                chooseAccount();
            } else {
                editor.remove(GOOGLE_ACCOUNT);
                editor.remove(LAST_SYNC_ACCOUNT);
                accountCredential.setSelectedAccountName(null);
                syncAccountPreference.setSummary(null);
            }

            editor.remove(LAST_SYNC_DATE);
            editor.apply();

        } else if (clipboardTimeoutPreference.equals(preference)) {
            String newStringVal = (String)newValue;

            clipboardTimeoutPreference.setSummary(
                    clipboardTimeoutPreference.getEntries()[clipboardTimeoutPreference.findIndexOfValue(newStringVal)]);
            clipboardTimeoutPreference.setValueIndex(clipboardTimeoutPreference.findIndexOfValue(newStringVal));
        } else {
            // Any other preference routed to this listener broadcasts "pass_start_sync".
            Intent intent = new Intent("pass_start_sync");
            getActivity().sendBroadcast(intent);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the GET_ACCOUNTS request: a grant resumes chooseAccount, and a refusal
        // unchecks the switch and offers app settings.
        if (requestCode == REQUEST_GET_ACCOUNTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                chooseAccount();
            } else {
                syncAccountPreference.setChecked(false);
                showAppSettingsSnackbar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        String action = getActivity().getIntent().getStringExtra("action");

        // An external request to turn on sync sets the switch and calls its change listener by
        // hand, because setChecked does not fire it. The extra is then cleared so the next resume
        // does not repeat it. A missing screen or switch throws NullPointerException, which is
        // ignored.
        if ("perform_select_sync_account".equals(action)) {
            PreferenceScreen prefScreen = findPreference("PreferenceScreen");

            try {
                SwitchPreferenceCompat syncPref = prefScreen.findPreference(syncAccountPreference.getKey());

                syncPref.setChecked(true);
                syncPref.getOnPreferenceChangeListener().onPreferenceChange(syncPref, true);
                getActivity().getIntent().putExtra("action", "");
            } catch (NullPointerException e) {}
        }

        // Reattaches to a task still running from before the pause and shows its progress dialog
        // again.
        if (AuthAsyncTask.getAsyncStatus() != null && AuthAsyncTask.getAsyncStatus() == AsyncTask.Status.RUNNING) {
            processListener.onStart();
            AuthAsyncTask.setProcessListener(processListener);
        }
    }

    /**
     * Opens this app's system details page so a permission refused earlier can be granted there.
     */
    void showAppSettingsSnackbar() {
        Snackbar.make(getView(), R.string.permission_storage_rationale_sync_accounts, Snackbar.LENGTH_LONG)
                .setAction(R.string.setting, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }
}
