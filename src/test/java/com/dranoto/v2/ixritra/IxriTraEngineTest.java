/*
 * Tests the book engine on four fronts: a full build, page limits set by the app, spread edits,
 * and drawing one page. The build test writes 40 JPEGs, stores a collection made from them, and
 * starts the engine. A listener releases a latch on COMPLETED, and the stored book and its pages
 * are then read back. The spread test seeds eight stored pages and compares a sorted index-to-path
 * string after each edit. The engine settings are static, so the limit test restores them in a
 * finally block.
 */
package com.dranoto.v2.ixritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Medias;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v3.collection.CollectionEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IxriTraEngineTest {

    @Test
    public void aBookIsMadeFromACollectionAndItsPagesAreSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The photo-analysis service runs in its own process on a device; models without label
        // analysis do not post to it.
        ShadowBuild.setModel("SM-G900F");
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        List<String> photos = new ArrayList<>();
        // One bitmap is reused and recoloured for each file.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 40; i++) {
            // Each photo gets a different colour. Red rises from 0 to 234 and blue falls from 200
            // to 44 across i = 0 to 39.
            bitmap.eraseColor(Color.rgb(i * 6, 100, 200 - i * 4));
            File file = new File(camera, "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // Files are dated 600,000 ms (ten minutes) apart, so the 40 photos span 390 minutes.
            file.setLastModified(1_500_000_000_000L + i * 600_000L);
            photos.add(file.getAbsolutePath());
        }
        Collection collection = CollectionEngine.createCollection(context, photos, -1, -1, "collection_type_basic", null);
        // The collection and its media rows are stored, so later queries by collection id find
        // them.
        Collections.insertOrUpdate(context, collection);
        Medias.insert(context, collection.getMediaList());

        CountDownLatch completed = new CountDownLatch(1);
        IxriTraEngine.getInstance().start(context, collection, IxriTraEngine.loadIxriTraParameters(context, null),
                (progress, status) -> {
                    if (status == Status.COMPLETED) {
                        completed.countDown();
                    }
                });
        // The test fails if COMPLETED is not reported within 120 s.
        assertTrue(completed.await(120, TimeUnit.SECONDS));

        IxriTra book = null;
        // Keeps the last completed book found in the stored collection.
        for (IxriTra made : Collections.query(context, collection.getCollectionId(), true).getIxriTraList()) {
            if (made.getCurrentStatus() == Status.COMPLETED) {
                book = made;
            }
        }
        long pages = book.getNumberOfPages();
        // The page count must fall within the book's own minimum and maximum.
        assertTrue(pages >= book.getMinimumPageLimit() && pages <= book.getMaximumPageLimit());
        List<Page> saved = Pages.queryAll(context, book.getIxriTraId());
        assertFalse(saved.isEmpty());
        for (Page page : saved) {
            // A page may have no photo. Any photo it does have must be one of the 40 inputs.
            assertTrue(page.getFilePath() == null || photos.contains(page.getFilePath()));
        }
    }

    @Test
    public void pageLimitsSetByTheAppOverrideTheBookParameters() {
        Context context = RuntimeEnvironment.getApplication();
        // These values should appear in every parameter set loaded afterwards.
        IxriTraEngine.updatePageLimit(26, 40);
        IxriTraEngine.setStartWithSinglePage(false);
        try {
            List<IxriTraParameters> parameters = IxriTraEngine.loadIxriTraParameters(context, null);
            assertFalse(parameters.isEmpty());
            for (IxriTraParameters parameter : parameters) {
                assertEquals(Long.valueOf(26), parameter.getMinimumPageLimit());
                assertEquals(Long.valueOf(40), parameter.getMaximumPageLimit());
                assertFalse(parameter.isStartWithSinglePage());
            }
        } finally {
            // Resets the static settings to 0, 0 and true, even if an assertion failed, so later
            // tests in the same process are not affected.
            IxriTraEngine.updatePageLimit(0, 0);
            IxriTraEngine.setStartWithSinglePage(true);
        }
    }

    @Test
    public void spreadsAreAddedMovedAndDeletedKeepingThePhotosInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        IxriTra book = new IxriTra();
        book.setIxriTraId("spread-book");
        book.setIxriTraParameters(new IxriTraParameters());
        book.setNumberOfPages(8L);
        PhotoBooks.insert(context, book);
        // Seeds pages 0 to 7 with paths p0 to p7 under the book id used by layout().
        for (int index = 0; index < 8; index++) {
            Page page = new Page();
            page.setIxriTraId("spread-book");
            page.setPageType(PageType.BOOK);
            page.setPageIndex(index);
            page.setSpread(1);
            page.setFilePath("p" + index);
            Pages.insertOrUpdate(context, page);
        }
        IxriTraEngine engine = IxriTraEngine.getInstance();

        // A blank spread appears at indexes 3 and 4. p3 to p7 shift up by two, and the page count
        // grows from 8 to 10.
        engine.addPageSpread(context, book, 1, null);
        assertEquals("{0=p0, 1=p1, 2=p2, 5=p3, 6=p4, 7=p5, 8=p6, 9=p7}", layout(context));
        assertEquals(Long.valueOf(10L), PhotoBooks.query(context, "spread-book").getNumberOfPages());

        // The pair at 5 and 6 (p3, p4) moves to 1 and 2. The pairs from 1 to 4 shift up by two,
        // leaving 5 and 6 empty.
        engine.movePageSpread(context, book, 5, 1);
        assertEquals("{0=p0, 1=p3, 2=p4, 3=p1, 4=p2, 7=p5, 8=p6, 9=p7}", layout(context));

        // Removes the pair at 3 and 4 (p1, p2), and every later page shifts down by two. The empty
        // spread at 5 and 6 thus becomes 3 and 4, which is why the first empty page is 3 and the
        // count drops back to 8.
        engine.deletePageSpread(context, book, 3);
        assertEquals("{0=p0, 1=p3, 2=p4, 5=p5, 6=p6, 7=p7}", layout(context));
        assertEquals(Long.valueOf(8L), PhotoBooks.query(context, "spread-book").getNumberOfPages());
        assertEquals(Long.valueOf(3L), PhotoBooks.query(context, "spread-book").getFirstEmptyPage());
    }

    @Test
    public void aOnePhotoPageShowsItsPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubnative.NativeLibraries.load();
        File file = new File(context.getCacheDir(), "red.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Page page = new Page();
        page.setPageType(PageType.BOOK);
        page.setPageIndex(1);
        page.setSpread(1);
        page.setFilePath(file.getAbsolutePath());
        // The photo rectangle covers the whole photo, from 0 to 1 on both axes.
        page.setPhotoRect(new Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));
        List<Page> pages = new ArrayList<>();
        pages.add(page);
        // The canvas is 400 by 200, and the photo is expected on the left page, which point (100,
        // 100) falls within.
        Bitmap spread = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        LayoutEngine.createPage(new LayoutEngine.Params().setContext(context).setCanvas(new android.graphics.Canvas(spread))
                .setPageList(pages).setStartPage(1));
        // the builder puts the photo on the left page; its crop must be drawn there, not left white
        int pixel = spread.getPixel(100, 100);
        // The bounds allow for JPEG loss instead of testing for exact red.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
    }

    /**
     * A TreeMap sorts the pages by index, so the string lists them in ascending order. A missing
     * index is a page with no row.
     */
    private static String layout(Context context) {
        Map<Long, String> pages = new TreeMap<>();
        for (Page page : Pages.queryAll(context, "spread-book")) {
            pages.put(page.getPageIndex(), page.getFilePath());
        }
        return pages.toString();
    }
}
