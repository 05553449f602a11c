/*
 * Groups a list of media items into collections and reports each one through a callback as it is
 * built. findCollections checks its inputs, clusters the items with MediaClusteringEngine, then
 * builds either basic collections (events in time and place) or location collections (groups of
 * places within 10 km). It then optionally adds last-weekend and last-month collections, and
 * finally passes every collection to onComplete. The setters must be called before
 * findCollections, because the inputs and thresholds are read from fields. A cluster whose average
 * latitude and longitude are both exactly 0.0 is treated as having no location.
 */
package com.dranoto.mediacollections;

import android.location.Location;
import android.util.Log;

import com.dranoto.mediacollections.algorithm.ChronologicalLocationClusteringEngine;
import com.dranoto.mediacollections.algorithm.DBScanLocationClusteringEngine;
import com.dranoto.mediacollections.algorithm.MediaClusteringEngine;
import com.dranoto.mediacollections.data.MediaCluster;
import com.dranoto.mediacollections.data.MediaCollection;
import com.dranoto.mediacollections.data.MediaItem;
import com.dranoto.v3.collection.CollectionEngine;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * @brief MediaCollectionsEngine
 */
public class MediaCollectionsEngine {
    private static final String TAG = "MediaCollectionsEngine";

    /**
     * @brief COLLECTION_TYPE_LOCATION
     */
    public static final String COLLECTION_TYPE_LOCATION = "collection_type_location";
    /**
     * Collection type keys, compared with equals in findCollections; the caller picks basic or
     * location, and the weekend and month types are assigned here.
     */
    public static final String COLLECTION_TYPE_BASIC = "collection_type_basic";
    public static final String COLLECTION_TYPE_LAST_WEEKEND = "collection_type_last_weekend";
    public static final String COLLECTION_TYPE_LAST_MONTH = "collection_type_last_month";

    /**
     * Passed to both location clustering engines as their minimum points.
     */
    private static final int LOCATION_CLUSTERING_MIN_POINTS = 1;
    /**
     * One hour in milliseconds, used to turn the hour thresholds into timestamp gaps.
     */
    private static final long HOUR_MS = 60 * 60 * 1000L;
    // Clusters that are within 10 km of each other are classified
    // as being of the same location
    private static final float LOCATION_COLLECTION_DISTANCE_THRESHOLD = 10000.0f;
    // Clusters that are less than 12 or 36 hours apart are classified
    // as being of the same event
    private static final int BASIC_COLLECTION_THRESHOLD_HOURS_APART_NEAR_HOME = 12;
    /**
     * Used when the clusters being joined lie away from the assumed home location.
     */
    private static final int BASIC_COLLECTION_THRESHOLD_HOURS_APART_AWAY_FROM_HOME = 36;

    /**
     * In the travel-time check, distance / 250 * 1000 is read as milliseconds, so this acts as 250
     * distance units per second. For 1,000,000 m that gives 4,000,000 ms, about 67 minutes.
     */
    private static final double APPROXIMATE_FLIGHT_SPEED = 250.0;
    /**
     * Replaces a thresholdDistance of exactly 0.0 on the basic path. It becomes the clustering eps
     * and the base for the 2x and 4x home and distance checks.
     */
    private static final double DISTANCE_THRESHOLD_DEFAULT = 5000.0; // meters
    /**
     * Gap under which a cluster with no location takes the location of a neighbouring cluster.
     */
    private static final long LOCATION_CORRECTION_THRESHOLD_HOURS = 4;

    /**
     * Applies twice: findCollections does nothing unless the whole list has at least this many
     * items, and a basic collection is emitted only if its clusters hold at least this many media
     * in total.
     */
    private int minRequiredMediaCount = 30;
    /**
     * A null list, or one with fewer items than minRequiredMediaCount, makes findCollections
     * return without calling the callback at all.
     */
    private List<MediaItem> mediaItemList = null;
    /**
     * When null, shouldCollateClusterLists always uses the near-home thresholds and the queued
     * merge never switches to the 36-hour limit.
     */
    private Location assumedHomeLocation = null;
    /**
     * Distance threshold for the basic path. 0.0 means unset: updateBasicCollections overwrites it
     * with the default, and the new value stays for later calls.
     */
    private double thresholdDistance = 0.0;

    /**
     * Read in findCollections with no null check, so it must be set before findCollections runs.
     */
    private CollectionEngine.CollectionEngineParameters collectionEngineParameters;
    /**
     * Recreated on each findCollections call. Every builder appends the collections it emits, and
     * the list is handed to onComplete.
     */
    private List<MediaCollection> allCollections = null;

