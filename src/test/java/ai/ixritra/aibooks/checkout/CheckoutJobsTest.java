/*
 * Runs CheckoutActivity, the order history, the upload screen and the account screen under
 * Robolectric against servers that StubServers starts, calling the store and print-server clients
 * both through the screens and directly to check what those servers hold. setUp resets the
 * singleton clients, clears the cart and order id, sets market 1, and registers and signs in a
 * customer with a unique email for each test. Most tests save a two-photo prints project, add it
 * to the cart with ACTION_ADD_ITEM and wait for that one item; helpers then choose pick-up or
 * delivery and submit the order. Polling runs the paused main looper while the servers answer, so
 * failures show as timeouts of waitFor.
 */
package ai.ixritra.aibooks.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.account.OrderHistoryActivity;
import ai.ixritra.aibooks.account.fragment.AddNewAddressFragment;
import ai.ixritra.aibooks.checkout.fragment.AddressListFragment;
import ai.ixritra.aibooks.checkout.fragment.OrderConfirmationFragmentV2;
import ai.ixritra.aibooks.checkout.fragment.PaymentMethodFragment;
import ai.ixritra.aibooks.checkout.fragment.PickUpInformationFragment;
import ai.ixritra.aibooks.checkout.fragment.PickUpListFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartSummaryFragment;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryResult;
import ai.ixritra.aibooks.checkout.opencart.request.DeleteCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetNearestStoresRequest;
import ai.ixritra.aibooks.checkout.opencart.request.OrderHistoryRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.dalridex.ixritra.gps.GetFilesRequest;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.puppibook.app.R;
import com.stripe.android.view.CardInputWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServers;

