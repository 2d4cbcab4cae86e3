/*
 * Flat JSON shape of one backed-up event, filled by EventJsonAdapter.toJson and read back by
 * fromJson. Times are epoch milliseconds, the category is kept as its id only, nested parts use
 * their own JSON classes, and tags are plain strings. Moshi names the JSON keys after these
 * fields, so renaming a field changes the backup format.
 */
package com.priralor.android.calendar.backup.models;

import com.priralor.android.contacts.backup.models.ContactJson;
import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Priority;

import java.util.List;

public class EventJson {
    /**
     * Boxed, so these may be null in a backup.
     */
    public Long id;
    public Long globalId;
    public int repeating;
    public long idParent;

    public String subject;
    /**
     * Epoch milliseconds; fromJson unboxes both, so they must be present.
     */
    public Long startTime;
    public Long dueTime;

    public boolean isAllDay;
    /**
     * A byte, so the value must fit in -128 to 127.
     */
    public byte completion;

    public Priority priority;

    /**
     * Only the id is kept; the restored Category gets null for its other constructor argument.
     */
    public Long categoryId;
    public String location;

    /**
     * The JSON key is "reminder" (the field name), even though the constructor parameter is called
     * eventReminder.
     */
    public List<EventReminderJson> reminder;
    public List<PlaceReminderJson> placeReminder;

    public RecurrenceJson recurrence;

    public String notes;

    public boolean localEvent;
    public boolean exclusive;

    public List<ContactJson> contacts;
    /**
     * Kept separately because the millisecond times carry no zone.
     */
    public String timezone;
    public List<String> tags;
    public List<AttachmentJson> attachments;

    public EventJson(Long id, Long globalId, int repeating, long idParent,
                     String subject, Long startTime, Long dueTime,
                     boolean isAllDay, byte completion, Priority priority,
                     Long categoryId, String location, List<EventReminderJson> eventReminder,
                     List<PlaceReminderJson> placeReminder,
                     RecurrenceJson recurrence,
                     String notes,
                     boolean localEvent, boolean exclusive,
                     List<ContactJson> contacts,
                     String timezone,
                     List<String> tags, List<AttachmentJson> attachments
) {
        this.id = id;
        this.globalId = globalId;
        this.repeating = repeating;
        this.idParent = idParent;

        this.subject = subject;
        this.startTime = startTime;
        this.dueTime = dueTime;

        this.isAllDay = isAllDay;
        this.completion = completion;

        this.priority = priority;

        this.categoryId = categoryId;
        this.location = location;

        this.reminder = eventReminder;
        this.placeReminder = placeReminder;

        this.recurrence = recurrence;

        this.notes = notes;

        this.localEvent = localEvent;
        this.exclusive = exclusive;

        this.contacts = contacts;
        this.timezone = timezone;

        this.tags = tags;
        this.attachments = attachments;
    }
}
