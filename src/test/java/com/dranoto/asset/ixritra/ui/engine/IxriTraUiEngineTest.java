/*
 * Tests IxriTraUiEngine and CoverLayoutEngine against the app's assets and the PhotoBooks and
 * Pages tables. The font test checks that a typeface appears only once style parameters name an
 * asset font. The cover test loads the cover lists, maps names to cover types and inspects the "08
 * blue" layout. The print test inserts a book with a 400 by 300 cover photo and the "Travel 01"
 * template and attaches an upload source to its cover page. It then builds the product and checks
 * the cover id, the template width, the written product.json and the shape of the photo's crop.
 * The last test fills page 3 with nine photos and expects addPhoto to toast the limit. Layout type
 * is set on the shared engine instance and reset to null after use.
 */
package com.dranoto.asset.ixritra.ui.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.ixritra.style.Font;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The book look the engine reads from the current book: its font from the assets, its cover
 * template and colours from the cover lists, and the print description of its cover from the
 * book theme of that template.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IxriTraUiEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookFontLoadsFromTheAssets() {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
        // With no style parameters set, no typeface is returned.
        assertNull(IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra));
        ixriTra.setIxriTraStyleParameters(new CollectionMediaDescriptorDatabase.IxriTraStyleParameters());
        ixriTra.getIxriTraStyleParameters().setFont(Font.toJson(new Font.AssetFont("josefin_sans_light.ttf")));
        assertNotNull(IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra));
    }

    @Test
    public void coverListsComeFromTheAssets() {
        // The lists are loaded from the assets before any lookup in this test.
        CoverLayoutEngine.loadCoverList(context);
        assertEquals(CoverLayoutEngine.COVER_TYPE.TEMPLATE, CoverLayoutEngine.getCoverType("Travel 01"));
        assertEquals(CoverLayoutEngine.COVER_TYPE.COLOR, CoverLayoutEngine.getCoverType("08 blue"));
        assertEquals(CoverLayoutEngine.COVER_TYPE.WRAPPED, CoverLayoutEngine.getCoverType("Wrapped 01"));

        // A colour cover fills the front with its colour and keeps a photo slot inside the front.
        CoverLayoutEngine.CoverLayout blue = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.COLOR).get("08 blue");
        boolean filled = false, photo = false;
        for (CoverLayoutEngine.Element element : blue.elementList) {
            if (element instanceof CoverLayoutEngine.Color) {
                // The |= keeps filled true once any Color element has the colour #1565c0, whatever
                // elements follow.
                filled |= ((CoverLayoutEngine.Color) element).getColor() == Color.parseColor("#1565c0");
            } else if (element instanceof CoverLayoutEngine.Image) {
                // Each Image element overwrites photo, so the result reflects only the last image
                // in the list, which must lie strictly inside the right half.
                photo = element.getRect().left > 0.5f && element.getRect().right < 1f;
            }
        }
        assertEquals(true, filled);
        assertEquals(true, photo);
    }

    @Test
    public void printDescriptionTakesTheCoverFromTheBookTheme() throws Exception {
        // A 400 by 300 JPEG has a 4:3 pixel ratio, and the crop check below depends on those two
        // numbers.
        File photo = new File(context.getFilesDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId("ui-engine-book");
        book.setIxriTraParameters(new CollectionMediaDescriptorDatabase.IxriTraParameters());
        book.setNumberOfPages(50L);
        book.setBookCoverPhoto(photo.getPath());
        book.setTitle("Summer");
        book.setCoverTemplate("Travel 01");
        book.setBookAllPageBackground(CollectionMediaDescriptorDatabase.ColorOption.THEME);
        CollectionMediaDescriptorDatabase.PhotoBooks.insert(context, book);
        Source.AwsS3Source upload = new Source.AwsS3Source();
        upload.setFileName("cover.jpg");
        // Attaches the upload to cover page 0 of this book. Its file name "cover.jpg" is what the
        // loop below looks for in product.json.
        GpsClient.getInstance().pushSource(context, CollectionMediaDescriptorDatabase.Pages.queryCoverPage(context, "ui-engine-book", 0), upload);

        Product product = IxriTraUiEngine.getInstance().createJson(context,
                CollectionMediaDescriptorDatabase.PhotoBooks.query(context, "ui-engine-book"), "book-1", "order-1", 2555, 2555, false);

        assertEquals("kids-02GS", product.getCoverId());
        // 50 pages fall in the 43-66 band of the cover template sizes.
        assertEquals(5436, product.getTargetTemplate().get("cover").getWidth());
        // createJson leaves a product.json in the files directory, and that file is parsed below.
        assertEquals(true, new File(context.getFilesDir(), "product.json").exists());

        // The 400 x 300 cover photo is cropped to the shape of its slot (on a cover twice as wide
        // as high), not stretched into it.
        JSONArray elements = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), "product.json").toPath())))
                .getJSONArray("surfaces").getJSONObject(0).getJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            JSONObject source = elements.getJSONObject(i).optJSONObject("source");
            if (source != null && "cover.jpg".equals(source.optString("fileName"))) {
                JSONObject crop = source.getJSONObject("crop");
                JSONObject slot = elements.getJSONObject(i).getJSONObject("target");
                // Slot width over height is doubled because the cover is twice as wide as high.
                // For example, a slot 0.25 wide and 0.5 high gives 2 × 0.25 / 0.5 = 1. The crop
                // then needs equal pixel sides, such as 0.75 of the width (300 px) by the full
                // height (300 px), within 0.02.
                assertEquals(2 * (slot.getDouble("right") - slot.getDouble("left")) / (slot.getDouble("bottom") - slot.getDouble("top")),
                        (crop.getDouble("right") - crop.getDouble("left")) * 400 / ((crop.getDouble("bottom") - crop.getDouble("top")) * 300), 0.02);
                // Only the first element with this file name is checked.
                return;
            }
        }
        // Reached only when no element's source has the file name cover.jpg.
        throw new AssertionError("no cover photo in " + elements);
    }

    @Test
    public void aFullPageToastsItsCapacity() {
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId("full-page-book");
        book.setIxriTraParameters(new CollectionMediaDescriptorDatabase.IxriTraParameters());
        book.setNumberOfPages(20L);
        CollectionMediaDescriptorDatabase.PhotoBooks.insert(context, book);
        // The nine rows share page index 3 and spread 1 and differ only by file path, so page 3
        // holds the nine-photo maximum.
        for (int i = 0; i < 9; i++) {
            CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
            page.setIxriTraId("full-page-book");
            page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
            page.setPageIndex(3);
            page.setSpread(1);
            page.setFilePath("p" + i);
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page);
        }
        // The layout type lives on the shared engine instance, so it is put back to null right
        // after addPhoto, to keep DALRIDEX out of the other tests.
        IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);

        IxriTraUiEngine.getInstance().addPhoto(context, book, 3);
        IxriTraUiEngine.getInstance().setLayoutType(null);

        // ShadowToast returns the text of the most recent toast shown, here the one from addPhoto.
        assertEquals("Exceeded the maximum of 9 photos.", ShadowToast.getTextOfLatestToast());
    }
}
