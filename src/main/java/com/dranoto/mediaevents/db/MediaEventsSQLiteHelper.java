/*
 * Defines the schema of the single media events table and owns its creation. The column name
 * constants are shared with the data source, which uses them for projections, selections and
 * ContentValues keys. Any version change in either direction drops the table and recreates it
 * empty, so stored events are not carried across schema versions.
 */
package com.dranoto.mediaevents.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MediaEventsSQLiteHelper extends SQLiteOpenHelper {

    /**
     * The same string is passed to SQLiteOpenHelper as the database file name and used as the
     * table name.
     */
    public static final String TABLE_MEDIA_EVENTS = "events_db";

    public static final String COLUMN_EVENT_TYPE = "eventType";

    public static final String COLUMN_EVENT_START_TIMESTAMP_MS = "eventStartTimestampMs";
    public static final String COLUMN_EVENT_END_TIMESTAMP_MS = "eventEndTimestampMs";
    public static final String COLUMN_MEDIA_CLUSTER_LIST = "media_cluster_list";
    public static final String COLUMN_VS_CREATED = "vs_created";
    public static final String COLUMN_VS_CREATION_DATE = "vs_creation_date";
    public static final String COLUMN_VS_STYLE = "vs_style";
    public static final String COLUMN_VS_RATING = "vs_rating";
    public static final String COLUMN_VS_CREATION_RETRY_COUNT = "vs_creation_retry_count";
    public static final String COLUMN_VS_CREATION_PROGRESS = "vs_creation_progress";
    public static final String COLUMN_VS_CREATION_JOB_FILE_PATH = "vs_creation_job_file_path";
    public static final String COLUMN_VS_CREATION_FAILED = "vs_creation_failed";
    public static final String COLUMN_VS_OUTPUT_FILE_PATH = "vs_output_file_path";

    /**
     * Changing this number in either direction triggers onUpgrade or onDowngrade, both of which
     * discard every stored event.
     */
    private static final int DATABASE_VERSION = 58;

    /**
     * Column set must stay in step with the constants above and with allColumns in the data
     * source; a column added there but not here makes queries fail once the table is recreated.
     */
    private static final String DATABASE_CREATE =
            "create table " + MediaEventsSQLiteHelper.TABLE_MEDIA_EVENTS + "(" +
                    COLUMN_EVENT_TYPE + " String," +
                    COLUMN_EVENT_START_TIMESTAMP_MS + " long," +
                    COLUMN_EVENT_END_TIMESTAMP_MS + " long," +
                    COLUMN_MEDIA_CLUSTER_LIST + " String," +
                    COLUMN_VS_CREATED + " int," +
                    COLUMN_VS_CREATION_DATE + " long," +
                    COLUMN_VS_STYLE + " String," +
                    COLUMN_VS_RATING + " int," +
                    COLUMN_VS_CREATION_RETRY_COUNT + " int," +
                    COLUMN_VS_CREATION_PROGRESS + " string," +
                    COLUMN_VS_CREATION_JOB_FILE_PATH + " string," +
                    COLUMN_VS_CREATION_FAILED + " int," +
                    COLUMN_VS_OUTPUT_FILE_PATH + " string" +
                    ")";

    public MediaEventsSQLiteHelper(Context context){
        super(context,TABLE_MEDIA_EVENTS,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database){
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_EVENTS);
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion){
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEDIA_EVENTS);
        onCreate(database);
    }
}
