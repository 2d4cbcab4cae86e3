/*
 * Runs one background sync pass with a desktop sync server over Wi-Fi, and schedules or cancels
 * the periodic job that triggers such passes. start() schedules a persisted periodic JobScheduler
 * job, which runs WiFiSyncJobService on unmetered networks, but only when a last sync time is
 * stored and Wi-Fi sync is enabled; stop() cancels that job. onStartCommand builds an
 * AndroidClient, whose listener records which data kinds the server queried, and runs
 * WinEpimSyncTask. That task first tries the stored address and falls back to multicast discovery.
 * The task's listener saves the working address and timestamps, broadcasts change intents for each
 * queried kind and stops the service; onDestroy then sets an alarm to start the service again
 * after the sync interval.
 */
package com.priralor.android.essentialpim.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.priralor.android.epimsync.managers.CommandManager;
import com.priralor.android.epimsync.models.AndroidClient;
import com.priralor.android.epimsync.models.DeviceUuidFactory;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.database.DBTasksHelper;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.openudid.OpenUDID_manager;

public class WiFiSyncService extends Service {

    /**
     * Bridges client events into the five request flags, which syncTaskListener.onPostExecute
     * reads after the task ends to decide which views and widgets to refresh.
     */
    protected final AndroidClient.ClientEventsListener clientListener = new AndroidClient.ClientEventsListener() {
            @Override
            public void OnConnected() {
                // Resetting on every connect means the flags reflect only the commands received
                // during the latest connection, not ones from an earlier pass.
                contactsRequested = false;
                calendarsRequested = false;
                tasksRequested = false;
                notesRequested = false;
                passwordsRequested = false;
            }

            @Override
            public void OnDisconnected() {
            }

            @Override
            public void OnError(String msg) {

            }

            @Override
            public void OnLostConnection() {

            }

            @Override
            public void OnDone() {

            }

            @Override
            public void OnCommandReceived(int cType) {
                // cType is used as an ordinal index into CommandType.values(), so it must match
                // the enum's declaration order; unlisted command types change no flag.
                switch (CommandManager.CommandType.values()[cType]) {
                    case SERVER_QUERIES_EPIM_CONTACTS:
                        contactsRequested = true;
                        break;
                    case SERVER_QUERIES_EPIM_CALENDARS:
                        calendarsRequested = true;
                        break;
                    case SERVER_QUERIES_TASKS:
                        tasksRequested = true;
                        break;
                    case SERVER_QUERIES_NOTES:
                        notesRequested = true;
                        break;
                    case SERVER_QUERIES_PASSWORDS:
                        passwordsRequested = true;
                        break;
                    default:
                        break;
                }
            }
        };

    private AndroidClient client;
    /**
     * Same ID in start() and stop(); a persisted job scheduled under a different ID would not be
     * found or cancelled by them.
     */
    public static final int JOB_ID = 1001;
    /**
     * Held so onDestroy can detach and cancel the running task; replaced on each onStartCommand.
     */
    private WinEpimSyncTask syncTask;

    /**
     * volatile so that writes made in clientListener are visible when syncTaskListener reads them,
     * whichever thread each runs on.
     */
    private volatile boolean contactsRequested;
    private volatile boolean calendarsRequested;
    private volatile boolean tasksRequested;
    private volatile boolean notesRequested;
    private volatile boolean passwordsRequested;

