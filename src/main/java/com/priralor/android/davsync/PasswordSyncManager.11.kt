package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.priralor.android.essentialpim.EPIMApplication
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.GroupMembership
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.csv.CSVParser

/**
 * Pulls the password CSV files for the user from the WebDAV server and merges them into the local
 * password database.
 */
class PasswordSyncManager(val passDB: PassDB, val epimDB: EpimDB, val httpClient: HttpClient, val credentials: Credentials,
                          val context: Context, private val additionalFieldTypes: MutableList<AdditionalFieldType>, private val preferences: SharedPreferences) {

    /**
     * Makes the local memberships of the group match the given global password ids: adds missing
     * links and removes the rest.
     */
    private suspend fun updateGroupMembership(idGroup: Int, globalIdPasswords: MutableList<String>) {
        val idPasswords = mutableListOf<Int>()
        globalIdPasswords.forEach {
            // A global id that doesn't parse as a number is looked up as 0; only matches with a
            // local _id above 0 are linked.
            val password = passDB.passwordDao().getByGlobalId(it.toLongOrNull() ?: 0)
            val idPassword = password?._id ?: 0
            if (idPassword > 0) {
                idPasswords.add(idPassword)
                val groupMembership = passDB.groupMembershipDao().getByParam(idGroup, idPassword)
                // Check first so a repeated sync never inserts a second link for the same pair.
                if (groupMembership == null) {
                    passDB.groupMembershipDao().insert(GroupMembership(null, idGroup.toLong(), idPassword.toLong(), 1, null))
                }
            }
        }
        // drop memberships of passwords that are no longer in the group
        passDB.groupMembershipDao().getAllByGroupId(idGroup)?.forEach {
            // A membership with a null passwordId is never in the list, so it is always deleted.
            if (!(it.passwordId?.toInt() in idPasswords)) {
                passDB.groupMembershipDao().delete(it)
            }
        }
    }

    fun tryUpdateData(syncCloudListener: ProcessListener) {
        // When offline, the listener gets no callbacks at all, not even onStart.
        if (!EPIMApplication.isDeviceOnline(context)) {
            Toast.makeText(context, R.string.no_available_network_connection, Toast.LENGTH_SHORT).show()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                //start Sync
                syncCloudListener.onStart()
            }

            // A stored sync date of 0 (or none) means no sync has run yet, so field types are
            // synced only then.
            if (preferences.getLong("rp_pref_key_last_sync_date_cloud_files", 0) == 0L) {
                syncAdditionalFieldTypes()
            }

            var passFieldsParser: CSVParser? = null
            var result = tryGetRemoteCSVResource("https://sync.example/app/remote.php/dav/files/" + credentials.userName + "/PassFields.csv", false)
            if (result.isSuccess) {
                passFieldsParser = result.getOrNull()
            }

            // A success can still carry a null parser; that file's import is then skipped.
            val passFieldsError = result.exceptionOrNull()
            if (passFieldsError != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passFieldsError.message ?: "")
                }
                return@launch
            }

            var passEntryParser: CSVParser? = null
            result = tryGetRemoteCSVResource("https://sync.example/app/remote.php/dav/files/" + credentials.userName + "/PassEntries.csv", true)
            if (result.isSuccess) {
                passEntryParser = result.getOrNull()
            }

            val passEntryError = result.exceptionOrNull()
            if (passEntryError != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passEntryError.message ?: "")
                }
                return@launch
            }

            var passGroupParser: CSVParser? = null
            result = tryGetRemoteCSVResource("https://sync.example/app/remote.php/dav/files/" + credentials.userName + "/PassGroups.csv", true)
            if (result.isSuccess) {
                passGroupParser = result.getOrNull()
            }

            val passGroupError = result.exceptionOrNull()
            if (passGroupError != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passGroupError.message ?: "")
                }
                return@launch
            }

            var passAttachmentParser: CSVParser? = null
            result = tryGetRemoteCSVResource("https://sync.example/app/remote.php/dav/files/" + credentials.userName + "/PassAttachments.csv", false)
            if (result.isSuccess) {
                passAttachmentParser = result.getOrNull()
            }

            val passAttachmentError = result.exceptionOrNull()
            if (passAttachmentError != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(passAttachmentError.message ?: "")
                }
                return@launch
            }

            // Imports start only after all four downloads succeed, so a failed download changes
            // none of these tables.
            if (passFieldsParser != null) {
                importAdditionalFieldTypesFromCsv(passFieldsParser)
            }
            if (passEntryParser != null) {
                importPasswordEntriesFromCsv(passEntryParser)
            }
            if (passGroupParser != null) {
                importPasswordsFromCsv(passGroupParser)
            }
            if (passAttachmentParser != null) {
                syncAttachments(passAttachmentParser)
            }
            syncPasswords()

            withContext(Dispatchers.Main) {
                //stop sync
                syncCloudListener.onStop()
            }
        }
    }

    /**
     * Callbacks always run on the main thread; after onFailure, onStop is not called.
     */
    interface ProcessListener {
        fun onStart()
        fun onFailure(message: String)
        fun onStop()
    }

    companion object {
        val FIELDS_CSV_PASS = arrayOf("ID", "LastChanged", "IsPrivate", "Fields", "ReadOnly", "Tags", "FieldsHTML", "IconIndex")
        val FIELDS_CSV_PASS_GROUP = arrayOf("ID", "idParent", "LastChanged", "Name", "IsPrivate", "IconIndex", "Expanded", "Index", "PassEntries", "ReadOnly")
        val FIELDS_CSV_ATTACHMENTS = arrayOf("ID", "idParent", "LastChanged", "FileName")
        val FIELDS_CSV_PASS_FIELDS = arrayOf("ID", "LastChanged", "Name", "Index", "Type", "Values", "")
    }
}