    /**
     * @brief getMinRequiredMediaCount
     * @return
     */
    public int getMinRequiredMediaCount() {
        return minRequiredMediaCount;
    }
    /**
     * @brief setMinRequiredMediaCount
     * @param minRequiredMediaCount
     */
    public void setMinRequiredMediaCount(int minRequiredMediaCount) {
        // Changes both the whole-list minimum and the per-collection media minimum.
        this.minRequiredMediaCount = minRequiredMediaCount;
    }
    /**
     * @brief getMediaItemList
     * @return
     */
    public List<MediaItem> getMediaItemList() {
        return mediaItemList;
    }
    /**
     * @brief setMediaItemList
     * @param mediaItemList
     */
    public void setMediaItemList(List<MediaItem> mediaItemList) {
        // Only the reference is stored. Later calls read the list as it is at that time.
        this.mediaItemList = mediaItemList;
    }
    /**
     * @brief setAssumedHomeLocation
     * @param assumedHomeLocation
     */
    public void setAssumedHomeLocation(Location assumedHomeLocation) {
        this.assumedHomeLocation = assumedHomeLocation;
    }
    /**
     * @brief getAssumedHomeLocation
     * @return
     */
    public Location getAssumedHomeLocation() {
        return assumedHomeLocation;
    }
    /**
     * @brief getThresholdDistance
     * @return
     */
    public double getThresholdDistance() {
        return thresholdDistance;
    }
    /**
     * @brief setThresholdDistance
     * @param thresholdDistance
     */
    public void setThresholdDistance(double thresholdDistance) {
        this.thresholdDistance = thresholdDistance;
    }
    /**
     * @brief getCollectionEngineParameters
     * @return
     */
    public CollectionEngine.CollectionEngineParameters getCollectionEngineParameters() {
        return collectionEngineParameters;
    }
    /**
     * @brief setCollectionEngineParameters
     * @param collectionEngineParameters
     */
    public void setCollectionEngineParameters(CollectionEngine.CollectionEngineParameters collectionEngineParameters) {
        this.collectionEngineParameters = collectionEngineParameters;
    }
    /**
     * @brief findCollections
     * @param collectionType
     * @param callback
     */
    public void findCollections(String collectionType, MediaCollectionsCallback callback) {
        // Each of the three guards below only logs and returns, so the callback gets neither
        // onFoundNewCollection nor onComplete.
        if(collectionType == null) {
            Log.i(TAG, "findCollections: collection type not set");
            return;
        }

        if(mediaItemList == null || mediaItemList.size() < minRequiredMediaCount) {
            Log.i(TAG, "findCollections: invalid media item list");
            return;
        }

        if(callback == null) {
            Log.i(TAG, "findCollections: callback is null");
            return;
        }

        // Clusters the items once. The basic path sorts this list and rewrites cluster locations
        // in place.
        MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine();
        List<MediaCluster> mediaClusterList = mediaClusteringEngine.clusterMediaItems(mediaItemList);

        // Reset here, so collections from an earlier call are not reported again.
        allCollections = new ArrayList<MediaCollection>();

        // first get all basic or location based collections
        if(collectionType.equals(COLLECTION_TYPE_BASIC)) {
            updateBasicCollections(mediaClusterList, callback);
        } else if(collectionType.equals(COLLECTION_TYPE_LOCATION)) {
            updateLocationCollections(mediaClusterList, callback);
        }

        // next, check for last weekend collection
        if(getCollectionEngineParameters().isSupportLastWeekendCollection()) {
            addLastWeekendCollection(mediaItemList, callback);
        }

        // last, check for last month collection
        if(getCollectionEngineParameters().isSupportLastMonthCollection()) {
            addLastMonthCollection(mediaItemList, callback);
        }

        // Called once, after every onFoundNewCollection call made during this run.
        callback.onComplete(allCollections);
    }