    /**
     * Schedules only when both a last sync time greater than zero and the Wi-Fi enabled preference
     * are present, and never schedules a second job while one with JOB_ID is pending.
     */
    public static void start(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
        long lastSyncTime = prefs.getLong("ac_pref_key_last_sync_time", 0);
        if (lastSyncTime > 0) {
            boolean enabled = prefs.getBoolean(context.getString(R.string.ac_pref_key_wifi_enabled), false);
            if (enabled) {
                int apiVersion = Build.VERSION.SDK_INT;

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                boolean shouldScheduleJob = true;
                // job for API < 24
                if (apiVersion < Build.VERSION_CODES.N) {
                    // Scans all pending jobs because the single-ID lookup used in the else branch
                    // needs API 24.
                    for(JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                        if(jobInfo.getId() == JOB_ID){
                            shouldScheduleJob = false;
                            break;
                        }
                    }
                // JobScheduler.getPendingJob(int jobId) method has been added in API >= 24
                } else if (jobScheduler.getPendingJob(JOB_ID) != null) {
                    shouldScheduleJob = false;
                }
                if (shouldScheduleJob) {
                    // The interval is stored as a string of milliseconds, so a non-numeric value
                    // throws NumberFormatException here. For example, "600000" is raised to 900000
                    // (15 minutes), while the default "1800000" is kept as is.
                    long checkTime = Long.parseLong(prefs.getString(context.getString(R.string.ac_pref_key_wifi_sync_interval), "1800000")); // 0.5 hour by default
                    if (checkTime < 900000L) {
                        checkTime = 900000L;
                    }

                    ComponentName serviceName = new ComponentName(context, WiFiSyncJobService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
                    // The job runs only on an unmetered network and, being persisted, survives a
                    // device reboot.
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                    builder.setPeriodic(checkTime);
                    builder.setPersisted(true);
                    jobScheduler.schedule(builder.build());
                }
            }
        }
    }

    /**
     * Cancels the job only when it is found pending, using the same API-level split as start().
     */
    public static void stop(Context context) {
        int apiVersion = Build.VERSION.SDK_INT;
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // job for API < 24
        if (apiVersion < Build.VERSION_CODES.N) {
            for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == JOB_ID) {
                    jobScheduler.cancel(JOB_ID);
                    break;
                }
            }
            // JobScheduler.getPendingJob(int jobId) method has been added in API >= 24
        } else if (jobScheduler.getPendingJob(JOB_ID) != null) {
            jobScheduler.cancel(JOB_ID);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it is never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before cancel(false), so the task's later onCancelled callback
        // finds no listener and does not touch this destroyed service.
        if (syncTask != null) {
            syncTask.setWinEpimSyncTaskListener(null);
            syncTask.cancel(false);
            syncTask = null;
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("android_client_preference",
                Context.MODE_PRIVATE);
        // Same interval parsing and 900000 ms floor as start(), so the alarm and the job share one
        // minimum.
        long checkTime = Long.parseLong(prefs.getString(getApplicationContext().getString(R.string.ac_pref_key_wifi_sync_interval), "1800000")); // 0.5 hour by default
        if (checkTime < 900000L) {
            checkTime = 900000L;
        }

        boolean enabled = prefs.getBoolean(getApplicationContext().getString(R.string.ac_pref_key_wifi_enabled), false);
        if (enabled) {
            AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
            // One-shot wakeup alarm that restarts this service after the interval, e.g. the
            // default 1800000 ms gives now plus 30 minutes; so each pass ends by arranging the
            // next one, alongside the periodic job.
            alarm.set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + checkTime,
                    PendingIntent.getService(this, 0, new Intent(this, WiFiSyncService.class), 0));
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long lastSyncTime = getApplicationContext().getSharedPreferences("android_client_preference",
                    Context.MODE_PRIVATE).getLong("ac_pref_key_last_sync_time", 0);

        // Without a recorded sync, the service stops at once; onDestroy still runs and may set the
        // restart alarm.
        if (lastSyncTime > 0){
            // Each start command creates a fresh client and task, replacing the fields used by a
            // previous start.
            client = new AndroidClient(getApplicationContext(), true, clientListener, false);
            syncTask = new WinEpimSyncTask(getApplicationContext(), syncTaskListener, client);
            syncTask.execute();
        } else {
            stopSelf();
        }

        // Not recreated by the system after a kill; the next run comes from the alarm or the job.
        return START_NOT_STICKY;
    }

    /**
     * Used from the cancel path; nulling the field keeps a repeated call from disconnecting twice.
     */
    private void disconnectClient(){
        if (client != null){
            client.disconnect();
            client = null;
        }
    }

    /**
     * Receives the task's outcome on the main thread; only the completed path broadcasts changes
     * and stops the service.
     */
    private WinEpimSyncTaskListener syncTaskListener = new WinEpimSyncTaskListener() {

        @Override
        public void onPostExecute(List<Object> result) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The auto-sync time is written whether or not any server was reached.
            editor.putLong("ac_pref_key_last_auto_sync_time", new GregorianCalendar().getTimeInMillis());

            // A successful result is [host String, port Integer] in that order; the casts depend
            // on it. Empty or null results leave the saved address unchanged.
            if (result != null && result.size() >= 2) {
                editor.putString("ac_pref_key_last_good_ip", (String) result.get(0));
                editor.putInt("ac_pref__key_last_good_port", (Integer) result.get(1));
            }

            editor.apply();

            // Notifies ReminderReceiver with operation "0" after each completed pass.
            Intent reminderIntent = new Intent(getApplicationContext(), ReminderReceiver.class);
            reminderIntent.putExtra("operation", "0");
            getApplicationContext().sendBroadcast(reminderIntent);

            // Updating the last sync time keeps the lastSyncTime > 0 check in start() and
            // onStartCommand passing on later runs.
            editor.putLong("ac_pref_key_last_sync_time", new Date().getTime());
            editor.apply();

            if (calendarsRequested) {

                Intent mEvent = new Intent("calendar_content_changed");
                mEvent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(mEvent);
                //update calendar widget
                WidgetsManager.updateCalendarWidgets(getApplicationContext());

            }

            // Tasks also refresh calendar views, because updateAllCalendarEvents changes calendar
            // data; the inner check avoids sending the calendar broadcast twice when calendars
            // were queried too.
            if (tasksRequested) {
                DBTasksHelper dbHelper = DBTasksHelper.getInstance(getApplicationContext());
                dbHelper.updateAllCalendarEvents();

                Intent mEvent = new Intent("todotree_content_changed");
                mEvent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(mEvent);

                WidgetsManager.updateToDoWidgets(getApplicationContext().getApplicationContext() );

                if (!calendarsRequested) {
                    Intent calEvent = new Intent("calendar_content_changed");
                    calEvent.setPackage(getPackageName());
                    getApplicationContext().sendBroadcast(calEvent);
                    WidgetsManager.updateCalendarWidgets( getApplicationContext() );
                }
            }

            if (passwordsRequested) {
                Intent mEvent = new Intent("pass_content_changed");
                mEvent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(mEvent);
            }

            if (notesRequested) {
                Intent mEvent = new Intent("notes_content_changed");
                mEvent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(mEvent);

                WidgetsManager.updateNoteWidgets( getApplicationContext() );
            }

            if(contactsRequested){

            }

            // Stopping triggers onDestroy, which sets the next restart alarm.
            stopSelf();
        }

        @Override
        public void onCancelled(List<Object> result) {
            disconnectClient();
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("ac_pref_key_last_auto_sync_time", new GregorianCalendar().getTimeInMillis());

            if (result != null && result.size() >= 2) {
                editor.putString("ac_pref_key_last_good_ip", (String) result.get(0));
                editor.putInt("ac_pref__key_last_good_port", (Integer) result.get(1));
            }

            editor.apply();
        }
    };

