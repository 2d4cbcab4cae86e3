/*
 * Column-name constants for tree records, with _ID and _COUNT inherited from BaseColumns.
 */
package com.priralor.android.notes.database;

import android.provider.BaseColumns;

/**
 * Storage scheme for tree
 */
public class DBTreeColumns implements BaseColumns {
    public static final String INDEX = "indexfield";
    public static final String SAVED_POS = "savedpos";
    public static final String SAVED_TOP = "savedtop";
    public static final String TITLE = "title";
    public static final String COLOR = "color";
    public static final String UPDATED = "updated";

    /**
     * These two values match the drive_id and deleted columns of the note, sheet and trash
     * classes.
     */
    public static final String DRIVE_ID = "drive_id";
    public static final String DELETED = "deleted";

}
