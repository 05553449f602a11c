/*
 * Builds a Collection through its editor with the interval 1000 to 5000, two photo paths and one
 * title at index 0. It stores the collection in CollectionStore and reads back the first stored
 * collection to compare each of these fields. IxritraSdkDatabase.TEST is set first, and all
 * database work runs on a single-thread executor. The assertions on the result run on the test
 * thread once get() returns.
 */
package ai.ixritra.internal.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.ixritra.internal.common.db.IxritraSdkDatabase;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * A collection built by the SDK's collection engine is stored with its time span, photos and
 * titles, and read back whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectionStoreTest {

    @Test
    public void collectionRoundTripsThroughTheSdkDatabase() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Set before the executor runs any store call.
        IxritraSdkDatabase.TEST = true;
        // Room refuses the main thread.
        Collection read = Executors.newSingleThreadExecutor().submit(() -> {
            Collection collection = new Collection();
            collection.editor().updateInterval(context, 1000L, 5000L);
            collection.editor().addMedia(context, Arrays.asList("/photos/a.jpg", "/photos/b.jpg"));
            collection.editor().updateTitle(context, 0, "My Book");
            // A positive id shows the store handed back a row id for the new collection.
            long id = CollectionStore.getInstance().addCollection(context, collection);
            assertTrue(id > 0);
            // Only the first list entry is read, so the check assumes this collection comes first
            // in the stored list.
            return (Collection) CollectionStore.getInstance().getCollectionList(context).get(0);
        }).get();

        // If the task failed, including the assertTrue inside it, get() has already thrown an
        // ExecutionException and these lines are not reached.
        assertEquals(1000L, read.getInterval().getStartTime());
        assertEquals(5000L, read.getInterval().getEndTime());
        assertEquals(Arrays.asList("/photos/a.jpg", "/photos/b.jpg"), read.getMediaList());
        assertEquals(1, read.getTitleList().size());
        assertEquals("My Book", read.getTitleList().get(0).getTitle());
    }
}
