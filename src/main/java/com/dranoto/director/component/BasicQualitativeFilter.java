/*
 * Removes low-quality images from each cluster of the event, merges runs of neighbouring similar
 * images into one item, and keeps only the best-quality image of each image item. For each
 * cluster, items are first filtered by quality. The surviving images are then scored by
 * SimilarityScanner and adjacent ones are merged. Finally each image item's media list is cut down
 * to one media, and the others get a rejection detail. The clusters of the given event are changed
 * in place.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.service.task.SimilarityScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaRejectedReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicQualitativeFilter {
    private static final String TAG = BasicQualitativeFilter.class.getSimpleName();

    private Context context;
    private MediaEvent mediaEvent;

    public BasicQualitativeFilter(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
            List<DirectorItem> directorItems = new ArrayList<>();
            List<MediaDescriptorDatabase.Media> imageList = new ArrayList<>();
            Map<MediaDescriptorDatabase.Media, DirectorItem> mediaDirectorItemMap = new HashMap<>();
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                switch (directorItem.getFirstMediaType()) {
                    case IMAGE:
                        // An image item is dropped, with an R_001 detail on its media, when
                        // quality is below 40 or memo pic state is 1: quality 39 is rejected and
                        // 40 is kept. Items whose first media type is neither IMAGE nor VIDEO are
                        // not copied either, so they also leave the cluster.
                        if (directorItem.getFirstMedia().getQuality() < 40 || directorItem.getFirstMedia().getMemoPicState() == 1) {
                            directorItem.getFirstMedia().setVideoStoryRejectedDetail(MediaRejectedReason.R_001.getDetailString(directorItem.getFirstMedia().getQuality(), directorItem.getFirstMedia().getMemoPicState()));
                        } else {
                            directorItems.add(directorItem);
                            imageList.add(directorItem.getFirstMedia());
                            mediaDirectorItemMap.put(directorItem.getFirstMedia(), directorItem);
                        }
                        break;
                    case VIDEO:
                        directorItems.add(directorItem);
                        break;
                }
            }
            // The filtered list replaces the cluster's items inside the same list object rather
            // than swapping in a new list.
            mediaCluster.getDirectorItems().clear();
            mediaCluster.getDirectorItems().addAll(directorItems);
            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());


            // The scanner gets only the images that passed the filter, and the loop below reads
            // getSimilarityScore from these same media objects after it has run.
            new SimilarityScanner(context, imageList, AnalysisMode.ACCURATE).run();

            /**
             *
             * Similarity Cluster Start
             *
             * */
            Log.d(TAG, "process: 000 " + mediaCluster.getDirectorItems());
            // Compare each image with the next one in the list
            for (int i = 0; i < imageList.size(); ) {
                // Only neighbours in imageList order are compared. Because i is advanced inside
                // the body, the loop stops once media1 is the last image.
                MediaDescriptorDatabase.Media media1 = imageList.get(i);
                if (++i >= imageList.size()) {
                    break;
                }
                MediaDescriptorDatabase.Media media2 = imageList.get(i);
                if (media1.getSimilarityScore() != null) {
                    // Scores are looked up by media2's file path. A missing entry or a score below
                    // 75 leaves the two items apart.
                    Double similarity = media1.getSimilarityScore().get(media2.getFilePath());
                    if (similarity != null && similarity >= 75) {
                        // media2 joins media1's item together with its producer items, its own
                        // item leaves the cluster, and media2 is remapped to media1's item. The
                        // remap lets chains merge: if A~B and B~C both score 75 or more, B and C
                        // end up in A's item even though A and C were never compared.
                        mediaDirectorItemMap.get(media1).getMediaList().add(media2);
                        mediaDirectorItemMap.get(media1).getProducerItemList().addAll(mediaDirectorItemMap.get(media2).getProducerItemList());
                        mediaCluster.getDirectorItems().remove(mediaDirectorItemMap.get(media2));
                        mediaDirectorItemMap.put(media2, mediaDirectorItemMap.get(media1));
                    }
                }
            }
            /**
             *
             * Print Similarity Cluster
             *
             * */
            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                switch (directorItem.getFirstMediaType()) {
                    case IMAGE:
                        Log.d(TAG, "process: " + directorItem.getMediaList());
                        // Sorts by quality, highest first, so qualities 50, 90, 70 become 90, 70,
                        // 50; equal qualities compare as 0.
                        Collections.sort(directorItem.getMediaList(), new Comparator<MediaDescriptorDatabase.Media>() {
                            @Override
                            public int compare(MediaDescriptorDatabase.Media lhs, MediaDescriptorDatabase.Media rhs) {
                                if (lhs.getQuality() == rhs.getQuality()) {
                                    return 0;
                                }
                                return lhs.getQuality() > rhs.getQuality() ? -1 : 1;
                            }
                        });
                        Log.d(TAG, "process: " + directorItem.getMediaList());
                        /**
                         *
                         * Mark Reject state in DirectorItem
                         *
                         * */
                        MediaDescriptorDatabase.Media maxQualityMedia = directorItem.getFirstMedia();
                        // Every media other than maxQualityMedia gets an R_002 detail, and the
                        // list is then reduced to maxQualityMedia alone, so a merged item carries
                        // one media afterwards.
                        for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {
                            if (!media.equals(maxQualityMedia)) {
                                media.setVideoStoryRejectedDetail(MediaRejectedReason.R_002.getDetailString());
                            }
                        }
                        directorItem.getMediaList().clear();
                        directorItem.getMediaList().add(maxQualityMedia);
                        break;
                    // Video items pass through unchanged.
                    case VIDEO:
                        break;
                }
            }
        }
        Log.d(TAG, "process: " + mediaEvent);
    }
}
