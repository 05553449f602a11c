package com.dranoto.mvimageanalyser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.dranoto.mvimageanalyser.tensorflow.TFClassifiedObject;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Rect;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;

import java.util.ArrayList;
import java.util.List;

/**
 * Image analysis on bitmaps: quality, colour histograms and their similarity, ORB descriptors,
 * faces and the photo region inside uniform borders. Scores are on a 0 to 100 scale unless a
 * method says otherwise. Faces come from the Play services face detector.
 */
public class MVImageAnalyser {

    public enum ModelArchitecture {
        MOBILENET_V1, MOBILENET_V2
    }

    /** Long edge of the image the quality and histogram measures are taken on. */
    private static final int ANALYSIS_LONG_EDGE = 256;
    private static final int FAST_ANALYSIS_LONG_EDGE = 128;
    private static final int HUE_BINS = 30;
    private static final int SATURATION_BINS = 32;
    /** ORB matches closer than this Hamming distance count as the same feature. */
    private static final int ORB_MATCH_DISTANCE = 50;
    /** A border row or column differs from the border colour by at most this on average. */
    private static final int BORDER_TOLERANCE = 12;

    private final Context context;
    private FaceDetector faceDetector;

    public MVImageAnalyser(Context context) {
        this.context = context;
        OpenCVLoader.initDebug();
    }

