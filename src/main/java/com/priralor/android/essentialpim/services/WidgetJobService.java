/*
 * Keeps home-screen widgets fresh by running a periodic JobScheduler job that syncs calendar,
 * notes and to-do data with Google for each widget kind that is placed. updateJobState decides
 * whether the job should exist, and at what interval, and schedules or cancels it. When the job
 * runs, onStartJob marks all three kinds done and then syncWidgets starts a sync only for the
 * kinds that have a widget. The listeners built in onCreate mark each kind done as its sync stops
 * or fails, and finishIfAllDone reports the job finished once all three flags are true.
 */
package com.priralor.android.essentialpim.services;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.sync.CalendarGoogleSyncTask;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.appwidget.WidgetUtil;
import com.priralor.android.essentialpim.appwidget.providers.AgendaWidgetProvider;
import com.priralor.android.essentialpim.appwidget.providers.MonthWidgetProvider;
import com.priralor.android.essentialpim.appwidget.providers.NotesWidgetProvider;
import com.priralor.android.essentialpim.appwidget.providers.ToDoWidgetProvider;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.notes.fragments.NotesPreferenceFragment;
import com.priralor.android.notes.sync.NotesGoogleSyncTask;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.sync.TodoGoogleSyncTask;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collections;
import java.util.List;

public class WidgetJobService extends JobService {
    /**
     * Identifies the single periodic job; every schedule, pending lookup and cancel in this class
     * uses this id, so it must stay unique among the jobs the app schedules.
     */
    public static final int JOB_ID = 1002;
    /**
     * 15 * 60 * 1000 = 900000 ms, fifteen minutes; it is both the default when no interval
     * preference is saved and the lower bound that a saved interval is raised to.
     */
    public static long SYNC_INTERVAL = 15 * 60 * 1000;

    /**
     * Each flag is true when its data kind has nothing left running in the current job run;
     * volatile so a write from a listener callback is visible to the next read in finishIfAllDone.
     */
    private volatile boolean notesDone;
    private volatile boolean todoDone;
    private volatile boolean calendarDone;

    private NotesGoogleSyncTask.ProcessListener notesListener;
    private CalendarGoogleSyncTask.ProcessListener calendarListener;
    private TodoGoogleSyncTask.ProcessListener todoListener;

    /**
     * Kept from onStartJob because jobFinished must be given the parameters of the run being
     * finished.
     */
    private JobParameters jobParameters;

    /**
     * Reached after each sync settles and once after all syncs are launched; only when all three
     * flags are true does it end the run, passing false so the run is not retried.
     */
    private void finishIfAllDone() {
        if (calendarDone && notesDone && todoDone) {
            jobFinished(jobParameters, false);
        }
    }

