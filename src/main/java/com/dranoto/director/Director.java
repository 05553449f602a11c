/*
 * Builds a timed plan of director items for one media cluster and picks the theme that sets every
 * duration. process picks a theme in rotation from a persisted counter and turns each producer
 * item into an image, collage or video item. It then trims or merges stills to fit a 40 or 45
 * second budget and fills the remaining seconds with video chunks. Three local lists (images,
 * collages, videos) track what survives, and at the end the cluster's director item list is
 * rebuilt from them. The counter moves only through increaseAutoGenerationIndex, and the theme is
 * readable only after process has run.
 */
package com.dranoto.director;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.Media.Segment;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.producer.item.ProducerItem;
import com.dranoto.style.StyleStore;
import com.dranoto.style.VideoStoryTheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Single-use planner: construct with a cluster, call process once, then read the chosen theme;
 * process writes its results into the cluster it was given.
 */
@Deprecated
public class Director {
    private final static String TAG = Director.class.getSimpleName();

    /**
     * SharedPreferences key for the persisted theme rotation counter; it is read by
     * getCurrentAutoGenerationIndex and written by increaseAutoGenerationIndex.
     */
    private static final String CURRENT_AUTO_GENERATE_INDEX = "current.auto.generate.index";


    /**
     * Source of producer items and destination of the director items; process appends to and
     * finally rewrites its director item list.
     */
    private MediaCluster mediaCluster;

    private Context context;

    /**
     * Set by process; durations for images, collages and video chunks all come from it, so nothing
     * below is meaningful before it is assigned.
     */
    private VideoStoryTheme videoStoryTheme;

    public Director(Context context, MediaCluster mediaCluster) {
        this.context = context;
        this.mediaCluster = mediaCluster;
    }


