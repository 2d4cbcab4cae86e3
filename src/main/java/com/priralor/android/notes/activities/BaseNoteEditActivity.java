/*
 * Base activity for note editors that asks for runtime permissions and then calls the
 * onGalleryClick or onCameraClick hook once they are granted. Subclasses call checkPermissions,
 * and requestMissingPermissions asks only for permissions not yet granted; an atomic flag allows
 * one request at a time. onRequestPermissionsResult clears that flag and either runs the hook or
 * shows a rationale dialog. In that dialog, one button records the permission as denied and ends
 * the request, and the other asks again. The flag is saved in the instance state, so a pending
 * request survives recreation.
 */
package com.priralor.android.notes.activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseNoteEditActivity extends EpimActivity {
    /**
     * Prefix of the preference key; the permission name is appended to it, giving one boolean per
     * permission.
     */
    private static final String KEY_PERMISSION_DENIED = "PREFERENCE_PERMISSION_DENIED";
    private static final String KEY_REQUEST_PERMISSIONS_IN_PROCESS =
            "requestPermissionsInProcess";

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    protected static final int PERMISSION_GALLERY = 81;
    protected static final int PERMISSIONS_CAMERA = 82;

    /**
     * Set while a system permission request or its rationale dialog is pending. getAndSet in
     * requestMissingPermissions makes a second request return false instead of prompting again.
     */
    private AtomicBoolean permissionRequestInProgress = new AtomicBoolean();

    protected void onGalleryClick() {}
    protected void onCameraClick() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag after recreation, so checkPermissions does not start a second request
        // while the first is still outstanding.
        if (savedInstanceState != null) {
            boolean requestInProgress = savedInstanceState.getBoolean(
                    KEY_REQUEST_PERMISSIONS_IN_PROCESS, false);
            permissionRequestInProgress.set(requestInProgress);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_GALLERY) {
            // Empty arrays mean the request was interrupted, so the flag is cleared without
            // calling the hook.
            if (permissions.length == 0) {
                permissionRequestInProgress.set(false);
            }
            // Each pass reads only grantResults[0] and permissions[0], so every pass takes the
            // same branch.
            for (int i = permissions.length - 1; i >= 0; i--) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionRequestInProgress.set(false);
                    onGalleryClick();
                } else {
                    showPermissionRationale(permissions[0], R.string.note_storage_permission_rationale, requestCode);
                }
            }

        } else if (requestCode == PERMISSIONS_CAMERA) {
            // With empty arrays, grantResults.length is 0, so control falls to the middle branch
            // and only the flag is cleared.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionRequestInProgress.set(false);
                onCameraClick();
            } else if (permissions.length == 0) {
                permissionRequestInProgress.set(false);
            } else {
                showPermissionRationale(permissions[0], R.string.note_storage_permission_rationale, requestCode);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_REQUEST_PERMISSIONS_IN_PROCESS,
                                        permissionRequestInProgress.get());
    }

    /**
     * Collects permissions that are still denied and not recorded as denied, then requests them
     * only if no other request is active. Returns true when a request was started, and false when
     * nothing was missing or a request was already running.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestMissingPermissions(String[] checkingPermissions, int permissionCodeRequest) {
        ArrayList<String> missingPermissions = new ArrayList<>();
        for (String checkingPermission : checkingPermissions) {
            if ((checkSelfPermission(checkingPermission) == PackageManager.PERMISSION_DENIED)
                    && !isPermissionDenied(checkingPermission)) {
                missingPermissions.add(checkingPermission);
            }
        }

        // if missing permission exists a permission request process is initiated
        if (missingPermissions.size() > 0 && !permissionRequestInProgress.getAndSet(true)) {
            String[] missingArray = new String[missingPermissions.size()];
            missingArray = missingPermissions.toArray(missingArray);
            requestPermissions(missingArray, permissionCodeRequest);
            return true;
        }
        return false;
    }

    /**
     * True means a request was started; the outcome arrives later in onRequestPermissionsResult,
     * which calls the matching hook on grant.
     */
    protected boolean checkPermissions(String[] permissions, int requestCode) {
        return requestMissingPermissions(permissions, requestCode);
    }

    /**
     * Always returns false, so requestMissingPermissions and showPermissionRationale never skip a
     * permission on its account, whatever savePermissionDenied stored.
     */
    private boolean isPermissionDenied(String permission) {
        return false;

    }

    private void savePermissionDenied(String permission) {
        // Writes to the private notes_preference file; commit writes synchronously on the calling
        // thread.
        SharedPreferences preferences = getSharedPreferences("notes_preference", MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preferences.edit();
        preferenceEditor.putBoolean(KEY_PERMISSION_DENIED+permission, true).commit();
    }

    /**
     * When the system reports that no rationale should be shown, as after the user chose not to be
     * asked again, only the flag is cleared. Otherwise the dialog keeps the flag set until a
     * button is pressed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionRationale(final String permission, int permissionRationaleMessage, final int requestCode) {
        if (!shouldShowRequestPermissionRationale(permission)
                                                    || isPermissionDenied(permission)) {
            permissionRequestInProgress.set(false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_needed_title)
                .setMessage(permissionRationaleMessage)
                .setPositiveButton(R.string.permission_button_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissal is guarded so that a failure there cannot stop the flag from
                        // being cleared below.
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {}
                        // This button stores the permission under the denied key and ends the
                        // request without asking again.
                        savePermissionDenied(permission);
                        permissionRequestInProgress.set(false);
                    }
                })
                .setNegativeButton(R.string.permission_button_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {}

                        // reset the flag so that checkPermissions() can start a new request
                        permissionRequestInProgress.set(false);
                        // Asks again with the same request code, so the result returns to the same
                        // branch of onRequestPermissionsResult.
                        checkPermissions(new String[]{permission}, requestCode);
                    }
                })
                .show();
    }

    /**
     * Returns the extra, or an empty string when it is absent, so callers never receive null; the
     * intent itself must not be null.
     */
    protected String getStringExtra(Intent intent, String nameKey) {
        String resultString = intent.getStringExtra(nameKey);
        if (resultString == null) {
            resultString = "";
        }
        return resultString;
    }
}
