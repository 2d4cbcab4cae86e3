/*
 * Lets the user choose how a recurrence ends: never, after a number of occurrences, or on an end
 * date. The dialog edits a copy of the given TRecurrence. Three clickable rows feed changeRange,
 * which keeps the radios and the range kind in step. The occurrence button and the end-date button
 * each open a picker, and after either one changes, the other value is recomputed from it. Only
 * the OK button hands the edited copy to the OnRangeSetListener. The range, count and end date are
 * also written to the instance state bundle and read back from it.
 */
package com.priralor.android.todo.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.view.ContextThemeWrapper;

import com.priralor.android.epim_lib.dialogs.NumberDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.todo.models.TRecurrence;
import com.priralor.android.todo.models.TRecurrence.RangeType;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class RecurrenceRangeDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "RecurrenceDialog";

    private final OnRangeSetListener rangeSetListener;

    private final LinearLayout noEndDateLayout;

    private final LinearLayout occurrenceLayout;
    private final LinearLayout endDateLayout;

    private final RadioButton noEndDateRadio;
    private final RadioButton occurrenceRadio;
    private final RadioButton endDateRadio;

    /**
     * The working copy, taken with TRecurrence.copy. Every change goes here; the listener receives
     * it on OK, and Cancel never calls the listener.
     */
    TRecurrence recurrence;

    /**
     * The lower bound for the end date, used by ensureNotBeforeStart.
     */
    GregorianCalendar startDate;

    private final Button occurrencesButton;
    private final Button endDateButton;

    /**
     * Static, so each new dialog replaces the date format for every instance that is still open.
     */
    private static java.text.DateFormat dateFormat;

    private static final String STATE_RANGE = "range";
    /**
     * Holds the range as its enum ordinal (see onSaveInstanceState).
     */
    private static final String STATE_OCCURRENCES = "occurences";
    private static final String STATE_END_TIME = "end_time";

    public RecurrenceRangeDialog(final Context context, int theme,
                                 OnRangeSetListener callBack, TRecurrence aRecurrence) {
        super(context, theme);
        recurrence = TRecurrence.copy(aRecurrence);
        rangeSetListener = callBack;

        // Cloned so that later changes to the original start time do not move the bound.
        startDate = (GregorianCalendar) aRecurrence.getStartDate().clone();
        dateFormat = android.text.format.DateFormat.getDateFormat(context);

        setIcon(0);

        setTitle(context.getResources().getString(R.string.range_hint));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_recurrence_range, null);

        setView(view);

        noEndDateLayout = view.findViewById(R.id.no_end_date_layout);
        occurrenceLayout = view.findViewById(R.id.occurrence_layout);
        endDateLayout = view.findViewById(R.id.end_date_layout);

        noEndDateRadio = view.findViewById(R.id.no_end_date_radio);
        occurrenceRadio = view.findViewById(R.id.occurrence_radio);
        endDateRadio = view.findViewById(R.id.end_date_radio);

        occurrencesButton = view.findViewById(R.id.occurrences_button);
        endDateButton = view.findViewById(R.id.end_date_button);

        // Any range kind other than the two bounded ones checks the no-end-date radio.
        if (recurrence.getRangeType() == RangeType.RANGE_OCCURRENCE) {
            occurrenceRadio.setChecked(true);
        } else if (recurrence.getRangeType() == RangeType.RANGE_END_DATE) {
            endDateRadio.setChecked(true);
        } else {
            noEndDateRadio.setChecked(true);
        }

        // Clicking anywhere on a row goes through changeRange, which checks only that row's radio
        // and sets the range on the copy.
        noEndDateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeRange(RangeType.RANGE_NO_END_DATE);
            }
        });

        occurrenceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeRange(RangeType.RANGE_OCCURRENCE);
            }
        });

        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRange(RangeType.RANGE_END_DATE);
            }
        });

        // The count is concatenated into a String, because TextView.setText(int) would treat the
        // number as a resource id.
        occurrencesButton.setText(recurrence.getOccurrences() + "");
        occurrencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects the occurrence range before the picker opens, so choosing a count also
                // switches to that range.
                occurrenceLayout.performClick();

                NumberDialog picker = new NumberDialog(context, new NumberDialog.OnNumberSetListener() {

                    @Override
                    public void onNumberSet(View view, int number) {
                        occurrencesButton.setText(number + "");
                        recurrence.setOccurrences(number);
                        // The end date is derived from the new count, so both buttons keep showing
                        // the same rule.
                        recurrence.updateEndTime();
                        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
                    }
                }, recurrence.getOccurrences());

                picker.setTitle(R.string.occurrences);
                // Counts are limited to 1 to 1000, so zero or negative counts cannot be entered
                // here.
                picker.setRange(1, 1000);
                picker.show();
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects the end-date range before the picker opens.
                endDateLayout.performClick();

                Context dialogContext = getContext();
                // On devices the application flags, the picker is shown in a Holo Light dialog
                // theme rather than the dialog's own context.
                if (((EPIMApplication) getContext().getApplicationContext()).isBrokenSamsungDevice()) {
                    dialogContext = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
                }

                DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Only year, month and day change, so the time of day of the existing end
                        // date is kept; monthOfYear is zero-based, the same as Calendar.MONTH.
                        recurrence.getEndDate().set(year, monthOfYear, dayOfMonth);

                        // A date before the start is raised to the start time itself; for example,
                        // with a start on the 10th, picking the 5th sets the end date to the 10th.
                        ensureNotBeforeStart(recurrence.getEndDate());

                        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));

                        // The count is derived back from the clamped end date, the reverse of the
                        // occurrence picker's path.
                        recurrence.updateOccurrences();
                        occurrencesButton.setText(recurrence.getOccurrences() + "");
                    }
                };

                // The picker opens on the current end date; Calendar.MONTH is zero-based, which is
                // what DatePickerDialog expects.
                DatePickerDialog picker = new DatePickerDialog(dialogContext, endDateListener,
                        recurrence.getEndDate().get(GregorianCalendar.YEAR),
                        recurrence.getEndDate().get(GregorianCalendar.MONTH),
                        recurrence.getEndDate().get(GregorianCalendar.DAY_OF_MONTH));

                picker.show();
            }
        });

        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));

        // OK routes to this class's onClick, which notifies the listener; Cancel only cancels the
        // dialog.
        setButton(BUTTON_POSITIVE, context.getText(R.string.dialog_bt_ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.dialog_bt_cancel), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });

    }

    public RecurrenceRangeDialog(Context context,
                                 OnRangeSetListener callBack, TRecurrence aRecurrence) {
        // A theme of 0 lets AlertDialog use its default dialog theme.
        this(context, 0, callBack, aRecurrence);
    }

    /**
     * Changes the given Calendar in place rather than returning a new one.
     */
    private void ensureNotBeforeStart(Calendar time) {
        if (time.before(startDate)) {
            time.setTimeInMillis(startDate.getTimeInMillis());
        }
    }

    public interface OnRangeSetListener {
        void onRangeSet(TRecurrence recurrence);
    }

    /**
     * With no listener, OK simply closes the dialog.
     */
    private void notifyRangeSet() {
        if (rangeSetListener != null) {
            rangeSetListener.onRangeSet(recurrence);
        }
    }

    /**
     * Changes only the range kind; the stored count and end date stay as they are, so switching
     * back to a range shows its previous value.
     */
    public void changeRange(RangeType range) {
        occurrenceRadio.setChecked(range == RangeType.RANGE_OCCURRENCE);
        endDateRadio.setChecked(range == RangeType.RANGE_END_DATE);
        noEndDateRadio.setChecked(range == RangeType.RANGE_NO_END_DATE);
        recurrence.setRange(range);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        notifyRangeSet();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The ordinal is mapped back through RangeType.values(), which depends on the enum order
        // being the same as when the state was saved.
        changeRange(RangeType.values()[savedInstanceState.getInt(STATE_RANGE)]);
        // The count and the end date are both restored from the bundle as saved, with no
        // recomputation between them.
        recurrence.setOccurrences(savedInstanceState.getInt(STATE_OCCURRENCES));
        occurrencesButton.setText(savedInstanceState.getInt(STATE_OCCURRENCES) + "");
        recurrence.getEndDate().setTimeInMillis(savedInstanceState.getLong(STATE_END_TIME));
        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The range is saved as an ordinal, and the count and end date as raw values, so that
        // onRestoreInstanceState can rebuild the copy without recomputing anything.
        state.putInt(STATE_RANGE, recurrence.getRangeType().ordinal());
        state.putInt(STATE_OCCURRENCES, recurrence.getOccurrences());
        state.putLong(STATE_END_TIME, recurrence.getEndDate().getTimeInMillis());
        return state;
    }
}
