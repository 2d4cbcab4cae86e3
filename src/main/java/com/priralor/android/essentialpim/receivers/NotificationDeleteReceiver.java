/*
 * Dismisses every active reminder when the reminder notification is dismissed or swiped away. A
 * worker thread connects a location client, updates due task and calendar reminders, and collects
 * the ids of active place reminders from both databases. It then removes the geofences with those
 * ids, deletes the active reminders, and notifies widgets and ReminderReceiver. The
 * googleApiClient field is state shared between the methods: buildGoogleApiClient must run before
 * checkGoogleApiClient or removeGeofence read it, and the thread disconnects it as its last step.
 */
package com.priralor.android.essentialpim.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.todo.database.DBTasksHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NotificationDeleteReceiver extends BroadcastReceiver {
    /**
     * Action names of the two broadcasts sent once reminders are deleted, one for the to-do side
     * and one for the calendar side; both carry no extras.
     */
    public static final String TODO_REMINDER_DELETED = "epim_todo_reminder_deleted";
    public static final String CALENDAR_REMINDER_DELETED = "epim_calendar_reminder_deleted";

    /**
     * Replaced by a new client on each onReceive run; it holds the connection that removeGeofence
     * uses.
     */
    private GoogleApiClient googleApiClient;

    protected synchronized void buildGoogleApiClient(Context context) {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Precondition: buildGoogleApiClient has run. Returns false when blockingConnect did not
     * connect within its timeout, and removeGeofence then skips the removal.
     */
    public boolean checkGoogleApiClient() {
        return googleApiClient.isConnected();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The database work and the blocking connect run on a worker thread, since onReceive
        // itself is called on the main thread.
        new Thread() {
            @Override
            public void run() {
                buildGoogleApiClient(context);
                // Waits at most three seconds; if the connection fails, the thread carries on and
                // only the geofence removal is skipped.
                googleApiClient.blockingConnect(3, TimeUnit.SECONDS);
                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);
                // Updates task reminders as of now, passing 0 in the place where
                // NotificationSnoozeReceiver passes the snoozed reminder time.
                dbTasksHelper.updateReminders(System.currentTimeMillis(), 0);

                // Geofence ids (the reminder ids, as GeofenceService registers them) are read here,
                // before the deleteAllActiveReminder calls below.
                Cursor cursor = dbTasksHelper.getActivePlaceReminder(true);

                // Ids from both databases go into one list, so a single removeGeofences call
                // covers both tasks and events.
                List<String> idsToDelete = new ArrayList<>();
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PlaceReminder placeReminder = dbTasksHelper.providePlaceReminder(cursor);
                            String id = String.valueOf(placeReminder.getId());
                            idsToDelete.add(id);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closed in finally so the cursor is released even if building a PlaceReminder
                    // throws.
                    cursor.close();
                }

                SharedPreferences preferences = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
                boolean showDeclined = preferences.getBoolean(context.getString(R.string.show_declined_events), false);
                DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(context);
                // Reads showDeclined from the same calendar preference the other receivers read,
                // so the calendar update and query see the same set of events.
                dbCalendarHelper.updateReminders(System.currentTimeMillis(), 0, showDeclined);
                cursor = dbCalendarHelper.getActivePlaceReminder(true);

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            PlaceReminder placeReminder = dbCalendarHelper.providePlaceReminder(cursor);
                            String id = String.valueOf(placeReminder.getId());
                            idsToDelete.add(id);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

                // Must come before the deleteAllActiveReminder calls, because the rows they delete
                // are where these ids come from.
                removeGeofence(idsToDelete);

                dbTasksHelper.deleteAllActiveReminder();
                dbCalendarHelper.deleteAllActiveReminder();

                Intent updateToToDoWidget = new Intent(TODO_REMINDER_DELETED);
                context.sendBroadcast(updateToToDoWidget);
                WidgetsManager.updateToDoWidgets(context);

                Intent updateToCalendarWidget = new Intent(CALENDAR_REMINDER_DELETED);
                context.sendBroadcast(updateToCalendarWidget);
                WidgetsManager.updateCalendarWidgets(context);


                // Sent without an OPERATION extra, so ReminderReceiver neither skips an unchanged
                // notification nor handles the run as an alarm; it still recounts and reschedules.
                Intent intent = new Intent(context, ReminderReceiver.class);
                context.sendBroadcast(intent);
                // Disconnects only after removeGeofences has been issued on this connection.
                googleApiClient.disconnect();
            }

        }.start();
    }

    public void removeGeofence(List<String> idsToDelete)
    {
        // A null list is ignored; an empty list or a client that is not connected also skips the
        // call.
        if (idsToDelete == null)
            return;

        if (idsToDelete.size() > 0 &&  checkGoogleApiClient())
        {
            try {
                // Geofences are removed by request id, which here is the reminder id as a string;
                // for example, id 42 becomes "42".
                LocationServices.GeofencingApi.removeGeofences(googleApiClient, idsToDelete);
            } catch (SecurityException securityException) {
                // Catch exception generated if the app does not use ACCESS_FINE_LOCATION permission.
            }
        }
    }
}
