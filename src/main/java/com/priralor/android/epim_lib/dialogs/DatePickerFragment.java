/*
 * Dialog fragment showing a DatePickerDialog preset to a date that newInstance stores as epoch
 * milliseconds in the arguments bundle. onCreateDialog rebuilds a calendar from those milliseconds
 * and passes year, month and day to the platform dialog along with the listener from
 * setOnDateSetListener. The listener lives only in a field, so it has to be set on this instance
 * before the dialog is built.
 */
package com.priralor.android.epim_lib.dialogs;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment {
    private static final String ARG_DATE = "date";

    private DatePickerDialog.OnDateSetListener dateSetListener;

    public static DatePickerFragment newInstance(GregorianCalendar date) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DATE, date.getTimeInMillis());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the date passed in the arguments

        final GregorianCalendar c = new GregorianCalendar();
        // The milliseconds are read back in the default time zone; Calendar.MONTH is zero-based (0
        // is January), which DatePickerDialog also expects.
        c.setTimeInMillis(getArguments().getLong(ARG_DATE));
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
    }

    /**
     * Forwards the date to the stored listener, which must have been set first.
     */
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Forward the date chosen by the user to the listener
        dateSetListener.onDateSet(view, year, month, dayOfMonth);
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        dateSetListener = listener;
    }
}
