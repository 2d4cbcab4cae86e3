/*
 * Locks the app behind a password prompt, with an optional fingerprint unlock. Password entry goes
 * through loginClick; a fingerprint match arrives through onAuthenticated. Both paths hide the
 * keyboard, refresh the password manager and lock time, and then finish. onCreate decides whether
 * fingerprint unlock can be used. If it can, it creates AES keys in the Android keystore,
 * initializes a cipher with "default_key", wraps it in a CryptoObject and builds a
 * FingerprintUiHelper. onResume and onPause then start and stop scanning. Back presses are
 * swallowed, so the screen leaves only by unlocking.
 */
package com.priralor.android.essentialpim.activities;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.utils.FingerprintUiHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class LockActivity extends AppCompatActivity implements FingerprintUiHelper.Callback {
    /**
     * Stays null if getInstance throws in onCreate, because that failure path only shows a toast
     * and calls finish.
     */
    protected EPIMPasswordManager mPasswordManager;

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Wraps the cipher built for "default_key". The same object is passed to every startListening
     * call, including the delayed retry in onError.
     */
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    private FingerprintUiHelper fingerprintUiHelper;
    private EditText passwordField;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName) {
        try {
            // The AndroidKeyStore must be loaded before getKey; null is the load parameter this
            // provider takes.
            keyStore.load(null);
            cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey(keyName, null));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super runs, so resources used by the activity come
        // from the wrapped context.
        newBase = LanguageManager.updateLanguage(newBase, null);
        super.attachBaseContext(newBase);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByEnrollment) {
        try {
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate to authorize every use of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 the flag
            // is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    public void loginClick(View view) {
        // An empty field shows psw_message_1, and a wrong password shows psw_message_2, each toast
        // placed 100 px below the top centre. Only a correct password unlocks.
        String pass = passwordField.getText().toString();
        if (pass.length() > 0) {
            if (EpimPreferenceFragment.checkPassword(this, pass)) {
                InputMethodManager in = (InputMethodManager) passwordField.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

                // These unlock steps are repeated in onAuthenticated, so a change here usually
                // needs the same change there.
                mPasswordManager.updatePassword();
                EpimPreferenceFragment.updateLockTime(this);
                finish();
            } else {
                Toast toast = Toast.makeText(this, R.string.psw_message_2,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.psw_message_1,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }
    }

    @Override
    public void onAuthenticated() {
        // Callback from FingerprintUiHelper
        // Hide the keyboard
        InputMethodManager in = (InputMethodManager) passwordField.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        mPasswordManager.updatePassword();
        EpimPreferenceFragment.updateLockTime(this);
        finish();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the inflated layout uses it.
        setTheme(ThemeManager.getNoActionBarThemeRes());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock);

        passwordField = findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME Done action submits the password. Returning false for other actions
                // leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager in = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    loginClick(v);
                    return true;
                }
                return false;
            }
        });

        try {
            // finish() does not end this method, so the fingerprint checks below still run after a
            // failure here.
            mPasswordManager = EPIMPasswordManager.getInstance(getApplicationContext());

        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }

        boolean finger = false;
        // Fingerprint is offered only when the lock and the fingerprint preference are both on and
        // the hardware is present.
        if (EpimPreferenceFragment.lockEPIM(this) && EpimPreferenceFragment.useFingerprint(this)) {
            FingerprintManagerCompat fingerManager = FingerprintManagerCompat.from(this);
            if(fingerManager.isHardwareDetected())
                finger = true;
        }

        // Returning here leaves fingerprintUiHelper null, so onResume and onPause skip scanning.
        if(!finger) {
            findViewById(R.id.ll_fingerprint_container).setVisibility(View.GONE);
            findViewById(R.id.ll_lock_password).setVisibility(View.GONE);
            return;
        }

        KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        // Fingerprint needs both a secure lock screen and at least one enrolled finger; otherwise
        // the same views are hidden.
        if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
            findViewById(R.id.ll_fingerprint_container).setVisibility(View.GONE);
            findViewById(R.id.ll_lock_password).setVisibility(View.GONE);
        } else {
            try {
                // Initialize the keyStore and the keyGenerator
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                // Initialize an empty cipher
                Cipher defaultCipher = Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                                + KeyProperties.ENCRYPTION_PADDING_PKCS7);

                // Prepare the key and cipher
                createKey("default_key", true);
                createKey("key_not_invalidated", false);
                // If the cipher cannot be initialized, no helper is created and scanning never
                // starts.
                if (initCipher(defaultCipher, "default_key")) {
                    // Set up the crypto object for later. The object will be authenticated by use
                    // of the fingerprint.
                    cryptoObject = new FingerprintManagerCompat.CryptoObject(defaultCipher);
                    // This activity is passed as the Callback, so onAuthenticated and onError are
                    // called back here.
                    fingerprintUiHelper = new FingerprintUiHelper(FingerprintManagerCompat.from(this), this, this);

                    if (!fingerprintUiHelper.isFingerprintAuthAvailable()){
                        findViewById(R.id.ll_fingerprint_container).setVisibility(View.GONE);
                        findViewById(R.id.ll_lock_password).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                // Any failure in key or cipher setup, including the RuntimeException from
                // createKey, hides the fingerprint views.
                findViewById(R.id.ll_fingerprint_container).setVisibility(View.GONE);
                findViewById(R.id.ll_lock_password).setVisibility(View.GONE);

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning is started on each resume and stopped on each pause, so it runs only while the
        // screen is in the foreground.
        if(fingerprintUiHelper != null)
            fingerprintUiHelper.startListening(cryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(fingerprintUiHelper != null)
            fingerprintUiHelper.stopListening();
    }

    @Override
    public void onError(int errMsgId, CharSequence helpString) {
        // A cancel error stops the helper and restarts listening after 400 ms on the main thread's
        // Handler. Any other error just shows its help text.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            if(fingerprintUiHelper != null) {
                fingerprintUiHelper.stopListening();
                // try again to start listening after delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fingerprintUiHelper.startListening(cryptoObject);
                    }
                }, 400);
            }
        }
        else {
            Toast.makeText(this, helpString, Toast.LENGTH_SHORT).show();
        }
    }
}
