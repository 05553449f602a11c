/*
 * Stores and reads a layout tree kept in three tables: ixritra_layout rows own page_layout rows
 * through ixritra_layout_id, and page_layout rows own page_element_layout rows through
 * page_layout_id. Each add method binds one entity into a prepared INSERT, using an insertion
 * adapter built in the constructor, and runs it in its own transaction. getIxritraLayoutList loads
 * every ixritra_layout row and fills in its page layouts with fetchPageLayoutRelationship. That
 * method in turn fills each page layout's element layouts with fetchPageElementLayoutRelationship,
 * so one call returns the whole three-level tree. All statements run on the single RoomDatabase
 * passed to the constructor.
 */
package ai.ixritra.internal.layout;

import ai.ixritra.internal.common.Rectangle;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LayoutDao_Impl implements LayoutDao {
  // All three adapters and every query in this class run on this database, and the add methods
  // open their transactions on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<IxritraLayoutEntity> __insertionAdapterOfIxritraLayoutEntity;

  private final EntityInsertionAdapter<PageLayoutEntity> __insertionAdapterOfPageLayoutEntity;

  private final EntityInsertionAdapter<PageElementLayout> __insertionAdapterOfPageElementLayout;

  public LayoutDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // An id of 0 is bound as NULL through nullif, so an entity whose id was never set lets the
    // database assign the key, while a nonzero id is inserted as given. OR ABORT makes a
    // constraint violation throw, which skips setTransactionSuccessful in the caller and rolls the
    // insert back.
    this.__insertionAdapterOfIxritraLayoutEntity = new EntityInsertionAdapter<IxritraLayoutEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `ixritra_layout` (`id`,`ixritra_id`,`theme_id`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IxritraLayoutEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getIxritraId());
        // theme_id is the one nullable column here, so a null String is written as SQL NULL
        // instead of being passed to bindString.
        if (value.getThemeId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getThemeId());
        }
      }
    };
    // ixritra_layout_id links the row to a parent ixritra_layout row, for example an id returned
    // by addIxritraLayout.
    this.__insertionAdapterOfPageLayoutEntity = new EntityInsertionAdapter<PageLayoutEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `page_layout` (`id`,`page_id`,`ixritra_layout_id`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageLayoutEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPageId());
        stmt.bindLong(3, value.getIxritraLayoutId());
      }
    };
    // Each Rectangle is flattened into four columns: source into parameters 4 to 7 and target into
    // 8 to 11. The read side in fetchPageElementLayoutRelationship depends on this same left, top,
    // right, bottom order.
    this.__insertionAdapterOfPageElementLayout = new EntityInsertionAdapter<PageElementLayout>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `page_element_layout` (`id`,`page_layout_id`,`page_element_id`,`source_left`,`source_top`,`source_right`,`source_bottom`,`target_left`,`target_top`,`target_right`,`target_bottom`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageElementLayout value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPageLayoutId());
        stmt.bindLong(3, value.getPageElementId());
        final Rectangle _tmpSourceRectangleEmbedded = value.getSourceRectangleEmbedded();
        // A null rectangle writes NULL to all four of its columns, and on reading four NULLs turn
        // back into a null rectangle, so the null case round-trips.
        if (_tmpSourceRectangleEmbedded != null) {
          stmt.bindDouble(4, _tmpSourceRectangleEmbedded.getLeft());
          stmt.bindDouble(5, _tmpSourceRectangleEmbedded.getTop());
          stmt.bindDouble(6, _tmpSourceRectangleEmbedded.getRight());
          stmt.bindDouble(7, _tmpSourceRectangleEmbedded.getBottom());
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
        }
        final Rectangle _tmpTargetRectangleEmbedded = value.getTargetRectangleEmbedded();
        if (_tmpTargetRectangleEmbedded != null) {
          stmt.bindDouble(8, _tmpTargetRectangleEmbedded.getLeft());
          stmt.bindDouble(9, _tmpTargetRectangleEmbedded.getTop());
          stmt.bindDouble(10, _tmpTargetRectangleEmbedded.getRight());
          stmt.bindDouble(11, _tmpTargetRectangleEmbedded.getBottom());
        } else {
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
          stmt.bindNull(11);
        }
      }
    };
  }

  @Override
  public long addIxritraLayout(final IxritraLayoutEntity ixritraLayoutEntity) {
    // setTransactionSuccessful is reached only if the insert returns. An exception skips it, and
    // endTransaction in finally then rolls the row back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId yields the new row id, which is the key that page_layout rows store as
      // ixritra_layout_id.
      long _result = __insertionAdapterOfIxritraLayoutEntity.insertAndReturnId(ixritraLayoutEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long addPageLayout(final PageLayoutEntity pageLayoutEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The returned row id is the key that page_element_layout rows store as page_layout_id.
      long _result = __insertionAdapterOfPageLayoutEntity.insertAndReturnId(pageLayoutEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void addPageElementLayout(final PageElementLayout pageElementLayout) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insert discards the new row id, so callers get no key back for an element layout.
      __insertionAdapterOfPageElementLayout.insert(pageElementLayout);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<IxritraLayout> getIxritraLayoutList() {
    final String _sql = "SELECT * from ixritra_layout";
    // No arguments are bound, because the query reads every row of the table.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIxritraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritra_id");
      final int _cursorIndexOfThemeId = CursorUtil.getColumnIndexOrThrow(_cursor, "theme_id");
      // Each ixritra layout id gets an empty list first, so the child fetch only appends to
      // lists that already exist.
      final LongSparseArray<ArrayList<PageLayout>> _collectionPageLayout = new LongSparseArray<ArrayList<PageLayout>>();
      // The first pass collects each distinct non-null id, so all child rows can be loaded with IN
      // queries instead of one query per parent row.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          if (_collectionPageLayout.get(_tmpKey) == null) {
            _collectionPageLayout.put(_tmpKey, new ArrayList<PageLayout>());
          }
        }
      }
      // Rewinds to before the first row so the second pass sees every row again once the children
      // are loaded.
      _cursor.moveToPosition(-1);
      // Fills the lists held in _collectionPageLayout in place, and the second pass then reads
      // them back by id.
      fetchPageLayoutRelationship(_collectionPageLayout);
      final List<IxritraLayout> _result = new ArrayList<IxritraLayout>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        IxritraLayoutEntity _item;
        final boolean _tmp;
        // A row whose three columns are all NULL yields a null entity instead of an entity filled
        // with zero defaults.
        _tmp = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfIxritraId) && _cursor.isNull(_cursorIndexOfThemeId);
        if (_tmp) {
          _item = null;
        } else {
          _item = new IxritraLayoutEntity();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _item.setId(_tmpId);
          final long _tmpIxritraId;
          _tmpIxritraId = _cursor.getLong(_cursorIndexOfIxritraId);
          _item.setIxritraId(_tmpIxritraId);
          final String _tmpThemeId;
          if (_cursor.isNull(_cursorIndexOfThemeId)) {
            _tmpThemeId = null;
          } else {
            _tmpThemeId = _cursor.getString(_cursorIndexOfThemeId);
          }
          _item.setThemeId(_tmpThemeId);
        }
        // A row with a null id, or with an id missing from the map, still gets an empty list, so
        // every IxritraLayout built here receives a non-null page layout list.
        ArrayList<PageLayout> _tmpPageLayoutList = null;
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          _tmpPageLayoutList = _collectionPageLayout.get(_tmpKey_1);
        }
        if(_tmpPageLayoutList == null) {
          _tmpPageLayoutList = new ArrayList<PageLayout>();
        }
        final IxritraLayout _item_1 = new IxritraLayout();
        _item_1.setIxritraLayoutEntity(_item);
        _item_1.setPageLayoutList(_tmpPageLayoutList);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query object to Room's pool on every path, including
      // when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column here maps to a long, a String or a float, none of
  // which needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Loads the page_element_layout rows whose page_layout_id is a key of _map and appends each one
  // to that key's list. It returns nothing and works only by changing the lists already held in
  // _map.
  private void fetchPageElementLayoutRelationship(
      final LongSparseArray<ArrayList<PageElementLayout>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // SQLite caps the number of bound parameters, so a map larger than
    // RoomDatabase.MAX_BIND_PARAMETER_CNT is split into chunks of that size, each handled by a
    // recursive call. The chunks hold the same list objects, so rows still land in the caller's
    // lists. For example, with 2,500 keys and a limit of 999, the calls receive 999, 999 and 502
    // keys.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<PageElementLayout>> _tmpInnerMap = new LongSparseArray<ArrayList<PageElementLayout>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      // Only _tmpInnerMap is modified during chunking, so the size read once here stays valid for
      // the whole loop.
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          fetchPageElementLayoutRelationship(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PageElementLayout>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the last partial chunk. When the key count is an exact multiple of the limit,
      // _tmpIndex is 0 here and no empty chunk is sent.
      if(_tmpIndex > 0) {
        fetchPageElementLayoutRelationship(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`page_layout_id`,`page_element_id`,`source_left`,`source_top`,`source_right`,`source_bottom`,`target_left`,`target_top`,`target_right`,`target_bottom` FROM `page_element_layout` WHERE `page_layout_id` IN (");
    final int _inputSize = _map.size();
    // Adds one ? per key, so three keys give IN (?,?,?). The keys are bound below in the same
    // order, starting at index 1.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // keyAt walks the sparse array in ascending key order, so parameter i holds the i-th smallest
    // key.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // This cursor is walked only once, unlike the page_layout cursor, which is rewound for a
    // second pass.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "page_layout_id");
      // If the key column is absent, the method returns and every list is left empty.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These fixed indexes follow the column order of the SELECT built above, so changing that
      // column list means changing these indexes too.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfPageLayoutId = 1;
      final int _cursorIndexOfPageElementId = 2;
      final int _cursorIndexOfSourceLeft = 3;
      final int _cursorIndexOfSourceTop = 4;
      final int _cursorIndexOfSourceRight = 5;
      final int _cursorIndexOfSourceBottom = 6;
      final int _cursorIndexOfTargetLeft = 7;
      final int _cursorIndexOfTargetTop = 8;
      final int _cursorIndexOfTargetRight = 9;
      final int _cursorIndexOfTargetBottom = 10;
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // _map.get returns null for a key that is not in the map, and such a row is skipped.
          final ArrayList<PageElementLayout> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final PageElementLayout _item_1;
            final Rectangle _tmpSourceRectangleEmbedded;
            final boolean _tmpSource;
            // A rectangle is rebuilt when any of its four columns is non-NULL and becomes null
            // only when all four are NULL. Values bound as doubles are read back as floats.
            _tmpSource = _cursor.isNull(_cursorIndexOfSourceLeft) && _cursor.isNull(_cursorIndexOfSourceTop) && _cursor.isNull(_cursorIndexOfSourceRight) && _cursor.isNull(_cursorIndexOfSourceBottom);
            if (_tmpSource) {
              _tmpSourceRectangleEmbedded = null;
            } else {
              _tmpSourceRectangleEmbedded = new Rectangle();
              _tmpSourceRectangleEmbedded.setLeft(_cursor.getFloat(_cursorIndexOfSourceLeft));
              _tmpSourceRectangleEmbedded.setTop(_cursor.getFloat(_cursorIndexOfSourceTop));
              _tmpSourceRectangleEmbedded.setRight(_cursor.getFloat(_cursorIndexOfSourceRight));
              _tmpSourceRectangleEmbedded.setBottom(_cursor.getFloat(_cursorIndexOfSourceBottom));
            }
            final Rectangle _tmpTargetRectangleEmbedded;
            final boolean _tmpTarget;
            _tmpTarget = _cursor.isNull(_cursorIndexOfTargetLeft) && _cursor.isNull(_cursorIndexOfTargetTop) && _cursor.isNull(_cursorIndexOfTargetRight) && _cursor.isNull(_cursorIndexOfTargetBottom);
            if (_tmpTarget) {
              _tmpTargetRectangleEmbedded = null;
            } else {
              _tmpTargetRectangleEmbedded = new Rectangle();
              _tmpTargetRectangleEmbedded.setLeft(_cursor.getFloat(_cursorIndexOfTargetLeft));
              _tmpTargetRectangleEmbedded.setTop(_cursor.getFloat(_cursorIndexOfTargetTop));
              _tmpTargetRectangleEmbedded.setRight(_cursor.getFloat(_cursorIndexOfTargetRight));
              _tmpTargetRectangleEmbedded.setBottom(_cursor.getFloat(_cursorIndexOfTargetBottom));
            }
            _item_1 = new PageElementLayout();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item_1.setId(_tmpId);
            final long _tmpPageLayoutId;
            _tmpPageLayoutId = _cursor.getLong(_cursorIndexOfPageLayoutId);
            _item_1.setPageLayoutId(_tmpPageLayoutId);
            final long _tmpPageElementId;
            _tmpPageElementId = _cursor.getLong(_cursorIndexOfPageElementId);
            _item_1.setPageElementId(_tmpPageElementId);
            _item_1.setSourceRectangleEmbedded(_tmpSourceRectangleEmbedded);
            _item_1.setTargetRectangleEmbedded(_tmpTargetRectangleEmbedded);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads the page_layout rows whose ixritra_layout_id is a key of _map, gives each one its
  // element layouts, and appends it to that key's list. Chunking above MAX_BIND_PARAMETER_CNT
  // works the same way as in fetchPageElementLayoutRelationship.
  private void fetchPageLayoutRelationship(
      final LongSparseArray<ArrayList<PageLayout>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<PageLayout>> _tmpInnerMap = new LongSparseArray<ArrayList<PageLayout>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          fetchPageLayoutRelationship(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PageLayout>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        fetchPageLayoutRelationship(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`page_id`,`ixritra_layout_id` FROM `page_layout` WHERE `ixritra_layout_id` IN (");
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
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ixritra_layout_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfPageId = 1;
      final int _cursorIndexOfIxritraLayoutId = 2;
      // Keyed by page_layout id, not by the ixritra_layout_id used for _map.
      final LongSparseArray<ArrayList<PageElementLayout>> _collectionPageElementLayoutList = new LongSparseArray<ArrayList<PageElementLayout>>();
      // The first pass gathers the ids of this chunk's page layouts, so their element layouts come
      // from a single call to fetchPageElementLayoutRelationship, which does its own chunking.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          if (_collectionPageElementLayoutList.get(_tmpKey) == null) {
            _collectionPageElementLayoutList.put(_tmpKey, new ArrayList<PageElementLayout>());
          }
        }
      }
      // Rewinds so the second pass can build PageLayout objects once the element lists have been
      // filled.
      _cursor.moveToPosition(-1);
      fetchPageElementLayoutRelationship(_collectionPageElementLayoutList);
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey_1 = _cursor.getLong(_itemKeyIndex);
          // Rows are grouped under their ixritra_layout_id list in _map.
          final ArrayList<PageLayout> _tmpRelation = _map.get(_tmpKey_1);
          if (_tmpRelation != null) {
            final PageLayout _item_1;
            final PageLayoutEntity _tmpPageLayoutEntity;
            final boolean _tmp;
            // All three columns NULL gives a null PageLayoutEntity, the same rule
            // getIxritraLayoutList applies to its parent rows.
            _tmp = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfPageId) && _cursor.isNull(_cursorIndexOfIxritraLayoutId);
            if (_tmp) {
              _tmpPageLayoutEntity = null;
            } else {
              _tmpPageLayoutEntity = new PageLayoutEntity();
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _tmpPageLayoutEntity.setId(_tmpId);
              final long _tmpPageId;
              _tmpPageId = _cursor.getLong(_cursorIndexOfPageId);
              _tmpPageLayoutEntity.setPageId(_tmpPageId);
              final long _tmpIxritraLayoutId;
              _tmpIxritraLayoutId = _cursor.getLong(_cursorIndexOfIxritraLayoutId);
              _tmpPageLayoutEntity.setIxritraLayoutId(_tmpIxritraLayoutId);
            }
            ArrayList<PageElementLayout> _tmpPageElementLayoutList = null;
            if (!_cursor.isNull(_cursorIndexOfId)) {
              final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
              _tmpPageElementLayoutList = _collectionPageElementLayoutList.get(_tmpKey_2);
            }
            // A page layout with no element rows keeps the empty list created in the first pass,
            // and this fallback only covers a row with a null id.
            if(_tmpPageElementLayoutList == null) {
              _tmpPageElementLayoutList = new ArrayList<PageElementLayout>();
            }
            _item_1 = new PageLayout();
            _item_1.setPageLayoutEntity(_tmpPageLayoutEntity);
            _item_1.setPageElementLayoutList(_tmpPageElementLayoutList);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
