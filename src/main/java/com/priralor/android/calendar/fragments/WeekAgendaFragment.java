/*
 * Shows calendar events and to-dos in a horizontally paged week agenda, one page per week. It
 * handles the user's actions on those pages: opening previews and editors, deleting with an undo
 * snackbar, toggling completion, copying and pasting items, and sharing an item as an iCalendar
 * file. The fragment builds its pager only when the hosting activity reports this fragment's tag
 * as the current tab. It talks back to that activity through the ObserverActivity callbacks for
 * title, subtitle, current day and content-change notices. After a change it may send a reminder
 * broadcast, update widgets, redraw the pages through refreshContent and notify the host, though
 * not every path does all four. A vertical scroll position in pixels is carried from page to page,
 * so that a swipe, a jump or a refresh lands each week at a chosen hour.
 */
package com.priralor.android.calendar.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.adapters.WeekAgendaPagerAdapter;
import com.priralor.android.calendar.adapters.WeekViewPagerAdapter;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.DeleteTaskFromSeriesDialog;
import com.priralor.android.calendar.dialogs.EditTaskFromSeriesDialog;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.ObservableTab;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.calendar.widget.DayItemView;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.epim_lib.dialogs.DatePickerFragment;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.managers.FileManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.activities.TaskEditActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements ObservableTab so the host can ask it to refresh and can receive its change notices.
 * setRetainInstance in onCreate keeps this instance, with its scroll and week fields, across
 * configuration changes.
 */
public class WeekAgendaFragment extends Fragment implements ObservableTab {
    public static final String TAG = "week_agenda_fragment";
    /**
     * Ten minutes in milliseconds (10 × 60 × 1000 = 600000). onResume forces a refresh when more
     * time than this has passed since lastRefreshTime.
     */
    private static final int REFRESH_INTERVAL	= 10 * 60 * 1000;
    /**
     * Height of one hour row in pixels, 25 dp times the display density, set in onActivityCreated.
     * Page changes subtract it from the first event's top margin so that event appears one hour
     * row below the top edge. It is static, so every instance shares it.
     */
    private static int 				sScrollOffset;

    private WeekAgendaPagerAdapter  pagerAdapter;
    private ObserverActivity        observer;
    private ViewPager 				viewPager;
    /**
     * Last known vertical scroll of a week page in pixels. It is read from the old page before
     * each page switch or refresh and applied to the page shown next.
     */
    private int                     scrollPosition;

    /**
     * Set by setFlagToRefreshContent while the fragment is not visible, and consumed by onResume.
     */
    private boolean 				needsRefresh;
    /**
     * Set once in onCreate; onResume measures elapsed time against it.
     */
    private GregorianCalendar		lastRefreshTime;
    /**
     * Pager index of the week currently shown. Scroll views are looked up by the tag "scrollView_"
     * plus this index.
     */
    private int                     currentWeekPosition;
    private String[] 				dayNames;
    /**
     * Posts the delayed initial scroll in onActivityCreated.
     */
    private Handler                 handler = new Handler();
    /**
     * Non-null only during the 500 ms after moveLeft or moveRight starts. While it is set, further
     * move calls return at once.
     */
    private Handler                 moveHandler;

    /**
     * Sends an explicit broadcast to ReminderReceiver with operation "0" after a change, so
     * reminders are recomputed from the stored data. It is static so DeleteEventTask can call it
     * with the application context after the fragment is gone.
     */
    private static void sendReminderBroadcast(Context context) {
        Intent intentReminder = new Intent(context, ReminderReceiver.class);
        intentReminder.putExtra("operation", "0");
        context.sendBroadcast(intentReminder);
    }

    /**
     * Refreshes both the calendar and the to-do home-screen widgets, since a change here can
     * affect either.
     */
    private static void updateWidgets(Context context) {
        WidgetsManager.updateCalendarWidgets(context);
        WidgetsManager.updateToDoWidgets(context);
    }

    /**
     * Runs one calendar deletion off the main thread. It keeps the application context rather than
     * the fragment, so the database work and the broadcasts still run if the fragment is detached
     * before the task ends. The fragment reference is used only to redraw, and it may be cleared.
     */
    static class DeleteEventTask extends AsyncTask<Long, Void, Void> {
        private WeekAgendaFragment  fragment;
        private boolean             inProgress;
        private int                 deleteOption;
        private Context             appContext;

        /**
         * selectedItemPosition is the checked option of DeleteTaskFromSeriesDialog and picks the
         * branch in doInBackground. getContext() must be non-null here, so the task has to be
         * created while the fragment is attached.
         */
        protected DeleteEventTask(WeekAgendaFragment fragment, int selectedItemPosition) {
            setFragment(fragment);
            inProgress = false;
            deleteOption = selectedItemPosition;
            appContext = fragment.getContext().getApplicationContext();
        }

        public void setFragment(WeekAgendaFragment fragment) {
            this.fragment = fragment;
        }

        public void clearFragment() {
            this.fragment = null;
        }

