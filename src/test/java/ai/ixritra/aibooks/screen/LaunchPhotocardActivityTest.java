/*
 * Drives the home screen under Robolectric with native graphics, against stub servers, stub native
 * libraries and a folder-backed media provider. startHome brings the home to its category grid: it
 * grants photo access, checks and closes the tips, picks the first market and dismisses the help
 * popups. The tests then act through touch events dispatched to the window, or through clicks, and
 * wait on the main looper while the servers answer on their own threads. placeOrder creates orders
 * straight through the store client, keyed to the device id the app keeps, so the badge,
 * notifications and upload dialog have server data to show. The store client's static instance is
 * cleared before each test; the Firebase user is signed out and the servers stopped after.
 */
package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.puppibook.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import ai.dalridex.ixritra.screen.WebActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.account.OrderHistoryActivity;
import ai.ixritra.aibooks.checkout.dialog.FailedUploadDialog;
import ai.ixritra.aibooks.checkout.opencart.OpenCartInterfaceV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.request.AddCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateStripePaymentRequest;
import ai.ixritra.aibooks.checkout.opencart.request.PaymentPostBackRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.ContinueEditingDialog;
import ai.ixritra.aibooks.dialog.InviteDialog;
import ai.ixritra.aibooks.dialog.ThankYouDialog;
import ai.ixritra.aibooks.notifications.NotificationActivity;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.ProductSelectionActivity;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.referafriendkt.ReferAFriendActivityV2;
import stubserver.StubServers;

