/*
 * Room access to Tree rows. It reads all trees, the trees with a given title, or one tree by row
 * id or global id, and it inserts with replace on conflict and deletes by primary key.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Tree

@Dao
interface TreeDao {
    @Query("SELECT * FROM Tree")
    suspend fun getAll(): List<Tree>

    /**
     * Titles are not treated as unique here, so the result is a list of every exact match on the
     * whole title.
     */
    @Query("SELECT * FROM Tree WHERE title = :name")
    suspend fun getAllByName(name: String): List<Tree>

    @Query("SELECT * FROM Tree WHERE _id = :id")
    suspend fun getById(id: Long): Tree?

    @Query("SELECT * FROM Tree WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Tree?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tree: Tree): Long

    @Delete
    suspend fun delete(tree: Tree)
}
