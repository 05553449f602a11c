package com.dranoto.mvvideoanalyser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.dranoto.mvimageanalyser.MVImageAnalyserEngine;
import com.dranoto.mvvideoanalyser.utils.KMeans;
import com.dranoto.mvvideoanalyser.utils.KMeansCluster;
import com.dranoto.mvvideoanalyser.utils.KMeansPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;

/**
 * Collects quality, face score and central hue-saturation histogram for each frame. When the last
 * selected frame arrives, it groups the frames into segments according to the chosen preset. Every
 * per-frame list is index-aligned with iFrameTimesUsList.
 */
public class MVVideoAnalyserEngine {


    private static final double INITIAL_MIN_COMBINED_METRIC = 50.0; //The initial minimum value for the combined metric
    private static final double MAX_COMBINED_METRIC = 75.0; //The maximum value for the combined metric
    private static final double MIN_COMBINED_METRIC = 40.0; //The minimum value for the combined metric
    private static final double FURTHER_CLUSTERING_MIN_SIMILARITY_INDEX = 50.0; //The minimum similarity index used for clustering two successive frames together
    private static final double MIN_FRAME_SIMILARITY_INDEX = 60.0; //The minimum similarity index used for clustering two successive frames together
    private static final double MIN_DURATION_PERCENTAGE = 0.1; //The minimum duration coverage of the highlights wrt the entire video
    private static final double SIGNIFICANT_FACE_DIFFERENCE_RATIO = 0.3; //The ratio which determines the minimum significant difference between faces in a frame
    private static final double TOTAL_FACE_AREA_RATIO_REQUIRED = 0.3; //The ratio of the frame area of all the faces combined in the frame
    private static final long MAX_SEGMENT_DURATION_US = 6000000L; //The maximum duration of a segment in microseconds (usec)
    private static final long MIN_SEGMENT_DURATION_US = 2000000L; //The minimum duration of a segment in microseconds (usec)
    private static final long SEC_TO_USEC = 1000000L; //The factor to convert seconds to microseconds (usec)

    private static final String TAG = "MVVideoAnalyserEngine"; //The log tag

    public MVVideoAnalyser.AnalyserStatus currentStatus; //The current status of the analyser

    private MVImageAnalyserEngine imageAnalyserEngine = null; //The image analyser engine for this class
    private double MIN_SIMILARITY_INDEX = 70.0; //The minimum similarity required to cluster 2 sequential frames into one segment
    private ArrayList<Long> iFrameTimesUsList = null; //The array of keyframe times in usec
    private ArrayList<Long> keyFrameTimesList = null; //The array of key frame times
    private ArrayList<Double> qualityList = null; //The array of quality values of keyframes
    private ArrayList<Double> faceScoreList = null; //The list of face scores of iframes
    private ArrayList<Mat> hsHistogramList = null; //The array of the hue saturation histograms of images
    private ArrayList<MVVideoAnalyserSegment> videoAnalyserSegmentList = null; //The array of analyser segments of the video
    private int MIN_SEGMENT_FRAME_COUNT = 3; //The minimum number of frames that a segment must contain to be considered valid
    private String SEGMENTATION_PRESET = "mvva_segmentation_preset_similarity"; //The default segmentation preset
    private float VSUMM_THRESHOLD = 0.5F;

    /**
     * Both weights are replaced by calculateCombinedMetricWeights before any combined metric is
     * computed.
     */
    private double QUALITY_WEIGHT = 0.75; //The weight of the quality metric in the combined metric
    private double FACE_WEIGHT = 0.25; //The weight of the face metric in the combined metric


    private static final float FACE_DETECTION_DESIRED_LONG_EDGE = 480f; //The desired long edge of the detection frame

    /**
     * Constructor for the MVVideoAnalyserEngine
     *
     * @param context
     */

    public MVVideoAnalyserEngine(Context context) {

        // iFrameTimesUsList stays null until getRequiredIFramesArrayList sets it.
        imageAnalyserEngine = new MVImageAnalyserEngine(context);
        qualityList = new ArrayList<>();
        hsHistogramList = new ArrayList<>();
        faceScoreList = new ArrayList<>();
        videoAnalyserSegmentList = new ArrayList<>();
    }

    /**
     * Closes the video analyser engine and releases all resources
     */

    public void close() {

        // After close the lists are null, so analyzeFrame and the getters that read them cannot be
        // used again.
        iFrameTimesUsList = null;
        qualityList = null;
        if (hsHistogramList != null) {
            for (Mat histogram : hsHistogramList) {
                histogram.release();
            }
        }
        hsHistogramList = null;
        faceScoreList = null;
        videoAnalyserSegmentList = null;
        imageAnalyserEngine.close();
    }

    /**
     * Set minimum similarity percentage for sequential frames to be grouped together
     *
     * @param similarity
     */

    public void setMinimumSimilarityIndex(double similarity) {

        Log.i(TAG, "setMinimumSimilarityIndex: " + similarity);
        // Used only by the similarity preset, where neighbouring frames must score strictly above
        // this value.
        MIN_SIMILARITY_INDEX = similarity;
    }

    /**
     * Get current minimum similarity percentage for sequential frames to be grouped together
     *
     * @return
     */

    public double getMinimumSimilarityIndex() {
        return MIN_SIMILARITY_INDEX;
    }

    /**
     * Get minimum number of frames required for a segment to be considered valid
     *
     * @return
     */

    public int getMinimumSegmentFrameCount() {
        return MIN_SEGMENT_FRAME_COUNT;
    }



    /**
     * Set minimum number of frames required for a segment to be considered valid
     *
     * @param minimumSegmentFrameCount
     */

    public void setMinimumSegmentFrameCount(int minimumSegmentFrameCount) {
        // Read only by the second pass of the similarity preset.
        MIN_SEGMENT_FRAME_COUNT = minimumSegmentFrameCount;
    }

    /**
     * Get the segmentation preset used
     *
     * @return
     */

    public String getSegmentationPreset() {
        return SEGMENTATION_PRESET;
    }

    /**
     * Set the segmentation preset to be used
     *
     * @param segmentationPreset
     */

    public void setSegmentationPreset(String segmentationPreset) {

        Log.i(TAG, "setSegmentationPreset: " + segmentationPreset);
        SEGMENTATION_PRESET = segmentationPreset;
    }

    public float getVSUMMThreshold() {
        return VSUMM_THRESHOLD;
    }

    /**
     * Distance threshold for the VSUMM preset. Neighbouring frames farther apart than this raise
     * the initial k, and key frames closer than this cause their clusters to merge.
     */
    public void setVSUMMThreshold(float vsummThreshold) {
        this.VSUMM_THRESHOLD = vsummThreshold;
    }

    /**
     * Analyses a frame and adds it to list for clustering to get segments
     *
     * @param bitmap
     */

    public void analyzeFrame(Bitmap bitmap) {

        qualityList.add(imageAnalyserEngine.getFastQualityScore(bitmap));
        faceScoreList.add(getFaceScore(imageAnalyserEngine.getFaces(bitmap, FACE_DETECTION_DESIRED_LONG_EDGE), bitmap));
        hsHistogramList.add(imageAnalyserEngine.getCentralHSHistogramForBitmap(bitmap, 0.33f));

        // Clustering runs once, when the number of analysed frames reaches the number of selected
        // iframe times. getRequiredIFramesArrayList must therefore be called first, and frames
        // must arrive in the same order as its result, because all the per-frame lists are paired
        // by index. A preset that matches none of the three names leaves the segment list
        // unchanged.
        if (qualityList.size() == iFrameTimesUsList.size()) {
            if (SEGMENTATION_PRESET.equals("mvva_segmentation_preset_similarity")) {
                videoAnalyserSegmentList = clusterFramesWithSimilarity(iFrameTimesUsList, qualityList, faceScoreList, hsHistogramList);
            } else if (SEGMENTATION_PRESET.equals("mvva_segmentation_preset_quality")) {
                videoAnalyserSegmentList = clusterFramesWithQuality(iFrameTimesUsList, qualityList, faceScoreList, hsHistogramList);
            } else if (SEGMENTATION_PRESET.equals("mvva_segmentation_preset_vsumm")) {
                videoAnalyserSegmentList = clusterFramesWithVSUMM(iFrameTimesUsList, qualityList, faceScoreList, hsHistogramList);
            }
        }
    }


    /**
     * Function to cluster frames based on similarity
     *
     * @param frameTimeUsList
     * @param qualityList
     * @param faceScoreList
     * @param hsHistogramList
     * @return
     */

