/*
 * Regroups each media cluster's DirectorItems into pages in three passes, each walking the item
 * list in order and removing merged items only after its walk so indices stay valid. The first
 * pass merges runs of adjacent single non-panorama images from the run's first location group, up
 * to maxPhotos per item. The second moves each lone single image left after that into the item
 * before it, or pulls the item after it in, when the result stays within maxPhotos. The third
 * joins adjacent all-portrait items of at most maxPhotos into pages of up to maxPortraitPhotos.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

// 根据相邻关系,把合适的纳入同一个page
public class ReCollectPages {

    private static final String TAG = ReCollectPages.class.getName();

    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;

    /**
     * Photo cap per item for the first two passes.
     */
    private int maxPhotos = 3;
    /**
     * Photo cap when the third pass joins all-portrait items.
     */
    private int maxPortraitPhotos = 6;

    public ReCollectPages(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
    }

    public void process() {
        // 同一个group 与单张非全景相片 归纳成一个direction item, 即同一个Page
        for (MediaCluster mediaCluster : mediaClusterList) {
            List<DirectorItem> removedDirectorItem = new ArrayList<>();

            int i = 0;
            DirectorItem lastDirectorItem = null;
            MediaDescriptorDatabase.Media.MediaGroup lastLocationGroup = null;
            while (!mediaCluster.getDirectorItems().isEmpty()) {
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                MediaDescriptorDatabase.Media media = directorItem.getFirstMedia();

                Log.d(TAG, "process: 00 " + directorItem.getMediaList().size());
                Log.d(TAG, "process: 01 directorItemAddToMe = " + (lastDirectorItem == null ? 0 : lastDirectorItem.getMediaList().size()));

                if (directorItem.getMediaList().size() > 1
                        || media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE
                        || directorItem.isPanorama()) {
                    lastDirectorItem = null;
                } else {
                    Log.d(TAG, "process: 02 ");
                    if (lastDirectorItem == null) {
                        lastDirectorItem = directorItem;
                        lastLocationGroup = null;

                        // Only the first location group holding the image is used for the run; if
                        // none holds it the group stays null and the next single image starts
                        // over.
                        for (MediaDescriptorDatabase.Media.MediaGroup locationGroup
                                : mediaEvent.getLocationGroupList()) {
                            if (!locationGroup.getMediaList().contains(media)) {
                                continue;
                            } else {
                                lastLocationGroup = locationGroup;
                                break;
                            }
                        }

                    } else {
                        // continue skips ++i, so this same image is examined again as the start of
                        // a new run.
                        if (lastLocationGroup == null) {
                            // 重新以当前项为起点处理
                            lastDirectorItem = null;
                            continue;
                        } else if (!lastLocationGroup.getMediaList().contains(media)) {
                            lastDirectorItem = null;
                            continue;
                        } else {
                            removedDirectorItem.add(directorItem);
                            lastDirectorItem.getMediaList().add(directorItem.getFirstMedia());

                            // Reaching maxPhotos closes the run: with four adjacent singles in one
                            // location group, the first three end up in one item and the fourth
                            // starts another.
                            if (lastDirectorItem.getMediaList().size() >= maxPhotos) {
                                lastDirectorItem = null;
                            }

                        }
                    }
                }

                ++i;
                if (i >= mediaCluster.getDirectorItems().size()) {
                    break;
                }
            }

            // Removal waits until after the walk so the indices used above stay in step with the
            // list.
            mediaCluster.getDirectorItems().removeAll(removedDirectorItem);
        }

        // 单页不合适有两张相片和单张相片共存的情况,调配一下
        for (MediaCluster mediaCluster : mediaClusterList) {
            List<DirectorItem> removedDirectorItem = new ArrayList<>();

            int i = 0;
            while (!mediaCluster.getDirectorItems().isEmpty()) {
                // Items already merged away in this pass are skipped below and, through canJoin,
                // never used as neighbours.
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                MediaDescriptorDatabase.Media media = directorItem.getFirstMedia();

                // 动态调配相片数, 每个page内已经能确保相片总数不大于maxPhotos
                if (removedDirectorItem.contains(directorItem)
                        || directorItem.getMediaList().size() > 1
                        || media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE
                        || directorItem.isPanorama()) {
                    // nothing to do
                } else {
                    // A lone image first goes into the previous item, else pulls in the next: [A
                    // with 2, B with 1] gives A 3 photos and drops B, while [B with 1, C with 2]
                    // with nothing usable before B gives B 3 photos and drops C.
                    int before = i - 1;
                    int after = i + 1;
                    if (before >= 0
                            && canJoin(mediaCluster.getDirectorItems().get(before), removedDirectorItem)
                            && mediaCluster.getDirectorItems().get(before).getMediaList().size() < maxPhotos) {
                        mediaCluster.getDirectorItems().get(before).getMediaList().add(directorItem.getFirstMedia());
                        removedDirectorItem.add(directorItem);
                    } else if (after < mediaCluster.getDirectorItems().size()
                            && canJoin(mediaCluster.getDirectorItems().get(after), removedDirectorItem)
                            && mediaCluster.getDirectorItems().get(after).getMediaList().size() < maxPhotos) {
                        // The next item's photos are copied into this one and the next item is
                        // dropped, so the merged page keeps this item's position.
                        directorItem.getMediaList().addAll(mediaCluster.getDirectorItems().get(after).getMediaList());
                        removedDirectorItem.add(mediaCluster.getDirectorItems().get(after));
                    }
                }

                ++i;
                if (i >= mediaCluster.getDirectorItems().size()) {
                    break;
                }
            }

            mediaCluster.getDirectorItems().removeAll(removedDirectorItem);
        }

        // 多图相片: 全部都是portrait
        for (MediaCluster mediaCluster : mediaClusterList) {
            List<DirectorItem> removedDirectorItem = new ArrayList<>();

            int i = 0;
            DirectorItem lastDirectorItem = null;
            while (!mediaCluster.getDirectorItems().isEmpty()) {
                DirectorItem directorItem = mediaCluster.getDirectorItems().get(i);
                MediaDescriptorDatabase.Media media = directorItem.getFirstMedia();

                // Only image items of at most maxPhotos photos, all portrait and not panoramic,
                // take part; any other item closes the open run.
                if (directorItem.getMediaList().size() > maxPhotos
                        || !directorItem.allPortrait()
                        || media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE
                        || directorItem.isPanorama()) {
                    lastDirectorItem = null;
                } else {
                    if (lastDirectorItem == null) {
                        lastDirectorItem = directorItem;
                    } else if (lastDirectorItem.getMediaList().size() + directorItem.getMediaList().size()
                            > maxPortraitPhotos) {
                        // Joining would pass maxPortraitPhotos, so this item opens a new run: with
                        // 2, 3 and 2 portrait photos, the first two make 5 and the third starts
                        // over since 7 > 6.
                        lastDirectorItem = directorItem;
                    } else {
                        removedDirectorItem.add(directorItem);
                        // Every photo of each joined item is added to the open item.
                        lastDirectorItem.getMediaList().addAll(directorItem.getMediaList());

                        // Reaching exactly maxPortraitPhotos closes the run, e.g. 3 + 3.
                        if (lastDirectorItem.getMediaList().size() >= maxPortraitPhotos) {
                            lastDirectorItem = null;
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

    /**
     * Checks type, panorama and whether the item is already merged away; the photo count is left
     * to the caller.
     */
    private boolean canJoin(DirectorItem item, List<DirectorItem> removedDirectorItem) {
        return item.getFirstMedia().getMediaType() == MediaDescriptorDatabase.MediaType.IMAGE
                && !item.isPanorama()
                && !removedDirectorItem.contains(item);
    }
}
