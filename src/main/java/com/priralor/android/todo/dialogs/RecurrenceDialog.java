/*
 * Edits a task recurrence inside an AlertDialog and hands the edited TRecurrence to an
 * OnRecurrenceSetListener when OK is pressed. The constructor inflates the layout, caches its
 * views and calls setupViews, which fills the views from the recurrence before attaching most
 * listeners, so the initial values do not start a recalculation. Every later change (spinner
 * selection, weekday checkboxes, monthly or yearly radios, the two number fields) funnels into
 * updateRecurrence. That method rebuilds the type code and the start-date-derived fields of the
 * recurrence from the current view state. The range controls write to the recurrence directly and
 * keep the occurrence count and end-date buttons in step through updateEndTime and
 * updateOccurrences, and OK runs updateRecurrence once more before notifying the listener.
 */
package com.priralor.android.todo.dialogs;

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

import com.priralor.android.epim_lib.dialogs.NumberDialog;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.todo.models.TRecurrence;
import com.priralor.android.essentialpim.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as its own positive-button listener and as the check-change listener for the weekday
 * checkboxes and the monthly and yearly radio buttons, so all those events meet in onClick and
 * onCheckedChanged.
 */
public class RecurrenceDialog extends AlertDialog implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * May be null; notifyRecurrenceSet then skips the callback.
     */
    private final OnRecurrenceSetListener recurrenceSetListener;

    /**
     * Static, so one instance is shared by every dialog and replaced with the context's locale
     * date format each time a dialog is constructed; it formats the end-date button text.
     */
    private static DateFormat dateFormat;

    private String logTag = "LogLog";

    /**
     * Cloned from the start date at construction; it is the lower bound in clampToStart, the
     * source of the week-of-month number and the weekday checked by default.
     */
    private GregorianCalendar startCalendar;

    /**
     * The object every control edits and the one passed to the listener; it is the result of
     * TRecurrence.copy on the constructor argument.
     */
    private TRecurrence recurrence;

    private static final String VALUE_KEY = "value";

    private Spinner recurrenceTypeSpinner;

    private TextView typeDescription;
    private TextView typeSummary;

    private LinearLayout weekLayout;

    private RadioGroup monthlyGroup;
    private RadioGroup yearlyGroup;

    private RadioButton monthlyFirstButton;
    private RadioButton monthlySecondButton;

    private RadioButton yearlyFirstButton;
    private RadioButton yearlySecondButton;

    private LinearLayout noEndLayout;
    private LinearLayout occurrencesLayout;
    private LinearLayout endDateLayout;

    private RadioButton noEndRadio;
    private RadioButton occurrencesRadio;
    private RadioButton endDateRadio;

    private Button occurrencesButton;
    private Button endDateButton;

    /**
     * Ordered Sunday first so index i matches bit i of the week mask and Calendar.DAY_OF_WEEK
     * minus one: Sunday is 0x01, Monday 0x02, Friday 0x20, Saturday 0x40.
     */
    private CheckBox[] weekDayCheckBoxes;

    /**
     * Their exclusion is kept by their own click listeners in setupViews, each clearing the other;
     * the text watchers and onCheckedChanged switch modes by calling performClick on them.
     */
    private RadioButton regenerateOffButton;
    private RadioButton regenerateOnButton;

    /**
     * regenerateNumberInput holds the number used in regenerate mode, numberInput the number used
     * otherwise; typing in either field switches the mode to match that field.
     */
    private EditText regenerateNumberInput;
    private EditText numberInput;

