/*
 * Groups a media list into sets of visually similar images and orders each set by timestamp. scan
 * decodes each image entry and builds a segmented histogram list for it with one image analyser.
 * It then walks the resulting points in input order, comparing each point only with the last
 * member of the current group. A score above eps extends that group; any other score closes it and
 * opens a new one, so groups are runs of adjacent items in input order, not clusters over the
 * whole set. The grouped media are read through getSimilarityGroupedMediaList after scan returns,
 * and timing figures go to JobLogger.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ma.AnalysisMode;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;

public class FastSimilarityScanner {
    private static final String TAG = FastSimilarityScanner.class.getSimpleName();

    private Context context;
    /**
     * Threshold compared against the similarity score in scan. A point joins the current group
     * only when its score is strictly greater than this value.
     */
    private float eps = 50;
    private int minPoints = 2;

    /**
     * Grid passed to the analyser, so by default each image yields 2 x 2 = 4 segment histograms.
     */
    private int xSegments = 2;
    private int ySegments = 2;

    /**
     * Created at the start of each scan and closed in its finally block, so getCorrelation only
     * works while scan is running.
     */
    private MVImageAnalyser imageAnalyser = null;

    /**
     * Stays null until a scan reaches the grouping step. A later scan that returns early for an
     * empty list does not reset it.
     */
    private List<List<MediaDescriptorDatabase.Media>> similarityGroupedMediaList = null;
    private List<List<DBScanPoint>> similarityGroupedDBScanPointList = null;

    private List<MediaDescriptorDatabase.Media> mediaList;
    private List<DBScanPoint> dbScanPointList = null;

    public FastSimilarityScanner(Context context, List<MediaDescriptorDatabase.Media> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    public float getEps() {
        return eps;
    }

    public void setEps(float eps) {
        this.eps = eps;
    }

    public int getMinPoints() {
        return minPoints;
    }

    public void setMinPoints(int minPoints) {
        this.minPoints = minPoints;
    }

    public List<List<MediaDescriptorDatabase.Media>> getSimilarityGroupedMediaList() {
        return similarityGroupedMediaList;
    }


    /**
     * Runs synchronously in three passes: feature extraction, sequential grouping, then conversion
     * to sorted media lists. Any Throwable is caught and printed, so a failure part way leaves the
     * result lists partly built or null instead of reaching the caller.
     */
    public void scan() {
        Log.i(TAG, "scan: Start");

        long startTime = System.currentTimeMillis();
        try {
            if (this.mediaList == null || this.mediaList.size() == 0) {
                Log.i(TAG, "scan: mediaList not set or size 0");
                return;
            }

            imageAnalyser = new MVImageAnalyser(this.context);

            dbScanPointList = new ArrayList<>();
            for (MediaDescriptorDatabase.Media media : this.mediaList) { // Loop for the scanned media list
                Log.i(TAG, "scan: media: " + media.getFilePath());

                // Non-image media and images that fail to decode produce no point, so they take no
                // part in grouping and never appear in the output.
                if (media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE) { // Skip if media is not image
                    continue;
                }

                Bitmap bitmap = MediaUtils.getImage(context, media.getFilePath(), AnalysisMode.FAST);
                if (bitmap == null) { // Skip an image that cannot be decoded
                    continue;
                }
                DBScanPoint dbScanPoint = new DBScanPoint(media, imageAnalyser.getSegmentedHSHistogramListForBitmap(bitmap, xSegments, ySegments));
                dbScanPointList.add(dbScanPoint);
            }


            similarityGroupedDBScanPointList = new ArrayList<>();

            List<DBScanPoint> similarityGroupedDBScanPointListHelper = new ArrayList<>();
            // Example with eps 50 and points A, B, C, D, where A-B scores 60, B-C scores 30 and
            // C-D scores 70. A starts a group and B joins it. C fails against B and starts a new
            // group, and D joins C, giving [A, B] and [C, D]. C is never compared with A.
            for (int i = 0; i < dbScanPointList.size(); i++) {
                DBScanPoint dbScanPoint = dbScanPointList.get(i);

                if (similarityGroupedDBScanPointListHelper.size() == 0) { // Helper List is empty, start it with this point.
                    similarityGroupedDBScanPointListHelper.add(dbScanPoint);
                } else {
                    DBScanPoint dbScanPointHelperList = similarityGroupedDBScanPointListHelper.get(similarityGroupedDBScanPointListHelper.size() - 1);

                    double correlation = getCorrelation(dbScanPointHelperList, dbScanPoint);
                    if (correlation > eps) { // Close enough to add into current Helper List
                        similarityGroupedDBScanPointListHelper.add(dbScanPoint);

                    } else { // new Helper List for the item
                        similarityGroupedDBScanPointList.add(similarityGroupedDBScanPointListHelper); // Use older list

                        similarityGroupedDBScanPointListHelper = new ArrayList<>(); // create a newer list
                        similarityGroupedDBScanPointListHelper.add(dbScanPoint);
                    }
                }

                // On the final index the open group is still pending, so it is appended here. With
                // no points the loop body never runs and the result is an empty list.
                if (i == dbScanPointList.size() - 1) { // The last helper list is not added yet, so we add it to the grouped list
                    if (similarityGroupedDBScanPointListHelper.size() > 0) {
                        similarityGroupedDBScanPointList.add(similarityGroupedDBScanPointListHelper);
                    }
                }
            }

            similarityGroupedMediaList = new ArrayList<>();

            for (int i = 0; i < similarityGroupedDBScanPointList.size(); i++) {
                Log.i(TAG, "scan: Cluster Index: " + i);

                List<DBScanPoint> dbScanPointHelperList = similarityGroupedDBScanPointList.get(i);

                List<MediaDescriptorDatabase.Media> mediaListHelper = new ArrayList<>();

                for (DBScanPoint dbScanPoint : dbScanPointHelperList) {
                    Log.i(TAG, "scan: filePath: " + dbScanPoint.getMedia().getFilePath());

                    mediaListHelper.add(dbScanPoint.getMedia());
                }


                // Grouping follows input order, but each finished group is reordered oldest first,
                // so the order inside an output group can differ from the order used to build it.
                Collections.sort(mediaListHelper, new MediaTimestampComparator());// Sort media group based on timestamp; ascending

                similarityGroupedMediaList.add(mediaListHelper);
            }

            Log.i(TAG, "scan: System.currentTimeMillis(): " + System.currentTimeMillis() + ", startTime: " + startTime + ", this.mediaList.size(): " + this.mediaList.size());
            // The count is the full input size, including skipped non-image and undecodable
            // entries. For 2000 ms over 4 entries the log reads 2.000 seconds with an average of
            // 0.500.
            JobLogger.similarityScanTime = System.currentTimeMillis() - startTime;
            JobLogger.numOfSimilarityScan = this.mediaList.size();
            if (JobLogger.numOfSimilarityScan > 0 && JobLogger.similarityScanTime > 0) {
                JobLogger.logText(String.format("Score pictures on similarity: %.3f seconds (avg: %.3f)\n", 1.0f * JobLogger.similarityScanTime / 1000.f, 1.f * JobLogger.similarityScanTime / (1.f * JobLogger.numOfSimilarityScan) / 1000.f));
            }

            Log.i(TAG, "scan: Complete");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Guards the case where the scan ended before an analyser was ever created.
            if (imageAnalyser != null) {
                imageAnalyser.close();
            }
        }
    }

    /**
     * Delegates to the analyser's segmented score on the two points' histogram lists. The result
     * is the value scan compares with eps.
     */
    private double getCorrelation(DBScanPoint dbScanPoint1, DBScanPoint dbScanPoint2) {
        Log.i(TAG, "getCorrelation: Comparing: " + dbScanPoint1.getMedia().getFilePath() + " with " + dbScanPoint2.getMedia().getFilePath());

        return imageAnalyser.getSegmentedSimilarityScore(dbScanPoint1.getHistogramList(), dbScanPoint2.getHistogramList());
    }

    /**
     * Orders media by ascending date-time through the unboxed values. Equal values return 0, and
     * because Collections.sort is stable, such media keep their grouping order.
     */
    class MediaTimestampComparator implements Comparator<MediaDescriptorDatabase.Media> {
        @Override
        public int compare(MediaDescriptorDatabase.Media media1, MediaDescriptorDatabase.Media media2) {
            if (media1.getDateTime() < media2.getDateTime()) return -1; // earlier
            else if (media1.getDateTime().longValue() == media2.getDateTime().longValue()) return 0; // equal
            else return 1; // later
        }
    }

    /**
     * Pairs a media item with the histograms computed from its bitmap, so grouping never has to
     * decode an image twice.
     */
    private class DBScanPoint {
        private MediaDescriptorDatabase.Media media;

        private List<Mat> histogramList;

        public DBScanPoint(MediaDescriptorDatabase.Media media, List<Mat> histogramList) {
            this.media = media;
            this.histogramList = histogramList;
        }

        public MediaDescriptorDatabase.Media getMedia() {
            return media;
        }

        public List<Mat> getHistogramList() {
            return histogramList;
        }
    }

}
