/*
 * Builds synthetic bitmaps (checkerboards, flat fills, random grey blocks) and checks the scores
 * MVImageAnalyser gives them. The scores cover sharpness and brightness quality, hue-saturation
 * histogram similarity by grid cell, finding a photo inside uniform borders, ORB descriptor
 * matching and cosine similarity of feature vectors. Most checks compare scores with each other or
 * with loose bounds. NATIVE graphics mode makes Robolectric draw real pixels, which the
 * Canvas-based helpers rely on.
 */
package com.dranoto.mvimageanalyser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The scanners' scores, computed on images made here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MVImageAnalyserTest {

    private final MVImageAnalyser analyser = new MVImageAnalyser(RuntimeEnvironment.getApplication());

    private static Bitmap checkerboard(int size, int cell) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // A pixel is white when its cell column plus cell row is even, so with cell 4 the
                // colour flips every four pixels and the image is full of hard edges.
                bitmap.setPixel(x, y, ((x / cell + y / cell) % 2 == 0) ? Color.WHITE : Color.BLACK);
            }
        }
        return bitmap;
    }

    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void sharpContrastyImageScoresAboveFlatOne() {
        double sharp = analyser.getAccurateQualityScore(checkerboard(200, 4), null);
        double flat = analyser.getAccurateQualityScore(filled(200, 200, Color.GRAY), null);
        double dark = analyser.getFastQualityScore(filled(200, 200, Color.BLACK));
        assertTrue(sharp > 75);
        assertTrue(flat < 40);
        // The black image is scored by the fast method and the grey one by the accurate method;
        // the dark image is still expected to score lower.
        assertTrue(dark < flat);
    }

    @Test
    public void regionsPullTheSharpnessTowardThemselves() {
        Bitmap half = checkerboard(200, 4);
        // Greys out the right half, so the checkerboard remains only at x 0 to 99.
        new Canvas(half).drawRect(100, 0, 200, 200, paint(Color.GRAY));
        double whole = analyser.getAccurateQualityScore(half, null);
        // An OpenCV Rect takes x, y, width and height, so this region spans x 120 to 179 and y 20
        // to 79, wholly inside the grey half; the lower score shows that the region weighs in the
        // result.
        double blurryRegion = analyser.getAccurateQualityScore(half, java.util.Collections.singletonList(new Rect(120, 20, 60, 60)));
        assertTrue(blurryRegion < whole);
    }

    @Test
    public void histogramsMatchTheSameColoursAndNotOthers() {
        // A 3 by 3 grid gives nine histograms per image. The 60x60 red image has smaller cells but
        // the same colour, so it must match the 90x90 one at exactly 100.
        List<Mat> red = analyser.getSegmentedHSHistogramListForBitmap(filled(90, 90, Color.RED), 3, 3);
        List<Mat> redAgain = analyser.getSegmentedHSHistogramListForBitmap(filled(60, 60, Color.RED), 3, 3);
        List<Mat> blue = analyser.getSegmentedHSHistogramListForBitmap(filled(90, 90, Color.BLUE), 3, 3);
        assertEquals(9, red.size());
        assertEquals(100, analyser.getSegmentedSimilarityScore(red, redAgain), 0.001);
        assertTrue(analyser.getSegmentedSimilarityScore(red, blue) < 10);

        Bitmap redLeftBlueRight = filled(90, 90, Color.RED);
        // Paints x 45 to 89 blue, so the two halves differ. The central score against pure green
        // must stay low, and a 2 by 1 grid of the image against itself must match fully.
        new Canvas(redLeftBlueRight).drawRect(45, 0, 90, 90, paint(Color.BLUE));
        assertTrue(analyser.getCentralSimilarityScore(redLeftBlueRight, filled(90, 90, Color.GREEN), 0.3f) < 10);
        assertEquals(100, analyser.getSegmentedSimilarityScore(redLeftBlueRight, redLeftBlueRight, 2, 1), 0.001);
    }

    @Test
    public void photoRegionLeavesOutUniformBorders() {
        Bitmap framed = filled(200, 100, Color.WHITE);
        new Canvas(framed).drawBitmap(checkerboard(100, 5), 50, 0, null);
        Rect region = analyser.getPhotoRegion(framed);
        // The checkerboard is drawn at x 50 in a white 200x100 frame, so the region should come
        // out near x 50, 100 wide and 100 high; the tolerance of 2 allows a pixel or two at the
        // edges.
        assertEquals(50, region.x, 2);
        assertEquals(100, region.width, 2);
        assertEquals(100, region.height, 2);
        // A wholly white image is expected to give no region at all.
        assertNull(analyser.getPhotoRegion(filled(50, 50, Color.WHITE)));
    }

    @Test
    public void orbMatchesAnImageWithItselfBetterThanWithAnother() {
        // 320 pixels in 16-pixel blocks make a 20 by 20 grid of random greys; seeds 1 and 2 give
        // different grids, so only the self-match should score near 1.
        Mat descriptors = analyser.getORBDescriptorsMat(blocks(320, 16, 1));
        Mat other = analyser.getORBDescriptorsMat(blocks(320, 16, 2));
        assertEquals(1f, analyser.getORBSimilarityScore(descriptors, descriptors), 0.01f);
        assertTrue(analyser.getORBSimilarityScore(descriptors, other) < 0.5f);
        // A flat grey image has no corners for ORB to describe, and the analyser is expected to
        // return null for it.
        assertNull(analyser.getORBDescriptorsMat(filled(100, 100, Color.GRAY)));
    }

    /** Grey blocks of random shades, different for each seed. */
    private static Bitmap blocks(int size, int cell, long seed) {
        // A fixed seed repeats the same pattern on every run.
        java.util.Random random = new java.util.Random(seed);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int y = 0; y < size; y += cell) {
            for (int x = 0; x < size; x += cell) {
                // One grey value per block, drawn as a filled square so that neighbouring blocks
                // meet at sharp corners.
                int grey = random.nextInt(256);
                canvas.drawRect(x, y, x + cell, y + cell, paint(Color.rgb(grey, grey, grey)));
            }
        }
        return bitmap;
    }

    @Test
    public void cosineOfFeatureVectors() {
        // (2,4) is twice (1,2), so the cosine is 1; (1,0) and (0,3) are perpendicular, so it is 0.
        assertEquals(1, analyser.getCosineSimilarityScore(java.util.Arrays.asList(1f, 2f), java.util.Arrays.asList(2f, 4f)), 1e-6);
        assertEquals(0, analyser.getCosineSimilarityScore(java.util.Arrays.asList(1f, 0f), java.util.Arrays.asList(0f, 3f)), 1e-6);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }
}
