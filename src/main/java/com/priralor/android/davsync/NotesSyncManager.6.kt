package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.dataBaseRoom.data.notesDB.Tree
import com.priralor.android.essentialpim.managers.FileManager
import com.priralor.android.essentialpim.toEPIMDateString
import com.google.common.io.Files
import com.onegravity.rteditor.media.MediaUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter

class NotesSyncManager(private val context: Context, private val notesDb: NotesDB,
                       private val epimDb: EpimDB, url: String, user: String?, password: String?, remoteFolder: String?) {

    private val httpClient: HttpClient
    private val credentials: Credentials
    private val preferences: SharedPreferences
    private val serverUrl: String
    private val remoteFolder: String

    @Throws(IOException::class)
    private suspend fun createSheetsCsv(): File {
        val result: File = FileManager.createEmptyTempFile(context)
        val stream = FileOutputStream(result)
        stream.write(byteArrayOf())
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)

        writer.use {
            val csvFormat = CSVFormat.DEFAULT.withHeader(*FIELDS_CSV_SHEET).withDelimiter(';')
            val printer = CSVPrinter(writer, csvFormat)

            printer.use {
                val sheetList = notesDb.sheetDao().getAll()
                for (sheet in sheetList) {
                    val note = notesDb.noteDao().getById(sheet.noteId ?: 0L)

                    // do not export the sheet without note.
                    if (note != null) {
                        printer.printRecord(sheet.globalId, note.globalId, toEPIMDateString(Date(sheet.updated ?: 0L), "GMT"), sheet.title,
                                0, 0x1fffffff, 0, 0, null)
                    }
                }
                printer.flush()
            }
        }
        return result
    }

    @Throws(IOException::class)
    private suspend fun createTreesCsv(): File {
        val result: File = FileManager.createEmptyTempFile(context)
        val stream = FileOutputStream(result)
        stream.write(byteArrayOf())
        val writer = OutputStreamWriter(stream, Charsets.UTF_8)

        writer.use {
            val csvFormat = CSVFormat.DEFAULT.withHeader(*treeHeaders).withDelimiter(';')
            val printer = CSVPrinter(writer, csvFormat)

            printer.use {
                val list: List<Tree> = notesDb.treeDao().getAll()

                for (mTree in list) {
                    printer.printRecord(mTree.globalId, toEPIMDateString(Date(mTree.updated ?: 0L), "GMT"), mTree.title, 0x1fffffff, 0, 0, null)

                }
                printer.flush()
            }
        }
        return result
    }

    //region encoding files to Base64
    private fun encodeFileToBase64(file: File): String? {
        var encodedFile: String? = null
        try {
            val fileByteArray: ByteArray = Files.toByteArray(file)
            encodedFile = Base64.encodeToString(fileByteArray, Base64.DEFAULT)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return encodedFile
    }

    private fun saveBase64Image(base64ImageData: String, extFile: String): File? {
        var fo: FileOutputStream? = null
        val imgFile: File = MediaUtils.createUniqueFile(getPhotosDir(), "image.$extFile", "image/$extFile", false)

        try {
            fo = FileOutputStream(imgFile)
            val bytesRecovered = Base64.decode(base64ImageData, Base64.DEFAULT)
            fo.write(bytesRecovered)
            fo.flush()
            fo.close()
            return imgFile
        } catch (e: Exception) {
            if (fo != null) {
                fo.close()
            }
            return null
        }
    }
    //endregion

    private val attachmentDir: File
        get() {
            val dir = File(FileManager.getAbsolutePath(context, false), ".Attachment")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return dir
        }

    private fun getPhotosDir(): File {
        val dir = context.getDir("photos", Context.MODE_PRIVATE)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    private suspend fun reassignNotesToTree(entityTreeLocal: Tree) {
        // move notes to another tree
        val name = entityTreeLocal.title ?: return
        val treeId = entityTreeLocal._id ?: return
        val newTrees = notesDb.treeDao().getAllByName(name.trim()) ?: return

        for (newTree in newTrees) {
            val newTreeId = newTree._id ?: continue
            if (newTreeId != treeId) {
                val notes = notesDb.noteDao().getByTreeId(treeId)
                if (notes != null) {
                    for (note in notes) {
                        note.treeId = newTreeId.toLong()
                        notesDb.noteDao().update(note)
                    }
                }

                // delete the local tree
                deleteTreeCascade(entityTreeLocal)
            }
        }
    }

    companion object {
        private val treeHeaders = arrayOf("", "LastChanged", "Name", "Color", "IsPrivate", "ReadOnly")
        private val FIELDS_CSV_NOTE = arrayOf("", "idParent", "LastChanged", "Title", "IsPrivate", "IconIndex", "idTree",
                "Expanded", "Index", "ReadOnly", "Tags")
        private val FIELDS_CSV_SHEET = arrayOf("", "idNote", "LastChanged", "Name", "IsPrivate", "Color", "Index", "ReadOnly")

    }


}
