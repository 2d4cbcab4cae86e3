/*
 * Room access to AttachmentRef rows, which carry an objectGlobalId and an attachmentGlobalId. It
 * reads all rows, the rows of one object or of several objects, and the single row for one
 * attachment. It also inserts with replace on conflict and deletes by primary key.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef

@Dao
interface AttachmentRefDao {
    @Query("SELECT * FROM AttachmentRef")
    suspend fun getAll(): List<AttachmentRef>

    @Query("SELECT * FROM AttachmentRef WHERE objectGlobalId = :objectGlobalId")
    suspend fun getByAllByObjectGlobalId(objectGlobalId: Long): List<AttachmentRef>

    /**
     * Each array element becomes its own bound parameter of the IN list.
     */
    @Query("SELECT * FROM AttachmentRef WHERE objectGlobalId IN (:objectGlobalIds)")
    suspend fun getByAllByObjectGlobalIdList(objectGlobalIds: LongArray): List<AttachmentRef>

    /**
     * Returns null when no row matches. When several rows carry the attachment, Room returns the
     * first row read.
     */
    @Query("SELECT * FROM AttachmentRef WHERE attachmentGlobalId = :attachmentGlobalId")
    suspend fun getByAttachmentGlobalId(attachmentGlobalId: Long): AttachmentRef?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(attachmentRef: AttachmentRef): Long

    @Delete
    suspend fun delete(attachmentRef: AttachmentRef)
}
