/*
 * Handles "Yes" in the purge confirmation dialog. When passwords are selected and a master
 * password exists, it opens an InputPasswordDialog and leaves the purge to PurgePasswordListener.
 * Otherwise it calls purgeData at once.
 */
package com.priralor.android.essentialpim.activities;

import android.content.DialogInterface;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.dialogs.InputPasswordDialog;
import com.priralor.android.passwords.managers.MasterPasswordManager;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

class PurgeConfirmListener implements DialogInterface.OnClickListener {
    /**
     * These package-private fields are read by PurgePasswordListener once the password is
     * accepted.
     */
    final EpimPreferenceActivity activity;
    final boolean purgePasswords;
    final boolean purgeCalendar;
    final boolean purgeTodo;
    final boolean purgeNotes;
    final boolean purgeContacts;

    PurgeConfirmListener(EpimPreferenceActivity activity, boolean purgePasswords, boolean purgeCalendar, boolean purgeTodo, boolean purgeNotes, boolean purgeContacts) {
        this.activity = activity;
        this.purgePasswords = purgePasswords;
        this.purgeCalendar = purgeCalendar;
        this.purgeTodo = purgeTodo;
        this.purgeNotes = purgeNotes;
        this.purgeContacts = purgeContacts;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(purgePasswords)
        {
            try
            {
                // If this check throws, the exception is only printed and nothing at all is
                // purged, including the other selected modules.
                if(MasterPasswordManager.getInstance(activity).passwordCreated())
                {
                    InputPasswordDialog passDialog = new InputPasswordDialog(activity, null);
                    passDialog.setTitle(activity.getString(R.string.purge_pass_hint));
                    passDialog.setOnSetPasswordListener(new PurgePasswordListener(this, passDialog));
                    passDialog.show();
                }
                else
                {
                    EpimPreferenceActivity.purgeData(activity, purgeCalendar, purgeTodo, purgeNotes, purgeContacts, purgePasswords, true);
                }
            }
            catch(GeneralSecurityException | UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // This branch passes false for passwords explicitly.
            EpimPreferenceActivity.purgeData(activity, purgeCalendar, purgeTodo, purgeNotes, purgeContacts, false, true);
        }
    }
}
