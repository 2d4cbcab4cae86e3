/*
 * Stores to-do lists and tasks in the SQLite database "tasksdb", with reminders, recurrence rows,
 * place reminders and additional field values in side tables keyed by the task id. getInstance
 * creates the one instance, which keeps the writable database in a static field, so the other
 * methods depend on that call having run first. Tasks flagged show_in_calendar are mirrored into
 * the calendar module through DBCalendarHelper, and deletions also clear tag, attachment, contact
 * and deleted-cloud-file records kept by the shared EPIM and contacts helpers. Task order inside a
 * list is an integer position column that inserts, moves and deletes shift with bulk UPDATE
 * statements, stamping position_updated and updated with the current time minus one millisecond.
 */
package com.priralor.android.todo.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactRefByTaskId;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.EPIMSQLiteOpenHelper;
import com.priralor.android.essentialpim.R;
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
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.priralor.android.todo.fragments.ToDoPreferenceFragment;
import com.priralor.android.todo.models.AdditionalField;
import com.priralor.android.todo.models.AdditionalFieldType;
import com.priralor.android.todo.models.EList;
import com.priralor.android.todo.models.EListSync;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.ETaskSync;
import com.priralor.android.todo.models.TRecurrence;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Single shared helper: the constructor is private and getInstance stores the one object in a
 * static field. Most writes go straight to the static database handle, and only some methods are
 * synchronized, so callers that mix threads should not count on every call being serialized.
 */
public class DBTasksHelper extends SQLiteOpenHelper 
{

	private static final String logTag = "TasksDbAdapter";

	private static final String DATABASE_NAME = "tasksdb";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade. Each step there is gated on oldVersion <
	 * N and newVersion >= N, and the last one is gated on 19, so a new step needs both a new gate
	 * and a higher number here.
	 */
	private static final int DATABASE_VERSION = 19;

	// maximum number of task ids collected for one batch delete
	private static final int MAX_BATCH_SIZE = 999;

	public static final String TASKS_TABLE = "Tasks";
	public static final String LISTS_TABLE = "Lists";
	public static final String REPEAT_INFO_TABLE = "RepeatInfo";
	private static final String EVENT_REMINDER_TABLE = "event_reminder";
	/**
	 * addTask and updateTask write each reminder time into both this table and event_reminder.
	 * updateReminder and updateReminders change or delete rows only in event_reminder, so this
	 * copy keeps the times as last saved with the task, and createNextTaskFromSeries reads its
	 * reminder times from here.
	 */
	private static final String EVENT_SHADOW_REMINDER_TABLE = "event_shadow_reminder";
	private static final String PLACE_REMINDER_TABLE = "place_reminder";

	/**
	 * Read only by the version 6 upgrade, which uses the old repeat_type value as an index. For
	 * example an old repeat_type of 1 becomes recurrence_type 3, and that 3 turns into 4 when the
	 * row's number column is 2.
	 */
	public static int[] types = new int[]{1, 3, 6, 5, 7, 8, 2}; // type ids map: old -> new
	private Context context;

	/**
	 * Static so that every method reaches the same handle. It is assigned only after
	 * getWritableDatabase returns, so onCreate and onUpgrade, which run inside that call, must use
	 * the db argument they are given.
	 */
	private static SQLiteDatabase database;
	private static DBTasksHelper instance;
	/**
	 * Filled by getInstance, not by the constructor. Calendar mirroring in addTask, updateTask and
	 * the delete methods reads this field.
	 */
	private static DBCalendarHelper calendarHelper;
	private SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository;

