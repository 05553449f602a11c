/*
 * Runs one media event through a fixed sequence of album-story stages. It rebuilds director items
 * from producer items, then applies quality filtering, grouping into the BASE cluster list and
 * each supported config's list, similar-photo reduction, food collages, regrouping, sorting,
 * first/last page trimming and page recollection. The stages share state only through the
 * MediaEvent's cluster lists, which each stage changes in place, so their order matters. After
 * most stages a gate decides whether to continue; on failure the event is stored as REJECTED and
 * the run stops. Snapshots along the way are appended to one text file per run.
 */
package com.dranoto.director;

import android.content.Context;
import android.util.Log;

import com.dranoto.albumstory.Config;
import com.dranoto.albumstory.utils.AlbumStoryUtils;
import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.director.component.BasicQualitativeFilterForAlbumStory;
import com.dranoto.director.component.FoodCollageBuilder;
import com.dranoto.director.component.FoodCollageBuilderConfig;
import com.dranoto.director.component.Grouping;
import com.dranoto.director.component.GroupingV2;
import com.dranoto.director.component.ReCollectPages;
import com.dranoto.director.component.ReGroupingConfig;
import com.dranoto.director.component.SimilarPhotoProcessor;
import com.dranoto.director.component.SimilarPhotoProcessorConfig;
import com.dranoto.director.component.Sorter;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.EventEngine;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ee.service.component.OnCompletionComponentAlbumStory;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.story.StoryMediaDescriptorDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class MediaEventDirectorForAlbumStory {
    private static final String TAG = "MediaEventDirectorForAlbumStory";
    /**
     * Compile-time switch: while true, every checkpoint appends a snapshot to the run's file, and
     * setting it false skips all file writes while keeping the Log.d lines.
     */
    private static final boolean LOG_MEDIA_EVENT = true;

    private Context context;
    private MediaEvent mediaEvent;
    /**
     * The constructor assigns both fields, so these initial values are always replaced; the mode
     * passed in is the one whose name is recorded on rejection.
     */
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;
    private EventEngine.Phase phase = EventEngine.Phase.FINAL;

    public MediaEventDirectorForAlbumStory(Context context, MediaEvent mediaEvent, AnalysisMode mode, EventEngine.Phase phase) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.analysisMode = mode;
        this.phase = phase;
    }

    /**
     * Runs synchronously on the calling thread and returns nothing; its results are left in
     * mediaEvent's cluster lists, and an early return leaves later stages unrun.
     */
    public void process() {
        // The start time names the log file, so every snapshot of this run is appended to the same
        // file.
        long cTime = System.currentTimeMillis();

        // Director items and per-config lists are cleared first so that calling process again on
        // the same event starts fresh; otherwise the adds below would pile onto results of an
        // earlier run.
        for (MediaCluster cluster : mediaEvent.getMediaClusterList()) {
            cluster.getDirectorItems().clear();
        }

        for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
            mediaEvent.getMediaClusterList(config).clear();
        }


        Log.d(TAG, "process: +" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +", mediaEvent);

        // Each producer item becomes its own director item with a copy of its media, e.g. a
        // cluster with three producer items of two media each gets three director items of two
        // media each.
        for (MediaCluster cluster : mediaEvent.getMediaClusterList()) {
            for (ProducerItem producerItem : cluster.getProducerItems()) {
                DirectorItem directorItem = new DirectorItem();
                directorItem.getProducerItemList().add(producerItem);
                directorItem.getMediaList().addAll(producerItem.getMediaList());
                cluster.getDirectorItems().add(directorItem);
            }
        }

        Log.d(TAG, "process: +0" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +0", mediaEvent);

        // The gate is called with the argument 2 here and after later stages; when it fails, the
        // event's progress is set to REJECTED with the analysis mode's name, the event database is
        // updated, power status is logged, and process returns.
        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        // The numeric argument is 0 in the SIMILAR phase and 40 in every other phase.
        BasicQualitativeFilterForAlbumStory basicQualitativeFilterForAlbumStory = new BasicQualitativeFilterForAlbumStory(context, mediaEvent, mediaEvent.getMediaClusterList(), phase == EventEngine.Phase.SIMILAR ? 0 : 40, analysisMode);
        basicQualitativeFilterForAlbumStory.process();

        Log.d(TAG, "process: +1" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +1", mediaEvent);

        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        Log.d(TAG, "process: +1.0" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +1.0", mediaEvent);

        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        // Grouping gets both the default cluster list and the BASE list; the BASE-only stages
        // below all work on the BASE list.
        new Grouping(context, mediaEvent, mediaEvent.getMediaClusterList(), mediaEvent.getMediaClusterList(Config.BASE)).process();

        Log.d(TAG, "process: +1.1" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +1.1", mediaEvent);

        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        // GroupingV2 runs once per supported config, each time with the default cluster list and
        // that config's list, which was emptied at the start of process.
        for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
            new GroupingV2(context, mediaEvent, mediaEvent.getMediaClusterList(), mediaEvent.getMediaClusterList(config)).process();
        }

        Log.d(TAG, "process: +2" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +2", mediaEvent);

        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        // The BASE list is handled first with fixed settings, then each config's list with that
        // config's own similar-photo max and choose counts.
        new SimilarPhotoProcessor(context, mediaEvent, mediaEvent.getMediaClusterList(Config.BASE)).process();

        Log.d(TAG, "process: +2.1" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +2.1", mediaEvent);


        for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
            new SimilarPhotoProcessorConfig(context, mediaEvent, mediaEvent.getMediaClusterList(config), config.getSimilarMaxPhotos(), config.getSimilarChoosePhotos()).process();
        }

        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        // Food collages are built for BASE here and for each config's list below, before the gate
        // is checked again.
        new FoodCollageBuilder(context, mediaEvent, mediaEvent.getMediaClusterList(Config.BASE)).process();

        Log.d(TAG, "process: +3" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +3", mediaEvent);


        for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
            new FoodCollageBuilderConfig(context, mediaEvent, mediaEvent.getMediaClusterList(config)).process();
        }

        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        // Regrouping has no BASE counterpart and is followed directly by sorting, with no gate in
        // between.
        for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
            new ReGroupingConfig(context, mediaEvent, mediaEvent.getMediaClusterList(config), config.getReGroupingMaxPhotos(), config.getReGroupingChoosePhotos()).process();
        }

        // Sorting comes before the page correction so that "first" and "last" refer to the sorted
        // order.
        new Sorter(context, mediaEvent, mediaEvent.getMediaClusterList(Config.BASE)).process();

        for (Config config : AlbumStoryUtils.SUPPORTED_CONFIG_LIST) {
            new Sorter(context, mediaEvent, mediaEvent.getMediaClusterList(config)).process();
        }

        // Only these two configs get their first and last pages trimmed; other configs keep
        // multi-media end pages.
        correctFirstAndLastPage(Config.CONFIG_SMALL_QUALITY);
        correctFirstAndLastPage(Config.CONFIG_SMALL_REVENUE);

        Log.d(TAG, "process: +3.1" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +3.1", mediaEvent);

        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        new ReCollectPages(context, mediaEvent, mediaEvent.getMediaClusterList(Config.BASE)).process();

        Log.d(TAG, "process: +5" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: +5", mediaEvent);


        if (!OnCompletionComponentAlbumStory.canMoveToNextAlbumStory(mediaEvent, 2)) {
            OnCompletionComponentAlbumStory.updateEventProgress(
                    context,
                    StoryMediaDescriptorDatabase.StoryStatus.REJECTED,
                    analysisMode.name(),
                    mediaEvent);
            OnCompletionComponentAlbumStory.updateEventDatabase(context, mediaEvent);
            JobLogger.logPowerStatus(context);
            return;
        }

        Log.d(TAG, "process: -" + mediaEvent);
        if (LOG_MEDIA_EVENT)
            logMediaEvent(cTime, "process: -", mediaEvent);
    }

    /**
     * Reduces the first director item of the first cluster and the last director item of the last
     * cluster to the single media returned by getFirstMedia, but only when that item holds more
     * than one. For example, a first page of 3 media becomes 1. With a single cluster holding a
     * single item, the same item is visited twice, and the second visit finds size 1 and does
     * nothing. An empty cluster list or a cluster without director items is skipped.
     */
    private void correctFirstAndLastPage(Config config) {
        List<MediaCluster> clusterList = mediaEvent.getMediaClusterList(config);

        if (!clusterList.isEmpty()) {
            MediaCluster cluster = clusterList.get(0);
            if (!cluster.getDirectorItems().isEmpty()) {
                DirectorItem directorItem = cluster.getDirectorItems().get(0);
                if (directorItem.getMediaList().size() > 1) {
                    Log.d(TAG, "correctFirstAndLastPage: first page");
                    // The kept media is taken before the list is cleared and is then re-added as
                    // the only entry.
                    MediaDescriptorDatabase.Media bestMedia = directorItem.getFirstMedia();
                    directorItem.getMediaList().clear();
                    directorItem.getMediaList().add(bestMedia);
                }
            }
            cluster = clusterList.get(clusterList.size() - 1);
            if (!cluster.getDirectorItems().isEmpty()) {
                DirectorItem directorItem = cluster.getDirectorItems().get(cluster.getDirectorItems().size() - 1);
                if (directorItem.getMediaList().size() > 1) {
                    Log.d(TAG, "correctFirstAndLastPage: last page");
                    MediaDescriptorDatabase.Media bestMedia = directorItem.getFirstMedia();
                    directorItem.getMediaList().clear();
                    directorItem.getMediaList().add(bestMedia);
                }
            }
        }
    }

    /**
     * Appends the checkpoint message, the event's toString and, for each cluster in the default
     * cluster list, its media, then its producer items, then its director items, one per line. The
     * BASE and config lists are not written. Text is encoded with the platform default charset.
     * I/O errors are printed and swallowed, so a logging failure never interrupts process.
     */
    private void logMediaEvent(long cTime, String msg, MediaEvent mediaEvent) {
        try {
            File logDir = AlbumStoryUtils.getOutputFile(context);
            File f = new File(logDir, "MediaEventDirector-" + cTime + ".txt");
            // Creates the output directory if needed, since the append-mode stream below cannot
            // open a file in a missing directory.
            f.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(f, true);
            try {
            fos.write(msg.getBytes());
            fos.write("\n".getBytes());
            fos.write(mediaEvent.toString().getBytes());
            fos.write("\n".getBytes());
            for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
                for (MediaDescriptorDatabase.Media media : mediaCluster.getMediaList()) {
                    // A null entry still writes its newline, so the output keeps one line per list
                    // entry.
                    if (media != null)
                        fos.write(media.toString().getBytes());
                    fos.write("\n".getBytes());
                }
                for (ProducerItem item : mediaCluster.getProducerItems()) {
                    if (item != null)
                        fos.write(item.toString().getBytes());
                    fos.write("\n".getBytes());
                }
                for (DirectorItem item : mediaCluster.getDirectorItems()) {
                    if (item != null)
                        fos.write(item.toString().getBytes());
                    fos.write("\n".getBytes());
                }
            }
            } finally {
                // Closing in finally releases the file even when a write throws partway through a
                // snapshot.
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
