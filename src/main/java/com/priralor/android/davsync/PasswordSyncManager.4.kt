package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.crypto.DAVSynCrypto
import com.priralor.android.essentialpim.crypto.SimpleCrypto
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.managers.FileManager
import com.priralor.android.essentialpim.toEPIMDateString
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Date

class PasswordSyncManager(
    backupDirectory: File,
    private val passDB: PassDB,
    private val epimDB: EpimDB,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    listener: SyncListener,
    private val context: Context,
    private val additionalFieldTypes: List<AdditionalFieldType>,
    prefs: SharedPreferences,
    private val baseUrl: String,
    private val preferences: SharedPreferences,
    private val masterPassword: String
) {

    companion object {
        private val FIELDS_CSV_PASS = arrayOf(
            "ID", "LastChanged", "IsPrivate", "Fields", "ReadOnly",
            "Tags", "FieldsHTML", "IconIndex"
        )

        private val FIELDS_CSV_PASS_GROUP = arrayOf(
            "ID", "idParent", "LastChanged",
            "Name", "IsPrivate", "IconIndex",
            "Expanded", "Index", "PassEntries", "ReadOnly"
        )

        private val FIELDS_CSV_ATTACHMENTS = arrayOf("ID", "idParent", "LastChanged", "FileName")
    }

    // Writes every password with its tags and additional fields to a CSV file and returns an encrypted copy of it.
    private suspend fun exportEncryptedCsv(): File {
        val unencryptedFile = FileManager.createEmptyTempFile(context)
        // The BOM goes on the raw stream before the writer wraps it, so it lands ahead of the
        // header row.
        val outputStream = FileOutputStream(unencryptedFile)
        // UTF-8 byte order mark
        outputStream.write(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()))

        OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
            CSVPrinter(writer, CSVFormat.DEFAULT.withHeader(*FIELDS_CSV_PASS)
                .withDelimiter(';')).use {

                for (password in passDB.passwordDao().getAll()) {
                    val tags = arrayListOf<String>()

                    // A password without an _id is looked up as 0.
                    epimDB.tagRefDao().getAllByObjectId(password._id?.toLong() ?: 0L,
                    4)?.forEach { tagRef ->
                        val tag = epimDB.tagDao().getByGlobalId(tagRef.tagGlobalId ?: 0L)
                        tag?.value?.let { tags.add(it) }
                    }

                    var fields = ""
                    if (!password.title.isNullOrEmpty()) {
                        fields += "801=${password.title}\n"
                    }
                    if (!password.username.isNullOrEmpty()) {
                        // Username, password, URL and notes are stored encrypted with the master
                        // password and are decrypted here. The title is written as stored.
                        fields += "802=${SimpleCrypto.decrypt(masterPassword, password.username!!)}\n"
                    }
                    if (!password.password.isNullOrEmpty()) {
                        fields += "803=${SimpleCrypto.decrypt(masterPassword, password.password!!)}\n"
                    }
                    if (!password.url.isNullOrEmpty()) {
                        fields += "805=${SimpleCrypto.decrypt(masterPassword, password.url!!)}\n"
                    }
                    if (!password.notes.isNullOrEmpty()) {
                        // Notes are stored with CRLF line breaks. A break right before a closing
                        // list tag is dropped, and every other break becomes a literal
                        // backslash-n, so the note stays on its one 899= line.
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

                            // Each additional field is keyed by its type's globalId. A field whose
                            // type is not found is left out.
                            if (additionalFieldType != null) {
                                fields += "${additionalFieldType.globalId}=${passAdditionalField.value}\n"
                            }
                        }
                    }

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
        // The export is encrypted with the account password, not the master password. The
        // plaintext copy is removed right after.
        DAVSynCrypto.encryptFile(unencryptedFile, encryptedFile, credentials.password)
        unencryptedFile.delete()

        return encryptedFile
    }
}
