/*
 * Opens the SQLite file for NotificationDatabase and keeps its schema in step with
 * NotificationEntity at version 1. createOpenHelper gives Room's open helper a delegate. That
 * delegate creates the notifications table and Room's master table, drops tables on destructive
 * migration, checks the table on disk against the expected columns, and starts the invalidation
 * tracker when the file opens. The tracker watches the single notifications table, which is what
 * lets the DAO's LiveData refresh. notificationDao builds the DAO lazily, once per database.
 */
package ai.ixritra.aibooks.notifications.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The concrete notifications database in the form Room generates, for the NotificationEntity
 * table that NotificationDao_Impl reads and writes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDatabase_Impl extends NotificationDatabase {
  private volatile NotificationDao _notificationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 1 is the schema version. A file at another version needs a migration, and
    // NotificationDatabase's builder registers none and sets fallbackToDestructiveMigration, so
    // its tables are dropped and created again.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // sentAt is the primary key, so only one notification per sentAt value can be stored. A
        // later insert with the same value is ignored.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`sentAt` INTEGER NOT NULL, `action` TEXT, `emailNotification` INTEGER NOT NULL, `message` TEXT, `name` TEXT, `notificationPillar` TEXT, `pillar` INTEGER NOT NULL, `pillarType` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `pushNotification` INTEGER NOT NULL, `reference` TEXT, `subject` TEXT, `isNew` INTEGER NOT NULL, PRIMARY KEY(`sentAt`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room compares the stored identity hash with the two hash arguments below to detect a
        // changed schema on later opens, so all three must match.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '25ccfbc12ee7fbf3925831e9ff38fad4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the app table is dropped, and then each registered callback is told the data was
        // wiped.
        _db.execSQL("DROP TABLE IF EXISTS `notifications`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Records the open database and starts invalidation tracking before user callbacks run.
        // Without the tracker, getNotifications' LiveData would not refresh after writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of the table: name, type, NOT NULL flag and primary-key position for each
        // of the 13 columns. Only sentAt has position 1.
        final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(13);
        _columns.put("sentAt", new TableInfo.Column("sentAt", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("action", new TableInfo.Column("action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("emailNotification", new TableInfo.Column("emailNotification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("notificationPillar", new TableInfo.Column("notificationPillar", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("pillar", new TableInfo.Column("pillar", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("pillarType", new TableInfo.Column("pillarType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("pushNotification", new TableInfo.Column("pushNotification", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("reference", new TableInfo.Column("reference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("subject", new TableInfo.Column("subject", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columns.put("isNew", new TableInfo.Column("isNew", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _info = new TableInfo("notifications", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existing = TableInfo.read(_db, "notifications");
        // Any difference fails validation and Room will not open the database, for example a field
        // added to the entity without a version change. The message lists the expected and found
        // tables.
        if (! _info.equals(_existing)) {
          return new RoomOpenHelper.ValidationResult(false, "notifications(ai.ixritra.aibooks.notifications.local.entity.NotificationEntity).\n"
                  + " Expected:\n" + _info + "\n"
                  + " Found:\n" + _existing);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "25ccfbc12ee7fbf3925831e9ff38fad4", "25ccfbc12ee7fbf3925831e9ff38fad4");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The two maps are empty because there are no views or shadow tables, so notifications is the
    // only table tracked.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "notifications");
  }

  @Override
  public void clearAllTables() {
    // Deletes with blocking I/O, so calling it on the main thread throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `notifications`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log, then VACUUMs when no transaction is open, so the space of
      // the deleted rows goes back to the file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the DAO with its empty converter list.
    _typeConvertersMap.put(NotificationDao.class, NotificationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // The database defines no automatic migrations.
    return Arrays.asList();
  }

  @Override
  public NotificationDao notificationDao() {
    // Double-checked lazy creation. The volatile read is the lock-free fast path, and the second
    // check under the lock means only one DAO is built when threads race.
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDao_Impl(this);
        }
        return _notificationDao;
      }
    }
  }
}
