/*
 * Adds two id-centred helpers to the inherited repository. One reads only the _ID column of rows
 * matching a Specification. The other indexes an in-memory list of entities by id for quick
 * lookup.
 */
package com.priralor.android.essentialpim;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

/**
 * Extends {@link SQLiteRepository} specially for {@link EPIMBaseObject} or its child entities.
 */
public class SQLiteBaseObjectRepository<T extends EPIMBaseObject> extends SQLiteRepository<T> {

    public SQLiteBaseObjectRepository(Context context, Class<T> eClazz, SQLiteDatabase db, Cupboard cb) {
        super(context, eClazz, db, cb);
    }

    /**
     * Projects only _ID with the specification's selection, so no entity is built. The result is
     * an empty list when nothing matches, and the cursor is closed in the finally block even if
     * reading throws.
     */
    public List<Long> getId(Specification specification) {
        List<Long> result = new ArrayList<Long>(0);

        Cursor cursor = mDatabaseCompartment.query(mEntityClass)
                .withSelection(specification.getSelection())
                .withProjection(BaseColumns._ID)
                .getCursor();

        try {
            if (cursor.moveToFirst()) {
                // Replaces the placeholder list with one sized to the exact row count.
                result = new ArrayList<Long>(cursor.getCount());
                int columnIndex = cursor.getColumnIndex(BaseColumns._ID);

                do {
                    result.add(cursor.getLong(columnIndex));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return result;
    }

    /**
     * Keys each item by getId; if two items share an id, the later one in the list replaces the
     * earlier.
     */
    public LongSparseArray<T> getSparseArray(List<? extends T> list) {
        LongSparseArray<T> sparseArray = new LongSparseArray<>(list.size());
        for(T item : list) {
            sparseArray.put(item.getId(), item);
        }
        return sparseArray;
    }
}
