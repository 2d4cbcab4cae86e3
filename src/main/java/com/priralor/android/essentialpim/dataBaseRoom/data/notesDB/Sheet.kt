/*
 * Room table Sheet holds a titled sheet's plain and coded text, undo copies of both, its note_id
 * link, and drive and global ids that must be unique.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.notesDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "Sheet",
    indices = [Index(value = ["global_id"], unique = true, name = "Sheet_global_id_constraint"),
        Index(value = ["drive_id"],name = "Sheet_drive_id_constraint", unique = true)]
)
/**
 * A null _id lets Room generate the key on insert, and null drive_id values never clash under the
 * unique index.
 */
data class Sheet(
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,
    var codedtext: String? = "",

    @ColumnInfo(name = "drive_id")
    var driveId: String? = null,

    var indexfield: Long? = 0,
    var updated: Long? = 0,

    @ColumnInfo(name = "note_id")
    var noteId: Long? = 0,

    var plaintext: String? = "",
    var title: String? = "",
    var undocodedtext: String? = "",
    var undoplaintext: String? = "",
    @ColumnInfo(name = "global_id")
    var globalId: Long? = 0
)
