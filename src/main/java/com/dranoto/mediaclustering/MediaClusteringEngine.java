/*
 * Groups media items into clusters by time and records them in a cluster store. clusterMediaItems
 * drops items whose file paths are already stored. clusterMediaByTime then sorts the rest by
 * timestamp, cuts them wherever a gap exceeds four hours, and keeps splitting each group at its
 * largest gap above a quartile-based fence. addClustersToDBIfApplicable then either saves each
 * group as a new cluster or folds the first or last group into a stored neighbouring cluster when
 * the spacing matches. Gaps are measured by getTimeDifferenceArrayForCluster from the end of a
 * video, not its start.
 */
package com.dranoto.mediaclustering;

import android.content.Context;
import android.util.Log;

import com.dranoto.MVClusteringUtils;
import com.dranoto.mediaclustering.db.MediaClusteringDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds only the outlier floor and a context; each call that reads or writes clusters opens and
 * closes its own data source, so no database handle outlives a call.
 */
public class MediaClusteringEngine {

    private final static String TAG = "MediaClusteringEngine";
    /**
     * Four hours in milliseconds (14,400,000); a gap strictly larger than this starts a new group
     * in the first pass, so a gap of exactly four hours keeps items together.
     */
    private static final long INITIAL_CLUSTERING_METRIC = ((long) 1000 * 60 * 60 * 4);
    /**
     * Five minutes in milliseconds (300,000), the lowest value getOutlierMetric returns, so gaps
     * of five minutes or less never cause a split in the second pass.
     */
    private double minOutlierMetric = (double) 1000 * 60 * 5;
    /**
     * Used only to build a fresh MediaClusteringDataSource for each read or write.
     */
    private Context applicationContext;

    public MediaClusteringEngine(Context context) {
        super();
        this.applicationContext = context;
    }


    public double getMinOutlierMetric() {
        return minOutlierMetric;
    }

    /**
     * No range check is made; the new value is read on the next getOutlierMetric call, and a value
     * of zero or below leaves the quartile fence as computed unless the fence itself is lower.
     */
    public void setMinOutlierMetric(double minOutlierMetric) {

        this.minOutlierMetric = minOutlierMetric;
    }

    /**
     * Returns null when fewer than three items are given or remain after filtering, otherwise the
     * time groups, which are also written to the store. The argument list is changed in place:
     * stored paths are removed from it and it is sorted by timestamp.
     */
    public ArrayList<ArrayList<MediaItem>> clusterMediaItems(ArrayList<MediaItem> inputMediaItemArray) {

        // Fewer than three items returns null before the store is touched.
        if (inputMediaItemArray.size() < 3) {
            return null;
        }

        Log.i(TAG, "clusterMediaItems: inputMediaItemArray Size : " + inputMediaItemArray.size());

        // Every stored cluster is read once to learn which file paths are already assigned, and
        // the source is closed before clustering starts.
        MediaClusteringDataSource mediaClusterDataSource = new MediaClusteringDataSource(applicationContext);
        mediaClusterDataSource.open();
        List<MediaCluster> clusterList = mediaClusterDataSource.loadClusterList();
        mediaClusterDataSource.close();

        List<String> alreadyClusteredFilePathsList = new ArrayList<String>();
        for (MediaCluster mediaCluster : clusterList) {
            alreadyClusteredFilePathsList.addAll(mediaCluster.getMediaFilePathsList());
        }

        // Matches are gathered first and removed afterwards, because removing from
        // inputMediaItemArray while the for-each loop walks it would throw a
        // ConcurrentModificationException.
        ArrayList<MediaItem> toBeDeletedMediaItems = new ArrayList<MediaItem>();
        for (MediaItem mediaItem : inputMediaItemArray) {
            if (alreadyClusteredFilePathsList.contains(mediaItem.getFilePath())) {
                toBeDeletedMediaItems.add(mediaItem);
            }
        }

        inputMediaItemArray.removeAll(toBeDeletedMediaItems);

        Log.i(TAG, "clusterMediaItems: Removed " + toBeDeletedMediaItems.size() + " items");

        Log.i(TAG, "clusterMediaItems: Filtered inputMediaItemArray Size : " + inputMediaItemArray.size());

        // The size check is repeated because filtering can drop the count below three, e.g. five
        // inputs of which three are already stored leaves two and returns null without writing
        // anything.
        if (inputMediaItemArray.size() < 3) {
            return null;
        }

        Log.i(TAG, "clusterMediaItems: inputMediaItemArray Size : " + inputMediaItemArray.size());

        for (MediaItem mediaItem : inputMediaItemArray) {
            Log.i(TAG, "clusterMediaItems: Input Media Item Filepath::" + mediaItem.getFilePath());
            Log.i(TAG, "clusterMediaItems: Input Media Item Timestamp::" + mediaItem.getTimestamp());
        }

        // Sorts inputMediaItemArray itself, so the caller sees its list reordered.
        ArrayList<ArrayList<MediaItem>> clusteredMediaItems = clusterMediaByTime(inputMediaItemArray);

        Log.i(TAG, "clusterMediaItems: numberOfClusters Found : " + clusteredMediaItems.size());

        // Writing happens after all splitting is done, so the merge tests only ever see the final
        // groups.
        addClustersToDBIfApplicable(clusteredMediaItems);

        return clusteredMediaItems;
    }

