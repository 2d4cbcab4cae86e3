/*
 * Models a to-do task and the steps that link, compare, copy and export it. Every constructor,
 * including the Parcel one, ends in init, which swaps null subject, notes, location, priority,
 * lists, recurrence and category for defaults. The Parcel constructor must read fields in the same
 * order that writeToParcel writes them. fillChildren and SortedTasksList.initSortedTasksList turn
 * a flat collection into parent and child trees by id lookup, and the completion helpers then walk
 * those trees. toIcal, reminderToIcal and generateFullText render one task as iCalendar property
 * lines or as readable share text.
 */
package com.priralor.android.todo.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.davsync.TaskAttachmentsSyncManager;
import com.priralor.android.davsync.model.CloudObject;
import com.priralor.android.essentialpim.EPIMGlobalObject;
import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.todo.activities.PreviewTaskActivity;
import com.priralor.android.todo.database.DBTasksHelper;
import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Tasks are ordered by start time, then due time, then id. equals compares content fields while
 * hashCode uses only globalId. The task also acts as a parcelable payload and as a cloud object
 * that carries CalDAV file name, eTag, uid and remote-presence state.
 */
public class ETask extends EPIMGlobalObject implements Comparable<Object>, Parcelable, CloudObject {
    /**
     * Id of the list that owns the task. equals compares it, so two tasks with the same content in
     * different lists are not equal.
     */
    protected long listId;
    protected String googleId;
    protected String googlePos;
    /**
     * The short constructors set expanded and widgetExpanded to true and showInCalendar to false.
     */
    protected boolean expanded, widgetExpanded, showInCalendar;
    protected String subject;
    /**
     * Either time may be null. The matching enable flag decides whether toIcal writes a UTC
     * date-time or a date-only value.
     */
    protected GregorianCalendar startTime, dueTime;
    protected boolean enableStartTime, enableDueTime;
    /**
     * Completion is a percentage held in a byte. isCompleted treats 100 or more as done, and
     * setCompleted writes exactly 100 or 0.
     */
    protected byte completion;
    /**
     * A value of 0 or less means a top-level task. fillChildren and initSortedTasksList only look
     * up a parent when this is positive.
     */
    protected long parentId;
    protected Priority priority;
    /**
     * init replaces a null list with an empty one, but setRemindersTime stores whatever it is
     * given.
     */
    protected List<GregorianCalendar> remindersTime;
    protected ArrayList<PlaceReminder> placeReminders;
    protected TRecurrence recurrence;
    protected String notes;
    /**
     * Exposed through setIndex and getIndex, and compared in equals.
     */
    protected int position;
    /**
     * When null, init puts new Category(1L, 1L) here. toIcal and generateFullText leave out any
     * category whose global id is 1.
     */
    protected Category category;
    protected String location;
    protected ArrayList<AdditionalField> additionalFields;
    protected List<Contact> contacts;
    /**
     * Starts as an empty list that the tree builders append to. The Parcel constructor may replace
     * it with an Arrays.asList list, which has a fixed size.
     */
    protected List<ETask> children = new ArrayList<>(0);
    private List<Attachment> attachmentList;
    /**
     * Object link to the parent, kept apart from parentId. Only the tree builders, setParent and
     * copy set it, and writeToParcel does not write it.
     */
    protected ETask parent;
    private GregorianCalendar positionLastChanged;
    /**
     * Not set by any constructor. toIcal writes it as LAST-MODIFIED only when it is not null.
     */
    private GregorianCalendar lastChanged;
    /**
     * These two flags start false in init and change only through their setters. Nothing here
     * derives them from children.
     */
    private boolean haveChild;
    private boolean haveCompletedChild;
    protected String caldavFileName;
    protected String caldavFileNameMd5;
    protected String uid;
    protected String eTag;
    protected boolean remotelyPresent;
    /**
     * Never set by init, so it stays null until setTagList is called.
     */
    private List<Tag> tagList;

    /**
     * Builds a top-level task with no list, no Google or CalDAV identifiers, position 0,
     * showInCalendar false and both expanded flags true.
     */
    public ETask(Long id, Long globalID, String subject, GregorianCalendar startTime,
                 boolean enableStartTime, GregorianCalendar dueTime, boolean enableDueTime,
                 byte completion, Priority priority, List<GregorianCalendar> remindersTime,
                 ArrayList<PlaceReminder> placeReminders, TRecurrence recurrence, String notes, Category category,
                 String location, ArrayList<AdditionalField> additionalFields) {
        init(id, globalID, 0, 0, null, null, true, subject, startTime, enableStartTime, dueTime, enableDueTime,
                completion, priority, remindersTime, placeReminders, recurrence, notes, false, 0, category, location,
                additionalFields, true, null, null, null, false, null);
    }

    /**
     * Passes every value to init unchanged. copy uses this constructor to rebuild a task field by
     * field.
     */
    public ETask(Long id, Long globalID, long parentID, long listID, String googleID, String googlePos,
                 boolean expanded, String subject, GregorianCalendar startTime,
                 boolean enableStartTime, GregorianCalendar dueTime, boolean enableDueTime,
                 byte completion, Priority priority, List<GregorianCalendar> remindersTime,
                 ArrayList<PlaceReminder> placeReminders, TRecurrence recurrence, String notes, boolean showInCalendar,
                 int position, Category category, String location, ArrayList<AdditionalField> additionalFields,
                 boolean widgetExpanded, String caldavFileName, String eTag, String uid, boolean remotelyPresent,
                 String caldavFileNameMd5) {
        init(id, globalID, parentID, listID, googleID, googlePos, expanded, subject, startTime, enableStartTime, dueTime, enableDueTime,
                completion, priority, remindersTime, placeReminders, recurrence, notes, showInCalendar, position, category, location, additionalFields,
                widgetExpanded, caldavFileName, eTag, uid, remotelyPresent, caldavFileNameMd5);
    }

    /**
     * Builds an empty task whose TRecurrence(0) starts now, with end time and info refreshed, at
     * MEDIUM priority and with null id and global id.
     */
    public ETask() {
        TRecurrence recurrence = new TRecurrence(0);
        recurrence.setStartTime(new GregorianCalendar());
        recurrence.updateEndTime();
        recurrence.updateInfo();

        init(null, null, 0, 0, null, null, true, null, null, false, null, false,
                (byte) 0, Priority.MEDIUM, null, null, recurrence, null, false, 0, null, null, null,
                true, null, null, null, false, null);
    }

    /**
     * When no global id is given, assignNameAndUID must run first because it fills uid and
     * caldavFileName. The global id is then derived from that uid through getMd5Hash. The fields
     * are passed back into init, which reassigns them, so the generated values survive.
     */
    public ETask(Long id, Long globalID) {
        TRecurrence recurrence = new TRecurrence(0);
        recurrence.setStartTime(new GregorianCalendar());
        recurrence.updateEndTime();
        recurrence.updateInfo();
        if (globalID == null) {
            this.assignNameAndUID();
            globalID = TaskAttachmentsSyncManager.Companion.getMd5Hash(uid);
        }
        init(id, globalID, 0, 0, null, null, true, null, null, false, null, false,
                (byte) 0, Priority.MEDIUM, null, null, recurrence, null, false, 0, null, null, null,
                true, caldavFileName, null, uid, false, null);
    }

