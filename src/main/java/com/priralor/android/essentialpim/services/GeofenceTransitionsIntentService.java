package com.priralor.android.essentialpim.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.essentialpim.GeofenceErrorMessages;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.database.DBTasksHelper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public class GeofenceTransitionsIntentService extends JobIntentService {

    protected static final String TAG = "GeofenceTransitionsIS";
    /**
     * Must stay unique among the app's job services; ClearFileIntentService uses 5000.
     */
    static final int JOB_ID = 6000;

    public GeofenceTransitionsIntentService() {
    }

    /**
     * Location Services delivers the transitions here as a broadcast: from API 26 a
     * JobIntentService started by a service PendingIntent drops its work.
     */
    public static class TransitionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            enqueueWork(context, GeofenceTransitionsIntentService.class, JOB_ID, intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // Handling errors
        if ( geofencingEvent.hasError() ) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this,geofencingEvent.getErrorCode()));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Check if the transition type is of interest
        if ( geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ) {
            // Get the geofence(s)
            List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

            DBCalendarHelper calendarHelper = DBCalendarHelper.getInstance(getApplicationContext());
            DBTasksHelper tasksHelper = DBTasksHelper.getInstance(getApplicationContext());

            // The calendar and task databases both receive the same quoted id list.
            calendarHelper.activatePlaceReminder(quoteRequestIds(triggeringGeofences));
            tasksHelper.activatePlaceReminder(quoteRequestIds(triggeringGeofences));

            ReminderReceiver.sendPlaceNotification(getApplicationContext());
        }
    }

    /**
     * Wraps each request id in single quotes and keeps the order, e.g. "17" becomes "'17'". An
     * empty list gives an empty result. Ids are not escaped.
     */
    private ArrayList<String> quoteRequestIds(List<Geofence> triggeringGeofences) {
        ArrayList<String> result = new ArrayList<>();
        String requestIdQuote;
        for (Geofence geofence: triggeringGeofences) {
            requestIdQuote = "'" + geofence.getRequestId() + "'";
            result.add(requestIdQuote);
        }
        return result;
    }
}
