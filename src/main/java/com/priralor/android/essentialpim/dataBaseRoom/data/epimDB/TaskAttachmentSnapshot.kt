/*
 * Room entity for the TaskAttachmentSnapshot table, holding one row's local file name, path and
 * change time alongside cloud-side name, etag, uid, drive id and existence flag.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Five properties map to snake_case columns through ColumnInfo, while the rest keep their property
 * names; a null _id lets Room generate the key.
 */
@Entity(tableName = "TaskAttachmentSnapshot")
data class TaskAttachmentSnapshot(
        @PrimaryKey(autoGenerate = true)
        var _id: Int? = null,

        @ColumnInfo(name = "cloud_filename")
        var cloudFilename: String? = "",

        var driveId: String? = "",

        @ColumnInfo(name = "cloud_etag")
        var cloudEtag: String? = "",

        var fileName: String? = "",

        var filePath: String? = "",

        var lastChanged: Long? = 0,

        @ColumnInfo(name = "cloud_exist")
        var cloudExist: Boolean? = false,

        @ColumnInfo(name = "cloud_uid")
        var cloudUid: String? = "",

        @ColumnInfo(name = "global_id")
        var globalId: Long? = 0
)
