/*
 * Converts calendar events between the app's EEvent model and the flat EventJson backup form, as a
 * Moshi @FromJson/@ToJson pair. fromJson turns epoch-millisecond fields into GregorianCalendar
 * values and rebuilds reminders, place reminders, contacts, tags and attachments from their JSON
 * lists, with a null list giving an empty one. Recurrence, contacts and attachments go through
 * their own adapters, created fresh on each call. toJson walks the same parts in reverse, and the
 * adapter keeps no fields, so one instance can serve any number of calls.
 */
package com.priralor.android.calendar.backup.jsonadapters;

import com.priralor.android.calendar.backup.models.EventJson;
import com.priralor.android.calendar.backup.models.EventReminderJson;
import com.priralor.android.calendar.backup.models.PlaceReminderJson;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.contacts.backup.jsonadapters.ContactJsonAdapter;
import com.priralor.android.contacts.backup.models.ContactJson;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.backup.models.AttachmentJson;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Tag;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class EventJsonAdapter {

    @FromJson
    EEvent fromJson(EventJson eventJson) {
        // Created per call; RecurrenceJsonAdapter has no fields, so nothing carries over between
        // events.
        RecurrenceJsonAdapter recurrenceAdapter = new RecurrenceJsonAdapter();

        GregorianCalendar startTime = new GregorianCalendar();
        // startTime and dueTime are boxed Longs, so a backup missing either throws
        // NullPointerException on unboxing here; the calendar takes the device's default zone,
        // while the instant is exact.
        startTime.setTimeInMillis(eventJson.startTime);

        GregorianCalendar endTime = new GregorianCalendar();
        endTime.setTimeInMillis(eventJson.dueTime);

        List<EEventReminder> eventReminder = new ArrayList<>();
        List<EventReminderJson> reminderJsonList = eventJson.reminder;
        // A missing reminder list becomes an empty list, so EEvent never receives null for
        // reminders.
        if (reminderJsonList != null) {
            for (EventReminderJson reminder: reminderJsonList) {
                GregorianCalendar reminderCalendar = new GregorianCalendar();
                // reminderTime is unboxed here too, so every reminder entry in the backup must
                // carry a time.
                reminderCalendar.setTimeInMillis(reminder.reminderTime);
                eventReminder.add(new EEventReminder(reminder.reminder, reminderCalendar));
            }
        }

        ArrayList<PlaceReminder> placeReminder = new ArrayList<>();
        List<PlaceReminderJson> placeReminderList = eventJson.placeReminder;
        if (placeReminderList != null) {
            for (PlaceReminderJson placeReminderJson: placeReminderList) {
                // Only place id, name, coordinates and radius come from the backup; the other
                // PlaceReminder constructor arguments are filled with null, 0L and false on every
                // restore.
                placeReminder.add(new PlaceReminder(null, 0L,
                        placeReminderJson.placeId, placeReminderJson.placeName,
                        placeReminderJson.latitude, placeReminderJson.longitude,
                        placeReminderJson.radius, false, 0L));
            }
        }

        ArrayList<Contact> contacts = new ArrayList<>();
        List<ContactJson> contactsList = eventJson.contacts;
        // The size check only avoids creating the contact adapter; an empty or null list gives the
        // same empty result.
        if (contactsList != null && contactsList.size() > 0) {
            ContactJsonAdapter contactAdapter = new ContactJsonAdapter();
            for (ContactJson contactJson: eventJson.contacts) {
                contacts.add(contactAdapter.fromJson(contactJson));
            }
        }

        ArrayList<Tag> tags = new ArrayList<>();
        List<String> tagsList = eventJson.tags;
        if (tagsList != null) {
            for (String tag: tagsList) {
                // Only the tag text travels in the backup, so each restored Tag gets null and 0L
                // for its other constructor arguments.
                tags.add(new Tag(null, null, tag, 0L));
            }
        }

        ArrayList<Attachment> attachments = new ArrayList<>();
        List<AttachmentJson> attachmentList = eventJson.attachments;
        if (attachmentList != null && attachmentList.size() > 0) {
            AttachmentJsonAdapter attachmentAdapter = new AttachmentJsonAdapter();
            for(AttachmentJson attachmentJson: eventJson.attachments) {
                attachments.add(attachmentAdapter.fromJson(attachmentJson));
            }
        }

        // Category is rebuilt from its id alone. eventJson.recurrence must be non-null, since
        // RecurrenceJsonAdapter.fromJson reads its fields directly; if its rule fails to parse,
        // that adapter returns null and the event is built with no recurrence. Arguments the
        // backup does not carry get fixed defaults (0L, "", false, null).
        EEvent event = new EEvent(eventJson.id, eventJson.globalId, eventJson.repeating, eventJson.idParent,
                eventJson.subject, startTime, endTime, eventJson.isAllDay, eventJson.completion,
                eventJson.priority, new Category(eventJson.categoryId, null), eventJson.location,
                eventReminder, placeReminder,recurrenceAdapter.fromJson( eventJson.recurrence),
                eventJson.notes, 0L, "",
                false, eventJson.localEvent, eventJson.exclusive,
                eventJson.timezone, null, null,
                null, false, null);
        // These three lists are not constructor arguments, so they are attached after
        // construction.
        event.setContactList(contacts);
        event.setTagList(tags);
        event.setAttachmentList(attachments);

        return event;
    }

    /**
     * Calendars collapse to epoch milliseconds, so their zone is dropped; the event's timezone
     * string is written separately. Null lists on the event become empty JSON lists.
     */
    @ToJson
    EventJson toJson(EEvent event) {
        RecurrenceJsonAdapter recurrenceAdapter = new RecurrenceJsonAdapter();

        List<ContactJson> contactList = new ArrayList<>();
        if (event.getContactList() != null && event.getContactList().size() > 0) {
            ContactJsonAdapter contactAdapter = new ContactJsonAdapter();
            for (Contact contact: event.getContactList()) {
                contactList.add(contactAdapter.toJson(contact));
            }
        }

        List<EventReminderJson> eventReminder = new ArrayList<>();
        if (event.getReminder() != null) {
            for (EEventReminder reminder: event.getReminder()) {
                // Each reminder must have a non-null reminder time, or getTimeInMillis throws.
                eventReminder.add(new EventReminderJson(reminder.getReminder(),
                        reminder.getReminderTime().getTimeInMillis()));
            }
        }

        List<PlaceReminderJson> placeReminder = new ArrayList<>();
        if (event.getPlaceReminder() != null) {
            for (PlaceReminder reminder: event.getPlaceReminder()) {
                placeReminder.add(new PlaceReminderJson(
                        reminder.getPlaceId(), reminder.getPlaceName(),
                        reminder.getLatitude(), reminder.getLongitude(), reminder.getRadius()));
            }
        }

        List<String> tagList = new ArrayList<>();
        if (event.getTagList() != null) {
            for (Tag tag: event.getTagList()) {
                // Only the tag value is written, which is why fromJson can rebuild tags from text
                // alone.
                tagList.add(tag.getValue());
            }
        }

        List<AttachmentJson> attachmentList = new ArrayList<>();
        if (event.getAttachmentList() != null && event.getAttachmentList().size() > 0) {
            AttachmentJsonAdapter attachmentAdapter = new AttachmentJsonAdapter();
            for(Attachment attachment: event.getAttachmentList()) {
                attachmentList.add(attachmentAdapter.toJson(attachment));
            }
        }

        // Start time, due time, category and recurrence must all be non-null, since each is
        // dereferenced here or in RecurrenceJsonAdapter.toJson. The constructor is positional with
        // several same-typed neighbours (id and globalId are both Long), so a reordering would
        // mis-map fields without a compile error.
        return new EventJson(event.getId(), event.getGlobalId(), event.getRepeating(), event.getParentId(),
                event.getSubject(), event.getStartTime().getTimeInMillis(), event.getDueTime().getTimeInMillis(),
                event.isAllDay(), event.getCompletion(), event.getPriority(),
                event.getCategory().getId(), event.getLocation(), eventReminder, placeReminder,
                recurrenceAdapter.toJson(event.getRecurrence()), event.getNotes(), event.isLocalEvent(),
                event.isExclusive(), contactList, event.getTimeZone(), tagList, attachmentList);
    }

}
