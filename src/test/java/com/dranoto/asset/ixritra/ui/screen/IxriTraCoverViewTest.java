/*
 * Stores a 20-page book with a cover template in the collection database and makes the UI engine's
 * current book the stored copy read back by query. It then opens the cover editing screen and
 * checks that the download template list has at least one item. The book is set on the engine
 * before the activity is built, so the screen's setup already has it.
 */
package com.dranoto.asset.ixritra.ui.screen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.screen.EditCoverActivity;

import android.app.Application;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The cover screen hands its template lists to the cover view, which fills them.
 */
@RunWith(RobolectricTestRunner.class)
public class IxriTraCoverViewTest {

    @Test
    public void coverScreenListsTheCoverTemplates() {
        Application app = RuntimeEnvironment.getApplication();
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId("cover-book");
        book.setIxriTraParameters(new CollectionMediaDescriptorDatabase.IxriTraParameters());
        book.setNumberOfPages(20L);
        book.setCoverTemplate("Travel 01");
        CollectionMediaDescriptorDatabase.PhotoBooks.insert(app, book);
        IxriTraUiEngine.getInstance().setIxriTra(CollectionMediaDescriptorDatabase.PhotoBooks.query(app, "cover-book"));

        EditCoverActivity screen = Robolectric.buildActivity(EditCoverActivity.class).setup().get();
        // Idling the main looper runs work the screen posted during setup, so the list's adapter
        // is filled before its items are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView templates = screen.findViewById(R.id.recycle_view_download_template_list);
        assertTrue(templates.getAdapter().getItemCount() > 0);
    }
}
