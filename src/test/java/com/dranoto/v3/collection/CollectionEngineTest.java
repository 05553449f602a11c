package com.dranoto.v3.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Medias;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubmedia.FolderMediaStore;

/**
 * The media-store photos of two outings a month apart become two stored collections with their
 * photos, cover and title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionEngineTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long START = 1_600_000_000_000L;

    @Test
    public void mediaStorePhotosAreGroupedIntoTitledCollections() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        writePhotos(camera, "outing", START, 35);
        writePhotos(camera, "later", START + 30 * 24 * HOUR, 35);
        FolderMediaStore.setFolder(camera);
        // The photo-analysis service runs in its own process on a device; models without label
        // analysis do not post to it.
        ShadowBuild.setModel("SM-G900F");
        // As the home screen does: photos without a place get a title from their dates.
        CollectionEngine.setEnableAutoTitle(true);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");

        CollectionEngine.addMedias(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"image/jpeg"}, progress -> { });
        waitForBackgroundWork();

        List<Collection> collections = Collections.queryForDuplicate(context, START, START + 31 * 24 * HOUR, "collection_type_basic");
        assertEquals(2, collections.size());
        for (Collection collection : collections) {
            assertEquals(35, Medias.queryAll(context, collection.getCollectionId()).size());
            assertNotNull(collection.getCoverPhoto());
            assertTrue(collection.getTitle() != null && !collection.getTitle().isEmpty());
            assertEquals("auto", collection.getTitleType());
            assertTrue(collection.getEventEndTime() - collection.getEventStartTime() < 24 * HOUR);
        }
    }

    /**
     * Titles and covers are set by tasks on the engine's background thread, which post further
     * tasks; two rounds of a marker task let them finish.
     */
    private static void waitForBackgroundWork() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            CollectionEngine.getHandler().post(done::countDown);
            for (int i = 0; i < 600 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(0, done.getCount());
        }
    }

    /**
     * One photo every 15 minutes, dated by the file time.
     */
    private static void writePhotos(File folder, String name, long start, int count) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        for (int i = 0; i < count; i++) {
            File file = new File(folder, name + "_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            file.setLastModified(start + i * 15 * 60 * 1000L);
        }
    }
}
