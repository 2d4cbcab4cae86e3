/*
 * Extends the iCalendar RRULE model with an app-level recurrence type (the TYPE_ constants), a
 * start date and a range, and turns these into concrete occurrence dates. Constructors build the
 * rule in one of three ways: from a type and start date through applyRule, from editor fields, or
 * by parsing RRULE text and classifying it back into a type. The range fields hold the range
 * state, and applyRangeRule copies them into the inherited COUNT and UNTIL. For that reason
 * getSeriesDates, updateEndDate, updateOccurrences, toIcal and approximateIntervalInDays all call
 * it first. Series expansion uses the com.google.ical iterators, except for nth-weekday monthly or
 * yearly patterns, which are stepped by hand with Calendar using weekNumber. Instances pass
 * between Android components as Parcels, with the RRULE text written first.
 */
package com.priralor.android.calendar.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.ical.compat.javautil.DateIteratorFactory;
import com.google.ical.iter.RecurrenceIteratorFactory;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import com.priralor.android.essentialpim.R;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

public class CRecurrence extends RRule implements Parcelable
{
    /**
     * App-level recurrence kinds. Each value also indexes noEndDateCount and maxDurations. The
     * value 4 has no constant, but applyRule still handles it.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DAILY = 1;
    public static final int TYPE_EVERY_WEEKDAY = 2;
    public static final int TYPE_WEEKLY = 3;
    public static final int TYPE_MONTHLY_EVERY = 5;
    public static final int TYPE_MONTHLY_ONDAY = 6;
    public static final int TYPE_YEARLY = 7;
    public static final int TYPE_CUSTOM = 8;
    public static final int TYPE_YEARLY_EVERY = 9;

    public static final int TYPE_DEFAULT = CRecurrence.TYPE_DAILY;

    /**
     * Occurrence count used when a recurrence is created from a type, when a parsed rule has
     * neither COUNT nor UNTIL, and by updateType when occurrences is 0.
     */
    public static final int OCCURRENCE_DEFAULT = 10;

    /**
     * How the series ends. applyRangeRule maps RANGE_OCCURRENCE to COUNT, RANGE_END_DATE to UNTIL
     * and RANGE_NO_END_DATE to neither. The ordinal is what gets parcelled, so the writer and the
     * reader must see the same constant order.
     */
    public enum RangeType
    {
        RANGE_OCCURRENCE, RANGE_END_DATE, RANGE_NO_END_DATE
    }

    /**
     * Pattern kinds accepted by the editor-field constructor, which maps each one to a TYPE_ value
     * and the matching FREQ and BY parts.
     */
    public enum RecurrenceType
    {
        RECURRENCE_DAILY, RECURRENCE_WEEKLY, RECURRENCE_MONTHLY_1, RECURRENCE_MONTHLY_2, RECURRENCE_YEARLY_1, RECURRENCE_YEARLY_2, RECURRENCE_WORKDAYS
    }

    public static final int[] epimWeekMask = {64, 1, 2, 4, 8, 16, 32};

    /**
     * Rebuilds instances from parcels. A RRULE string that fails to parse is logged and yields
     * null, so the receiver can get a null entry.
     */
    public static final Parcelable.Creator<CRecurrence> CREATOR = new Creator<CRecurrence>()
    {
        public CRecurrence createFromParcel(Parcel parcel)
        {
            CRecurrence result = null;
            try
            {
                result = new CRecurrence(parcel);
            }
            catch (ParseException ex)
            {
                ex.printStackTrace();
            }
            return result;
        }

        public CRecurrence[] newArray(int size)
        {
            return new CRecurrence[size];
        }

    };

    /**
     * Cap on loop passes when a series has no end date, indexed by the TYPE_ value. For example, a
     * TYPE_MONTHLY_EVERY (5) series in the hand-stepped loops adds up to 260 dates after the start
     * date itself.
     */
    private static final int[] noEndDateCount = new int[]{0, 1000, 1000, 1000, 521, 260, 260, 160, 1000, 160};

    /**
     * Cut-off ten years after class loading. getSeriesDates returns as soon as a generated date
     * falls after it, whatever the range. It is computed once per process, so it does not advance
     * while the process keeps running.
     */
    private static final GregorianCalendar DATE_LIMIT = new GregorianCalendar();

    /**
     * One of the TYPE_ values, or 4. For TYPE_NONE, toIcal, copy and the Parcel constructor ignore
     * the inherited rule parts.
     */
    private int type;
    private GregorianCalendar startDate;
    /**
     * Range state kept alongside the inherited COUNT and UNTIL. rangeEndDate is also filled in for
     * occurrence-based ranges by updateEndDate.
     */
    private RangeType rangeType;
    private int occurrences;
    private GregorianCalendar rangeEndDate;

    /**
     * Weekday ordinal within the month, compared with DAY_OF_WEEK_IN_MONTH or WEEK_OF_MONTH by the
     * hand-written nth-weekday loops. It is set through setWeekNumber or the Parcel, and
     * updateType resets it to 0.
     */
    private byte weekNumber;

    // View values - for activities

    private static final int[] maxDurations = { Integer.MAX_VALUE, 1, 1, 7, 14, 28, 28, 365, 365};

    static
    {
        DATE_LIMIT.add(Calendar.YEAR, 10);
    }

    /**
     * Called only by copy, which fills every field itself; the inherited rule keeps its defaults.
     */
    private CRecurrence()
    {
        type = TYPE_NONE;
    }

    /**
     * Parses the RRULE text through the superclass, which throws ParseException on bad input. The
     * type and range fields are stored as given, without checking that they agree with the parsed
     * rule.
     */
    public CRecurrence(int type, String rule, GregorianCalendar startDate, RangeType range, int occurrences,
                       GregorianCalendar dateEnd) throws ParseException
    {
        super(rule);
        this.type = type;
        this.startDate = startDate;
        this.rangeType = range;
        this.occurrences = occurrences;
        rangeEndDate = dateEnd;
    }

