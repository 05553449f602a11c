package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** What the picker's cloud-tab tests share: the photo services' replacement over a folder, waiting for the lists, a PNG of the screen, and the hand-back of a pick. */
final class PickerTabs {
    private PickerTabs() {
    }

    /**
     * Starts the photo services' replacement, as the start command does, over a new folder of two
     * photos taken on one day and a text file.
     */
    static void startPhotoServices() throws IOException {
        File folder = Files.createTempDirectory("cloud-photos").toFile();
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        int[] colours = {Color.rgb(200, 80, 40), Color.rgb(40, 120, 200)};
        for (int i = 0; i < colours.length; i++) {
            bitmap.eraseColor(colours[i]);
            File photo = new File(folder, "photo" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photo.setLastModified(1714564800000L + i * 1800000L);
        }
        Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes());
        System.setProperty("stubs.media.dir", folder.getPath());
        stubserver.StubServers.start(0);
        stubserver.CloudRouting.install();
    }

    static void png(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list shows this many rows and has bound them since its last change. */
    static boolean laidOut(RecyclerView list, int rows) {
        return list.getChildCount() == rows && list.getChildAdapterPosition(list.getChildAt(rows - 1)) == rows - 1;
    }

    /** Apply finishes the picker and hands back the picked cloud photo, downloaded to a file. */
    static void applyHandsBackTheDownload(PhotoPickerActivity activity, RecyclerView photos, int position) throws InterruptedException {
        activity.getButtonApply().performClick();
        waitFor(activity::isFinishing);
        String path = ((GalleryPhoto) ((GalleryGroupAdapter) photos.getAdapter()).getGalleryItems().get(position)).getMediaPath();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList(path), shadowOf(activity).getResultIntent().getStringArrayListExtra(PhotoPickerActivity.KEY_PHOTOS));
        assertTrue(new File(path).length() > 0);
    }
}
