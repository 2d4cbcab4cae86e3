/*
 * Sets the theme, the layout, an up arrow and the title, then adds PCSyncPreferenceFragment once
 * under a fixed tag. Permission results arrive at the activity and are handed to the fragment
 * found by that tag. The up arrow behaves like the back button.
 */
package com.priralor.android.epimsync.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.priralor.android.epimsync.fragments.PCSyncPreferenceFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;

/**
 * PC sync settings: hosts PCSyncPreferenceFragment. The fragment asks for the contacts and
 * storage permissions through this activity, so the answers are passed on to it.
 */
public class PCSyncPreferenceActivity extends EpimActivity {
    private static final String PREFERENCE_FRAGMENT = "PCSyncPreferenceFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the views built from here on take the chosen theme.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pc_sync_preference_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.ac_title);

        // On a recreation the fragment manager restores the fragment under its tag, so adding it
        // again would give a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.pc_sync_pref_container, new PCSyncPreferenceFragment(), PREFERENCE_FRAGMENT).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The tag given at creation finds the fragment again after a recreation; when it is
        // absent, the result is dropped.
        PCSyncPreferenceFragment fragment = (PCSyncPreferenceFragment) getSupportFragmentManager().findFragmentByTag(PREFERENCE_FRAGMENT);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the screen as back would.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
