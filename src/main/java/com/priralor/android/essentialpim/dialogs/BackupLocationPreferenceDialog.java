/*
 * Dialog fragment for BackupLocationPreference that never builds a dialog of its own. Its show
 * override goes straight to the folder chooser of the hosting BackupPreferenceActivity, passing
 * LOCATION_BACKUP_CODE. The preference key is put under ARG_KEY as the base fragment expects.
 */
package com.priralor.android.essentialpim.dialogs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;

public class BackupLocationPreferenceDialog extends PreferenceDialogFragmentCompat {

    private final BackupLocationPreference preference;

    public BackupLocationPreferenceDialog(BackupLocationPreference preference) {
        this.preference = preference;

        final Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY, preference.getKey());
        setArguments(bundle);
    }

    /**
     * The preference's context must be a BackupPreferenceActivity; any other context makes the
     * cast throw ClassCastException.
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // The location is picked in the folder chooser; its result is stored by the activity.
        ((BackupPreferenceActivity) preference.getContext()).performFolderSearch(BackupPreferenceActivity.LOCATION_BACKUP_CODE);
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
