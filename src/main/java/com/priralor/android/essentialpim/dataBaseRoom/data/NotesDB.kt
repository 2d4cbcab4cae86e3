/*
 * Declares a Room database of five entity tables with four DAO getters, all implemented by Room's
 * generated subclass.
 */
package com.priralor.android.essentialpim.dataBaseRoom.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB.MediaDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB.NoteDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB.SheetDao
import com.priralor.android.essentialpim.dataBaseRoom.dao.notesDB.TreeDao
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Media
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Note
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Sheet
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Trash
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Tree

/**
 * Version 19 must rise with any change to these entities, with a migration needed to keep existing
 * rows; Trash has no getter named for it below.
 */
@Database(entities = [Media::class, Note::class, Sheet::class, Trash::class, Tree::class], version = 19, exportSchema = false)
abstract class NotesDB : RoomDatabase() {
    abstract fun mediaDao(): MediaDao
    abstract fun noteDao(): NoteDao
    abstract fun sheetDao(): SheetDao
    abstract fun treeDao(): TreeDao
}
