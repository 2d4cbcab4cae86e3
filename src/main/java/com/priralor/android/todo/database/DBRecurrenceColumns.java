/*
 * Names the columns of a recurrence row, on top of _ID from BaseColumns. The columns follow the
 * fields of RecurrenceJson: the repeat kind, the interval number, the day, week mask, week number,
 * weekday and month that fix the pattern, and then the range kind with its occurrence count or end
 * date, plus the regeneration settings.
 */
package com.priralor.android.todo.database;

import android.provider.BaseColumns;

public class DBRecurrenceColumns implements BaseColumns {
    public static final String RECURRENCE_REPEAT_TYPE = "repeat_type";
    public static final String RECURRENCE_NUMBER = "number";
    public static final String RECURRENCE_DAY = "nday";
    public static final String RECURRENCE_WEEK_MASK = "weekmask";
    public static final String RECURRENCE_WEEK_NUMBER = "weeknumber";
    public static final String RECURRENCE_WEEK_DAY = "nweekday";
    public static final String RECURRENCE_MONTH = "nmonth";
    /**
     * Holds the range kind that TRecurrence.RangeType names: no end date, a number of occurrences,
     * or an end date.
     */
    public static final String RECURRENCE_RANGE = "repeat_end_type";
    public static final String RECURRENCE_OCCUR = "occur_count";
    public static final String RECURRENCE_END = "end_date";
    public static final String RECURRENCE_REGENERATE_NUMBER = "regenerate_number";
    public static final String RECURRENCE_REGENERATE = "is_regenerate";
}
