/*
 * Reduces each small item in the given clusters to its single highest-quality media, while items
 * holding at least maxPhotos media keep all of them. The lists are changed in place and nothing is
 * returned.
 */
package com.dranoto.director.component;

import android.content.Context;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SimilarPhotoProcessor {

    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;

    /**
     * Fixed at 4 and not settable. Items below this count are cut to one media.
     */
    private int maxPhotos = 4;

    public SimilarPhotoProcessor(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {

                // Applies to every item regardless of tags, including items of one media, which
                // stay as they are.
                if (directorItem.getMediaList().size() < maxPhotos) {
                    Collections.sort(directorItem.getMediaList(), new Comparator<Media>() {
                        @Override
                        public int compare(Media o1, Media o2) {
                            if (o1.getQuality() > o2.getQuality()) {
                                return -1;
                            } else if (o1.getQuality() < o2.getQuality()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    // After the descending quality sort the first media is the best one. Equal
                    // qualities keep their earlier order because Collections.sort is stable.
                    Media lastItem = directorItem.getFirstMedia();

                    directorItem.getMediaList().clear();
                    directorItem.getMediaList().add(lastItem);
                }

            }
        }
    }

}
