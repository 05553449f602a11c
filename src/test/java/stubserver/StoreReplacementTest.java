/*
 * Exercises the store replacement through the app's OpenCartInterfaceV2 client. setUp starts the
 * stub servers and clears the manager singleton. The helpers build the usual chain of calls:
 * register a customer under a unique email, create a cart and add one book line, look up that
 * line's id for the totals, and finalize. Each test registers its own customers, so carts and
 * order history from another test do not enter its checks.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ai.ixritra.aibooks.checkout.opencart.OpenCartInterfaceV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalRequestItem;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryResult;
import ai.ixritra.aibooks.checkout.opencart.request.AddCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.request.CreateStripePaymentRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartTotalRequest;
import ai.ixritra.aibooks.checkout.opencart.request.OrderHistoryRequest;
import ai.ixritra.aibooks.checkout.opencart.request.PaymentPostBackRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartTotalResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

/**
 * The store replacement through the app's own store client: a cart from creation to a placed
 * order, and the totals rules (vouchers, referral codes, shipping) and the unpaid card path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreReplacementTest {
    private OpenCartInterfaceV2 store;

    @Before
    public void setUp() throws IOException {
        StubServers.start(0);
        // The client keeps the base URL it was made with: make it again on this server.
        ReflectionHelpers.setStaticField(OpenCartManagerV2.class, "instance", null);
        store = OpenCartManagerV2.getInstance().getOpenCartInterface();
    }

    private String register(String name) throws IOException {
        // System.nanoTime makes each email new, so registering the same name twice in one run does
        // not collide.
        String email = name + System.nanoTime() + "@example.com";
        assertTrue(store.registerUser("key", name, "Tester", email, "secret1", "secret1", 0, "").execute().isSuccessful());
        return email;
    }

    /**
     * Returns the new cart's order id after adding book-1 under sku PB-SQ-20 with quantity 2,
     * amount 1, the given extra pages and include-tax set to 1.
     */
    private int cartWithBook(String email, int extraPages) throws IOException {
        CreateCartRequest create = new CreateCartRequest();
        create.setKey("key");
        create.setEmail(email);
        create.setDeviceId("device-1");
        int orderId = store.createCart(create).execute().body().getOrderId();
        AddCartProductRequest add = new AddCartProductRequest();
        add.setKey("key");
        add.setOrderId(orderId);
        add.setBookId("book-1");
        add.setSku("PB-SQ-20");
        add.setQuantity(2);
        add.setAmount(1);
        add.setExtraPage(extraPages);
        add.setIncludeTax(1);
        // Exactly one line is expected back for the single add.
        assertEquals(1, store.addCartProduct(add).execute().body().getResults().size());
        return orderId;
    }

    /**
     * The totals and finalize calls name cart lines by the id the store assigned, so that id is
     * fetched from the cart; quantity 2 and amount 1 repeat what cartWithBook added.
     */
    private List<CartTotalRequestItem> items(int orderId) throws IOException {
        CartTotalRequestItem item = new CartTotalRequestItem();
        item.setId(store.getCartProducts(products(orderId)).execute().body().getResults().get(0).getId());
        item.setQuantity(2);
        item.setAmount(1);
        return Collections.singletonList(item);
    }

    private static ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest products(int orderId) {
        ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest r = new ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest();
        r.setKey("key");
        r.setOrderId(orderId);
        return r;
    }

    /**
     * Asks for totals in market 1 and passes voucher, referral code, shipping option and method as
     * given; the tests pass empty strings where they want none.
     */
    private GetCartTotalResponse total(String email, int orderId, String voucher, String referral, String shipping, String method) throws IOException {
        GetCartTotalRequest q = new GetCartTotalRequest();
        q.setKey("key");
        q.setEmail(email);
        q.setOrderId(orderId);
        q.setMarketId(1);
        q.setVoucher(voucher);
        q.setReferralCode(referral);
        q.setShipping(shipping);
        q.setShippingType(method);
        q.setItems(items(orderId));
        return store.getCartTotal(q).execute().body();
    }

    /**
     * Finalizes with in-store pickup ("pis", "pickup") and the given payment code, and returns the
     * whole response so callers can check its status.
     */
    private Response<?> finalizeCart(String email, int orderId, String paymentCode) throws IOException {
        UpdateCartRequest f = new UpdateCartRequest();
        f.setKey("key");
        f.setEmail(email);
        f.setOrderId(orderId);
        f.setMarketId(1);
        f.setShipping("pis");
        f.setShippingType("pickup");
        f.setPaymentCode(paymentCode);
        f.setDeviceId("device-1");
        f.setItems(items(orderId));
        return store.finalizeCart(f).execute();
    }

    @Test
    public void cartFromCreationToPlacedOrder() throws IOException {
        String email = register("Ann");
        int orderId = cartWithBook(email, 4);

        // 2 books at 24.99 + 4 extra pages at 0.99, 10 % off, standard delivery 4.99
        GetCartTotalResponse t = total(email, orderId, "WELCOME10", "", "dth", "standard");
        // Extra pages count per copy: 2 × 24.99 = 49.98 plus 2 × 4 × 0.99 = 7.92 gives 57.90.
        assertEquals(57.90, t.getCartSubTotal(), 0.001);
        // 10 % of 57.90 is 5.79.
        assertEquals(5.79, t.getCouponTotal(), 0.001);
        assertEquals(4.99, t.getShippingCostTotal(), 0.001);
        // 57.90 − 5.79 + 4.99 = 57.10.
        assertEquals(57.10, t.getGrandTotal(), 0.001);

        // Finalize uses pickup and no voucher, so the placed order is worth 57.90, not the 57.10
        // quoted above.
        assertTrue(finalizeCart(email, orderId, "cod").isSuccessful());
        PaymentPostBackRequest paid = new PaymentPostBackRequest();
        paid.setKey("key");
        paid.setOrderId(orderId);
        paid.setPaymentCode("cod");
        paid.setSuccess(true);
        // A successful cod postback comes back with a date set.
        assertNotNull(store.paymentPostBack(paid).execute().body().getDate());

        OrderHistoryRequest history = new OrderHistoryRequest();
        history.setKey("key");
        history.setEmail(email);
        history.setOrderId("0");
        List<OrderHistoryResult> orders = store.getOrderHistory(history).execute().body().getResults();
        // With order id "0" the history returns this customer's single placed order.
        assertEquals(1, orders.size());
        assertEquals(String.valueOf(orderId), orders.get(0).getOrderId());
        // Status id 2 is what the order shows after the successful cod postback.
        assertEquals("2", orders.get(0).getOrderStatusId());
        // 57.90: the voucher and delivery tried in the totals call did not stay on the order.
        assertEquals(57.90, orders.get(0).getGrandTotal(), 0.001);
    }

    @Test
    public void totalsRules() throws IOException {
        String ann = register("Ann");
        String bob = register("Bob");
        int orderId = cartWithBook(ann, 0);
        // 49.98: the fixed voucher needs 20, applies; an unknown one is dropped
        assertEquals(5.0, total(ann, orderId, "FIVEOFF", "", "pis", "pickup").getCouponTotal(), 0.001);
        GetCartTotalResponse unknown = total(ann, orderId, "NOPE", "", "pis", "pickup");
        assertEquals(0.0, unknown.getCouponTotal(), 0.001);
        // An unknown voucher comes back as an empty string, not as the code that was sent.
        assertEquals("", unknown.getVoucher());
        // pick-up in store costs nothing even when a delivery method is named
        assertEquals(0.0, total(ann, orderId, "", "", "pis", "express").getShippingCostTotal(), 0.001);
        // another customer's referral code earns the reward; one's own does not
        String bobCode = referralId(bob);
        // Both codes come from the account endpoint rather than from the store client.
        String annCode = referralId(ann);
        // Ann gets 5.00 for using Bob's code.
        assertEquals(5.0, total(ann, orderId, "", bobCode, "pis", "pickup").getReferralReward(), 0.001);
        assertEquals(0.0, total(ann, orderId, "", annCode, "pis", "pickup").getReferralReward(), 0.001);
    }

    /** The customer's own referral id, as the account service hands it to the refer-a-friend screen. */
    private static String referralId(String email) throws IOException {
        // Posts JSON with the email to api/get-customer.php under the shop URL held in the
        // puppibook.shop.url system property.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(System.getProperty("puppibook.shop.url") + "api/get-customer.php")
                .post(okhttp3.RequestBody.create("{\"email\":\"" + email + "\"}", okhttp3.MediaType.parse("application/json")))
                .build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            // Parses the reply with Gson and returns its referral_id field as a string.
            return com.google.gson.JsonParser.parseString(response.body().string()).getAsJsonObject().get("referral_id").getAsString();
        }
    }

    @Test
    public void cardPaymentWithoutConfirmedMethodStaysUnpaid() throws IOException {
        String email = register("Cy");
        int orderId = cartWithBook(email, 0);
        // Finalizing as stripe succeeds; only the payment stays open.
        assertTrue(finalizeCart(email, orderId, "stripe").isSuccessful());
        CreateStripePaymentRequest pay = new CreateStripePaymentRequest();
        pay.setKey("key");
        pay.setEmail(email);
        pay.setOrderId(orderId);
        pay.setPaymentConfirm(true);
        // Refused with 402 even with paymentConfirm set, because no confirmed card method exists
        // for this customer.
        assertEquals(402, store.createStripePayment(pay).execute().code());
        // a stripe order cannot be settled through the pay-in-store postback either
        PaymentPostBackRequest postBack = new PaymentPostBackRequest();
        postBack.setOrderId(orderId);
        postBack.setPaymentCode("stripe");
        postBack.setSuccess(true);
        assertEquals(402, store.paymentPostBack(postBack).execute().code());
        OrderHistoryRequest history = new OrderHistoryRequest();
        history.setEmail(email);
        history.setOrderId("0");
        // An empty history shows the unpaid stripe order was never counted as placed.
        assertFalse(store.getOrderHistory(history).execute().body().getResults().iterator().hasNext());
    }
}
