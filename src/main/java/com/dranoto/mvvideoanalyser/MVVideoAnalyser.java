/*
 * Acts as a thin front for one MVVideoAnalyserEngine, which the constructor builds from the given
 * Context. Each public call is forwarded to that single engine unchanged, so every setting, frame
 * and result passes through the same instance. A caller sets the thresholds and a segmentation
 * preset, feeds frames through analyzeFrame, and then reads the quality scores, segments,
 * key-frame times and status. close hands the release on to the engine, and no call should follow
 * it.
 */
package com.dranoto.mvvideoanalyser;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class MVVideoAnalyser {

    /**
     * These preset names are passed to setSegmentationPreset as plain strings; this class does not
     * check them and hands them to the engine as given.
     */
    public static final String SEGMENTATION_PRESET_QUALITY = "mvva_segmentation_preset_quality";
    public static final String SEGMENTATION_PRESET_SIMILARITY = "mvva_segmentation_preset_similarity";
    public static final String SEGMENTATION_PRESET_VSUMM = "mvva_segmentation_preset_vsumm";

    public enum AnalyserStatus {
        SUCCESS,
        NOT_ENOUGH_SEGMENTS,
    }

    /**
     * Assigned once in the constructor and never replaced, so every getter reads state built up by
     * earlier calls on this object.
     */
    private MVVideoAnalyserEngine engine = null;

    public MVVideoAnalyser(Context context) {
        engine = new MVVideoAnalyserEngine(context);
    }

    public void close() {
        engine.close();
    }

    public void setMinimumSimilarityIndex(double minSimilarityIndex) {
        engine.setMinimumSimilarityIndex(minSimilarityIndex);
    }

    public double getMinimumSimilarityIndex() {
        return engine.getMinimumSimilarityIndex();
    }

    public int getMinimumSegmentFrameCount() {
        return engine.getMinimumSegmentFrameCount();
    }

    public void setMinimumSegmentFrameCount(int MinSegmentFrameCount) {
        engine.setMinimumSegmentFrameCount(MinSegmentFrameCount);
    }

    public String getSegmentationPreset() {
        return engine.getSegmentationPreset();
    }

    public void setSegmentationPreset(String segPreset) {
        engine.setSegmentationPreset(segPreset);
    }

    public float getVSUMMThreshold() {
        return engine.getVSUMMThreshold();
    }

    public void setVSUMMThreshold(float x) {
        engine.setVSUMMThreshold(x);
    }

    public ArrayList<Long> getRequiredIFramesArrayList(ArrayList<Long> foldersKeyFrameList) {
        return engine.getRequiredIFramesArrayList(foldersKeyFrameList);
    }

    public void analyzeFrame(Bitmap bm) {
        engine.analyzeFrame(bm);
    }

    public double getAverageVideoQuality() {
        return engine.getAverageVideoQuality();
    }

    public ArrayList<Double> getQualityScoreList() {
        return engine.getQualityScoreList();
    }

    public ArrayList<MVVideoAnalyserSegment> getSegmentArray() {
        return engine.getSegmentArray();
    }

    public ArrayList<Long> getKeyFrameTimesList() {
        return engine.getKeyFrameTimesList();
    }

    /**
     * Reads the engine's currentStatus field directly rather than going through an engine method.
     */
    public AnalyserStatus getStatus() {
        return engine.currentStatus;
    }
}
