/*
 * Maps CRecurrence to and from RecurrenceJson for Moshi. Reading turns startDate and rangeEndDate
 * into calendars and picks a CRecurrence constructor by whether a rule should be parsed. Writing
 * stores the recurrence's own iCal text as the rule, so a later read parses that same text.
 */
package com.priralor.android.calendar.backup.jsonadapters;

import com.priralor.android.calendar.backup.models.RecurrenceJson;
import com.priralor.android.calendar.models.CRecurrence;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.text.ParseException;
import java.util.GregorianCalendar;

public class RecurrenceJsonAdapter {

    @FromJson
    CRecurrence fromJson(RecurrenceJson recurrenceJson) {
        GregorianCalendar startCalendar = new GregorianCalendar();
        // startDate and rangeEndDate are unboxed, so both must be present in the backup.
        startCalendar.setTimeInMillis(recurrenceJson.startDate);

        GregorianCalendar endEquivalentCalendar = new GregorianCalendar();
        endEquivalentCalendar.setTimeInMillis(recurrenceJson.rangeEndDate);

        try {
            // A nonzero type with a non-empty rule uses the rule-parsing constructor; type 0, or a
            // null or empty rule, uses the field-only one. For example, type 0 with rule "X" takes
            // the second branch and the rule is ignored.
            if (recurrenceJson.type != 0 && recurrenceJson.rule != null &&
                                recurrenceJson.rule.length() != 0) {
                return new CRecurrence(recurrenceJson.type,
                                recurrenceJson.rule, startCalendar,
                                recurrenceJson.rangeType, recurrenceJson.occurrences,
                                endEquivalentCalendar);
            } else {
                return new CRecurrence(recurrenceJson.type, startCalendar, recurrenceJson.rangeType,
                                recurrenceJson.occurrences, endEquivalentCalendar);
            }
        } catch (ParseException e) {
            // A rule that fails to parse is logged and null is returned, so the failure does not
            // propagate and the event is restored without a recurrence.
            e.printStackTrace();
            return null;
        }
    }

    @ToJson
    RecurrenceJson toJson(CRecurrence recurrence) {
        // The rule is always taken from toIcal(), which is what the first fromJson branch parses;
        // start and end dates must be non-null here.
        return new RecurrenceJson(recurrence.getType(),
                recurrence.getStartDate().getTimeInMillis(),
                recurrence.getRange(),
                recurrence.getOccurrences(),
                recurrence.getEndDate().getTimeInMillis(),
                recurrence.toIcal());
    }

}
