/*
 * Defines a Room database that stores twelve entity tables and exposes five DAOs over them. Room
 * generates the concrete subclass, so instances come from a Room builder rather than a
 * constructor, and that generated code implements each abstract getter.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.AttachmentDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.AttachmentRefDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.DeletedCloudFileDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.TagDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.epimDB.TagRefDao
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Category
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.ContactAttachmentSnapshot
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.EventAttachmentSnapshot
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.GoogleCalendar
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.NoteAttachmentSnapshot
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.PasswordAttachmentSnapshot
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TagRef
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TaskAttachmentSnapshot

/**
 * Room builds its schema from this entity list. Adding, removing or altering an entity needs a
 * higher version plus a migration or destructive fallback, or opening the database fails. With
 * exportSchema false, no schema file is written to check migrations against.
 */
@Database(entities = [Attachment::class, AttachmentRef::class, Category::class,
    ContactAttachmentSnapshot::class, DeletedCloudFile::class,
    EventAttachmentSnapshot::class, GoogleCalendar::class,
    NoteAttachmentSnapshot::class, PasswordAttachmentSnapshot::class,
    Tag::class, TagRef::class, TaskAttachmentSnapshot::class], version = 11, exportSchema = false)
abstract class EpimDB : RoomDatabase() {
    /**
     * Each getter returns a generated DAO bound to this database; tables such as Category or
     * GoogleCalendar exist even without a getter named for them.
     */
    abstract fun attachmentDao(): AttachmentDao
    abstract fun attachmentRefDao(): AttachmentRefDao
    abstract fun deletedCloudFileDao(): DeletedCloudFileDao
    abstract fun tagDao(): TagDao
    abstract fun tagRefDao(): TagRefDao
}
