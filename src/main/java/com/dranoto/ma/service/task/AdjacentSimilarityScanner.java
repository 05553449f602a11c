/*
 * Splits image media into runs of consecutive similar pictures, comparing each image only with the
 * one just before it in input order. scan() builds segmented hue-saturation histograms for every
 * image, then walks them in order, extending the current group while the score against the
 * previous image reaches threshold and starting a new group otherwise. Groups smaller than
 * minPoints are dropped. With the default of 1, every image lands in exactly one group.
 */
package com.dranoto.ma.service.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mvimageanalyser.MVImageAnalyser;
import com.dranoto.v2.ixritra.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class AdjacentSimilarityScanner {
    private static final String TAG = AdjacentSimilarityScanner.class.getSimpleName();

    /**
     * A minimum similarity score, compared with >=.
     */
    private float threshold = 70;
    /**
     * At 1, single-image groups are kept. Raising it drops short runs and the images in them.
     */
    private int minPoints = 1;
    private int xSegments = 3;
    private int ySegments = 3;

    private Context context = null;
    private MVImageAnalyser imageAnalyser = null;

    private List<List<MediaDescriptorDatabase.Media>> similarityGroupedMediaList = null;
    /**
     * Parallel to imageMediaList inside scan(): entry i of each list belongs to the same image,
     * because both are appended together.
     */
    private List<List<Mat>> histogramGroupList = null;
    private List<MediaDescriptorDatabase.Media> mediaList = null;

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public int getMinPoints() {
        return minPoints;
    }

    public void setMinPoints(int minPoints) {
        this.minPoints = minPoints;
    }

    public int getxSegments() {
        return xSegments;
    }

    public void setxSegments(int xSegments) {
        this.xSegments = xSegments;
    }

    public int getySegments() {
        return ySegments;
    }

    public void setySegments(int ySegments) {
        this.ySegments = ySegments;
    }

    public List<List<MediaDescriptorDatabase.Media>> getSimilarityGroupedMediaList() {
        return similarityGroupedMediaList;
    }

    public AdjacentSimilarityScanner(Context context, List<MediaDescriptorDatabase.Media> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }

    public void scan() {
        Log.i(TAG, "scan: Start");

        final long startTime = System.currentTimeMillis();

        try {
            if(mediaList == null || mediaList.size() == 0) {
                Log.i(TAG, "scan: mediaList not set or size 0");
                return;
            }

            // The same analyser computes the histograms and the scores, so it must stay open until
            // grouping ends.
            this.imageAnalyser = new MVImageAnalyser(this.context);
            this.histogramGroupList = new ArrayList<>();
            List<MediaDescriptorDatabase.Media> imageMediaList = new ArrayList<>();

            for(MediaDescriptorDatabase.Media media : mediaList) {
                Log.i(TAG, "scan: media: " + media.getFilePath());

                if(media.getMediaType() != MediaDescriptorDatabase.MediaType.IMAGE) {
                    continue;
                }

                Bitmap bitmap = MediaUtils.getImage(context, media.getFilePath());
                List<Mat> segmentedHistogramList = imageAnalyser.getSegmentedHSHistogramListForBitmap(bitmap, xSegments, ySegments);

                histogramGroupList.add(segmentedHistogramList);
                imageMediaList.add(media);
            }

            this.similarityGroupedMediaList = new ArrayList<>();

            // Consecutive media whose histograms correlate above the threshold form one group
            List<MediaDescriptorDatabase.Media> similarityGroupedMediaListItem = new ArrayList<>();
            for(int index = 0; index < histogramGroupList.size(); index++) {
                if(similarityGroupedMediaListItem.size() == 0) {
                    similarityGroupedMediaListItem.add(imageMediaList.get(index));
                } else {
                    // Compares only with the previous image, so drift is allowed: A~B and B~C puts
                    // A, B and C together even if A and C differ. Example with threshold 70 and
                    // scores 80, 50, 90 between images 1-2, 2-3 and 3-4: the groups are [1,2] and
                    // [3,4].
                    double correlation = getCorrelation(histogramGroupList.get(index - 1), histogramGroupList.get(index));
                    if(correlation >= this.threshold) {
                        similarityGroupedMediaListItem.add(imageMediaList.get(index));
                    } else {
                        // The finished group is kept only if it is large enough, but the break
                        // always starts a new group.
                        if(similarityGroupedMediaListItem.size() >= minPoints) {
                            this.similarityGroupedMediaList.add(similarityGroupedMediaListItem);
                        }
                        similarityGroupedMediaListItem = new ArrayList<>();
                        similarityGroupedMediaListItem.add(imageMediaList.get(index));
                    }
                }

                // Groups are otherwise closed only on a break, so the last open group has to be
                // flushed here.
                if(index == histogramGroupList.size() - 1) {
                    if(similarityGroupedMediaListItem.size() >= minPoints) {
                        this.similarityGroupedMediaList.add(similarityGroupedMediaListItem);
                    }
                }
            }

            Log.i(TAG, "scan: System.currentTimeMillis(): " + System.currentTimeMillis() + ", startTime: " + startTime + ", this.mediaList.size(): " + this.mediaList.size());

            // Overwrites the shared timing fields. The count includes non-image media.
            JobLogger.similarityScanTime = System.currentTimeMillis() - startTime;
            JobLogger.numOfSimilarityScan = this.mediaList.size();
            if (JobLogger.numOfSimilarityScan > 0 && JobLogger.similarityScanTime > 0) {
                JobLogger.logText(
                        String.format("Score pictures on similarity: %.3f seconds (avg: %.3f)\n",
                                (JobLogger.similarityScanTime * 1.0f) / 1000L,
                                (JobLogger.similarityScanTime * 1.0f) / (( JobLogger.numOfSimilarityScan * 1.0f) * 1000L)));
            }

            Log.i(TAG, "scan: Complete");
        } catch(Throwable t) {
            // Failures are swallowed, so similarityGroupedMediaList can be null or incomplete.
            t.printStackTrace();
        } finally {
            if(this.imageAnalyser != null) {
                this.imageAnalyser.close();
            }
        }
    }

    private double getCorrelation(List<Mat> first, List<Mat> second) {
        return this.imageAnalyser.getSegmentedSimilarityScore(first, second);
    }
}
