/*
 * Stores notebook trees, keeping all Tree rows in one global order by indexfield, with no parent
 * filter. put, update and delete take a sync flag. When it is set, they first shift other rows'
 * indexfield with raw UPDATE statements, stamping their updated time, and then call the inherited
 * write. delete also removes the tree's notes, may add a Trash row, and recreates a default
 * notebook when the last tree is gone. updateIndex and updateGoogleId write fields through
 * update(ContentValues) without shifting any rows.
 */
package com.priralor.android.notes.database.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.priralor.android.essentialpim.R;
import com.priralor.android.essentialpim.SQLiteBaseObjectRepository;
import com.priralor.android.notes.models.Note;
import com.priralor.android.notes.models.Trash;
import com.priralor.android.notes.models.Tree;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public class TreeRepository extends SQLiteBaseObjectRepository<Tree> {
    public TreeRepository(Context context, SQLiteDatabase database, Cupboard cupboard)  {
        super(context, Tree.class, database, cupboard);
    }

    @Override
    public synchronized long put(Tree tree) {
        return put(tree, true);
    }

    public long put(Tree tree, boolean sync) {
        synchronized (this) {
            if (sync) {
                // This count includes the tree itself when it is already stored.
                Cursor cursor = mDatabaseCompartment.query(Tree.class).withProjection("_id").getCursor();
                int size = cursor.getCount();
                cursor.close();

                // For example, with trees at 0, 1 and 2 and a new tree at index -1, the clamp
                // gives 0. Every row at or above 0 moves up to 1, 2, 3, and the insert takes 0.
                int treeIndex = Math.min(Math.max(tree.getIndex(), 0), size);
                tree.setIndex(treeIndex);
                if (size > 0) {
                    if (tree.getId() != null) {
                        Tree oldTree = get(tree.getId());

                        mDatabase.execSQL("UPDATE " + Tree.class.getSimpleName() + " SET indexfield = indexfield-1, updated = " + Long.toString(System.currentTimeMillis()) + " WHERE indexfield > " + oldTree.getIndex());
                    }

                    mDatabase.execSQL("UPDATE " + Tree.class.getSimpleName() + " SET indexfield = indexfield+1, updated = " + Long.toString(System.currentTimeMillis()) + " WHERE indexfield >= " + treeIndex);
                }
            }

            // Both new and stored trees go through super.put, unlike SheetRepository, which calls
            // update for stored rows.
            return super.put(tree);
        }
    }

    @Override
    public synchronized void put(List<Tree> objects) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the index as given and shifts no other rows, so the caller must keep the order
     * consistent.
     */
    public synchronized int updateIndex(long id, int index) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("indexfield", index);
        values.put("updated", System.currentTimeMillis());

        return update(values);
    }

    /**
     * Not synchronized, unlike put and delete. It closes the gap at the old position, then opens a
     * slot only when another row already holds the target index.
     */
    public int update(Tree tree, boolean sync) {
        if (sync) {
            Tree oldTree = get(tree.getId());
            if (oldTree != null) {
                mDatabase.execSQL("UPDATE " + Tree.class.getSimpleName() + " SET indexfield = indexfield-1, updated = " + Long.toString(System.currentTimeMillis()) + " WHERE indexfield > " + oldTree.getIndex() + " AND _id <> " + tree.getId());
            }
            Cursor cursor;
            // For example, with A at 0, B at 1 and C at 2, moving C to 0 closes nothing above 2.
            // The count finds A at 0, so A and B become 1 and 2, and the final update puts C at 0.
            cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + Tree.class.getSimpleName() + " WHERE indexfield = " + tree.getIndex() + " AND _id <> " + tree.getId(), null);
            try {
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    mDatabase.execSQL("UPDATE " + Tree.class.getSimpleName() + " SET indexfield = indexfield+1, updated = " + Long.toString(System.currentTimeMillis()) + " WHERE indexfield >= " + tree.getIndex() + " AND _id <> " + tree.getId());
                }
            } finally {
                cursor.close();
            }
        }

        return super.update(tree);
    }

    @Override
    public synchronized int delete(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int delete(Tree tree) {
        throw new UnsupportedOperationException();
    }

    public int delete(Tree tree, boolean sync, boolean needAddToTrash) {
        synchronized (this) {
            if (sync) {
                Cursor cursor = mDatabaseCompartment.query(Tree.class).withProjection("_id").getCursor();
                int size = cursor.getCount();
                cursor.close();

                if (size > 1) {
                    mDatabase.execSQL("UPDATE " + Tree.class.getSimpleName() + " SET indexfield = indexfield-1, updated = " + Long.toString(System.currentTimeMillis()) + " WHERE indexfield > " + tree.getIndex());
                }
            }

            // Delete all notes of the tree
            mDatabaseCompartment.delete(Note.class, "tree_id=" + Long.toString(tree.getId()));

            // Unlike SheetRepository, a Trash constraint failure is printed before the delete
            // continues.
            if (needAddToTrash && tree.getDriveId() != null && !tree.getDriveId().equals("")) {
                try {
                    mDatabaseCompartment.put(new Trash(null, tree.getDriveId(), System.currentTimeMillis()));
                } catch (SQLiteConstraintException e){
                    e.printStackTrace();
                }
            }

            int delete = super.delete(tree);
            // Keep at least one notebook
            if (delete > 0 && get().size() == 0) {
                // This call re-enters the lock on this object, which Java monitors allow. With no
                // rows left, the count is 0, so no index shifting runs.
                put(new Tree(null, null, mContext.getString(R.string.default_notebook, 1), 0 ,null));
            }
            return delete;
        }
    }

    /**
     * Orders by position; delete relies on it only to see whether any tree remains.
     */
    @Override
    public List<Tree> get() {
        return mDatabaseCompartment.query(mEntityClass).orderBy("indexfield ASC").list();
    }

    public synchronized void updateGoogleId(long id, String googleId){
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("drive_id", googleId);
        values.put("updated", System.currentTimeMillis());

        update(values);
    }

    public synchronized void clearGoogleId(){
        ContentValues values = new ContentValues();
        values.put("drive_id", (String) null);

        update(values);
    }
}
