/*
 * Writes a 1024 x 768 PNG to a temporary folder and asks the shared ThumbnailExtractor for its
 * thumbnail. It then polls until the listener has recorded the path, the bitmap and the calling
 * thread. The expected 256 x 192 size is a quarter of each side: 768 / 4 = 192 keeps the shorter
 * side at least 128, while halving once more would give 96.
 */
package com.dranoto.asset.ixritra.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A thumbnail is decoded off the main thread, at a size whose shorter side stays at least 128 px,
 * and handed to the listener on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbnailExtractorTest {
    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void thumbnailArrivesOnTheMainThreadDownsampled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = folder.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1024, 768, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The slots hold the path, the bitmap and the thread the callback ran on; the array lets
        // the anonymous listener write them.
        final Object[] result = new Object[3];
        ThumbnailExtractor.getInstance().asyncLoadThumbnail(context, file.getPath(), new ThumbnailExtractedListener() {
            @Override
            public void onThumbnailExtracted(String path, Bitmap thumbnail) {
                result[0] = path;
                result[1] = thumbnail;
                result[2] = Thread.currentThread();
            }
        });
        // This allows up to 500 rounds of 10 ms, about 5 s. Sleeping lets the background decode
        // finish, and idling runs the listener call posted to the main looper, which only happens
        // when the test idles it.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(file.getPath(), result[0]);
        assertSame(Looper.getMainLooper().getThread(), result[2]);
        assertEquals(256, ((Bitmap) result[1]).getWidth());
        assertEquals(192, ((Bitmap) result[1]).getHeight());
    }
}
