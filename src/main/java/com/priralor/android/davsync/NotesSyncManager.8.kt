package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Note
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Sheet
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Tree
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.BufferedReader
import java.io.File
import java.io.StringReader
import kotlin.jvm.internal.Ref

class NotesSyncManager(private val context: Context) {

    private val notesDb: NotesDB

    private val epimDb: EpimDB

    private val httpClient: HttpClient

    private val credentials: Credentials

    private val remoteFolder: String

    internal val preferences: SharedPreferences

    companion object {

        val FIELDS_CSV_NOTE: Array<String>
            get() = noteHeaders

        val FIELDS_CSV_TREE: Array<String>
            get() = treeHeaders

        val FIELDS_CSV_SHEET: Array<String>
            get() = sheetHeaders

        private val ATTACHMENT_FIELDS_CSV = arrayOf("ID", "idParent", "LastChanged", "FileName")

        val FIELDS_CSV_ATTACHMENTS: Array<String>
            get() = ATTACHMENT_FIELDS_CSV
    }

    private suspend fun deleteNoteCascade(entityNote: Note) {
        notesDb.noteDao().delete(entityNote)
        // A note without an id is looked up as 0.
        val sheets = notesDb.sheetDao().getByNoteId(entityNote._id?.toLong() ?: 0L)
        sheets?.forEach { sheet ->
           deleteSheetCascade(sheet)
        }
    }

    private suspend fun deleteSheetCascade(entitySheet: Sheet) {
        notesDb.sheetDao().delete(entitySheet)
        deleteSheetMedia(entitySheet)
        // Record the sheet's cloud file so it is removed remotely on the next sync
        epimDb.deletedCloudFileDao().insert(
            DeletedCloudFile(
                fileName = "${entitySheet.globalId}.html",
                type = 4L,
                globalId = entitySheet.globalId.toString()
            )
        )
    }



    private suspend fun deleteTreeCascade(entityTree: Tree) {
        notesDb.treeDao().delete(entityTree)
        // Deleting a tree removes its notes, and through them their sheets and the sheets' cloud
        // files.
        val notes = notesDb.noteDao().getByTreeId(entityTree._id?.toLong() ?: 0L)
        notes?.forEach { note ->
            deleteNoteCascade(note)
        }
    }


    private fun downloadAttachment(fileName: String, cloudFileName: String): Result<File?> {

        val remoteUrlString =
            "https://cloud.notesync.example/app/remote.php/dav/files/${credentials.userName}/NoteAttachments/$cloudFileName"

        val httpUrl = remoteUrlString.toHttpUrl()

        val davResource = DavResource(httpClient.okHttpClient, httpUrl)

        val result: Ref.ObjectRef<File?> = Ref.ObjectRef<File?>()

        try {
            davResource.get("*&#47;*", DownloadResourceCallback(result, this@NotesSyncManager, fileName));
        } catch (e: Exception) {
        }
        // The Result is always success. A null file means nothing was downloaded.
        return Result.success(result.element)
    }

    private fun downloadIfModified(resourcePath: String): Result<BufferedReader?> {
        val httpUrl = resourcePath.toHttpUrl()
        val davResource = DavResource(httpClient.okHttpClient, httpUrl)
        var result: BufferedReader? = null
        try {
            davResource.get("*&#47;*") { response ->
                if (response.isSuccessful) {
                    val lastSyncTimestamp = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0)
                    val lastTime = response.headers.getDate("Last-Modified")?.time ?: 0L
                    // Only a body modified after the last cloud-files sync is returned. A response
                    // without Last-Modified counts as time 0, so it never passes this check.
                    if (lastTime>lastSyncTimestamp) result = BufferedReader(StringReader(response.body?.string()))
                }
            }
        } catch (e: Exception) {
        }
        // The Result is always success here. A null reader means the request failed or the file
        // has not changed since the last sync.
        return Result.success(result)
    }

    private suspend fun importAttachments(bufferedReader: BufferedReader) {

        val records = openCsvParser(bufferedReader).records
        val importedList = mutableMapOf<Long, MutableList<Long>>()

        for (csvRecord in records) {
            // Rows whose first column or idParent is not a number are neither imported nor
            // recorded. Their local references can then be pruned below.
            if (csvRecord.get(0).toLongOrNull()!=null && csvRecord.get("idParent").toLongOrNull()!=null) {
                // Groups attachment ids by parent id. For example, rows (5, parent 2) and (6,
                // parent 2) give {2: [5, 6]}.
                importedList.getOrPut(csvRecord.get("idParent").toLongOrNull()!!) { mutableListOf<Long>() }.add(csvRecord.get(0).toLong())
                importAttachment(csvRecord)
            }
        }
        val lastSyncTimestamp = preferences.getLong("nt_pref_key_last_sync_date_attach", 0)
        // After a previous sync, drop local references that are no longer listed remotely
        if (lastSyncTimestamp > 0) {
            // When no local references are returned, pruning is skipped.
            val localList = epimDb.attachmentRefDao().getAll() ?: return
            localList.forEach { attachmentRef ->
                val refIdList = importedList[attachmentRef.objectGlobalId]
                // Each local reference is kept only if its parent appears remotely with this
                // attachment id.
                if (refIdList == null || !refIdList.contains(attachmentRef.attachmentGlobalId)) deleteAttachmentRef(attachmentRef)
            }
        }
    }

}
