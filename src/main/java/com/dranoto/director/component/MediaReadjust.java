/*
 * Trims an event whose expected time is over 90 by a percentage picked from that time. In every
 * media cluster it drops that share of the single-image items, lowest quality first, recording a
 * rejection detail on each dropped media, and it cuts every video segment down to the remaining
 * share around its midpoint. Items with several images, and types other than image and video, are
 * left alone.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaRejectedReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 根据视频预计时长选取percentage,按percentage裁减部分单张相片(质量低的优先),
 * 并按比例缩短视频片段.
 * */
public class MediaReadjust {
    private static final String TAG = MediaReadjust.class.getSimpleName();

    // <= 2.5分钟则取percentage=0.3的作为压制条件
    // <= 3.5分钟则取percentage=0.5的作为压制条件
    // <= 5.0分钟则取percentage=0.7的作为压制条件
    // <= 10.0分钟则取percentage=0.8的作为压制条件
    private static final int[] INTERVAL = new int[]{150, 210, 300, 600};
    private static final float[] PERCENTAGE = new float[]{0.3f, 0.5f, 0.7f, 0.8f};

    private Context context;
    private MediaEvent mediaEvent;

    public MediaReadjust(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        // The value from calculateExpectedTimeSec(1) drives both the early exit and the
        // percentage; 90 or less leaves the event untouched.
        long numOfMedia = mediaEvent.calculateExpectedTimeSec(1);
        if (numOfMedia <= 90) {
            return;
        }

        // Default for values past the last INTERVAL bound, 600; the loop takes the first bound not
        // below the value, so 200 stops at 210 and gives 0.5.
        float percentage = PERCENTAGE[PERCENTAGE.length - 1];

        for (int i = 0; i < INTERVAL.length; ++i) {
            if (numOfMedia <= INTERVAL[i]) {
                percentage = PERCENTAGE[i];
                break;
            }
        }

        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            List<DirectorItem> directorItemList = new ArrayList<>();

            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                // Types other than IMAGE and VIDEO fall through the switch untouched.
                switch (directorItem.getFirstMediaType()) {
                    case IMAGE:
                        if (directorItem.getMediaList().size() == 1) {
                            directorItemList.add(directorItem);
                        }
                        break;
                    case VIDEO:
                        for (MediaDescriptorDatabase.Media.Segment segment : directorItem.getSegmentList()) {
                            long middleTimeUs = segment.getMidUs();
                            // Half-width is duration × (1 − percentage) / 2 around the midpoint:
                            // with 0.5, a 10,000,000 µs segment keeps 2,500,000 µs on each side,
                            // 5,000,000 µs in all.
                            long startEndTimeUs = (long) (segment.getDurationUs() * (1.0f - percentage)) / 2;
                            segment.setStartTimeUs(middleTimeUs - startEndTimeUs);
                            segment.setEndTimeUs(middleTimeUs + startEndTimeUs);
                        }
                        break;
                }
            }

            // A cluster with no single-image items is skipped, after its videos were already
            // trimmed.
            if (directorItemList.isEmpty()) {
                continue;
            }

            // Truncating integer math: with 0.5 and 7 candidates, 50 * 7 / 100 = 3 items are
            // dropped; with 1 candidate it gives 0 and nothing is dropped.
            int desireNumOfMedia = (int) (percentage * 100) * directorItemList.size() / 100;

            // 质量低的优先去除
            Collections.sort(directorItemList, new Comparator<DirectorItem>() {
                @Override
                public int compare(DirectorItem directorItem, DirectorItem t1) {
                    // Lower quality sorts first and equal qualities compare as 0, so the list ends
                    // in ascending quality order.
                    if (directorItem.getFirstMedia().getQuality() == t1.getFirstMedia().getQuality()) {
                        return 0;
                    } else if (directorItem.getFirstMedia().getQuality() > t1.getFirstMedia().getQuality()) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });

            Log.d(TAG, "process: " + directorItemList);
            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());

            if (desireNumOfMedia > 0) {
                // The first desireNumOfMedia sorted items are dropped, so 2 drops two and 1
                // drops one. The view is over the local list, so
                // removing from the cluster's list below does not disturb it.
                List<DirectorItem> tobeRemovedDirectoryItem = directorItemList.subList(0, desireNumOfMedia);
                if (tobeRemovedDirectoryItem != null && !tobeRemovedDirectoryItem.isEmpty()) {
                    // With ascending order this is the lowest-quality dropped item; its quality,
                    // the media's own quality and the drop count fill the R_003 detail of each
                    // dropped media.
                    DirectorItem betterDirectorItem = tobeRemovedDirectoryItem.get(0);

                    for (DirectorItem directorItem : tobeRemovedDirectoryItem) {
                        MediaDescriptorDatabase.Media media = directorItem.getFirstMedia();
                        media.setVideoStoryRejectedDetail(MediaRejectedReason.R_003.getDetailString(
                                media.getQuality(),
                                betterDirectorItem.getFirstMedia().getQuality(),
                                desireNumOfMedia
                        ));
                    }

                    // The dropped items leave the cluster while their media keep the rejection
                    // detail.
                    mediaCluster.getDirectorItems().removeAll(tobeRemovedDirectoryItem);
                }
            }

            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());

        }

        Log.d(TAG, "process: " + numOfMedia + " " + percentage);
    }
}
