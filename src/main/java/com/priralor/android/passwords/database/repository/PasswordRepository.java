/*
 * Stores passwords and, on every delete, cleans up what hangs off them: group memberships, tag
 * references, attachment references and attachments, while recording removed global ids for
 * passwords and for attachments stored in the cloud. Sibling repositories for tags and attachments
 * are fetched once from the shared database helper in the constructor. Membership updates compute
 * which groups gained or lost the password and stamp those groups' change time before the rows are
 * rewritten. Batch saves run in one transaction and may yield the lock to other threads between
 * items when not nested inside a caller's transaction.
 */
package com.priralor.android.passwords.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.services.ClearFileIntentService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.passwords.database.columns.DBAdditionalFieldsColumns;
import com.priralor.android.passwords.database.columns.DBGroupColumns;
import com.priralor.android.passwords.models.AdditionalField;
import com.priralor.android.passwords.models.DeletedPassword;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.GroupMembership;
import com.priralor.android.passwords.models.Password;
import com.priralor.android.passwords.models.PasswordContainer;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class PasswordRepository extends SQLiteBaseObjectRepository<Password> {

    TagRepository tagRepository;
    AttachmentRepository attachmentRepository;
    SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository;
    SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository;

    public PasswordRepository(Context context, SQLiteDatabase db, Cupboard cupboard) {
        super(context, Password.class, db, cupboard);
        // All four sibling repositories come from the same helper instance for this context.
        tagRepository = DBEpimHelper.getInstance(mContext).getTagRepository();
        attachmentRepository = DBEpimHelper.getInstance(mContext).getAttachmentRepository();
        attachmentRefRepository = DBEpimHelper.getInstance(mContext).getAttachmentRefRepository();
        deletedCloudFileRepository = DBEpimHelper.getInstance(mContext).getDeletedCloudFileRepository();
    }

    @Override
    public synchronized int delete(Password object) {
        mDatabaseCompartment.delete(GroupMembership.class, DBGroupColumns.Membership.ID_PASSWORD +
                "=" + String.valueOf(object.getId()));

        mDatabaseCompartment.delete(AdditionalField.class, DBAdditionalFieldsColumns.ID_PASSWORD + "=" + String.valueOf(object.getId()));
        mDatabaseCompartment.put(new DeletedPassword(null, object.getGlobalId()));

        tagRepository.deleteObjectRef(object.getId(), TagRef.PASSWORDS);

        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(object.getGlobalId()));
        List<Long> attachList = new ArrayList<>(attachmentRefs.size());
        // Each attachment gets a cloud-file deletion record keyed by its attachment global id, and
        // its local id is collected so all attachments go in one delete call.
        for (AttachmentRef attachmentRef : attachmentRefs) {
            attachList.add(attachmentRef.getAttachmentId());
            deletedCloudFileRepository.put(new DeletedCloudFile(null, null, null,
                    String.valueOf(attachmentRef.getAttachmentGlobalId()), DeletedCloudFile.CLOUD_OBJECT_TYPE_PASSWORD));
        }

        attachmentRepository.delete(attachList);

        return super.delete(object);
    }

    @Override
    public synchronized int delete(long id) {
        this.mDatabaseCompartment.delete(GroupMembership.class, DBGroupColumns.Membership.ID_PASSWORD +
                "=" + String.valueOf(id));

        // Global id is copied by selecting from the password row, so this must precede
        // super.delete.
        this.mDatabase.execSQL("INSERT INTO " + DeletedPassword.class.getSimpleName() +
                " (global_id)" +
                " SELECT global_id FROM " + quoteTable(Password.class.getSimpleName()) +
                " WHERE _id=" + id);

        tagRepository.deleteObjectRef(id, TagRef.PASSWORDS);

        long globalId;

        // The global id is needed to find attachment references; if no password has this id the
        // method returns -1 and deletes nothing further.
        Cursor cursor = this.mDatabaseCompartment.query(Password.class)
                .withProjection("global_id")
                .withSelection("_id=" + Long.toString(id))
                .getCursor();
        try {
            if (cursor.moveToFirst()){
                globalId = cursor.getLong(cursor.getColumnIndex("global_id"));
            } else {
                return -1;
            }
        } finally {
            cursor.close();
        }

        List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(globalId));
        List<Long> attachList = new ArrayList<>(attachmentRefs.size());
        for (AttachmentRef attachmentRef : attachmentRefs) {
            attachList.add(attachmentRef.getAttachmentId());
            deletedCloudFileRepository.put(new DeletedCloudFile(null, null, null,
                    String.valueOf(attachmentRef.getAttachmentGlobalId()), DeletedCloudFile.CLOUD_OBJECT_TYPE_PASSWORD));
        }

        attachmentRepository.delete(attachList);

        return super.delete(id);
    }

    /**
     * Everything runs inside one lock on this repository: memberships and global ids first, then
     * attachments page by page, then tag references and finally the passwords.
     */
    @Override
    public void deleteAll() {
        synchronized(this) {
            mDatabaseCompartment.delete(GroupMembership.class, "");

            this.mDatabase.execSQL("INSERT INTO " + DeletedPassword.class.getSimpleName() +
                    " (global_id)" +
                    " SELECT global_id FROM " + quoteTable(Password.class.getSimpleName()));

            // Keyset paging over _id, 500 rows at a time, starting below any id. With 1200
            // passwords the pages hold 500, 500 and 200 rows, and the short last page ends the
            // loop; with exactly 1000 a third, empty query ends it. Passwords are only read here,
            // and lastId advances to the last row's _id.
            long lastId = Long.MIN_VALUE;
            int count;
            do {
            Cursor cursor = mDatabaseCompartment.query(mEntityClass).withProjection("_id", "global_id")
                    .withSelection("_id>?", String.valueOf(lastId)).orderBy("_id").limit(500).getCursor();
            try {
                count = cursor.getCount();
                if (cursor.moveToFirst()) {
                    List<Long> globalIDs = new ArrayList<>(cursor.getCount());
                    int indID = cursor.getColumnIndex("global_id");
                    int indRowID = cursor.getColumnIndex("_id");
                    do {
                        globalIDs.add(cursor.getLong(indID));
                        lastId = cursor.getLong(indRowID);
                    } while (cursor.moveToNext());

                    SQLiteDatabase database = DBEpimHelper.getInstance(mContext).getWritableDatabase();
                    // Removes the references owned by this page's passwords, then every attachment
                    // no longer referenced by any reference row, and starts the file-clearing
                    // service.
                    database.execSQL("DELETE FROM " + quoteTable(AttachmentRef.class.getSimpleName()) +
                            " WHERE objectGlobalId IN (" + SQLiteRepository.getCommaSeparatedIdList(globalIDs) + ")");
                    database.execSQL("DELETE FROM " + quoteTable(Attachment.class.getSimpleName()) +
                            " WHERE _id NOT IN " +
                            "(SELECT attachmentId FROM " + quoteTable(AttachmentRef.class.getSimpleName()) + ")");
                    ClearFileIntentService.start(mContext);
                }
            } finally {
                cursor.close();
            }
            } while (count == 500);

            // Tag references go before the password rows themselves.
            tagRepository.deleteAllPasswordsRef();
            super.deleteAll();
        }
    }

    public List<Long> getDeletedGlobalId() {
        List<Long> deletedPasswordsId = new ArrayList<>();
        Cursor cursor = this.mDatabaseCompartment.query(DeletedPassword.class)
                .withProjection("global_id")
                .getCursor();

        try {
            if (cursor.moveToFirst()) {
                do {
                    deletedPasswordsId.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return deletedPasswordsId;
    }

    /**
     * Delegates to the id form, so the password's id must be set.
     */
    public ArrayList<Long> getGroupsId(Password password) {
        return getGroupsId(password.getId());
    }

    public ArrayList<Long> getGroupsId(long passwordID) {
        Cursor cursor = mDatabaseCompartment.query(GroupMembership.class)
                .withProjection(DBGroupColumns.Membership.ID_GROUP)
                .withSelection(DBGroupColumns.Membership.ID_PASSWORD + "=" + String.valueOf(passwordID))
                .getCursor();
        ArrayList<Long> groupsID = new ArrayList<>(cursor.getCount());

        try {
            if (cursor.moveToFirst()) {
                int indID = cursor.getColumnIndex(DBGroupColumns.Membership.ID_GROUP);
                do {
                    groupsID.add(cursor.getLong(indID));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return groupsID;
    }

    /**
     * groupsID must be an ArrayList, since it is cast to make a copy; the copy keeps the caller's
     * list intact, because addMembership needs the full new set.
     */
    public synchronized void updateMembership(long passwordID, List<Long> groupsID) {

        // Groups that were added or removed; their change time is updated
        ArrayList<Long> changedGroupsID = (ArrayList<Long>) ((ArrayList<Long>)groupsID).clone();

        // Builds the symmetric difference of old and new groups. With old {1, 2} and new [2, 3]:
        // the copy starts as [2, 3], old 1 is absent so it is added giving [2, 3, 1], and old 2 is
        // present so it is removed giving [3, 1]. Both the added and the removed groups get a new
        // change time.
        Cursor cursor = mDatabaseCompartment.query(GroupMembership.class)
                .withProjection(DBGroupColumns.Membership.ID_GROUP)
                .withSelection(DBGroupColumns.Membership.ID_PASSWORD + "=" + String.valueOf(passwordID))
                .getCursor();

        try {
            if (cursor.moveToFirst()) {
                int indID = cursor.getColumnIndex(DBGroupColumns.Membership.ID_GROUP);
                do {
                    long id = cursor.getLong(indID);
                    boolean isFind = false;
                    for (int index = 0; index < changedGroupsID.size(); index++) {
                        if (changedGroupsID.get(index) == id) {
                            changedGroupsID.remove(index);
                            isFind = true;
                        }
                    }

                    if (!isFind) {
                        changedGroupsID.add(id);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        if (changedGroupsID.size() > 0) {

            long time = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            values.put(DBGroupColumns.LAST_CHANGED, time);
            mDatabaseCompartment.update(Group.class, values, DBGroupColumns._ID + " IN (" +
                    SQLiteRepository.getCommaSeparatedIdList(changedGroupsID) + ")");
        }

        // All existing memberships are dropped and the new set is written afresh.
        mDatabaseCompartment.delete(GroupMembership.class, DBGroupColumns.Membership.ID_PASSWORD +
                "=" + String.valueOf(passwordID));
        addMembership(passwordID, groupsID);
    }

    /**
     * Adds membership rows without removing existing ones (updateMembership clears them first) and
     * stamps the password's updated column through the inherited update keyed by _id.
     */
    public synchronized void addMembership(long passwordID, List<Long> groupsID) {
        ArrayList<GroupMembership> newGroupsID = new ArrayList<>(groupsID.size());
        for (Long groupID : groupsID) {
            newGroupsID.add(new GroupMembership(groupID, passwordID));
        }

        ContentValues values = new ContentValues();
        values.put("_id", passwordID);
        values.put("updated", System.currentTimeMillis());
        update(values);

        mDatabaseCompartment.put(newGroupsID);
    }

    /**
     * Maps global ids to local row ids. Unknown global ids yield no entry, so the result can be
     * shorter than the input, and its order follows the cursor, not the input. An empty input
     * returns an empty list without querying.
     */
    public List<Long> resolvePasswordGlobalId(List<Long> globalId) {
        List<Long> resolvedId = new ArrayList<>(globalId.size());
        if (globalId.size() > 0) {
            Cursor cursor = mDatabaseCompartment.query(Password.class)
                    .withProjection("_id")
                    .withSelection("global_id IN (" + SQLiteRepository.getCommaSeparatedIdList(globalId) + ")")
                    .getCursor();

            try {
                if (cursor.moveToFirst()) {
                    int indID = cursor.getColumnIndex("_id");
                    do {
                        resolvedId.add(cursor.getLong(indID));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

        }
        return resolvedId;
    }

    /**
     * Uses the id read from the password after put, so put must leave an id on the object.
     */
    public synchronized void putWithMembership(PasswordContainer object) {
        put(object.password);
        updateMembership(object.password.getId(), object.groupsID);
    }

    public synchronized void putWithMembership(List<PasswordContainer> objects) {
        // Yielding is skipped when a caller's transaction is already open, since yielding would
        // commit part of it. When it does yield, finished items are committed, so a later failure
        // leaves earlier passwords saved.
        boolean isTransact = mDatabase.inTransaction();
        mDatabase.beginTransaction();
        try {
            for (PasswordContainer container : objects) {
                // The id returned by put, not the object's id, keys the membership rewrite.
                updateMembership(put(container.password), container.groupsID);
                if (!isTransact) {
                    mDatabase.yieldIfContendedSafely();
                }
            }

            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Empties the deleted-passwords table, making getDeletedGlobalId return an empty list
     * afterwards.
     */
    public synchronized void clearDeletedPassword() {
        mDatabase.delete(DeletedPassword.class.getSimpleName(), null, null);
    }
}