    private ArrayList<MVVideoAnalyserSegment> clusterFramesWithSimilarity(ArrayList<Long> frameTimeUsList, ArrayList<Double> qualityList, ArrayList<Double> faceScoreList, ArrayList<Mat> hsHistogramList) {

        ArrayList<MVVideoAnalyserSegment> firstPassSegmentList = new ArrayList<>(); //List for first pass analysis
        MVVideoAnalyserSegment firstPassVideoAnalyserSegment = new MVVideoAnalyserSegment();
        // Requires at least one frame. With exactly one frame the loop never runs and this seeded
        // segment is never added, so the result is empty.
        firstPassVideoAnalyserSegment.appendIFrameTime(frameTimeUsList.get(0));
        firstPassVideoAnalyserSegment.appendQuality(qualityList.get(0));
        firstPassVideoAnalyserSegment.appendFaceScore(faceScoreList.get(0));

        for (int i = 1; i < hsHistogramList.size(); i++) {

            double similarityPercentage = imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(i), hsHistogramList.get(i - 1)); //Get the similarity percentage between the 2 frames
            Log.i(TAG, "clusterFramesWithSimilarity: Frame 1 Time::" + String.valueOf(frameTimeUsList.get(i - 1)) + ", Frame 2 Time::" + String.valueOf(frameTimeUsList.get(i)));
            Log.i(TAG, "clusterFramesWithSimilarity: Similarity Index::" + similarityPercentage);
            // The score must be strictly above the threshold. A frame that breaks the run starts a
            // new segment that has no similarity entry.
            if (similarityPercentage > getMinimumSimilarityIndex()) { //If similarity percentage between 2 frames is over threshold

                firstPassVideoAnalyserSegment.appendIFrameTime(frameTimeUsList.get(i)); //Add frame time to frame array
                firstPassVideoAnalyserSegment.appendQuality(qualityList.get(i)); //Add quality of frame to quality array
                firstPassVideoAnalyserSegment.appendFaceScore(faceScoreList.get(i)); //Add face score of frame to array
                firstPassVideoAnalyserSegment.appendSimilarityIndex(similarityPercentage); //Add similarity of frame to array
            } else { //If percentage is below threshold

                firstPassSegmentList.add(firstPassVideoAnalyserSegment); //Add the current frames as an analyser segment
                firstPassVideoAnalyserSegment = new MVVideoAnalyserSegment(); //Create a new segment
                //Set quality, time and face score of current frame on new segment
                firstPassVideoAnalyserSegment.appendIFrameTime(frameTimeUsList.get(i));
                firstPassVideoAnalyserSegment.appendQuality(qualityList.get(i));
                firstPassVideoAnalyserSegment.appendFaceScore(faceScoreList.get(i));
            }
            // Flushes the open segment after the last frame, whichever branch ran.
            if (i == hsHistogramList.size() - 1) { //If i is the last frame

                firstPassSegmentList.add(firstPassVideoAnalyserSegment); //Add the current frames as an analyser segment
            }
        }

        Log.i(TAG, "clusterFramesWithSimilarity: Post First Pass Logs");
        for (int i = 0; i < firstPassSegmentList.size(); i++) {

            int numberOfFrames = firstPassSegmentList.get(i).getNumberOfFrames();
            Log.i(TAG, "clusterFramesWithSimilarity: Segment Index::" + i + ", Frame Count::" + numberOfFrames);
        }

        ArrayList<MVVideoAnalyserSegment> secondPassSegmentList = new ArrayList<>(); //List for second pass analysis
        MVVideoAnalyserSegment secondPassVideoAnalyserSegment = null;
        for (int i = 0; i < firstPassSegmentList.size(); i++) {

            MVVideoAnalyserSegment currentSegment = firstPassSegmentList.get(i); //Get current segment
            int numberOfFrames = currentSegment.getNumberOfFrames(); //Get number of frames in current segment
            //If number of frames is greater than minimum number of frames per segment required
            if (numberOfFrames >= getMinimumSegmentFrameCount()) {

                if (secondPassVideoAnalyserSegment != null) { //If invalid segment is not null

                    secondPassSegmentList.add(secondPassVideoAnalyserSegment); //Add the invalid segment to secondPassSegmentList
                    secondPassVideoAnalyserSegment = null;
                }

                secondPassSegmentList.add(currentSegment); //Add the current valid segment to secondPassSegmentList
            } else { //If number of frames is fewer than minimum number of frames per segment required

                if (secondPassVideoAnalyserSegment == null) { //If invalid segment is null

                    secondPassVideoAnalyserSegment = currentSegment; //Set the invalid segment as the current segment
                } else {

                    //Add frame time, quality and face score from current segment into invalid segment

                    for (double quality : currentSegment.getQualityArray()) {

                        secondPassVideoAnalyserSegment.appendQuality(quality);
                    }

                    for (double faceScore : currentSegment.getFaceScoreArray()) {

                        secondPassVideoAnalyserSegment.appendFaceScore(faceScore);
                    }

                    for (long iFrameTimeUs : currentSegment.getIFrameTimesArray()) {

                        secondPassVideoAnalyserSegment.appendIFrameTime(iFrameTimeUs);
                    }

                    long firstFrameTimeUs = secondPassVideoAnalyserSegment.getIFrameTimesArray().get(secondPassVideoAnalyserSegment.getIFrameTimesArray().size() - 2); //Get the 2nd last frame time
                    long secondFrameTimeUs = secondPassVideoAnalyserSegment.getIFrameTimesArray().get(secondPassVideoAnalyserSegment.getIFrameTimesArray().size() - 1); //Get the last frame time
                    // Similarity is looked up by timestamp in the full lists, which assumes each
                    // frame time appears only once.
                    int lastIndex = frameTimeUsList.indexOf(firstFrameTimeUs); //Gets index of the 2nd last frame time
                    int currentIndex = frameTimeUsList.indexOf(secondFrameTimeUs); //Gets index of the last frame time
                    Log.i(TAG, "clusterFramesWithSimilarity: Second Pass::Last Index::" + lastIndex + ", Current Index::" + currentIndex);
                    //Get similarity percentage of 2nd last frame and last frame
                    double similarityPercentage = imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(lastIndex), hsHistogramList.get(currentIndex));
                    secondPassVideoAnalyserSegment.appendSimilarityIndex(similarityPercentage); //Add percentage to invalid segment
                }
            }

