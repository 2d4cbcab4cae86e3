/*
 * The static helpers read and write one private SharedPreferences file, which holds the encrypted
 * master password, the lock switch, the lock timeout and the time of the last stop. The fragment
 * binds its preference screen to the same file, so switches changed on screen are exactly what the
 * helpers read. lockEPIM needs both the switch and a stored password, and isLockTime compares the
 * current time with the stamp written by updateLockTime. The lock cannot be switched on without a
 * password: the switch is refused until the password dialog saves one, and the dialog then sets
 * the switch itself.
 */
package com.priralor.android.essentialpim.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;
import com.priralor.android.essentialpim.crypto.PBKDF2Crypto;
import com.priralor.android.essentialpim.activities.UpgradeActivity;
import com.priralor.android.essentialpim.dialogs.ChangePasswordDialog;
import com.priralor.android.essentialpim.dialogs.PurgePreference;
import com.priralor.android.essentialpim.dialogs.PurgePreferenceDialog;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;

/**
 * The settings content of EpimPreferenceActivity: the home screen's modules, the app lock with its
 * master password, the link to the backup screen and purge. Its static helpers keep the lock state
 * in "epim_preference".
 */
public class EpimPreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * This must match the name set in onCreatePreferences, otherwise the helpers and the screen
     * would use different files.
     */
    public static final String PREF_FILE_NAME = "epim_preference";
    public static final String MASTER_PASSWORD_PREF = "epim_pref_key_master_password";
    /**
     * Holds the wall-clock milliseconds of the last updateLockTime call. An absent value means no
     * stamp has been written yet.
     */
    public static final String TIME_STOPPED_PREF = "epim_time_stopped";

    private SwitchPreferenceCompat lockPreference;

    public static String getEncryptedMasterPassword(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Null until a password has been saved.
        return prefs.getString(MASTER_PASSWORD_PREF, null);
    }

    public static void saveEncryptedMasterPassword(Context context, String encryptedPassword) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background, but later reads through the same
        // SharedPreferences see the new value at once.
        prefs.edit().putString(MASTER_PASSWORD_PREF, encryptedPassword).apply();
    }

    /**
     * The lock is on only when it is switched on and a master password exists.
     */
    public static boolean lockEPIM(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Example: with the switch on but no stored password, the result is false.
        return prefs.getBoolean(context.getString(R.string.epim_pref_key_lock), false)
                && getEncryptedMasterPassword(context) != null;
    }

    /**
     * True when the lock timeout (one minute unless set) has passed since the last stop, or
     * nothing stopped yet.
     */
    public static boolean isLockTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        long timeStopped = prefs.getLong(TIME_STOPPED_PREF, 0L);
        if (timeStopped == 0) {
            return true;
        }
        // The timeout is stored as a string of milliseconds. Example: stopped at 1,000,000 with
        // the default 60000, a check at 1,045,000 finds 45,000 elapsed and returns false, and a
        // check at 1,060,000 returns true. A stored value that is not a number throws
        // NumberFormatException.
        long timeout = Long.parseLong(prefs.getString(context.getString(R.string.epim_pref_key_lock_timeout), "60000"));
        return System.currentTimeMillis() - timeStopped >= timeout;
    }

    public static boolean useFingerprint(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(context.getString(R.string.epim_pref_key_use_fingerprint), true);
    }

    public static boolean linkAutoDetection(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(context.getString(R.string.epim_pref_key_link_auto_detection), true);
    }

    public static boolean checkPassword(Context context, String password) {
        String encrypted = getEncryptedMasterPassword(context);
        if (encrypted == null) {
            return false;
        }
        try {
            // Decrypts the stored value with the key from EPIMPasswordManager and compares it
            // exactly. A decryption error, or a null password throwing on equals, lands in the
            // catch and yields false.
            return password.equals(PBKDF2Crypto.decrypt(encrypted, EPIMPasswordManager.getCryptoKey()));
        } catch (Exception e) {
            return false;
        }
    }

    public static void updateLockTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(TIME_STOPPED_PREF, System.currentTimeMillis()).apply();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Set before inflating the XML, so every preference in it reads and writes this file.
        getPreferenceManager().setSharedPreferencesName(PREF_FILE_NAME);
        addPreferencesFromResource(R.xml.epim_preference);

        // The XML must contain these keys. findPreference returns null for a missing key, and the
        // next call would then throw.
        lockPreference = findPreference(getString(R.string.epim_pref_key_lock));
        lockPreference.setOnPreferenceChangeListener(this);

        // Changing the password from here never turns the lock on.
        findPreference(getString(R.string.epim_pref_key_master_password)).setOnPreferenceClickListener(preference -> {
            showChangePasswordDialog(false);
            return true;
        });
        findPreference(getString(R.string.epim_pref_key_backup_settings)).setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), BackupPreferenceActivity.class));
            return true;
        });
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof PurgePreference) {
            PurgePreferenceDialog dialog = PurgePreferenceDialog.newInstance((PurgePreference) preference);
            // Shown on the parent fragment manager with this fragment as its target. Every other
            // preference type gets the default dialog.
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), "PurgePreferenceDialog");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Turning the lock on first asks for a master password when none is set.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning false rejects the change, so the switch stays off until the password dialog
        // turns it on. Turning the lock off, or turning it on when a password already exists, goes
        // through unchanged.
        if (preference == lockPreference && (Boolean) newValue && getEncryptedMasterPassword(getContext()) == null) {
            showChangePasswordDialog(true);
            return false;
        }
        return true;
    }

    public void onProClick(View view) {
        startActivity(new Intent(getActivity(), UpgradeActivity.class));
    }

    private void showChangePasswordDialog(boolean turnLockOn) {
        new ChangePasswordDialog(getContext(), (password, hint) -> {
            try {
                // If saving throws, a toast shows the exception's message and the switch stays as
                // it was.
                EPIMPasswordManager.savePassword(password, getContext());
                // Stamping the current time makes isLockTime return false until the timeout
                // passes, so the user who just set the password is not asked for it at once.
                updateLockTime(getContext());
                if (turnLockOn) {
                    // setChecked does not call the change listener, so this stores true without
                    // passing through the refusal in onPreferenceChange.
                    lockPreference.setChecked(true);
                }
            } catch (Exception e) {
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }, null).show();
    }
}
