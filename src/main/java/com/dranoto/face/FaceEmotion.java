/*
 * Measures smile and open-eye probabilities over the faces an MVImageAnalyser finds in a bitmap,
 * and keeps face rectangles scaled by the bitmap's long edge divided by 480. detect must run
 * before the getters, which report the most recent call's results, since each call resets them.
 * The analyser is a static field, so all instances share it. It is created on first detect, and
 * close on any instance releases it for every instance.
 */
package com.dranoto.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.vision.face.Face;
import com.dranoto.mvimageanalyser.MVImageAnalyser;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class FaceEmotion {

    private static final String TAG = FaceEmotion.class.getSimpleName();

    private float mSmileProbability;
    private float mEyesOpenProbability;
    private int nFaceCount;
    private static MVImageAnalyser mImageAnalyser = null;
    private Context mContext;
    private List<Rect> opencvFacesRectList;

    private static final float FACE_DETECTION_DESIRED_LONG_EDGE = 480;

    FaceEmotion(Context context) {
        mContext = context;
    }

    void setAnalyser(MVImageAnalyser analyser) {
        mImageAnalyser = analyser;
    }

    void close() {
        Log.i(TAG, "close+");
        if (mImageAnalyser != null) {
            mImageAnalyser.close();
        }
        mImageAnalyser = null;
    }

    void detect(Bitmap bitmap) {
        Log.i(TAG, "detect+");
        if (bitmap == null) {
            Log.e(TAG, "Error, bitmap is null");
            return;
        }
        if (mImageAnalyser == null) {
            mImageAnalyser = new MVImageAnalyser(mContext);
        }
        if (opencvFacesRectList == null) {
            opencvFacesRectList = new ArrayList<Rect>();
        }
        int longEdge = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
        // Scale factor from the long edge: a 1920x1080 bitmap gives 1920 / 480 = 4, so a face at x
        // 100 becomes x 400.
        float ratio = longEdge / FACE_DETECTION_DESIRED_LONG_EDGE;

        // Index 0 collects smiles and index 1 collects eyes, each with its own count of
        // contributors.
        float[] faceProbabilities = new float[2];
        int[] nFaceNum = new int[2];
        mSmileProbability = mEyesOpenProbability = 0f;
        // Clearing rather than reallocating keeps the same list object, so a list taken earlier
        // from getSalientFaceRegionList changes with it.
        if (opencvFacesRectList.size() > 0) {
            opencvFacesRectList.clear();
        }
        List<Face> faces = mImageAnalyser.getDetectedFaces(bitmap);
        nFaceCount = faces.size();
        if (nFaceCount > 0) {
            Log.i(TAG, "No. of faces found: " + nFaceCount);
            for (int i = 0; i < nFaceCount; i++) {
                Face f = faces.get(i);
                float smile = f.getIsSmilingProbability();
                float eyeOpenLeft = f.getIsLeftEyeOpenProbability();
                float eyeOpenRight = f.getIsRightEyeOpenProbability();

                Log.d(TAG, "" + i + ": smile: " + smile);
                Log.d(TAG, "leftEyeOpen: " + eyeOpenLeft);
                Log.d(TAG, "rightEyeOpen: " + eyeOpenRight);

                // Only values above zero count, so uncomputed or zero probabilities neither add to
                // the sum nor enlarge the divisor. Left and right eyes count separately, so two
                // faces with all eyes scored give a divisor of 4.
                if (smile > 0) {
                    faceProbabilities[0] += smile;
                    nFaceNum[0]++;
                }
                if (eyeOpenLeft > 0) {
                    faceProbabilities[1] += eyeOpenLeft;
                    nFaceNum[1]++;
                }
                if (eyeOpenRight > 0){
                    faceProbabilities[1] += eyeOpenRight;
                    nFaceNum[1]++;
                }

                // The OpenCV Rect takes x, y, width and height, each scaled and truncated to an
                // int.
                Rect rect = new Rect((int) (f.getPosition().x * ratio), (int) (f.getPosition().y * ratio), (int) (f.getWidth() * ratio), (int) (f.getHeight() * ratio));
                opencvFacesRectList.add(rect);
            }
            if (nFaceNum[0] > 0) {
                mSmileProbability = faceProbabilities[0] / nFaceNum[0];
            }
            if (nFaceNum[1] > 0) {
                mEyesOpenProbability = faceProbabilities[1] / nFaceNum[1];
            }

        } else {
            Log.i(TAG, "No faces found.");
        }
        Log.i(TAG, "Smile Prob: " + mSmileProbability);
        Log.i(TAG, "Eyes Open Prob: " + mEyesOpenProbability);

        Log.i(TAG, "detect-");
    }

    public float getSmileProbability() {
        return mSmileProbability;
    }

    public float getEyesOpenProbability() {
        return mEyesOpenProbability;
    }

    public int getFacesCount() {
        return nFaceCount;
    }

    /**
     * Returns null instead of an empty list when the last detect found no faces.
     */
    public List<Rect> getSalientFaceRegionList() {
        if (opencvFacesRectList != null && opencvFacesRectList.size() > 0) {
            return opencvFacesRectList;
        } else {
            return null;
        }
    }
}
