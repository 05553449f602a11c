/*
 * Scans the media store for JPEG images whose path contains the DCIM folder name and whose
 * DATE_TAKEN is newer than a saved timestamp, and turns them into stored collections. Accepted
 * items are gathered in batches of up to SEGMENT_MAX and each batch is clustered. After each batch
 * the event search runs, and every basic-type event becomes a collection with a cover, title, date
 * subtitle and linked media rows. Scan progress is published as a preference: -1 at start, the
 * rounded percent while scanning, and 101 when done. The newest accepted timestamp is saved so the
 * next run starts after it. The static MEDIA_ITEM_MAP is filled during the scan and read when a
 * collection or year book needs a descriptor built from a file. A separate label scan uses its own
 * progress and timestamp keys, and observer-based getters let callers wait for either progress
 * value to change.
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
import com.dranoto.common.sp.SharedPreferences.Preferences;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.service.EventFinder;
import com.dranoto.engine.ManualVideoStoryEngineApi;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.ma.service.task.AccurateLabelScanner;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.MediaEventsCallback;
import com.dranoto.mediaevents.MediaEventsEngineV1;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.videostory.VideoStorySettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEngineServiceEventsOnlyV3 extends Service {

    /**
     * Also used by PerformJobTask as the tag for the job log entry.
     */
    static final String TAG = "EventEngineServiceEventsOnlyV3";
    /**
     * Intent extra carrying the job type string, which onStartCommand reads and passes through to
     * perform.
     */
    public static final String JOB_TYPE = "job.type";
    public static final String JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL = "ALBUM_STORY_DEMO_TRIGGER_MANUAL";
    /**
     * Intent extra key for a collection id; it is declared here and nothing in this class reads
     * it.
     */
    public static final String COLLECTION_ID = "collection.id";
    /**
     * Intent extra holding a serialized EngineUtils.SaveExParams.
     */
    public static final String SAVE_EX_PARAMS = "save.ex.params";

    /**
     * Progress of addMedias: -1 when a scan starts, then a rounded 0..100 percent of cursor rows
     * visited, then 101 once the scan has finished.
     */
    public static final String KEY_ADD_MEDIAS_PROGRESS = "key.add.medias.progress";
    /**
     * Same progress scheme as KEY_ADD_MEDIAS_PROGRESS, but written by addMediasForThings.
     */
    public static final String KEY_ADD_MEDIAS_THINGS_PROGRESS = "key.add.medias.things.progress";
    /**
     * DATE_TAKEN in milliseconds of the last accepted image; the next addMedias query only returns
     * rows strictly newer than this.
     */
    public static final String KEY_LAST_MEDIA_DATE_TIME = "key.last.media.date.time";
    /**
     * Resume timestamp for addMediasForThings, kept separate so the two scans advance
     * independently.
     */
    public static final String KEY_LAST_MEDIA_THINGS_DATE_TIME = "key.last.media.things.date.time";

    /**
     * Taken from the start intent when present; on a sticky restart with a null intent it comes
     * from EngineUtils instead.
     */
    private EngineUtils.SaveExParams saveExParams;
    /**
     * Batch size: once this many accepted items have accumulated, they are clustered and events
     * are built before the scan continues.
     */
    private static final int SEGMENT_MAX = 100;
    /**
     * Keyed by file path and filled by addMedias so that createCollection and pushToYearBook can
     * seed timestamp, duration and location before the file scanners run; addMedias clears it at
     * the end of a run.
     */
    private static final Map<String, MediaItem> MEDIA_ITEM_MAP = new HashMap<>();

    /**
     * Name of the ThreadFactory thread that performInBackground posts the job to.
     */
    private static final String RENDER_THREAD = "render.thread";
    private static final boolean ENABLE_SEGMENT_PROCESS = true;
    /**
     * Created lazily by pushToYearBook, so all year-book updates run one at a time on this thread.
     */
    private HandlerThread handlerThreadYearBook;
    private Handler handlerYearBook;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent, as delivered when the system restarts a sticky service, means the default job
     * should resume, unless the current job was stopped by the user. In that case its status
     * becomes STOPPED and no work is posted. Every path returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ManualVideoStoryEngineApi.logBuildVersion();
        EventEngine.Job job = EventEngine.getCurrentJob(getApplicationContext());
        Log.d(TAG, "onStartCommand: " + intent + " " + job);
        String jobType = null;
        if (intent != null) {
            // The extra is optional; if it is absent, any previously set saveExParams is kept.
            Serializable saveExParams = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (saveExParams != null) {
                this.saveExParams = (EngineUtils.SaveExParams) saveExParams;
            }
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            // Only the null-intent path checks the user-stop status; an explicit start intent
            // always posts the work.
            if (job != null && job.getUserStatus() == EventEngine.JobStatus.USER_STOPPED) {
                EventEngine.Jobs.updateStatus(getApplicationContext(), job, EventEngine.JobStatus.STOPPED);
                return START_STICKY;
            }
            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(this);
            jobType = "default";
        }
        // onStartCommand runs on the main thread, so the scan is posted to a worker thread.
        performInBackground(jobType, intent);
        return START_STICKY;
    }

    /**
     * Wraps perform with JobLogger start and stop so that the run's log goes to the album story
     * output file.
     */
    private void performInBackground(final String jobType, final Intent intent) {
        ThreadFactory.post(RENDER_THREAD, new Runnable() {
            @Override
            public void run() {
                JobLogger.start(AlbumStoryUtils.getOutputFile(getApplicationContext()).getAbsolutePath());
                JobLogger.log(TAG, jobType);
                perform(jobType, intent);
                JobLogger.stop();
            }
        });
    }

    /**
     * Package-private so PerformJobTask can call it; it scans only external-storage JPEG images.
     */
    final void perform(String jobType, Intent intent) {
        Log.d(TAG, "perform: +");
        addMedias(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaDescriptorDatabase.MediaType.IMAGE, new String[]{"image/jpeg"});
        Log.d(TAG, "perform: -");
    }

    /**
     * Collects the file paths of all of the event's clusters into one list and looks for stored
     * collections that duplicate this event. The first duplicate whose range lies inside the
     * event's start..end is reused, and every other duplicate is deleted. For example, with an
     * event spanning 10..20 and duplicates A 12..18, B 5..15 and C 11..19: A is reused, B is
     * deleted because 5 < 10, and C is deleted because A was already picked.
     */
    private static void prepareEvent(Context context, MediaEvent mediaEvent, long eventSearchId) {
        long startTimeStampMs = System.currentTimeMillis();
        List<String> media = new ArrayList<String>();
        for (MediaCluster cluster : mediaEvent.getMediaClusterList()) {
            media.addAll(cluster.getMediaFilePathsList());
        }
        long mEventStartTimeMs = mediaEvent.getEventStartTimeMs();
        long mEventEndTimeMs = mediaEvent.getEventEndTimeMs();
        String mEventType = mediaEvent.getEventType();
        String albumTitle = AlbumStoryUtils.getAlbumTitle(context, mediaEvent);
        Log.d(TAG, "prepareEvent: " + new Date(mEventStartTimeMs) + " " + new Date(mEventEndTimeMs));
        Collection collection = null;
        List<Collection> queryForDuplicate = Collections.queryForDuplicate(context, mEventStartTimeMs, mEventEndTimeMs, mEventType);
        for (Collection collection1 : queryForDuplicate) {
            Log.d(TAG, "prepareEvent: " + new Date(collection1.getEventStartTime()) + " " + new Date(collection1.getEventEndTime()) + " " + new Date(mEventStartTimeMs) + " " + new Date(mEventEndTimeMs));
            // Once collection is set, the collection == null test fails, so every later duplicate
            // falls to the delete branch even if it also fits.
            if (collection == null && mEventStartTimeMs <= collection1.getEventStartTime() && mEventEndTimeMs >= collection1.getEventEndTime()) {
                collection = collection1;
            } else {
                Collections.delete(context, collection1.getCollectionId());
            }
        }
        // The resulting collection id is stored in the event's output-path field, the event is
        // flagged as created, and that status is persisted through MediaEventsDataSource.
        mediaEvent.setVsOutputFilePath(createCollection(context, media, mEventStartTimeMs, mEventEndTimeMs, mEventType, albumTitle, collection, eventSearchId).getCollectionId());
        mediaEvent.setVsCreated(true);
        new MediaEventsDataSource(context).updateVSCreationStatusForEvent(mediaEvent);

        Log.d(TAG, "prepareEvent: - 01 TimeTaken=" + (System.currentTimeMillis() - startTimeStampMs));
    }


    /**
     * Reuses existingCollection or creates a new one, and links every path in media to it. A
     * negative eventStartTime or eventEndTime means that bound is taken from the media: the
     * earliest or latest known DateTime. Paths already in MediaDescriptorDatabase are only linked.
     * Unknown paths get a descriptor built from the file, seeded from MEDIA_ITEM_MAP, run through
     * the EXIF and bitmap scanners and saved. The link rows are persisted before the collection
     * row, and the collection is returned.
     */
    public static Collection createCollection(Context context, List<String> media, long eventStartTime, long eventEndTime, String eventType, String mAlbumTitle, Collection existingCollection, long eventSearchId) {
        long startTimeStampMs = System.currentTimeMillis();
        Collection collection = existingCollection == null ? Collections.createNewCollection(context, eventStartTime, eventEndTime, eventType) : existingCollection;
        // Cover is the first entry of the cover photo list that AlbumStoryUtils picks from the
        // paths.
        String cover = AlbumStoryUtils.getCoverPhotoList(context, media).get(0);
        // The subtitle narrows by what start and end share: the same day gives "dd MMM yyyy", the
        // same month gives "dd - dd MMM yyyy", the same year gives "dd MMM - dd MMM yyyy", and
        // otherwise both full dates are joined with " - ".
        String subTitle = DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString()) ? DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString() : DateFormat.format("MMM yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("MMM yyyy", new Date(collection.getEventEndTime())).toString()) ? DateFormat.format("dd", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString() : DateFormat.format("yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("yyyy", new Date(collection.getEventEndTime())).toString()) ? DateFormat.format("dd MMM", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString() : DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString();
        // A null or empty album title falls back to "My Book".
        String mTitle = (mAlbumTitle == null || mAlbumTitle.isEmpty()) ? "My Book" : mAlbumTitle;
        collection.setCoverPhoto(cover);
        collection.setSubtitle(subTitle);
        // Counts every path passed in, before the loop runs.
        collection.setNumberOfPhotos((long) media.size());
        collection.setTitle(mTitle);
        Log.d(TAG, "createCollection: 00 " + (System.currentTimeMillis() - startTimeStampMs));
        for (String filePath : media) {
            CollectionMediaDescriptorDatabase.Media media1;
            // Known media only widen the range and get a link row; their stored descriptor is left
            // unchanged.
            if (MediaDescriptorDatabase.Medias.query(context, filePath) != null) {
                media1 = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), filePath);

                Log.d(TAG, "createCollection: " + eventStartTime);

                // The collection's start only widens when the caller passed a negative start, and
                // a negative stored start counts as unset. Example: with start -1 and media times
                // 300, 100, 200, the start becomes 300, then 100, and stays 100.
                if (eventStartTime < 0 && media1.getMedia(context).getDateTime() != null) {
                    if (collection.getEventStartTime() < 0)
                        collection.setEventStartTime(media1.getMedia(context).getDateTime());
                    else if (collection.getEventStartTime() > media1.getMedia(context).getDateTime())
                        collection.setEventStartTime(media1.getMedia(context).getDateTime());
                }

                // Mirror of the start logic: keeps the largest DateTime as the end. For times 300,
                // 100, 200 the end is 300.
                if (eventEndTime < 0 && media1.getMedia(context).getDateTime() != null) {
                    if (collection.getEventEndTime() < 0)
                        collection.setEventEndTime(media1.getMedia(context).getDateTime());
                    else if (collection.getEventEndTime() < media1.getMedia(context).getDateTime())
                        collection.setEventEndTime(media1.getMedia(context).getDateTime());
                }
                Log.d(TAG, "createCollection: 01 " + (System.currentTimeMillis() - startTimeStampMs));
            } else {
                // Path not yet described: a descriptor is built from the file itself.
                MediaDescriptorDatabase.Media media2 = MediaDescriptorDatabase.Media.createFromFile(filePath);
                MediaItem mediaItem = MEDIA_ITEM_MAP.get(media2.getFilePath());
                // A map entry exists only for paths seen in the current addMedias run; otherwise
                // only the scanners fill the descriptor.
                if (mediaItem != null) {
                    media2.setDateTime(mediaItem.getTimestamp());
                    media2.setDuration(mediaItem.getDuration());
                    media2.setLatitude((float) mediaItem.getLatitude());
                    media2.setLongitude((float) mediaItem.getLongitude());
                }
                // The scanners run after the seeded values have been set on media2.
                ExifScanner.scan(media2);
                BitmapFactoryScanner.scan(media2);
                Log.d(TAG, "createCollection: " + eventStartTime);
                if (eventStartTime < 0 && media2.getDateTime() != null) {
                    if (collection.getEventStartTime() < 0)
                        collection.setEventStartTime(media2.getDateTime());
                    else if (collection.getEventStartTime() > media2.getDateTime())
                        collection.setEventStartTime(media2.getDateTime());
                }
                
                // The null check sits inside the branches here, but the outcome matches the start
                // logic: the latest non-null DateTime wins.
                if (eventEndTime < 0) {
                    if (collection.getEventEndTime() < 0 && media2.getDateTime() != null)
                        collection.setEventEndTime(media2.getDateTime());
                    else if (media2.getDateTime() != null && collection.getEventEndTime() < media2.getDateTime())
                        collection.setEventEndTime(media2.getDateTime());
                }
                // The descriptor is saved before the link row that refers to the same path.
                MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media2);
                media1 = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), filePath);
                Log.d(TAG, "createCollection: 02 " + (System.currentTimeMillis() - startTimeStampMs));
            }
            collection.getMediaList().add(media1);
            Log.d(TAG, "createCollection: 03 " + (System.currentTimeMillis() - startTimeStampMs));
        }
        // The subtitle set before the loop used the collection's initial times, which the loop may
        // have replaced with media dates, so it is built again here with the same ladder.
        if (eventStartTime < 0) {
            collection.setSubtitle(DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString()) ? DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString() : DateFormat.format("MMM yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("MMM yyyy", new Date(collection.getEventEndTime())).toString()) ? DateFormat.format("dd", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString() : DateFormat.format("yyyy", new Date(collection.getEventStartTime())).toString().equals(DateFormat.format("yyyy", new Date(collection.getEventEndTime())).toString()) ? DateFormat.format("dd MMM", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString() : DateFormat.format("dd MMM yyyy", new Date(collection.getEventStartTime())).toString() + " - " + DateFormat.format("dd MMM yyyy", new Date(collection.getEventEndTime())).toString());
        }
        Log.d(TAG, "createCollection: 04 " + (System.currentTimeMillis() - startTimeStampMs));
        // Link rows are written one by one before the collection row itself.
        for (CollectionMediaDescriptorDatabase.Media media3 : collection.getMediaList()) {
            CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, media3);
            Log.d(TAG, "createCollection: 05 " + (System.currentTimeMillis() - startTimeStampMs));
        }
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
        Log.d(TAG, "createCollection: 06 " + (System.currentTimeMillis() - startTimeStampMs));
        return collection;
    }


    /**
     * Runs MediaEventsEngineV1's event search with a callback. Only events of type
     * "event_type_basic" are turned into collections, through prepareEvent. Null events and all
     * other types are skipped, and onComplete and onError do nothing. eventSearchId is the current
     * time in milliseconds, shared by every event found in this search. EventFinder's first-run
     * marker is updated after findEventsWithCallback returns.
     */
    private static void createEvent(final Context context) {
        Log.d(TAG, "createEvent: +");
        VideoStorySettings.getCurrentSettings(context);
        MediaEventsEngineV1 mMediaEventsEngine = new MediaEventsEngineV1(context);
        long startTimeStampMs = System.currentTimeMillis();
        final long eventSearchId = System.currentTimeMillis();
        mMediaEventsEngine.findEventsWithCallback(new MediaEventsCallback() {
            @Override
            public void onFoundNewEvent(MediaEvent event) {
                Log.d(TAG, "onFoundNewEvent: +");
                long startTime = System.currentTimeMillis();
                if (event != null) {
                    Log.d(TAG, "onFoundNewEvent: " + event.getEventType() + " " + event.getEventStartTimeMs() + " " + event.getEventEndTimeMs() + " " + new Date(event.getEventStartTimeMs()) + " " + new Date(event.getEventEndTimeMs()));
                    if (event.getEventType().equals(("event_type_basic"))) {
                        prepareEvent(context, event, eventSearchId);
                    }
                }
                Log.d(TAG, "onFoundNewEvent: - TimeTaken " + (System.currentTimeMillis() - startTime));
            }

            @Override
            public void onComplete(List<MediaEvent> list) {
            }

            @Override
            public void onError(String s) {

            }
        });
        Log.d(TAG, "createEvent: TimeTaken " + (System.currentTimeMillis() - startTimeStampMs));
        EventFinder.updateFirstRun(context);
        Log.d(TAG, "createEvent: -");
    }

    /**
     * Clusters one batch of media items and then runs the event search, so events are built after
     * every batch rather than once per scan.
     */
    private static void createCluster(Context context, ArrayList<MediaItem> inputMediaItemArray) {
        Log.d(TAG, "createCluster: +" + inputMediaItemArray);
        MediaClusteringEngine clusteringEngine = new MediaClusteringEngine(context);
        long startTimeStampMs = System.currentTimeMillis();
        clusteringEngine.clusterMediaItems(inputMediaItemArray);
        Log.d(TAG, "createCluster: TimeTaken " + (System.currentTimeMillis() - startTimeStampMs));
        createEvent(context);
        Log.d(TAG, "createCluster: -");
    }

    //DCIM
    public static void addMedias(Context context, Uri collection, MediaDescriptorDatabase.MediaType type, String[] supportedMedia) {
        // Incremental DCIM scan: reads rows newer than the saved timestamp in DATE_TAKEN order and
        // keeps those whose MIME type is in supportedMedia (any type when it is null). Kept items
        // are recorded as MediaItems, collected in batches of SEGMENT_MAX, clustered and turned
        // into events. Progress is published as it goes, and at the end the newest accepted
        // DATE_TAKEN is saved.
        Log.d(TAG, "addMedias: +");
        // Zero when nothing has been saved yet, so a first run takes every row with DATE_TAKEN >
        // 0.
        final long queryAfter = getLastMediaDateTime(context);
        Log.i(TAG, "addMedias: lastMediaDateTime: " + queryAfter + " - " + DateFormat.format("dd MMM yyyy", new Date(queryAfter)).toString());
        SharedPreferences.Preference progressPref = new SharedPreferences.Preference();
        progressPref.setKey(EventEngineServiceEventsOnlyV3.KEY_ADD_MEDIAS_PROGRESS);
        progressPref.setType("int");
        // -1 is published before the query so that observers see that a scan has started.
        progressPref.setValue("-1");
        Preferences.insertOrUpdate(context, progressPref);
        final ArrayList<MediaItem> inputMediaItemArray = new ArrayList<>();
        int count = 0;
        ContentResolver cr = context.getContentResolver();
        // Single-element array holding the newest accepted DATE_TAKEN; it starts at the resume
        // point.
        final long[] lastDT = {queryAfter};
        String[] PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};
        // Selection: the lower-cased DATA path contains the lower-cased DCIM folder name, and
        // DATE_TAKEN is strictly greater than the resume point, passed as a bound argument.
        // Ascending order makes the last accepted row the newest.
        Cursor query = cr.query(collection, PROJECTION, "LOWER(" + MediaStore.MediaColumns.DATA + ") LIKE ? AND " + MediaStore.MediaColumns.DATE_TAKEN + " > ?", new String[]{"%" + (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)).getName().toLowerCase() + "%", "" + lastDT[0]}, MediaStore.MediaColumns.DATE_TAKEN + " ASC");
        if (query != null) {
            Log.d(TAG, "addMedias: " + query.getCount());
            if (query.moveToFirst()) {
                int lastPer = -1;
                do {
                    count++;
                    long id = query.getLong(query.getColumnIndex(MediaStore.MediaColumns._ID));
                    String filePath = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATA));
                    String mimeType = query.getString(query.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    long dateTaken = query.getLong(query.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));
                    double latitude = query.getDouble(query.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
                    double longitude = query.getDouble(query.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
                    Log.d(TAG, "addMedias: " + filePath + " " + new Date(dateTaken));

                    // perform passes only "image/jpeg", so other MIME types are counted for
                    // progress but otherwise ignored.
                    if (supportedMedia == null || (Arrays.asList(supportedMedia).contains(mimeType))) {
                        Log.d(TAG, "addMedias: ++");
                        // Repeats the DCIM substring test from the selection on the Java side.
                        if (filePath.toLowerCase().contains((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)).getName().toLowerCase())) {
                            Log.d(TAG, "addMedias: +++");
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.setFilePath(filePath);
                            mediaItem.setTimestamp(dateTaken);
                            mediaItem.setLatitude(latitude);
                            mediaItem.setLongitude(longitude);
                            mediaItem.setDuration(0);
                            inputMediaItemArray.add(mediaItem);
                            MEDIA_ITEM_MAP.put(filePath, mediaItem);
                            // Flushes full batches. Example: 250 accepted items are clustered at
                            // 100 and at 200, and the remaining 50 after the loop.
                            if (inputMediaItemArray.size() >= SEGMENT_MAX) {
                                createCluster(context, inputMediaItemArray);
                                // The same list object is reused for the next batch, so it is
                                // cleared only after createCluster returns.
                                inputMediaItemArray.clear();
                            }
                            Log.d(TAG, "addMedias: ---");
                            // Only accepted rows move the resume point, so skipped MIME types at
                            // the end of the cursor do not advance it.
                            lastDT[0] = dateTaken;
                        }
                        Log.d(TAG, "addMedias: --");
                    }
                    // The percent counts every row, accepted or not, and is written only when its
                    // rounded value changes. Example with 3 rows: 33.3 gives 33, 66.7 gives 67,
                    // and the last row gives 100.
                    float per = (count * 100f / query.getCount());
                    Log.d(TAG, "addMedias: " + lastPer + " " + Math.round(per) + " " + per);
                    if (lastPer != Math.round(per)) {
                        lastPer = Math.round(per);
                        progressPref.setValue("" + lastPer);
                        Preferences.insertOrUpdate(context, progressPref);
                    }
                } while (query.moveToNext());
            }
            query.close();
        }
        // Clusters the final partial batch; nothing is clustered if no item was accepted.
        if (!inputMediaItemArray.isEmpty())
            createCluster(context, inputMediaItemArray);
        // The map is only needed while this run's collections are being built.
        MEDIA_ITEM_MAP.clear();
        // 101, one above the final percent, marks the scan as finished rather than merely at its
        // last row.
        progressPref.setValue("" + (100 + 1));
        Preferences.insertOrUpdate(context, progressPref);
        // Saved even when nothing was accepted; in that case it simply rewrites queryAfter.
        setLastMediaDateTime(context, lastDT[0]);
        Log.d(TAG, "addMedias: -");
    }

    /**
     * Static flag with a getter and setter; within this class it appears only in
     * addMediasForThings log output.
     */
    private static boolean activityPaused = false;

    public static boolean isActivityPaused() {
        return activityPaused;
    }

    public static void setActivityPaused(boolean activityPaused) {
        EventEngineServiceEventsOnlyV3.activityPaused = activityPaused;
    }


    /**
     * Label pass over the same DCIM, DATE_TAKEN-ordered query. For each accepted row, the stored
     * descriptor is loaded, or built from the file when there is none. The label scanner runs only
     * when the label list is null, and the result is saved. The pass does no clustering and uses
     * its own progress and resume keys, so it does not affect addMedias.
     */
    public static void addMediasForThings(Context context, Uri collection, MediaDescriptorDatabase.MediaType type, String[] supportedMedia) {
        Log.d(TAG, "addMediasForThings: +");
        long lastMediaDateTime = getLastMediaThingsDateTime(context);
        SharedPreferences.Preference progressPref = new SharedPreferences.Preference();
        progressPref.setKey(EventEngineServiceEventsOnlyV3.KEY_ADD_MEDIAS_THINGS_PROGRESS);
        progressPref.setType("int");
        progressPref.setValue("-1");
        Preferences.insertOrUpdate(context, progressPref);
        int count = 0;
        ContentResolver cr = context.getContentResolver();
        final long[] lastDT = {lastMediaDateTime};
        String[] PROJECTION = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};
        Cursor query = cr.query(collection, PROJECTION, "LOWER(" + MediaStore.MediaColumns.DATA + ") LIKE ? AND " + MediaStore.MediaColumns.DATE_TAKEN + " > ?", new String[]{"%" + (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)).getName().toLowerCase() + "%", "" + lastDT[0]}, MediaStore.MediaColumns.DATE_TAKEN + " ASC");
        if (query != null) {
            Log.d(TAG, "addMediasForThings: " + query.getCount() + ", activityPaused: " + activityPaused);
            if (query.moveToFirst()) {
                int lastPer = -1;
                do {
                    count++;
                    long id = query.getLong(query.getColumnIndex(MediaStore.MediaColumns._ID));
                    String filePath = query.getString(query.getColumnIndex(MediaStore.MediaColumns.DATA));
                    String mimeType = query.getString(query.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    long dateTaken = query.getLong(query.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));
                    double latitude = query.getDouble(query.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
                    double longitude = query.getDouble(query.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
                    Log.d(TAG, "addMediasForThings: " + filePath + " " + new Date(dateTaken));

                    if (supportedMedia == null || (Arrays.asList(supportedMedia).contains(mimeType))) {
                        Log.d(TAG, "addMediasForThings: ++");
                        if (filePath.toLowerCase().contains((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)).getName().toLowerCase())) {
                            Log.d(TAG, "addMediasForThings: +++");
                            long startTime = System.currentTimeMillis();
                            MediaDescriptorDatabase.Media m = MediaDescriptorDatabase.Medias.query(context, filePath);
                            // A descriptor built from the file is only saved if it then gets
                            // labelled below.
                            if (m == null)
                                m = MediaDescriptorDatabase.Media.createFromFile(filePath);
                            Log.i(TAG, "addMediasForThings: media.getLabelList(): " + (m != null ? m.getLabelList() : 0));
                            // A null label list means the item was never labelled. The scanner is
                            // run directly on this thread, so the loop waits for it to finish.
                            if (m != null && m.getLabelList() == null) {
                                new AccurateLabelScanner(context, m, false).run();
                                MediaDescriptorDatabase.Medias.insertOrUpdate(context, m);
                            }
                            Log.d(TAG, "addMediasForThings: --- timeTaken: " + (System.currentTimeMillis() - startTime) + "ms");
                            // As in addMedias, only accepted rows advance the resume point.
                            lastDT[0] = dateTaken;
                        }
                        Log.d(TAG, "addMediasForThings: --");
                    }

                    // Same progress rule as addMedias: every row counts, and a write happens only
                    // when the rounded percent changes.
                    float per = (count * 100f / query.getCount());
                    Log.i(TAG, "addMediasForThings: count: " + count + ", query.getCount(): " + query.getCount());
                    Log.d(TAG, "addMediasForThings: " + lastPer + " " + Math.round(per) + " " + per);
                    if (lastPer != Math.round(per)) {
                        lastPer = Math.round(per);
                        progressPref.setValue("" + lastPer);
                        Preferences.insertOrUpdate(context, progressPref);
                    }
                    Log.i(TAG, "addMediasForThings: while activityPaused: " + activityPaused);
                } while (query.moveToNext());
            }
            query.close();
        }
        // 101 signals that the label pass has finished.
        progressPref.setValue("" + (100 + 1));
        Preferences.insertOrUpdate(context, progressPref);
        setLastMediaThingsDateTime(context, lastDT[0]);
        Log.d(TAG, "addMediasForThings: -");
    }

    /**
     * Adds one file to a per-year collection with the id "YearBook" plus the year of timeStamp,
     * computed with the default Calendar. The collection is created on first use with the file as
     * its cover. The file is linked only if it is not already in that collection, and the photo
     * count is raised by one. All of this runs on the lazily started year-book thread, so updates
     * happen one at a time.
     */
    private void pushToYearBook(final Context context, final long timeStamp, final String filePath) {
        if (handlerThreadYearBook == null) {
            // hashCode keeps the thread name unique to this service instance.
            handlerThreadYearBook = new HandlerThread("YearBook" + hashCode());
            handlerThreadYearBook.start();
            handlerYearBook = new Handler(handlerThreadYearBook.getLooper());
        }
        handlerYearBook.post(new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(timeStamp));
                int year = calendar.get(Calendar.YEAR);
                final String collectionId = "YearBook" + year;
                Collection collection = Collections.query(context, collectionId);
                Log.d(TAG, "run: " + collection + " " + collectionId);
                if (collection == null) {
                    collection = new Collection();
                    collection.setCollectionId(collectionId);
                    collection.setTitle("Year Book");
                    collection.setSubtitle("" + year);
                    collection.setEventType("YEAR_BOOK");
                    collection.setCoverPhoto(filePath);
                    Collections.insertOrUpdate(context, collection);
                }
                Log.d(TAG, "run:  " + collection.getNumberOfPhotos());

                // The membership check keeps the photo count from growing when the same file is
                // pushed twice.
                if (CollectionMediaDescriptorDatabase.Medias.query(context, collectionId, filePath) == null) {
                    MediaDescriptorDatabase.Media media2 = MediaDescriptorDatabase.Media.createFromFile(filePath);
                    MediaItem mediaItem = MEDIA_ITEM_MAP.get(media2.getFilePath());
                    if (mediaItem != null) {
                        media2.setDateTime(mediaItem.getTimestamp());
                        media2.setDuration(mediaItem.getDuration());
                        media2.setLatitude((float) mediaItem.getLatitude());
                        media2.setLongitude((float) mediaItem.getLongitude());
                    }
                    ExifScanner.scan(media2);
                    BitmapFactoryScanner.scan(media2);
                    MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media2);
                    CollectionMediaDescriptorDatabase.Media media1 = new CollectionMediaDescriptorDatabase.Media(collection.getCollectionId(), filePath);
                    CollectionMediaDescriptorDatabase.Medias.insertOrUpdate(context, media1);
                    // A null count counts as zero, so the first file sets it to 1.
                    collection.setNumberOfPhotos(collection.getNumberOfPhotos() != null ? collection.getNumberOfPhotos() + 1 : 1);
                    Collections.insertOrUpdate(context, collection);
                }
            }
        });
    }

    /**
     * Returns the stored scan progress, or -1 if none is stored, and registers an observer on the
     * preferences content URI, including descendant URIs. On each change notification the value is
     * read again, and onChanged runs on the "AMProgress" handler thread once it differs from the
     * returned value. The observer then unregisters, so each call gives at most one callback.
     * Notifications that leave this key unchanged keep it registered.
     */
    public static int getCurrentProgress(final Context context, final Runnable onChanged) {

        SharedPreferences.Preference firstPref = Preferences.query(context, EventEngineServiceEventsOnlyV3.KEY_ADD_MEDIAS_PROGRESS);

        context.getContentResolver().registerContentObserver(SharedPreferences.Preferences.URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("AMProgress")) {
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
                SharedPreferences.Preference nextPref = Preferences.query(context, EventEngineServiceEventsOnlyV3.KEY_ADD_MEDIAS_PROGRESS);
                // Still no value stored: keep waiting for a later notification.
                if (firstPref == null && nextPref == null) {
                } else if (firstPref == null && nextPref != null) {
                    context.getContentResolver().unregisterContentObserver(this);
                    if (onChanged != null)
                        onChanged.run();
                } else if (Integer.valueOf(firstPref.getValue()).intValue() != Integer.valueOf(nextPref.getValue()).intValue()) {
                    context.getContentResolver().unregisterContentObserver(this);
                    if (onChanged != null)
                        onChanged.run();
                }
            }
        });
        return firstPref != null ? Integer.valueOf(firstPref.getValue()) : -1;
    }

    /**
     * Same one-shot observe-until-changed contract as getCurrentProgress, but for the label pass
     * progress key and on the "AMThingsProgress" handler thread.
     */
    public static int getCurrentThingsProgress(final Context context, final Runnable onChanged) {

        SharedPreferences.Preference firstPref = Preferences.query(context, EventEngineServiceEventsOnlyV3.KEY_ADD_MEDIAS_THINGS_PROGRESS);

        context.getContentResolver().registerContentObserver(SharedPreferences.Preferences.URI.getContentUri(context), true, new ContentObserver(ThreadFactory.getHandler("AMThingsProgress")) {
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
                SharedPreferences.Preference nextPref = Preferences.query(context, EventEngineServiceEventsOnlyV3.KEY_ADD_MEDIAS_THINGS_PROGRESS);
                if (firstPref == null && nextPref == null) {
                } else if (firstPref == null && nextPref != null) {
                    context.getContentResolver().unregisterContentObserver(this);
                    if (onChanged != null)
                        onChanged.run();
                } else if (Integer.valueOf(firstPref.getValue()).intValue() != Integer.valueOf(nextPref.getValue()).intValue()) {
                    context.getContentResolver().unregisterContentObserver(this);
                    if (onChanged != null)
                        onChanged.run();
                }
            }
        });
        return firstPref != null ? Integer.valueOf(firstPref.getValue()) : -1;
    }

    /**
     * Stores the timestamp as a string with type "long", overwriting any previous value.
     */
    private static void setLastMediaDateTime(Context context, long dateTime) {
        SharedPreferences.Preference lastMediaDateTime = new SharedPreferences.Preference();
        lastMediaDateTime.setKey(EventEngineServiceEventsOnlyV3.KEY_LAST_MEDIA_DATE_TIME);
        lastMediaDateTime.setType("long");
        lastMediaDateTime.setValue(dateTime + "");
        Preferences.insertOrUpdate(context, lastMediaDateTime);
    }

    /**
     * Missing preference means 0, which makes the next addMedias query cover the whole DCIM
     * history.
     */
    private static long getLastMediaDateTime(Context context) {
        SharedPreferences.Preference lastMediaDateTime = Preferences.query(context, EventEngineServiceEventsOnlyV3.KEY_LAST_MEDIA_DATE_TIME);
        return lastMediaDateTime != null ? Long.valueOf(lastMediaDateTime.getValue()) : 0L;
    }

    private static void setLastMediaThingsDateTime(Context context, long dateTime) {
        SharedPreferences.Preference lastMediaDateTime = new SharedPreferences.Preference();
        lastMediaDateTime.setKey(EventEngineServiceEventsOnlyV3.KEY_LAST_MEDIA_THINGS_DATE_TIME);
        lastMediaDateTime.setType("long");
        lastMediaDateTime.setValue(dateTime + "");
        Preferences.insertOrUpdate(context, lastMediaDateTime);
    }

    /**
     * Same default of 0 for the label pass when nothing is stored.
     */
    private static long getLastMediaThingsDateTime(Context context) {
        SharedPreferences.Preference lastMediaDateTime = Preferences.query(context, EventEngineServiceEventsOnlyV3.KEY_LAST_MEDIA_THINGS_DATE_TIME);
        return lastMediaDateTime != null ? Long.valueOf(lastMediaDateTime.getValue()) : 0L;
    }
}
