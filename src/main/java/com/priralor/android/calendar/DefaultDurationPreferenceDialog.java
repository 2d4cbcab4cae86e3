/*
 * Shows a number picker dialog for DefaultDurationPreference and saves the chosen minutes when the
 * positive button closes it. onCreateDialogView builds the picker, onBindDialogView fills it with
 * the preference's current minutes, and onDialogClosed stores the value as a string, gated by the
 * change listener.
 */
package com.priralor.android.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

public class DefaultDurationPreferenceDialog extends PreferenceDialogFragmentCompat {
    public static DefaultDurationPreferenceDialog newInstance(DefaultDurationPreference preference) {
        Bundle bundle = new Bundle();
        // The preference key goes into the arguments, where PreferenceDialogFragmentCompat expects
        // it in order to find the preference.
        bundle.putString("key", preference.getKey());

        DefaultDurationPreferenceDialog fragment = new DefaultDurationPreferenceDialog();
        fragment.preference = preference;
        fragment.setArguments(bundle);

        return fragment;
    }

    private  DefaultDurationPreference preference;
    private NumberPicker picker = null;
    private int value;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        preference = (DefaultDurationPreference) getPreference();
        picker.setValue(preference.getTime());
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.default_duration_number_picker, null);

        picker = view.findViewById(R.id.default_duration_number_picker_duration);
        // The picker allows 0 to 999 minutes. The initial 60 is replaced by the preference value
        // in onBindDialogView.
        picker.setMinValue(0);
        picker.setMaxValue(999);
        picker.setValue(60);

        return view;
    }

    @Override
    public void onDialogClosed(boolean result) {
        // Only a positive close saves anything, and cancelling leaves both the stored and the
        // in-memory value as they were.
        if (result) {
            value = picker.getValue();
            // The in-memory minutes are set before the change listener is asked, so they change
            // even when the listener returns false and nothing is stored.
            preference.setTime(value);
            String string = String.valueOf(value);

            if (preference.callChangeListener(string)) {
                preference.setTime(string);
            }
        }
    }
}
