// Stand-in for the PerfectlyClear photo auto-correct SDK (a vendor SDK that no registry serves).
// It corrects exposure and colour balance the plain way: each colour channel is stretched so that
// its darkest and brightest 0.5 % of pixels reach 0 and 255.
package PerfectlyClear;

import android.content.Context;
import android.graphics.Bitmap;

public class V8 {
    private static final double CLIP = 0.005;

    /** Returns a corrected copy; the input bitmap is left as it is. */
    public static Bitmap AthentechAutoCorrect(Context context, Bitmap bitmap, boolean faceAware) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int[][] hist = new int[3][256];
        for (int p : px) {
            hist[0][(p >> 16) & 0xff]++;
            hist[1][(p >> 8) & 0xff]++;
            hist[2][p & 0xff]++;
        }
        int[][] lut = new int[3][256];
        long clip = (long) (px.length * CLIP);
        for (int c = 0; c < 3; c++) {
            int lo = 0;
            int hi = 255;
            long n = 0;
            while (lo < 255 && (n += hist[c][lo]) <= clip) lo++;
            n = 0;
            while (hi > 0 && (n += hist[c][hi]) <= clip) hi--;
            for (int v = 0; v < 256; v++) {
                lut[c][v] = hi <= lo ? v : Math.max(0, Math.min(255, (v - lo) * 255 / (hi - lo)));
            }
        }
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            px[i] = (p & 0xff000000) | (lut[0][(p >> 16) & 0xff] << 16) | (lut[1][(p >> 8) & 0xff] << 8) | lut[2][p & 0xff];
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }
}
