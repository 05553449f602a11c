/*
 * Turns one media cluster's producer items into director items, each holding media, its producer
 * item and timed segments, and writes them into the cluster's director item list. process first
 * picks a theme using a counter stored in the default shared preferences. It then builds image,
 * video and collage items and cuts the video segments into fixed-length windows. Windows are
 * picked round-robin until they fill what is left of a 45-second budget after images and collages,
 * and picked windows that overlap or touch are merged. Finally it rebuilds the cluster list with
 * one item per kept video segment. The two static methods read and advance the counter that drives
 * the theme choice.
 */
package com.dranoto.director;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.style.StyleStore;
import com.dranoto.style.VideoStoryTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Deprecated
public class DirectorV2 {

    /**
     * Tag used by every debug log line in process.
     */
    private static final String TAG = "DirectorV2";
    /**
     * SharedPreferences key of the theme counter; a missing key reads as 0.
     */
    private static final String CURRENT_AUTO_GENERATE_INDEX = "current.auto.generate.index";

    private Context context;
    /**
     * process reads this cluster's producer items and replaces the contents of its director item
     * list.
     */
    private MediaCluster mediaCluster;
    /**
     * Set only by process, so it stays null until process has run once.
     */
    private VideoStoryTheme videoStoryTheme;

    /**
     * Keeps both references as given; process then works directly on this cluster's lists.
     */
    public DirectorV2(Context context, MediaCluster mediaCluster) {
        this.context = context;
        this.mediaCluster = mediaCluster;
    }

