/*
 * Shows one year per ViewPager page, with the page index equal to the calendar year, and keeps it
 * in step with the hosting activity's current day. The pager is built only when this fragment's
 * tag is the current tab; swipes, the date picker and the Today item end in
 * YearPageChangeListener, which updates selectedPosition, moves the observer's day to the new year
 * and sets the title. While resumed, a Timer ticks every HIDE_FAB_TIME ms and hides the activity's
 * floating action menu once no page touch has happened for that long; a touch shows it again.
 */
package com.priralor.android.calendar.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.adapters.YearViewPagerAdapter;
import com.priralor.android.calendar.models.ObservableTab;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.epim_lib.dialogs.DatePickerFragment;
import com.github.clans.fab.FloatingActionMenu;

import com.priralor.android.essentialpim.R;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class YearViewFragment extends Fragment implements ObservableTab {

    public static final String TAG = "year_fragment";
    /**
     * Milliseconds without a touch before the floating menu is hidden; also the timer's first
     * delay and period.
     */
    public static final int HIDE_FAB_TIME = 2000;

    /**
     * Creation time; onResume uses it to detect that midnight has passed.
     */
    private GregorianCalendar createdDate;
    /**
     * Year on screen, which is also the pager position.
     */
    private int selectedPosition;
    /**
     * Set by setFlagToRefreshContent; only onResume consumes it.
     */
    private boolean needsRefresh;
    /**
     * Non-null only between onResume and onPause or onDestroy; the null check in onResume keeps a
     * second timer from starting.
     */
    private Timer refreshTimer;
    /**
     * Written by the touch listener and onResume, read by the runnable that HideFabTask posts.
     */
    private long lastTouchTime;

    private ViewPager viewPager;
    private ObserverActivity observer;

    /**
     * The page index is the year itself, e.g. any date in 2024 gives page 2024.
     */
    public static int positionOfYear(GregorianCalendar date) {
        return date.get(GregorianCalendar.YEAR);
    }

    private ViewPager createViewPager() {
        viewPager = new ViewPager(getActivity());
        // The listener returns false, so it only records the touch time and shows the menu,
        // leaving the event to the page.
        YearViewPagerAdapter yearViewPagerAdapter = new YearViewPagerAdapter(getActivity(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                lastTouchTime = System.currentTimeMillis();

                FloatingActionMenu fabMenu = getActivity().findViewById(R.id.calendar_fab_menu);
                if (fabMenu != null && !fabMenu.isShown()) {
                    fabMenu.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        viewPager.setAdapter(yearViewPagerAdapter);
        viewPager.setOnPageChangeListener(new YearPageChangeListener());
        return viewPager;
    }

    /**
     * Opens a date picker on the activity's current day, or today if that cannot be read; a chosen
     * date moves the pager to its year and becomes the observer's day.
     */
    private void showDatePicker() {
        GregorianCalendar currentDay;
        try {
            currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
        } catch (Exception e) {
            currentDay = new GregorianCalendar();
        }
        // The listener edits this copy, not the day passed to the picker.
        final GregorianCalendar selectedDate = (GregorianCalendar) currentDay.clone();
        DatePickerFragment dialog = DatePickerFragment.newInstance(currentDay);
        dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                selectedDate.set(GregorianCalendar.YEAR, year);
                selectedDate.set(GregorianCalendar.MONTH, month);
                selectedDate.set(GregorianCalendar.DAY_OF_MONTH, day);

                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setCurrentItem(positionOfYear(selectedDate), true);
                        // Sends the full picked date, month and day included, not just the year.
                        observer.setCurrentDay(selectedDate);
                    }
                });
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Title is the year as text, e.g. "2024"; the subtitle is cleared.
     */
    private void updateTitle() {
        observer.setTitle("" + selectedPosition);
        observer.setSubTitle(null);
    }

    @Override
    public void notifyOnContentChanged() {
        observer.onTabContentChanged(TAG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (observer.getCurrentTabTag().equals(TAG)) {
            setHasOptionsMenu(true);

            GregorianCalendar currentDay;
            try {
                currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
            } catch (Exception e) {
                currentDay = new GregorianCalendar();
            }

            // Set before the jump so onPageSelected finds no change and sends no day back to the
            // observer.
            selectedPosition = positionOfYear(currentDay);
            viewPager.setCurrentItem(selectedPosition);
            observer.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The attaching context must be an ObserverActivity; otherwise a ClassCastException is
            // thrown here.
            observer = (ObserverActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTabContentChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        createdDate = new GregorianCalendar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_month_year_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view, and so no pager, when another tab is current.
        if (observer.getCurrentTabTag().equals(TAG)) {
            return createViewPager();
        } else {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // Stops the hide timer if it is still running so its thread does not outlive the fragment.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hide/show transactions do not pause or resume the fragment, so the timer and resume work
        // are driven from here.
        if (!hidden) {
            onResume();
        } else {
            onPause();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Scrolls with animation to the current year; onPageSelected then updates the observer and
        // the title.
        if (id == R.id.menu_today) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(positionOfYear(new GregorianCalendar()), true);
                }
            });
            return true;
        } else if (id == R.id.menu_go_to_date_picker) {
            showDatePicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Cancels and drops the timer so the next onResume creates a new one, since a cancelled
        // Timer cannot be scheduled again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (observer.getCurrentTabTag().equals(TAG)) {
            // Milliseconds left in createdDate's day, e.g. 22:30:00 gives 86400000 - 81000*1000 =
            // 5400000.
            int timeToMidnight = 86400000 -
                    ((createdDate.get(Calendar.HOUR_OF_DAY) * 60 + createdDate.get(Calendar.MINUTE)) * 60 +
                            createdDate.get(Calendar.SECOND)) * 1000;
            int timeBetweenOnResume = (int) (Calendar.getInstance().getTimeInMillis() - createdDate.getTimeInMillis());

            // Rebuilds when flagged, or when more time has passed since creation than was left to
            // midnight.
            if (needsRefresh || timeBetweenOnResume > timeToMidnight) {
                needsRefresh = false;
                refreshContent();
            }

            GregorianCalendar currentDay;
            try {
                currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
            } catch (Exception e) {
                currentDay = new GregorianCalendar();
            }
            int currentPosition = positionOfYear(currentDay);
            // Jumps without animation if the activity's day moved to another year while this tab
            // was away; viewPager is null when no view was built.
            if (viewPager != null && currentPosition != selectedPosition) {
                viewPager.setCurrentItem(currentPosition, false);
            }

            observer.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });
            updateTitle();
        }

        // Reset so the menu stays visible for at least HIDE_FAB_TIME after resuming.
        lastTouchTime = System.currentTimeMillis();
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            // The Handler is created on the thread running onResume, so the work HideFabTask posts
            // runs there instead of on the Timer thread.
            refreshTimer.schedule(new HideFabTask(new Handler()), HIDE_FAB_TIME, HIDE_FAB_TIME);
        }
        super.onResume();
    }

    @Override
    public void refreshContent() {
        // Rebuilds all year pages through the adapter; no scroll state is kept.
        if (viewPager != null) {
            viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setFlagToRefreshContent(boolean flag) {
        // Only stores the flag; the refresh happens on the next onResume.
        needsRefresh = flag;
    }

    private class YearPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int lastPagePos, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int newPosistion) {
            if (newPosistion != selectedPosition) {
                selectedPosition = newPosistion;

                GregorianCalendar currentDay;
                try {
                    currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
                } catch (Exception e) {
                    currentDay = new GregorianCalendar();
                }
                // Moves the observer's day by the year difference, e.g. 10 May 2024 on page 2026
                // adds 2 years to give 10 May 2026; Calendar.add turns 29 Feb 2024 plus one year
                // into 28 Feb 2025.
                currentDay.add(GregorianCalendar.YEAR, selectedPosition - currentDay.get(GregorianCalendar.YEAR));

                observer.setCurrentDay(currentDay);
            }

            // Runs on every selection, so the title always shows the selected year.
            updateTitle();
        }
    }

    /**
     * Runs on the Timer thread and only posts to the handler, so the view work happens on the
     * handler's thread.
     */
    private class HideFabTask extends TimerTask {
        Handler handler;

        public HideFabTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The posted runnable can run after the fragment has left its activity; then
                    // nothing is done.
                    if (getActivity() == null) {
                        return;
                    }
                    FloatingActionMenu fabMenu = getActivity().findViewById(R.id.calendar_fab_menu);
                    // Hides the menu only when the last touch is more than HIDE_FAB_TIME old, e.g.
                    // a touch at t and a check at t + 2500 hides it, a check at t + 1500 does not.
                    if (lastTouchTime + HIDE_FAB_TIME < System.currentTimeMillis() && fabMenu != null && fabMenu.isShown()) {
                        fabMenu.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
