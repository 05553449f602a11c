/*
 * Defines the single table that holds clusters, with column constants shared by the data source,
 * and opens the database through SQLiteOpenHelper. The table name also serves as the database file
 * name. On upgrade or downgrade the table is dropped and recreated, so changing DATABASE_VERSION
 * in either direction discards every stored cluster.
 */
package com.dranoto.mediaclustering.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaClusteringSQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_MEDIA_CLUSTERING = "cluster_db";

    public static final String COLUMN_START_TIMESTAMP_MS = "startTimestampMs";
    public static final String COLUMN_END_TIMESTAMP_MS = "endTimestampMs";
    public static final String COLUMN_DENSITY = "density";
    public static final String COLUMN_AVERAGE_LATITUDE = "latitude";
    public static final String COLUMN_AVERAGE_LONGITUDE = "longitude";
    public static final String COLUMN_RADIUS = "radius";
    public static final String COLUMN_MEDIA_FILE_PATHS = "media_file_paths";
    public static final String COLUMN_MEDIA_DURATIONS = "media_durations";
    public static final String COLUMN_PHOTO_COUNT = "photo_count";
    public static final String COLUMN_VIDEO_COUNT = "video_count";
    public static final String COLUMN_EFFECTIVE_MEDIA_COUNT = "effective_media_count";
    /**
     * Any change to this value wipes the table the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 54;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_MEDIA_CLUSTERING + "("
            + COLUMN_START_TIMESTAMP_MS + " long,"
            + COLUMN_END_TIMESTAMP_MS + " long,"
            + COLUMN_DENSITY + " float,"
            + COLUMN_AVERAGE_LATITUDE + " double,"
            + COLUMN_AVERAGE_LONGITUDE + " double,"
            + COLUMN_RADIUS + " double,"
            + COLUMN_MEDIA_FILE_PATHS + " String,"
            + COLUMN_MEDIA_DURATIONS + " String,"
            + COLUMN_PHOTO_COUNT + " int,"
            + COLUMN_VIDEO_COUNT + " int,"
            + COLUMN_EFFECTIVE_MEDIA_COUNT + " int)";

    /**
     * The table name is passed as the database name; a null cursor factory selects the default
     * cursors.
     */
    public MediaClusteringSQLiteHelper(Context context) {
        super(context, TABLE_MEDIA_CLUSTERING, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Called by SQLiteOpenHelper only when the database has no version yet, and also from
        // onUpgrade and onDowngrade after the drop.
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Old rows are not migrated; dropping first lets onCreate run without a "table exists"
        // error.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_CLUSTERING);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override, SQLiteOpenHelper throws when the stored version is higher; this
        // rebuilds the table instead.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_CLUSTERING);
        onCreate(db);
    }
}
