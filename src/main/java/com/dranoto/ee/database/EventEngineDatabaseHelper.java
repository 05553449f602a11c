/*
 * Wraps a SQLite database holding one "job" table whose schema comes from
 * EventEngine.Jobs.getCreateQuery(). Callers read jobs as cursors ordered by newest start_time
 * first, and write them with ContentValues, addressing rows by their _id column.
 */
package com.dranoto.ee.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dranoto.ee.EventEngine;

public class EventEngineDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "EventEngineDatabaseHelper";

    private static final String DB_NAME = "event.engine.database";

    public EventEngineDatabaseHelper(Context context) {
        // Schema version 1 is the only version, and onUpgrade performs no migration.
        super(context, DB_NAME, null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, on the first getReadableDatabase or
        // getWritableDatabase call.
        db.execSQL(EventEngine.Jobs.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public Cursor getAllJobs(String[] projection, String selection, String[] selectionArgs) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("job");

        // The sort order is fixed to start_time DESC. A null projection returns all columns and a
        // null selection returns every row.
        Cursor cursor = builder.query(getReadableDatabase(), projection, selection, selectionArgs, null, null, "start_time DESC");

        return cursor;
    }

    public Cursor getJob(String s) {
        // The id is bound as a selection argument against _id, so an id with no matching row gives
        // an empty cursor.
        return getAllJobs(null, "_id = ?", new String[]{s});
    }

    public long addNewJob(ContentValues values) {

        String table = "job";
        long id = getWritableDatabase().insert(table, "", values);
        return id;
    }

    public long updateJob(ContentValues values) {
        String table = "job";
        // Rows are chosen only by the _id stored inside values, and the result is the count of
        // changed rows.
        return getWritableDatabase().update(table, values, "_id = ?", new String[]{values.getAsString("_id")});
    }

    public int deleteJob(String selection, String[] selectionArgs) {
        // A null selection deletes every job row; the return value is the number of rows removed.
        return getWritableDatabase().delete("job", selection, selectionArgs);
    }
}
