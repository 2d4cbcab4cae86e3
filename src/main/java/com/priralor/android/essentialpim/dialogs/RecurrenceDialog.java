/*
 * Shows a dialog for editing a recurrence pattern (frequency, interval, weekdays, monthly mode and
 * end rule) and hands the edited recurrence to a listener. The constructor copies the given
 * recurrence, inflates the layout, looks up every view and then calls initControls, which fills
 * the controls from the recurrence and attaches their listeners. Every frequency, interval,
 * weekday or month-type change runs updateRecurrence. That method turns the control state into a
 * numeric type code plus byDay/byMonthDay lists, then recomputes the end date or the occurrence
 * count, whichever the chosen range derives. The range rows go through changeRange, and their
 * buttons open number and date pickers. The Set button recomputes once more and passes the edited
 * copy to the listener.
 */
package com.priralor.android.essentialpim.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class RecurrenceDialog extends AlertDialog implements DialogInterface.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String VALUE_KEY = "value";
    
    /**
     * Static, so every construction replaces it with the locale date format of the newest dialog's
     * context; all end-date button text is formatted with it.
     */
    private static DateFormat dateFormat;
    
    /**
     * Working copy edited by every control listener and passed to the listener on Set.
     */
    private CRecurrence recurrence;
    /**
     * Clone of the recurrence start date; used to preselect a weekday, to build monthly rules and
     * as the lower bound for a picked end date.
     */
    private GregorianCalendar startDate;
    
    private Spinner frequencySpinner;
    private EditText intervalEdit;
    private TextView intervalText;
    private LinearLayout weekdayCheckLayout;
    private RadioGroup monthTypeGroup;
    private RadioButton monthByDateButton;
    private RadioButton monthByWeekdayButton;
    
    private LinearLayout noEndLayout;
    private LinearLayout occurrenceLayout;
    private LinearLayout endDateLayout;
    private RadioButton noEndRadio;
    private RadioButton occurrenceRadio;
    private RadioButton endDateRadio;
    private Button occurrenceButton;
    private Button endDateButton;
    
    // Indexed like Weekday.values(): Sunday first
    private CheckBox[] weekdayChecks;
    
    private final OnRecurrenceSetListener listener;
    
    public RecurrenceDialog(Context context, OnRecurrenceSetListener callback, CRecurrence recurrence) {
        this(context, 0, callback, recurrence);
    }
    
    public RecurrenceDialog(Context context, int theme, OnRecurrenceSetListener callback, CRecurrence recurrence) {
        super(context, theme);
        
        // All edits go to the object returned by CRecurrence.copy, and that object is what
        // notifyListener passes on.
        this.recurrence = CRecurrence.copy(recurrence);
        if (this.recurrence.getType() == 0) {
            this.recurrence.setType(1); // daily by default
            // After forcing type 1 the end date is recomputed so the end-date button shows a value
            // that matches the daily pattern.
            this.recurrence.updateEndDate();
        }
        listener = callback;
        // Cloned from the argument's start date, so later clamping and rule building read a
        // separate Calendar.
        startDate = (GregorianCalendar) recurrence.getStartDate().clone();
        
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        setIcon(0);
        setTitle(context.getResources().getString(R.string.recurrence_pattern_dialog));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.ep_recurrence_dialog, null);
        setView(layout);
        
        frequencySpinner = (Spinner) layout.findViewById(R.id.spinner_recurrence);
        intervalEdit = (EditText) layout.findViewById(R.id.interval_edit);
        intervalText = (TextView) layout.findViewById(R.id.interval_text);
        weekdayCheckLayout = (LinearLayout) layout.findViewById(R.id.weekday_check_layout);
        
        CheckBox monday = (CheckBox) layout.findViewById(R.id.check_monday);
        CheckBox tuesday= (CheckBox) layout.findViewById(R.id.check_tuesday);
        CheckBox wednesday = (CheckBox) layout.findViewById(R.id.check_wednesday);
        CheckBox thursday = (CheckBox) layout.findViewById(R.id.check_thursday);
        CheckBox friday = (CheckBox) layout.findViewById(R.id.check_friday);
        CheckBox saturday = (CheckBox) layout.findViewById(R.id.check_saturday);
        CheckBox sunday = (CheckBox) layout.findViewById(R.id.check_sunday);
        
        monthTypeGroup = (RadioGroup) layout.findViewById(R.id.month_type_group);
        monthByDateButton = (RadioButton) layout.findViewById(R.id.month_type_by_date);
        monthByWeekdayButton = (RadioButton) layout.findViewById(R.id.month_type_by_weekday);
        
        noEndLayout = (LinearLayout) layout.findViewById(R.id.range_noend_layout);
        occurrenceLayout = (LinearLayout) layout.findViewById(R.id.range_occur_layout);
        endDateLayout = (LinearLayout) layout.findViewById(R.id.range_bydate_layout);
        noEndRadio = (RadioButton) layout.findViewById(R.id.range_rb_noend);
        occurrenceRadio = (RadioButton) layout.findViewById(R.id.range_rb_occur);
        endDateRadio = (RadioButton) layout.findViewById(R.id.range_rb_bydate);
        occurrenceButton = (Button) layout.findViewById(R.id.range_occur_button);
        endDateButton = (Button) layout.findViewById(R.id.range_bydate_button);
        
        // The order must match Weekday.values() and Calendar.DAY_OF_WEEK - 1, because both are
        // used as indexes into this array.
        weekdayChecks = new CheckBox[] {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        
        // Must run after every findViewById above, since it dereferences all the view fields.
        initControls();
        
        // The positive button's listener is this dialog, so pressing Set runs onClick below.
        setButton(BUTTON_POSITIVE, context.getText(R.string.set), this );
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RecurrenceDialog.this.cancel();
            }
        });
    }
    
    /**
     * Fills each control from the recurrence and wires its listener; several setChecked calls
     * below fire onCheckedChanged, and therefore updateRecurrence, while the controls are still
     * being set up.
     */
    private void initControls() {
        ArrayAdapter<String> frequencyArray = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, 
                getContext().getResources().getStringArray(R.array.recurrence_types));
        
        frequencyArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frequencySpinner.setAdapter(frequencyArray);
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                // Spinner entries start at Frequency.DAILY
                recurrence.setFreq(Frequency.values()[position + 3]);
                // interval_postfix is indexed by spinner position, so it must list its entries in
                // the same order as recurrence_types.
                intervalText.setText(getContext().getResources().getStringArray(R.array.interval_postfix)[position]);
                // WEEKLY.ordinal() - 3 is the weekly spinner position, 1 when DAILY is position 0;
                // only that row shows the weekday checkboxes, and only the monthly row shows the
                // month-type group.
                weekdayCheckLayout.setVisibility(position == Frequency.WEEKLY.ordinal() - 3 ? View.VISIBLE : View.GONE);
                monthTypeGroup.setVisibility(position == Frequency.MONTHLY.ordinal() - 3 ? View.VISIBLE : View.GONE);
                updateRecurrence();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Inverse of the position + 3 mapping, e.g. MONTHLY selects position 2; the selection
        // listener then reapplies the frequency and visibility.
        frequencySpinner.setSelection(recurrence.getFreq().ordinal() - 3);
        
        intervalEdit.setText(String.valueOf(recurrence.getInterval()));
        
        // Each keystroke reparses the interval through updateRecurrence.
        intervalEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRecurrence();
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // The stored interval is read after updateRecurrence has run for this change; a
                // value below 1 resets the field to "1".
                if (recurrence.getInterval() < 1) {
                    intervalEdit.setText("1");
                    updateRecurrence();
                }
            }
        });
        
        // Listeners go on before the initial checks below, so those checks already update the
        // recurrence.
        for (CheckBox cb : weekdayChecks) {
            cb.setOnCheckedChangeListener(this);
        }
        
        if (recurrence.getFreq() == Frequency.WEEKLY) {
            // A weekly recurrence restores its own weekdays; wday.ordinal() indexes the
            // Sunday-first array.
            for (WeekdayNum wdn: recurrence.getByDay()) {
                weekdayChecks[wdn.wday.ordinal()].setChecked(true);
            }
        } else {
            // Any other frequency preselects the start date's weekday, e.g. a Wednesday start
            // gives DAY_OF_WEEK 4 and index 3, so switching to weekly begins with one day checked.
            weekdayChecks[startDate.get(Calendar.DAY_OF_WEEK) - 1].setChecked(true);
        }
        
        monthByWeekdayButton.setOnCheckedChangeListener(this);
        monthByDateButton.setOnCheckedChangeListener(this);
        if (recurrence.getFreq() == Frequency.MONTHLY) {
            // A monthly rule with byDay entries is shown as weekday-based; one without them is
            // shown as date-based.
            if (recurrence.getByDay().size()  > 0) {
                monthByWeekdayButton.setChecked(true);
            } else {
                monthByDateButton.setChecked(true);
            }
        } else {
            monthByDateButton.setChecked(true);
        }
        
        if (recurrence.getRange() == CRecurrence.RangeType.RANGE_OCCURRENCE) {
            occurrenceRadio.setChecked(true);
        } else if (recurrence.getRange() == CRecurrence.RangeType.RANGE_END_DATE) {
            endDateRadio.setChecked(true);
        } else {
            noEndRadio.setChecked(true);
        }
        
        noEndLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeRange(CRecurrence.RangeType.RANGE_NO_END_DATE);
            }
        });
        occurrenceLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeRange(CRecurrence.RangeType.RANGE_OCCURRENCE);
            }
        });
        endDateLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                changeRange(CRecurrence.RangeType.RANGE_END_DATE);
            }
        });
        
        // Restores the stored occurrence count on the button.
        occurrenceButton.setText(String.valueOf(recurrence.getOccurrences()));
        occurrenceButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Clicking the button first selects its range row through the row's click
                // listener.
                occurrenceLayout.performClick();
                NumberDialog numDialog = new NumberDialog(RecurrenceDialog.this.getContext(), new NumberDialog.OnNumberSetListener() {
                    
                    @Override
                    public void onNumberSet(View view, int number) {
                        occurrenceButton.setText(String.valueOf(number));
                        recurrence.setOccurrences(number);
                        // The end date is derived from the new count, and the end-date button is
                        // refreshed to match.
                        recurrence.updateEndDate();
                        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
                    }
                }, recurrence.getOccurrences());
                
                numDialog.setTitle(R.string.recurrence_occur_label);
                numDialog.show();
            }
        });
        endDateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Selects the end-date range before the picker opens.
                endDateLayout.performClick();
                Context context = getContext();
                // When the application's device check returns true, the picker is built on a Holo
                // light dialog theme wrapper rather than the dialog's own context.
                if (((EPIMApplication)getContext().getApplicationContext()).isBrokenSamsungDevice()) {
                    context = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
                }

                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Changes the Calendar returned by getEndDate in place; monthOfYear is
                        // zero-based, as DatePicker and Calendar both use.
                        recurrence.getEndDate().set(year, monthOfYear, dayOfMonth);
                        clampToStartDate(recurrence.getEndDate());
                        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
                        // The occurrence count is then derived from the clamped end date, keeping
                        // both buttons consistent.
                        recurrence.updateOccurrences();
                        occurrenceButton.setText(String.valueOf(recurrence.getOccurrences()));
                    }
                }, recurrence.getEndDate().get(Calendar.YEAR), recurrence.getEndDate().get(Calendar.MONTH), recurrence.getEndDate().get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
    }
    
    /**
     * Converts the current control state into the recurrence and is the common step after any
     * edit; it also re-enables Set, which only the weekly branch may disable again.
     */
    private void updateRecurrence() {
        // getButton returns null until the dialog has been shown, and initControls calls this
        // method before that.
        if (getButton(BUTTON_POSITIVE) != null) {
            getButton(BUTTON_POSITIVE).setEnabled(true);
        }
        
        int interval = 1;
        
        // An empty field counts as interval 1 without rewriting the text.
        if (intervalEdit.getText().toString().length() > 0) {
            interval = Integer.parseInt(intervalEdit.getText().toString());
        }
        
        // A parsed 0 or negative value is replaced by 1, both in the field and in the value stored
        // below.
        if (interval < 1) {
            intervalEdit.setText("1");
            interval = 1;
        }
        
        // Any interval other than 1 yields custom type 8 with the frequency set explicitly,
        // instead of the fixed preset code for that frequency.
        switch (recurrence.getFreq()) {
            case DAILY:
                if (interval == 1) {
                    recurrence.setType(1); // daily
                } else {
                    recurrence.setType(8); // custom
                    recurrence.setFreq(Frequency.DAILY);
                }
                break;
                
            case WEEKLY: {
                // Rebuilt from the checkboxes on each call; inserting at index 0 leaves the list
                // in reverse order, Saturday first.
                List<WeekdayNum> byDay = new ArrayList<WeekdayNum>();
                
                boolean onlyWorkingDays = true;
                for (int i = 0; i < weekdayChecks.length; i++) {
                    if (weekdayChecks[i].isChecked()) {
                        // Index 6 is Saturday and index 0 is Sunday, as DAY_OF_WEEK - 1 gives.
                        if (i == Calendar.SATURDAY - 1 || i == Calendar.SUNDAY - 1) {
                            onlyWorkingDays = false;
                        }
                        byDay.add(0, new WeekdayNum(0, Weekday.values()[i]));
                    }
                }
                
                // Monday to Friday means exactly five boxes with no weekend day, so any other
                // count clears the flag.
                if (byDay.size() != 5) {
                    onlyWorkingDays = false;
                }
                
                // A single checked day is the plain weekly preset when the interval is 1.
                if (byDay.size() == 1) {
                    if (interval == 1) {
                        recurrence.setType(3); // weekly
                    } else {
                        recurrence.setType(8); // custom
                        recurrence.setFreq(Frequency.WEEKLY);
                    }
                    recurrence.setByDay(byDay);
                } else if (onlyWorkingDays) {
                    if (interval == 1) {
                        recurrence.setType(2); // weekdays
                    } else {
                        recurrence.setType(8); // custom
                        recurrence.setFreq(Frequency.WEEKLY);
                        recurrence.setByDay(byDay);
                    }
                } else {
                    // All seven days collapse to daily; e.g. interval 2 with every box checked
                    // becomes every 2 days with an empty byDay.
                    if (byDay.size() == 7) {
                        if (interval == 1) {
                            recurrence.setType(1); // just daily
                        } else {
                            recurrence.setType(8); // custom
                            recurrence.setFreq(Frequency.DAILY);
                            recurrence.setByDay(new ArrayList<WeekdayNum>());
                        }
                    } else {
                        recurrence.setType(8); // custom
                        recurrence.setFreq(Frequency.WEEKLY);
                        recurrence.setByDay(byDay);
                    }
                }
                // Set stays disabled while no weekday is checked, since a weekly rule then has no
                // days.
                if (getButton(BUTTON_POSITIVE) != null) {
                    getButton(BUTTON_POSITIVE).setEnabled(byDay.size() == 0 ? false : true);
                }
                break;
            }
            case MONTHLY:
                // The weekday mode repeats on the start date's position in the month rather than a
                // fixed day number.
                if (monthByWeekdayButton.isChecked()) {
                    if (interval == 1) {
                        recurrence.setType(5); // by weekday
                    } else {
                        recurrence.setType(8); // custom
                        recurrence.setFreq(Frequency.MONTHLY);
                        List<WeekdayNum> byDay = new ArrayList<WeekdayNum>(1);
                        // The ordinal is the start date's DAY_OF_WEEK_IN_MONTH, paired with its weekday.
                        // For example, the second Tuesday of the month gives WeekdayNum(2, TU).
                        byDay.add(new WeekdayNum(startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH), Weekday.values()[startDate.get(Calendar.DAY_OF_WEEK) - 1]));
                        recurrence.setByDay(byDay);
                        // byMonthDay is emptied so the rule is not tied to a day number as well.
                        recurrence.setByMonthDay(new int[0]);
                    }
                } else {
                    if (interval == 1) {
                        recurrence.setType(6); // by date
                    } else {
                        recurrence.setType(8); // custom
                        recurrence.setFreq(Frequency.MONTHLY);
                        // Date mode repeats on the start's day of month; a start on the 15th gives
                        // {15}.
                        recurrence.setByMonthDay(new int[] {startDate.get(Calendar.DAY_OF_MONTH)});
                        if (monthByDateButton.isChecked()) {
                            recurrence.setByDay(new ArrayList<WeekdayNum>());
                        }
                    }
                }
                break;
            case YEARLY:
                if (interval == 1) {
                    recurrence.setType(7); // annually
                } else {
                    recurrence.setType(8); // custom
                    recurrence.setFreq(Frequency.YEARLY);
                }
                break;
            default:
                Log.i("RecurrenceDialog", "Something wrong :(");
                break;
        }
        // The interval is stored after the type logic, so every branch sees the value parsed
        // above.
        recurrence.setInterval(interval);
        // With a count range the end date is recomputed from the count; with an end-date range the
        // count is recomputed from the date; a no-end range changes neither.
        if (recurrence.getRange() == CRecurrence.RangeType.RANGE_OCCURRENCE) {
            recurrence.setOccurrences(recurrence.getOccurrences());
            recurrence.updateEndDate();
            endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
        } else if (recurrence.getRange() == CRecurrence.RangeType.RANGE_END_DATE) {
            recurrence.setEndDate(recurrence.getEndDate());
            recurrence.updateOccurrences();
            occurrenceButton.setText("" + recurrence.getOccurrences());
        }
    }
    
    /**
     * Checks exactly one of the three radio buttons and records the range; it does not run
     * updateRecurrence, so the other range value is recomputed on the next edit.
     */
    public void changeRange(CRecurrence.RangeType range) {
        occurrenceRadio.setChecked(range == CRecurrence.RangeType.RANGE_OCCURRENCE);
        endDateRadio.setChecked(range == CRecurrence.RangeType.RANGE_END_DATE);
        noEndRadio.setChecked(range == CRecurrence.RangeType.RANGE_NO_END_DATE);
        recurrence.setRange(range);
    }

    /**
     * If the end date is before the start, it takes the start's exact instant, e.g. picking a day
     * before the start date yields the start date itself.
     */
    private void clampToStartDate(Calendar endDate) {
        if (endDate.before(startDate)) {
            endDate.setTimeInMillis(startDate.getTimeInMillis());
        }
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateRecurrence();
        Log.i("RecurrenceDialog", "onCheckedChanged");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        updateRecurrence();
        notifyListener();
    }
    
    /**
     * With no listener the edited recurrence is dropped; otherwise it is passed on and its
     * iCalendar text is logged.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onRecurrenceSet(recurrence);
            Log.i("RecurrenceDialog", recurrence.toIcal());
        }
    }
    
    
    /**
     * Receives the edited recurrence when Set is pressed; cancelling calls nothing.
     */
    public interface OnRecurrenceSetListener {
        /**
         * Called when the user confirms the recurrence pattern.
         *
         * @param recurrence the edited recurrence.
         */
        public void onRecurrenceSet(CRecurrence recurrence);
    }
}
