/*
 * Stores and reads order records in one SQLite table through Room, mapping each OrderEntity's
 * eight fields to columns of the same names. The constructor builds three statement adapters
 * (insert, delete by id, update by id) that share the database handle. Each write method runs its
 * adapter inside its own transaction, so a failing write leaves no partial change. Each read
 * method acquires a pooled query, binds at most one argument, walks the cursor and copies every
 * column into new OrderEntity objects, then closes the cursor and releases the query whether or
 * not reading succeeded. Lookups use the IS operator, so a null argument matches rows whose column
 * is NULL.
 */
package ai.dalridex.ixritra.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OrdersDao against a RoomDatabase, holding no row data of its own, only the database
 * and three statement adapters built once in the constructor.
 */
public final class OrdersDao_Impl implements OrdersDao {
  /**
   * Database that every adapter and query here goes through; each write below begins and ends its
   * transaction on it.
   */
  private final RoomDatabase db;

  /**
   * Inserts rows using the SQL from its createQuery; insertAll is its only user here.
   */
  private final EntityInsertionAdapter<OrderEntity> __insertionAdapterOfOrderEntity;

  /**
   * Deletes by id only; the other fields of the passed entity are never read.
   */
  private final EntityDeletionOrUpdateAdapter<OrderEntity> __deletionAdapterOfOrderEntity;

