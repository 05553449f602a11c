/*
 * Wraps the Google Play Services vision face detector and turns a bitmap into a list of faces
 * whose centre and size are fractions of the bitmap's dimensions. The static factory builds one
 * instance, and that instance builds its detector once. Each detection call uses that detector,
 * and release frees it. Release sets the field to null, so detection must not be called after it.
 * The nested face type is a plain mutable holder that is filled through setters returning itself.
 */
package com.dranoto.ma.adaptor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.List;

public class GoogleFaceDetectorAdaptor implements FaceDetectorAdaptor {

    private static final String TAG = GoogleFaceDetectorAdaptor.class.getSimpleName();
    private Context context;
    private FaceDetector faceDetector;

    /**
     * A detector is only built for a non-null context; with null the field stays null and
     * detection has nothing to run on.
     */
    private GoogleFaceDetectorAdaptor(Context context) {
        this.context = context;
        if (context != null) {
            // Accurate mode with tracking on; with classification and landmarks off, no
            // classification scores or landmark points are computed.
            faceDetector = new FaceDetector.Builder(context)
                    .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                    .setLandmarkType(FaceDetector.NO_LANDMARKS)
                    .setMode(FaceDetector.ACCURATE_MODE)
                    .setTrackingEnabled(true)
                    .build();
        }
        Log.d(TAG, "GoogleFaceDetectorAdaptor: " + faceDetector);
    }

    /**
     * The constructor is private, so this is the only way to get an instance, and it is typed as
     * the interface.
     */
    public static FaceDetectorAdaptor create(Context context) {
        return new GoogleFaceDetectorAdaptor(context);
    }

    @Override
    public List<Face> detectFaceDate(Bitmap bitmap) {
        Log.d(TAG, "detectFaceDate: " + faceDetector);
        Frame frame = new Frame.Builder().setBitmap(bitmap)
                .build();
        // The detector keys its results by face id, so they are walked by index with valueAt
        // rather than looked up by key.
        SparseArray<com.google.android.gms.vision.face.Face> faces = faceDetector.detect(frame);
        List<Face> faceList = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            GmsFdFace face = new GmsFdFace();
            com.google.android.gms.vision.face.Face gface = faces.valueAt(i);
            Log.d(TAG, "detectFaceDate: " + gface);
            if (gface != null) {
                PointF point = gface.getPosition();
                Log.d(TAG, "detectFaceDate: " + point);
                // Without a position the centre stays at the holder's default of 0, while width
                // and height are still filled in.
                if (point != null) {
                    // centre of the face, relative to the bitmap size
                    face.setPositionX((point.x + (gface.getWidth() / 2.0F)) / bitmap.getWidth());
                    // For example, top y 50, face height 100 and bitmap height 500 give (50 + 50)
                    // / 500 = 0.2.
                    face.setPositionY((point.y + (gface.getHeight() / 2.0F)) / bitmap.getHeight());
                }
                // Size is also a fraction: a face 200 pixels wide on a 1000-pixel-wide bitmap
                // gives 0.2.
                face.setWidth(gface.getWidth() / bitmap.getWidth());
                face.setHeight(gface.getHeight() / bitmap.getHeight());
                faceList.add(i, face);
            }
        }
        return faceList;
    }

    @Override
    public void release() {
        Log.d(TAG, "release: " + hashCode());
        // The null check and reset make a second release call do nothing.
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
    }

    /**
     * Mutable value holder for one detected face; each setter returns this so calls can be
     * chained.
     */
    public static class GmsFdFace implements Face {
        public float getPositionX() {
            return positionX;
        }

        public GmsFdFace setPositionX(float positionX) {
            this.positionX = positionX;
            return this;
        }

        public float getPositionY() {
            return positionY;
        }

        public GmsFdFace setPositionY(float positionY) {
            this.positionY = positionY;
            return this;
        }

        public float getWidth() {
            return width;
        }

        public GmsFdFace setWidth(float width) {
            this.width = width;
            return this;
        }

        public float getHeight() {
            return height;
        }

        public GmsFdFace setHeight(float height) {
            this.height = height;
            return this;
        }

        private float positionX;
        private float positionY;
        private float width;
        private float height;

    }
}
