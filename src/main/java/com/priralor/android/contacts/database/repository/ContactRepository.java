/*
 * Stores contacts in SQLite through Cupboard on top of a base object repository, and keeps the
 * rows tied to each contact in step: group memberships, contact refs, tag refs, attachments,
 * linked calendar series and records of cloud files to remove. Deletion must go through delete(id,
 * clean), which clears the linked data first and then either removes the row or marks it deleted.
 * The other repositories are taken from the DBEpimHelper singleton in the constructor. Methods
 * that change data lock on the repository instance, so updateMembership can call addMembership
 * while still holding the lock.
 */
package com.priralor.android.contacts.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.contacts.managers.PictureFileManager;
import com.priralor.android.contacts.models.Contact;
import com.priralor.android.contacts.models.ContactContainer;
import com.priralor.android.contacts.models.ContactRef;
import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.GroupMembership;
import com.priralor.android.contacts.specifications.ContactByIdList;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.services.ClearFileIntentService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class ContactRepository extends SQLiteBaseObjectRepository<Contact> {
    /**
     * Used only by delete(id, clean) to remove the calendar series whose ids a contact row stores.
     */
    private final DBCalendarHelper calendarHelper;

    TagRepository tagRepository;
    AttachmentRepository attachmentRepository;
    SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository;

    /**
     * The tag, attachment, attachment-ref and deleted-cloud-file repositories all come from the
     * DBEpimHelper singleton bound to the context stored by the base class, not from the database
     * and cupboard passed in here.
     */
    public ContactRepository(Context context, SQLiteDatabase database, Cupboard cupboard, DBCalendarHelper calendarHelper) {
        super(context, Contact.class, database, cupboard);
        this.calendarHelper = calendarHelper;
        this.tagRepository = DBEpimHelper.getInstance(mContext).getTagRepository();
        this.attachmentRepository = DBEpimHelper.getInstance(mContext).getAttachmentRepository();
        this.attachmentRefRepository = DBEpimHelper.getInstance(mContext).getAttachmentRefRepository();
        this.deletedCloudFileRepository = DBEpimHelper.getInstance(mContext).getDeletedCloudFileRepository();
    }

    /**
     * Returns an SQL ORDER BY clause for a sort choice: 0 is first name, 1 is last name, 2 is
     * company, and any other index sorts by _id alone. The fields are joined with ||, and the
     * trailing _id breaks ties, so rows with the same name keep a fixed order.
     */
    public static String getOrderBy(int index) {
        if (index == 0) {
            return "first_name||middle_name||last_name||company,_id";
        } else if (index == 1) {
            return "last_name||first_name||middle_name||company,_id";
        } else if (index == 2) {
            return "company||first_name||middle_name||last_name,_id";
        }
        return "_id";
    }

    /**
     * Adds every listed contact to one group inside a single transaction. Each contact's
     * last_changed is refreshed, keyed by the _id put in the values. The new memberships are then
     * written in one batch, so either all of the rows and timestamps are stored or none are.
     * Listeners are notified only after the transaction ends.
     */
    public synchronized void addMembership(long idGroup, List<Long> contactIdList) {
        List<GroupMembership> groupMembershipList = new ArrayList<>(contactIdList.size());
        mDatabase.beginTransaction();
        try {
            for (Long contactId : contactIdList) {
                ContentValues cv = new ContentValues();
                cv.put("_id", contactId);
                cv.put("last_changed", System.currentTimeMillis());
                mDatabaseCompartment.update(mEntityClass, cv);

                groupMembershipList.add(new GroupMembership(idGroup, contactId));
            }
            mDatabaseCompartment.put(groupMembershipList);
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }

        notifyDataSetChanged();
    }

    /**
     * Writes one membership row per group id held by the container and touches the contact's
     * last_changed. No transaction is used here. Existing memberships are not removed first, which
     * is why updateMembership deletes them before calling this.
     */
    public synchronized void addMembership(ContactContainer contact) {
        List<GroupMembership> groupMembershipList = new ArrayList<>(contact.getGroupsID().size());
        for (Long groupdId : contact.getGroupsID()) {
            GroupMembership groupMembership = new GroupMembership(groupdId, contact.getId());
            groupMembershipList.add(groupMembership);
        }
        ContentValues cv = new ContentValues();
        cv.put("_id", contact.getId());
        cv.put("last_changed", System.currentTimeMillis());
        mDatabaseCompartment.update(mEntityClass, cv);
        mDatabaseCompartment.put(groupMembershipList);
        notifyDataSetChanged();
    }

    /**
     * Sets google_id to NULL through the base update. Unlike updateGoogleID, no _id is put into
     * the values.
     */
    public synchronized void clearGoogleId() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("google_id", (String) null);
        update(contentValues);
    }

    /**
     * Sets cloud_exist to 0 through the base update, with no _id in the values. setPresentRemotely
     * later sets it back to 1 for single rows.
     */
    public synchronized void clearRemotelyPresent() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("cloud_exist", 0);
        update(contentValues);
    }

    /**
     * Plain deletion by id is blocked, so callers must choose between a hard and a soft delete
     * through delete(id, clean).
     */
    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Removes a contact's memberships, contact refs and tag refs, then reads the contact row to
     * clean up its picture file, calendar series and attachments. It also queues
     * deleted-cloud-file records. The result is -1 if the row is missing; the membership, ref and
     * tag deletes have already run by then. With clean true the row itself is deleted. Otherwise
     * the row is kept, with deleted set to 1 and a new last_changed.
     */
    public synchronized int delete(long id, boolean clean) {
        mDatabaseCompartment.delete(GroupMembership.class, "id_contact=" + String.valueOf
                (id));
        mDatabaseCompartment.delete(ContactRef.class, "contactId=" + String.valueOf
                (id));
        tagRepository.deleteObjectRef(id, 3);

        Cursor cursor = mDatabaseCompartment.query(Contact.class).withProjection("picture_uri",
                "event_id", "event_id2", "event_ids", "global_id", "cloud_filename", "cloud_etag", "cloud_uid", "cloud_exist")
                .withSelection("_id=" + Long.toString(id)).getCursor();
        try {
            if (cursor.moveToFirst()) {
                String pictureUri = cursor.getString(cursor.getColumnIndex("picture_uri"));
                if (pictureUri != null && !pictureUri.equals("")) {
                    PictureFileManager.deletePictureFile(Uri.parse(pictureUri));
                }

                long eventId = cursor.getLong(cursor.getColumnIndex("event_id"));
                // An id of 0 or less means no linked series. A NULL column also reads as 0 here.
                if (eventId > 0)
                    calendarHelper.deleteSeries(eventId, true);

                long eventId2 = cursor.getLong(cursor.getColumnIndex("event_id2"));
                if (eventId2 > 0)
                    calendarHelper.deleteSeries(eventId2, true);

                String eventIds = cursor.getString(cursor.getColumnIndex("event_ids"));
                // event_ids holds ids separated by semicolons. For "12;;34" the split gives "12",
                // "" and "34". The empty entry throws NumberFormatException and is skipped, so
                // series 12 and 34 are deleted.
                if (!TextUtils.isEmpty(eventIds)) {
                    String[] departSeparateEventIDS = eventIds.split(";");
                    for (String eventID : departSeparateEventIDS) {
                        try {
                            calendarHelper.deleteSeries(Long.parseLong(eventID.replace(";", "")), true);
                        } catch (NumberFormatException e) {
                            // do nothing
                        }
                    }
                }

                // remove attachments
                long globalId = cursor.getLong(cursor.getColumnIndex("global_id"));
                // Attachments are linked by the contact's global_id, not its _id. For each linked
                // attachment that is still present, a deleted-cloud-file record is written with
                // its file name, ETag and global id before the attachments are deleted in one
                // call.
                List<AttachmentRef> refs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(globalId));
                List<Long> attachmentIds = new ArrayList<>(refs.size());
                for (AttachmentRef attachmentRef : refs) {
                    attachmentIds.add(attachmentRef.getAttachmentId());
                    Object attObj = attachmentRepository.get(attachmentRef.getAttachmentId());
                    if (attObj instanceof Attachment) {
                        DeletedCloudFile deletedCloudFile = new DeletedCloudFile(null, ((Attachment) attObj).getFilename(),
                                ((Attachment) attObj).getETag(), String.valueOf(attachmentRef.getAttachmentGlobalId()), 3);
                        deletedCloudFileRepository.put(deletedCloudFile);
                    }
                }
                attachmentRepository.delete(attachmentIds);

                // The contact's own cloud copy is recorded for removal only when cloud_exist is
                // positive. Contacts that never reached the cloud leave no record.
                if (cursor.getInt(cursor.getColumnIndex("cloud_exist")) > 0) {
                    String cloudFileName = cursor.getString(cursor.getColumnIndex("cloud_filename"));
                    String cloudETag = cursor.getString(cursor.getColumnIndex("cloud_etag"));
                    String cloudUid = cursor.getString(cursor.getColumnIndex("cloud_uid"));
                    deletedCloudFileRepository.put(new DeletedCloudFile(null, cloudFileName, cloudETag, cloudUid, 3));
                }
            } else {
                return -1;
            }
        } finally {
            cursor.close();
        }

        if (clean) {
            return super.delete(id);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("deleted", 1);
            cv.put("last_changed", System.currentTimeMillis());
            return update(cv);
        }
    }

    @Override
    public synchronized int delete(Contact contact) {
        throw new UnsupportedOperationException();
    }

    /**
     * Every contact global id is read, and the refs are deleted 500 ids at a time.
     */
    @Override
    public void deleteAll() {
        // The cursor reads every contact row, including soft-deleted ones. Attachment refs
        // pointing at any of those global ids are deleted in slices of at most 500. For example,
        // 1200 ids run as slices 0 to 499, 500 to 999 and 1000 to 1199. Then every Attachment that
        // no remaining ref points to is deleted, whatever object it belonged to, and the
        // file-clearing service is started.
        synchronized (this) {
            Cursor attachmetnsRefCursor = mDatabaseCompartment.query(mEntityClass).withProjection("global_id")
                    .getCursor();
            try {
                if (attachmetnsRefCursor.moveToFirst()) {
                    List<Long> contactIds = new ArrayList<>(attachmetnsRefCursor.getCount());
                    int columnGlobalIdIndex = attachmetnsRefCursor.getColumnIndex("global_id");
                    do {
                        contactIds.add(attachmetnsRefCursor.getLong(columnGlobalIdIndex));
                    } while (attachmetnsRefCursor.moveToNext());

                    // remove attachments
                    SQLiteDatabase database = DBEpimHelper.getInstance(mContext).getWritableDatabase();
                    for (int from = 0; from < contactIds.size(); from += 500) {
                        database.execSQL("DELETE FROM " + quoteTable(AttachmentRef.class.getSimpleName()) +
                                " WHERE objectGlobalId IN (" + getCommaSeparatedIdList(contactIds.subList(from, Math.min(from + 500, contactIds.size()))) + ")");
                    }
                    database.execSQL("DELETE FROM " + quoteTable(Attachment.class.getSimpleName()) +
                            " WHERE _id NOT IN (SELECT attachmentId FROM " + quoteTable(AttachmentRef.class.getSimpleName()) + ")");

                    ClearFileIntentService.start(mContext);
                }
            } finally {
                attachmetnsRefCursor.close();
            }

            // Tag refs and the contact table are cleared even when the table had no rows and the
            // attachment step was skipped.
            tagRepository.deleteAllContactsRef();

            // contact entity
            super.deleteAll();
        }
    }

    /**
     * Removes every contact's membership in one group. The contacts' last_changed values are left
     * unchanged.
     */
    public synchronized void deleteGroupMembership(long groupId) {
        mDatabaseCompartment.delete(GroupMembership.class, "id_group=" + String.valueOf
                (groupId));
    }

    /**
     * Hard-deletes contacts whose cloud_exist is 0 and whose cloud_uid is not the text "null". In
     * SQLite a NULL cloud_uid makes the <> test fail, so those rows are kept as well. All
     * delete(id, true) calls run inside one transaction on mDatabase.
     */
    public synchronized void deleteNotPresentRemotely() {
        Cursor cursor = mDatabaseCompartment.query(mEntityClass).withProjection("_id")
                .withSelection("cloud_exist = ? AND cloud_uid <> ?", "0", "null").getCursor();
        try {
            if (cursor.moveToFirst()) {
                mDatabase.beginTransaction();
                try {
                    int idIndex = cursor.getColumnIndex("_id");
                    do {
                        long id = cursor.getLong(idIndex);
                        delete(id, true);
                    } while (cursor.moveToNext());
                    mDatabase.setTransactionSuccessful();
                } finally {
                    mDatabase.endTransaction();
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Collects the contact ids of one group's memberships and loads them in a single query through
     * ContactByIdList. An empty list is returned when the group has no members.
     */
    public List<Contact> getByGroupId(long groupId) {
        Cursor cursor = mDatabaseCompartment.query(GroupMembership.class).withProjection("id_contact")
                .withSelection("id_group=" + String.valueOf(groupId)).getCursor();
        List<Contact> contactList = new ArrayList<>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                int idContactColumnIndex = cursor.getColumnIndex("id_contact");
                List<Long> idContacts = new ArrayList<>(cursor.getCount());
                do {
                    idContacts.add(cursor.getLong(idContactColumnIndex));
                } while (cursor.moveToNext());

                contactList = get(new ContactByIdList(getCommaSeparatedIdList(idContacts)));
            }
        } finally {
            cursor.close();
        }

        return contactList;
    }

    /**
     * Returns the group ids a contact belongs to, in cursor order, or an empty list.
     */
    public ArrayList<Long> getGroupsId(long contactId) {
        Cursor cursor = mDatabaseCompartment.query(GroupMembership.class).withProjection("id_group")
                .withSelection("id_contact=" + String.valueOf(contactId)).getCursor();
        ArrayList<Long> groupIdList = new ArrayList<Long>(cursor.getCount());
        try {
            if (cursor.moveToFirst()) {
                int idGroupColumnIndex = cursor.getColumnIndex("id_group");
                do {
                    groupIdList.add(cursor.getLong(idGroupColumnIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return groupIdList;
    }

    /**
     * Returns 0 when no contact has this _id. The single projected column is read by position 0.
     */
    public long getRawContactId(long contactId) {
        Cursor cursor = mDatabaseCompartment.query(Contact.class).withProjection(
                "raw_contact_id").withSelection("_id=" + String.valueOf(contactId)).getCursor();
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
     * Counts the contacts that are not soft-deleted, grouped by the first uppercase character of
     * the chosen sort expression, for list section headers. Unlike getOrderBy, an index outside 0
     * to 2 throws IllegalArgumentException. For example, first names "Anna", "alex" and "Bob"
     * under index 0 give sections A with 2 and B with 1.
     */
    public List<Section> getSections(int orderBy) {
        String ORDER_BY = "";
        if (orderBy == 0) {
            ORDER_BY = "first_name||middle_name||last_name||company";
        } else if (orderBy == 1) {
            ORDER_BY = "last_name||first_name||middle_name||company";
        } else if (orderBy == 2) {
            ORDER_BY = "company||first_name||middle_name||last_name";
        } else {
            throw new IllegalArgumentException();
        }

        List<Section> sections = new ArrayList<>();

        // The sort expression is built only from the fixed strings above, so no user text reaches
        // this raw SQL.
        String SQL_SECTION = "SELECT SUBSTR(UPPER(" + ORDER_BY + "), 1, 1), COUNT(*) FROM " +
                Contact.class.getSimpleName() +
                " WHERE deleted=0 " +
                " GROUP BY SUBSTR(UPPER(" + ORDER_BY + "), 1, 1) " +
                " ORDER BY 1 ";
        Cursor cursor = mDatabase.rawQuery(SQL_SECTION, new String[0]);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Section section = new Section();
                    section.name = cursor.getString(0);
                    section.count = cursor.getInt(1);
                    sections.add(section);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return sections;
    }

    /**
     * Matches any google_id that contains the given text, because LIKE is wrapped in % on both
     * sides. A % or _ inside googleId also acts as a wildcard.
     */
    public boolean hasContact(String googleId) {
        Cursor cursor = mDatabaseCompartment.query(Contact.class).withProjection("_id")
                .withSelection("google_id LIKE ?", "%" + googleId + "%").getCursor();
        boolean hasRow = cursor.moveToFirst();
        cursor.close();
        return hasRow;
    }

    /**
     * Returns the _id of the first contact whose cloud_uid equals the argument. It returns null
     * for a null or empty uid or when no row matches.
     */
    public Long resolveContactCloudUID(final String cloudContactUID) {
        if (cloudContactUID != null && !cloudContactUID.isEmpty()) {
            Cursor cursor = mDatabaseCompartment.query(Contact.class).withProjection("_id")
                    .withSelection("cloud_uid = ?", cloudContactUID).getCursor();
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps global ids to local _id values. An empty input returns an empty list without a query.
     * Unknown global ids are dropped, and the result follows cursor order, not input order.
     */
    public List<Long> resolveContactGlobalId(final List<Long> contactGlobalId) {
        List<Long> contactIds = new ArrayList<>(contactGlobalId.size());
        if (contactGlobalId.size() > 0) {
            Cursor cursor = mDatabaseCompartment.query(Contact.class).withProjection("_id")
                    .withSelection("global_id IN (" + SQLiteRepository.getCommaSeparatedIdList(contactGlobalId) + ")").getCursor();
            try {
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    do {
                        contactIds.add(cursor.getLong(idIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return contactIds;
    }

    /**
     * Marks one contact as present in the cloud, the counterpart of clearRemotelyPresent for a
     * single row.
     */
    public synchronized void setPresentRemotely(long id) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("cloud_exist", 1);
        update(cv);
    }

    /**
     * Returns the count reported by the base update for the row keyed by this _id.
     */
    public synchronized int updateGoogleID(long id, String googleID) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("google_id", googleID);
        return update(cv);
    }

    /**
     * Finds the groups whose membership changes, so only those get a new last_changed, and then
     * rewrites the contact's memberships. The copy is a shallow clone, so the container's own list
     * is left as it is, and the cast requires getGroupsID to return an ArrayList.
     */
    public void updateMembership(ContactContainer contact) {
        synchronized (this) {
            List<Long> updatedGroups = (List<Long>) ((ArrayList<Long>) contact.getGroupsID()).clone();
            Cursor cursor = mDatabaseCompartment.query(GroupMembership.class).withProjection("id_group")
                    .withSelection("id_contact=" + String.valueOf(contact.getId())).getCursor();
            try {
                if (cursor.moveToFirst()) {
                    int idGroupColumnIndex = cursor.getColumnIndex("id_group");
                    do {
                        // Each old group found in the new list is removed from it, and each one
                        // not found is added, leaving only the groups joined or left. For example,
                        // new [1, 2] and old [2, 3] give [1] after 2 and [1, 3] after 3.
                        long oldGroup = cursor.getLong(idGroupColumnIndex);
                        boolean didRemove = false;
                        for (int i = 0; i < updatedGroups.size(); i++) {
                            if (updatedGroups.get(i) == oldGroup) {
                                updatedGroups.remove(i);
                                didRemove = true;
                            }
                        }
                        if (!didRemove) {
                            updatedGroups.add(oldGroup);
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            if (updatedGroups.size() > 0) {
                long currentTime = System.currentTimeMillis();
                ContentValues contactValue = new ContentValues();
                contactValue.put("last_changed", currentTime);
                mDatabaseCompartment.update(Group.class, contactValue, "_id IN (" + getCommaSeparatedIdList(updatedGroups) + ")");
            }

            // All memberships are dropped and then re-added from the container. addMembership also
            // touches the contact's last_changed and notifies listeners, and it takes the same
            // lock again, which Java allows.
            mDatabaseCompartment.delete(GroupMembership.class, "id_contact=" + String.valueOf
                    (contact.getId()));
            addMembership(contact);
        }
    }

    /**
     * Stores only the path part of the URI, not its scheme or authority.
     */
    public synchronized void updatePhotoUri(long id, Uri uri) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("picture_uri", uri.getPath());
        update(cv);
    }

    /**
     * One section header entry from getSections: the first character of the sort expression and
     * how many contacts start with it.
     */
    public static class Section {
        public String name;
        public int count;

        public Section() {
        }
    }
}
