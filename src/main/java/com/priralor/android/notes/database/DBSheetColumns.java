/*
 * Column-name constants for sheet records, plus the _ID and _COUNT names inherited from
 * BaseColumns.
 */
package com.priralor.android.notes.database;

import android.provider.BaseColumns;

public class DBSheetColumns implements BaseColumns {
    public static final String NOTE_ID = "note_id";
    public static final String TITLE = "title";
    public static final String PLAIN_TEXT = "plaintext";
    public static final String CODED_TEXT = "codedtext";
    public static final String COLOR = "color";
    /**
     * These four use the same strings as the note column class.
     */
    public static final String UPDATED = "updated";

    public static final String DRIVE_ID = "drive_id";

    public static final String DELETED = "deleted";
    public static final String INDEX = "indexfield";
}
