/*
 * Stores contact groups in SQLite through the inherited repository base, and keeps a table-wide
 * position numbering, group memberships and cloud sync flags in step. Every read path except
 * getGroupByContactId attaches a contact count to each group by counting its membership rows. A
 * delete first recurses into child groups linked by id_parent. It then closes the position gap,
 * records a DeletedCloudFile for groups flagged as present in the cloud, and drops memberships
 * before removing or soft-deleting the row. A put shifts the other positions up, and most mutators
 * are synchronized on the repository instance.
 */
package com.priralor.android.contacts.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.LongSparseArray;

import com.priralor.android.contacts.models.Group;
import com.priralor.android.contacts.models.GroupMembership;
import com.priralor.android.contacts.specifications.GroupDeleted;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.DeletedCloudFile;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class GroupRepository extends SQLiteBaseObjectRepository<Group> {
    /**
     * Taken from the DBEpimHelper instance for this context; receives one record for each deleted
     * group whose cloud_exist flag is set.
     */
    SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository;
    public GroupRepository(Context context, SQLiteDatabase db, Cupboard cupboard) {
        super(context, Group.class, db, cupboard);
        deletedCloudFileRepository = DBEpimHelper.getInstance(mContext).getDeletedCloudFileRepository();
    }

    /**
     * Removes the rows matched by GroupDeleted(true), the counterpart of the GroupDeleted(false)
     * filter that get() uses to show live groups.
     */
    public synchronized void clearDeleted() {
        deleteSilent(new GroupDeleted(true));
    }
    /**
     * Unlinks groups from Google by setting google_id and system_id to null and system to false;
     * unlike the per-row updaters below, no _id is put into the values.
     */
    public synchronized void clearGoogleId() {
        ContentValues cv = new ContentValues();
        cv.put("google_id", (String)null);
        cv.put("system", false);
        cv.put("system_id", (String)null);
        update(cv);
    }

    /**
     * Resets cloud_exist to 0 with no _id given. setPresentRemotely can then set it to 1 for each
     * group that is found, and deleteNotPresentRemotely soft-deletes the rows still at 0.
     */
    public synchronized void clearRemotelyPresent() {
        ContentValues cv = new ContentValues();
        cv.put("cloud_exist", 0);
        update(cv);
    }

    /**
     * Defaults to a soft delete, which keeps the row with deleted=1.
     */
    @Override
    public synchronized int delete(final long id) {
        return delete(id, false);
    }

    /**
     * Deletes the group and its whole subtree, passing the same clean flag down to every child.
     * With clean the row goes through the base delete and that result is returned. Otherwise the
     * row is marked deleted and stamped, and the update count is returned.
     */
    public synchronized int delete(final long id, boolean clean) {
        // Children are found by id_parent and deleted before the parent, so each level's position
        // shift and cloud record happen depth-first.
        Cursor groups = mDatabaseCompartment.query(Group.class)
                .withProjection("_id")
                .withSelection("id_parent=" + id)
                .getCursor();

        try {
            if (groups.moveToFirst()) {
                do {
                    long _id = groups.getLong(groups.getColumnIndex("_id"));
                    delete(_id, clean);
                } while (groups.moveToNext());
            }
        } finally {
            groups.close();
        }

        // The row is read again after the children are gone, so the position used for the shift is
        // its current value.
        Cursor curs = mDatabaseCompartment.query(Group.class)
                .withProjection("position", "cloud_filename", "cloud_etag", "cloud_uid", "cloud_exist", "deleted")
                .withSelection("_id=" + id)
                .getCursor();

        int result = 0;

        try {
            if (curs.moveToFirst()) {
                // Closes the gap left in the numbering, e.g. removing position 2 from 0..4 turns 3
                // and 4 into 2 and 3. The shift covers the whole table, not just siblings, and
                // happens for soft deletes too, but only once per row. Column 0 is position
                // because of the projection order.
                if (curs.getInt(curs.getColumnIndex("deleted")) == 0) {
                    mDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET position = position-1 WHERE position>" + curs.getInt(0));
                }

                // A group flagged in the cloud keeps its cloud filename, etag and uid in the
                // deleted-cloud-file repository. This happens again if an already soft-deleted row
                // is deleted once more while still flagged.
                boolean cloud_exist = (curs.getInt(curs.getColumnIndex("cloud_exist")) >0);
                if(cloud_exist){
                    DeletedCloudFile cloudFile = new DeletedCloudFile(null,curs.getString(curs.getColumnIndex("cloud_filename")), curs.getString(curs.getColumnIndex("cloud_etag")),
                            curs.getString(curs.getColumnIndex("cloud_uid")), 3);
                    deletedCloudFileRepository.put(cloudFile);
                }
            }
        } finally {
            curs.close();
        }

        // Memberships are removed in both modes, so a soft-deleted group counts zero contacts.
        mDatabaseCompartment.delete(GroupMembership.class, "id_group=" + id);

        if (clean) {
            return super.delete(id);
        }
        // _id is included so the inherited update targets only this row.
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("deleted", 1);
        values.put("last_changed", System.currentTimeMillis());

        result += update(values);

        return result;
    }

    /**
     * Same soft delete as delete(long), keyed by the group's id.
     */
    @Override
    public synchronized int delete(Group group) {
        return delete(group.getId(), false);
    }

    /**
     * Soft-deletes every row still at cloud_exist=0, including rows already marked deleted, inside
     * a single transaction that starts only if at least one row matches. A child reached both
     * through its parent and through this list has its position shift skipped the second time,
     * because its deleted flag is already 1.
     */
    public synchronized void deleteNotPresentRemotely(){
        Cursor data = mDatabaseCompartment.query(mEntityClass)
                .withProjection("_id")
                .withSelection("cloud_exist=0")
                .getCursor();
        try {
            if (data.moveToFirst()){
                mDatabase.beginTransaction();
                try {
                    // The column index is looked up once, outside the loop.
                    int columnIndexId = data.getColumnIndex("_id");
                    do {
                        delete(data.getLong(columnIndexId),false);
                    } while (data.moveToNext());
                    mDatabase.setTransactionSuccessful();
                } finally {
                    mDatabase.endTransaction();
                }
            }
        } finally {
            data.close();
        }
    }

    @Override
    public Group get(long id) {
        // The count comes from a separate COUNT query on membership rows.
        Group result = super.get(id);
        result.setContactCount(getGroupContactsCount(result.getId()));
        return result;
    }

    @Override
    public List<Group> get() {
        // Only non-deleted groups are returned. Each group then costs one more COUNT query, so N
        // groups take N+1 queries.
        List<Group> groups = get(new GroupDeleted(false));
        for (Group group : groups) {
            group.setContactCount(getGroupContactsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(int offset, int limit, String orderBy, Specification specification) {
        // Paging, ordering and filtering are left to the base; only the counts are added.
        List<Group> groups = super.get(offset, limit, orderBy, specification);
        for (Group group : groups) {
            group.setContactCount(getGroupContactsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(Specification specification) {
        List<Group> groups = super.get(specification);
        for (Group group : groups) {
            group.setContactCount(getGroupContactsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(String order) {
        List<Group> groups = super.get(order);
        for (Group group : groups) {
            group.setContactCount(getGroupContactsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(String order, Specification specification) {
        List<Group> groups = super.get(order, specification);
        for (Group group : groups) {
            group.setContactCount(getGroupContactsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public Group getFirst(Specification specification) {
        // The base may find no row, so the count is only filled for a non-null group.
        Group group = super.getFirst(specification);
        if (group != null) {
            group.setContactCount(getGroupContactsCount(group.getId()));
        }
        return group;
    }

    /**
     * Maps each non-deleted group's _id to its google_id, which may be null; nameColumnIndex holds
     * the google_id column.
     */
    public LongSparseArray<String> getGoogleIdSparseArray() {
        LongSparseArray<String> googleIdArray = new LongSparseArray<>(0);

        Cursor groups = mDatabaseCompartment.query(Group.class)
                .withProjection("_id", "google_id")
                .withSelection("deleted=0")
                .getCursor();

        try {
            int idColumnIndex = groups.getColumnIndex("_id");
            int nameColumnIndex = groups.getColumnIndex("google_id");
            if (groups.moveToFirst()) {
                // The array is resized to the row count only when rows exist. With no rows the
                // empty array of capacity 0 is returned.
                googleIdArray = new LongSparseArray<>(groups.getCount());
                do {
                    googleIdArray.put(groups.getLong(idColumnIndex), groups.getString(nameColumnIndex));
                } while (groups.moveToNext());
            }
        } finally {
            groups.close();
        }

        return googleIdArray;
    }

    /**
     * Returns each group that holds any of the given contacts, once per group because the
     * membership subquery feeds an IN; contact counts are not filled here.
     */
    public List<Group> getGroupByContactId(final List<Long> contactIds) {
        String query = "SELECT * FROM " + quoteTable(Group.class.getSimpleName())+ " WHERE " + "_id IN (SELECT "
                + "id_group FROM " + quoteTable(GroupMembership.class.getSimpleName()) + " WHERE "
                + "id_contact IN (" + SQLiteRepository.getCommaSeparatedIdList(contactIds) + "))";
        Cursor c = mDatabase.rawQuery(query, null);
        try {
            return mCupboard.withCursor(c).list(Group.class);
        } finally {
            c.close();
        }
    }

    /**
     * Counts membership rows for groupId; a group without rows gives 0.
     */
    public int getGroupContactsCount(long groupId) {
        int count = 0;

        String query = "SELECT COUNT(*) FROM " + quoteTable(GroupMembership.class.getSimpleName())
                + " WHERE " + "id_group=" + String.valueOf(groupId);
        Cursor c = mDatabase.rawQuery(query, null);
        try {
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            c.close();
        }

        return count;
    }

    /**
     * Matches google_id as a substring with SQLite LIKE, over deleted rows too. For example "Work"
     * matches "CoWorkers", and % or _ inside name act as wildcards.
     */
    public boolean hasGroup(String name) {
        Cursor c = mDatabaseCompartment.query(Group.class)
                .withProjection("_id")
                .withSelection("google_id LIKE ?", "%" + name + "%")
                .getCursor();
        boolean contains = c.moveToFirst();
        c.close();
        return contains;
    }

    /**
     * After the base put returns a positive id, every other row whose position is at least the group's
     * position moves up by one, across the whole table.
     */
    @Override
    public synchronized long put(final Group group) {
        // Example: a group put at position 2 while others hold 0,1,2,3 moves the old 2 and 3 to 3
        // and 4, giving 0,1,new 2,3,4.
        long id = super.put(group);
        if (id > 0) {
            mDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) + " SET position = position+1 WHERE position >= " + group.getPosition() + " AND _id != " + id);
        }
        return id;
    }

    @Override
    public synchronized void put(List<Group> list) {
        if (list.size() > 0) {
            mDatabase.beginTransaction();
            try {
                for (Group g : list) {
                    put(g);
                }
                mDatabase.setTransactionSuccessful();
            } finally {
                mDatabase.endTransaction();
            }
        }
    }

    /**
     * Flags one row as found remotely, so deleteNotPresentRemotely leaves it alone.
     */
    public synchronized void setPresentRemotely(long id){
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("cloud_exist", 1);
        update(cv);
    }

    /**
     * Writes through the compartment directly rather than this class's update, and stamps
     * last_changed.
     */
    public synchronized int updateExpanded(long id, boolean expanded) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("expanded", expanded ? 1 : 0);
        values.put("last_changed", System.currentTimeMillis());
        return mDatabaseCompartment.update(mEntityClass, values);
    }

    /**
     * Changes only google_id and leaves last_changed as it was.
     */
    public synchronized int updateGoogleID(long id, String google_id) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("google_id", google_id);
        return update(values);
    }

    /**
     * Replaces the membership set by deleting every row for the group and inserting one per
     * contact id. Duplicate ids give duplicate rows, and each one is counted by
     * getGroupContactsCount.
     */
    public synchronized void updateMembership(final long groupId, final List<Long> contactIds) {
        mDatabaseCompartment.delete(GroupMembership.class, "id_group=" + groupId);
        List<GroupMembership> groupMemberships = new ArrayList<>(contactIds.size());
        for (Long contactId : contactIds) {
            groupMemberships.add(new GroupMembership(groupId, contactId));
        }
        mDatabaseCompartment.put(groupMemberships);
    }

    /**
     * A null parentId stores NULL in id_parent; positions are not touched.
     */
    public synchronized int updateParentId(long id, Long parentId) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("id_parent", parentId);
        return update(values);
    }

    /**
     * Sets position and parent directly, with no shift of other rows, so the caller keeps the
     * numbering consistent. last_changed is stamped only when changedTime is true.
     */
    public synchronized int updatePosition(long id, int position, long idParent, boolean changedTime) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("position", position);
        values.put("id_parent", idParent);
        if (changedTime) {
            values.put("last_changed", System.currentTimeMillis());
        }
        return mDatabaseCompartment.update(mEntityClass, values);
    }

}
