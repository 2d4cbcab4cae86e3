/*
 * Stores notes in SQLite through Cupboard and keeps the data that hangs off them consistent.
 * Deleting a note through delete(Note, boolean, boolean) removes its attachment refs and
 * attachments, its sheets and their media, and optionally its child notes. It then closes the gap
 * in positions within the note's tree, queues cloud files for removal and, when asked, records
 * drive ids in the trash table. Inserting a new note opens a gap instead by shifting later
 * positions up. Attachment, tag and cloud-file data are reached through repositories of the shared
 * EPIM database.
 */
package com.priralor.android.notes.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.SQLiteRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.essentialpim.database.DBEpimHelper;
import com.priralor.android.essentialpim.database.repository.AttachmentRepository;
import com.priralor.android.essentialpim.database.repository.TagRepository;
import com.priralor.android.essentialpim.models.Attachment;
import com.priralor.android.essentialpim.models.AttachmentRef;
import com.priralor.android.essentialpim.models.DeletedCloudFile;
import com.priralor.android.essentialpim.models.TagRef;
import com.priralor.android.essentialpim.services.ClearFileIntentService;
import com.priralor.android.essentialpim.specifications.AttachmentRefByObjectGlobalId;
import com.priralor.android.notes.database.columns.DBNoteColumns;
import com.priralor.android.notes.database.columns.DBSheetColumns;
import com.priralor.android.notes.database.columns.DBTrashColumns;
import com.priralor.android.notes.models.Media;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Trash;
import com.priralor.android.notes.specifications.NoteByParentId;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class NoteRepository extends SQLiteBaseObjectRepository<Note> {
    /**
     * These helper repositories are field initializers, so they run after the superclass
     * constructor and see mContext as that constructor leaves it.
     */
    TagRepository tagRepository = DBEpimHelper.getInstance(mContext).getTagRepository();
    AttachmentRepository attachmentRepository = DBEpimHelper.getInstance(mContext).getAttachmentRepository();
    SQLiteBaseObjectRepository<AttachmentRef> attachmentRefRepository = DBEpimHelper.getInstance(mContext).getAttachmentRefRepository();
    SQLiteRepository<DeletedCloudFile> deletedCloudFileRepository = DBEpimHelper.getInstance(mContext).getDeletedCloudFileRepository();

    public NoteRepository(Context context, SQLiteDatabase database, Cupboard cupboard) {
        super(context, Note.class, database, cupboard);
    }

    /**
     * The attachment cleanup reads the global ids of the note rows, so it runs before
     * super.deleteAll(); tag refs for notes are cleared last.
     */
    @Override
    public synchronized void deleteAll() {
        //first clear attachments and attachmentRefs
        Cursor cursor = mDatabaseCompartment.query(mEntityClass)
                .withProjection("global_id")
                .getCursor();

        try {
            // With no notes, the whole attachment step, including the file-cleanup service, is
            // skipped.
            if (cursor.moveToFirst()) {
                List<Long> listId = new ArrayList<Long>(cursor.getCount());
                int columnGlobalId = cursor.getColumnIndex("global_id");
                do {
                    //add globalId into list
                    listId.add(cursor.getLong(columnGlobalId));
                } while (cursor.moveToNext());

                SQLiteDatabase db = DBEpimHelper.getInstance(mContext).getWritableDatabase();
                // Note rows live in the notes database, so the refs in the EPIM database are
                // deleted by their ids, 500 at a time.
                for (int from = 0; from < listId.size(); from += 500) {
                    // With 1,200 ids, the loop covers 0 to 500, 500 to 1000 and 1000 to 1200;
                    // Math.min keeps the last batch inside the list.
                    db.execSQL("DELETE FROM "
                            + quoteTable(AttachmentRef.class.getSimpleName())
                            + " WHERE " + "objectGlobalId"
                            + " IN ("
                            + SQLiteRepository.getCommaSeparatedIdList(listId.subList(from, Math.min(from + 500, listId.size())))
                            + ")");
                }
                // This removes every attachment that no ref points at any more, whatever object it
                // belonged to, not only attachments of notes.
                db.execSQL("DELETE FROM "
                        + quoteTable(Attachment.class.getSimpleName())
                        + " WHERE " + "_id"
                        + " NOT IN (SELECT attachmentId FROM " + quoteTable(AttachmentRef.class.getSimpleName()) + ")");
                //clear unreferenced files
                ClearFileIntentService.start(mContext);
            }
        } finally {
            cursor.close();
        }

        super.deleteAll();
        tagRepository.deleteAllNotesRef();
    }

    /**
     * The generic delete overloads all throw, so callers must remove a note through delete(Note,
     * boolean, boolean), which does the sheet, attachment, position and trash cleanup.
     */
    @Override
    public synchronized void delete(List<Long> listIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int deleteSilent(Specification specification) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(Specification specification) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(Note note) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes one note and what hangs off it in this order: attachments, sheets with their media,
     * children if asked, then the position shift, the note's trash entry, its tag refs and the row
     * itself. The result comes from super.delete. It is -1 as soon as a child delete returns a
     * negative value, and in that case the remaining steps for this note are skipped. Recursive
     * calls re-enter this monitor, which Java allows.
     */
    public int delete(Note note, boolean deleteChildren, boolean addToTrash) {
        synchronized (this) {
            //delete attachment refs
            List<AttachmentRef> attachmentRefs = attachmentRefRepository.get(new AttachmentRefByObjectGlobalId(note.getGlobalId()));
            List<Attachment> attachments;
            // When the note has no attachment refs, all attachment and attachment-trash handling
            // is skipped.
            if (attachmentRefs.size() > 0) {
                ArrayList<Long> ids = new ArrayList<>();
                attachments = attachmentRepository.get();
                for(AttachmentRef ar:attachmentRefs){
                    ids.add(ar.getAttachmentId());
                    // Each attachment's global id is queued as a cloud file to remove, whether or
                    // not the note itself has a drive id.
                    deletedCloudFileRepository.put(new DeletedCloudFile(null, null, null, String.valueOf(ar.getAttachmentGlobalId()), DeletedCloudFile.CLOUD_OBJECT_TYPE_NOTE_ATTACH));
                }
                // The attachments are read before the next line deletes them, so their drive ids
                // are still available for the trash step below.
                attachments = attachmentRepository.get(ids);
                attachmentRepository.delete(ids);

                attachmentRefRepository.delete(new AttachmentRefByObjectGlobalId(note.getGlobalId()));

                // Attachment drive ids go to the trash only when the note also has a non-empty
                // drive id.
                if (addToTrash && note.getDriveId() != null && !note.getDriveId().equals("")) {
                    for (Attachment attachment : attachments) {
                        if (attachment.getDriveId() != null && attachment.getDriveId().length() > 0) {
                            try {
                                Trash trash = new Trash(null
                                        , attachment.getDriveId()
                                        , System.currentTimeMillis());
                                mDatabaseCompartment.put(trash);
                            } catch (SQLiteConstraintException e) {
                                //drive_id not unique, so just update deleted
                                ContentValues values = new ContentValues();
                                values.put(DBTrashColumns.DELETED, System.currentTimeMillis());
                                // The fallback matches by drive id through a bound argument and
                                // changes only the deleted time.
                                mDatabaseCompartment.update(Trash.class, values, DBTrashColumns.DRIVE_ID + "=?", attachment.getDriveId());
                            }
                        }
                    }
                }
            }
            //clear media
            String selection = DBSheetColumns.NOTE_ID + "=" + Long.toString(note.getId());
            // The cursor reads each sheet's ids before the sheets are deleted further down,
            // because both the queued cloud file and the media delete need them.
            Cursor cursor = mDatabase.query(Sheet.class.getSimpleName(),
                    new String[]{"_id", "global_id"},
                    selection, null, null, null, null);
            try {
                if(cursor.moveToFirst()) {
                    int columnId = cursor.getColumnIndex("_id");
                    int columnGlobalId = cursor.getColumnIndex("global_id");
                    do {
                        long id = cursor.getLong(columnId);
                        long globalId = cursor.getLong(columnGlobalId);

                        //add into ToDelete table
                        DeletedCloudFile deletedCloudFile = new DeletedCloudFile(null, globalId + ".html", null, String.valueOf(globalId), DeletedCloudFile.CLOUD_OBJECT_TYPE_NOTE);
                        // Each sheet is queued as a cloud file named after its global id plus
                        // .html, e.g. 42.html for global id 42.
                        deletedCloudFileRepository.put(deletedCloudFile);
                        // Media rows are matched by sheetId, so a sheet's media are removed before
                        // the sheet row.
                        mDatabaseCompartment.delete(Media.class, "sheetId" + "=" + id);
                    } while(cursor.moveToNext());
                }

            } catch (Exception e) {
                // Failures are logged and rethrown, and the finally block still closes the cursor.
                e.printStackTrace();
                throw e;
            } finally {
                cursor.close();
            }
            //delete sheets
            mDatabaseCompartment.delete(Sheet.class, DBSheetColumns.NOTE_ID + "=" + Long.toString(note.getId()));

            //delete children
            if (deleteChildren) {
                // Children are found by parent id and removed recursively with the same addToTrash
                // flag, so the whole subtree goes.
                List<Note> notes = get(new NoteByParentId(note.getId()));
                for (Note child: notes) {
                    if (delete(child, true, addToTrash) < 0) {
                        return -1;
                    }
                }
            }

            //update position
            mDatabase.execSQL("UPDATE " + Note.class.getSimpleName()
                    + " SET " + DBNoteColumns.POSITION + " = "
                    + DBNoteColumns.POSITION + "-1"
                    + " WHERE " + DBNoteColumns.POSITION + ">" + note.getPosition()
                    + " AND " + DBNoteColumns.TREE_ID + " = " + note.getTreeId());

            // The note's own drive id is trashed with the same insert-or-update fallback used for
            // attachments.
            if (addToTrash && note.getDriveId() != null && !note.getDriveId().equals("")) {
                try {
                    Trash trash = new Trash(null
                            , note.getDriveId()
                            , System.currentTimeMillis());
                    mDatabaseCompartment.put(trash);
                } catch (SQLiteConstraintException e) {
                    //drive_id not unique, so just update deleted
                    ContentValues values = new ContentValues();
                    values.put(DBTrashColumns.DELETED, System.currentTimeMillis());
                    mDatabaseCompartment.update(Trash.class, values, DBTrashColumns.DRIVE_ID + "=?", note.getDriveId());
                }
            }

            // Tag refs are removed by the note's local id, unlike attachment refs, which go by
            // global id.
            tagRepository.deleteObjectRef(note.getId(), TagRef.NOTES);
            return super.delete(note);
        }
    }

    /**
     * Maps a sort code to an ORDER BY clause. 1 and -1 sort by title ignoring case, 2 and -2 by
     * update time and 3 and -3 by creation time, with negative codes descending. 4 sorts by
     * position, then newest id first.
     */
    private String sortClause(int sortType) {
        String sortClause;

        switch (sortType) {
            case -1:
                sortClause = "UPPER(title) DESC";
                break;
            // Any other code, such as 0 or 5, falls through from default into case 1 and sorts by
            // title ascending.
            default:
            case 1:
                sortClause = "UPPER(title) ASC";
                break;
            case -2:
                sortClause = DBNoteColumns.UPDATED + " DESC";
                break;
            case 2:
                sortClause = DBNoteColumns.UPDATED + " ASC";
                break;
            case -3:
                sortClause = DBNoteColumns.CREATION + " DESC";
                break;
            case 3:
                sortClause = DBNoteColumns.CREATION + " ASC";
                break;
            case 4:
                sortClause = DBNoteColumns.POSITION + " ASC, " + "_id" + " DESC";
                break;
        }


        return sortClause;
    }

    @Override
    public synchronized long put(Note note) {
        // The id is read before saving, so a null here marks a note that arrived without an id,
        // the one case that shifts positions.
        Long previousId = note.getId();
        long id = super.put(note);

        // After a successful insert, other notes in the same tree at or after this position move
        // up by one, e.g. inserting at 2 turns 2 and 3 into 3 and 4. The row just written is
        // excluded, and re-saving an existing note shifts nothing.
        if (id > 0 && previousId == null) { //update position
            mDatabase.execSQL("UPDATE " + Note.class.getSimpleName()
                    + " SET " + DBNoteColumns.POSITION + " = "
                    + DBNoteColumns.POSITION + "+1"
                    + " WHERE " + DBNoteColumns.POSITION + " >= " + note.getPosition()
                    + " AND " + DBNoteColumns.TREE_ID + " = " + note.getTreeId()
                    + " AND " + "_id" + " <> " + id);
        }

        return id;
    }

    @Override
    public synchronized void put(List<Note> entities) {
        throw new UnsupportedOperationException();
    }

    /**
     * The row id travels inside values, and the update time is bumped along with the flag, which
     * is stored as 1 or 0.
     */
    public synchronized int updateExpanded(long noteId, boolean isExpanded) {
        ContentValues values = new ContentValues();
        values.put("_id", noteId);
        values.put(DBNoteColumns.EXPANDED, (isExpanded ? 1 : 0));
        values.put(DBNoteColumns.UPDATED, System.currentTimeMillis());

        return update(values);
    }

    /**
     * Unlike the other update helpers, the values here carry no _id, only a null drive id.
     */
    public synchronized void clearGoogleId() {
        ContentValues values = new ContentValues();
        values.put(DBNoteColumns.DRIVE_ID, (String) null);

        update(values);
    }

    /**
     * Sets only the current sheet id; the update time is left as it is.
     */
    public synchronized int updateCurrentSheet(Note note, long newCurrentSheetId) {
        ContentValues values = new ContentValues();
        values.put("_id", note.getId());
        values.put(DBNoteColumns.CUR_SHEET, newCurrentSheetId);

        return update(values);
    }

    /**
     * Writes this row's position and parent only; unlike put and delete, it shifts no other note.
     */
    public synchronized int updatePosition(long noteId, int position, long parentId) {
        ContentValues values = new ContentValues();
        values.put("_id", noteId);
        values.put(DBNoteColumns.POSITION, position);
        values.put(DBNoteColumns.PARENT_ID, parentId);
        values.put(DBNoteColumns.UPDATED, System.currentTimeMillis());

        return update(values);
    }

    /**
     * Stores the drive id for one note without touching its update time.
     */
    public synchronized int updateGoogleId(long id, String driveId) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put(DBNoteColumns.DRIVE_ID, driveId);

        return update(values);
    }

    /**
     * Returns every note from all trees, ordered by title ignoring case.
     */
    @Override
    public List<Note> get() {
        return mDatabaseCompartment.query(mEntityClass).orderBy("UPPER(title) ASC").list();
    }

    /**
     * A tree id of 0 or less drops the filter and returns notes of all trees; both branches sort
     * through sortClause.
     */
    public List<Note> getByTreeId(long treeId, int sortType) {
        if (treeId > 0) {
            String selection = DBNoteColumns.TREE_ID + "=" + Long.toString(treeId);
            return mDatabaseCompartment.query(Note.class)
                                    .withSelection(selection)
                                    .orderBy(sortClause(sortType))
                                    .list();
        } else {
            return mDatabaseCompartment.query(Note.class)
                    .orderBy(sortClause(sortType))
                    .list();
        }
    }

    /**
     * Counts only direct children, by parent id; grandchildren are not included.
     */
    public int getChildrenCount(Note note) {
        String rawQuery = "SELECT COUNT(*) FROM " + quoteTable(Note.class.getSimpleName())
                + " WHERE " + DBNoteColumns.PARENT_ID + "=" + Long.toString(note.getId());

        Cursor cursor = mDatabase.rawQuery(rawQuery, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the flag for every note of the tree in one statement and leaves update times unchanged;
     * collapseAll below does the same with 0.
     */
    public void expandAll(long treeId) {
        mDatabase.execSQL("UPDATE " + quoteTable(Note.class.getSimpleName())
                + " SET " + DBNoteColumns.EXPANDED + "=1 "
                + " WHERE " + DBNoteColumns.TREE_ID + "=" + String.valueOf(treeId));
    }

    public void collapseAll(long treeId) {
        String query = "UPDATE " + quoteTable(Note.class.getSimpleName())
                + " SET " + DBNoteColumns.EXPANDED + "=0 "
                + " WHERE " + DBNoteColumns.TREE_ID + "=" + String.valueOf(treeId);
        mDatabase.execSQL(query);
    }

    /**
     * abs(x - 1) toggles the widget flag in SQL: 0 becomes 1 and 1 becomes 0.
     */
    public synchronized void expandCollapseWidget(long noteId) {
        String query = "UPDATE " + quoteTable(Note.class.getSimpleName())
                + " SET " + DBNoteColumns.WIDGET_EXPANDED + "=abs(" + DBNoteColumns.WIDGET_EXPANDED + " - 1)"
                + " WHERE " + "_id" + "=" + noteId;
        mDatabase.execSQL(query);
    }

    /**
     * Records one attachment's drive id in the trash, or refreshes the deleted time when a row
     * with that drive id already exists; attachments without a drive id are skipped.
     */
    public synchronized void trashAttachment(Attachment attachment) {
        if (attachment.getDriveId() != null && attachment.getDriveId().length() > 0) {
            try {
                Trash trash = new Trash(null
                        , attachment.getDriveId()
                        , System.currentTimeMillis());
                mDatabaseCompartment.put(trash);
            } catch (SQLiteConstraintException e) {
                //drive_id not unique, so just update deleted
                ContentValues values = new ContentValues();
                values.put(DBTrashColumns.DELETED, System.currentTimeMillis());
                mDatabaseCompartment.update(Trash.class, values, DBTrashColumns.DRIVE_ID + "=?", attachment.getDriveId());
            }
        }
    }

}
