/*
 * Scans device JPEG images whose path contains the DCIM folder name, clusters them in date-ordered
 * batches, and after each batch runs event detection, turning new events into stored stories.
 * Start commands follow a sticky pattern and post perform onto a named render thread. Data flows
 * addMedias to createCluster to createEvent, whose event callback calls prepareEvent and then
 * createStory. The static MEDIA_ITEM_MAP carries scan metadata from addMedias to createStory for
 * files not yet in the descriptor database. It is emptied after the final batch.
 */
package com.dranoto.ee.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.EventEngine.Job;
import com.dranoto.ee.EventEngine.JobStatus;
import com.dranoto.ee.EventEngine.Jobs;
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
import com.dranoto.mediaevents.MediaEventsEngineV1;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.os.ThreadFactory;
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.videostory.VideoStorySettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * V2 for album story
 */
public class EventEngineServiceEventsOnlyV2 extends Service {
    private static final boolean ENABLE_SEGMENT_PROCESS = true;

    public static final java.lang.String JOB_TYPE_ALBUM_STORY_DEMO_TRIGGER_MANUAL = "ALBUM_STORY_DEMO_TRIGGER_MANUAL";
    public static final java.lang.String STORY_ID = "story.id";
    public static final java.lang.String JOB_TYPE = "job.type";
    public static final java.lang.String SAVE_EX_PARAMS = "save.ex.params";
    private static final java.lang.String RENDER_THREAD = "render.thread";
    static final java.lang.String TAG = EventEngineServiceEventsOnlyV2.class.getSimpleName();
    /**
     * Batch size for clustering: 250 matching images give clustering runs of 100, 100 and a final
     * 50.
     */
    private static final int SEGMENT_MAX = 100;
    /**
     * Set from the start intent or, on a restart, from the special-case defaults.
     */
    private EngineUtils.SaveExParams saveExParams;
    /**
     * Scan results by file path, read by createStory for media not yet in the descriptor database.
     * The map is static and is cleared once addMedias has clustered the last batch. A rescan of a
     * path replaces its item.
     */
    private static final Map<String, com.dranoto.mediaclustering.MediaItem> MEDIA_ITEM_MAP = new HashMap<>();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        ManualVideoStoryEngineApi.logBuildVersion();
        final Job currentJob = EventEngine.getCurrentJob(getApplicationContext());
        Log.d(TAG, "onStartCommand: " + intent + " " + currentJob);
        final java.lang.String jobType;
        // A null intent means the system restarted this START_STICKY service.
        if (intent != null) {
            Serializable serializableExtra = intent.getSerializableExtra(SAVE_EX_PARAMS);
            if (serializableExtra != null) {
                saveExParams = (EngineUtils.SaveExParams) serializableExtra;
            }
            jobType = intent.getStringExtra(JOB_TYPE);
        } else {
            // A restart after the user asked to stop only records STOPPED and runs nothing.
            if (currentJob != null && currentJob.getUserStatus() == JobStatus.USER_STOPPED) {
                Jobs.updateStatus(getApplicationContext(), currentJob, JobStatus.STOPPED);
                return START_STICKY;
            }
            saveExParams = EngineUtils.getSpecialCaseProcessorSaveExParams(EventEngineServiceEventsOnlyV2.this);
            jobType = "default";
        }
        performInBackground(jobType, intent);
        return START_STICKY;
    }

    /**
     * JobLogger start and stop bracket one perform call on the render thread.
     */
    private void performInBackground(final java.lang.String jobType, final Intent intent) {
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

    final void perform(final java.lang.String jobType, final Intent intent) {
        Log.d(TAG, "perform: +");
        // Only external-storage images with MIME type image/jpeg are considered.
        addMedias(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaDescriptorDatabase.MediaType.IMAGE, new String[]{"image/jpeg"});
        Log.d(TAG, "perform: -");

    }

    /**
     * Flattens all cluster paths into one list, then looks up a story by event start time and
     * type. It builds the story only when none exists or the existing one is still NEW. It then
     * records the story id as the event's output path and marks the event created.
     */
    private void prepareEvent(final Context context, final MediaEvent mediaEvent) {
        List<String> mediaFilePathsList = new ArrayList<>();
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            mediaFilePathsList.addAll(mediaCluster.getMediaFilePathsList());
        }

        long eventStartTimeMs = mediaEvent.getEventStartTimeMs();
        String eventType = mediaEvent.getEventType();
        String albumTitle = AlbumStoryUtils.getAlbumTitle(context, mediaEvent);
        com.dranoto.story.StoryMediaDescriptorDatabase.Story story = StoryMediaDescriptorDatabase.Stories.query(context, eventStartTimeMs, eventType);
        if (story == null || story.getCurrentStatus() == com.dranoto.story.StoryMediaDescriptorDatabase.StoryStatus.NEW) {
            story = createStory(context, mediaFilePathsList, eventStartTimeMs, eventType, albumTitle, story);
            mediaEvent.setVsOutputFilePath(story.getStoryId());
            mediaEvent.setVsCreated(true);
            MediaEventsDataSource mediaEventsDataSource = new MediaEventsDataSource(context);
            mediaEventsDataSource.updateVSCreationStatusForEvent(mediaEvent);
        }
    }

    /**
     * Given a null story, makes a new AUTO story in status NEW, whose id is the next output file
     * path, with request time Long.MIN_VALUE. An existing story is refilled instead. Both cases
     * save the medias first and the story last.
     */
    public static com.dranoto.story.StoryMediaDescriptorDatabase.Story createStory(final Context context, final List<String> mediaFilePathsList, final long eventStartTimeMs, final String eventType, String albumTitle, com.dranoto.story.StoryMediaDescriptorDatabase.Story story) {
        if (story == null) {
            AlbumStoryUtils.OutputFile outputFile = AlbumStoryUtils.getNextManualVideoStoryOutputFilePath(context);
            story = (new com.dranoto.story.StoryMediaDescriptorDatabase.Story()).setStoryId(outputFile.getFilePath()).setStoryType(com.dranoto.story.StoryMediaDescriptorDatabase.StoryType.AUTO).setCurrentStatus(StoryMediaDescriptorDatabase.StoryStatus.NEW).setRequestTime(Long.MIN_VALUE).setEventStartTime(eventStartTimeMs).setEventType(eventType);
        }
        List<String> coverPhotoList = AlbumStoryUtils.getCoverPhotoList(context, mediaFilePathsList);

        // The first cover photo becomes the story cover, and the subtitle is the event start date
        // formatted as day, short month and year.
        story.setStoryCoverPhoto(coverPhotoList.get(0))
                .setStorySubtitle(DateFormat.format("dd MMM yyyy", new Date(eventStartTimeMs)).toString())
                .setNumberOfPhotos((long) mediaFilePathsList.size())
                .setStoryTitle(albumTitle);

        long now = System.currentTimeMillis();
        int i = 1;
        for (String mediaFilePath : mediaFilePathsList) {
            // Media already in the descriptor database are reused. Others are built from the file,
            // given the scan metadata held in MEDIA_ITEM_MAP, EXIF-scanned and bitmap-scanned,
            // then stored.
            MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, mediaFilePath);
            com.dranoto.story.StoryMediaDescriptorDatabase.Media storyMedia;
            if (media != null) {
                storyMedia = new com.dranoto.story.StoryMediaDescriptorDatabase.Media(story.getStoryId(), media);
            } else {

                media = MediaDescriptorDatabase.Media.createFromFile(mediaFilePath);
                com.dranoto.mediaclustering.MediaItem mediaItem = MEDIA_ITEM_MAP.get(media.getFilePath());
                if (mediaItem != null) {
                    media.setDateTime(mediaItem.getTimestamp());
                    media.setDuration(mediaItem.getDuration());
                    media.setLatitude((float) mediaItem.getLatitude());
                    media.setLongitude((float) mediaItem.getLongitude());
                }
                ExifScanner.scan(media);

                BitmapFactoryScanner.scan(media);


                // Only when the event start is negative does the story start become the earliest
                // date among newly scanned media. Example: start -1, dates 500 then 300 gives 500,
                // then 300.
                if (eventStartTimeMs < 0 && media.getDateTime() != null) {
                    if (story.getEventStartTime() < 0) {
                        story.setEventStartTime(media.getDateTime());
                    } else {
                        if (story.getEventStartTime() > media.getDateTime()) {
                            story.setEventStartTime(media.getDateTime());
                        }
                    }
                }

                MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media);
                storyMedia = new com.dranoto.story.StoryMediaDescriptorDatabase.Media(story.getStoryId(), media);
            }

            story.getMediaList().add(storyMedia);

            // Integer division with i from 1 gives 0, 1, 1, 2, 2 and so on; three items get 0, 1,
            // 1.
            long smallr = i / 2;

            storyMedia.setSmallQuality(smallr);
            storyMedia.setSmallValue(smallr);
            storyMedia.setSmallRevenue(smallr);
            storyMedia.setLastUpdate(now);
            i++;
        }
        // After the loop i is n + 1, so three items give (4 + 1) / 2 = 2.
        long smallCount = (i + 1) / 2;
        story.setSmallQualityCount(smallCount);
        story.setSmallValueCount(smallCount);
        story.setSmallRevenueCount(smallCount);

        for (com.dranoto.story.StoryMediaDescriptorDatabase.Media storyMedia : story.getMediaList()) {
            StoryMediaDescriptorDatabase.Medias.insertOrUpdate(context, storyMedia);
        }
        StoryMediaDescriptorDatabase.Stories.insertOrUpdate(context, story);
        return story;
    }

    /**
     * event generation
     *
     * @param context
     */
    private void createEvent(final Context context) {
        VideoStorySettings.Settings currentSettings = VideoStorySettings.getCurrentSettings(context);
        MediaEventsEngineV1 mediaEventsEngineV1 = new MediaEventsEngineV1(context);
        mediaEventsEngineV1.findEventsWithCallback(new MediaEventsCallback() {
            @Override
            public void onFoundNewEvent(MediaEvent mediaEvent) {
                if (mediaEvent != null) {

                    Log.d(TAG, "onFoundNewEvent: " + mediaEvent.getEventType() + " " + mediaEvent.getEventStartTimeMs() + " " + mediaEvent.getEventEndTimeMs());
                    prepareEvent(context, mediaEvent);
                }
            }

            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onComplete(List<MediaEvent> mediaEventsList) {

            }
        });
        // Called once per event pass, after the search call returns.
        EventFinder.updateFirstRun(context);
    }

    /**
     * Event detection follows every clustering call, so it runs once per batch, the last one
     * included.
     */
    private void createCluster(final Context context, ArrayList<MediaItem> inputMediaItemArray) {
        Log.d(TAG, "createCluster: " + inputMediaItemArray);
        MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine(context);
        mediaClusteringEngine.clusterMediaItems(inputMediaItemArray);
        createEvent(context);
    }

    private void addMedias(final Context context, final Uri uri, final MediaDescriptorDatabase.MediaType mediaType, final String[] mimeTypeList) {
        final ArrayList<MediaItem> inputMediaItemArray = new ArrayList<>();

        // Going through the medias
        final Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE}, null, null, MediaStore.MediaColumns.DATE_TAKEN + " ASC");
        if (cursor != null) {
            // The finally block closes the cursor even if clustering inside the loop throws.
            try {
            if (cursor.moveToFirst()) {
                do {
                    final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    final String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    final String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    final long dateTime = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN));
                    final double latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                    final double longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
// Checking the format
                    if (mimeTypeList != null) {
                        // A null MIME list accepts every type.
                        if (!Arrays.asList(mimeTypeList).contains(mimeType)) {
                            continue;
                        }
                    }
// Creating the item
                    if (filePath != null && filePath.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {

                        com.dranoto.mediaclustering.MediaItem mediaItem = new com.dranoto.mediaclustering.MediaItem();
                        mediaItem.setFilePath(filePath);
                        mediaItem.setTimestamp(dateTime);
                        mediaItem.setLatitude(latitude);
                        mediaItem.setLongitude(longitude);
                        // Duration is 0 since only still images are read.
                        mediaItem.setDuration(0L);
                        inputMediaItemArray.add(mediaItem);
                        // Keyed by path, so a repeated path replaces its earlier item; entries
                        // stay across batches until the final clear.
                        MEDIA_ITEM_MAP.put(filePath, mediaItem);
                        // A full batch is clustered at once and the list reused, keeping memory to
                        // one batch of items.
                        if (inputMediaItemArray.size() >= SEGMENT_MAX) {
                            createCluster(context, inputMediaItemArray);
                            inputMediaItemArray.clear();
                        }
                    }
                } while (cursor.moveToNext());
            }
            } finally {
                cursor.close();
            }
        }
        // Clusters the remainder, which is empty when the match count is a multiple of
        // SEGMENT_MAX, such as exactly 200.
        createCluster(context, inputMediaItemArray);
        // Cleared only after the last batch's stories are built, so createStory can read items
        // from any batch.
        MEDIA_ITEM_MAP.clear();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }


}
