/*
 * Stores, changes, deletes and reads PrintProject rows in the SQLite table PrintProject through
 * Room. The constructor builds three write adapters once. Each adapter pairs one SQL statement
 * with a bind method that copies getters into numbered parameters. Each write method runs its
 * adapter call inside its own transaction. Each read acquires a pooled RoomSQLiteQuery, runs it
 * through DBUtil, maps every column by name into a new PrintProject, then closes the cursor and
 * releases the query in finally. State and printItems go through Converters both ways, so the
 * table holds them as a number and a string.
 */
package ai.ixritra.aibooks.database;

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

public final class PrintProjectDao_Impl implements PrintProjectDao {
  /**
   * Shared by every adapter and query here; all transactions begin and end on this one object.
   */
  private final RoomDatabase __db;

  /**
   * Used by insert and insertAll. Its statement is built from createQuery and its values come from
   * bind.
   */
  private final EntityInsertionAdapter<PrintProject> __insertionAdapterOfPrintProject;

  /**
   * Matches rows on id alone; no other field of the passed object is read.
   */
  private final EntityDeletionOrUpdateAdapter<PrintProject> __deletionAdapterOfPrintProject;

  /**
   * Rewrites all eight columns of the row found by the object's id.
   */
  private final EntityDeletionOrUpdateAdapter<PrintProject> __updateAdapterOfPrintProject;

