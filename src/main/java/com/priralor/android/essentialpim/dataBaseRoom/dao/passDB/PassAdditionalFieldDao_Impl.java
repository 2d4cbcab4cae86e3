/*
 * Stores AdditionalField rows in a Room database and reads them back, with every operation taking
 * a Continuation and handing its work to CoroutinesRoom.execute. The constructor builds four
 * reusable statements on one RoomDatabase: an insert-or-replace adapter, a delete-by-_id adapter,
 * an update-by-_id adapter and a shared delete-all statement. The write methods wrap their adapter
 * call in an explicit transaction that commits only when the call returns without throwing. The
 * three queries bind their arguments before dispatch, map each cursor row into a new
 * AdditionalField, and close the cursor and release the query in a finally block.
 */
package com.priralor.android.essentialpim.dataBaseRoom.dao.passDB;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.priralor.android.essentialpim.dataBaseRoom.data.passDB.AdditionalField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each method returns Object because a Kotlin suspend function seen from Java may return a
 * suspension marker instead of its value; the real result then arrives through the Continuation.
 */
public final class PassAdditionalFieldDao_Impl implements PassAdditionalFieldDao {
  /**
   * Every adapter, statement and query in this class runs against this single database, so
   * transactions begun here cover the adapter work done inside them.
   */
  private final RoomDatabase database;

  /**
   * With INSERT OR REPLACE, inserting an entity whose _id already exists replaces that row instead
   * of raising a constraint error.
   */
  private final EntityInsertionAdapter<AdditionalField> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<AdditionalField> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<AdditionalField> updateAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public PassAdditionalFieldDao_Impl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<AdditionalField>(__db) {
      @Override
      public String createQuery() {
        // The five placeholders are filled by bind in exactly this column order, so adding or
        // reordering a column means changing both the query and bind together.
        return "INSERT OR REPLACE INTO `AdditionalField` (`_id`,`id_password`,`id_type`,`value`,`global_id`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdditionalField value) {
        // Each nullable property is checked before binding because passing a boxed null to
        // bindLong or bindString would fail; absent values are stored as SQL NULL instead.
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.get_id());
        }

