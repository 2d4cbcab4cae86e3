/*
 * Shows calendar events followed by tasks in one reminder list, with a different row layout for
 * each kind, filled through per-row holder objects. The same position arithmetic is used by
 * getCount, getItem, getItemId, getItemViewType and getView: list positions cover the events list
 * first and then the tasks list. Each row's date line comes from eventDateText or taskDateText,
 * which build it from name arrays, a time format and format strings loaded once in the
 * constructor. Each menu button carries its row's event or task as a tag, so two shared listeners
 * can open a popup and pass the chosen item and that element to the listener set through
 * setOnMenuItemClickListener. Task check boxes report to the listener given to the constructor.
 */
package com.priralor.android.essentialpim.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.todo.models.ETask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ReminderAdapter extends ArrayAdapter<Object>
{
    /**
     * View type codes returned by getItemViewType; ListView hands getView a recycled row of the
     * same type, so the holder cast in getView matches.
     */
    private static final int TYPE_EVENT = 0;
    private static final int TYPE_TASK = 1;
    private static final int TYPE_OTHER = 2;

    private LayoutInflater inflater;

    /**
     * Held by reference as passed in, so later changes to the caller's lists show up in the next
     * count and bind.
     */
    private ArrayList<EEvent> events;
    private ArrayList<ETask> tasks;

    /**
     * Weekday arrays are indexed by day-of-week minus one and month arrays by the month value
     * directly, so they need entries for weekdays 1 to 7 and months 0 to 11.
     */
    private String[] shortDayNames;
    private String[] dayNames;
    private String[] shortMonthNames;
    private String[] monthNames;

    /**
     * Icons indexed by the position SelectPriorityAdapter.recalcId gives for a priority id; the
     * array is kept open for the adapter's whole lifetime.
     */
    private TypedArray priorityIcons;
    private int repeatDailyIcon;
    private int repeatWeeklyIcon;

    /**
     * Read from the current theme; used as the normal subject color for tasks that are not
     * completed and not past due.
     */
    private int overdueColor;

    private Context context;

    /**
     * Maximum lines of task notes per row, read from preferences; a value of 0 hides notes
     * entirely.
     */
    private int maxLines;
    /**
     * Gets each popup menu choice together with the row's event or task; while null, menu clicks
     * are reported as not handled.
     */
    private OnMenuItemClickListener menuItemClickListener;

    /**
     * Attached to every task check box; each box's tag holds its ETask, so the listener can tell
     * which task changed.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    /**
     * Pixels added above, below and to the right of a check box's hit rectangle; the left edge is
     * not extended.
     */
    private static final int TOUCH_SLOP = 50;

    /**
     * Static, so all instances share these, and each new adapter overwrites them with strings from
     * its own context.
     */
    private static String startFormat;
    private static String dueFormat;
    private static DateFormat timeFormat;

    /**
     * One listener shared by all event rows; the event comes from the button's tag, which getView
     * resets on every bind.
     */
    private View.OnClickListener eventMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
            final EEvent event = (EEvent) v.getTag();

            final PopupMenu menu = new PopupMenu(getContext(), v);
            // Captures the event read at click time, so the menu choice is reported with the row
            // that was tapped.
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    if (menuItemClickListener != null)
                    {
                        return menuItemClickListener.onMenuItemClick(item, event);
                    }
                    return false;
                }
            });
            // Must run before the retitling below, because getItem(2) needs the inflated items and
            // the menu must have at least three.
            menu.getMenuInflater().inflate(R.menu.reminder_item_popup_menu, menu.getMenu());

            // the third item toggles the completion state
            if (event.isCompleted())
            {
                menu.getMenu().getItem(2).setTitle(R.string.reminder_menu_mark_not_completed);
            }
            else
            {
                menu.getMenu().getItem(2).setTitle(R.string.reminder_menu_mark_completed);
            }
            menu.show();
        }
    };

    /**
     * Shared by all task rows; uses the same menu as events, but with the third, completion item
     * hidden, since task completion is shown by the row's check box.
     */
    private View.OnClickListener taskMenuClickListener = new View.OnClickListener() {
        private boolean onTaskMenuItemClick(ETask task, MenuItem item)
        {
            if (menuItemClickListener != null)
            {
                return menuItemClickListener.onMenuItemClick(item, task);
            }
            return false;
        }

        @Override
        public void onClick(View v)
        {
            final ETask task = (ETask) v.getTag();

            final PopupMenu menu = new PopupMenu(getContext(), v);
            menu.setOnMenuItemClickListener(item -> onTaskMenuItemClick(task, item));
            menu.getMenuInflater().inflate(R.menu.reminder_item_popup_menu, menu.getMenu());
            menu.getMenu().getItem(2).setVisible(false);
            menu.show();
        }
    };

    /**
     * Loads preferences, name arrays, icons, theme color and format strings once, so binding rows
     * does no resource lookups beyond the menu and labels.
     */
    public ReminderAdapter(Context context, ArrayList<EEvent> listOfEvents, ArrayList<ETask> listOfTasks, CompoundButton.OnCheckedChangeListener checkBoxChangedListener)
    {
        super(context, R.layout.reminder_list_item_text);

        this.context = context;
        inflater = LayoutInflater.from(context);

        events = listOfEvents;
        tasks = listOfTasks;

        checkedChangeListener = checkBoxChangedListener;

        // The preference is stored as a string and parsed here; if it is absent the default is one
        // line, and a non-numeric stored value makes parseInt throw in the constructor.
        SharedPreferences sharedPreferences = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        maxLines = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.pref_max_note_lines), "1"));

        shortDayNames = context.getResources().getStringArray(R.array.day_names_short);
        dayNames = context.getResources().getStringArray(R.array.day_names_long);
        shortMonthNames = context.getResources().getStringArray(R.array.month_names_short);
        monthNames = context.getResources().getStringArray(R.array.month_names_long);

        priorityIcons = context.getResources().obtainTypedArray(R.array.priority_icons);

        // Only one theme attribute is requested, so its color sits at index 0 of the result.
        int[] attrs = {
                2130968805
        };

        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs);
        repeatDailyIcon = R.drawable.repeat_daily_icon;
        repeatWeeklyIcon = R.drawable.repeat_weekly_icon;
        // Color.BLACK is used when the theme does not define the attribute.
        overdueColor = attributes.getColor(0, Color.BLACK);
        // Styled attributes must be released once read; the color has already been copied into
        // overdueColor.
        attributes.recycle();

        startFormat = context.getString(R.string.task_start_format);
        dueFormat = context.getString(R.string.task_due_format);

        // The time format follows the device's 12- or 24-hour setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Builds the event's date line. Example for a timed event from Monday, March 3 at 9:00 to
     * Tuesday, March 4 at 10:00 this year: it returns "Monday, March 3, 9:00 - Tuesday, March 4,
     * 10:00". A timed event later today gives the today-at label, then the start time, " - " and
     * the end time.
     */
    private CharSequence eventDateText(EEvent event)
    {
        GregorianCalendar currentDate = new GregorianCalendar();
        GregorianCalendar startDate = event.getStartTime();
        GregorianCalendar dueDate = event.getDueTime();

        // True unless both start and due are in the current year; when true, the year is appended
        // to each date.
        boolean differentYears
                = !((event.getStartYear() == currentDate.get(Calendar.YEAR)
                && event.getDueYear() == currentDate.get(Calendar.YEAR)));
        // Compares only day, month and year, so an event that ends on the day it starts counts as
        // one day whatever its times.
        boolean oneDay
                = ((event.getStartDate() == event.getDueDate())
                && (event.getStartMonth() == event.getDueMonth())
                && (event.getStartYear() == event.getDueYear()) );

        boolean today = false;
        boolean tomorrow = false;
        if(oneDay)
        {
            // The event month is compared with Calendar.MONTH, so both are on the same 0-based
            // scale.
            today = (event.getStartDate() == currentDate.get(Calendar.DATE))
                    && (event.getStartMonth() == currentDate.get(Calendar.MONTH))
                    && (event.getStartYear() == currentDate.get(Calendar.YEAR));
            if(!today)
            {
                // add carries over month and year ends, so on December 31 this checks January 1 of
                // the next year.
                currentDate.add(Calendar.DAY_OF_YEAR, 1);
                tomorrow = (event.getStartDate() == currentDate.get(Calendar.DATE))
                        && (event.getStartMonth() == currentDate.get(Calendar.MONTH))
                        && (event.getStartYear() == currentDate.get(Calendar.YEAR));
            }

        }

        String[] months, dayOfWeek;
        // Short names for all-day or single-day events, long names otherwise.
        if(event.isAllDay() || oneDay)
        {
            months = shortMonthNames;
            dayOfWeek = shortDayNames;
        }
        else
        {
            months = monthNames;
            dayOfWeek = dayNames;
        }

        String startString = "";
        String dueString = "";

        // today and tomorrow can only be true for single-day events, so these labels never need a
        // due date.
        if(today)
        {
            if(event.isAllDay())
                startString = getContext().getResources().getString(R.string.date_label_today);
            else
                startString = getContext().getResources().getString(R.string.date_label_today_at);
        }
        else if(tomorrow)
        {
            if(event.isAllDay())
                startString = getContext().getResources().getString(R.string.date_label_tomorrow);
            else
                startString = getContext().getResources().getString(R.string.date_label_tomorrow_at);
        }
        else
        {
            // Subtracting one maps the 1-based weekday onto the array; the month is used directly
            // as a 0-based index.
            startString
                    = dayOfWeek[event.getStartDayOfWeek() - 1]
                    + ", "
                    + months[event.getStartMonth()]
                    + " "
                    + event.getStartDate();
            if(differentYears) startString = startString + ", " + event.getStartYear();
            // Only multi-day events get a separate due date; for a single day the due part later
            // holds just the end time.
            if (!oneDay) {
                dueString
                        = dayOfWeek[event.getDueDayOfWeek() - 1]
                        + ", "
                        + months[event.getDueMonth()]
                        + " "
                        + event.getDueDate();
                if(differentYears) dueString = dueString + ", " + event.getDueYear();
            }
        }

        // Times are added only for timed events; all-day events keep plain dates.
        if(!event.isAllDay())
        {
            if(!oneDay)
            {
                // Two spaces go between the due date and its time; for single-day events dueString
                // is still empty, so it gets only the end time.
                if (dueString.length() > 0) dueString += ",  ";
            }
            // The today and tomorrow labels are used without a comma, so the comma after the date
            // is added only for plain dates.
            if (!today && !tomorrow) startString += ",";
            dueString += timeFormat.format(dueDate.getTime());
            startString +=  " " + timeFormat.format(startDate.getTime());
        }

        // An all-day single-day event has no due text, so only the start part is returned, e.g.
        // the today label alone.
        if (dueString.length() > 0) {
            return startString + " - " + dueString;
        }
        else
            return startString;
    }


    /**
     * Builds a task's date line, or returns null when it has neither start nor due. Example, start
     * Monday, March 3 and due Friday, March 7 of this year, neither near today: "Monday, March 3 -
     * Friday, March 7". A start equal to today becomes the today label, and a lone due date is put
     * into dueFormat.
     */
    private CharSequence taskDateText(ETask task)
    {
        // Three reference days for the relative labels; the add calls carry over month and year
        // ends.
        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar tomorrow = new GregorianCalendar();
        GregorianCalendar yesterday = new GregorianCalendar();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        // When start and due fall on the same day, only the start is shown, with short names.
        boolean shortDate = task.getStartTime() != null
                && task.getDueTime() != null
                && ETask.isOneday(task.getStartTime(), task.getDueTime());

        // Unlike for events, the year is shown when any date that is present falls outside the
        // current year.
        boolean differentYears = (task.getStartTime() != null && task.getStartYear() != today.get(Calendar.YEAR))
                || (task.getDueTime() != null && task.getDueYear() != today.get(Calendar.YEAR));

        String startString = null;
        String dueString = null;

        String[] months, dayOfWeek;
        if(shortDate)
        {
            months = shortMonthNames;
            dayOfWeek = shortDayNames;
        }
        else
        {
            months = monthNames;
            dayOfWeek = dayNames;
        }

        // Relative labels win over the full date; only dates further away get weekday, month and
        // day.
        if(task.getStartTime() != null)
        {
            if(ETask.isOneday(task.getStartTime(), today))
            {
                startString = context.getString(R.string.date_label_today);
            }
            else if(ETask.isOneday(task.getStartTime(), tomorrow))
            {
                startString = context.getString(R.string.date_label_tomorrow);
            }
            else if(ETask.isOneday(task.getStartTime(), yesterday))
            {
                startString = context.getString(R.string.date_label_yesterday);
            }
            else
            {
                startString = dayOfWeek[task.getStartDayOfWeek() - 1] + ", " + months[task.getStartMonth()] + " " + task.getStartDate();
                if (differentYears) startString += ", " + task.getStartYear();
            }
        }

        // Skipped for same-day tasks, so they show the start alone.
        if(task.getDueTime() != null && !shortDate)
        {
            if(ETask.isOneday(task.getDueTime(), today))
            {
                dueString = context.getString(R.string.date_label_today);
            }
            else if(ETask.isOneday(task.getDueTime(), tomorrow))
            {
                dueString = context.getString(R.string.date_label_tomorrow);
            }
            else if(ETask.isOneday(task.getDueTime(), yesterday))
            {
                dueString = context.getString(R.string.date_label_yesterday);
            }
            else
            {
                dueString = dayOfWeek[task.getDueDayOfWeek() - 1] + ", " + months[task.getDueMonth()] + " " +  task.getDueDate();
                if (differentYears) dueString += ", " + task.getDueYear();
            }
        }

        // Both dates join with " - "; a lone date is put into the matching format string.
        if(startString != null && dueString != null)
        {
            return String.format("%s - %s", startString, dueString);
        }
        else if(startString != null)
        {
            return String.format(startFormat, startString);
        }
        else if(dueString != null)
        {
            return String.format(dueFormat, dueString);
        }

        return null;
    }

    /**
     * A null list counts as zero, so the total is the sum of whichever lists exist.
     */
    @Override
    public int getCount()
    {
        int count = 0;

        if(events != null)
        {
            count += events.size();
        }

        if(tasks != null)
        {
            count += tasks.size();
        }

        return count;
    }

    @Override
    public Object getItem(int position)
    {
        // Events fill positions 0 to events.size() - 1 and tasks follow: with 3 events, position 5
        // is tasks.get(2).
        if(events != null && position < events.size())
        {
            return events.get(position);
        }
        else if(tasks != null)
        {
            return events != null ? tasks.get(position - events.size()) : tasks.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position)
    {
        if(events != null && position < events.size())
        {
            return events.get(position).getId();
        }
        else if(tasks != null)
        {
            return events != null ? tasks.get(position - events.size()).getId() : tasks.get(position).getId();
        }

        // -1 is returned when neither list exists.
        return -1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if(events != null && position < events.size())
        {
            return TYPE_EVENT;
        }

        return TYPE_TASK;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // convertView, if given, was made for the same view type, so the holder in its tag has the
        // right class.
        if(getItemViewType(position) == TYPE_EVENT)
        {
            final EventHolder holder;

            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.reminder_event_row, parent, false);
                holder = new EventHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (EventHolder) convertView.getTag();
            }

            EEvent event = events.get(position);

            // The color bar shows the event's category color.
            holder.colorBar.setBackgroundColor(event.getCategory().getColor());

            // Medium priority shows no icon; other priorities pick theirs through recalcId, e.g.
            // id 1 maps to icon index 2 and id 4 to index 0.
            if(event.getPriority() == Priority.MEDIUM)
            {
                holder.priorityIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.priorityIcon.setVisibility(View.VISIBLE);
                holder.priorityIcon.setImageResource(priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(event.getPriority().getId()), 0));
            }

            // Rows are recycled, so the icon's visibility is set on both branches;
            // TASK_FROM_REPEATING gets the daily icon and TASK_LEFT_OUT_FROM_REPEATING the weekly
            // one.
            if(event.getRepeating() == EEvent.SINGLE_TASK)
            {
                holder.repeatIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.repeatIcon.setVisibility(View.VISIBLE);

                if(event.getRepeating() == EEvent.TASK_FROM_REPEATING)
                {
                    holder.repeatIcon.setImageResource(repeatDailyIcon);
                }
                else if(event.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING)
                {
                    holder.repeatIcon.setImageResource(repeatWeeklyIcon);
                }
            }

            // Attachment and alarm icons are always hidden in this list.
            holder.attachmentIcon.setVisibility(View.GONE);

            holder.subject.setText(event.getSubject());
            holder.dateText.setText(eventDateText(event));

            // Visibility is set on both branches because a recycled row may still show an earlier
            // location.
            if(event.getLocation().length() == 0)
            {
                holder.location.setVisibility(View.GONE);
                holder.locationIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.location.setVisibility(View.VISIBLE);
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.location.setText(event.getLocation());
            }

            holder.alarmIcon.setVisibility(View.GONE);

            // The tag is reset on every bind, since a recycled button still holds the previous
            // row's event.
            holder.menuButton.setOnClickListener(eventMenuClickListener);
            holder.menuButton.setTag(event);

        }
        else
        {
            final TaskHolder holder;

            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.reminder_task_row, parent, false);
                holder = new TaskHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (TaskHolder) convertView.getTag();
            }

            // enlarge the touch area of the check box
            convertView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs after layout, when getHitRect returns real bounds in the parent's
                    // coordinates, which is why the delegate is installed on the parent.
                    Rect rect = new Rect();
                    CheckBox checkBox = holder.checkBox;
                    checkBox.getHitRect(rect);

                    rect.top -= TOUCH_SLOP;
                    rect.bottom += TOUCH_SLOP;
                    rect.right += TOUCH_SLOP;

                    TouchDelegate touchDelegate = new TouchDelegate(rect, checkBox);

                    // Only a View parent can hold a TouchDelegate; each bind replaces any earlier
                    // delegate on it.
                    if(View.class.isInstance(checkBox.getParent()))
                    {
                        ((View)checkBox.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });

            // The position is shifted by the number of events, as in getItem.
            final ETask task = events != null ? tasks.get(position - events.size()) : tasks.get(position);

            holder.checkBox.setChecked(task.isCompleted());
            holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
            // The tag lets the shared check box listener know which task was toggled.
            holder.checkBox.setTag(task);

            if(task.getPriority() == Priority.MEDIUM)
            {
                holder.priorityIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.priorityIcon.setVisibility(View.VISIBLE);
                holder.priorityIcon.setImageResource(priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(task.getPriority().getId()), 0));
            }

            if(task.getSubject().length() > 0)
            {
                holder.subject.setText(task.getSubject());
                if(task.isCompleted())
                {
                    // Completed tasks are struck through and grayed out.
                    holder.subject.setPaintFlags(holder.subject.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.subject.setTextColor(this.context.getResources().getColor(android.R.color.darker_gray));
                }
                else
                {
                    // Strike-through is cleared explicitly, since a recycled row may still carry
                    // it from a completed task.
                    holder.subject.setPaintFlags(holder.subject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.subject.setTextColor(overdueColor);
                    if(task.getDueTime() != null)
                    {
                        // Cloned so adding a minute leaves the task's due time unchanged. The
                        // subject gets the fixed color once now reaches one minute past due: a
                        // task due at 10:00 is marked from 10:01:00 on.
                        GregorianCalendar dueCalendar = (GregorianCalendar) task.getDueTime().clone();
                        dueCalendar.add(Calendar.MINUTE, 1);
                        Date date = dueCalendar.getTime();
                        if(!date.after(new Date()))
                        {
                            holder.subject.setTextColor(Color.parseColor("#990000"));
                        }
                    }

                }
            }
            else
            {
                // A task with an empty subject shows a placeholder text, never struck through.
                holder.subject.setText(context.getText(R.string.task_no_subject));
                holder.subject.setPaintFlags(holder.subject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.subject.setTextColor(overdueColor);
            }

            holder.attachmentIcon.setVisibility(View.GONE);

            // show repeating icon
            holder.repeatIcon.setVisibility((task.getRecurrence().getType() == 0) ? View.GONE : View.VISIBLE);

            // Text is hidden when both dates are missing, so taskDateText, which returns null only
            // in that case, always gets at least one date here.
            if(task.getStartTime() == null && task.getDueTime() == null)
            {
                holder.dateText.setVisibility(View.GONE);
            }
            else
            {
                holder.dateText.setVisibility(View.VISIBLE);
                holder.dateText.setText(taskDateText(task));
            }

            // Set on every bind so recycled rows keep the preferred limit.
            holder.notes.setMaxLines(maxLines);

            // Notes are shown only when present and the limit is above 0.
            if(task.getNotes().length() > 0 && maxLines > 0)
            {
                holder.notes.setVisibility(View.VISIBLE);
                holder.notes.setHtml(task.getNotes());
                holder.notes.setMovementMethod(null);

            }
            else
            {
                holder.notes.setVisibility(View.GONE);
            }

            if(task.getLocation().length() == 0)
            {
                holder.location.setVisibility(View.GONE);
                holder.locationIcon.setVisibility(View.GONE);
            }
            else
            {
                holder.location.setVisibility(View.VISIBLE);
                holder.locationIcon.setVisibility(View.VISIBLE);
                holder.location.setText(task.getLocation());
            }

            // These two views are not in TaskHolder and are looked up again on every bind; both
            // are always hidden here.
            TextView progressIcon = convertView.findViewById(R.id.task_row_progress);
            progressIcon.setVisibility(View.GONE);

            View showSublevelButton = convertView.findViewById(R.id.task_row_sublevel_button);
            showSublevelButton.setVisibility(View.GONE);

            holder.alarmIcon.setVisibility(View.GONE);

            // Same tag pattern as event rows, read back by taskMenuClickListener.
            holder.menuButton.setOnClickListener(taskMenuClickListener);
            holder.menuButton.setTag(task);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount()
    {
        // Matches the two values getItemViewType returns, so ListView keeps separate recycle pools
        // for event and task rows.
        return 2;
    }

    /**
     * Caches the event row's child views so binding skips findViewById; stored as the row view's
     * tag.
     */
    private class EventHolder
    {
        public ImageView colorBar;
        public ImageView priorityIcon, repeatIcon, attachmentIcon, alarmIcon;
        public TextView subject, dateText, location;
        public View locationIcon;
        public ImageView menuButton;

        public EventHolder(View convertView)
        {
            colorBar = convertView.findViewById(R.id.event_row_color_bar);
            priorityIcon = convertView.findViewById(R.id.event_row_priority_icon);
            repeatIcon = convertView.findViewById(R.id.event_row_repeat_icon);
            attachmentIcon = convertView.findViewById(R.id.event_row_attachment_icon);
            alarmIcon = convertView.findViewById(R.id.event_row_alarm_icon);
            subject = convertView.findViewById(R.id.event_row_subject);
            dateText = convertView.findViewById(R.id.event_row_date_text);
            location = convertView.findViewById(R.id.row_location_text);
            locationIcon = convertView.findViewById(R.id.row_location_icon);
            menuButton = convertView.findViewById(R.id.reminder_row_menu_button);
        }
    }

    /**
     * Caches the task row's child views, including the check box and notes view; stored as the row
     * view's tag.
     */
    private class TaskHolder
    {
        public CheckBox checkBox;
        public ImageView priorityIcon, attachmentIcon, alarmIcon, repeatIcon;
        public TextView subject, dateText, location;
        public HtmlTextView notes;
        public View locationIcon;
        public ImageView menuButton;

        public TaskHolder(View convertView)
        {
            checkBox = convertView.findViewById(R.id.task_row_checkbox);
            priorityIcon = convertView.findViewById(R.id.task_row_priority_icon);
            subject = convertView.findViewById(R.id.row_title_text);
            attachmentIcon = convertView.findViewById(R.id.task_row_attachment_icon);
            alarmIcon = convertView.findViewById(R.id.task_row_alarm_icon);
            repeatIcon = convertView.findViewById(R.id.task_row_repeat_icon);
            dateText = convertView.findViewById(R.id.task_row_date_text);
            notes = convertView.findViewById(R.id.task_row_notes);
            location = convertView.findViewById(R.id.row_location_text);
            locationIcon = convertView.findViewById(R.id.row_location_icon);
            menuButton = convertView.findViewById(R.id.reminder_row_menu_button);
        }
    }

    /**
     * Receives the menu item and the row's EEvent or ETask; the return value goes back to
     * PopupMenu as its handled flag.
     */
    public interface OnMenuItemClickListener
    {
        boolean onMenuItemClick(MenuItem item, Object elem);
    }

    /**
     * Uses the combined count, since nothing is added to ArrayAdapter's own list.
     */
    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }

    /**
     * Can be set or replaced after construction; the menu listeners read the field at click time,
     * so the latest one is used.
     */
    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener)
    {
        this.menuItemClickListener = onMenuItemClickListener;
    }
}
