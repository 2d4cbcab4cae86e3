/*
 * Stand-in for OpenUDID (org.openudid), an open device-id library that no package registry
 * serves. This replacement keeps only what the app calls: sync(Context) makes sure an id exists
 * (the device's ANDROID_ID, else a random 64-bit hex value) and keeps it in the "openudid_prefs"
 * preferences; getOpenUDID() returns it. It does not share the id with other apps.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String openUDID;

    public static synchronized void sync(Context context) {
        if (openUDID != null) {
            return;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.length() < 15) {
                id = Long.toHexString(new SecureRandom().nextLong());
            }
            prefs.edit().putString(PREF_KEY, id).apply();
        }
        openUDID = id;
    }

    /** The id set by sync(Context), or null before it ran. */
    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
