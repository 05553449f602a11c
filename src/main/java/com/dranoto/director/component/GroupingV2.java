/*
 * Builds one new MediaCluster per location group of the event and fills it with DirectorItems.
 * Media of the location group that belong to a similarity group are gathered per similarity group
 * and tagged SIMILAR, the rest are gathered per media cluster of the event with HIGH_CD for dense
 * clusters, and media found in neither get an untagged item of their own. Gathered items also get
 * a content tag from per-media counts and, with ten or more media, a tag from their time span. The
 * new clusters reach the caller only by being appended to the target list at the end of process.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 在Location群组中，把Media区分为相似的和同一mediaCluster的DirectorItem，并标记(FOOD FACE_SINGLE FACE_MULTI)等
 * */
public class GroupingV2 {
    private static final String TAG = GroupingV2.class.getName();

    private Context context;

    private MediaEvent mediaEvent;
    private List<MediaCluster> sourceMediaClusterList;
    /**
     * Receives the new clusters at the end of process; it is appended to, not replaced.
     */
    private List<MediaCluster> targetMediaClusterList;


    public GroupingV2(Context context, MediaEvent mediaEvent, List<MediaCluster> sourceMediaClusterList, List<MediaCluster> targetMediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.sourceMediaClusterList = sourceMediaClusterList;
        this.targetMediaClusterList = targetMediaClusterList;
    }

