/*
 * Looks up Tag rows by global id or by exact value, and inserts with replace on conflict. Each
 * lookup returns null when no row matches.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag

@Dao
interface TagDao {
    @Query("SELECT * FROM Tag WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Tag?

    @Query("SELECT * FROM Tag WHERE value = :tagName")
    suspend fun getByTagName(tagName: String): Tag?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tag: Tag): Long
}
