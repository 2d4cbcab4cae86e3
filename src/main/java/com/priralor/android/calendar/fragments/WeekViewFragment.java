/*
 * Shows the calendar as a horizontally paged week view, where each ViewPager page is one week and
 * the page index is the absolute week number from positionOfWeek. It also handles the item context
 * menu (edit, delete with a five-second undo Snackbar, toggle completion, copy, paste, share as
 * iCalendar) and the toolbar options. The host activity, cast to ObserverActivity in onAttach,
 * supplies the current tab and current day and receives title and content-change updates. The
 * pager exists only when this fragment's tab is current, because onCreateView builds it only then.
 * The vertical position is carried in scrollOffset: pages save it before a switch and restore it
 * afterwards, whether the switch comes from swipes, date picking, refreshes or hiding.
 */
package com.priralor.android.calendar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.ViewManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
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

import org.joda.time.DateTime;

/**
 * Implements ObservableTab: the host calls refreshContent and setFlagToRefreshContent, and this
 * fragment reports its own edits back through notifyOnContentChanged, passing TAG as the tab id.
 */
public class WeekViewFragment extends Fragment implements ObservableTab {
    /**
     * Tab tag compared with observer.getCurrentTabTag() in onCreateView, onActivityCreated and
     * onResume, so those callbacks do their work only while the week tab is the current one.
     */
    public static final String TAG = "week_fragment";
    /**
     * onResume refreshes the pages when more time than this has passed since lastResumeTime, even
     * if no refresh was flagged.
     */
    private static final int REFRESH_INTERVAL_MS = 10 * 60 * 1000; // 10 minutes

    /**
     * Intent extra key; share puts the event's id under it.
     */
    public static final String EVENT_ID = "EEventID";
    public static final String TASK_ID = "ETaskID";
    public static final String EVENT_IDS = "EEventIDS";
    public static final String TASK_IDS = "ETaskIDS";

    /**
     * Pixel height of one 25dp hour row, computed in onActivityCreated. The page listener
     * subtracts it from the first event's top so that one hour row stays visible above that event.
     * It is static, so every instance shares the last computed value.
     */
    private static int hourSlotPx; // in px hour row is 25dp
    /**
     * Runs the delayed initial scroll posted from onActivityCreated.
     */
    private final Handler uiHandler = new Handler();
    private String[] dayNames;
    private ViewPager pager;
    /**
     * Absolute week index of the shown page, in the same numbering as positionOfWeek and the pager
     * item index. onPageSelected updates it, and updateTitle and the date picker read it.
     */
    private int currentWeekPosition;
    /**
     * Vertical scroll in pixels of the page last looked at. It is saved before a page switch or
     * rebuild and applied to the next page as its starting position.
     */
    private int scrollOffset;
    /**
     * Set by setFlagToRefreshContent while the fragment is not visible. onResume consumes it and
     * then refreshes.
     */
    private boolean needsRefresh;
    /**
     * Reference time for the REFRESH_INTERVAL_MS check in onResume. It is set in onCreate.
     */
    private GregorianCalendar lastResumeTime;
    /**
     * Host activity cast in onAttach. Most lifecycle methods dereference it directly, so they rely
     * on onAttach having run first.
     */
    private ObserverActivity observer;
    /**
     * Non-null while a moveLeft or moveRight is being throttled. A posted runnable clears it 500
     * ms later, and calls that arrive meanwhile are ignored.
     */
    private Handler moveHandler;

    /**
     * Stores the new pager in the field as well as returning it, because every other method
     * reaches the pages through that field. The adapter receives this fragment, and the page
     * listener keeps the scroll position in sync.
     */
    private ViewPager createPager() {
        pager = new ViewPager(getActivity());
        pager.setAdapter(new WeekViewPagerAdapter(this));
        pager.setOnPageChangeListener(new PageChangeListener());
        return pager;
    }

    /**
     * Broadcasts an explicit intent to ReminderReceiver with the operation extra "0" after any
     * change that can affect reminders.
     */
    private static void sendReminderUpdate(Context appContext) {
        Intent reminderIntent = new Intent(appContext, ReminderReceiver.class);
        reminderIntent.putExtra("operation", "0");
        appContext.sendBroadcast(reminderIntent);
    }

    /**
     * Refreshes both the calendar and the to-do widgets, because the edits made here touch both
     * events and tasks.
     */
    private static void updateWidgets(Context appContext) {
        WidgetsManager.updateCalendarWidgets(appContext);
        WidgetsManager.updateToDoWidgets(appContext);
    }

