/*
 * Stores Sheet rows and keeps each note's sheets ordered by indexfield. put(sheet, sync) and
 * delete(sheet, sync, needAddToTrash) shift the indexes of sibling sheets with raw UPDATE
 * statements before the inherited insert, update or delete. The list and id-only write overloads
 * throw UnsupportedOperationException, so sheets are written one at a time through the index-aware
 * methods. Both write paths lock on the repository instance, so the shift and the row write run as
 * one step against other synchronized calls. A deleted sheet with a Drive id can also leave a
 * Trash row.
 */
package com.priralor.android.notes.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.notes.models.Sheet;
import com.priralor.android.notes.models.Trash;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class SheetRepository extends SQLiteBaseObjectRepository<Sheet> {
    public SheetRepository(Context context, SQLiteDatabase database, Cupboard cupboard)  {
        super(context, Sheet.class, database, cupboard);
    }

    @Override
    public synchronized long put(Sheet sheet) {
        return put(sheet, true);
    }

    /**
     * With sync true, the index is clamped to 0..count of the note's other sheets, and siblings are
     * shifted to open that slot. With sync false, the sheet is stored exactly as given.
     */
    public long put(Sheet sheet, boolean sync) {
        synchronized (this) {
            if (sync) {
                // Counts the note's sheets, leaving out this sheet when it already has an id, so
                // size is the number of other sheets it is placed among.
                Cursor cursor = mDatabaseCompartment.query(Sheet.class).withProjection("_id").withSelection("note_id=" + sheet.getNoteId() + (sheet.getId() != null ? " AND _id<>" + sheet.getId() : "")).getCursor();
                int size = cursor.getCount();
                cursor.close();

                // For example, a note has sheets at 0, 1 and 2, and the stored sheet at 2 moves to
                // 0. size is 2 and the clamp keeps 0. No row lies above 2, and the increment turns
                // 0, 1, 2 into 1, 2, 3. The update then writes this sheet back at 0, giving 0, 1,
                // 2.
                int sheetIndex = Math.min(Math.max(sheet.getIndex(), 0), size);
                sheet.setIndex(sheetIndex);
                // A stored sheet first closes the gap at its old position, using its stored
                // note id. The count above leaves this sheet out.
                if (sheet.getId() != null) {
                    // oldSheet is read without a null check, so a sheet with an id must already be
                    // stored. Its note may differ from the new one.
                    Sheet oldSheet = get(sheet.getId());

                    mDatabase.execSQL("UPDATE " + Sheet.class.getSimpleName() + " SET indexfield = indexfield-1 WHERE note_id = " + oldSheet.getNoteId() + " AND indexfield > " + oldSheet.getIndex());
                }

                if (size > 0) {
                    mDatabase.execSQL("UPDATE " + Sheet.class.getSimpleName() + " SET indexfield = indexfield+1 WHERE note_id = " + sheet.getNoteId() + " AND indexfield >= " + sheetIndex);
                }
            }

            long result;
            // A null id means a new row for super.put; otherwise super.update rewrites the row,
            // and its int result is widened to long.
            if (sheet.getId() == null) {
                result = super.put(sheet);
            } else {
                result = super.update(sheet);
            }

            return result;
        }
    }

    @Override
    public synchronized void put(List<Sheet> objects) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Sheet> get(String orderBy, Specification sp) {
        return super.get(orderBy, sp);
    }

    @Override
    public List<Sheet> get(String orderBy, String selectedField, Specification sp) {
        return super.get(orderBy, selectedField, sp);
    }

    @Override
    public synchronized int delete(Sheet sheet) {
        throw new UnsupportedOperationException();
    }

    public int delete(Sheet sheet, boolean sync, boolean needAddToTrash) {
        synchronized (this) {
            if (sync && sheet != null) {
                // This count includes the sheet being removed, so only a size above 1 leaves
                // siblings to move down over its slot.
                Cursor cursor = mDatabaseCompartment.query(Sheet.class).withProjection("_id").withSelection("note_id=" + sheet.getNoteId()).getCursor();
                int size = cursor.getCount();
                cursor.close();

                if (size > 1) {
                    mDatabase.execSQL("UPDATE " + Sheet.class.getSimpleName() + " SET indexfield = indexfield-1 WHERE note_id = " + sheet.getNoteId() + " AND indexfield > " + sheet.getIndex());
                }
            }

            // A constraint failure on the Trash insert is ignored, so the sheet row is still
            // deleted.
            if (needAddToTrash && sheet != null && sheet.getDriveId() != null && !sheet.getDriveId().equals("")) {
                try {
                    mDatabaseCompartment.put(new Trash(null, sheet.getDriveId(), System.currentTimeMillis()));
                } catch (SQLiteConstraintException e){
                }
            }

            int delete = super.delete(sheet);

            return delete;
        }
    }

    public synchronized void updateGoogleId(long id, String googleId){
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("drive_id", googleId);
        values.put("updated", System.currentTimeMillis());

        update(values);
    }

    /**
     * Unlike updateGoogleId, the values carry no _id and no updated time, only drive_id set to
     * null.
     */
    public synchronized void clearGoogleId(){
        ContentValues values = new ContentValues();
        values.put("drive_id", (String) null);

        update(values);
    }
}
