/*
 * Uploads backups to Google Drive as a foreground service, for the account stored under
 * "epim_pref_key_backup_account" and only while "epim_pref_key_need_backup" is true. onCreate
 * posts an ongoing notification with an indeterminate progress bar and stops at once when the
 * account or the flag is missing. onStartCommand checks them again, plus the GET_ACCOUNTS
 * permission, and then starts a GoogleDriveSyncTask. The task's ProcessListener stops the service
 * when the sync ends.
 */
package com.priralor.android.essentialpim.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.sync.GoogleDriveSyncTask;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;

public class GoogleBackupService extends Service {

    /**
     * Same value that BackupService uses for its foreground notification.
     */
    private final static int NOTIFICATION_ID = 5501064;
    private GoogleDriveSyncTask.ProcessListener processListener = new GoogleDriveSyncTask.ProcessListener() {
        @Override
        public void onStartBackupSync() {

        }

        @Override
        public void onStopBackupSync(Boolean result) {
            stopSelf();
        }
    };

    public GoogleBackupService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences psf = getSharedPreferences("epim_preference", MODE_PRIVATE);
        String googleBackupAccount = psf.getString("epim_pref_key_backup_account", null);
        boolean needBackup = psf.getBoolean("epim_pref_key_need_backup", false);
        Notification notification;
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationChannelId = createNotificationChannel2();
        }
        // 0 equals NotificationCompat.PRIORITY_DEFAULT, which devices before Android O use in
        // place of channel importance.
        int priority = 0;
        notification = new NotificationCompat.Builder(this, notificationChannelId)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setPriority(priority)
                .setProgress(0, 0, true)
                .setContentTitle(getString(R.string.s_ep_backup_to_google_drive))
                .setTicker(getString(R.string.s_ep_syncing))
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        startForeground(NOTIFICATION_ID, notification);
        if (googleBackupAccount == null || googleBackupAccount.length() <= 0  || !needBackup) {
            stopSelf();
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel2(){
        String channelId = "epim_upload_backup_service_chanel";
        String channelName = "EPIM upload Backup service";
        int channelImportance = NotificationManager.IMPORTANCE_HIGH;

        NotificationChannel channel = new NotificationChannel(channelId,channelName, channelImportance);
        channel.setLightColor(Color.BLUE);
        // The registered channel gets IMPORTANCE_NONE in place of the HIGH passed to the
        // constructor, so Android O and later do not show its notifications.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences psf = getSharedPreferences("epim_preference", MODE_PRIVATE);
        String googleBackupAccount = psf.getString("epim_pref_key_backup_account", null);
        boolean needBackup = psf.getBoolean("epim_pref_key_need_backup", false);

        if (googleBackupAccount != null && googleBackupAccount.length() > 0 && needBackup) {
            // Without the GET_ACCOUNTS permission the service stops before any Drive request is
            // made.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
            // The OAuth2 credential asks for the full Drive scope and is tied to the stored
            // account name before the task uses it.
            GoogleAccountCredential credentials = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive"));
            credentials.setSelectedAccountName(googleBackupAccount);
            // From here on, stopping the service is left to processListener's onStopBackupSync.
            new GoogleDriveSyncTask(this, processListener, credentials).tryUpdateData();
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
