/*
 * Generic CRUD store for one entity class over an SQLite database. Queries and writes go through
 * Cupboard's database compartment, and counts use raw SQL. Filters come from Specification objects
 * as WHERE-clause text, and id lists are joined into IN(...) clauses. Most writes are synchronized
 * on the repository and post a change notice to the main thread, where registered observers are
 * called in reverse registration order. Storable entities get a veto hook: single-object put,
 * update and delete return -1 when the hook refuses.
 */
package com.priralor.android.essentialpim;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.Observable;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.convert.EntityConverter;

public class SQLiteRepository<T> implements CrudRepository<T> {
    private final RepositoryDataObservable dataObservable = new RepositoryDataObservable();
    protected final Context mContext;

    protected final Class<T> mEntityClass;

    protected final SQLiteDatabase mDatabase;

    protected final Cupboard mCupboard;

    protected final DatabaseCompartment mDatabaseCompartment;

    public SQLiteRepository(Context context, Class<T> clazz, SQLiteDatabase database, Cupboard cupboard) {
        mContext = context;

        mEntityClass = clazz;

        mDatabase = database;

        mCupboard = cupboard;

        // The compartment is bound to this database once and used for every Cupboard query and
        // write below.
        mDatabaseCompartment = cupboard.withDatabase(database);
    }

    private EntityConverter<T> getEntityConverter() {
        return mCupboard.getEntityConverter(mEntityClass);
    }

    /**
     * Joins ids with commas for an IN(...) clause by prefixing each id with a comma and then
     * dropping the first character. For example [3, 7, 9] gives "3,7,9", and an empty list gives
     * an empty string.
     */
    public static String getCommaSeparatedIdList(List<Long> idList) {
        StringBuilder idListSB = new StringBuilder();
        if (idList.size() > 0) {
            for (Long idStr : idList) {
                idListSB.append(",").append(idStr);
            }
            idListSB.deleteCharAt(0);
        }
        return idListSB.toString();
    }

    @Override
    public synchronized int delete(long id) {
        // Returns 1 and notifies only when Cupboard reports that the row was removed; otherwise it
        // returns 0 and sends no notice.
        if (mDatabaseCompartment.delete(mEntityClass, id)) {
            notifyDataSetChanged();
            return 1;
        }
        return 0;
    }

    @Override
    public synchronized int delete(Specification specification) {
        // The selection is inserted verbatim with no bound arguments. Observers are notified even
        // when no row matched.
        final int deletedCount = mDatabaseCompartment.delete(mEntityClass, specification.getSelection(), new String[0]);
        notifyDataSetChanged();
        return deletedCount;
    }

    @Override
    public synchronized int delete(T object) {
        // The Storable delete hook runs before the row is touched. If it refuses, the row is kept,
        // and -1 tells this case apart from "nothing deleted" (0).
        if ((object instanceof Storable) && !((Storable) object).delete()) {
            return -1;
        }
        if (mDatabaseCompartment.delete(object)) {
            notifyDataSetChanged();
            return 1;
        }
        return 0;
    }

    @Override
    public synchronized void delete(List<Long> ids) {
        // Ids [3, 7] produce the selection _id IN(3,7); observers are notified whatever the
        // outcome.
        mDatabaseCompartment.delete(mEntityClass, "_id IN(" + getCommaSeparatedIdList(ids) + ")", new String[0]);
        notifyDataSetChanged();
    }

    @Override
    public synchronized void deleteAll() {
        // Passes an empty selection for the entity's table and notifies observers regardless of
        // how many rows went.
        mDatabaseCompartment.delete(mEntityClass, "", new String[0]);
        notifyDataSetChanged();
    }

    /**
     * Same deletion as delete(Specification), but it posts no change notice, so observers are not
     * called.
     */
    public synchronized int deleteSilent(Specification spec) {
        return mDatabaseCompartment.delete(mEntityClass, spec.getSelection(), new String[0]);
    }

    @Override
    public T get(long id) {
        return mDatabaseCompartment.get(mEntityClass, id);
    }

    @Override
    public List<T> get() {
        return mDatabaseCompartment.query(mEntityClass).list();
    }

    @Override
    public List<T> get(int offset, int limit, String sortOrderStr) {
        // A zero or negative offset is left out of the query, while the limit is always applied.
        if (offset > 0)
            return mDatabaseCompartment.query(mEntityClass).orderBy(sortOrderStr).offset(offset).limit(limit).list();
        else
            return mDatabaseCompartment.query(mEntityClass).orderBy(sortOrderStr).limit(limit).list();
    }

