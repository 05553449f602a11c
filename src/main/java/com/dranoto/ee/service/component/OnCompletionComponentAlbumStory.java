/*
 * Finishes an album story job for one media event. process marks the event as done in its event
 * store and records story status rows, then stops with a REJECTED status when fewer than 20 photos
 * are placed. Otherwise it writes JSON detail files for the base cluster and for each supported
 * config, then builds one story row and per-media rows. All media entries live in one map keyed by
 * source media: the director-item pass, the similarity-group pass and the location-group pass each
 * fill the same entries before saveMediaThumbnails draws a labelled 128-pixel JPEG, writes a CSV
 * line and stores the row for each entry. The static helpers branch on the event type string,
 * where MANUAL and "Test Event" take their own paths.
 */
package com.dranoto.ee.service.component;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.dranoto.albumstory.BookSize;
import com.dranoto.albumstory.Config;
import com.dranoto.albumstory.OptimizationMode;
import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.component.Component;
import com.dranoto.common.json.utils.JsonUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.common.zip.ZipUtil;
import com.dranoto.demo.videostory.R;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ee.service.EventFinder;
import com.dranoto.ee.service.FolderEventFinder;
import com.dranoto.ee.service.ManualEventFinder;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mediaevents.db.MediaEventsDataSource;
import com.dranoto.notifications.Notification;
import com.dranoto.notifications.NotificationsDBHelper;
import com.dranoto.story.StoryMediaDescriptorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OnCompletionComponentAlbumStory extends AbstractMediaEventComponent {

    private static final String TAG = OnCompletionComponentAlbumStory.class.getSimpleName();
    public static final String VIDEO_FILE = "com.dranoto.videostory.videofile";
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this component, so
     * posted runnables run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Fixed notification id, so each notification posted by sendNotification replaces the previous
     * one.
     */
    private int id = 10001;
    /**
     * Its name is stored as the analysis type on every story status row this component writes.
     */
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;

    public OnCompletionComponentAlbumStory(AnalysisMode analysisMode) {
        this.analysisMode = analysisMode;
    }

    @Override
    public boolean canProcess() {
        Log.d(TAG, "canProcess: "+ getInput());
        // Only checks that an input event is present; process reads it without further null
        // checks.
        return getInput() != null;

    }

    /*
    Records the finished album story: updates the event database and progress,
    rejects stories with too few photos, writes the media cluster detail files,
    stores the story and its media entries and saves the media thumbnails.
     */
    @Override
    public void process(Component.ProcessHandler processHandler, Component.OnProcessUpdateListener onProcessUpdateListener) {
        Log.d(TAG, "process: ");
        // The component produces no output for later components, so it is cleared before any work
        // starts.
        setOutput(null);
        // May be null; the progress step at the end then reports 100 instead of a per-phase value.
        EventEngine.Phase phase = getParamsMap().getPhase();
        try {
            MediaCluster cluster = null;
            // The event store and story rows need a path, so a fallback is built from the short
            // type name and the event start time before the event is marked as done.
            if (getInput().getOutputPath() == null) {
                File output =
                        new File(AlbumStoryUtils.getNextAutoVideoStoryOutputFilePath(getContext(),
                                getInput().getShortType().getShortName(),
                                getInput().getMediaEvent().getEventStartTimeMs()).getFilePath());
                getInput().setOutputPath(output.getAbsolutePath());
            }
            updateEventDatabase(getContext(), getInput());
            Log.d(TAG, "process: phase = " + phase);
            // Only the FINAL phase marks the story COMPLETED; earlier phases just update the event
            // record.
            if (phase == EventEngine.Phase.FINAL) {
                updateEventProgress(getContext(), StoryMediaDescriptorDatabase.StoryStatus.COMPLETED,
                        analysisMode.name(),
                        getInput());
                // The latest ixritra is recorded only in the FINAL phase.
                AlbumStoryUtils.putLatestIxritra(getContext(), getInput().getOutputPath());
            }
            // With a nonzero targetSize the count sums media across director items of every
            // cluster, so photos that no director item places do not count toward the 20 minimum.
            if (!canMoveToNextAlbumStory(getInput(), 2)) {
                updateEventProgress(getContext(), StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                        analysisMode.name(),
                        getInput());
                // Re-records the event so its stored output path matches the path on the REJECTED
                // story row.
                updateEventDatabase(getContext(), getInput());
                // Returning inside the try skips the progress update and the COMPLETED job status
                // set after the catch block.
                return;
            }
            if (getInput().getOutputPath() == null) {
                File output =
                        new File(AlbumStoryUtils.getNextAutoVideoStoryOutputFilePath(getContext(),
                                getInput().getShortType().getShortName(),
                                getInput().getMediaEvent().getEventStartTimeMs()).getFilePath());
                getInput().setOutputPath(output.getAbsolutePath());
            }
            JobLogger.logVerdict();
            JobLogger.logPowerStatus(getContext());

            File outputFile = new File(getInput().getOutputPath());
            // Guarantees a file exists at the output path before onVideoOutput receives it.
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }

            AlbumStoryUtils.onVideoOutput(getInput().getOutputPath(), getContext(), getInput());
            // Runs on the thread that created the handler, not necessarily the one calling
            // process.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "::perform: run: Videostory Created!");
                }
            });

            // Create media cluster detail files.
            cluster = getInput().getSingleMediaCluster(Config.BASE);

            // Base detail file is "<outputPath>.txt"; each config below adds its simple id before
            // ".txt".
            createMediaClusterDetailFiles(cluster, getInput().getOutputPath());

            for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
                createMediaClusterDetailFiles(config, getInput().getSingleMediaCluster(config),
                        getInput().getOutputPath());
            }

            Map<MediaDescriptorDatabase.Media, StoryMediaDescriptorDatabase.Media> mediaMap =
                    new HashMap<>();
            // One timestamp is shared by every new entry, so all rows from one run carry the same
            // last-update value.
            long analysisTime = System.currentTimeMillis();

            // create new media entries
            for (MediaDescriptorDatabase.Media media : cluster.getMediaList()) {
                // The map collapses media that are equal by equals and hashCode, so a photo listed
                // twice in the base cluster yields one entry.
                StoryMediaDescriptorDatabase.Media mediaEntry = mediaMap.get(media);
                if (mediaEntry == null) {
                    mediaEntry =
                            new StoryMediaDescriptorDatabase.Media(getInput().getOutputPath(), media);
                    // -1 marks "not placed" for each small config and for both groups until the
                    // later passes assign real values.
                    mediaEntry.setSmallQuality(-1L);
                    mediaEntry.setSmallValue(-1L);
                    mediaEntry.setSmallRevenue(-1L);
                    mediaEntry.setSimilarityGroup(-1L);
                    mediaEntry.setLocationGroup(-1L);
                    mediaEntry.setLastUpdate(analysisTime);

                    mediaMap.put(media, mediaEntry);
                }
            }

            StoryMediaDescriptorDatabase.Story story =
                    new StoryMediaDescriptorDatabase.Story();

            story.setStoryId(getInput().getOutputPath());
            // Counts distinct base-cluster media only; entries added by the group passes below are
            // not included.
            story.setNumberOfPhotos((long) mediaMap.values().size());

            for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
                Iterator<DirectorItem> directorItemIterator = getInput().getSingleMediaCluster(config).getDirectorItems().iterator();
                // index counts director items, not media: with three director items, every media
                // of the second gets 1 and the config count becomes 3.
                int index = 0;
                while (directorItemIterator.hasNext()) {
                    for (MediaDescriptorDatabase.Media media : directorItemIterator.next().getMediaList()) {
                        StoryMediaDescriptorDatabase.Media mediaEntry = mediaMap.get(media);
                        // Media absent from the base cluster are skipped here, so they get no
                        // position for any config.
                        if (mediaEntry != null) {
                            if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.QUALITY) {
                                mediaEntry.setSmallQuality((long) index);
                            }
                            if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.VALUE) {
                                mediaEntry.setSmallValue((long) index);
                            }
                            if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.REVENUE) {
                                mediaEntry.setSmallRevenue((long) index);
                            }
                        }
                    }
                    // Advanced once per director item, after all of its media, so media sharing a
                    // director item share one index.
                    index++;
                }
                // After the loop index equals the number of director items in this config, stored
                // as that config's count; configs that are not SMALL with QUALITY, VALUE or
                // REVENUE leave no count.
                if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.QUALITY) {
                    story.setSmallQualityCount((long) index);
                }
                if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.VALUE) {
                    story.setSmallValueCount((long) index);
                }
                if (config.getBookSize() == BookSize.SMALL && config.getOptimizationMode() == OptimizationMode.REVENUE) {
                    story.setSmallRevenueCount((long) index);
                }
            }

            // Written before thumbnails are saved, so the story row exists even when image saving
            // later fails.
            StoryMediaDescriptorDatabase.Stories.insertOrUpdate(getContext(), story);

            int similarityGroupIndex = 0;
            for (MediaDescriptorDatabase.Media.MediaGroup group : cluster.getSimilarityGroupList()) {
                for (MediaDescriptorDatabase.Media media : group.getMediaList()) {
                    StoryMediaDescriptorDatabase.Media mediaEntry = mediaMap.get(media);
                    // Entries first created here keep null small-config fields and null location
                    // group rather than -1.
                    if (mediaEntry == null) {
                        mediaEntry =
                                new StoryMediaDescriptorDatabase.Media(getInput().getOutputPath(), media);
                        mediaMap.put(media, mediaEntry);
                    }
                    mediaEntry.setSimilarityGroup((long) similarityGroupIndex);
                }
                // Groups are numbered 0, 1, 2 in list order, so the stored value is the group's
                // position in the similarity group list.
                similarityGroupIndex++;
                Log.d(TAG, "process: " + similarityGroupIndex);
            }

            int locationGroupIndex = 0;
            for (MediaDescriptorDatabase.Media.MediaGroup group : cluster.getLocationGroupList()) {
                for (MediaDescriptorDatabase.Media media : group.getMediaList()) {
                    StoryMediaDescriptorDatabase.Media mediaEntry = mediaMap.get(media);
                    if (mediaEntry == null) {
                        mediaEntry =
                                new StoryMediaDescriptorDatabase.Media(getInput().getOutputPath(), media);
                        mediaMap.put(media, mediaEntry);
                    }
                    mediaEntry.setLocationGroup((long) locationGroupIndex);
                }
                // Same numbering as similarity groups: position in the location group list,
                // starting at 0.
                locationGroupIndex++;
                Log.d(TAG, "process: " + locationGroupIndex);
            }

            Collection<StoryMediaDescriptorDatabase.Media> mediaList = mediaMap.values();

            // Runs on the calling thread with no callback, so every media row is stored before
            // progress and status are set.
            saveMediaThumbnails(getContext(), story, mediaList, null, true);

            Log.d(TAG, "process: -");

        } catch (Throwable t) {
            t.printStackTrace();
        }
        // With a phase the value is 50 times (phase index + 1): index 0 gives 50, index 1 gives
        // 100.
        if (phase == null) {
            EventEngine.Jobs.updateProgress(getContext(), getJob(), 100.0d);
        } else {
            EventEngine.Jobs.updateProgress(getContext(), getJob(),
                    (double) (50 * (EventEngine.Phase.indexOf(phase) + 1)));
        }
        // Reached after any caught failure as well, so the job is marked COMPLETED even when part
        // of the work threw.
        updateStatus(EventEngine.JobStatus.COMPLETED);
    }

    /**
     * Draws one thumbnail per entry into a single reused bitmap, saves it as a JPEG, stores the
     * entry in the media table and appends one CSV line to "<storyId>_media_list.txt". With sync
     * true it runs on the caller's thread; otherwise it runs on a new HandlerThread. The callback,
     * when given, gets onStart, progress as a percentage of the list size, and onComplete with the
     * story id.
     */
    public static void saveMediaThumbnails(final Context context, final StoryMediaDescriptorDatabase.Story story,
                                           final Collection<StoryMediaDescriptorDatabase.Media> mediaList, final ZipUtil.ZipProgressCallBack callBack, boolean sync) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (callBack != null) {
                        callBack.onStart();
                    }
                    // Side length in pixels of the square thumbnail canvas.
                    int size = 128;
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    Paint textPaint = new Paint();
                    textPaint.setColor(Color.RED);
                    textPaint.setShadowLayer(1, 1, 1, Color.BLUE);
                    textPaint.setTextSize(8);
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    // Opened before the loop and closed in the finally block even when a thumbnail
                    // write throws.
                    FileOutputStream fileOutputStream = new FileOutputStream(story.getStoryId() + "_media_list.txt");
                    try {
                    Log.d(TAG, "process: saving ");
                    int mediaIndex = 0;
                    for (StoryMediaDescriptorDatabase.Media media : mediaList) {
                        Log.d(TAG, "process: " + media);
                        // The bitmap is shared across iterations, so it is cleared to white before
                        // drawing each image.
                        canvas.drawColor(Color.WHITE);
                        Bitmap rawImage = MediaUtils.getImage(context, media.getMedia().getFilePath());
                        if (rawImage != null) {
                            // Scales the longer side to 128 and keeps the aspect ratio with
                            // integer division: a 400x300 image draws at 128x96, a 300x400 one at
                            // 96x128, both anchored at the top-left.
                            if (rawImage.getWidth() > rawImage.getHeight()) {
                                int w = size;
                                int h = rawImage.getHeight() * size / rawImage.getWidth();
                                canvas.drawBitmap(rawImage, null,
                                        new Rect(0, 0, w, h),
                                        null);
                            } else {
                                int w = rawImage.getWidth() * size / rawImage.getHeight();
                                int h = size;
                                canvas.drawBitmap(rawImage, null, new
                                                Rect(0, 0, w, h),
                                        null);
                            }
                        }
                        // Right-aligned labels at x = 120, stacked upward at y = 120, 112, 104 and
                        // 96 for similarity, location, quality and labels.
                        canvas.drawText("S=" + media.getSimilarityGroup(), canvas.getWidth() - 8, canvas.getHeight() - 8, textPaint);
                        canvas.drawText("L=" + media.getLocationGroup(), canvas.getWidth() - 8, canvas.getHeight() - 16, textPaint);
                        canvas.drawText(String.format("Q=%.2f", media.getMedia().getQuality()), canvas.getWidth() - 8, canvas.getHeight() - 24, textPaint);
                        canvas.drawText("" + media.getMedia().getShortLabelList(), canvas.getWidth() - 8, canvas.getHeight() - 32, textPaint);
                        // Thumbnail name is the entry's story id, an underscore, then the source
                        // file's name.
                        FileOutputStream os = new FileOutputStream(media.getStoryId() + "_" + new File(media.getMedia().getFilePath()).getName());
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
                        os.close();
                        StoryMediaDescriptorDatabase.Medias.insertOrUpdate(context, media);
                        // CSV columns: list index, date time, quality, latitude, longitude,
                        // similarity group, location group, cluster index, memo pic state and a
                        // 1/0 food flag; null groups are written as -1.
                        fileOutputStream.write(String.format("%d,%d,%f,%f,%f,%d,%d,%d,%d,%d\n", mediaIndex, media.getMedia().getDateTime(), media.getMedia().getQuality(), media.getMedia().getLatitude(), media.getMedia().getLongitude(), media.getSimilarityGroup() == null ? -1 : media.getSimilarityGroup(), media.getLocationGroup() == null ? -1 : media.getLocationGroup(),
                                media.getMedia().getMediaClusterIndex(), media.getMedia().getMemoPicState(), media.getMedia().isFood() ? 1 : 0).getBytes());
                        mediaIndex++;
                        if (callBack != null) {
                            // Example: after the 3rd of 4 entries this reports 75.
                            callBack.onProgress(100f * mediaIndex / mediaList.size());
                        }
                    }
                    } finally {
                        fileOutputStream.close();
                    }
                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Called after an IOException too, so a listener always gets onComplete once the
                // runnable finishes.
                if (callBack != null) {
                    callBack.onComplete(story.getStoryId());
                }
            }
        };
        // In async mode the caller returns at once and rows may still be being written.
        if (sync) {
            r.run();
        } else {
            HandlerThread thread = new HandlerThread("MEDIAS");
            thread.start();
            Handler mBackgroundHandler = new Handler(thread.getLooper());
            mBackgroundHandler.post(r);
            // Posted after the work, so the Looper finishes r before quitting and the thread then
            // ends.
            mBackgroundHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            thread.quit();
                        }
                    });
        }
    }

    /**
     * Switching on a String throws NullPointerException if the event type is null. "Test Event"
     * and MANUAL notify their own finders; any other type marks the underlying event record.
     */
    public static void updateEventDatabase(Context context, MediaEvent event) {
        switch (event.getMediaEvent().getEventType()) {
            case "Test Event":
                FolderEventFinder.onCompleted();
                break;
            case "MANUAL":
                ManualEventFinder.onCompleted(context, event);
                break;
            default:
                updateEventDatabase(event.getMediaEvent(), event.getOutputPath(), context);
                break;
        }
    }

    public static void updateEventDatabase(
            com.dranoto.mediaevents.MediaEvent mediaEvent,
            String outputFilePath,
            Context context) {

        // Marks the story as created and stamps the current time before storing the output path.
        mediaEvent.setVsCreated(true);
        mediaEvent.setVsCreationDate(System.currentTimeMillis());
        Log.i(TAG, "updateEventDatabase: outputFilePath: " + outputFilePath);
        mediaEvent.setVsOutputFilePath(outputFilePath);

        // Persists only the creation status fields set above through a fresh data source.
        MediaEventsDataSource dataSource = new MediaEventsDataSource(context);
        dataSource.updateVSCreationStatusForEvent(mediaEvent);
    }

    /**
     * Posts a system notification that opens the album editor with the output path as an extra,
     * then saves an app notification row and sends the album story broadcast.
     */
    private void sendNotification(String outputFile) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext())
                .setSmallIcon(R.mipmap.ic_noti)
                .setContentTitle("Album Story")
                .setContentText("Album Story Created!");

        Intent resultIntent = new Intent();

        // Targets the activity by class name string, so a rename of that class is not caught at
        // compile time.
        resultIntent.setClassName(getContext(), "com.dranoto.albumstory.features.editalbum.EditAlbumActivity");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());

        resultIntent.putExtra("output_video_path", outputFile);

        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each call.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(
                id,
                mBuilder.build()
        );

        // The type is the position of "New album" in the notification type list.
        Notification n = new Notification(
                outputFile,
                Notification.notificationType.indexOf("New album"),
                System.currentTimeMillis(),
                false
        );
        NotificationsDBHelper.getInstance(getContext()).addNotification(n);
        AlbumStoryUtils.sendAlbumStoryBroadcast(getContext(), outputFile);
    }

    /**
     * Writes the cluster as JSON to "<path>.txt"; failures are only printed, so callers never see
     * the declared IOException.
     */
    private void createMediaClusterDetailFiles(MediaCluster cluster, String path) throws IOException {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(path + ".txt"));
            fileOutputStream.write(JsonUtils.createJsonObject(cluster).toString().getBytes());
            fileOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the base variant, with the config's simple id inserted before ".txt" so each config
     * gets its own file.
     */
    private void createMediaClusterDetailFiles(Config config, MediaCluster cluster, String path) throws IOException {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(new File(path + config.getSimpleId() + ".txt"));
            fileOutputStream.write(JsonUtils.createJsonObject(cluster).toString().getBytes());
            fileOutputStream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts photos over every cluster of the event and passes only at 20 or more; the exact
     * targetSize value is not used beyond being zero or nonzero.
     */
    public static boolean canMoveToNextAlbumStory(MediaEvent event, int targetSize) {
        int picsCount = 0;

        for (MediaCluster mCluster : event.getMediaClusterList()) {
            // targetSize 0 counts each cluster's whole media list; any other value counts only
            // media placed in director items.
            if (targetSize == 0) {
                picsCount += mCluster.getMediaList().size();
            } else {
                for (DirectorItem dItem : mCluster.getDirectorItems()) {
                    picsCount += dItem.getMediaList().size();
                }
            }
        }

        Log.d(TAG, "canMoveToNextAlbumStory: " + picsCount);
        // Example: 19 photos logs a rejection line and returns false; 20 passes silently.
        if (picsCount < 20)
            JobLogger.logText("Album Story creation Rejected!" + " (photos: " + picsCount + " - Minimum 20)\n\n");

        return picsCount >= 20;
    }

    public static void updateEventProgress(
            Context context,
            StoryMediaDescriptorDatabase.StoryStatus status,
            String analysisType,
            MediaEvent event) {
        Log.d(TAG, "updateEventProgress: "
                + status + " "
                + event.getMediaEvent().getEventType() + " "
                + event.getMediaEvent().getEventStartTimeMs() + " "
                + event.getOutputPath());
        // MANUAL always writes a story row, "Test Event" writes nothing, and other types update
        // the event finder and write a row only when an output path is set.
        switch (event.getMediaEvent().getEventType()) {
            case "MANUAL":
                // The row's id is the output path, its cover is the first entry of the cover photo
                // list, and its subtitle is the event start date formatted as day, short month and
                // year.
                StoryMediaDescriptorDatabase.Stories.insertOrUpdate(
                        context,
                        new StoryMediaDescriptorDatabase.Story()
                                .setStoryId(event.getOutputPath())
                                .setCurrentStatus(status)
                                .setAnalysisType(analysisType)
                                .setStoryCoverPhoto(AlbumStoryUtils.getCoverPhotoList(context, event.getMediaEvent()).get(0))
                                .setStoryTitle(AlbumStoryUtils.getAlbumTitle(context, event.getMediaEvent()))
                                .setStorySubtitle(DateFormat.format("dd MMM yyyy", new Date(event.getMediaEvent().getEventStartTimeMs())).toString())
                );
                break;
            case "Test Event":
                break;
            default:
                // Updated before the null-path check, so the finder's progress changes even when
                // no story row is written.
                EventFinder.updateEventProgress(context, status, event.getMediaEvent());
                if (event.getOutputPath() != null) {
                    StoryMediaDescriptorDatabase.Stories.insertOrUpdate(
                            context,
                            new StoryMediaDescriptorDatabase.Story()
                                    .setStoryId(event.getOutputPath())
                                    .setCurrentStatus(status)
                                    .setAnalysisType(analysisType)
                                    .setStoryCoverPhoto(AlbumStoryUtils.getCoverPhotoList(context, event.getMediaEvent()).get(0))
                                    .setStoryTitle(AlbumStoryUtils.getAlbumTitle(context, event.getMediaEvent()))
                                    .setStorySubtitle(DateFormat.format("dd MMM yyyy", new Date(event.getMediaEvent().getEventStartTimeMs())).toString())
                    );
                }
                break;
        }
    }
}
