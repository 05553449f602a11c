package ai.ixritra.aibooks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.dalridex.ixritra.story.StoryApplication;
import ai.ixritra.aibooks.account.OrderHistoryActivity;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartInterfaceV2;
import ai.ixritra.aibooks.checkout.opencart.request.CreateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.PaymentPostBackRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.notifications.NotificationActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwnerKt;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServers;

/**
 * The home screen starts behind its photo-access gate: without the permissions the request
 * screen shows and the home page stays hidden. With them, the device's messaging token lets the
 * badge count the store's new notifications for this device, the drawer's Notifications list them,
 * and Log out sign the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchPhotocardActivityTest {

    @Before
    public void setUp() {
        // The clients keep the base URL they were made with: make them again on this server.
        ReflectionHelpers.setStaticField(OpenCartManagerV2.class, "instance", null);
    }

    @After
    public void stopServers() {
        StubServers.stop();
    }

    /** Runs the main looper until the condition holds; the servers answer on their own threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Starts the home as the start command does, and waits for this device's messaging token. */
    private ActivityController<LaunchPhotocardActivity> startHome() throws Exception {
        StubServers.start(0);
        stubnative.NativeLibraries.load();
        Robolectric.setupContentProvider(stubmedia.FolderMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.ACCESS_MEDIA_LOCATION");
        ActivityController<LaunchPhotocardActivity> home = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup();
        waitFor(() -> deviceId() != null);
        return home;
    }

    private static String deviceId() {
        return ((StoryApplication) RuntimeEnvironment.getApplication()).getFirebaseDeviceId();
    }

    /** An order of this device placed in the store (pay at pick-up); returns its id. */
    private static int placeOrder(String email) throws Exception {
        OpenCartInterfaceV2 store = OpenCartManagerV2.getInstance().getOpenCartInterface();
        CreateCartRequest cart = new CreateCartRequest();
        cart.setKey("key");
        cart.setEmail(email);
        cart.setDeviceId(deviceId());
        int orderId = store.createCart(cart).execute().body().getOrderId();
        UpdateCartRequest finalize = new UpdateCartRequest();
        finalize.setKey("key");
        finalize.setEmail(email);
        finalize.setOrderId(orderId);
        finalize.setPaymentCode("cod");
        store.finalizeCart(finalize).execute();
        PaymentPostBackRequest paid = new PaymentPostBackRequest();
        paid.setKey("key");
        paid.setOrderId(orderId);
        paid.setPaymentCode("cod");
        paid.setSuccess(true);
        assertTrue(store.paymentPostBack(paid).execute().isSuccessful());
        return orderId;
    }

    /** The list's rows (clickable nodes with texts), top to bottom. */
    private static List<SemanticsNode> rows(Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        View root = ((ViewGroup) content).getChildAt(0);
        List<SemanticsNode> rows = new ArrayList<>();
        for (SemanticsNode node : SemanticsOwnerKt.getAllSemanticsNodes(((RootForTest) root).getSemanticsOwner(), true, true)) {
            if (node.getConfig().contains(androidx.compose.ui.semantics.SemanticsActions.INSTANCE.getOnClick())
                    && SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText()) != null) {
                rows.add(node);
            }
        }
        rows.sort((a, b) -> Float.compare(a.getBoundsInWindow().getTop(), b.getBoundsInWindow().getTop()));
        return rows;
    }

    private static String text(SemanticsNode node) {
        StringBuilder out = new StringBuilder();
        for (AnnotatedString s : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) {
            out.append(s.getText()).append('\n');
        }
        return out.toString();
    }

    /** A finger's tap at the middle of the node. */
    private static void tap(Activity activity, SemanticsNode node) {
        Rect bounds = node.getBoundsInWindow();
        float x = (bounds.getLeft() + bounds.getRight()) / 2, y = (bounds.getTop() + bounds.getBottom()) / 2;
        long now = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homeWaitsForPhotoAccess() {
        LaunchPhotocardActivity activity = Robolectric.buildActivity(LaunchPhotocardActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmPermissionBg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frm_home).getVisibility());
    }

    @Test
    public void newNotificationsShowOnTheBadgeAndListNewestFirstAndATapOpensTheOrder() throws Exception {
        ActivityController<LaunchPhotocardActivity> controller = startHome();
        LaunchPhotocardActivity home = controller.get();
        int first = placeOrder("buyer@example.com");
        Thread.sleep(5);
        int second = placeOrder("buyer@example.com");

        controller.pause().resume();
        TextView badge = home.findViewById(R.id.txt_notification_count);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

        home.findViewById(R.id.frame_notifications).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());
        NotificationActivity list = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        waitFor(() -> rows(list).size() == 2);
        List<SemanticsNode> rows = rows(list);
        assertTrue(text(rows.get(0)).contains("Your order " + second + " "));
        assertTrue(text(rows.get(1)).contains("Your order " + first + " "));

        tap(list, rows.get(0));
        Intent order = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderHistoryActivity.class.getName(), order.getComponent().getClassName());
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
        LaunchPhotocardActivity home = controller.get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogout).getVisibility());

        home.findViewById(R.id.btnLogout).performClick();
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
        controller.pause().stop();
        LoginActivityV2 login = Robolectric.buildActivity(LoginActivityV2.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);

        shadowOf(home).receiveResult(options, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnLogout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.frame_logout).getVisibility());
    }
}
