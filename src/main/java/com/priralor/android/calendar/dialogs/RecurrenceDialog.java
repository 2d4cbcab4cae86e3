/*
 * Edits a recurrence rule in a dialog with a frequency spinner, an interval field, weekday boxes,
 * monthly and yearly choices between a day of the month and a weekday in the month, and a choice
 * of how the series ends. The constructor looks up every view, and setupControls fills the
 * controls from the working recurrence before it attaches their listeners. Changes to the
 * frequency, the interval, the weekday boxes and the monthly and yearly radios all lead to
 * updateRecurrence. That method derives a numeric type plus frequency, BYDAY, BYMONTHDAY and
 * BYMONTH values from the controls and the start date, then keeps the occurrence count and end
 * date in step. The OK button derives the rule once more and hands the object to the listener.
 */
package com.priralor.android.calendar.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.epim_lib.dialogs.NumberDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.google.ical.values.Frequency;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as its own listener: onClick serves only the OK button, and onCheckedChanged serves the
 * weekday boxes and the monthly and yearly radio buttons.
 */
public class RecurrenceDialog extends AlertDialog implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String valueKey = "value";

    /**
     * May be null, in which case notifyRecurrenceSet delivers nothing.
     */
    private final OnRecurrenceSetListener callback;
    /**
     * Working object from CRecurrence.copy that the controls read from and write to, and that the
     * listener finally receives.
     */
    private CRecurrence recurrence;
    /**
     * Start of the series, cloned from the caller's recurrence; end dates are clamped to it, and
     * the derived weekday, week-in-month, day and month all come from it.
     */
    private GregorianCalendar startDate;
    /**
     * Static, so each new dialog overwrites it with the date format of its own context; every
     * end-date label is formatted with it.
     */
    private static DateFormat dateFormat;

    private Spinner  frequencySpinner;
    private EditText intervalEdit;
    private TextView frequencyLabel;
    private LinearLayout weeklyLayout;
    private RadioGroup monthlyGroup;
    private RadioButton monthlyByMonthDayButton;
    private RadioButton monthlyByDayButton;
    private RadioGroup yearlyGroup;
    private RadioButton yearlyByMonthDayButton;
    private RadioButton yearlyByDayButton;

    private LinearLayout noEndRangeLayout;
    private LinearLayout occurrenceRangeLayout;
    private LinearLayout endDateRangeLayout;
    private RadioButton noEndRadio;
    private RadioButton occurrenceRadio;
    private RadioButton endDateRadio;
    private Button occurrencesButton;
    private Button endDateButton;

    /**
     * Index i equals Calendar.DAY_OF_WEEK - 1, so Sunday is 0 and Saturday 6; the same index is
     * used into Weekday.values() when BYDAY entries are built or read.
     */
    private CheckBox[] weekdayBoxes;

    /**
     * Receives the edited recurrence when OK is pressed.
     */
    public interface OnRecurrenceSetListener {
        void onRecurrenceSet(CRecurrence recurrence);
    }

    public RecurrenceDialog(Context context, OnRecurrenceSetListener callBack, CRecurrence recurrence) {
        this(context, 0, callBack, recurrence);
    }

    /**
     * The theme value, 0 when the shorter constructor is used, goes straight to AlertDialog. Every
     * view must be looked up before setupControls runs, because it reads and wires all of them.
     */
    public RecurrenceDialog(final Context context, int theme, OnRecurrenceSetListener callBack, CRecurrence recurrence) {
        super(context, theme);

        this.recurrence = CRecurrence.copy(recurrence);
        // A type of 0 becomes 1, the type updateRecurrence gives a daily rule with interval 1, and
        // the end date is recomputed for it before any control reads the object.
        if ( this.recurrence.getType() == 0) {
            this.recurrence.setType(1);
            this.recurrence.updateEndDate();
        }
        callback = callBack;
        startDate = (GregorianCalendar) recurrence.getStartDate().clone();

        dateFormat = android.text.format.DateFormat.getDateFormat(context);

        // A resource id of 0 shows no icon.
        setIcon(0);

        View title = getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        ((TextView) title.findViewById(R.id.title)).setText(context.getResources().getString(R.string.recurrence_dialog_title));
        setCustomTitle(title);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.recurrence_dialog, null);
        setView(view);

        frequencySpinner = view.findViewById(R.id.frequency_spinner);
        intervalEdit = view.findViewById(R.id.interval_edit);
        frequencyLabel = view.findViewById(R.id.freqency_label);

        weeklyLayout = view.findViewById(R.id.weekly_layout);
        CheckBox sundayCheckBox = view.findViewById(R.id.sunday_check_box);
        CheckBox mondayCheckBox = view.findViewById(R.id.monday_check_box);
        CheckBox tuesdayCheckBox = view.findViewById(R.id.tuesday_check_box);
        CheckBox wednesdayCheckBox = view.findViewById(R.id.wednesday_check_box);
        CheckBox thursdayCheckBox = view.findViewById(R.id.thursday_check_box);
        CheckBox fridayCheckBox = view.findViewById(R.id.friday_check_box);
        CheckBox saturdayCheckBox = view.findViewById(R.id.saturday_check_box);

        monthlyGroup = view.findViewById(R.id.monthly_group);
        monthlyByMonthDayButton = view.findViewById(R.id.monthly_by_month_day);
        monthlyByDayButton = view.findViewById(R.id.monthly_by_day);

        yearlyGroup = view.findViewById(R.id.yearly_group);
        yearlyByMonthDayButton = view.findViewById(R.id.yearly_by_month_day);
        yearlyByDayButton = view.findViewById(R.id.yearly_by_day);

        noEndRangeLayout = view.findViewById(R.id.no_end_date_range);
        occurrenceRangeLayout = view.findViewById(R.id.occurrence_range);
        endDateRangeLayout = view.findViewById(R.id.end_date_range);
        noEndRadio = view.findViewById(R.id.no_end_date_radio);
        occurrenceRadio = view.findViewById(R.id.range_occurrence_radio);
        endDateRadio = view.findViewById(R.id.end_date_radio);
        occurrencesButton = view.findViewById(R.id.occurrence_button);
        endDateButton = view.findViewById(R.id.end_date_button);

        // Built in Sunday-to-Saturday order so that positions follow the indexing used with
        // Calendar and Weekday.
        weekdayBoxes = new CheckBox[] { sundayCheckBox, mondayCheckBox, tuesdayCheckBox, wednesdayCheckBox, thursdayCheckBox, fridayCheckBox, saturdayCheckBox };

        setupControls();

        // OK goes to onClick and Cancel to onCancelButton, so onClick never sees the negative
        // button.
        setButton(BUTTON_POSITIVE, context.getText(R.string.app_ok), this);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.app_cancel), this::onCancelButton);
    }

    /**
     * Moves a date that lies before startDate up to the exact start instant, time of day included,
     * and leaves later dates alone; for example, an end date three days before the start becomes
     * the start date itself.
     */
    private void clampToStart(Calendar time)
    {
        if(time.before(startDate))
        {
            time.setTimeInMillis(startDate.getTimeInMillis());
        }
    }

    private void onCancelButton(DialogInterface dialog, int which) {
        cancel();
    }

    /**
     * The picker's month is zero-based, as Calendar.set expects, and set keeps the end date's
     * existing time-of-day fields. After clamping, the count is recomputed from the new end date
     * so both buttons show matching values.
     */
    private void onEndDateSet(DatePicker datePicker, int year, int month, int day)
    {
        recurrence.getEndDate().set(year, month, day);
        clampToStart(recurrence.getEndDate());
        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
        recurrence.updateOccurrences();
        occurrencesButton.setText(String.valueOf(recurrence.getOccurrences()));
    }

    private void onEndDateClicked(View view)
    {
        // Clicking the end-date layout runs changeRange first, so choosing a date also switches
        // the range to end date.
        endDateRangeLayout.performClick();

        Context context = RecurrenceDialog.this.getContext();
        // When the application reports this device flag, the picker is built on a Holo light
        // dialog theme wrapper instead of the dialog's own context.
        if ( ((EPIMApplication) getContext().getApplicationContext()).isBrokenSamsungDevice() ) {
            context =  new ContextThemeWrapper(RecurrenceDialog.this.getContext(), android.R.style.Theme_Holo_Light_Dialog);
        }
        // The picker opens on the current end date.
        new DatePickerDialog(context, RecurrenceDialog.this::onEndDateSet,
                recurrence.getEndDate().get(Calendar.YEAR),
                recurrence.getEndDate().get(Calendar.MONTH),
                recurrence.getEndDate().get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Re-enables OK first, so only the weekly branch can leave it disabled; getButton is
     * null-checked because it can return null before the dialog's views exist.
     */
    private void updateRecurrence() {
        if (getButton(BUTTON_POSITIVE) != null) {
            ((AlertDialog) this).getButton(BUTTON_POSITIVE).setEnabled(true);
        }
        // An empty field counts as interval 1, and a value below 1, such as 0, is replaced in the
        // field by "1", which makes the text watcher run this method again with the corrected
        // text.
        int interval = 1;
        if (intervalEdit.getText().toString().length() > 0) {
            interval = Integer.parseInt(intervalEdit.getText().toString());
        }
        if (interval < 1) {
            intervalEdit.setText("1");
            interval = 1;
        }
        // Each frequency maps interval 1 to its own type and any larger interval to type 8 with an
        // explicit frequency and BY lists; a daily rule with interval 1 changes only the type.
        switch(recurrence.getFreq()) {
            case DAILY:
                if (interval == 1) {
                    recurrence.updateType(1);
                } else {
                    recurrence.updateType(8);
                    recurrence.setFreq(Frequency.DAILY);
                }
                break;
            case WEEKLY:
                // Each checked day is inserted at the front, so the list ends up in reverse box
                // order, with Saturday first.
                List<WeekdayNum> days = new ArrayList<WeekdayNum>();
                boolean noWeekend = true;
                for (int i = 0; i < weekdayBoxes.length; i++) {
                    if (weekdayBoxes[i].isChecked()) {
                        if (i == 0 || i == 6) {
                            noWeekend = false;
                        }
                        days.add(0, new WeekdayNum(0, Weekday.values()[i]));
                    }
                }
                // Checking Sunday (0) or Saturday (6) clears noWeekend, and any count other than
                // five clears it too, so it stays true only for exactly Monday to Friday. For
                // example, Monday, Wednesday and Friday give size 3, so noWeekend is false and,
                // with fewer than 7 days, the rule becomes type 8 WEEKLY with BYDAY Friday,
                // Wednesday, Monday.
                noWeekend = (days.size() == 5) ? noWeekend : false;
                if (days.size() == 1) {
                    if (interval == 1) {
                        recurrence.updateType(3);
                    } else {
                        recurrence.updateType(8);
                        recurrence.setFreq(Frequency.WEEKLY);
                    }
                    recurrence.setByDay(days);
                    recurrence.setByMonthDay(new int[]{});
                }
                else if (noWeekend) {
                    // Monday to Friday at interval 1 gets type 2 without touching BYDAY or
                    // BYMONTHDAY.
                    if (interval == 1) {
                        recurrence.updateType(2);
                    } else {
                        recurrence.updateType(8);
                        recurrence.setFreq(Frequency.WEEKLY);
                        recurrence.setByMonthDay(new int[]{});
                        recurrence.setByDay(days);
                    }
                }
                else {
                    // All seven days are treated as a daily rule.
                    if (days.size() == 7) {
                        if (interval == 1) {
                            recurrence.updateType(1);
                        } else {
                            recurrence.updateType(8);
                            recurrence.setFreq(Frequency.DAILY);
                        }
                    }
                    else {
                        // Also reached when no box is checked, which gives an empty BYDAY; OK is
                        // then disabled below.
                        recurrence.updateType(8);
                        recurrence.setFreq(Frequency.WEEKLY);
                        recurrence.setByMonthDay(new int[] {});
                        recurrence.setByDay(days);
                    }
                }

                // OK stays enabled only while at least one weekday is checked.
                if (getButton(BUTTON_POSITIVE) != null) {
                    ((AlertDialog) this).getButton(BUTTON_POSITIVE).setEnabled(days.size() != 0);
                }
                break;
            case MONTHLY:
                if (monthlyByDayButton.isChecked()) {
                    if (interval == 1) {
                        recurrence.updateType(5);
                        // Week number is the start date's DAY_OF_WEEK_IN_MONTH, for example 3 for
                        // the 15th.
                        recurrence.setWeekNumber((byte) startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setFreq(Frequency.MONTHLY);
                        List<WeekdayNum> wdn = new ArrayList<WeekdayNum>(1);
                        GregorianCalendar temp = (GregorianCalendar)startDate.clone();
                        int count = 0;

                        // Steps back 7 days at a time until the month changes, which counts the
                        // weekday's position in the month. From the 15th the steps land on the 8th
                        // (1), the 1st (2) and a day of the previous month (3), so count is 3, the
                        // same as DAY_OF_WEEK_IN_MONTH.
                        do {
                            temp.add(Calendar.DATE, -7);
                            count++;
                        } while (temp.get(Calendar.MONTH) == startDate.get(Calendar.MONTH));

                        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes
                        // Weekday.values() the same way as weekdayBoxes.
                        wdn.add(new WeekdayNum(count, Weekday.values()[startDate.get(Calendar.DAY_OF_WEEK) - 1]));
                        recurrence.setByDay(wdn);
                        recurrence.setByMonthDay(new int[]{});
                        recurrence.setWeekNumber((byte) startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH));
                    }
                }
                else {
                    if (interval == 1) {
                        recurrence.updateType(6);
                    } else {
                        recurrence.updateType(8);
                        recurrence.setFreq(Frequency.MONTHLY);
                        recurrence.setByDay(new ArrayList<WeekdayNum>());
                        // BYMONTHDAY repeats the start date's day of the month, for example 31 for
                        // a start on the 31st.
                        recurrence.setByMonthDay(new int[]{startDate.get(Calendar.DATE)});
                    }
                }
                break;
            case YEARLY:
                if (yearlyByDayButton.isChecked()) {
                    if (interval == 1) {
                        recurrence.updateType(9);
                        // Same week number rule as the monthly weekday case.
                        recurrence.setWeekNumber((byte) startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setFreq(Frequency.YEARLY);
                        List<WeekdayNum> wdn = new ArrayList<WeekdayNum>(1);
                        GregorianCalendar temp = (GregorianCalendar)startDate.clone();
                        int count = 0;

                        // Same backward 7-day count as in the monthly branch, giving the weekday's
                        // position within the start month.
                        do {
                            temp.add(Calendar.DATE, -7);
                            count++;
                        } while (temp.get(Calendar.MONTH) == startDate.get(Calendar.MONTH));

                        wdn.add(new WeekdayNum(count, Weekday.values()[startDate.get(Calendar.DAY_OF_WEEK) - 1]));
                        recurrence.setByDay(wdn);
                        recurrence.setByMonthDay(new int[]{});
                        recurrence.setWeekNumber((byte) startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH));
                    }
                }
                else {
                    if (interval == 1) {
                        recurrence.updateType(7);
                    } else {
                        recurrence.updateType(8);
                        recurrence.setFreq(Frequency.YEARLY);
                        recurrence.setByDay(new ArrayList<WeekdayNum>());
                        recurrence.setByMonthDay(new int[]{startDate.get(Calendar.DAY_OF_MONTH)});
                        // Calendar months are zero-based while BYMONTH runs from 1 to 12, so a
                        // March start (2) stores 3.
                        recurrence.setByMonth(new int[]{startDate.get(Calendar.MONTH) + 1});
                    }
                }
                break;
        }
        // The interval is stored after the switch, for every frequency.
        recurrence.setInterval(interval);

        // The stored range decides which value is derived. With a fixed count, the end date is
        // recomputed and its label refreshed. With a fixed end date, the count is recomputed. With
        // no end, neither is touched.
        if (recurrence.getRange() == CRecurrence.RangeType.RANGE_OCCURRENCE) {
            recurrence.setOccurrences(recurrence.getOccurrences());
            recurrence.updateEndDate();
            endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
        }
        else if (recurrence.getRange() == CRecurrence.RangeType.RANGE_END_DATE) {
            recurrence.setEndDate(recurrence.getEndDate());
            recurrence.updateOccurrences();
            occurrencesButton.setText("" + recurrence.getOccurrences());
        }
    }

    /**
     * Hands over the working object, then calls toIcal on it after the listener returns.
     */
    private void notifyRecurrenceSet() {
        if (callback != null) {
            callback.onRecurrenceSet(recurrence);
            recurrence.toIcal();
        }
    }

    /**
     * Fills every control from the recurrence, then attaches listeners. Weekday boxes and the
     * monthly and yearly radios are checked before their listeners are set, so those first
     * setChecked calls do not run updateRecurrence.
     */
    private void setupControls() {
        ArrayAdapter adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.recurrence_spinner));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequencySpinner.setAdapter(adapter);

        // Spinner positions start at Frequency.DAILY, hence the offset of 3
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The frequency is stored before anything else because updateRecurrence switches
                // on it.
                recurrence.setFreq(Frequency.values()[position + 3]);
                frequencyLabel.setText(getContext().getResources().getStringArray(R.array.recurrence_labels)[position]);
                // Only the panel of the selected frequency is shown; daily shows none of the
                // three.
                weeklyLayout.setVisibility(position == Frequency.WEEKLY.ordinal() - 3 ? View.VISIBLE : View.GONE);
                monthlyGroup.setVisibility(position == Frequency.MONTHLY.ordinal() - 3 ? View.VISIBLE : View.GONE);
                yearlyGroup.setVisibility(position == Frequency.YEARLY.ordinal() - 3 ? View.VISIBLE : View.GONE);

                updateRecurrence();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Maps the stored frequency back to a spinner position, for example DAILY, ordinal 3, to
        // position 0.
        frequencySpinner.setSelection(recurrence.getFreq().ordinal() - 3);

        intervalEdit.setText(String.valueOf(recurrence.getInterval()));
        intervalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit of the field derives the rule again.
                updateRecurrence();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // If the stored interval is still below 1 after the edit, the field is reset to
                // "1" and the rule derived again.
                if (recurrence.getInterval() < 1) {
                    intervalEdit.setText("1");
                    updateRecurrence();
                }
            }
        });

        if (recurrence.getFreq() == Frequency.WEEKLY)
        {
            // A weekly rule checks the boxes of its BYDAY entries, using the Weekday ordinal as
            // the box index. Any other frequency checks the start date's weekday, so switching to
            // weekly begins with one day.
            for (WeekdayNum wdn : recurrence.getByDay()) {
                weekdayBoxes[wdn.wday.ordinal()].setChecked(true);
            }
        }
        else {
            weekdayBoxes[startDate.get(Calendar.DAY_OF_WEEK) - 1].setChecked(true);
        }

        for (CheckBox box : weekdayBoxes) {
            box.setOnCheckedChangeListener(this);
        }

        // By-weekday is preselected only when a monthly rule already has BYDAY entries.
        if (recurrence.getFreq() == Frequency.MONTHLY) {
            if (recurrence.getByDay().size() > 0) {
                monthlyByDayButton.setChecked(true);
            }
            else {
                monthlyByMonthDayButton.setChecked(true);
            }
        }
        else {
            monthlyByMonthDayButton.setChecked(true);
        }
        monthlyByDayButton.setOnCheckedChangeListener(this);
        monthlyByMonthDayButton.setOnCheckedChangeListener(this);

        if (recurrence.getFreq() == Frequency.YEARLY) {
            // By-weekday is preselected only for type 9, the type updateRecurrence gives a yearly
            // weekday rule with interval 1.
            if (recurrence.getType() == 9) {
                yearlyByDayButton.setChecked(true);
            }
            else {
                yearlyByMonthDayButton.setChecked(true);
            }
        }
        else {
            yearlyByMonthDayButton.setChecked(true);
        }
        yearlyByDayButton.setOnCheckedChangeListener(this);
        yearlyByMonthDayButton.setOnCheckedChangeListener(this);

        // The radio of the stored range is checked, and no end is the fallback.
        if (recurrence.getRange() == CRecurrence.RangeType.RANGE_OCCURRENCE) {
            occurrenceRadio.setChecked(true);
        }
        else if (recurrence.getRange() == CRecurrence.RangeType.RANGE_END_DATE) {
            endDateRadio.setChecked(true);
        }
        else {
            noEndRadio.setChecked(true);
        }

        // Tapping a whole range row selects that range through changeRange.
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

        occurrencesButton.setText(String.valueOf(recurrence.getOccurrences()));
        occurrencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the count first switches the range to occurrences. A chosen number is
                // stored and the end date recomputed from it.
                occurrenceRangeLayout.performClick();
                NumberDialog dialog = new NumberDialog(getContext(),
                        new NumberDialog.OnNumberSetListener() {
                            @Override
                            public void onNumberSet(View view, int value) {
                                occurrencesButton.setText(String.valueOf(value));
                                recurrence.setOccurrences(value);
                                recurrence.updateEndDate();
                                endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
                            }
                        },
                        recurrence.getOccurrences()
                );
                dialog.setTitle(R.string.dialog_reminders_occurrence_title);
                dialog.show();
            }
        });

        endDateButton.setOnClickListener(this::onEndDateClicked);
        // The label starts at the stored end date.
        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
    }

    /**
     * Checks the radio of the chosen range, unchecks the other two and stores the range. Count and
     * end date are not recomputed here; the next run of updateRecurrence uses the stored range.
     */
    public void changeRange(CRecurrence.RangeType range) {
        occurrenceRadio.setChecked(range == CRecurrence.RangeType.RANGE_OCCURRENCE);
        endDateRadio.setChecked(range == CRecurrence.RangeType.RANGE_END_DATE);
        noEndRadio.setChecked(range == CRecurrence.RangeType.RANGE_NO_END_DATE);

        recurrence.setRange(range);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateRecurrence();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Derives the rule once more from the current controls so the listener gets the latest
        // state.
        updateRecurrence();

        notifyRecurrenceSet();
    }
}
