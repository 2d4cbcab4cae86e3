package com.priralor.android.essentialpim.utils;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.priralor.android.essentialpim.R;

/**
 * Wrapper for FingerprintManager. Simplifies code for a {@link FingerprintManagerCompat} and
 * deals with all callback stuff. Clients of this class must pass a
 * {@link Callback}. This way, the clients can decide what they wanna do when e.g. authentication
 * failed.
 */
public class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback {

    /**
     * Proxy Callback class which can be used to make callbacks.
     */
    public interface Callback {

        void onAuthenticated();

        void onError(int errMsgId, CharSequence errString);

    }

    private final FingerprintManagerCompat fingerprintManager;
    private final Context context;
    private final Callback callback;

    private CancellationSignal cancellationSignal;

    /**
     * Set before the signal is cancelled, so the error that the cancellation itself reports is not
     * passed on to the client.
     */
    private boolean stopped;

    public FingerprintUiHelper(FingerprintManagerCompat fingerprintManager,
                               Context context,
                               Callback callback) {
        this.fingerprintManager = fingerprintManager;
        this.context = context;
        this.callback = callback;
    }

    /**
     * Check is device support fingerprint and at least one fingerprint registered.
     * @return True if fingerprint authentication available, else false
     */
    public boolean isFingerprintAuthAvailable() {
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Errors arriving after stopListening are dropped; a new startListening clears the flag
        // again.
        if (!stopped) {
            callback.onError(errMsgId, errString);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger that was read but not matched goes to the client as an error with id 0. Unlike
        // real errors, it is not held back by the stopped flag.
        callback.onError(0, context.getResources().getString(R.string.fingerprint_not_recognized));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help hints, such as a partial read, also reach the client through onError, with their
        // own id.
        callback.onError(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        callback.onAuthenticated();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Without hardware or an enrolled fingerprint, nothing starts and the client never gets a
        // callback.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        stopped = false;
        fingerprintManager.authenticate(cryptoObject, 0 /* flags */, cancellationSignal, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            stopped = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
