package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.toEPIMDateString
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.Attachment
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.DeletedCloudFile
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.managers.FileManager
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import java.io.File
import java.io.OutputStreamWriter
import java.util.Date

class PasswordSyncManager(private val context: Context,
                          userName: String,
                          password: String,
                          path: String,
                          passDB: PassDB,
                          epimDB: EpimDB,
                          accountName: String?) {
    companion object {
        private val FIELDS_CSV_PASS = arrayOf("", "LastChanged", "IsPrivate", "Fields", "ReadOnly",
                "Tags", "FieldsHTML", "IconIndex")
        private val FIELDS_CSV_ATTACHMENTS = arrayOf("", "idParent", "LastChanged", "FileName")
        private val FIELDS_CSV_PASS_FIELDS = arrayOf("", "LastChanged", "Name", "Index", "Type",
                "Values", "")
    }

    private val passDB: PassDB = passDB

    private val epimDB: EpimDB = epimDB

    private val httpClient: HttpClient = HttpClient(context)
    private val credentials: Credentials = Credentials(userName, password)
    private val baseUrl: String = "https://$userName.v$path"
    private val additionalFieldTypes = mutableListOf<AdditionalFieldType>()
    private val preferences: SharedPreferences = context.getSharedPreferences("${BuildConfig.APP_ID}.PasswordSyncManager",
            Context.MODE_PRIVATE)
    private val accountName: String? = accountName

    // Adds a deleted cloud file record for the attachment unless one already exists.
    private suspend fun addDeletedAttachmentRecord(attachment: Attachment) {
        attachment.globalId?.let {
            epimDB.deletedCloudFileDao().apply {
                getByAttachmentGlobalId(it.toString())
                        ?: run { insert(
                                DeletedCloudFile(
                                        attachmentGlobalId = it.toString(),
                                        fileName = attachment.fileName,
                                        objectClass = 5L)) }
            }
        }
    }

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
                            it.globalId ?: 0L
                        }?.toLongArray()?.let{
                            epimDB.attachmentRefDao().getByAllByObjectGlobalIdList(it)
                        }?.forEach {
                            it.attachmentId?.let {
                                epimDB.attachmentDao().getById(it)
                            }?.apply {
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
}
