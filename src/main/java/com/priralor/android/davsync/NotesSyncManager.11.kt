package com.priralor.android.davsync

import android.content.Context
import android.widget.Toast
import com.priralor.android.essentialpim.EPIMApplication
import com.priralor.android.essentialpim.R
import com.priralor.android.essentialpim.dataBaseRoom.data.EpimDB
import com.priralor.android.essentialpim.dataBaseRoom.data.NotesDB
import java.io.BufferedReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotesSyncManager(
    private val notesDb: NotesDB,
    private val epimDb: EpimDB,
    private val httpClient: HttpClient,
    val credentials: Credentials,
    private val context: Context
) {

    fun tryUpdateData(syncCloudListener: ProcessListener) {
        // The Toast is shown on the caller's thread, so this must be called from one that can show
        // it. When offline, no listener callback fires, not even onStart.
        if (!EPIMApplication.isDeviceOnline(context)) {
            Toast.makeText(context, R.string.no_access_to_internet, Toast.LENGTH_SHORT).show()
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Main) {
                syncCloudListener.onStart()
            }

            val treesUrl = ("https://dav.example/cloud/remote.php/dav/files/"
                    + credentials.userName + "/NoteTrees.csv")

            // All four files are fetched before any import runs, so a failure on any one of them
            // reports and aborts before anything is imported.
            val treesResult = tryGetRemoteFileResource(treesUrl)
            val treesException = treesResult.exceptionOrNull()
            if (treesException != null) {
                withContext(Dispatchers.Main) {
                    // If the exception has no message, toString() gives the text "null".
                    syncCloudListener.onFailure(treesException.message.toString())
                }
                return@launch
            }

            // A null reader with no exception skips only the tree import; the other files are
            // still fetched.
            val bufferedReaderTrees: BufferedReader? = treesResult.getOrNull()

            val notesUrl = "https://dav.example/cloud/remote.php/dav/files/" + credentials.userName + "/Notes.csv"
            val notesResult = tryGetRemoteFileResource(notesUrl)
            val notesException = notesResult.exceptionOrNull()
            if (notesException != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(notesException.message.toString())
                }
                return@launch
            }
            val bufferedReaderNotes: BufferedReader? = notesResult.getOrNull()

            val tabsUrl = "https://dav.example/cloud/remote.php/dav/files/" + credentials.userName + "/NoteTabs.csv"
            val tabsResult = tryGetRemoteFileResource(tabsUrl)
            val tabsException = tabsResult.exceptionOrNull()
            if (tabsException != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(tabsException.message.toString())
                }
                return@launch
            }
            val bufferedReaderTabs: BufferedReader? = tabsResult.getOrNull()

            val attachmentsUrl = "https://dav.example/cloud/remote.php/dav/files/" + credentials.userName + "/NoteAttachments.csv"
            val attachmentsResult = tryGetRemoteFileResource(attachmentsUrl)
            val attachmentsException = attachmentsResult.exceptionOrNull()
            if (attachmentsException != null) {
                withContext(Dispatchers.Main) {
                    syncCloudListener.onFailure(attachmentsException.message.toString())
                }
                return@launch
            }
            val bufferedReaderAttachments: BufferedReader? = attachmentsResult.getOrNull()

            // The import order follows the references in the headers: notes carry idTree, sheets
            // carry idNote and attachments carry idParent.
            bufferedReaderTrees?.let {
                importTrees(it)
            }

            bufferedReaderNotes?.let {
                importNotes(it)
            }

            bufferedReaderTabs?.let {
                importSheets(it)
            }

            bufferedReaderAttachments?.let {
                importAttachments(it)
            }

            // This runs even when every reader was null.
            sync()
            withContext(Dispatchers.Main) {
                // onStop is reached only on success. The failure paths end with onFailure alone.
                syncCloudListener.onStop()
            }
        }
    }

    /**
     * The callbacks are delivered on the main thread.
     */
    interface ProcessListener {
        fun onFailure(message: String)
        fun onStart()
        fun onStop()
    }

    companion object {
        private val treeHeaders = arrayOf(
                "ID",
                "LastChanged",
                "Name",
                "Color",
                "IsPrivate",
                "ReadOnly"
        )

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
                "Tags"
        )

        private val sheetHeaders = arrayOf(
                "ID",
                "idNote",
                "LastChanged",
                "Name",
                "IsPrivate",
                "Color",
                "Index",
                "ReadOnly"
        )

        private val attachmentHeaders = arrayOf(
                "ID",
                "idParent",
                "LastChanged",
                "FileName"
        )

        /**
         * Each getter returns the same array instance, so changing an element changes it for every
         * caller.
         */
        val FIELDS_CSV_TREE: Array<String>
            get() = Companion.treeHeaders

        val FIELDS_CSV_NOTE: Array<String>
            get() = noteHeaders

        val FIELDS_CSV_SHEET: Array<String>
            get() = Companion.sheetHeaders

        val FIELDS_CSV_ATTACHMENTS: Array<String>
            get() = Companion.attachmentHeaders
    }
}