/**
 * The home screen: it starts behind its photo-access gate; with access, the first-launch tips show
 * their pages, a market's banners and categories show, a category leads by taps to the photo
 * picker, the drawer's rows open their pages, the feedback typed is sent and thanked, and a
 * signed-in user's Refer a friend shows the store's code and shares it. The device's messaging token
 * lets the badge count the store's new notifications for this device, the drawer's Notifications list
 * them, and Log out sign the user out. A paid order whose book waits on this phone for its upload is
 * offered without the drafts' dialog beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchPhotocardActivityTest {
    static {
        // As on a device, where Retrofit calls back on the main thread (README, start command).
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void setUp() {
        // The clients keep the base URL they were made with: make them again on this server.
        ReflectionHelpers.setStaticField(OpenCartManagerV2.class, "instance", null);
    }

    @After
    public void stopServers() {
        // Signing out here keeps a user signed in by one test from changing the drawer or dialogs
        // the next test sees.
        FirebaseAuth.getInstance().signOut();
        StubServers.stop();
    }

    @Test
    public void homeWaitsForPhotoAccess() {
        // No permissions are granted in this test, unlike in startHome, so the permission
        // background stays visible and the home frame stays hidden.
        LaunchPhotocardActivity activity = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmPermissionBg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frm_home).getVisibility());
    }

    @Test
    public void categoryLeadsByTapsToThePickerWithItsProductAndPack() throws Exception {
        // startHome has already closed the tips and chosen a market, so the grid holds the banner
        // row and the category cells.
        LaunchPhotocardActivity home = startHome().get();
        RecyclerView grid = home.findViewById(R.id.rvAllCategoriesGrid);
        // the banner row shows its pager at a real size
        View banners = grid.findViewById(R.id.vpBanners);
        // A zero height would mean the pager was never laid out, even if it is attached.
        assertTrue(banners.getHeight() > 0);
        png(home, "home");

        // Walks the adapter positions until a cell's name is "Prints"; nameAt scrolls to each
        // position the grid has not bound yet.
        int prints = 0;
        while (!"Prints".equals(nameAt(grid, prints))) prints++;
        // the grid lies in the home's scroll view: scrolled as a user does till the cell shows
        View picture = grid.findViewHolderForAdapterPosition(prints).itemView.findViewById(R.id.iv_image);
        // The true flag scrolls immediately rather than animated, and the idle that follows lets
        // layout settle. That way getLocationInWindow in tap sees the cell where it now lies on
        // screen, and tapAt's on-screen check holds.
        picture.requestRectangleOnScreen(new Rect(0, 0, picture.getWidth(), picture.getHeight()), true);
        idle();
        tap(home, picture);
        // while the products still load, the home shows its progress and starts the screen after
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductSelectionActivity.class.getName(), next.getComponent().getClassName());

        // Built with the started intent so the selection screen gets the extras the home put in
        // it.
        ProductSelectionActivity selection = Robolectric.buildActivity(ProductSelectionActivity.class, next).setup().get();
        // the products load again for this screen before its list shows
        waitFor(() -> selection.findViewById(R.id.rv_products) != null);
        RecyclerView list = selection.findViewById(R.id.rv_products);
        // The first step lists a single product; its name is checked before Next moves to the
        // packs.
        waitFor(() -> list.getChildCount() == 1);
        idle();
        assertEquals("Photo Prints 10x15", ((TextView) list.getChildAt(0).findViewById(R.id.txt_name)).getText().toString());
        tap(selection, selection.findViewById(R.id.btnNext));

        // the packs: a tap on the second row selects it, and Next opens the picker with it
        waitFor(() -> ((RecyclerView) selection.findViewById(R.id.rv_products)).getChildCount() == 3);
        idle();
        RecyclerView packs = selection.findViewById(R.id.rv_products);
        // Any point on the second row selects it; its price text is a visible child with a real
        // size to tap.
        tap(selection, packs.getChildAt(1).findViewById(R.id.txt_price));
        idle();
        assertTrue(packs.getChildAt(1).findViewById(R.id.frm_selected).isSelected());
        png(selection, "packs");
        tap(selection, selection.findViewById(R.id.btnNext));
        Intent picker = shadowOf(selection).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The chosen product and pack reach the picker through the application object, so they are
        // read there and not from the intent. The product is id 2, with the "25 prints" price
        // selected.
        Product product = ((StoryApplication) RuntimeEnvironment.getApplication()).getSelectedProduct();
        assertEquals(2, (int) product.getId());
        assertEquals("25 prints", product.getPayment().getSelectedPrice().getName());
    }

    @Test
    public void drawerRowsOpenTheirPagesAndFeedbackIsThanked() throws Exception {
        LaunchPhotocardActivity home = startHome().get();
        // The base URL the pages are expected under, read from the system property the store URL
        // is published in.
        String store = System.getProperty("puppibook.store.url");
        home.getDrawerMenu().openDrawer(GravityCompat.START);
        idle();

        // performClick is used here because the drawer's rows are only checked for the activity
        // they start, not for touch handling.
        home.findViewById(R.id.txt_sign_in).performClick();
        assertEquals(SignInOptionsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Parallel arrays: each row and the information id its page must load. Both privacy
        // entries, the row and the button, lead to page 3.
        int[] rows = {R.id.frame_support, R.id.frame_privacy, R.id.frame_about, R.id.btn_privacy, R.id.btn_terms};
        String[] pages = {"7", "3", "8", "3", "5"};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            // Each started intent is built into a WebActivity so the URL its WebView actually
            // loaded can be compared, including the trailing language parameter.
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            WebView view = web.findViewById(R.id.web_view);
            assertEquals(store + "store/index.php?route=information/information&information_id=" + pages[i]
                    + "&language=en", shadowOf(view).getLastLoadedUrl());
        }

        home.findViewById(R.id.frame_feedback).performClick();
        idle();
        // The first dialog only offers to give feedback; its button opens a second dialog that
        // holds the text field.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_give_feedback).performClick();
        idle();
        Dialog submit = ShadowDialog.getLatestDialog();
        EditText feed = submit.findViewById(R.id.txt_feed);
        feed.setText("Lovely books");
        // The submit button lives in the dialog's own window, so the tap goes through that
        // window's decor view and not the activity's.
        tap(submit.getWindow().getDecorView(), submit.findViewById(R.id.btn_submit));
        // The thank-you dialog shows only after the stub server answers the send, hence the wait
        // rather than a single idle.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ThankYouDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's height: the referral screen doesn't scroll
    public void referAFriendShowsTheUsersCodeAndSharesIt() throws Exception {
        // The server is started before any store call so that the client made by getInstance,
        // which was cleared in setUp, points at it.
        StubServers.start(0);
        // A nanoTime suffix gives each run a new e-mail, so registration never meets an account
        // left by an earlier run.
        String email = "friend" + System.nanoTime() + "@example.com";
        OpenCartManagerV2.getInstance().getOpenCartInterface()
                .registerUser("key", "Ann", "Friend", email, "secret1", "secret1", 0, "").execute();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        LaunchPhotocardActivity home = startHome().get();
        home.getDrawerMenu().openDrawer(GravityCompat.START);
        idle();
        tap(home, home.findViewById(R.id.frame_invite_friends));
        Intent intent = shadowOf(home).getNextStartedActivity();
        ReferAFriendActivityV2 refer = Robolectric.buildActivity(ReferAFriendActivityV2.class, intent).setup().get();

        // the store's code for this customer
        String code = UUID.nameUUIDFromBytes(email.getBytes()).toString().substring(0, 8).toUpperCase(Locale.ROOT);
        // The screen is Compose, so the code is looked for among the semantics nodes' texts rather
        // than in views.
        waitFor(() -> composeText(refer, code) != null);
        png(refer, "refer");
        // The Share button is found by its label text, taken from the app's own string resource.
        tap(refer, composeText(refer, refer.getString(R.string.txt_share)));
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        // The chooser intent carries the actual send intent in EXTRA_INTENT; that inner intent
        // holds the shared text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Use my code: " + code));
        // The chooser hands back the picked app's result, for a send as a rule a cancelled one.
        shadowOf(refer).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof InviteDialog);
    }

    @Test
    public void newNotificationsShowOnTheBadgeAndListNewestFirstAndATapOpensTheOrder() throws Exception {
        // The wait for the device id matters because placeOrder puts that id on the cart, and the
        // badge counts orders for this device only.
        ActivityController<LaunchPhotocardActivity> controller = startHome();
        waitFor(() -> deviceId() != null);
        LaunchPhotocardActivity home = controller.get();
        int first = placeOrder("buyer@example.com", "cod");
        // Puts a few milliseconds between the two orders so that newest first has one defined
        // order.
        Thread.sleep(5);
        int second = placeOrder("buyer@example.com", "cod");

        // Pausing and resuming the home makes it ask the store again for new notifications.
        controller.pause().resume();
        TextView badge = home.findViewById(R.id.txt_notification_count);
        // Both orders are new for this device, so the badge must show exactly 2.
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

        home.findViewById(R.id.frame_notifications).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        waitFor(() -> rows(list).size() == 2);
        List<SemanticsNode> rows = rows(list);
        // The trailing space after the id keeps a shorter id from matching as the prefix of a
        // longer one.
        assertTrue(text(rows.get(0)).contains("Your order " + second + " "));
        assertTrue(text(rows.get(1)).contains("Your order " + first + " "));

        // The top row is the newer order, so its tap must open the order history for that order's
        // id.
        tap(list, rows.get(0));
        Intent order = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderHistoryActivity.class.getName(), order.getComponent().getClassName());
        // The id travels as a string extra, so it is compared with String.valueOf.
        assertEquals(String.valueOf(second), order.getStringExtra("orderId"));

        // Back on the home, the notifications count as read.
        controller.pause().resume();
        waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void logOutShowsTheSignedOutDrawerAndALaterSignInWorks() throws Exception {
        String email = "reader" + System.nanoTime() + "@example.com";
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
        ActivityController<LaunchPhotocardActivity> controller = startHome();
        // The device id being set marks that the home's start-up has run far enough for the drawer
        // to reflect the signed-in user.
        waitFor(() -> deviceId() != null);
        LaunchPhotocardActivity home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogout).getVisibility());

        home.findViewById(R.id.btnLogout).performClick();
        // Idling the looper lets the log-out's posted work update the drawer before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, home.findViewById(R.id.btnLogout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.btnAccountSettings).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_logout).getVisibility());
        assertEquals(home.getString(R.string.txt_login), ((TextView) home.findViewById(R.id.txt_logout)).getText().toString());

        // The same row now signs in again, by e-mail.
        home.findViewById(R.id.frame_logout).performClick();
        Intent options = shadowOf(home).getNextStartedActivity();
        assertEquals(SignInOptionsActivity.class.getName(), options.getComponent().getClassName());
        // The home is paused and stopped as it would be when the sign-in screen covers it; restart
        // and resume below bring it back.
        controller.pause().stop();
        LoginActivityV2 login = Robolectric.buildActivity(LoginActivityV2.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes itself once the sign-in succeeds, so isFinishing is the sign
        // of success.
        waitFor(login::isFinishing);

        // Handing RESULT_OK to the home for the options screen it started, then restarting and
        // resuming it, makes it re-read the now signed-in user.
        shadowOf(home).receiveResult(options, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frame_logout).getVisibility());
    }

    @Test
    public void aPaidOrderWaitingForItsUploadIsOfferedWithoutTheDraftDialogBeside() throws Exception {
        String email = "buyer" + System.nanoTime() + "@example.com";
        StubServers.start(0);
        StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
        // A paid project whose book id matches the first order below, so this phone holds that
        // order's book.
        PrintProject paid = new PrintProject();
        paid.setTitle("Paid prints");
        paid.setProductId(2);
        paid.setState(PrintProject.State.PAID);
        paid.setGpsBookId("book-on-this-phone");
        PrintProjectDatabaseHelper.saveProject(paid, app);
        // A saved draft with a fresh created time, the kind that the drafts dialog could otherwise
        // offer at start-up.
        PrintProject draft = new PrintProject();
        draft.setTitle("Draft prints");
        draft.setProductId(2);
        draft.setState(PrintProject.State.SAVED);
        draft.setCreatedTime(System.currentTimeMillis());
        PrintProjectDatabaseHelper.saveProject(draft, app);
        // Both orders are paid and not yet sent; the later one's book was made on another phone.
        placeOrder(email, "stripe", "book-on-this-phone");
        placeOrder(email, "stripe", "book-on-another-phone");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");

        startHome();
        waitFor(() -> showing(FailedUploadDialog.class));
        // The extra idle gives any later dialog the chance to show before its absence is asserted.
        idle();
        assertFalse(showing(ContinueEditingDialog.class));
    }

    private static boolean showing(Class<? extends Dialog> type) {
        // Every dialog shown so far is checked, so one covered by a later dialog still counts.
        // isShowing leaves out dismissed ones.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) return true;
        }
        return false;
    }

    private static String deviceId() {
        // Null until the app has obtained its messaging device id; the tests wait on this before
        // placing orders.
        return ((StoryApplication) RuntimeEnvironment.getApplication()).getFirebaseDeviceId();
    }

    /** An order of this device placed in the store (cod: pay at pick-up, stripe: paid by card), with these books; returns its id. */
    private static int placeOrder(String email, String paymentCode, String... bookIds) throws Exception {
        // Creates a cart for the e-mail and device, adds each book under one fixed SKU, then
        // finalizes with the payment code. Card orders are paid with a confirmed card payment; the
        // others are settled with a successful payment postback. With no book ids the cart is
        // finalized empty.
        OpenCartInterfaceV2 store = OpenCartManagerV2.getInstance().getOpenCartInterface();
        CreateCartRequest cart = new CreateCartRequest();
        cart.setKey("key");
        cart.setEmail(email);
        cart.setDeviceId(deviceId());
        int orderId = store.createCart(cart).execute().body().getOrderId();
        for (String bookId : bookIds) {
            AddCartProductRequest book = new AddCartProductRequest();
            book.setKey("key");
            book.setOrderId(orderId);
            book.setBookId(bookId);
            book.setSku("PR-10X15");
            assertTrue(store.addCartProduct(book).execute().isSuccessful());
        }
        UpdateCartRequest finalize = new UpdateCartRequest();
        finalize.setKey("key");
        finalize.setEmail(email);
        finalize.setOrderId(orderId);
        finalize.setPaymentCode(paymentCode);
        store.finalizeCart(finalize).execute();
        // The card path returns early, so a card order never also gets a postback.
        if ("stripe".equals(paymentCode)) {
            CreateStripePaymentRequest card = new CreateStripePaymentRequest();
            card.setKey("key");
            card.setEmail(email);
            card.setOrderId(orderId);
            card.setPaymentConfirm(true);
            card.setPaymentMethodId("pm_card");
            assertTrue(store.createStripePayment(card).execute().isSuccessful());
            return orderId;
        }
        PaymentPostBackRequest paid = new PaymentPostBackRequest();
        paid.setKey("key");
        paid.setOrderId(orderId);
        paid.setPaymentCode(paymentCode);
        paid.setSuccess(true);
        assertTrue(store.paymentPostBack(paid).execute().isSuccessful());
        return orderId;
    }

    /** The list's rows (clickable nodes with texts), top to bottom. */
    private static List<SemanticsNode> rows(Activity activity) {
        List<SemanticsNode> rows = new ArrayList<>();
        // Walks the merged semantics tree, so a clickable row's child texts come merged into one
        // node with the onClick action. Deactivated nodes are skipped.
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(composeRoot(activity.getWindow().getDecorView()).getSemanticsOwner(), true, true)) {
            if (node.getConfig().contains(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick())
                    && node.getConfig().contains(SemanticsProperties.INSTANCE.getText())) {
                rows.add(node);
            }
        }
        // Sorting by each node's top in the window gives the on-screen order, so index 0 is the
        // top row.
        rows.sort((a, b) -> Float.compare(a.getBoundsInWindow().getTop(), b.getBoundsInWindow().getTop()));
        return rows;
    }

    private static String text(SemanticsNode node) {
        StringBuilder out = new StringBuilder();
        // Joins every text the node shows, one per line, so a contains check can match any piece
        // of the row.
        for (AnnotatedString s : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) {
            out.append(s.getText()).append('\n');
        }
        return out.toString();
    }

    /** The Compose node on the screen that shows this text, or null. */
    private static SemanticsNode composeText(Activity activity, String text) {
        RootForTest root = composeRoot(activity.getWindow().getDecorView());
        // Returns the first node showing exactly the given text; a node whose texts only contain
        // it as part does not match.
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(root.getSemanticsOwner(), true, true)) {
            SemanticsConfiguration config = node.getConfig();
            if (config.contains(SemanticsProperties.INSTANCE.getText())) {
                for (AnnotatedString shown : config.get(SemanticsProperties.INSTANCE.getText())) {
                    if (shown.getText().equals(text)) return node;
                }
            }
        }
        return null;
    }

    private static RootForTest composeRoot(View view) {
        // Depth-first search of the view tree from the given view; the first view that is a
        // Compose test root ends the search, and none gives null.
        if (view instanceof RootForTest) return (RootForTest) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RootForTest root = composeRoot(((ViewGroup) view).getChildAt(i));
                if (root != null) return root;
            }
        }
        return null;
    }

    /** Starts the home with photo access, closes the tips (checking their pages) and picks the first market. */
    private static ActivityController<LaunchPhotocardActivity> startHome() throws Exception {
        StubServers.start(0);
        // Stub native libraries and a folder-backed media provider, registered under the "media"
        // authority, let the photo code run without a device.
        stubnative.NativeLibraries.load();
        Robolectric.setupContentProvider(stubmedia.FolderMediaStore.class, "media");
        // With these permissions already granted, the home goes past its photo-access gate at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.ACCESS_MEDIA_LOCATION");
        // setup runs create, start, resume and makes the activity visible, so its views are
        // measured before the checks below.
        ActivityController<LaunchPhotocardActivity> controller = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup();
        LaunchPhotocardActivity home = controller.get();
        idle();
        View tips = home.findViewById(R.id.frmTipsPager);
        assertEquals(View.VISIBLE, tips.getVisibility());
        TextView title = tips.findViewById(R.id.tvTipsTitle);
        // The tips open on their first page, and its title, image and description each have a
        // laid-out height.
        assertEquals(home.getString(R.string.txt_tutorial_first_launch_title_1), title.getText().toString());
        assertTrue(title.getHeight() > 0 && tips.findViewById(R.id.ivTipsImage).getHeight() > 0
                && tips.findViewById(R.id.tvTipsDescription).getHeight() > 0);
        png(home, "tips");
        tap(home, home.findViewById(R.id.tvCloseTips));
        assertEquals(View.GONE, tips.getVisibility());

        // The market list gets its adapter only once the markets arrive from the server; until
        // then the start button has nothing to choose.
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.rv_markets)).getAdapter() != null);
        tap(home, home.findViewById(R.id.btn_start));
        RecyclerView grid = home.findViewById(R.id.rvAllCategoriesGrid);
        // The banner row appears in the grid once the chosen market's categories have loaded.
        waitFor(() -> grid.findViewById(R.id.vpBanners) != null);
        idle();
        // the help journey's popups, dismissed one by one as a user does
        for (int i = 0; i < 20 && home.findViewById(R.id.spotlight).getVisibility() == View.VISIBLE; i++) {
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
            idle();
        }
        return controller;
    }

    private static String nameAt(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
        // A position not yet bound has no holder; scrolling to it and idling binds it.
        if (holder == null) {
            grid.scrollToPosition(position);
            idle();
            holder = grid.findViewHolderForAdapterPosition(position);
        }
        TextView name = holder.itemView.findViewById(R.id.txt_name);
        // A cell without a name view, such as the banner row, gives an empty name, so the search
        // goes on.
        return name == null ? "" : name.getText().toString();
    }

    /** A finger's tap on the middle of the view, through the window as a user's tap comes. */
    static void tap(Activity activity, View view) {
        tap(activity.getWindow().getDecorView(), view);
    }

    static void tap(View root, View view) {
        // A view with no width or height can't be hit by a touch, so the test fails early with a
        // clear message.
        assertTrue("not tappable: 0 px", view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Halving the view's size from its window location gives its centre: a 100 x 40 view at
        // 10,200 is tapped at 60,220.
        tapAt(root, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's tap on the middle of a Compose node. */
    static void tap(Activity activity, SemanticsNode node) {
        // Compose bounds are already in window coordinates, so their centre can go straight to
        // tapAt.
        androidx.compose.ui.geometry.Rect at = node.getBoundsInWindow();
        tapAt(activity.getWindow().getDecorView(), (at.getLeft() + at.getRight()) / 2, (at.getTop() + at.getBottom()) / 2);
    }

    static void tapAt(View root, float x, float y) {
        // A point beyond the root's width or height would hit nothing, so the tap is refused
        // there.
        assertTrue("not on screen", x < root.getWidth() && y < root.getHeight());
        long t = SystemClock.uptimeMillis();
        // Down and up share one start time and one point, 50 ms apart, so the views see a single
        // tap and not a drag or a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The idle runs the click handlers the up event posted.
        idle();
    }

    static void idle() {
        // Advancing the looper clock by 500 ms runs tasks posted with delays as well, such as
        // short animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Runs the main looper until the condition holds; the servers answer on their own threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty seconds of real time. Each round advances the looper 50 ms and sleeps 20 ms so
        // the server threads can answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The screen as drawn, under target/. */
    static void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's current size; a zero size would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written as home-<name>.png in the target directory, which must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