  /**
   * Rewrites every column of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<OrderEntity> __updateAdapterOfOrderEntity;

  /**
   * Wires the adapters to the given database; no SQL runs here, only when a DAO method is called.
   */
  public OrdersDao_Impl(RoomDatabase db) {
    this.db = db;
    // Bind positions 1 to 8 in bind below must follow the column order in the INSERT text, so
    // adding or reordering a column means changing both together.
    this.__insertionAdapterOfOrderEntity = new EntityInsertionAdapter<OrderEntity>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id was never set is inserted
        // without an explicit key, while id 5 is written as 5. OR ABORT makes a constraint
        // conflict throw instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `OrderEntity` (`id`,`ixriTraId`,`albumId`,`orderId`,`openCartOrderId`,`status`,`user`,`amount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OrderEntity value) {
        // id and status are primitives and are bound directly; each string field goes through
        // bindNull when it is null, so the column holds SQL NULL rather than a string.
        stmt.bindLong(1, value.getId());
        if (value.getIxriTraId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIxriTraId());
        }
        if (value.getAlbumId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAlbumId());
        }
        if (value.getOrderId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOrderId());
        }
        if (value.getOpenCartOrderId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOpenCartOrderId());
        }
        // Status sits at position 6 as an integer, matching its place between openCartOrderId and
        // user in the column list.
        stmt.bindLong(6, value.getStatus());
        if (value.getUser() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUser());
        }
        // amount is kept as text, not a number, so it is written and read back exactly as the
        // string the entity holds.
        if (value.getAmount() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAmount());
        }
      }
    };
    // Only the id is bound, so deleting an entity whose id matches no row changes nothing and
    // raises no error.
    this.__deletionAdapterOfOrderEntity = new EntityDeletionOrUpdateAdapter<OrderEntity>(db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `OrderEntity` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OrderEntity value) {
        // Position 1 is the single placeholder, the one in the WHERE clause.
        stmt.bindLong(1, value.getId());
      }
    };
    // Same field binding as the insert adapter for positions 1 to 8, plus the id again at position
    // 9 for the WHERE clause.
    this.__updateAdapterOfOrderEntity = new EntityDeletionOrUpdateAdapter<OrderEntity>(db) {
      @Override
      public String createQuery() {
        // id is both set and matched; because the same value is bound twice the key stays put, so
        // an entity with id 7 rewrites row 7 in place. OR ABORT makes a constraint violation
        // throw.
        return "UPDATE OR ABORT `OrderEntity` SET `id` = ?,`ixriTraId` = ?,`albumId` = ?,`orderId` = ?,`openCartOrderId` = ?,`status` = ?,`user` = ?,`amount` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OrderEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getIxriTraId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getIxriTraId());
        }
        if (value.getAlbumId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAlbumId());
        }
        if (value.getOrderId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getOrderId());
        }
        if (value.getOpenCartOrderId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOpenCartOrderId());
        }
        stmt.bindLong(6, value.getStatus());
        if (value.getUser() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUser());
        }
        if (value.getAmount() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getAmount());
        }
        // Position 9 selects which row is rewritten and must carry the same id as position 1; an
        // id with no stored row means the update touches nothing.
        stmt.bindLong(9, value.getId());
      }
    };
  }

  /**
   * Inserts all given entities in one transaction; if any insert throws, setTransactionSuccessful
   * is skipped and endTransaction rolls the whole batch back, so none are kept. An empty array
   * commits an empty transaction.
   */
  @Override
  public void insertAll(final OrderEntity... orderEntities) {
    // Rejects a call made inside a suspending Room transaction before any work starts.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Runs the insert statement once per element, in array order.
      __insertionAdapterOfOrderEntity.insert(orderEntities);
      // Marks the work for commit only after every insert returned; reaching endTransaction
      // without this mark rolls back.
      db.setTransactionSuccessful();
    } finally {
      // In finally so the transaction is closed even when an insert throws, leaving the database
      // usable for later calls.
      db.endTransaction();
    }
  }

  /**
   * Deletes the row with this entity's id in its own transaction; a failure rolls it back.
   */
  @Override
  public void delete(final OrderEntity orderEntity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The number of deleted rows that handle returns is dropped, so callers cannot tell a
      // missing row from a deleted one.
      __deletionAdapterOfOrderEntity.handle(orderEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Overwrites the stored row that has this entity's id with all of its current field values, in
   * its own transaction.
   */
  @Override
  public void update(final OrderEntity orderEntity) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // As with delete, the affected-row count is dropped; updating an entity that was never
      // inserted silently does nothing.
      __updateAdapterOfOrderEntity.handle(orderEntity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns every stored order as a new list, empty rather than null when the table has no rows;
   * row order is whatever SQLite returns, as the query has no ORDER BY.
   */
  @Override
  public List<OrderEntity> getAll() {
    // Table names are case-insensitive in SQLite, so the lowercase name reaches the same table the
    // adapters write.
    final String _sql = "SELECT * FROM orderentity";
    // Takes a query object from Room's shared pool sized for zero arguments; it has to be given
    // back with release, done in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // false asks for the cursor as is rather than a copied one, and null means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Columns are found by name once before the loop, so the table's column order does not
      // matter; a missing column throws here instead of reading wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIxriTraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixriTraId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfOpenCartOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "openCartOrderId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      // Capacity is the row count, so the list does not grow while rows are added.
      final List<OrderEntity> _result = new ArrayList<OrderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderEntity _item;
        _item = new OrderEntity();
        // id and status map to primitives, so they are read without the null check the string
        // columns get below.
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfIxriTraId)) {
          _item.setIxriTraId(null);
        } else {
          _item.setIxriTraId(_cursor.getString(_cursorIndexOfIxriTraId));
        }
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _item.setAlbumId(null);
        } else {
          _item.setAlbumId(_cursor.getString(_cursorIndexOfAlbumId));
        }
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _item.setOrderId(null);
        } else {
          _item.setOrderId(_cursor.getString(_cursorIndexOfOrderId));
        }
        if (_cursor.isNull(_cursorIndexOfOpenCartOrderId)) {
          _item.setOpenCartOrderId(null);
        } else {
          _item.setOpenCartOrderId(_cursor.getString(_cursorIndexOfOpenCartOrderId));
        }
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        if (_cursor.isNull(_cursorIndexOfUser)) {
          _item.setUser(null);
        } else {
          _item.setUser(_cursor.getString(_cursorIndexOfUser));
        }
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _item.setAmount(null);
        } else {
          _item.setAmount(_cursor.getString(_cursorIndexOfAmount));
        }
        _result.add(_item);
      }
      // Returned before finally runs; the list holds plain objects, so it stays valid after the
      // cursor is closed.
      return _result;
    } finally {
      // Closing the cursor frees its rows; it is closed before the query is released.
      _cursor.close();
      // Returns the query object to the pool; it must not be used after this.
      _statement.release();
    }
  }

  /**
   * Returns orders whose user column equals the argument, or whose user is NULL when the argument
   * is null.
   */
  @Override
  public List<OrderEntity> getOrdersByUser(final String user) {
    // IS treats two NULLs as equal: with user "a" it matches rows holding "a", and with null it
    // matches rows holding NULL, where = would match none.
    final String _sql = "SELECT * FROM orderentity WHERE user is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The single placeholder is position 1; a null argument is bound as SQL NULL to give the IS
    // NULL case.
    if (user == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, user);
    }
    db.assertNotSuspendingTransaction();
    // From here on the row copying is the same as in getAll.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIxriTraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixriTraId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfOpenCartOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "openCartOrderId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final List<OrderEntity> _result = new ArrayList<OrderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderEntity _item;
        _item = new OrderEntity();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfIxriTraId)) {
          _item.setIxriTraId(null);
        } else {
          _item.setIxriTraId(_cursor.getString(_cursorIndexOfIxriTraId));
        }
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _item.setAlbumId(null);
        } else {
          _item.setAlbumId(_cursor.getString(_cursorIndexOfAlbumId));
        }
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _item.setOrderId(null);
        } else {
          _item.setOrderId(_cursor.getString(_cursorIndexOfOrderId));
        }
        if (_cursor.isNull(_cursorIndexOfOpenCartOrderId)) {
          _item.setOpenCartOrderId(null);
        } else {
          _item.setOpenCartOrderId(_cursor.getString(_cursorIndexOfOpenCartOrderId));
        }
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        if (_cursor.isNull(_cursorIndexOfUser)) {
          _item.setUser(null);
        } else {
          _item.setUser(_cursor.getString(_cursorIndexOfUser));
        }
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _item.setAmount(null);
        } else {
          _item.setAmount(_cursor.getString(_cursorIndexOfAmount));
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns orders with the given status, or an empty list when none match.
   */
  @Override
  public List<OrderEntity> getOrdersByStatus(final int status) {
    // status is never bound as NULL, so IS compares like = here.
    final String _sql = "SELECT * FROM orderentity WHERE status is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int widens to a long for binding, so status 3 binds as 3L.
    _statement.bindLong(_argIndex, status);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIxriTraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixriTraId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfOpenCartOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "openCartOrderId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final List<OrderEntity> _result = new ArrayList<OrderEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderEntity _item;
        _item = new OrderEntity();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfIxriTraId)) {
          _item.setIxriTraId(null);
        } else {
          _item.setIxriTraId(_cursor.getString(_cursorIndexOfIxriTraId));
        }
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _item.setAlbumId(null);
        } else {
          _item.setAlbumId(_cursor.getString(_cursorIndexOfAlbumId));
        }
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _item.setOrderId(null);
        } else {
          _item.setOrderId(_cursor.getString(_cursorIndexOfOrderId));
        }
        if (_cursor.isNull(_cursorIndexOfOpenCartOrderId)) {
          _item.setOpenCartOrderId(null);
        } else {
          _item.setOpenCartOrderId(_cursor.getString(_cursorIndexOfOpenCartOrderId));
        }
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        if (_cursor.isNull(_cursorIndexOfUser)) {
          _item.setUser(null);
        } else {
          _item.setUser(_cursor.getString(_cursorIndexOfUser));
        }
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _item.setAmount(null);
        } else {
          _item.setAmount(_cursor.getString(_cursorIndexOfAmount));
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the order with this id, or null when no row has it.
   */
  @Override
  public OrderEntity getOrderById(final long id) {
    // With a non-null id bound, IS compares like =.
    final String _sql = "SELECT * FROM orderentity WHERE id is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIxriTraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixriTraId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfOpenCartOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "openCartOrderId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final OrderEntity _result;
      // Only the first row is read; if more rows matched, the rest are ignored.
      if(_cursor.moveToFirst()) {
        _result = new OrderEntity();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfIxriTraId)) {
          _result.setIxriTraId(null);
        } else {
          _result.setIxriTraId(_cursor.getString(_cursorIndexOfIxriTraId));
        }
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _result.setAlbumId(null);
        } else {
          _result.setAlbumId(_cursor.getString(_cursorIndexOfAlbumId));
        }
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _result.setOrderId(null);
        } else {
          _result.setOrderId(_cursor.getString(_cursorIndexOfOrderId));
        }
        if (_cursor.isNull(_cursorIndexOfOpenCartOrderId)) {
          _result.setOpenCartOrderId(null);
        } else {
          _result.setOpenCartOrderId(_cursor.getString(_cursorIndexOfOpenCartOrderId));
        }
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        if (_cursor.isNull(_cursorIndexOfUser)) {
          _result.setUser(null);
        } else {
          _result.setUser(_cursor.getString(_cursorIndexOfUser));
        }
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _result.setAmount(null);
        } else {
          _result.setAmount(_cursor.getString(_cursorIndexOfAmount));
        }
      } else {
        // No matching row yields null, so callers have to check the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns one order whose orderId matches, or null when none does; a null argument finds a row
   * whose orderId is NULL.
   */
  @Override
  public OrderEntity getOrderByOrderId(final String orderId) {
    // Nothing here limits orderId to one row; with several matches the first row the cursor
    // returns wins, and without ORDER BY which one that is is not fixed.
    final String _sql = "SELECT * FROM orderentity WHERE orderId is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Same null-aware binding as getOrdersByUser.
    if (orderId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderId);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIxriTraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixriTraId");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
      final int _cursorIndexOfOpenCartOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "openCartOrderId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfUser = CursorUtil.getColumnIndexOrThrow(_cursor, "user");
      final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
      final OrderEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new OrderEntity();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfIxriTraId)) {
          _result.setIxriTraId(null);
        } else {
          _result.setIxriTraId(_cursor.getString(_cursorIndexOfIxriTraId));
        }
        if (_cursor.isNull(_cursorIndexOfAlbumId)) {
          _result.setAlbumId(null);
        } else {
          _result.setAlbumId(_cursor.getString(_cursorIndexOfAlbumId));
        }
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _result.setOrderId(null);
        } else {
          _result.setOrderId(_cursor.getString(_cursorIndexOfOrderId));
        }
        if (_cursor.isNull(_cursorIndexOfOpenCartOrderId)) {
          _result.setOpenCartOrderId(null);
        } else {
          _result.setOpenCartOrderId(_cursor.getString(_cursorIndexOfOpenCartOrderId));
        }
        _result.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        if (_cursor.isNull(_cursorIndexOfUser)) {
          _result.setUser(null);
        } else {
          _result.setUser(_cursor.getString(_cursorIndexOfUser));
        }
        if (_cursor.isNull(_cursorIndexOfAmount)) {
          _result.setAmount(null);
        } else {
          _result.setAmount(_cursor.getString(_cursorIndexOfAmount));
        }
      } else {
        // Null when no row matched, as in getOrderById.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because every field maps straight to an SQLite integer or text column, so no type
   * converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
