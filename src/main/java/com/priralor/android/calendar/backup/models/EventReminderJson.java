/*
 * One event reminder in backup form: a CReminder plus its time in epoch milliseconds, which
 * EventJsonAdapter turns back into a GregorianCalendar.
 */
package com.priralor.android.calendar.backup.models;

import com.priralor.android.calendar.models.CReminder;

public class EventReminderJson {

    public CReminder reminder;
    public Long reminderTime;

    public EventReminderJson(CReminder reminder, Long reminderTime) {
        this.reminder = reminder;
        this.reminderTime = reminderTime;
    }

}
