/*
 * Runs the Play services Vision face detector on still images, either answering whether an image
 * file holds any face or scoring a bitmap on how frontal, smiling and open-eyed its faces are.
 * Both paths share one static detector, built on first use in accurate mode with all landmarks and
 * classifications, and reused by later calls. close releases it and clears the field, so the next
 * call builds a fresh one. Failures are logged and reported as false or null rather than thrown.
 */
package com.dranoto.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dranoto.common.media.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectionEngine {
    private static final String TAG = FaceDetectionEngine.class.getSimpleName();
    /**
     * Set only by getInstance; the static detection methods never read it.
     */
    private static FaceDetectionEngine INSTANCE = null;
    private static FaceDetector faceDetector;

    /**
     * Divisors that turn head yaw in degrees and the detector's 0 to 1 probabilities into scores
     * scaled by 100.
     */
    private static float FACE_FRONTAL_ANGLE_MAX = 60;
    private static float FACE_SMILE_MAX = 1.0f;
    private static float FACE_EYES_OPEN_MAX = 1.0f;

    public static FaceDetectionEngine getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FaceDetectionEngine();
        }
        return INSTANCE;
    }

    public static boolean isFaces(final Context context, final String imagePath) {
        if (!MediaUtils.isImageFileExists(imagePath)) {
            return false;
        }

        boolean result = false;
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // Decodes a subsampled bitmap to cut memory use and detection time for this yes-or-no
        // check.
        bmpOptions.inSampleSize = 3;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmpOptions);
        // A file that exists but cannot be decoded gives false.
        if (bitmap == null) {
            Log.i(TAG, "isFaces: bitmap is null!");
        } else {
            try {
                long startTime = System.currentTimeMillis();

                if (faceDetector == null) {
                    faceDetector = new FaceDetector.Builder(context)
                            .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .setMode(FaceDetector.ACCURATE_MODE)
                            .setProminentFaceOnly(false)
                            .setTrackingEnabled(false)
                            .build();
                    Log.i(TAG, "isFaces: FaceDetector initialized");
                }
                Frame frame = new Frame.Builder()
                        .setBitmap(bitmap)
                        .build();

                // A detector that is not yet operational skips detection, and the answer stays
                // false.
                if(faceDetector.isOperational()) {
                    SparseArray<Face> faces = faceDetector.detect(frame);

                    Log.i(TAG, "isFaces: faces.size(): " + faces.size());

                    if (faces.size() > 0) {
                        result = true;
                    }
                } else {
                    Log.i(TAG, "isFaces: faceDetector.isOperational() is false case!");
                }

                Log.i(TAG, "isFaces: taken time: " + (System.currentTimeMillis() - startTime) + " ms");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The bitmap was decoded here, so it is recycled here on every path.
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The caller keeps ownership of the bitmap, which is not recycled. Returns null for a null
     * bitmap, a non-operational detector or any exception. An image with no faces still yields an
     * item with count 0, zero scores and an empty region list.
     */
    public static FaceDetectionItem getScore(final Context context, final Bitmap bitmap) {
        Log.i(TAG, "getScore: ++ ");

        if (bitmap == null) {
            Log.i(TAG, "getScore: bitmap is null!");
            return null;
        }

        FaceDetectionItem item = null;
        try {
            long startTime = System.currentTimeMillis();
            if (faceDetector == null) {
                faceDetector = new FaceDetector.Builder(context)
                        .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .setProminentFaceOnly(false)
                        .setTrackingEnabled(false)
                        .build();
                Log.i(TAG, "getScore: FaceDetector initialized");
            }
            Frame frame = new Frame.Builder()
                    .setBitmap(bitmap)
                    .build();

            if (faceDetector.isOperational() ) {
                SparseArray<Face> faces = faceDetector.detect(frame);

                List<RectF> salientFaceRegionList = new ArrayList<>();
                Log.i(TAG, "getScore: faces.size(): " + faces.size());
                float allFacesFullFaceFrontal = 0;
                float allFacesSmileProbability = 0;
                float allFacesEyesOpen = 0;
                for (int i = 0; i < faces.size(); i++) {
                    Face face = faces.valueAt(i);
                    Log.i(TAG, "getScore: getEulerY(): " + face.getEulerY() +
                            ", getIsSmilingProbability(): " + face.getIsSmilingProbability() +
                            ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability()
                            + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability()
                    );
                    // Frontal score per face is (60 - |yaw|) / 60 * 100: a yaw of 15 degrees gives
                    // 75, a straight face gives 100, and a yaw beyond 60 goes below zero.
                    allFacesFullFaceFrontal += (FACE_FRONTAL_ANGLE_MAX-Math.abs(face.getEulerY()))/FACE_FRONTAL_ANGLE_MAX * 100;
                    // Negative probabilities, which the detector returns for values it did not
                    // compute, are clamped to 0; a smile probability of 0.8 adds 80.
                    allFacesSmileProbability += Math.max(0, face.getIsSmilingProbability())/FACE_SMILE_MAX * 100;
                    // The eyes score is the mean of both eyes: 0.9 and 0.5 give (90 + 50) / 2 =
                    // 70.
                    float curEyesOpen = (Math.max(0, face.getIsLeftEyeOpenProbability())/FACE_EYES_OPEN_MAX *100 +
                            Math.max(0, face.getIsRightEyeOpenProbability())/FACE_EYES_OPEN_MAX * 100)/2;
                    allFacesEyesOpen += curEyesOpen;

                    Log.i(TAG, "getScore: face.getPosition().x: " + face.getPosition().x +
                            ", face.getPosition().y: " + face.getPosition().y +
                            ", face.getWidth(): " + face.getWidth() +
                            ", face.getHeight(): " + face.getHeight());

                    // Region in bitmap pixels; left and top are truncated to whole numbers before
                    // width and height are added.
                    RectF r = new RectF((int)face.getPosition().x,
                            (int)face.getPosition().y,
                            (int)face.getPosition().x+ face.getWidth(),
                            (int)face.getPosition().y + face.getHeight());
                    salientFaceRegionList.add(r);
                }
                // Sums become means over all faces, and the guard avoids dividing by zero.
                if (faces.size() > 0) {
                    allFacesFullFaceFrontal /= faces.size();
                    allFacesSmileProbability /= faces.size();
                    allFacesEyesOpen /= faces.size();
                }

                item = new FaceDetectionItem(faces.size(), allFacesSmileProbability,
                        allFacesFullFaceFrontal, allFacesEyesOpen, salientFaceRegionList);
            } else {
                Log.i(TAG, "getScore: faceDetector.isOperational() is false case!");
            }

            Log.i(TAG, "getScore: taken time: " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return item;
    }

    /**
     * Does nothing if no detector exists; after a release the next detection call builds a new
     * one.
     */
    public static void close() {
        Log.i(TAG, "close: ++");
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
    }
}