    @Override
    public List<T> get(int offset, int limit, String sortOrderStr, Specification spec) {
        if (offset > 0)
            return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).orderBy(sortOrderStr)
                    .offset(offset).limit(limit).list();
        else
            return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).orderBy(sortOrderStr).
                    limit(limit).list();
    }

    @Override
    public List<T> get(Specification spec) {
        return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).list();
    }

    public List<T> get(Specification spec, String projection) {
        return mDatabaseCompartment.query(mEntityClass).withProjection(projection).withSelection(spec.getSelection()).list();
    }

    @Override
    public List<T> get(String sortOrderStr) {
        return mDatabaseCompartment.query(mEntityClass).orderBy(sortOrderStr).list();
    }

    @Override
    public List<T> get(String sortOrderStr, Specification spec) {
        return mDatabaseCompartment.query(mEntityClass).withSelection(spec.getSelection()).orderBy(sortOrderStr).list();
    }

    public List<T> get(String sortOrderStr, String projection, Specification spec) {
        return mDatabaseCompartment.query(mEntityClass).withProjection(projection).withSelection(spec.getSelection()).orderBy(sortOrderStr).list();
    }
    @Override
    public List<T> get(List<Long> selectionIds) {
        return mDatabaseCompartment.query(mEntityClass).withSelection("_id IN(" + getCommaSeparatedIdList(selectionIds) + ")").list();
    }

    /**
     * Like getCommaSeparatedIdList, but skips entities whose id is null, so [id 4, no id, id 8]
     * gives "4,8". The length check avoids deleting from an empty builder when every id was null.
     */
    public String getCommaSeparatedObjectsIdList(List<? extends EPIMBaseObject> objects) {
        StringBuilder idListSB = new StringBuilder();
        if (objects.size() > 0) {
            for (EPIMBaseObject obj : objects) {
                if (obj.getId() != null) {
                    idListSB.append(",").append(obj.getId());
                }
            }
            // objects without an id add nothing, so the builder may still be empty
            if (idListSB.length() > 0) {
                idListSB.deleteCharAt(0);
            }
        }
        return idListSB.toString();
    }

    /**
     * Loads every matching row and returns the first one, or null when none match. No LIMIT is
     * applied, and "first" is whatever order the query returns.
     */
    public T getFirst(Specification spec) {
        List<T> list = get(spec);
        if (list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    public T getFirst(Specification spec, String projection) {
        List<T> list = get(spec, projection);
        if (list.size() == 0) {
            return null;
        }

        return list.get(0);
    }

    public int getItemCount(Specification spec) {
        // The table name is the entity's simple class name in single quotes, and the spec's
        // selection follows WHERE unchanged.
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + quoteTable(mEntityClass.getSimpleName()) + " WHERE " + spec.getSelection(), new String[0]);
        try {
            // An empty cursor yields 0, and the finally block closes the cursor on every path.
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    public long getItemCount() {
        Cursor cursor = mDatabase.rawQuery("SELECT COUNT(*) FROM " + quoteTable(mEntityClass.getSimpleName()), new String[0]);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    public final synchronized void notifyDataSetChanged() {
        // Posting to the main looper makes observers run on the UI thread after the write returns,
        // whichever thread wrote. The dispatch itself runs outside the repository lock.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dataObservable.dispatchChanged();
            }
        });
    }

    @Override
    public synchronized long put(T object) {
        // A refusing Storable hook skips the insert and returns -1. A non-positive id from
        // Cupboard sends no notice.
        if ((object instanceof Storable) && !((Storable) object).put()) {
            return -1;
        }
        long result = mDatabaseCompartment.put(object);
        if (result > 0) {
            notifyDataSetChanged();
        }
        return result;
    }

    @Override
    public synchronized void put(List<T> objects) {
        boolean result = true;

        // Only the first element is checked for Storable. If it is one, each element's put hook
        // runs in order, and the first refusal aborts the whole batch with no write and no notice.
        // Hooks that already ran are not reverted.
        if (objects.size() > 0 && objects.get(0) instanceof Storable) {
            for (T obj: objects) {
                result = ((Storable)obj).put();
                if (!result)
                    break;
            }
        }
        if (!result) {
            return;
        }

        // The whole list is written in one Cupboard call, and observers are notified without
        // checking the outcome.
        mDatabaseCompartment.put(objects);
        notifyDataSetChanged();
    }

    public String quoteTable(String table) {
        // Wraps the name in single quotes, so Task becomes 'Task'.
        return "'" + table + "'";
    }

    public void registerRepositoryDataObserver(RepositoryDataObserver observer) {
        dataObservable.registerObserver(observer);
    }

    public void unregisterRepositoryDataObserver(RepositoryDataObserver observer) {
        dataObservable.unregisterObserver(observer);
    }

    @Override
    public synchronized int update(ContentValues values) {
        int result = mDatabaseCompartment.update(mEntityClass, values);
        if (result > 0) {
            notifyDataSetChanged();
        }
        return result;
    }

    @Override
    public synchronized int update(ContentValues values, Specification spec) {
        int result = mDatabaseCompartment.update(mEntityClass, values, spec.getSelection());
        if (result > 0) {
            notifyDataSetChanged();
        }
        return result;
    }

    @Override
    public int update(T object) {
        // The entity is converted to column values first, so the Storable hook receives the exact
        // values that will be written. A refusal returns -1 before any update.
        EntityConverter<T> converter = getEntityConverter();
        ContentValues values = new ContentValues();
        converter.toValues(object, values);
        if ((object instanceof Storable) && !((Storable) object).update(values)) {
            return -1;
        }
        int result = mDatabaseCompartment.update(mEntityClass, values);
        if (result > 0) {
            notifyDataSetChanged();
        }
        return result;
    }

    /**
     * Gives the repository access to the framework Observable's protected observer list.
     */
    private class RepositoryDataObservable extends Observable<RepositoryDataObserver> {
        public boolean hasObservers() {
            return !mObservers.isEmpty();
        }

        void dispatchChanged() {
            // Walks from last to first, so later registrations are told first. An observer that
            // unregisters itself inside onChanged does not make the loop skip another observer.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Subclasses override onChanged, which is always called on the main thread via
     * notifyDataSetChanged.
     */
    public static abstract class RepositoryDataObserver {
        public void onChanged() {
            // Do nothing
        }
    }

}
