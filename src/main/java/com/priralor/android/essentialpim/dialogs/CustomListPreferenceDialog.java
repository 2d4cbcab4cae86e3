/*
 * A preference dialog for CustomListPreference that shows the entries as a plain list with no OK
 * button. A single tap records the row, reports a positive result and closes the dialog.
 * onDialogClosed then offers that row's entry value to the change listener and stores it only if
 * the listener accepts it.
 */
package com.priralor.android.essentialpim.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

public class CustomListPreferenceDialog extends PreferenceDialogFragmentCompat {

    private CustomListPreference preference;
    private int selectedIndex;

    public CustomListPreferenceDialog() {
    }

    /**
     * Stores the key under "key" in the arguments. After recreation, the no-argument constructor
     * runs and onCreate looks the preference up again through getPreference.
     */
    public CustomListPreferenceDialog(CustomListPreference preference) {

        this.preference = preference;

        final Bundle bundle = new Bundle();
        bundle.putString("key", preference.getKey());
        this.setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (preference == null) {
            preference = (CustomListPreference) getPreference();
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A negative index, a negative result or missing entry values leave the stored value
        // unchanged.
        if (positiveResult && selectedIndex >= 0 && preference.getEntryValues() != null) {
            String value = preference.getEntryValues()[selectedIndex].toString();
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        if (preference.getEntries() == null || preference.getEntryValues() == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }

        // Seeded from the current value, so a positive close with no tap would reapply that same
        // value.
        selectedIndex = preference.getCurrentValueIndex();

        builder.setItems(preference.getEntries(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                CustomListPreferenceDialog.this.selectedIndex = which;
                // Marks the result as positive before dismissing, so onDialogClosed receives true.
                CustomListPreferenceDialog.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });

        // Removes the OK button, because a row tap already confirms the choice.
        builder.setPositiveButton(null, null);
    }
}
