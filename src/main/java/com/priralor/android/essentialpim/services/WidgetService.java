/*
 * A started, sticky Service that syncs calendar, to-do and notes data with Google for widget kinds
 * that have at least one configured widget, then refreshes those widgets. onCreate reads the
 * interval preference into the static SYNC_INTERVAL and builds listeners, and each onStartCommand
 * calls runPeriodicSync, which syncs only when the interval has passed since the stored last sync
 * time. hasConfiguredWidget both answers whether a kind is in use and removes widget ids never
 * configured, and it is called again in each listener before refreshing.
 */
package com.priralor.android.essentialpim.services;

import android.Manifest;
import android.app.Service;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.sync.CalendarGoogleSyncTask;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.providers.AgendaWidgetProvider;
import com.priralor.android.essentialpim.appwidget.providers.MonthWidgetProvider;
import com.priralor.android.essentialpim.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.essentialpim.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.notes.sync.NotesGoogleSyncTask;
import com.priralor.android.todo.sync.TodoGoogleSyncTask;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

public class WidgetService extends Service {
    private static final String LOG_TAG = "WidgetService";
    /**
     * The preference under this key holds the wall-clock milliseconds at which the last sync round
     * started, and runPeriodicSync compares against it to throttle.
     */
    private static final String LAST_SYNC_TIME_KEY = "lastWidgetSyncTime";
    /**
     * Defaults to 900000 ms; onCreate overwrites this static with the saved preference, so every
     * instance in the process shares the value.
     */
    public static long SYNC_INTERVAL = 15 * 60 * 1000;

    private NotesGoogleSyncTask.ProcessListener notesListener;
    private CalendarGoogleSyncTask.ProcessListener calendarListener;
    private TodoGoogleSyncTask.ProcessListener todoListener;

    /**
     * Assigned in onCreate; hasConfiguredWidget and runPeriodicSync read it, so neither may run
     * before onCreate.
     */
    private SharedPreferences preferences;

    // Deletes widget ids that were never configured; returns true if a configured one exists
    private boolean hasConfiguredWidget(Class widgetProviderClass) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        AppWidgetHost host = new AppWidgetHost(this, 1);
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(this, widgetProviderClass));
        boolean result = false;

        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // For id 42 the key is "appwidget42_configured", and a missing key counts as not
            // configured. The loop does not stop at the first configured id, so every unconfigured
            // id of this provider is deleted in one pass.
            String name = String.format("appwidget%d_configured", id);
            if (preferences.getBoolean(name, false)) {
                result = true;
            } else {
                host.deleteAppWidgetId(id);
            }
        }
        return result;
    }

    /**
     * Returns silently when there is no account or no GET_ACCOUNTS permission; unlike
     * WidgetJobService, nothing here waits for the outcome.
     */
    private void syncCalendar() {
        String account = getSharedPreferences("calendar_preference",
                Context.MODE_PRIVATE).getString("cl_pref_key_account", null);
        if (account != null && account.length() > 0) {
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/calendar"));
            credential.setSelectedAccountName(account);
            CalendarGoogleSyncTask.tryUpdateData(this, calendarListener, credential);
        }
    }

    private void syncNotes() {
        String account = getSharedPreferences("note_preference",
                Context.MODE_PRIVATE).getString("nt_pref_key_account", null);
        if (account != null && account.length() > 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/drive"));
            credential.setSelectedAccountName(account);
            NotesGoogleSyncTask.tryUpdateData(this, notesListener, credential);
        }
    }

    private void syncTodo() {
        String account = getSharedPreferences("todo_preference",
                Context.MODE_PRIVATE).getString("td_pref_key_account", null);
        if (account != null && account.length() > 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/tasks"));
            credential.setSelectedAccountName(account);
            TodoGoogleSyncTask.tryUpdateData(this, todoListener, credential, false);
        }
    }

    /**
     * A last time of 0 means never synced, so the first call passes. With 900000 ms, a call 600000
     * ms after the last round is skipped. The new time is committed before the syncs start, so
     * calls arriving while a round is running are skipped too.
     */
    private void runPeriodicSync() {
        long time = System.currentTimeMillis();
        if (time - preferences.getLong(LAST_SYNC_TIME_KEY, 0) >= SYNC_INTERVAL) {
            preferences.edit().putLong(LAST_SYNC_TIME_KEY, time).commit();

            // updateWidget records whether a calendar or to-do sync started; the service stops
            // itself only when none of the three kinds has a configured widget.
            boolean updateWidget = false;
            if (hasConfiguredWidget(AgendaWidgetProvider.class) ||
                    hasConfiguredWidget(MonthWidgetProvider.class)) {
                syncCalendar();
                updateWidget=true;
            }
            if (hasConfiguredWidget(ToDoWidgetProvider.class)) {
                syncTodo();
                updateWidget=true;
            }
            if (hasConfiguredWidget(NotesWidgetProvider.class)) {
                syncNotes();
            } else if (!updateWidget) {
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // The preference string is parsed as milliseconds with no lower bound, so 0 lets every
        // start command sync. A negative value stops the service and returns before any listener
        // is built.
        SYNC_INTERVAL = Long.parseLong(preferences.getString(getApplicationContext().getString(R.string.ab_key_list_synchronization_name),
                String.valueOf(SYNC_INTERVAL)));
        if (SYNC_INTERVAL < 0) {
            stopSelf();
            return;
        }

        notesListener = new NotesGoogleSyncTask.ProcessListener() {
            @Override
            public void onStart() {

            }

            // Checking again, which also deletes unconfigured ids, avoids refreshing when the
            // notes widgets went away during the sync; errors here are ignored.
            @Override
            public void onStop(Boolean key) {
                if (hasConfiguredWidget(NotesWidgetProvider.class)) {
                    WidgetsManager.updateNoteWidgets(WidgetService.this);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        };

        calendarListener = new CalendarGoogleSyncTask.ProcessListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop(Boolean key) {
                if (hasConfiguredWidget(AgendaWidgetProvider.class) ||
                        hasConfiguredWidget(MonthWidgetProvider.class)) {
                    WidgetsManager.updateCalendarWidgets(WidgetService.this);
                }
            }

            @Override
            public void onError(Exception e) {

            }
        };

        todoListener = new TodoGoogleSyncTask.ProcessListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop(Boolean key) {
                if (hasConfiguredWidget(ToDoWidgetProvider.class)) {
                    WidgetsManager.updateToDoWidgets(WidgetService.this);
                }
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onGooglePlayServicesAvailabilityError(int connectionStatusCode) {

            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Skips the sync when the interval is negative, the case in which onCreate returned before
        // building listeners; START_STICKY asks the system to recreate the service after it is
        // killed.
        if (SYNC_INTERVAL >= 0) {
            runPeriodicSync();
        }

        return START_STICKY;
    }
}
