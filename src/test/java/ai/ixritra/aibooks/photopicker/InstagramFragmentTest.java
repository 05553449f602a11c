package ai.ixritra.aibooks.photopicker;

import static ai.ixritra.aibooks.photopicker.PickerTabs.applyHandsBackTheDownload;
import static ai.ixritra.aibooks.photopicker.PickerTabs.laidOut;
import static ai.ixritra.aibooks.photopicker.PickerTabs.reply;
import static ai.ixritra.aibooks.photopicker.PickerTabs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.internal.FacebookInitProvider;
import com.puppibook.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The Instagram tab against a local stand-in of its web API: the sign-in code from the browser
 * is traded for a token, the user's images show in their folder, a pick over the maximum is
 * refused, and the picked image is downloaded when the selection is applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstagramFragmentTest {
    private HttpServer server;
    private String codeSeen;

    @Before
    public void setUp() throws Exception {
        // The Facebook tab needs its SDK started, which the manifest's provider does on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/oauth/access_token", exchange -> {
            codeSeen = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, "{\"access_token\":\"t1\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/me/media", exchange -> reply(exchange, ("{\"data\":[{\"id\":\"m1\",\"media_type\":\"IMAGE\","
                + "\"media_url\":\"" + base + "/m1.jpg\",\"timestamp\":\"2024-05-01T10:00:00+0000\"},"
                + "{\"id\":\"m2\",\"media_type\":\"IMAGE\","
                + "\"media_url\":\"" + base + "/m1.jpg\",\"timestamp\":\"2024-05-01T09:00:00+0000\"},"
                + "{\"id\":\"v1\",\"media_type\":\"VIDEO\",\"media_url\":\"" + base + "/v1.mp4\",\"timestamp\":\"2024-05-01T11:00:00+0000\"}]}")
                .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/m1.jpg", exchange -> reply(exchange, jpeg.toByteArray()));
        server.start();
        System.setProperty("instagram.auth.url", base);
        System.setProperty("instagram.graph.url", base);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("instagram.auth.url");
        System.clearProperty("instagram.graph.url");
    }

    @Test
    public void signInListsAndDownloadsThePickedPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, 1);
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, 1);
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        PhotoPickerActivity activity = controller.get();

        activity.findViewById(R.id.tab_instagram).performClick();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.puppibook.app://instagram-auth?code=c1")));

        RecyclerView folders = activity.findViewById(R.id.rvInstagramFolders);
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && laidOut(folders, 1));
        assertTrue(codeSeen.contains("code=c1"));
        folders.getChildAt(0).findViewById(R.id.tvFolderName).performClick();

        // One day title and the two images; the video is left out.
        RecyclerView photos = activity.findViewById(R.id.rvInstagramPhotos);
        waitFor(() -> photos.getAdapter().getItemCount() == 3 && laidOut(photos, 3));
        photos.getChildAt(1).findViewById(R.id.ivPhoto).performClick();
        assertTrue(activity.getButtonApply().isEnabled());
        // A second pick over the maximum of one is refused with the limit message.
        photos.getChildAt(2).findViewById(R.id.ivPhoto).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        applyHandsBackTheDownload(activity, photos, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.frmInstagramLogin).getVisibility());
    }
}
