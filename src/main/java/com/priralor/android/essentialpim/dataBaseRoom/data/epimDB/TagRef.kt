/*
 * Room entity for the TagRef table: each row pairs a module id with local and global ids for an
 * object and a tag.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data.epimDB

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving _id null makes Room auto-generate the key on insert.
 */
@Entity(tableName = "TagRef")
data class TagRef(
        @PrimaryKey(autoGenerate = true)
        var _id: Int? = null,
        var moduleId: Long? = null,
        var objectGlobalId: Long? = null,
        var objectId: Long? = null,
        var tagGlobalId: Long? = null,
        var tagId: Long? = null
)
