/*
 * Shows the single reminder notification and keeps one wake-up alarm scheduled for the next
 * reminder. onReceive runs on a worker thread under goAsync: it counts the due time-based
 * reminders and the active place reminders in the calendar and task databases, and picks one item
 * to headline. It then calls showNotification or clears notifications, and schedules either a
 * repeat alarm or the next reminder time through scheduleAlarm. sendPlaceNotification follows the
 * same counting path for place reminders. cancelAlarm and scheduleAlarm build the same
 * PendingIntent back to this receiver, so each new alarm replaces the one before it.
 */
package com.priralor.android.essentialpim.receivers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.RemindersActivity;
import com.priralor.android.essentialpim.activities.RemindersActivityPermission;
import com.priralor.android.essentialpim.activities.SnoozeActivity;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Objects;

public class ReminderReceiver extends BroadcastReceiver {
    /**
     * Intent extra read by onReceive. OPERATION_UPDATE lets showNotification skip re-posting an
     * unchanged notification, and OPERATION_ALARM marks a run started by the scheduled alarm. A
     * missing value gets the same quiet posting as OPERATION_UPDATE but never causes a skip.
     */
    public static final String OPERATION = "operation";
    public static final String OPERATION_UPDATE = "0";
    public static final String OPERATION_ALARM = "1";

    /**
     * Used both as the notification id, so every post replaces the same notification, and as the
     * request code of the alarm PendingIntent.
     */
    private static final int NOTIFICATION_ID = 5509034;

