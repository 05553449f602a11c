/*
 * Runs the filters on small solid-colour bitmaps. Grayscale should equalise the channels, sepia
 * should order them red, green, blue, and NONE should return the same bitmap. AUTOFIX should
 * stretch a two-level image to full range.
 */
package com.dranoto.v3.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MvEffectsTest {

    @Test
    public void grayscaleAndSepiaRecolourAndNoneKeepsTheBitmap() {
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 40));

        int gray = MvEffects.applyFilter(photo, MvEffects.Type.GRAYSCALE).getPixel(1, 1);
        // Allows a difference of 2 for rounding.
        assertEquals(Color.red(gray), Color.green(gray), 2);
        assertEquals(Color.green(gray), Color.blue(gray), 2);

        int sepia = MvEffects.applyFilter(photo, MvEffects.Type.SEPIA).getPixel(1, 1);
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));

        assertSame(photo, MvEffects.applyFilter(photo, MvEffects.Type.NONE));
        // The source pixel is unchanged, so the grayscale and sepia calls did not recolour the
        // photo in place.
        assertEquals(Color.rgb(200, 40, 40), photo.getPixel(1, 1));
    }

    @Test
    public void autofixStretchesALowContrastPhotoToTheFullRange() {
        Bitmap photo = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Ninety pixels sit at 100 and row 0 at 150. A full stretch maps 100 to 0 and 150 to 255.
        photo.eraseColor(Color.rgb(100, 100, 100));
        for (int x = 0; x < 10; x++) {
            photo.setPixel(x, 0, Color.rgb(150, 150, 150));
        }

        Bitmap fixed = new MvEffects().applyFilterForRendering(photo, MvEffects.Type.AUTOFIX);

        assertEquals(0, Color.red(fixed.getPixel(5, 5)), 2);
        assertEquals(255, Color.green(fixed.getPixel(5, 0)), 2);
    }
}
