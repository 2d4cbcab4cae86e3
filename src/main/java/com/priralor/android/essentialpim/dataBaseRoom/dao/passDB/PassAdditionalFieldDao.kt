/*
 * Room access to the additionalfield table, whose rows carry an id_password and an id_type. It
 * offers single and batch insert, update and delete, clearing the whole table, and reads of all
 * rows or the rows of one password.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.passDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalField

@Dao
interface PassAdditionalFieldDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: AdditionalField): Long

    /**
     * Unlike the single insert, the batch insert returns no row ids, and it runs in one
     * transaction.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: List<AdditionalField>)

    @Delete
    suspend fun delete(entity: AdditionalField)

    @Delete
    suspend fun delete(entity: List<AdditionalField>)

    @Update
    suspend fun update(entity: AdditionalField)

    @Update
    suspend fun update(entity: List<AdditionalField>)

    /**
     * Empties the whole table across every password, not only the rows of one password.
     */
    @Query("DELETE FROM additionalfield")
    suspend fun deleteAll()

    @Query("SELECT * FROM additionalfield")
    suspend fun getAll(): List<AdditionalField>

    @Query("SELECT * FROM additionalfield WHERE id_password = :passwordId")
    suspend fun getAllByPasswordId(passwordId: Long): List<AdditionalField>

    /**
     * Returns null when the password has no field of that type. When there are several, Room
     * returns the first row read.
     */
    @Query("SELECT * FROM additionalfield WHERE id_password = :passwordId AND id_type = :typeId")
    suspend fun getByParams(passwordId: Long, typeId: Long): AdditionalField?
}