    /**
     * Runs two passes: a fixed four-hour cut, then adaptive splitting. The list must be non-empty,
     * as the first pass reads its first element; each returned group is in timestamp order and the
     * groups follow one another in time.
     */
    public ArrayList<ArrayList<MediaItem>> clusterMediaByTime(ArrayList<MediaItem> mediaItemArray) {

        Collections.sort(mediaItemArray, new TimestampComparator());

        ArrayList<ArrayList<MediaItem>> clusteredMediaItems = performInitialClusteringWithConstantMetric(mediaItemArray, INITIAL_CLUSTERING_METRIC);

        // A cluster that was split is examined again at the same index until it no longer splits
        for (int i = 0; i < clusteredMediaItems.size(); ) {

            ArrayList<MediaItem> inputCluster = clusteredMediaItems.get(i);

            // A single item has no gaps, so its group is final.
            if (inputCluster.size() == 1) {
                i++;
                continue;
            }

            // The fence comes from this group's own gaps, so closely spaced bursts get a tighter
            // fence than sparse groups.
            double outlierMetric = getOutlierMetric(inputCluster);

            ArrayList<ArrayList<MediaItem>> localClusteredMediaItems = clusterWithOutlierMetric(inputCluster, outlierMetric);

            // One returned list means no gap cleared the fence and the group is final; otherwise
            // there are exactly two halves.
            if (localClusteredMediaItems.size() == 1) {
                i++;
                continue;
            }

            // The first half replaces the group at i and the second is inserted at i + 1, keeping
            // time order. i is not advanced, so the first half is tested next, then the second.
            // Each split shortens the groups, so the loop ends. Example: gaps of 1, 1 and 28
            // minutes under an 8-minute fence give a three-item half and a one-item half.
            int clusterIndex = i;
            for (final ArrayList<MediaItem> clusteredItems : localClusteredMediaItems) {
                if (clusterIndex == i) {
                    clusteredMediaItems.set(clusterIndex, clusteredItems);
                } else {
                    clusteredMediaItems.add(clusterIndex, clusteredItems);
                }
                clusterIndex++;
            }

        }

        return clusteredMediaItems;
    }

