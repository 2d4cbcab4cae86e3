/*
 * Wraps one event reminder as a reminder type plus an absolute reminder time, and renders it as an
 * iCalendar VALARM block. All constructors go through init, which fills in defaults, so a new
 * instance never holds a null type or time. An epoch-zero time is the same "no reminder" value
 * that CReminder.getDuration and CReminder.getTypeOfTime test for.
 */
package com.priralor.android.calendar.models;

import android.content.Context;

import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class EEventReminder extends EPIMBaseObject {

    private CReminder reminder;
    private GregorianCalendar reminderTime;

    public EEventReminder(){
        init(null, null, null);
    }

    public EEventReminder(CReminder r, GregorianCalendar rt){
        init(null, r, rt);
    }

    public EEventReminder(Long id, CReminder reminder, long rt) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(rt);
        init(id, reminder, calendar);
    }

    public EEventReminder(Long id, CReminder reminder, GregorianCalendar rt) {
        init(id, reminder, rt);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EEventReminder) {
            EEventReminder other = (EEventReminder) o;
            // Two reminders are equal when their types match and their times hold the same
            // millisecond; the inherited id is not compared.
            return other.reminder.equals(reminder) && (other.reminderTime.getTimeInMillis()
                    == reminderTime.getTimeInMillis());
        }
        return super.equals(o);
    }

    public CReminder getReminder() {
        return reminder;
    }

    /**
     * Returns the stored calendar object itself, so changing it changes this reminder.
     */
    public GregorianCalendar getReminderTime() {
        return reminderTime;
    }

    /**
     * A null type becomes CReminder.NONE, and a null time becomes a calendar at epoch 0, which
     * CReminder treats as "no reminder time".
     */
    protected void init(Long id, CReminder r, GregorianCalendar rt) {
        init(id);
        reminder = r;
        if (reminder == null) reminder = CReminder.NONE;
        reminderTime = rt;
        if (reminderTime == null) {
            reminderTime = new GregorianCalendar();
            reminderTime.setTimeInMillis(0);
        }
    }

    /**
     * Unlike init, neither setter replaces a null argument with a default.
     */
    public void setReminder(CReminder r) {
        reminder = r;
    }

    public void setReminderTime(GregorianCalendar rt) {
        reminderTime = rt;
    }

    public String toIcal(Context context, EEvent event) {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // Subtracts the event zone's offset at the reminder instant; with a +2h zone, 7,200,000 ms
        // are taken off. TimeZone.getTimeZone falls back to GMT, offset 0, for an unknown id.
        long time = reminderTime.getTimeInMillis() - TimeZone.getTimeZone(event.getTimeZone()).getOffset(reminderTime.getTimeInMillis());
        GregorianCalendar dt = new GregorianCalendar();
        StringBuilder sb = new StringBuilder();

        dt.setTimeInMillis(time);
        // The text is formatted in the calendar's default zone, while the 'Z' in the pattern is
        // only a literal character.
        format.setCalendar(dt);
        String today = format.format(dt.getTime());
        String description = context.getString(R.string.reminder) + ": " + event.getSubject();
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
        CharSequence timeText = PreviewEventActivity.getTimeText(dt, event, context.getString(R.string.at_label), context.getString(R.string.at_this_hours), context.getString(R.string.at_date), context.getString(R.string.at_this_days), timeFormat, context);
        // The alarm fires at an absolute DATE-TIME trigger and shows a text DESCRIPTION; lines end
        // in CRLF as iCalendar requires.
        sb.append("BEGIN:VALARM\r\nTRIGGER;VALUE=DATE-TIME:").append(today).append("\r\nACTION:DISPLAY\r\nDESCRIPTION:");
        // only the description text is escaped, not the iCal structure around it
        sb.append(description.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                        .replace("\r\n", "\\n").replace("\r", "\\n").replace("\n", "\\n"))
                .append(": ")
                .append(timeText.toString().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"));
        // Backslashes are escaped first so the backslashes added for ';' and ',' are not doubled.
        // "\r\n" is replaced before "\r" and "\n" so a CRLF becomes one "\n" escape, not two. The
        // time text gets no newline escaping.
        sb.append("\r\nEND:VALARM\r\n");

        return sb.toString();
    }
}
