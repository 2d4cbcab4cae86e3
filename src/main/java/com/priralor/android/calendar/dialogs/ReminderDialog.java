/*
 * An alert dialog that asks whether and when to remind about an event, using a custom title view
 * and a reminder view with a number picker and a units spinner. The constructor prefills both
 * controls from the gap between the event start and an existing reminder, choosing the largest
 * unit that divides the gap evenly. OK hands the picked number and spinner position to the
 * listener, and Cancel notifies the listener and then dismisses. The dialog is not cancelable, so
 * back or an outside touch does not close it.
 */
package com.priralor.android.calendar.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.StyleRes;

import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.essentialpim.R;

public class ReminderDialog extends AlertDialog {

    private NumberPicker reminderPicker;
    private Spinner unitSpinner;
    private ReminderDialogListener listener;

    public interface ReminderDialogListener {
        /**
         * reminderUnits is the spinner position, which the constructor treats as 0 for minutes, 1
         * for hours and 2 for days.
         */
        void onReminderSet(int reminderValue, int reminderUnits);
        void onReminderSetCancel();
    }

    public ReminderDialog(Context context, ReminderDialogListener listener, EEvent task, EEventReminder reminder) {
        this(context, 0, listener, task, reminder);
    }

    public ReminderDialog(Context context, @StyleRes int themeResId, ReminderDialogListener listener, EEvent task, EEventReminder reminder) {
        super(context, themeResId);

        View view = getLayoutInflater().inflate(R.layout.e_dialog_title, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(context.getResources().getString(R.string.do_reminder_question));
        setCustomTitle(view);

        View reminderView = getLayoutInflater().inflate(R.layout.e_reminder_view, null);
        setView(reminderView);
        setCancelable(false);

        this.listener = listener;
        reminderPicker = reminderView.findViewById(R.id.reminderPicker);
        unitSpinner = reminderView.findViewById(R.id.reminderUnitsSpinner);

        // The picker normally offers 1 to 99. The unit spinner decides whether the number means
        // minutes, hours or days.
        reminderPicker.setMinValue(1);
        reminderPicker.setMaxValue(99);

        unitSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                context.getResources().getStringArray(R.array.strings_time_units)));

        if (task != null && reminder != null) {
            // Gap in whole minutes before the start, with the seconds cut off by integer division;
            // a start at 10:00 and a reminder at 08:30 give 90.
            long gap = (task.getStartTime().getTimeInMillis() - reminder.getReminderTime().getTimeInMillis())/1000/60;
            // A reminder at or after the start gives a gap of zero or less and leaves the picker
            // and spinner at their defaults.
            if (gap > 0) {
                // Days are tried first, then hours: a gap of 2880 selects days with value 2, and a
                // gap of 120 selects hours with value 2.
                if (gap%(24*60) == 0) {

                    unitSpinner.setSelection(2);
                    reminderPicker.setValue((int)(gap/60/24));
                } else if (gap%60 == 0) {
                    unitSpinner.setSelection(1);
                    reminderPicker.setValue((int)(gap/60));
                } else {
                    unitSpinner.setSelection(0);
                    // Only the minutes branch widens the range: 150 minutes is not a whole number
                    // of hours, so the maximum is raised to 150 before the value is set.
                    if (gap > reminderPicker.getMaxValue()) {
                        reminderPicker.setMaxValue((int)gap);
                    }
                    reminderPicker.setValue((int)gap);
                }
            }
        }

        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ap_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button passes the spinner position, not a unit in minutes, so the
                        // listener must map 0, 1 and 2 itself.
                        ReminderDialog.this.listener.onReminderSet(reminderPicker.getValue(), unitSpinner.getSelectedItemPosition());
                    }
                });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.ap_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReminderDialog.this.listener.onReminderSetCancel();
                        ReminderDialog.this.dismiss();
                    }
                });
    }
}
