/*
 * Checks the master password typed into the purge prompt. A correct password runs purgeData with
 * the flags stored in the PurgeConfirmListener. A wrong one shows the stored hint and an error
 * toast.
 */
package com.priralor.android.essentialpim.activities;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.dialogs.InputPasswordDialog;
import com.priralor.android.passwords.fragments.PassPreferenceFragment;
import com.priralor.android.passwords.managers.MasterPasswordManager;

class PurgePasswordListener implements InputPasswordDialog.OnSetPasswordListener {
    final PurgeConfirmListener confirmListener;
    final InputPasswordDialog passwordDialog;

    PurgePasswordListener(PurgeConfirmListener confirmListener, InputPasswordDialog passwordDialog) {
        this.confirmListener = confirmListener;
        this.passwordDialog = passwordDialog;
    }

    @Override
    public void onSetPassword(String pass) {
        EpimPreferenceActivity activity = confirmListener.activity;
        if(PassPreferenceFragment.checkMasterPassword(activity, pass)){
            // The lock time is refreshed, and the dialog is closed before the purge runs.
            PassPreferenceFragment.updateLockTime(activity);
            passwordDialog.dismiss();
            EpimPreferenceActivity.purgeData(activity, confirmListener.purgeCalendar, confirmListener.purgeTodo, confirmListener.purgeNotes, confirmListener.purgeContacts, confirmListener.purgePasswords, true);
        }else{
            String passwordHint = PassPreferenceFragment.getHint(activity);
            // The hint line is shown only when the stored hint is not blank.
            if(passwordHint.trim().length() > 0) {
                passwordDialog.setPasswordHint(activity.getResources().getString(R.string.password_hint) + passwordHint);
                passwordDialog.setPasswordHintVisibility(View.VISIBLE);
            }
            Toast toast = Toast.makeText(activity, R.string.invalid_password, Toast.LENGTH_SHORT);
            // The toast is centred horizontally near the top, 100 pixels down. This code does not
            // dismiss the dialog after a wrong password.
            toast.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
            MasterPasswordManager.reset();
        }
    }
}