    /**
     * Assumes a non-empty list. Gap i lies between items i and i+1, so a gap above the metric
     * closes the current group and starts a new one with item i+1. Example: photos at 0 h, 1 h and
     * 6 h give gaps of 1 h and 5 h, producing [0 h, 1 h] and [6 h].
     */
    private ArrayList<ArrayList<MediaItem>> performInitialClusteringWithConstantMetric(ArrayList<MediaItem> mediaItemArray, double constantClusteringMetric) {

        // Sorting here keeps gap indexes aligned with item positions even when the list arrives
        // unsorted.
        Collections.sort(mediaItemArray, new TimestampComparator());

        ArrayList<ArrayList<MediaItem>> clusteredMediaItemArray = new ArrayList<ArrayList<MediaItem>>();

        List<Long> timeDifferenceArrayForCluster = getTimeDifferenceArrayForCluster(mediaItemArray);

        ArrayList<MediaItem> currentClusteredItems = new ArrayList<MediaItem>();
        currentClusteredItems.add(mediaItemArray.get(0));

        for (int i = 0; i < timeDifferenceArrayForCluster.size(); i++) {

            if (timeDifferenceArrayForCluster.get(i) > constantClusteringMetric) {

                // A copy is stored because currentClusteredItems is cleared and reused for the
                // next group.
                clusteredMediaItemArray.add(new ArrayList<MediaItem>(currentClusteredItems));
                currentClusteredItems.clear();
                currentClusteredItems.add(mediaItemArray.get(i + 1));
            } else {
                currentClusteredItems.add(mediaItemArray.get(i + 1));
            }

            // The open group is closed on the final gap; it is not copied since nothing touches it
            // afterwards.
            if (i == timeDifferenceArrayForCluster.size() - 1 && currentClusteredItems.size() > 0) {
                clusteredMediaItemArray.add(currentClusteredItems);
            }
        }

        // With a single item there are no gaps, the loop never runs, and the input list itself is
        // returned as the only group.
        if (clusteredMediaItemArray.size() == 0) {
            clusteredMediaItemArray.add(mediaItemArray);
        }

        return clusteredMediaItemArray;
    }

    // Upper outlier fence Q3 + 2.5 * (Q3 - Q1) of the time gaps, but never below minOutlierMetric
    private double getOutlierMetric(ArrayList<MediaItem> inputCluster) {

        // Needs at least one gap; clusterMediaByTime guarantees this by skipping single-item
        // groups.
        List<Long> timeDifferenceArrayForCluster = getTimeDifferenceArrayForCluster(inputCluster);

        long median = MVClusteringUtils.getMedianOfLongList(timeDifferenceArrayForCluster);

        ArrayList<Long> leftSideList = new ArrayList<>();
        ArrayList<Long> rightSideList = new ArrayList<>();

        // Gaps equal to the median go into both halves, so the halves share the middle values. For
        // a one-gap group both halves hold that gap, Q1 equals Q3, and the fence is that gap or
        // the floor.
        for (int i = 0; i < timeDifferenceArrayForCluster.size(); i++) {

            if (timeDifferenceArrayForCluster.get(i) < median) {
                leftSideList.add(timeDifferenceArrayForCluster.get(i));
            } else if (timeDifferenceArrayForCluster.get(i) > median) {
                rightSideList.add(timeDifferenceArrayForCluster.get(i));
            } else if (timeDifferenceArrayForCluster.get(i) == median) {
                leftSideList.add(timeDifferenceArrayForCluster.get(i));
                rightSideList.add(timeDifferenceArrayForCluster.get(i));
            }
        }

        double firstQuartile = MVClusteringUtils.getMedianOfLongList(leftSideList);
        double thirdQuartile = MVClusteringUtils.getMedianOfLongList(rightSideList);

        // Example: Q1 of 1 minute and Q3 of 3 minutes give 3 + 2.5 × 2 = 8 minutes; Q1 = Q3 = 1
        // minute gives 1 minute, which the next line raises to the 5-minute floor.
        double outlierMetric = thirdQuartile + 2.5 * (thirdQuartile - firstQuartile);

        outlierMetric = (outlierMetric < minOutlierMetric) ? minOutlierMetric : outlierMetric;

        return outlierMetric;
    }

