package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Sheet
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.onegravity.rteditor.converter.ConverterHtmlToText
import org.apache.commons.csv.CSVRecord

class NotesSyncManager(
    private val notesDb: NotesDB,
    private val epimDb: EpimDB,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    private val context: Context
) {
    internal val preferences: SharedPreferences = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE)
    /**
     * Paths are per user. For user "u", a sheet with globalId 42 is fetched from
     * .../files/u/Notes/42.html.
     */
    private val serverUrl = "$PATH_FILES_RESOURCE${credentials.userName}/Notes/"
    private val remoteFolder = "$PATH_FILES_RESOURCE${credentials.userName}/NoteAttachments/"

    companion object {
        const val PATH_FILES_RESOURCE = "https://cloud.notes.example/cloud/remote.php/dav/files/"

        val FIELDS_CSV_TREE
            get() = treeHeaders
        private val treeHeaders = arrayOf("ID", "LastChanged", "Name", "Color", "IsPrivate", "ReadOnly")
        const val FIELD_CSV_TREE_ID = "ID"
        const val FIELD_CSV_TREE_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_TREE_NAME = "Name"
        const val FIELD_CSV_TREE_COLOR = "Color"
        const val FIELD_CSV_TREE_IS_PRIVATE = "IsPrivate"
        const val FIELD_CSV_TREE_READ_ONLY = "ReadOnly"

        val FIELDS_CSV_NOTE
            get() = noteHeaders
        private val noteHeaders = arrayOf("ID", "idParent", "LastChanged", "Title", "IsPrivate", "IconIndex", "idTree", "Expanded", "Index", "ReadOnly", "Tags")
        const val FIELD_CSV_NOTE_ID = "ID"
        const val FIELD_CSV_NOTE_ID_PARENT = "idParent"
        const val FIELD_CSV_NOTE_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_NOTE_TITLE = "Title"
        const val FIELD_CSV_NOTE_IS_PRIVATE = "IsPrivate"
        const val FIELD_CSV_NOTE_ICON_INDEX = "IconIndex"
        const val FIELD_CSV_NOTE_ID_TREE = "idTree"
        const val FIELD_CSV_NOTE_EXPANDED = "Expanded"
        const val FIELD_CSV_NOTE_INDEX = "Index"
        const val FIELD_CSV_NOTE_READ_ONLY = "ReadOnly"
        const val FIELD_CSV_NOTE_TAGS = "Tags"

        val FIELDS_CSV_SHEET
            get() = sheetHeaders
        private val sheetHeaders = arrayOf("ID", "idNote", "LastChanged", "Name", "IsPrivate", "Color", "Index", "ReadOnly")
        const val FIELD_CSV_SHEET_ID = "ID"
        const val FIELD_CSV_SHEET_ID_NOTE = "idNote"
        const val FIELD_CSV_SHEET_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_SHEET_NAME = "Name"
        const val FIELD_CSV_SHEET_COLOR = "Color"
        const val FIELD_CSV_SHEET_INDEX = "Index"
        const val FIELD_CSV_SHEET_IS_PRIVATE = "IsPrivate"
        const val FIELD_CSV_SHEET_READ_ONLY = "ReadOnly"

        val FIELDS_CSV_ATTACHMENTS
            get() = ATTACHMENT_FIELDS_CSV
        private val ATTACHMENT_FIELDS_CSV = arrayOf("ID", "idParent", "LastChanged", "FileName")
        const val FIELD_CSV_ATTACHMENTS_ID = "ID"
        const val FIELD_CSV_ATTACHMENTS_ID_PARENT = "idParent"
        const val FIELD_CSV_ATTACHMENTS_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_ATTACHMENTS_FILE_NAME = "FileName"
    }

    /**
     * Imports one sheet row from the remote CSV. It returns early, storing nothing, when the ID or
     * idNote column is not a number or the parent note is not stored locally.
     */
    private suspend fun importSheetRecord(csvRecord: CSVRecord) {
        val updated: Long
        val value = csvRecord[FIELD_CSV_SHEET_LAST_CHANGED]
        // Remote timestamps are read as GMT, and a null parse result becomes 0.
        val date = getDateFromEPIMDateString(value, "GMT")
        val lastChanged = date?.time ?: 0L

        // the first column holds the sheet's global id
        val globalId = csvRecord[0].toLongOrNull() ?: return

        val sheet: Sheet = notesDb.sheetDao().getByGlobalId(globalId)
            ?: Sheet(globalId = globalId)

        updated = sheet.updated ?: 0L
        // A local copy older than the remote one is overwritten. So is any copy when LastChanged
        // is missing or unparsable (0), and then updated is stored as 0.
        if (updated < lastChanged || lastChanged <= 0L) {
            //proceed to sync
            sheet.updated = lastChanged
            sheet.title = csvRecord[FIELD_CSV_SHEET_NAME]

            val remoteId = csvRecord[FIELD_CSV_SHEET_ID_NOTE].toLongOrNull() ?: return
            val note = notesDb.noteDao().getByGlobalId(remoteId)
            if (note?._id == null) {
                //houston - we have a problem
                //should we log it somewhere?
                return
            }
            sheet.noteId = note._id!!.toLong()
           // The row is written before the download so the sheet has a local _id for the media
           // steps that follow.
           val sheetId = notesDb.sheetDao().insert(sheet).toInt()
            sheet._id = sheetId

            val sheetContent = downloadIfModified("$serverUrl${sheet.globalId}.html")

            if (sheetContent.isFailure) {
                return
            }

            val sheetContentReader = sheetContent.getOrNull()

            // Old media is removed only after a successful download, so a failed fetch leaves the
            // existing attachments in place.
            deleteSheetMedia(sheet)

            // CR and LF are dropped before inline images are extracted and the HTML is stored.
            val text = (sheetContentReader?.readText() ?: "").replace("(\r|\n)".toRegex(), "")// strip '\r' '\n' chars

            val codedText = saveInlineImages(text, sheet)

            sheet.codedtext = codedText
            // plaintext is always derived from codedtext, never taken from the CSV.
            sheet.codedtext?.let { sheet.plaintext = ConverterHtmlToText.convert(it) }

            notesDb.sheetDao().update(sheet)
        }
    }
}
