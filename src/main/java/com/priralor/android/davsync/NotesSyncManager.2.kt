package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.EPIMGlobalObject
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TagRef
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Note
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Tree
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import java.security.SecureRandom
import org.apache.commons.csv.CSVRecord

class NotesSyncManager {

    private lateinit var preferences: SharedPreferences
    private lateinit var serverUrl: String
    private lateinit var remoteFolder: String
    private lateinit var credentials: Credentials
    private lateinit var context: Context
    private lateinit var httpClient: HttpClient

    private lateinit var epimDb: EpimDB
    private lateinit var notesDb: NotesDB

    companion object {
        private val noteHeaders = arrayOf(
                "ID",
                "idParent",
                "LastChanged",
                "Title",
                "IsPrivate",
                "IconIndex",
                "idTree",
                "Expanded",
                "Index",
                "ReadOnly",
                "Tags"
        )

    }

    private suspend fun syncNoteTags(noteEntity: Note, csvRecord: CSVRecord) {
        val lastChangedStr = csvRecord.get("LastChanged")
        // An unparseable or missing date becomes 0.
        val lastChanged = lastChangedStr.getDateFromEPIMDateString("GMT")?.time ?: 0L
        val tagNames = csvRecord.get("Tags")
        val tagIds = mutableListOf<Int>()
        for (tagName in tagNames.split(",")) {
            val tName = tagName.trim()
            var tag = epimDb.tagDao().getByTagName(tName)
            if (tag == null) {
                val gId = EPIMGlobalObject.generateGlobalId(SecureRandom())
                tag = Tag(tagName = tName, globalId = gId)
            }
            tag.lastChanged = lastChanged
            // The row id returned by the insert is stored, because linkNoteToTag needs it and
            // tagIds decides which references survive.
            tag._id = epimDb.tagDao().insert(tag).toInt()
            tag._id?.let { tagIds.add(it) }
            linkNoteToTag(noteEntity, tag)
        }
        // 2 is the object type of notes in the tag references
        val noteIdTagType = epimDb.tagRefDao().getAllByObjectId(noteEntity._id?.toLong() ?: 0, 2) ?: return
        // drop references to tags that the record no longer lists
        for (noteTag in noteIdTagType) {
            // A reference with no tag id is compared as 0, so it is removed unless 0 was collected
            // above.
            if (noteTag.tagId?.toInt() ?: 0 in tagIds) continue
            epimDb.tagRefDao().delete(noteTag)
        }
    }

    private suspend fun linkNoteToTag(noteEntity: Note, tagEntity: Tag) {
        // Without a note id, tag id or tag global id, no reference is written.
        val noteId = noteEntity._id ?: return
        val tagId = tagEntity._id ?: return
        val tagGlobalId = tagEntity.globalId ?: return
        // A reference already stored for this note and tag is reused instead of building a new
        // one.
        var tagRef = epimDb.tagRefDao().getByParams(noteId.toLong(), tagId.toLong(), 2)
        if (tagRef == null) {
            tagRef = TagRef(objectTypeId = 2,
                    objectGlobalId = noteEntity.globalId,
                    objectId = noteId.toLong())
        }

        tagRef.tagId = tagId.toLong()
        tagRef.tagGlobalId = tagGlobalId

        epimDb.tagRefDao().insert(tagRef)
    }

    private suspend fun importTree(csvRecord: CSVRecord) {
        val lastChangedStr = csvRecord.get("LastChanged")
        val lastChanged = lastChangedStr.getDateFromEPIMDateString("GMT")?.time ?: 0L
        // The first column holds the global id; rows where it is not numeric are ignored.
        val globalId = csvRecord.get(0).toLongOrNull() ?: return

        var treeEntity = notesDb.treeDao().getByGlobalId(globalId)
        if (treeEntity == null) {
            treeEntity = Tree(globalId = globalId)
        }

        // keep the local tree when it is not older than the record
        if (treeEntity.updated ?: 0L >= lastChanged && lastChanged > 0L) return

        // The record's time becomes the local stamp that the next import compares against. With a
        // local stamp of 1000, a record at 900 is skipped, while a record whose date failed to
        // parse (0) is always written.
        treeEntity.updated = lastChanged
        treeEntity.title = csvRecord.get("Name")

        treeEntity._id = notesDb.treeDao().insert(treeEntity).toInt()
    }
}
