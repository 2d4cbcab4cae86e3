/*
 * Reuses the restore-preference dialog for sharing. It swaps the positive button for a search
 * action that forwards to the hosting BackupPreferenceActivity, and removes the neutral button.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.BackupPreferenceActivity;

public class SharePreferenceDialog extends RestorePreferenceDialog {
    private final SharePreference preference;

    public SharePreferenceDialog(SharePreference preference) {
        super(preference);
        this.preference = preference;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        builder.setPositiveButton(R.string.search_google_play, (dialog, which) -> openSearch(dialog, which));
        // Passing null text and a null listener clears whatever neutral button the inherited
        // builder setup added.
        builder.setNeutralButton(null, null);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
    }

    private void openSearch(DialogInterface dialog, int which) {
        ((BackupPreferenceActivity) getContext()).onSearchClick(43);
    }
}