    public void process() {
        // One new cluster per location group, in the order of getLocationGroupList.
        List<MediaCluster> mediaClusterList = new ArrayList<>();

        // 基于Location开始作分组
        for (MediaDescriptorDatabase.Media.MediaGroup currentLocationGroup : mediaEvent.getLocationGroupList()) {
            MediaCluster newMediaCluster = new MediaCluster();
            // The cluster is added before it is filled, so even a location group with no media
            // yields an empty cluster.
            mediaClusterList.add(newMediaCluster);

            // Keyed by the similarity group's index in the event list, so media of one similarity
            // group share one item here; a new array per location group means a similarity group
            // spread over two locations gives one item in each.
            SparseArray<DirectorItem> directorItemSparseArray = new SparseArray<>();
            List<MediaDescriptorDatabase.Media> leftMediaList = new ArrayList<>();

            for (MediaDescriptorDatabase.Media media : currentLocationGroup.getMediaList()) {
                boolean addedToGroup = false;
                // Only the first similarity group containing the media is used, so a media never
                // lands in two items.
                for (int i = 0; i < mediaEvent.getSimilarityGroupList().size(); ++i) {
                    if (mediaEvent.getSimilarityGroupList().get(i).getMediaList().contains(media)) {
                        DirectorItem directorItem = directorItemSparseArray.get(i);
                        if (directorItem == null) {
                            directorItem = new DirectorItem();
                            directorItemSparseArray.put(i, directorItem);
                        }
                        directorItem.getMediaList().add(media);
                        addedToGroup = true;
                        break;
                    }
                }

                if (!addedToGroup) {
                    // Media in no similarity group wait for the media-cluster pass below.
                    leftMediaList.add(media);
                }
            }

            // 先处理相似的
            for (int i = 0; i < directorItemSparseArray.size(); ++i) {
                // SparseArray keys are visited in ascending order, so similar items enter the
                // cluster sorted by similarity group index and before any item made later for this
                // location.
                DirectorItem directorItem = directorItemSparseArray.get(directorItemSparseArray.keyAt(i));
                newMediaCluster.getDirectorItems().add(directorItem);
                directorItem.getTagList().add(DirectorItemTag.SIMILAR);

                // The three counters are independent, so one media can raise more than one of
                // them.
                int faceCount = 0;
                int multiFaceCount = 0;

                int foodCount = 0;
                // -1 marks the range as unset; the first media sets both ends and later ones widen
                // them to the earliest and latest dateTime.
                long startDateTime = -1;
                long endDateTime = -1;
                for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {
                    if (media.isSingleFace()) {
                        ++faceCount;
                    }

                    if (media.isMultiFace()) {
                        ++multiFaceCount;
                    }

                    if (media.isFood()) {
                        ++foodCount;
                    }

                    if (startDateTime < 0 || endDateTime < 0) {
                        startDateTime = media.getDateTime();
                        endDateTime = startDateTime;
                    } else {
                        if (media.getDateTime() < startDateTime) {
                            startDateTime = media.getDateTime();
                        }

                        if (media.getDateTime() > endDateTime) {
                            endDateTime = media.getDateTime();
                        }
                    }

                }
                // Food wins only when it outnumbers all face media together: 3 food, 1 single and
                // 1 multi gives 3 > 2, so FOOD. Otherwise any face media picks a face tag, a tie
                // such as 2 and 2 going to FACE_MULTI, and an item without food or faces gets no
                // content tag.
                if (foodCount > 0 && foodCount > (faceCount + multiFaceCount)) {
                    directorItem.getTagList().add(DirectorItemTag.FOOD);
                } else if (faceCount > 0 || multiFaceCount > 0) {
                    if (faceCount > multiFaceCount) {
                        directorItem.getTagList().add(DirectorItemTag.FACE_SINGLE);
                    } else {
                        directorItem.getTagList().add(DirectorItemTag.FACE_MULTI);
                    }
                }

                // 10张以上才按时间跨度标记为连拍或密集
                if (directorItem.getMediaList().size() >= 10) {
                    // The span is latest minus earliest dateTime: up to 2000 gives BURST_SHOT,
                    // above that up to 10000 gives ULTRA_DENSE, and a wider span adds nothing; 12
                    // media spanning 1500 get BURST_SHOT.
                    long durationInSec = endDateTime - startDateTime;
                    if (durationInSec <= 2000) {
                        directorItem.getTagList().add(DirectorItemTag.BURST_SHOT);
                    } else if (durationInSec <= 10000) {
                        directorItem.getTagList().add(DirectorItemTag.ULTRA_DENSE);
                    }
                }

            }

            // Keyed by the index of the event's media cluster, again fresh for each location
            // group.
            SparseArray<DirectorItem> directorItemSparseArray2 = new SparseArray<>();
            for (MediaDescriptorDatabase.Media media : leftMediaList) {
                boolean addedToGroup = false;
                for (int i = 0; i < mediaEvent.getMediaClusterList().size(); ++i) {
                    MediaCluster mediaCluster = mediaEvent.getMediaClusterList().get(i);
                    // As with similarity groups, the first containing cluster wins.
                    if (mediaCluster.getMediaList().contains(media)) {
                        addedToGroup = true;
                        DirectorItem directorItem = directorItemSparseArray2.get(i);
                        if (directorItem == null) {
                            directorItem = new DirectorItem();
                            // Density is checked only when the item is created, so HIGH_CD is
                            // added at most once and depends on the cluster, not on how many media
                            // join.
                            if (mediaCluster.getDensity() > 1.5) {
                                directorItem.getTagList().add(DirectorItemTag.HIGH_CD);
                            }
                            directorItemSparseArray2.put(i, directorItem);
                        }
                        directorItem.getMediaList().add(media);
                        break;
                    }
                }

                // 如果不发现属于那一个群组，则另外加一组
                if (!addedToGroup) {
                    // Such items are added at once with no tags and skip the tagging below; since
                    // this happens inside this loop they sit before every cluster-based item of
                    // the location.
                    DirectorItem directorItem = new DirectorItem();
                    directorItem.getMediaList().add(media);
                    newMediaCluster.getDirectorItems().add(directorItem);
                }
            }

            // 之后处理同一mediaCluster的
            for (int i = 0; i < directorItemSparseArray2.size(); ++i) {
                DirectorItem directorItem = directorItemSparseArray2.get(directorItemSparseArray2.keyAt(i));
                if (directorItem == null || directorItem.getMediaList() == null || directorItem.getMediaList().isEmpty()) {
                    continue;
                }

                newMediaCluster.getDirectorItems().add(directorItem);

                // Cluster-based items get no SIMILAR tag but the same food, face and time-span
                // rules as above.
                int faceCount = 0;
                int multiFaceCount = 0;

                int foodCount = 0;
                long startDateTime = -1;
                long endDateTime = -1;
                for (MediaDescriptorDatabase.Media media : directorItem.getMediaList()) {
                    if (media.isSingleFace()) {
                        ++faceCount;
                    }

                    if (media.isMultiFace()) {
                        ++multiFaceCount;
                    }

                    if (media.isFood()) {
                        ++foodCount;
                    }

                    if (startDateTime < 0 || endDateTime < 0) {
                        endDateTime = media.getDateTime();
                        startDateTime = endDateTime;
                    } else {
                        if (media.getDateTime() < startDateTime) {
                            startDateTime = media.getDateTime();
                        }

                        if (media.getDateTime() > endDateTime) {
                            endDateTime = media.getDateTime();
                        }
                    }

                }
                if (foodCount > 0 && foodCount > (faceCount + multiFaceCount)) {
                    directorItem.getTagList().add(DirectorItemTag.FOOD);
                } else if (faceCount > 0 || multiFaceCount > 0) {
                    if (faceCount > multiFaceCount) {
                        directorItem.getTagList().add(DirectorItemTag.FACE_SINGLE);
                    } else {
                        directorItem.getTagList().add(DirectorItemTag.FACE_MULTI);
                    }
                }

                // 10张以上才按时间跨度标记为连拍或密集
                if (directorItem.getMediaList().size() >= 10) {
                    long durationInSec = endDateTime - startDateTime;
                    if (durationInSec <= 2000) {
                        directorItem.getTagList().add(DirectorItemTag.BURST_SHOT);
                    } else if (durationInSec <= 10000) {
                        directorItem.getTagList().add(DirectorItemTag.ULTRA_DENSE);
                    }
                }
            }
        }

        // Logs the size and tags of every item made and gathers those with no media.
        List<DirectorItem> tobeRemovedDirectorItem = new ArrayList<>();
        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: " + directorItem.getMediaList().size() + " " + directorItem.getTagList());
                if (directorItem.getMediaList().isEmpty()) {
                    tobeRemovedDirectorItem.add(directorItem);
                }
            }
        }
        mediaClusterList.remove(tobeRemovedDirectorItem);

        // The new clusters go after whatever the target list already holds.
        targetMediaClusterList.addAll(mediaClusterList);
    }
}
