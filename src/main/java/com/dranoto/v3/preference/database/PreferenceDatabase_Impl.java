/*
 * Room builds the database by calling createOpenHelper and createInvalidationTracker, and this
 * class hands out one DAO of each kind. The open helper wraps a RoomOpenHelper delegate that
 * creates, drops, validates and opens the two tables. The CREATE statements, the TableInfo layouts
 * in onValidateSchema and the table names given to the tracker describe the same schema and have
 * to change together. The DAO getters build each DAO lazily, once per database instance.
 */
package com.dranoto.v3.preference.database;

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
 * Room database implementation for schema version 3 with the image_url and preview_url tables,
 * written by hand in the form of the other *_Impl classes; no annotation processor runs on it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PreferenceDatabase_Impl extends PreferenceDatabase {
  private volatile ImageUrlDao _imageUrlDao;

  private volatile PreviewUrlDao _previewUrlDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The identity hash passed after the delegate must equal the one written into
    // room_master_table below; otherwise Room finds the stored schema does not match when it opens
    // an existing file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The column types and NOT NULL flags here must agree with the TableInfo built in
        // onValidateSchema, or validation fails after a create or a migration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image_url` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `page_id` TEXT, `file_path` TEXT, `image_url` TEXT, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `orientation` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `preview_url` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ixritra_id` TEXT, `page` TEXT, `preview_url` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single identity row at that id, even if createAllTables runs
        // again on a database that already has one.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '72c2b4b88bf050acb08518f46dc370b8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Room calls this for a destructive migration: both data tables are dropped and each
        // registered callback hears of it through onDestructiveMigration. room_master_table is
        // left in place.
        _db.execSQL("DROP TABLE IF EXISTS `image_url`");
        _db.execSQL("DROP TABLE IF EXISTS `preview_url`");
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
        mDatabase = _db;
        // The opened database is stored and invalidation tracking is started on it before the
        // app's callbacks receive onOpen.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Drops any FTS sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected layout of image_url: primary key position 1 marks id as the only key column,
        // and the boolean is the NOT NULL flag. TableInfo.read gets the real layout from the file,
        // and any difference in names, types, nullability or key positions fails validation with
        // both layouts in the message.
        final HashMap<String, TableInfo.Column> _columnsImageUrl = new HashMap<String, TableInfo.Column>(7);
        _columnsImageUrl.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageUrl.put("page_id", new TableInfo.Column("page_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageUrl.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageUrl.put("image_url", new TableInfo.Column("image_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageUrl.put("width", new TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageUrl.put("height", new TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImageUrl.put("orientation", new TableInfo.Column("orientation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoImageUrl = new TableInfo("image_url", _columnsImageUrl, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingImageUrl = TableInfo.read(_db, "image_url");
        if (!_infoImageUrl.equals(_existingImageUrl)) {
          return new RoomOpenHelper.ValidationResult(false, "image_url(com.dranoto.v3.preference.ImageUrl).\n"
                  + " Expected:\n" + _infoImageUrl + "\n"
                  + " Found:\n" + _existingImageUrl);
        }
        // The same check for preview_url, where only id is NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPreviewUrl = new HashMap<String, TableInfo.Column>(4);
        _columnsPreviewUrl.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPreviewUrl.put("ixritra_id", new TableInfo.Column("ixritra_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPreviewUrl.put("page", new TableInfo.Column("page", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPreviewUrl.put("preview_url", new TableInfo.Column("preview_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoPreviewUrl = new TableInfo("preview_url", _columnsPreviewUrl, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingPreviewUrl = TableInfo.read(_db, "preview_url");
        if (!_infoPreviewUrl.equals(_existingPreviewUrl)) {
          return new RoomOpenHelper.ValidationResult(false, "preview_url(com.dranoto.v3.preference.PreviewUrl).\n"
                  + " Expected:\n" + _infoPreviewUrl + "\n"
                  + " Found:\n" + _existingPreviewUrl);
        }
        // Reached only when both tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "72c2b4b88bf050acb08518f46dc370b8", "d6f6b5aa3e5d1f1b5c2e1e6f0c1b6f0e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper factory comes from Room's configuration, which opens the file named by
    // configuration.name; a null name gives an in-memory database.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so the tracker observes only the two real
    // tables; a table left out of this list would not be tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "image_url","preview_url");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed on the
    // builder.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes run in one transaction, so neither table is emptied unless both deletes
      // succeed.
      _db.execSQL("DELETE FROM `image_url`");
      _db.execSQL("DELETE FROM `preview_url`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint followed by VACUUM shrinks the file.
      // VACUUM is skipped while an outer transaction is still open, because SQLite cannot vacuum
      // inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ImageUrlDao.class, ImageUrlDao_Impl.getRequiredConverters());
    // PreviewUrlDao_Impl reports an empty list, so that DAO needs no type converters.
    _typeConvertersMap.put(PreviewUrlDao.class, PreviewUrlDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // With no auto-migrations, a version change needs migrations given to the builder, or a
    // destructive fallback, or opening fails.
    return Arrays.asList();
  }

  @Override
  public ImageUrlDao getImageUrlDao() {
    // Double-checked locking: the volatile field lets later calls return without taking the lock,
    // and the second check inside the lock stops two threads from each building a DAO.
    if (_imageUrlDao != null) {
      return _imageUrlDao;
    } else {
      synchronized(this) {
        if(_imageUrlDao == null) {
          _imageUrlDao = new ImageUrlDao_Impl(this);
        }
        return _imageUrlDao;
      }
    }
  }

  @Override
  public PreviewUrlDao getPreviewUrlDao() {
    if (_previewUrlDao != null) {
      return _previewUrlDao;
    } else {
      synchronized(this) {
        if(_previewUrlDao == null) {
          _previewUrlDao = new PreviewUrlDao_Impl(this);
        }
        return _previewUrlDao;
      }
    }
  }
}
