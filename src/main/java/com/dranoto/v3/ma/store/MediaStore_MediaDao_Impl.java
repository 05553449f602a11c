/*
 * Implements the media DAO on top of Room's insertion adapters and hand-written cursor queries.
 * Each insert binds its row through MediaStore's static converters and runs inside its own
 * transaction. Each query converts its key the same way, binds it, reads at most the first row and
 * converts the columns back into an entity. It returns null when no row matches. The cursor and
 * pooled statement are released in finally blocks.
 */
package com.dranoto.v3.ma.store;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.dranoto.v3.ma.store.MediaStore.FileList;
import com.dranoto.v3.ma.store.MediaStore.MediaEntity;
import com.dranoto.v3.ma.store.MediaStore.MediaListEntity;

import java.util.Collections;
import java.util.List;

import org.opencv.core.Mat;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MediaStore_MediaDao_Impl implements MediaStore.MediaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MediaEntity> __insertionAdapterOfMediaEntity;

  private final EntityInsertionAdapter<MediaListEntity> __insertionAdapterOfMediaListEntity;

  // Both adapters bind their values through MediaStore's static converters rather than through
  // registered type converters.
  public MediaStore_MediaDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaEntity = new EntityInsertionAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE skips the insert when the file path already has a row, so the first stored
        // matrix list is the one kept.
        return "INSERT OR IGNORE INTO `MediaEntity` (`file`,`matList`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        if (value.getFile() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFile());
        }
        final byte[] _tmp;
        // fromMatList returns an empty array instead of null for a null list, so the blob branch
        // is the one taken.
        _tmp = MediaStore.fromMatList(value.getMatList());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, _tmp);
        }
      }
    };
    this.__insertionAdapterOfMediaListEntity = new EntityInsertionAdapter<MediaListEntity>(__db) {
      @Override
      public String createQuery() {
        // Inserting the same sorted file list again leaves the earlier correlation in place.
        return "INSERT OR IGNORE INTO `MediaListEntity` (`fileList`,`correlation`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaListEntity value) {
        final String _tmp;
        // The key text is the sorted JSON array; a null or empty list gives null here.
        _tmp = MediaStore.fromFileList(value.getFileList());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        // The correlation is a primitive, so it is always bound, and it is 0.0 if it was never
        // set.
        stmt.bindDouble(2, value.getCorrelation());
      }
    };
  }

  @Override
  public void insert(final MediaStore.MediaEntity mediaEntity) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaEntity.insert(mediaEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final MediaStore.MediaListEntity mediaListEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMediaListEntity.insert(mediaListEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public MediaEntity queryByFile(final String file) {
    // file is the primary key, so at most one row matches and moveToFirst reads it; no match
    // returns null.
    final String _sql = "SELECT * from mediaentity WHERE file = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (file == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, file);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // These lookups throw if the table lacks a column that the entity maps.
      final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
      final int _cursorIndexOfMatList = CursorUtil.getColumnIndexOrThrow(_cursor, "matList");
      final MediaEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MediaEntity();
        final String _tmpFile;
        if (_cursor.isNull(_cursorIndexOfFile)) {
          _tmpFile = null;
        } else {
          _tmpFile = _cursor.getString(_cursorIndexOfFile);
        }
        _result.setFile(_tmpFile);
        final List<Mat> _tmpMatList;
        final byte[] _tmp;
        if (_cursor.isNull(_cursorIndexOfMatList)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getBlob(_cursorIndexOfMatList);
        }
        // A NULL blob or an empty blob becomes an empty list in toMatList.
        _tmpMatList = MediaStore.toMatList(_tmp);
        _result.setMatList(_tmpMatList);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement returned to Room's pool even when conversion
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MediaListEntity queryByFileList(final MediaStore.FileList fileList) {
    final String _sql = "SELECT * from MediaListEntity WHERE fileList = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp;
    // The argument goes through the same converter as the insert, so it matches the same sorted
    // JSON text. As a side effect, the caller's list is sorted in place.
    _tmp = MediaStore.fromFileList(fileList);
    if (_tmp == null) {
      // Binding NULL makes the test fileList = NULL, which matches no row in SQL, so a null or
      // empty list returns null.
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfFileList = CursorUtil.getColumnIndexOrThrow(_cursor, "fileList");
      final int _cursorIndexOfCorrelation = CursorUtil.getColumnIndexOrThrow(_cursor, "correlation");
      final MediaListEntity _result;
      if(_cursor.moveToFirst()) {
        _result = new MediaListEntity();
        final FileList _tmpFileList;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfFileList)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfFileList);
        }
        // toFileList parses the stored JSON back into a FileList.
        _tmpFileList = MediaStore.toFileList(_tmp_1);
        _result.setFileList(_tmpFileList);
        final double _tmpCorrelation;
        _tmpCorrelation = _cursor.getDouble(_cursorIndexOfCorrelation);
        _result.setCorrelation(_tmpCorrelation);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // No converter classes are required, because the conversions call MediaStore's static methods
  // directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
