/*
 * Column names for the event reminder table: each row links to an event through eventId and stores
 * its reminder time in a UTC-named and a plain column.
 */
package com.priralor.android.calendar.database;

import android.provider.BaseColumns;

public class DBEventReminderColumns implements BaseColumns {
    public static final String EVENT_ID = "eventId";
    public static final String REMINDER_TIME_UTC = "reminder_time_utc";
    public static final String REMINDER_TIME = "reminder_time";
    public static final String ALL_DAY_TASK = "all_day_task";
    public static final String REMINDER = "reminder";

}
