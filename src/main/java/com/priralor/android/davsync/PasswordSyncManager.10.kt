package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.EPIMGlobalObject
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Tag
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.TagRef
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Group
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Password
import java.net.URI
import java.security.SecureRandom
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord

// Imports password tags and groups from CSV records and removes local groups and tag links
// that the records no longer contain.
class PasswordSyncManager(
    private val httpClient: HttpClient,
    uri: URI,
    private val additionalFieldTypes: List<AdditionalFieldType>,
    private val preferences: SharedPreferences,
    private val context: Context,
    private val passDB: PassDB,
    auth: String? = null,
    private val credentials: Credentials
) {

    private val baseUrl = "$uri/Passwords"
    private val epimDB = EpimDB.getInstance(context)

    companion object {
        private val FIELDS_CSV_PASS = arrayOf("ID",
                "LastChanged",
                "IsPrivate",
                "Fields",
                "ReadOnly",
                "Tags",
                "FieldsHTML",
                "IconIndex")

        private val FIELDS_CSV_PASS_GROUP = arrayOf("ID",
                "idParent",
                "LastChanged",
                "Name",
                "IsPrivate",
                "IconIndex",
                "Expanded",
                "Index",
                "PassEntries",
                "ReadOnly",
                )
    }

    private suspend fun importPasswordTags(password: Password, pass: CSVRecord) {
        // If the date cannot be parsed, 0 is used.
        val lastChanged = getDateFromEPIMDateString(pass.get("LastChanged"), "GMT")?.time ?: 0
        val tags = pass.get("Tags")
        val tagIds = arrayListOf<Int>()
        if(tags.isNotEmpty()) {
            val tagDao = epimDB.tagDao()
            tags.split(",").forEach {
                val tagName = it.trim()
                // An existing tag with the same name is reused; otherwise a new tag gets a random
                // global ID.
                val tag = tagDao.getByTagName(tagName) ?: Tag(name = tagName, globalId = EPIMGlobalObject.generateGlobalId(SecureRandom()))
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
        // Module 4 marks password links. A link whose tag ID is not among the tags just imported
        // is deleted, so an empty Tags value deletes every link of the password.
        val links = tagRefDao.getAllByObjectId(password._id?.toLong() ?: 0, 4)
        links?.forEach {
            if(!tagIds.contains(it.tagId?.toInt() ?: 0)) {
                tagRefDao.delete(it)
            }
        }
    }

    private suspend fun linkPasswordToTag(password: Password, tag: Tag) {
        // Without both IDs and the tag's global ID, no link is written.
        val objectId = password._id?.toLong() ?: return
        val tagId = tag._id?.toLong() ?: return
        val tagGlobalId = tag.globalId ?: return
        val tagRefDao = epimDB.tagRefDao()
        val tagRef = tagRefDao.getByParams(objectId, tagId, 4)
                ?: TagRef(objectId = objectId, moduleId = 4L, objectGlobalId = password.globalId)
        tagRef.tagGlobalId = tagGlobalId
        tagRef.tagId = tagId
        tagRefDao.insert(tagRef)
    }

    private suspend fun importPasswordsFromCsv(records: CSVParser) {
        val passwordGlobalIds = ArrayList<Long>()
        // The records are read into a list once so that both passes can go over them; the parser
        // itself is read only this one time.
        val csvRecords = records.records
        csvRecords.forEach {
            // A record whose first column is not a number is skipped in both passes, and its ID
            // does not count as present when stale groups are deleted.
            val globalId = it.get(0).toLongOrNull() ?: return@forEach
            passwordGlobalIds.add(globalId)
            val group = importGroupRecord(it)
            val groupId = group?._id ?: 0
            // An empty PassEntries value splits into a single empty string.
            val passwordsId = it.get("PassEntries").split(",")
            updateGroupMembership(groupId, passwordsId)
        }
        // second pass runs after all records of the first pass are imported
        csvRecords.forEach {
            if (it.get(0).toLongOrNull() != null) {
                importAttachmentRecord(it)
            }
        }

        val firstImport = (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0)
                <= 0)
        // With no stored last sync date (0 or less), the import ends here, so local groups missing
        // from the records are only deleted on later syncs.
        if (firstImport) return
        //delete unexisting folders
        val groupDao = passDB.groupDao()
        groupDao.getAll().forEach {
            if (!passwordGlobalIds.contains(it.globalId)) {
                deleteGroup(it)
            }
        }
    }

}
