/*
 * Plain value holder for one scoring result: the face count, the averaged smile, frontal and
 * eyes-open scores as FaceDetectionEngine.getScore computes them, and one rectangle per face. It
 * stores whatever it is given without checks.
 */
package com.dranoto.face;

import android.graphics.RectF;

import java.util.List;

public class FaceDetectionItem {
    private static final String TAG = FaceDetectionItem.class.getSimpleName();
    private int facesCount;
    private float smileScore;
    private float fullFaceFrontalScore;
    private float eyesOpenScore;
    private List<RectF> salientFaceRegionList;

    /**
     * Leaves the count and scores at zero and the region list null.
     */
    public FaceDetectionItem() {
    }

    /**
     * Keeps the list reference it is given rather than a copy, so later changes to that list show
     * through getSalientFaceRegionList.
     */
    public FaceDetectionItem(int facesCount, float smileScore, float fullFaceFrontalScore,
                             float eyesOpenScore, List<RectF> salientFaceRegionList) {
        this.facesCount = facesCount;
        this.smileScore = smileScore;
        this.fullFaceFrontalScore = fullFaceFrontalScore;
        this.eyesOpenScore = eyesOpenScore;
        this.salientFaceRegionList = salientFaceRegionList;
    }

    public int getFacesCount() {
        return facesCount;
    }

    public void setFacesCount(int facesCount) {
        this.facesCount = facesCount;
    }

    public float getSmileScore() {
        return smileScore;
    }

    public void setSmileScore(float smileScore) {
        this.smileScore = smileScore;
    }

    public float getFullFaceFrontalScore() {
        return fullFaceFrontalScore;
    }

    public void setFullFaceFrontalScore(float fullFaceFrontalScore) {
        this.fullFaceFrontalScore = fullFaceFrontalScore;
    }

    public float getEyesOpenScore() {
        return eyesOpenScore;
    }

    public void setEyesOpenScore(float eyesOpenScore) {
        this.eyesOpenScore = eyesOpenScore;
    }

    public List<RectF> getSalientFaceRegionList() {
        return salientFaceRegionList;
    }

    public void setSalientFaceRegionList(List<RectF> salientFaceRegionList) {
        this.salientFaceRegionList = salientFaceRegionList;
    }
}