    /**
     * Finds the Saturday and Sunday of the previous Monday-based week in the default time zone and
     * clusters the items taken on those two days. The result is emitted as one collection. Any
     * exception is caught and printed, so a failure only leaves this collection out. If the
     * clusterer returns an empty list, the get(0) in createCollection throws and the catch
     * swallows it.
     */
    private void addLastWeekendCollection(List<MediaItem> mediaItemList, MediaCollectionsCallback callback) {
        Log.i(TAG, "addLastWeekendCollection: +");

        try {

            List<MediaItem> lastWeekendMediaItemList = new ArrayList<MediaItem>();

            ArrayList<String> lastWeekendDate = new ArrayList<String>();

            Calendar now = GregorianCalendar.getInstance();
            // With Monday as the first day, setting DAY_OF_WEEK to Monday moves to the Monday of
            // the current week. On a Wednesday that is two days back, and on a Sunday six days
            // back.
            now.setFirstDayOfWeek(Calendar.MONDAY);
            int firstDayOfWeek = now.getFirstDayOfWeek();
            now.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

            // Moves back to the Monday of the previous week.
            now.add(Calendar.DAY_OF_WEEK, -7);

            // Monday plus 5 days is that week's Saturday. Adding days rolls over month and year
            // boundaries correctly.
            now.add(Calendar.DAY_OF_MONTH, 5);
            // The key joins year, zero-based month and day of month with dashes, so 9 March
            // 2024 becomes "2024-2-9". Media items are keyed the same way below, so only
            // the calendar date is compared and the time of day is ignored.
            String strSaturdayDate = String.valueOf(now.get(Calendar.YEAR)) + "-" + String.valueOf(now.get(Calendar.MONTH)) + "-" + String.valueOf(now.get(Calendar.DAY_OF_MONTH));
            lastWeekendDate.add(strSaturdayDate);

            // Saturday plus one day gives Sunday; the key is built the same way.
            now.add(Calendar.DAY_OF_MONTH, 1);
            String strSundayDate = String.valueOf(now.get(Calendar.YEAR)) + "-" + String.valueOf(now.get(Calendar.MONTH)) + "-" + String.valueOf(now.get(Calendar.DAY_OF_MONTH));
            lastWeekendDate.add(strSundayDate);

            for (String strDate : lastWeekendDate) {
                Log.i(TAG, "addLastWeekendCollection: lastWeekendDate: " + strDate);
            }

            // The calendar is reused for each item's timestamp. Both weekend keys were already
            // built, so overwriting its time is harmless.
            for (MediaItem mediaItem : mediaItemList) {

                Log.i(TAG, "addLastWeekendCollection: mediaItem.getTimestamp(): " + mediaItem.getTimestamp());

                now.setTimeInMillis(mediaItem.getTimestamp());
                String strMediaItemDate = String.valueOf(now.get(Calendar.YEAR)) + "-" + String.valueOf(now.get(Calendar.MONTH)) + "-" + String.valueOf(now.get(Calendar.DAY_OF_MONTH));

                Log.i(TAG, "addLastWeekendCollection: strMediaItemDate: " + strMediaItemDate);

                // A match on either key selects the item, whatever its time of day.
                if (lastWeekendDate.contains(strMediaItemDate)) {
                    Log.i(TAG, "addLastWeekendCollection: >> add, mediaItem: " + mediaItem);
                    lastWeekendMediaItemList.add(mediaItem);
                }
            }

            Log.i(TAG, "addLastWeekendCollection: lastWeekendMediaItemList.size: " + lastWeekendMediaItemList.size());

            MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine();
            List<MediaCluster> lastWeekendMediaClusterList = mediaClusteringEngine.clusterMediaItems(lastWeekendMediaItemList);
            if (lastWeekendMediaClusterList != null) {
                Log.i(TAG, "addLastWeekendCollection: lastWeekendMediaClusterList.size: " + lastWeekendMediaClusterList.size());

                // add last weekend collection
                MediaCollection lastWeekendCollection = createCollection(COLLECTION_TYPE_LAST_WEEKEND, lastWeekendMediaClusterList);
                callback.onFoundNewCollection(lastWeekendCollection);
                allCollections.add(lastWeekendCollection);
            }
            else {
                Log.i(TAG, "addLastWeekendCollection: lastMonthMediaClusterList is null!");
            }
        }
        catch (Throwable t) {

            t.printStackTrace();
        }
    }

    /**
     * Selects the items whose timestamp falls in the previous calendar month, in the default time
     * zone, clusters them and emits one collection. As with the weekend step, a thrown exception
     * is printed and no collection is added.
     */
    private void addLastMonthCollection(List<MediaItem> mediaItemList, MediaCollectionsCallback callback) {

        Log.i(TAG, "addLastMonthCollection: +");

        try {

            List<MediaItem> lastMonthMediaItemList = new ArrayList<MediaItem>();

            Calendar now = Calendar.getInstance();
            // set to current time, then deal with month/year underflow
            now.setTimeInMillis(System.currentTimeMillis());

            int currentYear = now.get(Calendar.YEAR);
            int currentMonth = now.get(Calendar.MONTH);

            int targetYear = currentYear;
            int targetMonth = currentMonth - 1;

            // Calendar months are zero-based, so January gives -1. That is rewritten to December
            // (11) of the previous year: month 0 of year Y gives month 11 of year Y-1.
            if (targetMonth < 0) {
                targetYear = currentYear - 1;
                targetMonth = 11;
            }

            Log.i(TAG, "addLastMonthCollection: currentYear: " + currentYear + ", currentMonth: " + currentMonth + ", targetYear: " + targetYear + ", targetMonth: " + targetMonth);

            for (MediaItem mediaItem : mediaItemList) {

                Log.i(TAG, "addLastMonthCollection: mediaItem.getTimestamp(): " + mediaItem.getTimestamp());

                // Reuses the calendar; the target year and month are already stored in local
                // variables.
                now.setTimeInMillis(mediaItem.getTimestamp());

                int year = now.get(Calendar.YEAR);
                int month = now.get(Calendar.MONTH);

                // Year and month must both match, so the same month in another year is excluded.
                if (year == targetYear && month == targetMonth) {
                    Log.i(TAG, "addLastMonthCollection: >> add, mediaItem: " + mediaItem);
                    lastMonthMediaItemList.add(mediaItem);
                }
            }

            Log.i(TAG, "addLastMonthCollection: lastMonthMediaItemList.size: " + lastMonthMediaItemList.size());

            MediaClusteringEngine mediaClusteringEngine = new MediaClusteringEngine();
            List<MediaCluster> lastMonthMediaClusterList = mediaClusteringEngine.clusterMediaItems(lastMonthMediaItemList);
            if (lastMonthMediaClusterList != null) {
                Log.i(TAG, "addLastMonthCollection: lastMonthMediaClusterList.size: " + lastMonthMediaClusterList.size());

                // add last month collection
                MediaCollection lastMonthCollection = createCollection(COLLECTION_TYPE_LAST_MONTH, lastMonthMediaClusterList);
                callback.onFoundNewCollection(lastMonthCollection);
                allCollections.add(lastMonthCollection);
            }
            else {
                Log.i(TAG, "addLastMonthCollection: lastMonthMediaClusterList is null!");
            }
        }
        catch (Throwable t) {

            t.printStackTrace();
        }
    }

