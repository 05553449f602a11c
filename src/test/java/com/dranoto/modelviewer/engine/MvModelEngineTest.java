/*
 * Renders a solid red 300x200 photo through MvModelEngine.getModelBitmap onto a mug and onto an
 * 8x6 photo block. It checks that each render delivers exactly one bitmap, sized to the configured
 * render width and height. The render helper blocks the test thread on a latch until the callback
 * fires or twenty seconds pass, so the asynchronous engine can be tested in straight-line code.
 */
package com.dranoto.modelviewer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dranoto.modelviewer.engine.api.MvModelEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The 3D product preview of the photo editor: a photo rendered onto a mug or a photo block. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MvModelEngineTest {

    private List<Bitmap> render(ModelType type, ModelType.MugFace face) throws InterruptedException {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        final List<Bitmap> rendered = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The crop rectangle 0,0,300,200 covers the whole photo; the three float arguments are
        // passed as given and this test checks nothing that depends on them.
        MvModelEngine.getModelBitmap(RuntimeEnvironment.getApplication(), photo, 0, 0, 300, 200,
                type, face, 200f, 90f, 82f, new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap output) {
                        // the output is recycled once this returns
                        rendered.add(output.copy(Bitmap.Config.ARGB_8888, false));
                        done.countDown();
                    }
                });
        // Fails the test instead of hanging if the callback never arrives; a second callback would
        // still add a copy and show up as a list size of two.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return rendered;
    }

    @Test
    public void rendersTheModelsAtTheRenderSize() throws InterruptedException {
        // Both model types use the FRONT face, and the same size rule is checked for each.
        for (ModelType type : new ModelType[]{ModelType.MUG, ModelType.PHOTO_BLOCK_8x6}) {
            List<Bitmap> rendered = render(type, ModelType.MugFace.FRONT);
            assertEquals(1, rendered.size());
            assertEquals(ModelViewerConstants.renderWidth, rendered.get(0).getWidth());
            assertEquals(ModelViewerConstants.renderHeight, rendered.get(0).getHeight());
        }
    }
}
