/*
 * Turns one media cluster's producer items into a trimmed list of director items, and picks a
 * theme and a music track for them. process() runs a single pass. It chooses a theme from a stored
 * counter, picks a random track, wraps each good image and each sliced video in a director item,
 * and folds runs of single-face images into groups. It then drops similar or weak images while
 * their total is over 45 seconds, spends the time left on video slots taken in turn from each
 * video, and merges adjacent slots before rebuilding the cluster's director list. The cluster's
 * director list is changed throughout and replaced at the end, while local lists record which
 * items are single images, face groups and videos. Within this class the counter is only advanced
 * by increaseAutoGenerationIndex, so callers decide when the next theme is used.
 */
package com.dranoto.director;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.service.task.SimilarityScanner;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.style.MusicItem;
import com.dranoto.style.MusicStore;
import com.dranoto.style.StyleStore;
import com.dranoto.style.VideoStoryTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

@Deprecated
public class DirectorV3 {
    private static final String TAG = DirectorV3.class.getSimpleName();
    /**
     * Key in the default shared preferences that holds the theme counter; a missing key reads as
     * 0.
     */
    private static final String CURRENT_AUTO_GENERATE_INDEX = "current.auto.generate.index";

    private Context context;
    private MediaCluster mediaCluster;

    /**
     * Theme used by process; it stays null until process picks one, and a theme that is already
     * set is kept on later calls.
     */
    private VideoStoryTheme videoStoryTheme;

    private List<MusicItem> musicItemList;
    private MusicItem musicItem;
    /**
     * Has no fixed seed, so the track picked can differ from run to run.
     */
    Random randomMusicIndex = new Random();

    static {
        // Loads the native library when the class is first initialised; if the library is absent
        // this throws UnsatisfiedLinkError.
        System.loadLibrary("mmap_jni_vs");
    }

    public DirectorV3(Context context, MediaCluster mediaCluster) {
        this.context = context;
        this.mediaCluster = mediaCluster;
    }

