/*
 * Moves calendar events and their categories between the local calendar and EssentialPIM databases
 * and a remote peer, using XML command text. Incoming changes are parsed into EventData and
 * CategoryData objects from DOM nodes, and editEvents and editCategories apply each create, update
 * or delete to the repositories, returning status XML. Outgoing data is paged: allDataXML or
 * allIdsXML starts a transfer, usually with a categories block, and nextPortion then calls
 * allEventsXML once per page until totalCount events have gone out, after which reset clears the
 * progress. exportStep, sendingIds, pendingEvents, sentCount and totalCount carry that progress
 * between calls, so all calls of one transfer share this instance's state. Place reminders of
 * changed events are passed to GeofenceService through intents.
 */
package com.priralor.android.epimsync.managers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.CRecurrence;
import com.priralor.android.calendar.models.CReminder;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.calendar.models.EEventReminder;
import com.priralor.android.calendar.models.EEventSync;
import com.priralor.android.calendar.models.PlaceReminder;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SpecificationUtil;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Priority;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.services.GeofenceService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.CategoryDeleted;
import com.priralor.android.essentialpim.specifications.CategoryWithNone;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.google.ical.values.WeekdayNum;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Node;

public class EventsManager {
    /**
     * Page size for id-only export (allEventsXML with fullData false); full-data pages use a fixed
     * 50 instead.
     */
    private static int pageSize = 250;
    /**
     * Number of events already written in the current transfer; it also serves as the offset of
     * the next page read from the database.
     */
    private int sentCount;
    /**
     * When non-null, export is limited to the events whose global ids are listed here, and they
     * all go out in one page.
     */
    private ArrayList<EventData> pendingEvents;
    private DBCalendarHelper calendarHelper = null;
    private DBEpimHelper epimHelper = null;
    /**
     * Set by allIdsXML so that nextPortion keeps producing id-only pages instead of full event
     * data.
     */
    private boolean sendingIds;
    /**
     * Static, so every instance shares this formatter; the constructor sets its zone to UTC, and
     * it is used for timed events, reminders and lastModified values.
     */
    private static SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Keeps the device's default time zone and is used for start and end times of all-day events,
     * so their wall-clock text is sent and read unchanged.
     */
    private static SimpleDateFormat localDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public Context context;
    /**
     * Value -1 means the events have not been counted yet for this transfer; allEventsXML counts
     * them on first use and reset restores -1.
     */
    private long totalCount = -1;
    private SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    private TagRepository tagRepository;
    private CategoryRepository categoryRepository;
    /**
     * Value 0 means the first portion of a transfer has not been produced yet; any later call goes
     * straight to event pages.
     */
    int exportStep;

    /**
     * Fetches the shared database helpers and repositories once, and puts the shared UTC formatter
     * into UTC on every construction.
     */
    public EventsManager(Context context) {
        this.context = context;
        sentCount = 0;
        exportStep = 0;
        calendarHelper = DBCalendarHelper.getInstance(context);
        epimHelper = DBEpimHelper.getInstance(context);
        attachmentRefRepository = epimHelper.getAttachmentRefRepository();
        utcDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        categoryRepository = epimHelper.getCategoryRepository();
        tagRepository = epimHelper.getTagRepository();
    }

