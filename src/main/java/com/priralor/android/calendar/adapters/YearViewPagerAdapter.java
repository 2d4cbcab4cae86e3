/*
 * Builds one pager page per year showing twelve small month grids that mark days with events;
 * tapping a month switches to the month tab at that month. getView loads per-day flags for the
 * whole year from DBCalendarHelper, splits them month by month into 42-cell grids aligned to the
 * first-weekday setting, and hands them to each MonthView. The page position is used directly as
 * the year number. When the user is logged in to cloud or Google, pull to refresh broadcasts a
 * content-changed intent for listeners to reload.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.calendar.widget.MonthView;
import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class YearViewPagerAdapter extends RecyclingPagerAdapter {
    public final static int[] monthRes = {R.id.year_view_jan_month_view, R.id.year_view_feb_month_view, R.id.year_view_mar_month_view,
            R.id.year_view_apr_month_view, R.id.year_view_may_month_view, R.id.year_view_jun_month_view,
            R.id.year_view_jul_month_view, R.id.year_view_aug_month_view, R.id.year_view_sep_month_view,
            R.id.year_view_oct_month_view, R.id.year_view_nov_month_view, R.id.year_view_dec_month_view};

    public static final String SCROLLVIEW_TAG = "scrollView";
    /**
     * Page count; because the position is the year, the pages cover year numbers 0 through 2098.
     */
    private static final int YEAR_COUNT = 2099;

    private FragmentActivity activity;
    private LayoutInflater inflater;
    private View.OnTouchListener touchListener;
    /**
     * Read once in the constructor, so a later preference change is not seen by this adapter.
     */
    private boolean showTodos;

    public YearViewPagerAdapter(FragmentActivity context, View.OnTouchListener touchListener) {
        activity = context;
        inflater = LayoutInflater.from(context);
        this.touchListener = touchListener;
        SharedPreferences preferences = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        showTodos = preferences.getBoolean(activity.getString(R.string.cal_show_todos), false);
    }

    @Override
    public int getCount() {
        return YEAR_COUNT;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // fresh flags are loaded.
        return POSITION_NONE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(activity);
        // The flags are indexed by day of year from 0, and the month loop reads them through a
        // running offset.
        boolean[] flags = dbCalendarHelper.getFlagsForYear(position, true,
                CalendarPreferenceFragment.showCompleted(activity), showTodos);

        View rowView = inflater.inflate(R.layout.year_view_fragment_v11, container, false);
        SwipeRefreshLayout refreshLayout = rowView.findViewById(R.id.swipe_container);
        refreshLayout.setEnabled(EPIMApplication.isLoggedCloud(rowView.getContext()) ||
                EPIMApplication.isLoggedGoogle(rowView.getContext()));
        refreshLayout.setOnRefreshListener(() -> {
            notifyContentChanged(refreshLayout);
        });

        View vg = rowView.findViewById(R.id.scrollView);
        vg.setOnTouchListener(touchListener);

        YearViewHolder holder = new YearViewHolder(rowView);
        rowView.setTag(holder);

        int yearDayNumber = 0;
        for (int i = 0; i < monthRes.length; i++) {
            // Six weeks of seven cells, enough for any month whatever weekday it starts on.
            boolean[] monthFlags = new boolean[7 * 6];
            GregorianCalendar cal = new GregorianCalendar(position, i, 1);
            int firstDayOfMonth = cal.get(Calendar.DAY_OF_WEEK);

            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives the Sunday-first
            // column. A month starting on Wednesday (4) begins in cell 3, or in cell 2 after the
            // Monday-first shift, where Sunday wraps to cell 6.
            int firstCell = firstDayOfMonth - 1;
            if (CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY) {
                if (firstCell == 0) firstCell = 6;
                else firstCell--;
            }

            int daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int k = 0; k < daysInMonth; k++) {
                int number = k + firstCell;
                // Cells or day indexes outside their arrays are skipped rather than written,
                // leaving those cells unmarked.
                if (number >= monthFlags.length) continue;
                if (yearDayNumber + k >= flags.length ||
                        number < 0 || yearDayNumber + k < 0) continue;

                monthFlags[number] = flags[yearDayNumber + k];
            }
            // After January, February's days start at index 31 of the year's flags.
            yearDayNumber += daysInMonth;

            // rowView - is an inflated view
            holder.monthViews[i].setMonth(i, position);
            holder.monthViews[i].setEventsFlags(monthFlags);

            holder.monthViews[i].setOnTouchListener(touchListener);

            holder.monthViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObserverActivity a = (ObserverActivity) activity;
                    GregorianCalendar cur_cal = a.getCurrentDay();
                    MonthView monthView = (MonthView) v;
                    // The year and month of the tapped page are set, and the current day is kept
                    // within the new month. The activity must implement ObserverActivity.
                    int day = cur_cal.get(Calendar.DAY_OF_MONTH);
                    // Setting day 1 first keeps the month change from rolling over: moving Jan 31
                    // to February would otherwise land in March. The clamp then gives Feb 28 in a
                    // non-leap year.
                    cur_cal.set(Calendar.DAY_OF_MONTH, 1);
                    cur_cal.set(Calendar.YEAR, position);
                    cur_cal.set(Calendar.MONTH, monthView.getMonth());
                    cur_cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cur_cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
                    a.setCurrentDay(cur_cal);
                    a.setCurrentTabByTag("month_fragment", true);
                }
            });
        }
        return rowView;
    }

    private void notifyContentChanged(SwipeRefreshLayout refreshLayout) {
        // The refresh indicator is stopped right after sending, without waiting for any receiver
        // to finish.
        activity.sendBroadcast(new Intent("calendar_content_changed"));
        refreshLayout.setRefreshing(false);
    }

    private static class YearViewHolder {
        MonthView[] monthViews = new MonthView[monthRes.length];

        public YearViewHolder(View rowView) {
            for (int i = 0; i < monthRes.length; i++) {
                // Fills the month views in monthRes order, so index i is month i with January as
                // 0, matching the month index passed to setMonth.
                monthViews[i] = rowView.findViewById(monthRes[i]);
            }
        }
    }
}
