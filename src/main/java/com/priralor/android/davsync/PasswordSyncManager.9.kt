package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import android.text.Html
import com.priralor.android.essentialpim.EPIMGlobalObject
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.crypto.SimpleCrypto
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.PassDB
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalField
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalFieldType
import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.Password
import org.apache.commons.csv.CSVRecord
import java.security.SecureRandom

class PasswordSyncManager(private val passDB: PassDB,
                          private val epimDB: EpimDB,
                          private val httpClient: HttpClient,
                          private val credentials: Credentials,
                          private val context: Context,
                          private val additionalFieldTypes: List<AdditionalFieldType>,
                          private val baseUrl: String,
                          val preferences: SharedPreferences,
                          val accountName: String) {

    // Imports one password record from a CSV row; returns null when the row has no valid id
    // or the stored record is not older than the row.
    private suspend fun importPassword(csvRecord: CSVRecord): Password? {
        val dateTime = getDateFromEPIMDateString(csvRecord.get("LastChanged"), "GMT")?.time ?: 0
        val globalId = csvRecord.get(0).toLongOrNull() ?: return null
        val passwordDao = passDB.passwordDao()

        val password = passwordDao.getByGlobalId(globalId) ?: Password(globalId = globalId)
        if (password.updated ?: 0 >= dateTime && dateTime > 0)
            return null

        password._id = passwordDao.insert(password).toInt()
        val additionalFields = csvRecord.get("FieldsHTML").split("\r\n")
        for (additionalField in additionalFields) {
            var found = true
            when (additionalField.split("=")[0]) {
                "801" -> password.title = additionalField.replace("801=", "")
                "802" -> password.username = SimpleCrypto.encrypt(accountName, additionalField.replace("802=", ""))
                "803" -> password.password = SimpleCrypto.encrypt(accountName, additionalField.replace("803=", ""))
                "805" -> password.url = SimpleCrypto.encrypt(accountName, Html.fromHtml(additionalField.replace("805=", "")).toString())
                "899" -> {
                    var notes = additionalField.replace("899=", "")

                    while (notes.contains("\\n</li>")) {
                        notes = notes.replace("\\n</li>", "</li>\\n")
                    }

                    password.notes = SimpleCrypto.encrypt(accountName, notes.replace("\\n", "\r\n"))
                }
                else -> found = false
            }

            if (found)
                continue
            val pId = password._id ?: continue
            val type = additionalField.split("=")[0].toLongOrNull() ?: continue
            val typeId = passDB.passAdditionalFieldTypeDao().getByGlobalId(type)?._id ?: continue
            val addFieldDao = passDB.passAdditionalFieldDao()
            val addField = addFieldDao.getByParams(pId.toLong(), typeId.toLong()) ?:
                    AdditionalField(idPassword = pId.toLong(), idType = typeId.toLong(), globalId = EPIMGlobalObject.generateGlobalId(SecureRandom()))
            addField.value = additionalField.replace(additionalField.split("=")[0] + "=", "")
            addFieldDao.insert(addField)
        }
        password.updated = dateTime
        passwordDao.update(password)

        return password
    }

    companion object {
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
    }
}
