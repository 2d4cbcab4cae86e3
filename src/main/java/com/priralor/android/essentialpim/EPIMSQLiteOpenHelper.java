/*
 * Extends SQLiteOpenHelper with typed helpers that route reads and writes of EPIMBaseObject
 * subclasses through the Cupboard instance given at construction. Every helper binds Cupboard to
 * the SQLiteDatabase passed in, so callers choose the readable or writable handle. resolveGlobalId
 * turns a global id into a local row id.
 */
package com.priralor.android.essentialpim;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import androidx.collection.LongSparseArray;

import java.util.Collection;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;

public abstract class EPIMSQLiteOpenHelper extends SQLiteOpenHelper {
	private Cupboard cupboard;

	public EPIMSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Cupboard cupboard) {
		super(context, name, factory, version);
		this.cupboard = cupboard;
	}

	public static String quoteTable(String name) {
		// Wraps a name in single quotes for use in SQL, e.g. notes becomes 'notes'.
		return "'" + name + "'";
	}

	public <T extends EPIMBaseObject> T get(Class<T> clazz, SQLiteDatabase db, long id) {
		return cupboard.withDatabase(db).get(clazz, id);
	}

	public <T extends EPIMBaseObject> LongSparseArray<T> getSparseArray(Collection<T> array) {
		LongSparseArray<T> result = new LongSparseArray<>(array.size());
		for (T obj : array) {
			// Keys are unboxed ids, so every object must already have a non-null id.
			result.put(obj.getId(), obj);
		}
		return result;
	}

	public <T extends EPIMBaseObject> long put(T obj, SQLiteDatabase db) {
		return cupboard.withDatabase(db).put(obj);
	}

	public <T extends EPIMBaseObject> void put(Collection<T> obj, SQLiteDatabase db) {
		cupboard.withDatabase(db).put(obj);
    }

	public <T extends EPIMBaseObject> List<T> query(Class<T> clazz, SQLiteDatabase db) {
		Cursor cursor = cupboard.withDatabase(db).query(clazz).getCursor();
		return cupboard.withCursor(cursor).list(clazz);
	}

	public <T extends EPIMBaseObject> List<T> query(Class<T> clazz, SQLiteDatabase db, int offset, int limit) {
		// Paging window: offset 20, limit 10 returns at most ten rows after skipping the first
		// twenty.
		Cursor cursor = cupboard.withDatabase(db).query(clazz).offset(offset).limit(limit).getCursor();
		return cupboard.withCursor(cursor).list(clazz);
	}

	public <T extends EPIMBaseObject> List<T> query(Class<T> clazz, SQLiteDatabase db, String selection) {
		// The selection is a raw WHERE clause with no bound arguments.
		Cursor cursor = cupboard.withDatabase(db).query(clazz).withSelection(selection).getCursor();
		return cupboard.withCursor(cursor).list(clazz);
	}

	public <T extends EPIMBaseObject> Long resolveGlobalId(long globalId, Class<T> clazz, SQLiteDatabase db) {
		Cursor cursor = null;
		Long result;
		try {
			// Fetches only _id for rows whose global_id matches, limited to one row, so if several
			// rows share the global id the first one returned wins.
			cursor = cupboard.withDatabase(db)
					.query(clazz)
					.withSelection(EPIMBaseColumns.GLOBAL_ID + "=" + Long.toString(globalId))
					.withProjection(BaseColumns._ID)
					.limit(1)
					.getCursor();
			if(cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
				result = cursor.getLong(columnIndex);
			} else {
				// No match throws instead of returning null, so callers always receive a row id or
				// an exception.
				throw new RuntimeException(String.format("Can't resolve global id = '%s'", globalId));
			}
		} finally {
			// Runs on both paths, closing the cursor even when the lookup throws.
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
}
