/*
 * Finds faces in a bitmap with the Google Vision face detector, then scores each face for frontal
 * angle, smile, open eyes and eye gaze. The gaze angles come from native tracker functions, which
 * get a crop of each face around 20% larger than the detected box. The detector and the context
 * are static and shared; getInstance must be called first, because every other method reads the
 * context it stores. getFaceScoreResult builds the detector lazily and close releases it.
 * performFaceScoring writes its scores into a caller-supplied list, and getFaceQuality folds
 * stored scores into one quality number.
 */
package com.dranoto.mvfacerecognizer.facescore;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.dranoto.dlib.FaceParam;
import com.dranoto.common.utils.StorageUtils;
import com.dranoto.mvfacerecognizer.util.TrackerDataResourceExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scores detected faces (frontal angle, smile, open eyes and eye gaze).
 */
public class FaceScoreEngine {
    private static final String TAG = "FaceScoreEngine";
    // singleton
    private static FaceScoreEngine INSTANCE = null;
    /**
     * Holds the context from the most recent getInstance call; the detector builder and the
     * tracker file paths both read it.
     */
    private static Context context;
    // Google Face Detector
    private static FaceDetector faceDetector;
    static {
        // Loaded once when the class initialises, so the native methods below are bound before any
        // instance can call them.
        System.loadLibrary("VisageVision");
        System.loadLibrary("VisageWrapper");
    }

    /**
     * Resources are copied only when the instance is first created, but the stored context is
     * replaced on every call, so the latest caller's context is the one used afterwards.
     */
    public static FaceScoreEngine getInstance(Context ctx) {
        if(INSTANCE == null) {
            INSTANCE = new FaceScoreEngine();
            TrackerDataResourceExtractor.copyResourcesSync(ctx, null, null);
        }
        context = ctx;
        return INSTANCE;
    }

    public File getFilesDir() {
         return context.getFilesDir();
    }

