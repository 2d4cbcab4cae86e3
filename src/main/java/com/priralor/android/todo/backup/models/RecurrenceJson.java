/*
 * Carries one task recurrence rule in backup form, with one field for each setting of a
 * TRecurrence. The pattern is given by the repeat kind, interval number and day, week and month
 * values; the range is given by the range kind with an occurrence count or an end date.
 */
package com.priralor.android.todo.backup.models;

import com.priralor.android.todo.models.TRecurrence;

public class RecurrenceJson {
    public int type;
    public Long startDate;
    public TRecurrence.RecurrenceType recurrenceType;
    public int number;
    public byte day;
    public byte weekMask;
    public byte weekNumber;
    public byte weekDay;
    public byte month;
    public TRecurrence.RangeType rangeType;
    public int occurrences;
    public Long rangeEndDate;
    public Integer regenerateNumber;
    public Boolean regenerate;

    /**
     * The constructor takes primitive int and boolean for the regeneration values, so objects
     * built through it never hold null there, although the boxed fields themselves allow it.
     */
    public RecurrenceJson(int type, Long startDate, TRecurrence.RecurrenceType recurrenceType, int number,
                          byte day, byte weekMask, byte weekNumber, byte weekDay, byte month,
                          TRecurrence.RangeType rangeType, int occurrences, Long rangeEndDate, int regenerateNumber, boolean regenerate) {
        this.type = type;
        this.startDate = startDate;
        this.recurrenceType = recurrenceType;
        this.number = number;
        this.day = day;
        this.weekMask = weekMask;
        this.weekNumber = weekNumber;
        this.weekDay = weekDay;
        this.month = month;
        this.rangeType = rangeType;
        this.occurrences = occurrences;
        this.rangeEndDate = rangeEndDate;
        this.regenerateNumber = regenerateNumber;
        this.regenerate = regenerate;
    }
}
