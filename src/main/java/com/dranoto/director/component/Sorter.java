/*
 * Puts the given clusters in capture order at three levels, then drops thin items. Media within
 * each item are sorted by date, items within a cluster by their first media's date, and the
 * clusters by their own date, with null dates counting as 0 and sorting first. The first item of
 * the first cluster and the last item of the last cluster are known only after that ordering.
 * These two are kept unless empty, while every other item needs at least two media to stay.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.mddb.MediaDescriptorDatabase.Media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Sorter {

    private static final String TAG = Sorter.class.getName();
    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;

    public Sorter(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
    }

    public void process() {

        for (MediaCluster mediaCluster : mediaClusterList) {
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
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

            }
        }

        // Relies on the media sort above, since an item's first media is now its earliest.
        for (MediaCluster mediaCluster : mediaClusterList) {
            Collections.sort(mediaCluster.getDirectorItems(), new Comparator<DirectorItem>() {
                @Override
                public int compare(DirectorItem o1, DirectorItem o2) {
                    Long dateTime1 = o1.getFirstMedia().getDateTime();
                    Long dateTime2 = o2.getFirstMedia().getDateTime();

                    return Long.valueOf(dateTime1 != null ? dateTime1 : 0).compareTo(
                        Long.valueOf(dateTime2 != null ? dateTime2 : 0));
                }
            });
        }

        // Must come before the pruning loop, which picks its two boundary items by position in
        // this sorted list.
        Collections.sort(mediaClusterList, new Comparator<MediaCluster>() {
            @Override
            public int compare(MediaCluster o1, MediaCluster o2) {
                Long dateTime1 = o1.getDateTime();
                Long dateTime2 = o2.getDateTime();

                return Long.valueOf(dateTime1 != null ? dateTime1 : 0).compareTo(
                    Long.valueOf(dateTime2 != null ? dateTime2 : 0));
            }
        });

        for (int i = 0; i < mediaClusterList.size(); i++) {

            List<DirectorItem> emptyDirectorItemList = new ArrayList<>();

            for (int j = 0; j < mediaClusterList.get(i).getDirectorItems().size(); j++) {

                DirectorItem directorItem = mediaClusterList.get(i).getDirectorItems().get(j);

                // Example with clusters of item sizes [1,1,2] and [1,3,1]: the first item of the
                // first cluster and the last of the last stay with one media each, and the other
                // single-media items go, leaving [1,2] and [3,1].
                if ((i == 0 && j == 0) || (i == mediaClusterList.size() - 1 && j == mediaClusterList.get(i).getDirectorItems().size() - 1)) {
                    Log.d(TAG, "process: ++ " + i + " " + j + " " + directorItem.getMediaList().size());

                    if (directorItem.getMediaList().size() < 1) {
                        emptyDirectorItemList.add(directorItem);
                    }
                } else {
                    Log.d(TAG, "process: +++ " + i + " " + j + " " + directorItem.getMediaList().size());

                    if (directorItem.getMediaList().size() <= 1) {
                        emptyDirectorItemList.add(directorItem);
                    }
                }
            }


            // Removed after the scan so the indices j and the size used for the boundary test stay
            // fixed while scanning. A cluster can be left with no items here and stays in the
            // list.
            mediaClusterList.get(i).getDirectorItems().removeAll(emptyDirectorItemList);
        }

    }

}
