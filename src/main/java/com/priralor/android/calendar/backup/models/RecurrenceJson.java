/*
 * Backup form of a recurrence: dates in epoch milliseconds and the rule as the iCal text from
 * CRecurrence.toIcal, which RecurrenceJsonAdapter parses back only when type is nonzero.
 */
package com.priralor.android.calendar.backup.models;

import com.priralor.android.calendar.models.CRecurrence;

public class RecurrenceJson {

    public int type;
    public Long startDate;
    public CRecurrence.RangeType rangeType;
    public int occurrences;
    public Long rangeEndDate;
    public String rule;

    public RecurrenceJson(int type, Long startDate, CRecurrence.RangeType rangeType, int occurrences,
                          Long rangeEndDate, String rule) {
        this.type = type;
        this.startDate = startDate;
        this.rangeType = rangeType;
        this.occurrences = occurrences;
        this.rangeEndDate = rangeEndDate;
        this.rule = rule;
    }

}
