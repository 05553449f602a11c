package com.dranoto.v2.collection.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

/**
 * Owns the three SQLite tables "media", "collection" and "page". Every method opens the database
 * through getReadableDatabase or getWritableDatabase on each call.
 */
public class CollectionMediaDescriptorDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = CollectionMediaDescriptorDatabaseHelper.class.getSimpleName();
    private static final String DB_NAME = "collection.media.database";

    public CollectionMediaDescriptorDatabaseHelper(Context context) {
        // Version 71. Raising this number runs onUpgrade on existing installs, and onUpgrade
        // deletes all stored rows.
        super(context, DB_NAME, null, 71);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String createQuery = CollectionMediaDescriptorDatabase.Medias.getCreateQuery();
        Log.d(TAG, "onCreate: " + createQuery);
        db.execSQL(createQuery);
        db.execSQL(CollectionMediaDescriptorDatabase.Collections.getCreateQuery());
        db.execSQL(CollectionMediaDescriptorDatabase.Pages.getCreateQuery());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade is drop-and-recreate with no migration, so every version bump loses all media,
        // collection and page rows. The table names here are the same literals the query and write
        // methods use.
        db.execSQL("DROP TABLE IF EXISTS media");
        db.execSQL("DROP TABLE IF EXISTS collection");
        db.execSQL("DROP TABLE IF EXISTS page");
        onCreate(db);
    }

    public Cursor getAllMedias(String[] project, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("media");
        // With no order from the caller, media rows come back oldest first by date_time.
        // Collections and pages get no default order.
        if (sortOrder == null) {
            sortOrder = "date_time ASC";
        }
        return qb.query(
                this.getReadableDatabase(),    // The database to query
                project,            // The array of columns to return (pass null to get all)
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                sortOrder               // The sort order
        );
    }

    public Cursor getAllCollections(String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("collection");

        return qb.query(
                this.getReadableDatabase(),    // The database to query
                projection,            // The array of columns to return (pass null to get all)
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                sortOrder               // The sort order
        );
    }

    public Cursor getAllPage(String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("page");

        return qb.query(
                this.getReadableDatabase(),    // The database to query
                projection,            // The array of columns to return (pass null to get all)
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                sortOrder               // The sort order
        );
    }

    public Cursor getMedia(String uuid) {
        return null;
    }

    public Cursor getCollection(String uuid) {
        return null;
    }

    public Cursor getPage(String uuid) {
        return null;
    }

    public long addNewMedia(ContentValues values) {
        Log.d(TAG, "addNewMedia: " + values);
        // Returns the new row id, or -1 if SQLite rejects the row.
        return this.getWritableDatabase().insert("media", "", values);
    }

    public long addNewCollection(ContentValues values) {
        Log.d(TAG, "addNewCollection: " + values);
        return this.getWritableDatabase().insert("collection", "", values);
    }

    public long addNewPage(ContentValues values) {
        return this.getWritableDatabase().insert("page", "", values);
    }

    public long updateMedia(ContentValues values, String selection, String[] selectionArg) {
        Log.d(TAG, "updateMedia: " + values);
        // Returns the number of rows changed. A null selection updates every row in the table.
        return this.getWritableDatabase().update("media", values, selection, selectionArg);
    }

    public long updateCollection(ContentValues values, String selection, String[] selectionArg) {
        Log.d(TAG, "updateCollection: " + values);
        return this.getWritableDatabase().update("collection", values, selection, selectionArg);
    }

    public long updatePage(ContentValues values, String selection, String[] selectionArg) {
        Log.d(TAG, "updatePage: " + values);
        return this.getWritableDatabase().update("page", values, selection, selectionArg);
    }

    public int deleteMedia(String selection, String[] selectionArgs) {
        // A null selection deletes every row. Returns the number of rows removed.
        return this.getWritableDatabase().delete("media", selection, selectionArgs);
    }

    public int deleteCollection(String selection, String[] selectionArgs) {
        return this.getWritableDatabase().delete("collection", selection, selectionArgs);
    }

    public int deletePage(String selection, String[] selectionArgs) {
        return this.getWritableDatabase().delete("page", selection, selectionArgs);
    }
}
