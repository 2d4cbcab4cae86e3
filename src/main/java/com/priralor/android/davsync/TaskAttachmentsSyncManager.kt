package com.priralor.android.davsync

import android.content.Context
import android.provider.BaseColumns

import at.bitfire.dav4jvm.DavResource

import com.priralor.android.davsync.logger.Logger
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.toEPIMDateString
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.managers.FileManager
import com.priralor.android.todo.database.DBTasksHelper

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.StringReader
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord

class TaskAttachmentsSyncManager @Inject constructor(
        val context: Context,
        val credentials: Credentials,
        val httpClient: HttpClient,
        val epimDB: EpimDB): AutoCloseable {
    /**
     * Holds td_pref_key_last_sync_date_caldav_attach, which tryGetRemoteFileResource,
     * syncAttachmentRecords and syncCalDavData read and only syncCalDavData writes; a missing
     * value reads as 0.
     */
    internal val prefs = context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE)
    private val attachmentsBaseUrl = PATH_FILES_RESOURCE + "${credentials.userName}/ToDoAttachments/"

    private val dbTasksHelper = DBTasksHelper.getInstance(context)

    /**
     * tryUpdateData calls these on the main dispatcher: onStart first, onFailure when a step
     * fails, and onStop both at the normal end and in each of its two failure branches.
     */
    interface ProcessListener {
        fun onStart()
        fun onStop()
        fun onFailure(message: String)
    }

    /**
     * Queues the server copy of a removed attachment for deleteRemoteFiles, which reads type 7
     * records back. Nothing is queued without a global id, and a second call for the same global
     * id adds no duplicate row.
     */
    private suspend fun markDeletedCloudFile(attachment: Attachment) {
        attachment.globalId?.let {
            val deletedCloudFileDao = epimDB.deletedCloudFileDao()
            if (deletedCloudFileDao.getByAttachmentGlobalId(it.toString()) == null) {
                deletedCloudFileDao.insert(DeletedCloudFile(
                    cloudFilename = attachment.fileName,
                    cloudObjectType = 7L,
                    cloudUid = it.toString()
                ))
            }
        }
    }

    /**
     * Push phase: replays queued remote deletions, uploads each attachment of the sync tasks
     * changed after the last sync, then uploads the full index. The sync date advances only when
     * no file PUT reported failure and the index PUT succeeded, so a failed run retries everything
     * changed since the old date.
     */
    private suspend fun syncCalDavData() {
        deleteRemoteFiles()

        val lastSyncDate = prefs.getLong("td_pref_key_last_sync_date_caldav_attach", 0)
        var allFilesUploaded = true
        // A null task list skips the file uploads, but the index is still exported and uploaded.
        val tasks = dbTasksHelper.getAllSyncTasks(null, 0, 50, BaseColumns._ID)
        if (tasks != null) {
            val tasksGlobalId = tasks.map { task -> task.globalId }.toLongArray()
            epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(tasksGlobalId)?.let { refs ->
                epimDB.attachmentDao().getAllByIdList(refs.map { it.attachmentId ?: 0 }.toLongArray())?.forEach { attachment ->
                    if ((attachment.lastChanged ?: 0) > lastSyncDate) {
                        // Only attachments with a path to an existing file and a global id are
                        // sent; a missing file is skipped without clearing allFilesUploaded.
                        attachment.filePath?.let { filePath ->
                            val file = File(filePath)
                            if (file.exists()) {
                                // upload
                                attachment.globalId?.let{ globalId ->
                                    DavResource(httpClient.okHttpClient, "${attachmentsBaseUrl}${globalId}".toHttpUrl())
                                            .put(file.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false) {
                                                // One failed file PUT keeps the stored sync date
                                                // unchanged, so this attachment stays newer than it
                                                // and is sent again next run.
                                                if (!it.isSuccessful) {
                                                    allFilesUploaded = false
                                                }
                                            }
                                }
                            }
                        }
                    }
                }
            }
        }
        // now upload csv
        val file = exportAttachmentsCsv()
        try {
            // The index PUT happens even after a failed file upload; it targets the same URL
            // tryUpdateData reads from.
            DavResource(httpClient.okHttpClient, "$PATH_FILES_RESOURCE${credentials.userName}/ToDoAttachments.csv".toHttpUrl())
                    .put(file.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false) {
                        if (it.isSuccessful && allFilesUploaded) {
                            // The server's Date header is stored, not the device clock. Example:
                            // stored 1000 and response Date 2000 stores 2000; a missing Date gives
                            // 0, which never exceeds the stored value, so nothing is written.
                            val lastResponseSyncDate = it.headers.getDate("date")?.time ?: 0
                            val editor = prefs.edit()
                            if (lastSyncDate < lastResponseSyncDate) {
                                editor.putLong("td_pref_key_last_sync_date_caldav_attach", lastResponseSyncDate)
                                editor.apply()
                            }
                        }
                    }
        } finally {
            // The temp file from exportAttachmentsCsv is owned here and deleted even when the PUT
            // throws.
            file.delete()
        }
    }

    /**
     * Writes the index for every attachment ref of the sync tasks into a new temp file and returns
     * it; the caller must delete it. Columns follow FIELDS_CSV_ATTACHMENTS with ';' as delimiter,
     * matching parseBufferedReaderToCSV.
     */
    private suspend fun exportAttachmentsCsv(): File {
        val cacheFile = FileManager.createEmptyTempFile(context)
        val fileOutputStream = FileOutputStream(cacheFile)
        // UTF-8 byte order mark, written ahead of the header row.
        fileOutputStream.write( byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte() ))
        // Closing this writer also closes fileOutputStream.
        fileOutputStream.writer(Charsets.UTF_8).use { writer ->
            CSVPrinter(writer,
                CSVFormat.DEFAULT.withHeader(*FIELDS_CSV_ATTACHMENTS).withDelimiter(';')).use { printer ->
                val tasks = dbTasksHelper.getAllSyncTasks(null, 0, 50, BaseColumns._ID)
                if (tasks != null) {
                    val tasksGlobalId = tasks.map { task -> task.globalId }.toLongArray()
                    val services = epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(tasksGlobalId)
                    // Rows come one per ref whose attachment row still exists, so an attachment
                    // referenced by two refs gets two rows.
                    services?.forEach { attachmentRef ->
                        attachmentRef.attachmentId?.let {
                            val attachment = epimDB.attachmentDao().getById(it)
                            if (attachment != null) {
                                // Example row: 42;9;<LastChanged in GMT>;photo.jpg, where 9 is the
                                // parent task's global id and an unset lastChanged is written as
                                // time 0.
                                printer.printRecord(
                                    attachment.globalId,
                                    attachmentRef.objectGlobalId,
                                    Date(attachment.lastChanged ?: 0).toEPIMDateString("GMT"),
                                    attachment.fileName
                                )
                            }
                        }
                    }
                }
                printer.flush()
            }
        }
        return cacheFile
    }

    /**
     * Import phase: adds or refreshes an attachment for each remote row with a numeric ID and
     * idParent. Then, unless this is the first sync, it removes local refs that the remote index
     * no longer lists.
     */
    private suspend fun syncAttachmentRecords(reader: BufferedReader) {
        // Maps each parent task global id to the attachment global ids the remote index lists
        // under it.
        val attachmentRefMap = HashMap<Long, MutableList<Long>>()
        val parser = parseBufferedReaderToCSV(reader)
        parser.records.forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id != null) {
                val objectId = csvRecord[FIELD_CSV_ATTACHMENTS_ID_PARENT].toLongOrNull()
                if (objectId != null) {
                    attachmentRefMap.getOrPut(objectId) {
                        mutableListOf()
                    }.add(id)
                    // A failed download leaves that row's local data untouched, but its id still
                    // counts as listed below.
                    syncAttachmentRecord(csvRecord)
                }
            }
        }
        // checking if we have all attachments
        val lastSyncDate = prefs.getLong("td_pref_key_last_sync_date_caldav_attach", 0)
        // With no stored sync date nothing is removed, so local attachments the server has never
        // seen survive the first run.
        if (lastSyncDate <= 0) {
            // first sync attachments. We get all attachments
            return
        }

        // With no sync tasks there is nothing to compare, so the method ends.
        val tasksGlobalId = dbTasksHelper.getAllSyncTasks(null, 0, 50, BaseColumns._ID)?.map { task -> task.globalId }?.toLongArray() ?: return
        epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(tasksGlobalId)?.forEach { attachmentRef ->
            // Attachments changed after the last sync are not uploaded yet, so they are kept.
            val localAttachment = epimDB.attachmentDao().getById(attachmentRef.attachmentId ?: 0)
            if ((localAttachment?.lastChanged ?: 0) > lastSyncDate) {
                return@forEach
            }
            // Example: the index gives {5: [11, 12]}. A local ref with parent 5 and attachment 13
            // is removed, as is any ref whose parent is absent from the map, while parent 5 with
            // attachment 11 stays.
            if (attachmentRefMap.containsKey(attachmentRef.objectGlobalId)) {
                attachmentRefMap[attachmentRef.objectGlobalId]?.let {
                    if (!it.contains(attachmentRef.attachmentGlobalId)) {
                        removeAttachmentRef(attachmentRef)
                    }
                } ?: removeAttachmentRef(attachmentRef)
            } else {
                removeAttachmentRef(attachmentRef)
            }
        }

    }

    /**
     * Deletes the ref, then the attachment row it points to and that row's local file. It also
     * queues the server copy, so deleteRemoteFiles removes it remotely in the push phase.
     */
    private suspend fun removeAttachmentRef(attachmentRef: AttachmentRef) {
        epimDB.attachmentRefDao().delete(attachmentRef)
        val attDao = epimDB.attachmentDao()
        attDao.getById(attachmentRef.attachmentId?: 0)?.also {
            attDao.delete(it)
            (it.filePath)?.let{ filePath->
                File(filePath).delete()
            }
            markDeletedCloudFile(it)
        }
    }

    /**
     * Compares canonical paths, so '..' segments and symbolic links are resolved first. The added
     * separator stops a sibling prefix from matching: /x/.Attachment2/a is not inside
     * /x/.Attachment. An IOException counts as outside.
     */
    private fun isInsideDirectory(directory: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * Saves the remote file cloudFileName under the attachments directory as fileName. Both
     * returns give a success, whose value is null when the name leaves the directory, the request
     * throws or is unsuccessful, or the byte count falls short.
     */
    private fun downloadAttachment(fileName: String, cloudFileName: String): Result<File?> {
        var resultFile: File? = null
        val targetDirectory = attachmentsDirectory()
        val targetFile = File(targetDirectory, fileName)
        // Names such as ../x are refused before any request is made.
        if (!isInsideDirectory(targetDirectory, targetFile)) {
            Logger.log.warning("Attachment file name outside of attachments directory")
            return Result.success(null)
        }
        val davResource = DavResource(httpClient.okHttpClient, "${attachmentsBaseUrl}${cloudFileName}".toHttpUrl())
        try {
            davResource.get("*&#47;*") {response ->
                if (response.isSuccessful) {
                    resultFile = targetFile
                    val responseBody = BufferedInputStream(response.body?.byteStream())
                    // An existing file of the same name is overwritten from here on.
                    val output = FileOutputStream(resultFile)
                    var total: Long = 0
                    var contentLength = 0L
                    try {
                        // A non-numeric header makes toLong throw; the catch below removes the
                        // partial file, and the outer catch turns that into a null result.
                        contentLength = response.header("X-Upload-Content-Length")?.let {
                            return@let if (it.isNotEmpty()) {
                                it.toLong()
                            }
                            else
                                response.body?.contentLength() ?: -1
                        }?:(response.body?.contentLength() ?: -1)
                        val data = ByteArray(4096)
                        var count: Int
                        while ( (responseBody.read(data).also { count = it }) != -1 ) {
                            output.write(data, 0, count)
                            total += count.toLong()
                        }
                    }
                    catch (e: Throwable) {
                        // Streams are closed and the partly written file deleted before
                        // rethrowing.
                        output.close()
                        responseBody.close()
                        resultFile.apply {
                            if (this?.exists()==true) {
                                this.delete()
                            }
                        }
                        resultFile = null
                        throw e
                    }
                    // The download is kept only when the byte count equals X-Upload-Content-Length
                    // exactly. A missing or empty header falls back to the body's own length, -1
                    // (kept) when that is unknown too.
                    val isComplete = contentLength < 0 || total == contentLength
                    output.close()
                    responseBody.close()
                    // an incomplete download is removed
                    if (!isComplete) {
                        resultFile.apply {
                            if (this?.exists()==true) {
                                this.delete()
                            }
                        }
                        resultFile = null
                    }
                }
                else {
                    Logger.log.warning("Couldn't download external resource")
                }
            }
        } catch (e: Exception) {
            // request failures leave the result empty
        }
        return Result.success(resultFile)
    }

    /**
     * Imports one index row. The file is downloaded and the Attachment row written only when the
     * remote LastChanged is newer than the local one; the ref to idParent is then linked.
     */
    private suspend fun syncAttachmentRecord(csvRecord: CSVRecord) {
        val lastChanged = getDateFromEPIMDateString(csvRecord[FIELD_CSV_ATTACHMENTS_LAST_CHANGED], "GMT")?.time ?: 0
        val globalId = csvRecord[0].toLongOrNull()
        if (globalId == null) {
            return
        }
        val attachment = epimDB.attachmentDao().getByGlobalId(globalId)
                ?: Attachment(globalId = globalId)
        // Example: local 1000 and remote 900 skips, while local 900 and remote 1000 downloads. An
        // unparsable remote date gives 0, so such a row is downloaded again on each run.
        if ((attachment.lastChanged ?: 0) >= lastChanged && lastChanged > 0) {
            // don't need update
            return
        }

        val objectId = csvRecord[FIELD_CSV_ATTACHMENTS_ID_PARENT].toLongOrNull()
        if (objectId == null) {
            return
        }
        val fileName = csvRecord[FIELD_CSV_ATTACHMENTS_FILE_NAME]
        // A null file returns before any database write, so a failed download leaves an existing
        // attachment with its old path and date.
        downloadAttachment(fileName, globalId.toString()).getOrNull()?.also { file ->
            attachment.filePath = file.path
            attachment.fileName = fileName
            attachment.lastChanged = lastChanged
        } ?: run {
            return
        }
        // The returned row id is copied into _id so linkAttachmentRef has a local id to store.
        epimDB.attachmentDao().insert(attachment).also {
            attachment._id = it.toInt()
        }
        linkAttachmentRef(attachment, objectId)
    }

    /**
     * Adds a ref from the attachment to its parent task unless one already exists for this
     * attachment global id; an existing ref keeps its old parent even if idParent differs. Needs
     * both globalId and _id.
     */
    private suspend fun linkAttachmentRef(attachment: Attachment, objectId: Long) {
        attachment.globalId?.let { globalId ->
            attachment._id?.let { id ->
                val attachmentRefDao = epimDB.attachmentRefDao()
                if (attachmentRefDao.getByAttachmentGlobalId(globalId) != null) {
                    return
                }
                attachmentRefDao.insert(AttachmentRef(
                    attachmentGlobalId = globalId,
                    attachmentId = id.toLong(),
                    objectGlobalId = objectId
                ))
            }
        }
    }

    /**
     * Replays queued deletions of type 7: each server copy is fetched, then deleted with the
     * stored ETag. The queue row is dropped when the DELETE succeeds or the GET is unsuccessful; a
     * thrown request error keeps it for the next run.
     */
    private suspend fun deleteRemoteFiles() {
        epimDB.deletedCloudFileDao().getAllByCloudObjectType(7)?.forEach { deletedCloudFile ->
            deletedCloudFile.cloudUid?.also { cloudUid ->
                val davResource = DavResource(httpClient.okHttpClient, "${attachmentsBaseUrl}${cloudUid}".toHttpUrl())
                var isDeleted = false
                try {
                    davResource.get("*&#47;*") {response ->
                        if (response.isSuccessful) {
                            davResource.delete(deletedCloudFile.cloudEtag) {
                                if (it.isSuccessful) {
                                    isDeleted = true
                                }
                            }
                        }
                        else {
                            // remove local info
                            isDeleted = true
                        }
                    }
                } catch (e: Exception) {
                    // request failures keep the local record for a later attempt
                }
                if (isDeleted) {
                    epimDB.deletedCloudFileDao().delete(deletedCloudFile)
                }
            }
        }
    }

    /**
     * Returns the resource only when its Last-Modified is later than the last sync. Example: last
     * sync 2000 and Last-Modified 1500 give success(null), and tryUpdateData then skips the
     * import. A missing Last-Modified counts as 0, and thrown request errors become a failure.
     */
    fun tryGetRemoteFileResource(resourcePath: String): Result<BufferedReader?> {
        var result: BufferedReader? = null
        val davResource = DavResource(httpClient.okHttpClient, resourcePath.toHttpUrl())
        try {
            davResource.get("*&#47;*") {response ->
                if (response.isSuccessful) {
                    val lastSyncDate = prefs.getLong("td_pref_key_last_sync_date_caldav_attach", 0)
                    val cloudModifiedAt = response.headers.getDate("Last-Modified")?.time ?: 0
                    if (cloudModifiedAt > lastSyncDate) {
                        // The whole body is read into memory as one string.
                        result = BufferedReader(StringReader(response.body?.string()))
                    }
                }
            }
        } catch (e: Exception) {
            // request failures are reported as a failed result
            return Result.failure(e)
        }
        return Result.success(result)
    }

    /**
     * The .Attachment folder under FileManager's path, created on first use; downloadAttachment
     * confines its files to it.
     */
    fun attachmentsDirectory(): File {
        val attachmentDirectory = File( FileManager.getAbsolutePath(context, false), ".Attachment")
        if (!attachmentDirectory.exists()) {
            attachmentDirectory.mkdirs()
        }
        return attachmentDirectory
    }

    /**
     * The header row is consumed as field names, values are trimmed, and ';' matches
     * exportAttachmentsCsv.
     */
    fun parseBufferedReaderToCSV(bufferedReader: BufferedReader): CSVParser {
        return CSVParser(bufferedReader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withTrim().withDelimiter(';'))
    }

    /**
     * Starts one run on the IO dispatcher and returns at once. The remote index is imported before
     * local data is pushed, so the exported index already includes the imported rows.
     */
    fun tryUpdateData(syncCloudListener: ProcessListener) {
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                syncCloudListener.onStart()
            }

            // This is the same URL syncCalDavData uploads the index to.
            val result = tryGetRemoteFileResource("https://cloud.essentialpim.com/epim/remote.php/dav/files/${credentials.userName}/ToDoAttachments.csv")
            // A fetch error ends the run before anything is pushed.
            result.exceptionOrNull()?.also {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure("Sync error: ${it.message ?: "unknown"}")
                    syncCloudListener.onStop()
                }
                return@launch
            }

            result.getOrNull()?.also {
                syncAttachmentRecords(it)
            }
            // Push-phase errors are reported through onFailure, and onStop still follows.
            try {
                syncCalDavData()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure("Sync error: ${e.message ?: "unknown"}")
                }
            }
            withContext(Dispatchers.Main) {
                syncCloudListener.onStop()
            }
        }
    }

    companion object {
        const val PATH_FILES_RESOURCE = "https://cloud.essentialpim.com/epim/remote.php/dav/files/"

        const val FIELD_CSV_ATTACHMENTS_ID = "ID"
        const val FIELD_CSV_ATTACHMENTS_ID_PARENT = "idParent"
        const val FIELD_CSV_ATTACHMENTS_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_ATTACHMENTS_FILE_NAME = "FileName"
        /**
         * Sets the CSV column order. ID must stay first, because rows read it by position 0 while
         * the other columns are read by name.
         */
        val FIELDS_CSV_ATTACHMENTS = arrayOf(
                FIELD_CSV_ATTACHMENTS_ID,
                FIELD_CSV_ATTACHMENTS_ID_PARENT,
                FIELD_CSV_ATTACHMENTS_LAST_CHANGED,
                FIELD_CSV_ATTACHMENTS_FILE_NAME
        )

        /**
         * Hashes the string's UTF-16 little-endian bytes, without a byte order mark, with MD5, and
         * returns the first 8 digest bytes read as a little-endian Long. Returns null when MD5 is
         * unavailable.
         */
        fun getMd5Hash(s: String): Long? {
            val md = try {
                MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
                null
            }
            // Java's UTF-16 encoder writes a big-endian byte order mark first; the loop drops
            // those two bytes and swaps each pair. Example: "A" encodes as FE FF 00 41 and becomes
            // 41 00.
            val byteArray = s.toByteArray(charset = Charsets.UTF_16)
            val extractedArray = ByteArray(byteArray.size - 2)
            for (i in 2 until byteArray.size step 2) {
                extractedArray[i - 2] = byteArray[i + 1]
                extractedArray[i - 1] = byteArray[i]
            }

            md?.update(extractedArray)
            return md?.let {
                // Reversing the 8 bytes and reading them unsigned puts the first digest byte
                // lowest; toLong keeps the 64-bit pattern, so the result can be negative.
                val arr = it.digest().copyOfRange(0, 8)
                arr.reverse()
                BigInteger(1, arr).toLong()
            }
        }
    }

    override fun close() {

    }
}
