package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.managers.FileManager
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class NotesSyncManager(private val notesDb: NotesDB,
                       private val epimDb: EpimDB,
                       private val httpClient: HttpClient,
                       private val credentials: Credentials,
                       private val context: Context,
                       private val serverUrl: String,
                       private val remoteFolder: String,
                       private val preferences: SharedPreferences) {

    companion object {
        val FIELDS_CSV_TREE = arrayOf("ID", "LastChanged", "Name", "Color", "IsPrivate", "ReadOnly")
        val FIELDS_CSV_NOTE = arrayOf("ID", "idParent", "LastChanged", "Title", "IsPrivate", "IconIndex", "idTree",
                "Expanded", "Index", "ReadOnly", "Tags")
        val FIELDS_CSV_SHEET = arrayOf("ID", "idNote", "LastChanged", "Name", "IsPrivate", "Color", "Index", "ReadOnly")
        val FIELDS_CSV_ATTACHMENTS = arrayOf("ID", "idParent", "LastChanged", "FileName")
    }

    /**
     * One instance goes with every attachment PUT. Every success writes the same lastSyncDate, so
     * the order of completion does not matter.
     */
    class AttachSyncDateCallback(private val parent: NotesSyncManager,
            private val lastSyncDate: Long) : OkHttpCallback {
        override fun onCompleted(response: Response) {
            if (response.isSuccessful) {
                with(parent.preferences.edit()) {
                    putLong("nt_pref_key_last_sync_date_attach", lastSyncDate)
                    commit()
                } //commit synchronously
            }
        }

        override fun onError(httpCode: Int, message: String?) {
            Logger.logError("NtAttachSyncDateCallback: $httpCode")
        }
    }

    class SheetSyncDateCallback(private val parent: NotesSyncManager,
                                private val tmpFile: File,
                                private val lastSyncDate: Long) : OkHttpCallback {
        /**
         * The temp HTML file is deleted on every outcome, because nothing else removes it once its
         * bytes have been read.
         */
        override fun onCompleted(response: Response) {
            if (response.isSuccessful) {
                with(parent.preferences.edit()) {
                    putLong("nt_pref_key_last_sync_date_sheet", lastSyncDate)
                    commit()
                } //commit synchronously
            }
            tmpFile.delete()
        }

        override fun onError(httpCode: Int, message: String?) {
            Logger.logError("NtSheetSyncDateCallback: $httpCode")
            tmpFile.delete()
        }
    }

    /**
     * Completion of the NoteTabs.csv upload, which sync() issues last. It reads the shared flag
     * only when its own response arrives, so it sees failures only from callbacks that have
     * already run by then.
     */
    class CloudFileSyncCallback(private val allResponsesSuccess: Ref.BooleanRef,
            private val parent: NotesSyncManager,
            private val tmpFile: File,
            private val lastSyncDate: Long) : OkHttpCallback {
        override fun onCompleted(response: Response) {
            // Once any upload has cleared the flag, the cloud-files date is not saved and no purge
            // runs.
            if (!response.isSuccessful || !allResponsesSuccess.element) {
                allResponsesSuccess.element = false
                tmpFile.delete()
            } else { // if all responses succeeded then delete local file, save date and delete the file on cloud
                with(parent.preferences.edit()) {
                    putLong("nt_pref_key_last_sync_date_cloud_files", lastSyncDate)
                    commit()
                }
                tmpFile.delete()
                // runBlocking holds the callback's thread until the purge finishes, because a
                // non-suspending callback cannot await the suspend call.
                runBlocking { parent.purgeDeletedCloudFiles() }
            }
        }

        override fun onError(httpCode: Int, message: String?) {
            Logger.logError("NtResponseDeleteCallbackC: $httpCode")
            allResponsesSuccess.element = false
            tmpFile.delete()
        }
    }

    /**
     * A, B and C differ only in their log tag. Each clears the shared flag on failure and always
     * deletes its own temp CSV.
     */
    class ResponseDeleteCallbackA(private val allResponsesSuccess: Ref.BooleanRef,
                                 private val tmpFile: File) : OkHttpCallback {
        override fun onCompleted(response: Response) {
            if (!response.isSuccessful) {
                allResponsesSuccess.element = false
            }
            tmpFile.delete()
        }

        override fun onError(httpCode: Int, message: String?) {
            Logger.logError("NtResponseDeleteCallbackA: $httpCode")
            allResponsesSuccess.element = false
            tmpFile.delete()
        }
    }

    class ResponseDeleteCallbackB(private val allResponsesSuccess: Ref.BooleanRef,
                                 private val tmpFile: File) : OkHttpCallback {
        override fun onCompleted(response: Response) {
            if (!response.isSuccessful) {
                allResponsesSuccess.element = false
            }
            tmpFile.delete()
        }

        override fun onError(httpCode: Int, message: String?) {
            Logger.logError("NtResponseDeleteCallbackB: $httpCode")
            allResponsesSuccess.element = false
            tmpFile.delete()
        }
    }

    class ResponseDeleteCallbackC(private val allResponsesSuccess: Ref.BooleanRef,
                                 private val tmpFile: File) : OkHttpCallback {
        override fun onCompleted(response: Response) {
            if (!response.isSuccessful) {
                allResponsesSuccess.element = false
            }
            tmpFile.delete()
        }

        override fun onError(httpCode: Int, message: String?) {
            Logger.logError("NtResponseDeleteCallbackC: $httpCode")
            allResponsesSuccess.element = false
            tmpFile.delete()
        }
    }

    // Uploads changed attachments and sheets, then the CSV exports
    private suspend fun sync() {

        // Purges once before uploading, and again from CloudFileSyncCallback after a fully
        // successful run.
        purgeDeletedCloudFiles()

        // All three dates default to 0 when unset, so on a first sync every item with a positive
        // change time is uploaded.
        val lastCloudFilesSyncDate = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0L)
        val lastAttachSyncDate = preferences.getLong("nt_pref_key_last_sync_date_attach", 0L)
        val lastSheetSyncDate = preferences.getLong("nt_pref_key_last_sync_date_sheet", 0L)

        // files and urls to export
        val attachmentsFile = writeAttachmentsCsv()
        val attachmentsUrl = "https://cloud.example/sync/remote.php/dav/files/${credentials.userName}/NoteAttachments.csv"

        val treesFile = createTreesCsv()
        val treesUrl = "https://cloud.example/sync/remote.php/dav/files/${credentials.userName}/NoteTrees.csv"

        val notesFile = exportNotesCsv()
        val notesUrl = "https://cloud.example/sync/remote.php/dav/files/${credentials.userName}/Notes.csv"

        val sheetsFile = createSheetsCsv()
        val sheetsUrl = "https://cloud.example/sync/remote.php/dav/files/${credentials.userName}/NoteTabs.csv"

        // A single shared flag for the four CSV callbacks. Any of them can clear it, and none sets
        // it back to true.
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
                        // A null lastChanged counts as 0, so such an attachment is skipped
                        // whenever the stored date is 0 or later.
                        if ((att.lastChanged ?: 0L) > lastAttachSyncDate) {
                            att.filePath?.let { file ->
                                val fFile = File(file)
                                if (fFile.exists()) {
                                    att.globalId?.toLong()?.let { gId ->
                                        // Send attachments to cloud
                                        val remoteAtt = DavResource(httpClient.okHttpClient, (remoteFolder + "$gId").toHttpUrl())
                                        remoteAtt.put(fFile.asRequestBody("*/*".toMediaTypeOrNull()), null,false,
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
            // A null updated counts as 0, the same rule used for attachments.
            if ((sht.updated ?: 0L) > lastSheetSyncDate) {
                sht.codedtext?.let {
                    // Write html content to the temporary file
                    val sheetFile = FileManager.createEmptyTempFile(context)
                    val writer = sheetFile.outputStream()
                    // The text is written as UTF-8 after restoreInlineImages has run, so the
                    // uploaded HTML is the restored version, not codedtext as stored.
                    writer.write(restoreInlineImages(it).encodeToByteArray())
                    writer.flush()
                    writer.close()
                    // Send file to cloud
                    val remoteSheet = DavResource(httpClient.okHttpClient, "$serverUrl${sht.globalId}.html".toHttpUrl())
                    // The whole file is read into memory for the request body. The callback
                    // deletes the temp file after the request ends.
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
}
