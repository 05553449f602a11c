/*
 * Robolectric tests that run the app's screens, services and background jobs end to end, against
 * Room databases, the stub store and print servers, and a folder-backed media provider. Most tests
 * put state in place directly (orders through Room, books through
 * CollectionMediaDescriptorDatabase, the product through StoryApplication), start a screen or
 * service, and then poll. Polling sleeps on the test thread and idles the main looper until a
 * condition holds or a round limit is reached, and the assertion after the loop reports a failure.
 * Books and singletons can outlive a test, so tests that need an empty state clear it first, and
 * tests that sign in sign out in finally.
 */
package ai.dalridex.ixritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.database.OrderDatabase;
import ai.dalridex.ixritra.database.OrderDatabaseHelper;
import ai.dalridex.ixritra.database.OrderEntity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.Banner;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.screen.BookListActivity;
import ai.dalridex.ixritra.screen.CollectionListActivity;
import ai.dalridex.ixritra.screen.EditCoverActivity;
import ai.dalridex.ixritra.screen.LaunchActivity;
import ai.dalridex.ixritra.screen.LoginActivity;
import ai.dalridex.ixritra.screen.RecentCollectionAdapter;
import ai.dalridex.ixritra.screen.UploadActivity;
import ai.dalridex.ixritra.screen.WebActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.FirebaseMessagingServiceReceiver;
import ai.dalridex.ixritra.utils.debug.EditAlbumActivity;
import ai.dalridex.ixritra.utils.debug.FacesAdapter;
import ai.dalridex.ixritra.utils.debug.ImageViewerActivity;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;
import ai.dalridex.ixritra.utils.service.CompleteIxriTraJobService;
import ai.dalridex.ixritra.utils.service.PowerConnectionJobService;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.gps.CreateBookRequest;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.photopicker.ShortlistedPhotosActivity;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.startup.InitializationProvider;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ee.jobservice.IxriTraAutoJobService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubmedia.FolderMediaStore;
import stubserver.StubServers;

/**
 * The jobs of the older home and its services, through the app as it joins itself.
 */
@RunWith(RobolectricTestRunner.class)
public class DalridexJobsTest {
    /**
     * The application Robolectric built for the current test, used by every helper and test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What the app asks for on SDK 35.
        shadowOf(app).grantPermissions(Constants.PERMISSIONS_ANDROID_TIRAMISU);
    }

    /**
     * Writes one order into the order-db Room database, storing its state as the enum ordinal. The
     * book id is derived as book-<orderId>, so order 2 belongs to book-2. The database is closed
     * after the insert, and screens open the same file themselves.
     */
    private void saveOrder(String orderId, ShoppingCartItem.State state) {
        OrderEntity order = new OrderEntity();
        order.setOrderId(orderId);
        order.setIxriTraId("book-" + orderId);
        order.setStatus(state.ordinal());
        // Robolectric runs tests on the main thread, where Room refuses queries unless
        // allowMainThreadQueries is set.
        OrderDatabase db = Room.databaseBuilder(app, OrderDatabase.class, "order-db").allowMainThreadQueries().build();
        db.ordersDao().insertAll(order);
        db.close();
    }

    /** Selects the photo book product of the stub store's catalogue, as the product screens do. */
    private void selectCatalogueBook() {
        // The first product of the stub catalogue resource is parsed with Gson and set as the
        // selected product, which screens can then read from StoryApplication.
        JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject();
        ((StoryApplication) app).setSelectedProduct(new Gson().fromJson(catalogue.getAsJsonArray("products").get(0), Product.class));
    }

    /** Saves a 20-page book with the given cover and makes it the book being edited. */
    private void openBook(String bookId, String coverTemplate) {
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId(bookId);
        book.setIxriTraParameters(new CollectionMediaDescriptorDatabase.IxriTraParameters());
        book.setNumberOfPages(20L);
        book.setCoverTemplate(coverTemplate);
        CollectionMediaDescriptorDatabase.PhotoBooks.insert(app, book);
        // The book is read back after the insert, so the engine holds it as the database returns
        // it.
        IxriTraUiEngine.getInstance().setIxriTra(CollectionMediaDescriptorDatabase.PhotoBooks.query(app, bookId));
    }

