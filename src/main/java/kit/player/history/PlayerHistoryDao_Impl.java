/*
 * Stores, removes, changes and reads PlayerHistoryTable rows in a Room database, with each write
 * matched or keyed by mediaId. Three statement adapters are built once in the constructor. Each
 * binds an entity's seven columns into an insert, a delete by mediaId or an update by mediaId. The
 * insert, delete and update methods run one adapter over a whole array inside a single transaction
 * and report completion through a coroutine Continuation. The read methods take a query built by
 * the caller, run it through DBUtil.query and turn each row into an entity with
 * __entityFromCursor. They do this either once through CoroutinesRoom or again and again through
 * LiveData that the invalidation tracker refreshes when PlayerHistoryTable changes.
 */
package kit.player.history;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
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

@SuppressWarnings("unchecked")
public final class PlayerHistoryDao_Impl implements PlayerHistoryDao {
  /**
   * The one database handle that every adapter, transaction and query in this class goes through;
   * its invalidation tracker also drives the LiveData reads.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PlayerHistoryTable> __insertionAdapterOfPlayerHistoryTable;

  /**
   * Deletion and update share this adapter type and differ only in the SQL and bind steps set in
   * the constructor.
   */
  private final EntityDeletionOrUpdateAdapter<PlayerHistoryTable> __deletionAdapterOfPlayerHistoryTable;

  private final EntityDeletionOrUpdateAdapter<PlayerHistoryTable> __updateAdapterOfPlayerHistoryTable;

