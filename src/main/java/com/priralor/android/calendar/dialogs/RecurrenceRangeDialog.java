/*
 * Lets the user choose how a recurrence ends: never, after a number of occurrences, or on a date.
 * It edits the object returned by CRecurrence.copy and keeps the count and end date in step
 * through updateEndDate and updateOccurrences whenever one of them is picked. Row clicks go
 * through changeRange, which keeps the radios and the stored range in agreement. OK passes the
 * edited object to the listener, and the range, count and end date are saved into a Bundle and
 * restored from it when the dialog is recreated.
 */
package com.priralor.android.calendar.dialogs;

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

import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.epim_lib.dialogs.NumberDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * onClick serves only the OK button, because Cancel has its own listener.
 */
public class RecurrenceRangeDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Bundle keys for the range ordinal, the occurrence count and the end date in epoch
     * milliseconds, used by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String rangeKey = "range";
    private static final String occurrencesKey = "occurences";
    private static final String endTimeKey = "end_time";

    private final OnRangeSetListener callback;
    /**
     * Working object that the controls edit and the listener receives.
     */
    CRecurrence recurrence;
    /**
     * Series start, cloned from the caller's recurrence; a picked end date is never allowed before
     * it.
     */
    GregorianCalendar startDate;

    /**
     * Static and replaced by each new dialog with its own context's date format.
     */
    private static DateFormat dateFormat;

    private final LinearLayout noEndRangeLayout;
    private final LinearLayout occurrenceRangeLayout;
    private final LinearLayout endDateRangeLayout;
    private final RadioButton noEndRadio;
    private final RadioButton occurrenceRadio;
    private final RadioButton endDateRadio;
    private final Button occurrencesButton;
    private final Button endDateButton;


    public interface OnRangeSetListener {
        void onRangeSet(CRecurrence rule);
    }

    public RecurrenceRangeDialog(Context context, OnRangeSetListener callBack, CRecurrence recurrence) {
        this(context, 0, callBack, recurrence);
    }

    public RecurrenceRangeDialog(final Context context, int theme, OnRangeSetListener callBack, CRecurrence recurrence) {
        super(context, theme);

        this.recurrence = CRecurrence.copy(recurrence);
        callback = callBack;
        startDate = (GregorianCalendar) recurrence.getStartDate().clone();
        dateFormat = android.text.format.DateFormat.getDateFormat(context);

        setIcon(0);
        setTitle(context.getResources().getString(R.string.range_title));

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.reccurency_range_dialog, null);
        setView(view);

        noEndRangeLayout = view.findViewById(R.id.no_end_date_range);
        occurrenceRangeLayout = view.findViewById(R.id.occurrence_range);
        endDateRangeLayout = view.findViewById(R.id.end_date_range);
        noEndRadio = view.findViewById(R.id.no_end_date_radio);
        occurrenceRadio = view.findViewById(R.id.range_occurrence_radio);
        endDateRadio = view.findViewById(R.id.end_date_radio);
        occurrencesButton = view.findViewById(R.id.occurrence_button);
        endDateButton = view.findViewById(R.id.end_date_button);

        // The radio of the stored range is checked, and no end is the fallback.
        if (this.recurrence.getRange() == CRecurrence.RangeType.RANGE_OCCURRENCE) {
            occurrenceRadio.setChecked(true);
        }
        else if (this.recurrence.getRange() == CRecurrence.RangeType.RANGE_END_DATE) {
            endDateRadio.setChecked(true);
        }
        else {
            noEndRadio.setChecked(true);
        }

        // Tapping a whole range row selects that range.
        noEndRangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRange(CRecurrence.RangeType.RANGE_NO_END_DATE);
            }
        });

        occurrenceRangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRange(CRecurrence.RangeType.RANGE_OCCURRENCE);
            }
        });

        endDateRangeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeRange(CRecurrence.RangeType.RANGE_END_DATE);
            }
        });

        occurrencesButton.setText("" + this.recurrence.getOccurrences());
        occurrencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count first switches the range to occurrences. The picker is bounded
                // to 1 through 1000, and a chosen value recomputes the end date.
                occurrenceRangeLayout.performClick();
                NumberDialog dialog = new NumberDialog(context,
                        new NumberDialog.OnNumberSetListener() {
                            @Override
                            public void onNumberSet(View view, int value) {
                                occurrencesButton.setText("" + value);
                                RecurrenceRangeDialog.this.recurrence.setOccurrences(value);
                                RecurrenceRangeDialog.this.recurrence.updateEndDate();
                                endDateButton.setText(dateFormat.format(RecurrenceRangeDialog.this.recurrence.getEndDate().getTime()));
                            }
                        },
                        RecurrenceRangeDialog.this.recurrence.getOccurrences()
                );
                dialog.setTitle(R.string.dialog_reminders_occurrence_title);
                dialog.setRange(1, 1000);
                dialog.show();
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the range to end date before the picker opens on the current end date.
                endDateRangeLayout.performClick();

                Context context = RecurrenceRangeDialog.this.getContext();
                // When the application reports this device flag, the picker is built on a Holo
                // light dialog theme wrapper.
                if ( ((EPIMApplication) getContext().getApplicationContext()).isBrokenSamsungDevice() ) {
                    context =  new ContextThemeWrapper(RecurrenceRangeDialog.this.getContext(), android.R.style.Theme_Holo_Light_Dialog);
                }
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The month is zero-based and set keeps the end date's time of day. After
                        // clamping, the count is recomputed from the new end date.
                        RecurrenceRangeDialog.this.recurrence.getEndDate().set(year, monthOfYear, dayOfMonth);
                        clampToStart(RecurrenceRangeDialog.this.recurrence.getEndDate());
                        endDateButton.setText(dateFormat.format(RecurrenceRangeDialog.this.recurrence.getEndDate().getTime()));
                        RecurrenceRangeDialog.this.recurrence.updateOccurrences();
                        occurrencesButton.setText("" + RecurrenceRangeDialog.this.recurrence.getOccurrences());
                    }
                }, RecurrenceRangeDialog.this.recurrence.getEndDate().get(Calendar.YEAR),
                        RecurrenceRangeDialog.this.recurrence.getEndDate().get(Calendar.MONTH),
                        RecurrenceRangeDialog.this.recurrence.getEndDate().get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        endDateButton.setText(dateFormat.format(this.recurrence.getEndDate().getTime()));

        setButton(BUTTON_POSITIVE, context.getText(R.string.app_ok), this);
        // Cancel only cancels the dialog, so the listener is not called and the caller's object is
        // left as it was passed in.
        setButton(BUTTON_NEGATIVE, context.getText(R.string.app_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });


    }

    /**
     * Replaces a date before startDate with the exact start instant; a date picked a week before
     * the start becomes the start.
     */
    private void clampToStart(Calendar time)
    {
        if(time.before(startDate))
        {
            time.setTimeInMillis(startDate.getTimeInMillis());
        }
    }

    /**
     * Passes the working object as it stands; unlike RecurrenceDialog, nothing is recomputed
     * first.
     */
    private void notifyRangeSet() {
        if (callback != null) {
            callback.onRangeSet(recurrence);
        }
    }

    /**
     * Checks exactly the radio of the chosen range and stores it; the count and end date keep
     * their values.
     */
    public void changeRange(CRecurrence.RangeType range) {
        occurrenceRadio.setChecked(range == CRecurrence.RangeType.RANGE_OCCURRENCE);
        endDateRadio.setChecked(range == CRecurrence.RangeType.RANGE_END_DATE);
        noEndRadio.setChecked(range == CRecurrence.RangeType.RANGE_NO_END_DATE);

        recurrence.setRange(range);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        notifyRangeSet();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        changeRange(CRecurrence.RangeType.values()[savedInstanceState.getInt(rangeKey)]);
        recurrence.setOccurrences(savedInstanceState.getInt(occurrencesKey));
        occurrencesButton.setText("" + savedInstanceState.getInt(occurrencesKey));

        recurrence.getEndDate().setTimeInMillis(savedInstanceState.getLong(endTimeKey));
        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));

    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle instanceState = super.onSaveInstanceState();
        instanceState.putInt(rangeKey, recurrence.getRange().ordinal());
        instanceState.putInt(occurrencesKey, recurrence.getOccurrences());
        instanceState.putLong(endTimeKey,recurrence.getEndDate().getTimeInMillis());

        return instanceState;
    }
}
