/*
 * Lays out a 120 x 60 blue view inside an activity and saves it through CaptureUtils as a JPEG
 * with project folder "7" and name "Cover". It then decodes the file from the app files directory
 * and checks its size and colour.
 */
package com.dranoto.asset.ixritra.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * A screen's view is saved as an image named by the project folder and file name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureUtilsTest {

    @Test
    public void viewIsSavedAsJpegInItsProjectFolder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        view.setBackgroundColor(Color.BLUE);
        root.addView(view, new FrameLayout.LayoutParams(120, 60));
        activity.setContentView(root);
        // Idling lets the layout pass run, so the view has its 120 x 60 size before it is
        // captured.
        shadowOf(Looper.getMainLooper()).idle();

        CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, "7", "Cover", 100);
        // Part of the save may run as posted work, so the looper is advanced 200 ms before the
        // file is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        // The folder comes from the third argument and the file name from the fourth, with the
        // .jpg extension added for the JPEG format.
        File file = new File(new File(activity.getFilesDir(), "7"), "Cover.jpg");
        assertTrue(file.exists());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(120, saved.getWidth());
        assertEquals(60, saved.getHeight());
        int pixel = saved.getPixel(60, 30);
        // JPEG is lossy, so the centre pixel is checked against ranges and not against Color.BLUE
        // exactly.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
