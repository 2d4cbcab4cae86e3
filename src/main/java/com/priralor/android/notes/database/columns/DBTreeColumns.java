/*
 * Names of the tree table's columns; unlike the note and sheet column classes, this class declares
 * GLOBAL_ID itself and builds on Android's BaseColumns.
 */
package com.priralor.android.notes.database.columns;

import android.provider.BaseColumns;

public class DBTreeColumns implements BaseColumns {
    public static final String TITLE = "title";
    public static final String INDEX = "indexfield";
    public static final String DRIVE_ID = "drive_id";
    public static final String GLOBAL_ID = "global_id";
    public static final String DELETED = "deleted";
    public static final String UPDATED = "updated";
}
