/*
 * Asks for write access to external storage as soon as it is created, draws nothing, and closes
 * itself once the answer arrives. Only a grant opens RemindersActivity.
 */
package com.priralor.android.essentialpim.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Opened from the substitute reminder notification that ReminderReceiver posts when storage
 * access is missing: asks for it, then shows the reminders.
 */
public class RemindersActivityPermission extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The answer comes back through onRequestPermissionsResult under request code 1.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request was interrupted, and that counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivity(new Intent(this, RemindersActivity.class));
        }
        // The screen finishes on both a grant and a refusal, so Back never returns to it.
        finish();
    }
}
