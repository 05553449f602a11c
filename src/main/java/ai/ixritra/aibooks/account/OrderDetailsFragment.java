/*
 * Shows one order's details: totals, discounts, tax, a pickup or delivery address, the ordered
 * items and an estimated delivery message. onCreateView renders the order already selected in the
 * host OrderHistoryActivity when there is one. Otherwise it hides the details frame and requests
 * the order by orderId through Retrofit, stores each returned result back in the activity, and
 * then renders it. Rendering ends with a second request for the delivery estimate, whose callback
 * writes into the txtMessage and txtEstimated views that initUI looked up. setOrderId must be
 * called before the view is created, because the fetch path reads that field.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryOrder;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryResult;
import ai.ixritra.aibooks.checkout.opencart.item.ShippingAddress;
import ai.ixritra.aibooks.checkout.opencart.request.GetETARequest;
import ai.ixritra.aibooks.checkout.opencart.request.OrderHistoryRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetETAResponse;
import ai.ixritra.aibooks.checkout.opencart.response.OrderHistoryResponse;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.puppibook.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrderDetailsFragment extends Fragment {
    private static final String TAG = OrderDetailsFragment.class.getSimpleName();

    /**
     * Read only when the activity has no selected result. It is set by setOrderId and not kept in
     * fragment arguments, so a fragment re-created by the system through the no-arg constructor
     * has it as null.
     */
    private String orderId;
    /**
     * Set in onCreateView. The network callbacks use it for the progress bar and to store the
     * fetched order, so this fragment depends on being hosted by OrderHistoryActivity.
     */
    private OrderHistoryActivity activity;
    private ConstraintLayout frameOrderDetails;
    private java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private java.text.DateFormat dateFormatDisplay = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");
    /**
     * Assigned in initUI and written later by the ETA callback, so they must refer to the views of
     * the layout that is currently shown.
     */
    private TextView txtEstimated, txtMessage;

    /**
     * Only the parsing format is switched to UTC; dateFormatDisplay keeps the device's default
     * time zone.
     */
    public OrderDetailsFragment() {
        dateFormat.setTimeZone(timezoneUTC);
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_details, container, false);
        // The cast throws ClassCastException under any other host. If getActivity() returns null,
        // nothing is set up and the bare inflated layout is returned.
        activity = (OrderHistoryActivity) getActivity();
        if (activity != null) {
            activity.getTxtTitle().setText(R.string.txt_order_details);
            frameOrderDetails = view.findViewById(R.id.frame_order_details);

            // A cached selection, for example one set by the list screen or restored by the
            // activity after re-creation, is rendered straight away with no network request.
            OrderHistoryResult selectedOrderHistoryResult = activity.getSelectedOrderHistoryResult();
            if (selectedOrderHistoryResult != null) {
                initUI(view, selectedOrderHistoryResult);

            } else {
                // The frame stays hidden until the fetch callback makes it visible just before it
                // renders the result.
                frameOrderDetails.setVisibility(View.GONE);
                getOrderHistoryForOrder(view, orderId);
            }
        }
        return view;
    }

    /**
     * Views are found through the passed view rather than getView(), because this runs from
     * onCreateView before the fragment owns its view, and later from a callback that holds the
     * same view.
     */
    private void initUI(View view, OrderHistoryResult orderHistoryResult) {

        TextView txtOrderId = view.findViewById(R.id.txt_order_id_value);
        TextView txtOrderTime = view.findViewById(R.id.txt_order_time_value);
        TextView txtOrderTotal = view.findViewById(R.id.txt_order_total_value);

        TextView txtSubtotal = view.findViewById(R.id.txt_subtotal);
        TextView txtSubtotalValue = view.findViewById(R.id.txt_subtotal_value);
        TextView txtShippingFeeValue = view.findViewById(R.id.txt_shipping_fee_value);
        TextView txtDiscount = view.findViewById(R.id.txt_discount);
        TextView txtDiscountValue = view.findViewById(R.id.txt_discount_value);

        TextView txtRefDiscount = view.findViewById(R.id.txt_ref_discount);
        TextView txtRefDiscountValue = view.findViewById(R.id.txt_ref_discount_value);

        TextView txtTax = view.findViewById(R.id.txt_tax);
        TextView txtTaxValue = view.findViewById(R.id.txt_tax_value);

        ConstraintLayout frmPickupDetails = view.findViewById(R.id.frm_pickup_details);
        ConstraintLayout frmDeliveryDetails = view.findViewById(R.id.frm_delivery_details);

        txtMessage = view.findViewById(R.id.txt_message);
        txtEstimated = view.findViewById(R.id.txt_estimated_date);

        txtOrderId.setText(orderHistoryResult.getOrderId());
        txtOrderTime.setText(orderHistoryResult.getDisplayDate());
        // Each amount is converted to float and passed through
        // ProductUtils.formatPriceWithCurrency to add the currency formatting.
        txtOrderTotal.setText(ProductUtils.formatPriceWithCurrency(orderHistoryResult.getGrandTotal().floatValue()));

        txtSubtotalValue.setText(ProductUtils.formatPriceWithCurrency(orderHistoryResult.getSubTotal().floatValue()));
        txtShippingFeeValue.setText(ProductUtils.formatPriceWithCurrency(orderHistoryResult.getShippingCost().floatValue()));
        txtDiscountValue.setText(ProductUtils.formatPriceWithCurrency(orderHistoryResult.getVoucherAmount().floatValue()));

        // The comparison unboxes the reward, so a null value throws here. The empty catch then
        // leaves both referral views in their layout state.
        try {
            if (orderHistoryResult.getReferralReward() > 0) {
                txtRefDiscount.setVisibility(View.VISIBLE);
                txtRefDiscountValue.setVisibility(View.VISIBLE);
                // The reward is shown as a negative amount: for a reward of 5, the text is "-"
                // followed by the formatted 5.
                txtRefDiscountValue.setText(String.format("-%s", ProductUtils.formatPriceWithCurrency(orderHistoryResult.getReferralReward().floatValue())));
            } else {
                txtRefDiscount.setVisibility(View.GONE);
                txtRefDiscountValue.setVisibility(View.GONE);
            }
        }catch (Exception e){}

        txtTaxValue.setText(ProductUtils.formatPriceWithCurrency(orderHistoryResult.getTax().floatValue()));

        // When prices already include tax, the tax row is hidden and the subtotal label changes.
        // The tax value set above is then still present but not shown.
        if (ProductUtils.isPricesIncludeTax()) {
            txtTax.setVisibility(View.GONE);
            txtTaxValue.setVisibility(View.GONE);
            txtSubtotal.setText(R.string.txt_subtotal_tax_inclusive);
        }

        // A non-empty voucher code is appended to the discount label, for example "<discount
        // label> (SPRING)". An empty code keeps the label from the layout.
        if (orderHistoryResult.getVoucher().length() > 0) {
            txtDiscount.setText(String.format("%s (%s)", getString(R.string.txt_discount), orderHistoryResult.getVoucher()));
        }

        ShippingAddress shippingAddress = orderHistoryResult.getShippingAddress();
        String shippingMethod = orderHistoryResult.getShippingMethod();

        // Pickup shipping methods are recognised by "Pis" in their name
        if (shippingMethod.contains("Pis")) {
            setPickUpDetails(view, shippingAddress);
            frmPickupDetails.setVisibility(View.VISIBLE);
            frmDeliveryDetails.setVisibility(View.GONE);

        } else {
            setDeliveryDetails(view, shippingAddress);
            frmPickupDetails.setVisibility(View.GONE);
            frmDeliveryDetails.setVisibility(View.VISIBLE);
        }

        populateCartItemsTable(view, orderHistoryResult.getOrders());
        // The estimate is requested only after the views it writes into have been found.
        getOrderETA(orderHistoryResult.getOrderId());
    }

    /**
     * With no current user nothing is sent, the progress bar is never shown, and the details frame
     * stays hidden. Public, but the view passed in must be this fragment's inflated layout.
     */
    public void getOrderHistoryForOrder(View view, String orderId) {
        Log.i(TAG, "getOrderHistoryForOrder orderId = " + orderId);

        User user = OpenCartManager.getCurrentUser(activity);

        if (user != null) {
            activity.showProgressBar();

            OrderHistoryRequest request = new OrderHistoryRequest();
            request.setKey("YOUR_API_KEY");
            request.setEmail(user.getEmail());
            request.setOrderId(orderId);

            StoryApplication storyApplication = activity.getStoryApplication();
            Market market = storyApplication.getMarket();
            if (market != null) {
                // The market id is optional in the request and is left unset when the application
                // has no market.
                request.setMarketId(market.getMarketId());
            }

            // enqueue runs the request in the background, and Retrofit on Android delivers both
            // callbacks on the main thread, where view updates are allowed.
            OpenCartManagerV2.getInstance().getOpenCartInterface().getOrderHistory(request).enqueue(new Callback<OrderHistoryResponse>() {
                @Override
                public void onResponse(Call<OrderHistoryResponse> call, Response<OrderHistoryResponse> response) {
                    Log.i(TAG, "getOrderHistoryForOrder:onResponse: " + response);
                    // The progress bar is hidden before any check, so it clears on error statuses
                    // and empty bodies too. A fragment already left draws nothing.
                    activity.hideProgressBar();
                    // isAdded() stops the fragment from touching views or resources after it has
                    // been detached while the request was in flight.
                    if (isAdded() && response.isSuccessful()) {
                        OrderHistoryResponse orderHistoryResponse = response.body();
                        if (orderHistoryResponse != null) {

                            List<OrderHistoryResult> orderHistoryResults = orderHistoryResponse.getResults();
                            Log.i(TAG, "getOrderHistoryForOrder:onResponse: orderHistoryResults size = " + orderHistoryResults.size());

                            // Each result is stored as the selection and rendered in turn. An
                            // empty list leaves the frame hidden. With several results the last
                            // one stays selected, and every pass appends its own item rows to the
                            // same table.
                            for (OrderHistoryResult orderHistoryResult : orderHistoryResults) {
                                Log.i(TAG, "getOrderHistoryForOrder:onResponse: orderId = " + orderHistoryResult.getOrderId() + " status = " + orderHistoryResult.getOrderStatusId());

                                List<OrderHistoryOrder> orderHistoryOrders = orderHistoryResult.getOrders();
                                for (OrderHistoryOrder orderHistoryOrder : orderHistoryOrders) {
                                    Log.i(TAG, "getOrderHistoryForOrder:onResponse: bookId = " + orderHistoryOrder.getBookId() + " status = " + orderHistoryOrder.getStatus() + " bookCode = " + orderHistoryOrder.getBookCode());
                                }

                                activity.setSelectedOrderHistoryResult(orderHistoryResult);
                                frameOrderDetails.setVisibility(View.VISIBLE);
                                initUI(view, orderHistoryResult);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderHistoryResponse> call, Throwable t) {
                    // A failure only clears the progress bar. The details frame stays hidden and
                    // no message is shown.
                    Log.i(TAG, "getOrderHistory:onFailure: error = " + t.getMessage());
                    activity.hideProgressBar();
                }
            });
        }
    }

    /**
     * A null address leaves the delivery fields with their layout text.
     */
    private void setDeliveryDetails(View view, ShippingAddress shippingAddress) {
        Log.i(TAG, "setDeliveryDetails+");

        if (shippingAddress != null) {
            TextView txtDeliveryName = view.findViewById(R.id.txt_delivery_name);
            TextView txtDeliveryAddress1 = view.findViewById(R.id.txt_delivery_address_1);
            TextView txtDeliveryAddress2 = view.findViewById(R.id.txt_delivery_address_2);
            TextView txtDeliveryPostalCode = view.findViewById(R.id.txt_delivery_postal_code);

            txtDeliveryName.setText(String.format("%s %s", shippingAddress.getFirstname(), shippingAddress.getLastname()));
            txtDeliveryAddress1.setText(shippingAddress.getAddress1());
            // A city that is blank after trimming gives the country alone; otherwise the text is
            // "City, Country", for example "Leeds, UK".
            txtDeliveryAddress2.setText(shippingAddress.getCity().trim().isEmpty() ? shippingAddress.getCountry() :  String.format("%s, %s", shippingAddress.getCity(), shippingAddress.getCountry()));
            txtDeliveryPostalCode.setText(shippingAddress.getPostcode());
        }
    }

    /**
     * Pickup orders keep the branch name in the address's first-name field. This method calls the
     * address directly, so it needs a non-null address.
     */
    private void setPickUpDetails(View view, ShippingAddress shippingAddress) {
        Log.i(TAG, "setPickUpDetails+");

        TextView txtPickupBranchName = view.findViewById(R.id.txt_pickup_branch_name);
        TextView txtPickupAddress1 = view.findViewById(R.id.txt_pickup_address_1);
        TextView txtPickupAddress2 = view.findViewById(R.id.txt_pickup_address_2);
        TextView txtPickupCity = view.findViewById(R.id.txt_pickup_city);

        txtPickupBranchName.setText(shippingAddress.getFirstname());
        txtPickupAddress1.setText(shippingAddress.getAddress1());
        txtPickupAddress2.setText(shippingAddress.getAddress2());
        txtPickupCity.setText(shippingAddress.getCity());
        // An empty second address line is hidden. Nothing in this method makes it visible again.
        if (shippingAddress.getAddress2().isEmpty()) {
            txtPickupAddress2.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one TableRow per item, with product, quantity and total columns weighted 3:1:1. The
     * width of 0 lets the weights share the row, so the product name gets three fifths of it. Rows
     * are appended after any rows already in the table.
     */
    private void populateCartItemsTable(View view, List<OrderHistoryOrder> cartItems) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        // 3dp top margin for each cell, in pixels
        int verticalPadding = (int) (3 * scale);
        // The same LayoutParams objects are reused for the matching cell of every row.
        TableLayout.LayoutParams tableLP = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams productLP = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        productLP.weight = 3;
        productLP.topMargin = verticalPadding;

        TableRow.LayoutParams qtyLP = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        qtyLP.weight = 1;
        qtyLP.topMargin = verticalPadding;

        TableRow.LayoutParams totalLP = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        totalLP.weight = 1;
        totalLP.topMargin = verticalPadding;

        TableLayout tl = view.findViewById(R.id.table);

        for (OrderHistoryOrder cartItem : cartItems) {
            TableRow tr = new TableRow(activity);
            tr.setLayoutParams(tableLP);

            TextView tvProduct = new TextView(activity);
            tvProduct.setText(cartItem.getProduct().getName());
            tvProduct.setTextColor(getResources().getColor(R.color.colorCartPageMediumText));
            tvProduct.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33F);
            tvProduct.setTypeface(tvProduct.getTypeface(), Typeface.BOLD);
            tvProduct.setLayoutParams(productLP);

            TextView tvQty = new TextView(activity);
            // The displayed count is quantity multiplied by amount, so a quantity of 2 with an
            // amount of 3 shows "x 6".
            int quantity = cartItem.getQuantity().intValue() * cartItem.getAmount().intValue();
            tvQty.setText(String.format("x %d", quantity));
            tvQty.setTextColor(getResources().getColor(R.color.colorCartPageMediumText));
            tvQty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33F);
            tvQty.setLayoutParams(qtyLP);
            float total = cartItem.getTotal().floatValue();

            TextView tvTotal = new TextView(activity);
            tvTotal.setText(ProductUtils.formatPriceWithCurrency(total));
            tvTotal.setTextColor(getResources().getColor(R.color.colorCartPageMediumText));
            tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33F);
            // The product cell's typeface is used as the base here, so both bold cells share one
            // font family.
            tvTotal.setTypeface(tvProduct.getTypeface(), Typeface.BOLD);

            tvTotal.setGravity(Gravity.END);
            tvTotal.setLayoutParams(totalLP);

            tr.addView(tvProduct);
            tr.addView(tvQty);
            tr.addView(tvTotal);

            tl.addView(tr);
        }
    }

    /**
     * The order id must be a decimal integer, because Integer.parseInt throws
     * NumberFormatException on anything else. Without a current user no request is made.
     */
    private void getOrderETA(String orderId) {
        Log.i(TAG, "getOrderETA+");
        User user = OpenCartManager.getCurrentUser(activity);

        if (user != null) {
            GetETARequest request = new GetETARequest();
            request.setEmail(user.getEmail());
            request.setKey("YOUR_API_KEY");
            request.setEnv("prod");
            request.setOrderId(Integer.parseInt(orderId));
            // Sends the device's language code, such as "en", so the returned message and date
            // text can match it.
            request.setLanguage(Locale.getDefault().getLanguage());

            OpenCartManagerV2.getInstance().getOpenCartInterface().getETA(request).enqueue(new Callback<GetETAResponse>() {
                @Override
                public void onResponse(Call<GetETAResponse> call, Response<GetETAResponse> response) {
                    Log.i(TAG, "getETA:onResponse: " + response);
                    if (response.isSuccessful()) {
                        GetETAResponse body = response.body();
                        if (body != null) {

                            // Message and adverb are joined with no separator, so any spacing has
                            // to come from the returned strings.
                            txtMessage.setText(String.format("%s%s", body.getMessage(), body.getDate().getAdverb()));
                            txtEstimated.setText(body.getDate().getValue());
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetETAResponse> call, Throwable t) {
                    // On failure the error is only logged, and the estimate views keep their
                    // layout text.
                    Log.i(TAG, "getETA:onFailure: " + t.getMessage());
                }
            });
        }
    }
}
