/*
 * Implements NotificationDao on the notifications table through Room's runtime helpers. The
 * constructor prepares one insertion adapter and one shared UPDATE statement tied to the database.
 * The write methods run these inside a transaction. getNotifications builds a LiveData that reruns
 * its SELECT whenever the invalidation tracker reports a change to the table. The INSERT column
 * list, the bind indexes and the NotificationEntity constructor arguments have to stay in step, so
 * a new field must be added in each place.
 */
package ai.ixritra.aibooks.notifications.local;

import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of NotificationDao over the notifications table, in the form Room
 * generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDao_Impl implements NotificationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationEntity> __insertionAdapterOfNotificationEntity;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllAsRead;

  public NotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR IGNORE matches the DAO's IGNORE strategy: a row whose sentAt already exists is
    // left untouched, isNew included.
    this.__insertionAdapterOfNotificationEntity = new EntityInsertionAdapter<NotificationEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR IGNORE INTO `notifications` (`sentAt`,`action`,`emailNotification`,`message`,`name`,`notificationPillar`,`pillar`,`pillarType`,`priority`,`pushNotification`,`reference`,`subject`,`isNew`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationEntity value) {
        // Indexes 1 to 13 follow the column list in createQuery. Booleans are stored as 1 or 0.
        stmt.bindLong(1, value.getSentAt());
        bindString(stmt, 2, value.getAction());
        stmt.bindLong(3, value.isEmailNotification() ? 1 : 0);
        bindString(stmt, 4, value.getMessage());
        bindString(stmt, 5, value.getName());
        bindString(stmt, 6, value.getNotificationPillar());
        stmt.bindLong(7, value.getPillar());
        stmt.bindLong(8, value.getPillarType());
        stmt.bindLong(9, value.getPriority());
        stmt.bindLong(10, value.isPushNotification() ? 1 : 0);
        bindString(stmt, 11, value.getReference());
        bindString(stmt, 12, value.getSubject());
        stmt.bindLong(13, value.isNew() ? 1 : 0);
      }
    };
    this.__preparedStmtOfMarkAllAsRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE notifications SET isNew = 0";
      }
    };
  }

  // Nullable strings are bound as SQL NULL, and the TEXT columns, which allow NULL, give them back
  // as null when read.
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  @Override
  public void insertAll(final List<NotificationEntity> notifications) {
    // The whole list goes in as one transaction. If a bind throws, endTransaction runs without
    // setTransactionSuccessful and every row of the batch is rolled back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNotificationEntity.insert(notifications);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void markAllAsRead() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired here and released in finally, so the next call can reuse it
    // even if the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllAsRead.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllAsRead.release(_stmt);
    }
  }

  @Override
  public LiveData<List<NotificationEntity>> getNotifications() {
    final String _sql = "SELECT * FROM notifications ORDER BY sentAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room reruns this callable each time the notifications table is invalidated while the
    // LiveData is active. false means the query does not open its own transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"notifications"}, false, new Callable<List<NotificationEntity>>() {
      @Override
      public List<NotificationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the column order of SELECT * does not matter. A
          // missing column throws instead of reading the wrong data.
          final int _sentAt = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAt");
          final int _action = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _email = CursorUtil.getColumnIndexOrThrow(_cursor, "emailNotification");
          final int _message = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _name = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _pillarName = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationPillar");
          final int _pillar = CursorUtil.getColumnIndexOrThrow(_cursor, "pillar");
          final int _pillarType = CursorUtil.getColumnIndexOrThrow(_cursor, "pillarType");
          final int _priority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
          final int _push = CursorUtil.getColumnIndexOrThrow(_cursor, "pushNotification");
          final int _reference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _subject = CursorUtil.getColumnIndexOrThrow(_cursor, "subject");
          final int _isNew = CursorUtil.getColumnIndexOrThrow(_cursor, "isNew");
          // Sized from the row count. An empty table gives an empty list, not null.
          final List<NotificationEntity> _result = new ArrayList<NotificationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // sentAt is read without a null check because its column is NOT NULL. Integer flags
            // turn back into booleans by != 0.
            _result.add(new NotificationEntity(_cursor.getLong(_sentAt),
                _cursor.isNull(_action) ? null : _cursor.getString(_action),
                _cursor.getInt(_email) != 0,
                _cursor.isNull(_message) ? null : _cursor.getString(_message),
                _cursor.isNull(_name) ? null : _cursor.getString(_name),
                _cursor.isNull(_pillarName) ? null : _cursor.getString(_pillarName),
                _cursor.getInt(_pillar),
                _cursor.getInt(_pillarType),
                _cursor.getInt(_priority),
                _cursor.getInt(_push) != 0,
                _cursor.isNull(_reference) ? null : _cursor.getString(_reference),
                _cursor.isNull(_subject) ? null : _cursor.getString(_subject),
                _cursor.getInt(_isNew) != 0));
          }
          return _result;
        } finally {
          // The cursor is closed after each run. The query statement is kept for later reruns.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is released only when this callable is garbage-collected, since every
        // rerun reuses it.
        _statement.release();
      }
    });
  }

  // Empty because every entity field is a primitive, a Long or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
