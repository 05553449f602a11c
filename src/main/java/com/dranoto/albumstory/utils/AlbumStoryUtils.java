/*
 * Static helpers for album-story generation. They name output video files in an app folder, read
 * media events from a content provider into event objects, and record finished videos in the media
 * database, including cluster data reloaded from JSON sidecar files. They also zip the output
 * folder behind a progress dialog, pick cover photos and replacement suggestions, and render
 * layout pages to JPEG files. Location text comes from the Wikipedia page-summary API and map
 * images from the Google static map service, each fetched on a new thread and handed to a
 * listener. State shared across calls is a lock-guarded date formatter and two preference keys
 * that remember the latest story or collage.
 */
package com.dranoto.albumstory.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.io.ByteStreams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.albumstory.Config;
import com.dranoto.albumstory.StoryLocationInfo;
import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.common.sp.SharedPreferences;
import com.dranoto.common.zip.ZipUtil;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.db.MediaClusteringDataSource;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.db.MediaEventsDataProvider;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.ixritra.LayoutEngineV3;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All members are static. Results travel through the nested OutputFile and AlbumDetail holders and
 * through three single-method listener interfaces that the asynchronous methods call back on their
 * own worker threads.
 */
public class AlbumStoryUtils {

    /**
     * onVideoOutput writes this value into a media row's created_by column, and both
     * getAutoAlbumStoryOutputList queries select on it, so it is what marks a row as album-story
     * output.
     */
    public static final String ALBUM_ENGINE = "AlbumEngine";
    public static final int ALBUM_STORY_MINIMUM_PHOTOS = 20;
    public static final String KEY_ALBUMSTORY_AUTO_OUTPUT_PATH = "com.dranoto.albumstory.auto.output.path";
    public static final String VALUE_AUTO_UPDATE_STATUS_CREATED = "created";
    public static final String KEY_VIDEOSTORY_AUTO_UPDATE_STATUS = "com.dranoto.videostory.auto.update.status";
    public static final String VALUE_AUTO_UPDATE_STATUS_VALIDATED = "validated";
    /**
     * Subfolder under the app's external files directory. getOutputFile resolves it, the two
     * file-name builders write into it, and the archive methods zip it.
     */
    public static final String AUTO_ALBUM_STORY_FOLDER = "albumstory";

    /**
     * The three slots are the creation time, the event style and the event end time, with both
     * times rendered by formatTimestamp.
     */
    public static final String FORMAT_AUTO_VIDEO_STORY_FILE_NAME = "ASAuto-%s-%s(%s).mp4";
    public static final String FORMAT_MANUAL_VIDEO_STORY_FILE_NAME = "ASManual-%s.mp4";
    /**
     * The slot takes a formatTimestamp value, and the archive is written to the app's internal
     * files directory rather than the external output folder.
     */
    public static final String ALBUM_STORY_ZIP = "AlbumStory_%s.zip";

    /**
     * onVideoOutput and loadMediaClusterFromFile keep one cluster per entry here, keyed by the
     * config id, and visit the entries in this order.
     */
    public static final Config[] SUPPORTED_CONFIG_LIST = { Config.CONFIG_SMALL_VALUE, Config.CONFIG_SMALL_REVENUE, Config.CONFIG_SMALL_QUALITY };

    /**
     * Size of the single page bitmap that saveLayouts draws every layout onto, so each saved JPEG
     * is 720 by 360 pixels.
     */
    public static final int WIDTH = 720;
    public static final int HEIGHT = 360;
    private static final String TAG = AlbumStoryUtils.class.getSimpleName();

    /**
     * Millisecond resolution keeps the generated names distinct unless two calls land in the same
     * millisecond. The default locale is read once, when the class loads.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault());

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe. Every use of the shared
     * instance therefore goes through this lock, because the zip and layout worker threads can
     * format at the same time as the caller.
     */
    private static String formatTimestamp(Date date) {
        synchronized (SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS) {
            return SIMPLE_DATE_FORMAT_YYYY_MM_DD_HH_MM_SS.format(date);
        }
    }

    public static List<String> getSourceMediaListForVideoStoryOutputFile(final Context context, final String videoStoryOutputFile) {
        return MediaDescriptorDatabase.Medias.querySourceMediaListForVideoStoryOutputFile(context, videoStoryOutputFile);
    }

