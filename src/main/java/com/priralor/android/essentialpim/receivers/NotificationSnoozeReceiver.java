/*
 * Snoozes every current reminder. A worker thread computes a new reminder time and looks up the
 * tasks and events behind the active place reminders. It then moves those reminders, and all
 * time-based reminders, from now to the new time and deactivates every place reminder. Finally it
 * asks ReminderReceiver to refresh with OPERATION_UPDATE. Both databases are read in full before
 * any update runs.
 */
package com.priralor.android.essentialpim.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.R;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class NotificationSnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Every step here is database work, so it runs on a worker thread rather than on the main
        // thread that calls onReceive.
        new Thread() {
            @Override
            public void run() {
                GregorianCalendar currentTime = new GregorianCalendar();
                GregorianCalendar remindingTime = CReminder.countReminderTime(
                        CReminder.valueOfID(2), currentTime);
                long interval;
                // interval is how far the time returned by countReminderTime lies before now. For
                // example, if it returns now minus 600000 ms, interval is 600000 and reminderTime
                // becomes now plus ten minutes.
                interval = currentTime.getTimeInMillis() - remindingTime.getTimeInMillis();
                long reminderTime = currentTime.getTimeInMillis() + interval;

                SharedPreferences preferences = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
                boolean showDeclined = preferences.getBoolean(context.getString(R.string.show_declined_events), false);

                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);
                DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(context);

                ArrayList<EEvent> eventsForSnooze = new ArrayList<>();
                ArrayList<ETask> tasksForSnooze = new ArrayList<>();

                // The false argument selects the same active place reminders that ReminderReceiver
                // counts; each one is mapped to its task through getEventId.
                Cursor cursor = dbTasksHelper.getActivePlaceReminder(false);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PlaceReminder reminder = dbTasksHelper.providePlaceReminder(cursor);
                            ETask eTask = dbTasksHelper.getTask(reminder.getEventId());
                            tasksForSnooze.add(eTask);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

                cursor = dbCalendarHelper.getActivePlaceReminder(false);
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PlaceReminder reminder = dbCalendarHelper.providePlaceReminder(cursor);
                            EEvent event = dbCalendarHelper.getTask(reminder.getEventId(), showDeclined);
                            eventsForSnooze.add(event);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

                // The lists are filled and both cursors closed before these writes, so no update
                // runs while a cursor over the same tables is open.
                for (EEvent event : eventsForSnooze) {
                    dbCalendarHelper.updateReminder(event, currentTime.getTimeInMillis(), reminderTime, true);
                }

                for (ETask task : tasksForSnooze) {
                    dbTasksHelper.updateReminder(task, currentTime.getTimeInMillis(), reminderTime, true);
                }

                // After the place-linked items are moved, the bulk calls move the time-based
                // reminders in each database and then deactivate all of its place reminders.
                dbCalendarHelper.updateReminders(currentTime.getTimeInMillis(), reminderTime, showDeclined);
                dbCalendarHelper.deactivateAllPlaceReminder();
                dbTasksHelper.updateReminders(currentTime.getTimeInMillis(), reminderTime);
                dbTasksHelper.deactivateAllPlaceReminder();

                Intent intent = new Intent(context, ReminderReceiver.class);
                // OPERATION_UPDATE lets ReminderReceiver leave the notification untouched when its
                // title and text are unchanged, while it still recounts and reschedules the next
                // alarm.
                intent.putExtra(ReminderReceiver.OPERATION, ReminderReceiver.OPERATION_UPDATE);
                context.sendBroadcast(intent);
            }

        }.start();
    }
}
