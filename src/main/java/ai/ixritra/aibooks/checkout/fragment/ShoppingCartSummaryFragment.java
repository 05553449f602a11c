/*
 * Runs the cart summary step of checkout. It splits the activity's cart items into a pickup list
 * and a delivery list, shows each in its own card, and fills a bottom sheet with subtotal,
 * shipping, tax, discount and referral rows. When the activity asks for fresh prices,
 * getCartVariations picks each item's option, updateCartItemPrices sets local tiered unit prices,
 * and updateCartTotal(false) asks the server for totals. Otherwise updatePrices shows the totals
 * the activity already holds. Applying a voucher goes to updateCartTotal(true). CheckoutActivity
 * holds all shared state: items, totals, voucher, referral code and the fetch flag.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.ShoppingCartListAdapter;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.CartVariationOption;
import ai.ixritra.aibooks.checkout.opencart.item.CartVariationRequestItem;
import ai.ixritra.aibooks.checkout.opencart.item.CartVariationResponseItem;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartTotalRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartVariationsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartTotalResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartVariationsResponse;
import ai.ixritra.aibooks.checkout.view.CustomLinearLayoutManager;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Dth;
import ai.ixritra.aibooks.products.item.Pis;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no totals of its own. Every figure it shows comes either from CheckoutActivity's stored
 * values or from the latest cart-total response, which is written back to the activity.
 */
public class ShoppingCartSummaryFragment extends Fragment {
    private static final String TAG = "ShoppingCartSummaryFragment";

    private RecyclerView rvPickupItems, rvDeliveryItems;
    /**
     * Both adapters are fields so the network callbacks can refresh each list after they change
     * prices on the shared cart item objects.
     */
    private ShoppingCartListAdapter adapterPickup, adapterDelivery;
    private CheckoutActivity checkoutActivity;
    private SharedPreferences preferences;
    private EditText editVoucherCode;
    private ConstraintLayout bottomSheet;
    private Button btnApply;
    /**
     * Price breakdown rows in the bottom sheet. The tax pair is hidden when prices already include
     * tax, and the referral pair is shown only while a referral reward is above zero.
     */
    private TextView txtPriceBeforeDiscount, txtPriceBeforeDiscountValue, txtShippingFee, txtDiscount, txtTax, txtTaxValue, txtToPayInStore, txtToPayInStoreValue;
    private TextView txtDiscountValue, txtRefDiscount, txtRefDiscountValue;
    private CardView cardViewPickup, cardViewDelivery;
    private LinearLayout frmVoucher;

