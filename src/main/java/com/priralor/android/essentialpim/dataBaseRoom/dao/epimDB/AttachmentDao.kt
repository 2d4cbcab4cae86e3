/*
 * Room access to the Attachment table. It looks up one row by row id or global id, looks up a
 * batch by row ids, inserts with replace on conflict, and deletes by primary key. Every call
 * suspends.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment

@Dao
interface AttachmentDao {
    @Query("SELECT * FROM Attachment WHERE _id = :id")
    suspend fun getById(id: Long): Attachment?

    @Query("SELECT * FROM Attachment WHERE global_id = :globalId")
    suspend fun getByGlobalId(globalId: Long): Attachment?

    @Query("SELECT * FROM Attachment WHERE _id IN (:ids)")
    suspend fun getAllByIdList(ids: LongArray): List<Attachment>

    /**
     * REPLACE first deletes any row that clashes on the primary key or a unique index, then
     * inserts. The result is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(attachment: Attachment): Long

    @Delete
    suspend fun delete(attachment: Attachment)
}
