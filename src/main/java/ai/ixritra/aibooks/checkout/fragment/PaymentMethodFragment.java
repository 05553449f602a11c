/*
 * Shows the order total and the payment choices for the checkout's payment step. CheckoutActivity
 * holds the shared state: the grand total, the card-payment key and the pick-up choice. The card
 * button stays disabled until the activity holds a non-empty key. If no key is held yet,
 * loadStripeKey asks the store server for one by market, stores the publishable key on the
 * activity and enables the button. The in-store button appears only for a pick-up order when the
 * product settings allow it, and it submits the order directly.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.response.GetStripeKeyResponse;
import ai.ixritra.aibooks.products.ProductUtils;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Payment step. Card payment opens PayByCardFragment once the store has handed out its card
 * payment key. A pick-up order in a market that allows it can instead be paid in store, which
 * places the order at once.
 */
public class PaymentMethodFragment extends Fragment {
    private static final String TAG = "PaymentMethodFragment";

    /**
     * Set in onCreateView and read later by the click listeners and the key callback; when no
     * activity is attached it stays null and the view is returned without any setup.
     */
    private CheckoutActivity checkoutActivity;
    private TextView btnPayByCard;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity == null) {
            return view;
        }
        checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PAYMENT);
        // The buttons on this screen drive this step, so the shared Next button is hidden.
        checkoutActivity.getBtnNext().setVisibility(View.GONE);

        TextView txtTotal = view.findViewById(R.id.txt_total_value);
        txtTotal.setText(ProductUtils.formatPriceWithCurrency((float) checkoutActivity.getGrandTotal()));

        btnPayByCard = view.findViewById(R.id.btn_pay_by_card);
        // An empty key keeps the button disabled until loadStripeKey succeeds.
        btnPayByCard.setEnabled(!checkoutActivity.getStripeKey().isEmpty());
        btnPayByCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Pay by card");
                // Using add with addToBackStack keeps this fragment under the card form, so Back
                // returns here.
                checkoutActivity.getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, new PayByCardFragment(), "PayByCardFragment")
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView btnPayInStore = view.findViewById(R.id.btn_pay_in_store);
        if (ProductUtils.isPayInStore() && checkoutActivity.isPickUpInStore()) {
            btnPayInStore.setVisibility(View.VISIBLE);
            btnPayInStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Pay in store");
                    // The flag is set before submitOrder, so the order it places is marked as paid
                    // at pick-up.
                    checkoutActivity.setCashOnPickup(true);
                    checkoutActivity.submitOrder();
                }
            });
        } else {
            btnPayInStore.setVisibility(View.GONE);
        }

        // The server is asked only when the activity holds no key; a key kept from an earlier
        // visit skips the call.
        if (checkoutActivity.getStripeKey().isEmpty()) {
            loadStripeKey();
        }
        return view;
    }

    private void loadStripeKey() {
        Market market = checkoutActivity.getStoryApplication().getMarket();
        // Without a market, id 0 is sent.
        int marketId = market != null ? market.getMarketId() : 0;
        OpenCartManagerV2.getInstance().getOpenCartInterface().getStripeKey("YOUR_API_KEY", marketId).enqueue(new Callback<GetStripeKeyResponse>() {
            @Override
            public void onResponse(Call<GetStripeKeyResponse> call, Response<GetStripeKeyResponse> response) {
                Log.i(TAG, "getStripeKey:onResponse: " + response);
                GetStripeKeyResponse body = response.body();
                // A failed status, an empty body or a missing result leaves the key empty and the
                // button disabled.
                if (response.isSuccessful() && body != null && body.getStripeKeyResult() != null) {
                    checkoutActivity.setStripeKey(body.getStripeKeyResult().getPublishableKey());
                    btnPayByCard.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<GetStripeKeyResponse> call, Throwable t) {
                // A failure is only logged; the button stays disabled and nothing retries.
                Log.i(TAG, "getStripeKey:onFailure: " + t.getMessage());
            }
        });
    }
}