/**
 * The checkout as the app joins it, against the store and print-server replacements: adding a
 * project to the cart uploads its photos and layout, paying in store places the order, a card
 * payment ends at the billing stand-in's refusal, and showing the cart reuses the verified cart.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {
    private StoryApplication app;
    /**
     * Made unique with nanoTime, so each test registers and signs in as a different customer and
     * reads only that customer's order history.
     */
    private String email;

    @Before
    public void setUp() throws Exception {
        // Started before the singletons are cleared, so the clients rebuilt afterwards are made
        // for this server.
        StubServers.start(0);
        // The clients keep the base URL they were made with: make them again on this server.
        ReflectionHelpers.setStaticField(OpenCartManagerV2.class, "instance", null);
        ReflectionHelpers.setStaticField(GPSManager.class, "instance", null);
        ReflectionHelpers.setStaticField(OpenCartRepository.class, "instance", null);
        app = (StoryApplication) RuntimeEnvironment.getApplication();
        // A minimal market with id 1; the account test switches from it to id 2.
        app.setMarket(new Gson().fromJson("{\"marketId\":1,\"storeName\":\"Store\"}", Market.class));
        // 0 means no open order: adding to the cart raises it above 0, and placing an order or
        // dropping a mismatched cart sets it back to 0.
        app.setOrderId(0);
        // The application's cart is emptied, so addToCart's wait for one item only sees the
        // project it adds.
        app.getShoppingCartItems().clear();
        email = "buyer" + System.nanoTime() + "@example.com";
        // Runs synchronously with execute(), so the customer exists on the store before any screen
        // asks for it.
        OpenCartManagerV2.getInstance().getOpenCartInterface()
                .registerUser("key", "Ann", "Buyer", email, "secret1", "secret1", 0, "").execute();
        // The returned sign-in task is not awaited here; it completes while later waits run the
        // looper.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1");
    }

    /** Runs the main looper until the condition holds; the servers answer on their own threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 20 s of wall-clock time rather than a count of rounds; each round advances
        // the looper 50 ms and then sleeps 20 ms. A condition that already holds returns at once,
        // and an exception thrown by the condition fails the test straight away.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** A saved prints project of two photos. */
    private PrintProject printsProject() throws IOException {
        // Writes two 60×40 JPEGs, one red and one blue, each one print, under product id 2; the
        // nanoTime suffix keeps file names distinct across calls, and the print-server check later
        // looks those names up.
        PrintProject project = new PrintProject();
        project.setTitle("Prints");
        project.setProductId(2);
        project.setCreatedTime(System.currentTimeMillis());
        List<PrintItem> items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            File photo = new File(app.getFilesDir(), "photo" + i + "-" + System.nanoTime() + ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(i == 0 ? Color.RED : Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            PrintItem item = new PrintItem();
            item.setPath(photo.getAbsolutePath());
            item.setQuantity(1);
            item.setWidth(60);
            item.setHeight(40);
            items.add(item);
        }
        project.setPrintItems(items);
        // Saved before being returned, since addToCart passes only the project's id.
        PrintProjectDatabaseHelper.saveProject(project, app);
        return project;
    }

    /**
     * Launches the checkout with the add action and the project's id, then waits until the
     * activity's cart holds exactly one item.
     */
    private CheckoutActivity addToCart(PrintProject project) throws Exception {
        Intent intent = new Intent(app, CheckoutActivity.class);
        intent.setAction(CheckoutActivity.ACTION_ADD_ITEM);
        intent.putExtra("project.id", project.getId());
        final CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        waitFor(() -> activity.getShoppingCartItems().size() == 1);
        return activity;
    }

    @Test
    public void addedProjectIsInTheCartAndItsFilesReachThePrintServer() throws Exception {
        PrintProject project = printsProject();
        final CheckoutActivity activity = addToCart(project);

        ShoppingCartItem item = activity.getShoppingCartItems().get(0);
        // Adding the first item opens an order on the store, so the id rises above the 0 set in
        // setUp.
        assertTrue(app.getOrderId() > 0);
        // The store's cart line must be attached to the item.
        assertNotNull(item.getOcCartItem());
        // two prints at the product's tier price of 0.35
        waitFor(() -> activity.getTxtPrice().getText().toString().endsWith("0.70"));

        // Uploads continue in the background after the item appears; UPLOADING_COMPLETED marks
        // their end.
        waitFor(() -> item.getState() == ShoppingCartItem.State.UPLOADING_COMPLETED);
        // The print server's book id must be written back to the saved project.
        assertEquals(item.getBookId(), PrintProjectDatabaseHelper.getProjectById(app, project.getId()).getGpsBookId());
        // The layout file written for the upload names the same book.
        JsonObject layout = JsonParser.parseReader(new FileReader(item.getLayoutFilePath())).getAsJsonObject();
        assertEquals(item.getBookId(), layout.get("bookId").getAsString());
        GetFilesRequest request = new GetFilesRequest();
        List<String> names = new ArrayList<>();
        for (PrintItem printItem : project.getPrintItems()) {
            names.add(new File(printItem.getPath()).getName());
        }
        request.setFiles(names);
        GPSManager gps = GPSManager.getInstance();
        // Asks the print server which of the photo file names it holds for the book; all must be
        // found, so two names sent means two found.
        assertEquals(names.size(), gps.getGpsInterface().getFileList(gps.getGpsAuth(), item.getBookId(), request)
                .execute().body().getFound().size());
    }

    /** Chooses pick-up at the nearest store, as the pick-up screens do. */
    private void pickUpAtNearestStore(CheckoutActivity activity) throws IOException {
        // A fixed point, with k as the distance unit; the first store in the server's answer is
        // the one chosen.
        GetNearestStoresRequest near = new GetNearestStoresRequest();
        near.setKey("key");
        near.setLatitudeFrom(51.51);
        near.setLongitudeFrom(-0.12);
        near.setDistanceUnit("k");
        activity.setSelectedPickUpLocation(OpenCartManagerV2.getInstance().getOpenCartInterface()
                .getNearestStores(near).execute().body().getStores().get(0));
        activity.setPickUpInStore(true);
    }

    @Test
    public void pickUpSearchByNameListsTheStoresNearThePlace() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        PickUpListFragment pickUp = new PickUpListFragment();
        // replaceFragment is called directly, skipping the screens that would normally lead here.
        activity.replaceFragment(pickUp);
        waitFor(() -> pickUp.getView() != null);
        EditText search = activity.findViewById(R.id.edit_search);
        search.requestFocus();
        search.setText("Deansgate");
        // The prediction popup is a private field of the fragment, read by reflection; the wait
        // lasts until it shows.
        final ListPopupWindow predictions = ReflectionHelpers.getField(pickUp, "popupWindow");
        waitFor(predictions::isShowing);
        // Picking the first prediction fills the list with stores near that place.
        predictions.performItemClick(0);
        final RecyclerView stores = activity.findViewById(R.id.rv_address_list);
        waitFor(() -> stores.getChildCount() > 0);
        assertEquals("Deansgate Photo Shop", text(stores.getChildAt(0), R.id.txt_name));
    }

    @Test
    public void summaryPricesTheCartAndAppliesOnlyValidVouchers() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        pickUpAtNearestStore(activity);
        activity.replaceFragment(new ShoppingCartSummaryFragment());
        // The summary's price request has answered once isNeedToFetchPrices turns false.
        waitFor(() -> !activity.isNeedToFetchPrices());
        double total = activity.getGrandTotal();
        assertTrue(total > 0);
        assertEquals(0, activity.getDiscount(), 0.001);
        // the line the confirmation shows (its quantity times its price) is the subtotal
        ShoppingCartItem item = activity.getShoppingCartItems().get(0);
        // The subtotal must equal the shown quantity times the store's unit price for the single
        // item.
        assertEquals(activity.getCartSubTotal(), item.getDisplayQuantity() * item.getOcCartItem().getPrice(), 0.001);

        EditText voucher = activity.findViewById(R.id.edit_voucher_code);
        voucher.setText("WELCOME10");
        activity.findViewById(R.id.btn_apply).performClick();
        // A valid code gives a positive discount and is kept as the activity's voucher.
        waitFor(() -> activity.getDiscount() > 0);
        assertEquals("WELCOME10", activity.getVoucher());
        // The grand total drops by exactly the discount: 5.00 with 0.50 off must give 4.50.
        assertEquals(total - activity.getDiscount(), activity.getGrandTotal(), 0.001);

        voucher.setText("NOSUCHCODE");
        activity.findViewById(R.id.btn_apply).performClick();
        // An unknown code leaves the kept voucher empty and clears the text field.
        waitFor(() -> activity.getVoucher().isEmpty());
        assertEquals("", voucher.getText().toString());
    }

    @Test
    public void summaryLeftBeforeTheStoreAnswersStillKeepsTheTotal() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        pickUpAtNearestStore(activity);
        activity.replaceFragment(new ShoppingCartSummaryFragment());
        // Commits the fragment now, so the pop below removes it rather than a pending transaction.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Back, before the store's total arrives.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The price answer still arrives after the fragment is gone and must still set a positive
        // total.
        waitFor(() -> !activity.isNeedToFetchPrices());
        assertTrue(activity.getGrandTotal() > 0);
        // the help tour that follows the answer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void uploadsPauseWhenTheNetworkIsLostAndResumeWhenItReturns() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        final ShoppingCartItem item = activity.getShoppingCartItems().get(0);
        waitFor(() -> item.getState() == ShoppingCartItem.State.UPLOADING_COMPLETED);

        // Puts the item back into uploading, so losing the network has an upload to pause.
        item.setState(ShoppingCartItem.State.UPLOADING_FILES);
        // onLost is called directly with a null network; it must mark the item paused with its
        // layout not uploaded.
        activity.networkCallback.onLost(null);
        assertEquals(ShoppingCartItem.State.UPLOAD_PAUSED, item.getState());
        assertTrue(!item.isLayOutUploaded());

        // Availability restarts the uploads, which run to completion and upload the layout again.
        activity.networkCallback.onAvailable(null);
        waitFor(() -> item.getState() == ShoppingCartItem.State.UPLOADING_COMPLETED);
        assertTrue(item.isLayOutUploaded());
    }

    @Test
    public void layoutWhoseRegisterFailsIsRegisteredAgainWhenUploadsResume() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        final ShoppingCartItem item = activity.getShoppingCartItems().get(0);
        waitFor(() -> item.getState() == ShoppingCartItem.State.UPLOADING_COMPLETED);

        // The print server cannot be reached while the layout is registered again.
        GPSManager gps = GPSManager.getInstance();
        // StubServers.start returns a server's base URL; the down path beneath it is set as the
        // print-server URL, and the singleton is dropped so the next client is built on that URL.
        System.setProperty("puppibook.gps.url", StubServers.start(0) + "down/");
        ReflectionHelpers.setStaticField(GPSManager.class, "instance", null);
        item.setState(ShoppingCartItem.State.UPLOADING_FILES);
        // Clearing the flag makes checkUploadProgress register the layout again, this time against
        // the down URL.
        item.setLayOutUploaded(false);
        activity.checkUploadProgress();
        // The failure is observed through the item's log text, not through its state.
        waitFor(() -> item.getLog().contains("response.isSuccessful() is false!"));
        // Puts the working client back, so the retry on availability reaches the print server and
        // completes.
        ReflectionHelpers.setStaticField(GPSManager.class, "instance", gps);

        activity.networkCallback.onAvailable(null);
        waitFor(() -> item.getState() == ShoppingCartItem.State.UPLOADING_COMPLETED);
        assertTrue(item.isLayOutUploaded());
    }

    @Test
    public void newDeliveryAddressLeadsToTheShippingMethods() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        deliverToNewAddress(activity);
        // More than one shipping method is offered, and the first is selected by default.
        assertTrue(activity.getShippingMethods().size() > 1);
        assertEquals(activity.getShippingMethods().get(0), activity.getSelectedShippingMethod());
    }

    /** Adds a delivery address on the address screens and goes on to the shipping methods. */
    private void deliverToNewAddress(final CheckoutActivity activity) throws Exception {
        activity.replaceFragment(new AddressListFragment());
        // Waits for the address list to show exactly one row.
        waitFor(() -> activity.findViewById(R.id.rv_address_list) != null
                && ((RecyclerView) activity.findViewById(R.id.rv_address_list)).getChildCount() == 1);
        // The only row is the one that adds an address.
        ((RecyclerView) activity.findViewById(R.id.rv_address_list)).getChildAt(0).performClick();
        // The form is ready once its country spinner has entries; the country itself is left at
        // the spinner's default.
        waitFor(() -> activity.findViewById(R.id.spinner_country) != null
                && ((Spinner) activity.findViewById(R.id.spinner_country)).getCount() > 0);

        // Field ids and values are paired by index, so both arrays must keep the same order and
        // length.
        int[] fields = {R.id.edit_first_name, R.id.edit_last_name, R.id.edit_line_1, R.id.edit_city, R.id.edit_post_code, R.id.edit_phone};
        String[] values = {"Ann", "Buyer", "1 High Street", "London", "N1 1AA", "0207 000 0000"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        // Next saves the address and returns to the list with it selected.
        activity.getBtnNext().performClick();
        waitFor(() -> activity.getSelectedAddress() != null
                && activity.getSupportFragmentManager().findFragmentByTag("AddressListFragment").isVisible());
        assertEquals("1 High Street", activity.getSelectedAddress().getLine1());

        // Next ignores a second tap within a second.
        Thread.sleep(1100);
        // The 1100 ms sleep above clears the one-second ignore window by 100 ms, so this second
        // Next moves on to the shipping methods.
        activity.getBtnNext().performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ShippingMethodsFragment") != null);
    }

    @Test
    public void deliveryOrderIsPricedAndStoredWithTheQuantityOfItsAddress() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        deliverToNewAddress(activity);
        activity.replaceFragment(new ShoppingCartSummaryFragment());
        waitFor(() -> !activity.isNeedToFetchPrices());
        // one set of two prints at 0.35, standard delivery 4.99
        assertEquals(0.70, activity.getCartSubTotal(), 0.001);
        // 5.69 is the 0.70 subtotal plus 4.99 standard delivery.
        assertEquals(5.69, activity.getGrandTotal(), 0.001);

        activity.submitOrder();
        // The order id returning to 0 marks the order as placed.
        waitFor(() -> app.getOrderId() == 0);
        // This test's new customer has placed one order, so index 0 is that order.
        OrderHistoryResult order = history().get(0);
        // The stored quantity is 1, one set, not the two prints inside it.
        assertEquals(1, order.getOrders().get(0).getQuantity().intValue());
        assertEquals(5.69, order.getGrandTotal(), 0.001);
        assertEquals("1 High Street", order.getShippingAddress().getAddress1());
    }

    private List<OrderHistoryResult> history() throws IOException {
        // Fetches this test's customer's order history synchronously from the store.
        OrderHistoryRequest history = new OrderHistoryRequest();
        history.setKey("key");
        history.setEmail(email);
        return OpenCartManagerV2.getInstance().getOpenCartInterface().getOrderHistory(history).execute().body().getResults();
    }

    /** Pays the cart in store and returns the placed order from the store's history. */
    private OrderHistoryResult placeOrderInStore(final CheckoutActivity activity) throws Exception {
        // Read before submitting, because placing the order resets the application's id to 0.
        final int orderId = app.getOrderId();
        pickUpAtNearestStore(activity);
        // Cash on pick-up, so no card step comes between submitting and placing the order.
        activity.setCashOnPickup(true);

        activity.submitOrder();
        waitFor(() -> app.getOrderId() == 0);
        // The activity keeps the paid order's id after the application's id is reset.
        assertEquals(orderId, activity.getPaidOrderId());
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("OrderConfirmationFragmentV2") instanceof OrderConfirmationFragmentV2);

        OrderHistoryResult order = history().get(0);
        // The history gives order ids as strings, hence valueOf.
        assertEquals(String.valueOf(orderId), order.getOrderId());
        return order;
    }

    @Test
    public void payingInStorePlacesTheOrder() throws Exception {
        CheckoutActivity activity = addToCart(printsProject());
        placeOrderInStore(activity);
        // Paying marks the saved project PAID.
        assertEquals(PrintProject.State.PAID, activity.getShoppingCartItems().get(0).getPrintProject().getState());
        // the pick-up store's hours open with Monday's
        View confirmation = activity.getSupportFragmentManager().findFragmentByTag("OrderConfirmationFragmentV2").getView();
        // The Monday line is the localised day label, a colon and a space, then the store's Monday
        // hours.
        assertEquals(app.getString(R.string.txt_monday) + ": " + activity.getSelectedPickUpLocation().getMonday(),
                text(confirmation, R.id.txt_monday));
    }

    @Test
    public void reorderPutsThePaidBookInANewCart() throws Exception {
        CheckoutActivity paid = addToCart(printsProject());
        String oldBookId = paid.getShoppingCartItems().get(0).getBookId();
        OrderHistoryResult order = placeOrderInStore(paid);
        // Empties the application's cart, so the reorder's wait for one item sees only the
        // reordered book.
        app.getShoppingCartItems().clear();

        Intent intent = new Intent(app, CheckoutActivity.class);
        intent.setAction(CheckoutActivity.ACTION_REORDER_ITEM);
        // The paid order's lines are passed as JSON in the orderItems extra.
        intent.putExtra("orderItems", new Gson().toJson(order.getOrders()));
        final CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
        waitFor(() -> activity.getShoppingCartItems().size() == 1);

        ShoppingCartItem item = activity.getShoppingCartItems().get(0);
        assertEquals(ShoppingCartItem.State.REORDER_ITEM, item.getState());
        // The reordered item gets a new book id, different from the paid book's.
        assertTrue(!oldBookId.equals(item.getBookId()));
        // The reorder also opens a new order on the store.
        assertTrue(app.getOrderId() > 0);
    }

    /** Opens the order history and waits for its single row. */
    private View historyRow() throws Exception {
        // A new history screen is built on each call, so every call shows the order's current
        // state; the wait expects exactly one row.
        final OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
        waitFor(() -> ((RecyclerView) history.findViewById(R.id.rv_orders_list)).getChildCount() == 1);
        return ((RecyclerView) history.findViewById(R.id.rv_orders_list)).getChildAt(0);
    }

    private static String text(View row, int id) {
        // Casts without checks, so id must name a TextView inside row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Native graphics, so writePng saves the history screen as it is actually drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void historyShowsThePickUpOrderAtItsStoreUploadFilesWhileDueAndOrderAgainOnceShipped() throws Exception {
        // The cart's upload waits (as when the app is left before it runs): the order is placed with its files due.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // While the override is in place, any AsyncTask executed is dropped instead of run.
        CheckoutActivity paid = addToCart(printsProject());
        // null restores the default executor for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(null);
        final ShoppingCartItem item = paid.getShoppingCartItems().get(0);
        pickUpAtNearestStore(paid);
        paid.setCashOnPickup(true);
        paid.submitOrder();
        waitFor(() -> app.getOrderId() == 0);
        // The order was placed with its files still due, so the upload-progress step follows.
        assertNotNull(paid.getSupportFragmentManager().findFragmentByTag("UploadProgressFragment"));

        View row = historyRow();
        assertEquals(app.getString(R.string.txt_pick_up_address), text(row, R.id.txt_delivery));
        assertEquals("Strand Photo Shop", text(row, R.id.txt_delivery_name).trim());
        assertEquals("1 Strand", text(row, R.id.txt_delivery_address_1));
        assertEquals("London, United Kingdom", text(row, R.id.txt_delivery_address_2));
        assertEquals("Processing", text(((RecyclerView) row.findViewById(R.id.rv_order_items)).getChildAt(0), R.id.txt_status));
        // Upload files shows while files are due; Order again is invisible but still takes its
        // space.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_upload_files).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_order_again).getVisibility());

        // Upload files sends the book's files; once received, neither Upload files nor Order again.
        row.findViewById(R.id.btn_upload_files).performClick();
        // Upload now in the dialog starts the upload screen through the application, which records
        // the started intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_upload_now).performClick();
        final UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The confirmation frame shows once the book's files are sent.
        waitFor(() -> upload.findViewById(R.id.frm_confirmation).getVisibility() == View.VISIBLE);
        // A freshly built row shows the received files: Upload files invisible, Order again gone.
        row = historyRow();
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_upload_files).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.btn_order_again).getVisibility());

        // The print lab ships the book: Order again puts it into a new cart.
        assertTrue(StubServers.shipBook(item.getBookId()));
        // Rebuilt after shipping, the row now shows Shipped and Order again.
        row = historyRow();
        // Writes the history screen to target/order-history.png.
        writePng(row.getRootView(), "order-history.png");
        assertEquals("Shipped", text(((RecyclerView) row.findViewById(R.id.rv_order_items)).getChildAt(0), R.id.txt_status));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_order_again).getVisibility());
        app.getShoppingCartItems().clear();
        row.findViewById(R.id.btn_order_again).performClick();
        // Order again starts the checkout with the reorder action through the application.
        Intent reorder = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckoutActivity.ACTION_REORDER_ITEM, reorder.getAction());
        final CheckoutActivity activity = Robolectric.buildActivity(CheckoutActivity.class, reorder).setup().get();
        waitFor(() -> activity.getShoppingCartItems().size() == 1);
        assertEquals(ShoppingCartItem.State.REORDER_ITEM, activity.getShoppingCartItems().get(0).getState());
    }

    @Test
    public void orderDetailsLeftBeforeTheStoreAnswersDoNotCrashTheApp() throws Exception {
        OrderHistoryResult order = placeOrderInStore(addToCart(printsProject()));
        // Only create and start run, so the details request is still in flight while its progress
        // bar shows.
        ActivityController<OrderHistoryActivity> details = Robolectric.buildActivity(OrderHistoryActivity.class,
                new Intent(app, OrderHistoryActivity.class).putExtra("orderId", order.getOrderId())).create().start();
        // progressBar is a private field, read by reflection so it can still be checked after the
        // screen is destroyed.
        final View progressBar = ReflectionHelpers.getField(details.get(), "progressBar");
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        // Back, before the order's details arrive.
        details.stop().destroy();
        // The late answer must hide the progress bar on the destroyed screen without throwing.
        waitFor(() -> progressBar.getVisibility() == View.GONE);
    }

    @Test
    public void pickUpDetailsFilledFromTheKnownCustomerLeaveNoProgressDialogAndCanBeLeftAtOnce() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        GetCustomerRequest customer = new GetCustomerRequest();
        customer.setEmail(email);
        // The store's customer record is fetched directly and handed to the activity, as if
        // already known.
        activity.setGetCustomerResponse(OpenCartManagerV2.getInstance().getOpenCartInterface().getCustomer(customer).execute().body());
        activity.replaceFragment(new PickUpInformationFragment());
        // The form counts as filled once its email field shows this customer's email.
        waitFor(() -> activity.findViewById(R.id.edit_email) != null
                && email.equals(((EditText) activity.findViewById(R.id.edit_email)).getText().toString()));
        // mProgressDialog may never have been created, so null passes just as a dialog not showing
        // does.
        ProgressDialog dialog = activity.mProgressDialog;
        assertTrue(dialog == null || !dialog.isShowing());
        // Back at once, before the help tour starts.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Runs 600 ms of looper time after leaving, so delayed work runs against the removed
        // fragment; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void pickUpDetailsOfACustomerWithNoTelephoneGoOnToTheStores() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        // A customer record built from JSON with names and email but no telephone.
        activity.setGetCustomerResponse(new Gson().fromJson(
                "{\"firstname\":\"Ann\",\"lastname\":\"Buyer\",\"email\":\"" + email + "\"}", GetCustomerResponse.class));
        activity.replaceFragment(new PickUpInformationFragment());
        waitFor(() -> activity.findViewById(R.id.edit_email) != null
                && email.equals(((EditText) activity.findViewById(R.id.edit_email)).getText().toString()));
        ((EditText) activity.findViewById(R.id.edit_phone)).setText("7700900123");
        // With the phone typed in, Next goes on to the store list.
        activity.getBtnNext().performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PickUpListFragment") != null);
    }

    /** The account screen once it has its market's country, with a second country as in a market of two. */
    private ActivityController<AccountActivityV2> accountWithTwoCountries() throws Exception {
        ActivityController<AccountActivityV2> controller = Robolectric.buildActivity(AccountActivityV2.class).setup();
        final AccountActivityV2 account = controller.get();
        // Waits for the countries the account screen loads for its market.
        waitFor(() -> !account.getCountries().isEmpty());
        // The list is changed in place, so the screen sees two countries without another store
        // call.
        account.getCountries().add(new Gson().fromJson("{\"id\":103,\"name\":\"Ireland\",\"isoCode2\":\"IE\"}", DeliveryCountry.class));
        return controller;
    }

    @Test
    public void addressFormLeftAtOnceDoesNotCrashTheApp() throws Exception {
        ActivityController<AccountActivityV2> controller = accountWithTwoCountries();
        // true makes the form add an address rather than edit one.
        controller.get().setNewAddress(true);
        controller.get().replaceFragment(new AddNewAddressFragment());
        // idle() runs only the tasks due now, so the fragment is attached while its later loading
        // is still pending.
        shadowOf(Looper.getMainLooper()).idle();
        // The account screen is left at once, before the form loads its countries.
        controller.pause().stop().destroy();
        // Passes if none of the delayed work throws on the destroyed screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void editingAnAddressWhileTheStoreRefusesItsRegionsEndsTheProgressWithAnError() throws Exception {
        final AccountActivityV2 account = accountWithTwoCountries().get();
        Address address = new Gson().fromJson("{\"firstName\":\"Ann\",\"lastName\":\"Buyer\",\"line1\":\"1 High Street\","
                + "\"city\":\"London\",\"postcode\":\"N1 1AA\",\"countryId\":222,\"state\":\"England\",\"phone\":\"+44 7700900123\"}", Address.class);
        // With setNewAddress(false), the form edits this address rather than adding one.
        account.setSelectedAddress(address);
        account.setNewAddress(false);
        // The store answers every call with an error.
        System.setProperty("puppibook.store.url", StubServers.start(0) + "down/");
        // Rebuilding the store client after setting the property sends every later store call to
        // the down path.
        ReflectionHelpers.setStaticField(OpenCartManagerV2.class, "instance", null);
        account.replaceFragment(new AddNewAddressFragment());
        // Read right away, while the form is still loading; it must end GONE.
        final View progressBar = ReflectionHelpers.getField(account, "progressBar");
        waitFor(() -> account.findViewById(R.id.edit_first_name) != null
                && "Ann".equals(((EditText) account.findViewById(R.id.edit_first_name)).getText().toString()));
        waitFor(() -> progressBar.getVisibility() == View.GONE);
        // The refusal ends with the generic home error toast.
        assertEquals(app.getString(R.string.aib_home_error), ShadowToast.getTextOfLatestToast());
    }

    private static void writePng(View root, String name) throws IOException {
        // Draws the view at its laid-out size and writes a PNG under target, creating the
        // directory when missing; a view of zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void accountShowsTheCustomersNameAndItsMarketButtonSwitchesTheMarket() throws Exception {
        // Two markets with ids 1 and 2; market 1 from setUp is the current one.
        app.setMarkets(Arrays.asList(new Gson().fromJson("[{\"marketId\":1,\"storeName\":\"United Kingdom\"},{\"marketId\":2,\"storeName\":\"Ireland\"}]", Market[].class)));
        final AccountActivityV2 account = Robolectric.buildActivity(AccountActivityV2.class).setup().get();
        waitFor(() -> account.findViewById(R.id.btn_market).isEnabled());
        assertEquals("Ann Buyer", ((TextView) account.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("United Kingdom", ((TextView) account.findViewById(R.id.btn_market)).getText().toString());

        account.findViewById(R.id.btn_market).performClick();
        waitFor(() -> account.findViewById(R.id.rv_markets) != null && ((RecyclerView) account.findViewById(R.id.rv_markets)).getChildCount() == 2);
        ((RecyclerView) account.findViewById(R.id.rv_markets)).getChildAt(1).findViewById(R.id.frm_market).performClick();
        // Start confirms the choice: the application's market changes at once, while the
        // customer's store id on the store updates asynchronously, hence the wait below.
        account.findViewById(R.id.btn_start).performClick();
        assertEquals(2, app.getMarket().getMarketId());
        GetCustomerRequest customer = new GetCustomerRequest();
        customer.setEmail(email);
        waitFor(() -> OpenCartManagerV2.getInstance().getOpenCartInterface().getCustomer(customer).execute().body().getStoreId() == 2);
    }

    @Test
    public void cardPaymentIsRefusedByTheBillingStandIn() throws Exception {
        final CheckoutActivity activity = addToCart(printsProject());
        activity.replaceFragment(new PaymentMethodFragment());
        // Pay by card is tapped only once it exists and is enabled.
        waitFor(() -> activity.findViewById(R.id.btn_pay_by_card) != null && activity.findViewById(R.id.btn_pay_by_card).isEnabled());
        activity.findViewById(R.id.btn_pay_by_card).performClick();
        waitFor(() -> activity.findViewById(R.id.card_input_widget) != null);

        ViewGroup card = (CardInputWidget) activity.findViewById(R.id.card_input_widget);
        // Fills the card widget's first three child fields by index: number, expiry, then security
        // code.
        for (String[] field : Arrays.asList(new String[]{"0", "4242424242424242"}, new String[]{"1", "12/30"}, new String[]{"2", "123"})) {
            ((EditText) card.getChildAt(Integer.parseInt(field[0]))).setText(field[1]);
        }
        activity.findViewById(R.id.btn_pay_now).performClick();
        // The refusal shows as an AiBooksSimpleAlertDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AiBooksSimpleAlertDialog);

        // Nothing is paid: the order stays open and no upload-progress step follows.
        assertTrue(app.getOrderId() > 0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UploadProgressFragment"));
    }

    @Test
    public void shownCartIsCheckedAgainstTheStore() throws Exception {
        // Adds the item through one checkout, then opens a second checkout that only shows the
        // cart.
        ShoppingCartItem item = addToCart(printsProject()).getShoppingCartItems().get(0);
        final CheckoutActivity shown = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class).setAction(CheckoutActivity.ACTION_SHOW_CART)).setup().get();
        // The shown cart is checked against the store's and keeps its one item.
        waitFor(shown::isCartItemsVerified);
        assertEquals(1, shown.getShoppingCartItems().size());

        // Once the store's cart no longer matches (its line was removed), a new cart is started.
        DeleteCartProductRequest delete = new DeleteCartProductRequest();
        delete.setKey("key");
        delete.setOrderId(app.getOrderId());
        delete.setOrderProductId(item.getOcCartItem().getId());
        // Removes the store's line for the item directly, so the application's cart no longer
        // matches the store's.
        OpenCartManagerV2.getInstance().getOpenCartInterface().deleteCartProduct(delete).execute();
        final CheckoutActivity stale = Robolectric.buildActivity(CheckoutActivity.class,
                new Intent(app, CheckoutActivity.class).setAction(CheckoutActivity.ACTION_SHOW_CART)).setup().get();
        waitFor(stale::isCartItemsVerified);
        // A mismatched cart is dropped: it has no items, and the order id goes back to 0.
        assertEquals(0, stale.getShoppingCartItems().size());
        assertEquals(0, app.getOrderId());
    }

    @Test
    public void reuploadScreenSendsTheOrdersBooksAndConfirms() throws Exception {
        final ShoppingCartItem item = addToCart(printsProject()).getShoppingCartItems().get(0);
        waitFor(() -> item.getState() == ShoppingCartItem.State.UPLOADING_COMPLETED);
        // The order id as a string, the form the upload screen's orderId extra takes.
        String orderId = String.valueOf(app.getOrderId());

        Intent intent = new Intent(app, UploadActivity.class);
        intent.putExtra("orderId", orderId);
        // bookIds is a String array extra, here holding the one uploaded book.
        intent.putExtra("bookIds", new String[]{item.getBookId()});
        final UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        waitFor(() -> upload.findViewById(R.id.frm_confirmation).getVisibility() == View.VISIBLE);
        // The title must be the localised order label, a space, # and the id: for order 12, the
        // label followed by " #12".
        assertEquals(app.getString(R.string.txt_order) + " #" + orderId,
                ((TextView) upload.findViewById(R.id.txt_order_number)).getText().toString());
    }
}
