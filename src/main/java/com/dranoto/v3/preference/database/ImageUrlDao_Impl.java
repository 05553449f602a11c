/*
 * Implements ImageUrlDao with hand-bound SQL on the image_url table. The constructor prepares one
 * insertion adapter and one update adapter, each binding every ImageUrl field to positional
 * parameters. insert and update run these adapters inside their own transaction. getImageUrl binds
 * the key, runs the select and maps the first row onto a new ImageUrl, or returns null when there
 * is none.
 */
package com.dranoto.v3.preference.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dranoto.v3.preference.ImageUrl;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImageUrlDao_Impl implements ImageUrlDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ImageUrl> __insertionAdapterOfImageUrl;

  private final EntityDeletionOrUpdateAdapter<ImageUrl> __updateAdapterOfImageUrl;

  public ImageUrlDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfImageUrl = new EntityInsertionAdapter<ImageUrl>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0, as on a new ImageUrl, into NULL so that SQLite assigns
        // the next row id. OR ABORT makes a constraint violation fail the statement.
        return "INSERT OR ABORT INTO `image_url` (`id`,`page_id`,`file_path`,`image_url`,`width`,`height`,`orientation`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageUrl value) {
        // Parameter order must match the column list in createQuery. Null strings are bound as
        // NULL, and the int fields are widened to long.
        stmt.bindLong(1, value.getId());
        if (value.getPageId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPageId());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFilePath());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImageUrl());
        }
        stmt.bindLong(5, value.getWidth());
        stmt.bindLong(6, value.getHeight());
        stmt.bindLong(7, value.getOrientation());
      }
    };
    this.__updateAdapterOfImageUrl = new EntityDeletionOrUpdateAdapter<ImageUrl>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by its current id, which is bound twice: once to set id to the same
        // value, and once as parameter 8 in the WHERE clause.
        return "UPDATE OR ABORT `image_url` SET `id` = ?,`page_id` = ?,`file_path` = ?,`image_url` = ?,`width` = ?,`height` = ?,`orientation` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageUrl value) {
        stmt.bindLong(1, value.getId());
        if (value.getPageId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPageId());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFilePath());
        }
        if (value.getImageUrl() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImageUrl());
        }
        stmt.bindLong(5, value.getWidth());
        stmt.bindLong(6, value.getHeight());
        stmt.bindLong(7, value.getOrientation());
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public long insert(final ImageUrl imageUrl) {
    // The transaction is committed only if insertAndReturnId returns normally; otherwise
    // endTransaction in finally rolls it back and the exception propagates.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // This is the new row id, which PreferenceStore stores on the record.
      long _result = __insertionAdapterOfImageUrl.insertAndReturnId(imageUrl);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ImageUrl imageUrl) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An ImageUrl whose id matches no row changes nothing and raises no error.
      __updateAdapterOfImageUrl.handle(imageUrl);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ImageUrl getImageUrl(final String pageId) {
    final String _sql = "SELECT * FROM image_url WHERE page_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key is bound as NULL. Because page_id = NULL is never true in SQL, the query finds no
    // row and the method returns null.
    if (pageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pageId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before any row is read; a missing column
      // throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "page_id");
      final int _cursorIndexOfFilePath = CursorUtil.getColumnIndexOrThrow(_cursor, "file_path");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfWidth = CursorUtil.getColumnIndexOrThrow(_cursor, "width");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final int _cursorIndexOfOrientation = CursorUtil.getColumnIndexOrThrow(_cursor, "orientation");
      final ImageUrl _result;
      // Only the first matching row is read; if several rows share the page_id, the rest are
      // ignored.
      if (_cursor.moveToFirst()) {
        _result = new ImageUrl();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpPageId;
        if (_cursor.isNull(_cursorIndexOfPageId)) {
          _tmpPageId = null;
        } else {
          _tmpPageId = _cursor.getString(_cursorIndexOfPageId);
        }
        _result.setPageId(_tmpPageId);
        final String _tmpFilePath;
        if (_cursor.isNull(_cursorIndexOfFilePath)) {
          _tmpFilePath = null;
        } else {
          _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        }
        _result.setFilePath(_tmpFilePath);
        final String _tmpImageUrl;
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _tmpImageUrl = null;
        } else {
          _tmpImageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        _result.setImageUrl(_tmpImageUrl);
        final int _tmpWidth;
        _tmpWidth = _cursor.getInt(_cursorIndexOfWidth);
        _result.setWidth(_tmpWidth);
        final int _tmpHeight;
        _tmpHeight = _cursor.getInt(_cursorIndexOfHeight);
        _result.setHeight(_tmpHeight);
        final int _tmpOrientation;
        _tmpOrientation = _cursor.getInt(_cursorIndexOfOrientation);
        _result.setOrientation(_tmpOrientation);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query statement released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // No type converters are needed, because every column maps to a long, int or String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
