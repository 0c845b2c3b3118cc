/*
 * Maps OkHttpCacheTable rows to and from the database through __db. The constructor builds three
 * statement adapters, for insert, delete by key and full-row update; each binds the entity's
 * fields to placeholders in the order its SQL lists the columns. insert, delete and update each
 * run their adapter over the whole array in one transaction on Room's coroutine executor. count,
 * queryList and queryFirst instead take a caller-built SupportSQLiteQuery and turn the cursor into
 * a number, a list or one entity, building entities through __entityFromCursor.
 */
package kit.ext;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for OkHttpCacheTable, in the same form as PlayerHistoryDao_Impl. The LiveData queries
 * are not overridden by OkHttpCacheDao, so KitDao's defaults (which throw) stay.
 */
@SuppressWarnings("unchecked")
public final class OkHttpCacheDao_Impl implements OkHttpCacheDao {
  /**
   * Shared by the adapters and the query methods; every statement runs on this database.
   */
  private final RoomDatabase __db;

  /**
   * INSERT OR ABORT: a urlId already present raises a constraint error instead of replacing the
   * row.
   */
  private final EntityInsertionAdapter<OkHttpCacheTable> __insertionAdapterOfOkHttpCacheTable;

  /**
   * Deletes match on urlId only; the entity's other fields are ignored.
   */
  private final EntityDeletionOrUpdateAdapter<OkHttpCacheTable> __deletionAdapterOfOkHttpCacheTable;

  /**
   * Rewrites every column of the row whose urlId equals the entity's, with the key bound twice.
   */
  private final EntityDeletionOrUpdateAdapter<OkHttpCacheTable> __updateAdapterOfOkHttpCacheTable;

