package com.dranoto.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubnative.NativeLibraries;

/**
 * The layout builder stand-in (liblayout_builder): page layouts with crops of the cells' shape,
 * flipped layouts, and the themes' target strings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeLayoutBuilderTest {
    @Before
    public void setUp() {
        assertEquals("", NativeLibraries.load());
    }

    private static NativeLayoutBuilder.Image image(float w, float h) {
        return new NativeLayoutBuilder.Image().setSize(new NativeLayoutBuilder.Size(w, h));
    }

    private static NativeLayoutBuilder.BuildParams layout(boolean flip, NativeLayoutBuilder.Image... images) {
        NativeLayoutBuilder.setFlip(flip);
        return NativeLayoutBuilder.build(new NativeLayoutBuilder.BuildParams().setImages(images)
                .setTargetSize(new NativeLayoutBuilder.Size(2000, 1000)).setBorderWidth(10));
    }

    @Test
    public void photosFillTheSpreadWithoutOverlapping() {
        NativeLayoutBuilder.Image[] images = {image(4000, 3000), image(3000, 4000), image(4000, 3000)};
        layout(false, images);
        for (int i = 0; i < images.length; i++) {
            NativeLayoutBuilder.Rect t = images[i].getTargetRect();
            NativeLayoutBuilder.Rect s = images[i].getSourceRect();
            assertTrue(t.getLeft() >= 0 && t.getRight() <= 2000 && t.getTop() >= 0 && t.getBottom() <= 1000);
            // the crop has the cell's shape and lies within the photo
            assertEquals(t.width() / t.height(), s.width() / s.height(), 0.01);
            assertTrue(s.getLeft() >= 0 && s.getRight() <= images[i].getSize().getWidth() + 0.01);
            for (int j = 0; j < i; j++) {
                NativeLayoutBuilder.Rect o = images[j].getTargetRect();
                assertFalse(t.getLeft() < o.getRight() && o.getLeft() < t.getRight() && t.getTop() < o.getBottom() && o.getTop() < t.getBottom());
            }
        }
        NativeLayoutBuilder.Rect plain = images[0].getTargetRect();
        NativeLayoutBuilder.Image[] flipped = {image(4000, 3000), image(3000, 4000), image(4000, 3000)};
        layout(true, flipped);
        assertEquals(2000 - plain.getRight(), flipped[0].getTargetRect().getLeft(), 0.01);
        NativeLayoutBuilder.setFlip(false);
    }

    @Test
    public void targetStringsGiveTheThemeRects() {
        List<RectF> rects = NativeLayoutBuilder.parseLayout(1.0f, "b2|0.1|0.2|0.9|0.8", "gb2,4,4|1|1|3|3",
                "grb2,5,5|-3|-3|3|1", "grb2,5,5|-3|2|3|2+h,-5,5,129/2634");
        assertEquals(4, rects.size());
        assertEquals(new RectF(0.1f, 0.2f, 0.9f, 0.8f), rects.get(0));
        assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.75f), rects.get(1));
        // golden-ratio steps: three steps out from the middle of five
        assertEquals(0.0802f, rects.get(2).left, 0.0005f);
        assertEquals(0.7099f, rects.get(2).bottom, 0.0005f);
        // a height term adds 129/2634 of the full height below the top edge
        assertEquals(rects.get(3).top + 129f / 2634f, rects.get(3).bottom, 0.0005f);
    }
}
