package com.dranoto.asset.ixritra.ui.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Color;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.style.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The book look the engine reads from the current book: its font from the assets and its cover
 * template and colours from the cover lists.
 */
@RunWith(RobolectricTestRunner.class)
public class IxriTraUiEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bookFontLoadsFromTheAssets() {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
        assertNull(IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra));
        ixriTra.setIxriTraStyleParameters(new CollectionMediaDescriptorDatabase.IxriTraStyleParameters());
        ixriTra.getIxriTraStyleParameters().setFont(Font.toJson(new Font.AssetFont("josefin_sans_light.ttf")));
        assertNotNull(IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(context, ixriTra));
    }

    @Test
    public void coverListsComeFromTheAssets() {
        CoverLayoutEngine.loadCoverList(context);
        assertEquals(CoverLayoutEngine.COVER_TYPE.TEMPLATE, CoverLayoutEngine.getCoverType("Travel 01"));
        assertEquals(CoverLayoutEngine.COVER_TYPE.COLOR, CoverLayoutEngine.getCoverType("08 blue"));
        assertEquals(CoverLayoutEngine.COVER_TYPE.WRAPPED, CoverLayoutEngine.getCoverType("Wrapped 01"));

        // A colour cover fills the front with its colour and keeps a photo slot inside the front.
        CoverLayoutEngine.CoverLayout blue = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.COLOR).get("08 blue");
        boolean filled = false, photo = false;
        for (CoverLayoutEngine.Element element : blue.elementList) {
            if (element instanceof CoverLayoutEngine.Color) {
                filled |= ((CoverLayoutEngine.Color) element).getColor() == Color.parseColor("#1565c0");
            } else if (element instanceof CoverLayoutEngine.Image) {
                photo = element.getRect().left > 0.5f && element.getRect().right < 1f;
            }
        }
        assertEquals(true, filled);
        assertEquals(true, photo);
    }
}
