/*
 * Room entity for table Tag, holding a tag's text, its last-change time and a global id.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique indices reject a second row with the same value or global_id, including two rows both
 * left at the default global id of 0.
 */
@Entity(
    tableName = "Tag",
    indices = [
        Index(value = ["value"],name = "Tag_value_constraint",unique = true),
        Index(value = ["global_id"], name = "Tag_global_id_constraint",unique = true),
    ])
data class Tag(
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,

    var lastChanged: Long? = 0L,

    var value: String? = "",

    @ColumnInfo(name = "global_id")
    var globalId: Long? = 0L,
)