    /**
     * Returns null when the path has no media row. Otherwise it returns whatever theme path the
     * row holds, which may itself be null.
     */
    public static String getThemePathForVideoStoryOutputFile(final Context context, final String videoStoryOutputFile) {
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, videoStoryOutputFile);
        if (media != null) {
            return media.getVideoStoryThemePath();
        }
        return null;
    }

    /**
     * getExternalFilesDir can return null when shared storage is unavailable. The File constructor
     * then treats the null parent as absent and yields the relative path albumstory.
     */
    public static File getOutputFile(Context context) {

        Log.d(TAG, "getOutputFile: " + context.getExternalFilesDir(null));
        return new File(context.getExternalFilesDir(null), AUTO_ALBUM_STORY_FOLDER);
    }

    /**
     * Builds a unique path for an automatically made story video but does not create the file. The
     * caller writes to the path and can then call onFileCreated, which does nothing for this
     * variant.
     */
    public static OutputFile getNextAutoVideoStoryOutputFilePath(Context context, String eventStyle, long eventEndTimeStampMs) {

        File albumStoryOutputFolder = getOutputFile(context);

        // mkdirs returns false when the folder already exists, and that result is ignored, so
        // repeated calls are harmless.
        albumStoryOutputFolder.mkdirs();

        // An empty .nomedia file tells Android's media scanner to skip the folder, so generated
        // videos are kept out of gallery indexes.
        File nomediaFile = new File(albumStoryOutputFolder, ".nomedia");

        if (!nomediaFile.exists()) {
            try {
                boolean newFile = nomediaFile.createNewFile();
                Log.d(TAG, "getNextAutoVideoStoryOutputFilePath: " + newFile);
            } catch (IOException e) {
                // A failure to create the marker is only logged, and the path is still returned.
                e.printStackTrace();
            }

        }

        long currentTimeMillis = System.currentTimeMillis();

        // With style travel the name becomes ASAuto-<now>-travel(<end>).mp4, where each stamp
        // follows yyyyMMdd_HHmmss_SSS.
        String outputFileName = String.format(FORMAT_AUTO_VIDEO_STORY_FILE_NAME, formatTimestamp(new Date(currentTimeMillis)), eventStyle, formatTimestamp(new Date
                (eventEndTimeStampMs)));
        File outputFile = new File(albumStoryOutputFolder, outputFileName);
        String filePath = outputFile.getAbsolutePath();

        return new OutputFile(filePath) {
            @Override
            public void onFileCreated(Context context) {

            }
        };
    }

    /**
     * Same folder and .nomedia handling as the automatic variant. Its name carries only the
     * creation time, so uniqueness rests on the millisecond stamp alone.
     */
    public static OutputFile getNextManualVideoStoryOutputFilePath(Context context) {

        File albumStoryOutputFolder = getOutputFile(context);

        albumStoryOutputFolder.mkdirs();

        File nomediaFile = new File(albumStoryOutputFolder, ".nomedia");

        if (!nomediaFile.exists()) {
            try {
                boolean newFile = nomediaFile.createNewFile();
                Log.d(TAG, "getNextManualVideoStoryOutputFilePath: " + newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String outputFileName = String.format(FORMAT_MANUAL_VIDEO_STORY_FILE_NAME, formatTimestamp(new Date(System
                .currentTimeMillis())));
        File outputFile = new File(albumStoryOutputFolder, outputFileName);
        return new OutputFile(outputFile.getAbsolutePath()) {
            @Override
            public void onFileCreated(Context context) {

            }
        };
    }

    /**
     * Mutable path holder. Each subclass supplies onFileCreated, and setFilePath returns this so
     * calls can be chained.
     */
    public static abstract class OutputFile {
        private String filePath;

        public OutputFile(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }

        public OutputFile setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public abstract void onFileCreated(Context context);
    }

    /**
     * findAllEvents runs one query per type in this order and concatenates the results in the same
     * order. Types not listed here are never loaded.
     */
    private static final String[] EVENT_FINDER_LIST = {
            "MANUAL",
            "Test Event",
            "event_type_basic"
    };

    /**
     * Loads all events of the types in EVENT_FINDER_LIST, grouped in that list's order, newest
     * start first within each type. Before querying, it registers a one-shot observer on the
     * events URI: the first change notification runs the runnable and unregisters the observer.
     * Any exception ends the scan and returns null instead of a partial list. In that case the
     * observer is unregistered.
     */
    public static List<MediaEvent> findAllEvents(final Context context, final Runnable runnable, Handler handler) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("events_db");
        List<MediaEvent> eventList = new ArrayList<>();
        Uri uri = MediaEventsDataProvider.URI.getContentUri(context);
        Log.d(TAG, "findAllEvents: " + uri);
        // Because a handler is passed, onChange callbacks run on that handler's thread. With a
        // null handler they run on a binder thread instead.
        final ContentObserver observer = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            // Only logs. The runnable and the unregister live in the two-argument overload, whose
            // super call forwards here.
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.d(TAG, "onChange: change detected");
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                Log.d(TAG, "onChange2: change detected");
                if (runnable != null) {
                    runnable.run();
                }
                // Unregistering on the first delivery means later changes no longer run the
                // runnable, which gives the one-shot behaviour.
                context.getContentResolver().unregisterContentObserver(this);
            }
        };
        // Registered before the loop so that changes made while the queries run still trigger it.
        // notifyForDescendants true also catches changes to child URIs of the events URI.
        context.getContentResolver().registerContentObserver(uri, true, observer);
        for (String type : EVENT_FINDER_LIST) {
            Cursor cursor = null;
            try {
                Log.d(TAG, "findAllEvents: retrieving eventArray before cursor : " + eventList);
                // The type is bound as a selection argument rather than pasted into the clause,
                // and rows come back newest start first within the type.
                cursor = context.getContentResolver().query(
                        MediaEventsDataProvider.URI.getContentUri(context),
                        MediaEventsDataSource.allColumns,
                        "eventType=?",
                        new String[]{type},
                        "eventStartTimestampMs DESC"
                );
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        Log.i(TAG, "::loadEventsOfType::cursorCount::" + cursor.getCount());
                        // A count above zero guarantees moveToFirst lands on a row, so the
                        // do-while loop reads at least one row.
                        cursor.moveToFirst();
                        do {
                            // An exception thrown here, for example a malformed cluster id, jumps
                            // to the catch below and discards everything gathered for earlier
                            // types as well.
                            MediaEvent item = getDBItemFromCursor(cursor, context);
                            eventList.add(item);
                            Log.d(TAG, "findAllEvents: retrieving eventArray : " + eventList);
                        } while (cursor.moveToNext());
                    }
                }
                if (cursor != null) {
                    Log.d(TAG, "findAllEvents: cursor not null");
                    cursor.close();
                } else {
                    Log.d(TAG, "findAllEvents: cursor is null");
                }
            } catch (Exception e) {
                Log.e(TAG, "::loadEventsOfType::" + e.getMessage());
                e.printStackTrace();
                // The cursor can still be open when a row fails mid-read, so it is closed here
                // before returning.
                if (cursor != null) {
                    cursor.close();
                }
                context.getContentResolver().unregisterContentObserver(observer);
                return null;
            }
        }
        return eventList;
    }

    /**
     * Maps the current row to a MediaEvent. Most columns are copied directly, but
     * media_cluster_list holds comma-separated cluster ids that are each loaded through a
     * separately opened cluster data source.
     */
    private static MediaEvent getDBItemFromCursor(final Cursor cursor, Context context) {
        String eventType = cursor.getString(cursor.getColumnIndex("eventType"));
        long startTime = cursor.getLong(cursor.getColumnIndex("eventStartTimestampMs"));
        long endTime = cursor.getLong(cursor.getColumnIndex("eventEndTimestampMs"));
        String clusterString = cursor.getString(cursor.getColumnIndex("media_cluster_list"));
        ArrayList<MediaCluster> clusterList = new ArrayList<>();

        // For 12,15 the split gives ids 12 and 15, two loads run, and the list holds the two
        // clusters in stored order. An empty string yields a null list rather than an empty one,
        // and ids with spaces make parseLong throw.
        if (!clusterString.equals("")) {

            MediaClusteringDataSource dataSource = new MediaClusteringDataSource(context);
            // The source is opened only for this row and is closed in the finally block even when
            // parsing or loading throws.
            dataSource.open();
            try {
            List<Long> clusterItemIdList = new ArrayList<>();
            String[] clusterIdStrings = clusterString.split(",");
            for (String clusterIdString : clusterIdStrings) {
                clusterItemIdList.add(Long.parseLong(clusterIdString));
            }

            for (Long clusterItemId : clusterItemIdList) {
                MediaCluster item = dataSource.loadClusterItemAtTimestamp(clusterItemId);
                clusterList.add(item);
            }
            } finally {
                dataSource.close();
            }
        } else {
            clusterList = null;
        }

        // Flags are stored as integers, and any non-zero value counts as true.
        boolean isVSCreated = cursor.getInt(cursor.getColumnIndex("vs_created")) != 0;

        long vsCreationTimeStamp = cursor.getLong(cursor.getColumnIndex("vs_creation_date"));
        String vsStyle = cursor.getString(cursor.getColumnIndex("vs_style"));
        cursor.getInt(cursor.getColumnIndex("vs_rating"));
        int vsCreationRetryCount = cursor.getInt(cursor.getColumnIndex("vs_creation_retry_count"));
        String vsCreationProgress = cursor.getString(cursor.getColumnIndex("vs_creation_progress"));
        String vsCreationJobPath = cursor.getString(cursor.getColumnIndex("vs_creation_job_file_path"));
        boolean vsCreationFailed = cursor.getInt(cursor.getColumnIndex("vs_creation_failed")) != 0;
        String vsOutputFilePath = cursor.getString(cursor.getColumnIndex("vs_output_file_path"));

        MediaEvent item = new MediaEvent();
        item.setEventType(eventType);
        item.setEventStartTimeMs(startTime);
        item.setEventEndTimeMs(endTime);
        item.setMediaClusterList(clusterList);

        item.setVsCreated(isVSCreated);
        item.setVsCreationDate(vsCreationTimeStamp);
        item.setVsStyle(vsStyle);
        item.setVsCreationRetryCount(vsCreationRetryCount);
        item.setVsCreationProgress(vsCreationProgress);
        item.setVsCreationJobFilePath(vsCreationJobPath);
        item.setVsCreationFailed(vsCreationFailed);
        item.setVsOutputFilePath(vsOutputFilePath);
        return item;
    }

    /**
     * The retry count is raised on the caller's object before the write, so each call records one
     * more attempt and the caller sees the new count.
     */
    public static void updateEventDatabase(final Context context, final MediaEvent mediaEvent) {
        mediaEvent.setVsCreationRetryCount(mediaEvent.getVsCreationRetryCount() + 1);
        MediaEventsDataSource dataSource = new MediaEventsDataSource(context);
        dataSource.updateVSCreationStatusForEvent(mediaEvent);
    }

    /**
     * Sends an implicit broadcast with this action, carrying the path under
     * KEY_ALBUMSTORY_AUTO_OUTPUT_PATH. Any receiver registered for the action gets it.
     */
    public static void sendAlbumStoryBroadcast(final Context context, String outputFilePath) {
        Log.i(TAG, "sendAlbumStoryBroadcast: outputFilePath: " + outputFilePath);
        Intent intent = new Intent("com.dranoto.albumstory.auto.output.BROADCAST");
        intent.putExtra(KEY_ALBUMSTORY_AUTO_OUTPUT_PATH, outputFilePath);
        context.sendBroadcast(intent);
    }


    /**
     * Eagerly reads every album-engine row into Media objects and closes the cursor. A null cursor
     * gives an empty list.
     */
    private static List<MediaDescriptorDatabase.Media> getAutoAlbumStoryOutputList(final Context context) {

        List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<>();

        Cursor cursor = context.getContentResolver().query(MediaDescriptorDatabase.Medias.URI.getContentUri(context), null, "created_by = ?",
                new String[]{ALBUM_ENGINE}, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {

                    MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromCursor(cursor);

                    mediaList.add(media);

                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return mediaList;
    }

    /**
     * Returns a live cursor over rows created by ALBUM_ENGINE, and registers on it an observer that
     * runs the runnable on every change under the media URI until the cursor is closed. new
     * Handler() binds to the calling thread's Looper, so this has to be called on a thread that
     * has one, and the runnable runs there.
     */
    public static MediaDescriptorDatabase.Media.MediaCursor getAutoAlbumStoryOutputList(final Context context, final Runnable runnable) {
        Cursor cursor = context.getContentResolver().query(MediaDescriptorDatabase.Medias.URI.getContentUri(context), null, "created_by = ?",
                new String[]{ALBUM_ENGINE}, null);
        // A cursor only receives change notifications for the URI set here, so the observer
        // registered below depends on this call to fire.
        cursor.setNotificationUri(context.getContentResolver(), MediaDescriptorDatabase.Medias.URI.getContentUri(context));
        cursor.registerContentObserver(new ContentObserver(
                new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                // Only calls super. The runnable runs from the two-argument overload below.
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
        // The caller owns the wrapped cursor and must close it to release it and stop the
        // observer.
        return new MediaDescriptorDatabase.Media.MediaCursor(cursor);
    }

    /**
     * Records a finished video in the media database. It creates a row from the file, marks it
     * with ALBUM_ENGINE, picks a thumbnail, then stores the base cluster and a per-config cluster
     * map. Each stage is written with its own insertOrUpdate, and every Throwable is logged and
     * swallowed.
     */
    public static void onVideoOutput(String outputFile, Context mContext, com.dranoto.ee.MediaEvent _mediaEvent) {
        // The BASE cluster drives the thumbnail and the stored cluster. Clusters for the other
        // configs only fill the map further down.
        com.dranoto.ee.MediaCluster mediaCluster = _mediaEvent.getSingleMediaCluster(Config.BASE);
        Log.i(TAG, "::onVideoOutput: ++");
        try {
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Media.createFromFile(outputFile, MediaDescriptorDatabase.MediaType.VIDEO);
            Log.i(TAG, "::onVideoOutput: >> createFromFile, outputFile: " + outputFile);
            try {
                media.setCreatedBy(ALBUM_ENGINE);
                if (mediaCluster != null) {
                    if (mediaCluster.getMediaList() != null) {
                        if (!mediaCluster.getMediaList().isEmpty()) {
                            // The thumbnail starts as the cluster's first media and then becomes
                            // the first director item's first media when that exists. The loop
                            // below may replace it again.
                            String filePath = mediaCluster.getMediaList().get(0).getFilePath();
                            if (mediaCluster.getDirectorItems() != null && !mediaCluster.getDirectorItems().isEmpty()) {
                                if (mediaCluster.getDirectorItems().get(0).getFirstMedia() != null) {
                                    filePath = mediaCluster.getDirectorItems().get(0).getFirstMedia().getFilePath();
                                }
                                // prefer the first landscape photo that shows a face
                                for (DirectorItem item : mediaCluster.getDirectorItems()) {
                                    MediaDescriptorDatabase.Media mediaS = item.getFirstMedia();
                                    if (mediaS != null) {
                                        List<MediaDescriptorDatabase.Media.Face> faceRegionList = mediaS.getFaceList();
                                        if (faceRegionList != null && !faceRegionList.isEmpty()) {
                                            // A portrait photo with faces sets the path but
                                            // scanning goes on, so a later one replaces it, while
                                            // a landscape one stops the loop. For items of
                                            // portrait-with-face A, portrait-with-face B and
                                            // landscape C with no faces, the result is B.
                                            filePath = mediaS.getFilePath();
                                            if (!mediaS.isPortrait()) {
                                                break;
                                            }
                                        } else {
                                            // Salient face regions are checked only for items
                                            // whose face list is null or empty, with the same
                                            // portrait and landscape rule.
                                            List<MediaDescriptorDatabase.Media.Rect> salientRectList = mediaS.getSalientFaceRegionList();
                                            if (salientRectList != null && !salientRectList.isEmpty()) {
                                                filePath = mediaS.getFilePath();
                                                if (!mediaS.isPortrait()) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            media.setThumbImage(filePath);
                        }
                    }
                }
                // First write. Keeping it in its own try means a failure in the cluster writes
                // below does not undo the thumbnail row.
                MediaDescriptorDatabase.Medias.insertOrUpdate(mContext, media);
            } catch (Throwable t) {
                t.printStackTrace();
            }

            try {
                // With a null base cluster this line throws, and the catch below skips both later
                // writes. The array built here is used only for logging.
                Log.i(TAG, "::onVideoOutput: >> createFromFile, mediaCluster.getMediaList().size(): " + mediaCluster.getMediaList().size());
                String[] sourceMediaList = new String[mediaCluster.getMediaList().size()];
                for (int i = 0; i < sourceMediaList.length; i++) {
                    sourceMediaList[i] = mediaCluster.getMediaList().get(i).getFilePath();
                    Log.i(TAG, "::onVideoOutput: >> createFromFile, sourceMediaList[i]: " + sourceMediaList[i]);
                }
                Log.i(TAG, "::onVideoOutput: >> createFromFile, sourceMediaList.length: " + sourceMediaList.length);
                media.setVideoStoryMediaCluster(mediaCluster);
                // Second write stores the base cluster, and the third write after the loop adds
                // the per-config map.
                MediaDescriptorDatabase.Medias.insertOrUpdate(mContext, media);

                // The map is rebuilt from scratch on every call, with one entry per
                // SUPPORTED_CONFIG_LIST config keyed by config.getId().
                media.setVideoStoryMediaClusterMap(new HashMap<>());
                for(Config config : SUPPORTED_CONFIG_LIST) {
                    media.getVideoStoryMediaClusterMap().put(config.getId(), _mediaEvent.getSingleMediaCluster(config));
                }

                MediaDescriptorDatabase.Medias.insertOrUpdate(mContext, media);

                Log.i(TAG, "::onVideoOutput: sourceMediaList.length: " + sourceMediaList.length);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Log.i(TAG, "::onVideoOutput: --");
    }

    /**
     * Lazily fills a media item's clusters from JSON sidecar files beside the video. The two steps
     * are independent: the base cluster is read only when it is unset, and the map only when it is
     * null, so loaded values are never replaced.
     */
    public static void loadMediaClusterFromFile(MediaDescriptorDatabase.Media media) {

        if (media != null) {

            if (media.getFilePath() != null) {

                if (media.getVideoStoryMediaCluster() == null) {

                    try {

                        // For /x/v.mp4 the base cluster is read from /x/v.mp4.txt. A missing file
                        // leaves the cluster null without error.
                        File file = new File(media.getFilePath() + ".txt");

                        if (file.exists()) {
                            FileInputStream fis = new FileInputStream(file);
                            // The buffer is sized from available(), which for a local file stream
                            // is the remaining file length, and the text is parsed as a single
                            // JSON object.
                            byte[] data = new byte[fis.available()];
                            fis.read(data);
                            fis.close();

                            com.dranoto.ee.MediaCluster mediaCluster = (com.dranoto.ee.MediaCluster) JsonUtils.createObject(com.dranoto.ee.MediaCluster.class,
                                    new JSONObject(new String(data)));
                            media.setVideoStoryMediaCluster(mediaCluster);
                        }

                    } catch (Throwable t) {

                        t.printStackTrace();
                    }
                }
            }
        }

        // Runs even when the first step loaded nothing. Each config reads <path><simpleId>.txt in
        // its own try, so a missing or malformed file only leaves that key absent.
        if(media != null && media.getFilePath() != null && media.getVideoStoryMediaClusterMap() == null) {

            media.setVideoStoryMediaClusterMap(new HashMap<>());

            for (Config config : SUPPORTED_CONFIG_LIST) {
                try {
                    File file = new File(media.getFilePath() + config.getSimpleId() + ".txt");

                    if (file.exists()) {
                        FileInputStream fis = new FileInputStream(file);
                        byte[] data = new byte[fis.available()];
                        fis.read(data);
                        fis.close();

                        com.dranoto.ee.MediaCluster mediaCluster = (com.dranoto.ee.MediaCluster) JsonUtils.createObject(com.dranoto.ee.MediaCluster.class,
                                new JSONObject(new String(data)));
                        media.getVideoStoryMediaClusterMap().put(config.getId(), mediaCluster);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public static void archiveOutputFolder(final Context context, final ZipUtil.ZipProgressCallBack callBack) {

        // Runs synchronously on the caller's thread with no filename filter, so the whole output
        // folder is zipped and the callback hears events as ZipUtil reports them.
        ZipUtil.zip(getOutputFile(context), new File(context.getFilesDir(), String.format(ALBUM_STORY_ZIP, formatTimestamp(new Date()))), null, callBack);
    }


    /**
     * Zips the whole output folder on a new HandlerThread and shows a horizontal progress dialog
     * through the main looper. The context must be one that can show a dialog, such as an
     * Activity.
     */
    public static void archiveOutputFolder(final Context context) {
        HandlerThread handlerThread = new HandlerThread("ZIPPING");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        final Handler handlerUi = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final File output = new File(context.getFilesDir(), String.format(ALBUM_STORY_ZIP, formatTimestamp(new
                        Date())));
                ZipUtil.zip(getOutputFile(context), output, null, new ZipUtil.ZipProgressCallBack() {

                    // Shared by the three callbacks. It is created on the main thread and read
                    // from the zip worker in onProgress.
                    private ProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        handlerUi.post(new Runnable() {
                            @Override
                            public void run() {

                                progressDialog = new ProgressDialog(context);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setTitle("Create Archive");
                                progressDialog.setMessage("Exporting : " + output.getAbsolutePath() + " ...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        });
                    }

                    @Override
                    public void onProgress(final float progress) {
                        // The dialog is created by a posted runnable, so progress reported before
                        // it exists is dropped. Ticks that round to the value the dialog already
                        // shows, such as 41.6 after 42, post nothing.
                        if (progressDialog != null && progressDialog.getProgress() != Math.round(progress)) {
                            handlerUi.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setProgress(Math.round(progress));
                                }
                            });
                        }
                    }

                    @Override
                    public void onComplete(String output) {
                        handlerUi.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        });
                    }
                });
                // zip runs to completion on this thread before quit stops the worker looper, so
                // the thread lives only for one archive.
                handlerThread.quit();
            }
        });

    }

    /**
     * Like the no-callback variant, but storyId is treated as a path and only its last name
     * segment is used to filter the folder. The caller's callback is forwarded after each dialog
     * update.
     */
    public static void archiveOutputFolder(final Context context, String storyId, final ZipUtil.ZipProgressCallBack callBack) {
        final File file = new File(storyId);
        HandlerThread handlerThread = new HandlerThread("ZIPPING");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        final Handler handlerUi = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final File output = new File(context.getFilesDir(), String.format(ALBUM_STORY_ZIP, formatTimestamp(new
                        Date())));
                ZipUtil.zip(getOutputFile(context), output, new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // For storyId /data/x/story42 the archive holds files whose names contain
                        // story42, plus every .txt and .csv file in the folder, such as cluster
                        // sidecars.
                        return name.contains(file.getName()) || name.endsWith(".txt") || name.endsWith(".csv");
                    }
                }, new ZipUtil.ZipProgressCallBack() {

                    private ProgressDialog progressDialog;

                    @Override
                    public void onStart() {
                        handlerUi.post(new Runnable() {
                            @Override
                            public void run() {

                                progressDialog = new ProgressDialog(context);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setTitle("Create Archive");
                                progressDialog.setMessage("Exporting : " + output.getAbsolutePath() + " ...");
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                            }
                        });
                        // The caller's callback runs immediately on the zip worker thread, while
                        // dialog changes are posted to the main thread, so the two are not ordered
                        // against each other.
                        if (callBack != null) {
                            callBack.onStart();
                        }
                    }

                    @Override
                    public void onProgress(final float progress) {
                        if (progressDialog != null && progressDialog.getProgress() != Math.round(progress)) {
                            handlerUi.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setProgress(Math.round(progress));
                                }
                            });
                        }
                        if (callBack != null) {
                            callBack.onProgress(progress);
                        }
                    }

                    @Override
                    public void onComplete(String output) {
                        handlerUi.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                        });
                        if (callBack != null) {
                            callBack.onComplete(output);
                        }
                    }
                });
                handlerThread.quit();
            }
        });

    }

    /**
     * Flattens the paths of all the event's clusters in cluster order and ranks them with the list
     * overload.
     */
    public static List<String> getCoverPhotoList(Context context, MediaEvent event) {

        List<String> mediaList = new ArrayList<>();

        for (MediaCluster mediaCluster : event.getMediaClusterList()) {
            mediaList.addAll(mediaCluster.getMediaFilePathsList());
        }
        return getCoverPhotoList(context, mediaList);
    }

    /**
     * Scans the paths once and keeps up to three candidates by category, sorts them by quality,
     * then appends the first input path. Paths with no media row take part only as that first
     * path.
     */
    public static List<String> getCoverPhotoList(Context context, List<String> mediaList) {

        MediaDescriptorDatabase.Media bestQualityPhoto = null;
        MediaDescriptorDatabase.Media bestQualityPhotoWithFace = null;

        MediaDescriptorDatabase.Media bestSinglePersonPhoto = null;
        String firstMedia = null;

        for (String mediaPath : mediaList) {
            if (firstMedia == null) {
                firstMedia = mediaPath;
            }

            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, mediaPath);
            if (media != null) {

                // No salient faces: this keeps the highest quality, and the strict comparison
                // keeps the earliest photo on a tie.
                if (media.getSalientFaceRegionList() == null || media.getSalientFaceRegionList().isEmpty()) {
                    if (bestQualityPhoto == null || media.getQuality() > bestQualityPhoto.getQuality()) {
                        bestQualityPhoto = media;
                    }
                }

                if (media.getSalientFaceRegionList() != null && !media.getSalientFaceRegionList().isEmpty()) {
                    // With faces: a photo replaces the current pick only if both its quality and
                    // its face count are at least as high, so a later exact tie wins. Current
                    // quality 0.8 with 2 faces is not replaced by quality 0.9 with 1 face.
                    if (bestQualityPhotoWithFace == null || (media.getQuality() >= bestQualityPhotoWithFace.getQuality() && media.getSalientFaceRegionList()
                            .size() >= bestQualityPhotoWithFace.getSalientFaceRegionList().size())) {
                        bestQualityPhotoWithFace = media;
                    }
                }

                // Exactly one salient face: a photo replaces the current pick when both its
                // quality and the face region's area are at least as large.
                if (media.getSalientFaceRegionList() != null && media.getSalientFaceRegionList().size() == 1) {
                    if (bestSinglePersonPhoto == null || (media.getQuality() >= bestSinglePersonPhoto
                            .getQuality() && media.getSalientFaceRegionList().get(0).area() >= bestSinglePersonPhoto
                            .getSalientFaceRegionList().get(0).area())) {
                        bestSinglePersonPhoto = media;
                    }
                }
            }
        }

        List<MediaDescriptorDatabase.Media> mResultList = new ArrayList<>();

        if (bestQualityPhoto != null) {
            mResultList.add(bestQualityPhoto);
        }

        if (bestQualityPhotoWithFace != null) {
            mResultList.add(bestQualityPhotoWithFace);
        }

        if (bestSinglePersonPhoto != null) {
            mResultList.add(bestSinglePersonPhoto);
        }

        List<String> mFinalResultList = new ArrayList<>();

        // Sorts by descending quality. The sort is stable, so on equal quality the categories keep
        // the order no-face, face, single-person. The same photo can win both face categories, so
        // a path may appear twice.
        Collections.sort(mResultList, new Comparator<MediaDescriptorDatabase.Media>() {
            @Override
            public int compare(MediaDescriptorDatabase.Media lhs, MediaDescriptorDatabase.Media rhs) {
                if (lhs.getQuality() == rhs.getQuality()) {
                    return 0;
                } else if (lhs.getQuality() > rhs.getQuality()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        for (MediaDescriptorDatabase.Media media : mResultList) {
            mFinalResultList.add(media.getFilePath());
        }

        // The first input path is appended after the ranked picks, so any input with a non-null
        // first path yields a non-empty list. An empty input gives an empty list.
        if (firstMedia != null) {
            mFinalResultList.add(firstMedia);
        }

        return mFinalResultList;
    }

    public static String getAlbumTitle(Context context, MediaEvent mediaEvent) {
        // The title comes from the first cluster's average coordinates, together with the event
        // type.
        MediaCluster mediaCluster = mediaEvent.getMediaClusterList().get(0);
        return getAlbumTitle(context, mediaCluster.getAverageLatitude(), mediaCluster.getAverageLongitude(), mediaEvent.getEventType());
    }

    /**
     * getFromLocation blocks while it looks the place up, so callers should stay off the main
     * thread. It returns an empty string when no address is found or an IOException occurs.
     */
    private static String getAlbumTitle(Context context, double latitude, double longitude, String eventType) {
        StringBuilder stringBuilder = new StringBuilder();
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(context, Locale.getDefault());
        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address a = addresses.get(0);
                Log.i(TAG, "getAlbumTitle: eventType: " + eventType);
                if (eventType != null && eventType.equals("event_type_location")) {
                    // Location events prefer a locality longer than one character. Otherwise, and
                    // for every other event type, the country name is used.
                    if (a != null && a.getLocality() != null && a.getLocality().length() > 1) {
                        Log.i(TAG, "getAlbumTitle: LOCATION EVENT - a.getLocality(): " + a.getLocality());
                        stringBuilder.append(a.getLocality());
                    } else {
                        Log.i(TAG, "getAlbumTitle: LOCATION EVENT - a.getCountryName(): " + a.getCountryName());
                        stringBuilder.append(a.getCountryName());
                    }
                } else {
                    Log.i(TAG, "getAlbumTitle: a.getCountryName(): " + a.getCountryName());
                    stringBuilder.append(a.getCountryName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getAlbumTitle: stringBuilder.toString(): " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Prefers the media event stored under the story id. When none exists it falls back to the
     * story's own media rows for the cover, title, date and count.
     */
    public static AlbumDetail getAlbumDetail(Context context, StoryMediaDescriptorDatabase.Story story) {
        MediaEventsDataSource dataSource = new MediaEventsDataSource(context);
        MediaEvent mediaEvent = dataSource.loadEvent(story.getStoryId());

        AlbumDetail albumDetail = new AlbumDetail();

        if (mediaEvent != null) {
            // Element 0 is the top-ranked cover: the highest-quality candidate, or the first path
            // when no candidate qualifies.
            albumDetail.setCoverPhotoPath(getCoverPhotoList(context, mediaEvent).get(0));
            albumDetail.setTitle(getAlbumTitle(context, mediaEvent));
            albumDetail.setSubTitle(DateFormat.format("dd MMM yyyy", new Date(mediaEvent.getEventStartTimeMs())).toString());
            int numberOfPhotos = 0;
            for (MediaCluster item : mediaEvent.getMediaClusterList()) {
                // Counts paths cluster by cluster, so a path present in two clusters counts twice.
                numberOfPhotos += item.getMediaFilePathsList().size();
            }
            albumDetail.setNumberOfPhotos(numberOfPhotos);
        } else {
            List<StoryMediaDescriptorDatabase.Media> mediaList = StoryMediaDescriptorDatabase.Medias.queryAll(context, story.getStoryId());
            if (mediaList != null && !mediaList.isEmpty()) {
                List<String> orderMediaList = new ArrayList<>();
                for (StoryMediaDescriptorDatabase.Media media : mediaList) {
                    orderMediaList.add(media.getMedia().getFilePath());
                }

                // Paths are ranked in the order queryAll returns the story's media.
                albumDetail.setCoverPhotoPath(getCoverPhotoList(context, orderMediaList).get(0));

                MediaDescriptorDatabase.Media media = mediaList.get(0).getMedia();
                // The title uses the first story media's coordinates, converted to float, and the
                // story's own event type.
                albumDetail.setTitle(getAlbumTitle(context, media.getLatitude().floatValue(), media.getLongitude().floatValue(), story.getEventType()));

                Long dateTime = media.getDateTime();
                // A timestamp of zero or less gives an empty subtitle rather than a date near the
                // epoch.
                if (dateTime > 0) {
                    albumDetail.setSubTitle(DateFormat.format("dd MMM yyyy", new Date(dateTime)).toString());
                } else {
                    albumDetail.setSubTitle("");
                }
                // When the story has no media rows, the detail keeps its defaults: null strings
                // and zero photos.
                albumDetail.setNumberOfPhotos(mediaList.size());
            }
        }
        return albumDetail;
    }

    /**
     * Plain result holder for getAlbumDetail. Its setters return this so they can be chained.
     */
    public static class AlbumDetail {
        private String title;

        private String subTitle;

        private String coverPhotoPath;

        private int numberOfPhotos;

        public String getTitle() {
            return title;
        }

        public AlbumDetail setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public AlbumDetail setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public String getCoverPhotoPath() {
            return coverPhotoPath;
        }

        public AlbumDetail setCoverPhotoPath(String coverPhotoPath) {
            this.coverPhotoPath = coverPhotoPath;
            return this;
        }

        public int getNumberOfPhotos() {
            return numberOfPhotos;
        }

        public AlbumDetail setNumberOfPhotos(int numberOfPhotos) {
            this.numberOfPhotos = numberOfPhotos;
            return this;
        }
    }

    /**
     * Decodes the first media of the director item in two passes, first bounds only and then a
     * downsampled bitmap, and averages every pixel of the result.
     */
    public static int getAverageColor(DirectorItem directorItem) {
        MediaDescriptorDatabase.Media media = directorItem.getMediaList().get(0);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(media.getFilePath(), options);

        // For a width of 4000 this asks for 250, and the decoder rounds down to the power of two
        // 128, giving a bitmap about 31 pixels wide. Widths below 32 decode at full size.
        options.inSampleSize = options.outWidth / 16;
        options.inJustDecodeBounds = false;
        return calculateAverageColor(BitmapFactory.decodeFile(media.getFilePath(), options), 0);
    }

    /**
     * Adds up the red, green and blue values of every step-th pixel in row-major order and divides
     * each total by the sample count. Integer division truncates, so pixels (255,0,0) and
     * (0,0,255) give (127,0,127). Alpha is ignored and the result is opaque.
     */
    public static int calculateAverageColor(Bitmap bitmap, int pixelSpacing) {
        int R = 0;
        int G = 0;
        int B = 0;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        int numberOfPixelSample = 0;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // a spacing below 1 samples every pixel
        int step = Math.max(1, pixelSpacing);
        for (int i = 0; i < pixels.length; i += step) {
            int color = pixels[i];
            R += Color.red(color);
            G += Color.green(color);
            B += Color.blue(color);
            numberOfPixelSample++;
        }
        return Color.rgb(R / numberOfPixelSample, G / numberOfPixelSample, B / numberOfPixelSample);
    }

    /**
     * Suggests replacements for one photo of a story from the story's other photos: those in the
     * same similarity group, then the one closest in time, then the one closest in time that has
     * salient faces. The last two are added only if not already listed.
     */
    public static List<String> getReplaceSuggestionList(Context context, StoryMediaDescriptorDatabase.Story story, String replacedMedia) {
        List<String> suggestionList = new ArrayList<>();

        StoryMediaDescriptorDatabase.Media media = StoryMediaDescriptorDatabase.Medias.query(context, story.getStoryId(), replacedMedia);

        List<StoryMediaDescriptorDatabase.Media> mediaList = StoryMediaDescriptorDatabase.Medias.queryAll(context, story.getStoryId());

        List<StoryMediaDescriptorDatabase.Media> similarGroupList = new ArrayList<>();
        StoryMediaDescriptorDatabase.Media closestPhoto = null;
        StoryMediaDescriptorDatabase.Media closestPersonPhoto = null;

        for (StoryMediaDescriptorDatabase.Media item : mediaList) {

            // The photo being replaced is excluded by comparing file paths.
            if (!item.getMedia().getFilePath().equals(media.getMedia().getFilePath())) {

                // A negative similarity group on the replaced photo means it has no group, so no
                // group matches are collected.
                if (media.getSimilarityGroup() >= 0) {
                    if (item.getSimilarityGroup() == media.getSimilarityGroup()) {
                        similarGroupList.add(item);
                    }

                }

                if (closestPhoto == null) {
                    closestPhoto = item;
                } else if (Math.abs(closestPhoto.getMedia().getDateTime() - media.getMedia().getDateTime()) > Math.abs(item.getMedia().getDateTime() -
                        media.getMedia().getDateTime())) {
                    closestPhoto = item;
                }

                if (item.getMedia().getSalientFaceRegionList() != null && item.getMedia().getSalientFaceRegionList().size() > 0) {
                    if (closestPersonPhoto == null) {
                        closestPersonPhoto = item;
                    } else if (Math.abs(closestPersonPhoto.getMedia().getDateTime() - media.getMedia().getDateTime()) > Math.abs(item.getMedia().getDateTime() -
                            media.getMedia().getDateTime())) {
                        closestPersonPhoto = item;
                    }
                }

            }
        }

        for (StoryMediaDescriptorDatabase.Media item : similarGroupList) {
            suggestionList.add(item.getMedia().getFilePath());
        }

        if (closestPhoto != null) {
            if (!suggestionList.contains(closestPhoto.getMedia().getFilePath()))
                suggestionList.add(closestPhoto.getMedia().getFilePath());
        }

        if (closestPersonPhoto != null) {
            if (!suggestionList.contains(closestPersonPhoto.getMedia().getFilePath()))
                suggestionList.add(closestPersonPhoto.getMedia().getFilePath());
        }

        return suggestionList;
    }

    /**
     * Renders each small-quality page of the story to a JPEG on a new HandlerThread. The callback
     * hears start, per-page progress and completion on that thread.
     */
    public static void saveLayouts(final Context context, final StoryMediaDescriptorDatabase.Story story, final ZipUtil.ZipProgressCallBack callBack) {

        HandlerThread handlerThread = new HandlerThread("LAYOUT");
        handlerThread.start();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (callBack != null) {
                    callBack.onStart();
                }

                // One bitmap and canvas are reused for every page and recycled only after the
                // loop.
                Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                long size = story.getSmallQualityCount();
                Config config = Config.CONFIG_SMALL_QUALITY;
                for (int i = 0; i < size; i++) {

                    List<StoryMediaDescriptorDatabase.Media> mediaList = StoryMediaDescriptorDatabase.Medias.queryAll(context, story.getStoryId(), config, i);
                    if (!mediaList.isEmpty()) {
                        DirectorItem directorItem = new DirectorItem();
                        for (StoryMediaDescriptorDatabase.Media item : mediaList) {
                            directorItem.getMediaList().add(item.getMedia());
                            // Both scanners run on each media before the page is drawn, so the
                            // layout sees whatever they set on the media.
                            BitmapFactoryScanner.scan(item.getMedia());
                            ExifScanner.scan(item.getMedia());
                        }

                        // For 5 pages, page 0 is FIRST, pages 1 to 3 are MIDDLE and page 4 is
                        // LAST. For a single page the second check wins, so it is LAST.
                        LayoutEngineV3.PageType pageType = LayoutEngineV3.PageType.MIDDLE;
                        if (i == 0) {
                            pageType = LayoutEngineV3.PageType.FIRST;
                        }
                        if (i == size - 1) {
                            pageType = LayoutEngineV3.PageType.LAST;
                        }
                        generateLayoutBitmap(context, directorItem, pageType, canvas);
                    }

                    try {
                        // The file name is built from the story id string. Page 3 becomes
                        // <storyId>_<simpleId>_0003, with no extension, at a JPEG quality of 80.
                        FileOutputStream fos = new FileOutputStream(story.getStoryId() + "_" + config.getSimpleId() + String.format("_%04d", i));
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (callBack != null) {
                        // For 4 pages progress reports 0, 25, 50 and 75, and never reaches 100
                        // inside the loop. The end is signalled only by onComplete with the story
                        // id.
                        callBack.onProgress((i * 100f) / size);
                    }

                }
                bitmap.recycle();
                if (callBack != null) {
                    callBack.onComplete(story.getStoryId());
                }
                handlerThread.quit();
            }
        };
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(runnable);
    }

    /**
     * Draws the director item's layout onto the given canvas with a white background. An
     * IOException is logged and leaves the canvas as drawn so far.
     */
    public static void generateLayoutBitmap(Context mContext, DirectorItem directorItem, LayoutEngineV3.PageType pageType, Canvas canvas) {

        try {

            LayoutEngineV3.drawLayout(
                    new LayoutEngineV3.Params()
                            .setContext(mContext)
                            .setCanvas(canvas)
                            .setDirectorItem(directorItem)
                            .setEnableAutoCorrect(true)
                            .setEnableAutoCorrect(false)
                            .setBackgroundColor(Color.WHITE)
                            .setPageType(pageType)
            );

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the combined location info, or null when geocoding yields anything other than
     * exactly one address or throws.
     */
    public interface StoryLocationInfoListener {
        void onComplete(StoryLocationInfo storyLocationInfo);
    }

    /**
     * Receives description text or null, on the worker thread of whichever method produces it.
     */
    public interface LocationDescriptionListener {
        void onComplete(String locationDescription);
    }

    /**
     * Looks up the address with an English geocoder and reports its locality, country and a short description.
     */
    public static void getStoryLocationInfo(final Context context, final double lat, final double lng, final StoryLocationInfoListener listener) {
        Log.i(TAG, "getStoryLocationInfo: ++, latitude: " + lat + ", longitude: " + lng);
        final long startTime = System.currentTimeMillis();
        // An English geocoder makes locality and country names match English Wikipedia page
        // titles.
        Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            // Exactly one address is required. A null or empty result reports null on the caller's
            // thread.
            if (addresses != null && addresses.size() == 1) {

                Log.i(TAG, "getStoryLocationInfo: addresses.size(): " + addresses.size());

                final Address address = addresses.get(0);

                // The locality is tried first. Its result arrives on the lookup thread, which is
                // where the listener runs on this path.
                AlbumStoryUtils.getLocationDescription(address.getLocality(), new AlbumStoryUtils.LocationDescriptionListener() {

                    @Override
                    public void onComplete(String locationDescription) {

                        if (locationDescription != null) {

                            Log.i(TAG, "getStoryLocationInfo: onComplete: from locality, description: " + locationDescription);
                            listener.onComplete(new StoryLocationInfo(address.getLocality(), address.getCountryName(), locationDescription));
                            Log.i(TAG, "getStoryLocationInfo: --, >> complete taken time: " + (System.currentTimeMillis() - startTime) + " ms");
                        } else {

                            // The country name is the fallback, and its result is passed on as it
                            // is, so the info can carry a null description.
                            AlbumStoryUtils.getLocationDescription(address.getCountryName(), new AlbumStoryUtils.LocationDescriptionListener() {
                                @Override
                                public void onComplete(String locationDescription) {

                                    Log.i(TAG, "getStoryLocationInfo: onComplete: from country name, description: " + locationDescription);
                                    listener.onComplete(new StoryLocationInfo(address.getLocality(), address.getCountryName(), locationDescription));
                                    Log.i(TAG, "getStoryLocationInfo: --, >> complete taken time: " + (System.currentTimeMillis() - startTime) + " ms");
                                }
                            });
                        }
                    }
                });
            } else {

                Log.i(TAG, "getStoryLocationInfo: addresses is null!");
                listener.onComplete(null);
            }
        } catch (Exception e) {

            e.printStackTrace();
            Log.i(TAG, "getStoryLocationInfo: exception!");

            listener.onComplete(null);
        }
    }

    /**
     * Fetches the Wikipedia REST page summary for the given name on a new thread. It reports the
     * text from the first "is " through the end of the two sentences that follow. The listener
     * always runs on that thread, and gets null when the request fails or two sentence ends are
     * not found. The name is encoded and appended to the path.
     */
    public static void getLocationDescription(final String location, final LocationDescriptionListener listener) {
        Log.i(TAG, "getLocationDescription: ++, location: " + location);
        final long startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uri.encode percent-encodes the name for the path, so New York becomes
                    // New%20York.
                    String link = "https://en.wikipedia.org/api/rest_v1/page/summary/" + Uri.encode(location);
                    URL url = new URL(link);
                    HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    con.setDoInput(true);
                    con.connect();

                    InputStream stream = con.getInputStream();
                    byte[] res;
                    try {
                        res = ByteStreams.toByteArray(stream);
                    } finally {
                        stream.close();
                        con.disconnect();
                    }
                    // The two-character sequence backslash-n in the JSON text is removed so
                    // escaped newlines do not appear in the description.
                    String response = new String(res).replace("\\n", "");

                    Log.i(TAG, "getLocationDescription: run1: locateDescription: " + response);

                    // take the text from "is " up to the end of the second sentence after it
                    int isIndex = response.indexOf("is ");
                    // indexOf returns -1 when nothing is found, and adding 1 turns that into 0,
                    // which the check below rejects. For the text Rome is old. It is big. Yes,
                    // isIndex is 5, pos1 is 12 and pos2 is 23, giving is old. It is big. followed
                    // by a space.
                    int pos1 = 1 + response.indexOf(". ", isIndex);
                    int pos2 = 1 + response.indexOf(". ", pos1);
                    Log.i(TAG, "getLocationDescription run: firstCommaIndex: " + pos1 + ", secondCommaIndex: " + pos2);

                    String locateDescription = null;
                    if (isIndex >= 0 && pos1 > 0 && pos2 > 0) {

                        locateDescription = response.substring(isIndex, pos2 + 1);

                        Log.i(TAG, "getLocationDescription run2: locateDescription: " + locateDescription);
                    }
                    listener.onComplete(locateDescription);

                    Log.i(TAG, "getLocationDescription: --, >> complete taken time: " + (System.currentTimeMillis() - startTime) + " ms");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete(null);
                    Log.i(TAG, "getLocationDescription: --, Exception, taken time: " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }
        }).start();

    }

    /**
     * Synchronous form of the page-summary lookup, used by the list variant on its own worker
     * thread. It returns null when the request fails or the sentence ends are not found.
     */
    private static String getLocateDescription(final String location) {

        String locateDescription = null;
        HttpURLConnection con;
        String response;
        try {
            String link = "https://en.wikipedia.org/api/rest_v1/page/summary/" + Uri.encode(location);
            URL url = new URL(link);
            con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            con.setDoInput(true);
            con.connect();

            InputStream stream = con.getInputStream();
            byte[] res = ByteStreams.toByteArray(stream);
            response = new String(res);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        response = response.replace("\\n", "");

        Log.i(TAG, "getLocationDescription: run1: locateDescription: " + response);

        // take the text from "is " up to the end of the second sentence after it
        int isIndex = response.indexOf("is ");
        int pos1 = 1 + response.indexOf(". ", isIndex);
        int pos2 = 1 + response.indexOf(". ", pos1);
        Log.i(TAG, "getLocationDescription run: firstCommaIndex: " + pos1 + ", secondCommaIndex: " + pos2);

        if (isIndex >= 0 && pos1 > 0 && pos2 > 0) {

            locateDescription = response.substring(isIndex, pos2 + 1);

            Log.i(TAG, "getLocationDescription run2: locateDescription: " + locateDescription);
        }

        try {

            con.disconnect();
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return locateDescription;
    }

    /**
     * On a new thread, geocodes each location name and builds one line per name holding the name,
     * a space and a description. It tries the locality, then the country, then the feature name.
     * Entries equal to the text null are skipped, and a non-null listener gets the whole text on
     * that thread.
     */
    public static void getLocationDescription(final Context context, final List<String> locationList, final LocationDescriptionListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder stringBuilder = new StringBuilder();
                Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
                for (String location : locationList) {

                    if (!location.equals("null")) {

                        Log.i(TAG, "getLocationDescription: run: location: " + location);
                        List<Address> addresses = null;
                        String locateDescription = null;
                        // entryStart marks where this name's line begins. Each fallback truncates
                        // back to it, so only the latest attempt's line remains, for example Paris
                        // <country text> replacing Paris null.
                        final int entryStart = stringBuilder.length();
                        try {

                            // An empty or null address result makes addresses.get(0) throw here
                            // and in both fallbacks, and each catch swallows it, so that name adds
                            // no line.
                            addresses = geocoder.getFromLocationName(location, 1);
                            Log.i(TAG, "getLocationDescription: run: getLocality: " + addresses.get(0).getLocality());
                            Log.i(TAG, "getLocationDescription: run: getCountryName: " + addresses.get(0).getCountryName());
                            Log.i(TAG, "getLocationDescription: run: getFeatureName: " + addresses.get(0).getFeatureName());

                            locateDescription = getLocateDescription(addresses.get(0).getLocality());

                            stringBuilder.append(location).append(" ").append(locateDescription).append("\n");

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        if (locateDescription == null) {
                            try {

                                locateDescription = getLocateDescription(addresses.get(0).getCountryName());

                                stringBuilder.setLength(entryStart);
                                stringBuilder.append(location).append(" ").append(locateDescription).append("\n");

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                        if (locateDescription == null) {
                            try {

                                locateDescription = getLocateDescription(addresses.get(0).getFeatureName());

                                stringBuilder.setLength(entryStart);
                                stringBuilder.append(location).append(" ").append(locateDescription).append("\n");

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }

                    }
                }
                if (listener != null) {
                    listener.onComplete(stringBuilder.toString());
                }
            }
        }).start();

    }

    /**
     * On a new thread, requests a map image of the given size with one red marker at the point at
     * zoom 15. The image or null is handed to the listener on that thread.
     */
    public static void getStoryMapBitmap(Context context, final double lat, final double lng, final int width, final int height, final
    StoryMapBitmapListener listener) {
        Log.i(TAG, "getStoryMapBitmap: ++, latitude: " + lat + ", longitude: " + lng + ", width: " + width + ", height: " + height);
        final long startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://maps.googleapis.com/maps/api/staticmap?&markers=color:red|" + lat + "," + lng;
                    url += "&language=en";
                    url += "&size=" + width + "x" + height;
                    url += "&zoom=15";

                    Log.i(TAG, "getStoryMapBitmap: run: final mapUrl: " + url);
                    // The key is appended after the log line, so the logged URL leaves it out.
                    url += "&key=YOUR_GOOGLE_MAPS_API_KEY";
                    URL url2 = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());
                    con.setDoInput(true);
                    con.connect();

                    InputStream stream = con.getInputStream();
                    // decodeStream returns null when the body is not a decodable image, so the
                    // listener can get null without an exception.
                    listener.onComplete(BitmapFactory.decodeStream(stream));
                    Log.i(TAG, "getStoryMapBitmap: --, >> complete: taken time: " + (System.currentTimeMillis() - startTime) + " ms");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete(null);
                }
            }
        }).start();

    }

    /**
     * @param addressList addresses to mark on the map; spaces in each address are replaced by "+".
     */
    public static void createMapBitmap(Context context, final List<String> addressList, final int width, final int height, final StoryMapBitmapListener
            listener) {
        // All addresses share one markers parameter, and no zoom is set, so the service frames
        // every marker. For New York and Paris the parameter becomes
        // markers=color:red|New+York|Paris.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder urlBuilder = new StringBuilder();
                    for(String address : addressList) {
                        address = address.replaceAll(" ", "+");
                        urlBuilder.append("|").append(address);
                    }
                    String url = "http://maps.googleapis.com/maps/api/staticmap?&markers=color:red" + urlBuilder.toString();
                    url += "&language=en";
                    url += "&size=" + width + "x" + height;

                    Log.d(TAG, "createMapBitmap::run: " + url);
                    url += "&key=YOUR_GOOGLE_MAPS_API_KEY";
                    URL url2 = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());
                    con.setDoInput(true);
                    con.connect();

                    InputStream stream = con.getInputStream();
                    listener.onComplete(BitmapFactory.decodeStream(stream));
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete(null);
                }
            }
        }).start();

    }

    /**
     * Adds one markers parameter per point, and the image or null goes to the listener on the new
     * thread.
     */
    public static void getStoryMapBitmap(Context context, final List<LatLng> latLngs, final int width, final int height, final StoryMapBitmapListener
            listener) {
        Log.i(TAG, "getStoryMapBitmap: ++, latLngs.size(): " + latLngs.size() + ", width: " + width + ", height: " + height);
        final long startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://maps.googleapis.com/maps/api/staticmap?";
                    for (LatLng latLng : latLngs) {
                        Log.i(TAG, "getStoryMapBitmap: latLng.latitude: " + latLng.latitude + ", latLng.longitude: " + latLng.longitude);
                        url += "&markers=color:red|"+latLng.latitude+","+latLng.longitude;
                    }
                    url += "&language=en";
                    url += "&size=" + width + "x" + height;
                    // Zoom is fixed only for a single point: below 300 pixels wide it is 5,
                    // otherwise 6. With one point at width 200 the URL gets zoom=5. For several
                    // points the service fits all the markers.
                    if(latLngs.size() == 1) {
                        if(width < 300) {
                            url += "&zoom=5";
                        } else {
                            url += "&zoom=6";
                        }
                    }

                    Log.i(TAG, "getStoryMapBitmap: mapUrl: " + url);
                    url += "&key=YOUR_GOOGLE_MAPS_API_KEY";
                    URL url2 = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url2.openConnection());
                    con.setDoInput(true);
                    con.connect();

                    InputStream stream = con.getInputStream();
                    listener.onComplete(BitmapFactory.decodeStream(stream));
                    Log.i(TAG, "getStoryMapBitmap: --, >> complete: taken time: " + (System.currentTimeMillis() - startTime) + " ms");
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onComplete(null);
                }
            }
        }).start();

    }

    public interface StoryMapBitmapListener {
        void onComplete(Bitmap bitmap);
    }


    /**
     * Stores the story id as a String-typed preference under latest.ixritra, replacing any earlier
     * value.
     */
    public static void putLatestIxritra(Context context, String storyId) {
        Log.d(TAG, "putLatestIxritra: " + storyId);
        SharedPreferences.Preferences.insertOrUpdate(context, new SharedPreferences.Preference()
                .setKey("latest.ixritra")
                .setType(String.class.getCanonicalName())
                .setValue(storyId));
    }

    /**
     * If the preference holds an id, the story lookup result is returned even when it is null.
     * Only a missing preference or value leads to the scan for the first COMPLETED story in
     * queryAll order.
     */
    public static StoryMediaDescriptorDatabase.Story getLatestIxritra(Context context) {
        SharedPreferences.Preference pref = SharedPreferences.Preferences.query(context, "latest.ixritra");
        Log.d(TAG, "getLatestIxritra: " + pref);
        if (pref != null && pref.getValue() != null) {
            StoryMediaDescriptorDatabase.Story story = StoryMediaDescriptorDatabase.Stories.query(context, pref.getValue());
            Log.d(TAG, "getLatestIxritra: " + story);
            return story;
        }

        List<StoryMediaDescriptorDatabase.Story> storyList = StoryMediaDescriptorDatabase.Stories.queryAll(context);
        if (storyList != null && !storyList.isEmpty()) {
            for (StoryMediaDescriptorDatabase.Story story : storyList) {
                if (story.getCurrentStatus() == StoryMediaDescriptorDatabase.StoryStatus.COMPLETED) {
                    return story;
                }
            }
        }
        return null;
    }

    /**
     * Shares the latest.wall.collage key with the collection overload, so whichever was written
     * last is the one remembered.
     */
    public static void putLatestWallCollage(Context context, StoryMediaDescriptorDatabase.Story story) {
        SharedPreferences.Preferences.insertOrUpdate(context, new SharedPreferences.Preference()
                .setKey("latest.wall.collage")
                .setType(String.class.getCanonicalName())
                .setValue(story.getStoryId()));
    }

    /**
     * Looks the stored id up among stories. An id written by the collection overload is looked up
     * here too, and yields whatever that query returns.
     */
    public static StoryMediaDescriptorDatabase.Story getLatestWallCollage(Context context) {
        SharedPreferences.Preference pref = SharedPreferences.Preferences.query(context, "latest.wall.collage");
        Log.d(TAG, "getLatestWallCollage: " + pref);
        if (pref != null && pref.getValue() != null) {
            StoryMediaDescriptorDatabase.Story story = StoryMediaDescriptorDatabase.Stories.query(context, pref.getValue());
            return story;
        }
        return null;
    }

    public static void putLatestWallCollage(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        SharedPreferences.Preferences.insertOrUpdate(context, new SharedPreferences.Preference()
                .setKey("latest.wall.collage")
                .setType(String.class.getCanonicalName())
                .setValue(collection.getCollectionId()));
    }

    /**
     * Reads the same latest.wall.collage key as getLatestWallCollage but looks the id up among
     * collections.
     */
    public static CollectionMediaDescriptorDatabase.Collection getLatestWallCollageFromCollection(Context context) {
        SharedPreferences.Preference pref = SharedPreferences.Preferences.query(context, "latest.wall.collage");
        Log.d(TAG, "getLatestWallCollage: " + pref);
        if (pref != null && pref.getValue() != null) {
            CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(context, pref.getValue());
            return collection;
        }
        return null;
    }
}