    /**
     * With no saved account, or without GET_ACCOUNTS, the calendar part counts as done at once;
     * otherwise calendarDone stays false until calendarListener reports a stop or an error.
     */
    private void syncCalendar() {
        String account = getSharedPreferences("calendar_preference",
                Context.MODE_PRIVATE).getString("cl_pref_key_account", null);
        if (account != null && account.length() > 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                calendarDone = true;
                return;
            }
            // The credential asks only for the calendar scope, for the account name saved in the
            // preferences.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/calendar"));
            credential.setSelectedAccountName(account);
            CalendarGoogleSyncTask.tryUpdateData(this, calendarListener, credential);
        } else {
            calendarDone = true;
        }
    }

    /**
     * Same pattern as syncCalendar, but for notes: it uses the note preferences, the Drive scope
     * and notesListener, and sets notesDone when it cannot start.
     */
    private void syncNotes() {
        String account = getSharedPreferences("note_preference",
                Context.MODE_PRIVATE).getString("nt_pref_key_account", null);
        if (account != null && account.length() > 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                notesDone = true;
                return;
            }
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/drive"));
            credential.setSelectedAccountName(account);
            NotesGoogleSyncTask.tryUpdateData(this, notesListener, credential);
        } else {
            notesDone = true;
        }
    }

    private void syncTodo() {
        String account = getSharedPreferences("todo_preference",
                Context.MODE_PRIVATE).getString("td_pref_key_account", null);
        if (account != null && account.length() > 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                todoDone = true;
                return;
            }
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                    Collections.singleton("https://www.googleapis.com/auth/tasks"));
            credential.setSelectedAccountName(account);
            TodoGoogleSyncTask.tryUpdateData(this, todoListener, credential, false);
        } else {
            todoDone = true;
        }
    }

    private void syncWidgets() {
        boolean finish = true;
        if (WidgetUtil.checkWidgetExist(AgendaWidgetProvider.class, this) ||
                WidgetUtil.checkWidgetExist(MonthWidgetProvider.class, this)) {
            calendarDone = false;
            syncCalendar();
            finish = false;
        }
        if (WidgetUtil.checkWidgetExist(ToDoWidgetProvider.class, this)) {
            todoDone = false;
            syncTodo();
            finish = false;
        }
        if (WidgetUtil.checkWidgetExist(NotesWidgetProvider.class, this)) {
            notesDone = false;
            syncNotes();
            finish = false;
        }

        // A single check after every launch covers the case where each started sync
        // short-circuited and set its flag at once; without it no callback would ever end the run.
        if (!finish) {
            finishIfAllDone();
        }

        // No widget of any kind is placed, so the run ends and the periodic job is canceled; it
        // stays off until updateJobState schedules it again.
        if (finish) {
            jobFinished(jobParameters,false);

            JobScheduler tm = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // JobScheduler.getPendingJob exists only from API 24 (N), so older releases scan all
            // pending jobs for JOB_ID instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                List<JobInfo> jobs = tm.getAllPendingJobs();
                for (JobInfo jobInfo : jobs) {
                    if (jobInfo.getId() == JOB_ID) {
                        tm.cancel(JOB_ID);
                        break;
                    }
                }
            } else {
                if (tm.getPendingJob(JOB_ID) != null) {
                    tm.cancel(JOB_ID);
                }
            }
        }
    }

    /**
     * The job should exist only when at least one data kind has both a Google account and a placed
     * widget; otherwise any pending job is canceled. When a job with JOB_ID is already pending it
     * is left as is, so a changed interval preference only takes effect after the job has been
     * canceled and scheduled again.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void updateJobState(Context context) {
        JobScheduler tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if ((CalendarPreferenceFragment.googleAccountExist(context) &&(
                    WidgetUtil.checkWidgetExist(AgendaWidgetProvider.class, context) ||
                    WidgetUtil.checkWidgetExist(MonthWidgetProvider.class, context)))
                ||
                (ToDoPreferenceFragment.googleAccountExist(context) &&
                        WidgetUtil.checkWidgetExist(ToDoWidgetProvider.class, context))
                ||
                (NotesPreferenceFragment.googleAccountExist(context) &&
                    WidgetUtil.checkWidgetExist(NotesWidgetProvider.class, context))
        ) {
            boolean addTask = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                List<JobInfo> jobs = tm.getAllPendingJobs();
                addTask = true;
                for (JobInfo jobInfo : jobs) {
                    if (jobInfo.getId() == JOB_ID) {
                        addTask = false;
                        break;
                    }
                }
            } else {
                if (tm.getPendingJob(JOB_ID) == null) {
                    addTask = true;
                }
            }

            if (addTask) {
                SharedPreferences preferences = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
                // The interval is stored as a string of milliseconds and defaults to 900000. A
                // negative value disables syncing, and a smaller positive value is raised:
                // "300000" becomes 900000, while "3600000" is kept.
                long interval = Long.parseLong(preferences.getString(context.getString(R.string.ab_key_list_synchronization_name),
                        String.valueOf(SYNC_INTERVAL)));
                if (interval < 0) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        List<JobInfo> jobs = tm.getAllPendingJobs();
                        for (JobInfo jobInfo : jobs) {
                            if (jobInfo.getId() == JOB_ID) {
                                tm.cancel(JOB_ID);
                                break;
                            }
                        }
                    } else {
                        if (tm.getPendingJob(JOB_ID) != null) {
                            tm.cancel(JOB_ID);
                        }
                    }
                } else {
                    if (interval < SYNC_INTERVAL) {
                        interval = SYNC_INTERVAL;
                    }
                    ComponentName serviceName = new ComponentName(context, WidgetJobService.class);
                    JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
                    // The job runs only when some network is available, and it is persisted across
                    // reboots, which JobScheduler allows only when the app holds
                    // RECEIVE_BOOT_COMPLETED.
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    builder.setPeriodic(interval);
                    builder.setPersisted(true);
                    tm.schedule(builder.build());
                }
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                List<JobInfo> jobs = tm.getAllPendingJobs();
                for (JobInfo jobInfo : jobs) {
                    if (jobInfo.getId() == JOB_ID) {
                        tm.cancel(JOB_ID);
                        break;
                    }
                }
            } else {
                if (tm.getPendingJob(JOB_ID) != null) {
                    tm.cancel(JOB_ID);
                }
            }
        }
    }

    /**
     * Builds the three listeners once for each service instance. Each onStop refreshes that kind's
     * widgets and then marks the kind done, while onError only marks it done, so one failing sync
     * cannot keep the run open.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        notesListener = new NotesGoogleSyncTask.ProcessListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop(Boolean key) {
                WidgetsManager.updateNoteWidgets(WidgetJobService.this);
                notesDone = true;
                finishIfAllDone();
            }

            @Override
            public void onError(Exception e) {
                notesDone = true;
                finishIfAllDone();
            }
        };

        calendarListener = new CalendarGoogleSyncTask.ProcessListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop(Boolean key) {
                WidgetsManager.updateCalendarWidgets(WidgetJobService.this);
                calendarDone = true;
                finishIfAllDone();
            }

            @Override
            public void onError(Exception e) {
                calendarDone = true;
                finishIfAllDone();
            }
        };

        todoListener = new TodoGoogleSyncTask.ProcessListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop(Boolean key) {
                WidgetsManager.updateToDoWidgets(WidgetJobService.this);
                todoDone = true;
                finishIfAllDone();
            }

            @Override
            public void onError(Exception e) {
                todoDone = true;
                finishIfAllDone();
            }

            // The to-do listener has an extra callback for a Google Play services availability
            // failure, and it is treated like an error.
            @Override
            public void onGooglePlayServicesAvailabilityError(int connectionStatusCode) {
                todoDone = true;
                finishIfAllDone();
            }
        };
    }

    /**
     * All flags start true so that kinds with no widget never hold the run open; returning true
     * tells JobScheduler the work continues until jobFinished is called.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;

        calendarDone = true;
        notesDone = true;
        todoDone = true;

        syncWidgets();

        return true;
    }

    /**
     * Passes null to each sync task's setListener so callbacks no longer reach this service once
     * the system has stopped the run; returning true asks JobScheduler to reschedule the run.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        CalendarGoogleSyncTask.setListener(null);
        NotesGoogleSyncTask.setListener(null);
        TodoGoogleSyncTask.setListener(null);
        return true;
    }
}
