/*
 * Filters images out of the given clusters by quality, groups the surviving images of all clusters
 * into similarity groups and location groups, and stores both on the event. process first trims
 * each cluster's items, collecting the kept images into one list shared across clusters. It then
 * hands that list to prepareSimilarityClusters and afterwards to LocationScanner.
 * prepareSimilarityClusters is static and does its work only when the event has no similarity
 * groups yet. It also fills missing coordinates within each similarity group before the location
 * scan receives the same media.
 */
package com.dranoto.director.component;

import android.content.Context;
import android.util.Log;

import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.ma.service.task.AccurateSimilarityScanner;
import com.dranoto.ma.service.task.FastSimilarityScanner;
import com.dranoto.ma.service.task.LocationScanner;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.MediaRejectedReason;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BasicQualitativeFilterForAlbumStory {
    private static final String TAG = BasicQualitativeFilterForAlbumStory.class.getSimpleName();

    private Context context;
    private MediaEvent mediaEvent;
    private List<MediaCluster> mediaClusterList;
    /**
     * Defaults that the constructor always overwrites with its arguments.
     */
    private AnalysisMode analysisMode = AnalysisMode.ACCURATE;

    private int minQuality = 40;

    public BasicQualitativeFilterForAlbumStory(Context context, MediaEvent mediaEvent, List<MediaCluster> mediaClusterList, int minQuality, AnalysisMode analysisMode) {
        this.context = context;
        this.mediaEvent = mediaEvent;
        this.mediaClusterList = mediaClusterList;
        this.minQuality = minQuality;
        this.analysisMode = analysisMode;
    }

    public void process() {
        // Declared outside the cluster loop, so it collects the kept images from every cluster
        // into one list for the scanners.
        List<MediaDescriptorDatabase.Media> imageList = new ArrayList<>();
        for (MediaCluster mediaCluster : mediaClusterList) {
            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
            List<DirectorItem> directorItems = new ArrayList<>();
            Map<MediaDescriptorDatabase.Media, DirectorItem> mediaDirectorItemMap = new HashMap<>();
            for (DirectorItem directorItem : mediaCluster.getDirectorItems()) {
                switch (directorItem.getFirstMediaType()) {
                    case IMAGE:
                        // Same rule as the fixed filter, but with minQuality as the bound: with
                        // minQuality 40, quality 39 is rejected with R_001 and 40 is kept. Memo
                        // pic state 1 rejects an image at any quality.
                        if (directorItem.getFirstMedia().getMemoPicState() == 1 || directorItem.getFirstMedia().getQuality() < minQuality) {
                            directorItem.getFirstMedia().setVideoStoryRejectedDetail(MediaRejectedReason.R_001.getDetailString(directorItem.getFirstMedia().getQuality(), directorItem.getFirstMedia().getMemoPicState()));
                        } else {
                            directorItems.add(directorItem);
                            imageList.add(directorItem.getFirstMedia());
                            mediaDirectorItemMap.put(directorItem.getFirstMedia(), directorItem);
                        }
                        break;
                    case VIDEO:
                        directorItems.add(directorItem);
                        break;
                }
            }
            // Kept items replace the cluster's items in place. Items whose first media type is
            // neither IMAGE nor VIDEO are dropped because they are not copied.
            mediaCluster.getDirectorItems().clear();
            mediaCluster.getDirectorItems().addAll(directorItems);
            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());

            /**
             *
             * Similarity Cluster Start
             *
             * */
            Log.d(TAG, "process: " + mediaCluster.getDirectorItems());
        }

        // Runs before the location scan, so media with zero coordinates already hold their
        // similarity group's coordinates when LocationScanner is given them.
        prepareSimilarityClusters(imageList, analysisMode, mediaEvent, context);

        /**
         *
         * Print Similarity Cluster
         *
         * */
        Log.d(TAG, "process: " + mediaEvent);


        LocationScanner locationScanner = new LocationScanner(context, imageList);
        locationScanner.scan();
        // A fresh list replaces any location groups on the event, with one MediaGroup per list the
        // scanner returns, in the scanner's order.
        mediaEvent.setLocationGroupList(new ArrayList<MediaDescriptorDatabase.Media.MediaGroup>());
        for (List<MediaDescriptorDatabase.Media> locationGroupedMediaList : locationScanner.getLocationGroupedMediaList()) {
            MediaDescriptorDatabase.Media.MediaGroup mediaGroup = new MediaDescriptorDatabase.Media.MediaGroup();
            mediaGroup.setMediaList(locationGroupedMediaList);
            mediaEvent.getLocationGroupList().add(mediaGroup);
        }
        Log.d(TAG, "process: " + mediaEvent);
    }

    /**
     * Does nothing if the event already has similarity groups, so a second call keeps the first
     * result. If the scanner returns null or no groups, the event's list stays null and a later
     * call scans again.
     */
    public static void prepareSimilarityClusters(List<MediaDescriptorDatabase.Media> forSimilarityScannerV2, AnalysisMode analysisMode, MediaEvent mediaEvent, Context context) {
        if (mediaEvent.getSimilarityGroupList() == null) {
            List<List<MediaDescriptorDatabase.Media>> similarityGroupedMediaList = null;
            // An analysis mode other than ACCURATE or FAST leaves the grouped list null, so
            // nothing is stored on the event.
            switch (analysisMode) {
                case ACCURATE:
                    AccurateSimilarityScanner accurateSimilarityScanner = new AccurateSimilarityScanner(context, forSimilarityScannerV2);
                    // ACCURATE uses eps 70, at least 2 points, and 3 by 3 segments, while FAST
                    // below uses eps 50 and 2 points; these values are passed to the scanners as
                    // they stand.
                    accurateSimilarityScanner.setEps(70);
                    accurateSimilarityScanner.setMinPoints(2);
                    accurateSimilarityScanner.setxSegments(3);
                    accurateSimilarityScanner.setySegments(3);

                    accurateSimilarityScanner.scan();

                    similarityGroupedMediaList = accurateSimilarityScanner.getSimilarityGroupedMediaList();
                    break;
                case FAST:
                    FastSimilarityScanner fastSimilarityScanner = new FastSimilarityScanner(context, forSimilarityScannerV2);
                    fastSimilarityScanner.setEps(50);
                    fastSimilarityScanner.setMinPoints(2);

                    fastSimilarityScanner.scan();

                    similarityGroupedMediaList = fastSimilarityScanner.getSimilarityGroupedMediaList();
                    break;
            }

            if (similarityGroupedMediaList != null && similarityGroupedMediaList.size() > 0) {
                mediaEvent.setSimilarityGroupList(new ArrayList<MediaDescriptorDatabase.Media.MediaGroup>());
                for (List<MediaDescriptorDatabase.Media> similarityGroupedMedia : similarityGroupedMediaList) {
                    MediaDescriptorDatabase.Media.MediaGroup mediaGroup = new MediaDescriptorDatabase.Media.MediaGroup();
                    mediaGroup.setMediaList(similarityGroupedMedia);
                    mediaEvent.getSimilarityGroupList().add(mediaGroup);

                    // Coordinates of exactly 0 count as missing. The first media with both
                    // longitude and latitude nonzero supplies them. If none qualifies, longitude
                    // comes from the last media and latitude from the last one with a nonzero
                    // longitude, or 0.
                    float longitude = 0, latitude = 0;
                    for (MediaDescriptorDatabase.Media media : similarityGroupedMedia) {
                        longitude = media.getLongitude();
                        if (longitude != 0) {
                            latitude = media.getLatitude();
                            if (latitude != 0) {
                                break;
                            }
                        }
                    }
                    for (MediaDescriptorDatabase.Media media : similarityGroupedMedia) {
                        // Only media with both coordinates at 0 are filled. For example,
                        // A(0,0) in a group with B(lon 10, lat 20) becomes (10, 20).
                        if (media.getLongitude() == 0 && media.getLatitude() == 0) {
                            media.setLongitude(longitude).setLatitude(latitude);
                        }
                    }
                }
            }
        }
    }
}
