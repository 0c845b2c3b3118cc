/*
 * Supplies Room with this database's two tables, PlayerHistoryTable and OkHttpCacheTable, and the
 * DAOs over them. createOpenHelper wraps a RoomOpenHelper delegate that creates or drops the
 * tables, runs the registered callbacks and, on each open, checks the stored schema against the
 * expected columns. onOpen also stores the database and starts the invalidation tracker that
 * createInvalidationTracker builds. The two DAO getters each build their implementation lazily,
 * once, over this instance. clearAllTables empties both tables in one transaction, then
 * checkpoints and compacts the file.
 */
package kit.ext;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kit.player.history.PlayerHistoryDao;
import kit.player.history.PlayerHistoryDao_Impl;

/**
 * Room database for InternalDb, found by Room under the name InternalDb_Impl. The identity hash
 * written to room_master_table must equal the one given to RoomOpenHelper; a table change needs a
 * new hash and a higher version.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InternalDb_Impl extends InternalDb {
  // Set once by getPlayerHistoryDao; volatile so that a thread reading it outside the lock sees a
  // fully built DAO.
  private volatile PlayerHistoryDao _playerHistoryDao;

  // Set once by getHttpCacheDao$kit, with the same volatile read outside the lock.
  private volatile OkHttpCacheDao _okHttpCacheDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The open helper compares schema version 1 with the file's version to choose between
    // creating, migrating or just opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column types and NOT NULL flags here must match onValidateSchema exactly, or the next
        // open fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `PlayerHistoryTable` (`mediaId` TEXT NOT NULL, `uri` TEXT, `title` TEXT, `position` INTEGER, `duration` INTEGER, `createTimeMs` INTEGER, `updateTimeMs` INTEGER, PRIMARY KEY(`mediaId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `OkHttpCacheTable` (`urlId` TEXT NOT NULL, `path` TEXT NOT NULL, `heads` TEXT, `params` TEXT, `method` TEXT, `content` TEXT, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`urlId`))");
        // Room's bookkeeping table; its single row holds the identity hash that is compared on
        // each open.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '232df8b24eeccd894cb87236bc2f896f')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when the database is rebuilt destructively; registered callbacks are told only
        // after both tables are gone.
        db.execSQL("DROP TABLE IF EXISTS `PlayerHistoryTable`");
        db.execSQL("DROP TABLE IF EXISTS `OkHttpCacheTable`");
        // mCallbacks is null when no callback was registered, hence the check in each hook.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is stored and the tracker initialised before the callbacks run, so
        // callbacks see a database Room already tracks.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Clears FTS sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each table is compared column by column (name, type, NOT NULL, primary key position)
        // with what the database holds; the first mismatch fails the open.
        final HashMap<String, TableInfo.Column> _columnsPlayerHistoryTable = new HashMap<String, TableInfo.Column>(7);
        // The arguments are name, type, notNull, primary-key position and default: mediaId is NOT
        // NULL and the first key column (1), while uri may be null and is outside the key (0).
        _columnsPlayerHistoryTable.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayerHistoryTable.put("uri", new TableInfo.Column("uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayerHistoryTable.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayerHistoryTable.put("position", new TableInfo.Column("position", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayerHistoryTable.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayerHistoryTable.put("createTimeMs", new TableInfo.Column("createTimeMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlayerHistoryTable.put("updateTimeMs", new TableInfo.Column("updateTimeMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlayerHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlayerHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlayerHistoryTable = new TableInfo("PlayerHistoryTable", _columnsPlayerHistoryTable, _foreignKeysPlayerHistoryTable, _indicesPlayerHistoryTable);
        // Reads the columns, foreign keys and indices that the open database actually has for this
        // table.
        final TableInfo _existingPlayerHistoryTable = TableInfo.read(db, "PlayerHistoryTable");
        if (!_infoPlayerHistoryTable.equals(_existingPlayerHistoryTable)) {
          // The message names the entity class and prints both descriptions, so the differing
          // column can be found by comparing them.
          return new RoomOpenHelper.ValidationResult(false, "PlayerHistoryTable(kit.player.history.PlayerHistoryTable).\n"
                  + " Expected:\n" + _infoPlayerHistoryTable + "\n"
                  + " Found:\n" + _existingPlayerHistoryTable);
        }
        final HashMap<String, TableInfo.Column> _columnsOkHttpCacheTable = new HashMap<String, TableInfo.Column>(8);
        _columnsOkHttpCacheTable.put("urlId", new TableInfo.Column("urlId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // path is NOT NULL, unlike the other text columns after urlId; createTime and updateTime
        // are NOT NULL integers.
        _columnsOkHttpCacheTable.put("path", new TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOkHttpCacheTable.put("heads", new TableInfo.Column("heads", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOkHttpCacheTable.put("params", new TableInfo.Column("params", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOkHttpCacheTable.put("method", new TableInfo.Column("method", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOkHttpCacheTable.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOkHttpCacheTable.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOkHttpCacheTable.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOkHttpCacheTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOkHttpCacheTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOkHttpCacheTable = new TableInfo("OkHttpCacheTable", _columnsOkHttpCacheTable, _foreignKeysOkHttpCacheTable, _indicesOkHttpCacheTable);
        final TableInfo _existingOkHttpCacheTable = TableInfo.read(db, "OkHttpCacheTable");
        if (!_infoOkHttpCacheTable.equals(_existingOkHttpCacheTable)) {
          return new RoomOpenHelper.ValidationResult(false, "OkHttpCacheTable(kit.ext.OkHttpCacheTable).\n"
                  + " Expected:\n" + _infoOkHttpCacheTable + "\n"
                  + " Found:\n" + _existingOkHttpCacheTable);
        }
        // Both tables matched, so the open proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "232df8b24eeccd894cb87236bc2f896f", "232df8b24eeccd894cb87236bc2f896f");
    // The configured name is the database file; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the builder's configuration, so the SQLite implementation is chosen
    // there.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so the tracker watches just the two named
    // tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PlayerHistoryTable","OkHttpCacheTable");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes commit together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PlayerHistoryTable`");
      _db.execSQL("DELETE FROM `OkHttpCacheTable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves the change into the main file and
      // VACUUM then shrinks it. SQLite rejects VACUUM inside a transaction, so it is skipped when
      // this call is nested in an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO class to the converter classes it declared; Room checks them against the
    // converters added on the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PlayerHistoryDao.class, PlayerHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OkHttpCacheDao.class, OkHttpCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so both this set and the list below are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public PlayerHistoryDao getPlayerHistoryDao() {
    // Double-checked locking: the unlocked read serves the common case, and the check under the
    // lock stops two threads from each building a DAO.
    if (_playerHistoryDao != null) {
      return _playerHistoryDao;
    } else {
      synchronized(this) {
        if(_playerHistoryDao == null) {
          _playerHistoryDao = new PlayerHistoryDao_Impl(this);
        }
        return _playerHistoryDao;
      }
    }
  }

  /**
   * httpCacheDao is internal in Kotlin, so its getter carries the module name "kit".
   */
  @Override
  public OkHttpCacheDao getHttpCacheDao$kit() {
    // Same lazy, locked creation as getPlayerHistoryDao.
    if (_okHttpCacheDao != null) {
      return _okHttpCacheDao;
    } else {
      synchronized(this) {
        if(_okHttpCacheDao == null) {
          _okHttpCacheDao = new OkHttpCacheDao_Impl(this);
        }
        return _okHttpCacheDao;
      }
    }
  }
}
