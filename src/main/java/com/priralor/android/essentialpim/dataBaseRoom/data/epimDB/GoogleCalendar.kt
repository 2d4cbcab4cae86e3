package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only googleId maps to a renamed column.
 */
@Entity(tableName = "GoogleCalendar")
data class GoogleCalendar(
        @PrimaryKey(autoGenerate = true)
        var _id: Int? = null, // int primary key autoincrement
        @ColumnInfo(name = "google_id")
        var googleId: String? = "",
        var ignore: Boolean? = false,
        var primaryCalendar: Long? = 0L,
        var text: String? = ""
)