    /**
     * Every constructor funnels through here. Contacts and attachments are always replaced with
     * fresh empty lists, so callers must set them after construction. children is not touched, so
     * a value the Parcel constructor assigned earlier is kept.
     */
    protected void init(Long id, Long globalID, long parentID, long listID, String googleID, String googlePos,
                        boolean expanded, String subject, GregorianCalendar startTime,
                        boolean enableStartTime, GregorianCalendar dueTime, boolean enableDueTime,
                        byte completion, Priority priority, List<GregorianCalendar> remindersTime,
                        ArrayList<PlaceReminder> placeReminders, TRecurrence recurrence, String notes, boolean showInCalendar,
                        int position, Category category, String location, ArrayList<AdditionalField> additionalFields,
                        boolean widgetExpanded, String caldavFileName, String eTag, String uid, boolean remotelyPresent,
                        String caldavFileNameMd5) {
        // The id and global id are set first by the parent class before the task fields are filled
        // in.
        super.init(id, globalID);

        this.parentId = parentID;
        this.listId = listID;
        this.googleId = googleID;
        this.googlePos = googlePos;
        this.expanded = expanded;
        // Subject, notes and location go through checkStringNonNull. Later calls such as equals
        // and toIcal dereference them without a null check.
        this.subject = checkStringNonNull(subject);
        this.startTime = startTime;
        this.enableStartTime = enableStartTime;
        this.dueTime = dueTime;
        this.enableDueTime = enableDueTime;
        this.completion = completion;
        this.priority = priority;
        if (priority == null) {
            this.priority = Priority.MEDIUM;
        }
        this.remindersTime = remindersTime;
        if (remindersTime == null) {
            this.remindersTime = new ArrayList<>();
        }
        this.placeReminders = placeReminders;
        if (placeReminders == null) {
            this.placeReminders = new ArrayList<>();
        }
        this.recurrence = recurrence;
        if (recurrence == null) {
            this.recurrence = new TRecurrence(0);
        }
        this.notes = checkStringNonNull(notes);
        this.showInCalendar = showInCalendar;
        this.position = position;
        this.category = category;
        if (category == null) {
            this.category = new Category(1L, 1L);
        }
        this.location = checkStringNonNull(location);
        this.additionalFields = additionalFields;
        if (additionalFields == null) {
            this.additionalFields = new ArrayList<>();
        }
        this.contacts = new ArrayList<>();
        this.attachmentList = new ArrayList<>();
        this.widgetExpanded = widgetExpanded;
        this.haveChild = false;
        this.haveCompletedChild = false;
        this.caldavFileName = caldavFileName;
        this.eTag = eTag;
        this.uid = uid;
        this.remotelyPresent = remotelyPresent;
        this.caldavFileNameMd5 = caldavFileNameMd5;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only would shift every later read.
     */
    protected ETask(Parcel in) {
        Long id = in.readLong();
        Long globalID = in.readLong();
        long parentID = in.readLong();
        long listID = in.readLong();
        String googleID = in.readString();
        String googlePos = in.readString();
        boolean expanded = (1 == in.readByte());
        boolean widgetExpanded = (1 == in.readByte());
        String subject = in.readString();
        GregorianCalendar startTime = null;
        long le = in.readLong();
        // writeToParcel stores a null time as -1. Any stored value of 0 or less comes back as
        // null, so a time at or before the epoch is also lost.
        if (le > 0) {
            startTime = new GregorianCalendar();
            startTime.setTimeInMillis(le);
        }
        boolean enableStartTime = (1 == in.readByte());
        GregorianCalendar dueTime = null;
        le = in.readLong();
        if (le > 0) {
            dueTime = new GregorianCalendar();
            dueTime.setTimeInMillis(le);
        }
        boolean enableDueTime = (1 == in.readByte());
        byte completion = in.readByte();
        Priority priority = Priority.valueOfID(in.readByte());

        List<GregorianCalendar> remindersTime = new ArrayList<>();
        // Reads a count followed by that many millisecond values. Values of 0 or less are skipped,
        // so if three reminders were written and one was null, two come back.
        int remindersTimeCount = in.readInt();
        GregorianCalendar remTime;
        for (int i = 0; i < remindersTimeCount; i++) {
            le = in.readLong();
            if (le > 0) {
                remTime = new GregorianCalendar();
                remTime.setTimeInMillis(le);
                remindersTime.add(remTime);
            }
        }

        int placeReminderCount = in.readInt();
        ArrayList<PlaceReminder> placeReminders = new ArrayList<>();
        for (int i = 0; i < placeReminderCount; i++) {
            // Each place reminder was written as its own parcelable after the count, so they are
            // read back one at a time.
            placeReminders.add((PlaceReminder) in.readParcelable(PlaceReminder.class.getClassLoader()));
        }

        TRecurrence recurrence = in.readParcelable(TRecurrence.class.getClassLoader());
        String notes = in.readString();
        boolean showInCalendar = (1 == in.readByte());
        int position = in.readInt();
        Category category = in.readParcelable(Category.class.getClassLoader());
        String location = in.readString();

        Parcelable[] tmp;
        // The writer sends a null array when there are no children. The stored Parcelable[] is
        // copied into an ETask[] so that Arrays.asList yields a List<ETask>.
        tmp = in.readParcelableArray(ETask.class.getClassLoader());
        if (tmp != null) {
            children = Arrays.asList(Arrays.copyOf(tmp, tmp.length, ETask[].class));
        }
        // Assigned to the field here and then passed to init, which stores it again or replaces a
        // null with an empty list.
        tmp = in.readParcelableArray(AdditionalField.class.getClassLoader());
        if (tmp != null) {
            additionalFields = new ArrayList<>(Arrays.asList(Arrays.copyOf(tmp, tmp.length, AdditionalField[].class)));
        }

        String caldavFileName = in.readString();
        String eTag = in.readString();
        String uid = in.readString();
        // Any positive byte counts as true. writeToParcel writes 1 or 0.
        boolean remotelyPresent = in.readByte() > 0;
        String caldavFileNameMd5 = in.readString();

        init(id, globalID, parentID, listID, googleID, googlePos, expanded, subject, startTime, enableStartTime,
                dueTime, enableDueTime, completion, priority, remindersTime, placeReminders, recurrence, notes,
                showInCalendar, position, category, location, additionalFields, widgetExpanded, caldavFileName, eTag, uid,
                remotelyPresent, caldavFileNameMd5);
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes below is the wire format that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(globalId);
        dest.writeLong(parentId);
        dest.writeLong(listId);
        dest.writeString(googleId);
        dest.writeString(googlePos);
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeByte((byte) (widgetExpanded ? 1 : 0));
        dest.writeString(subject);
        // -1 marks a missing time. The reader maps any value of 0 or less back to null.
        dest.writeLong(startTime != null ? startTime.getTimeInMillis() : -1);
        dest.writeByte((byte) (enableStartTime ? 1 : 0));
        dest.writeLong(dueTime != null ? dueTime.getTimeInMillis() : -1);
        dest.writeByte((byte) (enableDueTime ? 1 : 0));
        dest.writeByte(completion);
        // Priority is written as its id byte and restored with Priority.valueOfID.
        dest.writeByte((byte) priority.getId());

        dest.writeInt(remindersTime.size());
        for (GregorianCalendar remTime : remindersTime) {
            dest.writeLong(remTime != null ? remTime.getTimeInMillis() : -1);
        }

        dest.writeInt(placeReminders.size());
        for (PlaceReminder placeReminder : placeReminders) {
            dest.writeParcelable(placeReminder, flags);
        }
        dest.writeParcelable(recurrence, flags);

        dest.writeString(notes);
        dest.writeByte((byte) (showInCalendar ? 1 : 0));
        dest.writeInt(position);
        dest.writeParcelable(category, flags);
        dest.writeString(location);

        // Each child is written recursively with its own children, so the whole subtree travels in
        // the parcel. An empty or null list is written as a null array.
        ETask[] childrenArray = null;
        if ((children != null) && (children.size() > 0)) {
            childrenArray = new ETask[children.size()];
            for (int i = 0; i < children.size(); i++) {
                childrenArray[i] = children.get(i);
            }
        }
        dest.writeParcelableArray(childrenArray, flags);

        // An empty list becomes a zero-length array rather than null. The reader then rebuilds an
        // empty list.
        AdditionalField[] additionalFieldArray = null;
        if (additionalFields != null) {
            additionalFieldArray = new AdditionalField[additionalFields.size()];
            for (int i = 0; i < additionalFields.size(); i++) {
                additionalFieldArray[i] = additionalFields.get(i);
            }
        }
        dest.writeParcelableArray(additionalFieldArray, flags);

        dest.writeString(caldavFileName);
        dest.writeString(eTag);
        dest.writeString(uid);
        dest.writeByte((byte) (remotelyPresent ? 1 : 0));
        dest.writeString(caldavFileNameMd5);
    }

    /**
     * Uses two passes. The first indexes every task by id, so a parent is found even when it comes
     * later in the collection. The second sets each child's parent link and adds the child to the
     * parent's list. For example, A(id 1), B(parent 1) and C(parent 2) give A.children = [B] and
     * B.children = [C].
     */
    public static void fillChildren(Collection<? extends ETask> taskCollection) {
        LongSparseArray<ETask> tasksMap = new LongSparseArray<>(taskCollection.size());
        for (ETask task : taskCollection) {
            tasksMap.append(task.getId(), task);
        }

        ETask parent;
        for (ETask task : taskCollection) {
            if (task.getParentID() > 0) {
                parent = tasksMap.get(task.getParentID());
                // setParent runs even when the lookup fails, so a task whose parent is outside the
                // collection ends up with a null parent.
                task.setParent(parent);
                if (parent != null) {
                    // indexOf relies on equals, which compares content. Calling this again on the
                    // same objects therefore does not add duplicates.
                    if (parent.children.indexOf(task) == -1) {
                        parent.children.add(task);
                    }
                }
            }
        }
    }

    /**
     * Used by Android to rebuild tasks and task arrays from a Parcel, for example the preview
     * intent extra.
     */
    public static final Creator<ETask> CREATOR = new Creator<ETask>() {
        @Override
        public ETask createFromParcel(Parcel in) {
            return new ETask(in);
        }

        @Override
        public ETask[] newArray(int size) {
            return new ETask[size];
        }
    };

    public void addPlaceReminder(PlaceReminder placeReminder) {
        placeReminders.add(placeReminder);
    }

    public ArrayList<PlaceReminder> getPlaceReminder() {
        return placeReminders;
    }

    public void setPlaceReminder(ArrayList<PlaceReminder> placeReminders) {
        this.placeReminders = placeReminders;
    }

    /**
     * Inserts at the index and shifts later entries along; it does not replace. The index must be
     * between 0 and the current size.
     */
    public void setPlaceReminder(int position, PlaceReminder placeReminder) {
        placeReminders.add(position, placeReminder);
    }

    public ETask getParent() {
        return parent;
    }

    public void setParent(ETask parent) {
        this.parent = parent;
    }

    public GregorianCalendar getPositionLastChanged() {
        return positionLastChanged;
    }

    public void setPositionLastChanged(GregorianCalendar positionLastChanged) {
        this.positionLastChanged = positionLastChanged;
    }

    public GregorianCalendar getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(GregorianCalendar lastChanged) {
        this.lastChanged = lastChanged;
    }

    public void setListID(long listID) {
        this.listId = listID;
    }

    public long getListID() {
        return this.listId;
    }

    public void setParentID(long parentID) {
        this.parentId = parentID;
    }

    public long getParentID() {
        return this.parentId;
    }

    public void setGlobalId(Long id) {
        globalId = id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGoogleID() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getGooglePos() {
        return googlePos;
    }

    public void setGooglePos(String googlePos) {
        this.googlePos = googlePos;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Null is stored as an empty string, so equals, toIcal and generateFullText can call methods
     * on the subject directly.
     */
    public void setSubject(String subject) {
        if (subject != null) {
            this.subject = subject;
        } else {
            this.subject = "";
        }
    }

    public String getSubject() {
        return subject;
    }

    public void setStartTime(GregorianCalendar startTime) {
        this.startTime = startTime;
    }

    public GregorianCalendar getStartTime() {
        return startTime;
    }

    public void setEnableStartTime(boolean enableStartTime) {
        this.enableStartTime = enableStartTime;
    }

    public boolean isEnabledStartTime() {
        return enableStartTime;
    }

    /**
     * The start-part setters and getters work on the startTime object itself, so it must not be
     * null. Values out of range roll over under the calendar's lenient rules; for example, month
     * 12 becomes January of the next year.
     */
    public void setStartYear(int startYear) {
        this.startTime.set(Calendar.YEAR, startYear);
    }

    public int getStartYear() {
        return this.startTime.get(Calendar.YEAR);
    }

    /**
     * Months are zero-based as in Calendar.MONTH, so 0 is January.
     */
    public void setStartMonth(int startMonth) {
        this.startTime.set(Calendar.MONTH, startMonth);
    }

    public int getStartMonth() {
        return this.startTime.get(Calendar.MONTH);
    }

    public void setStartDate(int startDate) {
        this.startTime.set(Calendar.DATE, startDate);
    }

    public int getStartDate() {
        return this.startTime.get(Calendar.DATE);
    }

    public void setStartHours(int startHours) {
        this.startTime.set(Calendar.HOUR_OF_DAY, startHours);
    }

    public int getStartHours() {
        return this.startTime.get(Calendar.HOUR_OF_DAY);
    }

    public void setStartMinutes(int startMinutes) {
        this.startTime.set(Calendar.MINUTE, startMinutes);
    }

    public int getStartMinutes() {
        return this.startTime.get(Calendar.MINUTE);
    }

    public void setStartSeconds(int startSeconds) {
        this.startTime.set(Calendar.SECOND, startSeconds);
    }

    public void setStartMilliSeconds(int startMilliSeconds) {
        this.startTime.set(Calendar.MILLISECOND, startMilliSeconds);
    }

    /**
     * Follows Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
     */
    public int getStartDayOfWeek() {
        return this.startTime.get(Calendar.DAY_OF_WEEK);
    }

    public void setDueTime(GregorianCalendar dueTime) {
        this.dueTime = dueTime;
    }

    public GregorianCalendar getDueTime() {
        return dueTime;
    }

    public void setEnableDueTime(boolean enableDueTime) {
        this.enableDueTime = enableDueTime;
    }

    public boolean isEnabledDueTime() {
        return enableDueTime;
    }

    /**
     * Any partial percentage is lost. For example, 40 becomes 100 when checked and 0 when
     * unchecked.
     */
    public void setCompleted(boolean completed) {
        this.completion = (byte) (completed ? 100 : 0);
    }

    /**
     * A stored value of 99 still counts as not completed.
     */
    public boolean isCompleted() {
        return this.completion >= 100;
    }

    public void setCompletion(byte completion) {
        this.completion = completion;
    }

    public byte getCompletion() {
        return this.completion;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public Priority getPriority() {
        return this.priority;
    }

    public void addReminderTime(GregorianCalendar reminderTime) {
        remindersTime.add(reminderTime);
    }

    /**
     * Replaces the entry at an index that must already exist; it does not insert.
     */
    public void setReminderTime(int reminderId, GregorianCalendar reminderTime) {
        remindersTime.set(reminderId, reminderTime);
    }

    public void setRemindersTime(List<GregorianCalendar> remindersTime) {
        this.remindersTime = remindersTime;
    }

    public List<GregorianCalendar> getRemindersTime() {
        return this.remindersTime;
    }

    /**
     * Returns true when either calendar is null or both are the same object. Otherwise it compares
     * month, year and day of month, each read in that calendar's own time zone. For example, 09:00
     * and 23:00 on the same day give true.
     */
    public static boolean isOneday(GregorianCalendar dt1, GregorianCalendar dt2) {
        if (dt1 != null && dt2 != null && dt1 != dt2) {
            if (dt1.get(Calendar.MONTH) != dt2.get(Calendar.MONTH)) {
                return false;
            }
            if (dt1.get(Calendar.YEAR) != dt2.get(Calendar.YEAR)) {
                return false;
            }
            return dt1.get(Calendar.DATE) == dt2.get(Calendar.DATE);
        }

        return true;
    }

    /**
     * These static helpers edit or read single fields of a reminder calendar the caller passes in,
     * changing that object in place.
     */
    public static void setReminderYear(GregorianCalendar reminderTime, int year) {
        reminderTime.set(Calendar.YEAR, year);
    }

    public static int getReminderYear(GregorianCalendar reminderTime) {
        return reminderTime.get(Calendar.YEAR);
    }

    public static void setReminderMonth(GregorianCalendar reminderTime, int month) {
        reminderTime.set(Calendar.MONTH, month);
    }

    public static int getReminderMonth(GregorianCalendar reminderTime) {
        return reminderTime.get(Calendar.MONTH);
    }

    public static void setReminderDate(GregorianCalendar reminderTime, int date) {
        reminderTime.set(Calendar.DATE, date);
    }

    public static int getReminderDate(GregorianCalendar reminderTime) {
        return reminderTime.get(Calendar.DATE);
    }

    public static void setReminderHours(GregorianCalendar reminderTime, int hours) {
        reminderTime.set(Calendar.HOUR_OF_DAY, hours);
    }

    public static int getReminderHours(GregorianCalendar reminderTime) {
        return reminderTime.get(Calendar.HOUR_OF_DAY);
    }

    public static void setReminderMinutes(GregorianCalendar reminderTime, int minutes) {
        reminderTime.set(Calendar.MINUTE, minutes);
    }

    public static int getReminderMinutes(GregorianCalendar reminderTime) {
        return reminderTime.get(Calendar.MINUTE);
    }

    public static int getReminderDayOfWeek(GregorianCalendar reminderTime) {
        return reminderTime.get(Calendar.DAY_OF_WEEK);
    }

    public boolean haveChild() {
        return haveChild;
    }

    public void setHaveChild(boolean haveChild) {
        this.haveChild = haveChild;
    }

    public boolean haveCompletedChild() {
        return haveCompletedChild;
    }

    public void setHaveCompletedChild(boolean haveCompletedChild) {
        this.haveCompletedChild = haveCompletedChild;
    }

    /**
     * Searches depth first and returns true at the first incomplete descendant at any depth.
     * Children of a completed child are still searched. A null or empty child list gives false.
     */
    public boolean hasNonCompletedChildren() {
        List<ETask> childList = this.getChildren();
        if (childList != null && !childList.isEmpty()) {
            for (int i = 0; i < childList.size(); i++) {
                if (!childList.get(i).isCompleted()) {
                    return true;
                } else if (childList.get(i).hasNonCompletedChildren()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mirrors hasNonCompletedChildren. The loop ends as soon as found becomes true, either from a
     * completed child or from a completed task deeper in that child's subtree.
     */
    public boolean hasCompletedChildren() {
        List<ETask> childList = this.getChildren();
        if (childList != null && !childList.isEmpty()) {
            boolean found = false;
            int i = 0;
            while (i < childList.size() && !found) {
                if (childList.get(i).isCompleted()) {
                    found = true;
                } else {
                    found = childList.get(i).hasCompletedChildren();
                }
                i++;
            }
            return found;
        }
        return false;
    }

    /**
     * When this task is not complete, each completed ancestor is reset to 0 going upward, stopping
     * at the first ancestor that is not complete. For example, an unchecked child of a completed
     * parent and a completed grandparent resets both of them.
     */
    public void checkCompletionOfParent() {
        if (!this.isCompleted() && this.getParent() != null) {
            if (this.getParent().isCompleted()) {
                this.getParent().setCompleted(this.isCompleted());
                this.getParent().checkCompletionOfParent();
            }
        }
    }

    /**
     * Pushes this task's state as 100 or 0 to every descendant and overwrites any partial values.
     * For example, a child at 40 becomes 100 when this task is complete, and 0 when it is not.
     */
    public void checkCompletionOfChildren() {
        List<ETask> childList = this.getChildren();
        if (childList != null && !childList.isEmpty()) {
            for (int i = 0; i < childList.size(); i++) {
                childList.get(i).setCompleted(this.isCompleted());
                childList.get(i).checkCompletionOfChildren();
            }
        }
    }

    public void addAdditionalField(AdditionalField additionalField) {
        this.additionalFields.add(additionalField);
    }

    public ArrayList<AdditionalField> getAdditionalFields() {
        return additionalFields;
    }

    /**
     * A null argument becomes an empty list, matching what init does.
     */
    public void setAdditionalFields(ArrayList<AdditionalField> additionalFields) {
        this.additionalFields = additionalFields;
        if (additionalFields == null) {
            this.additionalFields = new ArrayList<>();
        }
    }

    public void setIndex(int index) {
        this.position = index;
    }

    public int getIndex() {
        return this.position;
    }

    /**
     * Unlike setSubject, stores the value as given, including null.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getNotes() {
        return notes;
    }

    public void setShowedInCalendar(boolean showInCalendar) {
        this.showInCalendar = showInCalendar;
    }

    public boolean getShowedInCalendar() {
        return showInCalendar;
    }

    public boolean isWidgetExpanded() {
        return widgetExpanded;
    }

    public void setWidgetExpanded(boolean widgetExpanded) {
        this.widgetExpanded = widgetExpanded;
    }

    /**
     * A null category, or one with a null id, is swapped for new Category(1L, 1L), the same value
     * init uses.
     */
    public void setCategory(Category category) {
        if (category == null || category.getId() == null) {
            this.category = new Category(1L, 1L);
        } else {
            this.category = category;
        }
    }

    public Category getCategory() {
        return category;
    }

    public void addContact(Contact contact) {
        contacts.add(contact);
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public List<Attachment> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<Attachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public void setRecurrence(TRecurrence recurrence) {
        this.recurrence = recurrence;
    }

    public TRecurrence getRecurrence() {
        return recurrence;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLocation() {
        return this.location;
    }

    /**
     * Like the start-part methods, these work on dueTime in place and need it to be non-null.
     */
    public void setDueYear(int dueYear) {
        this.dueTime.set(Calendar.YEAR, dueYear);
    }

    public int getDueYear() {
        return this.dueTime.get(Calendar.YEAR);
    }

    public void setDueMonth(int dueMonth) {
        this.dueTime.set(Calendar.MONTH, dueMonth);
    }

    public int getDueMonth() {
        return this.dueTime.get(Calendar.MONTH);
    }

    public void setDueDate(int dueDate) {
        this.dueTime.set(Calendar.DATE, dueDate);
    }

    public int getDueDate() {
        return this.dueTime.get(Calendar.DATE);
    }

    public void setDueHours(int dueHours) {
        this.dueTime.set(Calendar.HOUR_OF_DAY, dueHours);
    }

    public int getDueHours() {
        return this.dueTime.get(Calendar.HOUR_OF_DAY);
    }

    public void setDueMinutes(int dueMinutes) {
        this.dueTime.set(Calendar.MINUTE, dueMinutes);
    }

    public int getDueMinutes() {
        return this.dueTime.get(Calendar.MINUTE);
    }

    public int getDueDayOfWeek() {
        return this.dueTime.get(Calendar.DAY_OF_WEEK);
    }

    public void setDueSeconds(int dueSeconds) {
        this.dueTime.set(Calendar.SECOND, dueSeconds);
    }

    public void setDueMilliSeconds(int dueMilliSeconds) {
        this.dueTime.set(Calendar.MILLISECOND, dueMilliSeconds);
    }

    /**
     * With no due time, startTime becomes midnight today in the default zone. The field is
     * assigned before the setters run because they write into startTime. Otherwise the due time is
     * cloned, so later edits to one do not change the other.
     */
    public void setDefaultStartTime() {
        if (this.dueTime == null) {
            this.startTime = new GregorianCalendar();
            setStartSeconds(0);
            setStartMilliSeconds(0);
            setStartMinutes(0);
            setStartHours(0);
        } else {
            this.startTime = (GregorianCalendar) this.dueTime.clone();
        }
    }

    /**
     * Mirror of setDefaultStartTime: copies a cloned start time, or uses midnight today when there
     * is no start time.
     */
    public void setDefaultDueTime() {
        if (this.startTime == null) {
            this.dueTime = new GregorianCalendar();
            setDueSeconds(0);
            setDueMilliSeconds(0);
            setDueMinutes(0);
            setDueHours(0);
        } else {
            this.dueTime = (GregorianCalendar) this.startTime.clone();
        }
    }

    /**
     * The cast means the argument must be an ETask. Both tasks need non-null start and due times
     * and ids. For example, equal starts with due times of 10:00 and 11:00 return -1.
     */
    @Override
    public int compareTo(Object object) {
        ETask toDoTask = (ETask) object;
        if (this.getStartTime().getTimeInMillis() < toDoTask.getStartTime().getTimeInMillis()) {
            return -1;
        } else if (this.getStartTime().getTimeInMillis() > toDoTask.getStartTime().getTimeInMillis()) {
            return 1;
        } else {
            if (this.getDueTime().getTimeInMillis() < toDoTask.getDueTime().getTimeInMillis()) {
                return -1;
            } else if (this.getDueTime().getTimeInMillis() > toDoTask.getDueTime().getTimeInMillis()) {
                return 1;
            } else if (this.getId() < toDoTask.getId()) {
                return -1;
            } else if (this.getId() > toDoTask.getId()) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Compares content, not identity. Ids are compared only when both are set. Parent, children,
     * contacts, attachments, place reminders, additional fields and sync identifiers are not
     * compared.
     */
    @Override
    public boolean equals(Object toDoTask) {
        if (this == toDoTask) return true;
        if (!(toDoTask instanceof ETask)) return false;

        if (((ETask) toDoTask).getId() != null && this.getId() != null && !((ETask) toDoTask).getId().equals(this.getId())) {
            return false;
        }
        // Equal tasks always share a global id, which keeps this consistent with hashCode.
        if (((ETask) toDoTask).getGlobalId() != this.getGlobalId()) {
            return false;
        }
        if (((ETask) toDoTask).getListID() != this.getListID()) {
            return false;
        }
        if (!((ETask) toDoTask).getSubject().equals(this.getSubject())) {
            return false;
        }
        if (((ETask) toDoTask).isEnabledStartTime() != this.isEnabledStartTime()) {
            return false;
        }
        // Two different time objects count as equal only when both are non-null with the same
        // milliseconds. Two nulls match through the reference check.
        if (((ETask) toDoTask).getStartTime() != this.getStartTime() &&
                (((ETask) toDoTask).getStartTime() == null || this.getStartTime() == null ||
                        ((ETask) toDoTask).getStartTime().getTimeInMillis() != this.getStartTime().getTimeInMillis())) {
            return false;
        }
        if (((ETask) toDoTask).isEnabledDueTime() != this.isEnabledDueTime()) {
            return false;
        }
        if (((ETask) toDoTask).getDueTime() != this.getDueTime() &&
                (((ETask) toDoTask).getDueTime() == null || this.getDueTime() == null ||
                        ((ETask) toDoTask).getDueTime().getTimeInMillis() != this.getDueTime().getTimeInMillis())) {
            return false;
        }

        // Compared through isCompleted, so stored values of 40 and 60 are treated as equal.
        if (((ETask) toDoTask).isCompleted() != this.isCompleted()) {
            return false;
        }
        if (((ETask) toDoTask).getShowedInCalendar() != this.getShowedInCalendar()) {
            return false;
        }
        if (!((ETask) toDoTask).getPriority().equals(this.getPriority())) {
            return false;
        }

        // Reminders must match in count and in order. Each pair follows the same null and
        // milliseconds rule as the start and due times.
        if (((ETask) toDoTask).getRemindersTime().size() != this.getRemindersTime().size()) {
            return false;
        } else {
            for (int i = 0; i < ((ETask) toDoTask).getRemindersTime().size(); i++) {
                if (((ETask) toDoTask).getRemindersTime().get(i) != this.getRemindersTime().get(i) &&
                        (((ETask) toDoTask).getRemindersTime().get(i) == null || this.getRemindersTime().get(i) == null ||
                                ((ETask) toDoTask).getRemindersTime().get(i).getTimeInMillis() != this.getRemindersTime().get(i).getTimeInMillis())) {
                    return false;
                }
            }
        }

        if (!((ETask) toDoTask).getRecurrence().equals(this.getRecurrence())) {
            return false;
        }
        if (!((ETask) toDoTask).getNotes().equals(this.getNotes())) {
            return false;
        }
        if (((ETask) toDoTask).position != position) {
            return false;
        }

        if (!((ETask) toDoTask).getCategory().equals(this.getCategory())) {
            return false;
        }
        if (!((ETask) toDoTask).getLocation().equals(this.getLocation())) {
            return false;
        }
        return true;
    }

    /**
     * Truncates the global id to an int. equals requires equal global ids, so equal tasks always
     * hash the same.
     */
    @Override
    public int hashCode() {
        return (int) globalId;
    }

    /**
     * The whole task goes into the extra as a parcelable, so the receiver gets the parcel round
     * trip: no parent link, and children carried along recursively.
     */
    @Override
    public Intent getPreviewIntent(Context context) {
        Intent intent = new Intent(context, PreviewTaskActivity.class);
        intent.putExtra("task_object", this);
        return intent;
    }

    @Override
    public int getTagRef() {
        return 1;
    }

    @Override
    public int getRequestCode() {
        return 18;
    }

    /**
     * Makes new lists for additional fields, reminders and place reminders, but shares their
     * elements, so changing a reminder calendar in place affects both tasks. Start and due are
     * cloned and recurrence goes through TRecurrence.copy. Category, parent and the children list
     * object itself are shared. Contacts and attachments come back empty, and tagList and the
     * lastChanged times are not carried over.
     */
    public static ETask copy(ETask source) {
        ArrayList<AdditionalField> addFields;
        if (source.additionalFields != null) {
            addFields = new ArrayList<AdditionalField>(source.additionalFields.size());
            for (AdditionalField af : source.additionalFields) {
                addFields.add(af);
            }
        } else {
            addFields = new ArrayList<AdditionalField>();
        }

        // The source reminders list must be non-null here, and so must placeReminders below.
        ArrayList<GregorianCalendar> rt = new ArrayList<GregorianCalendar>(source.remindersTime.size());
        for (GregorianCalendar r : source.remindersTime) {
            rt.add(r);
        }
        ETask dest = new ETask(source.id, source.globalId, source.parentId, source.listId, source.googleId, source.googlePos,
                source.expanded, source.subject, source.startTime == null ? null : (GregorianCalendar) source.startTime.clone(),
                source.enableStartTime, source.dueTime == null ? null : (GregorianCalendar) source.dueTime.clone(),
                source.enableDueTime,
                source.completion, source.priority, rt, new ArrayList<PlaceReminder>(source.placeReminders), TRecurrence.copy(source.recurrence), source.notes, source.showInCalendar,
                source.position, source.category, source.location, addFields,
                source.widgetExpanded, source.caldavFileName, source.eTag, source.uid, source.remotelyPresent, source.caldavFileNameMd5);
        dest.parent = source.parent;
        dest.children = source.children;
        return dest;
    }

    /**
     * Pre-order search: checks this task, then each child subtree in list order. Returns the first
     * match, or null when no task in the tree has that id.
     */
    public ETask depthFirstSearch(long idForSearch) {
        ETask toDoTask;
        if (this.getId() == idForSearch) {
            return this;
        }
        List<ETask> childList = this.getChildren();
        if (childList != null && !childList.isEmpty()) {
            for (int i = 0; i < childList.size(); i++) {
                toDoTask = childList.get(i).depthFirstSearch(idForSearch);
                if (toDoTask != null) {
                    return toDoTask;
                }
            }
        }
        return null;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Creates a random UUID and uses it for both the uid and the CalDAV file name. For example, a
     * uid u gives the file name u.ics.
     */
    @Override
    public void assignNameAndUID() {
        String uid = UUID.randomUUID().toString();
        this.uid = uid;
        this.caldavFileName = uid + ".ics";
    }

    /**
     * A task counts as coming from the cloud only when it has a non-empty CalDAV file name.
     */
    public boolean fromCloud() {
        return (caldavFileName != null) && caldavFileName.length() > 0;
    }

    /**
     * Returns only the task's property lines, each ending in CRLF; this method writes no BEGIN or
     * END wrapper. The UID line uses the global id with a fixed suffix, not the uid field, and the
     * RELATED-TO line uses the same form so that child and parent identifiers line up.
     */
    public String toIcal(Context context) {
        StringBuilder sb = new StringBuilder();

        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        SimpleDateFormat utcDateFormater = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // DTSTAMP is the current time formatted with a GMT calendar, so the trailing Z is
        // accurate.
        GregorianCalendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        utcFormater.setCalendar(utcCalendar);
        sb.append("DTSTAMP:").append(utcFormater.format(utcCalendar.getTime())).append("\r\n");

        //globalId
        sb.append("UID:").append(String.valueOf(this.getGlobalId()) + "@organizer.example").append("\r\n");
        sb.append("CLASS:PUBLIC").append("\r\n");

        //description
        if (!TextUtils.isEmpty(this.notes)) {
            // Backslashes are escaped first so that the backslashes added for semicolons and
            // commas are not doubled. Location and summary use the same order.
            sb.append("DESCRIPTION:")
                    .append(this.notes.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")).append("\r\n");
        }

        //dtstart
        if (this.startTime != null) {
            if (enableStartTime) {
                // Turns local time into UTC wall-clock text. It subtracts the default zone's
                // offset at that instant, then formats in the default zone. For example, at UTC+2
                // a local time of 10:00 is written as 08:00Z. The calendar is reset here because
                // the formatter still holds the GMT calendar from DTSTAMP, and keeping it would
                // shift the value twice.
                long date = this.startTime.getTimeInMillis() - TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(this.startTime.getTimeInMillis());
                GregorianCalendar startCalendar = new GregorianCalendar();
                startCalendar.setTimeInMillis(date);
                utcFormater.setCalendar(startCalendar);
                sb.append("DTSTART:").append(utcFormater.format(startCalendar.getTime())).append("\r\n");
            } else {
                // Date-only values are formatted in the start calendar's own zone with no offset
                // shift.
                utcDateFormater.setCalendar(this.startTime);
                sb.append("DTSTART;VALUE=DATE:").append(utcDateFormater.format(this.startTime.getTime())).append("\r\n");
            }
        }

        //last modified
        if (this.lastChanged != null) {
            // Formatted in the zone of the lastChanged calendar itself, without the offset shift
            // used for DTSTART.
            utcFormater.setCalendar(this.lastChanged);
            sb.append("LAST-MODIFIED:").append(utcFormater.format(this.lastChanged.getTime())).append("\r\n");
        }

        //location
        if (!TextUtils.isEmpty(this.location)) {
            sb.append("LOCATION:").append(this.location.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")).append("\r\n");
        }

        //percent-complete
        if (isCompleted()) {
            sb.append("PERCENT-COMPLETE:").append(100).append("\r\n");
        }

        //priority
        switch (this.priority) {
            case HIGHEST:
                sb.append("PRIORITY:").append(1).append("\r\n");
                break;
            case HIGH:
                sb.append("PRIORITY:").append(4).append("\r\n");
                break;
            case MEDIUM:
            case UNKNOWN:
                sb.append("PRIORITY:").append(0).append("\r\n");
                break;
            case LOW:
                sb.append("PRIORITY:").append(6).append("\r\n");
                break;
            case LOWEST:
                sb.append("PRIORITY:").append(9).append("\r\n");
                break;
        }

        //summary
        sb.append("SUMMARY:")
                .append(this.getSubject().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")).append("\r\n");

        //rrule
        if (this.getRecurrence() != null && !TextUtils.isEmpty(this.getRecurrence().toIcal())) {
            // No line break is appended here, so the line ending comes from the text returned by
            // the recurrence's toIcal.
            sb.append("RRULE:").append(this.getRecurrence().toIcal());
        }

        //due
        if (this.dueTime != null) {
            if (enableDueTime) {
                long date = this.dueTime.getTimeInMillis() - TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(this.dueTime.getTimeInMillis());
                GregorianCalendar dueCalendar = new GregorianCalendar();
                dueCalendar.setTimeInMillis(date);
                utcFormater.setCalendar(dueCalendar);
                sb.append("DUE:").append(utcFormater.format(dueCalendar.getTime())).append("\r\n");
            } else {
                utcDateFormater.setCalendar(this.dueTime);
                sb.append("DUE;VALUE=DATE:").append(utcDateFormater.format(this.dueTime.getTime())).append("\r\n");
            }
        }

        //category
        if (this.category != null && this.category.getGlobalId() != 1) {
            sb.append("CATEGORIES:").append(this.category.getText()).append("\r\n");
        }

        //parent
        if (this.parentId > 0) {
            DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);
            ETask parent = dbTasksHelper.getTask(parentId);
            sb.append("RELATED-TO:").append(String.valueOf(parent.getGlobalId()) + "@organizer.example").append("\r\n");
        }

        return sb.toString();
    }

    @Override
    public String getCloudFileName() {
        return caldavFileName;
    }

    @Nullable
    @Override
    public String getCloudFileNameMd5() {
        return caldavFileNameMd5;
    }

    public void setCloudFileName(String fileName) {
        this.caldavFileName = fileName;
    }

    public void setCloudFileNameMd5(String fileName) {
        this.caldavFileNameMd5 = fileName;
    }


    public String getUid() {
        return uid;
    }

    @Override
    public String getETag() {
        return eTag;
    }

    @Override
    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public void setTagList(List<Tag> tagList) {
        this.tagList = tagList;
    }

    public List<Tag> getTagList() {
        return tagList;
    }

    @Override
    public boolean isRemotelyPresent() {
        return remotelyPresent;
    }

    /**
     * Only ever sets the flag to true. Clearing it means building the task again with false.
     */
    @Override
    public void setRemotelyPresent() {
        remotelyPresent = true;
    }

    /**
     * Holds only root tasks; each child is reachable through its parent's children list.
     * containsChildren records whether any task was attached as a child.
     */
    public static class SortedTasksList extends ArrayList<ETask> {
        private static final long serialVersionUID = 42;

        private boolean containsChildren;

        public boolean containsChildren() {
            return containsChildren;
        }

        /**
         * Loads the list's tasks from the database with the given sort and completed filter, then
         * builds the tree from them.
         */
        public static SortedTasksList initSortedTasksList(DBTasksHelper dbTasks, long listID, int sortType, boolean hideCompleted, boolean hidePriorLevels, Context mContext) {
            ArrayList<ETask> tasksList = (ArrayList<ETask>) dbTasks.getListTasks(listID, sortType, hideCompleted);
            return initSortedTasksList(tasksList, hidePriorLevels, mContext);
        }

        /**
         * Changes the list it is given. Hidden tasks and roots are removed from it, and only
         * children are left at the end. A child whose parent is neither present nor hidden is
         * neither a root nor attached. Unlike fillChildren, children are appended without a
         * duplicate check.
         */
        public static SortedTasksList initSortedTasksList(ArrayList<ETask> tasksList, boolean hidePriorLevels, Context mContext) {
            SortedTasksList sortedTasksList = new SortedTasksList();

            // Records tasks filtered out by category or priority, so that their direct children
            // can be promoted to roots.
            LongSparseArray<ETask> hiddenTasksParent = new LongSparseArray<>(tasksList.size());

            // An empty input returns an empty list with containsChildren left false.
            if (tasksList.size() == 0) {
                return sortedTasksList;
            }

            ETask task;

            if (hidePriorLevels) {
                Priority[] priorityIDs = {Priority.HIGHEST, Priority.HIGH, Priority.MEDIUM, Priority.LOW, Priority.LOWEST};
                boolean[] priorityShow = new boolean[priorityIDs.length];
                SharedPreferences prefs = mContext.getSharedPreferences("todo_preference", Context.MODE_PRIVATE);
                Priority currentPriority;
                for (int i = 0; i < priorityIDs.length; i++) {
                    currentPriority = priorityIDs[i];
                    priorityShow[currentPriority.getId()] = prefs.getBoolean("td_pref_show_priority_" + String.valueOf(currentPriority.getId()), true);
                }
                // Iterates backwards so that remove(i) never shifts an element that has not yet
                // been visited.
                for (int i = tasksList.size() - 1; i >= 0; i--) {
                    task = tasksList.get(i);

                    // A hidden category removes the task without checking priority, and continue
                    // stops it from being recorded twice.
                    if (!task.getCategory().getToDoTaskVisibility()) {
                        hiddenTasksParent.append(task.getId(), task);
                        tasksList.remove(i);
                        continue;
                    }

                    // Priorities with an id of 5 or more are never hidden by this check.
                    if (task.getPriority().getId() < 5 && !priorityShow[task.getPriority().getId()]) {
                        hiddenTasksParent.append(task.getId(), task);
                        tasksList.remove(i);
                    }

                }
            }

            // Maps every remaining task by id, roots included, so that children of roots can find
            // their parent.
            LongSparseArray<ETask> tasksMap = new LongSparseArray<>(tasksList.size());

            // Walks backwards and inserts at index 0 to keep the original order. For example, [A
            // root, B child of A, C root] gives roots [A, C] and leaves tasksList as [B].
            for (int i = tasksList.size() - 1; i >= 0; i--) {
                task = tasksList.get(i);
                tasksMap.put(task.getId(), task);
                // Promotion covers only one level. A child of a hidden task becomes a root, and
                // its own children still attach to it.
                if ((task.getParentID() <= 0) || (hiddenTasksParent.get(task.getParentID()) != null)) {
                    sortedTasksList.add(0, task);
                    tasksList.remove(i);
                }
            }
            sortedTasksList.containsChildren = (tasksList.size() > 0);

            // Walks forwards, so siblings keep their original order in the parent's children list.
            for (int i = 0; i < tasksList.size(); i++) {
                task = tasksList.get(i);
                ETask parent = tasksMap.get(task.getParentID());
                if (parent != null) {
                    task.setParent(parent);
                    if (task.getParent().getChildren() == null) {
                        task.getParent().setChildren(new ArrayList<ETask>());
                    }
                    task.getParent().getChildren().add(task);
                }
            }
            return sortedTasksList;
        }
    }

    public List<ETask> getChildren() {
        return children;
    }

    public void setChildren(List<ETask> children) {
        this.children = children;
    }

    public String reminderToIcal(Context context, ETask toDoTask, GregorianCalendar reminderTimeValue) {
        SimpleDateFormat utcFormater = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);

        StringBuilder sb = new StringBuilder();

        sb.append("BEGIN:VALARM").append("\r\n");
        long date = reminderTimeValue.getTimeInMillis() - TimeZone.getTimeZone(TimeZone.getDefault().getID()).getOffset(reminderTimeValue.getTimeInMillis());
        GregorianCalendar startCalendar = new GregorianCalendar();
        startCalendar.setTimeInMillis(date);
        utcFormater.setCalendar(startCalendar);
        sb.append("TRIGGER;VALUE=DATE-TIME:").append(utcFormater.format(startCalendar.getTime())).append("\r\n");
        sb.append("ACTION:DISPLAY").append("\r\n");
        CharSequence summary = context.getString(R.string.reminder_title) + ": " + toDoTask.getSubject();
        // The summary text serves only as the description; no separate SUMMARY line is written.
        CharSequence description = summary;

        java.text.DateFormat timeDateFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

        String remind_at = context.getString(R.string.date_label_today);
        String remind_for = context.getString(R.string.date_label_tomorrow);
        String remind_in = context.getString(R.string.date_label_yesterday);
        // The time text is built by PreviewTaskActivity.getTimeText from localized month and day
        // names, the today, tomorrow and yesterday labels and the start and due formats. It is
        // appended only when non-empty.
        CharSequence timeReminderText = PreviewTaskActivity.getTimeText(reminderTimeValue, toDoTask,
                context.getResources().getStringArray(R.array.month_names_long),
                context.getResources().getStringArray(R.array.day_names_long),
                context.getResources().getStringArray(R.array.month_names_short),
                context.getResources().getStringArray(R.array.day_names_short),
                remind_at, remind_for, remind_in,
                context.getString(R.string.task_start_format), context.getString(R.string.task_due_format),
                timeDateFormat);

        sb.append("DESCRIPTION:").append(description.toString().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"));
        if (!TextUtils.isEmpty(timeReminderText)) {
            sb.append(": ").append(timeReminderText.toString().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"));
        }
        sb.append("\r\n");

        sb.append("END:VALARM").append("\r\n");

        return sb.toString();
    }

    /**
     * Builds readable share text in a fixed order: subject, start, due, location, reminders,
     * priority, completed, category, contacts, notes and additional fields. Lines end in CRLF.
     * Subject and location get the same backslash, semicolon and comma escaping as toIcal.
     */
    public String generateFullText(Context context) {
        Locale currentLocale = Locale.getDefault();
        java.text.DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
                currentLocale);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

        java.text.DateFormat userSettingsFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());

        StringBuilder sb = new StringBuilder();
        sb.append(this.getSubject().replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,"))
                .append("\r\n")
                .append("\r\n");
        // Start and due use the locale's short date-time format whatever the enable flags are set
        // to.
        if (startTime != null) {
            sb.append(context.getString(R.string.task_share_start_date)).append(": ");
            sb.append(dateFormat.format(startTime.getTime()))
                    .append("\r\n");
        }
        if (dueTime != null) {
            sb.append(context.getString(R.string.task_share_due_date)).append(": ");
            sb.append(dateFormat.format(dueTime.getTime()))
                    .append("\r\n");
        }
        if (!TextUtils.isEmpty(this.location)) {
            sb.append(context.getString(R.string.task_share_location));
            sb.append(": ");
            sb.append(this.location
                    .replace("\\", "\\\\")
                    .replace(";", "\\;")
                    .replace(",", "\\,"))
                    .append("\r\n");
        }
        // Time reminders are formatted with the user's date and time settings. Place reminders
        // follow on the same logical line, separated by newlines, and one CRLF closes the group.
        if (this.getRemindersTime().size() + this.getPlaceReminder().size() > 0) {
            for (int i = 0; i < this.getRemindersTime().size(); i++) {
                GregorianCalendar theRemeinder = getRemindersTime().get(i);
                sb.append(userSettingsFormat.format(theRemeinder.getTime())).append(" ").append(timeFormat.format(theRemeinder.getTime()));
                // Counts place reminders as well, so the last time reminder gets a trailing ", "
                // when place reminders follow. For example, two time reminders and one place
                // reminder give "t1, t2, place".
                if (i < this.getRemindersTime().size() + this.getPlaceReminder().size() - 1) {
                    sb.append(", ");
                }
            }
            for (int i = 0; i < this.getPlaceReminder().size(); i++) {
                PlaceReminder placeReminder = this.getPlaceReminder().get(i);
                // A place name that contains a quote followed by N, E, W or S has each space
                // replaced with ", ". For example, A"N B"E becomes A"N, B"E.
                if (placeReminder.getPlaceName().contains("\"N") || placeReminder.getPlaceName().contains("\"E") ||
                        placeReminder.getPlaceName().contains("\"W") || placeReminder.getPlaceName().contains("\"S")) {
                    sb.append(placeReminder.getPlaceName().replace(" ", ", "));
                } else {
                    sb.append(placeReminder.getPlaceName());
                }
                if (i < this.getPlaceReminder().size() - 1) {
                    sb.append("\n");
                }
            }
            sb.append("\r\n");
        }
        // Always writes a priority line, with MEDIUM and UNKNOWN sharing the normal label.
        switch (priority) {
            case HIGHEST:
                sb.append(context.getString(R.string.task_share_priority)).append(": ");
                sb.append(context.getString(R.string.priority_highest_label))
                        .append("\r\n");
                break;
            case HIGH:
                sb.append(context.getString(R.string.task_share_priority)).append(": ");
                sb.append(context.getString(R.string.priority_high_label))
                        .append("\r\n");
                break;
            case MEDIUM:
            case UNKNOWN:
                sb.append(context.getString(R.string.task_share_priority)).append(": ");
                sb.append(context.getString(R.string.priority_normal_label))
                        .append("\r\n");
                break;
            case LOW:
                sb.append(context.getString(R.string.task_share_priority)).append(": ");
                sb.append(context.getString(R.string.priority_low_label))
                        .append("\r\n");
                break;
            case LOWEST:
                sb.append(context.getString(R.string.task_share_priority)).append(": ");
                sb.append(context.getString(R.string.priority_lowest_label))
                        .append("\r\n");
                break;
        }
        if (this.isCompleted()) {
            sb.append(context.getString(R.string.task_share_completed))
                    .append("\r\n");
        }

        if (this.category != null && this.category.getGlobalId() != 1) {
            sb.append(context.getString(R.string.task_share_category)).append(": ");
            sb.append(this.category.getText())
                    .append("\r\n");
        }
        if (this.contacts != null && this.contacts.size() > 0) {
            sb.append(context.getString(R.string.task_share_contacts)).append(": ");
            for (int i = 0; i < this.contacts.size(); i++) {
                sb.append(this.contacts.get(i).getMainText());
                if (i < this.contacts.size() - 1) {
                    sb.append(", ");
                }
            }
            sb.append("\r\n");
        }
        if (this.notes != null && this.notes.length() > 0) {
            sb.append(context.getString(R.string.task_share_notes)).append(": ");
            // Notes are converted from HTML to plain text before they are appended.
            sb.append(ConverterHtmlToText.convert(getNotes()));
            sb.append("\r\n");
        }
        if (this.additionalFields != null && this.additionalFields.size() > 0) {
            sb.append(context.getString(R.string.share_label_additional_fields)).append(": ");
            sb.append("\r\n");

            // Field type names are looked up by type id from a database map. Each field's type id
            // must be in that map, otherwise get returns null.
            DBTasksHelper dbTasksHelper = DBTasksHelper.getInstance(context);
            LongSparseArray<AdditionalFieldType> addFieldTypesDB =
                    dbTasksHelper.getSparseArray(dbTasksHelper.getAdditionalTypes());
            for (AdditionalField additionalField : this.additionalFields) {
                sb.append(addFieldTypesDB.get(additionalField.getTypeId()).getTypeName()).append(": ");
                sb.append(additionalField.getValue()).append("\r\n");
            }
        }

        return sb.toString();
    }
}
