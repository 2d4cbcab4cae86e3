/*
 * Builds each page of a swipeable day view. A page position becomes a date, and that day's events
 * and tasks are loaded from the calendar database. They are split into all-day and timed entries
 * and drawn as an hour grid with labels, separators, column-laid event blocks and a current-time
 * marker. Time scale, row heights and slot sizes come from shared preferences and are recomputed
 * on each notifyDataSetChanged. Hours without events can be collapsed, so a per-page emptyHours
 * array maps screen rows to clock hours for tapping, drawing and dropping. Dragging a block saves
 * the move once its undo snackbar closes.
 */
package com.priralor.android.calendar.adapters;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priralor.android.calendar.TimePreference;
import com.priralor.android.calendar.activities.EventEditActivity;
import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.dialogs.MoveTaskFromSeriesDialog;
import com.priralor.android.calendar.fragments.CalendarPreferenceFragment;
import com.priralor.android.calendar.fragments.DayViewFragment;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.widget.DayItemView;
import com.priralor.android.calendar.widget.MenuView;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.epim_lib.adapters.RecyclingPagerAdapter;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.adapters.SelectPriorityAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.managers.WidgetsManager;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.receivers.ReminderReceiver;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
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

/**
 * Pager adapter that shows one day per page: an hour grid, the day's timed events
 * laid out in columns and a list of all-day events.
 */

public class DayViewPagerAdapter extends RecyclingPagerAdapter {

    /**
     * Minutes in one day; multiplied by minuteHeight it gives the dp height of a full 24-hour
     * column, from which slotCount is derived.
     */
    public static final int MINUTES_IN_DAY = 1440;
    /**
     * Divisor that turns a dp offset into a layout slot index (slot = dp / ROUND). It is also
     * passed to each DayItemView, so both sides measure slots the same way; changing it changes
     * slotCount, snapSlots and every startSlot and endSlot.
     */
    public static final float ROUND = 4.165f;
    /**
     * Set on the view of the first block in the layouts array handed to layoutEventBlocks, so that
     * block can be found by tag within the page.
     */
    public final static String FIRST_EVENT_TAG = "FirstEventOnRelativeLayout";
    /**
     * SCROLLVIEW_TAG and LISTLVIEW_TAG are prefixes; getView appends the page position, giving
     * each page's scroll view and all-day list a tag distinct from the other pages'.
     */
    public static final String SCROLLVIEW_TAG = "scrollView";
    public static final String LISTLVIEW_TAG = "listlView";

    // Input hiddenIds via setHiddenId().
    private List<Long> hiddenIds;

    /**
     * Snackbar of the most recent drop; the series dialog's cancel listener dismisses it, which
     * runs its onDismissed callback.
     */
    private Snackbar snackbar;

    /**
     * Host activity and fragment, fixed at construction; the fragment starts the preview and edit
     * activities for results and registers context menus, and the drag listener casts it to
     * DayViewFragment to turn pages.
     */
    private FragmentActivity activity;
    private Fragment fragment;
    private LayoutInflater inflater;

    /**
     * Source of the day's events through getListTasks, and of the overlap checks and writes done
     * after a drag-and-drop.
     */
    private DBCalendarHelper calendarHelper;
    /**
     * Priority icon resources, indexed through SelectPriorityAdapter.recalcId for any priority
     * other than MEDIUM.
     */
    private TypedArray priorityIcons;

    /**
     * showNotes and hideEmptySlots come from the calendar_preference file and are reread by
     * notifyDataSetChanged, so a settings change takes effect on the next rebuild.
     */
    private boolean showNotes;
    private boolean hideEmptySlots;

    /**
     * Hour range kept on screen when empty slots are not hidden; read once in the constructor and
     * widened in getView by events that fall outside it.
     */
    private int fromHour;
    private int toHour;
    /**
     * Weekday names indexed with DAY_OF_WEEK - 1, so Calendar.SUNDAY (1) maps to element 0.
     */
    private String[] weekdayNames;

    /**
     * Contact and contact-reference repositories; layoutEventBlocks queries both for each event
     * block to build its participants line.
     */
    private ContactRepository contactRepository;
    private SQLiteRepository<ContactRef> contactRefRepository;

    /**
     * Rows drawn per hour, one of 1, 2, 4, 6 or 12, mapped from the stored preference index 0 to
     * 4.
     */
    private int timeScale;
    /**
     * Height of one shown hour in dp, 25 dp per row times timeScale (100 dp at timeScale 4);
     * multiplied by the density factor px before any pixel math.
     */
    private int hourHeight;
    /**
     * dp per minute, hourHeight / 60; about 0.833 at the default hourHeight of 50.
     */
    private float minuteHeight;
    /**
     * Number of ROUND-dp slots in a full day plus one; sizes the per-slot lists in layoutEvents
     * and caps endSlot.
     */
    private int slotCount;
    /**
     * Minimum event height in slots; shorter events are stretched to it in EventLayoutItem.
     */
    private int snapSlots;

    /**
     * Looked up by an event's global id to decide whether its block shows the attachment icon.
     */
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRepository;

    /**
     * Static, so it is shared by every adapter instance and overwritten by the latest constructor;
     * it picks the 12- or 24-hour page and label layouts and the time pattern in the move
     * snackbar.
     */
    private static boolean is24Hour;

    /**
     * Outcomes of a drop: MOVE_CANCELED when the series dialog is cancelled or not answered,
     * MOVE_NONE for a non-series event, MOVE_SERIES or MOVE_SINGLE for the two dialog answers.
     */
    private static final int MOVE_CANCELED = -1;
    private static final int MOVE_NONE = 0;
    private static final int MOVE_SERIES = 1;
    private static final int MOVE_SINGLE = 2;

    /**
     * Written by the series dialog listeners and copied into a drop's own choice array when the
     * dialog closes; one field shared by all drops of this adapter.
     */
    private int moveChoice;

    /**
     * Fixed page count reported to the pager; dateForPosition turns any position in this range
     * into a day.
     */
    private static final int PAGE_COUNT = 766643;


    /**
     * Length in minutes of the slot under the last tap, sent with timeOfStartNewEvent to
     * EventEditActivity when the add button is clicked.
     */
    private int minuteDuration;
    /**
     * Start time picked by the last tap on the events area; read by the add button's click
     * handler.
     */
    public GregorianCalendar timeOfStartNewEvent;
    /**
     * The quick-add button currently on screen, or null; a new tap removes it before creating
     * another, and clicking it detaches it.
     */
    public Button addButton;

    /**
     * Drag shadow drawn from a bitmap snapshot of the dragged event block, taken when the builder
     * is created at drag start.
     */
    public static class MyDragShadowBuilder extends View.DragShadowBuilder {

        // The drag shadow image, defined as a drawable thing.
        private static Drawable shadow;

        // Defines the constructor for myDragShadowBuilder
        public MyDragShadowBuilder(View v) {

            // Stores the View parameter passed to myDragShadowBuilder.
            super(v);

            Bitmap bitmap;

            // The view must have nonzero width and height, since Bitmap.createBitmap rejects zero
            // sizes. shadow is static, so each new builder replaces the drawable used by
            // onDrawShadow of any earlier one.
            bitmap = renderShadow(v);

            // Creates a draggable image that will fill the Canvas provided by the system.

            shadow = new BitmapDrawable(v.getResources(), bitmap);
        }

        /**
         * Draws the view's current appearance into a new ARGB_8888 bitmap the size of the view.
         */
        private Bitmap renderView(View v) {

            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                    Bitmap.Config.ARGB_8888);

        /*
        Draw the specified view's content into a bitmap that's then loaded into a
        Canvas (b) instantiated from the bitmap.
         */

            v.draw(new Canvas(b));

            return b;
        }

        /**
         * Returns the renderView snapshot after drawing that bitmap onto a canvas backed by the
         * same bitmap.
         */
        private Bitmap renderShadow(View v) {

            Bitmap b = renderView(v);

            Canvas c = new Canvas(b);

            // Draws b onto c at 0.0 x, 0.0 y.
            c.drawBitmap(b, 0, 0, null);

            return b;
        }

        // Define a callback method that draws the shadow image for the system
        @Override
        public void onDrawShadow(Canvas canvas) {

            // Draws the drag shadow image onto the canvas.
            shadow.draw(canvas);
        }

