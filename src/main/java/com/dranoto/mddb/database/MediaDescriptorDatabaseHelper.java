/*
 * Manages the SQLite file for a single "media" table. The create and upgrade SQL comes from
 * MediaDescriptorDatabase.Medias. The query, insert, update and delete methods wrap that table for
 * the content provider, and each call opens the database through getReadableDatabase or
 * getWritableDatabase.
 */
package com.dranoto.mddb.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.dranoto.mddb.MediaDescriptorDatabase;

public class MediaDescriptorDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = MediaDescriptorDatabaseHelper.class.getSimpleName();
    private static final String DB_NAME = "media.database";

    public MediaDescriptorDatabaseHelper(Context context) {
        // Schema version 4. Raising this number makes existing installs run onUpgrade.
        super(context, DB_NAME, null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String createQuery = MediaDescriptorDatabase.Medias.getCreateQuery();
        Log.d(TAG, "onCreate: " + createQuery);
        db.execSQL(createQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Apply each alter statement; failures (e.g. column already exists) are ignored
        for (final String q : MediaDescriptorDatabase.Medias.getAlterCreateQuery()) {
            Log.d(TAG, "onUpgrade: " + q);
            // Because each statement has its own try, one failed alter does not stop the later
            // ones from running.
            try{
                db.execSQL(q);
            }catch (final Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public Cursor getAllMedias(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("media");
        builder.setStrict(true);
        // When the caller gives no order, rows come back newest first by date_time.
        sortOrder = sortOrder == null ? "date_time DESC" : sortOrder;
        return builder.query(getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    public Cursor getMedia(String key) {
        return null;
    }

    public long addNewMedia(ContentValues values) {
        Log.d(TAG, "addNewMedia: " + values);
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert("media", "", values);
    }

    public long updateMedia(ContentValues values) {
        Log.d(TAG, "updateMedia: " + values);
        // Rows are matched on the file_path stored inside values, so values has to carry
        // file_path. The result is the number of rows changed.
        return getWritableDatabase().
                update("media", values, "file_path= ?", new String[]{values.getAsString("file_path")});
    }

    public int deleteMedia(String selection, String[] selectionArgs) {
        // A null selection deletes every row. The result is the number of rows removed.
        return getWritableDatabase().delete("media", selection, selectionArgs);
    }
}