    public void process() {
        if (videoStoryTheme == null) {
            List<VideoStoryTheme> videoStoryThemeList = StyleStore.getInstance(context).getAutoVideoStoryThemeList(context);
            int currentAutoGenerationIndex = getCurrentAutoGenerationIndex(context);
            // The modulo wraps the counter over the list size, e.g. 5 themes and counter 7 give
            // index 2.
            videoStoryTheme = videoStoryThemeList.get(currentAutoGenerationIndex % videoStoryThemeList.size());
        }
        List<DirectorItem> singleImageItems = new ArrayList<>();
        List<DirectorItem> facesItems = new ArrayList<>();
        List<DirectorItem> videoItems = new ArrayList<>();

        if (videoStoryTheme != null) {
            // The cluster's expected length, scaled by 1000; it only gates whether the music loop
            // runs.
            int clusterEndTime = (int) (mediaCluster.calculateExpectedTimeSec(2) * 1000L);
            int musicIndex = -1;
            long musicDuration = 0;

            // Picks one random track from the theme's music; gives up if the picked item is null
            while (clusterEndTime >= musicDuration && musicDuration != -1) {
                musicItemList = MusicStore.getInstance(context).getMusicItems(context, videoStoryTheme.getExtraMusicList());
                musicIndex = randomMusicIndex.nextInt(musicItemList.size());
                musicItem = musicItemList.get(musicIndex);
                if (musicItem != null) {
                    musicDuration = musicItem.getDuration();
                    Log.d(TAG, "prepareMedia: clusterEndTime=" + clusterEndTime + ", musicDuration=" + musicDuration + "for music" + musicItem.getFile().getName());
                    String musicPath = musicItem.getFile().getAbsolutePath();
                    // Writes the track path and its bar length onto the theme, which is the object
                    // getVideoStoryTheme returns.
                    videoStoryTheme.setThemeMusicPath(musicPath);
                    videoStoryTheme.setBarDurationSec(musicItem.getBarDuration());                    break;
                }
                musicDuration = -1;
            }
        }

        // Each producer item gets its own director item that holds only its first media and that
        // producer item.
        for (int i = 0; i < mediaCluster.getProducerItems().size(); i++) {
            ProducerItem producerItem = mediaCluster.getProducerItems().get(i);
            DirectorItem directorItem = new DirectorItem();
            directorItem.getMediaList().add(producerItem.getFirstMedia());
            directorItem.getProducerItemList().add(producerItem);
            switch (producerItem.getFirstMediaType()) {
                case IMAGE:
                    // An image is kept only when its quality is at least 40 and memoPicState is 0;
                    // its single segment runs from 0 to the theme's image value times 1000, e.g.
                    // 3000 gives 0 to 3,000,000.
                    if (producerItem.getFirstMedia().getQuality() >= 40.0 && producerItem.getFirstMedia().getMemoPicState() == 0) {
                        mediaCluster.getDirectorItems().add(directorItem);
                        singleImageItems.add(directorItem);

                        Media.Segment segment = new Media.Segment(0, (long) (videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE) * 1000));
                        directorItem.getSegmentList().add(segment);
                    }
                    break;
                case VIDEO:
                    Log.d(TAG, "process: " + producerItem.getSegmentList());
                    for (Media.Segment segment : producerItem.getSegmentList()) {
                        // A segment survives if either its quality is high (60 or more) or its
                        // similarity index is low (75 or less).
                        if (segment.getAverageQuality() >= 60 ||
                                segment.getAverageSimilarityIndex() <= 75)
                            directorItem.getSegmentList().add(segment);
                    }
                    // Sorts by face density, highest first, so that within each pass of the
                    // slicing loop below the denser segments give their slots first.
                    Collections.sort(directorItem.getSegmentList(), new Comparator<Media.Segment>() {
                        @Override
                        public int compare(Media.Segment lhs, Media.Segment rhs) {
                            if (lhs.getFaceDensityIndex() == rhs.getFaceDensityIndex())
                                return 0;
                            if (lhs.getFaceDensityIndex() > rhs.getFaceDensityIndex())
                                return -1;
                            return 1;
                        }
                    });
                    Log.d(TAG, "process: " + directorItem.getSegmentList());
                    // Items with no surviving segment are dropped here; an item whose segments are
                    // all shorter than one slot is still added, with an empty list, and removed at
                    // the final rebuild.
                    if (!directorItem.getSegmentList().isEmpty()) {
                        List<Media.Segment> segmentList = new ArrayList<>();
                        long duration = (long) (videoStoryTheme.getDurationMsForMediaType(MediaType.VIDEO) * 1000.0f);
                        boolean added = true;
                        int count = 1;
                        // Each pass adds one fixed slot [s+(count-1)*d, s+count*d) for every kept
                        // segment, starting at s, whose end reaches it. Slots are measured from
                        // the segment start. For example, with d = 2,000,000 and a segment from
                        // 1,000,000 to 5,000,000, the slots are 1,000,000–3,000,000 and
                        // 3,000,000–5,000,000, and the loop stops at count 3.
                        while (added) {
                            added = false;
                            for (Media.Segment segment : directorItem.getSegmentList()) {
                                if (segment.getEndTimeUs() >= segment.getStartTimeUs() + count * duration) {
                                    Media.Segment segment1 = new Media.Segment(segment.getStartTimeUs() + (count - 1) * duration, segment.getStartTimeUs() + count * duration);
                                    segmentList.add(segment1);
                                    added = true;
                                }
                            }
                            count++;
                        }
                        Log.d(TAG, "process: " + segmentList);
                        // Swaps the source segments for the slots, ordered by pass and, within a
                        // pass, by face density, so index 0 is the first slot of the densest
                        // segment.
                        directorItem.getSegmentList().clear();
                        directorItem.getSegmentList().addAll(segmentList);
                        mediaCluster.getDirectorItems().add(directorItem);
                        videoItems.add(directorItem);
                    }
                    Log.d(TAG, "process: " + directorItem.getSegmentList());
                    break;
                default:
                    break;
            }
        }

