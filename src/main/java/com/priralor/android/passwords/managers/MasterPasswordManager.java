/*
 * Keeps the app's master password in a static field and does the password feature's encryption
 * work around it. The master password is stored in preferences, encrypted with PBKDF2Crypto under
 * the fixed key from getEncryptionKey. getInstance builds the one instance, which loads that
 * password only when a lock timeout is set. savePassword, reset and updatePassword later set,
 * clear or reload it. Entry fields go through SimpleCrypto, keyed by the master password unless a
 * key is passed, and the backup password uses the same PBKDF2Crypto scheme in the backup
 * preferences.
 */
package com.priralor.android.passwords.managers;

import android.content.Context;
import android.text.TextUtils;

import com.priralor.android.essentialpim.crypto.PBKDF2Crypto;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.fragments.BackupPreferenceFragment;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.models.Password;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class MasterPasswordManager {

    /**
     * Static, so reset() clears it for every caller. Null means not loaded or cleared, which
     * isLockTime treats as locked.
     */
    private static String masterPassword;
    private static MasterPasswordManager instance;
    private Context context;

    private MasterPasswordManager(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        instance = this;
        // Keeps the application context so the long-lived instance does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();

        // load master password only if lock mechanism turned ON
        if (PassPreferenceFragment.getLockTimeout(context) > 0) {
            loadMasterPassword();
        }
    }

    /**
     * One fixed key serves every PBKDF2Crypto call here and the SimpleCrypto calls in the SC
     * methods. Changing it stops values already stored under it from decrypting to what was saved.
     */
    private static String getEncryptionKey() {
        return "YOUR_ENCRYPTION_KEY";
    }

    /**
     * A missing stored value ends in an unchecked RuntimeException rather than leaving the
     * password null.
     */
    private void loadMasterPassword() throws GeneralSecurityException, UnsupportedEncodingException {
        String pass = PassPreferenceFragment.getEncryptedMasterPassword(context);
        if (pass == null) {
            throw new RuntimeException("Check master password");
        } else {
            // PBKDF2Crypto is called with the data first and the key second, the reverse of the
            // SimpleCrypto calls here.
            masterPassword = PBKDF2Crypto.decrypt(pass, getEncryptionKey());
        }
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context.
     */
    public static MasterPasswordManager getInstance(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        if (instance == null) {
            instance = new MasterPasswordManager(context);
        }
        return instance;
    }

    /**
     * Clears only the in-memory copy; the encrypted copy stays in preferences, so updatePassword
     * can reload it. Until then isLockTime returns true, and the one-argument entry methods throw
     * IllegalArgumentException.
     */
    public static void reset() {
        masterPassword = null;
    }

    /**
     * Uses the fixed key, not the master password; null input gives null.
     */
    public String decryptPassword(String pass) throws GeneralSecurityException, UnsupportedEncodingException {
        String decrypted = null;

        if (pass != null) {
            decrypted = PBKDF2Crypto.decrypt(pass, getEncryptionKey());
        }

        return decrypted;
    }

    public Password decryptPasswordEntry(Password passwordEntry) throws UnsupportedEncodingException {
        return decryptPasswordEntry(passwordEntry, masterPassword);
    }

    /**
     * Decrypts in place and returns the same object. Only fields whose has* check passes are
     * touched, so blank fields and the title stay as they are.
     */
    public Password decryptPasswordEntry(Password passwordEntry, final String pass) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(pass)) {
            throw new IllegalArgumentException("password must be non-empty");
        }

        if (passwordEntry.hasUsername()) {
            passwordEntry.setUsername(SimpleCrypto.decrypt(pass, passwordEntry.getUsername()));
        }
        if (passwordEntry.hasPassword()) {
            passwordEntry.setPassword(SimpleCrypto.decrypt(pass, passwordEntry.getPassword()));
        }
        if (passwordEntry.hasUrl()) {
            passwordEntry.setUrl(SimpleCrypto.decrypt(pass, passwordEntry.getUrl()));
        }
        if (passwordEntry.hasNotes()) {
            passwordEntry.setNotes(SimpleCrypto.decrypt(pass, passwordEntry.getNotes()));
        }

        return passwordEntry;
    }

    public String decryptPasswordSC(String pass) throws GeneralSecurityException, UnsupportedEncodingException {
        String decrypted = null;

        if (pass != null) {
            decrypted = SimpleCrypto.decrypt(getEncryptionKey(), pass);
        }

        return decrypted;
    }

    public Password encryptPasswordEntry(Password p) throws UnsupportedEncodingException {
        return encryptPasswordEntry(p, masterPassword);
    }

    /**
     * Mirrors decryptPasswordEntry: it changes and returns p, applying the same field selection.
     */
    public Password encryptPasswordEntry(Password p, final String newPass) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(newPass)) {
            throw new IllegalArgumentException();
        }

        if (p.hasUsername()) {
            p.setUsername(SimpleCrypto.encrypt(newPass, p.getUsername()));
        }
        if (p.hasPassword()) {
            p.setPassword(SimpleCrypto.encrypt(newPass, p.getPassword()));
        }
        if (p.hasUrl()) {
            p.setUrl(SimpleCrypto.encrypt(newPass, p.getUrl()));
        }
        if (p.hasNotes()) {
            p.setNotes(SimpleCrypto.encrypt(newPass, p.getNotes()));
        }

        return p;
    }

    public String encryptPasswordSC(String pass) throws UnsupportedEncodingException {
        return SimpleCrypto.encrypt(getEncryptionKey(), pass);
    }

    /**
     * Returns "" instead of throwing when either the input or the master password is null or
     * empty; for example, encryptString("abc") after reset() gives "".
     */
    public String encryptString(String s) throws UnsupportedEncodingException {
        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(masterPassword)) {
            return SimpleCrypto.encrypt(masterPassword, s);
        } else {
            return "";
        }
    }

    /**
     * Reads the value saved by saveBackupPassword; null when none is stored.
     */
    public String getBackupPassword() throws GeneralSecurityException, UnsupportedEncodingException {
        String password = null;
        String pass = BackupPreferenceFragment.getEncryptedPassword(context);

        if (pass != null) {
            password = PBKDF2Crypto.decrypt(pass, getEncryptionKey());
        }
        return password;
    }

    public String getGooglePassword() {
        return masterPassword;
    }

    /**
     * Locked whenever the master password is not in memory. With a timeout above zero it is also
     * locked when the preference says the lock time has come. For example, timeout 0 with the
     * password loaded gives false; timeout 300 with PassPreferenceFragment.isLockTime true gives
     * true.
     */
    public boolean isLockTime() {
        long timeout = PassPreferenceFragment.getLockTimeout(context);
        if (timeout > 0) {
            if (masterPassword == null || PassPreferenceFragment.isLockTime(context)) {
                return true;
            }
        } else {
            if (masterPassword == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when an encrypted master password exists in preferences, whether or not it is loaded.
     */
    public boolean passwordCreated() {
        return PassPreferenceFragment.getEncryptedMasterPassword(context) != null;
    }

    /**
     * A null or empty password deletes the stored backup password instead of saving one.
     */
    public void saveBackupPassword(String password) throws GeneralSecurityException, UnsupportedEncodingException {
        if (!TextUtils.isEmpty(password)) {
            String encrypted = PBKDF2Crypto.encrypt(password, getEncryptionKey());
            // round-trip check: throws if the encrypted value cannot be decrypted
            PBKDF2Crypto.decrypt(encrypted, getEncryptionKey());

            BackupPreferenceFragment.saveEncryptedPassword(context, encrypted);
        } else {
            BackupPreferenceFragment.deleteEncryptedPassword(context);
        }
    }

    /**
     * Sets the in-memory password first; the round trip must succeed before anything is written to
     * preferences.
     */
    public void savePassword(String password) throws GeneralSecurityException, UnsupportedEncodingException {
        masterPassword = password;
        String encrypted = PBKDF2Crypto.encrypt(password, getEncryptionKey());
        // round-trip check: throws if the encrypted value cannot be decrypted
        PBKDF2Crypto.decrypt(encrypted, getEncryptionKey());

        PassPreferenceFragment.saveEncryptedMasterPassword(context, encrypted);
    }

    /**
     * Loads only when the password is not in memory. Any failure, including the missing-password
     * RuntimeException, is rethrown wrapped in a RuntimeException.
     */
    public void updatePassword() {
        try {
            if (masterPassword == null) {
                loadMasterPassword();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
