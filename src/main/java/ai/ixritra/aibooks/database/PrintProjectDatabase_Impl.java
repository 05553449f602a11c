/*
 * Implements the Room database for a single PrintProject table at schema version 10.
 * RoomOpenHelper drives the delegate below. createAllTables runs on a new file, dropAllTables runs
 * on destructive migration, and onValidateSchema compares the expected column layout with what
 * SQLite reports. onOpen stores the live database and starts invalidation tracking before any
 * registered callbacks run. printProjectsDao lazily creates one DAO per database instance and
 * shares it across threads.
 */
package ai.ixritra.aibooks.database;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class PrintProjectDatabase_Impl extends PrintProjectDatabase {
  // This field is volatile so that the double-checked locking in printProjectsDao publishes a
  // fully built DAO to other threads.
  private volatile PrintProjectDao _printProjectDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 10 passed here is the schema version. With the helper's fallbackToDestructiveMigration,
    // a stored version without a migration leads to dropAllTables followed by createAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(10) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column names, types and NOT NULL flags here must match the TableInfo built in
        // onValidateSchema, or validation fails on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PrintProject` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdTime` INTEGER NOT NULL, `title` TEXT, `ixritraId` TEXT, `gpsBookId` TEXT, `state` INTEGER, `printItems` TEXT, `productId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This row keeps the identity hash that Room compares on each open, to detect a schema
        // change made without a version bump.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '02d1d9ed9dfd080ff8f777e43601ff8b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `PrintProject`");
        // Registered callbacks are told after the drop, so they can react to the loss of all rows.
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
        // mDatabase is set before the tracker starts, because the tracker and later queries run
        // against it.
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
        // This runs before any migration steps are applied.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPrintProject = new HashMap<String, TableInfo.Column>(8);
        // In each column the boolean is notNull and the number is the primary-key position. Only
        // id has position 1; every other column uses 0, meaning it is not part of the key.
        _columnsPrintProject.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintProject.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintProject.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintProject.put("ixritraId", new TableInfo.Column("ixritraId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintProject.put("gpsBookId", new TableInfo.Column("gpsBookId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintProject.put("state", new TableInfo.Column("state", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintProject.put("printItems", new TableInfo.Column("printItems", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPrintProject.put("productId", new TableInfo.Column("productId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrintProject = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrintProject = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrintProject = new TableInfo("PrintProject", _columnsPrintProject, _foreignKeysPrintProject, _indicesPrintProject);
        final TableInfo _existingPrintProject = TableInfo.read(_db, "PrintProject");
        // A mismatch returns an invalid result whose message lists the expected and found layouts,
        // and Room then refuses to open the database.
        if (! _infoPrintProject.equals(_existingPrintProject)) {
          return new RoomOpenHelper.ValidationResult(false, "PrintProject(ai.ixritra.aibooks.database.PrintProject).\n"
                  + " Expected:\n" + _infoPrintProject + "\n"
                  + " Found:\n" + _existingPrintProject);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "02d1d9ed9dfd080ff8f777e43601ff8b", "9f2935e164d5fe135d4e44a3cfad2240");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The name comes from the builder (DB_NAME in the helper), so this opens that file.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the PrintProject table is observed; there are no views or shadow tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PrintProject");
  }

  @Override
  public void clearAllTables() {
    // Room skips this main-thread check when allowMainThreadQueries was set, as every builder in
    // the helper does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PrintProject`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM sit in finally, so space is reclaimed even if the delete throws.
      // VACUUM runs only outside a transaction, because SQLite rejects it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO is mapped to the converter classes it needs, so Room can check that they are
    // supplied when the database is built.
    _typeConvertersMap.put(PrintProjectDao.class, PrintProjectDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto-migrations are declared, so this list is empty.
    return Arrays.asList();
  }

  @Override
  public PrintProjectDao printProjectsDao() {
    // After the first creation this returns without taking the lock.
    if (_printProjectDao != null) {
      return _printProjectDao;
    } else {
      synchronized(this) {
        // The field is checked again under the lock, so two threads that both saw null still
        // create only one DAO.
        if(_printProjectDao == null) {
          _printProjectDao = new PrintProjectDao_Impl(this);
        }
        return _printProjectDao;
      }
    }
  }
}
