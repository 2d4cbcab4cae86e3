package com.priralor.android.essentialpim.dataBaseRoom.data.passDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * There is no unique index on global_id, so one value can be stored more than once.
 */
@Entity(tableName = "DeletedGroup")
data class DeletedGroup(
    @PrimaryKey(autoGenerate = true) var _id: Int? = null,
    @ColumnInfo(name = "global_id") var globalId: Long? = 0
) {
    override fun toString(): String {
        return "DeletedGroup(_id=$_id, globalId=$globalId)"
    }
}
