/*
 * Shows the reminders that are due now for calendar events and to-do tasks in one list, and lets
 * the user open, edit, delete, complete, snooze or dismiss them. Data comes from LoadingAsyncTask,
 * which reads both databases on a background thread and hands a LoadResult to loadListener; that
 * listener copies the lists and geofence maps into the activity's fields and rebuilds the adapter
 * through refreshList. Most actions write to DBCalendarHelper or DBTasksHelper, then either remove
 * the item locally or call reloadData, and set hasChanges so that onPause broadcasts a reminder
 * reset. Lists, geofence maps and a running delete survive recreation through ConfigHolder, and
 * the static load task keeps running across instances.
 */
package com.priralor.android.essentialpim.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.DeleteTaskFromSeriesDialog;
import com.priralor.android.calendar.dialogs.EditTaskFromSeriesDialog;
import com.priralor.android.calendar.dialogs.ReminderDialog;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.epim_lib.dialogs.DeleteDialog;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.adapters.ReminderAdapter;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.receivers.NotificationDeleteReceiver;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Events always come before tasks in the adapter, so a list position below events.size() is an
 * event and anything above it is offset into tasks.
 */
public class RemindersActivity extends EpimActivity
        implements AdapterView.OnItemClickListener, ReminderAdapter.OnMenuItemClickListener {
    public static final String TAG = "RemindersActivity";
    /**
     * Request codes for previews and editors; onActivityResult reloads the list when either
     * returns RESULT_OK.
     */
    public static final int REQUEST_PREVIEW_TASK = 5;
    public static final int REQUEST_TASK_EDIT = 17;

    /**
     * Stored "show declined events" preference, passed to the calendar bulk snooze update;
     * LoadingAsyncTask reads its own copy from the same preference.
     */
    private boolean calendarFlag;
    /**
     * Used only to remove geofences; it is connected in onStart and disconnected in onStop, so
     * removal works only while the activity is started and checkGoogleApiClient passes.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Ids of events that are listed only because a place reminder is active; isEventInGeofence
     * scans this list to pick the place-based branch of snooze, dismiss and toggle.
     */
    private List<Long> eventGeofenceIds;
    /**
     * Event id to the place ids of its active place reminders, handed to removeGeofence when the
     * reminder is dismissed.
     */
    private LongSparseArray<List<String>> eventPlaceReminders;
    /**
     * Task counterparts of the two event geofence fields, filled the same way by LoadingAsyncTask.
     */
    private List<Long> taskGeofenceIds;
    private LongSparseArray<List<String>> taskPlaceReminders;

    /**
     * Replaced as a whole by each load result; UI actions also remove single entries so the list
     * updates before the next load finishes.
     */
    private ArrayList<EEvent> events;
    private ArrayList<ETask> tasks;
    private DBCalendarHelper calendarHelper;
    private DBTasksHelper tasksHelper;
    private ProgressDialog progressDialog;
    private ListView listView;
    /**
     * Set by markChanged and never cleared here, so once any change is made every later onPause
     * sends a reminder reset broadcast.
     */
    private boolean hasChanges = false;
    private DeleteAsyncTask deleteTask;
    private LoadingAsyncTask loadingTask;

    /**
     * Runs when a task's checkbox in the list is toggled; the adapter stores the ETask as the
     * button's tag.
     */
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            final ETask task = (ETask) buttonView.getTag();
            // The in-memory flag is set at once so the shared task object matches the database
            // work that follows on the thread.
            task.setCompleted(isChecked);
            // Database writes, broadcast and widget refresh run on a plain thread, while the list
            // removal below runs on the UI thread right away without waiting for them.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    tasksHelper.changeCompletionTaskWithChildren(task.getId(), isChecked);
                    // When completing a recurring task, the next occurrence is created first and
                    // the recurrence type is then set to 0, so the saved task is no longer part of
                    // the series and the series is not advanced twice.
                    if (isChecked && task.getRecurrence().getType() != 0) {
                        tasksHelper.createNextTaskFromSeries(task);
                        task.getRecurrence().setType(0);
                    }

                    // Clearing the reminder times before saving keeps the completed task from
                    // being reminded again.
                    task.setRemindersTime(new ArrayList<>());
                    tasksHelper.updateTask(task, false);
                    markChanged();
                    sendBroadcast(new Intent("todotree_content_changed"));
                    updateToDoWidgets();
                }
            };
            thread.start();
            tasks.remove(task);
            refreshList();
            // Leaving the screen once nothing is left to show; getCount reads the adapter
            // refreshList has just set.
            if (listView.getCount() == 0) {
                onBackPressed();
            }
        }
    };
    /**
     * Receives callbacks from LoadingAsyncTask; because the task's listener is static, this is
     * also reattached after recreation or resume while a load is still running.
     */
    private LoadingAsyncTask.ProcessListener loadListener = new LoadingAsyncTask.ProcessListener() {
        @Override
        public void onStart() {
            // The null check stops a second dialog when onStart is called by both the task and
            // onCreate or onResume for the same load.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(RemindersActivity.this);
                progressDialog.setMessage(getString(R.string.progress_loading));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        public void onStop(LoadingAsyncTask.LoadResult result) {
            // All six fields are swapped together so the lists and the geofence maps always come
            // from the same load.
            events = result.events;
            tasks = result.tasks;

            eventGeofenceIds = result.eventGeofenceIds;
            eventPlaceReminders = result.eventPlaceReminders;
            taskGeofenceIds = result.taskGeofenceIds;
            taskPlaceReminders = result.taskPlaceReminders;

            refreshList();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // An empty result closes the activity instead of leaving an empty reminder screen.
            if ((events.size() + tasks.size()) == 0) {
                finish();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only preview and edit results trigger a reload, and only on RESULT_OK; other results
        // leave the current lists untouched.
        if (requestCode == REQUEST_PREVIEW_TASK || requestCode == REQUEST_TASK_EDIT) {
            if (resultCode == RESULT_OK) {
                reloadData();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the layout
        // inflates with it.
        setTheme(ThemeManager.getThemeRes());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminders_activity);

        calendarHelper = DBCalendarHelper.getInstance(this);
        tasksHelper = DBTasksHelper.getInstance(this);

        // Empty containers prevent null lookups before the first load result arrives; on restore
        // they are replaced by the retained ones.
        eventGeofenceIds = new ArrayList<>();
        eventPlaceReminders = new LongSparseArray<>();
        taskGeofenceIds = new ArrayList<>();
        taskPlaceReminders = new LongSparseArray<>();
        SharedPreferences settings = getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        calendarFlag = settings.getBoolean(getString(R.string.show_declined_events), false);
        buildGoogleApiClient();

        // Non-null only when the activity is recreated, as after a rotation, in which case data
        // and any running delete are taken over instead of reloaded.
        ConfigHolder configHolder = (ConfigHolder) getLastCustomNonConfigurationInstance();
        if (configHolder != null) {
            deleteTask = configHolder.deleteTask;
            if (deleteTask != null) {
                // The retained delete task still points at the old activity; attach makes its
                // completion callback reach this instance.
                deleteTask.attach(this);
            }
            // While a load is still running, the retained lists may be stale, so the progress
            // dialog is shown and the listener is moved to this instance to receive the result.
            if (LoadingAsyncTask.getCurrentStatus() != null && LoadingAsyncTask.getCurrentStatus() == AsyncTask.Status.RUNNING) {
                setupList();
                loadListener.onStart();
                LoadingAsyncTask.setListener(loadListener);
            } else {
                // With no load in flight, the retained lists are shown directly and nothing is
                // read from the database.
                events = configHolder.events;
                tasks = configHolder.tasks;
                eventGeofenceIds = configHolder.eventGeofenceIds;
                eventPlaceReminders = configHolder.eventPlaceReminders;
                taskGeofenceIds = configHolder.taskGeofenceIds;
                taskPlaceReminders = configHolder.taskPlaceReminders;
                setupList();
                refreshList();
            }
        } else {
            setupList();
            reloadData();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here avoids a leaked window when the activity is destroyed while
        // loading.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        // Example: with 3 events and 2 tasks, position 4 is not an event, so posInTasks is 4 - 3 =
        // 1, the second task.
        if (position < events.size()) {
            final EEvent event = events.get(position);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Stores the current time and 0L as the reminder values, then turns off the
                    // event's place reminder, both off the UI thread.
                    calendarHelper.updateReminder(event, new GregorianCalendar().getTimeInMillis(), 0L);
                    calendarHelper.deactivatePlaceReminder(event.getId());
                    markChanged();
                }
            };
            thread.start();

            // The preview is opened before the item is removed because both use the event object
            // taken from the list.
            openEventPreview(event);
            events.remove(position);
            refreshList();
            if (listView.getCount() == 0) {
                onBackPressed();
            }
            sendBroadcast(new Intent("calendar_content_changed"));
            updateCalendarWidgets();
        } else {
            final int posInTasks = position - events.size();
            // The range check ignores positions outside both lists, such as one from a list that
            // has just been shortened.
            if (posInTasks >= 0 && posInTasks < tasks.size()) {
                final ETask task = tasks.get(posInTasks);
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        tasksHelper.updateReminder(task, new GregorianCalendar().getTimeInMillis(), 0L);
                        markChanged();
                    }
                };
                thread.start();

                openTaskPreview(task);
                tasks.remove(posInTasks);
                refreshList();
                if (listView.getCount() == 0) {
                    onBackPressed();
                }
                sendBroadcast(new Intent("todotree_content_changed"));
                updateToDoWidgets();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item, Object object) {

        final int itemId = item.getItemId();
        if (itemId == R.id.item_edit) {
            if (object instanceof ETask) {
                ETask task = (ETask) object;
                openTaskEditor(task);
            } else {
                EEvent event = (EEvent) object;
                // A single occurrence of a series first asks whether to edit only it or the whole
                // series.
                if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                    showEditSeriesDialog(event);
                } else {
                    openEventEditor(event, "edit_task");
                }
            }
            return true;
        } else if (itemId == R.id.item_delete) {
            if (object instanceof ETask) {
                final ETask task = (ETask) object;
                confirmDeleteTask(task.getId(), task.getSubject());
            } else {
                final EEvent event = (EEvent) object;
                // An occurrence of a series offers the choices of DeleteTaskFromSeriesDialog,
                // which needs both its own id and the series parent id.
                if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                    showDeleteSeriesDialog(event.getId(), event.getParentId());
                } else {
                    confirmDeleteEvent(event.getId(), event.getSubject());
                }
            }
            return true;
        } else if (itemId == R.id.item_snooze) {
            showSnoozeMenu(object);
            return true;
        } else if (itemId == R.id.item_dismiss) {
            toggleReminder(object);
            return true;
        } else if (itemId == R.id.item_complete) {
            // Completion is handled only for events; an ETask item returns true without any
            // change.
            if (object instanceof EEvent) {
                final EEvent event = (EEvent) object;
                // An event backed by a to-do item toggles the linked ETask, taking the new state
                // from the event's current flag.
                if (event.isToDo()) {
                    DBTasksHelper tasksHelper = DBTasksHelper.getInstance(this);
                    ETask task = tasksHelper.getTask(event.getToDoId());
                    task.setCompleted(!event.isCompleted());
                    tasksHelper.updateTask(task, false);
                } else {
                    // An occurrence of a series is first marked as left out and its recurrence
                    // type set to 0, so toggling completion changes only this occurrence.
                    if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                        event.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                        event.getRecurrence().setType(0);
                    }
                    event.setCompleted(!event.isCompleted());
                    DBCalendarHelper calendarHelper = DBCalendarHelper.getInstance(this);
                    calendarHelper.updateTask(event, new ArrayList<>());
                }

                markChanged();
                updateAllWidgets();

                // The local removal updates the screen at once, and reloadData then brings in the
                // database's view of what is still due.
                events.remove(object);
                refreshList();
                if (listView.getCount() == 0) {
                    onBackPressed();
                }
                reloadData();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button opens the main screen and finishes this one rather than going back in the
        // task stack.
        if (id == android.R.id.home) {
            openMainActivity();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The broadcast tells ReminderReceiver to reschedule after the reminders changed in this
        // session.
        if (hasChanges) {
            sendReminderReset();
        }
        // Clearing the static listener and the adapter's menu listener stops load results and menu
        // clicks from reaching a paused activity; onResume restores both.
        LoadingAsyncTask.setListener(null);
        if (listView != null && listView.getAdapter() != null) {
            ((ReminderAdapter) listView.getAdapter()).setOnMenuItemClickListener(null);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches only to a load still running; a load that finished while the listener was
        // null has already delivered to nobody.
        if (LoadingAsyncTask.getCurrentStatus() != null && LoadingAsyncTask.getCurrentStatus() == AsyncTask.Status.RUNNING) {
            loadListener.onStart();
            LoadingAsyncTask.setListener(loadListener);
        }
        if (listView != null && listView.getAdapter() != null) {
            ((ReminderAdapter) listView.getAdapter()).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The live lists and maps are passed by reference, along with the running delete task, to
        // be taken over in the next onCreate.
        ConfigHolder holder = new ConfigHolder(events, tasks,
                eventGeofenceIds, eventPlaceReminders, taskGeofenceIds, taskPlaceReminders);
        holder.deleteTask = deleteTask;
        return holder;
    }

    @Override
    protected void onStart() {
        super.onStart();

        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Dismisses every listed reminder: geofences are removed only if the location client is
     * connected, otherwise a toast is shown and the geofences stay, but the notification broadcast
     * and finish still happen.
     */
    public void dismiss(View view) {
        if (checkGoogleApiClient()) {
            for (int i = 0; i < eventPlaceReminders.size(); i++) {
                removeGeofence(eventPlaceReminders.get(eventPlaceReminders.keyAt(i)));
            }
            for (int i = 0; i < taskPlaceReminders.size(); i++) {
                removeGeofence(taskPlaceReminders.get(taskPlaceReminders.keyAt(i)));
            }
        }
        sendBroadcast(new Intent(getApplicationContext(), NotificationDeleteReceiver.class));
        finish();
    }

    /**
     * Snoozes every listed reminder at once with the interval picked from the dialog.
     */
    public void snooze(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.reminder_action_snooze);

        // The first entry of the resource array is dropped and the last slot is given the custom
        // label; for an array of 15 entries, menu items 0 to 13 are entries 1 to 14 and item 14 is
        // the custom choice.
        String[] menuItems = getResources().getStringArray(R.array.reminder_snooze_times);
        String[] menuItemText = new String[menuItems.length];
        System.arraycopy(menuItems, 1, menuItemText, 0, menuItems.length - 1);
        menuItemText[menuItems.length - 1] = getString(R.string.reminders_snooze_custom) + "...";

        builder.setItems(menuItemText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                int newItem;
                // The menu order differs from the reminder ids: item 11 becomes 16 and item 13
                // becomes 11, while items up to 10 stay as they are; valueOfID then receives the
                // result plus one.
                if (item > 12) {
                    newItem = item - 2;
                } else if (item > 10) {
                    newItem = item + 5;
                } else {
                    newItem = item;
                }

                final CReminder reminder = CReminder.valueOfID(newItem + 1);
                if (reminder == CReminder.CUSTOM) {
                    new ReminderDialog(RemindersActivity.this,
                        new ReminderDialog.ReminderDialogListener() {
                            public void onReminderSet(final int value, final int type) {
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        GregorianCalendar calendar = new GregorianCalendar();
                                        long newTimeReminder = calendar.getTimeInMillis();
                                        switch (type) {
                                            case 0://minute
                                                // The long cast avoids int overflow: 30 days is 30 *
                                                // 24 * 60 * 60 * 1000 = 2,592,000,000 ms, above the
                                                // int limit of 2,147,483,647. Any type other than 0,
                                                // 1 or 2 leaves the reminder at the current time.
                                                newTimeReminder += (long) value * 60 * 1000;
                                                break;
                                            case 1://hour
                                                newTimeReminder += (long) value * 60 * 60 * 1000;
                                                break;
                                            case 2://day
                                                newTimeReminder += (long) value * 24 * 60 * 60 * 1000;
                                                break;
                                        }

                                        // Place-bound items get their own reminder time first,
                                        // with the trailing true flag; the bulk calls below then
                                        // update every time reminder and turn off all place
                                        // reminders.
                                        for (EEvent event : events) {
                                            if (isEventInGeofence(event)) {
                                                calendarHelper.updateReminder(event, calendar.getTimeInMillis(), newTimeReminder, true);
                                            }
                                        }

                                        for (ETask task : tasks) {
                                            if (isTaskInGeofence(task)) {
                                                tasksHelper.updateReminder(task, calendar.getTimeInMillis(), newTimeReminder, true);
                                            }
                                        }
                                        calendarHelper.updateReminders(calendar.getTimeInMillis(), newTimeReminder, calendarFlag);
                                        calendarHelper.deactivateAllPlaceReminder();
                                        tasksHelper.updateReminders(calendar.getTimeInMillis(), newTimeReminder);
                                        tasksHelper.deactivateAllPlaceReminder();
                                        markChanged();
                                        sendReminderReset();
                                    }
                                };
                                thread.start();
                                // The activity finishes as soon as the thread starts; the thread
                                // works only with the helpers and the lists it already holds.
                                finish();
                            }

                            public void onReminderSetCancel() {
                            }
                        }, null, null).show();
                } else {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            GregorianCalendar calendar = new GregorianCalendar();
                            long newTimeReminder = calendar.getTimeInMillis();
                            // The offset is the distance between now and the time
                            // countReminderTime returns, added to now; if that time is 15 minutes
                            // before now, the reminder is set 15 minutes ahead.
                            newTimeReminder += calendar.getTimeInMillis()
                                    - CReminder.countReminderTime(reminder, calendar).getTimeInMillis();

                            // A NullPointerException while walking the lists only skips the rest
                            // of the per-item pass; the bulk updates after the catch still run.
                            try {
                                for (EEvent event : events) {
                                    if (isEventInGeofence(event)) {
                                        calendarHelper.updateReminder(event, calendar.getTimeInMillis(), newTimeReminder, true);
                                    }
                                }

                                for (ETask task : tasks) {
                                    if (isTaskInGeofence(task)) {
                                        tasksHelper.updateReminder(task, calendar.getTimeInMillis(), newTimeReminder, true);
                                    }
                                }
                            } catch (NullPointerException e) {
                                //ignore
                            }
                            calendarHelper.updateReminders(calendar.getTimeInMillis(), newTimeReminder, calendarFlag);
                            calendarHelper.deactivateAllPlaceReminder();
                            tasksHelper.updateReminders(calendar.getTimeInMillis(), newTimeReminder);
                            tasksHelper.deactivateAllPlaceReminder();
                            markChanged();
                            sendReminderReset();
                        }
                    };
                    thread.start();
                    finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A null list, for an id with no recorded place reminders, is skipped; a SecurityException, as
     * thrown when location permission is not granted, is swallowed, so the geofences simply
     * remain.
     */
    public void removeGeofence(List<String> ids) {
        if (ids != null) {
            try {
                LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, ids);
            } catch (SecurityException e) {
                //ignore
            }
        }
    }

    /**
     * The client is only built here; onStart connects it and onStop disconnects it.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns whether removeGeofence can be used now and shows a toast when it cannot.
     */
    public boolean checkGoogleApiClient() {
        if (!mGoogleApiClient.isConnected()) {
            Toast.makeText(this, getString(R.string.reminders_google_api_not_connected), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Dismisses a single reminder: a place-bound item has its active place reminder deleted and
     * its geofences removed, while a time-bound item gets the current time and 0L as its reminder
     * values.
     */
    private void toggleReminder(final Object task) {
        if (task instanceof EEvent) {
            EEvent event = (EEvent) task;
            if (isEventInGeofence(event)) {
                calendarHelper.deleteActiveReminder(event.getId());
                if (checkGoogleApiClient()) {
                    removeGeofence(eventPlaceReminders.get(event.getId()));
                }
            } else {
                calendarHelper.updateReminder(event, new GregorianCalendar().getTimeInMillis(), 0L);
            }
        } else if (task instanceof ETask) {
            ETask todo = (ETask) task;
            if (isTaskInGeofence(todo)) {
                tasksHelper.deleteActiveReminder(todo.getId());
                if (checkGoogleApiClient()) {
                    removeGeofence(taskPlaceReminders.get(todo.getId()));
                }
            } else {
                tasksHelper.updateReminder(todo, new GregorianCalendar().getTimeInMillis(), 0L);
            }
        }
        // The list is reloaded rather than edited, so the item disappears only once the database
        // no longer reports it as due.
        reloadData();
        markChanged();
        updateAllWidgets();
    }

    private void setupList() {
        listView = findViewById(R.id.reminders_list_view);

        // The empty view shows while the adapter has no rows, such as before the first load
        // completes.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);
    }

    /**
     * Linear scan by id; a null id from the list or the event would throw.
     */
    private boolean isEventInGeofence(EEvent event) {
        for (Long id : eventGeofenceIds) {
            if (id.equals(event.getId())) {
                return true;
            }
        }
        return false;
    }

    private boolean isTaskInGeofence(ETask event) {
        for (Long id : taskGeofenceIds) {
            if (id.equals(event.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For "delete this occurrence" only the occurrence id is passed; for the whole series only the
     * parent id; for this and later occurrences the parent id first and the occurrence id second,
     * the order DeleteAsyncTask reads them in.
     */
    private void runDeleteFromSeries(RemindersActivity activity, long etaskId, long parentId, DialogInterface dialogInterface, int i) {
        DeleteTaskFromSeriesDialog dialog = (DeleteTaskFromSeriesDialog) dialogInterface;
        deleteTask = new DeleteAsyncTask(activity, dialog.getCheckedItemPosition());
        if (dialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, etaskId);
        } else if (dialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentId);
        } else if (dialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentId, etaskId);
        }
    }

    private void deleteTaskAndChildren(DBTasksHelper tasksHelper, long id, DialogInterface dialogInterface, int i) {
        // Deletes the task and its subtasks on the UI thread, then reloads and flags the change;
        // the dialog arguments are not used.
        tasksHelper.deleteTaskWithChildren(id, false);
        reloadData();
        markChanged();
        updateAllWidgets();
    }

    private void setReminderTime(Object object, DialogInterface dialog, int item) {
        final Object target = object;

        // A place reminder is turned off before the new time is chosen, so this also happens when
        // the custom dialog is later cancelled.
        if (target instanceof EEvent) {
            EEvent event = (EEvent) target;
            if (isEventInGeofence(event)) {
                calendarHelper.deactivatePlaceReminder(event.getId());
            }

        } else if (target instanceof ETask) {
            ETask task = (ETask) target;
            if (isTaskInGeofence(task)) {
                tasksHelper.deactivatePlaceReminder(task.getId());
            }
        }

        // the menu order differs from the reminder ids
        if (item > 12) {
            item -= 2;
        } else if (item > 10) {
            item += 5;
        }

        final CReminder reminder = CReminder.valueOfID(item + 1);
        if (reminder == CReminder.CUSTOM) {
            new ReminderDialog(this, new ReminderDialog.ReminderDialogListener() {
                public void onReminderSet(final int value, final int type) {
                    // Unlike the bulk snooze, this custom branch writes to the database on the UI
                    // thread inside the dialog callback.
                    GregorianCalendar calendar = new GregorianCalendar();
                    long newTimeReminder = calendar.getTimeInMillis();
                    switch (type) {
                        case 0://minute
                            // The long cast keeps large values from overflowing int, as in the
                            // bulk snooze.
                            newTimeReminder += (long) value * 60 * 1000;
                            break;
                        case 1://hour
                            newTimeReminder += (long) value * 60 * 60 * 1000;
                            break;
                        case 2://day
                            newTimeReminder += (long) value * 24 * 60 * 60 * 1000;
                            break;
                    }

                    if (target instanceof EEvent) {
                        calendarHelper.updateReminder((EEvent) target, calendar.getTimeInMillis(), newTimeReminder, true);
                    } else if (target instanceof ETask) {
                        tasksHelper.updateReminder((ETask) target, calendar.getTimeInMillis(), newTimeReminder, true);
                    }
                    reloadData();
                    markChanged();
                    updateAllWidgets();
                }

                public void onReminderSetCancel() {
                }
            }, null, null).show();
        } else {
            GregorianCalendar calendar = new GregorianCalendar();
            long newTimeReminder = calendar.getTimeInMillis();
            // Same offset rule as the bulk snooze: the reminder is moved ahead by as much as
            // countReminderTime places its result before now.
            newTimeReminder += calendar.getTimeInMillis()
                    - CReminder.countReminderTime(reminder, calendar).getTimeInMillis();

            if (target instanceof EEvent) {
                calendarHelper.updateReminder((EEvent) target, calendar.getTimeInMillis(), newTimeReminder, true);
            } else if (target instanceof ETask) {
                tasksHelper.updateReminder((ETask) target, calendar.getTimeInMillis(), newTimeReminder, true);
            }
            reloadData();
            markChanged();
            updateAllWidgets();
        }
    }

    private void markChanged() {
        hasChanges = true;
    }

    private void confirmDeleteEvent(final long id, CharSequence subject) {
        AlertDialog dialog = new DeleteDialog(this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Option 0 is passed as the delete option for a single non-series event, with the
                // event id as the only parameter.
                deleteTask = new DeleteAsyncTask(RemindersActivity.this, 0);
                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
            }
        });
        dialog.setMessage(String.format(getString(R.string.reminders_confirm_delete_event), subject));
        dialog.show();
    }

    private void showDeleteSeriesDialog(final long etaskId, final long parentId) {
        // The activity reference is passed explicitly so the new DeleteAsyncTask is attached to
        // this instance.
        RemindersActivity activity = RemindersActivity.this;
        new DeleteTaskFromSeriesDialog(this, (dialog, which) -> runDeleteFromSeries(activity, etaskId, parentId, dialog, which)).show();
    }

    private void confirmDeleteTask(final long id, CharSequence subject) {
        final DBTasksHelper tasksHelper = DBTasksHelper.getInstance(this);
        AlertDialog dialog = new DeleteDialog(this,
                (dialog1, item) -> deleteTaskAndChildren(tasksHelper, id, dialog1, item));
        // The message changes to the subtasks warning when the task has at least one child,
        // because deleteTaskWithChildren removes them too.
        int idString = tasksHelper.childrenCount(id) > 0 ? R.string.reminders_confirm_delete_task_with_subtasks
                : R.string.reminders_confirm_delete_task;
        dialog.setMessage(String.format(getText(idString).toString(), subject));
        dialog.show();
    }

    private void showEditSeriesDialog(final EEvent event) {
        final EditTaskFromSeriesDialog dialog = new EditTaskFromSeriesDialog(this);
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View parent, int pos, long id) {
                // Row 0 edits only this occurrence; every other row edits the whole series.
                if (pos == 0) {
                    openEventEditor(event, "edit_task");
                } else {
                    openEventEditor(event, "edit_series");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showSnoozeMenu(final Object object) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reminder_action_snooze);

        String[] menuItems = getResources().getStringArray(R.array.reminder_snooze_times);
        // The menu is built exactly as in snooze, so the mapping in setReminderTime matches it.
        String[] menuItemText = new String[menuItems.length];
        System.arraycopy(menuItems, 1, menuItemText, 0, menuItems.length - 1);
        menuItemText[menuItems.length - 1] = getString(R.string.reminders_snooze_custom) + "...";
        builder.setItems(menuItemText,
                (dialogInterface, item) -> setReminderTime(object, dialogInterface, item));
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void openEventEditor(EEvent event, String operation) {
        Intent intent = new Intent(this, EventEditActivity.class);
        intent.putExtra("operation", operation);
        intent.putExtra("task_object", event);
        startActivityForResult(intent, REQUEST_TASK_EDIT);
    }

    private void openTaskEditor(ETask task) {
        Intent intent = new Intent(this, TaskEditActivity.class);
        // Operation 1 with the task id is passed to TaskEditActivity; an RESULT_OK result reloads
        // the list through onActivityResult.
        intent.putExtra("operation", 1);
        intent.putExtra("task_id", task
                .getId());
        startActivityForResult(intent, REQUEST_TASK_EDIT);
    }

    private void openMainActivity() {
        Intent intent = new Intent(RemindersActivity.this, EpimMainActivity.class);
        startActivity(intent);
    }

    private void openEventPreview(EEvent event) {
        Intent intent = new Intent(getApplicationContext(), PreviewEventActivity.class);
        intent.putExtra("task_object", event);
        startActivityForResult(intent, REQUEST_PREVIEW_TASK);
        // The calendar widgets are refreshed right away, while the reminder write started in
        // onItemClick may still be running.
        updateCalendarWidgets();
    }

    private void openTaskPreview(ETask task) {
        Intent intent = new Intent(getApplicationContext(), PreviewTaskActivity.class);
        intent.putExtra("task_object", task);
        startActivityForResult(intent, REQUEST_PREVIEW_TASK);
        updateToDoWidgets();
        // A task shown in the calendar also appears on calendar widgets, so those are refreshed
        // too.
        if(task.getShowedInCalendar()) {
            updateCalendarWidgets();
        }
    }

    private void reloadData() {
        // If a load is already running, nothing new starts and the existing task reports to the
        // static listener.
        LoadingAsyncTask.start(this, loadListener);
    }

    private void updateCalendarWidgets() {
        WidgetsManager.updateCalendarWidgets(getApplicationContext());
    }

    private void refreshList() {
        if (listView != null) {
            // A new adapter is built on each refresh over the current lists, so the menu listener
            // has to be set again every time.
            ReminderAdapter adapter = new ReminderAdapter(RemindersActivity.this, events, tasks, checkedChangeListener);
            listView.setAdapter(adapter);
            adapter.setOnMenuItemClickListener(this);
        }
    }

    private void sendReminderReset() {
        Intent requestIntent = new Intent(this, ReminderReceiver.class);
        // Operation "0" is the value ReminderReceiver is sent here to reschedule reminders after
        // changes.
        requestIntent.putExtra("operation", "0");
        sendBroadcast(requestIntent);
    }

    private void updateToDoWidgets() {
        WidgetsManager.updateToDoWidgets(getApplicationContext());
    }

    private void updateAllWidgets() {
        WidgetsManager.updateCalendarWidgets(getApplicationContext());
        WidgetsManager.updateToDoWidgets(getApplicationContext());
    }


    /**
     * Deletes events in the background and, when done, flags the change, starts a reload and
     * refreshes the widgets through the attached activity; attach lets the activity be swapped
     * after recreation.
     */
    static class DeleteAsyncTask extends AsyncTask<Long, Void, Void> {
        private RemindersActivity activity;
        private boolean deleting;
        private Context appContext;
        private int deleteOption;

        protected DeleteAsyncTask(RemindersActivity activity, int deleteOption) {
            attach(activity);
            deleting = false;
            this.deleteOption = deleteOption;
            // The application context is kept for geofence removal, which must not depend on the
            // activity.
            appContext = activity.getApplicationContext();
        }

        public void attach(RemindersActivity activity) {
            this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }

        @Override
        protected Void doInBackground(Long... params) {
            // The activity is used as the context here, so it must be attached while the task
            // runs.
            DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(activity);
            long id = params[0];

            SharedPreferences preferences = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
            String accountName = preferences.getString("cl_pref_key_account", null);
            // With no stored account name, or an empty one, the calendar counts as a local
            // account.
            boolean localAccount = accountName == null || accountName.length() <= 0;

            // For series deletes, this id is the parent id, so the loaded event is the series
            // parent, and it may be null.
            EEvent task = dbCalendarHelper.getTask(id, false);

            if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                // The last argument becomes localAccount only for a series occurrence or a Google
                // event and is true otherwise; with a null event it is true.
                dbCalendarHelper.deleteTask(task, (task != null) && (task.getRepeating() == EEvent.TASK_FROM_REPEATING || task.fromGoogle()) ? localAccount : true);
            } else if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                // For a whole series the flag follows localAccount when the parent is missing or
                // from Google and is true otherwise.
                dbCalendarHelper.deleteSeries(id, task == null || task.fromGoogle() ? localAccount : true);
            } else if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                // The second parameter is the occurrence id; the flag is true for a non-Google
                // parent, otherwise it follows localAccount.
                dbCalendarHelper.deletePartOfSeries(id, params[1], (task != null && !task.fromGoogle()) || localAccount);
            }

            // Geofences are removed only for the event loaded above, and only when it exists.
            if (task != null) CalendarMainActivity.removeGeofences(task.getPlaceReminder(), appContext);

            return null;
        }

        public boolean isDeleting() {
            return deleting;
        }

        @Override
        protected void onPostExecute(Void shows) {
            activity.markChanged();
            deleting = false;
            // Loads through the activity's own listener so the screen shows the list without the
            // deleted items.
            LoadingAsyncTask.start(activity, activity.loadListener);
            activity.updateAllWidgets();
            super.onPostExecute(shows);
        }

        @Override
        protected void onPreExecute() {
            // The flag is true between onPreExecute and onPostExecute, and isDeleting reports it.
            deleting = true;
            super.onPreExecute();
        }
    }

    /**
     * Carries the lists, maps and running delete across a configuration change; it is an inner
     * class, so it also keeps a reference to the activity that created it.
     */
    private class ConfigHolder {
        ArrayList<EEvent> events;
        ArrayList<ETask> tasks;
        List<Long> eventGeofenceIds;
        LongSparseArray<List<String>> eventPlaceReminders;
        List<Long> taskGeofenceIds;
        LongSparseArray<List<String>> taskPlaceReminders;
        DeleteAsyncTask deleteTask;

        public ConfigHolder(ArrayList<EEvent> events, ArrayList<ETask> tasks,
                            List<Long> eventGeofenceIds, LongSparseArray<List<String>> eventPlaceReminders,
                            List<Long> taskGeofenceIds, LongSparseArray<List<String>> taskPlaceReminders) {
            this.events = events;
            this.tasks = tasks;
            this.eventGeofenceIds = eventGeofenceIds;
            this.eventPlaceReminders = eventPlaceReminders;
            this.taskGeofenceIds = taskGeofenceIds;
            this.taskPlaceReminders = taskPlaceReminders;
        }
    }

    /**
     * At most one load runs at a time across all activity instances, tracked by the static
     * currentTask; results go to the static listener, which each new activity instance replaces.
     */
    static class LoadingAsyncTask extends AsyncTask<Void, Void, LoadingAsyncTask.LoadResult> {
        Context context;
        /**
         * Read from preferences in the constructor and used on the background thread, which is why
         * it is volatile.
         */
        private volatile boolean calendarFlag;
        private static ProcessListener listener;
        private static LoadingAsyncTask currentTask;

        protected LoadingAsyncTask(Context context, ProcessListener listener) {
            // The constructor overwrites the shared listener, so the last task started decides who
            // receives results until setListener changes it.
            LoadingAsyncTask.listener = listener;
            this.context = context;
            SharedPreferences settings = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
            calendarFlag = settings.getBoolean(context.getString(R.string.show_declined_events), false);
        }

        /**
         * Returns null when no load has ever started in this process; callers check for RUNNING
         * before reattaching.
         */
        public static AsyncTask.Status getCurrentStatus() {
            if (currentTask != null) {
                return currentTask.getStatus();
            }
            return null;
        }

        public static void setListener(ProcessListener listener) {
            LoadingAsyncTask.listener = listener;
        }

        public static void start(@NonNull RemindersActivity activity, ProcessListener processListener) {
            // A new load starts only when none exists or the last one has finished; a call during
            // a running load changes neither the task nor its listener.
            if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED) {
                currentTask = new LoadingAsyncTask(activity, processListener);
                currentTask.execute();
            }
        }

        @Override
        protected LoadResult doInBackground(Void... voids) {
            // One timestamp is used for both the event and task queries so both lists refer to the
            // same moment.
            GregorianCalendar time = new GregorianCalendar();
            DBCalendarHelper calendarHelper = DBCalendarHelper.getInstance(context);
            ArrayList<EEvent> events = calendarHelper.getTasksWithReminder(time, false, false, calendarFlag);

            final ArrayList<Long> eventGeofenceIds = new ArrayList<>();
            final LongSparseArray<List<String>> eventPlaceReminders = new LongSparseArray<>();

            // The cursor is opened before the loop below but closed only in the finally block that
            // follows it.
            Cursor cursor = calendarHelper.getActivePlaceReminder(false);
            ArrayList<Long> ids = new ArrayList<>();
            // Walking backwards lets entries be removed without shifting the indexes still to be
            // visited. Of several occurrences of one series, the one furthest down the list is
            // kept: with three at indices 0, 1 and 2, index 2 stays and 1 and 0 are removed.
            for (int i = events.size() - 1; i >= 0; i--) {
                EEvent task = events.get(i);
                if (task.getParentId() > 0 && task.getRepeating() != EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                    if (ids.contains(task.getParentId())) {
                        events.remove(i);
                        // Each dropped duplicate gets the current time and 0L written to its
                        // reminder, the same write used to dismiss a single reminder.
                        calendarHelper.updateReminder(task, new GregorianCalendar().getTimeInMillis(), 0L);
                    } else {
                        ids.add(task.getParentId());
                    }
                }
            }

            try {
                if (cursor.moveToFirst()) {
                    do {
                        PlaceReminder placeReminder = calendarHelper.providePlaceReminder(cursor);

                        boolean isFound = false;
                        for (EEvent event : events) {
                            // A linear search over the list, which grows as place-bound events are
                            // added.
                            if (event.getId().equals(placeReminder.getEventId())) {
                                isFound = true;
                                break;
                            }
                        }

                        // Only events that are not already listed through a time reminder get
                        // added and flagged as geofence-bound. Later rows for an event added
                        // earlier in this loop add their place id to that event.
                        if (!isFound) {
                            EEvent event = calendarHelper.getTask(placeReminder.getEventId(), calendarFlag);

                            // A place reminder whose event no longer loads is skipped.
                            if (event != null) {
                                events.add(event);
                                eventGeofenceIds.add(event.getId());

                                if (eventPlaceReminders.indexOfKey(event.getId()) < 0) {
                                    eventPlaceReminders.put(event.getId(), new ArrayList<String>());
                                }
                                eventPlaceReminders.get(event.getId()).add(placeReminder.getPlaceId());
                            }
                        } else if (eventPlaceReminders.indexOfKey(placeReminder.getEventId()) >= 0) {
                            eventPlaceReminders.get(placeReminder.getEventId()).add(placeReminder.getPlaceId());
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            // Tasks are merged with their place reminders in the same way as events, but without
            // removing duplicate series entries.
            DBTasksHelper tasksHelper = DBTasksHelper.getInstance(context);
            ArrayList<ETask> tasks = tasksHelper.getTasksWithReminder(time);

            final ArrayList<Long> taskGeofenceIds = new ArrayList<>();
            final LongSparseArray<List<String>> taskPlaceReminders = new LongSparseArray<>();

            Cursor taskCursor = tasksHelper.getActivePlaceReminder(false);
            // The finally block closes the cursor even if a helper call throws.
            try {
                if (taskCursor.moveToFirst()) {
                    do {
                        PlaceReminder placeReminder = tasksHelper.providePlaceReminder(taskCursor);

                        boolean isFound = false;
                        for (ETask task : tasks) {
                            if (task.getId().equals(placeReminder.getEventId())) {
                                isFound = true;
                                break;
                            }
                        }

                        if (!isFound) {
                            // Unlike the event lookup, the task is loaded without the
                            // declined-events flag.
                            ETask task = tasksHelper.getTask(placeReminder.getEventId());

                            if (task != null) {
                                tasks.add(task);
                                taskGeofenceIds.add(task.getId());

                                if (taskPlaceReminders.indexOfKey(task.getId()) < 0) {
                                    taskPlaceReminders.put(task.getId(), new ArrayList<String>());
                                }
                                taskPlaceReminders.get(task.getId()).add(placeReminder.getPlaceId());
                            }
                        } else if (taskPlaceReminders.indexOfKey(placeReminder.getEventId()) >= 0) {
                            taskPlaceReminders.get(placeReminder.getEventId()).add(placeReminder.getPlaceId());
                        }
                    } while (taskCursor.moveToNext());
                }
            } finally {
                taskCursor.close();
            }

            // Returns fresh lists on every run, so the activity never shares them with an earlier
            // load.
            return new LoadResult(events, tasks, eventGeofenceIds, eventPlaceReminders, taskGeofenceIds, taskPlaceReminders);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            super.onPostExecute(result);
            // Runs on the UI thread; with no listener set, as while the activity is paused, the
            // result is dropped.
            if (listener != null) {
                listener.onStop(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress dialog through the listener when a load begins, if a listener is
            // set.
            if (listener != null) {
                listener.onStart();
            }
        }

        /**
         * Implemented by loadListener; onStart may also be called directly by the activity to show
         * the dialog for a load already running.
         */
        public interface ProcessListener {
            void onStart();

            void onStop(LoadResult result);
        }

        /**
         * Carries the six values of one load from the background thread to the UI thread.
         */
        static class LoadResult {
            ArrayList<EEvent> events;
            ArrayList<ETask> tasks;
            ArrayList<Long> eventGeofenceIds;
            LongSparseArray<List<String>> eventPlaceReminders;
            ArrayList<Long> taskGeofenceIds;
            LongSparseArray<List<String>> taskPlaceReminders;

            public LoadResult(ArrayList<EEvent> events, ArrayList<ETask> tasks,
                              ArrayList<Long> eventGeofenceIds, LongSparseArray<List<String>> eventPlaceReminders,
                              ArrayList<Long> taskGeofenceIds, LongSparseArray<List<String>> taskPlaceReminders) {
                this.events = events;
                this.tasks = tasks;
                this.eventGeofenceIds = eventGeofenceIds;
                this.eventPlaceReminders = eventPlaceReminders;
                this.taskGeofenceIds = taskGeofenceIds;
                this.taskPlaceReminders = taskPlaceReminders;
            }
        }
    }

}
