/*
 * Backs up calendar events to one JSON file, with their categories, contacts, tags and optionally
 * attachments, and restores them from it. The file is encrypted when a password is given. Export
 * loads categories and events, attaches each event's contacts, tags and attachments, serializes a
 * CalendarData through Moshi with the custom adapters, and writes it through the content resolver.
 * Import reads and decrypts the text, upserts categories while mapping file ids to local ids, then
 * upserts events in two passes, so that top-level events exist before any child is pointed at
 * them. The id maps exist only within one import call; the repositories are shared by all methods.
 */
package com.priralor.android.calendar.backup;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.priralor.android.calendar.backup.jsonadapters.EventJsonAdapter;
import com.priralor.android.calendar.backup.jsonadapters.RecurrenceJsonAdapter;
import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.calendar.models.EEvent;
import com.priralor.android.contacts.database.DBContactsHelper;
import com.priralor.android.contacts.database.repository.ContactRepository;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.contacts.specifications.ContactRefByEventId;
import com.priralor.android.essentialpim.EPIMApplication;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.backup.jsonadapters.AttachmentJsonAdapter;
import com.priralor.android.essentialpim.backup.jsonadapters.CategoryJsonAdapter;
import com.priralor.android.essentialpim.crypto.SimpleCrypto;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.CategoryRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.Category;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.essentialpim.specifications.TagByValue;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ImportExportCalendar {
    /**
     * Written into every export as CalendarData.version.
     */
    private static final int VERSION = 1;

    /**
     * Base directory under which importFromJson creates its EPIMBackup folder.
     */
    private File mExternalStorageDirectory;

    private DBCalendarHelper calendarHelper;
    private DBEpimHelper epimHelper;
    private DBContactsHelper dbContactsHelper;

    private CategoryRepository categoryRepository;
    private AttachmentRepository<Attachment> mAttachmentRepository;
    private SQLiteBaseObjectRepository<AttachmentRef> mAttachmentRefRepository;
    private ContactRepository contactRepository;
    private SQLiteRepository<ContactRef> contactRefRepository;
    private TagRepository mTagRepository;

    /**
     * Read only by exportToJson; when false, exported events carry no attachment list.
     */
    private boolean exportAttachments = false;

    /**
     * Delegates with exportAttachments false, so this constructor gives exports without
     * attachments.
     */
    public ImportExportCalendar(Context ctx) {
        this(ctx, false);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            mExternalStorageDirectory = ctx.getExternalFilesDir(null);
        } else {
            mExternalStorageDirectory = EPIMApplication.getExternalStorageDirectory(ctx);
        }
    }

    public ImportExportCalendar(Context ctx, boolean exportAttachments) {
        // From Android 10 (Q) on, the app-specific external files directory is used; older
        // releases take the directory from EPIMApplication.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            mExternalStorageDirectory = ctx.getExternalFilesDir(null);
        } else {
            mExternalStorageDirectory = EPIMApplication.getExternalStorageDirectory(ctx);
        }

        calendarHelper = DBCalendarHelper.getInstance(ctx);
        epimHelper = DBEpimHelper.getInstance(ctx);

        categoryRepository = epimHelper.getCategoryRepository();
        mAttachmentRepository = epimHelper.getAttachmentRepository();
        mAttachmentRefRepository = epimHelper.getAttachmentRefRepository();

        dbContactsHelper = DBContactsHelper.getInstance(ctx);

        contactRepository = dbContactsHelper.getContactRepository();
        contactRefRepository = dbContactsHelper.getContactRefRepository();
        mTagRepository = epimHelper.getTagRepository();

        this.exportAttachments = exportAttachments;
    }

    private EEvent restoreDeletePrimaryTask(EEvent deleteEvent) {

        // Works on a copy, so the child itself stays intact for its own insert or update
        // afterwards.
        EEvent restoredPrimaryTask = EEvent.copy(deleteEvent);

        // Clearing the id makes addTask insert a new row; -1 marks the copy as having no parent.
        restoredPrimaryTask.setId(null);
        restoredPrimaryTask.setParentId(-1L);

        Long oldParentId = deleteEvent.getParentId();
        long newParentId = deleteEvent.getParentId();

        restoredPrimaryTask.getCategory().setId(restoredPrimaryTask.getCategory().getId());

        if (restoredPrimaryTask.getId() == null) {
            // The calls that follow read getId() after addTask, so they rely on it filling in the
            // new row id.
            calendarHelper.addTask(restoredPrimaryTask, true, new ArrayList<>());
            if (oldParentId == newParentId) {
                calendarHelper.updateParentID(restoredPrimaryTask.getId(), restoredPrimaryTask.getId());
            }

            calendarHelper.deleteTask(restoredPrimaryTask, false);
        }

        return restoredPrimaryTask;
    }

    public void exportToJson(File file, String pass, Context context) throws IOException {
        Moshi moshi = new Moshi.Builder().add(new EventJsonAdapter()).add(new CategoryJsonAdapter()).add(new RecurrenceJsonAdapter()).add(new AttachmentJsonAdapter()).build();
        JsonAdapter<CalendarData> jsonAdapter = moshi.adapter(CalendarData.class);

        CalendarData calendarData = new CalendarData();
        calendarData.version = VERSION;
        calendarData.categories = categoryRepository.get();
        calendarData.events = calendarHelper.getAllTasks(false, true, false, true, false);

        if (calendarData.events != null && calendarData.events.size() > 0) {
            for (EEvent event: calendarData.events) {
                // Contacts are linked through ContactRef rows keyed by the local event id; their
                // contact ids are joined into one comma-separated list so one lookup fetches them
                // all.
                List<ContactRef> contactsRef = contactRefRepository.get(new ContactRefByEventId(event.getId()));

                if (contactsRef.size() > 0) {
                    List<Long> ids = new ArrayList<>();

                    for (ContactRef contactRef: contactsRef) {
                        ids.add(contactRef.getContactId());
                    }

                    List<Contact> contacts = contactRepository.get(new ContactByIdList(SQLiteRepository.getCommaSeparatedIdList(ids)));
                    event.setContactList(contacts);
                }

                // Tag refs are read with object type 0, the same type import writes with
                // updateObjectRef.
                event.setTagList(mTagRepository.getTagByRefObjectId(event.getId(), 0));

                if (exportAttachments) {
                    // Attachment refs are keyed by the event's global id, not its local id.
                    List<AttachmentRef> attachmentRefs = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(event.getGlobalId()));

                    if (attachmentRefs.size() > 0) {
                        ArrayList<Long> ids = new ArrayList<>();

                        for (AttachmentRef attachmentRef: attachmentRefs) {
                            ids.add(attachmentRef.getAttachmentId());
                        }

                        List<Attachment> attachments = mAttachmentRepository.get(ids);

                        event.setAttachmentList(attachments);
                    }
                }
            }
        }

        // The file is opened as a file Uri in write mode; the nested finally blocks close the
        // descriptor even when closing the stream throws.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.fromFile(file), "w");
        FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());

        try {
            String data = jsonAdapter.toJson(calendarData);

            // A null or empty pass writes plain JSON; otherwise the whole JSON string is replaced
            // by SimpleCrypto's output, and import needs the same pass to read it.
            if (!TextUtils.isEmpty(pass)) {
                data = SimpleCrypto.encrypt(pass, data);
            }

            // getBytes uses the platform default charset, the same one InputStreamReader uses when
            // the file is read back.
            fileOutputStream.write(data.getBytes());
        } finally {
            try {
                fileOutputStream.close();
            } finally {
                pfd.close();
            }
        }
    }

    /**
     * Appends "\n" after each line, so CRLF endings become LF and the text always ends in a
     * newline when non-empty. Closing the reader also closes the stream.
     */
    private String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;

        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();

        return sb.toString();
    }

    /**
     * Returns 0 whenever it returns normally. Read, decrypt and parse errors and category failures
     * propagate; a failure on a single event is printed and only that event is skipped.
     */
    public int importFromJson(File file, String pass, File external) throws IOException {
        Moshi moshi = new Moshi.Builder().add(new EventJsonAdapter()).add(new RecurrenceJsonAdapter()).add(new CategoryJsonAdapter()).add(new AttachmentJsonAdapter()).build();
        JsonAdapter<CalendarData> jsonAdapter = moshi.adapter(CalendarData.class);

        // mkdir creates only the last folder, so this relies on the base directory already
        // existing.
        File dir = new File(mExternalStorageDirectory, "EPIMBackup");

        if (!dir.exists()) {
            dir.mkdir();
        }

        FileInputStream in = new FileInputStream(file);
        String temp;
        try {
            temp = convertStreamToString(in);
        } finally {
            in.close();
        }

        if (!TextUtils.isEmpty(pass)) {
            temp = SimpleCrypto.decrypt(pass, temp);
        }

        // Fields missing from the JSON keep CalendarData's empty-list defaults, but an explicit
        // null stays null, hence the null checks below.
        CalendarData calendarData = jsonAdapter.fromJson(temp);

        // Both maps go from ids in the file to local ids; events look up their category and parent
        // through them.
        LongSparseArray<Long> mapCategoryId = new LongSparseArray<>();
        LongSparseArray<Long> mapEventId = new LongSparseArray<>();

        List<Category> categories = calendarData.categories;

        if (categories != null) {
            for (Category category : categories) {
                // The file id is kept before resolveGlobalId can replace it, because it is the key
                // the events use.
                Long id = category.getId();

                try {
                    category.resolveGlobalId(epimHelper);
                } catch (Exception e) {
                    // Any failure to resolve clears the id, so the category is inserted as new
                    // instead of updated.
                    category.setId(null);
                }

                if (category.getId() == null) {
                    categoryRepository.put(category);
                } else {
                    categoryRepository.update(category);
                }

                // For example, category 5 in the file resolved to local 12 gives 5→12. A new
                // insert relies on put filling the id.
                mapCategoryId.put(id, category.getId());
            }
        }

        List<EEvent> events = calendarData.events;
        if (events != null) {
            // First pass: events without a parent or that are their own parent
            for (EEvent event: events) {
                try {
                    // Parent id below 1, or equal to the event's own id, means top-level. Event 43
                    // with parent 42 is deferred to the second pass, while event 7 with parent 7
                    // is handled here.
                    if (event.getParentId() >= 1L && event.getParentId() != event.getId()) {
                        continue;
                    }

                    Long idOld = event.getId();
                    // Holds the parent id as read from the file, before the event is rewritten
                    // below.
                    long newParentId = event.getParentId();

                    try {
                        event.setId(calendarHelper.resolveTaskGlobalId(event.getGlobalId()));
                        // A matched event becomes its own parent; an unmatched one is inserted as
                        // new with -1. Either way its parent id no longer passes the second pass's
                        // filter.
                        event.setParentId(event.getId());
                    }catch (Exception e){
                        event.setId(null);
                        event.setParentId(-1L);
                    }

                    // A category id that is not in the map gives null here.
                    event.getCategory().setId(mapCategoryId.get(event.getCategory().getId()));

                    if (event.getId() == null) {
                        calendarHelper.addTask(event, true, new ArrayList<>());
                        // Keeps a self-parented event self-parented: file event 7 with parent 7
                        // ends up with its new local id as parent, while parent 0 or -1 stays -1.
                        if (idOld == newParentId) {
                            calendarHelper.updateParentID(event.getId(), event.getId());
                        }
                    } else {
                        calendarHelper.updateTask(event, false, true, true, new ArrayList<>());
                    }

                    // The second pass resolves parents through this file-id to local-id entry.
                    mapEventId.put(idOld, event.getId());

                    addContactRef(event);

                    addAttachments(event, external);

                    if (event.getTagList() != null) {
                        List<TagRef> tagsRef = new ArrayList<>();
                        for (Tag tag: event.getTagList()) {
                            // Tags are matched by value alone. An existing "work" tag is reused;
                            // an unknown one is inserted, and its new id goes into the ref.
                            Tag foundTag = mTagRepository.getFirst(new TagByValue(tag.getValue()));

                            if (foundTag == null) {
                                mTagRepository.put(tag);
                                tagsRef.add(new TagRef(null, tag.getId(), tag.getGlobalId(), event.getId(), event.getGlobalId(), 0));
                            } else {
                                tagsRef.add(new TagRef(null, foundTag.getId(), foundTag.getGlobalId(), event.getId(), event.getGlobalId(), 0));
                            }
                        }

                        mTagRepository.updateObjectRef(event, 0, tagsRef);
                    }
                } catch (Exception e) {
                    // Rows written before the failure stay; the loop carries on with the next
                    // event.
                    e.printStackTrace();
                }
            }

            // Second pass: child events, linked to the parents imported above
            for (EEvent event: calendarData.events) {
                try {
                    // Only children are handled here; top-level events were rewritten in the first
                    // pass and fail this test.
                    if (event.getParentId() > 0L && event.getParentId() != event.getId()) {
                        try {
                            event.setId(calendarHelper.resolveTaskGlobalId(event.getGlobalId()));
                        }catch (Exception e){
                            event.setId(null);
                        }

                        // The category is mapped first, so a primary restored below gets the
                        // local category id as well.
                        event.getCategory().setId(mapCategoryId.get(event.getCategory().getId()));

                        if (event.getCategory().getId() == null) {
                            // Children whose category was not mapped fall back to category id 1.
                            event.getCategory().setId(1L);
                        }

                        Long newParentId = mapEventId.get(event.getParentId());

                        if (newParentId == null) {
                            String globaId = event.getParentId() + "";
                            EEvent restoreEvent = restoreDeletePrimaryTask(event);
                            mapEventId.put(event.getParentId(), restoreEvent.getId());
                            newParentId = mapEventId.get(event.getParentId());
                        }

                        // Points the child at the local id, replacing the file id.
                        event.setParentId(newParentId);

                        if (event.getId() == null) {
                            calendarHelper.addTask(event, true, new ArrayList<>());
                        } else {
                            calendarHelper.updateTask(event, false, true, true, new ArrayList<>());
                        }

                        addContactRef(event);

                        addAttachments(event, external);

                        if (event.getTagList() != null) {
                            List<TagRef> tagsRef = new ArrayList<>();
                            for (Tag tag: event.getTagList()) {
                                Tag foundTag = mTagRepository.getFirst(new TagByValue(tag.getValue()));

                                if (foundTag == null) {
                                    mTagRepository.put(tag);
                                    tagsRef.add(new TagRef(null, tag.getId(), tag.getGlobalId(), event.getId(), event.getGlobalId(), 0));
                                } else {
                                    tagsRef.add(new TagRef(null, foundTag.getId(), foundTag.getGlobalId(), event.getId(), event.getGlobalId(), 0));
                                }
                            }

                            mTagRepository.updateObjectRef(event, 0, tagsRef);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return 0;
    }

    /**
     * Stores the event's attachments with paths moved into the external directory. It links each
     * one to the event by global id unless a link already exists, so importing the same file again
     * adds no duplicate refs.
     */
    private void addAttachments(EEvent event, File external) {
        if (event.getAttachmentList() != null) {
            List<AttachmentRef> presentRefs = mAttachmentRefRepository.get(new AttachmentRefByObjectGlobalId(event.getGlobalId()));
            for (Attachment attachment: event.getAttachmentList()) {
                try {
                    attachment.resolveGlobalId(epimHelper);
                } catch (Exception e){
                    attachment.setId(null);
                }

                File f = new File(attachment.getFilePath());
                // Only the file name is kept: "/a/b/photo.jpg" with external "/x" becomes
                // "/x/photo.jpg".
                f = new File(external, f.getName());
                attachment.setFilePath(f.getAbsolutePath());

                // Called whether or not resolveGlobalId found an existing attachment.
                mAttachmentRepository.put(attachment);
                if (!AttachmentRef.links(presentRefs, attachment.getId()))
                    mAttachmentRefRepository.put(new AttachmentRef(null, attachment.getId(), attachment.getGlobalId(), event.getGlobalId()));
            }
        }
    }

    /**
     * Replaces the event's contact links with the imported list. A null or empty list leaves the
     * existing links untouched.
     */
    private void addContactRef(EEvent event) {
        if (event.getContactList() != null && event.getContactList().size() > 0) {
            List<ContactRef> contactRefList = new ArrayList<>(event.getContactList().size());

            for (Contact contact : event.getContactList()) {

                try {
                    contact.resolveGlobalId(dbContactsHelper);
                } catch (Exception e) {
                    contact.setId(null);
                }

                // Only unmatched contacts are inserted; matched ones keep their stored data.
                if (contact.getId() == null) {
                    contactRepository.put(contact);
                }

                ContactRef contactRef = new ContactRef(null, event.getId(), contact.getId(), 0);

                contactRefList.add(contactRef);
            }

            // All old links of the event are deleted first, so the put leaves exactly the imported
            // set.
            contactRefRepository.delete(new ContactRefByEventId(event.getId()));
            contactRefRepository.put(contactRefList);
        }
    }

    /**
     * The JSON root that Moshi maps by field name; its lists start empty so that a file without
     * them still parses.
     */
    private static class CalendarData {
        public int version;
        public List<Category> categories = new ArrayList<>(0);
        public List<EEvent> events = new ArrayList<>(0);

        public CalendarData() {}
    }
}
