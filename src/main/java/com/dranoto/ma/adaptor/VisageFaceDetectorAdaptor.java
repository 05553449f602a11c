/*
 * Face detector adaptor that detects nothing: it returns null for any bitmap, and release does
 * nothing.
 */
package com.dranoto.ma.adaptor;

import android.graphics.Bitmap;

import java.util.List;

public class VisageFaceDetectorAdaptor implements FaceDetectorAdaptor {

    @Override
    public List<Face> detectFaceDate(Bitmap bitmap) {
        return null;
    }

    @Override
    public void release() {
    }
}