    /**
     * Inserts an incoming event, translating the peer's global ids for category, parent and
     * attachments into local ids before and after the insert. Returns -1 only when the parent id
     * cannot be resolved, before anything is written; otherwise 0. The order matters: the row must
     * exist (addTask) before series parent, attachment links and tag links can refer to its id.
     */
    private int createEvent(EventData event) {
        long categoryIdLong;
        // Replaces the category global id with the local one in place; a zero id, which the parser
        // makes of anything below 1, is left as is.
        if (event.categoryId > 0) {
            categoryIdLong = event.categoryId;
            event.categoryId = epimHelper.resolveCategoryGlobalId(categoryIdLong);
        }

        // an event that is its own parent gets its parent assigned after it is added
        if (event.globalId != null && event.eventSync.getParentId() == event.globalId) {
            event.eventSync.setParentId(0);
        }

        // Parent ids above 1 are global ids from the peer and are mapped to the local parent row;
        // a lookup failure aborts with -1, and editEvents reports that code.
        if (event.eventSync.getParentId() > 1) {
            try {
                long parentID = calendarHelper.resolveTaskGlobalId(event.eventSync.getParentId());
                event.eventSync.setParentId(parentID);
            } catch (RuntimeException e) {
                return -1;
            }
        }

        // An unknown category id still yields a blank Category object, so the event is always
        // stored with some category set.
        Category category = categoryRepository.get(event.categoryId);
        if (category == null) {
            category = new Category(null, null);
        }

        event.eventSync.setCategory(category);
        ArrayList<Long> reminder = new ArrayList<Long>();

        // Inserts the event with an empty reminder list; the reminders parsed from the XML stay on
        // eventSync itself.
        calendarHelper.addTask(event.eventSync, reminder);
        // Attachment links are written only when attachment sync is on. Each global attachment id
        // is mapped to a local attachment, and ids that have no local match are dropped instead of
        // failing the event.
        if (CommandManager.syncAttachments && event.attachmentIds.size() > 0) {

            List<AttachmentRef> attachmentRefs = new ArrayList<AttachmentRef>(event.attachmentIds.size());

            for (Long id : event.attachmentIds) {
                Long localAttachmentId = epimHelper.resolveGlobalId(id, Attachment.class, epimHelper.getWritableDatabase());
                if (localAttachmentId != null) {
                    attachmentRefs.add(new AttachmentRef(null, localAttachmentId, id, event.eventSync.getGlobalId()));
                }
            }

            attachmentRefRepository.put(attachmentRefs);
        }

        // An event with no resolved parent becomes the root of its own series: its parent id is
        // set to its own new row id both in the database and in memory, so the test below sees
        // them as equal.
        if (event.eventSync.getParentId() <= 0) {
            calendarHelper.updateParentID(event.eventSync.getId(), event.eventSync.getId());
            event.eventSync.setParentId(event.eventSync.getId());
        }
        // Only an event whose parent is another row is a series member, and that case is handed to
        // updateChildInSeries.
        if (event.eventSync.getParentId() != event.eventSync.getId()) { // update child in series
            calendarHelper.updateChildInSeries(event.eventSync);
        }
        // Each tag value is looked up by text and created if missing, so tags shared by events are
        // stored once; the collected refs then replace the event's tag links, and an empty tag
        // list removes all of them.
        if (event.tags.size() > 0) {
            Tag tag;
            List<TagRef> tagRefs = new ArrayList<>();
            for (String tagValue : event.tags) {
                tag = tagRepository.getFirst(new TagByValue(tagValue));
                if (tag == null) {
                    tag = new Tag(null, null, tagValue, 0);
                    tagRepository.put(tag);
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
                            event.eventSync.getId(), event.eventSync.getGlobalId(), 0));
                } else {
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
                            event.eventSync.getId(), event.eventSync.getGlobalId(), 0));
                }
            }
            tagRepository.updateObjectRef(event.eventSync, 0, tagRefs);
        } else {
            tagRepository.deleteObjectRef(event.eventSync, 0);
        }
        return 0;
    }

    /**
     * Applies an incoming change to an existing event. The peer's global id is mapped to the local
     * row id first; a failing lookup of the event or its parent returns -1. Attachment and tag
     * links are rewritten even when no stored event row is found.
     */
    private int updateEvent(EventData event) {
        Long globalId;
        try {
            globalId = calendarHelper.resolveTaskGlobalId(event.globalId);
        } catch (RuntimeException e) {
            return -1;
        }
        long categoryIdLong;
        if (event.categoryId > 0) {
            categoryIdLong = event.categoryId;
            event.categoryId = epimHelper.resolveCategoryGlobalId(categoryIdLong);
        }

        if (event.eventSync.getParentId() > 1) {
            try {
                long parentID = calendarHelper.resolveTaskGlobalId(event.eventSync.getParentId());
                event.eventSync.setParentId(parentID);
            } catch (RuntimeException e) {
                return -1;
            }
        }

        // The resolved local id is put on eventSync so that updateTask, the attachment links and
        // the tag refs all target the stored row.
        event.eventSync.setId(globalId);
        // Attachment links are fully replaced: all refs of this event are deleted first, so an
        // update with no attachment ids leaves the event with none.
        if (CommandManager.syncAttachments) {
            attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(event.eventSync.getGlobalId()));
            if (event.attachmentIds.size() > 0) {
                List<AttachmentRef> attachmentRefs = new ArrayList<AttachmentRef>(event.attachmentIds.size());
                Long localAttachmentId;
                for (Long aid : event.attachmentIds) {
                    localAttachmentId = epimHelper.resolveGlobalId(aid, Attachment.class, epimHelper.getWritableDatabase());
                    if (localAttachmentId != null) {
                        attachmentRefs.add(new AttachmentRef(null, localAttachmentId, aid, event.eventSync.getGlobalId()));
                    }
                }
                attachmentRefRepository.put(attachmentRefs);
            }
        }

        Category category = categoryRepository.get(event.categoryId);
        if (category == null) {
            category = new Category(null, null);
            event.eventSync.setCategory(category);
        } else {
            event.eventSync.setCategory(category);
        }

        // Geofences follow the stored event as read after updateTask: a completed event removes
        // them, otherwise they are added. With no stored event the event row is not updated,
        // though attachment and tag links still are.
        EEvent storedEvent = calendarHelper.getTask(globalId, false);
        if (storedEvent != null) {
            ArrayList<Long> reminder = new ArrayList<>();
            calendarHelper.updateTask(event.eventSync, reminder);
            storedEvent = calendarHelper.getTask(globalId, false);
            if (storedEvent.isCompleted()) {
                removeGeofences(storedEvent.getPlaceReminder());
            } else {
                addGeofences(storedEvent.getPlaceReminder());
            }
        }

        // Same tag handling as createEvent: values are matched or created by text, then the ref
        // set replaces the old one, or is cleared when no tags arrived.
        if (event.tags.size() > 0) {
            Tag tag;
            List<TagRef> tagRefs = new ArrayList<>();
            for (String tagValue : event.tags) {
                tag = tagRepository.getFirst(new TagByValue(tagValue));
                if (tag == null) {
                    tag = new Tag(null, null, tagValue, 0);
                    tagRepository.put(tag);
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
                            event.eventSync.getId(), event.eventSync.getGlobalId(), 0));
                } else {
                    tagRefs.add(new TagRef(null, tag.getId(), tag.getGlobalId(),
                            event.eventSync.getId(), event.eventSync.getGlobalId(), 0));
                }
            }
            tagRepository.updateObjectRef(event.eventSync, 0, tagRefs);
        } else {
            tagRepository.deleteObjectRef(event.eventSync, 0);
        }

        return 0;
    }

    /**
     * Deletes an event by global id and removes its geofences. Returns -1 only when the id lookup
     * throws; an event that is already gone returns 0, so repeating a delete is harmless.
     */
    private int deleteEvent(EventData event) {
        Long id;
        try {
            id = calendarHelper.resolveTaskGlobalId(event.globalId);
        } catch (RuntimeException e) {
            return -1;
        }
        // Attachment links are removed only when the global id resolved; when it did not, the
        // incoming id itself is tried as a local row id.
        if (id != null) {
            attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(event.globalId));
        } else {
            id = event.globalId;
        }

        EEvent storedEvent = calendarHelper.getTask(id, false);
        if (storedEvent == null) {
            return 0;
        }
        // Events marked as coming from Google are deleted with deleteGlobalId false, while all
        // others have their global id mapping deleted too.
        boolean deleteGlobalId = !storedEvent.fromGoogle();
        calendarHelper.deleteTask(storedEvent, deleteGlobalId);
        removeGeofences(storedEvent.getPlaceReminder());

        return 0;
    }

    /**
     * Stamps the category with the current time before storing it, so its lastModified on export
     * reflects the moment of creation here.
     */
    private int createCategory(CategoryData categoryData) {
        categoryData.category.setLastChanged(System.currentTimeMillis());
        categoryRepository.put(categoryData.category);
        return 0;
    }

    /**
     * The category's global id is mapped to its local id before the update, so the update finds
     * the stored row.
     */
    private int updateCategory(CategoryData categoryData) {
        categoryData.category.resolveGlobalId(epimHelper);
        categoryRepository.update(categoryData.category);
        return 0;
    }

    /**
     * Returns 0 whether or not the category existed, so deleting a missing category is not
     * reported as a failure.
     */
    private int deleteCategory(CategoryData categoryData) {
        categoryData.category.resolveGlobalId(epimHelper);
        Category stored = categoryRepository.get(categoryData.category.getId());
        if (stored == null) {
            return 0;
        }
        // Google-sourced categories are kept as a deleted mark rather than removed; all others are
        // deleted outright.
        if (!stored.fromGoogle()) {
            categoryRepository.delete(categoryData.category);
        } else {
            categoryRepository.markAsDeleted(categoryData.category);
        }
        return 0;
    }

    public void allEventsXML(StringBuilder xml) {
        allEventsXML(true, xml);
    }

    /**
     * Appends one page of events as a complete command document. With fullData false each event
     * carries only id and lastModified; with true it also carries times, recurrence, reminders,
     * attachments and tags. The closing id element tells the peer whether more pages follow; after
     * the last page reset runs. Example: with 120 events and full data, pages hold 50, 50 and 20,
     * and only the third is marked FINISHED.
     */
    public void allEventsXML(boolean fullData, StringBuilder xml)
    {
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<command>\n");
        xml.append("\t<type>").append(CommandManager.CommandType.TRANSFER_EPIM_CALENDARS.ordinal()).append("</type>\n");

        List<EEventSync> events;
        long idEvent;
        // The count is read only once per transfer, so every page of the transfer compares against
        // the same total.
        if (totalCount < 0) {
            totalCount = calendarHelper.getAllSyncTasksCount(false, true, false);
        }
        LongSparseArray<? extends EEvent> sparseArray;

        // A requested id list replaces the stored count with the number of events actually found,
        // and the whole list is written in this one call.
        if (pendingEvents != null) {
            List<Long> ids = new ArrayList<Long>(pendingEvents.size());
            for (EventData ed : pendingEvents) {
                ids.add(ed.globalId);
            }
            events = calendarHelper.getSyncTasksByGlobalIdList(ids);
            totalCount = events.size();
        } else {
            // Pages are read from offset sentCount ordered by _id, so successive calls continue
            // where the previous one stopped as long as rows are not added or removed meanwhile.
            if (fullData) {
                events = calendarHelper.getAllSyncTasks(sentCount, 50, "_id");
            } else {
                events = calendarHelper.getAllSyncTasks(sentCount, pageSize, "_id");
            }

        }


        // The total is announced only in the first page of a transfer, while sentCount is still 0.
        if (sentCount == 0) {
            xml.append("\t<count>").append(totalCount).append("</count>\n");
        }

        if (events != null && events.size() > 0) {
            // The sparse array gives parent lookups for events in the same page without another
            // database read.
            sparseArray = calendarHelper.getSparseArray(events);

            xml.append("\t<epimEvents>\n");
            for (EEventSync event : events) {
                xml.append("\t\t<epimEvent>\n");
                idEvent = event.getGlobalId();
                xml.append("\t\t\t<id>").append(idEvent).append("</id>\n");
                GregorianCalendar gc = (GregorianCalendar) event.getLastChanged().clone();
                xml.append("\t\t\t<lastModified>").append(utcDateTimeFormat.format(gc.getTime())).append("</lastModified>\n");
                // Everything inside this block is skipped for id-only pages.
                if (fullData) {
                    int exceptionMask = event.getRepeating();
                    xml.append("\t\t\t<repeating>").append(exceptionMask).append("</repeating>\n");

                    // A series member sends its parent's global id, looked up in the page first
                    // and then in the database; if the parent is not found the element is left
                    // out. A series root sends its own global id as idParent.
                    if (event.getParentId() > 0 && event.getParentId() != event.getId()) {
                        EEvent parrentEvent = sparseArray.get(event.getParentId());
                        if(parrentEvent == null){
                            parrentEvent = calendarHelper.getTask(event.getParentId(), false);
                        }

                        if (parrentEvent != null) {
                            xml.append("\t\t\t<idParent>").append(parrentEvent.getGlobalId()).
                                    append("</idParent>\n");
                        }
                    } else if (event.getParentId() > 0 && event.getParentId() == event.getId()) {
                        xml.append("\t\t\t<idParent>").append(idEvent).append("</idParent>\n");
                    }


                    String text = event.getSubject();
                    if (!TextUtils.isEmpty(text)) {
                        xml.append("\t\t\t<subject>").append(CommandManager.prepareToXML(text)).append("</subject>\n");
                    }
                    // Stored line breaks are the text <br/> and go out as carriage returns;
                    // EventData turns incoming newlines back into <br/>.
                    text = event.getNotes().replaceAll("<br/>", "\r");
                    if (!TextUtils.isEmpty(text)) {
                        xml.append("\t\t\t<notes>").append(CommandManager.prepareToXML(text)).append("</notes>\n");
                    }

                    String startTime;
                    String dueTime;

                    boolean allDay = event.isAllDay();
                    if (allDay) {
                        xml.append("\t\t\t<allDay>1</allDay>\n");
                    }
                    // All-day events use local wall-clock time, timed events UTC, matching how
                    // EventData parses them back.
                    if (allDay) {
                        startTime = localDateTimeFormat.format(event.getStartTime().getTime());
                        dueTime = localDateTimeFormat.format(event.getDueTime().getTime());

                    } else {
                        startTime = utcDateTimeFormat.format(event.getStartTime().getTime());
                        dueTime = utcDateTimeFormat.format(event.getDueTime().getTime());
                    }


                    xml.append("\t\t\t<starts>").append(startTime).append("</starts>\n");
                    xml.append("\t\t\t<ends>").append(dueTime).append("</ends>\n");


                    Priority priorityId = event.getPriority();
                    if (priorityId != null) {
                        int id = priorityId.getId();
                        // Peers older than version 7.5 get priority ids 3, 4 and 5 sent as 2, 0
                        // and 1; other ids, and all ids for newer peers, pass through unchanged.
                        if (CommandManager.winVersion < 7.5f) {
                            //convert priorityId
                            if (id == 3) {
                                id = 2;
                            } else if (id == 4) {
                                id = 0;
                            } else if (id == 5) {
                                id = 1;
                            }
                        }
                        xml.append("\t\t\t<priority>").append(id).append("</priority>\n");
                    }

                    Category category = event.getCategory();
                    // Only categories with an id above 1 are sent; anything else produces no
                    // categoryId element.
                    if (category != null && category.getId() > 1) {
                        long gcid = category.getGlobalId();
                        xml.append("\t\t\t<categoryId>").append(gcid).append("</categoryId>\n");
                    }
                    String loc = event.getLocation();
                    if (loc != null && loc.length() > 0) {
                        xml.append("\t\t\t<location>").append(CommandManager.prepareToXML(loc)).append("</location>\n");
                    }

                    // Each reminder with a type other than NONE and a set time becomes its own
                    // reminderTime element in UTC.
                    if (event.getReminder().size() > 0) {
                        for (EEventReminder er : event.getReminder()) {
                            if (er.getReminder() != CReminder.NONE && er.getReminderTime() != null) {
                                xml.append("\t\t\t<reminderTime>").append(utcDateTimeFormat.format(er.getReminderTime().getTime())).append("</reminderTime>\n");
                            }
                        }
                    }

                    // Recurrence is written only for series roots whose recurrence type is not 0;
                    // members of the series carry just idParent.
                    if (event.getRecurrence() != null && event.getRecurrence().getType() != 0 &&
                            event.getId().longValue() == event.getParentId()) {
                        CRecurrence recurrence = event.getRecurrence();
                        xml.append("\t\t\t<recurrence>\n");
                        switch (recurrence.getFreq()) {
                            case DAILY:
                                xml.append("\t\t\t\t<recType>").append(CRecurrence.RecurrenceType.RECURRENCE_DAILY.ordinal()).append("</recType>\n");
                                break;
                            case WEEKLY:
                                // The weekly mask is the sum of the table values for each listed
                                // weekday. A sum of exactly 31 is sent as the workdays type, any
                                // other sum as plain weekly, and the mask goes out in both cases.
                                int epimWeekMask = 0;
                                for (WeekdayNum weekdayNum : recurrence.getByDay()) {
                                    epimWeekMask += CRecurrence.epimWeekMask[weekdayNum.wday.ordinal()];
                                }

                                if (epimWeekMask != 31) {
                                    xml.append("\t\t\t\t<recType>").append(CRecurrence.RecurrenceType.RECURRENCE_WEEKLY.ordinal()).append("</recType>\n");
                                } else {
                                    xml.append("\t\t\t\t<recType>").append(CRecurrence.RecurrenceType.RECURRENCE_WORKDAYS.ordinal()).append("</recType>\n");
                                }

                                xml.append("\t\t\t\t<recWeekMask>").append(epimWeekMask).append("</recWeekMask>\n");
                                break;
                            case YEARLY:
                                // A yearly rule with no weekdays is sent as type 1 with month
                                // (Calendar months are 0-based, hence +1), day of month, week of
                                // month and weekday from the start date. A rule with weekdays is
                                // sent as type 2 with month, week number and the first listed
                                // weekday.
                                if (recurrence.getByDay().size() == 0) {
                                    xml.append("\t\t\t\t<recType>").append(CRecurrence.RecurrenceType.RECURRENCE_YEARLY_1.ordinal()).append("</recType>\n");
                                    xml.append("\t\t\t\t<recMonth>").append(recurrence.getStartDate().get(Calendar.MONTH) + 1).append("</recMonth>\n");
                                    xml.append("\t\t\t\t<recDay>").append(recurrence.getStartDate().get(Calendar.DAY_OF_MONTH)).append("</recDay>\n");
                                    int weekNumber = recurrence.getStartDate().get(Calendar.WEEK_OF_MONTH);
                                    xml.append("\t\t\t\t<recWeekNumber>").append(weekNumber).append("</recWeekNumber>\n");
                                    // weekdays are sent as 1..7 with Sunday as 7
                                    int weekday = recurrence.getStartDate().get(Calendar.DAY_OF_WEEK) - 1;
                                    if (weekday == 0) {
                                        weekday = 7;
                                    }
                                    xml.append("\t\t\t\t<recWeekDay>").append(weekday).append("</recWeekDay>\n");
                                    // The single-day mask shifts 1 by weekday minus 1; for example
                                    // a Wednesday start gives DAY_OF_WEEK 4, weekday 3 and mask 4,
                                    // and a Sunday gives weekday 7 and mask 64.
                                    xml.append("\t\t\t\t<recWeekMask>").append(1 << weekday - 1).append("</recWeekMask>\n");
                                } else {
                                    xml.append("\t\t\t\t<recType>").append(CRecurrence.RecurrenceType.RECURRENCE_YEARLY_2.ordinal()).append("</recType>\n");
                                    xml.append("\t\t\t\t<recMonth>").append(recurrence.getStartDate().get(Calendar.MONTH) + 1).append("</recMonth>\n");
                                    WeekdayNum weekdayNum = recurrence.getByDay().get(0);
                                    xml.append("\t\t\t\t<recWeekNumber>").append(recurrence.getWeekNumber()).append("</recWeekNumber>\n");
                                    int iosweekdayNum = weekdayNum.wday.ordinal();
                                    if (iosweekdayNum == 0) {
                                        iosweekdayNum = 7;
                                    }
                                    xml.append("\t\t\t\t<recWeekDay>").append(iosweekdayNum).append("</recWeekDay>\n");
                                }
                                break;
                            case MONTHLY:
                                // A monthly rule with month days sends the first of them as type
                                // 1; otherwise one with weekdays sends week number and first
                                // weekday as type 2. With neither, no recType is written.
                                if (recurrence.getByMonthDay().length > 0) {
                                    xml.append("\t\t\t\t<recType>").append(CRecurrence.RecurrenceType.RECURRENCE_MONTHLY_1.ordinal()).append("</recType>\n");
                                    xml.append("\t\t\t\t<recDay>").append(recurrence.getByMonthDay()[0]).append("</recDay>\n");
                                } else if (recurrence.getByDay().size() > 0) {
                                    xml.append("\t\t\t\t<recType>").append(CRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2.ordinal()).append("</recType>\n");
                                    WeekdayNum weekdayNum = recurrence.getByDay().get(0);
                                    xml.append("\t\t\t\t<recWeekNumber>").append(recurrence.getWeekNumber()).append("</recWeekNumber>\n");
                                    // weekdays are sent as 1..7 with Sunday as 7
                                    int iosweekdayNum = weekdayNum.wday.ordinal();
                                    if (iosweekdayNum == 0) {
                                        iosweekdayNum = 7;
                                    }
                                    xml.append("\t\t\t\t<recWeekDay>").append(iosweekdayNum).append("</recWeekDay>\n");                                }
                                break;
                        }
                        // An interval of 0 or less is sent as 1.
                        xml.append("\t\t\t\t<recNumber>").append(recurrence.getInterval() > 0 ? recurrence.getInterval() : 1).append("</recNumber>\n");

                        if (recurrence.getStartDate() != null) {
                            xml.append("\t\t\t\t<recStartDate>").append(dateFormat.format(recurrence.getStartDate().getTime())).append("</recStartDate>\n");
                        }

                        int rangeType = recurrence.getRange().ordinal();
                        xml.append("\t\t\t\t<recRange>").append(rangeType).append("</recRange>\n");
                        // The range goes out as its enum ordinal; the occurrence count is added
                        // only for an occurrence-limited range, while an end date is sent whenever
                        // one is set.
                        if (recurrence.getRange() == CRecurrence.RangeType.RANGE_OCCURRENCE) {
                            int repeatCount = recurrence.getOccurrences();
                            xml.append("\t\t\t\t<recOcurrences>").append(repeatCount).append("</recOcurrences>\n");
                        }

                        if (recurrence.getEndDate() != null) {
                            xml.append("\t\t\t\t<recEndDate>").append(dateFormat.format(recurrence.getEndDate().getTime())).append("</recEndDate>\n");
                        }

                        xml.append("\t\t\t</recurrence>\n");
                    }

                    xml.append("\t\t\t<completion>").append(event.getCompletion()).append("</completion>\n");
                    xml.append("\t\t\t<exclusive>").append(event.isExclusive() ? 1 : 0).append("</exclusive>\n");

                    // Attachment global ids are joined with commas and no trailing comma, the form
                    // EventData splits on import.
                    if(CommandManager.syncAttachments) {
                        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(event.getGlobalId()));
                        if (attachmentRefs.size() > 0) {
                            xml.append("\t\t\t<attachmentIDs>");
                            for (int i = 0; i<attachmentRefs.size() - 1; i++) {
                                xml.append(attachmentRefs.get(i).getAttachmentGlobalId()).append(",");
                            }
                            xml.append(attachmentRefs.get(attachmentRefs.size() - 1).getAttachmentGlobalId());
                            xml.append("</attachmentIDs>\n");
                        }
                    }

                    // Tag refs are looked up by the local event id; their values are joined with
                    // commas, and EventData splits on both commas and spaces when reading them
                    // back.
                    List<Tag> tags = tagRepository.getTagByRefObjectId(event.getId(), 0);
                    if (tags.size() > 0) {
                        StringBuilder tagValue = new StringBuilder();
                        for (int i = 0; i < tags.size(); i ++) {
                            tagValue.append(tags.get(i).getValue());
                            if (i < tags.size() - 1) {
                                tagValue.append(",");
                            }
                        }

                        xml.append("\t\t\t<tags>").append(tagValue.toString()).append("</tags>\n");
                    }

                }
                xml.append("\t\t</epimEvent>\n");
            }

            // sentCount advances only by events actually read, so a page that returns none leaves
            // the transfer marked NOT_FINISHED without progress.
            sentCount += events.size();

            xml.append("\t</epimEvents>\n");
        }

        if (sentCount < totalCount) {
            xml.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
            xml.append("</command>");
        } else {
            xml.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
            xml.append("</command>");
            reset();
        }
    }

    /**
     * Writes all categories that pass the CategoryDeleted(false) and CategoryWithNone(false)
     * filters as one command. Its closing id is FINISHED only when an empty pendingEvents list was
     * given, which also resets the state; otherwise NOT_FINISHED, so the peer asks for the event
     * pages next.
     */
    public void allCategoriesXML(StringBuilder xml) {
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xml.append("<command>\n");
        xml.append("\t<type>").append(CommandManager.CommandType.TRANSFER_EPIM_CALENDARS.ordinal()).append("</type>\n");
        List<Category> categories = categoryRepository.get(SpecificationUtil.and(new CategoryDeleted(false), new CategoryWithNone(false)));
        if (categories.size() > 0) {
            long catId;
            xml.append("\t<categories>\n");
            for (Category category : categories) {
                // The row with local id 1 is never sent, matching the event export, which sends a
                // category only when its id is above 1.
                if (category.getId() == 1) {
                    continue;
                }
                xml.append("\t\t<category>\n");
                catId = category.getGlobalId();
                xml.append("\t\t\t<id>").append(catId)
                        .append("</id>\n");
                xml.append("\t\t\t<lastModified>").append(utcDateTimeFormat.format(category.getLastChanged()))
                        .append("</lastModified>\n");
                String text = category.getText();
                int color = category.getColor();
                xml.append("\t\t\t<text>").append(CommandManager.prepareToXML(text))
                        .append("</text>\n");
                // The index is sent two lower than stored (as Command reads it back); for example,
                // a stored 3 goes out as 1.
                xml.append("\t\t\t<index>").append(category.getIndex() - 2)
                        .append("</index>\n");

                // Color goes out as decimal red:green:blue, for example 255:0:0 for pure red;
                // alpha is dropped, and CategoryData parses the same three-part form.
                xml.append("\t\t\t<color>");

                xml.append(Color.red(color));
                xml.append(":");
                xml.append(Color.green(color));
                xml.append(":");
                xml.append(Color.blue(color));

                xml.append("</color>\n");

                xml.append("\t\t</category>\n");
            }
            xml.append("\t</categories>\n");
        }

        if (pendingEvents != null && pendingEvents.size() == 0) {
            reset();
            xml.append("\t<id>").append(CommandManager.TransferCommand.FINISHED.ordinal()).append("</id>\n");
        } else {
            xml.append("\t<id>").append(CommandManager.TransferCommand.NOT_FINISHED.ordinal()).append("</id>\n");
        }

        xml.append("</command>");
    }

    /**
     * Produces the next portion of a full-data export. On the first call the given list is stored
     * as pendingEvents; a non-null list skips the categories step and the first portion is already
     * its events, while null sends categories first. Later calls ignore the argument and return
     * event pages.
     */
    public String allDataXML(ArrayList<EventData> eventesIDs) {
        if (exportStep == 0) {
            pendingEvents = eventesIDs;
            if (eventesIDs != null) {
                exportStep++;
            }
        }

        StringBuilder sb = new StringBuilder();
        if (exportStep == 0) {
            exportStep++;
            allCategoriesXML(sb);
        } else {
            allEventsXML(sb);
        }
        return sb.toString();
    }

    /**
     * Produces the next portion of an id-only export. The first call resets any earlier transfer,
     * sets sendingIds so nextPortion stays on this path, and sends categories; later calls send
     * pages of up to pageSize event ids.
     */
    public String allIdsXML() {
        StringBuilder sb = new StringBuilder();
        if (exportStep == 0) {
            reset();
            sendingIds = true;
            allCategoriesXML(sb);
            exportStep++;
        } else {
            allEventsXML(false, sb);
        }

        return sb.toString();
    }

    /**
     * Continues whichever export was started last; with neither started, sendingIds is false and a
     * full-data export begins with categories.
     */
    public String nextPortion() {
        if (sendingIds) {
            return allIdsXML();
        } else {
            return allDataXML(null);
        }
    }

    /**
     * Applies each category change in order and builds the status XML for the batch.
     */
    public String editCategories(ArrayList<CategoryData> categoryDatas) {
        StringBuilder editEventData = new StringBuilder();
        // Peers at version 7.0 or later get a status only for operations that returned a negative
        // code; older peers get one for every operation, and a create also reports the category's
        // global id.
        if (CommandManager.winVersion >= 7.0f) {
            int code;
            for (CategoryData categoryData : categoryDatas) {
                code = 0;
                switch (categoryData.operation) {
                    case DELETE:
                        code = deleteCategory(categoryData);
                        break;
                    case UPDATE:
                        code = updateCategory(categoryData);
                        break;
                    case CREATE:
                        code = createCategory(categoryData);
                        break;
                }
                if (code < 0) {
                    editEventData.append("\t\t<status>\n");
                    editEventData.append("\t\t\t<opNum>").append(categoryData.opNum).append("</opNum>\n");
                    editEventData.append("\t\t\t<code>").append(code).append("</code>\n");
                    editEventData.append("\t\t</status>\n");
                }
            }
        } else {
            for (CategoryData categoryData : categoryDatas) {
                editEventData.append("\t\t<status>\n");
                editEventData.append("\t\t\t<opNum>").append(categoryData.opNum).append("</opNum>\n");

                switch (categoryData.operation) {
                    case DELETE:
                        editEventData.append("\t\t\t<code>").append(deleteCategory(categoryData)).append("</code>\n");
                        break;
                    case UPDATE:
                        editEventData.append("\t\t\t<code>").append(updateCategory(categoryData)).append("</code>\n");
                        break;
                    case CREATE:
                        editEventData.append("\t\t\t<code>").append(createCategory(categoryData)).append("</code>\n");
                        editEventData.append("\t\t\t<id>").append(categoryData.category.getGlobalId()).append("</id>\n");
                        break;
                }
                editEventData.append("\t\t</status>\n");
            }
        }

        return editEventData.toString();
    }


    /**
     * Applies each event change in order, with the same reporting rule as editCategories. A failed
     * operation does not stop the ones after it.
     */
    public String editEvents(ArrayList<EventData> events) {
        StringBuilder editEventData = new StringBuilder();
        if (CommandManager.winVersion >= 7.0f) {
            int code;
            for (EventData event : events) {
                code = 0;
                switch (event.operation) {
                    case CREATE:
                        code = createEvent(event);
                        break;
                    case UPDATE:
                        code = updateEvent(event);
                        break;
                    case DELETE:
                        code = deleteEvent(event);
                        break;
                }
                if (code < 0) {
                    editEventData.append("\t\t<status>\n");
                    editEventData.append("\t\t\t<opNum>").append(event.opNum).append("</opNum>\n");
                    editEventData.append("\t\t\t<code>").append(code).append("</code>\n");
                    editEventData.append("\t\t</status>\n");
                }
            }
        } else {

            for (EventData event : events) {
                editEventData.append("\t\t<status>\n");
                editEventData.append("\t\t\t<opNum>").append(event.opNum).append("</opNum>\n");

                switch (event.operation) {
                    case CREATE:
                        editEventData.append("\t\t\t<code>").append(createEvent(event)).append("</code>\n");
                        // The id reported for a create is the global id eventSync holds after
                        // createEvent has stored the event.
                        editEventData.append("\t\t\t<id>").append(event.eventSync.getGlobalId()).append("</id>\n");
                        break;
                    case UPDATE:
                        editEventData.append("\t\t\t<code>").append(updateEvent(event)).append("</code>\n");
                        break;
                    case DELETE:
                        editEventData.append("\t\t\t<code>").append(deleteEvent(event)).append("</code>\n");
                        break;
                }

                editEventData.append("\t\t</status>\n");

            }
        }
        return editEventData.toString();
    }

    /**
     * Restores the state for a new transfer; allEventsXML calls it after its last page and
     * allCategoriesXML when an empty pending list finishes the transfer.
     */
    public void reset() {
        sentCount = 0;
        pendingEvents = null;
        exportStep = 0;
        sendingIds = false;
        totalCount = -1;
    }

    /**
     * Asks GeofenceService to register the event's place reminders; a null or empty list starts no
     * service.
     */
    public  void addGeofences(ArrayList<PlaceReminder> data) {
        if (data != null && data.size() > 0) {

            Intent intent = new Intent(context, GeofenceService.class);
            // Each request gets a random action string, so no two of these intents compare equal
            // as intents.
            intent.setAction(String.valueOf(Math.random()));
            intent.putExtra("action", GeofenceService.Action.ADD);
            intent.putExtra("geofence", data);
            context.startService(intent);

        }
    }

    /**
     * Counterpart of addGeofences that asks GeofenceService to unregister the given place
     * reminders; it too does nothing for a null or empty list.
     */
    public  void removeGeofences(ArrayList<PlaceReminder> data) {
        if (data != null && data.size() > 0) {

            Intent intent = new Intent(context, GeofenceService.class);
            intent.setAction(String.valueOf(Math.random()));
            intent.putExtra("action", GeofenceService.Action.REMOVE);
            intent.putExtra("geofence", data);
            context.startService(intent);
        }
    }


    /**
     * One incoming event change parsed from XML: the operation, its sequence number opNum for
     * status replies, the peer's global id and the event fields. categoryId, parent and attachment
     * ids stay global ids until createEvent or updateEvent map them.
     */
    public static class EventData {

        public EEventSync eventSync;
        public CommandManager.Operation operation;
        public int opNum;
        public Long globalId;
        public ArrayList<String> tags = new ArrayList<>();
        public ArrayList<Long> attachmentIds = new ArrayList<Long>();
        public long categoryId;

        /**
         * Fills the object from the children of one event node. Without an operation element it
         * returns right after the id, leaving eventSync null. A missing opNum or malformed number
         * or date throws, so the caller gets an exception rather than a partly filled event.
         */
        public EventData(Node cNode) throws Exception {
            Node n = null;
            globalId = null;
            n = CommandManager.getChild(cNode, "id");
            if (n != null) {
                globalId = Long.parseLong(n.getFirstChild().getNodeValue());
            }

            n = CommandManager.getChild(cNode, "operation");
            if (n == null) {
                return;
            }
            operation = CommandManager.Operation.values()[Integer.parseInt(n.getFirstChild().getNodeValue())];

            if ((n = CommandManager.getChild(cNode, "opNum")) != null) {
                opNum = Integer.parseInt(n.getFirstChild().getNodeValue());
            } else {
                throw new Exception("No opNum");
            }

            eventSync = new EEventSync(null, globalId);
            // The attachment list is split on commas and empty parts are skipped, so "5,,7,"
            // yields ids 5 and 7.
            if ((n = CommandManager.getChild(cNode, "attachmentIDs")) != null) {
                String attachments = CommandManager.getComplexValue(n);
                if (attachments.isEmpty()) {
                    attachments = "";
                }
                String[] ids = attachments.split(",");
                for (String id : ids) {
                    if (id.length() > 0) {
                        attachmentIds.add(Long.parseLong(id));
                    }
                }
            }
            String tag;
            if ((n = CommandManager.getChild(cNode, "tags")) != null) {
                tag = CommandManager.getComplexValue(n);
                if (tag.isEmpty()) {
                    tag = "";
                }
                // Spaces act as separators too, so "work home,urgent" gives three tags, and a tag
                // can never contain a space.
                String[] tagNames = tag.replace(" ",",").split(",");
                for (String tagName : tagNames) {
                    if (tagName.trim().length() > 0) {
                        tags.add(tagName.trim());
                    }
                }
            }
            String startDate = null;
            String dueDate = null;
            // Children are read in document order, so elements that depend on others (reminderTime
            // and recurrence on starts and ends, allDay on both) rely on what was read before
            // them.
            Node childNode = cNode.getFirstChild();
            while (childNode != null) {
                GregorianCalendar cal;
                if (childNode.getNodeName().equals("repeating")) {
                    eventSync.setRepeating(Integer.parseInt(childNode.getFirstChild().getNodeValue()));
                } else if (childNode.getNodeName().equals("idParent")) {
                    eventSync.setParentId(Long.parseLong(childNode.getFirstChild().getNodeValue()));
                } else if (childNode.getNodeName().equals("subject")) {
                    eventSync.setSubject(CommandManager.getComplexValue(childNode));
                } else if (childNode.getNodeName().equals("location")) {
                    eventSync.setLocation(CommandManager.getComplexValue(childNode));
                } else if (childNode.getNodeName().equals("notes")) {
                    // Blank notes are ignored; otherwise the text is trimmed, carriage returns
                    // dropped and newlines stored as <br/>.
                    String notes = CommandManager.getChildValue(cNode, "notes");
                    if (!(TextUtils.isEmpty(notes) || TextUtils.isEmpty(notes.trim()))) eventSync.setNotes(notes.trim()
                            .replace("\r", "")
                            .replace("\n", "<br/>")
                    );
                } else if (childNode.getNodeName().equals("starts")) {
                    cal = new GregorianCalendar();
                    startDate = childNode.getFirstChild().getNodeValue();
                    // The zone used for parsing depends on whether allDay has already been read; a
                    // value like 10.30.00 that fails the first parse is retried as 10:30:00, and a
                    // second failure propagates.
                    if (!TextUtils.isEmpty(startDate.trim())) {
                        try {
                            if (eventSync.isAllDay()) {
                                cal.setTime(localDateTimeFormat.parse(startDate));
                            } else {
                                cal.setTime(utcDateTimeFormat.parse(startDate));
                            }
                        } catch (ParseException e) {// retry with '.' as time separator
                            if (eventSync.isAllDay()) {
                                cal.setTime(localDateTimeFormat.parse(startDate.replace(".", ":")));
                            } else {
                                cal.setTime(utcDateTimeFormat.parse(startDate.replace(".", ":")));
                            }
                        }
                        eventSync.setStartTime(cal);
                    }
                } else if (childNode.getNodeName().equals("ends")) {
                    cal = new GregorianCalendar();
                    dueDate = childNode.getFirstChild().getNodeValue();
                    if (!TextUtils.isEmpty(dueDate.trim())) {
                        try {
                            if (eventSync.isAllDay()) {
                                cal.setTime(localDateTimeFormat.parse(dueDate));
                            } else {
                                cal.setTime(utcDateTimeFormat.parse(dueDate));
                            }
                        } catch (ParseException e) {// retry with '.' as time separator
                            if (eventSync.isAllDay()) {
                                cal.setTime(localDateTimeFormat.parse(dueDate.replace(".", ":")));
                            } else {
                                cal.setTime(utcDateTimeFormat.parse(dueDate.replace(".", ":")));
                            }
                        }
                        eventSync.setDueTime(cal);
                    }
                } else if (childNode.getNodeName().equals("allDay")) {
                    // An allDay element that follows starts or ends re-parses the saved texts in
                    // local time, undoing the UTC reading used before the flag was known.
                    eventSync.setIsAllDay(childNode.getFirstChild().getNodeValue().equals("1"));
                    if (eventSync.isAllDay() && eventSync.getStartTime() != null && !TextUtils.isEmpty(startDate.trim())) {
                        eventSync.getStartTime().setTime(localDateTimeFormat.parse(startDate.replace(".", ":")));
                    }
                    if (eventSync.isAllDay() && eventSync.getDueTime() != null && !TextUtils.isEmpty(dueDate.trim())) {
                        eventSync.getDueTime().setTime(localDateTimeFormat.parse(dueDate.replace(".", ":")));
                    }
                } else if (childNode.getNodeName().equals("categoryId")) {
                    // An unparseable category id becomes -1, which the check after the loop turns
                    // into 0.
                    try {
                        categoryId = Long.parseLong(childNode.getFirstChild().getNodeValue());
                    } catch (Exception e) {
                        categoryId = -1;
                    }
                } else if (childNode.getNodeName().equals("priority")) {
                    eventSync.setPriority(Priority.valueOfID(Integer.parseInt(childNode.getFirstChild().getNodeValue())));
                } else if (childNode.getNodeName().equals("reminderTime")) {
                    // The reminder time is read as UTC, and its type is derived from the gap to
                    // the event start, so starts must already have been read.
                    cal = new GregorianCalendar();
                    String reminderTimeValue = childNode.getFirstChild().getNodeValue().trim();
                    if (!TextUtils.isEmpty(reminderTimeValue)) {
                        cal.setTime(utcDateTimeFormat.parse(reminderTimeValue));
                        GregorianCalendar cal2 = (GregorianCalendar) eventSync.getStartTime().clone();
                        eventSync.addReminder2(new EEventReminder(CReminder.getTypeOfTime(cal2, cal), cal));
                    }
                } else if (childNode.getNodeName().equals("recurrence")) {
                    // Start and due times are cloned as the rule's start and default end, which
                    // requires starts and ends to precede recurrence. Fields missing from the node
                    // keep the defaults: daily, no end date, interval 0.
                    CRecurrence.RecurrenceType recurrenceType = CRecurrence.RecurrenceType.RECURRENCE_DAILY;
                    CRecurrence.RangeType rangeType = CRecurrence.RangeType.RANGE_NO_END_DATE;
                    GregorianCalendar startDateCal = (GregorianCalendar) eventSync.getStartTime().clone();
                    GregorianCalendar endDateCal = (GregorianCalendar) eventSync.getDueTime().clone();
                    int interval = 0;
                    int dayOfMonth = 0;
                    byte epimWeekMask = 0;
                    byte weekNumber = 0;
                    byte dayOfWeek = 0;
                    byte month = 0;
                    int count = 0;
                    Node n1 = childNode.getFirstChild();
                    int iosWeekNumber;
                    while (n1 != null) {
                        // Each child's name picks the field, but its value is read with
                        // getChildValue by name from the recurrence node, so for repeated elements
                        // the first one's value is used.
                        switch (n1.getNodeName()) {
                            case "recType":
                                recurrenceType = CRecurrence.RecurrenceType.values()[Integer.parseInt(CommandManager.getChildValue(childNode, "recType"))];
                                break;
                            case "recNumber":
                                interval = Integer.parseInt(CommandManager.getChildValue(childNode, "recNumber"));
                                break;
                            case "recDay":
                                dayOfMonth = Integer.parseInt(CommandManager.getChildValue(childNode, "recDay"));;
                                break;
                            case "recWeekMask":
                                epimWeekMask = (byte) Integer.parseInt(CommandManager.getChildValue(childNode, "recWeekMask"));
                                break;
                            case "recWeekNumber" :
                                iosWeekNumber = Integer.parseInt(CommandManager.getChildValue(childNode, "recWeekNumber"));
                                // Week numbers outside -53 to 53 are stored as 0 rather than
                                // rejected.
                                if (-53 <= iosWeekNumber && 53 >= iosWeekNumber) {
                                    weekNumber = (byte) iosWeekNumber;
                                } else {
                                    weekNumber = 0;
                                }
                                break;
                            case "recWeekDay":
                                dayOfWeek = (byte) Integer.parseInt(CommandManager.getChildValue(childNode, "recWeekDay"));
                                break;
                            case "recMonth":
                                month = (byte) Integer.parseInt(CommandManager.getChildValue(childNode, "recMonth"));
                                break;
                            case "recOcurrences":
                                count = Integer.parseInt(CommandManager.getChildValue(childNode, "recOcurrences"));
                                break;
                            case "recEndDate":
                                // Each run of non-digits becomes a dash before parsing, so parts
                                // joined by dots or slashes reach dateFormat in its dash-separated
                                // form.
                                String endDate = CommandManager.getChildValue(childNode, "recEndDate").trim().replaceAll("\\D+", "-");

                                endDateCal.setTime(dateFormat.parse(endDate));
                                break;
                            case "recRange":
                                // Range values above 2 are capped at 2; for example a received 5
                                // selects values()[2].
                                rangeType = CRecurrence.RangeType.values()[Math.min(2, Integer.parseInt(CommandManager.getChildValue(childNode, "recRange")))];
                                break;
                        }
                        n1 = n1.getNextSibling();
                    }
                    eventSync.setRecurrence(new CRecurrence(startDateCal, recurrenceType, interval, dayOfMonth, epimWeekMask, weekNumber, dayOfWeek, month, rangeType, count, endDateCal));
                    // An occurrence-limited rule gets its end date computed from the count,
                    // replacing the due time copied as default.
                    if (rangeType == CRecurrence.RangeType.RANGE_OCCURRENCE) {
                        eventSync.getRecurrence().updateEndDate();
                    }
                    if (recurrenceType == CRecurrence.RecurrenceType.RECURRENCE_YEARLY_2 ||
                            recurrenceType == CRecurrence.RecurrenceType.RECURRENCE_MONTHLY_2) {
                        eventSync.getRecurrence().setWeekNumber(weekNumber);
                    }
                } else if (childNode.getNodeName().equals("completion")) {
                    // Completions above 100 are stored as 0, so 150 becomes 0 while 80 stays 80.
                    int completion = Integer.valueOf(childNode.getFirstChild().getNodeValue());
                    eventSync.setCompletion((byte) (completion > 100 ? 0 : completion));
                } else if (childNode.getNodeName().equals("exclusive")) {
                    eventSync.setExclusive(childNode.getFirstChild().getNodeValue().equals("1"));
                }
                childNode = childNode.getNextSibling();
            }

            // Events without a recurrence element get a type 0 rule anchored at their start, or at
            // the current time when no start was given.
            if (eventSync.getRecurrence() == null) {
                eventSync.setRecurrence(new CRecurrence(0, eventSync.getStartTime() != null ?
                        (GregorianCalendar) eventSync.getStartTime().clone() : new GregorianCalendar()));
            }

            // Any category id below 1, including the -1 from a parse failure, becomes 0, which
            // createEvent and updateEvent then leave unresolved.
            if (categoryId < 1) {
                categoryId = 0;
            }

            if (eventSync.getNotes() == null) {
                eventSync.setNotes("");
            }

            // Missing notes and location become empty strings, so later code such as the notes
            // replaceAll in export has a non-null value.
            if (eventSync.getLocation() == null) {
                eventSync.setLocation("");
            }
        }
    }


    /**
     * One incoming category change; the same id, operation and opNum rules as EventData apply, and
     * the remaining fields end up in a new Category object.
     */
    public static class CategoryData {
        public CommandManager.Operation operation;
        public int opNum;
        public Long globalId;
        public Category category;

        public CategoryData(Node cNode) throws Exception {
            Node n;

            globalId = null;
            n = CommandManager.getChild(cNode, "id");
            if (n != null) {
                globalId = Long.parseLong(n.getFirstChild().getNodeValue());
            }

            n = CommandManager.getChild(cNode, "operation");
            if (n == null) {
                return;
            }
            operation = CommandManager.Operation.values()[Integer.parseInt(n.getFirstChild().getNodeValue())];

            if ((n = CommandManager.getChild(cNode, "opNum")) != null) {
                opNum = Integer.parseInt(n.getFirstChild().getNodeValue());
            } else {
                throw new Exception("No opNum");
            }

            String text = null;
            if ((n = CommandManager.getChild(cNode, "text")) != null) {
                text = CommandManager.getComplexValue(n);
            }

            // Index defaults to 2 and keeps that value when the element is missing or not a
            // number; it is stored as received, while allCategoriesXML sends the stored value
            // minus 2.
            Integer index = 2;
            if ((n = CommandManager.getChild(cNode, "index")) != null) {
                try {
                    index = Integer.parseInt(CommandManager.getComplexValue(n));
                } catch (Exception e) {
                }
            }

            int color = 0;
            if ((n = CommandManager.getChild(cNode, "color")) != null) {
                String colorText = CommandManager.getComplexValue(n);
                if (colorText != null && colorText.length() > 0) {
                    // Color is accepted only as three colon-separated parts, for example
                    // 0:128:255; any other form leaves 0, and a non-numeric part throws.
                    String ar[] = colorText.split(":");
                    if (ar != null && ar.length == 3) {
                        color = Color.rgb(Integer.parseInt(ar[0]), Integer.parseInt(ar[1]), Integer.parseInt(ar[2]));
                    }
                }
            }

            // The category carries the peer's global id and no local id, which updateCategory and
            // deleteCategory obtain through resolveGlobalId.
            category = new Category(null, globalId, color, text, null, false, false,
                    true, true, 0, index, null, false, true);
        }
    }
}
