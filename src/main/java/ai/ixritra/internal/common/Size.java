/*
 * Holds an image's stored width and height and answers shape questions about it as shown, swapping
 * the two sides when the EXIF orientation includes a quarter turn.
 */
package ai.ixritra.internal.common;

import android.media.ExifInterface;

/**
 * Stored pixel size of an image; the EXIF orientation says whether it shows turned by 90 degrees.
 */
public class Size {
    /**
     * Wider than this many heights is a panorama.
     */
    public static final float PANORAMA_ASPECT_LIMIT = 2.25f;

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public boolean isLandscape(int orientation) {
        return getShownWidth(orientation) > getShownHeight(orientation);
    }

    public boolean isPanorama(int orientation) {
        // The height check avoids dividing by zero, and 1f makes the ratio a float; for example, a
        // stored 1000 by 4000 image with ORIENTATION_ROTATE_90 shows as 4000 by 1000, ratio 4, so
        // it is a panorama.
        return getShownHeight(orientation) > 0 && getShownWidth(orientation) * 1f / getShownHeight(orientation) > PANORAMA_ASPECT_LIMIT;
    }

    private boolean isTurned(int orientation) {
        return orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_270;
    }

    private int getShownWidth(int orientation) {
        return isTurned(orientation) ? height : width;
    }

    private int getShownHeight(int orientation) {
        return isTurned(orientation) ? width : height;
    }
}