    /**
     * Splits at most once, at the gap that exceeds the fence by the most, returning either the
     * same list alone or two new lists. Example: photos at 0, 1, 2 and 30 minutes with an 8-minute
     * fence have gaps 1, 1, 28 minutes; gap index 2 wins, giving items 0 to 2 and item 3.
     */
    private ArrayList<ArrayList<MediaItem>> clusterWithOutlierMetric(ArrayList<MediaItem> inputCluster, double outlierMetric) {

        ArrayList<ArrayList<MediaItem>> clusteredMediaItemArray = new ArrayList<ArrayList<MediaItem>>();

        int maxTimeDifferenceIndex = -1;
        double maxTimeDifference = 0.0;

        List<Long> timeDifferenceArrayForCluster = getTimeDifferenceArrayForCluster(inputCluster);

        for (Long timeDiff : timeDifferenceArrayForCluster) {
            if (timeDiff > outlierMetric && ((double) timeDiff - outlierMetric) > maxTimeDifference) {
                // indexOf returns the first gap with an equal value; since only a strictly larger
                // excess replaces the choice, ties resolve to the earliest of the largest gaps.
                maxTimeDifferenceIndex = timeDifferenceArrayForCluster.indexOf(timeDiff);
                maxTimeDifference = timeDiff - outlierMetric;
            }
        }

        if (maxTimeDifferenceIndex == -1) {

            clusteredMediaItemArray.add(inputCluster);
            return clusteredMediaItemArray;
        } else {
            // Gap k sits between items k and k+1, so the pre-increment makes k+1 the cut: the
            // first half ends with item k and the second starts with item k+1.
            clusteredMediaItemArray.add(new ArrayList<MediaItem>(inputCluster.subList(0, ++maxTimeDifferenceIndex)));
            clusteredMediaItemArray.add(new ArrayList<MediaItem>(inputCluster.subList(maxTimeDifferenceIndex, inputCluster.size())));
        }

        return clusteredMediaItemArray;
    }

    /**
     * Returns effective items per minute of the list's span, or 0 when the span is zero or
     * negative. Expects a non-empty list in timestamp order. A video counts one item per whole
     * second of duration (a 500 ms video counts 0), a photo counts one. Example: photos at 0,
     * 60,000 and 120,000 ms span 2 minutes, giving 1.5.
     */
    public float calculateDensity(ArrayList<MediaItem> itemList) {
        float density = 0.0f;
        float minutes = 0.0f;
        int totalItems = 0;
        final long startTimestamp = itemList.get(0).getTimestamp();
        final long durationPartOfLastItem = itemList.get(itemList.size() - 1).getDuration();

        // The span ends at the last item's timestamp plus its duration, so a trailing video is
        // covered through its end.
        long endTimeStamp = itemList.get(itemList.size() - 1).getTimestamp();
        if (durationPartOfLastItem > 0)
            endTimeStamp += durationPartOfLastItem;

        float totalDuration = 0.0f;

        for (MediaItem mediaItem : itemList) {
            if (mediaItem.getDuration() > 0) {
                totalItems += mediaItem.getDuration() / 1000;
            } else {
                totalItems++;
            }
        }

        totalDuration = (endTimeStamp - startTimestamp) / 1000.0f;
        minutes = totalDuration / 60.0f;

        if (minutes > 0.0f) {
            density = totalItems / minutes;
        }
        return density;
    }

