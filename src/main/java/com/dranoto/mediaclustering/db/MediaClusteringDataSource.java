/*
 * Stores MediaCluster objects as rows of one SQLite table and reads them back, using each
 * cluster's start timestamp as the lookup key. Writes insert a row or overwrite the row with a
 * matching start, and the load methods select rows by start-time range, by exact start, or as the
 * first or last by start order. All of them use the database field that open() sets, so open()
 * must be called first; before that the field is null and each call only logs the failure. File
 * paths and durations are flattened into comma-terminated strings on write, and
 * getDBItemFromCursor, which every load method shares, splits them back. Failures are logged, not
 * thrown: writes leave the table as it was, most loads return null, and loadClusterList returns
 * the rows it read before the error.
 */
package com.dranoto.mediaclustering.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dranoto.mediaclustering.MediaCluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaClusteringDataSource {
    // Database fields
    private SQLiteDatabase database;
    /**
     * Owns the table schema; getWritableDatabase on it creates or upgrades the table on first
     * open.
     */
    private MediaClusteringSQLiteHelper dbHelper;
    /**
     * Projection for every query; getDBItemFromCursor finds columns by name, so every column it
     * reads must be listed here, though the order does not matter.
     */
    private String[] allColumns = {MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS,
            MediaClusteringSQLiteHelper.COLUMN_END_TIMESTAMP_MS,
            MediaClusteringSQLiteHelper.COLUMN_DENSITY,
            MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LATITUDE,
            MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LONGITUDE,
            MediaClusteringSQLiteHelper.COLUMN_RADIUS,
            MediaClusteringSQLiteHelper.COLUMN_MEDIA_FILE_PATHS,
            MediaClusteringSQLiteHelper.COLUMN_MEDIA_DURATIONS,
            MediaClusteringSQLiteHelper.COLUMN_PHOTO_COUNT,
            MediaClusteringSQLiteHelper.COLUMN_VIDEO_COUNT,
            MediaClusteringSQLiteHelper.COLUMN_EFFECTIVE_MEDIA_COUNT
    };
    private static String TAG = "MediaClusteringDataSource";

    /**
     * Only builds the helper; no database is opened until open() is called.
     */
    public MediaClusteringDataSource(Context context) {
        dbHelper = new MediaClusteringSQLiteHelper(context);
    }

    /**
     * Any exception from getWritableDatabase is printed and not rethrown, so on failure database
     * keeps its previous value (null on a first call).
     */
    public void open() throws SQLException {
        try {
            database = dbHelper.getWritableDatabase();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * After this, open() must run again before any further read or write; a null database here is
     * caught and printed.
     */
    public void close() throws SQLException {
        try{
            database.close();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Matches on the item's current start, so it only hits the stored row if the start has not
     * changed since the row was saved.
     */
    public void updateClusterItem(MediaCluster item) {
        updateClusterItem(item, item.getStartTimestampMs());
    }

    /**
     * As above, but matches the row stored under storedStartTimestampMs, so a merge that moved
     * the cluster's start earlier still overwrites its own row.
     */
    public void updateClusterItem(MediaCluster item, long storedStartTimestampMs) {
        // If no row has storedStartTimestampMs, update changes nothing and no row is inserted.
        // Example: saved with start 1000, merged to start 800; passing 1000 rewrites that row, and
        // its start column becomes 800.
        try {
            StringBuilder mediaFilePathsSB = new StringBuilder();
            StringBuilder mediaDurationsSB = new StringBuilder();

            // Each path is followed by a comma, so ["a.jpg", "b.mp4"] is stored as "a.jpg,b.mp4,"
            // and an empty list as "".
            for (String filename : item.getMediaFilePathsList() ) {
                mediaFilePathsSB.append(filename).append(",");
            }
            // Durations use the same comma-terminated form, e.g. [3000, 0] becomes "3000,0,", and
            // getDBItemFromCursor parses them back with Long.parseLong.
            for (Long duration : item.getMediaDurationsList() ) {
                mediaDurationsSB.append(duration).append(",");
            }

            ContentValues values = new ContentValues();
            values.put(MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS, item.getStartTimestampMs());
            values.put(MediaClusteringSQLiteHelper.COLUMN_END_TIMESTAMP_MS, item.getEndTimestampMs());
            values.put(MediaClusteringSQLiteHelper.COLUMN_DENSITY, item.getDensity());
            values.put(MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LATITUDE, item.getAverageLatitude());
            values.put(MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LONGITUDE, item.getAverageLongitude());
            values.put(MediaClusteringSQLiteHelper.COLUMN_RADIUS, item.getRadius());
            values.put(MediaClusteringSQLiteHelper.COLUMN_MEDIA_FILE_PATHS, mediaFilePathsSB.toString());
            values.put(MediaClusteringSQLiteHelper.COLUMN_MEDIA_DURATIONS, mediaDurationsSB.toString());
            values.put(MediaClusteringSQLiteHelper.COLUMN_PHOTO_COUNT, item.getPhotoCount());
            values.put(MediaClusteringSQLiteHelper.COLUMN_VIDEO_COUNT, item.getVideoCount());
            values.put(MediaClusteringSQLiteHelper.COLUMN_EFFECTIVE_MEDIA_COUNT, item.getEffectiveMediaCount());

            // The table has no key or unique constraint, so every row with this start timestamp is
            // overwritten, not just one.
            database.update(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING,
                    values,
                    MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + "=?",
                    new String[]{Long.toString(storedStartTimestampMs)});
        } catch (Exception ex) {
            Log.e(TAG, "::updateClusterItem::" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Always adds a new row, even if a row with the same start already exists, so calling this
     * twice for one cluster leaves two rows; use updateClusterItem to replace one. Value building
     * matches updateClusterItem, so a column added to one must be added to the other.
     */
    public void saveClusterItem(MediaCluster item) {
        try {
            StringBuilder mediaFilePathsSB = new StringBuilder();
            StringBuilder mediaDurationsSB = new StringBuilder();

            for (String filename : item.getMediaFilePathsList() ) {
                mediaFilePathsSB.append(filename).append(",");
            }
            for (Long duration : item.getMediaDurationsList() ) {
                mediaDurationsSB.append(duration).append(",");
            }

            ContentValues values = new ContentValues();
            values.put(MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS, item.getStartTimestampMs());
            values.put(MediaClusteringSQLiteHelper.COLUMN_END_TIMESTAMP_MS, item.getEndTimestampMs());
            values.put(MediaClusteringSQLiteHelper.COLUMN_DENSITY, item.getDensity());
            values.put(MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LATITUDE, item.getAverageLatitude());
            values.put(MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LONGITUDE, item.getAverageLongitude());
            values.put(MediaClusteringSQLiteHelper.COLUMN_RADIUS, item.getRadius());
            values.put(MediaClusteringSQLiteHelper.COLUMN_MEDIA_FILE_PATHS, mediaFilePathsSB.toString());
            values.put(MediaClusteringSQLiteHelper.COLUMN_MEDIA_DURATIONS, mediaDurationsSB.toString());
            values.put(MediaClusteringSQLiteHelper.COLUMN_PHOTO_COUNT, item.getPhotoCount());
            values.put(MediaClusteringSQLiteHelper.COLUMN_VIDEO_COUNT, item.getVideoCount());
            values.put(MediaClusteringSQLiteHelper.COLUMN_EFFECTIVE_MEDIA_COUNT, item.getEffectiveMediaCount());

            // SQLiteDatabase.insert reports errors by returning -1 rather than throwing, and that
            // result is ignored here.
            database.insert(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING, null, values);
        } catch (Exception ex) {
            Log.e(TAG, "::saveClusterItem::" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Filters on the start timestamp only, with BETWEEN inclusive at both ends; a cluster that
     * starts before queryTimeRangeStartMs but ends inside the range is left out. Example: starts
     * 100, 200 and 300 with range 100..200 give [200, 100], newest first.
     */
    public ArrayList<MediaCluster> loadClusterItemsInTimerange(long queryTimeRangeStartMs, long queryTimeRangeEndMs) {
        try {
            Log.i(TAG, "::loadClusterItemsInTimerange::queryTimeRangeStart::" + queryTimeRangeStartMs + "::End::" + queryTimeRangeEndMs +
                    "::Duration::" + (queryTimeRangeEndMs - queryTimeRangeStartMs));

            ArrayList<MediaCluster> dbItemList = new ArrayList<>();
            Cursor cursor = database.query(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING,
                    allColumns, MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + " BETWEEN ? AND ?",
                    new String[]{Long.toString(queryTimeRangeStartMs), Long.toString(queryTimeRangeEndMs)},
                    null, null, MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + " DESC");
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        Log.i(TAG, "::loadClusterItemsInTimerange::cursorCount::" + cursor.getCount());

                        // getCount() > 0 ensures moveToFirst lands on a row, and do-while converts
                        // that row before advancing.
                        cursor.moveToFirst();
                        do {
                            MediaCluster item = getDBItemFromCursor(cursor);
                            dbItemList.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Runs even if a row fails to convert, so the cursor is closed before the
                    // exception reaches the outer catch.
                    cursor.close();
                }
            }
            return dbItemList;
        } catch (Exception ex) {
            Log.e(TAG, "::loadClusterItemsInTimerange::" + ex.getMessage());
            ex.printStackTrace();
            // Null marks a failure, while an empty list means no row matched.
            return null;
        }
    }

    /**
     * Every row, newest start first; same return rules as loadClusterItemsInTimerange: empty list
     * for an empty table, null on error.
     */
    public ArrayList<MediaCluster> loadAllClusters() {
        try {
            ArrayList<MediaCluster> dbItemList = new ArrayList<>();
            Cursor cursor = database.query(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING,
                    allColumns, null, null, null, null, MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + " DESC");
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        Log.i(TAG, "::loadClusterItemsInTimerange::cursorCount::" + cursor.getCount());

                        cursor.moveToFirst();
                        do {
                            MediaCluster item = getDBItemFromCursor(cursor);
                            dbItemList.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
            return dbItemList;
        } catch (Exception ex) {
            Log.e(TAG, "::loadClusterItemsInTimerange::" + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null both when no row has this start and on error. With no ORDER BY, which duplicate
     * is returned is left to SQLite.
     */
    public MediaCluster loadClusterItemAtTimestamp(long timeStamp) {
        try {
            Cursor cursor = database.query(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING,
                    allColumns, MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + "=?",
                    new String[]{Long.toString(timeStamp)},
                    null, null, null, "" + 1);
            MediaCluster dbItem = null;
            if (cursor != null) {
                try {
                    // With the limit of "1", the cursor holds at most one row, so this reads it
                    // when present.
                    if (cursor.moveToFirst() && cursor.getCount() == 1) {
                        dbItem = getDBItemFromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            return dbItem;
        } catch (Exception ex) {
            Log.e(TAG, "::loadClusterItemAtTimestamp::" + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sorting by start descending with a limit of one gives the cluster with the latest start;
     * null for an empty table.
     */
    public MediaCluster loadLastClusterItem() {
        try {
            Cursor cursor = database.query(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING,
                    allColumns, null, null,
                    null, null, MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + " DESC", "" + 1);
            MediaCluster dbItem = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getCount() == 1) {
                        dbItem = getDBItemFromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            return dbItem;
        } catch (Exception ex) {
            Log.e(TAG, "::loadLastClusterItem::" + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Ascending order with a limit of one gives the cluster with the earliest start; null for an
     * empty table.
     */
    public MediaCluster loadFirstClusterItem() {
        try {
            Cursor cursor = database.query(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING,
                    allColumns, null, null,
                    null, null, MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + " ASC", "" + 1);
            MediaCluster dbItem = null;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst() && cursor.getCount() == 1) {
                        dbItem = getDBItemFromCursor(cursor);
                    }
                } finally {
                    cursor.close();
                }
            }
            return dbItem;
        } catch (Exception ex) {
            Log.e(TAG, "::loadFirstClusterItem::" + ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Oldest start first; never returns null, and on error it returns the rows converted before
     * the failure.
     */
    public List<MediaCluster> loadClusterList() {
        List<MediaCluster> dbItemList = new ArrayList<>();
        try {
            Cursor cursor = database.query(MediaClusteringSQLiteHelper.TABLE_MEDIA_CLUSTERING,
                    allColumns, null, null, null, null, MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS + " ASC");
            if (cursor != null) {
                try {
                    // moveToFirst returns false on an empty result, which leaves the list empty.
                    if (cursor.moveToFirst()) {
                        do {
                            MediaCluster item = getDBItemFromCursor(cursor);
                            dbItemList.add(item);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "::loadClusterList::" + ex.getMessage());
            ex.printStackTrace();
        }
        return dbItemList;
    }

    /**
     * Converts the cursor's current row without moving the cursor; the caller positions and closes
     * it. The counts are copied as stored and not recomputed from the lists.
     */
    private MediaCluster getDBItemFromCursor(Cursor cursor) {
        long cursorStartTimestamp = cursor.getLong(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_START_TIMESTAMP_MS));
        long cursorEndTimestamp = cursor.getLong(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_END_TIMESTAMP_MS));
        float cursorDensity = cursor.getFloat(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_DENSITY));
        double cursorAverageLatitude = cursor.getDouble(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LATITUDE));
        double cursorAverageLongitude = cursor.getDouble(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_AVERAGE_LONGITUDE));
        double cursorRadius = cursor.getDouble(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_RADIUS));
        String fileNameListString = cursor.getString(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_MEDIA_FILE_PATHS));

        ArrayList<String> cursorMediaList = new ArrayList<>();

        // String.split drops trailing empty strings, so the trailing comma adds no empty entry:
        // "a.jpg,b.mp4," gives two paths. The stored string "" gives an empty list.
        if (!fileNameListString.isEmpty()) {
            cursorMediaList.addAll(Arrays.asList(fileNameListString.split(",")));
        }

        String mediaDurationsListString = cursor.getString(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_MEDIA_DURATIONS));

        ArrayList<Long> cursorMediaDurationsList = new ArrayList<>();
        // Splitting "" gives one empty piece, which the loop below skips. "3000,0," gives ["3000",
        // "0"], which becomes [3000, 0].
        String[] cursorMediaDurations = mediaDurationsListString.split(",");

        // Each non-empty piece must parse as a long. A NumberFormatException goes up to the calling load
        // method, which catches it.
        for (String duration : cursorMediaDurations) {
            if (!duration.isEmpty()) {
                cursorMediaDurationsList.add(Long.parseLong(duration));
            }
        }

        int cursorPhotoCount = cursor.getInt(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_PHOTO_COUNT));
        int cursorVideoCount = cursor.getInt(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_VIDEO_COUNT));
        int cursorEffectiveMediaCount = cursor.getInt(cursor.getColumnIndex(MediaClusteringSQLiteHelper.COLUMN_EFFECTIVE_MEDIA_COUNT));

        MediaCluster dbItem = new MediaCluster();
        dbItem.setStartTimestampMs(cursorStartTimestamp);
        dbItem.setEndTimestampMs(cursorEndTimestamp);
        dbItem.setDensity(cursorDensity);
        dbItem.setAverageLatitude(cursorAverageLatitude);
        dbItem.setAverageLongitude(cursorAverageLongitude);
        dbItem.setRadius(cursorRadius);
        dbItem.setMediaFilePathsList(cursorMediaList);
        dbItem.setMediaDurationsList(cursorMediaDurationsList);
        dbItem.setPhotoCount(cursorPhotoCount);
        dbItem.setVideoCount(cursorVideoCount);
        dbItem.setEffectiveMediaCount(cursorEffectiveMediaCount);
        return dbItem;
    }

}
