/*
 * Builds a stored three-page book whose pages all use one blue photo, and records an S3 upload for
 * each page through pushSource. It then calls createJson and parses product.json from the files
 * directory. The test checks the book and order ids, the number of surfaces, and the source on the
 * third surface.
 */
package com.dranoto.v3.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v3.gps.model.Source;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The print order description of a saved book: product.json, with each page photo pointing at the
 * file uploaded for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsClientTest {

    @Test
    public void createJsonDescribesEachSpreadWithItsUploadedPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String photo = writePhoto(context, "photo.jpg");

        IxriTra book = new IxriTra();
        book.setIxriTraId("gps-book");
        book.setIxriTraParameters(new IxriTraParameters());
        book.setNumberOfPages(3L);
        book.setBookCoverPhoto(photo);
        // The book's all-page background is set to ColorOption.THEME.
        book.setBookAllPageBackground(ColorOption.THEME);
        PhotoBooks.insert(context, book);

        for (int index = 0; index < 3; index++) {
            Page page = new Page();
            page.setIxriTraId("gps-book");
            page.setPageType(PageType.BOOK);
            page.setPageIndex(index);
            page.setSpread(1);
            page.setFilePath(photo);
            // The layout rectangle fills the right part of the page, from 0.55 to 0.95 across.
            page.setLayoutRect(new Page.Rect().setLeft(0.55).setTop(0.1).setRight(0.95).setBottom(0.9));
            // The source rectangle takes the whole photo, so any crop written from it stays within
            // 0 to 1.
            page.setSourceRect(new Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));
            Pages.insertOrUpdate(context, page, false);
            Source.AwsS3Source upload = new Source.AwsS3Source();
            upload.setFileName("page_" + index + ".jpg");
            // Links the upload's file name, page_0 to page_2, to this page.
            GpsClient.getInstance().pushSource(context, page, upload);
        }

        GpsClient.getInstance().createJson(context, PhotoBooks.query(context, "gps-book"), "book-1", "order-1", 2555, 2555);

        // createJson writes product.json into the app's files directory, which is where it is read
        // back from.
        JSONObject product = new JSONObject(new String(Files.readAllBytes(
                new File(context.getFilesDir(), "product.json").toPath())));
        assertEquals("book-1", product.getString("bookId"));
        assertEquals("order-1", product.getString("orderId"));
        JSONArray surfaces = product.getJSONArray("surfaces");
        // Three stored pages give three surfaces.
        assertEquals(3, surfaces.length());
        JSONObject spread = surfaces.getJSONObject(2);
        // The third surface, at array position 2, carries the index "3" as a string, so the
        // indexes start at one.
        assertEquals("3", spread.getString("surfaceIndex"));
        JSONObject source = spread.getJSONArray("elements").getJSONObject(0).getJSONObject("source");
        assertEquals("AWS_S3", source.getString("type"));
        // The test accepts either page_1 or page_2 as the upload named by this element.
        assertTrue(source.getString("fileName").matches("page_[12]\\.jpg"));
        assertTrue(source.getJSONObject("crop").getDouble("right") <= 1.0);
    }

    /**
     * Writes a 400 by 300 blue JPEG into the files directory and returns its absolute path for the
     * cover and pages.
     */
    private static String writePhoto(Context context, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }
}
