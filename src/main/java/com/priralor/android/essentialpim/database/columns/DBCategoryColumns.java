/*
 * Column name constants for the category table, with _ID and _COUNT inherited from BaseColumns.
 */
package com.priralor.android.essentialpim.database.columns;

import android.provider.BaseColumns;

public class DBCategoryColumns implements BaseColumns {
    public static final String TEXT = "text";
    public static final String COLOR = "color";
    public static final String OWNER = "owner";
    public static final String SHOW_TASK = "show_task";
    public static final String SHOW_TASK_TODO = "show_task_todo";
    public static final String FREE_BUSY = "free_busy";
    public static final String DELETED = "deleted";
    public static final String LAST_CHANGED = "last_changed";
    /**
     * The category index is stored in the position column, which is the column that moveCategory
     * and put shift.
     */
    public static final String INDEX = "position";
    public static final String GLOBAL_ID = "global_id";
    public static final String GOOGLE_ID = "google_id";
    public static final String READ_ONLY = "read_only";
    public static final String RINGTONE = "ringtone";
}
