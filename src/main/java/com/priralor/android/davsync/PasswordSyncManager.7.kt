package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.apache.commons.csv.CSVRecord

class PasswordSyncManager(val context: Context, settings: Settings) {

    private lateinit var passDB: PassDB
    private lateinit var epimDB: EpimDB
    private lateinit var httpClient: HttpClient
    private lateinit var credentials: Credentials
    private lateinit var additionalFieldTypes: List<AdditionalFieldType>
    private lateinit var baseUrl: String
    private var accountName: String? = null
    internal lateinit var preferences: SharedPreferences

    private suspend fun syncPasswords() {
        deleteOrphanedCloudFiles()

        // A default of 0 means that on the first run every record with a positive lastChanged
        // counts as changed.
        val cloudFilesSyncDate = preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0)
        val attachSyncDate = preferences.getLong("rp_pref_key_last_sync_date_attach", 0)

        val passFieldsFile = exportAdditionalFieldTypesToCsv()
        val passFieldsUrl = "https://cloud.example/remote.php/dav/files/${credentials.userName}/PassFields.csv"
        val attachFile = exportAttachmentsToCsv()
        val attachUrl = "https://cloud.example/remote.php/dav/files/${credentials.userName}/PassAttachments.csv"
        val passEntriesFile = exportEncryptedCsv()
        val passEntriesUrl = "https://cloud.example/remote.php/dav/files/${credentials.userName}/PassEntries.csv"
        val passGroupsFile = exportEncrypted()
        val passGroupsUrl = "https://cloud.example/remote.php/dav/files/${credentials.userName}/PassGroups.csv"
        // Shared across the four CSV upload callbacks. It starts true and each callback ANDs in
        // its own result, so one failed upload keeps it false for the rest.
        val bContinue = Ref.BooleanRef()
        bContinue.element = true

        // process attachments
        val passGlobalIds = passDB.passwordDao().getAll().map { it.globalId ?: 0L }
        epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(passGlobalIds.toLongArray())?.let { attachRefs ->
            epimDB.attachmentDao().getAllByIdList(attachRefs.map { it.attachmentId ?: 0L }.toLongArray())?.let { attachments ->
                for (attachment in attachments) {
                    // A missing lastChanged counts as 0, so that attachment is never newer than
                    // the stored date and is skipped.
                    if ((attachment.lastChanged ?: 0L) <= attachSyncDate) {
                        continue
                    }

                    val attachFile = attachment.filePath?.let { File(it) }
                    if (attachFile == null || !attachFile.exists()) {
                        continue
                    }

                    attachment.globalId?.let {
                        // The upload URL is baseUrl followed by the attachment's globalId. An
                        // attachment without a globalId is not uploaded.
                        val davResource = DavResource(httpClient.okHttpClient, "$baseUrl$it".toHttpUrl())
                        davResource.put(attachFile.asRequestBody("*/*".toMediaTypeOrNull()), null, false,
                            AttachSyncDateCallback(this, attachSyncDate)
                        )
                    }

                }
            }
        }

        // upload pass fields
        var davResource = DavResource(httpClient.okHttpClient, passFieldsUrl.toHttpUrl())
        davResource.put(passFieldsFile.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false,
            TempFileCleanupCallback(bContinue, passFieldsFile)
        )

        davResource = DavResource(httpClient.okHttpClient, attachUrl.toHttpUrl())
        // Here attachFile is the CSV from exportAttachmentsToCsv(), not the per-attachment file
        // declared inside the loop above.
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
        // The groups upload goes last so that its callback sees the results of the three earlier
        // uploads before it stores the cloud files sync date.
        davResource.put(passGroupsFile.readBytes().toRequestBody("text/csv".toMediaTypeOrNull()), null, false,
            CloudSyncDateCallback(bContinue, this, passGroupsFile, cloudFilesSyncDate)
        )
    }

    private suspend fun importFieldTypeRecord(csvRecord: CSVRecord) {
        // An unparsable or missing LastChanged becomes 0.
        var lastChanged: Long = getDateFromEPIMDateString(csvRecord.get("LastChanged"), "GMT")?.time ?: 0

        // The first column is the global id. A row whose id is not numeric is ignored.
        csvRecord.get(0).toLongOrNull()?.also { globalId ->
            passDB.passAdditionalFieldTypeDao().let{ dao ->
                (dao.getByGlobalId(globalId) ?: AdditionalFieldType(globalId = globalId)).let { dfRecord ->
                    if (dfRecord.lastChanged ?: 0 < lastChanged || lastChanged <= 0) {
                        dfRecord.typeName = csvRecord.get("Name")
                        dfRecord.lastChanged = lastChanged
                        dao.insert(dfRecord)
                    }
                }
            }
        }
    }



    companion object {
        val FIELDS_CSV_PASS =
            arrayOf("ID",
            "LastChanged",
            "IsPrivate",
            "Fields",
            "ReadOnly",
            "Tags",
            "FieldsHTML",
            "IconIndex")


        val FIELDS_CSV_PASS_GROUP = arrayOf("ID",
            "idParent",
            "LastChanged",
            "Name",
            "IsPrivate",
            "IconIndex",
            "Expanded",
            "Index",
            "PassEntries",
            "ReadOnly")

        val FIELDS_CSV_ATTACHMENTS = arrayOf("ID",
            "idParent",
            "LastChanged",
            "FileName")

        val FIELDS_CSV_PASS_FIELDS = arrayOf("ID",
            "LastChanged",
            "Name",
            "Index",
            "Type",
            "Values",
            "")

    }
}

// Stores the attachment sync date once an attachment upload has been answered.
private class AttachSyncDateCallback(val passwordSyncManager: PasswordSyncManager, val attachSyncDate: Long) : (Response) -> Unit {

    override fun invoke(response: Response) {
        // max keeps the stored date from moving backwards. For example, if the clock reads 1000
        // but the previous date was 1500, 1500 is kept.
        passwordSyncManager.preferences.edit()
            .putLong("rp_pref_key_last_sync_date_attach", max(System.currentTimeMillis(), attachSyncDate))
            .apply()

    }
}

// Removes the uploaded CSV file and remembers whether the upload went through.
private class TempFileCleanupCallback(val bContinue: Ref.BooleanRef, val file: File) : (Response) -> Unit {

    override fun invoke(response: Response) {
        // Once false, the flag stays false, whatever later responses bring.
        bContinue.element = bContinue.element && response.isSuccessful
        file.delete()
    }
}

// Removes the uploaded CSV file and remembers whether the upload went through.
private class BackupCleanupCallback(val bContinue: Ref.BooleanRef, val file: File) : (Response) -> Unit {

    override fun invoke(response: Response) {
        bContinue.element = bContinue.element && response.isSuccessful
        file.delete()
    }
}

// Removes the uploaded CSV file and remembers whether the upload went through.
private class StagingCleanupCallback(val bContinue: Ref.BooleanRef, val file: File) : (Response) -> Unit {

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

    override fun invoke(response: Response) {
        // The file is deleted even when the upload failed.
        file.delete()
        // The date is stored only when this upload and every earlier CSV upload succeeded.
        // Otherwise the next sync treats the same files as changed again.
        if (bContinue.element && response.isSuccessful) {
            passwordSyncManager.preferences.edit()
                .putLong("rp_pref_key_last_sync_date_cloud_files", max(System.currentTimeMillis(), cloudFilesSyncDate))
                .apply()
        }
    }
}
