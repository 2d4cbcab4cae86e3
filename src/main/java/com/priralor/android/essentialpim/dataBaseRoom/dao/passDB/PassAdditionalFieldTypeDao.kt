/*
 * Room access to AdditionalFieldType rows. It reads all types or one type by row id or global id,
 * inserts with replace on conflict, and deletes by primary key. Only getAll blocks, so it has to
 * run off the main thread unless the database allows main-thread queries. Every other call
 * suspends.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.passDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType

@Dao
interface PassAdditionalFieldTypeDao {
    /**
     * Not suspending: PasswordSyncManager reads it while it is constructed.
     */
    @Query("SELECT * FROM AdditionalFieldType")
    fun getAll(): List<AdditionalFieldType>

    @Query("SELECT * FROM AdditionalFieldType WHERE _id = :id")
    suspend fun getById(id: Long): AdditionalFieldType?

    @Query("SELECT * FROM AdditionalFieldType WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): AdditionalFieldType?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(additionalFieldType: AdditionalFieldType): Long

    @Delete
    suspend fun delete(additionalFieldType: AdditionalFieldType)
}
