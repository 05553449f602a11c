/*
 * Wraps the SQLite database file holding a single table named preference, whose schema comes from
 * SharedPreferences.Preferences.getCreateQuery. Reads run a query over that table on the readable
 * database. Insert, update and delete each open the writable database and return the row id or
 * count that SQLiteDatabase reports.
 */
package com.dranoto.common.sp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.dranoto.common.sp.SharedPreferences;

public class SharedPreferencesDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = SharedPreferencesDatabaseHelper.class.getSimpleName();

    private static final String DB_NAME = "preference.database";

    public SharedPreferencesDatabaseHelper(Context context) {
        // Opening an existing file whose stored version is lower than 53 runs onUpgrade, which
        // discards every stored row.
        super(context, DB_NAME, null, 53);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String createQuery = SharedPreferences.Preferences.getCreateQuery();
        android.util.Log.d(TAG, "onCreate: " + createQuery);
        sqLiteDatabase.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The table is dropped before onCreate rebuilds it from the current schema, so existing
        // data is not migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS preference");
        onCreate(sqLiteDatabase);
    }

    public Cursor getAllPreferences(String[] columns, String selection, String[] selectionargs, String orderby) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("preference");

        // Group-by and having are null, so the caller's columns, selection, arguments and order go
        // straight into one SELECT.
        return queryBuilder.query(this.getReadableDatabase(), columns, selection, selectionargs, null, null, orderby);
    }

    public Cursor getPreference(String id) {
        return null;
    }

    public long addNewPreference(ContentValues values) {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long ret = db.insert("preference", "", values);
        return ret;
    }

    public long updatePreference(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        long ret = db.update("preference", values, selection, selectionArgs);
        return ret;
    }

    public int deletePreference(String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null selection makes SQLiteDatabase.delete remove every row; the return value is the
        // number of rows deleted.
        int ret = db.delete("preference", selection, selectionArgs);
        return ret;
    }
}
