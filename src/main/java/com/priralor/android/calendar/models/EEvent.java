/*
 * Models a calendar event that may be linked to a to-do item, a Google id or a CalDAV file, and
 * renders it as an Android Parcel, a plain-text summary or iCalendar property lines. Every
 * constructor ends in the private init methods, which replace null arguments with defaults for
 * times, priority, category, reminder lists and recurrence. Start and due are mutable calendars
 * that are handed out to callers and changed in place by setters. writeToParcel and the Parcel
 * constructor must keep one field order, and toIcal reads series children from the calendar
 * database for EXDATE and RDATE lines.
 */
package com.priralor.android.calendar.models;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.priralor.android.calendar.activities.PreviewEventActivity;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.davsync.CalendarAttachmentsSyncManager;
import com.priralor.android.davsync.model.CloudObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import net.fortuna.ical4j.model.property.ExDate;

/**
 * Events sort by start instant, then due instant, then id. equals compares most user-visible
 * content, and hashCode uses only the global id, which equals also requires to match.
 */
public class EEvent extends EPIMGlobalObject implements Comparable<Object>, Parcelable, CloudObject {

    /**
     * Values stored in repeating. SINGLE_TASK is the default set by most constructors, and toIcal
     * turns children marked TASK_LEFT_OUT_FROM_REPEATING into RDATE periods.
     */
    public static final int SINGLE_TASK = 0;
    public static final int TASK_FROM_REPEATING = 1;
    public static final int TASK_LEFT_OUT_FROM_REPEATING = 2;

    /**
     * Holds one of the constants above; nothing in this class checks the range, and equals ignores
     * it.
     */
    private int repeating;
    /**
     * Series parent id, -1 when no parent is given. toIcal looks up series children only when it
     * is positive.
     */
    private long idParent;
    private String subject;
    /**
     * Wall-clock start in its own calendar zone. getStartTime hands out this same object and the
     * setStart* methods change it in place, so a caller that changes the returned calendar changes
     * the event.
     */
    private GregorianCalendar startTime;
    /**
     * The UTC start and due values are only stored and returned; no method here derives them, and
     * they are neither parcelled nor compared by equals.
     */
    private GregorianCalendar startTimeUTC;
    private GregorianCalendar dueTime;
    private GregorianCalendar dueTimeUTC;
    private boolean isAllDay;
    /**
     * Progress value; isCompleted treats 100 and above as done, and setCompleted writes exactly
     * 100 or 0.
     */
    private byte completion;
    private Priority priority;
    private Category category;
    private String location;
    /**
     * Time-based reminders, kept in the order given; equals compares them position by position.
     */
    private List<EEventReminder> reminders;
    /**
     * Location reminders; equals compares only their ids, position by position.
     */
    private ArrayList<PlaceReminder> placeReminders;
    private CRecurrence recurrence;
    /**
     * Exception dates, null until setExDates is called; getSeriesDates drops the occurrences they
     * match.
     */
    private LinkedList<ExDate> exDates;
    private String notes;
    /**
     * Linked to-do id; any value above zero makes isToDo true, which changes the preview screen
     * and the request code.
     */
    private long toDoTaskID;
    private String googleID;
    private boolean deleted;
    /**
     * Time zone id, replaced by the device default id when null or empty at construction. toIcal
     * resolves it with TimeZone.getTimeZone to shift timed values, and an unknown id resolves to
     * GMT there.
     */
    private String timeZone;
    /**
     * Set only through setLockTimezone and reset to false by init, so the Parcel constructor
     * applies it after init.
     */
    private boolean lockTimezone;
    /**
     * When set, toIcal writes it as LAST-MODIFIED, formatted in this calendar's own zone with a Z
     * suffix.
     */
    private GregorianCalendar lastChanged;
    /**
     * Exported as TRANSP: true gives OPAQUE, false gives TRANSPARENT.
     */
    private boolean exclusive;
    private String recurrenceId;

    private boolean localEvent;

    /**
     * CalDAV sync state for the CloudObject interface. A non-empty caldavFileName makes fromCloud
     * true, and assignNameAndUID derives that name from uid.
     */
    protected String uid;
    protected String eTag;
    protected String caldavFileName;
    /**
     * Only ever set to true here, by setRemotelyPresent or by a constructor argument.
     */
    protected boolean remotelyPresent;
    protected String caldavFileNameMd5;

    /**
     * Tags and contacts are set by no constructor and stay null until their setters run;
     * attachmentList, by contrast, starts as a new empty list on every init.
     */
    private List<Tag> tagList;

    private List<Contact> contactList;

    private List<Attachment> attachmentList;

    /**
     * Builds an event from init defaults only: start and due are the current minute, and there are
     * no ids, no UID and no CalDAV file name.
     */
    public EEvent() {
        init(null, null, SINGLE_TASK, -1L, "", null, null, false, (byte)0, null, null, null,
                null, null, null, "", 0L, "", false, false, false,
                null, null, null, null, false, null, null);
    }

    /**
     * Creates a brand-new event: a random UID and .ics file name, a global id hashed from that
     * UID, and the reminder chosen in the user's preferences. The UID must be assigned first,
     * since the hash reads it.
     */
    public EEvent(Context ctx) {
        this(null, null);
        assignNameAndUID();
        globalId = CalendarAttachmentsSyncManager.Companion.getMd5Hash(uid);
        // Replaces the empty list init created; the preferred reminder's time is computed from
        // startTime, which here is the current minute. A NONE preference leaves the list empty.
        reminders = new ArrayList<EEventReminder>();
        CReminder reminder = CReminder.byPreference(ctx);
        if (reminder != CReminder.NONE) {
            reminders.add(new EEventReminder(reminder, CReminder.countReminderTime(reminder, startTime)));
        }
    }

    /**
     * localEvent here reads the field itself, which is still false in a fresh object, so the
     * result matches the no-argument constructor apart from the two ids.
     */
    public EEvent(Long id, Long globalId) {
        init(id, globalId, SINGLE_TASK, -1L, "", null, null, false, (byte)0, null, null, null, null, null, null,
                "", 0l, "", false, localEvent, false, null, null, null, null, false, null, null);
    }

    /**
     * Full form without a recurrence id, which stays null.
     */
    public EEvent(Long id, Long globalId, int repeating, long idParent, String subject, GregorianCalendar start_time, GregorianCalendar due_time,
                  boolean is_all_day, byte completion, Priority priority, Category category, String location, List<EEventReminder> reminders,
                  ArrayList<PlaceReminder> placeReminders, CRecurrence recurrence, String notes, long toDoTaskID, String googleID, boolean deleted,
                  boolean localEvent, boolean exclusive, String timeZone, String caldavFileName, String eTag, String uid, boolean remotelyPresent,
                  String caldavFileNameMd5) {
        init(id, globalId, repeating, idParent, subject, start_time, due_time, is_all_day, completion, priority, category, location, reminders,
                placeReminders, recurrence, notes, toDoTaskID, googleID, deleted, localEvent, exclusive, timeZone, caldavFileName, eTag, uid,
                remotelyPresent, caldavFileNameMd5, null);
    }