    /**
     * Builds a fresh rule for a TYPE_ value, with an occurrence range of ten.
     */
    public CRecurrence(int type, GregorianCalendar startDate)
    {
        this.startDate = startDate;
        this.type = type;
        this.rangeType = RangeType.RANGE_OCCURRENCE;
        this.occurrences = OCCURRENCE_DEFAULT;

        // Gives rangeEndDate its own copy of the start, so it is non-null even for TYPE_NONE,
        // where no end date is computed.
        setEndDate(startDate);
        if(type != TYPE_NONE)
        {
            setName("RRULE");
            // applyRule reads startDate, so that must already be assigned. updateEndDate then
            // fills COUNT through applyRangeRule and derives the date of the last of the ten
            // occurrences.
            CRecurrence.applyRule(this, startDate, type);
            updateEndDate();
        }
    }

    /**
     * Builds a rule from editor fields. interval and the range arguments always apply; dayNi,
     * mask, weekNumber, weekDay and month are read only by the RecurrenceType branches that need
     * them.
     */
    public CRecurrence(GregorianCalendar startDate, RecurrenceType type, int interval, int dayNi, byte mask,
                       byte weekNumber, byte weekDay, byte month, RangeType range, int occurrences, GregorianCalendar dateEnd)
    {
        this.type = TYPE_NONE;
        this.startDate = startDate;
        this.rangeType = range;
        this.occurrences = occurrences;
        rangeEndDate = dateEnd;

        setName("RRULE");
        switch(type)
        {
            case RECURRENCE_DAILY:
            {
                this.type = TYPE_DAILY;
                setFreq(Frequency.DAILY);
            } break;
            case RECURRENCE_WEEKLY:
            {
                setFreq(Frequency.WEEKLY);

                // Bit k of the mask (value 1 << k) becomes Weekday.values()[(k + 1) % 7]. For mask
                // 0x05 the string is "101": i = 3 gives index 1 and i = 1 gives index 3, and
                // inserting at position 0 leaves the list as [3, 1]. The byte is widened to int
                // first, so a negative mask gives a 32-character string.
                char[] inputDaysMask = Integer.toBinaryString(mask).toCharArray();

                List<WeekdayNum> wdn = new ArrayList<WeekdayNum>(inputDaysMask.length);
                for (int i = inputDaysMask.length; i > 0; i--)
                {
                    if (inputDaysMask[i - 1] == '1')
                    {
                        int daynum = (inputDaysMask.length + 1 - i) % 7;
                        wdn.add(0, new WeekdayNum(0, Weekday.values()[daynum]));
                    }
                }

                setByDay(wdn);
                // A single day is plain weekly. Mask 0x1F (bits 0 to 4, indices 1 to 5) counts as
                // every weekday. Anything else, including mask 0, which yields an empty list, is
                // custom.
                if(wdn.size() == 1)
                {
                    this.type = TYPE_WEEKLY;
                }
                else if(mask == 0x1F)
                {
                    this.type = TYPE_EVERY_WEEKDAY;
                }
                else
                {
                    this.type = TYPE_CUSTOM;
                }
            } break;
            case RECURRENCE_MONTHLY_1:
            {
                this.type = TYPE_MONTHLY_ONDAY;
                setFreq(Frequency.MONTHLY);
                setByMonthDay(new int[] {dayNi});
            } break;
            case RECURRENCE_MONTHLY_2:
            {
                this.type = TYPE_MONTHLY_EVERY;
                setFreq(Frequency.MONTHLY);

                List<WeekdayNum> wdn = new ArrayList<WeekdayNum>(1);
                // weekDay % 7 keeps the index inside Weekday.values(), and weekNumber becomes the
                // ordinal. So weekNumber 2 gives the second occurrence of that weekday in each
                // month.
                wdn.add(new WeekdayNum(weekNumber, Weekday.values()[weekDay%7]));
                setByDay(wdn);
            } break;
            case RECURRENCE_YEARLY_1:
            {
                // Only FREQ=YEARLY is set, so iteration repeats on the month and day of the series
                // start.
                this.type = TYPE_YEARLY;
                setFreq(Frequency.YEARLY);
            } break;
            case RECURRENCE_YEARLY_2:
            {
                this.type = TYPE_YEARLY_EVERY;
                setFreq(Frequency.YEARLY);

                // The month goes into BYMONTH unchanged, so the caller must supply the 1-based
                // RRULE month.
                setByMonth(new int[] {month});

                List<WeekdayNum> wdn = new ArrayList<WeekdayNum>(1);
                wdn.add(new WeekdayNum(weekNumber, Weekday.values()[weekDay%7]));
                setByDay(wdn);
            } break;
            case RECURRENCE_WORKDAYS:
            {
                this.type = TYPE_EVERY_WEEKDAY;
                setFreq(Frequency.WEEKLY);

                List<WeekdayNum> wdn = new ArrayList<WeekdayNum>(5);
                wdn.add(new WeekdayNum(0, Weekday.MO));
                wdn.add(new WeekdayNum(0, Weekday.TU));
                wdn.add(new WeekdayNum(0, Weekday.WE));
                wdn.add(new WeekdayNum(0, Weekday.TH));
                wdn.add(new WeekdayNum(0, Weekday.FR));
                setByDay(wdn);
            } break;
        }
        // Any interval above 1 overrides the type chosen above; only interval 0 or 1 keeps a named
        // type.
        if(interval > 1)
        {
            setInterval(interval);
            this.type = TYPE_CUSTOM;
        }

        // RANGE_NO_END_DATE sets neither limit. DateValue months are 1-based while Calendar months
        // are 0-based, hence the + 1.
        if(range == RangeType.RANGE_OCCURRENCE)
        {
            setCount(occurrences);
        }
        else if(range == RangeType.RANGE_END_DATE)
        {
            setUntil(new DateValueImpl(dateEnd.get(Calendar.YEAR), dateEnd.get(Calendar.MONTH) + 1, dateEnd.get(Calendar.DAY_OF_MONTH)));
        }
    }

    /**
     * setType reads startDate, so startDate is assigned first. setType clears and rebuilds the
     * rule parts, but COUNT and UNTIL stay unset until applyRangeRule runs.
     */
    public CRecurrence(int type, GregorianCalendar startDate, RangeType range, int occurrences, GregorianCalendar dateEnd)
    {
        this.type = TYPE_NONE;
        this.startDate = startDate;
        setType(type);
        this.rangeType = range;
        this.occurrences = occurrences;
        rangeEndDate = dateEnd;
    }