//---------------------------------------------------------------------------------------------------------------------

    public RecurrenceDialog(Context context, OnRecurrenceSetListener callBack, TRecurrence recurrence) {
        // Delegates with theme 0, leaving the theme choice to AlertDialog.
        this(context, 0, callBack, recurrence);
    }

    public RecurrenceDialog(final Context context, int theme, OnRecurrenceSetListener callBack, TRecurrence recurrence) {
        super(context, theme);

        this.recurrence = TRecurrence.copy(recurrence);
        recurrenceSetListener = callBack;
        // Cloned, so later changes to the start-date calendar through the recurrence do not move
        // the bound used by clampToStart or the weekday defaults.
        startCalendar = (GregorianCalendar) recurrence.getStartDate().clone();

        dateFormat = android.text.format.DateFormat.getDateFormat(context);

        setIcon(0);

        LayoutInflater inflater = getLayoutInflater();
        // The inflated title view replaces the standard title; setIcon(0) above leaves the title
        // without an icon.
        View v = inflater.inflate(R.layout.title_with_delimiter, null);
        TextView title = v.findViewById(R.id.title);
        title.setText(context.getResources().getString(R.string.recurrence));
        setCustomTitle(v);

        LayoutInflater dialogInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = dialogInflater.inflate(R.layout.dialog_recurrence_view, null);
        setView(content);

        recurrenceTypeSpinner = content.findViewById(R.id.recurrence_spinner_type);
        numberInput = content.findViewById(R.id.recurrence_number_input);
        regenerateNumberInput = content.findViewById(R.id.recurrence_regenerate_number_input);

        typeDescription = content.findViewById(R.id.recurrence_type_description);
        typeSummary = content.findViewById(R.id.recurrence_type_summary);

        weekLayout = content.findViewById(R.id.recurrence_layout_week_checkboxes);

        CheckBox monday = content.findViewById(R.id.recurrence_checkbox_monday);
        CheckBox tuesday = content.findViewById(R.id.recurrence_checkbox_tuesday);
        CheckBox wednesday = content.findViewById(R.id.recurrence_checkbox_wednesday);
        CheckBox thursday = content.findViewById(R.id.recurrence_checkbox_thursday);
        CheckBox friday = content.findViewById(R.id.recurrence_checkbox_friday);
        CheckBox saturday = content.findViewById(R.id.recurrence_checkbox_saturday);
        CheckBox sunday = content.findViewById(R.id.recurrence_checkbox_sunday);

        monthlyGroup = content.findViewById(R.id.recurrence_radiogroup_monthly);
        yearlyGroup = content.findViewById(R.id.recurrence_radiogroup_yearly);

        monthlyFirstButton = content.findViewById(R.id.recurrence_radiobutton_monthly_1);
        monthlySecondButton = content.findViewById(R.id.recurrence_radiobutton_monthly_2);

        yearlyFirstButton = content.findViewById(R.id.recurrence_radiobutton_yearly_1);
        yearlySecondButton = content.findViewById(R.id.recurrence_radiobutton_yearly_2);

        noEndLayout = content.findViewById(R.id.recurrence_no_end_layout);
        occurrencesLayout = content.findViewById(R.id.recurrence_occurrences_layout);
        endDateLayout = content.findViewById(R.id.recurrence_end_date_layout);

        noEndRadio = content.findViewById(R.id.recurrence_no_end_radio);
        occurrencesRadio = content.findViewById(R.id.recurrence_occurrences_radio);
        endDateRadio = content.findViewById(R.id.recurrence_end_date_radio);

        occurrencesButton = content.findViewById(R.id.recurrence_occurrences_button);
        endDateButton = content.findViewById(R.id.recurrence_end_date_button);

        // This array order, not the layout order, decides which mask bit each checkbox controls.
        weekDayCheckBoxes = new CheckBox[] {
                sunday,
                monday, tuesday, wednesday, thursday, friday,
                saturday
        };

        regenerateOffButton = content.findViewById(R.id.recurrence_regenerate_off_radio);
        regenerateOnButton = content.findViewById(R.id.recurrence_regenerate_on_radio);

        // Both sections are made visible here whatever visibility the layout gives them.
        content.findViewById(R.id.recurrence_start_hide).setVisibility(View.VISIBLE);
        content.findViewById(R.id.recurrence_end_hide).setVisibility(View.VISIBLE);

        // setupViews runs before the buttons are added and before the dialog is shown, so
        // getButton(BUTTON_POSITIVE) can return null during any update it triggers;
        // updateRecurrence checks for that.
        setupViews();

        // OK goes to this class's onClick, which recomputes and notifies; Cancel only cancels, so
        // the listener never receives edits made before cancelling.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.button_ok), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.button_cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
    }

    /**
     * Raises a time before the start up to the start instant, copying start's time of day as well,
     * in place; with start 10 March 09:00 a picked 1 March becomes 10 March 09:00, while 12 March
     * is left unchanged.
     */
    private void clampToStart(Calendar time) {
        if (time.before(startCalendar)) {
            time.setTimeInMillis(startCalendar.getTimeInMillis());
        }
    }

    /**
     * Rebuilds the recurrence from the controls: it reads and clamps both numbers, then by the
     * current recurrence type picks a type code and fills week number, week mask, day, week day
     * and month from the start date. It then stores the numbers and, outside regenerate mode,
     * refreshes whichever of occurrence count or end date is derived from the other. A branch is
     * simple when number is 1 (or 2 for a single weekday) and regenerate is off; the rest use type
     * code 8 with an explicit recurrence type.
     */
    private void updateRecurrence() {

        // Re-enabled on every pass; only the weekly branch can disable it again, when no day is
        // checked. Before the dialog is created the button does not exist, hence the null check.
        if (getButton(BUTTON_POSITIVE) != null) {
            getButton(BUTTON_POSITIVE).setEnabled(true);
        }

        // Empty text counts as 1. parseByte throws NumberFormatException for text outside the byte
        // range, for example 200; values of 0 or below are reset to 1 and written back to the
        // field.
        byte regenerateNumber = 1;

        if (regenerateNumberInput.getText().toString().length() > 0) {
            regenerateNumber = Byte.parseByte(regenerateNumberInput.getText().toString());
        }

        // Writing "1" back fires the field's TextWatcher, which switches to regenerate mode and
        // runs this method again with the corrected text.
        if (regenerateNumber < 1) {
            regenerateNumber = 1;
            regenerateNumberInput.setText("1");
        }

        // Same rule for the main number, parsed as an int: blank gives 1, and 0 or below becomes 1
        // and is written back, which fires that field's watcher.
        int number = 1;

        if (numberInput.getText().toString().length() > 0) {
            number = Integer.parseInt(numberInput.getText().toString());
        }

        if (number < 1) {
            number = 1;
            numberInput.setText("1");
        }

        // The kind was set beforehand by the spinner listener or an earlier pass, so this switch
        // only chooses among the variants of that kind.
        switch (recurrence.getRecurrenceType()) {
            case RECURRENCE_DAILY:
                // Simple daily gets type code 1 through setType; the start-date fields are filled
                // identically in both branches.
                if (number == 1 && !recurrence.isRegenerate()) {
                    recurrence.setType(1);
                    // DAY_OF_WEEK_IN_MONTH is the ordinal of the weekday within its month: days 1
                    // to 7 give 1, 8 to 14 give 2, so a start on the 15th gives 3.
                    recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                    // One bit for the start weekday: a Wednesday start has DAY_OF_WEEK 4, giving 1
                    // << 3 = 0x08, the same bit as its checkbox.
                    recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                    recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                    // Week day is DAY_OF_WEEK minus one for Monday to Saturday (Monday 2 gives 1,
                    // Saturday 7 gives 6) and Calendar.SATURDAY, which is 7, for Sunday, so the
                    // stored week runs Monday 1 to Sunday 7.
                    if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) - 1));
                    } else {
                        recurrence.setWeekDay((byte) Calendar.SATURDAY);
                    }
                    // Calendar months start at 0, so January is stored as 1 and December as 12.
                    recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                } else {
                    // Every other daily case: type code 8 with RECURRENCE_DAILY set explicitly.
                    recurrence.setType(8);
                    recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_DAILY);

                    recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                    recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                    recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                    if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) - 1));
                    } else {
                        recurrence.setWeekDay((byte) Calendar.SATURDAY);
                    }
                    recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                }
                break;
            case RECURRENCE_WEEKLY:
            case RECURRENCE_WORKDAYS:
                // Builds the mask from the checkboxes, counts the checked days and tracks whether
                // every checked day lies at index 1 to 5, Monday to Friday.
                byte weekMask = 0;
                boolean isWorkdays = true;
                int count = 0;
                for (int i = 0; i < weekDayCheckBoxes.length; i++) {
                    if (weekDayCheckBoxes[i].isChecked()) {
                        if ((i != 0) && (i != 6)) {
                            isWorkdays = true & isWorkdays;
                        } else {
                            isWorkdays = false;
                        }
                        weekMask |= (1 << i);
                        count++;
                    }
                }

                // Since == binds tighter than &, this is (all bits of 0x3e set) & (no weekend day
                // checked): Monday to Friday gives mask 0x3e and true, Monday to Thursday 0x1e and
                // false, Monday to Saturday 0x7e and false.
                isWorkdays = 0x3e == (weekMask & 0x3e) & isWorkdays;

                // One checked day: code 3 when number is 1, code 4 when number is 2 (both only
                // with regenerate off), otherwise code 8 with RECURRENCE_WEEKLY.
                if (count == 1) {
                    if (number == 1 && !recurrence.isRegenerate()) {
                        recurrence.updateType(3);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    } else if (number == 2 && !recurrence.isRegenerate()) {
                        recurrence.updateType(4);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_WEEKLY);

                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    }
                    // Stored after the branch so all three single-day variants keep the checked
                    // day rather than the start weekday.
                    recurrence.setWeekMask(weekMask);
                } else if (isWorkdays) {
                    if (number == 1 && !recurrence.isRegenerate()) {
                        recurrence.updateType(2);

                        recurrence.setWeekMask(weekMask);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_WORKDAYS);

                        recurrence.setWeekMask(weekMask);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    }
                } else if (count == 7) {
                    if (number == 1 && !recurrence.isRegenerate()) {
                        recurrence.updateType(1);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_DAILY);

                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    }
                } else {
                    recurrence.updateType(8);
                    recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_WEEKLY);

                    recurrence.setWeekMask(weekMask);
                    recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                    recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                    if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                        recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                - 1));
                    } else {
                        recurrence.setWeekDay((byte) Calendar.SATURDAY);
                    }
                    recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                }

                // OK stays disabled while the weekly mask is 0, that is while no weekday is
                // checked.
                if (getButton(BUTTON_POSITIVE) != null) {
                    getButton(BUTTON_POSITIVE).setEnabled(weekMask != 0);
                }

                break;
            case RECURRENCE_MONTHLY_1:
            case RECURRENCE_MONTHLY_2:
                //Set monthly type
                if (monthlySecondButton.isChecked()) {
                    if (number == 1 && !recurrence.isRegenerate()) {
                        recurrence.updateType(5);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_1);

                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(Calendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    }
                } else {
                    // First monthly radio: code 6 when simple, which changes only the type code
                    // and leaves the start-date fields as they were; otherwise code 8 with
                    // RECURRENCE_MONTHLY_2.
                    if (number == 1 && !recurrence.isRegenerate()) {
                        recurrence.updateType(6);
                    } else {
                        recurrence.updateType(8);
                        recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2);

                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(Calendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    }
                }
                break;
            case RECURRENCE_YEARLY_1:
            case RECURRENCE_YEARLY_2:
                //Set yearly type
                if (yearlySecondButton.isChecked()) {
                    if (number == 1 && !recurrence.isRegenerate()) {
                        recurrence.updateType(9);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_YEARLY_2);

                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    }
                } else {
                    if (number == 1 && !recurrence.isRegenerate()) {
                        recurrence.updateType(7);
                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(GregorianCalendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    } else {
                        recurrence.updateType(8);
                        recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_YEARLY_1);

                        recurrence.setWeekNumber((byte) startCalendar.get(GregorianCalendar.DAY_OF_WEEK_IN_MONTH));
                        recurrence.setWeekMask((byte) (1 << (recurrence.getStartDate()
                                .get(GregorianCalendar.DAY_OF_WEEK) - 1)));
                        recurrence.setDay((byte) recurrence.getStartDate().get(Calendar.DATE));
                        if (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                            recurrence.setWeekDay((byte) (recurrence.getStartDate().get(GregorianCalendar.DAY_OF_WEEK)
                                    - 1));
                        } else {
                            recurrence.setWeekDay((byte) Calendar.SATURDAY);
                        }
                        recurrence.setMonth((byte) (recurrence.getStartDate().get(GregorianCalendar.MONTH) + 1));
                    }
                }
                break;
        }
        // Stored after the switch, so the variant choice above uses the locally parsed values, not
        // what the recurrence held before this pass.
        recurrence.setNumber(number);
        recurrence.setRegenerateNumber(regenerateNumber);

        // In regenerate mode the range fields are left alone. Otherwise the value the user set is
        // reapplied and the other is recomputed from it under the new pattern: with an occurrence
        // range the end date follows, with an end-date range the count follows, and the matching
        // button text is refreshed.
        if (!recurrence.isRegenerate()) {
            if (recurrence.getRangeType() == TRecurrence.RangeType.RANGE_OCCURRENCE) {
                recurrence.setOccurrences(recurrence.getOccurrences());
                recurrence.updateEndTime();
                endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
            } else if (recurrence.getRangeType() == TRecurrence.RangeType.RANGE_END_DATE) {
                recurrence.setEndDate(recurrence.getEndDate());
                recurrence.updateOccurrences();
                occurrencesButton.setText(String.valueOf(recurrence.getOccurrences()));
            }
        }

    }

    private void notifyRecurrenceSet() {
        if (recurrenceSetListener != null) {
            recurrenceSetListener.onRecurrenceSet(recurrence);
        }
    }

