package com.priralor.android.essentialpim.dataBaseRoom.data.passDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Links one group to one password; a null _id lets Room assign the key on insert.
 */
@Entity(tableName = "GroupMembership")
data class GroupMembership(
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,
    @ColumnInfo(name = "id_group")
    var groupId: Long? = 0,
    @ColumnInfo(name = "id_password")
    var passwordId: Long? = 0
)
