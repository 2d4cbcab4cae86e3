/*
 * Declares a Room database of seven entity tables, among them DeletedGroup and DeletedPassword
 * beside Group and Password, and exposes five DAOs. Room generates the subclass and every DAO
 * implementation, so the database is obtained through a Room builder.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.priralor.android.essentialpim.dataBaseRoom.dao.passDB.GroupDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.passDB.GroupMembershipDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.passDB.PassAdditionalFieldDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.passDB.PassAdditionalFieldTypeDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.passDB.PasswordDao
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalField
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.DeletedGroup
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.DeletedPassword
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Group
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.GroupMembership
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Password

/**
 * Altering any of these seven entities needs version 7 raised and a migration, otherwise Room
 * refuses to open the existing file; exportSchema false leaves no schema history.
 */
@Database(entities = [AdditionalField::class, AdditionalFieldType::class, DeletedGroup::class, DeletedPassword::class, Group::class, GroupMembership::class, Password::class], version = 7, exportSchema = false)
abstract class PassDB : RoomDatabase() {
    /**
     * DeletedGroup and DeletedPassword have no getter named for them, yet their tables are still
     * created from the entity list above.
     */
    abstract fun groupDao(): GroupDao
    abstract fun groupMembershipDao(): GroupMembershipDao
    abstract fun passAdditionalFieldDao(): PassAdditionalFieldDao
    abstract fun passAdditionalFieldTypeDao(): PassAdditionalFieldTypeDao
    abstract fun passwordDao(): PasswordDao
}
