/*
 * Merges single-image items of each MediaEvent cluster that share a similarity group, then reduces
 * small merged groups to their best-quality image and records a rejection detail on the rest. It
 * works on the event's own cluster list, and merging happens only between items of the same
 * cluster. The first single image of a group in a cluster becomes the holder, and later ones are
 * folded into it and dropped from the cluster.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;
import com.dranoto.mddb.MediaDescriptorDatabase.MediaType;
import com.dranoto.mddb.MediaRejectedReason;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Deprecated
public class SimilarityPageCreator {
    private static final String TAG = SimilarityPageCreator.class.getName();
    private Context context;
    private MediaEvent mediaEvent;

    public SimilarityPageCreator(Context context, MediaEvent mediaEvent) {
        this.context = context;
        this.mediaEvent = mediaEvent;
    }

    public void process() {

        // Holders that received at least one extra image, gathered across all clusters; only these
        // are reduced in the second loop.
        List<DirectorItem> directorItemList = new ArrayList<>();

        for (MediaCluster mediaCluster : mediaEvent.getMediaClusterList()) {

            // removeList collects every item that stays in the cluster, in original order.
            List<DirectorItem> removeList = new ArrayList<>();
            // Per cluster, maps a similarity group index to its holder item, so a holder never
            // gathers images from another cluster.
            SparseArray<DirectorItem> removeListMap = new SparseArray<>();

            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                if (directorItem.getFirstMedia().getMediaType() == MediaType.IMAGE && directorItem.getMediaList().size() == 1) {
                    // single image item
                    boolean innerContain = false;
                    // Only the first similarity group containing the image is used, because of the
                    // break.
                    for (int i = 0; i < mediaEvent.getSimilarityGroupList().size(); i++) {

                        if (mediaEvent.getSimilarityGroupList().get(i).getMediaList().contains(directorItem.getFirstMedia())) {

                            innerContain = true;

                            DirectorItem groupDirectorItem = removeListMap.get(i);

                            if (groupDirectorItem == null) {
                                removeList.add(directorItem);

                                removeListMap.put(i, directorItem);
                            } else {
                                groupDirectorItem.getMediaList().add(directorItem.getFirstMedia());

                                if (!directorItemList.contains(groupDirectorItem)) {
                                    directorItemList.add(groupDirectorItem);
                                }
                            }

                            break;
                        }
                    }

                    if (!innerContain) {
                        removeList.add(directorItem);
                    }
                } else {
                    removeList.add(directorItem);
                }
            }
            mediaCluster.getDirectorItems().clear();
            mediaCluster.getDirectorItems().addAll(removeList);
        }

        for (DirectorItem directorItem : directorItemList) {
            // Only holders with 2 or 3 images are reduced, and holders reaching 4 or more keep
            // every image. Example: three images with qualities 0.2, 0.9 and 0.5 keep the 0.9 one
            // and mark the other two.
            if (directorItem.getMediaList().size() > 1 && directorItem.getMediaList().size() < 4) {
                Collections.sort(directorItem.getMediaList(), new Comparator<Media>() {
                    @Override
                    public int compare(Media o1, Media o2) {
                        if (o1.getQuality() == o2.getQuality()) {
                            return 0;
                        } else {
                            return o1.getQuality() > o2.getQuality() ? -1 : 1;
                        }
                    }
                });

                Log.d(TAG, "process: " + directorItem.getMediaList());

                Media media = directorItem.getFirstMedia();

                for (Media m : directorItem.getMediaList()) {
                    if (!m.equals(media)) {
                        m.setVideoStoryRejectedDetail(MediaRejectedReason.R_004.getDetailString());
                    }
                }

                directorItem.getMediaList().clear();
                directorItem.getMediaList().add(media);
            }
        }
    }
}
