/*
 * Defines the Room entity for the Note table: a note's title, timestamps, tree placement and sync
 * identifiers, with _id left null so Room assigns it on insert.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.notesDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each index rejects duplicates, but SQLite treats NULLs as distinct, so any number of notes may
 * keep the default null drive_id.
 */
@Entity(
    tableName = "Note",
    indices = [Index(
        unique = true,
        name = "Note_drive_id_constraint",
        value = ["drive_id"]
    ),Index(
        unique = true,
        name = "Note_global_id_constraint",
        value = ["global_id"]
    )]
)
data class Note(
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,
    var creation: Long? = 0L,
    @ColumnInfo(name = "current_sheet")
    var currentSheet: Long? = 0L,
    var draft: Long? = 0L,
    @ColumnInfo(name = "drive_id")
    var driveId: String? = null,
    var expanded: Boolean? = false,
    var updated: Long? = 0L,
    @ColumnInfo(name = "parent_id")
    var parentId: Long? = 0L,
    var position: Long? = 0L,
    var title: String? = "",
    @ColumnInfo(name = "tree_id")
    var treeId: Long? = 0L,
    @ColumnInfo(name = "widget_expanded")
    var widgetExpanded: Boolean? = false,
    @ColumnInfo(name = "global_id")
    var globalId: Long? = 0L
)