        // Defines a callback that calculates metrics for the drag shadow.
        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {

            // Gets the width and height of the View for the drag shadow.
            int width = getView().getWidth();
            int height = getView().getHeight();

            // Sets the dimensions of the image for the drag shadow.
            shadow.setBounds(0, 0, width, height);

            // Sets the size parameter's width and height values (specified in pixels at function call).
            size.set(width, height);

            // Sets the touch point horizontally centred, a quarter of the way down the drag shadow.
            touch.set(width / 2, height / 4);
        }
    }

    /**
     * Cache of the subviews of one inflated event_preview_item, stored as that item's tag; filled
     * and styled in layoutEventBlocks.
     */
    class EventItemHolder {
        public ImageView todoIcon;
        public ImageView priorityIcon;
        public ImageView repeatIcon;
        public ImageView reminderIcon;
        public ImageView exclusiveIcon;
        public ImageView attachmentIcon;
        public MenuView menu;
        public ImageView locationIcon;
        public ImageView participantsIcon;
        public TextView subject;
        public TextView location;
        public HtmlTextView notes;
        public TextView participants;
    }

    /**
     * Reads display and time-scale preferences once and derives hourHeight, minuteHeight,
     * slotCount and snapSlots; notifyDataSetChanged repeats these steps, apart from the hour
     * range, so they can change later.
     */
    public DayViewPagerAdapter(Fragment fragment) {
        this.fragment = fragment;
        activity = this.fragment.getActivity();
        inflater = LayoutInflater.from(activity);

        this.calendarHelper = DBCalendarHelper.getInstance(activity);

        this.priorityIcons = activity.getResources().obtainTypedArray(R.array.priorities_icons_array);

        // The system 24-hour setting is sampled only here, when an adapter is created.
        is24Hour = DateFormat.is24HourFormat(activity);

        SharedPreferences sharedPreferences = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        this.showNotes = sharedPreferences.getBoolean(activity.getString(R.string.pr_day_view_notes), true);
        this.hideEmptySlots = sharedPreferences.getBoolean("cl_hide_empty_time_slot", false);
        // Both ends are parsed by TimePreference from the same stored range string; the default
        // string applies when nothing is stored.
        this.fromHour = TimePreference.getFromHour(sharedPreferences.getString(activity.getString(R.string.pr_hour_view), "0:23"));
        this.toHour = TimePreference.getToHour(sharedPreferences.getString(activity.getString(R.string.pr_hour_view), "0:23"));

        this.weekdayNames = this.activity.getResources().getStringArray(R.array.weekdays_list);

        this.contactRepository = DBContactsHelper.getInstance(this.fragment.getContext()).getContactRepository();
        this.contactRefRepository = DBContactsHelper.getInstance(this.fragment.getContext()).getContactRefRepository();

        // The preference stores an index; 0 to 4 map to 1, 2, 4, 6 and 12 rows per hour. Any other
        // value leaves the field as it was.
        int timeScale = sharedPreferences.getInt("cl_time_scale_day", 1);

        if (timeScale == 0) {
            this.timeScale = 1;
        } else if (timeScale == 1) {
            this.timeScale = 2;
        } else if (timeScale == 2) {
            this.timeScale = 4;
        } else if (timeScale == 3) {
            this.timeScale = 6;
        } else if (timeScale == 4) {
            this.timeScale = 12;
        }

        // Each row is 25 dp, so hourHeight = 25 * timeScale: 25, 50, 100, 150 or 300 dp.
        int scale = this.timeScale;
        if (scale == 1) {
            hourHeight = 25;
        } else if (scale == 2) {
            hourHeight = 50;
        } else if (scale == 4) {
            hourHeight = 100;
        } else if (scale == 6) {
            hourHeight = 150;
        } else if (scale == 12) {
            hourHeight = 300;
        }
        minuteHeight = (float)hourHeight / 60;
        // At timeScale 2, minuteHeight = 50 / 60 ≈ 0.833, a day is 1440 * 0.833 = 1200 dp, 1200 /
        // 4.165 ≈ 288.1 truncates to 288, plus one gives 289 slots.
        slotCount = (int)((float)MINUTES_IN_DAY * minuteHeight / ROUND) + 1;

        // The snap length in minutes shrinks as rows get finer (60, 30, 15, 10, 5) so it is one 25
        // dp row at each scale: 30 * 0.833 = 25 dp, 25 / 4.165 ≈ 6.0, so snapSlots is 6 at every
        // scale.
        scale = this.timeScale;
        if (scale == 1) {
            snapSlots = (int)((float)60 * minuteHeight / ROUND);
        } else if (scale == 2) {
            snapSlots = (int)((float)30 * minuteHeight / ROUND);
        } else if (scale == 4) {
            snapSlots = (int)((float)15 * minuteHeight / ROUND);
        } else if (scale == 6) {
            snapSlots = (int)((float)10 * minuteHeight / ROUND);
        } else if (scale == 12) {
            snapSlots = (int)((float)5 * minuteHeight / ROUND);
        }

        this.attachmentRepository = DBEpimHelper.getInstance(this.fragment.getContext()).getAttachmentRefRepository();
    }

    /**
     * Builds or rebinds one day page: resets a recycled page, loads and filters the day's events,
     * decides which hours are shown, draws grid, labels and separators, lays out event blocks and
     * the all-day list, then places the current-time marker and sizes the events area to the shown
     * hours.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        // Midnight of the day for this position; dateStart and dateFinish bound the half-open day
        // [midnight, next midnight) used for loading and for the hour checks below.
        GregorianCalendar date = dateForPosition(position);

        //Redefine start and finish of day
        GregorianCalendar dateStart = (GregorianCalendar) date.clone();
        GregorianCalendar dateFinish = (GregorianCalendar) date.clone();
        dateFinish.add(Calendar.DATE, 1);

        DayPageHolder mHolder;

        // Recycled page: the holder from the keyed tag is reused, generated children are removed
        // and emptyHours is reset so the previous day's layout does not carry over.
        if (convertView != null) {
            mHolder = (DayPageHolder) convertView.getTag(R.id.tag_day_page_holder);

            SwipeRefreshLayout swipeRefreshLayout = convertView.findViewById(R.id.swipe);
            boolean refresh = false;
            // Pull-to-refresh is enabled only while a cloud or Google account is logged in; this
            // is rechecked on reuse as well as on first inflation.
            refresh = EPIMApplication.isLoggedCloud(convertView.getContext()) || EPIMApplication.isLoggedGoogle(convertView.getContext());
            swipeRefreshLayout.setEnabled(refresh);

            mHolder.eventsLayout.removeAllViews();
            mHolder.daylongLayout.setVisibility(View.GONE);
            mHolder.gridLayout.removeAllViews();
            mHolder.hourLabelsLayout.removeAllViews();
            mHolder.separatorLayout.removeAllViews();

            // All 24 hours start as hidden; the loops below mark the ones to show.
            mHolder.emptyHours = new boolean[]{true, true, true, true,
                    true, true, true, true,
                    true, true, true, true,
                    true, true, true, true,
                    true, true, true, true,
                    true, true, true, true
            };
        } else {
            // The 24-hour and 12-hour page layouts differ; a page is inflated once with the
            // current is24Hour and then reused.
            int id;
            if (is24Hour) {
                id = R.layout.fragment_day24;
            } else {
                id = R.layout.fragment_day12;
            }
            convertView = inflater.inflate(id, container, false);

            SwipeRefreshLayout swipeRefreshLayout = convertView.findViewById(R.id.swipe);
            boolean refresh = EPIMApplication.isLoggedCloud(convertView.getContext()) || EPIMApplication.isLoggedGoogle(convertView.getContext());
            swipeRefreshLayout.setEnabled(refresh);
            // The refresh listener is set only at inflation; a recycled page keeps the one it got
            // then.
            swipeRefreshLayout.setOnRefreshListener(() -> {refreshDay(swipeRefreshLayout);});

            mHolder = new DayPageHolder(convertView);
            convertView.setTag(R.id.tag_day_page_holder, mHolder);
            // The drag listener is attached once per page view; at drop time it finds the page's
            // holder again by walking up the view tree.
            mHolder.eventsLayout.setOnDragListener(new DragEventListener());
        }

        // The unkeyed tag holds the position, separate from the keyed holder tag.
        convertView.setTag(position);
        // A copy of the page's day that the drop handler reads to build the new start time.
        mHolder.date = (GregorianCalendar) date.clone();

        boolean showCompleted;
        boolean showOverdue;

        showCompleted = CalendarPreferenceFragment.showCompleted(activity);
        // showOverdue is read fresh on each bind from the same preference file.
        showOverdue = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE).getBoolean(activity.getString(R.string.pr_show_overdue), false);

        // Context used by the touch listener below to create the quick-add button.
        Context touchContext = activity;

        //Real view adjust Scroller for each position
        mHolder.daylongList.setTag(LISTLVIEW_TAG + position);
        mHolder.scrollView.setTag(SCROLLVIEW_TAG + position);

        List<EEvent> listTask;
        // getListTasks receives the day bounds and the completed and overdue flags; the returned
        // list is edited in place below.
        listTask = calendarHelper.getListTasks(dateStart, dateFinish, true, showCompleted, showOverdue);

        //excluding hidden from List events
        if (hiddenIds != null) {
            // For each hidden id at most one matching event is removed, scanning from the end; the
            // break stops after the first match.
            for (Long id : hiddenIds) {
                for (int i = listTask.size() - 1; i >= 0; i--) {
                    if (id.equals(listTask.get(i).getId())) {
                        listTask.remove(i);
                        break;
                    }
                }
            }
        }

        List<EEvent> daylongEvents = new ArrayList<>();
        List<EEvent> simpleEvents = new ArrayList<>();
        // All-day and whole-day-spanning items go to the all-day list, the rest to the timed
        // layout; items of categories hidden from the calendar and items only touching the day's
        // edges are dropped.
        classifyEvents(listTask, daylongEvents, simpleEvents, date);

        // startScrollHour and endScrollHour widen the preference range to cover timed events;
        // startHour and endHour start inverted (23, 0) and close in on the events' own range, used
        // when empty slots are hidden.
        int startScrollHour = fromHour;
        int endScrollHour = toHour;
        int startHour = 23;
        int endHour = 0;
        for (EEvent task : simpleEvents) {
            int start = 0, end = 0;
            // An event that started before midnight covers from hour 0 and forces the shown range
            // to begin at 0.
            if (!task.getStartTime().before(dateStart)) {
                start = task.getStartHours();
                if (task.getStartHours() < startScrollHour) {
                    startScrollHour = task.getStartHours();
                }
                if (task.getStartHours() < startHour) {
                    startHour = task.getStartHours();
                }
            } else {
                startScrollHour = 0;
                startHour = 0;
                start = 0;
            }
            // An event ending on the hour does not occupy that hour: 9:00 to 11:00 gives end 11 -
            // 1 = 10, marking hours 9 and 10, though endScrollHour still takes the raw due hour
            // 11. Ending after the day forces hour 23.
            if (task.getDueTime().before(dateFinish)) {
                end = task.getDueHours();
                if (task.getDueMinutes() == 0) {
                    end--;
                }

                if (task.getDueHours() > endScrollHour) {
                    endScrollHour = task.getDueHours();
                }
                if (task.getDueHours() > endHour) {
                    endHour = task.getDueMinutes() > 0 ? task.getDueHours() : task.getDueHours() - 1;
                }
            } else {
                endScrollHour = 23;
                end = 23;
                endHour = 23;
            }
            // Keeps a zero-length event on the hour, such as 9:00 to 9:00, marking its start hour:
            // end drops to 8 and is raised back to 9.
            if (start > end) {
                end = start;
            }
            for (int i = start; i <= end; i++) {
                mHolder.emptyHours[i] = false;
            }
        }

        // Without hiding, every hour from startScrollHour to endScrollHour is shown even without
        // events, and the time marker range follows it.
        if (!hideEmptySlots) {
            for (int i = startScrollHour; i <= endScrollHour; i++) {
                mHolder.emptyHours[i] = false;
            }

            startHour = startScrollHour;
            endHour = endScrollHour;
        }

        // On finger lift, places a quick-add button over the tapped time slot; it returns true so
        // the layout consumes the whole touch stream.
        mHolder.eventsLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only one quick-add button exists at a time; the previous one is removed from
                    // its parent if still attached.
                    if (addButton != null) {
                        ViewManager viewGroup = (ViewManager)addButton.getParent();
                        if (viewGroup != null) {
                            viewGroup.removeView(addButton);
                        }
                    }
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    Button button = new Button(touchContext);
                    button.setText("+ " + activity.getResources().getString(R.string.add_button_text));
                    int[] attribute = new int[] { R.attr.colorBack };
                    TypedArray array = activity.getTheme().obtainStyledAttributes(attribute);
                    button.setTextColor(array.getColor(0, Color.WHITE));
                    array.recycle();
                    button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.add_button_background));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicking detaches the button and opens the editor in add mode with
                            // the tapped start time and slot length; the fragment gets the result
                            // with request code 0.
                            ViewManager viewGroup = (ViewManager)addButton.getParent();
                            viewGroup.removeView(addButton);
                            addButton = null;
                            Intent i = new Intent(activity, EventEditActivity.class);
                            i.putExtra("operation", "add_task");
                            i.putExtra("hour_start_time", timeOfStartNewEvent.getTimeInMillis());
                            i.putExtra("minute_duration_time", minuteDuration);
                            fragment.startActivityForResult(i, 0);
                        }
                    });
                    // Registered for the fragment's context menu, so a long press on the button
                    // opens it.
                    fragment.registerForContextMenu(button);

                    // Density factor: dp values are multiplied by px to get pixels.
                    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());

                    // Index of the shown row under the finger, not the clock hour; hidden hours
                    // have no row.
                    int position = (int)((event.getY()) / (hourHeight * px));

                    //нужно найти час нажатия
                    timeOfStartNewEvent = (GregorianCalendar)date.clone();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date date = new Date(timeOfStartNewEvent.getTimeInMillis());
                    String tempDate = sdf.format(date);
                    int timeSlotIndex = 0;
                    int noEmptyIndex = 0;
                    // Maps the shown row to a clock hour by counting shown hours: with hours 8 to
                    // 20 shown, row 2 reaches a count of 3 at hour 10. If fewer rows exist than
                    // the index, timeSlotIndex stays 0.
                    for (int i = 0; i < 24; i++){
                        if (!mHolder.emptyHours[i]){
                            noEmptyIndex++;
                        }
                        if (noEmptyIndex > position){
                            timeSlotIndex = i;
                            break;
                        }
                    }
                    timeOfStartNewEvent.set(GregorianCalendar.HOUR_OF_DAY, timeSlotIndex);

                    float minutes = 0;
                    minuteDuration = 60;
                    // For timeScale 2 and up the tap snaps to a row and the button spans two rows.
                    // At timeScale 4, px 1 and 60 px into the hour: rows are 25 px, 60 passes 25
                    // and 50 but not 75, so the minute is 15 * 2 = 30, minutes is 0.5, and the
                    // duration and height are 30 min and 50 px.
                    if (timeScale >= 2) {
                        minuteDuration = 60 / timeScale * 2;

                        params.height = (int) (hourHeight / timeScale * 2 * px);
                        int timeSlotM = (int) (hourHeight / timeScale * px);
                        float off = event.getY() % (hourHeight * px);
                        for (int i = 1; i < timeScale; i++) {
                            if (off > timeSlotM * i) {
                                timeOfStartNewEvent.set(GregorianCalendar.MINUTE, 60 / timeScale * i);
                                minutes = (float) 1 / timeScale * i;
                            } else {
                                break;
                            }
                        }
                    } else {
                        // At one row per hour the button covers one hour and the start minute
                        // stays 0.
                        params.height = (int) (hourHeight * px);
                    }
                    // Top margin is the snapped row position, rounded up: (2 + 0.5) * 100 * px =
                    // 250 px in the example above.
                    params.setMargins(0, (int) Math.ceil((position + minutes) * hourHeight * px), 0, 0);

                    button.setTag(timeOfStartNewEvent);
                    mHolder.eventsLayout.addView(button, params);
                    addButton = button;
                }
                return true;
            }
        });

        //Redefine parameters and marginParams for each view in ScrollView(hours, minutes, images)
        Resources yourRes = activity.getResources();
        // Pixel heights of 1 to 12 rows of 25 dp, used as row offsets within an hour and as
        // per-hour strides for the labels.
        float height25 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, yourRes.getDisplayMetrics());
        float height50 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, yourRes.getDisplayMetrics());
        float height75 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, yourRes.getDisplayMetrics());
        float height100 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, yourRes.getDisplayMetrics());
        float height125 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, yourRes.getDisplayMetrics());
        float height150 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, yourRes.getDisplayMetrics());
        float height175 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 175, yourRes.getDisplayMetrics());
        float height200 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, yourRes.getDisplayMetrics());
        float height225 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225, yourRes.getDisplayMetrics());
        float height250 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, yourRes.getDisplayMetrics());
        float height275 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 275, yourRes.getDisplayMetrics());
        float height300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, yourRes.getDisplayMetrics());

        LayoutInflater inflate = activity.getLayoutInflater();

        // count is the number of visible hours already added; it indexes the inflated children
        int count = 0;
        // count is the shown-row index, so hidden hours leave no gap in the grid or labels.
        for (int i = startScrollHour; i <= endScrollHour; i++) {
            if (!mHolder.emptyHours[i]) {
                // At one row per hour a grid row is added here only for 24-hour pages.
                if (timeScale == 1) {
                    FrameLayout mFrame;
                    FrameLayout.LayoutParams mParams;
                    int tp = is24Hour ? 1 : 0;
                    if (tp == 1) {
                        // inflate with a root attaches the views and returns that root, so mFrame
                        // is gridLayout itself and the newly added rows are reached by index; each
                        // grid layout is expected to add timeScale children.
                        mFrame = (FrameLayout) inflate.inflate(R.layout.tmp_layout, mHolder.gridLayout);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count).getLayoutParams();
                        mParams.setMargins(0, (int) (count * height25), 0, 0);
                    }
                } else {
                    FrameLayout mFrame;
                    FrameLayout.LayoutParams mParams;
                    if (timeScale == 2) {
                        // Row k of the hour at count sits at count * timeScale * 25 dp + k * 25
                        // dp; at timeScale 2 the third shown hour (count 2) gets rows at 100 dp
                        // and 125 dp.
                        mFrame = (FrameLayout) inflate.inflate(R.layout.tmp_layout2, mHolder.gridLayout);
                        float top = count * height25 * 2;
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2).getLayoutParams();
                        mParams.setMargins(0, (int) top, 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height25), 0, 0);
                    } else if (timeScale == 4) {
                        mFrame = (FrameLayout) inflate.inflate(R.layout.tmp_layout3, mHolder.gridLayout);
                        float top = count * height25 * 4;
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 4).getLayoutParams();
                        mParams.setMargins(0, (int) top, 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 4 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height25), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 4 + 2).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height50), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 4 + 3).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height75), 0, 0);
                    } else if (timeScale == 6) {
                        mFrame = (FrameLayout) inflate.inflate(R.layout.tmp_layout4, mHolder.gridLayout);
                        float top = count * height25 * 6;
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 6).getLayoutParams();
                        mParams.setMargins(0, (int) top, 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 6 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height25), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 6 + 2).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height50), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 6 + 3).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height75), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 6 + 4).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height100), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 6 + 5).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height125), 0, 0);
                    } else if (timeScale == 12) {
                        mFrame = (FrameLayout) inflate.inflate(R.layout.tmp_layout5, mHolder.gridLayout);
                        float top = count * height25 * 12;
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12).getLayoutParams();
                        mParams.setMargins(0, (int) top, 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height25), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 2).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height50), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 3).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height75), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 4).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height100), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 5).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height125), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 6).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height150), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 7).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height175), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 8).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height200), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 9).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height225), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 10).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height250), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 12 + 11).getLayoutParams();
                        mParams.setMargins(0, (int) (top + height275), 0, 0);
                    }
                }

                // 24-hour labels: one TextView per shown hour holding the clock hour, spaced one
                // hourHeight apart, such as 100 dp * count at timeScale 4.
                if (is24Hour) {
                    FrameLayout mFrame = (FrameLayout) inflate.inflate(R.layout.time_layout, mHolder.hourLabelsLayout);

                    TextView tw = (TextView) mFrame.getChildAt(count);
                    tw.setText(String.valueOf(i));

                    FrameLayout.LayoutParams mParams;
                    if (timeScale == 1) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count).getLayoutParams();
                        mParams.setMargins(0, (int) (height25 * count), 0, 0);
                    } else if (timeScale == 2) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count).getLayoutParams();
                        mParams.setMargins(0, (int) (height50 * count), 0, 0);
                    } else if (timeScale == 4) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count).getLayoutParams();
                        mParams.setMargins(0, (int) (height100 * count), 0, 0);
                    } else if (timeScale == 6) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count).getLayoutParams();
                        mParams.setMargins(0, (int) (height150 * count), 0, 0);
                    } else if (timeScale == 12) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count).getLayoutParams();
                        mParams.setMargins(0, (int) (height300 * count), 0, 0);
                    }
                } else if (timeScale == 1) {
                    // 12-hour labels at one row per hour: midnight and noon get their own strings,
                    // other hours show 1 to 11 with an am or pm suffix.
                    FrameLayout mFrame;
                    FrameLayout.LayoutParams mParams;
                    mFrame = (FrameLayout) inflate.inflate(R.layout.time_for_gridlayout, mHolder.hourLabelsLayout);

                    // Hour 0 can only be the first shown row, so count is 0 and index 0 equals
                    // index count.
                    if (i == 0) {
                        TextView textView = (TextView) mFrame.getChildAt(0);
                        textView.setText(activity.getString(R.string.midnight));
                    } else if (i < 12) {
                        TextView textView = (TextView) mFrame.getChildAt(count);
                        textView.setText(String.valueOf(i) + " " + activity.getString(R.string.am));
                    } else if (i == 12) {
                        TextView textView = (TextView) mFrame.getChildAt(count);
                        textView.setText(activity.getString(R.string.noon));
                    } else {
                        TextView textView = (TextView) mFrame.getChildAt(count);
                        textView.setText(String.valueOf(i - 12) + " " + activity.getString(R.string.pm));
                    }

                    mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count).getLayoutParams();
                    mParams.setMargins(0, (int) (height25 * count), 0, 0);
                } else {
                    FrameLayout mFrame;
                    FrameLayout.LayoutParams mParams;
                    // 12-hour labels at finer scales add two views per hour, number and am/pm, at
                    // count * 2 and count * 2 + 1; hour 0 shows 12 am, hour 12 shows 12 pm and
                    // hours 13 to 23 show 1 to 11 pm.
                    mFrame = (FrameLayout) inflate.inflate(R.layout.time_layout12, mHolder.hourLabelsLayout);

                    if (i == 0) {
                        TextView textView = (TextView) mFrame.getChildAt(0);
                        textView.setText(String.valueOf(12));

                        textView = (TextView) mFrame.getChildAt(1);
                        textView.setText(activity.getString(R.string.am));
                    } else if (i < 12) {
                        TextView textView = (TextView) mFrame.getChildAt(count * 2);
                        textView.setText(String.valueOf(i));

                        textView = (TextView) mFrame.getChildAt(count * 2 + 1);
                        textView.setText(activity.getString(R.string.am));
                    } else if (i == 12) {
                        TextView textView = (TextView) mFrame.getChildAt(count * 2);
                        textView.setText(String.valueOf(12));

                        textView = (TextView) mFrame.getChildAt(count * 2 + 1);
                        textView.setText(activity.getString(R.string.pm));
                    } else {
                        TextView textView = (TextView) mFrame.getChildAt(count * 2);
                        textView.setText(String.valueOf(i - 12));

                        textView = (TextView) mFrame.getChildAt(count * 2 + 1);
                        textView.setText(activity.getString(R.string.pm));
                    }

                    // The number sits at the top of the hour and the am/pm marker one 25 dp row
                    // lower.
                    if (timeScale == 2) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2).getLayoutParams();
                        mParams.setMargins(0, (int) (height50 * count), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (height50 * count + height25), 0, 0);
                    } else if (timeScale == 4) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2).getLayoutParams();
                        mParams.setMargins(0, (int) (height100 * count), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (height100 * count + height25), 0, 0);
                    } else if (timeScale == 6) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2).getLayoutParams();
                        mParams.setMargins(0, (int) (height150 * count), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (height150 * count + height25), 0, 0);
                    } else if (timeScale == 12) {
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2).getLayoutParams();
                        mParams.setMargins(0, (int) (height300 * count), 0, 0);
                        mParams = (FrameLayout.LayoutParams) mFrame.getChildAt(count * 2 + 1).getLayoutParams();
                        mParams.setMargins(0, (int) (height300 * count + height25), 0, 0);
                    }
                }
                count++;
            }
        }

        // Separator lines are inflated for the whole day, with more layouts at finer scales, then
        // trimmed from the end to the shown rows.
        inflate.inflate(R.layout.line_for_day, mHolder.separatorLayout);
        if (timeScale >= 4) {
            inflate.inflate(R.layout.line_for_day2, mHolder.separatorLayout);
        }
        if (timeScale >= 6) {
            inflate.inflate(R.layout.line_for_day3, mHolder.separatorLayout);
        }
        if (timeScale == 12) {
            inflate.inflate(R.layout.line_for_day4, mHolder.separatorLayout);
        }

        // emptyCount is the number of shown hours (entries that are false); it drives separator
        // trimming, the empty hint and the events area height.
        int emptyCount = 0;
        for (int i = 0; i < 24; i++) {
            if (!mHolder.emptyHours[i]) {
                emptyCount++;
            }
        }

        // Removes from the highest index down so the indexes still to remove stay valid. At
        // timeScale 1 indexes 46 down to emptyCount go, keeping emptyCount lines; at 2 it keeps
        // emptyCount * 2; from 4 up it starts at 24 * timeScale - 1 and keeps timeScale *
        // emptyCount. The separator layouts must supply at least that many children.
        if (timeScale == 1) {
            for (int i = 46; i > emptyCount - 1; i--) {
                mHolder.separatorLayout.removeViewAt(i);
            }
        } else if (timeScale == 2) {
            for (int i = 46; i > emptyCount * 2 - 1; i--) {
                mHolder.separatorLayout.removeViewAt(i);
            }
        } else if (timeScale >= 4) {
            for (int i = 24 * timeScale - 1; i > timeScale * emptyCount - 1; i--) {
                mHolder.separatorLayout.removeViewAt(i);
            }
        }

        // The hint shows only when hiding is on and the day has neither shown hours nor all-day
        // items.
        if (hideEmptySlots && emptyCount == 0 && daylongEvents.size() == 0) {
            mHolder.emptyHint.setVisibility(View.VISIBLE);
        } else {
            mHolder.emptyHint.setVisibility(View.GONE);
        }

        // Column layout works in slots and needs emptyHours so hidden hours are removed from the
        // vertical offsets.
        EventLayoutItem[] layouts = layoutEvents(simpleEvents, date, mHolder.emptyHours);
        layoutEventBlocks(mHolder.eventsLayout, layouts);
        bindDaylongEvents(mHolder.daylongLayout, mHolder.daylongList, daylongEvents);

        //Position time indicator of current time
        GregorianCalendar currentDate = new GregorianCalendar();
        // finish is one minute after this page's midnight and is compared with the current time by
        // EEvent.isOneday.
        GregorianCalendar finish = (GregorianCalendar) dateStart.clone();
        finish.add(Calendar.MINUTE, 1);

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
        //Show time indicator only for current day and only if current hour is not in current empty block
        if (EEvent.isOneday(currentDate, finish) &&
                (currentDate.get(GregorianCalendar.HOUR_OF_DAY) >= startHour && currentDate.get(GregorianCalendar.HOUR_OF_DAY) <= endHour)
                && !mHolder.emptyHours[currentDate.get(GregorianCalendar.HOUR_OF_DAY)]) {
            mHolder.timeIndicatorLayout.setVisibility(View.VISIBLE);
            mHolder.timeIndicatorDot.setVisibility(View.VISIBLE);
            mHolder.timeIndicatorLine.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams mParams = mHolder.timeIndicatorLayout.getLayoutParams();
            // Hidden hours between startHour and the current hour are subtracted, since they take
            // no rows.
            int invisibleHours = 0;
            for (int i = startHour; i < currentDate.get(GregorianCalendar.HOUR_OF_DAY); i++) {
                if (mHolder.emptyHours[i]) invisibleHours++;
            }
            // With startHour 8, the time 10:30, no hidden hours between and hourHeight 50, the
            // marker sits (10 - 8 - 0) * 50 + 30 * 0.833 = 125 dp down, times px.
            mParams.height = Math.round(((currentDate.get(GregorianCalendar.HOUR_OF_DAY) - startHour - invisibleHours) * hourHeight + currentDate.get(GregorianCalendar.MINUTE) * minuteHeight) * px);
        } else {
            mHolder.timeIndicatorLayout.setVisibility(View.GONE);
            mHolder.timeIndicatorDot.setVisibility(View.GONE);
            mHolder.timeIndicatorLine.setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams mParams = mHolder.eventsLayout.getLayoutParams();
        // The events area is as tall as the shown hours: 13 shown hours at 50 dp give 650 dp,
        // times px.
        mParams.height = Math.round(hourHeight * emptyCount * px);

        return convertView;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public int getItemPosition(Object object) {
        //Forces every page to be recreated when the data set changes
        return POSITION_NONE;
    }

    /**
     * Besides the base recycling, strips the page's generated children and its touch listener,
     * which captures the old day's date and holder; getView rebuilds both on reuse.
     */
    @Override
    public void recycleView(View convertView) {
        super.recycleView(convertView);
        if (convertView != null) {
            DayPageHolder mHolder = (DayPageHolder) convertView.getTag(R.id.tag_day_page_holder);
            mHolder.eventsLayout.removeAllViews();
            mHolder.daylongLayout.setVisibility(View.GONE);
            mHolder.gridLayout.removeAllViews();
            mHolder.hourLabelsLayout.removeAllViews();
            mHolder.separatorLayout.removeAllViews();

            mHolder.eventsLayout.setOnTouchListener(null);
        }
    }

    /**
     * Retrieves the date shown at the given position.
     *
     * @param position the position to evaluate
     * @return the date (at midnight) at the given position
     */
    private GregorianCalendar dateForPosition(int position) {
        // Builds today at local midnight, then shifts by the distance between position and today's
        // position from DayViewFragment.dayOfAD, so position dayOfAD(today) + 1 is tomorrow.
        Calendar c = GregorianCalendar.getInstance();
        GregorianCalendar date = new GregorianCalendar(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        date.set(GregorianCalendar.HOUR_OF_DAY, 0);
        date.set(GregorianCalendar.MINUTE, 0);
        date.set(GregorianCalendar.SECOND, 0);
        date.set(GregorianCalendar.MILLISECOND, 0);
        int adjustedDayOfAD = position - DayViewFragment.dayOfAD(date);
        date.add(GregorianCalendar.DAY_OF_YEAR, adjustedDayOfAD);
        return date;
    }

    /**
     * Turns each laid-out item into a coloured DayItemView holding an event_preview_item, placed
     * in parent by its slot range, column and width ratio, with preview on click, a context menu
     * and drag on long click. Two repository lookups run per block, for participants and
     * attachments.
     */
    private void layoutEventBlocks(RelativeLayout parent, EventLayoutItem[] layouts) {

        //Adjust width and position of each event
        for (final EventLayoutItem l : layouts) {
            // Inflated without a parent; it is added to the DayItemView further down with
            // match-parent size.
            View contentView = inflater.inflate(R.layout.event_preview_item, null);

            int color;
            boolean dark;
            // Block colour is the category colour, a theme-dependent default when the category
            // colour is 0, or white with no category.
            Category category = l.event.getCategory();
            if (category != null) {
                color = category.getColor();
                if(color == 0){
                    if (ThemeManager.getTheme() == ThemeManager.Theme.LIGHT) {
                        color = Color.WHITE;
                    } else {
                        color = Color.parseColor("#cdcdcd");
                    }
                }
            } else {
                color = Color.WHITE;
            }

            double blackWhiteLimit = 127.5;

            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            // Weighted brightness against a middle threshold picks the text colour: white (255,
            // 255, 255) scores 255 and keeps dark text, pure blue (0, 0, 255) scores about 18.4
            // and gets white text.
            dark = r * 0.213 + g * 0.715 + b * 0.072 < blackWhiteLimit;

            int textColor;
            if (dark) {
                textColor = Color.WHITE;
            } else {
                textColor = ContextCompat.getColor(fragment.getContext(), R.color.dark_secondary_text);
            }

            EventItemHolder holder = new EventItemHolder();
            holder.todoIcon = contentView.findViewById(R.id.event_preview_item_todo);
            holder.priorityIcon = contentView.findViewById(R.id.event_preview_item_priority);
            holder.repeatIcon = contentView.findViewById(R.id.event_preview_item_repeating);
            holder.reminderIcon = contentView.findViewById(R.id.event_preview_item_reminder);
            holder.exclusiveIcon = contentView.findViewById(R.id.event_preview_item_exclusive);
            holder.attachmentIcon = contentView.findViewById(R.id.event_preview_item_attachment);
            holder.menu = contentView.findViewById(R.id.event_preview_item_menu);
            holder.subject = contentView.findViewById(R.id.event_preview_item_subject);
            holder.location = contentView.findViewById(R.id.event_preview_item_location);
            holder.locationIcon = contentView.findViewById(R.id.event_preview_item_location_image);
            holder.notes = contentView.findViewById(R.id.event_preview_item_notes);
            holder.participants = contentView.findViewById(R.id.event_preview_item_participants);
            holder.participantsIcon = contentView.findViewById(R.id.event_preview_item_participants_icon);
            if (!showNotes) {
                holder.notes.setVisibility(View.GONE);
            }
            contentView.setTag(holder);

            // Contact ids come from the event's references, then the contacts are fetched in one
            // query by a comma-separated id list and their main texts joined with commas.
            List<Contact> contactList = new ArrayList<>();
            List<ContactRef> contactRefList = contactRefRepository.get(new ContactRefByEventId(l.event.getId()));
            if (contactRefList.size() > 0) {
                List<Long> contactIdList = new ArrayList<>();
                for (ContactRef contactRef : contactRefList) {
                    contactIdList.add(contactRef.getContactId());
                }
                contactList.addAll(contactRepository.get(new ContactByIdList(SQLiteRepository.getCommaSeparatedIdList(contactIdList))));
            }
            if (contactList.size() > 0) {
                holder.participants.setVisibility(View.VISIBLE);
                holder.participantsIcon.setVisibility(View.VISIBLE);
                // Icon tints follow the same dark flag as the text colour throughout the block.
                holder.participantsIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
                holder.participants.setTextColor(textColor);

                StringBuilder contactsString = new StringBuilder();
                for (int i = 0; i < contactList.size(); i++) {
                    contactsString.append(contactList.get(i).getMainText());

                    if (i < contactList.size() - 1) {
                        contactsString.append(", ");
                    }
                }
                holder.participants.setText(contactsString.toString());
            } else {
                holder.participants.setVisibility(View.GONE);
                holder.participantsIcon.setVisibility(View.GONE);
            }

            if (l.event.isToDo()){
                holder.todoIcon.setVisibility(View.VISIBLE);
            }
            holder.location.setTextColor(textColor);
            if (showNotes) {
                holder.notes.setTextColor(textColor);
            }
            // An untitled event in a free/busy category shows a generic block title instead of an
            // empty subject.
            if (TextUtils.isEmpty(l.event.getSubject()) && l.event.getCategory() != null && l.event.getCategory().isFreeBusy()) {
                holder.subject.setText(fragment.getString(R.string.dv_block_title));
            } else {
                holder.subject.setText(l.event.getSubject());
            }
            holder.subject.setTextColor(textColor);

            // To-dos: completed ones are struck through in grey, open ones past their due time
            // turn red. Events are struck through only when completed.
            if (l.event.isToDo()){
                if (l.event.isCompleted()) {
                    holder.subject.setPaintFlags(holder.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // Same brightness weights with threshold 128: darker blocks use Color.GRAY,
                    // lighter ones the platform darker_gray.
                    int strikethroughColor = 0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color)
                            < 128 ? Color.GRAY : activity.getResources().getColor(android.R.color.darker_gray);
                    holder.subject.setTextColor(strikethroughColor);
                } else if (l.event.getDueTime() != null) {
                    // Adding a minute means a to-do due at 14:00 turns red once the clock reaches
                    // 14:01.
                    GregorianCalendar eventEnd = (GregorianCalendar)l.event.getDueTime().clone();
                    eventEnd.add(Calendar.MINUTE, 1);
                    if (!eventEnd.getTime().after(new Date())) {
                        holder.subject.setTextColor(activity.getColor(R.color.red));
                    }
                }
            } else if (l.event.isCompleted()) {
                holder.subject.setPaintFlags(holder.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                int strikethroughColor = 0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color)
                        < 128 ? Color.GRAY : activity.getResources().getColor(android.R.color.darker_gray);
                holder.subject.setTextColor(strikethroughColor);
            }

            // MEDIUM hides the priority icon; other priorities pick an icon through recalcId.
            if (l.event.getPriority() == Priority.MEDIUM) {
                holder.priorityIcon.setVisibility(View.GONE);
            } else {
                holder.priorityIcon.setVisibility(View.VISIBLE);
                holder.priorityIcon.setImageResource(priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(l.event.getPriority().getId()), 0));
            }

            // Series occurrences and occurrences left out of a series get different repeat icons;
            // single events get none.
            if (l.event.getRepeating() == EEvent.SINGLE_TASK) {
                holder.repeatIcon.setVisibility(View.GONE);
            } else {
                holder.repeatIcon.setVisibility(View.VISIBLE);
                holder.repeatIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
                if (l.event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                    holder.repeatIcon.setImageResource(R.drawable.ic_repeat);
                } else if (l.event.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                    holder.repeatIcon.setImageResource(R.drawable.ic_repeat_one);
                }
            }

            // Completed items hide the reminder icon; others show it when they have any time or
            // place reminder.
            if (l.event.isCompleted() || (l.event.getReminder().size() + l.event.getPlaceReminder().size()) == 0) {
                holder.reminderIcon.setVisibility(View.GONE);
            } else {
                holder.reminderIcon.setVisibility(View.VISIBLE);
                holder.reminderIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
            }

            if (!l.event.isExclusive()) {
                holder.exclusiveIcon.setVisibility(View.GONE);
            } else {
                holder.exclusiveIcon.setVisibility(View.VISIBLE);
                holder.exclusiveIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
            }

            // Attachments are looked up by global id; only whether any exist matters here.
            List<AttachmentRef> attachmentRefs = attachmentRepository.get(new AttachmentRefByObjectGlobalId(l.event.getGlobalId()));
            if (attachmentRefs.size() == 0) {
                holder.attachmentIcon.setVisibility(View.GONE);
            } else {
                holder.attachmentIcon.setVisibility(View.VISIBLE);
                holder.attachmentIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
            }

            holder.menu.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));

            // A null or empty location hides both the text and its icon.
            if (l.event.getLocation() == null || l.event.getLocation().length() == 0) {
                holder.location.setVisibility(View.GONE);
                holder.locationIcon.setVisibility(View.GONE);
            } else {
                holder.location.setVisibility(View.VISIBLE);
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.locationIcon.setColorFilter(Color.parseColor(dark ? "#ffffff" : "#757575"));
                holder.location.setText(l.event.getLocation());
            }

            if (showNotes) {
                if (l.event.getNotes() != null && l.event.getNotes().length() != 0) {
                    holder.notes.setVisibility(View.VISIBLE);
                    holder.notes.setHtml(l.event.getNotes());
                    holder.notes.setMovementMethod(null);
                } else {
                    holder.notes.setVisibility(View.GONE);
                }
            }

            // DayItemView receives the slot range, column, width ratio, colour and ROUND and
            // derives its ratios, height and top margin; the final pixel width and left margin are
            // set from the screen width below.
            DayItemView view = new DayItemView(activity, l.startSlot, l.endSlot, l.column, l.widthRatio, color, ROUND, "day_fragment");
            final EventLayoutItem item = l;

            // Click opens a preview: events pass the whole object with request code 4, to-dos pass
            // their to-do id with request code 18; the fragment receives the result.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EEvent task = item.event;
                    Intent intent;

                    if (!task.isToDo()) {
                        intent = new Intent(activity, PreviewEventActivity.class);
                        intent.putExtra("task_object", task);
                        fragment.startActivityForResult(intent, 4);
                    } else {
                        intent = new Intent(activity, PreviewTaskActivity.class);
                        intent.putExtra("task_id", task.getToDoId());
                        fragment.startActivityForResult(intent, 18);
                    }
                }
            });


            // The block keeps its event, which the drop handler reads back through getViewTask.
            view.setViewTask(l.event);
            holder.menu.setTask(l.event);

            // The menu button opens the fragment's context menu for this view.
            fragment.registerForContextMenu(holder.menu);
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openContextMenu(v);
                }
            });

            // Long click starts a drag with a plain-text clip, which DRAG_STARTED requires, and
            // the block itself as local state, which the drop handler casts back to DayItemView.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipData.Item item1 = new ClipData.Item("lol");
                    String[] mTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData data = new ClipData("lol", mTypes, item1);
                    View.DragShadowBuilder builder = new MyDragShadowBuilder(v);
                    v.startDrag(data, builder, v, 0);
                    return true;
                }
            });

            // Width comes from the full display width minus the grid's start and end insets: on a
            // 1080 px screen with 200 px of insets and ratio 0.5 the block is 440 px wide.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;

            int gridWidth = activity.getResources().getDimensionPixelSize(R.dimen.grid_start_insert) + activity.getResources().getDimensionPixelSize(R.dimen.grid_end_insert);
            view.setViewWidth((int) (view.getRatioWidth() * (width - gridWidth)));
            view.setViewMarginLeft((int) (view.getRatioMarginLeft() * (width - gridWidth)));

            view.addView(contentView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Size and margins come from the values DayItemView derived from its slots, column and
            // ratio.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getViewWidth(), view.getViewHeight());
            params.setMargins(view.getViewMarginLeft(), view.getViewMarginTop(), 0, 0);
            // Identity comparison with the first array element.
            if (l == layouts[0]) {
                view.setTag(FIRST_EVENT_TAG);
            }
            view.setPadding(4, -4, 4, -4);

            parent.addView(view, params);

            if (showNotes) {
                TextView mTextView = holder.notes;
                // limit the notes to the lines that fit once the item has been laid out
                mTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself, so it runs once: a notes view 60 px tall
                        // with 20 px lines is limited to 3 lines.
                        mTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mTextView.setMaxLines(mTextView.getHeight() / mTextView.getLineHeight());
                    }
                });
            }
        }
    }

    /**
     * Shows the all-day list when there are items; more than four cap the section at 138 dp, fewer
     * let it wrap. Clicks open the same previews, with the same request codes, as timed blocks.
     */
    private void bindDaylongEvents(LinearLayout daylongLayout, ListView eventsForDaylong, final List<EEvent> events){
        if (events.size() > 0){
            daylongLayout.setVisibility(View.VISIBLE);
            eventsForDaylong.setVisibility(View.VISIBLE);
            final DayViewDaylongEventsAdapter adapter = new DayViewDaylongEventsAdapter(activity, events);
            ViewGroup.LayoutParams layoutParams = daylongLayout.getLayoutParams();
            if (adapter.getCount() > 4){
                layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 138, activity.getResources().getDisplayMetrics());
                daylongLayout.setLayoutParams(layoutParams);
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                daylongLayout.setLayoutParams(layoutParams);
            }

            eventsForDaylong.setAdapter(adapter);
            // The list is registered for the fragment's context menu, like the timed blocks' menu
            // buttons.
            fragment.registerForContextMenu(eventsForDaylong);
            eventsForDaylong.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the events list passed in, the same list the adapter shows.
                    EEvent task = events.get(position);
                    Intent intent;
                    if (!task.isToDo()) {
                        intent = new Intent(activity, PreviewEventActivity.class);
                        intent.putExtra("task_object", task);
                        fragment.startActivityForResult(intent, 4);
                    } else {
                        intent = new Intent(activity, PreviewTaskActivity.class);
                        intent.putExtra("task_id", task.getToDoId());
                        fragment.startActivityForResult(intent, 18);
                    }
                }
            });
        } else {
            // With no items the list loses its adapter and becomes invisible; getView has already
            // hidden daylongLayout for recycled pages.
            eventsForDaylong.setAdapter(null);
            eventsForDaylong.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Routes each event of allEvents into one of the two output lists or drops it, using the
     * half-open day [dateStart, dateFinish).
     */
    private void classifyEvents(List<EEvent> allEvents, List<EEvent> daylongOrMixedEvents, List<EEvent> eventsForLayout, GregorianCalendar date){
        GregorianCalendar dateStart = (GregorianCalendar)date.clone();
        GregorianCalendar dateFinish = (GregorianCalendar)date.clone();
        dateFinish.add(Calendar.DATE, 1);

        for (int i = 0; i < allEvents.size(); i++) {
            EEvent task = allEvents.get(i);
            // Events in categories hidden from the calendar are skipped entirely.
            if (task.getCategory() != null && !task.getCategory().getCalendarTaskVisibility()) {
                continue;
            }

            // Whole-day events go to the all-day list unless they start exactly at next midnight,
            // which belongs to the next day.
            if (isEventOnDay(task, date) && (task.getStartTime().getTimeInMillis() != dateFinish.getTimeInMillis())) {
                daylongOrMixedEvents.add(task);
            } else {
                // Timed events merely touching the day are dropped: one from 22:00 to 00:00 ends
                // at dateStart and one starting at next midnight begins at dateFinish. A
                // zero-length event exactly at dateStart is kept.
                if ((task.getDueTime().getTimeInMillis() == dateStart.getTimeInMillis() || task.getStartTime().getTimeInMillis() == dateFinish.getTimeInMillis())
                        && !(task.getStartTime().getTimeInMillis() == dateStart.getTimeInMillis() && task.getDueTime().getTimeInMillis() == dateStart.getTimeInMillis())) {
                    continue;
                }
                eventsForLayout.add(task);
            }
        }
    }

    /**
     * Asks listeners to reload through the calendar_content_changed broadcast and stops the
     * spinner right away instead of waiting for them.
     */
    private void refreshDay(SwipeRefreshLayout swipeRefreshLayout){
        Intent i = new Intent("calendar_content_changed");
        activity.sendBroadcast(i);
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * True for all-day events and for events covering the whole day, starting at or before
     * midnight and ending at or after the next midnight: 23:00 yesterday to 01:00 tomorrow counts,
     * 00:00 to 23:59 today does not.
     */
    private boolean isEventOnDay(EEvent event, GregorianCalendar date) {
        if (event.isAllDay()) {
            return true;
        }
        GregorianCalendar dateStart = (GregorianCalendar) date.clone();
        GregorianCalendar dateFinish = (GregorianCalendar) date.clone();
        dateFinish.add(Calendar.DATE, 1);

        if (event.getStartTime().after(dateStart)) {
            return false;
        } else {
            if (event.getDueTime().before(dateFinish)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Handles drags over a page's events area: shows a snapped placeholder, scrolls vertically and
     * across pages near the edges, and on drop moves the block, checks overlaps and defers the
     * save behind an undo snackbar.
     */
    protected class DragEventListener implements View.OnDragListener {

        /**
         * Placeholder for the hovered slot; created on DRAG_ENTERED and removed on DRAG_EXITED or
         * DROP.
         */
        private View hoverView;
        DisplayMetrics metrics = new DisplayMetrics();

        /**
         * Shown row under the drag point, as in the tap handler; the drop maps it to a clock hour
         * with emptyHours.
         */
        private int hourAtY(DragEvent event) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            return (int) ((event.getY()) / (hourHeight * px));
        }

        /**
         * Minute within the row, snapped down to whole rows: at timeScale 4, px 1 and y 260, the
         * hour row is 2, the offset 60 px, 60 / 25 = 2.4 floors to 2 and the result is 2 * 60 / 4
         * = 30.
         */
        private int minuteAtY(DragEvent event, int hour) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            int minuteOffset = (int) (event.getY() - hour * hourHeight * px);
            return minuteOffset > 0 ? (int) (Math.floor(minuteOffset / (hourHeight * px / timeScale)) * 1 * 60 / timeScale) : 0;
        }

        /**
         * Turns the page when the drag point is within a sixth of the width of an edge: for width
         * 600, x at or above 500 moves right, x at or below 100 moves left. Only the right move
         * returns true.
         */
        private boolean autoScrollHorizontal(float x, int width) {
            boolean result = false;
            float mScrollThreshold = width / 6;

            if ((int) (x + mScrollThreshold) >= width) {
                ((DayViewFragment) fragment).moveRight();
                result = true;
            } else if ((int) (x - mScrollThreshold) <= 0) {
                ((DayViewFragment) fragment).moveLeft();
            }

            return result;
        }

        /**
         * Scrolls down by a quarter of the placeholder height when its bottom comes within 100 px
         * of the viewport bottom, and up by the same amount when its top is within a quarter
         * height of the scroll position; only the upward case returns true.
         */
        private boolean autoScrollVertical(float y, int height, NestedScrollView mScroll) {
            boolean result = false;
            int scrollY = mScroll.getScrollY();

            if (height + y > scrollY + mScroll.getMeasuredHeight() - 100) {
                mScroll.smoothScrollBy(0, height / 4);
            }

            if (y - scrollY - height / 4 <= 0) {
                mScroll.smoothScrollBy(0, -height / 4);
                result = true;
            }

            return result;
        }

        /**
         * Pixel y of the snapped slot, with the same rounding as minuteAtY: at timeScale 4, px 1
         * and y 260 it returns ceil((2 + 0.5) * 100) = 250.
         */
        private int snapY(DragEvent event) {
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics());
            int position = (int) ((event.getY()) / (hourHeight * px));
            int offset = (int) (event.getY() - position * hourHeight * px);

            float minutes = 0;
            if (offset > 0) {
                minutes = (float) (Math.floor(offset / (hourHeight * px / timeScale)) * 1 / timeScale);
            }

            return (int) Math.ceil((position + minutes) * hourHeight * px);
        }

        /**
         * Drag state machine for one page; the local state of each drag started by a block is that
         * DayItemView.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // Only drags whose clip declares text/plain are accepted, matching the clip
                    // made by the block's long click.
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        return true;
                    }
                    return false;
                case DragEvent.ACTION_DRAG_ENTERED: {
                    // The placeholder takes the dragged block's width, height and margins so it
                    // lines up with the block's column.
                    hoverView = new View(activity);
                    hoverView.setBackgroundColor(Color.parseColor("#99777777"));
                    DayItemView view = (DayItemView) event.getLocalState();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getViewWidth(), view.getViewHeight());
                    params.setMargins(view.getViewMarginLeft(), view.getViewMarginTop(), 0, 0);
                    hoverView.setPadding(4, -4, 4, -4);
                    ((ViewGroup) v).addView(hoverView, params);
                    return true;
                }
                case DragEvent.ACTION_DRAG_LOCATION: {
                    if (hoverView != null) {
                        hoverView.setY(snapY(event));

                        // Climbs the ancestors to the one with id root_layout_day_view; the events
                        // area must be inside such a view.
                        View parentView = v;
                        do {
                            parentView = (View) parentView.getParent();
                        } while (parentView.getId() != R.id.root_layout_day_view);

                        NestedScrollView scrollView = parentView.findViewById(R.id.scrollView);

                        autoScrollVertical(hoverView.getY(), hoverView.getHeight(), scrollView);
                        autoScrollHorizontal(event.getX(), v.getWidth());
                    }
                    return true;
                }
                // Leaving the area removes the placeholder; DRAG_ENTERED makes a new one on
                // return.
                case DragEvent.ACTION_DRAG_EXITED:
                    if (hoverView != null) {
                        ((ViewGroup) v).removeView(hoverView);
                    }
                    return true;
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                // Re-parents and snaps the block, maps the row to a clock hour, checks overlaps
                // and updates the event in memory; saving waits for the snackbar.
                case DragEvent.ACTION_DROP: {
                    if (hoverView != null) {
                        ((ViewGroup) v).removeView(hoverView);
                    }

                    DayItemView view = (DayItemView) event.getLocalState();
                    int position = hourAtY(event);
                    int msOffset = minuteAtY(event, position);

                    // The block may come from another page after a horizontal scroll, so it is
                    // detached from its old parent first.
                    if (view.getParent() != null) {
                        ((RelativeLayout) view.getParent()).removeView(view);
                    }
                    ((ViewGroup) v).addView(view);

                    // Placed at the snapped y, where the placeholder was shown.
                    view.setY(snapY(event));
                    view.invalidate();

                    View parentView = v;
                    do {
                        parentView = (View) parentView.getParent();
                    } while (parentView.getId() != R.id.root_layout_day_view);
                    // The holder of the target page supplies its emptyHours and date, so a drop on
                    // another page moves the event to that day; it expects the
                    // root_layout_day_view ancestor to be the page view getView tagged.
                    DayPageHolder mDrop = (DayPageHolder) parentView.getTag(R.id.tag_day_page_holder);

                    // Same row-to-hour mapping as the tap handler: counts shown hours until the
                    // count passes the row.
                    int timeIndex = 0;
                    int tmph = 0;
                    for (int i = 0; i < 24; i++) {
                        if (!mDrop.emptyHours[i]) {
                            tmph++;
                        }
                        if (tmph > position) {
                            timeIndex = i;
                            break;
                        }
                    }

                    // The dialog is created for each drop but shown only for series occurrences.
                    final EEvent task = view.getViewTask();
                    final MoveTaskFromSeriesDialog moveDialog = new MoveTaskFromSeriesDialog(activity);

                    // This drop's choice is kept in choice and read later, in the snackbar's
                    // onDismissed. For a repeating event (type 1), the dialog opened here copies
                    // moveChoice into it when it closes. Cancelling the dialog sets MOVE_CANCELED
                    // and closes the snackbar, which triggers that path.
                    final int[] choice = {MOVE_CANCELED};
                    // Reset for this drop; only a series occurrence opens the dialog, other events
                    // become MOVE_NONE at once.
                    moveChoice = -1;
                    if (task.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                        moveDialog.setOnDismissListener(d -> choice[0] = moveChoice);
                        showMoveSeriesDialog(moveDialog);
                    } else {
                        moveChoice = 0;
                        choice[0] = MOVE_NONE;
                    }

                    // Candidate start on the target day at the snapped hour and minute; the finish
                    // keeps the original duration, so 9:00 to 10:00 dropped at 14:30 becomes 14:30
                    // to 15:30.
                    GregorianCalendar newStartDate = new GregorianCalendar();
                    newStartDate.setTimeInMillis(mDrop.date.getTimeInMillis());
                    newStartDate.set(GregorianCalendar.MINUTE, msOffset);
                    newStartDate.set(GregorianCalendar.HOUR_OF_DAY, timeIndex);

                    GregorianCalendar newFinishDate = new GregorianCalendar();
                    long duration = task.getDueTime().getTimeInMillis() - task.getStartTime().getTimeInMillis();
                    newFinishDate.setTimeInMillis(newStartDate.getTimeInMillis() + duration);

                    // Exclusive events are checked with checkExclusive and others with
                    // checkNonExclusive, both ignoring the event's own id; a conflict shows a
                    // toast, redraws the pages and refuses the drop.
                    if (task.isExclusive()) {
                        if (!calendarHelper.checkExclusive(newStartDate, newFinishDate, task.getId())) {
                            Toast.makeText(activity, activity.getString(R.string.intersects_exclusive_event), Toast.LENGTH_LONG).show();

                            notifyDataSetChanged();
                            return false;
                        }
                    } else {
                        if (!calendarHelper.checkNonExclusive(newStartDate, newFinishDate, task.getId())) {
                            Toast.makeText(activity, activity.getString(R.string.intersects_non_exclusive_event), Toast.LENGTH_LONG).show();

                            notifyDataSetChanged();
                            return false;
                        }
                    }

                    // From here the event object itself is changed; it is written to the database
                    // only when the snackbar closes other than by Undo.
                    GregorianCalendar oldStartDate = (GregorianCalendar) task.getStartTime().clone();
                    task.getStartTime().setTimeInMillis(mDrop.date.getTimeInMillis());
                    task.getStartTime().set(GregorianCalendar.MINUTE, msOffset);
                    task.getStartTime().set(GregorianCalendar.HOUR_OF_DAY, timeIndex);

                    long diff = task.getStartTime().getTimeInMillis() - oldStartDate.getTimeInMillis();
                    // A shift of 100 ms or less counts as no move: no snackbar and no save.
                    // Otherwise the due time moves by the same whole minutes, so 9:00 moved to
                    // 14:30 shifts it by 330.
                    if (Math.abs(diff) > 100) {
                        task.getDueTime().add(GregorianCalendar.MINUTE,
                                (int) (diff / DateUtils.MINUTE_IN_MILLIS));

                        String pattern = is24Hour ? "HH:mm" : "hh:mm a";
                        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);

                        String date = "";
                        // The message adds weekday and date only when the day of year changed.
                        if (oldStartDate.get(GregorianCalendar.DAY_OF_YEAR) != task.getStartTime().get(GregorianCalendar.DAY_OF_YEAR)) {
                            date = weekdayNames[task.getStartTime().get(GregorianCalendar.DAY_OF_WEEK) - 1] + ", "
                                    + DateUtils.formatDateTime(activity.getApplicationContext(), task.getStartTime().getTimeInMillis(),
                                    DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE);
                        }
                        // The time uses a 24-hour or 12-hour pattern in a fixed US locale.
                        String requestedDate = date + " " + formatter.format(new Date(task.getStartTime().getTimeInMillis()));

                        final Context appContext = activity.getApplicationContext();
                        snackbar = Snackbar.make(parentView, fragment.getString(R.string.message_calendar_task_moved, requestedDate), Snackbar.LENGTH_LONG)
                                .setAction(R.string.undo, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Undo dismisses with DISMISS_EVENT_ACTION, so onDismissed
                                        // saves nothing; this redraw rereads the days through
                                        // calendarHelper.
                                        notifyDataSetChanged();
                                    }
                                }).addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar transientBottomBar, int event) {
                                        super.onDismissed(transientBottomBar, event);

                                        if (event == DISMISS_EVENT_ACTION) {
                                            // Undo was pressed, nothing is saved
                                            return;
                                        }

                                        // recalculate reminder times for the new start time
                                        for (EEventReminder reminder : task.getReminder()) {
                                            // Reminders other than NONE get new times computed
                                            // from the new start.
                                            if (reminder.getReminder() != CReminder.NONE) {
                                                reminder.setReminderTime(CReminder.countReminderTime(reminder.getReminder(), task.getStartTime()));
                                            }
                                        }

                                        // To-dos are saved through the tasks database: start time,
                                        // plus due time only when the task has one enabled.
                                        if (task.isToDo()) {
                                            DBTasksHelper taskHelper = DBTasksHelper.getInstance(appContext);
                                            ETask dbTask = taskHelper.getTask(task.getToDoId());
                                            if (dbTask != null) {
                                                dbTask.setStartTime(task.getStartTime());
                                                if (dbTask.isEnabledDueTime()) {
                                                    dbTask.setDueTime(task.getDueTime());
                                                }
                                                taskHelper.updateTask(dbTask, false);
                                                WidgetsManager.updateToDoWidgets(appContext);
                                            }
                                        } else {
                                            ArrayList<Long> hiddenIds = new ArrayList<>();
                                            // choice holds the series answer copied when the
                                            // dialog was dismissed; a cancelled or unanswered drop
                                            // dismisses the dialog and redraws instead of saving.
                                            if (choice[0] == MOVE_CANCELED) {
                                                if (moveDialog != null) {
                                                    moveDialog.dismiss();
                                                }
                                                notifyDataSetChanged();
                                            } else if (choice[0] == MOVE_SERIES) {
                                                // The whole series is updated or rebuilt around the
                                                // moved occurrence.
                                                calendarHelper.updateOrRebuildSeries(task, hiddenIds);
                                            } else {
                                                // MOVE_SINGLE marks the occurrence as left out of
                                                // its series and resets its recurrence type before
                                                // saving; MOVE_NONE saves the event as it is.
                                                if (choice[0] == MOVE_SINGLE) {
                                                    task.setRepeating(EEvent.TASK_LEFT_OUT_FROM_REPEATING);
                                                    task.getRecurrence().updateType(0);
                                                }
                                                calendarHelper.updateTask(task, hiddenIds);
                                            }
                                        }

                                        // send reminding intents
                                        Intent notifyReminderIntent = new Intent(appContext, ReminderReceiver.class);
                                        // After each path, cancel included, reminders are
                                        // rescheduled, listeners are told the calendar changed and
                                        // widgets refresh.
                                        notifyReminderIntent.putExtra("operation", "0");
                                        appContext.sendBroadcast(notifyReminderIntent);
                                        appContext.sendBroadcast(new Intent("calendar_content_changed"));
                                        WidgetsManager.updateCalendarWidgets(appContext);
                                    }
                                });
                        // An explicit 5000 ms duration replaces LENGTH_LONG.
                        snackbar.setDuration(5000);
                        snackbar.show();
                    }
                    return true;
                }
                default:
                    break;
            }
            return false;
        }
    }

   /**
    * Item 1 of the dialog chooses the whole series, any other item this occurrence only;
    * dismissing the dialog hands moveChoice to the drop through its dismiss listener.
    */
   private void showMoveSeriesDialog(final MoveTaskFromSeriesDialog moveDialog){
        moveDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 1) {
                    moveChoice = MOVE_SERIES;
                } else {
                    moveChoice = MOVE_SINGLE;
                }
                moveDialog.dismiss();
            }
        });
        // Cancelling a dialog also dismisses it, so the dismiss listener set in the drop handler
        // fires after this one.
        moveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                moveChoice = MOVE_CANCELED;
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        });
        moveDialog.show();
    }

    /**
     * Gives each timed event a slot range, a column and a width ratio so overlapping events sit
     * side by side; items are returned in the sorted event order.
     */
    private EventLayoutItem[] layoutEvents(List<EEvent> events, GregorianCalendar date, boolean[] emptyHours) {
        // Sorts the caller's list in place by EEvent's natural order.
        Collections.sort(events);

        int size = events.size();
        EventLayoutItem[] layouts = new EventLayoutItem[size];

        // opened[t] lists each item covering slot t; an item spans startSlot inclusive to endSlot
        // exclusive.
        List<List<EventLayoutItem>> opened = new ArrayList<>();
        for (int i = 0; i < slotCount; ++i) {
            opened.add(new ArrayList<EventLayoutItem>());
        }

        for (int eventIndex = 0; eventIndex < size; eventIndex++) {
            EventLayoutItem el = new EventLayoutItem(events.get(eventIndex), date, emptyHours);
            layouts[eventIndex] = el;

            for (int time = el.startSlot; time < el.endSlot; ++time) {
                opened.get(time).add(el);
            }
        }

        //sort by startSlot, longer events first
        Comparator<EventLayoutItem> s = new Comparator<EventLayoutItem>() {
            @Override
            public int compare(EventLayoutItem lhs, EventLayoutItem rhs) {
                if (lhs.startSlot > rhs.startSlot) return 1;
                if (lhs.startSlot < rhs.startSlot) return -1;

                Integer d1 = lhs.endSlot - lhs.startSlot;
                Integer d2 = rhs.endSlot - rhs.startSlot;
                return -d1.compareTo(d2);
            }
        };

        // Column pass, slot by slot: new items take their index in the slot's sorted list, items
        // placed earlier keep their column and the new ones are shifted around them. A 9:00 to
        // 11:00 is column 0; at 10:00 the slot holds A then B, B first gets 1, moves left to 0
        // past A's position, then right past A's column, ending at 1.
        for (int time = 0; time < opened.size(); ++time) {
            List<EventLayoutItem> cols = opened.get(time);
            if (cols.size() <= 0) continue;
            Collections.sort(cols, s);

            List<EventLayoutItem> ecols = new ArrayList<>();
            for (int k = 0; k < cols.size(); ++k) {
                EventLayoutItem el = cols.get(k);
                if (el.column >= 0) {
                    ecols.add(0, el);
                } else {
                    el.column = k;
                }
            }
            if (ecols.isEmpty()) continue;
            List<EventLayoutItem> newcols = new ArrayList<>();
            newcols.addAll(cols);
            newcols.removeAll(ecols);

            for (EventLayoutItem el : ecols) {
                int eCurrent = cols.indexOf(el); //start from 0
                for (int j = 0; j < newcols.size(); ++j) {
                    EventLayoutItem el2 = newcols.get(j);
                    if (el2.column > eCurrent) {
                        el2.column -= 1; //this events should be moved to the left, but not than eCurrent
                    }
                }
                for (int j = 0; j < newcols.size(); ++j) {
                    EventLayoutItem el2 = newcols.get(j);
                    if (el2.column >= el.column) {
                        el2.column += 1; //this events should be moved to the right, but not than el.column
                    }
                }
            }
        }

        // Width pass: in each connected run of overlapping slots the busiest slot sets the share,
        // so A and B above both get 1/2. An item keeps the first ratio it receives.
        for (int time = 0; time < slotCount; ++time) {
            List<EventLayoutItem> ees = opened.get(time);
            if (ees.size() <= 0) continue;
            List<EventLayoutItem> ees2 = new ArrayList<EventLayoutItem>();
            Integer max = 0;
            int end = findBlockEnd(time, opened, ees2);
            for (int k = time; k <= end; ++k) {
                max = Math.max(max, opened.get(k).size());
            }
            for (int k = 0; k < ees2.size(); ++k) {
                EventLayoutItem el = ees2.get(k);
                if (el.widthRatio < 0.0) {
                    el.widthRatio = 1.0f / (max.intValue());
                }
            }
            // Continue after the run; the loop's increment moves to the slot following end.
            time = end;
        }

        return layouts;
    }

    /**
     * Adds the items of slots from time onward to found and returns the last slot of the run in
     * which the items collected so far still reach the next slot; reaching the last index returns
     * slotCount - 1.
     */
    private int findBlockEnd(int time, List<List<EventLayoutItem>> map, List<EventLayoutItem> found) {
        int tmax = time;
        int k = time;
        for (; k < slotCount - 1; ++k) {
            tmax = k;
            found.addAll(map.get(k));

            List<EventLayoutItem> ees = new ArrayList<EventLayoutItem>();
            ees.addAll(found);
            ees.retainAll(map.get(k + 1));

            if (ees.size() == 0) {
                break;
            }
        }
        return Math.max(k, tmax);
    }

    /**
     * Placement of one timed event in slot units, with column and widthRatio at -1 until
     * layoutEvents sets them.
     */
    private class EventLayoutItem {
        EEvent event;

        int startSlot;
        int endSlot;
        float widthRatio;
        int column;

        /**
         * startSlot and endSlot are dp offsets divided by ROUND, less the hidden hours counted up
         * to and including the start hour.
         */
        public EventLayoutItem(EEvent task, GregorianCalendar date, boolean[] emptyHours) {
            GregorianCalendar dateStart = (GregorianCalendar) date.clone();
            GregorianCalendar dateFinish = (GregorianCalendar) date.clone();
            dateFinish.add(Calendar.DATE, 1);

            int startShift = 0;
            event = task;
            // Events that began before this day keep startSlot 0.
            if (!task.getStartTime().before(dateStart)) {
                //find shift by start hours (not visible hours)
                for (int i = 0; i< 24; i++) {
                     if (i <= task.getStartHours()) {
                         if (emptyHours[i])
                             startShift++;
                     } else
                         break;
                }

                // At hourHeight 50 with hours 0 to 7 hidden, a 9:30 start has startShift 8 and
                // startSlot round((1 * 50 + 30 * 0.833) / 4.165) = round(18.0) = 18.
                startSlot = Math.round(((task.getStartHours() - startShift) * hourHeight + task.getStartMinutes() * minuteHeight) / ROUND);
            }

            if (task.getDueTime().before(dateFinish)) {
                // The end subtracts the same startShift. With nothing hidden, 9:30 to 9:35 gives
                // 114 and 115, so the end is raised to 114 + 6 = 120, capped at slotCount.
                endSlot = Math.round(((task.getDueHours() - startShift) * hourHeight + task.getDueMinutes() * minuteHeight) / ROUND);
                if (endSlot - startSlot < snapSlots) {
                    endSlot = Math.min(slotCount, startSlot + snapSlots);
                }
            } else {
                // Events running past midnight end at the day's last slot, less the hidden hours
                // before the start.
                endSlot = (int)(slotCount - startShift * 60 * minuteHeight / ROUND);
            }

            widthRatio = -1.0f;
            column = -1;
        }
    }

    /**
     * Per-page state kept as the page view's keyed tag: views looked up once, the day shown and
     * which hours are visible.
     */
    private static class  DayPageHolder {
        /**
         * true marks an hour as hidden; getView resets all 24 on each bind and marks shown hours
         * false.
         */
        boolean[] emptyHours = {true, true, true, true,
                true, true, true, true,
                true, true, true, true,
                true, true, true, true,
                true, true, true, true,
                true, true, true, true
        };
        /**
         * Copy of the page's midnight, read by the drop handler to build the new start.
         */
        public GregorianCalendar date;
        final LinearLayout daylongLayout;
        final ListView daylongList;
        final RelativeLayout eventsLayout;
        final RelativeLayout timeIndicatorLayout;
        final NestedScrollView scrollView;
        final RelativeLayout dayContainer;
        final View timeIndicatorDot;
        final View timeIndicatorLine;
        final FrameLayout gridLayout;
        final FrameLayout hourLabelsLayout;
        final FrameLayout separatorLayout;
        final View emptyHint;

        public DayPageHolder(View view) {
            daylongLayout = view.findViewById(R.id.daylongevents);
            daylongList =  view.findViewById(R.id.eventsForDaylong);
            eventsLayout = view.findViewById(R.id.events);
            timeIndicatorLayout = view.findViewById(R.id.time_indicator_layout);
            scrollView =  view.findViewById(R.id.scrollView);
            dayContainer =  view.findViewById(R.id.dayContainer);
            timeIndicatorDot = view.findViewById(R.id.time_indicator_dot);
            timeIndicatorLine = view.findViewById(R.id.time_indicator_line);

            gridLayout = view.findViewById(R.id.gridlayout);
            hourLabelsLayout = view.findViewById(R.id.time_layout);
            separatorLayout = view.findViewById(R.id.separator_container);
            emptyHint = view.findViewById(R.id.empty_hint);
        }
    }

    /**
     * Stores ids to leave out of every page and rebuilds pages without rereading preferences,
     * since it calls the base method rather than the override.
     */
    public void setHiddenId(List<Long> hiddenId) {
        this.hiddenIds = hiddenId;

        //recreate adapter
        super.notifyDataSetChanged();
    }

    /**
     * Rereads preferences and recomputes the scale-derived sizes before the base call rebuilds the
     * pages; fromHour and toHour are not reread here.
     */
    @Override
    public void notifyDataSetChanged() {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE);
        this.showNotes = sharedPreferences.getBoolean(activity.getString(R.string.pr_day_view_notes), true);
        this.hideEmptySlots = sharedPreferences.getBoolean("cl_hide_empty_time_slot", false);

        // Same mapping as the constructor; an unknown index keeps the current scale.
        int timeScale = sharedPreferences.getInt("cl_time_scale_day", 1);
        if (timeScale == 0) {
            this.timeScale = 1;
        } else if (timeScale == 1) {
            this.timeScale = 2;
        } else if (timeScale == 2) {
            this.timeScale = 4;
        } else if (timeScale == 3) {
            this.timeScale = 6;
        } else if (timeScale == 4) {
            this.timeScale = 12;
        }

        int scale = this.timeScale;
        if (scale == 1) {
            hourHeight = 25;
        } else if (scale == 2) {
            hourHeight = 50;
        } else if (scale == 4) {
            hourHeight = 100;
        } else if (scale == 6) {
            hourHeight = 150;
        } else if (scale == 12) {
            hourHeight = 300;
        }
        minuteHeight = (float)hourHeight / 60;
        slotCount = (int)((float)MINUTES_IN_DAY * minuteHeight / ROUND) + 1;

        scale = this.timeScale;
        if (scale == 1) {
            snapSlots = (int)((float)60 * minuteHeight / ROUND);
        } else if (scale == 2) {
            snapSlots = (int)((float)30 * minuteHeight / ROUND);
        } else if (scale == 4) {
            snapSlots = (int)((float)15 * minuteHeight / ROUND);
        } else if (scale == 6) {
            snapSlots = (int)((float)10 * minuteHeight / ROUND);
        } else if (scale == 12) {
            snapSlots = (int)((float)5 * minuteHeight / ROUND);
        }

        super.notifyDataSetChanged();
    }
}
