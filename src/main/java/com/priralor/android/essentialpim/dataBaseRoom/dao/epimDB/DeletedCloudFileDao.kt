/*
 * Room access to DeletedCloudFile rows. It lists the rows of one cloud object type, finds one row
 * by cloud uid, inserts with replace on conflict, and deletes by primary key.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile

@Dao
interface DeletedCloudFileDao {
    /**
     * Returns an empty list, not null, when no row has the type.
     */
    @Query("SELECT * FROM DeletedCloudFile WHERE cloud_object_type = :cloudObjectType")
    suspend fun getAllByCloudObjectType(cloudObjectType: Long): List<DeletedCloudFile>

    /**
     * An attachment's tombstone keeps the attachment's global id as its cloud uid.
     */
    @Query("SELECT * FROM DeletedCloudFile WHERE cloud_uid = :attachmentGlobalId")
    suspend fun getByAttachmentGlobalId(attachmentGlobalId: String): DeletedCloudFile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(deletedCloudFile: DeletedCloudFile): Long

    /**
     * A row that no longer exists is skipped without an error.
     */
    @Delete
    suspend fun delete(deletedCloudFile: DeletedCloudFile)
}
