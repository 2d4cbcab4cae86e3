package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences

import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.crypto.DAVSynCrypto
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.managers.FileManager

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.StringReader

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser

class PasswordSyncManager {
    private val passDB: PassDB
    private val epimDB: EpimDB

    private val httpClient: HttpClient

    val credentials: Credentials
    private val baseUrl: String

    private val preferences: SharedPreferences
    val context: Context

    companion object {
        val FIELDS_CSV_PASS = arrayOf(
            "ID", "LastChanged", "IsPrivate", "Fields", "ReadOnly", "Tags", "FieldsHTML", "IconIndex"
        )
    }

    /**
     * get online CSV file to string parser
     */
    private fun fetchCsv(resourcePath: String, decrypt: Boolean): Result<CSVParser?> {
        // toHttpUrl throws on a malformed URL, and this runs outside the try, so that error
        // reaches the caller.
        val uri = resourcePath.toHttpUrl()
        val httpClient = httpClient.okHttpClient
        val davResource = DavResource(httpClient, uri)
        var parser: CSVParser? = null
        try {
            davResource.get("*/*") {response ->
                if (response.isSuccessful) {
                    val lastSyncFiles = preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0L)
                    val lastModified = response.headers.getDate("Last-Modified")?.time ?: 0L
                    // Only a file modified after the last stored cloud-files sync is parsed. A
                    // missing Last-Modified header counts as 0, so such a file is never parsed and
                    // the parser stays null.
                    if (lastModified > lastSyncFiles) {
                        response.body?.let {
                            val reader = if (decrypt) {
                                val tmpFile = FileManager.createEmptyTempFile(context)
                                val inputStream = it.byteStream()
                                val fos = FileOutputStream(tmpFile)
                                DAVSynCrypto.decryptStream(inputStream, fos, credentials.password)

                                // The reader is opened before the temp file is deleted; on
                                // Android's Linux file system the open stream can still read the
                                // removed file.
                                InputStreamReader(FileInputStream(tmpFile), Charsets.UTF_8).buffered()
                                    .also { tmpFile.delete() }
                            }
                            else BufferedReader(StringReader(it.string()))

                            val csvFormat = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                                .withTrim().withDelimiter(';')
                            parser = CSVParser(reader, csvFormat)
                        }
                    }
                }
            }
        }
        catch (ignored: Exception) {

        }
        // Exceptions are swallowed, so the result is always success; a null parser covers failure,
        // an unchanged file and an empty body.
        return Result.success(parser)
    }

    private fun downloadFile(fileName: String, cloudFileName: String): Result<File?> {
        val uri = (baseUrl + cloudFileName).toHttpUrl()
        val httpClient = httpClient.okHttpClient
        val davResource = DavResource(httpClient, uri)

        var downloadFile: File? = null
        try {
            davResource.get("*/*") { response ->
                val body = response.body
                val mimeType = body?.contentType()
                // Only a body typed exactly application/octet-stream is saved; any other type,
                // including one with parameters, leaves the result null.
                if (body != null && mimeType.toString() == "application/octet-stream") {
                    val tmpFile = FileManager.createEmptyTempFile(context)
                    FileOutputStream(tmpFile).use { body.byteStream().copyTo(it) }
                    downloadFile = Utils.renameFileWithInitVector(context, tmpFile, fileName)
                }
            }
        } catch (ignored: Exception) { }

        return Result.success(downloadFile)
    }

    /**
     * Imports the attachment records of the CSV file and deletes local attachment refs
     * that are no longer listed for their parent object
     */
    private suspend fun syncAttachments(csvParser: CSVParser) {
        val attachments = mutableMapOf<Long, MutableList<Long>>()

        // records reads all remaining rows, so the parser is consumed here.
        for (csvRecord in csvParser.records) {
            // Rows without a numeric id or idParent are neither imported nor counted as listed.
            val globalAttachmentId = csvRecord[0].toLongOrNull() ?: continue
            val globalParentId = csvRecord.get("idParent").toLongOrNull() ?: continue

            val lastAttachments = attachments[globalParentId] ?: mutableListOf()
            lastAttachments.add(globalAttachmentId)
            attachments[globalParentId] = lastAttachments

            importAttachmentRecord(csvRecord)
        }

        // Stale refs are pruned only once a previous attachment sync date is stored, so a first
        // sync keeps all local refs.
        if (preferences.getLong("rp_pref_key_last_sync_date_attach", 0L) <= 0L)
            return

        val localAttachmentsRefs = epimDB.attachmentRefDao().getAll() ?: return
        // A ref is deleted when its parent is absent from the CSV or its attachment id is not
        // listed under that parent.
        for (attachmentRef in localAttachmentsRefs) {
            if (attachments.containsKey(attachmentRef.objectGlobalId)) {
                val idsArray = attachments[attachmentRef.objectGlobalId]
                if (idsArray == null || !idsArray.contains(attachmentRef.attachmentGlobalId))
                    deleteAttachmentRef(attachmentRef)
            }
            else
                deleteAttachmentRef(attachmentRef)
        }
    }
}