    /**
     * Parses RRULE text and classifies it back into a TYPE_ value. A rule gets a named type only
     * when it uses no BY parts beyond the ones that type produces and its interval is 0 or 1;
     * anything else becomes TYPE_CUSTOM.
     */
    public CRecurrence(String rule, GregorianCalendar startDate) throws ParseException
    {
        super(rule);

        type = TYPE_NONE;
        this.startDate = startDate;

        // The non-short-circuit & evaluates every getter. Any BYHOUR, BYMINUTE, BYSECOND or
        // BYSETPOS part rules out every named type.
        boolean basic = (getByHour().length == 0) & (getByMinute().length == 0) & (getBySecond().length == 0)
                & (getBySetPos().length == 0);

        switch(getFreq())
        {
            case DAILY:
            {
                basic = basic & (getByDay().size() == 0) &
                        (getByMonth().length == 0) & (getByMonthDay().length == 0) &
                        (getByWeekNo().length == 0) & (getByYearDay().length == 0);
                if(basic && getInterval() < 2)
                {
                    type = TYPE_DAILY;
                }
                else
                {
                    type = TYPE_CUSTOM;
                }
            } break;
            case WEEKLY:
            {
                basic = basic & (getByMonth().length == 0) &
                        (getByMonthDay().length == 0) & (getByWeekNo().length == 0) &
                        (getByYearDay().length == 0);
                if(basic && getInterval() < 2)
                {
                    // For example, BYDAY=MO gives TYPE_WEEKLY, while BYDAY=2MO carries a number
                    // and ends up custom.
                    if(getByDay().size() == 1 && getByDay().get(0).num == 0)
                    {
                        type = TYPE_WEEKLY;
                    }
                    else if(getByDay().size() == 5)
                    {
                        // hasNumber also becomes true for SA or SU. So only five unnumbered
                        // entries, none of them SA or SU, give TYPE_EVERY_WEEKDAY.
                        boolean hasNumber = false;
                        for(WeekdayNum wnd: getByDay())
                        {
                            hasNumber = hasNumber || (wnd.num != 0);
                            hasNumber = hasNumber || (wnd.wday == Weekday.SA);
                            hasNumber = hasNumber || (wnd.wday == Weekday.SU);
                        }
                        if(!hasNumber)
                        {
                            type = TYPE_EVERY_WEEKDAY;
                        }
                        else
                        {
                            type = TYPE_CUSTOM;
                        }
                    }
                    else if(getByDay().size() == 7)
                    {
                        // A weekly rule with seven unnumbered days is treated as daily.
                        boolean noNumber = true;
                        for(WeekdayNum wnd: getByDay())
                        {
                            noNumber = noNumber && (wnd.num == 0);
                        }
                        if(noNumber)
                        {
                            type = TYPE_DAILY;
                        }
                        else
                        {
                            type = TYPE_CUSTOM;
                        }
                    }
                    else
                    {
                        type = TYPE_CUSTOM;
                    }
                }
                else
                {
                    type = TYPE_CUSTOM;
                }
            } break;
            case MONTHLY:
            {
                basic = basic & (getByMonth().length == 0) & (getByWeekNo().length == 0) &
                        (getByYearDay().length == 0);
                if(basic && getInterval() < 2)
                {
                    // A single BYDAY entry with no BYMONTHDAY, such as BYDAY=3TU, is nth-weekday
                    // monthly. A single BYMONTHDAY with no BYDAY is day-of-month monthly.
                    if((getByDay().size() == 1) &&
                            (getByMonthDay().length == 0))
                    {
                        type = TYPE_MONTHLY_EVERY;
                    }
                    else if ((getByMonthDay().length == 1) &&
                            (getByDay().size() == 0))
                    {
                        type = TYPE_MONTHLY_ONDAY;
                    }
                    else
                    {
                        type = TYPE_CUSTOM;
                    }
                }
                else
                {
                    type = TYPE_CUSTOM;
                }
            } break;
            case YEARLY:
            {
                // Yearly is named only when no BY part is present at all, so a BYMONTH plus BYDAY
                // rule becomes custom rather than TYPE_YEARLY_EVERY.
                basic = basic & (getByDay().size() == 0) & (getByMonth().length == 0) &
                        (getByMonthDay().length == 0) & (getByWeekNo().length == 0) &
                        (getByYearDay().length == 0);
                if(basic && getInterval() < 2)
                {
                    type = TYPE_YEARLY;
                }
                else
                {
                    type = TYPE_CUSTOM;
                }
            } break;
        }

        // COUNT takes precedence over UNTIL. With COUNT the end date is derived from it. With
        // UNTIL the end date is set on a clone of startDate, so it keeps the start's time of day
        // and zone, and the occurrences are then counted by iterating. Without either, the end
        // date collapses to the start.
        if(getCount() != 0)
        {
            setOccurrences(getCount());
            rangeType = RangeType.RANGE_OCCURRENCE;
            updateEndDate();
        }
        else if(getUntil() != null)
        {
            GregorianCalendar rangeEndDate = (GregorianCalendar) startDate.clone();
            rangeEndDate.set(Calendar.YEAR, getUntil().year());
            rangeEndDate.set(Calendar.MONTH, getUntil().month() - 1);
            rangeEndDate.set(Calendar.DAY_OF_MONTH, getUntil().day());
            setEndDate(rangeEndDate);
            rangeType = RangeType.RANGE_END_DATE;
            updateOccurrences();
        }
        else
        {
            rangeType = RangeType.RANGE_NO_END_DATE;
            occurrences = OCCURRENCE_DEFAULT;
            setEndDate(startDate);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one must be
     * mirrored in the other.
     */
    private CRecurrence(Parcel in) throws ParseException
    {
        type = TYPE_NONE;

        String rule = in.readString();
        type = in.readInt();
        //ignore rule if type is none
        if(getType() != TYPE_NONE)
        {
            // For TYPE_NONE, toIcal wrote an empty string, which is skipped here. Other rules are
            // parsed and copied part by part into this instance.
            applyRules(new RRule(rule));
        }
        // Both calendars come back in the device's default zone, keeping only the instant from the
        // parcel.
        startDate = new GregorianCalendar();
        startDate.setTimeInMillis(in.readLong());
        rangeType = RangeType.values()[in.readInt()];
        occurrences = in.readInt();
        rangeEndDate = new GregorianCalendar();
        rangeEndDate.setTimeInMillis(in.readLong());

        weekNumber = in.readByte();
    }

    /**
     * Makes the inherited COUNT and UNTIL mirror rangeType. Both are cleared first, so switching
     * range never leaves the other limit in place. Only the date part of rangeEndDate reaches
     * UNTIL.
     */
    private void applyRangeRule()
    {
        setUntil(null);
        setCount(0);
        switch (rangeType)
        {
            case RANGE_OCCURRENCE:
            {
                setCount(occurrences);
            } break;
            case RANGE_END_DATE:
            {
                setUntil(new DateValueImpl(rangeEndDate.get(Calendar.YEAR), rangeEndDate.get(Calendar.MONTH) + 1,
                        rangeEndDate.get(Calendar.DAY_OF_MONTH)));
            } break;
            case RANGE_NO_END_DATE:
            {
            } break;
        }
    }

    /**
     * Fills FREQ and the BY parts for a TYPE_ value from the start date. It does not clear earlier
     * parts, which is why setType calls clearRules first. TYPE_NONE, TYPE_CUSTOM and unlisted
     * values leave the rule untouched.
     */
    public static void applyRule(RRule rule, GregorianCalendar startDate, int ruleType)
    {
        List<WeekdayNum> wdn;
        switch (ruleType)
        {
            case TYPE_DAILY:
            {
                rule.setFreq(Frequency.DAILY);
            } break;
            case TYPE_EVERY_WEEKDAY:
            {
                rule.setFreq(Frequency.WEEKLY);

                wdn = new ArrayList<WeekdayNum>(5);
                wdn.add(new WeekdayNum(0, Weekday.MO));
                wdn.add(new WeekdayNum(0, Weekday.TU));
                wdn.add(new WeekdayNum(0, Weekday.WE));
                wdn.add(new WeekdayNum(0, Weekday.TH));
                wdn.add(new WeekdayNum(0, Weekday.FR));
                rule.setByDay(wdn);
            } break;
            case TYPE_WEEKLY:
            {
                rule.setFreq(Frequency.WEEKLY);

                wdn = new ArrayList<WeekdayNum>(1);
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives a
                // 0-based index into Weekday.values().
                wdn.add(new WeekdayNum(0, Weekday.values()[startDate.get(Calendar.DAY_OF_WEEK) - 1]));
                rule.setByDay(wdn);
            } break;
            // Value 4 has no named constant. It produces the start weekday with interval 2.
            case 4:
            {
                rule.setFreq(Frequency.WEEKLY);

                wdn = new ArrayList<WeekdayNum>(1);
                wdn.add(new WeekdayNum(0, Weekday.values()[startDate.get(Calendar.DAY_OF_WEEK) - 1]));
                rule.setByDay(wdn);
                rule.setInterval(2);
            } break;
            case TYPE_MONTHLY_EVERY:
            {
                rule.setFreq(Frequency.MONTHLY);

                wdn = new ArrayList<WeekdayNum>(1);
                // DAY_OF_WEEK_IN_MONTH is 1 for days 1 to 7, 2 for days 8 to 14, and so on. A
                // start on the 16th therefore gives ordinal 3 with the start's weekday.
                wdn.add(new WeekdayNum(startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH),
                        Weekday.values()[startDate.get(Calendar.DAY_OF_WEEK) - 1]));
                rule.setByDay(wdn);
            } break;
            case TYPE_MONTHLY_ONDAY:
            {
                rule.setFreq(Frequency.MONTHLY);
                rule.setByMonthDay(new int[] {startDate.get(Calendar.DAY_OF_MONTH)});
            } break;
            case TYPE_YEARLY:
            {
                rule.setFreq(Frequency.YEARLY);
            } break;
            case TYPE_YEARLY_EVERY:
            {
                rule.setFreq(Frequency.YEARLY);

                wdn = new ArrayList<WeekdayNum>(1);
                wdn.add(new WeekdayNum(startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH), Weekday.values()[startDate.get(Calendar.DAY_OF_WEEK) - 1]));
                rule.setByDay(wdn);
            } break;
        }
    }

