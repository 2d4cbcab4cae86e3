/*
 * Room access to password groups. It reads all groups or one group by row id or global id, inserts
 * with replace on conflict, and deletes by primary key.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.passDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Group

@Dao
interface GroupDao {
    /**
     * The table name is quoted because GROUP is an SQL keyword, and every query on this table
     * needs the backticks.
     */
    @Query("SELECT * FROM `Group`")
    suspend fun getAll(): List<Group>

    @Query("SELECT * FROM `Group` WHERE _id = :id")
    suspend fun getById(id: Long): Group?

    @Query("SELECT * FROM `Group` WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Group?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(group: Group): Long

    @Delete
    suspend fun delete(group: Group)
}
