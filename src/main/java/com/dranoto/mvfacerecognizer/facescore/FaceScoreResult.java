/*
 * Scores faces found by the Google Mobile Vision detector in one bitmap. An instance holds the
 * detected faces, the bitmap size and an optional per-face list of gaze angles, and every scoring
 * method reads these shared fields. The gaze list must be set with setEyesGazeDegrees before the
 * quality methods can use gaze in place of head yaw. Raw per-face scores (frontal, smile, eyes
 * open, gaze) are scaled to 0..100 using the public static limits. The quality methods then
 * reshape those scores and, for whole-image results, weight each face by its share of the total
 * face area.
 */
package com.dranoto.mvfacerecognizer.facescore;

import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link FaceScoreResult} class implements some Face score algorithms.
 */
public class FaceScoreResult {
    /**
     * Holds the raw per-face scores, each rounded to an int in 0..100 by getFaceScoreFromFace,
     * which fills both FaceFrontalScore and EyesGazeScore when the face is non-null and leaves
     * every field 0 otherwise. It is a non-static inner class, so an instance needs an enclosing
     * FaceScoreResult.
     */
    public class FaceScore {
        public int FaceFrontalScore;
        public int SmileScore;
        public int EyesOpenScore;
        public int EyesGazeScore;
    }


    private static final String TAG = FaceScoreResult.class.getSimpleName();
    /**
     * Head yaw in degrees (absolute getEulerY) at which the frontal score reaches 0; a yaw of 25
     * gives (62.5 - 25) / 62.5 * 100 = 60. These limits are public, static and not final, so
     * changing one affects every instance and every scoring method.
     */
    public static float FACE_FRONTAL_ANGLE_MAX = 62.5f;
    /**
     * Divisors for the smile and eye-open probabilities; at 1.0, a probability of 0.8 becomes a
     * score of 80.
     */
    public static float FACE_SMILE_MAX = 1.00f;
    public static float FACE_EYES_OPEN_MAX = 1.00f;
    /**
     * |[0]| at or beyond 35 degrees and |[1]| at or beyond 15 degrees each score 0. The rates 0.8
     * and 0.2 add to 1, so a perfectly centred gaze scores 80 + 20 = 100.
     */
    public static float FACE_EYES_GAZE_HORIZONTAL_MAX = 35.0f;
    public static float FACE_EYES_GAZE_HORIZONTAL_RATE = 0.8f;
    public static float FACE_EYES_GAZE_VERTICAL_MAX = 15.0f;
    public static float FACE_EYES_GAZE_VERTICAL_RATE = 0.2f;
    /**
     * Methods walk this by position with valueAt, so position i here must match entry i in
     * EyesGazeDegrees.
     */
    private SparseArray<Face> faces;
    /**
     * Size-based methods divide by this area, so it must be non-null with a non-zero area whenever
     * faces is non-empty.
     */
    private Size bitmapSize;
    /**
     * Holds one int[] per face, in the same order as faces. [0] is scored against the horizontal
     * limits and [1] against the vertical ones, while [2] is used only in the check that treats an
     * all-zero triple as no gaze data. When non-null, it must hold at least as many entries as
     * there are faces, because get(i) is called for each face.
     */
    private ArrayList<int[]> EyesGazeDegrees;

    public ArrayList<int[]> getEyesGazeDegrees() {
        return EyesGazeDegrees;
    }

    /**
     * Call this before the quality methods so they can use gaze; the field keeps the passed list
     * itself.
     */
    public void setEyesGazeDegrees(ArrayList<int[]> eyesGazeDegrees) {
        EyesGazeDegrees = eyesGazeDegrees;
    }

    /**
     * Leaves EyesGazeDegrees null, so until setEyesGazeDegrees is called the quality methods use
     * the head-yaw frontal score and getEyesGazeScore returns 0.
     */
    public FaceScoreResult(SparseArray<Face> faces, Size bitmapSize) {
        this.faces = faces;
        this.bitmapSize = bitmapSize;
    }

    public SparseArray<Face> getFaces() {
        return faces;
    }

    /**
     * Replacing faces does not reset EyesGazeDegrees, so a new array needs a gaze list in matching
     * order.
     */
    public void setFaces(SparseArray<Face> faces) {
        this.faces = faces;
    }