    /**
     * Resets every rule part except name, COUNT and UNTIL, so a type change cannot inherit BY
     * parts from the previous type.
     */
    private void clearRules()
    {
        int[] zeroLength = new int[0];
        setFreq(Frequency.DAILY);
        setWkSt(null);
        setInterval(0);

        setByDay(new ArrayList<WeekdayNum>());
        setByMonth(zeroLength);
        setByMonthDay(zeroLength);
        setByWeekNo(zeroLength);
        setByYearDay(zeroLength);

        setByHour(zeroLength);
        setByMinute(zeroLength);
        setBySecond(zeroLength);
        setBySetPos(zeroLength);
    }

    /**
     * Builds a new instance with the same fields. The start and end calendars are assigned, not
     * cloned, so copy and origin share them until setStartDate or setEndDate replaces one. Rule
     * parts are copied only when the type is not TYPE_NONE, and the rule name is not copied.
     */
    public static CRecurrence copy(CRecurrence origin)
    {
        CRecurrence copy = new CRecurrence();
        copy.type = origin.type;
        copy.startDate = origin.startDate;
        copy.rangeType = origin.rangeType;
        copy.occurrences = origin.occurrences;
        copy.rangeEndDate = origin.rangeEndDate;
        copy.weekNumber = origin.weekNumber;

        if(copy.type != TYPE_NONE)
        {
            copy.setFreq(origin.getFreq());
            copy.setWkSt(origin.getWkSt());
            copy.setUntil(origin.getUntil());
            copy.setCount(origin.getCount());
            copy.setInterval(origin.getInterval());

            copy.setByDay(origin.getByDay());
            copy.setByMonth(origin.getByMonth());
            copy.setByMonthDay(origin.getByMonthDay());
            copy.setByWeekNo(origin.getByWeekNo());
            copy.setByYearDay(origin.getByYearDay());

            copy.setByHour(origin.getByHour());
            copy.setByMinute(origin.getByMinute());
            copy.setBySecond(origin.getBySecond());
            copy.setBySetPos(origin.getBySetPos());
        }
        return copy;
    }