    /**
     * Form without sync data: to-do id 0, an empty Google id, every flag false and no CalDAV
     * fields.
     */
    public EEvent(Long id, Long globalId, int repeating, long idParent, String subject, GregorianCalendar start_time, GregorianCalendar due_time,
                  boolean is_all_day, byte completion, Priority priority, Category category, String location, List<EEventReminder> reminders,
                  ArrayList<PlaceReminder> placeReminders, CRecurrence recurrence, String notes, String timeZone) {
        init(id, globalId, repeating, idParent, subject, start_time, due_time, is_all_day, completion, priority, category, location, reminders,
                placeReminders, recurrence, notes, 0, "", false, false, false, timeZone, null, null, null, false, null, null);
    }

    /**
     * Sync-aware form that also takes a recurrence id; the to-do id is always 0.
     */
    public EEvent(Long id, Long globalId, int repeating, long idParent, String subject, GregorianCalendar start_time, GregorianCalendar due_time,
                  boolean is_all_day, byte completion, Priority priority, Category category, String location, List<EEventReminder> reminders,
                  ArrayList<PlaceReminder> placeReminders, CRecurrence recurrence, String notes, String googleID, boolean deleted,
                  boolean localEvent, boolean exclusive, String timeZone, String caldavFileName, String eTag, String uid,
                  boolean remotelyPresent, String caldavFileNameMd5, String recurrenceId) {
        init(id, globalId, repeating, idParent, subject, start_time, due_time, is_all_day, completion, priority, category, location, reminders,
                placeReminders, recurrence, notes, 0, googleID, deleted, localEvent, exclusive, timeZone, caldavFileName, eTag, uid,
                remotelyPresent, caldavFileNameMd5, recurrenceId);
    }

    /**
     * Form that takes a to-do id: the event is a SINGLE_TASK with parent -1, no sync data and the
     * default time zone.
     */
    public EEvent(Long id, Long globalId, String subject, GregorianCalendar start_time, GregorianCalendar due_time,
                  boolean is_all_day, byte completion, Priority priority, Category category, String location, List<EEventReminder> reminders,
                  ArrayList<PlaceReminder> placeReminders, CRecurrence recurrence, String notes, long toDoTaskID) {

        init(id, globalId, SINGLE_TASK, -1L, subject, start_time, due_time, is_all_day, completion, priority, category, location, reminders,
                placeReminders, recurrence, notes, toDoTaskID, "", false, false, false, null, null, null, null, false, null, null);
    }

    /**
     * Start, due and recurrence are duplicated, and the place-reminder list is a new list of the
     * same items, but the reminders list is handed over as is, so both events share it.
     * recurrenceId, exDates, lastChanged, lockTimezone, UTC times, tags, contacts and attachments
     * are not carried over. Start and due must be non-null, since they are cloned.
     */
    public static EEvent copy(EEvent originEvent) {
        return new EEvent(originEvent.id, originEvent.globalId, originEvent.repeating, originEvent.idParent, originEvent.subject,
                (GregorianCalendar)originEvent.startTime.clone(), (GregorianCalendar)originEvent.dueTime.clone(), originEvent.isAllDay, originEvent.completion,
                originEvent.priority, originEvent.category, originEvent.location, originEvent.reminders, new ArrayList<>(originEvent.placeReminders),
                CRecurrence.copy(originEvent.recurrence), originEvent.notes, originEvent.toDoTaskID, originEvent.googleID, originEvent.deleted,
                originEvent.localEvent, originEvent.exclusive, originEvent.timeZone, originEvent.caldavFileName, originEvent.eTag,
                originEvent.uid, originEvent.remotelyPresent, originEvent.caldavFileNameMd5);
    }


    /**
     * Counts the calendar days a span touches. A span inside one day, or one ending at the next
     * midnight, counts as 1. Otherwise the rest of the start day and the elapsed part of the due
     * day are taken off the total minutes, leaving whole days in between, and 2 is added for the
     * start and due days.
     */
    public static int getDaysBetweenDates(GregorianCalendar gStartTime, GregorianCalendar gDueTime) {
        if (isOneday(gStartTime, gDueTime)) {
            return 1;
        } else {
            long minutesDuration = (gDueTime.getTimeInMillis() - gStartTime.getTimeInMillis()) / (60 * 1000);
            // Example: Monday 22:00 to Wednesday 10:00 is 2160 minutes; removing the 120 left on
            // Monday and the 600 used on Wednesday leaves 1440, so 2 + 1440 / 1440 gives 3 days.
            minutesDuration -= 24 * 60 - gStartTime.get(Calendar.HOUR_OF_DAY) * 60 - gStartTime.get(Calendar.MINUTE);
            minutesDuration -= gDueTime.get(Calendar.HOUR_OF_DAY) * 60 + gDueTime.get(Calendar.MINUTE);
            return (int) (2 + minutesDuration / 1440);
        }
    }

    /**
     * Base initializer shared by every construction path. It calls the parent init for the ids,
     * then replaces each null argument with a default so later code can use these fields without
     * null checks.
     */
    private void init(Long id, Long globalId, int repeating, long idParent, String subject, GregorianCalendar start_time, GregorianCalendar due_time,
                      boolean is_all_day, byte completion, Priority priority, Category category, String location, List<EEventReminder> reminders,
                      ArrayList<PlaceReminder> placeReminders, CRecurrence recurrence, String notes, long toDoTaskID, String googleID, boolean deleted,
                      boolean localEvent, boolean exclusive, String timeZone) {
        init(id, globalId);
        this.repeating = repeating;
        this.idParent = idParent;
        // Subject, location and notes pass through checkStringNonNull, because equals and both
        // exporters call methods on them directly.
        this.subject = checkStringNonNull(subject);
        this.startTime = start_time;
        // A missing start becomes the current time with seconds and milliseconds cleared. Due is
        // handled the same way on its own, so the two defaults are separate objects.
        if (start_time == null) {
            this.startTime = new GregorianCalendar();
            this.startTime.set(Calendar.SECOND, 0);
            this.startTime.set(Calendar.MILLISECOND, 0);
        }
        this.dueTime = due_time;
        if (due_time == null) {
            this.dueTime = new GregorianCalendar();
            this.dueTime.set(Calendar.SECOND, 0);
            this.dueTime.set(Calendar.MILLISECOND, 0);
        }
        this.isAllDay = is_all_day;
        this.completion = completion;
        this.priority = priority;
        if (priority == null) {
            this.priority = Priority.MEDIUM;
        }
        this.category = category;
        if (category == null) {
            // The category with ids 1 and 1 is the fallback; generateFullText and toIcal leave out
            // a category whose global id is 1.
            this.category = new Category(1L, 1L);
        }
        this.location = checkStringNonNull(location);
        this.reminders = reminders;
        if (reminders == null) {
            this.reminders = new ArrayList<EEventReminder>();
        }
        this.placeReminders = placeReminders;
        if (placeReminders == null) {
            this.placeReminders = new ArrayList<PlaceReminder>();
        }
        this.recurrence = recurrence;
        // Must come after the start default above, because the empty recurrence is built from
        // this.startTime.
        if (recurrence == null) {
            this.recurrence = new CRecurrence(0, this.startTime);
        }
        this.notes = checkStringNonNull(notes);
        this.toDoTaskID = toDoTaskID;
        this.googleID = googleID;
        this.deleted = deleted;
        this.localEvent = localEvent;
        this.exclusive = exclusive;
        this.timeZone = timeZone;
        // Covers both null and empty strings.
        if (TextUtils.isEmpty(timeZone)) {
            this.timeZone = TimeZone.getDefault().getID();
        }
        // Both are reset on every init, including the one the Parcel constructor runs, so any
        // value meant to survive must be set afterwards.
        lockTimezone = false;
        attachmentList = new ArrayList<>();
    }

