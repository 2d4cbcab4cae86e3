package com.priralor.android.calendar.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.priralor.android.calendar.fragments.GoogleCalendarPreferenceFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;

/**
 * Per-calendar Google sync switches: hosts GoogleCalendarPreferenceFragment. Opened from the
 * calendar settings, which read the switches again when it closes.
 */
public class GoogleCalendarPreferenceActivity extends EpimActivity {

    private static final String FRAGMENT_TAG = "google_calendar_settings_fragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_calendar_preference);

        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, new GoogleCalendarPreferenceFragment(), FRAGMENT_TAG)
                    .commit();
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
