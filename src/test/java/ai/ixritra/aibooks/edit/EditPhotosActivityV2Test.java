/*
 * Drives EditPhotosActivityV2 under Robolectric with native graphics, through intents, clicks,
 * touches and lifecycle calls. setUp writes CATALOGUE to prod_products.json, loads it into the
 * static product map and selects product 5 on the application. Tests that need other products
 * either rewrite that file through select or fetch products from the stub server. The helpers
 * share the work: photo writes solid red JPEGs, open builds the activity with a "photos" extra,
 * and waitFor pumps the main looper until a condition holds, because image loads, downloads and
 * rendering finish on other threads. item reads the activity's private printItems list by
 * reflection.
 */
package ai.ixritra.aibooks.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;
import com.google.firebase.auth.FirebaseAuth;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.puppibook.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServers;

/**
 * The prints and gifts editor as the app opens it: pages, delete, rotate, flip, crop, filter and
 * border; the 2D mock-up and the mug's model-viewer preview from files the store replacement
 * serves; a calendar's cover labels; saving, and Next through sign-in to the cart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotosActivityV2Test {

    /**
     * Defines one product, id 5, with a 152 x 102 mm surface, a minimum of 150 dpi, at most 100
     * photos and rotation allowed. The dpi test's numbers come from this surface and minimum.
     */
    private static final String CATALOGUE = "{\"baseUrl\":\"http://127.0.0.1:1/\",\"categories\":[],\"products\":["
            + "{\"id\":5,\"sku\":\"PRINT-4x6\",\"name\":\"Prints\",\"printType\":\"regularprint\",\"editMethod\":\"prints\",\"mop\":0,"
            + "\"specifications\":{\"rotatable\":true,\"min\":{\"dpi\":150},\"max\":{\"photos\":100},"
            + "\"dimensions\":{\"surfaces\":[{\"width\":152,\"height\":102}]}}}]}";

    /**
     * Helpers use this context for cache and files directories, and setUp casts it to
     * StoryApplication, so the test application must be that class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Defaults to a 300 x 200 px photo.
     */
    private String photo(String name) throws Exception {
        return photo(name, 300, 200);
    }

    /**
     * Writes a solid red JPEG of the given pixel size at quality 90 into the cache directory,
     * overwriting any file of that name, and returns its absolute path. The sepia and preview
     * checks depend on the red colour.
     */
    private String photo(String name, int width, int height) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getAbsolutePath();
    }

    @Before
    public void setUp() throws Exception {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "prod_products.json"))) {
            writer.write(CATALOGUE);
        }
        // Loading must come before selection, because get(5) reads the map that
        // loadProductsFromCache fills.
        ProductUtils.loadProductsFromCache(context);
        ((StoryApplication) context).setSelectedProduct(ProductUtils.getProductMap().get(5));
    }

    @Test
    public void deleteKeepsTheLastPage() throws Exception {
        Intent intent = new Intent(context, EditPhotosActivityV2.class);
        intent.putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photo("a.jpg"), photo("b.jpg"))));
        EditPhotosActivityV2 activity = Robolectric.buildActivity(EditPhotosActivityV2.class, intent).setup().get();

        ViewPager pages = activity.findViewById(R.id.view_pager);
        assertEquals(2, pages.getAdapter().getCount());
        // The quantity frame is visible for this product.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frm_quantity).getVisibility());

        // The first delete drops a page, going from 2 to 1; the second delete leaves the count at
        // 1, so the last page cannot be removed.
        activity.findViewById(R.id.iv_delete).performClick();
        assertEquals(1, pages.getAdapter().getCount());
        activity.findViewById(R.id.iv_delete).performClick();
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void rotateFlipAndCropChangeTheItem() throws Exception {
        Intent intent = new Intent(context, EditPhotosActivityV2.class);
        intent.putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photo("wide.jpg", 600, 200))));
        EditPhotosActivityV2 activity = Robolectric.buildActivity(EditPhotosActivityV2.class, intent).setup().get();
        // Reads the private list by reflection, as the item helper does, so the test holds the
        // same PrintItem object the tabs change.
        java.lang.reflect.Field field = EditPhotosActivityV2.class.getDeclaredField("printItems");
        field.setAccessible(true);
        PrintItem item = ((java.util.List<PrintItem>) field.get(activity)).get(0);
        ViewPager pages = activity.findViewById(R.id.view_pager);

        activity.findViewById(R.id.tab_rotate).performClick();
        // After one rotate click the item's rotation is 270 degrees; a single flip click then sets
        // the flip flag.
        assertEquals(270f, item.getRotation(), 0.01f);
        activity.findViewById(R.id.tab_flip).performClick();
        assertTrue(item.isFlip());

        activity.findViewById(R.id.tab_edit).performClick();
        // Advances the main looper by one second so work posted by the edit tab has run before the
        // page is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pages are tagged with their position, so tag 0 finds the first page.
        EditPhotoViewV2 page = pages.findViewWithTag(0);
        // Takes a copy, so the comparison still sees a change if the item's own rect object is
        // modified in place.
        RectF before = new RectF(item.getCropRect());
        // Drags from the page centre 80 px down and right in two moves, then lifts. All events
        // share the down time t and have rising event times.
        float x = page.getWidth() / 2f, y = page.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 40, y + 40, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + 80, y + 80, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x + 80, y + 80, 0));
        assertNotEquals(before, item.getCropRect());
    }

    @Test
    public void aPhotoBelowTheProductsMinimumDpiIsMarkedPoorQuality() throws Exception {
        // 152 x 102 mm at min 150 dpi: 600 x 400 px gives about 100 dpi, 1200 x 800 about 200.
        EditPhotosActivityV2 activity = open(photo("small.jpg", 600, 400), photo("large.jpg", 1200, 800));
        ViewPager pages = activity.findViewById(R.id.view_pager);
        // Both pages must exist before their fields are read, because their bitmaps load
        // asynchronously.
        waitFor(() -> pages.findViewWithTag(0) != null && pages.findViewWithTag(1) != null);
        // The 600 x 400 photo, at about 100 dpi, gets a poor-quality marker; the 1200 x 800 photo,
        // at about 200 dpi, gets none.
        assertNotNull(ReflectionHelpers.getField(pages.findViewWithTag(0), "bitmapPoorQuality"));
        assertNull(ReflectionHelpers.getField(pages.findViewWithTag(1), "bitmapPoorQuality"));
    }

    @Test
    public void filterAndBorderChangeTheItemAndItsPage() throws Exception {
        Intent intent = new Intent(context, EditPhotosActivityV2.class);
        intent.putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photo("a.jpg"))));
        EditPhotosActivityV2 activity = Robolectric.buildActivity(EditPhotosActivityV2.class, intent).setup().get();
        PrintItem item = item(activity, 0);

        activity.findViewById(R.id.tab_filter).performClick();
        activity.findViewById(R.id.card_sepia).performClick();
        assertEquals("sepia", item.getFilterName());
        assertTrue(activity.findViewById(R.id.card_sepia).isSelected());
        // The page shows the red photo toned sepia.
        ViewPager pages = activity.findViewById(R.id.view_pager);
        // A pure red JPEG has almost no green. A centre pixel with green above 20 and red > green
        // > blue therefore shows that the sepia filter was applied to the displayed bitmap.
        waitFor(() -> {
            EditPhotoViewV2 shown = pages.findViewWithTag(0);
            Object drawable = shown == null ? null : shown.getDrawable();
            if (!(drawable instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            if (b == null) return false;
            int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return Color.green(pixel) > 20 && Color.red(pixel) > Color.green(pixel) && Color.green(pixel) > Color.blue(pixel);
        });

        activity.findViewById(R.id.tab_border).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frm_borders).getVisibility());
        RecyclerView colors = activity.findViewById(R.id.rv_border_colors);
        // Idles the looper so the RecyclerView lays out its holders, because
        // findViewHolderForAdapterPosition returns null for positions not yet laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the colour at adapter position 7, the eighth entry, which the assertions expect
        // to be #FBB4B8.
        colors.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals(Color.parseColor("#FBB4B8"), item.getBorderColor());
        // Idles again so the page has applied the item's new border colour before its paint is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        EditPhotoViewV2 page = pages.findViewWithTag(0);
        assertEquals(Color.parseColor("#FBB4B8"), page.getPaintBorder().getColor());
    }

    /** A catalogue of one product whose preview files the store replacement serves; the product is selected. */
    private void select(String product, String folder) throws Exception {
        // The string StubServers.start returns, joined with folder, becomes the catalogue's
        // baseUrl, so preview files are fetched from the stub server.
        String files = StubServers.start(0) + folder;
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "prod_products.json"))) {
            writer.write("{\"baseUrl\":\"" + files + "\",\"categories\":[],\"products\":[" + product + "]}");
        }
        // With only one product in the written catalogue, the first map value is that product.
        ProductUtils.loadProductsFromCache(context);
        ((StoryApplication) context).setSelectedProduct(ProductUtils.getProductMap().values().iterator().next());
    }

    /** Runs the main looper until the condition holds; downloads finish on other threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives a 20-second real-time deadline. The condition is checked before each step, and a
        // step advances the main looper by 50 ms and sleeps 20 ms so other threads can progress.
        // The assertion fails once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Builds the editor with the given paths as its "photos" extra and runs it through setup.
     */
    private EditPhotosActivityV2 open(String... photos) {
        Intent intent = new Intent(context, EditPhotosActivityV2.class);
        intent.putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photos)));
        return Robolectric.buildActivity(EditPhotosActivityV2.class, intent).setup().get();
    }

    @Test
    public void previewTabShowsThePhotoOnTheStoresPrintsMockUp() throws Exception {
        // The store replacement's prints, with their 2D preview (mop 1, a "full" mock-up and its target).
        JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject();
        // Uses the second product of the stub server's catalogue resource, with its files under
        // "files/".
        select(catalogue.getAsJsonArray("products").get(1).toString(), "files/");
        EditPhotosActivityV2 activity = open(photo("a.jpg", 600, 400));
        View tab = activity.findViewById(R.id.tab_preview);
        // Waits until prints.png has been written to the files directory and the preview tab has
        // become visible.
        waitFor(() -> new File(context.getFilesDir(), "prints.png").exists() && tab.getVisibility() == View.VISIBLE);

        tab.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmPreview2D).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivPreviewBackground2D)).getDrawable()).getBitmap();
        // The shown mock-up is 360 px wide. Its pixel at (180, 180) is strongly red, so the photo
        // lies there, while the corner pixel at (10, 10) differs, showing the photo fills only
        // part of the image.
        assertEquals(360, shown.getWidth());
        int inTarget = shown.getPixel(180, 180);
        assertTrue(Color.red(inTarget) > 200 && Color.green(inTarget) < 60);
        assertNotEquals(inTarget, shown.getPixel(10, 10));
        shadowOf(Looper.getMainLooper()).idle();
        // Draws the whole window into a PNG at target/prints-preview.png, relative to the working
        // directory; nothing asserts on the file.
        View screen = activity.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/prints-preview.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void previewTabRendersTheMugThroughTheModelViewer() throws Exception {
        // The store replacement's mug, with its model-viewer preview (mop 2, overlaysPreviews).
        JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject();
        // Uses the fourth product of the catalogue resource, the mug.
        select(catalogue.getAsJsonArray("products").get(3).toString(), "files/");
        EditPhotosActivityV2 activity = open(photo("a.jpg", 600, 300));
        View tab = activity.findViewById(R.id.tab_preview);
        waitFor(() -> new File(context.getFilesDir(), "mug.png").exists() && tab.getVisibility() == View.VISIBLE);

        tab.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmPreview).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.ivPreviewBackground)).getDrawable());
        // The model viewer reports the loaded model from its render thread; the editor then shows the mug's mask.
        ImageView mask = activity.findViewById(R.id.ivMask);
        waitFor(() -> mask.getVisibility() == View.VISIBLE);
        assertNotNull(mask.getDrawable());
        // The preview layout and its first child must both be visible once the mask is shown.
        ViewGroup surface = activity.findViewById(R.id.previewLayout);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(View.VISIBLE, surface.getChildAt(0).getVisibility());

        // Change view turns the mug to its centre face, which the model viewer renders with the centre mask.
        Bitmap front = ((BitmapDrawable) mask.getDrawable()).getBitmap();
        activity.findViewById(R.id.llChangeView).performClick();
        // Waits until the mask shows a different Bitmap object from the first one; the check is by
        // identity, not by pixels.
        waitFor(() -> mask.getVisibility() == View.VISIBLE && ((BitmapDrawable) mask.getDrawable()).getBitmap() != front);
    }

    @Test
    public void nextSavesTheMugAndAfterSignInCheckoutPutsItInTheCart() throws Exception {
        StubServers.start(0);
        // Clears the cached singletons so they are rebuilt for this test instead of being reused
        // from earlier ones.
        ReflectionHelpers.setStaticField(OpenCartManagerV2.class, "instance", null);
        ReflectionHelpers.setStaticField(GPSManager.class, "instance", null);
        ReflectionHelpers.setStaticField(OpenCartRepository.class, "instance", null);
        StoryApplication app = (StoryApplication) context;
        // Sets market 1 before the product fetch, which also asks for market 1.
        app.setMarket(new Gson().fromJson("{\"marketId\":1,\"storeName\":\"Store\"}", Market.class));
        // A nanoTime suffix keeps the email unique, so registration does not clash with users
        // already created on the same server.
        String email = "buyer" + System.nanoTime() + "@example.com";
        // The registration call runs synchronously through execute, so the user exists before any
        // sign-in.
        OpenCartManagerV2.getInstance().getOpenCartInterface()
                .registerUser("key", "Ann", "Buyer", email, "secret1", "secret1", 0, "").execute();
        // Signing out forces Next to go through sign-in first.
        FirebaseAuth.getInstance().signOut();
        // Clearing the map means that finding key 4 later proves the product came from the fetch.
        ProductUtils.getProductMap().clear();
        OpenCartRepository.getInstance(context).getProductsFromOC(1);
        waitFor(() -> ProductUtils.getProductMap().containsKey(4));
        app.setSelectedProduct(ProductUtils.getProductMap().get(4));

        EditPhotosActivityV2 activity = open(photo("mug.jpg", 1600, 720));
        activity.findViewById(R.id.btnNext).performClick();
        // Signed out, Next asks for a sign-in first and goes on to checkout once it succeeds.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignInOptionsActivity.class.getName(), signIn.getComponent().getClassName());
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        // Delivers RESULT_OK for the sign-in intent, as if sign-in had returned successfully.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckoutActivity.class.getName(), next.getComponent().getClassName());
        // The checkout intent carries the saved project's id under "project.id"; -1 is returned if
        // that extra is absent.
        PrintProject saved = PrintProjectDatabaseHelper.getProjectById(context, next.getLongExtra("project.id", -1));
        assertEquals(PrintProject.State.SAVED, saved.getState());
        assertEquals(1, saved.getPrintItems().size());
        assertTrue(new File(saved.getCoverFilePath(context)).length() > 0);

        // Checkout is built from the same intent; the test waits for exactly one cart item, whose
        // product has sku MUG-11.
        CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class, next).setup().get();
        waitFor(() -> checkout.getShoppingCartItems().size() == 1);
        assertEquals("MUG-11", checkout.getShoppingCartItems().get(0).getPrintProject().getProduct().getSku());
    }

    @Test
    public void calendarPhotoEditShowsTheCoverLabelsOfItsTemplate() throws Exception {
        StubServers.start(0);
        ReflectionHelpers.setStaticField(OpenCartManagerV2.class, "instance", null);
        // Clears the default cover template map so entries left by other tests are not seen.
        TemplateUtil.getMapDefaultCoverTemplate().clear();
        JsonObject catalogue = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stubserver/catalogue.json"))).getAsJsonObject();
        // Parses the catalogue resource's third product directly and puts it in the map, without
        // going through the cached catalogue file.
        Product calendar = new Gson().fromJson(catalogue.getAsJsonArray("products").get(2), Product.class);
        ProductUtils.getProductMap().put(calendar.getId(), calendar);
        ((StoryApplication) context).setSelectedProduct(calendar);
        PrintProject project = new PrintProject();
        project.setTitle(calendar.getName());
        project.setProductId(calendar.getId());
        project.setCreatedTime(System.currentTimeMillis());
        List<PrintItem> items = new ArrayList<>();
        // Thirteen items, each with a full-frame crop and its own 600 x 300 photo.
        for (int i = 0; i < 13; i++) {
            PrintItem item = new PrintItem();
            item.setPath(photo("cal" + i + ".jpg", 600, 300));
            item.setCropRect(new RectF(0, 0, 1, 1));
            items.add(item);
        }
        project.setPrintItems(items);
        // Saved as the calendar's arrangement saves it.
        project.setState(PrintProject.State.SAVED);
        PrintProjectDatabaseHelper.saveProject(project, context);

        // As the month editor opens it to edit a month's photo.
        Intent intent = new Intent(context, EditPhotosActivityV2.class);
        // Opens the editor on the stored project at item 0, with request code 4002, instead of
        // passing a "photos" extra.
        intent.putExtra("project_id", project.getId());
        intent.putExtra("current_item", 0);
        intent.putExtra("request_code", 4002);
        ActivityController<EditPhotosActivityV2> controller = Robolectric.buildActivity(EditPhotosActivityV2.class, intent).setup();
        EditPhotosActivityV2 activity = controller.get();
        ViewPager labels = activity.findViewById(R.id.view_pager_covers);
        // Waits for two label pages, then for the template list inside a label to appear.
        waitFor(() -> labels.getAdapter() != null && labels.getAdapter().getCount() == 2);
        waitFor(() -> labels.findViewById(R.id.rv_templates_in_label) != null);
        assertEquals("Classic", ((TextView) labels.findViewById(R.id.txt_cover_label_title)).getText().toString());
        RecyclerView templates = labels.findViewById(R.id.rv_templates_in_label);
        // Waits until the label's template list holds exactly one child view.
        waitFor(() -> templates.getChildCount() == 1);
        // The project's book uses the label's template as its cover; going back saves it.
        assertEquals("tpl-calendar-classic", IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
        activity.findViewById(R.id.ivBack).performClick();
        // Pausing through the controller takes the activity past onPause before the stored
        // project's getIxritraId is compared with the engine's current id.
        controller.pause();
        assertEquals(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                PrintProjectDatabaseHelper.getProjectById(context, project.getId()).getIxritraId());
    }

    /**
     * Returns the item at index from the activity's private printItems list; an index outside the
     * list throws.
     */
    @SuppressWarnings("unchecked")
    private static PrintItem item(EditPhotosActivityV2 activity, int index) throws Exception {
        java.lang.reflect.Field field = EditPhotosActivityV2.class.getDeclaredField("printItems");
        field.setAccessible(true);
        return ((java.util.List<PrintItem>) field.get(activity)).get(index);
    }
}
