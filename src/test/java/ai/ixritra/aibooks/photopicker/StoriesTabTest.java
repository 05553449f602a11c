package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixritra.aibooks.screen.StoriesAdapterForPrints;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v3.collection.CollectionEngine;
import com.facebook.internal.FacebookInitProvider;
import com.puppibook.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubmedia.FolderMediaStore;

/**
 * The Stories tab: the photos of one outing, scanned by the collection engine as the home screen
 * starts it, show as one story in the picker, under the list's title and with its cover photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoriesTabTest {

    @Test
    public void theStoriesTabListsTheCollectionOfAnOuting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 35; i++) {
            File file = new File(camera, "outing_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            file.setLastModified(1_600_000_000_000L + i * 15 * 60_000L);
        }
        FolderMediaStore.setFolder(camera);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");
        // The Facebook tab needs its SDK started, which the manifest's provider does on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        // Models without label analysis post nothing to the analysis service's own process.
        ShadowBuild.setModel("SM-G900F");

        // As the home screen does; its callback hears of the stored collections.
        CollectionEngine.setEnableAutoTitle(true);
        CountDownLatch found = new CountDownLatch(1);
        IxriTraUiEngine.getInstance().prepareCollections(context, true, new MvCollectionEngine.Callback() {
            @Override public void onComplete(List<MvCollection> list) { if (!list.isEmpty()) found.countDown(); }
            @Override public void onProgressUpdate(float progress) { }
            @Override public void onError() { }
            @Override public void onPause() { }
            @Override public void onResume() { }
            @Override public void onStart() { }
            @Override public void onStop() { }
        });
        for (int i = 0; i < 600 && !found.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, found.getCount());

        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        StoriesFragmentForPrints stories = (StoriesFragmentForPrints) activity.getSupportFragmentManager().findFragmentById(R.id.stories_fragment_prints);
        StoriesAdapterForPrints adapter = (StoriesAdapterForPrints) stories.getRecyclerViewRecentEvents().getAdapter();
        for (int i = 0; i < 500 && adapter.getRecentCollectionList().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, adapter.getRecentCollectionList().size());
        assertTrue(adapter.get(0).getCoverPhoto().startsWith(camera.getPath()));

        // The first row is the list's title; the story's row below it shows its cover photo.
        RecyclerView rows = stories.getRecyclerViewRecentEvents();
        ImageView cover = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivRecentEvent);
        for (int i = 0; i < 500 && !(cover.isShown() && cover.getDrawable() != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cover.getWidth() > rows.getWidth() / 2 && cover.getHeight() > rows.getWidth() / 3);
        View header = rows.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(header.findViewById(R.id.frmTitle).getHeight() > 0 && !header.findViewById(R.id.ivRecentEvent).isShown());
        View screen = activity.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/stories-tab.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
