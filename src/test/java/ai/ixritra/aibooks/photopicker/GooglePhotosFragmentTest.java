package ai.ixritra.aibooks.photopicker;

import static ai.ixritra.aibooks.photopicker.PickerTabs.applyHandsBackTheDownload;
import static ai.ixritra.aibooks.photopicker.PickerTabs.laidOut;
import static ai.ixritra.aibooks.photopicker.PickerTabs.reply;
import static ai.ixritra.aibooks.photopicker.PickerTabs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The Google Photos tab against a local stand-in of the Photos web API: the user picks a Google
 * account of the phone, its token lists the albums, an album's photos show, and the picked photo
 * is downloaded when the selection is applied.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GooglePhotosFragmentTest {
    private HttpServer server;
    private String authSeen;
    private String searchSeen;

    @Before
    public void setUp() throws Exception {
        // The Facebook tab needs its SDK started, which the manifest's provider does on a device.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/v1/albums", exchange -> {
            authSeen = exchange.getRequestHeaders().getFirst("Authorization");
            reply(exchange, ("{\"albums\":[{\"id\":\"a1\",\"title\":\"Holiday\",\"mediaItemsCount\":\"2\","
                    + "\"coverPhotoBaseUrl\":\"" + base + "/p1\"}]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/v1/mediaItems:search", exchange -> {
            searchSeen = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply(exchange, ("{\"mediaItems\":[{\"id\":\"p1\",\"baseUrl\":\"" + base + "/p1\",\"mediaMetadata\":"
                    + "{\"creationTime\":\"2024-05-01T10:00:00Z\",\"width\":\"400\",\"height\":\"200\",\"photo\":{}}},"
                    + "{\"id\":\"v1\",\"baseUrl\":\"" + base + "/v1\",\"mediaMetadata\":"
                    + "{\"creationTime\":\"2024-05-01T11:00:00Z\",\"width\":\"400\",\"height\":\"200\",\"video\":{}}}]}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/p1", exchange -> reply(exchange, jpeg.toByteArray()));
        server.start();
        System.setProperty("google.photos.url", base);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("google.photos.url");
    }

    @Test
    public void accountListsAlbumAndDownloadsThePickedPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account("user@gmail.com", "com.google");
        shadowOf(AccountManager.get(context)).addAccount(account);
        AccountManager.get(context).setAuthToken(account,
                "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly", "g1");

        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, 1);
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, 1);
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        PhotoPickerActivity activity = controller.get();

        activity.findViewById(R.id.tab_google_photos).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmGoogleLogin).getVisibility());
        activity.findViewById(R.id.btn_google_login).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));

        RecyclerView folders = activity.findViewById(R.id.rvGoogleFolders);
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && laidOut(folders, 1));
        assertEquals("Bearer g1", authSeen);
        assertEquals(View.GONE, activity.findViewById(R.id.frmGoogleLogin).getVisibility());
        folders.getChildAt(0).findViewById(R.id.tvFolderName).performClick();

        // One day title and the photo; the video is left out.
        RecyclerView photos = activity.findViewById(R.id.rvGooglePhotos);
        waitFor(() -> photos.getAdapter().getItemCount() == 2 && laidOut(photos, 2));
        assertTrue(searchSeen.contains("\"albumId\":\"a1\""));
        // Its thumbnail from the web shows.
        waitFor(() -> ((ImageView) photos.getChildAt(1).findViewById(R.id.ivPhoto)).getDrawable() != null);
        photos.getChildAt(1).findViewById(R.id.ivPhoto).performClick();
        assertTrue(activity.getButtonApply().isEnabled());

        applyHandsBackTheDownload(activity, photos, 1);
    }
}