        // Groups single-face images: the first one found becomes the head, and the next ones are
        // removed from the cluster and their media appended to the head.
        DirectorItem clusterDirectorItem = null;
        for (int i = 0; i < mediaCluster.getDirectorItems().size(); i++) {
            DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
            if (directorItem.getFirstMediaType() == MediaType.IMAGE) {
                List<Media.Face> faceList = directorItem.getFirstMedia().getFaceList();
                if (faceList != null && faceList.size() == 1) {
                    if (clusterDirectorItem == null) {
                        clusterDirectorItem = directorItem;
                    } else {
                        mediaCluster.getDirectorItems().remove(directorItem);
                        // The removal shifts later items down one place, so stepping i back keeps
                        // the next item from being skipped.
                        i--;
                        clusterDirectorItem.getMediaList().add(directorItem.getFirstMedia());
                        // The head is added once per image it absorbs, so it can appear here more
                        // than once; only membership is checked later.
                        facesItems.add(clusterDirectorItem);
                        // A head that holds three media is closed; e.g. faces A, B, C, D make the
                        // group A+B+C, and D starts a new group.
                        if (clusterDirectorItem.getMediaList().size() > 2) {
                            clusterDirectorItem = null;
                        }
                    }
                }
            }
        }

        Log.d(TAG, "process: calculateExpectedTimeSec=" + mediaCluster.calculateExpectedTimeSec(2) + " " + singleImageItems.size() + " " + videoItems.size());

