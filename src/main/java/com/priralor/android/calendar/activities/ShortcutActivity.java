/*
 * Answers a launcher's request to create a home-screen shortcut for the calendar. onCreate builds
 * an intent that starts the main activity with the calendar module. It wraps that intent, a title
 * and an icon in the shortcut extras, returns them as the result, and finishes without showing any
 * UI.
 */
package com.priralor.android.calendar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.managers.LanguageManager;

public class ShortcutActivity extends AppCompatActivity {

    /**
     * Passed as the launch_module extra so the main activity opens on the calendar.
     */
    public static final String MODULE = "calendar";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LanguageManager before any resources are read, so
        // getString below uses that context.
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create Intent to launch Activity
        Intent launchIntent = new Intent(getApplicationContext(), EpimMainActivity.class);
        launchIntent.putExtra("launch_module", MODULE);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK together with CLEAR_TASK makes the shortcut start the main activity in a fresh
        // task, replacing any existing one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.calendar_shortcut_title));
        addIntent.putExtra( Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.mipmap.calendar_shortcut_icon));
        // This is the install-shortcut action string; here it is only part of the returned result.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        // The caller reads the shortcut from this result, and finishing at once means the activity
        // never appears.
        setResult(RESULT_OK, addIntent);
        finish();
    }
}
