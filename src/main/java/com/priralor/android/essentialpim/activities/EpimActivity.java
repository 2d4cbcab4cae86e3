/*
 * Base activity for the app's screens. It applies the chosen language to the context, sets the
 * title from the manifest label, holds the password manager, and ties app locking and automatic
 * backup to the lifecycle. onStop records the lock time, onStart opens LockActivity when the
 * password manager reports lock time, and a screen-on receiver calls EPIMPasswordManager.reset
 * when lock time has passed. Each onResume checks the backup preferences and, after obtaining
 * storage permission below Android Q, starts either the local backup service or the Google backup
 * service.
 */
package com.priralor.android.essentialpim.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.fragments.EpimPreferenceFragment;
import com.priralor.android.essentialpim.managers.EPIMPasswordManager;
import com.priralor.android.essentialpim.managers.LanguageManager;
import com.priralor.android.essentialpim.services.BackupService;
import com.priralor.android.essentialpim.services.GoogleBackupService;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class EpimActivity extends AppCompatActivity {
    protected EPIMPasswordManager mPasswordManager;
    private BroadcastReceiver screenReceiver;

    /**
     * Both permission-request paths use this code, and onRequestPermissionsResult matches on it.
     */
    public final static int PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP = 84;

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = LanguageManager.updateLanguage(newBase, null);
        super.attachBaseContext(newBase);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateTitle();

        // If the password manager cannot be obtained, its message is shown and the activity
        // finishes. The early return skips receiver registration, so onDestroy finds
        // screenReceiver null and skips unregistering.
        try {
            mPasswordManager = EPIMPasswordManager.getInstance(getApplicationContext());
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The null check keeps one registration per activity instance, which onDestroy undoes.
        if(screenReceiver == null){
            final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            theFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenReceiver();
            registerReceiver(screenReceiver, theFilter);
        }
    }

    @Override
    protected void onDestroy() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        super.onDestroy();
    }

    private void updateTitle() {
        try {
            // A labelRes of 0 means the manifest gives this activity no label of its own, so the
            // title is left as it is.
            int labelId = getPackageManager().getActivityInfo(getComponentName(),
                    PackageManager.GET_META_DATA).labelRes;
            if (labelId != 0) {
                setTitle(labelId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The receiver does nothing on screen-off. On screen-on it calls EPIMPasswordManager.reset
     * only when the preference fragment says the lock time has been reached.
     */
    public static class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (EpimPreferenceFragment.isLockTime(context)) {
                    EPIMPasswordManager.reset();
                }
            }
        }
    }

    /**
     * Check if there is any other application running.
     *
     * @return true if any other app is running in foreground.
     */
    private boolean isAnotherAppOnTop() {
        boolean isBehind = false;
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1);
        if (!runningTaskInfo.isEmpty()) {
            ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
            if (!componentInfo.getPackageName().equals(this.getPackageName())) {
                isBehind = true;
            }
        }
        return isBehind;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Backup is checked on every resume, including the return from a permission dialog.
        checkAutoBackup();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Every start consults the lock state that onStop recorded through updateLockTime, and
        // opens LockActivity if it is due.
        if (mPasswordManager.isLockTime()) {
            Intent intent = new Intent(getApplicationContext(), LockActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        EpimPreferenceFragment.updateLockTime(this);
        super.onStop();
    }

    /**
     * The snackbar stays until dismissed. Its OK action requests both storage permissions with the
     * caller's request code.
     */
    public void showExternalStorageExplanation(final int requestCode) {
        Snackbar.make(getWindow().getDecorView().getRootView(),
                R.string.snackbar_permission_to_external_storage_for_backup,
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_ok, view -> requestStoragePermissions(requestCode, view)).show();
    }

    private void requestStoragePermissions(int requestCode, View view) {
        ActivityCompat
                .requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
    }

    private void checkAutoBackup() {
        SharedPreferences pref = getSharedPreferences("epim_preference", Context.MODE_PRIVATE);

        // The interval is stored as a string. The default "-1" parses to a negative value, which
        // turns off the interval branch.
        String autoBackupStr = pref.getString(getString(R.string.epim_pref_key_auto_backup), "-1");
        long autoBackupInterval = Long.parseLong(autoBackupStr);

        boolean sync = pref.getBoolean("epim_pref_key_need_backup", false);
        String account = pref.getString("epim_pref_key_backup_account", null);

        long lastBackup = pref.getLong("epim_pref_key_last_auto_backup", 0);

        // A backup is due either when the interval has elapsed since the last auto backup or when
        // a sync is flagged with a non-empty account. For example, with a one-day interval of
        // 86400000 ms and no recorded backup (lastBackup 0), the elapsed time equals the current
        // clock, so the backup is due.
        if ((autoBackupInterval > 0 && (System.currentTimeMillis() - lastBackup) > autoBackupInterval)
                || (sync && !TextUtils.isEmpty(account))) {
            // Storage permission is checked only below Android Q. Either missing permission leads
            // to a rationale snackbar or a direct request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) { // permission not granted
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        || ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    showExternalStorageExplanation(PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP);
                }
            } else {
                // The interval backup takes priority: when both conditions hold, only
                // BackupService starts on this pass.
                if (autoBackupInterval > 0 && System.currentTimeMillis() - lastBackup > autoBackupInterval) {
                    // start service
                    Intent intent = new Intent(EpimActivity.this, BackupService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } else if (sync && !TextUtils.isEmpty(account)) {
                    Intent intent = new Intent(EpimActivity.this, GoogleBackupService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            // If the foreground start throws, the service is started the plain way
                            // instead.
                            startForegroundService(intent);
                        } catch (Exception e) {
                            startService(intent);
                        }
                    } else {
                        startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the first result, the read permission, is checked. On grant, the whole check runs
        // again and starts whichever service is due.
        if (requestCode == PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_FOR_AUTO_BACKUP) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAutoBackup();
            } else {
                // Permission denied: point the user to the app settings.
                showPermissionDeniedSnackbar();
            }
        }
    }

    private void showPermissionDeniedSnackbar() {
        Snackbar.make(getWindow().getDecorView().getRootView(), R.string.snackbar_permission_to_external_storage_for_backup,
                Snackbar.LENGTH_INDEFINITE).setAction(R.string.button_settings, this::openAppSettings).show();
    }

    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI points the app-details settings screen at this app.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