  public PrintProjectDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrintProject = new EntityInsertionAdapter<PrintProject>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 8 must stay in this column order, because bind below fills them by
        // index. With nullif(?, 0) an id of 0 is stored as NULL, so id 0 inserts NULL while id 7
        // inserts 7. OR ABORT makes a constraint conflict fail the statement with an error instead
        // of replacing the row.
        return "INSERT OR ABORT INTO `PrintProject` (`id`,`createdTime`,`title`,`ixritraId`,`gpsBookId`,`state`,`printItems`,`productId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrintProject value) {
        // The id is bound even when it is 0; the nullif in the SQL handles that case.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedTime());
        // Title, ixritraId and gpsBookId may be null; each null binds SQL NULL in place of a
        // string.
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getIxritraId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIxritraId());
        }
        if (value.getGpsBookId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGpsBookId());
        }
        // State is bound as a number, so this column has no NULL branch, unlike printItems. Reads
        // turn the number back into a state with integerToState.
        stmt.bindLong(6, Converters.stateToInteger(value.getState()));
        final String _tmp_1;
        // The whole item list becomes one string. When the converter returns null, the column
        // stores NULL.
        _tmp_1 = Converters.printItemListToString(value.getPrintItems());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        // The int productId is widened to long for binding.
        stmt.bindLong(8, value.getProductId());
      }
    };
    this.__deletionAdapterOfPrintProject = new EntityDeletionOrUpdateAdapter<PrintProject>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `PrintProject` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrintProject value) {
        // Parameter 1 feeds WHERE id = ?. A project whose id matches no row deletes nothing.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfPrintProject = new EntityDeletionOrUpdateAdapter<PrintProject>(__db) {
      @Override
      public String createQuery() {
        // SET and WHERE both take an id, so this statement needs nine parameters.
        return "UPDATE OR ABORT `PrintProject` SET `id` = ?,`createdTime` = ?,`title` = ?,`ixritraId` = ?,`gpsBookId` = ?,`state` = ?,`printItems` = ?,`productId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrintProject value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCreatedTime());
        if (value.getTitle() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getTitle());
        }
        if (value.getIxritraId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getIxritraId());
        }
        if (value.getGpsBookId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getGpsBookId());
        }
        stmt.bindLong(6, Converters.stateToInteger(value.getState()));
        final String _tmp_1;
        _tmp_1 = Converters.printItemListToString(value.getPrintItems());
        if (_tmp_1 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_1);
        }
        stmt.bindLong(8, value.getProductId());
        // Parameter 9 is the same id as parameter 1. The row is found by the object's id and keeps
        // that id. If no row has it, nothing changes.
        stmt.bindLong(9, value.getId());
      }
    };
  }

  /**
   * All projects are inserted in one transaction. If any insert throws, setTransactionSuccessful
   * is skipped and endTransaction rolls back every row of the call. An empty array commits an
   * empty transaction.
   */
  @Override
  public void insertAll(final PrintProject... printProjects) {
    // Throws if called from inside a Room suspending transaction, where this blocking call is not
    // allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPrintProject.insert(printProjects);
      // Must come after the write and before endTransaction; without it endTransaction rolls the
      // write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the row id that insertAndReturnId reports for the new row. With id 0 the SQL binds
   * NULL, so the returned value is the id SQLite chose.
   */
  @Override
  public long insert(final PrintProject printProject) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The result is held in a local so the transaction is marked successful before returning;
      // finally still ends the transaction.
      long _result = __insertionAdapterOfPrintProject.insertAndReturnId(printProject);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes by id inside its own transaction; a failure rolls back and the exception propagates.
   */
  @Override
  public void delete(final PrintProject printProject) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfPrintProject.handle(printProject);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates by id inside its own transaction, with the same rollback on failure as delete.
   */
  @Override
  public void update(final PrintProject printProject) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPrintProject.handle(printProject);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns every row. There is no ORDER BY, so SQLite sets the order. An empty table gives an
   * empty list, not null.
   */
  @Override
  public List<PrintProject> getAll() {
    final String _sql = "SELECT * FROM printproject";
    // The query comes from Room's pool with 0 arguments and must go back through release in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments ask for the cursor as is, without copying it and without a
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. A missing column throws here,
      // before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfIxritraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritraId");
      final int _cursorIndexOfGpsBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsBookId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfPrintItems = CursorUtil.getColumnIndexOrThrow(_cursor, "printItems");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      // The list is sized to the row count, so adding rows does not grow it.
      final List<PrintProject> _result = new ArrayList<PrintProject>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrintProject _item;
        _item = new PrintProject();
        final long _tmpId;
        // Id, createdTime and productId are read with no null check; SQL NULL in these columns
        // reads as 0.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        _item.setCreatedTime(_tmpCreatedTime);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.setTitle(_tmpTitle);
        final String _tmpIxritraId;
        if (_cursor.isNull(_cursorIndexOfIxritraId)) {
          _tmpIxritraId = null;
        } else {
          _tmpIxritraId = _cursor.getString(_cursorIndexOfIxritraId);
        }
        _item.setIxritraId(_tmpIxritraId);
        final String _tmpGpsBookId;
        if (_cursor.isNull(_cursorIndexOfGpsBookId)) {
          _tmpGpsBookId = null;
        } else {
          _tmpGpsBookId = _cursor.getString(_cursorIndexOfGpsBookId);
        }
        _item.setGpsBookId(_tmpGpsBookId);
        final PrintProject.State _tmpState;
        // The stored number is read with getInt and mapped back to a state; it is the reverse of
        // stateToInteger in bind.
        _tmpState = Converters.integerToState(_cursor.getInt(_cursorIndexOfState));
        _item.setState(_tmpState);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPrintItems)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPrintItems);
        }
        // A NULL column is passed on as null, so the converter decides what an empty printItems
        // becomes.
        _item.setPrintItems(Converters.stringToPrintItemList(_tmp_1));
        final int _tmpProductId;
        _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
        _item.setProductId(_tmpProductId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor closes before the statement returns to the pool, and both happen even if
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the projects in one state, newest createdTime first. No match gives an empty list.
   */
  @Override
  public List<PrintProject> getProjectsForState(final PrintProject.State state) {
    final String _sql = "SELECT * FROM printproject WHERE state is ? ORDER BY createdTime DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The state is turned into the same number used at write time, so IS compares stored numbers.
    _statement.bindLong(_argIndex, Converters.stateToInteger(state));
    __db.assertNotSuspendingTransaction();
    // From here on the mapping matches getAll row for row; only the WHERE and the ordering differ.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfIxritraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritraId");
      final int _cursorIndexOfGpsBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsBookId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfPrintItems = CursorUtil.getColumnIndexOrThrow(_cursor, "printItems");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final List<PrintProject> _result = new ArrayList<PrintProject>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PrintProject _item;
        _item = new PrintProject();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        _item.setCreatedTime(_tmpCreatedTime);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _item.setTitle(_tmpTitle);
        final String _tmpIxritraId;
        if (_cursor.isNull(_cursorIndexOfIxritraId)) {
          _tmpIxritraId = null;
        } else {
          _tmpIxritraId = _cursor.getString(_cursorIndexOfIxritraId);
        }
        _item.setIxritraId(_tmpIxritraId);
        final String _tmpGpsBookId;
        if (_cursor.isNull(_cursorIndexOfGpsBookId)) {
          _tmpGpsBookId = null;
        } else {
          _tmpGpsBookId = _cursor.getString(_cursorIndexOfGpsBookId);
        }
        _item.setGpsBookId(_tmpGpsBookId);
        final PrintProject.State _tmpState;
        _tmpState = Converters.integerToState(_cursor.getInt(_cursorIndexOfState));
        _item.setState(_tmpState);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfPrintItems)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfPrintItems);
        }
        // The converter gets null when the column is NULL, as in getAll.
        _item.setPrintItems(Converters.stringToPrintItemList(_tmp_2));
        final int _tmpProductId;
        _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
        _item.setProductId(_tmpProductId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the project with this id, or null when there is none.
   */
  @Override
  public PrintProject getProjectById(final long id) {
    final String _sql = "SELECT * FROM printproject WHERE id is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The long id binds directly. IS compares like = here because a long parameter is never NULL.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfIxritraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritraId");
      final int _cursorIndexOfGpsBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsBookId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfPrintItems = CursorUtil.getColumnIndexOrThrow(_cursor, "printItems");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final PrintProject _result;
      // Only the first row is read. When moveToFirst finds no row the method returns null and does
      // not throw.
      if(_cursor.moveToFirst()) {
        _result = new PrintProject();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        _result.setCreatedTime(_tmpCreatedTime);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _result.setTitle(_tmpTitle);
        final String _tmpIxritraId;
        if (_cursor.isNull(_cursorIndexOfIxritraId)) {
          _tmpIxritraId = null;
        } else {
          _tmpIxritraId = _cursor.getString(_cursorIndexOfIxritraId);
        }
        _result.setIxritraId(_tmpIxritraId);
        final String _tmpGpsBookId;
        if (_cursor.isNull(_cursorIndexOfGpsBookId)) {
          _tmpGpsBookId = null;
        } else {
          _tmpGpsBookId = _cursor.getString(_cursorIndexOfGpsBookId);
        }
        _result.setGpsBookId(_tmpGpsBookId);
        final PrintProject.State _tmpState;
        _tmpState = Converters.integerToState(_cursor.getInt(_cursorIndexOfState));
        _result.setState(_tmpState);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPrintItems)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPrintItems);
        }
        _result.setPrintItems(Converters.stringToPrintItemList(_tmp_1));
        final int _tmpProductId;
        _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
        _result.setProductId(_tmpProductId);
      } else {
        // This null is what callers receive for an unknown id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PrintProject getProjectByIxritraId(final String ixritraId) {
    // Because of IS, a null ixritraId binds NULL and matches a project whose ixritraId is
    // NULL. There is no ORDER BY, so when several rows match, SQLite decides which one comes
    // first.
    final String _sql = "SELECT * FROM printproject WHERE ixritraId is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ixritraId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ixritraId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfIxritraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritraId");
      final int _cursorIndexOfGpsBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsBookId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfPrintItems = CursorUtil.getColumnIndexOrThrow(_cursor, "printItems");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final PrintProject _result;
      // Any rows after the first are skipped.
      if(_cursor.moveToFirst()) {
        _result = new PrintProject();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        _result.setCreatedTime(_tmpCreatedTime);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _result.setTitle(_tmpTitle);
        final String _tmpIxritraId;
        if (_cursor.isNull(_cursorIndexOfIxritraId)) {
          _tmpIxritraId = null;
        } else {
          _tmpIxritraId = _cursor.getString(_cursorIndexOfIxritraId);
        }
        _result.setIxritraId(_tmpIxritraId);
        final String _tmpGpsBookId;
        if (_cursor.isNull(_cursorIndexOfGpsBookId)) {
          _tmpGpsBookId = null;
        } else {
          _tmpGpsBookId = _cursor.getString(_cursorIndexOfGpsBookId);
        }
        _result.setGpsBookId(_tmpGpsBookId);
        final PrintProject.State _tmpState;
        _tmpState = Converters.integerToState(_cursor.getInt(_cursorIndexOfState));
        _result.setState(_tmpState);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPrintItems)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPrintItems);
        }
        _result.setPrintItems(Converters.stringToPrintItemList(_tmp_1));
        final int _tmpProductId;
        _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
        _result.setProductId(_tmpProductId);
      } else {
        // No match, including a null argument with no NULL rows, returns null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up one project by gpsBookId. A null argument binds NULL and, through IS, matches a
   * project whose gpsBookId is NULL.
   */
  @Override
  public PrintProject getProjectByGPSBookId(final String gpsBookId) {
    // There is no ORDER BY, so when several rows share a gpsBookId, SQLite decides which one is
    // returned.
    final String _sql = "SELECT * FROM printproject WHERE gpsBookId is ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (gpsBookId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gpsBookId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createdTime");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfIxritraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritraId");
      final int _cursorIndexOfGpsBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "gpsBookId");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
      final int _cursorIndexOfPrintItems = CursorUtil.getColumnIndexOrThrow(_cursor, "printItems");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
      final PrintProject _result;
      // Only the first row is mapped; with no rows the result is null.
      if(_cursor.moveToFirst()) {
        _result = new PrintProject();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final long _tmpCreatedTime;
        _tmpCreatedTime = _cursor.getLong(_cursorIndexOfCreatedTime);
        _result.setCreatedTime(_tmpCreatedTime);
        final String _tmpTitle;
        if (_cursor.isNull(_cursorIndexOfTitle)) {
          _tmpTitle = null;
        } else {
          _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        }
        _result.setTitle(_tmpTitle);
        final String _tmpIxritraId;
        if (_cursor.isNull(_cursorIndexOfIxritraId)) {
          _tmpIxritraId = null;
        } else {
          _tmpIxritraId = _cursor.getString(_cursorIndexOfIxritraId);
        }
        _result.setIxritraId(_tmpIxritraId);
        final String _tmpGpsBookId;
        if (_cursor.isNull(_cursorIndexOfGpsBookId)) {
          _tmpGpsBookId = null;
        } else {
          _tmpGpsBookId = _cursor.getString(_cursorIndexOfGpsBookId);
        }
        _result.setGpsBookId(_tmpGpsBookId);
        final PrintProject.State _tmpState;
        _tmpState = Converters.integerToState(_cursor.getInt(_cursorIndexOfState));
        _result.setState(_tmpState);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPrintItems)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPrintItems);
        }
        _result.setPrintItems(Converters.stringToPrintItemList(_tmp_1));
        final int _tmpProductId;
        _tmpProductId = _cursor.getInt(_cursorIndexOfProductId);
        _result.setProductId(_tmpProductId);
      } else {
        _result = null;
      }
      // The cursor and statement are freed in finally whether a project or null comes back.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Reports no converter classes. Converters is reached only through the static calls above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
