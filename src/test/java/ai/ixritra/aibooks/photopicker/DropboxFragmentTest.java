package ai.ixritra.aibooks.photopicker;

import static ai.ixritra.aibooks.photopicker.PickerTabs.applyHandsBackTheDownload;
import static ai.ixritra.aibooks.photopicker.PickerTabs.laidOut;
import static ai.ixritra.aibooks.photopicker.PickerTabs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;
import com.facebook.internal.FacebookInitProvider;
import com.puppibook.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

/**
 * The Dropbox tab signed in with a stored credential, against a local stand-in of the Dropbox
 * API: the folder with images is listed, its photos show, and the picked one is downloaded when
 * the selection is applied. Signed out, its login opens Dropbox's sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxFragmentTest {
    private static final String FILE = "{\"name\":\"a.jpg\",\"id\":\"id:a\",\"client_modified\":\"2024-05-01T10:00:00Z\","
            + "\"server_modified\":\"2024-05-01T10:00:00Z\",\"rev\":\"0123456789abcdef\",\"size\":100,"
            + "\"path_lower\":\"/a.jpg\",\"path_display\":\"/a.jpg\"}";

    @BeforeClass
    public static void openHttpsAsHttp() {
        // The SDK speaks https on its default port only and trusts Dropbox's certificates alone;
        // this machine's stand-in answers plain http on its own port, where https URLs to this
        // machine are sent.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!"127.0.0.1".equals(url.getHost())) throw new IOException("not this machine: " + url);
                return new URL("http", url.getHost(), port, url.getFile()).openConnection();
            }

            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                return openConnection(url);
            }
        });
    }

    private static int port;
    private HttpServer server;
    private String authSeen;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.puppibook.app.FacebookInitProvider");
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String thumb = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/list_folder", exchange -> {
            authSeen = exchange.getRequestHeaders().getFirst("Authorization");
            reply(exchange, ("{\"entries\":[{\".tag\":\"file\"," + FILE.substring(1) + ","
                    + "{\".tag\":\"file\",\"name\":\"notes.txt\",\"id\":\"id:n\",\"client_modified\":\"2024-05-01T10:00:00Z\","
                    + "\"server_modified\":\"2024-05-01T10:00:00Z\",\"rev\":\"0123456789abcdee\",\"size\":5,"
                    + "\"path_lower\":\"/notes.txt\",\"path_display\":\"/notes.txt\"}],\"cursor\":\"c1\",\"has_more\":false}")
                    .getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/2/files/get_thumbnail_batch", exchange -> reply(exchange,
                ("{\"entries\":[{\".tag\":\"success\",\"metadata\":" + FILE + ",\"thumbnail\":\"" + thumb + "\"}]}")
                        .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/2/files/download", exchange -> {
            exchange.getResponseHeaders().add("Dropbox-API-Result", FILE);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            reply(exchange, jpeg.toByteArray());
        });
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("dropbox.host", "127.0.0.1");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("dropbox.host");
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void storedCredentialListsTheFolderAndDownloadsThePick() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Signed in as the app keeps it after Dropbox's sign-in.
        context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE).edit().putString(DropboxFragment.CREDENTIAL,
                new DbxCredential("d1", Long.MAX_VALUE / 2, "r1", "key").toString()).commit();
        Intent intent = new Intent(context, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        intent.putExtra(PhotoPickerActivity.KEY_MIN_SELECTION, 1);
        intent.putExtra(PhotoPickerActivity.KEY_MAX_SELECTION, 1);
        ActivityController<PhotoPickerActivity> controller = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup();
        PhotoPickerActivity activity = controller.get();
        activity.findViewById(R.id.tab_dropbox).performClick();

        RecyclerView folders = activity.findViewById(R.id.rvDropBoxFolders);
        waitFor(() -> folders.getAdapter().getItemCount() == 1 && laidOut(folders, 1));
        assertEquals("Bearer d1", authSeen);
        assertEquals(View.GONE, activity.findViewById(R.id.frmDropBoxLogin).getVisibility());
        folders.getChildAt(0).findViewById(R.id.tvFolderName).performClick();

        // The image only; the text file is left out.
        RecyclerView photos = activity.findViewById(R.id.rvDropBoxPhotos);
        waitFor(() -> photos.getAdapter().getItemCount() == 1 && laidOut(photos, 1));
        // Its thumbnail from the batch shows.
        waitFor(() -> ((ImageView) photos.getChildAt(0).findViewById(R.id.ivPhoto)).getDrawable() != null);
        photos.getChildAt(0).findViewById(R.id.ivPhoto).performClick();
        assertTrue(activity.getButtonApply().isEnabled());

        applyHandsBackTheDownload(activity, photos, 0);
    }

    @Test
    public void signedOutLoginOpensDropboxSignIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
        PhotoPickerActivity activity = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        activity.findViewById(R.id.tab_dropbox).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmDropBoxLogin).getVisibility());

        activity.findViewById(R.id.btn_dropbox_login).performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
