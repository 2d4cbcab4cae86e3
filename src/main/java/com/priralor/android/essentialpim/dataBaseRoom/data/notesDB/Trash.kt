/*
 * Room table Trash marks entries, keyed by drive id, as deleted.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.notesDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Because driveId defaults to "", the unique index allows only one row left at that default.
 */
@Entity(
    tableName = "Trash",
    indices = [Index(value = ["drive_id"],name = "Trash_drive_id_constraint", unique = true)]
)
data class Trash (
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,
    var deleted: Boolean? = false,

    @ColumnInfo(name = "drive_id")
    var driveId: String? = "",
)