    /**
     * Builds the ordered choices for the recurrence drop-down, keyed by TYPE_ value; the
     * LinkedHashMap's insertion order is the display order.
     */
    public static LinkedHashMap<Integer, String> getValuesRecurrence(Context context, GregorianCalendar startTimeTask, GregorianCalendar endTimeTask)
    {
        String[] context_values = getValuesRecurrence(context, startTimeTask);

        // put in map according values CRecurrence
        LinkedHashMap<Integer, String> valuesRecurrence = new LinkedHashMap<Integer, String>();

        int numberDays = EEvent.getDaysBetweenDates(startTimeTask, endTimeTask);
        // recurrence values
        valuesRecurrence.put(TYPE_NONE, context_values[0]);
        // Choices are filtered by the day count between start and end, checked against
        // maxDurations. Exactly 1 offers daily, plus every weekday when the start is not Saturday
        // or Sunday. Weekly needs at most 7, the two monthly kinds at most 14 (maxDurations[4]),
        // and the two yearly kinds at most 28 (maxDurations[6]).
        if(numberDays == maxDurations[TYPE_DAILY])
        {
            valuesRecurrence.put(TYPE_DAILY, context_values[1]);
            int dayOfWeek = startTimeTask.get(Calendar.DAY_OF_WEEK);
            if(!(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY))
            {
                valuesRecurrence.put(TYPE_EVERY_WEEKDAY, context_values[2]);
            }
        }
        if(numberDays <= maxDurations[TYPE_WEEKLY])
        {
            valuesRecurrence.put(TYPE_WEEKLY, context_values[3]);
        }
        if(numberDays <= maxDurations[4])
        {
            valuesRecurrence.put(TYPE_MONTHLY_EVERY, context_values[4]);
            valuesRecurrence.put(TYPE_MONTHLY_ONDAY, context_values[5]);
        }
        if(numberDays <= maxDurations[6])
        {
            valuesRecurrence.put(TYPE_YEARLY, context_values[6]);
            valuesRecurrence.put(TYPE_YEARLY_EVERY, context_values[8]);
        }
        // None and custom are always offered. Label indices equal the TYPE_ value up to
        // TYPE_WEEKLY and are one lower from TYPE_MONTHLY_EVERY on, so custom reads label 7 and
        // yearly-every reads label 8.
        valuesRecurrence.put(TYPE_CUSTOM, context_values[7] + "…");

        return valuesRecurrence;
    }

    /**
     * Loads the label templates and fills the date-dependent ones from the start. Index 3 gets a
     * weekday, 4 an ordinal and weekday, 5 the day of month, 6 month and day, and 8 ordinal,
     * weekday and month. The ordinal and weekday arrays are indexed by DAY_OF_WEEK_IN_MONTH - 1
     * and DAY_OF_WEEK - 1, so they need at least five and seven entries, with Sunday first.
     */
    public static String[] getValuesRecurrence(Context context, GregorianCalendar startTimeTask)
    {
        String[] weekNum = context.getResources().getStringArray(R.array.week_ordinals);
        String[] weekNames = context.getResources().getStringArray(R.array.day_names_short);
        String[] weekNamesShort = context.getResources().getStringArray(R.array.day_names_long);
        String[] monthNames = context.getResources().getStringArray(R.array.month_names_short);
        String[] context_values = context.getResources().getStringArray(R.array.calendar_recurrence_labels);

        // The weekly label reads day_names_short, while the monthly and yearly labels read
        // day_names_long through weekNamesShort.
        context_values[3] = String.format(context_values[3], weekNames[startTimeTask.get(Calendar.DAY_OF_WEEK) - 1]);
        // recurrence "TYPE_MONTHLY_EVERY" case "every second Tuesday", for example
        context_values[4] = String.format(context_values[4],
                //Order of week in month, From all lists first element - 0
                weekNum[startTimeTask.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1],
                //Day of week, From all lists first element - 0
                weekNamesShort[startTimeTask.get(Calendar.DAY_OF_WEEK) - 1]);
        // recurrence "TYPE_MONTHLY_ONDAY" case "on the 21th day", for example
        context_values[5] = String.format(context_values[5], startTimeTask.get(Calendar.DATE));
        // recurrence "TYPE_YEARLY" case "on SEP 21", for example, when the format has %s first
        if(context_values[6].indexOf("%s") < context_values[6].indexOf("%d"))
        {
            context_values[6] = String.format(context_values[6], monthNames[startTimeTask.get(Calendar.MONTH)], startTimeTask.get(Calendar.DATE));
        }
        // anyway "21 Sep", for example
        else
        {
            context_values[6] = String.format(context_values[6], startTimeTask.get(Calendar.DATE), monthNames[startTimeTask.get(Calendar.MONTH)]);
        }

        //"every second Tuesday of Sep", for example
        context_values[8] = String.format(context_values[8],
                //Order of week in month, From all lists first element - 0
                weekNum[startTimeTask.get(Calendar.DAY_OF_WEEK_IN_MONTH) - 1],
                //Day of week, From all lists first element - 0
                weekNamesShort[startTimeTask.get(Calendar.DAY_OF_WEEK) - 1],
                //Month, From all lists first element - 0
                monthNames[startTimeTask.get(Calendar.MONTH)]);

        return context_values;
    }

    /**
     * Copies every part of another rule over this one, name included. The range fields are not
     * touched, so the next applyRangeRule overwrites the copied COUNT and UNTIL.
     */
    public void applyRules(RRule rule)
    {
        setName(rule.getName());
        setFreq(rule.getFreq());
        setWkSt(rule.getWkSt());
        setUntil(rule.getUntil());
        setCount(rule.getCount());
        setInterval(rule.getInterval());

        setByDay(rule.getByDay());
        setByMonth(rule.getByMonth());
        setByMonthDay(rule.getByMonthDay());
        setByWeekNo(rule.getByWeekNo());
        setByYearDay(rule.getByYearDay());

        setByHour(rule.getByHour());
        setByMinute(rule.getByMinute());
        setBySecond(rule.getBySecond());
        setBySetPos(rule.getBySetPos());
    }

