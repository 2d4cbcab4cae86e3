/*
 * Keeps the master password in decrypted form in a static field and decides whether the app must
 * be locked. savePassword encrypts a password with PBKDF2Crypto and stores it through
 * EpimPreferenceFragment. updatePassword reads the stored value back and decrypts it with the same
 * key from getCryptoKey. isLockTime is true only while locking is enabled and no decrypted
 * password is held, so reset brings the lock back and a save or a successful load lifts it. The
 * constructor loads nothing, so updatePassword must be called on the singleton before a stored
 * password is in memory.
 */
package com.priralor.android.essentialpim.managers;

import android.content.Context;

import com.priralor.android.essentialpim.crypto.PBKDF2Crypto;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * Class to work with authentication: saves/loads password and checks if EPIM should be locked or not.
 *
 */
public class EPIMPasswordManager {
    private static EPIMPasswordManager instance;
    /**
     * Static, so the instance and the static methods share it; null means the app counts as locked
     * whenever locking is enabled.
     */
    private static String decryptedPassword;

    private Context appContext;

    private EPIMPasswordManager(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        instance = this;
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an activity.
        appContext = context.getApplicationContext();
    }

    public static String getCryptoKey() {
        return  "YOUR_MASTER_PASSWORD_CRYPTO_KEY";
    }

    private void loadMasterPassword() throws GeneralSecurityException, UnsupportedEncodingException {
        String encryptedMasterPassword = EpimPreferenceFragment.getEncryptedMasterPassword(appContext);
        // When nothing is stored, decryptedPassword keeps whatever value it already had.
        if (encryptedMasterPassword != null) {
            decryptedPassword = PBKDF2Crypto.decrypt(encryptedMasterPassword, getCryptoKey());
        }
    }

    public static EPIMPasswordManager getInstance(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        if (instance == null) {
            instance = new EPIMPasswordManager(context);
        }

        return instance;
    }


    public static void reset() {
        decryptedPassword = null;
    }

    /**
     * Method encrypts password with PBKDF2Crypto and then saves it.
     * @param password to save.
     * @param context used to save the encrypted password.
     */
    public static void savePassword(String password, Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        // Assigned before encrypting, so it already holds the new value even if encryption or the
        // check below throws.
        decryptedPassword = password;
        String encryptedPassword = PBKDF2Crypto.encrypt(password, getCryptoKey());

        // check password after decrypting
        PBKDF2Crypto.decrypt(encryptedPassword, getCryptoKey());

        // Reached only when both the encryption and the check decryption succeeded, so a failed
        // round trip stores nothing.
        EpimPreferenceFragment.saveEncryptedMasterPassword(context, encryptedPassword);
    }

    public boolean isLockTime() {
        return EpimPreferenceFragment.lockEPIM(appContext) && decryptedPassword == null;
    }

    public boolean passwordCreated() {
        return EpimPreferenceFragment.getEncryptedMasterPassword(appContext) != null;
    }

    /**
     * Loads the saved password from preferences.
     */
    public void updatePassword() {
        try {
            loadMasterPassword();
        } catch (Exception e) {
            // Wraps the checked crypto exceptions so callers do not have to declare them.
            throw new RuntimeException(e);
        }
    }
}
