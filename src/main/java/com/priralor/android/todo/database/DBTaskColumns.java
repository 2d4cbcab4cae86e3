/*
 * Names the columns of the task table, on top of the base columns from EPIMBaseColumns. PARENT_ID
 * links a subtask to its parent, which is how the table stores the tree that TaskJson nests
 * through children. The remaining columns hold the dates with their enable flags, priority,
 * category, completion, position, change times, the Google Tasks link and the deleted mark.
 */
package com.priralor.android.todo.database;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public final class DBTaskColumns implements EPIMBaseColumns {

    public static final String LIST_ID = "list_id";
    public static final String PARENT_ID = "parent_id";
    public static final String TITLE = "title";
    public static final String EXPANDED = "expanded";

    /**
     * The start and due times are stored as date_from and date_to; ENABLE_START_TIME and
     * ENABLE_DUE_TIME flag each of them separately.
     */
    public static final String START_TIME = "date_from";
    public static final String DUE_TIME = "date_to";
    public static final String PRIORITY = "priority";
    public static final String CATEGORY_ID = "category_id";
    public static final String RECURRENCE_TYPE = "recurrence_type";
    public static final String COMPLETION = "completion";
    public static final String NOTES = "notes";
    public static final String LOCATION = "location";
    public static final String POSITION = "position";
    /**
     * The position has its own change time, kept apart from the task's LAST_CHANGED.
     */
    public static final String POSITION_LAST_CHANGED = "position_updated";
    public static final String LAST_CHANGED = "updated";
    public static final String VALID_LAST_CHANGED = "valid_updated";
    public static final String GOOGLE_ID = "google_id";
    /**
     * Holds the task's order within Google Tasks, which is separate from the local POSITION.
     */
    public static final String GOOGLE_POS = "google_pos";
    public static final String DELETED = "deleted";
    public static final String SHOW_IN_CALENDAR = "show_in_calendar";
    public static final String WIDGET_EXPANDED = "widget_expanded";
    public static final String ENABLE_START_TIME = "enable_start_time";
    public static final String ENABLE_DUE_TIME = "enable_due_time";
}
