/*
 * Cleans up the FOOD-tagged items of the given clusters. Non-food media are taken out of each
 * item's list, and an item left with one media or none is removed from its cluster. Removals are
 * collected and applied after each cluster's walk, so its item list is not changed while it is
 * being iterated. The closing loop logs the size and tags of every remaining item.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class FoodCollageBuilderConfig {
    private static final String TAG = FoodCollageBuilderConfig.class.getName();
    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;

    public FoodCollageBuilderConfig(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
    }

    public void process() {
        Log.d(TAG, "process: ");
        for (MediaCluster mediaCluster : mediaClusterList) {
            List<DirectorItem> remainingDirectorItems = new ArrayList<>();
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                if (directorItem.getTagList().contains(DirectorItemTag.FOOD)) {
                    // An item with at most one media is removed without its media being examined.
                    if (directorItem.getMediaList().size() <= 1) {
                        remainingDirectorItems.add(directorItem);
                        continue;
                    }
                    List<MediaDescriptorDatabase.Media> remainingMediaList = new ArrayList<>();
                    for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {
                        if (!media.isFood()) {
                            remainingMediaList.add(media);
                        }
                    }
                    // removeAll drops every media equal to a non-food one. For [food, food, plain]
                    // the item keeps two media and stays; for [food, plain] one media is left and
                    // the item is removed.
                    directorItem.getMediaList().removeAll(remainingMediaList);
                    if (directorItem.getMediaList().size() <= 1) {
                        remainingDirectorItems.add(directorItem);
                    }
                }
            }
            mediaCluster.getDirectorItems().removeAll(remainingDirectorItems);
        }
        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: printMediaCluster " + directorItem.getMediaList().size() + " " + directorItem.getTagList());
            }
        }
    }
}
