/*
 * Tests the IxriTraAdapter and its v4 counterpart against the PhotoBooks table. Each test clears
 * the saved books, inserts one book, sets up a ComponentActivity and creates the adapters with
 * that activity as context. It then waits until the adapters count one book. The tests change the
 * table and check three things. A title edit reaches the items while the count stays at 1. After
 * the screen is destroyed, a new book changes neither count. While the main looper runs one task
 * at a time, each adapter's count matches the last count it announced through onChanged. The
 * waitFor helper polls for about 3 seconds, and the adapters are never attached to a RecyclerView.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * The book lists follow the saved books while the screen that shows them lives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IxriTraAdapterTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void anEditedBookIsShownWhenTheCountStaysTheSame() throws Exception {
        ActivityController<ComponentActivity> screen = screenWithOneBook("Summer");
        IxriTraAdapter adapter = adapter(screen.get());
        com.dranoto.asset.ixritra.ui.adapter.v4.IxriTraAdapter v4 = v4Adapter(screen.get());
        waitFor(() -> adapter.getItemCount() == 1 && v4.getItemCount() == 1);

        // Only the title changes and the count stays at 1, so this checks that an edit reaches the
        // items even when the number of books does not change.
        PhotoBooks.updateTitle(app, "adapter-book-1", "Winter");
        waitFor(() -> "Winter".equals(adapter.get(0).getTitle()) && "Winter".equals(v4.get(0).getTitle()));
        assertEquals("Winter", adapter.get(0).getTitle());
        assertEquals("Winter", v4.get(0).getTitle());
    }

    @Test
    public void theListsStopFollowingTheBooksWhenTheirScreenCloses() throws Exception {
        ActivityController<ComponentActivity> screen = screenWithOneBook("Summer");
        IxriTraAdapter adapter = adapter(screen.get());
        com.dranoto.asset.ixritra.ui.adapter.v4.IxriTraAdapter v4 = v4Adapter(screen.get());
        waitFor(() -> adapter.getItemCount() == 1 && v4.getItemCount() == 1);

        // Takes the activity through to destroyed before the insert below, so the adapters tied to
        // it should no longer follow the table.
        screen.pause().stop().destroy();
        PhotoBooks.insert(app, book("adapter-book-2", "Autumn"));
        // Here waitFor serves as a delay. It returns early only if either count reaches 2, which
        // the assertions then reject. Otherwise it gives up after 30 rounds of 100 ms, about 3
        // seconds.
        waitFor(() -> adapter.getItemCount() == 2 || v4.getItemCount() == 2);
        assertEquals(1, adapter.getItemCount());
        assertEquals(1, v4.getItemCount());
    }

    @Test
    public void aNewBookIsToldToTheListBeforeAnyLayoutCanCountIt() throws Exception {
        ActivityController<ComponentActivity> screen = screenWithOneBook("Summer");
        IxriTraAdapter adapter = adapter(screen.get());
        waitFor(() -> adapter.getItemCount() == 1);
        assertEachCountIsToldAtOnce(adapter);
    }

    @Test
    public void aNewBookIsToldToTheV4ListBeforeAnyLayoutCanCountIt() throws Exception {
        ActivityController<ComponentActivity> screen = screenWithOneBook("Summer");
        com.dranoto.asset.ixritra.ui.adapter.v4.IxriTraAdapter v4 = v4Adapter(screen.get());
        waitFor(() -> v4.getItemCount() == 1);
        assertEachCountIsToldAtOnce(v4);
    }

    private ActivityController<ComponentActivity> screenWithOneBook(String title) {
        // The engine's database outlives each test: remove the books saved before.
        for (IxriTra saved : PhotoBooks.queryAll(app)) {
            PhotoBooks.delete(app, saved.getIxriTraId(), false);
        }
        PhotoBooks.insert(app, book("adapter-book-1", title));
        // Returns the controller rather than the activity, so a test can later drive the lifecycle
        // through pause, stop and destroy.
        return Robolectric.buildActivity(ComponentActivity.class).setup();
    }

    private static IxriTra book(String id, String title) {
        IxriTra book = new IxriTra();
        book.setIxriTraId(id);
        book.setIxriTraParameters(new IxriTraParameters());
        book.setNumberOfPages(20L);
        book.setTitle(title);
        return book;
    }

    private static IxriTraAdapter adapter(Context screen) {
        // No RecyclerView is given this adapter, so no view holder is ever requested and returning
        // null is never reached.
        return new IxriTraAdapter(screen, 10, true, false) {
            @Override
            public BaseViewHolder<IxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }
        };
    }

    private static com.dranoto.asset.ixritra.ui.adapter.v4.IxriTraAdapter v4Adapter(Context screen) {
        return new com.dranoto.asset.ixritra.ui.adapter.v4.IxriTraAdapter(screen, 10, true, false) {
            @Override
            public com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder<IxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }
        };
    }

    /** Adds a second book and checks, after each main-thread task, that the count was told. */
    private void assertEachCountIsToldAtOnce(RecyclerView.Adapter<?> adapter) throws InterruptedException {
        // A one-element array lets the anonymous observer write the count. It starts at the
        // current count, 1.
        int[] told = {adapter.getItemCount()};
        // Only onChanged updates told. Item-range notices such as onItemRangeInserted keep the
        // default empty methods, so only a full data-set change counts as telling.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = adapter.getItemCount();
            }
        });
        PhotoBooks.insert(app, book("adapter-book-2", "Autumn"));
        // Up to 30 rounds of 100 ms each, ending early once the observer has seen 2.
        for (int i = 0; i < 30 && told[0] != 2; i++) {
            Thread.sleep(100);
            // A layout pass may run between any two tasks, so none may leave the count untold.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                // Suppose one task switched the list to two books but the notice came in a later
                // task. The count would read 2 here while told is still 1, and the assertion would
                // fail.
                assertEquals(told[0], adapter.getItemCount());
            }
        }
        // Fails if no onChanged reported two books within about 3 seconds.
        assertEquals(2, told[0]);
    }

    /**
     * The sleep lets background work finish, and idle() runs every queued main-looper task. After
     * 30 tries it returns without failing and leaves the caller's assertions to decide.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
