/*
 * Shows calendar events and to-do items one day per page in a horizontally swiping ViewPager. Each
 * page index is the day number from dayOfAD, and selectedDate, the host's current day and the
 * action-bar title are kept in step with the page shown. A vertical offset, scrollY, is carried
 * from page to page, and restoreScroll decides whether that saved offset is kept or replaced by
 * the current time or the day's first event. Context-menu actions edit, delete, complete, copy,
 * paste and share items; deletions hide the item at once and reach the database only when the undo
 * Snackbar closes without its action. onCreateView, onActivityCreated and onResume act only when
 * the host's current tab tag equals TAG.
 */
package com.priralor.android.calendar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.adapters.DayViewPagerAdapter;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.DeleteTaskFromSeriesDialog;
import com.priralor.android.calendar.dialogs.EditTaskFromSeriesDialog;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.ObservableTab;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.calendar.widget.DayItemView;
import com.priralor.android.calendar.widget.MenuView;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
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
import java.util.Objects;

import static java.util.Calendar.DATE;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class DayViewFragment extends Fragment
        implements ObservableTab {
    /**
     * Tag this fragment reports to the host in notifyOnContentChanged; onCreateView,
     * onActivityCreated and onResume compare it with the host's current tab tag before doing
     * anything.
     */
    public static final String TAG = "day_fragment";
    public static final String TAG1 = "TestDate";

    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000). onResume rebuilds the pages when more
     * time than this has passed since lastRefreshTime.
     */
    private static final int REFRESH_INTERVAL_MS = 10 * 60 * 1000;
    /**
     * Passed as deleteMode when a single non-repeating event is deleted; DeleteEventTask compares
     * deleteMode against the DeleteTaskFromSeriesDialog delete constants.
     */
    private static final int FLAG_OFF = 0;
    private static final int FLAG_ON = 1;

    /**
     * Host activity cast in onAttach. It stores the current day and the saved scroll offset across
     * pauses, and receives the title, the subtitle and content-change notices.
     */
    private ObserverActivity host;
    private ViewPager pager;
    /**
     * Non-null only during the 500 ms after moveLeft or moveRight starts a step, so further calls
     * in that window are ignored.
     */
    private Handler moveHandler;
    private String[] shortDayNames, longDayNames;
    /**
     * Day the pager is showing. onPageSelected shifts it by the page delta, so its time-of-day
     * fields stay as they were when it was taken from the host.
     */
    private GregorianCalendar selectedDate;
    /**
     * Set by setFlagToRefreshContent while the fragment is not visible, and consumed by the next
     * onResume.
     */
    private boolean needsRefresh;
    private GregorianCalendar lastRefreshTime;
    /**
     * Vertical pixel offset shared by all day pages. Each page change, refresh or jump reads it or
     * replaces it before scrolling the target page's NestedScrollView.
     */
    private int scrollY;
    /**
     * Gap in pixels left above the first event when a page scrolls to it, set in onActivityCreated
     * to 25 dp. At density 2 it is 50 px. It is static, so every instance shares it.
     */
    private static int itemMarginPx;

    /**
     * Main-thread handler for the delayed initial scroll posted in onActivityCreated.
     */
    private Handler handler = new Handler();

    /**
     * When true, a page change or refresh recomputes the offset from the current time or the first
     * event. onResume and goToJumpTarget set it false so the already chosen scrollY is applied
     * unchanged once. refreshContent and onActivityCreated set it back to true.
     */
    private boolean restoreScroll = true;

    /**
     * Set in onActivityResult after the event editor returns OK; createPager consumes it once, the
     * next time the pager is built, by posting goToJumpTarget.
     */
    private boolean pendingJumpToStart = false;
    private GregorianCalendar jumpTarget = new GregorianCalendar();

    /**
     * Keeps the vertical offset consistent while paging. The first scroll event of each drag
     * pre-scrolls the page being dragged in, and onPageSelected settles the final offset and moves
     * selectedDate to the new day.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts true and is set true again at the start of each drag. onPageScrolled handles only
         * one event per drag because it clears the flag afterwards.
         */
        private boolean needsScrollSync = true;
        /**
         * Page selected before the current one. Comparing it with the new position tells a move
         * back to an earlier day from a move forward.
         */
        private int lastPosition = 0;

        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                needsScrollSync = true;
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (needsScrollSync) {
                // Saves the offset of the page being left, found by its "scrollView" + day-number
                // tag.
                NestedScrollView scrollView = (NestedScrollView) pager.findViewWithTag("scrollView" + dayOfAD(selectedDate));
                if (scrollView != null) {
                    scrollY = scrollView.getScrollY();
                }
                // Guesses the destination page from the first offset. positionOffset runs from 0
                // to 1 and names the left page. An offset below 0.5 (for example 0.1 when starting
                // to swipe forward) rounds to 0, so the target is position + 1. An offset of 0.5
                // or more (for example 0.95 when starting back) rounds to 1 and keeps the left
                // page.
                if (Math.round(positionOffset) != 1) {
                    position++;
                }
                NestedScrollView scrlView = (NestedScrollView) pager.findViewWithTag("scrollView" + position);

                if (scrlView != null) {
                    GregorianCalendar today = new GregorianCalendar();
                    // On a page other than today's, the view scrolls to the item tagged as the
                    // day's first event if there is one. Otherwise it keeps the carried offset.
                    if (position != dayOfAD(today)) {
                        View child = scrlView.findViewWithTag("FirstEventOnRelativeLayout");
                        if (child != null) {

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();

                            int prevScroll = scrollY;
                            // Scrolls so the first event sits itemMarginPx below the top, clamped
                            // at 0. For example, with topMargin 400 px and a margin of 50 px the
                            // offset is 350; with topMargin 30 px it is 0.
                            scrollY = Math.max(params.topMargin - itemMarginPx, 0);
                            int finalScrollY = scrollY;
                            // Posted so it runs after the page is laid out. It jumps to the old
                            // offset first, so the smooth scroll starts from where the previous
                            // page was.
                            scrlView.post( () -> {
                                scrlView.scrollTo(0, prevScroll);
                                scrlView.smoothScrollTo(0, finalScrollY);
                            });
                        } else {
                            int finalPrevScroll = scrollY;
                            scrlView.post(new Runnable() {
                                public void run() {
                                    scrlView.scrollTo(0, finalPrevScroll);
                                }
                            });
                        }
                    } else {
                        float scale = getResources().getDisplayMetrics().density;
                        int prevScroll = scrollY;
                        // Offset for the current time: each hour counts 50 units and each minute
                        // one, minus 30 units, scaled by screen density. At 14:20 with density 2
                        // this gives (700 + 20 - 30) * 2 = 1380 px.
                        scrollY = (int) ((today.get(HOUR_OF_DAY) * 50 + today.get(MINUTE) - 30) * scale);
                        int finalScroll = scrollY;
                        scrlView.post(new Runnable() {
                            public void run() {
                                scrlView.scrollTo(0, prevScroll);
                                scrlView.smoothScrollTo(0, finalScroll);
                            }
                        });
                    }
                }
                needsScrollSync = false;
            }
        }

        public void onPageSelected(int position) {

            // When moving back to an earlier day, the adapter is handed the page one past the
            // previous page, together with the view tagged with that number.
            if (position < lastPosition) {
                RecyclingPagerAdapter adapter = (DayViewPagerAdapter) pager.getAdapter();
                adapter.addPredestroyView(pager, lastPosition + 1, pager.findViewWithTag(lastPosition + 1));
            }
            lastPosition = position;
            final NestedScrollView scrlView = (NestedScrollView) pager.findViewWithTag("scrollView" + position);
            if (scrlView != null) {
                GregorianCalendar today = new GregorianCalendar();
                if (position != dayOfAD(today)) {
                    View child = scrlView.findViewWithTag("FirstEventOnRelativeLayout");

                    // A false restoreScroll means scrollY was set beforehand, for example by
                    // goToJumpTarget, so it is applied as it is instead of being recomputed.
                    if (!restoreScroll) {
                        int finalPrevScroll = scrollY;
                        scrlView.post(() -> scrlView.smoothScrollTo(0, finalPrevScroll));
                    } else {
                        if (child != null) {
                            child.invalidate();

                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();

                            int prevScroll = scrollY;
                            scrollY = Math.max(params.topMargin - itemMarginPx, 0);
                            int finalScrollY = scrollY;
                            scrlView.post( () -> {
                                scrlView.scrollTo(0, prevScroll);
                                scrlView.smoothScrollTo(0, finalScrollY);
                            });
                        } else {
                            int prevScroll = scrollY;
                            scrlView.post(() -> scrlView.scrollTo(0, prevScroll));
                        }
                    }
                } else {
                    float scale = getResources().getDisplayMetrics().density;
                    int prevScroll = scrollY;
                    // Today's page uses the current time only when restoreScroll is true;
                    // otherwise the saved offset is animated to.
                    if (restoreScroll) {
                        scrollY = (int) ((today.get(HOUR_OF_DAY) * 50 + today.get(MINUTE) - 30) * scale);
                    }
                    int finalScroll = scrollY;
                    scrlView.post(() -> {
                        scrlView.scrollTo(0, prevScroll);
                        scrlView.smoothScrollTo(0, finalScroll);
                    });
                }
            }
            // Stops the next onPageScrolled from scrolling again before a new drag starts.
            needsScrollSync = false;
            // Moves selectedDate by the page difference, one page per day, and publishes it to the
            // host. Pages selected by setCurrentItem with the already matching day change nothing.
            if (position != dayOfAD(selectedDate)) {
                selectedDate.add(DAY_OF_YEAR, position - dayOfAD(selectedDate));
                host.setCurrentDay(selectedDate);
            }
            updateTitle();
        }
    }

    private void onTitleClicked(View view) {
        showDatePicker();
    }

    private void onResumeTitleClicked(View view) {
        showDatePicker();
    }

    /**
     * Before moving, saves the offset of the page shown. If today is not the current page, the
     * pager animates to it and onPageSelected picks the time-based offset. If today is already
     * shown, the offset is recomputed for the current time and applied through
     * goToNecessaryPosition.
     */
    private void scrollToNow() {
        NestedScrollView scrollView = (NestedScrollView) pager.findViewWithTag("scrollView" + dayOfAD(selectedDate));
        if (scrollView != null) {
            scrollY = scrollView.getScrollY();
        }

        if (pager.getCurrentItem() != dayOfAD(new GregorianCalendar())) {
            pager.setCurrentItem(dayOfAD(new GregorianCalendar()), true);
        } else {
            GregorianCalendar now = new GregorianCalendar();
            float scale = getResources().getDisplayMetrics().density;
            scrollY = (int) ((now.get(HOUR_OF_DAY) * 50 + now.get(MINUTE) - 30) * scale);
            goToNecessaryPosition();
        }
    }

    private void onSeriesEditChosen(EEvent task, EditTaskFromSeriesDialog dialog,
                                    AdapterView<?> parent, View view, int position, long id) {

        // Row 1 of the series dialog edits the whole series, reloading the parent event by
        // getParentId. Any other row edits only this occurrence.
        if (position != 1) {
            //editing as exception
            startEventEdit(task, "edit_task");
        } else {
            //editing series
            startEventEdit(DBCalendarHelper.getInstance(getContext())
                    .getTask(task.getParentId(), task.isLockTimezone()), "edit_series");
        }

        dialog.dismiss();
    }

    private void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Cloned so the picked year, month and day replace only the date fields of selectedDate,
        // keeping its time of day. The new date is applied only when the pager changes page.
        final GregorianCalendar date = (GregorianCalendar) selectedDate.clone();
        date.set(YEAR, year);
        date.set(MONTH, month);
        date.set(DATE, dayOfMonth);
        // Posted to the pager's queue so the page change happens after the picker callback
        // returns.
        pager.post(() -> scrollToDate(date));
    }

    private void scrollToDate(GregorianCalendar date) {
        NestedScrollView scrollView = (NestedScrollView) pager.findViewWithTag("scrollView" + dayOfAD(selectedDate));
        if (scrollView != null) {
            scrollY = scrollView.getScrollY();
        }
        // Animates to the chosen day. onPageSelected then moves selectedDate and calls
        // host.setCurrentDay.
        pager.setCurrentItem(dayOfAD(date), true);
    }

    private void onTimeScaleChosen(SharedPreferences prefs, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        AlertDialog d = (AlertDialog) dialogInterface;
        // Stores the checked row index of the single-choice list under "cl_time_scale_day", the
        // key showTimeScaleDialog reads with default 1.
        int choice = d.getListView().getCheckedItemPosition();
        prefs.edit().putInt("cl_time_scale_day", choice).apply();
        refreshContent();
        notifyOnContentChanged();
    }

    /**
     * Hides the item at once and defers the database delete until the Snackbar closes. An all-day
     * item's row is two parents up from targetView; a timed item's block is three parents up. Undo
     * only makes the view visible again, because nothing has been deleted yet.
     */
    private void showUndoDeleteEvent(final long eventId, final View targetView, final boolean allday) {
        if (targetView != null) {
            if (allday) {
                ((View) targetView.getParent().getParent()).setVisibility(View.GONE);
            } else {
                ((View) targetView.getParent().getParent().getParent()).setVisibility(View.GONE);
            }
        }

        CoordinatorLayout coordinatorLayout = requireActivity().findViewById(R.id.coordinatorLayout);
        // Created now but executed only from the dismiss callback. The fragment reference it takes
        // lets it refresh the view when it finishes.
        final DeleteEventTask deleteTask = new DeleteEventTask(this, FLAG_OFF);
        Snackbar.make(coordinatorLayout, getString(R.string.calendar_event_experimental_deleted, "1"), Snackbar.LENGTH_LONG)
                .setAction(R.string.calendar_event_experimental_undo_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (targetView != null) {
                            if (allday) {
                                ((View) targetView.getParent().getParent()).setVisibility(View.VISIBLE);
                            } else {
                                ((View) targetView.getParent().getParent().getParent()).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Any dismissal other than pressing undo, such as a timeout or a swipe,
                        // commits the delete. The PENDING check means the task starts at most
                        // once, since an AsyncTask can be executed only once.
                        if (event != DISMISS_EVENT_ACTION) {
                            if (deleteTask.getStatus() == AsyncTask.Status.PENDING) {
                                deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventId);
                            }
                        }
                    }
                }).setDuration(5000).show();
    }

    /**
     * Runs the database delete off the main thread. It keeps the application context, so it can
     * send the reminder broadcast and update widgets even when the fragment is gone. It refreshes
     * the fragment only if the fragment is still added.
     */
    static class DeleteEventTask extends AsyncTask<Long, Void, Void> {
        private DayViewFragment fragment;
        private Context appContext;
        /**
         * Chooses the delete kind by matching the DeleteTaskFromSeriesDialog constants.
         * showDeleteSeriesDialog passes the checked row position, and showUndoDeleteEvent passes
         * FLAG_OFF.
         */
        private int deleteMode;

        protected DeleteEventTask(DayViewFragment dayViewFragment, int deleteMode) {
            setFragment(dayViewFragment);
            this.deleteMode = deleteMode;
            Context context = dayViewFragment.getContext();
            // Throws a NullPointerException if the fragment is not attached to a context when the
            // task is built.
            appContext = context.getApplicationContext();
        }

        public void setFragment(DayViewFragment dayViewFragment) {
            this.fragment = dayViewFragment;
        }

        public void detachFragment() {
            fragment = null;
        }

        @Override
        protected Void doInBackground(Long... params) {

            DBCalendarHelper dbCalendar = DBCalendarHelper.getInstance(appContext);
            // Event id for a single delete and series id for the two series modes, as the callers
            // in showDeleteSeriesDialog pass them. For future occurrences, params[1] is the event
            // id.
            long refId = params[0];
            SharedPreferences prefs = appContext.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
            String accountName = prefs.getString("cl_pref_key_account", null);
            // Treated as local-only when no account name is stored in "cl_pref_key_account", or
            // when it is empty.
            boolean localOnly = (accountName == null || accountName.length() <= 0);

            EEvent task = dbCalendar.getTask(refId, false);
            if (deleteMode == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                // The ternary binds looser than &&, so localOnly is passed only when the event
                // exists and is a series occurrence or synced from Google. A null or plain local
                // event gets true.
                dbCalendar.deleteTask(task, task != null && (task.getRepeating() == EEvent.TASK_FROM_REPEATING || task.fromGoogle()) ? localOnly : true);
            } else if (deleteMode == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                // Gets localOnly when the loaded record is missing or comes from Google, and true
                // otherwise.
                dbCalendar.deleteSeries(refId, task == null || task.fromGoogle() ? localOnly : true);
            } else if (deleteMode == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                // Deletes part of the series from the event in params[1]. Non-Google records get
                // true and all others localOnly.
                dbCalendar.deletePartOfSeries(refId, params[1], task != null && !task.fromGoogle() ? true : localOnly);
            }
            if (task != null) {
                // Only a record that loaded before the delete has its place reminders' geofences
                // removed.
                CalendarMainActivity.removeGeofences(task.getPlaceReminder(), appContext);
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the delete, even when the fragment was detached.
            sendReminderBroadcast(appContext);
            updateAllWidgets(appContext);
            if (fragment != null && fragment.isAdded()) {
                fragment.refreshContent();
                fragment.notifyOnContentChanged();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Asks which part of a repeating series to delete. The chosen ids are hidden in the adapter
     * straight away, and the real delete is deferred to the Snackbar's dismissal as in
     * showUndoDeleteEvent.
     */
    private void showDeleteSeriesDialog(final long eventId, final long seriesId, final View targetView) {
        new DeleteTaskFromSeriesDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                final List<Long> eventList = new ArrayList<>();
                DeleteTaskFromSeriesDialog tmpDialog = (DeleteTaskFromSeriesDialog) dialog;

                // For a single occurrence only its id is hidden. For the whole series or the
                // future part, the ids come from DBCalendarHelper.getTaskSeriesId, and the future
                // case also passes the event id.
                if (tmpDialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                    eventList.add(eventId);
                } else if (tmpDialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                    eventList.addAll(DBCalendarHelper.getInstance(getContext()).getTaskSeriesId(seriesId));
                } else if (tmpDialog.getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                    eventList.addAll(DBCalendarHelper.getInstance(getContext()).getTaskSeriesId(seriesId, eventId));
                }

                ((DayViewPagerAdapter) Objects.requireNonNull(pager.getAdapter())).setHiddenId(eventList);
                CoordinatorLayout coordinatorLayout = Objects.requireNonNull(getActivity()).findViewById(R.id.coordinatorLayout);
                final DeleteEventTask deleteTask = new DeleteEventTask(DayViewFragment.this, tmpDialog.getCheckedItemPosition());
                // The message shows how many occurrences were hidden, taken from the size of the
                // id list.
                Snackbar.make(coordinatorLayout, getString(R.string.calendar_event_experimental_deleted, String.valueOf(eventList.size())), Snackbar.LENGTH_LONG)
                        .setAction(R.string.calendar_event_experimental_undo_btn, v -> {
                            ((DayViewPagerAdapter) Objects.requireNonNull(pager.getAdapter())).setHiddenId(new ArrayList<>());
                        }).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        if (event != DISMISS_EVENT_ACTION) {
                            if (deleteTask.getStatus() == AsyncTask.Status.PENDING) {
                                // The chosen row is read again from the dialog here, so the
                                // arguments match the deleteMode the task was built with.
                                if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_APPOINTMENT) {
                                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventId);
                                } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_SERIES) {
                                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, seriesId);
                                } else if (((DeleteTaskFromSeriesDialog) dialog).getCheckedItemPosition() == DeleteTaskFromSeriesDialog.DELETE_FUTURE_APPOINTMENT) {
                                    deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, seriesId, eventId);
                                }
                            }
                        }
                    }
                }).setDuration(5000).show();
            }
        }).show();
    }

    /**
     * Same deferred-delete pattern for a to-do item, except the delete runs directly in the
     * Snackbar callback on the main thread instead of in an AsyncTask. subject is not used.
     */
    private void showUndoDeleteTask(final long taskId, CharSequence subject, final View targetView) {
        DBTasksHelper dbTasks = DBTasksHelper.getInstance(getActivity());
        if (targetView != null) {
            ((View) targetView.getParent().getParent().getParent()).setVisibility(View.GONE);
        }
        // The application context is captured now because the callback can fire after the fragment
        // has left its activity.
        Context appContext = Objects.requireNonNull(getContext()).getApplicationContext();
        CoordinatorLayout coordinatorLayout = Objects.requireNonNull(getActivity()).findViewById(R.id.coordinatorLayout);
        final Snackbar mSnackbar = Snackbar.make(coordinatorLayout, getString(R.string.calendar_event_experimental_deleted, "1"), Snackbar.LENGTH_LONG)
                .setAction(R.string.calendar_event_experimental_undo_btn, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (targetView != null) {
                            ((View) targetView.getParent().getParent().getParent()).setVisibility(View.VISIBLE);
                        }
                    }
                }).addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackBar, int event) {
                        super.onDismissed(snackBar, event);
                        if (event != DISMISS_EVENT_ACTION) {
                            // Reloaded when the Snackbar closes. If the task was already removed
                            // in the meantime, nothing is deleted or refreshed.
                            ETask task = dbTasks.getTask(taskId);
                            if (task != null) {
                                dbTasks.deleteTaskWithChildren(taskId, false);
                                CalendarMainActivity.removeGeofences(task.getPlaceReminder(), appContext);
                                sendReminderBroadcast(appContext);
                                updateAllWidgets(appContext);
                                // Refreshes the pages only while the fragment still has an
                                // activity.
                                if (getActivity() != null) {
                                    refreshContent();
                                }
                            }
                        }
                    }
                });


        mSnackbar.setDuration(5000).show();

    }

    /**
     * Sends an explicit broadcast to ReminderReceiver with "operation" set to "0" after each data
     * change.
     */
    private static void sendReminderBroadcast(Context context) {
        Intent sendIntent = new Intent(context, ReminderReceiver.class);
        sendIntent.putExtra("operation", "0");
        context.sendBroadcast(sendIntent);
    }

    private static void updateAllWidgets(Context context) {
        WidgetsManager.updateCalendarWidgets(context);
        WidgetsManager.updateToDoWidgets(context);
    }

    /**
     * The dialog's row clicks go to onSeriesEditChosen, which also dismisses the dialog.
     */
    private void showEditSeriesDialog(final EEvent task) {
        final EditTaskFromSeriesDialog dialog = new EditTaskFromSeriesDialog(getActivity());
        dialog.setOnItemClickListener((parent, view, position, id) -> {
            onSeriesEditChosen(task, dialog, parent, view, position, id);
        });

        dialog.show();
    }

    private void showDatePicker() {
        // The picker opens on the day currently shown.
        DatePickerFragment datePickerFragmentDialog = DatePickerFragment.newInstance(selectedDate);
        datePickerFragmentDialog.setOnDateSetListener((view, year, month, dayOfMonth) -> {
            onDateSet(view, year, month, dayOfMonth);
        });

        datePickerFragmentDialog.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "datePicker");
    }

    private void showTimeScaleDialog() {
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        // The stored time-scale index defaults to row 1 when nothing is saved yet.
        int timeScale = prefs.getInt("cl_time_scale_day", 1);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.settings_menu_item_time_scale)
                .setSingleChoiceItems(R.array.settings_time_scale_choice, timeScale, null)
                .setPositiveButton(R.string.calendar_ok, (dialogInterface, i) -> {
                    onTimeScaleChosen(prefs, dialogInterface, i);
                }).show();
    }

    /**
     * Request code 0 makes onActivityResult read START_TIME from the result and jump to the saved
     * event's start.
     */
    private void startEventEdit(EEvent task, String operation) {
        Intent intent = new Intent(getActivity(), EventEditActivity.class);
        intent.putExtra("operation", operation);
        intent.putExtra("task_object", task);
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the task editor by the linked to-do id, with request code 17.
     */
    private void startTaskEdit(EEvent task) {
        Intent intent = new Intent(getActivity(), TaskEditActivity.class);
        intent.putExtra("operation", 1);
        intent.putExtra("task_id", task.getToDoId());
        startActivityForResult(intent, 17);
    }


    /**
     * Builds the title as a relative day word plus the full weekday name for yesterday, today or
     * tomorrow, or as the short weekday name for any other day. The subtitle shows the date with
     * abbreviated month and year.
     */
    private void updateTitle() {
        if (host != null && host.getActivityActionBar() != null) {
            GregorianCalendar now = new GregorianCalendar();

            boolean isToday = EEvent.isOneday(now, selectedDate);
            // now is moved to yesterday and then two days forward to tomorrow, so one calendar
            // object serves all three checks.
            now.add(DAY_OF_YEAR, -1);
            boolean isYtd = EEvent.isOneday(now, selectedDate);
            now.add(DAY_OF_YEAR, 2);
            boolean isTomorrow = EEvent.isOneday(now, selectedDate);

            String result = "";
            if (isToday) {
                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes a seven-entry
                // array that starts with Sunday.
                result += getResources().getString(R.string.calendar_action_bar_today_spinner_entry) + ", "
                        + longDayNames[selectedDate.get(DAY_OF_WEEK) - 1] + " ";
            } else if (isTomorrow) {
                result += getResources().getString(R.string.calendar_action_bar_tomorrow_spinner_entry) + ", "
                        + longDayNames[selectedDate.get(DAY_OF_WEEK) - 1] + " ";
            } else if (isYtd) {
                result += getResources().getString(R.string.calendar_action_bar_yesterday_spinner_entry) + ", "
                        + longDayNames[selectedDate.get(DAY_OF_WEEK) - 1] + " ";
            } else {
                result += shortDayNames[selectedDate.get(DAY_OF_WEEK) - 1] + " ";
            }

            host.setTitle(result);

            host.setSubTitle(DateUtils.formatDateTime(getContext().getApplicationContext(), selectedDate.getTimeInMillis(),
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        }
    }

    /**
     * Turns a date into the pager position: year * 365, plus the day of the year, plus one day per
     * four years before it. For 1 March 2024, day 61, this gives 738760 + 61 + 505 = 739326. For
     * 31 December 2023 it gives 739265 and for 1 January 2024 739266, so these consecutive days
     * get consecutive pages.
     */
    public static int dayOfAD(GregorianCalendar calendar) {
        return calendar.get(YEAR) * 365 + calendar.get(DAY_OF_YEAR) + (calendar.get(YEAR) - 1) / 4;
    }

    /**
     * Joins each event's full text with CRLF line ends and adds an empty line at the end. The
     * result is used as the clipboard text for a copy.
     */
    private String generateFullText(List<EEvent> events) {
        StringBuilder result = new StringBuilder();
        for (EEvent event : events) {
            result.append(event.generateFullText(getActivity()));
            result.append("\r\n");
        }
        result.append("\r\n");
        return result.toString();
    }

    /**
     * Builds the pager in code. The adapter takes this fragment, and the page listener is attached
     * before the pager is returned to onCreateView.
     */
    private ViewPager createPager() {
        Context context = Objects.requireNonNull(getActivity());
        pager = new ViewPager(context);
        DayViewPagerAdapter adapter = new DayViewPagerAdapter(DayViewFragment.this);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new DayViewFragment.PageChangeListener());

        if (pendingJumpToStart) {
            // Posted so the jump runs after the pager is attached and laid out. The flag is
            // cleared so it runs only once.
            pager.post(() -> goToJumpTarget());
            pendingJumpToStart = false;
        }

        return pager;
    }

    private void goToJumpTarget() {
        float scale = getResources().getDisplayMetrics().density;
        // Sets scrollY to the saved event's start time with the same hour-and-minute formula as
        // the current-time scroll.
        scrollY = (int) ((jumpTarget.get(HOUR_OF_DAY) * 50 + jumpTarget.get(MINUTE) - 30) * scale);
        if (pager.getCurrentItem() != dayOfAD(jumpTarget)) {
            // When the page changes, restoreScroll is set false so onPageSelected keeps this
            // offset instead of replacing it with the first event's position.
            restoreScroll = false;
            pager.setCurrentItem(dayOfAD(jumpTarget), true);
        } else {
            goToNecessaryPosition();
        }
    }

    private void stepPagesLeft() {
        RecyclingPagerAdapter adapter = (DayViewPagerAdapter) Objects.requireNonNull(pager.getAdapter());
        // Hands the adapter the page one ahead of the current one before animating back a day, as
        // onPageSelected does for backward moves.
        adapter.addPredestroyView(pager, pager.getCurrentItem() + 1, pager.findViewWithTag(pager.getCurrentItem() + 1));
        pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }

    private void clearLeftMove() {
        moveHandler = null;
    }

    /**
     * Steps one day back with the step posted to the pager's queue. Calls made within 500 ms of an
     * accepted one are dropped, because moveHandler stays set until clearLeftMove runs.
     */
    public void moveLeft() {
        if (moveHandler == null) {
            moveHandler = new Handler();

            //go to previous day
            Runnable r = () -> stepPagesLeft();

            pager.post(r);
            moveHandler.postDelayed(() -> clearLeftMove(), 500);
        }
    }

    private void clearRightMove() {
        moveHandler = null;
    }

    /**
     * Steps one day forward, with the same 500 ms guard on moveHandler as moveLeft; both share the
     * same handler field.
     */
    public void moveRight() {
        if (moveHandler == null) {
            moveHandler = new Handler();

            // go to next day
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            };
            pager.post(r);
            moveHandler.postDelayed(()->clearRightMove(), 500);
        }
    }

    @Override
    public void notifyOnContentChanged() {
        if (host != null) {
            host.onTabContentChanged(DayViewFragment.TAG);
            // The cloud sync is started only when the host is a CalendarMainActivity.
            if (host instanceof CalendarMainActivity) {
                ((CalendarMainActivity) host).cloudSync();
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs only for the day tab, whose view was built in onCreateView; for other tabs pager
        // was never set.
        if (host.getCurrentTabTag().equals(DayViewFragment.TAG)) {
            setHasOptionsMenu(true);
            selectedDate = host.getCurrentDay();
            // Jumps without animation to the host's day.
            pager.setCurrentItem(dayOfAD(selectedDate));

            host.setOnTitleClickListener(view -> onTitleClicked(view));

            float scale = getResources().getDisplayMetrics().density;
            if (restoreScroll) {
                // With no saved offset, the view starts at the selected date's time of day, using
                // the same formula as the current-time scroll.
                scrollY = (int) ((selectedDate.get(HOUR_OF_DAY) * 50 + selectedDate.get(MINUTE) - 30) * scale);
            }


            itemMarginPx = (int) (25 * scale);

            // Waits 250 ms so the page's views exist before the first event is looked up by its
            // tag.
            handler.postDelayed(new Runnable() {
                public void run() {
                    int pagerPos = pager.getCurrentItem();
                    NestedScrollView scrlView = (NestedScrollView) pager.findViewWithTag("scrollView" + pagerPos);
                    if (scrlView != null) {

                        View child = scrlView.findViewWithTag("FirstEventOnRelativeLayout");
                        // When a first-event view exists and restoreScroll is true, the page
                        // scrolls to that event with the itemMarginPx gap. Otherwise it jumps
                        // straight to the carried offset.
                        if (child != null && restoreScroll) {
                            child.invalidate();
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child.getLayoutParams();

                            int scrollY1 = scrollY;
                            scrollY = Math.max(params.topMargin - itemMarginPx, 0);
                            int finalScrollY = scrollY;

                            scrlView.post( () -> {
                                scrlView.scrollTo(0, scrollY1);
                                scrlView.smoothScrollTo(0, finalScrollY);
                            });

                        } else {
                            int scrollY1 = scrollY;
                            scrlView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrlView.scrollTo(0, scrollY1);
                                }
                            });
                        }
                    }
                }
            }, 250);

            // Runs straight away, before the 250 ms delayed runnable, so that runnable reads true.
            restoreScroll = true;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 0 is the event editor started by startEventEdit and 17 is the task editor
        // started by startTaskEdit. Results for 0, 4, 17 and 18 refresh the view and notify the
        // host; 0 also sets the jump to the saved start.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                refreshContent();
                notifyOnContentChanged();
            }
        } else if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // A result without START_TIME gives 0, so the jump target becomes the epoch.
                long startTimeLong = data.getLongExtra("START_TIME", 0);
                jumpTarget.setTimeInMillis(startTimeLong);

                // Consumed by createPager the next time the pager is built.
                pendingJumpToStart = true;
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

    /**
     * Casts the activity to ObserverActivity. A host of another type fails here with a
     * ClassCastException whose message names the context.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            host = (ObserverActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTabContentChangedListener");
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Set true only for all-day items; the paste branch uses it to take its times from the
        // clicked item.
        boolean allday = false;
        final EEvent task;
        final View targetView;

        ContextMenu.ContextMenuInfo contextMenuInfo = item.getMenuInfo();
        // Finds the clicked item from one of two sources: a DayItemView's own menu info, which
        // marks it all-day, or a list adapter position in the list tagged "listlView" plus the day
        // number. Any other source leaves task and targetView null.
        if (contextMenuInfo instanceof DayItemView.TaskContextMenuInfo) {
            allday = true;
            DayItemView.TaskContextMenuInfo taskContextMenuInfo = (DayItemView.TaskContextMenuInfo) contextMenuInfo;
            task = taskContextMenuInfo.task;
            targetView = taskContextMenuInfo.targetView;
        } else if (contextMenuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;

            ListView listView = pager.findViewWithTag("listlView" + dayOfAD(selectedDate));
            task = (EEvent) listView.getAdapter().getItem(adapterContextMenuInfo.position);
            targetView = adapterContextMenuInfo.targetView;
        } else {
            task = null;
            targetView = null;
        }

        if (item.getItemId() == R.id.day_view_context_menu_item_edit) {
            // With no item found, each item action returns true so the click counts as handled and
            // does nothing.
            if (task == null) {
                return true;
            }
            // To-do items open the task editor. Single events, and occurrences already left out of
            // their series, open the event editor. Series occurrences first ask whether to edit
            // the occurrence or the whole series.
            if (task.isToDo()) {
                startTaskEdit(task);
            } else if (task.getRepeating() != EEvent.TASK_FROM_REPEATING) {
                startEventEdit(task, "edit_task");
            } else {
                showEditSeriesDialog(task);
            }
            return true;
        } else if (item.getItemId() == R.id.day_view_context_menu_item_delete) {
            if (task == null) {
                return true;
            }
            if (task.isToDo()) {
                showUndoDeleteTask(task.getToDoId(), task.getSubject(), targetView);
            } else {
                if (task.getRepeating() != EEvent.TASK_FROM_REPEATING) {
                    showUndoDeleteEvent(task.getId(), targetView, task.isAllDay());
                } else {
                    showDeleteSeriesDialog(task.getId(), task.getParentId(), targetView);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.day_view_context_menu_item_complete) {
            if (task == null) {
                return true;
            }

            DBTasksHelper dbTasks;
            ETask todoTask;
            // For a to-do, the stored task is set to the opposite of the displayed item's
            // completion, and its children follow. When it is marked not completed, the parent's
            // completion is changed too.
            if (task.isToDo()) {
                dbTasks = DBTasksHelper.getInstance(getContext());
                todoTask = dbTasks.getTask(task.getToDoId());
                if (todoTask != null) {
                    todoTask.setCompleted(!task.isCompleted());
                    dbTasks.changeCompletionTaskWithChildren(todoTask.getId(), todoTask.isCompleted());
                    if (!todoTask.isCompleted()) {
                        dbTasks.changeCompletionParentTask(todoTask.getParentID());
                    }
                    // create the next task from the series
                    if (todoTask.isCompleted() && todoTask.getRecurrence().getType() != 0) {
                        dbTasks.createNextTaskFromSeries(todoTask);
                        todoTask.getRecurrence().setType(0);
                        dbTasks.updateTask(todoTask, false);
                    }
                    // The test uses the displayed item's old state: a task that was not completed
                    // is now completed, so its geofences are removed; otherwise they are added
                    // back.
                    if (!task.isCompleted()) {
                        ((CalendarMainActivity) Objects.requireNonNull(getActivity())).removeGeofences(todoTask.getPlaceReminder());
                    } else {
                        ((CalendarMainActivity) Objects.requireNonNull(getActivity())).addGeofences(todoTask.getPlaceReminder());
                    }
                }
            } else {
                // Completing an occurrence of a series first turns it into an occurrence left out
                // of the series, with no recurrence of its own, so only this occurrence is saved
                // as completed.
                if (task.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                    task.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                    task.getRecurrence().setType(0);
                }
                task.setCompleted(!task.isCompleted());

                DBCalendarHelper.getInstance(getContext()).updateTask(task, new ArrayList<>());
                // Completed events lose their place-reminder geofences, and reopened ones get them
                // back.
                if (task.isCompleted()) {
                    ((CalendarMainActivity) Objects.requireNonNull(getActivity())).removeGeofences(task.getPlaceReminder());
                } else {
                    ((CalendarMainActivity) Objects.requireNonNull(getActivity())).addGeofences(task.getPlaceReminder());
                }
            }
            sendReminderBroadcast(getContext());
            updateAllWidgets(getContext());
            refreshContent();
            notifyOnContentChanged();
            return true;
        } else if (item.getItemId() == R.id.day_view_context_menu_item_copy) {
            // The shared copy buffer is emptied even when no item was found, so a copy with no
            // selection leaves nothing to paste.
            CalendarMainActivity.sCopyTask.clear();
            if (task == null) {
                return true;
            }
            CalendarMainActivity.sCopyTask.add(task);

            ClipboardManager clipboard = (ClipboardManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
            // Puts the copied item's full text on the system clipboard as plain text labelled
            // "iCalText".
            ClipData clip = ClipData.newPlainText("iCalText", generateFullText(CalendarMainActivity.sCopyTask));
            clipboard.setPrimaryClip(clip);

            return true;
        } else if (item.getItemId() == R.id.day_view_context_menu_item_paste) {
            // Pastes each buffered event as a new single event. Its row id and Google id are
            // cleared and it gets a new global id, so it is inserted as a separate record.
            for (EEvent eventCopy : CalendarMainActivity.sCopyTask) {
                EEvent event = EEvent.copy(eventCopy);
                event.setId(null);
                event.generateNewGlobalId();
                event.setGoogleId(null);

                GregorianCalendar startCalInsert = new GregorianCalendar();
                GregorianCalendar endCalInsert = new GregorianCalendar();

                // Pasting on an all-day item takes that item's start and due times.
                if (allday) {
                    startCalInsert.setTimeInMillis(task.getStartTime().getTimeInMillis());
                    endCalInsert.setTimeInMillis(task.getDueTime().getTimeInMillis());
                } else {

                    // Otherwise any add button the adapter is showing is removed from its parent
                    // and dropped.
                    Button addButton = ((DayViewPagerAdapter) Objects.requireNonNull(pager.getAdapter())).addButton;
                    if (addButton != null) {
                        if (addButton.getParent() != null) {
                            ((ViewManager) ((DayViewPagerAdapter) pager.getAdapter()).addButton.getParent()).removeView(((DayViewPagerAdapter) pager.getAdapter()).addButton);
                        }
                        ((DayViewPagerAdapter) pager.getAdapter()).addButton = null;
                    }
                    // The pasted event is moved to start at the adapter's timeOfStartNewEvent and
                    // keeps its length. A 09:00 to 10:30 copy pasted at 14:00 moves by 5 h and
                    // ends at 15:30.
                    long diffTime = ((DayViewPagerAdapter) pager.getAdapter()).timeOfStartNewEvent.getTimeInMillis() - event.getStartTime().getTimeInMillis();
                    endCalInsert.setTimeInMillis(event.getDueTime().getTimeInMillis() + diffTime);
                    startCalInsert.setTimeInMillis(((DayViewPagerAdapter) pager.getAdapter()).timeOfStartNewEvent.getTimeInMillis());
                }
                event.setStartTime(startCalInsert);
                event.setDueTime(endCalInsert);

                // Makes the paste a standalone event: the recurrence start matches the new start,
                // and series flags, parent id and recurrence type are reset.
                event.getRecurrence().setStartDate(event.getStartTime());
                event.setRepeating(EEvent.SINGLE_TASK);
                event.setParentId(-1L);
                event.getRecurrence().setType(0);

                boolean allowInsert;
                // Exclusive events must pass the exclusive-time check and other events the
                // non-exclusive one. A failed check shows a toast and skips this event only.
                if (event.isExclusive()) {
                    allowInsert = DBCalendarHelper.getInstance(getContext()).checkExclusive(event.getStartTime(),
                            event.getDueTime(), null);
                    if (!allowInsert) {
                        Toast.makeText(getContext(), getString(R.string.calendar_time_period_busy_with_exclusive_event), Toast.LENGTH_LONG).show();
                    }
                } else {
                    allowInsert = DBCalendarHelper.getInstance(getContext()).checkNonExclusive(event.getStartTime(),
                            event.getDueTime(), null);
                    if (!allowInsert) {
                        Toast.makeText(getContext(), getString(R.string.calendar_time_period_busy_with_free_event), Toast.LENGTH_LONG).show();
                    }
                }
                if (allowInsert) {
                    if (event.getCategory().isReadOnly()) {
                        // A read-only category is replaced with the category built from ids 1 and
                        // 1.
                        event.setCategory(new Category(1L, 1L));
                    }
                    // Reminder and place-reminder ids are cleared so addTask stores them as new
                    // rows instead of pointing at the original's.
                    for (PlaceReminder eTitledGeoLocation : event.getPlaceReminder()) {
                        eTitledGeoLocation.setId(null);
                    }
                    for (EEventReminder reminder : event.getReminder()) {
                        reminder.setId(null);
                    }
                    DBCalendarHelper.getInstance(getContext()).addTask(event, new ArrayList<>());

                    SQLiteRepository<ContactRef> contactRefRepository = DBContactsHelper.getInstance(getContext()).
                            getContactRefRepository();
                    // The contact links of the copied event, found by its id, are retargeted to
                    // the pasted event's id and saved as new rows.
                    List<ContactRef> contactRefList = contactRefRepository.get(new ContactRefByEventId(eventCopy.getId()));
                    for (ContactRef contactRef : contactRefList) {
                        contactRef.setId(null);
                        contactRef.setTargetId(event.getId());
                    }
                    contactRefRepository.put(contactRefList);

                    DBEpimHelper dbEpimHelper = DBEpimHelper.getInstance(getContext());
                    SQLiteRepository<Attachment> attachmentRepository = dbEpimHelper.getAttachmentRepository();
                    SQLiteRepository<AttachmentRef> attachmentRefRepository = dbEpimHelper.getAttachmentRefRepository();

                    // Attachments are found through the copied event's global id. Each one gets a
                    // new Attachment record with the same file name and path and a new link to the
                    // pasted event's global id.
                    List<AttachmentRef> attachmentRefList = attachmentRefRepository.get(
                            new AttachmentRefByObjectGlobalId(eventCopy.getGlobalId()));
                    if (attachmentRefList.size() > 0) {
                        List<Long> idList = new ArrayList<>();
                        for (AttachmentRef attachmentRef : attachmentRefList) {
                            idList.add(attachmentRef.getAttachmentId());
                        }
                        List<Attachment> attachmentList = attachmentRepository.get(idList);
                        for (Attachment attachment : attachmentList) {
                            String fileName = attachment.getFilename();
                            String filePath = attachment.getFilePath();
                            attachment = new Attachment(null, null, fileName, filePath, 0L, "");
                            attachmentRepository.put(attachment);
                            attachmentRefRepository.put(new AttachmentRef(null, attachment.getId(),
                                    attachment.getGlobalId(), event.getGlobalId()));
                        }
                    }

                    TagRepository tagRepository = DBEpimHelper.getInstance(getContext()).getTagRepository();
                    // The copied event's tags are found with ref type 0 and linked to the pasted
                    // event with the same type.
                    List<Tag> tags = tagRepository.getTagByRefObjectId(eventCopy.getId(), 0);
                    List<TagRef> refs = new ArrayList<>();
                    for (Tag tag : tags) {
                        refs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
                                event.getId(), event.getGlobalId(), 0));
                    }
                    tagRepository.updateObjectRef(event, 0, refs);
                    sendReminderBroadcast(getContext());
                    refreshContent();
                    notifyOnContentChanged();
                    updateAllWidgets(getContext());
                }
            }

            return true;
        } else if (item.getItemId() == R.id.day_view_context_menu_item_share) {
            if (task == null) {
                return true;
            }

            try {
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

                StringBuilder data = new StringBuilder();
                // Builds a one-event iCalendar document: a VCALENDAR wrapper with METHOD:PUBLISH
                // around one VEVENT, with the event's own lines followed by one block per
                // reminder, all ending in CRLF.
                data.append("BEGIN:VCALENDAR\r\n");
                data.append("PRODID:-//Priralor//Android EssentialPIM//EN\r\n");
                data.append("VERSION:2.0\r\n");
                data.append("METHOD:PUBLISH\r\n");
                data.append("BEGIN:VEVENT\r\n");
                data.append(task.toIcal(getActivity()));
                if (task.getReminder().size() > 0) {
                    for (EEventReminder reminder : task.getReminder()) {
                        data.append(reminder.toIcal(Objects.requireNonNull(getActivity()), task));
                    }
                }
                data.append("END:VEVENT\r\n");
                data.append("END:VCALENDAR\r\n");

                // The text is written to a temporary .ics file and shared through the app's
                // FileProvider authority, so the receiving app gets a content URI.
                String fileName = FileManager.createTempFile(Objects.requireNonNull(getContext()), data.toString(), "ics");
                File file = new File(fileName);
                Uri uri = FileProvider.getUriForFile(Objects.requireNonNull(getActivity()),
                        "com.priralor.android.essentialpim.provider", file);

                sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                // Also adds the readable text and the event id array to the intent. The MIME type
                // is text/plain, so apps that accept plain text appear in the chooser.
                String text = task.generateFullText(getActivity());
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                sendIntent.putExtra("EEventIDS", new long[]{task.getId()});
                sendIntent.setType("text/plain");

                DayViewFragment.this.startActivity(Intent.createChooser(sendIntent, null));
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
        // Retained across configuration changes, so selectedDate, scrollY and the refresh state
        // survive a rotation while the views are rebuilt.
        setRetainInstance(true);
        // The refresh timer starts when the fragment is created; onResume compares the elapsed
        // time with REFRESH_INTERVAL_MS.
        lastRefreshTime = new GregorianCalendar();
        shortDayNames = getResources().getStringArray(R.array.calendar_date_popup_day_of_week);
        longDayNames = getResources().getStringArray(R.array.calendar_date_popup_day_of_week_full);
    }

    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu depends on the view: item views and MenuViews get the edit, delete and complete
        // items, the all-day list gets the same for its row, and a plain Button gets only the
        // paste menu. Items 0, 1 and 2 are retitled as edit, delete and complete for events or
        // tasks.
        if (v instanceof DayItemView) {

            Objects.requireNonNull(getActivity()).getMenuInflater().inflate(R.menu.day_view_context_menu, menu);

            EEvent task = ((DayItemView) v).getViewTask();

            menu.setHeaderTitle(task.getSubject());

            // Items in a read-only category lose the edit, delete and complete entries.
            if (task.getCategory().isReadOnly()) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
            } else {
                if (!task.isToDo()) {
                    menu.getItem(0).setTitle(R.string.calendar_context_menu_edit_event);
                    menu.getItem(1).setTitle(R.string.calendar_context_menu_delete_event);
                } else {
                    menu.getItem(0).setTitle(R.string.calendar_context_menu_edit_task);
                    menu.getItem(1).setTitle(R.string.calendar_context_menu_delete_task);
                }

                if (task.isCompleted()) {
                    menu.getItem(2).setTitle(R.string.calendar_context_menu_mark_as_no_completed);
                } else {
                    menu.getItem(2).setTitle(R.string.calendar_context_menu_mark_as_completed);
                }
            }
            // The bottom menu is added only when the copy buffer holds something to paste.
            if (CalendarMainActivity.sCopyTask.size() > 0) {
                (Objects.requireNonNull(getActivity())).getMenuInflater().inflate(R.menu.day_view_context_menu_bottom, menu);
            }

        } else if (v instanceof MenuView) {

            Objects.requireNonNull(this.getActivity()).getMenuInflater().inflate(R.menu.day_view_context_menu, menu);

            EEvent task = ((MenuView) v).getTask();

            menu.setHeaderTitle(task.getSubject());

            if (!task.isToDo()) {
                menu.getItem(0).setTitle(R.string.calendar_context_menu_edit_event);
                menu.getItem(1).setTitle(R.string.calendar_context_menu_delete_event);
            } else {
                menu.getItem(0).setTitle(R.string.calendar_context_menu_edit_task);
                menu.getItem(1).setTitle(R.string.calendar_context_menu_delete_task);
            }

            if (task.isCompleted()) {
                menu.getItem(2).setTitle(R.string.calendar_context_menu_mark_as_no_completed);
            } else {
                menu.getItem(2).setTitle(R.string.calendar_context_menu_mark_as_completed);
            }

            if (CalendarMainActivity.sCopyTask.size() > 0) {
                (Objects.requireNonNull(getActivity())).getMenuInflater().inflate(R.menu.day_view_context_menu_bottom, menu);
            }
        } else if (v.getId() == R.id.eventsForDaylong) {
            Objects.requireNonNull(getActivity()).getMenuInflater().inflate(R.menu.day_view_context_menu, menu);
            // The row's event comes from the list tagged with the selected day, the same lookup
            // onContextItemSelected uses.
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ListView listView = pager.findViewWithTag("listlView" + dayOfAD(selectedDate));
            EEvent task = (EEvent) listView.getAdapter().getItem(adapterContextMenuInfo.position);
            menu.setHeaderTitle(task.getSubject());

            if (task.getCategory().isReadOnly()) {
                menu.getItem(0).setVisible(false);
                menu.getItem(1).setVisible(false);
                menu.getItem(2).setVisible(false);
            } else {
                if (!task.isToDo()) {
                    menu.getItem(0).setTitle(R.string.calendar_context_menu_edit_event);
                    menu.getItem(1).setTitle(R.string.calendar_context_menu_delete_event);
                } else {
                    menu.getItem(0).setTitle(R.string.calendar_context_menu_edit_task);
                    menu.getItem(1).setTitle(R.string.calendar_context_menu_delete_task);
                }

                if (task.isCompleted()) {
                    menu.getItem(2).setTitle(R.string.calendar_context_menu_mark_as_no_completed);
                } else {
                    menu.getItem(2).setTitle(R.string.calendar_context_menu_mark_as_completed);
                }
            }
        } else if (v instanceof Button) {
            if (CalendarMainActivity.sCopyTask.size() > 0) {
                (Objects.requireNonNull(getActivity())).getMenuInflater().inflate(R.menu.day_view_context_menu_bottom, menu);
            }
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cl_day_menu, menu);
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // For any other tab no view is created, so pager stays unset.
        if (host.getCurrentTabTag().equals(DayViewFragment.TAG)) {
            return createPager();
        }
        return null;
    }

    public void onDetach() {
        try {
            // When no pager was ever created, the failure here is caught and printed so detaching
            // still finishes.
            pager.clearOnPageChangeListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Becoming visible again runs the same resume logic: a pending refresh, reselecting the
        // host's day and the title.
        if (!hidden) {
            onResume();
        }
        super.onHiddenChanged(hidden);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_now) {
            // Posted so the jump runs on the pager's queue after this menu callback.
            pager.post(() -> scrollToNow());
            return true;
        } else if (item.getItemId() == R.id.menu_pick_date) {
            showDatePicker();
            return true;
        } else if (item.getItemId() == R.id.menu_toggle_empty_time_slot) {
            SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
            boolean hide = prefs.getBoolean("cl_hide_empty_time_slot", false);
            // Flips the stored hide-empty-slots flag, then rebuilds the pages so they pick up the
            // new value.
            prefs.edit().putBoolean("cl_hide_empty_time_slot", !hide).apply();

            refreshContent();
            notifyOnContentChanged();
            return true;
        } else if (item.getItemId() == R.id.menu_time_scale) {
            showTimeScaleDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPause() {

        if (pager != null && selectedDate != null) {
            NestedScrollView scrollView = (NestedScrollView) pager.findViewWithTag("scrollView" + dayOfAD(selectedDate));
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
            }
            // Saves the current offset in the host, where onResume reads it back.
            host.setScrollY(scrollY);
        }
        super.onPause();
    }

    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
        SharedPreferences prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        boolean hide = prefs.getBoolean("cl_hide_empty_time_slot", false);

        MenuItem item = menu.findItem(R.id.menu_toggle_empty_time_slot);
        // The title names the action that toggling would do: "show" while slots are hidden, "hide"
        // while they are shown.
        if (hide) {
            item.setTitle(R.string.menu_title_show_empty_time_slot);
        } else {
            item.setTitle(R.string.menu_title_hide_empty_time_slot);
        }
    }

    public void onResume() {

        if (host.getCurrentTabTag().equals(DayViewFragment.TAG)) {
            scrollY = host.getScrollY();
            // A stored offset other than -1 is kept as it is, so restoreScroll is turned off for
            // the next page settle.
            if (scrollY != -1) {
                restoreScroll = false;
            }
            Calendar time = GregorianCalendar.getInstance();
            // The content is rebuilt when a refresh was flagged while hidden, or when more than
            // REFRESH_INTERVAL_MS (600000 ms, ten minutes) has passed since lastRefreshTime, which
            // is set in onCreate and again on each such rebuild.
            long interval = time.getTimeInMillis() - lastRefreshTime.getTimeInMillis();
            if (needsRefresh || interval > REFRESH_INTERVAL_MS) {
                needsRefresh = false;
                lastRefreshTime = new GregorianCalendar();
                refreshContent();
            }

            // Reloads the host's day and jumps to it without animation, because another view may
            // have changed it while this one was hidden.
            selectedDate = host.getCurrentDay();

            pager.setCurrentItem(dayOfAD(selectedDate), false);

            host.setOnTitleClickListener(view -> onResumeTitleClicked(view));

            updateTitle();
        }
        super.onResume();
    }

    /**
     * Rebuilds all pages through the adapter while keeping the vertical position. It captures the
     * current page's offset unless restoreScroll is false, when a previously chosen scrollY wins.
     * It then smooth-scrolls the rebuilt page to that offset after 200 ms.
     */
    public void refreshContent() {
        if (pager != null) {
            int pagerPos = pager.getCurrentItem();
            NestedScrollView scrollView = (NestedScrollView) pager.findViewWithTag("scrollView" + pagerPos);
            if (scrollView != null) {

                if (restoreScroll) {
                    scrollY = scrollView.getScrollY();
                }
            }
            // Reset here so one-off offsets from onResume or goToJumpTarget apply only to the next
            // page change or refresh.
            restoreScroll = true;

            // Copied to a local so the delayed runnable uses the value from this moment even if
            // scrollY changes before it runs.
            int scrollY1 = scrollY;
            Objects.requireNonNull(pager.getAdapter()).notifyDataSetChanged();
            // Looked up again after notifyDataSetChanged because the page's views may have been
            // replaced.
            NestedScrollView scrlView = (NestedScrollView) pager.findViewWithTag("scrollView" + pagerPos);
            if (scrlView != null) {

                scrlView.postDelayed(new Runnable() {
                    public void run() {
                        scrlView.smoothScrollTo(0, scrollY1);
                    }
                }, 200);

            }
        }
    }

    /**
     * Same rebuild and delayed scroll as refreshContent, but it never reads the page's current
     * offset; it applies the scrollY the caller has just computed.
     */
    public void goToNecessaryPosition() {
        if (pager != null) {
            int pagerPos = pager.getCurrentItem();
            int scrollY1 = scrollY;
            Objects.requireNonNull(pager.getAdapter()).notifyDataSetChanged();
            NestedScrollView scrlView = (NestedScrollView) pager.findViewWithTag("scrollView" + pagerPos);
            if (scrlView != null) {
                scrlView.postDelayed(new Runnable() {
                    public void run() {
                        scrlView.smoothScrollTo(0, scrollY1);
                    }
                }, 200);
            }
        }
    }

    @Override
    public void setFlagToRefreshContent(boolean value) {
        needsRefresh = value;
        if (isVisible()) {
            needsRefresh = false;
            refreshContent();
        }
    }
}
