/*
 * Maps one row of the Attachment table, pairing a local file name and path with cloud-side name,
 * etag, uid and existence fields.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * global_id is unique, so two rows left at the default globalId of 0 collide, and the DAO's
 * conflict strategy decides the outcome.
 */
@Entity(
        tableName = "Attachment",
        indices = [Index(value = ["global_id"], unique = true, name = "Attachment_global_id_constraint")]
        )
/**
 * A null _id lets Room assign the key on insert; fields without ColumnInfo, such as driveId, use
 * their Kotlin names as columns.
 */
data class Attachment(@PrimaryKey(autoGenerate = true) var _id: Int? = null,
                      @ColumnInfo(name = "cloud_filename") var cloudFilename: String? = null,
                      var driveId: String? = "",
                      @ColumnInfo(name = "cloud_etag") var cloudEtag: String? = null,
                      var fileName: String? = "",
                      var filePath: String? = "",
                      var lastChanged: Long? = 0L,
                      @ColumnInfo(name = "cloud_exist") var cloudExist: Boolean? = false,
                      @ColumnInfo(name = "cloud_uid") var cloudUid: String? = null,
                      @ColumnInfo(name = "global_id") var globalId: Long? = 0L)