    /**
     * Logs the home location, fills in a default threshold if needed, and delegates. The threshold
     * must be non-zero before the clustering eps and the collation checks read it.
     */
    private void updateBasicCollections(List<MediaCluster> mediaClusterList, MediaCollectionsCallback callback) {
        if(assumedHomeLocation == null) {
            Log.i(TAG, "updateBasicCollections: Assumed home location is null");
        } else {
            Log.i(TAG, "updateBasicCollections: Assumed home location : " + assumedHomeLocation.getLatitude() + ", " + assumedHomeLocation.getLongitude());
        }

        // Only an exact 0.0 triggers the default; any other value, however small, is kept.
        if(Double.compare(thresholdDistance, 0.0) == 0) {
            Log.i(TAG, "updateBasicCollections: thresholdDistance is 0, setting to default : " + DISTANCE_THRESHOLD_DEFAULT);
            // Written back to the field, so getThresholdDistance reports 5000 afterwards and later
            // calls keep it.
            thresholdDistance = DISTANCE_THRESHOLD_DEFAULT;
        } else {
            Log.i(TAG, "updateBasicCollections: thresholdDistance : " + thresholdDistance);
        }

        generateBasicCollectionsWithMediaClusterList(mediaClusterList, callback);
    }
    /**
     * Builds basic collections in several passes. It sorts clusters by start time, gives
     * location-less clusters a nearby cluster's location, and repairs impossible jumps. It then
     * groups clusters chronologically by distance and joins adjacent groups that are close in time
     * and place. Groups with no location are folded into their located neighbours. Finally, groups
     * with enough media are emitted in reverse of their build order.
     */
    private void generateBasicCollectionsWithMediaClusterList(List<MediaCluster> mediaClusterList, MediaCollectionsCallback callback) {
        // do this to make sure the list is time-sorted

        Collections.sort(mediaClusterList, new MediaClusterTimestampComparator());

        // check if a cluster has a certain location
        // if it doesn't, check the nearest cluster if gap (in time) is < 4 hours apart
        // then set its location to the location of the nearest cluster depending on the location existance of the nearest cluster
        for(int i=1;i<mediaClusterList.size();i++) {
            // Each pair is adjacent after the sort by start time.
            MediaCluster prev = mediaClusterList.get(i-1);
            MediaCluster next = mediaClusterList.get(i);

            // A location counts as present only if both coordinates are non-zero and as missing
            // only if both are zero. A cluster with exactly one zero coordinate neither gives nor
            // takes a location here.
            if((Double.compare(prev.getAverageLatitude(), 0.0) != 0 && Double.compare(prev.getAverageLongitude(), 0.0) != 0)
                    && (Double.compare(next.getAverageLatitude(), 0.0) == 0 && Double.compare(next.getAverageLongitude(), 0.0) == 0)) {
                // Gap is next start minus prev end; under 14,400,000 ms it copies forward. Because
                // the loop moves forward, a copied location can keep spreading to later clusters
                // while each gap stays under 4 hours. A negative gap, meaning overlapping
                // clusters, also passes.
                if((next.getStartTimestampMs() - prev.getEndTimestampMs()) < (LOCATION_CORRECTION_THRESHOLD_HOURS * HOUR_MS)) {
                    next.setAverageLatitude(prev.getAverageLatitude());
                    next.setAverageLongitude(prev.getAverageLongitude());
                }
            } else if((Double.compare(prev.getAverageLatitude(), 0.0) == 0 && Double.compare(prev.getAverageLongitude(), 0.0) == 0)
                    && (Double.compare(next.getAverageLatitude(), 0.0) != 0 && Double.compare(next.getAverageLongitude(), 0.0) != 0)) {
                // Copies backwards by only one step, since the loop never returns to earlier
                // pairs.
                if((next.getStartTimestampMs() - prev.getEndTimestampMs()) < (LOCATION_CORRECTION_THRESHOLD_HOURS * HOUR_MS)) {
                    prev.setAverageLatitude(next.getAverageLatitude());
                    prev.setAverageLongitude(next.getAverageLongitude());
                }
            }
        }

        // check location based on avaliable location and time gap since it is not possible to jump
        // a certain distance depending on the time gap
        // and adjust the location of either the previous or the next point depending on which point is available based on the threshold

        for(int i=1;i<mediaClusterList.size();i++) {
            MediaCluster prev = mediaClusterList.get(i-1);
            MediaCluster next = mediaClusterList.get(i);

            // For a cluster with no location, the 0,0 coordinates take part in the distance. The
            // guard below stops such pairs from being changed.
            double distance = MediaCollectionsUtilities.getDistanceBetweenLocations(prev.getAverageLatitude(), prev.getAverageLongitude(), next.getAverageLatitude(), next.getAverageLongitude());
            double timeToDistance = distance / APPROXIMATE_FLIGHT_SPEED * 1000.0; // time possible to travel distance above : milliseconds

            // The pair is flagged when the travel time exceeds the gap between them. For example,
            // 1,000,000 m apart needs 4,000,000 ms, so a 1-hour gap of 3,600,000 ms is flagged.
            if(timeToDistance > (next.getStartTimestampMs() - prev.getEndTimestampMs())) {
                MediaCluster nearest = null;
                // The reference cluster is the one after next. For the last pair, the one before
                // prev is used instead, but only when i - 2 >= 0, that is from i = 2 on. Otherwise,
                // or when either of the pair has no location, no location is changed.
                if(i+1 < mediaClusterList.size()) {
                    nearest = mediaClusterList.get(i+1);
                } else {
                    if(i-2 >= 0) {
                        nearest = mediaClusterList.get(i-2);
                    }
                }

                // The reference cluster may itself have no location, in which case its 0,0
                // coordinates are used in the distances below.
                if(nearest != null
                        && !(Double.compare(prev.getAverageLatitude(), 0.0) == 0 && Double.compare(prev.getAverageLongitude(), 0.0) == 0)
                        && !(Double.compare(next.getAverageLatitude(), 0.0) == 0 && Double.compare(next.getAverageLongitude(), 0.0) == 0)) {
                    double distanceToPrev = MediaCollectionsUtilities.getDistanceBetweenLocations(prev.getAverageLatitude(), prev.getAverageLongitude(), nearest.getAverageLatitude(), nearest.getAverageLongitude());
                    double distanceToNext = MediaCollectionsUtilities.getDistanceBetweenLocations(next.getAverageLatitude(), next.getAverageLongitude(), nearest.getAverageLatitude(), nearest.getAverageLongitude());

                    // The member of the pair farther from the reference takes the other's
                    // location; a tie changes next. The change is seen by the next pair, which
                    // starts from this next.
                    if(distanceToPrev > distanceToNext) {
                        // adjust prev location
                        prev.setAverageLatitude(next.getAverageLatitude());
                        prev.setAverageLongitude(next.getAverageLongitude());

                    } else {
                        // adjust next location
                        next.setAverageLatitude(prev.getAverageLatitude());
                        next.setAverageLongitude(prev.getAverageLongitude());
                    }
                }
            }
        }

        // Groups the sorted clusters using the threshold distance as eps. A null or empty result
        // skips all collection building and only logs.
        ChronologicalLocationClusteringEngine basicMediaClusterClusteringEngine = new ChronologicalLocationClusteringEngine();
        basicMediaClusterClusteringEngine.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
        basicMediaClusterClusteringEngine.setEps(getThresholdDistance());
        basicMediaClusterClusteringEngine.setMediaClusterList(mediaClusterList);
        List<List<MediaCluster>> locationClusteredMediaClusterList = basicMediaClusterClusteringEngine.applyLocationClustering();

        if(locationClusteredMediaClusterList != null && locationClusteredMediaClusterList.size() != 0) {

            List<List<MediaCluster>> collatedClusteredMediaClusterList
                    = new ArrayList<List<MediaCluster>>();
            // Accumulates consecutive groups until shouldCollateClusterLists refuses a join.
            List<MediaCluster> currentClusterList = new ArrayList<MediaCluster>();

            // Loop to collate data
            for (int j = 0; j < locationClusteredMediaClusterList.size(); j++) {
                List<MediaCluster> candidateClusterList =
                        locationClusteredMediaClusterList.get(j);

                // Only the first group is taken without a check.
                if (currentClusterList.size() == 0) {
                    currentClusterList.addAll(candidateClusterList);
                } else {
                    // Compares with the raw preceding group, not the accumulated list, so a chain
                    // A-B and B-C joins all three even if A and C are far apart.
                    boolean shouldCollate = shouldCollateClusterLists(
                            locationClusteredMediaClusterList.get(j - 1), candidateClusterList);

                    Log.i(TAG, "generateBasicCollectionsWithMediaClusterList: shouldCollate : " + String.valueOf(shouldCollate));

                    if (shouldCollate) {
                        currentClusterList.addAll(candidateClusterList);
                    } else {
                        // Add current group to collated list
                        collatedClusteredMediaClusterList.add(currentClusterList);
                        currentClusterList = new ArrayList<MediaCluster>();
                        currentClusterList.addAll(candidateClusterList);
                    }
                }

                // Flushes the open list after the last group. For example, with A-B joined and B-C
                // refused, the result is [A+B] and [C].
                if(j == locationClusteredMediaClusterList.size() - 1) {
                    collatedClusteredMediaClusterList.add(currentClusterList);
                }
            }
            Log.i(TAG, "generateBasicCollectionsWithMediaClusterList: collatedClusteredMediaClusterList size : " + collatedClusteredMediaClusterList.size());

            // Loop to furtherCollate data
            List<Integer> queue = new ArrayList<Integer>();
            List<List<MediaCluster>> furtherCollatedClusteredMediaClusterList = new ArrayList<List<MediaCluster>>();
            for (int j = 0; j < collatedClusteredMediaClusterList.size(); j++) {
                List<MediaCluster> currentList = collatedClusteredMediaClusterList.get(j);
                boolean validWithLocation = true;

                // check if current list has none, if none, add to queue
                Location currentListLocation =
                        MediaCollectionsUtilities.getApproximateLocationOfMediaClusterList(
                                currentList);
                // A null location from the utility marks the list as having no location, whatever
                // its clusters hold.
                if (currentListLocation == null) {
                    validWithLocation = false;
                    queue.add(j);
                }

                // If the run of location-less lists reaches the end, the lists are appended
                // unmerged and the loop stops.
                if (j == collatedClusteredMediaClusterList.size() - 1 && validWithLocation == false) {
                    //Last Item and no location, just add the previous last list
                    for (int q : queue) {
                        furtherCollatedClusteredMediaClusterList.add(
                                collatedClusteredMediaClusterList.get(q));
                    }
                    break;
                } else if(validWithLocation == false) {
                    // still waiting to find a valid location
                    continue;
                } else {
                    // currentListLocation is definitely not null as passed first if
                    if (queue.size() == 0) {
                        furtherCollatedClusteredMediaClusterList.add(
                                collatedClusteredMediaClusterList.get(j));
                    } else {
                        if (queue.size() > 0) {

                            // check which is closer when compared to previous and next valid locaiton

                            if(queue.get(0) > 0) {
                                // remove previous
                                List<MediaCluster> removedList = furtherCollatedClusteredMediaClusterList.remove(
                                        furtherCollatedClusteredMediaClusterList.size() - 1);

                                // The queue holds only consecutive indices after the last located
                                // group, so queue.get(0) - 1 is that group. The output list ending
                                // with it was just removed and is rebuilt here together with
                                // the queued groups.
                                List<MediaCluster> previousValidList =
                                        collatedClusteredMediaClusterList.get(queue.get(0) - 1);
                                Location previousLocationValid =
                                        MediaCollectionsUtilities.getApproximateLocationOfMediaClusterList(
                                                previousValidList);

                                List<MediaCluster> nextValidList =
                                        collatedClusteredMediaClusterList.get(j);
                                Location nextLocationValid =
                                        MediaCollectionsUtilities.getApproximateLocationOfMediaClusterList(
                                                nextValidList);

                                // Holds an hour count: 12 by default, or 36 when the test below
                                // finds both neighbours away from home.
                                float validDistance = BASIC_COLLECTION_THRESHOLD_HOURS_APART_NEAR_HOME;

                                if(assumedHomeLocation != null) {

                                    double previousToHomeDistance
                                            = MediaCollectionsUtilities.getDistanceBetweenLocations(
                                            previousLocationValid, assumedHomeLocation);
                                    double nextToHomeDistance
                                            = MediaCollectionsUtilities.getDistanceBetweenLocations(
                                            nextLocationValid, assumedHomeLocation);
                                    double previousToNextDistance
                                            = MediaCollectionsUtilities.getDistanceBetweenLocations(
                                            previousLocationValid, nextLocationValid);

                                    // Example with a threshold of 5000: both neighbours more than
                                    // 10,000 from home and less than 20,000 apart select 36 hours.
                                    if (previousToHomeDistance > (2.0 * thresholdDistance)
                                            && nextToHomeDistance > (2.0 * thresholdDistance)
                                            && previousToNextDistance < (4.0 * thresholdDistance)) {
                                        validDistance = BASIC_COLLECTION_THRESHOLD_HOURS_APART_AWAY_FROM_HOME;
                                    }
                                }

                                // Starts from the removed list and tracks the end time of its last
                                // cluster.
                                List<MediaCluster> mergedList = new ArrayList<MediaCluster>();
                                mergedList.addAll(removedList);
                                long previousEndTime
                                        = mergedList.get(mergedList.size()-1).getEndTimestampMs();

                                // Each queued list joins the current merge if its first start is
                                // within validDistance hours of the merge's end. Otherwise the
                                // merge is emitted and a new one starts. With 12 hours, a 5-hour
                                // gap joins and a 15-hour gap splits.
                                for(int i=0;i<queue.size();i++) {
                                    int index = queue.get(i);
                                    List<MediaCluster> invalidList =
                                            collatedClusteredMediaClusterList.get(index);
                                    long nextStartTime
                                            = invalidList.get(0).getStartTimestampMs();
                                    if((nextStartTime - previousEndTime) < validDistance * HOUR_MS) {
                                        mergedList.addAll(invalidList);
                                        previousEndTime
                                                = mergedList.get(mergedList.size()-1).getEndTimestampMs();
                                    } else {
                                        // reset merged list
                                        furtherCollatedClusteredMediaClusterList.add(mergedList);
                                        mergedList = new ArrayList<MediaCluster>();
                                        mergedList.addAll(invalidList);
                                        previousEndTime
                                                = mergedList.get(mergedList.size()-1).getEndTimestampMs();
                                    }

                                    // The queue is non-empty here, so the final merge is always
                                    // appended; the check below then reads it as the last entry.
                                    if(i==queue.size()-1) {
                                        // add final belated category to end of the list
                                        furtherCollatedClusteredMediaClusterList.add(mergedList);
                                    }
                                }
                                long validStartTime
                                        = nextValidList.get(0).getStartTimestampMs();

                                // The located list joins that final merge only if it also starts
                                // within the same hour limit; otherwise it becomes its own entry.
                                if((validStartTime - previousEndTime) < validDistance * HOUR_MS) {
                                    furtherCollatedClusteredMediaClusterList.get(
                                            furtherCollatedClusteredMediaClusterList.size() - 1)
                                            .addAll(nextValidList);
                                } else {
                                    furtherCollatedClusteredMediaClusterList.add(nextValidList);
                                }

                            } else {
                                // add all of them where the location is null
                                for (int q : queue) {
                                    furtherCollatedClusteredMediaClusterList.add(
                                            collatedClusteredMediaClusterList.get(q));
                                }

                                furtherCollatedClusteredMediaClusterList.add(
                                        collatedClusteredMediaClusterList.get(j));
                            }
                        }

                        // Cleared once a located list has absorbed or followed the run.
                        queue = new ArrayList<Integer>();
                    }
                }
            }
            Log.i(TAG, "generateBasicCollectionsWithMediaClusterList: furtherCollatedClusteredMediaClusterList size : " + furtherCollatedClusteredMediaClusterList.size());

            // Reverses the build order, so the group built last is emitted first.
            Collections.reverse(furtherCollatedClusteredMediaClusterList);

            for (int i = 0; i < furtherCollatedClusteredMediaClusterList.size(); i++) {
                List<MediaCluster> mediaClusterList1 = furtherCollatedClusteredMediaClusterList.get(i);
                // Groups whose clusters together hold fewer media than the minimum are dropped
                // without being reported.
                if(getMediaCountForMediaClusterList(mediaClusterList1) >= minRequiredMediaCount) {
                    MediaCollection mediaCollection = createCollection(COLLECTION_TYPE_BASIC, mediaClusterList1);
                    Log.i(TAG, "generateBasicCollectionsWithMediaClusterList: new Collection Found");
                    callback.onFoundNewCollection(mediaCollection);
                    allCollections.add(mediaCollection);
                }
            }
        } else {
            Log.i(TAG, "generateBasicCollectionsWithMediaClusterList: no location clusters that meet criteria found");
        }
    }

