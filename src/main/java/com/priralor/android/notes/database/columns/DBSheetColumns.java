/*
 * Names of the sheet table's columns; NoteRepository uses NOTE_ID to find and delete a note's
 * sheets.
 */
package com.priralor.android.notes.database.columns;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public class DBSheetColumns implements EPIMBaseColumns {
    public static final String TITLE = "title";
    public static final String PLAIN_TEXT = "plaintext";
    /**
     * The column is named indexfield because index is an SQL keyword.
     */
    public static final String INDEX = "indexfield";
    public static final String UNDO_PLAIN_TEXT = "undoplaintext";
    public static final String DRIVE_ID = "drive_id";
    public static final String NOTE_ID = "note_id";
    public static final String CODED_TEXT = "codedtext";
    public static final String UNDO_CODED_TEXT = "undocodedtext";
    public static final String DELETED = "deleted";
    public static final String UPDATED = "updated";
}
