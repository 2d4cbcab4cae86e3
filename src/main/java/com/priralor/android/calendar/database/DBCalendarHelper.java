/*
 * Stores calendar events and their time-based and place-based reminders in a local SQLite
 * database, and turns rows back into EEvent objects. One process-wide instance opens the writable
 * database once and keeps it in a static field that every method uses; categories, tags,
 * attachments and deleted-cloud-file records go through DBEpimHelper repositories, and linked
 * to-dos through DBTasksHelper. A repeating event is stored as one row per occurrence, and every
 * row of a series holds the parent row's _id in parent_id, so creating, editing and deleting a
 * series walks those rows, mostly inside a transaction. All-day and zone-locked events are shifted
 * between their own zone and the device zone when written and shifted back in provideTask, and
 * *_utc columns are filled by toUtcMillis. Search combines LIKE filters with a small AND/OR/NOT
 * query splitter.
 */
package com.priralor.android.calendar.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.EEventSync;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.services.ClearFileIntentService;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.ObjectByCloudFileName;
import com.priralor.android.todo.database.DBTasksHelper;
import com.google.ical.values.DateValueImpl;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Because this extends SQLiteOpenHelper, opening the database in the constructor runs onCreate for
 * a new file, or onUpgrade when the file's stored version is lower than DATABASE_VERSION.
 */
public class DBCalendarHelper extends SQLiteOpenHelper
{
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DBCalendarHelper instance = null;
    /**
     * Application context from getInstance, passed on to DBEpimHelper, DBTasksHelper,
     * DBContactsHelper and to service intents.
     */
    private Context context;

    public static final String TASKS_TABLE = "calendar_tasks";
    public static final String REMINDER_TIME = "reminder_time";
    public static final String REMINDER = "reminder";
    /**
     * One row per time reminder, joined to TASKS_TABLE by eventId; the write paths below delete
     * and reinsert an event's rows rather than matching them one by one.
     */
    private static final String EVENT_REMINDER_TABLE = "event_reminder";
    private static final String CATEGORIES_TABLE = "calendar_categories";
    /**
     * One row per place reminder per event, with an activated flag and activation time used by the
     * geofence methods below.
     */
    private static final String PLACE_REMINDER_TABLE = "place_reminder";


    public static final String DATABASE_NAME = "calendar_db";
    /**
     * Compared by SQLiteOpenHelper with the file's version; onUpgrade has steps up to 20, so the
     * change from 20 to 21 runs no step.
     */
    public static final int DATABASE_VERSION = 21;

    /**
     * Static handle opened by the constructor and shared by every method of the singleton; nothing
     * in this class closes it.
     */
    private static SQLiteDatabase database;