        // Both totals use singleImageItems, which still counts images folded into face groups;
        // collageDuration is not recomputed after pruning.
        long collageDuration = (long) (singleImageItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE));
        long imageDuration = (long) (singleImageItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE));

        Log.d(TAG, "process: " + imageDuration);
        float qualityThresholdLevel = 45.0f;
        float similaritiesThresholdLevel = 95.0f;
        // Each pass makes both tests stricter: quality rises from 45 and the similarity cut falls
        // from 95 in steps of 5. After pass k they are 45+5k and 95−5k, so the break fires after
        // pass 7, whose tests used 75 and 65.
        while (imageDuration > 45 * 1000) {
            List<Media> singleImageList = new ArrayList<>();
            for (int i = 0; i < mediaCluster.getDirectorItems().size(); i++) {
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                // Only images holding a single media take part, so face-group heads are never
                // pruned here.
                if (directorItem.getFirstMediaType() == MediaType.IMAGE && directorItem.getMediaList().size() == 1) {
                    singleImageList.add(directorItem.getFirstMedia());
                }
            }
            //Compare similarities
            Log.d(TAG, "process: " + singleImageList);
            SimilarityScanner similarityScanner = new SimilarityScanner(context, singleImageList, AnalysisMode.ACCURATE);
            // run() is called directly, so the similarity scores are read only after it returns.
            similarityScanner.run();
            Log.d(TAG, "process: " + singleImageList);
            List<Media> similarImageList = new ArrayList<>();
            // Only neighbours in list order are compared. From a pair scoring above the cut, the
            // lower-quality media goes, e.g. qualities 70 and 55 with score 97 against 95 drop the
            // 55 one; on equal quality media0 goes.
            for (int j = 0; j < singleImageList.size() - 1; j++) {
                Media media0 = singleImageList.get(j);
                Media media1 = singleImageList.get(j + 1);
                if (media0.getSimilarityScore() != null) {
                    Double score = media0.getSimilarityScore().get(media1.getFilePath());
                    if (score != null && score > similaritiesThresholdLevel) {
                        if (media0.getQuality() > media1.getQuality()) {
                            similarImageList.add(media1);
                        } else {
                            similarImageList.add(media0);
                        }
                    }
                }

            }
            Log.d(TAG, "process: " + similarImageList);
            List<DirectorItem> similarItemList = new ArrayList<>();
            for (int j = 0; j < mediaCluster.getDirectorItems().size(); j++) {
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(j);
                if (directorItem.getFirstMediaType() == MediaType.IMAGE && directorItem.getMediaList().size() == 1) {
                    // Low quality alone is enough to remove an item; an item can be listed twice,
                    // which removeAll handles.
                    if (directorItem.getFirstMedia().getQuality() < qualityThresholdLevel) {
                        similarItemList.add(directorItem);
                    }
                    if (similarImageList.contains(directorItem.getFirstMedia())) {
                        similarItemList.add(directorItem);
                    }
                }
            }
            Log.d(TAG, "process: " + similarItemList);
            mediaCluster.getDirectorItems().removeAll(similarItemList);
            singleImageItems.removeAll(similarItemList);

            // Recomputed from the shrunken list; this is the value the while test checks.
            imageDuration = (long) (singleImageItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE));
            Log.d(TAG, "process: " + imageDuration);

            qualityThresholdLevel += 5.0f;
            similaritiesThresholdLevel -= 5.0f;
            if (qualityThresholdLevel >= 80 || similaritiesThresholdLevel <= 60)
                break;
        }
        // Video budget in seconds: 45 minus the image and collage totals, with a floor of 6. E.g.
        // 30,000 ms and 12,000 ms leave 45−42 = 3, which is raised to 6.
        long videoDuration = Math.max(6, 45 - ((imageDuration + collageDuration)/1000));

        List<Media.Segment> finalSegmentList = new ArrayList<>();
        boolean addSegment = true;
        long currentVideoDuration = 0;
        int segmentIndex = 0;
        // Each pass reads the next segment of every video item. The loop stops when the
        // budget is reached or nothing was added.
        while (addSegment && currentVideoDuration < videoDuration) {
            addSegment = false;
            for (DirectorItem directorItem : videoItems) {
                if (directorItem.getMediaList().isEmpty())
                    continue;
                Media media = directorItem.getMediaList().get(0);
                switch (media.getMediaType()) {
                    case VIDEO:
                        List<Media.Segment> segmentList = directorItem.getSegmentList();
                        // Items with fewer slots than segmentIndex are passed over; a pass where
                        // no item has a slot at that index leaves addSegment false and ends the
                        // loop.
                        if (segmentList.size() > segmentIndex) {
                            Media.Segment segment = segmentList.get(segmentIndex);
                            finalSegmentList.add(segment);
                            currentVideoDuration += segment.getDurationSec();
                            addSegment = true;
                        }
                        break;
                }
                // Checked after each addition, so the last slot taken can push the total past the
                // budget.
                if (currentVideoDuration >= videoDuration)
                    break;
            }
            segmentIndex++;
        }

        Log.d(TAG, "process: " + finalSegmentList + " " + currentVideoDuration + " " + videoDuration);
        // Keeps only the slots chosen above, sorts them by start time and merges any that touch or
        // overlap.
        for (DirectorItem directorItem : videoItems) {
            if (directorItem.getMediaList().isEmpty())
                continue;
            Media media = directorItem.getMediaList().get(0);
            switch (media.getMediaType()) {
                case VIDEO:
                    List<Media.Segment> segmentList = new ArrayList<>(directorItem.getSegmentList());
                    directorItem.getSegmentList().clear();
                    for (int i = 0; i < segmentList.size(); i++) {
                        Media.Segment segment = segmentList.get(i);
                        if (finalSegmentList.contains(segment)) {
                            directorItem.getSegmentList().add(segment);
                        }
                    }
                    Log.d(TAG, "process: " + directorItem.getSegmentList());
                    if (!directorItem.getSegmentList().isEmpty()) {
                        Collections.sort(directorItem.getSegmentList(), new Comparator<Media.Segment>() {
                            @Override
                            public int compare(Media.Segment lhs, Media.Segment rhs) {
                                if (lhs.getStartTimeUs() == rhs.getStartTimeUs())
                                    return 0;
                                if (lhs.getStartTimeUs() > rhs.getStartTimeUs())
                                    return 1;
                                return -1;
                            }
                        });
                        Log.d(TAG, "process: " + directorItem.getSegmentList());
                        Media.Segment lastSeg = directorItem.getSegmentList().get(0);
                        List<Media.Segment> mergeSegList = new ArrayList<>();
                        for (int i = 1; i < directorItem.getSegmentList().size(); i++) {
                            Media.Segment segment = directorItem.getSegmentList().get(i);
                            // Neighbouring slots share an endpoint, so chosen slots
                            // 1,000,000–3,000,000 and 3,000,000–5,000,000 merge into one spanning
                            // 1,000,000–5,000,000; the first segment's end is extended in place
                            // and the second is removed.
                            if (lastSeg.getEndTimeUs()>= segment.getStartTimeUs()) {
                                //merge
                                lastSeg.setEndTimeUs(segment.getEndTimeUs());
                                mergeSegList.add(segment);
                            } else {
                                //Keep
                                lastSeg = segment;
                            }
                        }
                        directorItem.getSegmentList().removeAll(mergeSegList);
                    }
                    break;
            }
        }

        Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
        // Rebuilds the cluster list from a copy, keeping order and dropping items that no longer
        // qualify.
        List<DirectorItem> cloneDirectorList = new ArrayList<>(mediaCluster.getDirectorItems());
        mediaCluster.getDirectorItems().clear();
        for (int i = 0; i < cloneDirectorList.size(); i++) {
            DirectorItem directorItem = cloneDirectorList.get(i);
            switch (directorItem.getFirstMediaType()) {
                case IMAGE:
                    // Images removed by pruning are no longer in singleImageItems, and absorbed
                    // face images were already taken out of the cluster, so only kept images and
                    // group heads pass.
                    if (singleImageItems.contains(directorItem) || facesItems.contains(directorItem)) {
                        if (!directorItem.getSegmentList().isEmpty()) {
                            mediaCluster.getDirectorItems().add(directorItem);
                        }
                    }
                    break;
                case VIDEO:
                    if (!directorItem.getSegmentList().isEmpty()) {
                        // Each merged segment becomes its own director item, sharing the source's
                        // media and producer items.
                        for (Media.Segment segment : directorItem.getSegmentList()) {
                            DirectorItem videoItem = new DirectorItem();
                            videoItem.getMediaList().addAll(directorItem.getMediaList());
                            videoItem.getProducerItemList().addAll(directorItem.getProducerItemList());
                            videoItem.getSegmentList().add(segment);
                            if (!videoItem.getSegmentList().isEmpty())
                                mediaCluster.getDirectorItems().add(videoItem);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
    }

    /**
     * Null until process has chosen a theme; after process it carries the chosen track's path and
     * bar length.
     */
    public VideoStoryTheme getVideoStoryTheme() {
        return videoStoryTheme;
    }

    /**
     * Reads the counter, then stores it plus one with commit, which writes before returning, so a
     * later process call picks the next theme in the list.
     */
    public static void increaseAutoGenerationIndex(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int autoGenerateIndex = sharedPreferences.getInt(CURRENT_AUTO_GENERATE_INDEX, 0);
        sharedPreferences.edit().putInt(CURRENT_AUTO_GENERATE_INDEX, autoGenerateIndex + 1).commit();
    }

    /**
     * Returns 0 when the counter has never been stored.
     */
    public static int getCurrentAutoGenerationIndex(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt(CURRENT_AUTO_GENERATE_INDEX, 0);
    }
}