//---------------------------------------------------------------------------------------------------------------------

    private void setupViews() {

        // Creating adapter for spinner
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                getContext().getResources().getStringArray(R.array.dialog_array_recurrence)
        );

        // Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Loads the recurrence into the controls, then attaches listeners. Most controls are
        // filled before their listener is registered, so filling them does not run
        // updateRecurrence; the spinner listener, though, is set before setSelection, so the
        // selection made below reaches onItemSelected, which shows the matching section and
        // performs the first update.
        regenerateOffButton.setChecked(!recurrence.isRegenerate());
        regenerateOnButton.setChecked(recurrence.isRegenerate());

        // Each click writes the mode into the recurrence and clears the other radio by hand.
        regenerateOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recurrence.setRegenerate(false);
                regenerateOnButton.setChecked(false);
            }
        });

        regenerateOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recurrence.setRegenerate(true);
                regenerateOffButton.setChecked(false);
            }
        });

        recurrenceTypeSpinner.setAdapter(adapter);

        // Positions 0 to 3 map to daily, weekly, monthly and yearly; the description and summary
        // arrays are indexed with the same position, so all three string arrays must share that
        // order and have at least four entries.
        recurrenceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Weekly, monthly and yearly start from their first variant here; updateRecurrence
                // then settles the final variant from the checkboxes or radios.
                if (position == 0) {
                    recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_DAILY);
                } else if (position == 1) {
                    recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_WEEKLY);
                } else if (position == 2) {
                    recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_1);
                } else if (position == 3) {
                    recurrence.setRecurrenceType(TRecurrence.RecurrenceType.RECURRENCE_YEARLY_1);
                }

                typeDescription.setText(getContext().getResources().getStringArray(R.array.dialog_array_recurrence_description)[position]);
                typeSummary.setText(getContext().getResources().getStringArray(R.array.dialog_array_recurrence_summary)[position]);

                // Only the section for the selected kind is shown; daily shows none of the three.
                weekLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                monthlyGroup.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                yearlyGroup.setVisibility(position == 3 ? View.VISIBLE : View.GONE);

                // Runs after the type and visibility are set, so the update works on the newly
                // chosen kind.
                updateRecurrence();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Stored values of 0 or below are shown as 1.
        if (recurrence.getRegenerateNumber() <= 0) {
            regenerateNumberInput.setText("1");
        } else {
            regenerateNumberInput.setText(String.valueOf(recurrence.getRegenerateNumber()));
        }

        regenerateNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing here turns regenerate on before recomputing, so the regenerate number
                // takes effect.
                regenerateOnButton.performClick();
                updateRecurrence();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the value updateRecurrence stored in onTextChanged; if it is below 1, the
                // field is reset to "1" and the recurrence recomputed.
                if (recurrence.getRegenerateNumber() < 1) {
                    regenerateNumberInput.setText("1");
                    updateRecurrence();
                }
            }
        });

        if (recurrence.getNumber() <= 0) {
            numberInput.setText("1");
        } else {
            numberInput.setText(String.valueOf(recurrence.getNumber()));
        }

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing in the main number field turns regenerate off, the reverse of the field
                // above.
                regenerateOffButton.performClick();
                updateRecurrence();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same check as the regenerate field, against the stored main number.
                if (recurrence.getNumber() < 1) {
                    numberInput.setText("1");
                    updateRecurrence();
                }
            }
        });

        //Set week day check boxes
        if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_WEEKLY) {
            // Bit i of the stored mask checks box i; for example mask 0x22 checks Monday (0x02)
            // and Friday (0x20).
            weekDayCheckBoxes[0].setChecked((recurrence.getWeekMask() & 0x1) > 0);
            weekDayCheckBoxes[1].setChecked((recurrence.getWeekMask() & 0x2) > 0);
            weekDayCheckBoxes[2].setChecked((recurrence.getWeekMask() & 0x4) > 0);
            weekDayCheckBoxes[3].setChecked((recurrence.getWeekMask() & 0x8) > 0);
            weekDayCheckBoxes[4].setChecked((recurrence.getWeekMask() & 0x10) > 0);
            weekDayCheckBoxes[5].setChecked((recurrence.getWeekMask() & 0x20) > 0);
            weekDayCheckBoxes[6].setChecked((recurrence.getWeekMask() & 0x40) > 0);
        } else if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_WORKDAYS) {
            // Workdays shows Monday to Friday checked regardless of the stored mask.
            weekDayCheckBoxes[0].setChecked(false);
            weekDayCheckBoxes[1].setChecked(true);
            weekDayCheckBoxes[2].setChecked(true);
            weekDayCheckBoxes[3].setChecked(true);
            weekDayCheckBoxes[4].setChecked(true);
            weekDayCheckBoxes[5].setChecked(true);
            weekDayCheckBoxes[6].setChecked(false);
        } else {
            // Any other type checks just the start weekday: a Thursday start has DAY_OF_WEEK 5 and
            // checks index 4.
            weekDayCheckBoxes[startCalendar.get(GregorianCalendar.DAY_OF_WEEK) - 1].setChecked(true);
        }

        // Attached only after the initial checks, so those do not trigger an update.
        for (CheckBox weekDayCheckBox : weekDayCheckBoxes) {
            weekDayCheckBox.setOnCheckedChangeListener(this);
        }

        // Each pair of weekly, monthly and yearly variants maps to one spinner entry; the variant
        // itself is restored by the checkboxes above and the radios below.
        if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_DAILY) {
            recurrenceTypeSpinner.setSelection(0);
        } else if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_WEEKLY ||
                recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_WORKDAYS) {
            recurrenceTypeSpinner.setSelection(1);
        } else if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_1 ||
                recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2) {
            recurrenceTypeSpinner.setSelection(2);
        } else if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_YEARLY_1 ||
                recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_YEARLY_2) {
            recurrenceTypeSpinner.setSelection(3);
        }

        // The second monthly radio is checked only for RECURRENCE_MONTHLY_2; every other type,
        // including non-monthly ones, checks the first, so the monthly section has a default if
        // the user switches to it.
        if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_1
                || recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2) {
            if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2) {
                monthlySecondButton.setChecked(true);
            } else {
                monthlyFirstButton.setChecked(true);
            }
        } else {
            monthlyFirstButton.setChecked(true);
        }

        // Attached after the initial check, so restoring the radio does not start an update.
        monthlySecondButton.setOnCheckedChangeListener(this);
        monthlyFirstButton.setOnCheckedChangeListener(this);

        // Same rule as monthly: only RECURRENCE_YEARLY_2 checks the second yearly radio.
        if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_YEARLY_1
                || recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_YEARLY_2) {
            if (recurrence.getRecurrenceType() == TRecurrence.RecurrenceType.RECURRENCE_YEARLY_2) {
                yearlySecondButton.setChecked(true);
            } else {
                yearlyFirstButton.setChecked(true);
            }
        } else {
            yearlyFirstButton.setChecked(true);
        }

        yearlySecondButton.setOnCheckedChangeListener(this);
        yearlyFirstButton.setOnCheckedChangeListener(this);

        // Any range value other than the two tested here shows as no end.
        if (recurrence.getRangeType() == TRecurrence.RangeType.RANGE_OCCURRENCE) {
            occurrencesRadio.setChecked(true);
        } else if (recurrence.getRangeType() == TRecurrence.RangeType.RANGE_END_DATE) {
            endDateRadio.setChecked(true);
        } else {
            noEndRadio.setChecked(true);
        }

        // Tapping a whole row selects its range; the buttons inside also fire these row clicks
        // before opening their pickers.
        noEndLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeRange(TRecurrence.RangeType.RANGE_NO_END_DATE);
            }
        });

        occurrencesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeRange(TRecurrence.RangeType.RANGE_OCCURRENCE);
            }
        });

        endDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeRange(TRecurrence.RangeType.RANGE_END_DATE);
            }
        });

        // Initial count text; it shows the stored count even when the range is not by occurrences.
        occurrencesButton.setText(String.valueOf(recurrence.getOccurrences()));

        occurrencesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects the occurrence range before the picker opens, so the chosen count
                // applies to the active range.
                occurrencesLayout.performClick();

                NumberDialog dialog = new NumberDialog(getContext(), new NumberDialog.OnNumberSetListener() {
                    @Override
                    public void onNumberSet(View view, int number) {
                        // A chosen count is stored and the end date recomputed from it, keeping
                        // both buttons in step.
                        occurrencesButton.setText(String.valueOf(number));

                        recurrence.setOccurrences(number);
                        recurrence.updateEndTime();
                        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
                    }
                }, recurrence.getOccurrences());

                dialog.setTitle(R.string.number_of_tasks);

                dialog.show();
            }
        });

        endDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects the end-date range first; the picker is then seeded with the stored end
                // date.
                endDateLayout.performClick();

                Context context = getContext();

                EPIMApplication application = (EPIMApplication) getContext().getApplicationContext();
                // On devices the application flags, the picker is built on a Holo light dialog
                // theme wrapper instead of the dialog's own context.
                if (application.isBrokenSamsungDevice()) {
                    context = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);
                }

                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int mYear, int mMonth, int mDay) {
                        // DatePicker months are zero-based like Calendar's, so they pass through
                        // unchanged; set touches only year, month and day, keeping the end date's
                        // time of day, and clampToStart then raises a date before the start.
                        recurrence.getEndDate().set(mYear, mMonth, mDay);
                        clampToStart(recurrence.getEndDate());

                        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));

                        // The count is recomputed from the clamped date, and both buttons are
                        // refreshed.
                        recurrence.updateOccurrences();
                        occurrencesButton.setText(String.valueOf(recurrence.getOccurrences()));
                    }
                }, recurrence.getEndDate().get(Calendar.YEAR), recurrence.getEndDate().get(Calendar.MONTH), recurrence.getEndDate().get(Calendar.DATE));

                dialog.show();
            }
        });

        // Initial end-date text; the stored date is shown even when the range is not by end date.
        endDateButton.setText(dateFormat.format(recurrence.getEndDate().getTime()));
    }

    /**
     * Sets each radio from its own comparison, so for each of the three range values exactly one
     * ends checked, then stores the range. It does not run updateRecurrence; the new range is used
     * from the next update on.
     */
    public void changeRange(TRecurrence.RangeType range) {
        occurrencesRadio.setChecked(range == TRecurrence.RangeType.RANGE_OCCURRENCE);
        endDateRadio.setChecked(range == TRecurrence.RangeType.RANGE_END_DATE);
        noEndRadio.setChecked(range == TRecurrence.RangeType.RANGE_NO_END_DATE);
        recurrence.setRange(range);
    }

    /**
     * Shared by the weekday checkboxes and the monthly and yearly radios: any change turns
     * regenerate off and recomputes.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        regenerateOffButton.performClick();
        updateRecurrence();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Recomputes from the final view state before notifying, so the listener gets values
        // matching what is on screen; AlertDialog dismisses itself after this handler.
        updateRecurrence();
        notifyRecurrenceSet();
    }

    /**
     * Receives the edited recurrence when OK is pressed; it is not called on cancel.
     */
    public interface OnRecurrenceSetListener {
        void onRecurrenceSet(TRecurrence recurrence);
    }

}
