/*
 * Names the columns of the task-list table, on top of _ID and _COUNT from BaseColumns. The columns
 * cover the list's identity, its order, the saved scroll position, the last change time, the
 * Google Tasks link and the deleted mark.
 */
package com.priralor.android.todo.database;

import android.provider.BaseColumns;

public final class DBListColumns implements BaseColumns {

    public static final String GLOBAL_ID = "global_id";
    public static final String TITLE = "title";
    /**
     * The column is called list_index rather than index, because index is an SQL keyword.
     */
    public static final String INDEX = "list_index";
    public static final String DEFAULT_LIST = "default_list";
    public static final String SAVED_POS = "savedpos";
    public static final String SAVED_TOP = "savedtop";
    public static final String LAST_CHANGED = "updated";
    public static final String GOOGLE_ID = "google_id";
    public static final String DELETED = "deleted";
}
