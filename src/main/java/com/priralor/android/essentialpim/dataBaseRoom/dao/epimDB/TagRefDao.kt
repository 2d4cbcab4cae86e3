/*
 * Room access to TagRef rows keyed by object, tag and module ids. It reads and deletes these rows
 * and inserts with replace on conflict.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TagRef

@Dao
interface TagRefDao {
    /**
     * The module id is part of the filter, so rows with the same object id under another module
     * are not returned.
     */
    @Query("SELECT * FROM TagRef WHERE objectId = :objectId AND moduleId = :moduleId")
    suspend fun getAllByObjectId(objectId: Long, moduleId: Long): List<TagRef>

    @Query("SELECT * FROM TagRef WHERE objectId = :objectId AND tagId = :tagId AND moduleId = :moduleId")
    suspend fun getByParams(objectId: Long, tagId: Long, moduleId: Long): TagRef?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(tagRef: TagRef): Long

    @Delete
    suspend fun delete(tagRef: TagRef)

    /**
     * Room deletes the whole list in one transaction.
     */
    @Delete
    suspend fun delete(tagRefs: List<TagRef>)
}
