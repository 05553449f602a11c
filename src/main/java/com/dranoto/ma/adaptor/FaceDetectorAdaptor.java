/*
 * Hides face detection on a bitmap behind one call that returns face boxes, plus a call that
 * releases the detector's resources.
 */
package com.dranoto.ma.adaptor;

import android.graphics.Bitmap;

import java.util.List;

public interface FaceDetectorAdaptor {
    public List<Face> detectFaceDate(Bitmap bitmap);

    void release();
    interface Face {
        public float getPositionX();

        public float getPositionY();

        public float getWidth();

        public float getHeight();
    }
}
