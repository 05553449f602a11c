/*
 * Implements CollectionDao on a RoomDatabase. Writes go through insertion adapters or shared
 * prepared statements, and each write runs in a transaction that commits only if the statement
 * finished. getCollectionList reads the collection table in two passes with two relation queries
 * between them. The first pass collects each distinct id with an empty media list and an empty
 * title list, the helper queries fill those lists by collection_id, and the second pass builds
 * Collection objects that reuse the filled lists. The relation helpers split large id sets into
 * batches that fit the bind-parameter limit.
 */
package ai.ixritra.internal.collection;

import ai.ixritra.internal.common.Interval;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CollectionDao_Impl implements CollectionDao {
  // Every method runs its transactions and statements against this database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CollectionEntity> __insertionAdapterOfCollectionEntity;

  // Skips conflicting rows instead of throwing; used only by the single-media insert.
  private final EntityInsertionAdapter<CollectionMedia> __insertionAdapterOfCollectionMedia;

  // Same binding as the adapter above but aborts on conflict; used only by the list insert.
  private final EntityInsertionAdapter<CollectionMedia> __insertionAdapterOfCollectionMedia_1;

  private final EntityInsertionAdapter<CollectionTitle> __insertionAdapterOfCollectionTitle;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCoverPhoto;

  private final SharedSQLiteStatement __preparedStmtOfUpdateInterval;

  public CollectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCollectionEntity = new EntityInsertionAdapter<CollectionEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif writes NULL in place of a bound id of 0, so an entity whose id is still 0 is
        // stored without that 0. Any other id is written as given, and with OR ABORT a conflict
        // throws and undoes the statement.
        return "INSERT OR ABORT INTO `collection` (`id`,`collection_type`,`cover_photo`,`start_time`,`end_time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getCollectionType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCollectionType());
        }
        if (value.getCoverPhoto() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCoverPhoto());
        }
        // The interval is stored as two columns. A null Interval writes NULL to both, which the
        // read path turns back into a null Interval.
        final Interval _tmpInterval = value.getInterval();
        if (_tmpInterval != null) {
          stmt.bindLong(4, _tmpInterval.getStartTime());
          stmt.bindLong(5, _tmpInterval.getEndTime());
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
        }
      }
    };
    this.__insertionAdapterOfCollectionMedia = new EntityInsertionAdapter<CollectionMedia>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `collection_media` (`collection_id`,`file_path`,`group_index_sub_collection`,`group_index_location`,`group_index_time`,`group_index_duplicate`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionMedia value) {
        stmt.bindLong(1, value.getCollectionId());
        if (value.getFilePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFilePath());
        }
        // GroupIndex is spread over four columns, which are either all bound or all NULL.
        final GroupIndex _tmpGroupIndex = value.getGroupIndex();
        if (_tmpGroupIndex != null) {
          stmt.bindLong(3, _tmpGroupIndex.getSubCollection());
          stmt.bindLong(4, _tmpGroupIndex.getLocation());
          stmt.bindLong(5, _tmpGroupIndex.getTime());
          stmt.bindLong(6, _tmpGroupIndex.getDuplicate());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
        }
      }
    };
    this.__insertionAdapterOfCollectionMedia_1 = new EntityInsertionAdapter<CollectionMedia>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `collection_media` (`collection_id`,`file_path`,`group_index_sub_collection`,`group_index_location`,`group_index_time`,`group_index_duplicate`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionMedia value) {
        stmt.bindLong(1, value.getCollectionId());
        if (value.getFilePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFilePath());
        }
        final GroupIndex _tmpGroupIndex = value.getGroupIndex();
        if (_tmpGroupIndex != null) {
          stmt.bindLong(3, _tmpGroupIndex.getSubCollection());
          stmt.bindLong(4, _tmpGroupIndex.getLocation());
          stmt.bindLong(5, _tmpGroupIndex.getTime());
          stmt.bindLong(6, _tmpGroupIndex.getDuplicate());
        } else {
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
        }
      }
    };
    this.__insertionAdapterOfCollectionTitle = new EntityInsertionAdapter<CollectionTitle>(__db) {
      @Override
      public String createQuery() {
        // The index column is quoted with backticks because INDEX is an SQL keyword.
        return "INSERT OR ABORT INTO `collection_title` (`collection_id`,`index`,`title`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CollectionTitle value) {
        stmt.bindLong(1, value.getCollectionId());
        stmt.bindLong(2, value.getIndex());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
      }
    };
    // Compiled once and reused by updateCoverPhoto through acquire and release, instead of being
    // compiled on every call.
    this.__preparedStmtOfUpdateCoverPhoto = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE collection SET cover_photo = ? WHERE id = ?";
        return _query;
      }
    };
    // Reused in the same way by updateInterval; its placeholders are start_time, end_time, then
    // id.
    this.__preparedStmtOfUpdateInterval = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE collection SET  start_time = ?, end_time = ? WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final CollectionEntity collectionEntity) {
    // Fails fast when the caller is inside a suspending transaction, where this blocking call must
    // not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
      // rolls the write back. On success the new row id is returned.
      final long _result = __insertionAdapterOfCollectionEntity.insertAndReturnId(collectionEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final CollectionMedia collectionMedia) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // With OR IGNORE, a row that breaks a constraint is skipped without an exception, and the
      // returned id is -1.
      final long _result = __insertionAdapterOfCollectionMedia.insertAndReturnId(collectionMedia);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insert(final List<CollectionMedia> collectionMediaList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list. If any row conflicts, OR ABORT throws and the rows
      // inserted before it are rolled back too; with three entries and a clash on the second, none
      // remain. Ids come back in list order.
      final List<Long> _result = __insertionAdapterOfCollectionMedia_1.insertAndReturnIdsList(collectionMediaList);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(final CollectionTitle collectionTitle) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Title rows abort on conflict, as the collection insert does.
      final long _result = __insertionAdapterOfCollectionTitle.insertAndReturnId(collectionTitle);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateCoverPhoto(final long collectionId, final String coverPhoto) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. Binding happens before the transaction
    // starts, and release in finally returns the statement even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCoverPhoto.acquire();
    int _argIndex = 1;
    // A null cover photo clears the column by binding NULL.
    if (coverPhoto == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, coverPhoto);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, collectionId);
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so an id with no matching row changes nothing and
      // raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCoverPhoto.release(_stmt);
    }
  }

  @Override
  public void updateInterval(final long collectionId, final long startTime, final long endTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateInterval.acquire();
    int _argIndex = 1;
    // Arguments bind in SQL order: start_time at 1, end_time at 2, id at 3.
    _stmt.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, endTime);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, collectionId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateInterval.release(_stmt);
    }
  }

  @Override
  public List<Collection> getCollectionList() {
    final String _sql = "SELECT * from collection";
    // A pooled query with no arguments; it is released in finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      // Throws at once if an expected column is missing, rather than reading a wrong position
      // later.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCollectionType = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_type");
      final int _cursorIndexOfCoverPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_photo");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      // Keyed by collection id. Each value starts empty and is filled by the relation fetch
      // between the two passes.
      final LongSparseArray<ArrayList<CollectionMedia>> _collectionCollectionMediasinaiIxritraInternalCollectionCollectionMedia = new LongSparseArray<ArrayList<CollectionMedia>>();
      final LongSparseArray<ArrayList<CollectionTitle>> _collectionTitlesaiIxritraInternalCollectionCollectionTitle = new LongSparseArray<ArrayList<CollectionTitle>>();
      while (_cursor.moveToNext()) {
        // A row with a NULL id adds no key here, and in the second pass it gets new empty lists.
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<CollectionMedia> _tmpRelation = _collectionCollectionMediasinaiIxritraInternalCollectionCollectionMedia.get(_tmpKey);
          // Only the first row with a given id creates the list, so rows with the same id share
          // one list.
          if (_tmpRelation == null) {
            _tmpRelation = new ArrayList<CollectionMedia>();
            _collectionCollectionMediasinaiIxritraInternalCollectionCollectionMedia.put(_tmpKey, _tmpRelation);
          }
        }
        // Titles are keyed the same way in a separate map, so media and titles are fetched by
        // separate queries.
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          ArrayList<CollectionTitle> _tmpRelation_1 = _collectionTitlesaiIxritraInternalCollectionCollectionTitle.get(_tmpKey_1);
          if (_tmpRelation_1 == null) {
            _tmpRelation_1 = new ArrayList<CollectionTitle>();
            _collectionTitlesaiIxritraInternalCollectionCollectionTitle.put(_tmpKey_1, _tmpRelation_1);
          }
        }
      }
      // Rewinds to before the first row so the second pass sees every row again. Without it, the
      // next moveToNext would return false and the result would be empty.
      _cursor.moveToPosition(-1);
      // Fetch relationship
      fetchRelationshipCollectionMedia(_collectionCollectionMediasinaiIxritraInternalCollectionCollectionMedia);
      // Both maps must be filled before the second pass, because that pass passes these same list
      // objects to each Collection.
      fetchRelationshipCollectionTitle(_collectionTitlesaiIxritraInternalCollectionCollectionTitle);
      // Sized to the row count, since each row yields exactly one Collection.
      final List<Collection> _result = new ArrayList<Collection>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Collection _item;
        final CollectionEntity _tmpCollectionEntity;
        // The entity is null only when all five columns are NULL. A row with any non-null column
        // gets an entity.
        if (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCollectionType) && _cursor.isNull(_cursorIndexOfCoverPhoto) && _cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime)) {
          _tmpCollectionEntity = null;
        } else {
          final Interval _tmpInterval;
          // The Interval is null only when both time columns are NULL.
          if (_cursor.isNull(_cursorIndexOfStartTime) && _cursor.isNull(_cursorIndexOfEndTime)) {
            _tmpInterval = null;
          } else {
            _tmpInterval = new Interval();
            _tmpInterval.setStartTime(_cursor.getLong(_cursorIndexOfStartTime));
            _tmpInterval.setEndTime(_cursor.getLong(_cursorIndexOfEndTime));
          }
          _tmpCollectionEntity = new CollectionEntity();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _tmpCollectionEntity.setId(_tmpId);
          final String _tmpCollectionType;
          if (_cursor.isNull(_cursorIndexOfCollectionType)) {
            _tmpCollectionType = null;
          } else {
            _tmpCollectionType = _cursor.getString(_cursorIndexOfCollectionType);
          }
          _tmpCollectionEntity.setCollectionType(_tmpCollectionType);
          final String _tmpCoverPhoto;
          if (_cursor.isNull(_cursorIndexOfCoverPhoto)) {
            _tmpCoverPhoto = null;
          } else {
            _tmpCoverPhoto = _cursor.getString(_cursorIndexOfCoverPhoto);
          }
          _tmpCollectionEntity.setCoverPhoto(_tmpCoverPhoto);
          _tmpCollectionEntity.setInterval(_tmpInterval);
        }
        ArrayList<CollectionMedia> _tmpCollectionMediasinaiIxritraInternalCollectionCollectionMedia;
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
          _tmpCollectionMediasinaiIxritraInternalCollectionCollectionMedia = _collectionCollectionMediasinaiIxritraInternalCollectionCollectionMedia.get(_tmpKey_2);
        } else {
          _tmpCollectionMediasinaiIxritraInternalCollectionCollectionMedia = null;
        }
        // Falls back to a new empty list for a NULL id or a missing key, so setCollectionMediaList
        // does not receive null here.
        if (_tmpCollectionMediasinaiIxritraInternalCollectionCollectionMedia == null) {
          _tmpCollectionMediasinaiIxritraInternalCollectionCollectionMedia = new ArrayList<CollectionMedia>();
        }
        final List<CollectionMedia> _tmpCollectionMediaList = _tmpCollectionMediasinaiIxritraInternalCollectionCollectionMedia;
        ArrayList<CollectionTitle> _tmpTitlesaiIxritraInternalCollectionCollectionTitle;
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
          _tmpTitlesaiIxritraInternalCollectionCollectionTitle = _collectionTitlesaiIxritraInternalCollectionCollectionTitle.get(_tmpKey_3);
        } else {
          _tmpTitlesaiIxritraInternalCollectionCollectionTitle = null;
        }
        // Same fallback for titles.
        if (_tmpTitlesaiIxritraInternalCollectionCollectionTitle == null) {
          _tmpTitlesaiIxritraInternalCollectionCollectionTitle = new ArrayList<CollectionTitle>();
        }
        final List<CollectionTitle> _tmpTitleList = _tmpTitlesaiIxritraInternalCollectionCollectionTitle;
        // The setters replace the new Collection's default entity and lists. Its Editor still
        // points to this object but has no store until setStore is called.
        _item = new Collection();
        _item.setCollectionEntity(_tmpCollectionEntity);
        _item.setCollectionMediaList(_tmpCollectionMediaList);
        _item.setTitleList(_tmpTitleList);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteMedia(final long collectionId, final List<String> mediaList) {
    __db.assertNotSuspendingTransaction();
    // The SQL is built on each call because the IN list needs one placeholder per path. For three
    // paths it reads IN (?,?,?), with the collection id bound at 1 and the paths at 2, 3 and 4.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE from collection_media WHERE collection_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND file_path IN (");
    final int _inputSize = mediaList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh each time rather than shared, because the SQL text changes with the list
    // size.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, collectionId);
    _argIndex = 2;
    for (String _item : mediaList) {
      // A null path binds NULL, which matches no row, since a comparison with NULL inside IN is
      // not true.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // This DAO needs no type converters.
    return Collections.emptyList();
  }

  private void fetchRelationshipCollectionMedia(
      final LongSparseArray<ArrayList<CollectionMedia>> _map) {
    // An empty map returns before any SQL is built, so no query with an empty IN list is sent.
    if (_map.isEmpty()) {
      return;
    }
    // split into batches when there are too many bind parameters
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // With 2,100 keys and Room's limit of 999, this loop calls itself with batches of 999, 999
      // and then the remaining 102, and each recursive call sees a map small enough to query
      // directly.
      LongSparseArray<ArrayList<CollectionMedia>> _tmpInnerMap = new LongSparseArray<ArrayList<CollectionMedia>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Each batch holds the same ArrayList objects as the outer map, so lists filled inside a
        // recursive call are the ones the caller reads.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          fetchRelationshipCollectionMedia(_tmpInnerMap);
          // A new map per batch keeps the next batch from sending keys that were already queried.
          _tmpInnerMap = new LongSparseArray<ArrayList<CollectionMedia>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial batch. It is skipped when the key count is an exact multiple of the
      // limit.
      if(_tmpIndex > 0) {
        fetchRelationshipCollectionMedia(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `collection_id`,`file_path`,`group_index_sub_collection`,`group_index_location`,`group_index_time`,`group_index_duplicate` FROM `collection_media` WHERE `collection_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One bind argument per key. keyAt walks the keys in the array's ascending key order.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "collection_id");
      // If the result has no collection_id column, no row can be matched, so the lists stay empty;
      // finally still closes the cursor.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These fixed positions follow the column order of the SELECT text above, so changing that
      // text means changing them too.
      final int _cursorIndexOfCollectionId = 0;
      final int _cursorIndexOfFilePath = 1;
      final int _cursorIndexOfSubCollection = 2;
      final int _cursorIndexOfLocation = 3;
      final int _cursorIndexOfTime = 4;
      final int _cursorIndexOfDuplicate = 5;
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<CollectionMedia> _tmpRelation = _map.get(_tmpKey);
          // Skips rows whose collection_id is not one of this batch's keys.
          if (_tmpRelation != null) {
            final CollectionMedia _item_1;
            final GroupIndex _tmpGroupIndex;
            // A GroupIndex is built when at least one of its four columns is non-null. All four
            // NULL gives a null GroupIndex, matching how the insert adapters write a null one.
            if (!(_cursor.isNull(_cursorIndexOfSubCollection) && _cursor.isNull(_cursorIndexOfLocation) && _cursor.isNull(_cursorIndexOfTime) && _cursor.isNull(_cursorIndexOfDuplicate))) {
              _tmpGroupIndex = new GroupIndex();
              final int _tmpSubCollection;
              _tmpSubCollection = _cursor.getInt(_cursorIndexOfSubCollection);
              _tmpGroupIndex.setSubCollection(_tmpSubCollection);
              final int _tmpLocation;
              _tmpLocation = _cursor.getInt(_cursorIndexOfLocation);
              _tmpGroupIndex.setLocation(_tmpLocation);
              final int _tmpTime;
              _tmpTime = _cursor.getInt(_cursorIndexOfTime);
              _tmpGroupIndex.setTime(_tmpTime);
              final int _tmpDuplicate;
              _tmpDuplicate = _cursor.getInt(_cursorIndexOfDuplicate);
              _tmpGroupIndex.setDuplicate(_tmpDuplicate);
            } else {
              _tmpGroupIndex = null;
            }
            _item_1 = new CollectionMedia();
            final long _tmpCollectionId;
            _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
            _item_1.setCollectionId(_tmpCollectionId);
            final String _tmpFilePath;
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            _item_1.setFilePath(_tmpFilePath);
            _item_1.setGroupIndex(_tmpGroupIndex);
            // Rows are appended in cursor order. The query has no ORDER BY, so the database
            // decides the order of media within a collection.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  private void fetchRelationshipCollectionTitle(
      final LongSparseArray<ArrayList<CollectionTitle>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // split into batches when there are too many bind parameters
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Same batching as the media fetch, using title maps that share their lists with the caller.
      LongSparseArray<ArrayList<CollectionTitle>> _tmpInnerMap = new LongSparseArray<ArrayList<CollectionTitle>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          fetchRelationshipCollectionTitle(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<CollectionTitle>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the remaining keys when the last batch is smaller than the limit.
      if(_tmpIndex > 0) {
        fetchRelationshipCollectionTitle(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Selects only rows for this batch's ids; index and title are then read at fixed positions 1
    // and 2.
    _stringBuilder.append("SELECT `collection_id`,`index`,`title` FROM `collection_title` WHERE `collection_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "collection_id");
      // Without a collection_id column nothing can be matched, so the title lists stay empty.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfCollectionId = 0;
      final int _cursorIndexOfIndex = 1;
      final int _cursorIndexOfTitle = 2;
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<CollectionTitle> _tmpRelation = _map.get(_tmpKey);
          // Titles whose collection_id is not a key of this batch are skipped.
          if (_tmpRelation != null) {
            final CollectionTitle _item_1;
            _item_1 = new CollectionTitle();
            final long _tmpCollectionId;
            _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
            _item_1.setCollectionId(_tmpCollectionId);
            final int _tmpIndex_1;
            // The stored index is taken as it is, with no check against the size of the title
            // list.
            _tmpIndex_1 = _cursor.getInt(_cursorIndexOfIndex);
            _item_1.setIndex(_tmpIndex_1);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            _item_1.setTitle(_tmpTitle);
            // Titles are appended in the order the cursor returns them, not sorted by index.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
