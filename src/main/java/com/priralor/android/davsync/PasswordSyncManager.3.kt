package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.toEPIMDateString
import com.priralor.android.essentialpim.crypto.DAVSynCrypto
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.managers.FileManager
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Date

class PasswordSyncManager private constructor(private val context: Context,
                                                      private val baseUrl: String,
                                                      private val credentials: Credentials) {
    companion object {
        private val FIELDS_CSV_PASSWORD = arrayOf("ID", "LastChanged", "IsPrivate", "Fields", "ReadOnly", "Tags",
                "FieldsHTML", "IconIndex")
        private val FIELDS_CSV_PASS_GROUP = arrayOf("ID", "idParent", "LastChanged", "Name", "IsPrivate", "IconIndex",
                "Expanded", "Index", "PassEntries", "ReadOnly")
        private val FIELDS_CSV_PASS_FILE = arrayOf("ID", "idParent", "LastChanged", "FileName")
        private val FIELDS_CSV_FIELD_TYPE = arrayOf("ID", "LastChanged", "Name", "Index", "Type", "Values", "")
    }

    /**
     * These must be set before exportEncrypted runs, or access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var passDB: PassDB
    private lateinit var epimDB: EpimDB
    private lateinit var httpClient: HttpClient
    private lateinit var additionalFieldTypes: List<AdditionalFieldType>
    internal lateinit var preferences: SharedPreferences
    private var accountName: String? = null

    // Writes all password groups with the global ids of their passwords into a CSV file
    // and returns an encrypted copy of it.
    private suspend fun exportEncrypted(): File {
        val inputFile = FileManager.createEmptyTempFile(context)
        // The byte order mark goes straight to the stream before the writer wraps it, so it
        // precedes the header row.
        val fos = FileOutputStream(inputFile)
        // UTF-8 byte order mark
        fos.write(byteArrayOf(-17, -69, -65))
        // Closing the writer also closes fos.
        OutputStreamWriter(fos, Charsets.UTF_8).use { dos ->
            CSVPrinter(dos, CSVFormat.DEFAULT
                    .withHeader(*FIELDS_CSV_PASS_GROUP)
                    .withDelimiter(';')).use { printer ->
                val groups = passDB.groupDao().getAll()
                for (group in groups) {
                    val passEntries = mutableListOf<Long>()
                    val groupMemberships = passDB.groupMembershipDao().getAllByGroupId(group._id?.toLong() ?: 0L)
                    if (groupMemberships != null) {
                        for (groupMembership in groupMemberships) {
                            // Memberships whose password is not found are skipped; a found
                            // password without a global id is listed as 0.
                            val p = passDB.passwordDao().getById(groupMembership.passwordId ?: 0L)
                            if (p != null) {
                                passEntries.add(p.globalId ?: 0L)
                            }
                        }
                    }

                    // A missing parent (idParent null is looked up as 0) gives parentId 0, so
                    // top-level groups refer to parent 0.
                    val parent = passDB.groupDao().getById(group.idParent ?: 0L)
                    val parentId = parent?.globalId ?: 0L
                    // Ids are written as global ids, not local _id values, and the update time is
                    // rendered in GMT. PassEntries is comma-joined inside the ';'-delimited row,
                    // e.g. "12,15".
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
        DAVSynCrypto.encryptFile(inputFile, tempFile, credentials.password)
        // Only the encrypted copy is returned; the plaintext temp file is removed and the delete
        // result is ignored.
        inputFile.delete()
        return tempFile
    }
}
