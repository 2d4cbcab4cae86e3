/*
 * Supplies the rows of a home-screen collection widget that lists to-do tasks for one widget
 * instance. When the data set changes, reloadTasks reads the per-widget preferences and queries
 * the tasks twice. It passes each result to buildItems: once with collapsed subtrees left out,
 * which fills visibleItems, and once fully expanded, which fills allItems. buildItems puts root
 * tasks before their descendants, classifies the roots into due-date groups through DueDateAdapter
 * and adds group header rows when grouping by due date is on. getViewAt turns each visibleItems
 * entry into RemoteViews, looks up the equal entry in allItems to judge expanders against the full
 * tree, and attaches fill-in intents for the checkbox, row and expander clicks. The hasChildren
 * flag, set while building, decides whether any row shows an expander.
 */
package com.priralor.android.essentialpim.appwidget.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.text.HtmlCompat;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.adapters.SelectPriorityAdapter;
import com.priralor.android.essentialpim.appwidget.activities.ToDoWidgetConfigActivity;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.todo.adapters.DueDateAdapter;
import com.priralor.android.todo.database.DBTasksHelper;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.ETask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Factory that a RemoteViewsService hands to the widget host; the host calls onCreate, then
 * onDataSetChanged before reading rows through getCount, getItemId and getViewAt, and finally
 * onDestroy.
 */
class ToDoWidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private static final String TAG = "ToDoListViewFactory";
	/**
	 * Opaque ARGB colors used for header and task title text, chosen by isLightTheme.
	 */
	private static final int BLACK_COLOR = 0xFF000000;
	private static final int WHITE_COLOR = 0xFFFFFFFF;
    /**
     * Each icon has a Dark and a Light drawable; every use below picks the Dark one when
     * isLightTheme is true and the Light one otherwise.
     */
    private static final int reminderIconDark = R.drawable.ic_alarm_dark_24dp;
    private static final int reminderIconLight = R.drawable.ic_alarm_light_24dp;
    private static final int recurrenceIconDark = R.drawable.ic_repeat_dark_24dp;
    private static final int recurrenceIconLight = R.drawable.ic_repeat_light_24dp;
    private static final int uncheckedIconDark = R.drawable.ic_check_box_outline_blank_dark_24dp;
    private static final int uncheckedIconLight = R.drawable.ic_check_box_outline_blank_light_24dp;
    private static final int checkedIconDark = R.drawable.ic_check_box_dark_24dp;
    private static final int checkedIconLight = R.drawable.ic_check_box_light_24dp;
    private static final int partialIconDark = R.drawable.ic_indeterminate_check_box_dark_24dp;
    private static final int partialIconLight = R.drawable.ic_indeterminate_check_box_light_24dp;
    private static final int locationIconDark = R.drawable.ic_location_on_dark_24dp;
    private static final int locationIconLight = R.drawable.ic_location_on_light_24dp;
    private static final int attachmentIconDark = R.drawable.ic_attachment_dark_24dp;
    private static final int attachmentIconLight = R.drawable.ic_attachment_light_24dp;
    private static final int collapsedIconDark = R.drawable.ic_chevron_right_dark_24dp;
    private static final int collapsedIconLight = R.drawable.ic_chevron_right_light_24dp;
    private static final int expandedIconDark = R.drawable.ic_expand_more_dark_24dp;
    private static final int expandedIconLight = R.drawable.ic_expand_more_light_24dp;
	/**
	 * Static, so it is shared by all instances and reassigned from resources by each constructor
	 * call.
	 */
	private static int overdueColor;
	/**
	 * Deepest indentation drawn in getViewAt; rows nested more deeply reuse the level-4 padding.
	 */
	public static final int MAX_NESTING_LEVEL = 4;
	/**
	 * Maximum number of lines for the notes text of a row, read from the per-widget preferences.
	 */
	private int maxLines;
	/**
	 * True when the per-widget theme preference resolves to 0; it selects text colors and the icon
	 * variants.
	 */
	private boolean isLightTheme = true;
	private Context context;
	private int widgetId;
	private DBTasksHelper tasksDb;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRepository;
    /**
     * Rows actually shown: headers plus tasks, leaving out children of collapsed tasks; getCount
     * and getViewAt read only this list.
     */
    private ArrayList<DueDateAdapter.DueDateTask> visibleItems;
    /**
     * Same rows built with every subtree expanded; getViewAt looks up the matching entry here to
     * test for children that are currently hidden.
     */
    private ArrayList<DueDateAdapter.DueDateTask> allItems;
    private TypedArray priorityIcons;
    private String[] monthNames;
    private String[] dayNames;
    /**
     * Set by addChildTasks when any parent-child pair is found and reset at the start of each
     * build; after reloadTasks it reflects the fully expanded second build.
     */
    private boolean hasChildren;
    private Priority[] priorities;
    /**
     * Per-priority visibility flags indexed by priority id, passed to DueDateAdapter.classifyTask.
     */
    private boolean[] priorityVisible;

    public ToDoWidgetViewsFactory(Context context, Intent intent) {
        // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id, so
        // preference lookups then use that key.
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        SharedPreferences prefs = context.getSharedPreferences("epim_preference", Context.MODE_PRIVATE);
        // The app-wide theme is stored as a string and parsed as an int; it only serves as the
        // default when the widget has no theme of its own.
        int defaultTheme = Integer.parseInt(prefs.getString(context.getString(R.string.epim_pref_key_theme), "0"));
        isLightTheme = ToDoWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_theme", defaultTheme) == 0;
        // The stored value must be a decimal integer string; "1" limits notes to a single line
        // when nothing is saved.
        maxLines = Integer.parseInt(ToDoWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_max_lines", "1"));
        this.context = context;

        tasksDb = DBTasksHelper.getInstance(context);
        attachmentRepository = DBEpimHelper.getInstance(this.context).getAttachmentRefRepository();
        visibleItems = new ArrayList<>();
        allItems = new ArrayList<>();

        overdueColor = this.context.getResources().getColor(R.color.task_due_date_passed);
        priorityIcons = this.context.getResources().obtainTypedArray(R.array.priority_icons);
        monthNames = this.context.getResources().getStringArray(R.array.month_names);
        dayNames = this.context.getResources().getStringArray(R.array.day_names);
        hasChildren = false;

        // Fixed order of the five priorities whose visibility flags are loaded below.
        priorities = new Priority[] {Priority.HIGHEST, Priority.HIGH, Priority.MEDIUM, Priority.LOW, Priority.LOWEST};

        priorityVisible = new boolean[priorities.length];

        prefs = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
        // Each priority id is used directly as an array index, so the ids must lie in 0..4 for the
        // five-slot array; a missing preference leaves the priority visible.
        for (Priority priority: priorities) {
            priorityVisible[priority.getId()] = prefs.getBoolean("td_pref_show_priority_" + String.valueOf(priority.getId()), true);
        }
	}

    /**
     * Adds all child tasks of the parent task to the list
     *
     * @param parent   parent task
     * @param allTasks tasks list
     */
    private void addChildTasks(ETask parent, Collection<? extends ETask> allTasks, List<ETask> tasksList, int level, boolean display, boolean showByDueDate) {
        // Walks the whole collection for every parent, so each call costs one pass over allTasks
        // and recursion adds one pass per descendant, emitting children depth-first right after
        // their parent.
        for (ETask child : allTasks) {
            // When grouping by due date, a child belongs to the parent only if DueDateAdapter
            // places both in the same category; otherwise the child is left for buildItems to
            // treat as a root in its own group.
            if (showByDueDate) {
                if (DueDateAdapter.isParentInCategory(parent, child, DueDateAdapter.getTaskCategory(child))) {
                    hasChildren = true;
                    parent.setHaveChild(true);
                    // display is true for the all pass, which adds every descendant regardless of
                    // expansion state.
                    if (display) {
                        tasksList.add(child);

                        addChildTasks(child,
                                allTasks,
                                tasksList,
                                level + 1,
                                true,
                                true);
                    } else {
                        // In the visible pass, children are added only under an expanded parent;
                        // for example, expanded A with collapsed child B and grandchild C yields
                        // A, B here but A, B, C in the all pass.
                        if (parent.isWidgetExpanded()) {
                            tasksList.add(child);
                            addChildTasks(child,
                                    allTasks,
                                    tasksList,
                                    level + 1,
                                    false,
                                    true);
                        } else {
                            // A collapsed parent hides its subtree, so the completion state of
                            // hidden descendants is recorded on it for the partial checkbox in
                            // getViewAt.
                            parent.setHaveCompletedChild(hasCompletedDescendant(parent, allTasks));
                        }
                    }
                }
            } else {
                // Tree mode links a child to its parent purely by parent id.
                if (child.getParentID() == parent.getId()) {
                    hasChildren = true;
                    parent.setHaveChild(true);
                    if (display) {
                        tasksList.add(child);

                        addChildTasks(child,
                                allTasks,
                                tasksList,
                                level + 1,
                                true,
                                false);
                    } else {
                        if (parent.isWidgetExpanded()) {
                            tasksList.add(child);
                            addChildTasks(child,
                                    allTasks,
                                    tasksList,
                                    level + 1,
                                    false,
                                    false);
                        } else {
                            parent.setHaveCompletedChild(hasCompletedDescendant(parent, allTasks));
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if parent has completed task in descendants
     *
     * @param parent   parent task
     * @param allTasks all task nad subtasks
     * @return true if at least one subtask in completed
     */
    private boolean hasCompletedDescendant(ETask parent, Collection<? extends ETask> allTasks) {
        // Depth-first search over parent ids that returns as soon as any completed descendant is
        // found, at any depth; a task with no children returns false.
        for (ETask task : allTasks) {
            if (task.getParentID() == parent.getId()) {
                if (task.isCompleted()) {
                    return true;
                } else {
                    // An incomplete child does not settle the answer, so its own descendants are
                    // searched before moving on.
                    if (hasCompletedDescendant(task, allTasks)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the due line from start and due dates: relative words for yesterday, today and
     * tomorrow, otherwise "day, month date" with the year added when either date falls outside the
     * current year; an empty result makes getViewAt hide the line.
     */
    private CharSequence formatDueText(ETask task) {
        GregorianCalendar mDueCalendar = new GregorianCalendar();
        GregorianCalendar mTomorrowCalendar = new GregorianCalendar();
        GregorianCalendar mYesterdayCalendar = new GregorianCalendar();
        mTomorrowCalendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
        mYesterdayCalendar.add(GregorianCalendar.DAY_OF_YEAR, -1);
        // oneDay means start and due fall on the same day, in which case the due date is not
        // repeated and only a due time may follow the start.
        boolean oneDay = task.getStartTime() != null &&
                task.getDueTime() != null &&
                ETask.isOneday(task.getStartTime(), task.getDueTime());
        // If either date lies in another year, both date parts include their year so the range
        // reads unambiguously.
        boolean periodPart = (task.getStartTime() != null && task.getStartYear() != mDueCalendar.get(GregorianCalendar.YEAR))
                || (task.getDueTime() != null && task.getDueYear() != mDueCalendar.get(GregorianCalendar.YEAR));

        java.text.DateFormat timeFormat;
        // Uses the device's 12- or 24-hour time format setting.
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        String startPart = null;
        String duePart = null;

        if (task.getStartTime() != null) {
            if (ETask.isOneday(task.getStartTime(), mDueCalendar)) {
                startPart = context.getString(R.string.today);
            } else if (ETask.isOneday(task.getStartTime(), mTomorrowCalendar)) {
                startPart = context.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getStartTime(), mYesterdayCalendar)) {
                startPart = context.getString(R.string.yesterday);
            } else {
                // Day names are indexed by day of week minus 1, so that value is expected to start
                // at 1; month names are indexed by the month value directly.
                startPart = dayNames[task.getStartDayOfWeek() - 1] + ", " + monthNames[task.getStartMonth()] + " " + task.getStartDate();
                if (periodPart) {
                    startPart += ", " + task.getStartYear();
                }
            }
        }

        if (startPart != null) {
            // The time is appended only when the task marks its start time as enabled, so
            // date-only tasks show just the date.
            if (task.isEnabledStartTime()) {
                startPart += " " + timeFormat.format(task.getStartTime().getTime());
            }
        }

        if (task.getDueTime() != null && !oneDay) {
            if (ETask.isOneday(task.getDueTime(), mDueCalendar)) {
                duePart = context.getString(R.string.today);
            } else if (ETask.isOneday(task.getDueTime(), mTomorrowCalendar)) {
                duePart = context.getString(R.string.tomorrow);
            } else if (ETask.isOneday(task.getDueTime(), mYesterdayCalendar)) {
                duePart = context.getString(R.string.yesterday);
            } else {
                duePart = dayNames[task.getDueDayOfWeek() - 1] + ", " + monthNames[task.getDueMonth()] + " " + task.getDueDate();
                if (periodPart) {
                    duePart += ", " + task.getDueYear();
                }
            }
        }

        // A due time is added even when the due date was skipped for oneDay, giving for example
        // "Today 9:00 AM - 5:00 PM" when both times are enabled on today's date.
        if (task.isEnabledDueTime() && task.getDueTime() != null) {
            if (duePart != null) {
                duePart += ", ";
            } else {
                duePart = "";
            }

            duePart += timeFormat.format(task.getDueTime().getTime());
        }

        String dueDateText = "";
        if (startPart != null) {
            if (duePart != null) {
                // Both parts present: a plain "start - due" range.
                dueDateText = String.format("%s - %s", startPart, duePart);
            } else if (!oneDay) {
                dueDateText = String.format(context.getString(R.string.start_text), startPart);
            } else {
                dueDateText = startPart;
            }
        } else if (duePart != null) {
            // Due only: wrapped in the due_text resource; with neither part the result stays an
            // empty string.
            dueDateText = String.format(context.getString(R.string.due_text), duePart);
        }

        return dueDateText;
    }

    /**
     * Rebuilds both row lists from the database using the current widget preferences; buildItems
     * appends, so the clears here are what keep a reload from duplicating rows.
     */
    private void reloadTasks() {
        visibleItems.clear();
        allItems.clear();
        hasChildren = false;

        ArrayList<Long> selectedListsId = new ArrayList<Long>();

        // view type 1: tasks of all lists
        boolean allTasks = ToDoWidgetConfigActivity.loadPref(context, widgetId,
                "_widget_pref_key_view_type",
                ToDoPreferenceFragment.TREE_VIEW) == ToDoPreferenceFragment.CONSOLIDATED_VIEW;

        if (!allTasks) {
            // A list id of 0 or less falls back to the first list, if one exists.
            long mList = Long.parseLong(ToDoWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_list_id", "0"));
            // The fallback leaves selectedListsId empty when no list exists, and the list query
            // then receives no ids.
            if (mList > 0) {
                selectedListsId.add(mList);
            } else {
                ArrayList<EList> taskLists = tasksDb.getAllLists();
                if (!taskLists.isEmpty()) {
                    selectedListsId.add(taskLists.get(0).getId());
                }
            }
        }

        // sort option 6: use the app-wide sort order
        int sortOption = ToDoWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_sort_by", ToDoPreferenceFragment.SORT_AS_IN_THE_APP);
        if (sortOption == ToDoPreferenceFragment.SORT_AS_IN_THE_APP) {
            SharedPreferences prefs = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
            // The app-wide order is stored as an int and defaults to title ascending when never
            // set.
            sortOption = prefs.getInt("td_pref_key_order_by", ToDoPreferenceFragment.SORT_BY_TITLE_ASC);
        }

        // Completed tasks are shown unless the widget turned them off; the query below takes the
        // inverted flag as its hide-completed argument.
        boolean showCompleted = ToDoWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_show_completed", true);

        ArrayList<ETask> selectedTasks = new ArrayList<ETask>();

        // update visible items
        if (allTasks) {
            // -1L asks for tasks of every list in the consolidated view.
            selectedTasks.addAll(tasksDb.getListTasks(-1L, sortOption, !showCompleted));
        } else {
            selectedTasks.addAll(tasksDb.getListTasks(selectedListsId, sortOption, !showCompleted));
        }

        // buildItems sets flags on the tasks it receives, so the all pass below is given its own
        // freshly queried list.
        buildItems(selectedTasks, false);

        // update all items
        selectedTasks = new ArrayList<>();

        if (allTasks) {
            selectedTasks.addAll(tasksDb.getListTasks(-1L, sortOption, !showCompleted));
        } else {
            selectedTasks.addAll(tasksDb.getListTasks(selectedListsId, sortOption, !showCompleted));
        }

        // Because buildItems resets hasChildren, its final value comes from this expanded pass,
        // where any parent-child pair sets it.
        buildItems(selectedTasks, true);
    }

    /**
     * Turns a flat task collection into ordered rows: picks root tasks, appends their descendants
     * through addChildTasks, classifies roots into due-date groups and numbers the rows; with all
     * true the rows go to allItems, otherwise to visibleItems.
     */
    public void buildItems(Collection<? extends ETask> tasks, boolean all) {
        ArrayList<ETask> selectedTasks = new ArrayList<ETask>();

        //get root tasks
        hasChildren = false;
        boolean showByDueDate = ToDoWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_by_due_date", false);

        if (showByDueDate) {
            // In due-date mode, parent-child links are filled before roots are chosen, since the
            // category checks below inspect them.
            ETask.fillChildren(tasks);
        }

        for (ETask task : tasks) {
            //recursively add children
            if (showByDueDate) {
                // A subtask whose parent sits in a different due-date category becomes a root of
                // its own group instead of nesting under that parent.
                if (task.getParentID() <= 0 ||
                        !DueDateAdapter.hasParentInCategory(task, DueDateAdapter.getTaskCategory(task))) {
                    // The flag is reset here; addChildTasks sets it again if a child is found in
                    // this build.
                    task.setHaveChild(false);

                    selectedTasks.add(task);
                    addChildTasks(task, tasks, selectedTasks, 1, all, true);
                }
            } else {
                if (task.getParentID() <= 0) {
                    task.setHaveChild(false);

                    selectedTasks.add(task);
                    addChildTasks(task, tasks, selectedTasks, 1, all, false);
                }
            }
        }

        if (!showByDueDate) {
            // In tree mode, links are filled only among the selected tasks, so the getParent test
            // below sees hidden children's parents only when those children were selected.
            ETask.fillChildren(selectedTasks);
        }

        int position = 0;

        ArrayList<DueDateAdapter.DueDateTask> newItems = new ArrayList<DueDateAdapter.DueDateTask>(selectedTasks.size() + 10);

        ArrayList<DueDateAdapter.DueDateTask> overdueTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> todayTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> tomorrowTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> currentWeekTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> nextWeekTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> thisMonthTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> nextMonthTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> yearTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> nextYearTasks = new ArrayList<DueDateAdapter.DueDateTask>();
        ArrayList<DueDateAdapter.DueDateTask> farTasks = new ArrayList<DueDateAdapter.DueDateTask>();

        // Midnight of the current day, the reference point passed to classifyTask for grouping by
        // due date.
        GregorianCalendar dateToday = new GregorianCalendar();
        dateToday.set(Calendar.MILLISECOND, 0);
        dateToday.set(Calendar.SECOND, 0);
        dateToday.set(Calendar.MINUTE, 0);
        dateToday.set(Calendar.HOUR_OF_DAY, 0);

        for (ETask task: selectedTasks) {
            // Only top-level tasks are classified; classifyTask receives each root and fills the
            // group lists.
            if (task.getParent() == null) {
                DueDateAdapter.classifyTask(task, 0, 0, 8, dateToday,
                        overdueTasks, todayTasks, tomorrowTasks, currentWeekTasks,
                        nextWeekTasks, thisMonthTasks, nextMonthTasks, yearTasks,
                        nextYearTasks, farTasks, showByDueDate, priorityVisible);
            }
        }

        // Groups are emitted in fixed order from overdue to far; in due-date mode each non-empty
        // group starts with a header row whose last constructor argument, 0 to 9, is its header
        // id.
        if (overdueTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.overdue),
                        0, position, 0, 0));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: overdueTasks) {
                if (showByDueDate) {
                    // In the visible pass, classified entries whose task was left out by
                    // collapsing are dropped, so only rows present in selectedTasks get a
                    // position.
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    // In tree mode no headers are added and every classified entry is kept.
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        // position numbers headers and tasks together: for example, two overdue tasks and one due
        // today give header 0, tasks 1 and 2, header 3 and task 4.
        if (todayTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_today),
                        0, position, 0, 1));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: todayTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (tomorrowTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_tomorrow),
                        0, position, 0, 2));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: tomorrowTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (currentWeekTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_current_week),
                        0, position, 0, 3));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: currentWeekTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (nextWeekTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_next_week),
                        0, position, 0, 4));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: nextWeekTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (thisMonthTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_this_month),
                        0, position, 0, 5));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: thisMonthTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (nextMonthTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_next_month),
                        0, position, 0, 6));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: nextMonthTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (yearTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_this_year),
                        0, position, 0, 7));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: yearTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (nextYearTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_next_year),
                        0, position, 0, 8));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: nextYearTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        if (farTasks.size() > 0) {
            if (showByDueDate) {
                newItems.add(new DueDateAdapter.DueDateTask(null, null, context.getString(R.string.group_far),
                        0, position, 0, 9));
                position++;
            }
            for (DueDateAdapter.DueDateTask dueDateTask: farTasks) {
                if (showByDueDate) {
                    if (all || selectedTasks.contains(dueDateTask.task)) {
                        dueDateTask.position = position;
                        newItems.add(dueDateTask);
                        position++;
                    }
                } else {
                    dueDateTask.position = position;
                    newItems.add(dueDateTask);
                    position++;
                }
            }
        }

        // The new rows are appended, not swapped in, so callers must clear the target list first,
        // as reloadTasks does.
        if (all) {
            allItems.addAll(newItems);
        } else {
            visibleItems.addAll(newItems);
        }
    }

	@Override
	public int getCount() {
		// Only visible rows are counted; allItems serves just as a lookup table.
		return visibleItems.size();
	}

	@Override
	public long getItemId(int position) {
        // Positions past the end return -1 rather than throwing.
        if (visibleItems.size() > position) {
		    return visibleItems.get(position).getId();
        } else {
            return -1;
        }
	}

	@Override
	public RemoteViews getLoadingView() {
		// Shown by the host while a row is still being built.
		return new RemoteViews(context.getPackageName(), R.layout.todo_item_layout);
	}

	@Override
	public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;

        if (visibleItems.size() > position) {
            DueDateAdapter.DueDateTask dueDateItem = visibleItems.get(position);
            // Finds the entry equal to this row in the fully expanded list so that hidden children
            // can be taken into account for the expander.
            DueDateAdapter.DueDateTask dueDateTask = allItems.get(allItems.indexOf(dueDateItem));
            // type 0 is a group header
            if (dueDateItem.getType() == 0) {
                rv = new RemoteViews(context.getPackageName(), R.layout.todo_item_header);
                // Header text is white when isLightTheme is true and translucent black otherwise.
                rv.setTextColor(R.id.txt_title, isLightTheme ? WHITE_COLOR : Color.parseColor("#8a000000"));
                rv.setTextViewText(R.id.txt_title, dueDateItem.header);
            } else {
                ETask task = dueDateItem.task;
                ETask taskGlobal = dueDateTask.task;
                rv = new RemoteViews(context.getPackageName(), R.layout.todo_item_layout);
                // Rows are rebuilt from scratch, so any indentation view is cleared before the one
                // for this level is added.
                rv.removeAllViews(R.id.internal_padding);
                // Level 0 matches no case and gets no padding; levels above 4 are capped, so level
                // 6 draws the level-4 padding.
                switch (Math.min(MAX_NESTING_LEVEL, dueDateItem.level)) {
                    case 1:
                        rv.addView(R.id.internal_padding, new RemoteViews(context.getPackageName(), R.layout.row_left_padding));
                        break;

                    case 2:
                        rv.addView(R.id.internal_padding, new RemoteViews(context.getPackageName(), R.layout.row_left_padding_l2));
                        break;

                    case 3:
                        rv.addView(R.id.internal_padding, new RemoteViews(context.getPackageName(), R.layout.row_left_padding_l3));
                        break;

                    case 4:
                        rv.addView(R.id.internal_padding, new RemoteViews(context.getPackageName(), R.layout.row_left_padding_l4));
                        break;
                }

                // A completed task shows a checked box; an incomplete one with completed children,
                // either linked or hidden under a collapse, shows the partial box.
                if (task.isCompleted()) {
                    rv.setImageViewResource(R.id.img_check, isLightTheme ? checkedIconDark : checkedIconLight);

                } else if (task.hasCompletedChildren() || task.haveCompletedChild()) {
                    rv.setImageViewResource(R.id.img_check, isLightTheme ? partialIconDark : partialIconLight);
                } else {
                    rv.setImageViewResource(R.id.img_check, isLightTheme ? uncheckedIconDark : uncheckedIconLight);
                }
                rv.setInt(R.id.category_view, "setBackgroundColor", task.getCategory().getColor());
                Intent fillInIntent = new Intent();
                fillInIntent.putExtra("task_id", task.getId());
                fillInIntent.putExtra("operation", 33);
                // The click carries the opposite of the current state: 0 for a completed task and
                // 1 for an open one, together with operation code 33.
                fillInIntent.putExtra("completion", task.isCompleted() ? 0 : 1);
                rv.setOnClickFillInIntent(R.id.img_check, fillInIntent);
                // Medium priority shows no icon.
                if (task.getPriority() == Priority.MEDIUM) {
                    rv.setViewVisibility(R.id.icon_priority, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.icon_priority, View.VISIBLE);
                    try {
                        // The priority id is remapped through SelectPriorityAdapter.recalcId into
                        // the priority_icons array; an index outside the array hides the icon
                        // instead of failing the row.
                        rv.setImageViewResource(R.id.icon_priority,
                            priorityIcons.getResourceId(SelectPriorityAdapter.recalcId(task.getPriority().getId()), 0));
                    } catch (ArrayIndexOutOfBoundsException exception) {
                        rv.setViewVisibility(R.id.icon_priority, View.GONE);
                    }
                }
                if (task.getRecurrence().getType() == 0) {
                    rv.setViewVisibility(R.id.icon_recurrence, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.icon_recurrence, View.VISIBLE);
                    rv.setImageViewResource(R.id.icon_recurrence, isLightTheme ? recurrenceIconDark : recurrenceIconLight);
                }
                if (task.getRemindersTime().size() == 0) {
                    rv.setViewVisibility(R.id.icon_reminder, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.icon_reminder, View.VISIBLE);
                    rv.setImageViewResource(R.id.icon_reminder, isLightTheme ? reminderIconDark : reminderIconLight);
                }
                // Queries the attachment repository for every row rendered, showing the icon only
                // when at least one reference exists for the task's global id.
                if (attachmentRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId())).size() == 0) {
                    rv.setViewVisibility(R.id.icon_attachment, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.icon_attachment, View.VISIBLE);
                    rv.setImageViewResource(R.id.icon_attachment, isLightTheme ? attachmentIconDark : attachmentIconLight);
                }

                rv.setTextViewText(R.id.txt_task_name, task.getSubject());
                // An empty subject is replaced below by a gray placeholder title.
                if (task.getSubject().length() > 0) {
                    if (task.isCompleted()) {
                        rv.setInt(R.id.txt_task_name,"setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
                        rv.setTextColor(R.id.txt_task_name, context.getResources().getColor(android.R.color.darker_gray));
                    }  else {
                        rv.setInt(R.id.txt_task_name,"setPaintFlags", Paint.ANTI_ALIAS_FLAG);
                        rv.setTextColor(R.id.txt_task_name, isLightTheme ? WHITE_COLOR : BLACK_COLOR);
                        // An open task turns the overdue color once its due moment has passed: a
                        // timed task due at 14:00 does so from 14:01, while a date-only task due
                        // today does so only at the next midnight.
                        if (task.getDueTime() != null) {
                            GregorianCalendar nextTime = (GregorianCalendar) task.getDueTime().clone();
                            if (task.isEnabledDueTime()) {
                                nextTime.add(Calendar.MINUTE, 1);
                            } else {
                                nextTime.add(Calendar.DAY_OF_YEAR, 1);
                            }

                            Date now = new Date();
                            if (!nextTime.getTime().after(now)) {
                                rv.setTextColor(R.id.txt_task_name, overdueColor);
                            }
                        }
                    }
                } else {
                    // Clears any background on the title before showing the placeholder text.
                    rv.setInt(R.id.txt_task_name,"setBackgroundResource", 0);
                    rv.setTextViewText(R.id.txt_task_name, context.getText(R.string.task_title));
                    rv.setTextColor(R.id.txt_task_name, context.getResources().getColor(android.R.color.darker_gray));
                }

                // The due text is built twice per row, once for the emptiness test and once for
                // display; an empty result hides the view.
                if (formatDueText(task).length() > 0) {
                    rv.setViewVisibility(R.id.due_date_text, View.VISIBLE);
                    rv.setTextViewText(R.id.due_date_text, formatDueText(task));
                    rv.setTextColor(R.id.due_date_text, context.getResources().getColor(isLightTheme ? android.R.color.tertiary_text_dark : android.R.color.tertiary_text_light));
                } else {
                    rv.setViewVisibility(R.id.due_date_text, View.GONE);
                }

                if (task.getLocation().length() == 0) {
                    rv.setViewVisibility(R.id.txt_location, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.txt_location, View.VISIBLE);
                    rv.setTextViewText(R.id.txt_location, task.getLocation());
                    rv.setTextColor(R.id.txt_location, context.getResources().getColor(isLightTheme ? android.R.color.tertiary_text_dark : android.R.color.tertiary_text_light));
                    rv.setTextViewCompoundDrawables(R.id.txt_location, isLightTheme ? locationIconDark : locationIconLight, 0, 0, 0);
                }

                // Notes are rendered from HTML in legacy mode and clipped to the configured number
                // of lines.
                if (task.getNotes() == null || task.getNotes().length() == 0) {
                    rv.setViewVisibility(R.id.txt_notes, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.txt_notes, View.VISIBLE);
                    rv.setInt(R.id.txt_notes, "setMaxLines", maxLines);
                    rv.setTextViewText(R.id.txt_notes, HtmlCompat.fromHtml(task.getNotes(), HtmlCompat.FROM_HTML_MODE_LEGACY));
                }

                // The expander icon reflects the task's stored widget expansion state.
                if (task.isWidgetExpanded()) {
                    rv.setImageViewResource(R.id.expander, isLightTheme ? expandedIconDark : expandedIconLight);
                } else {
                    rv.setImageViewResource(R.id.expander, isLightTheme ? collapsedIconDark : collapsedIconLight);
                }

                Intent openIntent = new Intent();
                openIntent.putExtra("operation", 44);
                openIntent.putExtra("task_id", task.getId());
                // A click anywhere on the row sends operation code 44 with the task id.
                rv.setOnClickFillInIntent(R.id.item_container, openIntent);

                // Expanders appear only when some task in the list has children; the left padding
                // is then hidden so the expander takes its place.
                if (hasChildren) {
                    boolean byDueDate = ToDoWidgetConfigActivity.loadPref(context, widgetId, "_widget_pref_key_by_due_date", false);

                    rv.setViewVisibility(R.id.left_padding, View.GONE);
                    if (byDueDate) {
                        // In due-date mode the expanded copy from allItems is checked against this
                        // row's header id, so children hidden by collapsing still show the
                        // expander.
                        if (DueDateAdapter.hasChildInCategory(taskGlobal, dueDateItem.headerId)) {
                            rv.setViewVisibility(R.id.expander, View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the expander's space so titles stay
                            // aligned with rows that have one.
                            rv.setViewVisibility(R.id.expander, View.INVISIBLE);
                        }
                    } else {
                        if (task.haveChild()) {
                            rv.setViewVisibility(R.id.expander, View.VISIBLE);
                        } else {
                            rv.setViewVisibility(R.id.expander, View.INVISIBLE);
                        }
                    }
                    Intent expandIntent = new Intent();
                    expandIntent.putExtra("operation", 55);
                    expandIntent.putExtra("task_id", task.getId());
                    // The expander click sends operation code 55 with the task id.
                    rv.setOnClickFillInIntent(R.id.expander, expandIntent);
                } else {
                    // With no parent tasks anywhere, the expander is removed and the padding view
                    // keeps the rows aligned instead.
                    rv.setViewVisibility(R.id.expander, View.GONE);
                    rv.setViewVisibility(R.id.left_padding, View.VISIBLE);
                }
            }
        } else {
            rv = new RemoteViews(context.getPackageName(), R.layout.todo_item_layout);
        }

		return rv;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts are returned: the group header and the task item.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		// Row ids come from getItemId and identify items across reloads.
		return true;
	}

	@Override
	public void onCreate() {
        visibleItems = new ArrayList<>();
        allItems = new ArrayList<>();
        // onDestroy recycles and nulls the icon array, so it is obtained again here if this
        // factory is created anew.
        if (priorityIcons == null) {
            priorityIcons = this.context.getResources().obtainTypedArray(R.array.priority_icons);
        }
	}

	@Override
	public void onDataSetChanged() {
		// The host calls this when the collection is marked changed; both row lists are rebuilt
		// from the database here.
		reloadTasks();
	}

	@Override
	public void onDestroy() {
        visibleItems.clear();
        allItems.clear();
        if (priorityIcons != null) {
            // The TypedArray is recycled and nulled so that onCreate knows to obtain a new one.
            priorityIcons.recycle();
            priorityIcons = null;
        }
	}
}