    /**
     * Extended initializer: runs the base one, then stores the CalDAV fields and recurrence id
     * exactly as given; nulls stay null here.
     */
    private void init(Long id, Long globalId, int repeating, long idParent, String subject, GregorianCalendar start_time, GregorianCalendar due_time,
                      boolean is_all_day, byte completion, Priority priority, Category category, String location, List<EEventReminder> reminders,
                      ArrayList<PlaceReminder> placeReminders, CRecurrence recurrence, String notes, long toDoTaskID, String googleID, boolean deleted,
                      boolean localEvent, boolean exclusive, String timeZone, String caldavFileName, String eTag,
                      String uid, boolean remotelyPresent, String caldavFileNameMd5, String recurrenceId) {
        init(id, globalId, repeating, idParent, subject, start_time, due_time, is_all_day, completion, priority, category, location, reminders,
               placeReminders, recurrence, notes, toDoTaskID, googleID, deleted, localEvent, exclusive, timeZone);
        this.caldavFileName = caldavFileName;
        this.caldavFileNameMd5 = caldavFileNameMd5;
        this.recurrenceId = recurrenceId;
        this.eTag = eTag;
        this.uid = uid;
        this.remotelyPresent = remotelyPresent;
    }

    /**
     * Decides whether a span belongs to a single calendar day. The same object on both sides
     * counts, as does a span ending at exactly 00:00 on the day after the start. That
     * next-midnight test runs before the month and year tests, so a span from 09:00 on a month's
     * last day to 00:00 on the next month's first day still counts as one day.
     */
    public static boolean isOneday(GregorianCalendar gStartTime, GregorianCalendar gDueTime) {
        if (gStartTime == gDueTime) {
            return true;
        }
        GregorianCalendar nextDay = (GregorianCalendar) gStartTime.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        // The hour plus minute sum is zero only at 00:00, because both fields are non-negative.
        if (gDueTime.get(Calendar.HOUR_OF_DAY) + gDueTime.get(Calendar.MINUTE) == 0
                && nextDay.get(Calendar.YEAR) == gDueTime.get(Calendar.YEAR)
                && nextDay.get(Calendar.DAY_OF_YEAR) == gDueTime.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        // check month
        if (gStartTime.get(Calendar.MONTH) != gDueTime.get(Calendar.MONTH)) {
            return false;
        }
        // check year
        if (gStartTime.get(Calendar.YEAR) != gDueTime.get(Calendar.YEAR)) {
            return false;
        }
        // check days
        int startDay = gStartTime.get(Calendar.DAY_OF_MONTH);
        int dueDay = gDueTime.get(Calendar.DAY_OF_MONTH);
        if (startDay != dueDay) {
            // Days one apart: when the start day is the later one, it counts only if the start is
            // at 00:00; when the due day is the later one, it counts only if the due time is
            // 00:00. Days further apart never count.
            if (Math.abs(startDay - dueDay) == 1) {
                if (startDay > dueDay) {
                    if (gStartTime.get(Calendar.HOUR_OF_DAY) + gStartTime.get(Calendar.MINUTE) != 0) {
                        return false;
                    }
                } else {
                    if (gDueTime.get(Calendar.HOUR_OF_DAY) + gDueTime.get(Calendar.MINUTE) == 0) {
                        return true;
                    }
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends without checking for duplicates or null.
     */
    public void addPlaceReminder(PlaceReminder reminder) {
        placeReminders.add(reminder);
    }

    /**
     * Overwrites the reminder's time with one computed from its kind and the current start, so
     * call it once the start is final; later start changes do not move reminders already added.
     */
    public void addReminder(EEventReminder reminder) {
        reminder.setReminderTime(CReminder.countReminderTime(reminder.getReminder(), startTime));
        reminders.add(reminder);
    }

    /**
     * Appends the reminder with its time unchanged, unlike addReminder.
     */
    public void addReminder2(EEventReminder reminder) {
        reminders.add(reminder);
    }

    /**
     * Gives the event a fresh random UID and the file name uid plus .ics. It leaves globalId and
     * caldavFileNameMd5 untouched, so callers that need them derive them afterwards, as the
     * Context constructor does.
     */
    @Override
    public void assignNameAndUID() {
        UUID uniqueID = UUID.randomUUID();
        uid = uniqueID.toString();
        caldavFileName = uid + ".ics";
    }

    /**
     * Throws ClassCastException for anything but an EEvent. Ties on both start and due instants
     * fall back to comparing the ids.
     */
    @Override
    public int compareTo(Object object) {
        EEvent other = (EEvent) object;
        if (this.getStartTime().getTimeInMillis() < other.getStartTime().getTimeInMillis()) {
            return -1;
        } else if (this.getStartTime().getTimeInMillis() > other.getStartTime().getTimeInMillis()) {
            return 1;
        } else if (this.getDueTime().getTimeInMillis() < other.getDueTime().getTimeInMillis()) {
            return -1;
        } else if (this.getDueTime().getTimeInMillis() > other.getDueTime().getTimeInMillis()) {
            return 1;
        } else if (this.getId() < other.getId()) {
            return -1;
        } else if (this.getId() > other.getId()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Ids are compared only when both are set, so an event not yet stored can equal its stored
     * copy. Completion is compared through isCompleted, so progress values 30 and 70 count as
     * equal. Fields such as repeating, parent id, Google id, the local flag, the CalDAV fields,
     * the recurrence id and tags are not compared.
     */
    @Override
    public boolean equals(Object otherEvent) {
        if (this == otherEvent) {
            return true;
        }
        if (!(otherEvent instanceof EEvent)) {
            return false;
        }
        EEvent event = (EEvent) otherEvent;
        if (event.getId() != null && this.getId() != null) {
            if (!event.getId().equals(this.getId())) {
                return false;
            }
        }
        if (event.getGlobalId() != this.getGlobalId()) {
            return false;
        }
        if (!event.getSubject().equals(this.getSubject())) {
            return false;
        }
        if (event.getStartTime().getTimeInMillis() != this.getStartTime().getTimeInMillis()) {
            return false;
        }
        if (event.getDueTime().getTimeInMillis() != this.getDueTime().getTimeInMillis()) {
            return false;
        }
        if (event.isAllDay() != this.isAllDay()) {
            return false;
        }
        if (event.isCompleted() != this.isCompleted()) {
            return false;
        }
        if (!event.getPriority().equals(this.getPriority())) {
            return false;
        }
        if (!event.getCategory().equals(this.getCategory())) {
            return false;
        }
        if (!event.getLocation().equals(this.getLocation())) {
            return false;
        }
        // Reminder lists must match in length and in order.
        if (event.getReminder().size() != this.getReminder().size()) {
            return false;
        }
        for (int i = 0; i < event.getReminder().size(); i++) {
            if (!event.getReminder().get(i).equals(this.getReminder().get(i))) {
                return false;
            }
        }
        if (event.getPlaceReminder().size() != this.getPlaceReminder().size()) {
            return false;
        }
        // Place reminders count as equal by id alone, position by position.
        for (int i = 0; i < event.getPlaceReminder().size(); i++) {
            if (!(event.getPlaceReminder().get(i).getId().equals(this.getPlaceReminder().get(i).getId())))
                return false;
        }
        if (!event.getRecurrence().equals(this.getRecurrence())) {
            return false;
        }
        if (!event.getNotes().equals(this.getNotes())) {
            return false;
        }
        if (event.getToDoId() != this.getToDoId()) {
            return false;
        }
        if (event.isDeleted() != this.isDeleted()) {
            return false;
        }
        if (event.isExclusive() != this.isExclusive()) {
            return false;
        }
        if (!event.getTimeZone().equals(this.getTimeZone())) {
            return false;
        }
        return true;
    }

    /**
     * True when a CalDAV file name is present; an empty name counts as absent.
     */
    public boolean fromCloud() {
        return (caldavFileName != null && caldavFileName.length() > 0);
    }

    /**
     * Same rule applied to the Google id.
     */
    public boolean fromGoogle() {
        return (googleID != null && googleID.length() > 0);
    }

    /**
     * Builds a summary with CRLF line endings: subject, start and due, then optional location,
     * priority, completion, category, reminders and notes. Labels come from string resources and
     * dates from the default locale.
     */
    public String generateFullText(Context ctx) {
        Locale currentLocale = Locale.getDefault();
        // All-day events show dates only; others show date and time, both in the locale's short
        // style.
        DateFormat dateFormatShort = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                currentLocale);
        DateFormat dateFormatShortAllDay = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
        StringBuilder noteBuilder = new StringBuilder();
        // Subject and location get the same backslash escaping of backslash, semicolon and comma
        // as iCalendar text; the backslash is replaced first so the added escapes are not doubled.
        noteBuilder.append(getSubject().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"));
        noteBuilder.append("\r\n");
        noteBuilder.append("\r\n");
        // add start time
        if (isAllDay) {
            if (startTime != null) {
                noteBuilder.append(ctx.getString(R.string.text_start_date));
                noteBuilder.append(": ");
                noteBuilder.append(dateFormatShortAllDay.format(startTime.getTime()));
                noteBuilder.append("\r\n");
            }
        } else {
            if (startTime != null) {
                noteBuilder.append(ctx.getString(R.string.text_start_date));
                noteBuilder.append(": ");
                noteBuilder.append(dateFormatShort.format(startTime.getTime()));
                noteBuilder.append("\r\n");
            }
        }

        // add due time
        if (isAllDay) {
            if (dueTime != null) {
                noteBuilder.append(ctx.getString(R.string.text_due_date));
                noteBuilder.append(": ");
                noteBuilder.append(dateFormatShortAllDay.format(dueTime.getTime()));
                noteBuilder.append("\r\n");
            }
        } else {
            if (dueTime != null) {
                noteBuilder.append(ctx.getString(R.string.text_due_date));
                noteBuilder.append(": ");
                noteBuilder.append(dateFormatShort.format(dueTime.getTime()));
                noteBuilder.append("\r\n");
            }
        }
        // add location
        if (!TextUtils.isEmpty(location)) {
            noteBuilder.append(ctx.getString(R.string.text_location));
            noteBuilder.append(": ");
            noteBuilder.append(location.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"));
            noteBuilder.append("\r\n");
        }
        // add priority
        switch (priority) {
            case HIGHEST:
                noteBuilder.append(ctx.getString(R.string.text_priority));
                noteBuilder.append(": ");
                noteBuilder.append(ctx.getString(R.string.text_priority_highest));
                noteBuilder.append("\r\n");
                break;
            case HIGH:
                noteBuilder.append(ctx.getString(R.string.text_priority));
                noteBuilder.append(": ");
                noteBuilder.append(ctx.getString(R.string.text_priority_high));
                noteBuilder.append("\r\n");
                break;
            case MEDIUM:
            case UNKNOWN:
                noteBuilder.append(ctx.getString(R.string.text_priority));
                noteBuilder.append(": ");
                noteBuilder.append(ctx.getString(R.string.text_priority_medium));
                noteBuilder.append("\r\n");
                break;
            case LOW:
                noteBuilder.append(ctx.getString(R.string.text_priority));
                noteBuilder.append(": ");
                noteBuilder.append(ctx.getString(R.string.text_priority_low));
                noteBuilder.append("\r\n");
                break;
            case LOWEST:
                noteBuilder.append(ctx.getString(R.string.text_priority));
                noteBuilder.append(": ");
                noteBuilder.append(ctx.getString(R.string.text_priority_lowest));
                noteBuilder.append("\r\n");
                break;
        }
        // add completion
        if (isCompleted()) {
            noteBuilder.append(ctx.getString(R.string.text_completed));
            noteBuilder.append("\r\n");
        }
        // add category
        if (category != null && category.getGlobalId() != 1) {
            noteBuilder.append(ctx.getString(R.string.text_category));
            noteBuilder.append(": ");
            noteBuilder.append(category.getText());
            noteBuilder.append("\r\n");
        }
        // These formats follow the device's date and time settings and are used only for custom
        // reminder times.
        java.text.DateFormat customDateDueFormat =
                android.text.format.DateFormat.getDateFormat(ctx.getApplicationContext());
        java.text.DateFormat timeDueFormat =
                android.text.format.DateFormat.getTimeFormat(ctx.getApplicationContext());
        // The block appears only when there is at least one time-based reminder; place reminders
        // on their own are not listed.
        if (getReminder().size() > 0) {
            StringBuilder sbReminders = new StringBuilder();
            sbReminders.append(ctx.getString(R.string.text_remind));
            sbReminders.append(": ");

            // Non-custom reminders are looked up in this array by their id; NONE, and ids past the
            // array's end, are skipped.
            String[] reminderStringList = ctx.getResources().getStringArray(R.array.reminders);

            for (int i = 0; i < getReminder().size(); i++) {
                EEventReminder reminder = getReminder().get(i);
                if (reminder.getReminder() == CReminder.CUSTOM) {
                    sbReminders.append(customDateDueFormat.format(reminder.getReminderTime().getTime())
                    + " " + timeDueFormat.format(reminder.getReminderTime().getTime()));
                } else if (reminder.getReminder() != CReminder.NONE &&
                        reminder.getReminder().getId() < reminderStringList.length) {
                    sbReminders.append(reminderStringList[reminder.getReminder().getId()]);
                } else {
                    // reminders without a text are skipped together with their separator
                    continue;
                }
                // The separator looks ahead over time and place reminders together. With two time
                // reminders and one place reminder the limit is 2, so both time entries, at 0 and
                // 1, get a comma.
                if (i < getReminder().size() + getPlaceReminder().size() - 1) {
                    sbReminders.append(", ");
                }
            }

            for (int i = 0; i < getPlaceReminder().size(); i++) {
                PlaceReminder placeReminder = getPlaceReminder().get(i);
                // A name holding a quote followed by a compass letter has its spaces turned into
                // comma and space; other names are printed as they are.
                if (placeReminder.getPlaceName().contains("\"N") || placeReminder.getPlaceName().contains("\"E")
                        || placeReminder.getPlaceName().contains("\"W") || placeReminder.getPlaceName().contains("\"S")) {
                    sbReminders.append(placeReminder.getPlaceName().replace(" ", ", "));
                } else {
                    sbReminders.append(placeReminder.getPlaceName());
                }
                // Place entries are separated by line breaks rather than commas.
                if (i < getPlaceReminder().size() - 1) sbReminders.append("\r\n");
            }
            sbReminders.append("\r\n");

            noteBuilder.append(sbReminders);
        }
        if (notes != null && notes.length() > 0) {
            noteBuilder.append(ctx.getString(R.string.text_notes));
            noteBuilder.append(": ");
            // Notes are converted from HTML to plain text here, while toIcal exports them as
            // stored.
            noteBuilder.append(ConverterHtmlToText.convert(getNotes()));
            noteBuilder.append("\r\n");
        }

        return noteBuilder.toString();
    }

    public String getGoogleId() {
        return googleID;
    }

    public List<Attachment> getAttachmentList() { return attachmentList; }

    public Category getCategory() {
        return category;
    }

    @Override
    public String getCloudFileName() {
        return caldavFileName;
    }

    @Override
    @Nullable
    public String getCloudFileNameMd5() {
        return caldavFileNameMd5;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    public byte getCompletion() {
        return completion;
    }

    /**
     * Day of month of the due time, not a full date.
     */
    public int getDueDate() {
        return dueTime.get(Calendar.DAY_OF_MONTH);
    }

    public int getDueDayOfWeek() {
        return dueTime.get(Calendar.DAY_OF_WEEK);
    }

    public int getDueHours() {
        return dueTime.get(Calendar.HOUR_OF_DAY);
    }

    public int getDueMinutes() {
        return dueTime.get(Calendar.MINUTE);
    }

    /**
     * Zero-based, as Calendar.MONTH is: January is 0.
     */
    public int getDueMonth() {
        return dueTime.get(Calendar.MONTH);
    }

    /**
     * Returns the live calendar, not a copy; changing it changes the event.
     */
    public GregorianCalendar getDueTime() {
        return dueTime;
    }

    public GregorianCalendar getDueTimeUTC() {
        return dueTimeUTC;
    }

    public int getDueYear() {
        return dueTime.get(Calendar.YEAR);
    }

    /**
     * Number of calendar days the event touches, counted by getDaysBetweenDates.
     */
    public int getDuration() {
        return getDaysBetweenDates(this.startTime, this.dueTime);
    }

    @Nullable
    @Override
    public String getETag() {
        return eTag;
    }

    /**
     * Null when no exception dates were set.
     */
    public LinkedList<ExDate> getExDates() { return exDates; }

    public GregorianCalendar getLastChanged() {
        return lastChanged;
    }

    public String getLocation() {
        return location;
    }

    public String getNotes() {
        return notes;
    }

    public long getParentId() {
        return idParent;
    }

    public ArrayList<PlaceReminder> getPlaceReminder() {
        return placeReminders;
    }

    /**
     * A to-do-linked event opens the task preview with only the to-do id; any other opens the
     * event preview with this whole object, parcelled by writeToParcel, so fields that method
     * skips do not reach that screen.
     */
    @Override
    public Intent getPreviewIntent(Context context) {
        Intent intent;
        if (isToDo()) {
            intent = new Intent(context, PreviewTaskActivity.class);
            intent.putExtra("task_id", getToDoId());
        } else {
            intent = new Intent(context, PreviewEventActivity.class);
            intent.putExtra("task_object", this);
        }
        return intent;
    }

    public Priority getPriority() {
        return priority;
    }

    public CRecurrence getRecurrence() {
        return recurrence;
    }

    public String getRecurrenceId() {
        return recurrenceId;
    }

    public List<EEventReminder> getReminder() {
        return reminders;
    }

    public int getRepeating() {
        return repeating;
    }

    @Override
    public int getRequestCode() {
        // One fixed request code for to-do-linked items and another for events.
        return isToDo() ? 18 : 4;
    }

    /**
     * Returns the recurrence's dates minus those listed in exDates. Each exception date's string
     * form loses any Z and is parsed in the device zone as a date-time, or else as a date only. An
     * occurrence is dropped only when its instant matches to the millisecond, and values that
     * parse in neither form are skipped.
     */
    public List<GregorianCalendar> getSeriesDates() {
        List<GregorianCalendar> dates = getRecurrence().getSeriesDates();
        List<GregorianCalendar> datesToDelete = new ArrayList<>();
        DateFormat dateFormatLong = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        DateFormat dateFormatShort = new SimpleDateFormat("yyyyMMdd", Locale.US);
        if (getExDates() != null) {
            for (ExDate originatedExId : getExDates()) {
                for (Date date : originatedExId.getDates()) {
                    try {
                        // Example: a value ending T090000Z becomes T090000 and matches only an
                        // occurrence at 09:00:00.000 device time, while a date-only value matches
                        // only an occurrence at local midnight.
                        long millis = dateFormatLong.parse(date.toString().replace("Z", "")).getTime();
                        for (GregorianCalendar d : dates) {
                            if (d.getTimeInMillis() == millis) {
                                datesToDelete.add(d);
                            }
                        }
                    } catch (ParseException e) {
                        try {
                            long millis = dateFormatShort.parse(date.toString().replace("Z", "")).getTime();
                            for (GregorianCalendar d : dates) {
                                if (d.getTimeInMillis() == millis) {
                                    datesToDelete.add(d);
                                }
                            }
                        } catch (ParseException ee) {
                            // an unparseable exception date is skipped
                        }
                    }
                }
            }
        }
        // Removal waits until the scan ends, since removing from dates while iterating over it
        // would throw ConcurrentModificationException; it removes from the list the recurrence
        // returned.
        for (GregorianCalendar gregorianCalendar : datesToDelete) {
            dates.remove(gregorianCalendar);
        }
        return dates;
    }

    public int getStartDate() {
        // Calendar.DATE is the same field as DAY_OF_MONTH.
        return startTime.get(Calendar.DATE);
    }

    public int getStartDayOfWeek() {
        return startTime.get(Calendar.DAY_OF_WEEK);
    }

    public int getStartHours() {
        return startTime.get(Calendar.HOUR_OF_DAY);
    }

    public int getStartMinutes() {
        return startTime.get(Calendar.MINUTE);
    }

    public int getStartMonth() {
        return startTime.get(Calendar.MONTH);
    }

    /**
     * Live object, as with getDueTime.
     */
    public GregorianCalendar getStartTime() {
        return startTime;
    }

    public GregorianCalendar getStartTimeUTC() {
        return startTimeUTC;
    }

    public int getStartYear() {
        return startTime.get(Calendar.YEAR);
    }

    public String getSubject() {
        return subject;
    }

    public List<Tag> getTagList() { return tagList; }

    @Override
    public int getTagRef() {
        return 0;
    }

    public List<Contact> getContactList() { return contactList; }

    public String getTimeZone() {
        return timeZone;
    }

    public long getToDoId() {
        return toDoTaskID;
    }



    @Override
    public void setETag(@Nullable String eTag) {
        this.eTag = eTag;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public int hashCode() {
        // Only the global id, cast to int; equals requires the global ids to match, so equal
        // events share a hash code.
        return (int) globalId;
    }

    public boolean isCompleted() {
        // Done at 100 or more; completion is a signed byte, so it cannot store values above 127.
        return completion >= 100;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public boolean isLocalEvent() {
        return localEvent;
    }

    public boolean isLockTimezone() {
        return lockTimezone;
    }

    public boolean isOneday() {
        // Instance form of the static check, applied to this event's own start and due.
        return isOneday(getStartTime(), getDueTime());
    }

    @Override
    public boolean isRemotelyPresent() {
        return remotelyPresent;
    }

    /**
     * @return true if export from To-Do
     */
    public boolean isToDo() {
        // Any positive to-do id counts; zero or a negative value means not linked.
        return toDoTaskID > 0;
    }

    public void setAttachmentList(List<Attachment> attachmentList) { this.attachmentList = attachmentList; }

    /**
     * Also falls back to the default category when the given one has no id, a check the
     * constructors do not make.
     */
    public void setCategory(Category category) {
        if (category == null || category.getId() == null) {
            this.category = new Category(1L, 1L);
        } else {
            this.category = category;
        }
    }

    public void setCloudFileName(String caldavFileName) {
        this.caldavFileName = caldavFileName;
    }

    public void setCloudFileNameMd5(String fileNameMd5) {
        this.caldavFileNameMd5 = fileNameMd5;
    }

    public void setCompleted(boolean completed) {
        // Overwrites any partial progress: false resets it to 0.
        this.completion = (byte) (completed ? 100 : 0);
    }

    public void setCompletion(byte completion) {
        this.completion = completion;
    }

    public void setContactList(List<Contact> contactList) { this.contactList = contactList; }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * The due field setters change the due calendar in place and do not touch reminders or
     * recurrence. The calendar is lenient by default, so out-of-range values roll over: setting
     * date 31 in a 30-day month gives the first of the next month.
     */
    public void setDueDate(int due_date) {
        dueTime.set(Calendar.DATE, due_date);
    }

    public void setDueHours(int due_hour) {
        dueTime.set(Calendar.HOUR_OF_DAY, due_hour);
    }

    public void setDueMinutes(int due_minute) {
        dueTime.set(Calendar.MINUTE, due_minute);
    }

    public void setDueMonth(int due_month) {
        dueTime.set(Calendar.MONTH, due_month);
    }

    public void setDueTime(GregorianCalendar gDueTime) {
        // Stores the given object itself, with no copy and no null default.
        dueTime = gDueTime;
    }

    public void setDueTimeUTC(GregorianCalendar gDueTimeUTC) {
        dueTimeUTC = gDueTimeUTC;
    }

    public void setDueYear(int due_year) {
        dueTime.set(Calendar.YEAR, due_year);
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public void setExDates(LinkedList<ExDate> exDates) { this.exDates = exDates; }

    public void setGlobalId(Long globalId) {
        this.globalId = globalId;
    }

    public void setGoogleId(String googleID) {
        this.googleID = googleID;
    }

    public void setIsAllDay(boolean is_all_day) {
        isAllDay = is_all_day;
    }

    public void setLastChanged(GregorianCalendar tm) {
        lastChanged = tm;
    }

    public void setLocalEvent(boolean localEvent) {
        this.localEvent = localEvent;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLockTimezone() {
        // One-way: only a fresh init clears the lock again.
        lockTimezone = true;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setParentId(long parentId) {
        this.idParent = parentId;
    }

    public void setPlaceReminder(ArrayList<PlaceReminder> placeReminders) {
        this.placeReminders = placeReminders;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setRecurrence(CRecurrence recurrence) {
        this.recurrence = recurrence;
    }

    public void setRecurrenceId(String recId) {
        this.recurrenceId = recId;
    }

    public void setReminder(List<EEventReminder> reminders) {
        this.reminders = reminders;
    }

    @Override
    public void setRemotelyPresent() {
        // Sets the flag to true; nothing here clears it.
        remotelyPresent = true;
    }

    public void setRepeating(int repeating) {
        this.repeating = repeating;
    }

    /**
     * Same in-place, lenient behavior as the due field setters.
     */
    public void setStartDate(int start_date) {
        startTime.set(Calendar.DATE, start_date);
    }

    public void setStartHours(int start_hour) {
        startTime.set(Calendar.HOUR_OF_DAY, start_hour);
    }

    public void setStartMinutes(int start_minute) {
        startTime.set(Calendar.MINUTE, start_minute);
    }

    public void setStartMonth(int start_month) {
        startTime.set(Calendar.MONTH, start_month);
    }

    public void setStartTime(GregorianCalendar start_time) {
        startTime = start_time;
    }

    public void setStartTimeUTC(GregorianCalendar startTimeUTC) {this.startTimeUTC = startTimeUTC; }

    public void setStartYear(int start_year) {
        startTime.set(Calendar.YEAR, start_year);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTagList(List<Tag> tagList) { this.tagList = tagList; }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setToDoId(long todo_id) {
        this.toDoTaskID = todo_id;
    }

    public void setUid(String uid) {this.uid = uid; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly. isAllDay and
        // remotelyPresent are written as bytes and the other booleans as ints, and the reader must
        // use the same widths. exDates, tags, contacts, attachments, lastChanged and the UTC times
        // are not written. Times travel as milliseconds only, so the receiver rebuilds them in its
        // own default zone.
        // A new event or reminder has no id yet; it travels as -1 and comes back as null.
        dest.writeLong(this.id == null ? -1 : this.id);
        dest.writeLong(this.globalId);
        dest.writeInt(this.repeating);
        dest.writeLong(this.idParent);
        dest.writeString(this.subject);
        dest.writeLong(this.startTime.getTimeInMillis());
        dest.writeLong(this.dueTime.getTimeInMillis());
        dest.writeByte((byte) (isAllDay ? 1 : 0));
        dest.writeByte(this.completion);
        // Priority travels as its id and is mapped back with Priority.valueOfID.
        dest.writeInt(this.priority.getId());
        // Category, recurrence and place reminders are written as nested parcelables, so reading
        // them back needs their class loaders.
        dest.writeParcelable(this.category, flags);
        dest.writeString(this.location);
        // Time reminders are flattened: the count first, then the id, kind id and time for each,
        // so the reader knows how many triples follow.
        dest.writeInt(this.reminders.size());
        for (EEventReminder r : this.reminders) {
            dest.writeLong(r.getId() == null ? -1 : r.getId());
            dest.writeInt(r.getReminder().getId());
            dest.writeLong(r.getReminderTime().getTimeInMillis());
        }
        dest.writeInt(this.placeReminders.size());
        for (PlaceReminder r : this.placeReminders) {
            dest.writeParcelable(r, flags);
        }
        dest.writeParcelable(this.recurrence, flags);
        dest.writeString(this.notes);
        dest.writeLong(this.toDoTaskID);
        dest.writeString(this.googleID);
        dest.writeInt((deleted) ? 1:0);
        dest.writeInt((localEvent) ? 1 : 0);
        dest.writeInt((exclusive) ? 1 : 0);
        dest.writeString(this.timeZone);
        dest.writeString(caldavFileName);
        dest.writeString(this.eTag);
        dest.writeString(this.uid);
        dest.writeByte((byte) (remotelyPresent ? 1 : 0));
        dest.writeString(this.caldavFileNameMd5);
        dest.writeString(recurrenceId);
        // Written last because the reader applies it only after init, which would otherwise reset
        // it.
        dest.writeInt((lockTimezone) ? 1 : 0);
    }

    /**
     * Android calls createFromParcel to rebuild an event from the fields written above.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override public EEvent createFromParcel(Parcel source) {
            return new EEvent(source);
        }

        @Override public EEvent[] newArray(int size) {
            return new EEvent[size];
        }
    };

    /**
     * Reads the fields back in writeToParcel order and hands them to the full init, which again
     * fills defaults for any null it receives.
     */
    private EEvent(Parcel in) {
        Long mId = in.readLong();
        mId = mId < 0 ? null : mId;
        // The global id is taken as written, without the -1 to null mapping used for the id.
        Long mglId = in.readLong();
        int mrepeating = in.readInt();
        long mId_parent = in.readLong();
        String msubject = in.readString();
        GregorianCalendar mstart_time = new GregorianCalendar();
        mstart_time.setTimeInMillis(in.readLong());
        GregorianCalendar mdue_time = new GregorianCalendar();
        mdue_time.setTimeInMillis(in.readLong());
        boolean is_all_day = 1 == in.readByte();
        byte completion = in.readByte();
        Priority priority = Priority.valueOfID(in.readInt());
        Category category = in.readParcelable(Category.class.getClassLoader());
        String location = in.readString();
        int m_reminders_length = in.readInt();
        List<EEventReminder> reminders = new ArrayList<EEventReminder>();
        for (int i = 0; i < m_reminders_length; i++) {
            Long id = in.readLong();
            id = id < 0 ? null : id;
            CReminder reminder = CReminder.valueOfID(in.readInt());
            GregorianCalendar reminderTime = new GregorianCalendar();
            reminderTime.setTimeInMillis(in.readLong());
            reminders.add(new EEventReminder(id, reminder, reminderTime));
        }

        int m_placeReminders_length = in.readInt();
        ArrayList<PlaceReminder> placeReminders = new ArrayList<>();
        for (int i = 0; i < m_placeReminders_length; i++) {
            PlaceReminder placeReminder = in.readParcelable(PlaceReminder.class.getClassLoader());
            placeReminders.add(placeReminder);
        }

        CRecurrence recurrence = (CRecurrence) in.readParcelable(CRecurrence.class.getClassLoader());

        String m_notes = in.readString();

        long mtoDo_id = in.readLong();

        String googleID = in.readString();
        boolean mdeleted = (in.readInt() != 0);
        boolean mlocalEvent = (in.readInt() != 0);
        boolean mexclusive = in.readInt() != 0;
        String mtimeZone = in.readString();
        String mcaldavFileName = in.readString();
        String meTag = in.readString();
        String muid = in.readString();
        // Any positive byte counts as true here, while isAllDay needs exactly 1.
        boolean mremotelyPresent = in.readByte() > 0;
        String mcaldavFileNameMd5 = in.readString();
        String mRecurrenceId = in.readString();

        init(mId, mglId, mrepeating, mId_parent, msubject, mstart_time, mdue_time, is_all_day, completion,
                priority, category, location, reminders, placeReminders, recurrence, m_notes, mtoDo_id, googleID, mdeleted,
                mlocalEvent, mexclusive, mtimeZone, mcaldavFileName, meTag, muid, mremotelyPresent, mcaldavFileNameMd5, mRecurrenceId);
        // This int is the lockTimezone flag written last.
        boolean fromServer = (in.readInt() != 0);
        if (fromServer) {
            setLockTimezone();
        }
    }

    /**
     * Builds the body of a VEVENT as CRLF-terminated iCalendar property lines, without BEGIN and
     * END lines. Timed values are shifted by the event zone's offset and printed with a Z suffix,
     * and all-day values are printed as plain dates. When the event has a recurrence rule and a
     * parent id, the series children are read from the database to produce EXDATE and RDATE lines.
     */
    public String toIcal(Context context) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        SimpleDateFormat formatterShort = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String line;
        StringBuilder eventBuilder = new StringBuilder();
        GregorianCalendar gCal = new GregorianCalendar();
        // One formatter is shared by several properties, so each use sets its calendar first; the
        // first use is DTSTAMP, the current instant in GMT.
        GregorianCalendar gTimeUTC = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        formatter.setCalendar(gTimeUTC);
        eventBuilder.append("DTSTAMP:")
                .append(formatter.format(gTimeUTC.getTime())).append("\r\n");
        // The UID is built from the global id and a fixed domain suffix, not from the uid field.
        eventBuilder.append("UID:").append(String.valueOf(getGlobalId())).append("@essentialpim.com\r\n");
        // start time
        if (isAllDay) {
            if (startTime != null) {
                // All-day values are printed as dates only, in the start calendar's own zone.
                formatterShort.setCalendar(startTime);
                eventBuilder.append("DTSTART;VALUE=DATE:")
                        .append(formatterShort.format(startTime.getTime())).append("\r\n");
            }
        } else {
            if (startTime != null) {
                // The event zone's offset is subtracted from the instant, and the result is
                // printed in gCal's zone, the device default. With device and event both at UTC+2,
                // a 10:00 start becomes 06:00 UTC internally and prints as 080000Z.
                gCal.setTimeInMillis(startTime.getTimeInMillis()
                        - TimeZone.getTimeZone(timeZone).getOffset(startTime.getTimeInMillis()));
                formatter.setCalendar(gCal);
                eventBuilder.append("DTSTART:")
                        .append(formatter.format(gCal.getTime())).append("\r\n");
            }
        }
        // is public event
        eventBuilder.append("CLASS:PUBLIC\r\n");
        if (!TextUtils.isEmpty(notes)) {
            // Backslash is escaped first so the escapes added later are not doubled, and CRLF is
            // replaced before bare LF and CR so each line break becomes a single \n.
            line = "DESCRIPTION:" + notes.replace("\\", "\\\\")
                    .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n")
                    .replace(";", "\\;").replace(",", "\\,")
                    + "\r\n";
            eventBuilder.append(line);
        }
        // modified time
        if (lastChanged != null) {
            formatter.setCalendar(lastChanged);
            eventBuilder.append("LAST-MODIFIED:")
                    .append(formatter.format(lastChanged.getTime())).append("\r\n");
        }
        // location
        if (!TextUtils.isEmpty(location)) {
            line = "LOCATION:" + location.replace("\\", "\\\\")
                    .replace(";", "\\;").replace(",", "\\,")
                    + "\r\n";
            eventBuilder.append(line);
        }
        // Every listed case overwrites the 5. In iCalendar, 0 means no priority, 1 is highest and
        // 9 lowest, so MEDIUM and UNKNOWN export as undefined.
        int priorityId = 5;
        // priority
        switch (priority) {
            case HIGHEST:
                priorityId = 1;
                eventBuilder.append("PRIORITY:").append(priorityId).append("\r\n");
                break;
            case HIGH:
                priorityId = 4;
                eventBuilder.append("PRIORITY:").append(priorityId).append("\r\n");
                break;
            case MEDIUM:
            case UNKNOWN:
                priorityId = 0;
                eventBuilder.append("PRIORITY:").append(priorityId).append("\r\n");
                break;
            case LOW:
                priorityId = 6;
                eventBuilder.append("PRIORITY:").append(priorityId).append("\r\n");
                break;
            case LOWEST:
                priorityId = 9;
                eventBuilder.append("PRIORITY:").append(priorityId).append("\r\n");
                break;
        }
        // subject
        line = "SUMMARY:" + getSubject().replace("\\", "\\\\")
                .replace(";", "\\;").replace(",", "\\,")
                + "\r\n";
        eventBuilder.append(line);
        // OPAQUE marks the time as busy for free/busy lookups.
        eventBuilder.append("TRANSP:").append(exclusive ? "OPAQUE" : "TRANSPARENT").append("\r\n");
        //Recurrence
        String rrule = getRecurrence().toIcal();
        if (!TextUtils.isEmpty(rrule)) {
            eventBuilder.append(getRecurrence().toIcal()).append("\r\n");
            DBCalendarHelper dbCalendarHelper = DBCalendarHelper.getInstance(context);
            // Only an event with a parent id looks up its series; the children found for that id
            // are loaded once and reused for both EXDATE and RDATE.
            if (idParent > 0) {
                List<Long> seriesIds = dbCalendarHelper.getTaskSeriesId(idParent);
                List<EEvent> tasks = dbCalendarHelper.getListTasks(seriesIds);
                List<GregorianCalendar> seriesDates = getRecurrence().getSeriesDates();
                List<GregorianCalendar> recExceptions = new ArrayList<>();
                // Start times of non-deleted children mark occurrences that still exist, and any
                // series date without one is exported as an exclusion. The match uses
                // GregorianCalendar.equals, which needs the same instant and the same calendar
                // settings.
                for (EEvent task : tasks){
                    if (!task.isDeleted()) {
                        recExceptions.add(task.getStartTime());
                    }
                }
                boolean isExdateSet = false;
                // All exclusions share one EXDATE property: the first writes the name, later ones
                // add a comma, and the line is closed below only if one was written.
                for (GregorianCalendar seriesDay : seriesDates) {
                    if (!recExceptions.contains(seriesDay)) {
                        if (!isExdateSet) {
                            if (isAllDay) {
                                formatterShort.setCalendar(seriesDay);
                                eventBuilder.append("EXDATE;VALUE=DATE:")
                                        .append(formatterShort.format(seriesDay.getTime()));
                            } else {
                                gCal.setTimeInMillis(seriesDay.getTimeInMillis()
                                        - TimeZone.getTimeZone(timeZone).getOffset(seriesDay.getTimeInMillis()));
                                formatter.setCalendar(gCal);
                                eventBuilder.append("EXDATE:")
                                        .append(formatter.format(gCal.getTime()));
                            }
                            isExdateSet = true;
                        } else {
                            if (isAllDay) {
                                formatter.setCalendar(seriesDay);
                                eventBuilder.append(",");
                                eventBuilder.append(formatterShort.format(seriesDay.getTime()));
                            } else {
                                gCal.setTimeInMillis(seriesDay.getTimeInMillis()
                                        - TimeZone.getTimeZone(timeZone).getOffset(seriesDay.getTimeInMillis()));
                                formatter.setCalendar(gCal);
                                eventBuilder.append(",");
                                eventBuilder.append(formatter.format(gCal.getTime()));
                            }
                        }
                    }
                }
                if (isExdateSet) {
                    eventBuilder.append("\r\n");
                }
                // RDATE periods go into a separate builder that is appended only after the loop,
                // so an exception drops all of them and leaves the rest of the output intact.
                try {
                    boolean isRDateSet = false;
                    SimpleDateFormat rdateFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
                    StringBuilder rdateBuilder = new StringBuilder();
                    for (EEvent task : tasks) {
                        // Only children marked TASK_LEFT_OUT_FROM_REPEATING become extra periods;
                        // timed ones use each child's own time zone for the shift, and all-day
                        // ones print local date-times without Z.
                        if (task.getRepeating() == TASK_LEFT_OUT_FROM_REPEATING) {
                            if (!isRDateSet) {
                                if (task.isAllDay()) {
                                    rdateFormatter.setCalendar(task.getStartTime());
                                    rdateBuilder.append("RDATE;VALUE=PERIOD:");
                                    rdateBuilder.append(rdateFormatter.format(task.getStartTime().getTime()));
                                    rdateBuilder.append("/");
                                    rdateFormatter.setCalendar(task.getDueTime());
                                    rdateBuilder.append(rdateFormatter.format(task.getDueTime().getTime()));
                                } else {
                                    gCal.setTimeInMillis(task.getStartTime().getTimeInMillis()
                                            - TimeZone.getTimeZone(task.getTimeZone()).
                                            getOffset(task.getStartTime().getTimeInMillis()));
                                    formatter.setCalendar(gCal);
                                    rdateBuilder.append("RDATE;VALUE=PERIOD:");
                                    rdateBuilder.append(formatter.format(gCal.getTime()));
                                    rdateBuilder.append("/");
                                    gCal.setTimeInMillis(task.getDueTime().getTimeInMillis()
                                            - TimeZone.getTimeZone(task.getTimeZone())
                                            .getOffset(task.getDueTime().getTimeInMillis()));
                                    formatter.setCalendar(gCal);
                                    rdateBuilder.append(formatter.format(gCal.getTime()));
                                }
                                isRDateSet = true;
                            } else {
                                if (task.isAllDay()) {
                                    rdateFormatter.setCalendar(task.getStartTime());
                                    rdateBuilder.append(",");
                                    rdateBuilder.append(rdateFormatter.format(task.getStartTime().getTime()));
                                    rdateBuilder.append("/");
                                    rdateFormatter.setCalendar(task.getDueTime());
                                    rdateBuilder.append(rdateFormatter.format(task.getDueTime().getTime()));
                                } else {
                                    gCal.setTimeInMillis(task.getStartTime().getTimeInMillis()
                                            - TimeZone.getTimeZone(task.getTimeZone())
                                            .getOffset(task.getStartTime().getTimeInMillis()));
                                    formatter.setCalendar(gCal);
                                    rdateBuilder.append(",");
                                    rdateBuilder.append(formatter.format(gCal.getTime()));
                                    rdateBuilder.append("/");
                                    gCal.setTimeInMillis(task.getDueTime().getTimeInMillis()
                                            - TimeZone.getTimeZone(task.getTimeZone())
                                            .getOffset(task.getDueTime().getTimeInMillis()));
                                    formatter.setCalendar(gCal);
                                    rdateBuilder.append(formatter.format(gCal.getTime()));
                                }
                            }
                        }
                    }
                    if (isRDateSet) {
                        rdateBuilder.append("\r\n");
                    }
                    eventBuilder.append(rdateBuilder);
                } catch (Exception e) {
                    //NO-OP
                }
            }
        }
        // end
        if (isAllDay) {
            // DTEND mirrors DTSTART: a plain date for all-day events, otherwise the same offset
            // shift as the start.
            if (dueTime != null) {
                formatterShort.setCalendar(dueTime);
                eventBuilder.append("DTEND;VALUE=DATE:")
                        .append(formatterShort.format(dueTime.getTime())).append("\r\n");
            }
        } else {
            if (dueTime != null) {
                gCal.setTimeInMillis(dueTime.getTimeInMillis()
                        - TimeZone.getTimeZone(timeZone).getOffset(dueTime.getTimeInMillis()));
                formatter.setCalendar(gCal);
                eventBuilder.append("DTEND:")
                        .append(formatter.format(gCal.getTime())).append("\r\n");
            }
        }
        // save category
        if (category != null && category.getGlobalId() != 1) {
            // The category text is written unescaped, and the default category with global id 1 is
            // left out.
            eventBuilder.append("CATEGORIES:")
                    .append(category.getText()).append("\r\n");
        }
        return eventBuilder.toString();
    }
}