    /**
     * Splits clusters into located and unlocated, using the both-zero rule. The located ones are
     * grouped with DBSCAN, with eps 10,000 and one minimum point, and each group is emitted as a
     * location collection. All unlocated clusters are then emitted together as one more
     * collection. Here a cluster with only one zero coordinate counts as located.
     */
    private void updateLocationCollections(List<MediaCluster> mediaClusterList, MediaCollectionsCallback callback) {
        long startTimeMs = System.currentTimeMillis();

        List<MediaCluster> mediaClustersWithNoValidLocation = new ArrayList<MediaCluster>();
        List<MediaCluster> mediaClustersWithValidLocation = new ArrayList<MediaCluster>();

        for(MediaCluster mediaCluster : mediaClusterList) {
            if(Double.compare(mediaCluster.getAverageLatitude(), 0.0) == 0 && Double.compare(mediaCluster.getAverageLongitude(), 0.0) == 0) {
                mediaClustersWithNoValidLocation.add(mediaCluster);
            } else {
                mediaClustersWithValidLocation.add(mediaCluster);
            }
        }

        DBScanLocationClusteringEngine locationClusterer =
                new DBScanLocationClusteringEngine();
        locationClusterer.setMinPoints(LOCATION_CLUSTERING_MIN_POINTS);
        locationClusterer.setEps(LOCATION_COLLECTION_DISTANCE_THRESHOLD);
        locationClusterer.setMediaClusterList(mediaClustersWithValidLocation);
        List<List<MediaCluster>> locationClusteredMediaClusterList =
                locationClusterer.applyLocationClustering();

        if(locationClusteredMediaClusterList != null) {
            for(List<MediaCluster> mediaClusterListSet : locationClusteredMediaClusterList) {
                // Start and end times come from the first and last cluster in the order the
                // clusterer returns them.
                MediaCollection mediaCollection = createCollection(COLLECTION_TYPE_LOCATION, mediaClusterListSet);
                callback.onFoundNewCollection(mediaCollection);
                allCollections.add(mediaCollection);
            }
        }

        // Emitted only if at least one cluster had no location, so an empty list never reaches
        // createCollection.
        if(mediaClustersWithNoValidLocation.size() > 0) {
            MediaCollection mediaCollection = createCollection(COLLECTION_TYPE_LOCATION, mediaClustersWithNoValidLocation);
            callback.onFoundNewCollection(mediaCollection);
            allCollections.add(mediaCollection);
        }

        long endTimeMs = System.currentTimeMillis();

        long durationMs = endTimeMs - startTimeMs;
        Log.i(TAG, "updateLocationCollections: Analysis Duration : " + durationMs);
    }