    /**
     * Static, so it holds no implicit reference to the service; all its settings are read from
     * preferences once in the constructor.
     */
    public static class WinEpimSyncTask extends AsyncTask<Void, Void, List<Object>> {
        private AndroidClient client;
        private WifiManager wifiManager;

        private WinEpimSyncTaskListener listener;

        /**
         * Starts from the preference and is cleared when reconnecting to the stored address fails,
         * which sends doInBackground into discovery.
         */
        private boolean useLastIp;
        private String lastGoodIp;
        private int lastGoodPort;
        private String deviceUuid;

        public WinEpimSyncTask (Context context, WinEpimSyncTaskListener listener, AndroidClient client){
            this.client = client;
            OpenUDID_manager.sync( context );
            SharedPreferences prefs = context.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE);
            useLastIp = prefs.getBoolean("ac_pref_key_use_last_ip", true);
            lastGoodIp = prefs.getString("ac_pref_key_last_good_ip", "");
            lastGoodPort = prefs.getInt("ac_pref__key_last_good_port", 0);

            this.listener = listener;

            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            // Compared, ignoring case, against the UUID suffix that servers may add to their
            // discovery replies.
            deviceUuid = DeviceUuidFactory.getDeviceUuid(context).toString();
        }


        /**
         * Returns an empty list unless Wi-Fi has an SSID and the supplicant state is COMPLETED.
         * Otherwise it collects distinct trimmed replies from the multicast group, drops replies
         * tagged for another device, and makes sure each entry has a name part.
         */
        private ArrayList<CharSequence> discoverServers(WifiManager _wifiManager, WifiInfo wfi, String uuid) {
            ArrayList<CharSequence> hostlist = new ArrayList<CharSequence>();
            if(_wifiManager!=null && wfi!=null) {
                if(wfi.getSSID() == null) {
                    return hostlist;
                }
                SupplicantState ss = wfi.getSupplicantState();
                if(ss != SupplicantState.COMPLETED) {
                    return hostlist;
                }

                hostlist.clear();

                // Android Wi-Fi filters incoming multicast unless a multicast lock is held; the
                // finally block releases it however discovery ends.
                WifiManager.MulticastLock mcl = _wifiManager.createMulticastLock("MCL");
                mcl.acquire();
                MulticastSocket socket = null;

                try {

                    // The same settings as PCSyncActivity's scan ("epimsync.discovery.*") point
                    // discovery elsewhere; a group that is not multicast is not joined.
                    socket = new MulticastSocket(Integer.getInteger("epimsync.discovery.port", 10101));
                    InetAddress group = InetAddress.getByName(System.getProperty("epimsync.discovery.group", "224.15.1.80"));
                    if (group.isMulticastAddress()) socket.joinGroup( group );

                    long started = (new Date()).getTime();
                    // Each receive waits up to 10 s, and a timeout throws, which the catch below
                    // absorbs and which ends discovery. A reply arriving just before the 10 s mark
                    // therefore allows one more wait, so discovery can last up to about 20 s.
                    while (((new Date()).getTime() - started) <= 10000) {

                        // get their responses!
                        byte[] buf = new byte[100];
                        // Replies longer than the 100-byte buffer are truncated to 100 bytes.
                        DatagramPacket recv = new DatagramPacket(buf, buf.length);

                        socket.setSoTimeout( 10000 );
                        socket.receive(recv);


                        String servername = new String(recv.getData(), 0, recv.getLength());

                        servername = servername.trim();

                        // Duplicate replies from a server repeating its announcement are kept only
                        // once.
                        if ( !hostlist.contains( servername ) ) {
                            hostlist.add(servername);
                        }

                    }

                } catch (Exception e) {
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        }catch (Exception e) {
                            // ignore
                        }
                    }
                    if (mcl.isHeld()) {
                        mcl.release();
                    }
                }

