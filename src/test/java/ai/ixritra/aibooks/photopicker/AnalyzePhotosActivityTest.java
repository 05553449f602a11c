/*
 * Writes four small JPEGs into a camera folder under the cache directory, each with its own
 * modified time, and has a folder-backed media provider serve them. It then starts
 * AnalyzePhotosActivity with those paths and starts the engine's manual collection off the test
 * thread. It polls until some activity is started. The test expects that activity to be the prints
 * editor, with request code 1003 and a non-empty list of photos drawn from the ones picked.
 */
package ai.ixritra.aibooks.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import ai.ixritra.aibooks.edit.EditPhotosActivityV2;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubmedia.FolderMediaStore;

/**
 * "Analyse photos for a book" as the picker starts it: the engine makes a book of the picked
 * photos, and at the end the screen hands the photos it chose on to the prints editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyzePhotosActivityTest {

    @Test
    public void analysisHandsThePhotosOnToTheEditor() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File camera = new File(context.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        // One 64x48 bitmap is compressed into all four files.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            File file = new File(camera, "pick_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // Times are a minute apart from a fixed base in epoch milliseconds. For example, i = 3
            // gives the base plus 180000 ms.
            file.setLastModified(1_600_000_000_000L + i * 60_000L);
            photos.add(file.getAbsolutePath());
        }
        // Sets the folder and the device model before the provider is registered and before the
        // activity starts.
        FolderMediaStore.setFolder(camera);
        ShadowBuild.setModel("SM-G900F");
        // Registered under the authority "media", so media queries made during the test reach this
        // folder-backed provider.
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");

        Intent intent = new Intent(context, AnalyzePhotosActivity.class);
        intent.putStringArrayListExtra(AnalyzePhotosActivity.KEY_ALL_PHOTOS, photos);
        // setup() drives the activity through create, start and resume before the analysis begins.
        AnalyzePhotosActivity activity = Robolectric.buildActivity(AnalyzePhotosActivity.class, intent).setup().get();
        // as the picker's OK does
        IxriTraUiEngine.getInstance().setCollection(context, null);
        String[] fileList = photos.toArray(new String[0]);
        // Posted through ThreadFactory under the name START_MANUAL_AS rather than called on the
        // test thread.
        ThreadFactory.post("START_MANUAL_AS", () -> IxriTraUiEngine.getInstance()
                .onManualCollectionForPrints(context, fileList, CollectionMediaDescriptorDatabase.Type.FAST_MANUAL));

        Intent next = null;
        // Makes up to 1200 tries with a 50 ms sleep each, so about a minute. Each try idles the
        // main looper so posted UI work runs, then takes the next started activity. If nothing
        // starts in that time, next stays null and assertNotNull fails.
        for (int i = 0; i < 1200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(context).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(EditPhotosActivityV2.class.getName(), next.getComponent().getClassName());
        assertEquals(1003, next.getIntExtra(AnalyzePhotosActivity.KEY_REQUEST_CODE, 0));
        ArrayList<String> chosen = next.getStringArrayListExtra(AnalyzePhotosActivity.KEY_PHOTOS);
        assertFalse(chosen.isEmpty());
        // The editor may get fewer photos than were picked, but every one it gets must be one of
        // the picked paths.
        assertTrue(photos.containsAll(chosen));
    }
}
