/*
 * Builds two outings of 35 camera photos a week apart and serves them through a folder-backed
 * media provider. It runs the collection engine as the home screen does and waits for a non-empty
 * result. It then opens the prints picker and checks that its Stories list holds two collections:
 * a title row, then a story row whose cover photo comes from the camera folder and fills much of
 * the width. After starting the stub servers and selecting the first catalogue product, it opens
 * the photo-book picker. There it waits until each story row shows a title and a book cover
 * carrying enough of the photos' blue. Screenshots of both lists are written under target.
 */
package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.StoriesAdapterForPhotoBooks;
import ai.ixritra.aibooks.screen.StoriesAdapterForPrints;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v3.collection.CollectionEngine;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.puppibook.app.R;

import org.junit.After;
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
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubmedia.FolderMediaStore;
import stubserver.StubServers;

/**
 * The Stories tab: the photos of each outing, scanned by the collection engine as the home screen
 * starts it, show as one story in the picker, under the list's title and with its cover photo; in
 * the photo-book picker each story shows its title and its book cover.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoriesTabTest {

    /** The colour of the outings' photos. */
    private static final int PHOTO_BLUE = 0xFF2A6FC0;

    /**
     * Stops the stub servers that the test starts before opening the photo-book picker, even when
     * an assertion fails earlier.
     */
    @After
    public void stopServers() {
        StubServers.stop();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void theStoriesTabListsTheCollectionsOfOutings() throws Exception {
        // The photos go under the app cache's DCIM/Camera folder, so the cover-photo path can be
        // checked against that folder later.
        Context context = RuntimeEnvironment.getApplication();
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO_BLUE);
        // Two outings a week apart, of 35 photos each.
        for (int i = 0; i < 70; i++) {
            File file = new File(camera, "outing_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // i / 35 picks the outing and adds a week per outing, and i % 35 spaces photos 15
            // minutes apart. For example, i = 36 gives base + 604,800,000 + 900,000 ms, the second
            // photo of the second outing.
            file.setLastModified(1_600_000_000_000L + i / 35 * 7 * 86_400_000L + i % 35 * 15 * 60_000L);
        }
        // The photos are registered under the "media" authority, so media queries read from this
        // folder.
        FolderMediaStore.setFolder(camera);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");
        // The Facebook tab needs its SDK started, which the manifest's provider does on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        // Models without label analysis post nothing to the analysis service's own process.
        ShadowBuild.setModel("SM-G900F");

        // As the home screen does; its callback hears of the stored collections.
        CollectionEngine.setEnableAutoTitle(true);
        // Counted down only on the first non-empty onComplete; an empty result leaves the test
        // waiting.
        CountDownLatch found = new CountDownLatch(1);
        // The true argument and the callback follow the home screen's call.
        IxriTraUiEngine.getInstance().prepareCollections(context, true, new MvCollectionEngine.Callback() {
            @Override public void onComplete(List<MvCollection> list) { if (!list.isEmpty()) found.countDown(); }
            @Override public void onProgressUpdate(float progress) { }
            @Override public void onError() { }
            @Override public void onPause() { }
            @Override public void onResume() { }
            @Override public void onStart() { }
            @Override public void onStop() { }
        });
        // Waits up to 600 × 50 ms, idling the main looper between waits so that callbacks posted
        // to it can run.
        for (int i = 0; i < 600 && !found.await(50, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, found.getCount());

        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        // The prints picker's Stories fragment is looked up by its container id; its adapter fills
        // asynchronously.
        StoriesFragmentForPrints stories = (StoriesFragmentForPrints) activity.getSupportFragmentManager().findFragmentById(R.id.stories_fragment_prints);
        StoriesAdapterForPrints adapter = (StoriesAdapterForPrints) stories.getRecyclerViewRecentEvents().getAdapter();
        // Polls up to 500 times at 20 ms, idling each time, until both outings are listed.
        for (int i = 0; i < 500 && adapter.getRecentCollectionList().size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, adapter.getRecentCollectionList().size());
        // The cover photo's path must lie in the camera folder, so it is one of the generated
        // photos.
        assertTrue(adapter.get(0).getCoverPhoto().startsWith(camera.getPath()));

        // The first row is the list's title; the story's row below it shows its cover photo.
        RecyclerView rows = stories.getRecyclerViewRecentEvents();
        // Position 0 is the title row, so the first story is at adapter position 1.
        ImageView cover = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivRecentEvent);
        for (int i = 0; i < 500 && !(cover.isShown() && cover.getDrawable() != null); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The cover must be wider than half the list and taller than a third of the list's width,
        // which rules out a thumbnail-sized image.
        assertTrue(cover.getWidth() > rows.getWidth() / 2 && cover.getHeight() > rows.getWidth() / 3);
        View header = rows.findViewHolderForAdapterPosition(0).itemView;
        // The title row shows its title frame and hides the story image that rows share.
        assertTrue(header.findViewById(R.id.frmTitle).getHeight() > 0 && !header.findViewById(R.id.ivRecentEvent).isShown());
        png(activity, "target/stories-tab.png");

        // Photo Books, a book, Next: the picker for a photo book opens on its own Stories tab.
        StubServers.start(0);
        // The first product of the stub catalogue is set as the selected product before the
        // photo-book picker opens.
        JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject();
        ((StoryApplication) context).setSelectedProduct(new Gson().fromJson(catalogue.getAsJsonArray("products").get(0), Product.class));
        Intent books = new Intent(context, PhotoPickerActivity.class);
        // The photo-books request code makes the picker use its photo-book Stories fragment
        // instead of the prints one.
        books.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_CODE_PHOTO_BOOKS);
        PhotoPickerActivity bookPicker = Robolectric.buildActivity(PhotoPickerActivity.class, books).setup().get();
        StoriesFragmentForPhotoBooks bookStories = (StoriesFragmentForPhotoBooks) bookPicker.getSupportFragmentManager().findFragmentById(R.id.stories_fragment_photo_books);
        RecyclerView bookRows = bookStories.getRecyclerViewRecentEvents();
        StoriesAdapterForPhotoBooks bookAdapter = (StoriesAdapterForPhotoBooks) bookRows.getAdapter();
        // The title row alone, then each story's title and its book cover with the story's photo on it, once the photos load.
        for (int i = 0; i < 600 && (bookAdapter.getRecentCollectionList().size() < 2 || bookRows.findViewHolderForAdapterPosition(2) == null
                || photoPixels(bookRows, 1) == 0 || photoPixels(bookRows, 2) == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The photo-book list holds the same two outings.
        assertEquals(2, bookAdapter.getRecentCollectionList().size());
        View bookHeader = bookRows.findViewHolderForAdapterPosition(0).itemView;
        // The title row shows its frame but not the story title, and it is shorter than a story
        // row.
        assertTrue(bookHeader.findViewById(R.id.frmTitle).isShown() && !bookHeader.findViewById(R.id.tvIxriTraTitle).isShown()
                && bookHeader.getHeight() < bookRows.findViewHolderForAdapterPosition(1).itemView.getHeight());
        // Rows 1 and 2 are the two stories below the title row.
        for (int row = 1; row <= 2; row++) {
            View story = bookRows.findViewHolderForAdapterPosition(row).itemView;
            TextView title = story.findViewById(R.id.tvIxriTraTitle);
            View bookCover = story.findViewById(R.id.coverView);
            assertTrue(title.isShown() && title.getText().length() > 0 && title.getWidth() > 100);
            assertTrue(bookCover.isShown() && bookCover.getWidth() > 80 && bookCover.getHeight() > 80);
            // More than a tenth of the cover's area must be photo blue; for example, a 100x120
            // cover needs over 1,200 matching pixels.
            assertTrue("photo pixels on the cover: " + photoPixels(bookRows, row), photoPixels(bookRows, row) > bookCover.getWidth() * bookCover.getHeight() / 10);
        }
        png(bookPicker, "target/stories-tab-photo-books.png");
    }

    /** How many pixels of the book cover drawn in this row show the outings' photo colour. */
    private static int photoPixels(RecyclerView rows, int row) {
        // The row's view holder must exist, which the caller checks for row 2 before calling.
        View cover = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.coverView);
        // A cover that has not been measured counts as zero, so the wait keeps going instead of
        // creating a bitmap with zero size, which would throw.
        if (cover.getWidth() == 0 || cover.getHeight() == 0) return 0;
        Bitmap drawn = Bitmap.createBitmap(cover.getWidth(), cover.getHeight(), Bitmap.Config.ARGB_8888);
        cover.draw(new Canvas(drawn));
        int photo = 0;
        // Each channel must lie within 24 of the blue, which allows for JPEG and scaling shifts.
        // For example, the blue is 42, 111, 192 and a pixel of 50, 105, 200 counts.
        for (int y = 0; y < drawn.getHeight(); y++) for (int x = 0; x < drawn.getWidth(); x++) {
            int colour = drawn.getPixel(x, y);
            if (Math.abs(Color.red(colour) - Color.red(PHOTO_BLUE)) < 24 && Math.abs(Color.green(colour) - Color.green(PHOTO_BLUE)) < 24
                    && Math.abs(Color.blue(colour) - Color.blue(PHOTO_BLUE)) < 24) photo++;
        }
        return photo;
    }

    /**
     * Takes a full file path rather than a name.
     */
    private static void png(PhotoPickerActivity activity, String path) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream(path)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
