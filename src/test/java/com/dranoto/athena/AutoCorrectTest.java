/*
 * Loads the native libraries before each test. It then fills a 10 x 10 bitmap half with a dull
 * colour and half with a slightly brighter one and runs AutoCorrect on it with and without
 * exposure.
 */
package com.dranoto.athena;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubnative.NativeLibraries;

/** The auto-correct stand-in (libathena): a dull photo is stretched to the full range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoCorrectTest {
    @Before
    public void setUp() {
        assertEquals("", NativeLibraries.load());
    }

    @Test
    public void exposureStretchesEachChannel() {
        Bitmap dull = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++) {
            // Pixels 0 to 49 are the top five rows and get (100, 90, 80); the bottom five get
            // (150, 140, 130). With only two levels per channel, stretching maps the lower one to
            // 0 and the upper to 255, so (0, 0) becomes black and (9, 9) white.
            dull.setPixel(i % 10, i / 10, i < 50 ? Color.rgb(100, 90, 80) : Color.rgb(150, 140, 130));
        }
        Bitmap out = AutoCorrect.process(dull, AutoCorrect.Method.Default, false, true);
        assertEquals(Color.BLACK, out.getPixel(0, 0));
        assertEquals(Color.WHITE, out.getPixel(9, 9));
        // without exposure or vibrancy nothing changes
        assertEquals(dull.getPixel(9, 9), AutoCorrect.process(dull, AutoCorrect.Method.Athentech, false, false).getPixel(9, 9));
    }
}
