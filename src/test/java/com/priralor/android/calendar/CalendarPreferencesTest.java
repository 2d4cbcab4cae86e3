/*
 * Checks two calendar preference widgets against values stored in the "calendar_preference" file:
 * a stored hour range must come back as summary text and as from and to hours, and a stored
 * duration as minutes and as summary text. Each test commits a value first, then attaches a new
 * preference to a screen built on that same file, so the preference reads what was just written.
 */
package com.priralor.android.calendar;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.priralor.android.essentialpim.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calendar settings that the views and the editor read back: the hours shown by the day and
 * week views, and the default event duration.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The PreferenceManager is pointed at "calendar_preference", the file the tests write to, so a
     * preference added to the screen it creates reads its stored value from there under its key.
     */
    private PreferenceScreen screen() {
        PreferenceManager manager = new PreferenceManager(app);
        manager.setSharedPreferencesName("calendar_preference");
        return manager.createPreferenceScreen(app);
    }

    @Test
    public void theHoursShownAreReadByTheDayAndWeekViewsAndSummedUpOnTheTwelveHourClock() {
        // Setting the system clock to 12 hours is what makes the summary use am and pm: the stored
        // end hour 18 is shown as 6pm.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        String key = app.getString(R.string.key_reminder_time);
        SharedPreferences prefs = app.getSharedPreferences("calendar_preference", 0);
        // commit() writes synchronously, so the value is stored before the preference is attached
        // and reads it.
        prefs.edit().putString(key, "7:18").commit();

        TimePreference preference = new TimePreference(app, null);
        preference.setKey(key);
        screen().addPreference(preference);

        assertEquals("From 7am to 6pm", preference.getEntry().toString());
        // The day view reads the range under pr_hour_view, the week view under
        // property_display_from.
        String dayView = prefs.getString(app.getString(R.string.pr_hour_view), "0:23");
        String weekView = prefs.getString(app.getString(R.string.property_display_from), "0:23");
        // "7:18" gives a from hour of 7 and a to hour of 18; the "0:23" defaults apply only where
        // nothing is stored under the key.
        assertEquals(7, TimePreference.getFromHour(dayView));
        assertEquals(18, TimePreference.getToHour(weekView));
    }

    @Test
    public void theDefaultDurationIsWhatNewEventsAndAcceptedToDosGet() {
        String key = app.getString(R.string.key_default_duration);
        // The duration is stored as a string of minutes, "45" here, which the preference reports
        // both as a number and as text.
        app.getSharedPreferences("calendar_preference", 0).edit().putString(key, "45").commit();

        DefaultDurationPreference preference = new DefaultDurationPreference(app, null);
        preference.setKey(key);
        screen().addPreference(preference);

        assertEquals(45, preference.getTime());
        assertEquals("45 minutes", preference.getEntry().toString());
        // AcceptTask reads the duration under pref_default_duration_key.
        assertEquals(45, DefaultDurationPreference.getMinutes(app.getSharedPreferences("calendar_preference", 0)
                .getString(app.getString(R.string.pref_default_duration_key), "60")));
    }
}