	/**
	 * The application context is stored before getWritableDatabase runs, because onCreate calls
	 * setDefaultData and the version 8 upgrade calls getSortOrder, and both read this.context
	 * during that first open.
	 */
	private DBTasksHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context.getApplicationContext();
		database = getWritableDatabase();
        // Used by deleteList to record one deleted cloud file per task. deleteTask fetches the
        // same repository again on its own.
        deletedCloudFileRepository = DBEpimHelper.getInstance(this.context).getDeletedCloudFileRepository();
	}
	/**
	 * Add event to calendar table
	 * @param todo task object
	 * @param eventId id used when the task has no id yet
	 * @return generated CalendarTask id
	 */
	private long addCalendarEvent(ETask todo, long eventId)
	{
		// Builds a calendar entry from the task's recurrence, dates, reminders and place reminders
		// and hands it to DBCalendarHelper.addTask. It returns -1 without touching the calendar
		// when the task has neither a start nor a due time.
		TRecurrence recurrence = todo.getRecurrence();

		// The to-do recurrence enums are mapped to the calendar enums by ordinal, so both enum
		// pairs must list their constants in the same order, or a task will get the wrong repeat
		// or range type in the calendar.
		CRecurrence.RecurrenceType type = CRecurrence.RecurrenceType.values()[recurrence.getRecurrenceType().ordinal()];
		CRecurrence.RangeType rangeType = CRecurrence.RangeType.values()[recurrence.getRangeType().ordinal()];
		CRecurrence recurrence1;
		// Recurrence type 8 carries the full detail (interval number, day, week mask, week number,
		// weekday, month), so it uses the long constructor. Every other type is rebuilt from its
		// type code and start date, plus range, occurrence count and end date.
		if (recurrence.getType() != 8) {
			recurrence1 = new CRecurrence(recurrence.getType(), recurrence.getStartDate());
			recurrence1.setRange(rangeType);
			recurrence1.setOccurrences(recurrence.getOccurrences());
			recurrence1.setEndDate(recurrence.getEndDate());
		} else {
			recurrence1 = new CRecurrence(recurrence.getStartDate(), type, recurrence.getNumber(), recurrence.getDay(),
					recurrence.getWeekMask(), recurrence.getWeekNumber(), recurrence.getWeekDay(),
					recurrence.getMonth(), rangeType, recurrence.getOccurrences(), recurrence.getEndDate());
		}

		GregorianCalendar startTime = todo.getStartTime();

		GregorianCalendar dueTime = todo.getDueTime();

		// The calendar needs both ends of the interval. With only a start, the due time is a copy
		// of the start, 30 minutes later when the start time is enabled; a start of 10:00 gives
		// 10:30. With only a due time, the start is 30 minutes earlier when the due time is
		// enabled.
		if (dueTime == null)
		{
			if (startTime == null){
				return -1;
			} else {
				// clone keeps the task's own start calendar from being moved by the add below.
				dueTime = (GregorianCalendar) startTime.clone();
				if (todo.isEnabledStartTime()) {
					dueTime.add(Calendar.MINUTE, 30);
				}
			}
		} else if (startTime == null) {
			startTime = (GregorianCalendar) dueTime.clone();
			if (todo.isEnabledDueTime()) {
				startTime.add(Calendar.MINUTE, -30);
			}
		} else {
			// When only the start carries a time of day, the due date is cut to midnight of its
			// day and pushed one day on if that midnight falls before the start. A start at 14:00
			// with a due date on the same day therefore ends at 00:00 the next day.
			if (todo.isEnabledStartTime() && !todo.isEnabledDueTime()) {
				dueTime.set(Calendar.HOUR_OF_DAY, 0);
				dueTime.set(Calendar.MINUTE, 0);
				dueTime.set(Calendar.SECOND, 0);
				dueTime.set(Calendar.MILLISECOND, 0);
				if (dueTime.before(startTime)) {
					dueTime.add(GregorianCalendar.DAY_OF_YEAR, 1);
				}
			}
		}
		// The entry is all-day only when neither the start nor the due time of day is enabled.
		boolean allDay = !(todo.isEnabledStartTime() || todo.isEnabledDueTime());



		List<EEventReminder> eventReminders = new ArrayList<>();
		// Each reminder time becomes a CUSTOM calendar reminder at that exact moment.
		for (GregorianCalendar reminder : todo.getRemindersTime()) {
			EEventReminder eventReminder = new EEventReminder(CReminder.CUSTOM, reminder);
			eventReminders.add(eventReminder);
		}
		// The last argument links the entry back to the to-do. The task's own id is used when it
		// has one, and eventId only when getId() is null.
		EEvent eevent = new EEvent(null, null, todo.getSubject(), startTime,
				dueTime,  allDay, todo.getCompletion(),
				todo.getPriority(), todo.getCategory(), todo.getLocation(), eventReminders,
				todo.getPlaceReminder(), recurrence1, todo.getNotes(), todo.getId() == null ? eventId : todo.getId());

		// A recurrence type other than 0 marks the entry as part of a repeating task, so the
		// calendar treats it differently from a one-off task.
		if (recurrence1.getType() != 0) {
			eevent.setRepeating(EEvent.TASK_FROM_REPEATING);
		} else {
			eevent.setRepeating(EEvent.SINGLE_TASK);
		}

		return calendarHelper.addTask(eevent, new ArrayList<>());
	}
	/**
	 * Insert recurrence info
	 * @param taskId id of task
	 * @param recInfo recurrence info
	 * @return true if insert success
	 */
	private synchronized boolean insertRecurrence(long taskId, TRecurrence recInfo)
	{
		// One RepeatInfo row per task, keyed by the task id itself. Enum fields are stored by
		// ordinal and getRecurrence turns them back with values()[ordinal]. getEndDate() must not
		// be null, since its millis are read without a check.
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", taskId);
		initialValues.put("repeat_type", recInfo.getRecurrenceType().ordinal());
		initialValues.put("repeat_end_type", recInfo.getRangeType().ordinal());
		initialValues.put("occur_count", recInfo.getOccurrences());
		initialValues.put("end_date", recInfo.getEndDate().getTimeInMillis());
		initialValues.put("number", recInfo.getNumber());
		initialValues.put("nday", recInfo.getDay());
		initialValues.put("weekmask", recInfo.getWeekMask());
		initialValues.put("weeknumber", recInfo.getWeekNumber());
		initialValues.put("nweekday", recInfo.getWeekDay());
		initialValues.put("nmonth", recInfo.getMonth());
		initialValues.put("regenerate_number", recInfo.getRegenerateNumber());
		initialValues.put("is_regenerate", recInfo.isRegenerate() ? 1 : 0);

		// SQLiteDatabase.insert returns -1 on failure, so only a real new row id gives true.
		// Inserting a second row for the same task id fails on the primary key.
		return (database.insert(REPEAT_INFO_TABLE, null, initialValues) > 0);
	}

	/**
	 * Update completion of tasks in calendar
	 * @param taskId task id
	 * @param complete completion
	 */
	private void updateCalendarCompletion(long taskId, boolean complete)
	{
		calendarHelper.changeCompletionTask(taskId, complete);
	}
	/**
	 * delete task from calendar
	 * @param taskId task id
	 */
	private void deleteCalendarTask(long taskId)
	{
		// Looks up the calendar entry that mirrors this task and deletes it. The second argument
		// is true only for entries that did not come from Google. Nothing happens when the task
		// has no calendar entry.
		EEvent task = calendarHelper.getDisplayToDoTask(taskId);
		if (task != null) {
			calendarHelper.deleteTask(task, !task.fromGoogle());
		}
	}
	/**
	 * Delete recurrence info by id from database
	 * @param taskId task id
	 */
	private synchronized boolean clearRecurrence(long taskId)
	{
		// Resets the task's recurrence_type to 0 before removing the RepeatInfo row, so a task
		// never keeps a nonzero type without repeat data. Returns false when the task had no
		// RepeatInfo row, even though the type reset still runs.
		ContentValues values = new ContentValues();
		values.put("recurrence_type", 0);
		database.update(TASKS_TABLE, values, "_id = ?", new String[] {String.valueOf(taskId)});

		return database.delete(REPEAT_INFO_TABLE, "_id = ?", new String[] { String.valueOf(taskId) }) > 0;
	}
	/**
	 * Build SQL WHERE string for search query
	 * @param query query data
	 * @param columns columns for search
	 * @param params search parameters
	 * @return ready SQL WHERE string
	 */
	private String buildSearchSelection(String query, ArrayList<String> columns, ArrayList<String> params)
	{
		// Turns the tokens from getSplitQuery into an extra clause that getSuggestions appends
		// inside its own parentheses, so the clause is ORed with the plain whole-query match. For
		// each search term it ORs a test on every selected column, and joins the terms with the
		// operator tokens that sit between them.
		DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
		TagRepository rep = dbHelper.getTagRepository();
		String result = "";
		ArrayList<String> searchWords =  new ArrayList<>();
		searchWords = getSplitQuery(query,searchWords);
		// An empty token list, which getSplitQuery returns whenever the query has no quote and no
		// AND, OR or NOT, adds nothing to the SQL.
		if (!searchWords.isEmpty())
		{
			result = " OR (";
			// Worked case: tokens milk, OR, bread with columns title and notes give " OR ((title
			// LIKE ? OR notes LIKE ?) OR (title LIKE ? OR notes LIKE ?))" and add the params
			// %milk%, %milk%, %bread%, %bread% in placeholder order.
			for (int i = 0; i<searchWords.size(); i++)
			{
				if (searchWords.get(i)==" NOT "){
					result+=searchWords.get(i);
					i++;
				}
				result+="(";
				for (int col = 0; col < columns.size(); col++)
				{
					// The TAG and CONTACT markers placed in columns by getSuggestions become
					// inline id lists with no bound parameter, so they do not shift the params
					// order.
					if (columns.get(col)=="TAG") result+="_id IN ("+SQLiteRepository.getCommaSeparatedIdList(rep.getTagReferenceIdList(1, "%"+searchWords.get(i)+"%"))+") ";
					else if (columns.get(col)=="CONTACT") result += "_id IN (" + SQLiteRepository.getCommaSeparatedIdList(getTaskIdsByContactName(searchWords.get(i))) + ") ";
					else
					{
						// The custom-field marker is an open subquery prefix ending in "WHERE
						// value". A column containing "(" gets its closing parenthesis right after
						// the LIKE placeholder.
						result += columns.get(col) + " LIKE ?" + (columns.get(col).contains("(") ? ")" : "");
						// Each LIKE placeholder adds its bound value here, in the order the SQL
						// text is built, so params stays aligned with the placeholders.
						params.add("%" + searchWords.get(i) + "%");
					}
					result+=(col != columns.size()-1 ? " OR ":")");
				}
				// The token after a term is the operator that joins it to the next term. It is
				// copied into the SQL as it stands and i moves past it.
				if (i+1<searchWords.size()) result+=searchWords.get(++i);
			}
			result+=")";
		}
		return result;
	}

	/**
	 * Finds task ids linked to contacts whose first, last and middle names, joined with single
	 * spaces, contain the text. module=1 limits the links to to-do tasks, and deleted contacts are
	 * left out. In SQLite, joining a NULL name part with || yields NULL, so such a contact never
	 * matches.
	 */
	private List<Long> getTaskIdsByContactName(String searchText){
		String query = "SELECT t2.targetId FROM " + Contact.class.getSimpleName() + " t1  INNER JOIN " + ContactRef.class.getSimpleName() + " t2  ON t1._id=t2.contactId AND t2.module=1 WHERE t1.first_name|| ' ' ||t1.last_name|| ' ' ||t1.middle_name LIKE ?";
		  ArrayList<String> queryParams = new ArrayList<>();
		  queryParams.add("%" + searchText + "%");
		  query += " AND t1.deleted=0";
		  return DBContactsHelper.getInstance(context).getTaskIdList(query, queryParams.toArray(new String[queryParams.size()]));
	  }

	/**
	 * Creates the instance the first time only, and fills the static calendar helper separately so
	 * it is set even if the instance already existed. This check is not synchronized.
	 */
	public static DBTasksHelper getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DBTasksHelper(context.getApplicationContext());
		}
		if (calendarHelper == null)
		{
			calendarHelper = DBCalendarHelper.getInstance(context);
		}
		return instance;
	}
	/**
	 * Get count of lists
	 * @return count of lists
	 */
	private int getListCount()
	{
		// Counts only lists not marked deleted. addList, updateList and deleteList use it to clamp
		// or shift list_index.
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "_id" }, "deleted = ?", new String[] { "0" }, null, null, null);
		int res = cursor.getCount();
		cursor.close();
		return res;
	}
	/**
	 * Set string for SQL ORDER BY clause
	 * @param sortIndex sort index
	 * @return ready string for ORDER BY clause
	 */
	private String getSortOrder(int sortIndex)
	{
		String sortOrder = null; 

		context.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);

		switch (sortIndex)
		{
		case ToDoPreferenceFragment.SORT_BY_TITLE_DESC:
			sortOrder = "UPPER(title) DESC";
			break;
		case ToDoPreferenceFragment.SORT_BY_GOOGLE:
			sortOrder = "google_pos ASC";
			break;
		case ToDoPreferenceFragment.SORT_BY_START_DATE_ASC:
			sortOrder = "date_from ASC";
			break;
		case ToDoPreferenceFragment.SORT_BY_DUE_DATE_ASC:
			sortOrder = "date_to ASC";
			break;
		case ToDoPreferenceFragment.SORT_BY_PRIORITY_ASC:
			sortOrder = "priority ASC";
			break;
		case ToDoPreferenceFragment.SORT_MANUALLY:
			sortOrder = "position ASC, _id DESC";
			break;
		case ToDoPreferenceFragment.SORT_BY_TIME_ASC:
			sortOrder = "updated ASC";
			break;
		case ToDoPreferenceFragment.SORT_BY_START_DATE_DESC:
			sortOrder = "date_from DESC";
			break;
		case ToDoPreferenceFragment.SORT_BY_DUE_DATE_DESC:
			sortOrder = "date_to DESC";
			break;
		case ToDoPreferenceFragment.SORT_BY_PRIORITY_DESC:
			sortOrder = "priority DESC";
			break;
		case ToDoPreferenceFragment.SORT_BY_TIME_DESC:
			sortOrder = "updated DESC";
			break;
		default:
			sortOrder = "UPPER(title) ASC";
			break;
		}
		
		return sortOrder;
	}
	
	/**
	 * Get count of tasks in list
	 * @param listId id of list
	 * @return count of tasks in list
	 */
	private int getTaskCountInList(long listId)
	{
		// Counts only non-deleted tasks of the list. The position shifting in addTask, updateTask
		// and deleteTask is skipped when the relevant count is too small.
		Cursor cursor = database.query(TASKS_TABLE, new String[] { "_id" }, "deleted = ? AND list_id = ? ", new String[] { "0", String.valueOf(listId) }, null, null, null);
		int res = cursor.getCount();
		cursor.close();
		return res;
	}

	/**
	 * Move task to new position in recursive manner
	 * @param database sqlite database
	 * @param todo task object
	 * @param i index in list
	 * @return index
	 */
	private int assignPositionsRecursive(SQLiteDatabase database, ETask todo, int i)
	{
		// Numbers a task and its subtree in pre-order: the task takes i, then each child subtree
		// continues from the next free number, and the next free number is returned. A parent with
		// two leaf children starting at 1 gets 1, its children 2 and 3, and 4 is returned. It
		// writes through the db argument because the upgrade that calls it runs before the static
		// field is set.
		if (todo != null)
		{
			todo.setIndex(i);
			long date = System.currentTimeMillis();
			ContentValues values = new ContentValues();
			values.put("position", todo.getIndex());
			values.put("position_updated", date - 1);
			database.update(TASKS_TABLE, values, "_id = ?", new String[] {String.valueOf(todo.getId())});
			i++;
			if (todo.getChildren() != null && !todo.getChildren().isEmpty())
				for (int j = 0; j < todo.getChildren().size(); j++)
					i = assignPositionsRecursive(database, todo.getChildren().get(j), i);
		}
		return i;
	}
	/**
	 * Create EList object from cursor
	 * @param cursor cursor
	 * @return EList object
	 */
	private EList provideList(Cursor cursor)
	{
		// Builds a list from a cursor that has _id, global_id, title, list_index and google_id. A
		// NULL google_id becomes the empty string. A null cursor gives null.
		if (cursor != null)
		{
			String listGoogleID = cursor.isNull(cursor.getColumnIndex("google_id")) ? "" : cursor.getString(cursor.getColumnIndex("google_id"));
			return new EList(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getLong(cursor.getColumnIndex("global_id")), cursor.getString(cursor.getColumnIndex("title")), cursor.getInt(cursor.getColumnIndex("list_index")), listGoogleID);
		}
		
		return null;
	}

	/**
	 * Update reminder entry in calendar
	 * @param todo task object
	 */
	private void updateCalendarTask(ETask todo)
	{
		// Keeps the calendar copy in step with the task. With no existing entry it calls
		// addCalendarEvent with eventId 0, which uses the task's id. Otherwise it rebuilds the
		// recurrence and dates with the same rules as addCalendarEvent and overwrites the entry's
		// fields.
		EEvent eevent = calendarHelper.getDisplayToDoTask(todo.getId());

		if (eevent == null) {
			addCalendarEvent(todo, 0);
		}  else {
			TRecurrence recurrence = todo.getRecurrence();

			CRecurrence.RecurrenceType type = CRecurrence.RecurrenceType.values()[recurrence.getRecurrenceType().ordinal()];
			CRecurrence.RangeType rangeType = CRecurrence.RangeType.values()[recurrence.getRangeType().ordinal()];
			CRecurrence recurrence1;
			if (recurrence.getType() != 8) {
				recurrence1 = new CRecurrence(recurrence.getType(), recurrence.getStartDate());
				recurrence1.setRange(rangeType);
				recurrence1.setOccurrences(recurrence.getOccurrences());
				recurrence1.setEndDate(recurrence.getEndDate());
			} else {
				recurrence1 = new CRecurrence(recurrence.getStartDate(), type, recurrence.getNumber(), recurrence.getDay(),
						recurrence.getWeekMask(), recurrence.getWeekNumber(), recurrence.getWeekDay(),
						recurrence.getMonth(), rangeType, recurrence.getOccurrences(), recurrence.getEndDate());
			}


			if (recurrence1.getType() != 0) {
				eevent.setRepeating(EEvent.TASK_FROM_REPEATING);
			} else {
				eevent.setRepeating(EEvent.SINGLE_TASK);
			}

			GregorianCalendar startTime = todo.getStartTime();

			GregorianCalendar dueTime = todo.getDueTime();

			// Unlike addCalendarEvent, a task that has lost both dates has its calendar entry
			// removed rather than kept.
			if (dueTime == null && startTime == null)
			{
				deleteCalendarTask(todo.getId());
				return;
			}
			if (dueTime == null && startTime != null)
			{
				dueTime = (GregorianCalendar) startTime.clone();
				if (todo.isEnabledStartTime()) {
					dueTime.add(Calendar.MINUTE, 30);
				}
			} else if (startTime == null) {
				startTime = (GregorianCalendar) dueTime.clone();
				if (todo.isEnabledDueTime()) {
					startTime.add(Calendar.MINUTE, -30);
				}
			} else {
				if (todo.isEnabledStartTime() && !todo.isEnabledDueTime()) {
					dueTime.set(Calendar.HOUR_OF_DAY, 0);
					dueTime.set(Calendar.MINUTE, 0);
					dueTime.set(Calendar.SECOND, 0);
					dueTime.set(Calendar.MILLISECOND, 0);
					if (dueTime.before(startTime)) {
						dueTime.add(GregorianCalendar.DAY_OF_YEAR, 1);
					}
				}
			}

			// Same all-day rule as addCalendarEvent: all-day only when neither time of day is
			// enabled.
			eevent.setIsAllDay(!(todo.isEnabledStartTime() || todo.isEnabledDueTime()));
			eevent.setCompletion(todo.getCompletion());

			List<EEventReminder> eventReminders = new ArrayList<>();
			for (GregorianCalendar reminder : todo.getRemindersTime()) {
				EEventReminder eventReminder = new EEventReminder(CReminder.CUSTOM, reminder);
				eventReminders.add(eventReminder);
			}
			eevent.setSubject(todo.getSubject());
			eevent.setStartTime(startTime);
			eevent.setDueTime(dueTime);
			eevent.setPriority(todo.getPriority());
			eevent.setReminder(eventReminders);
			eevent.setPlaceReminder(todo.getPlaceReminder());
			eevent.setRecurrence(recurrence1);
			eevent.setNotes(todo.getNotes());

			eevent.setToDoId(todo.getId());
			eevent.setCategory(todo.getCategory());
			eevent.setLocation(todo.getLocation());

			 // Saves the changed entry. The empty list is passed as the second argument, the same
			 // way addCalendarEvent does.
			 calendarHelper.updateTask(eevent, new ArrayList<>());
		}
	}
	/**
	 * Update recurrence info
	 * @param taskId id of task
	 * @param recInfo recurrence info
	 * @return true if update was successful
	 */
	private synchronized boolean updateRecurrence(long taskId, TRecurrence recInfo)
	{
		// Writes the same columns as insertRecurrence, except _id, onto an existing row. It
		// returns false when the task has no RepeatInfo row, which is why updateTask checks
		// fetchRecurrence first and chooses insert or update.
		ContentValues initialValues = new ContentValues();
		initialValues.put("repeat_type", recInfo.getRecurrenceType().ordinal());
		initialValues.put("repeat_end_type", recInfo.getRangeType().ordinal());
		initialValues.put("occur_count", recInfo.getOccurrences());
		initialValues.put("end_date", recInfo.getEndDate().getTimeInMillis());
		initialValues.put("number", recInfo.getNumber());
		initialValues.put("nday", recInfo.getDay());
		initialValues.put("weekmask", recInfo.getWeekMask());
		initialValues.put("weeknumber", recInfo.getWeekNumber());
		initialValues.put("nweekday", recInfo.getWeekDay());
		initialValues.put("nmonth", recInfo.getMonth());
		initialValues.put("regenerate_number", recInfo.getRegenerateNumber());
		initialValues.put("is_regenerate", recInfo.isRegenerate() ? 1 : 0);

		return (database.update(REPEAT_INFO_TABLE, initialValues, "_id = ?", new String[] { String.valueOf(taskId) }) > 0);
	}
	/**
	 * Turn on place based reminders for the list of reminder ids
	 * @param placeIdList List of place reminder ids that will become active
	 */
	public void activatePlaceReminder(List<String> placeIdList) {
		// The ids are joined with commas straight into the SQL IN list, so each string must be a
		// plain numeric row id.
		String idList = TextUtils.join(",", placeIdList);
		String updateSql = "UPDATE " + PLACE_REMINDER_TABLE + " SET activated=1 " +
				" WHERE _id IN (" + idList + ");";
		database.execSQL(updateSql);
	}

	public long addAdditionalFieldType(AdditionalFieldType additionalType)
	{
		ContentValues values = new ContentValues();
		values.put("_id", additionalType.getId());
		values.put("global_id", additionalType.getGlobalId());
		values.put("type_name", additionalType.getTypeName());
		values.put("last_changed", System.currentTimeMillis());

		additionalType.setId(database.insert(AdditionalFieldType.class.getSimpleName(), null, values));
		return additionalType.getId();
	}

	/**
	 * Add list
	 * @param list list object
	 * @param shiftPositions check if need to change position for existing items
	 * @return added list id
	 */
	public long addList(EList list, boolean shiftPositions)
	{
		// With shiftPositions a negative index means append: it becomes count + 1 and is clamped
		// to 0..count. With 3 lists and index -1 the list gets index 3. With index 1, every list
		// at index 1 or higher moves up by one first, freeing that slot.
		if (shiftPositions)
		{
			int count = getListCount();
			int i = list.getIndex() < 0 ? count + 1 : list.getIndex();
			i = Math.min(Math.max(i, 0), count);
			list.setIndex(i);

			if (count > 0)
				database.execSQL("UPDATE " + LISTS_TABLE + " SET list_index = list_index+1 WHERE list_index >= " + i);
		}
		
		ContentValues values = new ContentValues();
		values.put("_id", list.getId());
		values.put("global_id", list.getGlobalId());
		values.put("title", list.getTitle());
		values.put("list_index", list.getIndex());
		values.put("google_id", list.getGoogleId());
		// Timestamps are written one millisecond in the past. updateList does the same.
		values.put("updated", System.currentTimeMillis() - 1);

		list.setId(database.insert(LISTS_TABLE, null, values));
		return list.getId();
	}


	/**
	 * Add task
	 * @param task task object
	 * @param shiftPositions check if need to change position for existing items
	 * @return added task id
	 */
	public long addTask(ETask task, boolean shiftPositions)
	{
		// Returns -1 without inserting anything when the task is already completed and the to-do
		// preference deletes completed tasks at once, so callers must treat -1 as "not stored".
		if (task.isCompleted() && ToDoPreferenceFragment.deleteCompletedRightNow(context))
	        	return -1;
		
		ContentValues values = new ContentValues();
		if (shiftPositions)
		{
			int count = getTaskCountInList(task.getListID());

			// A task without a position is placed right after its parent (parent position 4 gives
			// 5), or at 1 at the top of the list when it has no parent. Every task of that list at
			// that position or higher is then moved down one place to free the slot.
			if (task.getIndex() <= 0)
				if (task.getParentID() > 0)
				{
					ETask parentTask = getTask(task.getParentID());
					task.setIndex(parentTask.getIndex() + 1);
				} else task.setIndex(1);
	
			long date = System.currentTimeMillis() - 1;
			if (count > 0)
				database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position+1, position_updated=" + date + " WHERE position >= " + task.getIndex() + " AND list_id = " + task.getListID());
		}

        values.put("cloud_etag", task.getETag());
        values.put("cloud_exist", task.isRemotelyPresent());
        values.put("cloud_filename", task.getCloudFileName());
        values.put("cloud_uid", task.getUid());
        values.put("global_id", task.getGlobalId());
		// A parent id of 0 or below is stored as NULL, which is how top-level tasks are
		// recognised, for example by the "parent_id is null" tests in getPreviousTask and
		// rebuildIndexes.
		values.put("parent_id", task.getParentID() > 0 ? task.getParentID() : null);
		values.put("list_id", task.getListID());
		values.put("google_id", task.getGoogleID());
		values.put("google_pos", task.getGooglePos());
		values.put("updated", System.currentTimeMillis() - 1);
		values.put("position_updated", System.currentTimeMillis() - 1);
		values.put("title", task.getSubject());
		values.put("date_from", task.getStartTime() != null ? task.getStartTime().getTimeInMillis() : null);
		values.put("enable_start_time", task.isEnabledStartTime() ? 1 : 0);
		values.put("date_to", task.getDueTime() != null ? task.getDueTime().getTimeInMillis() : null);
		values.put("enable_due_time", task.isEnabledDueTime() ? 1 : 0);
		// Completion is stored only as 0 or 100, and queries in this class test it against 100.
		values.put("completion", task.isCompleted() ? 100 : 0);
		values.put("expanded", task.getExpanded() ? 1 : 0);
		//stored priority: -2 lowest, -1 low, 0 medium, 1 high, 2 highest, 3 unknown
		if (task.getPriority().getId() == 3) values.put("priority", -2);
		else if (task.getPriority().getId() == 4) values.put("priority", 2);
		else if (task.getPriority().getId() == 5) values.put("priority", 3);
		else values.put("priority", -(task.getPriority().getId()-1));
		values.put("notes", task.getNotes());
		values.put("recurrence_type", task.getRecurrence().getType());
		values.put("show_in_calendar", task.getShowedInCalendar() ? 1 : 0);
		values.put("position", task.getIndex());
        values.put("category_id", task.getCategory().getId());
        values.put("location", task.getLocation());
		// The new row id becomes the task's id and is the key that the reminder, place-reminder
		// and recurrence rows below are stored under.
		long id = database.insert(TASKS_TABLE, null, values);
		task.setId(id);

		for (GregorianCalendar reminder : task.getRemindersTime())
		{
			values = new ContentValues();
			values.put("eventId", id);
			values.put("reminder_time", reminder.getTimeInMillis());
			database.insert(EVENT_REMINDER_TABLE, null, values);
			// Each reminder goes into both reminder tables, so the shadow table starts with the
			// same times.
			database.insert(EVENT_SHADOW_REMINDER_TABLE, null, values);
		}

		for (PlaceReminder placeReminder : task.getPlaceReminder()) {
			values = new ContentValues();
			values.put("eventId", id);
			values.put("placeId", placeReminder.getPlaceId());
			values.put("placeName", placeReminder.getPlaceName());
			values.put("latitude", placeReminder.getLatitude());
			values.put("longitude", placeReminder.getLongitude());
			values.put("radius", placeReminder.getRadius());
			// Each place reminder gets the id of its new row written back onto the object.
			placeReminder.setId(database.insert(PLACE_REMINDER_TABLE, null, values));
		}

		// A RepeatInfo row is written only for repeating tasks; type 0 means no recurrence.
		if (task.getRecurrence().getType() != 0)
			insertRecurrence(task.getId(), task.getRecurrence());
		if (task.getShowedInCalendar())
		{
			// The task id is passed as the fallback id, although the task already carries it after
			// setId above.
			addCalendarEvent(task, id);
		}

		return id;
	}
	/**
	 * Cascade task completion change (changes cascaded from child to parent)
	 * @param taskId task id
	 */
	public synchronized void changeCompletionParentTask(long taskId)
	{
		// Walks up the tree: if the task is completed, it is set to incomplete and the same is
		// done for its parent, and so on. It stops at the first task that is not completed. An id
		// of 0 or below does nothing.
		if (taskId > 0)
		{
			long parent = 0;
			Cursor cursor = database.query(TASKS_TABLE, new String[] {"parent_id", "completion"}, "_id = ? AND deleted = ?", new String[] {String.valueOf(taskId), "0"}, null, null, null);
			// When no non-deleted row matches, parent stays 0, so the update below runs but the
			// walk goes no higher.
			if (cursor.moveToFirst()) {
				boolean completed = cursor.getInt(cursor.getColumnIndex("completion")) >= 100;
				if (completed) {
					parent = cursor.getLong(cursor.getColumnIndex("parent_id"));
				} else {
					cursor.close();
					return;
				}
			}
			cursor.close();

			ContentValues values = new ContentValues();
			values.put("updated", System.currentTimeMillis());
			// The stored value is 0, so this path only ever marks tasks incomplete.
			values.put("completion", false ? 100 : 0);
			database.update(TASKS_TABLE, values,	"_id = ?", new String[] {String.valueOf(taskId)});
			updateCalendarCompletion(taskId, false);

			if (parent > 0) {
				changeCompletionParentTask(parent);
			}
		}
	}

	/**
	 * Cascade task completion change (changes cascaded from parent to child)
	 * @param taskId task id
	 * @param completed completion state
	 */
	public synchronized void changeCompletionTaskWithChildren(long taskId, boolean completed) {
		// Sets the completion of a task and then of every task below it, depth first. The update
		// skips rows marked deleted, but children are found by parent_id alone, so the
		// grandchildren of a deleted child are still visited.
		ContentValues values = new ContentValues();
		values.put("updated", System.currentTimeMillis());
		values.put("completion", completed ? 100 : 0);
		database.update(TASKS_TABLE, values,	"_id = ? AND deleted = ?", new String[] {String.valueOf(taskId), "0"});
		updateCalendarCompletion(taskId, completed);

		// When completing and the preference removes completed tasks at once, the task is marked
		// deleted. Its children are still visited below and get the same treatment.
		if (completed && ToDoPreferenceFragment.deleteCompletedRightNow(context)) {
			this.deleteTask(taskId, false);
		}

		Cursor cursor = database.query(TASKS_TABLE, new String[] { "_id" }, "parent_id = ?", new String[] { String.valueOf(taskId) }, null, null, null);

		while (cursor.moveToNext()) {
			changeCompletionTaskWithChildren(cursor.getLong(cursor.getColumnIndex("_id")), completed);
		}

		cursor.close();
	}
	/**
	 * Count of child tasks
	 * @param taskId task id
	 * @return count of child tasks
	 */
	public int childrenCount(long taskId)
	{
		// Counts every row whose parent_id is this task, including rows marked deleted.
		// hasCompletedChildren compares this total with a count of incomplete children.
		Cursor cursor = database.query(true, TASKS_TABLE, new String[] { "_id" }, "parent_id = ?", new String[] { String.valueOf(taskId) }, null, null, null, null);
		int result = cursor.getCount();
		cursor.close();
		return result;
	}
	
	/**
	 * Clear deleted lists
	 */
	public void clearDeletedLists()
	{
		// Physically removes lists that were only marked deleted (deleted != 0).
		database.delete(LISTS_TABLE, "deleted != ?", new String[] { "0" });
	}
	
	/**
	 * Clear deleted tasks
	 */
	public void clearDeletedTasks()
	{
		// Physically removes tasks that were only marked deleted.
		database.delete(TASKS_TABLE, "deleted != ?", new String[] { "0" });
	}
	/**
	 * Clear google id for lists
	 */
	public synchronized void clearListsGoogleId()
	{
		ContentValues values = new ContentValues();
		values.put("google_id", (String) null);
		database.update(LISTS_TABLE, values, null, null);
	}

	public void clearRemotelyPresent() {
		// Clears the remote-presence flag on every task. setPresentRemotely sets it again per
		// task, and deleteNotPresentRemotely then removes default-list tasks whose flag is still 0
		// and that have a cloud uid.
		ContentValues values = new ContentValues();
		values.put("cloud_exist", 0);
		database.update(TASKS_TABLE, values, null, null);
	}

	/**
	 * Clear google id for tasks
	 */
	public synchronized void clearTasksGoogleId()
	{
		ContentValues values = new ContentValues();
		values.put("google_id", (String) null);
		database.update(TASKS_TABLE, values, null, null);
	}

	/**
	 * Clear expanded flag of all tasks
	 */
	public void collapseAll()
	{
		database.execSQL("UPDATE " + TASKS_TABLE + " SET expanded=0");
	}
	/**
	 * Clear expanded flag of all tasks in list
	 * @param listId list id
	 */
	public void collapseAll(long listId)
	{
		database.execSQL("UPDATE " + TASKS_TABLE + " SET expanded=0 " + " WHERE list_id=" +String.valueOf(listId));
	}
	/**
	 * Create next repetition task from series
	 * @param todo task object of series
	 * @return the new task, or null when none is created
	 */
	public ETask createNextTaskFromSeries(ETask todo)
	{
		// Builds and stores the next task of a repeating series, returning it, or null when the
		// series has no next occurrence, when the copy has neither a start nor a due date, or when
		// the insert fails. Regenerating series count from now; the others count from the
		// recurrence start date.
		GregorianCalendar compareCal;
		if (todo.getRecurrence().isRegenerate())
			compareCal = new GregorianCalendar();
		else
			compareCal = (GregorianCalendar) todo.getRecurrence().getStartDate().clone();
		
		GregorianCalendar endCal = (GregorianCalendar) todo.getRecurrence().getEndDate().clone();
		if (todo.getRecurrence().hasNext(compareCal, endCal))
		{
			// The copy is a new task: fresh global id, no Google id or position, and not
			// completed, so addTask will not skip it because of the delete-completed preference.
			ETask newTodo = ETask.copy(todo);
			newTodo.generateNewGlobalId();
			newTodo.setGoogleId(null);
			newTodo.setGooglePos(null);
			newTodo.setCompleted(false);
			if (newTodo.getRecurrence().isRegenerate())
			{
				// For a regenerating series the base is the later of now and compareCal, keeping
				// the old start's hour and minute with seconds and milliseconds zeroed. It is then
				// passed to TRecurrence.incrementDate, so the new date follows from the completion
				// moment rather than from the old date.
				if (newTodo.getStartTime() != null) {
					GregorianCalendar gc = new GregorianCalendar();
					if (gc.getTimeInMillis() < compareCal.getTimeInMillis())
						gc.setTimeInMillis(compareCal.getTimeInMillis());
					
					gc.set(Calendar.HOUR_OF_DAY, newTodo.getStartTime().get(Calendar.HOUR_OF_DAY));
					gc.set(Calendar.MINUTE, newTodo.getStartTime().get(Calendar.MINUTE));
					gc.set(Calendar.SECOND, 0);
					gc.set(Calendar.MILLISECOND, 0);
					GregorianCalendar uncalc = (GregorianCalendar) gc.clone();
					newTodo.setStartTime(TRecurrence.incrementDate(uncalc, newTodo.getRecurrence()));
				}
				if (newTodo.getDueTime() != null) {
					GregorianCalendar gc = new GregorianCalendar();
					if (gc.getTimeInMillis() < compareCal.getTimeInMillis())
						gc.setTimeInMillis(compareCal.getTimeInMillis());
					
					gc.set(Calendar.HOUR_OF_DAY, newTodo.getDueTime().get(Calendar.HOUR_OF_DAY));
					gc.set(Calendar.MINUTE, newTodo.getDueTime().get(Calendar.MINUTE));
					gc.set(Calendar.SECOND, 0);
					gc.set(Calendar.MILLISECOND, 0);
					newTodo.setDueTime(TRecurrence.incrementDate(gc, newTodo.getRecurrence()));
				}
			} else {
				// A fixed-schedule series moves each existing date forward by one recurrence step
				// from its old value.
				if (newTodo.getStartTime() != null) {
					newTodo.setStartTime(TRecurrence.incrementDate(newTodo.getStartTime(), newTodo.getRecurrence()));
				}
				if (newTodo.getDueTime() != null) {
					newTodo.setDueTime(TRecurrence.incrementDate(newTodo.getDueTime(), newTodo.getRecurrence()));
				}
			}

			List<GregorianCalendar> remindersNewTask = new ArrayList<GregorianCalendar>();
			// Reminder times come from the shadow table, which holds the times last saved with the
			// task rather than any later change made through updateReminder.
			Cursor cursor = database.query(EVENT_SHADOW_REMINDER_TABLE, new String[] {"reminder_time"}, "eventId=" + todo.getId(),  null, null, null, null);
			try
			{
				if (cursor.moveToFirst())
				{
					int index =cursor.getColumnIndex("reminder_time");
					do
					{
						GregorianCalendar reminderTime = new GregorianCalendar();
						reminderTime.setTimeInMillis(cursor.getLong(index));
						remindersNewTask.add(reminderTime);

					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}

			newTodo.setRemindersTime(remindersNewTask);

			// Place reminders are copied with their old ids, and addTask inserts new rows for them
			// and writes the new ids back.
			Cursor placeCursor = database.query(PLACE_REMINDER_TABLE, null, "eventId=" + todo.getId(), null, null, null, null);
			ArrayList<PlaceReminder> placeRemindersList = new ArrayList<>(placeCursor.getCount());
			try{
				if (placeCursor.moveToFirst())
					do{
						placeRemindersList.add(providePlaceReminder(placeCursor));
					}while (placeCursor.moveToNext());
			} finally {
				placeCursor.close();
			}
			newTodo.setPlaceReminder(placeRemindersList);
			DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
			TagRepository tagRepo = dbHelper.getTagRepository();
			// Tags are read from the old task here and are linked to the new task after the insert
			// below.
			newTodo.setTagList(tagRepo.getTagByRefObjectId(todo.getId(), 1));

			// Each copied reminder is moved forward with incrementDate's three-argument form,
			// which takes true as its last argument.
			for (int i=0; i<newTodo.getRemindersTime().size(); i++) {
				GregorianCalendar reminderTime = newTodo.getRemindersTime().get(i);
				reminderTime = TRecurrence.incrementDate(reminderTime, newTodo.getRecurrence(), true);
				newTodo.getRemindersTime().set(i, reminderTime);
			}

			// The recurrence's start time follows the new start, or the due time when there is no
			// start. With neither, the method returns null before anything is inserted.
			if (newTodo.getStartTime() != null)
				newTodo.getRecurrence().setStartTime(newTodo.getStartTime());
			else if (newTodo.getDueTime() != null)
				newTodo.getRecurrence().setStartTime(newTodo.getDueTime());
			else return null;

			// A fixed series updates its occurrence count through updateOccurrences. A
			// regenerating series that ends after a number of occurrences simply loses one, so a
			// count of 5 becomes 4.
			if (!newTodo.getRecurrence().isRegenerate())
				newTodo.getRecurrence().updateOccurrences();
			else if (newTodo.getRecurrence().getRangeType() == TRecurrence.RangeType.RANGE_OCCURRENCE)
				newTodo.getRecurrence().setOccurrences(newTodo.getRecurrence().getOccurrences() - 1);

			// addTask is called with shiftPositions true, so the new task takes a slot at its
			// index and pushes later tasks of the list down.
			if (addTask(newTodo, true) > 0)
			{
				SQLiteRepository<AttachmentRef> attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();
				ContentValues contentValues = new ContentValues();
				contentValues.put("objectGlobalId", newTodo.getGlobalId());
				// Attachment references are moved from the old task to the new one by global id
				// rather than copied. removeNextTaskFromSeries moves them back.
				attachmentRefRepository.update(contentValues, new AttachmentRefByObjectGlobalId(todo.getGlobalId()));

				// The additional fields are stored again as new rows. Their ids are cleared and
				// new global ids generated first, because global_id is UNIQUE in that table and
				// insertOrThrow would fail on a repeated value.
				for (AdditionalField additionalField : newTodo.getAdditionalFields()) {
					additionalField.setId(null);
					additionalField.generateNewGlobalId();
				}
				updateTaskAdditionalField(newTodo);

				List<TagRef> newTagRefs = new ArrayList<>();
				for (Tag tag : newTodo.getTagList()) {
					// Each tag is looked up by value. A missing tag is stored first so that it has
					// an id, and in both cases a TagRef with module 1 links the tag to the new
					// task.
					Tag newTag = tagRepo.getFirst(new TagByValue(tag.getValue()));
					if (newTag == null) {
						tagRepo.put(tag);
						newTagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(), newTodo.getId(), newTodo.getGlobalId(), 1));
					} else {
						newTagRefs.add(new TagRef(null, newTag.getId(), newTag.getGlobalId(), newTodo.getId(), newTodo.getGlobalId(), 1));
					}
				}
				tagRepo.updateObjectRef(newTodo, 1, newTagRefs);
				return newTodo;
			}
		}
		return null;
	}

	/**
	 * Undoes createNextTaskFromSeries: the attachments go back to the series task and the next
	 * task is deleted.
	 * @param todo task object of series
	 * @param nextTodo the task that createNextTaskFromSeries returned
	 */
	public void removeNextTaskFromSeries(ETask todo, ETask nextTodo)
	{
		// The attachment references are moved back before deleteTask runs, because deleteTask
		// deletes every attachment referenced by the deleted task's global id.
		ContentValues contentValues = new ContentValues();
		contentValues.put("objectGlobalId", todo.getGlobalId());
		DBEpimHelper.getInstance(context).getAttachmentRefRepository().update(contentValues, new AttachmentRefByObjectGlobalId(nextTodo.getGlobalId()));
		deleteTask(nextTodo.getId(), false);
	}

	/**
	 * turn off all place based reminder
	 */
	public void deactivateAllPlaceReminder() {
		// Clears the activated flag on every place reminder at once.
		String updateSql = "UPDATE " + PLACE_REMINDER_TABLE + " SET activated=0;";

		database.execSQL(updateSql);
	}

	/**
	 * turn off place based reminder for the task id
	 * @param id Task id
	 */
	public void deactivatePlaceReminder(long id) {
		// Clears the activated flag on the place reminders of one task.
		String updateSql = "UPDATE " + PLACE_REMINDER_TABLE + " SET activated=0 " +
				" WHERE eventId=" + String.valueOf(id) + ";";

		database.execSQL(updateSql);
	}

	/**
	 * delete active place based reminder for the task id
	 * @param id Task id
	 */
	public void deleteActiveReminder(long id) {
		// Deletes only the activated place reminders of the task; inactive ones stay.
		String where = "eventId=" + String.valueOf(id) + " AND activated=1";
		database.delete(PLACE_REMINDER_TABLE, where, null);
	}
	/**
	 * Delete additional field type
	 * @param id ID of additional field type
	 * @return number of deleted types
	 */
	public int deleteAdditionalFieldType(long id)
	{

		// Field values of the type are deleted before the type row, so no value keeps pointing at
		// a missing type. Only the number of type rows deleted is returned.
		database.delete(AdditionalField.class.getSimpleName(), "id_type=" + String.valueOf(id) ,null);

		return database.delete(AdditionalFieldType.class.getSimpleName(), "_id=" + String.valueOf(id) ,null);
	}

	/**
	 * delete all active place based reminders
	 */
	public void deleteAllActiveReminder() {
		// Deletes every activated place reminder of every task.
		database.delete(PLACE_REMINDER_TABLE, "activated=1", null);
	}

	/**
	 * Delete completed tasks
	 * @param physically delete tasks from database or just mark as deleted
	 * @return true if any task was deleted
	 */
	public boolean deleteCompletedTasks(boolean physically)
	{
		// Selects every task with completion 100, including rows already marked deleted. Each one
		// loses its recurrence, calendar entry and to-do tag links, and the tasks after it in its
		// list move up one place. Then all completed rows are deleted or marked deleted.
		// Reminders, attachments and contact links are not removed here.
		Cursor cursor = database.query(TASKS_TABLE, new String[] { "_id", "position", "list_id" }, "completion = ?", new String[] { "100" }, null, null, null);
		long date = System.currentTimeMillis();
		
		if (cursor.moveToFirst())
		{
			int columnId = cursor.getColumnIndex("_id");
			int columnPosition = cursor.getColumnIndex("position");
			int columnListId = cursor.getColumnIndex("list_id");
			
            DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
            TagRepository tagRep = dbHelper.getTagRepository();
            do
			{
				long taskId = cursor.getLong(columnId);
				clearRecurrence(taskId);
				deleteCalendarTask(taskId);
				// Each decrement uses the position read from the cursor at query time, with the
				// list taken from the same row.
				tagRep.deleteObjectRef(taskId, 1 ); // 1 type for ToDoObject
				database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position-1, position_updated = " + (date - 1) + "  WHERE position > " + cursor.getInt(columnPosition) + " AND list_id = " + cursor.getLong(columnListId));
			} while (cursor.moveToNext());
			cursor.close();
			
			// physically true removes the rows. False sets deleted = 1 and stamps updated so the
			// change is dated.
			if (physically)
			{
				return database.delete(TASKS_TABLE, "completion = ?", new String[] 
					{ 
						"100"
					}) > 0;
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("deleted", 1);
				values.put("updated", System.currentTimeMillis());
				return database.update(TASKS_TABLE, values, "completion = ?", new String[] 
				{ 
					"100" 
				}) > 0;
			}
		} else cursor.close();
		
		return false;
	}
	/**
	 * Delete completed tasks in list
	 * @param listId list id
	 * @param physically delete tasks from database or just mark as deleted
	 * @return true if any task was deleted
	 */
	public boolean deleteCompletedTasksFromList(long listId, boolean physically)
	{
		// Same steps as deleteCompletedTasks, limited to one list, so tasks only move up inside
		// that list.
		Cursor cursor = database.query(TASKS_TABLE, new String[] 
		{
			"_id", "position"		
		}, "list_id = ? AND completion = ?" , new String[] { String.valueOf(listId), "100" }, null, null, null);
		long date = System.currentTimeMillis();

		if (cursor.moveToFirst())
		{
			int columnId = cursor.getColumnIndex("_id");
			int columnPosition = cursor.getColumnIndex("position");
			DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
			TagRepository tagRep = dbHelper.getTagRepository();

			do
			{
				long taskId = cursor.getLong(columnId);
				clearRecurrence(taskId);
				deleteCalendarTask(taskId);
				tagRep.deleteObjectRef(taskId, 1);
				database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position-1, position_updated = " + (date - 1) + "  WHERE position > " + cursor.getInt(columnPosition) + " AND list_id = " + listId);
			} while (cursor.moveToNext());
			cursor.close();
			
			if (physically) 
			{
				return database.delete(TASKS_TABLE, "list_id = ? AND completion = ?", new String[] 
					{
	                    String.valueOf(listId), 
						"100"
					}) > 0;
			} 
			else 
			{
				ContentValues values = new ContentValues();
				values.put("deleted", 1);
				values.put("updated", new Date().getTime());
				return database.update(TASKS_TABLE, values, "list_id = ? AND completion = ?", new String[] 
				{ 
						String.valueOf(listId),
						"100"
				}) > 0;
			}
		} else cursor.close();
		
		return false;
	}
	/**
	 * Delete list and all containing tasks
	 * @param listId list id
	 * @param shiftPositions check if need to change position for existing lists
	 * @param physically delete list from database or just mark as deleted
	 * @return true if list was deleted
	 */
	public boolean deleteList(long listId, boolean shiftPositions, boolean physically)
	{
		// Removes the calendar entries of the list's calendar-visible tasks first, before the list
		// is checked. When shiftPositions is set and the list is missing or already deleted, it
		// returns false with only those entries removed.
		Cursor cursor = database.query(TASKS_TABLE, new String[] { "_id" }, "show_in_calendar = ? AND list_id = ?", new String[] { "1", String.valueOf(listId) }, null, null, null);
		
		if (cursor.moveToFirst())
		{
			int columnId = cursor.getColumnIndex("_id");
			
			do
			{
				long taskId = cursor.getLong(columnId);
				deleteCalendarTask(taskId);
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		if (shiftPositions) 
		{
			EList mList = getList(listId);
			if (mList == null)		
				return false;
			
			// Lists after the removed one move up only when more than one list exists.
			if (getListCount() > 1)
				database.execSQL("UPDATE " + LISTS_TABLE + " SET list_index = list_index-1 WHERE list_index > " + mList.getIndex());
		}

		cursor = database.query(TASKS_TABLE, new String[]{"_id", "cloud_filename", "cloud_etag", "cloud_uid"}, "list_id=" + String.valueOf( listId ), new String[]{}, null, null, null );
		String deletes= "";
		int taskIdIndex = cursor.getColumnIndex("_id");
		int cloudNameIndex = cursor.getColumnIndex("cloud_filename");
		int cloudEtagIndex = cursor.getColumnIndex("cloud_etag");
		int cloudUidIndex = cursor.getColumnIndex("cloud_uid");
		// Builds the comma list of task ids for the RepeatInfo delete and records one deleted
		// cloud file per task, with type 2 as in deleteTask. The last id, or the id at which the
		// counter reaches MAX_BATCH_SIZE, is appended without a trailing comma and ends the loop.
		int size = cursor.getCount();

		if ( cursor.moveToFirst() )
		{
			int count = 0;
			do
			{
				DeletedCloudFile deletedCloudFile = new DeletedCloudFile( null, cursor.getString( cloudNameIndex ), cursor.getString( cloudEtagIndex ), cursor.getString( cloudUidIndex ), 2 );
				deletedCloudFileRepository.put( deletedCloudFile );
				long id = cursor.getLong( taskIdIndex );
				if( ( count >= size - 1 ) || ( count >= MAX_BATCH_SIZE ) )
				{
					deletes += id;
					break;
				}
				deletes += id  + ", ";
				++count;
			} while ( cursor.moveToNext() );
		}
		cursor.close();

		database.delete( REPEAT_INFO_TABLE, "_id IN (" + deletes + ")", null );
		// The list's tasks are always removed from the table here, whatever physically says. Only
		// the list row itself follows that flag.
		database.delete(TASKS_TABLE, "list_id = ?", new String[] { String.valueOf(listId) });

	    boolean result;
	    if (physically) 
	    {
	    	result = database.delete(LISTS_TABLE, "_id = ?", new String[] 
	    	{ 
	    		String.valueOf(listId) 
	    	}) > 0;
	    } 
	    else 
	    {
			ContentValues values = new ContentValues();
			values.put("deleted", 1);
			values.put("updated", System.currentTimeMillis());
			result = database.update(LISTS_TABLE, values, "_id = ?", new String[] 
			{ 
				String.valueOf(listId) 
			}) > 0;
		}

	    // A database must keep at least one list. When none is left, a new default list is
	    // inserted with the same SQL as setDefaultData: localized title, default_list = 1,
	    // list_index 0 and a random global id.
	    if (getAllLists().size() == 0)
	    {
            // add new default list
            SecureRandom random = new SecureRandom();
            database.execSQL("INSERT INTO Lists (title, default_list, updated, list_index, global_id) VALUES (\"" + context.getString(R.string.todo) + "\", 1, " + System.currentTimeMillis() + ", 0, " + EPIMGlobalObject.generateGlobalId(random) + ");");
	    }

	    return result;
	}
	/**
	 * Delete not present remotely tasks
	 */
	public synchronized void deleteNotPresentRemotely()
	{
		// The default list is the one with global id 1. If it is missing, -1 is used, which
		// matches no task. Only default-list tasks with cloud_exist = 0 are physically deleted.
		EPIMBaseObject defaultList = getListByGlobalId(1L);
		long defaultListID = -1;
		if(defaultList != null)
			defaultListID = defaultList.getId();
		// The second argument is bound as the text "null". A SQL NULL cloud_uid makes <> yield
		// NULL, so tasks without a cloud uid are never selected.
		Cursor cursor = database.query(TASKS_TABLE, new String[]{"_id"}, "cloud_exist = ? AND cloud_uid <> ? AND list_id = ?", new String[]{"0", "null", String.valueOf(defaultListID)}, null, null, null);
		try {
			if (cursor.moveToFirst())
			{
				// All deletions run in one transaction. An exception ends it without
				// setTransactionSuccessful, so every deletion made in this pass is rolled back.
				database.beginTransaction();
				try
				{
					int iId = cursor.getColumnIndex("_id");
					do
					{
						deleteTask(cursor.getLong(iId), true);
					}
					while (cursor.moveToNext());
					database.setTransactionSuccessful();
				}
				finally
				{
					database.endTransaction();
				}
			}
		}  finally {
			cursor.close();
		}
	}
	/**
	 * Delete place-based reminder
	 *
	 * @param placeReminder place-based reminder
	 */
	public void deletePlaceReminder(PlaceReminder placeReminder)
	{
		database.delete(PLACE_REMINDER_TABLE, "_id=" + placeReminder.getId(), null);
	}

	/**
	 * delete task
	 * @param taskId task id
	 * @param physically delete task from database or just mark as deleted
	 * @return true if task successfully deleted
	 */
	public synchronized boolean deleteTask(long taskId, boolean physically)
	{
		// The calendar entry and recurrence are cleared before the task is read. getTask skips
		// rows already marked deleted, so for such a task the position, cloud-file, attachment and
		// contact steps below are skipped and only the reminders, tags and final row change apply.
		deleteCalendarTask(taskId);
		
		clearRecurrence(taskId);

		ETask task = getTask(taskId);
		
		// The count still includes this task, so more than one means other tasks exist. The tasks
		// after it move up only when no other task shares its position, otherwise the gap is still
		// filled.
		if (task != null && getTaskCountInList(task.getListID()) > 1)
		{
			long date = System.currentTimeMillis() - 1;
			Cursor cursor = database.query(TASKS_TABLE, null, "list_id=" + task.getListID() + " AND position = " + task.getIndex(), null, null, null, null);
			if (cursor.getCount() == 1)
			{
				database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position-1, position_updated=" + Long.toString(date) + " WHERE position > " + task.getIndex() + " AND list_id = " + task.getListID());
			}
			cursor.close();
		}
		
		// All three reminder tables and the to-do tag links (module 1) are cleared for the task
		// id.
		deleteTaskReminders(taskId);
        DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
        TagRepository rep = dbHelper.getTagRepository();
        rep.deleteObjectRef(taskId, 1);

		if ( task != null )
		{
			SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository = DBEpimHelper.getInstance( context ).getDeletedCloudFileRepository();
			// The task's cloud file is recorded as deleted with type 2, and each attachment below
			// with type 7 under its attachment global id.
			DeletedCloudFile deletedCloudFile = new DeletedCloudFile( null, task.getCloudFileName(), task.getETag(), task.getUid(), 2 );
			deletedCloudFileRepository.put( deletedCloudFile );

			AttachmentRepository<Attachment> attachmentRepository = DBEpimHelper.getInstance(context).getAttachmentRepository();
			SQLiteRepository<AttachmentRef> attachmentRefRepository = DBEpimHelper.getInstance(context).getAttachmentRefRepository();

			List<AttachmentRef> taskAttachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(task.getGlobalId()));

			List<Long> ids = new ArrayList<>(taskAttachmentRefs.size());
			for (AttachmentRef taskAttachmentRef : taskAttachmentRefs) {
				ids.add(taskAttachmentRef.getAttachmentId());
				deletedCloudFile = new DeletedCloudFile(null, null, null, String.valueOf(taskAttachmentRef.getAttachmentGlobalId()), 7);
				deletedCloudFileRepository.put(deletedCloudFile);
			}

			// Attachments are deleted by attachment id, collected from the references that point
			// at this task's global id.
			attachmentRepository.delete(ids);

			DBContactsHelper.getInstance(context).getContactRefRepository().delete(new ContactRefByTaskId(task.getId()));
		}

		// The physical delete returns whether a row went. Otherwise the row is kept with deleted =
		// 1 and a fresh updated time.
		if (physically)
			return database.delete(TASKS_TABLE, "_id = ?", new String[] 
				{ 
					String.valueOf(taskId) 
				}) > 0;
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		values.put("updated", new Date().getTime());
		return database.update(TASKS_TABLE, values, "_id = " + String.valueOf(taskId), null) > 0;
	}

	public synchronized void deleteTaskAdditionalField(ETask task)
	{
		// Removes every additional field value of the task. updateTaskAdditionalField starts with
		// the same delete before reinserting.
		database.delete(AdditionalField.class.getSimpleName(), "id_todo=" + task.getId(),null);

	}

	/**
	 * Delete tasks by category
	 *
	 * @param categoryId category id
	 * @param physically delete tasks from database or just mark as deleted
	 */
	public synchronized void deleteTaskByCategoryId(long categoryId, boolean physically)
	{
		// Matches every task in the category, including rows already marked deleted, and passes
		// each one through deleteTask so positions, reminders, tags and attachments are cleared
		// too.
		Cursor cursor = database.query(TASKS_TABLE, new String[]{"_id"}, "category_id=" + String.valueOf
				(categoryId), null, null, null, null);
		try
		{
			if (cursor.moveToFirst())
			{
				int iId = cursor.getColumnIndex("_id");
				do
				{
					deleteTask(cursor.getLong(iId), physically);
				}
				while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * delete all reminders of task
	 * @param taskId task id
	 */
	public synchronized void deleteTaskReminders(long taskId)
	{
		// Clears the timed reminders, their shadow copies and the place reminders of one task.
		database.delete(EVENT_REMINDER_TABLE, "eventId=" + String.valueOf(taskId), null);
		database.delete(EVENT_SHADOW_REMINDER_TABLE, "eventId=" + String.valueOf(taskId), null);
		database.delete(PLACE_REMINDER_TABLE, "eventId=" + String.valueOf(taskId), null);
	}
	/**
	 * Delete task and all it children
	 * @param taskId task id
	 * @param physically delete tasks and children from database or just mark as deleted
	 * @return true if task successfully deleted
	 */
	public synchronized boolean deleteTaskWithChildren(long taskId, boolean physically)
	{
		// Deletes the task and then every task whose parent_id points at it, recursively. Children
		// are still found after the parent is deleted because their parent_id is unchanged. The
		// result is true when any delete in the subtree reported a change.
		deleteCalendarTask(taskId);
		boolean result = deleteTask(taskId, physically);
		Cursor cursor = database.query(TASKS_TABLE, new String[] { "_id" }, "parent_id = ?", new String[] { taskId + "" }, null, null, null);
		
		if (cursor.moveToFirst())
		{
			do
			{
				if (deleteTaskWithChildren(cursor.getLong(cursor.getColumnIndex("_id")), physically) || result)
					result = true;
				else result = false;
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}
	/**
	 * Delete task and all it children in recursive manner
	 * @param todo task object
	 * @param physically delete tasks and children from database or just mark as deleted
	 * @return true if task successfully deleted
	 */
	public synchronized boolean deleteTaskWithChildren(ETask todo, boolean physically)
	{
		// Same as the id-based version, but it walks the in-memory getChildren() tree, so children
		// missing from that tree are left alone.
		if (todo.getShowedInCalendar())
			deleteCalendarTask(todo.getId());
		boolean result = deleteTask(todo.getId(), physically);
		
		if (todo.getChildren() != null && todo.getChildren().size() > 0)
		{
			List<ETask> list = todo.getChildren();
			for (int i = 0; i < list.size(); i++)
				if (deleteTaskWithChildren(list.get(i), physically) || result)
					result = true;
				else result = false;
		}

		return result;
	}
	/**
	 * Delete task and all it children, only marking them as deleted
	 * @param taskId task id
	 * @return true if task successfully deleted
	 */
	public synchronized boolean deleteTaskWithChildrenCalendarSync(long taskId)
	{
		// Deletes the subtree found by parent_id, always only marking rows as deleted, and returns
		// true when any delete in the subtree reported a change.
		boolean result = deleteTask(taskId, false);
		Cursor cursor = database.query(TASKS_TABLE, new String[] { "_id" }, "parent_id = ?", new String[] { taskId + "" }, null, null, null);
		
		if (cursor.moveToFirst())
		{
			do
			{
				if (deleteTaskWithChildrenCalendarSync(cursor.getLong(cursor.getColumnIndex("_id"))) || result)
					result = true;
				else result = false;
			} while (cursor.moveToNext());
		}
		cursor.close();

		return result;
	}
	/**
	 * Check if exist any reminders for task (and its children)
	 * @param taskId task id
	 * @return true if exist reminders
	 */
	public boolean existingTaskOrChildrenReminder(long taskId)
	{
		// True when the task has a row in event_reminder. Otherwise each non-deleted child is
		// checked the same way, stopping at the first hit. The task itself is checked whatever its
		// deleted flag.
		boolean result;
		Cursor cursor = database.query(EVENT_REMINDER_TABLE, null, "eventId=" + String.valueOf(taskId), null, null, null, null);
		cursor.moveToFirst();
		result = cursor.getCount() > 0;
		
		if (!result)
		{
			Cursor childrenCursor = database.query(TASKS_TABLE, new String[] { "_id" }, "parent_id = ? AND deleted = ?", new String[] { taskId + "", "0" }, null, null, null);
			
			while (childrenCursor.moveToNext())
			{
				if (existingTaskOrChildrenReminder(childrenCursor.getLong(childrenCursor.getColumnIndex("_id"))))
				{
					result = true;
					break;
				}
			}
			childrenCursor.close();
		}
		
		cursor.close();
		
		return result;
	}

	/**
	 * Set expanded flag to all tasks
	 */
	public void expandAll()
	{
		// Sets the expanded flag on every task of every list.
		database.execSQL("UPDATE " + TASKS_TABLE + " SET expanded=1");
	}
	/**
	 * Set expanded flag to all tasks in list
	 * @param listId list id
	 */
	public void expandAll(long listId)
	{
		database.execSQL("UPDATE " + TASKS_TABLE + " SET expanded=1 " + " WHERE list_id=" + String.valueOf(listId));
	}
	/**
	 * Invert widget expand state of task
	 * @param taskId task id
	 */
	public synchronized void expandCollapseWidget(long taskId)
	{
		// abs(widget_expanded - 1) flips the flag: 1 gives 0 and 0 gives 1.
		database.execSQL("UPDATE " + TASKS_TABLE + " SET widget_expanded=abs(widget_expanded - 1) WHERE " + "_id=" + String.valueOf(taskId));
	}
	
	/**
	 * Fetch all tasks lists
	 * @return cursor for tasks lists
	 */
	public Cursor fetchAllTaskLists()
	{
		// Non-deleted lists by index, then default list first, then title. The caller owns the
		// cursor and must close it.
		return database.query(LISTS_TABLE, null, "deleted= 0", null, null, null, "list_index ASC, default_list DESC, UPPER(title) ASC");
	}
	/**
	 * Fetch all tasks in list
	 * @param listId list id
	 * @param sortIndex sort index
	 * @return cursor for all tasks in list
	 */
	public Cursor fetchAllTasks(long listId, int sortIndex)
	{
		// Returns all columns of the list's non-deleted tasks in the chosen sort order. The caller
		// must close the cursor.
		return database.query(TASKS_TABLE, null, "list_id=" + listId + " AND deleted=0", null, null, null, getSortOrder(sortIndex));
	}

	/**
	 * Fetch deleted task lists
	 * @return cursor for deleted task lists
	 */
	public Cursor fetchDeletedTaskLists()
	{
		// Lists marked deleted, in the same order as fetchAllTaskLists.
		return database.query(LISTS_TABLE, null, "deleted=1", null, null, null, "list_index ASC, default_list DESC, UPPER(title) ASC");
	}
	/**
	 * Fetch deleted tasks in list
	 * @param listId list id
	 * @return cursor for deleted tasks in list
	 */
	public Cursor fetchDeletedTasks(long listId)
	{
		return database.query(TASKS_TABLE, null, "list_id=" + listId + " AND deleted=1", null, null, null, "UPPER(title) ASC");
	}

	/**
	 * Fetch recurrence info for task
	 * @param taskId task id
	 * @return recurrence info
	 */
	public Cursor fetchRecurrence(long taskId)
	{
		// The cursor is already on its first row, so callers read columns without moving it. Its
		// count is 0 when the task has no recurrence row, and the caller must close it.
		Cursor cursor = database.query(true, REPEAT_INFO_TABLE, null, "_id = ?", new String[] { String.valueOf(taskId) }, null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}
	/**
	 * get active place based reminder
	 * @param showDoneTaskReminder flag show done task active reminder
	 * @return cursor with active reminder
	 */
	public Cursor getActivePlaceReminder(boolean showDoneTaskReminder) {
		// With showDoneTaskReminder false, only reminders of tasks whose completion is below 100
		// are returned. The most recently activated reminders come first, ties broken by _id. The
		// caller must close the cursor.
		String selection;
		if (showDoneTaskReminder) {
			selection = "activated=1";
		} else {
			selection = "activated=1"
					+ " AND eventId IN (SELECT _id FROM " + TASKS_TABLE + " WHERE completion < 100)";
		}
		return database.query(PLACE_REMINDER_TABLE,
				null,
				selection,
				new String[0],
				null, null,
				"activated_time DESC ,_id");
	}

	/**
	 * Returns the first value stored for the task and field type, or null when there is none.
	 */
	public AdditionalField getAdditionalField(long idTodo, long idType) {
		Cursor cursor = database.query(AdditionalField.class.getSimpleName(), null, "id_todo=" + String.valueOf(idTodo) + " AND id_type=" + String.valueOf(idType),null, null,null, null);
		try
		{
			int id = cursor.getColumnIndex("_id");
			int globalId = cursor.getColumnIndex("global_id");
			int value = cursor.getColumnIndex("value");

			if(cursor.moveToFirst())
			{
				return new AdditionalField(cursor.getLong(id), cursor.getLong(globalId), idTodo, idType, cursor.getString(value));
			}
		}
		finally
		{
			cursor.close();
		}
		return null;
	}

	/**
	 * All additional field values of one task. The list is empty, not null, when it has none.
	 */
	public List<AdditionalField> getAdditionalField(long idTodo) {
		Cursor cursor = database.query(AdditionalField.class.getSimpleName(), null, "id_todo=" + String.valueOf(idTodo),null, null,null, null);
		List<AdditionalField> fieldsList = new ArrayList<>(cursor.getCount());
		try
		{


			int id = cursor.getColumnIndex("_id");
			int globalId = cursor.getColumnIndex("global_id");
			int todo = cursor.getColumnIndex("id_todo");
			int type = cursor.getColumnIndex("id_type");
            int value = cursor.getColumnIndex("value");


			if(cursor.moveToFirst())
			{
				do {
					AdditionalField additionalField = new AdditionalField(cursor.getLong(id), cursor.getLong(globalId), cursor.getLong(todo), cursor.getLong(type), cursor.getString(value));
                    fieldsList.add(additionalField);
				}while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		return fieldsList;
	}

	/**
	 * The type with that row id, or null.
	 */
	public AdditionalFieldType getAdditionalType(Long id) {

		Cursor cursor = database.query(AdditionalFieldType.class.getSimpleName(), null, "_id="+id ,null, null,null, null);

		try
		{

			if(cursor.moveToFirst())
			{

				return provideAdditionalFieldType(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
		return null;
	}

	/**
	 * The type with that global id, or null.
	 */
	public AdditionalFieldType getAdditionalTypeByGlobalId(Long globalId) {
		Cursor cursor = database.query(AdditionalFieldType.class.getSimpleName(), null, "global_id="+globalId ,null, null,null, null);
		try
		{

			if(cursor.moveToFirst())
			{
				return provideAdditionalFieldType(cursor);
			}
		}
		finally
		{
			cursor.close();
		}
		return null;
	}

	/**
	 * Every additional field type, in no set order.
	 */
	public List<AdditionalFieldType> getAdditionalTypes()
	{
		Cursor cursor = database.query(AdditionalFieldType.class.getSimpleName(), null, null,null, null,null, null);
		List<AdditionalFieldType> newList = new ArrayList<>(cursor.getCount());
		try
		{


			if (cursor.moveToFirst()) {
				do {
					AdditionalFieldType fieldType = provideAdditionalFieldType(cursor);
					newList.add(fieldType);
				} while (cursor.moveToNext());
			}
		}
		finally
		{
			cursor.close();
		}
		return newList;
	}

	/**
	 * Get all tasks lists
	 * @return tasks lists
	 */
	public ArrayList<EList> getAllLists()
	{
		// Non-deleted lists ordered by list_index, with NULL google ids read as empty strings. The
		// result is empty when no list is left, which deleteList checks to re-create the default
		// list.
		ArrayList<EList> result = new ArrayList<EList>(0);
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "_id", "global_id", "title", "list_index", "google_id" }, "deleted=0", new String[] {}, null, null, "list_index ASC");

		if (cursor.moveToFirst())
		{
			int columnId = cursor.getColumnIndex("_id");
			int columnGlobalId = cursor.getColumnIndex("global_id");
			int columnTitle = cursor.getColumnIndex("title");
			int columnIndex = cursor.getColumnIndex("list_index");
			int columnGoogleId = cursor.getColumnIndex("google_id");
			
			result = new ArrayList<EList>(cursor.getCount());
			do
			{
				String listGoogleID = cursor.isNull(columnGoogleId) ? "" : cursor.getString(columnGoogleId);
				result.add(new EList(cursor.getLong(columnId), cursor.getLong(columnGlobalId), cursor.getString(columnTitle), cursor.getInt(columnIndex), listGoogleID));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return result;
	}


	/**
	 * Pages through non-deleted tasks. offset and limit become SQLite's "offset,limit" form, so
	 * offset 100 and limit 50 give "100,50", which skips 100 rows and returns up to 50. With
	 * offset 0 only the limit is used.
	 */
	public ArrayList<ETaskSync> getAllSyncTasks(LongSparseArray<Category> cachedCategories, int offset, int limit, String orderBy) {
		ArrayList<ETaskSync> result = new ArrayList<>(0);
		String selection = "deleted=0";
		String limitString = String.valueOf(limit);
		if (offset > 0) {
			limitString = String.format("%s,%s", offset, limitString);
		}
		Cursor cursor = database.query(TASKS_TABLE, null, selection, null, null, null, orderBy, limitString);
		try {
			if (cursor.moveToFirst()) {
				result = new ArrayList<ETaskSync>(cursor.getCount());
				do {
					result.add(provideTaskSync(cursor, cachedCategories));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Counts the same rows that getAllSyncTasks pages through, so the two can be used together to
	 * plan the pages.
	 */
	public long getAllSyncTasksCount() {
		String query = "SELECT COUNT(*) FROM " + TASKS_TABLE + " WHERE deleted=0";
		Cursor cursor = database.rawQuery(query, new String[]{});
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	/**
	 * Get changed tasks after timeInMillis milliseconds
	 * @param timeInMillis time in milliseconds
	 * @param forCloudSync return only tasks of the default list
	 * @return changed tasks
	 */
	public List<ETaskSync> getChangedEvents(long timeInMillis, boolean forCloudSync) {
		// Reads at most 500 non-deleted tasks changed strictly after timeInMillis, by ascending
		// _id. With forCloudSync only tasks of the default list (global id 1) are kept, and
		// because the limit applies before that filter the result can be shorter than 500 even
		// when more changed.
		List<ETaskSync> result = new ArrayList<>();
		Cursor cursor = database.query(TASKS_TABLE, null, "_id > ? AND deleted = 0 AND updated > ?", new String[] { String.valueOf(0), String.valueOf(timeInMillis) }, null, null, "_id ASC", "500");
		try {

			cursor.moveToFirst();

			//extract properties from cursor
			while (!cursor.isAfterLast()) {
				ETaskSync task = provideTaskSync(cursor, null);
				long defaultListID = 0;

				// The default list is looked up again for every row. When it is missing the id 0
				// is used.
				EPIMBaseObject defaultList = getListByGlobalId(1L);
				if(defaultList != null)
					defaultListID = defaultList.getId();
				if (!forCloudSync || (task.getListID() == defaultListID)) {
					result.add(task);
				}
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return result;
	}
	/**
	 * Get sparse array of objects with global id match to key
	 * @param list list of objects
	 * @return sparse array
	 */
	public <T extends EPIMGlobalObject> LongSparseArray<T> getGlobalIdSparseArray(List<T> list) {
		// Keys objects by global id. When two share a global id, the later one replaces the
		// earlier.
		LongSparseArray<T> result = new LongSparseArray<>(list.size());
		for (T value : list) {
			result.put(value.getGlobalId(), value);
		}
		return result;
	}
	/**
	 * Get list object from tasks list
	 * @param id list id
	 * @return list object
	 */
	public EList getList(long id)
	{
		// Non-deleted list by row id, or null.
		EList result = null;
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "_id", "global_id", "title", "list_index", "google_id" }, "_id = ? AND deleted = ?", new String[] { String.valueOf(id), "0" }, null, null, null);
		if (cursor.moveToFirst())
			result = provideList(cursor);
		cursor.close();
		return result;
	}
	/**
	 * Get list object from tasks list
	 * @param globalId list global id
	 * @return list object
	 */
	public EList getListByGlobalId(long globalId)
	{
		// Non-deleted list by global id, or null. Global id 1 is what getChangedEvents and
		// deleteNotPresentRemotely treat as the default list.
		EList result = null;
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "_id", "global_id", "title", "list_index", "google_id" }, "global_id = ? AND deleted = ?", new String[] { String.valueOf(globalId), "0" }, null, null, null);
		if (cursor.moveToFirst())
			result = provideList(cursor);
		cursor.close();
		return result;
	}
	/**
	 * Get list object from tasks list
	 * @param i list index
	 * @return list object
	 */
	public EList getListByIndex(long i)
	{
		// The first non-deleted list at that index, or null.
		EList result = null;
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "_id", "global_id", "title", "list_index", "google_id" }, "list_index = ? AND deleted = ?", new String[] { String.valueOf(i), "0" }, null, null, null);
		if (cursor.moveToFirst())
			result = provideList(cursor);
		cursor.close();
		return result;
	}
	/**
	 * Get EListSync object from List
	 * @param globalId List global id
	 * @return eListSync object
	 */
	public EListSync getListSyncByGlobalId(long globalId) {
		// Selects all columns so that provideListSync can read updated as well.
		EListSync result = null;
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "*" }, "global_id = ? AND deleted = ?", new String[] { String.valueOf(globalId), "0" }, null, null, null);
		if (cursor.moveToFirst())
			result = provideListSync(cursor);
		cursor.close();
		return result;
	}
	/**
	 * The first non-deleted list whose title equals name exactly, or null.
	 */
	public EListSync getListSyncByName(String name) {
		EListSync result = null;
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "*" }, "title = ? AND deleted = ?", new String[] { name, "0" }, null, null, null);
		if (cursor.moveToFirst())
			result = provideListSync(cursor);
		cursor.close();
		return result;
	}
	/**
	 * Get all tasks in list
	 * @param listId list id
	 * @param sortIndex sort index
	 * @param hideCompleted hide completed tasks
	 * @return all tasks in list
	 */
	public List<ETask> getListTasks(long listId, int sortIndex, boolean hideCompleted)
	{
		// Category objects are loaded once into a cache, so provideTask does not query a category
		// per task. A negative listId turns the filter into list_id > listId, so -1 returns tasks
		// of every list with an id of 0 or more.
		String sortOrder = getSortOrder(sortIndex);
		DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
		CategoryRepository categoryRepository = dbHelper.getCategoryRepository();
		CategoryDeleted categoryDeletedSpecification = new CategoryDeleted(false);
		LongSparseArray<Category> cachedCategories = categoryRepository.getSparseArray(categoryRepository.get(categoryDeletedSpecification));

		List<ETask> result = new ArrayList<ETask>();
		String where;
		if(listId<0){
			where = "list_id > ? AND deleted = ?";
		}else
		{
			where = "list_id = ? AND deleted = ?";
		}
		
		Cursor cursor;
		if (hideCompleted)
		{
			where += " AND completion < ?";
			// Bound in this order: listId, deleted flag 0, then completion limit 100.
			cursor = database.query(TASKS_TABLE, null, where, new String[] { String.valueOf(listId), "0", "100" }, null, null, sortOrder);
		}
		else
		{
			cursor = database.query(TASKS_TABLE, null, where, new String[] { String.valueOf(listId), "0" }, null, null, sortOrder); 
		}

		if (cursor.moveToFirst())
		{
			do
			{
				result.add(provideTask(cursor, cachedCategories));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return result;
	}
	/**
	 * Get tasks objects from id list
	 * @param tasksIds tasks id list
	 * @return tasks list
	 */
	public List<ETask> getListTasks(List<Long> tasksIds) {
		// Reads at most 50 of the given tasks, ordered by start date and then id. Rows marked
		// deleted are not filtered out.
		List<ETask> result = new ArrayList<>();
		String selection = "SELECT * FROM " + TASKS_TABLE + " WHERE _id IN("
				+ SQLiteRepository.getCommaSeparatedIdList(tasksIds)
				+ ") ORDER BY date_from, _id LIMIT 50";
		Cursor cursor = database.rawQuery(selection, null);
		try {
			if (cursor.moveToFirst()) {
				DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
				CategoryRepository categoryRepository = dbHelper.getCategoryRepository();
				CategoryDeleted categoryDeletedSpecification = new CategoryDeleted(false);
				LongSparseArray<Category> cachedCategories = categoryRepository.getSparseArray(categoryRepository.get(categoryDeletedSpecification));

				do {
					result.add(provideTask(cursor, cachedCategories));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return result;
	}
	/**
	 * Get all tasks in list in given sort order
	 * @param listId list id
	 * @param sortIndex sort index
	 * @param hideCompleted hide completed tasks
	 * @return list of tasks lists
	 */
	public List<ETask> getListTasks(List<Long> listId, int sortIndex, boolean hideCompleted)
	{
		// An empty id list drops the list filter, so non-deleted tasks of all lists are returned.
		String sortOrder = getSortOrder(sortIndex);
		DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
		CategoryRepository categoryRepository = dbHelper.getCategoryRepository();
		CategoryDeleted categoryDeletedSpecification = new CategoryDeleted(false);
		LongSparseArray<Category> cachedCategories = categoryRepository.getSparseArray(categoryRepository.get(categoryDeletedSpecification));

		List<ETask> result = new ArrayList<ETask>();
		String where = "list_id IN (" + SQLiteRepository.getCommaSeparatedIdList(listId) + ") AND deleted = ?";
		if (listId.size() == 0) where = "deleted = ?";
		
		Cursor cursor;
		if (hideCompleted)
		{
			where += " AND completion < ?";
			cursor = database.query(TASKS_TABLE, null, where, new String[] { "0", "100" }, null, null, sortOrder);
		}
		else
		{
			cursor = database.query(TASKS_TABLE, null, where, new String[] { "0" }, null, null, sortOrder); 
		}

		try {
			if (cursor.moveToFirst())
			{
				do {
					result.add(provideTask(cursor, cachedCategories));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		
		return result;
	}

    /**
     * One row per distinct location containing the fragment, the largest task _id per location
     * aliased as _id, at most 10 rows. Deleted tasks are included. The caller must close the
     * cursor.
     */
    public Cursor getLocations(String partLocation) {
        String selection = "SELECT max(_id) as '_id', location FROM " + TASKS_TABLE + " WHERE location LIKE ? GROUP BY location ORDER BY updated, location LIMIT 10";

        return database.rawQuery(selection, new String[] { "%" + partLocation + "%" });
    }
	/**
	 * Get next reminder time after input
	 * @param afterTime after time
	 * @return next reminder time or -1 if there is none
	 */
	public long getNextReminderTime(GregorianCalendar afterTime)
	{
		// The earliest timed reminder strictly after the given moment among incomplete,
		// non-deleted tasks, or -1. Only event_reminder is read, not the shadow table.
		String select = "SELECT t2.reminder_time FROM " +
					TASKS_TABLE + " t1  INNER JOIN " + EVENT_REMINDER_TABLE + " t2 on t1._id=eventId WHERE t2.reminder_time>" + String.valueOf(afterTime.getTimeInMillis())+
					" AND t1.completion<>100 AND t1.deleted=0 " +
					" ORDER BY reminder_time LIMIT 1";
		Cursor cursor = database.rawQuery(select, null);
		long nextReminderTime = -1;
		if (cursor.moveToFirst())
		{
			nextReminderTime = cursor.getLong(0);
		}
		cursor.close();
		return nextReminderTime;
	}
	/**
	 * Get task object that located before input task
	 * @param todo task object
	 * @param sort search only among tasks with the same parent
	 * @return task
	 */
	public ETask getPreviousTask(ETask todo, boolean sort)
	{
		// The nearest non-deleted task above this one in the same list: highest position below its
		// own, ties broken by highest _id. With sort set, only siblings count: tasks with the same
		// parent, or top-level tasks when it has none. Positions 2 and 4 below 5 give the task at
		// 4.
		ETask result = null;
		String where = "list_id = ? AND position < ? AND deleted = ?";
		String[] whereArgs = new String[] 
		{ 
			String.valueOf(todo.getListID()), 
			String.valueOf(todo.getIndex()), 
			"0"
		};
		
		if (sort) 
		{
			if (todo.getParentID() > 0) 
			{
				where += " AND parent_id = ?";
				whereArgs = new String[]
				{
					String.valueOf(todo.getListID()),
					String.valueOf(todo.getIndex()), 
					"0",
					String.valueOf(todo.getParentID())
				};
			} 
			else 
			{
				where += " AND parent_id is null";
			}
		}
		
		Cursor cursor = database.query(TASKS_TABLE, null, where, whereArgs, null, null, "position DESC, _id DESC");

		if (cursor.moveToFirst())
			result = provideTask(cursor, null);

		cursor.close();
		
		return result;
	}
	/**
	 * Get recurrence info for task
	 * @param id task id
	 * @param recType recurrence type
	 * @return recurrence info
	 */
	public TRecurrence getRecurrence(long id, int recType)
	{
		// Without a RepeatInfo row the result is TRecurrence(0), treated elsewhere as no
		// recurrence. The start date is passed as null, and provideTask sets the start time
		// afterwards.
		Cursor cursor = fetchRecurrence(id);
		
		TRecurrence result = new TRecurrence(0);
		
		if (cursor.getCount() > 0)
		{
			GregorianCalendar tmp = new GregorianCalendar();
			tmp.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("end_date")));
			result = new TRecurrence(
					recType,
					null,
					TRecurrence.RecurrenceType.values()[cursor.getInt(cursor.getColumnIndex("repeat_type"))],
					cursor.getInt(cursor.getColumnIndex("number")),
					(byte) cursor.getInt(cursor.getColumnIndex("nday")),
					(byte) cursor.getInt(cursor.getColumnIndex("weekmask")),
					(byte) cursor.getInt(cursor.getColumnIndex("weeknumber")),
					(byte) cursor.getInt(cursor.getColumnIndex("nweekday")),
					(byte) cursor.getInt(cursor.getColumnIndex("nmonth")),
					TRecurrence.RangeType.values()[cursor.getInt(cursor.getColumnIndex("repeat_end_type"))],
					cursor.getInt(cursor.getColumnIndex("occur_count")),
					tmp, cursor.getInt(cursor.getColumnIndex("regenerate_number")),
					cursor.getInt(cursor.getColumnIndex("is_regenerate")) > 0);
		}
		
		cursor.close();
		
		return result;
	}

	/**
	 * Get sparse array from entity with id match to key
	 * @param entityList entity list
	 * @return sparse array
	 */
	public <T extends EPIMBaseObject> LongSparseArray<T> getSparseArray(Collection<T> entityList) {
		// Keys entities by local row id. When ids repeat, the later entry replaces the earlier.
		LongSparseArray<T> result = new LongSparseArray<>(entityList.size());
		for (T t : entityList) {
			result.put(t.getId(), t);
		}
		return result;
	}

	/**
	 * Splits a search query into alternating terms and operator tokens (" AND ", " OR ", " AND NOT
	 * ", " OR NOT ") for buildSearchSelection, writing into and returning the given list. The
	 * query is split only when it contains a double quote or the text AND, OR or NOT anywhere,
	 * case-sensitive; otherwise the list stays empty and the plain LIKE match is all that applies.
	 */
	public ArrayList<String> getSplitQuery(String query, ArrayList<String> searchWords)
	{
		searchWords.clear();
		if (query.contains("\"") || query.contains("NOT") || query.contains("OR") || query.contains("AND"))
		{
			// Runs of two or more spaces are folded into one, so the operator matching below can
			// rely on single spaces around each operator.
			String searchQuery = query.replaceAll("\\p{javaSpaceChar}{2,}"," ");
			if (searchQuery.startsWith("NOT ")) searchQuery=" "+searchQuery;
			// A single trailing quote is dropped. A query that is just one quote gives an empty
			// list.
			if (searchQuery.indexOf("\"")==searchQuery.trim().length()-1){
				if (searchQuery.trim().length()==1) return searchWords;
				else searchQuery=searchQuery.substring(0,searchQuery.length()-1);
			}
			// A query that starts with a quote and either never closes it or closes it only at the
			// end becomes one phrase without its quotes, and no operators are read.
			if (searchQuery.trim().startsWith("\"") && (searchQuery.trim().indexOf('\"', 1) == -1 || searchQuery.trim().indexOf('\"', 1) == searchQuery.trim().length() - 1)) {
				searchWords.add(searchQuery.replaceAll("\"", "").trim());
				return searchWords;
			}

			// A trailing operator has no right-hand term, so it is cut off before splitting.
			if (searchQuery.endsWith(" AND ")) searchQuery = searchQuery.substring(0, searchQuery.lastIndexOf(" AND "));
			else if (searchQuery.endsWith(" OR ")) searchQuery = searchQuery.substring(0, searchQuery.lastIndexOf(" OR "));
			else if (searchQuery.endsWith(" AND NOT ")) searchQuery = searchQuery.substring(0, searchQuery.lastIndexOf(" AND NOT "));
			else if (searchQuery.endsWith(" OR NOT ")) searchQuery = searchQuery.substring(0, searchQuery.lastIndexOf(" OR NOT "));
			else if (searchQuery.endsWith(" NOT ")) searchQuery = searchQuery.substring(0, searchQuery.lastIndexOf(" NOT "));

			String str = "";
			if (searchQuery.contains("\"") || searchQuery.contains(" OR ") ||searchQuery.contains(" AND ")||searchQuery.contains(" NOT ")){
				str = "";
				int indexSpace, indexQuote;
				// Words are gathered into str with their spaces until an operator is reached, so
				// "red car AND bike" gives red car, AND, bike. A quote before the next space reads
				// up to the closing quote as one phrase, so a quoted phrase followed by OR and
				// bike gives that phrase, OR, bike.
				while (searchQuery.contains(" ") || searchQuery.contains("\"")) {
					indexSpace = searchQuery.indexOf(" ");
					indexQuote = searchQuery.indexOf("\"");
					if (indexQuote != -1 && (indexQuote < indexSpace || indexSpace == -1)) {
						if (searchQuery.trim().startsWith("\"") && (searchQuery.trim().indexOf('\"', 1)==-1 || searchQuery.trim().indexOf('\"', 1) == searchQuery.trim().length()-1)) {
							str += searchQuery.replaceAll("\"", "");
							searchQuery = "";
						} else {
							str += searchQuery.substring(0, searchQuery.indexOf('\"', 1));
							str = str.replaceAll("\"", "");
							searchQuery = searchQuery.substring(searchQuery.indexOf('\"', 1) + 1);
						}
					} else  {
						// The two-word operators are tested before " OR " and " AND ", since " AND
						// NOT " would otherwise be read as AND followed by a term starting with
						// NOT.
						if (searchQuery.regionMatches(false, indexSpace, " AND NOT ", 0, 9)) {
							str += searchQuery.substring(0,indexSpace);
							searchQuery=searchQuery.substring(indexSpace+9);
							searchWords.add(str);
							searchWords.add(" AND NOT ");
							str = "";
						} else if (searchQuery.regionMatches(false, indexSpace, " OR NOT ", 0, 8)) {
							str += searchQuery.substring(0,indexSpace);
							searchQuery=searchQuery.substring(indexSpace+8);
							searchWords.add(str);
							searchWords.add(" OR NOT ");
							str = "";
						}
						else if (searchQuery.regionMatches(false, indexSpace, " OR ", 0, 4)) {
							str += searchQuery.substring(0,indexSpace);
							searchQuery=searchQuery.substring(indexSpace+4);
							searchWords.add(str);
							searchWords.add(" OR ");
							str = "";
						}
						else if (searchQuery.regionMatches(false, indexSpace, " AND ", 0, 5)) {
							str += searchQuery.substring(0,indexSpace);
							searchQuery=searchQuery.substring(indexSpace+5);
							searchWords.add(str);
							searchWords.add(" AND ");
							str = "";
						}
						else if (searchQuery.regionMatches(false, indexSpace, " NOT ", 0, 5)) {
							if (str + searchQuery.substring(0,indexSpace)!="") {
								str += searchQuery.substring(0,indexSpace);
								searchQuery=searchQuery.substring(indexSpace+5);
								searchWords.add(str);
								searchWords.add(" AND NOT ");
							} else {
								searchQuery=searchQuery.substring(indexSpace+5);
								searchWords.add(" NOT ");
							}
							str = "";
						} else {
							// A space that starts no operator stays part of the current term.
							str += searchQuery.substring(0,indexSpace+1);
							searchQuery=searchQuery.substring(indexSpace+1);
						}
					}
				}
			}
			// Whatever is left after the last operator is the final term.
			searchWords.add((str + searchQuery.trim()));
		}
		return searchWords;
	}

	/**
	 * Get tasks for search query
	 * @param query search query
	 * @param sortIndex sort index
	 * @param hideCompleted hide completed
	 * @param includeTitle include title column
	 * @param includeNotes include notes column
	 * @param includeLocation include location column
	 * @param includeContact include tasks linked to matching contacts
	 * @param includeTag include tag column
	 * @param includeCustom include customs wnich value match to query
	 * @return search result cursor
	 * @throws SQLException overriden base exception
	 */
	public Cursor getSuggestions(String query, int sortIndex, boolean hideCompleted, boolean includeTitle, boolean includeNotes, boolean includeLocation, boolean includeContact, boolean includeTag, boolean  includeCustom) throws SQLException
	{
		// Builds one query over non-deleted tasks: each selected field adds an OR test on the
		// whole query text and a column marker, then buildSearchSelection adds the per-term
		// clause. Parameters are collected in the same order as their placeholders appear. The
		// results are always ordered by title, whatever sortIndex is.
		ArrayList<String> params = new ArrayList<>();
		ArrayList<String> columns = new ArrayList<>();
		String sql = "SELECT * FROM " + TASKS_TABLE + " WHERE deleted=0 AND (";
		
		if (includeTitle)
		{
			sql += "title LIKE ?";
			params.add("%" + query + "%");
			columns.add("title");
		}
		if (includeNotes)
		{
			// Each clause is prefixed with " OR " only when an earlier field was selected, so the
			// first chosen test opens the parenthesis without a stray operator.
			if (includeTitle)
				sql += " OR ";
			sql += "notes LIKE ?";
			params.add("%" + query + "%");
			columns.add("notes");
		}
        if (includeLocation)
        {
            if (includeTitle || includeNotes)
                sql += " OR ";
            sql += "location LIKE ?";
            params.add("%" + query + "%");
            columns.add("location");
        }
        if (includeTag){
            DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
            TagRepository rep = dbHelper.getTagRepository();
            // The tag match passes the query to getTagReferenceIdList without wildcards, while
            // buildSearchSelection wraps each term in %.
            List<Long> lst = rep.getTagReferenceIdList(1, query);
            if (includeTitle || includeNotes || includeLocation)
                sql += " OR ";
            sql += "_id IN (" + SQLiteRepository.getCommaSeparatedIdList(lst)+") ";
            columns.add("TAG");
        }
		if (includeCustom) {
			if (includeTitle || includeNotes || includeLocation || includeTag) {
				sql += " OR ";
			}
			// The custom-field test is an id subquery over the additional field values. Its marker
			// in columns lacks the closing parenthesis, which buildSearchSelection adds.
			sql += "_id IN (SELECT id_todo FROM " +
					EPIMSQLiteOpenHelper.quoteTable(AdditionalField.class.getSimpleName()) +
					" WHERE value LIKE ?";
			params.add("%" + query + "%");
			columns.add("_id IN (SELECT id_todo FROM " +
				EPIMSQLiteOpenHelper.quoteTable(AdditionalField.class.getSimpleName()) +
				" WHERE value");
			sql += ") ";
		}
        if (includeContact) {
            if (includeTitle || includeNotes || includeLocation || includeTag || includeCustom)
                sql += " OR ";
            // Contact matches become a fixed id list with no bound parameter, so adding them after
            // the custom field keeps the params order intact.
            List<Long> contactIds = getTaskIdsByContactName(query);
            sql += "_id IN (" + SQLiteRepository.getCommaSeparatedIdList(contactIds) + ")";
            columns.add("CONTACT");
        }

		sql += buildSearchSelection(query, columns, params);
		
		sql += ")";

		if (hideCompleted)
			sql += " AND completion<100";

		// With no field selected the SQL is replaced by "WHERE 0", so callers still get a valid,
		// empty cursor instead of broken SQL.
		if (!(includeTitle || includeNotes || includeLocation || includeTag || includeCustom || includeContact))
			sql = "";

		sql += TextUtils.isEmpty(sql) ? "SELECT * FROM " + TASKS_TABLE + " WHERE 0" : " ORDER BY title ASC";

		return database.rawQuery(sql, params.toArray(new String[0]));
	}

	/**
	 * Matches rows whether or not they are marked deleted.
	 */
	public ETaskSync getSyncTaskByGlobalId(long globalId) {
		ETaskSync result = null;
		String selection = "global_id = " + globalId;
		Cursor cursor = database.query(TASKS_TABLE, null, selection, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				result = provideTaskSync(cursor, null);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Loads tasks by global id, deleted ones included, using the given category cache.
	 */
	public ArrayList<ETaskSync> getSyncTasksByGlobalIdList(List<Long> globalIdList, LongSparseArray<Category> cachedCategories) {
		ArrayList<ETaskSync> result = new ArrayList<>(0);
		String selection = "global_id IN (" + SQLiteRepository.getCommaSeparatedIdList(globalIdList) + ")";
		Cursor cursor = database.query(TASKS_TABLE, null, selection, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				result = new ArrayList<>(cursor.getCount());
				do {
					result.add(provideTaskSync(cursor, cachedCategories));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * Get tasks by reminder before and equals input date
	 * @param beforeTime input date
	 * @return tasks
	 */
	public ArrayList<ETask> getTasksWithReminder(GregorianCalendar beforeTime)
	{
		// Builds full tasks from getTasksWithReminderCursor and closes the cursor.
		ArrayList<ETask> result = new ArrayList<ETask>();
		Cursor cursor = getTasksWithReminderCursor(beforeTime);
		
		if (cursor.moveToFirst())
		{
			do
			{
				result.add(provideTask(cursor, null));
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return result;
	}

	/**
	 * Get cursor for tasks with reminder before and equals input date
	 * @param beforeTime input date
	 * @return cursor with tasks
	 */
	public Cursor getTasksWithReminderCursor(GregorianCalendar beforeTime)
	{
		// Incomplete, non-deleted tasks that have at least one event_reminder time at or before
		// beforeTime. The caller must close the cursor.
		return database.query(TASKS_TABLE, null, "_id IN (SELECT eventId FROM " + EVENT_REMINDER_TABLE + " WHERE reminder_time <= ?) AND completion <> ? AND deleted = ?", new String[] { beforeTime.getTimeInMillis() + "", "100", "0" }, null, null, null);
	}

	/**
	 * Get DB task by google id
	 * @param googleId google id
	 * @return db task
	 */
	public ETask getTask(String googleId) 
	{
		// Non-deleted task with that Google id, or null.
		ETask task = null;
		Cursor cursor = database.query(TASKS_TABLE, null, "google_id = ? AND deleted = ?", new String[] { googleId, "0" }, null, null, null);
		if (cursor.moveToFirst())
			task = provideTask(cursor, null);
		cursor.close();
		return task;
	}
	/**
	 * Get task from task table by id
	 * @param taskId task id
	 * @return task
	 */
	public ETask getTask(long taskId)
	{
		// Non-deleted task by row id, or null. Several methods call this to learn whether a row is
		// already marked deleted.
		ETask task = null;
		Cursor cursor = database.query(TASKS_TABLE, null, "_id = ? AND deleted = ?", new String[] { String.valueOf(taskId), "0" }, null, null, null);
		if (cursor.moveToFirst())
			task = provideTask(cursor, null);
		cursor.close();
		return task;
	}

	/**
	 * Matches by cloud file name whether or not the row is marked deleted, returning the first
	 * match or null.
	 */
	public ETaskSync getTaskByCloudFileName(@NotNull String cloudFileName) {
		ETaskSync taskSync = null;
		Cursor cursor = database.query(TASKS_TABLE, null, "cloud_filename = ?", new String[]{cloudFileName}, null, null, null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				taskSync = provideTaskSync(cursor, null);
			}
		} finally {
			cursor.close();
		}
		return taskSync;
	}

    public ETaskSync getTaskByCloudFileNameMd5(@NotNull String cloudFileNameMd5) {
        ETaskSync taskSync = null;
        Cursor cursor = database.query(TASKS_TABLE, null, "cloud_filename_md5 = ?", new String[]{cloudFileNameMd5}, null, null, null);
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                taskSync = provideTaskSync(cursor, null);
            }
        } finally {
            cursor.close();
        }
        return taskSync;
    }

	/**
	 * Only non-deleted tasks are matched by cloud uid.
	 */
	public ETask getTaskByCloudUid(String cloudUid) {
		ETask result = null;
		Cursor cursor = database.query(TASKS_TABLE, null, "cloud_uid = ? AND deleted = ?", new String[]{cloudUid, "0"}, null, null, null);
		if (cursor.moveToFirst()) {
			result = provideTask(cursor, null);
		}
		cursor.close();
		return result;
	}

	/**
	 * Reads the task whatever its deleted flag. updateTask uses it to restore a task that was only
	 * marked deleted.
	 */
	public ETask getTaskDeleted(long taskId) {
		ETask task = null;
		Cursor cursor = database.query(TASKS_TABLE, null, "_id = ?", new String[] { String.valueOf(taskId)}, null, null, null);
		if (cursor.moveToFirst())
			task = provideTask(cursor, null);

		cursor.close();
		return task;
	}
	/**
	 * Get LongSparseArray of tasks lists where key is index of list
	 * @return sparse array
	 */
	public LongSparseArray<String> getTreeNamesList()
	{
		// Keys list titles by list_index. Two lists at the same index leave only the later title.
		LongSparseArray<String> list = new LongSparseArray<String>();
		Cursor cursor = database.query(LISTS_TABLE, new String[] { "list_index", "title" }, "deleted = ?", new String[] { "0" }, null, null, null);
		
		if (cursor.moveToFirst())
		{
			int indexIndex = cursor.getColumnIndex("list_index");
			int indexTitle = cursor.getColumnIndex("title");
			
			do
				list.put(cursor.getLong(indexIndex), cursor.getString(indexTitle));
			while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return list;
	}
	/**
	 * Check if in children tasks exist completed tasks
	 * @param taskId task id
	 * @return true if completed children exists, false if all children incomplete
	 */
	public boolean hasCompletedChildren(long taskId)
	{
		// All-children count against incomplete-children count. Both include rows marked deleted.
		// With 3 children of which 2 are incomplete, 2 < 3 proves a completed child and the answer
		// is true. When every child is incomplete, each child's subtree is searched until one is
		// found.
		int count = childrenCount(taskId);
		if (count == 0)
			return false;
		Cursor cursor = database.query(true, TASKS_TABLE, new String[] { "_id" }, "parent_id = ? AND completion < ?", new String[] { String.valueOf(taskId), "100" }, null, null, null, null);
		if (cursor.getCount() < count)
		{
			cursor.close();
			return true;
		}
		
		boolean result = false;
		
		while (!result && cursor.moveToNext())
			result = hasCompletedChildren(cursor.getLong(cursor.getColumnIndex("_id")));
		
		cursor.close();
		
		return result;
	}

	public boolean isColumnExists(SQLiteDatabase db, String table, String column) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex("name"));
					if (column.equalsIgnoreCase(name)) {
						return true;
					}
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}
	/**
	 * Move task to new position
	 * @param taskId task id
	 * @param oldIndex old task position
	 * @param newIndex new task position
	 * @param newParentID parent id
	 * @return true if move was successful
	 */
	public boolean moveTask(long taskId, int oldIndex, int newIndex, long newParentID)
	{
		// Moves a task inside its own list. Moving down from 2 to 5 pulls positions 3 to 5 up by
		// one. Moving up from 5 to 2 pushes 2 to 4 down by one. The moved task's own old position
		// lies outside both ranges, and it is then written at newIndex with the new parent. Rows
		// marked deleted are shifted too.
		long date = System.currentTimeMillis() - 1;

		if (oldIndex < newIndex)
		{
			database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position-1, position_updated=" + Long.toString(date) 
					+ " WHERE position<=" + newIndex + " AND position>" + oldIndex
					+ " AND list_id = (SELECT list_id FROM " + TASKS_TABLE + " WHERE _id = ?)", new Object[] { taskId });
		}
		else
		{
			database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position+1, position_updated=" + Long.toString(date) 
					+ " WHERE position<" + oldIndex + " AND position>=" + newIndex
					+ " AND list_id = (SELECT list_id FROM " + TASKS_TABLE + " WHERE _id = ?)", new Object[] { taskId });
		}

		ContentValues values = new ContentValues();
		values.put("position", newIndex);
		values.put("parent_id", newParentID > 0 ? newParentID : null);
		values.put("position_updated", date);
		return database.update(TASKS_TABLE, values, "_id = ?", new String[] {String.valueOf(taskId)}) > 0;
	}

	/**
	 * Creates the full current schema in one go, so a fresh install never runs onUpgrade.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("CREATE TABLE " + LISTS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, global_id INTEGER NOT NULL UNIQUE, " +
				"title TEXT NOT NULL, savedpos INTEGER NOT NULL DEFAULT 0, savedtop INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL, google_id TEXT, " +
				"default_list integer not null default 0, deleted INTEGER NOT NULL DEFAULT 0, list_index INTEGER);");
		
		db.execSQL("CREATE TABLE " + TASKS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, global_id INTEGER NOT NULL UNIQUE, title TEXT, " +
				"parent_id INTEGER, expanded INTEGER NOT NULL DEFAULT 1, widget_expanded INTEGER NOT NULL DEFAULT 1, date_from INTEGER, enable_start_time INTEGER NOT NULL DEFAULT 0, date_to INTEGER, enable_due_time INTEGER NOT NULL DEFAULT 0, " +
				"completion INTEGER, priority INTEGER, category_id INTEGER, location TEXT, updated INTEGER, valid_updated INTEGER, notes TEXT, list_id INTEGER, google_id TEXT, google_pos TEXT, deleted INTEGER NOT NULL DEFAULT 0, " +
				"recurrence_type INTEGER NOT NULL DEFAULT 0, show_in_calendar INTEGER NOT NULL DEFAULT 0, cloud_filename TEXT DEFAULT NULL, cloud_filename_md5 TEXT DEFAULT NULL, cloud_etag TEXT DEFAULT NULL, cloud_uid TEXT DEFAULT NULL, cloud_exist INTEGER NOT NULL DEFAULT 0, " +
				"position INTEGER NOT NULL DEFAULT 0, position_updated INTEGER NOT NULL DEFAULT 0)");
		
		db.execSQL("CREATE TABLE " + REPEAT_INFO_TABLE + " (_id INTEGER PRIMARY KEY, repeat_type INTEGER NOT NULL DEFAULT 0, " +
				"repeat_end_type INTEGER NOT NULL DEFAULT 0, occur_count INTEGER NOT NULL DEFAULT 10, end_date INTEGER, number INTEGER, " +
				"regenerate_number INTEGER, is_regenerate INTEGER, nday INTEGER, weekmask INTEGER, weeknumber INTEGER, nweekday INTEGER, nmonth INTEGER)");

		db.execSQL("CREATE TABLE " + AdditionalFieldType.class.getSimpleName() + " (_id INTEGER PRIMARY KEY, global_id INTEGER NOT NULL UNIQUE, " +
				"type_name TEXT, last_changed INTEGER NOT NULL)");

		db.execSQL("CREATE TABLE " + AdditionalField.class.getSimpleName() + " (_id INTEGER PRIMARY KEY, global_id INTEGER NOT NULL UNIQUE, " +
				"id_todo INTEGER NOT NULL, id_type INTEGER NOT NULL, value TEXT)");

		// The default list is inserted through the db argument, because the static database field
		// is not yet assigned while this runs during the first getWritableDatabase call.
		setDefaultData(db);

		db.execSQL("CREATE TABLE " + EVENT_REMINDER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventId INTEGER, reminder_time INTEGER);");
		db.execSQL("CREATE TABLE " + EVENT_SHADOW_REMINDER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventId INTEGER, reminder_time INTEGER);");
		db.execSQL("CREATE TABLE " + PLACE_REMINDER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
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
	 * Update database tables
	 * @param db sqlite database
	 * @param oldVersion old version
	 * @param newVersion new version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Steps run in ascending version order, each gated on oldVersion < N and newVersion >= N,
		// so an install upgrading from any older version passes through every later step.
		if (oldVersion < 3 && newVersion >= 3)
			db.execSQL("update Tasks set list_id=0 where list_id is null;");
	    
	    if (oldVersion < 4 && newVersion >= 4) 
	    {
	    	db.execSQL("alter table Lists add savedpos integer not null default 0");
	    	db.execSQL("alter table Lists add savedtop integer not null default 0");
	    }

	    if (oldVersion < 5 && newVersion >= 5)
	    	db.execSQL("alter table Lists add list_index integer not null default 0");
	    
		if (oldVersion < 6 && newVersion >= 6)
	    {
	    	db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN recurrence_type INTEGER DEFAULT 0;");
	    	
	    	Cursor cursor = db.query(REPEAT_INFO_TABLE, new String[] { "_id", "repeat_type", "number" }, null, null, null, null, null);
	    	
	    	if (cursor.moveToFirst())
	    	{
	    		int columnId = cursor.getColumnIndex("_id");
	    		int columnRepeatType = cursor.getColumnIndex("repeat_type");
	    		int columnNumber = cursor.getColumnIndex("number");

	    		do
	    		{
	    			ContentValues values = new ContentValues();
	        		// Old repeat_type values are mapped through types. Type 3 with an interval
	        		// number of 2 becomes type 4.
	        		int recurType = types[cursor.getInt(columnRepeatType)];
	        		if (recurType == 3 && cursor.getInt(columnNumber) == 2)
	        			recurType = 4;
	        		values.put("recurrence_type", recurType);
					db.update(TASKS_TABLE, values, "_id = ?", new String[] { cursor.getInt(columnId) + "" });
	    		} while (cursor.moveToNext());
	    	}
	    	cursor.close();
	    }
	    
	    if (oldVersion < 7 && newVersion >= 7)
	    {
    		db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN show_in_calendar INTEGER NOT NULL DEFAULT 0;");
	    	db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN enable_start_time INTEGER NOT NULL DEFAULT 0;");
	    	db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN enable_due_time INTEGER NOT NULL DEFAULT 0;");
	    }
	    
	    if (oldVersion < 8 && newVersion >= 8)
	    {
	    	db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN position INTEGER NOT NULL DEFAULT 0;");
	    	ArrayList<EList> lists = new ArrayList<EList>(0);
	    	// Lists are built without a global id here, because the global_id column is only added
	    	// at version 9.
	    	Cursor cursor = db.query(LISTS_TABLE, new String[] { "_id", "title", "list_index", "google_id" }, "deleted = ?", new String[] { "0" }, null, null, "list_index ASC");

	    	if (cursor.moveToFirst())
	    	{
	    		int columnId = cursor.getColumnIndex("_id");
	    		int columnTitle = cursor.getColumnIndex("title");
	    		int columnIndex = cursor.getColumnIndex("list_index");
	    		int columnGoogleId = cursor.getColumnIndex("google_id");

	    		lists = new ArrayList<EList>(cursor.getCount());
	    		do
	    		{
					String listGoogleID = cursor.isNull(columnGoogleId) ? "" : cursor.getString(columnGoogleId);
					lists.add(new EList(cursor.getLong(columnId), null, cursor.getString(columnTitle), cursor.getInt(columnIndex), listGoogleID));
	    		} while (cursor.moveToNext());
	    	}

	    	cursor.close();
	    	
			for (EList list : lists)
			{
				String sortOrder = getSortOrder(5);
				ArrayList<ETask> listTasks = new ArrayList<ETask>();
				
				// Tasks are loaded in the manual sort order, then arranged as a tree by
				// ETask.SortedTasksList, and numbered from 1 in pre-order through
				// assignPositionsRecursive using this db.
				cursor = db.query(TASKS_TABLE, null, "list_id = ? AND deleted = ?", new String[] { String.valueOf(list.getId()), "0" }, null, null, sortOrder);
		
				if (cursor.moveToFirst())
				{
					do
						listTasks.add(new ETask(
								cursor.getLong(cursor.getColumnIndex("_id")),
								null,
								cursor.getLong(cursor.getColumnIndex("parent_id")),
								cursor.getLong(cursor.getColumnIndex("list_id")),
								cursor.getString(cursor.getColumnIndex("google_id")),
								cursor.getString(cursor.getColumnIndex("google_pos")),
								false,
								cursor.getString(cursor.getColumnIndex("title")),
								null,
								false,
								null,
								false,
								(byte) cursor.getInt(cursor.getColumnIndex("completion")),
								null,
								null,
                                null, null,
								cursor.getString(cursor.getColumnIndex("notes")),
								false,
								0,
								null,
								null,
								null,
								true,
                                null, null, null,
                                false, null));
					while (cursor.moveToNext());
				}
				
		    	cursor.close();
		    	
		    	ArrayList<ETask> tempList = ETask.SortedTasksList.initSortedTasksList(listTasks, false, context);
				
				int i = 1;
				
				for (int j = 0; j < tempList.size(); j++)
					i = assignPositionsRecursive(db, tempList.get(j), i);
			}
	    }
	    
	    if (oldVersion < 9 && newVersion >= 9) 
	    {
	    	// Each version 9 change is wrapped so that an SQLiteException, such as a column that
	    	// already exists, is ignored and the other steps still run.
	    	try {
	    		db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN location TEXT;");
	    	} catch (SQLiteException ex) {
	    	}
	    	
	    	try {
		    	db.execSQL("ALTER TABLE " + LISTS_TABLE + " ADD COLUMN global_id INTEGER NOT NULL DEFAULT 0;");
		    	// global_id is seeded from _id before the unique index is built, because the new
		    	// column starts at 0 for every row and the index would fail on duplicates.
		    	db.execSQL("UPDATE " + LISTS_TABLE + " SET global_id=_id");
		    	db.execSQL("create unique index " + LISTS_TABLE + "_global_id_constraint on " + LISTS_TABLE + "(global_id);");

	    	} catch (SQLiteException ex) {
	    	}
	    	try {
		    	db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN global_id INTEGER NOT NULL DEFAULT 0;");
		    	db.execSQL("UPDATE " + TASKS_TABLE + " SET global_id=_id");
		    	db.execSQL("create unique index " + TASKS_TABLE + "_global_id_constraint on " + TASKS_TABLE + "(global_id);");
	    	} catch (SQLiteException ex) {
	    	}
	    }

		if (oldVersion<10 && newVersion>=10)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + AdditionalFieldType.class.getSimpleName() + " (_id INTEGER PRIMARY KEY, global_id INTEGER NOT NULL UNIQUE, " +
					"type_name TEXT, last_changed INTEGER NOT NULL)");

			db.execSQL("CREATE TABLE IF NOT EXISTS " + AdditionalField.class.getSimpleName() + " (_id INTEGER PRIMARY KEY, global_id INTEGER NOT NULL UNIQUE, " +
					"id_todo INTEGER NOT NULL, id_type INTEGER NOT NULL, value TEXT)");
		}

		if (oldVersion < 11 && newVersion >= 11)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + EVENT_REMINDER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventId INTEGER, reminder_time INTEGER);");
		}

		if (oldVersion < 12 && newVersion >= 12)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + EVENT_SHADOW_REMINDER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, eventId INTEGER, reminder_time INTEGER);");
			// The shadow table starts as a full copy of the existing reminder rows.
			String moveReminderQuery = "INSERT INTO " + EVENT_SHADOW_REMINDER_TABLE + " SELECT * FROM " + EVENT_REMINDER_TABLE + ";";

			db.execSQL(moveReminderQuery);
		}

		if (oldVersion < 13 && newVersion >= 13)
		{
			db.execSQL("CREATE TABLE IF NOT EXISTS " + PLACE_REMINDER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"eventId INTEGER, " +
					"placeId TEXT NOT NULL, " +
					"placeName TEXT NOT NULL, " +
					"latitude REAL NOT NULL DEFAULT 0, " +
					"longitude REAL NOT NULL DEFAULT 0, " +
					"radius REAL NOT NULL DEFAULT 0, " +
					"activated INTEGER NOT NULL DEFAULT 0, " +
					"activated_time INTEGER NOT NULL DEFAULT 0);");
		}

		if (oldVersion < 14 && newVersion >= 14)
		{
			if (!isColumnExists(db, REPEAT_INFO_TABLE, "regenerate_number")) {
				db.execSQL("ALTER TABLE " + REPEAT_INFO_TABLE + " ADD COLUMN regenerate_number INTEGER NOT NULL DEFAULT 0;");
			}
			if (!isColumnExists(db, REPEAT_INFO_TABLE, "is_regenerate")) {
				db.execSQL("ALTER TABLE " + REPEAT_INFO_TABLE + " ADD COLUMN is_regenerate INTEGER NOT NULL DEFAULT 0;");
			}
		}

		if (oldVersion < 15 && newVersion >= 15)
		{
			if (!isColumnExists(db, TASKS_TABLE, "widget_expanded")) {
				db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN widget_expanded INTEGER NOT NULL DEFAULT 1;");
			}
		}

		if (oldVersion < 17 && newVersion >= 17)
		{
			if (!isColumnExists(db, TASKS_TABLE, "valid_updated")) {
				db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN valid_updated INTEGER NOT NULL DEFAULT 1;");
				// valid_updated starts as a copy of updated. The version 19 step copies it back.
				db.execSQL("UPDATE " + TASKS_TABLE + " SET valid_updated=updated");
			}
		}

		if ( newVersion >= 19 && oldVersion < 19 )
		{
			// The five cloud columns are added together, only the first one being checked for.
			if (!isColumnExists(db, TASKS_TABLE, "cloud_filename")) {
				db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN cloud_filename TEXT DEFAULT NULL;");
				db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN cloud_filename_md5 TEXT DEFAULT NULL;");					
				db.execSQL( "ALTER TABLE " + TASKS_TABLE + " ADD COLUMN cloud_uid TEXT DEFAULT NULL;" );
				db.execSQL( "ALTER TABLE " + TASKS_TABLE + " ADD COLUMN cloud_etag TEXT DEFAULT NULL;" );
				db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN cloud_exist INTEGER NOT NULL DEFAULT 0;");
			}
			if (!isColumnExists(db, TASKS_TABLE, "position_updated")) {
				db.execSQL("ALTER TABLE " + TASKS_TABLE + " ADD COLUMN position_updated INTEGER NOT NULL DEFAULT 1;");				
			}
			// position_updated must take the old updated value before updated is overwritten from
			// valid_updated on the next statement, or the original value would be lost.
			db.execSQL("UPDATE " + TASKS_TABLE + " SET position_updated=updated");
			db.execSQL("UPDATE " + TASKS_TABLE + " SET updated=valid_updated");
		}
	}
	/**
	 * check if any incomplete task has a place based reminder for the given place
	 * @param reminderId  place id
	 * @return  if such reminders exist
	 */
	public boolean placeReminderExists(String reminderId) {

		// True when any task whose completion is below 100 has a place reminder for this place id.
		// Deleted tasks are not filtered out.
		String query = "SELECT 1 FROM " + PLACE_REMINDER_TABLE + " t1 " + " INNER JOIN " + TASKS_TABLE + " t2 " +
				"ON t2._id=t1.eventId " +
				"WHERE t1.placeId=? " +
				"   AND t2.completion< 100";

		Cursor cursor = database.rawQuery(query, new String[] {reminderId});
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Builds a type from a cursor row with _id, global_id, type_name and last_changed, or returns
	 * null for a null cursor.
	 */
	public AdditionalFieldType provideAdditionalFieldType(Cursor cursor)
	{
		if (cursor != null)
			return new AdditionalFieldType(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getLong(cursor.getColumnIndex(
					"global_id")), cursor.getString(cursor.getColumnIndex(
					"type_name")), cursor.getLong(cursor.getColumnIndex("last_changed")));
		return null;
	}

	/**
	 * Create EListSync object from cursor
	 * @param cursor cursor
	 * @return  EListSync object
	 */
	public EListSync provideListSync(Cursor cursor)
	{
		// Like provideList, but the cursor also needs updated, which becomes the list's change
		// date.
		if (cursor != null)
		{

			String listGoogleID = cursor.isNull(cursor.getColumnIndex("google_id")) ? "" : cursor.getString(cursor.getColumnIndex("google_id"));
			return new EListSync(cursor.getLong(cursor.getColumnIndex("_id")),
					cursor.getLong(cursor.getColumnIndex("global_id")),
					cursor.getString(cursor.getColumnIndex("title")),
					cursor.getInt(cursor.getColumnIndex("list_index")),
					listGoogleID,
					new Date(cursor.getLong(cursor.getColumnIndex("updated"))));
		}

		return null;
	}
	/**
	 * Create place based reminder object from cursor
	 * @param cursor cursor
	 * @return place reminder
	 */
	public PlaceReminder providePlaceReminder(Cursor cursor) {
		// Needs a cursor with every place_reminder column, as the queries that select all columns
		// provide. activated is read as true for any value above 0.
		int columnId = cursor.getColumnIndex("_id");
		int columnEventId = cursor.getColumnIndex("eventId");
		int columnPlaceId = cursor.getColumnIndex("placeId");
		int columnPlaceName = cursor.getColumnIndex("placeName");
		int columnLatitude = cursor.getColumnIndex("latitude");
		int columnLongitude = cursor.getColumnIndex("longitude");
		int columnRadius = cursor.getColumnIndex("radius");
		int columnActivated = cursor.getColumnIndex("activated");
		int columnActivatedTime = cursor.getColumnIndex("activated_time");

		PlaceReminder result = new PlaceReminder(
				cursor.getLong(columnId),
				cursor.getLong(columnEventId),
				cursor.getString(columnPlaceId),
				cursor.getString(columnPlaceName),
				cursor.getDouble(columnLatitude),
				cursor.getDouble(columnLongitude),
				cursor.getFloat(columnRadius),
				cursor.getInt(columnActivated)>0,
				cursor.getLong(columnActivatedTime));

		return result;
	}
	/**
	 * Creating task object from cursor
	 * @param cursor cursor positioned on a task row
	 * @param cachedCategories categories by id, or null to load them from the database
	 * @return task object
	 */
	public ETask provideTask(Cursor cursor, LongSparseArray<Category> cachedCategories)
	{
		// Builds a full task from a row with all Tasks columns. Each call runs extra queries for
		// reminders, place reminders, recurrence and additional fields, plus one for the category
		// when cachedCategories is null, so callers reading many rows pass a cache.
		if (cursor != null)
		{
			long taskId = cursor.getLong(cursor.getColumnIndex("_id"));
			
			GregorianCalendar startTime = null;
			// A NULL date column leaves the matching calendar null, which the date-filling rules
			// in the calendar methods rely on.
			if (!cursor.isNull(cursor.getColumnIndex("date_from")))
			{
				startTime = new GregorianCalendar();
				startTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date_from")));
			}
			GregorianCalendar dueTime = null;
			if (!cursor.isNull(cursor.getColumnIndex("date_to")))
			{
				dueTime = new GregorianCalendar();
				dueTime.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("date_to")));
			}

			Cursor reminderCursor = database.query(EVENT_REMINDER_TABLE, new String[] {"reminder_time"}, "eventId=" + String.valueOf(taskId),  null, null, null, null);
			List<GregorianCalendar> reminderTimeList = new ArrayList<GregorianCalendar>();
			
			try 
			{
				if (reminderCursor.moveToFirst())
				{
					int columnReminderTime = reminderCursor.getColumnIndex("reminder_time");
					do
					{
						GregorianCalendar reminderTime = new GregorianCalendar();
						reminderTime.setTimeInMillis(reminderCursor.getLong(columnReminderTime));
						reminderTimeList.add(reminderTime);
					} while (reminderCursor.moveToNext());
				}
			} 
			finally 
			{
				reminderCursor.close();
			}

			Cursor placeReminderCursor = database.query(PLACE_REMINDER_TABLE, null,
					"eventId=" + String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))), null,
					null, null, null);
			ArrayList<PlaceReminder> placeReminderList = new ArrayList<PlaceReminder>(placeReminderCursor.getCount());

			try {
				if (placeReminderCursor.moveToFirst())
					do {
						placeReminderList.add(providePlaceReminder(placeReminderCursor));
					} while (placeReminderCursor.moveToNext());
			} finally {
				placeReminderCursor.close();
			}

			// The recurrence start is the task start, else the due date, else now.
			GregorianCalendar startReminderTime = null;
			if (startTime != null)
				startReminderTime = (GregorianCalendar) startTime.clone();
			if (startReminderTime == null && dueTime != null)
				startReminderTime = (GregorianCalendar) dueTime.clone();
			
			boolean expanded = cursor.getInt(cursor.getColumnIndex("expanded")) == 1;
			boolean widgetExpanded = cursor.getInt(cursor.getColumnIndex("widget_expanded")) == 1;
			boolean isEnabledStartDate = cursor.getInt(cursor.getColumnIndex("enable_start_time")) == 1;
			boolean isEnabledDueDate = cursor.getInt(cursor.getColumnIndex("enable_due_time")) == 1;

			Priority priority = Priority.MEDIUM;
			int priorityId = cursor.getInt(cursor.getColumnIndex("priority"));
			// Reverses addTask's mapping: 1, 2, 3, -1 and -2 give HIGH, HIGHEST, UNKNOWN, LOW and
			// LOWEST. 0 and any other stored value give MEDIUM.
			if (priorityId != 0)
			{
				if (priorityId == 1)
					priority = Priority.HIGH;
				else if (priorityId == 2)
					priority = Priority.HIGHEST;
				else if (priorityId == 3)
					priority = Priority.UNKNOWN;
				else if (priorityId == -1)
					priority = Priority.LOW;
				else if (priorityId == -2)
					priority = Priority.LOWEST;
			}

			int taskIndex = cursor.getInt(cursor.getColumnIndex("position"));
			TRecurrence recurrence = getRecurrence(taskId, cursor.getInt(cursor.getColumnIndex("recurrence_type")));

			recurrence.setStartTime(startReminderTime == null ? new GregorianCalendar() : startReminderTime);
			boolean showInCalendar = cursor.getInt(cursor.getColumnIndex("show_in_calendar")) == 1;
            DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
            long taskCategoryId = cursor.getLong(cursor.getColumnIndex("category_id"));
			// With a cache, a category missing from it, such as a deleted one when the cache holds
			// only non-deleted categories, gives null.
			Category category = (cachedCategories != null)
					? cachedCategories.get(taskCategoryId)
					: dbHelper.getCategoryRepository().get(taskCategoryId);

			ETask result = new ETask(
					taskId,
					cursor.getLong(cursor.getColumnIndex("global_id")),
					cursor.getLong(cursor.getColumnIndex("parent_id")), 
					cursor.getLong(cursor.getColumnIndex("list_id")), 
					cursor.getString(cursor.getColumnIndex("google_id")), 
					cursor.getString(cursor.getColumnIndex("google_pos")), 
					expanded,
					cursor.getString(cursor.getColumnIndex("title")), 
					startTime, 
					isEnabledStartDate, 
					dueTime, 
					isEnabledDueDate, 
					(byte) cursor.getInt(cursor.getColumnIndex("completion")), 
					priority,
					reminderTimeList, placeReminderList,
					recurrence, 
					cursor.getString(cursor.getColumnIndex("notes")), 
					showInCalendar,
					taskIndex,
                    category,
					cursor.getString( cursor.getColumnIndex( "location" ) ),
					( ArrayList<AdditionalField> ) getAdditionalField( taskId ),
					widgetExpanded,
					cursor.getString( cursor.getColumnIndex( "cloud_filename" ) ),
					cursor.getString( cursor.getColumnIndex( "cloud_etag" ) ),
					cursor.getString( cursor.getColumnIndex( "cloud_uid" ) ),
					cursor.getInt( cursor.getColumnIndex( "cloud_exist" ) ) != 0,
					cursor.getString( cursor.getColumnIndex( "cloud_filename_md5" ) ) );

			GregorianCalendar lastChange = new GregorianCalendar();

			lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("updated")));
			result.setLastChanged(lastChange);

			GregorianCalendar positionLastChange = new GregorianCalendar();

			positionLastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("position_updated")));
			result.setPositionLastChanged(positionLastChange);

			return result;
		}
		
		return null;
    }

    /**
     * Create ETaskSync object from Cursor
     *
     * @param cursor cursor positioned on a task row
     * @param cachedCategories categories by id, or null to load them from the database
     * @return ETaskSync object
     */
    public ETaskSync provideTaskSync(Cursor cursor, LongSparseArray<Category> cachedCategories) {
        // Adds the change times and position to the full task built by provideTask from the same
        // row.
        if (cursor != null) {

            GregorianCalendar lastChange = new GregorianCalendar();

            lastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("updated")));

            GregorianCalendar positionLastChange = new GregorianCalendar();

            positionLastChange.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("position_updated")));

            int position = cursor.getInt(cursor.getColumnIndex("position"));
            ETask task = provideTask( cursor, cachedCategories);

            ETaskSync taskSync = new ETaskSync(task, lastChange, positionLastChange, position);

            return taskSync;
        }
        return null;
    }
	/**
	 * Delete all data from database and the attachments of the tasks
	 */
	public void purge()
	{
		// Before anything is deleted, active place reminders of incomplete tasks are gathered and
		// sent to GeofenceService with a REMOVE action, with a random action string on the Intent.
		Cursor cursorPlaceReminder = getActivePlaceReminder(false);
		ArrayList<PlaceReminder> geofenceList = new ArrayList<PlaceReminder>(cursorPlaceReminder.getCount());

		try{
			if (cursorPlaceReminder.moveToFirst())
				do{
					geofenceList.add(providePlaceReminder(cursorPlaceReminder));
				}while (cursorPlaceReminder.moveToNext());
		} finally {
			cursorPlaceReminder.close();
		}
		if (geofenceList.size() > 0) {
			Intent intent = new Intent(context, GeofenceService.class);
			intent.setAction(String.valueOf(Math.random()));
			intent.putExtra("action", GeofenceService.Action.REMOVE);
			intent.putExtra("geofence", geofenceList);
			context.startService(intent);
		}

		DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
		TagRepository tagRep = dbHelper.getTagRepository();
		// All to-do tag references are removed through the tag repository.
		tagRep.deleteAllToDoRef();

		// remove attachment references of the tasks and attachments left without references

		String selection = null;
		String[] selectionArgs = null;
		// At most 500 task global ids are read. Their attachment references are deleted in the
		// EPIM database, and then every attachment no reference points to any more, after which
		// ClearFileIntentService is started.
		Cursor cursor = database.query(false, EPIMSQLiteOpenHelper.quoteTable(TASKS_TABLE), new String[]{"global_id"}, selection, selectionArgs,
				null, null, null, "500");
		try {
			if (cursor.moveToFirst()) {
				List<Long> globalIdList = new ArrayList<>(cursor.getCount());
				int globalIdIndex = cursor.getColumnIndex("global_id");
				do {
					globalIdList.add(cursor.getLong(globalIdIndex));
				} while (cursor.moveToNext());

				SQLiteDatabase attachmentDatabase = dbHelper.getWritableDatabase();
				String attachmentRefDeleteSql = "DELETE FROM " + EPIMSQLiteOpenHelper.quoteTable(AttachmentRef.class.getSimpleName()) + " WHERE objectGlobalId IN (" + SQLiteRepository.getCommaSeparatedIdList(globalIdList) + ")";
				attachmentDatabase.execSQL(attachmentRefDeleteSql);

				String attachmentDeleteSql = "DELETE FROM " + EPIMSQLiteOpenHelper.quoteTable(Attachment
						.class.getSimpleName()) + " WHERE _id NOT IN (SELECT attachmentId FROM " + EPIMSQLiteOpenHelper.quoteTable(AttachmentRef.class.getSimpleName()) + ")";
				attachmentDatabase.execSQL(attachmentDeleteSql);

				ClearFileIntentService.start(context);
			}
		} finally {
			cursor.close();
		}

		// Every list and task table is emptied, lists included, and no default list is inserted
		// here; setDefaultData() creates one again. The additional field tables are left as they
		// are.
		database.delete(TASKS_TABLE, null, null);
		database.delete(LISTS_TABLE, null, null);
		database.delete(REPEAT_INFO_TABLE, null, null);
		database.delete(EVENT_REMINDER_TABLE, null, null);
		database.delete(EVENT_SHADOW_REMINDER_TABLE, null, null);
		database.delete(PLACE_REMINDER_TABLE, null, null);
	}
	/**
	 * Compare current tasks and indexes in DB
	 */
	public void rebuildIndexes()
	{
		// Renumbers each list in pre-order: top-level tasks in position order, with ties broken by
		// start, due, title and update time, each followed by its subtree. A task with two
		// children followed by another task gives 1, 2, 3, 4.
		List<EList> lists = getAllLists();
		int i;
		
		for (EList mList : lists)
		{
			String where = "list_id=" + mList.getId() + " AND parent_id is null AND deleted = 0";
			Cursor cursor = database.query(TASKS_TABLE, null, where, null, null, null, "position ASC, date_from ASC, date_to ASC, title ASC, updated ASC");
			
			if (cursor != null)
			{
				i = 0;
				try
				{
					while (cursor.moveToNext())
					{
						i++;
						ETask task = getTask(cursor.getLong(cursor.getColumnIndex("_id")));
						// Top-level tasks are rewritten only when their number changes. updateTask
						// with shiftPositions false also rewrites reminders, recurrence and the
						// calendar entry.
						if (task.getIndex() != i)
						{
							task.setIndex(i);
							updateTask(task, false);
						}
						i = rebuildIndexesInChildren(task);
					}
				}
				finally
				{
					cursor.close();
				}
			}
	    		
		}
	}
	/**
	 * Compare current tasks and indexes in parent task sub tasks list
	 */
	public int rebuildIndexesInChildren(ETask task)
	{
		// Numbers the non-deleted children of a task from the task's own index plus one, going
		// into each child's subtree, and returns the last number used. Every child is rewritten
		// through updateTask, changed or not.
		String where = "parent_id = " + task.getId() + " AND deleted = 0";
		Cursor cursor = database.query(TASKS_TABLE, null, where, null, null, null, "position ASC, date_from ASC, date_to ASC, title ASC, updated ASC");
		
		int i = task.getIndex();
		
		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					i++;
					ETask ch_task = getTask(cursor.getLong(cursor.getColumnIndex("_id")));
					ch_task.setIndex(i);
					updateTask(ch_task, false);
					i = rebuildIndexesInChildren(ch_task);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		
		return i;
	}

	/**
	 * Maps a field type's global id to its row id. It throws RuntimeException when nothing
	 * matches.
	 */
	public Long resolveAdditionalFieldTypeGlobalId(Long globalId)
	{
		Cursor cursor = database.query(AdditionalFieldType.class.getSimpleName(), new String[] { "_id" }, "global_id=" + globalId,null, null,null, null);
		try {
			if(cursor.moveToFirst())
			{
				return cursor.getLong( cursor.getColumnIndex( "_id" ) );
			}else{
				throw new RuntimeException("Can't resolve global id");
			}
		}
		finally {
			cursor.close();
		}
	}
	/**
	 * Resolve global list id
	 * @param globalId global list id
	 * @return list id
	 */
	public Long resolveListGlobalId(Long globalId)
	{
		// Maps a list's global id to its row id, deleted lists included. It throws
		// RuntimeException when nothing matches.
		Cursor cursor = database.query( LISTS_TABLE, new String[] { "_id" }, "global_id=" + globalId,null, null,null, null);
		try {
			if(cursor.moveToFirst())
			{
				return cursor.getLong( cursor.getColumnIndex( "_id" ) );
			}else{
				throw new RuntimeException("Can't resolve global id");
			}
		}
		finally {
			cursor.close();
		}
	}
	/**
	 * Resolve global task id
	 * @param globalId global task id
	 * @return task id
	 */
	public Long resolveTaskGlobalId(Long globalId)
	{
		// Maps a task's global id to its row id, deleted tasks included. It throws
		// RuntimeException when nothing matches.
		Cursor cursor = database.query(TASKS_TABLE, new String[] { "_id" }, "global_id=" + globalId,null, null,null, null);
		try {
			if(cursor.moveToFirst())
			{
				return cursor.getLong( cursor.getColumnIndex( "_id" ) );
			} else {
				throw new RuntimeException("Can't resolve global id");
			}
		}
		finally {
			cursor.close();
		}
	}

	/**
	 * Get tasks for search query
	 * @param query search query
	 * @param sortIndex sort index
	 * @param hideCompleted hide completed
	 * @param includeTitle include title column
	 * @param includeNotes include notes column
	 * @param includeLocation include location column
	 * @param includeContact include tasks linked to matching contacts
	 * @param includeTag include tag column
	 * @param includeCustom include custom field values
	 * @return list of matched tasks
	 */
	public List<ETask> searchTasks(String query, int sortIndex, boolean hideCompleted,
								   boolean includeTitle, boolean includeNotes, boolean includeLocation, boolean includeContact, boolean includeTag, boolean  includeCustom)
	{
		// Returns an empty list without querying when no field is selected. Otherwise it builds
		// tasks from getSuggestions with one shared category cache.
		List<ETask> result = new ArrayList<ETask>();
		boolean atl = includeTitle || includeNotes || includeContact || includeLocation || includeTag || includeCustom;
		if (atl)
		{
			DBEpimHelper dbHelper = DBEpimHelper.getInstance(context);
			CategoryRepository categoryRepository = dbHelper.getCategoryRepository();
			CategoryDeleted categoryDeletedSpecification = new CategoryDeleted(false);
			LongSparseArray<Category> cachedCategories = categoryRepository.getSparseArray(categoryRepository.get(categoryDeletedSpecification));
			Cursor cursor = getSuggestions(query, sortIndex, hideCompleted, includeTitle, includeNotes, includeLocation, includeContact, includeTag, includeCustom);
			if (cursor.moveToFirst())
			{
				do
				{
					result.add(provideTask(cursor, cachedCategories));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Set default database tasks data (default list)
	 */
	public void setDefaultData()
	{
		// Inserts a default list through the static database, for example after purge has emptied
		// the Lists table.
		setDefaultData(database);
	}
	/**
	 * execute SQL insert query for default data
	 * @param db sqlite database
	 */
	public void setDefaultData(SQLiteDatabase db) {
		// Inserts the localized default list with default_list = 1 at index 0 and a global id from
		// EPIMGlobalObject.generateGlobalId, fed by SecureRandom. The title is placed between
		// double quotes in the SQL text.
		SecureRandom random = new SecureRandom();
		db.execSQL("INSERT INTO Lists (title, default_list, updated, list_index, global_id) VALUES " +
				"(\"" + context.getString(R.string.todo) + "\", 1, " + System.currentTimeMillis() + ", 0, " +
                EPIMGlobalObject.generateGlobalId(random) + ");");
	}

	/**
	 * mark task as present remotely
	 * @param taskId task id
	 */
	public synchronized void setPresentRemotely(long taskId) {
		// Marks one task as present on the remote side, the counterpart of clearRemotelyPresent.
		ContentValues values = new ContentValues();
		values.put("cloud_exist", 1);
		database.update(TASKS_TABLE, values, "_id = ?", new String[] { taskId + ""});
	}

	/**
	 * Check, if exist tasks with specified category ID.
	 * @param categoryID  category id
	 * @return is exist
	 */
	public boolean taskWithCategoryExist(long categoryID)
	{
		// Counts rows marked deleted too, so a category used only by deleted tasks still reports
		// true.
		Cursor cursor = database.rawQuery("SELECT 1 FROM " + EPIMSQLiteOpenHelper.quoteTable(DBTasksHelper.TASKS_TABLE) + " WHERE category_id=" + String.valueOf(categoryID), null);
		try
		{
			return cursor.moveToFirst() && cursor.getCount() > 0;
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Rewrites the name and global id and stamps last_changed with now. Returns the number of rows
	 * changed.
	 */
	public int updateAdditionalFieldType(AdditionalFieldType additionalFieldType)
	{
		ContentValues values = new ContentValues();
		values.put("global_id", additionalFieldType.getGlobalId());
		values.put("type_name", additionalFieldType.getTypeName());
		values.put("last_changed", System.currentTimeMillis());


		return database.update(AdditionalFieldType.class.getSimpleName(), values, "_id="+additionalFieldType.getId(), null);

	}
	/**
	 * delete all tasks and events calendar entry and reinsert tasks in calendar
	 */
	public void updateAllCalendarEvents()
	{
		// Drops every to-do entry from the calendar and re-adds each non-deleted calendar-visible
		// task. The 0 passed as eventId is used only for tasks without an id.
		calendarHelper.deleteAllDisplayToDoTask();
		Cursor cursor = database.query(TASKS_TABLE, null, "show_in_calendar = ? AND deleted = ?", new String[] { "1", "0" }, null, null, null);

		if (cursor.moveToFirst())
		{
			do
			{
				addCalendarEvent(provideTask(cursor, null), 0);
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	/**
	 * Handle localized default data (for system locale and first item of creating)
	 * @param context current context
	 * @param updatedContext updated current context
	 */
	public void updateLanguageDefaultData(Context context, Context updatedContext) {
		// Renames lists that still carry a generated title after a language change: the old
		// default title becomes the new one, and an old numbered title keeps its number in the new
		// pattern. If the old pattern's prefix is "List " and a list is "List 3", it becomes the
		// new pattern formatted with 3. pattern_list must contain '%', or the substring call
		// throws.
		List<EList> allLists = getAllLists();
		String oldDefaultListTitle = context.getString(R.string.todo);
		String oldAddingListTitle = context.getString(R.string.pattern_list);
		String defaultPartOfAddingListTitle = oldAddingListTitle.substring(0, oldAddingListTitle.indexOf('%'));

		Pattern p = Pattern.compile("\\d+");
		for (EList list : allLists) {
			if (list.getTitle().equals(oldDefaultListTitle)) {
				list.setTitle(updatedContext.getString(R.string.todo));
				updateList(list, false);
			} else if (Pattern.matches(defaultPartOfAddingListTitle + "\\d+?", list.getTitle())) {
				Matcher m = p.matcher(list.getTitle());
				m.find();
				String listNumber = list.getTitle().substring(m.start(), m.end());
				int numberInt = Integer.parseInt(listNumber);
				list.setTitle(updatedContext.getString(R.string.pattern_list, numberInt));
				updateList(list, false);
			}
		}
	}
	/**
	 * Update list
	 * @param list list object
	 * @param shiftPositions check if need to change position for existing items
	 * @return true if update successful
	 */
	public boolean updateList(EList list, boolean shiftPositions)
	{
		// Saves the Google id as well.
		return updateList(list, shiftPositions, true);
	}
	/**
	 * Update list
	 * @param list list object
	 * @param shiftPositions check if need to change position for existing items
	 * @param saveGoogleId also save google id of the list
	 * @return true if update successful
	 */
	public boolean updateList(EList list, boolean shiftPositions, boolean saveGoogleId)
	{
		// With shiftPositions the list must exist and not be deleted, or false is returned. Its
		// old slot is closed and its new one opened; with 4 lists, moving from 1 to 3 first pulls
		// indexes above 1 down, then pushes those at 3 and above up. The target is clamped to
		// 0..count like in addList.
		if (shiftPositions)
		{
			EList mList = getList(list.getId());
			if (mList == null)
				return false;
			int count = getListCount();
			int i = list.getIndex() < 0 ? count + 1 : list.getIndex();
			i = Math.min(Math.max(i, 0), count);
			list.setIndex(i);
			
			if (count > 1)
			{
				database.execSQL("UPDATE " + LISTS_TABLE + " SET list_index = list_index-1 WHERE list_index > " + mList.getIndex());
				database.execSQL("UPDATE " + LISTS_TABLE + " SET list_index = list_index+1 WHERE list_index >= " + i);
			}	
		}
		
		ContentValues values = new ContentValues();
		values.put("title", list.getTitle());
		values.put("global_id", list.getGlobalId());
		values.put("list_index", list.getIndex());
		if (saveGoogleId)
			values.put("google_id", list.getGoogleId());
		values.put("updated", System.currentTimeMillis() - 1);

		return database.update(LISTS_TABLE, values, "_id = ?", new String[] { String.valueOf(list.getId()) }) > 0;
	}
	
	/**
	 * Update task reminder
	 * @param task task object
	 * @param from reminders earlier than this time are changed
	 * @param to new reminder time, 0 to delete the reminders
	 */
	public synchronized void updateReminder(ETask task, long from, long to)
	{
		// Never adds a reminder when none was moved.
		updateReminder(task, from, to, false);
	}
	/**
	 * Update task reminder
	 * @param task task object
	 * @param from reminders earlier than this time are changed
	 * @param to new reminder time, 0 to delete the reminders
	 * @param add add reminder if none was changed
	 */
	public synchronized void updateReminder(ETask task, long from, long to, boolean add)
	{
		// Works only when the task row exists, whatever its deleted flag, and stamps its updated
		// time. Every timed reminder earlier than from is moved to to, or deleted when to is 0;
		// from = now with to = now plus ten minutes moves all past reminders ten minutes ahead.
		// Only event_reminder rows change, unless add inserts a new one.
		Cursor savedTaskCursor =
				database.query(TASKS_TABLE, new String[]{"show_in_calendar"}, "_id = ?", new String[]{String.valueOf(task.getId())}, null, null, null);
		if (savedTaskCursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("updated", new GregorianCalendar().getTimeInMillis());
			database.update(TASKS_TABLE, values, "_id = ?", new String[]{String.valueOf(task.getId())});

			long after = from;
			long before = to;

			if (before == 0)
				database.delete(EVENT_REMINDER_TABLE, EVENT_REMINDER_TABLE + ".reminder_time<" + String.valueOf(after) + " AND " + EVENT_REMINDER_TABLE + ".eventId=" + task.getId(), null);
			else {
				ContentValues cValues = new ContentValues();
				cValues.put("reminder_time", to);
				// When no reminder moved and add is set, a reminder at to is inserted into both
				// reminder tables.
				if ((database.update(EVENT_REMINDER_TABLE, cValues, EVENT_REMINDER_TABLE + ".reminder_time<" + String.valueOf(after) + " AND " + EVENT_REMINDER_TABLE + ".eventId=" + task.getId(), null) == 0) && add) {
					cValues.put("eventId", task.getId());
					database.insert(EVENT_REMINDER_TABLE, null, cValues);
					database.insert(EVENT_SHADOW_REMINDER_TABLE, null, cValues);
				}
			}

			int mShowInCalendar = savedTaskCursor.getInt(savedTaskCursor.getColumnIndex("show_in_calendar"));

			// The calendar copy gets the same change when the stored task is shown in the calendar
			// and has an entry.
			if (mShowInCalendar > 0) {
				EEvent calendarTask = calendarHelper.getDisplayToDoTask(task.getId());
				if (calendarTask != null) {
					calendarHelper
							.updateReminder(calendarTask, after, before, true);
				}
			}
		}
		savedTaskCursor.close();
	}
	/**
	 * Update task reminders
	 * @param from reminders earlier than this time are changed
	 * @param to new reminder time, 0 to delete the reminders
	 */
	public synchronized void updateReminders(long from, long to)
	{
		// Applies the same move or delete to the reminders of every task: those above 0 and
		// earlier than from. The updated stamp goes on first, because once the reminders are moved
		// or deleted the subquery would no longer find those tasks.
		long date = System.currentTimeMillis();

		long after = from;
		long before = to;

		database.execSQL("UPDATE " +TASKS_TABLE+ " SET updated="
				+date
				+" WHERE _id IN"
				+" ( SELECT eventId FROM "
				+EVENT_REMINDER_TABLE
				+" WHERE reminder_time>0"
				+" AND reminder_time<"
				+after
				+")");

		if (before == 0)
			database.delete(EVENT_REMINDER_TABLE, EVENT_REMINDER_TABLE + ".reminder_time > ? AND " + EVENT_REMINDER_TABLE + ".reminder_time < ?", new String[] {"0", after + ""});
		else
		{
			ContentValues values = new ContentValues();
			values.put("reminder_time", to);
			database.update(EVENT_REMINDER_TABLE, values, EVENT_REMINDER_TABLE + ".reminder_time > 0 AND " + EVENT_REMINDER_TABLE + ".reminder_time < ?", new String[] {after + ""});
		}
	}
	
	/**
	 * Update task
	 * @param todo task object
	 * @param shiftPositions check if need to change position for existing items
	 */
	public synchronized void updateTask(ETask todo, boolean shiftPositions)
	{
		// Saves a task. A completed task is marked deleted instead when the preference removes
		// completed tasks at once. With shiftPositions a task found only among deleted rows is
		// restored as new: it takes a slot at its index (1 when unset) and pushes the later tasks
		// down. A task not found at all is not written.
		if (todo.isCompleted() && ToDoPreferenceFragment.deleteCompletedRightNow(context))
		{
			deleteTask(todo.getId(), false);
			return;
		}
		
		ContentValues values = new ContentValues();
		
		long date = System.currentTimeMillis();
		
		if (shiftPositions)
		{
			boolean newTask = false;
	    	ETask oldTask = getTask(todo.getId());
	    	if (oldTask == null)
	    	{	
	    		oldTask = getTaskDeleted(todo.getId());
	    		newTask = true;
	    	}
	    	if (oldTask == null)
	    		return;

			if (newTask)
			{
				int count = getTaskCountInList(todo.getListID());
				
				if (todo.getIndex() <= 0)
				{
					todo.setIndex(1);
				}
					
				if (count > 0)
					database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position+1, position_updated = " + (date - 1) 
									 + " WHERE position >= " + todo.getIndex()
									 + " AND list_id = ?", new Object[] { todo.getListID() });
				values.put("position", todo.getIndex());
				values.put("position_updated", date - 1);
			} 
			else
			{
				// For an existing task whose index changed or is unset, the old slot is closed and
				// the new one opened. Moving from 2 to 5 pulls positions above 2 up, then pushes 5
				// and above down. An unset index becomes the parent's position plus one, or 1 at
				// the top.
				if (oldTask.getIndex() != todo.getIndex() || todo.getIndex() <= 0)
				{
					int count = getTaskCountInList(todo.getListID());
					
					if (todo.getIndex() <= 0)
					{
						if (todo.getParentID() > 0)
							todo.setIndex(getTask(todo.getParentID()).getIndex() + 1);
						else 
							todo.setIndex(1);
					}
					values.put("position", todo.getIndex());
					values.put("position_updated", date - 1);
						
		
					if (count > 0)
					{
						database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position-1, position_updated = " + (date  - 1)
										 + " WHERE position > " + oldTask.getIndex() 
										 + " AND list_id = " + todo.getListID());
						database.execSQL("UPDATE " + TASKS_TABLE + " SET position = position+1, position_updated = " + (date  - 1)
										 + " WHERE position >= " + todo.getIndex() 
										 + " AND list_id = " + todo.getListID());
					}
				}
			}

		} else {
			// Without shifting, the position is stored as given and other tasks keep theirs.
			values.put("position", todo.getIndex());
			values.put("position_updated", date - 1);
		}
		
		values.put("cloud_etag", todo.getETag());
		values.put("cloud_exist", todo.isRemotelyPresent());
        values.put("cloud_filename", todo.getCloudFileName());
        values.put("cloud_uid", todo.getUid());
        values.put("global_id", todo.getGlobalId());
		values.put("parent_id", todo.getParentID() > 0 ? todo.getParentID() : null);
		values.put("list_id", todo.getListID());
		values.put("updated", date - 1);
		values.put("title", todo.getSubject());
		values.put("date_from", todo.getStartTime() != null ? todo.getStartTime().getTimeInMillis() : null);
		values.put("enable_start_time", todo.isEnabledStartTime() ? 1 : 0);
		values.put("date_to", todo.getDueTime() != null ? todo.getDueTime().getTimeInMillis() : null);
		values.put("enable_due_time", todo.isEnabledDueTime() ? 1 : 0);
		values.put("completion", todo.isCompleted() ? 100 : 0);
		values.put("expanded", todo.getExpanded() ? 1 : 0);
		//stored priority: -2 lowest, -1 low, 0 medium, 1 high, 2 highest, 3 unknown
		if (todo.getPriority().getId() == 3) values.put("priority", -2);
		else if (todo.getPriority().getId() == 4) values.put("priority", 2);
		else if (todo.getPriority().getId() == 5) values.put("priority", 3);
		else values.put("priority", -(todo.getPriority().getId()-1));
		values.put("notes", todo.getNotes());
		values.put("recurrence_type", todo.getRecurrence().getType());
		values.put("show_in_calendar", todo.getShowedInCalendar() ? 1 : 0);
        values.put("category_id", todo.getCategory().getId());
        values.put("location", todo.getLocation());
        // Writing deleted = 0 restores a task that was only marked deleted.
        values.put("deleted", 0);

        // The RepeatInfo row is updated when it exists, inserted when it does not, and removed for
        // non-repeating tasks.
        if (todo.getRecurrence().getType() != 0)
		{
			Cursor cursor = fetchRecurrence(todo.getId());
			if (cursor.getCount() > 0)
			{				
				updateRecurrence(todo.getId(), todo.getRecurrence());
			}
			else
			{
				 insertRecurrence(todo.getId(), todo.getRecurrence());
			}
			cursor.close();
		}
		else
		{
			clearRecurrence(todo.getId());
		}
		
		database.update(TASKS_TABLE, values, "_id=" + todo.getId(), null);

		// All reminders are deleted and reinserted from the task, so the shadow table is reset to
		// the task's current times too.
		database.delete(EVENT_REMINDER_TABLE, EVENT_REMINDER_TABLE + ".eventId=" + todo.getId(), null);
		database.delete(EVENT_SHADOW_REMINDER_TABLE, EVENT_SHADOW_REMINDER_TABLE + ".eventId=" + todo.getId(), null);
		database.delete(PLACE_REMINDER_TABLE, PLACE_REMINDER_TABLE + ".eventId=" + todo.getId(), null);

		for (GregorianCalendar reminderTime : todo.getRemindersTime())
		{
			ContentValues cValues = new ContentValues();
			cValues.put("eventId", todo.getId());
			cValues.put("reminder_time", reminderTime.getTimeInMillis());
			database.insert(EVENT_REMINDER_TABLE, null, cValues);
			database.insert(EVENT_SHADOW_REMINDER_TABLE, null, cValues);
		}

		for (PlaceReminder placeReminder : todo.getPlaceReminder()) {
			ContentValues cValues = new ContentValues();
			// Place reminders that already have an id are reinserted with it, and the id of each
			// insert is written back.
			if(placeReminder.getId()!=null)
				cValues.put("_id", placeReminder.getId());
			cValues.put("eventId", todo.getId());
			cValues.put("placeId", placeReminder.getPlaceId());
			cValues.put("placeName",placeReminder.getPlaceName());
			cValues.put("latitude",placeReminder.getLatitude());
			cValues.put("longitude",placeReminder.getLongitude());
			cValues.put("radius",placeReminder.getRadius());
			placeReminder.setId(database.insert(PLACE_REMINDER_TABLE, null, cValues));
		}
		
		// The calendar copy is updated or created for calendar-visible tasks and removed for all
		// others.
		if (todo.getShowedInCalendar())
		{
			updateCalendarTask(todo);
		}
		else deleteCalendarTask(todo.getId());
	}

	/**
	 * Replaces all additional field values of the task. insertOrThrow throws SQLException on a
	 * failed insert, for instance a global id already used, since global_id is UNIQUE.
	 */
	public synchronized void updateTaskAdditionalField(ETask task)
	{
		database.delete(AdditionalField.class.getSimpleName(), "id_todo=" + task.getId(),null);

		for (AdditionalField field: task.getAdditionalFields()) {
			ContentValues cValues = new ContentValues();
			cValues.put("global_id", field.getGlobalId());
			cValues.put("id_todo", task.getId());
			cValues.put("id_type", field.getTypeId());
			cValues.put("value", field.getValue());
			database.insertOrThrow(AdditionalField.class.getSimpleName(), null, cValues);
		}

	}
	/**
	 * Update task expand state
	 * @param taskId task id
	 * @param expanded tree expand state
	 * @return true if update successful
	 */
	public boolean updateTaskExpanded(long taskId, boolean expanded) 
	{
		// Returns true when the row was found and changed.
		ContentValues values = new ContentValues();
		values.put("expanded", expanded ? 1 : 0);
		return database.update(TASKS_TABLE, values, "_id = ?", new String[] { String.valueOf(taskId) }) > 0;
	}
	/**
	 * Update task google data
	 * @param taskId task id
	 * @param googleId google id of task
	 * @param googlePos google position of task
	 * @return true if update successful
	 */
	public boolean updateTaskGoogleData(long taskId, String googleId, String googlePos) 
	{
		ContentValues values = new ContentValues();
		// A null or empty Google id is stored as NULL rather than as an empty string.
		if (googleId != null && googleId.length() > 0)
			values.put("google_id", googleId);
		else values.putNull("google_id");
		values.put("google_pos", googlePos);
		return database.update(TASKS_TABLE, values, "_id" + "=" + Long.toString(taskId), null) > 0;
	}
	/**
	 * Update task last changed
	 * @param task task object
	 */
	public synchronized void updateTaskLastChanged(ETask task)
	{
		ContentValues values = new ContentValues();
		// Only stamps updated with now, so the task shows up in getChangedEvents after that
		// moment.
		values.put("updated", System.currentTimeMillis());

		database.update(TASKS_TABLE, values, "_id" + "=" + task.getId(), null);
	}
	/**
	 * Update task position
	 * @param taskId task id
	 * @param index index in list
	 * @param parentId parent task id
	 * @return true if update successful
	 */
	public boolean updateTaskPosition(long taskId, int index, long parentId)
	{
		// Writes the position and parent of one task without shifting the others; a parent id of 0
		// or below is stored as NULL.
		ContentValues values = new ContentValues();
		values.put("position", index);
		values.put("parent_id", parentId > 0 ? parentId : null);
		values.put("position_updated", System.currentTimeMillis() - 1);
		return database.update(TASKS_TABLE, values, "_id = ?", new String[] { String.valueOf(taskId) }) > 0;
	}
}
