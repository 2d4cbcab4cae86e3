/*
 * Room entity for the AdditionalFieldType table, which holds a type name, a hidden flag and a
 * last-changed value in each row.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.passDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes the database reject a second row with the same global_id, so one
 * global_id matches at most one type.
 */
@Entity(tableName = "AdditionalFieldType", indices = [Index(value = ["global_id"],
    unique = true, name = "AdditionalFieldType_global_id_constraint")])
data class AdditionalFieldType(
    @PrimaryKey(autoGenerate = true) var _id: Int? = null,
    var hidden: Boolean? = false,
    @ColumnInfo(name = "last_changed") var lastChanged: Long? = 0,
    @ColumnInfo(name = "type_name") var typeName: String? = "",
    @ColumnInfo(name = "global_id") var globalId: Long? = 0
) {
    override fun toString(): String {
        return "AdditionalFieldType(_id=$_id, hidden=$hidden, lastChanged=$lastChanged, typeName=$typeName, globalId=$globalId)"
    }
}
