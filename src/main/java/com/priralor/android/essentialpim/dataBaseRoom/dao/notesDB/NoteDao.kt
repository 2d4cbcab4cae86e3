/*
 * Room access to Note rows. It reads all notes, one note by row id or global id, or the notes of
 * one tree, and it inserts, updates and deletes by primary key.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Note

@Dao
interface NoteDao {
    @Query("SELECT * FROM Note")
    suspend fun getAll(): List<Note>

    @Query("SELECT * FROM Note WHERE _id = :id")
    suspend fun getById(id: Long): Note?

    @Query("SELECT * FROM Note WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Note?

    @Query("SELECT * FROM Note WHERE tree_id = :treeId")
    suspend fun getByTreeId(treeId: Long): List<Note>

    /**
     * Runs the same query as the Long overload, so callers that hold an Int tree id need no
     * conversion.
     */
    @Query("SELECT * FROM Note WHERE tree_id = :treeId")
    suspend fun getByTreeId(treeId: Int): List<Note>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: Note): Long

    /**
     * Finds the row by primary key and changes nothing when no row has that key.
     */
    @Update
    suspend fun update(note: Note)

    @Delete
    suspend fun delete(note: Note)
}
