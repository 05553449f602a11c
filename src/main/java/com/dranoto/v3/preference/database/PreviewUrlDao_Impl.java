/*
 * Implements PreviewUrlDao on a RoomDatabase. Inserts and updates go through Room's entity
 * adapters, each inside its own transaction, while the lookup binds its two arguments into a
 * pooled query and maps the first row by column name. Both adapters bind through bindPreviewUrl,
 * so its order id, ixritra_id, page, preview_url must match the column order of both SQL strings.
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

import com.dranoto.v3.preference.PreviewUrl;

import java.util.Collections;
import java.util.List;

/**
 * Written by hand in the form of ImageUrlDao_Impl; no annotation processor runs on this database.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PreviewUrlDao_Impl implements PreviewUrlDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PreviewUrl> __insertionAdapterOfPreviewUrl;

  private final EntityDeletionOrUpdateAdapter<PreviewUrl> __updateAdapterOfPreviewUrl;

  public PreviewUrlDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPreviewUrl = new EntityInsertionAdapter<PreviewUrl>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id; an
        // entity with id 5 is inserted as row 5, and the insert aborts with a constraint error if
        // row 5 already exists.
        return "INSERT OR ABORT INTO `preview_url` (`id`,`ixritra_id`,`page`,`preview_url`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PreviewUrl value) {
        bindPreviewUrl(stmt, value);
      }
    };
    this.__updateAdapterOfPreviewUrl = new EntityDeletionOrUpdateAdapter<PreviewUrl>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `preview_url` SET `id` = ?,`ixritra_id` = ?,`page` = ?,`preview_url` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PreviewUrl value) {
        bindPreviewUrl(stmt, value);
        // Parameter 5 is the WHERE id and receives the same id as the SET clause, so the matched
        // row keeps its id; an entity whose id has no row updates nothing.
        stmt.bindLong(5, value.getId());
      }
    };
  }

  private static void bindPreviewUrl(SupportSQLiteStatement stmt, PreviewUrl value) {
    stmt.bindLong(1, value.getId());
    bindString(stmt, 2, value.getIxriTraId());
    bindString(stmt, 3, value.getPage());
    bindString(stmt, 4, value.getPreviewUrl());
  }

  // Null values go through bindNull, because bindString does not accept null.
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public long insert(final PreviewUrl previewUrl) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id that SQLite assigned or was given; a conflict throws instead of
      // returning, and the transaction then ends without being marked successful.
      long _result = __insertionAdapterOfPreviewUrl.insertAndReturnId(previewUrl);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PreviewUrl previewUrl) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPreviewUrl.handle(previewUrl);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public PreviewUrl getPreviewUrl(final String ixriTraId, final String page) {
    final String _sql = "SELECT * FROM preview_url WHERE ixritra_id = ? AND page = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // NULL never equals anything in SQL, so a null book id or page matches no row and the method
    // returns null.
    if (ixriTraId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, ixriTraId);
    }
    if (page == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, page);
    }
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly, with no copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final PreviewUrl _result;
      // Only the first row is mapped; any further rows with the same pair are ignored.
      if (_cursor.moveToFirst()) {
        _result = new PreviewUrl();
        _result.setId(_cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
        final int _ixriTraId = CursorUtil.getColumnIndexOrThrow(_cursor, "ixritra_id");
        _result.setIxriTraId(_cursor.isNull(_ixriTraId) ? null : _cursor.getString(_ixriTraId));
        final int _page = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
        _result.setPage(_cursor.isNull(_page) ? null : _cursor.getString(_page));
        final int _previewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_url");
        _result.setPreviewUrl(_cursor.isNull(_previewUrl) ? null : _cursor.getString(_previewUrl));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The pooled query is released only after the cursor has closed, and it must not be used
      // after release.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
