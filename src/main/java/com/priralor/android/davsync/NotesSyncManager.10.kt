package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Note
import org.apache.commons.csv.CSVRecord

class NotesSyncManager(
    val notesDB: NotesDB,
    val epimDB: EpimDB,
    val httpClient: HttpClient,
    val credentials: Credentials,
    val context: Context,
    private val serverUrl: String,
    private val remoteFolder: String,
    private val preferences: SharedPreferences
) {

    private suspend fun importAttachment(csvRecord: CSVRecord) {
        // A missing or unparsable LastChanged becomes 0, which always forces the record to be
        // re-imported below.
        val lastChanged = csvRecord.get("LastChanged").getDateFromEPIMDateString("GMT")?.time ?: 0L
        // Column 0 holds the global id; rows without a numeric id are skipped.
        val globalId = csvRecord.get(0).toLongOrNull() ?: return

        val attachmentEntity = epimDB.attachmentDao().getByGlobalId(globalId)
            ?: Attachment(globalId = globalId)
        // Skip records whose local copy is already up to date
        if ((attachmentEntity.lastChanged ?: 0L) < lastChanged || lastChanged <= 0L) {
            val objectGlobalId = csvRecord.get("idParent").toLongOrNull() ?: return
            val fileName = csvRecord.get("FileName")
            val result = downloadAttachment(fileName, globalId.toString())
            // On a failed download nothing is stored and lastChanged is not advanced, so the next
            // import tries again.
            if (result.isSuccess) {
                val file = result.getOrNull()  ?: return

                attachmentEntity.apply {
                    filePath = file.path
                    this.fileName = fileName
                    this.lastChanged = lastChanged
                }
                val id = epimDB.attachmentDao().insert(attachmentEntity)
                // linkAttachmentRef returns early without _id, so the row id from insert must be
                // written back first.
                attachmentEntity._id = id.toInt()

                linkAttachmentRef(attachmentEntity, objectGlobalId)
            }
        }
    }

    private suspend fun linkAttachmentRef(attachmentEntity: Attachment, objectGlobalId: Long) {
        val globalId = attachmentEntity.globalId ?: return
        val id = attachmentEntity._id ?: return

        // Only one ref is kept per attachment global id; an existing ref is never repointed to a
        // new idParent.
        val existRef = epimDB.attachmentRefDao().getByAttachmentGlobalId(globalId)
        if (existRef == null) {
            val ref = AttachmentRef(
                attachmentGlobalId = globalId,
                attachmentId = id.toLong(),
                objectGlobalId = objectGlobalId
            )
            epimDB.attachmentRefDao().insert(ref)
        }
    }

    private suspend fun importNote(csvRecord: CSVRecord): Note? {
        val lastChanged = csvRecord.get("LastChanged").getDateFromEPIMDateString("GMT")?.time ?: 0L
        val globalId = csvRecord.get(0).toLongOrNull() ?: return null

        // A new note takes its creation time from the record's LastChanged.
        val note = notesDB.noteDao().getByGlobalId(globalId) ?: Note(globalId = globalId, creation = lastChanged)
        // Skip records whose local copy is already up to date
        if ((note.updated ?: 0L) < lastChanged || lastChanged <= 0L) {
            note.updated = lastChanged
            note.title = csvRecord.get("Title")
            val treeGlobalId = csvRecord.get("idTree").toLongOrNull() ?: return null
            // If the tree is not known locally, the note is not saved and null is returned.
            val tree = notesDB.treeDao().getByGlobalId(treeGlobalId) ?: return null
            val treeId = tree._id ?: return null
            note.treeId = treeId.toLong()
            val id = notesDB.noteDao().insert(note)
            note._id = id.toInt()
            return note
        }
        return null
    }
}