            if (i == firstPassSegmentList.size() - 1) {

                if (secondPassVideoAnalyserSegment != null) { //If last invalid segment is not null

                    secondPassSegmentList.add(secondPassVideoAnalyserSegment); //Add it to secondPassSegementList
                }
            }
        }

        Log.i(TAG, "clusterFramesWithSimilarity: Post Second Pass Logs");
        for (int i = 0; i < secondPassSegmentList.size(); i++) {

            int numberOfFrames = secondPassSegmentList.get(i).getNumberOfFrames();
            Log.i(TAG, "clusterFramesWithSimilarity: Segment Index::" + i + ", Frame Count::" + numberOfFrames);
        }

        return secondPassSegmentList;
    }


    /**
     * Function to cluster frames in several passes taking into account quality and similarity values
     *
     * @param frameTimeUsList
     * @param qualityList
     * @param faceScoreList
     * @param hsHistogramList
     * @return
     */

    private ArrayList<MVVideoAnalyserSegment> clusterFramesWithQuality(ArrayList<Long> frameTimeUsList, ArrayList<Double> qualityList, ArrayList<Double> faceScoreList, ArrayList<Mat> hsHistogramList) {

        // This must run before getCombinedMetricArray, which reads the QUALITY_WEIGHT and
        // FACE_WEIGHT fields set here. The same weights then stay in force for every later pass of
        // this run.
        calculateCombinedMetricWeights(qualityList, faceScoreList); //Calculate the weights of the quality and face metric
        long videoDurationUs = frameTimeUsList.get(frameTimeUsList.size() - 1) - frameTimeUsList.get(0); //Get the video duration in usec
        // Example: selected frames spanning 60 s need highlights totalling at least 6,000,000 us.
        double minDurationRequiredUs = videoDurationUs * MIN_DURATION_PERCENTAGE; //Get min duration required for video highlights
        Log.i(TAG, "clusterFramesWithQuality: minDurationRequiredUs::" + minDurationRequiredUs);

        ArrayList<Double> combinedMetricArray = getCombinedMetricArray(qualityList, faceScoreList); //Get quality and face metric array (combined)
        ArrayList<MVVideoAnalyserSegment> firstPassSegmentList = new ArrayList<>(); //List for first pass analysis
        double currentMinCombinedMetric = INITIAL_MIN_COMBINED_METRIC; //The initial minimum combined metric value
        boolean isEnoughSegments = false;

        while (!isEnoughSegments) { //While there are not enough segments with the minimum combined metric value set

            Log.i(TAG, "clusterFramesWithQuality: currentMinCombinedMetric::" + currentMinCombinedMetric);
            MVVideoAnalyserSegment currentSegment = new MVVideoAnalyserSegment(); //Create current segment
            //Go through the combined metric array
            for (int i = 0; i < combinedMetricArray.size(); i++) {

                //Get the combined quality metric of this frame
                double combinedQualityMetric = combinedMetricArray.get(i);
                Log.i(TAG, "clusterFramesWithQuality: current combinedMetric::" + combinedQualityMetric);

                // A frame joins the current run only if its metric is strictly above the
                // threshold. Because runs are contiguous, i - 1 below is always the previous frame
                // of the same run.
                if (combinedQualityMetric > currentMinCombinedMetric) { //If combined quality metric is greater than minimum

                    //Add frame time, quality, face score and similarity percentage to the current segment
                    currentSegment.appendIFrameTime(frameTimeUsList.get(i));
                    currentSegment.appendQuality(qualityList.get(i));
                    currentSegment.appendFaceScore(faceScoreList.get(i));
                    if (currentSegment.getNumberOfFrames() > 1) {
                        currentSegment.appendSimilarityIndex(imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(i), hsHistogramList.get(i - 1)));
                    }
                } else { //If combined quality metric is less than or equal to minimum

                    //If current segment is greater than minimum duration required per segment
                    if (currentSegment.getEndTimeUs() - currentSegment.getStartTimeUs() >= MIN_SEGMENT_DURATION_US) {

                        firstPassSegmentList.add(currentSegment); //Add current segment to firstPassSegmentList
                    }
                    currentSegment = new MVVideoAnalyserSegment(); //Reset current segment
                }

                // Without this, a run still open at the last frame would never be flushed. If the
                // last frame was below the threshold, the run was just reset and spans zero.
                if (i == combinedMetricArray.size() - 1) { //If the current frame is the last frame

                    //If current segment is greater than minimum duration required per segment
                    if (currentSegment.getEndTimeUs() - currentSegment.getStartTimeUs() >= MIN_SEGMENT_DURATION_US) {

                        firstPassSegmentList.add(currentSegment); //Add current segment to firstPassSegmentList
                    }
                }
            }

            long currentTotalDurationUs = 0; //Current total duration of segments in usec
            for (MVVideoAnalyserSegment segment : firstPassSegmentList) {

                currentTotalDurationUs = currentTotalDurationUs + (segment.getEndTimeUs() - segment.getStartTimeUs()); //Add duration of segment to current total duration
            }
            Log.i(TAG, "clusterFramesWithQuality: currentDurationUs::" + currentTotalDurationUs);




            if(currentTotalDurationUs >= minDurationRequiredUs){ //If length of all segments combined is greater than required duration

                isEnoughSegments = true;
            }else { //If length of all segments combined is less than required duration

                // The thresholds tried are 50, 45 and 40. After 40 fails the value drops to 35,
                // which is below MIN_COMBINED_METRIC, so the loop gives up and the fallback below
                // runs.
                currentMinCombinedMetric = currentMinCombinedMetric - 5; //Reduce required combinedQualityMetric percentage for frame to be clustered
                // Cleared because the next round rebuilds all runs from scratch at the lower
                // threshold.
                firstPassSegmentList.clear(); //Clear first pass segment
                if(currentMinCombinedMetric < MIN_COMBINED_METRIC){ //If currentMinCombinedMetric is less than the MIN_COMBINED_METRIC

                    break;
                }
            }

            Log.i(TAG, "clusterFramesWithQuality: isEnoughSegments::" + isEnoughSegments);
        }

        if(!isEnoughSegments){ //If not enough segments

            Log.i(TAG, "clusterFramesWithQuality: Minimum duration requirement not met");
            currentStatus = MVVideoAnalyser.AnalyserStatus.NOT_ENOUGH_SEGMENTS; //Status is not enough segments

            double videoTotalDurationUs = frameTimeUsList.get(frameTimeUsList.size() - 1) - frameTimeUsList.get(0); //Get duration of source frames in usec
            Log.i(TAG, "clusterFramesWithQuality: sourceDurationUs: " + videoTotalDurationUs);
            double durationPerFrameUs = videoTotalDurationUs / frameTimeUsList.size(); //Get duration per iFrame in usec
            Log.i(TAG, "clusterFramesWithQuality: durationPerIFrame: " + durationPerFrameUs);
            // This works out to frame count divided by five, giving about five evenly spaced
            // two-frame segments. With 23 frames the interval is 4, so pairs start at indexes 1,
            // 5, 9, 13, 17 and 21. Fewer than five frames gives 0, and a zero duration gives 0/0 =
            // NaN, which the int cast also turns into 0.
            int iFrameInterval = (int) (videoTotalDurationUs / 5000000.0 * SEC_TO_USEC / durationPerFrameUs); //Frames to skip
            Log.i(TAG, "clusterFramesWithQuality: framesToSkip: " + iFrameInterval);
            // An interval of 0 would never advance the loop below, so an empty list is returned
            // instead.
            if (iFrameInterval == 0) { //If no frames to skip

                return new ArrayList<>();
            }

            ArrayList<MVVideoAnalyserSegment> segmentList = new ArrayList<>(); //List of segments
            //Iterate on the list of frame times
            for (int i = 1; i < frameTimeUsList.size(); i += iFrameInterval) {
                //For each (n+1)th frame, create and add a segment with 2 frames, (n)th and (n+1)th
                MVVideoAnalyserSegment segment = new MVVideoAnalyserSegment(); //Create a segment list with each segment having 2 frames with quality, face score and similarity values
                segment.appendIFrameTime(frameTimeUsList.get(i - 1));
                segment.appendQuality(qualityList.get(i - 1));
                segment.appendFaceScore(faceScoreList.get(i - 1));
                segment.appendIFrameTime(frameTimeUsList.get(i));
                segment.appendQuality(qualityList.get(i));
                segment.appendFaceScore(faceScoreList.get(i));
                segment.appendSimilarityIndex(imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(i), hsHistogramList.get(i - 1))); //Set similarity between 2 frames to this segment
                segmentList.add(segment); //Add newly created segment to segmentList
            }

            Log.i(TAG, "clusterFramesWithQuality: ShortSegmentList");
            //Iterate on segment list from previous step an log details
            for(int i = 0; i < segmentList.size(); i++){
                MVVideoAnalyserSegment segment = segmentList.get(i); //Get each segment from segment list

                //Log the details for each segment
                Log.i(TAG, "clusterFramesWithQuality: Start::" + segment.getStartTimeUs() + ", End::" + segment.getEndTimeUs());
                Log.i(TAG, "clusterFramesWithQuality: Duration in Seconds::" + (segment.getEndTimeUs() - segment.getStartTimeUs()) / (float) SEC_TO_USEC);

            }

            return segmentList;
        }

        //Logging for post first pass segment list
        Log.i(TAG, "clusterFramesWithQuality: Post First Pass Logs");
        for (int i = 0; i < firstPassSegmentList.size(); i++) {

            MVVideoAnalyserSegment segment = firstPassSegmentList.get(i);
            Log.i(TAG, "clusterFramesWithQuality: Start::" + segment.getStartTimeUs() + ", End::" + segment.getEndTimeUs());
            Log.i(TAG, "clusterFramesWithQuality: Duration in Seconds::" + (segment.getEndTimeUs() - segment.getStartTimeUs()) / (float) SEC_TO_USEC);
        }

        ArrayList<MVVideoAnalyserSegment> secondPassSegmentList = new ArrayList<>(); //Create second pass segment list
        for (int i = 0; i < firstPassSegmentList.size(); i++) {

            MVVideoAnalyserSegment firstPassSegment = firstPassSegmentList.get(i); //Get startTime and endTime from segment
            //If this segment is longer than the max allowable segment duration
            if (firstPassSegment.getEndTimeUs() - firstPassSegment.getStartTimeUs() > MAX_SEGMENT_DURATION_US) {
                // Over-long segments are re-split with a stricter threshold. It starts 5 above the
                // threshold that produced enough highlight time and rises by 5, up to
                // MAX_COMBINED_METRIC.
                double increasedMinCombinedMetric = currentMinCombinedMetric + 5; //Increase the min combined metric
                Log.i(TAG, "clusterFramesWithQuality: minCombinedMetric incremented::" + increasedMinCombinedMetric);
                ArrayList<MVVideoAnalyserSegment> furtherClusteredSegmentList = null;

                boolean requiresHandlingQualityCutoff = false;
                boolean isAllConditionsMetForQuality = true;
                while (increasedMinCombinedMetric <= MAX_COMBINED_METRIC) { //While the combined metric has not exceeded the defined max
                    isAllConditionsMetForQuality = true;

                    furtherClusteredSegmentList = furtherClusterSegmentWithCombinedMetric(firstPassSegment, increasedMinCombinedMetric); //Further cluster segment with a combined metric greater that the set minimum
                    // No piece of at least 2 s survives this threshold, so raising it further
                    // cannot help. The segment is trimmed below instead.
                    if (furtherClusteredSegmentList.size() == 0) { //If the furtherSegmentClusterList is empty

                        requiresHandlingQualityCutoff = true;
                        break;
                    }

                    for (int j = 0; j < furtherClusteredSegmentList.size(); j++) {

                        MVVideoAnalyserSegment segment = furtherClusteredSegmentList.get(j);
                        //If any segment in furtherClusteredSegmentList is over the max allowable duration
                        if (segment.getEndTimeUs() - segment.getStartTimeUs() > MAX_SEGMENT_DURATION_US) {

                            isAllConditionsMetForQuality = false; //All conditions not met for segments to be within max allowable per segment duration
                            break;
                        }
                    }

                    if (isAllConditionsMetForQuality) { //If all conditions are met for segment duration

                        Log.i(TAG, "clusterFramesWithQuality: All Conditions Met");
                        for (MVVideoAnalyserSegment furtherClusteredSegment : furtherClusteredSegmentList) {

                            secondPassSegmentList.add(furtherClusteredSegment); //Add the furtherClusteredSegment to secondPassSegmentList
                        }
                        break;
                    }

                    increasedMinCombinedMetric = increasedMinCombinedMetric + 5; //Increase required combinedQualityMetric percentage for frame to be clustered
                    Log.i(TAG, "clusterFramesWithQuality: minCombinedMetric incremented::" + increasedMinCombinedMetric);
                }

                // Reached when the threshold has climbed past MAX_COMBINED_METRIC and a piece is
                // still too long. The segment is then split wherever the stored neighbour
                // similarity drops below FURTHER_CLUSTERING_MIN_SIMILARITY_INDEX.
                if (!isAllConditionsMetForQuality && increasedMinCombinedMetric >= MAX_COMBINED_METRIC) { //If all conditions are not met for quality and increasedMinCombinedMetric is equal to or greater than the MAX_COMBINED_METRIC

                    secondPassSegmentList.addAll(furtherClusterSegmentWithSimilarity(firstPassSegment)); //Further cluster segment with similarity and add result to second pass segment
                }

                if (requiresHandlingQualityCutoff) { //If a further cluster from "furtherClusterSegmentWithCombinedMetric" is not possible

                    Log.i(TAG, "clusterFramesWithQuality: requiresHandlingQualityCutoff");
                    //No sub-segment above the increased combined metric is long enough, so no further clustering is possible.
                    //The first and the last iframe of the segment are cut alternately until the duration
                    //is no longer over the max duration, after which it is added to the list to be returned
                    long currentDuration = firstPassSegment.getEndTimeUs() - firstPassSegment.getStartTimeUs();
                    // Front and back are trimmed in turn so the kept part stays roughly around the
                    // segment's middle. Each step removes one entry from every parallel list so
                    // the lists stay index-aligned.
                    while (currentDuration > MAX_SEGMENT_DURATION_US) {

                        firstPassSegment.getIFrameTimesArray().remove(0);
                        firstPassSegment.getQualityArray().remove(0);
                        firstPassSegment.getFaceScoreArray().remove(0);
                        firstPassSegment.getSimilarityIndexArray().remove(0);

                        currentDuration = firstPassSegment.getEndTimeUs() - firstPassSegment.getStartTimeUs();
                        Log.i(TAG, "clusterFramesWithQuality: currentDuration after front removal::" + currentDuration);
                        if (currentDuration <= MAX_SEGMENT_DURATION_US) {

                            break;
                        }

                        int lastFrameIndex = firstPassSegment.getNumberOfFrames() - 1;
                        firstPassSegment.getIFrameTimesArray().remove(lastFrameIndex);
                        firstPassSegment.getQualityArray().remove(lastFrameIndex);
                        firstPassSegment.getFaceScoreArray().remove(lastFrameIndex);
                        firstPassSegment.getSimilarityIndexArray().remove(lastFrameIndex - 1);
                        currentDuration = firstPassSegment.getEndTimeUs() - firstPassSegment.getStartTimeUs();
                        Log.i(TAG, "clusterFramesWithQuality: currentDuration after back removal::" + currentDuration);
                    }

                    // The segment is changed in place, so the object held in firstPassSegmentList
                    // is the trimmed one.
                    secondPassSegmentList.add(firstPassSegment);
                }
            }else{

                secondPassSegmentList.add(firstPassSegment);
            }
        }

        //Logging for post second pass segment list
        Log.i(TAG, "clusterFramesWithQuality: Post Second Pass Logs");
        for (int i = 0; i < secondPassSegmentList.size(); i++) {

            MVVideoAnalyserSegment segment = secondPassSegmentList.get(i);
            Log.i(TAG, "clusterFramesWithQuality: Start::" + segment.getStartTimeUs() + ", End::" + segment.getEndTimeUs());
            Log.i(TAG, "clusterFramesWithQuality: Duration in Seconds::" + (segment.getEndTimeUs() - segment.getStartTimeUs()) / (float) SEC_TO_USEC);
        }


        ArrayList<MVVideoAnalyserSegment> thirdPassSegmentList = new ArrayList<>(); //Create third pass segment list
        // A single segment has no neighbour to merge with, and the pairwise loop starting at 1
        // would emit nothing for it. An empty list falls through and gives an empty third pass.
        if(secondPassSegmentList.size() == 1){

            thirdPassSegmentList.addAll(secondPassSegmentList);

        }else{

            for(int i = 1; i < secondPassSegmentList.size(); i++){

                MVVideoAnalyserSegment currentSegment = secondPassSegmentList.get(i);
                MVVideoAnalyserSegment lastSegment = secondPassSegmentList.get(i - 1);

                //Get the interval between the 2 segments and their combined duration
                long segmentInterval = currentSegment.getStartTimeUs() - lastSegment.getEndTimeUs();
                long combinedSegmentInterval = (currentSegment.getEndTimeUs() - currentSegment.getStartTimeUs()) + (lastSegment.getEndTimeUs() - lastSegment.getStartTimeUs());
                //If the interval is less than MIN_SEGMENT_DURATION_US and combinedSegmentInterval is less than or equal to MAX_SEGMENT_DURATION_US
                if(segmentInterval < MIN_SEGMENT_DURATION_US && combinedSegmentInterval <= MAX_SEGMENT_DURATION_US){

                    // Positions are found by timestamp with indexOf, which assumes every frame
                    // time appears only once in frameTimeUsList.
                    int lastSegmentEndIndex = frameTimeUsList.indexOf(lastSegment.getEndTimeUs());
                    int lastSegmentEndPlus1Index = lastSegmentEndIndex + 1;
                    int currentSegmentStartIndex = frameTimeUsList.indexOf(currentSegment.getStartTimeUs());
                    // The frame just after the earlier segment bridges the gap. It must score at
                    // least MIN_FRAME_SIMILARITY_INDEX against both its predecessor and the later
                    // segment's first frame before the gap is filled.
                    double lastPlus1ToLastSimilarity = imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(lastSegmentEndIndex), hsHistogramList.get(lastSegmentEndPlus1Index));
                    //If the lastPlus1ToLastSimilarity and the currentToLastPlus1Similarity are both greater than or equal to MIN_FRAME_SIMILARITY_INDEX
                    if(lastPlus1ToLastSimilarity >= MIN_FRAME_SIMILARITY_INDEX && imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(lastSegmentEndPlus1Index), hsHistogramList.get(currentSegmentStartIndex)) >= MIN_FRAME_SIMILARITY_INDEX){

                        MVVideoAnalyserSegment newSegment = new MVVideoAnalyserSegment();
                        //Get the indexes of the start and end frames
                        int startIndex = frameTimeUsList.indexOf(lastSegment.getStartTimeUs());
                        int endIndex = frameTimeUsList.indexOf(currentSegment.getEndTimeUs());
                        for(int j = startIndex; j < endIndex + 1; j++){

                            newSegment.appendIFrameTime(frameTimeUsList.get(j)); //Add last frame time
                            newSegment.appendQuality(qualityList.get(j)); //Add last frame quality
                            newSegment.appendFaceScore(faceScoreList.get(j)); //Add last frame face score
                            if (newSegment.getNumberOfFrames() > 1) {

                                newSegment.appendSimilarityIndex(imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(j - 1), hsHistogramList.get(j)));
                            }
                        }
                        thirdPassSegmentList.add(newSegment);
                        // The later segment is now inside the merged one, so it is skipped. Each
                        // segment merges at most once, and a chain of three is not joined in this
                        // pass.
                        i++;
                        // After the skip the loop ends without visiting the final segment, so it
                        // is added here.
                        if(i == secondPassSegmentList.size() - 1){ //If the skipped segment is the last one, keep it on the list

                            thirdPassSegmentList.add(secondPassSegmentList.get(i));
                        }
                        continue;
                    }
                }

                // This emits the earlier segment of the pair. The later one is emitted as
                // lastSegment on the next iteration, or below if it is the final segment.
                thirdPassSegmentList.add(lastSegment);

                if(i == secondPassSegmentList.size() - 1){ //If i == the last index, set the currentSegment on the list

                    thirdPassSegmentList.add(currentSegment);
                }
            }
        }

        //Logging for post third pass segment list
        Log.i(TAG, "clusterFramesWithQuality: Post Third Pass Logs");
        for(int i = 0; i < thirdPassSegmentList.size(); i++){

            MVVideoAnalyserSegment segment = thirdPassSegmentList.get(i);
            Log.i(TAG, "clusterFramesWithQuality: Start::" + segment.getStartTimeUs() + ", End::" + segment.getEndTimeUs());
            Log.i(TAG, "clusterFramesWithQuality: Duration in Seconds::" + (segment.getEndTimeUs() - segment.getStartTimeUs()) / (float) SEC_TO_USEC);
        }

        ArrayList<MVVideoAnalyserSegment> fourthPassSegmentList = new ArrayList<>(); //Create the fourth pass segment list
        for(int i = 0; i < thirdPassSegmentList.size(); i++){

            MVVideoAnalyserSegment thirdPassSegment = thirdPassSegmentList.get(i);
            if(thirdPassSegment.getEndTimeUs() - thirdPassSegment.getStartTimeUs() > MAX_SEGMENT_DURATION_US) { //If this segment's duration is greater than max allowed duration

                //Get the combined metric array for this segment
                ArrayList<Double> segmentCombinedMetricArray = getCombinedMetricArray(thirdPassSegment.getQualityArray(), thirdPassSegment.getFaceScoreArray());
                Log.i(TAG, "clusterFramesWithQuality: combinedMetricArray::" + segmentCombinedMetricArray);

                //Iterate through array and check if there is a value that is less than max combined metric
                boolean isPlateau = true;
                for(int j = 0; j < segmentCombinedMetricArray.size(); j++){

                    double combinedMetricValue = segmentCombinedMetricArray.get(j);
                    if(combinedMetricValue < MAX_COMBINED_METRIC){

                        isPlateau = false;
                        break;
                    }
                }

                // Only a plateau is trimmed, meaning every frame scores at least
                // MAX_COMBINED_METRIC. An over-long segment with any lower-scoring frame is kept
                // at full length.
                if(isPlateau){

                    Log.i(TAG, "clusterFramesWithQuality: isPlateau");
                    //The first and the last iframe of the segment are removed alternately
                    //until the duration is no longer over the max duration.
                    long currentDuration = thirdPassSegment.getEndTimeUs() - thirdPassSegment.getStartTimeUs();
                    while(currentDuration > MAX_SEGMENT_DURATION_US){

                        thirdPassSegment.getIFrameTimesArray().remove(0);
                        thirdPassSegment.getQualityArray().remove(0);
                        thirdPassSegment.getFaceScoreArray().remove(0);
                        thirdPassSegment.getSimilarityIndexArray().remove(0);

                        currentDuration = thirdPassSegment.getEndTimeUs() - thirdPassSegment.getStartTimeUs();
                        Log.i(TAG, "clusterFramesWithQuality: currentDuration after front removal::" + currentDuration);
                        if(currentDuration <= MAX_SEGMENT_DURATION_US){

                            break;
                        }

                        int lastFrameIndex = thirdPassSegment.getNumberOfFrames() - 1;
                        thirdPassSegment.getIFrameTimesArray().remove(lastFrameIndex);
                        thirdPassSegment.getQualityArray().remove(lastFrameIndex);
                        thirdPassSegment.getFaceScoreArray().remove(lastFrameIndex);
                        thirdPassSegment.getSimilarityIndexArray().remove(lastFrameIndex - 1);

                        currentDuration = thirdPassSegment.getEndTimeUs() - thirdPassSegment.getStartTimeUs();
                        Log.i(TAG, "clusterFramesWithQuality: currentDuration after back removal::" + currentDuration);
                    }
                }

                fourthPassSegmentList.add(thirdPassSegment);
            }else{

                fourthPassSegmentList.add(thirdPassSegment);
            }
        }

        //Logging for post fourth pass segment list
        Log.i(TAG, "clusterFramesWithQuality: Post Fourth Pass Logs");
        for(int i = 0; i < fourthPassSegmentList.size(); i++){

            MVVideoAnalyserSegment segment = fourthPassSegmentList.get(i);
            Log.i(TAG, "clusterFramesWithQuality: Start::" + segment.getStartTimeUs() + ", End::" + segment.getEndTimeUs());
            Log.i(TAG, "clusterFramesWithQuality: Duration in Seconds::" + (segment.getEndTimeUs() - segment.getStartTimeUs()) / (float) SEC_TO_USEC);
        }

        // SUCCESS is set only on this path. The fallback above leaves NOT_ENOUGH_SEGMENTS, and the
        // similarity and VSUMM presets never set the status.
        currentStatus = MVVideoAnalyser.AnalyserStatus.SUCCESS; //Set status to SUCCESS
        return fourthPassSegmentList;
    }

    /**
     * Function to further cluster segment with combined metric greater than required metric set
     *
     * @param analyserSegment
     * @param combinedMetric
     * @return
     */
    private ArrayList<MVVideoAnalyserSegment> furtherClusterSegmentWithCombinedMetric(MVVideoAnalyserSegment analyserSegment, double combinedMetric){

        ArrayList<Double> combinedMetricArray = getCombinedMetricArray(analyserSegment.getQualityArray(), analyserSegment.getFaceScoreArray());
        ArrayList<MVVideoAnalyserSegment> segmentList = new ArrayList<>(); //List of segments
        Log.i(TAG, "furtherClusterSegmentWithCombinedMetric: combinedMetric::" + combinedMetric);
        MVVideoAnalyserSegment currentSegment = new MVVideoAnalyserSegment(); //Create current segment
        //Iterate through the combined metric array, if the value is greater than minimum required metric value, add it to the segment list
        for(int i = 0; i < combinedMetricArray.size(); i++){

            // Same run rule as the first pass, applied within one segment: the metric must be
            // strictly above the threshold, and the run must span at least 2 s.
            if(combinedMetricArray.get(i) > combinedMetric){

                //Add frame times, quality, face score and similarity index
                currentSegment.appendIFrameTime(analyserSegment.getIFrameTimesArray().get(i));
                currentSegment.appendQuality(analyserSegment.getQualityArray().get(i));
                currentSegment.appendFaceScore(analyserSegment.getFaceScoreArray().get(i));
                if(currentSegment.getNumberOfFrames() > 1){
                    // Index i - 1 of the parent's similarity list holds the score between its
                    // frames i - 1 and i. This relies on the parent holding one similarity per
                    // adjacent frame pair, and on runs being contiguous.
                    currentSegment.appendSimilarityIndex(analyserSegment.getSimilarityIndexArray().get(i - 1));
                }
            }else{

                //If the current segment duration is greater than or equal to min, add it to the segment list
                if(currentSegment.getEndTimeUs() - currentSegment.getStartTimeUs() >= MIN_SEGMENT_DURATION_US){

                    segmentList.add(currentSegment);
                }
                currentSegment = new MVVideoAnalyserSegment(); //Reset the current segment
            }

            if(i == combinedMetricArray.size() - 1) { //If this is the last frame

                //If the current segment duration is greater than or equal to min, add it to the segment list
                if (currentSegment.getEndTimeUs() - currentSegment.getStartTimeUs() >= MIN_SEGMENT_DURATION_US) {

                    segmentList.add(currentSegment); //Add current segment to segment list
                }
            }

        }

        //logs to check for the iframe timestamps and duration of each segment in the segment list
        Log.i(TAG, "furtherClusterSegmentWithCombinedMetric: Segment Logs");
        for(int i = 0; i < segmentList.size(); i++){

            MVVideoAnalyserSegment segment = segmentList.get(i);
            Log.i(TAG, "furtherClusterSegmentWithCombinedMetric: Start::" + segment.getStartTimeUs() + ", End::" + segment.getEndTimeUs());
            Log.i(TAG, "furtherClusterSegmentWithCombinedMetric: Duration in Seconds::" + (segment.getEndTimeUs() - segment.getStartTimeUs()) / (float) SEC_TO_USEC);

        }

        return segmentList;
    }

    /**
     * Splits a segment wherever the stored similarity between neighbours is below
     * FURTHER_CLUSTERING_MIN_SIMILARITY_INDEX, and keeps pieces that span at least
     * MIN_SEGMENT_DURATION_US. Requires a non-empty segment whose similarity list has one entry
     * per adjacent frame pair.
     */
    private ArrayList<MVVideoAnalyserSegment> furtherClusterSegmentWithSimilarity(MVVideoAnalyserSegment segment) {

        ArrayList<MVVideoAnalyserSegment> segmentList = new ArrayList<>(); //List of segments
        MVVideoAnalyserSegment currentSegment = new MVVideoAnalyserSegment(); //Create current segment
        ArrayList<Long> ifiTimeArrayList = segment.getIFrameTimesArray();
        //Add frame time, quality and face score to current segment
        currentSegment.appendIFrameTime(ifiTimeArrayList.get(0));
        currentSegment.appendQuality(segment.getQualityArray().get(0));
        currentSegment.appendFaceScore(segment.getFaceScoreArray().get(0));

        for (int i = 1; i < segment.getIFrameTimesArray().size(); i++) {

            double similarityIndex = segment.getSimilarityIndexArray().get(i - 1);
            Log.i(TAG, "furtherClusterSegmentWithSimilarity: Frame 1 Time::" + String.valueOf(segment.getIFrameTimesArray().get(i - 1)) + ", Frame 2 Time::" + String.valueOf(segment.getIFrameTimesArray().get(i)));
            Log.i(TAG, "furtherClusterSegmentWithSimilarity: Similarity Index::" + similarityIndex);

            // A score of exactly 50 still keeps the frames together.
            if (similarityIndex >= FURTHER_CLUSTERING_MIN_SIMILARITY_INDEX) { //If similarity index is greater than threshold

                currentSegment.appendIFrameTime(segment.getIFrameTimesArray().get(i)); //Add frame time to frame array
                currentSegment.appendQuality(segment.getQualityArray().get(i)); //Add quality of frame to quality array
                currentSegment.appendFaceScore(segment.getFaceScoreArray().get(i)); //Add face score of frame to array
                currentSegment.appendSimilarityIndex(similarityIndex); //Add similarity of frame to array
            } else {
                //If the current segment duration is greater than or equal to min, add it to the segment list
                if(currentSegment.getEndTimeUs() - currentSegment.getStartTimeUs() >= MIN_SEGMENT_DURATION_US){

                    //Add current segment to segment list
                    segmentList.add(currentSegment);
                }
                currentSegment = new MVVideoAnalyserSegment(); //Reset the current segment

                currentSegment.appendIFrameTime(segment.getIFrameTimesArray().get(i)); //Add frame time to frame array
                currentSegment.appendQuality(segment.getQualityArray().get(i)); //Add quality of frame to quality array
                currentSegment.appendFaceScore(segment.getFaceScoreArray().get(i)); //Add face score of frame to array
            }
            if(i == segment.getIFrameTimesArray().size() - 1) { //If this is the lastframe

                //If the current segment duration is greater than or equal to min, add it to the segment list
                if(currentSegment.getEndTimeUs() - currentSegment.getStartTimeUs() >= MIN_SEGMENT_DURATION_US) {

                    //Add current segment to segment list
                    segmentList.add(currentSegment);
                }
            }
        }

        //logs to check for the iframe timestamps and duration of each segment in the segment list
        Log.i(TAG, "furtherClusterSegmentWithSimilarity: Segment Logs");
        for(int i = 0; i < segmentList.size(); i++){

            MVVideoAnalyserSegment segment1 = segmentList.get(i);
            Log.i(TAG, "furtherClusterSegmentWithSimilarity: Start::" + segment1.getStartTimeUs() + ", End::" + segment1.getEndTimeUs());
            Log.i(TAG, "furtherClusterSegmentWithSimilarity: Duration in Seconds::" + (segment1.getEndTimeUs() - segment1.getStartTimeUs()) / (float) SEC_TO_USEC);

        }

        return segmentList;
    }

    /***
     * Get the combined quality metric which is made up of quality score and face score
     *
     * @param qualityArray
     * @param faceScoreArray
     * @return
     */

    private ArrayList<Double> getCombinedMetricArray(ArrayList<Double> qualityArray, ArrayList<Double> faceScoreArray) {

        ArrayList<Double> combinedMetricArray = new ArrayList<>();
        for (int i = 0; i < qualityArray.size(); i++) {

            // Example: quality 60 and face score 80 with weights 0.75 and 0.25 give 45 + 20 = 65.
            // The face list must be at least as long as the quality list.
            double combinedQualityMetric = QUALITY_WEIGHT * qualityArray.get(i) + FACE_WEIGHT * faceScoreArray.get(i);
            combinedMetricArray.add(combinedQualityMetric);
        }

        return combinedMetricArray;
    }

    /**
     * Function to calculate the weights of the combined metric
     *
     * @param qualityArrayList
     * @param faceScoreArrayList
     */

    private void calculateCombinedMetricWeights(ArrayList<Double> qualityArrayList, ArrayList<Double> faceScoreArrayList) {

        int faceScoreAboveZeroCount = 0;
        //Iterate through face score array list and see if there is a score
        for (double faceScore : faceScoreArrayList) {
            if(Double.compare(faceScore, 0) > 0){ //If there is a face score in the frame

                faceScoreAboveZeroCount++;
            }
        }
        // The face weight is the share of frames with a positive face score, capped at 0.25, and
        // quality takes the rest. With 4 of 40 frames showing faces the weights are 0.1 and 0.9.
        // If half the frames show faces they are still 0.25 and 0.75.
        double ratioOfFacesPresent = (double) faceScoreAboveZeroCount / faceScoreArrayList.size();
        Log.i(TAG, "calculateCombinedMetricWeights: ratioOfFacesPresent::" + ratioOfFacesPresent);
        if(ratioOfFacesPresent > 0.25){

            ratioOfFacesPresent = 0.25;
        }
        FACE_WEIGHT = ratioOfFacesPresent;
        QUALITY_WEIGHT = 1.0 - FACE_WEIGHT;
        Log.i(TAG, "calculateCombinedMetricWeights: Quality Weight::" + QUALITY_WEIGHT + ", Face Weight::" + FACE_WEIGHT);
    }


    /**
     *
     * VSUMM Implementation
     *
     * @param frameTimeUsList
     * @param qualityList
     * @param faceScoreList
     * @param hsHistogramList
     * @return
     */

    private ArrayList<MVVideoAnalyserSegment> clusterFramesWithVSUMM(ArrayList<Long> frameTimeUsList, ArrayList<Double> qualityList, ArrayList<Double> faceScoreList, ArrayList<Mat> hsHistogramList) {

        if (frameTimeUsList.size() != hsHistogramList.size()) {

            Log.i(TAG, "clusterFramesWithVSUMM: Input list lengths are unequal");
            // Returns null, which analyzeFrame then stores as the segment list.
            return null;
        }

        //STEP 1: Convert RGB to HSV done before this function

        //STEP 2: Cluster frames with K-Means
        List<KMeansPoint> points = new ArrayList<>();
        for (int i = 0; i < frameTimeUsList.size(); i++) {

            points.add(new KMeansPoint(frameTimeUsList.get(i), hsHistogramList.get(i)));
        }

        //Find initial k for KMeans as n_clusters is unknown
        int k = 1;
        // The initial k is one plus the number of neighbouring frame pairs whose histogram
        // distance exceeds VSUMM_THRESHOLD. Distances 0.2, 0.7, 0.1 and 0.9 with a threshold of
        // 0.5 give k = 3.
        for (int i = 1; i < points.size(); i++) {

            double distance = KMeans.distance(points.get(i), points.get(i - 1));
            if (distance > VSUMM_THRESHOLD) {

                k++;
            }
        }
        Log.i(TAG, "clusterFramesWithVSUMM: k: " + k);

        KMeans kmeans = new KMeans();
        kmeans.setK(k);
        kmeans.setPoints(points);
        kmeans.process();

        List<KMeansCluster> clusterList = kmeans.getClusters();
        Log.i(TAG, "clusterFramesWithVSUMM: clusterList Size: " + clusterList.size());
        double avgClusterSize = 0;
        for (KMeansCluster c : clusterList) {

            avgClusterSize = avgClusterSize + c.getPoints().size();
        }
        avgClusterSize = avgClusterSize / clusterList.size();
        Log.i(TAG, "clusterFramesWithVSUMM: avgClusterSize: " + avgClusterSize);
        List<KMeansCluster> keyClusterList = new ArrayList<>();
        for (KMeansCluster c : clusterList) {

            Log.i(TAG, "clusterFramesWithVSUMM: cluster size: " + c.getPoints().size());
            // Clusters smaller than half the average size are dropped. Sizes 10, 6 and 2 average
            // 6, so only clusters with more than 3 points are kept.
            if (c.getPoints().size() > 0.5 * avgClusterSize) {

                keyClusterList.add(c);
            }
        }
        Log.i(TAG, "clusterFramesWithVSUMM: keyClusterList Size: " + keyClusterList.size());

        for(int i = 0; i < keyClusterList.size(); i++){

            KMeansCluster cluster = keyClusterList.get(i);
            Log.i(TAG, "################");
            Log.i(TAG, "clusterFramesWithVSUMM: KeyCluster Index: " + i);
            for(KMeansPoint point: cluster.getPoints()){

                Log.i(TAG, "clusterFramesWithVSUMM: Point FrameTimeUs: " + point.getiFrameTimeUs());

            }
        }

        //STEP 3: Get a key frame from each cluster

        List<KMeansPoint> keyFrameList = new ArrayList<>();
        for (KMeansCluster c : keyClusterList) {

            keyFrameList.add(getKeyFrameFromCluster(c));
        }

        //STEP 3: Combine clusters with keyframes with distance shorter than threshold
        List<KMeansCluster> combinedKeyClusterList = new ArrayList<>();
        List<Integer> indexesMerged = new ArrayList<>();
        // This is a greedy merge. Each unmerged cluster absorbs every later cluster whose key
        // frame is closer than VSUMM_THRESHOLD to its own key frame. The comparison always uses
        // the first cluster's key frame, not the growing merged cluster. A distance exactly equal
        // to the threshold neither raised k above nor causes a merge here.
        for (int i = 0; i < keyFrameList.size(); i++) {

            if(indexesMerged.contains(Integer.valueOf(i))){

                continue;
            }

            KMeansCluster combined = new KMeansCluster(keyClusterList.get(i).getId());
            combined.setPoints(keyClusterList.get(i).getPoints());
            combined.setCentroid(keyClusterList.get(i).getCentroid());
            KMeansPoint keyFrame1 = keyFrameList.get(i);
            for (int j = i + 1; j < keyFrameList.size(); j++) {

                if(indexesMerged.contains(Integer.valueOf(j))){

                    continue;
                }

                KMeansPoint keyFrame2 = keyFrameList.get(j);

                double distance = KMeans.distance(keyFrame1, keyFrame2);
                Log.i(TAG,"clusterFramesWithVSUMM: KeyFrame1: " + keyFrame1.getiFrameTimeUs() + ", KeyFrame2: " + keyFrame2.getiFrameTimeUs() + ", Distance: " + distance);
                if (distance < VSUMM_THRESHOLD) {

                    List<KMeansPoint> pointsToAdd = keyClusterList.get(j).getPoints();
                    for(KMeansPoint point: pointsToAdd){

                        combined.addPoint(point);
                    }
                    indexesMerged.add(Integer.valueOf(j));
                }
            }
            combinedKeyClusterList.add(combined);
        }


        //Sort all points in clusters by frame timestamp
        for(KMeansCluster cluster: combinedKeyClusterList) {

            // Step 5 compares each cluster's index neighbours against neighbouring frames in
            // frameTimeUsList, which only works when the points are in time order.
            Collections.sort(cluster.getPoints(), new KMeansPointTimestampComparator());
        }

        //Print cluster frame times
        Log.i(TAG, "clusterFramesWithVSUMM: Combined Key Cluster List Size: " + combinedKeyClusterList.size());
        for(int i = 0; i < combinedKeyClusterList.size(); i++) {

            KMeansCluster cluster = combinedKeyClusterList.get(i);
            Log.i(TAG, "################");
            Log.i(TAG, "clusterFramesWithVSUMM: KeyCluster Index: " + i);
            for(KMeansPoint point: cluster.getPoints()){

                Log.i(TAG, "clusterFramesWithVSUMM: Point FrameTimeUs: " + point.getiFrameTimeUs());
            }
        }

        //STEP 4: Find a keyframe for each cluster again as clusters are combined
        List<KMeansPoint> keyFramesFromClusterList = new ArrayList<>();
        for (KMeansCluster c : combinedKeyClusterList) {

            keyFramesFromClusterList.add(getKeyFrameFromCluster(c));
        }

        // This sorted copy serves getKeyFrameTimesList only.
        keyFrameTimesList = new ArrayList<>();
        for(KMeansPoint point: keyFramesFromClusterList){

            keyFrameTimesList.add(point.getiFrameTimeUs());
        }
        Collections.sort(keyFrameTimesList);

        Log.i(TAG, "clusterFramesWithVSUMM: KeyFrame List Size: " + keyFrameTimesList.size());

        for(int i = 0; i < keyFrameTimesList.size(); i++){

            Log.i(TAG, "keyFrameTime: " + String.valueOf(keyFrameTimesList.get(i)));
        }

        //STEP 5: Create a segment of up to 3 consecutive frames around each key frame
        //If the frames immediately before and after the key frame are also in its cluster, the segment holds both of them
        //If only the frame immediately before is in its cluster, the segment holds up to 2 frames before the key frame
        //Otherwise the segment holds up to 2 frames after the key frame
        ArrayList<MVVideoAnalyserSegment> vsummKeyFrameSegmentList = new ArrayList<>();
        // keyFramesFromClusterList was built in the same order as combinedKeyClusterList, so index
        // i refers to the same cluster in both. The sorted keyFrameTimesList does not share this
        // order.
        for (int i = 0; i < keyFramesFromClusterList.size(); i++) {
            KMeansPoint keyFrame = keyFramesFromClusterList.get(i);
            List<KMeansPoint> clusterPointList = combinedKeyClusterList.get(i).getPoints();

            int indexOfKeyFrame = clusterPointList.indexOf(keyFrame);
            Log.i(TAG, "clusterFramesWithVSUMM: indexOfKeyFrame: " + indexOfKeyFrame);
            int indexOfiFrameTime = frameTimeUsList.indexOf(keyFrame.getiFrameTimeUs());
            Log.i(TAG, "clusterFramesWithVSUMM: indexOfIFrameTime: " + indexOfiFrameTime);

            MVVideoAnalyserSegment segment = new MVVideoAnalyserSegment();
            // True only when the point before the key frame in the time-sorted cluster is exactly
            // the previous selected frame. hasNextFrameInCluster also requires this, so a key
            // frame whose only cluster neighbour is the following frame goes to the last branch.
            boolean hasPreviousFrameInCluster = indexOfKeyFrame != 0 && clusterPointList.get(indexOfKeyFrame - 1).getiFrameTimeUs() == frameTimeUsList.get(indexOfiFrameTime - 1);
            boolean hasNextFrameInCluster = hasPreviousFrameInCluster && indexOfKeyFrame != clusterPointList.size() - 1 && clusterPointList.get(indexOfKeyFrame + 1).getiFrameTimeUs() == frameTimeUsList.get(indexOfiFrameTime + 1);

            if (hasNextFrameInCluster) { //Frame before, key frame and frame after

                segment.appendIFrameTime(frameTimeUsList.get(indexOfiFrameTime - 1));
                segment.appendQuality(qualityList.get(indexOfiFrameTime - 1));
                segment.appendFaceScore(faceScoreList.get(indexOfiFrameTime - 1));
                segment.appendIFrameTime(frameTimeUsList.get(indexOfiFrameTime));
                segment.appendQuality(qualityList.get(indexOfiFrameTime));
                segment.appendFaceScore(faceScoreList.get(indexOfiFrameTime));
                segment.appendSimilarityIndex(imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(indexOfiFrameTime - 1), hsHistogramList.get(indexOfiFrameTime)));
                segment.appendIFrameTime(frameTimeUsList.get(indexOfiFrameTime + 1));
                segment.appendQuality(qualityList.get(indexOfiFrameTime + 1));
                segment.appendFaceScore(faceScoreList.get(indexOfiFrameTime + 1));
                segment.appendSimilarityIndex(imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(indexOfiFrameTime), hsHistogramList.get(indexOfiFrameTime + 1)));
            } else if (hasPreviousFrameInCluster) { //Up to 2 frames before and the key frame

                // Clamped at the start of the list: a key frame at index 1 yields frames 0 and 1
                // only.
                int startIndex = indexOfiFrameTime - 2;
                if(startIndex < 0){

                    startIndex = 0;
                }

                for (int j = startIndex; j <= indexOfiFrameTime; j++) {

                    segment.appendIFrameTime(frameTimeUsList.get(j));
                    segment.appendQuality(qualityList.get(j));
                    segment.appendFaceScore(faceScoreList.get(j));

                    if(segment.getIFrameTimesArray().size() > 1){

                        segment.appendSimilarityIndex(imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(j), hsHistogramList.get(j - 1)));
                    }
                }
            } else { //The key frame and up to 2 frames after

                // Clamped to the last index: with 10 frames, a key frame at index 8 yields frames
                // 8 and 9 only.
                int endIndex = indexOfiFrameTime + 2;
                if(endIndex >= frameTimeUsList.size() - 1){

                    endIndex = frameTimeUsList.size() - 1;
                }

                for (int j = indexOfiFrameTime; j <= endIndex; j++) {

                    segment.appendIFrameTime(frameTimeUsList.get(j));
                    segment.appendQuality(qualityList.get(j));
                    segment.appendFaceScore(faceScoreList.get(j));

                    if(segment.getIFrameTimesArray().size() > 1){

                        segment.appendSimilarityIndex(imageAnalyserEngine.getCentralSimilarityScore(hsHistogramList.get(j), hsHistogramList.get(j - 1)));
                    }
                }
            }

            vsummKeyFrameSegmentList.add(segment);
        }
        // Segments were built in cluster order, which need not follow time, so they are sorted by
        // start time.
        Collections.sort(vsummKeyFrameSegmentList, new VideoAnalyserSegmentTimestampComparator());
        return vsummKeyFrameSegmentList;
    }

    /**
     * Function to get key frame from a cluster
     *
     * @param cluster
     * @return
     */
    private KMeansPoint getKeyFrameFromCluster(KMeansCluster cluster) {

        // Picks the point closest to the centroid. On a tie the earliest point in the cluster's
        // order wins, because only a strictly smaller distance replaces it. Requires a non-empty
        // cluster, since the log line below dereferences the result.
        KMeansPoint keyFrame = null;
        double distanceFromCentroid = 0.0;
        for (KMeansPoint point : cluster.getPoints()) {

            if (keyFrame == null) {

                distanceFromCentroid = KMeans.distance(point, cluster.getCentroid());
                keyFrame = point;
            } else {

                double currentDistance = KMeans.distance(point, cluster.getCentroid());
                if (currentDistance < distanceFromCentroid) {

                    distanceFromCentroid = currentDistance;
                    keyFrame = point;
                }
            }
        }

        Log.i(TAG, "getKeyFrameFromCluster: keyFrame: " + keyFrame.getiFrameTimeUs() + ", distance from centroid: " + distanceFromCentroid);
        return keyFrame;
    }

    /**
     * Orders segments by ascending start time; equal starts compare as equal.
     */
    class VideoAnalyserSegmentTimestampComparator implements Comparator<MVVideoAnalyserSegment> {

        @Override
        public int compare(MVVideoAnalyserSegment p1, MVVideoAnalyserSegment p2) {
            if (p1.getStartTimeUs() < p2.getStartTimeUs()) {
                return -1;
            }

            if (p1.getStartTimeUs() == p2.getStartTimeUs()) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Orders points by ascending frame time; equal times compare as equal.
     */
    class KMeansPointTimestampComparator implements Comparator<KMeansPoint> {

        @Override
        public int compare(KMeansPoint p1, KMeansPoint p2) {
            if (p1.getiFrameTimeUs() < p2.getiFrameTimeUs()) {
                return -1;
            }

            if (p1.getiFrameTimeUs() == p2.getiFrameTimeUs()) {
                return 0;
            }
            return 1;
        }
    }

    /**
     * Calculates the average quality of the video
     *
     * @return
     */

    public double getAverageVideoQuality() {

        // An empty list returns 0 rather than dividing by zero.
        if (qualityList.size() == 0) { //If quality array is empty

            return 0; //Return 0
        }

        double averageQuality = 0; //The average quality of the video
        for (int i = 0; i < qualityList.size(); i++) { //Iterate through the list of quality values

            averageQuality = averageQuality + qualityList.get(i); //Add the values together
        }

        averageQuality = averageQuality / qualityList.size(); //Divide the sum by the length of the list to get the average
        return averageQuality; //Return the average quality
    }

    /**
     * Returns the array of quality score values
     *
     * @return
     */

    public ArrayList<Double> getQualityScoreList() {

        // Returns the engine's own list, not a copy, so changes made by the caller show up here.
        return qualityList;
    }

    /**
     * Returns the video analyser segment array
     *
     * @return
     */

    public ArrayList<MVVideoAnalyserSegment> getSegmentArray() {

        return videoAnalyserSegmentList;
    }

    /**
     * Returns the array of keyframe times
     *
     * @return
     */

    public ArrayList<Long> getKeyFrameTimesList() {

        return keyFrameTimesList;
    }

    /**
     * Gets the appropriate iframe list for sampling
     *
     * @param totalIFrameTime
     * @return
     */

    public ArrayList<Long> getRequiredIFramesArrayList(ArrayList<Long> totalIFrameTime) {

        // The last two entries are left out of both the duration and the selection, so the list
        // needs at least two entries.
        double videoDuration = (totalIFrameTime.get(totalIFrameTime.size() - 2) - totalIFrameTime.get(0)) / (double) SEC_TO_USEC; //The video duration in seconds
        Log.i(TAG, "::getRequiredIFramesArrayList::totalNumberOfIFrames::" + totalIFrameTime.size());
        Log.i(TAG, "::getRequiredIFramesArrayList::videoDurationInSeconds::" + videoDuration);
        int numberOfFrames = 1; //iFrames to skip for each selected iframe

        // Only lists of more than 200 iframes are thinned, aiming at about one frame per 3 s. For
        // example, 300 iframes over 120 s give round(300 / 40) = 8, so every eighth iframe is
        // taken.
        if (totalIFrameTime.size() > 200) { //If there are over 200 iframes

            if ((videoDuration / 3) < totalIFrameTime.size()) { //If the video duration divided by 3 is smaller than the total number of iframes

                numberOfFrames = (int) Math.round(totalIFrameTime.size() / (videoDuration / 3)); //The number of frames is calculated
            }
        }

        Log.i(TAG, "::getRequiredIFramesArrayList::framesToSkip::" + numberOfFrames);
        // analyzeFrame compares its frame count against this field to decide when to cluster.
        iFrameTimesUsList = new ArrayList<>(); //The array of iFrames selected

        for (int i = 0; i < totalIFrameTime.size() - 2; i = i + numberOfFrames) { //Iterate through the total array of iframes

            // Non-positive times are skipped, so the result can be shorter than the stride alone
            // implies.
            if (totalIFrameTime.get(i) > 0) { //If the value is greater than 0

                iFrameTimesUsList.add(totalIFrameTime.get(i)); //Add the value to the list of iframes
            }
        }

        Log.i(TAG, "::getRequiredIFramesArrayList::summarisedNumberOfIFrames::" + iFrameTimesUsList.size());
        return iFrameTimesUsList;
    }

    /**
     * Get a score denoting the predominance of the faces in the frame, calculated from the areas of all the faces in the frames
     * A score is given based on the ratio of the total face area to the total frame area,
     * relative to TOTAL_FACE_AREA_RATIO_REQUIRED and capped at 100
     *
     * @param faces
     * @param frameToAnalyse
     * @return
     */

    private double getFaceScore(SparseArray<Face> faces, Bitmap frameToAnalyse) {
        List<Double> faceAreaList = new ArrayList<>();
        Log.i(TAG, "getFaceScore: Face Count::" + faces.size());

        // A frame without faces scores 0, which also leaves it out of the face count used for the
        // combined metric weights.
        if (faces.size() == 0) { //If no face is found in the frame

            return 0; //Return 0
        } else if (faces.size() == 1) { //If 1 face is found in the frame

            faceAreaList.add((double) (faces.valueAt(0).getWidth() * faces.valueAt(0).getHeight())); //Add the area of the sole face to the array
        } else { //Multiple faces are found in the frame

            ArrayList<Double> areaList = new ArrayList<>(); //Initialise a list to hold areas of faces in the frame

            //Iterate through all the faces in the frame and add their areas to the list
            for (int i = 0; i < faces.size(); i++) {

                areaList.add((double) (faces.valueAt(i).getWidth() * faces.valueAt(i).getHeight()));
            }

            // Only faces whose area is within 30% of the largest face count. Areas 10000, 8000 and
            // 5000 give ratios 0, 0.2 and 0.5, so only the first two are kept.
            Collections.sort(areaList); //Sort the list of face areas
            double maxFaceArea = areaList.get(areaList.size() - 1); //Get the maximum face area

            //Iterate through the list of faces
            for (int i = 0; i < areaList.size(); i++) {

                double sizeRatio = Math.abs(maxFaceArea - areaList.get(i)) / maxFaceArea; //Get the size ratio of this face

                if (sizeRatio > 1.0) { //If the size ratio is over 1

                    sizeRatio = sizeRatio - 1.0; //Subtract 1 from the ratio
                }

                if (sizeRatio <= SIGNIFICANT_FACE_DIFFERENCE_RATIO) {

                    faceAreaList.add(areaList.get(i));
                }
            }
        }

        float frameWidth = frameToAnalyse.getWidth();
        float frameHeight = frameToAnalyse.getHeight();
        // The frame size is scaled to the long edge passed to getFaces, so face areas and frame
        // area are compared at the same scale. Frames already within 480 on both edges are left as
        // they are. Example: 1920 x 1080 becomes 480 x 270.
        if (frameWidth > FACE_DETECTION_DESIRED_LONG_EDGE || frameHeight > FACE_DETECTION_DESIRED_LONG_EDGE) {

            if (frameWidth > frameHeight) { //If the long edge is the width

                frameHeight = frameHeight * (FACE_DETECTION_DESIRED_LONG_EDGE / frameWidth); //Adjust the value of the frame height
                frameWidth = FACE_DETECTION_DESIRED_LONG_EDGE; //Adjust the size of the width to the new desired size
            } else  { //If the long edge is the height

                frameWidth = frameWidth * (FACE_DETECTION_DESIRED_LONG_EDGE / frameHeight); //Adjust the value of the width
                frameHeight = FACE_DETECTION_DESIRED_LONG_EDGE; //Adjust the size of the frame height to the new desired size
            }
        }

        double totalFaceArea = 0.0;
        //Iterate through the final list of face areas sum up the value to find the totalFaceArea
        for (int i = 0; i < faceAreaList.size(); i++) {

            totalFaceArea = totalFaceArea + faceAreaList.get(i);
        }

        double totalFrameArea = frameWidth * frameHeight; //Get the totalFrameArea

        double faceAreaRatio = totalFaceArea / totalFrameArea; //Get the ratio of the faceArea in the frame
        // Example: a face area of 19440 on a 480 x 270 frame is a ratio of 0.15, which scores 0.15
        // / 0.3 * 100 = 50. Any ratio of 0.3 or more is capped at 100.
        double faceScore = (faceAreaRatio / TOTAL_FACE_AREA_RATIO_REQUIRED) * 100.0; //Get face score based on TOTAL_FACE_AREA_RATIO_REQUIRED
        Log.i(TAG, "getFaceScore: totalFaceArea::" + totalFaceArea);
        Log.i(TAG, "getFaceScore: totalFrameArea::" + totalFrameArea);
        Log.i(TAG, "getFaceScore: faceAreaRatio::" + faceAreaRatio);
        Log.i(TAG, "getFaceScore: faceScore::" + faceScore);

        if (faceScore > 100.0) {

            faceScore = 100.0;
        }

        return faceScore;
    }
}
