/*
 * Synchronizes contact attachments between the local databases and a WebDAV folder, using a
 * semicolon-separated CSV index on the server that maps each attachment file to its owning
 * contact. prepare() must run first: it sets the collection URL, the preferences and the lateinit
 * repositories that every other method uses. On download, loadAttachmentList() fills
 * cloudAttachments from the index, downloadAttachment() fetches each file into attachmentsStorage,
 * and linkDownloadedAttachment() stores it, ties it to its contact and adds it to presentRemotely.
 * deleteNotPresentRemotely() removes local attachments of live contacts that were not marked
 * present. postProcess() rewrites the CSV index from local data, and saveSyncState() records the
 * time that becomes lastSyncDate on the next prepare().
 */
package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.collection.LongSparseArray
import at.bitfire.dav4jvm.DavCollection
import at.bitfire.dav4jvm.DavResource
import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.exception.NotFoundException
import at.bitfire.dav4jvm.property.GetCTag
import at.bitfire.dav4jvm.property.GetETag
import at.bitfire.dav4jvm.property.ResourceType
import at.bitfire.dav4jvm.property.SupportedAddressData
import at.bitfire.dav4jvm.property.SupportedReportSet
import at.bitfire.dav4jvm.property.SyncToken
import com.priralor.android.contacts.database.DBContactsHelper
import com.priralor.android.contacts.database.repository.ContactRepository
import com.priralor.android.contacts.models.Contact
import com.priralor.android.contacts.specifications.ContactByLastChanged
import com.priralor.android.contacts.specifications.ContactDeleted
import com.priralor.android.davsync.logger.Logger
import com.priralor.android.davsync.model.CloudAttachment
import com.priralor.android.davsync.model.CloudObject
import com.priralor.android.davsync.model.SyncState
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository
import com.priralor.android.essentialpim.SQLiteRepository
import com.priralor.android.essentialpim.database.DBEpimHelper
import com.priralor.android.essentialpim.database.repository.AttachmentRepository
import com.priralor.android.essentialpim.models.Attachment
import com.priralor.android.essentialpim.models.AttachmentRef
import com.priralor.android.essentialpim.models.DeletedCloudFile
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId
import com.priralor.android.essentialpim.specifications.ObjectByCloudFileName
import com.priralor.android.essentialpim.specifications.ObjectByCloudFileNameMd5
import com.opencsv.CSVParserBuilder
import com.opencsv.CSVReaderBuilder
import com.opencsv.CSVWriter
import com.opencsv.exceptions.CsvValidationException
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The type arguments bind the generic sync engine to Attachment as the local object and
 * DavCollection as the remote collection; several overrides below silently ignore CloudObject
 * arguments that are not Attachment.
 */
