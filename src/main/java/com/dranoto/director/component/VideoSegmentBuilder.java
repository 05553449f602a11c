/*
 * Chooses which parts of each video item are played. process() walks every director item of every
 * cluster in the event. It passes the items whose first media is a video to the static process.
 * That method filters the media's analysed segments by quality and ranks them. It then trims each
 * chosen segment around its midpoint until the target duration from VideoFormulaLoader is nearly
 * filled. New segments are appended to the item's own segment list, which is then sorted by start
 * time, while the media's segment list is only read.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoSegmentBuilder {
    private static final String TAG = "VideoSegmentBuilder";

    private Context context;
    private MediaEvent mediaEvent;

    public VideoSegmentBuilder(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                // Only the type of the first media decides whether an item is treated as video.
                switch (directorItem.getFirstMediaType()) {
                    case VIDEO:
                        process(context, directorItem);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Adds to the item's existing segment list rather than replacing it, and entries already there
     * also take part in the final sort.
     */
    public static void process(Context context, DirectorItem directorItem) {
        // 1. get list of segment
        // 2. remove segment which have smaller value
        // 3. sort by face density, then quality
        // 4. select from the list until the target duration is reached
        final List<MediaDescriptorDatabase.Media.Segment> segmentList = directorItem.getFirstMedia().getSegmentList();
        if (segmentList != null && !segmentList.isEmpty()) {

            Log.d(TAG, "process: +" + segmentList);
            // remove segment which have smaller value
            final List<MediaDescriptorDatabase.Media.Segment> newSegmentList = new ArrayList<>();
            for (MediaDescriptorDatabase.Media.Segment segment : segmentList) {
                // The quality bar of 40 is inclusive; if every segment falls below it, nothing is
                // added but the list is still sorted.
                if (segment.getAverageQuality() >= 40) {
                    newSegmentList.add(segment);
                }
            }

            Log.d(TAG, "process: + 00 " + newSegmentList);
            // sort by face density, then by quality, both descending
            Collections.sort(newSegmentList, new Comparator<MediaDescriptorDatabase.Media.Segment>() {
                @Override
                public int compare(MediaDescriptorDatabase.Media.Segment o1, MediaDescriptorDatabase.Media.Segment o2) {
                    if (o1.getFaceDensityIndex() == o2.getFaceDensityIndex()) {
                        //sort by quality
                        if (o1.getAverageQuality() == o2.getAverageQuality()) {
                            return 0;
                        } else if (o1.getAverageQuality() > o2.getAverageQuality()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else if (o1.getFaceDensityIndex() > o2.getFaceDensityIndex()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

            // modify segment list to consist of all selected segment
            final int numberOfSegment = VideoFormulaLoader.getNumberOfSegment(context, directorItem.getFirstMedia().getDuration());
            final long targetDuration = VideoFormulaLoader.getTargetDurationMs(context, directorItem.getFirstMedia().getDuration());

            // numberOfSegment is 0 when the duration is below the first formula threshold, and
            // the whole target is then one share. A target of 12000 ms over 4 segments
            // gives 3000000 us each.
            final long durationPerSegmentUs = numberOfSegment > 0 ? targetDuration * 1000 / numberOfSegment : targetDuration * 1000;

            // The whole budget in microseconds; the per-segment share above only caps each clip.
            final long maxDurationAllSegmentUs = targetDuration * 1000;
            long currentDurationAllSegmentUs = 0;
            for (int i = 0; i < newSegmentList.size(); i++) {
                final MediaDescriptorDatabase.Media.Segment segment = newSegmentList.get(i);
                final long midUs = segment.getMidUs();
                // Each clip is the smallest of the per-segment share, the remaining budget and the
                // source segment's own length: with a share of 3000000, 2000000 left and a 5000000
                // us segment, the clip is 2000000 us.
                final long durationUs = Math.min(durationPerSegmentUs, Math.min(maxDurationAllSegmentUs - currentDurationAllSegmentUs, segment.getDurationUs()));
                // Integer halving makes a clip with an odd duration one microsecond shorter than
                // durationUs.
                directorItem.getSegmentList().add(new MediaDescriptorDatabase.Media.Segment()
                        .setStartTimeUs(midUs - durationUs / 2)
                        .setEndTimeUs(midUs + durationUs / 2)
                        .setAverageSimilarityIndex(segment.getAverageSimilarityIndex())
                        .setFaceDensityIndex(segment.getFaceDensityIndex())
                        .setAverageQuality(segment.getAverageQuality()));
                currentDurationAllSegmentUs += durationUs;
                Log.d(TAG, "process: " + currentDurationAllSegmentUs + " " + maxDurationAllSegmentUs + " " + (maxDurationAllSegmentUs - currentDurationAllSegmentUs) + " " + durationUs);
                // Stops once within 0.5 s of the budget rather than adding tiny clips: with a
                // 12000000 us target it stops at 11600000. With a target of 0, the first pass adds
                // one zero-length segment and stops here.
                if (currentDurationAllSegmentUs + 500000l >= maxDurationAllSegmentUs) {
                    break;
                }
            }
            Log.d(TAG, "process: + 01 " + newSegmentList);
        }

        Log.d(TAG, "process: + 02 " + directorItem.getSegmentList());
        // Sorting by start time puts the chosen clips back into timeline order after the ranking
        // sort above.
        Collections.sort(directorItem.getSegmentList(), new Comparator<MediaDescriptorDatabase.Media.Segment>() {
            @Override
            public int compare(MediaDescriptorDatabase.Media.Segment o1, MediaDescriptorDatabase.Media.Segment o2) {
                if (o1.getStartTimeUs() == o2.getStartTimeUs()) {
                    return 0;
                } else if (o1.getStartTimeUs() > o2.getStartTimeUs()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        Log.d(TAG, "process: - " + directorItem.getSegmentList());
    }
}
