/*
 * Answers a launcher's request to create a home-screen shortcut. onCreate builds an intent that
 * opens EpimMainActivity on the passwords module. It then wraps that intent, with a localized name
 * and icon, in an INSTALL_SHORTCUT result and finishes at once without showing any screen.
 */
package com.priralor.android.passwords.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimMainActivity;
import com.priralor.android.essentialpim.managers.LanguageManager;

public class ShortcutActivity extends AppCompatActivity {
    public static final String MODULE = "passwords";

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the app's chosen language before the context is attached, so the shortcut title
        // read by getString is in that language.
        super.attachBaseContext(LanguageManager.updateLanguage(newBase, null));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent shortcutIntent;

        shortcutIntent = new Intent(getApplicationContext(), EpimMainActivity.class);
        // EpimMainActivity reads this extra to decide which module to open when the shortcut is
        // tapped.
        shortcutIntent.putExtra("launch_module", MODULE);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK with CLEAR_TASK makes each shortcut tap start a fresh task with the main
        // activity at its root.
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.passwords_shortcut_title));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.mipmap.passwords_shortcut_icon));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // The result, not a started activity, carries the shortcut back to the launcher that asked
        // for it.
        setResult(RESULT_OK, intent);
        finish();
    }

}
