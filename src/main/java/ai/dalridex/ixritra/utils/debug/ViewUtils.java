/*
 * Computes view Size values from a width for a fixed aspect ratio.
 */
package ai.dalridex.ixritra.utils.debug;

import android.util.Size;

public final class ViewUtils {
    private ViewUtils(){};
    private static final String TAG = "ViewUtils";
    public static Size getUltrawideSizeForWidth(int width) {
        return getSizeForWidth(width, 21.0f, 9.0f);
    }

    public static Size getSquareSizeForWidth(int length) {
        return new Size(length,length);
    }

    private static Size getSizeForWidth(int width, float ratioW, float ratioH) {
        // The height is truncated, not rounded: width 1080 at 21:9 gives 1080 × 9/21 = 462.86, so
        // 462.
        return new Size(width, (int) (width * (ratioH / ratioW)));
    }
}
