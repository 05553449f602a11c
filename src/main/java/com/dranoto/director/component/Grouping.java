/*
 * Builds one new cluster per location group of the event and appends these clusters to
 * targetMediaClusterList. Within each location group, media found in a similarity group are
 * gathered per similarity group into one SIMILAR-tagged item. Every other media gets an untagged
 * item of its own. The event's location and similarity group lists are both read without a null
 * check, so they must be set before process runs.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.SparseArray;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class Grouping {
    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> sourceMediaClusterList;
    private List<MediaCluster> targetMediaClusterList;

    public Grouping(Context context, MediaEvent mediaEvent, List<MediaCluster> sourceMediaClusterList, List<MediaCluster> targetMediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.sourceMediaClusterList = sourceMediaClusterList;
        this.targetMediaClusterList = targetMediaClusterList;
    }

    public void process() {
        List<MediaCluster> mediaClusterList = new ArrayList<>();
        for (MediaDescriptorDatabase.Media.MediaGroup locationMediaGroup : mediaEvent.getLocationGroupList()) {
            MediaCluster mediaCluster = new MediaCluster();
            mediaClusterList.add(mediaCluster);

            // Similarity groups found in this location group, keyed by similarity group index
            SparseArray<MediaDescriptorDatabase.Media.MediaGroup> similarityMediaGroupArray = new SparseArray<>();
            for (MediaDescriptorDatabase.Media media : locationMediaGroup.getMediaList()) {
                boolean simcyFlag = false;
                // Similarity groups are searched in index order and the first one containing the
                // media wins, so a media listed in two groups goes only to the lower index.
                for (int simcyGroupIndex = 0; simcyGroupIndex < mediaEvent.getSimilarityGroupList().size(); ++simcyGroupIndex) {
                    if (mediaEvent.getSimilarityGroupList().get(simcyGroupIndex).getMediaList().contains(media)) {
                        MediaDescriptorDatabase.Media.MediaGroup mediaGroup = similarityMediaGroupArray.get(simcyGroupIndex);
                        if (mediaGroup == null) {
                            mediaGroup = new MediaDescriptorDatabase.Media.MediaGroup();
                            mediaGroup.setMediaList(new ArrayList<MediaDescriptorDatabase.Media>());
                            similarityMediaGroupArray.put(simcyGroupIndex, mediaGroup);
                        }
                        mediaGroup.getMediaList().add(media);
                        simcyFlag = true;
                        break;
                    }
                }
                // Untagged single items are added during the scan, in location order, ahead of all
                // SIMILAR items.
                if (!simcyFlag) {
                    //Others
                    DirectorItem directorItem = new DirectorItem();
                    directorItem.getMediaList().add(media);
                    mediaCluster.getDirectorItems().add(directorItem);
                }
            }
            // SparseArray keeps its keys in ascending order, so SIMILAR items follow similarity
            // group index. For example, location group [a, b, c] with similarity groups [[x, b],
            // [c, y]] gives items [a], SIMILAR [b] and SIMILAR [c]. A SIMILAR item can therefore
            // hold a single media when only one member lies in this location group.
            for (int simcyGroupIndex = 0; simcyGroupIndex < similarityMediaGroupArray.size(); ++simcyGroupIndex) {
                MediaDescriptorDatabase.Media.MediaGroup mediaGroup = similarityMediaGroupArray.get(similarityMediaGroupArray.keyAt(simcyGroupIndex));
                DirectorItem directorItem = new DirectorItem();
                directorItem.getTagList().add(DirectorItemTag.SIMILAR);
                directorItem.getMediaList().addAll(mediaGroup.getMediaList());
                mediaCluster.getDirectorItems().add(directorItem);
            }

        }
        // The new clusters are appended after all of them are built, and the target's existing
        // entries are kept.
        targetMediaClusterList.addAll(mediaClusterList);
    }
}