    public Size getBitmapSize() {
        return bitmapSize;
    }

    public void setBitmapSize(Size bitmapSize) {
        this.bitmapSize = bitmapSize;
    }

    /*
     * Return faces count detect by google face detection
     */
    public int getFaceCount() {
        // A null faces array counts as zero faces rather than failing.
        int result = 0;

        if (this.faces != null)
            result = this.faces.size();

        Log.i(TAG, "getFaceCount: result: " + result);

        return result;
    }

    /*
     * Return the sum of the faces sizes in percentage.
     */
    public float getFaceSize() {
        // Sums each face box area as a percentage of the bitmap area; a 200 x 300 box in a 1000 x
        // 1000 bitmap adds 6. Boxes are not merged, so overlapping or off-image boxes can push the
        // total past 100. Null or empty faces give 0.
        float result = 0f;

        if (this.faces != null && this.faces.size() > 0) {
            for (int i = 0; i < this.faces.size(); i++) {
                Face face = this.faces.valueAt(i);
                float faceSize = face.getWidth() * face.getHeight();
                Log.i(TAG, "getFaceSize: faceSize[" + i + "] w: " + face.getWidth() + ", h: " + face.getHeight() + ", bitmap w: " + this.bitmapSize.getWidth() + ", h: " + this.bitmapSize.getHeight());
                result += faceSize / (this.bitmapSize.getWidth() * this.bitmapSize.getHeight()) * 100f;
            }
        }

        Log.i(TAG, "getFaceSize: result: " + result);
        return result;
    }