class ContactAttachmentsSyncManager(context: Context, credentials: Credentials) :
        SyncManager<Attachment, DavCollection>(context, credentials) {

    // get last sync date from preference
    private var lastSyncDate = 0L
    /**
     * Metadata from the server CSV index, keyed by the numeric ID in its first column, which is
     * also the last path segment of the attachment's URL; a later record with the same ID
     * overwrites an earlier one.
     */
    private val cloudAttachments: LongSparseArray<CloudAttachment> = LongSparseArray()
    /**
     * Attachments confirmed on the server, filled by setPresentRemotely and compared by globalId
     * in deleteNotPresentRemotely; resetPresentRemotely leaves this list untouched.
     */
    private val presentRemotely = ArrayList<Attachment>()
    /**
     * These lateinit members are assigned in prepare(), and using them before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contactRepository: ContactRepository
    private lateinit var deletedCloudFileRepository : SQLiteRepository<DeletedCloudFile>
    protected lateinit var attachmentRepository: AttachmentRepository<Attachment>
    protected lateinit var attachmentRefRepository: SQLiteBaseObjectRepository<AttachmentRef>
    private lateinit var settings: SharedPreferences

    override fun prepare(): Boolean {
        // Remote attachments live in the ContAttachments folder under the user's WebDAV files
        // root; the index and per-attachment URLs are built from FILE_PATH instead.
        collectionURL = "https://cloud.example/remote.php/dav/files/${credentials.userName}/ContAttachments/".toHttpUrl()
        davCollection = DavCollection(httpClient.okHttpClient, collectionURL)
        settings = context.getSharedPreferences("contacts_preference", Context.MODE_PRIVATE)
        // Zero when no sync has been saved yet; then the Last-Modified check in loadAttachmentList
        // never skips the index.
        lastSyncDate = settings.getLong("cl_pref_key_last_sync_date_carddav_attach", 0L)

        contactRepository = DBContactsHelper.getInstance(context).contactRepository
        val dbEpimHelper = DBEpimHelper.getInstance(context)
        deletedCloudFileRepository = dbEpimHelper.deletedCloudFileRepository
        attachmentRepository = dbEpimHelper.attachmentRepository
        attachmentRefRepository = dbEpimHelper.attachmentRefRepository
        return true
    }

    private fun loadAttachmentList() {
        // The CSV index sits beside the ContAttachments folder, at the same URL that
        // uploadAttachmentList overwrites.
        val attachListUrl = "$FILE_PATH${credentials.userName}/ContAttachments.csv".toHttpUrl()
        val attachListResource = DavResource(httpClient.okHttpClient, attachListUrl)

        try{
            // When the index does not exist, the 404 surfaces as NotFoundException, is swallowed
            // below, and nothing is added to cloudAttachments.
            attachListResource.get("*&#47;*") { response ->
                if (response.isSuccessful) {
                    // check whether file on server has been changed
                    val remoteChanged = response.headers.getDate("Last-Modified")?.time ?: 0
                    // Returning here adds nothing to cloudAttachments, so downloadAttachment skips
                    // every URL whose ID is not already there.
                    if (remoteChanged < lastSyncDate)
                        return@get

                    val csvParser = CSVParserBuilder()
                        .withSeparator(';')
                        .build()

                    val responseText = response.body?.string()
                    val inputStreamReader = StringReader(responseText)
                    val bufferedReader = BufferedReader(inputStreamReader)
                    // The first line is skipped because uploadAttachmentList writes a column-title
                    // row, and fields split on ';' to match the separator it writes with.
                    val csvReader = CSVReaderBuilder(bufferedReader)
                        .withSkipLines(1)
                        .withCSVParser(csvParser)
                        .build()

                    try{
                        var nextRecord: Array<String>?
                        val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
                        // Timestamps are parsed as UTC in a compact date, 'T', time, literal 'Z'
                        // form, the same pattern uploadAttachmentList formats with.
                        sdf.timeZone = TimeZone.getTimeZone("UTC")

                        while(true) {
                            // Each record is ID, parent ID, change time and original file name; a
                            // non-numeric ID or parent, a bad date or a short record throws out of
                            // this method, since only I/O and CSV validation errors are caught
                            // here.
                            nextRecord = csvReader.readNext()
                            if (nextRecord == null)
                                break
                            // fill attachments list with ContAttachments.csv data
                            cloudAttachments.put(
                                nextRecord[0].toLong(),
                                CloudAttachment(
                                nextRecord[0].toLong(),
                                nextRecord[1].toLong(),
                                sdf.parse(nextRecord[2]),
                                nextRecord[3],
                                    "ContAttachments/${nextRecord[0]}"
                            ))
                        }
                    }catch(e : IOException) {
                        e.printStackTrace()
                    }catch(e : CsvValidationException) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: NotFoundException) { }
    }

    override fun listAllRemote(callback: (Response, Response.HrefRelation) -> Unit) {
        // A depth-1 PROPFIND lists the collection members with resource type and ETag, handing
        // each response to the engine's callback.
        useRemoteCollection { it.propfind(1, ResourceType.NAME, GetETag.NAME, callback = callback) }
    }

    override fun downloadRemote(bunch: List<HttpUrl>) {
        Logger.log.info("Downloading ${bunch.size} attachment(s): $bunch")
        // The index is reloaded for every bunch so downloadAttachment can map each URL's last
        // segment to its metadata.
        loadAttachmentList()
        useRemoteCollection {
            for (url in bunch)
                downloadAttachment(url)
        }
    }

    override fun getLocallyDeleted(): List<CloudObject> {
        return attachmentRepository.deletedContact
    }

    override fun getLocallyUpdated(): List<CloudObject> {
        val attachments = ArrayList<CloudObject>()
        // get all contacts with changed attachments since last sync date
        val contacts = contactRepository.get(ContactByLastChanged(lastSyncDate)) as List<Contact>
        // and find this contacts in attachments references table, then get attachments themselves by it's IDs
        for(contact in contacts) {
            // Each contact changed since lastSyncDate contributes all of its attachments, not only
            // the changed ones; contacts without references are skipped.
            val relatedAttachments = attachmentRefRepository.get(AttachmentRefByObjectGlobalId(contact.globalId))
            if (relatedAttachments.isEmpty())
                continue
            val ids = ArrayList<Long>()
            for (ref in relatedAttachments)
                ids.add(ref.attachmentId)
            attachments.addAll(attachmentRepository.get(ids) as List<Attachment>)
        }
        return attachments
    }

    override fun findByFileName(name: String): CloudObject? {
        // Returns null when no attachment has this cloud file name.
        return attachmentRepository.getFirst(ObjectByCloudFileName(name)) as CloudObject?
    }

    override fun updateLocal(local: CloudObject) {
        // Objects of other types are ignored, as in setPresentRemotely and deleteLocal.
        if (local is Attachment)
            attachmentRepository.update(local)
    }

    override fun setPresentRemotely(local: CloudObject) {
        if (local is Attachment)
            presentRemotely.add(local)
    }

    override fun deleteLocal(local: CloudObject) {
        if (local is Attachment)
            attachmentRepository.delete(local)
    }

    /**
     * Empty, so presentRemotely keeps every attachment added earlier in this manager's lifetime.
     */
    override fun resetPresentRemotely() { }

    override fun deleteNotPresentRemotely() {
        val attachments = ArrayList<Attachment>()
        // Only attachments of contacts not marked deleted are candidates; those of deleted
        // contacts are left alone here.
        val contacts = contactRepository.get(ContactDeleted(false)) as List<Contact>
        for(contact in contacts) {
            val relatedAttachments = attachmentRefRepository.get(AttachmentRefByObjectGlobalId(contact.globalId))
            if (relatedAttachments.isEmpty())
                continue
            val ids = ArrayList<Long>()
            for (attach in relatedAttachments)
                ids.add(attach.attachmentId)
            attachments.addAll(attachmentRepository.get(ids) as List<Attachment>)
        }

        for (attach in attachments){
            // Linear search by globalId: an attachment survives only if setPresentRemotely
            // received one with the same globalId, such as one created by
            // linkDownloadedAttachment.
            var toDelete = true
            for(item in presentRemotely){
                if (attach.globalId == item.globalId) {
                    toDelete = false
                    break
                }
            }
            if (toDelete) {
                attachmentRepository.delete(attach)
            }
        }
    }

    private fun uploadAttachmentList(){
        val attachListUrl = "$FILE_PATH${credentials.userName}/ContAttachments.csv".toHttpUrl()
        val attachListResource = DavResource(httpClient.okHttpClient, attachListUrl)

        // create csv file to upload
        val outputStream = ByteArrayOutputStream()
        // The whole index is built in memory and sent with a single PUT.
        val outputStreamWriter = OutputStreamWriter(outputStream)
        // Separator ';', no quote character, double quote as escape and newline line endings,
        // which loadAttachmentList splits on the same separator.
        val csvWriter = CSVWriter(outputStreamWriter, ';', CSVWriter.NO_QUOTE_CHARACTER, '"', "\n")
        val columnsTitles = arrayOf("ID", "idParent", "LastChanged", "FileName")
        csvWriter.writeNext(columnsTitles)

        // collect attachments of all contacts that are not deleted
        val contacts = contactRepository.get(ContactDeleted(false)) as List<Contact>
        val sdf = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        // Every live contact is visited, and those without attachments add no rows; the resulting
        // index replaces the server's whole copy.
        for(contact in contacts) {
            val relCloudAttach = attachmentRefRepository.get(AttachmentRefByObjectGlobalId(contact.globalId))
            // write attachments data to csv file
            for (attach in relCloudAttach) {
                val at = attachmentRepository.get(attach.attachmentId) as Attachment
                // Columns line up with loadAttachmentList: cloud file name as ID, the contact's
                // cloudFileNameMd5 as parent, UTC change time and original file name; the first
                // two must be numeric for loadAttachmentList to read them back.
                val record = arrayOf<String?>(
                        at.cloudFileName,
                        contact.cloudFileNameMd5,
                        sdf.format(at.lastChangedDate),
                        at.filename)
                csvWriter.writeNext(record)
            }
        }

        // Flushing moves buffered text from the writer into outputStream; without it toByteArray
        // could return a truncated index.
        csvWriter.flush()
        val byteContent = outputStream.toByteArray()
        attachListResource.put(
                byteContent.toRequestBody("text/csv".toMediaTypeOrNull()),
                null,
                false
        ) {}
    }

    internal fun downloadAttachment(fileUrl: HttpUrl) {
        val resource = DavResource(httpClient.okHttpClient, fileUrl)
        // Returns without downloading when the URL's last segment has no entry in
        // cloudAttachments; a non-numeric segment throws NumberFormatException instead.
        val cloudAttachment = cloudAttachments[DavUtils.lastSegmentOfUrl(fileUrl).toLong()] ?: return
        val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(cloudAttachment.fileName)).toString())
        // The local name is the cloud ID plus the original file's extension, e.g. a URL ending in
        // 42 whose index file name is report.pdf gives 42.pdf.
        val fileName  = "${DavUtils.lastSegmentOfUrl(fileUrl)}.$extension"
        val targetFile = File(attachmentsStorage, fileName)
        resource.get("*&#47;*") { response ->
            if (response.isSuccessful) {
                // createNewFile does nothing if the file already exists, and FileOutputStream then
                // truncates it.
                targetFile.createNewFile()
                val bi = BufferedInputStream(response.body?.byteStream())
                val fileOutputStream = FileOutputStream(targetFile)
                var bisBytes = 0L
                var contentLength = 0L

                try {
                    // download data
                    val length = response.header(CONTENT_LENGTH_HEADER)
                    contentLength = if (!length.isNullOrEmpty()) {
                        length.toLong()
                    } else 0L

                    // Copies in 4096-byte chunks, counting bytes for the length check below.
                    val buffer = ByteArray(4096)
                    while (true) {
                        val count = bi.read(buffer)
                        if (count == -1) {
                            break
                        }
                        fileOutputStream.write(buffer, 0, count)
                        bisBytes += count
                    }

                } catch (e: Throwable) {
                    // Any failure closes both streams, removes the partial file and rethrows, so
                    // no database rows are written for it.
                    fileOutputStream.close()
                    bi.close()
                    // drop the partially downloaded file
                    if (targetFile.exists()) {
                        targetFile.delete()
                    }
                    throw e
                }
                fileOutputStream.close()
                bi.close()
                // delete attachment if lengths don't match
                if ((bisBytes != contentLength) && targetFile.exists()) {
                    targetFile.delete()
                } else { // or create ContAttachments entity with downloaded file info
                    linkDownloadedAttachment(fileUrl, targetFile)
                }
            } else {
                Logger.log.warning("Couldn't download external resource")
            }
        }
    }

    /**
     * Needs the same cloudAttachments entry and a contact whose cloudFileNameMd5 equals the parent
     * ID; otherwise the file stays on disk with no database row.
     */
    internal fun linkDownloadedAttachment(fileUrl: HttpUrl, targetFile: File){
        val cloudAttachments = cloudAttachments[DavUtils.lastSegmentOfUrl(fileUrl).toLong()] ?: return
        // create DB entity for attachment info
        val idParent = cloudAttachments.idParent
        // The parent ID was parsed as Long, so toString drops leading zeros before matching, e.g.
        // 007 is looked up as 7.
        val contact = contactRepository.getFirst(ObjectByCloudFileNameMd5(idParent.toString())) as Contact?
        if (contact != null) {
            // The cloud ID fills several text fields in its string form, and the ETag comes from
            // linksEtag keyed by the full URL string.
            val attachment = Attachment(
                    null,
                    cloudAttachments.id,
                    cloudAttachments.fileName,
                    targetFile.absolutePath,
                    cloudAttachments.lastChanged.time,
                    "",
                    cloudAttachments.id.toString(),
                    linksEtag[fileUrl.toString()],
                    cloudAttachments.id.toString(),
                    true
            )
            // write downloaded attachments to DB
            attachmentRepository.put(attachment)

            // create link between contact and attach in DB
            attachmentRefRepository.put(
                    AttachmentRef(
                    null,
                    attachment.id.toLong(),
                    attachment.globalId,
                    contact.globalId
            ))
            // Marking it present keeps deleteNotPresentRemotely from removing the attachment just
            // created.
            setPresentRemotely(attachment)
        }
    }

    /**
     * Always stamps the current time as the next lastSyncDate, even when syncState is null;
     * prepare reads it back on the next run.
     */
    override fun saveSyncState(syncState: SyncState?) {
        syncState?.let {
            settings.edit()
                .putString("cl_pref_key_last_sync_state_carddav_attach", it.toString())
                .apply()
        }
        settings.edit()
                .putLong("cl_pref_key_last_sync_date_carddav_attach", System.currentTimeMillis())
                .apply()
    }

    /**
     * Rewrites the server index from current local data, including attachments linked during
     * download.
     */
    override fun postProcess() {
        // upload csv file with attachments
        uploadAttachmentList()
    }

    /**
     * Attachments map to their file URL under ContAttachments; any other object resolves inside
     * collectionURL and needs a non-null cloudFileName.
     */
    override fun getHttpUrl(local: CloudObject): HttpUrl {
        return if (local is Attachment) {
            "$FILE_PATH${credentials.userName}/ContAttachments/${local.cloudFileName}".toHttpUrl()
        } else {
            collectionURL.newBuilder().addPathSegment(local.cloudFileName!!).build()
        }
    }

    /**
     * Rejects anything but Attachment; the body streams the local file at filePath, with no media
     * type when getMimeType returns null for the file name.
     */
    override fun <F: CloudObject> prepareUpload(resource: F): RequestBody {
        if(resource !is Attachment)
            throw IllegalArgumentException("resource must be Attachment")
        val file = File(resource.filePath)
        val mimeType = getMimeType(resource.filename)
        return FileRequestBody(file, mimeType?.toMediaTypeOrNull())
    }

    override fun mergeAdditionalData() {

    }

    /**
     * Reads the string written by saveSyncState, passing null when none was saved.
     */
    override fun getLastSyncState(): SyncState? = SyncState.fromString(
        settings.getString("cl_pref_key_last_sync_state_carddav_attach", null)
    )

    override fun clearLocallyDeleted() {
        attachmentRepository.makeContactSnapshot()
    }

    /**
     * A depth-0 PROPFIND on the collection itself; only the SELF response sets hasCollectionSync
     * and the returned state, so the result stays null without one.
     */
    override fun queryCapabilities(): SyncState? = useRemoteCollection { dav ->
        var state: SyncState? = null
        dav.propfind(0, SupportedAddressData.NAME, SupportedReportSet.NAME, GetCTag.NAME, SyncToken.NAME) { response, relation ->
            when (relation) {
                Response.HrefRelation.SELF -> {
                    response[SupportedAddressData::class.java]

                    // hasCollectionSync changes only when the report set is present, keeping its
                    // previous value otherwise.
                    response[SupportedReportSet::class.java]?.let { supportedReportSetProp ->
                        hasCollectionSync = supportedReportSetProp.reports.contains("DAV:sync-collection")
                    }

                    state = syncState(response)
                }
                else -> { }
            }
        }
        state
    }

    /**
     * Relies on queryCapabilities having run first to set hasCollectionSync.
     */
    override fun syncAlgorithm(): SyncAlgorithm =
        if (hasCollectionSync)
            // Prefer collection sync, if supported
            SyncAlgorithm.COLLECTION_SYNC
        else
            // Fall back to PROPFIND/REPORT
            SyncAlgorithm.PROPFIND_REPORT
}
