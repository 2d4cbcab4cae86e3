/*
 * Answers a legacy create-shortcut request by building a launcher intent that opens
 * EpimMainActivity straight into the to-do module. It wraps that intent with a label and icon in
 * an install-shortcut intent, returns it as the result and finishes without showing anything.
 */
package com.priralor.android.todo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.managers.LanguageManager;

public class ShortcutActivity extends EpimActivity
{
    public static final String MODULE = "todo";

    @Override
    protected void attachBaseContext(Context base) {
        // Applies the app's chosen language to the base context, so the shortcut label read later
        // through getString comes out in that language.
        super.attachBaseContext(LanguageManager.updateLanguage(base, null));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent shortcutIntent = new Intent(getApplicationContext(), EpimMainActivity.class);
        shortcutIntent.putExtra("launch_module", MODULE);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK with CLEAR_TASK makes tapping the shortcut start a fresh task instead of
        // resuming whatever the app had open.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //Making intent for adding shortcut
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.todo_module_label));
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this,
                R.mipmap.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        setResult(RESULT_OK, intent);
        finish();
    }
}
