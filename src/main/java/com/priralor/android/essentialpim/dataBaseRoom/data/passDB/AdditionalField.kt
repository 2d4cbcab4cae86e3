/*
 * Room entity for the AdditionalField table, where each row holds a text value tagged with a
 * password id, a type id and a global id.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.passDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No foreign key or index is declared, so these id values are stored without any check.
 */
@Entity(tableName = "AdditionalField")
data class AdditionalField(
    @PrimaryKey(autoGenerate = true) var _id: Int? = null,
    @ColumnInfo(name = "id_password") var idPassword: Long? = 0,
    @ColumnInfo(name = "id_type") var idType: Long? = 0,
    var value: String? = "",
    @ColumnInfo(name = "global_id") var globalId: Long? = 0
) {
    override fun toString(): String {
        return "AdditionalField(_id=$_id, idPassword=$idPassword, idType=$idType, value=$value, globalId=$globalId)"
    }
}
