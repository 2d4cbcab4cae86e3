/*
 * Receives the result of the reminder dialog that opens when a reminder spinner picks the custom
 * entry. On confirm it turns count and units into a time before the event start. If that time
 * matches a preset reminder, it selects the preset and stores it at position. Otherwise it stores
 * the time as custom and lets the activity refresh that row. On cancel it restores the reminder
 * kind, time and spinner selection that were saved before the dialog opened.
 */
package com.priralor.android.calendar.activities;

import android.widget.Spinner;

import com.priralor.android.calendar.adapters.SelectReminderAdapter;
import com.priralor.android.calendar.dialogs.ReminderDialog;
import com.priralor.android.calendar.models.CReminder;

import java.util.Calendar;
import java.util.GregorianCalendar;

class ReminderDialogCallback implements ReminderDialog.ReminderDialogListener {

    final ReminderSpinnerListener listener;
    final Spinner spinner;
    final int position;
    /**
     * The reminder kind and time from before the dialog opened; they are used only to roll back on
     * cancel.
     */
    final CReminder oldReminder;
    final GregorianCalendar oldReminderTime;

    ReminderDialogCallback(ReminderSpinnerListener listener, Spinner spinner, int position, CReminder oldReminder, GregorianCalendar oldReminderTime) {
        this.listener = listener;
        this.spinner = spinner;
        this.position = position;
        this.oldReminder = oldReminder;
        this.oldReminderTime = oldReminderTime;
    }

    private void attachSpinnerListener(Spinner spinner) {
        spinner.setOnItemSelectedListener(listener.activity.reminderSelectedListener);
    }

    @Override
    public void onReminderSet(int count, int units) {
        GregorianCalendar newReminderTime = new GregorianCalendar();
        // Copies the start millis into a fresh calendar, so the subtraction below leaves the
        // event's own start time untouched.
        newReminderTime.setTimeInMillis(listener.activity.event.getStartTime().getTimeInMillis());

        // units: 0 - minutes, 1 - hours, 2 - days
        if(units == 0) {
            // Example: a 10:00 start with count 15 in minutes gives 09:45, and count 2 in days
            // gives 10:00 two days earlier.
            newReminderTime.add(Calendar.MINUTE, -1*count);
        } else if(units == 1) {
            newReminderTime.add(Calendar.HOUR, -1*count);
        } else if(units == 2) {
            newReminderTime.add(Calendar.DAY_OF_YEAR, -1*count);
        }
        // Compares the computed time with the start to find a matching preset, or CUSTOM when no
        // preset matches.
        CReminder spinerReminder = CReminder.getTypeOfTime(listener.activity.event.getStartTime(), newReminderTime);

        if(spinerReminder != CReminder.CUSTOM) {
            // The listener is detached first so this programmatic selection does not run
            // onItemSelected and reopen the dialog.
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(spinerReminder.getId());
            ((SelectReminderAdapter)spinner.getAdapter()).removeCustomItem();
            // Reattaching is posted to the spinner's queue so it runs after the pending selection
            // change has been handled.
            spinner.post(() -> attachSpinnerListener(spinner));
            listener.activity.event.getReminder().get(position).setReminder(spinerReminder);
            listener.activity.event.getReminder().get(position).setReminderTime(newReminderTime);
        } else {
            // A custom duration keeps the CUSTOM kind that the spinner listener set and stores
            // only the time; the activity then updates that row's custom item.
            listener.activity.event.getReminder().get(position).setReminderTime(newReminderTime);
            listener.activity.updateCustomReminder(position);
        }
    }

    @Override
    public void onReminderSetCancel() {
        listener.activity.event.getReminder().get(position).setReminder(oldReminder);
        listener.activity.event.getReminder().get(position).setReminderTime(oldReminderTime);
        spinner.setOnItemSelectedListener(null);
        spinner.setSelection(oldReminder.getId());
        // Posted like the confirm path, so the restored selection does not reach the listener.
        spinner.post(new SpinnerListenerRestorer(this));
    }
}
