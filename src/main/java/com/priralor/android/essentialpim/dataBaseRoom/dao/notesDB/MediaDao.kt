/*
 * Room access to Media rows. It reads the rows of one sheet or one row by global id, inserts with
 * replace on conflict, and deletes a batch by primary keys.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Media

@Dao
interface MediaDao {
    @Query("SELECT * FROM Media WHERE sheetId = :sheetId")
    suspend fun getAllBySheetId(sheetId: Int): List<Media>

    @Query("SELECT * FROM Media WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Media?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(media: Media): Long

    /**
     * The list is deleted in one transaction. An empty list deletes nothing.
     */
    @Delete
    suspend fun delete(media: List<Media>)
}
