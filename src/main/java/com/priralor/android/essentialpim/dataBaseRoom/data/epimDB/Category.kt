/*
 * Maps rows of the Category table to a Room entity, with snake_case column names set through
 * ColumnInfo where they differ from the property names.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null _id lets Room generate the key on insert; other fields are nullable but default to zero,
 * false or empty strings.
 */
@Entity(tableName = "Category")
data class Category(
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,

    var color: Long? = 0,

    var deleted: Boolean? = false,

    @ColumnInfo(name = "free_busy")
    var freeBusy: Long? = 0,

    @ColumnInfo(name = "google_id")
    var googleId: String? = "",

    var position: Long? = 0,

    @ColumnInfo(name = "last_changed")
    var lastChanged: Long? = 0,

    var owner: Long? = 0,

    @ColumnInfo(name = "read_only")
    var readOnly: Boolean? = false,

    var ringtone: String? = "",

    @ColumnInfo(name = "show_task")
    var showTask: Boolean? = false,

    @ColumnInfo(name = "show_task_todo")
    var showTaskTodo: Boolean? = false,

    var text: String? = "",

    @ColumnInfo(name = "global_id")
    var globalId: Long? = 0,
)
