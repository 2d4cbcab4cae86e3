package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.toEPIMDateString
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Sheet
import com.priralor.android.essentialpim.managers.FileManager
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Date
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

class NotesSyncManager private constructor(
    context: Context,
    private val serverUrl: String,
    private val credentials: Credentials
) {

    /**
     * Keeps the application context so this manager never holds on to an Activity or other
     * short-lived context.
     */
    private val context: Context = context.applicationContext
    private val remoteFolder = "${Constants.EPIM_ROOT_DIR}/notes"
    private val preferences: SharedPreferences = this.context.getSharedPreferences("CloudAuth", Context.MODE_PRIVATE)
    private val httpClient: HttpClient = DesktopHttpClient(serverUrl, credentials)

    private val notesDb: NotesDB = NotesDBController.getInstance(context)!!
    private val epimDb: EpimDB = DatabaseConnector.getInstance(context).db

    companion object {
        private val noteHeaders = arrayOf("ID", "idParent", "LastChanged", "Title", "IsPrivate", "IconIndex", "idTree", "Expanded", "Index", "ReadOnly", "Tags")
        private val ATTACHMENT_FIELDS_CSV = arrayOf("ID", "idParent", "LastChanged", "FileName")

    }

    private suspend fun markAttachmentDeleted(entity: Attachment) {
        // Attachments without a globalId are not recorded as deleted.
        entity.globalId?.let { g ->
            val deletedCloudFileDao = epimDb.deletedCloudFileDao()
            val deletedAttach = deletedCloudFileDao.getByAttachmentGlobalId(g.toString())

            // A tombstone is inserted only once per attachment globalId, so repeated deletes add
            // no duplicate rows.
            if (deletedAttach == null) {
                epimDb.deletedCloudFileDao().insert(DeletedCloudFile(
                        cloudFilename = entity.fileName,
                        cloudObjectType = 8L,
                        cloudUid = g.toString()
                ))
            }
        }
    }

    private suspend fun deleteSheetMedia(entitySheet: Sheet) {
        entitySheet._id?.let {
            notesDb.mediaDao().getAllBySheetId(it.toInt())?.let { list ->
                list.forEach { media ->
                    media.filePath?.let { path ->
                        File(path).delete()
                    }
                }
                // The media rows are removed even when File.delete fails, since its result is not
                // checked.
                notesDb.mediaDao().delete(list)
            }
        }
    }

    private suspend fun writeAttachmentsCsv(): File {
        val fileCsv = FileManager.createEmptyTempFile(context)
        val attachmentsCsvStream = FileOutputStream(fileCsv)
        // The BOM bytes go onto the raw stream before the UTF-8 writer wraps it, so they come
        // first in the file and are not re-encoded.
        attachmentsCsvStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())) // UTF-8 BOM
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
        // Both streams are closed by use before the file is returned.
        return fileCsv
    }

}