    /**
     * An order in UPLOADING_COMPLETED shows no notice. After an UPLOADING_ERROR order is added, a
     * fresh home shows the notice, and its retry starts UploadActivity with the failed order, not
     * with the completed one still stored.
     */
    @Test
    public void homeOffersTheRetryOfAFailedUploadOnly() {
        saveOrder("1", ShoppingCartItem.State.UPLOADING_COMPLETED);
        // setup runs create, start, resume and visible, so the visibility checked is the one set
        // while the screen comes up.
        LaunchActivity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.frmNoticeDialog).getVisibility());

        saveOrder("2", ShoppingCartItem.State.UPLOADING_ERROR);
        home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.frmNoticeDialog).getVisibility());
        home.findViewById(R.id.tvNoticeDialogRetry).performClick();
        Intent upload = shadowOf(home).getNextStartedActivity();
        assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
        // The order reaches UploadActivity as a Serializable extra named order.
        assertEquals("2", ((OrderEntity) upload.getSerializableExtra("order")).getOrderId());
    }

    /**
     * A fresh home shows the tips pager with five tips. Once closed, the tips stay hidden in a new
     * home instance, so the closed state is kept beyond the activity.
     */
    @Test
    public void homeShowsTheFirstLaunchTipsUntilTheyAreClosed() {
        LaunchActivity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Idling for one second runs layout and delayed posts, so the pager has a height to check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager tips = home.findViewById(R.id.tipsPager);
        assertTrue(tips.isShown() && tips.getHeight() > 0);
        assertEquals(5, tips.getAdapter().getCount());
        assertTrue(tips.findViewById(R.id.tvTipsTitle).isShown());

        home.findViewById(R.id.tvCloseTips).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.frmTipsPager).getVisibility());
        home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.frmTipsPager).getVisibility());
    }

    /**
     * With the stub store running, starting the home loads the store banners in the background.
     * The loop waits up to 100 × 100 ms = 10 s for them, and then the first banner's title and its
     * downloaded image file are checked.
     */
    @Test
    public void homeKeepsTheStoreBannersWithTheirImages() throws Exception {
        StubServers.start(0);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        for (int i = 0; i < 100 && OpenCartManager.getBanners(app).isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Banner> banners = OpenCartManager.getBanners(app);
        assertEquals("Welcome", banners.get(0).getTitle());
        assertTrue(new File(banners.get(0).getFilePath()).exists());
    }

    @Test
    public void editorShowsTheSpreadsOfTheCurrentBookAndClosesOnBack() throws Exception {
        selectCatalogueBook();
        // The product and the current book are in place before the editor starts.
        openBook("edit-book", "Travel 01");

        BookEditActivity editor = Robolectric.buildActivity(BookEditActivity.class,
                new Intent(app, BookEditActivity.class).putExtra("hide_book_category", true)).setup().get();
        RecyclerView spreads = editor.findViewById(R.id.rvPreviewPages);
        // A 20-page book must give 12 entries in the preview pages list.
        assertEquals(12, spreads.getAdapter().getItemCount());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    /**
     * With no saved books, the ongoing tab shows its empty notice with a height. Switching to the
     * ordered tab hides that notice and shows the ordered one instead.
     */
    @Test
    public void savedBooksWithoutBooksShowTheEmptyNotice() throws Exception {
        // The engine's database outlives each test: remove the books that the other tests saved.
        for (CollectionMediaDescriptorDatabase.IxriTra saved : CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(app)) {
            CollectionMediaDescriptorDatabase.PhotoBooks.delete(app, saved.getIxriTraId(), false);
        }
        BookListActivity books = Robolectric.buildActivity(BookListActivity.class).setup().get();
        View empty = books.findViewById(R.id.frmEmptyOnGoing);
        // The list loads off the main thread, so the loop waits up to 50 × 100 ms = 5 s for the
        // notice.
        for (int i = 0; i < 50 && empty.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        // One more second of idling lets layout give the notice a height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(empty.getHeight() > 0);

        books.findViewById(R.id.rbOrdered).performClick();
        assertEquals(View.GONE, empty.getVisibility());
        assertTrue(books.findViewById(R.id.frmEmptyOrdered).isShown());
    }

    /**
     * A book whose order failed to upload is sent again. The book is first created on the stub
     * print server and its id stored as the order's album id; UploadActivity running on the order
     * must then bring the stored status to UPLOADING_COMPLETED within about 10 s.
     */
    @Test
    public void failedOrderIsUploadedAgainToThePrintServer() throws Exception {
        StubServers.start(0);
        CreateBookRequest create = new CreateBookRequest();
        create.setBookName("Summer");
        // The book is created through GPSManager's own interface and auth, so the album id is one
        // the print server knows.
        String gpsBookId = GPSManager.getInstance().getGpsInterface()
                .createBook(GPSManager.getInstance().getGpsAuth(), create).execute().body().getId();
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId("upload-book");
        book.setIxriTraParameters(new CollectionMediaDescriptorDatabase.IxriTraParameters());
        book.setNumberOfPages(20L);
        book.setTitle("Summer");
        book.setCoverTemplate("Travel 01");
        book.setBookAllPageBackground(CollectionMediaDescriptorDatabase.ColorOption.THEME);
        CollectionMediaDescriptorDatabase.PhotoBooks.insert(app, book);
        OrderEntity order = new OrderEntity();
        order.setOrderId("7");
        order.setIxriTraId("upload-book");
        order.setAlbumId(gpsBookId);
        order.setStatus(ShoppingCartItem.State.UPLOADING_ERROR.ordinal());
        OrderDatabase db = Room.databaseBuilder(app, OrderDatabase.class, "order-db").allowMainThreadQueries().build();
        db.ordersDao().insertAll(order);
        // The order is read back, so the extra passed to the screen is the order as stored.
        order = db.ordersDao().getOrderByOrderId("7");
        db.close();

        Robolectric.buildActivity(UploadActivity.class, new Intent(app, UploadActivity.class).putExtra("order", order)).setup();
        int completed = ShoppingCartItem.State.UPLOADING_COMPLETED.ordinal();
        // The status is read from the database each round, because the upload changes the stored
        // order, not this object.
        for (int i = 0; i < 100 && OrderDatabaseHelper.getOrderByOrderId("7", app).getStatus() != completed; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(completed, OrderDatabaseHelper.getOrderByOrderId("7", app).getStatus());
    }

    /**
     * The same flow with a cover photo file set on the book and the order already in
     * UPLOADING_FILES; the upload must still reach UPLOADING_COMPLETED.
     */
    @Test
    public void orderWithACoverPhotoFinishesItsUpload() throws Exception {
        StubServers.start(0);
        CreateBookRequest create = new CreateBookRequest();
        create.setBookName("Winter");
        String gpsBookId = GPSManager.getInstance().getGpsInterface()
                .createBook(GPSManager.getInstance().getGpsAuth(), create).execute().body().getId();
        File cover = new File(app.getFilesDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // A 64 × 48 JPEG in app storage serves as the cover photo.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId("cover-book");
        book.setIxriTraParameters(new CollectionMediaDescriptorDatabase.IxriTraParameters());
        book.setNumberOfPages(20L);
        book.setTitle("Winter");
        book.setCoverTemplate("Travel 01");
        book.setBookAllPageBackground(CollectionMediaDescriptorDatabase.ColorOption.THEME);
        book.setBookCoverPhoto(cover.getAbsolutePath());
        CollectionMediaDescriptorDatabase.PhotoBooks.insert(app, book);
        OrderEntity order = new OrderEntity();
        order.setOrderId("8");
        order.setIxriTraId("cover-book");
        order.setAlbumId(gpsBookId);
        order.setStatus(ShoppingCartItem.State.UPLOADING_FILES.ordinal());
        OrderDatabase db = Room.databaseBuilder(app, OrderDatabase.class, "order-db").allowMainThreadQueries().build();
        db.ordersDao().insertAll(order);
        order = db.ordersDao().getOrderByOrderId("8");
        db.close();

        Robolectric.buildActivity(UploadActivity.class, new Intent(app, UploadActivity.class).putExtra("order", order)).setup();
        int completed = ShoppingCartItem.State.UPLOADING_COMPLETED.ordinal();
        for (int i = 0; i < 100 && OrderDatabaseHelper.getOrderByOrderId("8", app).getStatus() != completed; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(completed, OrderDatabaseHelper.getOrderByOrderId("8", app).getStatus());
    }

    /**
     * WebActivity given requestCode 1006 must load the store's information route under the base
     * URL.
     */
    @Test
    public void webPageOpensOnTheStore() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("title", "Info").putExtra("requestCode", 1006);
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(OpenCartManager.getBaseURL() + "store/index.php?route=information/information"));
    }

    /**
     * The login page opens on the account/login route. A redirect to the account URL finishes the
     * screen with RESULT_OK only once a user is signed in to Firebase Auth, and the user is signed
     * out in finally so later tests start signed out.
     */
    @Test
    public void webLoginClosesOnceTheStoreShowsTheSignedInAccount() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = login.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("route=account/login"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, OpenCartManager.getAccountURL());
        assertFalse(login.isFinishing());

        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "secret");
        try {
            client.shouldOverrideUrlLoading(web, OpenCartManager.getAccountURL());
            assertTrue(login.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        } finally {
            FirebaseAuth.getInstance().signOut();
        }
    }

    /**
     * After a customer is registered on the stub store and signed in, two URLs are checked: the
     * first one the notifications page loads, and the one it loads after the account redirect.
     * Each must carry displayname as a query parameter with no raw space, and decoding it must
     * give the first and last name joined by one space.
     */
    @Test
    public void webAccountPagesSendTheSignedInNameWhole() throws Exception {
        // The stub store's base address is returned here and used to post the registration
        // directly.
        String store = StubServers.start(0);
        HttpURLConnection register = (HttpURLConnection) new URL(store + "api/v2/customer/register").openConnection();
        register.setDoOutput(true);
        register.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = register.getOutputStream()) {
            out.write("{\"email\":\"ann.lee@example.com\",\"password\":\"secret\",\"confirm\":\"secret\",\"firstname\":\"Ann\",\"lastname\":\"Lee\"}".getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request and waits for the reply before the sign-in.
        register.getResponseCode();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann.lee@example.com", "secret");
        try {
            Intent intent = new Intent(app, WebActivity.class).putExtra("title", "Alerts").putExtra("requestCode", LaunchActivity.REQUEST_CODE_NOTIFICATIONS);
            WebView web = Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.web_view);
            String login = shadowOf(web).getLastLoadedUrl();
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, OpenCartManager.getAccountURL());
            for (String url : new String[]{login, shadowOf(web).getLastLoadedUrl()}) {
                assertFalse(url, url.contains(" "));
                assertEquals(url, "Ann Lee", Uri.parse(url).getQueryParameter("displayname"));
            }
        } finally {
            FirebaseAuth.getInstance().signOut();
        }
    }

    /**
     * With a product selected, checkAndDownloadDefaultCover must download the default template.
     * The loop waits up to 10 s for the template to count as downloaded, and then its icon.png
     * must exist in the template folder.
     */
    @Test
    public void defaultCoverTemplateIsDownloadedFromTheStore() throws Exception {
        StubServers.start(0);
        selectCatalogueBook();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TemplateUtil.checkAndDownloadDefaultCover(activity, null);
        for (int i = 0; i < 100 && !TemplateUtil.isDownloadedTemplate(app, "tpl-book-classic"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(TemplateUtil.isDownloadedTemplate(app, "tpl-book-classic"));
        assertTrue(new File(TemplateUtil.getTemplateFolder(app, "tpl-book-classic"), "icon.png").exists());
    }

    /**
     * The cover editor, opened on a book whose cover template is a plain colour, fills its labels
     * pager. After recreate it shows the first label's name and a non-empty template list, so the
     * loaded labels carry over to the new activity instance.
     */
    @Test
    public void coverEditorOpensOnAColourCoverAndKeepsItsTemplatesWhenRecreated() throws Exception {
        StubServers.start(0);
        selectCatalogueBook();
        // The shared label list is emptied first, so the screen loads labels itself and does not
        // reuse those of an earlier test.
        TemplateUtil.getLabelList().clear();
        openBook("colour-cover-book", "01 white");

        try {
            ActivityController<EditCoverActivity> cover = Robolectric.buildActivity(EditCoverActivity.class,
                    new Intent(app, EditCoverActivity.class).putExtra("hide_book_category", true)).setup();
            // The pager gets its adapter only once the labels arrive, so the loop waits up to 10 s
            // for it.
            for (int i = 0; i < 100 && ((ViewPager) cover.get().findViewById(R.id.view_pager_covers)).getAdapter() == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ViewPager labels = cover.get().findViewById(R.id.view_pager_covers);
            assertTrue(labels.getAdapter().getCount() > 0);
            cover.recreate();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecyclerView templates = cover.get().findViewById(R.id.rv_templates_in_label);
            assertEquals(TemplateUtil.getLabelList().get(0).getName(), ((TextView) cover.get().findViewById(R.id.txt_cover_label_title)).getText().toString());
            assertTrue(templates.getAdapter().getItemCount() > 0);
        } finally {
            // The engine's current book is cleared so later tests do not start with it.
            IxriTraUiEngine.getInstance().setIxriTra(null);
        }
    }

    /**
     * A tap on a face thumbnail in the debug album must start ImageViewerActivity, which leaves
     * the tapped photo as the app's selected debug media.
     */
    @Test
    public void debugPhotoTappedOnItsPageOpensInTheViewer() throws Exception {
        File photo = new File(app.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId("debug-book");
        IxriTraUiEngine.getInstance().setIxriTra(book);
        // Only create is run on the album screen before its pager is moved to item 6 and an
        // adapter cell is built by hand.
        EditAlbumActivity album = Robolectric.buildActivity(EditAlbumActivity.class).create().get();
        ((ViewPager) album.findViewById(R.id.view_pager)).setCurrentItem(6);
        FacesAdapter faces = new FacesAdapter(Arrays.asList(new CheckedMedia(MediaDescriptorDatabase.Media.createFromFile(photo.getAbsolutePath())
                .setOrientation(0).setQuality(0.5).setMemoPicState(0), true)), true);
        FacesAdapter.MyViewHolder cell = faces.createViewHolder(new FrameLayout(album), 0);
        faces.bindViewHolder(cell, 0);
        cell.thumb.performClick();
        // The viewer shows the media the app holds for it.
        Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(album).getNextStartedActivity()).setup();
        assertEquals(photo.getAbsolutePath(), ((StoryApplication) app).getSelectedMediaDebug().getFilePath());
        // The screen's page list arrives from the engine's thread.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A cached template keeps its revision, and with version 2 the template folder counts as
     * downloaded while version.json records revision 5, matching the cache, but not after it is
     * rewritten with revision 4.
     */
    @Test
    public void templateCacheHoldsUntilTheRevisionChanges() {
        GetTemplateResponse template = new Gson().fromJson(
                "{\"id\":\"t1\",\"version\":2,\"revision\":5,\"products\":[\"BOOK\"]}", GetTemplateResponse.class);
        // The template folder is created first, as a downloaded template would have it.
        TemplateUtil.getTemplateFolder(app, "t1").mkdirs();
        TemplateManager.saveTemplateToCache(app, template);
        assertEquals(5, TemplateManager.getTemplateFromCache(app, "t1").getRevision());

        TemplateUtil.saveVersionJson(app, TemplateUtil.getTemplateFolder(app, "t1"), "2", "5");
        assertTrue(TemplateUtil.isDownloadedTemplate(app, "t1"));
        TemplateUtil.saveVersionJson(app, TemplateUtil.getTemplateFolder(app, "t1"), "2", "4");
        assertFalse(TemplateUtil.isDownloadedTemplate(app, "t1"));
    }

    /**
     * The add button starts ShortlistedPhotosActivity for a result. Returning two paths under
     * photos must make the list build a collection and then start BookEditActivity, within about
     * 10 s.
     */
    @Test
    public void newCollectionIsMadeFromThePickedPhotos() throws Exception {
        CollectionListActivity list = Robolectric.buildActivity(CollectionListActivity.class).setup().get();
        list.findViewById(R.id.ivAddCollection).performClick();
        Intent picker = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(ShortlistedPhotosActivity.class.getName(), picker.getComponent().getClassName());

        Intent picked = new Intent().putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList("/a.jpg", "/b.jpg")));
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, picked);
        // The editor opens once the collection of the picked photos is made.
        for (int i = 0; i < 100 && shadowOf(list).peekNextStartedActivity().getComponent().getClassName().equals(picker.getComponent().getClassName()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(BookEditActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The diff callback must report a collection that gained a title as changed, so its item is
     * drawn again.
     */
    @Test
    public void aCollectionThatGetsItsTitleIsDrawnAgain() {
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra untitled = new CollectionMediaDescriptorDatabase.CollectionWithIxriTra();
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra titled = new CollectionMediaDescriptorDatabase.CollectionWithIxriTra();
        titled.setTitle("Summer");
        RecentCollectionAdapter.CollectionsDiffUtilCallback diff = new RecentCollectionAdapter(app, false)
                .new CollectionsDiffUtilCallback(Arrays.asList(untitled), Arrays.asList(titled));
        assertFalse(diff.areContentsTheSame(1, 1));
    }

    /**
     * A push message with action home must post a notification whose tap opens
     * LaunchPhotocardActivity.
     */
    @Test
    public void pushMessageHomeNotifiesAndOpensTheHome() {
        Bundle data = new Bundle();
        data.putString("action", "home");
        data.putString("gcm.notification.title", "Hello");
        FirebaseMessagingServiceReceiver receiver = Robolectric.buildService(FirebaseMessagingServiceReceiver.class).create().get();
        receiver.onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent target = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchPhotocardActivity.class.getName(), target.getComponent().getClassName());
    }

    /**
     * Two messages, upload and then feedback, arrive before any tap. The first notification must
     * still carry notification_action 998, so the second message does not overwrite the first
     * one's tap intent.
     */
    @Test
    public void aSecondPushMessageBeforeTheTapOpensItsOwnAction() {
        FirebaseMessagingServiceReceiver receiver = Robolectric.buildService(FirebaseMessagingServiceReceiver.class).create().get();
        Bundle upload = new Bundle();
        upload.putString("action", "upload");
        upload.putString("reference", "order-7");
        receiver.onMessageReceived(new RemoteMessage(upload));
        Bundle feedback = new Bundle();
        feedback.putString("action", "feedback");
        receiver.onMessageReceived(new RemoteMessage(feedback));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent target = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(998, target.getIntExtra("notification_action", 0));
    }

    /**
     * The orderid cookie under the store base URL is URL-decoded, so 12%2F3 reads as 12/3, and an
     * empty cookie value gives an empty string rather than null.
     */
    @Test
    public void theOrderIdCookieGivesItsValueEvenWhenEmpty() {
        CookieManager.getInstance().setCookie(OpenCartManager.getBaseURL(), "orderid=12%2F3");
        assertEquals("12/3", OpenCartManager.getCurrentOrderId());
        CookieManager.getInstance().setCookie(OpenCartManager.getBaseURL(), "orderid=");
        assertEquals("", OpenCartManager.getCurrentOrderId());
    }

    /**
     * Once started, the completion job receives the book-completed broadcast for a saved book and
     * posts a notification that opens LaunchPhotocardActivity with the book id as
     * from_notification_book_id.
     */
    @Test
    public void completedBookIsAnnouncedWithALinkToIt() {
        CollectionMediaDescriptorDatabase.IxriTra book = new CollectionMediaDescriptorDatabase.IxriTra();
        book.setIxriTraId("done-book");
        book.setTitle("Summer");
        CollectionMediaDescriptorDatabase.PhotoBooks.insert(app, book);
        CompleteIxriTraJobService job = Robolectric.buildService(CompleteIxriTraJobService.class).create().get();
        // True from onStartJob means the job's work continues after it returns, and the broadcast
        // is sent while it does.
        assertTrue(job.onStartJob(null));

        // setPackage limits the broadcast to the app's own receivers.
        app.sendBroadcast(new Intent("ixritra.ai.complete.ixritra.BROADCAST")
                .setPackage(app.getPackageName()).putExtra("ixritra.ai.complete.ixritra.id", "done-book"));
        // Idling runs the receiver and the notification post queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent target = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(LaunchPhotocardActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("done-book", target.getStringExtra("from_notification_book_id"));
    }

    /**
     * End to end: with photos on the device and a charged phone plugged in while the app is in the
     * background, the automatic job builds books and the completion job announces one. The tap
     * then opens the editor, and going on leads to checkout with the catalogue's photo book.
     */
    @Test
    public void booksMadeOnPowerInTheBackgroundAreSavedAndAnnouncedWithALinkToThem() throws Exception {
        // Two outings of 35 photos, a week apart.
        File camera = new File(app.getCacheDir(), "DCIM/Camera");
        camera.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 70; i++) {
            // Each photo gets its own colour, so no two files are alike.
            bitmap.eraseColor(Color.rgb(i * 3, 100, 220 - i * 3));
            File file = new File(camera, "outing_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            // A base time, plus one week for the second 35 photos, plus ten minutes per photo
            // within an outing: i = 35 lands exactly a week after i = 0, and each outing spans 34
            // × 10 = 340 minutes.
            file.setLastModified(1_600_000_000_000L + (i / 35) * 7 * 86_400_000L + (i % 35) * 10 * 60_000L);
        }
        // The folder-backed provider serves these files under the media authority, which is the
        // one MediaStore queries use.
        FolderMediaStore.setFolder(camera);
        Robolectric.setupContentProvider(FolderMediaStore.class, "media");
        // Models without label analysis post nothing to the analysis service's own process.
        ShadowBuild.setModel("SM-G900F");

        // The manifest's startup provider starts the process lifecycle, as on a device.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        StubServers.start(0);

        // The home schedules the power and completion jobs; then the user leaves the app.
        ActivityController<LaunchPhotocardActivity> home = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup();
        // Pausing and stopping the only activity puts the process lifecycle in CREATED, which
        // means the app is in the background; this is checked after a second of idling.
        home.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Jobs are looked up by the ids the home scheduled them under: 1 for the power job and 2
        // for the completion job.
        assertEquals(PowerConnectionJobService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());
        assertEquals(CompleteIxriTraJobService.class.getName(), scheduler.getPendingJob(2).getService().getClassName());

        // The system runs the power job, then the phone is plugged in, charged.
        Robolectric.buildService(PowerConnectionJobService.class).create().get().onStartJob(null);
        // A sticky battery broadcast (full, on AC, level 100 of 100) is what a later battery-state
        // registration returns at once. The power-connected broadcast then reaches the receivers
        // registered by the power job.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // After power is connected, job 0 must be pending with the automatic book service.
        assertEquals(IxriTraAutoJobService.class.getName(), scheduler.getPendingJob(0).getService().getClassName());

        Robolectric.buildService(IxriTraAutoJobService.class).create().get().onStartJob(null);
        Robolectric.buildService(CompleteIxriTraJobService.class).create().get().onStartJob(null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Building books from 70 photos is slow, so the loop waits up to 1800 × 100 ms = 3 minutes
        // for the first notification.
        for (int i = 0; i < 1800 && shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        String bookId = tap.getStringExtra("from_notification_book_id");
        // The engine may still be passing over the book's layouts as the notice shows: it settles completed, and
        // saved once its build returns.
        CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(app, bookId);
        // Waits up to another 30 s for the book to be both COMPLETED and SAVED, reading the row
        // again each round because the object read before does not change.
        for (int i = 0; i < 300 && (book.getCurrentStatus() != CollectionMediaDescriptorDatabase.Status.COMPLETED
                || book.getUserEditStatus() != CollectionMediaDescriptorDatabase.UserEditStatus.SAVED); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            book = CollectionMediaDescriptorDatabase.PhotoBooks.query(app, bookId);
        }
        assertEquals(CollectionMediaDescriptorDatabase.Status.COMPLETED, book.getCurrentStatus());
        assertEquals(CollectionMediaDescriptorDatabase.UserEditStatus.SAVED, book.getUserEditStatus());
        // The two outings a week apart must give two collections.
        assertEquals(2, CollectionMediaDescriptorDatabase.Collections.queryAllCollectionWithIxriTra(app).size());

        // The tap on a fresh start, with no product chosen in this run and the store's catalogue as an earlier run cached it, at a phone's size.
        assertNull(((StoryApplication) app).getSelectedProduct());
        // Files.copy without a replace option fails if the target exists, so this relies on no
        // earlier test having written that file.
        Files.copy(getClass().getResourceAsStream("/stubserver/catalogue.json"), new File(app.getFilesDir(), LaunchPhotocardActivity.PRODUCTS_JSON).toPath());
        // The qualifiers take effect for activities built after this call, giving a screen of 411
        // × 891 dp.
        RuntimeEnvironment.setQualifiers("w411dp-h891dp");
        LaunchPhotocardActivity opened = Robolectric.buildActivity(LaunchPhotocardActivity.class, tap).setup().get();
        // The tap's intent makes the launch screen start the editor at once.
        Intent edit = shadowOf(opened).getNextStartedActivity();
        assertEquals(BookEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor opens the book's collection, with its other page counts to choose from.
        assertEquals(book.getSourceCollectionId(), IxriTraUiEngine.getInstance().getIxriTra().getSourceCollectionId());
        BookEditActivity editor = Robolectric.buildActivity(BookEditActivity.class, edit).setup().get();
        RecyclerView spreads = editor.findViewById(R.id.rvPreviewPages);
        // Waits up to 10 s for at least two spreads to be laid out; the second must be shown and
        // larger than 100 pixels in both directions.
        for (int i = 0; i < 100 && spreads.getChildCount() < 2; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View spread = spreads.getChildAt(1).findViewById(R.id.frmPage);
        assertTrue(spread.isShown() && spread.getWidth() > 100 && spread.getHeight() > 100);

        // Next, past the default title and the low resolution notices, to sign-in, then to the cart with the catalogue's photo book.
        editor.getButtonNext().performClick();
        // In two rounds, the first showing dialog is answered with btn_cancel and the second with
        // btn_ok; a round with no showing dialog clicks nothing.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
                ShadowDialog.getLatestDialog().findViewById(i == 0 ? R.id.btn_cancel : R.id.btn_ok).performClick();
        }
        // With no user signed in, the editor asks for sign-in before checkout.
        Intent signIn = shadowOf(editor).getNextStartedActivity();
        assertEquals(SignInOptionsActivity.class.getName(), signIn.getComponent().getClassName());
        FirebaseAuth.getInstance().signInWithEmailAndPassword("reader@example.com", "secret");
        try {
            // The user is signed in before the sign-in result arrives, so the editor goes on to
            // CheckoutActivity.
            shadowOf(editor).receiveResult(signIn, Activity.RESULT_OK, new Intent());
            Intent cart = shadowOf(editor).getNextStartedActivity();
            assertEquals(CheckoutActivity.class.getName(), cart.getComponent().getClassName());
            // The saved print project must be for PB-SQ-20; the default of -1 means a missing
            // project.id extra finds no project.
            assertEquals("PB-SQ-20", PrintProjectDatabaseHelper.getProjectById(app, cart.getLongExtra("project.id", -1)).getProduct().getSku());
        } finally {
            FirebaseAuth.getInstance().signOut();
        }
    }
}
