/*
 * Turns a media cluster into an ordered list of output segments. sourceSelection stores the
 * cluster and rebuilds three results together: mediaList gets one media per segment,
 * collageItemList gets one CollageItem at the same index, and segmentCount counts them. Some runs
 * of images become three-image collage segments, so there can be fewer segments than sources. The
 * getters hand out the live lists, which the next sourceSelection call clears and refills.
 */
package com.dranoto.producer;

import android.content.Context;
import android.util.Log;

import com.dranoto.ee.MediaCluster;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.producer.item.CollageItem;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class Producer {

    private static final String TAG = "Producer";

    private static final int MAX_IMAGES_IN_SELECTION = 15;
    private static final int MAX_IMAGES_FASHION = 54;
    private static final int MAX_SEGMENTS_FASHION = 50;

    private MediaCluster mediaCluster;
    private List<MediaDescriptorDatabase.Media> mediaList = new ArrayList<>();
    private List<CollageItem> collageItemList = new ArrayList<>();
    private int segmentCount = 0;

    public Producer() {

    }

    public void sourceSelection(Context context, MediaCluster inMediaCluster) {
        Log.d(TAG, "::sourceSelection");

        // Stores the cluster first, because arrangeSourceSelection reads it from the field.
        mediaCluster = inMediaCluster;

        arrangeSourceSelection();
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public List<CollageItem> getCollageItemList() {
        return collageItemList;
    }

    public List<MediaDescriptorDatabase.Media> getMediaList() {
        return mediaList;
    }

    /**
     * Walks the cluster's media in order and emits segments until the sources run out or 50
     * segments exist. Example with 12 images: sources 0 to 6 become seven normal segments. The
     * eighth segment (nIndex 7) is a collage of sources 7 to 9. Then only two sources remain, so
     * sources 10 and 11 stay normal, giving 10 segments.
     */
    private void arrangeSourceSelection() {
        Log.d(TAG, "::arrangeSourceSelection");
        //trivial arrangement: keeps the cluster's order
        List<MediaDescriptorDatabase.Media> mediaList = mediaCluster.getMediaList();
        int sourceCount = mediaList.size();
        List<MediaDescriptorDatabase.Media> orderedMediaList = new ArrayList<>();
        // qIndex maps each output position to a cluster position; filled as the identity, it keeps
        // the cluster's order.
        List<Integer> qIndex = new ArrayList<>();
        for (int i=0;i<mediaList.size();i++) {
            qIndex.add(i);
        }

        for (int i=0;i<mediaList.size();i++) {
            orderedMediaList.add(i,mediaList.get(qIndex.get(i)));
        }
        qIndex.clear();
        segmentCount = 0;

        // sourceIndex points at the next unused source, and nIndex is the position of the segment
        // being built, which the collage rule tests. collageBudget caps collage segments at two.
        int sourceIndex=0, nIndex = 0;
        int collageBudget =2;

        // Clearing the outputs makes each call start fresh instead of appending to the previous
        // result.
        if (this.mediaList.isEmpty() == false) {
            this.mediaList.clear();
        }
        if (collageItemList.isEmpty() == false) {
            collageItemList.clear();
        }

        selectionLoop:
        while (sourceCount > 0) {
            MediaDescriptorDatabase.Media media = orderedMediaList.get(sourceIndex);
            // Only the first media of each segment is recorded, so a collage contributes its first
            // source here while its other two sources are skipped.
            this.mediaList.add(media);

            switch(media.getMediaType()) {
                case IMAGE:
                    // the 8th and 9th segments become collages of three images, at most twice
                    if ((collageBudget > 0) && ((nIndex == 7) || (nIndex == 8)) && (sourceCount >= 3)) {
                        CollageItem collageItem = new CollageItem();
                        collageItem.sourceIndex = sourceIndex;
                        if (nIndex == 7) {
                            collageItem.collageType = CollageItem.COLLAGE_SEGMENT_1;
                            collageItem.duration = 2000;
                        } else if (nIndex == 8) {
                            collageItem.collageType = CollageItem.COLLAGE_SEGMENT_2;
                            collageItem.duration = 4300;
                        }
                        collageItemList.add(collageItem);
                        // Consumes all three sources that the collage covers.
                        sourceIndex += 3;
                        nIndex++;
                        sourceCount = sourceCount-3;
                        collageBudget--;
                    } else {
                        if (sourceCount > 0) {
                            sourceIndex++;
                            nIndex++;
                            sourceCount = sourceCount - 1;
                            CollageItem collageItem = new CollageItem();
                            collageItem.collageType = CollageItem.COLLAGE_SEGMENT_INVALID;
                            collageItemList.add(collageItem);
                        }
                    }
                    Log.i(TAG, "nIndex: " + nIndex);
                    // nIndex grows by one per segment, so it equals segmentCount until this wrap
                    // at 50.
                    if (nIndex >= 50) {
                        nIndex = nIndex - 50;
                    }
                    segmentCount++;
                    // Caps the output at 50 segments even if sources remain.
                    if (segmentCount >= 50) {
                        break selectionLoop;
                    }
                    break;
                case VIDEO:
                    sourceIndex++;
                    nIndex++;
                    sourceCount = sourceCount-1;
                    CollageItem collageItem = new CollageItem();
                    collageItem.collageType = CollageItem.COLLAGE_SEGMENT_INVALID;
                    collageItemList.add(collageItem);

                    Log.i(TAG, "nIndex: " + nIndex);
                    if (nIndex >= 50) {
                        nIndex = nIndex - 50;
                    }
                    segmentCount++;
                    if (segmentCount >= 50) {
                        break selectionLoop;
                    }
                    break;
            }
        }
        Log.i(TAG, "Source selection: total segments: "+this.mediaList.size());
        for (MediaDescriptorDatabase.Media x:this.mediaList) {
            Log.i(TAG, String.format("::media: %s", x.getFilePath()));
        }

        for (CollageItem item:collageItemList) {
            Log.i(TAG, String.format("::type: %d", item.collageType));
        }
        orderedMediaList.clear();
    }

    public MediaCluster getMediaCluster() {
        return mediaCluster;
    }
}
