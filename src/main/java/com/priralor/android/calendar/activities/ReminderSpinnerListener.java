/*
 * Handles selection changes on the activity's reminder spinners, with one spinner for each
 * reminder of the edited event. It maps the picked position to a reminder kind and stores it on
 * the matching reminder. When leaving a custom reminder it removes the custom item; when custom is
 * chosen it opens the reminder dialog with a callback that holds the previous kind and time. Each
 * selection ends with a call to onReminderChanged.
 */
package com.priralor.android.calendar.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.priralor.android.calendar.adapters.SelectReminderAdapter;
import com.priralor.android.calendar.dialogs.ReminderDialog;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEventReminder;

import java.util.GregorianCalendar;

class ReminderSpinnerListener implements AdapterView.OnItemSelectedListener {

    final EventEditActivity activity;

    ReminderSpinnerListener(EventEditActivity activity) {
        this.activity = activity;
    }

    private static void attachSpinnerListener(Spinner spinner, AdapterView.OnItemSelectedListener listener) {
        spinner.setOnItemSelectedListener(listener);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        CReminder reminder = CReminder.valueOfID(position);
        // The spinner's index in reminderSpinners is also the reminder's index in the event's
        // reminder list.
        int lvId = activity.reminderSpinners.indexOf(parent);
        // While a reminder is custom, positions after CUSTOM's id sit one past their ids: with
        // CUSTOM's id c, position c+2 maps to id c+1.
        if (activity.event.getReminder().get(lvId).getReminder() == CReminder.CUSTOM && position > CReminder.CUSTOM.getId()) {
            reminder = CReminder.valueOfID(position - 1);
        }

        EEventReminder eventReminder = activity.event.getReminder().get(lvId);
        CReminder oldReminder = eventReminder.getReminder();
        // Saved before the reminder changes so a cancelled dialog can restore them.
        GregorianCalendar oldTime = eventReminder.getReminderTime();
        eventReminder.setReminder(reminder);

        Spinner spinner = activity.reminderSpinners.get(lvId);

        if (activity.event.getReminder().size() > 0 && oldReminder == CReminder.CUSTOM && reminder != CReminder.CUSTOM) {
            AdapterView.OnItemSelectedListener spinerListener = spinner.getOnItemSelectedListener();
            // When leaving custom, the extra item is removed with the listener detached. The saved
            // listener is reattached by a post, so the resulting selection change is not handled
            // again.
            spinner.setOnItemSelectedListener(null);
            ((SelectReminderAdapter)spinner.getAdapter()).removeCustomItem();
            spinner.post(() -> attachSpinnerListener(spinner, spinerListener));
        } else if (activity.event.getReminder().size() > 0 && activity.event.getReminder().get(lvId).getReminder() == CReminder.CUSTOM) {
            // Choosing custom opens the dialog; its callback either completes the change or rolls
            // it back.
            new ReminderDialog(activity, new ReminderDialogCallback(this, spinner, lvId, oldReminder, oldTime), activity.event, activity.event.getReminder().get(lvId)).show();
        }
        activity.onReminderChanged(lvId);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
