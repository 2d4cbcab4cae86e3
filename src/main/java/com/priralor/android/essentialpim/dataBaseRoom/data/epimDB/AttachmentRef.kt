/*
 * Maps a row linking an attachment, by global and local id, to an object's global id.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No index or foreign key is declared, so duplicate links are accepted.
 */
@Entity(tableName = "AttachmentRef")
data class AttachmentRef(@PrimaryKey(autoGenerate = true) var _id: Int? = null,
                         var attachmentGlobalId: Long? = 0L,
                         var attachmentId: Long? = 0L,
                         var objectGlobalId: Long? = 0L)