    /**
     * Syncs COUNT and UNTIL first because the library estimate reads the rule. TYPE_NONE and any
     * estimate below 1 both return Integer.MAX_VALUE.
     */
    @Override
    public int approximateIntervalInDays()
    {
        applyRangeRule();

        if(type == TYPE_NONE)
        {
            return Integer.MAX_VALUE;
        }

        int result = super.approximateIntervalInDays();
        if(result < 1)
        {
            result = Integer.MAX_VALUE;
        }

        return result;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * Cheap field comparisons run first. Occurrences matter only for count ranges, and the end
     * instant only for end-date ranges. The final toIcal comparison calls applyRangeRule on both
     * objects, so equals rewrites their COUNT and UNTIL to match their range fields.
     */
    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(!(o instanceof CRecurrence))
        {
            return false;
        }
        CRecurrence r = (CRecurrence) o;
        //first check
        if(r.getStartDate().getTimeInMillis() != getStartDate().getTimeInMillis())
        {
            return false;
        }
        if(r.getType() != getType())
        {
            return false;
        }
        if(r.getRange() != getRange())
        {
            return false;
        }
        if(r.getRange() == RangeType.RANGE_OCCURRENCE)
        {
            if(r.getOccurrences() != getOccurrences())
            {
                return false;
            }
        }
        if(r.getRange() == RangeType.RANGE_END_DATE)
        {
            if(r.getEndDate().getTimeInMillis() != getEndDate().getTimeInMillis())
            {
                return false;
            }
        }

        //second check (slow)
        return r.toIcal().equals(toIcal());
    }

    public GregorianCalendar getEndDate()
    {
        return rangeEndDate;
    }

    public int getOccurrences()
    {
        return occurrences;
    }

    public RangeType getRange()
    {
        return rangeType;
    }

