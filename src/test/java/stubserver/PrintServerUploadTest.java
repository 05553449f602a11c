/*
 * Drives the app's GPS Retrofit client against the print-server replacement. setUp starts the stub
 * servers and clears the GPSManager singleton so the client is built again. The helpers write
 * small photo files into a temporary folder and work out their MD5 headers. The single test runs
 * create, register, PUT and completion in that order, because each step needs the book id or the
 * signed URLs that the step before it returns.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.GetFilesRequest;
import ai.dalridex.ixritra.gps.GetFilesResponse;
import ai.ixritra.aibooks.checkout.gps.AssetsCompletedRequest;
import ai.ixritra.aibooks.checkout.gps.CreateBookRequest;
import ai.ixritra.aibooks.checkout.gps.GPSInterface;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.RegisterUploadRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * An upload through the print-server replacement, as the checkout does it: create the book,
 * register its files, PUT each to its signed URL with the Content-MD5 header, mark the assets
 * complete. A body that does not match its MD5 is refused, and the assets stay incomplete.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintServerUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GPSManager gps;
    private GPSInterface print;

    @Before
    public void setUp() throws IOException {
        StubServers.start(0);
        // GPSManager keeps its instance in a static field; clearing it makes getInstance build a
        // client for the server just started instead of reusing one made earlier in the run.
        ReflectionHelpers.setStaticField(GPSManager.class, "instance", null);
        gps = GPSManager.getInstance();
        print = gps.getGpsInterface();
    }

    private File photo(String name, String content) throws IOException {
        // TemporaryFolder deletes these files once each test ends.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /** Base64 of the file's MD5 digest, the form of the Content-MD5 header. */
    private static String md5(File f) throws Exception {
        // The MD5 digest is 16 bytes, so the header is always 24 Base64 characters ending in ==.
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
    }

    private static FileInfo info(File f) throws Exception {
        FileInfo i = new FileInfo();
        i.setName(f.getName());
        i.setMd5(md5(f));
        return i;
    }

    /**
     * The md5 is sent as given and does not come from the file, so a test can pair a body with
     * another file's digest.
     */
    private static int put(String url, File f, String md5) throws IOException {
        Request request = new Request.Builder().url(url).addHeader("Content-MD5", md5)
                .put(RequestBody.create(MediaType.parse("image/jpeg"), f)).build();
        // A new OkHttpClient for each call; try-with-resources closes the response body.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.code();
        }
    }

    @Test
    public void bookUploadIsCheckedAndCompleted() throws Exception {
        CreateBookRequest create = new CreateBookRequest();
        create.setBookName("Summer");
        create.setEndUserId("ann@example.com");
        create.setPages(20);
        // The returned book id scopes every later call in this test.
        String bookId = print.createBook(gps.getGpsAuth(), create).execute().body().getId();

        File a = photo("p1.jpg", "first photo bytes");
        File b = photo("p2.jpg", "second photo bytes");
        RegisterUploadRequest register = new RegisterUploadRequest();
        register.setRegion(gps.getRegion());
        register.setFiles(Arrays.asList(info(a), info(b)));
        // The body is read as raw JSON: an object keyed by file name whose entries carry
        // signedUrl.
        JSONObject signed = new JSONObject(print.registerUploads(gps.getGpsAuth(), bookId, register).execute().body().string());

        // a body that is not the one its Content-MD5 names is refused
        assertEquals(400, put(signed.getJSONObject("p1.jpg").getString("signedUrl"), b, md5(a)));
        // The same URL then accepts the matching body, so the refused attempt did not use it up.
        assertEquals(200, put(signed.getJSONObject("p1.jpg").getString("signedUrl"), a, md5(a)));

        AssetsCompletedRequest done = new AssetsCompletedRequest();
        done.setRegion(gps.getRegion());
        done.setBookId(bookId);
        // Only p1.jpg has arrived, so completion is refused with 500.
        assertEquals(500, print.assetsCompleted(gps.getGpsAuth(), done).execute().code());
        GetFilesRequest list = new GetFilesRequest();
        list.setFiles(Arrays.asList("p1.jpg", "p2.jpg"));
        GetFilesResponse files = print.getFileList(gps.getGpsAuth(), bookId, list).execute().body();
        // The file list splits the requested names into found and missing, here one each.
        assertEquals(Collections.singletonList("p1.jpg"), files.getFound());
        assertEquals(Collections.singletonList("p2.jpg"), files.getMissing());

        assertEquals(200, put(signed.getJSONObject("p2.jpg").getString("signedUrl"), b, md5(b)));
        // With both files stored, the same completion request now succeeds.
        assertTrue(print.assetsCompleted(gps.getGpsAuth(), done).execute().isSuccessful());
    }
}
