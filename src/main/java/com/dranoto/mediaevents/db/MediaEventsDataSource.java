/*
 * Persists MediaEvent objects through the app's content provider and rebuilds them from query
 * cursors. Writers turn an event into ContentValues, and insert or update the row, which the
 * update paths find by start timestamp and event type. They then call notifyChange on the same
 * content URI so observers refresh. Readers query with the shared allColumns projection and hand
 * each row to getDBItemFromCursor. That method also reloads the event's media clusters, which are
 * stored as a comma-separated list of cluster start timestamps, from MediaClusteringDataSource.
 * Most methods catch any exception, log it and fall back to a default result instead of throwing.
 */
package com.dranoto.mediaevents.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.db.MediaClusteringDataSource;
import com.dranoto.mediaevents.MediaEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaEventsDataSource {

    private static String TAG = "MediaEventsDataSource";

    /**
     * Projection used by every query here; getDBItemFromCursor looks columns up by name, so the
     * order of this array does not affect how rows are read, but every column it reads must be
     * listed.
     */
    public static String[] allColumns = {
            MediaEventsSQLiteHelper.COLUMN_EVENT_TYPE,
            MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS,
            MediaEventsSQLiteHelper.COLUMN_EVENT_END_TIMESTAMP_MS,
            MediaEventsSQLiteHelper.COLUMN_MEDIA_CLUSTER_LIST,
            MediaEventsSQLiteHelper.COLUMN_VS_CREATED,
            MediaEventsSQLiteHelper.COLUMN_VS_CREATION_DATE,
            MediaEventsSQLiteHelper.COLUMN_VS_STYLE,
            MediaEventsSQLiteHelper.COLUMN_VS_RATING,
            MediaEventsSQLiteHelper.COLUMN_VS_CREATION_RETRY_COUNT,
            MediaEventsSQLiteHelper.COLUMN_VS_CREATION_PROGRESS,
            MediaEventsSQLiteHelper.COLUMN_VS_CREATION_JOB_FILE_PATH,
            MediaEventsSQLiteHelper.COLUMN_VS_CREATION_FAILED,
            MediaEventsSQLiteHelper.COLUMN_VS_OUTPUT_FILE_PATH};

    /**
     * Used for every ContentResolver call and to open the cluster data source, so it must stay
     * valid for as long as this object is used.
     */
    private Context applicationContext;

    public MediaEventsDataSource(Context context) {
        applicationContext = context;
    }

    /**
     * Rewrites an existing row found by event start time and type, using that pair as the row's
     * identity; progress, job file path, failed flag and output path are not included, so those
     * columns keep their stored values. A null event is ignored and any failure is only logged.
     */
    public void updateEventItem(MediaEvent eventItem) {

        if (eventItem == null) {
            return;
        }

        try {
            // Cluster list encoding: each cluster contributes its start timestamp plus a trailing
            // comma, e.g. clusters starting at 1000 and 2500 give "1000,2500,"; a null or empty
            // list gives "", which getDBItemFromCursor reads back as a null list.
            StringBuffer media_cluster_list_buff = new StringBuffer();
            if (eventItem.getMediaClusterList() != null) {
                for (MediaCluster mediaCluster : eventItem.getMediaClusterList()) {
                    media_cluster_list_buff.append(mediaCluster.getStartTimestampMs());
                    media_cluster_list_buff.append(",");
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaEventsSQLiteHelper.COLUMN_EVENT_TYPE, eventItem.getEventType());
            values.put(MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS, eventItem.getEventStartTimeMs());
            values.put(MediaEventsSQLiteHelper.COLUMN_EVENT_END_TIMESTAMP_MS, eventItem.getEventEndTimeMs());
            values.put(MediaEventsSQLiteHelper.COLUMN_MEDIA_CLUSTER_LIST, media_cluster_list_buff.toString());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATED, eventItem.isVsCreated());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_DATE, eventItem.getVsCreationDate());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_STYLE, eventItem.getVsStyle());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_RATING, eventItem.getVsRating());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_RETRY_COUNT, eventItem.getVsCreationRetryCount());

            // Selection matches on start timestamp and type; if no row matches, nothing is written
            // and no error is raised.
            applicationContext.getContentResolver().update(
                    MediaEventsDataProvider.URI.getContentUri(applicationContext),
                    values,
                    "eventStartTimestampMs=? AND eventType=?",
                    new String[]{
                            Long.toString(eventItem.getEventStartTimeMs()),
                            eventItem.getEventType()
                    }
            );
            // Observers of the events URI are notified even when the update touched zero rows.
            applicationContext.getContentResolver().notifyChange(MediaEventsDataProvider.URI.getContentUri(applicationContext), null);
        } catch (Exception e) {
            Log.e(TAG, "::updateEventItem::" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Inserts a new row with every column filled from the event, using the same cluster-list
     * encoding as updateEventItem. Nothing here checks for an existing row with the same start
     * time and type, so saving twice can leave two rows with that key.
     */
    public void saveEventItem(MediaEvent eventItem) {

        if (eventItem == null) {
            return;
        }

        try {
            StringBuffer media_cluster_list_buff = new StringBuffer();
            if (eventItem.getMediaClusterList() != null) {
                for (MediaCluster mediaCluster : eventItem.getMediaClusterList()) {
                    media_cluster_list_buff.append(mediaCluster.getStartTimestampMs());
                    media_cluster_list_buff.append(",");
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaEventsSQLiteHelper.COLUMN_EVENT_TYPE, eventItem.getEventType());
            values.put(MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS, eventItem.getEventStartTimeMs());
            values.put(MediaEventsSQLiteHelper.COLUMN_EVENT_END_TIMESTAMP_MS, eventItem.getEventEndTimeMs());
            values.put(MediaEventsSQLiteHelper.COLUMN_MEDIA_CLUSTER_LIST, media_cluster_list_buff.toString());
            // The created flag is stored as 1 or 0, matching the != 0 test used when reading it
            // back.
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATED, eventItem.isVsCreated() ? 1 : 0);
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_DATE, eventItem.getVsCreationDate());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_STYLE, eventItem.getVsStyle());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_RATING, eventItem.getVsRating());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_RETRY_COUNT, eventItem.getVsCreationRetryCount());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_PROGRESS, eventItem.getVsCreationProgress());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_JOB_FILE_PATH, eventItem.getVsCreationJobFilePath());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_FAILED, eventItem.isVsCreationFailed());
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_OUTPUT_FILE_PATH, eventItem.getVsOutputFilePath());
            Log.d(TAG, "saveEventItem: " + values);

            applicationContext.getContentResolver().insert(MediaEventsDataProvider.URI.getContentUri(applicationContext), values);
            applicationContext.getContentResolver().notifyChange(MediaEventsDataProvider.URI.getContentUri(applicationContext), null);
        } catch (Exception e) {
            Log.e(TAG, "::saveEventItem::" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Writes only the video-creation state columns (created flag, date, style, retry count,
     * progress, job path, failed flag and, when set, output path) for the event identified by
     * start time and type, and reports whether any row changed. The event must be non-null,
     * because the first log line dereferences it before any check.
     */
    public boolean updateVSCreationStatusForEvent(MediaEvent eventItem) {
        Log.d(TAG, "updateVSCreationStatusForEvent: " + eventItem.getVsOutputFilePath() + " " + eventItem.getEventStartTimeMs()
        + " " + eventItem.getEventEndTimeMs() + " " + Arrays.toString((Thread.currentThread().getStackTrace())));

        ContentValues values = new ContentValues();
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATED, eventItem.isVsCreated() ? 1 : 0);
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_DATE, eventItem.getVsCreationDate());
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_STYLE, eventItem.getVsStyle());
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_RETRY_COUNT, eventItem.getVsCreationRetryCount());
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_PROGRESS, eventItem.getVsCreationProgress());
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_JOB_FILE_PATH, eventItem.getVsCreationJobFilePath());
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_FAILED, eventItem.isVsCreationFailed());
        // A null output path is left out of the update, so a previously stored path survives a
        // status update that has no path yet.
        if (eventItem.getVsOutputFilePath() != null) {
            values.put(MediaEventsSQLiteHelper.COLUMN_VS_OUTPUT_FILE_PATH, eventItem.getVsOutputFilePath());
        }
        Log.d(TAG, "updateVSCreationStatusForEvent: " + values);

        // The start timestamp and type are passed as selection arguments with no selection string;
        // which rows they match is left to the provider.
        int r = applicationContext.getContentResolver().update(
                MediaEventsDataProvider.URI.getContentUri(applicationContext),
                values,
                null,
                new String[]{
                        Long.toString(eventItem.getEventStartTimeMs()),
                        eventItem.getEventType()
                }
        );
        applicationContext.getContentResolver().notifyChange(MediaEventsDataProvider.URI.getContentUri(applicationContext), null);

        Log.d(TAG, "updateVSCreationStatusForEvent: " + r);

        // return true if 1 or more records updated
        return r != 0;
    }

    /**
     * Updates only the rating column for the event keyed by start time and type and returns true
     * when the provider reports at least one changed row. Unlike most methods here it has no
     * try/catch, so provider exceptions reach the caller.
     */
    public boolean updateVSRatingStatusForEvent(MediaEvent eventItem){
        ContentValues values = new ContentValues();
        values.put(MediaEventsSQLiteHelper.COLUMN_VS_RATING, eventItem.getVsRating());
        int r = applicationContext.getContentResolver().update(
                MediaEventsDataProvider.URI.getContentUri(applicationContext),
                values,
                null,
                new String[]{
                        Long.toString(eventItem.getEventStartTimeMs()),
                        eventItem.getEventType()
                }
        );
        applicationContext.getContentResolver().notifyChange(MediaEventsDataProvider.URI.getContentUri(applicationContext), null);

        // return true if 1 or more records updated
        return r != 0;
    }

    /**
     * Returns every event of the given type, newest start time first; an empty list means no
     * matches, while null means the query or row decoding threw.
     */
    public ArrayList<MediaEvent> loadEventsOfType(String type) {
        try {
            Log.i(TAG, "::loadEventsOfType:: " + type);
            ArrayList<MediaEvent> mediaEventList = new ArrayList<>();

            Cursor cursor = applicationContext.getContentResolver().query(
                    MediaEventsDataProvider.URI.getContentUri(applicationContext),
                    allColumns,
                    MediaEventsSQLiteHelper.COLUMN_EVENT_TYPE + "=?",
                    new String[]{
                            type
                    },
                    MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS + " DESC"

            );
            // Checking the count before moveToFirst lets the do/while read the first row without
            // an extra moveToFirst test.
            if (cursor != null && cursor.getCount() > 0) {
                Log.i(TAG, "::loadEventsOfType::cursorCount::" + cursor.getCount());
                MediaEvent mediaEvent;
                cursor.moveToFirst();
                do {
                    mediaEvent = getDBItemFromCursor(cursor);
                    mediaEventList.add(mediaEvent);
                } while (cursor.moveToNext());
            }
            // The cursor is closed on the normal path only; if decoding a row throws, control
            // jumps to the catch without reaching this close.
            if (cursor != null) {
                cursor.close();
            }
            return mediaEventList;
        } catch (Exception e) {
            Log.e(TAG, "::loadEventsOfType::" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the event with the latest start time, or null when the table is empty or the query
     * fails.
     */
    public MediaEvent loadLastEvent() {
        MediaEvent mediaEvent = null;
        try {
            // The LIMIT clause rides inside the sort-order argument, so the provider receives
            // "eventStartTimestampMs DESC LIMIT 1" as its ORDER BY text.
            Cursor cursor = applicationContext.getContentResolver().query(
                    MediaEventsDataProvider.URI.getContentUri(applicationContext),
                    allColumns,
                    null,
                    null,
                    MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS + " DESC LIMIT 1"
            );
            if (cursor != null) {
                // Both the move and the count must succeed; a cursor holding more than one row is
                // treated as no result.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    mediaEvent = getDBItemFromCursor(cursor);
                }
                cursor.close();
            }
            return mediaEvent;
        } catch (Exception e) {
            Log.e(TAG, "::loadLastEvent::" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds an event by its generated video output path; when several rows share the path only the
     * first row the cursor returns is used, and null is returned for no match or on failure.
     */
    public MediaEvent loadEvent(String vsOutputFilePath) {
        Log.d(TAG, "loadEvent: " + vsOutputFilePath);
        MediaEvent mediaEvent = null;
        try {
            Cursor cursor = applicationContext.getContentResolver().query(
                    MediaEventsDataProvider.URI.getContentUri(applicationContext),
                    allColumns,
                    MediaEventsSQLiteHelper.COLUMN_VS_OUTPUT_FILE_PATH + " = ?",
                    new String[]{ vsOutputFilePath },
                    null
            );
            Log.d(TAG, "loadEvent: " + cursor);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Log.d(TAG, "loadEvent: 0000 ");
                    mediaEvent = getDBItemFromCursor(cursor);
                }
                cursor.close();
            }
            Log.d(TAG, "loadEvent: 000 1 " + mediaEvent);
            return mediaEvent;
        } catch (Exception e) {
            Log.e(TAG, "::loadEvent::" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Mirror of loadLastEvent with ascending order, giving the event with the earliest start time.
     */
    public MediaEvent loadFirstEvent() {
        MediaEvent mediaEvent = null;
        try {
            Cursor cursor = applicationContext.getContentResolver().query(
                    MediaEventsDataProvider.URI.getContentUri(applicationContext),
                    allColumns,
                    null,
                    null,
                    MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS + " ASC LIMIT 1"
            );
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    mediaEvent = getDBItemFromCursor(cursor);
                }
                cursor.close();
            }
            return mediaEvent;
        } catch (Exception e) {
            Log.e(TAG, "::loadFirstEvent::" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns all events newest first. The list is never null: on failure it holds whatever rows
     * were decoded before the exception, possibly none.
     */
    public List<MediaEvent> loadEventList() {

        List<MediaEvent> mediaEventList = new ArrayList<>();
        try {
            Cursor cursor = applicationContext.getContentResolver().query(
                    MediaEventsDataProvider.URI.getContentUri(applicationContext),
                    allColumns,
                    null,
                    null,
                    MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS + " DESC"
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        mediaEventList.add(getDBItemFromCursor(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "::loadEventList::" + e.getMessage());
            e.printStackTrace();
        }
        return mediaEventList;
    }

    /**
     * Builds a MediaEvent from the cursor's current row; the caller positions the cursor and
     * closes it. Besides reading columns, this opens a MediaClusteringDataSource for each row that
     * has clusters, so decoding a large list costs one open and close per such event.
     */
    private MediaEvent getDBItemFromCursor(Cursor cursor) {
        MediaEvent mediaEvent;

        String type = cursor.getString(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_EVENT_TYPE));
        long start = cursor.getLong(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS));
        long end = cursor.getLong(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_EVENT_END_TIMESTAMP_MS));

        String media_cluster_list_string = cursor.getString(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_MEDIA_CLUSTER_LIST));
        ArrayList<MediaCluster> mediaClusterList = new ArrayList<>();
        // An empty stored list skips the cluster lookup entirely and leaves the event with a null
        // cluster list rather than an empty one.
        if (!media_cluster_list_string.equals("")) {
            MediaClusteringDataSource mediaClusteringDataSource = new MediaClusteringDataSource(applicationContext);
            mediaClusteringDataSource.open();
            ArrayList<Long> start_timestamp_list = new ArrayList<>();
            // String.split drops trailing empty strings, so the trailing comma written by the save
            // paths does not produce an empty token; "1000,2500," yields ["1000", "2500"]. Any
            // other non-numeric token makes parseLong throw, which the calling loader catches.
            String[] start_timestamps = media_cluster_list_string.split(",");
            for (String timestamp : start_timestamps) {
                start_timestamp_list.add(Long.parseLong(timestamp));
            }

            for (Long start_timestamp : start_timestamp_list) {
                // Clusters are added in the stored order, one lookup per timestamp, and whatever
                // the lookup returns is added as is.
                mediaClusterList.add(mediaClusteringDataSource.loadClusterItemAtTimestamp(start_timestamp));
            }
            mediaClusteringDataSource.close();
        } else {
            mediaClusterList = null;
        }

        // Any non-zero stored value counts as true, so both 1 and a stored boolean true read back
        // as created.
        boolean vsCreated = cursor.getInt(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_CREATED)) != 0;
        long vsCreationDate = cursor.getLong(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_DATE));
        String vsStyle = cursor.getString(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_STYLE));
        int rating = cursor.getInt(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_RATING));

        int retryCount = cursor.getInt(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_RETRY_COUNT));

        String vsCreationProgress = cursor.getString(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_PROGRESS));
        String vsCreationJobFilePath = cursor.getString(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_JOB_FILE_PATH));
        boolean vsCreationFailed = cursor.getInt(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_CREATION_FAILED)) != 0;
        String vsOutputFilePath = cursor.getString(cursor.getColumnIndex(MediaEventsSQLiteHelper.COLUMN_VS_OUTPUT_FILE_PATH));
        Log.d(TAG, "getDBItemFromCursor: " + vsCreated);
        mediaEvent = new MediaEvent();
        mediaEvent.setEventType(type);
        mediaEvent.setEventStartTimeMs(start);
        mediaEvent.setEventEndTimeMs(end);
        mediaEvent.setMediaClusterList(mediaClusterList);
        mediaEvent.setVsCreated(vsCreated);
        mediaEvent.setVsCreationDate(vsCreationDate);
        mediaEvent.setVsStyle(vsStyle);
        mediaEvent.setVsRating(rating);
        mediaEvent.setVsCreationRetryCount(retryCount);
        mediaEvent.setVsCreationProgress(vsCreationProgress);
        mediaEvent.setVsCreationJobFilePath(vsCreationJobFilePath);
        mediaEvent.setVsCreationFailed(vsCreationFailed);
        mediaEvent.setVsOutputFilePath(vsOutputFilePath);

        return mediaEvent;
    }

    /**
     * Deletes rows matching start time, end time and type together, so a row whose end time
     * changed since the event was loaded is not removed. Failures are logged, not thrown.
     */
    public void deleteEvent(MediaEvent eventItem) {
        try {
            applicationContext.getContentResolver().delete(
                    MediaEventsDataProvider.URI.getContentUri(applicationContext),
                    MediaEventsSQLiteHelper.COLUMN_EVENT_START_TIMESTAMP_MS + "=? AND " + MediaEventsSQLiteHelper.COLUMN_EVENT_END_TIMESTAMP_MS + "=? AND " + MediaEventsSQLiteHelper.COLUMN_EVENT_TYPE + "=?",
                    new String[]{
                            Long.toString(eventItem.getEventStartTimeMs()),
                            Long.toString(eventItem.getEventEndTimeMs()),
                            eventItem.getEventType()
                    }
            );
        } catch (Exception e) {
            Log.e(TAG, "deleteEvent: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row by passing no selection, then notifies observers; exceptions are not
     * caught here.
     */
    public void clearAllEvents() {
        applicationContext.getContentResolver().delete(MediaEventsDataProvider.URI.getContentUri(applicationContext), null, null);
        applicationContext.getContentResolver().notifyChange(MediaEventsDataProvider.URI.getContentUri(applicationContext), null);
    }

}
