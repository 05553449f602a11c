/*
 * Shows the order confirmation screen after a paid checkout, and reads every figure and choice
 * from the hosting CheckoutActivity. onCreateView reshapes the activity's chrome and fills in the
 * totals. It then picks a delivery or pick-up panel from the cart mode, adds one table row per
 * cart item, starts an asynchronous ETA request and schedules the help spotlight. The activity
 * reference is cached in a field that every helper reads, so the helpers are only called from
 * inside onCreateView's non-null branch. The ETA callback later rewrites the message and
 * estimated-date views that onCreateView stored in fields.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.checkout.opencart.request.GetETARequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetETAResponse;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.referafriendkt.ReferAFriendActivityV2;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.puppibook.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static ai.ixritra.aibooks.products.ProductUtils.formatPriceWithCurrency;

public class OrderConfirmationFragmentV2 extends Fragment {

    private static final String TAG = OrderConfirmationFragmentV2.class.getSimpleName();

    /**
     * Set in onCreateView; every helper below reads order, cart and store data through it and
     * assumes it is non-null.
     */
    private CheckoutActivity checkoutActivity;
    /**
     * Kept as a field so the delayed task in startHelp can check its visibility and spotlight it.
     */
    private TextView btnReferAFriend;
    /**
     * These two views are kept as fields, not locals, because the ETA callback fills them after
     * onCreateView has returned.
     */
    private TextView txtMessage;
    private TextView txtEstimated;
    private DateFormat dateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated first and returned even when there is no host activity, in which
        // case none of its views are filled.
        View view = inflater.inflate(R.layout.fragment_order_confirmation_v2, container, false);

        // A null activity is handled by the check below, but a host of another type would make
        // this cast throw ClassCastException.
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            // Moves the progress indicator to the payment step, hides the upload, bottom and
            // progress panels and the back button, and shows the close button and the
            // order-details title.
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PAYMENT);
            checkoutActivity.getUploadProgressPanel().setVisibility(View.GONE);
            checkoutActivity.getBottomPanel().setVisibility(View.GONE);
            checkoutActivity.getBtnBack().setVisibility(View.GONE);
            checkoutActivity.getBtnClose().setVisibility(View.VISIBLE);
            checkoutActivity.getTxtTitle().setVisibility(View.VISIBLE);
            checkoutActivity.getTxtTitle().setText(R.string.txt_order_details);
            checkoutActivity.getProgressBarPanel().setVisibility(View.GONE);

            ConstraintLayout frmPickUpDetails = view.findViewById(R.id.frm_pickup_details);
            ConstraintLayout frmDeliveryDetails = view.findViewById(R.id.frm_delivery_details);
            txtMessage = view.findViewById(R.id.txt_message);
            txtEstimated = view.findViewById(R.id.txt_estimated_date);
            TextView txtOrderTotal = view.findViewById(R.id.txt_order_total);
            TextView txtOrderTotalValue = view.findViewById(R.id.txt_order_total_value);
            TextView txtSubtotal = view.findViewById(R.id.txt_subtotal);
            TextView txtSubtotalValue = view.findViewById(R.id.txt_subtotal_value);
            TextView txtShippingCostValue = view.findViewById(R.id.txt_shipping_fee_value);
            TextView txtDiscount = view.findViewById(R.id.txt_discount);
            TextView txtDiscountValue = view.findViewById(R.id.txt_discount_value);
            TextView txtRefDiscount = view.findViewById(R.id.txt_ref_discount);
            TextView txtRefDiscountValue = view.findViewById(R.id.txt_ref_discount_value);
            TextView txtTax = view.findViewById(R.id.txt_tax);
            TextView txtTaxValue = view.findViewById(R.id.txt_tax_value);
            TextView txtOrderId = view.findViewById(R.id.txt_order_id_value);
            TextView txtOrderTime = view.findViewById(R.id.txt_order_time_value);

            btnReferAFriend = view.findViewById(R.id.btn_refer_a_friend);
            // Opens the referral screen on top of the checkout activity.
            btnReferAFriend.setOnClickListener(v -> {
                 startActivity(new Intent(checkoutActivity, ReferAFriendActivityV2.class));
            });

            // When prices already include tax, the tax row is hidden and the subtotal label
            // switches to its tax-inclusive text; the tax value is still set below but stays
            // hidden.
            if (ProductUtils.isPricesIncludeTax()) {
                txtTax.setVisibility(View.GONE);
                txtTaxValue.setVisibility(View.GONE);
                txtSubtotal.setText(R.string.txt_subtotal_tax_inclusive);
            }

            txtOrderId.setText(String.valueOf(checkoutActivity.getPaidOrderId()));
            txtOrderTime.setText(checkoutActivity.getOrderTime());

            // The referral rows appear only for a positive amount, and zero hides both. For
            // example, 5 becomes "-" followed by the formatted 5.
            if (checkoutActivity.getRefDiscount() > 0) {
                txtRefDiscount.setVisibility(View.VISIBLE);
                txtRefDiscountValue.setVisibility(View.VISIBLE);
                txtRefDiscountValue.setText(String.format("-%s", formatPriceWithCurrency((float) checkoutActivity.getRefDiscount())));
            } else {
                txtRefDiscount.setVisibility(View.GONE);
                txtRefDiscountValue.setVisibility(View.GONE);
            }

            // Each amount is cast to float before it is passed to formatPriceWithCurrency.
            txtOrderTotalValue.setText(formatPriceWithCurrency((float) checkoutActivity.getGrandTotal()));
            txtSubtotalValue.setText(formatPriceWithCurrency((float) checkoutActivity.getCartSubTotal()));
            txtShippingCostValue.setText(formatPriceWithCurrency((float) checkoutActivity.getShippingCost()));
            // The discount row is always shown with a leading minus sign, so a zero discount reads
            // as "-" plus the formatted zero.
            txtDiscountValue.setText(String.format("-%s", formatPriceWithCurrency((float) checkoutActivity.getDiscount())));
            txtTaxValue.setText(formatPriceWithCurrency((float) checkoutActivity.getTax()));

            // A non-empty voucher code is appended to the discount label in parentheses, giving
            // "<discount label> (SAVE10)". An empty code leaves the label as the layout set it.
            if (checkoutActivity.getVoucher().length() > 0) {
                txtDiscount.setText(String.format("%s (%s)", getString(R.string.txt_discount), checkoutActivity.getVoucher()));
            }

            Log.i(TAG, "onCreateView: cartMode = " + checkoutActivity.getCartMode());
            Log.i(TAG, "onCreateView: cashOnPickup = " + checkoutActivity.isCashOnPickup());
            Log.i(TAG, "onCreateView: pickupInStore = " + checkoutActivity.isPickUpInStore());

            // Only two cart modes are handled; any other mode touches neither panel, so both keep
            // their layout visibility.
            switch (checkoutActivity.getCartMode()) {
                case CheckoutActivity.CART_MODE_DTH_ONLY:
                    setDeliveryDetails(view);
                    frmPickUpDetails.setVisibility(View.GONE);
                    frmDeliveryDetails.setVisibility(View.VISIBLE);
                    break;
                // For pick-up carts the panel follows the user's choice. With cash on pickup, the
                // total's label also changes to the pay-in-store text.
                case CheckoutActivity.CART_MODE_PIS_ONLY:
                    if (checkoutActivity.isPickUpInStore()) {
                        // Pick up in-store
                        setPickUpDetails(view);
                        frmPickUpDetails.setVisibility(View.VISIBLE);
                        frmDeliveryDetails.setVisibility(View.GONE);

                        if (checkoutActivity.isCashOnPickup()) {
                            txtOrderTotal.setText(R.string.txt_to_pay_in_store);
                        }
                    } else {
                        setDeliveryDetails(view);
                        frmPickUpDetails.setVisibility(View.GONE);
                        frmDeliveryDetails.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // The item table is built synchronously. The ETA text arrives later from a callback,
            // and the help journey starts 500 ms after this call.
            populateCartItemsTable(view);

            getOrderETA();

            startHelp();
        }

        return view;
    }

    /**
     * Sends the request only when there is a current user, because the user's email goes into it;
     * with no user the message and estimated-date views keep their layout text.
     */
    private void getOrderETA() {
        Log.i(TAG, "getOrderETA+");

        User user = OpenCartManager.getCurrentUser(checkoutActivity);
        if (user != null) {
            GetETARequest getETARequest = new GetETARequest();
            getETARequest.setEmail(user.getEmail());
            getETARequest.setKey("YOUR_SENDINBLUE_API_KEY");
            getETARequest.setEnv("prod");
            getETARequest.setOrderId(checkoutActivity.getPaidOrderId());
            // Sends only the language code of the device locale, for example "en", with no country
            // part.
            getETARequest.setLanguage(Locale.getDefault().getLanguage());

            // Retrofit's enqueue runs the call in the background and, on Android, delivers
            // callbacks on the main thread, so onResponse can set views directly.
            OpenCartManagerV2.getInstance().getOpenCartInterface().getETA(getETARequest).enqueue(new Callback<GetETAResponse>() {
                @Override
                public void onResponse(Call<GetETAResponse> call, Response<GetETAResponse> response) {
                    Log.i(TAG, "getETA:onResponse: " + response);

                    // Non-2xx responses and empty bodies are ignored without any message, leaving
                    // the default text in place.
                    if (response.isSuccessful()) {
                        GetETAResponse getETAResponse = response.body();
                        if (getETAResponse != null) {
                            // The ETA is shown only when the duration value does not start with
                            // "0". The message and the adverb are joined with no separator, so any
                            // spacing must already be in the server's strings.
                            if (!getETAResponse.getDuration().getValue().startsWith("0")) {
                                txtMessage.setText(String.format("%s%s", getETAResponse.getMessage(), getETAResponse.getDuration().getAdverb()));
                                txtEstimated.setText(getETAResponse.getDuration().getValue());
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetETAResponse> call, Throwable t) {
                    // Network or parsing failures are only logged; the screen keeps its default
                    // text.
                    Log.i(TAG, "getETA:onFailure: " + t.getMessage());
                }
            });
        }
    }

    /**
     * Fills the delivery panel from the selected address. A null address leaves every field as the
     * layout set it.
     */
    private void setDeliveryDetails(View rootView) {
        Log.i(TAG, "setDeliveryDetails+");

        Address address = checkoutActivity.getSelectedAddress();
        if (address != null) {
            TextView txtDeliveryName = rootView.findViewById(R.id.txt_delivery_name);
            TextView txtDeliveryAddress1 = rootView.findViewById(R.id.txt_delivery_address_1);
            TextView txtDeliveryAddress2 = rootView.findViewById(R.id.txt_delivery_address_2);
            TextView txtDeliveryPostalCode = rootView.findViewById(R.id.txt_delivery_postal_code);

            txtDeliveryName.setText(address.getName());
            txtDeliveryAddress1.setText(address.getLine1());
            // The second line shows the country alone when the trimmed city is empty; otherwise it
            // shows "city, country". For example, "  " with France gives "France", and "Lyon"
            // gives "Lyon, France".
            txtDeliveryAddress2.setText(address.getCity().trim().isEmpty() ? address.getCountry()
                    : String.format("%s, %s", address.getCity(), address.getCountry()));
            txtDeliveryPostalCode.setText(address.getPostcode());
        }
    }

    /**
     * Unlike setDeliveryDetails, this reads the store without a null check, so a pick-up location
     * must be selected whenever pick-up in store is chosen.
     */
    private void setPickUpDetails(View rootView) {
        Log.i(TAG, "setPickUpDetails+");

        Store store = checkoutActivity.getSelectedPickUpLocation();

        TextView txtPickUpBranchName = rootView.findViewById(R.id.txt_pickup_branch_name);
        TextView txtPickUpAddress1 = rootView.findViewById(R.id.txt_pickup_address_1);
        TextView txtPickUpAddress2 = rootView.findViewById(R.id.txt_pickup_address_2);
        TextView txtPickCity = rootView.findViewById(R.id.txt_pickup_city);

        txtPickUpBranchName.setText(store.getName());
        txtPickUpAddress1.setText(store.getAddress1());
        txtPickUpAddress2.setText(store.getAddress2());
        txtPickCity.setText(store.getCity());

        // An empty second address line is hidden so no blank line shows. isEmpty also requires the
        // value to be non-null.
        if (store.getAddress2().isEmpty()) {
            txtPickUpAddress2.setVisibility(View.GONE);
        }

        TextView txtMonday = rootView.findViewById(R.id.txt_monday);
        TextView txtTuesday = rootView.findViewById(R.id.txt_tuesday);
        TextView txtWednesday = rootView.findViewById(R.id.txt_wednesday);
        TextView txtThursday = rootView.findViewById(R.id.txt_thursday);
        TextView txtFriday = rootView.findViewById(R.id.txt_friday);
        TextView txtSaturday = rootView.findViewById(R.id.txt_saturday);
        TextView txtSunday = rootView.findViewById(R.id.txt_sunday);

        // Each day is shown as "<day label>: <hours>", using the store's opening-hours text
        // exactly as it comes.
        txtMonday.setText(String.format("%s: %s", getString(R.string.txt_monday), store.getMonday()));
        txtTuesday.setText(String.format("%s: %s", getString(R.string.txt_tuesday), store.getTuesday()));
        txtWednesday.setText(String.format("%s: %s", getString(R.string.txt_wednesday), store.getWednesday()));
        txtThursday.setText(String.format("%s: %s", getString(R.string.txt_thursday), store.getThursday()));
        txtFriday.setText(String.format("%s: %s", getString(R.string.txt_friday), store.getFriday()));
        txtSaturday.setText(String.format("%s: %s", getString(R.string.txt_saturday), store.getSaturday()));
        txtSunday.setText(String.format("%s: %s", getString(R.string.txt_sunday), store.getSunday()));
    }

    /**
     * Adds one row per cart item under the table's existing content. Each row has three cells with
     * zero width and weights 3, 1 and 1, so the name gets 3/5 of the width and the quantity and
     * total get 1/5 each. The three cell LayoutParams objects are built once and shared by every
     * row.
     */
    private void populateCartItemsTable(View rootView) {
        int topRowMargin = 0;

        TableLayout.LayoutParams layoutParams;
        TableRow.LayoutParams layoutParamsProductName;
        TableRow.LayoutParams layoutParamsQuantity;
        TableRow.LayoutParams layoutParamsTotal;

        layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        // Converts 3 dp to pixels. A density of 2.0 gives 6 px, and 1.5 gives 4.5, which the int
        // cast truncates to 4.
        float scale = checkoutActivity.getResources().getDisplayMetrics().density;
        topRowMargin = (int) (3 * scale);

        layoutParamsProductName = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParamsProductName.weight = 3;
        layoutParamsProductName.topMargin = topRowMargin;

        layoutParamsQuantity = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParamsQuantity.weight = 1;
        layoutParamsQuantity.topMargin = topRowMargin;

        layoutParamsTotal = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
        layoutParamsTotal.weight = 1;
        layoutParamsTotal.topMargin = topRowMargin;

        TableLayout itemTable = rootView.findViewById(R.id.table);

        for (ShoppingCartItem cartItem : checkoutActivity.getShoppingCartItems()) {
            TableRow itemRow = new TableRow(checkoutActivity);
            itemRow.setLayoutParams(layoutParams);

            TextView txtProductName = new TextView(checkoutActivity);
            txtProductName.setText(cartItem.getPrintProject().getProduct().getName());
            txtProductName.setTextColor(getResources().getColor(R.color.colorCartPageMediumText));
            txtProductName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
            txtProductName.setTypeface(txtProductName.getTypeface(), Typeface.BOLD);
            txtProductName.setLayoutParams(layoutParamsProductName);

            // The line total is worked out here as quantity times unit price in float, not read
            // from the cart. For example, 2 × 12.50 gives 25.0.
            int quantity = cartItem.getDisplayQuantity();
            float totalPrice = quantity * cartItem.getOcCartItem().getPrice().floatValue();

            TextView txtQuantity = new TextView(checkoutActivity);
            // Shows the quantity as "x 2", formatted with the default locale.
            txtQuantity.setText(String.format("x %d", quantity));
            txtQuantity.setTextColor(getResources().getColor(R.color.colorCartPageMediumText));
            txtQuantity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
            txtQuantity.setLayoutParams(layoutParamsQuantity);

            TextView txtTotal = new TextView(checkoutActivity);
            txtTotal.setText(formatPriceWithCurrency(totalPrice));
            txtTotal.setTextColor(getResources().getColor(R.color.colorCartPageMediumText));
            txtTotal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.33f);
            // Uses the name cell's typeface as the base, so both the name and the total are bold
            // in the same face.
            txtTotal.setTypeface(txtProductName.getTypeface(), Typeface.BOLD);
            txtTotal.setGravity(Gravity.END);
            txtTotal.setLayoutParams(layoutParamsTotal);

            itemRow.addView(txtProductName);
            itemRow.addView(txtQuantity);
            itemRow.addView(txtTotal);

            itemTable.addView(itemRow);
        }
    }

    private StoryApplication getStoryApplication() {
        return (StoryApplication) checkoutActivity.getApplication();
    }

    private void startHelp() {
        // The spotlight view comes from the activity's layout, not from this fragment's view. The
        // journey is built 500 ms later on that view's message queue.
        SpotLightView spotLightView = checkoutActivity.findViewById(R.id.spotlight);

        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();

                // Only a visible refer button is added. When it is hidden, an empty list is still
                // passed to startHelpJourney.
                if (btnReferAFriend.getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(btnReferAFriend, getString(R.string.txt_refer_a_friend_help_message), "cart_confirmation_friend_referral"));
                }

                HelpUtils.startHelpJourney(checkoutActivity, helpJourneyItems, spotLightView);
            }
        }, 500);
    }
}
