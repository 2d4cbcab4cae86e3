/*
 * Checks what EPIMApplication.onCreate leaves behind, and the static helpers that keep cloud and
 * Google account data in several per-module SharedPreferences files. Robolectric has already run
 * onCreate before each test. The first test calls it a second time after changing preferences, to
 * see what the next start schedules. The @Before hook resets the app singletons so state from
 * earlier tests is not reused.
 */
package com.priralor.android.essentialpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;

import com.priralor.android.davsync.logger.Logger;
import com.priralor.android.essentialpim.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.services.WiFiSyncService;
import com.priralor.android.essentialpim.services.WidgetJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app (EPIMApplication.onCreate, run by Robolectric as by Android before each
 * test) and the application's shared calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EPIMApplicationTest {

    @Before
    public void forgetSingletons() throws Exception {
        AppSingletons.forget();
    }

    @Test
    public void startRecordsTheRunVersionAndSchedulesTheSyncJobsThatAreDue() throws Exception {
        EPIMApplication app = (EPIMApplication) RuntimeEnvironment.getApplication();
        SharedPreferences epim = app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // The installed versionCode is the value that onCreate is expected to record as the last
        // run version.
        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;

        // First start: the migrations ran up to this version, a fresh install gets the light theme,
        // the default categories exist and the cloud sync log is set up.
        assertEquals(versionCode, epim.getInt(app.getString(R.string.pref_key_last_run_version), 0));
        assertEquals("1", epim.getString(app.getString(R.string.ac_pref_key_theme), null));
        assertEquals(app.getString(R.string.none), DBEpimHelper.getInstance(app).getCategoryRepository().get(1L).getText());
        assertFalse(Logger.INSTANCE.getLog().getUseParentHandlers());
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        // With no sync history, accounts or widgets yet, nothing is scheduled on the first start.
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());

        // After a PC sync with automatic sync on, and with a Google account and a configured to-do
        // widget, the next start schedules both jobs.
        app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).edit()
                .putLong("ac_pref_key_last_sync_time", 1000L)
                .putBoolean(app.getString(2131886149), true).commit();
        // A to-do account is one of the conditions for the widget job, along with the configured
        // widget bound below.
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit()
                .putString("td_pref_key_account", "anna@example.com").commit();
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(42, new ComponentName(app, ToDoWidgetProvider.class));
        epim.edit().putBoolean("appwidget42_configured", true).commit();

        // Calling onCreate again on the same application reruns start-up against the changed
        // preferences.
        app.onCreate();

        assertNotNull(jobScheduler.getPendingJob(WiFiSyncService.JOB_ID));
        assertNotNull(jobScheduler.getPendingJob(WidgetJobService.JOB_ID));
    }

    @Test
    public void categoryChannelsFollowTheCategories() {
        Context app = RuntimeEnvironment.getApplication();
        String ringtone = "content://media/internal/audio/media/7";
        Category gym = new Category(null, null, Color.RED, "Gym", null, false, false, true, true,
                0L, 2, ringtone, false, true);
        // put returns the new row id, and reading the row back picks up fields such as the index
        // as they were stored.
        long id = DBEpimHelper.getInstance(app).getCategoryRepository().put(gym);
        gym = DBEpimHelper.getInstance(app).getCategoryRepository().get(id);

        EPIMApplication.updateCategoryNotificationChannel(app);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel id joins index+1000 and id+1000 with "_"; for example, index 3 and id 5 give
        // "1003_1005".
        NotificationChannel channel = manager.getNotificationChannel((gym.getIndex() + 1000) + "_" + (id + 1000));
        assertEquals("Gym", channel.getName().toString());
        assertEquals(Uri.parse(ringtone), channel.getSound());
        // The plain-id channel made on the way is gone, and "None" gets no channel.
        for (NotificationChannel c : manager.getNotificationChannels()) {
            // No channel may keep the bare row id as its name, such as "5".
            assertFalse(c.getId().equals(String.valueOf(id)));
            // "None" is category 1, so its channel id would end in "_1001" (1 + 1000); no channel
            // may.
            assertFalse(c.getId().endsWith("_1001"));
        }
    }

    @Test
    public void cloudLoginIsKeptInEachModuleFileUntilTheAccountIsRemoved() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(EPIMApplication.isLoggedCloud(app));

        // The name goes into every module's preferences file, and the password into the RealPass
        // file.
        EPIMApplication.setLoginCloud(app, "anna", "secret");

        assertTrue(EPIMApplication.isLoggedCloud(app));
        assertEquals("anna", EPIMApplication.getCloudUsername(app));
        assertEquals("secret", app.getSharedPreferences("RealPass", Context.MODE_PRIVATE)
                .getString("rp_pref_key_epim_cloud_password", null));
        assertEquals("anna", app.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE)
                .getString("cl_pref_key_epim_cloud_name", null));

        // One module without the name reads as logged out.
        app.getSharedPreferences("todo_preference", Context.MODE_PRIVATE).edit()
                .remove("td_pref_key_epim_cloud_name").commit();
        // Removing the name from the to-do file alone makes isLoggedCloud false, so every module
        // file must hold it.
        assertFalse(EPIMApplication.isLoggedCloud(app));

        EPIMApplication.removeCloudAccount(app);
        // After removal the username reads as an empty string, not null.
        assertEquals("", EPIMApplication.getCloudUsername(app));
        assertFalse(app.getSharedPreferences("note_preference", Context.MODE_PRIVATE)
                .contains("nt_pref_key_epim_cloud_password"));
    }

    @Test
    public void aGoogleAccountInAnyModuleCountsUntilRemoved() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(EPIMApplication.isLoggedGoogle(app));

        app.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).edit()
                .putString("cl_pref_key_account", "anna@example.com").commit();
        // An account in a single module file is enough to count as logged in to Google.
        assertTrue(EPIMApplication.isLoggedGoogle(app));

        EPIMApplication.removeGoogleAccount(app);
        assertFalse(EPIMApplication.isLoggedGoogle(app));
    }
}
