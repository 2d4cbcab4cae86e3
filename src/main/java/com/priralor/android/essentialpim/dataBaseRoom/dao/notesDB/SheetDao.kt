/*
 * Room access to Sheet rows. It reads all sheets, one sheet by global id, or the sheets of one
 * note, and it inserts, updates and deletes by primary key.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Sheet

@Dao
interface SheetDao {
    @Query("SELECT * FROM Sheet")
    suspend fun getAll(): List<Sheet>

    @Query("SELECT * FROM Sheet WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Sheet?

    @Query("SELECT * FROM Sheet WHERE note_id = :noteId")
    suspend fun getByNoteId(noteId: Long): List<Sheet>

    /**
     * Unlike update, REPLACE removes a clashing row and inserts a new one, then returns the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(sheet: Sheet): Long

    @Update
    suspend fun update(sheet: Sheet)

    @Delete
    suspend fun delete(sheet: Sheet)
}