    /**
     * Stages run in a fixed order: build items per producer item, rebalance stills against the
     * budget, pick video chunks, trim and merge each video's chunks, then rebuild the cluster
     * list.
     */
    public void process() {
        final List<VideoStoryTheme> autoVideoStoryThemeList = StyleStore.getInstance(context).getAutoVideoStoryThemeList(context);
        // The counter picks themes in rotation; for example, index 7 with 3 themes selects theme
        // 1. The list must be non-empty for the modulo to work.
        this.videoStoryTheme = autoVideoStoryThemeList.get(getCurrentAutoGenerationIndex(context) % autoVideoStoryThemeList.size());

        List<DirectorItem> listImageDirectorItems = new ArrayList<>();
        List<DirectorItem> listCollageDirectorItems = new ArrayList<>();
        List<DirectorItem> listVideoDirectorItems = new ArrayList<>();

        // An item is tested for single and for multiple media independently, so each branch adds
        // its own director item.
        for (int i = 0; i < mediaCluster.getProducerItems().size(); i++) {
            ProducerItem producerItem = mediaCluster.getProducerItems().get(i);
            if (producerItem.isSingleMedia()) {
                DirectorItem directorItem = new DirectorItem();
                directorItem.getMediaList().add(producerItem.getFirstMedia());
                directorItem.getProducerItemList().add(producerItem);

                boolean bUse = false;
                // Only IMAGE and VIDEO can set bUse; any other media type leaves it false and the
                // item is skipped.
                switch (producerItem.getFirstMediaType()) {
                    case IMAGE:
                        // A single image is kept only with quality of at least 60 and a memo-pic
                        // state of 0.
                        if (producerItem.getFirstMedia().getQuality() >= 60 && producerItem.getFirstMedia().getMemoPicState() == 0)
                            bUse = true;
                        break;
                    case VIDEO:
                        bUse = true;
                        break;
                }

                if (bUse) {
                    switch (producerItem.getFirstMediaType()) {
                        case IMAGE:
                            // Images go into the cluster list at once; later trimming removes them
                            // only from the local image list, and the final rebuild drops anything
                            // missing from it.
                            mediaCluster.getDirectorItems().add(directorItem);
                            listImageDirectorItems.add(directorItem);
                            // Theme durations are in milliseconds and segments in microseconds,
                            // hence the factor 1000: 2000 ms gives [0, 2,000,000 µs].
                            Media.Segment segment = new Media.Segment(0L, (long) (1000 * videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE)));
                            directorItem.getSegmentList().add(segment);
                            break;


                        case VIDEO:
                            Log.d(TAG, "process: " + producerItem.getSegmentList());
                            for (Media.Segment segmentSrc : producerItem.getSegmentList()) {
                                // A source segment is kept if either test passes: quality of at
                                // least 60, or a similarity index of 75 or less.
                                if (segmentSrc.getAverageQuality() >= 60 || segmentSrc.getAverageSimilarityIndex() <= 75) {
                                    directorItem.getSegmentList().add(segmentSrc);
                                }
                            }


                            // The order by face density decides whose chunk comes first in each
                            // pass below.
                            Collections.sort(directorItem.getSegmentList(), new Comparator<Segment>() {
                                @Override
                                public int compare(Segment lhs, Segment rhs) {
                                    if (lhs.getFaceDensityIndex() == rhs.getFaceDensityIndex()) {
                                        return 0;
                                    }
                                    if (lhs.getFaceDensityIndex() > rhs.getFaceDensityIndex()) {
                                        return -1;
                                    }
                                    return 1;
                                }
                            });


                            Log.d(TAG, "process: " + directorItem.getSegmentList());

                            // The check runs before chunking, so a video whose kept segments are
                            // all shorter than one chunk is still added here with an empty list;
                            // the final rebuild skips it.
                            if (!directorItem.getSegmentList().isEmpty()) {
                                List<Segment> segmentList = new ArrayList<>();

                                // Cut the video into fixed-length chunks, one pass per chunk index
                                long mergeThreshold = (long) (1000 * videoStoryTheme.getDurationMsForMediaType(MediaType.VIDEO));
                                int count = 1;
                                boolean b = true;
                                while (b) {
                                    b = false;
                                    for (Media.Segment segmentSrc : directorItem.getSegmentList()) {
                                        // Each pass emits the chunk [s+(count-1)*T, s+count*T)
                                        // for every source segment, starting at s, that reaches
                                        // its end. The loop stops at the first count that no
                                        // segment reaches. With T = 4,000,000 µs and one segment
                                        // [1e6, 9,000,000 µs], this yields [1e6, 5e6) and
                                        // [5e6, 9e6), then stops at count 3.
                                        if (segmentSrc.getEndTimeUs() >= segmentSrc.getStartTimeUs() + count * mergeThreshold) {
                                            Media.Segment segment1 = new Media.Segment(segmentSrc.getStartTimeUs() + (count - 1) * mergeThreshold, segmentSrc.getStartTimeUs() + count * mergeThreshold);
                                            segmentList.add(segment1);
                                            b = true;
                                        }
                                    }
                                    count++;
                                }


                                Log.d(TAG, "process: " + segmentList);

                                // The fixed-length chunks replace the source segments, which are
                                // not used again.
                                directorItem.getSegmentList().clear();
                                directorItem.getSegmentList().addAll(segmentList);

                                mediaCluster.getDirectorItems().add(directorItem);
                                listVideoDirectorItems.add(directorItem);
                            }


                            Log.d(TAG, "process: " + directorItem.getSegmentList());
                            break;
                    }
                }
            }
            if (producerItem.isMultipleMedia()) {
                DirectorItem directorItem = new DirectorItem();

                // Sorts the producer item's own media list in place, highest quality first, so the
                // picks below take the best media.
                Collections.sort(producerItem.getMediaList(), new Comparator<Media>() {
                    @Override
                    public int compare(Media lhs, Media rhs) {
                        if (lhs.getQuality() == rhs.getQuality()) {
                            return 0;
                        }
                        if (lhs.getQuality() > rhs.getQuality()) {
                            return -1;
                        }
                        return 1;
                    }
                });

                // Three or more media make a collage of the three best, timed with the collage
                // duration; one or two media keep only the best, timed as an image.
                if (producerItem.getMediaList().size() > 2) {
                    for (int j = 0; j < 3; j++) {
                        directorItem.getMediaList().add(producerItem.getMediaList().get(j));
                    }

                    Media.Segment segment = new Media.Segment(0L, (long) (1000 * videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE)));
                    directorItem.getSegmentList().add(segment);
                } else {
                    directorItem.getMediaList().add(producerItem.getMediaList().get(0));
                    Media.Segment segment = new Media.Segment(0L, (long) (1000 * videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE)));
                    directorItem.getSegmentList().add(segment);
                }


