/*
 * Synchronizes the local password, group, field-type, tag and attachment tables with four CSV
 * files and a folder of attachment files on a WebDAV server. tryUpdateData drives each run: it
 * fetches the files in a fixed order and stops at the first fetch failure, imports field types,
 * passwords, groups and attachment records in that order, then syncPasswords exports the merged
 * local state and uploads it. The file entries and groups travel encrypted with the account
 * password through DAVSynCrypto, while username, password, URL and notes sit in the database
 * encrypted with the master password through SimpleCrypto. The shared state is two sync dates in
 * the "RealPass" preferences: the cloud-files date decides which server files are parsed and
 * whether local records missing from the server are deleted, and the callback classes at the end
 * write both dates after uploads.
 */
package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import android.text.Html
import android.widget.Toast
import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.EPIMApplication
import com.priralor.android.essentialpim.EPIMGlobalObject
import com.priralor.android.essentialpim.R
import com.priralor.android.essentialpim.crypto.DAVSynCrypto
import com.priralor.android.essentialpim.crypto.SimpleCrypto
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TagRef
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalField
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Group
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.GroupMembership
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Password
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.managers.FileManager
import com.priralor.android.essentialpim.toEPIMDateString
import com.priralor.android.passwords.managers.MasterPasswordManager
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.StringReader
import java.security.SecureRandom
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
 * Owns one sync run against one account; the databases, HTTP client and credentials are used as
 * given and never replaced, so a new instance is needed for other credentials.
 */
