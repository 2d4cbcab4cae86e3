/*
 * Checks PreviewTaskActivity.getTimeText under Robolectric with now fixed at 12:00 on 10 March
 * 2026. A task with an enabled start time today and a due date tomorrow must read as two relative
 * day names joined by a dash. A task due only in January 2027 must use the Due pattern, with short
 * day and month names and the year.
 */
package com.priralor.android.todo.activities;

import static org.junit.Assert.assertEquals;

import com.priralor.android.todo.models.ETask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * The dates line of a task (preview, reminders): relative day names, the dash between two days,
 * the year outside the current one.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewTaskTimeTextTest {
    private static final String[] LONG_MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};
    private static final String[] SHORT_MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
            "Oct", "Nov", "Dec"};
    /**
     * Sunday comes first, in the order Calendar numbers weekdays from SUNDAY (1) to SATURDAY (7).
     */
    private static final String[] LONG_DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
    private static final String[] SHORT_DAYS = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    /**
     * Every name, every label and the HH:mm format in Locale.US are passed in, so the expected
     * strings depend only on these and on the calendars.
     */
    private static CharSequence text(GregorianCalendar now, ETask task) {
        return PreviewTaskActivity.getTimeText(now, task, LONG_MONTHS, LONG_DAYS, SHORT_MONTHS, SHORT_DAYS,
                "Today", "Tomorrow", "Yesterday", "Start: %s", "Due: %s", new SimpleDateFormat("HH:mm", Locale.US));
    }

    @Test
    public void datesAreNamedRelativeToNow() {
        GregorianCalendar now = new GregorianCalendar(2026, Calendar.MARCH, 10, 12, 0);

        ETask twoDays = new ETask(1L, 1L);
        twoDays.setStartTime(new GregorianCalendar(2026, Calendar.MARCH, 10, 9, 0));
        twoDays.setEnableStartTime(true);
        twoDays.setDueTime(new GregorianCalendar(2026, Calendar.MARCH, 11));
        assertEquals("Today 09:00 — Tomorrow", text(now, twoDays).toString());

        ETask dueNextYear = new ETask(2L, 2L);
        dueNextYear.setDueTime(new GregorianCalendar(2027, Calendar.JANUARY, 5));
        assertEquals("Due: Tue, Jan 5, 2027", text(now, dueNextYear).toString());
    }
}