        @Override
        protected Void doInBackground(Long... params) {
            DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(appContext);
            long taskId = params[0];
            SharedPreferences prefs = appContext.getSharedPreferences("calendar_preference", 0);
            String account = prefs.getString("cl_pref_key_account", null);
            // An empty or missing account preference counts as a local account. This decides
            // whether deletions of synced or repeating items are also sent through the API.
            boolean localAccount = account == null || account.length() <= 0;
            EEvent task = dbCalendarHelper.getTask(taskId, false);
            if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                boolean deleteFromAPI = true;
                // A single delete goes to the API unless the item is an occurrence of a repeating
                // series or carries the fromGoogle flag. In those cases it goes to the API only
                // for a local account.
                if (task != null && (task.getRepeating() == EEvent.TASK_FROM_REPEATING || task.fromGoogle())) {
                    deleteFromAPI = localAccount;
                }
                dbCalendarHelper.deleteTask(task, deleteFromAPI);
            } else if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                boolean deleteFromAPI = true;
                // A null event falls under the same local-account rule as a flagged one.
                if (task == null || task.fromGoogle()) {
                    deleteFromAPI = localAccount;
                }
                dbCalendarHelper.deleteSeries(taskId, deleteFromAPI);
            } else if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                // Here the local-account value is the default, and a loaded event without the
                // fromGoogle flag always goes to the API.
                boolean deleteFromAPI = localAccount;
                if (task != null && !task.fromGoogle()) {
                    deleteFromAPI = true;
                }
                // deletePartOfSeries receives the parent id and the occurrence id, in that order.
                dbCalendarHelper.deletePartOfSeries(taskId, params[1], deleteFromAPI);
            }
            if (task != null) {
                // Geofences are removed using the place reminders of the copy loaded before
                // deletion.
                CalendarMainActivity.removeGeofences(task.getPlaceReminder(), appContext);
            }
            return null;
        }

        public boolean isInProgress() {
            return inProgress;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            sendReminderBroadcast(appContext);
            updateWidgets(appContext);
            if (fragment != null && !fragment.isDetached()) {
                fragment.refreshContent();
                fragment.notifyOnContentChanged();
            }
            inProgress = false;
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            // Flagged before doInBackground starts and cleared in onPostExecute, so isInProgress
            // covers the whole run.
            inProgress = true;
            super.onPreExecute();
        }
    }

    public static WeekAgendaFragment newInstance() {
        return new WeekAgendaFragment();
    }

    /**
     * Builds the pager programmatically, and a fixed id lets the system save and restore its
     * state. Clicking an item opens a preview, and the clicked view's tag must be an EEvent.
     * Events go to the event preview with the whole object under request 4. To-dos go to the task
     * preview with their to-do id under request 18. onActivityResult refreshes on RESULT_OK for
     * both codes.
     */
    private ViewPager createViewPager(){
        viewPager = new ViewPager(getActivity());
        viewPager.setId(R.id.pager);

        pagerAdapter = new WeekAgendaPagerAdapter(this);
        pagerAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EEvent task = (EEvent)v.getTag();
                if (!task.isToDo()){
                    Intent intent = new Intent(getContext(), PreviewEventActivity.class);
                    intent.putExtra("task_object", task);
                    WeekAgendaFragment.this.startActivityForResult(intent, 4);
                }else{
                    Intent intent = new Intent(getContext(), PreviewTaskActivity.class);
                    intent.putExtra("task_id", task.getToDoId());
                    WeekAgendaFragment.this.startActivityForResult(intent, 18);
                }
            }
        });
        viewPager.setAdapter(pagerAdapter);
        // PageChangeListener carries the scroll position and the current day across swipes.
        viewPager.setOnPageChangeListener(new PageChangeListener());
        return viewPager;
    }

    /**
     * Method-reference target for the title click listener set in onActivityCreated.
     */
    private void onTitleClick(View v){
        showDatePicker();
    }

    /**
     * Hides the item's view immediately and defers the real deletion until the snackbar closes
     * other than through its Undo action. Undo only makes the view visible again. Option 0 is
     * passed as the delete option, so doInBackground takes whichever branch has that value.
     */
    private void deleteEventWithUndo(final long taskId, final CharSequence taskName, final View target) {
        if (target != null) {
            target.setVisibility(View.GONE);
        }
        CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinator_layout);
        DeleteEventTask deleteEventTask = new DeleteEventTask(this, 0);
        Snackbar.make(coordinatorLayout, getString(R.string.tasks_deleted, "1"), Snackbar.LENGTH_LONG)
                .setAction(R.string.task_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (target != null) {
                            target.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        if (event != DISMISS_EVENT_ACTION) {
                            // An AsyncTask can run only once. Checking for PENDING keeps a second
                            // dismissal from starting it again, which would throw
                            // IllegalStateException.
                            if (deleteEventTask.getStatus() == AsyncTask.Status.PENDING) {
                                deleteEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskId);
                            }
                        }
                    }
                }).setDuration(5000).show();
    }

    /**
     * Used for an occurrence of a repeating event, with the dialog deciding the scope. The ids in
     * that scope are hidden in the adapter at once, and the snackbar count is the number of hidden
     * ids. The deletion runs when the snackbar closes without Undo, and Undo clears the hidden
     * list.
     */
    private void deleteSeriesWithUndo(final long taskId, final long parentId, final View target) {
        final DeleteTaskFromSeriesDialog dialog = new DeleteTaskFromSeriesDialog(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Collects the ids to hide: only this occurrence, every id that
                        // getTaskSeriesId returns for parentId, or the ids it returns for parentId
                        // and taskId.
                        final List<Long> taskList = new ArrayList<>();
                        if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                            taskList.add(taskId);
                        } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                            taskList.addAll(DBCalendarHelper.getInstance(getContext()).getTaskSeriesId(parentId));
                        } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                            taskList.addAll(DBCalendarHelper.getInstance(getContext()).getTaskSeriesId(parentId, taskId));
                        }
                        ((WeekAgendaPagerAdapter) viewPager.getAdapter()).setHiddenId(taskList);

                        CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinator_layout);
                        final DeleteEventTask deleteEventTask = new DeleteEventTask(WeekAgendaFragment.this, ((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition());
                        Snackbar.make(coordinatorLayout, getString(R.string.tasks_deleted, String.valueOf(taskList.size())), Snackbar.LENGTH_LONG)
                                .setAction(R.string.task_undo, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((WeekAgendaPagerAdapter) viewPager.getAdapter()).setHiddenId(new ArrayList<Long>());
                                    }
                                })
                                .addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        super.onDismissed(transientBottomBar, event);
                                        if (event != DISMISS_EVENT_ACTION) {
                                            // Argument order matches doInBackground: one
                                            // occurrence by its own id, a series by parentId, and
                                            // future occurrences by parentId then taskId.
                                            if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                                                deleteEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskId);
                                            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                                                deleteEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentId);
                                            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                                                deleteEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parentId, taskId);
                                            }
                                        }
                                    }
                                }).setDuration(5000).show();
                    }
                });
        dialog.show();
    }

    /**
     * To-dos are deleted directly on the main thread when the snackbar closes without Undo. The
     * record is reloaded at that moment, and nothing happens if it no longer exists. The
     * application context is captured up front because the fragment may be detached by then, and
     * the redraw is skipped when getActivity() has become null.
     */
    private void deleteTaskWithUndo(final long taskId, final CharSequence taskName, final View target) {
        final DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(getActivity());
        if (target != null) {
            target.setVisibility(View.GONE);
        }
        final Context appContext = getContext().getApplicationContext();
        CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinator_layout);
        Snackbar.make(coordinatorLayout, getString(R.string.tasks_deleted, "1"), Snackbar.LENGTH_LONG)
                .setAction(R.string.task_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (target != null) {
                            target.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        if (event != DISMISS_EVENT_ACTION) {
                            ETask task = dbTasksHelper.getTask(taskId);
                            if (task != null) {
                                // Removes the to-do together with its child to-dos. Its place
                                // reminders were read from the loaded copy, so geofences can still
                                // be removed afterwards.
                                dbTasksHelper.deleteTaskWithChildren(taskId, false);
                                CalendarMainActivity.removeGeofences(task.getPlaceReminder(), appContext);
                                WeekAgendaFragment.sendReminderBroadcast(appContext);
                                WeekAgendaFragment.updateWidgets(appContext);
                                if (getActivity() != null) {
                                    refreshContent();
                                    notifyOnContentChanged();
                                }
                            }
                        }
                    }
                }).setDuration(5000).show();
    }

    /**
     * For an occurrence of a repeating event, row 1 of the dialog edits the whole series and any
     * other row edits this occurrence only.
     */
    private void showEditChoice(final EEvent task){
        final EditTaskFromSeriesDialog dialog = new EditTaskFromSeriesDialog(getActivity());
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 1){
                    startEventEdit(task, "edit_task");
                }else{
                    startEventEdit(task, "edit_series");
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens a date picker seeded with the first day of the shown week. The picked date is applied
     * to a clone of that day, so its time-of-day fields stay as they were. Before the pager
     * switches, the current page's scroll is saved so the page listener can start the new week
     * from it. The host is then given the picked date as its current day.
     */
    private void showDatePicker(){
        final GregorianCalendar day = WeekViewPagerAdapter.firstDate(getActivity(),
                currentWeekPosition);
        DatePickerFragment dialogFragment = DatePickerFragment.newInstance(day);
        dialogFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                final GregorianCalendar date = (GregorianCalendar) day.clone();
                date.set(GregorianCalendar.YEAR, year);
                date.set(GregorianCalendar.MONTH, month);
                date.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);

                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView page = (ScrollView) viewPager.findViewWithTag(
                                "scrollView_" + currentWeekPosition);
                        if (page != null){
                            scrollPosition = page.getScrollY();
                        }
                        // positionOfWeek maps the date to the pager index of its week. The change
                        // is animated, which drives PageChangeListener.
                        viewPager.setCurrentItem(WeekViewFragment.positionOfWeek(getActivity(), date),
                                true);
                        observer.setCurrentDay(date);
                    }
                });
            }
        });
        dialogFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Uses request 0. The operation string is "edit_task" for one item or "edit_series" for a
     * whole series, and the event travels as an extra object.
     */
    private void startEventEdit(EEvent sEvent, String operation){
        Intent intent = new Intent(getActivity(), EventEditActivity.class);
        intent.putExtra("operation", operation);
        intent.putExtra("task_object", sEvent);
        startActivityForResult(intent, 0);
    }

    /**
     * Uses request 17. Operation 1 is passed as an int, and the editor receives only the to-do id,
     * not the object.
     */
    private void startTaskEdit(EEvent sEvent){
        Intent intent = new Intent(getActivity(), TaskEditActivity.class);
        intent.putExtra("operation", 1);
        intent.putExtra("task_id", sEvent.getToDoId());
        startActivityForResult(intent, 17);
    }

    /**
     * Builds the clipboard text: the item's full text, then each reminder's iCalendar fragment,
     * then a closing CRLF.
     */
    private String buildShareText(EEvent eEvent){
        StringBuilder builder = new StringBuilder();
        builder.append(eEvent.generateFullText(getActivity()));
        if (eEvent.getReminder().size() > 0) {
            for (EEventReminder reminder : eEvent.getReminder()) {
                builder.append(reminder.toIcal(getContext(), eEvent));
            }
        }
        builder.append("\r\n");
        return builder.toString();
    }

    /**
     * Wraps one event in a VCALENDAR with METHOD:PUBLISH, with every line ending in CRLF as the
     * iCalendar format requires. Reminder fragments go inside the VEVENT, after the event's own
     * properties.
     */
    private String buildIcalString(EEvent eEvent) {
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:VCALENDAR");
        builder.append("\r\n");
        builder.append("PRODID:-//Priralor//Android EssentialPIM//EN");
        builder.append("\r\n");
        builder.append("VERSION:2.0");
        builder.append("\r\n");
        builder.append("METHOD:PUBLISH");
        builder.append("\r\n");
        builder.append("BEGIN:VEVENT");
        builder.append("\r\n");
        builder.append(eEvent.toIcal(getActivity()));
        if (eEvent.getReminder().size() > 0) {
            for (EEventReminder reminder : eEvent.getReminder()) {
                builder.append(reminder.toIcal(getContext(), eEvent));
            }
        }
        builder.append("END:VEVENT");
        builder.append("\r\n");
        builder.append("END:VCALENDAR");
        builder.append("\r\n");
        return builder.toString();
    }

    /**
     * The title covers the shown week from its first day to one second before the eighth day, so
     * formatDateRange shows the seventh day as the last rather than the next week's first. For
     * example, a week starting on day 1 of a month gives day 1 00:00:00 to day 7 23:59:59. The
     * subtitle is "(" + week label + week number + "), " + year, all taken from the first day.
     */
    private void updateTitle(){
        GregorianCalendar start = WeekViewPagerAdapter.firstDate(getActivity(), currentWeekPosition);
        GregorianCalendar end = (GregorianCalendar) start.clone();
        end.add(Calendar.DAY_OF_YEAR, 7);
        end.add(Calendar.SECOND, -1);

        String rangeFormatted = DateUtils.formatDateRange(getContext().getApplicationContext(),
                start.getTimeInMillis(),
                end.getTimeInMillis(),
                DateUtils.FORMAT_NO_YEAR
                        | DateUtils.FORMAT_ABBREV_MONTH);

        observer.setTitle(rangeFormatted);
        observer.setSubTitle("(" + getResources().getString(R.string.tabWeek) +
                start.get(GregorianCalendar.WEEK_OF_YEAR) + "), " + start.get(GregorianCalendar.YEAR));    }

    /**
     * Routes a delete. To-dos go by their to-do id, and standalone events and detached occurrences
     * go by event id. Occurrences still linked to a series go through the scope dialog.
     */
    public void delete(EEvent selectedItem, View target) {
        if (selectedItem.isToDo()){
            deleteTaskWithUndo(selectedItem.getToDoId(), selectedItem.getSubject(), target);
        }else{
            if (selectedItem.getRepeating() != EEvent.TASK_FROM_REPEATING){
                deleteEventWithUndo(selectedItem.getId(), selectedItem.getSubject(), target);
            }else{
                deleteSeriesWithUndo(selectedItem.getId(), selectedItem.getParentId(), target);
            }
        }
    }

    /**
     * Makes an animated step to the previous week, ignored while an earlier move is less than 500
     * ms old. Before moving, the page to the right of the current one is passed to the adapter's
     * addPredestroyView with its index and the view tagged with it.
     */
    public void moveLeft(){
        if (moveHandler == null) {
            moveHandler = new Handler();
        }else{
            return;
        }
        // Posted so the adapter call and the page change run on a later pass of the main loop.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                ((WeekAgendaPagerAdapter) viewPager.getAdapter()).addPredestroyView(viewPager,
                        viewPager.getCurrentItem() + 1, viewPager.findViewWithTag(viewPager.getCurrentItem()+1));
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        });
        // Clears the guard after 500 ms, using the same Handler that the guard holds.
        moveHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        moveHandler = null;
                                    }
                                }, 500
        );
    }

    /**
     * Applies the same 500 ms guard as moveLeft, without registering any page with the adapter.
     */
    public void moveRight(){
        if (moveHandler == null) {
            moveHandler = new Handler();
        }else{
            return;
        }
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });
        moveHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        moveHandler = null;
                                    }
                                }, 500
        );
    }

    @Override
    public void notifyOnContentChanged(){
        if (observer != null) {
            observer.onTabContentChanged(TAG);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (observer.getCurrentTabTag().equals(TAG)) {
            setHasOptionsMenu(true);
            observer.setOnTitleClickListener(this::onTitleClick);
            GregorianCalendar currentDay;
            try {
                currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
            } catch (Exception e) {
                currentDay = new GregorianCalendar();
            }
            currentWeekPosition = WeekViewFragment.positionOfWeek(getActivity(), currentDay);
            viewPager.setCurrentItem(currentWeekPosition);
            // Rows are 25 dp per hour, and the scroll target is (hour × 25 + minute / 2 − 25) dp,
            // so the given time sits about one row below the top. For example, 14:30 gives 350 +
            // 15 − 25 = 340 dp, or 680 px at a density of 2. For hour 0 the value is negative.
            int hourHeight = 25;
            float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, getResources().getDisplayMetrics());
            scrollPosition = (int) (((currentDay.get(GregorianCalendar.HOUR_OF_DAY) * hourHeight)
                    + (currentDay.get(GregorianCalendar.MINUTE) / 2) - hourHeight) * scale);
            sScrollOffset = (int) (hourHeight * scale);
            // Delayed 200 ms so the pager has time to create the page tagged "scrollView_" plus
            // the current item. If that page is still missing, no scroll happens.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final int scrollY = scrollPosition;
                    int currentPage = viewPager.getCurrentItem();
                    final ScrollView page = (ScrollView) viewPager.findViewWithTag(
                            "scrollView_" + currentPage);
                    if (page != null) {
                        page.post(new Runnable() {
                            @Override
                            public void run() {
                                page.smoothScrollTo(0, scrollY);
                            }
                        });
                    }
                }
            }, 200);
        }
    }

    // Request 0 is the event editor, from a day cell or startEventEdit.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 4 is the event preview, 17 the task editor and 18 the task preview. Any of these
        // with RESULT_OK redraws the pages and notifies the host, and all other results go to the
        // default handler.
        if ((requestCode == 0 || requestCode == 17 || requestCode == 18 || requestCode == 4)
                && resultCode == Activity.RESULT_OK) {
            refreshContent();
            notifyOnContentChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            observer = (ObserverActivity)getActivity();
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement OnTabContentChangedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        EEvent selectedItem = null;
        View target = null;
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        boolean emptyCell = !(info instanceof DayItemView.TaskContextMenuInfo);
        if (!emptyCell){
            DayItemView.TaskContextMenuInfo taskMenuInfo = (DayItemView.TaskContextMenuInfo)info;
            selectedItem = taskMenuInfo.task;
            target = taskMenuInfo.targetView;
        }

        if (item.getItemId() == R.id.context_edit_item){
            if (selectedItem.isToDo()){
                startTaskEdit(selectedItem);
            }else{
                if (selectedItem.getRepeating() != EEvent.TASK_FROM_REPEATING){
                    startEventEdit(selectedItem, "edit_task");
                }else{
                    showEditChoice(selectedItem);
                }
            }
            return true;
        }else if (item.getItemId() == R.id.context_delete_item){
            delete(selectedItem, target);
            return true;
        }else if (item.getItemId() == R.id.context_toggle_item){
            // For a to-do, the stored record is reloaded and its completion is set opposite to the
            // shown item, and that flag is applied to all its children. Reopening a to-do asks the
            // parent to recompute its own completion. Completing a recurring to-do creates the
            // next instance, then saves this one with recurrence type 0.
            if (selectedItem.isToDo()){
                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(getContext());
                ETask task = dbTasksHelper.getTask(selectedItem.getToDoId());
                if (task != null) {
                    task.setCompleted(!selectedItem.isCompleted());
                    dbTasksHelper.changeCompletionTaskWithChildren(task.getId(), task.isCompleted());
                    if (!task.isCompleted()) {
                        dbTasksHelper.changeCompletionParentTask(task.getParentID());
                    }
                    if (task.isCompleted() && task.getRecurrence().getType() != 0) {
                        dbTasksHelper.createNextTaskFromSeries(task);
                        task.getRecurrence().setType(0);
                        dbTasksHelper.updateTask(task, false);
                    }
                    // Geofences follow the new state. A to-do being completed (shown as not
                    // completed) loses them, and a reopened one gets them back.
                    if (!selectedItem.isCompleted()) {
                        ((CalendarMainActivity)getActivity()).removeGeofences(task.getPlaceReminder());
                    } else {
                        ((CalendarMainActivity)getActivity()).addGeofences(task.getPlaceReminder());
                    }
                }
            }else {
                // An occurrence still tied to its series is first marked
                // TASK_LEFT_OUT_FROM_REPEATING with recurrence type 0. Afterwards, edit and delete
                // treat it as a standalone event instead of offering the series dialog.
                if (selectedItem.getRepeating() == EEvent.TASK_FROM_REPEATING){
                    selectedItem.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                    selectedItem.getRecurrence().setType(0);
                }
                selectedItem.setCompleted(!selectedItem.isCompleted());
                DBCalendarHelper.getInstance(getContext()).updateTask(selectedItem, new ArrayList<Long>());
                // Here the check runs after the flip, so a now-completed event loses its geofences
                // and a reopened one gets them back.
                if (selectedItem.isCompleted()) {
                    ((CalendarMainActivity)getActivity()).removeGeofences(selectedItem.getPlaceReminder());
                } else {
                    ((CalendarMainActivity)getActivity()).addGeofences(selectedItem.getPlaceReminder());
                }
            }
            // Both branches end the same way: reminders rescheduled, pages redrawn, host notified
            // and widgets updated.
            sendReminderBroadcast(getContext());
            refreshContent();
            notifyOnContentChanged();
            updateWidgets(getContext());
            return true;
        }else if (item.getItemId() == R.id.context_copy_item){
            // The copy buffer is a static list on CalendarMainActivity, cleared so it holds only
            // this event. The same item is also put on the system clipboard as plain text.
            CalendarMainActivity.sCopyTask.clear();
            CalendarMainActivity.sCopyTask.add(selectedItem);
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("iCalText", buildShareText(selectedItem));
            clipboard.setPrimaryClip(clip);
            return true;
        }else if (item.getItemId() == R.id.context_paste_item){
            // Pastes each buffered event as a new single event. On an empty cell, the target day
            // comes from the tag of the menu item's action view; on an item, it is that item's
            // start day. The copy keeps its own start and end times of day and its span in days.
            for (EEvent sTask : CalendarMainActivity.sCopyTask){
                // Clearing the id and the remote id and generating a new global id make addTask
                // insert a new record instead of touching the source.
                EEvent newTask = EEvent.copy(sTask);
                newTask.setId(null);
                newTask.generateNewGlobalId();
                newTask.setGoogleId(null);
                boolean availableTime = true;
                GregorianCalendar startDate;
                GregorianCalendar dueDate;

                GregorianCalendar date;
                if (emptyCell){
                    date = (GregorianCalendar)item.getActionView()
                            .getTag();
                }else{
                    date = (GregorianCalendar) selectedItem.getStartTime().clone();
                }
                date.set(Calendar.HOUR_OF_DAY, newTask.getStartHours());
                date.set(Calendar.MINUTE, newTask.getStartMinutes());
                startDate = new GregorianCalendar();
                startDate.setTimeInMillis(date.getTimeInMillis());
                int hrs = newTask.getDueHours();
                int min = newTask.getDueMinutes();
                date.set(Calendar.HOUR_OF_DAY,hrs);
                date.set(Calendar.MINUTE,min);
                // The span in days comes from the day-of-year and year differences, counting 365
                // days per year. For example, a start on day 364 of one year and a due date on day
                // 2 of the next give 2 − 364 + 1 × 365 = 3, so the due time lands three days after
                // the target start day.
                long daysBetween = newTask.getDueTime().get(Calendar.DAY_OF_YEAR) -
                        newTask.getStartTime().get(Calendar.DAY_OF_YEAR);
                long yearsBetween = newTask.getDueTime().get(Calendar.YEAR) -
                        newTask.getStartTime().get(Calendar.YEAR);
                daysBetween += yearsBetween * 365;
                date.add(Calendar.DAY_OF_YEAR, (int)daysBetween);
                dueDate = new GregorianCalendar();
                dueDate.setTimeInMillis(date.getTimeInMillis());
                newTask.setStartTime(startDate);
                newTask.setDueTime(dueDate);
                // The copy becomes a standalone single event: no parent, recurrence type 0, and a
                // recurrence start aligned with the new start time.
                newTask.getRecurrence().setStartDate(newTask.getStartTime());
                newTask.setRepeating(EEvent.SINGLE_TASK);
                newTask.setParentId(-1L);
                newTask.getRecurrence().setType(0);

                // Exclusive events go through checkExclusive and others through checkNonExclusive.
                // On a conflict, a toast explains it and this item is skipped, while the remaining
                // buffered items are still tried.
                if (newTask.isExclusive()){
                    if(!(availableTime = DBCalendarHelper.getInstance(getContext()).checkExclusive(newTask.getStartTime(), newTask.getDueTime(), null))){
                        Toast.makeText(getContext(), getString(R.string.cl_msg_exclusive), Toast.LENGTH_LONG).show();
                    }
                }else{
                    if(!(availableTime = DBCalendarHelper.getInstance(getContext()).checkNonExclusive(newTask.getStartTime(), newTask.getDueTime(), null))){
                        Toast.makeText(getContext(), getString(R.string.cl_msg_is_busy), Toast.LENGTH_LONG).show();
                    }
                }
                if (availableTime){
                    // An item from a read-only category is moved into category (1, 1). Items in
                    // read-only categories have edit, delete and toggle hidden in the context
                    // menu.
                    if (newTask.getCategory().isReadOnly()){
                        newTask.setCategory(new Category(Long.valueOf(1), Long.valueOf(1L)));
                    }

                    // Reminder ids are cleared so addTask stores new reminder rows for the copy.
                    List<PlaceReminder> reminders = newTask.getPlaceReminder();
                    for (PlaceReminder reminder : reminders) {
                        reminder.setId(null);
                    }
                    List<EEventReminder> remindersIntervals = newTask.getReminder();
                    for (EEventReminder reminder : remindersIntervals) {
                        reminder.setId(null);
                    }
                    DBCalendarHelper.getInstance(getContext()).addTask(newTask, new ArrayList<Long>());

                    // The source's contact links are re-pointed to the new event. This runs after
                    // addTask because it reads newTask.getId().
                    SQLiteRepository<ContactRef> contactRefRepository = DBContactsHelper.getInstance(getContext()).getContactRefRepository();
                    List<ContactRef> contactRefList = contactRefRepository.get(new ContactRefByEventId(sTask.getId()));
                    for (ContactRef contactRef : contactRefList) {
                        contactRef.setId(null);
                        contactRef.setTargetId(newTask.getId());
                    }
                    contactRefRepository.put(contactRefList);
                    // -- copy attachment --
                    DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(getContext());
                    SQLiteRepository<Attachment> attachmentRepository = dbEpimHelper.getAttachmentRepository();
                    SQLiteRepository<AttachmentRef> attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
                    List <AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(sTask.getGlobalId()));
                    // Each attachment of the source gets a new Attachment record with the same
                    // file name and path and size 0. It is linked to the copy by global id, and
                    // the new record's id and global id are read after put.
                    if (attachmentRefList.size() > 0){
                        List <Long> attachmentIdList = new ArrayList<>();
                        for (AttachmentRef attachmentRef : attachmentRefList) {
                            attachmentIdList.add(attachmentRef.getAttachmentId());
                        }
                        List <Attachment> attachments = attachmentRepository.get(attachmentIdList);
                        for (Attachment attachment : attachments) {
                            Attachment newAttachment = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0L, "");
                            attachmentRepository.put(newAttachment);
                            AttachmentRef newAttachmentRef = new AttachmentRef(null, newAttachment.getId(), newAttachment.getGlobalId(), newTask.getGlobalId());
                            attachmentRefRepository.put(newAttachmentRef);
                        }
                    }
                    // -- copy tags --
                    TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
                    List<Tag> tags = tagRepository.getTagByRefObjectId(sTask.getId(), 0);
                    List<TagRef> tagRefList = new ArrayList<>();
                    for (Tag tag : tags) {
                        tagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), newTask.getId(),
                                newTask.getGlobalId(), 0));
                    }
                    tagRepository.updateObjectRef(newTask, 0, tagRefList);

                    refreshContent();
                    notifyOnContentChanged();
                }
            }
            return true;
        }else if (item.getItemId() == R.id.context_ical_item){
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // createTempFile returns the path of a file holding the iCalendar text with the
                // extension ics.
                String fileName = FileManager.createTempFile(getContext(), buildIcalString(selectedItem), "ics");
                File file = new File(fileName);
                Uri uri = FileProvider.getUriForFile(getActivity(), "com.priralor.android.essentialpim.provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, null));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        lastRefreshTime = new GregorianCalendar();
        dayNames = getResources().getStringArray(R.array.day_names_short);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v instanceof DayItemView){
            getActivity().getMenuInflater().inflate(R.menu.cl_view_context_menu, menu);

            DayItemView itemView = (DayItemView)v;
            EEvent viewEvent = itemView.getViewTask();

            menu.setHeaderTitle(viewEvent.getSubject());
            if (viewEvent.getCategory().isReadOnly()) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
            } else {
                if (!viewEvent.isToDo()) {
                    menu.getItem(0).setTitle(R.string.preview_menu_edit_event_item);
                    menu.getItem(1).setTitle(R.string.preview_menu_delete_event_item);
                } else {
                    menu.getItem(0).setTitle(R.string.preview_menu_edit_task_item);
                    menu.getItem(1).setTitle(R.string.preview_menu_delete_task_item);
                }

                if (viewEvent.isCompleted()) {
                    menu.getItem(2).setTitle(R.string.cl_menu_not_completed);
                } else {
                    menu.getItem(2).setTitle(R.string.cl_menu_completed);
                }
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cl_main_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (observer.getCurrentTabTag().equals(TAG)) {
            return createViewPager();
        }else{
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        if (pagerAdapter != null) {
            pagerAdapter.setOnClickListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Cleared so notifyOnContentChanged stays silent after detaching.
        observer = null;
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden){
            onResume();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Jumps to today's week. Before the animated move, the current page and its two neighbours
        // are each passed to addPredestroyView with the flag true if they are more than one
        // position from today's week. For example, with current 119 and today 120, page 119
        // (distance 1) and page 120 (distance 0) are skipped, and page 118 (distance 2) is
        // registered.
        if (item.getItemId() == R.id.menu_jump_to_today){
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView page = (ScrollView) viewPager.findViewWithTag("scrollView_" +
                            currentWeekPosition);
                    if (page != null){
                        scrollPosition = page.getScrollY();
                    }
                    int currentWeekNum = WeekViewFragment.positionOfWeek(getActivity(), new GregorianCalendar());
                    if (Math.abs(viewPager.getCurrentItem() - currentWeekNum) > 1) {
                        ((WeekAgendaPagerAdapter) viewPager.getAdapter()).addPredestroyView(viewPager,
                                viewPager.getCurrentItem(),
                                viewPager.findViewWithTag(viewPager.getCurrentItem()), true);
                    }
                    if (Math.abs(viewPager.getCurrentItem() + 1 - currentWeekNum) > 1) {
                        ((WeekAgendaPagerAdapter) viewPager.getAdapter()).addPredestroyView(viewPager,
                                viewPager.getCurrentItem() + 1,
                                viewPager.findViewWithTag(viewPager.getCurrentItem() + 1), true);
                    }
                    if (Math.abs(viewPager.getCurrentItem() - 1 - currentWeekNum) > 1) {
                        ((WeekAgendaPagerAdapter) viewPager.getAdapter()).addPredestroyView(viewPager,
                                viewPager.getCurrentItem() - 1,
                                viewPager.findViewWithTag(viewPager.getCurrentItem() - 1), true);
                    }
                    viewPager.setCurrentItem(currentWeekNum, true);
                }
            });
            return true;
        }else if (item.getItemId() == R.id.menu_go_to_date){
            showDatePicker();
            return true;
        }else if (item.getItemId() == R.id.menu_show_all){
            // Flips the "cl_hide_empty_time_slot" preference. commit writes synchronously, so the
            // redraw that follows reads the new value; the local named showAll holds the stored
            // hide flag.
            SharedPreferences settings = getActivity()
                    .getSharedPreferences("calendar_preference", 0);
            boolean showAll = settings.getBoolean("cl_hide_empty_time_slot", false);
            settings.edit().putBoolean("cl_hide_empty_time_slot", !showAll).commit();
            refreshContent();
            notifyOnContentChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both show-all items of the shared menu are hidden on this tab.
        menu.findItem(R.id.menu_show_all).setVisible(false);
        menu.findItem(R.id.menu_show_all_events).setVisible(false);
    }

    @Override
    public void onResume() {
        if (observer.getCurrentTabTag().equals(TAG)) {
            // Refresh the view if it's not been updated during REFRESH_INTERVAL
            int timePassed = (int) (GregorianCalendar.getInstance().getTimeInMillis() -
                    lastRefreshTime.getTimeInMillis());
            if (needsRefresh || timePassed > REFRESH_INTERVAL) {
                needsRefresh = false;
                refreshContent();
            }
            GregorianCalendar currentDay;
            try {
                currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
            } catch (Exception e) {
                currentDay = new GregorianCalendar();
            }

            int currentWeek = WeekViewFragment.positionOfWeek(getActivity(), currentDay);
            // Moves without animation to the week of the host's current day when that differs from
            // currentWeekPosition. The page listener still runs and updates currentWeekPosition.
            if (viewPager != null && currentWeek != currentWeekPosition) {
                viewPager.setCurrentItem(currentWeek, false);
            }
            observer.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
            updateTitle();
        }

        super.onResume();
    }

    @Override
    public void refreshContent() {
        if (isAdded() && viewPager != null){
            int currentPage = viewPager.getCurrentItem();
            ScrollView page = (ScrollView) viewPager.findViewWithTag("scrollView_" +
                    currentPage);
            if (page != null){
                scrollPosition = page.getScrollY();
            }
            final int scrollY = scrollPosition;
            viewPager.getAdapter().notifyDataSetChanged();
            final ScrollView newPage = (ScrollView) viewPager.findViewWithTag("scrollView_" + currentPage);
            if (newPage != null) {
                newPage.post(new Runnable() {
                    @Override
                    public void run() {
                        newPage.smoothScrollTo(0, scrollY);
                    }
                });
            }
        }
    }

    @Override
    public void setFlagToRefreshContent(boolean refresh) {
        needsRefresh = refresh;
        if (isVisible()) {
            needsRefresh = false;
            refreshContent();
        }
    }

    /**
     * Runs the full post-change sequence for outside callers: reminders, widgets, redraw and host
     * notice.
     */
    public void update(){
        sendReminderBroadcast(getContext().getApplicationContext());
        updateWidgets(getContext().getApplicationContext());
        refreshContent();
        notifyOnContentChanged();
    }

    /**
     * Keeps the vertical scroll consistent across swipes. The first scroll callback after a drag
     * starts pre-positions the page coming into view, and onPageSelected positions the settled
     * page. Both use the same rule: today's week scrolls to the current hour, and another week
     * scrolls to its first event one hour row down. A week without a tagged first event keeps the
     * previous offset.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int lastPosition = 0;
        /**
         * True from the start of a drag until the first onPageScrolled or onPageSelected. It
         * starts true, so the first callback after creation also runs.
         */
        private boolean scrollPending = true;
        @Override
        public void onPageScrollStateChanged(int scrollState) {
            if (scrollState == ViewPager.SCROLL_STATE_DRAGGING){
                scrollPending = true;
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (scrollPending) {
                final ScrollView page = (ScrollView) viewPager.findViewWithTag(
                        "scrollView_" + currentWeekPosition);
                if (page != null) {
                    scrollPosition = page.getScrollY();
                }
                final int scrollY;
                // position is the page on the left, and positionOffset is how far the right page
                // is in view. Below 0.5 the right page (position + 1) becomes the target, and from
                // 0.5 up the left one does. For example, dragging forward from page 10 gives
                // position 10 and offset 0.1, so the target is 11; dragging back gives position 9
                // and offset 0.9, so the target is 9.
                if (Math.round(positionOffset) != 1) {
                    position = position + 1;
                }
                final ScrollView newPage = (ScrollView) viewPager.findViewWithTag(
                        "scrollView_" + position);
                if (newPage != null) {
                    GregorianCalendar currentDay = new GregorianCalendar();
                    int currentWeekNum = WeekViewFragment.positionOfWeek(getActivity(), currentDay);
                    if (position != currentWeekNum) {
                        // The view tagged "FirstEventOnRelativeLayout" is the week's first event.
                        // The target is its top margin minus one hour row, but not below 0; a 500
                        // px margin with a 50 px row gives 450. The page jumps to the old offset
                        // first and then animates to the target.
                        View firstEvent = newPage.findViewWithTag("FirstEventOnRelativeLayout");
                        if (firstEvent != null) {
                            RelativeLayout.LayoutParams params =
                                    (RelativeLayout.LayoutParams) firstEvent.getLayoutParams();
                            scrollY = scrollPosition;
                            scrollPosition = Math.max(params.topMargin - sScrollOffset, 0);
                            final int scrollY2 = scrollPosition;

                            newPage.post(new Runnable() {
                                @Override
                                public void run() {
                                    newPage.scrollTo(0, scrollY);
                                    newPage.smoothScrollTo(0, scrollY2);
                                }
                            });
                        } else {
                            scrollY = scrollPosition;
                            newPage.post(new Runnable() {
                                @Override
                                public void run() {
                                    newPage.scrollTo(0, scrollY);
                                }
                            });
                        }
                    } else {
                        // Today's week uses the same hour formula as onActivityCreated, with 25 dp
                        // per hour, so the current time sits one row below the top.
                        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                1, getResources().getDisplayMetrics());
                        scrollY = scrollPosition;
                        scrollPosition = (int) (((currentDay.get(GregorianCalendar.HOUR_OF_DAY) *
                                25) + (currentDay.get(GregorianCalendar.MINUTE) / 2) -
                                25) * scale);
                        final int scrollY2 = scrollPosition;

                        newPage.post(new Runnable() {
                            @Override
                            public void run() {
                                newPage.scrollTo(0, scrollY);
                                newPage.smoothScrollTo(0, scrollY2);
                            }
                        });
                    }
                }
                // Cleared so the rest of this swipe's scroll callbacks do nothing.
                scrollPending = false;
            }

        }

        @Override
        public void onPageSelected(final int position) {
            // Moving back by exactly one page registers page lastPosition + 1 with
            // addPredestroyView, together with the view tagged current item + 2.
            if (((lastPosition - position) == 1)){
                ((WeekAgendaPagerAdapter) viewPager.getAdapter()).addPredestroyView(viewPager,
                        lastPosition + 1,
                        viewPager.findViewWithTag(viewPager.getCurrentItem() + 2));
            }
            // Outside drag mode, the selection overlay of the settled page is hidden.
            if (!WeekAgendaPagerAdapter.sDragMode){
                View view = viewPager.findViewWithTag(viewPager.getCurrentItem());
                if (view != null){
                    view.findViewById(R.id.selection_canvas).setVisibility(View.GONE);
                }
            }
            lastPosition = position;
            final ScrollView page = (ScrollView) viewPager.findViewWithTag("scrollView_" +
                    position);
            final int scrollY;
            if (page != null){
                GregorianCalendar currentDay = new GregorianCalendar();
                int currentWeekNum = WeekViewFragment.positionOfWeek(getActivity(), currentDay);
                if (position != currentWeekNum){
                    View firstEvent = page.findViewWithTag("FirstEventOnRelativeLayout");
                    if (firstEvent != null){
                        firstEvent.invalidate();
                        RelativeLayout.LayoutParams params =
                                (RelativeLayout.LayoutParams)firstEvent.getLayoutParams();
                        scrollY = scrollPosition;
                        scrollPosition = Math.max(params.topMargin - sScrollOffset, 0);
                        final int scrollY2 = scrollPosition;

                        page.post(new Runnable() {
                            @Override
                            public void run() {
                                page.scrollTo(0, scrollY);
                                page.smoothScrollTo(0, scrollY2);
                            }
                        });
                    }else{
                        scrollY = scrollPosition;
                        page.post(new Runnable() {
                            @Override
                            public void run() {
                                page.scrollTo(0, scrollY);
                            }
                        });
                    }
                }else{
                    float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            1, getResources().getDisplayMetrics());
                    scrollY = scrollPosition;
                    scrollPosition = (int)(((currentDay.get(GregorianCalendar.HOUR_OF_DAY) *
                            25) + (currentDay.get(GregorianCalendar.MINUTE)/2) -
                            25) * scale);
                    final int scrollY2 = scrollPosition;

                    page.post(new Runnable() {
                        @Override
                        public void run() {
                            page.scrollTo(0, scrollY);
                            page.smoothScrollTo(0, scrollY2);
                        }
                    });
                }
            }
            scrollPending = false;
            // On a real week change, the host's current day moves to the same weekday in the new
            // week. dayShift is the weekday's distance from the first day of the week. With Monday
            // first, a Wednesday gives 4 − 2 = 2, while a Sunday would give 1 − 2 = −1, so it is
            // set to 6 to place Sunday at the end of the week.
            if (currentWeekPosition != position){
                currentWeekPosition = position;
                GregorianCalendar newDate;
                try {
                    newDate = ((CalendarMainActivity) getActivity()).getCurrentDay();
                } catch (Exception e) {
                    newDate = new GregorianCalendar();
                }
                GregorianCalendar currentWeek = WeekViewPagerAdapter.firstDate(getActivity(),
                        currentWeekPosition);
                int currentDayOfWeek = newDate.get(GregorianCalendar.DAY_OF_WEEK);
                int firstDayOfWeek = newDate.getFirstDayOfWeek();
                int dayShift = currentDayOfWeek - firstDayOfWeek;
                if (firstDayOfWeek != GregorianCalendar.SUNDAY &&
                        currentDayOfWeek == GregorianCalendar.SUNDAY){
                    dayShift = 6;
                }
                currentWeek.add(Calendar.DAY_OF_YEAR, dayShift);
                observer.setCurrentDay(currentWeek);
            }
            // The title is rewritten on every selection, even when the week index did not change.
            updateTitle();
        }

    }

}
