/*
 * Within each media cluster of the event, merges runs of adjacent DirectorItems that each hold one
 * non-panorama image into the run's first item, as long as each image sits in the same location
 * group and the same similarity group as that first image. Any item with several media, a
 * non-image or a panorama ends the open run. Merged items are removed only after each cluster's
 * walk, so indices stay valid while walking.
 */
package com.dranoto.director.component;

import android.content.Context;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class IxriTraPageCreator {
    private static final String TAG = IxriTraPageCreator.class.getName();

    private Context context;
    private MediaEvent mediaEvent;

    public IxriTraPageCreator(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {
            List<DirectorItem> removedDirectorItem = new ArrayList<>();

            // i walks the item list; the loop ends once i passes the last item, and an empty list
            // is skipped.
            int i = 0;
            // lastDirectorItem is the open run's first item; the two groups below are those of its
            // image and stay fixed for the run.
            DirectorItem lastDirectorItem = null;
            MediaDescriptorDatabase.Media.MediaGroup lastLocationGroup = null;
            MediaDescriptorDatabase.Media.MediaGroup lastSimilarityGroup = null;
            while (!mediaCluster.getDirectorItems().isEmpty()) {
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                MediaDescriptorDatabase.Media media = directorItem.getFirstMedia();

                if (directorItem.getMediaList().size() > 1
                        || media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE
                        || directorItem.isPanorama()) {
                    lastDirectorItem = null;
                } else {
                    if (lastDirectorItem == null) {
                        lastDirectorItem = directorItem;
                        lastLocationGroup = null;
                        lastSimilarityGroup = null;

                        // The first location group holding the image is kept, or null if none
                        // does, which makes the next single image start a new run.
                        for (MediaDescriptorDatabase.Media.MediaGroup locationGroup
                                : mediaEvent.getLocationGroupList()) {
                            if (!locationGroup.getMediaList().contains(media)) {
                                continue;
                            } else {
                                lastLocationGroup = locationGroup;
                                break;
                            }
                        }

                        for (MediaDescriptorDatabase.Media.MediaGroup similarityGroup
                                : mediaEvent.getSimilarityGroupList()) {
                            if (!similarityGroup.getMediaList().contains(media)) {
                                continue;
                            } else {
                                lastSimilarityGroup = similarityGroup;
                                break;
                            }
                        }

                    } else {
                        // continue skips ++i, so this same item is examined again with no open run
                        // and starts a new one: for singles A, B, C where A and B share both
                        // groups and C has another location, B joins A and C opens a new run.
                        if (lastLocationGroup == null || !lastLocationGroup.getMediaList().contains(media)) {
                            // 重新以当前项为起点处理
                            lastDirectorItem = null;
                            continue;
                        } else if (lastSimilarityGroup == null || !lastSimilarityGroup.getMediaList().contains(media)) {
                            lastDirectorItem = null;
                            continue;
                        } else {
                            // No size cap applies, so a run takes every adjacent matching image.
                            removedDirectorItem.add(directorItem);
                            lastDirectorItem.getMediaList().add(directorItem.getFirstMedia());
                        }
                    }
                }

                ++i;
                if (i >= mediaCluster.getDirectorItems().size()) {
                    break;
                }
            }

            mediaCluster.getDirectorItems().removeAll(removedDirectorItem);
        }
    }

}
