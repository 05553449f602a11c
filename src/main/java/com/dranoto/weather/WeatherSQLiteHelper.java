/*
 * Defines the single weather table and creates it when the database is first opened. The database
 * file takes the table's name. An upgrade from any older version drops the table and recreates it
 * empty, discarding stored readings.
 */
package com.dranoto.weather;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class for storing weather data.
 */
public class WeatherSQLiteHelper extends SQLiteOpenHelper {

    public static final String TABLE_WEATHER = "weather_data";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_WEATHER_CONDITIONS = "weather_conditions";
    public static final String COLUMN_TEMPERATURE = "temperature";
    public static final String COLUMN_FEELS_LIKE_TEMPERATURE = "feels_like_temperature";
    public static final String COLUMN_DEW_POINT = "dew_point";
    public static final String COLUMN_HUMIDITY = "humidity";

    /**
     * Raising this makes onUpgrade run on existing installs, which deletes all stored weather
     * rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Declares no primary key or index, so duplicate rows are allowed and the timestamp range
     * query scans the whole table.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_WEATHER
            + "("
            + COLUMN_TIMESTAMP + " long,"
            + COLUMN_LATITUDE + " double,"
            + COLUMN_LONGITUDE + " double,"
            + COLUMN_WEATHER_CONDITIONS + " int[],"
            + COLUMN_TEMPERATURE + " float,"
            + COLUMN_FEELS_LIKE_TEMPERATURE + " float,"
            + COLUMN_DEW_POINT + " float,"
            + COLUMN_HUMIDITY + " int"
            + ");";

    public WeatherSQLiteHelper(Context context) {
        // Passing a null cursor factory uses the default cursors.
        super(context, TABLE_WEATHER, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER);
        onCreate(db);
    }
}
