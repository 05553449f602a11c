/*
 * Finds photo "events" in media clusters read from a clustering database, stores them in an events
 * database and reports each new one through a callback. findEventsWithCallback runs three passes
 * in a fixed order: basic events, then memories events (built from the gaps between the basic
 * events just saved), then location events if a manifest flag turns them on. It then returns every
 * stored event. The basic pass first sets assumedHomeLocation and thresholdDistance, and
 * shouldCollateClusterLists reads both, so it is only valid during that pass. The constructor
 * opens the clustering database and close() releases it, after which findEventsWithCallback
 * reports an error.
 */
package com.dranoto.mediaevents;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.dranoto.MVClusteringUtils;
import com.dranoto.mediaclustering.MediaCluster;
import com.dranoto.mediaclustering.db.MediaClusteringDataSource;
import com.dranoto.mediaevents.db.MediaEventsDataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class MediaEventsEngineV1 {

    private static final String TAG = "MediaEventsEngineV1";

    /**
     * Created in the constructor and never opened there; each event pass below deletes its own
     * type of event and saves new ones through it.
     */
    private MediaEventsDataSource eventsDB;
    /**
     * Opened in the constructor and closed in close(). Besides reads, the basic pass writes
     * repaired cluster coordinates back through it.
     */
    private MediaClusteringDataSource clusteringDB = null;

    /**
     * Total photo count a basic event needs to be saved; memories events need twice this (60 by
     * default).
     */
    private int minRequiredMediaCount = 30;
    /**
     * 30 * 24 * 3600 * 1000 = 2,592,000,000 ms; memories are searched only in the time after a
     * basic event that is at least this long.
     */
    private static final long DRY_SPELL_DURATION_REQUIRED_MS = 30l * 24l * 3600l * 1000l;      // 30 days

    public static final String EVENT_TYPE_BASIC = "event_type_basic";
    public static final String EVENT_TYPE_MEMORIES = "event_type_memories";
    public static final String EVENT_TYPE_LOCATION = "event_type_location";

    /**
     * DBScan radius for location events, passed as-is to setEps, so its unit is whatever the
     * clustering code measures distance in.
     */
    private static final float LOCATION_EVENT_DISTANCE_THRESHOLD = 10000;
    /**
     * 4 * 3600 * 1000 = 14,400,000 ms; a cluster with no location takes its neighbour's
     * coordinates only when the gap between them is shorter than this.
     */
    private static final long LOCATION_CORRECTION_THRESHOLD_HOURS = 4;
    private static final double APPROXIMATE_FLIGHT_SPEED = 250.0;
    /**
     * With a minimum of one point, every cluster can form a group by itself.
     */
    private static final int LOCATION_CLUSTERING_MIN_POINTS = 1;
    /**
     * Set in updateBasicEvents to twice the utility threshold, so tests against
     * 2.0*thresholdDistance use four times that raw value.
     */
    private double thresholdDistance;
    /**
     * Recomputed at the start of each basic pass; null when no home could be inferred, which makes
     * every merge use the near-home hour limits.
     */
    private Location assumedHomeLocation = null;
    /**
     * Hour gaps allowed between groups that are merged: 36 when away from home, 12 near home. Near
     * home the limit drops to 2 when the groups fall on different days of the month.
     */
    private static final int BASIC_EVENT_THRESHOLD_HOURS_APART_AWAY_FROM_HOME = 36;
    private static final int BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME = 12;

    private Context applicationContext;

    public int getMinRequiredMediaCount() {
        return minRequiredMediaCount;
    }

    public void setMinRequiredMediaCount(int minRequiredMediaCount) {
        this.minRequiredMediaCount = minRequiredMediaCount;
    }

    /**
     * Only the clustering database is opened here, so the engine must be closed with close() when
     * no longer used.
     */
    public MediaEventsEngineV1(Context context) {
        this.applicationContext = context;
        eventsDB = new MediaEventsDataSource(applicationContext);
        clusteringDB = new MediaClusteringDataSource(applicationContext);
        clusteringDB.open();
    }

    /**
     * close()
     * close the data source when not being used anymore.
     */
    public void close() {
        applicationContext = null;
        eventsDB = null;
        // Clearing applicationContext makes later findEventsWithCallback calls end at the context
        // check with onError.
        clusteringDB.close();
        clusteringDB = null;
    }

    public void findEventsWithCallback(MediaEventsCallback callback) {
        Log.i(TAG, "findEventsWithCallback: Start");
        // Set to null only by close(), so this guards against use after close.
        if(applicationContext == null) {
            Log.d(TAG, "findEventsWithType: Invalid application context set");
            callback.onError("Invalid application context set");
            return;
        }

        // Basic events must be rebuilt first because the memories pass reads the saved basic
        // events to find the long gaps between them.
        updateBasicEvents(callback);
        updateMemoriesEventsIfRequired(callback);
        try {
            boolean enableLocationEvent = false;

            // The location pass runs only if the application manifest meta-data holds a true
            // "location.event.enable" value; Bundle.getBoolean returns false when the key is
            // missing.
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                enableLocationEvent = ai.metaData.getBoolean("location.event.enable");
                Log.i(TAG, "findEventsWithCallback: location event enable: " + enableLocationEvent);
                if (enableLocationEvent) {
                    updateLocationEvents(callback);
                }
            }
            else {
                Log.i(TAG, "findEventsWithCallback: location event metaData is null");
            }
        } catch (Exception e) {
            // A failure here, including one thrown inside updateLocationEvents, is only printed,
            // and the method still loads and returns the stored events.
            e.printStackTrace();
        }

        List<MediaEvent> ret = new ArrayList<MediaEvent>();
        try {
            // All stored event types are returned together, with the database order reversed. A
            // failed load leaves the list empty, but onComplete is still called.
            ret.addAll(eventsDB.loadEventList());
            Collections.reverse(ret);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        callback.onComplete(ret);
    }

    private void updateBasicEvents(MediaEventsCallback callback) {
        // Zero means that with no earlier basic event, the search covers every cluster up to now.
        long startSearchTimestampMs = 0L;

        assumedHomeLocation = getAssumedHomeLocation();
        if (assumedHomeLocation != null) {
            Log.i(TAG, "updateBasicEvents: Assumed home location : " + assumedHomeLocation.getLatitude() + ", " + assumedHomeLocation.getLongitude());
        }
        else {
            Log.i(TAG, "updateBasicEvents: Assumed home location is null");
        }
        // Runs after getAssumedHomeLocation, so it replaces any threshold that the fallback in
        // that method stored in the same field.
        thresholdDistance = 2.0 * MVClusteringUtils.getLocationClusteringThresholdDistanceFromClusterList(clusteringDB.loadClusterList());
        Log.i(TAG, "updateBasicEvents: thresholdDistance : " + thresholdDistance);

        List<MediaEvent> basicEventList = eventsDB.loadEventsOfType(EVENT_TYPE_BASIC);
        MediaEvent lastBasicEvent = null;
        if(basicEventList != null && basicEventList.size() > 0)
            lastBasicEvent = basicEventList.get(0);
        // The first basic event returned is removed and the search restarts at its start time, so
        // its clusters are loaded again and it is rebuilt together with any newer media.
        if(lastBasicEvent != null) {
            startSearchTimestampMs = lastBasicEvent.getEventStartTimeMs();
            eventsDB.deleteEvent(lastBasicEvent);
        }

        long endSearchTimestampMs = System.currentTimeMillis();
        List<MediaCluster> mediaClusterList = clusteringDB.loadClusterItemsInTimerange(startSearchTimestampMs, endSearchTimestampMs);
        if(mediaClusterList == null || mediaClusterList.size() == 0) {
            Log.i(TAG, "updateBasicEvents: no new cluster items available");
            return;
        }

        // Both repair passes below compare each cluster with its predecessor, so the list must be
        // in ascending start time.
        Collections.sort(mediaClusterList, new MediaClusterTimestampComparator());
        for(int i = 1; i < mediaClusterList.size(); i++) {
            MediaCluster mediaCluster1 = mediaClusterList.get(i-1);
            MediaCluster mediaCluster2 = mediaClusterList.get(i);

            // A cluster counts as having no location when both averages are exactly 0.0. A located
            // cluster followed within 4 hours by one with no location passes its coordinates
            // forward, and the database copy is updated.
            if (Double.compare(mediaCluster1.getAverageLatitude(), 0.0) != 0 && Double.compare(mediaCluster1.getAverageLongitude(), 0.0) != 0 &&
                    Double.compare(mediaCluster2.getAverageLatitude(), 0.0) == 0 && Double.compare(mediaCluster2.getAverageLongitude(), 0.0) == 0) {
                if(mediaCluster2.getStartTimestampMs() - mediaCluster1.getEndTimestampMs() < LOCATION_CORRECTION_THRESHOLD_HOURS*3600l*1000l) {
                    mediaCluster2.setAverageLatitude(mediaCluster1.getAverageLatitude());
                    mediaCluster2.setAverageLongitude(mediaCluster1.getAverageLongitude());
                    clusteringDB.updateClusterItem(mediaCluster2);
                }
            }
            else if (Double.compare(mediaCluster1.getAverageLatitude(), 0.0) == 0 && Double.compare(mediaCluster1.getAverageLongitude(), 0.0) == 0 &&
                    Double.compare(mediaCluster2.getAverageLatitude(), 0.0) != 0 && Double.compare(mediaCluster2.getAverageLongitude(), 0.0) != 0) {
                if(mediaCluster2.getStartTimestampMs() - mediaCluster1.getEndTimestampMs() < LOCATION_CORRECTION_THRESHOLD_HOURS*3600l*1000l) {
                    mediaCluster1.setAverageLatitude(mediaCluster2.getAverageLatitude());
                    mediaCluster1.setAverageLongitude(mediaCluster2.getAverageLongitude());
                    clusteringDB.updateClusterItem(mediaCluster1);
                }
            }
        }

        // This second pass works on the same cluster objects, so it sees the coordinates filled in
        // above.
        for(int i = 1; i < mediaClusterList.size(); i++) {
            MediaCluster prevMediaCluster = mediaClusterList.get(i-1);
            MediaCluster curMediaCluster = mediaClusterList.get(i);

            double interClusterDistance = MVClusteringUtils.getDistanceBetweenLocations(prevMediaCluster.getAverageLatitude(), prevMediaCluster.getAverageLongitude(), curMediaCluster.getAverageLatitude(), curMediaCluster.getAverageLongitude());
            double hoursToTravelDistance = (interClusterDistance / APPROXIMATE_FLIGHT_SPEED) * 1000.0;
            long clusterTimeDifferenceMs = curMediaCluster.getStartTimestampMs() - prevMediaCluster.getEndTimestampMs();

            // When the travel estimate for the distance is larger than the time gap between the
            // two clusters, one of their locations is treated as wrong and replaced.
            if(hoursToTravelDistance > clusterTimeDifferenceMs) {
                MediaCluster furtherPrevMediaCluster = null;
                // The reference cluster is the one after curMediaCluster if there is one,
                // otherwise the one before prevMediaCluster. With only two clusters there is no
                // reference and nothing changes.
                if(i+1<mediaClusterList.size()) {
                    furtherPrevMediaCluster = mediaClusterList.get(i+1);
                }
                else if(i-2>=0) {
                    furtherPrevMediaCluster = mediaClusterList.get(i-2);
                }
                if(furtherPrevMediaCluster != null
                        && !(Double.compare(prevMediaCluster.getAverageLatitude(), 0.0) == 0 && Double.compare(prevMediaCluster.getAverageLongitude(), 0.0) == 0)
                        && !(Double.compare(curMediaCluster.getAverageLatitude(), 0.0) == 0 && Double.compare(curMediaCluster.getAverageLongitude(), 0.0) == 0)) {
                    double furtherPrevInterClusterDistance1 = MVClusteringUtils.getDistanceBetweenLocations(prevMediaCluster.getAverageLatitude(), prevMediaCluster.getAverageLongitude(), furtherPrevMediaCluster.getAverageLatitude(), furtherPrevMediaCluster.getAverageLongitude());
                    double furtherPrevInterClusterDistance2 = MVClusteringUtils.getDistanceBetweenLocations(curMediaCluster.getAverageLatitude(), curMediaCluster.getAverageLongitude(), furtherPrevMediaCluster.getAverageLatitude(), furtherPrevMediaCluster.getAverageLongitude());
                    // Whichever of the two is farther from the reference takes the other's
                    // coordinates. If prev is 500 units away and cur is 2, prev is moved onto cur;
                    // on a tie cur is moved onto prev. Clusters with no location are never moved
                    // here.
                    if(furtherPrevInterClusterDistance1 > furtherPrevInterClusterDistance2) {
                        prevMediaCluster.setAverageLatitude(curMediaCluster.getAverageLatitude());
                        prevMediaCluster.setAverageLongitude(curMediaCluster.getAverageLongitude());
                        clusteringDB.updateClusterItem(prevMediaCluster);
                    }
                    else {
                        curMediaCluster.setAverageLatitude(prevMediaCluster.getAverageLatitude());
                        curMediaCluster.setAverageLongitude(prevMediaCluster.getAverageLongitude());
                        clusteringDB.updateClusterItem(curMediaCluster);
                    }
                }
            }
        }

        LocationClusteringEngine clusteringEngine = new LocationClusteringEngine();
        clusteringEngine.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
        clusteringEngine.setEps(thresholdDistance);
        clusteringEngine.setMediaClusterList(mediaClusterList);
        // Groups the repaired clusters by location, with thresholdDistance as the neighbourhood
        // radius. With no groups, the pass ends before any event is saved, even though the last
        // basic event was already deleted above.
        List<List<MediaCluster>> locationClusteredMediaClusterList = clusteringEngine.applyLocationClustering();
        if(locationClusteredMediaClusterList == null || locationClusteredMediaClusterList.size() == 0) {
            Log.i(TAG, "updateBasicEvents: no location clusters that meet criteria found");
            return;
        }
        Log.i(TAG, "updateBasicEvents: locationClusteredMediaClusterList size : " + locationClusteredMediaClusterList.size());

        List<List<MediaCluster>> collatedClusteredMediaClusterList = new ArrayList<List<MediaCluster>>();
        List<MediaCluster> chronologicalClusterList = new ArrayList<MediaCluster>();
        // Builds runs of groups in the order returned: each group joins the current run when
        // shouldCollateClusterLists accepts it against the previous group, not against the whole
        // run; otherwise the run is closed and a new one starts.
        for(int i = 0; i < locationClusteredMediaClusterList.size(); i++) {
            List<MediaCluster> currentMediaClusterList = locationClusteredMediaClusterList.get(i);
            if(chronologicalClusterList.size() == 0) {
                chronologicalClusterList.addAll(currentMediaClusterList);
            }
            else {
                boolean shouldCollateClusterList = shouldCollateClusterLists(locationClusteredMediaClusterList.get(i-1), currentMediaClusterList);
                if(shouldCollateClusterList) {
                    chronologicalClusterList.addAll(currentMediaClusterList);
                }
                else {
                    collatedClusteredMediaClusterList.add(chronologicalClusterList);
                    chronologicalClusterList = new ArrayList<MediaCluster>();
                    chronologicalClusterList.addAll(currentMediaClusterList);
                }
            }
            // The final run is never closed inside the loop, so it is added here on the last
            // index.
            if(i == locationClusteredMediaClusterList.size() - 1)
                collatedClusteredMediaClusterList.add(chronologicalClusterList);
        }
        Log.i(TAG, "updateBasicEvents: collatedClusteredMediaClusterList size : " + collatedClusteredMediaClusterList.size());

        List<Integer> closeCollationsIdList = new ArrayList<Integer>();
        List<List<MediaCluster>> furtherCollatedClusteredMediaClusterList = new ArrayList<List<MediaCluster>>();
        // Second merge: runs with no approximate location are collected by index until the next
        // located run arrives. The collected runs are then merged in time with the runs on each
        // side of them.
        for(int i = 0; i < collatedClusteredMediaClusterList.size(); i++) {
            List<MediaCluster> currentMediaClusterList = collatedClusteredMediaClusterList.get(i);
            Location mediaClusterListLocation = MVClusteringUtils.getApproximateLocationOfMediaClusterList(currentMediaClusterList);
            boolean isValidLocation = true;
            if(mediaClusterListLocation == null) {
                isValidLocation = false;
                closeCollationsIdList.add(i);
            }

            // Runs with no location at the end of the list have no located run after them, so they
            // are appended unchanged.
            if(i == collatedClusteredMediaClusterList.size() - 1 && !isValidLocation) {
                // the last entry is already among the collected ids
                for(Integer id : closeCollationsIdList) {
                    furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(id));
                }
                closeCollationsIdList.clear();
            }
            else if(isValidLocation) {
                // A located run with nothing pending is copied as is.
                if (closeCollationsIdList.size() == 0)
                    furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(i));
                else if (closeCollationsIdList.size() > 0) {
                    if(closeCollationsIdList.get(0).intValue() > 0) {
                        // This drops the last entry already added to the output, which ends with the
                        // group just before the location-less run, so that it can be rebuilt together
                        // with that run in restructuredMediaClusterList.
                        List<MediaCluster> removedMediaClusterList = furtherCollatedClusteredMediaClusterList.remove(furtherCollatedClusteredMediaClusterList.size()-1);
                        // The located runs on each side of the pending run decide the hour limit.
                        // Both are at least 2*thresholdDistance from home and within
                        // 4*thresholdDistance of each other means away from home (36 h); otherwise
                        // 12 h.
                        List<MediaCluster> previousMediaClusterList = collatedClusteredMediaClusterList.get(closeCollationsIdList.get(0).intValue()-1);
                        Location previousMediaClusterListLocation = MVClusteringUtils.getApproximateLocationOfMediaClusterList(previousMediaClusterList);
                        List<MediaCluster> nextMediaClusterList = collatedClusteredMediaClusterList.get(i);
                        Location nextMediaClusterListLocation = MVClusteringUtils.getApproximateLocationOfMediaClusterList(nextMediaClusterList);
                        int thresholdHours = BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME;
                        if(assumedHomeLocation != null
                                && MVClusteringUtils.getDistanceBetweenLocations(previousMediaClusterListLocation, assumedHomeLocation) > 2.0*thresholdDistance
                                && MVClusteringUtils.getDistanceBetweenLocations(nextMediaClusterListLocation, assumedHomeLocation) > 2.0*thresholdDistance
                                && MVClusteringUtils.getDistanceBetweenLocations(previousMediaClusterListLocation, nextMediaClusterListLocation) < 4*thresholdDistance) {
                            thresholdHours = BASIC_EVENT_THRESHOLD_HOURS_APART_AWAY_FROM_HOME;
                        }
                        List<MediaCluster> restructuredMediaClusterList = new ArrayList<MediaCluster>();
                        restructuredMediaClusterList.addAll(removedMediaClusterList);
                        // The chain starts from the end time of the last cluster in the output
                        // entry that was taken back off the list.
                        long previousEndTimestamp = restructuredMediaClusterList.get(restructuredMediaClusterList.size()-1).getEndTimestampMs();
                        for(int k = 0; k < closeCollationsIdList.size(); k++) {
                            List<MediaCluster> currentCollatedMediaClusterList = collatedClusteredMediaClusterList.get(closeCollationsIdList.get(k));
                            // Each pending run joins the current chain if it starts less than
                            // thresholdHours later; otherwise the chain is stored and a new one
                            // starts. With 12 hours (43,200,000 ms), a run that starts 13 hours
                            // after the previous end opens a new entry.
                            if((currentCollatedMediaClusterList.get(0).getStartTimestampMs() - previousEndTimestamp) < thresholdHours*3600l*1000l)
                                restructuredMediaClusterList.addAll(currentCollatedMediaClusterList);
                            else {
                                furtherCollatedClusteredMediaClusterList.add(restructuredMediaClusterList);
                                restructuredMediaClusterList = new ArrayList<MediaCluster>();
                                restructuredMediaClusterList.addAll(currentCollatedMediaClusterList);
                            }
                            previousEndTimestamp = restructuredMediaClusterList.get(restructuredMediaClusterList.size()-1).getEndTimestampMs();

                            // The chain is stored after the last pending run, so the entry that
                            // was taken off always goes back in, possibly extended.
                            if(k == closeCollationsIdList.size() - 1) {
                                furtherCollatedClusteredMediaClusterList.add(restructuredMediaClusterList);
                            }
                        }
                        // The located run that ended the pending sequence joins the last stored
                        // chain under the same time limit, or else stands alone.
                        if((nextMediaClusterList.get(0).getStartTimestampMs() - previousEndTimestamp) < thresholdHours*3600l*1000l)
                            furtherCollatedClusteredMediaClusterList.get(furtherCollatedClusteredMediaClusterList.size()-1).addAll(nextMediaClusterList);
                        else
                            furtherCollatedClusteredMediaClusterList.add(nextMediaClusterList);
                    }
                    else {
                        // Pending runs that start at index 0 have no run before them to merge
                        // into, so they and the current run are added separately.
                        for (Integer id : closeCollationsIdList) {
                            furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(id));
                        }
                        furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(i));
                    }
                    // Resets the pending indices so the next location-less sequence starts empty.
                    closeCollationsIdList = new ArrayList<Integer>();
                }
            }
        }
        Log.i(TAG, "updateBasicEvents: furtherCollatedClusteredMediaClusterList size : " + furtherCollatedClusteredMediaClusterList.size());

        for(int i = 0; i < furtherCollatedClusteredMediaClusterList.size(); i++) {
            List<MediaCluster> mediaEventRegion = furtherCollatedClusteredMediaClusterList.get(i);
            // Only groups whose summed photo count reaches minRequiredMediaCount become events.
            // Smaller groups are dropped, and nothing records them.
            if(getMediaCountForMediaClusterList(mediaEventRegion) >= minRequiredMediaCount) {
                MediaEvent newMediaEvent = createEvent(EVENT_TYPE_BASIC, mediaEventRegion);
                eventsDB.saveEventItem(newMediaEvent);
                Log.i(TAG, "updateBasicEvents: Added new event");
                callback.onFoundNewEvent(newMediaEvent);
            }
        }
    }

    private void updateMemoriesEventsIfRequired(MediaEventsCallback callback) {
        // Memories events are never updated in place: all are deleted and rebuilt from the current
        // basic events on every run.
        List<MediaEvent> currentMemoriesEventList = eventsDB.loadEventsOfType( EVENT_TYPE_MEMORIES );
        if(currentMemoriesEventList != null && currentMemoriesEventList.size() > 0) {
            for(MediaEvent memoriesEvent : currentMemoriesEventList)
                eventsDB.deleteEvent(memoriesEvent);
        }

        List<MediaEvent> basicEventList = eventsDB.loadEventsOfType( EVENT_TYPE_BASIC );
        if(basicEventList == null || basicEventList.size() == 0)
            return;
        // After reversing, each pair below is taken as an earlier event followed by a later one,
        // and the last entry is used as the latest event.
        Collections.reverse(basicEventList);

        if(basicEventList.size() > 1) {
            for (int i = 1; i < basicEventList.size(); i++) {
                MediaEvent prevEvent = basicEventList.get(i - 1);
                MediaEvent nextEvent = basicEventList.get(i);
                // Example: the earlier event ends on day 0 and the next starts on day 75. The
                // 75-day gap exceeds 30 days, so clusters from day 30 to day 75 are searched.
                if (nextEvent.getEventStartTimeMs() - prevEvent.getEventEndTimeMs() > DRY_SPELL_DURATION_REQUIRED_MS) {
                    long startSearchTimestampMs = prevEvent.getEventEndTimeMs() + DRY_SPELL_DURATION_REQUIRED_MS;
                    ArrayList<MediaCluster> mediaClusterList = clusteringDB.loadClusterItemsInTimerange(startSearchTimestampMs, nextEvent.getEventStartTimeMs());
                    // A null cluster list ends the whole method, so the search after the latest
                    // event is skipped too.
                    if(mediaClusterList == null) {
                        return;
                    }

                    final int newMemoriesEventMinimumMediaCountRequired = 2 * minRequiredMediaCount;
                    // A memories event needs twice the basic minimum (60 photos by default).
                    // createEvent takes its start from the first cluster and its end from the
                    // last, so the reversal sets those bounds.
                    if (getMediaCountForMediaClusterList(mediaClusterList) >= newMemoriesEventMinimumMediaCountRequired) {
                        Collections.reverse(mediaClusterList);
                        MediaEvent newMemoryEvent = createEvent(EVENT_TYPE_MEMORIES, mediaClusterList);
                        eventsDB.saveEventItem(newMemoryEvent);
                        Log.i(TAG, "updateMemoriesEventsIfRequired: Added new event");
                        callback.onFoundNewEvent(newMemoryEvent);
                    }
                }
            }
        }

        // basicEventList is known to be non-empty here, so lastBasicEvent is set before use.
        MediaEvent lastBasicEvent = null;
        if(basicEventList.size() == 1)
            lastBasicEvent = basicEventList.get(0);
        else if(basicEventList.size() > 1)
            lastBasicEvent = basicEventList.get(basicEventList.size()-1);
        // Searches from 30 days after the latest basic event up to now; clusters from the last 30
        // days are never included.
        long startSearchTimestamp = lastBasicEvent.getEventEndTimeMs() + DRY_SPELL_DURATION_REQUIRED_MS;
        ArrayList<MediaCluster> mediaClusterList = clusteringDB.loadClusterItemsInTimerange(startSearchTimestamp, System.currentTimeMillis());
        if(mediaClusterList == null) {
            return;
        }

        final int newMemoriesEventMinimumMediaCountRequired = 2*minRequiredMediaCount;
        if (getMediaCountForMediaClusterList(mediaClusterList) >= newMemoriesEventMinimumMediaCountRequired) {
            Collections.reverse(mediaClusterList);
            MediaEvent newMemoryEvent = createEvent(EVENT_TYPE_MEMORIES, mediaClusterList);
            eventsDB.saveEventItem(newMemoryEvent);
            Log.i(TAG, "updateMemoriesEventsIfRequired: Added new event");
            callback.onFoundNewEvent(newMemoryEvent);
        }
    }

    private void updateLocationEvents(MediaEventsCallback callback) {
        // Location events are rebuilt from scratch: all existing ones are deleted first.
        List<MediaEvent> currentMemoriesEventList = eventsDB.loadEventsOfType( EVENT_TYPE_LOCATION);
        if(currentMemoriesEventList != null && currentMemoriesEventList.size() > 0) {
            for(MediaEvent memoriesEvent : currentMemoriesEventList)
                eventsDB.deleteEvent(memoriesEvent);
        }

        // Every stored cluster is used, with no time limit, and each one ends up in exactly one of
        // the two lists below.
        List<MediaCluster> clusterItems = clusteringDB.loadAllClusters();
        Collections.reverse(clusterItems);

        List<MediaCluster> currentYearMediaClusterItems = new ArrayList<MediaCluster>();
        List<MediaCluster> mediaClusterItemsNoLocation = new ArrayList<MediaCluster>();
        for (int i = 0; i < clusterItems.size(); i++) {
            MediaCluster mediaClusterItem = clusterItems.get(i);

            // Exactly (0.0, 0.0) means no location; any other pair, even with one coordinate zero,
            // counts as located.
            if (Double.compare(mediaClusterItem.getAverageLatitude(), 0.0) == 0 &&
                    Double.compare(mediaClusterItem.getAverageLongitude(), 0.0) == 0) {
                mediaClusterItemsNoLocation.add(mediaClusterItem);
            } else {
                currentYearMediaClusterItems.add(mediaClusterItem);
            }
        }

        DBScan dbScan = new DBScan();
        dbScan.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
        dbScan.setEps(LOCATION_EVENT_DISTANCE_THRESHOLD);
        dbScan.setMediaClusterList(currentYearMediaClusterItems);
        // Each DBScan group becomes one location event, built from that group in the order the
        // clustering returns it.
        List<List<MediaCluster>> locationCluster = dbScan.applyLocationClustering();

        if (locationCluster != null) {
            for (List<MediaCluster> mediaItems : locationCluster) {
                MediaEvent newMediaEvent = createEvent(EVENT_TYPE_LOCATION, mediaItems);
                eventsDB.saveEventItem(newMediaEvent);
                callback.onFoundNewEvent(newMediaEvent);
            }
        }

        // All clusters with no location are gathered into one extra location event.
        if(mediaClusterItemsNoLocation.size() >0) {
            MediaEvent newMediaEvent = createEvent(EVENT_TYPE_LOCATION, mediaClusterItemsNoLocation);
            eventsDB.saveEventItem(newMediaEvent);
            callback.onFoundNewEvent(newMediaEvent);
        }
    }

    private Location getAssumedHomeLocation() {
        Location assumedLocation = null;

        // First tries the 120 days ending at the latest cluster's end: 120 * 24 * 3600 * 1000 =
        // 10,368,000,000 ms before it.
        MediaCluster lastMediaClusterItem = clusteringDB.loadLastClusterItem();
        DBScan dbScan = new DBScan();

        if(lastMediaClusterItem != null) {
            long startSearchTimestampMs = lastMediaClusterItem.getEndTimestampMs() - 120l*24*3600l*1000;
            long endSearchTimestampMs = lastMediaClusterItem.getEndTimestampMs();
            List<MediaCluster> mediaClusterList = clusteringDB.loadClusterItemsInTimerange(startSearchTimestampMs, endSearchTimestampMs);

            List<MediaCluster> mediaListWithLocation = new ArrayList<MediaCluster>();
            for (MediaCluster mc : mediaClusterList) {
                // A cluster is kept if either coordinate is non-zero, which is looser than the
                // both-non-zero test used in the repair pass.
                if (Double.compare(mc.getAverageLatitude(), 0.0) != 0 ||
                        Double.compare(mc.getAverageLongitude(), 0.0) != 0) {
                    mediaListWithLocation.add(mc);
                }
            }

            double locationThresholdDistance = MVClusteringUtils.getLocationClusteringThresholdDistanceFromClusterList(mediaListWithLocation);
            Log.i(TAG, "getAssumedHomeLocation: thresholdDistance : " + locationThresholdDistance);
            dbScan.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
            dbScan.setEps(locationThresholdDistance);
            dbScan.setMediaClusterList(mediaListWithLocation);
            // The clustered groups are passed to MVClusteringUtils, which picks the home location;
            // a null result triggers the all-time fallback below.
            assumedLocation = MVClusteringUtils.assumeHomeLocationFromClusteredMediaList(dbScan.applyLocationClustering());
        }

        // Also reached when there is no cluster at all. Here the threshold is written into the
        // thresholdDistance field, and updateBasicEvents replaces it right after this method
        // returns.
        if(assumedLocation == null) {
            Log.i(TAG, "getAssumedHomeLocation: location for recent 4 months invalid, using all clusters");
            List<MediaCluster> mediaClusterList = clusteringDB.loadAllClusters();

            List<MediaCluster> mediaListWithLocation = new ArrayList<MediaCluster>();
            for (MediaCluster mc : mediaClusterList) {
                if (Double.compare(mc.getAverageLatitude(), 0.0) != 0 ||
                        Double.compare(mc.getAverageLongitude(), 0.0) != 0) {
                    mediaListWithLocation.add(mc);
                }
            }

            thresholdDistance = MVClusteringUtils.getLocationClusteringThresholdDistanceFromClusterList(mediaListWithLocation);
            Log.i(TAG, "getAssumedHomeLocation: thresholdDistance : " + thresholdDistance);
            dbScan.setEps(thresholdDistance);
            dbScan.setMediaClusterList(mediaListWithLocation);
            assumedLocation = MVClusteringUtils.assumeHomeLocationFromClusteredMediaList(dbScan.applyLocationClustering());
        }

        return assumedLocation;
    }

    /**
     * The gap runs from the end of list1's last cluster to the start of list2's first cluster, so
     * list1 is expected to come first; a negative gap always passes the time test. Either list
     * lacking an approximate location returns false.
     */
    private boolean shouldCollateClusterLists(List<MediaCluster> list1, List<MediaCluster> list2) {
        Date list1EndDate = new Date(list1.get(list1.size()-1).getEndTimestampMs());
        Date list2StartDate = new Date(list2.get(0).getStartTimestampMs());
        long timeDifferenceMs = list2StartDate.getTime() - list1EndDate.getTime();

        Location list1AverageLocation = MVClusteringUtils.getApproximateLocationOfMediaClusterList(list1);
        Location list2AverageLocation = MVClusteringUtils.getApproximateLocationOfMediaClusterList(list2);
        if(list1AverageLocation != null && list2AverageLocation != null) {
            int thresholdHrsDifference = BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME;
            boolean awayFromHome = false;
            // Away from home when there is a home and at least one list is not within
            // 2*thresholdDistance of it.
            if(assumedHomeLocation != null
                    && (!(MVClusteringUtils.getDistanceBetweenLocations(list1AverageLocation.getLatitude(), list1AverageLocation.getLongitude(), assumedHomeLocation.getLatitude(), assumedHomeLocation.getLongitude()) < 2.0*thresholdDistance)
                    || !(MVClusteringUtils.getDistanceBetweenLocations(list2AverageLocation.getLatitude(), list2AverageLocation.getLongitude(), assumedHomeLocation.getLatitude(), assumedHomeLocation.getLongitude()) < 2.0*thresholdDistance))) {
                thresholdHrsDifference = BASIC_EVENT_THRESHOLD_HOURS_APART_AWAY_FROM_HOME;
                awayFromHome = true;
            }
            // Near home, groups on different days of the month get only 2 hours. Example: list1
            // ends at 23:00 and list2 starts at 00:30; the days differ, and a 1.5 h gap is under
            // 2, so they merge if they are close enough in distance.
            if(thresholdHrsDifference == BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME) {
                Calendar list1EndDate_Calendar = getCalendarForNow();
                list1EndDate_Calendar.setTime(list1EndDate);
                int list1EndDateDayOfMonth = list1EndDate_Calendar.get(Calendar.DAY_OF_MONTH);
                Calendar list2StartDate_Calendar = getCalendarForNow();
                list2StartDate_Calendar.setTime(list2StartDate);
                int list2StartDateDayOfMonth = list2StartDate_Calendar.get(Calendar.DAY_OF_MONTH);
                if (list1EndDateDayOfMonth != list2StartDateDayOfMonth) {
                    thresholdHrsDifference = 2;
                }
            }
            // The gap is converted to fractional hours, so 11.9 hours passes a 12-hour limit. Near
            // home the groups must also be within thresholdDistance; away from home up to
            // 4*thresholdDistance is allowed.
            if(timeDifferenceMs / (3600.0f * 1000.0f) < thresholdHrsDifference) {
                if(MVClusteringUtils.getDistanceBetweenLocations(list1AverageLocation.getLatitude(), list1AverageLocation.getLongitude(), list2AverageLocation.getLatitude(), list2AverageLocation.getLongitude()) < thresholdDistance) {
                    return true;
                }
                else if (awayFromHome && MVClusteringUtils.getDistanceBetweenLocations(list1AverageLocation.getLatitude(), list1AverageLocation.getLongitude(), list2AverageLocation.getLatitude(), list2AverageLocation.getLongitude()) < 4*thresholdDistance) {
                    return true;
                }
                return false;
            }
            else {
                return false;
            }
        }
        else {
            Log.i(TAG, "shouldCollateClusterLists: null location detected");
            return false;
        }
    }

    private static Calendar getCalendarForNow() {
        // Uses the default time zone and locale. The caller overwrites the current time with
        // setTime, so only the calendar's time zone matters for the day-of-month check.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        return calendar;
    }

    /**
     * Sums getPhotoCount over the clusters; an empty list gives 0, so it never meets a positive
     * minimum.
     */
    private static int getMediaCountForMediaClusterList(List<MediaCluster> mediaClusterList) {
        int count = 0;
        for(MediaCluster mediaCluster : mediaClusterList) {
            count += mediaCluster.getPhotoCount();
        }
        return count;
    }

    /**
     * The list must be non-empty. Start and end come from the first and last clusters as ordered,
     * not from the minimum and maximum, and the cluster list is passed in, not copied here. The Vs
     * fields start as false, 0, empty string and 0.
     */
    private MediaEvent createEvent(String eventType, List<MediaCluster> mediaClusterList) {
        MediaEvent newMediaEvent = new MediaEvent();
        newMediaEvent.setEventType(eventType);
        newMediaEvent.setEventStartTimeMs(mediaClusterList.get(0).getStartTimestampMs());
        newMediaEvent.setEventEndTimeMs(mediaClusterList.get(mediaClusterList.size()-1).getEndTimestampMs());
        newMediaEvent.setMediaClusterList(mediaClusterList);
        newMediaEvent.setVsCreated(false);
        newMediaEvent.setVsCreationDate(0);
        newMediaEvent.setVsStyle("");
        newMediaEvent.setVsRating(0);
        return newMediaEvent;
    }

    /**
     * Missing lists count as empty. Returns null when both types are empty, otherwise both types
     * merged in ascending start time.
     */
    private List<MediaEvent> loadAllTimeDependentEventsChronologically() {
        List<MediaEvent> basicEventList = eventsDB.loadEventsOfType(EVENT_TYPE_BASIC);
        List<MediaEvent> memoriesEventList = eventsDB.loadEventsOfType(EVENT_TYPE_MEMORIES);
        if(basicEventList == null)
            basicEventList = new ArrayList<MediaEvent>();
        if(memoriesEventList == null)
            memoriesEventList = new ArrayList<MediaEvent>();
        if(basicEventList.size() == 0 && memoriesEventList.size() == 0)
            return null;

        List<MediaEvent> basicAndMemoriesEventList = new ArrayList<MediaEvent>();
        basicAndMemoriesEventList.addAll(basicEventList);
        basicAndMemoriesEventList.addAll(memoriesEventList);
        Collections.sort(basicAndMemoriesEventList, new MediaEventTimestampComparator());

        return basicAndMemoriesEventList;
    }

    /**
     * Orders by ascending start time. The explicit three-way comparison avoids converting a long
     * difference to an int, which could overflow.
     */
    private class MediaClusterTimestampComparator implements Comparator<MediaCluster> {
        @Override
        public int compare(MediaCluster lhs, MediaCluster rhs) {
            if (lhs.getStartTimestampMs() < rhs.getStartTimestampMs()) {
                return -1;
            } else if (lhs.getStartTimestampMs() == rhs.getStartTimestampMs()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Same ascending start-time ordering as the cluster comparator, applied to event start times.
     */
    private class MediaEventTimestampComparator implements Comparator<MediaEvent> {
        @Override
        public int compare(MediaEvent lhs, MediaEvent rhs) {
            if (lhs.getEventStartTimeMs() < rhs.getEventStartTimeMs()) {
                return -1;
            } else if (lhs.getEventStartTimeMs() == rhs.getEventStartTimeMs()) {
                return 0;
            } else {
                return 1;
            }
        }
    }
}