        if (value.getIdPassword() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getIdPassword());
        }

        if (value.getIdType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getIdType());
        }

        if (value.getValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getValue());
        }

        if (value.getGlobalId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getGlobalId());
        }
      }
    };
    // Deletion matches only on _id, so the other fields of the passed entity are ignored; an
    // entity with a null _id binds NULL, and since `_id = NULL` is never true in SQL it deletes
    // nothing.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<AdditionalField>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AdditionalField` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdditionalField value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.get_id());
        }
      }
    };
    // UPDATE OR ABORT makes a constraint violation throw out of handle, which skips
    // setTransactionSuccessful in the calling method and so rolls back the whole transaction.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<AdditionalField>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `AdditionalField` SET `_id` = ?,`id_password` = ?,`id_type` = ?,`value` = ?,`global_id` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdditionalField value) {
        if (value.get_id() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.get_id());
        }

        if (value.getIdPassword() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getIdPassword());
        }

        if (value.getIdType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getIdType());
        }

        if (value.getValue() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getValue());
        }

        if (value.getGlobalId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getGlobalId());
        }

        // Parameter 6 is the WHERE key and repeats the same _id as parameter 1, so the row keeps
        // its key; for example an entity with _id 7 rewrites all five columns of row 7, and if no
        // row 7 exists nothing changes and nothing is inserted.
        if (value.get_id() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.get_id());
        }
      }
    };
    // A SharedSQLiteStatement is compiled once and lent out through acquire and release, so
    // repeated deleteAll calls reuse the same prepared statement.
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM additionalfield";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final AdditionalField entity, final Continuation<? super Long> continuation) {
    // The true flag marks the work as transactional, so Room dispatches it on its transaction
    // executor rather than the query executor.
    return CoroutinesRoom.execute(database, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The order matters: if insertAndReturnId throws, setTransactionSuccessful is never
        // reached, and endTransaction in the finally block then rolls the insert back instead of
        // committing it.
        database.beginTransaction();
        try {
          // The returned value is the SQLite row id of the new row, which for a replace is the id
          // of the row that took the old one's place.
          final Long _result = insertionAdapter.insertAndReturnId(entity);
          database.setTransactionSuccessful();
          return _result;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insert(final List<AdditionalField> entity,
      final Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // All rows of the list are written in one transaction, so either every row commits or,
          // on any failure, none does; an empty list simply commits an empty transaction.
          insertionAdapter.insert(entity);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public Object delete(final AdditionalField entity, final Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // The affected-row count from handle is discarded, so deleting an entity that is not in
          // the table completes normally without any error.
          deletionAdapter.handle(entity);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public Object delete(final List<AdditionalField> entity,
      final Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // handleMultiple runs the delete once per entity within the same transaction, so a
          // failure part way through undoes the deletions already made.
          deletionAdapter.handleMultiple(entity);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public Object update(final AdditionalField entity, final Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // The count of updated rows is dropped, so callers cannot tell whether the entity's _id
          // actually matched a row.
          updateAdapter.handle(entity);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public Object update(final List<AdditionalField> entity,
      final Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // Every entity in the list is updated inside one transaction; an OR ABORT failure on any
          // element rolls back the updates of all earlier elements too.
          updateAdapter.handleMultiple(entity);
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
        }
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins and released only after it ends,
        // so it is returned to the shared pool even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          // executeUpdateDelete reports how many rows were removed, but the count is discarded and
          // an already empty table is not treated as an error.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
        } finally {
          database.endTransaction();
          deleteAllStatement.release(_stmt);
        }
        return Unit.INSTANCE;
      }
    }, continuation);
  }

  @Override
  public Object getAll(final Continuation<? super List<AdditionalField>> continuation) {
    // SELECT * takes every column, and the row mapping below finds each column by name, so the
    // physical column order in the table does not matter.
    final String _sql = "SELECT * FROM additionalfield";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets cancelling the calling coroutine interrupt a long-running query
    // instead of letting it finish unused.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // False marks this read as non-transactional, so it runs on Room's query executor rather than
    // inside a transaction.
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<AdditionalField>>() {
      @Override
      public List<AdditionalField> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indices are resolved once before the loop; getColumnIndexOrThrow raises
          // IllegalArgumentException if the table lacks any expected column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfIdPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "id_password");
          final int _cursorIndexOfIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "id_type");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          // The list is pre-sized to the cursor's row count; an empty table yields an empty list,
          // never null.
          final List<AdditionalField> _result = new ArrayList<AdditionalField>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AdditionalField _item;
            final Integer _tmpId;
            // The isNull check keeps a NULL column as null, whereas getInt alone would turn it
            // into 0 and make it indistinguishable from a stored zero.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final Long _tmpIdPassword;
            if (_cursor.isNull(_cursorIndexOfIdPassword)) {
              _tmpIdPassword = null;
            } else {
              _tmpIdPassword = _cursor.getLong(_cursorIndexOfIdPassword);
            }
            final Long _tmpIdType;
            if (_cursor.isNull(_cursorIndexOfIdType)) {
              _tmpIdType = null;
            } else {
              _tmpIdType = _cursor.getLong(_cursorIndexOfIdType);
            }
            final String _tmpValue;
            if (_cursor.isNull(_cursorIndexOfValue)) {
              _tmpValue = null;
            } else {
              _tmpValue = _cursor.getString(_cursorIndexOfValue);
            }
            final Long _tmpGlobalId;
            if (_cursor.isNull(_cursorIndexOfGlobalId)) {
              _tmpGlobalId = null;
            } else {
              _tmpGlobalId = _cursor.getLong(_cursorIndexOfGlobalId);
            }
            // Constructor arguments follow the order id, password id, type id, value, global id,
            // matching the columns read above.
            _item = new AdditionalField(_tmpId,_tmpIdPassword,_tmpIdType,_tmpValue,_tmpGlobalId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query released in finally, so a mapping exception cannot
          // leak either resource.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAllByPasswordId(final long passwordId,
      final Continuation<? super List<AdditionalField>> continuation) {
    final String _sql = "SELECT * FROM additionalfield WHERE id_password = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // passwordId is a primitive long, so it can never bind as NULL; rows whose id_password is NULL
    // therefore never match.
    _statement.bindLong(_argIndex, passwordId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<AdditionalField>>() {
      @Override
      public List<AdditionalField> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfIdPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "id_password");
          final int _cursorIndexOfIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "id_type");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          // Only rows whose id_password equals passwordId reach the loop; an unknown id produces
          // an empty list.
          final List<AdditionalField> _result = new ArrayList<AdditionalField>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AdditionalField _item;
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final Long _tmpIdPassword;
            if (_cursor.isNull(_cursorIndexOfIdPassword)) {
              _tmpIdPassword = null;
            } else {
              _tmpIdPassword = _cursor.getLong(_cursorIndexOfIdPassword);
            }
            final Long _tmpIdType;
            if (_cursor.isNull(_cursorIndexOfIdType)) {
              _tmpIdType = null;
            } else {
              _tmpIdType = _cursor.getLong(_cursorIndexOfIdType);
            }
            final String _tmpValue;
            if (_cursor.isNull(_cursorIndexOfValue)) {
              _tmpValue = null;
            } else {
              _tmpValue = _cursor.getString(_cursorIndexOfValue);
            }
            final Long _tmpGlobalId;
            if (_cursor.isNull(_cursorIndexOfGlobalId)) {
              _tmpGlobalId = null;
            } else {
              _tmpGlobalId = _cursor.getLong(_cursorIndexOfGlobalId);
            }
            _item = new AdditionalField(_tmpId,_tmpIdPassword,_tmpIdType,_tmpValue,_tmpGlobalId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getByParams(final long passwordId, final long typeId,
      final Continuation<? super AdditionalField> continuation) {
    // The two placeholders are bound in order, first the password id and then the type id.
    final String _sql = "SELECT * FROM additionalfield WHERE id_password = ? AND id_type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, passwordId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, typeId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<AdditionalField>() {
      @Override
      public AdditionalField call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
          final int _cursorIndexOfIdPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "id_password");
          final int _cursorIndexOfIdType = CursorUtil.getColumnIndexOrThrow(_cursor, "id_type");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          final AdditionalField _result;
          // Only the first row is read: if several rows share the same password and type pair, the
          // one returned depends on SQLite's scan order, since the query has no ORDER BY.
          if(_cursor.moveToFirst()) {
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            final Long _tmpIdPassword;
            if (_cursor.isNull(_cursorIndexOfIdPassword)) {
              _tmpIdPassword = null;
            } else {
              _tmpIdPassword = _cursor.getLong(_cursorIndexOfIdPassword);
            }
            final Long _tmpIdType;
            if (_cursor.isNull(_cursorIndexOfIdType)) {
              _tmpIdType = null;
            } else {
              _tmpIdType = _cursor.getLong(_cursorIndexOfIdType);
            }
            final String _tmpValue;
            if (_cursor.isNull(_cursorIndexOfValue)) {
              _tmpValue = null;
            } else {
              _tmpValue = _cursor.getString(_cursorIndexOfValue);
            }
            final Long _tmpGlobalId;
            if (_cursor.isNull(_cursorIndexOfGlobalId)) {
              _tmpGlobalId = null;
            } else {
              _tmpGlobalId = _cursor.getLong(_cursorIndexOfGlobalId);
            }
            _result = new AdditionalField(_tmpId,_tmpIdPassword,_tmpIdType,_tmpValue,_tmpGlobalId);
          } else {
            // When no row matches the pair, the caller receives null rather than an exception.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * No type converters are needed because every column maps directly to an SQLite integer or text
   * value.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