    /**
     * Mutates the cluster's director list and also reorders the media lists of multi-media
     * producer items, so calling it twice on one cluster works on already-filtered director items.
     */
    public void process() {
        // choose videoStoryTheme based on current.auto.generate.index
        List<VideoStoryTheme> autoVideoStoryThemeList = StyleStore.getInstance(context).getAutoVideoStoryThemeList(context);
        // The stored counter modulo the theme count picks the theme, e.g. 3 themes and counter 7
        // give 7 % 3 = 1, the second theme. An empty theme list would make the modulo throw
        // ArithmeticException, so at least one theme must exist.
        videoStoryTheme = autoVideoStoryThemeList.get(getCurrentAutoGenerationIndex(context) % autoVideoStoryThemeList.size());

        // step1 : extract single media into directorItems
        List<DirectorItem> imageDirectorItems = new ArrayList<>();
        // These local lists record which items this call created per kind; they feed the duration
        // budget and the final rebuild.
        List<DirectorItem> videoDirectorItems = new ArrayList<>();
        List<DirectorItem> collageDirectorItems = new ArrayList<>();
        for (int i = 0; i < mediaCluster.getProducerItems().size(); i++) {
            ProducerItem producerItem = mediaCluster.getProducerItems().get(i);

            // pre-selected data from producer items
            // extract segments into single director item
            if (producerItem.isSingleMedia()) {
                // The item is built before the type switch but reaches the cluster only if a case
                // below accepts it; otherwise it is dropped.
                DirectorItem di = new DirectorItem();
                di.getMediaList().add(producerItem.getFirstMedia());
                di.getProducerItemList().add(producerItem);
                switch (producerItem.getFirstMediaType()) {
                    case IMAGE:
                        // ignore media with quality < 60 or with a memo pic state
                        if (producerItem.getFirstMedia().getQuality() >= 60
                                && producerItem.getFirstMedia().getMemoPicState() == 0) {
                            // put into directorItems
                            mediaCluster.getDirectorItems().add(di);
                            // put into imageDirectorItems.
                            imageDirectorItems.add(di);
                            // set default segment to di
                            MediaDescriptorDatabase.Media.Segment imageSegment = new MediaDescriptorDatabase.Media.Segment(0, (long) (videoStoryTheme.getDurationMsForMediaType(MediaDescriptorDatabase.MediaType.IMAGE) * 1000));
                            // The theme's image duration is scaled by 1000 into microseconds, e.g.
                            // 3000 gives the segment [0, 3,000,000].
                            di.getSegmentList().add(imageSegment);
                        }
                        break;
                    case VIDEO:
                        Log.d(TAG, "process: " + producerItem.getSegmentList());

                        // only consider segments with qualityIndex >= 60 or similarityIndex <= 75
                        for (MediaDescriptorDatabase.Media.Segment segment : producerItem.getSegmentList()) {
                            // Either check is enough, e.g. quality 40 with similarity 70 is still
                            // kept.
                            if (segment.getAverageQuality() >= 60 || (segment.getAverageSimilarityIndex() <= 75)) {
                                di.getSegmentList().add(segment);
                            }
                        }
                        // sort by face density
                        Collections.sort(di.getSegmentList(), new Comparator<MediaDescriptorDatabase.Media.Segment>() {
                            @Override
                            public int compare(MediaDescriptorDatabase.Media.Segment lhs, MediaDescriptorDatabase.Media.Segment rhs) {
                                // Orders by face density, highest first; equal densities keep
                                // their input order because Collections.sort is stable.
                                if (lhs.getFaceDensityIndex() == rhs.getFaceDensityIndex()) {
                                    return 0;
                                }
                                if (lhs.getFaceDensityIndex() > rhs.getFaceDensityIndex()) {
                                    return -1;
                                }
                                return 1;
                            }
                        });
                        Log.d(TAG, "process: " + di.getSegmentList());

                        // A video with no passing segment is neither added to the cluster nor
                        // tracked.
                        if (!di.getSegmentList().isEmpty()) {
                            // split into useful segments, all in us.
                            List<MediaDescriptorDatabase.Media.Segment> segmentList = new ArrayList<>();
                            // Window length in microseconds, taken from the theme's video
                            // duration.
                            long period = (long) (videoStoryTheme.getDurationMsForMediaType(MediaDescriptorDatabase.MediaType.VIDEO) * 1000);
                            int loop = 1;
                            boolean finished = true;
                            // Cuts fixed windows of length period from each segment's own start.
                            // Window k of a segment is [start+(k-1)*period, start+k*period] and is
                            // emitted while the segment's end reaches it. The loop stops at the
                            // first k that no segment reaches. For example, period 3,000,000 us
                            // and a segment [1e6,7.5e6] give [1e6,4e6] and [4e6,7e6].
                            while (finished) {
                                finished = false;
                                for (MediaDescriptorDatabase.Media.Segment s : di.getSegmentList()) {
                                    long start = s.getStartTimeUs() + (loop - 1) * period;
                                    long end = start + period;
                                    if (s.getEndTimeUs() >= end) {
                                        segmentList.add(new MediaDescriptorDatabase.Media.Segment(start, end));
                                        finished = true;
                                    }
                                }
                                loop ++;
                            }
                            Log.d(TAG, "process: " + segmentList);

                            // The windows replace the filtered segments, ordered by window number
                            // first and face density second, so every segment's first window
                            // precedes any second window. If every segment is shorter than the
                            // period, the list ends empty; the item is still added here but the
                            // final rebuild drops it.
                            di.getSegmentList().clear();
                            di.getSegmentList().addAll(segmentList);

                            // put into directorItems, all minimal element is useful.
                            mediaCluster.getDirectorItems().add(di);
                            videoDirectorItems.add(di);
                        }
                        Log.d(TAG, "process: " + di.getSegmentList());
                        break;
                    default:
                        break;
                }
            }

            // collage director items
            if (producerItem.isMultipleMedia()) {
                // local dataset of DirectorItem
                DirectorItem colage = new DirectorItem();

                // choose max is better
                Collections.sort(producerItem.getMediaList(), new Comparator<MediaDescriptorDatabase.Media>() {
                    @Override
                    public int compare(MediaDescriptorDatabase.Media lhs, MediaDescriptorDatabase.Media rhs) {
                        // Sorts the producer item's own media list in place by quality, highest
                        // first, so the producer item sees the new order too.
                        if (lhs.getQuality() == rhs.getQuality()) {
                            return 0;
                        }
                        if (lhs.getQuality() > rhs.getQuality()) {
                            return -1;
                        }
                        return 1;
                    }
                });

                // put media list into director items
                if (producerItem.getMediaList().size() > 2) {
                    // With more than two media, the three best form the collage and use the
                    // theme's collage duration.
                    for (int j = 0; j < 3; j++) {
                        colage.getMediaList().add(producerItem.getMediaList().get(j));
                    }
                    MediaDescriptorDatabase.Media.Segment collageSegment = new MediaDescriptorDatabase.Media.Segment(0, (long) (videoStoryTheme.getDurationMsForMediaType(MediaDescriptorDatabase.MediaType.COLLAGE) * 1000));
                    colage.getSegmentList().add(collageSegment);
                } else {
                    // With one or two media, only the best one is used and it is timed as an
                    // image; an empty media list would throw here.
                    colage.getMediaList().add(producerItem.getMediaList().get(0));
                    MediaDescriptorDatabase.Media.Segment colage2imageSegment = new MediaDescriptorDatabase.Media.Segment(0, (long) (videoStoryTheme.getDurationMsForMediaType(MediaDescriptorDatabase.MediaType.IMAGE) * 1000));
                    colage.getSegmentList().add(colage2imageSegment);
                }
                colage.getProducerItemList().add(producerItem);

                // put into directorItems
                mediaCluster.getDirectorItems().add(colage);
                collageDirectorItems.add(colage);
            }
        }

        // choose best video segments for 45s
        long duration = 0;
        // calculateExpectedTimeSec is only logged; it does not affect the selection.
        Log.d(TAG, "process: calculateExpectedTimeSec=" + mediaCluster.calculateExpectedTimeSec(2) + " " + imageDirectorItems.size() + " " + videoDirectorItems.size());
        // Both totals are in milliseconds, e.g. 2 collages at 4000 give 8000.
        long collageDurationMs = (long) (collageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaDescriptorDatabase.MediaType.COLLAGE));
        long imageDurationMs = (long) (imageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaDescriptorDatabase.MediaType.IMAGE));
        // Remaining seconds of a 45 s budget, with truncating division, e.g. 5 images at 3000 plus
        // 8000 of collages give 23,000 ms, 23 s, so 22 s remain.
        long requiredDurationSec = (45 - (imageDurationMs + collageDurationMs) / 1000);
        // At least 6 seconds of video are sought even when images and collages already exceed 45 s
        // and requiredDurationSec is negative.
        long max = Math.max(6, requiredDurationSec);
        List<MediaDescriptorDatabase.Media.Segment> chosenSegmentList = new ArrayList<>();
        boolean finished = true;
        // Each pass adds the next segment of every video item that still has one, and stops as
        // soon as duration reaches max. It also ends when a pass adds nothing.
        int pass = 0;
        while (finished && !(duration >= max)) {
            finished = false;
            for (DirectorItem di : videoDirectorItems) {
                if (!di.getMediaList().isEmpty()) {
                    MediaDescriptorDatabase.Media media = di.getMediaList().get(0);
                    switch (media.getMediaType()) {
                        case VIDEO:
                            List<MediaDescriptorDatabase.Media.Segment> segmentList = di.getSegmentList();
                            // Pass n takes each item's n-th window in the interleaved order built
                            // above.
                            if (segmentList.size() > pass) {
                                MediaDescriptorDatabase.Media.Segment segment = segmentList.get(pass);
                                chosenSegmentList.add(segment);
                                // Duration grows by whole windows, so the total can overshoot max
                                // by up to one window.
                                duration += segment.getDurationSec();
                                finished = true;
                            }
                            break;
                    }
                }
                // Leaving mid-pass means items later in the list get no window in this final pass.
                if (duration >= max) {
                    break;
                }
            }
            pass++;
        }
        Log.d(TAG, "process: "  + chosenSegmentList + " " + duration + " " + max);

        // remove segment which not in chosenSegmentList
        for (DirectorItem di : videoDirectorItems) {
            if (!di.getMediaList().isEmpty()) {
                MediaDescriptorDatabase.Media media = di.getMediaList().get(0);
                switch (media.getMediaType()) {
                    case VIDEO:
                        // remove all segments, and fill selected segment
                        List<MediaDescriptorDatabase.Media.Segment> toBeRemoved = new ArrayList<>(di.getSegmentList());
                        di.getSegmentList().clear();
                        for (int i = 0; i < toBeRemoved.size(); i++) {
                            MediaDescriptorDatabase.Media.Segment s = toBeRemoved.get(i);
                            // contains relies on Segment equality to match windows picked in the
                            // selection loop.
                            if (chosenSegmentList.contains(s)) {
                                di.getSegmentList().add(s);
                            }
                        }
                        Log.d(TAG, "process: " + di.getSegmentList());

                        if (!di.getSegmentList().isEmpty()) {
                            Comparator<? super MediaDescriptorDatabase.Media.Segment> cmp = new Comparator<MediaDescriptorDatabase.Media.Segment>() {
                                @Override
                                public int compare(MediaDescriptorDatabase.Media.Segment lhs, MediaDescriptorDatabase.Media.Segment rhs) {
                                    if (lhs.getStartTimeUs() == rhs.getStartTimeUs()) {
                                        return 0;
                                    }
                                    if (lhs.getStartTimeUs() > rhs.getStartTimeUs()) {
                                        return 1;
                                    }
                                    return -1;
                                }
                            };
                            // remove overlap
                            Collections.sort(di.getSegmentList(), cmp);
                            Log.d(TAG, "process: " + di.getSegmentList());
                            // Merges windows that overlap or touch after sorting by start, e.g.
                            // [1e6,4e6] and [4e6,7e6] become [1e6,7e6]. Because every window has
                            // the same length and starts are ascending, cur never ends before
                            // prev, so extending prev never shortens it.
                            MediaDescriptorDatabase.Media.Segment prev = di.getSegmentList().get(0);
                            List<MediaDescriptorDatabase.Media.Segment> toBeDeleted = new ArrayList<>();
                            for (int i = 1; i < di.getSegmentList().size(); i++) {
                                MediaDescriptorDatabase.Media.Segment cur = di.getSegmentList().get(i);
                                if (prev.getEndTimeUs() >= cur.getStartTimeUs()) {
                                    prev.setEndTimeUs(cur.getEndTimeUs());
                                    toBeDeleted.add(cur);
                                } else {
                                    prev = cur;
                                }
                            }
                            // Only the absorbed windows are removed; prev objects keep their
                            // widened ends.
                            di.getSegmentList().removeAll(toBeDeleted);
                        }
                        break;
                }
            }
        }

        // remove unused directorItems
        Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
        // A snapshot is needed because the live list is cleared and refilled; items that were in
        // the cluster before this call also pass through this filter.
        List<DirectorItem> toBeChecked = new ArrayList<>(mediaCluster.getDirectorItems());
        mediaCluster.getDirectorItems().clear();
        for (DirectorItem di : toBeChecked) {
            switch (di.getFirstMediaType()) {
                case IMAGE:
                    // check if this director item in use
                    // for image or collage
                    if (imageDirectorItems.contains(di) || collageDirectorItems.contains(di)) {
                        // avoid empty segment director items
                        if (!di.getSegmentList().isEmpty()) {
                            mediaCluster.getDirectorItems().add(di);
                        }
                    }
                    break;
                case VIDEO:
                    // for video
                    if (!di.getSegmentList().isEmpty()) {
                        // Each kept video segment becomes its own item with one segment and copies
                        // of the media and producer lists, so a merged video item may yield
                        // several items.
                        for (MediaDescriptorDatabase.Media.Segment s : di.getSegmentList()) {
                            DirectorItem newOne = new DirectorItem();
                            newOne.getMediaList().addAll(di.getMediaList());
                            newOne.getProducerItemList().addAll(di.getProducerItemList());
                            newOne.getSegmentList().add(s);
                            if (!newOne.getSegmentList().isEmpty()) {
                                mediaCluster.getDirectorItems().add(newOne);
                            }
                        }
                    }
                    break;
                // Items of any other media type are not put back into the cluster.
                default:
                    break;
            }
        }
        Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
    }

    /**
     * Returns the theme picked by the latest process call, or null if process has not run.
     */
    public VideoStoryTheme getVideoStoryTheme() {
        return videoStoryTheme;
    }

    /**
     * Reads the counter, defaulting to 0, and stores it plus one; commit writes synchronously, so
     * the next process call picks the following theme in the cycle.
     */
    public static void increaseAutoGenerationIndex(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int idx = sharedPreferences.getInt(CURRENT_AUTO_GENERATE_INDEX, 0);
        sharedPreferences.edit().putInt(CURRENT_AUTO_GENERATE_INDEX, idx + 1).commit();
    }

    /**
     * Returns the raw counter, or 0 if it was never written; process reduces it modulo the theme
     * count.
     */
    public static int getCurrentAutoGenerationIndex(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int index = sharedPreferences.getInt(CURRENT_AUTO_GENERATE_INDEX, 0);
        return index;
    }
}
