/*
 * Builds the pages of a swipeable month calendar, where each page is a six-week grid of 42 day
 * cells with optional week numbers and event bars drawn over the cells. getView finds the page's
 * first grid date from its position and fills in day numbers, colours and click handlers. After
 * the item container's first layout it starts a MonthLoader on the thread pool. The loader reads
 * events, splits them into six week rows and gives each a slot through layoutTasks, flagging days
 * that run out of slots. onPostExecute stores rows and flags in the page's ViewHolder and requests
 * layout, and the holder's layout listener then measures the cells and adds DayItemView bars built
 * by buildDayViews.
 */
package com.priralor.android.calendar.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.fragments.MonthViewFragment;
import com.priralor.android.calendar.fragments.WeekViewFragment;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.ObserverActivity;
import com.priralor.android.calendar.widget.DayItemView;
import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class MonthViewPagerAdapter extends RecyclingPagerAdapter {
	/**
	 * Number of pages the pager offers. Positions map to months through
	 * MonthViewFragment.positionOfMonth, so the page for the present month is whatever that method
	 * returns for it.
	 */
	private static final int pageCount = 25199;
	/**
	 * Prefix for the landscape scroll view's tag. The position is appended, giving tags such as
	 * "scrollView12", so a page's scroll view can be found by tag.
	 */
	public static final String SCROLLVIEW_TAG = "scrollView";

	private Fragment fragment;
	private FragmentActivity activity;
	private LayoutInflater inflater;
	private DBCalendarHelper dbHelper;
	private boolean isPortrait;
	private boolean showWeekNumbers;

	/**
	 * Volatile because MonthLoader reads it on a pool thread while notifyDataSetChanged may
	 * rewrite it on the main thread.
	 */
	private volatile boolean adjustTimeZones;

	/**
	 * One week-number view per grid row. Its length of 6 also sets how many week rows the loader
	 * lays out.
	 */
	public static final int[] titleRows = { R.id.month_week_number_0, R.id.month_week_number_1, R.id.month_week_number_2,
			R.id.month_week_number_3, R.id.month_week_number_4, R.id.month_week_number_5 };

	/**
	 * The 42 day cells in row-major order, so a cell's index is week*7+column; the overflow flag
	 * arrays use the same indexing.
	 */
	public static final int[] dayCells = { R.id.month_day_cell_0, R.id.month_day_cell_1, R.id.month_day_cell_2, R.id.month_day_cell_3, R.id.month_day_cell_4, R.id.month_day_cell_5,
			R.id.month_day_cell_6, R.id.month_day_cell_7, R.id.month_day_cell_8, R.id.month_day_cell_9, R.id.month_day_cell_10, R.id.month_day_cell_11, R.id.month_day_cell_12, R.id.month_day_cell_13, R.id.month_day_cell_14,
			R.id.month_day_cell_15, R.id.month_day_cell_16, R.id.month_day_cell_17, R.id.month_day_cell_18, R.id.month_day_cell_19, R.id.month_day_cell_20, R.id.month_day_cell_21, R.id.month_day_cell_22, R.id.month_day_cell_23,
			R.id.month_day_cell_24, R.id.month_day_cell_25, R.id.month_day_cell_26, R.id.month_day_cell_27, R.id.month_day_cell_28, R.id.month_day_cell_29, R.id.month_day_cell_30, R.id.month_day_cell_31, R.id.month_day_cell_32,
			R.id.month_day_cell_33, R.id.month_day_cell_34, R.id.month_day_cell_35, R.id.month_day_cell_36, R.id.month_day_cell_37, R.id.month_day_cell_38, R.id.month_day_cell_39, R.id.month_day_cell_40, R.id.month_day_cell_41 };

	/**
	 * A fixed 86,400,000 ms day, which is off by an hour across daylight-saving changes; the
	 * loader adds a DST offset to make up for this.
	 */
	public static final long dayLong = 24*60*60*1000;

	/**
	 * Orientation and preferences are read once here; notifyDataSetChanged re-reads the
	 * preferences but not the orientation.
	 */
	public MonthViewPagerAdapter(Fragment fragment) {
		super();
		this.fragment = fragment;
		this.activity = fragment.getActivity();

		inflater = LayoutInflater.from(activity);
		dbHelper = DBCalendarHelper.getInstance(activity);

		int orientation = activity.getResources().getConfiguration().orientation;
		isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

		SharedPreferences sharedPreferences = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
		showWeekNumbers = sharedPreferences.getBoolean(activity.getString(R.string.cl_pref_key_show_week_numbers), true);
		adjustTimeZones = sharedPreferences.getBoolean(activity.getString(R.string.show_declined_events), false);
	}

	/**
	 * Takes midnight on the first of the current month, shifts it by position minus that month's
	 * position, then rolls back to the start of its week. Example: if the current month is at
	 * position 100, position 101 gives the first of next month, moved back to the preceding first
	 * weekday, so the grid can open with days of the previous month.
	 */
	public static GregorianCalendar firstDate(Context context, int position) {
		Calendar now = GregorianCalendar.getInstance();
		GregorianCalendar start = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1, 0, 0, 0);
		int tmp = MonthViewFragment.positionOfMonth(start);

		start.add(Calendar.MONTH, position-tmp);
		WeekViewFragment.roolBackToFirstDayOfWeek(context, start);

		return start;
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged
		// rebuilds all visible pages with fresh preferences.
		return POSITION_NONE;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		GregorianCalendar date = firstDate(activity, position);
		final GregorianCalendar monthStart = (GregorianCalendar) date.clone();
		final GregorianCalendar monthEnd = (GregorianCalendar) date.clone();
		// Exclusive end of the grid, 42 days after its first date; together with monthStart it
		// bounds the event query.
		monthEnd.add(Calendar.DAY_OF_YEAR, 6*7);

		final ViewHolder current;
		// The week-start layout is chosen only at inflate time, so a recycled view keeps the
		// layout picked when it was created.
		if (view == null) {
			if(CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY){
				view = inflater.inflate(R.layout.month_page_monday_first, parent, false);
			}else{
				view = inflater.inflate(R.layout.month_page_sunday_first, parent, false);
			}

			SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
			boolean loggedInGoogleOrCloud = EPIMApplication.isLoggedCloud(view.getContext()) ||
					EPIMApplication.isLoggedGoogle(view.getContext());

			// Pull-to-refresh is enabled only while logged in to cloud or Google sync. The
			// recycled branch checks this again because the login state may have changed.
			swipeRefreshLayout.setEnabled(loggedInGoogleOrCloud);
			swipeRefreshLayout.setOnRefreshListener(() -> refreshContent(swipeRefreshLayout));

			current = new ViewHolder(view);
			view.setTag(current);

			if (!isPortrait) {
				current.scrollView = view.findViewById(R.id.month_scroll_view);
				if (current.scrollView != null) {
					current.scrollView.setTag(SCROLLVIEW_TAG + position);
				}
			}

		} else {
			current = (ViewHolder) view.getTag();
			SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
			boolean loggedInGoogleOrCloud = EPIMApplication.isLoggedCloud(view.getContext()) ||
					EPIMApplication.isLoggedGoogle(view.getContext());

			swipeRefreshLayout.setEnabled(loggedInGoogleOrCloud);

			// A reused page may still be loading its previous month. Cancelling stops a stale
			// result from reaching the holder, because a cancelled AsyncTask skips onPostExecute.
			if (current.loader != null && !current.loader.isCancelled()) {
				if (current.loader.cancel(true)) {
					String message = "task " + position + " canceled !";
				}
			}
			// Old bars are removed and rows is cleared so the layout listener does nothing until
			// the new month's data arrives.
			current.container.removeAllViews();
			current.laidOut = false;
			current.rows = null;
		}

		View firstColumn = view.findViewById(R.id.month_first_column);
		firstColumn.setVisibility(showWeekNumbers? View.VISIBLE : View.GONE);

		// week titles
		View weeks_column = view.findViewById(R.id.month_weeks_column);
		weeks_column.setVisibility(showWeekNumbers? View.VISIBLE : View.GONE);

		GregorianCalendar weekStart = (GregorianCalendar) monthStart.clone();

		// A first week needing at least four days gives ISO-style week numbers, counted from the
		// same calendar the grid starts on.
		weekStart.setMinimalDaysInFirstWeek(4);
		weekStart.add(Calendar.MINUTE, 1);
		for(int i=0; i<titleRows.length; i++) {
			current.titleViews[i].setText("" + (weekStart.get(Calendar.WEEK_OF_YEAR)));
			weekStart.add(Calendar.WEEK_OF_YEAR, 1);
		}

		GregorianCalendar today = new GregorianCalendar();
		GregorianCalendar cal = (GregorianCalendar) monthStart.clone();
		// cal steps one day per cell from one minute after the grid's first midnight, and each
		// cell reads its day-of-month from it.
		cal.add(Calendar.MINUTE, 1);
		for(int i=0; i<dayCells.length; i++) {
			current.dayViews[i].setText("" + cal.get(Calendar.DAY_OF_MONTH));

			Context context = fragment.getContext();
			// Resolves four theme values per cell, recycled at the end of the iteration. Index 3
			// is the weekday text colour, 1 today's background, 2 the out-of-month background and
			// 0 the in-month background.
			TypedArray ta = context.getTheme().obtainStyledAttributes(new int[] {
					2130968810,
					2130968816,
					2130968811,
					2130968805
			});
			// Saturday and Sunday get the weekend colour whichever day the week starts on.
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY){
				(current.dayViews[i]).setTextColor(ContextCompat.getColor(activity, R.color.month_weekend_day_text));
			}else{
				(current.dayViews[i]).setTextColor(ta.getColor(3, Color.BLACK));
			}

			// Padding is saved before the background changes and restored after it, because
			// setting a background drawable can replace the view's padding with the drawable's
			// own.
			int paddingBottom = (current.dayViews[i]).getPaddingBottom();
			int paddingTop = (current.dayViews[i]).getPaddingTop();
			int paddingRight = (current.dayViews[i]).getPaddingRight();
			int paddingLeft = (current.dayViews[i]).getPaddingLeft();
			if (EEvent.isOneday(cal, today)) {
				// it's today
				Drawable drawable = ta.getDrawable(1);
				current.dayViews[i].setBackgroundDrawable(drawable);
			}else{
				// A cell belongs to another month when its month position differs from this page's
				// position, for example the leading days of the previous month.
				int monthPosition = MonthViewFragment.positionOfMonth(cal);
				if(position != monthPosition){
					current.dayViews[i].setBackgroundDrawable(ta.getDrawable(2));

				}else{
					current.dayViews[i].setBackgroundDrawable(ta.getDrawable(0));

				}
			}

			ta.recycle();
			current.dayViews[i].setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			// The tag holds the cell's date with the extra minute removed and the current hour
			// copied in. Example: at 14:35 each cell stores its date at 14:00. Click resets the
			// hour to 0; long click uses the value as the new event's start.
			GregorianCalendar longClickCalendar = (GregorianCalendar) cal.clone();
			longClickCalendar.add(Calendar.MINUTE, -1);
			longClickCalendar.set(Calendar.HOUR_OF_DAY, today.get(Calendar.HOUR_OF_DAY));
			(current.dayViews[i]).setTag(longClickCalendar.getTimeInMillis());
			(current.dayViews[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The hosting activity must implement ObserverActivity, or this cast fails on
					// click.
					ObserverActivity observer = (ObserverActivity) activity;
					GregorianCalendar calendar = new GregorianCalendar();
					calendar.setTimeInMillis((long) v.getTag());
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					observer.setCurrentDay(calendar);
					observer.setCurrentTabByTag("day_fragment", true);
				}
			});

			(current.dayViews[i]).setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Intent intent = new Intent(activity, EventEditActivity.class);
					intent.putExtra("operation", "add_task");
					intent.putExtra("hour_start_time", (long) v.getTag());
					activity.startActivityForResult(intent, 0);
					return true;
				}
			});

			cal.add(Calendar.DAY_OF_YEAR, 1);
		}

		final GregorianCalendar finalStart = monthStart;
		final GregorianCalendar finalEnd = monthEnd;
		// Loading waits for the container's first global layout, and the listener removes itself
		// so it runs once per bind. The holder is registered as layout-change listener before the
		// loader runs, so the requestLayout in onPostExecute reaches it.
		current.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LoadRange loadRange = new LoadRange(finalStart, finalEnd, current);

				MonthLoader loader = new MonthLoader();
				current.loader = loader;

				current.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				current.container.addOnLayoutChangeListener(current);
				loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, loadRange);
			}
		});

		return view;
	}

	private void refreshContent(SwipeRefreshLayout swipeRefreshLayout) {
		// Only broadcasts the change; the spinner is stopped at once rather than when content
		// reloads.
		activity.sendBroadcast(new Intent("calendar_content_changed"));
		swipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void notifyDataSetChanged() {
		// Preferences are re-read before super so the pages rebuilt through POSITION_NONE use the
		// new values.
		SharedPreferences sharedPreferences = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
		showWeekNumbers = sharedPreferences.getBoolean(activity.getString(R.string.cl_pref_key_show_week_numbers), true);
		adjustTimeZones = sharedPreferences.getBoolean(activity.getString(R.string.show_declined_events), false);
		super.notifyDataSetChanged();
	}

	@Override
	public void recycleView(View view) {
		if (view != null) {
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			for(int i=0; i<dayCells.length; i++) {
				viewHolder.dayViews[i].setOnClickListener(null);
				viewHolder.dayViews[i].setOnLongClickListener(null);
			}
			viewHolder.container.removeOnLayoutChangeListener(viewHolder);
		}
	}

	/**
	 * Per-page view cache and page state. rows and dayOverflow are written by
	 * MonthLoader.onPostExecute on the main thread, and the holder's own layout callback turns
	 * them into bars.
	 */
	private class ViewHolder implements View.OnLayoutChangeListener {
		public ArrayList<List<TaskSpan>> rows;
		ScrollView scrollView;
		MonthLoader loader;
		boolean[] dayOverflow;
		final RelativeLayout container;
		final TextView[] titleViews = new TextView[titleRows.length];
		final TextView[] dayViews = new TextView[dayCells.length];
		/**
		 * lastHeight and laidOut together let repeated layouts at the same height skip rebuilding
		 * bars once they are placed.
		 */
		public int lastHeight = 0;
		private int[] widths = null;
		private int[] heights = null;
		public boolean laidOut;

		public ViewHolder(View content) {
			for(int i=0; i<titleViews.length; i++) {
				titleViews[i] = content.findViewById(titleRows[i]);
			}
			for(int i=0; i<dayViews.length; i++) {
				dayViews[i] = content.findViewById(dayCells[i]);
			}
			container = content.findViewById(R.id.month_items_container);
			laidOut = false;
		}

		@Override
		public synchronized void onLayoutChange(final View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

			// Skips work when the height is unchanged and bars are already placed. A null rows
			// means data for this bind has not arrived yet.
			if (lastHeight == container.getHeight() && laidOut) return;
			if (rows == null) return;

			lastHeight = container.getHeight();

			if (widths == null || heights == null) {
				widths = new int[7];
				heights = new int[6];
			}

			// Column widths come from the first row's seven cells and row heights from the first
			// cell of each row (indices 0, 7, ..., 35), so every cell in a column or row is taken
			// to match.
			for(int i=0; i<widths.length; i++) {
				widths[i] = dayViews[i].getWidth();
			}

			for(int i=0; i<heights.length; i++) {
				heights[i] = dayViews[i*7].getHeight();
			}

			final ArrayList<DayItemView> dayItems = new ArrayList<DayItemView>();
			for(int i=0; i<6; i++) {
				List<TaskSpan> row = rows.get(i);
				dayItems.addAll(buildDayViews(row, i, heights, widths));
			}

			// With no items, laidOut stays false and padding is left as it was; overflow markers
			// are cleared.
			if (dayItems.size() == 0) {
				// Only cells that still show a marker are cleared: clearing asks for another
				// layout, which would call this listener again.
				for(int i=0; i<dayCells.length; i++) {
					if (dayViews[i].getCompoundDrawables()[0] != null) {
						dayViews[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
				return;
			}

			laidOut = true;

			// A 14dp strip at the top of each cell holds the day number and overflow marker; bars
			// start one pixel below it.
			float overflowMarkerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, MonthViewPagerAdapter.this.fragment.getResources().getDisplayMetrics());

			for(int i=0; i<dayCells.length; i++) {
				// The bottom padding is the cell height minus the strip, which pushes the number
				// into the strip. Example: a 100px cell at density 3 gets 100-42=58px bottom
				// padding.
				dayViews[i].setPadding(3, 0, dayViews[i].getPaddingRight(), dayViews[i].getHeight()-(int)overflowMarkerHeight);
				if (dayOverflow[i]) {
					dayViews[i].setCompoundDrawablesWithIntrinsicBounds(R.drawable.month_day_overflow_marker, 0, 0, 0);
				} else {
					dayViews[i].setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}

			// Bars are added in a posted runnable, after the current layout pass, rather than
			// changing the view hierarchy inside onLayoutChange.
			v.post(new Runnable() {
				@Override
				public void run() {

					container.removeAllViews();

					Configuration configuration = MonthViewPagerAdapter.this.activity.getResources().getConfiguration();
					for(int i=0; i<dayItems.size(); i++) {
						DayItemView dayItem = dayItems.get(i);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dayItem.getViewWidth(), dayItem.getViewHeight());
						// Under a right-to-left layout the computed left offset is used as the
						// right margin, mirroring the bars.
						if(configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
							params.setMargins(0, dayItem.getViewMarginTop() + (int) overflowMarkerHeight + 1, dayItem.getViewMarginLeft(), 0);
						} else {
							params.setMargins(dayItem.getViewMarginLeft(), dayItem.getViewMarginTop() + (int) overflowMarkerHeight + 1, 0, 0);
						}
						container.addView(dayItem, params);
					}
				}
			});
		};
	}


	/** tasks for one week */
	private class TaskSpan  {
		TaskEvent task;
		int firstColumn;
		int lastColumn;
		float span;
		int slot;

		/**
		 * For all-day tasks this finds the first and last columns, 0..6, within the week starting
		 * at rowStart. For timed tasks columns and span are -1, and layoutTasks sets them for each
		 * day. slot stays -1 until a free slot is found.
		 */
		public TaskSpan(TaskEvent task, GregorianCalendar rowStart) {
			super();
			GregorianCalendar start = (GregorianCalendar) rowStart.clone();
			GregorianCalendar end = (GregorianCalendar) rowStart.clone();
			end.add(Calendar.DAY_OF_YEAR, 6);
			this.task = task;
			if(task.allDay){
				GregorianCalendar temp = new GregorianCalendar();
				temp.setTimeInMillis(task.start);
				WeekViewFragment.correctWeekNumber(temp);

				GregorianCalendar endDate = new GregorianCalendar();
				endDate.setTimeInMillis(task.end);
				WeekViewFragment.correctWeekNumber(endDate);

				if(CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY){
					temp.setFirstDayOfWeek(Calendar.MONDAY);
					temp.add(GregorianCalendar.MILLISECOND, 1);

					endDate.setFirstDayOfWeek(Calendar.MONDAY);
					endDate.add(GregorianCalendar.MILLISECOND, 1);

					start.setFirstDayOfWeek(Calendar.MONDAY);
					start.add(GregorianCalendar.MILLISECOND, 1);

					end.setFirstDayOfWeek(Calendar.MONDAY);
					end.add(GregorianCalendar.MILLISECOND, 1);

					// DAY_OF_WEEK runs Sunday=1..Saturday=7, so minus 2 gives Monday 0 to Saturday
					// 5, and Sunday's -1 becomes column 6.
					firstColumn = temp.get(GregorianCalendar.DAY_OF_WEEK) - 2;
					lastColumn = endDate.get(GregorianCalendar.DAY_OF_WEEK) - 2;
					if (firstColumn < 0) firstColumn = 6;
					if (lastColumn < 0) lastColumn = 6;
				}else{
					temp.setFirstDayOfWeek(Calendar.SUNDAY);
					temp.add(GregorianCalendar.MILLISECOND, 1);

					endDate.setFirstDayOfWeek(Calendar.SUNDAY);
					endDate.add(GregorianCalendar.MILLISECOND, 1);

					start.setFirstDayOfWeek(Calendar.SUNDAY);
					start.add(GregorianCalendar.MILLISECOND, 1);

					end.setFirstDayOfWeek(Calendar.SUNDAY);
					end.add(GregorianCalendar.MILLISECOND, 1);

					// With Sunday first, minus 1 maps Sunday..Saturday straight to columns 0..6.
					firstColumn = temp.get(Calendar.DAY_OF_WEEK) - 1;
					lastColumn = endDate.get(Calendar.DAY_OF_WEEK) - 1;
				}



				// A task that began in an earlier week or year starts at column 0 of this row, and
				// one ending in a later week or year runs to column 6. Example, Monday first: a
				// task from last Thursday to this Tuesday covers columns 0..1.
				if(temp.get(GregorianCalendar.WEEK_OF_YEAR) < start.get(GregorianCalendar.WEEK_OF_YEAR) ||
						temp.get(GregorianCalendar.YEAR) < start.get(GregorianCalendar.YEAR)){
					firstColumn = 0;
				}
				if(endDate.get(GregorianCalendar.WEEK_OF_YEAR) > end.get(GregorianCalendar.WEEK_OF_YEAR) ||
						endDate.get(GregorianCalendar.YEAR) > end.get(GregorianCalendar.YEAR)){
					lastColumn = 6;
				}
				// span counts columns inclusively: columns 2..4 give 3.
				if(firstColumn < 7 && lastColumn > -1) {
					span = lastColumn + 1 - firstColumn;
				} else {
					span = 0;
					firstColumn = 1;
					lastColumn = 0;
				}

			}else{
				firstColumn = -1;
				lastColumn = -1;
				span = -1;
			}
			slot = -1;
		}
	}



	/** common information about tasks */
	private class TaskEvent {
		boolean allDay;
		boolean todo;
		boolean completed;
		int color;
		String categoryName;
		boolean readOnly;

		long start;
		long end;

		/**
		 * A null colour, for an event whose category is not in the loader's map, becomes 0, which
		 * buildDayViews replaces with a theme default. A null read-only flag becomes false.
		 */
		public TaskEvent(long start, long end, boolean allDay, boolean todo, boolean completed, Integer color, String categoryName, Boolean readOnly) {
			this.start = start;
			this.end = end;
			this.allDay = allDay;
			this.todo = todo;
			this.completed = completed;
			this.color = color != null? color: 0;
			this.categoryName = categoryName;
			this.readOnly = readOnly != null ? readOnly : false;
		}
	}

	/**
	 * Result handed from the loader to the main thread: six lists of spans, one per week row, and
	 * 42 overflow flags indexed like dayCells.
	 */
	class MonthData {
		boolean[] overflowDays;
		ArrayList<List<TaskSpan>> rows = new ArrayList<>(7);
	}


	/** sort tasks into rows and find free slots for each of them */
	private List<TaskSpan> layoutTasks(List<TaskEvent> tasks, GregorianCalendar rowStart, int week, boolean[] overflowDays) {
		// Sorts the week's list in place: earlier start first; at equal starts, timed before
		// all-day; then later end, that is longer, first. Earlier and longer items thus claim
		// lower slots.
		Collections.sort(tasks, new Comparator<TaskEvent>() {
			@Override
			public int compare(TaskEvent a, TaskEvent b) {
				if (a.start < b.start) {
					return -1;
				} else if (a.start > b.start) {
					return 1;
				} else if (a.allDay && !b.allDay) {
					return 1;
				} else if (!a.allDay && b.allDay) {
					return -1;
				} else if (a.end > b.end) {
					return -1;
				} else if (a.end < b.end) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		List<TaskSpan> all = new ArrayList<TaskSpan>();
		// Occupancy per column: 7 days by MAX_EVENTS_IN_DAY slots, with 1 marking a taken slot.
		byte[][] rows = new byte[7][MAX_EVENTS_IN_DAY];
		for(int i=0; i<tasks.size(); i++) {
			TaskEvent task = tasks.get(i);

			if(task.allDay) {
				TaskSpan taskSpan = new TaskSpan(task, rowStart);
				// An all-day span takes the first slot free in its starting column and reserves
				// that slot through its last column.
				int startColumn = Math.min(rows.length - 1, taskSpan.firstColumn);
				int slot = findFreeSlot(rows[startColumn]);
				if(slot >= 0) {
					taskSpan.slot = slot;
					for(int j=startColumn; j<=taskSpan.lastColumn; j++) {
						rows[j][slot] = 1;
					}
					all.add(taskSpan);
				} else {
					// With no free slot the task is not drawn for this week and its start day,
					// index week*7+column, gets the overflow marker.
					overflowDays[week*7+startColumn] = true;
				}
			} else {
				GregorianCalendar cal = (GregorianCalendar) rowStart.clone();

				// Timed tasks are placed by whole days from the row start. One second is taken off
				// the end so an event ending exactly at midnight stays on its own day. Example:
				// 10:00 to the next midnight on day 2 gives columns 2..2. The start is clamped to
				// 0 and the end to 6 and to no less than the start.
				int startColumn = (int) ((task.start - cal.getTimeInMillis()) / MonthViewPagerAdapter.dayLong);
				startColumn = Math.max(0, startColumn);
				int endColumn = (int) ((task.end - cal.getTimeInMillis() - 1000) / MonthViewPagerAdapter.dayLong);
				endColumn = Math.min(6,endColumn);
				endColumn = Math.min(rows.length - 1, Math.max(startColumn, endColumn));

				// A timed event spanning several days gets a separate one-column span per day,
				// each claiming its own slot or flagging overflow.
				while(startColumn <= endColumn) {
					new GregorianCalendar().setTimeInMillis(task.start);
					new GregorianCalendar().setTimeInMillis(task.end);

					TaskSpan taskSpan = new TaskSpan(task, rowStart);
					taskSpan.firstColumn  = startColumn;
					taskSpan.lastColumn = startColumn;
					taskSpan.span = 1;

					int slot = findFreeSlot(rows[startColumn]);
					if(slot >= 0) {
						taskSpan.slot = slot;
						rows[startColumn][slot] = 1;
						all.add(taskSpan);
					} else {
						overflowDays[week*7+startColumn] = true;
					}

					startColumn++;
				}
			}
		}

		return all;
	}

	private ArrayList<DayItemView> buildDayViews(List<TaskSpan> row, int week, int[] rowHeights, int[] columnWidths) {
		ArrayList<DayItemView> dayItems = new ArrayList<DayItemView>(row.size());
		for(int i=0; i<row.size(); i++) {
			TaskEvent taskEvent = row.get(i).task;
			int color;
			int textColor;

			color = taskEvent.color;
			// Colour 0 means no category colour: white on the light theme, light grey otherwise.
			if (color == 0) {
				if (ThemeManager.getTheme() == ThemeManager.Theme.LIGHT) {
					color = Color.WHITE;
				} else {
					color = Color.parseColor("#cdcdcd");
				}
			}

			textColor = Color.WHITE;
			// Luminance with Rec. 709 weights; 128 or more selects dark text. Example: pure yellow
			// gives about 237 and dark text, pure blue about 18 and white.
			double bright = 0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color);

			if (bright >= 128) textColor = ContextCompat.getColor(activity, R.color.text_on_light_background);

			if (taskEvent.allDay) {
				// The lightened colour, with saturation divided by 1.5 and value raised by half of
				// 1 minus the new saturation, is used only to choose the text colour; the bar
				// itself receives the original colour. Example: s=0.9, v=0.8 become s=0.6, v=1.0.
				float[] hsv = new float[3];
				Color.colorToHSV(color, hsv);
				hsv[1] /= 1.5f;
				hsv[2] += (1 - hsv[1]) / 2;
				int newColor = Color.HSVToColor(hsv);

				textColor = Color.WHITE;
				bright = 0.213 * Color.red(newColor) + 0.715 * Color.green(newColor) + 0.072 * Color.blue(newColor);
				if (bright >= 128) textColor = ContextCompat.getColor(activity, R.color.text_on_light_background);
			}

			TextView eventNameText = new TextView(activity);

			eventNameText.setTextColor(textColor);

			// The label shows the categoryName field, which the loader fills from the subject
			// column. A read-only item with no text shows a placeholder instead.
			if(TextUtils.isEmpty(taskEvent.categoryName) && taskEvent.readOnly) {
				eventNameText.setText(fragment.getString(R.string.month_read_only_event_subject));
			}else {
				eventNameText.setText(taskEvent.categoryName);
			}

			if (taskEvent.todo) {
				// Completed items are struck through in grey, with a lighter grey on dark bars.
				if(taskEvent.completed) {
					bright = 0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color);

					int colorText;
					if(bright < 128) colorText = Color.GRAY;
					else colorText = activity.getResources().getColor(android.R.color.darker_gray);
					eventNameText.setPaintFlags(eventNameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					eventNameText.setTextColor(colorText);
				} else if (taskEvent.end > 0) {
					GregorianCalendar time = new GregorianCalendar();
					time.setTimeInMillis(row.get(i).task.end);
					if(row.get(i).task.allDay) time.add(Calendar.DAY_OF_MONTH, 1);
					time.add(Calendar.MINUTE, 1);
					Date date = time.getTime();
					if (!date.after(new Date())) {
						eventNameText.setTextColor(activity.getColor(R.color.past_item_text));
					}

				}
			} else {
				if(taskEvent.completed) {
					bright = 0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color);

					int colorText;
					if(bright < 128) colorText = Color.GRAY;
					else colorText = activity.getResources().getColor(android.R.color.darker_gray);
					eventNameText.setPaintFlags(eventNameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					eventNameText.setTextColor(colorText);
				}
			}

			DayItemView dayItem = new DayItemView(activity, row.get(i).firstColumn, row.get(i).slot, row.get(i).span, rowHeights, columnWidths, week, color, row.get(i).task.allDay);

			// All-day bars with a real colour get 7dp of leading padding, all others 2dp.
			int textPadding = taskEvent.allDay && color != Color.WHITE?
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, activity.getResources().getDisplayMetrics()):
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, activity.getResources().getDisplayMetrics());

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// Negative vertical padding of 15% of the bar height keeps text from clipping in thin
			// bars. The text size is 46% of the bar height, capped at 11.
			eventNameText.setPadding(textPadding, (int) (dayItem.getViewHeight()*-0.15), 2, (int) (dayItem.getViewHeight()*-0.15));
			eventNameText.setSingleLine(true);
			eventNameText.setGravity(Gravity.CENTER_VERTICAL);
			eventNameText.setTextSize(Math.min(dayItem.getViewHeight()*0.46f, 11));
			dayItem.addView(eventNameText, 0, params);

			dayItems.add(dayItem);
		}
		return dayItems;
	}

	/** find first free slot in given row */
	private int findFreeSlot(byte[] row) {
		// Returns the first free index, or -1 when all MAX_EVENTS_IN_DAY slots are taken.
		for(int i=0; i<row.length; i++) {
			if(row[i] == 0) return i;
		}
		return -1;
	}

	class MonthLoader extends AsyncTask<LoadRange, Void, MonthData> {
		ViewHolder holder;

		@Override
		protected MonthData doInBackground(LoadRange... param) {

			MonthData result = new MonthData();
			final GregorianCalendar start = param[0].from;
			final GregorianCalendar end = param[0].to;
			holder = param[0].holder;

			List<Category> categoryList = DBEpimHelper.getInstance(activity).getCategoryRepository().get(
					new CategoryDeleted(false));
			// Colour and read-only lookups by category id. The cursor's int id is widened to long
			// on lookup, and ids not found return null.
			LongSparseArray<Integer> categoryColors = new LongSparseArray<>();
			LongSparseArray<Boolean> readOnlyCategories = new LongSparseArray<>();
			for(int i=0; i<categoryList.size(); i++) {
				categoryColors.put(categoryList.get(i).getId(), categoryList.get(i).getColor());
				readOnlyCategories.put(categoryList.get(i).getId(), categoryList.get(i).isReadOnly());
			}

			Cursor cursor = dbHelper.getTasksCursorForMonth(start, end, true,
					CalendarPreferenceFragment.showCompleted(MonthViewPagerAdapter.this.activity),
					adjustTimeZones);
			int startIndex = cursor.getColumnIndex("time_start");
			int endIndex = cursor.getColumnIndex("time_end");
			int allDayIndex = cursor.getColumnIndex("is_all_day");
			int todoIndex = cursor.getColumnIndex("todo_id");
			int completionIndex = cursor.getColumnIndex("completion");
			int colorIndex = cursor.getColumnIndex("category_id");
			int timeZoneIndex = cursor.getColumnIndex("event_timezone");
			int subjectIndex = cursor.getColumnIndex("subject");

			ArrayList<TaskEvent> weekZero = new ArrayList<>();
			ArrayList<TaskEvent> weekOne = new ArrayList<>();
			ArrayList<TaskEvent> weekTwo = new ArrayList<>();
			ArrayList<TaskEvent> weekThree = new ArrayList<>();
			ArrayList<TaskEvent> weekFour = new ArrayList<>();
			ArrayList<TaskEvent> weekFive = new ArrayList<>();

			List<List<TaskEvent>> monthData = new ArrayList<>(6);
			monthData.add(weekZero);
			monthData.add(weekOne);
			monthData.add(weekTwo);
			monthData.add(weekThree);
			monthData.add(weekFour);
			monthData.add(weekFive);

			long startInMillis = start.getTimeInMillis();
			GregorianCalendar calendar = new GregorianCalendar();
			if(cursor.moveToFirst()) {
				do {
					int eventCategoryId = cursor.getInt(colorIndex);
					String eventTimeZone = cursor.getString(timeZoneIndex);
					long startTime = cursor.getLong(startIndex);
					long endTime = cursor.getLong(endIndex);
					boolean isAllDay = cursor.getInt(allDayIndex) == 1;

					long startShift = 0;
					long endShift = 0;
					// All-day events with a stored zone are always shifted, timed ones only when
					// adjustTimeZones is set. The shift is the event zone's offset minus the
					// device's at that instant. Example: event zone UTC+2 and device UTC+0 add two
					// hours.
					if (!TextUtils.isEmpty(eventTimeZone) &&
							(isAllDay || MonthViewPagerAdapter.this.adjustTimeZones)) {

						TimeZone ownZone = TimeZone.getDefault();
						TimeZone eventZone = TimeZone.getTimeZone(eventTimeZone);
						startShift = eventZone.getOffset(startTime) - ownZone.getOffset(startTime);
						endShift = eventZone.getOffset(endTime) - ownZone.getOffset(endTime);
					}

					TaskEvent task = new TaskEvent(
							startTime + startShift,
							endTime + endShift,
							cursor.getInt(allDayIndex) == 1,
							cursor.getInt(todoIndex) > 0,
							cursor.getInt(completionIndex) >= 100,
							categoryColors.get(eventCategoryId),
							cursor.getString(subjectIndex),
							readOnlyCategories.get(eventCategoryId));

					Category category = null;
					for(int i=0; i<categoryList.size(); i++) {
						if(categoryList.get(i).getId() == eventCategoryId) {
							category = categoryList.get(i);
							break;
						}
					}
					// Tasks in a category with calendar visibility off are skipped; tasks whose
					// category is unknown are shown.
					if(category == null || category.getCalendarTaskVisibility()) {

						calendar.setTimeInMillis(task.start);
						// True only when the start falls at 00:00, the shape of an all-day event;
						// such events use exact day arithmetic below.
						boolean oneDayAllDay = (calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE)) == 0;

						int offset = 0;

						TimeZone timeZone = start.getTimeZone();

						// When the grid start and the task lie on opposite sides of a DST change,
						// the saving is added or removed so that division by the fixed dayLong
						// lands on the right day.
						boolean startDaylight = timeZone.inDaylightTime(start.getTime());
						boolean taskDaylight = timeZone.inDaylightTime(calendar.getTime());
						if (startDaylight != taskDaylight) {
							if (startDaylight) offset = timeZone.getDSTSavings() * -1;
							else offset = timeZone.getDSTSavings();
						}

						// Day index from the grid start. A midnight all-day event uses
						// ceil(diff/day). Others use ceil((diff-1s)/day - 1). Example: 10:00 on
						// day 3 gives ceil(3.42-1)=3; exactly midnight starting day 3 gives
						// ceil(3-1s/day-1)=2.
						int startDay = (int) Math.ceil((((task.start - startInMillis) + offset) - (task.allDay && oneDayAllDay? 0: 1000)) / (double) dayLong - (task.allDay && oneDayAllDay? 0: 1));
						int endDay = (int) Math.ceil((((task.end - startInMillis) + offset) - (task.allDay && oneDayAllDay? 0: 1000)) / (double) dayLong - (task.allDay && oneDayAllDay? 0: 1));

						// Tasks ending before the grid are dropped.
						if(startDay < 0 && endDay < 0) continue;

						// Day indices become week rows, and the task joins each row it touches.
						// Example: days 5..9 give weeks 0 and 1. A start beyond week 5 leaves
						// endDay at 5, below startDay, so the loop adds nothing.
						startDay = startDay / 7;
						startDay = Math.max(0, startDay);
						endDay = endDay/7;
						endDay = Math.min(5, Math.max(startDay, endDay));
						for(int i = startDay; i <= endDay; i++) {
							if (i >= 0) {
								monthData.get(i).add(task);
							}
						}
					}

				} while(cursor.moveToNext());
			}
			cursor.close();

			SparseArray<List<TaskSpan>> array = new SparseArray<>(7);

			// Shared by all six layoutTasks calls, each writing only its own week's seven flags.
			boolean[] overflowDays = new boolean[42];
			GregorianCalendar rowStart = (GregorianCalendar) start.clone();
			// rowStart is a clone advanced one week per row. TaskSpan clones it again, so later
			// rows do not disturb earlier spans.
			for(int i=0; i<titleRows.length; i++) {
				array.put(i, layoutTasks(monthData.get(i), rowStart, i, overflowDays));
				rowStart.add(Calendar.WEEK_OF_YEAR, 1);
			}

			for(int i=0; i<6; i++) {
				result.rows.add(i, new ArrayList<TaskSpan>());
				result.rows.get(i).addAll(array.get(i));
			}

			result.overflowDays = overflowDays;
			return result;
		}

		@Override
		protected void onPostExecute(MonthData result) {
			super.onPostExecute(result);

			holder.rows = result.rows;
			holder.dayOverflow = result.overflowDays;
			holder.container.requestLayout();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Bundles the query range with the holder that will receive the result. from and to are the
	 * same calendar objects getView created.
	 */
	class LoadRange {
		public final GregorianCalendar from;
		public final GregorianCalendar to;
		public final ViewHolder holder;

		public LoadRange(GregorianCalendar from, GregorianCalendar to, ViewHolder holder) {
			this.from = from;
			this.to = to;
			this.holder = holder;
		}
	}

	/**
	 * Bar slots per day cell. A fifth item overlapping a day is not drawn and flags that day's
	 * overflow marker.
	 */
	public final static int MAX_EVENTS_IN_DAY = 4;
}
