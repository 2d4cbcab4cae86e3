package com.priralor.android.essentialpim.dialogs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceDialogFragmentCompat;

/**
 * Dialog for choosing the backup location. Its ARG_KEY argument ties it to the preference.
 */
public class BackupLocationPreferenceDialog extends PreferenceDialogFragmentCompat {

    private final BackupLocationPreference preference;

    public BackupLocationPreferenceDialog(BackupLocationPreference preference) {
        this.preference = preference;

        final Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY, preference.getKey());
        setArguments(bundle);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
    }

    private void applyLocation() {
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            applyLocation();
        }
    }
}