    /**
     * Opens one data source for all writes and closes it in the finally block even when a write
     * throws. Each group is either merged into a stored cluster or saved as a new one; groups must
     * be non-empty and in time order.
     */
    private void addClustersToDBIfApplicable(ArrayList<ArrayList<MediaItem>> clusteredMediaItems) {

        MediaClusteringDataSource mediaClusterDataSource = new MediaClusteringDataSource(applicationContext);
        mediaClusterDataSource.open();
        try {

        // Both are read once before the loop; only group 0 is tested against the last stored
        // cluster and only the final group against the first.
        MediaCluster firstMediaClusterItem = mediaClusterDataSource.loadFirstClusterItem();
        MediaCluster lastMediaClusterItem = mediaClusterDataSource.loadLastClusterItem();

        for (int clusterNumber = 0; clusterNumber < clusteredMediaItems.size(); clusterNumber++) {

            boolean requiresMerge = false;
            boolean mergesIntoEarliest = false;

            ArrayList<MediaItem> currentClusterItemList = clusteredMediaItems.get(clusterNumber);
            long currentClusterStartTimestampMs = currentClusterItemList.get(0).getTimestamp();
            long currentClusterEndTimestampMs = currentClusterItemList.get(currentClusterItemList.size() - 1).getTimestamp();

            // Tests a merge with the last stored cluster: the group must start at or after its
            // end, and a positive effective count keeps the division from dividing by zero.
            // Example: a 600,000 ms span over 10 effective items gives 60,000 ms per item; a group
            // with a 50,000 ms mean gap starting 70,000 ms after the stored end passes, as 50,000
            // is within 15,000 of 60,000 and 70,000 lies between 45,000 and 75,000.
            if (lastMediaClusterItem != null && clusterNumber == 0 && (currentClusterStartTimestampMs >= lastMediaClusterItem.getEndTimestampMs()) && lastMediaClusterItem.getEffectiveMediaCount() > 0) {
                final long averageMediaItemDuration = (lastMediaClusterItem.getEndTimestampMs() - lastMediaClusterItem.getStartTimestampMs()) / lastMediaClusterItem.getEffectiveMediaCount();
                final long averageTimeGapBetweenMediaItemsInCluster = MVClusteringUtils.getMeanOfLongList(getTimeDifferenceArrayForCluster(currentClusterItemList));
                final long timeGapBetweenDifferentClusters = currentClusterStartTimestampMs - lastMediaClusterItem.getEndTimestampMs();

                if ((Math.abs(averageMediaItemDuration - averageTimeGapBetweenMediaItemsInCluster) <= (averageMediaItemDuration * 0.25))
                        && Math.abs(timeGapBetweenDifferentClusters) <= (averageMediaItemDuration * 1.25)
                        && Math.abs(timeGapBetweenDifferentClusters) >= (averageMediaItemDuration * 0.75)) {
                    requiresMerge = true;
                    Log.i(TAG, "addClustersToDBIfApplicable: requiresMerge for chronologically later clusters");
                }
            }

            // Mirror test for the final group against the first stored cluster; the group must end
            // at or before its start, so the gap is zero or negative, hence Math.abs. Being
            // checked second, this test wins when a single group passes both.
            if (firstMediaClusterItem != null && clusterNumber == clusteredMediaItems.size() - 1 && (currentClusterEndTimestampMs <= firstMediaClusterItem.getStartTimestampMs()) && firstMediaClusterItem.getEffectiveMediaCount() > 0) {
                final long averageMediaItemDuration = (firstMediaClusterItem.getEndTimestampMs() - firstMediaClusterItem.getStartTimestampMs()) / firstMediaClusterItem.getEffectiveMediaCount();
                final long averageTimeGapBetweenMediaItemsInCluster = MVClusteringUtils.getMeanOfLongList(getTimeDifferenceArrayForCluster(currentClusterItemList));
                final long timeGapBetweenDifferentClusters = currentClusterEndTimestampMs - firstMediaClusterItem.getStartTimestampMs();

                if ((Math.abs(averageMediaItemDuration - averageTimeGapBetweenMediaItemsInCluster) <= (averageMediaItemDuration * 0.25))
                        && Math.abs(timeGapBetweenDifferentClusters) <= (averageMediaItemDuration * 1.25)
                        && Math.abs(timeGapBetweenDifferentClusters) >= (averageMediaItemDuration * 0.75)) {
                    requiresMerge = true;
                    mergesIntoEarliest = true;
                    Log.i(TAG, "addClustersToDBIfApplicable: requiresMerge for chronologically earlier clusters");
                }
            }

            ArrayList<Double> latitudeArray = new ArrayList<Double>();
            ArrayList<Double> longitudeArray = new ArrayList<Double>();
            ArrayList<String> mediaFilePaths = new ArrayList<String>();
            ArrayList<Long> mediaDurations = new ArrayList<Long>();
            int numberOfPhotos = 0;
            int numberOfVideos = 0;
            int numberOfEffectiveMediaItems = 0;
            // The end is extended by the last item's duration only after the merge tests, so those
            // tests use the last timestamp while the stored end covers a trailing video.
            final long durationPartOfLastItem = currentClusterItemList.get(currentClusterItemList.size() - 1).getDuration();
            if (durationPartOfLastItem > 0)
                currentClusterEndTimestampMs += durationPartOfLastItem;

            for (final MediaItem currentMediaItem : currentClusterItemList) {

                // An item counts as located only when both latitude and longitude are non-zero, so
                // an item exactly on the equator or prime meridian is skipped.
                if (Double.compare(currentMediaItem.getLatitude(), 0.0) != 0 && Double.compare(currentMediaItem.getLongitude(), 0.0) != 0) {
                    latitudeArray.add(currentMediaItem.getLatitude());
                    longitudeArray.add(currentMediaItem.getLongitude());
                }

                mediaFilePaths.add(currentMediaItem.getFilePath());
                mediaDurations.add(currentMediaItem.getDuration());

                // Same weighting as calculateDensity: one effective item per whole second of
                // video, one per photo.
                if (currentMediaItem.getDuration() > 0) {
                    numberOfVideos++;
                    numberOfEffectiveMediaItems += (currentMediaItem.getDuration() / 1000);
                } else {
                    numberOfPhotos++;
                    numberOfEffectiveMediaItems++;
                }
            }

            final float totalDuration = (currentClusterEndTimestampMs - currentClusterStartTimestampMs) / 1000.0f;
            final float minutes = totalDuration / 60.0f;
            float density = 0.0f;

            if (minutes > 0.0f)
                density = numberOfEffectiveMediaItems / minutes;

            double meanLatitude = MVClusteringUtils.getMeanOfDoubleList(latitudeArray);
            double meanLongitude = MVClusteringUtils.getMeanOfDoubleList(longitudeArray);
            // Stays -1.0 when no item is located; otherwise becomes the largest distance from a
            // located item to the mean position.
            double radius = -1.0;

            for (MediaItem currentMediaItem : currentClusterItemList) {

                if (Double.compare(currentMediaItem.getLatitude(), 0.0) != 0 && Double.compare(currentMediaItem.getLongitude(), 0.0) != 0) {
                    if (radius < 0.0) {
                        radius = Math.abs(MVClusteringUtils.getDistanceBetweenLocations(currentMediaItem.getLatitude(), currentMediaItem.getLongitude(), meanLatitude, meanLongitude));
                    } else if (Math.abs(MVClusteringUtils.getDistanceBetweenLocations(currentMediaItem.getLatitude(), currentMediaItem.getLongitude(), meanLatitude, meanLongitude)) > radius) {
                        radius = Math.abs(MVClusteringUtils.getDistanceBetweenLocations(currentMediaItem.getLatitude(), currentMediaItem.getLongitude(), meanLatitude, meanLongitude));
                    }
                }
            }

            if (requiresMerge) {

                // The stored start is captured before the merge may move it, so updateClusterItem
                // receives the start the cluster had when loaded.
                final MediaCluster mergedCluster = mergesIntoEarliest ? firstMediaClusterItem : lastMediaClusterItem;
                final long storedStartTimestampMs = mergedCluster.getStartTimestampMs();
                // Merging into the earliest cluster extends it backwards to the group's start;
                // merging into the latest extends it forwards to the group's end, which includes
                // the last item's duration.
                if (mergesIntoEarliest) {
                    mergedCluster.setStartTimestampMs(currentClusterStartTimestampMs);
                } else {
                    mergedCluster.setEndTimestampMs(currentClusterEndTimestampMs);
                }

                // The new position is the plain midpoint of the two means, not weighted by item
                // counts.
                mergedCluster.setAverageLatitude((mergedCluster.getAverageLatitude() + meanLatitude) / 2.0);
                mergedCluster.setAverageLongitude((mergedCluster.getAverageLongitude() + meanLongitude) / 2.0);

                // The stored radius becomes the larger of the old radius and either the distance
                // from the new midpoint to the group's mean, when that exceeds the old radius, or
                // otherwise the group's own radius. Density is not recomputed on merge.
                if (Math.abs(MVClusteringUtils.getDistanceBetweenLocations(mergedCluster.getAverageLatitude(), mergedCluster.getAverageLongitude(), meanLatitude, meanLongitude)) > mergedCluster.getRadius()) {
                    radius = Math.abs(MVClusteringUtils.getDistanceBetweenLocations(mergedCluster.getAverageLatitude(), mergedCluster.getAverageLongitude(), meanLatitude, meanLongitude));
                }
                mergedCluster.setRadius(Math.max(radius, mergedCluster.getRadius()));

                // Paths and durations are appended and counts summed, so the effective count used
                // by later merge tests grows with each merge.
                mergedCluster.getMediaFilePathsList().addAll(mediaFilePaths);
                mergedCluster.getMediaDurationsList().addAll(mediaDurations);
                mergedCluster.setPhotoCount(mergedCluster.getPhotoCount() + numberOfPhotos);
                mergedCluster.setVideoCount(mergedCluster.getVideoCount() + numberOfVideos);
                mergedCluster.setEffectiveMediaCount(mergedCluster.getEffectiveMediaCount() + numberOfEffectiveMediaItems);

                mediaClusterDataSource.updateClusterItem(mergedCluster, storedStartTimestampMs);
            } else {

                // A new cluster takes every value computed above, including the -1.0 radius when
                // no item was located.
                MediaCluster mediaClusterItem = new MediaCluster();
                mediaClusterItem.setStartTimestampMs(currentClusterStartTimestampMs);
                mediaClusterItem.setEndTimestampMs(currentClusterEndTimestampMs);
                mediaClusterItem.setDensity(density);
                mediaClusterItem.setAverageLatitude(meanLatitude);
                mediaClusterItem.setAverageLongitude(meanLongitude);
                mediaClusterItem.setRadius(radius);
                mediaClusterItem.setMediaFilePathsList(mediaFilePaths);
                mediaClusterItem.setMediaDurationsList(mediaDurations);
                mediaClusterItem.setPhotoCount(numberOfPhotos);
                mediaClusterItem.setVideoCount(numberOfVideos);
                mediaClusterItem.setEffectiveMediaCount(numberOfEffectiveMediaItems);

                Log.i(TAG, "::addClustersToDBIfApplicable::startTimestampMs::" + mediaClusterItem.getStartTimestampMs());
                Log.i(TAG, "::addClustersToDBIfApplicable::endTimestampMs::" + mediaClusterItem.getEndTimestampMs());
                Log.i(TAG, "::addClustersToDBIfApplicable::density::" + mediaClusterItem.getDensity());
                Log.i(TAG, "::addClustersToDBIfApplicable::averageLatitude::" + mediaClusterItem.getAverageLatitude());
                Log.i(TAG, "::addClustersToDBIfApplicable::averageLongitude::" + mediaClusterItem.getAverageLongitude());
                Log.i(TAG, "::addClustersToDBIfApplicable::radius::" + mediaClusterItem.getRadius());
                Log.i(TAG, "::addClustersToDBIfApplicable::mediaFilePaths::" + mediaClusterItem.getMediaFilePathsList());
                Log.i(TAG, "::addClustersToDBIfApplicable::mediaDurations::" + mediaClusterItem.getMediaDurationsList());
                Log.i(TAG, "::addClustersToDBIfApplicable::photoCount::" + mediaClusterItem.getPhotoCount());
                Log.i(TAG, "::addClustersToDBIfApplicable::videoCount::" + mediaClusterItem.getVideoCount());
                Log.i(TAG, "::addClustersToDBIfApplicable::effectiveMediaCount::" + mediaClusterItem.getEffectiveMediaCount());

                mediaClusterDataSource.saveClusterItem(mediaClusterItem);
            }

        }

        } finally {
            mediaClusterDataSource.close();
        }
    }

