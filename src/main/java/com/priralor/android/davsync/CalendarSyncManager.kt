/*
 * Synchronises calendar events between the local calendar database and a CalDAV collection, and
 * also exchanges categories (and, through an unused-by-default path, repeating-task rows) as
 * semicolon-delimited CSV files stored next to the collection on the server. The base SyncManager
 * drives the sequence: prepare loads preferences and repositories and imports remote categories,
 * then the listing, download, upload and delete hooks move data, and postProcess uploads
 * categories and refreshes reminders. Downloaded iCalendar text enters through importVEvent, which
 * hands each event to updateEvent. Outgoing events are built by updateRemoteEvent. Two preference
 * timestamps are shared: one for the event sync and one for the CSV files.
 */
package com.priralor.android.davsync

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build

import at.bitfire.dav4jvm.DavCalendar
import at.bitfire.dav4jvm.DavResource
import at.bitfire.dav4jvm.Response
import at.bitfire.dav4jvm.property.GetCTag
import at.bitfire.dav4jvm.property.GetETag
import at.bitfire.dav4jvm.property.GetLastModified
import at.bitfire.dav4jvm.property.SupportedReportSet
import at.bitfire.dav4jvm.property.SyncToken
import at.bitfire.ical4android.Event
import at.bitfire.ical4android.InvalidCalendarException

import com.priralor.android.calendar.database.DBCalendarHelper
import com.priralor.android.calendar.models.CRecurrence
import com.priralor.android.calendar.models.CReminder
import com.priralor.android.calendar.models.EEvent
import com.priralor.android.calendar.models.EEventReminder
import com.priralor.android.calendar.models.EEventSync
import com.priralor.android.davsync.logger.Logger
import com.priralor.android.davsync.model.CloudObject
import com.priralor.android.davsync.model.Collection
import com.priralor.android.davsync.model.SyncState
import com.priralor.android.essentialpim.EPIMApplication
import com.priralor.android.essentialpim.SQLiteRepository
import com.priralor.android.essentialpim.database.DBEpimHelper
import com.priralor.android.essentialpim.database.repository.TagRepository
import com.priralor.android.essentialpim.getDateFromEPIMDateString
import com.priralor.android.essentialpim.managers.FileManager
import com.priralor.android.essentialpim.models.Attachment
import com.priralor.android.essentialpim.models.Category
import com.priralor.android.essentialpim.models.DeletedCloudFile
import com.priralor.android.essentialpim.models.Priority
import com.priralor.android.essentialpim.models.Tag
import com.priralor.android.essentialpim.models.TagRef
import com.priralor.android.essentialpim.receivers.ReminderReceiver
import com.priralor.android.essentialpim.reverseHex
import com.priralor.android.essentialpim.specifications.DeletedCloudFileByType
import com.priralor.android.essentialpim.specifications.EPIMObjectByGlobalId
import com.priralor.android.essentialpim.specifications.TagByValue
import com.priralor.android.essentialpim.toEPIMDateString

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Reader
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Period
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Level

import kotlin.io.readBytes
import kotlin.text.Charsets

import net.fortuna.ical4j.model.DateTime
import net.fortuna.ical4j.model.PropertyList
import net.fortuna.ical4j.model.component.VAlarm
import net.fortuna.ical4j.model.property.DtEnd
import net.fortuna.ical4j.model.property.DtStart
import net.fortuna.ical4j.model.property.ExDate
import net.fortuna.ical4j.model.property.RRule
import net.fortuna.ical4j.model.property.RecurrenceId
import net.fortuna.ical4j.model.property.XProperty

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.toHexString

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord

/**
 * Works on EEventSync objects locally and on a DavCalendar remotely. Every lateinit field is
 * assigned in prepare, so no other override may run before it.
 */