    /**
     * Joins two adjacent lists only when both have an approximate location, the gap from the last
     * end to the next start is under an hour limit, and they are close enough in distance. Any
     * null location returns false.
     */
    private boolean shouldCollateClusterLists(List<MediaCluster> mediaClusterList,
                                              List<MediaCluster> nextMediaClusterList) {
        Date previousListEndDate = new Date(
                mediaClusterList.get(mediaClusterList.size() - 1).getEndTimestampMs());
        Date nextListStartDate = new Date(nextMediaClusterList.get(0).getStartTimestampMs());
        long durationDiffMs = nextListStartDate.getTime() - previousListEndDate.getTime();

        Location previousLocation
                = MediaCollectionsUtilities.getApproximateLocationOfMediaClusterList(mediaClusterList);
        Location nextLocation
                = MediaCollectionsUtilities.getApproximateLocationOfMediaClusterList(nextMediaClusterList);

        if (previousLocation != null && nextLocation != null) {

            float thresholdHoursApart;

            // Uses 12 hours when there is no home, or when both lists lie within 2x the threshold
            // of home; otherwise 36 hours. The null check comes first, so home is not dereferenced
            // when it is absent.
            if(assumedHomeLocation == null ||
                    (MediaCollectionsUtilities.getDistanceBetweenLocations(
                            previousLocation.getLatitude(), previousLocation.getLongitude(),
                            assumedHomeLocation.getLatitude(), assumedHomeLocation.getLongitude())
                            < (2 * thresholdDistance)
                    && MediaCollectionsUtilities.getDistanceBetweenLocations(nextLocation.getLatitude(),
                            nextLocation.getLongitude(), assumedHomeLocation.getLatitude(),
                            assumedHomeLocation.getLongitude()) < (2 * thresholdDistance))) {

                    thresholdHoursApart = BASIC_COLLECTION_THRESHOLD_HOURS_APART_NEAR_HOME;
            } else {
                thresholdHoursApart = BASIC_COLLECTION_THRESHOLD_HOURS_APART_AWAY_FROM_HOME;
            }

            Log.i(TAG, "shouldCollateClusterLists: thresholdHoursApart : " + thresholdHoursApart);

            Log.i(TAG, "shouldCollateClusterLists: thresholdDistance : " + thresholdDistance);

            Log.i(TAG, "shouldCollateClusterLists: distance : " + MediaCollectionsUtilities.getDistanceBetweenLocations(previousLocation.getLatitude(), previousLocation.getLongitude(), nextLocation.getLatitude(), nextLocation.getLongitude()));

            /**
             * @brief If the threshold is around 12 hrs, place an additional constraint such that the starting day of both clusters is the same.
             */
            if(thresholdHoursApart == BASIC_COLLECTION_THRESHOLD_HOURS_APART_NEAR_HOME) {
                Calendar calendarObject = getCalendarForNow();

                calendarObject.setTime(previousListEndDate);
                int day1 = calendarObject.get(Calendar.DAY_OF_MONTH);

                calendarObject.setTime(nextListStartDate);
                int day2 = calendarObject.get(Calendar.DAY_OF_MONTH);

                if (day1 != day2) {
                    thresholdHoursApart = 2;
                }
            }

            // The gap is converted to hours as a float, so 9,000,000 ms becomes 2.5. A negative
            // gap from overlapping lists also passes.
            if ((durationDiffMs / (float) HOUR_MS) < thresholdHoursApart) {
                // Under the threshold distance always joins. Between 1x and 4x the threshold joins
                // only with the 36-hour away-from-home limit.
                if(MediaCollectionsUtilities.getDistanceBetweenLocations(
                        previousLocation.getLatitude(), previousLocation.getLongitude(),
                        nextLocation.getLatitude(), nextLocation.getLongitude()) < thresholdDistance) {
                    return true;
                } else {
                    if((thresholdHoursApart == BASIC_COLLECTION_THRESHOLD_HOURS_APART_AWAY_FROM_HOME)
                            && MediaCollectionsUtilities.getDistanceBetweenLocations(previousLocation.getLatitude(), previousLocation.getLongitude(), nextLocation.getLatitude(), nextLocation.getLongitude()) < 4 * thresholdDistance) {
                        return true;
                    }
                }
            }
        } else {
            Log.i(TAG, "shouldCollateClusterLists: null location detected");
        }
        return false;
    }


