/*
 * Room entity for the DeletedCloudFile table, one row per cloud file described by its etag,
 * filename, object type and uid.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null _id on insert lets Room generate the key.
 */
@Entity(tableName = "DeletedCloudFile")
data class DeletedCloudFile(
        @PrimaryKey(autoGenerate = true)
        var _id: Int? = null, // int primary key autoincrement
        @ColumnInfo(name = "cloud_etag")
        var cloudEtag: String? = "",
        @ColumnInfo(name = "cloud_filename")
        var cloudFilename: String? = "",
        @ColumnInfo(name = "cloud_object_type")
        var cloudObjectType: Long? = 0L,
        @ColumnInfo(name = "cloud_uid")
        var cloudUid: String? = ""
)
