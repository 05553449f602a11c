/*
 * Gathers the food images of each given cluster into one collage item. The first non-panorama
 * image item with a food label becomes the collage. Later ones add their first media to it and are
 * removed from the cluster once the walk ends. There is no cap on the collage's size.
 */
package com.dranoto.director.component;

import android.content.Context;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class FoodCollageBuilder {
    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;

    public FoodCollageBuilder(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaClusterList) {
            DirectorItem collageDirectorItem = null;
            List<DirectorItem> remainingDirectorItemList = new ArrayList<>();
            // The isEmpty check avoids get(0) on an empty cluster.
            for (int i = 0; !mediaCluster.getDirectorItems().isEmpty(); ) {
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                // Only the first media's labels are checked, and a single label with isFood true
                // is enough.
                if (directorItem.getFirstMediaType() == MediaDescriptorDatabase.MediaType.IMAGE && !directorItem.isPanorama()) {
                    boolean isFood = false;
                    List<MediaDescriptorDatabase.Media.Label> labelList = directorItem.getFirstMedia().getLabelList();
                    if (labelList != null) {
                        for (MediaDescriptorDatabase.Media.Label label : labelList) {
                            if (label.isFood()) {
                                isFood = true;
                                break;
                            }
                        }
                    }
                    if (isFood) {
                        if (collageDirectorItem == null) {
                            collageDirectorItem = directorItem;
                        } else {
                            remainingDirectorItemList.add(directorItem);
                            collageDirectorItem.getMediaList().add(directorItem.getFirstMedia());
                        }
                    }
                }
                // Removals wait in remainingDirectorItemList until the walk ends, so indices stay
                // valid. With items F1, X, F2 and F3, where X is not food, F1 gains the media of
                // F2 and F3, those two items leave, and X stays.
                if (++i >= mediaCluster.getDirectorItems().size()) {
                    break;
                }
            }
            mediaCluster.getDirectorItems().removeAll(remainingDirectorItemList);
        }
    }
}
