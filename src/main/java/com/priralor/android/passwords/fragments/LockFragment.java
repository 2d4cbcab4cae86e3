/*
 * Presents the lock screen, which either creates the master password, with a confirmation and an
 * optional hint, or checks an existing one, and can also unlock by fingerprint. onAttach must run
 * first: it captures the AuthenticationListener host and the MasterPasswordManager, which
 * onActivityCreated and the login button rely on. When fingerprint login is enabled and possible,
 * onActivityCreated generates AES keys in AndroidKeyStore and initializes a CBC/PKCS7 cipher with
 * one of them. It wraps that cipher in a CryptoObject, which FingerprintUiHelper listens with from
 * onResume to onPause. Both the password path and the fingerprint path end by calling onLogin on
 * the host and recording the lock time.
 */
package com.priralor.android.passwords.fragments;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.utils.FingerprintUiHelper;
import com.priralor.android.passwords.managers.MasterPasswordManager;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Implements FingerprintUiHelper.Callback, so the helper reports a match through onAuthenticated
 * and failures through onError.
 */
public class LockFragment extends Fragment implements FingerprintUiHelper.Callback {
    TextView titleView;
    EditText passwordField;
    EditText confirmPasswordField;
    EditText hintField;
    TextView hintView;
    Button loginButton;
    MasterPasswordManager passwordManager;
    /**
     * Created only in the fingerprint branch of onActivityCreated, together with keyGenerator;
     * createKey and initCipher depend on both.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    /**
     * Built once the cipher is initialized, then reused by onResume and by the restart in onError.
     */
    private FingerprintManagerCompat.CryptoObject cryptoObject;
    /**
     * Stays null when fingerprint login is not set up; every method that uses it checks for null
     * first.
     */
    private FingerprintUiHelper fingerprintHelper;

    /**
     * Callback on the host activity, called once the user is unlocked; onAttach requires the
     * context to implement it.
     */
    public interface AuthenticationListener {
        void onLogin();
    }

    protected AuthenticationListener mListener;