                // Walks backwards so that remove(row) never shifts an entry that has not yet been
                // visited.
                for ( int row = hostlist.size() - 1; row >= 0; row-- ) {
                    String server = hostlist.get(row).toString();
                    int uuidPosition = server.indexOf("$UUID$");
                    if ( uuidPosition >= 0 ) {
                        String serverUuid = server.substring(uuidPosition + 6);
                        if ( uuid.equalsIgnoreCase( serverUuid ) ) {
                            server = server.subSequence(0, uuidPosition).toString();
                            hostlist.set(row, server);
                        } else {
                            hostlist.remove(row);
                            continue;
                        }

                    }
                    // Appending " (no name)" guarantees a space, which doInBackground needs to cut
                    // the "host:port" part off with indexOf(' ').
                    int spacePosition = server.indexOf(' ');
                    if (  spacePosition < 0 ) {
                        hostlist.set(row, server + " (no name)");
                    }
                }

            }
            return hostlist;
        }

        /**
         * Yields [host, port] after a successful connection and an empty list when none was made.
         * It yields null when discovery finds several servers or an unparsable entry, or after an
         * OutOfMemoryError.
         */
        protected List<Object> doInBackground(java.lang.Void... params) {
            List<Object> result = new ArrayList<>();
            try {
                // Waits 2.5 s before any network work.
                Thread.sleep(2500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }


            /*reconnect with old properties*/
            if (!useLastIp || TextUtils.isEmpty(lastGoodIp) || lastGoodPort <= 0) {
            } else {
                // Tried only when the stored address is enabled and complete, and skipped while
                // AndroidClient.isInProgress(true) reports true.
                boolean connected = false;
                String host = lastGoodIp;
                int port = lastGoodPort;
                try {
                    if (!AndroidClient.isInProgress(true)) {
                        connected = client.connect(host, port);
                        if (connected) {
                            useLastIp = true;
                            result.add(host);
                            result.add(port);
                        } else {
                            useLastIp = false;
                        }
                    }
                } catch (Exception e) {
                    useLastIp = false;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (OutOfMemoryError e) {
                    // Cancelling before returning null routes the result to onCancelled(null)
                    // instead of onPostExecute.
                    this.cancel(false);
                    return null;
                } finally {
                    // A connection opened here is always closed before the method goes on.
                    if (connected) {
                        client.disconnect();
                    }
                }
            }

            WifiInfo wifiInfo = null;
            // Stops here, keeping any reconnect result, while AndroidClient.isInProgress(true)
            // reports true.
            if (AndroidClient.isInProgress(true)) {
                return result;
            }

            // useLastIp is still true with a complete stored address only when the reconnect
            // attempt did not fail, so discovery is skipped and the reconnect result is returned.
            if (useLastIp && lastGoodIp.length() > 0 && lastGoodPort > 0) {
            } else {
                wifiInfo = wifiManager.getConnectionInfo();

                ArrayList<CharSequence> serversList = null;
                try {
                    // An UnsupportedOperationException from discovery ends the pass with an empty
                    // list, treated like no connection.
                    serversList = discoverServers(wifiManager, wifiInfo, deviceUuid);
                } catch (UnsupportedOperationException e) {
                    return new ArrayList<>();
                }
                String host = null;
                int port = 0;
                if (serversList != null) {
                    // Exactly one server must be found. With none, host stays null and port 0, so
                    // no connect is made and the result is empty; two or more return null.
                    if (serversList.size() > 0) {
                        if (serversList.size() == 1) {
                            // entry format: "host:port name"
                            String entry = serversList.get(0).toString();
                            entry = entry.substring(0, entry.indexOf(' '));
                            String[] arr = entry.split("\\:");
                            host = arr[0];
                            try {
                                port = Integer.valueOf(arr[1]);
                            } catch (Exception e) {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }
                }

                boolean connected = false;
                try {
                    if (port > 0 && !TextUtils.isEmpty(host)) {
                        connected = client.connect(host, port);

                        if (connected) {
                            useLastIp = true;

                            // Clearing first guarantees the result holds only this connection's
                            // host and port.
                            result.clear();
                            result.add(host);
                            result.add(port);
                        }
                    }
                } catch (Exception e) {
                    // Connect failures are only logged, so the result stays empty and
                    // onPostExecute keeps the previously saved address.
                    e.printStackTrace();
                } finally {
                    if (connected) {
                        client.disconnect();
                    }
                }
                return result;
            }
            return result;
        }

        @Override
        protected void onCancelled(List<Object> objects) {
            super.onCancelled(objects);
            if (listener!=null){
                listener.onCancelled(objects);
            }
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            super.onPostExecute(result);
            if (listener!=null){
                listener.onPostExecute(result);
            }
        }

        public void setWinEpimSyncTaskListener(WinEpimSyncTaskListener listener){
            this.listener = listener;
        }
    }

    /**
     * Implemented by the service to receive both the normal and the cancelled result of a sync
     * pass.
     */
    public interface WinEpimSyncTaskListener{
        void onCancelled(List<Object> objects);
        void onPostExecute(List<Object> result);
    }
}