    /**
     * Returns n-1 gaps for n items, gap i-1 lying between items i-1 and i. After a video the gap
     * runs from the video's end: a 30,000 ms video at 0 followed by an item at 60,000 gives
     * 30,000. Any non-zero duration, negative included, is added, and overlapping items give
     * negative gaps. Lists of zero or one item give no gaps.
     */
    private List<Long> getTimeDifferenceArrayForCluster(ArrayList<MediaItem> inputCluster) {

        List<Long> timeDifferenceArrayForCluster = new ArrayList<Long>();

        for (int i = 1; i < inputCluster.size(); i++) {
            if (inputCluster.get(i - 1).getDuration() == 0) {
                timeDifferenceArrayForCluster.add(inputCluster.get(i).getTimestamp() - inputCluster.get(i - 1).getTimestamp());
            } else {
                timeDifferenceArrayForCluster.add(inputCluster.get(i).getTimestamp() - (inputCluster.get(i - 1).getTimestamp() + inputCluster.get(i - 1).getDuration()));
            }
        }

        return timeDifferenceArrayForCluster;
    }

    /**
     * Orders items by ascending timestamp; comparing instead of returning a difference avoids
     * overflow, since a long difference cannot be narrowed to int safely for distant timestamps.
     * Equal timestamps return 0, and Collections.sort is stable, so such items keep their input
     * order.
     */
    private class TimestampComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem a, MediaItem b) {
            return a.getTimestamp() < b.getTimestamp() ? -1 : a.getTimestamp() == b.getTimestamp() ? 0 : 1;
        }
    }


}
