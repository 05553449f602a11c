/*
 * Copies each MVMediaItem into a MediaItem and clusters the copies with
 * MediaClusteringEngine.clusterMediaByTime. It then maps every clustered copy back to the
 * MVMediaItem it came from, keeping the engine's cluster order.
 */
package com.dranoto.ee.cm;

import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Clusters MVMediaItems by time with MediaClusteringEngine's rules, without its cluster store.
 */
public class MVMediaClusteringEngine {

    public ArrayList<ArrayList<MVMediaItem>> clusterMediaItems(ArrayList<MVMediaItem> mvMediaItems) {
        // An IdentityHashMap ties each copy to its own source object, whatever MediaItem's equals
        // says, so items with equal fields stay apart.
        Map<MediaItem, MVMediaItem> items = new IdentityHashMap<>();
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        for (MVMediaItem mvMediaItem : mvMediaItems) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.setFilePath(mvMediaItem.getFilePath());
            // The casts drop any fraction, so a timestamp of 1500.9 ms becomes 1500.
            mediaItem.setTimestamp((long) mvMediaItem.getTimestamp());
            mediaItem.setDuration((long) mvMediaItem.getDuration());
            mediaItem.setLatitude(mvMediaItem.getLatitude());
            mediaItem.setLongitude(mvMediaItem.getLongitude());
            items.put(mediaItem, mvMediaItem);
            mediaItems.add(mediaItem);
        }
        ArrayList<ArrayList<MVMediaItem>> clusters = new ArrayList<>();
        for (ArrayList<MediaItem> cluster : new MediaClusteringEngine(null).clusterMediaByTime(mediaItems)) {
            ArrayList<MVMediaItem> mvCluster = new ArrayList<>();
            for (MediaItem mediaItem : cluster) {
                mvCluster.add(items.get(mediaItem));
            }
            clusters.add(mvCluster);
        }
        return clusters;
    }
}
