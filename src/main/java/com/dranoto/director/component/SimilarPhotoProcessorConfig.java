/*
 * Trims items tagged SIMILAR in the given clusters, changing their media lists in place. An item
 * also tagged FOOD is reduced to its best-quality media. Otherwise an item with at least maxPhotos
 * media is kept whole. A smaller item is cut to its best media when choosePhotos is at most 1.
 * When it holds more than choosePhotos media, it is cut to its earliest, latest and possibly
 * second-earliest capture. Items without the SIMILAR tag are never touched.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.director.item.DirectorItemTag;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SimilarPhotoProcessorConfig {
    private static final String TAG = SimilarPhotoProcessorConfig.class.getName();

    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;

    /**
     * Items with this many media or more are left whole, unless also tagged FOOD.
     */
    private int maxPhotos;
    /**
     * Desired count of media kept per small similar item. At most three survive, because the
     * date-based pick below adds no more than three.
     */
    private int choosePhotos;

    public SimilarPhotoProcessorConfig(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList, int maxPhotos, int choosePhotos) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
        this.maxPhotos = maxPhotos;
        this.choosePhotos = choosePhotos;
    }

    public void process() {
        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {

                if (!directorItem.getTagList().contains(DirectorItemTag.SIMILAR)) {
                    continue;
                }

                // FOOD overrides every size rule: such an item keeps only its top-quality media,
                // even when it has maxPhotos or more.
                if (directorItem.getTagList().contains(DirectorItemTag.FOOD)) {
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

                    Media media = directorItem.getFirstMedia();

                    directorItem.getMediaList().clear();
                    directorItem.getMediaList().add(media);

                    continue;
                }

                if (directorItem.getMediaList().size() >= maxPhotos) {
                    continue;
                }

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

                // choosePhotos of 0 and of 1 both keep the single best media.
                if (choosePhotos <= 1) {
                    Media media = directorItem.getFirstMedia();
                    directorItem.getMediaList().clear();
                    directorItem.getMediaList().add(media);

                    continue;
                }

                // When the size is at most choosePhotos the item stays whole, left in descending
                // quality order from the sort above.
                if (directorItem.getMediaList().size() > choosePhotos) {
                    Collections.sort(directorItem.getMediaList(), new Comparator<Media>() {
                        @Override
                        public int compare(Media o1, Media o2) {
                            Long dateTime1 = o1.getDateTime();
                            Long dateTime2 = o2.getDateTime();

                            return Long.valueOf(dateTime1 != null ? dateTime1 : 0).compareTo(
                                Long.valueOf(dateTime2 != null ? dateTime2 : 0));
                        }
                    });

                    // Example with choosePhotos 3 and five media dated t1 to t5: the list becomes
                    // t1, t5, t2, in that order rather than by date. With choosePhotos 2 only t1
                    // and t5 remain. Null dates sort as 0, so undated media count as earliest.
                    List<Media> mediaList = new ArrayList<>();
                    mediaList.add(directorItem.getFirstMedia());
                    mediaList.add(directorItem.getMediaList().get(directorItem.getMediaList().size() - 1));

                    // The second-earliest media is added only when choosePhotos exceeds the two
                    // already picked.
                    if (choosePhotos > mediaList.size() && directorItem.getMediaList().size() > 1) {
                        mediaList.add(directorItem.getMediaList().get(1));
                    }

                    directorItem.getMediaList().clear();
                    directorItem.getMediaList().addAll(mediaList);
                }

            }

        }

        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                Log.d(TAG, "process: printMediaCluster " + directorItem.getMediaList().size() + " " + directorItem.getTagList());
            }
        }
    }
}
