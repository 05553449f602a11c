package com.dranoto.mvimageanalyser;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;

import org.opencv.core.Mat;

/**
 * The measures the video analyser takes on its frames, computed by MVImageAnalyser.
 */
public class MVImageAnalyserEngine {
    private final MVImageAnalyser analyser;

    public MVImageAnalyserEngine(Context context) {
        analyser = new MVImageAnalyser(context);
    }

    public double getFastQualityScore(Bitmap bitmap) {
        return analyser.getFastQualityScore(bitmap);
    }

    public Mat getCentralHSHistogramForBitmap(Bitmap bitmap, float fraction) {
        return analyser.getCentralHSHistogramForBitmap(bitmap, fraction);
    }

    public double getCentralSimilarityScore(Mat first, Mat second) {
        return analyser.getCentralSimilarityScore(first, second);
    }

    /**
     * Faces on a copy of the frame scaled down to the given long edge, in that copy's pixels.
     * A smaller frame is used as it is.
     */
    public SparseArray<Face> getFaces(Bitmap bitmap, float longEdge) {
        float scale = Math.min(1f, longEdge / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        SparseArray<Face> faces = analyser.detect(scaled);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return faces;
    }

    public void close() {
        analyser.close();
    }
}
