/*
 * Binds ETask objects to task list rows. The constructor reads colours, the note-line preference,
 * the time format and the day and month names from the context, and gets the attachment
 * repository. onBindViewHolder then fills each row's checkbox, priority icon, subject colour and
 * strikethrough, indicator icons, date text from formatDates, notes, location, category colour and
 * selection highlight. The name arrays, time format and start/due formats are static, so each new
 * instance overwrites them for every other instance.
 */
package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.RecyclerViewUiManager;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.todo.models.ETask;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskViewUiManager extends RecyclerViewUiManager<TaskViewHolder, ETask> {

    /**
     * Pixels added above, below and to the right of the checkbox hit rect, so taps near it still
     * toggle it; the left edge is not widened.
     */
    private static final int TOUCH_SLOP = 50;

    private int maxNoteLines;

    private static DateFormat timeFormat;

    private String todayLabel;
    private String tomorrowLabel;
    private String yesterdayLabel;

    private int completedColor;
    private int overdueColor;
    private int subjectColor;

    private static String[] shortDayNames;
    private static String[] longDayNames;

    private static String[] shortMonthNames;
    private static String[] longMonthNames;

    private static String startOnlyFormat;
    private static String dueOnlyFormat;

    private CompoundButton.OnCheckedChangeListener checkChangeListener;
    private MultipleSelection<? extends EPIMBaseObject> selection;

    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    public TaskViewUiManager(Context context,
                             MultipleSelection<? extends EPIMBaseObject> selection,
                             CompoundButton.OnCheckedChangeListener checkChangeListener) {
        this.selection = selection;
        this.checkChangeListener = checkChangeListener;
        Resources resources = context.getResources();
        completedColor = resources.getColor(android.R.color.darker_gray);
        overdueColor = resources.getColor(R.color.overdue);
        String maxLine = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE)
                .getString(context.getString(R.string.pref_max_note_lines), "1");
        maxNoteLines = Integer.parseInt(maxLine);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        shortDayNames = context.getResources().getStringArray(R.array.day_names_short);
        longDayNames = context.getResources().getStringArray(R.array.day_names_long);

        shortMonthNames = context.getResources().getStringArray(R.array.month_names_short);
        longMonthNames = context.getResources().getStringArray(R.array.month_names_long);

        startOnlyFormat = context.getString(R.string.startOnlyFmt);
        dueOnlyFormat = context.getString(R.string.dueOnlyFmt);

        todayLabel = context.getString(R.string.date_today);
        tomorrowLabel = context.getString(R.string.date_tomorrow);
        yesterdayLabel = context.getString(R.string.date_yesterday);

        int[] attrsArray = {R.attr.textColorPrimary};
        // Resolves the theme's primary text colour for unfinished subjects, falling back to black;
        // the TypedArray is recycled right after.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrsArray);
        subjectColor = a.getColor(0, Color.BLACK);
        a.recycle();

        attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.task_list_item, parent, false);
        return new TaskViewHolder(v);
    }

    /**
     * Builds a row's date line from a start part and a due part. Each part is a relative label or
     * a day and month with an optional year, and each can be followed by a time.
     */
    private CharSequence formatDates(ETask task) {
        boolean oneday = false;
        boolean showYear = false;
        String startDate = null;
        String dueDate = null;
        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar tomorrow = new GregorianCalendar();
        GregorianCalendar yesterday = new GregorianCalendar();

        // Reference days for the today, tomorrow and yesterday labels, all taken from the current
        // clock.
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        yesterday.add(Calendar.DAY_OF_YEAR,-1);

        if (task.getStartTime() != null && task.getDueTime() != null) {
            oneday = ETask.isOneday(task.getStartTime(), task.getDueTime());
        }

        // The year is added to both parts when either date falls outside the current year.
        if (task.getStartTime() != null && task.getStartYear() != today.get(GregorianCalendar.YEAR)
                || task.getDueTime() != null && task.getDueYear() != today.get(GregorianCalendar.YEAR)) {
            showYear = true;
        }

        String[] monthNames;
        String[] weekNames;
        // Long day and month names are used only when oneday is false and a start or due time is
        // enabled; otherwise the short names are used.
        if (!oneday && (task.isEnabledStartTime() || task.isEnabledDueTime())) {
            monthNames = longMonthNames;
            weekNames = longDayNames;
        } else {
            monthNames = shortMonthNames;
            weekNames = shortDayNames;
        }

        if (task.getStartTime() == null) {
            startDate = null;
        } else if (ETask.isOneday(task.getStartTime(), today)) {
            startDate = todayLabel;
        } else if (ETask.isOneday(task.getStartTime(), tomorrow)) {
            startDate = tomorrowLabel;
        } else if (ETask.isOneday(task.getStartTime(), yesterday)) {
            startDate = yesterdayLabel;
        } else {
            // The day-of-week value is shifted down by one to index the names array, while the
            // month value indexes it as is; with showYear set, the start year follows after a
            // comma.
            startDate = weekNames[task.getStartDayOfWeek() - 1] + ", "
                    + monthNames[task.getStartMonth()] + ' '
                    + task.getStartDate();
            if (showYear) {
                startDate += ", " + task.getStartYear();
            }
        }

        if (startDate != null) {
            if (task.isEnabledStartTime()) {
                String time = timeFormat.format(task.getStartTime().getTime());
                startDate += ' ' + time;
            }
        }

        // When oneday is set, the due date is dropped so the day isn't printed twice; only the due
        // time, if enabled, is added below.
        if (task.getDueTime() == null || oneday) {
            dueDate = null;
        } else if (ETask.isOneday(task.getDueTime(), today)) {
            dueDate = todayLabel;
        } else if (ETask.isOneday(task.getDueTime(), tomorrow)) {
            dueDate = tomorrowLabel;
        } else if (ETask.isOneday(task.getDueTime(), yesterday)) {
            dueDate = yesterdayLabel;
        } else {
            dueDate = weekNames[task.getDueDayOfWeek() - 1] + ", "
                    + monthNames[task.getDueMonth()] + ' '
                    + task.getDueDate();
            if (showYear) {
                dueDate += ", " + task.getDueYear();
            }
        }

        // The due time is appended after a comma, or stands alone when the date part was dropped.
        // For example, a one-day task from 9:00 to 17:00 today with both times enabled gives the
        // today label with 9:00, a dash, then 17:00, in the locale's time format.
        if (task.isEnabledDueTime()) {
            String time = timeFormat.format(task.getDueTime().getTime());
            dueDate = (dueDate != null ? dueDate + ", " : "") + time;
        }

        if (startDate != null && dueDate != null) {
            return String.format("%s — %s", startDate, dueDate);
        } else if (startDate != null) {
            return String.format(startOnlyFormat, startDate);
        } else if (dueDate != null) {
            return String.format(dueOnlyFormat, dueDate);
        }

        // Only reached when both dates are absent; onBindViewHolder hides the dates view in that
        // case and does not call this.
        return null;
    }

    @Override
    public void onBindViewHolder(final TaskViewHolder holder, ETask task, int position) {

        // Posted so it runs after layout, when getHitRect returns the checkbox's real bounds; each
        // bind sets a new delegate on the parent, replacing the one from the row's previous task.
        holder.itemView.post(
            new Runnable() {
                @Override
                public void run() {
                    Rect delegateArea = new Rect();
                    final CheckBox checkBox = holder.checkBox;
                    checkBox.getHitRect(delegateArea);

                    delegateArea.top -= TOUCH_SLOP;
                    delegateArea.bottom += TOUCH_SLOP;
                    delegateArea.right += TOUCH_SLOP;

                    TouchDelegate touchDelegate = new TouchDelegate(delegateArea, checkBox);
                    if (View.class.isInstance(checkBox.getParent())) {
                        ((View) checkBox.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            }
        );

        // The listener is detached before setChecked so rebinding a recycled row doesn't report a
        // change for this task; the tag lets the listener find which task was toggled.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setTag(task);
        holder.checkBox.setChecked(task.isCompleted());
        holder.checkBox.setOnCheckedChangeListener(checkChangeListener);

        // Medium priority shows no icon; each of the four other levels checked below gets its own
        // drawable.
        if (task.getPriority() ==  Priority.MEDIUM){
            holder.priority.setVisibility(View.GONE);
        } else {
            holder.priority.setVisibility(View.VISIBLE);
            if (task.getPriority() ==  Priority.HIGH) {
                holder.priority.setImageResource(R.drawable.ic_priority_high);
            } else if (task.getPriority() ==  Priority.LOW) {
                holder.priority.setImageResource(R.drawable.ic_priority_low);
            } else if (task.getPriority() ==  Priority.LOWEST) {
                holder.priority.setImageResource(R.drawable.ic_priority_lowest);
            } else if (task.getPriority() ==  Priority.HIGHEST) {
                holder.priority.setImageResource(R.drawable.ic_priority_highest);
            }
        }

        if (task.isCompleted()) {
            SpannableString spannableString = new SpannableString(task.getSubject());
            spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
            holder.subject.setText(spannableString);
            holder.subject.setTextColor(completedColor);
        } else {
            holder.subject.setText(task.getSubject());
            holder.subject.setTextColor(subjectColor);
            // The overdue test works on a clone so the task's due time is not changed. A timed due
            // date turns red one minute after it, and an untimed one a day after the stored time;
            // a due time of 10:00 shows red from 10:01 on.
            if (task.getDueTime() != null) {
                GregorianCalendar date = (GregorianCalendar)task.getDueTime().clone();
                if (task.isEnabledDueTime()) {
                    date.add(GregorianCalendar.MINUTE, 1);
                } else {
                    date.add(GregorianCalendar.DAY_OF_YEAR, 1);
                }
                if (!date.getTime().after(new Date())) {
                    holder.subject.setTextColor(overdueColor);
                }
            }
        }

        // The alarm icon shows when the task has at least one timed or place reminder.
        holder.alarm.setVisibility((task.getRemindersTime().size() + task.getPlaceReminder().size()) > 0 ? View.VISIBLE : View.GONE);
        // recurrence type 0 means the task does not repeat
        holder.repeat.setVisibility((task.getRecurrence().getType() != 0) ? View.VISIBLE : View.GONE);

        // Runs a repository lookup for the task's attachments on every bind, only to decide
        // whether the icon shows.
        Collection<AttachmentRef> refList = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId()));
        if (refList.size() == 0) {
            holder.attachment.setVisibility(View.GONE);
        } else {
            holder.attachment.setVisibility(View.VISIBLE);
        }

        if ((task.getStartTime() == null) && (task.getDueTime() == null)) {
            holder.dates.setVisibility(View.GONE);
        } else {
            holder.dates.setVisibility(View.VISIBLE);
            holder.dates.setText(formatDates(task));
        }

        holder.notes.setMaxLines(maxNoteLines);
        // Notes show only when they are non-empty and the preference allows at least one line;
        // clearing the movement method after setHtml leaves the text view without its own
        // scrolling or link handling.
        if ((task.getNotes().length() > 0) && ( maxNoteLines > 0)) {
            holder.notes.setVisibility(View.VISIBLE);
            holder.notes.setHtml(task.getNotes());
            holder.notes.setMovementMethod(null);
        } else {
            holder.notes.setVisibility(View.GONE);
        }

        if (task.getLocation().length() == 0) {
            holder.location.setVisibility(View.GONE);
            holder.locationImg.setVisibility(View.GONE);
        } else {
            holder.location.setVisibility(View.VISIBLE);
            holder.locationImg.setVisibility(View.VISIBLE);
            holder.location.setText(task.getLocation());
        }

        holder.contactsLayout.setVisibility(View.GONE);//forced to be hidden

        // A task without a category gets colour 0, which is fully transparent.
        holder.category.setBackgroundColor(task.getCategory() != null? task.getCategory().getColor() : 0);
        // process multi mode select or not select
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        // The background is reset first because rows are recycled. The row is then tinted
        // semi-transparent grey if any selected object's id equals this task's id, compared with
        // equals because the ids are objects.
        for (EPIMBaseObject obj: selection.getSelected()) {
            if (obj.getId().equals(task.getId())) {
                holder.itemView.setBackgroundColor(0x88888888);
                break;
            }
        }

        holder.view.setTag(task);
    }
}
