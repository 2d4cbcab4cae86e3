package com.priralor.android.davsync

import android.content.Context
import android.content.SharedPreferences
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import org.apache.commons.csv.CSVRecord
import java.io.BufferedReader

class NotesSyncManager(
    private val notesDb: NotesDB,
    private val epimDb: EpimDB,
    private val httpClient: HttpClient,
    private val credentials: Credentials,
    private val context: Context,
    private val serverUrl: String,
    private val remoteFolder: String,
    val preferences: SharedPreferences
) {

    companion object {
        private val FIELDS_CSV_SHEET = arrayOf("ID", "idNote", "LastChanged", "Name", "IsPrivate", "Color", "Index", "ReadOnly")
        private val ATTACHMENT_FIELDS_CSV = arrayOf("ID", "idParent", "LastChanged", "FileName")
    }

    private suspend fun importNotes(reader: BufferedReader) {
        val idsList = arrayListOf<Long>()
        val csvParser = openCsvParser(reader)
        // The records are read once and walked twice: parents are linked after all notes exist
        val csvRecords = csvParser.records
        csvRecords.forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            // Rows whose first column is not a number are skipped, and their notes count as absent
            // from the cloud.
            if (id != null) {
                // The id is recorded even if importNote returns null, so that note is not pruned
                // below.
                idsList.add(id)
                importNote(csvRecord)?.let { note ->
                    syncNoteTags(note, csvRecord)
                }
            }
        }
        // This second pass runs after every note is imported, so a parent listed later in the file
        // can still be found.
        csvRecords.forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id != null) {
                linkNoteParent(csvRecord)
            }
        }

        //removing deleted filed in cloud from local db
        val cloudLastSyncDate = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0L)
        // Missing notes are pruned only after an earlier cloud sync; on the first sync (stored
        // date 0) local notes absent from the cloud are kept.
        if (cloudLastSyncDate > 0L) {
            notesDb.noteDao().getAll()?.forEach {
                if (!idsList.contains(it.globalId))
                    deleteNoteCascade(it)
            }
        }
    }

    private suspend fun linkNoteParent(csvRecord: CSVRecord) {
        //update parentId
        val noteGlobalId = csvRecord.get(0).toLongOrNull() ?: return

        val currentNote = notesDb.noteDao().getByGlobalId(noteGlobalId) ?: return
        // A blank or non-numeric idParent returns early and leaves the note's current parent
        // unchanged.
        val parentNoteGlobalId = csvRecord.get("idParent").toLongOrNull() ?: return

        // A missing parent resets the note to the root level
        currentNote.parentId = notesDb.noteDao().getByGlobalId(parentNoteGlobalId)?._id?.toLong() ?: 0L
        notesDb.noteDao().insert(currentNote)
    }

    private suspend fun importSheets(reader: BufferedReader) {
        val idsList = arrayListOf<Long>()
        val csvParser = openCsvParser(reader)
        csvParser.forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id !=null) {
                idsList.add(id)
                importSheetRecord(csvRecord)
            }
        }

        val cloudLastSyncDate = preferences.getLong("nt_pref_key_last_sync_date_sheet", 0L)
        if (cloudLastSyncDate > 0L){ //Sync has been done already. we should delete detected in cloud deleted items
            notesDb.sheetDao().getAll().forEach {
                if (!idsList.contains(it.globalId)){
                    deleteSheetCascade(it)
                }
            }
        }
    }

    private suspend fun importTrees(reader: BufferedReader){
        val idsList = arrayListOf<Long>()
        openCsvParser(reader).forEach { csvRecord ->
            val id = csvRecord[0].toLongOrNull()
            if (id != null){
                idsList.add(id)
                importTree(csvRecord)
            }
        }
        val cloudLastSyncDate = preferences.getLong("nt_pref_key_last_sync_date_cloud_files", 0L)
        // A tree absent from the cloud is deleted only after an earlier sync; otherwise its notes
        // are reassigned instead.
        notesDb.treeDao().getAll().forEach {
            if (!idsList.contains(it.globalId)){
                if (cloudLastSyncDate > 0L) deleteTreeCascade(it)
                else reassignNotesToTree(it)
            }
        }
    }


}