    /**
     * @return Current calendar instance
     */
    private static Calendar getCalendarForNow() {
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(new Date());
        return calendar;
    }

    /**
     * Adds up each cluster's media count; an empty list gives 0.
     */
    private static int getMediaCountForMediaClusterList(List<MediaCluster> mediaClusterList) {
        int numMedia = 0;
        for(MediaCluster mediaCluster : mediaClusterList) {
            numMedia += mediaCluster.getMediaCount();
        }
        return numMedia;
    }

    /**
     * The list must not be empty, because get(0) throws otherwise. Start and end times are taken
     * from the first and last clusters, so the list should already be in time order.
     */
    private MediaCollection createCollection(String collectionType, List<MediaCluster> mediaClusterList) {
        MediaCollection mediaCollection = new MediaCollection();
        mediaCollection.setCollectionType(collectionType);
        mediaCollection.setCollectionStartTimeMs(mediaClusterList.get(0).getStartTimestampMs());
        mediaCollection.setCollectionEndTimeMs(mediaClusterList.get(mediaClusterList.size()-1).getEndTimestampMs());
        mediaCollection.setMediaClusterList(mediaClusterList);
        return mediaCollection;
    }

    private class MediaCollectionTimestampComparator implements Comparator<MediaCollection> {

        @Override
        public int compare(MediaCollection lhs, MediaCollection rhs) {
            if(lhs.getCollectionStartTimeMs() < rhs.getCollectionEndTimeMs()) {
                return -1;
            } else if(lhs.getCollectionEndTimeMs() == rhs.getCollectionStartTimeMs()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Orders clusters by ascending start time. Equal starts compare as 0, and because
     * Collections.sort is stable, such clusters keep their earlier order.
     */
    private class MediaClusterTimestampComparator implements Comparator<MediaCluster> {

        @Override
        public int compare(MediaCluster lhs, MediaCluster rhs) {
            if(lhs.getStartTimestampMs() < rhs.getStartTimestampMs()) {
                return -1;
            } else if (lhs.getStartTimestampMs() == rhs.getStartTimestampMs()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

}
