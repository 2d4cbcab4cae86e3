/*
 * Moshi adapter between a task recurrence and its backup JSON record. Start and range-end dates
 * travel as epoch milliseconds and are rebuilt as GregorianCalendar objects in the default time
 * zone. All other recurrence fields are copied across unchanged, except the two regenerate fields,
 * which get defaults when missing.
 */
package com.priralor.android.todo.backup.jsonadapters;

import com.priralor.android.todo.backup.models.RecurrenceJson;
import com.priralor.android.todo.models.TRecurrence;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.GregorianCalendar;

public class ReccurenceJsonAdapter {

    @FromJson
    TRecurrence fromJson(RecurrenceJson recurrenceJson) {
        // Each date gets its own calendar so start and end never share one mutable object; for
        // example, a startDate of 0 gives a calendar set to the epoch.
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis(recurrenceJson.startDate);
        GregorianCalendar endDate = new GregorianCalendar();
        endDate.setTimeInMillis(recurrenceJson.rangeEndDate);
        // A record without regenerateNumber or regenerate yields 0 and false, so reading and then
        // writing emits an explicit 0 and false where the input had none.
        return new TRecurrence(recurrenceJson.type, startDate, recurrenceJson.recurrenceType, recurrenceJson
                .number, recurrenceJson.day, recurrenceJson.weekMask, recurrenceJson.weekNumber, recurrenceJson
                .weekDay, recurrenceJson.month, recurrenceJson.rangeType, recurrenceJson.occurrences, endDate,
                recurrenceJson.regenerateNumber == null ? 0 : recurrenceJson.regenerateNumber, recurrenceJson
                .regenerate == null ? false : recurrenceJson.regenerate);
    }

    @ToJson
    RecurrenceJson toJson(TRecurrence recurrence) {
        // Both calendars are read without null checks, so a recurrence must have start and end
        // dates set; they are reduced back to the milliseconds that fromJson expects.
        return new RecurrenceJson(recurrence.getType(), recurrence.getStartDate().getTimeInMillis(), recurrence
                .getRecurrenceType(), recurrence.getNumber(), recurrence.getDay(), recurrence.getWeekMask(), recurrence
                .getWeekNumber(), recurrence.getWeekDay(), recurrence.getMonth(), recurrence.getRangeType(), recurrence
                .getOccurrences(), recurrence.getEndDate().getTimeInMillis(), recurrence.getRegenerateNumber(),
                recurrence.isRegenerate());
    }

}
