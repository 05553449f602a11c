/*
 * Collects the per-frame measurements of one video segment in four lists (similarity index,
 * quality, face score and I-frame time) and reduces them to averages and a time span. Callers
 * build a segment by calling the append methods frame by frame. The lists are filled
 * independently, and the frame count and the start and end times come only from the I-frame time
 * list.
 */
package com.dranoto.mvvideoanalyser;

import java.util.ArrayList;

public class MVVideoAnalyserSegment {
    private ArrayList<Double> mSimilarityIndexArray = null;
    private ArrayList<Double> mQualityArray = null;
    private ArrayList<Double> mFaceScoreArray = null;
    private ArrayList<Long> mIFrameTimesArray = null;

    /**
     * Returns the first appended time rather than the smallest, so this is the start only when
     * times are appended in increasing order; with no times it returns 0.
     */
    public long getStartTimeUs() {
        if (mIFrameTimesArray.size() > 0)
            return (long) mIFrameTimesArray.get(0);
        return 0;
    }

    /**
     * Returns the last appended time, under the same ordering rule as getStartTimeUs, and 0 when
     * there are none.
     */
    public long getEndTimeUs() {
        if (mIFrameTimesArray.size() > 0)
            return (long) mIFrameTimesArray.get(mIFrameTimesArray.size()-1);
        return 0;
    }

    public MVVideoAnalyserSegment() {
        mSimilarityIndexArray = new ArrayList<Double>();
        mQualityArray = new ArrayList<Double>();
        mFaceScoreArray = new ArrayList<Double>();
        mIFrameTimesArray = new ArrayList<Long>();
    }

    /**
     * Counts I-frame times only, so values added through the other append methods do not change
     * it.
     */
    public  int getNumberOfFrames() {
        return mIFrameTimesArray.size();
    }

    public void appendSimilarityIndex(double aIndex) {
        mSimilarityIndexArray.add(aIndex);
    }

    /**
     * Returns the live list, so a caller that changes it also changes this segment's averages.
     */
    public ArrayList<Double> getSimilarityIndexArray() {
        return mSimilarityIndexArray;
    }

    /**
     * Arithmetic mean of the appended indices: for example 0.8, 0.6 and 0.7 average to 0.7. The
     * result is 0 when the list is empty, which looks the same as a real zero average.
     */
    public double getAverageSimilarityIndex() {
        if (mSimilarityIndexArray.size() == 0)
            return 0;

        double sum = 0;
        for (int i = 0; i < mSimilarityIndexArray.size(); ++i)
            sum += mSimilarityIndexArray.get(i);
        double average = sum/mSimilarityIndexArray.size();
        return average;
    }

    public void appendQuality(double aQuality) {
        mQualityArray.add(aQuality);
    }

    public ArrayList<Double> getQualityArray() {
        return mQualityArray;
    }

    /**
     * Uses the same mean rule as the similarity average, for example qualities 40 and 60 give 50,
     * and returns 0 when the list is empty.
     */
    public double getAverageQuality() {
        if (mQualityArray.size() == 0)
            return 0;

        double sum = 0;
        for (int i = 0; i < mQualityArray.size(); ++i)
            sum += mQualityArray.get(i);
        double averageQuality = sum/mQualityArray.size();
        return averageQuality;
    }

    public void appendFaceScore(double aFaceScore) {
        mFaceScoreArray.add(aFaceScore);
    }

    public ArrayList<Double> getFaceScoreArray() {
        return mFaceScoreArray;
    }

    /**
     * Mean of the face scores: for example 1, 0, 0 and 1 give 0.5. The result is 0 when there are
     * none.
     */
    public double getFaceDensityIndex() {
        if (mFaceScoreArray.size() == 0)
            return 0;
        double sum = 0;
        for (double val : mFaceScoreArray) {
            sum += val;
        }
        return sum / mFaceScoreArray.size();
    }

    public void appendIFrameTime(long aTime) {
        mIFrameTimesArray.add(aTime);
    }

    public ArrayList<Long> getIFrameTimesArray() {
        return mIFrameTimesArray;
    }
}
