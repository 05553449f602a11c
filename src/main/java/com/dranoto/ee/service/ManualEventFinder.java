/*
 * Builds a manual media event from the first stored story. process checks needToRun, marks that
 * story in progress and raises its retry count. It then either wraps an event already stored under
 * the story id or assembles one from the story's media. Assembly runs prepareMedia on each item to
 * load or scan its descriptor and widen the event's time range. It then sorts the descriptors by
 * date, clusters them by time, and turns each cluster into a MediaCluster with its own start, end
 * and density.
 */
package com.dranoto.ee.service;

import android.content.Context;
import android.util.Log;

import com.dranoto.ee.EventEngine;
import com.dranoto.ma.service.task.BitmapFactoryScanner;
import com.dranoto.ma.service.task.ExifScanner;
import com.dranoto.ma.service.task.MediaMetadataRetrieverScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.mediaevents.MediaEvent;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.os.LockRunnable;
import com.dranoto.story.StoryMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ManualEventFinder extends EventFinder {

    private static final String TAG = ManualEventFinder.class.getCanonicalName();

    public static final String MANUAL_EVENT = "MANUAL";

    private static final boolean SCOPE_ENABLE = true;

    public static final boolean RUN_PREPARE_PARALLEL = SCOPE_ENABLE && false;

    public ManualEventFinder() {
        super(MANUAL_EVENT);
    }

    @Override
    public void process() {
        // needToRun has just confirmed the story list is non-empty, which is what lets the get(0)
        // below assume a first story exists.
        if (!needToRun(getContext())) {
            return;
        }

        List<StoryMediaDescriptorDatabase.Story> storyList = StoryMediaDescriptorDatabase.Stories.queryAll(getContext());
        final StoryMediaDescriptorDatabase.Story story = storyList.get(0);
        // Status and retry count are saved before any work starts, so a run that dies midway still
        // counts toward the retry limit in needToRun; a story with no count starts at 1.
        story.setCurrentStatus(StoryMediaDescriptorDatabase.StoryStatus.ON_PROGRESS);
        if (story.getRetryCount() != null) {
            story.setRetryCount(story.getRetryCount() + 1);
        } else {
            story.setRetryCount(1L);
        }
        story.setJobId(getJob().get_id());
        StoryMediaDescriptorDatabase.Stories.insertOrUpdate(getContext(), story);

        List<StoryMediaDescriptorDatabase.Media> storyMediaList = null;
        com.dranoto.mediaevents.MediaEvent mediaEventDb = null;

        // SCOPE_ENABLE is always true, so an event stored under the story id is always looked up
        // first. Story media are read only when none is found, which makes the two result branches
        // below mutually exclusive.
        if (SCOPE_ENABLE) {
            MediaEventsDataSource dataSource = new MediaEventsDataSource(getContext());
            mediaEventDb = dataSource.loadEvent(story.getStoryId());
        }
        if (mediaEventDb == null) {
            storyMediaList = StoryMediaDescriptorDatabase.Medias.queryAll(getContext(), story.getStoryId());
        }
        Log.d(TAG, "process: " + mediaEventDb + " " + storyMediaList);

        if (mediaEventDb != null) {
            final com.dranoto.ee.MediaEvent mediaEvent = createMediaEvent(mediaEventDb, getEventType(), getContext(), false);
            // In both branches the story id becomes the output path of the result.
            mediaEvent.setOutputPath(story.getStoryId());
            setResult(mediaEvent);
        }
        if (storyMediaList != null && !storyMediaList.isEmpty()) {
            Log.d(TAG, "process: " + storyMediaList.size());
            final com.dranoto.ee.MediaEvent mediaEvent = createMediaEvent(storyMediaList, getContext(), getJob(), getEventType());
            mediaEvent.setOutputPath(story.getStoryId());
            setResult(mediaEvent);
        }
    }

    /**
     * Builds the stored-event form from story media and hands it to the same overload process uses
     * for a loaded event, so both paths yield the same result type; progress is reported to the
     * job as each media item is prepared.
     */
    public static com.dranoto.ee.MediaEvent createMediaEvent(final List<StoryMediaDescriptorDatabase.Media> storyMediaList, final Context context, final EventEngine.Job job, final String eventType) {
        final com.dranoto.mediaevents.MediaEvent mediaEventDb = new com.dranoto.mediaevents.MediaEvent();
        // -1 marks start and end as not set yet; prepareMedia replaces them with the first media
        // date.
        mediaEventDb.setEventStartTimeMs(-1L);
        mediaEventDb.setEventEndTimeMs(-1L);
        mediaEventDb.setMediaClusterList(new ArrayList<MediaCluster>());
        final List<LockRunnable> lockRunnableList = new ArrayList<>();
        final List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<>();
        int current = 0;
        for (final StoryMediaDescriptorDatabase.Media storyMedia : storyMediaList) {
            current++;
            prepareMedia(context, mediaEventDb, mediaList, storyMedia);
            // Progress climbs in equal steps: with 4 media it reports 25, 50, 75 and 100.
            EventEngine.Jobs.updateProgress(context, job, (100f / storyMediaList.size()) * current);
        }
        for (int i = 0; i < lockRunnableList.size(); i++) {
            LockRunnable lockRunnable = lockRunnableList.get(i);
            lockRunnable.get();
            EventEngine.Jobs.updateProgress(context, job, (100f / storyMediaList.size()) * i);
        }
        // Sorts ascending by date time so the clustering engine receives items in time order;
        // equal dates compare as 0.
        Collections.sort(mediaList, new Comparator<MediaDescriptorDatabase.Media>() {

            @Override
            public int compare(MediaDescriptorDatabase.Media lhs, MediaDescriptorDatabase.Media rhs) {
                if (lhs.getDateTime() > rhs.getDateTime()) {
                    return 1;
                } else if (lhs.getDateTime() < rhs.getDateTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        final MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine(context);
        ArrayList<com.dranoto.mediaclustering.MediaItem> inputMediaItemArray = new ArrayList<>();
        for (final MediaDescriptorDatabase.Media media : mediaList) {
            inputMediaItemArray.add(media.getMediaItems());
        }
        // Each group returned by clusterMediaByTime becomes one MediaCluster holding its file
        // paths.
        for (ArrayList<com.dranoto.mediaclustering.MediaItem> cluster : mediaClusteringEngine.clusterMediaByTime(inputMediaItemArray)) {
            MediaCluster mediaCluster = new MediaCluster();
            mediaEventDb.getMediaClusterList().add(mediaCluster);
            mediaCluster.setMediaFilePathsList(new ArrayList<String>());
            // -1 again marks unset bounds; for example, timestamps 300, 100, 200 give start 100
            // and end 300.
            mediaCluster.setStartTimestampMs(-1);
            mediaCluster.setEndTimestampMs(-1);
            for (final com.dranoto.mediaclustering.MediaItem mediaItem : cluster) {
                mediaCluster.getMediaFilePathsList().add(mediaItem.getFilePath());
                if (mediaCluster.getStartTimestampMs() < 0 || mediaItem.getTimestamp() < mediaCluster.getStartTimestampMs()) {
                    mediaCluster.setStartTimestampMs(mediaItem.getTimestamp());
                }
                if (mediaCluster.getEndTimestampMs() < 0 || mediaItem.getTimestamp() > mediaCluster.getEndTimestampMs()) {
                    mediaCluster.setEndTimestampMs(mediaItem.getTimestamp());
                }
            }
            mediaCluster.setDensity(mediaClusteringEngine.calculateDensity(cluster));
        }

        // The stored event is tagged MANUAL whatever eventType is passed; eventType only goes to
        // the wrapping overload.
        mediaEventDb.setEventType(MANUAL_EVENT);
        return createMediaEvent(mediaEventDb, eventType, context, false);
    }

    private static void prepareMedia(final Context context, final com.dranoto.mediaevents.MediaEvent mediaEvent, List<MediaDescriptorDatabase.Media> mediaList, final StoryMediaDescriptorDatabase.Media storyMedia) {
        final long startTime = System.currentTimeMillis();
        // Looks the descriptor up by file path. A file with no row yet is created from the file
        // and scanned by media type, while an existing row is rescanned with the image scanners.
        MediaDescriptorDatabase.Media media = MediaDescriptorDatabase.Medias.query(context, storyMedia.getMedia().getFilePath());
        if (media == null) {
            media = MediaDescriptorDatabase.Media.createFromFile(storyMedia.getMedia().getFilePath());
            // Only IMAGE and VIDEO have cases; any other type reaches postInsertOrUpdate without a
            // scan.
            switch (media.getMediaType()) {
                case IMAGE:
                    BitmapFactoryScanner.scan(media);
                    ExifScanner.scan(media);
                    break;
                case VIDEO:
                    // The video row is stored before MediaMetadataRetrieverScanner runs on the
                    // same path.
                    MediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
                    new MediaMetadataRetrieverScanner(context, storyMedia.getMedia().getFilePath()).run();
                    // Read back after the scanner so the date time below comes from the stored row.
                    media = MediaDescriptorDatabase.Medias.query(context, storyMedia.getMedia().getFilePath());
                    break;
            }
            Log.d(TAG, "prepareMedia: 00 " + media);
            MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media);
        } else {
            BitmapFactoryScanner.scan(media);
            ExifScanner.scan(media);
            Log.d(TAG, "prepareMedia: 01 " + media);
            MediaDescriptorDatabase.Medias.postInsertOrUpdate(context, media);
        }

        // The first media fills the -1 start and end; later ones only widen the range, so dates
        // 200, 100, 300 leave start 100 and end 300.
        if (mediaEvent.getEventStartTimeMs() < 0) {
            mediaEvent.setEventStartTimeMs(media.getDateTime());
        }
        if (media.getDateTime() < mediaEvent.getEventStartTimeMs()) {
            mediaEvent.setEventStartTimeMs(media.getDateTime());
        }
        if (mediaEvent.getEventEndTimeMs() < 0) {
            mediaEvent.setEventEndTimeMs(media.getDateTime());
        }
        if (media.getDateTime() > mediaEvent.getEventEndTimeMs()) {
            mediaEvent.setEventEndTimeMs(media.getDateTime());
        }
        // Additions lock the list so concurrent callers do not lose entries.
        synchronized (mediaList) {
            mediaList.add(media);
        }

        final long endTime = System.currentTimeMillis();
        Log.d(TAG, "prepareMedia: " + (endTime - startTime));
    }

    /**
     * Only the first story decides. NEW always runs, and ON_PROGRESS runs while retryCount is
     * below 4. Because process raises the count before each run, a story whose count starts null
     * runs with counts 1, 2, 3 and 4, then stops. A null status, an empty list or any other status
     * returns false.
     */
    public static boolean needToRun(Context context) {
        List<StoryMediaDescriptorDatabase.Story> storyList = StoryMediaDescriptorDatabase.Stories.queryAll(context);
        if (storyList == null || storyList.isEmpty()) {
            return false;
        } else {
            StoryMediaDescriptorDatabase.Story story = storyList.get(0);
            final StoryMediaDescriptorDatabase.StoryStatus currentStatus = story.getCurrentStatus();
            if (currentStatus == null) {
                return false;
            }
            switch (currentStatus) {
                case NEW:
                    return true;
                case ON_PROGRESS:
                    if (story.getRetryCount() < 4) {
                        return true;
                    }
            }
        }
        return false;
    }

    public static void onCompleted(Context context, com.dranoto.ee.MediaEvent mediaEvent) {
        final List<StoryMediaDescriptorDatabase.Story> storyList = StoryMediaDescriptorDatabase.Stories.queryAll(context);
    }
}