class PasswordSyncManager(
    private val passDB: PassDB,
    private val epimDB: EpimDB,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    private val context: Context
) {

    /**
     * Column names shared by the four CSV files; several constants alias others, so groups,
     * attachments and fields use the same header text as entries for ID, LastChanged and idParent.
     */
    companion object {
        const val PATH_FILES_RESOURCE = "https://cloud.example/app/remote.php/dav/files/"

        const val FIELD_CSV_PASS_ID = "ID"
        const val FIELD_CSV_PASS_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_PASS_IS_PRIVATE = "IsPrivate"
        const val FIELD_CSV_PASS_READ_ONLY = "ReadOnly"
        const val FIELD_CSV_PASS_ICON_INDEX = "IconIndex"
        const val FIELD_CSV_PASS_FIELDS = "Fields"
        const val FIELD_CSV_PASS_FIELDS_HTML = "FieldsHTML"
        const val FIELD_CSV_PASS_TAGS = "Tags"
        /**
         * exportEncryptedCsv prints its values in this column order, and importPassword and
         * importPasswordTags read LastChanged, FieldsHTML and Tags from it by name.
         */
        val FIELDS_CSV_PASS = arrayOf(FIELD_CSV_PASS_ID, FIELD_CSV_PASS_LAST_CHANGED, FIELD_CSV_PASS_IS_PRIVATE,
            FIELD_CSV_PASS_FIELDS, FIELD_CSV_PASS_READ_ONLY, FIELD_CSV_PASS_TAGS, FIELD_CSV_PASS_FIELDS_HTML,
            FIELD_CSV_PASS_ICON_INDEX)

        const val FIELD_CSV_PASS_GROUP_ID = FIELD_CSV_PASS_ID
        const val FIELD_CSV_PASS_GROUP_ID_PARENT = "idParent"
        const val FIELD_CSV_PASS_GROUP_LAST_CHANGED = FIELD_CSV_PASS_LAST_CHANGED
        const val FIELD_CSV_PASS_GROUP_NAME = "Name"
        const val FIELD_CSV_PASS_GROUP_IS_PRIVATE = FIELD_CSV_PASS_IS_PRIVATE
        const val FIELD_CSV_PASS_GROUP_READ_ONLY = FIELD_CSV_PASS_READ_ONLY
        const val FIELD_CSV_PASS_GROUP_ICON_INDEX = FIELD_CSV_PASS_ICON_INDEX
        const val FIELD_CSV_PASS_GROUP_EXPANDED = "Expanded"
        const val FIELD_CSV_PASS_INDEX = "Index"
        const val FIELD_CSV_PASS_PASS_ENTRIES = "PassEntries"
        /**
         * exportEncrypted prints values in this column order; PassEntries holds the comma-joined
         * global ids of the group's passwords, which updateGroupMembership maps back to local ids.
         */
        val FIELDS_CSV_PASS_GROUP = arrayOf(FIELD_CSV_PASS_GROUP_ID, FIELD_CSV_PASS_GROUP_ID_PARENT,
            FIELD_CSV_PASS_GROUP_LAST_CHANGED, FIELD_CSV_PASS_GROUP_NAME, FIELD_CSV_PASS_GROUP_IS_PRIVATE,
            FIELD_CSV_PASS_GROUP_ICON_INDEX, FIELD_CSV_PASS_GROUP_EXPANDED, FIELD_CSV_PASS_INDEX,
            FIELD_CSV_PASS_PASS_ENTRIES, FIELD_CSV_PASS_GROUP_READ_ONLY)

        const val FIELD_CSV_ATTACHMENTS_ID = FIELD_CSV_PASS_ID
        const val FIELD_CSV_ATTACHMENTS_ID_PARENT = FIELD_CSV_PASS_GROUP_ID_PARENT
        const val FIELD_CSV_ATTACHMENTS_LAST_CHANGED = FIELD_CSV_PASS_LAST_CHANGED
        const val FIELD_CSV_ATTACHMENTS_FILE_NAME = "FileName"
        /**
         * In the attachments file idParent holds the global id of the owning password, not a
         * group, as exportAttachmentsToCsv writes it from the attachment ref.
         */
        val FIELDS_CSV_ATTACHMENTS = arrayOf(FIELD_CSV_ATTACHMENTS_ID, FIELD_CSV_ATTACHMENTS_ID_PARENT,
            FIELD_CSV_ATTACHMENTS_LAST_CHANGED, FIELD_CSV_ATTACHMENTS_FILE_NAME)

        const val FIELD_CSV_PASS_FIELDS_ID = FIELD_CSV_PASS_ID
        const val FIELD_CSV_PASS_FIELDS_LAST_CHANGED = FIELD_CSV_PASS_LAST_CHANGED
        const val FIELD_CSV_PASS_FIELDS_NAME = FIELD_CSV_PASS_GROUP_NAME
        const val FIELD_CSV_PASS_FIELDS_INDEX = FIELD_CSV_PASS_INDEX
        const val FIELD_CSV_PASS_FIELDS_TYPE = "Type"
        const val FIELD_CSV_PASS_FIELDS_VALUES = "Values"
        /**
         * The header of the field-types file ends with this empty column name, which is why
         * fetchCsv parses with missing column names allowed.
         */
        const val FIELD_CSV_PASS_FIELDS_EMPTY = ""
        val FIELDS_CSV_PASS_FIELDS = arrayOf(FIELD_CSV_PASS_FIELDS_ID, FIELD_CSV_PASS_FIELDS_LAST_CHANGED,
            FIELD_CSV_PASS_FIELDS_NAME, FIELD_CSV_PASS_FIELDS_INDEX, FIELD_CSV_PASS_FIELDS_TYPE,
            FIELD_CSV_PASS_FIELDS_VALUES, FIELD_CSV_PASS_FIELDS_EMPTY)


        const val CRYPTO_MODE = true
    }

    // Predefined field types with fixed global ids
    private val additionalFieldTypes = listOf(
        AdditionalFieldType(
            hidden = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 801L
        ),
        AdditionalFieldType(
            hidden = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 802L
        ),
        AdditionalFieldType(
            hidden = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 803L
        ),
        AdditionalFieldType(
            hidden = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 804L
        ),
        AdditionalFieldType(
            hidden = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 805L
        ),
        AdditionalFieldType(
            hidden = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            typeName = context.getString(R.string.add_field_attachment),
            globalId = 899L
        )
    )

    /**
     * Attachment files are stored in this folder under their attachment global id as the file
     * name; uploads, downloads and remote deletions all build the same URL.
     */
    private val baseUrl = "$PATH_FILES_RESOURCE${credentials.userName}/PassAttachments/"
    /**
     * Internal rather than private so the callback classes at the end of the file can write the
     * sync dates through it.
     */
    internal val preferences: SharedPreferences = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE)
    /**
     * Decrypted once at construction, so a master password changed later is not seen by this
     * instance; every SimpleCrypto call below uses this value.
     */
    private val masterPassword =
        MasterPasswordManager.getInstance(context).decryptPassword(
            // PassPreferenceFragment.getEncryptedMasterPassword reads this entry of RealPass
            preferences.getString("epim_pass_master_password", null)
        )

    /**
     * Second pass over the groups file: by now every group row has been imported, so a parent that
     * appears after its child in the file can still be resolved.
     */
    private suspend fun importGroup(csvRecord: CSVRecord) {
        val groupId = csvRecord[0].toLongOrNull() ?: return
        val entityGroup = passDB.groupDao().getByGlobalId(groupId) ?: return

        // A row whose idParent does not parse as a number is skipped and keeps its current parent.
        val parentGroupId = csvRecord[FIELD_CSV_PASS_GROUP_ID_PARENT].toLongOrNull() ?: return
        val parentGroupEntity = passDB.groupDao().getByGlobalId(parentGroupId)

        // The parent is stored by local _id; when no group has the parent's global id, as for the
        // 0 that exportEncrypted writes for a root group, idParent becomes 0.
        entityGroup.idParent = parentGroupEntity?._id?.toLong() ?: 0L
        passDB.groupDao().insert(entityGroup)
    }

    /**
     * Imports every row with a numeric id and remembers the ids so that, on a later sync, local
     * types the server no longer lists can be removed.
     */
    private suspend fun importAdditionalFieldTypes(csvParser: CSVParser) {
        val globalIds = ArrayList<Long>()
        csvParser.forEach { csvRecord ->
            val globalId = csvRecord[0].toLongOrNull()
            if (globalId != null) {
                globalIds.add(globalId)
                importFieldTypeRecord(csvRecord)
            }
        }
        // A cloud-files date of 0 means no sync has completed yet; deleting then would drop local
        // types the server has never seen, so the first run only merges.
        if (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0L) > 0) {
            for (entityAdditionalFieldType in passDB.passAdditionalFieldTypeDao().getAll()) {
                if (!globalIds.contains(entityAdditionalFieldType.globalId)) {
                    deleteAdditionalFieldType(entityAdditionalFieldType)
                }
            }
        }
    }

    /**
     * Same pattern as importAdditionalFieldTypes, applied to password rows: merge each row, then
     * on a later sync delete local passwords whose global id is absent from the file.
     */
    private suspend fun importPasswords(csvParser: CSVParser) {
        val globalIds = ArrayList<Long>()
        csvParser.forEach { csvRecord ->
            val globalId = csvRecord[0].toLongOrNull()
            if (globalId != null) {
                globalIds.add(globalId)
                // importPassword returns null when the local copy is at least as new as the row,
                // so tags are only reapplied for rows that were actually imported.
                val passwordEntity = importPassword(csvRecord)
                if (passwordEntity != null) {
                    importPasswordTags(passwordEntity, csvRecord)
                }
            }
        }
        // Gated on a completed earlier sync for the same reason as field types, so a first sync
        // keeps passwords created offline.
        if (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0L) > 0) {
            for (entityPassword in passDB.passwordDao().getAll()) {
                if (!globalIds.contains(entityPassword.globalId)) {
                    deletePassword(entityPassword)
                }
            }
        }
    }

    // Adds a deleted cloud file record for the attachment unless one already exists.
    private suspend fun addDeletedAttachmentRecord(attachment: Attachment) {
        // The value 5 is the same cloud object type that deleteOrphanedCloudFiles queries, so
        // records written here are the ones it later removes from the server.
        attachment.globalId?.let {
            epimDB.deletedCloudFileDao().apply {
                getByAttachmentGlobalId(it.toString())
                        ?: run { insert(
                                DeletedCloudFile(
                                        cloudUid = it.toString(),
                                        cloudFilename = attachment.fileName,
                                        cloudObjectType = 5L)) }
            }
        }
    }

    /**
     * Produces the unencrypted field-types file uploaded as PassFields.csv; the temp file is
     * deleted by TempFileCleanupCallback after upload.
     */
    private suspend fun exportAdditionalFieldTypesToCsv(): File {
        val csv = FileManager.createEmptyTempFile(context)
        val out = csv.outputStream().apply {
            write(byteArrayOf())
        }

        OutputStreamWriter(out, Charsets.UTF_8).use { osw ->
            CSVPrinter(osw, CSVFormat.DEFAULT
                    .withHeader(*FIELDS_CSV_PASS_FIELDS)
                    .withDelimiter(';')).use { printer ->
                var i = 0
                passDB.passAdditionalFieldTypeDao().getAll()
                        .forEach {
                            // Seven values match the seven headers: id, date, name, index, kind
                            // from globalIdKind, an empty Values column and null for the
                            // empty-named last column.
                            printer.printRecord(
                                    it.globalId,
                                    Date(it.lastChanged ?: 0L).toEPIMDateString("GMT"),
                                    it.typeName,
                                    i++,
                                    globalIdKind(it.globalId),
                                    "",
                                    null
                            )
                        }

                printer.flush()
            }
        }

        return csv
    }

    /**
     * Lists only attachments reachable from an existing password through an attachment ref, so
     * attachments of other objects are never written to PassAttachments.csv.
     */
    private suspend fun exportAttachmentsToCsv(): File {
        val csv = FileManager.createEmptyTempFile(context)
        val out = csv.outputStream().apply {
            write(byteArrayOf())
        }

        OutputStreamWriter(out, Charsets.UTF_8).use { osw ->
            CSVPrinter(osw, CSVFormat.DEFAULT
                    .withHeader(*FIELDS_CSV_ATTACHMENTS)
                    .withDelimiter(';')).use { printer ->
                passDB.passwordDao().getAll()
                        ?.map {
                            // A password without a global id contributes 0, which then matches
                            // refs whose object global id is 0.
                            it.globalId ?: 0L
                        }?.toLongArray()?.let{
                            epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(it)
                        }?.forEach {
                            // This inner it is the attachment id; inside apply below, it again
                            // refers to the attachment ref of the outer forEach.
                            it.attachmentId?.let {
                                epimDB.attachmentDao().getById(it)
                            }?.apply {
                                // Columns: attachment global id, the ref's objectGlobalId as
                                // idParent, last change in GMT EPIM form with a missing date
                                // printed as the epoch, and the file name.
                                printer.printRecord(
                                        globalId,
                                        it.objectGlobalId,
                                        Date(lastChanged ?: 0L).toEPIMDateString("GMT"),
                                        fileName
                                )
                            }
                        }

                printer.flush()
            }
        }

        return csv
    }

    // Writes all password groups with the global ids of their passwords into a CSV file
    // and returns an encrypted copy of it.
    private suspend fun exportEncrypted(): File {
        val inputFile = FileManager.createEmptyTempFile(context)
        val fos = FileOutputStream(inputFile)
        // UTF-8 byte order mark
        fos.write(byteArrayOf(-17, -69, -65))
        OutputStreamWriter(fos, Charsets.UTF_8).use { dos ->
            CSVPrinter(dos, CSVFormat.DEFAULT
                    .withHeader(*FIELDS_CSV_PASS_GROUP)
                    .withDelimiter(';')).use { printer ->
                val groups = passDB.groupDao().getAll()
                for (group in groups) {
                    val passEntries = mutableListOf<Long>()
                    // Memberships are stored by local _id; each one is turned into the password's
                    // global id so the receiving side can match passwords by global id.
                    val groupMemberships = passDB.groupMembershipDao().getAllByGroupId(group._id?.toLong() ?: 0L)
                    if (groupMemberships != null) {
                        for (groupMembership in groupMemberships) {
                            // A membership pointing at a password that no longer exists is
                            // skipped, and a password without a global id is written as 0.
                            val p = passDB.passwordDao().getById(groupMembership.passwordId ?: 0L)
                            if (p != null) {
                                passEntries.add(p.globalId ?: 0L)
                            }
                        }
                    }

                    // The local parent _id is translated to the parent's global id; a group
                    // without a parent or with a missing parent gets 0.
                    val parent = passDB.groupDao().getById(group.idParent ?: 0L)
                    val parentId = parent?.globalId ?: 0L
                    // After id, parent, date, name: IsPrivate, IconIndex, Expanded and Index are
                    // written as 0, PassEntries follows, then ReadOnly 0; since Expanded is "0",
                    // importGroupRecord reads it back as false.
                    val record = arrayOf<Any?>(
                            group.globalId,
                            parentId,
                            (Date(group.updated ?: 0L).toEPIMDateString("GMT")),
                            group.name,
                            0,
                            0,
                            0,
                            0,
                            passEntries.joinToString(","),
                            0,
                            null
                           )
                    printer.printRecord(*record)
                }
                printer.flush()
            }
        }
        val tempFile = FileManager.createEmptyTempFile(context)
        // Encrypted with the account password, not the master password; the plain CSV is deleted
        // once the encrypted copy exists and the copy is removed by CloudSyncDateCallback after
        // upload.
        DAVSynCrypto.encryptFile(inputFile, tempFile, credentials.password)
        inputFile.delete()
        return tempFile
    }

    // Writes every password with its tags and additional fields to a CSV file and returns an encrypted copy of it.
    private suspend fun exportEncryptedCsv(): File {
        val unencryptedFile = FileManager.createEmptyTempFile(context)
        val outputStream = FileOutputStream(unencryptedFile)
        // UTF-8 byte order mark
        outputStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

        OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
            CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(*FIELDS_CSV_PASS)
                .withDelimiter(';')).use {

                for (password in passDB.passwordDao().getAll()) {
                    val tags = arrayListOf<String>()

                    // Module id 4 marks tag refs that belong to passwords, the same value
                    // linkPasswordToTag writes and deletePassword queries.
                    epimDB.tagRefDao().getAllByObjectId(password._id?.toLong() ?: 0L,
                    4)?.forEach { tagRef ->
                        val tag = epimDB.tagDao().getByGlobalId(tagRef.tagGlobalId ?: 0L)
                        tag?.value?.let { tags.add(it) }
                    }

                    // Builds one "globalId=value" line per field; for a title "Mail" and username
                    // "bob" it becomes "801=Mail\n802=bob\n" before the line ends are converted
                    // below.
                    var fields = ""
                    if (!password.title.isNullOrEmpty()) {
                        // The title is written as stored, while username, password, URL and notes
                        // are decrypted with the master password first; the whole file is
                        // encrypted afterwards.
                        fields += "801=${password.title}\n"
                    }
                    if (!password.username.isNullOrEmpty()) {
                        fields += "802=${SimpleCrypto.decrypt(masterPassword, password.username!!)}\n"
                    }
                    if (!password.password.isNullOrEmpty()) {
                        fields += "803=${SimpleCrypto.decrypt(masterPassword, password.password!!)}\n"
                    }
                    if (!password.url.isNullOrEmpty()) {
                        fields += "805=${SimpleCrypto.decrypt(masterPassword, password.url!!)}\n"
                    }
                    if (!password.notes.isNullOrEmpty()) {
                        // Notes can contain line breaks that would split the field list, so CRLF
                        // becomes a literal backslash-n; a CRLF directly before </li> is dropped
                        // first, e.g. "a\r\n</li>" becomes "a</li>".
                        val notes = SimpleCrypto.decrypt(masterPassword, password.notes!!)
                            .replace("\r\n</li>", "</li>")
                            .replace("\r\n", "\\n")
                        fields += "899=$notes\n"
                    }

                    val passAdditionalFields = passDB.passAdditionalFieldDao()
                        .getAllByPasswordId(password._id?.toLong() ?: 0L)
                    if (passAdditionalFields != null) {
                        for (passAdditionalField in passAdditionalFields) {
                            val additionalFieldType = passDB.passAdditionalFieldTypeDao()
                                .getById(passAdditionalField.idType ?: 0L)

                            if (additionalFieldType != null) {
                                // Additional field values are written as stored, keyed by the
                                // global id of their type, which importPassword uses to find the
                                // type again.
                                fields += "${additionalFieldType.globalId}=${passAdditionalField.value}\n"
                            }
                        }
                    }

                    // Values in header order: id, GMT date, IsPrivate 0, Fields null, ReadOnly 0,
                    // comma-joined tag names, the field lines, IconIndex -1, then a trailing null.
                    it.printRecord(
                        password.globalId,
                        toEPIMDateString(Date(password.updated ?: 0L), "GMT"),
                        0,
                        null,
                        0,
                        tags.joinToString(","),
                        fields.replace("\n", "\r\n"),
                        -1,
                        null
                    )
                }
                it.flush()
            }
        }

        val encryptedFile = FileManager.createEmptyTempFile(context)
        DAVSynCrypto.encryptFile(unencryptedFile, encryptedFile, credentials.password)
        unencryptedFile.delete()

        return encryptedFile
    }

    // 803 and 804 are the global ids of the group types
    private fun globalIdKind(globalId: Long?) : Int {
        // Feeds the Type column of the field-types file: 803 or 804 gives 1, every other id,
        // including null, gives 0.
        return if (globalId == 803L || globalId == 804L) 1 else 0
    }

    /**
     * Creates the .Attachment folder under FileManager's base path on first use and returns it
     * either way.
     */
    private fun getAttachmentDir(): File {
        val attachmentDir = File(FileManager.getAbsolutePath(context, false), ".Attachment")
        if (!attachmentDir.exists()) {
            attachmentDir.mkdirs()
        }
        return attachmentDir
    }


    /**
     * Works through pending remote deletions: each record names an attachment file by global id,
     * and the record is removed locally only after the server confirmed the delete.
     */
    private suspend fun deleteOrphanedCloudFiles() {
        val list = epimDB.deletedCloudFileDao().getAllByCloudObjectType(5)
        if (list != null) {
            for (cloudFile in list) {
                val fileUID = cloudFile.cloudUid
                if (fileUID != null) {
                    // Same URL scheme as attachment uploads in syncPasswords, so the global id
                    // stored in the record addresses the uploaded file.
                    val fileResource = DavResource(httpClient.okHttpClient, ("$baseUrl$fileUID").toHttpUrl())
                    var isFileDeleted = false
                    try {
                        // The delete is issued only from inside the GET callback, so a file that
                        // cannot be fetched is not deleted and its record stays for the next sync.
                        fileResource.get("*&#47;*") {
                            // the file is still on the server: remove it there
                            fileResource.delete { isFileDeleted = true }
                        }
                    } catch (e : Exception) {
                    }

                    // Any exception from the GET or DELETE is swallowed per file, so one failing
                    // file does not stop the loop and simply keeps its record.
                    if (isFileDeleted) {
                        epimDB.deletedCloudFileDao().delete(cloudFile)
                    }
                }
            }
        }
    }

    private suspend fun deleteAdditionalFieldType(additionalFieldType : AdditionalFieldType) {
        passDB.passAdditionalFieldTypeDao().delete(additionalFieldType)
    }


    /**
     * Removes the ref, then the attachment row and its local file, and queues the server copy for
     * deletion; the attachment object read before deletion still supplies global id and file name.
     */
    private suspend fun deleteAttachmentRef(attachmentRef: AttachmentRef) {
        epimDB.attachmentRefDao().delete(attachmentRef)
        val attachment = epimDB.attachmentDao().getById(attachmentRef.attachmentId?.toLong() ?: 0L)

        if (attachment != null) {
            epimDB.attachmentDao().delete(attachment)
            val fileName = attachment.filePath

            if (fileName != null) {
                File(fileName).delete()
            }

            // add record to deletedAttachment
            addDeletedAttachmentRecord(attachment)
        }
    }



    /**
     * Memberships are looked up by the group's _id after the row is gone; this works because the
     * in-memory entity still carries its _id.
     */
    private suspend fun deleteGroup(entityGroup: Group) {
        passDB.groupDao().delete(entityGroup)
        val list = passDB.groupMembershipDao().getAllByGroupId(entityGroup._id?.toLong() ?: 0L)
        if (list != null) {
            passDB.groupMembershipDao().delete(list)
        }
    }

    /**
     * Cleans up tag refs by local _id with module 4 and attachments by the password's global id,
     * each attachment going through deleteAttachmentRef so its server copy is queued for removal.
     */
    private suspend fun deletePassword(entityPassword: Password) {
        passDB.passwordDao().delete(entityPassword)
        val tags = epimDB.tagRefDao().getAllByObjectId(entityPassword._id?.toLong() ?: 0, 4)
        if (tags != null) {
            epimDB.tagRefDao().delete(tags)
        }
        epimDB.attachmentRefDao().getByAllByObjectGlobalId(entityPassword.globalId ?: 0L)?.let { attachmentRefs ->
            for (attachmentRef in attachmentRefs) {
                deleteAttachmentRef(attachmentRef)
            }
        }
    }


    /**
     * Inserts each predefined type whose global id is not yet stored; tryUpdateData calls it only
     * while no cloud sync has completed.
     */
    private suspend fun syncAdditionalFieldTypes() {
        for (additionalFieldType in additionalFieldTypes) {
            additionalFieldType.globalId?.let {
                if (passDB.passAdditionalFieldTypeDao().getByGlobalId(it.toLong()) == null) {
                    passDB.passAdditionalFieldTypeDao().insert(additionalFieldType)
                }
            }
        }
    }

    /**
     * get online CSV file to string parser
     */
    private fun fetchCsv(resourcePath: String, decrypt: Boolean): Result<CSVParser?> {
        // toHttpUrl throws for a malformed URL outside the try block, so that error reaches the
        // caller as an exception rather than as a failure result.
        val uri = resourcePath.toHttpUrl()
        val davResource = DavResource(httpClient.okHttpClient, uri)
        var parser: CSVParser? = null
        try {
            davResource.get("*/*") {response ->
                if (response.isSuccessful) {
                    // The server file is parsed only when its Last-Modified is newer than the last
                    // completed sync; with a last sync of 1000 and a Last-Modified of 900 the
                    // parser stays null and the import is skipped.
                    val lastSyncFiles = preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0L)
                    val lastModified = response.headers.getDate("Last-Modified")?.time ?: 0L
                    // A missing Last-Modified header counts as 0, which is never greater than the
                    // stored date, so such a file is never imported.
                    if (lastModified > lastSyncFiles) {
                        response.body?.let {
                            // Encrypted files are decrypted into a temp file first because
                            // DAVSynCrypto works on streams, then read back as UTF-8.
                            val reader = if (decrypt) {
                                val tmpFile = FileManager.createEmptyTempFile(context)
                                val inputStream = it.byteStream()
                                val fos = FileOutputStream(tmpFile)
                                DAVSynCrypto.decryptStream(inputStream, fos, credentials.password)

                                InputStreamReader(FileInputStream(tmpFile), Charsets.UTF_8).buffered()
                                    .also { tmpFile.delete() }
                            }
                            else BufferedReader(StringReader(it.string()))

                            // PassFields.csv ends its header with an empty column name
                            val csvFormat = CSVFormat.DEFAULT.withFirstRecordAsHeader()
                                .withTrim().withDelimiter(';').withAllowMissingColumnNames()
                            // The parser keeps the reader open; the caller owns it and must close
                            // it, which tryUpdateData does with use or on its error paths.
                            parser = CSVParser(reader, csvFormat)
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            // Exceptions thrown by DavResource.get and by decryption both end here and are
            // reported to the caller as a failure.
            return Result.failure(e)
        }
        // A failed request is returned as a failure; a null parser covers a missing file,
        // an unchanged file and an empty body.
        return Result.success(parser)
    }

    /**
     * Downloads one attachment file by its cloud name and hands it to Utils.moveToAttachmentFolder
     * under its display name, returning the file that call gives back.
     */
    private fun downloadFile(fileName: String, cloudFileName: String): Result<File?> {
        val uri = (baseUrl + cloudFileName).toHttpUrl()
        val davResource = DavResource(httpClient.okHttpClient, uri)

        var downloadFile: File? = null
        try {
            davResource.get("*/*") { response ->
                val body = response.body
                val mimeType = body?.contentType()
                // Only bodies typed application/octet-stream are saved; any other content type
                // leaves the result null, and importAttachmentRecord then skips the record.
                if (body != null && mimeType.toString() == "application/octet-stream") {
                    val tmpFile = FileManager.createEmptyTempFile(context)
                    FileOutputStream(tmpFile).use { body.byteStream().copyTo(it) }
                    downloadFile = Utils.moveToAttachmentFolder(context, tmpFile, fileName)
                }
            }
        } catch (ignored: Exception) { }

        // Always a success: a null file is the only sign that the download failed or was skipped.
        return Result.success(downloadFile)
    }

    /**
     * Imports the attachment records of the CSV file and deletes local attachment refs
     * that are no longer listed for their parent object
     */
    private suspend fun syncAttachments(csvParser: CSVParser) {
        // Maps each parent global id to the attachment global ids listed under it, e.g. rows (11,
        // parent 7) and (12, parent 7) give 7 -> [11, 12].
        val attachments = mutableMapOf<Long, MutableList<Long>>()

        for (csvRecord in csvParser.records) {
            val globalAttachmentId = csvRecord[0].toLongOrNull() ?: continue
            val globalParentId = csvRecord.get("idParent").toLongOrNull() ?: continue

            val lastAttachments = attachments[globalParentId] ?: mutableListOf()
            lastAttachments.add(globalAttachmentId)
            attachments[globalParentId] = lastAttachments

            importAttachmentRecord(csvRecord)
        }

        // With no attachment sync recorded yet, nothing local is deleted, so attachments added
        // before the first sync survive to be uploaded.
        if (preferences.getLong("rp_pref_key_last_sync_date_attach", 0L) <= 0L)
            return

        val passGlobalIds = passDB.passwordDao().getAll().map { it.globalId ?: 0L }
        val localAttachmentsRefs = epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(passGlobalIds.toLongArray()) ?: return
        // A ref is deleted when its parent is absent from the CSV or its attachment id is not
        // listed under that parent, unless its attachment changed after the last sync.
        for (attachmentRef in localAttachmentsRefs) {
            // A ref whose attachment row is missing counts as changed at 0, so it is never
            // protected by the date check and can be deleted.
            val localAttachment = epimDB.attachmentDao().getById(attachmentRef.attachmentId ?: 0L)
            if ((localAttachment?.lastChanged ?: 0L) > preferences.getLong("rp_pref_key_last_sync_date_attach", 0L))
                continue
            // With the map 7 -> [11], a local ref (7, 12) is deleted because 12 is not listed, and
            // a ref (9, 13) is deleted because parent 9 is absent.
            if (attachments.containsKey(attachmentRef.objectGlobalId)) {
                val idsArray = attachments[attachmentRef.objectGlobalId]
                if (idsArray == null || !idsArray.contains(attachmentRef.attachmentGlobalId))
                    deleteAttachmentRef(attachmentRef)
            }
            else
                deleteAttachmentRef(attachmentRef)
        }
    }

    /**
     * Exports all four files before any upload, so the uploads reflect the state right after
     * import; remote deletions queued earlier are processed first.
     */
    private suspend fun syncPasswords() {
        deleteOrphanedCloudFiles()

        // Both dates are read before any callback can overwrite them and are passed to the
        // callbacks, which store the larger of this value and the current time.
        val cloudFilesSyncDate = preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0)
        val attachSyncDate = preferences.getLong("rp_pref_key_last_sync_date_attach", 0)

        val passFieldsFile = exportAdditionalFieldTypesToCsv()
        val passFieldsUrl = "$PATH_FILES_RESOURCE${credentials.userName}/PassFields.csv"
        val attachFile = exportAttachmentsToCsv()
        val attachUrl = "$PATH_FILES_RESOURCE${credentials.userName}/PassAttachments.csv"
        val passEntriesFile = exportEncryptedCsv()
        val passEntriesUrl = "$PATH_FILES_RESOURCE${credentials.userName}/PassEntries.csv"
        val passGroupsFile = exportEncrypted()
        val passGroupsUrl = "$PATH_FILES_RESOURCE${credentials.userName}/PassGroups.csv"
        // Shared by the four CSV upload callbacks: each ANDs in its own success, and
        // CloudSyncDateCallback, created for the last put, writes the cloud-files date only if
        // every upload succeeded.
        val bContinue = Ref.BooleanRef()
        bContinue.element = true

        // process attachments
        val passGlobalIds = passDB.passwordDao().getAll().map { it.globalId ?: 0L }
        epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(passGlobalIds.toLongArray())?.let { attachRefs ->
            epimDB.attachmentDao().getAllByIdList(attachRefs.map { it.attachmentId ?: 0L }.toLongArray())?.let { attachments ->
                for (attachment in attachments) {
                    // Only attachments changed after the last attachment sync are uploaded; for an
                    // attach date of 5000, an attachment changed at 4000 is skipped.
                    if ((attachment.lastChanged ?: 0L) <= attachSyncDate) {
                        continue
                    }

                    val attachFile = attachment.filePath?.let { File(it) }
                    if (attachFile == null || !attachFile.exists()) {
                        continue
                    }

                    attachment.globalId?.let {
                        // Uploaded under its global id, the name downloadFile and
                        // deleteOrphanedCloudFiles use for the same attachment.
                        val davResource = DavResource(httpClient.okHttpClient, "$baseUrl$it".toHttpUrl())
                        // Each attachment upload moves the attachment sync date forward through
                        // its own callback, independently of the CSV uploads.
                        davResource.put(attachFile.asRequestBody("*/*".toMediaTypeOrNull()), null, false,
                            PassAttachSyncDateCallback(this, attachSyncDate)
                        )
                    }

                }
            }
        }

        // upload pass fields
        var davResource = DavResource(httpClient.okHttpClient, passFieldsUrl.toHttpUrl())
        // readBytes loads the whole file into memory before the put, so the callback can delete
        // the temp file once the response arrives.
        davResource.put(passFieldsFile.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false,
            TempFileCleanupCallback(bContinue, passFieldsFile)
        )

        davResource = DavResource(httpClient.okHttpClient, attachUrl.toHttpUrl())
        davResource.put(attachFile.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false,
            BackupCleanupCallback(bContinue, attachFile)
        )

        // upload pass encrypted fields_and_entries
        davResource = DavResource(httpClient.okHttpClient, passEntriesUrl.toHttpUrl())
        davResource.put(passEntriesFile.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false,
            StagingCleanupCallback(bContinue, passEntriesFile)
        )

        // upload pass groups
        davResource = DavResource(httpClient.okHttpClient, passGroupsUrl.toHttpUrl())
        // Uploaded last, so its callback sees the success flags of the three earlier CSV uploads
        // before deciding whether to store the sync date.
        davResource.put(passGroupsFile.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false,
            CloudSyncDateCallback(bContinue, this, passGroupsFile, cloudFilesSyncDate)
        )
    }

    private suspend fun importFieldTypeRecord(csvRecord: CSVRecord) {
        // An empty or unparsable date becomes 0, which makes the row always overwrite the local
        // type.
        var lastChanged: Long = getDateFromEPIMDateString(csvRecord.get("LastChanged"), "GMT")?.time ?: 0

        csvRecord.get(0).toLongOrNull()?.also { globalId ->
            passDB.passAdditionalFieldTypeDao().let{ dao ->
                (dao.getByGlobalId(globalId) ?: AdditionalFieldType(globalId = globalId)).let { dfRecord ->
                    if (dfRecord.lastChanged ?: 0 < lastChanged || lastChanged <= 0) {
                        // Overwrites when the local copy is older or the CSV date is missing:
                        // local 500 with CSV 400 keeps the local type, while CSV 0 replaces it.
                        dfRecord.typeName = csvRecord.get("Name")
                        dfRecord.lastChanged = lastChanged
                        dao.insert(dfRecord)
                    }
                }
            }
        }
    }

    /**
     * Merges one attachment row: newer rows download the file, store or update the attachment,
     * then link it to its parent object.
     */
    private suspend fun importAttachmentRecord(csvRecord: CSVRecord) {
        var record = csvRecord
        val lastChanged = getDateFromEPIMDateString(record["LastChanged"], "GMT")?.time ?: 0L
        val globalId = record[0].toLongOrNull() ?: return
        val attachmentEntity = epimDB.attachmentDao().getByGlobalId(globalId)
                ?: Attachment(globalId = globalId)

        // A local attachment at least as new as the row is left alone, as long as the row has a
        // valid date.
        if ((attachmentEntity.lastChanged ?: 0L) >= lastChanged
                && lastChanged > 0) {
            return
        }
        val parentId = record["idParent"].toLongOrNull() ?: return
        val name = record["FileName"]
        // When the download yields nothing, the method returns before storing anything, so a new
        // attachment is neither inserted nor linked.
        val file = downloadFile(name, globalId.toString()).getOrNull() ?: return

        attachmentEntity.apply {
            /*
             * localDB stores file paths as fully qualified names (path included)
             */
            this.filePath = file.path
            this.fileName = name
            this.lastChanged = lastChanged
            // The _id returned by insert is needed by linkAttachmentToObject, which refuses
            // attachments without one.
            this._id = epimDB.attachmentDao().insert(this).toInt()
        }
        linkAttachmentToObject(attachmentEntity, parentId)
    }

    private suspend fun linkAttachmentToObject(attachmentEntity: Attachment, objectGlobalId: Long) {
        // Attachments without a global id or _id, which importAttachmentRecord does not produce,
        // are never linked.
        val attachmentGlobalId = attachmentEntity.globalId ?: return
        val attachmentId = attachmentEntity._id ?: return

        // skip attachments that are already linked
        if (epimDB.attachmentRefDao().getByAttachmentGlobalId(attachmentGlobalId) != null)
            return
        // One ref per attachment global id: an existing ref is kept even if the row now names a
        // different parent object.
        AttachmentRef(null, attachmentGlobalId, attachmentId.toLong(), objectGlobalId).run {
            epimDB.attachmentRefDao().insert(this)
        }
    }

    /**
     * First-pass import of one group row: updates name, date and expanded state, leaving the
     * parent link to importGroup once all groups exist.
     */
    private suspend fun importGroupRecord(csvRecord: CSVRecord): Group? {
        var record = csvRecord
        val lastChanged = getDateFromEPIMDateString(record["LastChanged"], "GMT")?.time ?: 0L
        val globalId = record[0].toLongOrNull() ?: return null
        val group = passDB.groupDao().getByGlobalId(globalId)
                ?: Group(globalId = globalId)

        // An existing group at least as new as the row is returned unchanged, so its memberships
        // are still updated by the caller.
        if ((group.updated ?: 0L) >= lastChanged
                && lastChanged > 0) {
            return group
        }
        group.apply {
            this.name = record["Name"]
            this.updated = lastChanged
            // String.toBoolean gives true only for "true" in any case, so the "0" written by
            // exportEncrypted reads as false.
            this.expanded = record["Expanded"].toBoolean()
            this._id = passDB.groupDao().insert(this).toInt()
        }
        return group
    }

    // Imports one password record from a CSV row; returns null when the row has no valid id
    // or the stored record is not older than the row.
    private suspend fun importPassword(csvRecord: CSVRecord): Password? {
        // An unparsable date becomes 0, which forces the row to be imported over any local copy.
        val dateTime = getDateFromEPIMDateString(csvRecord.get("LastChanged"), "GMT")?.time ?: 0
        val globalId = csvRecord.get(0).toLongOrNull() ?: return null
        val passwordDao = passDB.passwordDao()

        val password = passwordDao.getByGlobalId(globalId) ?: Password(globalId = globalId)
        // Local 2000 against a row dated 1500 returns null and keeps the local password; a row
        // dated 0 always passes.
        if (password.updated ?: 0 >= dateTime && dateTime > 0)
            return null

        // Inserted before the fields are parsed so a new password has an _id for its additional
        // field rows.
        password._id = passwordDao.insert(password).toInt()
        // Fields are separated by CRLF as exportEncryptedCsv writes them; the trailing CRLF yields
        // an empty last entry, which falls through to the else branch and is skipped below.
        val additionalFields = csvRecord.get("FieldsHTML").split("\r\n")
        for (additionalField in additionalFields) {
            var found = true
            // The key is the text before the first "=", so a value that itself contains "=" still
            // lands in the right field.
            when (additionalField.split("=")[0]) {
                "801" -> password.title = additionalField.removePrefix("801=")
                "802" -> password.username = SimpleCrypto.encrypt(masterPassword, additionalField.removePrefix("802="))
                "803" -> password.password = SimpleCrypto.encrypt(masterPassword, additionalField.removePrefix("803="))
                "805" -> password.url = SimpleCrypto.encrypt(masterPassword, Html.fromHtml(additionalField.replace("805=", "")).toString())
                "899" -> {
                    // Notes reverse the export escaping: literal backslash-n sequences become CRLF
                    // again before encryption.
                    var notes = additionalField.replace("899=", "")

                    // Moves a literal backslash-n that precedes </li> to after it, e.g. "x\n</li>"
                    // becomes "x</li>\n" in that literal form, so the line break follows the list
                    // item.
                    while (notes.contains("\\n</li>")) {
                        notes = notes.replace("\\n</li>", "</li>\\n")
                    }

                    // The URL above is HTML-decoded before encryption, but notes are stored with
                    // their markup as received.
                    password.notes = SimpleCrypto.encrypt(masterPassword, notes.replace("\\n", "\r\n"))
                }
                else -> found = false
            }

            // Built-in keys are done; any other key is treated as the global id of an additional
            // field type.
            if (found)
                continue
            val pId = password._id ?: continue
            // A non-numeric key, including the empty last entry, or an id with no matching local
            // type is ignored.
            val type = additionalField.split("=")[0].toLongOrNull() ?: continue
            val typeId = passDB.passAdditionalFieldTypeDao().getByGlobalId(type)?._id ?: continue
            val addFieldDao = passDB.passAdditionalFieldDao()
            val addField = addFieldDao.getByParams(pId.toLong(), typeId.toLong()) ?:
                    AdditionalField(idPassword = pId.toLong(), idType = typeId.toLong(), globalId = EPIMGlobalObject.generateGlobalId(SecureRandom()))
            // Strips the "id=" prefix, leaving the value as stored text without master password
            // encryption.
            addField.value = additionalField.replace(additionalField.split("=")[0] + "=", "")
            addFieldDao.insert(addField)
        }
        // The row's date is stored last, so the next sync compares against the imported date
        // rather than the time of import.
        password.updated = dateTime
        // insert replaces the row of the same _id
        passwordDao.insert(password)

        return password
    }

    /**
     * Replaces the password's tag links with the comma-separated names in the row; an empty Tags
     * column links nothing and removes every existing link.
     */
    private suspend fun importPasswordTags(password: Password, pass: CSVRecord) {
        val lastChanged = getDateFromEPIMDateString(pass.get("LastChanged"), "GMT")?.time ?: 0
        val tags = pass.get("Tags")
        val tagIds = arrayListOf<Int>()
        if(tags.isNotEmpty()) {
            val tagDao = epimDB.tagDao()
            tags.split(",").forEach {
                val tagName = it.trim()
                // Tags are matched by name after trimming, so "work, home" links the tags named
                // "work" and "home" and creates any that do not exist yet.
                val tag = tagDao.getByTagName(tagName) ?: Tag(value = tagName, globalId = EPIMGlobalObject.generateGlobalId(SecureRandom()))
                // Every listed tag, new or existing, takes the row's date as its last change.
                tag.lastChanged = lastChanged
                tag._id = tagDao.insert(tag).toInt()
                tag._id?.let {
                    tagIds.add(it)
                }
                linkPasswordToTag(password, tag)
            }
        }
        // links to tags that are no longer listed for the password are removed
        val tagRefDao = epimDB.tagRefDao()
        // Existing links use module 4 like linkPasswordToTag; any link whose local tag id was not
        // collected above is deleted.
        val links = tagRefDao.getAllByObjectId(password._id?.toLong() ?: 0, 4)
        links?.forEach {
            if(!tagIds.contains(it.tagId?.toInt() ?: 0)) {
                tagRefDao.delete(it)
            }
        }
    }

    /**
     * Creates or updates the link between a password and a tag, returning without effect when
     * either side has no local id or the tag has no global id.
     */
    private suspend fun linkPasswordToTag(password: Password, tag: Tag) {
        val objectId = password._id?.toLong() ?: return
        val tagId = tag._id?.toLong() ?: return
        val tagGlobalId = tag.globalId ?: return
        val tagRefDao = epimDB.tagRefDao()
        // An existing ref for the same password, tag and module is reused, so importing the same
        // tag twice does not add a second link.
        val tagRef = tagRefDao.getByParams(objectId, tagId, 4)
                ?: TagRef(objectId = objectId, moduleId = 4L, objectGlobalId = password.globalId)
        tagRef.tagGlobalId = tagGlobalId
        tagRef.tagId = tagId
        tagRefDao.insert(tagRef)
    }

    /**
     * Imports the groups file in two passes: first each group with its memberships, then the
     * parent links, then on later syncs deletes groups the file no longer lists.
     */
    private suspend fun importPasswordsFromCsv(records: CSVParser) {
        val passwordGlobalIds = ArrayList<Long>()
        val csvRecords = records.records
        csvRecords.forEach {
            val globalId = it.get(0).toLongOrNull() ?: return@forEach
            passwordGlobalIds.add(globalId)
            // Returns the existing group even when it is not updated, so its memberships are still
            // refreshed from PassEntries.
            val group = importGroupRecord(it)
            val groupId = group?._id ?: 0
            // An empty PassEntries column splits to one empty string, which matches no password
            // and leaves the group with no memberships.
            val passwordsId = it.get("PassEntries").split(",")
            updateGroupMembership(groupId, passwordsId.toMutableList())
        }
        // second pass runs after all records of the first pass are imported
        csvRecords.forEach {
            if (it.get(0).toLongOrNull() != null) {
                importGroup(it)
            }
        }

        // On a first sync local groups missing from the file are kept, as in the other imports.
        val firstImport = (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0)
                <= 0)
        if (firstImport) return
        //delete unexisting folders
        val groupDao = passDB.groupDao()
        groupDao.getAll().forEach {
            // The list holds the global ids of the groups in the file, so any local group not
            // among them is deleted with its memberships.
            if (!passwordGlobalIds.contains(it.globalId)) {
                deleteGroup(it)
            }
        }
    }

    /**
     * Makes the group's memberships match the listed password global ids: listed [A, B] with
     * existing memberships A and C inserts B and deletes C.
     */
    private suspend fun updateGroupMembership(idGroup: Int, globalIdPasswords: MutableList<String>) {
        val idPasswords = mutableListOf<Int>()
        // Passwords not found locally get id 0 and are ignored, which is why tryUpdateData imports
        // passwords before groups.
        globalIdPasswords.forEach {
            val password = passDB.passwordDao().getByGlobalId(it.toLongOrNull() ?: 0)
            val idPassword = password?._id ?: 0
            if (idPassword > 0) {
                idPasswords.add(idPassword)
                val groupMembership = passDB.groupMembershipDao().getByParam(idGroup, idPassword)
                if (groupMembership == null) {
                    passDB.groupMembershipDao().insert(GroupMembership(null, idGroup.toLong(), idPassword.toLong()))
                }
            }
        }
        // drop memberships of passwords that are no longer in the group
        passDB.groupMembershipDao().getAllByGroupId(idGroup)?.forEach {
            // Memberships are compared by local password id against the ids collected above.
            if (!(it.passwordId?.toInt() in idPasswords)) {
                passDB.groupMembershipDao().delete(it)
            }
        }
    }

    /**
     * Runs a whole sync in the background: an offline check with a toast on the calling thread,
     * then fetch, import and upload on the IO dispatcher with listener calls on the main thread.
     */
    fun tryUpdateData(syncCloudListener: ProcessListener) {
        if (!EPIMApplication.isDeviceOnline(context)) {
            Toast.makeText(context, R.string.no_available_network_connection, Toast.LENGTH_SHORT).show()
            return
        }

        // The scope is created per call and not kept, so a running sync cannot be cancelled
        // through this class.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                //start Sync
                syncCloudListener.onStart()
            }

            // The predefined field types are seeded only before the first completed sync, so later
            // syncs rely on the server file for them.
            if (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0) == 0L) {
                syncAdditionalFieldTypes()
            }

            var passFieldsParser: CSVParser? = null
            // PassFields and PassAttachments are fetched as plain CSV, while PassEntries and
            // PassGroups are decrypted with the account password.
            var result = fetchCsv("$PATH_FILES_RESOURCE${credentials.userName}/PassFields.csv", false)
            if (result.isSuccess) {
                passFieldsParser = result.getOrNull()
            }

            val passFieldsError = result.exceptionOrNull()
            if (passFieldsError != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passFieldsError.message ?: "")
                }
                return@launch
            }

            var passEntryParser: CSVParser? = null
            result = fetchCsv("$PATH_FILES_RESOURCE${credentials.userName}/PassEntries.csv", true)
            if (result.isSuccess) {
                passEntryParser = result.getOrNull()
            }

            val passEntryError = result.exceptionOrNull()
            if (passEntryError != null) {
                // Each error path closes the parsers opened so far before reporting, since no
                // import will consume them.
                passFieldsParser?.close()
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passEntryError.message ?: "")
                }
                return@launch
            }

            var passGroupParser: CSVParser? = null
            result = fetchCsv("$PATH_FILES_RESOURCE${credentials.userName}/PassGroups.csv", true)
            if (result.isSuccess) {
                passGroupParser = result.getOrNull()
            }

            val passGroupError = result.exceptionOrNull()
            if (passGroupError != null) {
                passFieldsParser?.close()
                passEntryParser?.close()
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passGroupError.message ?: "")
                }
                return@launch
            }

            var passAttachmentParser: CSVParser? = null
            result = fetchCsv("$PATH_FILES_RESOURCE${credentials.userName}/PassAttachments.csv", false)
            if (result.isSuccess) {
                passAttachmentParser = result.getOrNull()
            }

            val passAttachmentError = result.exceptionOrNull()
            if (passAttachmentError != null) {
                passFieldsParser?.close()
                passEntryParser?.close()
                passGroupParser?.close()
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passAttachmentError.message ?: "")
                }
                return@launch
            }

            // Import order matters: field types first so additional fields resolve their type,
            // passwords before groups so memberships resolve, attachments last; a null parser
            // means the file was unchanged or absent.
            if (passFieldsParser != null) {
                passFieldsParser.use { importAdditionalFieldTypes(it) }
            }
            if (passEntryParser != null) {
                passEntryParser.use { importPasswords(it) }
            }
            if (passGroupParser != null) {
                passGroupParser.use { importPasswordsFromCsv(it) }
            }
            if (passAttachmentParser != null) {
                passAttachmentParser.use { syncAttachments(it) }
            }
            // Uploads happen after imports so the uploaded files contain the merged data; only
            // upload errors are caught here, import exceptions are not.
            try {
                syncPasswords()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(e.message ?: "")
                }
                return@launch
            }

            // onStop is reached only when fetching and syncPasswords both completed without an
            // exception.
            withContext(Dispatchers.Main) {
                //stop sync
                syncCloudListener.onStop()
            }
        }
    }

    /**
     * Receives sync progress; tryUpdateData calls every method on the main dispatcher, onStart
     * first and then onFailure with the exception message, or onStop.
     */
    interface ProcessListener {
        fun onStart()
        fun onFailure(message: String)
        fun onStop()
    }
}

