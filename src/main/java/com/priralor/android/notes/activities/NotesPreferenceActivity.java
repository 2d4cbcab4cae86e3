package com.priralor.android.notes.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;

/**
 * Notes settings: hosts NotesPreferenceFragment. Started with the extra action
 * "perform_select_sync_account", the fragment starts choosing the Google account at once.
 */
public class NotesPreferenceActivity extends EpimActivity {
    private static final String PREFERENCE_FRAGMENT = "NotesPreferenceFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_preference_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.notes_settings_title);

        // After recreation the fragment manager restores the retained fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.notes_pref_container, new NotesPreferenceFragment(), PREFERENCE_FRAGMENT).commit();
        }
    }

    /**
     * The fragment asks for the accounts permission through this activity, so the answer is
     * passed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NotesPreferenceFragment fragment = (NotesPreferenceFragment) getSupportFragmentManager().findFragmentByTag(PREFERENCE_FRAGMENT);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
