package com.priralor.android.calendar.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.activities.EpimActivity;
import com.priralor.android.essentialpim.managers.ThemeManager;

/**
 * Calendar settings screen: hosts CalendarPreferenceFragment, which reads the "action" extra and
 * sets the result (first_day_of_week) that CalendarMainActivity reads.
 */
public class CalendarPreferenceActivity extends EpimActivity {

    private CalendarPreferenceFragment preferenceFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_calendar_preference);

        preferenceFragment = (CalendarPreferenceFragment) getSupportFragmentManager()
                .findFragmentByTag(CalendarPreferenceFragment.FRAGMENT_TAG);
        if (preferenceFragment == null) {
            preferenceFragment = new CalendarPreferenceFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment, preferenceFragment, CalendarPreferenceFragment.FRAGMENT_TAG)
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

    /**
     * onClick of pro_version_widget, shown beside the reminders preference.
     */
    public void onProClick(View v) {
        preferenceFragment.onProClick(v);
    }
}
