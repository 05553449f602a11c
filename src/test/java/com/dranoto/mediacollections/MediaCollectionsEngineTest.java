/*
 * Builds synthetic photo lists and runs MediaCollectionsEngine over them, collecting each
 * collection reported through onFoundNewCollection. find sets up the engine in a fixed order
 * before calling findCollections: items, then a home location and a distance threshold both
 * computed from the same items, then default CollectionEngine parameters. The results come only
 * from onFoundNewCollection; onComplete is left empty.
 */
package com.dranoto.mediacollections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaCollection;
import com.dranoto.mediacollections.data.MediaItem;
import com.dranoto.v3.collection.CollectionEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Basic collections, found as the v3 collection engine finds them: photos are split by time and
 * then by place, and only groups of at least 30 photos become collections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class MediaCollectionsEngineTest {
    /**
     * Millisecond constants; the L suffix keeps HOUR, and DAY built from it, in long arithmetic.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;
    private static final long START = 1_600_000_000_000L;

    @Test
    public void tripsFarApartInTimeAndPlaceBecomeSeparateCollections() {
        List<MediaItem> items = new ArrayList<>();
        // Two 40-photo trips a month apart on different continents, then 5 photos at the second
        // place a month later, too few to become a third collection.
        addPhotos(items, "paris", START, 40, 48.8566, 2.3522);
        addPhotos(items, "tokyo", START + 30 * DAY, 40, 35.6762, 139.6503);
        addPhotos(items, "few", START + 60 * DAY, 5, 35.6762, 139.6503);

        List<MediaCollection> found = find(items);

        assertEquals(2, found.size());
        for (MediaCollection collection : found) {
            Set<String> places = new HashSet<>();
            int count = 0;
            for (MediaCluster cluster : collection.getMediaClusterList()) {
                for (String path : cluster.getMediaFilePathsList()) {
                    // The path prefix before the first slash is the place name given to addPhotos,
                    // so a single distinct prefix means the collection mixes no trips.
                    places.add(path.substring(0, path.indexOf('/')));
                    count++;
                }
            }
            assertEquals(1, places.size());
            assertEquals(40, count);
            // 40 photos 20 minutes apart span 39 * 20 = 780 minutes, 13 hours, well under the
            // 2-day bound.
            assertTrue(collection.getCollectionEndTimeMs() - collection.getCollectionStartTimeMs() < 2 * DAY);
        }
    }

    private static List<MediaCollection> find(List<MediaItem> items) {
        MediaCollectionsEngine engine = new MediaCollectionsEngine();
        engine.setMediaItemList(items);
        // Home and threshold are derived from the same list the engine scans, so they reflect
        // these synthetic places.
        engine.setAssumedHomeLocation(MediaCollectionsUtilities.calculateAssumedHomeLocationFromMediaItemList(items));
        engine.setThresholdDistance(MediaCollectionsUtilities.getLocationClusteringThresholdDistanceFromMediaItemList(items));
        engine.setCollectionEngineParameters(new CollectionEngine.CollectionEngineParameters());
        final List<MediaCollection> found = new ArrayList<>();
        engine.findCollections("collection_type_basic", new MediaCollectionsCallback() {
            @Override
            public void onFoundNewCollection(MediaCollection collection) {
                found.add(collection);
            }

            @Override
            public void onComplete(List<MediaCollection> collections) {
            }
        });
        return found;
    }

    /**
     * One photo every 20 minutes around a place.
     */
    private static void addPhotos(List<MediaItem> items, String place, long start, int count, double lat, double lon) {
        // Latitude varies by up to 0.004 (i % 5) and longitude by up to 0.002 (i % 3). Photos of
        // one place therefore differ slightly but stay within a few hundred metres.
        for (int i = 0; i < count; i++) {
            MediaItem item = new MediaItem();
            item.setFilePath(place + "/" + i + ".jpg");
            // The 1000L makes the product long; for example, i = 39 gives 46,800,000 ms after
            // start.
            item.setTimestamp(start + i * 20 * 60 * 1000L);
            item.setLatitude(lat + (i % 5) * 0.001);
            item.setLongitude(lon + (i % 3) * 0.001);
            items.add(item);
        }
    }
}
