/*
 * Reads and writes weather rows through WeatherSQLiteHelper. Callers must call open before any
 * save or load and close afterwards. Open, close, save and both loads catch and log their own
 * exceptions, so a failure shows up only as a missing row or a null result. loadWeatherDBItem
 * picks the row closest in time within a window and rejects it when it lies too far away, while
 * loadLastWeatherDBItem returns the newest row regardless of time or place.
 */
package com.dranoto.weather;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Database access to weather data.
 */
public class WeatherDataSource {

    /**
     * Set by open and stays null if opening fails; each later call then throws inside its own try
     * block, and the exception is logged.
     */
    private SQLiteDatabase database;
    private WeatherSQLiteHelper dbHelper;
    /**
     * Projection shared by both loads; values are read by column name through getColumnIndex, so
     * this order does not matter.
     */
    private String[] allColumns = {WeatherSQLiteHelper.COLUMN_TIMESTAMP,
            WeatherSQLiteHelper.COLUMN_LATITUDE,
            WeatherSQLiteHelper.COLUMN_LONGITUDE,
            WeatherSQLiteHelper.COLUMN_WEATHER_CONDITIONS,
            WeatherSQLiteHelper.COLUMN_TEMPERATURE,
            WeatherSQLiteHelper.COLUMN_FEELS_LIKE_TEMPERATURE,
            WeatherSQLiteHelper.COLUMN_DEW_POINT,
            WeatherSQLiteHelper.COLUMN_HUMIDITY};

    private static String TAG = WeatherDataSource.class.getSimpleName();
    /**
     * Full diameter; loadWeatherDBItem compares against half of it, a 15 km radius.
     */
    public static final double DISTANCE_LIMIT_METERS = 30000; //30KM
    /**
     * Full window width of 10,800,000 ms; the query uses half on each side, so plus or minus 1.5
     * hours.
     */
    public static final long TIMESTAMP_LIMIT_MILLISECONDS = 3 * 60 * 60 * 1000; //3HRS

    public WeatherDataSource(Context context) {
        dbHelper = new WeatherSQLiteHelper(context);
    }

