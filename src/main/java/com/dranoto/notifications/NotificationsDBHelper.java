/*
 * Stores notification records in one SQLite table through SQLiteOpenHelper and maps rows to and
 * from Notification objects. getInstance hands out a shared helper; onCreate builds the table from
 * DATABASE_CREATE, and onUpgrade drops the table and recreates it. addNotification looks up the
 * title first and inserts only when no row has it, while update and delete match on the id column.
 * The readers rebuild Notification objects by parsing each column's string. Each data method
 * catches exceptions and prints the stack trace, so a failure shows only as that trace and a null,
 * 0 or partly filled result.
 */
package com.dranoto.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class NotificationsDBHelper extends SQLiteOpenHelper {
    private static final String TAG = "NotificationsDBHelper";
    // All Static variables

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "NotificationDB";

    // Notifications table name
    private static final String TABLE_NOTIFICATIONS = "notifications";

    // Notifications table column names
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TYPE = "type";
    private static final String KEY_LAST_MODIFIED = "lastModified";
    private static final String KEY_READED = "readed";

    /**
     * The order of these names fixes the column indexes 0 to 4 that the single-row readers use.
     */
    private static final String[] COLUMNS = {KEY_ID,KEY_TITLE, KEY_TYPE, KEY_LAST_MODIFIED, KEY_READED};

    /**
     * Created lazily by the first getInstance call; later calls return the same helper even when
     * given a different Context.
     */
    private static NotificationsDBHelper instance = null;

    public static NotificationsDBHelper getInstance(Context mainContext) {
        if (instance == null) {
            instance = new NotificationsDBHelper(mainContext);
        }
        return instance;
    }

    public NotificationsDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NOTIFICATIONS + " ( "
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_TITLE + " TEXT, "
            + KEY_TYPE + " TEXT, "
            + KEY_LAST_MODIFIED + " TEXT, "
            + KEY_READED + " INTEGER"
            + " );";

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create notifications table
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade: oldVersion: " + oldVersion + ", newVersion: " + newVersion);

        // Drop the tables on upgrade of DB version
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);

        // Create tables again
        onCreate(db);
    }

    // Adding new notification
    public void addNotification(Notification notifications) {
        Log.i(TAG, "addNotification: notifications: " + notifications.toString());

        try {
            // Duplicate check by title: a second notification with an existing title is logged and
            // not stored. If the lookup itself fails it returns null, so the insert still goes
            // ahead.
            if(getNotification(notifications.getTitle()) == null) {
                // Create ContentValues to add key "column"/value
                ContentValues values = new ContentValues();
                values.put(KEY_TITLE, notifications.getTitle()); // get title
                values.put(KEY_TYPE, notifications.getType()); // get type
                values.put(KEY_LAST_MODIFIED, notifications.getLastModified()); // get last modified
                // The boolean is stored as 1 or 0 because the column is INTEGER.
                values.put(KEY_READED, (notifications.isReaded()) ? 1 : 0); // get read

                SQLiteDatabase db = getWritableDatabase();

                // Inserting Row
                db.insert(TABLE_NOTIFICATIONS, null, values);
            } else {
                Log.i(TAG, "addNotification: already exist in table!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Updating single notification
    public int updateNotification(Notification notifications) {
        Log.i(TAG, "updateNotification: notifications: " + notifications.toString());
        int result = 0;

        try {
            // Create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            values.put(KEY_TITLE, notifications.getTitle()); // get title
            values.put(KEY_TYPE, notifications.getType()); // get type
            values.put(KEY_LAST_MODIFIED, notifications.getLastModified()); // get last modified
            values.put(KEY_READED, (notifications.isReaded()) ? 1 : 0); // get read

            // updating row
            SQLiteDatabase db = this.getWritableDatabase();
            // Matches on id, so the Notification must carry an id read from the table; all four
            // other columns are overwritten. The result is the number of changed rows, 0 when no
            // row has that id or when an exception occurs.
            result = db.update(TABLE_NOTIFICATIONS, values, KEY_ID + " = ?",
                    new String[]{String.valueOf(notifications.getId())});
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "updateNotification: result: " + result);

        return result;
    }

    // Deleting single notification
    public void deleteNotification(Notification notifications) {
        Log.i(TAG, "deleteNotification: notification: " + notifications.toString());

        try {
            // Delete Row
            SQLiteDatabase db = this.getWritableDatabase();
            // Matches on id alone; the other fields of the passed object play no part.
            int result = db.delete(TABLE_NOTIFICATIONS, KEY_ID + " = ?",
                    new String[]{String.valueOf(notifications.getId())});

            Log.i(TAG, "deleteNotification: result: " + result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Get single notification
    public Notification getNotification(int id) {
        Log.i(TAG, "getNotification: id: " + id);

        Notification notifications = null;

        Cursor cursor = null;

        try {
            // build query
            SQLiteDatabase db = this.getReadableDatabase();
            // The id is the primary key, so at most one row matches.
            cursor = db.query(TABLE_NOTIFICATIONS, // a. table
                    COLUMNS, // b. column names
                    " id= ?", // c. selections
                    new String[]{String.valueOf(id)}, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit

            // get one notification object
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                notifications = new Notification();
                // Every column is read as a string and parsed. If parsing throws, the object
                // already created is returned partly filled rather than null.
                notifications.setId(Integer.parseInt(cursor.getString(0)));
                notifications.setTitle(cursor.getString(1));
                notifications.setType(cursor.getString(2));
                notifications.setLastModified(Long.parseLong(cursor.getString(3)));
                // Only the value 1 counts as read; 0 or any other number reads as unread.
                notifications.setReaded((Integer.parseInt(cursor.getString(4)) != 1) ? false : true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return notifications;
    }

    // Get single notification
    public Notification getNotification(String title) {
        Log.i(TAG, "getNotification: title: " + title);

        Notification notifications = null;

        Cursor cursor = null;

        try {
            // build query
            SQLiteDatabase db = this.getReadableDatabase();
            // The schema does not make titles unique, so when several rows match only the first
            // row returned is used.
            cursor = db.query(TABLE_NOTIFICATIONS, // a. table
                    COLUMNS, // b. column names
                    " title = ?", // c. selections
                    new String[]{title}, // d. selections args
                    null, // e. group by
                    null, // f. having
                    null, // g. order by
                    null); // h. limit

            // get one notification object
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                notifications = new Notification();
                notifications.setId(Integer.parseInt(cursor.getString(0)));
                notifications.setTitle(cursor.getString(1));
                notifications.setType(cursor.getString(2));
                notifications.setLastModified(Long.parseLong(cursor.getString(3)));
                notifications.setReaded((Integer.parseInt(cursor.getString(4)) != 1) ? false : true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }

        return notifications;
    }

    // Get All Notifications
    public List<Notification> getAllNotifications() {
        List<Notification> notifications = new LinkedList<Notification>();
        Cursor cursor = null;

        // 1. build the query
        String query = "SELECT  * FROM " + TABLE_NOTIFICATIONS + " ORDER BY " + KEY_LAST_MODIFIED + " DESC";

        try {
            // 2. get reference to writable DB
            SQLiteDatabase db = this.getWritableDatabase();

            cursor = db.rawQuery(query, null);

            // 3. go over each row, build notification and add it to list
            Notification notification = null;
            // moveToFirst is false on an empty table, so the empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    notification = new Notification();
                    notification.setId(Integer.parseInt(cursor.getString(0)));
                    notification.setTitle(cursor.getString(1));
                    notification.setType(cursor.getString(2));
                    notification.setLastModified(Long.parseLong(cursor.getString(3)));
                    // Same read rule as the single-row readers: only 1 means read.
                    notification.setReaded((Integer.parseInt(cursor.getString(4)) == 1) ? true : false);

                    // Add notification to notifications
                    notifications.add(notification);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // A failure in the middle of the loop keeps the rows already added and drops the rest.
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        Log.i(TAG, "getAllNotifications: notifications: " + notifications.toString());

        // return notifications
        return notifications;
    }
}