    public ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    /**
     * Returns null for a null bitmap, when the detector is not operational, or when an exception
     * is thrown before the result is built. An exception after that point returns the result
     * without gaze data.
     */
    public FaceScoreResult getFaceScoreResult(Bitmap bm) {
        Log.i(TAG, "getFaceScoreResult: ++ ");
        FaceScoreResult faceScoreResult = null;

        if(bm == null) {
            Log.i(TAG, "getFaceScoreResult: bitmap is null!");
            return null;
        }

        try {
            // Google Vision
            long tick = System.currentTimeMillis();
            // The detector is built on the first call and after close, and is then reused for
            // later bitmaps.
            if (faceDetector == null) {
                FaceDetector.Builder builder = new FaceDetector.Builder(context).setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS).setMode(FaceDetector.ACCURATE_MODE).setMinFaceSize(Constants.GOOGLE_FACE_DETECTOR_MIN_FACE_SIZE)
                        .setProminentFaceOnly(false).setTrackingEnabled(false);

                faceDetector = builder.build();
            }
            Frame frame = new Frame.Builder().setBitmap(bm).build();
            SparseArray<Face> faces = null;
            if(faceDetector.isOperational()) {
                faces = faceDetector.detect(frame);
                Log.i(TAG, "getFaceScoreResult: GOOGLE VISION taken time: " + (System.currentTimeMillis() - tick) + "ms");
                faceScoreResult = new FaceScoreResult(faces, new Size(bm.getWidth(), bm.getHeight()));

                // tracker
                if (faces != null) {
                    // Filled in the same index order as faces.valueAt(i), so gaze entry i belongs
                    // to face i in the result.
                    ArrayList<int[]> eyesGazeDegreesList = new ArrayList<>();
                    Log.i(TAG, "getFaceScoreResult: faces.size: " + faces.size());
                    long trackerTick = System.currentTimeMillis();

                    for(int i = 0; i < faces.size(); i++) {
                        Face face = faces.valueAt(i);
                        RectF faceRect = new RectF((int) face.getPosition().x, (int) face.getPosition().y, (int) face.getPosition().x + face.getWidth(), (int) face.getPosition().y + face.getHeight());
                        Bitmap croppedBitmap = getCroppedBitmap(bm, faceRect);
                        // result: h_rot, v_rot, roll
                        int[] eyesGazeDegrees = startTrackingFromImage(context, croppedBitmap);
                        eyesGazeDegreesList.add(eyesGazeDegrees);
                    }
                    Log.i(TAG, "getFaceScoreResult: VISAGE taken time: " + (System.currentTimeMillis() - trackerTick) + "ms");
                    faceScoreResult.setEyesGazeDegrees(eyesGazeDegreesList);
                }
            } else {
                Log.i(TAG, "getFaceScoreResult: faceDetector.isOperational() is false case!");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return faceScoreResult;
    }

    /**
     * faceParamList is indexed by the same i as faces and must hold at least faces.size() entries.
     * Null faces leave their entry untouched, and a null faces array changes nothing.
     */
    public void performFaceScoring(Bitmap bm, SparseArray<Face> faces, List<FaceParam> faceParamList) {
        Log.i(TAG, "performFaceScoring: ++");
        if(faces != null) {
            for(int i = 0; i < faces.size(); i++) {
                Face face = faces.valueAt(i);
                if(face != null) {
                    long tick = System.currentTimeMillis();
                    Log.i(TAG, "performFaceScoring: face - getEulerY(): " + face.getEulerY() + ", getIsSmilingProbability(): " + face.getIsSmilingProbability() +
                            ", getIsLeftEyeOpenProbability(): " + face.getIsLeftEyeOpenProbability() + ", getIsRightEyeOpenProbability(): " + face.getIsRightEyeOpenProbability());
                    // A yaw at or beyond FACE_FRONTAL_ANGLE_MAX scores 0, and a yaw of 0 scores
                    // 100. Math.max clamps the negative values the detector reports for unknown
                    // probabilities to 0.
                    float frontalIndexPerformance = (Math.max(0.0f, FaceScoreResult.FACE_FRONTAL_ANGLE_MAX - Math.abs(face.getEulerY())) / FaceScoreResult.FACE_FRONTAL_ANGLE_MAX) * 100;
                    float smileIndexPerformance = (Math.max(0.0f, face.getIsSmilingProbability()) / FaceScoreResult.FACE_SMILE_MAX) * 100;
                    float eyesOpenIndexPerformance = ((Math.max(0.0f, face.getIsLeftEyeOpenProbability()) / FaceScoreResult.FACE_EYES_OPEN_MAX) * 100
                            + (Math.max(0.0f, face.getIsRightEyeOpenProbability()) / FaceScoreResult.FACE_EYES_OPEN_MAX) * 100) / 2.0f;

                    faceParamList.get(i).mFrontalScore = (int)frontalIndexPerformance;
                    faceParamList.get(i).mSmileScore = (int)smileIndexPerformance;
                    faceParamList.get(i).mEyesOpenScore = (int)eyesOpenIndexPerformance;

                    // things to do for only tracker
                    RectF faceRect = new RectF((int) face.getPosition().x, (int) face.getPosition().y, (int) face.getPosition().x + face.getWidth(), (int) face.getPosition().y + face.getHeight());
                    Bitmap croppedBitmap = getCroppedBitmap(bm, faceRect);
                    // result: h_rot, v_rot, roll
                    int[] eyesGazeDegrees = startTrackingFromImage(context, croppedBitmap);
                    float eyesGazeHorizontalPerformance = (Math.max(0.0f, FaceScoreResult.FACE_EYES_GAZE_HORIZONTAL_MAX - Math.abs(eyesGazeDegrees[0])) / FaceScoreResult.FACE_EYES_GAZE_HORIZONTAL_MAX) * 100;
                    float eyesGazeVerticalPerformance = (Math.max(0.0f, FaceScoreResult.FACE_EYES_GAZE_VERTICAL_MAX - Math.abs(eyesGazeDegrees[1])) / FaceScoreResult.FACE_EYES_GAZE_VERTICAL_MAX) * 100;
                    // A weighted mix of the horizontal and vertical gaze percentages, using the
                    // two rate constants from FaceScoreResult.
                    float eyesGazeIndexPerformance = (eyesGazeHorizontalPerformance * FaceScoreResult.FACE_EYES_GAZE_HORIZONTAL_RATE) + (eyesGazeVerticalPerformance * FaceScoreResult.FACE_EYES_GAZE_VERTICAL_RATE);
                    faceParamList.get(i).mEyesGazeScore = (int)eyesGazeIndexPerformance;

                    Log.i(TAG, "performFaceScoring: mFrontalScore: " + faceParamList.get(i).mFrontalScore
                            + ", mSmileScore: " + faceParamList.get(i).mSmileScore
                            + ", mEyesOpenScore: " + faceParamList.get(i).mEyesOpenScore
                            + ", mEyesGazeScore: " + faceParamList.get(i).mEyesGazeScore);
                    Log.i(TAG, "performFaceScoring: taken time: " + (System.currentTimeMillis() - tick) + "ms");
                }
            }
        }
        Log.i(TAG, "performFaceScoring: --");
    }

    /**
     * Releases the shared detector and sets it to null, so the next getFaceScoreResult builds a
     * new one.
     */
    public void close() {
        Log.i(TAG, "close: ++");
        if(faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
    }

    /**
     * Convert Bitmap to a byte array
     *
     * @param bitmap - Bitmap
     * @return byte array
     */
    private byte[] ConvertToByte(Bitmap bitmap) {

        // Reads the pixels as packed ARGB ints, then writes red, green and blue bytes for each
        // pixel and leaves out alpha.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width * height;

        int pixels[] = new int[size];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] byteImage = new byte[4 * size];
        int bytePos = 0;
        for (int i = 0; i < size; i++) {
            int pix = pixels[i];
            byteImage[bytePos + 0] = (byte) ((pix >> 16) & 0xFF);
            byteImage[bytePos + 1] = (byte) ((pix >> 8) & 0xFF);
            byteImage[bytePos + 2] = (byte) (pix & 0xFF);
            bytePos += 3;
        }
        return byteImage;
    }

    private int[] startTrackingFromImage(Context context, Bitmap bitmap) {
        // The native tracker keeps one global state across init, frame write, gaze read and stop,
        // so the whole sequence is locked on this instance so that two callers cannot interleave
        // it.
        synchronized (this) {
            System.currentTimeMillis();
            Log.i(TAG, "startTrackingFromImage: bitmap.getWidth(): " + bitmap.getWidth() + ", bitmap.getHeight(): " + bitmap.getHeight());
            TrackerInit(StorageUtils.getInternalCacheFolder(context).getAbsolutePath() + "/trackerdata/Facial Features Tracker - High.cfg",
                    StorageUtils.getInternalCacheFolder(context).getAbsolutePath() + "/trackerdata/YOUR-VISAGE-LICENSE-KEY.vlc");
            WriteFrameImage(ConvertToByte(bitmap), bitmap.getWidth(), bitmap.getHeight());
            int[] result = GetGazeDegrees(bitmap.getWidth(), bitmap.getHeight());
            Log.i(TAG, "startTrackingFromImage: result: h_rot: " + result[0] + ", v_rot: " + result[1] + ", roll: " + result[2]);
            // The tracker is stopped after every image, so each call starts again from
            // TrackerInit.
            TrackerStop();
            return result;
        }
    }

    public native void TrackFromImage(int width, int height);
    public native int[] GetGazeDegrees(int width, int height);
    public native void TrackerInit(String faceTrackFile, String features);
    public native void PauseTracker();
    public native void TrackerStop();
    public static native void WriteFrameImage(byte[] image, int inWidth, int inHeight);

    private Bitmap getCroppedBitmap(Bitmap orgBitmap, RectF faceRect) {
        Log.i(TAG, "getCroppedBitmap: ++");
        // The detector can report a face that lies partly outside the image, with a negative
        // position or an edge past the border, so the box is first clamped to the bitmap.
        int left     = (int)Math.max(0.0f, faceRect.left);
        int top      = (int)Math.max(0.0f, faceRect.top);
        int right    = (int)Math.min(orgBitmap.getWidth(), faceRect.right);
        int bottom   = (int)Math.min(orgBitmap.getHeight(), faceRect.bottom);
        Log.i(TAG, "getCroppedBitmap: left: " + left + ", top: " + top
                + ", right: " + right + ", bottom: " + bottom);
        // expand the face rectangle by 20% on each side, clamped to the bitmap
        int croppedLeft = Math.max(0 , (int)(left - (right - left) * 0.2f));
        int croppedTop = Math.max(0 , (int)(top - (bottom - top) * 0.2f));
        int croppedRight = Math.min(orgBitmap.getWidth(), (int)(right + (right - left) * 0.2f));
        int croppedBottom = Math.min(orgBitmap.getHeight(), (int)(bottom + (bottom - top) * 0.2f));

        Bitmap resultBitmap = Bitmap.createBitmap(orgBitmap, croppedLeft, croppedTop, croppedRight - croppedLeft, croppedBottom - croppedTop);
        return resultBitmap;
    }

    /**
     * Returns 0 for a null face or on an exception, and never returns a negative value.
     */
    public int getFaceQuality(com.dranoto.mvfacerecognizer.facedb.Face face) {
        Log.i(TAG, "getFaceQuality: ++");
        int result = 0;
        try {
            if(face != null) {
                Log.i(TAG, "getFaceQuality: face: " + face.toString());
            } else {
                Log.i(TAG, "getFaceQuality: face is null!");
                return result;
            }

            int frontalScore = face.getFrontalScore();
            int smileScore = face.getSmileScore();
            int eyesOpenScore = face.getEyesOpenScore();
            int eyesGazeScore = face.getEyesGazeScore();

            // eye gaze score replaces the frontal score when available
            int applyFrontalScore;
            int applyEyesGazeScore;
            // Example: gaze 80 gives 16. Only when the gaze score is 0 or below does the frontal
            // score count instead, so gaze 0 with frontal 90 gives 18.
            if (eyesGazeScore > 0) {
                applyEyesGazeScore = (int) (eyesGazeScore / 5f);
                applyFrontalScore = 0;
            } else {
                applyFrontalScore = (int) (frontalScore / 5f);
                applyEyesGazeScore = 0;
            }

            int applySmileScore;
            // Scores below 20 are penalised one for one, and scores above 20 add half the excess.
            // So a smile score of 10 gives -10, and 60 gives 20.
            if(smileScore < 20) {
                applySmileScore = smileScore - 20;
            } else {
                applySmileScore = (int) ((smileScore - 20) / 2f);
            }

            int applyEyesOpenScore;
            if(eyesOpenScore < 20) {
                applyEyesOpenScore = eyesOpenScore - 20;
            } else {
                applyEyesOpenScore = (int) ((eyesOpenScore - 20) / 2f);
            }
            // Example: gaze 80 gives 16, smile 10 gives -10 and eyes open 90 gives 35, for a
            // result of 41. A total below 0 becomes 0.
            result = Math.max(0, Math.max(applyFrontalScore, applyEyesGazeScore) + applySmileScore + applyEyesOpenScore);
            Log.i(TAG, "getFaceQuality: applied formula frontalScore: " + applyFrontalScore + ", smileScore: " + applySmileScore + ", eyesOpenScore: " + applyEyesOpenScore
                    + ", eyesGazeScore: " + applyEyesGazeScore + ", result: " + result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a fixed string, not the package name of the stored context.
     */
    public String getPackageName() {
        return "com.dranoto.facemask";
    }

}
