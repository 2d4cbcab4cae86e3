/*
 * Runs a scheduled Wi-Fi sync as an Android job. onStartJob starts a sync only if an earlier sync
 * time is stored; it then builds a client and a sync task and wires both to listeners. The client
 * listener clears the per-category flags on connect and sets them as the server's query commands
 * arrive. When the sync task finishes, its listener stores the sync times and the last working
 * address, then uses those flags to choose which broadcasts and widget refreshes to send before
 * finishing the job. onStopJob detaches the task listener, cancels the task and disconnects the
 * client.
 */
package com.priralor.android.essentialpim.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.priralor.android.epimsync.managers.CommandManager;
import com.priralor.android.epimsync.models.AndroidClient;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.database.DBTasksHelper;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class WiFiSyncJobService extends JobService {
    private AndroidClient client;
    private WiFiSyncService.WinEpimSyncTask syncTask;
    /**
     * Static, so all instances share it; onPostExecute passes it to jobFinished, so it always
     * holds the parameters from the latest onStartJob call.
     */
    private static JobParameters jobParameters;
    /**
     * Volatile because the client callbacks write these flags and onPostExecute reads them,
     * possibly on different threads.
     */
    private volatile boolean   contactsQueried;
    private volatile boolean   calendarsQueried;
    private volatile boolean   tasksQueried;
    private volatile boolean   notesQueried;
    private volatile boolean   passwordsQueried;

    /**
     * Clearing the field after disconnecting makes repeated calls do nothing, e.g. from both
     * onStopJob and onCancelled.
     */
    private void disconnectClient() {
        if (client != null) {
            client.disconnect();
            client = null;
        }
    }

    protected final AndroidClient.ClientEventsListener clientListener = new AndroidClient.ClientEventsListener() {
        @Override
        public void OnConnected() {
            // Reset on every connect so the flags describe only the current session.
            contactsQueried = false;
            calendarsQueried = false;
            tasksQueried = false;
            notesQueried = false;
            passwordsQueried = false;
        }

        @Override
        public void OnLostConnection() {
        }

        @Override
        public void OnDone() {
        }

        @Override
        public void OnDisconnected() {
        }

        @Override
        public void OnError(String error) {
        }

        @Override
        public void OnCommandReceived(int command) {
            // The command is used as an ordinal of CommandType, so a value outside the enum's
            // range throws ArrayIndexOutOfBoundsException.
            switch (CommandManager.CommandType.values()[command]) {
                case SERVER_QUERIES_EPIM_CONTACTS:
                    contactsQueried = true;
                    break;
                case SERVER_QUERIES_EPIM_CALENDARS:
                    calendarsQueried = true;
                    break;
                case SERVER_QUERIES_TASKS:
                    tasksQueried = true;
                    break;
                case SERVER_QUERIES_NOTES:
                    notesQueried = true;
                    break;
                case SERVER_QUERIES_PASSWORDS:
                    passwordsQueried = true;
                    break;
                // Commands other than the five category queries do not affect which refreshes are
                // sent.
                default:
                    break;
            }
        }
    };

    private WiFiSyncService.WinEpimSyncTaskListener syncTaskListener = new WiFiSyncService.WinEpimSyncTaskListener() {
        @Override
        public void onCancelled(List<Object> result) {
            // A cancelled run records the auto-sync time but not ac_pref_key_last_sync_time, so it
            // does not count as a completed sync.
            disconnectClient();
            SharedPreferences.Editor prefsEditor = getApplicationContext().getSharedPreferences("android_client_preference", MODE_PRIVATE).edit();
            prefsEditor.putLong("ac_pref_key_last_auto_sync_time", new GregorianCalendar().getTimeInMillis());
            // The result is read as an address string at index 0 and an Integer port at index 1;
            // with fewer than two entries the stored values stay as they were.
            if(result != null && result.size() >= 2){
                prefsEditor.putString("ac_pref_key_last_good_ip", (String)result.get(0));
                prefsEditor.putInt("ac_pref__key_last_good_port", (Integer)result.get(1));
            }
            prefsEditor.apply();
        }

        @Override
        public void onPostExecute(List<Object> result) {
            SharedPreferences.Editor prefsEditor = getApplicationContext().getSharedPreferences("android_client_preference", MODE_PRIVATE).edit();
            prefsEditor.putLong("ac_pref_key_last_auto_sync_time", new GregorianCalendar().getTimeInMillis());
            if(result != null && result.size() >= 2){
                prefsEditor.putString("ac_pref_key_last_good_ip", (String)result.get(0));
                prefsEditor.putInt("ac_pref__key_last_good_port", (Integer)result.get(1));
            }
            prefsEditor.apply();

            // notify the reminder receiver after sync
            Intent i = new Intent(getApplicationContext(), ReminderReceiver.class);
            i.putExtra("operation", "0");
            getApplicationContext().sendBroadcast(i);
            // Written after the first apply, so a second apply is needed to save it; onStartJob
            // checks this key before it syncs again.
            prefsEditor.putLong("ac_pref_key_last_sync_time", new Date().getTime());
            prefsEditor.apply();

            if (calendarsQueried) {
                Intent intent = new Intent("calendar_content_changed");
                intent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(intent);
                WidgetsManager.updateCalendarWidgets(getApplicationContext());
            }

            if (tasksQueried) {
                // Task changes are pushed into calendar events, which is why calendar views are
                // refreshed too.
                DBTasksHelper.getInstance(getApplicationContext()).updateAllCalendarEvents();
                Intent intent = new Intent("todotree_content_changed");
                intent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(intent);
                WidgetsManager.updateToDoWidgets(getApplicationContext().getApplicationContext());
                // Skipped when the calendar branch above already sent the same broadcast and
                // widget update, so they are not sent twice.
                if (!calendarsQueried) {
                    Intent calIntent = new Intent("calendar_content_changed");
                    calIntent.setPackage(getPackageName());
                    getApplicationContext().sendBroadcast(calIntent);
                    WidgetsManager.updateCalendarWidgets(getApplicationContext());
                }
            }

            if (passwordsQueried) {
                Intent intent = new Intent("pass_content_changed");
                intent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(intent);
            }

            if (notesQueried) {
                Intent intent = new Intent("notes_content_changed");
                intent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(intent);
                WidgetsManager.updateNoteWidgets(getApplicationContext());
            }

            boolean contactsSynced = contactsQueried;
            // false means the job is not rescheduled as a failure; the static parameters name the
            // job that is ending.
            jobFinished(jobParameters,false);
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        long lastSyncTime = getApplicationContext().getSharedPreferences("android_client_preference", MODE_PRIVATE).getLong("ac_pref_key_last_sync_time", 0);
        // The default of 0 means no sync has ever completed, so the job ends at once and
        // WiFiSyncService is stopped.
        if(lastSyncTime > 0) {
            client = new AndroidClient(getApplicationContext(), true, clientListener, false);

            syncTask = new WiFiSyncService.WinEpimSyncTask(getApplicationContext(), syncTaskListener, client);
            syncTask.execute();
        } else {
            jobFinished(params, false);
            WiFiSyncService.stop(getApplicationContext());
        }
        // Returns true even when the job was already finished in the else branch.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(syncTask != null) {
            // The listener is cleared before the task is cancelled, and the client is disconnected
            // directly here.
            syncTask.setWinEpimSyncTaskListener(null);
            syncTask.cancel(false);
            syncTask = null;
            disconnectClient();
        }
        // By the JobService contract, true asks the system to reschedule the stopped job.
        return true;
    }
}
