/*
 * Backs the SDK's Room database: the open helper built in createOpenHelper creates eleven tables
 * in a new database file, checks each table's shape against an expected description when asked to
 * validate, and drops them all when Room falls back to a destructive migration. The schema version
 * is 1 and no auto-migrations are declared. The invalidation tracker watches the same eleven table
 * names, and clearAllTables deletes their rows in one transaction. The three DAO getters each
 * lazily create one shared DAO per database instance, using double-checked locking on volatile
 * fields.
 */
package ai.ixritra.internal.common.db;

import ai.ixritra.internal.collection.CollectionDao;
import ai.ixritra.internal.collection.CollectionDao_Impl;
import ai.ixritra.internal.layout.LayoutDao;
import ai.ixritra.internal.layout.LayoutDao_Impl;
import ai.ixritra.internal.ixritra.IxritraDao;
import ai.ixritra.internal.ixritra.IxritraDao_Impl;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of IxritraSdkDatabase. It owns creating, validating, clearing and
 * observing the eleven tables, and hands out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IxritraSdkDatabase_Impl extends IxritraSdkDatabase {
  // Cached DAO, null until getCollectionDao first runs; volatile so a thread reading it outside
  // the lock sees a fully constructed object.
  private volatile CollectionDao _collectionDao;

  // Cached IxritraDao, filled on first call to getIxritraDao under the same locking rule as
  // _collectionDao.
  private volatile IxritraDao _ixritraDao;

  // Cached LayoutDao, filled on first call to getLayoutDao under the same locking rule as
  // _collectionDao.
  private volatile LayoutDao _layoutDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to Delegate is the schema version, and the two strings after the delegate are
    // the identity hash and legacy hash that RoomOpenHelper compares with the stored one to detect
    // a schema that differs from this code.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs for a new database file; IF NOT EXISTS keeps a rerun from failing. No foreign keys
        // or indices are declared, so the *_id columns linking tables are plain integers and
        // deleting a parent row leaves its child rows in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Media` (`file_path` TEXT NOT NULL, PRIMARY KEY(`file_path`))");
        // AUTOINCREMENT makes SQLite never reuse an id, even after rows are deleted, because the
        // sqlite_sequence counter survives DELETE.
        db.execSQL("CREATE TABLE IF NOT EXISTS `collection` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `collection_type` TEXT, `cover_photo` TEXT, `start_time` INTEGER, `end_time` INTEGER)");
        // The composite key allows one row per (collection_id, file_path) pair: the same file may
        // belong to several collections but appear only once in each.
        db.execSQL("CREATE TABLE IF NOT EXISTS `collection_media` (`collection_id` INTEGER NOT NULL, `file_path` TEXT NOT NULL, `group_index_sub_collection` INTEGER, `group_index_location` INTEGER, `group_index_time` INTEGER, `group_index_duplicate` INTEGER, PRIMARY KEY(`collection_id`, `file_path`))");
        // `index` is backquoted because INDEX is an SQL keyword; the key allows one title per
        // position within a collection.
        db.execSQL("CREATE TABLE IF NOT EXISTS `collection_title` (`collection_id` INTEGER NOT NULL, `index` INTEGER NOT NULL, `title` TEXT, PRIMARY KEY(`collection_id`, `index`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ixritra` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `collection_id` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `page` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ixritra_id` INTEGER NOT NULL, `page_index` INTEGER NOT NULL, `page_type_index` INTEGER NOT NULL, `layout_option` INTEGER NOT NULL)");
        // file_path is nullable here, unlike in Media, so an element row can exist without a file.
        db.execSQL("CREATE TABLE IF NOT EXISTS `page_element` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `page_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `file_path` TEXT, `flip` INTEGER NOT NULL, `rotation` INTEGER NOT NULL)");
        // Unlike collection_title, this table keys on its own id, so two rows may share the same
        // parent_id and index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ixritra_title` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parent_id` INTEGER NOT NULL, `index` INTEGER NOT NULL, `title` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ixritra_layout` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ixritra_id` INTEGER NOT NULL, `theme_id` TEXT)");
        // Each row pairs one page with one ixritra_layout row through two required integer
        // columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `page_layout` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `page_id` INTEGER NOT NULL, `ixritra_layout_id` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `page_element_layout` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `page_layout_id` INTEGER NOT NULL, `page_element_id` INTEGER NOT NULL, `source_left` REAL, `source_top` REAL, `source_right` REAL, `source_bottom` REAL, `target_left` REAL, `target_top` REAL, `target_right` REAL, `target_bottom` REAL)");
        // On later opens RoomOpenHelper reads the identity hash from this table; if it differs
        // from the one passed to RoomOpenHelper, the database is not opened as-is.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps the table at a single row even if this
        // statement runs again.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '745d304e40c2d7b07936ae6aee5661f0')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Dropping order does not matter here because no table declares a foreign key to another.
        db.execSQL("DROP TABLE IF EXISTS `Media`");
        db.execSQL("DROP TABLE IF EXISTS `collection`");
        db.execSQL("DROP TABLE IF EXISTS `collection_media`");
        db.execSQL("DROP TABLE IF EXISTS `collection_title`");
        db.execSQL("DROP TABLE IF EXISTS `ixritra`");
        db.execSQL("DROP TABLE IF EXISTS `page`");
        db.execSQL("DROP TABLE IF EXISTS `page_element`");
        db.execSQL("DROP TABLE IF EXISTS `ixritra_title`");
        db.execSQL("DROP TABLE IF EXISTS `ixritra_layout`");
        db.execSQL("DROP TABLE IF EXISTS `page_layout`");
        db.execSQL("DROP TABLE IF EXISTS `page_element_layout`");
        // Callbacks registered on the database builder are told only after every table is gone;
        // the list may be null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs after createAllTables has built the tables, so callbacks can insert seed rows into
        // them.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored and the invalidation tracker set up on it before callbacks run,
        // so changes those callbacks make are seen by observers.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before migrations run; this schema has no FTS tables (the
        // shadow table map below is empty), so there are none to remove.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to restore after migrating, since onPreMigrate removed only FTS triggers and none
      // exist.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Every table is checked the same way: an expected TableInfo is built from each column's
        // name, type, not-null flag and primary key position (0 for columns outside the key), the
        // stored shape is read with TableInfo.read, and the two are compared; the first mismatch
        // returns a failed result and later tables are not checked.
        final HashMap<String, TableInfo.Column> _columnsMedia = new HashMap<String, TableInfo.Column>(1);
        // file_path is the only column and the whole primary key, so its key position is 1.
        _columnsMedia.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMedia = new TableInfo("Media", _columnsMedia, _foreignKeysMedia, _indicesMedia);
        final TableInfo _existingMedia = TableInfo.read(db, "Media");
        // TableInfo.equals compares columns, foreign keys and indices; a table missing from the
        // file reads back with no columns and fails this check.
        if (!_infoMedia.equals(_existingMedia)) {
          // The message names the table, the entity class in parentheses, then the expected and
          // found shapes, so the differing column can be spotted by comparing the two dumps.
          return new RoomOpenHelper.ValidationResult(false, "Media(ai.ixritra.internal.common.Media).\n"
                  + " Expected:\n" + _infoMedia + "\n"
                  + " Found:\n" + _existingMedia);
        }
        final HashMap<String, TableInfo.Column> _columnsCollection = new HashMap<String, TableInfo.Column>(5);
        // INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL maps to notNull true and key position 1; the
        // four nullable columns after it use position 0.
        _columnsCollection.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("collection_type", new TableInfo.Column("collection_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("cover_photo", new TableInfo.Column("cover_photo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("start_time", new TableInfo.Column("start_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("end_time", new TableInfo.Column("end_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollection = new TableInfo("collection", _columnsCollection, _foreignKeysCollection, _indicesCollection);
        final TableInfo _existingCollection = TableInfo.read(db, "collection");
        if (!_infoCollection.equals(_existingCollection)) {
          return new RoomOpenHelper.ValidationResult(false, "collection(ai.ixritra.internal.collection.CollectionEntity).\n"
                  + " Expected:\n" + _infoCollection + "\n"
                  + " Found:\n" + _existingCollection);
        }
        final HashMap<String, TableInfo.Column> _columnsCollectionMedia = new HashMap<String, TableInfo.Column>(6);
        // Positions 1 and 2 must follow the order in PRIMARY KEY(`collection_id`, `file_path`);
        // swapping them here would fail validation on every existing database.
        _columnsCollectionMedia.put("collection_id", new TableInfo.Column("collection_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("file_path", new TableInfo.Column("file_path", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("group_index_sub_collection", new TableInfo.Column("group_index_sub_collection", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("group_index_location", new TableInfo.Column("group_index_location", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("group_index_time", new TableInfo.Column("group_index_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionMedia.put("group_index_duplicate", new TableInfo.Column("group_index_duplicate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollectionMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollectionMedia = new TableInfo("collection_media", _columnsCollectionMedia, _foreignKeysCollectionMedia, _indicesCollectionMedia);
        final TableInfo _existingCollectionMedia = TableInfo.read(db, "collection_media");
        if (!_infoCollectionMedia.equals(_existingCollectionMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "collection_media(ai.ixritra.internal.collection.CollectionMedia).\n"
                  + " Expected:\n" + _infoCollectionMedia + "\n"
                  + " Found:\n" + _existingCollectionMedia);
        }
        // Same two-part key as collection_media: collection_id at position 1, `index` at 2.
        final HashMap<String, TableInfo.Column> _columnsCollectionTitle = new HashMap<String, TableInfo.Column>(3);
        _columnsCollectionTitle.put("collection_id", new TableInfo.Column("collection_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionTitle.put("index", new TableInfo.Column("index", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollectionTitle.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionTitle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollectionTitle = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollectionTitle = new TableInfo("collection_title", _columnsCollectionTitle, _foreignKeysCollectionTitle, _indicesCollectionTitle);
        final TableInfo _existingCollectionTitle = TableInfo.read(db, "collection_title");
        if (!_infoCollectionTitle.equals(_existingCollectionTitle)) {
          return new RoomOpenHelper.ValidationResult(false, "collection_title(ai.ixritra.internal.collection.CollectionTitle).\n"
                  + " Expected:\n" + _infoCollectionTitle + "\n"
                  + " Found:\n" + _existingCollectionTitle);
        }
        final HashMap<String, TableInfo.Column> _columnsIxritra = new HashMap<String, TableInfo.Column>(2);
        _columnsIxritra.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // collection_id is NOT NULL but outside the key, so notNull is true with position 0.
        _columnsIxritra.put("collection_id", new TableInfo.Column("collection_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIxritra = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIxritra = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIxritra = new TableInfo("ixritra", _columnsIxritra, _foreignKeysIxritra, _indicesIxritra);
        final TableInfo _existingIxritra = TableInfo.read(db, "ixritra");
        if (!_infoIxritra.equals(_existingIxritra)) {
          return new RoomOpenHelper.ValidationResult(false, "ixritra(ai.ixritra.internal.ixritra.IxritraEntity).\n"
                  + " Expected:\n" + _infoIxritra + "\n"
                  + " Found:\n" + _existingIxritra);
        }
        final HashMap<String, TableInfo.Column> _columnsPage = new HashMap<String, TableInfo.Column>(5);
        _columnsPage.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("ixritra_id", new TableInfo.Column("ixritra_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("page_index", new TableInfo.Column("page_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("page_type_index", new TableInfo.Column("page_type_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("layout_option", new TableInfo.Column("layout_option", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPage = new TableInfo("page", _columnsPage, _foreignKeysPage, _indicesPage);
        final TableInfo _existingPage = TableInfo.read(db, "page");
        if (!_infoPage.equals(_existingPage)) {
          return new RoomOpenHelper.ValidationResult(false, "page(ai.ixritra.internal.ixritra.PageEntity).\n"
                  + " Expected:\n" + _infoPage + "\n"
                  + " Found:\n" + _existingPage);
        }
        // flip and rotation are NOT NULL integers, so readers always get a value for them, while
        // file_path may come back null.
        final HashMap<String, TableInfo.Column> _columnsPageElement = new HashMap<String, TableInfo.Column>(6);
        _columnsPageElement.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElement.put("page_id", new TableInfo.Column("page_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElement.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElement.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElement.put("flip", new TableInfo.Column("flip", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElement.put("rotation", new TableInfo.Column("rotation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPageElement = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPageElement = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPageElement = new TableInfo("page_element", _columnsPageElement, _foreignKeysPageElement, _indicesPageElement);
        final TableInfo _existingPageElement = TableInfo.read(db, "page_element");
        if (!_infoPageElement.equals(_existingPageElement)) {
          return new RoomOpenHelper.ValidationResult(false, "page_element(ai.ixritra.internal.ixritra.PageElement).\n"
                  + " Expected:\n" + _infoPageElement + "\n"
                  + " Found:\n" + _existingPageElement);
        }
        // Here `index` is an ordinary NOT NULL column at position 0, unlike in collection_title
        // where it is part of the key.
        final HashMap<String, TableInfo.Column> _columnsIxritraTitle = new HashMap<String, TableInfo.Column>(4);
        _columnsIxritraTitle.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxritraTitle.put("parent_id", new TableInfo.Column("parent_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxritraTitle.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxritraTitle.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIxritraTitle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIxritraTitle = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIxritraTitle = new TableInfo("ixritra_title", _columnsIxritraTitle, _foreignKeysIxritraTitle, _indicesIxritraTitle);
        final TableInfo _existingIxritraTitle = TableInfo.read(db, "ixritra_title");
        if (!_infoIxritraTitle.equals(_existingIxritraTitle)) {
          return new RoomOpenHelper.ValidationResult(false, "ixritra_title(ai.ixritra.internal.ixritra.IxritraTitle).\n"
                  + " Expected:\n" + _infoIxritraTitle + "\n"
                  + " Found:\n" + _existingIxritraTitle);
        }
        final HashMap<String, TableInfo.Column> _columnsIxritraLayout = new HashMap<String, TableInfo.Column>(3);
        _columnsIxritraLayout.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxritraLayout.put("ixritra_id", new TableInfo.Column("ixritra_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxritraLayout.put("theme_id", new TableInfo.Column("theme_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIxritraLayout = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIxritraLayout = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoIxritraLayout = new TableInfo("ixritra_layout", _columnsIxritraLayout, _foreignKeysIxritraLayout, _indicesIxritraLayout);
        final TableInfo _existingIxritraLayout = TableInfo.read(db, "ixritra_layout");
        if (!_infoIxritraLayout.equals(_existingIxritraLayout)) {
          return new RoomOpenHelper.ValidationResult(false, "ixritra_layout(ai.ixritra.internal.layout.IxritraLayoutEntity).\n"
                  + " Expected:\n" + _infoIxritraLayout + "\n"
                  + " Found:\n" + _existingIxritraLayout);
        }
        final HashMap<String, TableInfo.Column> _columnsPageLayout = new HashMap<String, TableInfo.Column>(3);
        _columnsPageLayout.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageLayout.put("page_id", new TableInfo.Column("page_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageLayout.put("ixritra_layout_id", new TableInfo.Column("ixritra_layout_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPageLayout = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPageLayout = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPageLayout = new TableInfo("page_layout", _columnsPageLayout, _foreignKeysPageLayout, _indicesPageLayout);
        final TableInfo _existingPageLayout = TableInfo.read(db, "page_layout");
        if (!_infoPageLayout.equals(_existingPageLayout)) {
          return new RoomOpenHelper.ValidationResult(false, "page_layout(ai.ixritra.internal.layout.PageLayoutEntity).\n"
                  + " Expected:\n" + _infoPageLayout + "\n"
                  + " Found:\n" + _existingPageLayout);
        }
        // Map capacities equal the column counts (11 here); they only size the map and play no
        // part in the comparison.
        final HashMap<String, TableInfo.Column> _columnsPageElementLayout = new HashMap<String, TableInfo.Column>(11);
        _columnsPageElementLayout.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("page_layout_id", new TableInfo.Column("page_layout_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("page_element_id", new TableInfo.Column("page_element_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // All eight REAL coordinate columns are nullable, so a row may carry no source or target
        // rectangle at all.
        _columnsPageElementLayout.put("source_left", new TableInfo.Column("source_left", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("source_top", new TableInfo.Column("source_top", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("source_right", new TableInfo.Column("source_right", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("source_bottom", new TableInfo.Column("source_bottom", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("target_left", new TableInfo.Column("target_left", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("target_top", new TableInfo.Column("target_top", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("target_right", new TableInfo.Column("target_right", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPageElementLayout.put("target_bottom", new TableInfo.Column("target_bottom", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPageElementLayout = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPageElementLayout = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPageElementLayout = new TableInfo("page_element_layout", _columnsPageElementLayout, _foreignKeysPageElementLayout, _indicesPageElementLayout);
        final TableInfo _existingPageElementLayout = TableInfo.read(db, "page_element_layout");
        if (!_infoPageElementLayout.equals(_existingPageElementLayout)) {
          return new RoomOpenHelper.ValidationResult(false, "page_element_layout(ai.ixritra.internal.layout.PageElementLayout).\n"
                  + " Expected:\n" + _infoPageElementLayout + "\n"
                  + " Found:\n" + _existingPageElementLayout);
        }
        // Reached only when all eleven tables matched their expected shapes.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "745d304e40c2d7b07936ae6aee5661f0", "a82416ad51845fd9139b0e9777a0930a");
    // The database name comes from the Room configuration; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory from the configuration builds the helper; the callback above is what runs the
    // create, validate and migrate steps when the file is opened.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views. The names after
    // them are the tables whose writes notify observers, so a table added to createAllTables must
    // also be listed here or its changes go unseen.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Media","collection","collection_media","collection_title","ixritra","page","page_element","ixritra_title","ixritra_layout","page_layout","page_element_layout");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, because the
    // deletes, checkpoint and VACUUM can take a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction: observers see one batch of changes, and a failing
      // statement leaves every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Media`");
      _db.execSQL("DELETE FROM `collection`");
      _db.execSQL("DELETE FROM `collection_media`");
      _db.execSQL("DELETE FROM `collection_title`");
      _db.execSQL("DELETE FROM `ixritra`");
      _db.execSQL("DELETE FROM `page`");
      _db.execSQL("DELETE FROM `page_element`");
      _db.execSQL("DELETE FROM `ixritra_title`");
      _db.execSQL("DELETE FROM `ixritra_layout`");
      _db.execSQL("DELETE FROM `page_layout`");
      _db.execSQL("DELETE FROM `page_element_layout`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a DELETE threw; without setTransactionSuccessful having been reached, the
      // transaction rolls back.
      super.endTransaction();
      // A full WAL checkpoint writes pending pages back to the main file before VACUUM; the cursor
      // is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when the caller wrapped this call in
      // an outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports; Room checks
    // these against the converters supplied when the database is built.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CollectionDao.class, CollectionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(IxritraDao.class, IxritraDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LayoutDao.class, LayoutDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty because this database declares no auto-migration specs.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so the list is empty and the spec map argument goes unused.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public CollectionDao getCollectionDao() {
    // Fast path with no locking once the DAO exists.
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        // Second check inside the lock: two threads that both saw null above must not each build a
        // DAO, so only the first to enter creates it.
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }

  @Override
  public IxritraDao getIxritraDao() {
    // Same double-checked pattern as getCollectionDao, guarding the single IxritraDao_Impl built
    // on this database.
    if (_ixritraDao != null) {
      return _ixritraDao;
    } else {
      synchronized(this) {
        if(_ixritraDao == null) {
          _ixritraDao = new IxritraDao_Impl(this);
        }
        return _ixritraDao;
      }
    }
  }

  @Override
  public LayoutDao getLayoutDao() {
    // Same double-checked pattern as getCollectionDao, guarding the single LayoutDao_Impl built on
    // this database.
    if (_layoutDao != null) {
      return _layoutDao;
    } else {
      synchronized(this) {
        if(_layoutDao == null) {
          _layoutDao = new LayoutDao_Impl(this);
        }
        return _layoutDao;
      }
    }
  }
}
