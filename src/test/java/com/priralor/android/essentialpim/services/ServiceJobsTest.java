package com.priralor.android.essentialpim.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The background jobs and bound services: what the job scheduler holds after the app schedules
 * its jobs, and the orphan file cleanup.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private JobInfo pendingJob(int id) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    @Test
    public void wifiSyncJobIsScheduledOnlyAfterAFirstSyncWithTheSettingOn() {
        app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.ac_pref_key_wifi_enabled), true).commit();
        WiFiSyncService.start(app);
        assertNull(pendingJob(WiFiSyncService.JOB_ID));

        app.getSharedPreferences("android_client_preference", Context.MODE_PRIVATE).edit()
                .putLong("ac_pref_key_last_sync_time", 1L).commit();
        WiFiSyncService.start(app);
        JobInfo job = pendingJob(WiFiSyncService.JOB_ID);
        assertNotNull(job);
        assertEquals(WiFiSyncJobService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void widgetSyncJobNeedsAnAccountAndAConfiguredWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        app.getSharedPreferences(ToDoPreferenceFragment.PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(ToDoPreferenceFragment.GOOGLE_ACCOUNT, "user@example.com").commit();

        // A widget whose settings screen was never finished does not count.
        WidgetJobService.updateJobState(app);
        assertNull(pendingJob(WidgetJobService.JOB_ID));

        int configured = widgets.createWidget(ToDoWidgetProvider.class, R.layout.widget_todo_layout);
        app.getSharedPreferences("epim_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("appwidget" + configured + "_configured", true).commit();
        WidgetJobService.updateJobState(app);
        assertNotNull(pendingJob(WidgetJobService.JOB_ID));
    }

    @Test
    public void cleanupDeletesAttachmentFilesNoAttachmentNames() throws IOException {
        File folder = FileManager.getAttachmentPath(app);
        folder.mkdirs();
        File orphan = new File(folder, "orphan.txt");
        try (FileOutputStream out = new FileOutputStream(orphan)) {
            out.write(1);
        }
        assertTrue(orphan.exists());

        Robolectric.setupService(ClearFileIntentService.class).onHandleWork(new Intent());
        assertFalse(orphan.exists());
    }
}
