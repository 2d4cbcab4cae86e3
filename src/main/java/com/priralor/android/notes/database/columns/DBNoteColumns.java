/*
 * Names of the note table's columns, which NoteRepository uses to build selections and updates
 * such as the tree-wide position shifts.
 */
package com.priralor.android.notes.database.columns;

import com.priralor.android.essentialpim.EPIMBaseColumns;

public class DBNoteColumns implements EPIMBaseColumns {
    public static final String TITLE = "title";
    public static final String PARENT_ID = "parent_id";
    public static final String EXPANDED = "expanded";
    public static final String POSITION = "position";
    public static final String TREE_ID = "tree_id";
    /**
     * Written by NoteRepository.updateCurrentSheet with a sheet id.
     */
    public static final String CUR_SHEET = "current_sheet";
    public static final String DELETED = "deleted";
    public static final String UPDATED = "updated";
    public static final String CREATION = "creation";
    /**
     * Toggled between 0 and 1 by NoteRepository.expandCollapseWidget.
     */
    public static final String WIDGET_EXPANDED = "widget_expanded";
    public static final String DRIVE_ID = "drive_id";
    public static final String DRAFT = "draft";
}
