/*
 * Column names NoteRepository uses to update a trash row by its drive id.
 */
package com.priralor.android.notes.database.columns;

import android.provider.BaseColumns;

public class DBTrashColumns implements BaseColumns {
    public static final String DRIVE_ID = "drive_id";
    public static final String DELETED = "deleted";
}
