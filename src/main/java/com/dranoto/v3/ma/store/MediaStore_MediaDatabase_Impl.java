/*
 * Implements the media Room database. It supplies the open helper that creates, validates and
 * drops the two tables, plus the invalidation tracker and the method that clears all tables.
 * RoomOpenHelper drives the delegate at schema version 1 and compares the stored identity hash
 * with the one passed in. From that comparison it chooses table creation, destructive dropping or
 * schema validation. Validation rebuilds the expected TableInfo for each table and compares it
 * with what SQLite reports. The DAO is created lazily, once per database instance.
 */
package com.dranoto.v3.ma.store;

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

import com.dranoto.v3.ma.store.MediaStore.MediaDao;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaStore_MediaDatabase_Impl extends MediaStore.MediaDatabase {
  // volatile so that the unlocked fast path in getMediaDao sees a fully constructed DAO.
  private volatile MediaDao _mediaDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) declares schema version 1; RoomOpenHelper uses it together with the hashes
    // passed at the end to decide whether to create, migrate or validate.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // file is NOT NULL, the primary key and also a unique index; onValidateSchema expects
        // exactly these.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaEntity` (`file` TEXT NOT NULL, `matList` BLOB, PRIMARY KEY(`file`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_MediaEntity_file` ON `MediaEntity` (`file`)");
        // fileList holds the sorted JSON key, and correlation is a NOT NULL real.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MediaListEntity` (`fileList` TEXT NOT NULL, `correlation` REAL NOT NULL, PRIMARY KEY(`fileList`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_MediaListEntity_fileList` ON `MediaListEntity` (`fileList`)");
        // The identity hash written here must equal the first hash passed to RoomOpenHelper for
        // the schema to be accepted on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a3aa7adcf2cde9ea024f434975f3a7e3')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration, which MediaStore's builder enables. Both tables are
        // dropped so that they can be recreated, and the registered callbacks are notified.
        _db.execSQL("DROP TABLE IF EXISTS `MediaEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `MediaListEntity`");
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
        // mDatabase is set and the tracker initialised before the callbacks run, so the callbacks
        // see a ready database.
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
        // Removes FTS sync triggers before a migration; no FTS tables are declared here.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives its name, SQL type, not-null flag and primary key position. file is
        // key column 1, while matList is nullable and not part of the key.
        final HashMap<String, TableInfo.Column> _columnsMediaEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsMediaEntity.put("file", new TableInfo.Column("file", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaEntity.put("matList", new TableInfo.Column("matList", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaEntity = new HashSet<TableInfo.Index>(1);
        _indicesMediaEntity.add(new TableInfo.Index("index_MediaEntity_file", true, Arrays.asList("file"), Arrays.asList("ASC")));
        final TableInfo _infoMediaEntity = new TableInfo("MediaEntity", _columnsMediaEntity, _foreignKeysMediaEntity, _indicesMediaEntity);
        final TableInfo _existingMediaEntity = TableInfo.read(_db, "MediaEntity");
        // Any difference in columns, indices or foreign keys fails validation, and the message
        // shows both the expected and the found description.
        if (! _infoMediaEntity.equals(_existingMediaEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "MediaEntity(com.dranoto.v3.ma.store.MediaStore.MediaEntity).\n"
                  + " Expected:\n" + _infoMediaEntity + "\n"
                  + " Found:\n" + _existingMediaEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaListEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsMediaListEntity.put("fileList", new TableInfo.Column("fileList", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // correlation has primary key position 0, so only fileList forms the key.
        _columnsMediaListEntity.put("correlation", new TableInfo.Column("correlation", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaListEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaListEntity = new HashSet<TableInfo.Index>(1);
        _indicesMediaListEntity.add(new TableInfo.Index("index_MediaListEntity_fileList", true, Arrays.asList("fileList"), Arrays.asList("ASC")));
        final TableInfo _infoMediaListEntity = new TableInfo("MediaListEntity", _columnsMediaListEntity, _foreignKeysMediaListEntity, _indicesMediaListEntity);
        final TableInfo _existingMediaListEntity = TableInfo.read(_db, "MediaListEntity");
        if (! _infoMediaListEntity.equals(_existingMediaListEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "MediaListEntity(com.dranoto.v3.ma.store.MediaStore.MediaListEntity).\n"
                  + " Expected:\n" + _infoMediaListEntity + "\n"
                  + " Found:\n" + _existingMediaListEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a3aa7adcf2cde9ea024f434975f3a7e3", "fd0d51f12d87c9b479540c529c677457");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory builds the helper under the name given to the builder, which is v3.ma.db when
    // the database is created through MediaStore.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the two entity tables are observed; there are no shadow or view tables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "MediaEntity","MediaListEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes run in one transaction, so either both tables are emptied or neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `MediaEntity`");
      _db.execSQL("DELETE FROM `MediaListEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint is taken. VACUUM runs only outside an
      // enclosing transaction, because SQLite refuses to run it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to its required converter classes, which is an empty list.
    _typeConvertersMap.put(MediaDao.class, MediaStore_MediaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs exist, and MediaStore's builder adds no migrations. So a version
    // change falls back to dropping the tables.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // Double-checked locking: the volatile read skips the lock once the DAO is built. The second
  // check inside the lock stops concurrent first calls from creating two DAOs.
  @Override
  MediaDao getMediaDao() {
    if (_mediaDao != null) {
      return _mediaDao;
    } else {
      synchronized(this) {
        if(_mediaDao == null) {
          _mediaDao = new MediaStore_MediaDao_Impl(this);
        }
        return _mediaDao;
      }
    }
  }
}
