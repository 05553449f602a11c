package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** What the picker's cloud-tab tests share: their local API stand-ins' reply, waiting for the lists, and the hand-back of a pick. */
final class PickerTabs {
    private PickerTabs() {
    }

    static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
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
