/*
 * Room entity for the EventAttachmentSnapshot table, pairing a local attachment's name, path and
 * last-change time with its cloud filename, etag, uid, existence flag, drive id and global id.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "EventAttachmentSnapshot")
data class EventAttachmentSnapshot(
        @PrimaryKey(autoGenerate = true)
        var _id: Int? = null, // int primary key autoincrement
        @ColumnInfo(name = "cloud_filename")
        var cloudFilename: String? = "",
        var driveId: String? = "",
        @ColumnInfo(name = "cloud_etag")
        var cloudEtag: String? = "",
        var fileName: String? = "",
        var filePath: String? = "",
        var lastChanged: Long? = 0L,
        @ColumnInfo(name = "cloud_exist")
        var cloudExist: Boolean? = false,
        @ColumnInfo(name = "cloud_uid")
        var cloudUid: String? = "",
        @ColumnInfo(name = "global_id")
        var globalId: Long? = 0L
)
