/*
 * Room access to Password rows. It reads all passwords or one password by row id or global id,
 * inserts with replace on conflict, and deletes by primary key.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.passDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Password

@Dao
interface PasswordDao {
    @Query("SELECT * FROM Password")
    suspend fun getAll(): List<Password>

    /**
     * Returns null when no row has the id.
     */
    @Query("SELECT * FROM Password WHERE _id = :id")
    suspend fun getById(id: Long): Password?

    @Query("SELECT * FROM Password WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Password?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(password: Password): Long

    /**
     * A row that no longer exists is skipped without an error.
     */
    @Delete
    suspend fun delete(password: Password)
}
