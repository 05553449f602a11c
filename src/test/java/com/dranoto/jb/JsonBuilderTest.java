/*
 * Loads the native libraries, then drives JsonBuilder's static session: init with a cover type,
 * apply a cover template, add photos and text to pages, set the front cover preview, read the
 * document with toJsonString and end with Release. A second test asks getCoverSize for a thin and
 * a thick book's cover parts and checks the spine, the jacket sum and the front photo's shape.
 */
package com.dranoto.jb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubnative.NativeLibraries;

/**
 * The print-description builder stand-in (libjson_builder): a session's pages and cover come out as
 * one JSON document, and the cover layout follows the page count and the cover photo's shape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonBuilderTest {
    @Before
    public void setUp() {
        assertEquals("", NativeLibraries.load());
    }

    @Test
    public void sessionCollectsPagesInOrder() throws Exception {
        JsonBuilder.init("hardcover");
        JsonBuilder.applyCoverTemplate("Color 3", 2);
        // Page 3 is added before page 1, yet page 1 is first in the output, so pages come out
        // sorted by number, with page 3's photo and text merged into one entry.
        JsonBuilder.addPagePhoto(3, "http://x/p3.jpg", "/p3.jpg", 1, 0, 0, 1, 1, 400, 300, 1, 0, 0, 1, 1);
        JsonBuilder.addPageText(3, "Beach", "http://x/t3.png", "", 0.1f, 0.8f, 0.9f, 0.9f);
        JsonBuilder.addPagePhoto(1, "http://x/p1.jpg", "/p1.jpg", 1, 0, 0, 1, 1, 400, 300, 1, 0, 0, 1, 1);
        JsonBuilder.setFrontCoverPreviewImagePath("/cover.png");
        JSONObject doc = new JSONObject(JsonBuilder.toJsonString());
        // Release comes after the text is read; the empty page list after init("softcover") shows
        // the next session starts fresh.
        JsonBuilder.Release();

        assertEquals("hardcover", doc.getString("coverType"));
        assertEquals("Color 3", doc.getJSONObject("cover").getJSONObject("template").getString("template"));
        assertEquals("/cover.png", doc.getJSONObject("cover").getJSONObject("frontCover").getString("previewImage"));
        JSONArray pages = doc.getJSONArray("pages");
        assertEquals(2, pages.length());
        assertEquals(1, pages.getJSONObject(0).getInt("page"));
        assertEquals("Beach", pages.getJSONObject(1).getJSONArray("texts").getJSONObject(0).getString("text"));

        JsonBuilder.init("softcover");
        assertEquals(0, new JSONObject(JsonBuilder.toJsonString()).getJSONArray("pages").length());
        JsonBuilder.Release();
    }

    @Test
    public void coverLayoutFollowsPagesAndPhoto() {
        // Page counts of 22 and 94 give the thin and thick covers; the thicker book must get a
        // wider spine.
        JsonBuilder.SizeList thin = JsonBuilder.getCoverSize("{}", 0, 22, 4000, 3000, 1);
        JsonBuilder.SizeList thick = JsonBuilder.getCoverSize("{}", 0, 94, 3000, 4000, 6);
        assertTrue(thick.getSpine().width() > thin.getSpine().width());
        // The jacket is exactly back flap + back cover + spine + front cover + front flap wide, so
        // these parts sit side by side without gaps.
        assertEquals(thin.getBackFlap().width() + thin.getBackCover().width() + thin.getSpine().width()
                + thin.getFrontCover().width() + thin.getFrontFlap().width(), thin.getJacket().width());
        // a landscape photo, and a portrait one stored turned (EXIF 6): both frames are landscape
        assertEquals(4 / 3.0, thin.getFrontCoverPhoto().width() / (double) thin.getFrontCoverPhoto().height(), 0.01);
        // 4000 x 3000 is landscape, and 3000 x 4000 with EXIF orientation 6 is displayed turned to
        // 4000 x 3000, so both front frames come out at 4:3.
        assertEquals(4 / 3.0, thick.getFrontCoverPhoto().width() / (double) thick.getFrontCoverPhoto().height(), 0.01);
        // The front photo's frame must end within the front cover's width.
        assertTrue(thin.getFrontCoverPhoto().getRect().right <= thin.getFrontCover().width());
    }
}
