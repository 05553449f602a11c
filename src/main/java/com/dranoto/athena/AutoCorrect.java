/*
 * Runs native auto-correction on an ARGB Bitmap or an NV21 YuvImage and returns a new Bitmap, or
 * null when the format, method or native call fails. The Bitmap path copies pixels as ints into a
 * direct buffer, lets the native routine edit them in place and writes them into a mutable copy.
 * The YUV path does the same with raw bytes, then encodes the result as JPEG and decodes it into a
 * Bitmap.
 */
package com.dranoto.athena;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class AutoCorrect {

    static {
        // Both libraries load once, on first use of the class; if one is missing, that use throws
        // UnsatisfiedLinkError.
        System.loadLibrary("athena");
        System.loadLibrary("opencv_java3");
    }

    public enum Method {
        Default, Athentech,
    }

    private static String TAG = AutoCorrect.class.getSimpleName();

    private static native boolean athentech_auto_correct_nv21(int width, int height, ByteBuffer data, boolean mirror, boolean vibrancy, boolean exposure);

    private static native boolean athentech_auto_correct_argb(int width, int height, ByteBuffer data, boolean vibrancy, boolean exposure);

    private static native boolean auto_correct_nv21(int width, int height, ByteBuffer data, boolean mirror, boolean vibrancy, boolean exposure);

    private static native boolean auto_correct_argb(int width, int height, ByteBuffer data, boolean vibrancy, boolean exposure);

    public static Bitmap process(final Bitmap bitmap, final Method method, boolean vibrancy, boolean exposure) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap dest = null;
        try {
            int size = width * height;
            int[] image = new int[size];
            bitmap.getPixels(image, 0, width, 0, 0, width, height);
            // Four bytes per pixel: a 1000×800 bitmap needs 800,000 ints, so 3.2 MB here besides
            // the int array. Default big-endian order lays out each pixel as A, R, G, B bytes.
            ByteBuffer data = ByteBuffer.allocateDirect(size * 4);
            IntBuffer intBuffer = data.asIntBuffer();
            intBuffer.put(image);
            boolean result = false;
            // A null method matches neither branch, so result stays false and null is returned.
            if (Method.Default == method) {
                result = auto_correct_argb(width, height, data, vibrancy, exposure);
            } else if (Method.Athentech == method) {
                result = athentech_auto_correct_argb(width, height, data, vibrancy, exposure);
            }
            if (result) {
                try {
                    // The native routine edited the buffer in place, so the same buffer is read
                    // back from its start.
                    intBuffer.rewind();
                    intBuffer.get(image);
                    // setPixels needs a mutable bitmap, hence the copy; the input bitmap is left
                    // unchanged.
                    dest = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    dest.setPixels(image, 0, width, 0, 0, width, height);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            intBuffer.clear();
            data.clear();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } catch (OutOfMemoryError error) {
            Log.e(TAG, error.getMessage());
        }
        return dest;
    }

    public static Bitmap process(final YuvImage yuvimage, final Method method, boolean vibrancy, boolean exposure) {
        if (yuvimage.getYuvFormat() != ImageFormat.NV21) {
            return null;
        }
        int width = yuvimage.getWidth();
        int height = yuvimage.getHeight();
        Bitmap dest = null;
        byte[] yuv = yuvimage.getYuvData();
        ByteBuffer data = ByteBuffer.allocateDirect(yuv.length);
        data.put(yuv);
        boolean result = false;
        if (Method.Default == method) {
            result = auto_correct_nv21(width, height, data, false, vibrancy, exposure);
        } else if (Method.Athentech == method) {
            result = athentech_auto_correct_nv21(width, height, data, false, vibrancy, exposure);
        }
        if (result) {
            try {
                data.rewind();
                byte[] corrected = new byte[yuv.length];
                data.get(corrected);
                YuvImage correctedImage = new YuvImage(corrected, ImageFormat.NV21, width, height, yuvimage.getStrides());
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Quality 100 keeps JPEG loss low; encoding and decoding is how the corrected YUV
                // data becomes a Bitmap.
                correctedImage.compressToJpeg(new Rect(0, 0, width, height), 100, os);
                dest = BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.size());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        data.clear();
        return dest;
    }
}
