/*
 * Runs a scheduled backup export as a foreground service, then hands off to the Google Drive
 * upload. onCreate posts the ongoing notification first and stops at once when isAutoBackupDue
 * says the period has not passed. onStartCommand repeats that check, records the backup time in
 * the "epim_preference" file and starts an ExportToJson task with this service as its
 * BackupListener. The task reports back through onStopExport, which shows a short completion
 * notice, starts GoogleBackupService when a backup account is stored, and only then stops the
 * service.
 */
package com.priralor.android.essentialpim.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.priralor.android.essentialpim.BackupListener;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.tasks.ExportToJson;
import com.priralor.android.passwords.managers.MasterPasswordManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class BackupService extends Service implements BackupListener {

    /**
     * Id of the ongoing foreground notification. The completion notice uses this value plus one,
     * so it is posted alongside it rather than replacing it. GoogleBackupService uses the same
     * value.
     */
    private final static int NOTIFICATION_ID = 5501064;
    private ExportToJson exportTask;

    public BackupService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Notification notification;
        // Below Android O there are no channels, so the empty id is passed and NotificationCompat
        // ignores it.
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationChannelId = createBackupNotificationChannel();
        }
        notification = new NotificationCompat.Builder(this, notificationChannelId)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(getString(R.string.s_ep_backup))
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // Going foreground before the due check means the service calls startForeground even when
        // it stops right away, as startForegroundService requires.
        startForeground(NOTIFICATION_ID, notification);

        if(!isAutoBackupDue()) {
            stopSelf();
        }
    }

    /**
     * Returns true when the configured period, stored as a string of milliseconds, has passed
     * since the last recorded auto backup. With the default "-1", or any value up to zero, a
     * backup is never due. Example: with a period of "86400000" and a last backup at 1000, it is
     * due once the current time exceeds 86401000. With no recorded backup the last time is 0, so
     * any positive period is due at once. A non-numeric period makes Long.parseLong throw
     * NumberFormatException.
     */
    private boolean isAutoBackupDue() {
        SharedPreferences preferences = getSharedPreferences("epim_preference", MODE_PRIVATE);

        long lastAutoBackupMsec = preferences.getLong("epim_pref_key_last_auto_backup", 0);
        String strAutoBackupPeriodMsec = preferences.getString(getString(R.string.ep_settings_backup_period_key), "-1");
        long autoBackupPeriodMsec = Long.parseLong(strAutoBackupPeriodMsec);

        if (autoBackupPeriodMsec > 0) {
            return (System.currentTimeMillis() - lastAutoBackupMsec) > autoBackupPeriodMsec;
        }

        return false;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createBackupNotificationChannel(){
        String channelId = "epim_backup_service_chanel";
        String channelName = "EPIM Backup service";
        int channelImportance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(channelId,channelName, channelImportance);
        channel.setLightColor(Color.BLUE);
        // The importance is overwritten to LOW before registration, so the HIGH passed to the
        // constructor does not reach the registered channel.
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (isAutoBackupDue()) {
            try {
                SharedPreferences preferences = getSharedPreferences("epim_preference", MODE_PRIVATE);
                // The time is stored before the export starts, so even a failing export counts as
                // the last backup and the next attempt waits a full period. apply writes
                // asynchronously.
                preferences.edit().putLong("epim_pref_key_last_auto_backup", System.currentTimeMillis()).apply();

                // False means the period is off or every backup category is disabled, so there is
                // no export to wait for.
                if(!runBackupExport()) {
                    stopSelf();
                }
            } catch (Exception e) {
                stopSelf();
            }
        } else {
            stopSelf();
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true only when an export task was started, which needs a positive period and at
     * least one enabled category.
     */
    private boolean runBackupExport() throws GeneralSecurityException, UnsupportedEncodingException {

        SharedPreferences preferences = getSharedPreferences("epim_preference", MODE_PRIVATE);
        String backupLocation = preferences.getString("ep_backup_location", "");
        String strAutoBackupPeriodMsec = preferences.getString(getString(R.string.ep_settings_backup_period_key), "-1");
        long autoBackupPeriodMsec = Long.parseLong(strAutoBackupPeriodMsec);
        if (autoBackupPeriodMsec > 0) {
            File backupFolder;
            // An empty stored location falls back to an "EPIMBackup" folder. From Android Q on it
            // sits in the app-specific external files directory; before Q it sits under the
            // directory that EPIMApplication.getExternalStorageDirectory returns.
            if(TextUtils.isEmpty(backupLocation)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    backupFolder = new File(getApplicationContext().getExternalFilesDir(null), "EPIMBackup");
                } else {
                    backupFolder = new File(EPIMApplication.getExternalStorageDirectory(getApplicationContext()), "EPIMBackup");
                }
            } else {
                backupFolder = new File(backupLocation);
            }

            if(!backupFolder.exists()) {
                // mkdir creates only the last folder level, so the parent of a custom location has
                // to exist already.
                backupFolder.mkdir();
            }

            // With no stored choice every category is included, so by default all five are backed
            // up.
            boolean existsContacts = preferences.getBoolean(getString(R.string.ep_settings_backup_contacts_key), true);
            boolean existsNotes = preferences.getBoolean(getString(R.string.ep_settings_backup_notes_key), true);
            boolean existsCalendarEvents = preferences.getBoolean(getString(R.string.ep_contacts_events_key), true);
            boolean existsTasks = preferences.getBoolean(getString(R.string.ep_tasks_key), true);
            boolean existsPasswords = preferences.getBoolean(getString(R.string.ep_passwords_key), true);

            if (existsContacts || existsNotes || existsCalendarEvents || existsTasks || existsPasswords) {
                String key = MasterPasswordManager.getInstance(this).getBackupPassword();
                exportTask = new ExportToJson(backupFolder,this, key);
                exportTask.setBackupListener(this);
                // execute runs the export asynchronously. The listener set just before later calls
                // onStopExport, which finishes the service, and returning true keeps the service
                // running until then.
                exportTask.execute();
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onChangeApply(String language, String theme) {

    }

    @Override
    public void onStartExport() {

    }

    @Override
    public void onStopExport(File backupFile) {
        showBackupCompletedNotification();
        startGoogleBackupIfNeeded();
        stopSelf();
    }

    /**
     * Posts a "Backup completed" notice that disappears after five seconds. From Android O,
     * setTimeoutAfter removes it. Below O that setting has no effect, so the method blocks the
     * calling thread for five seconds and then cancels the notice itself.
     */
    private void showBackupCompletedNotification(){
        Notification notification = null;
        String notificationChannelId = "";
        int notificationId = NOTIFICATION_ID+1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationChannelId = createBackupNotificationChannel();
        }

        notification = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(getApplicationContext().getResources().getColor(R.color.colorAccent))
                .setContentTitle("Backup completed")
                .setWhen(System.currentTimeMillis())
                .setTimeoutAfter(5000)
                .build();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.toString();
            }
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Starts GoogleBackupService only when a backup account name is stored. From Android O it is
     * started as a foreground service, and a plain startService is tried if that call throws.
     * GoogleBackupService calls startForeground in its own onCreate.
     */
    private void startGoogleBackupIfNeeded(){

        SharedPreferences preferences = getSharedPreferences("epim_preference", MODE_PRIVATE);
        String backupAccount = preferences.getString("epim_pref_key_backup_account", null);
        if (!TextUtils.isEmpty(backupAccount)) {
            Intent googleBackupIntent = new Intent(this, GoogleBackupService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startForegroundService(googleBackupIntent);
                } catch (Exception e){
                    startService(googleBackupIntent);
                }
            } else {
                startService(googleBackupIntent);
            }
        }
    }

    @Override
    public void onStartImport() {

    }

    @Override
    public void onStopImport(File backupFile) {

    }


}