    /**
     * Expands the series into calendars that carry the start's time of day. TYPE_MONTHLY_EVERY,
     * TYPE_YEARLY_EVERY, and custom monthly or yearly rules with weekNumber above 0 are stepped by
     * hand; every other rule goes through the library iterator. All paths stop once a date passes
     * DATE_LIMIT, and open-ended series also stop after noEndDateCount[type] passes. A null FREQ
     * returns an empty list.
     */
    public List<GregorianCalendar> getSeriesDates()
    {
        applyRangeRule();

        List<GregorianCalendar> dates = new ArrayList<GregorianCalendar>();

        int i = 0;
        // Iteration is anchored on the start's date only; DateValue months are 1-based.
        DateValue periodStart = new DateValueImpl(startDate.get(Calendar.YEAR), (startDate.get(Calendar.MONTH) + 1), startDate.get(Calendar.DAY_OF_MONTH));
        String debug = "getSeriesDates DateValue " + periodStart.toString();

        if(getFreq() != null)
        {
            if(type == TYPE_MONTHLY_EVERY)
            {
                GregorianCalendar calendar = (GregorianCalendar) getStartDate().clone();
                dates.add((GregorianCalendar) calendar.clone());
                // Loops while the last date is before the end date, or, for an open-ended range,
                // until noEndDateCount is reached. The start is always in the list, even when it
                // already lies past the end date.
                while((calendar.before(getEndDate()) || getRange() == RangeType.RANGE_NO_END_DATE) && !(getRange() == RangeType.RANGE_NO_END_DATE && i >= noEndDateCount[getType()]))
                {
                    // After moving a month on, the calendar is set to the start weekday within its
                    // week, then walked a week at a time until DAY_OF_WEEK_IN_MONTH equals
                    // weekNumber. With weekNumber 3, a Tuesday that lands on the 2nd has ordinal
                    // 1, so two forward steps reach the 16th, ordinal 3. The last two loops bring
                    // the date back into oldMonth if the weekday set or the walk crossed a month
                    // boundary.
                    calendar.add(Calendar.MONTH, 1);
                    int oldMonth = calendar.get(Calendar.MONTH);

                    calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
                    while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) > getWeekNumber())
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, -1);
                    }
                    while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) < getWeekNumber())
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    }
                    while(calendar.get(Calendar.MONTH) > oldMonth)
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, -1);
                    }
                    while(calendar.get(Calendar.MONTH) < oldMonth)
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    }
                    try
                    {
                        // An OutOfMemoryError while cloning ends expansion early and returns the
                        // dates gathered so far.
                        dates.add((GregorianCalendar) calendar.clone());
                    }
                    catch(OutOfMemoryError e)
                    {
                        return dates;
                    }
                    i++;
                    if(calendar.after(DATE_LIMIT))
                    {
                        return dates;
                    }
                }
            }
            else if(type == TYPE_YEARLY_EVERY)
            {
                GregorianCalendar calendar = (GregorianCalendar) getStartDate().clone();
                dates.add((GregorianCalendar) calendar.clone());
                while((calendar.before(getEndDate()) || getRange() == RangeType.RANGE_NO_END_DATE) && !(getRange() == RangeType.RANGE_NO_END_DATE && i >= noEndDateCount[getType()]))
                {
                    // Same walk as the monthly branch, one year at a time, so the date stays in
                    // the start month with the same weekday ordinal.
                    calendar.add(Calendar.YEAR, 1);
                    int oldMonth = calendar.get(Calendar.MONTH);

                    calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
                    while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) > getWeekNumber())
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, -1);
                    }
                    while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) < getWeekNumber())
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    }
                    while(calendar.get(Calendar.MONTH) > oldMonth)
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, -1);
                    }
                    while(calendar.get(Calendar.MONTH) < oldMonth)
                    {
                        calendar.add(Calendar.WEEK_OF_MONTH, 1);
                    }
                    try
                    {
                        dates.add((GregorianCalendar) calendar.clone());
                    }
                    catch(OutOfMemoryError e)
                    {
                        return dates;
                    }
                    i++;
                    if(calendar.after(DATE_LIMIT))
                    {
                        return dates;
                    }
                }
            }
            else if(((type == TYPE_CUSTOM)) && (weekNumber > 0))
            {
                if(getFreq() == Frequency.MONTHLY)
                {
                    GregorianCalendar calendar = (GregorianCalendar) getStartDate().clone();
                    int step = getInterval();
                    dates.add((GregorianCalendar) calendar.clone());
                    // This condition always requires the date to be before rangeEndDate, and it
                    // also caps open-ended ranges by noEndDateCount.
                    while(calendar.before(getEndDate()) && (getRange() != RangeType.RANGE_NO_END_DATE || i < noEndDateCount[getType()]))
                    {
                        // Steps by the rule's interval; interval 3 moves three months per pass
                        // before the weekday walk.
                        calendar.add(Calendar.MONTH, step);
                        int oldMonth = calendar.get(Calendar.MONTH);

                        calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
                        while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) > getWeekNumber())
                        {
                            calendar.add(Calendar.WEEK_OF_MONTH, -1);
                        }
                        while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) < getWeekNumber())
                        {
                            calendar.add(Calendar.WEEK_OF_MONTH, 1);
                        }
                        // Any month drift is undone only by stepping back a week at a time.
                        while(calendar.get(Calendar.MONTH) != oldMonth)
                        {
                            calendar.add(Calendar.WEEK_OF_MONTH, -1);
                        }
                        dates.add((GregorianCalendar) calendar.clone());
                        i++;
                        if(calendar.after(DATE_LIMIT))
                        {
                            return dates;
                        }
                    }
                }
                else if(getFreq() == Frequency.YEARLY)
                {
                    GregorianCalendar calendar = (GregorianCalendar) getStartDate().clone();
                    int step = getInterval();
                    dates.add((GregorianCalendar) calendar.clone());
                    while(calendar.before(getEndDate()) && (getRange() != RangeType.RANGE_NO_END_DATE || i < noEndDateCount[getType()]))
                    {
                        calendar.add(Calendar.YEAR, step);
                        int oldMonth = calendar.get(Calendar.MONTH);

                        calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
                        while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) > getWeekNumber())
                        {
                            calendar.add(Calendar.WEEK_OF_MONTH, -1);
                        }
                        while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH) < getWeekNumber())
                        {
                            calendar.add(Calendar.WEEK_OF_MONTH, 1);
                        }
                        while(calendar.get(Calendar.MONTH) > oldMonth)
                        {
                            calendar.add(Calendar.WEEK_OF_MONTH, -1);
                        }
                        while(calendar.get(Calendar.MONTH) < oldMonth)
                        {
                            calendar.add(Calendar.WEEK_OF_MONTH, 1);
                        }
                        dates.add((GregorianCalendar) calendar.clone());
                        i++;
                        if(calendar.after(DATE_LIMIT))
                        {
                            return dates;
                        }
                    }
                }
            }
            else
            {
                // The iterator's dates are read in UTC to get year, month and day. Only those are
                // copied onto a clone of the start, and the start's time fields are reapplied, so
                // each occurrence keeps the start time in the start's zone.
                Iterator<Date> icaliter = DateIteratorFactory.createDateIterator(RecurrenceIteratorFactory.createRecurrenceIterator(this, periodStart, startDate.getTimeZone()));
                GregorianCalendar calendar;
                // For bounded ranges, COUNT or UNTIL from applyRangeRule ends the iterator;
                // open-ended ones rely on noEndDateCount and DATE_LIMIT.
                while(icaliter.hasNext() && (!(getRange() == RangeType.RANGE_NO_END_DATE) || i < noEndDateCount[getType()]))
                {
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    c.setTime(icaliter.next());
                    calendar = (GregorianCalendar) getStartDate().clone();

                    calendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
                    calendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
                    calendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
                    calendar.set(Calendar.HOUR_OF_DAY, startDate.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, startDate.get(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, startDate.get(Calendar.SECOND));
                    calendar.set(Calendar.MILLISECOND, startDate.get(Calendar.MILLISECOND));

                    dates.add(calendar);
                    i++;
                    if(calendar.after(DATE_LIMIT))
                    {
                        return dates;
                    }
                }
            }
        }
        return dates;
    }

    public GregorianCalendar getStartDate()
    {
        return startDate;
    }

    public int getType()
    {
        return type;
    }

    public byte getWeekNumber()
    {
        return weekNumber;
    }

    /**
     * Uses only fields that equals compares directly, with the occurrence count only for count
     * ranges, so equal objects hash alike. The start instant is truncated to its low 32 bits.
     */
    @Override
    public int hashCode()
    {
        int hash = 11;
        hash = 7 * hash + getType();
        hash = 7 * hash + (int) startDate.getTimeInMillis();
        hash = 7 * hash + (rangeType == RangeType.RANGE_OCCURRENCE ? occurrences : 0);
        return hash;
    }

    /**
     * Stores a clone, so later changes to the caller's calendar do not move this end date.
     */
    public void setEndDate(GregorianCalendar endDate)
    {
        rangeEndDate = (GregorianCalendar) endDate.clone();
    }

    public void setOccurrences(int occurrences)
    {
        this.occurrences = occurrences;
    }

    /**
     * Clears whichever inherited limit no longer applies. The new limit itself is written later by
     * applyRangeRule, from occurrences or rangeEndDate.
     */
    public void setRange(RangeType range)
    {
        rangeType = range;
        switch(range)
        {
            case RANGE_NO_END_DATE:
            {
                setCount(0);
                setUntil(null);
            }
            break;
            case RANGE_OCCURRENCE:
            {
                setUntil(null);
            }
            break;
            case RANGE_END_DATE:
            {
                setCount(0);
            }
            break;
        }
    }

    /**
     * Only the start field changes. Rule parts that applyRule derived from the old start, such as
     * BYDAY or BYMONTHDAY, stay as they were until setType runs again.
     */
    public void setStartDate(GregorianCalendar date)
    {
        startDate = (GregorianCalendar) date.clone();
    }

    /**
     * Clears the rule parts, then rebuilds them from the current startDate. startDate must be
     * non-null for TYPE_WEEKLY, 4, TYPE_MONTHLY_EVERY, TYPE_MONTHLY_ONDAY and TYPE_YEARLY_EVERY.
     * COUNT and UNTIL are not cleared.
     */
    public void setType(int type)
    {
        this.type = type;
        clearRules();
        applyRule(this, startDate, type);
    }

    public void setWeekNumber(byte weekNumber)
    {
        this.weekNumber = weekNumber;
    }

    /**
     * TYPE_NONE serializes to an empty string, which the Parcel constructor skips. Otherwise the
     * range is synced into COUNT and UNTIL before the library writes the rule text.
     */
    @Override
    public String toIcal()
    {
        if(type == TYPE_NONE)
        {
            return "";
        }

        applyRangeRule();
        return super.toIcal();
    }

    /**
     * Computes the date of the last occurrence for bounded ranges. The nth-weekday kinds step
     * occurrences - 1 periods (times the interval for custom rules) from the start, then walk to
     * the weekday whose WEEK_OF_MONTH equals weekNumber. For example, ten monthly occurrences from
     * a March start jump nine months to December before the walk. Other rules run the library
     * iterator to its last date. Open-ended ranges keep their current end date.
     */
    public void updateEndDate()
    {
        applyRangeRule();

        if(getRange() == RangeType.RANGE_NO_END_DATE)
        {
            return;
        }

        int steps;

        GregorianCalendar calendar = (GregorianCalendar) startDate.clone();
        // With occurrences 0, steps is -1, which moves the calendar one period before the start.
        steps = getOccurrences() - 1;
        if(type == TYPE_MONTHLY_EVERY)
        {
            calendar.add(Calendar.MONTH, steps);
            int oldMonth = calendar.get(Calendar.MONTH);

            calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
            while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) > getWeekNumber())
            {
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
            }
            while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) < getWeekNumber())
            {
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
            }
            while(calendar.get(Calendar.MONTH) != oldMonth)
            {
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
            }
            rangeEndDate = calendar;
        }
        else if(type == TYPE_YEARLY_EVERY)
        {
            calendar.add(Calendar.YEAR, steps);
            int oldMonth = calendar.get(Calendar.MONTH);

            calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
            while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) > getWeekNumber())
            {
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
            }
            while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) < getWeekNumber())
            {
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
            }
            while(calendar.get(Calendar.MONTH) != oldMonth)
            {
                calendar.add(Calendar.WEEK_OF_MONTH, -1);
            }
            rangeEndDate = calendar;
        }
        else if((type == TYPE_CUSTOM) && (weekNumber > 0))
        {
            if(getFreq() == Frequency.MONTHLY)
            {
                calendar.add(Calendar.MONTH, steps * getInterval());
                int oldMonth = calendar.get(Calendar.MONTH);

                calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
                while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) > getWeekNumber())
                {
                    calendar.add(Calendar.WEEK_OF_MONTH, -1);
                }
                while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) < getWeekNumber())
                {
                    calendar.add(Calendar.WEEK_OF_MONTH, 1);
                }
                while(calendar.get(Calendar.MONTH) != oldMonth)
                {
                    calendar.add(Calendar.WEEK_OF_MONTH, -1);
                }

                rangeEndDate = calendar;
            }
            else if(getFreq() == Frequency.YEARLY)
            {
                calendar.add(Calendar.YEAR, steps * getInterval());
                int oldMonth = calendar.get(Calendar.MONTH);

                calendar.set(Calendar.DAY_OF_WEEK, getStartDate().get(Calendar.DAY_OF_WEEK));
                while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) > getWeekNumber())
                {
                    calendar.add(Calendar.WEEK_OF_MONTH, -1);
                }
                while(calendar.get(Calendar.MONTH) == oldMonth && calendar.get(Calendar.WEEK_OF_MONTH) < getWeekNumber())
                {
                    calendar.add(Calendar.WEEK_OF_MONTH, 1);
                }
                while(calendar.get(Calendar.MONTH) != oldMonth)
                {
                    calendar.add(Calendar.WEEK_OF_MONTH, -1);
                }

                rangeEndDate = calendar;
            }
        }
        else
        {
            DateValue periodStart = new DateValueImpl(startDate.get(Calendar.YEAR), (startDate.get(Calendar.MONTH) + 1), startDate.get(Calendar.DAY_OF_MONTH));
            Iterator<Date> icaliter = DateIteratorFactory.createDateIterator(RecurrenceIteratorFactory.createRecurrenceIterator(this, periodStart, startDate.getTimeZone()));

            Date end = null;
            // Drains the whole iterator, relying on the COUNT or UNTIL set by applyRangeRule to
            // end it.
            while(icaliter.hasNext())
            {
                end = icaliter.next();
            }

            // The new calendar starts at the current moment. The end date takes the date of the
            // last occurrence but keeps the current time of day; with no occurrences at all it
            // stays at now.
            rangeEndDate = new GregorianCalendar();

            if(end != null)
            {
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(end);
                rangeEndDate.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
        }
    }

    /**
     * Counts the dates the library iterator yields under the current COUNT or UNTIL and stores the
     * total. Open-ended ranges return early because the iterator would not end. No nth-weekday
     * walk or DATE_LIMIT applies here, unlike getSeriesDates.
     */
    public void updateOccurrences()
    {
        applyRangeRule();

        if(getRange() == RangeType.RANGE_NO_END_DATE)
        {
            return;
        }

        DateValue periodStart = new DateValueImpl(startDate.get(Calendar.YEAR), (startDate.get(Calendar.MONTH) + 1), startDate.get(Calendar.DAY_OF_MONTH));
        Iterator<Date> icaliter = DateIteratorFactory
                .createDateIterator(RecurrenceIteratorFactory.createRecurrenceIterator(this, periodStart, startDate
                        .getTimeZone()));
        int occurrences = 0;
        while(icaliter.hasNext())
        {
            icaliter.next();
            occurrences++;
        }

        setOccurrences(occurrences);
    }

    /**
     * Switches to the type picked in the drop-down and keeps a non-zero occurrence count. It
     * resets weekNumber, so custom rules use the library iterator until setWeekNumber sets it
     * again.
     */
    public void updateType(int dropDownType)
    {
        setType(dropDownType);

        occurrences = (occurrences == 0) ? OCCURRENCE_DEFAULT : occurrences;
        weekNumber = 0;
    }

    /**
     * Writes the RRULE text first, then the fields in the order the Parcel constructor reads them;
     * toIcal also syncs COUNT and UNTIL as a side effect. Both calendars travel only as instants.
     */
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(toIcal());

        dest.writeInt(type);
        dest.writeLong(startDate.getTimeInMillis());
        dest.writeInt(rangeType.ordinal());
        dest.writeInt(occurrences);
        dest.writeLong(rangeEndDate.getTimeInMillis());

        dest.writeByte(weekNumber);
    }
}
