/*
 * Groups the device's camera photos into dated collections, saves them to a collection database,
 * and then fills in titles and cover photos in the background. perform runs addMedias on a new
 * thread. addMedias queries MediaStore for JPEG images under the DCIM folder, reads missing GPS
 * from EXIF on newer Android versions, records each item in a shared path-to-item map and reports
 * percent progress. The items go to MediaCollectionsEngine, and each collection it finds passes
 * through prepareCollection. prepareCollection reconciles the new collection with overlapping
 * stored ones, builds and saves it with createCollection, then posts title and cover tasks to one
 * shared background handler. Titles come from a TitleAdapter named in an asset JSON file, a
 * location service, OpenStreetMap or GeoNames reverse lookups, or the platform Geocoder, chosen by
 * static flags and manifest meta-data.
 */
package com.dranoto.v3.collection;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.location.LocationData;
import com.dranoto.location.LocationResponse;
import com.dranoto.location.LocationSDK;
import com.dranoto.ma.service.ScannerService;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediacollections.MediaCollectionsCallback;
import com.dranoto.mediacollections.MediaCollectionsEngine;
import com.dranoto.mediacollections.MediaCollectionsUtilities;
import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaCollection;
import com.dranoto.mediacollections.data.MediaItem;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import retrofit2.Call;
import retrofit2.Response;

/**
 * All state and work live in static members. An instance is needed only to call perform, which
 * puts the instance's hash code in its thread name, so threads from separate instances can be told
 * apart in logs.
 */
public class CollectionEngine {
    /**
     * Tag names read from the GeoNames findNearbyPlaceName XML. The text of the toponymName child
     * of the first geoname element is the place name.
     */
    static final String KEY_TOPONYM_NAME = "toponymName";
    static final String KEY_PARENT_NODE = "geoname";
    public static final String KEY_FIRST_MEDIA_DATE_TIME = "key.first.media.date.time";
    public static final String KEY_LAST_MEDIA_DATE_TIME = "key.last.media.date.time";
    /**
     * Keys passed to the TitleAdapter's getTranslatedTitle for last-weekend and last-month
     * collections. A null translation leaves the English fallback text in place.
     */
    public static final String TITLE_ID_LAST_WEEKEND = "title.id.last.weekend";
    public static final String TITLE_ID_LAST_MONTH = "title.id.last.month";
    private static final boolean ENABLE_SEGMENT_PROCESS = true;
    private static final int SEGMENT_MAX = 1000;

    private static String TAG = CollectionEngine.class.getName();
    /**
     * Created lazily by getHandler and then reused by every later title and cover task. Nothing in
     * this class quits it.
     */
    private static HandlerThread handlerThreadBackground;
    private static Handler handlerBackground;
    /**
     * Static switches, false until their setters are called. prepareCollection reads them inside
     * its posted task, so the value that counts is the one set when the task runs, not when the
     * collection was found.
     */
    private static boolean enableDranotoLocationApi = false;
    private static boolean enableAutoTitle = false;


