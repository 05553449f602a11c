/*
 * Loads the native libraries before each test. It lays out a two-page spread of three photos and
 * checks page placement, crop shape, overlap, flipping and alternative layouts. Other tests lay
 * out a borderless two-cell collage in pixels, parse theme target strings into rectangles, and run
 * the layout engine on a curation result alone. Spread rects are fractions of the whole spread,
 * with page 0 in the left half and page 1 in the right.
 */
package com.dranoto.lb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.dranoto.as.api.layout.LayoutEngine;
import com.dranoto.director.item.DirectorItem;
import com.dranoto.ee.MediaCluster;
import com.dranoto.ee.MediaEvent;
import com.dranoto.internal.as.api.curation.InternalCurationEngine;
import com.dranoto.mddb.MediaDescriptorDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubnative.NativeLibraries;

/**
 * The layout builder stand-in (liblayout_builder): each page of a spread laid out with crops of its
 * cells' shape, alternative layouts per page, flipped layouts, collage sizes in pixels, and the
 * themes' target strings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeLayoutBuilderTest {
    @Before
    public void setUp() {
        assertEquals("", NativeLibraries.load());
    }

    /**
     * Builds an input photo of the given pixel size, assigned to a page index.
     */
    private static NativeLayoutBuilder.Image image(float w, float h, int page) {
        return new NativeLayoutBuilder.Image().setSize(new NativeLayoutBuilder.Size(w, h)).setPageIndex(page);
    }

    /**
     * The static flip flag is set only for this build and reset to false afterwards, so later
     * builds are not flipped. The 2000 x 1000 target is two square halves with a border of 10, and
     * alternatives holds one layout index per page.
     */
    private static NativeLayoutBuilder.BuildParams layout(boolean flip, int[] alternatives, NativeLayoutBuilder.Image... images) {
        NativeLayoutBuilder.setFlip(flip);
        NativeLayoutBuilder.BuildParams params = NativeLayoutBuilder.build(new NativeLayoutBuilder.BuildParams().setImages(images)
                .setTargetSize(new NativeLayoutBuilder.Size(2000, 1000)).setBorderWidth(10).setAlternativeIndexList(alternatives));
        NativeLayoutBuilder.setFlip(false);
        return params;
    }

    private static NativeLayoutBuilder.Image[] spread() {
        // Page 0 gets a landscape and a portrait photo, and page 1 gets one landscape photo.
        return new NativeLayoutBuilder.Image[]{image(4000, 3000, 0), image(3000, 4000, 0), image(4000, 3000, 1)};
    }

    @Test
    public void photosStayOnTheirPageWithoutOverlapping() {
        NativeLayoutBuilder.Image[] images = spread();
        layout(false, new int[]{0, 0}, images);
        for (int i = 0; i < images.length; i++) {
            NativeLayoutBuilder.Rect t = images[i].getTargetRect();
            NativeLayoutBuilder.Rect s = images[i].getSourceRect();
            if (images[i].getPageIndex() == 0) {
                // Photos on page 0 must stay within x from 0 to 0.5, and photos on page 1 within
                // 0.5 to 1.
                assertTrue(t.getLeft() >= 0 && t.getRight() <= 0.5f);
            } else {
                assertTrue(t.getLeft() >= 0.5f && t.getRight() <= 1);
            }
            // the crop, in fractions of the photo, has the cell's shape in pixels
            NativeLayoutBuilder.Size size = images[i].getSize();
            // Both sides are aspect ratios in pixels: the target rect scaled by 2000 x 1000, and
            // the source fraction scaled by the photo size. For example, a target 0.2 wide and 0.3
            // high is 400 x 300, ratio 4/3, which matches a 4000 x 3000 photo with a full crop.
            assertEquals(t.width() * 2000 / (t.height() * 1000),
                    s.width() * size.getWidth() / (s.height() * size.getHeight()), 0.01);
            for (int j = 0; j < i; j++) {
                NativeLayoutBuilder.Rect o = images[j].getTargetRect();
                // Two rects overlap when each starts before the other ends on both axes; every
                // earlier pair must fail that test.
                assertFalse(t.getLeft() < o.getRight() && o.getLeft() < t.getRight() && t.getTop() < o.getBottom() && o.getTop() < t.getBottom());
            }
        }
        NativeLayoutBuilder.Image[] flipped = spread();
        layout(true, new int[]{0, 0}, flipped);
        // Flipping mirrors the spread across its middle: the third photo's flipped left edge
        // equals 1 minus its unflipped right edge.
        assertEquals(1 - images[2].getTargetRect().getRight(), flipped[2].getTargetRect().getLeft(), 0.001);
    }

    @Test
    public void alternativesChangeOnePageOnly() {
        NativeLayoutBuilder.Image[] first = spread();
        NativeLayoutBuilder.BuildParams params = layout(false, new int[]{0, 0}, first);
        // Page 0 must offer at least two layouts, so index 1 exists for the next build.
        assertTrue(params.getAlternativeSizeList()[0] >= 2);
        NativeLayoutBuilder.Image[] second = spread();
        layout(false, new int[]{1, 0}, second);
        // Changing only page 0's index from 0 to 1 moves page 0's first photo, while page 1's
        // photo keeps its rect; the rects are compared through toString.
        assertNotEquals(first[0].getTargetRect().toString(), second[0].getTargetRect().toString());
        assertEquals(first[2].getTargetRect().toString(), second[2].getTargetRect().toString());
    }

    @Test
    public void collageRectsAreInTargetPixels() {
        NativeLayoutBuilder.Image[] images = {image(400, 300, 0), image(400, 300, 0)};
        // In this collage mode the target rects come back in pixels of the 4000 x 3000 target, not
        // as fractions.
        NativeLayoutBuilder.build(new NativeLayoutBuilder.BuildParams().setImages(images)
                .setTargetSize(new NativeLayoutBuilder.Size(4000, 3000)).setBorderWidth(0)
                .setBuilderMode(NativeLayoutBuilder.BuilderMode.COLLAGE_BRIC_BOX));
        // without a border the two cells cover the whole 4000 x 3000 target
        float area = 0;
        for (NativeLayoutBuilder.Image image : images) {
            area += image.getTargetRect().width() * image.getTargetRect().height();
        }
        // The two areas sum to 12,000,000 within 10, so together the cells cover the whole target
        // area.
        assertEquals(4000f * 3000f, area, 10);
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

    /** The layout engine started with only a curation result lays out the curated items. */
    @Test
    public void aCurationResultAloneIsLaidOut() throws Exception {
        // A 64 x 48 JPEG is written so the curated media points at a real file.
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getCacheDir(), "curated.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        DirectorItem item = new DirectorItem();
        item.getMediaList().add(MediaDescriptorDatabase.Media.createFromFile(photo.getPath()).setWidth(64).setHeight(48));
        MediaEvent event = new MediaEvent();
        event.getMediaClusterList().add(new MediaCluster());
        event.getMediaClusterList().get(0).getDirectorItems().add(item);
        File layouts = new File(context.getCacheDir(), "layouts");

        // Only the context, an output directory and the curation result are set. The test reads
        // the layout path right after start returns, so the layout must be written by then.
        LayoutEngine.BUILDER.create().start(LayoutEngine.Layout.Params.BUILDER.create().setContext(context)
                .setOutputDirectory(layouts.getPath()).setCurationResult(new InternalCurationEngine.CurationResult().setMediaEvent(event)));

        // start sets the layout path on the same DirectorItem object the test holds, and the file
        // it names must exist on disk.
        assertNotEquals(null, item.getLayoutPath());
        assertTrue(new File(item.getLayoutPath()).exists());
    }
}
