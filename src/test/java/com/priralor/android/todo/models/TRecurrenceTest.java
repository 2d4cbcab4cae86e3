/*
 * Tests TRecurrence.incrementDate and getSuitableDaysBetweenTwoDates on weekly custom rules with a
 * one-day mask, once for a Saturday and once for a Wednesday. It also reads an RRULE string for
 * every second month on the 15th, then checks the rule's next date and the text toIcal writes
 * back.
 */
package com.priralor.android.todo.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The weekly step of a custom rule on one weekday, Saturday included.
 */
public class TRecurrenceTest {

    private static TRecurrence weeklyOn(GregorianCalendar start, int dayOfWeek) {
        // Bit dayOfWeek - 1 marks the weekday, so SATURDAY (7) gives 1 << 6 = 64 and WEDNESDAY (4)
        // gives 8; the day of month and the 1-based month come from start.
        return new TRecurrence(TRecurrence.TYPE_CUSTOM, start, TRecurrence.RecurrenceType.RECURRENCE_WEEKLY, 1,
                (byte) start.get(Calendar.DAY_OF_MONTH), (byte) (1 << (dayOfWeek - 1)), (byte) 1, (byte) 1,
                (byte) (start.get(Calendar.MONTH) + 1), TRecurrence.RangeType.RANGE_OCCURRENCE, 3,
                new GregorianCalendar(), 1, false);
    }

    @Test(timeout = 5000)
    public void singleWeekdayRulesStepOneWeekAndCountTheirDays() {
        // 2026-01-03 is a Saturday, 2026-01-07 a Wednesday.
        for (int[] day : new int[][]{{3, Calendar.SATURDAY}, {7, Calendar.WEDNESDAY}}) {
            GregorianCalendar start = new GregorianCalendar(2026, Calendar.JANUARY, day[0]);
            TRecurrence rule = weeklyOn(start, day[1]);

            // A clone is passed so that start stays as built, whatever incrementDate does with the
            // calendar it gets.
            GregorianCalendar next = TRecurrence.incrementDate((GregorianCalendar) start.clone(), rule);
            assertEquals(new GregorianCalendar(2026, Calendar.JANUARY, day[0] + 7).getTimeInMillis(), next.getTimeInMillis());

            GregorianCalendar end = new GregorianCalendar(2026, Calendar.JANUARY, day[0] + 21);
            assertEquals(3, TRecurrence.getSuitableDaysBetweenTwoDates(start, end, 1, (byte) (1 << (day[1] - 1)), true));
        }
    }

    @Test(timeout = 5000)
    public void aCustomMonthlyRuleOnADayOfTheMonthIsReadAsThatDay() throws Exception {
        // Every two months on the 15th, from Thursday 2026-01-15 (the third Thursday).
        GregorianCalendar start = new GregorianCalendar(2026, Calendar.JANUARY, 15);
        TRecurrence rule = new TRecurrence("RRULE:FREQ=MONTHLY;INTERVAL=2;BYMONTHDAY=15;COUNT=3", start);

        GregorianCalendar next = TRecurrence.incrementDate((GregorianCalendar) start.clone(), rule);
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 15).getTimeInMillis(), next.getTimeInMillis());
        // The expected text puts COUNT before INTERVAL and BYMONTHDAY, drops the RRULE: prefix and
        // ends with a newline.
        assertEquals("FREQ=MONTHLY;COUNT=3;INTERVAL=2;BYMONTHDAY=15\n", rule.toIcal());
    }
}
