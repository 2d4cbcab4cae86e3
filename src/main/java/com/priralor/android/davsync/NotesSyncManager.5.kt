package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import com.priralor.android.essentialpim.managers.FileManager
import com.priralor.android.essentialpim.toEPIMDateString
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Date
import kotlin.text.Charsets

class NotesSyncManager(
  private val notesDb: NotesDB,
  private val epimDb: EpimDB,
  private val httpClient : HttpClient,
  private val credentials: Credentials,
  private val context : Context,
  private val serverUrl : String,
  private val remoteFolder: String,
  private val preferences: SharedPreferences) {

  companion object {
    private val treeHeaders = arrayOf(
            "ID",
            "LastChanged",
            "Name",
            "Color",
            "IsPrivate",
            "ReadOnly")

    private val noteHeaders = arrayOf(
            "ID",
            "idParent",
            "LastChanged",
            "Title",
            "IsPrivate",
            "IconIndex",
            "idTree",
            "Expanded",
            "Index",
            "ReadOnly",
            "Tags")

    private val FIELDS_CSV_SHEET = arrayOf("ID",
            "idNote",
            "LastChanged",
            "Name",
            "IsPrivate",
            "Color",
            "Index",
            "ReadOnly")

    private val ATTACHMENT_FIELDS_CSV = arrayOf("ID",
            "idParent",
            "LastChanged",
            "FileName")
  }

  // Writes every note that has a tree, with its parent, tree and tags, to a
  // semicolon-separated UTF-8 CSV temp file that starts with a byte order mark.
  private suspend fun exportNotesCsv() : File {
    val csvFile = FileManager.createEmptyTempFile(context)

    // This stream is closed when the writer below closes, which use does even on failure.
    FileOutputStream(csvFile).apply {
      // The byte order mark goes straight to the raw stream before the writer wraps it, so it
      // comes before the header row.
      write(byteArrayOf(-17, -69, -65))
    }.let {

      OutputStreamWriter(it, Charsets.UTF_8).use {
        CSVPrinter(it, CSVFormat.DEFAULT.withHeader(*noteHeaders).withDelimiter(';')).use {

          // A note whose tree is not found, or whose treeId is null (looked up as 0), is skipped;
          // a parent that is not found is written as 0.
          notesDb.noteDao().getAll()?.forEach { note ->
            notesDb.treeDao().getById(note.treeId ?: 0)?.also { notesTree ->
              val parentGlobalId = notesDb.noteDao().getById(note.parentId ?: 0)?.globalId ?: 0L

              val tagValuesList = mutableListOf<String>()
              epimDb.tagRefDao().getAllByObjectId((note._id
                      ?: 0).toLong(), 2)?.forEach { tagRef ->
                epimDb.tagDao().getByGlobalId(tagRef.tagGlobalId ?: 0)?.apply {
                  // Tags are joined with commas into one field; the semicolon delimiter keeps them
                  // in one cell.
                  value?.also { tagValuesList.add(it) }
                }
              }

              // Values follow the noteHeaders order; the five flag and index columns are always 0,
              // and a null updated becomes the epoch in GMT.
              it.printRecord(
                      note.globalId, //globalId
                      parentGlobalId, //parent id
                      toEPIMDateString(Date(note.updated ?: 0), "GMT"),
                      note.title,
                      0,
                      0,
                      notesTree.globalId, //tree
                      0,
                      0,
                      0,
                      tagValuesList.joinToString(","),
                      null)

            }

          }

          it.flush()
        }
      }
    }

    return csvFile
  }

}