  public OkHttpCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOkHttpCacheTable = new EntityInsertionAdapter<OkHttpCacheTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `OkHttpCacheTable` (`urlId`,`path`,`heads`,`params`,`method`,`content`,`createTime`,`updateTime`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final OkHttpCacheTable entity) {
        // urlId and path are bound as strings directly; the four text columns after them may be
        // NULL and are checked one by one.
        stmt.bindString(1, entity.getUrlId());
        stmt.bindString(2, entity.getPath());
        if (entity.getHeads() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getHeads());
        }
        if (entity.getParams() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getParams());
        }
        if (entity.getMethod() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getMethod());
        }
        if (entity.getContent() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getContent());
        }
        // The two timestamps are primitive longs and are never bound as NULL.
        stmt.bindLong(7, entity.getCreateTime());
        stmt.bindLong(8, entity.getUpdateTime());
      }
    };
    this.__deletionAdapterOfOkHttpCacheTable = new EntityDeletionOrUpdateAdapter<OkHttpCacheTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `OkHttpCacheTable` WHERE `urlId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final OkHttpCacheTable entity) {
        stmt.bindString(1, entity.getUrlId());
      }
    };
    this.__updateAdapterOfOkHttpCacheTable = new EntityDeletionOrUpdateAdapter<OkHttpCacheTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `OkHttpCacheTable` SET `urlId` = ?,`path` = ?,`heads` = ?,`params` = ?,`method` = ?,`content` = ?,`createTime` = ?,`updateTime` = ? WHERE `urlId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final OkHttpCacheTable entity) {
        stmt.bindString(1, entity.getUrlId());
        stmt.bindString(2, entity.getPath());
        if (entity.getHeads() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getHeads());
        }
        if (entity.getParams() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getParams());
        }
        if (entity.getMethod() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, entity.getMethod());
        }
        if (entity.getContent() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getContent());
        }
        stmt.bindLong(7, entity.getCreateTime());
        stmt.bindLong(8, entity.getUpdateTime());
        // The ninth placeholder is the WHERE key, so an entity whose urlId matches no row changes
        // nothing.
        stmt.bindString(9, entity.getUrlId());
      }
    };
  }

  @Override
  public Object insert(final OkHttpCacheTable[] tables, final Continuation<? super Unit> $completion) {
    // The true flag runs the block on Room's transaction executor, and the explicit transaction
    // makes the array atomic. For example, if the second of two entities clashes on urlId, the
    // first insert is rolled back too.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfOkHttpCacheTable.insert(tables);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // setTransactionSuccessful is reached only when the insert succeeds; without it,
          // endTransaction rolls back.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final OkHttpCacheTable[] tables, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The count of deleted rows is not returned; entities with no matching row are skipped
          // silently.
          __deletionAdapterOfOkHttpCacheTable.handleMultiple(tables);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final OkHttpCacheTable[] tables, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // As with delete, the number of changed rows is discarded.
          __updateAdapterOfOkHttpCacheTable.handleMultiple(tables);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object count(final SupportSQLiteQuery sql, final Continuation<? super Long> $completion) {
    // Lets cancelling the calling coroutine cancel the query; the false flag below means no
    // transaction is opened.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          final long _result;
          // Takes column 0 of the first row, so a query such as SELECT COUNT(*) FROM
          // OkHttpCacheTable WHERE … returns its count; a query with no rows gives 0.
          if (_cursor.moveToFirst()) {
            _result = _cursor.getLong(0);
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object queryList(final SupportSQLiteQuery sql,
      final Continuation<? super List<? extends OkHttpCacheTable>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OkHttpCacheTable>>() {
      @Override
      @NonNull
      public List<OkHttpCacheTable> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          // Presized to the cursor's row count; an empty result gives an empty list, never null.
          final List<OkHttpCacheTable> _result = new ArrayList<OkHttpCacheTable>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OkHttpCacheTable _item;
            _item = __entityFromCursor(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object queryFirst(final SupportSQLiteQuery sql, final Continuation<? super OkHttpCacheTable> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OkHttpCacheTable>() {
      @Override
      @Nullable
      public OkHttpCacheTable call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          final OkHttpCacheTable _result;
          // Only the first row is read; with no rows the result is null.
          if (_cursor.moveToFirst()) {
            _result = __entityFromCursor(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps directly to String or long, so no type converters are needed.
    return Collections.emptyList();
  }

  @NonNull
  private OkHttpCacheTable __entityFromCursor(@NonNull final Cursor _cursor) {
    // Columns are looked up by name, so the caller's query may select them in any order or leave
    // some out; a column left out gives index -1.
    final int _cursorIndexOfUrlId = CursorUtil.getColumnIndex(_cursor, "urlId");
    final int _cursorIndexOfPath = CursorUtil.getColumnIndex(_cursor, "path");
    final int _cursorIndexOfHeads = CursorUtil.getColumnIndex(_cursor, "heads");
    final int _cursorIndexOfParams = CursorUtil.getColumnIndex(_cursor, "params");
    final int _cursorIndexOfMethod = CursorUtil.getColumnIndex(_cursor, "method");
    final int _cursorIndexOfContent = CursorUtil.getColumnIndex(_cursor, "content");
    final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndex(_cursor, "createTime");
    final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndex(_cursor, "updateTime");
    final String _tmpUrlId;
    // A missing column leaves the field null for text or 0 for the timestamps; for example, SELECT
    // urlId, path gives an entity with null heads and createTime 0.
    if (_cursorIndexOfUrlId == -1) {
      _tmpUrlId = null;
    } else {
      // urlId and path are read without a NULL check because the table declares them NOT NULL.
      _tmpUrlId = _cursor.getString(_cursorIndexOfUrlId);
    }
    final String _tmpPath;
    if (_cursorIndexOfPath == -1) {
      _tmpPath = null;
    } else {
      _tmpPath = _cursor.getString(_cursorIndexOfPath);
    }
    final String _tmpHeads;
    if (_cursorIndexOfHeads == -1) {
      _tmpHeads = null;
    } else {
      // Nullable columns are checked with isNull, so a stored NULL reads as null.
      if (_cursor.isNull(_cursorIndexOfHeads)) {
        _tmpHeads = null;
      } else {
        _tmpHeads = _cursor.getString(_cursorIndexOfHeads);
      }
    }
    final String _tmpParams;
    if (_cursorIndexOfParams == -1) {
      _tmpParams = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfParams)) {
        _tmpParams = null;
      } else {
        _tmpParams = _cursor.getString(_cursorIndexOfParams);
      }
    }
    final String _tmpMethod;
    if (_cursorIndexOfMethod == -1) {
      _tmpMethod = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfMethod)) {
        _tmpMethod = null;
      } else {
        _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
      }
    }
    final String _tmpContent;
    if (_cursorIndexOfContent == -1) {
      _tmpContent = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfContent)) {
        _tmpContent = null;
      } else {
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
      }
    }
    final long _tmpCreateTime;
    if (_cursorIndexOfCreateTime == -1) {
      _tmpCreateTime = 0;
    } else {
      _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
    }
    final long _tmpUpdateTime;
    if (_cursorIndexOfUpdateTime == -1) {
      _tmpUpdateTime = 0;
    } else {
      _tmpUpdateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
    }
    // The constructor arguments follow the table's column order.
    final OkHttpCacheTable _entity = new OkHttpCacheTable(_tmpUrlId,_tmpPath,_tmpHeads,_tmpParams,_tmpMethod,_tmpContent,_tmpCreateTime,_tmpUpdateTime);
    return _entity;
  }
}
