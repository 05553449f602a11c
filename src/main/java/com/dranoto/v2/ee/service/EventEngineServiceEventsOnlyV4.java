/*
 * Scans MediaStore for external JPEG images under DCIM whose date taken lies outside the range
 * already processed, and turns them into photo collections. The range is kept as first and last
 * timestamps in preferences. onStartCommand hands the work to a named background thread. addMedias
 * reads the cursor newest-first and collects matching items. Every 1000 items, and once for the
 * remainder, it calls createCluster, which clusters the batch and then runs event detection
 * through createEvent. Each basic event goes to prepareEvent and createCollection, which build or
 * reuse a collection with its cover, date subtitle and media rows. The static MEDIA_ITEM_MAP
 * carries MediaStore metadata from addMedias to createCollection until the scan ends. A progress
 * preference moves from -1 through percentages to 101, and getCurrentProgress watches it through a
 * content observer.
 */
package com.dranoto.v2.ee.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.sp.SharedPreferences;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.service.EventFinder;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.MediaEventsCallback;
import com.dranoto.mediaevents.MediaEventsEngineV2;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.videostory.VideoStorySettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEngineServiceEventsOnlyV4 extends Service {
    /**
     * Thread name given to ThreadFactory.post, so the scan runs off the main thread on which
     * Android calls onStartCommand.
     */
    private static final String RENDER_THREAD = "render.thread";
    /**
     * Intent extra key for the job type string; the value is only logged to JobLogger and passed
     * along, and perform does not branch on it.
     */
    public static final String JOB_TYPE = "job.type";
    private static final boolean ENABLE_SEGMENT_PROCESS = true;

    /**
     * Batch size for addMedias: when the pending list reaches this count it is clustered and
     * searched for events, so 2500 matching images give batches of 1000, 1000 and a final 500.
     */
    private static final int SEGMENT_MAX = 1000;

    /**
     * Intent extra key for a serialized EngineUtils.SaveExParams, which onStartCommand casts back
     * into the field below.
     */
    public static final String SAVE_EX_PARAMS = "save.ex.params";
    public static final String JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL = "ALBUM_STORY_DEMO_TRIGGER_MANUAL";
    /**
     * Maps file path to the MediaItem built from MediaStore columns; filled by addMedias and read
     * by createCollection and pushToYearBook to seed descriptors for files not yet in the media
     * database; cleared when addMedias ends.
     */
    private static final Map<String, MediaItem> MEDIA_ITEM_MAP = new HashMap<>();
    /**
     * Preference key for the newest date taken in milliseconds already scanned;
     * getLastMediaDateTime returns 0 when it is absent.
     */
    public static final String KEY_LAST_MEDIA_DATE_TIME = "key.last.media.date.time";
    /**
     * Preference key for the oldest date taken already scanned; getFirstMediaDateTime returns
     * Long.MAX_VALUE when it is absent.
     */
    public static final String KEY_FIRST_MEDIA_DATE_TIME = "key.first.media.date.time";
    /**
     * Preference key for scan progress: -1 while starting, 0 to 100 as a percentage of cursor
     * rows, then 101 when done.
     */
    public static final String KEY_ADD_MEDIAS_PROGRESS = "key.add.medias.progress";
    public static final String COLLECTION_ID = "collection.id";

    /**
     * Package-private so PerformTask can log under the same tag.
     */
    static final String TAG = EventEngineServiceEventsOnlyV4.class.getSimpleName();
    /**
     * Created lazily together with its thread in pushToYearBook; posts year-book work to that
     * thread's looper.
     */
    private Handler handlerYearBook;
    private HandlerThread handlerThreadYearBook;

    public EventEngineServiceEventsOnlyV4() {
    }

    /**
     * Holds the parameters from the last start intent that carried them, or the special-case
     * defaults when the system restarts the service with a null intent.
     */
    private EngineUtils.SaveExParams saveExParams;

    /**
     * Every path returns START_STICKY, so after the process is killed Android may restart the
     * service with a null intent, which takes the else branch below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ManualVideoStoryEngineApi.logBuildVersion();

        final String jobType;
        EventEngine.Job job = EventEngine.getCurrentJob(getApplicationContext());

        Log.d(TAG, "onStartCommand: " + intent + " " + job);

        if (intent != null) {
            // Returns null when the extra is absent, which leaves any earlier saveExParams in
            // place.
            Serializable sp = intent.getSerializableExtra(SAVE_EX_PARAMS);

            if (sp != null) {
                saveExParams = (EngineUtils.SaveExParams) sp;
            }

            // May be null when the intent has no job type extra.
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            // A null intent with a job the user stopped only records STOPPED and returns, so no
            // scan starts after a sticky restart.
            if (job != null && job.getUserStatus() == EventEngine.JobStatus.USER_STOPPED) {
                EventEngine.Jobs.updateStatus(getApplicationContext(), job, EventEngine.JobStatus.STOPPED);

                return Service.START_STICKY;
            } else {
                // Restart without a user stop: fall back to the special-case parameters and a
                // "default" job type.
                saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(this);

                jobType = "default";
            }
        }

        // The scan does database and file work, so it leaves the main thread here.
        performInBackground(jobType, intent);

        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void performInBackground(final String jobType, final Intent intent) {
        ThreadFactory.post(RENDER_THREAD,
                new Runnable() {
                    @Override
                    public void run() {
                        // Starts the job log file before perform and stops it afterwards, so all
                        // of the scan's logging goes to that file.
                        JobLogger.start(AlbumStoryUtils.getOutputFile(getApplicationContext()).getAbsolutePath());
                        JobLogger.log(TAG, jobType);

                        perform(jobType, intent);

                        JobLogger.stop();
                    }
                }
        );
    }

    /**
     * Package-private and final so PerformTask can call it; it scans only external images with the
     * JPEG MIME type, and it uses neither jobType nor intent.
     */
    final void perform(final String jobType, final Intent intent) {
        Log.d(TAG, "perform: +");
        addMedias(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaDescriptorDatabase.MediaType.IMAGE, new String[]{"image/jpeg"});

        Log.d(TAG, "perform: -");
    }

    /**
     * Gathers all file paths from the event's clusters and looks up existing collections with the
     * same event type that duplicate its time range. It reuses one, deletes the rest, builds the
     * collection, then links the event to it and marks it created in the events database.
     */
    private static void prepareEvent(Context context, MediaEvent me, long eventSearchId) {
        long startTime = System.currentTimeMillis();

        List<String> mediasList = new ArrayList<>();

        for (MediaCluster mc : me.getMediaClusterList()) {
            mediasList.addAll(mc.getMediaFilePathsList());
        }

        long mediaStartTimeMS = me.getEventStartTimeMs();
        long mediaEndTimeMS = me.getEventEndTimeMs();
        String mediaEventType = me.getEventType();
        String bookTitle = AlbumStoryUtils.getAlbumTitle(context, me);

        CollectionMediaDescriptorDatabase.Collection collectionReuse = null;
        Log.d(TAG, "prepareEvent: " + new Date(mediaStartTimeMS) + " " + new Date(mediaEndTimeMS));

        List<CollectionMediaDescriptorDatabase.Collection> duplicateItems = CollectionMediaDescriptorDatabase.Collections.queryForDuplicate(context,
                mediaStartTimeMS,
                mediaEndTimeMS,
                mediaEventType);

        // Keep the first collection covered by this event, drop all other duplicates
        for (CollectionMediaDescriptorDatabase.Collection el : duplicateItems) {
            Log.d(TAG, "prepareEvent: " + new Date(el.getEventStartTime()) + " " + new Date(el.getEventEndTime()) + " " + new Date(mediaStartTimeMS) + " " + new Date(mediaEndTimeMS));

            // Example: for an event from 10:00 to 18:00, a collection from 12:00 to 15:00 lies
            // inside it and is reused. One from 09:00 to 15:00 starts earlier and is deleted, and
            // a second inside one is also deleted because a reuse is already chosen.
            if (collectionReuse == null && (
                    mediaStartTimeMS <= el.getEventStartTime() && mediaEndTimeMS >= el.getEventEndTime()
            )) {
                collectionReuse = el;
            } else {
                CollectionMediaDescriptorDatabase.Collections.delete(context, el.getCollectionId());
            }
        }

        CollectionMediaDescriptorDatabase.Collection collection = createCollection(
                context,
                mediasList,
                mediaStartTimeMS,
                mediaEndTimeMS,
                mediaEventType,
                bookTitle,
                collectionReuse,
                eventSearchId);
        // The collection id is stored as the event's output path, which is how the event points to
        // its collection.
        me.setVsOutputFilePath(collection.getCollectionId());

        me.setVsCreated(true);
        MediaEventsDataSource mds = new MediaEventsDataSource(context);
        // Writes the created flag and output path to the media events database so the event is
        // recorded as handled.
        mds.updateVSCreationStatusForEvent(me);
        Log.d(TAG, "prepareEvent: - 01 TimeTaken=" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Starts from the reused collection or a new one, then sets cover, subtitle, photo count and
     * title. Each path becomes a collection media entry, and files missing from the media database
     * get a descriptor first. A negative eventStartMS or eventEndMS means the bound is derived
     * from media dates and the subtitle is rebuilt. Media rows are written before the collection
     * row, and the returned object is the in-memory collection.
     */
    public static CollectionMediaDescriptorDatabase.Collection createCollection(final Context context, List<String> mediasList, long eventStartMS, long eventEndMS, String eventType, String bookTitle, CollectionMediaDescriptorDatabase.Collection collectionReuse, long eventSearchId) {
        long startTime = System.currentTimeMillis();

        CollectionMediaDescriptorDatabase.Collection collection;

        if (collectionReuse != null) {
            collection = collectionReuse;
        } else {
            collection = CollectionMediaDescriptorDatabase.Collections.createNewCollection(context, eventStartMS, eventEndMS, eventType);
        }

        // Expects at least one cover candidate for the paths, since only the first one is taken.
        String coverPhotoPath = AlbumStoryUtils.getCoverPhotoList(context, mediasList).get(0);

        // Subtitle from the collection's own start and end, not the event's, so a reused
        // collection keeps its stored range. Same day gives "dd MMM yyyy", same month gives "dd -
        // dd MMM yyyy", and same year gives "dd MMM - dd MMM yyyy". Otherwise both full dates are
        // joined with " - ".
        String sb = DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString())
                ? DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString()
                : DateFormat.format("MMM yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("MMM yyyy", new Date(collection.getEventEndTime())).toString())
                ? DateFormat.format("dd", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString()
                : DateFormat.format("yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("yyyy", new Date(collection.getEventEndTime())).toString())
                ? DateFormat.format("dd MMM", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString()
                : DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString();

        // An empty or null title from AlbumStoryUtils falls back to a fixed default.
        if (bookTitle == null || bookTitle.isEmpty()) {
            bookTitle = "My Book";
        }

        collection.setCoverPhoto(coverPhotoPath);
        collection.setSubtitle(sb);
        // Counts every path, including those whose descriptor is created below.
        collection.setNumberOfPhotos((long) mediasList.size());
        collection.setTitle(bookTitle);

        Log.d(TAG, "createCollection: 00 " + (System.currentTimeMillis() - startTime));

        for (String el : mediasList) {
            CollectionMediaDescriptorDatabase.Media collectionMedia;

            // Known file: only the link is made. Unknown file: a descriptor is built from the
            // file, overlaid with MediaStore values from MEDIA_ITEM_MAP, scanned with the EXIF and
            // bitmap scanners, and stored.
            if (MediaDescriptorDatabase.Medias.query(context, el) != null) {
                collectionMedia = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), el);
                Log.d(TAG, "createCollection: " + eventStartMS);

                // Widening runs only when the caller passed a negative start, and a negative
                // collection start is taken as unset. Dates of 10, 5 and 20 set the start to 10,
                // then lower it to 5.
                if (eventStartMS < 0 && collectionMedia.getMedia(context).getDateTime() != null) {
                    if (collection.getEventStartTime() < 0) {
                        collection.setEventStartTime(collectionMedia.getMedia(context).getDateTime());
                    } else if (collection.getEventStartTime() > collectionMedia.getMedia(context).getDateTime()) {
                        collection.setEventStartTime(collectionMedia.getMedia(context).getDateTime());
                    }
                }
                // Mirror of the start logic for the end: dates of 10, 5 and 20 give an end of 10,
                // then 20.
                if (eventEndMS < 0 && collectionMedia.getMedia(context).getDateTime() != null) {
                    if (collection.getEventEndTime() < 0) {
                        collection.setEventEndTime(collectionMedia.getMedia(context).getDateTime());
                    } else if (collection.getEventEndTime() < collectionMedia.getMedia(context).getDateTime()) {
                        collection.setEventEndTime(collectionMedia.getMedia(context).getDateTime());
                    }
                }

                Log.d(TAG, "createCollection: 01 " + (System.currentTimeMillis() - startTime));
            } else {
                MediaDescriptorDatabase.Media mdItem = MediaDescriptorDatabase.Media.createFromFile(el);
                // Present only while addMedias is running and has seen this path, or before the
                // map is cleared.
                MediaItem mediaItem = MEDIA_ITEM_MAP.get(mdItem.getFilePath());

                if (mediaItem != null) {
                    mdItem.setDateTime(mediaItem.getTimestamp());
                    mdItem.setDuration(mediaItem.getDuration());
                    mdItem.setLatitude((float) mediaItem.getLatitude());
                    mdItem.setLongitude((float) mediaItem.getLongitude());
                }

                // The scanners run after the MediaStore overlay, on the same descriptor object.
                ExifScanner.scan(mdItem);
                BitmapFactoryScanner.scan(mdItem);

                Log.d(TAG, "createCollection: " + eventStartMS);

                // Same range widening as the known-file branch, using the freshly built
                // descriptor's date.
                if (eventStartMS < 0 && mdItem.getDateTime() != null) {
                    if (collection.getEventStartTime() < 0) {
                        collection.setEventStartTime(mdItem.getDateTime());
                    } else if (collection.getEventStartTime() > mdItem.getDateTime()) {
                        collection.setEventStartTime(mdItem.getDateTime());
                    }
                }
                if (eventEndMS < 0 && mdItem.getDateTime() != null) {
                    if (collection.getEventEndTime() < 0) {
                        collection.setEventEndTime(mdItem.getDateTime());
                    } else if (collection.getEventEndTime() < mdItem.getDateTime()) {
                        collection.setEventEndTime(mdItem.getDateTime());
                    }
                }

                // The descriptor is stored before the link is created, so the collection media
                // entry points at a file known to the media database.
                MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, mdItem);
                collectionMedia = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), el);
                Log.d(TAG, "createCollection: 02 " + (System.currentTimeMillis() - startTime));
            }

            // Entries are only collected here; they are written in one pass below, after the range
            // and subtitle are final.
            collection.getMediaList().add(collectionMedia);
            Log.d(TAG, "createCollection: 03 " + (System.currentTimeMillis() - startTime));
        }

        // Once the range comes from media dates, the subtitle built earlier used the unset bounds,
        // so it is rebuilt with the same four rules.
        if (eventStartMS < 0) {
            String subTitle =
                    (sb = DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString()).equals(DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString())
                            ? DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString()
                            : DateFormat.format("MMM yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("MMM yyyy", new Date(collection.getEventEndTime())).toString())
                            ? DateFormat.format("dd", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString()
                            : DateFormat.format("yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("yyyy", new Date(collection.getEventEndTime())).toString())
                            ? DateFormat.format("dd MMM", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString()
                            : DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString();

            collection.setSubtitle(subTitle);
        }

        Log.d(TAG, "createCollection: 04 " + (System.currentTimeMillis() - startTime));

        // Media rows are written first and the collection row last, after its count, range and
        // subtitle are set.
        for (CollectionMediaDescriptorDatabase.Media el : collection.getMediaList()) {
            CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, el);
            Log.d(TAG, "createCollection: 05 " + (System.currentTimeMillis() - startTime));
        }

        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
        Log.d(TAG, "createCollection: 06 " + (System.currentTimeMillis() - startTime));
        return collection;
    }

    /**
     * Runs MediaEventsEngineV2 over the range read from preferences and sends each found event of
     * type "event_type_basic" to prepareEvent. Every event in this search shares one eventSearchId
     * taken from the clock. addMedias writes new bounds only after all batches, so during a scan
     * this range is the one stored before it: 0 to Long.MAX_VALUE on a first run.
     */
    private static void createEvent(final Context context) {
        Log.d(TAG, "createEvent: +");
        VideoStorySettings.getCurrentSettings(context);
        MediaEventsEngineV2 mee = new MediaEventsEngineV2(context);

        long startTime = System.currentTimeMillis();
        final long eventSearchId = System.currentTimeMillis();

        mee.findEventsWithCallback(new MediaEventsCallback() {
            @Override
            public void onFoundNewEvent(MediaEvent me) {
                Log.d(TAG, "onFoundNewEvent: +");
                long startTime = System.currentTimeMillis();

                if (me != null) {
                    Log.d(TAG, "onFoundNewEvent: " + me.getEventType() + " " + me.getEventStartTimeMs() + " " + me.getEventEndTimeMs() + " " + new Date(me.getEventStartTimeMs()) + " " + new Date(me.getEventEndTimeMs()));

                    // Other event types are ignored, so only basic events get collections.
                    if (me.getEventType().equals("event_type_basic")) {
                        prepareEvent(context, me, eventSearchId);
                    }
                }

                Log.d(TAG, "onFoundNewEvent: - TimeTaken " + (System.currentTimeMillis() - startTime));
            }

            // Completion and errors are not acted on; results arrive only through onFoundNewEvent.
            @Override
            public void onComplete(List<MediaEvent> list) {

            }

            @Override
            public void onError(String s) {

            }
        }, getFirstMediaDateTime(context), getLastMediaDateTime(context));

        Log.d(TAG, "createEvent: TimeTaken " + (System.currentTimeMillis() - startTime));

        // Marks the first run as done in EventFinder once the search call returns.
        EventFinder.updateFirstRun(context);
        Log.d(TAG, "createEvent: -");
    }

    /**
     * Clusters one batch and then runs the event search, so addMedias triggers a full event search
     * once per batch of up to SEGMENT_MAX items.
     */
    private static void createCluster(Context context, ArrayList<MediaItem> inputMediaItemArray) {
        Log.d(TAG, "createCluster: +" + inputMediaItemArray);
        MediaClusteringEngine clusteringEngine = new MediaClusteringEngine(context);
        long startTime = System.currentTimeMillis();

        clusteringEngine.clusterMediaItems(inputMediaItemArray);

        Log.d(TAG, "createCluster: TimeTaken " + (System.currentTimeMillis() - startTime));

        createEvent(context);

        Log.d(TAG, "createCluster: -");
    }

    /**
     * Scans the given content URI once, filters by MIME type and DCIM path, and sends items to
     * clustering in batches. It widens the stored first and last bounds by each item's date taken,
     * writes progress as it goes, and stores the new bounds at the end.
     */
    public static void addMedias(final Context context, Uri mediasContentUri, MediaDescriptorDatabase.MediaType mediaType, String[] mimeTypeList) {
        Log.d(TAG, "addMedias: +");

        // On a first run these are 0 and Long.MAX_VALUE, so the selection below matches every
        // image with a positive date taken.
        long lastMediaDateTime = getLastMediaDateTime(context);
        long firstMediaDateTime = getFirstMediaDateTime(context);

        Log.i(TAG, "addMedias: lastMediaDateTime: " + lastMediaDateTime + " - " + DateFormat.format("dd MMM yyyy", new Date(lastMediaDateTime)).toString());

        SharedPreferences.Preference progress = new SharedPreferences.Preference();
        progress.setKey(KEY_ADD_MEDIAS_PROGRESS);
        progress.setType("int");
        // Writing -1 first gives watchers of this key a change even when the last run also ended
        // at 101.
        progress.setValue("-1");

        SharedPreferences.Preferences.insertOrUpdate(context, progress);
        ArrayList<MediaItem> mediaItemArrayList = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        Uri uri = mediasContentUri;

        // Only DCIM media newer or older than the range already processed
        String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE};
        String selection = "LOWER(" + MediaStore.Images.Media.DATA + ") LIKE ? AND (" + MediaStore.Images.Media.DATE_TAKEN + " > ? OR " + MediaStore.Images.Media.DATE_TAKEN + " < ? )";
        // The DCIM folder name, lowercased and wrapped in %, matches any path that contains it.
        // The bounds become the > and < arguments, so with a stored range from t1 to t2 only
        // images after t2 or before t1 are returned.
        String[] selectionArgs = new String[]{"%" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase() + "%", lastMediaDateTime + "", firstMediaDateTime + ""};
        // Newest first, so the last bound rises on the first matching row and later rows can only
        // lower the first bound.
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            Log.d(TAG, "addMedias: " + cursor.getCount());

            if (cursor.moveToFirst()) {
                int cnt = 0;
                int percentComplete = -1;

                do {
                    ++cnt;
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                    long datetaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                    double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));

                    Log.d(TAG, "addMedias: " + path + " " + new Date(datetaken));

                    // A null mimeTypeList accepts every MIME type.
                    if (mimeTypeList == null
                            || Arrays.asList(mimeTypeList).contains(mimeType)) {
                        Log.d(TAG, "addMedias: ++");

                        // Repeats the SQL path filter in Java with the same lowercasing.
                        if (path.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {
                            Log.d(TAG, "addMedias: +++");

                            MediaItem mi = new MediaItem();

                            mi.setFilePath(path);
                            mi.setTimestamp(datetaken);
                            mi.setLatitude(latitude);
                            mi.setLongitude(longitude);
                            mi.setDuration(0);

                            mediaItemArrayList.add(mi);
                            MEDIA_ITEM_MAP.put(path, mi);

                            // Widens the bounds: with stored bounds 100 and 50 and a row dated
                            // 120, the last becomes 120; a row dated 40 makes the first 40.
                            if (lastMediaDateTime < datetaken) {
                                lastMediaDateTime = datetaken;
                            }

                            if (firstMediaDateTime > datetaken) {
                                firstMediaDateTime = datetaken;
                            }

                            // The same list object is reused, so it is cleared only after
                            // createCluster has returned.
                            if (mediaItemArrayList.size() >= SEGMENT_MAX) {
                                createCluster(context, mediaItemArrayList);
                                mediaItemArrayList.clear();
                            }

                            Log.d(TAG, "addMedias: ---");
                        }

                        Log.d(TAG, "addMedias: --");
                    }

                    // The percentage counts every cursor row, including rows skipped by the
                    // filters: with 200 rows, row 3 gives 1.5, which rounds to 2.
                    float f = (cnt * 100f) / cursor.getCount();
                    Log.d(TAG, "addMedias: " + percentComplete + " " + Math.round(f) + " " + f);

                    // The preference is written only when the rounded percentage changes, so a
                    // scan writes at most about one update per percent.
                    if (percentComplete != Math.round(f)) {
                        percentComplete = Math.round((cnt * 100f) / cursor.getCount());

                        progress.setValue(percentComplete + "");

                        SharedPreferences.Preferences.insertOrUpdate(context, progress);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Sends the final partial batch, which holds fewer than SEGMENT_MAX items.
        if (mediaItemArrayList.isEmpty() == false) {
            createCluster(context, mediaItemArrayList);
        }

        // Cleared only after every batch is done, because createCollection looks paths up in it
        // during each batch.
        MEDIA_ITEM_MAP.clear();

        // A value above 100 marks the scan as finished
        progress.setValue("101");
        SharedPreferences.Preferences.insertOrUpdate(context, progress);

        // The new bounds are saved only after the whole scan. If the process dies mid-scan, the
        // stored range is unchanged and the next run selects the same images again.
        setLastMediaDateTime(context, lastMediaDateTime);
        setFirstMediaDateTime(context, firstMediaDateTime);

        Log.d(TAG, "addMedias: -");
    }

    /**
     * On first use it starts a HandlerThread named with this object's hash code, and later calls
     * reuse it. The posted work derives the year from timeStamp in the default time zone and finds
     * or creates the collection "YearBook" plus that year, whose cover is the first file pushed
     * for it. If the file is not yet linked, it builds and stores a descriptor as createCollection
     * does, links it, and raises the photo count by one.
     */
    private void pushToYearBook(final Context context, final long timeStamp, final String filePath) {
        if (handlerThreadYearBook == null) {
            handlerThreadYearBook = new HandlerThread("YearBook" + hashCode());
            handlerThreadYearBook.start();

            handlerYearBook = new Handler(handlerThreadYearBook.getLooper());
        }

        handlerYearBook.post(new Runnable() {
            @Override
            public void run() {
                Calendar instance = Calendar.getInstance();
                instance.setTime(new Date(timeStamp));
                int year = instance.get(Calendar.YEAR);
                String collectionId = "YearBook" + year;
                CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(context, collectionId);

                Log.d(TAG, "run: " + collection + " " + collectionId);

                // A year seen for the first time gets its collection row written before any media
                // is linked to it.
                if (collection == null) {
                    collection = new CollectionMediaDescriptorDatabase.Collection();
                    collection.setCollectionId(collectionId);
                    collection.setTitle("Year Book");
                    collection.setSubtitle(year + "");
                    collection.setEventType("YEAR_BOOK");
                    collection.setCoverPhoto(filePath);

                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
                }

                Log.d(TAG, "run:  " + collection.getNumberOfPhotos());

                CollectionMediaDescriptorDatabase.Media media = CollectionMediaDescriptorDatabase.Medias.query(context, collectionId, filePath);

                // A file already linked to this year's collection is skipped, so pushing the same
                // file twice does not raise the count.
                if (media == null) {
                    MediaDescriptorDatabase.Media mdItem = MediaDescriptorDatabase.Media.createFromFile(filePath);
                    MediaItem mediaItem = MEDIA_ITEM_MAP.get(mdItem.getFilePath());

                    if (mediaItem != null) {
                        mdItem.setDateTime(mediaItem.getTimestamp());
                        mdItem.setDuration(mediaItem.getDuration());
                        mdItem.setLatitude((float) mediaItem.getLatitude());
                        mdItem.setLongitude((float) mediaItem.getLongitude());
                    }

                    ExifScanner.scan(mdItem);
                    BitmapFactoryScanner.scan(mdItem);

                    MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, mdItem);

                    media = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), filePath);

                    CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
                    // A null count is treated as 0, so the first linked photo gives a count of 1.
                    collection.setNumberOfPhotos((collection.getNumberOfPhotos() != null ? collection.getNumberOfPhotos() : 0) + 1);

                    CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
                }
            }
        });
    }

    /**
     * Returns the stored progress, or -1 if none exists. It registers an observer on the
     * preferences content URI, including descendants, whose callbacks run on the "AMProgress"
     * handler. After the first change of this key's value the observer unregisters itself and runs
     * postProcess once.
     */
    public static int getCurrentProgress(final Context context, final Runnable postProcess) {
        final SharedPreferences.Preference initialValue = SharedPreferences.Preferences.query(context, KEY_ADD_MEDIAS_PROGRESS);

        context.getContentResolver().registerContentObserver(
                SharedPreferences.Preferences.URI.getContentUri(context), true,
                new ContentObserver(ThreadFactory.getHandler("AMProgress")) {
                    @Override
                    public boolean deliverSelfNotifications() {
                        return super.deliverSelfNotifications();
                    }

                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                    }

                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);
                        // Any preference change fires this callback, so the progress key is read
                        // again to see whether it changed.
                        SharedPreferences.Preference newValue = SharedPreferences.Preferences.query(context, KEY_ADD_MEDIAS_PROGRESS);

                        // Notify once, on the first change of the progress value
                        if (initialValue != null || newValue != null) {
                            // No progress was stored at registration and now one exists.
                            if (initialValue == null && newValue != null) {
                                context.getContentResolver().unregisterContentObserver(this);

                                if (postProcess != null) {
                                    postProcess.run();
                                }
                            } else if (Integer.valueOf(initialValue.getValue()).intValue() != Integer.valueOf(newValue.getValue()).intValue()) {
                                context.getContentResolver().unregisterContentObserver(this);

                                if (postProcess != null) {
                                    postProcess.run();
                                }
                            }
                        }
                    }
                }
        );

        // Reflects the value at the time of the call only; later updates reach the caller through
        // postProcess.
        return initialValue != null ? Integer.valueOf(initialValue.getValue()) : -1;
    }

    /**
     * Stored as a string with type "long"; getLastMediaDateTime parses it back.
     */
    private static void setLastMediaDateTime(Context context, long value) {
        SharedPreferences.Preference preference = new SharedPreferences.Preference();
        preference.setKey(KEY_LAST_MEDIA_DATE_TIME);
        preference.setType("long");
        preference.setValue("" + value);
        SharedPreferences.Preferences.insertOrUpdate(context, preference);
    }

    private static long getLastMediaDateTime(Context context) {
        SharedPreferences.Preference preference = SharedPreferences.Preferences.query(context, KEY_LAST_MEDIA_DATE_TIME);

        if (preference != null) {
            // Parses the stored string; a value that is not a number would throw here.
            return Long.valueOf(preference.getValue());
        } else {
            // Default 0 lets the "DATE_TAKEN > ?" test pass for any positive date.
            return 0;
        }
    }

    /**
     * Counterpart of setLastMediaDateTime for the oldest bound.
     */
    private static void setFirstMediaDateTime(Context context, long value) {
        SharedPreferences.Preference preference = new SharedPreferences.Preference();
        preference.setKey(KEY_FIRST_MEDIA_DATE_TIME);
        preference.setType("long");
        preference.setValue("" + value);
        SharedPreferences.Preferences.insertOrUpdate(context, preference);
    }

    private static long getFirstMediaDateTime(Context context) {
        SharedPreferences.Preference preference = SharedPreferences.Preferences.query(context, KEY_FIRST_MEDIA_DATE_TIME);

        if (preference != null) {
            return Long.valueOf(preference.getValue());
        } else {
            // Default Long.MAX_VALUE lets the "DATE_TAKEN < ?" test pass for any date.
            return Long.MAX_VALUE;
        }
    }
}