    /*
     * Return the sum of faces quality, about the faces sizes, the face view (frontal score) and the face expression score.
     */
    public float getFaceQualityOld() {
        // Yaw-only whole-image quality: the shaping and area weighting match getFaceQuality, but
        // the orientation term is always yaw / 5.
        float result = 0.0f;
        float sizeTotal = 0.0f;

        // The first pass totals every face's area percentage into sizeTotal, so the per-face
        // weights faceSize / sizeTotal below add up to 1.
        if (this.faces != null && this.faces.size() > 0) {
            // Sum the faces sizes.
            for (int i = 0; i < this.faces.size(); i++)
            {
                Face face = this.faces.valueAt(i);
                float faceSize = face.getWidth() * face.getHeight();
                Log.i(TAG, "getFaceQuality: faceSize[" + i + "] w: " + face.getWidth() + ", h: " + face.getHeight() + ", bitmap w: " + this.bitmapSize.getWidth() + ", h: " + this.bitmapSize.getHeight());
                sizeTotal += faceSize / (this.bitmapSize.getWidth() * this.bitmapSize.getHeight()) * 100f;
            }

            for (int i = 0; i < this.faces.size(); i++)
            {
                float faceFrontalScore; // 0(min) ~ 100(max)
                float smileScore; // 0(min) ~ 100(max)
                float eyesOpenScore; // 0(min) ~ 100(max)
                float faceQuality;

                Face face = this.faces.valueAt(i);

                Log.i(TAG, "getFaceQuality: face[" + i + "] - getEulerY(): " + face.getEulerY() + ", getIsSmilingProbability(): " + face.getIsSmilingProbability() + ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability() + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability());

                faceFrontalScore = Math.max(0.0f, FACE_FRONTAL_ANGLE_MAX - Math.abs(face.getEulerY())) / FACE_FRONTAL_ANGLE_MAX * 100.0f;
                smileScore = Math.max(0.0f, face.getIsSmilingProbability()) / FACE_SMILE_MAX * 100.0f;
                eyesOpenScore = ((Math.max(0.0f, face.getIsLeftEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f) + (Math.max(0.0f, face.getIsRightEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f)) / 2;

                float faceSize = face.getWidth() * face.getHeight();
                Log.i(TAG, "getFaceQuality: faceSize[" + i + "] w: " + face.getWidth() + ", h: " + face.getHeight() + ", bitmap w: " + this.bitmapSize.getWidth() + ", h: " + this.bitmapSize.getHeight());
                faceSize = faceSize / (this.bitmapSize.getWidth() * this.bitmapSize.getHeight()) * 100f;

                Log.i(TAG, "getFaceQuality: original faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore + ", faceSize: " + faceSize);

                // Frontal 0..100 is scaled to 0..20. Smile and eyes below 20 become penalties down
                // to -20, and values from 20 up map to 0..40; smile 80 gives (80 - 20) / 2 = 30,
                // and smile 10 gives -10.
                faceFrontalScore /= 5;
                if (smileScore < 20)
                    smileScore -= 20;
                else
                    smileScore = (smileScore - 20) / 2;
                if (eyesOpenScore < 20)
                    eyesOpenScore -= 20;
                else
                    eyesOpenScore = (eyesOpenScore - 20) / 2;

                // A negative sum is clamped to 0 before weighting, so one poor face cannot pull
                // the total below 0. Because the weights sum to 1, the result is an area-weighted
                // average in 0..100.
                faceQuality = Math.max(0.0f, faceFrontalScore + smileScore + eyesOpenScore) * (faceSize / sizeTotal);

                Log.i(TAG, "getFaceQuality: applied formula faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore + ", faceSize: " + faceSize + ", faceQuality: " + faceQuality);
                result += faceQuality;
            }

        }

        Log.i(TAG, "getFaceQuality: result: " + result);
        return result;
    }

    /**
     * Whole-image quality with optional gaze: like getFaceQualityOld, except that a face with a
     * positive gaze score uses gaze / 5 in place of yaw / 5. Returns 0 for null or empty faces,
     * and expects EyesGazeDegrees, if set, to line up with faces by index.
     */
    public float getFaceQuality() {
        float result = 0.0f;
        float sizeTotal = 0.0f;

        if (this.faces != null && this.faces.size() > 0) {
            // Sum the faces sizes.
            for (int i = 0; i < this.faces.size(); i++)
            {
                Face face = this.faces.valueAt(i);
                float faceSize = face.getWidth() * face.getHeight();
                Log.i(TAG, "getFaceQuality: faceSize[" + i + "] w: " + face.getWidth() + ", h: " + face.getHeight() + ", bitmap w: " + this.bitmapSize.getWidth() + ", h: " + this.bitmapSize.getHeight());
                sizeTotal += faceSize / (this.bitmapSize.getWidth() * this.bitmapSize.getHeight()) * 100f;
            }

            for (int i = 0; i < this.faces.size(); i++)
            {
                float faceFrontalScore; // 0(min) ~ 100(max)
                float smileScore; // 0(min) ~ 100(max)
                float eyesOpenScore; // 0(min) ~ 100(max)
                float faceQuality;

                // Stays 0 when this face has no gaze data, which selects the yaw path below.
                float eyesGazeScore = 0;

                Face face = this.faces.valueAt(i);

                Log.i(TAG, "getFaceQuality: face[" + i + "] - getEulerY(): " + face.getEulerY() + ", getIsSmilingProbability(): " + face.getIsSmilingProbability() + ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability() + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability());

                // Each raw input is clamped at 0 before scaling, so a negative probability scores
                // 0. The eye score averages both eyes, so 0.9 and 0.7 give (90 + 70) / 2 = 80.
                faceFrontalScore = Math.max(0.0f, FACE_FRONTAL_ANGLE_MAX - Math.abs(face.getEulerY())) / FACE_FRONTAL_ANGLE_MAX * 100.0f;
                smileScore = Math.max(0.0f, face.getIsSmilingProbability()) / FACE_SMILE_MAX * 100.0f;
                eyesOpenScore = ((Math.max(0.0f, face.getIsLeftEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f) + (Math.max(0.0f, face.getIsRightEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f)) / 2;

                // An all-zero [0], [1], [2] triple means no gaze was measured; any non-zero entry,
                // even [2] alone, enables gaze scoring.
                if (getEyesGazeDegrees() != null && (getEyesGazeDegrees().get(i)[0] != 0 || getEyesGazeDegrees().get(i)[1] != 0 || getEyesGazeDegrees().get(i)[2] != 0)) {
                    float EyesGazeHorizontal = Math.max(0.0f, FACE_EYES_GAZE_HORIZONTAL_MAX - (Math.abs(getEyesGazeDegrees().get(i)[0])));
                    float EyesGazeVertical = Math.max(0.0f, FACE_EYES_GAZE_VERTICAL_MAX - (Math.abs(getEyesGazeDegrees().get(i)[1])));
                    // With [0] = 7 and [1] = 3, this is (35 - 7) / 35 * 100 * 0.8 = 64 plus (15 -
                    // 3) / 15 * 100 * 0.2 = 16, giving 80.
                    eyesGazeScore = ((EyesGazeHorizontal / FACE_EYES_GAZE_HORIZONTAL_MAX * 100.0f * FACE_EYES_GAZE_HORIZONTAL_RATE) + (EyesGazeVertical / FACE_EYES_GAZE_VERTICAL_MAX * 100.0f * FACE_EYES_GAZE_VERTICAL_RATE));
                }

                float faceSize = face.getWidth() * face.getHeight();
                Log.i(TAG, "getFaceQuality: faceSize[" + i + "] w: " + face.getWidth() + ", h: " + face.getHeight() + ", bitmap w: " + this.bitmapSize.getWidth() + ", h: " + this.bitmapSize.getHeight());
                faceSize = faceSize / (this.bitmapSize.getWidth() * this.bitmapSize.getHeight()) * 100f;

                Log.i(TAG, "getFaceQuality: original faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore + ", faceSize: " + faceSize);

                // Only one orientation term survives: a positive gaze score zeroes the yaw score,
                // and otherwise gaze is zeroed, so the example above becomes 80 / 5 = 16. Gaze
                // data that scores 0 in both directions (|[0]| >= 35 and |[1]| >= 15) falls back
                // to yaw.
                if (eyesGazeScore > 0.0f) {
                    eyesGazeScore /= 5;
                    faceFrontalScore = 0.0f;
                } else {
                    faceFrontalScore /= 5;
                    eyesGazeScore = 0.0f;
                }
                if (smileScore < 20)
                    smileScore -= 20;
                else
                    smileScore = (smileScore - 20) / 2;
                if (eyesOpenScore < 20)
                    eyesOpenScore -= 20;
                else
                    eyesOpenScore = (eyesOpenScore - 20) / 2;

                // Math.max picks whichever orientation term survived. The best face scores 20 + 40
                // + 40 = 100, and the worst scores -40 before the clamp. Two faces covering 6% and
                // 2% of the image get weights 0.75 and 0.25.
                faceQuality = Math.max(0.0f, Math.max(faceFrontalScore, eyesGazeScore) + smileScore + eyesOpenScore) * (faceSize / sizeTotal);

                Log.i(TAG, "getFaceQuality: applied formula faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore + ", faceSize: " + faceSize + ", faceQuality: " + faceQuality);
                result += faceQuality;
            }

        }

        Log.i(TAG, "getFaceQuality: result: " + result);
        return result;
    }

    /*
     * Return the sum of faces eyes gaze quality, about the faces sizes and the face gaze score.
     * */
    public float getEyesGazeScore() {
        // Area-weighted gaze quality over only the faces that have gaze data; faces without it
        // neither add a score nor dilute the weights.
        float result = 0.0f;
        float sizeTotal = 0.0f;

        if (this.faces != null && this.faces.size() > 0) {
            // Sum the faces sizes.
            for (int i = 0; i < this.faces.size(); i++)
            {
                Face face = this.faces.valueAt(i);
                float faceSize = face.getWidth() * face.getHeight();
                // sizeTotal counts only gaze-valid faces, so their weights sum to 1. If no face is
                // valid, sizeTotal stays 0 but is never divided by, because the second loop
                // applies the same check.
                if (getEyesGazeDegrees() != null && (getEyesGazeDegrees().get(i)[0] != 0 || getEyesGazeDegrees().get(i)[1] != 0 || getEyesGazeDegrees().get(i)[2] != 0)) {
                    Log.i(TAG, "getEyesGazeScore: faceSize[" + i + "] w: " + face.getWidth() + ", h: " + face.getHeight() + ", bitmap w: " + this.bitmapSize.getWidth() + ", h: " + this.bitmapSize.getHeight());
                    sizeTotal += faceSize / (this.bitmapSize.getWidth() * this.bitmapSize.getHeight()) * 100f;
                } else {
                    Log.i(TAG, "getEyesGazeScore: face[" + i + "] - invalid Eyes Gaze Degrees!");
                }
            }

            for (int i = 0; i < this.faces.size(); i++)
            {
                float eyesGazeScore = 0;
                float eyesGazeTotalScore = 0;
                float eyesGazeQuality;

                Face face = this.faces.valueAt(i);

                if (getEyesGazeDegrees() != null && (getEyesGazeDegrees().get(i)[0] != 0 || getEyesGazeDegrees().get(i)[1] != 0 || getEyesGazeDegrees().get(i)[2] != 0)) {
                    float EyesGazeHorizontal = Math.max(0.0f, FACE_EYES_GAZE_HORIZONTAL_MAX - (Math.abs(getEyesGazeDegrees().get(i)[0])));
                    float EyesGazeVertical = Math.max(0.0f, FACE_EYES_GAZE_VERTICAL_MAX - (Math.abs(getEyesGazeDegrees().get(i)[1])));
                    // This is the raw 0..100 gaze score, not divided by 5 as in the quality
                    // methods; [0] = 7 and [1] = 3 give 80.
                    eyesGazeScore = ((EyesGazeHorizontal / FACE_EYES_GAZE_HORIZONTAL_MAX * 100.0f * FACE_EYES_GAZE_HORIZONTAL_RATE) + (EyesGazeVertical / FACE_EYES_GAZE_VERTICAL_MAX * 100.0f * FACE_EYES_GAZE_VERTICAL_RATE));
                    Log.i(TAG, "getEyesGazeScore: eyesGazeScore: " + eyesGazeScore + " [" + getEyesGazeDegrees().get(i)[0] + ", " + getEyesGazeDegrees().get(i)[1] + "]");

                    float faceSize = face.getWidth() * face.getHeight();
                    faceSize = faceSize / (this.bitmapSize.getWidth() * this.bitmapSize.getHeight()) * 100f;
                    // If this face covers 6% of the image and the only other valid face covers 2%,
                    // it adds 80 * 0.75 = 60.
                    eyesGazeQuality = Math.max(0.0f, eyesGazeScore) * (faceSize / sizeTotal);

                    eyesGazeTotalScore += eyesGazeQuality;
                }
                result += eyesGazeTotalScore;
            }

        }

        Log.i(TAG, "getFaceQuality: result: " + result);
        return result;
    }

    /*
     * Return the faces regions with salient area.
     */
    public List<RectF> getSalientFaceRegionList() {
        // Builds one rectangle per face in faces position order, and an empty list for null or
        // empty faces.
        List<RectF> result = new ArrayList<>();

        if (this.faces != null && this.faces.size() > 0) {
            for (int i = 0; i < this.faces.size(); i++)
            {
                Face face = this.faces.valueAt(i);
                // Left and top are the face position truncated toward zero by the int cast, and
                // right and bottom add the float width and height to those truncated values, so a
                // position of (10.7, 20.2) with size 50 x 60 gives (10, 20, 60, 80).
                result.add(new RectF((int) face.getPosition().x, (int) face.getPosition().y, (int) face.getPosition().x + face.getWidth(), (int) face.getPosition().y + face.getHeight()));
            }
        }

        Log.i(TAG, "getSalientFaceRegionList: ");
        return result;
    }

    /**
     * Scores the face at position faceIndex of the given array, not the stored faces, while gaze
     * still comes from the stored EyesGazeDegrees at the same index, so the two must share an
     * order. faceIndex must be a valid position.
     */
    public FaceScore getFaceScoreFromFace(SparseArray<Face> faces, int faceIndex) {
        float faceFrontalScore; // 0(min) ~ 100(max)
        float smileScore; // 0(min) ~ 100(max)
        float eyesOpenScore; // 0(min) ~ 100(max)

        Log.i(TAG, "getFaceScoreFromFace: ");

        FaceScore faceScore = new FaceScore();

        Face face = faces.valueAt(faceIndex);

        if (face != null) {
            Log.i(TAG, "getFaceScoreFromFace: face - getEulerY(): " + face.getEulerY() + ", getIsSmilingProbability(): " + face.getIsSmilingProbability() + ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability() + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability());

            // These scores are not shaped as in the quality methods: yaw 25, smile 0.8 and eyes
            // 0.9 / 0.7 give 60, 80 and 80.
            faceFrontalScore = Math.max(0.0f, FACE_FRONTAL_ANGLE_MAX - Math.abs(face.getEulerY())) / FACE_FRONTAL_ANGLE_MAX * 100.0f;
            smileScore = Math.max(0.0f, face.getIsSmilingProbability()) / FACE_SMILE_MAX * 100.0f;
            eyesOpenScore = ((Math.max(0.0f, face.getIsLeftEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f) + (Math.max(0.0f, face.getIsRightEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f)) / 2;

            if (getEyesGazeDegrees() != null && (getEyesGazeDegrees().get(faceIndex)[0] != 0 || getEyesGazeDegrees().get(faceIndex)[1] != 0 || getEyesGazeDegrees().get(faceIndex)[2] != 0)) {
                Log.i(TAG, "getFaceScoreFromFace: [" + Math.abs(getEyesGazeDegrees().get(faceIndex)[0]) + ", " + Math.abs(getEyesGazeDegrees().get(faceIndex)[1]) + "]");
                float EyesGazeHorizontal = Math.max(0.0f, FACE_EYES_GAZE_HORIZONTAL_MAX - (Math.abs(getEyesGazeDegrees().get(faceIndex)[0])));
                float EyesGazeVertical = Math.max(0.0f, FACE_EYES_GAZE_VERTICAL_MAX - (Math.abs(getEyesGazeDegrees().get(faceIndex)[1])));
                // Math.round keeps the 0..100 scale; the 7 / 3 degree example gives 80.
                faceScore.EyesGazeScore = Math.round((EyesGazeHorizontal / FACE_EYES_GAZE_HORIZONTAL_MAX * 100.0f * FACE_EYES_GAZE_HORIZONTAL_RATE) + (EyesGazeVertical / FACE_EYES_GAZE_VERTICAL_MAX * 100.0f * FACE_EYES_GAZE_VERTICAL_RATE));
            } else {
                faceScore.EyesGazeScore = 0;
            }

            faceScore.FaceFrontalScore = Math.round(faceFrontalScore);
            faceScore.SmileScore = Math.round(smileScore);
            faceScore.EyesOpenScore = Math.round(eyesOpenScore);
            Log.i(TAG, "getFaceScoreFromFace: FaceFrontalScore: " + faceScore.FaceFrontalScore + ", SmileScore: " + faceScore.SmileScore + ", EyesOpenScore: " + faceScore.EyesOpenScore + ", EyesGazeScore: " + faceScore.EyesGazeScore);
        }

        return faceScore;
    }

    /**
     * Per-face quality for the face at position faceIndex, yaw only and without area weighting, so
     * the result lies in 0..100; a null entry gives 0.
     */
    public float getFaceQualityFromFaceOld(SparseArray<Face> faces, int faceIndex) {
        float faceFrontalScore; // 0(min) ~ 100(max)
        float smileScore; // 0(min) ~ 100(max)
        float eyesOpenScore; // 0(min) ~ 100(max)
        float result = 0.0f;

        Log.i(TAG, "getFaceQualityFromFace: ");

        Face face = faces.valueAt(faceIndex);

        if (face != null) {
            Log.i(TAG, "getFaceQualityFromFace: face - getEulerY(): " + face.getEulerY() + ", getIsSmilingProbability(): " + face.getIsSmilingProbability() + ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability() + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability());

            faceFrontalScore = Math.max(0.0f, FACE_FRONTAL_ANGLE_MAX - Math.abs(face.getEulerY())) / FACE_FRONTAL_ANGLE_MAX * 100.0f;
            smileScore = Math.max(0.0f, face.getIsSmilingProbability()) / FACE_SMILE_MAX * 100.0f;
            eyesOpenScore = ((Math.max(0.0f, face.getIsLeftEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f) + (Math.max(0.0f, face.getIsRightEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f)) / 2;

            Log.i(TAG, "getFaceQualityFromFace: original faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore);

            faceFrontalScore /= 5;
            if (smileScore < 20)
                smileScore -= 20;
            else
                smileScore = (smileScore - 20) / 2;
            if (eyesOpenScore < 20)
                eyesOpenScore -= 20;
            else
                eyesOpenScore = (eyesOpenScore - 20) / 2;

            Log.i(TAG, "getFaceQualityFromFace: applied formula faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore);

            // Yaw 25, smile 0.8 and eyes 0.9 / 0.7 give 12 + 30 + 30 = 72.
            result = Math.max(0.0f, faceFrontalScore + smileScore + eyesOpenScore);
            Log.i(TAG, "getFaceQualityFromFace: result: " + result);
        }

        return result;
    }


    /**
     * Per-face counterpart of getFaceQuality without area weighting. Gaze replaces yaw when its
     * score is positive, read from the stored EyesGazeDegrees at faceIndex, so the faces argument
     * must follow that list's order. The result lies in 0..100, and a null entry gives 0.
     */
    public float getFaceQualityFromFace(SparseArray<Face> faces, int faceIndex) {
        float faceFrontalScore; // 0(min) ~ 100(max)
        float smileScore; // 0(min) ~ 100(max)
        float eyesOpenScore; // 0(min) ~ 100(max)
        float eyesGazeScore = 0;
        float result = 0.0f;

        Log.i(TAG, "getFaceQualityFromFace: ");

        Face face = faces.valueAt(faceIndex);

        if (face != null) {
            Log.i(TAG, "getFaceQualityFromFace: face - getEulerY(): " + face.getEulerY() + ", getIsSmilingProbability(): " + face.getIsSmilingProbability() + ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability() + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability());

            faceFrontalScore = Math.max(0.0f, FACE_FRONTAL_ANGLE_MAX - Math.abs(face.getEulerY())) / FACE_FRONTAL_ANGLE_MAX * 100.0f;
            smileScore = Math.max(0.0f, face.getIsSmilingProbability()) / FACE_SMILE_MAX * 100.0f;
            eyesOpenScore = ((Math.max(0.0f, face.getIsLeftEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f) + (Math.max(0.0f, face.getIsRightEyeOpenProbability()) / FACE_EYES_OPEN_MAX * 100.0f)) / 2;

            Log.i(TAG, "getFaceQualityFromFace: original faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore);

            if (getEyesGazeDegrees() != null && (getEyesGazeDegrees().get(faceIndex)[0] != 0 || getEyesGazeDegrees().get(faceIndex)[1] != 0 || getEyesGazeDegrees().get(faceIndex)[2] != 0)) {
                float EyesGazeHorizontal = Math.max(0.0f, FACE_EYES_GAZE_HORIZONTAL_MAX - (Math.abs(getEyesGazeDegrees().get(faceIndex)[0])));
                float EyesGazeVertical = Math.max(0.0f, FACE_EYES_GAZE_VERTICAL_MAX - (Math.abs(getEyesGazeDegrees().get(faceIndex)[1])));
                eyesGazeScore = ((EyesGazeHorizontal / FACE_EYES_GAZE_HORIZONTAL_MAX * 100.0f * FACE_EYES_GAZE_HORIZONTAL_RATE) + (EyesGazeVertical / FACE_EYES_GAZE_VERTICAL_MAX * 100.0f * FACE_EYES_GAZE_VERTICAL_RATE));
            }

            // Only one of gaze / 5 and yaw / 5 is kept, as in getFaceQuality; gaze data scoring 0
            // in both directions falls back to yaw.
            if (eyesGazeScore > 0.0f) {
                eyesGazeScore /= 5;
                faceFrontalScore = 0.0f;
            } else {
                faceFrontalScore /= 5;
                eyesGazeScore = 0.0f;
            }
            if (smileScore < 20)
                smileScore -= 20;
            else
                smileScore = (smileScore - 20) / 2;
            if (eyesOpenScore < 20)
                eyesOpenScore -= 20;
            else
                eyesOpenScore = (eyesOpenScore - 20) / 2;

            Log.i(TAG, "getFaceQualityFromFace: applied formula faceFrontalScore: " + faceFrontalScore + ", smileScore: " + smileScore + ", eyesOpenScore: " + eyesOpenScore);

            // With the earlier values plus a 7 / 3 degree gaze this is 16 + 30 + 30 = 76, whereas
            // without gaze data it would be 12 + 30 + 30 = 72.
            result = Math.max(0.0f, Math.max(faceFrontalScore, eyesGazeScore) + smileScore + eyesOpenScore);
            Log.i(TAG, "getFaceQualityFromFace: result: " + result);
        }

        return result;
    }
}
