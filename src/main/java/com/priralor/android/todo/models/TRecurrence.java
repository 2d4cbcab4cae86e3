/*
 * Models a repeating schedule and does the date arithmetic for it. A rule comes from defaults
 * around the current date, from explicit field values, from a stored rule string parsed through
 * CRecurrence and RRule, or from a Parcel, and toIcal writes it back as an iCalendar RRULE body.
 * incrementDate yields the occurrence after a given date, updateEndTime derives the range end from
 * the occurrence count, and updateOccurrences derives the count back from the end. Each of the
 * three switches on the type code and, for TYPE_CUSTOM, on recurrenceType over the same shared
 * fields, and isWeekDayCorrect decides whether dates are first moved onto the week mask.
 */
package com.priralor.android.todo.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.priralor.android.calendar.models.CRecurrence;
import com.google.ical.values.RRule;
import com.google.ical.values.WeekdayNum;

import com.priralor.android.essentialpim.R;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;

/**
 * Holds one repeat rule. The int type picks a preset or TYPE_CUSTOM; for presets setType fills
 * number and recurrenceType, while for TYPE_CUSTOM the caller's recurrenceType, number, mask and
 * week fields drive all of the date arithmetic below.
 */
public class TRecurrence implements Parcelable
{
    /**
     * Type codes stored in type. They double as indexes: setType maps code n to recurrenceTypes[n
     * - 1], and getValuesRecurrence uses the same numbers as map keys and as positions in the
     * label array, so renumbering a code has to be matched in both places.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DAILY = 1;
    public static final int TYPE_EVERY_WEEKDAY = 2;
    public static final int TYPE_WEEKLY = 3;
    public static final int TYPE_EVERY_2_WEEKS = 4;
    public static final int TYPE_MONTHLY_EVERY = 5;
    public static final int TYPE_MONTHLY_ONDAY = 6;
    public static final int TYPE_YEARLY = 7;
    public static final int TYPE_CUSTOM = 8;
    public static final int TYPE_YEARLY_EVERY = 9;
    /**
     * Occurrence count that a new preset rule starts with in the int constructor;
     * updateOccurrences also falls back to it for type codes its switch does not list, such as
     * TYPE_NONE.
     */
    private static final int OCCURRENCE_DEFAULT = 10;

    /**
     * Lookup from preset type code to RecurrenceType, indexed by type - 1: code 1 gives
     * RECURRENCE_DAILY, code 4 (every two weeks) gives RECURRENCE_WEEKLY, code 9 gives
     * RECURRENCE_YEARLY_2. setType returns early for TYPE_CUSTOM and never reads index 7; that
     * entry keeps index 8 aligned with code 9.
     */
    private static final RecurrenceType[] recurrenceTypes = {
            RecurrenceType.RECURRENCE_DAILY,
            RecurrenceType.RECURRENCE_WORKDAYS,
            RecurrenceType.RECURRENCE_WEEKLY,
            RecurrenceType.RECURRENCE_WEEKLY,
            RecurrenceType.RECURRENCE_MONTHLY_2,
            RecurrenceType.RECURRENCE_MONTHLY_1,
            RecurrenceType.RECURRENCE_YEARLY_1,
            RecurrenceType.RECURRENCE_YEARLY_1,
            RecurrenceType.RECURRENCE_YEARLY_2
    };

    /**
     * How a rule ends: after a count (occurrences), at a date (rangeEndDate) or never.
     * writeToParcel stores the ordinal, so reordering these constants changes how earlier parcels
     * are read back.
     */
    public enum RangeType
    {
        RANGE_OCCURRENCE,
        RANGE_END_DATE,
        RANGE_NO_END_DATE
    };

    /**
     * Pattern used when type is TYPE_CUSTOM. In incrementDate and updateEndTime,
     * RECURRENCE_MONTHLY_1 walks to the weekNumber-th weekDay of a month and RECURRENCE_MONTHLY_2
     * to day-of-month day; RECURRENCE_YEARLY_1 uses month and day, RECURRENCE_YEARLY_2 the weekday
     * form inside month. The ordinal is parceled too.
     */
    public enum RecurrenceType
    {
        RECURRENCE_DAILY,
        RECURRENCE_WEEKLY,
        RECURRENCE_MONTHLY_1,
        RECURRENCE_MONTHLY_2,
        RECURRENCE_YEARLY_1,
        RECURRENCE_YEARLY_2,
        RECURRENCE_WORKDAYS
    };

    //day numbers: Sunday is 1, Saturday is 7
    private int type;
    /**
     * Anchor of the rule. The int and Parcel constructors create their own calendar, the full
     * constructor and copy keep the caller's instance, and setStartTime stores a clone.
     */
    private GregorianCalendar startDate;
    private RecurrenceType recurrenceType;
    private int number;   //repeat every x days/weeks/...
    /**
     * Day of month, 1 to 31, that the day-of-month monthly and fixed-date yearly rules land on;
     * where the code steps into a shorter month it clamps this to that month's getActualMaximum.
     */
    private byte day;
    private byte weekMask;   //bitmask of week days, bit 0 is Sunday
    /**
     * Week of the month for the weekday-based monthly and yearly rules. The date code passes 5 to
     * Calendar as WEEK_OF_MONTH -1 instead of 5, and updateType resets the field to 0.
     */
    private byte weekNumber;
    /**
     * Target weekday with Monday as 1 through Saturday as 6 and Sunday as 7, unlike Calendar's
     * Sunday-first numbering; the date code converts it back with weekDay == 7 ? 1 : weekDay + 1.
     */
    private byte weekDay;
    /**
     * Month 1 to 12, one more than Calendar.MONTH; the date code subtracts 1 before setting it on
     * a calendar.
     */
    private byte month;
    private RangeType rangeType;
    /**
     * Number of occurrences including the first; toIcal writes it as COUNT, hasNext and
     * updateEndTime read it, and updateOccurrences recomputes it from the end date.
     */
    private int occurrences;
    /**
     * End of the range. setEndDate writes into this same instance rather than replacing it, so the
     * field must be non-null before setEndDate or updateEndTime runs.
     */
    private GregorianCalendar rangeEndDate;
    /**
     * Step size used instead of number when regenerate is set, for every custom pattern in
     * incrementDate except RECURRENCE_WORKDAYS; the full constructor stores 1 for values of 0 or
     * less.
     */
    private int regenerateNumber;
    /**
     * When true, incrementDate adds regenerateNumber whole days, weeks, months or years to the
     * given date for custom rules instead of following the weekday or day-of-month pattern.
     */
    private boolean regenerate;
    /**
     * iCal day codes indexed by Calendar.DAY_OF_WEEK - 1, so index 0 is Sunday, the same layout as
     * bit 0 of weekMask.
     */
    private final String[] dayAbbr = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * Builds a rule anchored on the current moment, with week, day and month fields taken from
     * today. For every type except TYPE_CUSTOM it then applies the preset through setType, sets a
     * count range of OCCURRENCE_DEFAULT and computes the end date. A TYPE_CUSTOM rule keeps number
     * at 0 and rangeType and recurrenceType null, and these must be set before writeToParcel,
     * which reads both ordinals.
     */
    public TRecurrence(int type)
    {
        startDate = new GregorianCalendar();
        this.type = type;
        if (type == TRecurrence.TYPE_EVERY_WEEKDAY)
        {
            // Bits 1 to 5, Monday through Friday, so isWeekDayCorrect reports whether today is a
            // workday.
            weekMask = 0b00111110;
        } else
        {
            // Only today's weekday: on a Wednesday DAY_OF_WEEK is 4, so the mask is 1 << 3, binary
            // 0001000.
            weekMask = (byte) (1 << (startDate.get(Calendar.DAY_OF_WEEK)-1));   //if day 1, weekMask = 00000001
        }
        weekNumber = (byte) startDate.get(GregorianCalendar.WEEK_OF_MONTH);
        day = (byte) startDate.get(GregorianCalendar.DAY_OF_MONTH);
        // Converts Calendar's Sunday-first numbering to the weekDay field's scheme: Tuesday (3)
        // becomes 2, Saturday (7) becomes 6, and Sunday (1) becomes 7.
        if (startDate.get(GregorianCalendar.DAY_OF_WEEK) != GregorianCalendar.SUNDAY)
        {
            weekDay = (byte) (startDate.get(GregorianCalendar.DAY_OF_WEEK)-1);
        }
        else
        {
            weekDay = 7;
        }
        month = (byte) (startDate.get(GregorianCalendar.MONTH)+1);

        rangeEndDate = new GregorianCalendar();
        regenerateNumber = 1;

        // occurrences has to be set before updateEndTime, which takes occurrences - 1 steps from
        // the start; with the default of 10 a daily rule ends nine days after today.
        if (type != TRecurrence.TYPE_CUSTOM)
        {
            setType(type);

            rangeType = RangeType.RANGE_OCCURRENCE;
            occurrences = OCCURRENCE_DEFAULT;
            updateEndTime();
        }
    }

    /**
     * Assigns every field as given, which is how copy builds its result. The two calendars are
     * kept by reference, not cloned.
     */
    public TRecurrence(int type, GregorianCalendar startTime, RecurrenceType recurrenceType, int number, byte day, byte weekMask, byte weekNumber, byte weekDay, byte month,  RangeType triRange, int triOccurrence, GregorianCalendar triEndDate,
                        int regenerateNumber,boolean regenerate)
    {
        this.type = type;
        this.startDate = startTime;
        this.recurrenceType = recurrenceType;
        this.number = number;
        this.day = day;
        this.weekMask = weekMask;
        this.weekNumber = weekNumber;
        this.weekDay = weekDay;
        this.month = month;
        this.rangeType = triRange;
        this.occurrences = triOccurrence;
        this.rangeEndDate = triEndDate;
        // A regenerate step below 1 is stored as 1, so incrementDate's regenerate branch never
        // adds zero or a negative amount.
        if (regenerateNumber <=0)
        {
            this.regenerateNumber = 1;
        }
        else
        {
            this.regenerateNumber = regenerateNumber;
        }

        this.regenerate = regenerate;
    }

