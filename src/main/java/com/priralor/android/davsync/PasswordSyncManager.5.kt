package com.priralor.android.davsync

import android.content.Context
import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Group
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Password
import com.priralor.android.essentialpim.managers.FileManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.io.File

class PasswordSyncManager(
    val context: Context,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    baseUrl: String,
    private val accountName: String?,
    private val epimDB: EpimDB,
    private val passDB: PassDB
) {

    private val preferences = PasswordBox.getPreferences(context)

    /**
     * Ensures one trailing slash so "$baseUrl$fileUID" forms a child path, e.g. "a/dav" becomes
     * "a/dav/".
     */
    private val baseUrl: String = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

    /**
     * Read once when the manager is built; syncAdditionalFieldTypes works on this snapshot, not on
     * later rows.
     */
    private val additionalFieldTypes = passDB.passAdditionalFieldTypeDao().getAll()


    // 803 and 804 are the global ids of the group types
    private fun globalIdKind(globalId: Long?) : Int {
        return if (globalId == 803L || globalId == 804L) 1 else 0
    }

    private fun getAttachmentDir(): File {
        // Created on first use if missing.
        val attachmentDir = File(FileManager.getAbsolutePath(context, false), ".Attachment")
        if (!attachmentDir.exists()) {
            attachmentDir.mkdirs()
        }
        return attachmentDir
    }


    private suspend fun deleteOrphanedCloudFiles() {
        val list = epimDB.deletedCloudFileDao().getAllByCloudObjectType(5)
        if (list != null) {
            for (cloudFile in list) {
                val fileUID = cloudFile.cloudUid
                if (fileUID != null) {
                    // Records with a null cloudUid are skipped and stay in the table.
                    val fileResource = DavResource(httpClient.okHttpClient, ("$baseUrl$fileUID").toHttpUrl())
                    var isFileDeleted = false
                    try {
                        fileResource.get("*&#47;*") {
                            // the file is still on the server: remove it there
                            fileResource.delete { isFileDeleted = true }
                        }
                    } catch (e : Exception) {
                    }

                    // The record is removed only after the server confirmed the delete; a failed
                    // request leaves it for the next run.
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
     * The reference goes first, then the attachment row, its file and a deleted-attachment record.
     */
    private suspend fun deleteAttachmentRef(attachmentRef: AttachmentRef) {
        epimDB.attachmentRefDao().delete(attachmentRef)
        // A null attachmentId is looked up as id 0.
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



    private suspend fun deleteGroup(entityGroup: Group) {
        passDB.groupDao().delete(entityGroup)
        // Memberships are found by the group's local _id, with null read as 0.
        val list = passDB.groupMembershipDao().getAllByGroupId(entityGroup._id?.toLong() ?: 0L)
        if (list != null) {
            passDB.groupMembershipDao().delete(list)
        }
    }

    private suspend fun deletePassword(entityPassword: Password) {
        passDB.passwordDao().delete(entityPassword)
        // Tags match the local _id, but attachments match globalId.
        val tags = epimDB.tagRefDao().getAllByObjectId(entityPassword._id?.toLong() ?: 0, 4)
        if (tags != null) {
            epimDB.tagRefDao().delete(tags)
        }
        epimDB.attachmentRefDao().getByAllByObjectGlobalId(entityPassword.globalId ?: 0L)?.let { attachmentRefs ->
            for (attachmentRef in attachmentRefs) {
                // Each reference goes through deleteAttachmentRef so its stored file is removed as
                // well.
                deleteAttachmentRef(attachmentRef)
            }
        }
    }


    private suspend fun syncAdditionalFieldTypes() {
        for (additionalFieldType in additionalFieldTypes) {
            // Types without a globalId are never inserted; types whose globalId already exists are
            // left as they are.
            additionalFieldType.globalId?.let {
                if (passDB.passAdditionalFieldTypeDao().getByGlobalId(it.toLong()) == null) {
                    passDB.passAdditionalFieldTypeDao().insert(additionalFieldType)
                }
            }
        }
    }


    companion object {
        private val FIELDS_CSV_PASS = arrayOf("ID", "LastChanged", "IsPrivate", "Fields", "ReadOnly", "Tags", "FieldsHTML", "IconIndex")
        private val FIELDS_CSV_PASS_GROUP = arrayOf("ID", "idParent", "LastChanged", "Name", "IsPrivate", "IconIndex", "Expanded", "Index", "PassEntries", "ReadOnly")
        private val FIELDS_CSV_ATTACHMENTS = arrayOf("ID", "idParent", "LastChanged", "FileName")
        private val FIELDS_CSV_PASS_FIELDS = arrayOf("ID", "LastChanged", "Name", "Index", "Type", "Values", "")
    }

}
