/*
 * Shows the list-preference picker with its standard setup, replacing only the title with a view
 * inflated from dialog_preference_title.
 */
package com.priralor.android.passwords.dialogs;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreferenceDialogFragmentCompat;

import com.priralor.android.essentialpim.R;

public class ClearClipboardDialogPreferenceDialog extends ListPreferenceDialogFragmentCompat {

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The parent call runs first to set up the list items and buttons; only the title is
        // overridden afterwards.
        super.onPrepareDialogBuilder(builder);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View parent = layoutInflater.inflate(R.layout.dialog_preference_title, null);
        builder.setCustomTitle(parent);
    }
}