    /**
     * Returns at once. Each call starts its own HandlerThread, so two calls scan at the same time
     * and write to the same static map. The callback's onProgress runs on that new thread, not on
     * the caller's thread.
     */
    public void perform(final Context context, final Callback callback) {
        HandlerThread handlerThread = new HandlerThread("CollectionEngine" + hashCode());
        handlerThread.start();
        Handler stockSyncHandler = new Handler(handlerThread.getLooper());
        stockSyncHandler.post(new Runnable() {
            @Override
            public void run() {
                long timeStart = System.currentTimeMillis();
                addMedias(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"image/jpeg"}, callback);
                Log.d(TAG, "run: TimeTaken=" + (System.currentTimeMillis() - timeStart) + ", ThreadName: " + Thread.currentThread().getName());
                // Quitting after the single task ends this call's thread. The title and cover
                // tasks posted during the scan run on the shared handler from getHandler, so
                // quitting here does not stop them.
                handlerThread.quit();
            }
        });
    }

    /**
     * Maps each accepted file path to its MediaItem. addMedias fills it, and createCollection and
     * the title tasks read it later to reuse timestamps and coordinates without rescanning.
     * Entries are never removed here, and a path scanned again replaces its earlier item. It is a
     * synchronized map because scan threads and the shared handler thread both use it.
     */
    private static final Map<String, MediaItem> MEDIA_ITEM_MAP = Collections.synchronizedMap(new HashMap<String, MediaItem>());

    /**
     * Scans the DCIM images of the given content URI, reports the progress and builds collections from them.
     */
    public static void addMedias(Context context, Uri mediaContentURI, String[] mediaFormatList, Callback callback) {
        Log.d(TAG, "addMedias: +");
        try {
            long timeStart = System.currentTimeMillis();
            List<MediaItem> mediaItems = new ArrayList<>();
            // Starts at -1 so the first rounded percent, even 0, differs from it and is reported.
            int progressPercent = -1;
            // The two bounds start at opposite extremes, so the first accepted item sets both of
            // them.
            long lastDateTime = 0;
            long firstDateTime = Long.MAX_VALUE;
            int count = 0;

            // The loop reads values by position in this array, so columns 0 to 5 must keep this
            // order.
            String[] projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE,
            };
            // The DATE_TAKEN test lets through any non-null value, because every number is either
            // above 0 or below Long.MAX_VALUE. In SQL a NULL fails both comparisons, so rows
            // without a date taken are dropped. The LIKE matches the lower-cased DCIM folder name
            // anywhere in the path, and the rows come newest first.
            Cursor queryCursor = context.getContentResolver().query(
                    mediaContentURI,
                    projection,
                    "LOWER(" + MediaStore.Images.ImageColumns.DATA + ") LIKE ? AND (" + MediaStore.Images.ImageColumns.DATE_TAKEN + " > ? OR " + MediaStore.Images.ImageColumns.DATE_TAKEN + " < ? )",
                    new String[]{"%" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase() + "%", "0", String.valueOf(Long.MAX_VALUE)},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC"
            );
            Log.d(TAG, "addMedias: --- TimeTaken = " + (System.currentTimeMillis() - timeStart));
            if (queryCursor != null) {
                Log.d(TAG, "addMedias: query.getCount() = " + queryCursor.getCount());
                // moveToFirst is false for an empty result. In that case no percentage is reported
                // and only the final 101 reaches the callback.
                if (queryCursor.moveToFirst()) {
                    do {
                        Log.d(TAG, "addMedias: ++");
                        long id = queryCursor.getLong(queryCursor.getColumnIndex(projection[0]));
                        final String data = queryCursor.getString(queryCursor.getColumnIndex(projection[1]));
                        String mimeType = queryCursor.getString(queryCursor.getColumnIndex(projection[2]));
                        long dateTaken = queryCursor.getLong(queryCursor.getColumnIndex(projection[3]));
                        double latitude = queryCursor.getDouble(queryCursor.getColumnIndex(projection[4]));
                        double longitude = queryCursor.getDouble(queryCursor.getColumnIndex(projection[5]));
                        // count rises for every row, including rows skipped for MIME type or path.
                        // This is what lets the percentage reach 100 on the last row.
                        count++;
                        // Items of other mime types are skipped, but still count for the progress
                        if (mediaFormatList == null || Arrays.asList(mediaFormatList).contains(mimeType)) {
                            // Re-checks the DCIM name in Java, ignoring case, because the SQL LIKE
                            // alone is not relied on here. Any path containing screenshot, such as
                            // a Screenshots folder inside DCIM, is dropped. A null mediaFormatList
                            // accepts every MIME type.
                            if (data.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())
                                    && !data.toLowerCase().contains("screenshot")) {
                                final MediaItem mediaItem = new MediaItem();
                                mediaItem.setFilePath(data);
                                mediaItem.setTimestamp(dateTaken);
                                mediaItem.setLatitude(latitude);
                                mediaItem.setLongitude(longitude);

                                // Any failure while reading location is printed and ignored. The
                                // item is still added, keeping the coordinates from the cursor.
                                try {
                                    Log.i(TAG, "addMedias: Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
                                    // From Android 10 (Q), MediaStore.setRequireOriginal needs the
                                    // ACCESS_MEDIA_LOCATION permission. Without the permission the
                                    // EXIF lookup is skipped and the cursor coordinates stand.
                                    // Below Q, nothing extra is read.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_DENIED) {
                                            Log.i(TAG, "addMedias: ACCESS_MEDIA_LOCATION permission denied!");
                                        } else {
                                            Log.i(TAG, "addMedias: data: " + data + ", latitude: " + latitude + ", longitude: " + longitude);
                                            // EXIF is opened when either coordinate is exactly
                                            // 0.0. For example, latitude 48.1 with longitude 0.0
                                            // still triggers a read, while two non-zero values are
                                            // kept as they are.
                                            if (data != null && (latitude == 0.0d || longitude == 0.0d)) {
                                                Uri mediaUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                                                Log.i(TAG, "addMedias: fileUri: " + mediaUri);
                                                InputStream inputStream = null;
                                                try {
                                                    // setRequireOriginal asks for the unredacted file,
                                                    // so ExifInterface can see the GPS tags that the
                                                    // platform would otherwise strip from the stream.
                                                    inputStream = context.getContentResolver().openInputStream(MediaStore.setRequireOriginal(mediaUri));
                                                    ExifInterface exifInterface = new ExifInterface(inputStream);
                                                    float[] latLong = new float[2];
                                                    // getLatLong fills latLong as latitude then
                                                    // longitude and returns false when the tags are
                                                    // absent. In that case the cursor values stay on the
                                                    // item.
                                                    if (exifInterface.getLatLong(latLong)) {
                                                        mediaItem.setLatitude(latLong[0]);
                                                        mediaItem.setLongitude(latLong[1]);
                                                        Log.i(TAG, "addMedias: data: " + data + ", latLong[0]: " + latLong[0] + ", latLong[1]: " + latLong[1]);
                                                    } else {
                                                        Log.i(TAG, "addMedias: data: " + data + ", hasLatLong false!");
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // close runs in the finally block but outside the
                                                    // inner catch. A failing close goes to the enclosing
                                                    // catch, and the item is still added below.
                                                    if (inputStream != null) {
                                                        Log.i(TAG, "addMedias: data: " + data + ", inputStream.close");
                                                        inputStream.close();
                                                    }
                                                }
                                            } else {
                                                Log.i(TAG, "addMedias: data: " + data + ", latitude and longitude are not null!");
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // The same item object goes into the local list used for
                                // clustering and into the static map keyed by path. The EXIF
                                // coordinates set above are therefore visible through both.
                                mediaItems.add(mediaItem);
                                MEDIA_ITEM_MAP.put(data, mediaItem);
                                if (lastDateTime < dateTaken) {
                                    lastDateTime = dateTaken;
                                }
                                if (firstDateTime > dateTaken) {
                                    firstDateTime = dateTaken;
                                }
                            } else {
                                Log.i(TAG, "addMedias: EXCEPTED data: " + data);
                            }
                        }

                        // The percentage is rows seen over total rows. For example, 3 of 7 gives
                        // 42.86, which rounds to 43. The callback fires only when the rounded
                        // value changes, so even a large scan makes at most 101 calls, one for
                        // each value from 0 to 100.
                        float percent = (count * 100f) / queryCursor.getCount();
                        if (progressPercent != Math.round(percent)) {
                            progressPercent = Math.round(percent);
                            callback.onProgress(progressPercent);
                        }
                        Log.d(TAG, "addMedias: -- TimeTaken = " + (System.currentTimeMillis() - timeStart));
                    }
                    while (queryCursor.moveToNext());
                }
                queryCursor.close();
            }

            try {
                // Clustering runs only when at least one item was accepted. It runs on the scan
                // thread and finishes before 101 is reported, although the tasks it posts to the
                // shared handler may finish later.
                if (!mediaItems.isEmpty()) {
                    Log.i(TAG, "addMedias: >> createCollections");
                    createCollections(context, mediaItems);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // 101 is outside the 0 to 100 percent range. It is sent after every path, including a
        // failed query or a failed clustering step, so callers can treat it as the end of the
        // scan.
        callback.onProgress(101);

        Log.d(TAG, "addMedias: -");
    }

    /**
     * Configures a MediaCollectionsEngine with the items, plus a home location and a distance
     * threshold both derived from the same list, and asks it for basic collections. Each
     * collection it reports goes to prepareCollection, and onComplete does nothing. If applying
     * the asset parameters throws, the error is printed and the search still runs.
     */
    private static void createCollections(final Context context, List<MediaItem> inputMediaItemArray) {
        MediaCollectionsEngine eventEngine = new MediaCollectionsEngine();
        eventEngine.setMediaItemList(inputMediaItemArray);
        eventEngine.setAssumedHomeLocation(MediaCollectionsUtilities.calculateAssumedHomeLocationFromMediaItemList(inputMediaItemArray));
        eventEngine.setThresholdDistance(MediaCollectionsUtilities.getLocationClusteringThresholdDistanceFromMediaItemList(inputMediaItemArray));
        try {
            eventEngine.setCollectionEngineParameters(loadIxriTraParameters(context, new CollectionEngineParameters()));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        eventEngine.findCollections("collection_type_basic", new MediaCollectionsCallback() {
            @Override
            public void onFoundNewCollection(MediaCollection mediaCollection) {
                prepareCollection(context, mediaCollection);
            }

            @Override
            public void onComplete(List<MediaCollection> list) {

            }
        });
    }

    /**
     * The database work runs on the calling thread. It flattens every cluster's paths, reconciles
     * them with stored collections over the same range, then builds and saves the collection.
     * Title and cover work is posted to the shared handler, and the method returns before that
     * work runs.
     */
    private static void prepareCollection(final Context context, final MediaCollection mediaCollection) {
        Log.d(TAG, "prepareCollection: +");
        long timeStart = System.currentTimeMillis();
        List<String> mediaFilePathsList = new ArrayList<>();
        // Paths from all clusters are joined in cluster order. The first path becomes the cover
        // fallback in createCollection.
        for (MediaCluster mediaCluster : mediaCollection.getMediaClusterList()) {
            mediaFilePathsList.addAll(mediaCluster.getMediaFilePathsList());
        }
        long collectionStartTimeMs = mediaCollection.getCollectionStartTimeMs();
        long collectionEndTimeMs = mediaCollection.getCollectionEndTimeMs();
        String collectionType = mediaCollection.getCollectionType();
        CollectionMediaDescriptorDatabase.Collection collection = null;

        // queryForDuplicate returns stored collections of this type for the new time range. The
        // loop below then decides, one entry at a time, whether to stop, reuse the entry, or
        // delete it.
        List<CollectionMediaDescriptorDatabase.Collection> collectionList = CollectionMediaDescriptorDatabase.Collections.queryForDuplicate(
                context, collectionStartTimeMs, collectionEndTimeMs, collectionType);

        Log.d(TAG, "prepareCollection: " + collectionList);
        for (CollectionMediaDescriptorDatabase.Collection col : collectionList) {
            Log.d(TAG, "prepareCollection: " + col);

            // Worked example with a new range of 100 to 500: a stored 100 to 500 ends the method
            // and nothing is saved, and a stored 200 to 400 lies inside the range and is reused. A
            // stored 50 to 400 is deleted, as is any entry that comes after a reuse, even an exact
            // match. Deletions made earlier in the loop stay in effect when it returns.
            if (collection == null && collectionStartTimeMs == col.getEventStartTime() && collectionEndTimeMs == col.getEventEndTime()) {
                Log.i(TAG, "prepareCollection: return case!");
                return;
            } else if (collection == null && collectionStartTimeMs <= col.getEventStartTime() && collectionEndTimeMs >= col.getEventEndTime()) {
                Log.i(TAG, "prepareCollection: collection = col case");
                collection = col;
            } else {
                Log.i(TAG, "prepareCollection: delete col.getCollectionId case");
                CollectionMediaDescriptorDatabase.Collections.delete(context, col.getCollectionId());
            }
        }
        Log.d(TAG, "prepareCollection: ++ " + (System.currentTimeMillis() - timeStart));

        // Passing the reused collection keeps its id, so insertOrUpdate overwrites it. Passing
        // null makes createCollection create a new record.
        final CollectionMediaDescriptorDatabase.Collection finalCollection = createCollection(context, mediaFilePathsList, collectionStartTimeMs, collectionEndTimeMs, collectionType, collection);
        Log.d(TAG, "prepareCollection: +++ " + (System.currentTimeMillis() - timeStart));

        // Save failures are only printed. The posted tasks below still run on the in-memory
        // collection and save it again.
        try {
            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
            CollectionMediaDescriptorDatabase.Medias.insert(context, finalCollection.getMediaList());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "prepareCollection: ++++ " + (System.currentTimeMillis() - timeStart));

        // The task picks its path by the collection's event type: last weekend, last month, or the
        // general place-based title. Each path ends by posting a cover update to the same handler.
        CollectionEngine.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // English fallbacks, used when the adapter cannot be loaded or its translation is
                // null, as it is with DefaultTitleAdapter.
                String titleWeekend = "Last weekend";
                String titleMonth = "Last month";
                if (finalCollection.getEventType().equals("collection_type_last_weekend")) {
                    Log.i(TAG, "prepareCollection: addLastWeekendCollection: run: +");
                    try {
                        CollectionEngineParameters ixriTraParameters = loadIxriTraParameters(context, new CollectionEngineParameters());
                        // The adapter class named in the asset parameters is loaded by reflection.
                        // It needs a public no-argument constructor and must implement this
                        // TitleAdapter; otherwise the cast or newInstance throws and the fallback
                        // title stays.
                        CollectionEngineParameters.TitleAdapter titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(ixriTraParameters.getDefaultTitleAdapter()).newInstance();
                        String title = titleAdapter.getTranslatedTitle(context, TITLE_ID_LAST_WEEKEND);
                        if (title != null) {
                            titleWeekend = title;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    // A title is saved only when it has non-whitespace content. It is stored
                    // trimmed with title type auto, replacing the default type that
                    // createCollection set.
                    if (titleWeekend != null && !titleWeekend.isEmpty() && !titleWeekend.trim().isEmpty()) {
                        Log.i(TAG, "prepareCollection: addLastWeekendCollection: last weeekend, run: setTitle: " + titleWeekend.trim());
                        finalCollection.setTitle(titleWeekend.trim());
                        finalCollection.setTitleType("auto");
                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                    } else {
                        Log.i(TAG, "prepareCollection: addLastWeekendCollection: last weeekend, run: setTitle:(fail) " + titleWeekend);
                    }
                    // Cover selection and pruning run as a separate task, so they queue behind any
                    // tasks already waiting on the same handler thread.
                    CollectionEngine.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // getCoverPhoto returns null when no file qualifies. The cover
                                // chosen in createCollection then stays.
                                if (getCoverPhoto(context, finalCollection) != null) {
                                    finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            try {
                                // Keeps at most one collection of this type. Index 0 of the query
                                // result survives and every later entry is deleted, so the order
                                // the query returns decides which one is kept.
                                List<CollectionMediaDescriptorDatabase.Collection> collectionList = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionByEventType(context, "collection_type_last_weekend", true);
                                if (collectionList != null && collectionList.size() > 1) {
                                    List<String> collectionRemoveList = new ArrayList<>();
                                    for (int i = 0; i < collectionList.size(); i++) {
                                        CollectionMediaDescriptorDatabase.Collection col = collectionList.get(i);
                                        Log.i(TAG, "prepareCollection: addLastWeekendCollection [" + i + "]: getEventStartTime: " + col.getEventStartTime());
                                        if (i > 0) {
                                            collectionRemoveList.add(col.getCollectionId());
                                        }
                                    }
                                    if (collectionRemoveList.size() > 0) {
                                        for (String collectionId : collectionRemoveList) {
                                            Log.i(TAG, "prepareCollection: addLastWeekendCollection: >> remove : " + collectionId);
                                            CollectionMediaDescriptorDatabase.Collections.delete(context, collectionId);
                                        }
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                } else if (finalCollection.getEventType().equals("collection_type_last_month")) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    int currentYear = calendar.get(Calendar.YEAR);
                    int currentMonth = calendar.get(Calendar.MONTH);
                    int targetYear = currentYear;
                    int targetMonth = currentMonth - 1;
                    if (targetMonth == 0) {
                        targetYear--;
                        targetMonth = 12;
                    }
                    Log.i(TAG, "prepareCollection: addLastMonthCollection: currentYear: " + currentYear + ", currentMonth: " + currentMonth + ", targetYear: " + targetYear + ", targetMonth: " + targetMonth);

                    try {
                        CollectionEngineParameters ixriTraParameters = loadIxriTraParameters(context, new CollectionEngineParameters());
                        CollectionEngineParameters.TitleAdapter titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(ixriTraParameters.getDefaultTitleAdapter()).newInstance();
                        // Same title steps as the weekend branch, using TITLE_ID_LAST_MONTH and
                        // the Last month fallback.
                        String title = titleAdapter.getTranslatedTitle(context, TITLE_ID_LAST_MONTH);
                        if (title != null) {
                            titleMonth = title;
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if (titleMonth != null && !titleMonth.isEmpty() && !titleMonth.trim().isEmpty()) {
                        Log.i(TAG, "prepareCollection: addLastMonthCollection: last month, run: setTitle: " + titleMonth.trim());
                        finalCollection.setTitle(titleMonth.trim());
                        finalCollection.setTitleType("auto");
                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                    } else {
                        Log.i(TAG, "prepareCollection: addLastMonthCollection: last month, run: setTitle:(fail) " + titleMonth);
                    }
                    CollectionEngine.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (getCoverPhoto(context, finalCollection) != null) {
                                    finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            try {
                                // Same pruning as the weekend branch: only the first last-month
                                // collection returned by the query is kept.
                                List<CollectionMediaDescriptorDatabase.Collection> collectionList = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionByEventType(context, "collection_type_last_month", true);
                                if (collectionList != null && collectionList.size() > 1) {
                                    List<String> collectionRemoveList = new ArrayList<>();
                                    for (int i = 0; i < collectionList.size(); i++) {
                                        CollectionMediaDescriptorDatabase.Collection col = collectionList.get(i);
                                        Log.i(TAG, "prepareCollection: addLastMonthCollection [" + i + "]: getEventStartTime: " + col.getEventStartTime());
                                        if (i > 0) {
                                            collectionRemoveList.add(col.getCollectionId());
                                        }
                                    }
                                    if (collectionRemoveList.size() > 0) {
                                        for (String collectionId : collectionRemoveList) {
                                            Log.i(TAG, "prepareCollection: addLastMonthCollection: >> remove : " + collectionId);
                                            CollectionMediaDescriptorDatabase.Collections.delete(context, collectionId);
                                        }
                                    }
                                }
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                } else {
                    // The location service path is taken only when its static flag is on at the
                    // time this task runs. An exception thrown while collecting points or sending
                    // the request goes to the catch below, which titles the collection by
                    // geocoding instead.
                    if (isEnableDranotoLocationApi()) {
                        try {
                            if (finalCollection != null) {
                                // A static list shared by every task on this handler. Tasks run
                                // one at a time, so each run here starts from an empty list.
                                locationDataList.clear();
                                if (finalCollection.getMediaList() != null) {
                                    Log.i(TAG, "prepareCollection: run: finalCollection.getMediaList(): " + finalCollection.getMediaList().size());
                                    for (CollectionMediaDescriptorDatabase.Media media : finalCollection.getMediaList()) {
                                        if (media != null && media.getFilePath() != null) {
                                            MediaItem mediaItem = MEDIA_ITEM_MAP.get(media.getFilePath());
                                            // Only paths found in the static map contribute
                                            // points, so media not scanned in this process add
                                            // nothing. A latitude or longitude of exactly 0.0 also
                                            // adds no point.
                                            if (mediaItem != null && mediaItem.getLatitude() != 0.0 && mediaItem.getLongitude() != 0.0) {
                                                LocationData locationData = new LocationData();
                                                locationData.setLat(mediaItem.getLatitude());
                                                locationData.setLng(mediaItem.getLongitude());
                                                locationDataList.add(locationData);
                                            }
                                        }
                                    }

                                    // With no usable point, no request is sent and this task
                                    // updates neither title nor cover. The values set in
                                    // createCollection remain.
                                    if (locationDataList != null && locationDataList.size() > 0) {
                                        Log.i(TAG, "prepareCollection: run: locationDataList.size: " + locationDataList.size());
                                        startTime = System.currentTimeMillis();
                                        // getLocationName is asynchronous, so its callback may run
                                        // after this task has finished. startTime is a static
                                        // field, set just before the request and read in the
                                        // callback to log the time taken.
                                        LocationSDK.getInstance(context).getLocationName(locationDataList, new retrofit2.Callback<LocationResponse>() {
                                            @Override
                                            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                                                if (response != null && response.isSuccessful()) {
                                                    LocationResponse locationResponse = response.body();
                                                    if (locationResponse != null) {
                                                        String title = locationResponse.getTitle();
                                                        String subtitle = locationResponse.getSubtitle();
                                                        Log.i(TAG, "prepareCollection: onResponse: title: " + title + ", subtitle: " + subtitle);
                                                        // The title is preferred. The subtitle is used only
                                                        // when the title is blank or equals the placeholder
                                                        // text Unable to find title, compared after trimming
                                                        // and ignoring case. When both fail, the default
                                                        // title stays.
                                                        if (title != null && !title.isEmpty() && !title.trim().isEmpty()
                                                                && !title.trim().equalsIgnoreCase("Unable to find title")) {
                                                            finalCollection.setTitle(title.trim());
                                                            finalCollection.setTitleType("auto");
                                                            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                                            Log.i(TAG, "prepareCollection: onResponse: update title with title: " + title.trim());
                                                        } else if (subtitle != null && !subtitle.isEmpty() && !subtitle.trim().isEmpty()
                                                                && !subtitle.trim().equalsIgnoreCase("Unable to find subtitle")) {
                                                            finalCollection.setTitle(subtitle.trim());
                                                            finalCollection.setTitleType("auto");
                                                            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                                            Log.i(TAG, "prepareCollection: onResponse: update title with subtitle: " + subtitle.trim());
                                                        } else {
                                                            Log.i(TAG, "prepareCollection: onResponse: title and subtitle is not valid!");
                                                        }
                                                        // The cover task is posted whenever the response
                                                        // body is present, even when neither title nor
                                                        // subtitle was usable. A failed or empty response
                                                        // posts nothing.
                                                        CollectionEngine.getHandler().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    if (getCoverPhoto(context, finalCollection) != null) {
                                                                        finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                                                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                                                    }
                                                                } catch (Throwable throwable) {
                                                                    throwable.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    Log.i(TAG, "prepareCollection: onResponse: response is not successful!");
                                                }
                                                Log.i(TAG, "prepareCollection: onResponse: timeTaken: " + (System.currentTimeMillis() - startTime) + "ms");
                                            }

                                            @Override
                                            public void onFailure(Call<LocationResponse> call, Throwable t) {
                                                Log.i(TAG, "prepareCollection: onFailure: ");
                                            }
                                        });
                                    } else {
                                        Log.i(TAG, "prepareCollection: run: locationDataList size is 0!");
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            Log.i(TAG, "prepareCollection: run: exception in LocationSDK.getInstance(context).getLocationName!!");
                            // Falls back to reverse geocoding the first cluster's average
                            // position, the same title source used when the location service is
                            // off. It then posts the cover update.
                            String albumTitle = getAlbumTitle(context, mediaCollection);
                            if (albumTitle != null && !albumTitle.isEmpty() && !albumTitle.trim().isEmpty()) {
                                Log.i(TAG, "prepareCollection: run: setTitle: " + albumTitle.trim());
                                finalCollection.setTitle(albumTitle.trim());
                                finalCollection.setTitleType("auto");
                                CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                            } else {
                                Log.i(TAG, "prepareCollection: run: setTitle:(fail) " + albumTitle);
                            }
                            CollectionEngine.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (getCoverPhoto(context, finalCollection) != null) {
                                            finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                        }
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            });
                        }
                    } else {
                        // getAlbumTitle returns an empty string when no provider gives a name,
                        // which fails the check below.
                        String albumTitle = getAlbumTitle(context, mediaCollection);
                        if (albumTitle != null && !albumTitle.isEmpty() && !albumTitle.trim().isEmpty()) {
                            Log.i(TAG, "prepareCollection: run: setTitle: " + albumTitle.trim());
                            finalCollection.setTitle(albumTitle.trim());
                            finalCollection.setTitleType("auto");
                            CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                        } else {
                            Log.i(TAG, "prepareCollection: run: setTitle:(fail) " + albumTitle);

                            // The time-based title is tried only when the place title is blank and
                            // the static auto-title flag is on. Its result is saved as it is, even
                            // when empty.
                            if (isEnableAutoTitle()) {
                                try {
                                    // Timestamps come from the static map, so media not scanned in
                                    // this process add nothing to the list.
                                    ArrayList<Long> timeStampList = new ArrayList<>();
                                    for (CollectionMediaDescriptorDatabase.Media media : finalCollection.getMediaList()) {
                                        if (media != null && media.getFilePath() != null) {
                                            MediaItem mediaItem = MEDIA_ITEM_MAP.get(media.getFilePath());
                                            if (mediaItem != null) {
                                                timeStampList.add(mediaItem.getTimestamp());
                                            }
                                        }
                                    }
                                    String albumTitle1 = getAlbumTitle(context, timeStampList, mediaCollection);
                                    Log.d(TAG, "AUTO TITLE " + albumTitle1);
                                    finalCollection.setTitle(albumTitle1);
                                    finalCollection.setTitleType("auto");
                                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        }
                        // On this path the cover update is posted whether or not a title was
                        // found.
                        CollectionEngine.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (getCoverPhoto(context, finalCollection) != null) {
                                        finalCollection.setCoverPhoto(getCoverPhoto(context, finalCollection));
                                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, finalCollection);
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });
        Log.d(TAG, "prepareCollection: - TimeTaken=" + (System.currentTimeMillis() - timeStart));
    }

    /**
     * Set just before each location request and read in that request's response callback for the
     * timing log.
     */
    private static long startTime;
    /**
     * Point list reused by every location request. It is cleared at the start of each general-path
     * title task.
     */
    private static List<LocationData> locationDataList = new ArrayList<>();

    /**
     * Settings read by Gson from the CollectionEngineParameters.json asset, matching JSON keys to
     * these field names. Gson builds the object through the no-argument constructor, so any field
     * missing from the JSON keeps the initial value shown here.
     */
    public static class CollectionEngineParameters {
        /**
         * Holds a fully qualified class name, not an instance. Callers load the class through the
         * context class loader each time they need a title.
         */
        private String defaultTitleAdapter = CollectionEngineParameters.DefaultTitleAdapter.class.getCanonicalName();
        /**
         * These flags travel with the rest of this object to the collections engine in
         * createCollections.
         */
        private boolean supportLastWeekendCollection = false;
        private boolean supportLastMonthCollection = false;
        private boolean supportLastYearCollection = false;

        public String getDefaultTitleAdapter() {
            return this.defaultTitleAdapter;
        }

        public void setDefaultTitleAdapter(String defaultTitleAdapter) {
            this.defaultTitleAdapter = defaultTitleAdapter;
        }

        public boolean isSupportLastWeekendCollection() {
            return this.supportLastWeekendCollection;
        }

        public void setSupportLastWeekendCollection(boolean supportLastWeekendCollection) {
            this.supportLastWeekendCollection = supportLastWeekendCollection;
        }

        public boolean isSupportLastMonthCollection() {
            return this.supportLastMonthCollection;
        }

        public void setSupportLastMonthCollection(boolean supportLastMonthCollection) {
            this.supportLastMonthCollection = supportLastMonthCollection;
        }

        public boolean isSupportLastYearCollection() {
            return this.supportLastYearCollection;
        }

        public void setSupportLastYearCollection(boolean supportLastYearCollection) {
            this.supportLastYearCollection = supportLastYearCollection;
        }

        /**
         * Gives every new collection the placeholder title My Book and returns null for every
         * translation key. With this adapter, weekend and month collections keep their English
         * fallbacks. It implements both TitleAdapter interfaces, so its class name can be used in
         * either parameter type.
         */
        public static class DefaultTitleAdapter implements CollectionEngineParameters.TitleAdapter, CollectionMediaDescriptorDatabase.IxriTraParameters.TitleAdapter {
            @Override
            public String getTitle(Context context) {
                return "My Book";
            }

            public String getTranslatedTitle(Context context, String str) {
                return null;
            }
        }

        /**
         * Implementations are created by reflection from a class name, so they need a public
         * no-argument constructor. getTitle supplies the default title of a new collection.
         * getTranslatedTitle maps a key, such as TITLE_ID_LAST_WEEKEND or a key from
         * TimeBaseAutoTitle, to display text, and null means no translation.
         */
        public interface TitleAdapter {

            String getTitle(Context context);

            String getTranslatedTitle(Context context, String str);
        }

        /**
         * Parsing is done by Gson even though the method declares JSONException. A malformed
         * document raises Gson's own unchecked exception, which loadIxriTraParameters catches as
         * Exception.
         */
        public static CollectionEngineParameters fromJson(String json) throws JSONException {
            Gson jsonConverter = new Gson();
            CollectionEngineParameters parameters = jsonConverter.fromJson(json, CollectionEngineParameters.class);
            return parameters;
        }
    }

    /**
     * Reads and parses the asset on every call, with no cache, so each title or collection step
     * repeats the work. Lines are joined without separators, which JSON tolerates between tokens.
     * A missing asset or a parse error returns defaultParameters unchanged.
     */
    public static CollectionEngineParameters loadIxriTraParameters(Context context, CollectionEngineParameters defaultParameters) {
        try {
            InputStream is = context.getAssets().open("CollectionEngineParameters.json");
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                text.append(line);
            }
            br.close();
            is.close();
            return CollectionEngineParameters.fromJson(text.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return defaultParameters;
        }
    }

    /**
     * Builds or completes a collection record in memory without saving it; the caller saves it.
     * medias must hold at least one path, because get(0) throws on an empty list. A negative
     * eventStartTime or eventEndTime means that bound is taken from the media's own times.
     */
    public static CollectionMediaDescriptorDatabase.Collection createCollection(Context context, List<String> medias, long eventStartTime, long eventEndTime, String eventType, CollectionMediaDescriptorDatabase.Collection collection) {
        Log.d(TAG, "createCollection: + " + collection);
        long timeStart = System.currentTimeMillis();

        if (collection == null) {
            collection = CollectionMediaDescriptorDatabase.Collections.createNewCollection(context, eventStartTime, eventEndTime, eventType);
        }
        // The cover starts as the first path and is replaced by the first landscape image, meaning
        // width greater than height. If every file is square or portrait, the first path stays.
        // Files that fail to decode are skipped.
        String collectionCoverPhoto = medias.get(0);
        for (String media : medias) {
            try {
                RectF size = MediaUtils.decodeImageFileForSize(context, media);
                if (size.width() > size.height()) {
                    collectionCoverPhoto = media;
                    break;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // This subtitle uses the collection's range as it stands now. When eventStartTime was
        // negative, it is rebuilt after the loop once the range is known.
        String subtitle = createSubTitle(context, collection);
        Log.i(TAG, "createCollection: collectionCoverPhoto: " + collectionCoverPhoto);
        collection.setCoverPhoto(collectionCoverPhoto);
        collection.setSubtitle(subtitle);
        collection.setNumberOfPhotos((long) medias.size());

        CollectionEngineParameters ixriTraParameters = loadIxriTraParameters(context, new CollectionEngineParameters());
        try {
            // With the default adapter the title is My Book. If loading fails, the collection
            // keeps whatever title it already had, but titleType is still set to default below.
            CollectionEngineParameters.TitleAdapter titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(ixriTraParameters.getDefaultTitleAdapter()).newInstance();
            collection.setTitle(titleAdapter.getTitle(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "createCollection: setTitle :" + collection.getTitle());
        collection.setTitleType("default");

        Log.d(TAG, "createCollection: " + (System.currentTimeMillis() - timeStart));

        for (String media : medias) {
            // The descriptor comes from the media database when cached, otherwise it is built from
            // the file. Paths found in the static map then copy timestamp and coordinates from it,
            // with coordinates narrowed to float. Other paths are read by ExifScanner.
            MediaDescriptorDatabase.Media cachedMedia = MediaDescriptorDatabase.Medias.query(context, media);
            if (cachedMedia == null) {
                cachedMedia = MediaDescriptorDatabase.Media.createFromFile(media);
            }
            MediaItem mediaItem = MEDIA_ITEM_MAP.get(cachedMedia.getFilePath());
            if (mediaItem != null) {
                cachedMedia.setDateTime(mediaItem.getTimestamp());
                cachedMedia.setLatitude((float) mediaItem.getLatitude());
                cachedMedia.setLongitude((float) mediaItem.getLongitude());
            } else {
                ExifScanner.scan(cachedMedia);
            }

            // The range grows to cover every dated media item. Example, assuming the collection's
            // own times start negative: with both arguments -1 and media dated 500, 200 and 800,
            // the first item sets start and end to 500, then start drops to 200 and end rises to
            // 800. A non-negative existing bound is only widened, never narrowed.
            if (eventStartTime < 0 && cachedMedia.getDateTime() != null) {
                if (collection.getEventStartTime() < 0) {
                    collection.setEventStartTime(cachedMedia.getDateTime());
                } else {
                    collection.setEventStartTime(Math.min(collection.getEventStartTime(), cachedMedia.getDateTime()));
                }
            }
            if (eventEndTime < 0 && cachedMedia.getDateTime() != null) {
                if (collection.getEventEndTime() < 0) {
                    collection.setEventEndTime(cachedMedia.getDateTime());
                } else {
                    collection.setEventEndTime(Math.max(collection.getEventEndTime(), cachedMedia.getDateTime()));
                }
            }
            // Each path becomes a link row carrying the collection id. The rows are appended to
            // the collection's list, not used to replace it.
            CollectionMediaDescriptorDatabase.Media collectionMedia = new CollectionMediaDescriptorDatabase.Media(
                    collection.getCollectionId(), media);
            collection.getMediaList().add(collectionMedia);
        }

        if (eventStartTime < 0) {
            collection.setSubtitle(createSubTitle(context, collection));
        }
        Log.d(TAG, "createCollection: - " + (System.currentTimeMillis() - timeStart));
        return collection;
    }

    /**
     * Formats the range as a single MEDIUM date in the default locale, or as start ~ end when the
     * two dates differ. It returns an empty string if formatting fails outright.
     */
    private static String createSubTitle(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        String subtitle = "";
        try {
            Date start = new Date(collection.getEventStartTime());
            Date end = new Date(collection.getEventEndTime());

            Log.d(TAG, "createSubTitle:  > start = " + start + " end = " + end);
            try {
                String formattedDateStart = DateFormat.format("dd MMM yyyy", start).toString();
                String formattedDateEnd = DateFormat.format("dd MMM yyyy", end).toString();
                // When the range spans more than one day and some stored collection starts on the
                // end day, the end moves to one day before that start, so neighbouring collections
                // don't show the same day. For example, days 3 to 5 next to a collection starting
                // on day 5 reads day 3 ~ day 4. Later list entries compare against the moved end,
                // so the cut can repeat.
                if (!formattedDateStart.equals(formattedDateEnd)) {
                    List<Long> collectionStartTimeList = CollectionMediaDescriptorDatabase.Collections.getAllCollectionStartTimeList(context);
                    if (collectionStartTimeList != null && !collectionStartTimeList.isEmpty()) {
                        for (Long collectionStartTime : collectionStartTimeList) {
                            if (collectionStartTime != null) {
                                Log.d(TAG, "createSubTitle:  >> end = " + end + " old Start = " + new Date(collectionStartTime));
                                String formattedDateCollectionEnd = DateFormat.format("dd MMM yyyy", end).toString();
                                String formattedDateCollectionStart = DateFormat.format("dd MMM yyyy", new Date(collectionStartTime)).toString();
                                if (formattedDateCollectionEnd.equals(formattedDateCollectionStart)) {
                                    Calendar cal = Calendar.getInstance();
                                    Date d = new Date(collectionStartTime);
                                    cal.setTime(d);
                                    cal.add(Calendar.DATE, -1);
                                    d = cal.getTime();
                                    end = d;

                                    Log.d(TAG, "createSubTitle: >> >> " + end);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(start);
                int year = cal.get(Calendar.YEAR);
                // A start in 1970, in the default time zone, comes from epoch zero or a time near
                // it. Replacing it with end makes both strings equal, so the subtitle shows only
                // the end date.
                if (year == 1970) {
                    start = end;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                String strStartDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(start);
                String strEndDate = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(end);

                Log.d(TAG, "createSubTitle:  >>> startDate: " + start + ", endDate: " + end + ", strStartDate: " + strStartDate + ", strEndDate: " + strEndDate);

                // The comparison uses the formatted text, so two times on the same calendar day
                // produce a single date.
                if (!strStartDate.equals(strEndDate)) {
                    subtitle = strStartDate + " ~ " + strEndDate;
                } else {
                    subtitle = strStartDate;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return subtitle;
    }

    /**
     * Looks for a landscape photo whose MemoPic state in the media database is 0, trying the list
     * out of order. It returns null for a null collection or media list, for an empty list, and
     * when no candidate qualifies.
     */
    public static String getCoverPhoto(Context context, CollectionMediaDescriptorDatabase.Collection collection) {
        if (collection == null) {
            return null;
        }
        if (collection.getMediaList() == null) {
            return null;
        }
        if (!collection.getMediaList().isEmpty()) {
            // Works on a copy, so removing tried candidates leaves the collection's own list
            // unchanged.
            List<CollectionMediaDescriptorDatabase.Media> mediaList = new ArrayList<>(collection.getMediaList());
            int currentIndex = 0;
            while (!mediaList.isEmpty()) {
                // The modulo wraps the jump back into range. With 10 media, index 0 is tried and
                // removed, leaving 9, and a jump of round(9 / 2.5) = 4 gives index 4. After that
                // removal 8 remain, a jump of round(3.2) = 3 gives 7, and so on until the list is
                // empty.
                currentIndex = (currentIndex) % mediaList.size();
                try {
                    CollectionMediaDescriptorDatabase.Media media = mediaList.get(currentIndex);
                    // When IxriTraEngine.runLabel is true, each file tried is first posted to
                    // ScannerService, whether or not it ends up as the cover.
                    if (IxriTraEngine.runLabel()) {
                        ScannerService.post(context, media.getFilePath());
                    }
                    MediaDescriptorDatabase.Media cachedMedia = MediaDescriptorDatabase.Medias.query(context, media.getMedia(context).getFilePath());
                    // Only media already in the descriptor database with a MemoPic state of
                    // exactly 0 can be chosen. A null state or an uncached file is skipped.
                    if (cachedMedia != null && cachedMedia.getMemoPicState() != null && cachedMedia.getMemoPicState() == 0) {
                        try {
                            RectF size = MediaUtils.decodeImageFileForSize(context, cachedMedia.getFilePath());
                            if (size.width() > size.height()) {
                                return cachedMedia.getFilePath();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                mediaList.remove(currentIndex);
                // Jump ahead so that the candidates are spread across the collection
                currentIndex = currentIndex + Math.round(mediaList.size() / 2.5f);
                Log.d(TAG, "getCoverPhoto: currentIndex = " + currentIndex);
            }

            if (!mediaList.isEmpty()) {
                return mediaList.get(0).getMedia(context).getFilePath();
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Titles the collection by the average position of its first cluster only. A collection with
     * no clusters makes get(0) throw.
     */
    public static String getAlbumTitle(Context context, MediaCollection mediaCollection) {
        MediaCluster mediaCluster = mediaCollection.getMediaClusterList().get(0);
        return getAlbumTitle(context, mediaCluster.getAverageLatitude(), mediaCluster.getAverageLongitude(), mediaCollection.getCollectionType());
    }

    /**
     * Builds a title from the map returned by TimeBaseAutoTitle. The first searchKey entry, once
     * translated, is a format pattern, and the timeKey entries fill its placeholders. Keys that
     * start with autotitle are translated before use; other keys are inserted as plain text.
     */
    public static String getAlbumTitle(Context context, ArrayList<Long> timeStampList, MediaCollection mediaCollection) {
        MediaCluster mediaCluster = mediaCollection.getMediaClusterList().get(0);
        Map<String, ArrayList<String>> titlemap = TimeBaseAutoTitle.getAlbumTitle(context, timeStampList,
                mediaCluster.getAverageLatitude(), mediaCluster.getAverageLongitude());
        CollectionEngineParameters ixriTraParameters = loadIxriTraParameters(context, new CollectionEngineParameters());
        CollectionEngineParameters.TitleAdapter titleAdapter = null;
        try {
            titleAdapter = (CollectionEngineParameters.TitleAdapter) context.getClassLoader().loadClass(ixriTraParameters.getDefaultTitleAdapter()).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String autoTitle = titleAdapter.getTranslatedTitle(context, titlemap.get("searchKey").get(0));
        ArrayList<String> list = titlemap.get("timeKey");
        Log.d(TAG, "KEYS " + titlemap.get("searchKey") + titlemap.get("timeKey"));

        // One time key fills one placeholder. If formatting throws, for example because the
        // pattern holds two %s but only one argument is given, the title becomes empty.
        if (list.size() == 1) {
            try {
                String timeItem;
                String formattedTitle;
                if (list.get(0).startsWith("autotitle")) {
                    timeItem = titleAdapter.getTranslatedTitle(context, list.get(0));
                    formattedTitle = String.format(autoTitle, timeItem);
                } else {
                    timeItem = list.get(0);
                    formattedTitle = String.format(autoTitle, list.get(0));
                }
                Log.i(TAG, "prepareCollection: run: translatedTitle1: " + autoTitle + ", translatedTitle2: " + timeItem + ", translatedTitle: " + formattedTitle);
                autoTitle = formattedTitle;
            } catch (Exception e) {
                autoTitle = "";
                e.printStackTrace();
            }
        } else if (list.size() == 2) {
            String timeItem1, timeItem2;
            if (list.get(0).startsWith("autotitle")) {
                timeItem1 = titleAdapter.getTranslatedTitle(context, list.get(0));
                timeItem2 = list.get(1);
            } else {
                timeItem1 = list.get(0);
                timeItem2 = list.get(1);
            }
            autoTitle = String.format(autoTitle, timeItem1, timeItem2);
        } else if (list.size() > 2) {
            autoTitle = "";
        }
        return autoTitle;
    }

    /**
     * Parses a whole XML string into a DOM Document. On any configuration or parse error it logs
     * the message and returns null.
     */
    public static Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Refuse DOCTYPE declarations so that no external entity gets resolved
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Throwable e) {
            // Used when the parser rejects that feature: entity references are then left
            // unexpanded rather than replaced by their content.
            dbf.setExpandEntityReferences(false);
        }
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (Throwable e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        return doc;
    }

    /**
     * Returns the text of the first descendant element with the given tag. When there is none,
     * item(0) is null and the result is an empty string.
     */
    public static String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return CollectionEngine.getElementValue(n.item(0));
    }

    /**
     * Returns the value of the first direct text child, skipping child elements. Nested text is
     * not read. A null node, or a node without a direct text child, gives an empty string.
     */
    public final static String getElementValue(Node elem) {
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }

        }
        return "";
    }

    /**
     * Reverse-geocodes through the public Nominatim service and returns the most specific name it
     * recognises. It checks address keys in a fixed order, from landmarks and lodging through
     * cities and districts to rural places and state, and ends with the country. Because each
     * check also needs a country value, a response without a country yields null. Network, HTTP
     * and parse errors also yield null.
     */
    private static String getPlaceNameOpenstreetmap(double latitude, double longitude, boolean useDeviceLanguage) {
        String placeName = null;
        String country = null;

        // Only the exact point 0,0 is rejected. A zero on just one axis is still looked up.
        if (latitude == 0.0d && longitude == 0.0d) {
            Log.i(TAG, "getPlaceNameOpenstreetmap: latitude 0, longitude 0, return null");
            return null;
        }
        Log.i(TAG, "getPlaceNameOpenstreetmap: latitude: " + latitude + ", longitude: " + longitude + ", useDeviceLanguage: " + useDeviceLanguage);
        HttpURLConnection connection = null;
        InputStream input = null;
        try {
            // Coordinates are appended using Java's double formatting; for example, 48.1 and -0.5
            // give lat=48.1&lon=-0.5. When requested, accept-language is set to the device's
            // language code.
            String streetUrl = "https://nominatim.openstreetmap.org/reverse?format=json&lat=" + latitude + "&lon=" + longitude;
            if (useDeviceLanguage) {
                Log.i(TAG, "getPlaceNameOpenstreetmap: Locale.getDefault().getLanguage(): " + Locale.getDefault().getLanguage());
                streetUrl = streetUrl + "&accept-language=" + Locale.getDefault().getLanguage();
            }
            Log.i(TAG, "getPlaceNameOpenstreetmap: streetUrl: " + streetUrl);
            URL url = new URL(streetUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", "ixritra/1.0");
            connection.connect();
            int status = connection.getResponseCode();
            Log.i(TAG, "getPlaceNameOpenstreetmap: status: " + status);
            String strJsonResponse = null;
            // Non-200 responses are still read, from the error stream, and parsed. A body without
            // an address object throws and ends in the outer catch with a null result.
            if (status != HttpURLConnection.HTTP_OK) {
                input = connection.getErrorStream();
            } else {
                input = connection.getInputStream();
            }
            strJsonResponse = new String(ByteStreams.toByteArray(input));
            Log.i(TAG, "getPlaceNameOpenstreetmap: strJsonResponse: " + strJsonResponse);
            // getJSONObject throws when the address key is absent, so that case also lands in the
            // outer catch.
            JSONObject jsonAddress = new JSONObject(strJsonResponse).getJSONObject("address");
            if (jsonAddress != null) {

                try {
                    if (jsonAddress.has("country")) {
                        country = jsonAddress.getString("country");
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // Every block below follows the same rule. The key must exist, and its value must
                // be longer than one character and differ from the country ignoring case; the
                // first value that passes is returned. Errors inside a block are printed and the
                // next key is tried.
                try {
                    if (jsonAddress.has("museum")) {
                        String museum = jsonAddress.getString("museum");
                        if (country != null && museum != null && museum.length() > 1
                                && !country.equalsIgnoreCase(museum)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return museum: " + museum);
                            return museum;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    if (jsonAddress.has("zoo")) {
                        String zoo = jsonAddress.getString("zoo");
                        if (country != null && zoo != null && zoo.length() > 1
                                && !country.equalsIgnoreCase(zoo)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return zoo: " + zoo);
                            return zoo;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("theme_park")) {
                        String theme_park = jsonAddress.getString("theme_park");
                        if (country != null && theme_park != null && theme_park.length() > 1
                                && !country.equalsIgnoreCase(theme_park)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return theme_park: " + theme_park);
                            return theme_park;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("park")) {
                        String park = jsonAddress.getString("park");
                        if (country != null && park != null && park.length() > 1
                                && !country.equalsIgnoreCase(park)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return park: " + park);
                            return park;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // Some keys are held in variables declared outside their blocks so the summary log
                // below can print their values.
                String national_park = null;
                try {
                    if (jsonAddress.has("national_park")) {
                        national_park = jsonAddress.getString("national_park");
                        if (country != null && national_park != null && national_park.length() > 1
                                && !country.equalsIgnoreCase(national_park)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return national_park: " + national_park);
                            return national_park;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("attraction")) {
                        String attraction = jsonAddress.getString("attraction");
                        if (country != null && attraction != null && attraction.length() > 1
                                && !country.equalsIgnoreCase(attraction)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return attraction: " + attraction);
                            return attraction;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("hotel")) {
                        String hotel = jsonAddress.getString("hotel");
                        if (country != null && hotel != null && hotel.length() > 1
                                && !country.equalsIgnoreCase(hotel)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return hotel: " + hotel);
                            return hotel;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    if (jsonAddress.has("motel")) {
                        String motel = jsonAddress.getString("motel");
                        if (country != null && motel != null && motel.length() > 1
                                && !country.equalsIgnoreCase(motel)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return motel: " + motel);
                            return motel;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    if (jsonAddress.has("guest_house")) {
                        String guest_house = jsonAddress.getString("guest_house");
                        if (country != null && guest_house != null && guest_house.length() > 1
                                && !country.equalsIgnoreCase(guest_house)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return guest_house: " + guest_house);
                            return guest_house;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("caravan_site")) {
                        String caravan_site = jsonAddress.getString("caravan_site");
                        if (country != null && caravan_site != null && caravan_site.length() > 1
                                && !country.equalsIgnoreCase(caravan_site)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return caravan_site: " + caravan_site);
                            return caravan_site;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("viewpoint")) {
                        String viewpoint = jsonAddress.getString("viewpoint");
                        if (country != null && viewpoint != null && viewpoint.length() > 1
                                && !country.equalsIgnoreCase(viewpoint)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return viewpoint: " + viewpoint);
                            return viewpoint;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("hostel")) {
                        String hostel = jsonAddress.getString("hostel");
                        if (country != null && hostel != null && hostel.length() > 1
                                && !country.equalsIgnoreCase(hostel)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return hostel: " + hostel);
                            return hostel;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("bed_and_breakfast")) {
                        String bed_and_breakfast = jsonAddress.getString("bed_and_breakfast");
                        if (country != null && bed_and_breakfast != null && bed_and_breakfast.length() > 1
                                && !country.equalsIgnoreCase(bed_and_breakfast)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return bed_and_breakfast: " + bed_and_breakfast);
                            return bed_and_breakfast;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("chalet")) {
                        String chalet = jsonAddress.getString("chalet");
                        if (country != null && chalet != null && chalet.length() > 1
                                && !country.equalsIgnoreCase(chalet)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return chalet: " + chalet);
                            return chalet;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("picnic_site")) {
                        String picnic_site = jsonAddress.getString("picnic_site");
                        if (country != null && picnic_site != null && picnic_site.length() > 1
                                && !country.equalsIgnoreCase(picnic_site)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return picnic_site: " + picnic_site);
                            return picnic_site;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String airport = null;
                try {
                    if (jsonAddress.has("airport")) {
                        airport = jsonAddress.getString("airport");
                        if (country != null && airport != null && airport.length() > 1
                                && !country.equalsIgnoreCase(airport)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return airport: " + airport);
                            return airport;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // Cities are checked after landmarks and lodging, so a museum inside a city is
                // named instead of the city.
                String city = null;
                try {
                    if (jsonAddress.has("city")) {
                        city = jsonAddress.getString("city");
                        if (country != null && city != null && city.length() > 1
                                && !country.equalsIgnoreCase(city)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return city: " + city);
                            return city;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("school")) {
                        String school = jsonAddress.getString("school");
                        if (country != null && school != null && school.length() > 1
                                && !country.equalsIgnoreCase(school)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return school: " + school);
                            return school;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    if (jsonAddress.has("mall")) {
                        String mall = jsonAddress.getString("mall");
                        if (country != null && mall != null && mall.length() > 1
                                && !country.equalsIgnoreCase(mall)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return mall: " + mall);
                            return mall;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String suburb = null;
                try {
                    if (jsonAddress.has("suburb")) {
                        suburb = jsonAddress.getString("suburb");
                        if (country != null && suburb != null && suburb.length() > 1
                                && !country.equalsIgnoreCase(suburb)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return suburb: " + suburb);
                            return suburb;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String county = null;
                try {
                    if (jsonAddress.has("county")) {
                        county = jsonAddress.getString("county");
                        if (country != null && county != null && county.length() > 1
                                && !country.equalsIgnoreCase(county)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return county: " + county);
                            return county;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String locality = null;
                try {
                    if (jsonAddress.has("locality")) {
                        locality = jsonAddress.getString("locality");
                        if (country != null && locality != null && locality.length() > 1
                                && !country.equalsIgnoreCase(locality)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return locality: " + locality);
                            return locality;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String region = null;
                try {
                    if (jsonAddress.has("region")) {
                        region = jsonAddress.getString("region");
                        if (country != null && region != null && region.length() > 1
                                && !country.equalsIgnoreCase(region)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return region: " + region);
                            return region;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }


                String island = null;
                try {
                    if (jsonAddress.has("island")) {
                        island = jsonAddress.getString("island");
                        if (country != null && island != null && island.length() > 1
                                && !country.equalsIgnoreCase(island)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet island: " + island);
                            return island;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String town = null;
                try {
                    if (jsonAddress.has("town")) {
                        town = jsonAddress.getString("town");
                        if (country != null && town != null && town.length() > 1
                                && !country.equalsIgnoreCase(town)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet town: " + town);
                            return town;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String moor = null;
                try {
                    if (jsonAddress.has("moor")) {
                        moor = jsonAddress.getString("moor");
                        if (country != null && moor != null && moor.length() > 1
                                && !country.equalsIgnoreCase(moor)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet moor: " + moor);
                            return moor;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String waterways = null;
                try {
                    if (jsonAddress.has("waterways")) {
                        waterways = jsonAddress.getString("waterways");
                        if (country != null && waterways != null && waterways.length() > 1
                                && !country.equalsIgnoreCase(waterways)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet waterways: " + waterways);
                            return waterways;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String village = null;
                try {
                    if (jsonAddress.has("village")) {
                        village = jsonAddress.getString("village");
                        if (country != null && village != null && village.length() > 1
                                && !country.equalsIgnoreCase(village)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet village: " + village);
                            return village;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String hamlet = null;
                try {
                    if (jsonAddress.has("hamlet")) {
                        hamlet = jsonAddress.getString("hamlet");
                        if (country != null && hamlet != null && hamlet.length() > 1
                                && !country.equalsIgnoreCase(hamlet)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: hamlet hamlet: " + hamlet);
                            return hamlet;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String farm = null;
                try {
                    if (jsonAddress.has("farm")) {
                        farm = jsonAddress.getString("farm");
                        if (country != null && farm != null && farm.length() > 1
                                && !country.equalsIgnoreCase(farm)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return farm: " + farm);
                            return farm;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String islet = null;
                try {
                    if (jsonAddress.has("islet")) {
                        islet = jsonAddress.getString("islet");
                        if (country != null && islet != null && islet.length() > 1
                                && !country.equalsIgnoreCase(islet)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return islet: " + islet);
                            return islet;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                String road = null;
                try {
                    if (jsonAddress.has("road")) {
                        road = jsonAddress.getString("road");
                        if (country != null && road != null && road.length() > 1
                                && !country.equalsIgnoreCase(road)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return road: " + road);
                            return road;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // state is the last candidate. When it is missing or equals the country, the
                // country becomes the result.
                String state = null;
                try {
                    if (jsonAddress.has("state")) {
                        state = jsonAddress.getString("state");
                        if (country != null && state != null && state.length() > 1
                                && !country.equalsIgnoreCase(state)) {
                            Log.i(TAG, "getPlaceNameOpenstreetmap: return state: " + state);
                            return state;
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // These keys are read without a has check, so a missing key throws and the error
                // is printed. Their values only feed the log line below and never become the
                // result.
                String municipality = null;
                try {
                    municipality = jsonAddress.getString("municipality");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String district = null;
                try {
                    district = jsonAddress.getString("district");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String borough = null;
                try {
                    borough = jsonAddress.getString("borough");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String croft = null;
                try {
                    croft = jsonAddress.getString("croft");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String subdivision = null;
                try {
                    subdivision = jsonAddress.getString("subdivision");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String neighbourhood = null;
                try {
                    neighbourhood = jsonAddress.getString("neighbourhood");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String building = null;
                try {
                    building = jsonAddress.getString("building");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String house_number = null;
                try {
                    house_number = jsonAddress.getString("house_number");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                String restaurant = null;
                try {
                    restaurant = jsonAddress.getString("restaurant");
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                Log.i(TAG, "getPlaceNameOpenstreetmap: country: " + country + "\n" + ", state: " + state + "\n" + ", region: " + region + "\n" + ", county: " + county
                        + "\n" + ", city: " + city + "\n" + ", island: " + island
                        + "\n" + ", town: " + town + "\n" + ", moor: " + moor + "\n" + ", waterways: " + waterways
                        + "\n" + ", village: " + village + "\n" + ", hamlet: " + hamlet
                        + "\n" + ", municipality: " + municipality + "\n" + ", district: " + district + "\n" + ", borough: " + borough
                        + "\n" + ", airport: " + airport + "\n" + ", national_park: " + national_park
                        + "\n" + ", suburb: " + suburb + "\n" + ", croft: " + croft + "\n" + ", subdivision: " + subdivision
                        + "\n" + ", farm: " + farm + "\n" + ", locality: " + locality + "\n" + ", islet: " + islet
                        + "\n" + ", neighbourhood: " + neighbourhood + "\n" + ", getPlaceNameOpenstreetmap: building: " + building + "\n" + ", house_number: " + house_number
                        + "\n" + ", road: " + road + "\n" + ", restaurant: " + restaurant);

                // Nothing more specific found: fall back to the country
                placeName = country;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // Closed on every path, including the earlier returns.
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        Log.i(TAG, "getPlaceNameOpenstreetmap: return country: " + placeName);
        return placeName;
    }

    /**
     * Asks GeoNames findNearbyPlaceName for the local-language name and returns the toponymName
     * text of the first geoname element. Any failure yields null, including a body getDomElement
     * cannot parse or a response without a geoname element. A geoname with no toponym text yields
     * an empty string.
     */
    private static String getPlaceNameGeoNames(double latitude, double longitude) {
        String placeName = null;
        try {
            String placeNameUrl = "https://www.geonames.org/findNearbyPlaceName?lang=local&lat=" + latitude + "&lng=" + longitude;
            URL url = new URL(placeNameUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            String placeNameXml = new String(ByteStreams.toByteArray(input));
            input.close();
            Log.i(TAG, "getPlaceName: placeNameXml: " + placeNameXml);
            Document doc = getDomElement(placeNameXml);
            NodeList nodeList = doc.getElementsByTagName(KEY_PARENT_NODE);
            Log.i(TAG, "getPlaceName: nodeList.getLength(): " + nodeList.getLength());
            Element element = (Element) nodeList.item(0);
            placeName = CollectionEngine.getValue(element, KEY_TOPONYM_NAME);
            Log.i(TAG, "getPlaceName: toponymName: " + placeName);
            connection.disconnect();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return placeName;
    }

    private static String getLocationNames() {
        String placeName = null;
        try {
            // A system property can replace the default base URL; the path get_location_names/ is
            // appended to whichever base is used.
            String placeNameUrl = System.getProperty("puppibook.placenames.url", "http://api.placenames.example/") + "get_location_names/";
            URL url = new URL(placeNameUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            int status = connection.getResponseCode();
            Log.i(TAG, "getLocationNames: status: " + status);
            String strJsonResponse = null;
            InputStream input = null;
            if (status != HttpURLConnection.HTTP_OK) {
                input = connection.getErrorStream();
            } else {
                input = connection.getInputStream();
            }
            // Error responses are read from the error stream and parsed the same way as successful
            // ones. Any exception along the way, including a missing JSON key, is printed and
            // leaves the name null.
            strJsonResponse = new String(ByteStreams.toByteArray(input));
            Log.i(TAG, "getLocationNames: strJsonResponse: " + strJsonResponse);
            JSONObject jsonGetNames = new JSONObject(strJsonResponse);
            placeName = jsonGetNames.getString("title");
            Log.i(TAG, "getLocationNames: title, locationName: " + placeName);
            if (placeName == null) {
                placeName = jsonGetNames.getString("subtitle");
                Log.i(TAG, "getLocationNames: subtitle, locationName: " + placeName);
            }
            input.close();
            connection.disconnect();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        Log.i(TAG, "getLocationNames: locationName: " + placeName);
        return placeName;
    }

    /**
     * Picks a place title for a position. OpenStreetMap is used when the manifest meta-data
     * enable.openstreetmap is true, otherwise GeoNames when enable.geonames is true. The platform
     * Geocoder is used when neither flag is set or the chosen service gives no name of at least
     * two characters. Returns an empty string when nothing is found.
     */
    private static String getAlbumTitle(Context context, double latitude, double longitude, String eventType) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean enableOpenStreetMap = false;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                enableOpenStreetMap = bundle.getBoolean("enable.openstreetmap", false);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        boolean enableGeoNames = false;
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            if (bundle != null) {
                enableGeoNames = bundle.getBoolean("enable.geonames", false);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // When both flags are set, OpenStreetMap wins, and GeoNames is not tried after an
        // OpenStreetMap miss.
        if (enableOpenStreetMap) {
            boolean useDeviceLanguage = false;
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                if (bundle != null) {
                    useDeviceLanguage = bundle.getBoolean("use.device.language", false);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                String placeName = getPlaceNameOpenstreetmap(latitude, longitude, useDeviceLanguage);
                if (placeName != null && placeName.length() > 1) {
                    Log.i(TAG, "getAlbumTitle: (OPENSTREETMAP) title: " + placeName);
                    stringBuilder.append(placeName);
                    return stringBuilder.toString();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else if (enableGeoNames) {
            try {
                String placeName = getPlaceNameGeoNames(latitude, longitude);
                if (placeName != null && placeName.length() > 1) {
                    Log.i(TAG, "getAlbumTitle: (GEONAMES) title: " + placeName);
                    stringBuilder.append(placeName);
                    return stringBuilder.toString();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> list = null;
        try {
            // A blocking lookup asking for one result in the device locale. A null or empty result
            // leaves the title empty.
            list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list != null && !list.isEmpty()) {
                Address address = list.get(0);

                boolean useLocalityForBasicEvent = false;
                try {
                    ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = app.metaData;
                    if (bundle != null) {
                        useLocalityForBasicEvent = bundle.getBoolean("use.locality_title.for_basic_event", false);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                Log.i(TAG, "getAlbumTitle: eventType: " + eventType + ", useLocalityForBasicEvent: " + useLocalityForBasicEvent);
                if (address != null) {
                    Log.i(TAG, "getAlbumTitle: address: " + address.toString() + ", mSubLocality: " + address.getSubLocality());
                    // With use.locality_title.for_basic_event, location and basic collections take
                    // the first of locality, admin area, sub-admin area, sub-locality and
                    // thoroughfare that is longer than one character and differs from the country;
                    // if none qualifies they use the country. Other collection types use the
                    // country. Without the flag, only location collections try the locality first.
                    if (useLocalityForBasicEvent) {
                        if (eventType != null && (eventType.equals("collection_type_location") || eventType.equals("collection_type_basic"))) {
                            String title = address.getCountryName();
                            if (address.getLocality() != null && address.getLocality().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getLocality())) {
                                Log.i(TAG, "getAlbumTitle: use Locality");
                                title = address.getLocality();
                            } else if (address.getAdminArea() != null && address.getAdminArea().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getAdminArea())) {
                                Log.i(TAG, "getAlbumTitle: use AdminArea");
                                title = address.getAdminArea();
                            } else if (address.getSubAdminArea() != null && address.getSubAdminArea().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getSubAdminArea())) {
                                Log.i(TAG, "getAlbumTitle: use SubAdminArea");
                                title = address.getSubAdminArea();
                            } else if (address.getSubLocality() != null && address.getSubLocality().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getSubLocality())) {
                                Log.i(TAG, "getAlbumTitle: use SubLocality");
                                title = address.getSubLocality();
                            } else if (address.getThoroughfare() != null && address.getThoroughfare().length() > 1 && !address.getCountryName().equalsIgnoreCase(address.getThoroughfare())) {
                                Log.i(TAG, "getAlbumTitle: use Thoroughfare");
                                title = address.getThoroughfare();
                            }
                            Log.i(TAG, "getAlbumTitle: title: " + title);
                            stringBuilder.append(title);
                        } else {
                            Log.i(TAG, "getAlbumTitle: eventType: " + eventType + ", (event type is not location not basic) address.getCountryName(): " + address.getCountryName());
                            stringBuilder.append(address.getCountryName());
                        }
                    } else {
                        if (eventType != null && eventType.equals("collection_type_location")) {
                            if (address.getLocality() != null && address.getLocality().length() > 1) {
                                Log.i(TAG, "getAlbumTitle: LOCATION EVENT - address.getLocality(): " + address.getLocality());
                                stringBuilder.append(address.getLocality());
                            } else {
                                Log.i(TAG, "getAlbumTitle: LOCATION EVENT - address.getCountryName(): " + address.getCountryName());
                                stringBuilder.append(address.getCountryName());
                            }
                        } else {
                            Log.i(TAG, "getAlbumTitle: address.getCountryName(): " + address.getCountryName());
                            stringBuilder.append(address.getCountryName());
                        }
                    }
                } else {
                    Log.i(TAG, "getAlbumTitle: address is null!");
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Log.i(TAG, "getAlbumTitle: stringBuilder.toString(): " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Starts the shared background thread on the first call and returns the same Handler
     * afterwards. Tasks posted to it run one at a time, in posting order.
     */
    public static Handler getHandler() {
        if (handlerThreadBackground == null) {
            handlerThreadBackground = new HandlerThread(CollectionEngine.class.getSimpleName());
            handlerThreadBackground.start();
            handlerBackground = new Handler(handlerThreadBackground.getLooper());
        }
        return handlerBackground;
    }

    public static boolean isEnableDranotoLocationApi() {
        Log.i(TAG, "isEnableDranotoLocationApi: enableDranotoLocationApi: " + enableDranotoLocationApi);
        return enableDranotoLocationApi;
    }

    /**
     * The change affects tasks that run after it, including tasks already posted, because each
     * task reads the flag when it runs.
     */
    public static void setEnableDranotoLocationApi(boolean enableDranotoLocationApi) {
        Log.i(TAG, "setEnableDranotoLocationApi: enableDranotoLocationApi: " + enableDranotoLocationApi);
        CollectionEngine.enableDranotoLocationApi = enableDranotoLocationApi;
    }

    public static boolean isEnableAutoTitle() {
        Log.i(TAG, "isEnableAutoTitle: enableAutoTitle: " + enableAutoTitle);
        return enableAutoTitle;
    }

    public static void setEnableAutoTitle(boolean enableAutoTitle) {
        Log.i(TAG, "setEnableAutoTitle: enableAutoTitle: " + enableAutoTitle);
        CollectionEngine.enableAutoTitle = enableAutoTitle;
    }

    /**
     * onProgress receives percentages from 0 to 100 during a scan, then 101 once the scan ends. It
     * is called on the scan thread.
     */
    public interface Callback {
        void onProgress(int progress);
    }

}
