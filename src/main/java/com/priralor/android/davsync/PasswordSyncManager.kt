package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.R
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.passwords.fragments.PassPreferenceFragment
import com.priralor.android.passwords.managers.MasterPasswordManager
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord

class PasswordSyncManager(
    private val passDB: PassDB,
    private val epimDB: EpimDB,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    private val context: Context
) {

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
        val FIELDS_CSV_PASS = arrayOf(FIELD_CSV_PASS_ID, FIELD_CSV_PASS_LAST_CHANGED, FIELD_CSV_PASS_IS_PRIVATE,
            FIELD_CSV_PASS_FIELDS, FIELD_CSV_PASS_READ_ONLY, FIELD_CSV_PASS_TAGS, FIELD_CSV_PASS_FIELDS_HTML,
            FIELD_CSV_PASS_ICON_INDEX)

        /**
         * Group, attachment and field columns reuse the password header names, so a rename here
         * changes every table that shares them.
         */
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
        val FIELDS_CSV_PASS_GROUP = arrayOf(FIELD_CSV_PASS_GROUP_ID, FIELD_CSV_PASS_GROUP_ID_PARENT,
            FIELD_CSV_PASS_GROUP_LAST_CHANGED, FIELD_CSV_PASS_GROUP_NAME, FIELD_CSV_PASS_GROUP_IS_PRIVATE,
            FIELD_CSV_PASS_GROUP_ICON_INDEX, FIELD_CSV_PASS_GROUP_EXPANDED, FIELD_CSV_PASS_INDEX,
            FIELD_CSV_PASS_PASS_ENTRIES, FIELD_CSV_PASS_GROUP_READ_ONLY)

        const val FIELD_CSV_ATTACHMENTS_ID = FIELD_CSV_PASS_ID
        const val FIELD_CSV_ATTACHMENTS_ID_PARENT = FIELD_CSV_PASS_GROUP_ID_PARENT
        const val FIELD_CSV_ATTACHMENTS_LAST_CHANGED = FIELD_CSV_PASS_LAST_CHANGED
        const val FIELD_CSV_ATTACHMENTS_FILE_NAME = "FileName"
        val FIELDS_CSV_ATTACHMENTS = arrayOf(FIELD_CSV_ATTACHMENTS_ID, FIELD_CSV_ATTACHMENTS_ID_PARENT,
            FIELD_CSV_ATTACHMENTS_LAST_CHANGED, FIELD_CSV_ATTACHMENTS_FILE_NAME)

        const val FIELD_CSV_PASS_FIELDS_ID = FIELD_CSV_PASS_ID
        const val FIELD_CSV_PASS_FIELDS_LAST_CHANGED = FIELD_CSV_PASS_LAST_CHANGED
        const val FIELD_CSV_PASS_FIELDS_NAME = FIELD_CSV_PASS_GROUP_NAME
        const val FIELD_CSV_PASS_FIELDS_INDEX = FIELD_CSV_PASS_INDEX
        const val FIELD_CSV_PASS_FIELDS_TYPE = "Type"
        const val FIELD_CSV_PASS_FIELDS_VALUES = "Values"
        const val FIELD_CSV_PASS_FIELDS_EMPTY = ""
        val FIELDS_CSV_PASS_FIELDS = arrayOf(FIELD_CSV_PASS_FIELDS_ID, FIELD_CSV_PASS_FIELDS_LAST_CHANGED,
            FIELD_CSV_PASS_FIELDS_NAME, FIELD_CSV_PASS_FIELDS_INDEX, FIELD_CSV_PASS_FIELDS_TYPE,
            FIELD_CSV_PASS_FIELDS_VALUES, FIELD_CSV_PASS_FIELDS_EMPTY)


        const val CRYPTO_MODE = true
    }

    // Predefined field types with fixed global ids
    private val additionalFieldTypes = listOf(
        AdditionalFieldType(
            isDefault = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 801L
        ),
        AdditionalFieldType(
            isDefault = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 802L
        ),
        AdditionalFieldType(
            isDefault = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 803L
        ),
        AdditionalFieldType(
            isDefault = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 804L
        ),
        AdditionalFieldType(
            isDefault = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            globalId = 805L
        ),
        AdditionalFieldType(
            isDefault = true,
            lastChanged = getDateFromEPIMDateString("20010101", "GMT")?.time,
            name = context.getString(R.string.add_field_attachment),
            globalId = 899L
        )
    )

    /**
     * Attachment URLs are built per user from the credentials' user name.
     */
    private val baseUrl = "$PATH_FILES_RESOURCE${credentials.userName}/PassAttachments/"
    private val preferences: SharedPreferences = context.getSharedPreferences("RealPass", Context.MODE_PRIVATE)
    /**
     * Decrypted once, at construction, so the master password must already be stored when this
     * manager is created.
     */
    private val accountName =
        MasterPasswordManager.getInstance(context).decryptPassword(
            PassPreferenceFragment.getEncryptedMasterPassword(context)
        )

    private suspend fun importGroup(csvRecord: CSVRecord) {
        // Only groups that already exist locally are touched. A record with a non-numeric first
        // column or an unknown global id is ignored.
        val groupId = csvRecord[0].toLongOrNull() ?: return
        val entityGroup = passDB.groupDao().getByGlobalId(groupId) ?: return

        // A missing or non-numeric parent id leaves the group unchanged. A numeric id that matches
        // no local group moves the group to the root (0).
        val parentGroupId = csvRecord[FIELD_CSV_PASS_GROUP_ID_PARENT].toLongOrNull() ?: return
        val parentGroupEntity = passDB.groupDao().getByGlobalId(parentGroupId)

        // The local parent is stored by row id, not by the remote global id.
        entityGroup.idParent = parentGroupEntity?._id?.toLong() ?: 0L
        passDB.groupDao().insert(entityGroup)
    }

    private suspend fun importAdditionalFieldTypes(csvParser: CSVParser) {
        val globalIds = ArrayList<Long>()
        // Records whose first column is not a number are skipped and never counted as present
        // remotely.
        csvParser.forEach { csvRecord ->
            val globalId = csvRecord[0].toLongOrNull()
            if (globalId != null) {
                globalIds.add(globalId)
                // Each imported id is collected so the pruning pass can tell which local rows are
                // gone remotely.
                importFieldTypeRecord(csvRecord)
            }
        }
        // Pruning runs only after an earlier cloud sync has been recorded. On a first sync every
        // local field type is missing from the remote list, so deleting then would wipe them all.
        if (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0L) > 0) {
            for (entityAdditionalFieldType in passDB.passAdditionalFieldTypeDao().getAll()) {
                if (!globalIds.contains(entityAdditionalFieldType.globalId)) {
                    deleteAdditionalFieldType(entityAdditionalFieldType)
                }
            }
        }
    }

    private suspend fun importPasswords(csvParser: CSVParser) {
        val globalIds = ArrayList<Long>()
        csvParser.forEach { csvRecord ->
            val globalId = csvRecord[0].toLongOrNull()
            if (globalId != null) {
                globalIds.add(globalId)
                // Tags are imported only when the password record produced an entity.
                val passwordEntity = importPassword(csvRecord)
                if (passwordEntity != null) {
                    importPasswordTags(passwordEntity, csvRecord)
                }
            }
        }
        // Same guard as for field types: without a recorded earlier sync, local passwords absent
        // from the remote file are kept rather than deleted.
        if (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0L) > 0) {
            for (entityPassword in passDB.passwordDao().getAll()) {
                if (!globalIds.contains(entityPassword.globalId)) {
                    deletePassword(entityPassword)
                }
            }
        }
    }

}
