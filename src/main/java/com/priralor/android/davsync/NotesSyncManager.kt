/*
 * Syncs note trees, notes, sheets, tags and attachments between the local Room databases and a
 * WebDAV folder made of four semicolon-separated CSV indexes plus one HTML file per sheet and one
 * file per attachment. tryUpdateData downloads the four CSVs through downloadIfModified, then
 * imports trees, notes, sheets and attachments in that order, because each level finds its parent
 * by global id. After the imports, sync() sends queued remote deletions, uploads changed
 * attachments and sheet HTML, and rebuilds and uploads all four CSVs. Records are matched by the
 * global id in the first CSV column and overwritten only when the remote LastChanged is newer or
 * unreadable. Three timestamps in the "note_preference" preferences decide which files count as
 * modified, which items get uploaded, and whether local items missing remotely are deleted. Inline
 * images are stored locally as Media rows referenced by "id:<globalId>", and on the server as
 * base64 data URIs.
 */
package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.widget.Toast
import at.bitfire.dav4jvm.DavResource
import com.google.common.io.Files
import com.onegravity.rteditor.converter.ConverterHtmlToText
import com.onegravity.rteditor.media.MediaUtils
import com.onegravity.rteditor.utils.io.FilenameUtils
import com.priralor.android.essentialpim.EPIMApplication
import com.priralor.android.essentialpim.EPIMGlobalObject
import com.priralor.android.essentialpim.R
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TagRef
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Media
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Note
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Sheet
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Tree
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.managers.FileManager
import com.priralor.android.essentialpim.toEPIMDateString
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.StringReader
import java.security.SecureRandom
import java.util.Date
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord

/**
 * notesDb holds trees, notes, sheets and media, and epimDb holds tags, tag refs, attachments,
 * attachment refs and queued cloud deletions. Every DavResource is built on
 * httpClient.okHttpClient, and every remote path includes credentials.userName.
 */