    /**
     * Private so that callers go through getInstance. getWritableDatabase here creates or upgrades
     * the file right away, so onCreate or onUpgrade run inside the first getInstance call, and the
     * upgrade to version 12 already reaches DBEpimHelper at that point.
     */
    private DBCalendarHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        database = getWritableDatabase();
    }

    /**
     * Synchronized so that two threads making the first call cannot both build a helper; later
     * calls return the existing object and ignore the context they pass.
     */
    public static synchronized DBCalendarHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBCalendarHelper(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Normal insert: restore is false, so a new repeating task is expanded into a whole series by
     * addRepeatingSeries.
     */
    public long addTask(EEvent task, @NonNull List<Long> idList) {
        return addTask(task, false, idList);
    }

    /**
     * Inserts one event row and, unless the event is marked deleted, its time and place reminders,
     * then returns the new _id and appends it to idList. A task flagged TASK_FROM_REPEATING is
     * expanded into a series instead, except for sync copies (EEventSync), to-dos and restores,
     * which are stored as the single row they describe.
     */
    public long addTask(EEvent task, boolean restore, @NonNull List<Long> idList) {
        if (task.getRepeating() == EEvent.TASK_FROM_REPEATING && !(task instanceof EEventSync) && !task.isToDo() && !restore) {
            return addRepeatingSeries(task, idList);
        }
        // Start, end and recurrence bounds are stored exactly as the task holds them; only the
        // *_utc columns below depend on the event's zone.
        long itemStartTime = task.getStartTime().getTimeInMillis();
        long itemEndTime = task.getDueTime().getTimeInMillis();
        long startDate = task.getRecurrence().getStartDate().getTimeInMillis();
        long endDate = task.getRecurrence().getEndDate().getTimeInMillis();
        TimeZone timeZone = TimeZone.getTimeZone(task.getTimeZone());

        ContentValues values = new ContentValues();
        values.put("cloud_etag", task.getETag());
        values.put("cloud_exist", task.isRemotelyPresent());
        values.put("cloud_filename", task.getCloudFileName());
        values.put("cloud_uid", task.getUid());
        values.put("global_id", task.getGlobalId());
        values.put("repeating", task.getRepeating());
        values.put("parent_id", task.getParentId());
        values.put("subject", task.getSubject());
        values.put("time_start", itemStartTime);
        values.put("time_end", itemEndTime);
        // toUtcMillis adds the event zone's offset at that instant. Example: in a zone at UTC+3 a
        // start of 1,000,000,000 ms gives time_start_utc 1,010,800,000.
        values.put("time_start_utc", toUtcMillis(itemStartTime, timeZone));
        values.put("time_end_utc", toUtcMillis(itemEndTime, timeZone));
        values.put("is_all_day", task.isAllDay() ? 1 : 0);
        values.put("completion", task.getCompletion());
        values.put("priority", task.getPriority().getId());
        values.put("category_id", task.getCategory().getId());
        values.put("location", task.getLocation());
        values.put("recurrence_type", task.getRecurrence().getType());
        values.put("recurrence_rule", task.getRecurrence().toIcal());
        values.put("recurrence_start", startDate);
        values.put("recurrence_range", task.getRecurrence().getRange().ordinal());
        values.put("recurrence_occur", task.getRecurrence().getOccurrences());
        values.put("recurrence_week_number_in_month", task.getRecurrence().getWeekNumber());
        values.put("recurrence_end", endDate);
        values.put("notes", task.getNotes());
        values.put("todo_id", task.getToDoId());
        values.put("google_id", task.getGoogleId());
        values.put("deleted", task.isDeleted() ? 1 : 0);
        values.put("local_event", task.isLocalEvent() ? 1 : 0);
        values.put("exclusive", task.isExclusive() ? 1 : 0);
        // A sync copy keeps the last-changed time it carries; every other insert is stamped with
        // the current time.
        values.put("last_changed", task instanceof EEventSync ? ((EEventSync) task).getLastChanged().getTimeInMillis() : System.currentTimeMillis());
        values.put("event_timezone", timeZone.getID());

        long id;
        try {
            // global_id is UNIQUE in the schema, so a colliding id raises
            // SQLiteConstraintException.
            id = database.insertOrThrow(TASKS_TABLE, null, values);
        } catch (SQLiteConstraintException e) {
            // On a collision the task gets one new global id, which is also kept on the task
            // object, and the insert is tried once more; a second collision is thrown to the
            // caller.
            task.generateNewGlobalId();
            values.put("global_id", task.getGlobalId());
            id = database.insertOrThrow(TASKS_TABLE, null, values);
        }
        task.setId(id);
        idList.add(id);

        // Rows stored as deleted get no reminder rows.
        if (!task.isDeleted()) {
            for (EEventReminder reminder : task.getReminder()) {
                long lTime = reminder.getReminderTime().getTimeInMillis();
                ContentValues reminderValues = new ContentValues();
                reminderValues.put("eventId", id);
                reminderValues.put(REMINDER, reminder.getReminder().getId());
                reminderValues.put(REMINDER_TIME, lTime);
                reminderValues.put("reminder_time_utc", toUtcMillis(lTime, timeZone));
                reminderValues.put("all_day_task", task.isAllDay() ? 1 : 0);
                // insert, unlike insertOrThrow, returns -1 on failure, and that value is then set
                // as the reminder's id.
                reminder.setId(database.insert(EVENT_REMINDER_TABLE, null, reminderValues));
            }

            for (PlaceReminder reminder : task.getPlaceReminder()) {
                ContentValues reminderValues = new ContentValues();
                // A place reminder that already has an id is inserted under that same _id; if a
                // row with that _id already exists the insert fails and returns -1.
                if (reminder.getId() != null) {
                    reminderValues.put(BaseColumns._ID, reminder.getId());
                }
                reminderValues.put("eventId", id);
                reminderValues.put("placeId", reminder.getPlaceId());
                reminderValues.put("placeName", reminder.getPlaceName());
                reminderValues.put("latitude", reminder.getLatitude());
                reminderValues.put("longitude", reminder.getLongitude());
                reminderValues.put("radius", reminder.getRadius());
                reminder.setId(database.insert(PLACE_REMINDER_TABLE, null, reminderValues));
            }
        }
        return id;
    }

    // Inserts every occurrence of a new repeating event; the first one becomes the parent of the series.
    private long addRepeatingSeries(EEvent task, @NonNull List<Long> idList) {
        // The first occurrence's length is added to every date from getSeriesDates, so all
        // occurrences are equally long.
        long duration = task.getDueTime().getTimeInMillis() - task.getStartTime().getTimeInMillis();
        // One non-exclusive transaction covers the series; if an insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the rows written since
        // the last yield.
        database.beginTransactionNonExclusive();
        try {
            // A subject ending in a number in parentheses seeds a counter for the children.
            // Example: "Lesson (3)" stays on the parent row and the next occurrences become
            // "Lesson (4)", "Lesson (5)"; without such a suffix count is -1 and every row gets the
            // subject unchanged.
            Matcher matcher = Pattern.compile("\\(\\d+\\)$").matcher(task.getSubject());
            int count = matcher.find() ? Integer.parseInt(matcher.group(0).replace("(", "").replace(")", "")) : -1;
            // offsets of the reminders from the start of the first occurrence
            long[] reminderOffsets = new long[task.getReminder().size()];
            // Stays -1 until the first date is written; it marks the first pass and is the value
            // the parent row briefly holds in parent_id.
            long parentId = -1;
            // Dates are written in the order getSeriesDates returns them; the first becomes the
            // parent row.
            for (GregorianCalendar date : task.getSeriesDates()) {
                long itemStartTime = date.getTimeInMillis();
                long itemEndTime = date.getTimeInMillis() + duration;
                long startDate = task.getRecurrence().getStartDate().getTimeInMillis();
                long endDate = task.getRecurrence().getEndDate().getTimeInMillis();
                // Looked up again for each date, though it is the same zone for every row of the
                // series.
                TimeZone timeZone = TimeZone.getTimeZone(task.getTimeZone());
                if (parentId < 0) {
                    ContentValues values = new ContentValues();
                    values.put("cloud_etag", task.getETag());
                    values.put("cloud_exist", task.isRemotelyPresent());
                    values.put("cloud_filename", task.getCloudFileName());
                    values.put("cloud_uid", task.getUid());
                    values.put("global_id", task.getGlobalId());
                    values.put("repeating", 1);
                    values.put("parent_id", parentId);
                    values.put("subject", task.getSubject());
                    values.put("time_start", itemStartTime);
                    values.put("time_end", itemEndTime);
                    values.put("time_start_utc", toUtcMillis(itemStartTime, timeZone));
                    values.put("time_end_utc", toUtcMillis(itemEndTime, timeZone));
                    values.put("is_all_day", task.isAllDay() ? 1 : 0);
                    values.put("completion", task.getCompletion());
                    values.put("priority", task.getPriority().getId());
                    Long categoryId = task.getCategory().getId();
                    // A missing or negative category id is stored as 0.
                    if (categoryId == null || categoryId < 0L) {
                        categoryId = 0L;
                    }
                    values.put("category_id", categoryId);
                    values.put("location", task.getLocation());
                    values.put("recurrence_type", task.getRecurrence().getType());
                    values.put("recurrence_rule", task.getRecurrence().toIcal());
                    values.put("recurrence_start", startDate);
                    values.put("recurrence_range", task.getRecurrence().getRange().ordinal());
                    values.put("recurrence_occur", task.getRecurrence().getOccurrences());
                    values.put("recurrence_week_number_in_month", task.getRecurrence().getWeekNumber());
                    values.put("recurrence_end", endDate);
                    values.put("notes", task.getNotes());
                    values.put("todo_id", task.getToDoId());
                    values.put("last_changed", System.currentTimeMillis());
                    values.put("local_event", task.isLocalEvent() ? 1 : 0);
                    values.put("exclusive", task.isExclusive() ? 1 : 0);
                    values.put("event_timezone", timeZone.getID());
                    // Unlike the child insert below, a global_id collision here is not retried, so
                    // it aborts the series.
                    parentId = database.insertOrThrow(TASKS_TABLE, null, values);
                    task.setId(parentId);
                    task.setParentId(parentId);
                    idList.add(parentId);

                    int index = 0;
                    for (EEventReminder reminder : task.getReminder()) {
                        long lTime = reminder.getReminderTime().getTimeInMillis();
                        // Each reminder's offset from the parent's start is saved by position so
                        // that children get the same lead time; this relies on getReminder()
                        // returning reminders in the same order on every pass.
                        reminderOffsets[index] = CReminder.getDuration(task.getStartTime(), reminder.getReminderTime());
                        index++;
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", parentId);
                        reminderValues.put(REMINDER, reminder.getReminder().getId());
                        reminderValues.put(REMINDER_TIME, lTime);
                        reminderValues.put("reminder_time_utc", toUtcMillis(lTime, timeZone));
                        reminderValues.put("all_day_task", task.isAllDay() ? 1 : 0);
                        reminder.setId(database.insert(EVENT_REMINDER_TABLE, null, reminderValues));
                    }
                    for (PlaceReminder reminder : task.getPlaceReminder()) {
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", parentId);
                        reminderValues.put("placeId", reminder.getPlaceId());
                        reminderValues.put("placeName", reminder.getPlaceName());
                        reminderValues.put("latitude", reminder.getLatitude());
                        reminderValues.put("longitude", reminder.getLongitude());
                        reminderValues.put("radius", reminder.getRadius());
                        reminder.setId(database.insert(PLACE_REMINDER_TABLE, null, reminderValues));
                    }
                    // With its id known, the parent's parent_id is pointed at itself, so every row
                    // of the series, parent included, is found by parent_id = parentId.
                    updateParentID(parentId, parentId);
                } else {
                    String subject = task.getSubject();
                    // Each child advances the counter before its subject is built, so the first
                    // child gets n + 1.
                    if (count >= 0) {
                        count++;
                        subject = subject.replaceFirst("\\(\\d+\\)$", "(" + String.valueOf(count) + ")");
                    }
                    ContentValues values = new ContentValues();
                    // Children get no cloud or google columns and a fresh random global id each;
                    // they never share the parent's global id.
                    values.put("global_id", EPIMGlobalObject.generateGlobalId(new SecureRandom()));
                    values.put("repeating", 1);
                    values.put("parent_id", parentId);
                    values.put("subject", subject);
                    values.put("time_start", itemStartTime);
                    values.put("time_end", itemEndTime);
                    values.put("time_start_utc", toUtcMillis(itemStartTime, timeZone));
                    values.put("time_end_utc", toUtcMillis(itemEndTime, timeZone));
                    values.put("is_all_day", task.isAllDay() ? 1 : 0);
                    values.put("completion", task.getCompletion());
                    values.put("priority", task.getPriority().getId());
                    Long categoryId = task.getCategory().getId();
                    if (categoryId == null || categoryId < 0L) {
                        categoryId = 0L;
                    }
                    values.put("category_id", categoryId);
                    values.put("location", task.getLocation());
                    values.put("recurrence_type", task.getRecurrence().getType());
                    values.put("recurrence_rule", task.getRecurrence().toIcal());
                    values.put("recurrence_start", startDate);
                    values.put("recurrence_range", task.getRecurrence().getRange().ordinal());
                    values.put("recurrence_occur", task.getRecurrence().getOccurrences());
                    values.put("recurrence_week_number_in_month", task.getRecurrence().getWeekNumber());
                    values.put("recurrence_end", endDate);
                    values.put("notes", task.getNotes());
                    values.put("todo_id", task.getToDoId());
                    values.put("last_changed", System.currentTimeMillis());
                    values.put("local_event", task.isLocalEvent() ? 1 : 0);
                    values.put("exclusive", task.isExclusive() ? 1 : 0);
                    values.put("event_timezone", timeZone.getID());
                    long childId;
                    try {
                        // On a global_id collision one more random id is tried; a second collision
                        // aborts the series.
                        childId = database.insertOrThrow(TASKS_TABLE, null, values);
                    } catch (SQLiteConstraintException e) {
                        values.put("global_id", EPIMGlobalObject.generateGlobalId(new SecureRandom()));
                        childId = database.insertOrThrow(TASKS_TABLE, null, values);
                    }
                    idList.add(childId);

                    int index = 0;
                    for (EEventReminder reminder : task.getReminder()) {
                        // The child's reminder is rebuilt from its own date and the offset saved
                        // from the parent, so a reminder 15 minutes before the first occurrence is
                        // 15 minutes before each later one.
                        long lTime = CReminder.countReminderTime(reminder.getReminder(), date, reminderOffsets[index]).getTimeInMillis();
                        index++;
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", childId);
                        reminderValues.put(REMINDER, reminder.getReminder().getId());
                        reminderValues.put(REMINDER_TIME, lTime);
                        reminderValues.put("reminder_time_utc", toUtcMillis(lTime, timeZone));
                        reminderValues.put("all_day_task", task.isAllDay() ? 1 : 0);
                        reminder.setId(database.insert(EVENT_REMINDER_TABLE, null, reminderValues));
                    }
                    for (PlaceReminder reminder : task.getPlaceReminder()) {
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", childId);
                        reminderValues.put("placeId", reminder.getPlaceId());
                        reminderValues.put("placeName", reminder.getPlaceName());
                        reminderValues.put("latitude", reminder.getLatitude());
                        reminderValues.put("longitude", reminder.getLongitude());
                        reminderValues.put("radius", reminder.getRadius());
                        reminder.setId(database.insert(PLACE_REMINDER_TABLE, null, reminderValues));
                    }
                }
                // If another thread is waiting, this commits the rows written so far and opens a
                // new transaction, so a later failure only rolls back the rows after this point.
                database.yieldIfContendedSafely();
            }
            // Returns the parent id, or -1 when getSeriesDates was empty and nothing was inserted.
            database.setTransactionSuccessful();
            return parentId;
        } finally {
            database.endTransaction();
        }
    }

    // Rewrites the existing parent of a series and inserts the remaining occurrences as its children.
    private long addNewChildrenOfSeries(EEvent task, long parentID, @NonNull List<Long> idList) {
        // Precondition: a row with _id parentID exists; getTask returns null otherwise and the
        // call on parent below throws.
        EEvent parent = getTask(parentID, task.isLockTimezone());
        long duration = task.getDueTime().getTimeInMillis() - task.getStartTime().getTimeInMillis();
        database.beginTransactionNonExclusive();
        // The parent row is kept and rewritten, so any DeletedCloudFile record under its cloud
        // file name is dropped.
        if (parent.getCloudFileName() != null) {
            DBEpimHelper.getInstance(context).getDeletedCloudFileRepository()
                    .delete(new ObjectByCloudFileName(parent.getCloudFileName()));
        }
        try {
            // Same subject counter as addRepeatingSeries: children get n + 1, n + 2, and so on.
            Matcher matcher = Pattern.compile("\\(\\d+\\)$").matcher(task.getSubject());
            int count = matcher.find() ? Integer.parseInt(matcher.group(0).replace("(", "").replace(")", "")) : -1;
            boolean first = true;
            for (GregorianCalendar date : task.getSeriesDates()) {
                long itemStartTime = date.getTimeInMillis();
                long itemEndTime = date.getTimeInMillis() + duration;
                long startDate = task.getRecurrence().getStartDate().getTimeInMillis();
                long endDate = task.getRecurrence().getEndDate().getTimeInMillis();
                TimeZone timeZone = TimeZone.getTimeZone(task.getTimeZone());
                // The first date rewrites the existing parent row in place, keeping its _id, so
                // rows and references keyed on that id stay valid; its reminders are deleted and
                // written again.
                if (first) {
                    ContentValues values = new ContentValues();
                    values.put("cloud_etag", task.getETag());
                    values.put("cloud_exist", task.isRemotelyPresent());
                    values.put("cloud_filename", task.getCloudFileName());
                    values.put("cloud_uid", task.getUid());
                    values.put("global_id", task.getGlobalId());
                    values.put("repeating", 1);
                    values.put("parent_id", parentID);
                    values.put("subject", task.getSubject());
                    values.put("time_start", itemStartTime);
                    values.put("time_end", itemEndTime);
                    values.put("time_start_utc", toUtcMillis(itemStartTime, timeZone));
                    values.put("time_end_utc", toUtcMillis(itemEndTime, timeZone));
                    values.put("is_all_day", task.isAllDay() ? 1 : 0);
                    values.put("completion", task.getCompletion());
                    values.put("priority", task.getPriority().getId());
                    Long categoryId = task.getCategory().getId();
                    if (categoryId == null || categoryId < 0L) {
                        categoryId = 0L;
                    }
                    values.put("category_id", categoryId);
                    values.put("location", task.getLocation());
                    values.put("recurrence_type", task.getRecurrence().getType());
                    values.put("recurrence_rule", task.getRecurrence().toIcal());
                    values.put("recurrence_start", startDate);
                    values.put("recurrence_range", task.getRecurrence().getRange().ordinal());
                    values.put("recurrence_occur", task.getRecurrence().getOccurrences());
                    values.put("recurrence_week_number_in_month", task.getRecurrence().getWeekNumber());
                    values.put("recurrence_end", endDate);
                    values.put("notes", task.getNotes());
                    values.put("todo_id", task.getToDoId());
                    values.put("last_changed", System.currentTimeMillis());
                    values.put("local_event", task.isLocalEvent() ? 1 : 0);
                    values.put("exclusive", task.isExclusive() ? 1 : 0);
                    values.put("event_timezone", timeZone.getID());
                    // The id is inlined in the where clause, so the empty array supplies no bound
                    // arguments.
                    database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + String.valueOf(parentID), new String[]{});
                    idList.add(parentID);

                    database.delete(EVENT_REMINDER_TABLE, "eventId=" + String.valueOf(parentID), null);
                    for (EEventReminder reminder : task.getReminder()) {
                        long lTime = reminder.getReminderTime().getTimeInMillis();
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", parentID);
                        reminderValues.put(REMINDER, reminder.getReminder().getId());
                        reminderValues.put(REMINDER_TIME, lTime);
                        reminderValues.put("reminder_time_utc", toUtcMillis(lTime, timeZone));
                        reminderValues.put("all_day_task", task.isAllDay() ? 1 : 0);
                        reminder.setId(database.insert(EVENT_REMINDER_TABLE, null, reminderValues));
                    }
                    database.delete(PLACE_REMINDER_TABLE, "eventId=" + String.valueOf(parentID), null);
                    for (PlaceReminder reminder : task.getPlaceReminder()) {
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", parentID);
                        reminderValues.put("placeId", reminder.getPlaceId());
                        reminderValues.put("placeName", reminder.getPlaceName());
                        reminderValues.put("latitude", reminder.getLatitude());
                        reminderValues.put("longitude", reminder.getLongitude());
                        reminderValues.put("radius", reminder.getRadius());
                        reminder.setId(database.insert(PLACE_REMINDER_TABLE, null, reminderValues));
                    }
                    first = false;
                } else {
                    // Every later date becomes a new child row pointing at parentID.
                    String subject = task.getSubject();
                    if (count >= 0) {
                        count++;
                        subject = subject.replaceFirst("\\(\\d+\\)$", "(" + String.valueOf(count) + ")");
                    }
                    ContentValues values = new ContentValues();
                    values.put("global_id", EPIMGlobalObject.generateGlobalId(new SecureRandom()));
                    values.put("repeating", 1);
                    values.put("parent_id", parentID);
                    values.put("subject", subject);
                    values.put("time_start", itemStartTime);
                    values.put("time_end", itemEndTime);
                    values.put("time_start_utc", toUtcMillis(itemStartTime, timeZone));
                    values.put("time_end_utc", toUtcMillis(itemEndTime, timeZone));
                    values.put("is_all_day", task.isAllDay() ? 1 : 0);
                    values.put("completion", task.getCompletion());
                    values.put("priority", task.getPriority().getId());
                    Long categoryId = task.getCategory().getId();
                    if (categoryId == null || categoryId < 0L) {
                        categoryId = 0L;
                    }
                    values.put("category_id", categoryId);
                    values.put("location", task.getLocation());
                    values.put("recurrence_type", task.getRecurrence().getType());
                    values.put("recurrence_rule", task.getRecurrence().toIcal());
                    values.put("recurrence_start", startDate);
                    values.put("recurrence_range", task.getRecurrence().getRange().ordinal());
                    values.put("recurrence_occur", task.getRecurrence().getOccurrences());
                    values.put("recurrence_week_number_in_month", task.getRecurrence().getWeekNumber());
                    values.put("recurrence_end", endDate);
                    values.put("notes", task.getNotes());
                    values.put("todo_id", task.getToDoId());
                    values.put("last_changed", System.currentTimeMillis());
                    values.put("local_event", task.isLocalEvent() ? 1 : 0);
                    values.put("exclusive", task.isExclusive() ? 1 : 0);
                    values.put("event_timezone", timeZone.getID());
                    long childId;
                    try {
                        childId = database.insertOrThrow(TASKS_TABLE, null, values);
                    } catch (SQLiteConstraintException e) {
                        values.put("global_id", EPIMGlobalObject.generateGlobalId(new SecureRandom()));
                        childId = database.insertOrThrow(TASKS_TABLE, null, values);
                    }
                    idList.add(childId);
                    for (EEventReminder reminder : task.getReminder()) {
                        // Child reminder times come from the two-argument countReminderTime using
                        // only the child's date, with no offset taken from the parent.
                        long lTime = CReminder.countReminderTime(reminder.getReminder(), date).getTimeInMillis();
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", childId);
                        reminderValues.put(REMINDER, reminder.getReminder().getId());
                        reminderValues.put(REMINDER_TIME, lTime);
                        reminderValues.put("reminder_time_utc", toUtcMillis(lTime, timeZone));
                        reminderValues.put("all_day_task", task.isAllDay() ? 1 : 0);
                        reminder.setId(database.insert(EVENT_REMINDER_TABLE, null, reminderValues));
                    }
                    for (PlaceReminder reminder : task.getPlaceReminder()) {
                        ContentValues reminderValues = new ContentValues();
                        reminderValues.put("eventId", childId);
                        reminderValues.put("placeId", reminder.getPlaceId());
                        reminderValues.put("placeName", reminder.getPlaceName());
                        reminderValues.put("latitude", reminder.getLatitude());
                        reminderValues.put("longitude", reminder.getLongitude());
                        reminderValues.put("radius", reminder.getRadius());
                        reminder.setId(database.insert(PLACE_REMINDER_TABLE, null, reminderValues));
                    }
                }
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Returns parentID even when getSeriesDates produced no dates.
        return parentID;
    }

    public void changeCompletionTask(long todoID, boolean isCompleted) {
        ContentValues values = new ContentValues();
        values.put("completion", isCompleted ? 100 : 0);
        values.put("last_changed", System.currentTimeMillis());
        database.update(TASKS_TABLE, values, "todo_id=" + String.valueOf(todoID), new String[]{});
    }

    public boolean checkExclusive(GregorianCalendar from, GregorianCalendar to, Long id) {
        // Midnight of each end in the device zone; all-day rows are tested against these whole-day
        // bounds, inclusive on both sides.
        GregorianCalendar fromDay = new GregorianCalendar(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        GregorianCalendar toDay = new GregorianCalendar(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        String selection = "deleted = 0 AND todo_id <= 0 AND ((time_end > " + String.valueOf(from.getTimeInMillis())
                + " AND time_start < " + String.valueOf(to.getTimeInMillis()) + ") OR (is_all_day = 1  AND time_end >= "
                + String.valueOf(fromDay.getTimeInMillis()) + " AND time_start <= "
                + String.valueOf(toDay.getTimeInMillis()) + "))";
        // The row being edited is excluded so it cannot clash with itself.
        if (id != null && id > 0L) {
            selection += " AND _id!=" + id;
        }
        // LIMIT 1 because only whether any row exists matters.
        Cursor cursor = database.query(TASKS_TABLE, null, selection, new String[]{}, null, null, null, "1");
        try {
            return cursor.getCount() <= 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same overlap test as checkExclusive, but it only looks at rows flagged exclusive and it
     * includes to-do rows; true means no exclusive event occupies the range.
     */
    public boolean checkNonExclusive(GregorianCalendar from, GregorianCalendar to, Long id) {
        GregorianCalendar fromDay = new GregorianCalendar(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        GregorianCalendar toDay = new GregorianCalendar(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        String selection = "deleted = 0 AND ((time_end > " + String.valueOf(from.getTimeInMillis()) + " AND time_start < "
                + String.valueOf(to.getTimeInMillis()) + ") OR (is_all_day = 1  AND time_end >= "
                + String.valueOf(fromDay.getTimeInMillis()) + " AND time_start <= "
                + String.valueOf(toDay.getTimeInMillis()) + ")) AND exclusive = 1";
        if (id != null && id > 0L) {
            selection += " AND _id!=" + id;
        }
        Cursor cursor = database.query(TASKS_TABLE, null, selection, new String[]{}, null, null, null, "1");
        try {
            return cursor.getCount() <= 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Empties the calendar: unregisters active place reminders, drops tag and attachment links of
     * events, then deletes every row of the three tables and clears category google ids. The
     * geofence step comes first because it reads the rows that the later deletes remove.
     */
    public void purge(){

        // false selects only activated reminders whose event has completion < 100.
        Cursor cursor = getActivePlaceReminder(false);

        ArrayList<PlaceReminder> list = new ArrayList<>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                do {
                    PlaceReminder placeReminder = providePlaceReminder(cursor);
                    list.add(placeReminder);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // The service is only started when at least one reminder was collected.
        if (list.size() > 0) {
            Intent intent = new Intent(context, GeofenceService.class);
            // The action is a random number string rather than a fixed name; the operation itself
            // travels in the "action" extra.
            intent.setAction(String.valueOf(Math.random()));
            intent.putExtra("action", GeofenceService.Action.REMOVE);
            intent.putExtra("geofence", list);

            context.startService(intent);
        }


        // Removes the tag references of calendar objects through the tag repository.
        DBEpimHelper.getInstance(context).getTagRepository().deleteAllCalendarRef();

        // Reads the global ids of at most 500 rows, deleted rows included; attachment references
        // are keyed by the object's global id, not its _id.
        cursor = database.query(false, EPIMSQLiteOpenHelper.quoteTable(DBCalendarHelper.TASKS_TABLE), new String[]{"global_id"}, null, null, null, null, null, "500");
        try {
            if (cursor.moveToFirst()) {

                List<Long> ids = new ArrayList<>(cursor.getCount());
                int iIdGlobalId = cursor.getColumnIndex("global_id");
                do {
                    ids.add(cursor.getLong(iIdGlobalId));
                } while (cursor.moveToNext());


                SQLiteDatabase db = DBEpimHelper.getInstance(context).getWritableDatabase();

                //!!!!!!    теряем ссылки на файлы
                db.execSQL("DELETE FROM " + EPIMSQLiteOpenHelper.quoteTable(AttachmentRef.class.getSimpleName()) + " " +
                        "WHERE objectGlobalId IN (" + SQLiteRepository.getCommaSeparatedIdList(ids) + ")");
                // Then deletes every Attachment row whose _id no AttachmentRef row refers to any
                // more.
                db.execSQL("DELETE FROM " + EPIMSQLiteOpenHelper.quoteTable(Attachment.class.getSimpleName()) + " " +
                        "WHERE " + BaseColumns._ID + " NOT IN (SELECT attachmentId " +
                        "FROM " + EPIMSQLiteOpenHelper.quoteTable(AttachmentRef.class.getSimpleName()) + ")");

                // Started only when the table had rows; the service handles the stored files.
                ClearFileIntentService.start(context);
            }
        } finally {
            cursor.close();
        }



        // The rows go only now, after the steps above have read them.
        database.delete(TASKS_TABLE, null, null);
        database.delete(EVENT_REMINDER_TABLE, null, null);
        database.delete(PLACE_REMINDER_TABLE, null, null);
        // Category google ids are cleared through the category repository.
        DBEpimHelper.getInstance(context).getCategoryRepository().clearGoogleId();

    }

    /**
     * Runs only for a new file and creates the whole current schema at once, so onUpgrade does not
     * run afterwards. global_id is UNIQUE, which is the constraint the insertOrThrow retries
     * catch.
     */
    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        // !!!!!!!!!!!!!!!!!!!!    не забывать увеличивать DATABASE_VERSION при любых изменениях структуры базы данных
        db.execSQL("CREATE TABLE " + TASKS_TABLE + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "global_id INTEGER NOT NULL UNIQUE, " +
                "repeating INTEGER, " +
                "parent_id INTEGER, " +
                "subject TEXT, " +
                "time_start INTEGER, " +
                "time_end INTEGER, " +
                "time_start_utc INTEGER, " +
                "time_end_utc INTEGER, " +
                "event_timezone TEXT DEFAULT NULL, " +
                "is_all_day INTEGER, " +
                "completion INTEGER NOT NULL DEFAULT 0, " +
                "priority INTEGER, " +
                "category_id INTEGER, " +
                "location TEXT, " +
                "recurrence_type INTEGER, " +
                "recurrence_rule TEXT, " +
                "recurrence_start INTEGER, " +
                "recurrence_range INTEGER, " +
                "recurrence_occur INTEGER, " +
                "recurrence_end INTEGER, " +
                "recurrence_week_number_in_month INTEGER DEFAULT 0, " +
                "notes TEXT, " +
                "todo_id INTEGER NOT NULL DEFAULT 0, " +
                "google_id TEXT DEFAULT NULL, " +
                "deleted INTEGER NOT NULL DEFAULT 0, " +
                "google_sync_flag INTEGER NOT NULL DEFAULT 0, " +
                "last_changed INTEGER, " +
                "local_event INTEGER NOT NULL DEFAULT 0, " +
                "cloud_filename TEXT DEFAULT NULL, " +
                "cloud_filename_md5 TEXT DEFAULT NULL, " +
                "cloud_etag TEXT DEFAULT NULL, " +
                "cloud_uid TEXT DEFAULT NULL, " +
                "cloud_exist INTEGER NOT NULL DEFAULT 0, " +
                "exclusive INTEGER NOT NULL DEFAULT 0);");
        // reminder_time_utc and all_day_task default to 0; the reminder queries treat a utc value
        // of 0 as a row without a UTC time.
        db.execSQL("CREATE TABLE " + EVENT_REMINDER_TABLE + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "eventId INTEGER, " +
                "reminder INTEGER, " +
                REMINDER_TIME + " INTEGER, " +
                "reminder_time_utc INTEGER DEFAULT 0, " +
                "all_day_task INTEGER DEFAULT 0);");
        // activated and activated_time default to 0 and are only changed by the activate and
        // deactivate methods.
        db.execSQL("CREATE TABLE " + PLACE_REMINDER_TABLE + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "eventId INTEGER, " +
                "placeId TEXT NOT NULL, " +
                "placeName TEXT NOT NULL, " +
                "latitude REAL NOT NULL DEFAULT 0, " +
                "longitude REAL NOT NULL DEFAULT 0, " +
                "radius REAL NOT NULL DEFAULT 0, " +
                "activated INTEGER NOT NULL DEFAULT 0, " +
                "activated_time INTEGER NOT NULL DEFAULT 0);");
    }

    /**
     * Each step runs when the stored version is below its number and the target is at least that
     * number, in ascending order. Example: going from 12 to 21 runs the steps for 13, 14, 15, 17,
     * 18, 19 and 20. No step exists for 16 or 21, and steps 17, 19 and 20 are skipped when
     * isColumnExists finds their column already present.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion>=5 && oldVersion < 5) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN todo_id INTEGER NOT NULL DEFAULT 0;");
        }

        if (newVersion>=6 && oldVersion < 6) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN completion INTEGER NOT NULL DEFAULT 0;");
        }

        if (newVersion>=7 && oldVersion < 7) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN google_id TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE " + CATEGORIES_TABLE +
                    " ADD COLUMN google_id TEXT DEFAULT NULL;");

            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE " + CATEGORIES_TABLE +
                    " ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN google_sync_flag INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN recurrence_rule TEXT;");
            // Needs recurrence_rule, added just above, because it writes that column for every
            // recurring row.
            updateRecurrenceRules(db);
        }

        if (newVersion>=8 && oldVersion < 8) {
            db.execSQL("ALTER TABLE " + CATEGORIES_TABLE +
                    " ADD COLUMN read_only INTEGER NOT NULL DEFAULT 0;");
        }

        if (newVersion>=9 && oldVersion < 9) {
            db.execSQL("ALTER TABLE " + CATEGORIES_TABLE +
                    " ADD COLUMN show_task INTEGER NOT NULL DEFAULT 1;");
        }

        if (newVersion>=10 && oldVersion<10) {
            // Sets show_task to 1 on every category row.
            db.execSQL("UPDATE " + CATEGORIES_TABLE + " SET show_task = 1;");
        }

        if (newVersion>=11 && oldVersion<11) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN global_id INTEGER NOT NULL DEFAULT 0;");
            // Existing rows take their _id as global id; _id is unique, so the unique index
            // created next can be built.
            db.execSQL("UPDATE " + TASKS_TABLE + " SET global_id=" + BaseColumns._ID);
            db.execSQL("create unique index " + TASKS_TABLE + "_global_id_constraint" +
                    " on " + TASKS_TABLE + "(global_id);");

            db.execSQL("ALTER TABLE " + CATEGORIES_TABLE +
                    " ADD COLUMN global_id INTEGER NOT NULL DEFAULT 0;");
            db.execSQL("UPDATE " + CATEGORIES_TABLE + " SET global_id=" + BaseColumns._ID);
            db.execSQL("create unique index " + CATEGORIES_TABLE + "_global_id_constraint" +
                    " on " + CATEGORIES_TABLE + "(global_id);");
        }

        if (newVersion>=12 && oldVersion<12) {
            List<Category> categories;
            // Copies each category row into the DBEpimHelper category repository, keeping its _id
            // and global id and passing the cursor position as iRowNum.
            Cursor cursor = db.query(CATEGORIES_TABLE, null, null, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    categories = new ArrayList<>(cursor.getCount());
                    int iRowNum = 0;
                    do {
                        Category category = new Category(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                                cursor.getLong(cursor.getColumnIndex("global_id")),
                                cursor.getInt(cursor.getColumnIndex("color")),
                                cursor.getString(cursor.getColumnIndex("text")),
                                cursor.getString(cursor.getColumnIndex("google_id")),
                                cursor.getInt(cursor.getColumnIndex("deleted")) != 0,
                                cursor.getInt(cursor.getColumnIndex("read_only")) != 0,
                                cursor.getInt(cursor.getColumnIndex("show_task")) != 0,
                                true,
                                cursor.getLong(cursor.getColumnIndex("last_changed")),
                                iRowNum,
                                null,
                                false,
                                true);
                        categories.add(category);
                        iRowNum++;
                    } while (cursor.moveToNext());

                    // Only reached when the table had at least one row.
                    DBEpimHelper.getInstance(context).getCategoryRepositoryForUpdate().put(categories);

                }
            } finally {
                cursor.close();
            }

        }

        if (newVersion>=13 && oldVersion<13) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN local_event INTEGER NOT NULL DEFAULT 0;");
        }

        if (newVersion>=14 && oldVersion<14) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN exclusive INTEGER NOT NULL DEFAULT 0;");
            // The reminder table starts with four columns here; step 17 adds the UTC and all-day
            // columns.
            db.execSQL("CREATE TABLE " + EVENT_REMINDER_TABLE + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "eventId INTEGER, " +
                    "reminder INTEGER, " +
                    REMINDER_TIME + " INTEGER);");
        }

        if (newVersion>=15 && oldVersion<15) {
            // Copies the single reminder stored on each task row into the new table; rows with
            // reminder_time 0 or below had none and are skipped.
            db.execSQL("INSERT INTO " + EVENT_REMINDER_TABLE +" (eventId,reminder,reminder_time) " +
                    "SELECT " + BaseColumns._ID + "," + REMINDER + "," + REMINDER_TIME + " FROM " + TASKS_TABLE +
                    " WHERE " + REMINDER_TIME + " > 0" +
                    ";");
        }

        // Skipped entirely when event_timezone already exists, which also skips the four other
        // columns added with it.
        if (newVersion>=17 && oldVersion<17 && !isColumnExists(db, TASKS_TABLE, "event_timezone")) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN event_timezone TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN time_start_utc INTEGER;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN time_end_utc INTEGER;");
            db.execSQL("ALTER TABLE " + EVENT_REMINDER_TABLE +
                    " ADD COLUMN all_day_task INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE " + EVENT_REMINDER_TABLE +
                    " ADD COLUMN reminder_time_utc INTEGER DEFAULT 0;");
        }

        if (newVersion>=18 && oldVersion<18) {
            // Same definition as in onCreate.
            db.execSQL("CREATE TABLE " + PLACE_REMINDER_TABLE + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "eventId INTEGER, " +
                    "placeId TEXT NOT NULL, " +
                    "placeName TEXT NOT NULL, " +
                    "latitude REAL NOT NULL DEFAULT 0, " +
                    "longitude REAL NOT NULL DEFAULT 0, " +
                    "radius REAL NOT NULL DEFAULT 0, " +
                    "activated INTEGER NOT NULL DEFAULT 0, " +
                    "activated_time INTEGER NOT NULL DEFAULT 0);");
        }

        if (newVersion>=19 && oldVersion<19 && !isColumnExists(db, TASKS_TABLE, "recurrence_week_number_in_month")) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN recurrence_week_number_in_month INTEGER DEFAULT 0;");
        }

        if (newVersion>=20 && oldVersion<20 && !isColumnExists(db, TASKS_TABLE, "cloud_filename")) {
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN cloud_filename TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN cloud_filename_md5 TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN cloud_uid TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN cloud_etag TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE " + TASKS_TABLE +
                    " ADD COLUMN cloud_exist INTEGER NOT NULL DEFAULT 0;");
        }
    }

    public boolean isColumnExists(SQLiteDatabase db, String table, String column)
    {
        boolean result = false;
        Cursor c = null;
        try {
            c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (c != null) {
                while (c.moveToNext()) {
                    String name = c.getString(c.getColumnIndex("name"));
                    if (column.equalsIgnoreCase(name)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        finally {
            if (c != null) {
                c.close();
            }
        }

        return result;

    }


    /**
     * During the upgrade to version 7, builds an iCalendar RRULE for each row whose
     * recurrence_type is not 0 and writes it to recurrence_rule. Type 8 is rebuilt from legacy
     * per-field columns (recurrence_repeat_type, recurrence_number and others) that only exist in
     * files old enough to run this step; other types go through CRecurrence.applyRule.
     */
    private void updateRecurrenceRules(SQLiteDatabase db) {
        Cursor cursor = db.query(TASKS_TABLE, null, "recurrence_type != ?", new String[]{String.valueOf(0)}, null, null, null);

        if (cursor.moveToFirst()) {
            do {
                int type = cursor.getInt(cursor.getColumnIndex("recurrence_type"));
                GregorianCalendar recurrenceStartDate = new GregorianCalendar();
                GregorianCalendar recurrenceEndDate = new GregorianCalendar();
                recurrenceStartDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("recurrence_start")));
                recurrenceEndDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("recurrence_end")));

                RRule rRule = new RRule();
                // True for every row here, since the query already excluded type 0.
                if (type != 0) {
                    rRule.setName("RRULE");
                    if (type != 8) {
                        CRecurrence.applyRule(rRule, recurrenceStartDate, type);
                    } else {
                        // The stored integer is used as an ordinal of CRecurrence.RecurrenceType.
                        CRecurrence.RecurrenceType typeRepeat = CRecurrence.RecurrenceType.values()[cursor.getInt(cursor.getColumnIndex("recurrence_repeat_type"))];
                        int number = cursor.getInt(cursor.getColumnIndex("recurrence_number"));
                        int day = cursor.getInt(cursor.getColumnIndex("recurrence_day"));
                        int weekMask = cursor.getInt(cursor.getColumnIndex("recurrence_week_mask"));
                        int weekNumber = cursor.getInt(cursor.getColumnIndex("recurrence_week_number"));
                        int weekDay = cursor.getInt(cursor.getColumnIndex("recurrence_week_day"));
                        int month = cursor.getInt(cursor.getColumnIndex("recurrence_month"));


                        switch (typeRepeat) {
                            case RECURRENCE_DAILY:
                                rRule.setFreq(Frequency.DAILY);
                                break;
                            case RECURRENCE_WEEKLY:
                                rRule.setFreq(Frequency.WEEKLY);
                                // Bit k of weekMask, counted from the least significant bit,
                                // becomes Weekday.values()[(k + 1) % 7]. Example: mask 5 is "101";
                                // bit 0 gives index 1, bit 2 gives index 3, and since each day is
                                // inserted at the front the list ends as [index 3, index 1].
                                char[] charArray = Integer.toBinaryString(weekMask).toCharArray();
                                List<WeekdayNum> weekdayNums = new ArrayList<>(charArray.length);
                                for (int i = charArray.length; i > 0 ; i--) {
                                    if (charArray[i - 1] == '1') {
                                        weekdayNums.add(0, new WeekdayNum(0, Weekday.values()[(charArray.length + 1 - i) % 7]));
                                    }
                                }
                                rRule.setByDay(weekdayNums);
                                break;
                            case RECURRENCE_MONTHLY_1:
                                rRule.setFreq(Frequency.MONTHLY);
                                rRule.setByMonthDay(new int[]{day});
                                break;
                            case RECURRENCE_MONTHLY_2:
                                rRule.setFreq(Frequency.MONTHLY);
                                List<WeekdayNum> weekdayNumList = new ArrayList<>(1);
                                // weekDay is reduced modulo 7 before indexing Weekday.values().
                                weekdayNumList.add(new WeekdayNum(weekNumber, Weekday.values()[weekDay % 7]));
                                rRule.setByDay(weekdayNumList);
                                break;
                            case RECURRENCE_YEARLY_1:
                                rRule.setFreq(Frequency.YEARLY);
                                break;
                            case RECURRENCE_YEARLY_2:
                                rRule.setFreq(Frequency.YEARLY);
                                rRule.setByMonth(new int[]{month});
                                weekdayNumList = new ArrayList<>(1);
                                weekdayNumList.add(new WeekdayNum(weekNumber, Weekday.values()[weekDay % 7]));
                                rRule.setByDay(weekdayNumList);
                                break;
                            // Workdays become a weekly rule on Monday through Friday.
                            case RECURRENCE_WORKDAYS:
                                rRule.setFreq(Frequency.WEEKLY);
                                weekdayNumList = new ArrayList<>(5);
                                weekdayNumList.add(new WeekdayNum(0, Weekday.MO));
                                weekdayNumList.add(new WeekdayNum(0, Weekday.TU));
                                weekdayNumList.add(new WeekdayNum(0, Weekday.WE));
                                weekdayNumList.add(new WeekdayNum(0, Weekday.TH));
                                weekdayNumList.add(new WeekdayNum(0, Weekday.FR));
                                rRule.setByDay(weekdayNumList);
                                break;
                            default:
                                break;
                        }

                        // number is the interval; a value of 1 or less leaves the rule's default
                        // interval.
                        if (number > 1) {
                            rRule.setInterval(number);
                        }

                    }


                    // Ordinal of CRecurrence.RangeType: RANGE_OCCURRENCE becomes COUNT,
                    // RANGE_END_DATE becomes UNTIL, any other range leaves the rule open-ended.
                    CRecurrence.RangeType rangeType = CRecurrence.RangeType.values()[cursor.getInt(cursor.getColumnIndex("recurrence_range"))];
                    int nRepetitions = cursor.getInt(cursor.getColumnIndex("recurrence_occur"));

                    if (rangeType == CRecurrence.RangeType.RANGE_OCCURRENCE) {
                        rRule.setCount(nRepetitions);
                    } else if (rangeType == CRecurrence.RangeType.RANGE_END_DATE) {
                        // Calendar months start at 0 and DateValueImpl months at 1, hence the +1;
                        // only the date part of the end is kept.
                        rRule.setUntil(new DateValueImpl(recurrenceEndDate.get(Calendar.YEAR), recurrenceEndDate.get(Calendar.MONTH) + 1, recurrenceEndDate.get(Calendar.DAY_OF_MONTH)));
                    }
                }

                ContentValues values = new ContentValues();
                values.put("recurrence_rule", rRule.toIcal());
                // Each row is updated by its own _id while the cursor walks the result.
                db.update(TASKS_TABLE, values, BaseColumns._ID + " = ?", new String[]{"" + cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }






    /**
     * Returns up to 10 distinct stored locations containing the text, one row per location with
     * its highest _id aliased as _id, the column Android cursor adapters expect. The caller must
     * close the cursor.
     */
    public Cursor getLocations(String location) {
        return database.rawQuery("SELECT max(_id) as '_id'" +
                ", location FROM " + TASKS_TABLE +
                " WHERE location LIKE ?" +
                " GROUP BY location ORDER BY last_changed, location LIMIT 10", new String[]{"%" + location + "%"});
    }

    /**
     * Marks one row as sent; getListChangedTasks only picks rows whose google_sync_flag is 0.
     */
    public void flagSynchronizedTask(long id) {
        ContentValues values = new ContentValues();
        values.put("google_sync_flag", 1);
        database.update(TASKS_TABLE, values, BaseColumns._ID + " = ?", new String[] {"" + id});
    }

    /**
     * Resets every flagged row, so all rows can be picked by getListChangedTasks again.
     */
    public void clearSynchronizedFlag() {
        ContentValues values = new ContentValues();
        values.put("google_sync_flag", 0);
        database.update(TASKS_TABLE, values, "google_sync_flag = ?", new String[] {"1"});
    }

    /**
     * Saves an edited event and returns the _id of the row that now holds it. Without a row for
     * task.getId() the task is inserted by addTask. Otherwise the row is rewritten in place under
     * the same _id, or the old event or series is deleted and rebuilt under new ids with its tags
     * and attachment references carried over. Ids of written rows are appended to updatedIds;
     * checkCategory is not read.
     */
    public synchronized long updateTask(EEvent task, boolean clear, boolean checkCategory, boolean restore, @NonNull List<Long> updatedIds) {

        Cursor cursor = database.query(TASKS_TABLE, null, BaseColumns._ID + " = ?", new String[] {"" + task.getId()}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            // The stored values are read before anything is written; they decide between updating
            // in place and rebuilding.
            int prevRecurrenceType = cursor.getInt(cursor.getColumnIndex("recurrence_type"));
            long prevOccurrencies = cursor.getLong(cursor.getColumnIndex("recurrence_occur"));
            long prevCategoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
            long prevStart = cursor.getLong(cursor.getColumnIndex("time_start"));
            cursor.close();

            // A series member is rebuilt when the number of dates it now expands to differs from
            // the stored recurrence_occur. Example: stored 10 and getSeriesDates now yielding 12
            // sets updated to true.
            boolean updated = task.getRepeating() == EEvent.TASK_FROM_REPEATING && (task.getSeriesDates().size() != prevOccurrencies);
            // The in-place path is taken when nothing forces a rebuild and the event was and stays
            // non-recurring, or it is a left-out occurrence, a sync copy, a to-do, or a restore.
            if (!updated && ((task.getRecurrence().getType() == 0 && prevRecurrenceType == 0) || task.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING
                    || task instanceof EEventSync || task.isToDo() || restore)) {

                long id;
                long itemStartTime = task.getStartTime().getTimeInMillis();
                long itemEndTime = task.getDueTime().getTimeInMillis();
                long startDate = 0;
                long endDate = 0;
                if (task.getRecurrence() != null) {
                    startDate = task.getRecurrence().getStartDate().getTimeInMillis();
                    endDate = task.getRecurrence().getEndDate().getTimeInMillis();
                }

                //изменяем время связаное с задачей с учетом часового пояса
                TimeZone defaultTimeZone = TimeZone.getDefault();
                // Only all-day and zone-locked events are stored relative to their own zone; other
                // events use the device zone, so no shift happens for them.
                TimeZone timeZone = task.isAllDay() || task.isLockTimezone() ? TimeZone.getTimeZone(task.getTimeZone()): defaultTimeZone;
                if (!timeZone.getID().equals(defaultTimeZone.getID())) {
                    // The shift is the difference of the two offsets. Example: device at UTC+2
                    // (7,200,000) and event zone at UTC-5 (-18,000,000) turn a start of
                    // 1,000,000,000 into 1,025,200,000; provideTask subtracts the same difference
                    // when reading.
                    itemStartTime = itemStartTime + (defaultTimeZone.getOffset(itemStartTime) - timeZone.getOffset(itemStartTime));
                    itemEndTime = itemEndTime + (defaultTimeZone.getOffset(itemEndTime) - timeZone.getOffset(itemEndTime));
                    startDate = startDate + (defaultTimeZone.getOffset(startDate) - timeZone.getOffset(startDate));
                    endDate = endDate + (defaultTimeZone.getOffset(endDate) - timeZone.getOffset(endDate));
                }


                ContentValues values = new ContentValues();
                values.put("cloud_etag", task.getETag());
                values.put("cloud_exist", task.isRemotelyPresent());
                values.put("cloud_filename", task.getCloudFileName());
                values.put("cloud_uid", task.getUid());
                values.put("global_id", task.getGlobalId());
                // A non-recurring row gets recurrence_type 0 and zeroed range fields;
                // recurrence_rule holds an empty string or, for a left-out occurrence, its
                // recurrence id.
                if (task.getRecurrence() == null || task.getRecurrence().getType() == 0) {
                    String recurrenceIcal = "";
                    if (task.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                        recurrenceIcal = task.getRecurrenceId();
                        // Without a stored recurrence id, the row's previous start is formatted as
                        // one: yyyyMMdd for all-day events, yyyyMMdd'T'HHmmss'Z' otherwise.
                        if (recurrenceIcal == null || recurrenceIcal.isEmpty()) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
                            SimpleDateFormat dateAllDayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                            if (task.isAllDay()) {
                                recurrenceIcal = dateAllDayFormat.format(prevStart);
                            } else {
                                recurrenceIcal = dateFormat.format(prevStart);
                            }
                        }
                    }

                    values.put("recurrence_type", 0);
                    values.put("recurrence_rule", recurrenceIcal);
                    values.put("recurrence_range", 0);
                    values.put("recurrence_occur", 0);
                    values.put("recurrence_week_number_in_month", 0);

                } else {
                    values.put("recurrence_type", task.getRecurrence().getType());
                    values.put("recurrence_rule", task.getRecurrence().toIcal());
                    values.put("recurrence_range", task.getRecurrence().getRange().ordinal());
                    values.put("recurrence_occur", task.getRecurrence().getOccurrences());
                    values.put("recurrence_week_number_in_month", task.getRecurrence().getWeekNumber());
                }
                values.put("repeating", task.getRepeating());
                values.put("parent_id", task.getParentId());
                values.put("subject", task.getSubject());
                values.put("time_start", itemStartTime);
                values.put("time_end", itemEndTime);
                values.put("time_start_utc", toUtcMillis(itemStartTime, timeZone));
                values.put("time_end_utc", toUtcMillis(itemEndTime, timeZone));
                values.put("is_all_day", task.isAllDay() ? 1 : 0);
                values.put("completion", task.getCompletion());
                values.put("priority", task.getPriority().getId());
                values.put("category_id", task.getCategory().getId());
                values.put("location", task.getLocation());
                values.put("recurrence_start", startDate);
                values.put("recurrence_end", endDate);
                values.put("notes", task.getNotes());
                values.put("todo_id", task.getToDoId());
                values.put("deleted", task.isDeleted() ? 1 : 0);
                values.put("exclusive", task.isExclusive() ? 1 : 0);
                // A sync copy keeps its own last-changed time; other saves take the current time.
                if (task instanceof EEventSync) {
                    values.put("last_changed", ((EEventSync) task).getLastChanged().getTimeInMillis());
                } else {
                    values.put("last_changed", System.currentTimeMillis());
                }

                values.put("event_timezone", timeZone.getID());


                // local_event and google_id are not in values, so those columns keep their stored
                // values.
                database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + task.getId(), null);

                // Reminders are replaced, not matched: all rows for this event are deleted and the
                // current lists inserted again.
                database.delete(EVENT_REMINDER_TABLE, "eventId=" + task.getId(), null);
                database.delete(PLACE_REMINDER_TABLE, "eventId=" + task.getId(), null);
                for (EEventReminder reminder : task.getReminder()) {
                    long lTime = reminder.getReminderTime().getTimeInMillis();

                    //изменяем время связаное с напоминанием из мировой с учетом часового пояса
                    if (!timeZone.getID().equals(defaultTimeZone.getID())) {
                        // Reminder times get the same zone shift as the event times above.
                        lTime = lTime + (defaultTimeZone.getOffset(lTime) - timeZone.getOffset(lTime));
                    }


                    values = new ContentValues();
                    values.put("eventId", task.getId());
                    values.put(REMINDER, reminder.getReminder().getId());
                    values.put(REMINDER_TIME, lTime);
                    values.put("reminder_time_utc", toUtcMillis(lTime, timeZone));
                    values.put("all_day_task", task.isAllDay() ? 1 : 0);
                    id = database.insert(EVENT_REMINDER_TABLE, null, values);
                    reminder.setId(id);
                }

                for (PlaceReminder reminder : task.getPlaceReminder()) {
                    values = new ContentValues();
                    // A place reminder with an id is reinserted under that _id, which is free
                    // again after the delete above.
                    if (reminder.getId() != null) {
                        values.put(BaseColumns._ID, reminder.getId());
                    }
                    values.put("eventId", task.getId());
                    values.put("placeId", reminder.getPlaceId());
                    values.put("placeName", reminder.getPlaceName());
                    values.put("latitude", reminder.getLatitude());
                    values.put("longitude", reminder.getLongitude());
                    values.put("radius", reminder.getRadius());
                    id = database.insert(PLACE_REMINDER_TABLE, null, values);
                    reminder.setId(id);
                }

                updatedIds.add(task.getId());
                // When this row is a child, its parent's last_changed is also set to now.
                updateParentLastChanged(task);

                return task.getId();

            } else {

                // Tags are read before deleting, because the deletes remove the old rows' tag
                // references; they are attached to the new id at the end.
                TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
                List<Tag> tagList;
                // A recurring event reads the tags of and deletes the whole series by parent id; a
                // single event or to-do handles only its own row. clear picks hard or soft delete.
                if (!task.isToDo() && task.getRecurrence().getType() != 0) {
                    tagList = tagRepository.getTagByRefObjectId(task.getParentId(), 0);
                    deleteSeries(task.getParentId(), clear);
                } else {
                    tagList = tagRepository.getTagByRefObjectId(task.getId(), 0);
                    deleteTask(task, clear);
                }

                // A changed category clears the google id, so the rebuilt row is written with
                // google_id null.
                if (task.getCategory().getId() != prevCategoryId) {
                    task.setGoogleId(null);
                }

                long id;
                if (task.isToDo() || task.getRecurrence().getType() == 0) {
                    long globalId = task.getGlobalId();
                    // The rebuilt row needs a new global id because a soft-deleted old row keeps
                    // the old one and global_id is unique; AttachmentRef rows pointing at the old
                    // global id are repointed to the new one.
                    task.generateNewGlobalId();
                    SQLiteRepository attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
                    ContentValues values = new ContentValues();
                    values.put("objectGlobalId", task.getGlobalId());
                    attachmentRefRepository.update(values, new AttachmentRefByObjectGlobalId(globalId));

                    id = addTask(task, updatedIds);
                } else {
                    // If a row with the task's id still exists after the delete, such as a parent
                    // kept by deleteSeries, it is reused as the series parent; otherwise a new
                    // series is inserted.
                    if (getTask(task.getId(), task.isLockTimezone()) != null) {
                        id = addNewChildrenOfSeries(task, task.getId(), updatedIds);
                    } else {
                        id = addRepeatingSeries(task, updatedIds);
                    }
                }


                // One reference per previously attached tag, pointing at the new row id and global
                // id, stored through updateObjectRef.
                List<TagRef> tagRefList = new ArrayList<>();
                for (Tag tag : tagList) {
                    tagRefList.add(new TagRef(null, tag.getId(), tag.getGlobalId(), id, task.getGlobalId(), 0));
                }
                tagRepository.updateObjectRef(task, 0, tagRefList);

                return id;
            }
        }
        // Reached only when no row had the task's id.
        cursor.close();


        return addTask(task, updatedIds);
    }

    /**
     * Returns the number of rows changed: 1 when the id exists, 0 otherwise.
     */
    public synchronized int updateTaskGoogleID(long taskID, String googleId) {

        ContentValues values = new ContentValues();
        values.put("google_id", googleId);
        return database.update(TASKS_TABLE, values, BaseColumns._ID + " = ?", new String[] {"" + taskID});

    }

    /**
     * Defaults: soft delete when rebuilding (clear false) and not a restore.
     */
    public synchronized void updateTask(EEvent task, @NonNull List<Long> updatedIds) {
        updateTask(task, false, true, false, updatedIds);
    }

    /**
     * Only last_changed is set to now; other columns are untouched.
     */
    public synchronized void updateTaskLastChanged(EEvent updateEvent) {

        ContentValues values = new ContentValues();
        values.put("last_changed", System.currentTimeMillis());
        database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + updateEvent.getId(), null);
    }

    public synchronized void updateTaskLastChanged(long taskID) {

        ContentValues values = new ContentValues();
        values.put("last_changed", System.currentTimeMillis());
        database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + taskID, null);
    }

    /**
     * Nothing happens for a row that is its own parent or has a negative parent_id, or when the
     * parent row is gone.
     */
    private void updateParentLastChanged(EEvent updateEvent) {
        if (updateEvent.getParentId() != updateEvent.getId() && updateEvent.getParentId() >= 0) {
            EEvent parentEvent = getTask(updateEvent.getParentId(), false);
            if (parentEvent != null) {
                updateTaskLastChanged(parentEvent);
            }
        }
    }

    /**
     * Same as the four-argument form without inserting a reminder when none matched.
     */
    public synchronized void updateReminder(EEvent updateEvent, long oldReminderTime, long newReminderTime) {
        updateReminder(updateEvent, oldReminderTime, newReminderTime, false);
    }

    /**
     * Moves one event's reminders that are due before oldReminderTime: newReminderTime 0 deletes
     * them, anything else sets them to the new time. If none matched and createIfNotExists is set,
     * one reminder is inserted at the new time. The event's last_changed is touched first, and
     * nothing happens when the event row is gone.
     */
    public synchronized void updateReminder(EEvent updateEvent, long oldReminderTime, long newReminderTime, boolean createIfNotExists) {

        Cursor cursor = database.query(TASKS_TABLE, null, BaseColumns._ID + " = ?", new String[] {"" + updateEvent.getId()}, null, null, null);
        if (cursor.getCount() > 0) {
            ContentValues values = new ContentValues();
            values.put("last_changed", System.currentTimeMillis());

            database.update(TASKS_TABLE, values, BaseColumns._ID + " = ?", new String[] {"" + updateEvent.getId()});

            TimeZone defaultTimeZone = TimeZone.getDefault();
            // Both times get the zone shift updateTask applies on writing, so they compare against
            // reminder_time as stored.
            TimeZone timeZone = updateEvent.isAllDay() || updateEvent.isLockTimezone() ? TimeZone.getTimeZone(updateEvent.getTimeZone()): defaultTimeZone;
            if (!timeZone.getID().equals(defaultTimeZone.getID())) {
                newReminderTime = newReminderTime + (defaultTimeZone.getOffset(newReminderTime) - timeZone.getOffset(newReminderTime));
                oldReminderTime = oldReminderTime + (defaultTimeZone.getOffset(oldReminderTime) - timeZone.getOffset(oldReminderTime));
            }

            if (newReminderTime == 0) {
                //удаление неактуальных напоминаний
                database.delete(EVENT_REMINDER_TABLE, REMINDER_TIME + "<" + String.valueOf(oldReminderTime) + " AND eventId=" + updateEvent.getId(), null);
            } else {
                ContentValues values1 = new ContentValues();
                values1.put(REMINDER_TIME, newReminderTime);
                values1.put("reminder_time_utc", toUtcMillis(newReminderTime, timeZone));
                // The match is strict: a reminder exactly at oldReminderTime stays. Example: old
                // 1,000,000 and new 2,000,000 move a reminder at 500,000 to 2,000,000 but leave
                // one at 1,000,000.
                int n = database.update(EVENT_REMINDER_TABLE, values1, REMINDER_TIME + "<" + String.valueOf(oldReminderTime)
                        + " AND eventId=" + updateEvent.getId(), null);

                // The inserted row carries reminder id 0 along with the new time and its UTC
                // value.
                if (n == 0 && createIfNotExists) {
                    values1.put("eventId", updateEvent.getId());
                    values1.put(REMINDER, 0);
                    values1.put("all_day_task", updateEvent.isAllDay() ? 1 : 0);
                    database.insert(EVENT_REMINDER_TABLE, null, values1);
                }
            }
        }
        cursor.close();
    }

    /**
     * Moves or deletes overdue reminders of all events at once. Rows fall into classes:
     * reminder_time_utc = 0 (compared on reminder_time), all-day rows with a UTC value (compared
     * on reminder_time_utc against oldReminderTime converted with the device zone), and timed rows
     * with a UTC value, compared on the UTC column when lockTimezone is set and on reminder_time
     * otherwise.
     */
    public synchronized void updateReminders(long oldReminderTime, long newReminderTime, boolean lockTimezone) {
        // The owning events' last_changed is updated first, because these subqueries select
        // reminders by the old times and rows already moved would no longer match.
        long curTime = System.currentTimeMillis();

        //update last_changed in parents events
        database.execSQL("UPDATE " + TASKS_TABLE + " " +
                "  SET last_changed=" + curTime +
                " WHERE " + BaseColumns._ID + " IN (SELECT eventId " +
                "                FROM " + EVENT_REMINDER_TABLE + " " +
                "               WHERE " + REMINDER_TIME + ">0 " +
                "                 AND " + REMINDER_TIME + "<" + oldReminderTime + " " +
                "                 AND reminder_time_utc=0)");
        database.execSQL("UPDATE " + TASKS_TABLE + " " +
                "  SET last_changed=" + curTime +
                " WHERE " + BaseColumns._ID + " IN (SELECT eventId " +
                "                FROM " + EVENT_REMINDER_TABLE + " " +
                "               WHERE reminder_time_utc>0 " +
                "                 AND reminder_time_utc<" + toUtcMillis(oldReminderTime, TimeZone.getDefault()) + " " +
                "                 AND all_day_task=1)");
        if (lockTimezone) {
            database.execSQL("UPDATE " + TASKS_TABLE + " " +
                    "  SET last_changed=" + curTime +
                    " WHERE " + BaseColumns._ID + " IN (SELECT eventId " +
                    "                FROM " + EVENT_REMINDER_TABLE + " " +
                    "               WHERE reminder_time_utc>0 " +
                    "                 AND reminder_time_utc<" + toUtcMillis(oldReminderTime, TimeZone.getDefault()) + " " +
                    "                 AND all_day_task=0)");
        } else {
            database.execSQL("UPDATE " + TASKS_TABLE + " " +
                    "  SET last_changed=" + curTime +
                    " WHERE " + BaseColumns._ID + " IN (SELECT eventId " +
                    "                FROM " + EVENT_REMINDER_TABLE + " " +
                    "               WHERE " + REMINDER_TIME + ">0 " +
                    "                 AND " + REMINDER_TIME + "<" + oldReminderTime + " " +
                    "                 AND reminder_time_utc>0 " +
                    "                 AND all_day_task=0)");
        }

        // newReminderTime 0 deletes the matching reminders of each class instead of moving them.
        if (newReminderTime == 0) {
            //удаление неактуальных напоминаний, all-day и timezonefixed в utc
            database.delete(EVENT_REMINDER_TABLE,
                    REMINDER_TIME + " > 0" +
                            " AND " + REMINDER_TIME + "<" + String.valueOf(oldReminderTime) +
                            " AND reminder_time_utc=0", new String[]{});
            database.delete(EVENT_REMINDER_TABLE,
                    "reminder_time_utc > 0" +
                            " AND reminder_time_utc<" + toUtcMillis(oldReminderTime, TimeZone.getDefault()) +
                            " AND all_day_task=1", new String[]{});
            if (lockTimezone) {
                //удаление неактуальных напоминаний, timesonefixed в utc
                database.delete(EVENT_REMINDER_TABLE,
                        "reminder_time_utc > 0" +
                                " AND reminder_time_utc<" + toUtcMillis(oldReminderTime, TimeZone.getDefault()) +
                                " AND all_day_task=0", new String[]{});
            } else {
                //удаление неактуальных напоминаний, timesonefixed в utc
                database.delete(EVENT_REMINDER_TABLE,
                        "reminder_time_utc > 0" +
                                " AND " + REMINDER_TIME + " > 0" +
                                " AND " + REMINDER_TIME + "<" + String.valueOf(oldReminderTime) +
                                " AND all_day_task=0", new String[]{});
            }
        } else {
            //перенос напоминаний в мировом и tz
            database.execSQL("UPDATE " + EVENT_REMINDER_TABLE + " " +
                    "  SET " + REMINDER_TIME + "=" + String.valueOf(newReminderTime) +
                    " WHERE " + REMINDER_TIME + ">0 " +
                    "   AND " + REMINDER_TIME + "<" + String.valueOf(oldReminderTime) +
                    "   AND reminder_time_utc=0");
            //перенос напоминаний all-day и timezonefixed в utc
            database.execSQL("UPDATE " + EVENT_REMINDER_TABLE + " " +
                    "  SET " + REMINDER_TIME + "=" + String.valueOf(newReminderTime) +
                    ", reminder_time_utc=" + String.valueOf(toUtcMillis(newReminderTime, TimeZone.getDefault())) +
                    " WHERE reminder_time_utc>0 " +
                    "   AND reminder_time_utc<" + toUtcMillis(oldReminderTime, TimeZone.getDefault()) +
                    "   AND all_day_task=1");
            if (lockTimezone) {
                //перенос напоминаний timesonefixed в utc
                database.execSQL("UPDATE " + EVENT_REMINDER_TABLE + " " +
                        "  SET " + REMINDER_TIME + "=" + String.valueOf(newReminderTime) +
                        ", reminder_time_utc=" + String.valueOf(toUtcMillis(newReminderTime, TimeZone.getDefault())) +
                        " WHERE reminder_time_utc>0 " +
                        "   AND reminder_time_utc<" + toUtcMillis(oldReminderTime, TimeZone.getDefault()) +
                        "   AND all_day_task=0");
            } else {
                //перенос напоминаний timesonefixed в utc
                database.execSQL("UPDATE " + EVENT_REMINDER_TABLE + " " +
                        "  SET " + REMINDER_TIME + "=" + String.valueOf(newReminderTime) +
                        ", reminder_time_utc=" + String.valueOf(toUtcMillis(newReminderTime, TimeZone.getDefault())) +
                        " WHERE reminder_time_utc>0 " +
                        "   AND " + REMINDER_TIME + ">0 " +
                        "  AND " + REMINDER_TIME + "<" + String.valueOf(oldReminderTime) +
                        "   AND all_day_task=0");

            }
        }
    }



    /**
     * Applies an edit of one occurrence to every row of its series, leaving out rows with
     * repeating 2. With an unchanged rule every row is shifted by the amount the edited occurrence
     * moved, its clock time set to the edited one, and its fields and reminders overwritten; with
     * a changed rule the children are cut off and generated again from the edited event.
     */
    public synchronized void updateSeries(EEvent updateEvent, @NonNull List<Long> updatedIds) {
        Cursor cursor = database.query(TASKS_TABLE, null, "parent_id = ? AND repeating <> ?", new String[] {"" + updateEvent.getParentId(), "2"}, null, null, null);

        if (cursor.moveToFirst()) {
            String oldRecurrenceIcal = cursor.getString(cursor.getColumnIndex("recurrence_rule"));
            // The rule of the first row returned stands for the whole series.
            if (updateEvent.getRecurrence().toIcal().equals(oldRecurrenceIcal)) {
                // The stored times of the edited occurrence, before this edit, are the reference
                // for the shift.
                GregorianCalendar startTime = (GregorianCalendar) getTask(updateEvent.getId(), updateEvent.isLockTimezone()).getStartTime().clone();
                GregorianCalendar endTime = (GregorianCalendar) getTask(updateEvent.getId(), updateEvent.isLockTimezone()).getDueTime().clone();
                long itemStartTime = updateEvent.getStartTime().getTimeInMillis();
                long itemEndTime = updateEvent.getDueTime().getTimeInMillis();

                //изменяем время связаное с задачей с учетом часового пояса
                TimeZone defaultTimeZone = TimeZone.getDefault();
                TimeZone timeZone = updateEvent.isAllDay() || updateEvent.isLockTimezone() ? TimeZone.getTimeZone(updateEvent.getTimeZone()): defaultTimeZone;
                if (!timeZone.getID().equals(defaultTimeZone.getID())) {
                    itemStartTime = itemStartTime + (defaultTimeZone.getOffset(itemStartTime) - timeZone.getOffset(itemStartTime));
                    itemEndTime = itemEndTime + (defaultTimeZone.getOffset(itemEndTime) - timeZone.getOffset(itemEndTime));
                }


                // Example: a stored start of 9:00 and an edited start of 10:30 on the same day
                // give addStartTime 5,400,000 ms, so an occurrence at 9:00 two days later moves to
                // 10:30 that day. Hour and minute are then set to those of the edited event on
                // every row.
                long addStartTime = itemStartTime - startTime.getTimeInMillis();
                long addDueTime = itemEndTime - endTime.getTimeInMillis();

                GregorianCalendar eventStartTime = new GregorianCalendar();
                GregorianCalendar eventEndTime = new GregorianCalendar();
                eventStartTime.setTimeInMillis(itemStartTime);
                eventEndTime.setTimeInMillis(itemEndTime);

                GregorianCalendar tempStart;
                GregorianCalendar tempEnd;
                GregorianCalendar recurrenceStartDate = new GregorianCalendar();
                // The series start moves by the same amount and updateEndDate recomputes the end
                // from it; both changes are made on updateEvent's own recurrence object.
                recurrenceStartDate.setTimeInMillis(updateEvent.getRecurrence().getStartDate().getTimeInMillis() + addStartTime);

                updateEvent.getRecurrence().setStartDate(recurrenceStartDate);
                updateEvent.getRecurrence().updateEndDate();
                GregorianCalendar end = updateEvent.getRecurrence().getEndDate();


                // Wraps all row updates in one transaction, with the same yield behaviour as
                // addRepeatingSeries.
                database.beginTransactionNonExclusive();
                try {
                    long id;
                    // Counter from the edited subject's trailing (n); unlike addRepeatingSeries,
                    // the first row processed gets n itself and later rows n + 1, n + 2 in the
                    // order the query returns them, which has no ORDER BY.
                    int count = -1;
                    Matcher m = Pattern.compile("\\(\\d+\\)$").matcher(updateEvent.getSubject());
                    if (m.find()) {
                        String bracketsedString = m.group(0);
                        String bracketString = bracketsedString.replace("(", "").replace(")", "");
                        count = Integer.parseInt(bracketString);
                    }
                    do {
                        long taskId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                        updatedIds.add(taskId);


                        tempStart = new GregorianCalendar();
                        tempEnd = new GregorianCalendar();

                        tempStart.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("time_start")) + addStartTime);
                        tempEnd.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("time_end")) + addDueTime);

                        // Only hour and minute are forced; seconds and milliseconds keep the
                        // shifted values.
                        tempStart.set(Calendar.HOUR_OF_DAY, eventStartTime.get(Calendar.HOUR_OF_DAY));
                        tempStart.set(Calendar.MINUTE, eventStartTime.get(Calendar.MINUTE));

                        tempEnd.set(Calendar.HOUR_OF_DAY, eventEndTime.get(Calendar.HOUR_OF_DAY));
                        tempEnd.set(Calendar.MINUTE, eventEndTime.get(Calendar.MINUTE));

                        ContentValues values = new ContentValues();
                        String subject = updateEvent.getSubject();
                        if (count >= 0) {
                            subject = subject.replaceFirst("\\(\\d+\\)$", "(" + String.valueOf(count) + ")");
                            count++;
                        }

                        // Cloud identity and recurrence columns are written only when
                        // updateEvent's parent id is negative.
                        if (updateEvent.getParentId() < 0) {
                            values.put("cloud_etag", updateEvent.getETag());
                            values.put("cloud_exist", updateEvent.isRemotelyPresent());
                            values.put("cloud_filename", updateEvent.getCloudFileName());
                            values.put("cloud_uid", updateEvent.getUid());
                            values.put("global_id", updateEvent.getGlobalId());

                            values.put("recurrence_type", updateEvent.getRecurrence().getType());
                            values.put("recurrence_rule", updateEvent.getRecurrence().toIcal());
                            values.put("recurrence_range", updateEvent.getRecurrence().getRange().ordinal());
                            values.put("recurrence_occur", updateEvent.getRecurrence().getOccurrences());
                            values.put("recurrence_week_number_in_month", updateEvent.getRecurrence().getWeekNumber());
                        }
                        values.put("subject", subject);
                        values.put("time_start", tempStart.getTimeInMillis());
                        values.put("time_start_utc", toUtcMillis(tempStart.getTimeInMillis(), timeZone));
                        values.put("time_end", tempEnd.getTimeInMillis());
                        values.put("time_end_utc", toUtcMillis(tempEnd.getTimeInMillis(), timeZone));
                        values.put("is_all_day", updateEvent.isAllDay() ? 1 : 0);
                        values.put("completion", updateEvent.getCompletion());
                        values.put("priority", updateEvent.getPriority().getId());
                        values.put("category_id", updateEvent.getCategory().getId());
                        values.put("location", updateEvent.getLocation());
                        values.put("notes", updateEvent.getNotes());
                        values.put("todo_id", updateEvent.getToDoId());
                        values.put("recurrence_start", recurrenceStartDate.getTimeInMillis());
                        values.put("recurrence_end", end.getTimeInMillis());
                        values.put("last_changed", System.currentTimeMillis());
                        database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + String.valueOf(taskId), new String[]{});

                        // Each row's reminders are replaced with ones built from the edited
                        // event's reminder list.
                        database.delete(EVENT_REMINDER_TABLE, "eventId=" + String.valueOf(taskId), null);
                        for (EEventReminder reminder : updateEvent.getReminder()) {
                            values = new ContentValues();
                            values.put("eventId", taskId);
                            values.put(REMINDER, reminder.getReminder().getId());
                            // The edited occurrence keeps the exact reminder times from the event;
                            // every other row gets times recomputed from its new start.
                            if (updateEvent.getId() == taskId) {
                                values.put(REMINDER_TIME, reminder.getReminderTime().getTimeInMillis());
                                values.put("reminder_time_utc", toUtcMillis(reminder.getReminderTime().getTimeInMillis(), timeZone));
                            } else {
                                long lTime = CReminder.countReminderTime(reminder.getReminder(), tempStart).getTimeInMillis();
                                values.put(REMINDER_TIME, lTime);
                                values.put("reminder_time_utc", toUtcMillis(lTime, timeZone));
                            }
                            values.put("all_day_task", updateEvent.isAllDay() ? 1 : 0);
                            id = database.insert(EVENT_REMINDER_TABLE, null, values);
                            reminder.setId(id);
                        }


                        database.delete(PLACE_REMINDER_TABLE, "eventId=" + String.valueOf(taskId), null);
                        for (PlaceReminder reminder : updateEvent.getPlaceReminder()) {
                            values = new ContentValues();
                            if (reminder.getId() != null) {
                                values.put(BaseColumns._ID, reminder.getId());
                            }
                            values.put("eventId", taskId);
                            values.put("placeId", reminder.getPlaceId());
                            values.put("placeName", reminder.getPlaceName());
                            values.put("latitude", reminder.getLatitude());
                            values.put("longitude", reminder.getLongitude());
                            values.put("radius", reminder.getRadius());
                            id = database.insert(PLACE_REMINDER_TABLE, null, values);
                            reminder.setId(id);
                        }

                        database.yieldIfContendedSafely();
                    } while (cursor.moveToNext());
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

            } else {
                // Changed rule: the rebuild works on a copy of the event. Ids of the new rows go
                // to a throwaway list, so updatedIds is not filled in this branch.
                EEvent newTask = EEvent.copy(updateEvent);
                deleteChildrenOfSeries(updateEvent.getParentId(), true);
                addNewChildrenOfSeries(newTask, newTask.getParentId(), new ArrayList<Long>());
            }

        }
        cursor.close();
    }

    /**
     * Picks between shifting the series and rebuilding it by comparing the new rule with the
     * stored one; the equal case calls updateSeries, which queries and compares again. Nothing
     * happens when the series has no rows.
     */
    public synchronized void updateOrRebuildSeries(EEvent updateEvent, @NonNull List<Long> updatedIds) {
        Cursor cursor = database.query(TASKS_TABLE, null, "parent_id = ? AND repeating <> ?", new String[] {"" + updateEvent.getParentId(), "2"}, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String oldRecurrenceIcal = cursor.getString(cursor.getColumnIndex("recurrence_rule"));
            if (updateEvent.getRecurrence().toIcal().equals(oldRecurrenceIcal)) {
                updateSeries(updateEvent, updatedIds);
            } else {
                EEvent newTask = EEvent.copy(updateEvent);
                deleteChildrenOfSeries(updateEvent.getParentId(), true);
                addNewChildrenOfSeries(newTask, newTask.getParentId(), new ArrayList<Long>());
            }
        }
        cursor.close();
    }

    /**
     * Sets the category and last_changed on every row whose parent_id matches, deleted rows and
     * rows with repeating 2 included.
     */
    public synchronized void updateSeriesCategory(EEvent updateEvent) {
        ContentValues values = new ContentValues();
        values.put("category_id", updateEvent.getCategory().getId());
        values.put("last_changed", System.currentTimeMillis());
        database.update(TASKS_TABLE, values, "parent_id=" + String.valueOf(updateEvent.getParentId()), new String[]{});
    }

    /**
     * Copies the parent's recurrence columns onto one child row so it describes the same series;
     * no-op when the parent row is missing, and last_changed is not touched.
     */
    public void updateChildInSeries(EEvent child){
        EEvent parent = getTask(child.getParentId(), false);

        if (parent != null) {
            ContentValues values = new ContentValues();
            values.put("recurrence_type", parent.getRecurrence().getType());
            values.put("recurrence_rule", parent.getRecurrence().toIcal());
            values.put("recurrence_start", parent.getRecurrence().getStartDate().getTimeInMillis());
            values.put("recurrence_range", parent.getRecurrence().getRange().ordinal());
            values.put("recurrence_occur", parent.getRecurrence().getOccurrences());
            values.put("recurrence_end", parent.getRecurrence().getEndDate().getTimeInMillis());
            values.put("recurrence_week_number_in_month", parent.getRecurrence().getWeekNumber());
            database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + child.getId(), null);
        }
    }

    /**
     * Drops only the activated place reminders of one event; inactive ones stay.
     */
    public void deleteActiveReminder(long eventId) {
        database.delete(PLACE_REMINDER_TABLE, "eventId=" + String.valueOf(eventId) + " AND activated=1", null);
    }

    /**
     * Drops every activated place reminder of every event.
     */
    public void deleteAllActiveReminder() {
        database.delete(PLACE_REMINDER_TABLE, "activated=1", null);
    }

    /**
     * Clears the activated flag on all place reminders of one event without deleting them.
     */
    public void deactivatePlaceReminder(long eventId) {
        database.execSQL("UPDATE " + PLACE_REMINDER_TABLE + " SET activated=0 " +
                " WHERE eventId=" + String.valueOf(eventId) + ";");
    }

    /**
     * The strings in placeIds are matched against the place reminder _id column and inlined as a
     * comma-separated list.
     */
    public void activatePlaceReminder(List<String> placeIds) {
        database.execSQL("UPDATE " + PLACE_REMINDER_TABLE + " SET activated=1 " +
                " WHERE " + BaseColumns._ID + " IN (" + TextUtils.join(",", placeIds) + ");");
    }

    public void deactivateAllPlaceReminder() {
        database.execSQL("UPDATE " + PLACE_REMINDER_TABLE + " SET activated=0;");
    }

    /**
     * Removes a whole series by parent id. clean deletes every row with its reminders and tag
     * references. Without clean, a parent that came from the remote calendar is kept as a deleted
     * marker while the rest goes; any other series takes the clean path.
     */
    public synchronized void deleteSeries(long parentID, boolean clean) {
        // A negative id means there is no series.
        if (parentID < 0) return;

        // Reminders are removed first, while the series rows still exist for the subqueries.
        if (clean) {
            database.delete(EVENT_REMINDER_TABLE,
                    "eventId IN (SELECT " + BaseColumns._ID + " FROM " + TASKS_TABLE + " WHERE " +
                            "parent_id = " + String.valueOf(parentID) + ")",
                    null);
            database.delete(PLACE_REMINDER_TABLE,
                    "eventId IN (SELECT " + BaseColumns._ID + " FROM " + TASKS_TABLE + " WHERE " +
                            "parent_id = " + String.valueOf(parentID) + ")",
                    null);

            Cursor c = database.rawQuery("SELECT " + BaseColumns._ID + ", cloud_filename, cloud_etag, cloud_uid" +
                    " FROM " + TASKS_TABLE +
                    " WHERE parent_id = " + String.valueOf(parentID), null);
            try {
                if (c.moveToFirst()) {
                    SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository = DBEpimHelper.getInstance(context).getDeletedCloudFileRepository();
                    // One DeletedCloudFile record is stored, built from the cloud columns of the
                    // first row returned.
                    deletedCloudFileRepository.put(new DeletedCloudFile(null,
                            c.getString(c.getColumnIndex("cloud_filename")),
                            c.getString(c.getColumnIndex("cloud_etag")),
                            c.getString(c.getColumnIndex("cloud_uid")),
                            1));
                    // Tag references are removed for every row, then unused tags are cleaned once.
                    TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
                    do {
                        tagRepository.deleteObjectRef(c.getLong(0), 0);
                    } while (c.moveToNext());
                    tagRepository.deleteUnused();
                }

            } finally {
                if (c != null && !c.isClosed()) c.close();
            }

            // The rows themselves go last.
            database.delete(TASKS_TABLE, "parent_id = ?", new String[] {"" + parentID});
        } else {
            // The first row returned is taken as the parent.
            Cursor cursor = database.query(TASKS_TABLE, null, "parent_id = ?", new String[] {"" + parentID}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                EEvent parent = provideTask(cursor, null, false);

                // For a parent that came from the remote calendar, that row is kept as a deleted
                // marker: deleted=1, parent_id pointing at itself, google_id cut down to the base
                // id below.
                if (parent.fromGoogle()) {
                    String googleId = parent.getGoogleId();
                    // Keeps the part before the first underscore. Example: "abc_x1" becomes "abc";
                    // an id without an underscore is kept whole.
                    String parentGoogleId = googleId.contains("_") ? googleId.split("_")[0] : googleId;
                    ContentValues values = new ContentValues();
                    values.put("parent_id", parent.getId());
                    values.put("deleted", 1);
                    values.put("google_id", parentGoogleId);
                    values.put("last_changed", System.currentTimeMillis());
                    database.delete(EVENT_REMINDER_TABLE, "eventId IN (SELECT " + BaseColumns._ID + " FROM " + TASKS_TABLE + " WHERE parent_id = " + String.valueOf(parentID) + " AND " + BaseColumns._ID + " != " + parent.getId() + ")", null);
                    database.delete(EVENT_REMINDER_TABLE, "eventId=" + parent.getId(), null);

                    database.delete(PLACE_REMINDER_TABLE, "eventId IN (SELECT " + BaseColumns._ID + " FROM " + TASKS_TABLE + " WHERE parent_id = " + String.valueOf(parentID) + " AND " + BaseColumns._ID + " != " + parent.getId() + ")", null);
                    database.delete(PLACE_REMINDER_TABLE, "eventId=" + parent.getId(), null);
                    DBEpimHelper.getInstance(context).getTagRepository().deleteObjectRef(parent, 0);
                    database.update(TASKS_TABLE, values, BaseColumns._ID + " = ?", new String[] {"" + parent.getId()});
                    // All other rows of the series are deleted; their reminders went just above.
                    database.delete(TASKS_TABLE, "parent_id = ? AND " + BaseColumns._ID + " != ?", new String[] {"" + parentID, "" + parent.getId()});
                } else {
                    // Any other series takes the clean path in full.
                    deleteSeries(parentID, true);
                }
            }
            cursor.close();
        }
    }

    /**
     * Removes every row linked to a to-do, deleted or not.
     */
    public void deleteAllDisplayToDoTask(){
        database.delete(TASKS_TABLE, "todo_id > ?", new String[] {"0"});
    }

    /**
     * Cuts a series at itemID: occurrences starting before it stay and are closed with an end
     * date, the item and later ones are deleted. Example: five occurrences with starts s1 to s5
     * and the item at s3 give lastDate s2 and number 3; rows s1 and s2 get range END_DATE,
     * recurrence_occur 5 - 3 = 2 and end s2, and rows s3 to s5 are deleted.
     */
    public synchronized void deletePartOfSeries(long parentID, long itemID, boolean clear) {

        long lastDate = 0L;
        // Latest start among series rows before the item's start; MAX over no rows is NULL, which
        // getLong reads as 0.
        Cursor cursor = database.rawQuery("SELECT MAX(time_start) FROM " + TASKS_TABLE + " WHERE "
        + "parent_id = " + String.valueOf(parentID)
        + " AND time_start< (SELECT time_start FROM " + TASKS_TABLE + " WHERE " + BaseColumns._ID + "=" + String.valueOf(itemID) + ")", null);
        try {
            if (cursor.moveToFirst()) {
                lastDate = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }

        // No earlier occurrence means the item is the first, so the whole series goes.
        if (lastDate <= 0){
            deleteSeries(parentID, clear);
            return;
        }

        // Rows with repeating 2 are neither counted nor changed.
        cursor = database.query(TASKS_TABLE, null, "parent_id = " + String.valueOf(parentID) + " AND repeating<>" + String.valueOf(2), new String[]{}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                database.beginTransactionNonExclusive();
                try {
                    // number counts the rows that start after lastDate, the ones about to be
                    // deleted.
                    int number = 0;
                    do {
                        if(cursor.getLong(cursor.getColumnIndex("time_start")) > lastDate)
                            number++;
                    } while (cursor.moveToNext());

                    // Second pass over the same rows now that number is known.
                    cursor.moveToFirst();
                    do {
                        long taskId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                        long taskStartDate = cursor.getLong(cursor.getColumnIndex("time_start"));
                        long occur = cursor.getInt(cursor.getColumnIndex("recurrence_occur"));
                        if (taskStartDate <= lastDate) {
                            ContentValues values = new ContentValues();
                            // Only the parent row gets a new last_changed.
                            if ((taskId == parentID))
                                values.put("last_changed", System.currentTimeMillis());
                            values.put("recurrence_range", CRecurrence.RangeType.RANGE_END_DATE.ordinal());
                            values.put("recurrence_occur", occur - number);
                            values.put("recurrence_end", lastDate);
                            database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + String.valueOf(taskId), new String[]{});
                        } else {
                            // Later rows go one by one through deleteTask, which also removes
                            // their reminders, tag references and attachments.
                            deleteTask(taskId, clear);
                        }
                        database.yieldIfContendedSafely();
                    } while (cursor.moveToNext());
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } finally {
            if (!cursor.isClosed()) cursor.close();
        }
    }

    /**
     * Cuts the series at the first non-parent row the query returns: that row and every row
     * starting at or after it are deleted, and earlier rows are closed with an end date. Nothing
     * happens for a negative id or a series without children.
     */
    public synchronized void deleteChildrenOfSeries(long parentID, boolean clean) {
        if (parentID < 0) return;

        Cursor cursor = database.rawQuery("SELECT " + BaseColumns._ID + " FROM " + TASKS_TABLE + " WHERE "
                + "parent_id = " + String.valueOf(parentID) + " AND NOT " + BaseColumns._ID + " = " + String.valueOf(parentID), null);
        try {
            if (cursor.moveToFirst()) {
                 deletePartOfSeries(parentID, cursor.getLong(0), clean);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        if(!cursor.isClosed()){
            cursor.close();
        }
    }

    /**
     * Looks the row up without zone locking; an unknown id does nothing.
     */
    public synchronized void deleteTask(long itemID, boolean clean) {
        EEvent event = getTask(itemID, false);
        deleteTask(event, clean);
    }

    /**
     * Removes one event: reminders, tag references and attachments go, a DeletedCloudFile record
     * is stored for its cloud file and one for each attachment, and if the row was a series parent
     * the next row is promoted by updateParent. clean deletes the row; otherwise it stays with
     * deleted=1, and a TASK_FROM_REPEATING row also gets repeating 2.
     */
    public synchronized void deleteTask(EEvent event, boolean clean) {
        if (event == null) return;

        database.delete(EVENT_REMINDER_TABLE, "eventId=" + event.getId(), null);
        database.delete(PLACE_REMINDER_TABLE, "eventId=" + event.getId(), null);

        SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository = DBEpimHelper.getInstance(context).getDeletedCloudFileRepository();
        // Stored even when the event has no cloud file name.
        deletedCloudFileRepository.put(new DeletedCloudFile(null, event.getCloudFileName(), event.getETag(), event.getUid(), 1));

        DBEpimHelper.getInstance(context).getTagRepository().deleteObjectRef(event.getId().longValue(), 0);
        //delete attachments
        AttachmentRepository<Attachment> attachmentRepository = DBEpimHelper.getInstance(context).getAttachmentRepository();
        List<AttachmentRef> attachmentRefs = DBEpimHelper.getInstance(context).getAttachmentRefRepository().get(new AttachmentRefByObjectGlobalId(event.getGlobalId()));
        List<Long> attachmentsLocalIds = new ArrayList<>(attachmentRefs.size());
        // Each attachment is recorded by its global id in the uid field, and the local ids are
        // collected for one bulk delete.
        for (AttachmentRef attachmentRef : attachmentRefs) {
            attachmentsLocalIds.add(attachmentRef.getAttachmentId());
            deletedCloudFileRepository.put(new DeletedCloudFile(null, null, null, String.valueOf(attachmentRef.getAttachmentGlobalId()), 6));
        }
        attachmentRepository.delete(attachmentsLocalIds);


        // Runs before the row is removed; it only changes rows whose parent_id equals this id,
        // other than the row itself.
        updateParent(event.getId());

        if (clean) {
            database.delete(TASKS_TABLE, BaseColumns._ID + " = ?", new String[] {"" + event.getId()});
        } else {
            ContentValues values = new ContentValues();
            // Rows with repeating 2 are left out by the series queries and kept by
            // clearDeletedTasks.
            if (event.getRepeating() == EEvent.TASK_FROM_REPEATING) {
                values.put("repeating", 2);
            }
            values.put("deleted", 1);
            values.put("last_changed", System.currentTimeMillis());
            database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + event.getId(), null);
        }
        // Touches the parent's last_changed; for a row that was its own parent and was deleted
        // with clean, the update matches nothing.
        updateTaskLastChanged(event.getParentId());
    }

    public synchronized void deleteTaskByCategoryId(long categoryID, boolean clear)
    {
        Cursor newCursor = database.query(TASKS_TABLE, new String[]{BaseColumns._ID, "todo_id"}, "category_id=" + String.valueOf(categoryID), null, null, null, null);
        try {
            if (newCursor.moveToFirst()) {
                int columnId = newCursor.getColumnIndex(BaseColumns._ID);
                int columnTodoId = newCursor.getColumnIndex("todo_id");
                do {
                    long id = newCursor.getLong(columnId);
                    long toDoId = newCursor.getLong(columnTodoId);
                    database.delete(EVENT_REMINDER_TABLE, "eventId=" + String.valueOf(id), null);
                    database.delete(PLACE_REMINDER_TABLE, "eventId=" + String.valueOf(id), null);
                    if (toDoId > 0 && clear) {
                        DBTasksHelper.getInstance(context).deleteTaskWithChildrenCalendarSync(toDoId);
                    }
                    DBEpimHelper.getInstance(context).getTagRepository().deleteObjectRef(id, 0);
                    if (clear) {
                        database.delete(TASKS_TABLE, BaseColumns._ID + "=" + String.valueOf(id), null);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("deleted", 1);
                        values.put("last_changed", System.currentTimeMillis());
                        database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + String.valueOf(id), null);
                    }
                } while (newCursor.moveToNext());
            }
        } finally {
            newCursor.close();
        }
    }

    /**
     * Hard-deletes rows not marked present remotely that have a cloud uid. A row survives only if
     * setPresentRemotely marked it after the last clearRemotelyPresent. Rows whose cloud_uid is
     * SQL NULL do not match, because comparing NULL with 'null' yields NULL.
     */
    public synchronized void deleteNotPresentRemotely() {
        Cursor cursor = database.query(TASKS_TABLE, new String[]{BaseColumns._ID}, "cloud_exist = ? AND cloud_uid <> ?",
                new String[]{"0", "null"}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // One exclusive transaction wraps all the deletes made on this database.
                database.beginTransaction();
                try {
                    int columnId = cursor.getColumnIndex(BaseColumns._ID);
                    do {
                        deleteTask(cursor.getLong(columnId), true);
                    } while (cursor.moveToNext());
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Promotes the next row of a series after its parent goes. The first row whose parent_id is
     * the old id becomes the parent; every such row gets its parent_id, the new parent's start as
     * recurrence_start, and recurrence_occur lowered by one unless the range has no end. Example:
     * parent P with children C1 and C2 and occur 3 leaves C1 as parent, both with occur 2. Returns
     * the new parent id, or 0 without children.
     */
    public synchronized long updateParent(long id) {
        long parentID = 0;
        Cursor cursor = database.query(TASKS_TABLE, null, "parent_id = ? AND NOT " + BaseColumns._ID + " = ?", new String[] {"" + id, "" + id}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int iID = cursor.getColumnIndex(BaseColumns._ID);
                parentID = cursor.getLong(iID);
                GregorianCalendar startDate = new GregorianCalendar();
                startDate.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("time_start")));
                CRecurrence.RangeType rangeType = CRecurrence.RangeType.values()[cursor.getInt(cursor.getColumnIndex("recurrence_range"))];
                int occurrence = -1;
                // The decremented count is taken from the first row and written to all rows.
                if (rangeType != CRecurrence.RangeType.RANGE_NO_END_DATE) {
                    occurrence = cursor.getInt(cursor.getColumnIndex("recurrence_occur")) - 1;
                }
                do {
                    ContentValues values = new ContentValues();
                    if (occurrence != -1) values.put("recurrence_occur", occurrence);
                    values.put("recurrence_start", startDate.getTimeInMillis());
                    values.put("last_changed", System.currentTimeMillis());
                    database.update(TASKS_TABLE, values, BaseColumns._ID + "=" + String.valueOf(cursor.getLong(iID)), new String[]{});
                    updateParentID(cursor.getLong(iID), parentID);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        if (!cursor.isClosed())
            cursor.close();
        return parentID;
    }

    /**
     * Sets parent_id of one row without touching last_changed.
     */
    public synchronized void updateParentID(long itemid, long parentId) {
        ContentValues values = new ContentValues();
        values.put("parent_id", parentId);
        database.update(TASKS_TABLE, values, BaseColumns._ID + " = " + String.valueOf(itemid), new String[]{});
    }

    /**
     * Deleted rows count too.
     */
    public boolean eventWithCategoryExist(long categoryID)
    {
        Cursor cursor = database.rawQuery("SELECT 1 FROM " + EPIMSQLiteOpenHelper.quoteTable(DBCalendarHelper.TASKS_TABLE) +
                " WHERE category_id=" + String.valueOf(categoryID), null);
        try {
            if (cursor.moveToFirst() && cursor.getCount() > 0) return true;
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes by the reminder's _id only.
     */
    public void deletePlaceReminder(PlaceReminder placeReminder) {
        database.delete(PLACE_REMINDER_TABLE, BaseColumns._ID + "=" + placeReminder.getId(), null);
    }




    /**
     * Hard-deletes soft-deleted rows, except those with repeating 2, which stay.
     */
    public synchronized void clearDeletedTasks()
    {
        database.delete(TASKS_TABLE, "deleted!=0 AND repeating!=2", new String[] {});
    }

    /**
     * Marks every row as absent remotely; setPresentRemotely then marks the rows still found
     * before deleteNotPresentRemotely runs.
     */
    public void clearRemotelyPresent() {
        ContentValues values = new ContentValues();
        values.put("cloud_exist", 0);
        database.update(TASKS_TABLE, values, null, null);
    }

    public synchronized void setPresentRemotely(long id) {
        ContentValues values = new ContentValues();
        values.put("cloud_exist", 1);
        database.update(TASKS_TABLE, values, BaseColumns._ID + " = ?", new String[] {"" + id});
    }

    /**
     * Maps a global id to the local _id and throws a RuntimeException when no row has it.
     */
    public Long resolveTaskGlobalId(Long id) {
        Cursor cursor = database.query(TASKS_TABLE, new String[]{BaseColumns._ID}, "global_id=" + id, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new RuntimeException("Can't resolve global id");
            }
            return cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        } finally {
            cursor.close();
        }
    }

    /**
     * Exact match on the local start time; only rows with repeating 1 count.
     */
    public boolean existLocalChildTask(@NonNull long parentId, @NonNull long localStartTimeInMillis) {
        String whereClauseForParent = "parent_id = ?"
                + " AND time_start = ?"
                + " AND repeating = ?";

        String[] parentArguments = {String.valueOf(parentId), String.valueOf(localStartTimeInMillis), String.valueOf(1)};

        Cursor cursorForParent = database.query(TASKS_TABLE, null, whereClauseForParent, parentArguments, null, null, null);
        try {
            if (cursorForParent.getCount() > 0) {
                return true;
            }

            return false;
        } finally {
            cursorForParent.close();
        }
    }

    /**
     * recurrenceID is compared with recurrence_rule, which updateTask fills with the recurrence id
     * for left-out occurrences; only rows with repeating 2 count.
     */
    public boolean existLocalExceptionChildTask(@NonNull long parentId, @NonNull String recurrenceID) {
        String whereClauseForParent = "parent_id = ?"
                + " AND recurrence_rule = ?"
                + " AND repeating = ?";

        String[] parentArguments = {String.valueOf(parentId), recurrenceID, String.valueOf(2)};

        Cursor cursorForParent = database.query(TASKS_TABLE, null, whereClauseForParent, parentArguments, null, null, null);
        try {
            if (cursorForParent.getCount() > 0) {
                return true;
            }

            return false;
        } finally {
            cursorForParent.close();
        }
    }

    /**
     * Returns one page of rows for synchronisation. Example: offset 100 and maxSize 50 give the
     * SQLite limit "100,50", skipping 100 rows and returning the next 50; offset 0 gives just
     * "50".
     */
    public ArrayList<EEventSync> getAllSyncTasks(int offset, int maxSize, String sortOrder) {
        ArrayList<EEventSync> itemList = new ArrayList<>(0);

        String limit = String.valueOf(maxSize);
        if (offset > 0) {
            limit = String.format("%s,%s", offset, limit);
        }

        // Deleted, to-do and local-only rows are left out, as are rows starting before the fixed
        // cutoff built here in the device zone.
        String selection = "deleted = 0"
                + " AND todo_id < 1"
                + " AND local_event = 0"
                + " AND time_start > " + String.valueOf(new GregorianCalendar(1920, Calendar.JANUARY, 1).getTimeInMillis());
        Cursor cursor = database.query(TASKS_TABLE, null, selection, null, null, null, sortOrder, limit);
        try {
            if (cursor.moveToFirst()) {
                itemList = new ArrayList<>(cursor.getCount());
                do {
                    EEventSync item = provideTaskSynchro(cursor, null);
                    itemList.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return itemList;
    }

    /**
     * All rows of a series with repeating 2, deleted or not.
     */
    public List<EEventSync> getAllTaskExceptions(@NotNull long parenId) {
        List<EEventSync> itemList = new ArrayList<>();

        String select = "parent_id = ? AND repeating = ?";

        String[] args = new String[]{String.valueOf(parenId), String.valueOf(2)};

        Cursor c = database.query(TASKS_TABLE, null, select, args, null, null, null);
        try {
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    itemList.add(provideTaskSynchro(c, null));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return itemList;
    }

    public ArrayList<EEvent> getAllTasks(boolean withToDoTasks, boolean withCompleted, boolean withLocal, boolean lockTimezone) {
        return getAllTasks(withToDoTasks, withCompleted, withLocal, false, lockTimezone);
    }

    /**
     * Returns null, not an empty list, when nothing matches. Each row goes through provideTask, so
     * each row costs two more queries.
     */
    public ArrayList<EEvent> getAllTasks(boolean withToDoTasks, boolean withCompleted, boolean withLocal, boolean keepParent, boolean lockTimezone) {
        Cursor cursor = getCursorTasks(withToDoTasks, withCompleted, withLocal, keepParent);
        ArrayList<EEvent> tasks = null;
        try {
            if (cursor.moveToFirst()) {
                tasks = new ArrayList<>(cursor.getCount());
                do {
                    tasks.add(provideTask(cursor, null, lockTimezone));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    public Cursor getCursorTasks(boolean withToDoTasks, boolean withCompleted, boolean withLocal, boolean keepParent) {
        String selection;
        // keepParent also returns a deleted row that is its own parent, so series parents kept as
        // markers stay visible.
        if (keepParent) {
            selection = "(deleted=0 OR _id=parent_id)";
        } else {
            selection = "deleted = 0";
        }
        if (!withToDoTasks) {
            selection += " AND todo_id < 1";
        }
        if (!withCompleted) {
            selection += " AND completion < 100";
        }
        if (!withLocal) {
            selection += " AND local_event = 0";
        }
        return database.query(TASKS_TABLE, null, selection, null, null, null, null);
    }

    /**
     * Counts live rows with repeating 2 in one series, to-dos excluded.
     */
    public int getCountOfLeftOutTasksInSeries(long parentID) {
        Cursor cursor = database.query(TASKS_TABLE, null, "deleted = ? AND parent_id = ? AND repeating = ? AND todo_id < ?",
                new String[]{"0", "" + parentID, "2", "1"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts with the same cutoff as getAllSyncTasks; the to-do, completion and local filters
     * apply only when their flag is false.
     */
    public long getAllSyncTasksCount(boolean isShowToDo, boolean isShowComplete, boolean isShowLocalEvents) {
        String selection = "deleted = 0"
                + " AND time_start > " + String.valueOf(new GregorianCalendar(1920, Calendar.JANUARY, 1).getTimeInMillis());
        if (!isShowToDo) {
            selection += " AND todo_id < 1";
        }
        if (!isShowComplete) {
            selection += " AND completion < 100";
        }
        if (!isShowLocalEvents) {
            selection += " AND local_event = 0";
        }

        Cursor c = database.rawQuery("SELECT COUNT(*) FROM " + TASKS_TABLE + " WHERE " + selection, new String[]{});
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return 0;
    }

    /**
     * Loads the rows whose global ids are in the list, in the order SQLite returns them.
     */
    public ArrayList<EEventSync> getSyncTasksByGlobalIdList(List<Long> globalIdList) {
        ArrayList<EEventSync> itemList = new ArrayList<>(0);

        String selection = "global_id IN (" + SQLiteRepository.getCommaSeparatedIdList(globalIdList) + ")";
        Cursor cursor = database.query(TASKS_TABLE, null, selection, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                itemList = new ArrayList<>(cursor.getCount());
                do {
                    EEventSync item = provideTaskSynchro(cursor, null);
                    itemList.add(item);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return itemList;
    }

    /**
     * Pages through changed rows by _id, 500 at a time, each page starting after the last _id
     * seen, until a page comes back empty. Example: 1,200 matching rows are read as 500, 500, 200
     * and an empty page. Only rows that are not in a series or are its parent are kept.
     */
    public List<EEventSync> getChangedOnlyParentEvents(long changeDate) {
        List<EEventSync> itemList = new ArrayList<>();
        long lastId = -1;

        int fetchCount;
        do {
            String select = BaseColumns._ID + " > ?"
                    + " AND local_event = 0"
                    + " AND todo_id = 0"
                    + " AND last_changed > ?";
            String[] args = new String[]{String.valueOf(lastId), String.valueOf(changeDate)};

            Cursor c = database.query(TASKS_TABLE, null, select, args, null, null, BaseColumns._ID + " ASC", "500");
            try {
                c.moveToFirst();
                fetchCount = c.getCount();
                while (!c.isAfterLast()) {
                    EEventSync item = provideTaskSynchro(c, null);
                    lastId = item.getId();
                    if (item.getParentId() < 1 || item.getParentId() == item.getId()) {
                        itemList.add(item);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        } while (fetchCount > 0);

        return itemList;
    }

    /**
     * Same paging as getChangedOnlyParentEvents, limited to one category and to rows not yet
     * flagged as synchronised; left-out occurrences are kept as well as parents and single events.
     */
    public List<EEventSync> getListChangedTasks(long changeDate, Category category) {
        // The single category is supplied to provideTaskSynchro so that rows do not look it up in
        // the repository.
        LongSparseArray<Category> categorySparseArray = new LongSparseArray<>();
        categorySparseArray.put(category.getId(), category);

        List<EEventSync> itemList = new ArrayList<>();
        long lastId = -1;

        int fetchCount;
        do {
            String select = "google_sync_flag = ?"
                    + " AND category_id = ?"
                    + " AND " + BaseColumns._ID + " > ?"
                    + " AND local_event = 0"
                    + " AND last_changed > ?";
            String[] args = new String[]{"0", String.valueOf(category.getId()), String.valueOf(lastId), String.valueOf(changeDate)};

            Cursor c = database.query(TASKS_TABLE, null, select, args, null, null, BaseColumns._ID + " ASC", "500");
            try {
                c.moveToFirst();
                fetchCount = c.getCount();

                while (!c.isAfterLast()) {
                    EEventSync item = provideTaskSynchro(c, categorySparseArray);
                    lastId = item.getId();
                    if (item.getParentId() < 1 || item.getParentId() == item.getId() || item.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                        itemList.add(item);
                    }
                    c.moveToNext();
                }
            } finally {
                c.close();
            }
        } while (fetchCount > 0);
        return itemList;
    }

    /**
     * Substring match on google_id; the first matching row is returned, null when none.
     */
    public EEventSync getTaskSynchro(String googleId) {
        Cursor cursor = database.query(TASKS_TABLE, null, "google_id LIKE ?", new String[]{"%" + googleId + "%"}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTaskSynchro(cursor, null);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public EEventSync getTaskSynchro(long taskId) {
        Cursor cursor = database.query(TASKS_TABLE, null, BaseColumns._ID + " = ?",new String[] {"" + taskId}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTaskSynchro(cursor, null);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Exact match on the cloud file name; null when none.
     */
    public EEventSync getTaskByCloudFileName(@NotNull String cloudFileName) {
        Cursor cursor = database.query(TASKS_TABLE, null, "cloud_filename = ?", new String[]{cloudFileName}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTaskSynchro(cursor, null);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public EEventSync getTaskByCloudFileNameMd5(@NotNull String cloudFileNameMd5) {
        Cursor cursor = database.query(TASKS_TABLE, null, "cloud_filename_md5 = ?", new String[]{cloudFileNameMd5}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTaskSynchro(cursor, null);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Read without zone locking; null when no row has the global id.
     */
    public EEvent getTaskByGlobalId(long globalId) {
        Cursor cursor = database.query(TASKS_TABLE, null, "global_id = ?",new String[] {"" + globalId}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTask(cursor, null, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Unlike existLocalExceptionChildTask, this does not filter on repeating.
     */
    public EEventSync getTaskExceptionByRecurrenceID(@NotNull long parentId, @NotNull String recurrenceID) {
        Cursor cursor = database.query(TASKS_TABLE, null, "parent_id = ? AND recurrence_rule = ?", new String[]{String.valueOf(parentId), recurrenceID}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTaskSynchro(cursor, null);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Exact match on the stored UTC start within the series.
     */
    public EEventSync getTaskExceptionByUTCTimeStart(@NotNull long parentId, @NotNull long utcTimeStartInMillis) {
        Cursor cursor = database.query(TASKS_TABLE, null, "parent_id = ? AND time_start_utc = ?", new String[]{String.valueOf(parentId), String.valueOf(utcTimeStartInMillis)}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTaskSynchro(cursor, null);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The live calendar row linked to a to-do, or null.
     */
    public EEvent getDisplayToDoTask(long todoId) {
        Cursor cursor = database.query(TASKS_TABLE, null, "todo_id=" + String.valueOf(todoId) + " AND deleted=0", null, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTask(cursor, null, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Turns the current cursor row into an EEvent without moving the cursor; a null cursor gives
     * null. The cursor must have every task column, since each is looked up by name. Each call
     * runs two more queries, for time and place reminders.
     */
    public EEvent provideTask(Cursor cursor, LongSparseArray<Category> categories, boolean lockTimezone) {
        if (cursor != null) {
            GregorianCalendar startDate = new GregorianCalendar();
            GregorianCalendar endDate = new GregorianCalendar();
            GregorianCalendar recurrenceStartDate = new GregorianCalendar();
            GregorianCalendar recurrenceEndDate = new GregorianCalendar();

            String timezoneName = cursor.getString(cursor.getColumnIndex("event_timezone"));
            long itemStartTime = cursor.getLong(cursor.getColumnIndex("time_start"));
            long itemEndTime = cursor.getLong(cursor.getColumnIndex("time_end"));
            long startDateInMillis = cursor.getLong(cursor.getColumnIndex("recurrence_start"));
            long endDateInMillis = cursor.getLong(cursor.getColumnIndex("recurrence_end"));
            boolean isAllDay = cursor.getInt(cursor.getColumnIndex("is_all_day")) == 1;
            startDate.setTimeInMillis(itemStartTime);
            endDate.setTimeInMillis(itemEndTime);
            recurrenceStartDate.setTimeInMillis(startDateInMillis);
            recurrenceEndDate.setTimeInMillis(endDateInMillis);

            // Reverses the shift applied when writing: for all-day or zone-locked rows with a
            // stored zone the difference (event offset minus device offset) is added. Example:
            // stored 1,025,200,000 with zone UTC-5 and device UTC+2 gives 1,000,000,000.
            if (!TextUtils.isEmpty(timezoneName) && (isAllDay || lockTimezone)) {
                //изменяем время связаное с задачей из мировой с учетом тайм-зоны
                TimeZone defaultTimeZone = TimeZone.getDefault();
                TimeZone timeZone = TimeZone.getTimeZone(timezoneName);
                if (!timeZone.getID().equals(defaultTimeZone.getID())) {
                    int startCorrect = timeZone.getOffset(itemStartTime) - defaultTimeZone.getOffset(itemStartTime);
                    int endCorrect = timeZone.getOffset(itemEndTime) - defaultTimeZone.getOffset(itemEndTime);
                    startDate.add(Calendar.MILLISECOND,  startCorrect);
                    endDate.add(Calendar.MILLISECOND,  endCorrect);
                }
            }


            Priority priority = Priority.valueOfID(cursor.getInt(cursor.getColumnIndex("priority")));
            long categoryID = cursor.getLong(cursor.getColumnIndex("category_id"));
            Category category;
            // With a supplied array the category comes only from it, and a category absent from it
            // is passed on as whatever the array returns; without an array the repository is
            // asked.
            if (categories != null) {
                category = categories.get(categoryID);
            } else {
                category = DBEpimHelper.getInstance(context).getCategoryRepository().get(categoryID);
            }

            Cursor reminderCursor = database.query(EVENT_REMINDER_TABLE, null, "eventId=" + String.valueOf(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))), null, null, null, null);
            List<EEventReminder> reminders = new ArrayList<>(reminderCursor.getCount());
            try {
                if (reminderCursor.moveToFirst()) {
                    int iID = reminderCursor.getColumnIndex(BaseColumns._ID);
                    int iReminderID = reminderCursor.getColumnIndex(REMINDER);
                    int iReminderTime = reminderCursor.getColumnIndex(REMINDER_TIME);
                    do {
                        long lReminderTime = reminderCursor.getLong(iReminderTime);
                        long correct = 0;
                        // Reminder times get the same reverse shift as the event times.
                        if (!TextUtils.isEmpty(timezoneName) && (isAllDay || lockTimezone)) {
                            //изменяем время связаное с напоминанием из мировой с учетом тайм-зоны
                            TimeZone defaultTimeZone = TimeZone.getDefault();
                            TimeZone timeZone = TimeZone.getTimeZone(timezoneName);
                            if (!timeZone.getID().equals(defaultTimeZone.getID())) {
                                correct = timeZone.getOffset(lReminderTime) - defaultTimeZone.getOffset(lReminderTime);
                            }
                        }
                        reminders.add(new EEventReminder(reminderCursor.getLong(iID), CReminder.valueOfID(reminderCursor.getInt(iReminderID)), lReminderTime + correct));
                    } while (reminderCursor.moveToNext());
                }
            } finally {
                reminderCursor.close();
            }

            // Place reminders are read as stored, with no zone shift.
            reminderCursor = database.query(PLACE_REMINDER_TABLE, null, "eventId=" + String.valueOf(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))), null, null, null, null);
            ArrayList<PlaceReminder> placeReminders = new ArrayList<>(reminderCursor.getCount());
            try {
                if (reminderCursor.moveToFirst()) {
                    do {
                        placeReminders.add(providePlaceReminder(reminderCursor));
                    } while (reminderCursor.moveToNext());
                }
            } finally {
                reminderCursor.close();
            }



            int recurrenceType = cursor.getInt(cursor.getColumnIndex("recurrence_type"));
            int weekNumber = cursor.getInt(cursor.getColumnIndex("recurrence_week_number_in_month"));
            String recurrenceRule = cursor.getString(cursor.getColumnIndex("recurrence_rule"));
            CRecurrence.RangeType range = CRecurrence.RangeType.values()[cursor.getInt(cursor.getColumnIndex("recurrence_range"))];
            int occurencies = cursor.getInt(cursor.getColumnIndex("recurrence_occur"));
            CRecurrence recurrence = null;
            try {
                // Type 0 or an empty rule builds the recurrence from the stored fields; otherwise
                // the rule text is parsed.
                if (recurrenceType == 0 || recurrenceRule == null || recurrenceRule.length() == 0) {
                    recurrence = new CRecurrence(recurrenceType, recurrenceStartDate, range, occurencies, recurrenceEndDate);
                    recurrence.setWeekNumber((byte)weekNumber);
                } else {
                    recurrence = new CRecurrence(recurrenceType, recurrenceRule, recurrenceStartDate, range, occurencies, recurrenceEndDate);
                    recurrence.setWeekNumber((byte)weekNumber);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            EEvent model = new EEvent(
                    cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)),
                    cursor.getLong(cursor.getColumnIndex("global_id")),
                    cursor.getInt(cursor.getColumnIndex("repeating")),
                    cursor.getLong(cursor.getColumnIndex("parent_id")),
                    cursor.getString(cursor.getColumnIndex("subject")),
                    startDate,
                    endDate,
                    isAllDay,
                    (byte) cursor.getInt(cursor.getColumnIndex("completion")),
                    priority,
                    category,
                    cursor.getString(cursor.getColumnIndex("location")),
                    reminders,
                    placeReminders,
                    recurrence,
                    cursor.getString(cursor.getColumnIndex("notes")),
                    cursor.getLong(cursor.getColumnIndex("todo_id")),
                    cursor.getString(cursor.getColumnIndex("google_id")),
                    cursor.getInt(cursor.getColumnIndex("deleted")) != 0,
                    cursor.getInt(cursor.getColumnIndex("local_event")) != 0,
                    cursor.getInt(cursor.getColumnIndex("exclusive")) != 0,
                    timezoneName,
                    cursor.getString(cursor.getColumnIndex("cloud_filename")),
                    cursor.getString(cursor.getColumnIndex("cloud_etag")),
                    cursor.getString(cursor.getColumnIndex("cloud_uid")),
                    cursor.getInt(cursor.getColumnIndex("cloud_exist")) != 0,
                    cursor.getString(cursor.getColumnIndex("cloud_filename_md5")));

            GregorianCalendar lastChange = new GregorianCalendar();
            lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("last_changed")));
            model.setLastChanged(lastChange);

            // The lock flag is only set, never cleared, on the new model.
            if (lockTimezone) {
                model.setLockTimezone();
            }

            // For a left-out occurrence, recurrence_rule holds its recurrence id, not a rule.
            if (model.getRepeating() == EEvent.TASK_LEFT_OUT_FROM_REPEATING) {
                model.setRecurrenceId(cursor.getString(cursor.getColumnIndex("recurrence_rule")));
            }

            return model;
        }
        return null;
    }

    /**
     * Wraps provideTask, read without zone locking, with the stored last-changed time and the sync
     * flag.
     */
    public EEventSync provideTaskSynchro(Cursor cursor, LongSparseArray<Category> categories) {
        GregorianCalendar lastChange = new GregorianCalendar();
        lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("last_changed")));
        boolean synchronizedFlag = cursor.getInt(cursor.getColumnIndex("google_sync_flag")) == 1;
        return new EEventSync(provideTask(cursor, categories, false), lastChange, synchronizedFlag);
    }

    /**
     * Column indexes are looked up on each call; activated counts as true for any value above 0.
     */
    public PlaceReminder providePlaceReminder(Cursor cursor) {
        int iID = cursor.getColumnIndex(BaseColumns._ID);
        int iEventId = cursor.getColumnIndex("eventId");
        int iPlaceId = cursor.getColumnIndex("placeId");
        int iPlaceName = cursor.getColumnIndex("placeName");
        int iLatitude = cursor.getColumnIndex("latitude");
        int iLongitude = cursor.getColumnIndex("longitude");
        int iRadius = cursor.getColumnIndex("radius");
        int iActivated = cursor.getColumnIndex("activated");
        int iActivatedTime = cursor.getColumnIndex("activated_time");

        return new PlaceReminder(cursor.getLong(iID), cursor.getLong(iEventId), cursor.getString(iPlaceId),
                cursor.getString(iPlaceName), cursor.getDouble(iLatitude), cursor.getDouble(iLongitude), cursor.getFloat(iRadius),
                cursor.getInt(iActivated) > 0, cursor.getLong(iActivatedTime));
    }

    /**
     * Returns one flag per day of the year, true on days that have a visible event. Rows come from
     * three SQL selects joined by UNION, and a row in a non-deleted category whose calendar
     * visibility is off is skipped; a row whose category is not in that list is shown.
     */
    public boolean[] getFlagsForYear(int year, boolean isShowToDo, boolean isShowComplete, boolean lockTimezone) {
        GregorianCalendar startYear = new GregorianCalendar(year, Calendar.JANUARY, 1);
        GregorianCalendar endYear = new GregorianCalendar(year + 1, Calendar.JANUARY, 1);
        endYear.add(Calendar.MILLISECOND, -1);

        // The span from the first millisecond of the year to its last, plus 1, divided into days:
        // 365, or 366 in a leap year.
        int dateDiff = (int) ((endYear.getTimeInMillis() - startYear.getTimeInMillis() + 1) / (24 * 60 * 60 * 1000));
        boolean[] flags = new boolean[dateDiff];


        String extraCond = "";
        if (!isShowToDo) {
            extraCond += " AND todo_id < 1";
        }
        if (!isShowComplete) {
            extraCond += " AND completion < 100";
        }

        long startUtc = startYear.getTimeInMillis();
        long endUtc = endYear.getTimeInMillis();

        String prefix = "SELECT time_start,time_end,is_all_day,event_timezone,category_id FROM " + DBCalendarHelper.TASKS_TABLE;
        // Rows without a stored zone are compared on the local columns.
        String where1 = " WHERE deleted = 0"
                + " AND time_end >= " + String.valueOf(startYear.getTimeInMillis())
                + " AND time_start <= " + String.valueOf(endYear.getTimeInMillis())
                + " AND event_timezone IS NULL "
                + extraCond;
        // All-day rows are compared on the UTC columns.
        String where2 = " WHERE deleted = 0"
                + " AND time_end_utc >= " + String.valueOf(toUtcMillis(startUtc, startYear.getTimeZone()))
                + " AND time_start_utc <= " + String.valueOf(toUtcMillis(endUtc, endYear.getTimeZone()))
                + " AND is_all_day = 1 "
                + extraCond;
        // Timed rows are compared on the UTC columns when zone locking is on, otherwise on the
        // local columns for rows with a stored zone.
        String where  = lockTimezone ? " WHERE deleted = 0"
                + " AND time_end_utc >= " + String.valueOf(toUtcMillis(startUtc, startYear.getTimeZone()))
                + " AND time_start_utc <= " + String.valueOf(toUtcMillis(endUtc, endYear.getTimeZone()))
                + " AND is_all_day = 0 "
                + extraCond
                : " WHERE deleted = 0"
                + " AND time_end >= " + String.valueOf(startUtc)
                + " AND time_start <= " + String.valueOf(endUtc)
                + " AND is_all_day = 0 "
                + " AND event_timezone IS NOT NULL "
                + extraCond;
        // UNION drops duplicate result rows, so an all-day row with no stored zone, which matches
        // both of the first two selects, is counted once.
        Cursor cursor = database.rawQuery(prefix + where1
                        + " UNION "
                        + prefix + where2
                        + " UNION "
                        + prefix + where,
                new String[]{});
        // Rows are visited from last to first; the order does not change the flags.
        if (cursor.getCount() > 0) {
            cursor.moveToLast();
            List<Category> list = DBEpimHelper.getInstance(context).getCategoryRepository().get(new CategoryDeleted(false));
            int iCategoryId = cursor.getColumnIndex("category_id");

            do {
                Category category = null;
                long categoryId = cursor.getLong(iCategoryId);
                for (int j = 0; j < list.size(); j++) {
                    if (list.get(j).getId() == categoryId) {
                        category = list.get(j);
                        break;
                    }
                }

                // Only the event's own stored times are used; repeating series already have a row
                // per occurrence.
                if (category == null || category.getCalendarTaskVisibility()) {
                    String timezoneName = cursor.getString(cursor.getColumnIndex("event_timezone"));
                    long itemStartTime = cursor.getLong(cursor.getColumnIndex("time_start"));
                    long itemEndTime = cursor.getLong(cursor.getColumnIndex("time_end"));
                    boolean isAllDay = cursor.getInt(cursor.getColumnIndex("is_all_day")) == 1;
                    GregorianCalendar taskStartDate = new GregorianCalendar();
                    GregorianCalendar taskEndDate = new GregorianCalendar();
                    taskStartDate.setTimeInMillis(itemStartTime);
                    taskEndDate.setTimeInMillis(itemEndTime);

                    if (!TextUtils.isEmpty(timezoneName) && (isAllDay || lockTimezone)) {
                        //изменяем время связаное с задачей из мировой с учетом тайм-зоны
                        TimeZone defaultTimeZone = TimeZone.getDefault();
                        TimeZone timeZone = TimeZone.getTimeZone(timezoneName);
                        if (!timeZone.getID().equals(defaultTimeZone.getID())) {
                            int startCorrect = timeZone.getOffset(itemStartTime) - defaultTimeZone.getOffset(itemStartTime);
                            int endCorrect = timeZone.getOffset(itemEndTime) - defaultTimeZone.getOffset(itemEndTime);
                            taskStartDate.add(Calendar.MILLISECOND,  startCorrect);
                            taskEndDate.add(Calendar.MILLISECOND,  endCorrect);
                        }
                    }


                    // Day indices are zero-based days of the year. Example: an event from day 40
                    // to day 42 sets flags[39] to flags[41]; one that began in the previous year
                    // starts at index 0.
                    int start = taskStartDate.get(Calendar.DAY_OF_YEAR) - 1;

                    if (taskStartDate.get(Calendar.YEAR) < year) {
                        start = 0;
                    }

                    // An event ending in a later year runs to the last index.
                    int end = taskEndDate.get(Calendar.DAY_OF_YEAR) - 1;
                    if (taskEndDate.get(Calendar.YEAR) > year) {
                        end = dateDiff - 1;
                    }

                    // The dateDiff check keeps indices inside the array.
                    for (int i = Math.max(0, start); i <= end; i++) {
                        if (dateDiff > i) flags[i] = true;
                    }
                }

            } while (cursor.moveToPrevious());
        }
        cursor.close();
        return flags;

    }

    /**
     * Loads the live events overlapping the range with the same three-part UNION as
     * getFlagsForYear, but with a strict end bound: a row starting exactly at endDate is left out.
     */
    public List<EEvent> getListTasks(GregorianCalendar startDate, GregorianCalendar endDate, boolean isShowToDo, boolean isShowComplite, boolean lockTimezone) {
        CategoryRepository categoryRepository = DBEpimHelper.getInstance(context).getCategoryRepository();
        // Non-deleted categories are loaded once and passed to provideTask for every row.
        LongSparseArray<Category> categories = categoryRepository.getSparseArray(categoryRepository.get(new CategoryDeleted(false)));

        long itemStartTime = startDate.getTimeInMillis();
        long itemEndTime = endDate.getTimeInMillis();

        String extraCond = "";
        if (!isShowToDo) {
            extraCond += " AND todo_id < 1";
        }
        if (!isShowComplite) {
            extraCond += " AND completion < 100";
        }


        List<EEvent> tasks = new ArrayList<EEvent>();
        String prefix = "SELECT * FROM " + DBCalendarHelper.TASKS_TABLE;
        String where1 = " WHERE deleted = 0"
                + " AND time_end >= " + String.valueOf(itemStartTime)
                + " AND time_start < " + String.valueOf(itemEndTime)
                + " AND event_timezone IS NULL "
                + extraCond;
        String where2 = " WHERE deleted = 0"
                + " AND time_end_utc >= " + String.valueOf(toUtcMillis(itemStartTime, startDate.getTimeZone()))
                + " AND time_start_utc < " + String.valueOf(toUtcMillis(itemEndTime, endDate.getTimeZone()))
                + " AND is_all_day = 1 "
                + extraCond;
        String where  = lockTimezone ? " WHERE deleted = 0"
                + " AND time_end_utc >= " + String.valueOf(toUtcMillis(itemStartTime, startDate.getTimeZone()))
                + " AND time_start_utc < " + String.valueOf(toUtcMillis(itemEndTime, endDate.getTimeZone()))
                + " AND is_all_day = 0 "
                + extraCond
                : " WHERE deleted = 0"
                + " AND time_end >= " + String.valueOf(itemStartTime)
                + " AND time_start < " + String.valueOf(itemEndTime)
                + " AND is_all_day = 0 "
                + " AND event_timezone IS NOT NULL "
                + extraCond;
        Cursor cursor = database.rawQuery(prefix + where1
                + " UNION "
                + prefix + where2
                + " UNION "
                + prefix + where, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    EEvent model = provideTask(cursor, categories, lockTimezone);

                    tasks.add(model);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    public Cursor getTasksCursorForMonth(GregorianCalendar startDate, GregorianCalendar endDate, boolean isShowToDo, boolean isShowComplete, boolean lockTimezone) {
        String extraCond = "";
        if (!isShowToDo) {
            extraCond += " AND todo_id < 1";
        }
        if (!isShowComplete) {
            extraCond += " AND completion < 100";
        }

        long itemStartTime = startDate.getTimeInMillis();
        long itemEndTime = endDate.getTimeInMillis();

        // Returns only the columns a month view needs; the caller must close the cursor.
        String prefix = "SELECT time_start,time_end,is_all_day,todo_id,completion,category_id,event_timezone,subject FROM " + DBCalendarHelper.TASKS_TABLE;
        String where1 = " WHERE deleted = 0"
                + " AND time_end >= " + String.valueOf(startDate.getTimeInMillis())
                + " AND time_start <= " + String.valueOf(endDate.getTimeInMillis())
                + " AND event_timezone IS NULL "
                + extraCond;
        String where2 = " WHERE deleted = 0"
                + " AND time_end_utc >= " + String.valueOf(toUtcMillis(itemStartTime, startDate.getTimeZone()))
                + " AND time_start_utc <= " + String.valueOf(toUtcMillis(itemEndTime, endDate.getTimeZone()))
                + " AND is_all_day = 1 "
                + extraCond;
        String where = lockTimezone ? " WHERE deleted = 0"
                + " AND time_end_utc >= " + String.valueOf(toUtcMillis(itemStartTime, startDate.getTimeZone()))
                + " AND time_start_utc <= " + String.valueOf(toUtcMillis(itemEndTime, endDate.getTimeZone()))
                + " AND is_all_day = 0 "
                + extraCond
                : " WHERE deleted = 0"
                + " AND time_end >= " + String.valueOf(itemStartTime)
                + " AND time_start <= " + String.valueOf(itemEndTime)
                + " AND is_all_day = 0 "
                + " AND event_timezone IS NOT NULL "
                + extraCond;
        return database.rawQuery(prefix + where1
                + " UNION "
                + prefix + where2
                + " UNION "
                + prefix + where, new String[]{});
    }

    /**
     * Keys each item by getId(); a later item with the same id replaces the earlier one.
     */
    public <T extends EPIMBaseObject> LongSparseArray<T> getSparseArray(Collection<T> array) {
        LongSparseArray<T> sparseArray = new LongSparseArray<>(array.size());
        for (T item : array) {
            sparseArray.put(item.getId(), item);
        }
        return sparseArray;
    }

    /**
     * Loads the listed rows, deleted or not, ordered by start and capped at 50.
     */
    public List<EEvent> getListTasks(List<Long> listIds) {

        List<EEvent> tasks = new ArrayList<EEvent>();
        String query = "SELECT * FROM " + DBCalendarHelper.TASKS_TABLE + " WHERE " + BaseColumns._ID + " IN(" + SQLiteRepository.getCommaSeparatedIdList(listIds) + ") ORDER BY time_start LIMIT 50";

        Cursor cursor = database.rawQuery(query, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                CategoryRepository categoryRepository = DBEpimHelper.getInstance(context).getCategoryRepository();
                LongSparseArray<Category> categories = categoryRepository.getSparseArray(categoryRepository.get(new CategoryDeleted(false)));
                do {
                    EEvent model = provideTask(cursor, categories, false);
                    tasks.add(model);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return tasks;
    }

    private int getTimeZoneOffset(long timeInMillis, TimeZone timeZone) {
        return timeZone.getOffset(timeInMillis);
    }

    /**
     * Adds the zone's offset at that instant. Example: 1,000,000,000 in UTC+3 becomes
     * 1,010,800,000.
     */
    private long toUtcMillis(long timeInMillis, TimeZone timeZone) {
        return timeInMillis + getTimeZoneOffset(timeInMillis, timeZone);
    }

    /**
     * Subtracts the offset read at the given value. Example: 1,010,800,000 in UTC+3 gives
     * 1,000,000,000 when the offset is the same at both instants.
     */
    private long fromUtcMillis(long timeInMillis, TimeZone timeZone) {
        return timeInMillis - getTimeZoneOffset(timeInMillis, timeZone);
    }

    /**
     * All rows of a series, deleted ones included, read without zone locking.
     */
    public List<EEventSync> getTaskSeries(long idTask) {
        List<EEventSync> tasks = new ArrayList<>();
        Cursor cursor = database.query(TASKS_TABLE, null,  "parent_id = ?", new String[] {"" + idTask}, null, null, null);
        try {
            cursor.moveToFirst();
            // Stays null for the first row so it reads its category from the repository; later
            // rows look their category up only in the one-entry array built from the first row's
            // category.
            LongSparseArray<Category> categories = null;
            while (!cursor.isAfterLast()) {
                EEventSync task = provideTaskSynchro(cursor, categories);
                tasks.add(task);
                if (categories == null) {
                    categories = new LongSparseArray<>();
                    categories.put(task.getCategory().getId(), task.getCategory());
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    /**
     * Ids of every row in the series, parent included.
     */
    public List<Long> getTaskSeriesId(long idTask) {
        List<Long> idTasks = new ArrayList<>();
        Cursor cursor = database.query(TASKS_TABLE, new String[]{BaseColumns._ID},  "parent_id = " + String.valueOf(idTask), null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    idTasks.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return idTasks;
    }

    /**
     * Same as above but only rows whose _id is at least idLastTask.
     */
    public List<Long> getTaskSeriesId(long idTask, long idLastTask) {
        List<Long> idTasks = new ArrayList<>();
        Cursor cursor = database.query(TASKS_TABLE, new String[]{BaseColumns._ID},  "parent_id = " + String.valueOf(idTask) + " AND " + BaseColumns._ID + ">=" + String.valueOf(idLastTask), null, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    idTasks.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return idTasks;
    }

    /**
     * Earliest start and latest end over every row, deleted ones included. On an empty table MIN
     * and MAX are NULL, read as 0, and each bound is replaced by the current time.
     */
    public GregorianCalendar[] getMarginalDates() {
        GregorianCalendar minStart = new GregorianCalendar();
        GregorianCalendar maxEnd = new GregorianCalendar();

        Cursor cursorData1 = database.query(TASKS_TABLE, new String[] {"MIN(time_start)"}, null, null, null, null, null);
        Cursor cursorData2 = database.query(TASKS_TABLE, new String[] {"MAX(time_end)"}, null, null, null, null, null);

        try {
            cursorData1.moveToFirst();
            cursorData2.moveToFirst();
            minStart.setTimeInMillis(cursorData1.getLong(0));
            maxEnd.setTimeInMillis(cursorData2.getLong(0));
        } finally {
            cursorData1.close();
            cursorData2.close();
        }

        if (minStart.getTimeInMillis() == 0) {
            minStart = new GregorianCalendar();
        }

        if (maxEnd.getTimeInMillis() == 0) {
            maxEnd = new GregorianCalendar();
        }

        return new GregorianCalendar[] {minStart, maxEnd};
    }

    /**
     * Cursor over live events that have an actual reminder (id above CReminder.NONE) due by
     * anchorDateEnd. Reminder rows are split into the same classes as in updateReminders: no UTC
     * value, all-day with UTC value, and timed with UTC value compared on UTC or local time
     * depending on checkTimezone. The caller must close the cursor.
     */
    public Cursor getTasksWithReminderCursor(GregorianCalendar anchorDateEnd, boolean isShowToDo, boolean isShowComplete, boolean checkTimezone) {
        String extraCond = "";
        if (!isShowToDo) {
            extraCond += " AND todo_id < 1";
        }
        if (!isShowComplete) {
            extraCond += " AND completion < 100";
        }

        String none = String.valueOf(CReminder.NONE.getId());
        String where00 = " WHERE " + REMINDER + " > " + none
                + " AND " + REMINDER_TIME + " <= " + String.valueOf(anchorDateEnd.getTimeInMillis())
                + " AND reminder_time_utc = 0 ";
        String where01 = " WHERE " + REMINDER + " > " + none
                + " AND reminder_time_utc <= " + String.valueOf(toUtcMillis(anchorDateEnd.getTimeInMillis(), anchorDateEnd.getTimeZone()))
                + " AND reminder_time_utc > 0 "
                + " AND all_day_task = 1";
        String where02 = checkTimezone ? " WHERE " + REMINDER + " > " + none
                + " AND reminder_time_utc <= " + String.valueOf(toUtcMillis(anchorDateEnd.getTimeInMillis(), anchorDateEnd.getTimeZone()))
                + " AND reminder_time_utc > 0 "
                + " AND all_day_task = 0 " :
                " WHERE " + REMINDER + " > " + none
                        + " AND " + REMINDER_TIME + " <= " + String.valueOf(anchorDateEnd.getTimeInMillis())
                        + " AND reminder_time_utc > 0 "
                        + " AND all_day_task = 0 ";
        String subTables = " SELECT eventId FROM " + EVENT_REMINDER_TABLE;
        // extraCond follows the IN list, so the to-do and completion filters apply to the events.
        Cursor cursor = database.query(DBCalendarHelper.TASKS_TABLE, null, "deleted = 0 AND " + BaseColumns._ID + " IN (" + subTables + where00 +
                        " UNION " + subTables + where01 +
                        " UNION " + subTables + where02 +
                        ") " + extraCond,
                new String[] {}, null, null, null);
        return cursor;
    }

    /**
     * Rows are built with checkTimezone as the lock flag, so zone-locked events are shifted back
     * when read.
     */
    public ArrayList<EEvent> getTasksWithReminder(GregorianCalendar anchorDateEnd, boolean isShowToDo, boolean isShowComplete, boolean checkTimezone) {
        ArrayList<EEvent> tasksWithReminder = new ArrayList<>();

        Cursor cursor = getTasksWithReminderCursor(anchorDateEnd, isShowToDo, isShowComplete, checkTimezone);

        try {
            if (cursor.moveToFirst()) {
                do {
                    EEvent task = provideTask(cursor, null, checkTimezone);
                    tasksWithReminder.add(task);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tasksWithReminder;
    }

    /**
     * Finds the earliest reminder due after anchorDate across the same reminder classes, sorted by
     * reminder_time. Without checkTimezone it returns that reminder_time, or -1 when none. With
     * checkTimezone it converts the row's reminder_time_utc through fromUtcMillis; when no row is
     * found that value stays 0, so the result is fromUtcMillis(0, device zone), not -1.
     */
    public long getNextReminderTime(GregorianCalendar anchorDate, boolean checkTimezone) {
        long nextReminderTime = -1;
        long nextReminderUtcTime = 0;
        long nextReminderTimeTz = -1;

        // The third select compares timed rows on UTC time when checkTimezone is set, otherwise on
        // local time.
        String expTimezoneNotary = checkTimezone
                ? " SELECT " + REMINDER_TIME + ", reminder_time_utc"
                + " FROM " + EVENT_REMINDER_TABLE +
                " WHERE " + REMINDER + " > " + CReminder.NONE.getId()
                + " AND reminder_time_utc > " + String.valueOf(toUtcMillis(anchorDate.getTimeInMillis(), anchorDate.getTimeZone()))
                + " AND all_day_task = 0"
                : " SELECT " + REMINDER_TIME + ", reminder_time_utc"
                + " FROM " + EVENT_REMINDER_TABLE +
                " WHERE " + REMINDER + " > " + CReminder.NONE.getId()
                + " AND " + REMINDER_TIME + " > " + String.valueOf(anchorDate.getTimeInMillis())
                + " AND all_day_task = 0 "
                + " AND reminder_time_utc > 0";

        Cursor cursor = database.rawQuery(" SELECT " + REMINDER_TIME + ", reminder_time_utc" +
                        "   FROM " + EVENT_REMINDER_TABLE +
                        "  WHERE " + REMINDER + " > " + CReminder.NONE.getId() +
                        "    AND " + REMINDER_TIME + " > " + String.valueOf(anchorDate.getTimeInMillis()) +
                        "    AND reminder_time_utc = 0" +
                        " UNION" +
                        " SELECT " + REMINDER_TIME + ", reminder_time_utc" +
                        "   FROM " + EVENT_REMINDER_TABLE +
                        "  WHERE " + REMINDER + " > " + CReminder.NONE.getId() +
                        "    AND reminder_time_utc > " + String.valueOf(toUtcMillis(anchorDate.getTimeInMillis(), anchorDate.getTimeZone())) +
                        "    AND all_day_task = 1" +
                        " UNION " + expTimezoneNotary +
                        " ORDER BY " + REMINDER_TIME + " LIMIT 1"
                , null);
        if (cursor.moveToFirst()) {
            nextReminderTime = cursor.getLong(0);
            nextReminderUtcTime = cursor.getLong(1);
        }
        cursor.close();

        if (checkTimezone) {
            nextReminderTimeTz = fromUtcMillis(nextReminderUtcTime, TimeZone.getDefault());
        }

        return checkTimezone ? nextReminderTimeTz : nextReminderTime;
    }

    /**
     * Splits a search string into terms and operator tokens (" AND ", " OR ", " AND NOT ", " OR
     * NOT ", " NOT ") in wordlist, which is cleared and returned. Operators are matched
     * case-sensitively, so a lowercase "or" is part of a term. Example: "cat OR dog" gives ["cat",
     * " OR ", "dog"], and "big red OR blue" gives ["big red", " OR ", "blue"].
     */
    public ArrayList<String> getSplitQuery(String query, ArrayList<String> wordlist)
    {
        wordlist.clear();
        String word = "";

        // Without quotes or operator words the list stays empty, and the search relies on the
        // plain LIKE conditions alone.
        if (!query.contains("\"") && !query.contains("NOT") && !query.contains("OR") && !query.contains("AND")) {
            return wordlist;
        }

        // Runs of two or more whitespace characters collapse to one space.
        String line = query.replaceAll("\\p{javaSpaceChar}{2,}", " ");

        //добавляем в начало строки пробел для правильно обработки строки
        if(line.startsWith("NOT "))
            line = " " + line;

        // A trailing quote is dropped; a query that is just a quote gives an empty list.
        if(line.indexOf("\"") == line.trim().length() -1)
        {
            if(line.trim().length() == 1) return wordlist;
            line = line.substring(0, line.length() - 1);
        }

        // A query that is one quoted phrase becomes a single term without quotes.
        if(line.trim().startsWith("\"") && (line.trim().indexOf('\"', 1) == -1 || line.trim().indexOf('\"', 1) == line.trim().length() - 1))
        {
            line = line.replaceAll("\"", "");
            wordlist.add(line.trim());
            return wordlist;
        }

        // A dangling operator at the end is cut off.
        if(line.endsWith(" AND "))
        {
            line = line.substring(0, line.lastIndexOf(" AND "));
        }
        else if(line.endsWith(" OR "))
        {
            line = line.substring(0, line.lastIndexOf(" OR "));
        }
        else if(line.endsWith(" AND NOT "))
        {
            line = line.substring(0, line.lastIndexOf(" AND NOT "));
        }
        else if(line.endsWith(" OR NOT "))
        {
            line = line.substring(0, line.lastIndexOf(" OR NOT "));
        }
        else if(line.endsWith(" NOT "))
        {
            line = line.substring(0, line.lastIndexOf(" NOT "));
        }

        int tmp;
        if(line.contains("\"") || line.contains(" OR ") || line.contains(" AND ") || line.contains(" NOT "))
        while(line.contains(" ") || line.contains("\""))
        {
                tmp = line.indexOf(" ");
                int num = line.indexOf("\"");
                // A quote before the next space starts a quoted phrase. Example: "\"red car\" AND
                // blue" takes red car as one term, then " AND " and blue, giving ["red car", " AND
                // ", "blue"].
                if(num != -1 && (num < tmp || tmp == -1))
                {
                    if(line.trim().startsWith("\"") && (line.trim().indexOf('\"', 1) == -1 || line.trim().indexOf('\"', 1) == line.trim().length() - 1))
                    {
                            //убираем все " в строке
                            word += line.replaceAll("\"", "");
                            line = "";
                            continue;
                    }
                    //если это выражение в ковычках
                    word += (line.substring(0, line.indexOf('\"', 1)));
                    //убираем все ковычки
                    word = word.replaceAll("\"", "");

                    line = line.substring(line.indexOf('\"', 1)+1);
                    continue;
                }
                else
                {

                    // The longer operators are tested first, so " AND NOT " is not split into "
                    // AND " and a term starting with NOT.
                    if(line.regionMatches(false, tmp, " AND NOT ", 0, 9))
                    {
                        word += line.substring(0, tmp);
                        line = line.substring(tmp + 9);
                        wordlist.add(word);
                        wordlist.add(" AND NOT ");
                        word = "";
                        continue;
                    }
                    else if(line.regionMatches(false, tmp, " OR NOT ", 0, 8))
                    {
                        word += line.substring(0, tmp);
                        line = line.substring(tmp + 8);
                        wordlist.add(word);
                        wordlist.add(" OR NOT ");
                        word = "";
                        continue;
                    }

                    if(line.regionMatches(false, tmp, " OR ", 0, 4))
                    {
                        word += line.substring(0, tmp);
                        line = line.substring(tmp + 4);
                        wordlist.add(word);
                        wordlist.add(" OR ");
                        word = "";
                        continue;
                    }

                    if(line.regionMatches(false, tmp, " AND ", 0, 5))
                    {
                        word += line.substring(0, tmp);
                        line = line.substring(tmp + 5);
                        wordlist.add(word);
                        wordlist.add(" AND ");
                        word = "";
                        continue;
                    }

                    // A NOT directly after a term is written out as " AND NOT ".
                    if(line.regionMatches(false, tmp, " NOT ", 0, 5))
                    {
                        if (word + (line.substring(0, tmp)) != "")
                        {
                         word += line.substring(0, tmp);
                         line = line.substring(tmp + 5);
                         wordlist.add(word);
                         wordlist.add(" AND NOT ");
                        }
                        else
                        {
                            line = line.substring(tmp + 5);
                            wordlist.add(" NOT ");
                        }
                        word = "";
                        continue;
                    }

                    // A plain space stays inside the current term, so several words between
                    // operators form one term.
                    word += line.substring(0, tmp + 1);
                    line = line.substring(tmp + 1);
                }
        }

        // Whatever is left becomes the last term.
        word += line.trim();
        wordlist.add(word);

        return wordlist;
    }

    public void clearCategoryGoogleId() {
        DBEpimHelper.getInstance(context).getCategoryRepository().clearGoogleId();
    }

    /**
     * Clears google ids on categories and on every event row.
     */
    public void clearAllGoogleId() {

        DBEpimHelper.getInstance(context).getCategoryRepository().clearGoogleId();

        ContentValues values = new ContentValues();
        values.put("google_id", (String)null);
        database.update(TASKS_TABLE, values, null, null);
    }

    /**
     * Google ids of all rows in the category, deleted rows included; rows without one are skipped.
     */
    public List<String> getListTasksIdFromCategory(long category_id) {

        List<String> result = new ArrayList<>();

        Cursor cursor = database.query(TASKS_TABLE, new String[]{"google_id"}, "category_id = ?",
                new String[] {"" + category_id}, null, null, null);

        int iGoogleId = cursor.getColumnIndex("google_id");

        if (cursor.moveToFirst()) {
            do {
                String googleId = cursor.getString(iGoogleId);
                if (googleId != null) {
                    result.add(googleId);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Deletes every row whose google_id contains googleId, with their reminders, and returns how
     * many rows went. If the first match is linked to a to-do, that to-do is deleted too, and only
     * that first match has its tag references removed.
     */
    public synchronized int deleteTask(String googleId) {
        EEvent event = getTask(googleId);

        if (event != null && event.isToDo()) {
            DBTasksHelper.getInstance(context).deleteTaskWithChildrenCalendarSync(event.getToDoId());
        }

        if (event != null) {
            DBEpimHelper.getInstance(context).getTagRepository().deleteObjectRef(event, 0);
        }

        String[] likeArgs = new String[]{"%" + googleId + "%"};
        database.delete(EVENT_REMINDER_TABLE,
                "eventId IN (SELECT " + BaseColumns._ID + " FROM " + TASKS_TABLE + " WHERE google_id LIKE ?)",
                likeArgs);
        database.delete(PLACE_REMINDER_TABLE,
                "eventId IN (SELECT " + BaseColumns._ID + " FROM " + TASKS_TABLE + " WHERE google_id LIKE ?)",
                likeArgs);

        return database.delete(TASKS_TABLE, "google_id LIKE ?", likeArgs);
    }

    /**
     * Substring match on google_id; the first match is returned, read without zone locking.
     */
    public EEvent getTask(String googleId) {
        Cursor cursor = database.query(TASKS_TABLE, null, "google_id LIKE ?", new String[]{"%" + googleId + "%"}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTask(cursor, null, false);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row has the id.
     */
    public EEvent getTask(long id, boolean lockTimezone) {
        Cursor cursor = database.query(TASKS_TABLE, null, BaseColumns._ID + "=" + String.valueOf(id), new String[]{}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return provideTask(cursor, null, lockTimezone);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Ids of calendar objects referenced from non-deleted contacts whose first, last and middle
     * name, joined with spaces, contain the text; module 0 in ContactRef selects calendar
     * references. The query runs on the contacts database.
     */
    private List<Long> getContactTaskIds(String names)
    {
        String query = "SELECT t2.targetId FROM " + Contact.class.getSimpleName() + " t1 " +
                " INNER JOIN " + ContactRef.class.getSimpleName() + " t2 " +
                " ON t1._id=t2.contactId AND t2.module=0" +
                " WHERE t1.first_name|| ' ' ||t1.last_name|| ' ' ||t1.middle_name LIKE ?";
        List<String> conditionObjectList = new ArrayList<>();
        conditionObjectList.add("%" + names + "%");
        query += " AND t1.deleted=0";
        String[] args = conditionObjectList.toArray(new String[conditionObjectList.size()]);
        return DBContactsHelper.getInstance(context).getTaskIdList(query, args);
    }

    /**
     * Builds the search query: each selected field adds a LIKE on the whole search text, tags and
     * contacts add id lists, and buildSearchSelection adds term-by-term conditions when the text
     * has operators or quotes. Example for "cat OR dog" on subject only: subject LIKE ? OR
     * ((subject LIKE ?) OR (subject LIKE ?)) with arguments %cat OR dog%, %cat% and %dog%. The
     * caller must close the cursor.
     */
    public Cursor getSuggestions(String searchText, boolean isShowToDo, boolean isShowCompleted, boolean searchInSubject, boolean searchInNotes, boolean searchInLocation, boolean searchInContacts, boolean searchInTags) throws SQLException {
        ArrayList<String> args = new ArrayList<>();
        ArrayList<String> contains = new ArrayList<>();

        String query = "SELECT * FROM " + TASKS_TABLE + " WHERE deleted=0 AND (";
        if (searchInSubject) {
            query += "subject LIKE ?";
            args.add("%" + searchText + "%");
            contains.add("subject");
        }

        if (searchInNotes) {
            if (searchInSubject) query += " OR ";
            query += "notes LIKE ?";
            args.add("%" + searchText + "%");
            contains.add("notes");
        }

        if (searchInLocation) {
            if (searchInSubject || searchInNotes) query += " OR ";
            query += "location LIKE ?";
            args.add("%" + searchText + "%");
            contains.add("location");
        }

        if (searchInTags) {
            TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
            List<Long> taskIds = tagRepository.getTagReferenceIdList(0, searchText);
            if (searchInSubject || searchInNotes || searchInLocation) query += " OR ";
            // A tag match also brings in the rows with repeating 1 whose parent_id is a tagged id.
            query += "(" + BaseColumns._ID + " IN (" + SQLiteRepository.getCommaSeparatedIdList(taskIds) + ")  OR (parent_id IN (" + SQLiteRepository.getCommaSeparatedIdList(taskIds) + ") AND (repeating = 1))) ";
            contains.add("TAG");
        }

        if (searchInContacts) {
            if (searchInSubject || searchInNotes || searchInLocation || searchInTags) query += " OR ";
            List<Long> taskIds = getContactTaskIds(searchText);

            query += BaseColumns._ID + " IN (" + SQLiteRepository.getCommaSeparatedIdList(taskIds) + ")";
            contains.add("CONTACT");
        }

        // Empty when the text has no operators or quotes.
        query += buildSearchSelection(searchText, contains, args);
        query += ")";

        if (!isShowToDo) query += " AND todo_id < 1";
        if (!isShowCompleted) query += " AND completion < 100";

        // With no field selected the query is replaced by one with WHERE 0, which returns an empty
        // cursor.
        if (!searchInLocation && !searchInSubject && !searchInNotes && !searchInTags && !searchInContacts)
            query = "";
        if (TextUtils.isEmpty(query)) query = "SELECT * FROM " + TASKS_TABLE + " WHERE 0";

        String[] conditionStringList = args.toArray(new String[args.size()]);
        return database.rawQuery(query, conditionStringList);
    }


    /**
     * Counts the matches of getSuggestions; with no field selected it returns 0 without querying.
     */
    public int searchCountTasks(String filter, boolean isShowToDo, boolean isShowComplited, boolean searchFromSubject, boolean searchFromNote, boolean searchFromLocation, boolean searchInContacts, boolean searchInTags) {

        if (searchFromSubject || searchFromNote || searchFromLocation || searchInContacts || searchInTags) {

            try (Cursor suggestions = getSuggestions(filter, isShowToDo, isShowComplited, searchFromSubject, searchFromNote, searchFromLocation, searchInContacts, searchInTags)) {
                return suggestions.getCount();
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds events from getSuggestions using one category array for every row; with no field
     * selected the list is empty.
     */
    public List<EEvent> searchTasks(String filter, boolean isShowToDo, boolean isShowComplited, boolean lockTimezone, boolean searchFromSubject, boolean searchFromNote, boolean searchFromLocation, boolean searchInContacts, boolean searchInTags) {

        List<EEvent> eventsList = new ArrayList<>();
        Cursor cursor;
        if (searchFromSubject || searchFromNote || searchFromLocation || searchInContacts || searchInTags) {
            CategoryRepository categoryRepository = DBEpimHelper.getInstance(context).getCategoryRepository();
            LongSparseArray<Category> categories = categoryRepository.getSparseArray(categoryRepository.get(new CategoryDeleted(false)));

            cursor = getSuggestions(filter, isShowToDo, isShowComplited, searchFromSubject, searchFromNote, searchFromLocation, searchInContacts, searchInTags);

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        EEvent event = provideTask(cursor, categories, lockTimezone);
                        eventsList.add(event);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return eventsList;
    }

    /**
     * Turns the split query into " OR (...)" conditions, appending one bound argument per text
     * field per term. Example: fields subject and notes with terms ["cat", " OR ", "dog"] give "
     * OR ((subject LIKE ? OR notes LIKE ?) OR (subject LIKE ? OR notes LIKE ?))" and arguments
     * %cat%, %cat%, %dog%, %dog%.
     */
    private String buildSearchSelection(String searchText, ArrayList<String> contains, ArrayList<String> args) {
        String query = "";

        ArrayList<String> wordlist = new ArrayList<String>();
        TagRepository tagRepository = DBEpimHelper.getInstance(context).getTagRepository();
        wordlist = getSplitQuery(searchText, wordlist);
        // No operators or quotes means no extra condition.
        if (wordlist.isEmpty()) return query;

        query = " OR (";

        for (int i = 0; i < wordlist.size(); i++) {

            // Compared by identity: this matches because getSplitQuery adds the same interned
            // literal; an equal string built at run time would not match.
            if (wordlist.get(i) == " NOT ") {
                query += wordlist.get(i);
                i++;
            }

            query += "(";
            for (int j = 0; j < contains.size(); j++) {
                // "TAG" and "CONTACT" are also compared by identity with the literals added in
                // getSuggestions.
                if (contains.get(j) == "TAG") {
                    query += BaseColumns._ID + " IN (" + SQLiteRepository.getCommaSeparatedIdList(tagRepository.getTagReferenceIdList(0, "%" + wordlist.get(i) + "%")) + ") ";
                } else if (contains.get(j) == "CONTACT") {
                    List<Long> taskIds = getContactTaskIds(wordlist.get(i));
                    query += BaseColumns._ID + " IN (" + SQLiteRepository.getCommaSeparatedIdList(taskIds) + ") ";
                } else {
                    query += contains.get(j) + " LIKE ?" + (contains.get(j).contains("(") ? ")" : "");
                    args.add("%" + wordlist.get(i) + "%");
                }
                query += (j == contains.size() - 1 ? ")" : " OR ");
            }
            // Terms and operators alternate, so this skips to the operator that follows the term
            // and appends it.
            i++;
            if (i < wordlist.size()) query += wordlist.get(i);
        }
        query += ")";

        return query;
    }

    /**
     * Activated place reminders, newest activation first and then by _id; without withCompleted
     * only those whose event has completion < 100. The caller must close the cursor.
     */
    public Cursor getActivePlaceReminder(boolean withCompleted) {
        String where = null;
        if (!withCompleted){
            where = "activated=1" + " AND " +
                "eventId IN (SELECT " + BaseColumns._ID +
                " FROM " + TASKS_TABLE +
                " WHERE completion < 100)";
        } else {
            where = "activated=1";
        }
        return database.query(PLACE_REMINDER_TABLE, null, where, new String[]{}, null, null, "activated_time DESC ," + BaseColumns._ID);
    }

    /**
     * True when some event with completion < 100 has a place reminder for placeId; deleted events
     * are not excluded.
     */
    public boolean placeReminderExists(String placeId) {
        String extraQueryBuilder = " FROM " + PLACE_REMINDER_TABLE + " t1 " +
                " INNER JOIN " + TASKS_TABLE + " t2" +
                " ON t2." + BaseColumns._ID + "=t1.eventId" +
                " WHERE t1.placeId=?";
        extraQueryBuilder += "    AND t2.completion< 100";
        String[] extraCondition = new String[] {placeId};
        Cursor cursor = database.rawQuery("SELECT 1" + extraQueryBuilder, extraCondition);
        try {
            if (cursor.getCount() > 0) return true;
            return false;
        } finally {
            cursor.close();
        }
    }
}
