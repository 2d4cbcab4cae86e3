/*
 * Feeds the list in an agenda home-screen widget. onDataSetChanged loads tasks and events from
 * local midnight today through a per-widget number of days and keeps those whose category is
 * visible. groupTasksByDay then flattens them into one list in which a synthetic header row comes
 * before each day's entries, and an entry whose span covers several days is repeated under each of
 * those days. items and dayHeaderPositions are rebuilt together on every refresh and read by
 * getCount and getViewAt. getItemViewType uses dayHeaderPositions to tell header rows from event
 * rows, and isLightTheme, read once in the constructor, picks colors and icons.
 */
package com.priralor.android.essentialpim.appwidget.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.adapters.SelectPriorityAdapter;
import com.priralor.android.essentialpim.appwidget.activities.AgendaWidgetConfigActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.utils.TimeFormatUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;

class AgendaListViewFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Row kinds; getItemViewType returns only HEADER or EVENT, based on dayHeaderPositions.
     */
    private static final int VIEW_TYPE_EVENT = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_LOADING = 2;

    private static final String TAG = "AgendaListViewService";

    private static final int COLOR_TEXT_PRIMARY = Color.parseColor("#ff333333");
    private static final int COLOR_TEXT_SECONDARY = Color.parseColor("#ff999999");
    private static final int COLOR_TEXT_TERTIARY = Color.parseColor("#ff999999");

    private static final int reminderIconDark = R.drawable.ic_notifications_dark_18;
    private static final int reminderIconLight = R.drawable.ic_notifications_18;

    private static final int repeatIconDark = R.drawable.ic_repeat_dark_18;
    private static final int repeatIconLight = R.drawable.ic_repeat_33_18;

    private static final int repeatAltIconDark = R.drawable.ic_repeat_one_dark_18;
    private static final int repeatAltIconLight = R.drawable.ic_repeat_one_33_18;

    private static final int locationIconDark = R.drawable.ic_location_dark_18;
    private static final int locationIconLight = R.drawable.ic_location_18;

    private static final int headerIconDark = R.drawable.ic_date_dark_18;
    private static final int headerIconLight = R.drawable.ic_date_18;

    private static final int attachmentIconLight = R.drawable.ic_attachment_18;
    private static final int attachmentIconDark = R.drawable.ic_attachment_dark_18;

    private static final int NO_COLOR = -1;

    /**
     * Fixed day length of 24 * 3600 * 1000 = 86,400,000 ms, used to turn millisecond offsets into
     * day indexes by integer division.
     */
    public static final long MILLIS_PER_DAY = 24 * 3600 * 1000;

    private static DateFormat TIME_FORMAT;

    /**
     * Set only in the constructor: true when the resolved theme value is 0. In getViewAt it
     * selects the text colors and pairs a light theme with the dark-variant drawables.
     */
    private boolean isLightTheme = true;

    private String[] headerLabels;

    private Context context;
    private List<EEvent> items;
    /**
     * Indexes into items that hold synthetic header rows rather than real events. It is filled
     * alongside items in groupTasksByDay and cleared with it, so the two must stay in step.
     */
    private TreeSet<Integer> dayHeaderPositions;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    /**
     * Priority icon resources, indexed through SelectPriorityAdapter.recalcId in getViewAt; the
     * TypedArray is released with recycle in onDestroy.
     */
    private TypedArray priorityIcons;
    private int appWidgetId;
    private DBCalendarHelper calendarHelper;

    public AgendaListViewFactory(Context applicationContext, Intent intent) {
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        SharedPreferences preferences = applicationContext
                .getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // A theme stored for this widget id wins. Otherwise the app-wide theme preference, which
        // is stored as a string, is parsed to an int and used as the default.
        int theme = AgendaWidgetConfigActivity.loadPref(applicationContext, appWidgetId,
                "_widget_pref_key_theme",
                Integer.parseInt(preferences.getString(applicationContext.getString(R.string.preference_theme), "0")));
        isLightTheme = theme == 0;

        context = applicationContext;
        calendarHelper = DBCalendarHelper.getInstance(applicationContext);
        attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
        items = new ArrayList<EEvent>();
        dayHeaderPositions = new TreeSet<>();
        priorityIcons = context.getResources().obtainTypedArray(R.array.priorities);
        headerLabels = context.getResources().getStringArray(R.array.recurrence_month_types);
        TIME_FORMAT = android.text.format.DateFormat.getTimeFormat(context);

    }

    /**
     * Builds the day header text from the start time of the given header row.
     *
     * @param event header row
     * @return String of header text
     */
    private CharSequence buildHeaderText(EEvent event) {
        return TimeFormatUtil.getShortHeaderTimeText(context, event.getStartTime());
    }

    private CharSequence buildTimeText(EEvent event){
        return TimeFormatUtil.getShortTimeText(context, event.getStartTime(), event.getDueTime(), event.isAllDay());
    }

    /**
     * Appends to items and dayHeaderPositions instead of replacing them, so callers clear both
     * first, as onDataSetChanged does. Null or empty input adds nothing. Entries are bucketed by
     * day index counted from actualStart, and only non-empty days are emitted.
     */
    private synchronized void groupTasksByDay(List<EEvent> events, GregorianCalendar start, GregorianCalendar end) {

        if (events != null && !events.isEmpty()) {
            GregorianCalendar notNullStart, actualStart;
            GregorianCalendar notNullEnd, actualEnd;
            long latestDueTime = 0;

            // Uses EEvent's natural ordering. The first element then supplies the start bound
            // below, and each day's bucket keeps this order because the loop at 167 walks the
            // sorted list.
            Collections.sort(events);

            // Day 0 is the later of the window start and the first sorted event's start, truncated
            // to midnight. If that midnight falls in daylight time, the zone's DST saving is added
            // to it.
            notNullStart = new GregorianCalendar();
            notNullStart.setTimeInMillis(Math.max(start.getTimeInMillis(), events.get(0).getStartTime().getTimeInMillis()));
            notNullStart.set(GregorianCalendar.MILLISECOND, 0);
            notNullStart.set(GregorianCalendar.SECOND, 0);
            notNullStart.set(GregorianCalendar.MINUTE, 0);
            notNullStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
            notNullStart.setTimeInMillis(notNullStart.getTimeInMillis() + (notNullStart.getTimeZone().inDaylightTime(notNullStart.getTime()) ? notNullStart.getTimeZone().getDSTSavings() : 0));
            // Finds the latest due time across all events; together with end it bounds the last
            // day.
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).getDueTime().getTimeInMillis() > latestDueTime) {
                    latestDueTime = events.get(i).getDueTime().getTimeInMillis();
                }
            }
            actualStart = notNullStart;

            notNullEnd = new GregorianCalendar();
            notNullEnd.setTimeInMillis(Math.min(end.getTimeInMillis(), latestDueTime));
            notNullEnd.set(GregorianCalendar.MILLISECOND, 0);
            notNullEnd.set(GregorianCalendar.SECOND, 0);
            notNullEnd.set(GregorianCalendar.MINUTE, 0);
            notNullEnd.set(GregorianCalendar.HOUR_OF_DAY, 0);
            // The DST saving is added only when end >= latestDueTime, that is, when the last day
            // came from the latest due time rather than from the window end.
            if (end.getTimeInMillis() >= latestDueTime) {
                notNullEnd.setTimeInMillis(notNullEnd.getTimeInMillis() + (notNullEnd.getTimeZone().inDaylightTime(notNullEnd.getTime()) ? notNullEnd.getTimeZone().getDSTSavings() : 0));
            }
            actualEnd = notNullEnd;

            // For example, actualStart at midnight on the 1st and actualEnd at midnight on the 3rd
            // gives 2 * 86,400,000 / 86,400,000 + 1 = 3 buckets, indexed 0 to 2. Partial days are
            // truncated by the integer division.
            int days = (int) ((actualEnd.getTimeInMillis() - actualStart.getTimeInMillis()) / MILLIS_PER_DAY) + 1;
            SparseArray<List<EEvent>> array = new SparseArray<>(days);
            for (int i = 0; i < days; i++) {
                array.put(i, new ArrayList<EEvent>());
            }

            TimeZone timeZone = actualStart.getTimeZone();

            int taskStart, taskEnd;
            for (EEvent task : events) {
                // An entry that starts before actualStart is clamped to index 0. One starting 30
                // hours after it, outside daylight time, gets 108,000,000 / 86,400,000 = 1. The
                // DST term is added when the entry's own start is in daylight time.
                taskStart = (int) ((Math.max(task.getStartTime().getTimeInMillis(), actualStart.getTimeInMillis()) - actualStart.getTimeInMillis() + (timeZone.inDaylightTime(task.getStartTime().getTime()) ? timeZone.getDSTSavings() : 0)) / MILLIS_PER_DAY);
                // For entries that are not all-day, one second is taken off the due time, so an
                // entry from 22:00 to the next midnight ends at 23:59:59 and stays on the same day
                // index as its start. The due time is also capped at actualEnd.
                taskEnd = (int) ((Math.min(task.getDueTime().getTimeInMillis() - (task.isAllDay() ? 0 : 1000), actualEnd.getTimeInMillis()) - actualStart.getTimeInMillis() + (timeZone.inDaylightTime(task.getDueTime().getTime()) ? timeZone.getDSTSavings() : 0)) / MILLIS_PER_DAY);
                // Guarantees each entry lands in at least one bucket, even when its computed end
                // index is before its start index.
                taskEnd = Math.max(taskStart, taskEnd);

                while (taskStart <= taskEnd) {
                    // Skips indexes with no bucket, such as one pushed past days - 1 by a DST
                    // term.
                    if (array.indexOfKey(taskStart) >= 0) {
                        array.get(taskStart).add(task);
                    }
                    taskStart++;
                }
            }

            EEvent header;
            for (int i = 0; i < days; i++) {
                if (!array.get(i).isEmpty()) {
                    // Header rows are bare EEvent objects; only their start time is read, by
                    // buildHeaderText. Adding i calendar days to actualStart follows the calendar
                    // rather than fixed 24-hour steps.
                    header = new EEvent(null, null);
                    header.getStartTime().setTimeInMillis(actualStart.getTimeInMillis());
                    header.getStartTime().add(Calendar.DAY_OF_YEAR, i);
                    items.add(header);
                    // Records the header's index just before that day's entries are appended after
                    // it.
                    dayHeaderPositions.add(items.size() - 1);
                    items.addAll(array.get(i));
                }
            }
        }
    }

    public int getItemViewType(int position) {
        return dayHeaderPositions.contains(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_EVENT;
    }

    public boolean isEventRow(int position) {
        return !dayHeaderPositions.contains(position);
    }

    @Override
    public void onCreate() {
    }

    /**
     * Rebuilds the whole list on each refresh. It clears previous rows, then loads entries through
     * getListTasks. Whether completed items show comes from the per-widget setting, and whether
     * declined events show comes from the app's calendar preferences.
     */
    @Override
    public synchronized void onDataSetChanged() {
        GregorianCalendar start = new GregorianCalendar();
        start.set(GregorianCalendar.HOUR_OF_DAY, 0);
        start.set(GregorianCalendar.MINUTE, 0);
        start.set(GregorianCalendar.SECOND, 0);
        start.set(GregorianCalendar.MILLISECOND, 0);
        // end is cloned from start, so both fall on the same local midnight and end lies timespan
        // days later (60 when nothing is stored).
        GregorianCalendar end = (GregorianCalendar) start.clone();
        end.add(Calendar.DAY_OF_YEAR, AgendaWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_timespan", 60));

        items.clear();
        dayHeaderPositions.clear();

        List<EEvent> events = new ArrayList<>();
        boolean showCompleted = AgendaWidgetConfigActivity.loadPref(context, appWidgetId, "_widget_pref_key_show_completed", true);
        boolean showDeclined = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.show_declined_events), false);
        for (EEvent event : calendarHelper.getListTasks(start, end, true, showCompleted, showDeclined)) {
            // Entries whose category is hidden in the calendar never reach groupTasksByDay.
            if (event.getCategory().getCalendarTaskVisibility()) {
                events.add(event);
            }
        }
        groupTasksByDay(events, start, end);
    }

    @Override
    public void onDestroy() {
        items.clear();
        dayHeaderPositions.clear();
        // Releases the TypedArray; priorityIcons must not be read after this.
        priorityIcons.recycle();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A position past the current list, for example after a refresh shrank it, gets the
        // loading view.
        if (position >= getCount()) {
            return getLoadingView();
        }

        int viewType = getItemViewType(position);
        RemoteViews rv = null;
        EEvent event = items.get(position);

        switch (viewType) {
            case VIEW_TYPE_HEADER:
                rv = new RemoteViews(context.getPackageName(), R.layout.agenda_item_day_header);
                rv.setTextViewText(R.id.event_header, buildHeaderText(event));
                rv.setTextColor(R.id.event_header, isLightTheme ? NO_COLOR : COLOR_TEXT_PRIMARY);
                // Every header except the one in the first row gets a divider above it.
                if (position > 0) {
                    rv.setViewVisibility(R.id.event_time_divider, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.event_time_divider, View.GONE);
                }
                rv.setTextViewCompoundDrawables(R.id.event_header,
                        isLightTheme ? headerIconDark : headerIconLight, 0, 0, 0);
                break;
            case VIEW_TYPE_EVENT:
                rv = new RemoteViews(context.getPackageName(), R.layout.agenda_item_list_widget);

                rv.setInt(R.id.category, "setBackgroundColor", event.getCategory().getColor());

                rv.setViewVisibility(R.id.priority, event.isToDo() ? View.VISIBLE : View.GONE);
                // MEDIUM priority shows no marker. Other priorities map through recalcId to an
                // index in priorityIcons, and getResourceId falls back to 0 when no resource is
                // found there.
                if (event.getPriority() == Priority.MEDIUM) {
                    rv.setViewVisibility(R.id.priority_marker, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.priority_marker, View.VISIBLE);
                    rv.setImageViewResource(R.id.priority_marker,
                            priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(event.getPriority().getId()), 0));
                }

                if (event.getRepeating() == EEvent.SINGLE_TASK) {
                    rv.setViewVisibility(R.id.repeat_marker, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.repeat_marker, View.VISIBLE);
                    // For repeating values other than these two, the marker stays visible but no
                    // image is set here.
                    if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                        rv.setImageViewResource(R.id.repeat_marker,
                                isLightTheme ? repeatIconDark : repeatIconLight);
                    } else if (event.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                        rv.setImageViewResource(R.id.repeat_marker, isLightTheme ? repeatAltIconDark : repeatAltIconLight);
                    }
                }

                // Only the first reminder in the list decides whether the bell is shown.
                if (event.getReminder().size() != 0 && ((EEventReminder) event.getReminder().get(0)).getReminder() != CReminder.NONE){
                    rv.setViewVisibility(R.id.reminder_marker, View.VISIBLE);
                    rv.setImageViewResource(R.id.reminder_marker,
                            isLightTheme ? reminderIconDark : reminderIconLight);
                }else{
                    rv.setViewVisibility(R.id.reminder_marker, View.GONE);
                }

                rv.setTextViewText(R.id.event_subject, event.getSubject());
                rv.setTextColor(R.id.event_subject, isLightTheme ? NO_COLOR : COLOR_TEXT_PRIMARY);

                // Runs a repository query for this event's global id each time the row is built.
                if (attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(event.getGlobalId())).size() == 0) {
                    rv.setViewVisibility(R.id.has_attachment_marker, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.has_attachment_marker, View.VISIBLE);
                    rv.setImageViewResource(R.id.has_attachment_marker, isLightTheme ? attachmentIconDark : attachmentIconLight);
                }

                if (event.isToDo()) {
                    if (event.isCompleted()) {
                        rv.setInt(R.id.event_subject, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                        rv.setTextColor(R.id.event_subject, context.getResources().getColor(android.R.color.darker_gray));
                    } else {
                        rv.setInt(R.id.event_subject, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                        // The threshold is the due time plus one minute, plus one day more for
                        // all-day items. A task due at 14:00 turns red from 14:01. An all-day task
                        // due at midnight turns red at 00:01 the next day.
                        if (event.getDueTime() != null) {
                            GregorianCalendar dueDate = (GregorianCalendar) event.getDueTime().clone();
                            if (event.isAllDay()) {
                                dueDate.add(Calendar.DAY_OF_YEAR, 1);
                            }
                            dueDate.add(Calendar.MINUTE, 1);
                            // overdue tasks are highlighted in red
                            if (!dueDate.getTime().after(new Date())) {
                                rv.setTextColor(R.id.event_subject, Color.parseColor("#990000"));
                            }
                        }
                    }
                } else {
                    if (event.isCompleted()) {
                        rv.setInt(R.id.event_subject, "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                        rv.setTextColor(R.id.event_subject, context.getResources().getColor(android.R.color.darker_gray));
                    } else {
                        rv.setInt(R.id.event_subject, "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                    }
                }

                rv.setTextViewText(R.id.event_time, buildTimeText(event));
                rv.setTextColor(R.id.event_time, isLightTheme ? COLOR_TEXT_TERTIARY : COLOR_TEXT_SECONDARY);

                if (event.getLocation().length() == 0) {
                    rv.setViewVisibility(R.id.event_location, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.event_location, View.VISIBLE);
                    rv.setTextViewText(R.id.event_location, event.getLocation());
                    rv.setTextColor(R.id.event_location, isLightTheme ? COLOR_TEXT_TERTIARY : COLOR_TEXT_SECONDARY);
                    rv.setTextViewCompoundDrawables(R.id.event_location,
                            isLightTheme ? locationIconDark : locationIconLight, 0, 0, 0);
                }

                // The host merges this fill-in intent with the list's click template. It carries
                // operation 44 and the event id, so a tap targets this row's event.
                final Intent fillInIntent = new Intent();
                fillInIntent.putExtra("operation", 44);
                fillInIntent.putExtra("task_id", event.getId());
                rv.setOnClickFillInIntent(R.id.agenda_widget_item_row, fillInIntent);
                break;
        }

        return rv;

    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id. Because hasStableIds returns false, the host does not
        // treat these ids as stable across refreshes.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