    /**
     * Opens the picker at the first day of the shown week. The picked date is a clone of that
     * first day with only year, month and day replaced, so it keeps the clone's time fields and
     * week settings.
     */
    private void showDatePicker() {
        final GregorianCalendar firstDate = WeekViewPagerAdapter.firstDate(getActivity(), currentWeekPosition);
        DatePickerFragment fr = DatePickerFragment.newInstance(firstDate);
        fr.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                final GregorianCalendar date = (GregorianCalendar) firstDate.clone();
                date.set(Calendar.YEAR, year);
                date.set(Calendar.MONTH, month);
                date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The page switch runs later on the pager's queue. It first saves the current
                // page's scroll so that the target page can start from the same offset.
                pager.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView;
                        scrollView = (ScrollView) pager.findViewWithTag("scrollView_" + currentWeekPosition);
                        if (scrollView != null) {
                            scrollOffset = scrollView.getScrollY();
                        }
                        pager.setCurrentItem(positionOfWeek(getActivity(), date), true);
                        // The host's current day becomes the exact date picked, not the start of
                        // its week.
                        observer.setCurrentDay(date);
                    }
                });
            }
        });
        fr.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Hides the chosen occurrences at once through the adapter's hidden-id list and offers undo
     * for five seconds. The real deletion runs in a DeleteSeriesTask only when the Snackbar closes
     * by anything other than its undo action. The task arguments match the option: the occurrence
     * id alone, the series id alone, or the series id followed by the occurrence id. That last
     * pair is read back as params[0] and params[1].
     */
    private void showDeleteSeriesDialog(final long id, final long seriesId, final View view) {
        DeleteTaskFromSeriesDialog deleteTaskFromSeriesDialog = new DeleteTaskFromSeriesDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // If the checked position matches none of the three options, this list stays
                // empty, the message shows "0", and onDismissed starts no task.
                final List<Long> hiddenId = new ArrayList<>();
                final DeleteTaskFromSeriesDialog deleteDialog = (DeleteTaskFromSeriesDialog) dialog;
                if (deleteDialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                    hiddenId.add(id);
                } else if (deleteDialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                    hiddenId.addAll(DBCalendarHelper.getInstance(getContext()).getTaskSeriesId(seriesId));
                } else if (deleteDialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                    hiddenId.addAll(DBCalendarHelper.getInstance(getContext()).getTaskSeriesId(seriesId, id));
                }
                ((WeekViewPagerAdapter) pager.getAdapter()).setHiddenId(hiddenId);
                CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinator_id);
                // Created now, while the fragment is attached, because the task's constructor
                // reads the application context from the fragment.
                final DeleteSeriesTask deleteTask = new DeleteSeriesTask(WeekViewFragment.this, deleteDialog.getCheckedItemPosition());

                // The count in the message is the number of ids hidden, for example the size of
                // the whole series for DELETE_SERIES.
                Snackbar.make(coordinatorLayout, getString(R.string.event_deleted, String.valueOf(hiddenId.size())), Snackbar.LENGTH_LONG).setAction(R.string.undo_delete, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((WeekViewPagerAdapter) pager.getAdapter()).setHiddenId(new ArrayList<Long>());
                    }
                }).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // DISMISS_EVENT_ACTION means undo was tapped. A timeout, a swipe or a
                        // replacing Snackbar all commit the deletion.
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, seriesId);
                            } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, seriesId, id);
                            }
                        }
                    }
                }).setDuration(5000).show();
            }
        });
        deleteTaskFromSeriesDialog.show();

    }

    /**
     * List position 1 starts the editor with "edit_series". Any other position starts it with
     * "edit_task" for this occurrence. Either way the dialog closes after the editor is started.
     */
    private void showEditSeriesDialog(final EEvent eEvent) {
        final EditTaskFromSeriesDialog dialog = new EditTaskFromSeriesDialog(getActivity());
        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 1) {
                    startEventEdit(eEvent, "edit_task");
                } else {
                    startEventEdit(eEvent, "edit_series");
                }
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Hides the item's view at once and deletes through a DeleteSeriesTask created with option 0
     * and given only the event id. The deletion runs when the Snackbar closes without undo, and
     * undo only makes the view visible again.
     */
    private void showUndoDeleteEvent(final long id, CharSequence title, final View targetView) {
        if (targetView != null) {
            targetView.setVisibility(View.GONE);
        }
        CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinator_id);
        final DeleteSeriesTask deleteTask = new DeleteSeriesTask(this, 0);
        Snackbar.make(coordinatorLayout, getString(R.string.event_deleted, "1"), Snackbar.LENGTH_LONG).setAction(R.string.undo_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetView != null) {
                    targetView.setVisibility(View.VISIBLE);
                }
            }
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    // An AsyncTask can be executed only once, so the PENDING check stops a second
                    // executeOnExecutor call if this callback fires again.
                    if (deleteTask.getStatus() == AsyncTask.Status.PENDING) {
                        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
                    }
                }
            }
        }).setDuration(5000).show();
    }

    /**
     * Unlike events, to-do items are deleted directly in the Snackbar callback on the main thread,
     * together with their child tasks. The task is re-read when the Snackbar closes, so a task
     * that no longer exists is skipped.
     */
    private void showUndoDeleteTask(final long id, CharSequence title, final View targetView) {
        final DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(getActivity());
        if (targetView != null) {
            targetView.setVisibility(View.GONE);
        }
        // The application context is captured here because the callback may run after the fragment
        // is detached, when getContext would no longer give a context.
        final Context appContext = getContext().getApplicationContext();
        CoordinatorLayout coordinatorLayout = getActivity().findViewById(R.id.coordinator_id);
        Snackbar.make(coordinatorLayout, getString(R.string.event_deleted, "1"), Snackbar.LENGTH_LONG).setAction(R.string.undo_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targetView != null) {
                    targetView.setVisibility(View.VISIBLE);
                }
            }
        }).addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                    ETask task = dbTasksHelper.getTask(id);
                    if (task != null) {
                        dbTasksHelper.deleteTaskWithChildren(id, false);
                        // The static helper removes the deleted task's place-reminder geofences
                        // with the captured application context rather than through the activity.
                        CalendarMainActivity.removeGeofences(task.getPlaceReminder(), appContext);

                        sendReminderUpdate(appContext);
                        updateWidgets(appContext);

                        // The view refresh and the host notification run only while the fragment
                        // still has an activity. The database, reminder and widget updates above
                        // run regardless.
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
     * Passes the whole event in the intent together with an operation string that
     * EventEditActivity reads.
     */
    private void startEventEdit(EEvent eEvent, String operation) {
        Intent intent = new Intent(getActivity(), EventEditActivity.class);
        intent.putExtra("operation", operation);
        intent.putExtra("task_object", eEvent);
        startActivityForResult(intent, 0);
    }

    /**
     * Mutates the given calendar in place and also returns it. It moves the calendar back to the
     * first day of its week at 00:00 and resets its week rules. The number of days to go back is
     * the weekday minus the preferred first day. For example, a Wednesday (4) with a preference of
     * Calendar.MONDAY (2) goes back 2 days. With Monday as the first day, a Sunday (1) would give
     * -1, which is why it is forced to 6.
     */
    public static GregorianCalendar roolBackToFirstDayOfWeek(Context context, GregorianCalendar date){
        int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
        int countOfDays = dayOfWeek - CalendarPreferenceFragment.getFirstDayOfWeek(context);
        if(CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY && dayOfWeek == Calendar.SUNDAY){
            countOfDays = 6;
        }

        // The day arithmetic uses Joda at 12:00, which keeps it away from midnight, a local time
        // that some zones skip at daylight-saving changes. Joda months run from 1, so 1 is added
        // here and subtracted again when the fields are set back.
        DateTime dateTime = new DateTime(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH), 12, 0);
        dateTime = dateTime.minusDays(countOfDays);

        // clear() wipes every field including the time of day, so the result is midnight. The week
        // rules are applied before the date is set, so later reads of WEEK_OF_YEAR follow them.
        date.clear();
        if (CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY) {
            date.setFirstDayOfWeek(Calendar.MONDAY);
            date.setMinimalDaysInFirstWeek(4);
        } else {
            date.setFirstDayOfWeek(Calendar.SUNDAY);
            date.setMinimalDaysInFirstWeek(3);
        }
        date.set(dateTime.getYear(), dateTime.getMonthOfYear() - 1, dateTime.getDayOfMonth());

        return date;
    }

    public static int positionOfWeek(Context context, GregorianCalendar date) {
        // Works on a clone so that the caller's calendar is not moved.
        date = (GregorianCalendar) date.clone();
        roolBackToFirstDayOfWeek(context, date);

        // This is the year of the week's first day, which can be the year before the given date,
        // for example when the week containing 1 January starts on 29 December.
        final int year = date.get(Calendar.YEAR);

        //number of weeks is the number of days (including this year) divided by
        //seven (all weeks have seven days as well)
        final int numberOfWeeks = (date.get(Calendar.DAY_OF_YEAR) + year * 365 + year / 4 - year / 100
                + year / 400) / 7;

        return numberOfWeeks;
    }

    /**
     * Keeps the calendar's instant but replaces its week rules: Monday first with at least four
     * days in week one, or Sunday first with at least three. WEEK_OF_YEAR then follows the app's
     * setting.
     */
    public static void correctWeekNumber(GregorianCalendar gregorianCalendar) {
        long saved = gregorianCalendar.getTimeInMillis();
        gregorianCalendar.clear();
        if (CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY) {
            gregorianCalendar.setFirstDayOfWeek(Calendar.MONDAY);
            gregorianCalendar.setMinimalDaysInFirstWeek(4);
        } else {
            gregorianCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            gregorianCalendar.setMinimalDaysInFirstWeek(3);
        }
        gregorianCalendar.setTimeInMillis(saved);
    }

    /**
     * Sets the toolbar title to the week's date range and the subtitle to its week number and
     * year. The week number comes from the calendar returned by firstDate, so it follows whatever
     * week rules that calendar carries.
     */
    private void updateTitle() {
        final GregorianCalendar startDate = WeekViewPagerAdapter.firstDate(getActivity(), currentWeekPosition);
        final GregorianCalendar endDate = (GregorianCalendar) startDate.clone();
        // The end is seven days later minus one second, so the range stops on the week's last day.
        // For example, Monday 00:00 gives Sunday 23:59:59 instead of the following Monday.
        endDate.add(Calendar.DAY_OF_YEAR, 7);
        endDate.add(Calendar.SECOND, -1);

        String formattedDateString = DateUtils.formatDateRange(getContext().getApplicationContext(), startDate.getTimeInMillis(), endDate.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);


        observer.setTitle(formattedDateString);
        // The subtitle reads "(<week label> N), YYYY", using the start date's year. A week that
        // crosses New Year shows the year it starts in.
        observer.setSubTitle("(" + getResources().getString(R.string.msg_wno) + " " + startDate.get(Calendar.WEEK_OF_YEAR) + "), " + startDate.get(Calendar.YEAR));
    }

    /**
     * The null check covers calls made before onAttach has set the observer.
     */
    @Override
    public void notifyOnContentChanged() {
        if (observer != null) {
            observer.onTabContentChanged(TAG);
        }
    }

    /**
     * A visible fragment refreshes at once and clears the flag. Otherwise the flag stays set until
     * onResume sees it.
     */
    @Override
    public void setFlagToRefreshContent(boolean needsRefres) {
        this.needsRefresh = needsRefres;
        if (isVisible()) {
            this.needsRefresh = false;
            refreshContent();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This condition matches the one in onCreateView, so pager is non-null inside this block.
        if (observer.getCurrentTabTag().equals(TAG)) {
            setHasOptionsMenu(true);
            observer.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker();
                }
            });
            GregorianCalendar gregorianCalendar;
            // Falls back to the current time if the host is not a CalendarMainActivity or
            // getCurrentDay fails.
            try {
                gregorianCalendar = ((CalendarMainActivity) getActivity()).getCurrentDay();
            } catch (Exception e) {
                gregorianCalendar = new GregorianCalendar();
            }
            currentWeekPosition = positionOfWeek(getActivity(), gregorianCalendar);
            pager.setCurrentItem(currentWeekPosition);
            // Number of pixels per dp.
            float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            // Offset in dp: 25 per hour plus half a dp per minute, minus one hour row. For
            // example, 14:30 gives 14*25 + 15 - 25 = 340 dp, which is 680 px at a scale of 2.
            // Before 00:50 the value is negative.
            int position = (gregorianCalendar.get(Calendar.HOUR_OF_DAY) * 25 + (gregorianCalendar.get(Calendar.MINUTE) / 2) - 25);
            scrollOffset = (int) ((float) position * scale);
            hourSlotPx = (int) (scale * 25.0f);
            // The lookup runs 200 ms later. If the current page's scroll view is still not found
            // then, the initial scroll does not happen.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads scrollOffset when the runnable runs, not when it is posted, so a page
                    // change within the 200 ms would supply its own offset.
                    final int savedOffset = scrollOffset;
                    int currentPosition = pager.getCurrentItem();
                    final ScrollView scrollView = (ScrollView) pager.findViewWithTag("scrollView_" + currentPosition);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, savedOffset);
                            }
                        });
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request codes 4, 17 and 18, a RESULT_OK result refreshes the pages and notifies the
        // host. Any other code goes to the superclass. startTaskEdit uses 17.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                refreshContent();
                notifyOnContentChanged();
            }
        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                refreshContent();
                notifyOnContentChanged();
            }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                refreshContent();
                notifyOnContentChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not an ObserverActivity fails here with a message naming the context.
            observer = (ObserverActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTabContentChangedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info decides the target. Timed items (DayItemView) set hasCopy, and day-long
        // events do not. For the empty-slot button neither branch matches, so eEvent stays null
        // and only the paste branch below is meant for it.
        EEvent eEvent = null;
        View targetView = null;
        boolean hasCopy = false;
        if (item.getMenuInfo() instanceof DayItemView.TaskContextMenuInfo) {
            eEvent = ((DayItemView.TaskContextMenuInfo) item.getMenuInfo()).task;
            targetView = ((DayItemView.TaskContextMenuInfo) item.getMenuInfo()).targetView;
            hasCopy = true;
        } else if (item.getMenuInfo() instanceof WeekViewPagerAdapter.DayLongEventContextMenuInfo) {
            eEvent = ((WeekViewPagerAdapter.DayLongEventContextMenuInfo) item.getMenuInfo()).event;
            targetView = ((WeekViewPagerAdapter.DayLongEventContextMenuInfo) item.getMenuInfo()).targetView;
        }

        // To-do items open the task editor. Occurrences of a repeating series first ask whether to
        // edit one occurrence or the whole series, and every other event opens the event editor
        // directly.
        if (item.getItemId() == R.id.menu_edit) {
            if (eEvent.isToDo()) {
                startTaskEdit(eEvent);
                return true;
            } else if (eEvent.getRepeating() != EEvent.TASK_FROM_REPEATING) {
                startEventEdit(eEvent, "edit_task");
                return true;
            } else {
                showEditSeriesDialog(eEvent);
                return true;
            }

        } else if (item.getItemId() == R.id.menu_delete) {
            delete(eEvent, targetView);
            return true;
        } else if (item.getItemId() == R.id.menu_complete) {
            if (eEvent.isToDo()) {
                // The stored task is toggled from the opposite of the event's flag, and its
                // children follow. When the task becomes uncompleted, its parent's completion is
                // re-evaluated.
                DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(getContext());
                ETask task = dbTasksHelper.getTask(eEvent.getToDoId());
                if (task != null) {
                    task.setCompleted(!eEvent.isCompleted());
                    dbTasksHelper.changeCompletionTaskWithChildren(task.getId(), task.isCompleted());
                    if (!task.isCompleted()) {
                        dbTasksHelper.changeCompletionParentTask(task.getParentID());
                    }
                    // Completing a recurring task creates its next occurrence, then clears this
                    // task's recurrence type and saves it, so the completed copy no longer
                    // repeats.
                    if (task.isCompleted() && task.getRecurrence().getType() != 0) {
                        dbTasksHelper.createNextTaskFromSeries(task);
                        task.getRecurrence().setType(0);
                        dbTasksHelper.updateTask(task, false);
                    }
                    // The geofence choice uses the event's state before the toggle: an item that
                    // was not completed is now completed, so its geofences are removed.
                    if (!eEvent.isCompleted()) {
                        ((CalendarMainActivity) getActivity()).removeGeofences(task.getPlaceReminder());
                    } else {
                        ((CalendarMainActivity) getActivity()).addGeofences(task.getPlaceReminder());
                    }
                }
            } else {
                // Completing or reopening one occurrence detaches it from its series as a left-out
                // item with no recurrence, so the series itself is not changed.
                if (eEvent.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                    eEvent.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                    eEvent.getRecurrence().setType(0);
                }
                eEvent.setCompleted(!eEvent.isCompleted());
                DBCalendarHelper.getInstance(getContext()).updateTask(eEvent, new ArrayList<>());
                // For events the choice uses the new state: completed removes the geofences and
                // reopened adds them back.
                if (eEvent.isCompleted()) {
                    ((CalendarMainActivity) getActivity()).removeGeofences(eEvent.getPlaceReminder());
                } else {
                    ((CalendarMainActivity) getActivity()).addGeofences(eEvent.getPlaceReminder());
                }
            }
            // Shared tail of both branches: reminders, pages, host and widgets are all updated
            // after a completion change.
            sendReminderUpdate(getContext());
            refreshContent();
            notifyOnContentChanged();
            updateWidgets(getContext());

            return true;
        } else if (item.getItemId() == R.id.menu_copy) {
            // The static list is shared across the activity and holds exactly the one event copied
            // here. The clipboard receives the plain-text rendering from toFullText.
            CalendarMainActivity.sCopyTask.clear();
            CalendarMainActivity.sCopyTask.add(eEvent);
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("iCalText", toFullText(eEvent, getContext()));
            clipboard.setPrimaryClip(clip);
            return true;
        } else if (item.getItemId() == R.id.menu_paste) {
            // Each copied event is inserted as a new single item. It gets a null id, a fresh
            // global id and no Google id, and its series link, recurrence and parent are cleared.
            for (EEvent old : CalendarMainActivity.sCopyTask) {
                EEvent eventCopy = EEvent.copy(old);
                eventCopy.setId(null);
                eventCopy.generateNewGlobalId();
                eventCopy.setGoogleId(null);
                GregorianCalendar startTaskTime = new GregorianCalendar();
                GregorianCalendar dueTaskTime = new GregorianCalendar();
                // Pasting onto a timed item reuses that item's start and due times. Pasting on an
                // empty slot keeps the copy's duration but moves it to the adapter's
                // timeOfStartNewEvent, after removing the adapter's add button from its parent.
                // For example, a 10:00–11:30 copy pasted at 14:00 shifts by +4 h and becomes
                // 14:00–15:30.
                if (hasCopy) {
                    startTaskTime.setTimeInMillis(eEvent.getStartTime().getTimeInMillis());
                    dueTaskTime.setTimeInMillis(eEvent.getDueTime().getTimeInMillis());
                } else {
                    ((ViewManager) ((WeekViewPagerAdapter)pager.getAdapter()).addButton.getParent()).removeView(((WeekViewPagerAdapter)pager.getAdapter()).addButton);
                    ((WeekViewPagerAdapter)pager.getAdapter()).addButton = null;
                    //set task time
                    long shift = ((WeekViewPagerAdapter)pager.getAdapter()).timeOfStartNewEvent.getTimeInMillis() - eventCopy.getStartTime().getTimeInMillis();
                    long dueTime = eventCopy.getDueTime().getTimeInMillis() + shift;
                    dueTaskTime.setTimeInMillis(dueTime);
                    startTaskTime.setTimeInMillis(((WeekViewPagerAdapter)pager.getAdapter()).timeOfStartNewEvent.getTimeInMillis());
                }
                eventCopy.setStartTime(startTaskTime);
                eventCopy.setDueTime(dueTaskTime);
                // The recurrence start date follows the new start time.
                eventCopy.getRecurrence().setStartDate(eventCopy.getStartTime());
                eventCopy.setRepeating(EEvent.SINGLE_TASK);
                eventCopy.setParentId(-1L);
                eventCopy.getRecurrence().setType(0);

                // Exclusive events are checked with checkExclusive and the others with
                // checkNonExclusive. A failed check shows a toast and skips the insert for this
                // copy.
                boolean checkCalendar = true;
                if (eventCopy.isExclusive()) {
                    DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(getContext());
                    if (dbCalendarHelper.checkExclusive(eventCopy.getStartTime(), eventCopy.getDueTime(), null)) {
                        checkCalendar = true;
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lb_schedule_conflict), Toast.LENGTH_LONG).show();
                        checkCalendar = false;
                    }
                } else {
                    DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(getContext());
                    if (dbCalendarHelper.checkNonExclusive(eventCopy.getStartTime(), eventCopy.getDueTime(), null)) {
                        checkCalendar = true;
                    } else {
                        Toast.makeText(getContext(), getString(R.string.lb_comlete_overlap), Toast.LENGTH_LONG).show();
                        checkCalendar = false;
                    }
                }

                if (checkCalendar) {
                    // A copy from a read-only category is moved to Category(1L, 1L) before it is
                    // saved.
                    if (eventCopy.getCategory().isReadOnly()){
                        eventCopy.setCategory(new Category(1L, 1L));
                    }
                    // Ids of the reminders and place reminders are cleared so that the copy does
                    // not share the source's records.
                    for (PlaceReminder pr : eventCopy.getPlaceReminder()) {
                        pr.setId(null);
                    }
                    for (EEventReminder reminder : eventCopy.getReminder()){
                        reminder.setId(null);
                    }

                    // The code below reads eventCopy.getId() and getGlobalId(), so the copy's ids
                    // must be set by this insert.
                    DBCalendarHelper.getInstance(getContext()).addTask(eventCopy, new ArrayList<>());
                    // contacts

                    SQLiteRepository<ContactRef> contactRefRepository = DBContactsHelper.getInstance(getContext()).getContactRefRepository();
                    // Contact links are found by the source event's id and re-pointed at the
                    // copy's id.
                    List<ContactRef> contactRefs = contactRefRepository.get(new ContactRefByEventId(old.getId()));
                    for (ContactRef contactRef : contactRefs) {
                        contactRef.setId(null);
                        contactRef.setTargetId(eventCopy.getId());
                    }
                    contactRefRepository.put(contactRefs);

                    // attachments

                    DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(getContext());
                    SQLiteRepository<Attachment> attachmentRepository = dbEpimHelper.getAttachmentRepository();
                    SQLiteRepository<AttachmentRef> attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();
                    // Attachment links are looked up by the source's global id. Each attachment
                    // found gets a new Attachment row with the same filename and path, and a link
                    // from that row to the copy's global id.
                    List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(old.getGlobalId()));

                    if (attachmentRefList.size() > 0) {
                        ArrayList<Long> attachmentIds = new ArrayList<>();
                        for (AttachmentRef attachmentRef : attachmentRefList) {
                            attachmentIds.add(attachmentRef.getAttachmentId());
                        }

                        List<Attachment> attachments = attachmentRepository.get(attachmentIds);
                        for (Attachment attachment : attachments) {
                            Attachment copyAttachment = new Attachment(null, null, attachment.getFilename(), attachment.getFilePath(), 0L, "");
                            attachmentRepository.put(copyAttachment);
                            // Reads the id and global id of copyAttachment after put has stored
                            // it.
                            attachmentRefRepository.put(new AttachmentRef(null, copyAttachment.getId(), copyAttachment.getGlobalId(), eventCopy.getGlobalId()));
                        }
                    }

                    // tags
                    TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
                    // Tags of the source are found with object type 0, and the same tags are
                    // linked to the copy with type 0.
                    List<Tag> tagList = tagRepository.getTagByRefObjectId(old.getId(), 0);
                    List<TagRef> tagRefList = new ArrayList<>();
                    for (Tag tag : tagList)
                        tagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), eventCopy.getId(), eventCopy.getGlobalId(), 0));
                    tagRepository.updateObjectRef(eventCopy, 0, tagRefList);

                    sendReminderUpdate(getContext());
                    refreshContent();
                    notifyOnContentChanged();
                    updateWidgets(getContext());
                }
            }
            return true;

        } else if (item.getItemId() == R.id.menu_share) {
            share(getContext(), eEvent);
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so fields such as scrollOffset and
        // currentWeekPosition survive rotation.
        setRetainInstance(true);
        lastResumeTime = new GregorianCalendar();

        // Weekday labels loaded once from resources.
        dayNames = getResources().getStringArray(R.array.cl_weekDayNames);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu items 0, 1 and 2 of calendar_context are edit, delete and complete, in that order.
        // Read-only categories hide these three, while any later items stay visible. The titles
        // name an appointment or a task, and complete or uncomplete, from the item's current
        // state.
        if (v instanceof DayItemView) {
            getActivity().getMenuInflater().inflate(R.menu.calendar_context, menu);
            EEvent eEvent = ((DayItemView) v).getViewTask();
            menu.setHeaderTitle(eEvent.getSubject());
            if (eEvent.getCategory().isReadOnly()){
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
            } else {
                if (!eEvent.isToDo()){
                    menu.getItem(0).setTitle(R.string.mi_edit_appointment);
                    menu.getItem(1).setTitle(R.string.mi_delete_appointment);
                } else {
                    menu.getItem(0).setTitle(R.string.mi_edit_task);
                    menu.getItem(1).setTitle(R.string.mi_delete_task);
                }
                if (!eEvent.isCompleted()) {
                    menu.getItem(2).setTitle(R.string.mi_mark_as_completed);
                } else {
                    menu.getItem(2).setTitle(R.string.mi_mark_as_uncompleted);
                }
            }
            // The paste menu is added only for timed items and only when something has been
            // copied.
            if (CalendarMainActivity.sCopyTask.size() > 0) {
                getActivity().getMenuInflater().inflate(R.menu.calendar_paste_context, menu);
            }
        } else if (menuInfo instanceof WeekViewPagerAdapter.DayLongEventContextMenuInfo) {
            // Day-long events get the same menu and the same rules, but no paste entry.
            getActivity().getMenuInflater().inflate(R.menu.calendar_context, menu);
            EEvent eEvent = ((WeekViewPagerAdapter.DayLongEventContextMenuInfo) menuInfo).event;
            menu.setHeaderTitle(eEvent.getSubject());
            if (eEvent.getCategory().isReadOnly()){
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
            } else {
                if (!eEvent.isToDo()){
                    menu.getItem(0).setTitle(R.string.mi_edit_appointment);
                    menu.getItem(1).setTitle(R.string.mi_delete_appointment);
                } else {
                    menu.getItem(0).setTitle(R.string.mi_edit_task);
                    menu.getItem(1).setTitle(R.string.mi_delete_task);
                }
                if (!eEvent.isCompleted()) {
                    menu.getItem(2).setTitle(R.string.mi_mark_as_completed);
                } else {
                    menu.getItem(2).setTitle(R.string.mi_mark_as_uncompleted);
                }
            }
        } else if (v instanceof Button) {
            // The empty-slot button offers only paste. If nothing has been copied, no items are
            // added.
            if (CalendarMainActivity.sCopyTask.size() > 0) {
                getActivity().getMenuInflater().inflate(R.menu.calendar_paste_context, menu);

            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public void delete(EEvent eEvent, View targetView) {
        // To-do items are deleted by their to-do id. Events that are not occurrences of a series
        // go to the single-delete path, and occurrences open the series dialog with the parent id
        // as the series id.
        if (eEvent.isToDo()) {
            showUndoDeleteTask(eEvent.getToDoId(), eEvent.getSubject(), targetView);

        } else if (eEvent.getRepeating() != EEvent.TASK_FROM_REPEATING) {
            showUndoDeleteEvent(eEvent.getId(), eEvent.getSubject(), targetView);
        } else {
            showDeleteSeriesDialog(eEvent.getId(), eEvent.getParentId(), targetView);
        }
    }

    public void moveLeft() {
        // Throttled by moveHandler: a second call within 500 ms does nothing. Before moving, the
        // page to the right of the current one is passed to the adapter's addPredestroyView.
        if (moveHandler == null) {
            moveHandler = new Handler();
            pager.post(new Runnable() {
                @Override
                public void run() {
                    WeekViewPagerAdapter adapter = ((WeekViewPagerAdapter) pager.getAdapter());
                    adapter.addPredestroyView(pager, pager.getCurrentItem() + 1, pager.findViewWithTag(pager.getCurrentItem() + 1));
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
            });
            moveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveHandler = null;
                }
            }, 500);
        }
    }

    public void moveRight() {
        // Same 500 ms throttle as moveLeft, but no page is handed to the adapter first.
        if (moveHandler == null) {
            moveHandler = new Handler();
            pager.post(new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            });
            moveHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveHandler = null;
                }
            }, 500);
        }
    }

    private void startTaskEdit(EEvent task) {
        Intent intent = new Intent(getActivity(), TaskEditActivity.class);
        // Unlike the event editor, the task editor receives an integer operation and the to-do id.
        // Request code 17 is handled in onActivityResult.
        intent.putExtra("operation", 1);
        intent.putExtra("task_id", task.getToDoId());
        startActivityForResult(intent, 17);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_toolbar, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When another tab is current, no view is created and pager stays null, which the null
        // checks elsewhere rely on.
        if (observer.getCurrentTabTag().equals(TAG)) {
            return createPager();
        }
        return null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hide and show do not trigger a resume, so showing calls onResume directly. Hiding saves
        // the current page's scroll offset.
        if (!hidden) {
            onResume();
        } else if (pager != null) {
            int currentItem = pager.getCurrentItem();
            ScrollView scrollView = (ScrollView) pager.findViewWithTag("scrollView_" + currentItem);
            if (scrollView != null) {
                scrollOffset = scrollView.getScrollY();
            }
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.mi_show_today) {
            // Saves the offset, then passes to addPredestroyView any of the current, next and
            // previous pages that are more than one page away from today's week. For example, with
            // the current page at 100 and today at 101, only page 99 qualifies.
            pager.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView scrollView;
                    scrollView = (ScrollView) pager.findViewWithTag("scrollView_" + currentWeekPosition);
                    if (scrollView != null) {
                        scrollOffset = scrollView.getScrollY();
                    }
                    int weekNow = positionOfWeek(getActivity(), new GregorianCalendar());
                    if (Math.abs(pager.getCurrentItem() - weekNow) > 1) {
                        WeekViewPagerAdapter adapter = ((WeekViewPagerAdapter) pager.getAdapter());
                        adapter.addPredestroyView(pager, pager.getCurrentItem(), pager.findViewWithTag(pager.getCurrentItem()), true);
                    }
                    if (Math.abs(pager.getCurrentItem() + 1 - weekNow) > 1) {
                        WeekViewPagerAdapter adapter = ((WeekViewPagerAdapter) pager.getAdapter());
                        adapter.addPredestroyView(pager, pager.getCurrentItem() + 1, pager.findViewWithTag(pager.getCurrentItem() + 1), true);
                    }
                    if (Math.abs(pager.getCurrentItem() - 1 - weekNow) > 1) {
                        WeekViewPagerAdapter adapter = ((WeekViewPagerAdapter) pager.getAdapter());
                        adapter.addPredestroyView(pager, pager.getCurrentItem() - 1, pager.findViewWithTag(pager.getCurrentItem() - 1), true);
                    }
                    pager.setCurrentItem(weekNow, true);
                }
            });
            return true;
        } else if (item.getItemId() == R.id.mi_select_date) {
            showDatePicker();
            return true;
        } else if (item.getItemId() == R.id.mi_show_hide_empty_slots) {
            // Toggles the stored flag. commit writes it synchronously before refreshContent
            // rebuilds the pages.
            SharedPreferences pref = getActivity().getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
            boolean isShow = pref.getBoolean("cl_hide_empty_time_slot", false);
            pref.edit().putBoolean("cl_hide_empty_time_slot", !isShow).commit();
            refreshContent();
            notifyOnContentChanged();
            return true;
        } else if (item.getItemId() == R.id.mi_time_scale) {
            showTimeScaleDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // When empty slots are hidden, the item offers to show them, and the other way round.
        boolean isShow = getActivity().getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).getBoolean("cl_hide_empty_time_slot", false);
        MenuItem helpItem = menu.findItem(R.id.mi_show_hide_empty_slots);
        if (isShow) {
            helpItem.setTitle(R.string.mi_show_empt_slot);
        } else {
            helpItem.setTitle(R.string.mi_hide_empty_slot);
        }
    }

    @Override
    public void onResume() {
        if (observer.getCurrentTabTag().equals(TAG)) {
            // Elapsed time since lastResumeTime in milliseconds, narrowed to int.
            int interval = (int) (GregorianCalendar.getInstance().getTimeInMillis() - lastResumeTime.getTimeInMillis());
            if (needsRefresh || interval > REFRESH_INTERVAL_MS) {
                needsRefresh = false;
                refreshContent();
            }
            GregorianCalendar gregorianCalendar;
            try {
                gregorianCalendar = ((CalendarMainActivity) getActivity()).getCurrentDay();
            } catch (Exception e) {
                gregorianCalendar = new GregorianCalendar();
            }
            int position = positionOfWeek(getActivity(), gregorianCalendar);
            // Jumps without animation to the host's current day when it lies in a different week
            // from the shown one.
            if (pager != null && position != currentWeekPosition) {
                pager.setCurrentItem(position, false);
            }
            // The title click handler is registered again on each resume of this tab, so tapping
            // the title opens the date picker.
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
        // Saves the shown page's scroll, rebuilds the pages through notifyDataSetChanged, then
        // restores that scroll on the page found again under the same "scrollView_" tag.
        if (pager != null) {
            int position = pager.getCurrentItem();
            ScrollView scrollView;
            scrollView = (ScrollView) pager.findViewWithTag("scrollView_" + position);
            if (scrollView != null) {
                scrollOffset = scrollView.getScrollY();
            }
            final int savedOffset = scrollOffset;

            pager.getAdapter().notifyDataSetChanged();

            final ScrollView rebuiltScrollView = (ScrollView) pager.findViewWithTag("scrollView_" + position);
            if (rebuiltScrollView != null) {
                rebuiltScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        rebuiltScrollView.smoothScrollTo(0, savedOffset);
                    }
                });
            }
        }
    }

    private void showTimeScaleDialog() {
        final SharedPreferences pref = getActivity().getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        // The time scale is stored as the index of the chosen item in cl_time_scale_week. It
        // starts at 0 when nothing is stored.
        int pos = pref.getInt("cl_time_scale_week", 0);

        // The item listener is null, so a choice is read only when OK is pressed. Cancelling by
        // back or an outside tap leaves the stored value unchanged.
        new AlertDialog.Builder(getContext()).setTitle(R.string.lb_time_scale).setSingleChoiceItems(R.array.cl_time_scale_items, pos, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The dialog object still holds its list view after dismiss, so the
                        // checked position can be read here.
                        int pos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        pref.edit().putInt("cl_time_scale_week", pos).commit();
                        refreshContent();
                        notifyOnContentChanged();

                    }
                }).show();

    }

    public static void share(Context context, EEvent eEvent) {
        try {
            // Writes the iCalendar text to a temporary .ics file and shares it through
            // FileProvider. The plain-text rendering goes in EXTRA_TEXT and the event id under
            // EVENT_ID. An IOException from creating the file is shown as a toast.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            File temp = new File(FileManager.createTempFile(context, toIcal(eEvent, context), "ics"));
            Uri attachmentUri = FileProvider.getUriForFile(
                    context, "com.priralor.android.essentialpim.provider",
                    temp);
            shareIntent.putExtra(Intent.EXTRA_STREAM,attachmentUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, eEvent.generateFullText(context));
            shareIntent.putExtra(WeekViewFragment.EVENT_ID, eEvent.getId());
            shareIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(shareIntent, null));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * get full string presentation of Task
     *
     * @param eEvent task
     * @param context context
     * @return full string
     */
    public static String toFullText(EEvent eEvent, Context context) {
        // The full-text rendering followed by one CRLF.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(eEvent.generateFullText(context));
        stringBuilder.append("\r\n");
        return stringBuilder.toString();
    }

    /**
     * Get iCal presentation of Task
     *
     * @param eEvent task
     * @param context context
     * @return ical
     */
    public static String toIcal(EEvent eEvent, Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        // Wraps a single VEVENT in a VCALENDAR envelope. Each envelope line ends in CRLF, as
        // iCalendar lines require.
        stringBuilder.append("BEGIN:VCALENDAR\r\n");
        stringBuilder.append("PRODID:-//Priralor//Android EssentialPIM//EN\r\n");
        stringBuilder.append("VERSION:2.0\r\n");
        stringBuilder.append("METHOD:PUBLISH\r\n");

        stringBuilder.append("BEGIN:VEVENT\r\n");
        // The event's own properties come first, then one block per reminder, all nested inside
        // the VEVENT before it is closed.
        stringBuilder.append(eEvent.toIcal(context));

        if (eEvent.getReminder().size() > 0) {
            for (EEventReminder reminder : eEvent.getReminder()) {
                stringBuilder.append(reminder.toIcal(context, eEvent));
            }
        }

        stringBuilder.append("END:VEVENT\r\n");
        stringBuilder.append("END:VCALENDAR\r\n");

        return stringBuilder.toString();
    }

    /**
     * Deletes events off the main thread. deleteOption selects one occurrence, a whole series or
     * part of a series, and params[0] is the occurrence or series id. onPostExecute then updates
     * reminders and widgets and, if the fragment is still attached, its pages.
     */
    static class DeleteSeriesTask extends AsyncTask<Long, Void, Void> {
        private WeekViewFragment fragment;
        private boolean running;
        private int deleteOption;
        private Context appContext;

        /**
         * Reads the application context from the fragment, so it must be constructed while the
         * fragment is attached.
         */
        protected DeleteSeriesTask(WeekViewFragment fragment, int deleteOption) {
            setFragment(fragment);
            running = false;
            this.deleteOption = deleteOption;
            appContext = fragment.getContext().getApplicationContext();
        }

        public void setFragment(WeekViewFragment fragment) {
            this.fragment = fragment;
        }

        public void clearFragment() {
            this.fragment = null;
        }

        @Override
        protected Void doInBackground(Long... params) {
            DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(fragment.getActivity());
            long id = params[0];

            SharedPreferences preferences = appContext.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
            String googleAccount = preferences.getString("cl_pref_key_account", null);
            // The device counts as local when no Google account name is stored, or when the stored
            // name is empty.
            boolean isLocal = googleAccount == null || googleAccount.length() <= 0;

            EEvent event = dbCalendarHelper.getTask(id, false);
            if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                // For a series occurrence or a Google event, the flag passed is isLocal, and for
                // anything else it is true. For example, with an account set, a Google event gets
                // false and a local single event gets true.
                dbCalendarHelper.deleteTask(event, event != null && (event.getRepeating() == EEvent.TASK_FROM_REPEATING || event.fromGoogle()) ? isLocal : true);
            } else if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                // For series deletion, a missing event or a Google event gets isLocal, and
                // anything else gets true.
                dbCalendarHelper.deleteSeries(id, event == null || event.fromGoogle() ? isLocal : true);
            } else if (deleteOption == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                // params[1] is the occurrence id, which showDeleteSeriesDialog passes after the
                // series id.
                dbCalendarHelper.deletePartOfSeries(id, params[1], event == null || event.fromGoogle() ? isLocal : true);
            }
            // Geofences are removed only when the event could be loaded.
            if (event != null) {
                CalendarMainActivity.removeGeofences(event.getPlaceReminder(), appContext);
            }
            return null;
        }

        public boolean isRunning() {
            return running;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reminders and widgets are updated even when the fragment is gone. Page refresh and
            // host notification need it to be present and attached.
            sendReminderUpdate(appContext);
            updateWidgets(appContext);

            if (fragment != null && !fragment.isDetached()) {
                fragment.refreshContent();
                fragment.notifyOnContentChanged();
            }
            running = false;
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            running = true;
            super.onPreExecute();
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Set when a drag starts, and cleared after the first onPageScrolled or onPageSelected has
         * positioned the target page.
         */
        private boolean pendingScroll = true;
        /**
         * The last selected page, kept separately from currentWeekPosition and starting at 0.
         * onPageSelected compares it with the new position to detect a step back.
         */
        private int currentPosition = 0;

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                pendingScroll = true;
            }
        }

        @Override
        public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
            // Only the first scroll callback after a drag starts prepares the target page, so the
            // later callbacks of the same swipe do nothing here.
            if (pendingScroll) {
                ScrollView scrollView;
                scrollView = (ScrollView) pager.findViewWithTag("scrollView_" + currentWeekPosition);
                if (scrollView != null) {
                    scrollOffset = scrollView.getScrollY();
                }
                int currentPosition;
                // position is the left page of the pair. When the offset rounds to 1 (0.5 or more)
                // the target is position, and below that it is position + 1.
                if (Math.round(positionOffset) == 1) {
                    currentPosition = position;
                } else {
                    currentPosition = position + 1;
                }
                final ScrollView targetScrollView = (ScrollView) pager.findViewWithTag("scrollView_" + currentPosition);
                if (targetScrollView != null) {
                    GregorianCalendar now = new GregorianCalendar();
                    // Weeks other than today's scroll to their first event. Today's week scrolls
                    // to the current time with the same formula as onActivityCreated.
                    if (currentPosition != positionOfWeek(getActivity(), now)) {
                        final View firstEvent = targetScrollView.findViewWithTag("FirstEventOnRelativeLayout");
                        if (firstEvent != null) {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) firstEvent.getLayoutParams();
                            final int savedOffset = scrollOffset;
                            // Leaves one hour row above the first event, clamped at 0. For
                            // example, a top margin of 500 px with hourSlotPx 50 gives 450.
                            scrollOffset = Math.max(lp.topMargin - hourSlotPx, 0);
                            final int correctOffset = scrollOffset;
                            targetScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The jump to the old offset makes the animation start where
                                    // the previous page was.
                                    targetScrollView.scrollTo(0, savedOffset);
                                    targetScrollView.smoothScrollTo(0, correctOffset);
                                }
                            });
                        } else {
                            // With no first event on the page, it simply keeps the previous page's
                            // offset.
                            final int savedOffset = scrollOffset;
                            targetScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    targetScrollView.scrollTo(0, savedOffset);
                                }
                            });
                        }
                    } else {
                        float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                        final int savedOffset = scrollOffset;
                        scrollOffset = (int) ((float) (now.get(Calendar.HOUR_OF_DAY) * 25 + (now.get(Calendar.MINUTE) / 2) - 25) * scale);
                        final int correctOffset = scrollOffset;
                        targetScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                targetScrollView.scrollTo(0, savedOffset);
                                targetScrollView.smoothScrollTo(0, correctOffset);
                            }
                        });
                    }
                }
                pendingScroll = false;
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A step back of exactly one page passes page currentPosition + 1 to
            // addPredestroyView, with the view tagged getCurrentItem() + 2.
            if (currentPosition - position == 1) {
                WeekViewPagerAdapter adapter = ((WeekViewPagerAdapter) pager.getAdapter());
                adapter.addPredestroyView(pager, currentPosition + 1, pager.findViewWithTag(pager.getCurrentItem() + 2));
            }
            // Outside drag mode, the placeholder line on the page tagged with the current item is
            // hidden.
            if (!WeekViewPagerAdapter.sDragMode) {
                View placeHolderView = pager.findViewWithTag(pager.getCurrentItem());
                if (placeHolderView != null) {
                    placeHolderView.findViewById(R.id.place_holder_line).setVisibility(View.GONE);
                }
            }
            currentPosition = position;
            final ScrollView scrollView = (ScrollView) pager.findViewWithTag("scrollView_" + position);
            if (scrollView != null) {
                GregorianCalendar now = new GregorianCalendar();
                // Same positioning as onPageScrolled: the first event minus one hour row, the
                // previous offset, or the current time in today's week.
                if (position != positionOfWeek(getActivity(), now)) {
                    final View firstEvent = scrollView.findViewWithTag("FirstEventOnRelativeLayout");
                    if (firstEvent != null) {
                        firstEvent.invalidate();
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) firstEvent.getLayoutParams();
                        final int savedOffset = scrollOffset;
                        scrollOffset = Math.max(lp.topMargin - hourSlotPx, 0);
                        final int correctOffset = scrollOffset;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, savedOffset);
                                scrollView.smoothScrollTo(0, correctOffset);
                            }
                        });
                    } else {
                        final int savedOffset = scrollOffset;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, savedOffset);
                            }
                        });
                    }
                } else {
                    float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                    final int savedOffset = scrollOffset;
                    scrollOffset = (int) ((float) (now.get(Calendar.HOUR_OF_DAY) * 25 + (now.get(Calendar.MINUTE) / 2) - 25) * scale);
                    final int correctOffset = scrollOffset;
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, savedOffset);
                            scrollView.smoothScrollTo(0, correctOffset);
                        }
                    });
                }
            }
            pendingScroll = false;
            // On a week change, the host's current day moves to the same weekday in the new week.
            // For example, with Monday first (2), a Thursday (5) gives 5 - 2 = 3, so the new day
            // is firstDate + 3. A Sunday under a non-Sunday first day counts as 6.
            if (currentWeekPosition != position) {
                currentWeekPosition = position;
                GregorianCalendar today;
                try {
                    today = ((CalendarMainActivity) getActivity()).getCurrentDay();
                } catch (Exception e) {
                    today = new GregorianCalendar();
                }
                final GregorianCalendar firstDate = WeekViewPagerAdapter.firstDate(getActivity(), currentWeekPosition);
                int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
                int firstDayOfWeek = today.getFirstDayOfWeek();
                if(firstDayOfWeek != Calendar.SUNDAY && dayOfWeek == Calendar.SUNDAY){
                    dayOfWeek = 6;
                } else {
                    dayOfWeek -= firstDayOfWeek;
                }
                firstDate.add(Calendar.DAY_OF_YEAR, dayOfWeek);
                observer.setCurrentDay(firstDate);
            }
            // The title and subtitle are updated on every selection, even when the week index is
            // unchanged.
            updateTitle();
        }
    }
}
