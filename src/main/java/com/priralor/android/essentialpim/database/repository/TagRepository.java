/*
 * Keeps tags and their TagRef links, where a link ties a tag id to an object id within a module
 * id, consistent with each other. Saving a tag first looks for a tag with the same value and
 * returns its id, so values are not duplicated through this class. Deleting a tag removes its
 * links first, and an object's links are replaced as a whole. Most write methods are synchronized
 * on the repository; the query methods are not.
 */
package com.priralor.android.essentialpim.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.calendar.database.DBCalendarHelper;
import com.priralor.android.essentialpim.EPIMBaseObject;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.essentialpim.models.Tag;
import com.priralor.android.essentialpim.models.TagRef;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class TagRepository extends SQLiteBaseObjectRepository<Tag> {

    private SQLiteBaseObjectRepository<TagRef> tagRefRepository;

    public TagRepository(Context context, SQLiteDatabase db, Cupboard cupboard){
        super(context, Tag.class, db, cupboard);
        tagRefRepository = new SQLiteBaseObjectRepository<>(context, TagRef.class, db, cupboard);
    }

    /**
     * Links that point at the tag are removed before the tag itself, so no TagRef row is left
     * holding the deleted id.
     */
    @Override
    public synchronized int delete(Tag item) {
        mDatabase.execSQL(" DELETE FROM " + quoteTable(TagRef.class.getSimpleName())
                +" WHERE tagId = " + item.getId());
        return super.delete(item);
    }

    @Override
    public synchronized int delete(long item) {
        mDatabase.execSQL(" DELETE FROM " + quoteTable(TagRef.class.getSimpleName())
                +" WHERE tagId = " + item);
        return super.delete(item);
    }

    /**
     * Clears the link table before the tag table, in the same order as the single-item deletes.
     */
    @Override
    public synchronized void deleteAll() {
        mDatabase.delete(TagRef.class.getSimpleName(), "", new String[0]);
        super.deleteAll();
    }

    /**
     * Removes tags that no TagRef row references, such as those left behind by the per-module link
     * deletes; links are not touched.
     */
    public synchronized void deleteUnused() {
        mDatabase.execSQL("DELETE FROM " + quoteTable(Tag.class.getSimpleName())
                + " WHERE _id"
                + " NOT IN (SELECT tagId FROM " + quoteTable(TagRef.class.getSimpleName())+ ")");
    }

    /**
     * Returns the tags linked to one object in one module through a subquery on TagRef. The list
     * is read in full before the finally block closes the cursor.
     */
    public List<Tag> getTagByRefObjectId(long objectId, int moduleId){
        Cursor workCursor = null;
        try {
            workCursor = mDatabase.rawQuery(" SELECT * FROM " + quoteTable(Tag.class.getSimpleName())
                    + " WHERE _id"
                    + " IN (SELECT tagId FROM " + quoteTable(TagRef.class.getSimpleName())+"" +
                    "     WHERE objectId ="+objectId+"" +
                    "     AND moduleId = "+moduleId+")", null);
            return mCupboard.withCursor(workCursor).list(Tag.class);
        } finally {
            if (null != workCursor && !workCursor.isClosed()) workCursor.close();
        }
    }

    /**
     * Returns an open cursor that the caller must close. It holds up to 10 tags whose value
     * contains query anywhere, ordered by lastChanged ascending; for example, "work" matches both
     * "work" and "homework". A % or _ inside query acts as a LIKE wildcard.
     */
    public Cursor findTag(String query){
        return mDatabaseCompartment.query(mEntityClass).withSelection("value LIKE ?", "%"+query+"%").orderBy("lastChanged").limit(10).getCursor();
    }

    /**
     * Counts the TagRef rows for the tag, then adds one less than the number of matching tasks
     * from DBCalendarHelper. For example, 3 links and 2 tasks give 3 + 1 = 4, while 0 tasks add
     * nothing. Any exception, including one from the task search, makes the result 0.
     */
    public int getRefCount(Tag item) {
        try {
            int result = 0;

            Cursor cursor = mDatabase.rawQuery(
                    "SELECT COUNT(*) FROM " + quoteTable(TagRef.class.getSimpleName())
                            + " WHERE tagId = " + item.getId(), null);
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                int taskCount = DBCalendarHelper.getInstance(mContext).searchCountTasks(item.getValue(), false, true, false, false, false, false, true);
                result += taskCount > 0 ? taskCount - 1 : 0;
            } finally {
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A tag whose value is already stored is not inserted again; the id of the existing row is
     * returned instead.
     */
    @Override
    public synchronized long put(Tag item) {
        Tag core = mDatabaseCompartment.query(mEntityClass).withSelection("value = ?", item.getValue()).limit(1).get();
        if (core != null){
            return core.getId();
        }
        return super.put(item);
    }

    /**
     * Sends each item through the single-item put so that the value lookup applies to every
     * element.
     */
    @Override
    public synchronized void put(List<Tag> items) {
        for (Tag item : items) {
            put(item);
        }
    }

    /**
     * Replaces an object's links: every link for its id and module is deleted, then tagRefs are
     * inserted, with both steps under the same lock.
     */
    public synchronized void updateObjectRef(EPIMBaseObject baseObject, int moduleId, List<TagRef> tagRefs){
        deleteObjectRef(baseObject, moduleId);
        mDatabaseCompartment.put(tagRefs);
    }

    public synchronized void deleteObjectRef(EPIMBaseObject baseObject, int moduleId){
        deleteObjectRef(baseObject.getId(), moduleId);
    }

    public synchronized void deleteObjectRef(long id, int moduleId){
        mDatabase.delete(TagRef.class.getSimpleName(), "objectId="+id+" AND moduleId="+moduleId,  new String[0]);
    }

    /**
     * The per-module deletes below remove links only, by fixed moduleId values; run deleteUnused
     * afterwards to drop tags left without links.
     */
    public synchronized void deleteAllContactsRef() {
        mDatabase.delete(TagRef.class.getSimpleName(), "moduleId=3", new String[0]);
    }

    public synchronized void deleteAllNotesRef() {
        mDatabase.delete(TagRef.class.getSimpleName(), "moduleId=2", new String[0]);
    }

    public synchronized void deleteAllToDoRef() {
        mDatabase.delete(TagRef.class.getSimpleName(), "moduleId=1", new String[0]);
    }

    public synchronized void deleteAllCalendarRef() {
        mDatabase.delete(TagRef.class.getSimpleName(), "moduleId=0", new String[0]);
    }

    public synchronized void deleteAllPasswordsRef() {
        mDatabase.delete(TagRef.class.getSimpleName(), "moduleId=4", new String[0]);
    }

    /**
     * Deletes and updates based on a Specification are rejected with
     * UnsupportedOperationException.
     */
    @Override
    public synchronized int delete(Specification specification) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int deleteSilent(Specification specification) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int update(ContentValues contentValues) {
        return super.update(contentValues);
    }

    @Override
    public synchronized int update(ContentValues contentValues, Specification specification) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Tag item){
        return super.update(item);
    }

    /**
     * Returns the distinct object ids in module entityId that are linked to a tag whose value
     * equals value exactly, at most 250 of them. The list is empty when nothing matches.
     */
    public List<Long> getTagReferenceIdList(int entityId, String value) {
        List<Long> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(" SELECT DISTINCT t1.objectId FROM "
                    + quoteTable(TagRef.class.getSimpleName()) + " t1 "
                    + " INNER JOIN " + quoteTable(Tag.class.getSimpleName()) + " t2 ON"
                    + " t1.tagId = t2._id"
                    + " WHERE t2.value = ? AND t1.moduleId = " + entityId + " LIMIT 250", new String[]{value});
            if(cursor.moveToFirst()) {
                do {
                    result.add(cursor.getLong(0));
                } while(cursor.moveToNext());
            }
        } finally {
            if(cursor != null) cursor.close();
        }
        return result;
    }
}
