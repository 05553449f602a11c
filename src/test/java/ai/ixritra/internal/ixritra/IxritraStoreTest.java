/*
 * Two tests create an Ixritra in IxritraStore, edit it through its editors on a worker thread, and
 * read the stored state back. The first adds a single page holding one photo, rotates that photo's
 * element by 90, and rereads the element from the store. Its flip must still be NONE, so the
 * rotation is not written into the flip. The second sets the title at index 0 twice and expects
 * one stored title holding the later value. In both tests the book is added before it is edited,
 * and the id from that add is used for the read back.
 */
package ai.ixritra.internal.ixritra;

import static org.junit.Assert.assertEquals;

import ai.ixritra.api.ixritra.PPage;
import ai.ixritra.api.ixritra.PPageElement;
import ai.ixritra.internal.common.db.IxritraSdkDatabase;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.Executors;

/**
 * A photo book stored by the SDK keeps the edits made to its page elements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IxritraStoreTest {

    @Test
    public void rotationAndFlipOfAPhotoAreStoredApart() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        IxritraSdkDatabase.TEST = true;
        // Room refuses the main thread.
        PageElement read = Executors.newSingleThreadExecutor().submit(() -> {
            Ixritra ixritra = new Ixritra();
            long id = IxritraStore.getInstance().addIxritra(context, ixritra);
            ixritra.editor().addPage(context, 0, PPage.PPageType.SINGLE, Collections.singletonList("/photos/a.jpg"));
            PageElement element = ixritra.getPage(0).getPageElementList().get(0);
            element.editor().updateRotation(context, PPageElement.PRotation._90);
            // Reads the page again from the store by book id and page index, rather than reusing
            // the in-memory element, so the result reflects what was written.
            return IxritraStore.getInstance().getPage(context, id, 0).getPageElementList().get(0);
        }).get();

        assertEquals(PPageElement.PRotation._90, read.getRotation());
        // The flip was never set, so anything other than NONE would mean the rotation leaked into
        // it.
        assertEquals(PPageElement.PFlip.NONE, read.getFlip());
    }

    @Test
    public void aTitleUpdatedTwiceIsStoredOnce() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        IxritraSdkDatabase.TEST = true;
        Ixritra read = Executors.newSingleThreadExecutor().submit(() -> {
            Ixritra ixritra = new Ixritra();
            long id = IxritraStore.getInstance().addIxritra(context, ixritra);
            ixritra.editor().updateTitle(context, 0, "My Book");
            ixritra.editor().updateTitle(context, 0, "Summer");
            // The stored list may hold other books, so the book is matched by the id returned from
            // addIxritra.
            for (Ixritra stored : IxritraStore.getInstance().getIxritraList(context)) {
                if (stored.getId() == id) {
                    return stored;
                }
            }
            // With no match this returns null, and the first assertion then fails with a
            // NullPointerException.
            return null;
        }).get();

        assertEquals(1, read.getTitles().size());
        // One title remaining after two updates at the same index means the second update replaced
        // the first.
        assertEquals("Summer", read.getTitles().iterator().next().getTitle());
    }
}
