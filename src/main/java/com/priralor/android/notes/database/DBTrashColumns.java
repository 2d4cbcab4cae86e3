/*
 * Column names for trash entries: drive_id and deleted, beyond the BaseColumns _ID and _COUNT.
 */
package com.priralor.android.notes.database;

import android.provider.BaseColumns;

public class DBTrashColumns implements BaseColumns {

    public static final String DRIVE_ID = "drive_id";
    public static final String DELETED = "deleted";
}
