/*
 * Shows a month calendar as a ViewPager whose page index encodes year and month, and keeps it in
 * step with the hosting activity's current day. The pager is built only when this fragment's tag
 * is the activity's current tab. Swipes, the date picker and the Today item all end in
 * MonthPageChangeListener, which updates selectedPosition, pushes the new day to the observer and
 * resets the title. In landscape the vertical scroll of the visible month is held in savedScrollY
 * and copied onto each newly shown month. Content is rebuilt when flagged or once a day has passed
 * since creation.
 */
package com.priralor.android.calendar.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.adapters.MonthViewPagerAdapter;
import com.priralor.android.calendar.models.ObservableTab;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.epim_lib.dialogs.DatePickerFragment;

import com.priralor.android.essentialpim.R;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MonthViewFragment extends Fragment implements ObservableTab {

    public static final String TAG = "month_fragment";

    /**
     * Creation time; onResume measures elapsed time from it to decide whether midnight has passed.
     */
    private GregorianCalendar createdDate;
    /**
     * Pager position of the month on screen; 0 until first set, which updateTitle treats as unset.
     */
    private int selectedPosition;
    /**
     * Vertical scroll offset carried from one month page to the next, used only in landscape.
     */
    private int savedScrollY;
    /**
     * Read in onCreate and again in onCreateView; scroll carrying happens only while this is
     * false.
     */
    private boolean isPortrait;
    /**
     * Set by setFlagToRefreshContent while the fragment is not visible; consumed by the next
     * onResume.
     */
    private boolean needsRefresh;

    private ViewPager viewPager;
    private ObserverActivity observer;
    private String[] monthNames;
    /**
     * Bound to the looper of the thread that constructs the fragment; used for the delayed scroll
     * restore in onActivityCreated.
     */
    private Handler handler = new Handler();

    /**
     * Maps a date to a page index as year*12 + zero-based month + 1, e.g. March 2024 gives 2024*12
     * + 2 + 1 = 24291; any date gives a positive index.
     */
    public static int positionOfMonth(GregorianCalendar date) {
        return date.get(GregorianCalendar.YEAR) * 12 + date.get(GregorianCalendar.MONTH) + 1;
    }

    /**
     * Inverse of positionOfMonth for the zero-based month: 24291 gives 24290 % 12 = 2, i.e. March.
     */
    public static int getMonth(int position) {
        return (position - 1) % 12;
    }

    /**
     * Inverse for the year: 24291 gives 24290 / 12 = 2024.
     */
    public static int getYear(int position) {
        return (position - 1) / 12;
    }

    /**
     * Builds the pager in code and stores it in the viewPager field that the other methods read;
     * called only when this is the current tab.
     */
    private ViewPager createViewPager() {
        viewPager = new ViewPager(getActivity());
        viewPager.setAdapter(new MonthViewPagerAdapter(this));
        viewPager.setOnPageChangeListener(new MonthPageChangeListener());
        return viewPager;
    }

    /**
     * Opens a date picker on the activity's current day, falling back to today if the activity is
     * not a CalendarMainActivity or the call throws.
     */
    private void showDatePicker() {
        GregorianCalendar currentDay;
        try {
            currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
        } catch (Exception e) {
            currentDay = new GregorianCalendar();
        }
        // The listener writes into this clone, so the day handed to the picker is left unchanged.
        final GregorianCalendar selectedDate = (GregorianCalendar) currentDay.clone();
        DatePickerFragment dialog = DatePickerFragment.newInstance(currentDay);
        dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                selectedDate.set(GregorianCalendar.YEAR, year);
                selectedDate.set(GregorianCalendar.MONTH, month);
                selectedDate.set(GregorianCalendar.DAY_OF_MONTH, day);

                // Posted to the pager's message queue, so the page switch runs after the picker
                // callback has returned.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // In landscape, saves the scroll of the month being left so the page
                        // listener can copy it to the target month.
                        if (!isPortrait) {
                            ScrollView scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + selectedPosition);
                            if (scrollView != null) {
                                savedScrollY = scrollView.getScrollY();
                            }
                        }
                        // Smooth scroll to the chosen month; the following setCurrentDay sends the
                        // full picked date, day of month included.
                        viewPager.setCurrentItem(positionOfMonth(selectedDate), true);
                        observer.setCurrentDay(selectedDate);
                    }
                });
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    /**
     * Shows the short month name as title and the year as subtitle, e.g. position 24291 gives
     * monthNames[2] and "2024"; does nothing while selectedPosition is still 0.
     */
    private void updateTitle() {
        if (selectedPosition > 0) {
            observer.setTitle(monthNames[getMonth(selectedPosition)]);
            observer.setSubTitle("" + getYear(selectedPosition));
        }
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

            selectedPosition = positionOfMonth(currentDay);
            // selectedPosition is set before this non-animated jump, so onPageSelected finds no
            // change and sends no day back to the observer.
            viewPager.setCurrentItem(selectedPosition);
            observer.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });

            // In landscape, restores savedScrollY on the page now shown, after a 200 ms delay and
            // one more post to the ScrollView; if no ScrollView with the page's tag is found by
            // then, nothing is restored.
            if (!isPortrait) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final int scrollY = savedScrollY;
                        int currentPos = viewPager.getCurrentItem();
                        final ScrollView scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + currentPos);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }, 200);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            observer = (ObserverActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnTabContentChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance, and with it createdDate and savedScrollY, is kept across
        // configuration changes. onCreate therefore runs only once.
        setRetainInstance(true);
        createdDate = new GregorianCalendar();
        monthNames = getResources().getStringArray(R.array.month_names_short);
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_month_year_menu, menu);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Re-read on each view creation, since the value from onCreate would not follow a
        // rotation.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // When another tab is current no pager is built and no view is returned.
        if (observer.getCurrentTabTag().equals(TAG)) {
            return createViewPager();
        } else {
            return null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Showing the fragment through a hide/show transaction does not resume it, so onResume is
        // called directly to refresh, resync the month and reset the title.
        if (!hidden) {
            onResume();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Today: saves the current page's scroll first so the listener can carry it to today's
        // month, then scrolls there with animation.
        if (id == R.id.menu_today) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    ScrollView scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + selectedPosition);
                    if (scrollView != null) {
                        savedScrollY = scrollView.getScrollY();
                    }
                    viewPager.setCurrentItem(positionOfMonth(new GregorianCalendar()), true);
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
    public void onResume() {
        if (observer.getCurrentTabTag().equals(TAG)) {
            // Milliseconds left in createdDate's day, e.g. created at 23:00:00 gives 86400000 -
            // (23*60*60)*1000 = 3600000, one hour.
            int timeToMidnight = 86400000 -
                    ((createdDate.get(Calendar.HOUR_OF_DAY) * 60 + createdDate.get(Calendar.MINUTE)) * 60 +
                            createdDate.get(Calendar.SECOND)) * 1000;
            int timeBetweenOnResume = (int) (Calendar.getInstance().getTimeInMillis() - createdDate.getTimeInMillis());

            // Rebuilds when flagged, or when more time has passed since creation than was left to
            // midnight, i.e. the day has changed.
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
            int currentPosition = positionOfMonth(currentDay);

            // Jumps without animation when the activity's current day moved to another month while
            // this tab was away; viewPager is null if no view was built.
            if (viewPager != null && currentPosition != selectedPosition) {
                viewPager.setCurrentItem(currentPosition, false);
            }

            // Rebound on each resume so a title click opens this fragment's picker.
            observer.setOnTitleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker();
                }
            });
            updateTitle();
        }
        super.onResume();
    }

    @Override
    public void refreshContent() {
        if (viewPager != null) {
            if (!isPortrait) {
                final int currentPos = viewPager.getCurrentItem();
                ScrollView scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + currentPos);
                if (scrollView != null) {
                    savedScrollY = scrollView.getScrollY();
                }
                final int scrollY = savedScrollY;
                viewPager.getAdapter().notifyDataSetChanged();

                // Looked up again after notifyDataSetChanged rather than reusing the earlier
                // reference; the restore is posted so it runs on a later pass of the UI queue.
                scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + currentPos);
                if (scrollView != null) {
                    final ScrollView scrollViewFinal = scrollView;
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollViewFinal.scrollTo(0, scrollY);
                        }
                    });
                }
            } else {
                viewPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void setFlagToRefreshContent(boolean flag) {
        needsRefresh = flag;
        if (isVisible()) {
            needsRefresh = false;
            refreshContent();
        }
    }

    /**
     * Carries the landscape scroll offset between month pages and keeps selectedPosition, the
     * observer's current day and the title in step with the page shown.
     */
    private class MonthPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * True from the start of each drag until the first onPageScrolled or onPageSelected in
         * landscape, so the offset is copied once per gesture.
         */
        private boolean needsScroll = true;

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                needsScroll = true;
            }
        }

        @Override
        public void onPageScrolled(int lastPagePos, float positionOffset, int positionOffsetPixels) {
            if (needsScroll && !isPortrait) {
                ScrollView scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + selectedPosition);
                if (scrollView != null) {
                    savedScrollY = scrollView.getScrollY();
                }

                // At position 10, an offset of 0.3 rounds to 0 and gives page 11; an offset of 0.7
                // rounds to 1 and gives page 10.
                int page = Math.round(positionOffset) == 1 ? lastPagePos : lastPagePos + 1;
                scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + page);
                final ScrollView scrollViewFinal = scrollView;

                // Skips the already selected page, whose scroll was just read.
                if (scrollViewFinal != null && page != selectedPosition) {
                    final int scrollY = savedScrollY;
                    scrollViewFinal.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollViewFinal.scrollTo(0, scrollY);
                        }
                    });
                }
                needsScroll = false;
            }
        }

        @Override
        public void onPageSelected(int newPosistion) {
            // In landscape, applies savedScrollY to the newly selected page once its ScrollView
            // can be found by tag.
            if (!isPortrait) {
                ScrollView scrollView = (ScrollView) viewPager.findViewWithTag("scrollView" + newPosistion);
                final ScrollView scrollViewFinal = scrollView;

                if (scrollViewFinal != null && newPosistion != selectedPosition) {
                    final int scrollY = savedScrollY;
                    scrollViewFinal.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollViewFinal.scrollTo(0, scrollY);
                        }
                    });
                }
                needsScroll = false;
            }
            if (newPosistion != selectedPosition) {
                selectedPosition = newPosistion;

                GregorianCalendar currentDay;
                try {
                    currentDay = ((CalendarMainActivity) getActivity()).getCurrentDay();
                } catch (Exception e) {
                    currentDay = new GregorianCalendar();
                }
                // Moves the day by the month difference, e.g. 15 Jan 2024 (24289) on page 24291
                // adds 2 months to give 15 Mar 2024; Calendar.add clamps the day, so 31 Jan plus
                // one month gives 29 Feb 2024.
                currentDay.add(GregorianCalendar.MONTH, selectedPosition - positionOfMonth(currentDay));

                observer.setCurrentDay(currentDay);
            }

            // Runs even when the position did not change, so every selection resets the title.
            updateTitle();
        }
    }
}
