/*
 * Rebuilds the photo items of each cluster in the given list in four passes, all inside process().
 * First, multi-media items not tagged SIMILAR or FOOD, and every item with at most one media, are
 * broken up. Their media are pooled by the first cluster of the MediaEvent that holds each one.
 * Pools larger than maxPhotos are thinned and cut into items of exactly maxPhotos, and smaller
 * pools are appended whole. Second, any remaining untagged item above maxPhotos is cut the same
 * way. Third, runs of neighbouring items with at most one media are merged up to maxPhotos, and
 * last, clusters left with no items are removed from the list.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReGroupingConfig {

    private static final String TAG = ReGroupingConfig.class.getName();
    private Context context;
    private MediaEvent mediaEvent;
    /**
     * Edited in place: items inside each cluster are replaced and empty clusters are removed from
     * this very list, so the caller sees the result without a return value.
     */
    private List<MediaCluster> mediaClusterList;

    /**
     * Exact size of every item cut from a pool or from an oversized item, and the size at which
     * the third pass stops merging single items.
     */
    private int maxPhotos;
    /**
     * Upper bound on how many media of a pool survive the even time-based sampling before the
     * quality cut to a multiple of maxPhotos.
     */
    private int maxPhotosChoose;

    public ReGroupingConfig(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList, int maxPhotos, int maxPhotosChoose) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
        this.maxPhotos = maxPhotos;
        this.maxPhotosChoose = maxPhotosChoose;
    }

    /**
     * Empty clusters are checked only at the very end, after every pass has had its chance to
     * remove or merge items.
     */
    public void process() {

        for (MediaCluster mediaCluster : mediaClusterList) {

            // Fresh for each cluster. Pools are keyed by the index of the MediaEvent cluster and
            // are appended back into this same cluster, so media never move between clusters of
            // mediaClusterList.
            List<DirectorItem> directorItemsRemoveList = new ArrayList<>();
            SparseArray<DirectorItem> mapMaxDirectorItem = new SparseArray<>();

            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {

                // Multi-media items are split up unless tagged SIMILAR or FOOD. Tagged ones fail
                // both this branch and the size check below, so they stay untouched.
                if (directorItem.getMediaList().size() > 1) {

                    if (!directorItem.getTagList().contains(DirectorItemTag.SIMILAR) && !directorItem.getTagList().contains(DirectorItemTag.FOOD)) {
                        for (Media media : directorItem.getMediaList()) {

                            // Only the first MediaEvent cluster containing the media counts,
                            // because of the break. A media found in none is not added to any
                            // pool.
                            boolean findFull = false;
                            for (int i = 0; i < mediaEvent.getMediaClusterList().size(); i++) {

                                if (mediaEvent.getMediaClusterList().get(i).getMediaList().contains(media)) {

                                    DirectorItem groupDirectorItem = mapMaxDirectorItem.get(i);

                                    if (groupDirectorItem == null) {
                                        groupDirectorItem = new DirectorItem();
                                        mapMaxDirectorItem.put(i, groupDirectorItem);
                                    }

                                    Log.d(TAG, "process: == >> " + i + " " + groupDirectorItem.getMediaList().size());
                                    groupDirectorItem.getMediaList().add(media);

                                    findFull = true;
                                    break;
                                }

                            }

                            // The item is queued once for each media found, so it may appear
                            // several times, and removeAll copes with the duplicates. One found
                            // media is enough to queue it.
                            if (findFull) {
                                directorItemsRemoveList.add(directorItem);
                            }
                        }

                    }
                }

                // Items with zero or one media are pooled whole, keyed by the cluster that holds
                // their first media, whatever their tags.
                if (directorItem.getMediaList().size() <= 1) {
                    boolean findFull = false;
                    for (int i = 0; i < mediaEvent.getMediaClusterList().size(); i++) {

                        if (mediaEvent.getMediaClusterList().get(i).getMediaList().contains(directorItem.getFirstMedia())) {

                            DirectorItem groupDirectorItem = mapMaxDirectorItem.get(i);

                            if (groupDirectorItem == null) {
                                groupDirectorItem = new DirectorItem();
                                mapMaxDirectorItem.put(i, groupDirectorItem);
                            }

                            Log.d(TAG, "process: == >> " + i + " " + groupDirectorItem.getMediaList().size());
                            groupDirectorItem.getMediaList().addAll(directorItem.getMediaList());

                            findFull = true;
                            break;
                        }

                    }

                    if (findFull) {
                        directorItemsRemoveList.add(directorItem);
                    }

                }

            }

            // Removal waits until the loop ends so the list is not changed while the for-each loop
            // walks it.
            mediaCluster.getDirectorItems().removeAll(directorItemsRemoveList);

            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: printMediaCluster 00.00 " + directorItem.getMediaList().size() + " " + directorItem.getTagList());
            }

            // refill
            for (int i = 0; i < mapMaxDirectorItem.size(); i++) {

                // SparseArray keeps keys sorted, so pools are visited and appended in ascending
                // MediaEvent cluster index. Appending to the cluster's items here is fine because
                // this loop walks the map, not that list.
                int key = mapMaxDirectorItem.keyAt(i);
                // get the object by the key.
                DirectorItem groupDirectorItem = mapMaxDirectorItem.get(key);
                Log.d(TAG, "process: printMediaCluster 00.00.00 " + key + " " + groupDirectorItem.getMediaList().size() + " " + groupDirectorItem.getTagList());

                // A pool with at most maxPhotos media is appended as one item below. Larger pools
                // are reduced and cut into chunks.
                if (groupDirectorItem.getMediaList().size() > maxPhotos) {

                    // Samples maxPhotosChoose media evenly across the capture timeline so the kept
                    // ones spread over the whole span. Media with no date sort as 0, ahead of all
                    // others.
                    if (groupDirectorItem.getMediaList().size() > maxPhotosChoose) {
                        // sort by captured date/time

                        Collections.sort(groupDirectorItem.getMediaList(), new Comparator<Media>() {
                            @Override
                            public int compare(Media o1, Media o2) {
                                Long dateTime1 = o1.getDateTime();
                                Long dateTime2 = o2.getDateTime();

                                return Long.valueOf(dateTime1 != null ? dateTime1 : 0).compareTo(
                                    Long.valueOf(dateTime2 != null ? dateTime2 : 0));
                            }
                        });

                        // choose
                        float incrementor = (float) groupDirectorItem.getMediaList().size() * 1f / (float) maxPhotosChoose;

                        List<Media> mediaList = new ArrayList<>();
                        for (int j = 0; j < maxPhotosChoose; j++) {

                            // Example: 10 media and maxPhotosChoose 4 give an incrementor of 2.5
                            // and indices round(0)=0, round(2.5)=3, round(5)=5, round(7.5)=8. The
                            // largest index, round(size - size/maxPhotosChoose), stays below size
                            // because the step is above 1 here.
                            Media candidate = groupDirectorItem.getMediaList().get(Math.round((float) j * incrementor));

                            if (!mediaList.contains(candidate)) {
                                mediaList.add(candidate);
                            }
                        }

                        groupDirectorItem.getMediaList().clear();
                        groupDirectorItem.getMediaList().addAll(mediaList);

                    }

                    // Highest quality first, so the cut below keeps the best media.
                    Collections.sort(groupDirectorItem.getMediaList(), new Comparator<Media>() {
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

                    // Keeps the largest multiple of maxPhotos: 10 media with maxPhotos 4 keep the
                    // 8 best, and the lower-quality remainder is dropped. If fewer than maxPhotos
                    // remain after sampling, nothing is kept.
                    List<Media> mediaList = new ArrayList<>(groupDirectorItem.getMediaList().subList(0, (groupDirectorItem.getMediaList().size() / maxPhotos) * maxPhotos));
                    Log.d(TAG, "process: " + mediaList.size() + " " + groupDirectorItem.getMediaList().size());
                    groupDirectorItem.getMediaList().clear();
                    groupDirectorItem.getMediaList().addAll(mediaList);

                    // sort by captured date/time

                    Collections.sort(groupDirectorItem.getMediaList(), new Comparator<Media>() {
                        @Override
                        public int compare(Media o1, Media o2) {
                            Long dateTime1 = o1.getDateTime();
                            Long dateTime2 = o2.getDateTime();

                            return Long.valueOf(dateTime1 != null ? dateTime1 : 0).compareTo(
                                Long.valueOf(dateTime2 != null ? dateTime2 : 0));
                        }
                    });

                    // Re-sorted by date so each chunk holds media captured next to each other.
                    // splitSize divides exactly because the list length is now a multiple of
                    // maxPhotos.
                    int splitSize = groupDirectorItem.getMediaList().size() / maxPhotos;
                    for (int j = 0; j < splitSize; j++) {

                        DirectorItem newDirectorItem = new DirectorItem();
                        newDirectorItem.getMediaList().addAll(groupDirectorItem.getMediaList().subList(j * maxPhotos, (j * maxPhotos) + maxPhotos));

                        // New items go to the end of this cluster's list, after every item that
                        // was not pooled.
                        mediaCluster.getDirectorItems().add(newDirectorItem);
                    }

                } else {
                    // The pool item itself, created above as a new DirectorItem, joins the cluster
                    // with all its media.
                    mediaCluster.getDirectorItems().add(groupDirectorItem);
                }

            }

            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: printMediaCluster 00.01 " + directorItem.getMediaList().size() + " " + directorItem.getTagList());
            }

        }
        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: printMediaCluster 00 " + directorItem.getMediaList().size() + " " + directorItem.getTagList());
            }
        }

        // Second pass: items still above maxPhotos that are not tagged SIMILAR or FOOD get the
        // same quality cut and date-ordered split, without time sampling. One example is a
        // multi-media item none of whose media lay in a MediaEvent cluster.
        for (MediaCluster mediaCluster : mediaClusterList) {
            List<DirectorItem> directorItemsRemoveList = new ArrayList<>();
            List<DirectorItem> directorItemsAddList = new ArrayList<>();

            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {

                if (directorItem.getMediaList().size() > maxPhotos && !(directorItem.getTagList().contains(DirectorItemTag.SIMILAR) || directorItem.getTagList().contains(DirectorItemTag.FOOD))) {
                    directorItemsRemoveList.add(directorItem);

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

                    // Same floor to a multiple of maxPhotos as above: 9 media with maxPhotos 4
                    // keep the 8 best.
                    List<Media> mediaList = new ArrayList<>(directorItem.getMediaList().subList(0, (directorItem.getMediaList().size() / maxPhotos) * maxPhotos));
                    directorItem.getMediaList().clear();
                    directorItem.getMediaList().addAll(mediaList);

                    // sort by captured date/time

                    Collections.sort(directorItem.getMediaList(), new Comparator<Media>() {
                        @Override
                        public int compare(Media o1, Media o2) {
                            Long dateTime1 = o1.getDateTime();
                            Long dateTime2 = o2.getDateTime();

                            return Long.valueOf(dateTime1 != null ? dateTime1 : 0).compareTo(
                                Long.valueOf(dateTime2 != null ? dateTime2 : 0));
                        }
                    });

                    int splitSize = directorItem.getMediaList().size() / maxPhotos;
                    for (int j = 0; j < splitSize; j++) {

                        DirectorItem newDirectorItem = new DirectorItem();
                        newDirectorItem.getMediaList().addAll(directorItem.getMediaList().subList(j * maxPhotos, (j * maxPhotos) + maxPhotos));

                        directorItemsAddList.add(newDirectorItem);
                    }

                }
            }

            // Deferred edits: the replaced items leave, and their chunks are appended at the end
            // of the cluster's list.
            mediaCluster.getDirectorItems().removeAll(directorItemsRemoveList);
            mediaCluster.getDirectorItems().addAll(directorItemsAddList);

        }
        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: printMediaCluster 01 " + directorItem.getMediaList().size() + " " + directorItem.getTagList());
            }
        }

        // Third pass: each run of neighbouring items with at most one media is folded into the
        // run's first item until that item reaches maxPhotos, which starts a new run. Example with
        // maxPhotos 4 and item sizes 1,1,1,1,1,3,1: items 2 to 4 join item 1 (size 4), item 5
        // starts a new run, the 3 breaks it, and the last item stands alone, leaving sizes
        // 4,1,3,1.
        for (MediaCluster mediaCluster : mediaClusterList) {

            List<DirectorItem> removeList = new ArrayList<>();
            DirectorItem targetItem = null;

            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {

                // a multi-media item ends the current run of single items
                if (directorItem.getMediaList().size() > 1) {
                    targetItem = null;
                    continue;
                }

                // The grown target is not re-examined by this loop, so its new size matters only
                // through the maxPhotos check below.
                if (targetItem == null) {
                    targetItem = directorItem;
                } else {

                    targetItem.getMediaList().addAll(directorItem.getMediaList());
                    removeList.add(directorItem);

                    if (targetItem.getMediaList().size() >= maxPhotos) {
                        targetItem = null;
                    }
                }
            }

            // Merged-away items leave only after the loop, for the same reason as in the earlier
            // passes.
            mediaCluster.getDirectorItems().removeAll(removeList);

        }

        // A cluster can end with no items, for example when it started empty or when a quality cut
        // kept fewer than maxPhotos media. Such clusters are removed from mediaClusterList.
        List<MediaCluster> removeMediaClusterList = new ArrayList<>();
        for (MediaCluster mediaCluster : mediaClusterList) {
            if (mediaCluster.getDirectorItems().isEmpty()) {
                removeMediaClusterList.add(mediaCluster);
            }
        }

        mediaClusterList.removeAll(removeMediaClusterList);

    }

}
