/*
 * Owns the SQLite database behind the analyzer status table. The schema comes from the statuses
 * contract. The methods wrap query, insert, update and delete on the "status" table. An upgrade
 * drops the table and recreates it, so existing rows are discarded.
 */
package com.dranoto.ma.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.dranoto.ma.MediaAnalyzer;

public class MediaAnalyzerDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = MediaAnalyzerDatabaseHelper.class.getSimpleName();
    private static final String DB_NAME = "media.analyzer.database";

    public MediaAnalyzerDatabaseHelper(Context context) {
        // Schema version 6; raising this number makes onUpgrade run the next time the database is
        // opened.
        super(context, DB_NAME, null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(MediaAnalyzer.Statuses.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A failure while dropping, such as a missing table, is printed and swallowed, and
        // onCreate is then skipped as well.
        try {
            db.execSQL("DROP TABLE status");
            onCreate(db);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public Cursor getAllStatuses(String[] projection, String selection, String[] selectionArgs) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("status");
        return queryBuilder.query(getReadableDatabase(), projection, selection, selectionArgs, null, null, null);
    }

    public Cursor getStatus(String id) {
        return null;
    }

    public long addNewStatus(ContentValues values) {
        Log.d(TAG, "addNewStatus: " + values);
        // Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
        return getWritableDatabase().insert("status", "", values);
    }

    public long updateStatus(ContentValues values) {
        Log.d(TAG, "updateStatus: " + values);
        // Rows are matched by the file_path and analyzer_name taken from the values themselves, so
        // both must be present; the result is the number of rows changed.
        return getWritableDatabase().update("status", values, "file_path = ? AND analyzer_name = ?", new String[]{values.getAsString("file_path"), values.getAsString("analyzer_name")});
    }

    public int deleteStatus(String selection, String[] selectionArgs) {
        return getWritableDatabase().delete("status", selection, selectionArgs);
    }
}
