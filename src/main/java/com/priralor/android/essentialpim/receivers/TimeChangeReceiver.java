/*
 * Recomputes the next reminder alarm against the current clock. onReceive asks both databases for
 * their next reminder time after now, keeps the nearer one and, if it is still in the future,
 * replaces the pending alarm. The alarm is built with the same request code, target class and
 * flags as in ReminderReceiver, so scheduling here overrides the alarm that receiver set.
 */
package com.priralor.android.essentialpim.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.essentialpim.R;
import com.priralor.android.todo.database.DBTasksHelper;

import java.util.GregorianCalendar;

/**
 * Receiver that reschedules the next reminder alarm according to the new time.
 */
public final class TimeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "ReminderReceiver";

    /**
     * Copies of ReminderReceiver's extra name and values; they must stay equal, since the alarm
     * targets ReminderReceiver, which reads this extra.
     */
    public static final String OPERATION = "operation";
    public static final String OPERATION_UPDATE = "0";
    public static final String OPERATION_ALARM = "1";

    /**
     * Same value as ReminderReceiver's NOTIFICATION_ID; here it serves only as the alarm request
     * code, so both classes address one PendingIntent.
     */
    private static final int NOTIFICATION_ID = 5509034;

    /**
     * Cancels all scheduled alarms.
     *
     * @param context Context.
     */
    private static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(OPERATION, OPERATION_ALARM);
        PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        am.cancel(sender);
    }

    /**
     * Schedules the next reminder alarm.
     *
     * @param context Context.
     * @param time    first runtime
     */
    private static void scheduleAlarm(Context context, long time) {
        // cancel the current reminder alarm to be able to set a new one
        cancelAlarm(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(OPERATION, OPERATION_ALARM);
        PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        try {
            // If exact alarms are not permitted, an inexact alarm that still wakes the device is
            // set instead.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs synchronously on the receiver's thread, unlike ReminderReceiver, and posts no
        // notification.
        GregorianCalendar currentTime = new GregorianCalendar();
        DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(context);
        DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);
        SharedPreferences preferences = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        boolean showDeclined = preferences.getBoolean(context.getString(R.string.show_declined_events), false);
        long eventReminder = dbCalendarHelper.getNextReminderTime(currentTime, showDeclined);
        long todoReminder = dbTasksHelper.getNextReminderTime(currentTime);

        long nearestReminderTime = -1;
        // Same choice as in ReminderReceiver: a negative value means there is no reminder, the
        // earlier of two times wins, and a tie goes to the to-do time.
        if (todoReminder > 0 && (eventReminder < 0 || eventReminder >= todoReminder)) {
            nearestReminderTime = todoReminder;
        } else if (eventReminder > 0 && (todoReminder < 0 || todoReminder >= eventReminder)) {
            nearestReminderTime = eventReminder;
        }

        // There is no repeat alarm here; when no future reminder exists, the existing alarm is
        // left untouched because scheduleAlarm, which does the cancelling, is not called.
        if (nearestReminderTime > currentTime.getTimeInMillis()) {
            scheduleAlarm(context, nearestReminderTime);
        }

    }
}
