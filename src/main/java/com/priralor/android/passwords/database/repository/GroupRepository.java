/*
 * Stores password groups and keeps three kinds of bookkeeping in step with every change: a
 * position column that is shifted on insert and delete, membership rows linking groups to
 * passwords, and a table of removed groups' global ids. Deleting a group first removes its child
 * groups recursively, then closes the position gap, drops memberships and records the global id
 * before the row itself is removed. Every read path attaches to each group its password count,
 * taken from the membership table. Methods that write hold the repository lock through
 * synchronized.
 */
package com.priralor.android.passwords.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.passwords.database.columns.DBGroupColumns;
import com.priralor.android.passwords.models.DeletedGroup;
import com.priralor.android.passwords.models.Group;
import com.priralor.android.passwords.models.GroupMembership;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class GroupRepository extends SQLiteBaseObjectRepository<Group> {

    public GroupRepository(Context context, SQLiteDatabase db, Cupboard cupboard) {
        super(context, Group.class, db, cupboard);
    }

    /**
     * Delegates to delete(long), so the object's id must be set.
     */
    @Override
    public synchronized int delete(Group object) {
        return delete(object.getId());
    }

    @Override
    public synchronized int delete(long id) {
        // Children are found through their parent id and deleted depth-first by recursing into
        // this method, so grandchildren go before children and each one also compacts positions
        // and records its global id.
        Cursor cursor = mDatabaseCompartment.query(Group.class)
                .withProjection(DBGroupColumns._ID)
                .withSelection(DBGroupColumns.ID_PARENT + "=" + id)
                .getCursor();

        try {
            if (cursor.moveToFirst()) {
                do {
                    delete(cursor.getLong(cursor.getColumnIndex(DBGroupColumns._ID)));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // Reads the position before the row is gone, because the shift below needs it.
        cursor = mDatabaseCompartment.query(Group.class)
                .withProjection(DBGroupColumns.POSITION)
                .withSelection(DBGroupColumns._ID + "=" + id)
                .getCursor();
        try {
            if (cursor.moveToFirst()) {
                // Closes the gap across the whole table, not only among siblings: deleting the
                // group at position 2 turns positions 3 and 4 into 2 and 3.
                mDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) +
                        " SET " + DBGroupColumns.POSITION + " = " + DBGroupColumns.POSITION + "-1"
                        + " WHERE " + DBGroupColumns.POSITION + ">" + cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }

        mDatabaseCompartment.delete(GroupMembership.class, DBGroupColumns.Membership.ID_GROUP + "=" + id);

        // The global id is copied by selecting from the group row, so this must run before
        // super.delete removes that row.
        mDatabase.execSQL("INSERT INTO " + DeletedGroup.class.getSimpleName() +
                " (" + DBGroupColumns.GLOBAL_ID + ")" +
                " SELECT " + DBGroupColumns.GLOBAL_ID + " FROM " + quoteTable(Group.class.getSimpleName()) +
                " WHERE " + DBGroupColumns._ID + "=" + id);
        return super.delete(id);
    }

    @Override
    public synchronized void deleteAll() {
        // Membership rows are removed with an empty selection before the groups go.
        mDatabaseCompartment.delete(GroupMembership.class, "");

        // Copies every group's global id into the deleted table while the group rows still exist.
        mDatabase.execSQL("INSERT INTO " + DeletedGroup.class.getSimpleName() +
                " (" + DBGroupColumns.GLOBAL_ID + ")" +
                " SELECT " + DBGroupColumns.GLOBAL_ID + " FROM " + quoteTable(Group.class.getSimpleName()));

        super.deleteAll();
    }

    @Override
    public List<Group> get() {
        // Each group costs one extra COUNT query, so a list of n groups runs n + 1 queries.
        List<Group> groups = super.get();
        for (Group group : groups) {
            group.setPasswordCount(getGroupPasswordsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(int offset, int limit, String orderBy, Specification specification) {
        List<Group> groups = super.get(offset, limit, orderBy, specification);
        for (Group group : groups) {
            group.setPasswordCount(getGroupPasswordsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(String sort) {
        List<Group> groups = super.get(sort);
        for (Group group : groups) {
            group.setPasswordCount(getGroupPasswordsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(Specification specification) {
        List<Group> groups = super.get(specification);
        for (Group group : groups) {
            group.setPasswordCount(getGroupPasswordsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public List<Group> get(String sort, Specification specification) {
        List<Group> groups = super.get(sort, specification);
        for (Group group : groups) {
            group.setPasswordCount(getGroupPasswordsCount(group.getId()));
        }
        return groups;
    }

    @Override
    public Group get(long id) {
        Group group = super.get(id);
        group.setPasswordCount(getGroupPasswordsCount(group.getId()));
        return group;
    }

    @Override
    public Group getFirst(Specification specification) {
        Group group = super.getFirst(specification);
        group.setPasswordCount(getGroupPasswordsCount(group.getId()));
        return group;
    }

    /**
     * Only after a successful insert of a new group (positive id), every other group whose position
     * is at or above the object's position is incremented by one.
     */
    @Override
    public synchronized long put(Group object) {
        Long previousId = object.getId();
        boolean isNew = previousId == null || mDatabaseCompartment.get(Group.class, previousId) == null;
        long id = super.put(object);
        if (isNew && id > 0) {
            mDatabase.execSQL("UPDATE " + quoteTable(Group.class.getSimpleName()) +
                    " SET " + DBGroupColumns.POSITION + " = " + DBGroupColumns.POSITION + "+1 " +
                    "WHERE " + DBGroupColumns.POSITION + " >= " + object.getPosition() +
                    " AND " + DBGroupColumns._ID + " != ?", new Object[]{id});
        }

        return id;
    }

    /**
     * Runs every put in one transaction, so a failure rolls back the whole batch; each put still
     * does its own position shift, so list order matters when positions collide.
     */
    @Override
    public synchronized void put(List<Group> objects) {
        // An empty list opens no transaction.
        if (objects.size() > 0) {
            mDatabase.beginTransaction();
            try {
                for (Group group : objects) {
                    put(group);
                }

                mDatabase.setTransactionSuccessful();
            } finally {
                mDatabase.endTransaction();
            }
        }
    }

    /**
     * Returns the global ids of groups removed by delete or deleteAll, one entry per recorded row.
     */
    public List<Long> getDeletedGlobalId() {
        List<Long> deletedGroupsId = new ArrayList<>();
        Cursor cursor = mDatabaseCompartment.query(DeletedGroup.class)
                .withProjection(DBGroupColumns.GLOBAL_ID)
                .getCursor();

        try {
            if (cursor.moveToFirst()) {
                do {
                    deletedGroupsId.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return deletedGroupsId;
    }

    /**
     * Passing a null where clause removes every row of the deleted-groups table.
     */
    public synchronized void clearDeletedGroup() {
        mDatabase.delete(DeletedGroup.class.getSimpleName(), null, null);
    }

    /**
     * COUNT always yields one row; the fallback of 0 is only reached if the cursor has none.
     */
    public int getGroupPasswordsCount(long groupId){
        Cursor cursor = mDatabase.rawQuery(
                "SELECT COUNT(*) FROM "
                        + quoteTable(GroupMembership.class.getSimpleName())
                        + " WHERE " + DBGroupColumns.Membership.ID_GROUP + "=" + String.valueOf(groupId), null);

        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }

        } finally {
            cursor.close();
        }

        return 0;
    }

    /**
     * The list is sized to the row count up front; an id with no memberships gives an empty list.
     */
    public ArrayList<Long> getPasswordsId(long groupID) {
        Cursor cursor = mDatabaseCompartment.query(GroupMembership.class)
                .withProjection(DBGroupColumns.Membership.ID_PASSWORD)
                .withSelection(DBGroupColumns.Membership.ID_GROUP + "=" + String.valueOf(groupID))
                .getCursor();
        ArrayList<Long> passwordsId = new ArrayList<>(cursor.getCount());

        try {
            if (cursor.moveToFirst()) {
                int indID = cursor.getColumnIndex(DBGroupColumns.Membership.ID_PASSWORD);
                do {
                    passwordsId.add(cursor.getLong(indID));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return passwordsId;
    }

    /**
     * The row is found through the _id carried in the values; the expanded flag is stored as 1 or
     * 0 and the change time is stamped.
     */
    public synchronized int updateExpanded(long id, boolean isExpanded) {
        ContentValues values = new ContentValues();
        values.put(DBGroupColumns._ID, id);
        values.put(DBGroupColumns.EXPANDED, isExpanded ? 1 : 0);
        values.put(DBGroupColumns.LAST_CHANGED, System.currentTimeMillis());
        return mDatabaseCompartment.update(mEntityClass, values);
    }

    /**
     * Moves one group to a new position and parent and stamps the change time; unlike put and
     * delete, it does not shift other groups' positions, so the caller must keep positions
     * consistent.
     */
    public synchronized int updatePosition(long id, int position, long parentId) {
        ContentValues values = new ContentValues();
        values.put(DBGroupColumns._ID, id);
        values.put(DBGroupColumns.POSITION, position);
        values.put(DBGroupColumns.ID_PARENT, parentId);
        values.put(DBGroupColumns.LAST_CHANGED, System.currentTimeMillis());
        return mDatabaseCompartment.update(mEntityClass, values);
    }

    /**
     * Replaces the group's whole membership set: old rows are removed first, and an empty list
     * leaves the group with no passwords.
     */
    public synchronized void updateMembership(long groupID, List<Long> passwordsID) {

        mDatabaseCompartment.delete(GroupMembership.class, DBGroupColumns.Membership.ID_GROUP +
                "=" + String.valueOf(groupID));

        ArrayList<GroupMembership> newMemberships = new ArrayList<>(passwordsID.size());
        for (Long passwordID : passwordsID) {
            newMemberships.add(new GroupMembership(groupID, passwordID));
        }

        mDatabaseCompartment.put(newMemberships);
    }

    /**
     * Returns -1 for a null or empty name, the id of the first group whose name matches exactly,
     * or else the id of a newly inserted group; the insert goes through put, so existing positions
     * are shifted.
     */
    public synchronized long importGroup(String name) {
        if ((name == null) || name.equals("")) {
            return -1;
        }

        long result;
        List<Group> groups = mDatabaseCompartment.query(Group.class).withSelection(DBGroupColumns.NAME + "=?", name).list();

        if (groups.size() > 0) {
            result = groups.get(0).getId();
        } else {
            result = put(new Group(null, null, name, 0L, 0L, true, 0));
        }

        return result;
    }
}
