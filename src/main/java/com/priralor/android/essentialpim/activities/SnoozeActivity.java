/*
 * Offers snooze durations and, when one is tapped, moves pending reminders to a new time on a
 * background thread. The list shows the reminder option strings without their first entry.
 * onItemClick maps the tapped row back to a reminder option id and derives a new time from it. It
 * then gathers the events and tasks behind active place reminders and updates their reminders and
 * all other reminders to that time. Finally it deactivates the place reminders and broadcasts to
 * ReminderReceiver. The activity finishes at once, while the thread keeps working through the
 * database helpers.
 */
package com.priralor.android.essentialpim.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class SnoozeActivity extends EpimActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Read from the "calendar_preference" file with a default of false. It is passed to
     * calendarHelper.getTask and calendarHelper.updateReminders.
     */
    private boolean calendarPreferenceEnabled;
    private DBCalendarHelper calendarHelper;
    private DBTasksHelper tasksHelper;

    private void setupListView() {
        listView = findViewById(R.id.reminders_list_view);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(this);
        registerForContextMenu(listView);
    }

    /**
     * Needs setupListView to have run first, as onCreate does. For example, a 15-entry array gives
     * 14 rows, and row p shows entry p+1.
     */
    private void populateSnoozeList() {
        if (listView != null) {
            // Skip the first entry of the reminder options
            String[] allOptions = getResources().getStringArray(R.array.reminder);
            String[] snoozeOptions = new String[allOptions.length - 1];
            for (int i = 0; i < snoozeOptions.length; i++) {
                snoozeOptions[i] = allOptions[i + 1];
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, snoozeOptions);
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int themeId = ThemeManager.getThemeRes();
        setTheme(themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snooze_activity);

        tasksHelper = DBTasksHelper.getInstance(this);
        calendarHelper = DBCalendarHelper.getInstance(this);
        SharedPreferences calendarPreference = getSharedPreferences("calendar_preference", Activity.MODE_PRIVATE);
        calendarPreferenceEnabled = calendarPreference.getBoolean(getString(R.string.pref_snooze_all_key), false);

        setupListView();

        populateSnoozeList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Map the list position to a reminder option id
                int option;
                // Row 0 maps to option 1, row 10 to 11, rows 11 and 12 to 17 and 18, and row 13 to
                // 12.
                if (position >= 11 && position <= 12) {
                    option = position + 6;
                } else if (position >= 13) {
                    option = position - 1;
                } else {
                    option = position + 1;
                }
                GregorianCalendar alarm = new GregorianCalendar();
                GregorianCalendar now = alarm;
                long oldTime = alarm.getTimeInMillis();
                // now and alarm are the same object, and the left operand is evaluated first, so
                // the current time is read before countReminderTime runs. newTime is oldTime plus
                // this difference.
                long delt = (now.getTimeInMillis() - CReminder.countReminderTime(CReminder.valueOfID(option), alarm).getTimeInMillis());

                long newTime = oldTime+delt;

                ArrayList<EEvent> events = new ArrayList<EEvent>();
                ArrayList<ETask> tasks = new ArrayList<ETask> ();


                // Events and tasks are collected while their place reminders are still active,
                // because the deactivation further down would drop them from this query. Each
                // cursor is closed in finally even if reading a row throws.
                Cursor allActiveStatusRemindersT = tasksHelper.getActivePlaceReminder(false);
                try {
                    if (allActiveStatusRemindersT.moveToFirst()) {
                        do {
                            PlaceReminder audioPlaceReminder = tasksHelper.providePlaceReminder(allActiveStatusRemindersT);
                            ETask task = tasksHelper.getTask(audioPlaceReminder.getEventId());
                            tasks.add(task);
                        } while (allActiveStatusRemindersT.moveToNext());
                    }
                } finally {
                    allActiveStatusRemindersT.close();
                }


                Cursor allActiveStatusRemminders = calendarHelper.getActivePlaceReminder(false);
                try {
                    if (allActiveStatusRemminders.moveToFirst()) {
                        do {
                            PlaceReminder audioPlaceReminder = calendarHelper.providePlaceReminder(allActiveStatusRemminders);
                            EEvent event = calendarHelper.getTask(audioPlaceReminder.getEventId(), calendarPreferenceEnabled);
                            events.add(event);
                        } while (allActiveStatusRemminders.moveToNext());
                    }
                } finally {
                    allActiveStatusRemminders.close();
                }

                for (EEvent eEvent : events) {
                    calendarHelper.updateReminder(eEvent, now.getTimeInMillis(), newTime, true);
                }

                for (ETask eTask : tasks){
                    tasksHelper.updateReminder(eTask, now.getTimeInMillis(), newTime, true);
                }

                // After the per-item updates, the bulk update covers the remaining reminders.
                // Deactivation comes last, once the collected items have been moved.
                calendarHelper.updateReminders(now.getTimeInMillis(), newTime, calendarPreferenceEnabled);
                calendarHelper.deactivateAllPlaceReminder();

                tasksHelper.updateReminders(now.getTimeInMillis(),newTime);
                tasksHelper.deactivateAllPlaceReminder();

                // Sent only after all database updates, so the receiver reads the new reminder
                // times.
                Intent intent = new Intent(SnoozeActivity.this, ReminderReceiver.class);
                intent.putExtra("operation", "0");
                sendBroadcast(intent);

            }
        };
        thread.start();

        // The activity finishes without waiting for the thread, which still holds
        // SnoozeActivity.this for the broadcast.
        finish();
    }
}
