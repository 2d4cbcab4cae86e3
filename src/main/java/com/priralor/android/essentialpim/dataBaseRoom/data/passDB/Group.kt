/*
 * Room entity for the Group table: a named, positioned group with a parent id, an expanded flag,
 * an update value and a global id.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.passDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Group is an SQL keyword, so hand-written queries must quote the table name, and the unique index
 * rejects duplicate global_id values.
 */
@Entity(tableName = "Group", indices = [Index(value = ["global_id"],
    unique = true, name = "Group_global_id_constraint")])
data class Group(
    @PrimaryKey(autoGenerate = true) var _id: Int? = null,
    var expanded: Boolean? = false,
    @ColumnInfo(name = "id_parent") var idParent: Long? = 0,
    var updated: Long? = 0,
    @ColumnInfo(name = "name") var name: String? = "",
    var position: Int? = 0,
    @ColumnInfo(name = "global_id") var globalId: Long? = 0
) {
    override fun toString(): String {
        return "Group(_id=$_id, expanded=$expanded, idParent=$idParent, updated=$updated, name=$name, position=$position, globalId=$globalId)"
    }
}