class CalendarSyncManager(context: Context, credentials: Credentials, collection: Collection) :
        SyncManager<EEventSync, DavCalendar>(context, credentials, collection) {
    /**
     * Private preference file that holds the CalDAV sync state, the last event-sync time and the
     * last CSV-file sync time.
     */
    private lateinit var settings: SharedPreferences
    /**
     * Time of the previous completed sync in epoch milliseconds, read in prepare. It stays 0 on a
     * first sync, which makes getLocallyUpdated consider every changed parent event.
     */
    private var lastSyncMillis = 0L

    /**
     * Queue of locally deleted items to be removed from the server. It is filtered by the same
     * type value in both getLocallyDeleted and clearLocallyDeleted.
     */
    private lateinit var deletedCloudFileRepository: SQLiteRepository<DeletedCloudFile>
    private lateinit var categoryRepository: SQLiteRepository<Category>

    private lateinit var dbHelper: DBCalendarHelper

    /**
     * Resolves tag links for events, both when writing X-EPIM-TAGS or the CSV Tags column and when
     * saveTags stores incoming tags.
     */
    private lateinit var tagRepository: TagRepository

    /**
     * Must run before any other hook, because it assigns every lateinit field. Categories are
     * imported here, before events are processed, so incoming X-EPIM-IDCATEGORY values can resolve
     * to local categories.
     */
    override fun prepare(): Boolean {
        // The collection is dereferenced with !!, so a manager built without a collection fails
        // here.
        collectionURL = collection!!.url
        davCollection = DavCalendar(httpClient.okHttpClient, collectionURL)

        settings = context.getSharedPreferences("calendar_preference", Context.MODE_PRIVATE)
        // Missing key yields 0, meaning every locally changed parent event counts as updated.
        lastSyncMillis = settings.getLong("cl_pref_key_last_sync_date_caldav", 0)

        deletedCloudFileRepository = DBEpimHelper.getInstance(context)!!.deletedCloudFileRepository!!
        categoryRepository = DBEpimHelper.getInstance(context)!!.categoryRepository!!
        dbHelper = DBCalendarHelper.getInstance(context)!!

        tagRepository = DBEpimHelper.getInstance(context)!!.tagRepository!!

        // Needs settings and categoryRepository, so it has to follow the assignments above.
        importCategories()

        // Notification channels exist only on API 26 and later, so older devices skip the refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            EPIMApplication.updateCategoryNotificationChannel(context)

        return true
    }

    /**
     * Only EEvent values are accepted. Any other CloudObject throws IllegalArgumentException
     * before any network work is done.
     */
    override fun <F: CloudObject>prepareUpload(resource: F): RequestBody {
        if (resource !is EEvent)
            throw IllegalArgumentException("resource must be Calendar")
        // A null cloud event makes updateRemoteEvent build a fresh Event from the local data
        // alone, so nothing from a previous server copy is merged in.
        val cEvent = updateRemoteEvent(null, resource)
        val outputStream = ByteArrayOutputStream()
        cEvent.write(outputStream)
        return outputStream.toByteArray().toRequestBody(DavCalendar.MIME_ICALENDAR_UTF8)
    }

    /**
     * Asks the collection itself (depth 0) for its sync token and CTag and turns whichever is
     * present into the SyncState stored for the next run.
     */
    override fun queryCapabilities(): SyncState? {
        return useRemoteCollection {
            // check WebDAV Sync support (Collection Sync)
            var remoteSyncState: SyncState? = null
            // SupportedReportSet is requested but not read in this callback. Only the token and
            // CTag feed the returned state.
            it.propfind(0, SupportedReportSet.NAME, GetCTag.NAME, SyncToken.NAME) { response, _ ->
                response[SyncToken::class.java]?.let { syncToken ->
                    remoteSyncState = SyncState(SyncState.Type.COLLECTION_SYNC, syncToken.token)
                }
                // Assigned after the sync-token branch, so when the server reports both, the CTag
                // state is the one returned.
                response[GetCTag::class.java]?.let { cTag ->
                    remoteSyncState = SyncState(SyncState.Type.CTAG, cTag.cTag)
                }
            }
            Logger.log.info("Server supports Collection Sync: $hasCollectionSync")
            remoteSyncState
        }
    }

    /**
     * Chooses between incremental collection sync and a full PROPFIND listing, based on the
     * hasCollectionSync flag of the base class.
     */
    override fun syncAlgorithm() =
            if (hasCollectionSync)
                SyncManager.SyncAlgorithm.COLLECTION_SYNC
            else
                SyncManager.SyncAlgorithm.PROPFIND_REPORT

    /**
     * Null when no state was ever saved. SyncState.fromString receives that null directly.
     */
    override fun getLastSyncState(): SyncState? = SyncState.fromString(
            settings.getString("cl_pref_key_last_sync_state_caldav", null))

    /**
     * Depth-1 PROPFIND asking for ETag and Last-Modified of each member. Every response, including
     * the collection's own SELF entry, is passed to the callback unchanged.
     */
    override fun listAllRemote(callback: (Response, Response.HrefRelation) -> Unit) {
        var eTagDate: Date? = null
        useRemoteCollection { remote ->
            remote.propfind(1, GetETag.NAME, GetLastModified.NAME) { response, relation ->
                if (relation == Response.HrefRelation.SELF) {
                    eTagDate = Date(response[GetLastModified::class.java]?.lastModified ?: 0)
                }
                callback(response, relation)
            }
        }
    }

    override fun clearLocallyDeleted() {
        deletedCloudFileRepository.delete(DeletedCloudFileByType(1))
    }

    override fun getLocallyDeleted() =
            deletedCloudFileRepository.get(DeletedCloudFileByType(1))

    /**
     * Only EEvent objects are removed. Both the series and the task row for the same id are
     * deleted, and the id must not be null.
     */
    override fun deleteLocal(local: CloudObject) {
        if (local is EEvent) {
            dbHelper.deleteSeries(local.id!!.toLong(), true)
            dbHelper.deleteTask(local.id!!.toLong(), true)
        }
    }

    /**
     * Attachments are addressed outside the calendar collection, under the user's ContAttachments
     * folder and named by their global id. Every other object becomes a child of the collection
     * URL named by its cloud file name, which must not be null.
     */
    override fun getHttpUrl(local: CloudObject): HttpUrl =
        if (local is Attachment) {
            (FILE_PATH + credentials.userName + "/ContAttachments/" + local.globalId)
                    .toHttpUrl()
        } else {
            collectionURL.newBuilder()
                    .addPathSegment(local.getCloudFileName()!!)
                    .build()
        }

    /**
     * Candidates for upload are parent events changed since lastSyncMillis. Their exceptions are
     * added later by updateRemoteEvent.
     */
    override fun getLocallyUpdated(): List<CloudObject> = dbHelper.getChangedOnlyParentEvents(lastSyncMillis)


    override fun deleteNotPresentRemotely() = dbHelper.deleteNotPresentRemotely()

    override fun mergeAdditionalData() {
    }

    /**
     * Rejects anything that is not an EEventSync and stores it through updateTask with an empty
     * tag-id list, so the tag ids it collects are not read here.
     */
    override fun updateLocal(local: CloudObject) {
        if (local !is EEventSync)
            throw IllegalArgumentException("resource must be EEventSync")

        val tagIds = mutableListOf<Long>()
        dbHelper.updateTask(local as EEvent, tagIds)
    }

    override fun resetPresentRemotely() = dbHelper.clearRemotelyPresent()

    /**
     * The actual multiget and parsing happen in DownloadRemoteCallback, which receives this
     * manager so it can call back into importVEvent.
     */
    override fun downloadRemote(bunch: List<HttpUrl>) {
        Logger.log.info("Downloading ${bunch.size} iCalendars: $bunch")
        useRemoteCollection(DownloadRemoteCallback(bunch, this))
    }

    /**
     * The state is written only when present, but the last-sync time is always set to now. A run
     * without a new state still moves the window used by getLocallyUpdated on the next sync.
     */
    override fun saveSyncState(state: SyncState?) {
        if (state != null) {
            settings.edit().putString("cl_pref_key_last_sync_state_caldav", state.toString()).apply()
        }
        settings.edit().putLong("cl_pref_key_last_sync_date_caldav", System.currentTimeMillis()).apply()
    }

    /**
     * Writes the remotely-present flag only for events not already marked, which avoids a database
     * write per unchanged event.
     */
    override fun setPresentRemotely(local: CloudObject) {
        if (local is EEvent && local.isRemotelyPresent.not()) {
            dbHelper.setPresentRemotely(local.id!!.toLong())
        }
    }

    override fun findByFileName(name: String): CloudObject? {
        return dbHelper.getTaskByCloudFileName(name)
    }

    /**
     * Runs after the event sync. It pushes the category CSV and then broadcasts to
     * ReminderReceiver with operation "0" so reminders are rescheduled from the updated data.
     */
    override fun postProcess() {
        uploadCategories()
        val intent = Intent(context, ReminderReceiver::class.java)
        intent.putExtra("operation", "0")
        context.sendBroadcast(intent)
    }

    /**
     * Writes every category with a positive global id to a temporary CSV. Columns are global id,
     * last-changed date in GMT, name and color, plus a null terminator column.
     */
    private fun createCategoriesCsv(): File {
        val result = FileManager.createEmptyTempFile(context)
        val fos = FileOutputStream(result)
        fos.write("".toByteArray())
        OutputStreamWriter(fos, Charsets.UTF_8).use { isw ->
            CSVPrinter(isw, CSVFormat.DEFAULT.withHeader(*FIELDS_CSV_CATEGORY_FIELDS).withDelimiter(';')).use { csvFilePrinter ->
                categoryRepository.get().forEach { category ->
                    if (category.globalId > 0) {
                        // A category whose lastChanged is 0 gets both its date and its name
                        // written as empty fields.
                        csvFilePrinter.printRecord(category.globalId,
                            if (category.lastChanged == 0L) "" else toEPIMDateString(Date(category.lastChanged), "GMT"),
                            if (category.lastChanged == 0L) "" else category.text,
                            try {
                                // The color int is turned into hex, its first two hex digits are
                                // dropped, the rest goes through reverseHex and is read back as
                                // base-16. For example, 0xFF112233 becomes "ff112233", then
                                // "112233" before reverseHex. Any failure, such as a hex string
                                // shorter than two characters, writes an empty field.
                                Integer.parseInt(reverseHex(Integer.toHexString(category.color).substring(2)), 16)
                            } catch (e: Exception) {
                                ""
                            },
                            null)
                    }
                }
                csvFilePrinter.flush()
            }
        }
        return result
    }

    /**
     * Exports only child occurrences of repeating events, one CSV row each, with columns in the
     * order of FIELDS_CSV_TASK. A row is written only when the parent's synchro record exists, so
     * its global id can fill idParent.
     */
    private fun createTasksCsv(): File {
        val result = FileManager.createEmptyTempFile(context)
        val fos = FileOutputStream(result)
        fos.write("".toByteArray())
        OutputStreamWriter(fos, Charsets.UTF_8).use { isw ->
            CSVPrinter(isw, CSVFormat.DEFAULT.withHeader(*FIELDS_CSV_TASK).withDelimiter(';')).use { csvFilePrinter ->
                dbHelper.getAllTasks(false, true, true, false)?.forEach { task ->
                    if (task.id == task.parentId || task.parentId <= 0)
                        return@forEach

                    val taskSynchro = dbHelper.getTaskSynchro(task.parentId)
                    if (taskSynchro != null) {
                        // lastChanged, startTime and dueTime are dereferenced with !!, so a child
                        // without any of them stops the export with an exception.
                        csvFilePrinter.printRecord(task.globalId, //"idTask",
                            taskSynchro.globalId, //"idParent",
                            toEPIMDateString(Date(task.lastChanged!!.timeInMillis), "GMT"), //"LastChanged",
                            if (task.repeating == 2) task.subject else "", //"Title",
                            0, //"IsPrivate",
                            toEPIMDateString(Date(task.startTime!!.timeInMillis), "GMT"), //"StartTime",
                            toEPIMDateString(Date(task.dueTime!!.timeInMillis), "GMT"), //"EndTime",
                            if (task.repeating == 2) task.notes?.replace("", "\n") ?: "" else "", //"Text",
                            if (task.repeating == 2) task.location else "", //"Location",
                            when (task.priority) {
                                // Local priorities map to the numbers -2 to 3, with MEDIUM and any
                                // unlisted value written as "0". The import side maps "1" and "-3"
                                // back to MEDIUM and leaves the priority unchanged on "0".
                                Priority.HIGH -> "2"
                                Priority.HIGHEST -> "3"
                                Priority.MEDIUM -> "0"
                                Priority.LOW -> "-1"
                                Priority.LOWEST -> "-2"
                                else -> "0"
                            }, //"Priority",
                            task.category.globalId, //"Category",
                            task.completion, //"Completion",
                            if (task.isExclusive) "1" else "0", //"Exclusive",
                            when (task.repeating) {
                                1 -> "1"
                                0 -> "0"
                                2 -> "2"
                                else -> "0"
                            }, //"Repeating",
                            if (task.isAllDay) "1" else "0", //"AllDay",
                            if (task.isCompleted) toEPIMDateString(Date(task.lastChanged!!.timeInMillis), "GMT") else "", //"Completed",
                            0, //"idContact",
                            0, //"ReadOnly",
                            tagRepository.getTagByRefObjectId(task.id!!.toLong(), 0)?.takeIf { it.isNotEmpty() }?.joinToString(",") ?: "", //Tags
                            null//terminator
                        )
                    }
                }
                csvFilePrinter.flush()
            }
        }
        return result
    }

    /**
     * The first CSV line supplies the column names, so records can be read by header name. Values
     * are trimmed and split on ';', matching the format the export writes.
     */
    private fun createCsvParser(bufferedReader: BufferedReader): CSVParser {
        val csvFormat = CSVFormat.DEFAULT.withFirstRecordAsHeader().withTrim().withDelimiter(';')
        return CSVParser(bufferedReader, csvFormat)
    }

    /**
     * Entry point for each downloaded iCalendar resource. It is applied only when the text holds
     * exactly one event; invalid iCalendar text or any other event count is logged and ignored.
     */
    internal fun importVEvent(fileName: String, eTag: String, reader: Reader) {
        Logger.log.info("processVEvent start")
        val cEvents = try {
            Event.eventsFromReader(reader)
        } catch (e: InvalidCalendarException) {
            Logger.log.info("Received invalid iCalendar, ignoring")
            Logger.log.log(Level.SEVERE, "Received invalid iCalendar, ignoring", e)
            return
        }
        Logger.log.info("processVEvent Event.eventsFromReader(reader) finished")

        // With zero events, or more than one top-level event, nothing is changed locally.
        if (cEvents.size == 1) {
            val cEvent = cEvents.first()
            val localEvent = findByFileName(fileName)

            // Existing events are found by cloud file name. Their reminders and place reminders
            // are cleared first, because updateEvent appends alarms and would otherwise duplicate
            // them on every sync.
            if (localEvent != null) {
                Logger.log.log(Level.INFO, "Updating $fileName in local calendar", cEvent)
                (localEvent as EEvent).eTag = eTag
                localEvent.reminder.clear()
                localEvent.placeReminder.clear()
                updateEvent(localEvent, cEvent, eTag, fileName)
            } else {
                Logger.log.log(Level.INFO, "Adding $fileName to local calendar", cEvent)
                // A new EEvent has no id, so updateEvent inserts it before filling it in.
                updateEvent(EEvent(), cEvent, eTag, fileName)
            }
        } else
            Logger.log.info("Received VCALENDAR with not exactly one VEVENT with UID and without RECURRENCE-ID; ignoring $fileName")
    }

    /**
     * Replaces local categories with those in the remote Categories.csv. It runs only when that
     * file was modified after the last CSV sync, then deletes every local category with a positive
     * global id that the file no longer lists.
     */
    private fun importCategories() {
        val result = tryGetRemoteFileResource(FILE_PATH + credentials.userName + "/Categories.csv")
        if (result.isSuccess) {
            val reader = result.getOrNull()
            if (reader != null) {
                val csvParser = createCsvParser(reader)

                val globalIds = mutableListOf<Long>()
                csvParser.records.forEach {
                    // Rows whose first column is not a number are skipped entirely, so they
                    // neither update a category nor protect one from deletion.
                    globalIds.add(it[0].toLongOrNull() ?: return@forEach)
                    updateCategoryFromRecord(it)
                }

                // Categories with a global id of 0 or below are never deleted here.
                categoryRepository.get().forEach { category ->
                    if (category.globalId > 0 && !globalIds.contains(category.globalId))
                        categoryRepository.delete(category)
                }
            }
        }
    }

    /**
     * Same pattern as importCategories, for child occurrences in TaskRepeating.csv. Rows are
     * applied through updateTaskFromRecord, then local child tasks whose global id is absent from
     * the file are deleted.
     */
    private fun importTasks() {
        val result = tryGetRemoteFileResource(FILE_PATH + credentials.userName + "/TaskRepeating.csv")
        if (result.isSuccess) {
            val reader = result.getOrNull()
            if (reader != null) {
                val csvParser = createCsvParser(reader)
                val globalIds = mutableListOf<Long>()
                csvParser.records.forEach {
                    globalIds.add(it[0].toLongOrNull() ?: return@forEach)
                    updateTaskFromRecord(it)
                }

                // Uses the same parent test as createTasksCsv, so only rows that export would
                // write can be deleted here.
                dbHelper.getAllTasks(false, true, true, false)?.forEach { eEvent ->
                    if (eEvent.id != eEvent.parentId && eEvent.parentId > 0) {
                        if (!globalIds.contains(eEvent.globalId))
                            dbHelper.deleteTask(eEvent, true)
                    }
                }
            }
        }
    }

    /**
     * PUTs the freshly generated category CSV to the user's Categories.csv and removes the
     * temporary file inside the response callback.
     */
    private fun uploadCategories() {
        //upload categories
        val categoriesCsv = createCategoriesCsv()
        val davCategories = DavResource(httpClient.okHttpClient, (FILE_PATH + credentials.userName + "/Categories.csv").toHttpUrl())
        davCategories.put(categoriesCsv.readBytes().toRequestBody("text/csv".toMediaTypeOrNull())) { response ->
            if (response.isSuccessful) {
                // The server's Date header, not the device clock, becomes the CSV sync time. The
                // next tryGetRemoteFileResource then ignores this same upload, whose Last-Modified
                // is not later.
                val lastModified = response.headers.getDate("date")?.time ?: 0
                val lastSync = settings.getLong("cl_pref_key_last_sync_date_caldav_cloud_files", 0)
                val editor = settings.edit()
                // The stored time only moves forward. A missing Date header gives 0 and changes
                // nothing.
                if (lastSync < lastModified) {
                    editor.putLong("cl_pref_key_last_sync_date_caldav_cloud_files", lastModified).apply()
                }
            }
            //clear temporary csv files
            categoriesCsv.delete()
        }
    }

    /**
     * Downloads a file beside the collection. The returned Result is always a success, so callers
     * must test the reader for null.
     */
    fun tryGetRemoteFileResource(resourcePath: String): Result<BufferedReader?> {
        val httpUrl = resourcePath.toHttpUrl()
        val davCsv = DavResource(httpClient.okHttpClient, httpUrl)
        var reader: BufferedReader? = null

        try {
            davCsv.get("") { response ->
                if (response.isSuccessful) {
                    val lastSync = settings.getLong("cl_pref_key_last_sync_date_caldav_cloud_files", 0)
                    // The body is used only when the server's Last-Modified is strictly later than
                    // the stored CSV sync time. A missing header counts as 0, so such a file is
                    // never imported.
                    val lastModified = response.headers.getDate("Last-Modified")?.time ?: 0
                    // The whole body is read into memory and wrapped in a reader. The response is
                    // closed after the callback, so a lazy stream could not be used here.
                    if (lastModified > lastSync) {
                        val stringContent = response.body?.string()
                        reader = BufferedReader(StringReader(stringContent))
                    }
                }
            }
        } catch (e: Exception)
        {
            //ok
        }

        // Any network or HTTP exception inside the try is swallowed, giving the same null reader
        // as an unmodified file.
        return Result.success(reader)
    }

    /**
     * update EEvent from iCalendar object
     * @param localEvent local EEvent object
     * @param cloudEvent iCalendar object of remote event to update from.
     */
    fun updateEvent(localEvent: EEvent, cloudEvent: Event) {
        // Used for exception occurrences. The empty ETag and file name are stored on them, since
        // exceptions travel inside their parent's resource.
        updateEvent(localEvent, cloudEvent, "", "")
    }

    /**
     * Copies one iCalendar event into a local EEvent and saves it, then applies the event's
     * exceptions to the matching local exception tasks. New events are inserted first, because
     * later steps read localEvent.id with !!.
     */
    fun updateEvent(localEvent: EEvent, cloudEvent: Event, cloudETag: String, cloudFilename: String) {
        val tagIds = mutableListOf<Long>()
        if (localEvent.id == null) {
            dbHelper.addTask(localEvent, tagIds)
            localEvent.uid = cloudEvent.uid
            // The global id comes from an MD5 hash of the UID through
            // CalendarAttachmentsSyncManager.getMd5Hash, and is set only when that hash is
            // available.
            cloudEvent.uid?.let {
                CalendarAttachmentsSyncManager.getMd5Hash(it)?.let { hash ->
                    localEvent.globalId = hash.toLong()
                }
            }
        }

        localEvent.subject = cloudEvent.summary ?: ""
        localEvent.location = cloudEvent.location
        val dateFormat = SimpleDateFormat("")
        val startTime = GregorianCalendar()
        // Date-only values are recognised by VALUE=DATE among the DTSTART parameters and are
        // parsed from their text. Date-time values use their instant directly, and a missing
        // DTSTART gives 0.
        if (cloudEvent.dtStart?.parameters.toString().contains("VALUE=DATE"))
            startTime.timeInMillis = dateFormat.parse(cloudEvent.dtStart?.value ?: "").let { it?.time ?: 0L }
        else
            startTime.timeInMillis = cloudEvent.dtStart?.date?.time ?: 0L
        val dueTime = GregorianCalendar()
        if (cloudEvent.dtEnd?.parameters.toString().contains("VALUE=DATE"))
            // An all-day DTEND is exclusive in iCalendar, so one day (86,400,000 ms) is taken off.
            // A one-day event thus ends on its start day locally, and updateRemoteEvent adds the
            // day back.
            dueTime.timeInMillis = dateFormat.parse(cloudEvent.dtEnd?.value ?: "").let { (it?.time ?: 0L) - 86400000 }
        else
            dueTime.timeInMillis = cloudEvent.dtEnd?.date?.time ?: 0L
        localEvent.startTime = startTime
        localEvent.dueTime = dueTime
        // All-day status follows DTSTART only. A DTEND without VALUE=DATE does not change it.
        localEvent.isAllDay = cloudEvent.dtStart?.parameters.toString().contains("VALUE=DATE")

        localEvent.eTag = cloudETag
        localEvent.setRemotelyPresent()
        localEvent.setCloudFileName(cloudFilename)

        localEvent.notes = cloudEvent.description

        // Vendor X-EPIM properties carry fields that plain iCalendar lacks. Values outside the
        // listed cases leave the field unchanged, and X-EPIM-TEXTHTML, when present, replaces the
        // DESCRIPTION copied above.
        cloudEvent.unknownProperties.forEach {
            when (it.name) {
                "X-EPIM-COMPLETION" ->
                    localEvent.completion = it.value.toByte()
                "X-EPIM-EXCLUSIVE" ->
                    when (it.value) {
                        "0" -> localEvent.isExclusive = false
                        "1" -> localEvent.isExclusive = true
                    }
                "X-EPIM-IDCATEGORY" ->
                    categoryRepository.getFirst(EPIMObjectByGlobalId(it.value.toIntOrNull() ?: 0))?.let { category ->
                        localEvent.category = category
                    }
                "X-EPIM-COMPLETED" ->
                    localEvent.isCompleted = true
                "X-EPIM-TAGS" -> {
                    val tagString = it.value ?: ""
                    saveTags(localEvent, tagString)
                }
                "X-EPIM-REPEATING" ->
                    if (localEvent.repeating == 0)
                        // Applied only while repeating is still 0, so an exception already marked
                        // with 2 by the caller keeps that value.
                        when (it.value) {
                            "0" -> localEvent.repeating = 0
                            "1" -> localEvent.repeating = 1
                            "2" -> localEvent.repeating = 2
                        }
                "X-EPIM-PRIORITY" ->
                    when (it.value) {
                        "1" -> localEvent.priority = Priority.MEDIUM
                        "2" -> localEvent.priority = Priority.HIGH
                        "3" -> localEvent.priority = Priority.HIGHEST
                        "-1" -> localEvent.priority = Priority.LOW
                        "-2" -> localEvent.priority = Priority.LOWEST
                        "-3" -> localEvent.priority = Priority.MEDIUM
                    }
                "X-EPIM-TEXTHTML" -> localEvent.notes = it.value
            }
        }
        // Any RRULE makes the event its own parent and rebuilds its recurrence from the rule text,
        // anchored at the start time. With several rules, the last one wins.
        cloudEvent.rRules.forEach {
            localEvent.parentId = localEvent.id!!.toLong()
            localEvent.recurrence = CRecurrence(it.name + ":" + it.recur, startTime)
            // For the listed recurrence types, the week number is the occurrence of the weekday
            // within its month. A start on the third Tuesday of a month stores 3.
            when (localEvent.recurrence.type) {
                5,
                6,
                7,
                9 -> localEvent.recurrence.setWeekNumber(localEvent.recurrence.startDate[Calendar.DAY_OF_WEEK_IN_MONTH].toByte())
            }
        }
        // Each alarm becomes a reminder at start plus the trigger offset. A trigger of -PT15M
        // gives -900 seconds, so the reminder falls 15 minutes before the start. A day-based
        // Period such as -P1D gives -86,400 seconds, and any other trigger type counts as 0.
        cloudEvent.alarms.forEach {
            val triggerDuration = when (val duration = it.trigger.duration) {
                is Duration -> duration.seconds.toInt()
                is Period -> duration.days * 24 * 60 * 60
                else -> 0
            }
            val triggerDateTime = startTime.clone() as GregorianCalendar
            triggerDateTime.add(Calendar.SECOND, triggerDuration)
            localEvent.reminder.add(EEventReminder(CReminder.valueOfDuration(triggerDuration), triggerDateTime))
        }
        localEvent.exDates = cloudEvent.exDates
        // Only events with repeating 1 update their series before the task row itself is saved.
        if (localEvent.repeating == 1) {
            dbHelper.updateSeries(localEvent, tagIds)
        }
        dbHelper.updateTask(localEvent, false, false, false, tagIds)
        // attach remote exceptions to the matching local exception tasks, and apply them to those already attached
        cloudEvent.exceptions.forEach {
            // The recurrence id text of each remote exception is the key used to match it with a
            // local exception task. Exceptions without a RECURRENCE-ID are ignored.
            val recurrenceId = it.recurrenceId?.date?.toString()
            if (recurrenceId != null) {
                val taskException = dbHelper.getTaskExceptionByRecurrenceID(localEvent.id!!.toLong(), recurrenceId)
                if (taskException == null) {
                    // When no exception matches by recurrence id, a child task starting at that
                    // UTC time is adopted instead. If neither exists, the remote exception is
                    // dropped, because no new local task is created for it.
                    val remoteException = dbHelper.getTaskExceptionByUTCTimeStart(localEvent.id!!.toLong(), getDateFromEPIMDateString(recurrenceId, "GMT")?.time ?: 0)
                    if (remoteException != null) {
                        // The adopted task is turned into an exception: it is tied to this parent,
                        // its recurrence is reset, the recurrence id is stored and repeating is
                        // set to 2 before it is filled from the remote exception.
                        remoteException.parentId = localEvent.id!!.toLong()
                        remoteException.recurrence = CRecurrence(0, remoteException.startTime)
                        remoteException.recurrenceId = recurrenceId
                        remoteException.repeating = 2
                        if (remoteException.id != null) {
                            remoteException.reminder.clear()
                            remoteException.placeReminder.clear()
                        }
                        // Recursive call through the two-argument overload, so the exception gets
                        // its own fields, alarms and tags saved in the same way as the parent.
                        updateEvent(remoteException, it)
                    }
                } else {
                    taskException.reminder.clear()
                    taskException.placeReminder.clear()
                    updateEvent(taskException, it)
                }
            }
        }
    }

    /**
     * Creates or updates one local category from a CSV row keyed by the global id in column 0.
     * Rows without a numeric id are skipped.
     */
    private fun updateCategoryFromRecord(csvRecord: CSVRecord) {
        // An unparsable or empty LastChanged becomes 0, which is stored as the category's
        // lastChanged.
        val lastChanged = getDateFromEPIMDateString(csvRecord[CalendarSyncManager.FIELD_CSV_CATEGORY_LAST_CHANGED], "GMT")?.time ?: 0
        val categoryId = csvRecord[0].toLongOrNull() ?: return

        val categoryName = csvRecord[CalendarSyncManager.FIELD_CSV_CATEGORY_NAME]
        val categoryColor = csvRecord[CalendarSyncManager.FIELD_CSV_CATEGORY_COLOR]
        var category = categoryRepository.get(EPIMObjectByGlobalId(categoryId)).firstOrNull()
        if (category == null)
            category = Category(null, categoryId)
        // A new category is inserted first, with an index one past the current count, so it has a
        // database id before the update below.
        if (category.id == null) {
            category.index = categoryRepository.get().size + 1
            categoryRepository.put(category)
        }
        // An empty name keeps the current text, so a row with an empty name never erases a local
        // name.
        category.text = if (!categoryName.isNullOrEmpty()) categoryName else category.text
        // The color is the inverse of the export: the decimal value is turned into hex, reversed
        // with reverseHex and parsed as "#rrggbb". Any parse failure keeps the existing color.
        category.color = if (categoryColor.isNullOrEmpty()) category.color else try { Color.parseColor("#${reverseHex(categoryColor.toLong().toHexString())}") } catch (e: Exception) { category.color }
        category.lastChanged = lastChanged
        categoryRepository.update(category)
    }

    /**
     * Applies one TaskRepeating.csv row to a child occurrence of a repeating event. The row is
     * skipped when its id is not numeric, when neither time format parses its start or end, or
     * when its parent cannot be found by global id.
     */
    private fun updateTaskFromRecord(csvRecord: CSVRecord) {
        val lastChanged = getDateFromEPIMDateString(csvRecord[CalendarSyncManager.FIELD_CSV_TASK_LAST_CHANGED], "GMT")?.time ?: 0
        val repeatTaskId = csvRecord[0].toLongOrNull() ?: return
        val allDay = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_ALL_DAY].toIntOrNull() == 1

        val format = SimpleDateFormat("", Locale.US)
        val formatDay = SimpleDateFormat("", Locale.US)
        val startTime = GregorianCalendar()
        // The full date-time format is tried first and the day-only format second. Failing both
        // skips the whole row.
        try {
            startTime.timeInMillis = format.parse(csvRecord[CalendarSyncManager.FIELD_CSV_TASK_START_TIME])?.time ?: 0L
        } catch (e: ParseException) {
            try {
                startTime.timeInMillis = formatDay.parse(csvRecord[CalendarSyncManager.FIELD_CSV_TASK_START_TIME])?.time ?: 0L
            } catch (e: ParseException) {
                return
            }
        }
        // The default time zone's offset at that instant is added to the parsed time.
        startTime.timeInMillis = startTime.timeInMillis +
                TimeZone.getTimeZone(TimeZone.getDefault().id).getOffset(startTime.time.time)
        val dueTime = GregorianCalendar()
        try {
            dueTime.timeInMillis = format.parse(csvRecord[CalendarSyncManager.FIELD_CSV_TASK_END_TIME])?.time ?: 0L
        } catch (e: ParseException) {
            try {
                dueTime.timeInMillis = formatDay.parse(csvRecord[CalendarSyncManager.FIELD_CSV_TASK_END_TIME])?.time ?: 0L
                // A day-only end is treated as exclusive, just like an all-day DTEND, so one day
                // is subtracted.
                dueTime.timeInMillis -= 24 * 60 * 60 * 1000
            } catch (e: ParseException) {
                return
            }
        }
        dueTime.timeInMillis = dueTime.timeInMillis +
                TimeZone.getTimeZone(TimeZone.getDefault().id).getOffset(dueTime.time.time)

        val parentRepeatTaskId = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_ID_PARENT].toLongOrNull() ?: -1
        // Parents are found by global id. A row whose parent is missing locally is ignored rather
        // than creating an orphan.
        val repeatTask = dbHelper.getTaskByGlobalId(parentRepeatTaskId) ?: return

        var task = dbHelper.getTaskByGlobalId(repeatTaskId)
        if (task == null)
            task = EEvent(null, repeatTaskId)
        // A new child starts with lastChanged 0 and inherits the parent's fields. Columns left
        // empty in the CSV then keep the parent's values.
        if (task.id == null) {
            dbHelper.addTask(task, mutableListOf())
            task.lastChanged = GregorianCalendar()
            task.lastChanged!!.timeInMillis = 0
            task.isAllDay = repeatTask.isAllDay
            task.subject = repeatTask.subject
            task.notes = repeatTask.notes
            task.location = repeatTask.location
            task.priority = repeatTask.priority
            task.category = repeatTask.category
            task.completion = repeatTask.completion
            task.isExclusive = repeatTask.isExclusive
            task.repeating = repeatTask.repeating
            task.isCompleted = repeatTask.isCompleted
            task.recurrence = repeatTask.recurrence
        }
        task.startTime = startTime
        task.dueTime = dueTime
        // The row is skipped when its own time is positive and not newer than the local one. A row
        // without a LastChanged value is always applied.
        if ((task.lastChanged?.timeInMillis ?: 0) >= lastChanged && lastChanged > 0)
            return

        // lastChanged is dereferenced with !!, so an existing task without one stops here with an
        // exception.
        task.parentId = repeatTask.id!!.toLong()
        task.lastChanged!!.timeInMillis = lastChanged
        task.isAllDay = allDay
        if (csvRecord[CalendarSyncManager.FIELD_CSV_TASK_TITLE].isNotEmpty())
            task.subject = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_TITLE]
        if (csvRecord[CalendarSyncManager.FIELD_CSV_TASK_TEXT].isNotEmpty())
            task.notes = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_TEXT]
        if (csvRecord[CalendarSyncManager.FIELD_CSV_TASK_LOCATION].isNotEmpty())
            task.location = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_LOCATION]
        // Same mapping as X-EPIM-PRIORITY. "0" and unknown values leave the priority as it is.
        when (csvRecord[CalendarSyncManager.FIELD_CSV_TASK_PRIORITY]) {
            "1" -> task.priority = Priority.MEDIUM
            "2" -> task.priority = Priority.HIGH
            "3" -> task.priority = Priority.HIGHEST
            "-1" -> task.priority = Priority.LOW
            "-2" -> task.priority = Priority.LOWEST
            "-3" -> task.priority = Priority.MEDIUM
        }
        val categoryId = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_CATEGORY].toIntOrNull() ?: 0
        categoryRepository.getFirst(EPIMObjectByGlobalId(categoryId.toLong()))?.let { category ->
            task.category = category
        }
        task.completion = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_COMPLETION].toByteOrNull() ?: 0
        task.isExclusive = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_EXCLUSIVE].toIntOrNull() == 1
        when (csvRecord[CalendarSyncManager.FIELD_CSV_TASK_REPEATING]) {
            "0" -> task.repeating = 0
            "1" -> task.repeating = 1
            "2" -> {
                task.repeating = 2
                // Exception-style rows lose the recurrence that a new task copied from its parent.
                task.recurrence = null
            }
        }
        task.isCompleted = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_COMPLETED].toIntOrNull() == 1
        // A missing Tags value is passed as an empty string, so saveTags receives no tags for it.
        val tagString = csvRecord[CalendarSyncManager.FIELD_CSV_TASK_TAGS].let { if (it.isNullOrEmpty()) "" else it }
        saveTags(task, tagString)

        dbHelper.updateTask(task, false, false, false, mutableListOf())
    }

    /**
     * Save RAW tag string to local repository and link the tags with the local event
     * @param localEvent EPIMObject, for which TAG string updated
     * @param tags RAW tag string to save
     */
    private fun saveTags(localEvent: EEvent, tags: String) {
        // Backslashes are removed before splitting on commas, and names are trimmed. "a\, b"
        // becomes "a, b" and then the tags "a" and "b".
        val tagSet = if (tags.isEmpty()) {
            mutableListOf()
        } else {
            tags.replace("\\", "").split(",").map { it.trim() }.toMutableList()
        }
        val tagList: MutableList<Tag> = mutableListOf()
        tagSet.forEach {
            val fieldsString = "value=$it"
            val tag = Tag(null, null, it, 0L)
            tagList.add(tag)
        }
        val tagRefList: MutableList<TagRef> = mutableListOf()
        for (tag in tagList) {
            // Tags are matched by value. Unknown values are first stored in the tag repository so
            // their new id can be used in the link.
            val existingTag = tagRepository.getFirst(TagByValue(tag.value))
            if (existingTag == null) {
                //step1 put remote tags into local repository
                tagRepository.put(tag)
                tagRefList.add(
                    TagRef(null, tag.id!!, tag.globalId,
                        localEvent.id!!.toLong(), localEvent.globalId, 0))
            } else {
                tagRefList.add(
                    TagRef(null, existingTag.id!!, existingTag.globalId,
                        localEvent.id!!.toLong(), localEvent.globalId, 0))
            }
        }
        // The whole link list is handed over in one call, with the same 0 value used when tags are
        // read, even when the list is empty.
        tagRepository.updateObjectRef(localEvent, 0, tagRefList)
    }

    /**
     * Builds the outgoing iCalendar event from a local EEvent, either on top of a given Event or
     * on a new one carrying the local UID. Exceptions are added recursively, and series dates
     * without a local occurrence or exception are written as EXDATE values.
     */
    protected fun updateRemoteEvent(cloudEvent: Event?, localEvent: EEvent): Event {
        val cEvent = cloudEvent ?: Event().apply { uid = localEvent.uid }

        cEvent.summary = localEvent.subject
        cEvent.description = localEvent.notes?.replace("", "\n")
        cEvent.location = localEvent.location
        val dtStart = DtStart()
        val dtEnd = DtEnd()
        // All-day events are written as date values, with the default time zone offset added. The
        // end gets one extra day because DTEND is exclusive, so a due time on the start day yields
        // an end on the next day.
        if (localEvent.isAllDay) {
            dtStart.date = net.fortuna.ical4j.model.Date()
            dtStart.date.time = localEvent.startTime!!.timeInMillis +
                    TimeZone.getTimeZone(TimeZone.getDefault().id).getOffset(dtStart.date.time)
            dtEnd.date = net.fortuna.ical4j.model.Date()
            dtEnd.date.time = localEvent.dueTime!!.timeInMillis + 24 * 60 * 60 * 1000 +
                    TimeZone.getTimeZone(TimeZone.getDefault().id).getOffset(dtEnd.date.time)
        } else {
            dtStart.date = DateTime(localEvent.startTime!!.timeInMillis)
            dtEnd.date = DateTime(localEvent.dueTime!!.timeInMillis)
        }
        cEvent.dtStart = dtStart
        cEvent.dtEnd = dtEnd
        // Each reminder becomes a DISPLAY alarm whose trigger is relative to the start. With a
        // start at 1,000,000 ms and a reminder at 100,000 ms, the offset is 900, written as
        // "-PT900S". A reminder at or after the start gets a positive "PT…S" trigger.
        localEvent.reminder.forEach {
            val properties = PropertyList<XProperty>().apply {
                // offset of the reminder before the start, in seconds; the trigger is that
                // duration, negative before the start (e.g. -PT900S)
                val triggerRelativeNanos = (dtStart.date.time - 0 - it.reminderTime.timeInMillis) / 1000
                add(XProperty("ACTION", "DISPLAY"))
                add(XProperty("DESCRIPTION", "Event reminder"))
                add(XProperty("TRIGGER;RELATED=START", if (triggerRelativeNanos > 0) "-PT${triggerRelativeNanos}S" else "PT${-triggerRelativeNanos}S"))
            }
            cEvent.alarms.add(VAlarm(properties))
        }
        // Vendor properties mirror the ones updateEvent reads, so a round trip keeps priority,
        // completion, category, exclusivity, repeating and tags.
        val tmpProps = LinkedList<XProperty>()
        tmpProps.add(XProperty("X-EPIM-PRIORITY", when (localEvent.priority) {
            Priority.HIGH -> "2"
            Priority.HIGHEST -> "3"
            Priority.MEDIUM -> "0"
            Priority.LOW -> "-1"
            Priority.LOWEST -> "-2"
            else -> "0"
        }))
        // Completion 0 is left out, and a missing X-EPIM-COMPLETION leaves local completion
        // unchanged on import.
        if (localEvent.completion > 0)
            tmpProps.add(XProperty("X-EPIM-COMPLETION", localEvent.completion.toString()))
        tmpProps.add(XProperty("X-EPIM-IDCATEGORY", localEvent.category.globalId.toString()))
        tmpProps.add(XProperty("X-EPIM-EXCLUSIVE", if (localEvent.isExclusive) "1" else "0"))
        tmpProps.add(XProperty("X-EPIM-REPEATING", when (localEvent.repeating) {
            1 -> "1"
            0 -> "0"
            2 -> "2"
            else -> "0"
        }))
        // X-EPIM-TAGS is written only when the event has at least one tag.
        val tagALiasList = tagRepository.getTagByRefObjectId(localEvent.id!!.toLong(), 0)
        if (!tagALiasList.isNullOrEmpty())
            tmpProps.add(XProperty("X-EPIM-TAGS", tagALiasList.joinToString(",")))
        cEvent.unknownProperties.addAll(tmpProps)
        // Repeating 1 writes an RRULE from the local recurrence with its "RRULE:" prefix removed,
        // because the property adds its own name. Repeating 2 writes a RECURRENCE-ID instead.
        if (localEvent.repeating == 1) {
            val rrule = RRule()
            rrule.value = localEvent.recurrence.toIcal()
                    .replace("RRULE:", "")
            cEvent.rRules.add(rrule)
        } else if (localEvent.repeating == 2)
            cEvent.recurrenceId = RecurrenceId(localEvent.recurrenceId)

        // Every local exception of this event is converted with a null cloud event and nested in
        // the outgoing event. Null entries are skipped.
        val tExceptions = dbHelper.getAllTaskExceptions(localEvent.id!!.toLong())
        tExceptions.forEach {
            if (it != null)
                cEvent.exceptions.add(updateRemoteEvent(null, it))
        }
        val timeFormat = SimpleDateFormat("", Locale.US)
        val dateFormat = SimpleDateFormat("", Locale.US)
        val dates = mutableListOf<String>()
        // Each series date is formatted as a date for all-day events and as a date-time otherwise.
        // It is excluded only when neither a child task at that time nor an exception with that
        // recurrence id exists locally.
        localEvent.recurrence.seriesDates
                .forEach {
                    val recurrenceId = it.timeInMillis.let {
                        if (localEvent.isAllDay)
                            dateFormat.format(it)
                        else
                            timeFormat.format(it)
                    }
                    if (!dbHelper.existLocalChildTask(localEvent.id!!.toLong(), it.timeInMillis)) {
                        if (!dbHelper.existLocalExceptionChildTask(localEvent.id!!.toLong(), recurrenceId.toString()))
                            dates.add(recurrenceId.replace("", ""))
                    }
                }
        // EXDATE is added only when at least one date qualifies, joined into one comma-separated
        // property.
        if (dates.size > 0) {
            val exDates = ExDate()
            exDates.value = dates.joinToString(",")
            cEvent.exDates.add(exDates)
        }
        return cEvent
    }

    companion object {
        /**
         * Column order of the category CSV header. It must match the argument order of printRecord
         * in createCategoriesCsv.
         */
        val FIELDS_CSV_CATEGORY_FIELDS = arrayOf(FIELD_CSV_CATEGORY_ID, FIELD_CSV_CATEGORY_LAST_CHANGED, FIELD_CSV_CATEGORY_NAME, FIELD_CSV_CATEGORY_COLOR)

        /**
         * Header of the task CSV, in the same order as the printRecord arguments in
         * createTasksCsv. The last entry is the null terminator column. Import reads these columns
         * by name, so renaming a constant changes which column is read.
         */
        val FIELDS_CSV_TASK = arrayOf(FIELD_CSV_TASK_ID, FIELD_CSV_TASK_ID_PARENT, FIELD_CSV_TASK_LAST_CHANGED, FIELD_CSV_TASK_TITLE, FIELD_CSV_TASK_IS_PRIVATE,
                FIELD_CSV_TASK_START_TIME, FIELD_CSV_TASK_END_TIME, FIELD_CSV_TASK_TEXT, FIELD_CSV_TASK_LOCATION, FIELD_CSV_TASK_PRIORITY,
                FIELD_CSV_TASK_CATEGORY, FIELD_CSV_TASK_COMPLETION, FIELD_CSV_TASK_EXCLUSIVE, FIELD_CSV_TASK_REPEATING, FIELD_CSV_TASK_ALL_DAY,
                FIELD_CSV_TASK_COMPLETED, FIELD_CSV_TASK_ID_CONTACT, FIELD_CSV_TASK_READ_ONLY, FIELD_CSV_TASK_TAGS,
                FIELD_CSV_TASK_EMPTY)

        const val FIELD_CSV_CATEGORY_ID = ""
        const val FIELD_CSV_CATEGORY_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_CATEGORY_NAME = "Name"
        const val FIELD_CSV_CATEGORY_COLOR = "Color"

        const val FIELD_CSV_TASK_ID = ""
        const val FIELD_CSV_TASK_ID_PARENT = "idParent"
        const val FIELD_CSV_TASK_LAST_CHANGED = "LastChanged"
        const val FIELD_CSV_TASK_TITLE = "Title"
        const val FIELD_CSV_TASK_IS_PRIVATE = "IsPrivate"
        const val FIELD_CSV_TASK_START_TIME = "StartTime"
        const val FIELD_CSV_TASK_END_TIME = "EndTime"
        const val FIELD_CSV_TASK_TEXT = "Text"
        const val FIELD_CSV_TASK_LOCATION = "Location"
        const val FIELD_CSV_TASK_PRIORITY = "Priority"
        const val FIELD_CSV_TASK_CATEGORY = "Category"
        const val FIELD_CSV_TASK_COMPLETION = "Completion"
        const val FIELD_CSV_TASK_EXCLUSIVE = "Exclusive"
        const val FIELD_CSV_TASK_REPEATING = "Repeating"
        const val FIELD_CSV_TASK_ALL_DAY = "AllDay"
        const val FIELD_CSV_TASK_COMPLETED = "Completed"
        const val FIELD_CSV_TASK_ID_CONTACT = "idContact"
        const val FIELD_CSV_TASK_READ_ONLY = "ReadOnly"
        const val FIELD_CSV_TASK_TAGS = "Tags"
        const val FIELD_CSV_TASK_EMPTY = ""
    }
}
