/*
 * Category repository that keeps calendar events and to-do tasks in step with category deletions,
 * and maintains the position ordering. Hard deletes through delete(long), and soft deletes through
 * markAsDeleted, move rows in the calendar_tasks and Tasks tables of the other two databases to
 * category 1 and clear their google_id. moveCategory and put shift the positions of neighboring
 * categories.
 */
package com.priralor.android.essentialpim.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.essentialpim.Specification;
import com.priralor.android.essentialpim.models.Category;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public final class CategoryRepository extends SQLiteBaseObjectRepository<Category> {
    private final SQLiteDatabase calendarDb;
    private final SQLiteDatabase todoDb;

    public CategoryRepository(Context context,
                              SQLiteDatabase epimDb,
                              Cupboard cupboard,
                              SQLiteDatabase calendarDb,
                              SQLiteDatabase todoDb) {
        super(context, Category.class, epimDb, cupboard);
        this.calendarDb = calendarDb;
        this.todoDb = todoDb;
    }

    private void clearRelatedReferences(long categoryId) {
        // Referencing rows move to category 1, get a fresh change time (last_changed in the
        // calendar, updated in tasks) and lose their google_id. For example, deleting category 7
        // moves every event and task with category_id 7 to category 1.
        ContentValues calendarCv = new ContentValues(1);
        calendarCv.put("category_id", 1L);
        calendarCv.put("last_changed", System.currentTimeMillis());
        calendarCv.putNull("google_id");
        String calendarWhere = "category_id=" + Long.toString(categoryId);
        calendarDb.update("calendar_tasks", calendarCv, calendarWhere, null);

        ContentValues todoCv = new ContentValues(1);
        todoCv.put("category_id", 1L);
        todoCv.put("updated", System.currentTimeMillis());
        todoCv.putNull("google_id");
        String todoWhere = "category_id=" + Long.toString(categoryId);
        todoDb.update("Tasks", todoCv, todoWhere, null);
    }

    public synchronized void updateGoogleId(long id, String googleID) {
        ContentValues cv = new ContentValues(1);
        cv.put("_id", id);
        cv.put("google_id", googleID);
        update(cv);
    }

    public synchronized void clearGoogleId() {
        ContentValues cv = new ContentValues(1);
        cv.putNull("google_id");
        update(cv);
    }

    @Override
    public synchronized int delete(long id) {
        // Id 1 and lower ids cannot be deleted and throw instead. References are moved only when a
        // row was actually removed.
        if (id > 1) {
            int result = super.delete(id);
            if (result > 0) {
                clearRelatedReferences(id);
            }
            return result;
        }else{
            throw new IllegalArgumentException();
        }
    }

    @Override
    public synchronized void deleteAll(){
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(Specification specification) {
        // Each match goes through delete(long), so a match with id 1 throws after earlier matches
        // are already gone. The returned count is the number of loop passes, not of rows removed.
        List<Category> categoriesToDelete = get(specification);
        int counter = 0;
        for (Category category: categoriesToDelete) {
            delete(category);
            ++counter;
        }
        return counter;
    }

    @Override
    public synchronized int delete(Category category) {
        return delete(category.getId().longValue());
    }

    public synchronized int markAsDeleted(Category category) {
        // Soft delete: the row stays, with deleted set to 1 and a new change time, while its
        // events and tasks still move to category 1.
        clearRelatedReferences(category.getId());
        category.updateLastChanged();

        ContentValues cv = new ContentValues(2);
        cv.put("_id", category.getId());
        cv.put("deleted", 1);
        cv.put("last_changed", category.getLastChanged());
        return update(cv);
    }

    public void moveCategory(Long categoryId, int oldPosition, int newPosition) {
        // All rows touched by this call share one timestamp, one millisecond in the past.
        long lastChanged = System.currentTimeMillis() - 1;
        // Moving from 5 to 2 adds 1 to positions 2 through 4, making them 3 through 5. Moving from
        // 2 to 5 subtracts 1 from positions 3 through 5. Equal positions shift nothing. The moved
        // row then takes newPosition.
        if (oldPosition > newPosition) {
            mDatabase.execSQL("UPDATE " + Category.class.getSimpleName() + " SET "
                    + "position = "
                    + "position+1, "
                    + "last_changed=" + Long.toString(lastChanged)
                    + " WHERE position"
                    + "<" + oldPosition + " AND "
                    + "position>=" + newPosition);
        } else if (oldPosition < newPosition) {
            mDatabase.execSQL("UPDATE " + Category.class.getSimpleName() + " SET "
                    + "position="
                    + "position-1, "
                    + "last_changed=" + Long.toString(lastChanged)
                    + " WHERE position"
                    + "<=" + newPosition + " AND "
                    + "position>" + oldPosition);
        }

        ContentValues cv = new ContentValues();
        cv.put("position", newPosition);
        cv.put("last_changed", lastChanged);
        mDatabase.update(Category.class.getSimpleName(), cv,
                "_id=" + Long.toString(categoryId.longValue()), null);
    }

    @Override
    public synchronized long put(Category category) {

        // Makes room first: every category at or after the new category's index has its position
        // raised by one. For example, putting at 3 turns the existing 3 and 4 into 4 and 5.
        mDatabase.execSQL("UPDATE " + Category.class.getSimpleName() + " SET "
                + "position = "
                + "position+1 "
                + "WHERE position"
                + " >= " + category.getIndex());

        return super.put(category);
    }

    public void updateCategoryPosition(long categoryId, int position) {
        // Sets one row's position without shifting any other row.
        ContentValues cv = new ContentValues();
        cv.put("position", position);
        cv.put("last_changed", System.currentTimeMillis() - 1);
        mDatabase.update(Category.class.getSimpleName(), cv,
                "_id=" + Long.toString(categoryId), null);
    }
}
