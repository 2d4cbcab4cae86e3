/*
 * Carries one task in backup form, together with everything attached to it: recurrence, reminders,
 * additional fields, contacts, tags and attachments. Subtasks are nested in children as further
 * TaskJson objects, so a backup holds each task tree whole rather than as flat rows with parent
 * links.
 */
package com.priralor.android.todo.backup.models;

import com.priralor.android.calendar.backup.models.PlaceReminderJson;
import com.priralor.android.contacts.backup.models.ContactJson;
import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Priority;

import java.util.List;

public class TaskJson {
    public Long id;
    public Long globalId;
    public Long listId;
    /**
     * Nested subtasks, each a TaskJson of its own, so the tree can be any depth.
     */
    public List<TaskJson> children;
    public boolean expanded;
    public String subject;
    public Long startTime;
    /**
     * Set beside startTime to say whether the start time is turned on; enableDueTime does the same
     * for dueTime.
     */
    public boolean enableStartTime;
    public Long dueTime;
    public boolean enableDueTime;
    public byte completion;
    public boolean showInCalendar;
    public Priority priority;
    public Long categoryId;
    public String location;
    public List<Long> reminderTime;
    public List<PlaceReminderJson> placeReminder;
    public RecurrenceJson recurrence;
    public String notes;
    public int position;
    public List<AdditionalFieldJson> additionalFields;
    public List<ContactJson> contacts;
    public List<String> tags;
    public List<AttachmentJson> attachments;

    /**
     * Each list argument is stored by reference as passed, so later changes the caller makes to a
     * list show up in this object.
     */
    public TaskJson(Long id, Long globalId, Long listId, List<TaskJson> children, boolean expanded, String subject, Long startTime, boolean enableStartTime, Long dueTime,
                    boolean enableDueTime, byte completion, boolean showInCalendar, Priority priority, Long categoryId, String location,
                    List<Long> reminderTime, List<PlaceReminderJson> placeReminder, RecurrenceJson recurrence, String notes, int position,
                    List<AdditionalFieldJson> additionalFields, List<ContactJson> contacts, List<String> tags, List<AttachmentJson> attachments) {
        this.id = id;
        this.globalId = globalId;
        this.listId = listId;
        this.children = children;
        this.expanded = expanded;
        this.subject = subject;
        this.startTime = startTime;
        this.enableStartTime = enableStartTime;
        this.dueTime = dueTime;
        this.enableDueTime = enableDueTime;
        this.completion = completion;
        this.showInCalendar = showInCalendar;
        this.priority = priority;
        this.categoryId = categoryId;
        this.location = location;
        this.reminderTime = reminderTime;
        this.placeReminder = placeReminder;
        this.recurrence = recurrence;
        this.notes = notes;
        this.position = position;
        this.additionalFields = additionalFields;
        this.contacts = contacts;
        this.tags = tags;
        this.attachments = attachments;
    }
}