    /**
     * Loads the AndroidKeyStore and initializes the cipher for encryption with the named key.
     * Returns true on success, or false after printing any of the listed exceptions. Because the
     * key requires user authentication, the cipher can only be used after a fingerprint match.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher,String keyName) {
        try {
            keyStore.load(null);
            cipher.init(Cipher.ENCRYPT_MODE,  (SecretKey) keyStore.getKey(keyName, null));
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

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            keyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder

            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                                                                                    KeyProperties.PURPOSE_ENCRYPT |
                                                                                            KeyProperties.PURPOSE_DECRYPT)
                                                                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                                                            .setUserAuthenticationRequired(true)
                                                                            .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // The enrollment-invalidation setting exists only from Android N; on M the platform
            // default applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            // Checked setup failures are turned into unchecked ones; the caller in
            // onActivityCreated catches them and hides the fingerprint views.
            throw new RuntimeException(exc);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fingerprint setup needs three things: the user's preference, a master password already
        // created, and fingerprint hardware. Without all three, the fingerprint views are hidden.
        if (PassPreferenceFragment.useFingerprint(getContext())
                && passwordManager.passwordCreated()
                && FingerprintManagerCompat.from(getContext()).isHardwareDetected()) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException("Failed to get an instance of KeyStore", e);
            }
            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
            }
            Cipher defaultCipher;
            try {
                // The transformation must match the block mode and padding set on the key in
                // createKey, or initializing the cipher with that key fails.
                defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher", e);
            }

            KeyguardManager keyguardManager = getContext().getSystemService(KeyguardManager.class);
            FingerprintManager fingerprintManager = getContext().getSystemService(FingerprintManager.class);

            if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                // Fingerprint login needs a secure lock screen and enrolled fingerprints
                getView().findViewById(R.id.fingerprint_hint).setVisibility(View.GONE);
                getView().findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
            } else {
                // Any failure while creating the keys or the helper hides the fingerprint views
                // instead of stopping the lock screen.
                try {
                    createKey("default_key", true);
                    createKey("key_not_invalidated", false);

                    // If initCipher returns false, no helper is created, so onResume never starts
                    // listening.
                    if (initCipher(defaultCipher, "default_key")) {
                        cryptoObject = new FingerprintManagerCompat.CryptoObject(defaultCipher);
                        fingerprintHelper = new FingerprintUiHelper(
                                FingerprintManagerCompat.from(getContext()),
                                getContext(),
                                this);
                        // When the helper reports that fingerprint authentication is unavailable,
                        // the fingerprint views are hidden, but the helper is still kept.
                        if (!fingerprintHelper.isFingerprintAuthAvailable()) {
                            getView().findViewById(R.id.fingerprint_hint).setVisibility(View.GONE);
                            getView().findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    getView().findViewById(R.id.fingerprint_hint).setVisibility(View.GONE);
                    getView().findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
                }
            }
        } else {
            getView().findViewById(R.id.fingerprint_hint).setVisibility(View.GONE);
            getView().findViewById(R.id.fingerprint_container).setVisibility(View.GONE);
        }

        // The views are looked up after the fingerprint block; getView is non-null here because
        // onCreateView has already returned the inflated layout.
        titleView = getView().findViewById(R.id.title);
        passwordField = getView().findViewById(R.id.password_input);
        confirmPasswordField = getView().findViewById(R.id.password_input_2);
        hintField = getView().findViewById(R.id.hint_input);
        hintView = getView().findViewById(R.id.password_label_hint);
        loginButton = getView().findViewById(R.id.login_button);

        // With a saved password, only the single field is shown; otherwise the confirm and hint
        // fields appear for first-time setup. In both cases the hint label starts hidden.
        if (passwordManager.passwordCreated()) {
            titleView.setText(R.string.please_enter_your_password);
            titleView.setAllCaps(true);
            confirmPasswordField.setVisibility(View.GONE);
            hintField.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Pressing Done hides the keyboard and runs the login button's handler; other
                    // actions return false and get default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((InputMethodManager)v.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        loginButton.performClick();
                        return true;
                    }
                    return false;
                }
            });

        } else {
            titleView.setText(R.string.create_password);
            titleView.setAllCaps(false);
            confirmPasswordField.setVisibility(View.VISIBLE);
            hintField.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);

            // During setup, Done is handled on the confirm field, the last password entry.
            confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ((InputMethodManager)v.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                        loginButton.performClick();
                        return true;
                    }
                    return false;
                }
            });
        }

        loginButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is cleared right after it is read, before any check, so a wrong entry
                // must be typed again.
                String password = passwordField.getText().toString();
                passwordField.setText("");
                Toast toast;
                if (passwordManager.passwordCreated()) {
                    if (!PassPreferenceFragment.checkMasterPassword(getContext(), password)) {
                        // The hint is shown on the first failed attempt, and only when it contains
                        // non-blank text; later failures leave it as it is.
                        if (hintView.getVisibility() == View.GONE) {
                            String hint = PassPreferenceFragment.getHint(getContext());
                            if (hint.trim().length() > 0) {
                                hintView.setText(getResources().getString(R.string.hint) + hint);
                                hintView.setVisibility(View.VISIBLE);
                            }
                        }
                        toast = Toast.makeText(getContext(), R.string.error_wrong_password, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 20);
                        toast.show();
                    } else {
                        ((InputMethodManager)getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                        // The host's onLogin runs before the lock time is stored.
                        mListener.onLogin();
                        PassPreferenceFragment.updateLockTime(getContext());
                    }
                } else {
                    // Setup requires both entries to match and to be non-empty. For example, "abc"
                    // and "abd" show the mismatch toast, and two empty entries show the
                    // empty-password toast.
                    String confirmPassword = confirmPasswordField.getText().toString();

                    if (password.equals(confirmPassword)) {
                        if (password.length() > 0) {
                            String hint = hintField.getText().toString();

                            ((InputMethodManager)getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
                            try {
                                // Saves the password, then the check phrase built from it, then
                                // the hint. If any step throws, onLogin is not called and a
                                // generic error toast appears.
                                passwordManager.savePassword(password);
                                PassPreferenceFragment.updateCheckPhrase(getContext(), password);
                                PassPreferenceFragment.saveHint(getContext(), hint);

                                mListener.onLogin();

                                PassPreferenceFragment.updateLockTime(getContext());
                            } catch (Exception e) {
                                toast = Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
                                toast.show();
                            }
                        } else {
                            toast = Toast.makeText(getContext(), R.string.account_password_not_supposed_to_be_empty, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
                            toast.show();
                        }
                    } else {
                        toast = Toast.makeText(getContext(), R.string.error_password_mismatch, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 100);
                        toast.show();
                    }
                }
            }
        });

        // Resize of layout when the keyboard pops up
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement AuthenticationListener, or attaching fails with a
            // ClassCastException.
            mListener = (AuthenticationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AuthenticationListener");
        }

        try {
            // Any failure to get the password manager is thrown again as unchecked, since the
            // screen cannot work without it.
            passwordManager = MasterPasswordManager.getInstance(context);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onAuthenticated() {
        ((InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        mListener.onLogin();
        PassPreferenceFragment.updateLockTime(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock, container, false);
    }

    @Override
    public void onDetach() {
        // Cleared so that no callback reaches a host the fragment has left.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onError(int errMsgId, CharSequence errString) {
        // A canceled scan is restarted: listening stops, then resumes with the same CryptoObject
        // after 400 ms on a Handler for the current thread. Any other error is shown as a toast.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            if (fingerprintHelper != null) {
                fingerprintHelper.stopListening();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fingerprintHelper.startListening(cryptoObject);
                    }
                }, 400);
            }
        } else {
            Toast.makeText(getContext(), errString, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here and starting in onResume keeps the sensor listening only while the
        // fragment is in the foreground.
        if (fingerprintHelper != null) {
            fingerprintHelper.stopListening();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fingerprintHelper != null) {
            fingerprintHelper.startListening(cryptoObject);
        }
    }
}
