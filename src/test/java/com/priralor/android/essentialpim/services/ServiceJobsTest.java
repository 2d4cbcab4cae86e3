/*
 * Drives the app's background services directly under Robolectric and checks their effects on the
 * job scheduler, files, the calendar database and notifications. Each test reads the same `app`
 * field and runs after `forgetDatabases`. The place-reminder tests chain three helpers.
 * `eventWithPlaceReminderRegistered` stores an event and starts `GeofenceService`, which leaves
 * behind the transitions PendingIntent. `deliver` fires that PendingIntent, checks that the
 * receiver queued a job, and then runs the job's work by hand. `activePlaceReminders` reads the
 * resulting state back from the database.
 */
package com.priralor.android.essentialpim.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.AppSingletons;
import com.priralor.android.essentialpim.GeofenceErrorMessages;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.providers.AgendaWidgetProvider;
import com.priralor.android.essentialpim.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The background jobs and bound services: what the job scheduler holds after the app schedules
 * its jobs, the orphan file cleanup, and the place reminders that geofence transitions trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * JUnit builds a new instance for every test method, so this field is read once per test,
     * after Robolectric has set up that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * `JobScheduler.getPendingJob` returns null when no job with that id is scheduled, so tests
     * assert null to prove a job was not scheduled.
     */
    private JobInfo pendingJob(int id) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    @Before
    public void forgetDatabases() throws Exception {
        // Runs before every test, so no test starts from the `AppSingletons` state another test
        // left behind.
        AppSingletons.forget();
    }

    /**
     * Adds an event with a place reminder and registers its geofence as the calendar does; returns
     * the PendingIntent GeofenceService gave Location Services for the transitions.
     */
    private PendingIntent eventWithPlaceReminderRegistered() {
        EEvent event = new EEvent(app);
        event.setSubject("Pharmacy");
        // The start time is cloned so that adding the hour changes only the due time and not the
        // calendar object the start time came from.
        GregorianCalendar due = (GregorianCalendar) event.getStartTime().clone();
        due.add(GregorianCalendar.HOUR_OF_DAY, 1);
        event.setDueTime(due);
        // The event's time reminders are removed, so the only reminder it carries is the place
        // reminder.
        event.getReminder().clear();
        // The latitude 51.5 and longitude -0.1 match the circular region that the entering test
        // builds for its geofence.
        event.addPlaceReminder(new PlaceReminder(null, 0, "place-1", "Main Street", 51.5, -0.1, 100f, false, 0));
        // This saves the event to the calendar database; the place reminder's id is then read back
        // from there by the tests.
        DBCalendarHelper.getInstance(app).addTask(event, new ArrayList<Long>());

        // The ADD action and the event's place reminders are what `GeofenceService` turns into a
        // geofence registration.
        Intent add = new Intent(app, GeofenceService.class)
                .putExtra(GeofenceService.EXTRA_ACTION, GeofenceService.Action.ADD)
                .putExtra(GeofenceService.EXTRA_GEOFENCE, event.getPlaceReminder());
        // `startCommand(0, 1)` calls `onStartCommand` with flags 0 and start id 1, the same as a
        // first start by the system.
        Robolectric.buildService(GeofenceService.class, add).create().startCommand(0, 1);
        // `FLAG_NO_CREATE` makes `getBroadcast` return null unless a matching PendingIntent
        // already exists. A non-null result therefore proves `GeofenceService` created one for
        // `TransitionReceiver` with request code 0.
        PendingIntent transitions = PendingIntent.getBroadcast(app, 0,
                new Intent(app, GeofenceTransitionsIntentService.TransitionReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(transitions);
        return transitions;
    }

    /** Sends the PendingIntent as Location Services does and runs the job its receiver queued. */
    private void deliver(PendingIntent transitions, Intent event) throws PendingIntent.CanceledException {
        // The given intent is the fill-in: its extras are merged into the PendingIntent's own
        // intent, the same way Location Services attaches the transition data.
        transitions.send(app, 0, event);
        // Idling the main looper runs the receiver's `onReceive`, which must queue the work under
        // `GeofenceTransitionsIntentService.JOB_ID`.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pendingJob(GeofenceTransitionsIntentService.JOB_ID));
        // Robolectric does not run scheduled jobs, so the most recently recorded broadcast (the
        // one `send` just delivered) is passed straight to `onHandleWork`.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Robolectric.setupService(GeofenceTransitionsIntentService.class).onHandleWork(sent.get(sent.size() - 1));
    }

    private int activePlaceReminders() {
        // Try-with-resources closes the cursor once its row count has been read, even if
        // `getCount` throws.
        try (Cursor active = DBCalendarHelper.getInstance(app).getActivePlaceReminder(false)) {
            return active.getCount();
        }
    }

    @Test
    public void enteringAPlaceActivatesItsReminderAndNotifiesAndDismissClearsIt() throws Exception {
        PendingIntent transitions = eventWithPlaceReminderRegistered();
        // The geofence request id below is this database id as text, which is how the transition
        // is tied back to the stored reminder.
        long reminderId = DBCalendarHelper.getInstance(app).getAllTasks(false, true, true, false).get(0)
                .getPlaceReminder().get(0).getId();

        // The extras GeofencingEvent.fromIntent reads: the transition and the geofences as bytes.
        Geofence entered = new Geofence.Builder().setRequestId(String.valueOf(reminderId))
                .setCircularRegion(51.5, -0.1, GeofenceService.GEOFENCE_RADIUS_IN_METERS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // Only the transition type and the serialized geofence list are set, because those are the
        // extras that `GeofencingEvent.fromIntent` reads.
        Intent event = new Intent().putExtra("com.google.android.location.intent.extra.transition",
                Geofence.GEOFENCE_TRANSITION_ENTER);
        SafeParcelableSerializer.serializeIterableToIntentExtra(Collections.singletonList((SafeParcelable) entered),
                event, "com.google.android.location.intent.extra.geofence_list");
        deliver(transitions, event);

        // After an enter transition, exactly one reminder is active and exactly one notification
        // is shown.
        assertEquals(1, activePlaceReminders());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        // The title ends with ": Pharmacy", so the event subject follows whatever prefix comes
        // before the colon.
        assertTrue(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(": Pharmacy"));
        assertEquals("Main Street", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Swiping the notification away dismisses the active reminders on a thread of its own.
        shown.get(0).deleteIntent.send();
        // Idling the looper delivers the delete intent. Because the dismissal then runs on its own
        // thread, the loop polls up to 100 times at 50 ms, about 5 seconds, before the final
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && activePlaceReminders() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, activePlaceReminders());
    }

    @Test
    public void anErrorFromLocationServicesActivatesNothing() throws Exception {
        // The intent carries only an error code and no transition or geofence list, yet it still
        // goes through the same PendingIntent, receiver and job path.
        deliver(eventWithPlaceReminderRegistered(), new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertEquals(0, activePlaceReminders());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // The message for `GEOFENCE_NOT_AVAILABLE` comes from the app's `geofence_not_available`
        // string resource.
        assertEquals(app.getString(R.string.geofence_not_available),
                GeofenceErrorMessages.getErrorString(app, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
    }

    @Test
    public void wifiSyncJobIsScheduledOnlyAfterAFirstSyncWithTheSettingOn() {
        // Wi-Fi sync is switched on, but no last sync time is stored yet, so `start` must schedule
        // nothing.
        app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.ac_pref_key_wifi_enabled), true).commit();
        WiFiSyncService.start(app);
        assertNull(pendingJob(WiFiSyncService.JOB_ID));

        // Any stored last sync time counts as a first sync having happened; with the value 1 set,
        // the same `start` call now schedules the job.
        app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).edit()
                .putLong("ac_pref_key_last_sync_time", 1L).commit();
        WiFiSyncService.start(app);
        JobInfo job = pendingJob(WiFiSyncService.JOB_ID);
        assertNotNull(job);
        // The scheduled job runs `WiFiSyncJobService`, not `WiFiSyncService` itself.
        assertEquals(WiFiSyncJobService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void widgetSyncJobNeedsAnAccountAndAConfiguredWidget() {
        // Both widgets here are To-Do widgets. Only the second one gets the
        // `appwidget<id>_configured` flag in `epim_preference`.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        app.getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(ToDoPreferenceFragment.GOOGLE_ACCOUNT, "user@example.com").commit();

        // A widget whose settings screen was never finished does not count.
        WidgetJobService.updateJobState(app);
        // Even though an account is saved, the single unconfigured widget is not enough to
        // schedule the job.
        assertNull(pendingJob(WidgetJobService.JOB_ID));

        int configured = widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("appwidget" + configured + "_configured", true).commit();
        // Once a widget has its configured flag set, the same call schedules the widget job.
        WidgetJobService.updateJobState(app);
        assertNotNull(pendingJob(WidgetJobService.JOB_ID));
    }

    @Test
    public void cleanupDeletesAttachmentFilesNoAttachmentNames() throws IOException {
        File folder = FileManager.getAttachmentPath(app);
        // The folder may not exist on a fresh application, so it is created before the orphan file
        // is written into it.
        folder.mkdirs();
        File orphan = new File(folder, "orphan.txt");
        try (FileOutputStream out = new FileOutputStream(orphan)) {
            // One byte is written so that a real file exists on disk. No attachment record in the
            // database refers to it.
            out.write(1);
        }
        assertTrue(orphan.exists());

        // `onHandleWork` runs synchronously here, so the file must be gone as soon as it returns.
        Robolectric.setupService(ClearFileIntentService.class).onHandleWork(new Intent());
        assertFalse(orphan.exists());
    }

    @Test
    public void wifiSyncServiceSetsNoAlarmWithTheSettingOff() {
        app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.ac_pref_key_wifi_enabled), false).commit();
        // The service is created, started and destroyed in turn. With the setting off, the alarm
        // manager must be left with no alarm scheduled.
        Robolectric.buildService(WiFiSyncService.class).create().startCommand(0, 1).destroy();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void widgetSyncJobFinishesWhenItsWidgetHasNoAccount() {
        // An Agenda widget is created and marked configured, but no account is saved in any
        // preference.
        int configured = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AgendaWidgetProvider.class, R.layout.widget_agenda);
        app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("appwidget" + configured + "_configured", true).commit();

        WidgetJobService job = Robolectric.setupService(WidgetJobService.class);
        // `onStartJob` returns true, and the shadow shows that `jobFinished` was already called
        // before it returned, so the job ends at once when it has no account.
        assertTrue(job.onStartJob(null));
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
