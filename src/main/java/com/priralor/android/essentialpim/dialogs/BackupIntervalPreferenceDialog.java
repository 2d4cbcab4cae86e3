/*
 * List-choice dialog fragment for a BackupIntervalPreference.
 */
package com.priralor.android.essentialpim.dialogs;

import android.os.Bundle;

import androidx.preference.ListPreferenceDialogFragmentCompat;

public class BackupIntervalPreferenceDialog extends ListPreferenceDialogFragmentCompat {

    private final BackupIntervalPreference preference;

    public BackupIntervalPreferenceDialog(BackupIntervalPreference preference) {
        this.preference = preference;

        final Bundle bundle = new Bundle();
        // The base fragment finds its preference through the key stored under ARG_KEY.
        bundle.putString(ARG_KEY, preference.getKey());
        setArguments(bundle);
    }

    public void show() {}
}