                // Every multi-media producer item yields exactly one item, which goes into the
                // collage list even when it holds a single image.
                directorItem.getProducerItemList().add(producerItem);
                mediaCluster.getDirectorItems().add(directorItem);
                listCollageDirectorItems.add(directorItem);
            }
        }

        Log.d(TAG, "process: calculateExpectedTimeSec=" + mediaCluster.calculateExpectedTimeSec(2) + " " + listImageDirectorItems.size() + " " + listVideoDirectorItems.size());

        // The stills budget is 45 s with no video items and 40 s when any video item exists.
        long defaultThreshold = 45 * 1000L;
        if (listVideoDirectorItems.isEmpty())
            defaultThreshold = 45 * 1000L;
        else
            defaultThreshold = 40 * 1000L;

        long totalImageTimeMs = (long) (listImageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE));
        long totalCollageTimeMs = (long) (listCollageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE));
        // Rebalancing happens only when images plus collages overrun the budget; otherwise all
        // stills are kept as built.
        if (totalImageTimeMs + totalCollageTimeMs > defaultThreshold) {
            float collageThreshold = defaultThreshold * 0.3f;
            // Collages are capped at 30% of the budget. With a 40,000 ms budget the cap is 12,000;
            // five collages at 3000 ms total 15,000, leaving -3000, so k = 1.
            long threshold = (long) (collageThreshold - totalCollageTimeMs);
            if (threshold < 0L) {
                int k = (int) ((threshold * -1L )/ videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE));
                // Sorting by average quality, highest first, puts the weakest collages at the
                // tail, which is where the k removals are taken from.
                Collections.sort(listCollageDirectorItems, new Comparator<DirectorItem>() {
                    @Override
                    public int compare(DirectorItem lhs, DirectorItem rhs) {
                        if (lhs.getAverageQuality() == rhs.getAverageQuality()) {
                            return 0;
                        }
                        if (lhs.getAverageQuality() > rhs.getAverageQuality()) {
                            return -1;
                        }
                        return 1;
                    }
                });
                Log.d(TAG, "process: " + k + " " + listCollageDirectorItems.size());
                // Removal runs only when 0 < k <= list size; a k larger than the list removes
                // nothing.
                if (k > 0 && listCollageDirectorItems.size() - k >= 0 && listCollageDirectorItems.size() - k < listCollageDirectorItems.size())
                    if (listCollageDirectorItems.size() >= 0)
                        listCollageDirectorItems.removeAll(listCollageDirectorItems.subList(listCollageDirectorItems.size() - k, listCollageDirectorItems.size()));
            } else {
                // Merge three single images into one collage
                if (listImageDirectorItems.size() > listCollageDirectorItems.size() * 2 && listImageDirectorItems.size() > 6){
                    DirectorItem directorItem1 = listImageDirectorItems.remove(0);
                    DirectorItem directorItem2 = listImageDirectorItems.remove(listImageDirectorItems.size() - 1);
                    DirectorItem directorItem3 = listImageDirectorItems.remove(listImageDirectorItems.size() / 2);
                    directorItem1.getMediaList().addAll(directorItem2.getMediaList());
                    directorItem1.getMediaList().addAll(directorItem3.getMediaList());
                    // Keeping the merged items' producer items on the survivor preserves where
                    // each media came from. The two absorbed items have left the image list, so
                    // the final rebuild drops them.
                    directorItem1.getProducerItemList().addAll(directorItem2.getProducerItemList());
                    directorItem1.getProducerItemList().addAll(directorItem3.getProducerItemList());
                    directorItem1.getSegmentList().clear();
                    Media.Segment segment = new Media.Segment(0L, (long) (1000 * videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE)));
                    directorItem1.getSegmentList().add(segment);
                    listCollageDirectorItems.add(directorItem1);
                }
                // The same test again, so at most two merges happen; this one takes three
                // consecutive items from the middle. After a first merge from 10 images and no
                // collages, 7 > 2 and 7 > 6 hold, so it runs.
                if (listImageDirectorItems.size() > listCollageDirectorItems.size() * 2 && listImageDirectorItems.size() > 6){
                    DirectorItem directorItem1 = listImageDirectorItems.remove(listImageDirectorItems.size() / 2);
                    DirectorItem directorItem2 = listImageDirectorItems.remove(listImageDirectorItems.size() / 2);
                    DirectorItem directorItem3 = listImageDirectorItems.remove(listImageDirectorItems.size() / 2);
                    directorItem1.getMediaList().addAll(directorItem2.getMediaList());
                    directorItem1.getMediaList().addAll(directorItem3.getMediaList());
                    directorItem1.getProducerItemList().addAll(directorItem2.getProducerItemList());
                    directorItem1.getProducerItemList().addAll(directorItem3.getProducerItemList());
                    directorItem1.getSegmentList().clear();
                    Media.Segment segment = new Media.Segment(0L, (long) (1000 * videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE)));
                    directorItem1.getSegmentList().add(segment);
                    listCollageDirectorItems.add(directorItem1);
                }
            }

            // Totals are recomputed because the trim or merges above changed both lists.
            totalCollageTimeMs = (long) (listCollageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE));
            totalImageTimeMs = (long) (listImageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE));
            // Images are trimmed when image and collage time together exceed the budget. k is that
            // overshoot divided by the image duration. For example, 45000 - 48000 = -3000 at 2000
            // ms per image gives k = 1.
            threshold =  defaultThreshold - totalCollageTimeMs - totalImageTimeMs;
            if (threshold < 0L) {
                int k = (int) ((threshold * -1L )/ videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE));
                Collections.sort(listImageDirectorItems, new Comparator<DirectorItem>() {
                    @Override
                    public int compare(DirectorItem lhs, DirectorItem rhs) {
                        if (lhs.getAverageQuality() == rhs.getAverageQuality()) {
                            return 0;
                        }
                        if (lhs.getAverageQuality() > rhs.getAverageQuality()) {
                            return -1;
                        }
                        return 1;
                    }
                });
                Log.d(TAG, "process: " + k + " " + listImageDirectorItems.size());
                if (k > 0 && listImageDirectorItems.size() - k >= 0 && listImageDirectorItems.size() - k < listImageDirectorItems.size())
                    if (listImageDirectorItems.size() - 1 >= 0)
                        listImageDirectorItems.removeAll(listImageDirectorItems.subList(listImageDirectorItems.size() - k, listImageDirectorItems.size()));
            }
        }


        long collageTotal = (long) (listCollageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.COLLAGE));
        // Seconds left for video: 45 minus the stills' total in whole seconds, using 45 even when
        // the stills budget was 40. For example, 10 images at 2000 ms plus 2 collages at 3000 ms
        // is 26 s, which leaves 19.
        long imageTotal = 45 - ((long) (listImageDirectorItems.size() * videoStoryTheme.getDurationMsForMediaType(MediaType.IMAGE)) + collageTotal ) / 1000L;
        // Video always gets at least 6 seconds, even when stills use up the whole 45.
        imageTotal = Math.max(6L, imageTotal);

        // Collect video segments until the remaining time in seconds is filled
        List<Segment> selectedMedia = new ArrayList<>();
        long duration = 0L;
        boolean b = true;
        int pass = 0;
        // Each pass appends the next segment of every video item and adds its length in seconds.
        // Passes repeat while at least one item contributed and the target is not met. With no
        // video segments at all, the loop ends after one pass with duration 0.
        while (b) {
            b = false;
            for (DirectorItem directorItem : listVideoDirectorItems) {
                // Every item in the video list starts with a VIDEO media, so the IMAGE case never
                // contributes.
                if (!directorItem.getMediaList().isEmpty()) {
                    Media media = directorItem.getMediaList().get(0);
                    switch (media.getMediaType()) {
                        case IMAGE:
                            break;
                        case VIDEO:
                            List<Segment> segmentList = directorItem.getSegmentList();
                            // Pass n takes the n-th chunk of each video, in face-density order, so
                            // every video gets its best chunk before any gets a second.
                            if (segmentList.size() > pass) {
                                Segment segment = segmentList.get(pass);
                                selectedMedia.add(segment);
                                duration += segment.getDurationSec();
                                b = true;
                            }
                            break;
                    }
                }
                // Checking after each item stops partway through a pass, so later videos may get
                // one chunk fewer than earlier ones.
                if (duration >= imageTotal) {
                    break;
                }
            }
            pass++;
            if (duration >= imageTotal)
                break;
        }
        Log.d(TAG, "process: " + selectedMedia + " " + duration + " " + imageTotal);


        // Each video keeps only its chunks that were picked, matched through Segment's equals, and
        // in their own list order.
        for (DirectorItem directorItem : listVideoDirectorItems) {
            if (!directorItem.getMediaList().isEmpty()) {
                Media media = directorItem.getMediaList().get(0);
                switch (media.getMediaType()) {
                    case IMAGE:
                        break;
                    case VIDEO:
                        List<Segment> segmentListRaw = new ArrayList<>(directorItem.getSegmentList());
                        directorItem.getSegmentList().clear();
                        for (int i = 0; i < segmentListRaw.size(); i++) {
                            Segment segment = segmentListRaw.get(i);
                            if (selectedMedia.contains(segment)){
                                directorItem.getSegmentList().add(segment);
                            }
                        }
                        Log.d(TAG, "process: " + directorItem.getSegmentList());

                        if (!directorItem.getSegmentList().isEmpty()) {
                            // Ascending start time is required by the merge below, which only
                            // compares each chunk with the one before it.
                            Collections.sort(directorItem.getSegmentList(), new Comparator<Segment>() {
                                @Override
                                public int compare(Segment lhs, Segment rhs) {
                                    if (lhs.getStartTimeUs() == rhs.getStartTimeUs()) {
                                        return 0;
                                    }
                                    if (lhs.getStartTimeUs() > rhs.getStartTimeUs()) {
                                        return 1;
                                    }
                                    return -1;
                                }
                            });

                            Log.d(TAG, "process: " + directorItem.getSegmentList());

                            // Merge overlapping or adjacent segments
                            Segment prevSegment = directorItem.getSegmentList().get(0);
                            List<Segment> tobeRemovedSegmentList = new ArrayList<>();
                            for (int i = 1; i < directorItem.getSegmentList().size(); i++) {
                                Segment nextSegment = directorItem.getSegmentList().get(i);
                                // A chunk that starts at or before the previous one's end is
                                // folded in: the previous chunk takes its end and this one is
                                // removed. For example, [1e6, 5e6) and [5e6, 9e6) become [1e6,
                                // 9e6).
                                if (prevSegment.getEndTimeUs() >= nextSegment.getStartTimeUs()) {
                                    // This changes the segment object in place, and that object is
                                    // also in selectedMedia.
                                    prevSegment.setEndTimeUs(nextSegment.getEndTimeUs());
                                    tobeRemovedSegmentList.add(nextSegment);
                                } else {
                                    prevSegment = nextSegment;
                                }
                            }
                            directorItem.getSegmentList().removeAll(tobeRemovedSegmentList);
                        }

                        break;
                }
            }
        }


        Log.d(TAG, "process: "+mediaCluster.getDirectorItems());

        // The cluster list is rebuilt from a copy, so any item that was trimmed, merged away or
        // left without segments disappears while the order of creation is kept.
        List<DirectorItem> directorItemList = new ArrayList<>(mediaCluster.getDirectorItems());
        mediaCluster.getDirectorItems().clear();
        for (DirectorItem directorItem : directorItemList) {
            switch (directorItem.getFirstMediaType()) {
                case IMAGE:
                    // Image-type items survive only if still in the image or collage list; merged
                    // collages keep IMAGE as their first type and pass through here.
                    if (listImageDirectorItems.contains(directorItem) || listCollageDirectorItems.contains(directorItem)) {
                        if (!directorItem.getSegmentList().isEmpty())
                            mediaCluster.getDirectorItems().add(directorItem);
                    }
                    break;
                case VIDEO:
                    // A video item is split into one item per remaining segment, each with copies
                    // of the media and producer lists; any other first-media type is dropped.
                    if (!directorItem.getSegmentList().isEmpty()) {
                        // One director item per video segment
                        for (Segment segment : directorItem.getSegmentList()) {
                            DirectorItem directorItemNew = new DirectorItem();
                            directorItemNew.getMediaList().addAll(directorItem.getMediaList());
                            directorItemNew.getProducerItemList().addAll(directorItem.getProducerItemList());
                            directorItemNew.getSegmentList().add(segment);
                            if (!directorItemNew.getSegmentList().isEmpty())
                                mediaCluster.getDirectorItems().add(directorItemNew);
                        }
                    }
                    break;
            }
        }

        Log.d(TAG, "process: "+mediaCluster.getDirectorItems());
    }


    /**
     * Null until process has run, since only process assigns it.
     */
    public VideoStoryTheme getVideoStoryTheme() {
        return videoStoryTheme;
    }

    /**
     * Moves the rotation so the next process call picks the following theme; commit writes
     * synchronously before returning.
     */
    public static void increaseAutoGenerationIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentIndex = prefs.getInt(CURRENT_AUTO_GENERATE_INDEX, 0);
        prefs.edit().putInt(CURRENT_AUTO_GENERATE_INDEX, currentIndex + 1).commit();
    }

    /**
     * Returns 0 when the counter has never been stored.
     */
    public static int getCurrentAutoGenerationIndex(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentIndex = prefs.getInt(CURRENT_AUTO_GENERATE_INDEX, 0);
        return currentIndex;
    }


}
