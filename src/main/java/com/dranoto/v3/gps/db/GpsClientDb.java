/*
 * Opens the device-local SQLite database gps.client.db as one process-wide helper and creates two
 * source tables that share the same column list and differ only in their last column: file_name
 * for uploaded sources and path for files on the device. getInstance builds the helper lazily
 * under the class lock from the application context, so no activity is held by the singleton. The
 * single GpsClientDao is built with this helper and handed out by getGpsClientDao.
 */
package com.dranoto.v3.gps.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The sources GpsClient records for pages and covers ("gps.client.db"): one table of uploaded
 * files (AWS_S3) and one of files on the device, both keyed by the page or cover key.
 */
public class GpsClientDb extends SQLiteOpenHelper {

    private static final String NAME = "gps.client.db";
    private static final int VERSION = 1;
    static final String TABLE_AWS_S3_SOURCE = "aws_s3_source";
    static final String TABLE_FILE_SOURCE = "file_source";
    /**
     * Columns follow Source's fields: the crop edges are nullable REAL values, while rotate,
     * orientation and both flips are NOT NULL, so each insert has to supply them.
     */
    private static final String SOURCE_COLUMNS = "`id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT, `original_file` TEXT, "
            + "`crop_left` REAL, `crop_top` REAL, `crop_right` REAL, `crop_bottom` REAL, `rotate` INTEGER NOT NULL, "
            + "`orientation` INTEGER NOT NULL, `flip_horizontal` INTEGER NOT NULL, `flip_vertical` INTEGER NOT NULL, `folder_key` TEXT";

    private static GpsClientDb instance;

    /**
     * Built with the helper itself, so the DAO lives as long as the singleton and reaches the same
     * database file.
     */
    private final GpsClientDao gpsClientDao = new GpsClientDao(this);

    public static synchronized GpsClientDb getInstance(Context context) {
        if (instance == null) {
            instance = new GpsClientDb(context.getApplicationContext());
        }
        return instance;
    }

    private GpsClientDb(Context context) {
        super(context, NAME, null, VERSION);
    }

    public GpsClientDao getGpsClientDao() {
        return gpsClientDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE `" + TABLE_AWS_S3_SOURCE + "` (" + SOURCE_COLUMNS + ", `file_name` TEXT)");
        db.execSQL("CREATE TABLE `" + TABLE_FILE_SOURCE + "` (" + SOURCE_COLUMNS + ", `path` TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
