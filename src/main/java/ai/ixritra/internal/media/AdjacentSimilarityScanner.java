/*
 * Groups an ordered list of media paths into runs of consecutive, visually similar images. scan()
 * loads each path as a bitmap and builds a grid of segmented HS histograms for it, xSegments by
 * ySegments cells. It then compares each image only with the one right before it and extends the
 * current run while the score reaches threshold. Runs with at least minPoints images are kept and
 * exposed through getSimilarityGroupedMediaList. The tuning setters must be called before scan()
 * to take effect, and timing figures go into JobLogger's static fields after a successful scan.
 */
package ai.ixritra.internal.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.dranoto.common.log.utils.JobLogger;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

public class AdjacentSimilarityScanner {
    private static final String TAG = AdjacentSimilarityScanner.class.getSimpleName();

    private List<String> mediaList;
    /**
     * Compared with the score from getSegmentedSimilarityScore; a pair scoring at or above it
     * stays in the same group.
     */
    private float threshold = 70;
    /**
     * Smallest run size that is kept; with the default of 1, every image ends up in exactly one
     * group.
     */
    private int minPoints = 1;
    private int xSegments = 3;
    private int ySegments = 3;
    private Context context;
    private MVImageAnalyser imageAnalyser = null;
    /**
     * One entry per media item, in mediaList order, so index itr here matches mediaList.get(itr).
     */
    private List<List<Mat>> histogramGroupList = null;

    public AdjacentSimilarityScanner(Context context, List<String> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
    }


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

    /**
     * Set by scan() only once histograms for the whole list are built; a null or empty list
     * returns early and leaves any earlier value in place.
     */
    private List<List<String>> similarityGroupedMediaList = null;

    public List<List<String>> getSimilarityGroupedMediaList() {
        return similarityGroupedMediaList;
    }

    public void scan() {

        Log.i(TAG, "scan: Start");
        long startTime = System.currentTimeMillis();
        try {

            if (mediaList != null && mediaList.size() > 0) {
                // A new analyser is created for each scan and is closed either at the end of the
                // run or in the catch block.
                imageAnalyser = new MVImageAnalyser(context);
                histogramGroupList = new ArrayList<>();

                for (String media : mediaList) {
                    Bitmap bitmap = MediaUtils.getImage(context, media);
                    List<Mat> histogramList = imageAnalyser.getSegmentedHSHistogramListForBitmap(bitmap, xSegments, ySegments);
                    histogramGroupList.add(histogramList);
                }

                //region Find similar contiguous images

                similarityGroupedMediaList = new ArrayList<>();

                List<String> tempList = new ArrayList<>();

                // Trace with threshold 70 for items a, b and c, where a–b scores 80 and b–c scores
                // 50: [a]; 80 ≥ 70 gives [a,b]; 50 < 70 stores [a,b] and starts [c]; c is last, so
                // [c] is stored too, giving [[a,b],[c]].
                for (int itr = 0; itr < histogramGroupList.size(); itr++) {
                    // tempList is empty only at itr 0, because every later branch leaves at least
                    // one item in it.
                    if (tempList.size() == 0) {
                        //This is the first image of the group
                        tempList.add(mediaList.get(itr));
                    } else {
                        // Compares with the previous image, not the first image of the group, so a
                        // gradual change can chain many images into one group.
                        double currentCorrelation = getCorrelation(histogramGroupList.get(itr - 1), histogramGroupList.get(itr));

                        if (currentCorrelation >= threshold) {
                            tempList.add(mediaList.get(itr));
                        } else {
                            if (tempList.size() >= minPoints) {
                                similarityGroupedMediaList.add(tempList);
                            }
                            tempList = new ArrayList<>();
                            tempList.add(mediaList.get(itr));
                        }
                    }
                    // Checked after the branch above, so the final run is flushed here, including
                    // a single item that was just started.
                    if (itr == histogramGroupList.size() - 1 && tempList.size() >= minPoints) {
                        //Last item of the group. Add a group of last item only if the group size is more than minPoints.
                        similarityGroupedMediaList.add(tempList);
                    }
                }

                imageAnalyser.close();
                imageAnalyser = null;
                Log.i(TAG, "scan: System.currentTimeMillis(): " + System.currentTimeMillis() + ", startTime: " + startTime + ", this.mediaList.size(): " + this.mediaList.size());
                JobLogger.similarityScanTime = System.currentTimeMillis() - startTime;
                JobLogger.numOfSimilarityScan = this.mediaList.size();


                // Guards the division; the format converts milliseconds to seconds, so 3000 ms
                // over 10 images prints 3.000 seconds (avg: 0.300).
                if (JobLogger.numOfSimilarityScan > 0 && JobLogger.similarityScanTime > 0) {
                    JobLogger.logText(String.format("Score pictures on similarity: %.3f seconds (avg: %.3f)\n", JobLogger.similarityScanTime * 1.0f / 1000, (JobLogger.similarityScanTime * 1.0f / (JobLogger.numOfSimilarityScan * 1.0f)) / 1000));
                }

                //endregion

            } else {
                Log.i(TAG, "scan: mediaList not set or size 0");
                return;
            }

            Log.i(TAG, "scan: Complete");
        } catch (Throwable ex) {
            ex.printStackTrace();
            if (imageAnalyser != null) {
                imageAnalyser.close();
                imageAnalyser = null;
            }
        }
    }

    /**
     * Delegates to the analyser, so it can only be called while imageAnalyser is open during
     * scan().
     */
    private double getCorrelation(List<Mat> first, List<Mat> second) {
        return imageAnalyser.getSegmentedSimilarityScore(first, second);
    }


}
