/*
 * Room entity for one stored password entry: its title, username, url, notes and secret, plus an
 * updated value and a global id.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.passDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on global_id rejects a second row with the same non-null globalId, while SQLite
 * still allows several rows whose globalId is null.
 */
@Entity(
        tableName = "Password",
        indices = [Index(name = "Password_global_id_constraint", unique = true, value = ["global_id"])])
data class Password (
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,
    var updated: Long? = 0,
    var notes: String? = "",
    var password: String? = "",
    var title: String? = "",
    var url: String? = "",
    var username: String? = "",
    @ColumnInfo(name = "global_id")
    var globalId: Long? = 0
)