    /**
     * Sets up the activity's shared bottom panel and both item lists, then either fetches prices
     * or shows cached ones. Next stays disabled until one of those price paths fills in the
     * totals.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_shopping_cart_summary, container, false);
        // getActivity() is null when the fragment is not attached. In that case the bare layout is
        // returned and none of the views, adapters or listeners below are wired.
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity == null) {
            return layout;
        }
        // Uses the same preference file name that the cart adapter declares.
        preferences = checkoutActivity.getSharedPreferences(ShoppingCartListAdapter.PREF, Context.MODE_PRIVATE);

        checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
        checkoutActivity.getBtnNext().setVisibility(View.VISIBLE);
        // Next is disabled here and enabled again only by updatePrices or a successful cart-total
        // response, so the user cannot go on while the totals are blank.
        checkoutActivity.getBtnNext().setEnabled(false);
        checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_SUMMARY);
        // Clears the total left over from an earlier step, so no stale price shows before this
        // step's prices are ready.
        checkoutActivity.getTxtPrice().setText("");
        checkoutActivity.getBtnNext().setText(R.string.txt_next);

        List<ShoppingCartItem> shoppingCartPickupItems = new ArrayList<>();
        List<ShoppingCartItem> shoppingCartDeliveryItems = new ArrayList<>();

        // An item goes to pickup only when it supports pickup and the user chose pickup in store.
        // Every other item goes to delivery, including all items when delivery was chosen. E.g.
        // with pickup chosen, item A (pickup possible) and item B (not possible), A is listed
        // under pickup and B under delivery.
        for (ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
            if (shoppingCartItem.isPickupInStoreAvailable() && checkoutActivity.isPickUpInStore()) {
                shoppingCartPickupItems.add(shoppingCartItem);
            } else {
                shoppingCartDeliveryItems.add(shoppingCartItem);
            }
        }

        // In summary mode the callbacks only log, so item taps, delete clicks and quantity changes
        // have no effect in this step.
        adapterPickup = new ShoppingCartListAdapter(checkoutActivity, ShoppingCartListAdapter.MODE_CART_SUMMARY, new ShoppingCartListAdapter.OnItemClickListener() {
            @Override
            public void onItemDown(View view, int position) {
                Log.i(TAG, "onItemDown: position = " + position);
            }

            @Override
            public void onDeleteClick(View view, int position) {
                Log.i(TAG, "onDeleteClick: position = " + position);
            }

            @Override
            public void onQuantityChanged(View view, int position) {
                Log.i(TAG, "onQuantityChanged: position = " + position);
            }
        });
        // Same log-only listener as the pickup list.
        adapterDelivery = new ShoppingCartListAdapter(checkoutActivity, ShoppingCartListAdapter.MODE_CART_SUMMARY, new ShoppingCartListAdapter.OnItemClickListener() {
            @Override
            public void onItemDown(View view, int position) {
                Log.i(TAG, "onItemDown: position = " + position);
            }

            @Override
            public void onDeleteClick(View view, int position) {
                Log.i(TAG, "onDeleteClick: position = " + position);
            }

            @Override
            public void onQuantityChanged(View view, int position) {
                Log.i(TAG, "onQuantityChanged: position = " + position);
            }
        });

        // Each adapter gets its own sublist, but the ShoppingCartItem objects are the activity's
        // own. Price changes made later on those objects appear after notifyDataSetChanged.
        adapterPickup.setShoppingCartItems(shoppingCartPickupItems);
        adapterDelivery.setShoppingCartItems(shoppingCartDeliveryItems);

        rvPickupItems = (RecyclerView) layout.findViewById(R.id.rv_pickup_items);
        rvPickupItems.setAdapter(adapterPickup);
        rvPickupItems.setHasFixedSize(true);
        // Each RecyclerView gets its own layout manager instance, because RecyclerView refuses a
        // manager that is already attached to another list.
        RecyclerView.LayoutManager pickupLayoutManager = new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvPickupItems.setLayoutManager(pickupLayoutManager);
        adapterPickup.notifyDataSetChanged();

        rvDeliveryItems = (RecyclerView) layout.findViewById(R.id.rv_delivery_items);
        rvDeliveryItems.setAdapter(adapterDelivery);
        rvDeliveryItems.setHasFixedSize(true);
        RecyclerView.LayoutManager deliveryLayoutManager = new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvDeliveryItems.setLayoutManager(deliveryLayoutManager);
        adapterDelivery.notifyDataSetChanged();

        cardViewPickup = layout.findViewById(R.id.card_pickup);
        cardViewDelivery = layout.findViewById(R.id.card_delivery);

        //if pickup cart is empty
        if (shoppingCartPickupItems.isEmpty()) {
            cardViewPickup.setVisibility(View.GONE);
        }

        //if delivery cart is empty
        if (shoppingCartDeliveryItems.isEmpty()) {
            cardViewDelivery.setVisibility(View.GONE);
        }

        editVoucherCode = (EditText) layout.findViewById(R.id.edit_voucher_code);
        // Prefills the code stored on the activity, so a voucher accepted earlier still shows
        // after leaving this step and coming back.
        editVoucherCode.setText(checkoutActivity.getVoucher());

        btnApply = (Button) layout.findViewById(R.id.btn_apply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is only used to skip blank or whitespace-only input. The
                // request itself reads the field again.
                String voucher = editVoucherCode.getText().toString().trim();
                Log.i(TAG, "onClick: Apply voucher = " + voucher);

                if (!voucher.isEmpty()) {
                    checkAndAddApplyVoucher();
                }
            }
        });

        bottomSheet = layout.findViewById(R.id.bottom_sheet);
        // The price sheet opens expanded so the breakdown is visible at once.
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        txtPriceBeforeDiscount = (TextView) layout.findViewById(R.id.txt_total_before_discount);
        txtPriceBeforeDiscountValue = (TextView) layout.findViewById(R.id.txt_total_before_discount_value);
        txtShippingFee = (TextView) layout.findViewById(R.id.txt_shipping_fee_value);
        txtDiscount = (TextView) layout.findViewById(R.id.txt_discount);
        txtDiscountValue = (TextView) layout.findViewById(R.id.txt_discount_value);
        txtRefDiscount = (TextView) layout.findViewById(R.id.txt_ref_discount);
        txtRefDiscountValue = (TextView) layout.findViewById(R.id.txt_ref_discount_value);
        txtTax = (TextView) layout.findViewById(R.id.txt_tax);
        txtTaxValue = (TextView) layout.findViewById(R.id.txt_tax_value);
        txtToPayInStore = (TextView) layout.findViewById(R.id.txt_to_pay_in_store);
        txtToPayInStoreValue = (TextView) layout.findViewById(R.id.txt_to_pay_in_store_value);
        frmVoucher = (LinearLayout) layout.findViewById(R.id.frm_voucher);

        // set default
        txtPriceBeforeDiscountValue.setText(ProductUtils.formatPriceWithCurrency(0.0F));
        txtShippingFee.setText(ProductUtils.formatPriceWithCurrency(0.0F));
        txtTaxValue.setText(ProductUtils.formatPriceWithCurrency(0.0F));
        // Discount rows carry a leading minus sign, so zero shows as a minus followed by the
        // formatted zero price until real values arrive.
        txtDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency(0.0F)));
        txtRefDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency(0.0F)));
        // When prices already include tax, the tax row is hidden and the subtotal label switches
        // to its tax-inclusive text.
        if (ProductUtils.isPricesIncludeTax()) {
            txtTax.setVisibility(View.GONE);
            txtTaxValue.setVisibility(View.GONE);
            txtPriceBeforeDiscount.setText(R.string.txt_total_tax_inclusive);
        }

        // The fetch path chains getCartVariations into updateCartItemPrices and then
        // updateCartTotal(false). The other path shows the totals the activity stored after an
        // earlier successful fetch, with no network call.
        if (checkoutActivity.isNeedToFetchPrices()) {
            getCartVariations();
        } else {
            updatePrices();
        }
        return layout;
    }

    /**
     * When offline, shows a dialog whose OK calls this method again. That re-checks the connection
     * and either sends the request or shows the dialog once more.
     */
    private void checkAndAddApplyVoucher() {
        Log.i(TAG, "checkAndAddApplyVoucher+");
        if (NetworkUtils.isConnected(checkoutActivity)) {
            // true makes updateCartTotal show progress first and treat the response as the result
            // of a voucher apply.
            updateCartTotal(true);
        } else {
            new NoInternetDialog(checkoutActivity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndAddApplyVoucher();
                }
            }).show();
        }
    }

    /**
     * Fills the breakdown from the totals the activity kept from the last cart-total response,
     * then enables Next. The stored doubles are narrowed to float only for formatting.
     */
    private void updatePrices() {
        txtPriceBeforeDiscountValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getCartSubTotal()));
        txtShippingFee.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getShippingCost()));
        txtTaxValue.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getTax()));
        txtDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getDiscount())));

        // The referral rows appear only for a positive referral discount and are hidden again for
        // zero or below.
        if (checkoutActivity.getRefDiscount() > 0) {
            txtRefDiscount.setVisibility(View.VISIBLE);
            txtRefDiscountValue.setVisibility(View.VISIBLE);
            txtRefDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getRefDiscount())));
        } else {
            txtRefDiscount.setVisibility(View.GONE);
            txtRefDiscountValue.setVisibility(View.GONE);
        }

        // The voucher code is added to the discount label only when a discount exists and a code
        // is stored. E.g. discount 5 with voucher SAVE gives the discount label followed by
        // (SAVE); discount 0 shows the plain label even if a code is stored.
        if (checkoutActivity.getDiscount() > 0) {
            if (checkoutActivity.getVoucher().length() > 0) {
                txtDiscount.setText(String.format("%s (%s)", getString(R.string.txt_discount), checkoutActivity.getVoucher()));
            } else {
                txtDiscount.setText(R.string.txt_discount);
            }
        } else {
            txtDiscount.setText(R.string.txt_discount);
        }

        // The grand total goes on the activity's shared bottom panel, prefixed by the total label.
        String price = ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getGrandTotal());
        checkoutActivity.getTxtPrice().setText(String.format("%s %s", getString(R.string.txt_total), price));
        checkoutActivity.getBtnNext().setEnabled(true);
    }

    /**
     * Builds a cart-total request from the shipping choice, order, user, codes and items, and
     * sends it asynchronously. On success it copies the server figures into item prices, the
     * breakdown views and the activity. isWithCoupon marks a voucher apply by the user: it shows
     * progress first and decides whether the code is confirmed or rejected.
     */
    private void updateCartTotal(boolean isWithCoupon) {
        Log.i(TAG, "updateCartTotal+");

        User user = OpenCartManager.getCurrentUser(checkoutActivity);
        // Returns without a signed-in user. No request is sent and the views keep their current
        // values.
        if (user == null) {
            return;
        }

        if (isWithCoupon) {
            // Only the voucher path shows progress here. For the non-coupon call,
            // getCartVariations has already shown it, and both callbacks below hide it.
            checkoutActivity.showProgressDialog();
        }

        GetCartTotalRequest request = new GetCartTotalRequest();

        // Pickup sends cop for cash on pickup and pis otherwise, with the store id parsed as the
        // address id, so that id must be a numeric string or parseInt throws. Delivery sends dth
        // with the chosen method type and the selected address id, so both must be set before this
        // step.
        if (checkoutActivity.isPickUpInStore()) {
            if (checkoutActivity.isCashOnPickup()) {
                request.setShipping("cop");
            } else {
                request.setShipping("pis");
            }
            request.setAddressId(Integer.parseInt(checkoutActivity.getSelectedPickUpLocation().getStoreId()));
        } else {
            request.setShipping("dth");
            request.setShippingType(checkoutActivity.getSelectedShippingMethod().getType());
            request.setAddressId(checkoutActivity.getSelectedAddress().getId());
        }

        request.setOrderId(getStoryApplication().getOrderId());
        request.setEmail(user.getEmail());
        request.setEnv("prod");
        request.setKey("YOUR_API_KEY");

        // A valid referral code is sent both as the referral code and as the voucher. A non-empty
        // typed code then replaces the voucher, so the typed code wins in the voucher field. E.g.
        // referral REF and typed SAVE send referral REF and voucher SAVE.
        if (checkoutActivity.getValidRefCode() != null) {
            request.setReferralCode(checkoutActivity.getValidRefCode());
            request.setVoucher(checkoutActivity.getValidRefCode());
        }

        if (editVoucherCode.getText().toString().length() != 0){
            request.setVoucher(editVoucherCode.getText().toString());
        }

        request.setItems(checkoutActivity.getCartTotalRequestItems());

        // Repeats the same referral-then-typed-code assignment after the items are set, so the
        // final field values match those above.
        if (checkoutActivity.getValidRefCode() != null) {
            request.setReferralCode(checkoutActivity.getValidRefCode());
            request.setVoucher(checkoutActivity.getValidRefCode());
        }

        if (editVoucherCode.getText().toString().length() != 0){
            request.setVoucher(editVoucherCode.getText().toString());
        }

        // The market is optional; without one, no market id is sent.
        Market market = checkoutActivity.getStoryApplication().getMarket();
        if (market != null) {
            request.setMarketId(market.getMarketId());
        }

        // Retrofit's enqueue runs the call off the main thread and, on Android, delivers
        // onResponse or onFailure on the main thread, so the callbacks can update views directly.
        OpenCartManagerV2.getInstance().getOpenCartInterface().getCartTotal(request).enqueue(new Callback<GetCartTotalResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetCartTotalResponse> call, @NonNull Response<GetCartTotalResponse> response) {
                Log.i(TAG, "getCartTotal:onResponse: response = " + response);
                // Progress is hidden and the help journey scheduled on every response, including
                // error statuses and null bodies, before any data is read.
                checkoutActivity.hideProgressDialog();
                startHelpJourney();

                if (response.isSuccessful()) {
                    GetCartTotalResponse getCartTotalResponse = response.body();

                    if (getCartTotalResponse != null) {

                        // Matches each cart item to the response item with the same cart id and
                        // sets its unit price to that item's base price. Items with no match keep
                        // their price. E.g. cart item 12 and a response item 12 with base price
                        // 9.5 leave item 12 priced at 9.5.
                        for (ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
                            int cartId = shoppingCartItem.getOcCartItem().getId();
                            for (CartTotalCartItem cartTotalCartItem : getCartTotalResponse.getItems()) {
                                if (cartId == cartTotalCartItem.getId()) {
                                    shoppingCartItem.getOcCartItem().setPrice(cartTotalCartItem.getBasePrice());
                                }
                            }
                        }
                        adapterPickup.notifyDataSetChanged();
                        adapterDelivery.notifyDataSetChanged();


                        Log.i(TAG, "getCartTotal:onResponse: subtotal = " + getCartTotalResponse.getCartSubTotal());
                        Log.i(TAG, "getCartTotal:onResponse: shipping = " + getCartTotalResponse.getShippingCostTotal());
                        Log.i(TAG, "getCartTotal:onResponse: txt = " + getCartTotalResponse.getTaxTotal());
                        Log.i(TAG, "getCartTotal:onResponse: discount = " + getCartTotalResponse.getDiscount());
                        Log.i(TAG, "getCartTotal:onResponse: total = " + getCartTotalResponse.getCartTotal());

                        // The coupon total fills the voucher discount row. The referral reward is
                        // shown in its own rows below.
                        txtPriceBeforeDiscountValue.setText(ProductUtils.formatPriceWithCurrency(getCartTotalResponse.getCartSubTotal().floatValue()));
                        txtShippingFee.setText(ProductUtils.formatPriceWithCurrency(getCartTotalResponse.getShippingCostTotal().floatValue()));
                        txtTaxValue.setText(ProductUtils.formatPriceWithCurrency(getCartTotalResponse.getTaxTotal().floatValue()));
                        txtDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency(getCartTotalResponse.getCouponTotal().floatValue())));

                        //get referral coupon
                        try {
                            // A positive referral reward stores the returned voucher as the valid
                            // referral code for later requests. If reading the reward throws, for
                            // example because it is null, the exception is swallowed, the referral
                            // rows keep their earlier visibility, and the rest of the response is
                            // still applied.
                            if (getCartTotalResponse.getReferralReward().floatValue() > 0.0F) {
                                checkoutActivity.setValidRefCode(getCartTotalResponse.getVoucher());
                                txtRefDiscount.setVisibility(View.VISIBLE);
                                txtRefDiscountValue.setVisibility(View.VISIBLE);
                                txtRefDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency(getCartTotalResponse.getReferralReward().floatValue())));
                            } else {
                                txtRefDiscount.setVisibility(View.GONE);
                                txtRefDiscountValue.setVisibility(View.GONE);
                            }
                        }catch (Exception e){}

                        // A voucher apply succeeds with a positive coupon total or a non-null
                        // positive referral reward. E.g. coupon total 0 with reward 3 still counts
                        // as applied.
                        if (isWithCoupon) {
                            if ((getCartTotalResponse.getCouponTotal() > 0) || (getCartTotalResponse.getReferralReward() != null && getCartTotalResponse.getReferralReward() > 0)) {

                                // The server's voucher string replaces what was typed and is
                                // stored on the activity, so the label below and later visits show
                                // the accepted code.
                                editVoucherCode.setText(getCartTotalResponse.getVoucher());
                                checkoutActivity.setVoucher(getCartTotalResponse.getVoucher());
                                btnApply.setText(R.string.txt_applied);

                                // The dialog title embeds the stored voucher, and the body states
                                // the coupon total as the amount saved.
                                String title = String.format(checkoutActivity.getString(R.string.txt_coupon_applied), checkoutActivity.getVoucher());
                                String message = ProductUtils.formatPriceWithCurrency(getCartTotalResponse.getCouponTotal().floatValue());
                                String you_save = String.format(checkoutActivity.getString(R.string.txt_you_save), message);
                                AiBooksSimpleAlertDialog dialog = new AiBooksSimpleAlertDialog(checkoutActivity, title, you_save, checkoutActivity.getString(R.string.txt_big_ok), () -> {
                                    Log.i(TAG, "onOkClicked:");
                                });
                                dialog.show();

                                // add analytic event
                                UserDataAnalyticsUtilsV2.logSelectPromotionEvent(getCartTotalResponse.getVoucher(), checkoutActivity.getShoppingCartItems());

                            } else {
                                // A rejected code clears both the stored voucher and the field and
                                // resets the button label. The next total request is then sent
                                // without a typed voucher.
                                ToastUtils.showToast(checkoutActivity, R.string.txt_code_is_invalid_or_expired);
                                checkoutActivity.setVoucher("");
                                editVoucherCode.setText("");
                                btnApply.setText(R.string.txt_apply);
                            }
                        }

                        // Runs for both call types, so a non-coupon refresh also puts any stored
                        // voucher in the discount label.
                        if (checkoutActivity.getVoucher().length() > 0) {
                            txtDiscount.setText(String.format("%s (%s)", checkoutActivity.getString(R.string.txt_discount), checkoutActivity.getVoucher()));
                        } else {
                            txtDiscount.setText(R.string.txt_discount);
                        }

                        // These setters hold what updatePrices reads later, so a revisit without a
                        // refetch shows exactly these figures.
                        checkoutActivity.setCartSubTotal(getCartTotalResponse.getCartSubTotal());
                        checkoutActivity.setShippingCost(getCartTotalResponse.getShippingCostTotal());
                        checkoutActivity.setDiscount(getCartTotalResponse.getCouponTotal());
                        // An exception while storing the referral reward is ignored, so the grand
                        // total and tax below are still saved.
                        try {
                            checkoutActivity.setRefDiscount(getCartTotalResponse.getReferralReward());
                        }catch (Exception e){}
                        checkoutActivity.setGrandTotal(getCartTotalResponse.getGrandTotal());
                        checkoutActivity.setTax(getCartTotalResponse.getTaxTotal());

                        String price = ProductUtils.formatPriceWithCurrency(getCartTotalResponse.getGrandTotal().floatValue());
                        checkoutActivity.getTxtPrice().setText(String.format("%s %s", checkoutActivity.getString(R.string.txt_total), price));
                        checkoutActivity.getBtnNext().setEnabled(true);
                        // Clears the fetch flag so that returning to this step uses updatePrices,
                        // unless the flag is set again elsewhere.
                        checkoutActivity.setNeedToFetchPrices(false);

                        // Writes the stored totals, the voucher, and each item's book id with its
                        // display quantity into the GPSManager log. It then pushes that log under
                        // a key built from the order id, e.g. order-42 for order 42.
                        GPSManager gpsManager = GPSManager.getInstance();
                        gpsManager.appendLogLine("getCartTotal", "subtotal", String.valueOf(checkoutActivity.getCartSubTotal()));
                        gpsManager.appendLogLine("getCartTotal", "shipping", String.valueOf(checkoutActivity.getShippingCost()));
                        gpsManager.appendLogLine("getCartTotal", "discount", String.valueOf(checkoutActivity.getDiscount()));
                        gpsManager.appendLogLine("getCartTotal", "referral_discount", String.valueOf(checkoutActivity.getRefDiscount()));
                        gpsManager.appendLogLine("getCartTotal", "voucher", String.valueOf(checkoutActivity.getVoucher()));
                        gpsManager.appendLogLine("getCartTotal", "total", String.valueOf(checkoutActivity.getGrandTotal()));
                        gpsManager.appendLogLine("getCartTotal", "items", "");
                        for (ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
                            gpsManager.appendLogLine("getCartTotal", "bookId", shoppingCartItem.getBookId() + " quantity: " + shoppingCartItem.getDisplayQuantity());
                        }

                        gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()), gpsManager.getLog());
                    }
                }
            }

            // Only hides progress. The breakdown keeps its previous text and no help journey is
            // scheduled.
            @Override
            public void onFailure(Call<GetCartTotalResponse> call, Throwable t) {
                Log.i(TAG, "getCartTotal:onFailure: error = " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    /**
     * First step of a price refresh. It sends each cart item's id and amount with the shipping
     * method, takes the first variation option returned for each item, then recalculates local
     * prices and requests totals. The progress shown here is hidden by updateCartTotal's callback
     * or by the failure branches below.
     */
    private void getCartVariations() {
        Log.i(TAG, "getCartVariations+");

        User user = OpenCartManager.getCurrentUser(checkoutActivity);
        if (user == null) {
            return;
        }

        checkoutActivity.showProgressDialog();

        List<CartVariationRequestItem> items = new ArrayList<>();
        // One request item per cart item, carrying the cart id and the amount.
        for (ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
            CartVariationRequestItem item = new CartVariationRequestItem();
            item.setId(shoppingCartItem.getOcCartItem().getId());
            item.setAmount(shoppingCartItem.getAmount());
            items.add(item);
        }

        String key = "YOUR_API_KEY";
        String email = user.getEmail();

        GetCartVariationsRequest request = new GetCartVariationsRequest();
        request.setKey(key);
        request.setEmail(email);
        request.setOrderId(getStoryApplication().getOrderId());
        request.setItems(items);
        // Pickup sends pis whether or not cash on pickup is chosen.
        if (checkoutActivity.isPickUpInStore()) {
            request.setMethod("pis");
        } else {
            request.setMethod("dth");
        }

        OpenCartManagerV2.getInstance().getOpenCartInterface().getCartVariations(request).enqueue(new Callback<GetCartVariationsResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetCartVariationsResponse> call, @NonNull Response<GetCartVariationsResponse> response) {
                Log.i(TAG, "getCartVariations:onResponse: " + response);
                if (response.isSuccessful()) {
                    GetCartVariationsResponse getCartVariationsResponse = response.body();
                    if (getCartVariationsResponse != null) {

                        List<CartVariationResponseItem> responseItems = getCartVariationsResponse.getItems();
                        List<CartVariationOption> updatedOptions = new ArrayList<>();
                        // Only the first option of each response item is used, and it is set on
                        // every cart item with that id. An empty options list leaves the item's
                        // option unchanged. E.g. response item 7 with options A and B sets option
                        // A on cart item 7.
                        for (CartVariationResponseItem responseItem : responseItems) {
                            Log.i(TAG, "getCartVariations:onResponse: responseItem id = " + responseItem.getId());
                            List<CartVariationOption> options = responseItem.getOptions();
                            for (CartVariationOption option : options) {
                                Log.i(TAG, "-- getCartVariations:onResponse: option = " + option);
                            }
                            if (options.size() > 0) {
                                for (ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
                                    if (shoppingCartItem.getOcCartItem().getId().intValue() == responseItem.getId().intValue()) {
                                        shoppingCartItem.setOption(options.get(0).getName());
                                        updatedOptions.add(options.get(0));
                                    }
                                }
                            }
                        }

                        for (ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
                            Log.i(TAG, "getCartVariations:onResponse: cart item = " + shoppingCartItem.getOcCartItem().getId() + " option = " + shoppingCartItem.getOption());
                        }

                        // Local prices are set from the chosen options first. The totals callback
                        // then overwrites each matched item's price with the server base price.
                        updateCartItemPrices();
                        updateCartTotal(false);

                    } else {
                        // A null body or an error status stops the chain here. No totals are
                        // fetched and Next stays disabled from onCreateView.
                        checkoutActivity.hideProgressDialog();
                    }
                } else {
                    checkoutActivity.hideProgressDialog();
                }
            }

            @Override
            public void onFailure(Call<GetCartVariationsResponse> call, Throwable t) {
                Log.i(TAG, "getCartVariations:onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });

    }

    /**
     * Sets each item's unit price from the product's service-option tiers whose name equals the
     * item's option and whose quantity range holds the item's total units. An item is left
     * unchanged when ProductUtils.isIxriTra is true for its product, when it has no service
     * options, when no tier matches, or when the cart mode is neither DTH-only nor PIS-only.
     */
    private void updateCartItemPrices() {
        Log.i(TAG, "updateCartItemPrices+");
        for (ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
            int amount = shoppingCartItem.getAmount();
            int quantity = shoppingCartItem.getQuantity();
            // Tiers are compared against total units. E.g. quantity 3 with amount 10 gives 30.
            int totalQuantity = quantity * amount;

            Product product = shoppingCartItem.getPrintProject().getProduct();
            Log.i(TAG, "updateCartItemPrices: product = " + product.getName() + " option = " + shoppingCartItem.getOption() + " quantity = " + totalQuantity);

            // photo books and products without service options keep their price
            if (!ProductUtils.isIxriTra(product) && product.getServiceOptions() != null) {

                if (checkoutActivity.getCartMode() == CheckoutActivity.CART_MODE_DTH_ONLY) {
                    // find price in dth
                    List<Dth> options = product.getServiceOptions().getDth();
                    for (Dth dth : options) {
                        Log.i(TAG, "updateCartItemPrices: dth name = " + dth.getName() + " price = " + dth.getPrice() + " lowerLimit = " + dth.getLowerLimit() + " upperLimit = " + dth.getUpperLimit());
                        if (dth.getName().equals(shoppingCartItem.getOption())) {
                            // The lower limit is inclusive, and a null upper limit means no cap.
                            // E.g. tiers 1 to 24 at 2.0 and 25 upward at 1.5 give 1.5 for 30
                            // units. If several tiers match, the last one in the list wins, since
                            // each match overwrites the price.
                            if (totalQuantity >= dth.getLowerLimit()) {
                                if (dth.getUpperLimit() != null) {
                                    if (totalQuantity <= dth.getUpperLimit()) {
                                        shoppingCartItem.getOcCartItem().setPrice(dth.getPrice());
                                    }
                                } else {
                                    shoppingCartItem.getOcCartItem().setPrice(dth.getPrice());
                                }
                            }
                        }
                    }
                    adapterDelivery.notifyDataSetChanged();
                }

                // Mirrors the DTH branch using the pickup tiers, and refreshes the pickup list
                // instead.
                if (checkoutActivity.getCartMode() == CheckoutActivity.CART_MODE_PIS_ONLY) {
                    // find price in pis
                    List<Pis> options = product.getServiceOptions().getPis();
                    for (Pis pis : options) {
                        Log.i(TAG, "updateCartItemPrices: pis name = " + pis.getName() + " price = " + pis.getPrice() + " lowerLimit = " + pis.getLowerLimit() + " upperLimit = " + pis.getUpperLimit());
                        if (pis.getName().equals(shoppingCartItem.getOption())) {
                            if (totalQuantity >= pis.getLowerLimit()) {
                                if (pis.getUpperLimit() != null) {
                                    if (totalQuantity <= pis.getUpperLimit()) {
                                        shoppingCartItem.getOcCartItem().setPrice(pis.getPrice());
                                    }
                                } else {
                                    shoppingCartItem.getOcCartItem().setPrice(pis.getPrice());
                                }
                            }
                        }
                    }
                    adapterPickup.notifyDataSetChanged();
                }
            }
            Log.i(TAG, "updateCartItemPrices: unit price = " + shoppingCartItem.getOcCartItem().getPrice());
        }
    }

    /**
     * The cast holds only if the app's Application class is a StoryApplication.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication) checkoutActivity.getApplication();
    }

    /**
     * Schedules a four-step spotlight tour over the voucher row, the price sheet, the total and
     * Next, posted 250 ms later on the spotlight view. It is called from every cart-total
     * response.
     */
    private void startHelpJourney() {
        SpotLightView spotLightView = checkoutActivity.findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The server response can come after the fragment is detached.
                if (!isAdded()) return;
                // The list order is the order the tour visits the views. Each item pairs a view
                // with its help text and a key string.
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(frmVoucher, getString(R.string.txt_make_sure_to_hit_apply_once_you_have_added_your_discount_code), "cart_summary_apply_button"));
                helpJourneyItems.add(new HelpJourneyItem(bottomSheet, getString(R.string.txt_detailed_breakdown_of_all_additional_charges_and_discount), "cart_summary_prices"));
                helpJourneyItems.add(new HelpJourneyItem(checkoutActivity.getTxtPrice(), getString(R.string.txt_this_is_what_you_will_pay), "cart_summary_total"));
                helpJourneyItems.add(new HelpJourneyItem(checkoutActivity.getBtnNext(), getString(R.string.txt_you_will_be_offered_various_payment_methods_in_the_next_screen), "cart_summary_next_button"));
                HelpUtils.startHelpJourney(checkoutActivity, helpJourneyItems, spotLightView);
            }
        }, 250L);
    }
}