// Stores the attachment sync date once an attachment upload has been answered.
private class PassAttachSyncDateCallback(val passwordSyncManager: PasswordSyncManager, val attachSyncDate: Long) : (Response) -> Unit {

    /**
     * Stores the later of now and the date read before upload, so the attachment sync date never
     * moves backwards; it is written once for each uploaded attachment.
     */
    override fun invoke(response: Response) {
        passwordSyncManager.preferences.edit()
            .putLong("rp_pref_key_last_sync_date_attach", max(System.currentTimeMillis(), attachSyncDate))
            .apply()

    }
}

// Removes the uploaded CSV file and remembers whether the upload went through.
private class TempFileCleanupCallback(val bContinue: Ref.BooleanRef, val file: File) : (Response) -> Unit {

    /**
     * Once one upload fails the flag stays false: true and false gives false, and later successes
     * cannot restore it; the file is deleted either way since its bytes were already sent.
     */
    override fun invoke(response: Response) {
        bContinue.element = bContinue.element && response.isSuccessful
        file.delete()
    }
}

// Removes the uploaded CSV file and remembers whether the upload went through.
private class BackupCleanupCallback(val bContinue: Ref.BooleanRef, val file: File) : (Response) -> Unit {

    /**
     * Same flag rule as the field-types upload, applied to PassAttachments.csv; a failure here
     * blocks the cloud-files date in CloudSyncDateCallback.
     */
    override fun invoke(response: Response) {
        bContinue.element = bContinue.element && response.isSuccessful
        file.delete()
    }
}