    /**
     * Exceptions from getWritableDatabase are printed here and not rethrown, so callers cannot
     * tell from this call whether the database opened.
     */
    public void open() throws SQLException {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If open never set database, this throws inside the try and the exception is only printed.
     */
    public void close() throws SQLException {
        try {
            database.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves weather data item to database.
     */
    public void saveWeatherItem(WeatherDBItem weatherItem) {

        // Always inserts a new row, and nothing prevents two rows with the same timestamp and
        // position. A null item or an unopened database throws inside the try, and the exception
        // is only logged.
        try {
            ContentValues values = new ContentValues();
            values.put(WeatherSQLiteHelper.COLUMN_TIMESTAMP, weatherItem.getTimestamp());
            values.put(WeatherSQLiteHelper.COLUMN_LATITUDE, weatherItem.getLatitude());
            values.put(WeatherSQLiteHelper.COLUMN_LONGITUDE, weatherItem.getLongitude());
            values.put(WeatherSQLiteHelper.COLUMN_WEATHER_CONDITIONS, weatherItem.getWeatherConditions());
            values.put(WeatherSQLiteHelper.COLUMN_TEMPERATURE, weatherItem.getTemperature());
            values.put(WeatherSQLiteHelper.COLUMN_FEELS_LIKE_TEMPERATURE, weatherItem.getFeelsLikeTemperature());
            values.put(WeatherSQLiteHelper.COLUMN_DEW_POINT, weatherItem.getDewPoint());
            values.put(WeatherSQLiteHelper.COLUMN_HUMIDITY, weatherItem.getHumidity());
            database.insert(WeatherSQLiteHelper.TABLE_WEATHER, null, values);
        } catch (Exception ex) {
            Log.e(TAG, "::saveWeatherItem::" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when no row lies within 1.5 hours of queryTimeStamp, when the closest such row
     * is more than 15 km away, or on any exception. Only the row nearest in time is checked for
     * distance; a row farther in time but nearer in place is never tried.
     */
    public WeatherDBItem loadWeatherDBItem(long queryTimeStamp, double queryLatitude, double queryLongtitude) {
        WeatherDBItem weatherItem = null;

        try {
            Log.i(TAG, "::loadWeatherDBItem::queryTimestamp::" + queryTimeStamp);

            // Example: queryTimeStamp 1,000,000,000 selects timestamps from 994,600,000 to
            // 1,005,400,000, ordered by absolute difference so the first row is the closest in
            // time.
            Cursor cursor = database.query(WeatherSQLiteHelper.TABLE_WEATHER, allColumns,
                    WeatherSQLiteHelper.COLUMN_TIMESTAMP + " BETWEEN ? AND ?",
                    new String[]{Long.toString(queryTimeStamp - TIMESTAMP_LIMIT_MILLISECONDS / 2),
                            Long.toString(queryTimeStamp + TIMESTAMP_LIMIT_MILLISECONDS / 2)},
                    null, null,
                    "ABS(" + WeatherSQLiteHelper.COLUMN_TIMESTAMP + " - " + queryTimeStamp + ") "
                            + "ASC");

            if (cursor != null) {
                Log.i(TAG, "::loadWeatherDBItem::cursorCount::" + cursor.getCount());

                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    long timeStamp = cursor.getLong(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_TIMESTAMP));
                    Log.i(TAG, "::loadWeatherDBItem::dbItemTimestamp::" + timeStamp);

                    double latitude = cursor.getDouble(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_LATITUDE));
                    double longitude = cursor.getDouble(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_LONGITUDE));
                    double distance = WeatherUtil.getDistanceBetweenLocations(latitude, longitude, queryLatitude, queryLongtitude);
                    // A row exactly 15 km away still passes, since the test is strictly greater.
                    boolean isDistanceAboveLimit = distance > DISTANCE_LIMIT_METERS / 2;
                    Log.i(TAG, "::loadWeatherDBItem::distance::" + distance + "::isAboveLimit::" + isDistanceAboveLimit);

                    if (isDistanceAboveLimit) {
                        // The cursor is closed before this early return because the close below is
                        // skipped.
                        cursor.close();
                        return null;
                    }

                    String weatherConditions = cursor.getString(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_WEATHER_CONDITIONS));
                    float temperature = cursor.getFloat(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_TEMPERATURE));
                    float feelsLikeTemperature = cursor.getFloat(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_FEELS_LIKE_TEMPERATURE));
                    float dewPoint = cursor.getFloat(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_DEW_POINT));
                    int humidity = cursor.getInt(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_HUMIDITY));

                    weatherItem = new WeatherDBItem();

                    weatherItem.setTimestamp(timeStamp);
                    weatherItem.setLatitude(latitude);
                    weatherItem.setLongitude(longitude);
                    weatherItem.setWeatherConditions(weatherConditions);
                    weatherItem.setTemperature(temperature);
                    weatherItem.setFeelsLikeTemperature(feelsLikeTemperature);
                    weatherItem.setDewPoint(dewPoint);
                    weatherItem.setHumidity(humidity);
                }

                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "::loadWeatherItem::" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }

        return weatherItem;
    }

    /**
     * Takes the newest row by timestamp with a limit of one. Returns null on an empty table or any
     * exception, and applies no time or distance limit.
     */
    public WeatherDBItem loadLastWeatherDBItem() {
        WeatherDBItem weatherItem = null;

        try {
            Cursor cursor = database.query(WeatherSQLiteHelper.TABLE_WEATHER, allColumns,
                    null, null, null, null, WeatherSQLiteHelper.COLUMN_TIMESTAMP + " DESC", "1");

            if (cursor != null) {
                // The count can only be 0 or 1 here because of the limit.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    long timeStamp = cursor.getLong(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_TIMESTAMP));
                    double latitude = cursor.getDouble(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_LATITUDE));
                    double longitude = cursor.getDouble(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_LONGITUDE));
                    String weatherConditions = cursor.getString(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_WEATHER_CONDITIONS));
                    float temperature = cursor.getFloat(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_TEMPERATURE));
                    float feelsLikeTemperature = cursor.getFloat(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_FEELS_LIKE_TEMPERATURE));
                    float dewPoint = cursor.getFloat(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_DEW_POINT));
                    int humidity = cursor.getInt(cursor.getColumnIndex(WeatherSQLiteHelper.COLUMN_HUMIDITY));

                    weatherItem = new WeatherDBItem();

                    weatherItem.setTimestamp(timeStamp);
                    weatherItem.setLatitude(latitude);
                    weatherItem.setLongitude(longitude);
                    weatherItem.setWeatherConditions(weatherConditions);
                    weatherItem.setTemperature(temperature);
                    weatherItem.setFeelsLikeTemperature(feelsLikeTemperature);
                    weatherItem.setDewPoint(dewPoint);
                    weatherItem.setHumidity(humidity);
                }

                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "::loadLastWeatherDBItem::" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }

        return weatherItem;
    }
}
