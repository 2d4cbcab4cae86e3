/*
 * Dialog for TimePreference that edits a start and end hour with number pickers. It uses a 24-hour
 * layout with values 0 to 23, or a 12-hour layout with values 1 to 12 and AM/PM pickers. On a
 * positive close the picked values are converted back to 24-hour form and the start is clamped so
 * it is not after the end. The result is saved as "from:to" if the change listener accepts it.
 */
package com.priralor.android.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

public class TimePreferenceDialog extends PreferenceDialogFragmentCompat {
    public static TimePreferenceDialog newInstance(TimePreference preference) {
        Bundle bundle = new Bundle();
        bundle.putString("key", preference.getKey());

        TimePreferenceDialog fragment = new TimePreferenceDialog();
        fragment.preference = preference;
        fragment.setArguments(bundle);

        return fragment;
    }

    private TimePreference preference;
    private NumberPicker fromHourPicker = null;
    private NumberPicker toHourPicker = null;
    private NumberPicker fromAmPmPicker = null;
    private NumberPicker toAmPmPicker = null;

    @Override
    protected void onBindDialogView(View view) {
        // The pickers receive the preference's cached values, already in the 12-hour form when the
        // clock uses it.
        fromHourPicker.setValue(preference.getFromHour());
        toHourPicker.setValue(preference.getToHour());

        // The AM/PM pickers exist only in the 12-hour layout and stay null otherwise, so every use
        // of them is guarded by is24h.
        if (!preference.is24h()) {
            fromAmPmPicker.setValue(preference.getFromAmPm());
            toAmPmPicker.setValue(preference.getToAmPm());
        }
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // The preference is read here, before inflating, because the layout choice depends on
        // is24h.
        preference = (TimePreference) getPreference();
        View view = LayoutInflater.from(context).
                inflate(preference.is24h() ? R.layout.time_number_picker_24h : R.layout.time_number_picker_12h, null);

        fromHourPicker = view.findViewById(R.id.time_number_picker_from_hour);
        toHourPicker = view.findViewById(R.id.time_number_picker_to_hour);

        if (preference.is24h()) {
            fromHourPicker.setMinValue(0);
            fromHourPicker.setMaxValue(23);
            toHourPicker.setMinValue(0);
            toHourPicker.setMaxValue(23);
        } else {
            fromAmPmPicker = view.findViewById(R.id.time_number_picker_from_am_pm);
            toAmPmPicker = view.findViewById(R.id.time_number_picker_to_am_pm);

            fromHourPicker.setMinValue(1);
            fromHourPicker.setMaxValue(12);
            toHourPicker.setMinValue(1);
            toHourPicker.setMaxValue(12);

            fromAmPmPicker.setMinValue(0);
            fromAmPmPicker.setMaxValue(1);
            toAmPmPicker.setMinValue(0);
            toAmPmPicker.setMaxValue(1);
            String am = getContext().getString(R.string.am);
            String pm = getContext().getString(R.string.pm);
            // The AM/PM pickers hold 0 or 1 and show the localized AM and PM text, matching the 0
            // for AM and 1 for PM used by TimePreference.
            fromAmPmPicker.setDisplayedValues(new String[]{am, pm});
            toAmPmPicker.setDisplayedValues(new String[]{am, pm});
        }

        return view;
    }

    @Override
    public void onDialogClosed(boolean result) {
        if (result) {
            int from = fromHourPicker.getValue();
            int to = toHourPicker.getValue();

            // The preference fields hold the values as displayed. Only the local from and to are
            // converted to 24-hour form for the stored string.
            preference.setFromHour(from);
            preference.setToHour(to);

            if (!preference.is24h()) {
                int fromAmPm = fromAmPmPicker.getValue();
                int toAmPm = toAmPmPicker.getValue();

                preference.setFromAmPm(fromAmPm);
                preference.setToAmPm(toAmPm);

                // Converts 12-hour values to 24-hour form: 12 AM becomes 0, 12 PM stays 12, and
                // any other PM hour gains 12, so 7 PM becomes 19.
                if (from == 12) {
                    if (fromAmPm == 0) {
                        from = 0;
                    }
                } else {
                    if (fromAmPm == 1) {
                        from = from + 12;
                    }
                }

                if (to == 12) {
                    if (toAmPm == 0) {
                        to = 0;
                    }
                } else {
                    if (toAmPm == 1) {
                        to = to + 12;
                    }
                }
            }

            // A start later than the end is moved to the end. For example, 22 to 8 is saved as
            // "8:8", and the preference's start fields are copied from the end pickers so the
            // summary matches.
            if (from > to) {
                from = to;
                preference.setFromHour(toHourPicker.getValue());
                if (!preference.is24h()) {
                    preference.setFromAmPm(toAmPmPicker.getValue());
                }
            }

            String string = String.valueOf(from)  + ':' + String.valueOf(to);

            // The string is persisted only if the change listener returns true, but the cached
            // hour fields were already updated above.
            if (preference.callChangeListener(string)) {
                preference.setTime(string);
            }
        }
    }
}
