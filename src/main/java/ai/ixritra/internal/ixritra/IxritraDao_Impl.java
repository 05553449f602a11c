/*
 * Reads and writes ixritra records, their pages, the elements on each page, and their titles, all
 * in one RoomDatabase. Inserts, deletes and single-row updates each run inside their own short
 * transaction. Each write binds values to a compiled statement, and that statement is made once in
 * the constructor where its SQL never changes. The two read methods build nested objects in three
 * steps: first they collect parent ids from the main cursor into LongSparseArray maps of empty
 * holders, then they fill those holders with batched IN queries, and finally they rewind the
 * cursor and assemble the results. Every public method first calls assertNotSuspendingTransaction
 * before it touches the database.
 */
package ai.ixritra.internal.ixritra;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
import java.util.HashSet;
import java.util.List;

/**
 * Implements IxritraDao against the RoomDatabase passed to the constructor. Every adapter and
 * shared statement is built once there and reused for the life of this object.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class IxritraDao_Impl implements IxritraDao {
  // Runs every adapter, statement and query below, and owns the transactions that the public
  // methods begin and end.
  private final RoomDatabase __db;

  // Each insertion adapter holds one INSERT statement and binds an entity's fields into it on each
  // call.
  private final EntityInsertionAdapter<IxritraEntity> __insertionAdapterOfIxritraEntity;

  private final EntityInsertionAdapter<PageEntity> __insertionAdapterOfPageEntity;

  private final EntityInsertionAdapter<PageElement> __insertionAdapterOfPageElement;

  private final EntityInsertionAdapter<IxritraTitle> __insertionAdapterOfIxritraTitle;

  // Deletion adapters match rows only on the primary key `id`, so every other field of the entity
  // passed in is ignored.
  private final EntityDeletionOrUpdateAdapter<IxritraEntity> __deletionAdapterOfIxritraEntity;

  private final EntityDeletionOrUpdateAdapter<PageElement> __deletionAdapterOfPageElement;

  private final EntityDeletionOrUpdateAdapter<PageEntity> __deletionAdapterOfPageEntity;

  // A shared statement keeps one compiled UPDATE for reuse. Every acquire must be paired with a
  // release, or later calls compile a fresh statement each time.
  private final SharedSQLiteStatement __preparedStmtOfUpdatePageLayoutOption;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePageTypeIndex;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePageElementFilePath;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePageElementFlip;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePageElementRotation;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePageIndex;

  private final SharedSQLiteStatement __preparedStmtOfUpdateIxritraTitle;

  public IxritraDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIxritraEntity = new EntityInsertionAdapter<IxritraEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a new entity whose id is still 0 does not
        // insert a literal 0; any other id is inserted as given. OR ABORT makes a constraint
        // conflict fail this statement and surface as an exception.
        return "INSERT OR ABORT INTO `ixritra` (`id`,`collection_id`) VALUES (nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IxritraEntity value) {
        // Bind positions must follow the column order in the INSERT above: position 1 is id and
        // position 2 is collection_id.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCollectionId());
      }
    };
    this.__insertionAdapterOfPageEntity = new EntityInsertionAdapter<PageEntity>(__db) {
      @Override
      public String createQuery() {
        // Same id rule as the ixritra insert: an id of 0 becomes NULL through nullif.
        return "INSERT OR ABORT INTO `page` (`id`,`ixritra_id`,`page_index`,`page_type_index`,`layout_option`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageEntity value) {
        // Positions 1 to 5 map in order to id, ixritra_id, page_index, page_type_index and
        // layout_option.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getIxritraId());
        stmt.bindLong(3, value.getPageIndex());
        stmt.bindLong(4, value.getPageTypeIndex());
        stmt.bindLong(5, value.getLayoutOption());
      }
    };
    this.__insertionAdapterOfPageElement = new EntityInsertionAdapter<PageElement>(__db) {
      @Override
      public String createQuery() {
        // The Java getters getFlipIndex and getRotationIndex feed the columns named flip and
        // rotation.
        return "INSERT OR ABORT INTO `page_element` (`id`,`page_id`,`type`,`file_path`,`flip`,`rotation`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageElement value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPageId());
        stmt.bindLong(3, value.getType());
        // bindString does not accept null, so a missing path is bound as an explicit SQL NULL.
        if (value.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFilePath());
        }
        stmt.bindLong(5, value.getFlipIndex());
        stmt.bindLong(6, value.getRotationIndex());
      }
    };
    this.__insertionAdapterOfIxritraTitle = new EntityInsertionAdapter<IxritraTitle>(__db) {
      @Override
      public String createQuery() {
        // The column is named index, which is an SQL keyword, so it is backquoted here and in
        // every query that touches it.
        return "INSERT OR ABORT INTO `ixritra_title` (`id`,`parent_id`,`index`,`title`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IxritraTitle value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getParentId());
        stmt.bindLong(3, value.getIndex());
        // A null title is stored as SQL NULL, and the title fetcher reads it back as null.
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
      }
    };
    this.__deletionAdapterOfIxritraEntity = new EntityDeletionOrUpdateAdapter<IxritraEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so deleting an entity whose id was never set deletes the row with
        // id 0, if one exists.
        return "DELETE FROM `ixritra` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IxritraEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfPageElement = new EntityDeletionOrUpdateAdapter<PageElement>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `page_element` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageElement value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfPageEntity = new EntityDeletionOrUpdateAdapter<PageEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `page` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PageEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Parameter order is 1 for layout_option, 2 for ixritra_id and 3 for page_index;
    // updatePageLayoutOption binds in that order.
    this.__preparedStmtOfUpdatePageLayoutOption = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by (ixritra_id, page_index) rather than by page id, so every row with that
        // pair is updated.
        final String _query = "UPDATE page SET layout_option = ? WHERE ixritra_id = ? AND page_index = ?";
        return _query;
      }
    };
    // Keyed the same way as the layout update, so every page row sharing the (ixritra_id,
    // page_index) pair gets the new type index.
    this.__preparedStmtOfUpdatePageTypeIndex = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE page SET page_type_index = ? WHERE ixritra_id = ? AND page_index = ?";
        return _query;
      }
    };
    // Targets one page_element by its primary key; a null path is bound as NULL by the caller
    // method.
    this.__preparedStmtOfUpdatePageElementFilePath = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE page_element SET file_path = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePageElementFlip = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE page_element SET flip = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePageElementRotation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE page_element SET rotation = ? WHERE id = ?";
        return _query;
      }
    };
    // The page_index column appears in both SET and WHERE. Position 1 is the new value and
    // position 3 is the current value to match.
    this.__preparedStmtOfUpdatePageIndex = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE page SET page_index = ? WHERE ixritra_id = ? AND page_index = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateIxritraTitle = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Titles are addressed by (parent_id, index), where parent_id holds the ixritra id passed
        // by updateIxritraTitle.
        final String _query = "UPDATE ixritra_title SET title = ? WHERE parent_id = ? AND `index` = ?";
        return _query;
      }
    };
  }

  // Returns the row id that insertAndReturnId reports. When the entity's id was 0, that is the key
  // SQLite chose for the new row.
  @Override
  public long insert(final IxritraEntity ixritraEntity) {
    // Fails fast when this blocking call runs on a thread that is inside a suspending Room
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfIxritraEntity.insertAndReturnId(ixritraEntity);
      // Marks the transaction for commit only after the insert has succeeded. If the insert
      // throws, the finally block ends the transaction without this mark, so nothing is kept.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Same transaction shape as the ixritra insert; the returned id becomes the page's key that
  // page_element.page_id can refer to.
  @Override
  public long insert(final PageEntity pageEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPageEntity.insertAndReturnId(pageEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one element and returns its row id, which updatePageElementFilePath,
  // updatePageElementFlip and updatePageElementRotation take as their id argument.
  @Override
  public long insert(final PageElement pageElement) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPageElement.insertAndReturnId(pageElement);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts one title row. updateIxritraTitle only changes rows that already exist, so titles are
  // first added through this method.
  @Override
  public long insert(final IxritraTitle ixritraTitle) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfIxritraTitle.insertAndReturnId(ixritraTitle);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // handleMultiple runs the DELETE once per entity inside this single transaction. Either all rows
  // go or, on an exception, none do; an empty array deletes nothing.
  @Override
  public void delete(final IxritraEntity... ixritraEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfIxritraEntity.handleMultiple(ixritraEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes elements by id only, with the same all-or-none transaction as the other delete
  // methods.
  @Override
  public void delete(final PageElement... pageElements) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPageElement.handleMultiple(pageElements);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes page rows by id. No page_element rows are deleted here.
  @Override
  public void delete(final PageEntity... pagesEntities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPageEntity.handleMultiple(pagesEntities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Arguments are bound before the transaction begins. The finally block ends the transaction
  // first and then releases the statement, so the shared statement returns for reuse even when the
  // update throws.
  @Override
  public void updatePageLayoutOption(final long ixritraId, final int pageIndex,
      final int layoutOption) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePageLayoutOption.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, layoutOption);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, ixritraId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, pageIndex);
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so a (ixritraId, pageIndex) pair that matches no
      // row is a silent no-op.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePageLayoutOption.release(_stmt);
    }
  }

  // Same flow as updatePageLayoutOption, with page_type_index as the value in position 1.
  @Override
  public void updatePageTypeIndex(final long ixritraId, final int pageIndex,
      final int pageTypeIndex) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePageTypeIndex.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, pageTypeIndex);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, ixritraId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, pageIndex);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePageTypeIndex.release(_stmt);
    }
  }

  // Changes one element's file_path by element id; a null filePath clears the column to NULL.
  @Override
  public void updatePageElementFilePath(final long id, final String filePath) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePageElementFilePath.acquire();
    int _argIndex = 1;
    // bindString cannot take null, so null goes through bindNull at the same position.
    if (filePath == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, filePath);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePageElementFilePath.release(_stmt);
    }
  }

  // Stores the flip value in the flip column of one element; an unknown id changes no rows.
  @Override
  public void updatePageElementFlip(final long id, final int flip) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePageElementFlip.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, flip);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePageElementFlip.release(_stmt);
    }
  }

  // Stores the rotation value for one element, with the same acquire, bind, execute and release
  // order as the flip update.
  @Override
  public void updatePageElementRotation(final long id, final int rotation) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePageElementRotation.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, rotation);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePageElementRotation.release(_stmt);
    }
  }

  // Moves every page of this ixritra at pageIndex to newPageIndex. Whether newPageIndex is
  // already used by another page is not checked here. If no rows match, nothing happens and no
  // error is raised.
  @Override
  public void updatePageIndex(final long ixritraId, final int pageIndex, final int newPageIndex) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePageIndex.acquire();
    int _argIndex = 1;
    // The new index is bound first because it fills the SET placeholder; the old index is bound
    // last for the WHERE clause.
    _stmt.bindLong(_argIndex, newPageIndex);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, ixritraId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, pageIndex);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdatePageIndex.release(_stmt);
    }
  }

  // Updates the title at (ixritraId, index); a null title stores NULL. If no such row exists,
  // nothing changes and no row is added, so new titles need insert(IxritraTitle).
  @Override
  public void updateIxritraTitle(final long ixritraId, final int index, final String title) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIxritraTitle.acquire();
    int _argIndex = 1;
    // Null title is bound as SQL NULL, matching the existing comment above this method.
    if (title == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, title);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, ixritraId);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, index);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateIxritraTitle.release(_stmt);
    }
  }

  // Returns every ixritra row as an Ixritra holding its entity, its pages with their elements, and
  // its titles. Besides the main query, it runs at least one query for pages, one for elements
  // when any pages were found, and one for titles, plus extra batches when the key counts exceed
  // the bind limit.
  @Override
  public List<Ixritra> getIxritraList() {
    final String _sql = "SELECT * from ixritra";
    // The 0 passed here is the number of bind arguments, because SELECT * from ixritra has no
    // placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      // getColumnIndexOrThrow throws if the table has no such column, rather than returning -1.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCollectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "collection_id");
      // Keyed by ixritra id. The list stored for each key is the same object that is later set on
      // that Ixritra, so filling it in place is enough.
      final LongSparseArray<ArrayList<Page>> _collectionPageList = new LongSparseArray<ArrayList<Page>>();
      // Titles go into a HashSet, so titles that are equal under IxritraTitle's equality
      // collapse into one. Their row order is not kept.
      final LongSparseArray<HashSet<IxritraTitle>> _collectionTitles = new LongSparseArray<HashSet<IxritraTitle>>();
      // The first pass only collects ixritra ids as keys, each with an empty holder. Pages and
      // titles for all of them are then loaded in batches before any Ixritra is built.
      while (_cursor.moveToNext()) {
        // Rows with a NULL id get no entry. The get-then-put check keeps one holder per id even if
        // an id repeats.
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<Page> _tmpPageListCollection = _collectionPageList.get(_tmpKey);
          if (_tmpPageListCollection == null) {
            _tmpPageListCollection = new ArrayList<Page>();
            _collectionPageList.put(_tmpKey, _tmpPageListCollection);
          }
        }
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          HashSet<IxritraTitle> _tmpTitlesCollection = _collectionTitles.get(_tmpKey_1);
          if (_tmpTitlesCollection == null) {
            _tmpTitlesCollection = new HashSet<IxritraTitle>();
            _collectionTitles.put(_tmpKey_1, _tmpTitlesCollection);
          }
        }
      }
      // Rewinds to before the first row so the assembly loop below starts again at row 0.
      _cursor.moveToPosition(-1);
      // These calls fill the lists held in the two maps in place, so the Ixritra objects built
      // below already carry their pages and titles.
      __fetchRelationshippageAsaiIxritraInternalIxritraPage(_collectionPageList);
      __fetchRelationshipphotobookTitleAsaiIxritraInternalIxritraIxritraTitle(_collectionTitles);
      // Sized to the row count because exactly one Ixritra is added per cursor row.
      final List<Ixritra> _result = new ArrayList<Ixritra>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Ixritra _item;
        final IxritraEntity _tmpIxritraEntity;
        // The entity is null only when both columns are NULL. If just one is NULL, getLong on it
        // reads 0; for example, id 5 with collection_id NULL gives an entity with collectionId 0.
        if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfCollectionId))) {
          _tmpIxritraEntity = new IxritraEntity();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _tmpIxritraEntity.setId(_tmpId);
          final long _tmpCollectionId;
          _tmpCollectionId = _cursor.getLong(_cursorIndexOfCollectionId);
          _tmpIxritraEntity.setCollectionId(_tmpCollectionId);
        }  else  {
          _tmpIxritraEntity = null;
        }
        ArrayList<Page> _tmpPageListCollection_1 = null;
        // Looking up the same id returns the list the page fetcher has already filled.
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
          _tmpPageListCollection_1 = _collectionPageList.get(_tmpKey_2);
        }
        // A ixritra with no pages, or with a NULL id, gets a fresh empty list, so the page list
        // is never set to null here.
        if (_tmpPageListCollection_1 == null) {
          _tmpPageListCollection_1 = new ArrayList<Page>();
        }
        HashSet<IxritraTitle> _tmpTitlesCollection_1 = null;
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfId);
          _tmpTitlesCollection_1 = _collectionTitles.get(_tmpKey_3);
        }
        // An ixritra with no titles, or a NULL id, gets an empty set rather than null.
        if (_tmpTitlesCollection_1 == null) {
          _tmpTitlesCollection_1 = new HashSet<IxritraTitle>();
        }
        // Each row yields a new Ixritra, even when its entity is null.
        _item = new Ixritra();
        _item.setIxritraEntity(_tmpIxritraEntity);
        _item.setPageList(_tmpPageListCollection_1);
        _item.setTitles(_tmpTitlesCollection_1);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The finally block closes the cursor and returns the RoomSQLiteQuery to its pool on every
      // exit path, including exceptions.
      _cursor.close();
      _statement.release();
    }
  }

  // Finds the page at (ixritraId, pageIndex) together with its elements. It returns null when no
  // row matches; when several rows match, elements are loaded for all of them but only the first
  // row is returned.
  @Override
  public Page getPage(final long ixritraId, final int pageIndex) {
    final String _sql = "SELECT * from page WHERE ixritra_id = ? AND page_index = ?";
    // 2 is the number of placeholders, filled below as ixritra_id and then page_index.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, ixritraId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, pageIndex);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIxritraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritra_id");
      final int _cursorIndexOfPageIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "page_index");
      final int _cursorIndexOfPageTypeIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "page_type_index");
      final int _cursorIndexOfLayoutOption = CursorUtil.getColumnIndexOrThrow(_cursor, "layout_option");
      final LongSparseArray<ArrayList<PageElement>> _collectionPageElementList = new LongSparseArray<ArrayList<PageElement>>();
      // Collects the id of every matching page row so their elements can be loaded in one batched
      // query.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
          ArrayList<PageElement> _tmpPageElementListCollection = _collectionPageElementList.get(_tmpKey);
          if (_tmpPageElementListCollection == null) {
            _tmpPageElementListCollection = new ArrayList<PageElement>();
            _collectionPageElementList.put(_tmpKey, _tmpPageElementListCollection);
          }
        }
      }
      _cursor.moveToPosition(-1);
      // Fills the per-page element lists in place; an empty map runs no query.
      __fetchRelationshippageElementAsaiIxritraInternalIxritraPageElement(_collectionPageElementList);
      final Page _result;
      // moveToFirst both checks for a result and positions on it; an empty cursor leads to a null
      // return.
      if(_cursor.moveToFirst()) {
        final PageEntity _tmpPageEntity;
        // The PageEntity is null only if all five columns are NULL. Any NULL numeric column that
        // is read still yields 0.
        if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfIxritraId) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfPageTypeIndex) && _cursor.isNull(_cursorIndexOfLayoutOption))) {
          _tmpPageEntity = new PageEntity();
          final long _tmpId;
          _tmpId = _cursor.getLong(_cursorIndexOfId);
          _tmpPageEntity.setId(_tmpId);
          final long _tmpIxritraId;
          _tmpIxritraId = _cursor.getLong(_cursorIndexOfIxritraId);
          _tmpPageEntity.setIxritraId(_tmpIxritraId);
          final int _tmpPageIndex;
          _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
          _tmpPageEntity.setPageIndex(_tmpPageIndex);
          final int _tmpPageTypeIndex;
          _tmpPageTypeIndex = _cursor.getInt(_cursorIndexOfPageTypeIndex);
          _tmpPageEntity.setPageTypeIndex(_tmpPageTypeIndex);
          final int _tmpLayoutOption;
          _tmpLayoutOption = _cursor.getInt(_cursorIndexOfLayoutOption);
          _tmpPageEntity.setLayoutOption(_tmpLayoutOption);
        }  else  {
          _tmpPageEntity = null;
        }
        ArrayList<PageElement> _tmpPageElementListCollection_1 = null;
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          _tmpPageElementListCollection_1 = _collectionPageElementList.get(_tmpKey_1);
        }
        // A page with no elements, or with a NULL id, gets an empty element list.
        if (_tmpPageElementListCollection_1 == null) {
          _tmpPageElementListCollection_1 = new ArrayList<PageElement>();
        }
        _result = new Page();
        _result.setPageEntity(_tmpPageEntity);
        _result.setPageElementList(_tmpPageElementListCollection_1);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes, in one statement, the pages of this ixritra whose page_index is in the list. The
  // statement is compiled per call because its placeholder count follows the list size. For
  // example, 3 indexes give "IN (?,?,?)", with the ixritra id at position 1 and the indexes at 2
  // to 4.
  @Override
  public void removePages(final long ixritraId, final List<Integer> removePagesIndexList) {
    __db.assertNotSuspendingTransaction();
    // The SQL text depends on the list size, so it is built per call instead of using a shared
    // statement.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE from page WHERE ixritra_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND page_index IN (");
    // A null list throws here. An empty list produces "IN ()", which SQLite accepts as matching no
    // rows, so nothing is deleted.
    final int _inputSize = removePagesIndexList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, ixritraId);
    _argIndex = 2;
    // A null entry binds NULL. page_index IN (NULL) is never true, so null entries remove nothing.
    for (Integer _item : removePagesIndexList) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // Only the execution runs inside the transaction; the statement is compiled and bound before
    // it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // This DAO binds and reads only longs, ints and strings, so it needs no type converters and
  // returns an empty list.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Appends to each list in _map the page_element rows whose page_id equals that list's key.
  // Callers prepare an empty list per page id and read the filled lists afterwards.
  private void __fetchRelationshippageElementAsaiIxritraInternalIxritraPageElement(
      final LongSparseArray<ArrayList<PageElement>> _map) {
    // No keys means no query, which also avoids building an empty IN list.
    if (_map.isEmpty()) {
      return;
    }
    // Splits the keys so no query binds more than MAX_BIND_PARAMETER_CNT values. If the limit is
    // 999, 2500 keys are sent as chunks of 999, 999 and 502, each handled by a recursive call.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<PageElement>> _tmpInnerMap = new LongSparseArray<ArrayList<PageElement>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The inner map holds the same list objects as _map, so recursive calls fill the caller's
        // lists directly.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is fetched at once, and a fresh map starts the next chunk.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshippageElementAsaiIxritraInternalIxritraPageElement(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PageElement>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches whatever is left after the last full chunk; zero left means no extra call.
      if (_tmpIndex > 0) {
        __fetchRelationshippageElementAsaiIxritraInternalIxritraPageElement(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`page_id`,`type`,`file_path`,`flip`,`rotation` FROM `page_element` WHERE `page_id` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One bind argument per key, since the query has no other placeholders.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
      // Keys are bound in map order to positions 1 to n, one for each placeholder in the IN list.
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing; in that case the method returns with the
      // lists left unchanged.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "page_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // Fixed positions are valid because the SELECT names its six columns explicitly in this
      // order.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfPageId = 1;
      final int _cursorIndexOfType = 2;
      final int _cursorIndexOfFilePath = 3;
      final int _cursorIndexOfFlipIndex = 4;
      final int _cursorIndexOfRotationIndex = 5;
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<PageElement> _tmpRelation = _map.get(_tmpKey);
          // Rows whose page_id is not a key in this map are skipped.
          if (_tmpRelation != null) {
            final PageElement _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpPageId;
            _tmpPageId = _cursor.getLong(_cursorIndexOfPageId);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            final String _tmpFilePath;
            // A NULL file_path is kept as null instead of being read with getString.
            if (_cursor.isNull(_cursorIndexOfFilePath)) {
              _tmpFilePath = null;
            } else {
              _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            }
            final int _tmpFlipIndex;
            _tmpFlipIndex = _cursor.getInt(_cursorIndexOfFlipIndex);
            final int _tmpRotationIndex;
            _tmpRotationIndex = _cursor.getInt(_cursorIndexOfRotationIndex);
            _item_1 = new PageElement();
            _item_1.setId(_tmpId);
            _item_1.setPageId(_tmpPageId);
            _item_1.setType(_tmpType);
            _item_1.setFilePath(_tmpFilePath);
            _item_1.setFlipIndex(_tmpFlipIndex);
            _item_1.setRotationIndex(_tmpRotationIndex);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads pages for every ixritra id key in _map, then the elements of those pages, so the
  // result is two levels deep. There is no ORDER BY, so each ixritra's page list follows the
  // database's row order, not page_index.
  private void __fetchRelationshippageAsaiIxritraInternalIxritraPage(
      final LongSparseArray<ArrayList<Page>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Chunked the same way as the element fetcher. Each chunk then runs its own nested element
    // fetch.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<Page>> _tmpInnerMap = new LongSparseArray<ArrayList<Page>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshippageAsaiIxritraInternalIxritraPage(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<Page>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshippageAsaiIxritraInternalIxritraPage(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Pages are matched on ixritra_id, and each page row is appended to the list keyed by its
    // ixritra id.
    _stringBuilder.append("SELECT `id`,`ixritra_id`,`page_index`,`page_type_index`,`layout_option` FROM `page` WHERE `ixritra_id` IN (");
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
    // The true argument here matches the top-level queries, whereas the other two fetchers pass
    // false.
    final Cursor _cursor = DBUtil.query(__db, _stmt, true, null);
    try {
      // If ixritra_id is absent from the result, the method returns and no pages are added.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ixritra_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfIxritraId = 1;
      final int _cursorIndexOfPageIndex = 2;
      final int _cursorIndexOfPageTypeIndex = 3;
      final int _cursorIndexOfLayoutOption = 4;
      // Keyed by page id, not ixritra id, so each Page built below can find its own element list.
      final LongSparseArray<ArrayList<PageElement>> _collectionPageElementList = new LongSparseArray<ArrayList<PageElement>>();
      // Same two-pass shape as getIxritraList: collect page ids, load their elements, rewind,
      // then build the Page objects.
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfId)) {
          final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
          ArrayList<PageElement> _tmpPageElementListCollection = _collectionPageElementList.get(_tmpKey_1);
          if (_tmpPageElementListCollection == null) {
            _tmpPageElementListCollection = new ArrayList<PageElement>();
            _collectionPageElementList.put(_tmpKey_1, _tmpPageElementListCollection);
          }
        }
      }
      _cursor.moveToPosition(-1);
      // This nested call does its own chunking, so many pages across many ixritras still stay
      // within the bind limit.
      __fetchRelationshippageElementAsaiIxritraInternalIxritraPageElement(_collectionPageElementList);
      while (_cursor.moveToNext()) {
        // The grouping key is ixritra_id; a row with a NULL ixritra_id is skipped entirely.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          ArrayList<Page> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final Page _item_1;
            final PageEntity _tmpPageEntity;
            // The entity is null only when all five columns are NULL, the same rule getPage uses.
            if (! (_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfIxritraId) && _cursor.isNull(_cursorIndexOfPageIndex) && _cursor.isNull(_cursorIndexOfPageTypeIndex) && _cursor.isNull(_cursorIndexOfLayoutOption))) {
              _tmpPageEntity = new PageEntity();
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _tmpPageEntity.setId(_tmpId);
              final long _tmpIxritraId;
              _tmpIxritraId = _cursor.getLong(_cursorIndexOfIxritraId);
              _tmpPageEntity.setIxritraId(_tmpIxritraId);
              final int _tmpPageIndex;
              _tmpPageIndex = _cursor.getInt(_cursorIndexOfPageIndex);
              _tmpPageEntity.setPageIndex(_tmpPageIndex);
              final int _tmpPageTypeIndex;
              _tmpPageTypeIndex = _cursor.getInt(_cursorIndexOfPageTypeIndex);
              _tmpPageEntity.setPageTypeIndex(_tmpPageTypeIndex);
              final int _tmpLayoutOption;
              _tmpLayoutOption = _cursor.getInt(_cursorIndexOfLayoutOption);
              _tmpPageEntity.setLayoutOption(_tmpLayoutOption);
            }  else  {
              _tmpPageEntity = null;
            }
            // Elements are looked up by page id, which is a different key from the ixritra_id used
            // for _tmpRelation.
            ArrayList<PageElement> _tmpPageElementListCollection_1 = null;
            if (!_cursor.isNull(_cursorIndexOfId)) {
              final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfId);
              _tmpPageElementListCollection_1 = _collectionPageElementList.get(_tmpKey_2);
            }
            if (_tmpPageElementListCollection_1 == null) {
              _tmpPageElementListCollection_1 = new ArrayList<PageElement>();
            }
            _item_1 = new Page();
            _item_1.setPageEntity(_tmpPageEntity);
            _item_1.setPageElementList(_tmpPageElementListCollection_1);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Loads titles into the set of each ixritra id key in _map. Rows with a NULL parent_id, or a
  // parent_id that is not a key, are skipped, and an empty map runs no query.
  private void __fetchRelationshipphotobookTitleAsaiIxritraInternalIxritraIxritraTitle(
      final LongSparseArray<HashSet<IxritraTitle>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // Chunked like the other fetchers, so an ixritra list larger than the bind limit still loads
    // every title.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<HashSet<IxritraTitle>> _tmpInnerMap = new LongSparseArray<HashSet<IxritraTitle>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipphotobookTitleAsaiIxritraInternalIxritraIxritraTitle(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<HashSet<IxritraTitle>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipphotobookTitleAsaiIxritraInternalIxritraIxritraTitle(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The column list is fixed, which lets the column positions below be hard-coded.
    _stringBuilder.append("SELECT `id`,`parent_id`,`index`,`title` FROM `ixritra_title` WHERE `parent_id` IN (");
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
      // A missing parent_id column makes the method return with the sets left empty.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "parent_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The positions follow the SELECT order: id, parent_id, index, title.
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfParentId = 1;
      final int _cursorIndexOfIndex = 2;
      final int _cursorIndexOfTitle = 3;
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          HashSet<IxritraTitle> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final IxritraTitle _item_1;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpParentId;
            _tmpParentId = _cursor.getLong(_cursorIndexOfParentId);
            final int _tmpIndex;
            _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
            final String _tmpTitle;
            // A NULL title is read back as null, matching how the insert and update bind a null
            // title.
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            _item_1 = new IxritraTitle();
            _item_1.setId(_tmpId);
            _item_1.setParentId(_tmpParentId);
            _item_1.setIndex(_tmpIndex);
            _item_1.setTitle(_tmpTitle);
            // Adds the title to its parent's set; what the set keeps then depends on how
            // IxritraTitle defines equality.
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
