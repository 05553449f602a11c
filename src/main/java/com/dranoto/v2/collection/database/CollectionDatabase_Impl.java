/*
 * Provides the concrete SQLite database behind CollectionDatabase, with four tables: Media,
 * Collection, photo_book and Page. createOpenHelper wraps an anonymous delegate in a
 * RoomOpenHelper. That helper calls createAllTables and onCreate for a new file, onPreMigrate and
 * onPostMigrate around an upgrade, onValidateSchema to compare the live schema with the expected
 * one, and onOpen once the database is usable. The same four table names recur in the CREATE, DROP
 * and DELETE statements, the validation blocks and the invalidation tracker. A table that is added
 * or renamed must therefore be changed in every one of those places. The single CollectionDao is
 * built on first request and reused afterwards.
 */
package com.dranoto.v2.collection.database;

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
 * Unchecked and deprecation warnings are suppressed for the whole class, so new code added here
 * will not surface those warnings either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CollectionDatabase_Impl extends CollectionDatabase {
  // Holds the lazily created DAO. It is volatile so that a thread taking the unlocked fast path in
  // getCollectionDao sees a fully published instance written by another thread inside the
  // synchronized block.
  private volatile CollectionDao _collectionDao;

  // Builds the SupportSQLiteOpenHelper that the base class uses for every connection. The schema
  // logic lives in the delegate. The two strings passed after the delegate are handed to
  // RoomOpenHelper to check against the value stored in room_master_table, so they must stay in
  // step with the INSERT in createAllTables.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 71 is the version number given to the delegate. Raising it without providing a migration
    // path leaves RoomOpenHelper to fall back on whatever the configuration allows, which may
    // include dropAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(71) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every Media column except the autoincrement key is nullable and has no default. The
        // column set and types here must match the Media block in onValidateSchema exactly, or
        // opening fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Media` (`_collection_media_id` INTEGER PRIMARY KEY AUTOINCREMENT, `collection_id` TEXT, `similarity_group` INTEGER, `rough_similarity_group` INTEGER, `location_group` INTEGER, `micro_time_group` INTEGER, `sub_collection` INTEGER, `is_cover_candidate` INTEGER, `file_path` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Collection` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `collection_id` TEXT, `type` TEXT, `cover_photo` TEXT, `title_type` TEXT, `title` TEXT, `subtitle` TEXT, `number_of_photos` INTEGER, `event_start_time` INTEGER, `event_end_time` INTEGER, `event_type` TEXT, `analysis_type` TEXT, `address_list` TEXT, `sub_collection_id_list` TEXT, `view_state` TEXT, `current_request_time` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `photo_book` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `source_collection_id` TEXT, `photo_book_id` TEXT, `current_status` TEXT, `current_progress` REAL, `request_time` INTEGER, `retry_count` INTEGER, `title_type` TEXT, `title` TEXT, `subtitle` TEXT, `book_cover_photo` TEXT, `number_of_pages` INTEGER, `median_sub_collection` INTEGER, `style` TEXT, `book_cover_photo_set_by` TEXT, `selected_photo_count` INTEGER, `first_empty_page` INTEGER, `favourite` INTEGER, `book_all_page_background` TEXT, `book_all_photo_filter` TEXT, `last_modified` INTEGER, `user_editing_status` TEXT, `product_id` TEXT, `adding_spread_prompt_status` TEXT, `curation_mode` TEXT, `type` TEXT, `story_mode` TEXT, `minimum_page_limit` INTEGER, `maximum_page_limit` INTEGER, `minimum_sweet_spot_limit` INTEGER, `maximum_sweet_spot_limit` INTEGER, `sweet_spot_limit` INTEGER, `average_photos_per_page` INTEGER, `enable_location_feature` INTEGER, `fill_empty_page_for_fixed_mode` INTEGER, `layout_engine_version` INTEGER, `layout_engine_use_alternative_set` INTEGER, `start_with_single_page` INTEGER, `end_with_single_page` INTEGER, `check_need_extra_merge` INTEGER, `split_spread_collage` INTEGER, `ignore_panorama` INTEGER, `cover_candidate_mode` INTEGER, `page_aspect_ratio` REAL, `cover_aspect_ratio` REAL, `cover_template` TEXT, `font_type` TEXT, `font_value` TEXT, `show_page_number_type` TEXT, `show_page_number_value` TEXT)");
        // Only text_color and quality_score are NOT NULL. An insert that leaves either unset
        // fails, and the notNull flags in the Page validation block must be true for exactly these
        // two columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Page` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `photo_book_id` TEXT, `file_path` TEXT, `page_index` INTEGER, `spread` INTEGER, `last_update` INTEGER, `alternative_index` INTEGER, `replace_path` TEXT, `layout_rect` TEXT, `source_rect` TEXT, `prefer_rect` TEXT, `salient_face_region_list` TEXT, `replace_candidates` TEXT, `flip` TEXT, `rotate` TEXT, `filter` TEXT, `page_type` TEXT, `page_element_extra` TEXT, `item_order` INTEGER, `enable` INTEGER, `text` TEXT, `layout_hint` INTEGER, `page_background` TEXT, `text_color` INTEGER NOT NULL, `page_bg_setting_type` TEXT, `photo_rect` TEXT, `quality_score` REAL NOT NULL)");
        // The master table has to exist before the INSERT on the next line can store the schema
        // marker row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed key 42 keeps a single marker row, so re-running table
        // creation overwrites the row instead of adding a second one. The string stored here must
        // be identical to the first string passed to RoomOpenHelper after the delegate.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '173360c63cdfa0ba7860f58e4d70ca0c')");
      }

      // Drops the four entity tables but not room_master_table, so the marker row survives until
      // createAllTables replaces it. Registered callbacks are notified only after all four drops
      // have run.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Media`");
        _db.execSQL("DROP TABLE IF EXISTS `Collection`");
        _db.execSQL("DROP TABLE IF EXISTS `photo_book`");
        _db.execSQL("DROP TABLE IF EXISTS `Page`");
        // mCallbacks may be null when no callbacks were registered. In that case the tables are
        // still dropped and nothing is notified.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Called after createAllTables on a fresh file, so callbacks can rely on all four tables and
      // the marker row already existing.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase must be assigned before the invalidation tracker is initialised. Callbacks run
      // last, so by the time they see the database, change tracking for the four tables is already
      // in place.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Removes any FTS content-sync triggers before migration steps touch the tables. None of the
      // four tables here is declared as an FTS table.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Left empty because onPreMigrate drops nothing that this schema needs to restore.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the four tables in a fixed order: Media, Collection, photo_book, Page. It returns a
      // failed result at the first mismatch, so a broken Page table is only reported once the
      // three tables before it match.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The initial capacity of 9 equals the number of Media columns. Each entry records the
        // name, the declared type, the NOT NULL flag, the position within the primary key (0 means
        // not part of it), and no default value.
        final HashMap<String, TableInfo.Column> _columnsMedia = new HashMap<String, TableInfo.Column>(9);
        // The only column with primary-key position 1 is the autoincrement id, which makes it a
        // single-column primary key as declared in the CREATE statement.
        _columnsMedia.put("_collection_media_id", new TableInfo.Column("_collection_media_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("collection_id", new TableInfo.Column("collection_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("similarity_group", new TableInfo.Column("similarity_group", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("rough_similarity_group", new TableInfo.Column("rough_similarity_group", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("location_group", new TableInfo.Column("location_group", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("micro_time_group", new TableInfo.Column("micro_time_group", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("sub_collection", new TableInfo.Column("sub_collection", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("is_cover_candidate", new TableInfo.Column("is_cover_candidate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMedia.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The empty foreign-key and index sets mean the existing table must also have none. An
        // index added to Media by hand would make validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMedia = new TableInfo("Media", _columnsMedia, _foreignKeysMedia, _indicesMedia);
        // Reads the live table definition from the open database so it can be compared field by
        // field with the expected one.
        final TableInfo _existingMedia = TableInfo.read(_db, "Media");
        // The comparison covers the table name, all columns, foreign keys and indices. Any
        // difference in a single column's type, NOT NULL flag or key position is enough to fail.
        if (!_infoMedia.equals(_existingMedia)) {
          // The failure message prints the expected definition and the found definition one after
          // the other, so the mismatched column can be found by comparing the two dumps.
          return new RoomOpenHelper.ValidationResult(false, "Media(com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Media).\n"
                  + " Expected:\n" + _infoMedia + "\n"
                  + " Found:\n" + _existingMedia);
        }
        // Capacity 16 equals the Collection column count. The map mirrors the Collection CREATE
        // statement column for column.
        final HashMap<String, TableInfo.Column> _columnsCollection = new HashMap<String, TableInfo.Column>(16);
        _columnsCollection.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("collection_id", new TableInfo.Column("collection_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("cover_photo", new TableInfo.Column("cover_photo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("title_type", new TableInfo.Column("title_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("number_of_photos", new TableInfo.Column("number_of_photos", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("event_start_time", new TableInfo.Column("event_start_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("event_end_time", new TableInfo.Column("event_end_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("event_type", new TableInfo.Column("event_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("analysis_type", new TableInfo.Column("analysis_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("address_list", new TableInfo.Column("address_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("sub_collection_id_list", new TableInfo.Column("sub_collection_id_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("view_state", new TableInfo.Column("view_state", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCollection.put("current_request_time", new TableInfo.Column("current_request_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCollection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCollection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCollection = new TableInfo("Collection", _columnsCollection, _foreignKeysCollection, _indicesCollection);
        final TableInfo _existingCollection = TableInfo.read(_db, "Collection");
        if (!_infoCollection.equals(_existingCollection)) {
          return new RoomOpenHelper.ValidationResult(false, "Collection(com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection).\n"
                  + " Expected:\n" + _infoCollection + "\n"
                  + " Found:\n" + _existingCollection);
        }
        // The map and variables are named IxriTra while the table itself is photo_book. Validation
        // uses only the table name passed to TableInfo and read. The capacity of 50 matches the
        // column count of the photo_book CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsIxriTra = new HashMap<String, TableInfo.Column>(50);
        _columnsIxriTra.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("source_collection_id", new TableInfo.Column("source_collection_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("photo_book_id", new TableInfo.Column("photo_book_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("current_status", new TableInfo.Column("current_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // current_progress is declared REAL. Changing it to INTEGER here alone would make every
        // existing database fail validation.
        _columnsIxriTra.put("current_progress", new TableInfo.Column("current_progress", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("request_time", new TableInfo.Column("request_time", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("retry_count", new TableInfo.Column("retry_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("title_type", new TableInfo.Column("title_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("book_cover_photo", new TableInfo.Column("book_cover_photo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("number_of_pages", new TableInfo.Column("number_of_pages", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("median_sub_collection", new TableInfo.Column("median_sub_collection", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("style", new TableInfo.Column("style", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("book_cover_photo_set_by", new TableInfo.Column("book_cover_photo_set_by", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("selected_photo_count", new TableInfo.Column("selected_photo_count", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("first_empty_page", new TableInfo.Column("first_empty_page", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("favourite", new TableInfo.Column("favourite", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("book_all_page_background", new TableInfo.Column("book_all_page_background", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("book_all_photo_filter", new TableInfo.Column("book_all_photo_filter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("last_modified", new TableInfo.Column("last_modified", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("user_editing_status", new TableInfo.Column("user_editing_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("product_id", new TableInfo.Column("product_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("adding_spread_prompt_status", new TableInfo.Column("adding_spread_prompt_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("curation_mode", new TableInfo.Column("curation_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("story_mode", new TableInfo.Column("story_mode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("minimum_page_limit", new TableInfo.Column("minimum_page_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("maximum_page_limit", new TableInfo.Column("maximum_page_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("minimum_sweet_spot_limit", new TableInfo.Column("minimum_sweet_spot_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("maximum_sweet_spot_limit", new TableInfo.Column("maximum_sweet_spot_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("sweet_spot_limit", new TableInfo.Column("sweet_spot_limit", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("average_photos_per_page", new TableInfo.Column("average_photos_per_page", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("enable_location_feature", new TableInfo.Column("enable_location_feature", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("fill_empty_page_for_fixed_mode", new TableInfo.Column("fill_empty_page_for_fixed_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("layout_engine_version", new TableInfo.Column("layout_engine_version", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("layout_engine_use_alternative_set", new TableInfo.Column("layout_engine_use_alternative_set", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("start_with_single_page", new TableInfo.Column("start_with_single_page", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("end_with_single_page", new TableInfo.Column("end_with_single_page", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("check_need_extra_merge", new TableInfo.Column("check_need_extra_merge", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("split_spread_collage", new TableInfo.Column("split_spread_collage", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("ignore_panorama", new TableInfo.Column("ignore_panorama", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("cover_candidate_mode", new TableInfo.Column("cover_candidate_mode", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("page_aspect_ratio", new TableInfo.Column("page_aspect_ratio", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("cover_aspect_ratio", new TableInfo.Column("cover_aspect_ratio", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("cover_template", new TableInfo.Column("cover_template", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("font_type", new TableInfo.Column("font_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("font_value", new TableInfo.Column("font_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("show_page_number_type", new TableInfo.Column("show_page_number_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIxriTra.put("show_page_number_value", new TableInfo.Column("show_page_number_value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIxriTra = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesIxriTra = new HashSet<TableInfo.Index>(0);
        // The expected table is looked up under the name photo_book, which is the name used in the
        // CREATE, DROP, DELETE and tracker code.
        final TableInfo _infoIxriTra = new TableInfo("photo_book", _columnsIxriTra, _foreignKeysIxriTra, _indicesIxriTra);
        final TableInfo _existingIxriTra = TableInfo.read(_db, "photo_book");
        if (!_infoIxriTra.equals(_existingIxriTra)) {
          return new RoomOpenHelper.ValidationResult(false, "photo_book(com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra).\n"
                  + " Expected:\n" + _infoIxriTra + "\n"
                  + " Found:\n" + _existingIxriTra);
        }
        // Capacity 27 equals the Page column count, including the two NOT NULL columns checked
        // below.
        final HashMap<String, TableInfo.Column> _columnsPage = new HashMap<String, TableInfo.Column>(27);
        _columnsPage.put("_id", new TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("photo_book_id", new TableInfo.Column("photo_book_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("page_index", new TableInfo.Column("page_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("spread", new TableInfo.Column("spread", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("last_update", new TableInfo.Column("last_update", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("alternative_index", new TableInfo.Column("alternative_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("replace_path", new TableInfo.Column("replace_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("layout_rect", new TableInfo.Column("layout_rect", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("source_rect", new TableInfo.Column("source_rect", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("prefer_rect", new TableInfo.Column("prefer_rect", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("salient_face_region_list", new TableInfo.Column("salient_face_region_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("replace_candidates", new TableInfo.Column("replace_candidates", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("flip", new TableInfo.Column("flip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("rotate", new TableInfo.Column("rotate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("filter", new TableInfo.Column("filter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("page_type", new TableInfo.Column("page_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("page_element_extra", new TableInfo.Column("page_element_extra", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("item_order", new TableInfo.Column("item_order", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("enable", new TableInfo.Column("enable", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("layout_hint", new TableInfo.Column("layout_hint", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("page_background", new TableInfo.Column("page_background", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is true here to match the NOT NULL constraint on text_color in the CREATE
        // statement.
        _columnsPage.put("text_color", new TableInfo.Column("text_color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("page_bg_setting_type", new TableInfo.Column("page_bg_setting_type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPage.put("photo_rect", new TableInfo.Column("photo_rect", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // quality_score is the second and last NOT NULL column. REAL with notNull true has to
        // agree with the CREATE statement.
        _columnsPage.put("quality_score", new TableInfo.Column("quality_score", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPage = new TableInfo("Page", _columnsPage, _foreignKeysPage, _indicesPage);
        final TableInfo _existingPage = TableInfo.read(_db, "Page");
        if (!_infoPage.equals(_existingPage)) {
          return new RoomOpenHelper.ValidationResult(false, "Page(com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page).\n"
                  + " Expected:\n" + _infoPage + "\n"
                  + " Found:\n" + _existingPage);
        }
        // Reached only when all four tables match. No error message is attached to a passing
        // result.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "173360c63cdfa0ba7860f58e4d70ca0c", "b1870e78b6b270077432e8b27fe76372");
    // The file name and callback come from the configuration supplied to the database builder. The
    // callback is the RoomOpenHelper above, so every open of this file runs through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides the concrete open-helper implementation. This
    // method only supplies its configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // There are no shadow tables and no views, so both maps are empty. The tracker watches exactly
  // the four listed names, and a query against a table missing from this list would not trigger
  // change notifications.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Media","Collection","photo_book","Page");
  }

  // Deletes every row from all four tables while keeping the tables and the marker row.
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, because the deletes, checkpoint and VACUUM below can take
    // noticeable time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four DELETEs share one transaction, so a failure part-way leaves all tables unchanged.
      // The finally block still ends the transaction and runs the cleanup.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Media`");
      _db.execSQL("DELETE FROM `Collection`");
      _db.execSQL("DELETE FROM `photo_book`");
      _db.execSQL("DELETE FROM `Page`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction so the deletions are committed first. The FULL checkpoint moves
      // write-ahead log content into the main file, and the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. When the caller already holds an outer
      // transaction, inTransaction is still true here and the space is not reclaimed.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps the DAO interface to the converter classes its implementation reports, so the base class
  // can check that each required converter was supplied.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CollectionDao.class, CollectionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration spec classes are needed, so an empty set is returned.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // The spec map is ignored and an empty list is returned. Version upgrades can only use
  // migrations supplied through the configuration.
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // Uses double-checked locking: the first caller builds the DAO under the database's monitor, and
  // every later call returns the same instance.
  @Override
  public CollectionDao getCollectionDao() {
    // The unlocked fast path avoids synchronising on every call once the DAO exists.
    if (_collectionDao != null) {
      return _collectionDao;
    } else {
      synchronized(this) {
        // Checks again inside the lock because another thread may have created the DAO between the
        // first check and acquiring the monitor. Without this second check, two DAO instances
        // could be created.
        if(_collectionDao == null) {
          _collectionDao = new CollectionDao_Impl(this);
        }
        return _collectionDao;
      }
    }
  }
}
