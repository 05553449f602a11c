/*
 * Runs MediaClusteringEngine on bursts of photos and reads the stored clusters back through
 * MediaClusteringDataSource. MediaEventsEngineV1 is then run with only the context, after the
 * clusters are stored, and the test checks the events it reports. Because clustering stores its
 * results, a later call on the same or nearby photos meets the clusters stored by an earlier one.
 * A last test saves and deletes events directly through MediaEventsDataSource.
 */
package com.dranoto.mediaevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.MediaClusteringEngine;
import com.dranoto.mediaclustering.MediaItem;
import com.dranoto.mediaclustering.db.MediaClusteringDataSource;
import com.dranoto.mediaevents.db.MediaEventsDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Photos grouped into clusters by the time they were taken, and clusters into events by place. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaEventsTest {
    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;
    /**
     * START is 60 days before now, so every generated timestamp, at most about 29 days after
     * START, lies in the past.
     */
    private static final long START = System.currentTimeMillis() - 60 * DAY;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * count photos one minute apart at a single position, with paths from the name plus index,
     * e.g. a0.jpg to a7.jpg.
     */
    private static ArrayList<MediaItem> burst(String name, long start, int count, double lat, double lng) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MediaItem item = new MediaItem();
            item.setFilePath("/sdcard/DCIM/" + name + i + ".jpg");
            item.setTimestamp(start + i * MINUTE);
            item.setLatitude(lat);
            item.setLongitude(lng);
            items.add(item);
        }
        return items;
    }

    @Test
    public void burstsFarApartInTimeAreSeparateClustersAndAreClusteredOnce() {
        ArrayList<MediaItem> items = burst("a", START, 8, 48.85, 2.35);
        // The second burst is 3 days later at the same place, so only time separates the two.
        items.addAll(burst("b", START + 3 * DAY, 8, 48.85, 2.35));
        MediaClusteringEngine engine = new MediaClusteringEngine(context);

        // Copies are passed, so items itself is never handed to the engine and can be reused for
        // the second call.
        ArrayList<ArrayList<MediaItem>> clusters = engine.clusterMediaItems(new ArrayList<>(items));
        assertEquals(2, clusters.size());
        // The first cluster must begin with the earliest photo of the first burst.
        assertEquals("/sdcard/DCIM/a0.jpg", clusters.get(0).get(0).getFilePath());
        assertEquals(8, clusters.get(1).size());

        // paths already in a stored cluster are dropped, leaving too few to cluster
        assertNull(engine.clusterMediaItems(new ArrayList<>(items)));
    }

    @Test
    public void photosAfterAStoredClusterOfShortVideosAreClustered() {
        ArrayList<MediaItem> videos = burst("v", START, 3, 48.85, 2.35);
        for (MediaItem video : videos) {
            // Each of the three items gets a duration of 500 before clustering, so the first
            // stored cluster holds items with a duration.
            video.setDuration(500);
        }
        MediaClusteringEngine engine = new MediaClusteringEngine(context);
        engine.clusterMediaItems(videos);

        // Three photos 3 days later form one new cluster after the stored one, giving two stored
        // clusters in all.
        ArrayList<ArrayList<MediaItem>> clusters = engine.clusterMediaItems(burst("p", START + 3 * DAY, 3, 48.85, 2.35));
        assertEquals(1, clusters.size());
        assertEquals(2, storedClusters().size());
    }

    @Test
    public void photosJustBeforeTheEarliestStoredClusterExtendItsStart() {
        // 54 seconds, just under the one-minute spacing of the stored photos.
        final long gap = 54_000L;
        ArrayList<MediaItem> stored = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            stored.add(photo("s" + i, START + i * 60_000L));
        }
        MediaClusteringEngine engine = new MediaClusteringEngine(context);
        engine.clusterMediaItems(stored);

        ArrayList<MediaItem> earlier = new ArrayList<>();
        // i runs from 3 down to 1, giving START - 162 s, - 108 s and - 54 s, oldest first; the
        // last is 54 s before the stored cluster's first photo.
        for (int i = 3; i > 0; i--) {
            earlier.add(photo("e" + i, START - i * gap));
        }
        engine.clusterMediaItems(earlier);

        // The stored cluster grows instead of a second one appearing. Its start moves to START -
        // 162 s, its end stays at START + 540 s, and it holds 10 + 3 = 13 paths.
        List<MediaCluster> clusters = storedClusters();
        assertEquals(1, clusters.size());
        assertEquals(START - 3 * gap, clusters.get(0).getStartTimestampMs());
        assertEquals(START + 9 * 60_000L, clusters.get(0).getEndTimestampMs());
        assertEquals(13, clusters.get(0).getMediaFilePathsList().size());
    }

    private static MediaItem photo(String name, long timestamp) {
        MediaItem item = new MediaItem();
        item.setFilePath("/sdcard/DCIM/" + name + ".jpg");
        item.setTimestamp(timestamp);
        item.setLatitude(48.85);
        item.setLongitude(2.35);
        return item;
    }

    /**
     * Opens its own data source for a single read and closes it again.
     */
    private List<MediaCluster> storedClusters() {
        MediaClusteringDataSource dataSource = new MediaClusteringDataSource(context);
        dataSource.open();
        List<MediaCluster> clusters = dataSource.loadClusterList();
        dataSource.close();
        return clusters;
    }

    @Test
    public void aTripFarFromHomeBecomesAnEventOfItsOwn() {
        ArrayList<MediaItem> items = new ArrayList<>();
        // Eight home days, each with a 12-photo burst, moved 0.001 in latitude per day. Then a
        // 40-photo trip far away on day 20, then four more home days, 25 to 28.
        for (int day = 0; day < 8; day++) {
            items.addAll(burst("home" + day + "_", START + day * DAY, 12, 48.85 + day * 0.001, 2.35));
        }
        items.addAll(burst("trip", START + 20 * DAY, 40, 35.68, 139.69));
        for (int day = 25; day < 29; day++) {
            items.addAll(burst("home" + day + "_", START + day * DAY, 12, 48.85 + day * 0.001, 2.35));
        }
        // Only the stored clusters matter here; the list this call returns is not used.
        new MediaClusteringEngine(context).clusterMediaItems(items);

        final List<MediaEvent> found = new ArrayList<>();
        MediaEventsEngineV1 engine = new MediaEventsEngineV1(context);
        engine.findEventsWithCallback(new MediaEventsCallback() {
            @Override
            public void onComplete(List<MediaEvent> mediaEventsList) {
            }

            @Override
            public void onError(String msg) {
            }

            @Override
            public void onFoundNewEvent(MediaEvent event) {
                found.add(event);
            }
        });
        // The events are already collected in found by the callback, and the assertions read only
        // that list.
        engine.close();
        // the trip itself and the days after it; the days at home before it are a day apart
        // each, too far apart near home to join into one event
        assertEquals(2, found.size());
        MediaEvent trip = found.get(0);
        assertEquals(MediaEventsEngineV1.EVENT_TYPE_BASIC, trip.getEventType());
        assertEquals(1, trip.getMediaClusterList().size());
        assertEquals(40, trip.getMediaClusterList().get(0).getMediaFilePathsList().size());
        assertEquals("/sdcard/DCIM/trip0.jpg", trip.getMediaClusterList().get(0).getMediaFilePathsList().get(0));
        // The second event holds the four home days after the trip, one cluster per day.
        assertEquals(4, found.get(1).getMediaClusterList().size());
    }

    @Test
    public void deletingAStoredEventKeepsTheOthers() {
        MediaEventsDataSource eventsDB = new MediaEventsDataSource(context);
        MediaEvent first = event(START, START + DAY);
        MediaEvent second = event(START + 3 * DAY, START + 4 * DAY);
        eventsDB.saveEventItem(first);
        eventsDB.saveEventItem(second);

        // deleteEvent must remove only the matching event; the one left is identified by its start
        // time.
        eventsDB.deleteEvent(first);
        List<MediaEvent> left = eventsDB.loadEventList();
        assertEquals(1, left.size());
        assertEquals(second.getEventStartTimeMs(), left.get(0).getEventStartTimeMs());
    }

    /**
     * Events are built with only a type and start and end times, no clusters.
     */
    private static MediaEvent event(long start, long end) {
        MediaEvent event = new MediaEvent();
        event.setEventType(MediaEventsEngineV1.EVENT_TYPE_BASIC);
        event.setEventStartTimeMs(start);
        event.setEventEndTimeMs(end);
        return event;
    }
}
