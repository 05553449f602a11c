/*
 * Takes card payment on the checkout screen: it shows the order totals from the hosting checkout
 * activity, turns the entered card into a Stripe payment method, and then runs two backend calls
 * in order. The pay button's payment-method callback calls submitOrder, which finalizes the cart;
 * only a successful finalize calls createStripePayment, and only a successful payment calls
 * onPaymentCompleted. The activity and the application's current order ID are the shared state
 * across these steps. onPaymentCompleted records the paid order, clears the application's order ID
 * to 0, and swaps in the upload screen. Every network step hides the progress dialog that the pay
 * button shows.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.request.CreateStripePaymentRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.response.StripePaymentResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateCartResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.FacebookEventsUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.puppibook.app.R;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.view.CardInputListener;
import com.stripe.android.view.CardInputWidget;

import java.io.IOException;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayByCardFragment extends Fragment {
    private static final String TAG = "PayByCardFragment";

    /**
     * Wall-clock time in milliseconds of the last pay tap that started a payment. It starts at 0
     * so the first tap always passes the one-second gap check.
     */
    private long lastClickTime = 0;

    private CheckoutActivity checkoutActivity;
    /**
     * Built in onCreateView from the activity's key; only the pay button's handler uses it.
     */
    private Stripe stripe;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pay_by_card, container, false);

        // When the fragment has no activity, the view is returned with no listeners or values
        // bound. Every later step relies on checkoutActivity being non-null.
        checkoutActivity = (CheckoutActivity) getActivity();
        if(checkoutActivity == null) {
            return view;
        }

        View viewEmpty = view.findViewById(R.id.view_empty);
        // Tapping the area outside the card sheet acts like the back button, the same as Cancel.
        viewEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Clicked outside!");
                checkoutActivity.onBackPressed();
            }
        });

        TextView txtCancel = view.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Cancel");
                checkoutActivity.onBackPressed();
            }
        });

        // requireNonNull makes a missing Stripe key fail here with a NullPointerException rather
        // than later at payment time.
        stripe = new Stripe(checkoutActivity, Objects.requireNonNull(checkoutActivity.getStripeKey()));

        final CardInputWidget cardInputWidget = view.findViewById(R.id.card_input_widget);
        // Only card number, expiry and CVC are collected; the postal code field is turned off and
        // not required.
        cardInputWidget.setPostalCodeEnabled(false);
        cardInputWidget.setPostalCodeRequired(false);

        final TextView subtotalValue = view.findViewById(R.id.txt_subtotal_value);
        final TextView shippingValue = view.findViewById(R.id.txt_shipping_value);
        final TextView discountValue = view.findViewById(R.id.txt_discount_value);
        final TextView discount = view.findViewById(R.id.txt_discount);
        final TextView refDiscount = view.findViewById(R.id.txt_ref_discount);
        final TextView refDiscountValue = view.findViewById(R.id.txt_ref_discount_value);
        final TextView taxValue = view.findViewById(R.id.txt_tax_value);
        final TextView tax = view.findViewById(R.id.txt_tax);
        final TextView totalValue = view.findViewById(R.id.txt_total_value);

        // Each amount is read from the activity as a double and cast to float before formatting,
        // so the labels show float precision. Both discount rows get a leading minus sign, for
        // example a discount of 5 shows as "-" plus the formatted 5.
        subtotalValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getCartSubTotal()));
        shippingValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getShippingCost()));
        discountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getDiscount())));
        refDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getRefDiscount())));
        taxValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getTax()));
        totalValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getGrandTotal()));

        // When prices already include tax, the tax label and its value are both hidden.
        if (ProductUtils.isPricesIncludeTax()) {
            taxValue.setVisibility(View.GONE);
            tax.setVisibility(View.GONE);
        }

        // Exact comparison with 0.0: a discount row is hidden only when its amount is exactly
        // zero.
        if (checkoutActivity.getDiscount() == 0.0) {
            discountValue.setVisibility(View.GONE);
            discount.setVisibility(View.GONE);
        }

        if (checkoutActivity.getRefDiscount() == 0.0) {
            refDiscount.setVisibility(View.GONE);
            refDiscountValue.setVisibility(View.GONE);
        }

        final TextView btnPayNow = (TextView) view.findViewById(R.id.btn_pay_now);
        // The button text fills the grand total into the string resource's format placeholder.
        btnPayNow.setText(String.format(getString(R.string.txt_pay___now), ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getGrandTotal())));
        btnPayNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Pay now");
                long now = System.currentTimeMillis();
                // Debounce: with lastClickTime 5000, a tap at 5600 (gap 600) is ignored and a tap
                // at 6200 (gap 1200) goes ahead. lastClickTime is only updated once a payment
                // actually starts, so a tap with bad card data or no network does not block the
                // next one.
                if(now - lastClickTime > 1000) {
                    // The widget returns null when the card it holds is incomplete or invalid, and
                    // in that case the tap does nothing.
                    PaymentMethodCreateParams paymentMethodCreateParams = cardInputWidget.getPaymentMethodCreateParams();
                    if (paymentMethodCreateParams != null) {
                        boolean isConnected = NetworkUtils.isConnected(checkoutActivity);
                        Log.i(TAG, "onClick: Next isConnected = " + isConnected);
                        if (!isConnected) {
                            // Pressing OK on the no-internet dialog calls performClick, which runs
                            // this handler again and re-checks the connection. lastClickTime was
                            // not updated, so the debounce does not block the retry.
                            new NoInternetDialog(checkoutActivity, new NoInternetDialog.DialogListener() {
                                @Override
                                public void onOkClicked() {
                                    btnPayNow.performClick();
                                }
                            }).show();
                            return;
                        }
                        lastClickTime = now;
                        checkoutActivity.showProgressDialog();
                        // The card data goes to Stripe first. Only the resulting payment method ID
                        // and type reach the backend, in createStripePayment.
                        stripe.createPaymentMethod(paymentMethodCreateParams, new ApiResultCallback<PaymentMethod>() {
                            @Override
                            public void onSuccess(@NonNull PaymentMethod paymentMethod) {
                                Log.i(TAG, "createPaymentMethod:onSuccess: paymentMethod.id = " + paymentMethod.id);
                                Log.i(TAG, "createPaymentMethod:onSuccess: paymentMethod.type = " + paymentMethod.type);
                                FacebookEventsUtils.logAddPaymentInfoEvent(checkoutActivity, checkoutActivity.getGrandTotal());
                                // Starts the backend chain; the progress dialog stays up until a
                                // later step hides it.
                                submitOrder(paymentMethod);
                            }

                            @Override
                            public void onError(@NonNull Exception e) {
                                Log.i(TAG, "createPaymentMethod:onError: " + e.getMessage());
                                // A card rejected by Stripe never reaches the backend. The user
                                // sees the payment-failed dialog and can tap again.
                                checkoutActivity.hideProgressDialog();
                                checkoutActivity.showPaymentFailedDialog();
                            }
                        });
                    }
                }
            }
        });

        // The listener only logs field completion; paying does not depend on it.
        cardInputWidget.setCardInputListener(new CardInputListener() {
            @Override
            public void onFocusChange(@NonNull FocusField focusField) {
            }

            @Override
            public void onCardComplete() {
                Log.i(TAG, "onCardComplete: ");
            }

            @Override
            public void onExpirationComplete() {
                Log.i(TAG, "onExpirationComplete: ");
            }

            @Override
            public void onCvcComplete() {
                Log.i(TAG, "onCvcComplete: ");
            }
        });

        return view;
    }

    /**
     * Handles a 400 from finalizeCart by reading the error body as JSON with "orderId" and "paid".
     * If that order matches the application's current order and is marked paid, it is treated as a
     * finished payment, without a second charge. For example, body {"orderId":42,"paid":true}
     * while the current order is 42 calls onPaymentCompleted. A different ID, "paid" false, a
     * missing key or a body that is not JSON leaves the screen as it is; the error is only
     * printed.
     */
    private void checkOrderPaidStatus(Response<UpdateCartResponse> response) {
        Log.i(TAG, "checkOrderPaidStatus+");
        try {
            ResponseBody responseBody = response.errorBody();
            if (responseBody != null) {
                JSONObject jsonObject = new JSONObject(responseBody.string());
                int orderId = jsonObject.getInt("orderId");
                boolean isPaid = jsonObject.getBoolean("paid");
                Log.i(TAG, "checkOrderPaidStatus orderId = " + orderId + " paid = " + isPaid);
                if (orderId == checkoutActivity.getStoryApplication().getOrderId() && isPaid) {
                    onPaymentCompleted();
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the backend confirms payment, either from createStripePayment or from
     * checkOrderPaidStatus.
     */
    private void onPaymentCompleted() {
        Log.i(TAG, "onPaymentCompleted+");

        checkoutActivity.updateOrderStatus();

        // The order ID is read into a local before the application's copy is reset to 0. The
        // analytics calls below use this local because getOrderId would then return 0.
        int orderId = checkoutActivity.getStoryApplication().getOrderId();
        checkoutActivity.setPaidOrderId(orderId);
        // Clearing the order ID means the next checkout starts a new order instead of reusing the
        // paid one.
        checkoutActivity.getStoryApplication().setOrderId(0);
        checkoutActivity.setPaymentCompleted(true);
        checkoutActivity.saveCartState();

        UploadProgressFragment uploadProgressFragment = new UploadProgressFragment();
        // The state-loss-tolerant replace is used because this can run from a network callback
        // after the activity has saved its state.
        checkoutActivity.replaceFragmentAllowStateLoss(uploadProgressFragment);

        FacebookEventsUtils.logPurchaseEvent(checkoutActivity, checkoutActivity.getShoppingCartItems());
        UserDataAnalyticsUtilsV2.logPurchaseEvent(
                String.valueOf(orderId),
                checkoutActivity.getShoppingCartItems(),
                checkoutActivity.getShippingCost(),
                checkoutActivity.getGrandTotal(),
                checkoutActivity.getVoucher()
        );
        AppsFlyerUtilsV2.trackPurchaseEvent(
                checkoutActivity,
                String.valueOf(orderId),
                checkoutActivity.getShoppingCartItems(),
                checkoutActivity.getGrandTotal()
        );
    }


    /**
     * Sends the full order (user email, delivery choice, device, order ID, voucher, cart items,
     * referral and market) to the cart finalize endpoint. It then continues to createStripePayment
     * only on a 2xx reply. If there is no current user, nothing is sent.
     */
    private void submitOrder(final PaymentMethod paymentMethod) {
        Log.i(TAG, "submitOrder+");

        User user = OpenCartManager.getCurrentUser(checkoutActivity);
        if (user != null) {
            UpdateCartRequest request = new UpdateCartRequest();
            request.setKey("YOUR_API_KEY");
            request.setEnv("prod");
            request.setEmail(user.getEmail());
            request.setLanguage(LocaleUtils.getLanguage());

            // The delivery code depends on two activity flags: pickup with cash-on-pickup, pickup
            // without it, or home delivery. Pickup orders send the store ID as the address ID plus
            // the activity's address metadata. Delivery orders send the selected shipping method
            // type and address ID instead.
            if (checkoutActivity.isPickUpInStore()) {
                if (checkoutActivity.isCashOnPickup()) {
                    request.setShipping("cop");
                } else {
                    request.setShipping("pis");
                }
                // The pickup location's store ID is a string; parseInt throws
                // NumberFormatException if it is not a whole number.
                request.setAddressId(Integer.parseInt(checkoutActivity.getSelectedPickUpLocation().getStoreId()));
                request.setAddressMeta(checkoutActivity.getAddressMeta());
            } else {
                request.setShipping("dth");
                request.setShippingType(checkoutActivity.getSelectedShippingMethod().getType());
                request.setAddressId(checkoutActivity.getSelectedAddress().getId());
            }

            request.setDeviceId(checkoutActivity.getStoryApplication().getFirebaseDeviceId());
            request.setOrderId(checkoutActivity.getStoryApplication().getOrderId());
            request.setVoucher(checkoutActivity.getVoucher());
            request.setPaymentCode("stripe");

            request.setItems(checkoutActivity.getCartTotalRequestItems());

            // A valid referral code is always sent. It also replaces the voucher set above, but
            // only when it gives a discount above zero. For example, voucher "A" with referral "R"
            // and a referral discount of 3 sends voucher "R"; the same referral with a discount of
            // 0 keeps voucher "A".
            if (checkoutActivity.getValidRefCode() != null) {
                request.setReferralCode(checkoutActivity.getValidRefCode());

                if (checkoutActivity.getRefDiscount() > 0.0) {
                    request.setVoucher(checkoutActivity.getValidRefCode());
                }
            }

            // The market ID is optional and sent only when the application has a market selected.
            Market market = checkoutActivity.getStoryApplication().getMarket();
            if (market != null) {
                request.setMarketId(market.getMarketId());
            }

            Call<UpdateCartResponse> call = OpenCartManagerV2.getInstance()
                    .getOpenCartInterface().finalizeCart(request);
            call.enqueue(new Callback<UpdateCartResponse>() {
                @Override
                public void onResponse(Call<UpdateCartResponse> call, Response<UpdateCartResponse> response) {
                    Log.i(TAG, "finalizeCart:onResponse: " + response);
                    if (response.isSuccessful()) {
                        // The payment is only created once the cart is finalized on the backend,
                        // and it uses the payment method already made by Stripe.
                        createStripePayment(paymentMethod);
                    } else {
                        checkoutActivity.hideProgressDialog();
                        int resultCode = response.code();
                        // Only a 400 is checked for an already-paid order. Other error codes, and
                        // transport failures below, just hide the dialog.
                        if (resultCode == 400) {
                            checkOrderPaidStatus(response);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateCartResponse> call, Throwable t) {
                    Log.i(TAG, "finalizeCart:onFailure: " + t.getMessage());
                    checkoutActivity.hideProgressDialog();
                }
            });
        }
    }

    /**
     * Asks the backend to create and confirm a Stripe payment for the current order, using the
     * payment method ID and type. On a 2xx reply with a body, it pops the card screen and writes a
     * payment summary to the GPS log. It then stores the returned date as the order time and calls
     * onPaymentCompleted.
     */
    private void createStripePayment(PaymentMethod paymentMethod) {
        Log.i(TAG, "createStripePayment+");
        User user = OpenCartManager.getCurrentUser(checkoutActivity);
        if (user != null) {
            CreateStripePaymentRequest request = new CreateStripePaymentRequest();
            request.setKey("YOUR_API_KEY");
            request.setEnv("prod");
            request.setEmail(user.getEmail());
            request.setOrderId(checkoutActivity.getStoryApplication().getOrderId());
            // The payment is confirmed in the same request rather than in a separate call.
            request.setPaymentConfirm(true);
            request.setPaymentMethodId(paymentMethod.id);
            request.setPaymentMethod(String.valueOf(paymentMethod.type));

            Market market = checkoutActivity.getStoryApplication().getMarket();
            if (market != null) {
                request.setMarketId(market.getMarketId());
            }

            Call<StripePaymentResponse> call = OpenCartManagerV2.getInstance()
                    .getOpenCartInterface().createStripePayment(request);
            call.enqueue(new Callback<StripePaymentResponse>() {
                @Override
                public void onResponse(Call<StripePaymentResponse> call, Response<StripePaymentResponse> response) {
                    Log.i(TAG, "createStripePayment:onResponse: " + response);

                    // The dialog is hidden before any branch, so success, an error code and an
                    // empty body all clear it. An empty 2xx body shows no dialog and does not
                    // complete the order.
                    checkoutActivity.hideProgressDialog();
                    if (response.isSuccessful()) {
                        final StripePaymentResponse stripePaymentResponse = response.body();
                        if (stripePaymentResponse != null) {
                            // The card fragment is popped, unless the activity state is already
                            // saved, before onPaymentCompleted swaps in the upload screen.
                            if (!checkoutActivity.getSupportFragmentManager().isStateSaved()) {
                                checkoutActivity.getSupportFragmentManager().popBackStack();
                            }

                            // Payment details go into the GPS log line by line. The log is pushed
                            // under "order-" plus the current order ID, for example "order-42",
                            // and then reset so the next order starts with an empty log.
                            GPSManager gps = GPSManager.getInstance();

                            gps.appendLogLine("paymentCompleted", "method", "Stripe Credit/Debit Card");
                            gps.appendLogLine("paymentCompleted", "subtotal", String.valueOf(checkoutActivity.getCartSubTotal()));
                            gps.appendLogLine("paymentCompleted", "shipping", String.valueOf(checkoutActivity.getShippingCost()));
                            gps.appendLogLine("paymentCompleted", "discount", String.valueOf(checkoutActivity.getDiscount()));
                            gps.appendLogLine("paymentCompleted", "voucher", String.valueOf(checkoutActivity.getVoucher()));
                            gps.appendLogLine("paymentCompleted", "total", String.valueOf(checkoutActivity.getGrandTotal()));
                            // This must run before onPaymentCompleted, which sets the
                            // application's order ID to 0; run later, the key would become
                            // "order-0".
                            gps.pushLog(String.format("order-%d", checkoutActivity.getStoryApplication().getOrderId()), gps.getLog());
                            gps.resetLog();

                            // The order time is taken from the payment response's date and stored
                            // on the activity before onPaymentCompleted saves the cart state.
                            String orderTime = stripePaymentResponse.getDate();
                            checkoutActivity.setOrderTime(orderTime);
                            onPaymentCompleted();
                        }
                    } else {
                        // A non-2xx reply means the order was finalized but not paid, so the user
                        // is shown the payment-failed dialog.
                        checkoutActivity.showPaymentFailedDialog();
                    }
                }

                @Override
                public void onFailure(Call<StripePaymentResponse> call, Throwable t) {
                    Log.i(TAG, "createStripePayment:onError: " + t.getMessage());
                    checkoutActivity.hideProgressDialog();
                    checkoutActivity.showPaymentFailedDialog();
                }
            });
        }
    }
}