// Removes the uploaded CSV file and remembers whether the upload went through.
private class StagingCleanupCallback(val bContinue: Ref.BooleanRef, val file: File) : (Response) -> Unit {

    /**
     * Same flag rule for the encrypted entries file; the encrypted temp copy is removed whether or
     * not the upload succeeded.
     */
    override fun invoke(response: Response) {
        bContinue.element = bContinue.element && response.isSuccessful
        file.delete()
    }
}

// Removes the uploaded CSV file and, when all uploads went through, stores the cloud files sync date.
private class CloudSyncDateCallback(
    val bContinue: Ref.BooleanRef,
    val passwordSyncManager: PasswordSyncManager,
    val file: File,
    val cloudFilesSyncDate: Long
) : (Response) -> Unit {

    /**
     * The temp file is removed first, so it is gone even when the date is not stored.
     */
    override fun invoke(response: Response) {
        file.delete()
        // The date is stored only when all four CSV uploads succeeded; a partly failed run leaves
        // the old date, so the next sync re-imports server files modified after it.
        if (bContinue.element && response.isSuccessful) {
            passwordSyncManager.preferences.edit()
                .putLong("rp_pref_key_last_sync_date_cloud_files", max(System.currentTimeMillis(), cloudFilesSyncDate))
                .apply()
        }
    }
}
