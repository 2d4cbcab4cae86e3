package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences

import at.bitfire.dav4jvm.DavResource
import com.priralor.android.essentialpim.EPIMGlobalObject
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.epimDB.AttachmentRef
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Media
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Sheet
import com.onegravity.rteditor.utils.io.FilenameUtils

import java.io.BufferedReader
import java.io.File
import java.security.SecureRandom
import java.util.regex.Pattern

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser

class NotesSyncManager internal constructor(private val notesDb: NotesDB, private val epimDb: EpimDB, private val httpClient: HttpClient, private val credentials: Credentials,
                                            private val context: Context,
                                            private val serverUrl: String, private val remoteFolder: String,
                                            internal val preferences: SharedPreferences) {
    companion object {
        private val treeHeaders = arrayOf("ID", "LastChanged", "Name", "Color", "IsPrivate", "ReadOnly")
        private val FIELDS_CSV_SHEET = arrayOf("ID", "idNote", "LastChanged", "Name", "IsPrivate",
                "Color", "Index", "ReadOnly")
        private val ATTACHMENT_FIELDS_CSV = arrayOf("ID", "idParent", "LastChanged", "FileName")
        private val DELETEDFOLDER_CSV = arrayOf("ID", "Name")
    }

    // CSV
    private fun openCsvParser(bufferedReader: BufferedReader): CSVParser {
        // The first line is read as the header, values are trimmed and fields are split on ';'.
        return CSVParser(bufferedReader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withTrim().withDelimiter(';'))
    }

    private suspend fun saveInlineImages(textHTML: String, entitySheet: Sheet): String {
        // Without a sheet id or update time no Media row can be linked, so the HTML is returned
        // untouched.
        val sheetId = entitySheet._id ?: return textHTML
        val updated = entitySheet.updated ?: return textHTML
        // Matches are taken from the original text; replacements go into the result
        var newTextHTML = textHTML
        // The lazy pattern takes the quoted data URI up to the next double quote, quotes included,
        // so each embedded image is matched on its own.
        val p = Pattern.compile("\"data:image.+?base64,.+?\"")
        val m = p.matcher(textHTML)
        while (m.find()) {
            val img = textHTML.substring(m.start(), m.end())
            val extPattern = Pattern.compile("data:image/.+?;base64")
            val extMatcher = extPattern.matcher(img)
            var extFile = ""
            if (extMatcher.find()) {
                val calc = img.substring(extMatcher.start(), extMatcher.end())
                // Leaves only the image subtype, e.g. "data:image/png;base64" becomes "png"; it
                // stays empty if the URI carries no such part.
                extFile = calc.replace("(data:image/|;base64)".toRegex(), "")
            }
            // Strips the prefix and both quotes, leaving the bare base64 payload.
            val base64ImageData = img.replace("(data:image.+?base64,|\")".toRegex(), "")
            val openFileOutput = saveBase64Image(base64ImageData, extFile)
            if (openFileOutput != null) {
                val globalId = EPIMGlobalObject.generateGlobalId(SecureRandom())

                val fileName = openFileOutput.name
                val filePath = openFileOutput.path
                val media = Media(scale = 70, sheetId = sheetId.toLong(), fileName = fileName, filePath = filePath, lastChanged= updated, globalId = globalId)
                notesDb.mediaDao().insert(media)

                // The quotes are kept, so src="data:..." becomes src="id:<globalId>", the form
                // restoreInlineImages looks for.
                val newImg = "\"id:$globalId\""
                newTextHTML = newTextHTML.replace(img, newImg)

            }
        }
        return newTextHTML
    }

    private suspend fun restoreInlineImages(textHTML: String): String {

        // Matches are taken from the original text; replacements go into the result
        var newTextHTML = textHTML
        val p = Pattern.compile("src=\"id:.+?\"")
        val m = p.matcher(textHTML)
        while (m.find()) {
            val imgHtml = textHTML.substring(m.start(), m.end())
            // A reference whose id is not a number is left in the HTML as it is.
            val id = imgHtml.replace("(src=\"id:|\")".toRegex(), "").toLongOrNull() ?: continue
            val media: Media? = notesDb.mediaDao().getByGlobalId(id)
            // With no stored media or file path, the id reference stays in the text.
            val filePath = media?.filePath ?: continue
            val extension = FilenameUtils.getExtension(filePath)
            val file = File(filePath)
            val base64FileData = encodeFileToBase64(file)
            if (base64FileData != null) {
                val base64Data = "data:image/$extension;base64,$base64FileData"
                // Only the id:<n> part is swapped, keeping the surrounding src quotes, which
                // undoes saveInlineImages.
                newTextHTML = newTextHTML.replace("id:$id", base64Data)
            }
        }
        return newTextHTML
    }

    private suspend fun purgeDeletedCloudFiles()
    {
        // Records addressed by file name on the server
        val deletedFiles = epimDb.deletedCloudFileDao().getAllByCloudObjectType(4);
        if (deletedFiles != null) {
            for (delFile in deletedFiles) {
                if (delFile.cloudFilename != null) {
                    val davResource = DavResource(httpClient.okHttpClient, "${serverUrl}${delFile.cloudFilename}".toHttpUrl())
                    var delSuccess = false
                    try {
                        // The delete is only sent from inside the GET callback, and delSuccess is
                        // only set from the delete callback.
                        davResource.get("*&#47;*") {
                            davResource.delete {
                                delSuccess = true
                            }
                        }
                    } catch (e: Exception) {
                        // the record is kept and tried again on the next run
                    }

                    // The pending record is removed only after the server confirmed the delete.
                    if (delSuccess) {
                        epimDb.deletedCloudFileDao().delete(delFile)
                    }
                }
            }
        }

        // Records addressed by cloud uid in the remote folder
        val deletedRefFiles = epimDb.deletedCloudFileDao().getAllByCloudObjectType(8);
        if (deletedRefFiles != null) {
            for (delFile in deletedRefFiles) {
                if (delFile.cloudUid != null) {
                    val davResource = DavResource(httpClient.okHttpClient, "${remoteFolder}${delFile.cloudUid}".toHttpUrl())
                    var delSuccess = false
                    try {
                        davResource.get("*&#47;*") {
                            davResource.delete {
                                delSuccess = true
                            }
                        }
                    } catch (e: Exception) {
                        // the record is kept and tried again on the next run
                    }

                    if (delSuccess) {
                        epimDb.deletedCloudFileDao().delete(delFile)
                    }
                }
            }
        }
    }

    
    private suspend fun deleteAttachmentRef(attachmentRef: AttachmentRef) {
        epimDb.attachmentRefDao().delete(attachmentRef)

        // A null attachmentId is looked up as 0; if nothing is found, only the ref row is removed.
        epimDb.attachmentDao().getById(attachmentRef.attachmentId ?: 0L)?.let { attachment ->
            epimDb.attachmentDao().delete(attachment)
            // The database row goes first, then the local file; a failed file delete is not
            // checked.
            attachment.filePath?.let { File(it).delete() }

            markAttachmentDeleted(attachment)
        }
    }

}
