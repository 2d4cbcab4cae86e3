/*
 * Room table Tree stores titled entries with an order field, an update time, a drive id and a
 * global id, each of the last two unique.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.notesDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "Tree",
    indices = [Index(value = ["drive_id"],name = "Tree_drive_id_constraint", unique = true),
        Index(value = ["global_id"], unique = true, name = "Tree_global_id_constraint")]
)
/**
 * A null _id lets Room generate the key on insert.
 */
data class Tree (
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,
    @ColumnInfo(name = "drive_id")
    var driveId: String? = null,
    var indexfield: Long? = 0,
    var updated: Long? = 0,
    var title: String? = "",
    @ColumnInfo(name = "global_id")
    var globalId: Long? = 0
)