    public void close() {
        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }
    }

    // ---- quality

    /**
     * Sharpness, exposure and contrast of the image, 0 to 100. Where regions (faces) are given,
     * the sharpness is the mean of the whole image's and the regions'.
     */
    public double getAccurateQualityScore(Bitmap bitmap, List<Rect> regions) {
        Luma luma = new Luma(bitmap, ANALYSIS_LONG_EDGE);
        double sharpness = luma.sharpness(0, 0, luma.width, luma.height);
        if (regions != null && !regions.isEmpty()) {
            double scale = (double) luma.width / bitmap.getWidth();
            double sum = 0;
            for (Rect r : regions) {
                sum += luma.sharpness((int) (r.x * scale), (int) (r.y * scale),
                        (int) Math.ceil(r.width * scale), (int) Math.ceil(r.height * scale));
            }
            sharpness = (sharpness + sum / regions.size()) / 2;
        }
        return luma.score(sharpness);
    }

    /** The quality score on a smaller copy of the image and without regions. */
    public double getFastQualityScore(Bitmap bitmap) {
        Luma luma = new Luma(bitmap, FAST_ANALYSIS_LONG_EDGE);
        return luma.score(luma.sharpness(0, 0, luma.width, luma.height));
    }

    // ---- histograms and similarity

    /** One hue-saturation histogram (HUE_BINS x SATURATION_BINS, sum 1) per cell of an x by y grid. */
    public List<Mat> getSegmentedHSHistogramListForBitmap(Bitmap bitmap, int xSegments, int ySegments) {
        return segmentedHistograms(bitmap, xSegments, ySegments, SATURATION_BINS);
    }

    /** One hue histogram (1 x HUE_BINS, sum 1) per cell of an x by y grid. */
    public List<Mat> getSegmentedHueHistogramListForBitmap(Bitmap bitmap, int xSegments, int ySegments) {
        return segmentedHistograms(bitmap, xSegments, ySegments, 1);
    }

    /** Hue-saturation histogram of the central part of the image, fraction of each side. */
    public Mat getCentralHSHistogramForBitmap(Bitmap bitmap, float fraction) {
        Pixels scaled = scaledPixels(bitmap, ANALYSIS_LONG_EDGE);
        int[] pixels = scaled.argb;
        int w = scaled.width, h = scaled.height;
        int cw = Math.max(1, Math.round(w * fraction)), ch = Math.max(1, Math.round(h * fraction));
        return histogram(pixels, w, (w - cw) / 2, (h - ch) / 2, cw, ch, SATURATION_BINS);
    }

    /** Mean correlation of the paired histograms, 0 (unrelated or opposite) to 100 (same). */
    public double getSegmentedSimilarityScore(List<Mat> first, List<Mat> second) {
        int n = Math.min(first.size(), second.size());
        if (n == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += getCentralSimilarityScore(first.get(i), second.get(i));
        }
        return sum / n;
    }

    public double getSegmentedSimilarityScore(Bitmap first, Bitmap second, int xSegments, int ySegments) {
        return getSegmentedSimilarityScore(getSegmentedHSHistogramListForBitmap(first, xSegments, ySegments),
                getSegmentedHSHistogramListForBitmap(second, xSegments, ySegments));
    }

    public double getCentralSimilarityScore(Bitmap first, Bitmap second, float fraction) {
        return getCentralSimilarityScore(getCentralHSHistogramForBitmap(first, fraction),
                getCentralHSHistogramForBitmap(second, fraction));
    }

    /** Correlation of two histograms as 0 to 100; a negative correlation counts as 0. */
    public double getCentralSimilarityScore(Mat first, Mat second) {
        float[] a = values(first), b = values(second);
        if (a.length != b.length || a.length == 0) {
            return 0;
        }
        double meanA = 0, meanB = 0;
        for (int i = 0; i < a.length; i++) {
            meanA += a[i];
            meanB += b[i];
        }
        meanA /= a.length;
        meanB /= b.length;
        double cov = 0, varA = 0, varB = 0;
        for (int i = 0; i < a.length; i++) {
            double da = a[i] - meanA, db = b[i] - meanB;
            cov += da * db;
            varA += da * da;
            varB += db * db;
        }
        if (varA == 0 || varB == 0) {
            return varA == varB ? 100 : 0;
        }
        return Math.max(0, cov / Math.sqrt(varA * varB)) * 100;
    }

    /** Cosine of the angle between two feature vectors, 0 when either is empty or zero. */
    public double getCosineSimilarityScore(List<Float> first, List<Float> second) {
        if (first == null || second == null) {
            return 0;
        }
        int n = Math.min(first.size(), second.size());
        double dot = 0, normA = 0, normB = 0;
        for (int i = 0; i < n; i++) {
            dot += first.get(i) * second.get(i);
            normA += first.get(i) * first.get(i);
            normB += second.get(i) * second.get(i);
        }
        return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
    }

    // ---- ORB

    /** ORB descriptors (one 32-byte row per key point) of the image; null if it has none. */
    public Mat getORBDescriptorsMat(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Pixels scaled = scaledPixels(bitmap, 640);
        int[] pixels = scaled.argb;
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            grey[i] = (byte) luminance(pixels[i]);
        }
        Mat image = new Mat(scaled.height, scaled.width, CvType.CV_8UC1);
        image.put(0, 0, grey);
        MatOfKeyPoint keyPoints = new MatOfKeyPoint();
        Mat descriptors = new Mat();
        ORB.create(500).detectAndCompute(image, new Mat(), keyPoints, descriptors);
        image.release();
        return descriptors.empty() ? null : descriptors;
    }

    /** Share (0 to 1) of the smaller descriptor set that finds a close cross-checked match. */
    public float getORBSimilarityScore(Mat first, Mat second) {
        if (first == null || second == null || first.empty() || second.empty()) {
            return 0;
        }
        MatOfDMatch matches = new MatOfDMatch();
        BFMatcher.create(org.opencv.core.Core.NORM_HAMMING, true).match(first, second, matches);
        int good = 0;
        for (DMatch match : matches.toArray()) {
            if (match.distance < ORB_MATCH_DISTANCE) {
                good++;
            }
        }
        return (float) good / Math.min(first.rows(), second.rows());
    }

    // ---- faces and regions

    /** Faces found by the Play services detector, with smile and eye classification. */
    public List<Face> getDetectedFaces(Bitmap bitmap) {
        SparseArray<Face> faces = detect(bitmap);
        List<Face> list = new ArrayList<>();
        for (int i = 0; i < faces.size(); i++) {
            list.add(faces.valueAt(i));
        }
        return list;
    }

    /** The face rectangles of the image in its own pixels, clipped to it. */
    public List<Rect> getSalientFaceRegionList(Bitmap bitmap) {
        List<Rect> regions = new ArrayList<>();
        for (Face face : getDetectedFaces(bitmap)) {
            PointF p = face.getPosition();
            int x = Math.max(0, (int) p.x), y = Math.max(0, (int) p.y);
            int right = Math.min(bitmap.getWidth(), (int) (p.x + face.getWidth()));
            int bottom = Math.min(bitmap.getHeight(), (int) (p.y + face.getHeight()));
            if (right > x && bottom > y) {
                regions.add(new Rect(x, y, right - x, bottom - y));
            }
        }
        return regions;
    }

    SparseArray<Face> detect(Bitmap bitmap) {
        try {
            if (faceDetector == null) {
                faceDetector = new FaceDetector.Builder(context)
                        .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .build();
            }
            return faceDetector.detect(new Frame.Builder().setBitmap(bitmap).build());
        } catch (RuntimeException | LinkageError e) {
            // No Play services face detector on this device.
            return new SparseArray<>();
        }
    }

    /**
     * The part of the image inside uniform borders (rows and columns at the edges whose colour
     * stays near the corner colour); the whole image when it has none, null when it is all
     * border.
     */
    public Rect getPhotoRegion(Bitmap bitmap) {
        Pixels scaled = scaledPixels(bitmap, ANALYSIS_LONG_EDGE);
        int[] pixels = scaled.argb;
        int w = scaled.width, h = scaled.height;
        int border = pixels[0];
        int top = 0, bottom = h, left = 0, right = w;
        while (top < bottom && isBorder(pixels, w, border, 0, top, w, 1)) top++;
        while (bottom > top && isBorder(pixels, w, border, 0, bottom - 1, w, 1)) bottom--;
        while (left < right && isBorder(pixels, w, border, left, top, 1, bottom - top)) left++;
        while (right > left && isBorder(pixels, w, border, right - 1, top, 1, bottom - top)) right--;
        if (top >= bottom || left >= right) {
            return null;
        }
        double sx = (double) bitmap.getWidth() / w, sy = (double) bitmap.getHeight() / h;
        int x = (int) Math.round(left * sx), y = (int) Math.round(top * sy);
        return new Rect(x, y, (int) Math.round(right * sx) - x, (int) Math.round(bottom * sy) - y);
    }

    /** Needs a trained classification model, which this build does not ship: no labels. */
    public List<TFClassifiedObject> getImageClassificationLabels(Bitmap bitmap, ModelArchitecture architecture) {
        return new ArrayList<>();
    }

    // ---- helpers

    /** ARGB pixels of a copy of an image, with its size. */
    private static class Pixels {
        final int[] argb;
        final int width, height;

        Pixels(int[] argb, int width, int height) {
            this.argb = argb;
            this.width = width;
            this.height = height;
        }
    }

    /** The pixels of a copy whose long edge is at most longEdge. */
    private static Pixels scaledPixels(Bitmap bitmap, int longEdge) {
        float scale = Math.min(1f, (float) longEdge / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, w, h, true) : bitmap;
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        return new Pixels(pixels, w, h);
    }

    private List<Mat> segmentedHistograms(Bitmap bitmap, int xSegments, int ySegments, int saturationBins) {
        Pixels scaled = scaledPixels(bitmap, ANALYSIS_LONG_EDGE);
        int[] pixels = scaled.argb;
        int w = scaled.width, h = scaled.height;
        List<Mat> list = new ArrayList<>();
        for (int sy = 0; sy < ySegments; sy++) {
            for (int sx = 0; sx < xSegments; sx++) {
                int x0 = sx * w / xSegments, y0 = sy * h / ySegments;
                int x1 = (sx + 1) * w / xSegments, y1 = (sy + 1) * h / ySegments;
                list.add(histogram(pixels, w, x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), saturationBins));
            }
        }
        return list;
    }

    /** Normalised hue (by saturation when saturationBins > 1) histogram of a rectangle. */
    private static Mat histogram(int[] pixels, int stride, int x, int y, int width, int height, int saturationBins) {
        float[] bins = new float[HUE_BINS * saturationBins];
        float[] hsv = new float[3];
        int count = 0;
        for (int j = y; j < y + height && j * stride < pixels.length; j++) {
            for (int i = x; i < x + width && i < stride; i++) {
                toHsv(pixels[j * stride + i], hsv);
                int hue = Math.min(HUE_BINS - 1, (int) (hsv[0] / 360f * HUE_BINS));
                int sat = Math.min(saturationBins - 1, (int) (hsv[1] * saturationBins));
                bins[hue * saturationBins + sat]++;
                count++;
            }
        }
        for (int i = 0; i < bins.length && count > 0; i++) {
            bins[i] /= count;
        }
        Mat mat = new Mat(saturationBins == 1 ? 1 : HUE_BINS, saturationBins == 1 ? HUE_BINS : saturationBins, CvType.CV_32F);
        mat.put(0, 0, bins);
        return mat;
    }

    private static float[] values(Mat mat) {
        float[] values = new float[(int) mat.total()];
        if (values.length > 0) {
            mat.get(0, 0, values);
        }
        return values;
    }

    static void toHsv(int argb, float[] hsv) {
        float r = ((argb >> 16) & 0xff) / 255f, g = ((argb >> 8) & 0xff) / 255f, b = (argb & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        float hue;
        if (d == 0) hue = 0;
        else if (max == r) hue = 60 * (((g - b) / d) % 6);
        else if (max == g) hue = 60 * ((b - r) / d + 2);
        else hue = 60 * ((r - g) / d + 4);
        hsv[0] = hue < 0 ? hue + 360 : hue;
        hsv[1] = max == 0 ? 0 : d / max;
        hsv[2] = max;
    }

    static int luminance(int argb) {
        return (299 * ((argb >> 16) & 0xff) + 587 * ((argb >> 8) & 0xff) + 114 * (argb & 0xff)) / 1000;
    }

    private static boolean isBorder(int[] pixels, int stride, int border, int x, int y, int width, int height) {
        long diff = 0;
        for (int j = y; j < y + height; j++) {
            for (int i = x; i < x + width; i++) {
                int p = pixels[j * stride + i];
                diff += Math.abs(((p >> 16) & 0xff) - ((border >> 16) & 0xff))
                        + Math.abs(((p >> 8) & 0xff) - ((border >> 8) & 0xff))
                        + Math.abs((p & 0xff) - (border & 0xff));
            }
        }
        return diff <= (long) BORDER_TOLERANCE * 3 * width * height;
    }

    /** Grey values of a scaled copy, with the measures the quality score is made of. */
    private static class Luma {
        final int width, height;
        final int[] grey;

        Luma(Bitmap bitmap, int longEdge) {
            Pixels scaled = scaledPixels(bitmap, longEdge);
            int[] pixels = scaled.argb;
            width = scaled.width;
            height = scaled.height;
            grey = new int[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                grey[i] = luminance(pixels[i]);
            }
        }

        /** Variance of the Laplacian over a rectangle, mapped to 0..1 (100 gives 0.5). */
        double sharpness(int x, int y, int w, int h) {
            int x0 = Math.max(1, x), y0 = Math.max(1, y);
            int x1 = Math.min(width - 1, x + w), y1 = Math.min(height - 1, y + h);
            double sum = 0, sumSq = 0;
            int n = 0;
            for (int j = y0; j < y1; j++) {
                for (int i = x0; i < x1; i++) {
                    int k = j * width + i;
                    int lap = grey[k - 1] + grey[k + 1] + grey[k - width] + grey[k + width] - 4 * grey[k];
                    sum += lap;
                    sumSq += (double) lap * lap;
                    n++;
                }
            }
            if (n == 0) {
                return 0;
            }
            double variance = sumSq / n - (sum / n) * (sum / n);
            return variance / (variance + 100);
        }

        /** Half sharpness, a quarter exposure (mean near mid-grey), a quarter contrast, times 100. */
        double score(double sharpness) {
            double mean = 0, sq = 0;
            for (int g : grey) {
                mean += g;
                sq += (double) g * g;
            }
            mean /= grey.length;
            double deviation = Math.sqrt(Math.max(0, sq / grey.length - mean * mean));
            double exposure = 1 - Math.abs(mean - 128) / 128;
            double contrast = Math.min(1, deviation / 64);
            return 100 * (0.5 * sharpness + 0.25 * exposure + 0.25 * contrast);
        }
    }
}