class NotesSyncManager(
    private val notesDb: NotesDB,
    private val epimDb: EpimDB,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    private val context: Context
) {
    /**
     * Holds the keys nt_pref_key_last_sync_date_cloud_files, _attach and _sheet, where 0 means no
     * earlier sync. This class only reads them. The property is internal, so code outside the
     * class can reach it.
     */
    internal val preferences: SharedPreferences = context.getSharedPreferences("note_preference", Context.MODE_PRIVATE)
    /**
     * Folder that holds one "<sheet globalId>.html" file per sheet. Queued deletions that are
     * addressed by file name are also resolved against it. It ends with a slash, so names are
     * appended directly.
     */
    private val serverUrl = "$PATH_FILES_RESOURCE${credentials.userName}/Notes/"
    /**
     * Attachments are stored here under their bare global id, with no file name or extension.
     * Queued deletions addressed by cloud uid are resolved against this folder.
     */
    private val remoteFolder = "$PATH_FILES_RESOURCE${credentials.userName}/NoteAttachments/"

    companion object {
        /**
         * Root of the WebDAV files tree. The user name is appended to it, and the four CSV indexes
         * sit directly in that user folder.
         */
        const val PATH_FILES_RESOURCE = "https://cloud.notes.example/cloud/remote.php/dav/files/"

        /**
         * The header arrays are exposed through getters. Imports read cells by header name, except
         * the ID, which is always read from column 0. The ID column must therefore stay first.
         */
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
        /**
         * Export code writes note rows by position, so the printRecord argument order must follow
         * this array. The import code uses string literals that equal these constants.
         */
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
     * Imports one NoteTabs.csv row. An example of the overwrite rule: if the local updated is
     * 1000, a remote 2000 is imported and a remote 500 is skipped. A remote LastChanged that fails
     * to parse becomes 0, and such a record is always imported. The sheet row is saved before its
     * HTML is fetched, so that media rows can use its _id.
     */
    private suspend fun importSheetRecord(csvRecord: CSVRecord) {
        val updated: Long
        val value = csvRecord[FIELD_CSV_SHEET_LAST_CHANGED]
        val date = getDateFromEPIMDateString(value, "GMT")
        val lastChanged = date?.time ?: 0L

        // the first column holds the sheet's global id
        val globalId = csvRecord[0].toLongOrNull() ?: return

        val sheet: Sheet = notesDb.sheetDao().getByGlobalId(globalId)
            ?: Sheet(globalId = globalId)

        updated = sheet.updated ?: 0L
        // The remote values are copied only in this branch. A local sheet that is as new as the
        // record keeps its title, note and content.
        if (updated < lastChanged || lastChanged <= 0L) {
            //proceed to sync
            sheet.updated = lastChanged
            sheet.title = csvRecord[FIELD_CSV_SHEET_NAME]

            // The parent note must already exist locally, which is why importNotes runs before
            // importSheets. If the parent is missing, the sheet is not saved.
            val remoteId = csvRecord[FIELD_CSV_SHEET_ID_NOTE].toLongOrNull() ?: return
            val note = notesDb.noteDao().getByGlobalId(remoteId)
            if (note?._id == null) {
                //houston - we have a problem
                //should we log it somewhere?
                return
            }
            sheet.noteId = note._id!!.toLong()
           // The returned row id is stored on the entity because deleteSheetMedia and
           // saveInlineImages key media by it.
           val sheetId = notesDb.sheetDao().insert(sheet).toInt()
            sheet._id = sheetId

            // The HTML is fetched only when its Last-Modified is newer than the cloud-files
            // timestamp. A failed fetch leaves the row already saved above, with its old content.
            val sheetContent = downloadIfModified("$serverUrl${sheet.globalId}.html")

            if (sheetContent.isFailure) {
                return
            }

            val sheetContentReader = sheetContent.getOrNull() ?: return

            // Old image files and Media rows are removed before new ones are extracted, so
            // repeated imports do not pile up copies.
            deleteSheetMedia(sheet)

            // Base64 text wrapped across lines would stop the ".+?" patterns in saveInlineImages,
            // because "." does not match line breaks. Stripping the breaks keeps each data URI on
            // one line.
            val text = (sheetContentReader?.readText() ?: "").replace("(\r|\n)".toRegex(), "")// strip '\r' '\n' chars

            val codedText = saveInlineImages(text, sheet)

            sheet.codedtext = codedText
            // The plain text is always regenerated from the HTML after images become "id:"
            // references, so the two fields stay consistent.
            sheet.codedtext?.let { sheet.plaintext = ConverterHtmlToText.convert(it) }

            notesDb.sheetDao().update(sheet)
        }
    }

    /**
     * Runs only for notes that importNote actually wrote. Each comma-separated tag name is looked
     * up by its value, and a missing tag is created with a fresh random global id. Each tag's
     * lastChanged is set from the record. For example, "a, b," yields the tags "a" and "b".
     * References from this note to any tag not in that set are then deleted.
     */
    private suspend fun syncNoteTags(noteEntity: Note, csvRecord: CSVRecord) {
        val lastChangedStr = csvRecord.get("LastChanged")
        val lastChanged = lastChangedStr.getDateFromEPIMDateString("GMT")?.time ?: 0L
        val tagNames = csvRecord.get("Tags")
        val tagIds = mutableListOf<Int>()
        for (tagName in tagNames.split(",")) {
            val tName = tagName.trim()
            // a note without tags has an empty Tags field
            if (tName.isEmpty()) continue
            var tag = epimDb.tagDao().getByTagName(tName)
            if (tag == null) {
                val gId = EPIMGlobalObject.generateGlobalId(SecureRandom())
                tag = Tag(value = tName, globalId = gId)
            }
            tag.lastChanged = lastChanged
            // insert returns the row id, and that id is what the later cleanup loop compares
            // against.
            tag._id = epimDb.tagDao().insert(tag).toInt()
            tag._id?.let { tagIds.add(it) }
            linkNoteToTag(noteEntity, tag)
        }
        // 2 is the object type of notes in the tag references
        val noteIdTagType = epimDb.tagRefDao().getAllByObjectId(noteEntity._id?.toLong() ?: 0, 2) ?: return
        // drop references to tags that the record no longer lists
        for (noteTag in noteIdTagType) {
            if (noteTag.tagId?.toInt() ?: 0 in tagIds) continue
            epimDb.tagRefDao().delete(noteTag)
        }
    }

    /**
     * Returns without doing anything when the note id, tag id or tag global id is null, so only
     * saved entities get a link. An existing reference found by (note id, tag id, 2) is reused,
     * and only its tag fields are refreshed.
     */
    private suspend fun linkNoteToTag(noteEntity: Note, tagEntity: Tag) {
        val noteId = noteEntity._id ?: return
        val tagId = tagEntity._id ?: return
        val tagGlobalId = tagEntity.globalId ?: return
        var tagRef = epimDb.tagRefDao().getByParams(noteId.toLong(), tagId.toLong(), 2)
        if (tagRef == null) {
            tagRef = TagRef(moduleId = 2,
                    objectGlobalId = noteEntity.globalId,
                    objectId = noteId.toLong())
        }

        tagRef.tagId = tagId.toLong()
        tagRef.tagGlobalId = tagGlobalId

        epimDb.tagRefDao().insert(tagRef)
    }

    /**
     * Applies the same timestamp rule as sheets and notes. A new tree is created with only its
     * global id before the record's values are applied.
     */
    private suspend fun importTree(csvRecord: CSVRecord) {
        val lastChangedStr = csvRecord.get("LastChanged")
        val lastChanged = lastChangedStr.getDateFromEPIMDateString("GMT")?.time ?: 0L
        val globalId = csvRecord.get(0).toLongOrNull() ?: return

        var treeEntity = notesDb.treeDao().getByGlobalId(globalId)
        if (treeEntity == null) {
            treeEntity = Tree(globalId = globalId)
        }

        // keep the local tree when it is not older than the record
        if (treeEntity.updated ?: 0L >= lastChanged && lastChanged > 0L) return

        treeEntity.updated = lastChanged
        treeEntity.title = csvRecord.get("Name")

        // Trees are imported first because importNote resolves idTree by looking up the tree's
        // global id.
        treeEntity._id = notesDb.treeDao().insert(treeEntity).toInt()
    }

    /**
     * The notes are imported in two passes. The first pass saves every note and its tags. The
     * second pass links parents, so that a parent listed after its child is still found. After
     * both passes, local notes absent from the CSV are deleted only if a cloud-files sync happened
     * before. On a first sync, local-only notes are kept so that they get uploaded.
     */
    private suspend fun importNotes(reader: BufferedReader) {
        val idsList = arrayListOf<Long>()
        val csvParser = openCsvParser(reader)
        // The records are read once and walked twice: parents are linked after all notes exist
        val csvRecords = csvParser.records
        csvRecords.forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id != null) {
                idsList.add(id)
                // syncNoteTags is skipped when importNote returns null, that is, when the note was
                // already up to date or its tree is unknown.
                importNote(csvRecord)?.let { note ->
                    syncNoteTags(note, csvRecord)
                }
            }
        }
        csvRecords.forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id != null) {
                // Parent links are rewritten for every listed note, including notes whose fields
                // were skipped as up to date.
                linkNoteParent(csvRecord)
            }
        }

        //removing deleted filed in cloud from local db
        val cloudLastSyncDate = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0L)
        // For example, if local notes 5 and 7 exist and the CSV lists only 5, note 7 and its
        // sheets are deleted, provided the timestamp is above 0.
        if (cloudLastSyncDate > 0L) {
            notesDb.noteDao().getAll()?.forEach {
                if (!idsList.contains(it.globalId))
                    deleteNoteCascade(it)
            }
        }
    }

    /**
     * A non-numeric idParent leaves the note's parentId unchanged. A numeric idParent that matches
     * no local note sets parentId to 0.
     */
    private suspend fun linkNoteParent(csvRecord: CSVRecord) {
        //update parentId
        val noteGlobalId = csvRecord.get(0).toLongOrNull() ?: return

        val currentNote = notesDb.noteDao().getByGlobalId(noteGlobalId) ?: return
        val parentNoteGlobalId = csvRecord.get("idParent").toLongOrNull() ?: return

        // A missing parent resets the note to the root level
        currentNote.parentId = notesDb.noteDao().getByGlobalId(parentNoteGlobalId)?._id?.toLong() ?: 0L
        notesDb.noteDao().insert(currentNote)
    }

    /**
     * Works like importNotes, but in one pass, and the deletion of sheets missing remotely is
     * gated by the separate sheet timestamp. Each sheet removed here is queued for remote deletion
     * by deleteSheetCascade.
     */
    private suspend fun importSheets(reader: BufferedReader) {
        val idsList = arrayListOf<Long>()
        val csvParser = openCsvParser(reader)
        csvParser.forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id !=null) {
                idsList.add(id)
                importSheetRecord(csvRecord)
            }
        }

        val cloudLastSyncDate = preferences.getLong("nt_pref_key_last_sync_date_sheet", 0L)
        if (cloudLastSyncDate > 0L){ //Sync has been done already. we should delete detected in cloud deleted items
            notesDb.sheetDao().getAll().forEach {
                if (!idsList.contains(it.globalId)){
                    deleteSheetCascade(it)
                }
            }
        }
    }

    /**
     * Local trees absent from the CSV are handled in one of two ways. After an earlier cloud-files
     * sync, they are deleted along with their notes. Before any such sync, reassignNotesToTree
     * instead tries to merge each one into a tree of the same name.
     */
    private suspend fun importTrees(reader: BufferedReader){
        val idsList = arrayListOf<Long>()
        openCsvParser(reader).forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id != null){
                idsList.add(id)
                importTree(csvRecord)
            }
        }
        val cloudLastSyncDate = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0L)
        notesDb.treeDao().getAll().forEach {
            if (!idsList.contains(it.globalId)){
                if (cloudLastSyncDate > 0L) deleteTreeCascade(it)
                else reassignNotesToTree(it)
            }
        }
    }

    /**
     * Queues the attachment's remote file for deletion under type 8, keyed by its global id as a
     * string. If a record already exists for that id, or the attachment has no global id, nothing
     * is added.
     */
    private suspend fun markAttachmentDeleted(entity: Attachment) {
        entity.globalId?.let { g ->
            val deletedCloudFileDao = epimDb.deletedCloudFileDao()
            val deletedAttach = deletedCloudFileDao.getByAttachmentGlobalId(g.toString())

            if (deletedAttach == null) {
                epimDb.deletedCloudFileDao().insert(DeletedCloudFile(
                        cloudFilename = entity.fileName,
                        cloudObjectType = 8L,
                        cloudUid = g.toString()
                ))
            }
        }
    }

    /**
     * Deletes each media file from disk first, then all of the sheet's Media rows in one call. A
     * sheet without an _id is left alone.
     */
    private suspend fun deleteSheetMedia(entitySheet: Sheet) {
        entitySheet._id?.let {
            notesDb.mediaDao().getAllBySheetId(it.toInt())?.let { list ->
                list.forEach { media ->
                    media.filePath?.let { path ->
                        File(path).delete()
                    }
                }
                notesDb.mediaDao().delete(list)
            }
        }
    }

    /**
     * Writes one row per attachment reference held by any local note. Each row contains the
     * attachment global id, the owning note global id, the GMT date and the file name. A note with
     * a null global id is looked up as 0. References whose attachment row is missing are skipped.
     */
    private suspend fun writeAttachmentsCsv(): File {
        val fileCsv = FileManager.createEmptyTempFile(context)
        val attachmentsCsvStream = FileOutputStream(fileCsv)
        attachmentsCsvStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())) // UTF-8 BOM
        // Closing the writer through use also closes attachmentsCsvStream, which carries the BOM
        // written above.
        OutputStreamWriter(attachmentsCsvStream, Charsets.UTF_8).use { attachmentsCsvStreamWriter ->
            CSVPrinter(attachmentsCsvStreamWriter, CSVFormat.DEFAULT.withHeader(
                *ATTACHMENT_FIELDS_CSV).withDelimiter(';')).use { csvPrinter ->
                val attachmentRefs = notesDb.noteDao().getAll()?.map { it.globalId
                    ?: 0L }?.toLongArray()?.let {
                    epimDb.attachmentRefDao().getByAllByObjectGlobalIdList(it)
                }
                attachmentRefs?.let { list ->
                    for (attachmentRef in list) {
                        attachmentRef.attachmentId?.let { attachmentId ->
                            epimDb.attachmentDao().getById(attachmentId.toLong())?.let { att ->
                                csvPrinter.printRecord(
                                    att.globalId,
                                    attachmentRef.objectGlobalId,
                                    Date(att.lastChanged ?: 0L).toEPIMDateString( "GMT"),
                                    att.fileName
                                )
                            }
                        }
                    }
                }

                csvPrinter.flush()
            }
        }
        return fileCsv
    }

    // Writes every note that has a tree, with its parent, tree and tags, to a
    // semicolon-separated UTF-8 CSV temp file that starts with a byte order mark.
    private suspend fun exportNotesCsv() : File {
        val csvFile = FileManager.createEmptyTempFile(context)

        FileOutputStream(csvFile).apply {
            write(byteArrayOf(-17, -69, -65))
        }.let {

            OutputStreamWriter(it, Charsets.UTF_8).use {
                CSVPrinter(it, CSVFormat.DEFAULT.withHeader(*noteHeaders).withDelimiter(';')).use {

                    // Notes whose tree cannot be found by treeId are left out of the export. A
                    // note whose parent row is missing gets 0 in idParent.
                    notesDb.noteDao().getAll()?.forEach { note ->
                        notesDb.treeDao().getById(note.treeId ?: 0)?.also { notesTree ->
                            val parentGlobalId = notesDb.noteDao().getById(note.parentId ?: 0)?.globalId ?: 0L

                            val tagValuesList = mutableListOf<String>()
                            // Tag names are resolved through each reference's tag global id. They
                            // are joined with "," so that syncNoteTags can split them again on
                            // import.
                            epimDb.tagRefDao().getAllByObjectId((note._id
                                            ?: 0).toLong(), 2)?.forEach { tagRef ->
                                epimDb.tagDao().getByGlobalId(tagRef.tagGlobalId ?: 0)?.apply {
                                    value?.also { tagValuesList.add(it) }
                                }
                            }

                            // The columns follow noteHeaders. IsPrivate, IconIndex, Expanded,
                            // Index and ReadOnly are written as fixed 0 values.
                            it.printRecord(
                                            note.globalId, //globalId
                                            parentGlobalId, //parent id
                                            toEPIMDateString(Date(note.updated ?: 0), "GMT"),
                                            note.title,
                                            0,
                                            0,
                                            notesTree.globalId, //tree
                                            0,
                                            0,
                                            0,
                                            tagValuesList.joinToString(","),
                                            null)

                        }

                    }

                    it.flush()
                }
            }
        }

        return csvFile
    }

    /**
     * Writes one row per sheet whose note still exists locally. Each row carries the sheet global
     * id, the note global id, the GMT date and the title, followed by fixed values. The stream
     * receives an empty byte array, so this file starts without a byte order mark.
     */
    @Throws(IOException::class)
    private suspend fun createSheetsCsv(): File {
        val result: File = FileManager.createEmptyTempFile(context)
        val stream = FileOutputStream(result)
        stream.write(byteArrayOf())
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)

        writer.use {
            val csvFormat = CSVFormat.DEFAULT.withHeader(*FIELDS_CSV_SHEET).withDelimiter(';')
            val printer = CSVPrinter(writer, csvFormat)

            printer.use {
                val sheetList = notesDb.sheetDao().getAll()
                for (sheet in sheetList) {
                    val note = notesDb.noteDao().getById(sheet.noteId ?: 0L)

                    // do not export the sheet without note.
                    if (note != null) {
                        // By position, 0x1fffffff falls in the Color column, and 0 goes into
                        // IsPrivate, Index and ReadOnly.
                        printer.printRecord(sheet.globalId, note.globalId, toEPIMDateString(Date(sheet.updated ?: 0L), "GMT"), sheet.title,
                                0, 0x1fffffff, 0, 0, null)
                    }
                }
                printer.flush()
            }
        }
        return result
    }

    /**
     * Writes one row per local tree, with the global id, GMT date and title, followed by the same
     * fixed Color value and 0 for IsPrivate and ReadOnly. Like the sheets file, this one has no
     * byte order mark.
     */
    @Throws(IOException::class)
    private suspend fun createTreesCsv(): File {
        val result: File = FileManager.createEmptyTempFile(context)
        val stream = FileOutputStream(result)
        stream.write(byteArrayOf())
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)

        writer.use {
            val csvFormat = CSVFormat.DEFAULT.withHeader(*treeHeaders).withDelimiter(';')
            val printer = CSVPrinter(writer, csvFormat)

            printer.use {
                val list: List<Tree> = notesDb.treeDao().getAll()

                for (mTree in list) {
                    printer.printRecord(mTree.globalId, toEPIMDateString(Date(mTree.updated ?: 0L), "GMT"), mTree.title, 0x1fffffff, 0, 0, null)

                }
                printer.flush()
            }
        }
        return result
    }

    //region encoding files to Base64
    private fun encodeFileToBase64(file: File): String? {
        var encodedFile: String? = null
        try {
            val fileByteArray: ByteArray = Files.toByteArray(file)
            encodedFile = Base64.encodeToString(fileByteArray, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return encodedFile
    }

    /**
     * Creates a unique file named from "image.<ext>" in the private photos directory, then writes
     * the decoded bytes to it. A decoding or write error returns null, and saveInlineImages then
     * keeps the data URI in the HTML.
     */
    private fun saveBase64Image(base64ImageData: String, extFile: String): File? {
        var fo: FileOutputStream? = null
        val imgFile: File = MediaUtils.createUniqueFile(getPhotosDir(), "image.$extFile", "image/$extFile", false)

        try {
            fo = FileOutputStream(imgFile)
            val bytesRecovered = Base64.decode(base64ImageData, Base64.DEFAULT)
            fo.write(bytesRecovered)
            fo.flush()
            fo.close()
            return imgFile
        } catch (e: Exception) {
            if (fo != null) {
                fo.close()
            }
            return null
        }
    }
    //endregion

    private val attachmentDir: File
        get() {
            val dir = File(FileManager.getAbsolutePath(context, false), ".Attachment")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

    internal fun tempDir(): File = attachmentDir

    private fun getPhotosDir(): File {
        val dir = context.getDir("photos", Context.MODE_PRIVATE)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Runs before any cloud-files sync, for a local tree that the remote CSV does not list. It
     * looks up trees whose title equals this tree's trimmed title. For example, if a local "Work"
     * tree and an imported "Work" tree both exist, the local tree's notes are moved to the
     * imported one and the local tree is deleted. If no tree of that name exists, nothing changes.
     */
    private suspend fun reassignNotesToTree(entityTreeLocal: Tree) {
        // move notes to another tree
        val name = entityTreeLocal.title ?: return
        val treeId = entityTreeLocal._id ?: return
        val newTrees = notesDb.treeDao().getAllByName(name.trim()) ?: return

        for (newTree in newTrees) {
            val newTreeId = newTree._id ?: continue
            if (newTreeId != treeId) {
                val notes = notesDb.noteDao().getByTreeId(treeId)
                if (notes != null) {
                    for (note in notes) {
                        note.treeId = newTreeId.toLong()
                        notesDb.noteDao().update(note)
                    }
                }

                // delete the local tree
                deleteTreeCascade(entityTreeLocal)
            }
        }
    }

    // CSV
    private fun openCsvParser(bufferedReader: BufferedReader): CSVParser {
        // The first row is read as the header so cells can be fetched by name. Values are trimmed,
        // and ';' is the delimiter, matching the exports.
        return CSVParser(bufferedReader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withTrim().withDelimiter(';'))
    }

    /**
     * Replaces each quoted base64 data URI with a quoted "id:<globalId>" that points to a new
     * Media row. For example, "data:image/png;base64,<data>" is saved as a png file and becomes
     * "id:N". A sheet lacking an _id or updated value is returned unchanged.
     */
    private suspend fun saveInlineImages(textHTML: String, entitySheet: Sheet): String {
        val sheetId = entitySheet._id ?: return textHTML
        val updated = entitySheet.updated ?: return textHTML
        // Matches are taken from the original text; replacements go into the result
        var newTextHTML = textHTML
        // The lazy ".+?" stops at the first closing quote. Each match therefore covers exactly one
        // quoted attribute value.
        val p = Pattern.compile("\"data:image.+?base64,.+?\"")
        val m = p.matcher(textHTML)
        while (m.find()) {
            val img = textHTML.substring(m.start(), m.end())
            val extPattern = Pattern.compile("data:image/.+?;base64")
            val extMatcher = extPattern.matcher(img)
            var extFile = ""
            if (extMatcher.find()) {
                val calc = img.substring(extMatcher.start(), extMatcher.end())
                extFile = calc.replace("(data:image/|;base64)".toRegex(), "")
            }
            // Removing the prefix and both quotes leaves only the base64 payload.
            val base64ImageData = img.replace("(data:image.+?base64,|\")".toRegex(), "")
            val openFileOutput = saveBase64Image(base64ImageData, extFile)
            if (openFileOutput != null) {
                val globalId = EPIMGlobalObject.generateGlobalId(SecureRandom())

                val fileName = openFileOutput.name
                val filePath = openFileOutput.path
                // The Media row is stamped with the sheet's updated time and a random global id,
                // and scale is fixed at 70. restoreInlineImages later finds the row through this
                // global id.
                val media = Media(scale = 70, sheetId = sheetId.toLong(), fileName = fileName, filePath = filePath, lastChanged= updated, globalId = globalId)
                notesDb.mediaDao().insert(media)

                val newImg = "\"id:$globalId\""
                newTextHTML = newTextHTML.replace(img, newImg)

            }
        }
        return newTextHTML
    }

    /**
     * Reverses saveInlineImages before upload. Each src="id:N" is replaced with a data URI built
     * from the file of the Media row whose global id is N, using the extension of that file's
     * path. Ids with no row, no path or an unreadable file are left as they are.
     */
    private suspend fun restoreInlineImages(textHTML: String): String {

        // Matches are taken from the original text; replacements go into the result
        var newTextHTML = textHTML
        val p = Pattern.compile("src=\"id:.+?\"")
        val m = p.matcher(textHTML)
        while (m.find()) {
            val imgHtml = textHTML.substring(m.start(), m.end())
            val id = imgHtml.replace("(src=\"id:|\")".toRegex(), "").toLongOrNull() ?: continue
            val media: Media? = notesDb.mediaDao().getByGlobalId(id)
            val filePath = media?.filePath ?: continue
            val extension = FilenameUtils.getExtension(filePath)
            val file = File(filePath)
            val base64FileData = encodeFileToBase64(file)
            if (base64FileData != null) {
                val base64Data = "data:image/$extension;base64,$base64FileData"
                newTextHTML = newTextHTML.replace("id:$id", base64Data)
            }
        }
        return newTextHTML
    }

    /**
     * Processes the queued deletion records. Each remote delete is attempted, and a record is
     * removed locally only when the delete callback has run. Exceptions are caught per record, so
     * one failure does not stop the rest.
     */
    private suspend fun purgeDeletedCloudFiles()
    {
        // Records addressed by file name on the server
        val deletedFiles = epimDb.deletedCloudFileDao().getAllByCloudObjectType(4);
        if (deletedFiles != null) {
            for (delFile in deletedFiles) {
                if (delFile.cloudFilename != null) {
                    val davResource = DavResource(httpClient.okHttpClient, "${serverUrl}${delFile.cloudFilename}".toHttpUrl())
                    var delSuccess = false
                    try {
                        // The delete is issued inside the get callback, so it is only sent after
                        // the get has produced a response.
                        davResource.get("*&#47;*") {
                            davResource.delete {
                                delSuccess = true
                            }
                        }
                    } catch (e: Exception) {
                        // the record is kept and tried again on the next run
                    }

                    if (delSuccess) {
                        epimDb.deletedCloudFileDao().delete(delFile)
                    }
                }
            }
        }

        // Records addressed by cloud uid in the remote folder
        val deletedRefFiles = epimDb.deletedCloudFileDao().getAllByCloudObjectType(8);
        if (deletedRefFiles != null) {
            for (delFile in deletedRefFiles) {
                if (delFile.cloudUid != null) {
                    val davResource = DavResource(httpClient.okHttpClient, "${remoteFolder}${delFile.cloudUid}".toHttpUrl())
                    var delSuccess = false
                    try {
                        davResource.get("*&#47;*") {
                            davResource.delete {
                                delSuccess = true
                            }
                        }
                    } catch (e: Exception) {
                        // the record is kept and tried again on the next run
                    }

                    if (delSuccess) {
                        epimDb.deletedCloudFileDao().delete(delFile)
                    }
                }
            }
        }
    }

    
    /**
     * Removes the reference, then its attachment row and local file, and queues the remote file
     * for deletion. If the attachment row is missing, only the reference is removed.
     */
    private suspend fun deleteAttachmentRef(attachmentRef: AttachmentRef) {
        epimDb.attachmentRefDao().delete(attachmentRef)

        epimDb.attachmentDao().getById(attachmentRef.attachmentId ?: 0L)?.let { attachment ->
            epimDb.attachmentDao().delete(attachment)
            attachment.filePath?.let { File(it).delete() }

            markAttachmentDeleted(attachment)
        }
    }

    /**
     * The note row is deleted first. Its sheets are then found through the _id still held by the
     * entity, and each sheet is deleted along with its media, with the sheet's remote HTML file
     * queued for deletion.
     */
    private suspend fun deleteNoteCascade(entityNote: Note) {
        notesDb.noteDao().delete(entityNote)
        val sheets = notesDb.sheetDao().getByNoteId(entityNote._id?.toLong() ?: 0L)
        sheets?.forEach { sheet ->
           deleteSheetCascade(sheet)
        }
    }

    /**
     * The queued name "<globalId>.html" matches the path that sync() uploads to. For example,
     * sheet 55 leads to the removal of "55.html" from serverUrl.
     */
    private suspend fun deleteSheetCascade(entitySheet: Sheet) {
        notesDb.sheetDao().delete(entitySheet)
        deleteSheetMedia(entitySheet)
        // Record the sheet's cloud file so it is removed remotely on the next sync
        epimDb.deletedCloudFileDao().insert(
            DeletedCloudFile(
                cloudFilename = "${entitySheet.globalId}.html",
                cloudObjectType = 4L,
                cloudUid = entitySheet.globalId.toString()
            )
        )
    }



    /**
     * Deletes the tree row, then cascades to every note whose treeId is the tree's _id.
     */
    private suspend fun deleteTreeCascade(entityTree: Tree) {
        notesDb.treeDao().delete(entityTree)
        val notes = notesDb.noteDao().getByTreeId(entityTree._id?.toLong() ?: 0L)
        notes?.forEach { note ->
            deleteNoteCascade(note)
        }
    }


    /**
     * Fetches remoteFolder + cloudFileName. DownloadResourceCallback receives the holder, this
     * manager and the local file name. Exceptions are swallowed, so the result is always a
     * success. Its value is whatever the callback put in the holder, or null if it put nothing
     * there.
     */
    private fun downloadAttachment(fileName: String, cloudFileName: String): Result<File?> {

        val remoteUrlString = "$remoteFolder$cloudFileName"

        val httpUrl = remoteUrlString.toHttpUrl()

        val davResource = DavResource(httpClient.okHttpClient, httpUrl)

        // A mutable holder lets the callback hand back the downloaded file.
        val result: Ref.ObjectRef<File?> = Ref.ObjectRef<File?>()

        try {
            davResource.get("*&#47;*", DownloadResourceCallback(result, this@NotesSyncManager, fileName));
        } catch (e: Exception) {
        }
        return Result.success(result.element)
    }

    /**
     * Returns the body as an in-memory reader, but only for a successful response whose
     * Last-Modified is newer than the cloud-files timestamp. For example, with a last sync at 1000
     * ms, a header of 2000 returns a reader and a header of 900 returns null. A missing header
     * counts as 0, so it never looks newer.
     */
    private fun downloadIfModified(resourcePath: String): Result<BufferedReader?> {
        val httpUrl = resourcePath.toHttpUrl()
        val davResource = DavResource(httpClient.okHttpClient, httpUrl)
        var result: BufferedReader? = null
        try {
            davResource.get("*&#47;*") { response ->
                if (response.isSuccessful) {
                    val lastSyncTimestamp = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0)
                    val lastTime = response.headers.getDate("Last-Modified")?.time ?: 0L
                    if (lastTime>lastSyncTimestamp) result = BufferedReader(StringReader(response.body?.string()))
                }
            }
        } catch (e: Exception) {
            return Result.failure(e)
        }
        // A failed request gives a failure Result. A null reader means the file has not changed
        // since the last sync.
        return Result.success(result)
    }

    /**
     * Builds a map from each parent note's global id to the attachment global ids listed under it,
     * importing each row on the way. Rows whose ID or idParent is not numeric are skipped. After
     * an earlier attachment sync, local references missing from this map are deleted.
     */
    private suspend fun importAttachments(bufferedReader: BufferedReader) {

        val records = openCsvParser(bufferedReader).records
        val importedList = mutableMapOf<Long, MutableList<Long>>()

        for (csvRecord in records) {
            if (csvRecord.get(0).toLongOrNull()!=null && csvRecord.get("idParent").toLongOrNull()!=null) {
                importedList.getOrPut(csvRecord.get("idParent").toLongOrNull()!!) { mutableListOf<Long>() }.add(csvRecord.get(0).toLong())
                importAttachment(csvRecord)
            }
        }
        val lastSyncTimestamp = preferences.getLong("nt_pref_key_last_sync_date_attach", 0)
        // After a previous sync, drop local references that are no longer listed remotely
        if (lastSyncTimestamp > 0) {
            // With no local notes, or no references, the cleanup is skipped entirely.
            val noteGlobalIds = notesDb.noteDao().getAll()?.map { it.globalId ?: 0L }?.toLongArray() ?: return
            val localList = epimDb.attachmentRefDao().getByAllByObjectGlobalIdList(noteGlobalIds) ?: return
            localList.forEach { attachmentRef ->
                val refIdList = importedList[attachmentRef.objectGlobalId]
                // Each local reference is kept only if its parent appears remotely with this
                // attachment id, or if its attachment changed after the last sync.
                val localAttachment = epimDb.attachmentDao().getById(attachmentRef.attachmentId ?: 0)
                // For example, with a last sync at 4000, an attachment changed at 5000 is kept for
                // upload even if it is not listed. One changed at 3000 is dropped if its note does
                // not list it.
                if ((localAttachment?.lastChanged ?: 0) > lastSyncTimestamp) return@forEach
                if (refIdList == null || !refIdList.contains(attachmentRef.attachmentGlobalId)) deleteAttachmentRef(attachmentRef)
            }
        }
    }

    // Uploads changed attachments and sheets, then the CSV exports
    private suspend fun sync() {

        // Queued remote deletions go first, including those added by the imports that just ran,
        // and only then do the uploads start.
        purgeDeletedCloudFiles()

        // The timestamps are read once, before any upload, and the callbacks receive these values.
        val lastCloudFilesSyncDate = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0L)
        val lastAttachSyncDate = preferences.getLong("nt_pref_key_last_sync_date_attach", 0L)
        val lastSheetSyncDate = preferences.getLong("nt_pref_key_last_sync_date_sheet", 0L)

        // files and urls to export
        val attachmentsFile = writeAttachmentsCsv()
        val attachmentsUrl = "$PATH_FILES_RESOURCE${credentials.userName}/NoteAttachments.csv"

        val treesFile = createTreesCsv()
        val treesUrl = "$PATH_FILES_RESOURCE${credentials.userName}/NoteTrees.csv"

        val notesFile = exportNotesCsv()
        val notesUrl = "$PATH_FILES_RESOURCE${credentials.userName}/Notes.csv"

        val sheetsFile = createSheetsCsv()
        val sheetsUrl = "$PATH_FILES_RESOURCE${credentials.userName}/NoteTabs.csv"

        // The four CSV upload callbacks share this flag. It starts true.
        val allResponsesSuccess = Ref.BooleanRef()
        allResponsesSuccess.element = true

        // Attachments
        val ids: LongArray? = notesDb.noteDao().getAll()?.map { note -> note.globalId ?: 0L }?.toLongArray()
        ids?.let {
            val attList = epimDb.attachmentRefDao().getByAllByObjectGlobalIdList(it)
            val attIds: LongArray? = attList?.map { ref -> ref.attachmentId ?: 0L }?.toLongArray()
            attIds?.let { tmpIds ->
                val allAttachments = epimDb.attachmentDao().getAllByIdList(tmpIds)
                allAttachments?.let { list ->
                    for (att in list) {
                        // Only attachments changed after the last attachment sync are sent. For
                        // example, lastChanged 5000 is sent when the last attachment sync was
                        // 4000. Attachments whose file no longer exists on disk are skipped.
                        if ((att.lastChanged ?: 0L) > lastAttachSyncDate) {
                            att.filePath?.let { filePath ->
                                val file = File(filePath)
                                if (file.exists()) {
                                    att.globalId?.toLong()?.let { gId ->
                                        // Send attachments to cloud
                                        val remoteAtt = DavResource(httpClient.okHttpClient, (remoteFolder + "$gId").toHttpUrl())
                                        remoteAtt.put(file.asRequestBody("*/*".toMediaTypeOrNull()), null,false,
                                                AttachSyncDateCallback(this,lastAttachSyncDate))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sheets
        val allSheets = notesDb.sheetDao().getAll()
        for (sht in allSheets) {
            // Sheets are uploaded when their updated time is later than the sheet timestamp. A
            // sheet with null codedtext is skipped.
            if ((sht.updated ?: 0L) > lastSheetSyncDate) {
                sht.codedtext?.let {
                    // Write html content to the temporary file
                    val sheetFile = FileManager.createEmptyTempFile(context)
                    val writer = sheetFile.outputStream()
                    // The uploaded HTML carries the images as data URIs, while the local text
                    // keeps its "id:" references.
                    writer.write(restoreInlineImages(it).encodeToByteArray())
                    writer.flush()
                    writer.close()
                    // Send file to cloud
                    val remoteSheet = DavResource(httpClient.okHttpClient, "$serverUrl${sht.globalId}.html".toHttpUrl())
                    remoteSheet.put(sheetFile.readBytes().toRequestBody(contentType = "text/html".toMediaTypeOrNull()),
                            null,false, SheetSyncDateCallback(this,sheetFile,lastSheetSyncDate))
                }
            }
        }

        // do it in the end after all sheets!
        // Remote CSV
        DavResource(httpClient.okHttpClient, attachmentsUrl.toHttpUrl()).put(attachmentsFile.readBytes().
        toRequestBody(contentType = "text/csv".toMediaTypeOrNull()),null,false,
                ResponseDeleteCallbackA(allResponsesSuccess,attachmentsFile))

        DavResource(httpClient.okHttpClient, treesUrl.toHttpUrl()).put(treesFile.readBytes().
        toRequestBody(contentType = "text/csv".toMediaTypeOrNull()),null,false,
                ResponseDeleteCallbackB(allResponsesSuccess,treesFile))

        DavResource(httpClient.okHttpClient, notesUrl.toHttpUrl()).put(notesFile.readBytes().
        toRequestBody(contentType = "text/csv".toMediaTypeOrNull()),null,false,
                ResponseDeleteCallbackC(allResponsesSuccess,notesFile))

        DavResource(httpClient.okHttpClient, sheetsUrl.toHttpUrl()).put(sheetsFile.readBytes().
        toRequestBody(contentType = "text/csv".toMediaTypeOrNull()),null,false,
                CloudFileSyncCallback(allResponsesSuccess,this,sheetsFile,lastCloudFilesSyncDate))
    }

    /**
     * Downloads the file only when the remote LastChanged is newer or unreadable, using the same
     * rule as notes. The file is fetched by its global id and saved locally under the FileName
     * from the CSV. If no file comes back, no row or reference is written.
     */
    private suspend fun importAttachment(csvRecord: CSVRecord) {
        val lastChanged = csvRecord.get("LastChanged").getDateFromEPIMDateString("GMT")?.time ?: 0L
        val globalId = csvRecord.get(0).toLongOrNull() ?: return

        val attachmentEntity = epimDb.attachmentDao().getByGlobalId(globalId)
            ?: Attachment(globalId = globalId)
        // Skip records whose local copy is already up to date
        if ((attachmentEntity.lastChanged ?: 0L) < lastChanged || lastChanged <= 0L) {
            val objectGlobalId = csvRecord.get("idParent").toLongOrNull() ?: return
            val fileName = csvRecord.get("FileName")
            val result = downloadAttachment(fileName, globalId.toString())
            if (result.isSuccess) {
                val file = result.getOrNull()  ?: return

                attachmentEntity.apply {
                    filePath = file.path
                    this.fileName = fileName
                    this.lastChanged = lastChanged
                }
                val id = epimDb.attachmentDao().insert(attachmentEntity)
                attachmentEntity._id = id.toInt()

                linkAttachmentRef(attachmentEntity, objectGlobalId)
            }
        }
    }

    /**
     * A reference is created only when none exists for this attachment global id. An existing
     * reference is left unchanged, including its objectGlobalId.
     */
    private suspend fun linkAttachmentRef(attachmentEntity: Attachment, objectGlobalId: Long) {
        val globalId = attachmentEntity.globalId ?: return
        val id = attachmentEntity._id ?: return

        val existRef = epimDb.attachmentRefDao().getByAttachmentGlobalId(globalId)
        if (existRef == null) {
            val ref = AttachmentRef(
                attachmentGlobalId = globalId,
                attachmentId = id.toLong(),
                objectGlobalId = objectGlobalId
            )
            epimDb.attachmentRefDao().insert(ref)
        }
    }

    /**
     * New notes get the record's LastChanged as their creation time. The function returns the
     * saved note only when it was written. It returns null when the note is already up to date, or
     * when idTree is not numeric or names no local tree. In the latter case the changes made to
     * the entity are not saved.
     */
    private suspend fun importNote(csvRecord: CSVRecord): Note? {
        val lastChanged = csvRecord.get("LastChanged").getDateFromEPIMDateString("GMT")?.time ?: 0L
        val globalId = csvRecord.get(0).toLongOrNull() ?: return null

        val note = notesDb.noteDao().getByGlobalId(globalId) ?: Note(globalId = globalId, creation = lastChanged)
        // Skip records whose local copy is already up to date
        if ((note.updated ?: 0L) < lastChanged || lastChanged <= 0L) {
            note.updated = lastChanged
            note.title = csvRecord.get("Title")
            val treeGlobalId = csvRecord.get("idTree").toLongOrNull() ?: return null
            val tree = notesDb.treeDao().getByGlobalId(treeGlobalId) ?: return null
            val treeId = tree._id ?: return null
            note.treeId = treeId.toLong()
            val id = notesDb.noteDao().insert(note)
            note._id = id.toInt()
            return note
        }
        return null
    }

    /**
     * When the device is offline, it shows a toast and returns without calling the listener.
     * Otherwise it does all of its work on the IO dispatcher and calls the listener on the main
     * dispatcher.
     */
    fun tryUpdateData(syncCloudListener: ProcessListener) {
        if (!EPIMApplication.isDeviceOnline(context)) {
            Toast.makeText(context, R.string.no_access_to_internet, Toast.LENGTH_SHORT).show()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                syncCloudListener.onStart()
            }

            val treesUrl = "$PATH_FILES_RESOURCE${credentials.userName}/NoteTrees.csv"

            // All four CSVs are downloaded before any import. A failure on any of them calls
            // onFailure and stops the run before the database is changed.
            val treesResult = downloadIfModified(treesUrl)
            val treesException = treesResult.exceptionOrNull()
            if (treesException != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(treesException.message.toString())
                }
                return@launch
            }

            val bufferedReaderTrees: BufferedReader? = treesResult.getOrNull()

            val notesUrl = "$PATH_FILES_RESOURCE${credentials.userName}/Notes.csv"
            val notesResult = downloadIfModified(notesUrl)
            val notesException = notesResult.exceptionOrNull()
            if (notesException != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(notesException.message.toString())
                }
                return@launch
            }
            val bufferedReaderNotes: BufferedReader? = notesResult.getOrNull()

            val tabsUrl = "$PATH_FILES_RESOURCE${credentials.userName}/NoteTabs.csv"
            val tabsResult = downloadIfModified(tabsUrl)
            val tabsException = tabsResult.exceptionOrNull()
            if (tabsException != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(tabsException.message.toString())
                }
                return@launch
            }
            val bufferedReaderTabs: BufferedReader? = tabsResult.getOrNull()

            val attachmentsUrl = "$PATH_FILES_RESOURCE${credentials.userName}/NoteAttachments.csv"
            val attachmentsResult = downloadIfModified(attachmentsUrl)
            val attachmentsException = attachmentsResult.exceptionOrNull()
            if (attachmentsException != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(attachmentsException.message.toString())
                }
                return@launch
            }
            val bufferedReaderAttachments: BufferedReader? = attachmentsResult.getOrNull()

            // Trees, then notes, then sheets, then attachments, because each import looks up its
            // parent by global id. A null reader means the file is unchanged, and that import is
            // skipped.
            bufferedReaderTrees?.let {
                importTrees(it)
            }

            bufferedReaderNotes?.let {
                importNotes(it)
            }

            bufferedReaderTabs?.let {
                importSheets(it)
            }

            bufferedReaderAttachments?.let {
                importAttachments(it)
            }

            // The upload runs even when every reader was null, so local changes are still sent.
            sync()
            withContext(Dispatchers.Main) {
                syncCloudListener.onStop()
            }
        }
    }

    /**
     * The callbacks run on the main thread. onStart comes first, then onFailure when a download
     * fails, otherwise onStop after the upload.
     */
    interface ProcessListener {
        fun onFailure(message: String)
        fun onStart()
        fun onStop()
    }
}
