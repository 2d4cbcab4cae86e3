/*
 * Synchronises calendar task attachments with a WebDAV file store. The server keeps a
 * semicolon-delimited CSV index, one row per link, giving the attachment global ID, the parent
 * object global ID, the last-change time and the file name, and it stores each attachment file
 * under its global ID. tryUpdateData runs on an IO coroutine: it fetches the index, downloads and
 * links newer records, and drops local links the index no longer lists. It then purges queued
 * remote deletions, uploads changed files and uploads a rewritten index. The last-sync time in
 * shared preferences decides which index is read, which links are dropped and which files are
 * uploaded, and it moves forward only after every upload succeeds.
 */
package com.priralor.android.davsync

import android.content.Context

import at.bitfire.dav4jvm.DavResource

import com.priralor.android.calendar.database.DBCalendarHelper
import com.priralor.android.davsync.logger.Logger
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.toEPIMDateString
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.managers.FileManager

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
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
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord

class CalendarAttachmentsSyncManager @Inject constructor(
	val context: Context,
	val credentials: Credentials,
	val epimDB: EpimDB) : AutoCloseable
{
	companion object {
		const val FIELD_CSV_ATTACHMENTS_ID = "ID"
		const val FIELD_CSV_ATTACHMENTS_ID_PARENT = "idParent"
		const val FIELD_CSV_ATTACHMENTS_LAST_CHANGED = "LastChanged"
		const val FIELD_CSV_ATTACHMENTS_FILE_NAME = "FileName"

		/**
		 * Header order used when writing the index; the readers take the ID by column index 0, so
		 * it must stay first.
		 */
		val FIELDS_CSV_ATTACHMENTS = arrayOf(FIELD_CSV_ATTACHMENTS_ID, FIELD_CSV_ATTACHMENTS_ID_PARENT,
			FIELD_CSV_ATTACHMENTS_LAST_CHANGED, FIELD_CSV_ATTACHMENTS_FILE_NAME)

		/**
		 * Base of the per-user WebDAV file tree; the user name and a path are appended to it.
		 */
		const val PATH_FILES_RESOURCE = "https://cloud.sync.example/app/remote.php/dav/files/"

		@Suppress("PrivatePropertyName")
		private val PREFERENCES_KEY_LAST_SYNC_DATE_CALDAV_ATTACH = "cl_pref_key_last_sync_date_caldav_attach"

		/**
		 * Hashes the string as UTF-16LE with MD5 and turns the first 8 digest bytes into a Long,
		 * read little-endian; returns null only when MD5 is unavailable.
		 */
		fun getMd5Hash(s: String): Long? {
			var md: MessageDigest? = null
			try {
				md = MessageDigest.getInstance("MD5")
			} catch (e1: NoSuchAlgorithmException) {
				e1.printStackTrace()
			}

			// UTF-16 without the byte order mark, with the bytes of each char swapped
			val bytes = s.toByteArray(Charsets.UTF_16)
			// Charsets.UTF_16 encodes big-endian with a 2-byte mark, so "A" becomes FE FF 00 41;
			// the loop below drops the mark and swaps each pair, giving 41 00.
			val resultBytes = ByteArray(bytes.size - 2)
			var i = 2
			while (i < bytes.size) {
				resultBytes[i - 2] = bytes[i + 1]
				resultBytes[i - 1] = bytes[i]

				i += 2
			}

			md?.update(resultBytes)

			md?.run {
				val digest = digest()
				val md5Hash = digest.copyOfRange(0, 8)
				md5Hash.reverse()

				// Reversing makes digest byte 0 the least significant byte; toLong keeps all 64
				// bits, so a result with the top bit set comes out negative.
				return BigInteger(1, md5Hash).toLong()
			}

			return null
		}
	}

	// tryUpdateData calls these on the Main dispatcher: onStart first, then onFailure when the
	// fetch or the upload fails, otherwise onStop.
	interface ProcessListener {
		fun onStart()
		fun onFailure(message: String)
		fun onStop()
	}

	// Every DavResource in this class uses this client's okHttpClient.
	val httpClient = HttpClient.Builder(context, credentials)
		.build()

	private val preferences = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE)
	// Folder holding each uploaded attachment, named by its global ID.
	private val attachmentsUrl = "$PATH_FILES_RESOURCE${credentials.userName}/TaskAttachments/"

	// getAllSyncTasks here supplies the task global IDs that select attachment links when writing,
	// pruning and uploading.
	private var calendarHelper = DBCalendarHelper.getInstance(context)

	// Reads the index in the same format writeAttachmentsCsv writes: a header row, a ';' delimiter
	// and trimmed values.
	fun parseBufferedReaderToCSV(bufferedReader: BufferedReader) : CSVParser {
		return CSVParser(bufferedReader,
			CSVFormat.DEFAULT
				.withFirstRecordAsHeader()
				.withTrim()
				.withDelimiter(';'))
	}

	// Returns failure when the request fails or throws, unless the remote file does not exist.
	// The reader is null when the remote file is missing or not newer than the last sync.
	fun tryGetRemoteFileResource(resourcePath: String): Result<BufferedReader?> {
		var bufferedReader: BufferedReader? = null

		val davResource = DavResource(httpClient.okHttpClient, resourcePath.toHttpUrl())
		try {
			davResource.get("*&#47;*") { response ->
				if (response.isSuccessful) {
					// Example: last sync at 1000 and Last-Modified at 900 give a null reader and
					// no import. A missing header counts as 0, so it is never newer.
					val lastSyncDate = preferences.getLong(PREFERENCES_KEY_LAST_SYNC_DATE_CALDAV_ATTACH, 0)
					val lastModifiedRemote = response.headers.getDate("Last-Modified")?.time ?: 0
					if (lastModifiedRemote > lastSyncDate) {
						// The whole body is read into memory here, so the reader can still be used
						// after the callback returns.
						bufferedReader = BufferedReader(StringReader(response.body?.string()))
					}
				} else if (response.code != 404) {
					throw IOException("HTTP ${response.code}")
				}
			}
		} catch (ex: Exception) {
			return Result.failure(ex)
		}

		return Result.success(bufferedReader)
	}

	// Writes the current local links to a temp file as a CSV index; the caller uploads it and then
	// deletes it.
	private suspend fun writeAttachmentsCsv() : File {
		val tempFile = FileManager.createEmptyTempFile(context)
		// UTF-8 byte order mark
		val outputStream = FileOutputStream(tempFile).apply {
			// The mark is written straight to the stream before the writer wraps it, so it
			// precedes the header row.
			write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))
		}
		val osw = OutputStreamWriter(outputStream, Charsets.UTF_8)

		osw.use {
			CSVPrinter(it,
				CSVFormat.DEFAULT
				.withHeader(*FIELDS_CSV_ATTACHMENTS)
				.withDelimiter(';')).use { printer ->

				calendarHelper.getAllSyncTasks(0, 50, "_id")?.let { taskList ->
					val attachmentRefList = epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(taskList.map { it.globalId }.toLongArray())
					// One record per link; a link with no attachment ID, or whose attachment row
					// is missing, is skipped.
					attachmentRefList?.forEach { attachmentRef ->
						val attachmentId = attachmentRef.attachmentId ?: return@forEach
						val attachment = epimDB.attachmentDao().getById(attachmentId) ?: return@forEach

						// Values follow the header order; a null lastChanged is written as the GMT
						// string for epoch 0.
						printer.printRecord(attachment.globalId, attachmentRef.objectGlobalId,
							toEPIMDateString(Date(attachment.lastChanged ?: 0), "GMT"), attachment.fileName)
					}
				}

				printer.flush()
			}
		}

		return tempFile
	}

	// Returns at once. The import runs before the upload, so the uploaded index already reflects
	// downloaded and removed links.
	fun tryUpdateData(syncCloudListener: ProcessListener) {
		CoroutineScope(Dispatchers.IO).launch {
			withContext(Dispatchers.Main) {
				syncCloudListener.onStart()
			}
			val resultRemoteCsv = tryGetRemoteFileResource("$PATH_FILES_RESOURCE${credentials.userName}/TaskAttachments.csv")
			// A successful fetch with a null reader (index missing or not newer) skips the import
			// but still uploads.
			if (resultRemoteCsv.isSuccess) {
				resultRemoteCsv.getOrNull()?.let { bufferedReader ->
					//Import data
					importRemoteCsv(bufferedReader)
				}
			} else {
				val exMessage = resultRemoteCsv.exceptionOrNull()?.message ?: "unknown"
				withContext(Dispatchers.Main) {
					syncCloudListener.onFailure("Sync error: $exMessage")
				}
				return@launch
			}

			try {
				uploadChangedAttachments()
			} catch (ex: Exception) {
				withContext(Dispatchers.Main) {
					syncCloudListener.onFailure("Sync error: ${ex.message ?: "unknown"}")
				}
				return@launch
			}

			withContext(Dispatchers.Main) {
				syncCloudListener.onStop()
			}
		}
	}

	// Builds a map from parent object global ID to the attachment IDs the index lists for it,
	// importing each row that has a numeric ID and parent.
	private suspend fun importRemoteCsv(bufferedReader: BufferedReader) {
		val csvParser = parseBufferedReaderToCSV(bufferedReader)
		val remoteAttachmentRefMap = mutableMapOf<Long, MutableList<Long>>()

		for (record in csvParser.records) {
			val recordId = record.get(0).toLongOrNull() ?: continue
			val globalObjectIdParent = record.get(FIELD_CSV_ATTACHMENTS_ID_PARENT).toLongOrNull() ?: continue
			val recordIdList = remoteAttachmentRefMap[globalObjectIdParent] ?: mutableListOf()
			recordIdList.add(recordId)
			remoteAttachmentRefMap[globalObjectIdParent] = recordIdList

			importRecord(record)
		}

		val lastSyncTime = preferences.getLong(PREFERENCES_KEY_LAST_SYNC_DATE_CALDAV_ATTACH, 0)
		// On the first sync (stored time 0) nothing is removed, so attachments that were never
		// uploaded survive.
		if (lastSyncTime > 0) {
			val eventGlobalIds = calendarHelper.getAllSyncTasks(0, 50, "_id")?.map { it.globalId }?.toLongArray() ?: return
			epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(eventGlobalIds)?.let { attachmentRefList ->
				for (record in attachmentRefList) {
					// A local link stays if the remote CSV pairs the same parent object with
					// the same attachment global ID, or if its attachment changed after the last sync.
					val needRemoved = remoteAttachmentRefMap[record.objectGlobalId]?.contains(record.attachmentGlobalId) != true
					val localAttachment = record.attachmentId?.let { epimDB.attachmentDao().getById(it) }

					// Example: last sync 1000, link missing from the index; an attachment changed
					// at 800 is removed, one changed at 1200 is kept for upload. A missing
					// attachment row counts as 0 and is removed.
					if (needRemoved && (localAttachment?.lastChanged ?: 0) <= lastSyncTime) {
						removeAttachment(record)
					}
				}
			}
		}
	}

	private suspend fun importRecord(csvRecord: CSVRecord) {
		val remoteLastChangedString = csvRecord.get(FIELD_CSV_ATTACHMENTS_LAST_CHANGED)
		val remoteLastChangedDate = getDateFromEPIMDateString(remoteLastChangedString, "GMT")
		val remoteLastChanged = remoteLastChangedDate?.time ?: 0

		val globalId = csvRecord.get(0).toLongOrNull() ?: return
		val dbAttachmentRecord = epimDB.attachmentDao().getByGlobalId(globalId) ?: Attachment(globalId = globalId)
		// Example: local 500 and remote 700 downloads; local 700 and remote 700 skips. A new row
		// has a null time, read as 0, so any positive remote time downloads. An unparseable remote
		// time (0) always downloads.
		val needUpdate = (dbAttachmentRecord.lastChanged ?: 0) < remoteLastChanged || remoteLastChanged <= 0
		if (!needUpdate) return

		val globalObjectIdParent = csvRecord.get(FIELD_CSV_ATTACHMENTS_ID_PARENT).toLongOrNull() ?: return
		val attachmentName = csvRecord.get(FIELD_CSV_ATTACHMENTS_FILE_NAME)

		// The remote file is named by global ID but saved locally under the index's file name; a
		// failed or rejected download leaves the database unchanged.
		val attachmentFile = downloadAttachment(attachmentName, "$globalId").getOrNull() ?: return
		dbAttachmentRecord.filePath = attachmentFile.path
		dbAttachmentRecord.fileName = attachmentName
		dbAttachmentRecord.lastChanged = remoteLastChanged

		val attachmentId = epimDB.attachmentDao().insert(dbAttachmentRecord)
		// The returned row ID is stored back, because linkAttachmentToObject needs a local ID.
		dbAttachmentRecord._id = attachmentId.toInt()

		linkAttachmentToObject(dbAttachmentRecord, globalObjectIdParent)
	}

	private suspend fun linkAttachmentToObject(attachment: Attachment, globalId: Long) {
		val globalAttachmentId = attachment.globalId ?: return
		val localAttachmentId = attachment._id ?: return

		// Any existing link for this attachment global ID stops a new one, whichever object that
		// link points to.
		val isAlreadyLinked = epimDB.attachmentRefDao().getByAttachmentGlobalId(globalAttachmentId) != null
		if (isAlreadyLinked) return

		val attachmentRef = AttachmentRef(objectGlobalId = globalId, attachmentGlobalId = globalAttachmentId, attachmentId = localAttachmentId.toLong())
		epimDB.attachmentRefDao().insert(attachmentRef)
	}

	// name is the local file name and fileName the remote path segment. Returns success(null) for
	// a name outside the attachment directory, a non-success response or a short read; returns
	// failure when an exception is thrown.
	private fun downloadAttachment(name: String, fileName: String): Result<File?> {
		var attachment: File? = null
		val attachmentDirectory = getAttachmentDirectory()
		val targetFile = File(attachmentDirectory, name)
		// The canonical-path check rejects names such as "../x" that resolve outside the
		// directory.
		if (!isInsideDirectory(attachmentDirectory, targetFile)) {
			Logger.log.warning("Attachment name points outside the attachment directory")
			return Result.success(null)
		}
		val downloadURL = "$PATH_FILES_RESOURCE${credentials.userName}/TaskAttachments/$fileName"

		val davResource = DavResource(
			httpClient.okHttpClient,
			downloadURL.toHttpUrl())

		try {

			davResource.get("*&#47;*") { response ->
				if (response.isSuccessful) {
					attachment = targetFile
					val bufferedInputStream = BufferedInputStream(response.body?.byteStream())
					val fileOutputStream = FileOutputStream(attachment)

					var total: Long = 0
					var responseLength: Long = 0

					try {
						val contentLength = response.header("X-Upload-Content-Length")
						// A missing header falls back to the body's own length, -1 when that is
						// unknown too. The file is kept only when the bytes read equal a known length.
						responseLength = if (!contentLength.isNullOrEmpty()) contentLength.toLong() else response.body?.contentLength() ?: -1

						val buffer = ByteArray(4096)
						var numBytesRead = 0
						while ((bufferedInputStream.read(buffer).also { numBytesRead = it }) != -1) {
							fileOutputStream.write(buffer, 0, numBytesRead)
							total += numBytesRead
						}
					} catch (e: Throwable) {
						fileOutputStream.close()
						bufferedInputStream.close()

						if (attachment?.exists() == true) {
							attachment?.delete()
						}
						throw e
					}

					fileOutputStream.close()
					bufferedInputStream.close()

					// drop incomplete downloads
					if (responseLength >= 0 && total != responseLength) {
						if (attachment?.exists() == true) {
							attachment?.delete()
						}
						attachment = null
					}
				} else {
					Logger.log.warning("Couldn't download external resource")
				}
			}

		} catch (ex: Exception) {
			return Result.failure(ex)
		}

		return Result.success(attachment)
	}

	private suspend fun uploadChangedAttachments() {
		// Queued remote deletions are sent before any upload.
		purgeMissingCloudFiles()

		val lastSyncTime = preferences.getLong(PREFERENCES_KEY_LAST_SYNC_DATE_CALDAV_ATTACH, 0)
		var resultSuccess = true

		calendarHelper.getAllSyncTasks(0, 50, "_id")?.let { taskList ->
			val attachmentRefList = epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(taskList.map { it.globalId }.toLongArray())
			attachmentRefList?.let { attachmentRefs ->
				val attachmentList = epimDB.attachmentDao().getAllByIdList(attachmentRefs.map { it.attachmentId ?: 0L }.toLongArray())
				attachmentList?.forEach inner@ { attachment ->
					val attachmentLastChanged = attachment.lastChanged ?: 0
					// Only attachments changed after the last sync and with an existing local file
					// are uploaded.
					if (attachmentLastChanged <= lastSyncTime) return@inner
					val uploadFile = File(attachment.filePath ?: return@inner)
					if (!uploadFile.exists()) return@inner

					// The remote name is the global ID, the same segment downloadAttachment
					// fetches.
					val filePath = attachment.globalId ?: return@inner
					DavResource(
						httpClient.okHttpClient,
						"$attachmentsUrl$filePath".toHttpUrl())
						.put(uploadFile.asRequestBody("*/*".toMediaTypeOrNull()), null, false) { responseUpload ->
							if (!responseUpload.isSuccessful) {
								// A failed upload does not stop the others, but it blocks the sync
								// time from moving forward, so the file's newer lastChanged makes
								// it upload again next run.
								resultSuccess = false
								return@put
							}
						}
				}
			}
		}

		// Written after the uploads, from the links present at this point.
		val csvFile = writeAttachmentsCsv()

		DavResource(httpClient.okHttpClient, "$PATH_FILES_RESOURCE${credentials.userName}/TaskAttachments.csv".toHttpUrl())
			.put(csvFile.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()),
				null, false) { response ->
				if (response.isSuccessful && resultSuccess) {
					// The server's Date header is used instead of the device clock, so later
					// checks compare server times with server times.
					val serverDateTime = (response.headers.getDate("date")?.time ?: 0)
					// The stored time only ever moves forward.
					if (lastSyncTime < serverDateTime) {
						val editor = preferences.edit()
						editor.putLong(PREFERENCES_KEY_LAST_SYNC_DATE_CALDAV_ATTACH, serverDateTime)
						editor.apply()
					}
				}

				// The temp file is deleted inside the callback, whatever the response.
				csvFile.delete()
			}
	}

	// A queued deletion record is dropped when the remote file is missing (non-success GET) or its
	// DELETE with the stored etag succeeds; if an exception is thrown, the record stays for the
	// next run.
	private suspend fun purgeMissingCloudFiles() {
		epimDB.deletedCloudFileDao().getAllByCloudObjectType(6)?.forEach { deletedCloudFile ->
			val cloudUid = deletedCloudFile.cloudUid ?: return@forEach
			val davResource = DavResource(
				httpClient.okHttpClient,
				"$attachmentsUrl$cloudUid".toHttpUrl())

			var deletePossible = false

			try {
				davResource.get("*&#47;*") { response ->
					if (response.isSuccessful) {
						davResource.delete(deletedCloudFile.cloudEtag) { responseDelete ->
							if (responseDelete.isSuccessful) {
								deletePossible = true
							}
						}
					} else {
						deletePossible = true
					}
				}
			} catch (ex: Exception) {
				// something wrong
			}

			if (deletePossible) {
				epimDB.deletedCloudFileDao().delete(deletedCloudFile)
			}
		}
	}

	// Removes the link, the attachment row and the local file, then queues the global ID for
	// remote deletion.
	private suspend fun removeAttachment(attachmentRef: AttachmentRef) {
		epimDB.attachmentRefDao().delete(attachmentRef)

		// A link with a null attachment ID is looked up as ID 0.
		val attachment = epimDB.attachmentDao().getById(attachmentRef.attachmentId ?: 0) ?: return
		epimDB.attachmentDao().delete(attachment)

		val attachmentFile = attachment.filePath?.let { File(it) }
		attachmentFile?.delete()
		recordDeletedAttachment(attachment)
	}

	private suspend fun recordDeletedAttachment(attachment: Attachment) {
		val globalId = attachment.globalId ?: return

		// At most one queue entry per global ID.
		val existedCloudFile = epimDB.deletedCloudFileDao().getByAttachmentGlobalId(globalId.toString())
		if (existedCloudFile == null) {
			val newDeletedAttachmentRecord =
				DeletedCloudFile(cloudUid = globalId.toString(), cloudFilename = attachment.fileName, cloudObjectType = 6L)
			epimDB.deletedCloudFileDao().insert(newDeletedAttachmentRecord)
		}
	}

	private fun isInsideDirectory(directory: File, file: File): Boolean {
		val directoryPath = directory.canonicalPath
		val filePath = file.canonicalPath
		// The separator suffix rejects a sibling such as ".AttachmentX" and also the directory
		// itself.
		return filePath.startsWith(directoryPath + File.separator)
	}

	internal fun getAttachmentDirectory(): File {
		// Created on demand under FileManager's path; downloaded attachments are written here.
		val directory = File(FileManager.getAbsolutePath(context, false), ".Attachment")

		if (!directory.exists()) {
			directory.mkdirs()
		}

		return directory
	}

	override fun close() {
	}
}