  public PlayerHistoryDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPlayerHistoryTable = new EntityInsertionAdapter<PlayerHistoryTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint conflict abort this statement and throw, which lets the
        // surrounding transaction in insert roll back.
        return "INSERT OR ABORT INTO `PlayerHistoryTable` (`mediaId`,`uri`,`title`,`position`,`duration`,`createTimeMs`,`updateTimeMs`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PlayerHistoryTable entity) {
        // Indexes 1 to 7 follow the column order of the INSERT list. Each nullable field is bound
        // as SQL NULL when absent and otherwise as text or a 64-bit integer, so a null position is
        // stored as NULL rather than 0.
        stmt.bindString(1, entity.getMediaId());
        if (entity.getUri() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getUri());
        }
        if (entity.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getTitle());
        }
        if (entity.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, entity.getPosition());
        }
        if (entity.getDuration() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, entity.getDuration());
        }
        if (entity.getCreateTimeMs() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, entity.getCreateTimeMs());
        }
        if (entity.getUpdateTimeMs() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, entity.getUpdateTimeMs());
        }
      }
    };
    this.__deletionAdapterOfPlayerHistoryTable = new EntityDeletionOrUpdateAdapter<PlayerHistoryTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Rows are matched only on mediaId, so the other fields of a passed entity have no effect
        // on which row is removed.
        return "DELETE FROM `PlayerHistoryTable` WHERE `mediaId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PlayerHistoryTable entity) {
        stmt.bindString(1, entity.getMediaId());
      }
    };
    this.__updateAdapterOfPlayerHistoryTable = new EntityDeletionOrUpdateAdapter<PlayerHistoryTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The WHERE placeholder gets the same mediaId as the first SET placeholder. A row is
        // therefore found by its current mediaId, and every other column is overwritten, null
        // fields included, while mediaId itself cannot be changed this way.
        return "UPDATE OR ABORT `PlayerHistoryTable` SET `mediaId` = ?,`uri` = ?,`title` = ?,`position` = ?,`duration` = ?,`createTimeMs` = ?,`updateTimeMs` = ? WHERE `mediaId` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final PlayerHistoryTable entity) {
        stmt.bindString(1, entity.getMediaId());
        if (entity.getUri() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getUri());
        }
        if (entity.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getTitle());
        }
        if (entity.getPosition() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, entity.getPosition());
        }
        if (entity.getDuration() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, entity.getDuration());
        }
        if (entity.getCreateTimeMs() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, entity.getCreateTimeMs());
        }
        if (entity.getUpdateTimeMs() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, entity.getUpdateTimeMs());
        }
        stmt.bindString(8, entity.getMediaId());
      }
    };
  }

  @Override
  public Object insert(final PlayerHistoryTable[] historyTables, final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable on its transaction dispatcher; the suspend result
    // is delivered through $completion.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // One transaction covers the whole array. If the third of five rows hits an ABORT
        // conflict, setTransactionSuccessful is skipped and endTransaction rolls back the two rows
        // already inserted.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPlayerHistoryTable.insert(historyTables);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final PlayerHistoryTable[] historyTables, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handleMultiple runs the DELETE once per entity and its affected-row count is
          // discarded, so entities with no matching row pass silently.
          __deletionAdapterOfPlayerHistoryTable.handleMultiple(historyTables);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final PlayerHistoryTable[] historyTables, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // As with delete, entities whose mediaId matches no row change nothing and raise no
          // error.
          __updateAdapterOfPlayerHistoryTable.handleMultiple(historyTables);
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
    // CoroutinesRoom.execute cancels this signal if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The false flag tells DBUtil not to copy the cursor into memory before reading it.
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          final long _result;
          // Only column 0 of the first row is read, so the query should select a single count. For
          // example, SELECT COUNT(*) returning 12 yields 12L, and a query with no rows yields 0L
          // rather than null.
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
      final Continuation<? super List<? extends PlayerHistoryTable>> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PlayerHistoryTable>>() {
      @Override
      @NonNull
      public List<PlayerHistoryTable> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          // The list is presized to the cursor's row count and filled in cursor order, so the
          // query's ORDER BY decides list order. No rows gives an empty list, not null.
          final List<PlayerHistoryTable> _result = new ArrayList<PlayerHistoryTable>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlayerHistoryTable _item;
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
  public LiveData<List<PlayerHistoryTable>> queryListToLiveData(final SupportSQLiteQuery sql) {
    // The callable runs when the LiveData becomes active and again whenever the tracker reports
    // PlayerHistoryTable invalidated. Observers therefore get a fresh full list after insert,
    // delete or update.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PlayerHistoryTable"}, false, new Callable<List<PlayerHistoryTable>>() {
      @Override
      @Nullable
      public List<PlayerHistoryTable> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          final List<PlayerHistoryTable> _result = new ArrayList<PlayerHistoryTable>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PlayerHistoryTable _item;
            _item = __entityFromCursor(_cursor);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Object queryFirst(final SupportSQLiteQuery sql, final Continuation<? super PlayerHistoryTable> $completion) {
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PlayerHistoryTable>() {
      @Override
      @Nullable
      public PlayerHistoryTable call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          final PlayerHistoryTable _result;
          // Only the first row is mapped and any further rows are ignored, so callers wanting a
          // specific entry should order or limit the query. An empty result yields null.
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

  @Override
  public LiveData<PlayerHistoryTable> queryFirstToLiveData(final SupportSQLiteQuery sql) {
    // Like queryFirst, this emits null when the query matches no row, and it re-emits after each
    // change to PlayerHistoryTable.
    return __db.getInvalidationTracker().createLiveData(new String[]{"PlayerHistoryTable"}, false, new Callable<PlayerHistoryTable>() {
      @Override
      @Nullable
      public PlayerHistoryTable call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, sql, false, null);
        try {
          final PlayerHistoryTable _result;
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
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps directly to String or Long.
    return Collections.emptyList();
  }

  @NonNull
  private PlayerHistoryTable __entityFromCursor(@NonNull final Cursor _cursor) {
    // Columns are looked up by name, and -1 marks a column missing from the query's projection.
    // For example, SELECT mediaId, title gives an entity whose uri, position, duration and both
    // time fields are null.
    final int _cursorIndexOfMediaId = CursorUtil.getColumnIndex(_cursor, "mediaId");
    final int _cursorIndexOfUri = CursorUtil.getColumnIndex(_cursor, "uri");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "title");
    final int _cursorIndexOfPosition = CursorUtil.getColumnIndex(_cursor, "position");
    final int _cursorIndexOfDuration = CursorUtil.getColumnIndex(_cursor, "duration");
    final int _cursorIndexOfCreateTimeMs = CursorUtil.getColumnIndex(_cursor, "createTimeMs");
    final int _cursorIndexOfUpdateTimeMs = CursorUtil.getColumnIndex(_cursor, "updateTimeMs");
    final String _tmpMediaId;
    if (_cursorIndexOfMediaId == -1) {
      _tmpMediaId = null;
    } else {
      _tmpMediaId = _cursor.getString(_cursorIndexOfMediaId);
    }
    final String _tmpUri;
    if (_cursorIndexOfUri == -1) {
      _tmpUri = null;
    } else {
      // A present column holding SQL NULL is also mapped to null, so to callers a missing column
      // and a NULL value look the same.
      if (_cursor.isNull(_cursorIndexOfUri)) {
        _tmpUri = null;
      } else {
        _tmpUri = _cursor.getString(_cursorIndexOfUri);
      }
    }
    final String _tmpTitle;
    if (_cursorIndexOfTitle == -1) {
      _tmpTitle = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfTitle)) {
        _tmpTitle = null;
      } else {
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
      }
    }
    final Long _tmpPosition;
    if (_cursorIndexOfPosition == -1) {
      _tmpPosition = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfPosition)) {
        _tmpPosition = null;
      } else {
        // Long values are read with getLong and boxed, which reverses the bindLong steps in the
        // adapters.
        _tmpPosition = _cursor.getLong(_cursorIndexOfPosition);
      }
    }
    final Long _tmpDuration;
    if (_cursorIndexOfDuration == -1) {
      _tmpDuration = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfDuration)) {
        _tmpDuration = null;
      } else {
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
      }
    }
    final Long _tmpCreateTimeMs;
    if (_cursorIndexOfCreateTimeMs == -1) {
      _tmpCreateTimeMs = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfCreateTimeMs)) {
        _tmpCreateTimeMs = null;
      } else {
        _tmpCreateTimeMs = _cursor.getLong(_cursorIndexOfCreateTimeMs);
      }
    }
    final Long _tmpUpdateTimeMs;
    if (_cursorIndexOfUpdateTimeMs == -1) {
      _tmpUpdateTimeMs = null;
    } else {
      if (_cursor.isNull(_cursorIndexOfUpdateTimeMs)) {
        _tmpUpdateTimeMs = null;
      } else {
        _tmpUpdateTimeMs = _cursor.getLong(_cursorIndexOfUpdateTimeMs);
      }
    }
    // Arguments follow the same order as the column list used by the INSERT and UPDATE statements.
    final PlayerHistoryTable _entity = new PlayerHistoryTable(_tmpMediaId,_tmpUri,_tmpTitle,_tmpPosition,_tmpDuration,_tmpCreateTimeMs,_tmpUpdateTimeMs);
    return _entity;
  }
}
