/*
 * Column-name constants for note records, where each field holds the literal column string.
 * Implementing BaseColumns also brings in the standard _ID and _COUNT names.
 */
package com.priralor.android.notes.database;

import android.provider.BaseColumns;

public class DBNoteColumns implements BaseColumns {
    public static final String TREE_ID = "tree_id";
    public static final String POSITION = "position";
    public static final String TITLE = "title";
    public static final String EXPANDED = "expanded";
    public static final String PARENT_ID = "parent_id";
    public static final String UPDATED = "updated";
    public static final String ICON_ID = "icon_id";
    public static final String STATUS = "status";
    public static final String TAGS = "tags";

    public static final String CUR_SHEET = "current_sheet";
    public static final String PATH = "path";

    public static final String DRIVE_ID = "drive_id";

    public static final String DRIVE_PARENT_ID = "drive_parent_id";
    public static final String DELETED = "deleted";
    /**
     * The value "indexfield" is shared with the sheet and tree column classes.
     */
    public static final String INDEX = "indexfield";
}
