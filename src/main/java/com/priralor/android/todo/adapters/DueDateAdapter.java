package com.priralor.android.todo.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.contacts.specifications.ContactRefByTaskId;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.MultipleSelection;
import com.priralor.android.essentialpim.OnSelectionChangeListener;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.SortedListAdapter;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.managers.ThemeManager;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;

import io.square1.richtextlib.ui.RichContentView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Rows are DueDateTask wrappers: one HEADER per non-empty section followed by TASK rows. The
 * adapter is also the checked-change listener of every completed checkbox, which lets it restyle
 * the subject as soon as the box toggles.
 */
public class DueDateAdapter extends SortedListAdapter<DueDateAdapter.DueDateTask, DueDateAdapter.DueDateViewHolder>
        implements CompoundButton.OnCheckedChangeListener, MultipleSelection<ETask> {

    /**
     * Section ids, stored in DueDateTask.headerId. They identify a section but do not set the
     * display order; addTask fixes that order itself and can put NO_DUE_DATE first.
     */
    public static final int OVERDUE = 0;
    public static final int TODAY = 1;
    public static final int TOMORROW = 2;
    public static final int THIS_WEEK = 3;
    public static final int NEXT_WEEK = 4;
    public static final int THIS_MONTH = 5;
    public static final int NEXT_MONTH = 6;
    public static final int LATER = 7;
    public static final int NO_DUE_DATE = 8;
    public static final int COMPLETED = 9;

    public static final String TODAY_COLLAPSE = "td_pref_key_today";
    public static final String TOMORROW_COLLAPSE = "td_pref_key_tomorrow";
    public static final String THIS_WEEK_COLLAPSE = "td_pref_key_this_week";
    public static final String NEXT_WEEK_COLLAPSE = "td_pref_key_next_week";
    public static final String THIS_MONTH_COLLAPSE = "td_pref_key_this_month";
    public static final String NEXT_MONTH_COLLAPSE = "td_pref_key_next_month";
    public static final String LATER_COLLAPSE = "td_pref_key_later";
    public static final String NO_DUE_DATE_COLLAPSE = "td_pref_key_no_due_date";
    public static final String COMPLETED_COLLAPSE = "td_pref_key_completed";
    public static final String OVERDUE_COLLAPSE = "td_pref_key_overdue";

    /**
     * Static, so every constructor call replaces it for all instances with the time format of its
     * own context.
     */
    private static DateFormat timeFormat;

    /**
     * The task list last passed to addTask, as given (top-level tasks and, in tree mode, their
     * filled-in children). It is what selectAll selects and what the selection listener receives
     * as the full set.
     */
    private List<ETask> tasks;
    private List<EList> lists;
    private int titleColor;
    private int emptySubjectColor;
    private Drawable completedChildBackground;
    private OnTaskChangeListener taskChangeListener;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;

    private ContactRepository contactRepository;
    private SQLiteRepository<ContactRef> contactRefRepository;

    /**
     * Localized day and month name arrays. onBindViewHolder uses the short pair for one-day or
     * timeless tasks and the long pair otherwise.
     */
    private String[] longDayNames;
    private String[] longMonthNames;
    private String[] shortDayNames;
    private String[] shortMonthNames;
    private Drawable indentDrawable;
    /**
     * Set to true once any task handed to addTask has a parent, and never reset. When it is true,
     * rows without children in their section keep an INVISIBLE expand icon, so sibling rows stay
     * aligned.
     */
    private boolean hasChildren;
    /**
     * 0 means tree mode: children are filled in and indented, and list titles are hidden. 1
     * flattens every level to 0. Any non-zero value shows the owning list's title on each row.
     */
    private int viewType;
    /**
     * Number of note lines shown per row, read once in the constructor. 0 hides notes entirely.
     */
    private int maxNotesLines;
    /**
     * Local midnight of the day the adapter was built. addTask compares due dates against this
     * fixed value, while getTaskCategory recomputes midnight on each call.
     */
    private GregorianCalendar todayCalendar;
    /**
     * The live selection; it may be the caller's own list object, which is then changed in place
     * by clear and add.
     */
    private List<ETask> selectedTasks;
    private OnSelectionChangeListener selectionListener;
    private View.OnClickListener checkClickListener;

    /**
     * Priority levels to filter on. priorityVisibility is indexed by each priority's id, not by
     * its place in this array.
     */
    private Priority[] priorities;
    private boolean[] priorityVisibility;

    /**
     * Header rows carry their DueDateTask as the view tag, set in onBindViewHolder. Toggling
     * collapsed and rebinding everything makes each task row recheck taskHeader.collapsed and
     * switch between zero height and WRAP_CONTENT.
     */
    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DueDateTask header = (DueDateTask) v.getTag();
            header.collapsed = !header.collapsed;

            // Persists the new state under the key for this header's section, so the next addTask
            // restores it. Ids without a key match no branch and are not saved.
            SharedPreferences prefs = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (header.headerId == OVERDUE) {
                editor.putBoolean(OVERDUE_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == TODAY) {
                editor.putBoolean(TODAY_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == TOMORROW) {
                editor.putBoolean(TOMORROW_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == THIS_WEEK) {
                editor.putBoolean(THIS_WEEK_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == NEXT_WEEK) {
                editor.putBoolean(NEXT_WEEK_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == THIS_MONTH) {
                editor.putBoolean(THIS_MONTH_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == NEXT_MONTH) {
                editor.putBoolean(NEXT_MONTH_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == LATER) {
                editor.putBoolean(LATER_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == NO_DUE_DATE) {
                editor.putBoolean(NO_DUE_DATE_COLLAPSE, header.collapsed).apply();
            } else if (header.headerId == COMPLETED) {
                editor.putBoolean(COMPLETED_COLLAPSE, header.collapsed).apply();
            }
            notifyDataSetChanged();
        }
    };

    /**
     * The tag of the clicked icon's grandparent is the row's ETask, set on taskRow in
     * onBindViewHolder. Only tasks with children toggle; rebinding then hides or shows the
     * descendants in the same section.
     */
    private View.OnClickListener expandClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ETask t = (ETask) ((ViewGroup) v.getParent().getParent()).getTag();
            if (t.getChildren().size() != 0) {
                t.setExpanded(!t.getExpanded());
                notifyDataSetChanged();
                // Reports the new expanded flag only after the rows have been rebound.
                if (taskChangeListener != null) taskChangeListener.onTaskChange(t);
            }
        }
    };

    /**
     * Toggles the pressed task in the shared selection list. It restores the theme's selectable
     * background or applies the same highlight color onBindViewHolder uses, so the row looks right
     * without a full rebind. Returning true consumes the long-press.
     */
    private View.OnLongClickListener taskLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ETask clicked = (ETask) v.getTag();
            if (selectedTasks.contains(clicked)) {
                selectedTasks.remove(clicked);
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                v.setBackground(ContextCompat.getDrawable(mContext, typedValue.resourceId));
            } else {
                selectedTasks.add(clicked);
                v.setBackgroundColor(0x88888888);
            }
            if (selectionListener != null) selectionListener.onSelectChange(selectedTasks, tasks);
            return true;
        }
    };

    /**
     * With nothing selected, a tap goes to the listener supplied to the constructor. Once any task
     * is selected, taps toggle selection the same way a long-press does.
     */
    private View.OnClickListener taskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedTasks.size() == 0) {
                checkClickListener.onClick(v);
            } else {
                taskLongClickListener.onLongClick(v);
            }
        }
    };

    public DueDateAdapter(@NonNull Context context, View.OnClickListener listener, List<EList> lists, int viewType,
                          OnTaskChangeListener taskChangeListener, List<? extends ETask> tasks,
                          List<ETask> selectedTasks) {
        // The row class is handed to the base so it can keep the DueDateTask rows sorted by
        // compareTo, which compares position.
        super(context, DueDateTask.class);
        this.checkClickListener = listener;

        // Three theme attributes are read in array order: index 0 gives titleColor (default
        // black), index 1 gives emptySubjectColor (default dark gray) and index 2 gives the
        // drawable behind a checkbox whose task has completed children. Recycling the TypedArray
        // must come after all three reads.
        final TypedArray ta = mContext.getTheme().obtainStyledAttributes(
                new int[]{
                        2130968615,
                        2130969231,
                        2130969918
                }
        );
        titleColor = ta.getColor(0, Color.BLACK);
        emptySubjectColor = ta.getColor(1, Color.DKGRAY);
        completedChildBackground = ta.getDrawable(2);
        ta.recycle();

        this.lists = lists;
        this.viewType = viewType;
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        shortDayNames = context.getResources().getStringArray(R.array.day_names_short);
        longDayNames = context.getResources().getStringArray(R.array.day_names_long);
        shortMonthNames = context.getResources().getStringArray(R.array.month_names_short);
        longMonthNames = context.getResources().getStringArray(R.array.month_names_long);

        SharedPreferences prefs = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        // Stored as a string preference and parsed, so a stored value that is not an integer makes
        // Integer.parseInt throw NumberFormatException here. A missing value means one line.
        maxNotesLines = Integer.parseInt(prefs.getString(context.getString(R.string.pref_max_note_lines), "1"));

        // create today's calendar with zero time
        todayCalendar = new GregorianCalendar();
        // Truncating to local midnight lets due dates, also truncated, be compared by exact
        // millisecond equality for TODAY and TOMORROW.
        todayCalendar.set(Calendar.MILLISECOND, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.indentDrawable, typedValue, true);
        indentDrawable = ContextCompat.getDrawable(context, typedValue.resourceId);
        hasChildren = false;
        this.taskChangeListener = taskChangeListener;

        // A fresh list is needed because addTask below clears selectedTasks, and the caller's list
        // is only adopted afterwards so that the clear does not empty it.
        this.selectedTasks = new ArrayList<>();

        priorities = new Priority[]{Priority.HIGHEST, Priority.HIGH, Priority.MEDIUM, Priority.LOW, Priority.LOWEST};
        priorityVisibility = new boolean[priorities.length];
        for (Priority priority : priorities) {
            // Each priority is shown unless its "td_pref_show_priority_<id>" flag is stored as
            // false. classifyTask drops tasks whose priority flag is false.
            boolean visibility = prefs.getBoolean("td_pref_show_priority_" + String.valueOf(priority.getId()), true);
            priorityVisibility[priority.getId()] = visibility;
        }

        // The selection listener is still null here, so addTask's selection report goes nowhere
        // during construction.
        addTask(tasks);
        if (selectedTasks != null) this.selectedTasks = selectedTasks;

        contactRepository = DBContactsHelper.getInstance(context).getContactRepository();
        contactRefRepository = DBContactsHelper.getInstance(context).getContactRefRepository();
        attachmentRefRepository = DBEpimHelper.getInstance(mContext).getAttachmentRefRepository();
    }

    /**
     * Rebuilds all rows from the given tasks. The selection is cleared and reported, tasks are
     * sorted into sections, and headers plus rows get consecutive positions in the fixed order:
     * optional no-due-date first, overdue, today, tomorrow, this week, next week, this month, next
     * month, later, optional no-due-date last, completed. Empty sections get no header.
     */
    public void addTask(List<? extends ETask> tasks) {
        // In tree mode the parent/child links are filled in first, because classifyTask walks
        // getChildren() and the level logic walks getParent().
        if (viewType == 0) ETask.fillChildren(tasks);
        this.tasks = (List<ETask>) tasks;
        selectedTasks.clear();
        if (selectionListener != null) selectionListener.onSelectChange(selectedTasks, this.tasks);
        // Ten spare slots leave room for the section headers added next to the task rows.
        ArrayList<DueDateTask> all = new ArrayList<>(tasks.size() + 10);

        ArrayList<DueDateTask> overdueTasks = new ArrayList<>();
        ArrayList<DueDateTask> todayTasks = new ArrayList<>();
        ArrayList<DueDateTask> tomorrowTasks = new ArrayList<>();
        ArrayList<DueDateTask> thisWeekTasks = new ArrayList<>();
        ArrayList<DueDateTask> nextWeekTasks = new ArrayList<>();
        ArrayList<DueDateTask> thisMonthTasks = new ArrayList<>();
        ArrayList<DueDateTask> nextMonthTasks = new ArrayList<>();
        ArrayList<DueDateTask> laterTasks = new ArrayList<>();
        ArrayList<DueDateTask> noDueDateTasks = new ArrayList<>();
        ArrayList<DueDateTask> completedTasks = new ArrayList<>();

        // Each task in the list is classified together with all its descendants. In tree mode a
        // child that is also in the list can be added twice, once through its parent and once on
        // its own; removeDuplicateTasks keeps only one copy.
        for (ETask task : tasks) {
            classifyTask(task, 0, viewType, NO_DUE_DATE,
                    todayCalendar,
                    overdueTasks,
                    todayTasks,
                    tomorrowTasks,
                    thisWeekTasks,
                    nextWeekTasks,
                    thisMonthTasks,
                    nextMonthTasks,
                    laterTasks,
                    noDueDateTasks,
                    completedTasks,
                    priorityVisibility);

            if (task.getParent() != null) hasChildren = true;
        }

        // Running position counter. A header takes the current value and its rows take the
        // following ones. Example: no no-due-date tasks, 2 overdue and 1 today: overdue header 0,
        // rows 1 and 2, today header 3, row 4.
        int order = 0;
        SharedPreferences prefs = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        // Decides whether the no-due-date section comes before overdue (the default) or after
        // later.
        boolean noDueDateFirst = prefs.getBoolean(mContext.getString(R.string.td_pref_key_no_due_date_first), true);

        DueDateTask header;
        if (noDueDateFirst && noDueDateTasks.size() > 0) {
            //no due date
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_no_due_date), DueDateTask.HEADER, order, 0, NO_DUE_DATE);
            header.collapsed = prefs.getBoolean(NO_DUE_DATE_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : noDueDateTasks) {
                // Positions are reassigned here because classifyTask created every row with
                // position 0, and compareTo sorts by this value.
                task.position = i;
                // Linking each row to its header lets onBindViewHolder hide the row when that
                // header is collapsed.
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (overdueTasks.size() > 0) {
            //overdue
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_overdue), DueDateTask.HEADER, order, 0, OVERDUE);
            header.collapsed = prefs.getBoolean(OVERDUE_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : overdueTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (todayTasks.size() > 0) {
            //today
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_today), DueDateTask.HEADER, order, 0, TODAY);
            header.collapsed = prefs.getBoolean(TODAY_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : todayTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (tomorrowTasks.size() > 0) {
            //tomorrow
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_tomorrow), DueDateTask.HEADER, order, 0, TOMORROW);
            header.collapsed = prefs.getBoolean(TOMORROW_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : tomorrowTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (thisWeekTasks.size() > 0) {
            //this week
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_this_week), DueDateTask.HEADER, order, 0, THIS_WEEK);
            header.collapsed = prefs.getBoolean(THIS_WEEK_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : thisWeekTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (nextWeekTasks.size() > 0) {
            //next week
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_next_week), DueDateTask.HEADER, order, 0, NEXT_WEEK);
            header.collapsed = prefs.getBoolean(NEXT_WEEK_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : nextWeekTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (thisMonthTasks.size() > 0) {
            //this month
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_this_month), DueDateTask.HEADER, order, 0, THIS_MONTH);
            header.collapsed = prefs.getBoolean(THIS_MONTH_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : thisMonthTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (nextMonthTasks.size() > 0) {
            //next month
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_next_month), DueDateTask.HEADER, order, 0, NEXT_MONTH);
            header.collapsed = prefs.getBoolean(NEXT_MONTH_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : nextMonthTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (laterTasks.size() > 0) {
            //later
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_later), DueDateTask.HEADER, order, 0, LATER);
            header.collapsed = prefs.getBoolean(LATER_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : laterTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (!noDueDateFirst && noDueDateTasks.size() > 0) {
            //no due date
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_no_due_date), DueDateTask.HEADER, order, 0, NO_DUE_DATE);
            header.collapsed = prefs.getBoolean(NO_DUE_DATE_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : noDueDateTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
            order = i;
        }

        if (completedTasks.size() > 0) {
            //completed
            header = new DueDateTask(null, null, mContext.getString(R.string.due_header_completed), DueDateTask.HEADER, order, 0, COMPLETED);
            header.collapsed = prefs.getBoolean(COMPLETED_COLLAPSE, false);
            all.add(header);
            int i = 1 + order;
            for (DueDateTask task : completedTasks) {
                task.position = i;
                task.taskHeader = header;
                all.add(task);
                i++;
            }
        }

        // Applied before handing the rows to the base, so each task and each header text appears
        // once.
        all = removeDuplicateTasks(all);

        super.addAll(all);
    }

    /**
     * Recomputes a task's section with the same rules as classifyTask, but against the current
     * midnight. Completed wins over any date, a null due time gives NO_DUE_DATE, and otherwise the
     * due date's midnight is compared with today's. Example: a task due today at 15:30 truncates
     * to today's midnight and returns TODAY.
     */
    public static int getTaskCategory(ETask task) {
        GregorianCalendar todayCalendar = new GregorianCalendar();
        todayCalendar.set(Calendar.MILLISECOND, 0);
        todayCalendar.set(Calendar.SECOND, 0);
        todayCalendar.set(Calendar.MINUTE, 0);
        todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        if (task.isCompleted())
            return COMPLETED;
        else if (task.getDueTime() == null) {
            return NO_DUE_DATE;
        } else {
            GregorianCalendar calendar = (GregorianCalendar) task.getDueTime().clone();
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            if (calendar.getTimeInMillis() < todayCalendar.getTimeInMillis()) {
                return OVERDUE;
            } else if (calendar.getTimeInMillis() == todayCalendar.getTimeInMillis()) {
                return TODAY;
            } else if (calendar.getTimeInMillis() == startOfDayMillis(todayCalendar, 1, false)) {
                return TOMORROW;
            } else if (calendar.getTimeInMillis() < startOfDayMillis(todayCalendar, 7, true)) {
                return THIS_WEEK;
            } else if (calendar.getTimeInMillis() < startOfDayMillis(todayCalendar, 14, true)) {
                return NEXT_WEEK;
            } else if (calendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH)
                    && calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
                return THIS_MONTH;
            } else if (calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH) - 1
                    == todayCalendar.get(Calendar.YEAR) * 12 + todayCalendar.get(Calendar.MONTH)) {
                return NEXT_MONTH;
            }
            return LATER;
        }
    }

    /**
     * Midnight of the day lying the given number of days after today, or after the first day of
     * today's week when fromWeekStart is set.
     */
    private static long startOfDayMillis(GregorianCalendar today, int days, boolean fromWeekStart) {
        GregorianCalendar c = (GregorianCalendar) today.clone();
        // Subtracts how many days today lies past the first day of the week, with +7 and %7
        // keeping it between 0 and 6. Example: today's DAY_OF_WEEK is 4 and the first day is 1, so
        // the offset is 3; with days 7, c moves 4 days ahead to the start of next week.
        if (fromWeekStart) days -= (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        // Adding by DAY_OF_YEAR rolls into the next month or year as needed, and the clone keeps
        // the caller's calendar unchanged.
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTimeInMillis();
    }

    private void applyIndent(View view, int level) {
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Each level indents by half the indent drawable's intrinsic width. Example: width 40 px
        // at level 3 gives a 60 px left margin.
        int margin = (int) (indentDrawable.getIntrinsicWidth() * level * 0.5F);
        parms.setMargins(margin, 0, 0, 0);
        view.setLayoutParams(parms);
    }

    @Override
    public int getItemViewType(int position) {
        // The row type (HEADER or TASK) picks the layout in onCreateViewHolder.
        return mObjects.get(position).getType();
    }

    @Override
    public void onBindViewHolder(DueDateViewHolder holder, int position) {
        DueDateTask dueDateTask = mObjects.get(position);
        if (dueDateTask.getType() == DueDateTask.HEADER) {
            holder.expandIcon.setVisibility(View.VISIBLE);
            // The header row's tag is what headerClickListener reads back.
            holder.itemView.setTag(dueDateTask);
            holder.headerText.setText(dueDateTask.getHeader());
            holder.itemView.setOnClickListener(headerClickListener);
            if (dueDateTask.collapsed) {
                holder.expandIcon.setRotation(-90);
            } else {
                holder.expandIcon.setRotation(0);
            }
        } else {
            ETask task = dueDateTask.task;
            // Tagging the row with its task is what the long-click, expand and checkbox handlers
            // rely on.
            holder.taskRow.setTag(task);

            if (selectedTasks.contains(task))
                holder.taskRow.setBackgroundColor(0x88888888);
            else {
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                holder.taskRow.setBackground(ContextCompat.getDrawable(mContext, typedValue.resourceId));
            }
            holder.taskRow.setOnLongClickListener(taskLongClickListener);

            //set height by collapse option
            boolean hideRow = false;
            // A row is hidden if its section is collapsed, or if any ancestor in the same section
            // is not expanded. Ancestors in other sections are shown under their own headers, so
            // their state does not hide this row.
            if (dueDateTask.taskHeader.collapsed)
                hideRow = true;
            else {
                ETask current = task.getParent();
                while (current != null) {
                    if (!current.getExpanded() && dueDateTask.headerId == getTaskCategory(current)) {
                        hideRow = true;
                        break;
                    }
                    current = current.getParent();
                }
            }
            if (hideRow) {
                // Zero height hides the row without removing it, so positions and the sorted order
                // stay unchanged.
                holder.taskRow.getLayoutParams().height = 0;
            } else {//if expanded row is visible
                holder.taskRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                //visibility of expand
                if (hasChildInCategory(task, dueDateTask.headerId)) {
                    holder.expandIcon.setVisibility(View.VISIBLE);
                    if (task.getExpanded())
                        holder.expandIcon.setRotation(0);
                    else
                        holder.expandIcon.setRotation(-90);
                } else if (hasChildren) {
                    holder.expandIcon.setVisibility(View.INVISIBLE);
                } else
                    holder.expandIcon.setVisibility(View.GONE);

                //set indent and header
                applyIndent(holder.indentView, dueDateTask.level);
                // Top-level rows get a separator unless they come straight after a header.
                // position - 1 stays in range because addTask puts a header before every task row.
                if (dueDateTask.level == 0 && mObjects.get(position - 1).getType() != DueDateTask.HEADER)
                    holder.separator.setVisibility(View.VISIBLE);
                else
                    holder.separator.setVisibility(View.INVISIBLE);

                //set listeners
                holder.itemView.setOnClickListener(taskClickListener);
                holder.expandIcon.setOnClickListener(expandClickListener);

                //set category view
                holder.categoryView.setBackgroundColor(task.getCategory() != null ? task.getCategory().getColor() : 0);

                //complete state view
                if (!task.isCompleted() && task.hasCompletedChildren())
                    holder.completedCheckBox.setBackground(completedChildBackground);
                else
                    holder.completedCheckBox.setBackground(null);

                //set check box
                holder.completedCheckBox.setChecked(task.isCompleted());
                holder.completedCheckBox.setOnCheckedChangeListener(this);
                holder.completedCheckBox.setOnClickListener(checkClickListener);

                //set priority view
                if (task.getPriority() == Priority.MEDIUM) {
                    holder.priorityIcon.setVisibility(View.GONE); //hide medium priority
                } else {
                    holder.priorityIcon.setVisibility(View.VISIBLE);
                    if (task.getPriority() == Priority.HIGH)
                        holder.priorityIcon.setImageResource(R.drawable.priority_high_icon);
                    else if (task.getPriority() == Priority.LOW)
                        holder.priorityIcon.setImageResource(R.drawable.priority_low_icon);
                    else if (task.getPriority() == Priority.LOWEST)
                        holder.priorityIcon.setImageResource(R.drawable.priority_lowest_icon);
                    else if (task.getPriority() == Priority.HIGHEST)
                        holder.priorityIcon.setImageResource(R.drawable.priority_highest_icon);
                }

                //set subject
                bindSubject(task, task.isCompleted(), holder.subjectText);

                //set recurrence icon
                holder.recurrenceIcon.setVisibility(task.getRecurrence() != null &&
                        task.getRecurrence().getType() != 0 ? View.VISIBLE : View.GONE);

                //set reminder icon
                holder.reminderIcon.setVisibility(task.getRemindersTime().size() + task.getPlaceReminder().size() > 0 ?
                        View.VISIBLE : View.GONE);

                //set attachment icon
                if (attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId())).size() == 0) {
                    holder.attachmentIcon.setVisibility(View.GONE);
                } else {
                    holder.attachmentIcon.setVisibility(View.VISIBLE);
                }

                //set list view
                if (viewType != 0) {
                    holder.listTitleText.setVisibility(View.VISIBLE);
                    for (EList list : lists) {
                        if (list.getId().longValue() == task.getListID()) {
                            holder.listTitleText.setText(list.getTitle());
                            break;
                        }
                    }
                } else holder.listTitleText.setVisibility(View.GONE);

                //date view
                GregorianCalendar today = new GregorianCalendar();
                GregorianCalendar tomorrow = new GregorianCalendar();
                GregorianCalendar yesterday = new GregorianCalendar();

                tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                yesterday.add(Calendar.DAY_OF_YEAR, -1);

                // A one-day task shows just its start label followed by the due time, without a
                // second date.
                boolean oneday = task.getStartTime() != null &&
                        task.getDueTime() != null &&
                        ETask.isOneday(task.getStartTime(), task.getDueTime());
                // The year is added to both dates when either the start or the due date falls
                // outside the current year.
                boolean showYear = task.getStartTime() != null && task.getStartYear() != today.get(Calendar.YEAR) ||
                        (task.getDueTime() != null && task.getDueYear() != today.get(Calendar.YEAR));
                String[] monthNames;
                String[] dayNames;

                if (oneday || (!task.isEnabledStartTime() && !task.isEnabledDueTime())) {
                    monthNames = shortMonthNames;
                    dayNames = shortDayNames;
                } else {
                    monthNames = longMonthNames;
                    dayNames = longDayNames;
                }

                String startDate;
                if (task.getStartTime() == null) startDate = null;
                else if (ETask.isOneday(task.getStartTime(), today))
                    startDate = mContext.getString(R.string.date_label_today);
                else if (ETask.isOneday(task.getStartTime(), tomorrow))
                    startDate = mContext.getString(R.string.date_label_tomorrow);
                else if (ETask.isOneday(task.getStartTime(), yesterday))
                    startDate = mContext.getString(R.string.date_label_yesterday);
                else {
                    // The day-of-week value minus one and the month value index the chosen name
                    // arrays. Today, tomorrow and yesterday are shown as labels instead.
                    startDate = dayNames[task.getStartDayOfWeek() - 1] + ", " + monthNames[task.getStartMonth()] + " " + task.getStartDate();
                    if (showYear) startDate += ", " + task.getStartYear();
                }
                if (startDate != null && task.isEnabledStartTime())
                    startDate += " " + timeFormat.format(task.getStartTime().getTime());

                String dueDate;
                if (task.getDueTime() == null || oneday) dueDate = null;
                else if (ETask.isOneday(task.getDueTime(), today))
                    dueDate = mContext.getString(R.string.date_label_today);
                else if (ETask.isOneday(task.getDueTime(), tomorrow))
                    dueDate = mContext.getString(R.string.date_label_tomorrow);
                else if (ETask.isOneday(task.getDueTime(), yesterday))
                    dueDate = mContext.getString(R.string.date_label_yesterday);
                else {
                    dueDate = dayNames[task.getDueDayOfWeek() - 1] + ", " + monthNames[task.getDueMonth()] + " " + task.getDueDate();
                    if (showYear) dueDate += ", " + task.getDueYear();
                }
                if (task.isEnabledDueTime() && task.getDueTime() != null)
                    dueDate = (dueDate != null ? dueDate + ", " : "") + timeFormat.format(task.getDueTime().getTime());

                String fullDate;
                // Both parts are joined with a dash. A lone start uses the start format unless the
                // task is one-day, a lone due date uses the due format, and with neither the date
                // line is hidden.
                if (startDate != null && dueDate != null) fullDate = String.format("%s — %s", startDate, dueDate);
                else if (startDate != null) {
                    if (oneday) fullDate = startDate;
                    else fullDate = String.format(mContext.getString(R.string.task_start_format), startDate);
                } else if (dueDate != null) fullDate = String.format(mContext.getString(R.string.task_due_format), dueDate);
                else fullDate = "";

                holder.dateText.setVisibility(fullDate.length() > 0 ? View.VISIBLE : View.GONE);
                if (fullDate.length() > 0) holder.dateText.setText(fullDate);

                if (task.getLocation().length() == 0) {
                    holder.locationText.setVisibility(View.GONE);
                    holder.locationRow.setVisibility(View.GONE);
                } else {
                    holder.locationText.setVisibility(View.VISIBLE);
                    holder.locationRow.setVisibility(View.VISIBLE);
                    holder.locationText.setText(task.getLocation());
                }

                holder.notesView.setMaxLines(maxNotesLines);

                // Visibility is only set when it changes. A maxNotesLines of 0 hides notes even
                // when a task has them.
                if (task.getNotes() != null && task.getNotes().length() > 0 && maxNotesLines > 0) {
                    if (holder.notesView.getVisibility() != View.VISIBLE)
                        holder.notesView.setVisibility(View.VISIBLE);
                    holder.notesView.setHtml(task.getNotes());
                    // Runs after setHtml, so it replaces any movement method that call set on the
                    // view.
                    holder.notesView.setMovementMethod(null);
                } else if (holder.notesView.getVisibility() != View.GONE)
                    holder.notesView.setVisibility(View.GONE);

                // Two lookups per bind: the task's contact references first, then the contacts for
                // the collected ids in one comma-separated query. With no references, the second
                // query is skipped.
                List<ContactRef> contactRefList = contactRefRepository.get(new ContactRefByTaskId(task.getId()));

                List<Contact> contacts;
                if (contactRefList.size() > 0) {
                    List<Long> contactsIds = new ArrayList<>();
                    for (ContactRef contactRef : contactRefList) {
                        contactsIds.add(contactRef.getContactId());
                    }
                    String ids = SQLiteRepository.getCommaSeparatedIdList(contactsIds);
                    contacts = contactRepository.get(new ContactByIdList(ids));
                } else {
                    contacts = new ArrayList<>();
                }

                if (contacts.size() > 0) {
                    holder.contactsRow.setVisibility(View.VISIBLE);
                    StringBuilder stringBuilder = new StringBuilder();
                    // Joins the contacts' main text with ", " and no trailing separator.
                    for (int i = 0; i < contacts.size(); i++) {
                        stringBuilder.append(contacts.get(i).getMainText());
                        if (i < contacts.size() - 1) {
                            stringBuilder.append(", ");
                        }
                    }
                    holder.contactsText.setText(stringBuilder.toString());
                } else {
                    holder.contactsRow.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Styles the subject for three cases: no subject gives placeholder text in emptySubjectColor;
     * checked gives a strikethrough in a theme-dependent gray; otherwise the title color is used,
     * switching to the past-item color once the due point has passed. The checked state is a
     * parameter so onCheckedChanged can pass the box's new value.
     */
    private void bindSubject(ETask task, boolean checked, TextView subjectText) {
        if (task == null || task.getSubject() == null || task.getSubject().length() <= 0) {
            subjectText.setText(mContext.getText(R.string.task_no_subject));
            subjectText.setTextColor(emptySubjectColor);
        } else if (checked) {
            SpannableString outcome = new SpannableString(task.getSubject());
            outcome.setSpan(new StrikethroughSpan(), 0, outcome.length(), 0);
            subjectText.setText(outcome);
            //MODIFY COLOR
            if (ThemeManager.isDarkTheme())
                subjectText.setTextColor(Color.parseColor("#D4D4D4"));
            else
                subjectText.setTextColor(Color.parseColor("#888888"));
        } else {
            subjectText.setText(task.getSubject());
            subjectText.setTextColor(titleColor);
            if (task.getDueTime() != null) {
                // The due point is one minute after a timed due time, or one day after the stored
                // due instant when no time is enabled. Example: due at 10:00 with a time, the
                // subject turns past-colored once the clock is after 10:01.
                GregorianCalendar cal = (GregorianCalendar) task.getDueTime().clone();

                if (task.isEnabledDueTime()) {
                    cal.add(Calendar.MINUTE, 1);
                } else {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }

                if (cal.getTime().after(new Date())) {
                    subjectText.setTextColor(titleColor);
                } else {
                    subjectText.setTextColor(ContextCompat.getColor(mContext, R.color.past_item_text));
                }

            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The subject view and the task tag sit on the checkbox's grandparent, the task row. The
        // task is restyled from isChecked rather than from task.isCompleted().
        ViewGroup parent = (ViewGroup) buttonView.getParent().getParent();
        TextView subjectText = parent.findViewById(R.id.task_subject_text);
        bindSubject((ETask) parent.getTag(), isChecked, subjectText);
    }

    @Override
    public DueDateAdapter.DueDateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v;
        // viewType here is the row type from getItemViewType, not the adapter's viewType field.
        // Any other value throws.
        switch (viewType) {
            case DueDateTask.HEADER:
                v = layoutInflater.inflate(R.layout.due_date_header_row, parent, false);
                break;
            case DueDateTask.TASK:
                v = layoutInflater.inflate(R.layout.due_date_task_row, parent, false);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return new DueDateViewHolder(v, viewType);
    }

    @Override
    public void onViewRecycled(DueDateViewHolder holder) {
        // Detaching the listeners keeps a recycled holder from firing handlers for its previous
        // task while it is bound to a new one.
        holder.itemView.setOnClickListener(null);
        if (holder.getItemViewType() == DueDateTask.TASK) {
            holder.completedCheckBox.setOnCheckedChangeListener(null);
            holder.completedCheckBox.setOnClickListener(null);
            holder.expandIcon.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    /**
     * Removes the row of the specified task from the list.
     */
    public void remove(ETask item) {
        // Only the first row with a matching task id is removed, and header rows, whose task is
        // null, are skipped.
        for (int i = 0; i < mObjects.size(); i++) {
            DueDateTask dueDateTask = mObjects.get(i);
            if (dueDateTask.task != null && dueDateTask.task.getId().equals(item.getId())) {
                mObjects.remove(dueDateTask);
                break;
            }
        }
    }

    /**
     * Checks whether the nearest ancestor of mainTask in the given category is currTask
     */
    public static boolean isParentInCategory(ETask currTask, ETask mainTask, int category) {
        ETask parent = mainTask.getParent();
        while (parent != null) {
            if (getTaskCategory(parent) == category) {
                return parent.equals(currTask);
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Counts every ancestor in the category, not only consecutive ones. classifyTask uses this
     * count as the indent level when a task's section differs from its parent's.
     */
    public static int quantityParentInCategory(ETask task, int category) {
        ETask parent = task.getParent();
        int count = 0;
        while (parent != null) {
            if (getTaskCategory(parent) == category) count++;
            parent = parent.getParent();
        }
        return count;
    }

    public static boolean hasParentInCategory(ETask task, int category) {
        ETask parent = task.getParent();
        while (parent != null) {
            if (getTaskCategory(parent) == category) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Depth-first search over all descendants. A child in another section does not stop the search
     * into its own children.
     */
    public static boolean hasChildInCategory(ETask task, int category) {
        List<ETask> children = task.getChildren();
        if (!children.isEmpty()) {
            for (ETask eTask : children) {
                if (getTaskCategory(eTask) == category) return true;
                if (hasChildInCategory(eTask, category)) return true;
            }
        }
        return false;
    }

    /**
     * Classifies task depending on specific category
     */
    public static void classifyTask(ETask task,
                                    int childLevel,
                                    int viewType,
                                    int lastHeader,
                                    GregorianCalendar todayCalendar,
                                    ArrayList<DueDateTask> overdueTasks,
                                    ArrayList<DueDateTask> todayTasks,
                                    ArrayList<DueDateTask> tomorrowTasks,
                                    ArrayList<DueDateTask> thisWeekTasks,
                                    ArrayList<DueDateTask> nextWeekTasks,
                                    ArrayList<DueDateTask> thisMonthTasks,
                                    ArrayList<DueDateTask> nextMonthTasks,
                                    ArrayList<DueDateTask> laterTasks,
                                    ArrayList<DueDateTask> noDueDateTasks,
                                    ArrayList<DueDateTask> completedTasks,
                                    boolean[] priorityVisibility) {
        // Delegates with useDueDate set to true, so tasks are sorted by due date.
        classifyTask(task, childLevel, viewType, lastHeader, todayCalendar, overdueTasks, todayTasks,
                tomorrowTasks, thisWeekTasks, nextWeekTasks, thisMonthTasks, nextMonthTasks, laterTasks, noDueDateTasks,
                completedTasks, true, priorityVisibility);
    }

    /**
     * Classifies task depending on specific category
     */
    public static void classifyTask(ETask task,
                                    int childLevel,
                                    int viewType,
                                    int lastHeader,
                                    GregorianCalendar todayCalendar,
                                    ArrayList<DueDateTask> overdueTasks,
                                    ArrayList<DueDateTask> todayTasks,
                                    ArrayList<DueDateTask> tomorrowTasks,
                                    ArrayList<DueDateTask> thisWeekTasks,
                                    ArrayList<DueDateTask> nextWeekTasks,
                                    ArrayList<DueDateTask> thisMonthTasks,
                                    ArrayList<DueDateTask> nextMonthTasks,
                                    ArrayList<DueDateTask> laterTasks,
                                    ArrayList<DueDateTask> noDueDateTasks,
                                    ArrayList<DueDateTask> completedTasks,
                                    boolean useDueDate,
                                    boolean[] priorityVisibility) {
        int currentCategory;
        // A task whose category is hidden, or whose priority flag is false, is skipped together
        // with all its descendants, because the return comes before classifyChild. Priority ids at
        // or beyond the flag array's length are not filtered.
        if (!task.getCategory().getToDoTaskVisibility())
            return;
        if (task.getPriority().getId() < priorityVisibility.length && !priorityVisibility[task.getPriority().getId()])
            return;
        if (viewType == 1) childLevel = 0;

        // Created with headerId -1 and position 0. Both are filled in later, here and in addTask.
        DueDateTask mainTask = new DueDateTask(task, null, "", DueDateTask.TASK, 0, childLevel, -1);
        if (useDueDate) {
            if (task.isCompleted()) {
                currentCategory = COMPLETED;
                completedTasks.add(mainTask);
            } else if (task.getDueTime() == null) {
                currentCategory = NO_DUE_DATE;
                noDueDateTasks.add(mainTask);
            } else {
                GregorianCalendar calendar = (GregorianCalendar) task.getDueTime().clone();
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 0);

                // The due date is truncated to midnight and tested in the same order as
                // getTaskCategory, but against the passed todayCalendar.
                if (calendar.getTimeInMillis() < todayCalendar.getTimeInMillis()) {
                    currentCategory = OVERDUE;
                    overdueTasks.add(mainTask);
                } else if (calendar.getTimeInMillis() == todayCalendar.getTimeInMillis()) {
                    currentCategory = TODAY;
                    todayTasks.add(mainTask);
                } else if (calendar.getTimeInMillis() == startOfDayMillis(todayCalendar, 1, false)) {
                    currentCategory = TOMORROW;
                    tomorrowTasks.add(mainTask);
                } else if (calendar.getTimeInMillis() < startOfDayMillis(todayCalendar, 7, true)) {
                    currentCategory = THIS_WEEK;
                    thisWeekTasks.add(mainTask);
                } else if (calendar.getTimeInMillis() < startOfDayMillis(todayCalendar, 14, true)) {
                    currentCategory = NEXT_WEEK;
                    nextWeekTasks.add(mainTask);
                } else if (calendar.get(Calendar.MONTH) == todayCalendar.get(Calendar.MONTH)
                        && calendar.get(Calendar.YEAR) == todayCalendar.get(Calendar.YEAR)) {
                    currentCategory = THIS_MONTH;
                    thisMonthTasks.add(mainTask);
                } else if (calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH) - 1
                        == todayCalendar.get(Calendar.YEAR) * 12 + todayCalendar.get(Calendar.MONTH)) {
                    currentCategory = NEXT_MONTH;
                    nextMonthTasks.add(mainTask);
                } else {
                    currentCategory = LATER;
                    laterTasks.add(mainTask);
                }
            }
        } else {
            currentCategory = NO_DUE_DATE;
            noDueDateTasks.add(mainTask);
        }

        mainTask.headerId = currentCategory;
        // Level rules: no ancestor in this section gives 0. A section different from the parent's
        // gives the number of same-section ancestors. The same section as the parent keeps
        // childLevel, the parent's level plus one. Example: a TODAY grandparent at level 0, an
        // OVERDUE parent at level 0 and a TODAY child give the child level 1.
        if (useDueDate) {
            if (!hasParentInCategory(mainTask.task, currentCategory)) {
                mainTask.level = 0;
            } else if (lastHeader != currentCategory) {
                mainTask.level = quantityParentInCategory(mainTask.task, currentCategory);
            }
        } else if (lastHeader != currentCategory)
            mainTask.level = 0;

        // Children inherit this task's section as lastHeader, which is how the level rules know
        // whether a child stays in its parent's section.
        classifyChild(task, mainTask.level + 1, viewType, currentCategory,
                todayCalendar, overdueTasks, todayTasks, tomorrowTasks, thisWeekTasks, nextWeekTasks, thisMonthTasks,
                nextMonthTasks, laterTasks, noDueDateTasks, completedTasks, useDueDate, priorityVisibility);
    }

    /**
     * Classifies child task (because child task can have different category)
     */
    public static void classifyChild(ETask task,
                                     int childLevel,
                                     int viewType,
                                     int lastHeader,
                                     GregorianCalendar todayCalendar,
                                     ArrayList<DueDateTask> overdueTasks,
                                     ArrayList<DueDateTask> todayTasks,
                                     ArrayList<DueDateTask> tomorrowTasks,
                                     ArrayList<DueDateTask> thisWeekTasks,
                                     ArrayList<DueDateTask> nextWeekTasks,
                                     ArrayList<DueDateTask> thisMonthTasks,
                                     ArrayList<DueDateTask> nextMonthTasks,
                                     ArrayList<DueDateTask> laterTasks,
                                     ArrayList<DueDateTask> noDueDateTasks,
                                     ArrayList<DueDateTask> completedTasks,
                                     boolean useDueDate,
                                     boolean[] priorityVisibility) {
        // Each child is classified independently, so siblings can end up in different sections.
        for (ETask children : task.getChildren()) {
            classifyTask(children, childLevel, viewType, lastHeader, todayCalendar, overdueTasks, todayTasks,
                    tomorrowTasks, thisWeekTasks, nextWeekTasks, thisMonthTasks, nextMonthTasks, laterTasks, noDueDateTasks,
                    completedTasks, useDueDate, priorityVisibility);
        }
    }

    /**
     * Keeps the last occurrence of each equal row while preserving relative order: the list is
     * reversed, the first sighting is kept, and the result is reversed back. Tasks compare by id
     * and headers by text. contains makes this quadratic in the row count.
     */
    private ArrayList<DueDateTask> removeDuplicateTasks(ArrayList<DueDateTask> mTasks) {
        ArrayList<DueDateTask> result = new ArrayList<>();
        Collections.reverse(mTasks);
        for (DueDateTask mTask : mTasks) {
            if (!result.contains(mTask))
                result.add(mTask);
        }
        Collections.reverse(result);
        return result;
    }

    @Override
    public void selectAll() {
        selectedTasks.clear();
        // Selects the task list last passed to addTask, then rebinds so every row shows the
        // highlight.
        selectedTasks.addAll(tasks);
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectChange(selectedTasks, tasks);
    }

    @Override
    public void selectNone() {
        selectedTasks.clear();
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectChange(selectedTasks, tasks);
    }

    @Override
    public List<ETask> getSelected() {
        // Returns the live list, so changes made by the caller affect the adapter.
        return selectedTasks;
    }

    @Override
    public void setSelected(List<ETask> selectedTasks) {
        // Adopts the caller's list object without copying it, so later selection changes modify
        // that list.
        this.selectedTasks = selectedTasks;
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectChange(this.selectedTasks, tasks);
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        this.selectionListener = onSelectionChangeListener;
    }

    public List<ETask> getTask() {
        return tasks;
    }

    public boolean haveChildren() {
        return hasChildren;
    }

    public interface OnTaskChangeListener {
        void onTaskChange(ETask task);
    }

    /**
     * One adapter row. A HEADER has a null task and the section title. A TASK wraps an ETask with
     * its indent level, section id and owning header. The collapsed flag is only meaningful on
     * headers.
     */
    public static class DueDateTask extends EPIMBaseObject {
        public static final int HEADER = 0;
        public static final int TASK = 1;
        /**
         * Sort key used by compareTo. addTask assigns each row a unique, increasing value.
         */
        public int position;
        public int type;
        public ETask task;
        public DueDateTask taskHeader; //null if type == DueDateTask.HEADER
        public String header; //empty if type == DueDateTask.TASK
        public int level;
        public int headerId; //-1 until the task is classified
        public boolean collapsed;

        public DueDateTask(ETask task, DueDateTask taskHeader, String header, int type, int position, int level,
                           int headerId) {
            this.task = task;
            this.taskHeader = taskHeader;
            this.header = header;
            this.position = position;
            this.type = type;
            this.level = level;
            this.collapsed = false;
            this.headerId = headerId;
        }

        @Override
        public Long getId() {
            // Header ids are the negated position, so they never clash with the positive ids of
            // task rows.
            if (type == TASK) {
                return task.getId();
            } else {
                return -1L * position;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof DueDateTask)) return false;

            DueDateTask dueDateTask = (DueDateTask) obj;
            if (dueDateTask.getType() != this.getType()) return false;

            // Headers are equal when their text matches, and tasks when their ids match. If either
            // task id is null, two task rows count as equal.
            if (getType() == DueDateTask.HEADER) {
                if (!dueDateTask.header.equals(header)) return false;
            } else {
                if (dueDateTask.getId() != null && this.getId() != null
                        && dueDateTask.getId().longValue() != this.getId().longValue()) return false;
            }
            return true;
        }

        public String getHeader() {
            return header;
        }

        public int getType() {
            return type;
        }

        /**
         * Same result as Integer.compare: negative, zero or positive.
         */
        public static int compare(int x, int y) {
            return (x < y) ? -1 : ((x == y) ? 0 : 1);
        }

        @Override
        public int compareTo(@NonNull EPIMBaseObject other) {
            return compare(position, ((DueDateTask) other).position);
        }
    }

    /**
     * Looks up only the views of its row type, so the task-row fields stay null in a header
     * holder. expandIcon is looked up in both layouts.
     */
    static class DueDateViewHolder extends RecyclerView.ViewHolder {
        //common view
        public ImageView expandIcon;
        //task row
        public View taskRow;
        //header row
        public TextView headerText;
        //task row
        public View indentView;
        public View separator;
        public ImageView categoryView;
        public CheckBox completedCheckBox;
        public ImageView priorityIcon;
        public TextView subjectText;
        public ImageView recurrenceIcon;
        public ImageView reminderIcon;
        public ImageView attachmentIcon;
        public TextView listTitleText;
        public TextView dateText;
        public TextView locationText;
        public View locationRow;
        public HtmlTextView notesView;
        public TextView contactsText;
        public View contactsRow;
        public RichContentView contentView;

        public DueDateViewHolder(View v, int viewType) {
            super(v);
            expandIcon = v.findViewById(R.id.task_expand);
            switch (viewType) {
                case DueDateTask.HEADER:
                    headerText = v.findViewById(R.id.header_text);
                    break;
                case DueDateTask.TASK:
                    taskRow = v.findViewById(R.id.task_row_layout);
                    indentView = v.findViewById(R.id.indent_view);
                    separator = v.findViewById(R.id.separator_view);
                    categoryView = v.findViewById(R.id.task_category_view);
                    completedCheckBox = v.findViewById(R.id.task_completed_check_box);
                    priorityIcon = v.findViewById(R.id.task_priority_icon);
                    subjectText = v.findViewById(R.id.task_subject_text);
                    recurrenceIcon = v.findViewById(R.id.task_recurrence_icon);
                    reminderIcon = v.findViewById(R.id.task_reminder_icon);
                    attachmentIcon = v.findViewById(R.id.task_attachment_icon);
                    listTitleText = v.findViewById(R.id.task_list_text);
                    dateText = v.findViewById(R.id.task_date_text);
                    locationText = v.findViewById(R.id.location_text);
                    locationRow = v.findViewById(R.id.location_row);
                    notesView = v.findViewById(R.id.notes_view);
                    contactsText = v.findViewById(R.id.task_contacts_text);
                    contactsRow = v.findViewById(R.id.task_contacts_row);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }
}
