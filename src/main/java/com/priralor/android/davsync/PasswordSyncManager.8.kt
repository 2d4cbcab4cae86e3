package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Group
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import org.apache.commons.csv.CSVRecord

class PasswordSyncManager(
    private val context: Context,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    private val baseUrl: String,
    private val preferences: SharedPreferences
) {

    private val passDB: PassDB = PassDB.getInstance(context)
    private val epimDB: EpimDB = EpimDB.getInstance(context)

    /**
     * Loaded once at construction and sorted by order.
     */
    private val additionalFieldTypes: List<AdditionalFieldType> =
        passDB.additionalFieldTypeDao().getAll().sortedBy { it.order }

    private suspend fun importAttachmentRecord(csvRecord: CSVRecord) {
        var record = csvRecord
        val lastChanged = getDateFromEPIMDateString(record["LastChanged"], "GMT")?.time ?: 0L
        val globalId = record[0].toLongOrNull() ?: return
        val attachmentEntity = epimDB.attachmentDao().getByGlobalId(globalId)
                ?: Attachment(globalId = globalId)

        // The record is skipped only when it has a valid timestamp and the local copy is at least
        // as new; a missing or unparseable LastChanged (0) always re-imports.
        if ((attachmentEntity.lastChanged ?: 0L) >= lastChanged
                && lastChanged > 0) {
            return
        }
        val parentId = record["idParent"].toLongOrNull() ?: return
        val name = record["FileName"]
        // A failed download drops the record before anything is written to the database.
        val file = downloadFile(name, globalId.toString()).getOrNull() ?: return

        attachmentEntity.apply {
            /*
             * localDB stores file paths as fully qualified names (path included)
             */
            this.filePath = file.path
            this.fileName = name
            this.lastChanged = lastChanged
            // The row id from insert is kept on the entity because the link below needs it.
            this._id = epimDB.attachmentDao().insert(this).toInt()
        }
        linkAttachmentToObject(attachmentEntity, parentId)
    }

    private suspend fun linkAttachmentToObject(attachmentEntity: Attachment, objectGlobalId: Long) {
        val attachmentGlobalId = attachmentEntity.globalId ?: return
        val attachmentId = attachmentEntity._id ?: return

        // skip attachments that are already linked
        if (epimDB.attachmentRefDao().getByAttachmentGlobalId(attachmentGlobalId) != null)
            return
        AttachmentRef(null, attachmentGlobalId, attachmentId.toLong(), objectGlobalId).run {
            epimDB.attachmentRefDao().insert(this)
        }
    }

    private suspend fun importGroupRecord(csvRecord: CSVRecord): Group? {
        var record = csvRecord
        val lastChanged = getDateFromEPIMDateString(record["LastChanged"], "GMT")?.time ?: 0L
        val globalId = record[0].toLongOrNull() ?: return null
        val group = passDB.groupDao().getByGlobalId(globalId)
                ?: Group(globalId = globalId)

        if ((group.updated ?: 0L) >= lastChanged
                && lastChanged > 0) {
            // An up-to-date group is still returned, so null means only that the first column was
            // not a numeric id.
            return group
        }
        group.apply {
            this.name = record["Name"]
            this.updated = lastChanged
            // Only "true", in any letter case, gives true; any other text gives false.
            this.expanded = record["Expanded"].toBoolean()
            this._id = passDB.groupDao().insert(this).toInt()
        }
        return group
    }

}
