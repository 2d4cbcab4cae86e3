/*
 * Room entity for the DeletedPassword table: each row records a global id, and leaving _id null
 * lets Room generate the key on insert.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.passDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "DeletedPassword")
data class DeletedPassword(
    @PrimaryKey(autoGenerate = true) var _id: Int? = null,
    @ColumnInfo(name = "global_id") var globalId: Long? = 0
) {
    override fun toString(): String {
        return "DeletedPassword(_id=$_id, globalId=$globalId)"
    }
}