    /**
     * Cancels all scheduled alarms.
     */
    private static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.putExtra(OPERATION, OPERATION_ALARM);
        // The request code, target class and flags match those in scheduleAlarm, so this
        // PendingIntent matches the scheduled one and cancel removes that alarm; extras play no
        // part in the match.
        PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
        am.cancel(sender);
    }

    /**
     * Cancels all notifications for the app
     */
    private static void cancelNotifications(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification of the app, including the permission fallback
        // posted under the same id.
        notificationManager.cancelAll();
    }

    /**
     * firstEvent must be an EEvent or an ETask to yield a ticker and a message; a non-null
     * placeReminder supplies the message text instead. When sound is false, the user's sound,
     * vibration and light settings are applied; when it is true, the notification is posted
     * without them.
     */
    private static void showNotification(Context context, Object firstEvent,
                                         int countReminders, boolean sound, PlaceReminder placeReminder,
                                         Category category, String operation) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int version = Build.VERSION.SDK_INT;


        CharSequence oldText = null, oldTitle = null;
        // Only the first active notification's title and text are kept, for the unchanged-content
        // check further down.
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        if (notifications != null && notifications.length > 0) {
            oldTitle = notifications[0].getNotification().extras.getCharSequence("android.title");
            oldText = notifications[0].getNotification().extras.getCharSequence("android.text");
        }

        long when = System.currentTimeMillis();

        String ticker = "";
        if (firstEvent instanceof EEvent) {
            ticker = ((EEvent) firstEvent).getSubject();
        } else if (firstEvent instanceof ETask) {
            ticker = ((ETask) firstEvent).getSubject();
        }

        String title = context.getString(R.string.reminder_title) + ": " + ticker;

        CharSequence message = null;
        // One reminder gets a detailed line, two get the fixed and-one-more text, and more than
        // two get the count of the others formatted in; for example, 4 reminders show 3. A count
        // of zero or less leaves message null.
        if (countReminders == 1) {
            String[] startDates = context.getResources().getStringArray(R.array.day_names_long);
            String[] endsDates = context.getResources().getStringArray(R.array.day_names_short);
            String[] startLabels = context.getResources().getStringArray(R.array.month_names_long);
            String[] endLabels = context.getResources().getStringArray(R.array.month_names_short);
            String notaset = context.getString(R.string.date_label_today);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());
            if (placeReminder != null) {
                // A place name with a seconds mark followed by a hemisphere letter is treated as
                // coordinates, and its spaces become a comma and a space; for example, 1°2'3"N
                // 4°5'6"E becomes 1°2'3"N, 4°5'6"E.
                if (placeReminder.getPlaceName().contains("\"N") ||
                        placeReminder.getPlaceName().contains("\"E") ||
                        placeReminder.getPlaceName().contains("\"W") ||
                        placeReminder.getPlaceName().contains("\"S")) {
                    message = placeReminder.getPlaceName().replace(" ", ", ");
                } else {
                    message = placeReminder.getPlaceName();
                }
            } else if (firstEvent instanceof EEvent) {
                message = PreviewEventActivity.getTimeText((EEvent) firstEvent, notaset, context.getString(R.string.date_label_today_at),
                        context.getString(R.string.date_label_tomorrow), context.getString(R.string.date_label_tomorrow_at), timeFormat, context);
            } else if (firstEvent instanceof ETask) {
                // A task with neither a start time nor a due time gets an empty message instead of
                // a time line.
                if (((ETask) firstEvent).getStartTime() != null || ((ETask) firstEvent).getDueTime() != null) {
                    message = PreviewTaskActivity.getTimeText((ETask) firstEvent, startLabels, startDates,
                            endLabels, endsDates, notaset, context.getString(R.string.date_label_tomorrow),
                            context.getString(R.string.date_label_yesterday), context.getString(R.string.task_start_format), context.getString(R.string.task_due_format), timeFormat);
                } else {
                    message = "";
                }
            }
        } else if (countReminders == 2) {
            message = context.getString(R.string.reminder_notification_and_one_more);
        } else if (countReminders > 2) {
            message = String.format(context.getString(R.string.reminder_notification_and_more), countReminders - 1);
        }


        // Skips the post only for OPERATION_UPDATE runs whose title and text equal the posted
        // ones, so a refresh does not alert again; alarm runs always re-post.
        if ((oldText != null && oldText.toString().contentEquals(message)
                && oldTitle != null && oldTitle.toString().contentEquals(title)) &&
                (operation != null && operation.equals(OPERATION_UPDATE))) {
            return;
        }

        // Clear old notifications
        notificationManager.cancelAll();

        // Notification channel id for Android 8+
        String channelId = "";
        // Channels exist from API 26; below that, channelId stays empty. A null category and
        // category id 1 share the main channel, and any other category gets its own id built from
        // its index and id, each with 1000 added, joined by an underscore.
        if (version >= 26) {
            if (category != null && category.getId() != 1) {
                channelId = category.getIndex() + 1000 + "_" + (category.getId() + 1000);
            } else {
                channelId = "epim_main_chanel";
            }
        }


        Intent notificationIntent = new Intent(context, RemindersActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The distinct request codes 5509035, 5509036 and 5509037 keep the content, dismiss and
        // snooze PendingIntents apart, and FLAG_UPDATE_CURRENT refreshes an existing one in place.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 5509035, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
        // The same PendingIntent serves both the dismiss action and setDeleteIntent, so pressing
        // dismiss and swiping the notification away both reach NotificationDeleteReceiver.
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, 5509036, deleteIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snoozeIntent = new Intent(context, SnoozeActivity.class);
        PendingIntent pSnoozeIntent = PendingIntent.getActivity(context, 5509037, snoozeIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The action labels switch to their all-items wording when more than one reminder is
        // counted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.reminder_notification_small_icon)
                .setColor(context.getResources().getColor(R.color.reminder_notification_color))
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
                .setWhen(when)
                .addAction(R.drawable.notification_action_snooze,
                        context.getString(countReminders > 1 ? R.string.reminder_action_snooze_all : R.string.reminder_action_snooze), pSnoozeIntent)
                .addAction(R.drawable.notification_action_dismiss,
                        context.getString(countReminders > 1 ? R.string.reminder_action_dismiss_all : R.string.reminder_action_dismiss), pDeleteIntent)
                .setDeleteIntent(pDeleteIntent);

        // This branch runs when sound is false, which onReceive passes on alarm runs and
        // sendPlaceNotification always passes.
        if (!sound) {
            int defaults = 0;
            SharedPreferences settings = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
            // Vibration defaults to on; when it is turned off, an explicit zero pattern is set
            // instead of the vibrate default.
            boolean vibration = settings.getBoolean(context.getString(R.string.pref_vibrate_key), true);
            if (vibration) {
                defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                //To disable vibration add this line
                builder.setVibrate(new long[]{0L});
            }

            Uri sound_uri;
            // A category ringtone wins; otherwise the stored preference is used, which falls back
            // to the system default notification sound.
            if (category != null &&
                    !TextUtils.isEmpty(category.getRingtone()))
                sound_uri = Uri.parse(category.getRingtone());
            else
                sound_uri = Uri.parse(settings.getString(context.getString(R.string.pref_notification_sound_key), Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
            // The LED blinks in the reminder color, 1000 ms on and 5000 ms off.
            builder.setLights(context.getResources().getColor(R.color.reminder_notification_color), 1000, 5000);
            // A URI with no scheme or with the file scheme is not passed to setSound; the default
            // sound flag is set instead.
            if (sound_uri.getScheme() != null && !sound_uri.getScheme().equals("file")) {
                builder.setSound(sound_uri);
            } else {
                defaults |= Notification.DEFAULT_SOUND;
            }
            builder.setDefaults(defaults);
        }

        // VISIBILITY_PUBLIC (1): show the notification's full content on the lock screen
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The badge number is the full count passed in, which includes place reminders when the
        // caller added them.
        builder.setNumber(countReminders);
        try {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // On a SecurityException below API 29 without storage write permission, a plain
            // fallback notification is posted instead. It uses a fresh channel id stamped with the
            // current time, opens RemindersActivityPermission, and keeps the same delete intent
            // and notification id.
            if (version < 29 && ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                channelId = context.getString(R.string.reminder_channel_id_prefix) + new GregorianCalendar().getTime();
                notificationIntent = new Intent(context, RemindersActivityPermission.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                contentIntent =
                        PendingIntent.getActivity(context, 5509035, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder permissionBuilder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.reminder_notification_small_icon)
                        .setColor(context.getResources().getColor(R.color.reminder_notification_color))
                        .setContentTitle(context.getString(R.string.reminder_title))
                        .setContentText(context.getString(R.string.reminder_place_notification_text))
                        .setContentIntent(contentIntent)
                        .setPriority(NotificationManager.IMPORTANCE_HIGH)
                        .setWhen(when)
                        .setDeleteIntent(pDeleteIntent);
                permissionBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                permissionBuilder.setDefaults(Notification.DEFAULT_SOUND);
                notificationManager.notify(NOTIFICATION_ID, permissionBuilder.build());
            }
        } catch (Exception ex) {
            // Any other failure to post is only logged, so the caller goes on to schedule alarms.
            ex.printStackTrace();
        }
    }

    /**
     * Schedules the next reminder alarm.
     *
     * @param time first runtime
     */
    private static void scheduleAlarm(Context context, long time, boolean isSnooze) {
        // Clears any pending alarm first; the new alarm uses the same request code, target class
        // and flags.
        cancelAlarm(context);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, ReminderReceiver.class);
        intentAlarm.putExtra(OPERATION, OPERATION_ALARM);
        PendingIntent sender = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intentAlarm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        try {
            // Fires at the exact wall-clock time and wakes the device. If exact alarms are not
            // permitted, an inexact alarm that still wakes the device is set instead.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, sender);
        }
    }


    /**
     * Posts the notification for an active place reminder. It counts the same four cursors as
     * onReceive and headlines the first active calendar place reminder, or else the first task
     * one. It posts with the sound settings applied and OPERATION_ALARM, so the unchanged-content
     * check never skips it. Nothing is posted when no place reminder is active.
     */
    public static void sendPlaceNotification(Context context) {
        GregorianCalendar currentTime = new GregorianCalendar();
        SharedPreferences showDeclinedSetting = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        boolean showDeclinedEvents = showDeclinedSetting.getBoolean(context.getString(R.string.show_declined_events), false);
        DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(context);
        DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);

        Cursor mCursorTimeLinkedEvents = dbCalendarHelper.getTasksWithReminderCursor(currentTime,
                false, false, showDeclinedEvents);
        Cursor mCursorEventLinkedPlaces = dbCalendarHelper.getActivePlaceReminder(false);
        Cursor mCursorTimeLinkedTasks = dbTasksHelper.getTasksWithReminderCursor(currentTime);
        Cursor mCursorTaskLinkedPlaces = dbTasksHelper.getActivePlaceReminder(false);
        // The time-based count here takes every row and does not merge repeating instances as
        // onReceive does.
        int countTasks = mCursorTimeLinkedEvents.getCount() + mCursorTimeLinkedTasks.getCount();
        int countPlaces = mCursorEventLinkedPlaces.getCount() + mCursorTaskLinkedPlaces.getCount();

        if (countPlaces > 0) {
            EPIMGlobalObject object = null;
            PlaceReminder placeReminder = null;
            Category category = null;
            PlaceReminder eventPlace = null;
            PlaceReminder taskPlace = null;
            if (mCursorEventLinkedPlaces.moveToFirst()) {
                eventPlace = dbCalendarHelper.providePlaceReminder(mCursorEventLinkedPlaces);
            }
            if (mCursorTaskLinkedPlaces.moveToFirst()) {
                taskPlace = dbTasksHelper.providePlaceReminder(mCursorTaskLinkedPlaces);
            }

            if (eventPlace != null) {
                EEvent event = dbCalendarHelper.getTask(eventPlace.getEventId(), showDeclinedEvents);
                object = event;
                placeReminder = eventPlace;
                // The headlined item's category decides the channel and ringtone inside
                // showNotification.
                category = event.getCategory();
            } else if (taskPlace != null) {
                ETask task = dbTasksHelper.getTask(taskPlace.getEventId());
                object = task;
                placeReminder = taskPlace;
                category = task.getCategory();
            }

            if (object != null)
                showNotification(context, object, countTasks + countPlaces, false, placeReminder, category, OPERATION_ALARM);
        }

        // All four cursors are closed only here, after any notification has been built.
        mCursorTimeLinkedEvents.close();
        mCursorTimeLinkedTasks.close();
        mCursorEventLinkedPlaces.close();
        mCursorTaskLinkedPlaces.close();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast alive while the worker thread runs, and finish at the end
        // releases it.
        final PendingResult pendingResult = goAsync();
        new Thread() {
            @Override
            public void run() {
                String operation = intent.getStringExtra(OPERATION);
                GregorianCalendar currentTime = new GregorianCalendar();
                SharedPreferences showDeclinedSetting = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
                boolean showDeclinedEvents = showDeclinedSetting.getBoolean(context.getString(R.string.show_declined_events), false);
                DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(context);
                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);

                Cursor mCursorTimeLinkedEvents = dbCalendarHelper.getTasksWithReminderCursor(currentTime,
                        false, false, showDeclinedEvents);
                Cursor mCursorEventLinkedPlaces = dbCalendarHelper.getActivePlaceReminder(false);
                Cursor mCursorTimeLinkedTasks = dbTasksHelper.getTasksWithReminderCursor(currentTime);
                Cursor mCursorTaskLinkedPlaces = dbTasksHelper.getActivePlaceReminder(false);
                int countTasks = mCursorTimeLinkedEvents.getCount() + mCursorTimeLinkedTasks.getCount();
                int countPlaces = mCursorEventLinkedPlaces.getCount() + mCursorTaskLinkedPlaces.getCount();

                EPIMGlobalObject object = null;
                Category category = null;

                // With no time-based reminder due, notifications are cleared only if no place
                // reminder is active either; otherwise the place notification stays as it is.
                if (countTasks > 0) {
                    // play sound only on alarm
                    boolean playSound = (operation == null || !operation.equals(OPERATION_ALARM));
                    int countReminders = 0;
                    ArrayList<Object> parentIds = new ArrayList<>();
                    EEvent firstEvent = null, event;
                    ETask task;
                    if (mCursorTimeLinkedEvents.moveToFirst()) {
                        // count reminders for events, but not create them
                        do {
                            // firstEvent is reassigned on every pass, so it ends up as the last
                            // row read.
                            event = dbCalendarHelper.provideTask(mCursorTimeLinkedEvents, null, showDeclinedEvents);
                            firstEvent = event;
                            // Repeating instances that share a parentId count once, unless the
                            // instance is marked TASK_LEFT_OUT_FROM_REPEATING; for example, three
                            // rows of one series plus one single event count as 2. The continue
                            // jumps to moveToNext, so the loop still advances.
                            if (event.getParentId() > 0 && event.getRepeating() != EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                                int parentIndex = parentIds.indexOf(event.getParentId());
                                if (parentIndex >= 0) {
                                    continue;
                                } else {
                                    parentIds.add(event.getParentId());
                                }
                            }
                            ++countReminders;
                        } while (mCursorTimeLinkedEvents.moveToNext());

                    }

                    // create first reminder
                    if (mCursorTimeLinkedTasks.moveToLast()) {
                        // Only the last task row is built, and it competes with the event chosen
                        // above.
                        task = dbTasksHelper.provideTask(mCursorTimeLinkedTasks, null);
                        if (firstEvent != null) {
                            if (firstEvent.getReminder().size() > 0) {
                                EEventReminder remind = firstEvent.getReminder().get(0);
                                // When the event's first reminder time is before the task's first
                                // reminder time, the task is headlined; otherwise the event is. An
                                // event without reminders is headlined directly.
                                if (remind.getReminderTime().before(task.getRemindersTime().get(0))) {
                                    object = task;
                                    category = task.getCategory();
                                } else {
                                    object = firstEvent;
                                    category = firstEvent.getCategory();
                                }
                            } else {
                                object = firstEvent;
                                category = firstEvent.getCategory();
                            }
                        } else {
                            object = task;
                            category = task.getCategory();
                        }

                    } else if (firstEvent != null) {
                        object = firstEvent;
                        category = firstEvent.getCategory();
                    }
                    // Every task row is counted, with no series merging, and the active place
                    // reminders are added at the call below.
                    countReminders += mCursorTimeLinkedTasks.getCount();
                    // Notification will not be sent if RemindersActivity is running
                    if (!((EPIMApplication) context.getApplicationContext()).isRemindersActivityStarted)
                        showNotification(context, object, countReminders + countPlaces, playSound, null, category, operation);
                } else if (countPlaces == 0) {
                    cancelNotifications(context);
                }

                mCursorTimeLinkedEvents.close();
                mCursorTimeLinkedTasks.close();
                mCursorEventLinkedPlaces.close();
                mCursorTaskLinkedPlaces.close();

                SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
                GregorianCalendar alarmTime = new GregorianCalendar();
                // The repeat time is now plus the stored interval in milliseconds; for example,
                // 300000 gives now plus five minutes. The default of -1 puts it before now, which
                // rules out the repeat branch below.
                alarmTime.setTimeInMillis(currentTime.getTimeInMillis() +
                        Long.parseLong(Objects.requireNonNull(preferences.getString(context.getString(R.string.reminder_repeat_interval_key), String.valueOf(-1L)))));
                long eventReminder = dbCalendarHelper.getNextReminderTime(currentTime, showDeclinedEvents);
                long todoReminder = dbTasksHelper.getNextReminderTime(currentTime);

                long nearestReminderTime = -1;
                // A negative time means there is no reminder. When both are present the earlier
                // one wins and a tie goes to the to-do time; for example, to-do 5000 and event
                // 3000 pick 3000. If both are negative, the result stays -1.
                if (todoReminder > 0 && (eventReminder < 0 || eventReminder >= todoReminder)) {
                    nearestReminderTime = todoReminder;
                } else if (eventReminder > 0 && (todoReminder < 0 || todoReminder >= eventReminder)) {
                    nearestReminderTime = eventReminder;
                }

                // A repeat alarm is set only when an item was found for the notification and the
                // repeat comes before the next reminder, or there is no next reminder. Otherwise
                // the next reminder is scheduled if it still lies ahead. For example, a repeat in
                // 5 minutes and a next reminder in 10 minutes schedules the repeat.
                if ((nearestReminderTime < 0 || alarmTime.getTimeInMillis() < nearestReminderTime)
                        && alarmTime.getTimeInMillis() > currentTime.getTimeInMillis() && object != null) {
                    scheduleAlarm(context, alarmTime.getTimeInMillis(), true);
                } else {
                    if (nearestReminderTime > currentTime.getTimeInMillis()) {
                        scheduleAlarm(context, nearestReminderTime, false);
                    }
                }
                // Reached after all the work is done, so the receiver is kept alive until
                // scheduling has finished.
                pendingResult.finish();
            }

        }.start();
    }
}
