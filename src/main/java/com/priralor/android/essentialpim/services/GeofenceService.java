/*
 * Registers or removes geofences for place reminders through Google Play services location.
 * onStartCommand reads an Action and a list of PlaceReminder objects from the intent, builds one
 * circular Geofence per reminder for ADD, and calls addGeofences or removeGeofences. Both attach
 * this service as completion listener, and onComplete stops the service after success. Transitions
 * arrive as broadcasts to GeofenceTransitionsIntentService.TransitionReceiver. Each start command
 * replaces the lists and client held in the fields, overwriting the state of the previous one.
 */
package com.priralor.android.essentialpim.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.GeofenceErrorMessages;
import com.priralor.android.essentialpim.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GeofenceService extends Service implements OnCompleteListener<Void> {

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_GEOFENCE = "geofence";
    /**
     * Each reminder's fence is a 200 m circle around its latitude and longitude.
     */
    public static final float GEOFENCE_RADIUS_IN_METERS = 200f;

    /**
     * Sent under EXTRA_ACTION and read back with getSerializableExtra. A missing action leaves the
     * geofences untouched.
     */
    public enum Action implements Serializable {
        ADD,
        REMOVE
    }

    public static final String TAG = "GeofenceService";

    private GeofencingClient geofencingClient;
    private PendingIntent geofencePendingIntent;
    /**
     * mGeofenceList holds the fences built for ADD. mEPIMGeofenceList holds the reminders from the
     * intent, and REMOVE reads its ids from it.
     */
    protected ArrayList<Geofence> mGeofenceList;
    protected ArrayList<PlaceReminder> mEPIMGeofenceList;

    private Action action;

    public GeofenceService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            action = (Action) intent.getSerializableExtra(EXTRA_ACTION);
            mGeofenceList = new ArrayList<>();
            geofencePendingIntent = null;
            mEPIMGeofenceList = intent.getParcelableArrayListExtra(EXTRA_GEOFENCE);
            if (action == Action.ADD && mEPIMGeofenceList != null) {
                Geofence.Builder builder;
                SharedPreferences preferences = getApplicationContext().getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
                // The stored string is used as the loitering delay in milliseconds and has to
                // parse as an int. The default -1 turns dwell detection off.
                String strSatZero = preferences.getString(getApplicationContext().getString(R.string.ep_settings_geo_reminders_count_key), String.valueOf(-1L));
                int LoiteringDelayInMilliseconds = Integer.parseInt(strSatZero);

                for (PlaceReminder reminder : mEPIMGeofenceList) {
                    // The request id is the reminder id as a string. removeGeofences targets the
                    // same fence by this id, and the transition handler matches the reminder by
                    // it.
                    builder = new Geofence.Builder()
                            .setRequestId(String.valueOf(reminder.getId()))
                            .setCircularRegion(reminder.getLatitude(),reminder.getLongitude(),GEOFENCE_RADIUS_IN_METERS)
                            .setExpirationDuration(Geofence.NEVER_EXPIRE);
                    // Example: a stored "60000" registers ENTER and DWELL with a one-minute
                    // loitering delay, while "0" or "-1" registers ENTER only.
                    if (LoiteringDelayInMilliseconds > 0) {
                        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_DWELL);
                        builder.setLoiteringDelay(LoiteringDelayInMilliseconds);
                    } else {
                        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                    }


                    mGeofenceList.add(builder.build());
                }
            }

            // The client is fetched after the list is built and before either branch, because both
            // add and remove use it.
            geofencingClient = LocationServices.getGeofencingClient(this);

            if (action == Action.ADD) {
                addGeofences();
            } else if (action == Action.REMOVE) {
                removeGeofences();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (geofencePendingIntent != null) {
            return geofencePendingIntent;
        }
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.TransitionReceiver.class);
        // FLAG_UPDATE_CURRENT keeps one broadcast PendingIntent for request code 0. FLAG_MUTABLE
        // lets Location Services add the transition details to the intent when it fires.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Builds and returns a GeofencingRequest. Specifies the list of geofences to be monitored.
     * Also specifies how the geofence notifications are initially triggered.
     */
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        // The INITIAL_TRIGGER_ENTER flag indicates that geofencing service should trigger a
        // GEOFENCE_TRANSITION_ENTER notification when the geofence is added and if the device
        // is already inside that geofence.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL);

        // Add the geofences to be monitored by geofencing service.
        builder.addGeofences(mGeofenceList);

        // Return a GeofencingRequest.
        return builder.build();
    }

    public void addGeofences() {
        try {
            // An empty list is skipped because a GeofencingRequest needs at least one geofence. A
            // SecurityException from missing location permission leaves the geofences unregistered
            // and stops the service.
            if (mGeofenceList != null && mGeofenceList.size() > 0) {
                geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent())
                        .addOnCompleteListener(this);
            }
        } catch (SecurityException securityException) {
            stopSelf();
        }
    }

    /**
     * Removes by the same string ids that addGeofences registered, one per reminder in the
     * intent's list. An empty or missing list sends no request.
     */
    public void removeGeofences() {
        try {
            if (mEPIMGeofenceList != null && mEPIMGeofenceList.size() > 0) {
                List<String> idList = new ArrayList<>(mEPIMGeofenceList.size());

                for (PlaceReminder reminder: mEPIMGeofenceList) {
                    idList.add(String.valueOf(reminder.getId()));
                }

                if (idList.size() > 0) {
                    geofencingClient.removeGeofences(idList)
                            .addOnCompleteListener(this);
                }
            }
        } catch (SecurityException securityException) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // A successful add or remove finishes the work, so the service stops.
        if (task.isSuccessful()) {
            stopSelf();
        } else {
            // catch failure get text error
            GeofenceErrorMessages.getErrorString(this, task.getException());

            SharedPreferences preferences = getSharedPreferences("epim_preference", MODE_PRIVATE);
            boolean showFailure = preferences.getBoolean(getString(R.string.ep_experimental_features_geofence_failure_key), true);
            if (showFailure) {
            }
        }
    }
}
