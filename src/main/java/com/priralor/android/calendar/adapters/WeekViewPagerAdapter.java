package com.priralor.android.calendar.adapters;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.calendar.TimePreference;
import com.priralor.android.calendar.activities.CalendarMainActivity;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.MoveTaskFromSeriesDialog;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.fragments.WeekViewFragment;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.widget.DayItemView;
import com.priralor.android.epim_lib.HideSpaceTransformationMethod;
import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.models.ETask;
import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class WeekViewPagerAdapter extends RecyclingPagerAdapter
{
    /**
     * Fixed page count reported by getCount; firstDate maps a position to a week by its distance
     * from WeekViewFragment.positionOfWeek, so this count bounds how far the pager can scroll.
     */
    private static final int pageCount = 109519;
    /**
     * One day as a fixed 86,400,000 ms, which fits in an int before widening to long. The
     * day-index formulas divide by it, so a week containing a 23- or 25-hour day needs the
     * changeDST corrections in doInBackground and layoutDaylongEvents.
     */
    private static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * Static, so each new adapter overwrites it for every instance; read by yForTime, the column
     * touch handler, buildHourRows and the time format in the move snackbar.
     */
    private static boolean is24Hour;
    /**
     * Values kept in seriesChoice. DIALOG_CANCELLED is also the start value for each drop, so a
     * repeating occurrence whose dialog is never answered is treated as cancelled when its
     * snackbar is dismissed.
     */
    private static final int DIALOG_CANCELLED = -1, NOT_REPEATING = 0, FROM_THIS_ON = 1, WHOLE_SERIES = 2;
    private FragmentActivity activity;
    private Fragment fragment;
    private LayoutInflater inflater;
    private DBCalendarHelper dbHelper;
    private boolean refreshPending;
    /**
     * Set in createDayItems to the DayItemView with the smallest top margin among the first
     * layouts built since the last getView; getView tags it with FIRST_EVENT_TAG and clears it.
     */
    private DayItemView firstEventView = null;
    private String[] dayNamesFull;
    /**
     * Static array filled by the constructor. Headers take index day directly when the week does
     * not start on Monday, and day + 1 with index 0 last when it does, so index 0 names the day
     * shown first in the non-Monday layout.
     */
    private static String[] dayNamesShort;

    public static final String FIRST_EVENT_TAG = "FirstEventOnRelativeLayout";

    private boolean showEventNotes;
    /**
     * When false, onPostExecute marks every hour from fromHour to toHour as used, so the
     * preference range is drawn in full; when true, only hours touched by timed events get rows.
     */
    private boolean hideEmptyHours;
    /**
     * Bounds of the preferred hour range, read once in the constructor; notifyDataSetChanged does
     * not re-read them. Each page holder copies them as its starting fromHour and toHour.
     */
    private int startHourPref;
    private int endHourPref;
    /**
     * Overwritten in the constructor and in notifyDataSetChanged through slotsForScale; the
     * possible results are 1, 2, 4, 6 or 12, and buildHourRows, yForTime and the drag math branch
     * on exactly these values.
     */
    private int slotsPerHour = 4; // number of slots per hour
    /**
     * Event ids removed from each query result in doInBackground; null means nothing is hidden.
     * Replaced by setHiddenId.
     */
    private List<Long> hiddenIds;
    /**
     * Static, so it is shared by all pages and adapters: set when a plain-text drag starts over a
     * day column, cleared on drops, and read by getView to show the drag bar on pages rebuilt
     * during a drag.
     */
    public static boolean sDragMode = false;
    /**
     * Start time of the pending new event, written on ACTION_UP in a day column and read when the
     * "+" button is clicked; the same object is stored as the button's tag.
     */
    public GregorianCalendar timeOfStartNewEvent;
    /**
     * The "+" button; each touch removes it from whatever column holds it before placing a new
     * one, so this adapter shows at most one at a time.
     */
    public Button addButton;
    /**
     * Duration in minutes of the pending event: 60 by default, and 120 / slotsPerHour (30, 20 or
     * 10) once slotsPerHour is at least 4.
     */
    private int newEventMinutes;

    private Snackbar snackbar;
    /**
     * Answer for the most recent drop, one of the four constants above; written by the series
     * dialog and the drop handler, read by the snackbar callback.
     */
    private int seriesChoice;
    /**
     * One-element holder owned by the previous drop's snackbar callback; the next drop freezes
     * seriesChoice into it before resetting seriesChoice.
     */
    private int[] lastMoveChoice;

    /**
     * Pixel sizes of 25 to 300 dp in steps of 25 dp, computed once from the display density;
     * buildHourRows uses them as hour heights and slot offsets.
     */
    private float dp25;
    private float dp50;
    private float dp75;
    private float dp100;
    private float dp125;
    private float dp150;
    private float dp175;
    private float dp200;
    private float dp225;
    private float dp250;
    private float dp275;
    private float dp300;

    private boolean showUntimedTasks;

    /**
     * Height of one hour in dp, 25 per slot, e.g. 4 slots give 100; the drag code multiplies it by
     * the pixel size of 1 dp to get pixels.
     */
    private int hourHeight;
    /**
     * Derived as hourHeight / 60, e.g. 100 / 60 ≈ 1.67 dp per minute.
     */
    private float pixelsPerMinute;
    /**
     * Size of one layout slot in pixels, 25 / 6 ≈ 4.17. EventLayout divides y positions by it,
     * onLayoutChange derives the slot count from it, and DayItemView receives it to turn slots
     * back into pixels; e.g. y = 100 px becomes slot 24.
     */
    public static final float ROUND = 25 / 6f;

    public static final String SCROLLVIEW_TAG = "scrollView_";

    /**
     * Seven view ids per row, indexed by column position; WeekPageHolder sizes its arrays from
     * these lengths and looks up the views in the same order, so all three must stay seven long
     * and aligned.
     */
    private static final int[] dayHeaderIds =
            { R.id.day0_header, R.id.day1_header, R.id.day2_header, R.id.day3_header, R.id.day4_header, R.id.day5_header,
                    R.id.day6_header };
    private static final int[] dayAllDayIds =
            { R.id.day0_block, R.id.day1_block, R.id.day2_block, R.id.day3_block, R.id.day4_block, R.id.day5_block,
                    R.id.day6_block };
    private static final int[] dayColumnIds =
            { R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5, R.id.day6 };

    /**
     * Needs the fragment attached, since it takes the activity from it. Reads display preferences,
     * the hour range and the time scale, and precomputes dp sizes before any page is built.
     */
    public WeekViewPagerAdapter(Fragment fragment)
    {
        // Resets the static drag flag so a drag left unfinished under an earlier adapter does not
        // show drag bars on the new pages.
        sDragMode = false;
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        inflater = LayoutInflater.from(activity);
        dbHelper = DBCalendarHelper.getInstance(activity);
        is24Hour = DateFormat.is24HourFormat(activity);
        refreshPending = false;

        // Settings come from the "calendar_preference" file; notifyDataSetChanged re-reads the
        // notes, empty-hour and scale settings from the same file, but not showUntimedTasks or the
        // hour range.
        SharedPreferences calendarSettings =
                activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        showUntimedTasks =
                calendarSettings.getBoolean(activity.getString(R.string.property_show_tasks_without_due_date), false);
        dayNamesShort = activity.getResources().getStringArray(R.array.week_days_short);
        dayNamesFull = activity.getResources().getStringArray(R.array.week_days);

        this.showEventNotes = calendarSettings.getBoolean(activity.getString(R.string.property_month_show_notes), true);
        this.hideEmptyHours = calendarSettings.getBoolean("cl_hide_empty_time_slot", false);
        // Both bounds come from one stored string read under the same key and split by
        // TimePreference.getFromHour and getToHour.
        this.startHourPref =
                TimePreference.getFromHour(calendarSettings.getString(activity.getString(R.string.property_display_from),
                        "0:23"));
        this.endHourPref =
                TimePreference.getToHour(calendarSettings.getString(activity.getString(R.string.property_display_from),
                        "0:23"));

        Resources r = fragment.getResources();

        this.dp25 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, r.getDisplayMetrics());
        this.dp50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
        this.dp75 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, r.getDisplayMetrics());
        this.dp100 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, r.getDisplayMetrics());
        this.dp125 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, r.getDisplayMetrics());
        this.dp150 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, r.getDisplayMetrics());
        this.dp175 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, r.getDisplayMetrics());
        this.dp200 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
        this.dp225 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225, r.getDisplayMetrics());
        this.dp250 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
        this.dp275 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, r.getDisplayMetrics());
        this.dp300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());

        // Stored scale index; the default 0 maps to one slot per hour. The three derived values
        // below must be recomputed together, because each depends on the one before.
        int scale = calendarSettings.getInt("cl_time_scale_week", 0);
        slotsPerHour = slotsForScale(scale);
        hourHeight = scaleToHeight(slotsPerHour);
        pixelsPerMinute = scaleToPixelsPerMinute(hourHeight);
    }

    /**
     * Maps the stored scale index to slots per hour: 0→1, 1→2, 3→6, 4→12, and any other value,
     * including 2 and unknown indices, →4.
     */
    private int slotsForScale(int scale)
    {
        int slots;
        switch (scale)
        {
            case 0:
                slots = 1;
                break;
            case 1:
                slots = 2;
                break;
            case 3:
                slots = 6;
                break;
            case 4:
                slots = 12;
                break;
            default:
                slots = 4;
                break;
        }
        return slots;
    }

    /**
     * Example: hourHeight 50 (two slots) gives 50 / 60 ≈ 0.83.
     */
    private float scaleToPixelsPerMinute(int hourHeight)
    {
        return hourHeight / 60f;
    }

    /**
     * 25 dp per slot, matching the dp25 row step in buildHourRows: 1→25, 2→50, 4→100, 6→150,
     * 12→300.
     */
    private int scaleToHeight(int slots)
    {

        return slots * 25;
    }

    /**
     * View references for one inflated event item, stored as that view's tag by createDayItems;
     * notes is filled only when showEventNotes picked the layout with notes.
     */
    class DayItemHolder
    {
        public ImageView icon;
        public TextView title;
        public HtmlTextView notes;
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    /**
     * Builds today's date at local midnight, lets WeekViewFragment move it back to the first day
     * of the week, then shifts by (position − positionOfWeek) × 7 days. Example: a position two
     * above the current week's gives a date 14 days after this week's first day. Static, so it
     * needs only a context.
     */
    public static GregorianCalendar firstDate(Context context, int position)
    {
        Calendar today = GregorianCalendar.getInstance();
        GregorianCalendar date = new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH),
                today.get(GregorianCalendar.DAY_OF_MONTH));

        WeekViewFragment.roolBackToFirstDayOfWeek(context, date);

        // go to the calculated day
        date.add(GregorianCalendar.DAY_OF_MONTH, (position - WeekViewFragment.positionOfWeek(context, date)) * 7);
        return date;

    }

    /**
     * Returning POSITION_NONE makes the pager treat every page as stale, so each
     * notifyDataSetChanged rebuilds all pages and reloads their events.
     */
    @Override
    public int getItemPosition(@NonNull Object object)
    {
        return POSITION_NONE;
    }

    /**
     * Computes the week, creates or reuses the page view, fills headers, wires column touches and
     * marks today; loading waits for the global layout listener at the end so event placement can
     * use measured label positions.
     */
    @Override
    public View getView(final int position, View view, ViewGroup container)
    {
        GregorianCalendar start = firstDate(activity, position);
        // The end is exclusive: the first day plus seven days, passed to the load as the query's
        // upper bound.
        GregorianCalendar end = (GregorianCalendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 7);
        // Final copies captured by the layout listener below as the load range.
        final GregorianCalendar start1 = start;
        final GregorianCalendar end1 = end;

        WeekPageHolder holder;
        // First use of this view: pull-to-refresh is enabled only when a cloud or Google account
        // is logged in, the holder is stored under object_holder so the later position tag does
        // not replace it, and drag listeners are attached once per inflated view.
        if (view == null)
        {
            view = inflater.inflate(R.layout.week, container, false);
            SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_layout);
            boolean cloudIsActive = EPIMApplication.isLoggedCloud(view.getContext())
                    || EPIMApplication.isLoggedGoogle(view.getContext());
            refreshLayout.setEnabled(cloudIsActive);
            refreshLayout.setOnRefreshListener(() -> reloadAfterRefresh(refreshLayout));
            holder = new WeekPageHolder(view);
            view.setTag(R.id.object_holder, holder);

            // One listener instance serves all three drag-bar drop targets and tells them apart by
            // the target id.
            DragEventListener2 dragBarDropListener = new DragEventListener2();
            holder.dragBar.findViewById(R.id.drop_target1).setOnDragListener(dragBarDropListener);
            holder.dragBar.findViewById(R.id.drop_target2).setOnDragListener(dragBarDropListener);
            holder.dragBar.findViewById(R.id.drop_target3).setOnDragListener(dragBarDropListener);

            // One DragEventListener is shared by the seven columns, so its dragShadow field is
            // shared between them too.
            DragEventListener dragListener = new DragEventListener();
            for (int i = 0; i < holder.dayColumns.length; i++)
            {
                holder.dayColumns[i].setOnDragListener(dragListener);
            }
        }
        else
        {
            // Reused view: the refresh toggle is rechecked because login state may have changed,
            // an in-flight load is cancelled so it cannot fill this page with another week's
            // events, the all-day container returns to wrap content after layoutDaylongEvents may
            // have fixed its height, and hourFree is reset.
            holder = (WeekPageHolder) view.getTag(R.id.object_holder);
            SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_layout);
            boolean cloudIsActive = EPIMApplication.isLoggedCloud(view.getContext())
                    || EPIMApplication.isLoggedGoogle(view.getContext());
            refreshLayout.setEnabled(cloudIsActive);

            if (holder.loadTask != null && !holder.loadTask.isCancelled())
            {
                if (holder.loadTask.cancel(true))
                {
                    String message = "task " + position + " canceled !";
                }
            }

            LinearLayout allDayBlock = holder.allDayContainer;
            LinearLayout allDayEventsLayer = allDayBlock.findViewById(R.id.all_day_events_container);
            ViewGroup.LayoutParams params = allDayEventsLayer.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            allDayEventsLayer.setLayoutParams(params);

            // One flag per hour of the day, all free until the next load marks the used hours.
            holder.hourFree = new boolean[] { true, true, true, true, true, true,
                    true, true, true, true, true, true, true, true,
                    true, true, true, true, true, true, true, true,
                    true, true };
        }
        String message = "setTag: " + String.valueOf(position);
        // The plain tag holds the position; the holder lives under the keyed tag object_holder, so
        // the two do not overwrite each other.
        view.setTag(position);

        // Read later by onPostExecute and onLayoutChange to decide which events start before or
        // end after this week.
        holder.startDate = start;
        holder.endDate = end;

        // A page created during a drag shows the drag bar too.
        holder.dragBar.setVisibility((sDragMode)?View.VISIBLE:View.GONE);

        // Works on a copy so advancing it for the headers leaves holder.startDate unchanged.
        start = (GregorianCalendar) start.clone();
        int[] attrs = { R.attr.colorTwoPaneLabel };

        Resources.Theme theme = fragment.getContext().getTheme();
        TypedArray ta = theme.obtainStyledAttributes(attrs);

        // Non-Monday start: header i gets name i, and columns 0 and 6 are red. Monday start: names
        // shift by one with name 0 on the last header, and columns 5 and 6 are red. The other
        // headers use the theme's colorTwoPaneLabel, falling back to opaque black.
        if (!CalendarMainActivity.FIRST_DAY_OF_WEEK_IS_MONDAY)
        {
            for (int day = 0; day < holder.dayHeaders.length; day++)
            {
                holder.dayHeaders[day].setTextColor(ta.getColor(0,0xFF000000));
                holder.dayHeaders[day].setText(start.get(Calendar.DAY_OF_MONTH) + " " + dayNamesShort[day]);
                start.add(Calendar.DAY_OF_MONTH, 1);
            }
            holder.dayHeaders[0].setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.text_color_primary_red));
            holder.dayHeaders[6].setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.text_color_primary_red));
        }
        else
        {
            for (int day = 0; day < holder.dayHeaders.length - 1; day++)
            {
                holder.dayHeaders[day].setTextColor(ta.getColor(0,0xFF000000));
                holder.dayHeaders[day].setText(start.get(Calendar.DAY_OF_MONTH) + " " + dayNamesShort[day + 1]);
                start.add(Calendar.DAY_OF_MONTH, 1);
            }
            holder.dayHeaders[holder.dayHeaders.length - 1].setText(start.get(Calendar.DAY_OF_MONTH) + " " + dayNamesShort[0]);

            holder.dayHeaders[5].setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.text_color_primary_red));
            holder.dayHeaders[6].setTextColor(ContextCompat.getColor(fragment.getContext(), R.color.text_color_primary_red));
        }
        // Recycles the TypedArray once all header colors are read from it.
        ta.recycle();

        Context context = activity;
        // Cursor advanced one day per column; each column's tag gets a clone of its midnight,
        // which the drop handler reads as the target day.
        GregorianCalendar name = (GregorianCalendar) start1.clone();

        holder.currentTimeLine.setVisibility(View.GONE);

        for (int i = 0; i < 7; i++)
        {
            final int dayIndex = i;
            holder.dayColumns[i].setTag(((GregorianCalendar) name.clone()));
            // ACTION_DOWN returns true so the column keeps receiving the gesture and gets
            // ACTION_UP, where the "+" button is placed at the touched slot.
            holder.dayColumns[i].setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            return true;

                        case MotionEvent.ACTION_UP:
                            // Removes the button from any column, on this page or another, before
                            // a new one is made.
                            if (addButton != null)
                            {
                                ViewManager viewManager = (ViewManager) addButton.getParent();
                                if (viewManager != null)
                                {
                                    viewManager.removeView(addButton);
                                }
                            }
                            RelativeLayout.LayoutParams params =
                                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.MATCH_PARENT);

                            Button button = new Button(context);
                            button.setText("+");

                            int[] attrs = { R.attr.colorTextPrimary };

                            Resources.Theme theme = activity.getTheme();
                            TypedArray ta = theme.obtainStyledAttributes(attrs);
                            button.setTextColor(ta.getColor(0,0xFFFFFFFF));
                            ta.recycle();

                            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.plus));
                            // Click: removes the button, clears addButton and opens
                            // EventEditActivity in add mode with the start in milliseconds and
                            // newEventMinutes as duration, under request code 0.
                            button.setOnClickListener(new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    ViewManager parent = (ViewManager) addButton.getParent();
                                    parent.removeView(addButton);
                                    addButton = null;

                                    Intent i = new Intent(context, EventEditActivity.class);
                                    i.putExtra("operation", "add_task");
                                    i.putExtra("hour_start_time", timeOfStartNewEvent.getTimeInMillis());
                                    i.putExtra("minute_duration_time", newEventMinutes);
                                    fragment.startActivityForResult(i, 0);
                                }
                            });
                            fragment.registerForContextMenu(button);

                            // No hour labels exist until the week has loaded.
                            if (holder.hourLabels == null)
                            {
                                return true;
                            }
                            // Finds the hour row: starts at fromHour and advances while the label
                            // is missing or the touch is below its top, stopping past toHour.
                            // Example: labels for 8, 9 and 10 at y 0, 100 and 200 with a touch at
                            // 150 stop at 10, and the loop below steps back to 9.
                            int firstRuler = holder.fromHour;
                            newEventMinutes = 60;
                            while (holder.hourLabels[firstRuler] == null
                                    || (event.getY() > holder.hourLabels[firstRuler].getY()))
                            {
                                firstRuler++;
                                if (firstRuler > holder.toHour)
                                    break;
                            }
                            // step back to the nearest shown hour above the touch point
                            for (int ruler = firstRuler - 1; ruler >= 0; ruler--)
                            {
                                if (holder.hourLabels[ruler] != null)
                                {
                                    firstRuler = ruler;
                                    break;
                                }
                            }
                            // The hour of the row found above becomes the start hour; minutes stay
                            // zero until the slot search below.
                            int hourOfStartNewEvent = firstRuler;
                            timeOfStartNewEvent = (GregorianCalendar) name.clone();
                            timeOfStartNewEvent.set(GregorianCalendar.HOUR_OF_DAY, hourOfStartNewEvent);

                            // By the time of the touch, name has been advanced seven days past the
                            // first column, so adding dayIndex − 7 lands on the touched day.
                            // Example: column 2 gives first day + 7 + (2 − 7) = first day + 2.
                            timeOfStartNewEvent.add(GregorianCalendar.DAY_OF_MONTH, dayIndex - 7);
                            if (holder.hourLabels.length > hourOfStartNewEvent
                                    && holder.hourLabels[hourOfStartNewEvent] != null)
                            {
                                // pixelPerSlot is the button height in label heights: slotsPerHour
                                // in 12-hour mode, slotsPerHour / 2 (or 1 for one slot) in 24-hour
                                // mode, then divided by slotsPerHour / 2 once slots reach 4.
                                // Example: 24-hour with 4 slots gives 2 / 2 = 1 label height and
                                // newEventMinutes 120 / 4 = 30.
                                int from = 0;
                                int minutesFactor = 2;
                                float pixelPerSlot = 1;
                                if (!is24Hour)
                                {
                                    pixelPerSlot = slotsPerHour;
                                }
                                else
                                {
                                    if (slotsPerHour == 1)
                                    {
                                        pixelPerSlot = 1;
                                    }
                                    else
                                        pixelPerSlot = slotsPerHour / 2.0f;
                                }
                                if (slotsPerHour >= 4)
                                {
                                    pixelPerSlot /= (slotsPerHour / 2);
                                    newEventMinutes = 60 / slotsPerHour * 2;
                                }
                                params.height = Math.round(holder.hourLabels[hourOfStartNewEvent].getHeight()
                                        * pixelPerSlot);
                                // With 4 or more slots, a touch lower than one button height below
                                // the label starts at minute 30; the slot loop below can still
                                // overwrite this.
                                if (slotsPerHour >= 4
                                        && (event.getY() > holder.hourLabels[hourOfStartNewEvent].getY()
                                                + params.height))
                                {
                                    from = 30;
                                    timeOfStartNewEvent.set(Calendar.MINUTE, 30);
                                }
                                // slotSize is half the button height; each boundary k × slotSize
                                // below the label that the touch passes sets minute 60 /
                                // slotsPerHour × k, so the lowest passed boundary wins. Example: 4
                                // slots and a touch between 2 and 3 slot sizes down give minute
                                // 30.
                                if (slotsPerHour >= 2)
                                {
                                    int slotSize = Math.round(
                                            holder.hourLabels[hourOfStartNewEvent].getHeight() * pixelPerSlot / 2);
                                    float eventY = event.getY();

                                    for (int singleSlotsPerHour =
                                            1; singleSlotsPerHour < slotsPerHour; singleSlotsPerHour++)
                                    {
                                        if (eventY > holder.hourLabels[hourOfStartNewEvent].getY()
                                                + slotSize * singleSlotsPerHour)
                                        {
                                            timeOfStartNewEvent.set(GregorianCalendar.MINUTE,
                                                    60 / slotsPerHour * singleSlotsPerHour);
                                            from = 60 / slotsPerHour * singleSlotsPerHour;
                                        }
                                    }

                                }
                                else
                                {
                                    // One slot per hour: no minute offset, and the pixel
                                    // conversion below uses a factor of 1.
                                    minutesFactor = 1;
                                }

                                // Converts the minute offset into button heights: from / (60 /
                                // slotsPerHour × minutesFactor) × height. Example: 4 slots and
                                // from 45 give 45 / 30 = 1.5 button heights below the label.
                                if (from != 0)
                                {
                                    from = (int) (from / (60f / slotsPerHour * minutesFactor) * params.height);
                                }

                                // Rounded up to a whole pixel and used as the button's top margin
                                // in the column.
                                float y = (float) Math.ceil(holder.hourLabels[hourOfStartNewEvent].getY()
                                        + from);
                                params.setMargins(0, (int) y, 0, 0);

                                // The button carries the same calendar object as
                                // timeOfStartNewEvent, so a change to one shows in the other.
                                RelativeLayout parent = (RelativeLayout) v;
                                button.setTag(timeOfStartNewEvent);
                                parent.addView(button, params);
                                v.requestLayout();
                                addButton = button;
                            }
                            return true;

                        default:
                            return true;
                    }
                }
            });
            // Marks today: the column's frame and the current-time line are shown when
            // EEvent.isOneday accepts now together with a minute past the column's midnight;
            // otherwise the frame is hidden. The line stays hidden if no column matches, since it
            // was set GONE above.
            GregorianCalendar one = new GregorianCalendar();
            GregorianCalendar two = (GregorianCalendar) name.clone();
            two.add(Calendar.MINUTE, 1);

            if (EEvent.isOneday(one, two))
            {
                holder.dayAllDayFrames[i].setVisibility(View.VISIBLE);
                holder.currentTimeLine.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.dayAllDayFrames[i].setVisibility(View.GONE);
            }

            name.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Tags the earliest first event from the previous layout pass so the fragment can find it
        // by FIRST_EVENT_TAG; clearing the field lets the next pass choose anew.
        if (firstEventView != null)
        {
            firstEventView.setTag(FIRST_EVENT_TAG);
            firstEventView = null;
        }

        WeekPageHolder holderRef = holder;
        // Starts the load after the page's first layout. The listener removes itself only when it
        // launches a task; while a task is still RUNNING it stays registered and retries on the
        // next layout.
        holder.contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                final DateRange range = new DateRange(start1, end1);

                if (holderRef.loadTask == null
                        || holderRef.loadTask.getStatus() != AsyncTask.Status.RUNNING)
                {
                    LoadEventsTask task = new LoadEventsTask(holderRef);
                    holderRef.loadTask = task;

                    holderRef.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, range);
                }
            }
        });

        return view;
    }

    /**
     * Re-reads the notes, empty-hour and scale settings, recomputing the three scale values in
     * order, before the base call rebuilds all pages through POSITION_NONE.
     */
    @Override
    public void notifyDataSetChanged()
    {
        SharedPreferences calendarSettings =
                activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        this.showEventNotes = calendarSettings.getBoolean(activity.getString(R.string.property_month_show_notes), true);
        this.hideEmptyHours = calendarSettings.getBoolean("cl_hide_empty_time_slot", false);

        int scale = calendarSettings.getInt("cl_time_scale_week", 0);
        slotsPerHour = slotsForScale(scale);
        hourHeight = scaleToHeight(slotsPerHour);
        pixelsPerMinute = scaleToPixelsPerMinute(hourHeight);
        super.notifyDataSetChanged();
    }

    /**
     * Undoes getView and onPostExecute for a view handed back for reuse: detaches the holder as
     * layout listener, drops loaded events, cancels any load, removes touch listeners and all
     * child views, and clears the position tag. The holder itself stays under object_holder for
     * the next getView.
     */
    @Override
    public void recycleView(View view)
    {

        if (view != null)
        {
            WeekPageHolder wph = (WeekPageHolder) view.getTag(R.id.object_holder);
            wph.contentView.removeOnLayoutChangeListener(wph);
            wph.dayEvents = null;
            wph.layoutDone = false;
            wph.relayoutPending = false;
            if (wph.loadTask != null)
            {
                wph.loadTask.cancel(true);
                wph.loadTask = null;
            }
            for (int i = 0; i < 7; i++)
            {
                wph.dayColumns[i].setOnTouchListener(null);
                wph.dayColumns[i].removeAllViews();
            }
            wph.hourLabelsLayer.removeAllViews();
            wph.hourRowsLayer.removeAllViews();
            wph.hourLinesLayer.removeAllViews();
            wph.eventsLayer.removeAllViews();
            wph.allDayEventsLayer.removeAllViews();

            view.setTag(null);
        }
    }

    /**
     * After the base refresh, asks the page holder to rebuild its event blocks without reloading
     * from the database.
     */
    @Override
    public void refreshView(View convertView)
    {
        super.refreshView(convertView);
        if (convertView != null)
        {
            WeekPageHolder wph = (WeekPageHolder) convertView.getTag(R.id.object_holder);
            wph.relayout();
        }
    }

    /**
     * Replaces the hidden-id list and calls the base notifyDataSetChanged directly, so preferences
     * are not re-read but every page reloads and filters with the new list.
     */
    public void setHiddenId(List<Long> idList)
    {
        hiddenIds = idList;
        super.notifyDataSetChanged();
    }

    /**
     * Broadcasts the content-changed action to observers and stops the spinner at once, without
     * waiting for any reload to finish.
     */
    private void reloadAfterRefresh(SwipeRefreshLayout sRefreshLayout)
    {
        // Update events in observers
        activity.sendBroadcast(new Intent("calendar_content_changed"));
        sRefreshLayout.setRefreshing(false);
    }

    /**
     * Query bounds handed to LoadEventsTask: from is the week's first midnight, to the exclusive
     * end seven days later.
     */
    private static class DateRange
    {
        public final GregorianCalendar from, to;

        public DateRange(GregorianCalendar from, GregorianCalendar to)
        {
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Context-menu info for an all-day cell: the event and the inflated item view, returned by
     * DayLongEventView.getContextMenuInfo.
     */
    public static class DayLongEventContextMenuInfo implements ContextMenu.ContextMenuInfo
    {
        public EEvent event;
        public View targetView;

        public DayLongEventContextMenuInfo(EEvent event, View targetView)
        {
            super();
            this.event = event;
            this.targetView = targetView;
        }
    }

    /**
     * Output of doInBackground; both lists receive exactly seven entries, one per column, in day
     * order.
     */
    class EventsResult
    {
        // per day: events shown in the all-day area
        ArrayList<List<EEvent>> allEvents = new ArrayList<>(7);
        // per day: events shown in the day columns
        ArrayList<List<EEvent>> daylongEvents = new ArrayList<>(7);
    }

    /**
     * Per-page state: view references, the running load, the loaded timed events, the shown hour
     * range and per-hour flags. Once onPostExecute registers it, it listens for layout changes of
     * contentView and rebuilds event blocks there; recycleView unregisters it.
     */
    private class WeekPageHolder implements View.OnLayoutChangeListener
    {
        // day headers
        final TextView[] dayHeaders = new TextView[dayHeaderIds.length];
        // all-day frame
        final FrameLayout[] dayAllDayFrames = new FrameLayout[dayAllDayIds.length];
        // columns
        final RelativeLayout[] dayColumns = new RelativeLayout[dayColumnIds.length];
        /**
         * Task loading this page's week; getView cancels it on reuse and recycleView cancels and
         * clears it.
         */
        LoadEventsTask loadTask;
        /**
         * Timed events per column from the last finished load; null before that and after
         * recycling.
         */
        ArrayList<List<EEvent>> dayEvents;
        /**
         * Hour-label layer height at the last rebuild; a different height triggers a new one.
         */
        int lastHeight = 0;
        /**
         * Start as the preference range; onPostExecute replaces them with the first and last hour
         * marked used.
         */
        public int fromHour = WeekViewPagerAdapter.this.startHourPref;
        public int toHour = WeekViewPagerAdapter.this.endHourPref;
        /**
         * true means the hour has no row. onPostExecute clears flags for used hours, buildHourRows
         * draws rows only for cleared ones, and the drop handler counts cleared flags to turn a
         * row index into a clock hour.
         */
        boolean[] hourFree =
                new boolean[] { true, true, true, true, true, true,
                        true, true, true, true, true, true, true, true,
                        true, true, true, true, true, true, true, true,
                        true, true };
        /**
         * layoutDone turns true after blocks are built for the loaded events; relayoutPending
         * forces one more rebuild even when the height is unchanged.
         */
        public boolean layoutDone = false;
        private boolean relayoutPending = false;
        public GregorianCalendar startDate;
        public GregorianCalendar endDate;

        /**
         * Layers filled by buildHourRows and emptied by recycleView.
         */
        public FrameLayout hourLabelsLayer;
        public FrameLayout hourRowsLayer;
        public FrameLayout hourLinesLayer;

        final LinearLayout allDayContainer;
        final View currentTimeLine;
        final View contentView;
        final FrameLayout allDayEventsLayer;
        final FrameLayout eventsLayer;
        final View scrollView;
        final View emptyMarker;
        public View dragBar;

        /**
         * 24 entries indexed by clock hour, null for hidden hours; built by buildHourRows and null
         * until the first load finishes, which the column touch handler checks.
         */
        TextView[] hourLabels;

        public WeekPageHolder(View view)
        {
            for (int i = 0; i < dayHeaderIds.length; i++)
            {
                dayHeaders[i] = view.findViewById(dayHeaderIds[i]);
                dayAllDayFrames[i] = view.findViewById(dayAllDayIds[i]);
                dayColumns[i] = view.findViewById(dayColumnIds[i]);
            }

            allDayContainer = view.findViewById(R.id.all_day_event_block);
            currentTimeLine = view.findViewById(R.id.current_time_line);
            contentView = view.findViewById(R.id.main_scroll_view_container_layout);
            allDayEventsLayer = view.findViewById(R.id.allday_events_layer);
            hourLabelsLayer = view.findViewById(R.id.hour_labels_layer);
            hourRowsLayer = view.findViewById(R.id.hour_rows_layer);
            hourLinesLayer = view.findViewById(R.id.hour_lines_layer);
            eventsLayer = view.findViewById(R.id.events_layer);
            scrollView = view.findViewById(R.id.main_scroll_view);
            emptyMarker = view.findViewById(R.id.hours_empty);
            dragBar = view.findViewById(R.id.drag_bar);
        }

        /**
         * Requests a layout pass that rebuilds the event blocks, unless a layout is already in progress.
         */
        public void relayout()
        {
            // Marks a rebuild and requests layout; if contentView is already inside a layout pass,
            // nothing is marked and no extra layout is requested.
            if (!contentView.isInLayout())
            {
                relayoutPending = true;
                contentView.requestLayout();
            }
        }

        /**
         * Rebuilds when the label layer's height changed, no build has happened yet, or a relayout
         * was requested. Synchronized on the holder, so overlapping calls do not interleave their
         * state updates.
         */
        @Override
        public synchronized void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom)
        {
            if (lastHeight != hourLabelsLayer.getHeight() || !layoutDone || relayoutPending)
            {
                relayoutPending = false;
                lastHeight = hourLabelsLayer.getHeight();
                GregorianCalendar day = (GregorianCalendar) startDate.clone();
                // Number of slots that fit the label layer, rounded up. Example: a height of 2400
                // px gives ceil(2400 / 4.1667) = 576 slots.
                int nSlots = (int) Math.ceil(hourLabelsLayer.getHeight() / ROUND);

                // Day columns are stretched to the label layer's height so event blocks line up
                // with the hour rows.
                if(lastHeight != dayColumns[0].getHeight()){
                    for (int i = 0; i < 7; i++)
                    {
                        dayColumns[i].getLayoutParams().height = hourLabelsLayer.getHeight();
                        dayColumns[i].requestLayout();
                    }
                }

                GregorianCalendar today = new GregorianCalendar();
                int dayHoursStart = today.get(Calendar.HOUR_OF_DAY);

                // Blocks are built only after a load has finished and left events; until then only
                // the time line below is updated.
                if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED
                        && dayEvents != null)
                {
                    ArrayList<List<DayItemView>> results = new ArrayList<>();
                    for (int i = 0; i < 7; i++)
                    {
                        EventLayout[] layouts = layoutEventBlocks(hourLabels, dayEvents.get(i),
                                day, nSlots, fromHour, toHour);
                        ArrayList<DayItemView> currentDay = new ArrayList<>();
                        currentDay.addAll(createDayItems(layouts));
                        results.add(currentDay);
                        day.add(GregorianCalendar.DAY_OF_MONTH, 1);
                    }

                    layoutDone = true;

                    final List<List<DayItemView>> dayItems = results;

                    // Views are swapped in a posted runnable rather than inside the layout
                    // callback, then one more layout is requested so the new children get
                    // measured.
                    contentView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            for (int i = 0; i < 7; i++)
                            {
                                dayColumns[i].removeAllViews();
                                List<DayItemView> viewList = dayItems.get(i);
                                for (int view = 0; view < viewList.size(); view++)
                                {
                                    DayItemView dayItemView = viewList.get(view);
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                            dayItemView.getViewWidth(), dayItemView.getViewHeight());
                                    params.setMargins(dayItemView.getViewMarginLeft(), dayItemView.getViewMarginTop(),
                                            0, 0);
                                    dayColumns[i].addView(dayItemView, params);
                                }
                            }

                            contentView.requestLayout();
                        }
                    });
                }

                // The time line needs the current hour inside the shown range and labeled;
                // otherwise it and the today frames are hidden.
                if (dayHoursStart >= fromHour && dayHoursStart <= toHour
                        && hourLabels[dayHoursStart] != null)
                {
                    int minutes = today.get(Calendar.MINUTE);
                    int timeLineY = yForTime(hourLabels, dayHoursStart, minutes);

                    RelativeLayout.LayoutParams params =
                            (RelativeLayout.LayoutParams) currentTimeLine.getLayoutParams();
                    // Centers the line on the current time by moving it up half its own height.
                    params.setMargins(0, timeLineY - params.height / 2, 0, 0);
                    currentTimeLine.setLayoutParams(params);

                    // stretch today's frame down to the current time
                    for (int i = 0; i < 7; i++)
                    {
                        // Stretches the visible today frame from the column top down to the time
                        // line.
                        if (dayAllDayFrames[i].getVisibility() == View.VISIBLE)
                        {
                            ViewGroup.LayoutParams allDayFrameParams = dayAllDayFrames[i].getLayoutParams();
                            allDayFrameParams.height = timeLineY;
                            dayAllDayFrames[i].requestLayout();
                        }
                    }
                }
                else
                {
                    currentTimeLine.setVisibility(View.GONE);
                    for (int i = 0; i < 7; i++)
                    {
                        dayAllDayFrames[i].setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Layout one day events
     *
     * @param hourLabels hour label views used to find positions
     * @param day        events of the day
     * @param dayStart   beginning of day for layout
     * @param maxSlots   maximum supported height in slots
     * @param beginOfDay first shown hour
     * @param endOfDay   last shown hour
     * @return layouts of the day's events
     */
    private EventLayout[] layoutEventBlocks(View[] hourLabels, List<EEvent> day, GregorianCalendar dayStart,
            int maxSlots, int beginOfDay, int endOfDay)
    {
        // Sorts the day's list in place by EEvent's natural order, so the returned array follows
        // that order.
        Collections.sort(day);

        int nTasks = day.size();
        EventLayout[] eventLayout = new EventLayout[nTasks];

        // One list per slot index 0 to maxSlots − 1, each holding the layouts that cover that
        // slot.
        List<List<EventLayout>> levels = new ArrayList<>();

        for (int i = 0; i < maxSlots; i++)
        {
            levels.add(new ArrayList<EventLayout>());
        }

        for (int task = 0; task < nTasks; task++)
        {
            EEvent item = day.get(task);

            EventLayout layout = new EventLayout(hourLabels, item, dayStart, beginOfDay, endOfDay);
            eventLayout[task] = layout;
            // Caps the end at maxSlots so level indices stay in range. A layout whose endSlot is
            // not above startSlot covers no level and keeps column and widthRatio at −1.
            if (layout.endSlot > maxSlots)
            {
                layout.endSlot = maxSlots;
            }

            for (int lv = layout.startSlot; lv < layout.endSlot; lv++)
            {
                levels.get(lv).add(layout);
            }
        }

        // Orders by start slot ascending and, for equal starts, puts the longer span first.
        Comparator<EventLayout> comparator = new Comparator<EventLayout>()
        {
            @Override
            public int compare(EventLayout lhs, EventLayout rhs)
            {
                if (lhs.startSlot > rhs.startSlot)
                {
                    return 1;
                }
                else if (lhs.startSlot < rhs.startSlot)
                {
                    return -1;
                }
                else
                {
                    Integer lhsWidth = lhs.endSlot - lhs.startSlot;
                    Integer rhsWidth = rhs.endSlot - rhs.startSlot;

                    return -lhsWidth.compareTo(rhsWidth);
                }
            }
        };

        // Assigns columns level by level. New layouts take their index in the sorted level;
        // layouts placed at an earlier level keep their column, and the others shift, first left
        // past the placed layout's index, then right from its column. Example: A holds column 1
        // from before and the level is [A, B]; B gets 1, shifts to 0 and stays there because 0 <
        // 1.
        for (int lv = 0; lv < levels.size(); lv++)
        {
            List<EventLayout> level = levels.get(lv);
            if (level.size() > 0)
            {
                Collections.sort(level, comparator);
                // assign columns by start slot; events already placed are shifted into place
                List<EventLayout> rearrange = new ArrayList<>();
                for (int i = 0; i < level.size(); i++)
                {
                    EventLayout layout = level.get(i);
                    if (layout.column < 0)
                    {
                        layout.column = i;
                    }
                    else
                    {
                        rearrange.add(0, layout);
                    }
                }
                if (!rearrange.isEmpty())
                {
                    List<EventLayout> everythingLeft = new ArrayList<>();
                    everythingLeft.addAll(level);
                    everythingLeft.removeAll(rearrange);

                    for (EventLayout layout : rearrange)
                    {
                        int shiftIndex = level.indexOf(layout);
                        for (int i = 0; i < everythingLeft.size(); i++)
                        {
                            EventLayout leftover = everythingLeft.get(i);
                            int column = leftover.column;
                            if (column > shiftIndex)
                            {
                                leftover.column = column - 1;
                            }
                        }

                        for (int i = 0; i < everythingLeft.size(); i++)
                        {
                            EventLayout leftover = everythingLeft.get(i);
                            int column = leftover.column;
                            if (column >= layout.column)
                            {
                                leftover.column = column + 1;
                            }
                        }
                    }
                }
            }
        }

        // For each run of overlapping levels found by findLevelEnd, every layout in the run still
        // without a ratio gets 1 / the largest level size in the run. Example: level sizes 1, 2,
        // 3, 1 give 1/3.
        Integer maxColsInGroup;

        for (int i = 0; i < maxSlots; i++)
        {
            if (levels.get(i).size() > 0)
            {
                List<EventLayout> group = new ArrayList<>();
                maxColsInGroup = 0;
                int lv = findLevelEnd(i, levels, group, maxSlots);

                while (i <= lv)
                {
                    maxColsInGroup = Math.max(maxColsInGroup, levels.get(i).size());
                    i++;
                }

                for (int j = 0; j < group.size(); j++)
                {
                    EventLayout layout = group.get(j);

                    if (layout.widthRatio < 0f)
                    {
                        layout.widthRatio = 1f / maxColsInGroup;
                    }
                }
                // Resumes after the group's last level; the loop's increment then moves to the
                // next level.
                i = lv;
            }
        }
        return eventLayout;
    }

    /**
     * Collects the events of consecutive overlapping levels starting at lv into accumulator.
     *
     * @return last level of the group
     */
    private int findLevelEnd(int lv, List<List<EventLayout>> levels, List<EventLayout> accumulator, int maxSlots)
    {
        // Accumulates events from level lv onward while the next level shares at least one event
        // with those accumulated, and returns the last level joined to the group. The loop stops
        // before maxSlots − 1, so that index is the largest possible result.
        int foundEnd = lv;

        while (lv < maxSlots - 1)
        {
            accumulator.addAll(levels.get(lv));
            List<EventLayout> intersection = new ArrayList<>();
            intersection.addAll(accumulator);
            intersection.retainAll(levels.get(lv + 1));
            lv++;
            if (intersection.size() == 0)
            {
                return lv - 1;
            }
            foundEnd = lv;
        }

        return Math.max(lv, foundEnd);
    }

    /**
     * Finds y position of time in day column
     *
     * @param hour    - row index to find time
     * @param minutes - minute to calculate y position within the row
     * @return y position in pixels, or 0 when the hour has no label
     */
    private int yForTime(View[] hourLabels, int hour, int minutes)
    {
        // nSlots is how many label heights one hour spans: slotsPerHour in 12-hour mode,
        // slotsPerHour / 2 in 24-hour mode, or 1 for one slot per hour.
        float nSlots;

        if (!is24Hour)
        {
            nSlots = slotsPerHour;
        }
        else
        {
            nSlots = (slotsPerHour==1)?1:slotsPerHour / 2f;
        }

        // Label top plus the minute fraction of the hour's span. Example: 24-hour, 4 slots, a
        // label at y 200 px and 50 px tall, 30 minutes: 200 + 30 × 50 × 2 / 60 = 250.
        return hourLabels[hour] != null ?
                (int) (hourLabels[hour].getY() + ((minutes * hourLabels[hour].getHeight()) * nSlots / 60f))
                : 0;
    }

    /**
     * Builds hour lines, hour rows and hour labels for the shown hours.
     */
    private void buildHourRows(int fromHour, int toHour, WeekPageHolder holder, int allDayLayoutHeight)
    {
        // A fresh label table on each build, so labels from an earlier build are dropped.
        holder.hourLabels = new TextView[24];
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // Line layouts stack by scale: lines_1 always in the events layer and in both layers from
        // 2 slots, lines_2 from 4, lines_3 from 6, lines_4 only for 12. Surplus lines are removed
        // after the rows are built.
        layoutInflater.inflate(R.layout.week_lines_1, holder.eventsLayer);
        if (slotsPerHour >= 2)
        {
            layoutInflater.inflate(R.layout.week_lines_1, holder.hourLinesLayer);
        }
        if (slotsPerHour >= 4)
        {
            layoutInflater.inflate(R.layout.week_lines_2, holder.eventsLayer);
            layoutInflater.inflate(R.layout.week_lines_2, holder.hourLinesLayer);
        }
        if (slotsPerHour >= 6)
        {
            layoutInflater.inflate(R.layout.week_lines_3, holder.eventsLayer);
            layoutInflater.inflate(R.layout.week_lines_3, holder.hourLinesLayer);
        }
        if (slotsPerHour == 12)
        {
            layoutInflater.inflate(R.layout.week_lines_4, holder.eventsLayer);
            layoutInflater.inflate(R.layout.week_lines_4, holder.hourLinesLayer);
        }

        String[] hourNames = activity.getResources().getStringArray(R.array.hour_names);
        // offsets of the slots inside one hour
        float[] slotOffsets = { 0f, dp25, dp50, dp75, dp100, dp125, dp150, dp175, dp200, dp225, dp250, dp275 };

        // height of one hour row
        float hourSpan = dp25;
        // Height of one hour row, slotsPerHour × 25 dp, e.g. 4 slots give 100 dp; one slot keeps
        // 25 dp.
        if (slotsPerHour == 2)
        {
            hourSpan = dp50;
        }
        else if (slotsPerHour == 4)
        {
            hourSpan = dp100;
        }
        else if (slotsPerHour == 6)
        {
            hourSpan = dp150;
        }
        else if (slotsPerHour == 12)
        {
            hourSpan = dp300;
        }

        int row = 0;
        // Walks the shown range; row counts only used hours, so a free hour takes no vertical
        // space and the next used hour moves up.
        for (; fromHour <= toHour; fromHour++)
        {
            if (!holder.hourFree[fromHour])
            {
                int rowsLayout = 0;
                if (slotsPerHour == 2)
                {
                    rowsLayout = R.layout.week_rows_2;
                }
                else if (slotsPerHour == 4)
                {
                    rowsLayout = R.layout.week_rows_4;
                }
                else if (slotsPerHour == 6)
                {
                    rowsLayout = R.layout.week_rows_6;
                }
                else if (slotsPerHour == 12)
                {
                    rowsLayout = R.layout.week_rows_12;
                }
                if (rowsLayout != 0)
                {
                    // Inflating with a root attaches the layout and returns the root, so rows is
                    // hourRowsLayer itself, and the slot indexing relies on each inflation adding
                    // slotsPerHour children. Slot tops are 25 dp × row × slotsPerHour plus the
                    // slot offset, e.g. 4 slots at row 2: 200, 225, 250 and 275 dp.
                    FrameLayout rows = (FrameLayout) layoutInflater.inflate(rowsLayout, holder.hourRowsLayer);
                    int firstSlot = row * slotsPerHour;
                    for (int slot = 0; slot < slotsPerHour; slot++)
                    {
                        ((FrameLayout.LayoutParams) rows.getChildAt(firstSlot + slot).getLayoutParams())
                                .setMargins(0, (int) (dp25 * row * slotsPerHour + slotOffsets[slot]), 0, 0);
                    }
                }

                // 24-hour labels, one per row: hour names for one slot, plain numbers otherwise,
                // each placed at hourSpan × row.
                if (is24Hour)
                {
                    FrameLayout labels;
                    if (slotsPerHour == 1)
                    {
                        labels = (FrameLayout) layoutInflater.inflate(R.layout.week_hour_names, holder.hourLabelsLayer);
                        ((TextView) labels.getChildAt(row)).setText(hourNames[fromHour]);
                    }
                    else
                    {
                        labels = (FrameLayout) layoutInflater.inflate(R.layout.week_hours_24, holder.hourLabelsLayer);
                        ((TextView) labels.getChildAt(row)).setText(String.valueOf(fromHour));
                    }
                    ((FrameLayout.LayoutParams) labels.getChildAt(row).getLayoutParams())
                            .setMargins(0, (int) (hourSpan * row), 0, 0);
                    holder.hourLabels[fromHour] = (TextView) labels.getChildAt(row);
                }
                else
                {
                    FrameLayout labels;
                    if (slotsPerHour == 1)
                    {
                        labels = (FrameLayout) layoutInflater.inflate(R.layout.week_hour_names, holder.hourLabelsLayer);
                        // Hour 0 can only be the first used hour, so its label is child 0, which
                        // equals row here.
                        if (fromHour == 0)
                        {
                            ((TextView) labels.getChildAt(0)).setText(activity.getString(R.string.midnight));
                        }
                        else if (fromHour < 12)
                        {
                            ((TextView) labels.getChildAt(row))
                                    .setText(String.valueOf(fromHour) + " " + activity.getString(R.string.am));
                        }
                        else if (fromHour == 12)
                        {
                            ((TextView) labels.getChildAt(row)).setText(activity.getString(R.string.noon));
                        }
                        else
                        {
                            ((TextView) labels.getChildAt(row))
                                    .setText(String.valueOf(fromHour - 12) + " " + activity.getString(R.string.pm));
                        }
                        holder.hourLabels[fromHour] = (TextView) labels.getChildAt(row);
                        ((FrameLayout.LayoutParams) labels.getChildAt(row).getLayoutParams())
                                .setMargins(0, (int) (dp25 * row), 0, 0);
                    }
                    else
                    {
                        labels = (FrameLayout) layoutInflater.inflate(R.layout.week_hours_12, holder.hourLabelsLayer);
                        // Two labels per hour in this layout, number then am/pm text, so the
                        // hour's pair starts at row × 2; the am/pm label sits 25 dp below the
                        // number.
                        int labelIndex = row * 2;
                        if (fromHour == 0)
                        {
                            ((TextView) labels.getChildAt(labelIndex)).setText(String.valueOf(12));
                            ((TextView) labels.getChildAt(labelIndex + 1)).setText(activity.getString(R.string.am));
                        }
                        else if (fromHour < 12)
                        {
                            ((TextView) labels.getChildAt(labelIndex)).setText(String.valueOf(fromHour));
                            ((TextView) labels.getChildAt(labelIndex + 1)).setText(activity.getString(R.string.am));
                        }
                        else if (fromHour == 12)
                        {
                            ((TextView) labels.getChildAt(labelIndex)).setText(String.valueOf(12));
                            ((TextView) labels.getChildAt(labelIndex + 1)).setText(activity.getString(R.string.pm));
                        }
                        else
                        {
                            ((TextView) labels.getChildAt(labelIndex)).setText(String.valueOf(fromHour - 12));
                            ((TextView) labels.getChildAt(labelIndex + 1)).setText(activity.getString(R.string.pm));
                        }
                        // Only the number label goes into hourLabels, so positions are taken from
                        // it.
                        holder.hourLabels[fromHour] = (TextView) labels.getChildAt(labelIndex);
                        ((FrameLayout.LayoutParams) labels.getChildAt(labelIndex).getLayoutParams())
                                .setMargins(0, (int) (hourSpan * row), 0, 0);
                        ((FrameLayout.LayoutParams) labels.getChildAt(labelIndex + 1).getLayoutParams())
                                .setMargins(0, (int) (hourSpan * row + dp25), 0, 0);
                    }
                }
                row++;
            }
        }

        // Counts the hours that received rows.
        int visibleHours = 0;
        for (int hour = 0; hour < 24; hour++)
        {
            if (!holder.hourFree[hour])
            {
                visibleHours++;
            }
        }

        // remove lines of hidden hours
        if (slotsPerHour == 1)
        {
            // Removes surplus lines from index 46 downward, leaving visibleHours lines in the
            // events layer; e.g. 10 visible hours keep indices 0 to 9.
            for (int line = 46; line > visibleHours - 1; line--)
            {
                holder.eventsLayer.removeViewAt(line);
            }
        }
        else if (slotsPerHour == 2)
        {
            // Two slots: removes from index 46 down to visibleHours × 2 in both layers.
            for (int line = 46; line > visibleHours * 2 - 1; line--)
            {
                holder.eventsLayer.removeViewAt(line);
                holder.hourLinesLayer.removeViewAt(line);
            }
        }
        else if (slotsPerHour >= 4)
        {
            // Four or more slots: removes from slotsPerHour × 24 − 1 down to slotsPerHour ×
            // visibleHours; e.g. 4 slots and 10 hours remove indices 95 down to 40, leaving 40
            // lines.
            for (int line = slotsPerHour * 24 - 1; line > slotsPerHour * visibleHours - 1; line--)
            {
                holder.eventsLayer.removeViewAt(line);
                holder.hourLinesLayer.removeViewAt(line);
            }
        }

        // The empty marker appears only when empty hours are hidden, no hour is used and the
        // all-day area takes no height.
        if (hideEmptyHours && visibleHours == 0 && allDayLayoutHeight == 0)
        {
            holder.emptyMarker.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.emptyMarker.setVisibility(View.GONE);
        }
    }

    /**
     * Loads one week in the background and builds the page on the UI thread for the holder it was
     * created for; getView or recycleView may cancel it.
     */
    private class LoadEventsTask extends AsyncTask<DateRange, Void, EventsResult>
    {

        private WeekPageHolder holder;

        public LoadEventsTask(WeekPageHolder holder)
        {
            super();
            this.holder = holder;
        }

        @Override
        protected EventsResult doInBackground(DateRange... params)
        {
            // Runs off the UI thread: queries the week, removes hidden ids, assigns events to day
            // columns and classifies each column into all-day and timed lists.
            EventsResult result = new EventsResult();

            GregorianCalendar start = params[0].from, end = params[0].to;

            List<EEvent> tasks = dbHelper.getListTasks(start, end, true,
                    CalendarPreferenceFragment.showCompleted(activity),
                    showUntimedTasks);

            // Each hidden id removes at most one entry, the last match in the list.
            if (hiddenIds != null)
            {
                for (Long id : hiddenIds)
                {
                    for (int index = tasks.size() - 1; index >= 0; index--)
                    {
                        if (id.equals(tasks.get(index).getId()))
                        {
                            tasks.remove(index);
                            break;
                        }
                    }
                }
            }

            // Seven buckets, one per column.
            List<List<EEvent>> daySplit = new ArrayList<List<EEvent>>();
            daySplit.add(new ArrayList<EEvent>());
            daySplit.add(new ArrayList<EEvent>());
            daySplit.add(new ArrayList<EEvent>());
            daySplit.add(new ArrayList<EEvent>());
            daySplit.add(new ArrayList<EEvent>());
            daySplit.add(new ArrayList<EEvent>());
            daySplit.add(new ArrayList<EEvent>());

            long startMillis = start.getTimeInMillis();
            long endMillis = end.getTimeInMillis();

            // DST check: steps day by day from the first midnight; changeDST is the index of the
            // first day whose end differs in DST state from its start. isDST still holds the state
            // before that change, so millis is that day's length: 25 hours when leaving DST, 23
            // when entering it.
            long millis = 0;
            int changeDST = -1;
            GregorianCalendar date = (GregorianCalendar) start.clone();
            boolean isDST = date.getTimeZone().inDaylightTime(new Date(date.getTimeInMillis()));
            boolean newDST;

            for (int day = 0; day < 7; day++)
            {
                date.add(Calendar.DAY_OF_MONTH, 1);
                newDST = date.getTimeZone().inDaylightTime(new Date(date.getTimeInMillis()));
                if (isDST != newDST)
                {
                    changeDST = day;
                    break;
                }
                isDST = date.getTimeZone().inDaylightTime(new Date(date.getTimeInMillis()));
            }
            if (changeDST != -1)
            {
                millis = (isDST?25:23) * 60 * 60 * 1000;
            }

            for (int i = 0; i < tasks.size(); i++)
            {
                EEvent task = tasks.get(i);
                // Events whose category hides them from the calendar are skipped; an event with a
                // null category passes.
                if (task.getCategory()!=null && !task.getCategory().getCalendarTaskVisibility()) {
                    continue;
                }
                long startTime = task.getStartTime().getTimeInMillis(), endTime =
                        task.getDueTime().getTimeInMillis();

                // A midnight start (hour and minute both 0) changes the rounding in the day-index
                // formulas.
                boolean startTimeMidnight = ( task.getStartHours() + task.getStartMinutes() == 0) ? true : false;
                int firstDay, lastDay;
                // For a non-midnight time, subtracting 1 s and one day before ceil acts like
                // floor. Example: a start 2 days 10 h after the week start gives ceil(2.42 − 1) =
                // 2. A timed end exactly at midnight belongs to the day before: 3 days − 1 s gives
                // ceil(2.99998 − 1) = 2. Results are clamped to 0..6 with lastDay ≥ firstDay.
                if(changeDST == -1) {
                    firstDay = (int) Math
                            .max(0, Math.ceil((startTime - startMillis - (startTimeMidnight ? 0 : 1000)) / (double) MILLIS_PER_DAY
                                    - (startTimeMidnight ? 0 : 1)));
                    lastDay = (int) Math.min(6,
                            Math.max(firstDay, Math.ceil(
                                    (endTime - startMillis - (task.isAllDay() && startTimeMidnight ? 0 : 1000))
                                            / (double) MILLIS_PER_DAY - (task.isAllDay() && startTimeMidnight ? 0 : 1))));
                }
                else {
                    // With a DST change, offsets up to the change day use the plain formula; later
                    // ones subtract that day's real length and add one day, so the 23- or 25-hour
                    // day counts as exactly one.
                    if(!((startTime - startMillis - (startTimeMidnight ? 0 : 1000)) / (double) MILLIS_PER_DAY > changeDST)
                    ) {
                        firstDay = (int) Math.max(0, Math.ceil((startTime - startMillis - (startTimeMidnight ? 0 : 1000)) / (double) MILLIS_PER_DAY
                                - (startTimeMidnight ? 0 : 1)));
                        lastDay = (int) Math
                                .min(6, Math.max(firstDay, Math.ceil(
                                        (endTime - startMillis - (task.isAllDay() && startTimeMidnight ? 0 : 1000))
                                                / (double) MILLIS_PER_DAY
                                                - (task.isAllDay() && startTimeMidnight ? 0 : 1))));
                    }
                    else {
                        firstDay = (int) Math.max(0, Math
                                .ceil((startTime - startMillis - (startTimeMidnight ? 0 : 1000) - millis) / (double) MILLIS_PER_DAY + 1
                                        - (startTimeMidnight ? 0 : 1)));
                        lastDay = (int) Math.min(6,
                                Math.max(firstDay, Math.ceil(
                                        (endTime - startMillis - (task.isAllDay() && startTimeMidnight ? 0 : 1000)
                                                - millis) / (double) MILLIS_PER_DAY + 1
                                        - (task.isAllDay() && startTimeMidnight ? 0 : 1))));
                    }
                }
                // Clips the span to the week, extends all-day events by one day, and counts whole
                // days in the clipped span.
                startTime = Math.max(startTime, startMillis);
                endTime = Math.min(endMillis, endTime + (task.isAllDay() ? MILLIS_PER_DAY : 0));
                long duration = endTime - startTime;
                long days = duration / MILLIS_PER_DAY;
                // short events go to every day they cover, longer ones only to their first day
                if (lastDay - firstDay + 1 <= 2 && days < 2)
                {
                    // Example: an event on days 2 and 3 lasting under two days goes into both
                    // buckets; an event covering three day indices goes only into its first day,
                    // where classifyEvents decides whether it is drawn in the all-day area.
                    for (int d = firstDay; d <= lastDay; d++)
                    {
                        daySplit.get(d).add(task);
                    }
                }
                else
                {
                    daySplit.get(firstDay).add(task);
                }
            }

            // Each column gets its own midnight for classification.
            GregorianCalendar day = (GregorianCalendar) start.clone();

            for (int i = 0; i < 7; i++)
            {
                ArrayList<EEvent> allDay = new ArrayList<>();
                ArrayList<EEvent> oneDay = new ArrayList<>();

                classifyEvents(daySplit.get(i), allDay, oneDay, day);
                result.allEvents.add(allDay);
                result.daylongEvents.add(oneDay);

                day.add(GregorianCalendar.DAY_OF_MONTH, 1);
            }
            return result;
        }

        /**
         * Runs on the UI thread: derives the shown hour range and used hours from the timed
         * events, then builds the all-day area and hour rows and registers the holder for layout
         * changes.
         */
        @Override
        protected void onPostExecute(final EventsResult result)
        {
            super.onPostExecute(result);

            holder.dayEvents = result.daylongEvents;
            holder.fromHour = startHourPref;
            holder.toHour = endHourPref;

            for (List<EEvent> day : result.daylongEvents)
            {
                for (EEvent event : day)
                {
                    int eventStartHour, eventEndHour;
                    // A start before the week's first midnight counts from hour 0 and pulls
                    // fromHour to 0; otherwise the start hour can lower fromHour.
                    if (!event.getStartTime().before(holder.startDate))
                    {
                        eventStartHour = event.getStartHours();
                        if (event.getStartHours() < holder.fromHour)
                        {
                            holder.fromHour = event.getStartHours();
                        }
                    }
                    else
                    {
                        eventStartHour = 0;
                        holder.fromHour = 0;
                    }
                    if (event.getDueTime().before(holder.endDate))
                    {
                        eventEndHour = event.getDueHours();
                        // A due time exactly on the hour marks up to the previous hour, e.g.
                        // 10:00–11:00 marks only hour 10; an end after the week counts up to 23.
                        if (event.getDueMinutes() == 0)
                        {
                            eventEndHour--;
                        }
                        if (event.getDueHours() > holder.toHour)
                        {
                            holder.toHour = event.getDueHours();
                        }
                    }
                    else
                    {
                        eventEndHour = 23;
                        holder.toHour = 23;
                    }

                    // An event ending on the calendar day after its start opens the whole day and
                    // marks its start hour through 23 and hour 0 up to its due hour, including the
                    // due hour when it has minutes.
                    GregorianCalendar due = new GregorianCalendar();
                    due.setTimeInMillis(event.getDueTime().getTimeInMillis());
                    Calendar nextDay = (Calendar) event.getStartTime().clone();
                    nextDay.add(Calendar.DAY_OF_YEAR, 1);
                    if (nextDay.get(Calendar.YEAR) == due.get(Calendar.YEAR)
                            && nextDay.get(Calendar.DAY_OF_YEAR) == due.get(Calendar.DAY_OF_YEAR))
                    {
                        holder.fromHour = 0;
                        holder.toHour = 23;

                        for (int hour = event.getStartHours(); hour <= 23; hour++)
                        {
                            holder.hourFree[hour] = false;
                        }

                        for (int hour = 0; hour < event.getDueHours(); hour++)
                        {
                            holder.hourFree[hour] = false;
                        }
                        if (event.getDueMinutes() > 0)
                            holder.hourFree[event.getDueHours()] = false;
                    }
                    // Keeps the range non-empty, e.g. an event from 10:00 to 10:00 still marks
                    // hour 10.
                    if (eventEndHour < eventStartHour)
                    {
                        eventEndHour = eventStartHour;
                    }

                    for (int hour = eventStartHour; hour <= eventEndHour; hour++)
                    {
                        holder.hourFree[hour] = false;
                    }
                }
            }

            // Without hiding, every hour in the range becomes used even if no event touches it.
            if (!hideEmptyHours)
            {
                for (int hour = holder.fromHour; hour <= holder.toHour; hour++)
                {
                    holder.hourFree[hour] = false;
                }
            }

            // The final range is the first and last used hour; with no used hour both end as 0.
            holder.fromHour = 0;
            for (int hour = 0; hour < 24; hour++)
            {
                if (!holder.hourFree[hour])
                {
                    holder.fromHour = hour;
                    break;
                }
            }
            holder.toHour = 0;
            for (int hour = 23; hour >= 0; hour--)
            {
                if (!holder.hourFree[hour])
                {
                    holder.toHour = hour;
                    break;
                }
            }

            // The fragment may have gone while loading; views are not touched then.
            if (fragment.isDetached() || fragment.getContext() == null)
            {
                return;
            }
            // The all-day area is laid out first because its height decides whether the empty
            // marker shows.
            int dayLongHeight =
                    layoutDaylongEvents(holder.allDayContainer, holder.allDayEventsLayer, (GregorianCalendar)holder.startDate.clone(), result.allEvents);
            holder.allDayContainer.bringToFront();

            // Builds rows and labels, then forces the first block build: layoutDone is cleared,
            // the holder starts listening for layout changes, and relayout requests a pass.
            buildHourRows(holder.fromHour, holder.toHour, holder, dayLongHeight);
            holder.layoutDone = false;
            holder.contentView.addOnLayoutChangeListener(holder);
            holder.relayout();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

    }

    /**
     * Splits one column's bucket: events isDaylongInDay accepts go to allDay; the rest go to
     * oneDay unless they only touch the day at a boundary.
     */
    private void classifyEvents(List<EEvent> tasks, List<EEvent> allDay, List<EEvent> oneDay, GregorianCalendar day)
    {
        GregorianCalendar daySt = (GregorianCalendar) day.clone();
        GregorianCalendar dayEnd = (GregorianCalendar) day.clone();
        dayEnd.add(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String tempString = "WVPA  to " + simpleDateFormat.format(new Date(day.getTimeInMillis()));
        for (int task = 0; task < tasks.size(); task++)
        {
            EEvent event = tasks.get(task);

            if (isDaylongInDay(event, day))
            {
                allDay.add(event);
            }
            else
            {
                // Example: 23:00 the previous day to exactly this midnight ends at daySt and is
                // left out of this column.
                if (
                        (event.getDueTime().getTimeInMillis() != daySt.getTimeInMillis() &&
                             event.getStartTime().getTimeInMillis() != dayEnd.getTimeInMillis())
                ||  ((event.getStartTime().getTimeInMillis() == daySt.getTimeInMillis() &&
                       event.getDueTime().getTimeInMillis() == daySt.getTimeInMillis())
                        )
                ){ // skip events ending at the start of this day or starting at the start of the next one, unless zero-length at day start
                    oneDay.add(event);
                }

            }
        }
    }

    /**
     * All-day flags return true at once; otherwise true when the span from max(start, day) lasts
     * at least two days or covers three day indices counted from this day.
     */
    private boolean isDaylongInDay(EEvent task, GregorianCalendar day)
    {
        if (task.isAllDay())
        {
            return true;
        }

        long startDay = day.getTimeInMillis();
        long startTime = Math.max(task.getStartTime().getTimeInMillis(), day.getTimeInMillis());
        long endTime = task.getDueTime().getTimeInMillis();
        boolean startTimeMidnight = ( task.getStartHours() + task.getStartMinutes() == 0) ? true : false;
        int firstDay;
        int lastDay;

        // Example: 23:00 Monday to 01:00 Wednesday lasts 26 h, under two days, but the index check
        // below gives firstDay 0 and lastDay ceil(2.04 − 1) = 2, so it still counts as all-day.
        if ((endTime - startTime) / MILLIS_PER_DAY >= 2)
        {
            return true;
        }

        // isAllDay is false past the early return above, so the 1 s and one-day subtractions
        // always apply here.
        firstDay = (int) Math
                .max(0, Math.ceil((startTime - startDay - (task.isAllDay() && startTimeMidnight ? 0 : 1000)) / (double) MILLIS_PER_DAY
                        - (task.isAllDay() && startTimeMidnight ? 0 : 1)));
        lastDay = (int) Math
                .min(6, Math.max(firstDay, Math.ceil(
                        (endTime - startDay - (task.isAllDay() && startTimeMidnight ? 0 : 1000))
                                / (double) MILLIS_PER_DAY
                                - (task.isAllDay() && startTimeMidnight ? 0 : 1))));

        return lastDay - firstDay >= 2;
    }

    /**
     * Vertical placement of one timed event in a column, in ROUND-sized slots taken from label
     * positions; column and widthRatio stay −1 until layoutEventBlocks sets them.
     */
    private class EventLayout
    {
        float widthRatio; // 1/n
        int startSlot;
        int endSlot;
        EEvent event;
        int column;

        public EventLayout(View[] hourLabels, EEvent event, GregorianCalendar day,int beginOfDay, int endOfDay)
        {
            GregorianCalendar dayBegin = (GregorianCalendar) day.clone();
            GregorianCalendar dayEnd = (GregorianCalendar) day.clone();
            dayEnd.add(GregorianCalendar.DATE, 1);
            int minDurationInRound25_6 = 0;

            this.event = event;
            this.startSlot = 0;

            // Events that start before this day's midnight begin at slot 0.
            if (!event.getStartTime().before(dayBegin))
            {
                this.startSlot = Math.round(yForTime(hourLabels, event.getStartHours(), event.getStartMinutes()) / ROUND);
            }
            if (event.getDueTime().before(dayEnd))
            {
                int minute = event.getDueMinutes();
                int hour = event.getDueHours();

                // A due time on the whole hour is read as minute 60 of the previous hour, so the
                // position comes from that hour's label even if the next hour has none. Example:
                // 11:00 becomes hour 10, minute 60; hour 0 is left as it is.
                if (hour > 0 && minute == 0)
                {
                    hour--;
                    minute = 60;
                }
                this.endSlot = Math.round(yForTime(hourLabels, hour, minute) / ROUND);
                // Minimum block height in slots: the y of beginOfDay's label plus 30, 15, 10, 5 or
                // 3 minutes for 1, 2, 4, 6 or 12 slots per hour. Shorter blocks are stretched to
                // it, but not past the end of the last shown hour.
                if(slotsPerHour==1){
                    minDurationInRound25_6 = Math.round(yForTime(hourLabels,beginOfDay,30) / ROUND);
                }
                else if(slotsPerHour==2){
                    minDurationInRound25_6 = Math.round(yForTime(hourLabels,beginOfDay,15) / ROUND);
                }
                else if(slotsPerHour==4){
                    minDurationInRound25_6 = Math.round(yForTime(hourLabels,beginOfDay,10) / ROUND);
                }
                else if(slotsPerHour==6){
                    minDurationInRound25_6 = Math.round(yForTime(hourLabels,beginOfDay,5) / ROUND);
                }
                else if(slotsPerHour==12){
                    minDurationInRound25_6 = Math.round(yForTime(hourLabels,beginOfDay,3) / ROUND);
                }

                if(endSlot-startSlot<minDurationInRound25_6){
                    endSlot = (int) Math.min(yForTime(hourLabels,endOfDay,60)/ROUND,startSlot+minDurationInRound25_6);
                }
            }
            else
            {
                // Events running past this day end at the bottom of the last shown hour.
                this.endSlot = Math.round(yForTime(hourLabels, endOfDay, 60) / ROUND);
            }
            widthRatio = -1;
            column = -1;
        }
    }

    /**
     * Layouts all day events on top of event rows
     *
     * @param blocks              event block
     * @param dayLayer            layout where day-long events inserted
     * @param start               beginning of first day in range
     * @param eventsInRangeByDay  day-long events of each day
     * @return height we must allocate on top of rows layout
     */
    private int layoutDaylongEvents(View blocks, FrameLayout dayLayer, GregorianCalendar start,
            ArrayList<List<EEvent>> eventsInRangeByDay)
    {
        // Per day, per row: how many days the row stays taken, counting this day. Each day copies
        // the previous day's counts minus one, floored at 0, so 0 marks a free row.
        ArrayList<List<Integer>> layoutMap = new ArrayList<>(7);
        boolean added = false;
        // Column width from the layer's current width; before the layer is measured this is 0.
        int cellWidth = dayLayer.getWidth() / 7;
        int maxHeightRow = 0;

        int cellHeight = (int) dp25;

        int dayLongHeight = 0;
        int i;
        GregorianCalendar date;
        // Same DST detection as in doInBackground; dsOffset1 keeps the week-start state, so millis
        // is 25 hours when the week starts in DST and 23 otherwise, and one plain day when nothing
        // changes.
        int changeDST = -1, dsOffset1, dsOffset2;
        long millis = MILLIS_PER_DAY, millis1, millis2;

        millis1 = start.getTimeInMillis();

        date = (GregorianCalendar) start.clone();
        dsOffset1 = date.getTimeZone().inDaylightTime(new Date(date.getTimeInMillis()))?1:0;
        dsOffset2 = date.getTimeZone().inDaylightTime(new Date(date.getTimeInMillis()))?1:0;

        for (i = 0; i < 7; i++)
        {
            date.add(Calendar.DATE, 1);
            if(dsOffset2 != (date.getTimeZone().inDaylightTime(new Date(date.getTimeInMillis()))?1:0)){
                changeDST = i;
                break;
            }
            dsOffset2 = date.getTimeZone().inDaylightTime(new Date(date.getTimeInMillis()))?1:0;
        }
        if (changeDST != -1)
        {
            millis = (dsOffset1 == 1 ? 25 : 23) * 60 * 60 * 1000;
        }

        for (int day = 0; day < 7; day++)
        {
            List<EEvent> oneDay = eventsInRangeByDay.get(day);

            if (day != 0)
            {
                layoutMap.add(new ArrayList<Integer>());
                for (int process = 0; process < layoutMap.get(day - 1).size(); process++)
                {
                    layoutMap.get(day).add(layoutMap.get(day - 1).get(process) > 0 ? (layoutMap.get(day - 1).get(process) - 1) : 0);
                }
            }
            else
            {
                layoutMap.add(new ArrayList<Integer>());
            }

            // Days without events still carry the map forward above.
            if (oneDay == null || oneDay.size() <= 0)
                continue;

            // Sort the day's events by due time, latest first
            Collections.sort(oneDay, new Comparator<EEvent>()
            {
                @Override
                public int compare(EEvent ltask, EEvent rtask)
                {
                    return rtask.getDueTime().compareTo(ltask.getDueTime());
                }

            });
            for (i = 0; i < oneDay.size(); i++)
            {
                final EEvent event = oneDay.get(i);

                if (fragment.getContext() == null)
                    return 0;
                // Stops with height 0 if the fragment lost its context during the layout.
                final DayLongEventView eventCell = new DayLongEventView(fragment.getContext(), event);

                boolean timeMidnight = (event.getStartHours() + event.getStartMinutes()) == 0;

                int firstDay, lastDay;
                millis2 = event.getStartTime().getTimeInMillis();
                long millis3 = event.getDueTime().getTimeInMillis();

                // Same first and last day formulas as doInBackground, relative to the week's first
                // midnight; wideDays below is the span in columns, at most seven.
                if(changeDST == -1){
                    firstDay = (int) Math
                            .max(0, Math.ceil((millis2 - millis1 - (timeMidnight ? 0 : 1000)) / (double) MILLIS_PER_DAY
                                    - (timeMidnight ? 0 : 1)));
                    lastDay = (int) Math
                            .min(6, Math.max(firstDay, Math.ceil(
                                    (millis3 - millis1 - (event.isAllDay() && timeMidnight ? 0 : 1000))
                                            / (double) MILLIS_PER_DAY - (event.isAllDay() && timeMidnight ? 0 : 1))));
                }
                else {
                    if(!((millis2 - millis1 - (timeMidnight ? 0 : 1000)) / (double) MILLIS_PER_DAY > changeDST)
                    ) {
                        firstDay = (int) Math.max(0, Math.ceil((millis2 - millis1 - (timeMidnight ? 0 : 1000)) / (double) MILLIS_PER_DAY
                                - (timeMidnight ? 0 : 1)));
                        lastDay = (int) Math
                                .min(6, Math.max(firstDay, Math.ceil(
                                        (millis3 - millis1 - (event.isAllDay() && timeMidnight ? 0 : 1000))
                                                / (double) MILLIS_PER_DAY
                                                - (event.isAllDay() && timeMidnight ? 0 : 1))));
                    }
                    else {
                        firstDay = (int) Math.max(0, Math
                                .ceil((millis2 - millis1 - (timeMidnight ? 0 : 1000) - millis) / (double) MILLIS_PER_DAY + 1
                                        - (timeMidnight ? 0 : 1)));
                        lastDay = (int) Math.min(6,
                                Math.max(firstDay, Math.ceil(
                                        (millis3 - millis1 - (event.isAllDay() && timeMidnight ? 0 : 1000)
                                                - millis) / (double) MILLIS_PER_DAY + 1
                                        - (event.isAllDay() && timeMidnight ? 0 : 1))));
                    }
                }

                int wideDays = Math.min(7, lastDay - firstDay + 1);
                int row = 0;

                // Row choice: the first row free on this day; on the first day, and when no row is
                // free, a new row is appended. Example: a Monday event three days wide holds row 0
                // with count 3; on Tuesday that count is 2, so a Tuesday event goes to row 1.
                if (day != 0)
                {
                    added = false;
                    for (int lv = 0; lv < layoutMap.get(day).size(); lv++)
                    {
                        if (layoutMap.get(day).get(lv) == 0)
                        {
                            added = true;
                            layoutMap.get(day).set(lv, wideDays);
                            row = lv;
                            break;
                        }
                    }
                }
                else
                {
                    added = true;
                    row = layoutMap.get(day).size();
                    layoutMap.get(day).add(wideDays);
                }

                if (!added)
                {
                    row = layoutMap.get(day).size();
                    layoutMap.get(day).add(wideDays);
                    added = true;
                }
                final int currentDay = day;

                // Clicks open PreviewEventActivity with the event under request 4 or, for to-dos,
                // PreviewTaskActivity with the to-do id under request 18.
                eventCell.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (!event.isToDo())
                        {
                            Intent i = new Intent(activity, PreviewEventActivity.class);
                            i.putExtra("task_object", event);
                            fragment.startActivityForResult(i, 4);
                        }
                        else
                        {
                            Intent intent = new Intent(activity, PreviewTaskActivity.class);
                            intent.putExtra("task_id", event.getToDoId());
                            fragment.startActivityForResult(intent, 18);
                        }
                    }
                });

                // The cell spans wideDays columns from this day's column and one 25 dp row, placed
                // at row × 25 dp.
                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(wideDays * cellWidth, cellHeight);
                params.setMargins(currentDay * cellWidth, row * cellHeight, 0, 0);
                dayLayer.addView(eventCell, params);

                if (row > maxHeightRow)
                {
                    maxHeightRow = row;
                }
            }
        }

        // Height is one 25 dp row per used row. Past five rows the container is fixed at 112 dp
        // and that value is returned instead.
        if (added)
        {
            dayLongHeight = cellHeight * (maxHeightRow + 1);
        }

        if (maxHeightRow > 0 && maxHeightRow > 4)
        {
            LinearLayout allDayBlock = blocks.findViewById(R.id.all_day_events_container);
            ViewGroup.LayoutParams params = allDayBlock.getLayoutParams();
            dayLongHeight = (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 112, activity.getResources().getDisplayMetrics());
            params.height = dayLongHeight;
            allDayBlock.setLayoutParams(params);
        }
        return dayLongHeight;
    }

    /**
     * Handles drops on the drag bar targets: delete, copy and share.
     */
    protected class DragEventListener2 implements View.OnDragListener
    {
        @Override
        public boolean onDrag(View v, DragEvent e)
        {
            // Accepts a drag only for plain-text clips; declining at start stops further events
            // for this target.
            switch (e.getAction())
            {
                case DragEvent.ACTION_DRAG_STARTED:
                    return e.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;
                case DragEvent.ACTION_DROP:
                {
                    // A drop ends drag mode, walks up from the target to the drag_bar ancestor and
                    // hides it; the loop expects that ancestor to exist.
                    sDragMode = false;
                    View dragBar = v;
                    do
                    {
                        dragBar = (View) dragBar.getParent();
                    }
                    while (dragBar.getId() != R.id.drag_bar);
                    dragBar.setVisibility(View.GONE);
                    v.setBackgroundColor(Color.TRANSPARENT);

                    // The dragged DayItemView travels as local state. Target 1 deletes through the
                    // fragment, target 2 puts the event in the static copy list and its text on
                    // the clipboard, target 3 shares it.
                    DayItemView dayItemView = (DayItemView) e.getLocalState();
                    EEvent event = dayItemView.getViewTask();
                    if (v.getId() == R.id.drop_target1)
                    {
                        ((WeekViewFragment) fragment).delete(event, dayItemView);
                    }
                    else if (v.getId() == R.id.drop_target2)
                    {
                        CalendarMainActivity.sCopyTask.clear();
                        CalendarMainActivity.sCopyTask.add(event);
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("iCalText", WeekViewFragment.toFullText(event, activity)));
                        Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
                    }
                    else if (v.getId() == R.id.drop_target3)
                    {
                        WeekViewFragment.share(activity, event);
                    }
                    return true;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    v.setBackgroundColor(Color.TRANSPARENT);
                    return true;
                // Entering a target highlights it; exiting, dropping or ending clears the
                // highlight.
                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setBackgroundColor(Color.parseColor("#99777777"));
                    return true;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setBackgroundColor(Color.TRANSPARENT);
                    return true;
                default:
                    return false;
            }
        }
    }

    protected class DragEventListener implements View.OnDragListener
    {

        /**
         * Placeholder previewing the drop slot: made on enter, attached on the first location
         * event, moved on later ones and removed on exit or drop.
         */
        private View dragShadow;

        /**
         * Row index under the drag: y divided by one hour's height in pixels, where the 1 dp size
         * converts dp to px. Example: density 2 and hourHeight 100 give 200 px per row, so y 450
         * is row 2. It counts shown rows, not clock hours.
         */
        private int hourAt(DragEvent e)
        {
            int hour;
            float paddingBottom =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());

            hour = (int) (e.getY() / (hourHeight * paddingBottom));

            return hour;
        }

        /**
         * Minute within the row, floored to a slot. Example: density 2, 4 slots, y 450 in row 2
         * gives offset 50 px at 50 px per slot, slot 1, minute 15.
         */
        private int minuteAt(DragEvent e, int hour)
        {
            int minute;

            float paddingBottom =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            int offset = (int) (e.getY() - hour * hourHeight * paddingBottom);

            if(offset>0){
                float wholeSlotInPixels = hourHeight * paddingBottom / slotsPerHour;
                int slotInt = (int) Math.floor(offset / wholeSlotInPixels);
                minute = (int) (60.0 * slotInt / slotsPerHour);
            }
            else {
                minute = 0;
            }
            return minute;
        }

        /**
         * Pages to the next week when x plus a quarter of the column width reaches minX, the
         * scroll view's right edge, and to the previous week when x minus that quarter reaches
         * zeroX, the first column's screen x; at most one move per call.
         */
        private boolean scrollHorizontally(float localX, int minX, int maxX, int zeroX)
        {
            int shift;
            float shiftX = maxX / 4;

            shift = (int) (localX + shiftX);
            if (shift >= minX)
            {
                WeekViewFragment weeksScreen = (WeekViewFragment) fragment;
                weeksScreen.moveRight();
                return true;
            }
            shift = (int) (localX - shiftX);
            if (shift <= zeroX)
            {
                WeekViewFragment weeksScreen = (WeekViewFragment) fragment;
                weeksScreen.moveLeft();
                return true;
            }
            return false;
        }

        /**
         * Scrolls down a quarter of the shadow height when the shadow's bottom comes within 100 px
         * of the visible bottom, and up by the same step when its top, less that step, reaches the
         * visible top.
         */
        private boolean scrollVertically(float localY, int maxY, NestedScrollView nestedScrollView)
        {
            int shift;
            shift = nestedScrollView.getScrollY();
            if (localY + maxY > nestedScrollView.getMeasuredHeight() + shift - 100)
            {
                nestedScrollView.smoothScrollBy(0, maxY / 4);
                return true;
            }
            if (localY - shift - maxY / 4 <= 0)
            {
                nestedScrollView.smoothScrollBy(0, -(maxY / 4));
                return true;
            }
            return false;
        }

        /**
         * Snaps y to the top of the slot under the drag. Example: density 2 and 4 slots turn y 450
         * into position 2.25 hours, 2.25 × 200 = 450 px; y 470 also gives 450.
         */
        private int snappedY(DragEvent e)
        {
            int postY;
            int hour;
            int offset;
            float paddingBottom =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());

            hour = (int) (e.getY() / (hourHeight * paddingBottom));
            offset = (int) (e.getY() - hourHeight * hour * paddingBottom);

            // position in hours, snapped down to a slot
            float position = hour;
            if (offset > 0)
            {
                float wholeSlotInPixels = hourHeight * paddingBottom / slotsPerHour;
                int slotInt = (int) Math.floor(offset / wholeSlotInPixels);
                position += (float) (slotInt * 1.0 / slotsPerHour);
            }

            postY = (int) Math.ceil(position * hourHeight * paddingBottom);
            String tag_view = String.valueOf(postY);

            return postY;
        }

        @Override
        public boolean onDrag(View view, DragEvent e)
        {
            View pageView;

            switch (e.getAction())
            {
                // Every column gets DRAG_STARTED; for a plain-text drag each walks up to the page
                // root main_view, shows its drag bar and sets drag mode. Other drags are declined.
                case DragEvent.ACTION_DRAG_STARTED:
                    if (e.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                    {
                        pageView = view;
                        for (; ; )
                        {
                            pageView = (View) pageView.getParent();
                            if (pageView.getId() == R.id.main_view)
                            {
                                break;
                            }
                        }
                        WeekPageHolder holder = (WeekPageHolder) pageView.getTag(R.id.object_holder);
                        holder.dragBar.setVisibility(View.VISIBLE);

                        sDragMode = true;
                        return true;
                    }
                    return false;
                case DragEvent.ACTION_DRAG_ENTERED:
                {
                    // Sized like the dragged item at its left margin and the snapped y, but hidden
                    // and unattached until the first location event.
                    dragShadow = new View(activity);
                    dragShadow.setVisibility(View.INVISIBLE);
                    dragShadow.setBackgroundColor(Color.parseColor("#99777777"));
                    DayItemView draggedView = (DayItemView) e.getLocalState();
                    RelativeLayout.LayoutParams shadowParams =
                            new RelativeLayout.LayoutParams(draggedView.getViewWidth(), draggedView.getViewHeight());
                    shadowParams.setMargins(draggedView.getViewMarginLeft(), snappedY(e), 0, 0);
                    dragShadow.setPadding(4, -4, 4, -4);
                    dragShadow.setLayoutParams(shadowParams);
                    return true;
                }

                // Without a shadow, i.e. before any ENTERED, the event is declined.
                case DragEvent.ACTION_DRAG_EXITED:
                    if (dragShadow == null)
                    {
                        return false;
                    }
                    ((RelativeLayout) (view)).removeView(dragShadow);
                    return true;
                // The first location event attaches the shadow; later ones move it to the snapped
                // y and show it, then auto-scroll is checked in both directions.
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (dragShadow == null)
                    {
                        return false;
                    }
                    else
                    {
                        if (dragShadow.getParent() == null)
                        {
                            ((RelativeLayout) (view)).addView(dragShadow);
                        }
                        else
                        {
                            dragShadow.setY(snappedY(e));
                            dragShadow.setVisibility(View.VISIBLE);
                        }
                        pageView = view;
                        for (; ; )
                        {
                            pageView = (View) pageView.getParent();
                            if (pageView.getId() == R.id.main_view)
                            {
                                break;
                            }
                        }
                        NestedScrollView scroll_view =
                                pageView.findViewById(R.id.main_scroll_view);
                        int[] location1 = new int[2];
                        View v1 = pageView.findViewById(R.id.day0);
                        // Get the x, y location and store it in the location[] array
                        // location[0] = x, location[1] = y.
                        v1.getLocationOnScreen(location1);
                        // Screen x of the first column's left edge and of the drag point (this
                        // column's left plus the event x) feed scrollHorizontally.
                        int xRelativeToScreen = location1[0];

                        int[] location = new int[2];

                        view.getLocationOnScreen(location);
                        int xRelativeToScreenWindow = location[0];
                        float xRelative = xRelativeToScreenWindow + e.getX();
                        scrollVertically(dragShadow.getY(), dragShadow.getHeight(), scroll_view);
                        scrollHorizontally(xRelative, (int) scroll_view.getX() + scroll_view.getWidth(), view.getWidth(),
                                xRelativeToScreen);

                        return true;
                    }
                case DragEvent.ACTION_DROP:
                    // The drop clears drag mode and the shadow, hides the bar, and moves the
                    // dragged view into this column at the snapped y at once, before any check; a
                    // failed check rebuilds the pages, which removes it again.
                    sDragMode = false;

                    if (dragShadow != null)
                    {
                        ((RelativeLayout) (view)).removeView(dragShadow);
                    }
                    View dropPageView = view;
                    for (; ; )
                    {
                        dropPageView = (View) dropPageView.getParent();
                        if (dropPageView.getId() == R.id.main_view)
                        {
                            break;
                        }
                    }
                    WeekPageHolder holder = (WeekPageHolder) dropPageView.getTag(R.id.object_holder);
                    holder.dragBar.setVisibility(View.GONE);

                    DayItemView dayItemView = (DayItemView) (e.getLocalState());

                    // Row index and minute under the drop point.
                    int startHour = hourAt(e);
                    int minute = minuteAt(e, startHour);

                    if (dayItemView.getParent() != null)
                    {
                        ((RelativeLayout) dayItemView.getParent()).removeView(dayItemView);
                    }
                    ((RelativeLayout) (view)).addView(dayItemView);
                    dayItemView.setY(snappedY(e));
                    dayItemView.invalidate();

                    // search beginning hour
                    View dropTarget = view;
                    for (; ; )
                    {
                        dropTarget = (View) dropTarget.getParent();
                        if (dropTarget.getId() == R.id.main_view)
                        {
                            break;
                        }
                    }
                    holder = (WeekPageHolder) dropTarget.getTag(R.id.object_holder);

                    // Turns the row index into a clock hour by counting used hours until the count
                    // passes it. Example: used hours 8 to 17 with row 2 give hour 10. A row past
                    // the last used hour leaves hour 0.
                    int startColumn = 0;
                    int availableHours = 0;
                    for (int i = 0; i < 24; i++)
                    {
                        if (!holder.hourFree[i])
                        {
                            availableHours += 1;
                        }
                        if (availableHours > startHour)
                        {
                            startColumn = i;
                            break;
                        }
                    }
                    EEvent eventDrop = dayItemView.getViewTask();
                    final MoveTaskFromSeriesDialog seriesDialog =
                            new MoveTaskFromSeriesDialog(WeekViewPagerAdapter.this.activity);

                    // The previous move keeps the choice made for it, since its snackbar may be
                    // dismissed only after the reset below.
                    if (lastMoveChoice != null)
                    {
                        lastMoveChoice[0] = seriesChoice;
                    }
                    // This drop's own holder: Integer.MIN_VALUE means not yet frozen, so its
                    // snackbar callback reads the live seriesChoice until the next drop writes the
                    // choice into it.
                    final int[] moveChoice = { Integer.MIN_VALUE };
                    lastMoveChoice = moveChoice;
                    seriesChoice = DIALOG_CANCELLED;
                    // Repeating occurrences ask how to apply the move and the answer lands in
                    // seriesChoice later; other events count as NOT_REPEATING at once.
                    if (eventDrop.getRepeating() == EEvent.TASK_FROM_REPEATING)
                    {
                        showSeriesChoiceDialog(seriesDialog);
                    }
                    else
                    {
                        seriesChoice = NOT_REPEATING;
                    }

                    // New start: the column's day at the dropped hour and minute; the end keeps
                    // the event's duration.
                    GregorianCalendar timeStart = new GregorianCalendar();
                    timeStart.setTimeInMillis(((GregorianCalendar) view.getTag()).getTimeInMillis());
                    timeStart.set(Calendar.MINUTE, minute);
                    timeStart.set(Calendar.HOUR_OF_DAY, startColumn);
                    GregorianCalendar timeEnd = new GregorianCalendar();

                    long duration = eventDrop.getDueTime().getTimeInMillis() - eventDrop.getStartTime().getTimeInMillis();
                    timeEnd.setTimeInMillis(timeStart.getTimeInMillis() + duration);

                    // Exclusive events are checked with checkExclusive, others with
                    // checkNonExclusive, both excluding the event's own id. A conflict shows a
                    // toast, rebuilds all pages to discard the visual move and declines the drop.
                    if (eventDrop.isExclusive())
                    {
                        if (!dbHelper.checkExclusive(timeStart, timeEnd, eventDrop.getId()))
                        {
                            Toast.makeText(WeekViewPagerAdapter.this.activity,
                                    WeekViewPagerAdapter.this.activity.getString(R.string.event_overlaps), Toast.LENGTH_LONG).
                                    show();
                            WeekViewPagerAdapter.this.notifyDataSetChanged();
                            return false;
                        }
                    }
                    else if(!dbHelper.checkNonExclusive(timeStart,timeEnd, eventDrop.getId()))
                    {
                        Toast
                                .makeText(WeekViewPagerAdapter.this.activity,
                                        WeekViewPagerAdapter.this.activity.getString(R.string.event_overlaps_non_exclusive),
                                        Toast.LENGTH_LONG).show();
                        WeekViewPagerAdapter.this.notifyDataSetChanged();
                        return false;
                    }

                    // The event's start is changed in place; deltaStartInMinutes holds the
                    // difference in milliseconds and is converted to minutes when shifting the due
                    // time.
                    long msOldStartTime = eventDrop.getStartTime().getTimeInMillis();
                    eventDrop.getStartTime().setTimeInMillis(((GregorianCalendar) view.getTag()).getTimeInMillis());
                    eventDrop.getStartTime().set(Calendar.MINUTE, minute);
                    eventDrop.getStartTime().set(Calendar.HOUR_OF_DAY, startColumn);

                    long msNewStartTime = eventDrop.getStartTime().getTimeInMillis();
                    long deltaStartInMinutes = msNewStartTime - msOldStartTime;

                    // A start moved by more than 100 ms shifts the due time by the same whole
                    // minutes and offers undo; an unchanged start saves nothing.
                    if (Math.abs(deltaStartInMinutes) > 100)
                    {
                        eventDrop.getDueTime().add(Calendar.MINUTE, (int) (deltaStartInMinutes / (60 * 1000)));

                        SimpleDateFormat format = new SimpleDateFormat(is24Hour ? "HH:mm" : "hh:mm a", Locale.US);
                        // Day name at index DAY_OF_WEEK − 1 of dayNamesFull, then the date without
                        // year and the time in the pattern chosen by is24Hour.
                        String date = dayNamesFull[eventDrop.getStartTime().get(Calendar.DAY_OF_WEEK) - 1] + ", ";
                        date = date + DateUtils
                                .formatDateTime(WeekViewPagerAdapter.this.activity.getApplicationContext(), eventDrop.getStartTime().getTimeInMillis(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                        date = date + " " + format.format(new Date(eventDrop.getStartTime().getTimeInMillis()));

                        final EEvent currentEvent = eventDrop;
                        // Nothing is saved until the snackbar is dismissed. Undo only rebuilds the
                        // pages from the database, discarding the in-memory change; any other
                        // dismissal, including timeout, saves it.
                        snackbar = Snackbar.make(dropPageView, fragment.getString(R.string.event_moved, date), Snackbar.LENGTH_LONG)
                                .setAction(R.string.event_move_undo, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v) {
                                        WeekViewPagerAdapter.this.notifyDataSetChanged();
                                    }
                                }).addCallback(new Snackbar.Callback()
                                {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event)
                                    {
                                        super.onDismissed(snackbar, event);
                                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION)
                                        {
                                            // Reminder times are recomputed from the new start
                                            // before saving; reminders set to NONE keep theirs.
                                            for (EEventReminder reminder : currentEvent.getReminder())
                                            {
                                                if (reminder.getReminder() != CReminder.NONE)
                                                {
                                                    reminder.setReminderTime(CReminder
                                                            .countReminderTime(reminder.getReminder(), currentEvent.getStartTime()));
                                                }
                                            }
                                            // To-dos are saved through the tasks database: the
                                            // stored task takes the new start, and the new due
                                            // time only when its due time is enabled.
                                            if (currentEvent.isToDo())
                                            {
                                                DBTasksHelper todosHelper = DBTasksHelper.getInstance(activity);
                                                ETask todo = todosHelper.getTask(currentEvent.getToDoId());
                                                if (todo != null){
                                                    todo.setStartTime(currentEvent.getStartTime());
                                                    if (todo.isEnabledDueTime()){
                                                        todo.setDueTime(currentEvent.getDueTime());
                                                    }
                                                    todosHelper.updateTask(todo,false);

                                                    WidgetsManager.updateToDoWidgets(activity.getApplicationContext());
                                                }

                                            }
                                            else {
                                                ArrayList<Long> filesToDelete = new ArrayList<>();
                                                // A frozen choice wins over the live one. Cancelled:
                                                // the dialog is dismissed and the pages rebuilt
                                                // without saving. FROM_THIS_ON goes through
                                                // updateOrRebuildSeries. WHOLE_SERIES first sets
                                                // TASK_LEFT_OUT_FROM_REPEATING and recurrence type
                                                // 0; it and NOT_REPEATING are then saved with
                                                // updateTask.
                                                int choice = moveChoice[0] == Integer.MIN_VALUE ? seriesChoice : moveChoice[0];
                                                if (choice == DIALOG_CANCELLED) {
                                                    if (seriesDialog != null) {
                                                        seriesDialog.dismiss();
                                                    }
                                                    WeekViewPagerAdapter.this.notifyDataSetChanged();
                                                }
                                                else if (choice == FROM_THIS_ON) {
                                                    dbHelper.updateOrRebuildSeries(currentEvent, filesToDelete);
                                                }
                                                else {
                                                    if (choice == WHOLE_SERIES) {
                                                        currentEvent.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                                                        currentEvent.getRecurrence().updateType(0);
                                                    }
                                                    dbHelper.updateTask(currentEvent, filesToDelete);
                                                }
                                            }
                                            // The application context is used, so the
                                            // notifications still go out after the fragment is
                                            // detached.
                                            try {
                                                // Sends the reminder receiver operation "0",
                                                // announces changed calendar content and updates
                                                // widgets; exceptions here are swallowed after the
                                                // save has already run.
                                                final Context appContext = activity.getApplicationContext();
                                                final Intent notIntent = new Intent(appContext, ReminderReceiver.class);
                                                notIntent.putExtra("operation", "0");
                                                appContext.sendBroadcast(notIntent);

                                                // refresh calendar views
                                                appContext.
                                                        sendBroadcast(new Intent("calendar_content_changed"));

                                                // refresh calendar widget
                                                WidgetsManager.updateCalendarWidgets(appContext);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                });
                        // 5000 ms replaces LENGTH_LONG as the undo window.
                        snackbar.setDuration(5000);
                        snackbar.show();
                    }
                    return true;
                // Hides the drag bar of the page holding this column when the drag ends, whatever
                // its result.
                case DragEvent.ACTION_DRAG_ENDED:
                    View endPageView = view;
                    for (; ; )
                    {
                        endPageView = (View) endPageView.getParent();
                        if (endPageView.getId() == R.id.main_view)
                        {
                            break;
                        }
                    }

                    WeekPageHolder weekPageHolder = (WeekPageHolder) endPageView.getTag(R.id.object_holder);
                    View dragBar = weekPageHolder.dragBar;
                    dragBar.setVisibility(View.GONE);
                    return true;

                default:
                    break;
            }
            return false;
        }

        /**
         * List position 1 picks FROM_THIS_ON and any other position WHOLE_SERIES. Cancelling sets
         * DIALOG_CANCELLED and dismisses the current snackbar, whose callback then rebuilds the
         * pages without saving.
         */
        private void showSeriesChoiceDialog(final MoveTaskFromSeriesDialog dialog)
        {
            dialog.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    if (position != 1)
                    {
                        seriesChoice = WHOLE_SERIES;
                    }
                    else
                    {
                        seriesChoice = FROM_THIS_ON;
                    }
                    dialog.dismiss();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    seriesChoice = DIALOG_CANCELLED;
                    if(snackbar != null) {
                        snackbar.dismiss();
                    }

                }
            });

            dialog.show();

        }
    }

    /**
     * View of an event in the all-day area; supplies its context menu info.
     */
    private class DayLongEventView extends FrameLayout
    {
        /**
         * Returned by getContextMenuInfo; stays null for a view built with the context-only
         * constructor.
         */
        private DayLongEventContextMenuInfo menuInfo;
        private EEvent event;

        public DayLongEventView(Context context)
        {
            super(context);
        }

        public DayLongEventView(Context context, final EEvent event)
        {
            super(context);

            // The item is inflated without a parent and added at the end, so this view wraps it;
            // the inflated frame is the menu info's target view.
            FrameLayout frame = (FrameLayout) inflater.inflate(R.layout.day_long_event_item, null);

            menuInfo = new DayLongEventContextMenuInfo(event, frame);

            this.event = event;
            ImageView icon = frame.findViewById(R.id.day_event_item_icon);
            TextView title = frame.findViewById(R.id.dayong_event_item_title);

            // The event's category must be non-null here. A color other than 0 and opaque white
            // tints the marker, and non-to-do events also get a 6 dp strip in that color;
            // non-to-do events without such a color get 1 px title padding instead.
            int color = event.getCategory().getColor();

            if(color != 0 && color != 0xFFFFFFFF) {
                View categoryColor = frame.findViewById(R.id.dayong_event_marker);
                categoryColor.setBackgroundColor(event.getCategory().getColor());
                if (!event.isToDo()) {
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                                            context.getResources().getDisplayMetrics()),
                                    ViewGroup.LayoutParams.MATCH_PARENT);
                    params.setMargins(3, 3, 0, 3);
                    View imageView = new View(context);
                    imageView.setLayoutParams(params);
                    imageView.setBackgroundColor(event.getCategory().getColor());
                    frame.addView(imageView);
                }
            }
            else if(!event.isToDo()) { // padding
                title.setPadding(1,0,0,0);
            }

            // The to-do icon shows only for to-dos, and free/busy categories show the busy text
            // when the subject is empty.
            icon.setVisibility(event.isToDo() ? View.VISIBLE : View.GONE);

            if (TextUtils.isEmpty(event.getSubject()) && event.getCategory().isFreeBusy())
            {
                title.setText(fragment.getString(R.string.busy));
            }
            else
            {
                title.setText(event.getSubject());
            }
            title.setTextSize(11f);

            // Clears any strike-through before setting it again for completed items.
            if ((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) > 0)
            {
                title.setPaintFlags(title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            if (event.isToDo())
            {
                if (event.isCompleted())
                {
                    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    int textColor;
                    // Completed to-dos: the category color's weighted brightness 0.213 R + 0.715 G
                    // + 0.072 B picks the gray; below 128 gives Color.GRAY, otherwise the platform
                    // darker gray.
                    if(0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color)<128){
                        textColor = Color.GRAY;
                    }
                    else {
                        textColor = activity.getResources().getColor(android.R.color.darker_gray);
                    }
                    title.setTextColor(textColor);
                }
                else if (event.getDueTime() != null)
                {
                    // Overdue check: the due time plus one minute, plus a day for all-day to-dos,
                    // that is not after now turns the title red.
                    GregorianCalendar today = (GregorianCalendar) event.getDueTime().clone();

                    if (event.isAllDay())
                    {
                        today.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    today.add(Calendar.MINUTE, 1);

                    if (!today.getTime().after(new Date()))
                    {
                        title.setTextColor(activity.getColor(R.color.theme_red_text));
                    }
                }
            }
            else
            {
                if (event.isCompleted())
                {
                    title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    title.setTextColor(0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color)<128?Color.GRAY:
                            activity.getResources().getColor(android.R.color.darker_gray));
                }
            }

            addView(frame);
        }

        @Override
        protected ContextMenu.ContextMenuInfo getContextMenuInfo()
        {
            return menuInfo;
        }

    }

    /**
     * Turns layouts into DayItemViews ready to add: content view with title and optional notes,
     * colors, click to preview, long-click to drag, and width and left margin from the display
     * width; also updates firstEventView.
     */
    private List<DayItemView> createDayItems(EventLayout[] eventLayouts)
    {
        List<DayItemView> views = new ArrayList<DayItemView>(eventLayouts.length);
        for (int i = 0; i < eventLayouts.length; i++)
        {
            final EventLayout eventLayout = eventLayouts[i];
            // Layout choice follows showEventNotes, which notifyDataSetChanged refreshes.
            View v = inflater.inflate((showEventNotes ? R.layout.day_item_with_notes : R.layout.day_item), null);
            DayItemHolder h = new DayItemHolder();
            h.icon = v.findViewById(R.id.day_event_item_icon);
            h.title = v.findViewById(R.id.day_evnet_item_title);
            
            if (showEventNotes)
            {
                h.notes = v.findViewById(R.id.day_event_item_notes);
            }
            v.setTag(h);

            int categoryColor = eventLayout.event.getCategory().getColor();
            // Color 0 (fully transparent) falls back to white in the light theme and a light gray
            // otherwise.
            if (categoryColor == 0x00000000)
            {
                if (ThemeManager.getTheme() == ThemeManager.Theme.LIGHT) {
                    categoryColor = 0xFFFFFFFF;
                }
                else
                    categoryColor = Color.parseColor("#cdcdcd");
            }

            // Weighted brightness of the category color, 0 to 255: below 127.5 gives white text,
            // otherwise the primary text color. Example: pure blue 0xFF0000FF gives 0.072 × 255 ≈
            // 18.4, so white.
            double brightness = 0.213 * Color.red(categoryColor) + 0.715 * Color.green(categoryColor) + 0.072 * Color.blue(categoryColor);
            int textColor = brightness < 127.5 ? 0xFFFFFFFF : ContextCompat.getColor(fragment.getContext(), R.color.text_color_primary);

            if (eventLayout.event.isToDo()) {
                h.icon.setVisibility(View.VISIBLE);
            }
            h.title.setTextColor(textColor);

            // Completed items of both kinds are struck through and grayed; unfinished to-dos whose
            // due time plus one minute is not after now turn red.
            if (eventLayout.event.isToDo())
            {
                if (eventLayout.event.isCompleted())
                {
                    h.title.setPaintFlags(h.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    h.title.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
                }
                else if (eventLayout.event.getDueTime() != null)
                {
                    GregorianCalendar today = (GregorianCalendar)eventLayout.event.getDueTime().clone();

                    today.add(Calendar.MINUTE, 1);

                    if (!today.getTime().after(new Date()) ){
                        h.title.setTextColor(activity.getColor(R.color.theme_red_text));
                    }
                }
            }
            else
            {
                if (eventLayout.event.isCompleted())
                {
                    h.title.setPaintFlags(h.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    h.title.setTextColor(activity.getResources().getColor(android.R.color.darker_gray));
                }
            }

            if (showEventNotes)
            {
                h.notes.setTextColor(Color.DKGRAY);
            }

            h.title.setTransformationMethod(HideSpaceTransformationMethod.getInstance());

            if (TextUtils.isEmpty(eventLayout.event.getSubject()) && eventLayout.event.getCategory().isFreeBusy())
            {
                h.title.setText(fragment.getString(R.string.busy));
            }
            else
            {
                h.title.setText(eventLayout.event.getSubject());
            }

            if (showEventNotes)
            {
                if (eventLayout.event.getNotes() == null || eventLayout.event.getNotes().length() == 0)
                {
                    h.notes.setVisibility(View.GONE);
                }
                else
                {
                    h.notes.setVisibility(View.VISIBLE);

                    // Notes are rendered as HTML with no movement method and tightened line
                    // spacing.
                    h.notes.setHtml(eventLayout.event.getNotes());
                    h.notes.setMovementMethod(null);

                    h.notes.setLineSpacing(0, 0.8F);
                    h.notes.setTransformationMethod(HideSpaceTransformationMethod.getInstance());
                }
            }

            // Slot range, column, width ratio and color go to DayItemView, which computes height
            // and top margin from them with ROUND.
            DayItemView dayItemView = new DayItemView(activity, eventLayout.startSlot, eventLayout.endSlot, eventLayout.column,
                    eventLayout.widthRatio, categoryColor, ROUND, "week_fragment", false);
            dayItemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    EEvent event = eventLayout.event;
                    if (!event.isToDo())
                    {
                        Intent i = new Intent(activity, PreviewEventActivity.class);
                        i.putExtra("task_object", event);
                        fragment.startActivityForResult(i, 4);
                    }
                    else
                    {
                        Intent intent = new Intent(activity, PreviewTaskActivity.class);
                        intent.putExtra("task_id", event.getToDoId());
                        fragment.startActivityForResult(intent, 18);

                    }
                }
            });
            dayItemView.setViewTask(eventLayout.event);
            // Long-click starts a system drag with a plain-text clip, so both drag listeners
            // accept it, and with the view itself as local state, which the drop handlers cast
            // back to DayItemView.
            dayItemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    ClipData.Item item = new ClipData.Item("lol");
                    ClipData dragData = new ClipData("lol", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN }, item);
                    View.DragShadowBuilder myShadow = new DayViewPagerAdapter.MyDragShadowBuilder(view);

                    view.startDrag(dragData, myShadow, view, 0);
                    return true;
                }
            });
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager()
                    .getDefaultDisplay().getMetrics(metrics);

            int displayWidth = metrics.widthPixels;

            int marginsUp = activity.getResources().getDimensionPixelSize(R.dimen.margin_adjust);

            // Width and left margin are ratios of one eighth of the display width less
            // margin_adjust. Example: width 1080 px and margin 40 px with ratio 0.5 give 0.5 ×
            // 1040 / 8 = 65 px. The left margin gets 1 extra px.
            dayItemView.setViewWidth(
                    (int)((dayItemView.getRatioWidth()*(displayWidth-marginsUp))/8)
            );
            dayItemView.setViewMarginLeft(1+
                    (int)((dayItemView.getRatioMarginLeft()*(double)(displayWidth-marginsUp)/8.0))
            );

            // Title size in sp: 0.42 of the view height, capped at 11.
            h.title.setTextSize(Math.min(dayItemView.getViewHeight()*0.42f,11));

            dayItemView.addView(v, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            dayItemView.setPadding(4, -4, 4, -4);
            views.add(dayItemView);

            // Only the first layout of each call is a candidate; it replaces firstEventView when
            // it sits higher, and getView later consumes it.
            if (eventLayout == eventLayouts[0])
            {
                if (firstEventView == null || firstEventView.getViewMarginTop() > dayItemView.getViewMarginTop())
                {
                    firstEventView = dayItemView;
                }
            }

            if (showEventNotes)
            {
                final HtmlTextView notes = h.notes;
                // After the first layout pass, limits notes to the number of whole lines that fit
                // and then stops listening.
                h.notes.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        notes.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // show only as many lines as fit
                        notes.setMaxLines(notes.getHeight() / notes.getLineHeight());
                    }
                });
            }
        }
        return views;
    }

}
