/*
 * Moshi adapter that converts a task, with its nested subtasks, between the domain model and its
 * backup JSON record. fromJson turns epoch-millisecond values into GregorianCalendar objects and
 * rebuilds reminders, place reminders, recurrence, additional fields, contacts, tags and
 * attachments, recursing into children. toJson flattens the same parts back and also recurses. It
 * reuses sibling adapters by creating them directly, while fromJson builds the recurrence inline
 * with the same rules as ReccurenceJsonAdapter.
 */
package com.priralor.android.todo.backup.jsonadapters;

import com.priralor.android.calendar.backup.models.PlaceReminderJson;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.backup.jsonadapters.ContactJsonAdapter;
import com.priralor.android.contacts.backup.models.ContactJson;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.todo.backup.models.AdditionalFieldJson;
import com.priralor.android.todo.backup.models.RecurrenceJson;
import com.priralor.android.todo.backup.models.TaskJson;
import com.priralor.android.todo.models.AdditionalField;
import com.priralor.android.todo.models.ETask;
import com.priralor.android.todo.models.TRecurrence;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class TaskJsonAdapter {

    @FromJson
    ETask fromJson(TaskJson taskJson) {
        // Start and due times stay null when absent, since a bare new GregorianCalendar() would
        // otherwise hold the current time.
        GregorianCalendar startTime = null;
        if (taskJson.startTime != null) {
            startTime = new GregorianCalendar();
            startTime.setTimeInMillis(taskJson.startTime);
        }
        GregorianCalendar dueTime = null;
        if (taskJson.dueTime != null) {
            dueTime = new GregorianCalendar();
            dueTime.setTimeInMillis(taskJson.dueTime);
        }
        // Reminders are always a non-null list, empty when the JSON has no reminderTime array;
        // each long becomes its own calendar.
        List<GregorianCalendar> reminders = new ArrayList<>();
        if (taskJson.reminderTime != null) {
            GregorianCalendar reminder;
            for (Long time : taskJson.reminderTime) {
                reminder = new GregorianCalendar();
                reminder.setTimeInMillis(time);
                reminders.add(reminder);
            }
        }
        // Only place id, name, coordinates and radius are restored; the remaining PlaceReminder
        // arguments are fixed at null, 0, false and 0, matching the five fields toJson writes.
        ArrayList<PlaceReminder> placeReminders = new ArrayList<>();
        if (taskJson.placeReminder != null) {
            for (PlaceReminderJson placeReminderJson : taskJson.placeReminder) {
                placeReminders.add(new PlaceReminder(null, 0, placeReminderJson.placeId, placeReminderJson.placeName,
                        placeReminderJson.latitude, placeReminderJson.longitude, placeReminderJson.radius, false, 0));
            }
        }
        // Recurrence is read without a null check, so every task record is expected to carry one;
        // missing regenerate fields become 0 and false, as in ReccurenceJsonAdapter.
        GregorianCalendar startRec = new GregorianCalendar();
        startRec.setTimeInMillis(taskJson.recurrence.startDate);
        GregorianCalendar endRec = new GregorianCalendar();
        endRec.setTimeInMillis(taskJson.recurrence.rangeEndDate);
        TRecurrence recurrence = new TRecurrence(taskJson.recurrence.type, startRec, taskJson.recurrence
                .recurrenceType, taskJson.recurrence.number, taskJson.recurrence.day, taskJson.recurrence.weekMask,
                taskJson.recurrence.weekNumber, taskJson.recurrence.weekDay, taskJson.recurrence.month, taskJson
                .recurrence.rangeType, taskJson.recurrence.occurrences, endRec, taskJson.recurrence.regenerateNumber ==
                        null ? 0 : taskJson.recurrence.regenerateNumber, taskJson.recurrence.regenerate == null ? false
                        : taskJson.recurrence.regenerate);
        // Additional fields, contacts and attachments each use a fresh adapter, created only when
        // the JSON list is non-empty; a null or empty list gives an empty ArrayList.
        ArrayList<AdditionalField> additionalFields = new ArrayList<>();
        if (taskJson.additionalFields != null && taskJson.additionalFields.size() > 0) {
            AdditionalFieldJsonAdapter additionalFieldJsonAdapter = new AdditionalFieldJsonAdapter();
            for (AdditionalFieldJson additionalFieldJson : taskJson.additionalFields) {
                additionalFields.add(additionalFieldJsonAdapter.fromJson(additionalFieldJson));
            }
        }
        ArrayList<Contact> contacts = new ArrayList<>();
        if (taskJson.contacts != null && taskJson.contacts.size() > 0) {
            ContactJsonAdapter contactJsonAdapter = new ContactJsonAdapter();
            for (ContactJson contactJson : taskJson.contacts) {
                contacts.add(contactJsonAdapter.fromJson(contactJson));
            }
        }
        // Tags are rebuilt from plain strings with null ids and 0 for the last argument, since
        // toJson stores only each tag's value.
        ArrayList<Tag> tags = new ArrayList<>();
        if (taskJson.tags != null) {
            Tag tag;
            for (String tagVal : taskJson.tags) {
                tag = new Tag(null, null, tagVal, 0);
                tags.add(tag);
            }
        }
        // The category is recreated from its id alone with a null second argument, and constructor
        // arguments with no JSON field get constants such as empty strings, true, false or null.
        ETask task = new ETask(taskJson.id, taskJson.globalId, 0, taskJson.listId, "", "", taskJson.expanded, taskJson
                .subject, startTime, taskJson.enableStartTime, dueTime, taskJson.enableDueTime, taskJson.completion,
                taskJson.priority, reminders, placeReminders, recurrence, taskJson.notes, taskJson.showInCalendar,
                taskJson.position, new Category(taskJson.categoryId, null), taskJson.location, additionalFields, true,
                null, null, null, false, null);
        // Contacts are not a constructor argument, so they are attached through a setter right
        // after construction.
        task.setContacts(contacts);
        // Each child goes through a recursive call, so JSON nested three levels deep becomes a
        // three-level ETask tree, and recursion depth equals nesting depth.
        List<ETask> children = new ArrayList<>();
        if (taskJson.children != null) {
            for (TaskJson childJson : taskJson.children) {
                children.add(fromJson(childJson));
            }
        }
        ArrayList<Attachment> attachments = new ArrayList<>();
        if (taskJson.attachments != null && taskJson.attachments.size() > 0) {
            AttachmentJsonAdapter attachmentJsonAdapter = new AttachmentJsonAdapter();
            for (AttachmentJson attachmentJson : taskJson.attachments) {
                attachments.add(attachmentJsonAdapter.fromJson(attachmentJson));
            }
        }
        // Children, tags and attachments are assigned last, after every nested child has been
        // fully built.
        task.setChildren(children);
        task.setTagList(tags);
        task.setAttachmentList(attachments);
        return task;
    }

    @ToJson
    TaskJson toJson(ETask task) {
        // ReccurenceJsonAdapter reads both recurrence dates, so the task's recurrence and its
        // start and end dates must be non-null.
        RecurrenceJson rec = new ReccurenceJsonAdapter().toJson(task.getRecurrence());
        List<Long> reminders = new ArrayList<>();
        // Boxed Long keeps an unset start or due time as null in JSON, the counterpart of the null
        // checks in fromJson.
        Long startTime = null;
        Long dueTime = null;
        if (task.getStartTime() != null) startTime = task.getStartTime().getTimeInMillis();
        if (task.getDueTime() != null) dueTime = task.getDueTime().getTimeInMillis();
        // Null reminder entries are skipped, so calendars [9000, null, 12000] serialize as two
        // longs and restore as two reminders.
        if (task.getRemindersTime() != null) {
            for (GregorianCalendar remind : task.getRemindersTime()) {
                if (remind != null) reminders.add(remind.getTimeInMillis());
            }
        }
        // Subtasks are serialized by recursion, mirroring fromJson, so the JSON nesting follows
        // the task tree.
        List<TaskJson> children = new ArrayList<>();
        if (task.getChildren() != null) {
            for (ETask child : task.getChildren()) {
                children.add(toJson(child));
            }
        }
        List<AdditionalFieldJson> additionalFields = new ArrayList<>();
        if (task.getAdditionalFields() != null && task.getAdditionalFields().size() > 0) {
            AdditionalFieldJsonAdapter jsonAdapter = new AdditionalFieldJsonAdapter();
            for (AdditionalField additionalField : task.getAdditionalFields()) {
                additionalFields.add(jsonAdapter.toJson(additionalField));
            }
        }
        List<ContactJson> contacts = new ArrayList<>();
        if (task.getContacts() != null && task.getContacts().size() > 0) {
            ContactJsonAdapter contactJsonAdapter = new ContactJsonAdapter();
            for (Contact contact : task.getContacts()) {
                contacts.add(contactJsonAdapter.toJson(contact));
            }
        }
        // Each place reminder is reduced to id, name, latitude, longitude and radius; no other
        // PlaceReminder state is written.
        List<PlaceReminderJson> placeReminders = new ArrayList<>();
        if (task.getPlaceReminder() != null) {
            for (PlaceReminder placeReminder : task.getPlaceReminder()) {
                placeReminders.add(new PlaceReminderJson(placeReminder.getPlaceId(), placeReminder.getPlaceName(),
                        placeReminder.getLatitude(), placeReminder.getLongitude(), placeReminder.getRadius()));
            }
        }
        // Tags are flattened to their string values, so tag ids are not kept.
        List<String> tags = new ArrayList<>();
        if (task.getTagList() != null) {
            for (Tag tag : task.getTagList()) {
                tags.add(tag.getValue());
            }
        }
        List<AttachmentJson> attachments = new ArrayList<>();
        // The attachment list is read without a null check; fromJson always sets one, so restored
        // tasks satisfy this.
        if (task.getAttachmentList().size() > 0) {
            AttachmentJsonAdapter attachmentJsonAdapter = new AttachmentJsonAdapter();
            for (Attachment attachment : task.getAttachmentList()) {
                attachments.add(attachmentJsonAdapter.toJson(attachment));
            }
        }
        // The category is written as its id only, so getCategory() must be non-null; on restore
        // that id becomes a new Category with a null second argument.
        return new TaskJson(task.getId(), task.getGlobalId(), task.getListID(), children, task.getExpanded(),
                task.getSubject(), startTime, task.isEnabledStartTime(), dueTime, task.isEnabledDueTime(), task
                .getCompletion(), task.getShowedInCalendar(), task.getPriority(), task.getCategory().getId(), task
                .getLocation(), reminders, placeReminders, rec, task.getNotes(), task.getIndex(), additionalFields,
                contacts, tags, attachments);
    }
}
