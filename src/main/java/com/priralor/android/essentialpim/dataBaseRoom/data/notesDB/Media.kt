/*
 * Defines the Room entity for the Media table: each row holds a file's local name and path, its
 * cloud sync fields, and rotate and scale values, with _id left null so Room assigns it on insert.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.notesDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index rejects a second row with the same global_id, so only one row can keep the
 * default globalId of 0.
 */
@Entity(
    tableName = "Media",
    indices = [Index(
        unique = true,
        name = "Media_global_id_constraint",
        value = ["global_id"]
    )]
)
data class Media(
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null,
    var rotate: Long? = 0L,
    var scale: Long? = 0L,
    var sheetId: Long? = 0L,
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
