/*
 * Builds photo events from stored media clusters and keeps them in an events database. Basic
 * events group clusters that are close in time and place. Memories events collect media taken
 * after long gaps between basic events. Location events group every cluster by a fixed 10 km
 * distance. findEventsWithCallback drives one run: basic events first, because the memories step
 * reads them back, then memories, then location events only when the app's manifest meta-data
 * enables them. Coordinates of exactly (0,0) count as "no location" throughout, and corrected
 * coordinates are written back to the clustering database.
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

public class MediaEventsEngineV2 {
    /*===================================== Flags & Settings ======================================*/
    private static final int LOCATION_CLUSTERING_MIN_POINTS = 1;

    /**
     * Hour limit on the gap between neighbouring groups when their places are judged away from the
     * assumed home. Used by shouldCollateClusterLists and by the merge of groups that have no
     * location.
     */
    private static final int BASIC_EVENT_THRESHOLD_HOURS_APART_AWAY_FROM_HOME = 36;

    /**
     * Hour limit used near home. shouldCollateClusterLists lowers it to 2 when the two groups fall
     * on different days of the month.
     */
    private static final int BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME = 12;

    /**
     * 30 × 24 × 3600 × 1000 = 2,592,000,000 ms. The L suffixes keep the product in long
     * arithmetic, since it is larger than the int range.
     */
    private static final long DRY_SPELL_DURATION_REQUIRED_MS = 30L * 24L * 3600L * 1000L;

    /**
     * Type tags stored with each event. The update methods load and delete stored events by these
     * values.
     */
    public static final String EVENT_TYPE_BASIC = "event_type_basic";
    public static final String EVENT_TYPE_MEMORIES = "event_type_memories";
    public static final String EVENT_TYPE_LOCATION = "event_type_location";

    /**
     * A located and an unlocated neighbour closer than this share coordinates. Multiplied out in
     * long arithmetic it is 14,400,000 ms.
     */
    private static final long LOCATION_CORRECTION_THRESHOLD_HOURS = 4;

    /**
     * DBScan eps for location events, in the same distance unit that MVClusteringUtils distances
     * use.
     */
    private static final float LOCATION_EVENT_DISTANCE_THRESHOLD = 10000.0f; //10km

    /**
     * Time bounds of the media known to the caller, replaced on every findEventsWithCallback call.
     * updateBasicEvents uses them to test for clusters newer than lastMediaTime or older than
     * firstMediaTime.
     */
    private Long firstMediaTime = Long.MAX_VALUE;
    private Long lastMediaTime = (long) 0;


    /*===================================== Constants  ===========================================*/

    private static final double APPROXIMATE_FLIGHT_SPEED = 250; //250 m/s

    /**
     * Minimum summed photo count for a basic event; memories events need twice this. Defaults to
     * 30.
     */
    private int minRequiredMediaCount = 30;

    /*=============================================================================================*/

    public int getMinRequiredMediaCount() {
        return minRequiredMediaCount;
    }

    public void setMinRequiredMediaCount(int minRequiredMediaCount) {
        this.minRequiredMediaCount = minRequiredMediaCount;
    }

    private static final String TAG = "MediaEventsEngineV2";
    private Context applicationContext = null;
    private MediaEventsDataSource eventsDB = null;
    private MediaClusteringDataSource clusteringDB = null;
    /**
     * Set at the start of each updateBasicEvents. It is null when no home could be estimated, and
     * then every gap test uses the near-home hour limit.
     */
    private Location assumedHomeLocation = null;
    /**
     * Twice the utility's clustering distance for the whole cluster list, recomputed in
     * updateBasicEvents. It is the DBScan eps for basic events, and its multiples of 2 and 4 drive
     * the home and same-place tests.
     */
    private double thresholdDistance;   // in required distance unit

    /**
     * The clustering database is opened here and stays open until close(), so each engine instance
     * should be closed to release it.
     */
    public MediaEventsEngineV2(Context context) {
        this.applicationContext = context;
        this.eventsDB = new MediaEventsDataSource(applicationContext);

        this.clusteringDB = new MediaClusteringDataSource(context);
        clusteringDB.open();
    }

    /**
     * After close() the context is null, so a later findEventsWithCallback reports through onError
     * instead of running.
     */
    public void close() {
        applicationContext = null;
        eventsDB = null;

        clusteringDB.close();
        clusteringDB = null;
    }

    /**
     * Runs one full update by direct sequential calls and reports through resultCallback:
     * onFoundNewEvent for each event saved during the run, then onComplete with the events loaded
     * afterwards.
     */
    public void findEventsWithCallback(MediaEventsCallback resultCallback, Long firstMediaTime, Long lastMediaTime) {
        Log.i(TAG, "findEventsWithCallback: Start");

        this.firstMediaTime = firstMediaTime;
        this.lastMediaTime = lastMediaTime;

        if(applicationContext == null)    {
            Log.d(TAG, "findEventsWithType: Invalid application context set");
            resultCallback.onError("Invalid application context set");
            return;
        }

        // Order matters here, because the memories step reads the basic events saved just before.
        updateBasicEvents(resultCallback);
        updateMemoriesEventsIfRequired(resultCallback);

        try {
            // Location events are opt-in through the boolean manifest meta-data key
            // location.event.enable, and a missing key reads as false. Any exception from this
            // lookup only skips the location step.
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if(ai.metaData != null) {
                boolean isLocationEnabled = ai.metaData.getBoolean("location.event.enable");
                Log.i(TAG, "findEventsWithCallback: location event enable: " + isLocationEnabled);
                if(isLocationEnabled) {
                    updateLocationEvents(resultCallback);
                }
            } else {
                Log.i(TAG, "findEventsWithCallback: location event metaData is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Assemble list of events
        List<MediaEvent> foundEvents = new ArrayList<>();
        try {
            // Whatever loadEventList returns goes to onComplete. If the load throws, the callback
            // still completes, with an empty list.
            List<MediaEvent> basicEvents = eventsDB.loadEventList();
            foundEvents.addAll(basicEvents);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Return list of events
        resultCallback.onComplete(foundEvents);
    }

    // Takes in all existing clusters and generates clusters of clusters
    private void updateBasicEvents(MediaEventsCallback resultCallback) {
        // Computed first, because the grouping helpers read assumedHomeLocation for their
        // home/away tests.
        assumedHomeLocation = getAssumedHomeLocation();
        if(assumedHomeLocation!=null) {
            Log.i(TAG, "updateBasicEvents: Assumed home location : " + assumedHomeLocation.getLatitude() + ", " + assumedHomeLocation.getLongitude());
        } else {
            Log.i(TAG, "updateBasicEvents: Assumed home location is null");
        }

        List<MediaCluster> clusteredMediaClusterList;
        List<MediaCluster> mediaClusterList = clusteringDB.loadClusterList();
        Collections.reverse(mediaClusterList);

        // Doubled here, and the later tests scale this doubled value again. For example, a utility
        // value of 500 gives an eps of 1,000, a home radius of 2,000 and a same-trip limit of
        // 4,000 when away.
        thresholdDistance = MVClusteringUtils.getLocationClusteringThresholdDistanceFromClusterList(mediaClusterList) * 2;
        Log.i(TAG, "updateBasicEvents: thresholdDistance : " + thresholdDistance);

        List<MediaEvent> basicEvents = eventsDB.loadEventsOfType(EVENT_TYPE_BASIC);

        // With no stored basic events, every cluster is grouped from scratch.
        if(basicEvents == null || basicEvents.size() <= 0) {
            Log.i(TAG, "updateBasicEvents: No events present, generate basic events with all clusters");
            clusteredMediaClusterList = clusteringDB.loadClusterList();
            generateBasicEventsWithMediaClusterList(clusteredMediaClusterList, resultCallback);
            return;
        } else {
            if(basicEvents.size() == 1) {
                Log.i(TAG, "updateBasicEvents: Only one basic event present, generate basic events with all clusters");

                /*
                    Before generating clusters, clear all PREVIOUS generated clusters
                    This can occur when there is only one previous event, and we generate new events from it,
                    but the resulting number of events = 0, so we end up with zero total events.
                 */
                eventsDB.clearAllEvents();

                clusteredMediaClusterList = clusteringDB.loadClusterList();
                generateBasicEventsWithMediaClusterList(clusteredMediaClusterList, resultCallback);
            } else {
                // With several stored basic events, only the two ends of the timeline are
                // regenerated. The code treats index 0 as the latest stored event and the last
                // index as the earliest.
                List<MediaCluster> latestMediaClusterList = clusteringDB.loadClusterItemsInTimerange(this.lastMediaTime, System.currentTimeMillis());

                if(latestMediaClusterList != null && latestMediaClusterList.size() > 0)   {
                    //Re-generate events after last event
                    MediaEvent lastEvent = basicEvents.get(0);

                    // Clusters exist after the latest event's end, so that event is deleted and
                    // rebuilt together with them from its own start time. New media can then
                    // extend it instead of forming a separate short event.
                    List<MediaCluster> subsequentMediaClusterList = clusteringDB.loadClusterItemsInTimerange(lastEvent.getEventEndTimeMs(), System.currentTimeMillis());

                    if(subsequentMediaClusterList != null && subsequentMediaClusterList.size() > 0)    {
                        Log.i(TAG, "updateBasicEvents: generating events after last event");

                        long startTime = lastEvent.getEventStartTimeMs();
                        eventsDB.deleteEvent(lastEvent);

                        // Reloaded over the wider range so the deleted event's own clusters are
                        // regrouped along with the newer ones.
                        subsequentMediaClusterList = clusteringDB.loadClusterItemsInTimerange(startTime, System.currentTimeMillis());

                        generateBasicEventsWithMediaClusterList(subsequentMediaClusterList, resultCallback);
                    }
                }

                // Same rule at the start of the timeline. Clusters older than firstMediaTime cause
                // the earliest event to be deleted and regenerated from time 0 up to that event's
                // end.
                List<MediaCluster> previousMediaClusterList = clusteringDB.loadClusterItemsInTimerange(0L, this.firstMediaTime);

                if(previousMediaClusterList != null && previousMediaClusterList.size() > 0) {
                    //Re-generate events before first event
                    MediaEvent firstEvent = basicEvents.get(basicEvents.size() - 1);

                    List<MediaCluster> subsequentMediaClusterList = clusteringDB.loadClusterItemsInTimerange(0L, firstEvent.getEventStartTimeMs());

                    if(subsequentMediaClusterList != null && subsequentMediaClusterList.size() > 0)    {
                        Log.i(TAG, "updateBasicEvents: generating events before first event");

                        long endTime = firstEvent.getEventEndTimeMs();
                        eventsDB.deleteEvent(firstEvent);

                        // Reloaded up to the deleted event's end so its own clusters are included
                        // again, not only those before its start.
                        subsequentMediaClusterList = clusteringDB.loadClusterItemsInTimerange(0L, endTime);

                        generateBasicEventsWithMediaClusterList(subsequentMediaClusterList, resultCallback);
                    }
                }
            }
        }
    }

    // Apply proper grouping to list of clusters
    private void generateBasicEventsWithMediaClusterList(List<MediaCluster> mediaClusterList, MediaEventsCallback resultCallback) {
        //Sort the cluster list
        Collections.sort(mediaClusterList, new MediaClusterTimestampComparator());

        // The list was sorted above, and both correction passes compare index neighbours. In this
        // first pass, an unlocated cluster within 4 h of a located neighbour borrows that
        // neighbour's coordinates. Example: a located cluster ends at hour 10 and an unlocated one
        // starts at hour 12.5; the 2.5 h gap is under 4 h, so the coordinates are copied. Changes
        // are saved and also made on the list objects, so the next pass sees them.
        for (int i = 1; i < mediaClusterList.size(); i++) {
            MediaCluster lastCluster = mediaClusterList.get(i-1);
            MediaCluster currentCluster = mediaClusterList.get(i);

            //if (lastCluster has location && currentCluster has no location && timeWindow < 4h)
            if ( (Double.compare(lastCluster.getAverageLatitude(), 0.0) != 0) && (Double.compare(lastCluster.getAverageLongitude(), 0.0) != 0)
                    && (Double.compare(currentCluster.getAverageLatitude(), 0.0) == 0) && (Double.compare(currentCluster.getAverageLongitude(), 0.0) == 0)) {

                // Overlapping clusters give a negative window, which also passes the 4 h test.
                long timeWindow = currentCluster.getStartTimestampMs() - lastCluster.getEndTimestampMs();
                if (timeWindow < LOCATION_CORRECTION_THRESHOLD_HOURS * 60 * 60 * 1000) {
                    //use lastCluster's lat/lng for currentCluster
                    currentCluster.setAverageLatitude(lastCluster.getAverageLatitude());
                    currentCluster.setAverageLongitude(lastCluster.getAverageLongitude());
                    clusteringDB.updateClusterItem(currentCluster);
                }

                //if (lastCluster has no location && currentCluster has location && timeWindow < 4h)
            } else if ( (Double.compare(lastCluster.getAverageLatitude(), 0.0) == 0) && (Double.compare(lastCluster.getAverageLongitude(), 0.0) == 0)
                    && (Double.compare(currentCluster.getAverageLatitude(), 0.0) != 0) && (Double.compare(currentCluster.getAverageLongitude(), 0.0) != 0) ) {

                long timeWindow = currentCluster.getStartTimestampMs() - lastCluster.getEndTimestampMs();
                if (timeWindow < LOCATION_CORRECTION_THRESHOLD_HOURS * 60 * 60 * 1000) {
                    //use currentCluster's lat/lng for lastCluster
                    lastCluster.setAverageLatitude(currentCluster.getAverageLatitude());
                    lastCluster.setAverageLongitude(currentCluster.getAverageLongitude());
                    clusteringDB.updateClusterItem(lastCluster);
                }
            }
        }

        // Second pass: if two neighbours are farther apart than a 250 m/s trip could cover in the
        // gap between them, one of them is treated as misplaced. Example: 50,000 apart needs
        // 50,000 / 250 × 1000 = 200,000 ms, so a gap of 60,000 ms triggers a correction.
        for (int i = 1; i < mediaClusterList.size(); i++) {
            MediaCluster lastCluster = mediaClusterList.get(i-1);
            MediaCluster currentCluster = mediaClusterList.get(i);

            double locationDistance = MVClusteringUtils.getDistanceBetweenLocations(lastCluster.getAverageLatitude(), lastCluster.getAverageLongitude(), currentCluster.getAverageLatitude(), currentCluster.getAverageLongitude());
            double assumedTravelTime = (locationDistance/APPROXIMATE_FLIGHT_SPEED) * 1000;   //in ms
            long actualTimeWindow = currentCluster.getStartTimestampMs() - lastCluster.getEndTimestampMs();

            if(assumedTravelTime > actualTimeWindow) {
                MediaCluster nextCluster = null;
                // A following cluster is the reference; at the end of the list, the cluster two
                // places back takes its place.
                if(i+1 < mediaClusterList.size()){  //nextCluster exists
                    nextCluster = mediaClusterList.get(i+1);
                } else if((i-2) >= 0) {    //otherwise fall back to an earlier cluster
                    nextCluster = mediaClusterList.get(i-2);
                }

                // Applied only when both neighbours have real coordinates. Whichever is farther
                // from the reference takes the other's coordinates, so the outlier is pulled
                // toward its surroundings. A two-element list has no reference and is left alone.
                if(nextCluster != null
                        && !(Double.compare(lastCluster.getAverageLatitude(), 0.0) == 0 && Double.compare(lastCluster.getAverageLongitude(), 0.0) == 0)
                        && !(Double.compare(currentCluster.getAverageLatitude(), 0.0) == 0 && Double.compare(currentCluster.getAverageLongitude(), 0.0) == 0)) {
                    // comparison to find the cluster with closest distance to nextCluster
                    double lastClusterDistance = MVClusteringUtils.getDistanceBetweenLocations(lastCluster.getAverageLatitude(), lastCluster.getAverageLongitude(), nextCluster.getAverageLatitude(), nextCluster.getAverageLongitude());
                    double currentClusterDistance = MVClusteringUtils.getDistanceBetweenLocations(currentCluster.getAverageLatitude(), currentCluster.getAverageLongitude(), nextCluster.getAverageLatitude(), nextCluster.getAverageLongitude());

                    if(lastClusterDistance > currentClusterDistance) {
                        lastCluster.setAverageLatitude(currentCluster.getAverageLatitude());
                        lastCluster.setAverageLongitude(currentCluster.getAverageLongitude());
                        clusteringDB.updateClusterItem(lastCluster);
                    } else {
                        currentCluster.setAverageLatitude(lastCluster.getAverageLatitude());
                        currentCluster.setAverageLongitude(lastCluster.getAverageLongitude());
                        clusteringDB.updateClusterItem(currentCluster);
                    }
                }
            }
        }

        // Groups the corrected clusters by place, using the doubled threshold as eps. The
        // resulting lists are then merged by time and place below.
        LocationClusteringEngine locationEngine = new LocationClusteringEngine();
        locationEngine.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
        locationEngine.setEps(this.thresholdDistance); //units is required distance unit eg. meters

        locationEngine.setMediaClusterList(mediaClusterList);

        List<List<MediaCluster>> locationClusteredMediaClusterList = locationEngine.applyLocationClustering();

        if(locationClusteredMediaClusterList == null || locationClusteredMediaClusterList.size() == 0) {
            Log.i(TAG, "generateBasicEventsWithMediaClusterList: no location clusters that meet criteria found");
            return;
        }

        Log.i(TAG, "generateBasicEventsWithMediaClusterList: locationClusteredMediaClusterList size : " + locationClusteredMediaClusterList.size());

        List<List<MediaCluster>> collatedClusteredMediaClusterList = new ArrayList<>();   // List of time clusters grouped by type
        List<MediaCluster> tempClusteredMediaClusterList = new ArrayList<>();               // Holding temp clusters

        // Collation walk: each group is compared with the group before it, in the order the engine
        // returned them. If shouldCollateClusterLists agrees, the group joins the running list;
        // otherwise the running list is closed and a new one starts. Example: with groups A, B and
        // C where only B→C collate, the result is [A] and [B+C].
        for(int clusterListIndex = 0 ; clusterListIndex < locationClusteredMediaClusterList.size() ; clusterListIndex++) {
            List<MediaCluster> currentClusterList = locationClusteredMediaClusterList.get(clusterListIndex);

            if (tempClusteredMediaClusterList.size() == 0) {
                tempClusteredMediaClusterList.addAll(currentClusterList);
            } else {
                // The comparison uses the previous raw group, not the running merged list.
                List<MediaCluster> lastClusterList = locationClusteredMediaClusterList.get(clusterListIndex-1);

                if (shouldCollateClusterLists(lastClusterList, currentClusterList)) {
                    tempClusteredMediaClusterList.addAll(currentClusterList);
                } else {
                    //Create a new list with everything done so far if not empty
                    collatedClusteredMediaClusterList.add(tempClusteredMediaClusterList);

                    //Initialize a new list with the current list content
                    tempClusteredMediaClusterList = new ArrayList<>();
                    tempClusteredMediaClusterList.addAll(currentClusterList);
                }
            }

            //Handle last case specially since it would not have found previous to tie in
            //   and we need to add current list to collate
            if (clusterListIndex == locationClusteredMediaClusterList.size() - 1) {
                // The last running list is added here, because no later group would close it.
                collatedClusteredMediaClusterList.add(tempClusteredMediaClusterList);
            }
        }
        Log.i(TAG, "generateBasicEventsWithMediaClusterList: collatedClusteredMediaClusterList size : " + collatedClusteredMediaClusterList.size());

        // merge consecutive clusters with null location
        List<Integer> nullClusterListIndex = new ArrayList<>();
        List<List<MediaCluster>> furtherCollatedClusteredMediaClusterList = new ArrayList<>(); // List of time clusters grouped by type


        // Second walk: merged lists with no approximate location are held back by index until the
        // next located list arrives. They are then placed by time between that list and the
        // located list before them.
        for(int index = 0 ; index < collatedClusteredMediaClusterList.size() ; index++) {
            List<MediaCluster> mediaClusterListToProcess = collatedClusteredMediaClusterList.get(index);

            boolean hasLocation = true;
            // Handle null cluster scenarios
            if(MVClusteringUtils.getApproximateLocationOfMediaClusterList(mediaClusterListToProcess) == null) {
                hasLocation = false;
                nullClusterListIndex.add(index);
            }

            // Trailing unlocated lists have no located list after them, so each is added as its
            // own group.
            if(index == collatedClusteredMediaClusterList.size()-1 && !hasLocation) {
                for (Integer nullIndex : nullClusterListIndex) {
                    furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(nullIndex));
                }
                break;
            }

            if(hasLocation) {
                if(nullClusterListIndex.size() == 0) {
                    furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(index));
                } else if(nullClusterListIndex.size() > 0) {
                    if(nullClusterListIndex.get(0)>0) {
                        // Treats the last added group as the located list just before the first
                        // pending unlocated list. It is taken back out so those lists can be
                        // appended to it.
                        List<MediaCluster> removedMediaClusterList = furtherCollatedClusteredMediaClusterList.remove(furtherCollatedClusteredMediaClusterList.size()-1);  // remove previous list since it will be merged with nulls

                        List<MediaCluster> previousMediaClusterList = collatedClusteredMediaClusterList.get(nullClusterListIndex.get(0)-1);
                        Location previousLocation =  MVClusteringUtils.getApproximateLocationOfMediaClusterList(previousMediaClusterList);

                        List<MediaCluster> nextMediaClusterList = collatedClusteredMediaClusterList.get(index);
                        Location nextLocation = MVClusteringUtils.getApproximateLocationOfMediaClusterList(nextMediaClusterList);

                        // Unlocated lists may be bridged over 36 h only if both surrounding places
                        // are more than twice thresholdDistance from home and less than four times
                        // thresholdDistance from each other. Otherwise the limit is 12 h.
                        float thresholdHours = BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME;
                        if ((this.assumedHomeLocation != null)
                                && (MVClusteringUtils.getDistanceBetweenLocations(previousLocation, this.assumedHomeLocation) > (thresholdDistance * 2))
                                && (MVClusteringUtils.getDistanceBetweenLocations(nextLocation, this.assumedHomeLocation) > (thresholdDistance * 2))
                                && (MVClusteringUtils.getDistanceBetweenLocations(previousLocation, nextLocation) < (thresholdDistance * 4))) {
                            thresholdHours = BASIC_EVENT_THRESHOLD_HOURS_APART_AWAY_FROM_HOME;
                        }

                        // assume that the previous and next locations are the same, if previous location and next diff but current null
                        // if previous and next same location, merge them
                        // if previous and next diff, split previous into two event groups, add found nulls to respective groups

                        List<MediaCluster> tempMediaClusterList = new ArrayList<>();
                        tempMediaClusterList.addAll(removedMediaClusterList);

                        long endTimestamp = tempMediaClusterList.get(tempMediaClusterList.size() - 1).getEndTimestampMs();

                        // Each unlocated list joins the open group if its first cluster starts
                        // within thresholdHours of the group's end. If not, the open group is
                        // closed and the unlocated list starts a new one. Example at 12 h: the
                        // group ends at hour 10 and the list starts at hour 18, a gap of 8 h, so
                        // it joins.
                        for (int nullIndex = 0; nullIndex < nullClusterListIndex.size(); nullIndex++) {
                            List<MediaCluster> nullMediaClusterList = collatedClusteredMediaClusterList.get(nullClusterListIndex.get(nullIndex));

                            MediaCluster nullCluster = nullMediaClusterList.get(0);
                            if (nullCluster.getStartTimestampMs() - endTimestamp < thresholdHours * 60 * 60 * 1000) {
                                //Slap into the existing group
                                tempMediaClusterList.addAll(nullMediaClusterList);
                            } else {
                                //create a new group
                                furtherCollatedClusteredMediaClusterList.add(tempMediaClusterList);

                                //Initialize a new list with the current list content
                                tempMediaClusterList = new ArrayList<>();
                                tempMediaClusterList.addAll(nullMediaClusterList);
                            }
                            endTimestamp = tempMediaClusterList.get(tempMediaClusterList.size() - 1).getEndTimestampMs();

                            //Handle last case specially
                            if(nullIndex == nullClusterListIndex.size()-1) {
                                // After the last unlocated list, the open group is closed. The
                                // located list then joins it by the same gap test, or is added as
                                // its own group.
                                furtherCollatedClusteredMediaClusterList.add(tempMediaClusterList);

                                //check if timegap between last null cluster and the current cluster
                                MediaCluster currentCluster = nextMediaClusterList.get(0);
                                if (currentCluster.getStartTimestampMs() - endTimestamp < thresholdHours * 60 * 60 * 1000) {
                                    //Slap into the existing group
                                    furtherCollatedClusteredMediaClusterList.get(furtherCollatedClusteredMediaClusterList.size()-1).addAll(nextMediaClusterList);
                                } else {
                                    //create a new group
                                    furtherCollatedClusteredMediaClusterList.add(nextMediaClusterList);
                                }
                            }
                        }
                    } else {
                        // all preceding lists are lists containing all nulls, add to further collated list first
                        for (Integer nullIndex : nullClusterListIndex) {
                            // Unlocated lists at the very start have no located list before them,
                            // so each is kept as its own group ahead of the located list.
                            furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(nullIndex));
                        }
                        furtherCollatedClusteredMediaClusterList.add(collatedClusteredMediaClusterList.get(index));
                    }
                    // Reset so the next run of unlocated lists is tracked from scratch.
                    nullClusterListIndex = new ArrayList<>();
                }
            }
        }

        Log.i(TAG, "generateBasicEventsWithMediaClusterList: furtherCollatedClusteredMediaClusterList size : " + furtherCollatedClusteredMediaClusterList.size());

        //Process the time clusters
        Collections.reverse(furtherCollatedClusteredMediaClusterList);
        // Groups are saved newest first. Only groups whose summed photo count reaches
        // minRequiredMediaCount become events; for example, 25 photos fall short of the default
        // 30.
        for(int index = 0; index < furtherCollatedClusteredMediaClusterList.size(); index++) {
            List<MediaCluster> list = furtherCollatedClusteredMediaClusterList.get(index);

            if(getMediaCountForMediaClusterList(list) >= minRequiredMediaCount) {
                MediaEvent event = createEvent(EVENT_TYPE_BASIC, list);

                this.eventsDB.saveEventItem(event);

                Log.i(TAG, "generateBasicEventsWithMediaClusterList: Added new event");

                //Message event to observers
                resultCallback.onFoundNewEvent(event);
            }
        }
    }

    /**
     * Rebuilds memories events on every run. Basic events are sorted by start time. For each gap
     * longer than 30 days, media from 30 days after the earlier event up to the later event's
     * start form one candidate. The window after the latest event, up to now, is handled the same
     * way. A candidate needs at least twice minRequiredMediaCount photos. Example: events ending
     * at day 0 and starting at day 75 give a query from day 30 to day 75.
     */
    private void updateMemoriesEventsIfRequired(MediaEventsCallback resultCallback) {
        //Remove all "memories" events as they are calculated at runtime
        List<MediaEvent> memoriesEvents = this.eventsDB.loadEventsOfType(EVENT_TYPE_MEMORIES);
        if(memoriesEvents != null && memoriesEvents.size() > 0) {
            for(MediaEvent event : memoriesEvents)   {
                this.eventsDB.deleteEvent(event);
            }
        }

        List<MediaEvent> basicEvents = this.eventsDB.loadEventsOfType(EVENT_TYPE_BASIC);
        if(basicEvents == null || basicEvents.size() == 0) {
            return;
        }

        Collections.sort(basicEvents, new MediaEventTimestampComparator());  //sort events by start time

        if(basicEvents.size() > 1) {
            //Process only in cases where we have 2 or more events

            for(int index = 1; index < basicEvents.size(); index++) {
                MediaEvent previousEvent = basicEvents.get(index - 1);
                MediaEvent currentEvent = basicEvents.get(index);

                //Check if difference between events is more than the dry spell
                if((currentEvent.getEventStartTimeMs() - previousEvent.getEventEndTimeMs()) > DRY_SPELL_DURATION_REQUIRED_MS) {
                    Log.i(TAG, "updateMemoriesEventsIfRequired: Time gap between events greater than dry spell duration required");
                    //Retrieve the clusters between the two events
                    List<MediaCluster> mediaClusterList = clusteringDB.loadClusterItemsInTimerange(previousEvent.getEventEndTimeMs()+DRY_SPELL_DURATION_REQUIRED_MS, currentEvent.getEventStartTimeMs());
                    Log.i(TAG, "updateMemoriesEventsIfRequired: Query Start : "+ (previousEvent.getEventEndTimeMs()+DRY_SPELL_DURATION_REQUIRED_MS) + ", End : " + (currentEvent.getEventStartTimeMs()));
                    // A null list here ends the whole method, including the after-last-event step
                    // below.
                    if(mediaClusterList == null) {
                        return;
                    }

                    //Check if the number of photos meet the requirements
                    if(getMediaCountForMediaClusterList(mediaClusterList) >= minRequiredMediaCount * 2) {
                        //Sort the clusters by timestamp
                        Collections.sort(mediaClusterList, new MediaClusterTimestampComparator());

                        // Sorted before this, so createEvent takes the start from the earliest
                        // cluster and the end from the latest.
                        MediaEvent mediaEvent = createEvent(EVENT_TYPE_MEMORIES, mediaClusterList);

                        eventsDB.saveEventItem(mediaEvent);

                        Log.i(TAG, "updateMemoriesEventsIfRequired: Added new event");

                        //Message event to observers
                        resultCallback.onFoundNewEvent(mediaEvent);
                    }
                }
            }
        }

        //Process the last item
        Log.i(TAG, "updateMemoriesEventsIfRequired: handling last event or single basic event");
        // Also runs when there is a single basic event. The window starts 30 days after its end,
        // so nothing is found until that much time has passed.
        MediaEvent lastEvent = basicEvents.get(basicEvents.size() - 1);

        //Retrieve the clusters after the last event
        List<MediaCluster> mediaClusterList = clusteringDB.loadClusterItemsInTimerange(lastEvent.getEventEndTimeMs()+DRY_SPELL_DURATION_REQUIRED_MS, System.currentTimeMillis());
        Log.i(TAG, "updateMemoriesEventsIfRequired: Query Start : "+ (lastEvent.getEventEndTimeMs()+DRY_SPELL_DURATION_REQUIRED_MS) + ", End : " + (System.currentTimeMillis()));
        if(mediaClusterList == null) {
            return;
        }

        //Check if the number of photos meet the requirements
        if(getMediaCountForMediaClusterList(mediaClusterList) >= minRequiredMediaCount * 2) {
            //Sort the clusters by timestamp
            Collections.sort(mediaClusterList, new MediaClusterTimestampComparator());

            MediaEvent mediaEvent = createEvent(EVENT_TYPE_MEMORIES, mediaClusterList);

            eventsDB.saveEventItem(mediaEvent);

            Log.i(TAG, "updateMemoriesEventsIfRequired: Added new event");

            //Message event to observers
            resultCallback.onFoundNewEvent(mediaEvent);
        }
    }

    /**
     * Rebuilds location events on every run, regardless of time. Located clusters are grouped by
     * DBScan with a fixed eps, and each group becomes one event. All clusters at (0,0) together
     * form one more event. No photo-count minimum applies here.
     */
    private void updateLocationEvents(MediaEventsCallback resultCallback) {
        //Remove all "location" events as they are calculated at runtime
        List<MediaEvent> locationEvents = this.eventsDB.loadEventsOfType(EVENT_TYPE_LOCATION);
        if(locationEvents != null && locationEvents.size() > 0) {
            for(MediaEvent event : locationEvents)   {
                this.eventsDB.deleteEvent(event);
            }
        }

        List<MediaCluster> mediaClusterList = clusteringDB.loadAllClusters();
        Collections.reverse(mediaClusterList);

        List<MediaCluster> noLocationClusterList = new ArrayList<>();
        List<MediaCluster> locationClusterList = new ArrayList<>();
        for(MediaCluster mediaCluster : mediaClusterList)   {
            // A cluster counts as unlocated only when both coordinates are exactly 0.0.
            if(Double.compare(mediaCluster.getAverageLatitude(), 0.0) == 0 && Double.compare(mediaCluster.getAverageLongitude(), 0.0) == 0)   {
                noLocationClusterList.add(mediaCluster);
            } else {
                locationClusterList.add(mediaCluster);
            }
        }

        DBScan dbScan = new DBScan();
        dbScan.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
        dbScan.setEps(LOCATION_EVENT_DISTANCE_THRESHOLD); //Fix at 10km
        dbScan.setMediaClusterList(locationClusterList);

        List<List<MediaCluster>> locationClusteredMediaClusterList = dbScan.applyLocationClustering();
        if(locationClusteredMediaClusterList != null) {
            for (List<MediaCluster> list : locationClusteredMediaClusterList) {
                MediaEvent event = createEvent(EVENT_TYPE_LOCATION, list);

                eventsDB.saveEventItem(event);

                //Message event to observers
                resultCallback.onFoundNewEvent(event);
            }
        }

        if(noLocationClusterList.size() > 0)   {
            // createEvent takes start and end from the first and last entries as they stand, and
            // this list is not sorted here.
            MediaEvent event = createEvent(EVENT_TYPE_LOCATION, noLocationClusterList);

            eventsDB.saveEventItem(event);

            //Message event to observers
            resultCallback.onFoundNewEvent(event);
        }
    }

    // Estimates the home location by clustering located media, recent clusters first, all clusters as fallback
    private Location getAssumedHomeLocation() {
        // Unlocated (0,0) clusters are dropped, and the rest are grouped by DBScan with the
        // utility's threshold. MVClusteringUtils then derives a location from the groups. With no
        // clusters at all, the first attempt is skipped.
        List<MediaCluster> validRecentMediaCluster = null;
        Location assumedLocation = null;
        MediaCluster lastCluster = clusteringDB.loadLastClusterItem();

        DBScan dbScan = new DBScan();
        if(lastCluster != null) {
            //4 months working set
            long timeRange = (3 * 4 * 30 * 24 * 60 * 60 * 1000L);
            long queryStartTime = lastCluster.getEndTimestampMs() - timeRange;
            long queryEndTime = lastCluster.getEndTimestampMs();

            //Retrieve the top cluster candidates for assuming home location
            List<MediaCluster> recentMediaCluster = this.clusteringDB.loadClusterItemsInTimerange(queryStartTime, queryEndTime);

            validRecentMediaCluster = new ArrayList<>();
            for (MediaCluster mediaCluster : recentMediaCluster) {
                if (Double.compare(mediaCluster.getAverageLatitude(), 0.0) == 0 &&
                        Double.compare(mediaCluster.getAverageLongitude(), 0.0) == 0) {
                    continue;
                }

                validRecentMediaCluster.add(mediaCluster);
            }

            // A local variable: this threshold is not doubled and leaves the field unchanged.
            double thresholdDistance = MVClusteringUtils.getLocationClusteringThresholdDistanceFromClusterList(validRecentMediaCluster);
            Log.i(TAG, "getAssumedHomeLocation: thresholdDistance : " + thresholdDistance);

            dbScan.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
            dbScan.setEps(thresholdDistance);//units is required distance unit eg. meters
            dbScan.setMediaClusterList(validRecentMediaCluster);

            assumedLocation = MVClusteringUtils.assumeHomeLocationFromClusteredMediaList(dbScan.applyLocationClustering());
        }

        if (assumedLocation == null) {
            Log.i(TAG, "getAssumedHomeLocation: location for recent 4 months invalid, using all clusters");
            validRecentMediaCluster = this.clusteringDB.loadAllClusters();
            List<MediaCluster> validRecentMediaClusterSorted = new ArrayList<>();
            for (MediaCluster mediaCluster : validRecentMediaCluster) {
                if (Double.compare(mediaCluster.getAverageLatitude(), 0.0) == 0 &&
                        Double.compare(mediaCluster.getAverageLongitude(), 0.0) == 0) {
                    continue;
                }
                validRecentMediaClusterSorted.add(mediaCluster);
            }
            // No local is declared in this block, so this writes the field. updateBasicEvents
            // replaces it with the doubled value right after this method returns.
            thresholdDistance = MVClusteringUtils.getLocationClusteringThresholdDistanceFromClusterList(validRecentMediaClusterSorted);
            Log.i(TAG, "getAssumedHomeLocation: thresholdDistance : " + thresholdDistance);

            // The same DBScan instance is reused, keeping the min-points setting from the first
            // attempt when that attempt ran.
            dbScan.setEps(thresholdDistance);//units is required distance unit eg. meters
            dbScan.setMediaClusterList(validRecentMediaClusterSorted);

            assumedLocation = MVClusteringUtils.assumeHomeLocationFromClusteredMediaList(dbScan.applyLocationClustering());
        }

        return assumedLocation;
    }

    // Assume each cluster list contain at least one cluster
    private boolean shouldCollateClusterLists(List<MediaCluster> lastClusterList, List<MediaCluster> currentClusterList) {
        boolean shouldTie = false;

        // The gap runs from the end of the previous group's last cluster to the start of this
        // group's first cluster, so both lists must be non-empty.
        Date lastClusterEndTime = new Date(lastClusterList.get(lastClusterList.size() - 1).getEndTimestampMs());
        Date currentClusterStartTime = new Date(currentClusterList.get(0).getStartTimestampMs());

        long timeWindow = currentClusterStartTime.getTime() - lastClusterEndTime.getTime();

        /*
            Check if this relates to a previous cluster type
            ie. Check the type (vacation, office hours, etc)
                only if the timewindow is large enough. We ASSUME this gap can give us a picture on
                whether we've changed from a "work" pattern to a "vacation" pattern.
         */
        Location lastLocationPoint = MVClusteringUtils.getApproximateLocationOfMediaClusterList(lastClusterList);
        Location currentLocationPoint = MVClusteringUtils.getApproximateLocationOfMediaClusterList(currentClusterList);

        // if lastLocationPoint or currentLocationPoint is null, dont collate
        if((lastLocationPoint == null) || (currentLocationPoint == null)) {
            Log.i(TAG, "shouldCollateClusterLists: null location detected");
            return false;
        }

        float thresholdHours = BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME;
        boolean isAwayFromHome = false;
            // Counts as away when a home is known and either point is at least twice
            // thresholdDistance from it. Then 36 h applies, and further down a distance under four
            // times thresholdDistance still counts as the same trip.
            if ((this.assumedHomeLocation != null)
                    && (!(MVClusteringUtils.getDistanceBetweenLocations(lastLocationPoint.getLatitude(), lastLocationPoint.getLongitude(), assumedHomeLocation.getLatitude(), assumedHomeLocation.getLongitude()) < (thresholdDistance * 2))
                    || !(MVClusteringUtils.getDistanceBetweenLocations(currentLocationPoint.getLatitude(), currentLocationPoint.getLongitude(), assumedHomeLocation.getLatitude(), assumedHomeLocation.getLongitude()) < (thresholdDistance *2 )))
                    ){
                thresholdHours = BASIC_EVENT_THRESHOLD_HOURS_APART_AWAY_FROM_HOME;
                isAwayFromHome = true;
            } else {
                thresholdHours = BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME;
            }


        // Near home, groups on different days of the month get only 2 h. Example: a 5 h gap from
        // hour 22 to hour 3 of the next day fails, since 5 ≥ 2. The same 5 h gap within one day
        // passes (5 < 12) if the places are within thresholdDistance.
        if(thresholdHours == BASIC_EVENT_THRESHOLD_HOURS_APART_NEAR_HOME) {
            // getCalendarForNow only supplies a calendar in the default time zone; setTime
            // replaces its current time at once.
            Calendar lastClusterCalendar = getCalendarForNow();
            lastClusterCalendar.setTime(lastClusterEndTime);
            int lastClusterDate = lastClusterCalendar.get(Calendar.DATE);

            Calendar currentClusterCalendar = getCalendarForNow();
            currentClusterCalendar.setTime(currentClusterStartTime);
            int currentClusterDate = currentClusterCalendar.get(Calendar.DATE);

            // clusters on different days get a shorter threshold
            if(lastClusterDate != currentClusterDate) thresholdHours = 2;
        }

        // Hours as a float, for example 9,000,000 / 3,600,000 = 2.5.
        if(timeWindow / 3600000.0f < thresholdHours) {
            //Assume that the two clusters are close to each other i.e. same trip

            double locationDistance = MVClusteringUtils.getDistanceBetweenLocations(lastLocationPoint.getLatitude(), lastLocationPoint.getLongitude(), currentLocationPoint.getLatitude(), currentLocationPoint.getLongitude());
            if(locationDistance < thresholdDistance) {
                return true;    //Early terminate check
            } else {
                if(isAwayFromHome) {
                    if(locationDistance < (4*thresholdDistance)) {
                        return true;
                    }
                }
            }
        }

        // Reached when the gap test or the distance test fails. shouldTie is never changed, so
        // this returns false.
        return shouldTie;
    }

    private static Calendar getCalendarForNow() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        return calendar;
    }

    /**
     * Sums getPhotoCount over the list. An empty list gives 0, so it meets no positive minimum.
     */
    private static int getMediaCountForMediaClusterList(List<MediaCluster> mediaClusterList) {
        int count = 0;
        for(MediaCluster item : mediaClusterList) {
            count += item.getPhotoCount();
        }
        return count;
    }

    /**
     * The list must be non-empty and in time order, because the start comes from the first cluster
     * and the end from the last. The Vs fields start as false, 0, empty and 0.
     */
    private MediaEvent createEvent(String eventType, List<MediaCluster> mediaClusterList) {
        MediaEvent event = new MediaEvent();

        event.setEventType(eventType);

        event.setEventStartTimeMs(mediaClusterList.get(0).getStartTimestampMs());
        event.setEventEndTimeMs(mediaClusterList.get(mediaClusterList.size() - 1).getEndTimestampMs());
        event.setMediaClusterList(mediaClusterList);

        event.setVsCreated(false);
        event.setVsCreationDate(0L);
        event.setVsStyle("");
        event.setVsRating(0);
        return event;
    }

    private List<MediaEvent> loadAllTimeDependentEventsChronologically() {
        List<MediaEvent> basicEventList = this.eventsDB.loadEventsOfType(EVENT_TYPE_BASIC);
        List<MediaEvent> memoryEventList = this.eventsDB.loadEventsOfType(EVENT_TYPE_MEMORIES);

        if(basicEventList == null)  basicEventList = new ArrayList<>();

        if(memoryEventList == null) memoryEventList = new ArrayList<>();

        if((basicEventList.size() == 0) && (memoryEventList.size() == 0))    return null;

        List<MediaEvent> mediaEventList = new ArrayList<>();
        mediaEventList.addAll(basicEventList);
        mediaEventList.addAll(memoryEventList);

        Collections.sort(mediaEventList, new MediaEventTimestampComparator());

        return mediaEventList;
    }

    /**
     * Orders clusters by ascending start time. Equal starts compare as 0, so Collections.sort
     * keeps their existing relative order.
     */
    private class MediaClusterTimestampComparator implements Comparator<MediaCluster> {
        @Override
        public int compare(MediaCluster o1, MediaCluster o2) {
            if(o1.getStartTimestampMs() < o2.getStartTimestampMs()) return -1;
            else if(o1.getStartTimestampMs() == o2.getStartTimestampMs()) return 0;
            return 1;
        }
    }

    /**
     * Orders events by ascending start time only; end times are not compared, so ties keep their
     * existing order.
     */
    private class MediaEventTimestampComparator implements Comparator<MediaEvent> {
        @Override
        public int compare(MediaEvent o1, MediaEvent o2) {
            if(o1.getEventStartTimeMs() < o2.getEventStartTimeMs()) return -1;
            else if(o1.getEventStartTimeMs() == o2.getEventStartTimeMs()) return 0;
            return 1;
        }
    }
}
