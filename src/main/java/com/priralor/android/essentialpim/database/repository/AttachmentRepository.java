/*
 * Attachment repository whose deletes also remove the AttachmentRef rows pointing at the deleted
 * attachments, then start ClearFileIntentService. It also keeps one snapshot table per module:
 * events, tasks, contacts, notes and passwords. makeXSnapshot copies the whole Attachment table
 * into that module's snapshot. getDeletedX later returns the rows that are in the snapshot but
 * gone from Attachment. A snapshot must therefore be taken before the changes whose removed
 * attachments the caller wants to find.
 */
package com.priralor.android.essentialpim.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.ContactAttachmentSnapshot;
import com.priralor.android.essentialpim.models.EventAttachmentSnapshot;
import com.priralor.android.essentialpim.models.NoteAttachmentSnapshot;
import com.priralor.android.essentialpim.models.PasswordAttachmentSnapshot;
import com.priralor.android.essentialpim.models.TaskAttachmentSnapshot;
import com.priralor.android.essentialpim.services.ClearFileIntentService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByAttachmentId;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class AttachmentRepository<T extends Attachment> extends SQLiteBaseObjectRepository<T> {
    public AttachmentRepository(Context context, Class<T> entityClass, SQLiteDatabase db, Cupboard cupboard) {
        super(context, entityClass, db, cupboard);
    }

    @Override
    public synchronized int delete(Specification specification) {
        // Ids are collected before anything is deleted, because after super.delete the
        // specification would no longer match the rows whose references must be removed.
        List<Long> attachmentIds = getId(specification);

        // Order per call is: references first, then the attachments, then one start of the cleanup
        // service.
        mDatabaseCompartment.delete(AttachmentRef.class, new AttachmentRefByAttachmentId(getCommaSeparatedIdList(attachmentIds)).getSelection());
        int rowsUpdated = super.delete(specification);

        ClearFileIntentService.start(mContext);

        return rowsUpdated;
    }

    @Override
    public synchronized int delete(T object) {
        // Removes references using the object's id, so the object must carry an id.
        mDatabaseCompartment.delete(AttachmentRef.class, new AttachmentRefByAttachmentId(object.getId().longValue()).getSelection());
        int rowsUpdated = super.delete(object);

        ClearFileIntentService.start(mContext);

        return rowsUpdated;
    }

    @Override
    public synchronized void delete(List<Long> objectIds) {
        mDatabaseCompartment.delete(AttachmentRef.class, new AttachmentRefByAttachmentId(getCommaSeparatedIdList(objectIds)).getSelection());
        super.delete(objectIds);

        ClearFileIntentService.start(mContext);
    }

    @Override
    public synchronized void deleteAll() {
        // Deletes from all five snapshot tables and from the reference table before removing the
        // attachments themselves.
        mDatabaseCompartment.delete(ContactAttachmentSnapshot.class, "");
        mDatabaseCompartment.delete(NoteAttachmentSnapshot.class, "");
        mDatabaseCompartment.delete(PasswordAttachmentSnapshot.class, "");
        mDatabaseCompartment.delete(EventAttachmentSnapshot.class, "");
        mDatabaseCompartment.delete(TaskAttachmentSnapshot.class, "");
        mDatabaseCompartment.delete(AttachmentRef.class, "");
        super.deleteAll();

        ClearFileIntentService.start(mContext);
    }

    /**
     * Deleting by id is not supported
     */
    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    public synchronized int updateGoogleId(long id, String googleId) {
        // The Google identifier is stored in the driveId column. _id goes into the same values
        // passed to update, and the method returns update's result.
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("driveId", googleId);
        return update(cv);
    }

    public synchronized void makeEventSnapshot() {
        // Calls deleteEventSnapshot first, then copies every Attachment row with INSERT ... SELECT
        // *. That statement matches columns by position, so the snapshot table needs the same
        // columns, in the same order, as Attachment.
        deleteEventSnapshot();
        DBEpimHelper.getInstance(mContext).getWritableDatabase().execSQL("INSERT INTO " + quoteTable(EventAttachmentSnapshot.class.getSimpleName()) +
                " SELECT * FROM " + quoteTable(Attachment.class.getSimpleName()));
    }

    public synchronized void makeTaskSnapshot() {
        // Same two steps as makeEventSnapshot, applied to the task snapshot table.
        deleteTaskSnapshot();
        DBEpimHelper.getInstance(mContext).getWritableDatabase().execSQL("INSERT INTO " + quoteTable(TaskAttachmentSnapshot.class.getSimpleName()) +
                " SELECT * FROM " + quoteTable(Attachment.class.getSimpleName()));
    }

    public synchronized void makeContactSnapshot() {
        deleteContactSnapshot();
        DBEpimHelper.getInstance(mContext).getWritableDatabase().execSQL("INSERT INTO " + quoteTable(ContactAttachmentSnapshot.class.getSimpleName()) +
                " SELECT * FROM " + quoteTable(Attachment.class.getSimpleName()));
    }

    public synchronized void makeNoteSnapshot() {
        deleteNoteSnapshot();
        DBEpimHelper.getInstance(mContext).getWritableDatabase().execSQL("INSERT INTO " + quoteTable(NoteAttachmentSnapshot.class.getSimpleName()) +
                " SELECT * FROM " + quoteTable(Attachment.class.getSimpleName()));
    }

    public synchronized void makePasswordSnapshot() {
        deletePasswordSnapshot();
        DBEpimHelper.getInstance(mContext).getWritableDatabase().execSQL("INSERT INTO " + quoteTable(PasswordAttachmentSnapshot.class.getSimpleName()) +
                " SELECT * FROM " + quoteTable(Attachment.class.getSimpleName()));
    }

    public synchronized void deleteEventSnapshot() {
        mDatabaseCompartment.delete(EventAttachmentSnapshot.class, "");
    }

    public synchronized void deleteTaskSnapshot() {
        mDatabaseCompartment.delete(TaskAttachmentSnapshot.class, "");
    }

    public synchronized void deleteContactSnapshot() {
        mDatabaseCompartment.delete(ContactAttachmentSnapshot.class, "");
    }

    public synchronized void deleteNoteSnapshot() {
        mDatabaseCompartment.delete(NoteAttachmentSnapshot.class, "");
    }

    public synchronized void deletePasswordSnapshot() {
        mDatabaseCompartment.delete(PasswordAttachmentSnapshot.class, "");
    }

    /**
     * Returns the attachments of the snapshot table that are no longer in the attachment table.
     */
    private List<Attachment> loadOrphanedAttachments(String snapshotTableName) {
        List<Attachment> result = new ArrayList<>();
        // The subquery keeps only snapshot rows whose _id no longer exists in Attachment. A row
        // whose id is still present is left out even if its other fields changed.
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + snapshotTableName +
                " WHERE _id NOT IN (SELECT _id FROM " + Attachment.class.getSimpleName() + ")", new String[0]);
        try {
            // An empty cursor gives an empty list. The column indexes are looked up once and
            // reused for every row.
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int globalIdIndex = cursor.getColumnIndex("global_id");
                int fileNameIndex = cursor.getColumnIndex("fileName");
                int filePathIndex = cursor.getColumnIndex("filePath");
                int lastChangedIndex = cursor.getColumnIndex("lastChanged");
                int googleIdIndex = cursor.getColumnIndex("driveId");
                int cloudFilenameIndex = cursor.getColumnIndex("cloud_filename");
                int cloudEtagIndex = cursor.getColumnIndex("cloud_etag");
                int cloudUidIndex = cursor.getColumnIndex("cloud_uid");
                // cloud_exist holds an integer; any value above zero becomes true.
                int cloudExistIndex = cursor.getColumnIndex("cloud_exist");
                do {
                    Attachment attachment = new Attachment(cursor.getLong(idIndex),
                            cursor.getLong(globalIdIndex),
                            cursor.getString(fileNameIndex),
                            cursor.getString(filePathIndex),
                            cursor.getLong(lastChangedIndex),
                            cursor.getString(googleIdIndex),
                            cursor.getString(cloudFilenameIndex),
                            cursor.getString(cloudEtagIndex),
                            cursor.getString(cloudUidIndex),
                            cursor.getInt(cloudExistIndex) > 0);
                    result.add(attachment);
                } while (cursor.moveToNext());
            }
            return result;
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
    }

    public List<Attachment> getDeletedEvent() {
        // Attachments that were present at the last makeEventSnapshot and have been removed since.
        return loadOrphanedAttachments(EventAttachmentSnapshot.class.getSimpleName());
    }

    public List<Attachment> getDeletedTask() {
        // Same comparison, made against the task snapshot.
        return loadOrphanedAttachments(TaskAttachmentSnapshot.class.getSimpleName());
    }

    public List<Attachment> getDeletedContact() {
        return loadOrphanedAttachments(ContactAttachmentSnapshot.class.getSimpleName());
    }

    public List<Attachment> getDeletedNote() {
        return loadOrphanedAttachments(NoteAttachmentSnapshot.class.getSimpleName());
    }

    public List<Attachment> getDeletedPassword() {
        return loadOrphanedAttachments(PasswordAttachmentSnapshot.class.getSimpleName());
    }
}