    /**
     * Parses a stored rule string: CRecurrence interprets it against startDate and its toIcal text
     * is parsed by RRule, so the range kind, type code, start and end come from CRecurrence while
     * the interval and BY parts come from RRule. Parsing can throw the declared ParseException.
     */
    public TRecurrence(String r, GregorianCalendar startDate) throws ParseException
    {
        CRecurrence recurrence = new CRecurrence(r, startDate);
        RRule rrule = new RRule(recurrence.toIcal());

        // Copies the range kind across by constant name into RangeType; if no case matches,
        // rangeType stays null.
        switch (recurrence.getRange())
        {
            case RANGE_OCCURRENCE:
                rangeType = RangeType.RANGE_OCCURRENCE;
                break;
            case RANGE_END_DATE:
                rangeType = RangeType.RANGE_END_DATE;
                break;
            case RANGE_NO_END_DATE:
                rangeType = RangeType.RANGE_NO_END_DATE;
                break;
        }

        // Fallback for type codes the switch does not list, such as TYPE_NONE, and for custom
        // frequencies other than the four handled below.
        recurrenceType = RecurrenceType.RECURRENCE_DAILY;
        switch (recurrence.getType())
        {
            case TYPE_DAILY:
                recurrenceType = RecurrenceType.RECURRENCE_DAILY;
                break;
            case TYPE_EVERY_WEEKDAY:
                recurrenceType = RecurrenceType.RECURRENCE_WORKDAYS;
                break;
            case TYPE_WEEKLY:
                recurrenceType = RecurrenceType.RECURRENCE_WEEKLY;
                break;
            case TYPE_MONTHLY_EVERY:
                recurrenceType = RecurrenceType.RECURRENCE_MONTHLY_2;
                break;
            case TYPE_MONTHLY_ONDAY:
                recurrenceType = RecurrenceType.RECURRENCE_MONTHLY_1;
                break;
            case TYPE_YEARLY:
                recurrenceType = RecurrenceType.RECURRENCE_YEARLY_1;
                break;
            // For custom rules the pattern is read from the RRULE itself: FREQ picks the family
            // and the presence of BY parts picks the variant.
            case TYPE_CUSTOM:
                switch (rrule.getFreq())
                {
                    case DAILY:
                        recurrenceType = RecurrenceType.RECURRENCE_DAILY;
                        break;
                    case WEEKLY:
                        recurrenceType = RecurrenceType.RECURRENCE_WEEKLY;
                        break;
                    // Without BYMONTHDAY the monthly rule is taken as weekday-based (MONTHLY_1);
                    // with it, as day-of-month (MONTHLY_2).
                    case MONTHLY:
                        if (rrule.getByMonthDay().length == 0)
                        {
                            recurrenceType = RecurrenceType.RECURRENCE_MONTHLY_1;
                        }
                        else
                        {
                            recurrenceType = RecurrenceType.RECURRENCE_MONTHLY_2;
                        }
                        break;
                    // A yearly rule with BYDAY is weekday-in-month (YEARLY_2); without it, a fixed
                    // date (YEARLY_1).
                    case YEARLY:
                        if (rrule.getByDay().size() == 0)
                        {
                            recurrenceType = RecurrenceType.RECURRENCE_YEARLY_1;
                        }
                        else
                        {
                            recurrenceType = RecurrenceType.RECURRENCE_YEARLY_2;
                        }
                        break;
                }
                break;
            case TYPE_YEARLY_EVERY:
                recurrenceType = RecurrenceType.RECURRENCE_YEARLY_2;
                break;
        }

        // weekNumber, day and month each take the first value of their BY list when one is present
        // and otherwise fall back to the start date, so a rule without BY parts repeats on the
        // start date's own week, day and month.
        if (rrule.getByWeekNo().length == 0)
        {
            this.weekNumber = (byte) recurrence.getStartDate().get(Calendar.WEEK_OF_MONTH);
        }
        else
        {
            this.weekNumber = (byte) (rrule.getByWeekNo())[0];
        }

        //day: 1-31
        if (rrule.getByMonthDay().length == 0)
        {
            this.day = (byte) recurrence.getStartDate().get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            this.day = (byte) (rrule.getByMonthDay())[0];
        }

        //weekMask
        this.weekMask = 0;
        // Rebuilds the mask from zero. With no BYDAY only the start weekday's bit is set;
        // otherwise one bit per listed day is set, using jsDayNum with Sunday as 0 as the bit
        // index, which matches the Sunday-bit-0 layout of weekMask.
        if (rrule.getByDay().size() == 0)
        {
            if (recurrence.getStartDate().get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            {
                this.weekDay = (byte) (recurrence.getStartDate().get(Calendar.DAY_OF_WEEK)-1);
            }
            else
            {
                this.weekDay = 7;
            }

            this.weekMask |= (1 << (recurrence.getStartDate().get(Calendar.DAY_OF_WEEK) - 1));
        }
        else
        {
            // weekDay is taken from the first BYDAY entry, with 0 (Sunday) stored as 7 to fit the
            // Monday-is-1 numbering.
            if ((rrule.getByDay().get(0)).wday.jsDayNum != 0)
            {
                this.weekDay = (byte) (rrule.getByDay().get(0)).wday.jsDayNum;
            }
            else
            {
                this.weekDay = 7;
            }

            for (WeekdayNum weekday : rrule.getByDay())
            {
            	int weekdayInt = weekday.wday.jsDayNum;
            	
                this.weekMask |= 1 << weekdayInt;
            }

            // A mask of exactly Monday through Friday (bits 1 to 5, value 62) turns the pattern
            // into RECURRENCE_WORKDAYS, overriding whatever the type switch chose.
            if (weekMask == 62)
            {
                recurrenceType = RecurrenceType.RECURRENCE_WORKDAYS;
            }
        }

        //month: 1-12
        if (rrule.getByMonth().length == 0)
        {
            this.month = (byte) (recurrence.getStartDate().get(Calendar.MONTH)+1);
        }
        else
        {
            this.month = (byte) (rrule.getByMonth())[0];
        }

        // type and startDate come from CRecurrence and number from the RRULE INTERVAL; regenerate
        // settings are not part of the rule string, so they reset to 1 and false below.
        this.type = recurrence.getType();
        this.startDate = recurrence.getStartDate();
        this.number = rrule.getInterval();
        
        this.occurrences = recurrence.getOccurrences();
        this.rangeEndDate = recurrence.getEndDate();
        
        this.regenerateNumber = 1;
        this.regenerate = false;
    }

    /**
     * Builds a new rule with the same field values. startDate and rangeEndDate are passed as
     * references, so the copy and the source share those calendars: setEndDate on either changes
     * the other's end date, while setStartTime replaces only its own start.
     */
    public static TRecurrence copy(TRecurrence recurrence)
    {
        return new TRecurrence(recurrence.type, recurrence.startDate, recurrence.recurrenceType, recurrence.number, recurrence.day, recurrence.weekMask, recurrence.weekNumber, recurrence.weekDay, recurrence.month,  recurrence.rangeType, recurrence.occurrences, recurrence.rangeEndDate,
                recurrence.regenerateNumber,recurrence.regenerate);
    }

    /**
     * Returns the ;BYDAY= fragment for weekMask with days in Sunday-first order; a mask of
     * 0b0001010 (Monday and Wednesday) gives ";BYDAY=MO,WE". A mask that is not above 0 gives an
     * empty string, so the rule then carries no BYDAY part.
     */
    private String getIcalWeekMask()
    {
        StringBuilder mask = new StringBuilder();

        if (this.weekMask > 0)
        {
            // first becomes true once any day code is written and decides whether the next code
            // needs a leading comma.
            boolean first = false;

            mask.append(";BYDAY=");
            if ((this.weekMask & 0b00000001) > 0)
            {
                mask.append("SU");
                first = true;
            }

            if ((this.weekMask & 0b00000010) > 0)
            {
                if (first)
                {
                    mask.append(",");
                }
                mask.append("MO");
                first = true;
            }

            if ((this.weekMask & 0b00000100) > 0)
            {
                if (first)
                {
                    mask.append(",");
                }
                mask.append("TU");
                first = true;
            }

            if ((this.weekMask & 0b00001000) > 0)
            {
                if (first)
                {
                    mask.append(",");
                }
                mask.append("WE");
                first = true;
            }

            if ((this.weekMask & 0b00010000) > 0)
            {
                if (first)
                {
                    mask.append(",");
                }
                mask.append("TH");
                first = true;
            }

            if ((this.weekMask & 0b00100000) > 0)
            {
                if (first)
                {
                    mask.append(",");
                }
                mask.append("FR");
                first = true;
            }

            if ((this.weekMask & 0b01000000) > 0)
            {
                if (first)
                {
                    mask.append(",");
                }
                mask.append("SA");
            }
        }

        return mask.toString();
    }

    /**
     * Counts occurrences of a custom weekly rule, every numberOfWeeks weeks on the days in
     * weekMask, that follow the first one and fall on or before endTime; updateOccurrences adds 1
     * for the first. It works on a clone, so startDate is not changed, and each loop step moves
     * the way the custom weekly branch of incrementDate does.
     */
    public static int getSuitableDaysBetweenTwoDates(GregorianCalendar startDate, GregorianCalendar endTime, int numberOfWeeks, byte weekMask, Boolean weekDayCorrect)
    {
        Boolean then = false;
        GregorianCalendar calendar = (GregorianCalendar) startDate.clone();
        int days = 0;
        int counter = 0;

        // days is the number of weekdays set in the mask; a single-day mask takes a different
        // stepping path below.
        for (int i = 0; i < 7; i++)
        {
            if (((weekMask >> i) & 1) == 1)
            {
                days++;
            }
        }
        
        // When the start weekday is not in the mask, the calendar is first moved onto a masked day
        // so counting starts from a real occurrence; a null weekDayCorrect, meaning an empty mask,
        // skips this.
        if (weekDayCorrect != null && !weekDayCorrect)
        {
	        if (days == 1)
	        {
	            for (counter = calendar.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++)
	            {
	                if ((weekMask & (1 << counter)) > 0)
	                {
	                    calendar.add(GregorianCalendar.DAY_OF_YEAR, counter - calendar.get(GregorianCalendar.DAY_OF_WEEK) + 1);
	                    then = true;
	                    break;
	                }
	            }
	            if (!then)
	            {
	                for (counter = 1; counter < calendar.get(GregorianCalendar.DAY_OF_WEEK); counter++)
	                {
	                    if ((weekMask & (1 << (counter-1))) > 0)
	                    {
	                        calendar.add(GregorianCalendar.DAY_OF_YEAR, (7 - calendar.get(GregorianCalendar.DAY_OF_WEEK) + counter + 1));
	                        break;
	                    }
	                }
	            }
	        }
	        else
	        {
	            // Looks for a masked day later in the same week by testing bit counter, which is
	            // the day after DAY_OF_WEEK counter. From a Monday (2) with Wednesday masked,
	            // counter 2 tests Tuesday and counter 3 finds Wednesday, adding 3 - 2 + 1 = 2
	            // days. If nothing is found through Saturday, the next loop wraps to the earliest
	            // masked day of the following week.
	            for (counter = calendar.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++)
	            {
	                if ((weekMask & (1 << counter)) > 0)
	                {
	                    calendar.add(GregorianCalendar.DAY_OF_YEAR, counter - calendar.get(GregorianCalendar.DAY_OF_WEEK)+1);
	                    then = true;
	                    break;
	                }
	            }
	            if (!then)
	            {
	                for (counter = 1; counter < calendar.get(GregorianCalendar.DAY_OF_WEEK); counter++)
	                {
	                    if ((weekMask & (1 << (counter-1))) > 0)
	                    {
	                        calendar.add(GregorianCalendar.DAY_OF_YEAR, (7 - calendar.get(GregorianCalendar.DAY_OF_WEEK)+counter));
	                        break;
	                    }
	                }
	            }
	        }
        }

        int count = 0;
        // Each pass moves to the next occurrence and counts it only if it is still within endTime,
        // so the final step that overshoots ends the loop without being counted.
        while (calendar.compareTo(endTime) <= 0)
        {
            then = false;
            if(days==1)
            {
                // Single-day mask: when the calendar is on that day it jumps numberOfWeeks whole
                // weeks, 14 days for an interval of 2; when it is on an earlier day of the week it
                // moves forward to the masked day.
                for (counter = calendar.get(GregorianCalendar.DAY_OF_WEEK); counter <= 7; counter++)
                {
                    if ((weekMask & (1 << (counter-1))) > 0)
                    {
                        if(counter==calendar.get(GregorianCalendar.DAY_OF_WEEK))
                        {
                            calendar.add(GregorianCalendar.DAY_OF_YEAR, 7 * numberOfWeeks);
                        }
                        else
                        {
                            calendar.add(GregorianCalendar.DAY_OF_YEAR, counter - calendar.get(GregorianCalendar.DAY_OF_WEEK));
                        }
                        then = true;
                        break;
                    }
                }
                if (!then)
                {
                    for (counter = 1; counter < calendar.get(GregorianCalendar.DAY_OF_WEEK); counter++)
                    {
                        if ((weekMask & (1 << (counter-1))) > 0)
                        {
                            calendar.add(GregorianCalendar.DAY_OF_YEAR, (7 * numberOfWeeks - calendar.get(GregorianCalendar.DAY_OF_WEEK) + counter + 1));
                            break;
                        }
                    }
                }
            }
            else
            {
                // Several masked days: move to the next masked day in the same week or, when none
                // remains through Saturday, wrap to the first masked day numberOfWeeks weeks on.
                // With Monday and Wednesday masked and an interval of 1, from a Wednesday (4)
                // Monday is found at counter 2 and 7 - 4 + 2 = 5 days are added; with an interval
                // of 2 it adds 12.
                for (counter = calendar.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++)
                {
                    if ((weekMask & (1 << counter)) > 0)
                    {
                        calendar.add(GregorianCalendar.DAY_OF_YEAR, counter - calendar.get(GregorianCalendar.DAY_OF_WEEK)+1);
                        then = true;
                        break;
                    }
                }
                if (!then)
                {
                    for (counter = 1; counter < calendar.get(GregorianCalendar.DAY_OF_WEEK); counter++)
                    {
                        if ((weekMask & (1 << (counter-1))) > 0)
                        {
                            calendar.add(GregorianCalendar.DAY_OF_YEAR, (7 * numberOfWeeks - calendar.get(GregorianCalendar.DAY_OF_WEEK)+counter));
                            break;
                        }
                    }
                }
            }

            if (calendar.compareTo(endTime) <= 0)
            {
                count++;
            }
        }

        return count;
    }

    /**
     * Builds the labels keyed by type code. LinkedHashMap keeps insertion order and 9 is put
     * before 8, so iteration gives codes 0 to 7, then 9, with TYPE_CUSTOM last; that label gets an
     * ellipsis character appended.
     */
    public static LinkedHashMap<Integer, String> getValuesRecurrence(Context context, GregorianCalendar startDate)
    {
        String[] arrayRecurrence = getValuesRecurrence(context, R.array.todo_recurrence_labels, startDate);

        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();

        map.put(0, arrayRecurrence[0]);
        map.put(1, arrayRecurrence[1]);
        map.put(2, arrayRecurrence[2]);
        map.put(3, arrayRecurrence[3]);
        map.put(4, arrayRecurrence[4]);
        map.put(5, arrayRecurrence[5]);
        map.put(6, arrayRecurrence[6]);
        map.put(7, arrayRecurrence[7]);
        map.put(9, arrayRecurrence[9]);
        map.put(8, arrayRecurrence[8] + "\u2026");

        return map;
    }

    /**
     * Loads the string array id and fills the format placeholders of entries 3 to 7 and 9 from
     * startDate; entries 0 to 2 and 8 come back as stored. Positions match the type codes, so the
     * array needs at least ten entries in that order.
     */
    public static String[] getValuesRecurrence(Context context, int id, GregorianCalendar startDate)
    {
        //values
        String[] ordinals = context.getResources().getStringArray(R.array.week_ordinals);
        String[] weekdays = context.getResources().getStringArray(R.array.day_names_short);
        String[] shortweekdays = context.getResources().getStringArray(R.array.day_names_long);
        String[] monthName = context.getResources().getStringArray(R.array.month_names_short);

        String[] arrayRecurrence = context.getResources().getStringArray(id);

        // The weekly and two-weekly labels name the start date's weekday, looked up at DAY_OF_WEEK
        // - 1 with Sunday at 0.
        arrayRecurrence[3] = String.format(arrayRecurrence[3], weekdays[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
        arrayRecurrence[4] = String.format(arrayRecurrence[4], weekdays[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
        // A fifth week of the month is shown with the recurrence_last_ordinal string; weeks 1 to 4
        // look up week_ordinals at WEEK_OF_MONTH - 1.
        if(startDate.get(GregorianCalendar.WEEK_OF_MONTH)==5)
        {
            arrayRecurrence[5] = String.format(arrayRecurrence[5], context.getResources().getString(R.string.recurrence_last_ordinal), shortweekdays[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
        }
        else
        {
            arrayRecurrence[5] = String.format(arrayRecurrence[5], ordinals[startDate.get(GregorianCalendar.WEEK_OF_MONTH)-1], shortweekdays[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
        }
        // The monthly day label is formatted with the day number as an int, so its template needs
        // a %d.
        arrayRecurrence[6] = String.format(arrayRecurrence[6], startDate.get(GregorianCalendar.DAY_OF_MONTH));
        // Localized templates may put the month before or after the day; whichever of %s (month
        // name) and %d (day number) comes first decides the argument order, so "%s %d" receives
        // month then day and "%d %s" day then month.
        if(arrayRecurrence[7].indexOf("%s")<arrayRecurrence[7].indexOf("%d"))
        {
            arrayRecurrence[7] = String.format(arrayRecurrence[7], monthName[startDate.get(GregorianCalendar.MONTH)], startDate.get(GregorianCalendar.DAY_OF_MONTH));
        }
        else
        {
            arrayRecurrence[7] = String.format(arrayRecurrence[7], startDate.get(GregorianCalendar.DAY_OF_MONTH), monthName[startDate.get(GregorianCalendar.MONTH)]);
        }
        // Same last-week choice as entry 5, with the month name added as a third argument for the
        // yearly weekday label.
        if(startDate.get(GregorianCalendar.WEEK_OF_MONTH)==5)
        {
            arrayRecurrence[9] = String.format(arrayRecurrence[9], context.getResources().getString(R.string.recurrence_last_ordinal), shortweekdays[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1], monthName[startDate.get(GregorianCalendar.MONTH)]);
        }
        else
        {
            arrayRecurrence[9] = String.format(arrayRecurrence[9], ordinals[startDate.get(GregorianCalendar.WEEK_OF_MONTH)-1], shortweekdays[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1], monthName[startDate.get(GregorianCalendar.MONTH)]);
        }
        arrayRecurrence[9] = String.format(arrayRecurrence[9], ordinals[startDate.get(GregorianCalendar.WEEK_OF_MONTH)-1], shortweekdays[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1], monthName[startDate.get(GregorianCalendar.MONTH)]);

        return arrayRecurrence;
    }

    /**
     * Counts workdays after startDate up to endTime by arithmetic rather than stepping. Both
     * arguments are changed in place, each moved back to the Saturday before its week, so callers
     * pass copies, as updateOccurrences does.
     */
    public static int getWeekDaysBetweenTwoDates(GregorianCalendar startDate, GregorianCalendar endTime)//without sunday and saturday
    {
        int startMinus = startDate.get(GregorianCalendar.DAY_OF_WEEK);
        // Subtracting DAY_OF_WEEK days lands on the previous Saturday (a Sunday, 1, goes back one
        // day); startMinus and endMinus keep the weekday offsets removed here so they can be added
        // back.
        startDate.add(GregorianCalendar.DATE, -startDate.get(GregorianCalendar.DAY_OF_WEEK));
        int endMinus = endTime.get(GregorianCalendar.DAY_OF_WEEK);
        endTime.add(GregorianCalendar.DATE, -endTime.get(GregorianCalendar.DAY_OF_WEEK));

        // Whole days between the two Saturdays, truncated by the integer division.
        int days = (int) ((endTime.getTimeInMillis() - startDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        // Five of every seven days are workdays, then the offsets are restored. Monday (2) to
        // Friday (6) of one week: days is 0, giving 0 - 0 - 2 + 6 = 4, Tuesday through Friday.
        // Monday to the next Monday: days is 7, giving 7 - 2 - 2 + 2 = 5.
        int numberOfDaysBruteForce = days - (2 * days) / 7 - startMinus + endMinus;

        return numberOfDaysBruteForce;
    }

    /**
     * Counts further occurrences of a workday rule repeating every numberOfWeeks weeks by stepping
     * a clone of startDate up to endTime. The start itself is not counted and a step past endTime
     * ends the loop uncounted; updateOccurrences adds 1 for the start.
     */
    public static int getWeekDaysBetweenTwoDates(GregorianCalendar startDate, GregorianCalendar endTime, int numberOfWeeks)//without sunday and saturday
    {
        GregorianCalendar calendar = (GregorianCalendar) startDate.clone();
        int counter = 0;

        // A weekend start is first moved to Monday: Sunday adds 1, Saturday adds 2.
        if (startDate.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY)
        {
            calendar.add(GregorianCalendar.DATE, 1);
        }
        else if (calendar.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY)
        {
            calendar.add(GregorianCalendar.DATE, 2);
        }
        while (calendar.compareTo(endTime) <= 0)
        {
            // Sunday to Thursday (DAY_OF_WEEK below 6) step to the next day and Friday jumps to
            // Monday numberOfWeeks weeks later. With an interval of 1, a Monday start and a Friday
            // end, the steps land on Tuesday, Wednesday, Thursday and Friday, giving 4; with an
            // interval of 2 a Friday adds 3 + 7 = 10 days.
            if (calendar.get(GregorianCalendar.DAY_OF_WEEK) < 6)
            {
                calendar.add(GregorianCalendar.DATE, 1);
            }
            else if (calendar.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY)
            {
                calendar.add(GregorianCalendar.DATE, 3 + 7 * (numberOfWeeks - 1));
            }
            else if (calendar.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY)
            {
                calendar.add(GregorianCalendar.DATE, 2);
            }

            if (calendar.compareTo(endTime) <= 0)
            {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Same as the three-argument form with excludeTalarm false.
     */
    public static GregorianCalendar incrementDate(GregorianCalendar nextDay, TRecurrence recurrence)
    {
        return incrementDate(nextDay, recurrence, false);
    }

    /**
     * Returns the occurrence after nextDay under recurrence, built on a clone so nextDay itself is
     * not moved. For the fixed-date and weekday-in-month kinds it first finds the rule's
     * occurrence at or after nextDay in the current period, then advances one interval from that
     * base, so a nextDay off the pattern is snapped onto it. excludeTalarm only affects
     * TYPE_MONTHLY_ONDAY.
     */
    public static GregorianCalendar incrementDate(GregorianCalendar nextDay, TRecurrence recurrence, boolean excludeTalarm)
    {
        GregorianCalendar day = (GregorianCalendar) nextDay.clone();
        nextDay.get(Calendar.DAY_OF_MONTH);

        // Whether the rule's start date, not nextDay, is on a masked weekday; null when there is
        // no start or no mask. A false value adds an alignment step in the weekly and workday
        // branches.
        Boolean weekDayCorrect = recurrence.isWeekDayCorrect();

        switch (recurrence.getType()) {
            case TRecurrence.TYPE_DAILY:
                day.add(GregorianCalendar.DAY_OF_YEAR, 1);
                break;
            case TRecurrence.TYPE_EVERY_WEEKDAY:
                // One workday step, or two when the start date is not a workday. Sunday to
                // Thursday add a day, Friday adds 3 to reach Monday, Saturday adds 2. From a
                // Friday one step gives Monday; with two steps a Saturday gives Monday and then
                // Tuesday.
                for (int i = 0; i < (weekDayCorrect ? 1 : 2); i++)
                {
                    if (day.get(GregorianCalendar.DAY_OF_WEEK) < 6)
                    {
                        day.add(GregorianCalendar.DAY_OF_YEAR, 1);
                    }
                    else if (day.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY)
                    {
                        day.add(GregorianCalendar.DAY_OF_YEAR, 3);
                    }
                    else if (day.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY)
                    {
                        day.add(GregorianCalendar.DAY_OF_YEAR, 2);
                    }
                }
                break;
            case TRecurrence.TYPE_WEEKLY:
                // When the start weekday is not in the mask, first walks day by day to the next
                // masked weekday and then adds a week. For a rule started on a Thursday with only
                // Monday masked, a Thursday nextDay moves to Monday and then to the Monday a week
                // later.
                if((weekDayCorrect != null && !weekDayCorrect) && recurrence.getWeekMask() != 0)
                {
                    int startDay = day.get(GregorianCalendar.DAY_OF_WEEK);
                    while (((byte) (1 << ((byte)(startDay-1))) & recurrence.getWeekMask()) == 0)
                    {
                        day.add(GregorianCalendar.DAY_OF_MONTH, 1);
                        startDay = day.get(GregorianCalendar.DAY_OF_WEEK);
                    }
                }
                day.add(GregorianCalendar.DATE, 7);
                break;
            // Same alignment as the weekly case, followed by a two-week step.
            case TRecurrence.TYPE_EVERY_2_WEEKS:
                if((weekDayCorrect != null && !weekDayCorrect) && recurrence.getWeekMask() != 0)
                {
                    int startDay = day.get(GregorianCalendar.DAY_OF_WEEK);
                    while (((byte) (1 << ((byte)(startDay-1))) & recurrence.getWeekMask()) == 0)
                    {
                        day.add(GregorianCalendar.DAY_OF_MONTH, 1);
                        startDay = day.get(GregorianCalendar.DAY_OF_WEEK);
                    }
                }
                day.add(GregorianCalendar.DATE, 14);
                break;
            // Weekday-in-month rule: finds the weekNumber-th weekDay of nextDay's month as a
            // candidate, moves the candidate to the next month when it lies before nextDay, and
            // then advances one month from it.
            case TRecurrence.TYPE_MONTHLY_EVERY:
                GregorianCalendar oldDay = (GregorianCalendar) day.clone();
                int monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                // Setting DAY_OF_WEEK keeps the calendar's current week, so the target weekday can
                // fall into the neighbouring month; the two checks shift it one week back into the
                // month it started in.
                oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp) {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                } else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp) {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                // Week 5 is handed to Calendar as WEEK_OF_MONTH -1 rather than 5; weeks 1 to 4 are
                // set as they are.
                if (recurrence.getWeekNumber() == 5)
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                }

                // If nextDay is not itself the candidate, a candidate before nextDay is rebuilt
                // with the same weekday and week in the following month, and the candidate becomes
                // the base, so the final step starts from a date built from the pattern rather
                // than from nextDay.
                if (!day.equals(oldDay))
                {
                    if (oldDay.before(day))
                    {
                        oldDay.add(GregorianCalendar.MONTH, 1);
                        monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                        oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                        if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (recurrence.getWeekNumber() == 5)
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                        }
                    }
                    day = (GregorianCalendar) oldDay.clone();
                }
                // The actual step: one month on from the base, followed by the same weekday,
                // month-border and week-number fixes as above.
                day.add(GregorianCalendar.MONTH, 1);
                monthIntervalTemp = day.get(GregorianCalendar.MONTH);
                day.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                if (day.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                {
                    day.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                }
                else if (day.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                {
                    day.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                if (recurrence.getWeekNumber() == 5)
                {
                    day.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    day.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                }

                break;
            // Day-of-month rule: the base is recurrence.day in nextDay's month, or in the next
            // month, clamped to its length, when nextDay is already past it; the result is one
            // month later, clamped again, so day 31 from a 31 January base gives the last day of
            // February.
            case TRecurrence.TYPE_MONTHLY_ONDAY:
                oldDay = (GregorianCalendar) day.clone();
                oldDay.set(GregorianCalendar.DAY_OF_MONTH, recurrence.day);
                if (!day.equals(oldDay)) {//if set a month date//not equal
                    if (day.after(oldDay)) {//next month
                        oldDay.add(GregorianCalendar.MONTH, 1);
                        // When nextDay is past the rule day, timeDiff is negative and the base
                        // lands that many days after the rule day: rule day 10 and nextDay on the
                        // 12th give timeDiff -2 and a base on the 12th of the next month.
                        int timeDiff = recurrence.day - nextDay.get(GregorianCalendar.DATE);

                        if (excludeTalarm)
                            oldDay.set(GregorianCalendar.DATE, Math.min(recurrence.day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)) - timeDiff);
                        else
                            oldDay.set(GregorianCalendar.DATE, Math.min(recurrence.day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));

                    }
                    day = (GregorianCalendar) oldDay.clone();
                }
                day.add(GregorianCalendar.MONTH, 1);
                // With excludeTalarm the result keeps nextDay's offset from the rule day. Rule day
                // 15 and nextDay on the 13th: timeDiff is 2, the base is the 15th, and the result
                // is the 13th of the next month instead of the 15th.
                int timeDiff = recurrence.day - nextDay.get(GregorianCalendar.DATE);
                if (excludeTalarm)
                    day.set(GregorianCalendar.DATE, Math.min(recurrence.day, day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)) - timeDiff);
                else
                    day.set(GregorianCalendar.DATE, Math.min(recurrence.day, day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                break;
            // Fixed-date yearly rule: the base is month and day in nextDay's year, or in the next
            // year, clamped, when nextDay is past it; the result is one year after the base. month
            // is stored 1 to 12, hence month - 1.
            case TRecurrence.TYPE_YEARLY:
                oldDay = (GregorianCalendar) day.clone();
                oldDay.set(GregorianCalendar.MONTH, recurrence.month - 1);
                oldDay.set(GregorianCalendar.DAY_OF_MONTH, recurrence.day);
                if (!day.equals(oldDay)) {//if set a month day and month
                    if (day.after(oldDay)) {//next year
                        oldDay.add(GregorianCalendar.YEAR, 1);
                        oldDay.set(GregorianCalendar.DAY_OF_MONTH, Math.min(recurrence.day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                    }
                    day = (GregorianCalendar) oldDay.clone();
                }
                day.add(GregorianCalendar.YEAR, 1);
                day.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day.get(GregorianCalendar.DATE), day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                break;
            // Custom rules branch on recurrenceType and use number as the interval; regenerate
            // replaces the pattern with a plain step of regenerateNumber units from nextDay in
            // every pattern except RECURRENCE_WORKDAYS.
            case TRecurrence.TYPE_CUSTOM:
                switch (recurrence.recurrenceType)
                {
                    case RECURRENCE_DAILY:
                        if(recurrence.isRegenerate())
                        {
                            day.add(GregorianCalendar.DATE, recurrence.getRegenerateNumber());
                        }
                        else
                        {
                            day.add(GregorianCalendar.DATE, recurrence.getNumber());
                        }
                        break;
                    case RECURRENCE_WEEKLY:
                        if(recurrence.isRegenerate())
                        {
                            day.add(GregorianCalendar.WEEK_OF_YEAR, recurrence.getRegenerateNumber());
                        }
                        else
                        {
                            // Custom weekly stepping makes the same moves that
                            // getSuitableDaysBetweenTwoDates makes per occurrence: align onto a
                            // masked day when the start date is off the mask, then take one step
                            // of number weeks.
                            Boolean then = false;
                            int days = 0;
                            int counter = 0;
                            for (int i = 0; i < 7; i++) {
                                if (((recurrence.getWeekMask() >> i) & 1) == 1) {
                                    days++;
                                }
                            }
                            if ((weekDayCorrect != null && !weekDayCorrect) && recurrence.getWeekMask() != 0)
                            {
                                if (days == 1) {
                                    for (counter = day.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++) {
                                        if ((recurrence.getWeekMask() & (1 << counter)) > 0) {
                                            day.add(GregorianCalendar.DAY_OF_MONTH, counter - day.get(GregorianCalendar.DAY_OF_WEEK) + 1);
                                            then = true;
                                            break;
                                        }
                                    }
                                    if (!then) {
                                        for (counter = 1; counter < day.get(GregorianCalendar.DAY_OF_WEEK); counter++) {
                                            if ((recurrence.getWeekMask() & (1 << (counter - 1))) > 0) {
                                                day.add(GregorianCalendar.DAY_OF_MONTH, (7 - day.get(GregorianCalendar.DAY_OF_WEEK) + counter + 1));
                                                then = true;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    for (counter = day.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++) {
                                        if ((recurrence.getWeekMask() & (1 << counter)) > 0) {
                                            day.add(GregorianCalendar.DAY_OF_MONTH, counter - day.get(GregorianCalendar.DAY_OF_WEEK) + 1);
                                            then = true;
                                            break;
                                        }
                                    }
                                    if (!then) {
                                        for (counter = 1; counter < day.get(GregorianCalendar.DAY_OF_WEEK); counter++) {
                                            if ((recurrence.getWeekMask() & (1 << (counter - 1))) > 0) {
                                                day.add(GregorianCalendar.DAY_OF_MONTH, (7 - day.get(GregorianCalendar.DAY_OF_WEEK) + counter));
                                                then = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // One step: a single masked day jumps number weeks when nextDay is on
                            // it; several masked days move to the next one in the week, wrapping
                            // to the first masked day number weeks on.
                            if (days == 1) {
                                then = false;
                                for (counter = day.get(GregorianCalendar.DAY_OF_WEEK); counter <= 7; counter++) {
                                    if ((recurrence.getWeekMask() & (1 << (counter - 1))) > 0) {
                                        if (counter == day.get(GregorianCalendar.DAY_OF_WEEK)) {
                                            day.add(GregorianCalendar.DAY_OF_YEAR, 7 * recurrence.getNumber());
                                        } else {
                                            day.add(GregorianCalendar.DAY_OF_YEAR, counter - day.get(GregorianCalendar.DAY_OF_WEEK));
                                        }
                                        then = true;
                                        break;
                                    }
                                }
                                if (!then) {
                                    for (counter = 1; counter < day.get(GregorianCalendar.DAY_OF_WEEK); counter++) {
                                        if ((recurrence.getWeekMask() & (1 << (counter - 1))) > 0) {
                                            day.add(GregorianCalendar.DAY_OF_YEAR, (7 * recurrence.getNumber() - day.get(GregorianCalendar.DAY_OF_WEEK) + counter + 1));
                                            break;
                                        }
                                    }
                                }
                            } else {
                                then = false;
                                for (counter = day.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++) {
                                    if ((recurrence.getWeekMask() & (1 << counter)) > 0) {
                                        day.add(GregorianCalendar.DAY_OF_YEAR, counter - day.get(GregorianCalendar.DAY_OF_WEEK) + 1);
                                        then = true;
                                        break;
                                    }
                                }
                                if (!then) {
                                    for (counter = 1; counter < day.get(GregorianCalendar.DAY_OF_WEEK); counter++) {
                                        if ((recurrence.getWeekMask() & (1 << (counter - 1))) > 0) {
                                            day.add(GregorianCalendar.DAY_OF_YEAR, (7 * recurrence.getNumber() - day.get(GregorianCalendar.DAY_OF_WEEK) + counter));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    // When the start is not a workday an extra workday step is taken first. The
                    // main step then moves one workday, with Friday jumping to Monday number weeks
                    // later: 3 + 7 = 10 days for an interval of 2.
                    case RECURRENCE_WORKDAYS:
                        if (weekDayCorrect != null && !weekDayCorrect)
                        {
                            if (day.get(GregorianCalendar.DAY_OF_WEEK) < 6)
                            {
                                day.add(GregorianCalendar.DAY_OF_YEAR, 1);
                            }
                            else if (day.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY)
                            {
                                day.add(GregorianCalendar.DAY_OF_YEAR, 3);
                            }
                            else if (day.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY)
                            {
                                day.add(GregorianCalendar.DAY_OF_YEAR, 2);
                            }
                        }
                        if (day.get(GregorianCalendar.DAY_OF_WEEK) < 6)
                        {
                            day.add(GregorianCalendar.DATE, 1);
                        }
                        else if (day.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.FRIDAY)
                        {
                            day.add(GregorianCalendar.DATE, 3 + 7 * (recurrence.getNumber() - 1));
                        }
                        else if (day.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY)
                        {
                            day.add(GregorianCalendar.DATE, 2);
                        }
                        break;
                    // Weekday-in-month with an interval: the same candidate search as
                    // TYPE_MONTHLY_EVERY, then number months instead of one.
                    case RECURRENCE_MONTHLY_1:
                        if(recurrence.isRegenerate())
                        {
                            day.add(GregorianCalendar.MONTH, recurrence.getRegenerateNumber());
                        }
                        else
                        {
                            oldDay = (GregorianCalendar) day.clone();
                            monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                            oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                            if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp) {
                                oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                            } else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp) {
                                oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            if (recurrence.getWeekNumber() == 5)
                            {
                                oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            else
                            {
                                oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                            }

                            if (!day.equals(oldDay))
                            {
                                if (oldDay.before(day))
                                {
                                    oldDay.add(GregorianCalendar.MONTH, 1);
                                    monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                                    oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                                    if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                                    {
                                        oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                                    }
                                    else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                                    {
                                        oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                                    }
                                    if (recurrence.getWeekNumber() == 5)
                                    {
                                        oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                                    }
                                    else
                                    {
                                        oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                                    }
                                }
                                day = (GregorianCalendar) oldDay.clone();
                            }
                            day.add(GregorianCalendar.MONTH, recurrence.getNumber());
                            monthIntervalTemp = day.get(GregorianCalendar.MONTH);
                            day.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                            if (day.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                            {
                                day.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                            }
                            else if (day.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                            {
                                day.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            if (recurrence.getWeekNumber() == 5)
                            {
                                day.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            else
                            {
                                day.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                            }
                        }
                        break;
                    // Day-of-month with an interval: the base is found as for TYPE_MONTHLY_ONDAY
                    // without the excludeTalarm offset, then number months are added and the day
                    // clamped; day 31 with an interval of 3 from a 31 January base gives 30 April.
                    case RECURRENCE_MONTHLY_2:
                        if(recurrence.isRegenerate())
                        {
                            day.add(GregorianCalendar.MONTH, recurrence.getRegenerateNumber());
                        }
                        else
                        {
                            oldDay = (GregorianCalendar) day.clone();
                            oldDay.set(GregorianCalendar.DAY_OF_MONTH, recurrence.day);
                            if (!day.equals(oldDay)) {//if set a month date//not equal
                                if (day.after(oldDay)) {//next month
                                    oldDay.add(GregorianCalendar.MONTH, 1);
                                    oldDay.set(GregorianCalendar.DATE, Math.min(recurrence.day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                                }
                                day = (GregorianCalendar) oldDay.clone();
                            }
                            day.add(GregorianCalendar.MONTH, recurrence.getNumber());

                            day.set(GregorianCalendar.DATE, Math.min(recurrence.day, day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                        }
                        break;
                    // Fixed month and day every number years, with the base found as in
                    // TYPE_YEARLY.
                    case RECURRENCE_YEARLY_1:
                        if(recurrence.isRegenerate())
                        {
                            day.add(GregorianCalendar.YEAR, recurrence.getRegenerateNumber());
                        }
                        else
                        {
                            oldDay = (GregorianCalendar) day.clone();
                            oldDay.set(GregorianCalendar.MONTH, recurrence.month - 1);
                            oldDay.set(GregorianCalendar.DAY_OF_MONTH, recurrence.day);
                            if (!day.equals(oldDay))
                            {//if set a month day and month
                                if (day.after(oldDay))
                                {//next year
                                    oldDay.add(GregorianCalendar.YEAR, 1);
                                    oldDay.set(GregorianCalendar.DAY_OF_MONTH, Math.min(recurrence.day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                                }
                                day = (GregorianCalendar) oldDay.clone();
                            }
                            day.add(GregorianCalendar.YEAR, recurrence.getNumber());
                            day.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day.get(GregorianCalendar.DATE), day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                        }
                        break;
                    // Weekday-in-month of the rule's month every number years; the candidate is
                    // first placed in month, and a candidate before nextDay moves to the next year
                    // before the step.
                    case RECURRENCE_YEARLY_2:
                        if(recurrence.isRegenerate())
                        {
                            day.add(GregorianCalendar.YEAR, recurrence.getRegenerateNumber());
                        }
                        else
                        {
                            oldDay = (GregorianCalendar) day.clone();
                            oldDay.set(GregorianCalendar.MONTH, recurrence.month - 1);
                            monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                            oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                            if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp) {
                                oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                            } else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp) {
                                oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            if (recurrence.getWeekNumber() == 5)
                            {
                                oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            else
                            {
                                oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                            }

                            if (!day.equals(oldDay))
                            {
                                if (oldDay.before(day))
                                {
                                    oldDay.add(GregorianCalendar.YEAR, 1);
                                    monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                                    oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                                    if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                                    {
                                        oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                                    }
                                    else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                                    {
                                        oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                                    }
                                    if (recurrence.getWeekNumber() == 5)
                                    {
                                        oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                                    }
                                    else
                                    {
                                        oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                                    }
                                }
                                day = (GregorianCalendar) oldDay.clone();
                            }

                            day.add(GregorianCalendar.YEAR, recurrence.getNumber());
                            monthIntervalTemp = day.get(GregorianCalendar.MONTH);
                            day.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                            if (day.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                            {
                                day.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                            }
                            else if (day.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                            {
                                day.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            if (recurrence.getWeekNumber() == 5)
                            {
                                day.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                            }
                            else
                            {
                                day.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                            }
                        }
                        break;
                }
                break;
            // Same as RECURRENCE_YEARLY_2 with a fixed step of one year.
            case TRecurrence.TYPE_YEARLY_EVERY:
                oldDay = (GregorianCalendar) day.clone();
                oldDay.set(GregorianCalendar.MONTH, recurrence.month - 1);
                monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                }
                else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                if (recurrence.getWeekNumber() == 5)
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                }

                if (!day.equals(oldDay))
                {
                    if (oldDay.before(day))
                    {
                        oldDay.add(GregorianCalendar.YEAR, 1);
                        monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                        oldDay.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                        if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (recurrence.getWeekNumber() == 5)
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                        }
                    }
                    day = (GregorianCalendar) oldDay.clone();
                }
                day.add(GregorianCalendar.YEAR, 1);
                monthIntervalTemp = day.get(GregorianCalendar.MONTH);
                day.set(GregorianCalendar.DAY_OF_WEEK, (recurrence.getWeekDay() == 7 ? 1 : recurrence.getWeekDay() + 1));
                if (day.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                {
                    day.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                }
                else if (day.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                {
                    day.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                if (recurrence.getWeekNumber() == 5)
                {
                    day.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    day.set(GregorianCalendar.WEEK_OF_MONTH, recurrence.getWeekNumber());
                }
                break;
        }

        return day;
    }

    /**
     * No file descriptors are written to the parcel, so there are no content flags to report.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Two rules are equal when type, range kind and both regenerate settings match, plus the start
     * instant for any type but TYPE_NONE, the count for count ranges and the end instant for
     * end-date ranges. Interval, mask, day, week, weekday, month and recurrenceType are not
     * compared.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof TRecurrence))
        {
            return false;
        }
        else
        {
            TRecurrence recurrence = (TRecurrence) obj;

            if (recurrence.getType() != this.getType())
            {
                return false;
            }

            if (recurrence.getRangeType() != this.getRangeType())
            {
                return false;
            }

            // A TYPE_NONE rule (0) ignores its start date in the comparison.
            if ((recurrence.getType() != 0) && (recurrence.getStartDate().getTimeInMillis() != this.getStartDate().getTimeInMillis()))
            {
                return false;
            }

            if (recurrence.getRangeType() == RangeType.RANGE_OCCURRENCE && recurrence.getOccurrences() != this.getOccurrences())
            {
                return false;
            }

            // End dates are compared only for RANGE_END_DATE, so two count-based rules with
            // different end dates can still be equal.
            if (recurrence.getRangeType() == RangeType.RANGE_END_DATE && recurrence.getEndDate().getTimeInMillis() != this.getEndDate().getTimeInMillis())
            {
                return false;
            }

            if (recurrence.isRegenerate() != this.isRegenerate())
            {
                return false;
            }
            if (recurrence.getRegenerateNumber() != this.getRegenerateNumber())
            {
                return false;
            }
        }

        return true;
    }

    public byte getDay()
    {
        return day;
    }

    public GregorianCalendar getEndDate()
    {
        return rangeEndDate;
    }

    public byte getMonth()
    {
        return month;
    }

    public int getNumber()
    {
        return number;
    }

    public int getOccurrences()
    {
        return occurrences;
    }

    public RangeType getRangeType()
    {
        return rangeType;
    }

    public RecurrenceType getRecurrenceType()
    {
        return recurrenceType;
    }

    public int getRegenerateNumber()
    {
        return regenerateNumber;
    }

    public GregorianCalendar getStartDate()
    {
        return startDate;
    }

    public int getType()
    {
        return type;
    }

    public byte getWeekDay()
    {
        return weekDay;
    }

    public byte getWeekMask()
    {
        return weekMask;
    }

    public byte getWeekNumber()
    {
        return weekNumber;
    }

    /**
     * Tells whether another occurrence follows start within the range: a count range needs
     * occurrences above 1, an open range always returns true, and an end-date range asks
     * incrementDate for the next date and checks it is not after end. Both arguments are changed
     * in place, with their HOUR, MINUTE, SECOND and MILLISECOND fields set to 0.
     */
    public boolean hasNext(GregorianCalendar start, GregorianCalendar end)
    {
        start.set(GregorianCalendar.HOUR, 0);
        start.set(GregorianCalendar.MINUTE, 0);
        start.set(GregorianCalendar.SECOND, 0);
        start.set(GregorianCalendar.MILLISECOND, 0);

        end.set(GregorianCalendar.HOUR, 0);
        end.set(GregorianCalendar.MINUTE, 0);
        end.set(GregorianCalendar.SECOND, 0);
        end.set(GregorianCalendar.MILLISECOND, 0);

        if(isRegenerate())
        {
        	if (this.rangeType == RangeType.RANGE_OCCURRENCE)
            {
                return ((this.getOccurrences() - 1) > 0);
            }
            else if (this.rangeType == RangeType.RANGE_END_DATE)
            {
                // The clone keeps start as it is while incrementDate computes the following
                // occurrence.
                GregorianCalendar instance = (GregorianCalendar) start.clone();

                return (!TRecurrence.incrementDate(instance, this).after(end));
            }
            else if (this.rangeType == RangeType.RANGE_NO_END_DATE)
            {
                return true;
            }
        }
        else
        {
            if (this.rangeType == RangeType.RANGE_OCCURRENCE)
            {
                return ((this.getOccurrences() - 1) > 0);
            }
            else if (this.rangeType == RangeType.RANGE_NO_END_DATE)
            {
                return true;
            }
            else
            {
                // In the non-regenerate branch any range that is neither count nor open, including
                // null, is treated as an end-date range.
                GregorianCalendar instance = (GregorianCalendar) start.clone();

                return (!TRecurrence.incrementDate(instance, this).after(end));
            }
        }
        // Reached only when regenerate is set and rangeType matches none of the three kinds, for
        // example null.
        return false;
    }

    /**
     * Mixes type, the start instant cast to int (its low 32 bits) and the count, multiplying by 7
     * before each term.
     */
    @Override
    public int hashCode()
    {
        int hash = 11;

        hash = (7 * hash) + this.getType();
        hash = (7 * hash) + (int) this.startDate.getTimeInMillis();
        hash = (7 * hash) + this.occurrences;

        return hash;
    }

    public boolean isRegenerate()
    {
        return regenerate;
    }

    /**
     * Returns null when there is no start date or the mask is empty, otherwise whether the start
     * date's weekday bit is set: a Wednesday start, DAY_OF_WEEK 4, tests bit 3. The date code
     * aligns dates onto the mask when it returns false.
     */
    public Boolean isWeekDayCorrect()
    {
        if (startDate == null || weekMask == 0)
        {
            return null;
        }
        else
        {
            return (((byte) (1 << ((byte)(getStartDate().get(Calendar.DAY_OF_WEEK)-1)))) & weekMask) != 0;
        }
    }

    public void setDay(byte day)
    {
        this.day = day;
    }

    /**
     * Copies the instant into the existing rangeEndDate object rather than keeping endDate, so
     * later changes to endDate do not reach this rule, while rules made by copy share that object
     * and see the change.
     */
    public void setEndDate(GregorianCalendar endDate)
    {
        this.rangeEndDate.setTimeInMillis(endDate.getTimeInMillis());
    }

    public void setMonth(byte month)
    {
        this.month = month;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    public void setOccurrences(int occurrences)
    {
        this.occurrences = occurrences;
    }

    public void setRange(RangeType range)
    {
        rangeType = range;
    }

    public void setRecurrenceType(RecurrenceType recurrenceType)
    {
        this.recurrenceType = recurrenceType;
    }

    public void setRegenerate(boolean regenerate)
    {
        this.regenerate = regenerate;
    }

    public void setRegenerateNumber(int number)
    {
        this.regenerateNumber = number;
    }

    /**
     * Stores a clone, so the caller's calendar and this rule's start date stay independent.
     */
    public void setStartTime(GregorianCalendar startTime)
    {
        this.startDate = (GregorianCalendar) startTime.clone();
    }

    /**
     * For presets, sets the interval (2 for TYPE_EVERY_2_WEEKS, otherwise 1) and recurrenceType
     * from the table; weekMask, week, weekday and day fields are left as they are. TYPE_CUSTOM
     * only changes the code and keeps the caller's number and recurrenceType.
     */
    public void setType(int type)
    {
        this.type = type;

        if (type != TRecurrence.TYPE_CUSTOM)
        {
            number = (type != TRecurrence.TYPE_EVERY_2_WEEKS ? 1 : 2);
            if (type > 0)
            {
                // Index type - 1 because code 0 has no table entry; TYPE_NONE takes the else
                // branch and gets RECURRENCE_DAILY.
                recurrenceType = recurrenceTypes[type - 1];
            }
            else
            {
                recurrenceType = RecurrenceType.RECURRENCE_DAILY;
            }
            // Runs verifyStartDate without offset, a mode in which the start date is not moved.
            updateInfo();
        }
    }

    public void setWeekDay(byte weekDay)
    {
        this.weekDay = weekDay;
    }

    public void setWeekMask(byte weekMask)
    {
        this.weekMask = weekMask;
    }

    public void setWeekNumber(byte weekNumber)
    {
        this.weekNumber = weekNumber;
    }

    /**
     * Builds the RRULE body without the RRULE: prefix, ending in a newline, or an empty string for
     * TYPE_NONE. Every case writes COUNT from occurrences whatever rangeType is, and the
     * weekday-in-month forms read week and weekday from startDate rather than from weekNumber and
     * weekDay.
     */
    public String toIcal()
    {
        StringBuilder result = new StringBuilder();

        if (this.getType() != 0)
        {
            switch (this.getType())
            {
                case TYPE_DAILY:
                    result.append("FREQ=DAILY");
                    result.append(";COUNT=");
                    result.append(this.occurrences);
                    result.append(";INTERVAL=");
                    result.append(this.number);
                    result.append("\n");
                    break;
                // Workdays are written as a weekly rule on Monday to Friday with no INTERVAL part.
                case TYPE_EVERY_WEEKDAY:
                    result.append("FREQ=WEEKLY");
                    result.append(";BYDAY=MO,TU,WE,TH,FR");
                    result.append(";COUNT=");
                    result.append(this.occurrences);
                    result.append("\n");
                    break;
                // INTERVAL is written as a fixed 2 rather than read from number.
                case TYPE_EVERY_2_WEEKS:
                    result.append("FREQ=WEEKLY");
                    result.append(";COUNT=");
                    result.append(this.occurrences);
                    result.append(";INTERVAL=2");
                    result.append(this.getIcalWeekMask());
                    result.append("\n");
                    break;
                case TYPE_WEEKLY:
                    result.append("FREQ=WEEKLY");
                    result.append(";COUNT=");
                    result.append(this.occurrences);
                    result.append(";INTERVAL=");
                    result.append(this.number);
                    result.append(this.getIcalWeekMask());
                    result.append("\n");
                    break;
                case TYPE_YEARLY:
                    result.append("FREQ=YEARLY");
                    result.append(";COUNT=");
                    result.append(this.occurrences);
                    result.append(";INTERVAL=");
                    result.append(this.number);
                    result.append(";BYMONTHDAY=");
                    result.append(this.day);
                    result.append("\n");
                    break;
                case TYPE_YEARLY_EVERY:
                    result.append("FREQ=YEARLY");
                    result.append(";COUNT=");
                    result.append(this.occurrences);
                    result.append(";BYMONTH=");
                    result.append(this.month);

                    // A week past the fourth is written as -1 plus the day code, ;BYDAY=-1FR for a
                    // Friday; otherwise the week number prefixes it, as in ;BYDAY=2TU for a
                    // Tuesday in week 2.
                    if (startDate.get(GregorianCalendar.WEEK_OF_MONTH) > 4)
                    {
                        result.append(";BYDAY=-1");
                        result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK) - 1]);
                    }
                    else
                    {
                        result.append(";BYDAY=");
                        result.append(startDate.get(GregorianCalendar.WEEK_OF_MONTH));
                        result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK) - 1]);
                    }
                    result.append("\n");
                    break;
                case TYPE_MONTHLY_EVERY:
                    result.append("FREQ=MONTHLY");
                    result.append(";COUNT=");
                    result.append(this.occurrences);

                    if (startDate.get(GregorianCalendar.WEEK_OF_MONTH) > 4)
                    {
                        result.append(";BYDAY=-1");
                        result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
                    }
                    else
                    {
                        result.append(";BYDAY=");
                        result.append(startDate.get(GregorianCalendar.WEEK_OF_MONTH));
                        result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
                    }
                    result.append("\n");
                    break;
                case TYPE_MONTHLY_ONDAY:
                    result.append("FREQ=MONTHLY");
                    result.append(";COUNT=");
                    result.append(this.occurrences);
                    result.append(";INTERVAL=");
                    result.append(this.number);
                    result.append(";BYMONTHDAY=");
                    result.append(this.day);
                    result.append("\n");
                    break;
                case TYPE_CUSTOM:
                    switch (this.getRecurrenceType())
                    {
                        case RECURRENCE_DAILY:
                            result.append("FREQ=DAILY");
                            result.append(";COUNT=");
                            result.append(this.occurrences);
                            result.append(";INTERVAL=");
                            result.append(this.number);
                            result.append("\n");
                            break;
                        case RECURRENCE_WEEKLY:
                            result.append("FREQ=WEEKLY");
                            result.append(";COUNT=");
                            result.append(this.occurrences);
                            result.append(";INTERVAL=");
                            result.append(this.number);
                            result.append(this.getIcalWeekMask());
                            result.append("\n");
                            break;
                        case RECURRENCE_WORKDAYS:
                            result.append("FREQ=WEEKLY");
                            result.append(";BYDAY=MO,TU,WE,TH,FR");
                            result.append(";COUNT=");
                            result.append(this.occurrences);
                            result.append(";INTERVAL=");
                            result.append(this.number);
                            result.append("\n");
                            break;
                        case RECURRENCE_MONTHLY_2:
                            result.append("FREQ=MONTHLY");
                            result.append(";COUNT=");
                            result.append(this.occurrences);
                            result.append(";INTERVAL=");
                            result.append(this.number);
                            result.append(";BYMONTHDAY=");
                            result.append(this.day);
                            result.append("\n");
                            break;
                        case RECURRENCE_MONTHLY_1:
                            result.append("FREQ=MONTHLY");
                            result.append(";COUNT=");
                            result.append(this.occurrences);

                            if (startDate.get(GregorianCalendar.WEEK_OF_MONTH) > 4)
                            {
                                result.append(";BYDAY=-1");
                                result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
                            }
                            else
                            {
                                result.append(";BYDAY=");
                                result.append(startDate.get(GregorianCalendar.WEEK_OF_MONTH));
                                result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
                            }
                            result.append("\n");
                            break;
                        case RECURRENCE_YEARLY_1:
                            result.append("FREQ=YEARLY");
                            result.append(";COUNT=");
                            result.append(this.occurrences);
                            result.append(";INTERVAL=");
                            result.append(this.number);
                            result.append(";BYMONTHDAY=");
                            result.append(this.day);
                            result.append("\n");
                            break;
                        case RECURRENCE_YEARLY_2:
                            result.append("FREQ=YEARLY");
                            result.append(";COUNT=");
                            result.append(this.occurrences);
                            result.append(";BYMONTH=");
                            result.append(this.month);

                            if (startDate.get(GregorianCalendar.WEEK_OF_MONTH) > 4)
                            {
                                result.append(";BYDAY=-1");
                                result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
                            }
                            else
                            {
                                result.append(";BYDAY=");
                                result.append(startDate.get(GregorianCalendar.WEEK_OF_MONTH));
                                result.append(dayAbbr[startDate.get(GregorianCalendar.DAY_OF_WEEK)-1]);
                            }
                            result.append("\n");
                            break;
                    }
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Sets rangeEndDate to the date of the last occurrence, occurrences - 1 intervals after the
     * start date. It snaps to the pattern the way incrementDate does but jumps several intervals
     * at once where it can, repeating single steps only for custom weekly and workday rules;
     * regenerate is not read here.
     */
    public void updateEndTime()
    {
        GregorianCalendar newRangeEndDay = (GregorianCalendar) getStartDate().clone();
        GregorianCalendar oldDay;
        int monthIntervalTemp;

        Boolean weekDayCorrect = isWeekDayCorrect();
        // The first occurrence is the start itself, so 10 occurrences mean 9 steps.
        int occurrences = getOccurrences() - 1;

        switch (getType())
        {
            case TYPE_DAILY:
                newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, occurrences);
                break;
            case TYPE_EVERY_WEEKDAY:
                // A weekend start is moved to Monday first, so the formula below starts from a
                // workday.
                if ((weekDayCorrect != null && !weekDayCorrect))
                {
                    if (newRangeEndDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                    {
                        newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    }
                    else if (newRangeEndDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    {
                        newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 2);
                    }
                }
                // Adds the workdays plus 2 days for every weekend crossed: one per five workdays
                // and one more when the remainder runs past Friday. From a Monday (2) with 9
                // steps: 9 + 2 * (1 + floor(4 / 5)) = 11 days, the Friday of the next week. From a
                // Thursday (5) with 2 steps: 2 + 2 * (0 + floor(5 / 5)) = 4 days, the Monday.
                newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, occurrences + 2 * ((int) Math.floor(occurrences / 5.0) + (int) Math.floor((occurrences % 5 + newRangeEndDay.get(Calendar.DAY_OF_WEEK) - 2) / 5.0)));
                break;
            case TYPE_WEEKLY:
                // Walks to a masked weekday when the start is off the mask, then adds whole weeks
                // in one move.
                if((weekDayCorrect != null && !weekDayCorrect) && getWeekMask() != 0)
                {
                    int startDay = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK);
                    while (((byte) (1 << ((byte)(startDay-1))) & getWeekMask()) == 0)
                    {
                        newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
                        startDay = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK);
                    }
                }
                newRangeEndDay.add(GregorianCalendar.DATE, occurrences * 7);
                break;
            case TYPE_EVERY_2_WEEKS:
                if((weekDayCorrect != null && !weekDayCorrect) && getWeekMask() != 0)
                {
                    int startDay = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK);
                    while (((byte) (1 << ((byte)(startDay-1))) & getWeekMask()) == 0)
                    {
                        newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
                        startDay = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK);
                    }
                }
                newRangeEndDay.add(GregorianCalendar.DATE, occurrences * 14);
                break;
            // Same candidate search as incrementDate's TYPE_MONTHLY_EVERY, then occurrences months
            // in one move followed by the weekday and week-number fixes.
            case TYPE_MONTHLY_EVERY:
                oldDay = (GregorianCalendar) newRangeEndDay.clone();
                monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                }
                else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                if (getWeekNumber() == 5)
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                }

                if (!newRangeEndDay.equals(oldDay))
                {
                    if (oldDay.before(newRangeEndDay))
                    {
                        oldDay.add(GregorianCalendar.MONTH, 1);
                        monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                        oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                        if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (getWeekNumber() == 5)
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                        }
                    }
                    newRangeEndDay = (GregorianCalendar) oldDay.clone();
                }
                newRangeEndDay.add(GregorianCalendar.MONTH, occurrences);
                monthIntervalTemp = newRangeEndDay.get(GregorianCalendar.MONTH);
                newRangeEndDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                if (newRangeEndDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                {
                    newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                }
                else if (newRangeEndDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                {
                    newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                if (getWeekNumber() == 5)
                {
                    newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                }

                break;
            case TYPE_MONTHLY_ONDAY:
                // Base as in incrementDate's day-of-month branch, then occurrences months in one
                // move, clamped to the target month's length; there is no excludeTalarm offset
                // here.
                oldDay = (GregorianCalendar) newRangeEndDay.clone();
                oldDay.set(GregorianCalendar.DAY_OF_MONTH, day);
                if (!newRangeEndDay.equals(oldDay))
                {//if set a month date//not equal
                    if (newRangeEndDay.after(oldDay))
                    {//next month
                        oldDay.add(GregorianCalendar.MONTH, 1);
                        oldDay.set(GregorianCalendar.DATE, Math.min(day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                    }
                    newRangeEndDay = (GregorianCalendar) oldDay.clone();
                }
                newRangeEndDay.add(GregorianCalendar.MONTH, occurrences);
                newRangeEndDay.set(GregorianCalendar.DATE, Math.min(day, newRangeEndDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                break;
            case TYPE_YEARLY:
                // Fixed month and day, occurrences years after the base.
                oldDay = (GregorianCalendar) newRangeEndDay.clone();
                oldDay.set(GregorianCalendar.MONTH, month - 1);
                oldDay.set(GregorianCalendar.DAY_OF_MONTH, day);
                if (!newRangeEndDay.equals(oldDay))
                {//if set a month day and month
                    if (newRangeEndDay.after(oldDay))
                    {//next year
                        oldDay.add(GregorianCalendar.YEAR, 1);
                        oldDay.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                    }
                    newRangeEndDay = (GregorianCalendar) oldDay.clone();
                }
                newRangeEndDay.add(GregorianCalendar.YEAR, occurrences);
                newRangeEndDay.set(GregorianCalendar.DAY_OF_MONTH, Math.min(newRangeEndDay.get(GregorianCalendar.DATE), newRangeEndDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                break;
            case TYPE_CUSTOM:
                switch (getRecurrenceType())
                {
                    case RECURRENCE_DAILY:
                        newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, occurrences * getNumber());
                        break;
                    case RECURRENCE_WEEKLY:
                        // Custom weekly has no closed form here, so after the alignment it repeats
                        // the single weekly step occurrences times.
                        Boolean then = false;
                        int days = 0;
                        int counter = 0;

                        for (int i = 0; i < 7; i++)
                        {
                            if (((getWeekMask() >> i) & 1) == 1)
                            {
                                days++;
                            }
                        }
                        if ((weekDayCorrect != null && !weekDayCorrect) && getWeekMask() != 0)
                        {
                            if (days == 1)
                            {
                                for (counter = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++)
                                {
                                    if ((getWeekMask() & (1 << counter)) > 0)
                                    {
                                        newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, counter - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK) + 1);
                                        then = true;
                                        break;
                                    }
                                }
                                if (!then)
                                {
                                    for (counter = 1; counter < newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter++)
                                    {
                                        if ((getWeekMask() & (1 << (counter - 1))) > 0)
                                        {
                                            newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, (7 - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK) + counter + 1));
                                            then = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                for (counter = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++)
                                {
                                    if ((getWeekMask() & (1 << counter)) > 0)
                                    {
                                        newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, counter - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK) + 1);
                                        then = true;
                                        break;
                                    }
                                }
                                if (!then)
                                {
                                    for (counter = 1; counter < newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter++)
                                    {
                                        if ((getWeekMask() & (1 << (counter - 1))) > 0)
                                        {
                                            newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, (7 - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK) + counter));
                                            then = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        for (int dayCounter = 0; dayCounter < occurrences; dayCounter++)
                        {
                            then = false;
                            if (days == 1)
                            {
                                for (counter = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter <= 7; counter++)
                                {
                                    if ((getWeekMask() & (1 << (counter - 1))) > 0)
                                    {
                                        if (counter == newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK))
                                        {
                                            newRangeEndDay.add(GregorianCalendar.DAY_OF_YEAR, 7 * getNumber());
                                        }
                                        else
                                        {
                                            newRangeEndDay.add(GregorianCalendar.DAY_OF_YEAR, counter - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK));
                                        }
                                        then = true;
                                        break;
                                    }
                                }
                                if (!then)
                                {
                                    for (counter = 1; counter < newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter++)
                                    {
                                        if ((getWeekMask() & (1 << counter)) > 0)
                                        {
                                            newRangeEndDay.add(GregorianCalendar.DAY_OF_YEAR, (7 * getNumber() - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK) + counter + 1));
                                            break;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                for (counter = newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter < 7; counter++)
                                {
                                    if ((getWeekMask() & (1 << counter)) > 0)
                                    {
                                        newRangeEndDay.add(GregorianCalendar.DAY_OF_YEAR, counter - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK) + 1);
                                        then = true;
                                        break;
                                    }
                                }
                                if (!then)
                                {
                                    for (counter = 1; counter < newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK); counter++)
                                    {
                                        if ((getWeekMask() & (1 << (counter - 1))) > 0)
                                        {
                                            newRangeEndDay.add(GregorianCalendar.DAY_OF_YEAR, (7 * getNumber() - newRangeEndDay.get(GregorianCalendar.DAY_OF_WEEK) + counter));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case RECURRENCE_WORKDAYS:
                        if ((weekDayCorrect != null && !weekDayCorrect))
                        {
                            if (newRangeEndDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                            {
                                newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
                            }
                            else if (newRangeEndDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                            {
                                newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 2);
                            }
                        }
                        // Custom workdays likewise repeat the workday step occurrences times, with
                        // Friday jumping number weeks.
                        for (int i = 0; i < occurrences; i++)
                        {
                            if (newRangeEndDay.get(Calendar.DAY_OF_WEEK) < 6)
                            {
                                newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 1);
                            }
                            else if (newRangeEndDay.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                            {
                                newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 3 + 7 * (getNumber() - 1));
                            }
                            else if (newRangeEndDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                            {
                                newRangeEndDay.add(GregorianCalendar.DAY_OF_MONTH, 2);
                            }
                        }
                        break;
                    case RECURRENCE_MONTHLY_1:
                        oldDay = (GregorianCalendar) newRangeEndDay.clone();
                        monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                        oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                        if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (getWeekNumber() == 5)
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                        }

                        if (!newRangeEndDay.equals(oldDay))
                        {
                            if (oldDay.before(newRangeEndDay))
                            {
                                oldDay.add(GregorianCalendar.MONTH, 1);
                                monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                                oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                                if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                                {
                                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                                }
                                else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                                {
                                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                                }
                                if (getWeekNumber() == 5)
                                {
                                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                                }
                                else
                                {
                                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                                }
                            }
                            newRangeEndDay = (GregorianCalendar) oldDay.clone();
                        }
                        // Interval times remaining count: an interval of 2 with 5 remaining
                        // occurrences moves 10 months.
                        newRangeEndDay.add(GregorianCalendar.MONTH, getNumber() * occurrences);
                        monthIntervalTemp = newRangeEndDay.get(GregorianCalendar.MONTH);
                        newRangeEndDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                        if (newRangeEndDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (newRangeEndDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (getWeekNumber() == 5)
                        {
                            newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                        }
                        break;
                    case RECURRENCE_MONTHLY_2:
                        oldDay = (GregorianCalendar) newRangeEndDay.clone();
                        oldDay.set(GregorianCalendar.DAY_OF_MONTH, day);
                        if (!newRangeEndDay.equals(oldDay))
                        {//if set a month date//not equal
                            if (newRangeEndDay.after(oldDay))
                            {//next month
                                oldDay.add(GregorianCalendar.MONTH, 1);
                                oldDay.set(GregorianCalendar.DATE, Math.min(day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                            }
                            newRangeEndDay = (GregorianCalendar) oldDay.clone();
                        }
                        newRangeEndDay.add(GregorianCalendar.MONTH, getNumber() * occurrences);
                        newRangeEndDay.set(GregorianCalendar.DATE, Math.min(day, newRangeEndDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                        break;
                    case RECURRENCE_YEARLY_1:
                        oldDay = (GregorianCalendar) newRangeEndDay.clone();
                        oldDay.set(GregorianCalendar.MONTH, month - 1);
                        oldDay.set(GregorianCalendar.DAY_OF_MONTH, day);
                        if (!newRangeEndDay.equals(oldDay))
                        {//if set a month day and month
                            if (newRangeEndDay.after(oldDay))
                            {//next year
                                oldDay.add(GregorianCalendar.YEAR, 1);
                                oldDay.set(GregorianCalendar.DAY_OF_MONTH, Math.min(day, oldDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                            }
                            newRangeEndDay = (GregorianCalendar) oldDay.clone();
                        }
                        newRangeEndDay.add(GregorianCalendar.YEAR, getNumber() * occurrences);
                        newRangeEndDay.set(GregorianCalendar.DAY_OF_MONTH, Math.min(newRangeEndDay.get(GregorianCalendar.DATE), newRangeEndDay.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)));
                        break;
                    case RECURRENCE_YEARLY_2:
                        oldDay = (GregorianCalendar) newRangeEndDay.clone();
                        oldDay.set(GregorianCalendar.MONTH, month - 1);
                        monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                        oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                        if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (getWeekNumber() == 5)
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                        }

                        if (!newRangeEndDay.equals(oldDay))
                        {
                            if (oldDay.before(newRangeEndDay))
                            {
                                oldDay.add(GregorianCalendar.YEAR, 1);
                                monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                                oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                                if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                                {
                                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                                }
                                else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                                {
                                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                                }
                                if (getWeekNumber() == 5)
                                {
                                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                                }
                                else
                                {
                                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                                }
                            }
                            newRangeEndDay = (GregorianCalendar) oldDay.clone();
                        }
                        newRangeEndDay.add(GregorianCalendar.YEAR, getNumber() * occurrences);
                        monthIntervalTemp = newRangeEndDay.get(GregorianCalendar.MONTH);
                        newRangeEndDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                        if (newRangeEndDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (newRangeEndDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (getWeekNumber() == 5)
                        {
                            newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                        }
                        break;
                }
                break;
            case TYPE_YEARLY_EVERY:
                oldDay = (GregorianCalendar) newRangeEndDay.clone();
                oldDay.set(GregorianCalendar.MONTH, month - 1);
                monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                }
                else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                {
                    oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                if (getWeekNumber() == 5)
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                }

                if (!newRangeEndDay.equals(oldDay))
                {
                    if (oldDay.before(newRangeEndDay))
                    {
                        oldDay.add(GregorianCalendar.YEAR, 1);
                        monthIntervalTemp = oldDay.get(GregorianCalendar.MONTH);
                        oldDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                        if (oldDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                        }
                        else if (oldDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                        {
                            oldDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        if (getWeekNumber() == 5)
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                        }
                        else
                        {
                            oldDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                        }
                    }
                    newRangeEndDay = (GregorianCalendar) oldDay.clone();
                }
                newRangeEndDay.add(GregorianCalendar.YEAR, occurrences);
                monthIntervalTemp = newRangeEndDay.get(GregorianCalendar.MONTH);
                newRangeEndDay.set(GregorianCalendar.DAY_OF_WEEK, (getWeekDay() == 7 ? 1 : getWeekDay() + 1));
                if (newRangeEndDay.get(GregorianCalendar.MONTH) < monthIntervalTemp)
                {
                    newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, 1);
                }
                else if (newRangeEndDay.get(GregorianCalendar.MONTH) > monthIntervalTemp)
                {
                    newRangeEndDay.add(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                if (getWeekNumber() == 5)
                {
                    newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, -1);
                }
                else
                {
                    newRangeEndDay.set(GregorianCalendar.WEEK_OF_MONTH, getWeekNumber());
                }
                break;
        }
        // Writes into the existing rangeEndDate through setEndDate, so any rule sharing that
        // calendar sees the new end.
        setEndDate(newRangeEndDay);
    }

    /**
     * Calls verifyStartDate(false); in that mode the start date is not moved.
     */
    public void updateInfo()
    {
        verifyStartDate(false);
    }

    /**
     * Derives occurrences from the start and end dates, the reverse of updateEndTime: each branch
     * counts whole intervals between them and 1 is added for the start. The dates are cloned so
     * that getWeekDaysBetweenTwoDates, which moves its arguments, leaves the rule's own calendars
     * alone.
     */
    public void updateOccurrences()
    {
        GregorianCalendar sDay = (GregorianCalendar) getStartDate().clone();
        GregorianCalendar nDay = (GregorianCalendar) getEndDate().clone();
        GregorianCalendar subDay = new GregorianCalendar();

        subDay.setTimeInMillis(nDay.getTimeInMillis() - sDay.getTimeInMillis());

        // The millisecond difference is held as a double, and each division below is truncated
        // once when cast to int.
        double subDayTemp = nDay.getTimeInMillis() - sDay.getTimeInMillis();

        int temp = 0;
        switch (getType())
        {
            case TYPE_DAILY:
                // Whole days: a start and end at the same time of day nine days apart give 9,
                // stored as 10 occurrences.
                temp = (int) (subDayTemp / (1000 * 60 * 60 * 24));//day long integer value
                break;
            case TYPE_EVERY_WEEKDAY:
                temp = getWeekDaysBetweenTwoDates(sDay, nDay);
                break;
            case TYPE_EVERY_2_WEEKS:
                // Whole fortnights; 1000 * 60 * 60 * 24 * 14 is 1,209,600,000, which still fits in
                // an int.
                temp = (int) (subDayTemp / (1000 * 60 * 60 * 24 * 14));//day long integer value
                break;
            case TYPE_WEEKLY:
                temp = (int) (subDayTemp / (1000 * 60 * 60 * 24 * 7));//day long integer value
                break;
            case TYPE_MONTHLY_EVERY:
                // Calendar months apart, ignoring the day: November to February of the next year
                // gives 1 * 12 + 1 - 10 = 3, so 4 occurrences.
                temp = ((nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR)) * 12) + nDay.get(GregorianCalendar.MONTH) - sDay.get(GregorianCalendar.MONTH);
                break;
            case TYPE_MONTHLY_ONDAY:
                temp = ((nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR)) * 12) + nDay.get(GregorianCalendar.MONTH) - sDay.get(GregorianCalendar.MONTH);
                break;
            case TYPE_YEARLY:
                // Calendar years apart, ignoring month and day.
                temp = nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR);
                break;
            case TYPE_YEARLY_EVERY:
                temp = nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR);
                break;
            case TYPE_CUSTOM:
                switch (getRecurrenceType())
                {
                    case RECURRENCE_DAILY:
                        // Whole multiples of number days.
                        temp = (int) (subDayTemp / (1000 * 60 * 60 * 24 * getNumber()));//day long integer value
                        break;
                    case RECURRENCE_WEEKLY:
                        // Counted by stepping through the weekly pattern; the helper clones the
                        // start again before moving it.
                        temp = getSuitableDaysBetweenTwoDates(sDay, nDay, getNumber(), getWeekMask(), isWeekDayCorrect());
                        break;
                    case RECURRENCE_WORKDAYS:
                        temp = getWeekDaysBetweenTwoDates(sDay, nDay, getNumber());
                        break;
                    case RECURRENCE_MONTHLY_1:
                        // Months apart divided by the interval and truncated: 7 months with an
                        // interval of 3 gives 2, so 3 occurrences.
                        temp = (((nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR)) * 12) + nDay.get(GregorianCalendar.MONTH) - sDay.get(GregorianCalendar.MONTH)) / getNumber();
                        break;
                    case RECURRENCE_MONTHLY_2:
                        temp = (((nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR)) * 12) + nDay.get(GregorianCalendar.MONTH) - sDay.get(GregorianCalendar.MONTH)) / getNumber();
                        break;
                    case RECURRENCE_YEARLY_1:
                        temp = (nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR)) / getNumber();
                        break;
                    case RECURRENCE_YEARLY_2:
                        temp = (nDay.get(GregorianCalendar.YEAR) - sDay.get(GregorianCalendar.YEAR)) / getNumber();
                        break;
                }
                break;
            // TYPE_NONE and any code not listed fall back to OCCURRENCE_DEFAULT occurrences.
            default:
                temp = OCCURRENCE_DEFAULT - 1;
                break;
        }
        setOccurrences(temp + 1);
    }

    /**
     * Applies a preset through setType and then clears weekNumber to 0.
     */
    public void updateType(int type)
    {
        setType(type);
        weekNumber = 0;
    }

    //when offset is set, moves the start date forward to the first day in the week mask
    public void verifyStartDate(boolean offset)
    {
        // With offset false, an empty mask or no start date, nothing changes. With offset true the
        // start moves forward a day at a time until its weekday is in the mask: a Friday start
        // with only Monday masked becomes the following Monday after three steps, each stored
        // through setStartTime as a fresh clone.
        if (startDate != null)
        {
            if (weekMask != 0)
            {
                if(!offset)
                {
                    return;
                }

                int startDay = getStartDate().get(GregorianCalendar.DAY_OF_WEEK);
                while (((byte) (1 << ((byte)(startDay-1))) & weekMask) == 0)
                {
                    GregorianCalendar calendar = (GregorianCalendar) getStartDate().clone();
                    calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    setStartTime(calendar);
                    startDay = getStartDate().get(GregorianCalendar.DAY_OF_WEEK);
                }
            }
        }
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back one for one, so
     * both must change together. Calendars travel as epoch milliseconds, enums as ordinals and the
     * flag as an int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(type);
        dest.writeLong(startDate.getTimeInMillis());
        // recurrenceType and rangeType must be non-null here, since their ordinals are written.
        dest.writeInt(recurrenceType.ordinal());
        dest.writeInt(number);
        dest.writeByte(day);
        dest.writeByte(weekMask);
        dest.writeByte(weekNumber);
        dest.writeByte(weekDay);
        dest.writeByte(month);
        dest.writeInt(rangeType.ordinal());
        dest.writeInt(occurrences);
        dest.writeLong(rangeEndDate.getTimeInMillis());
        dest.writeInt(regenerateNumber);

        if (regenerate)
        {
            dest.writeInt(1);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Factory that Android's Parcelable contract requires; it delegates to the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<TRecurrence> CREATOR = new Creator<TRecurrence>()
    {
        @Override
        public TRecurrence createFromParcel(Parcel source)
        {
            return new TRecurrence(source);
        }

        @Override
        public TRecurrence[] newArray(int size)
        {
            return new TRecurrence[size];
        }

    };

    /**
     * Reads the fields in the order writeToParcel wrote them. Both calendars are new instances in
     * the default time zone holding only the parceled instant.
     */
    private TRecurrence(Parcel in)
    {
        type = in.readInt();
        startDate = new GregorianCalendar();
        startDate.setTimeInMillis(in.readLong());
        // Ordinals index values(), so an enum reordered between writing and reading would yield a
        // different constant.
        recurrenceType = RecurrenceType.values()[in.readInt()];
        number = in.readInt();
        day = in.readByte();
        weekMask = in.readByte();
        weekNumber = in.readByte();
        weekDay = in.readByte();
        month = in.readByte();
        rangeType = RangeType.values()[in.readInt()];
        occurrences = in.readInt();
        rangeEndDate = new GregorianCalendar();
        rangeEndDate.setTimeInMillis(in.readLong());
        regenerateNumber =in.readInt();
        // Any positive int reads as true; writeToParcel writes 1 or 0.
        regenerate = in.readInt() > 0;
    }
}
