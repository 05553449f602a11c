/*
 * Lets the user pick a store market from the list kept by the application and then return to
 * LaunchPhotocardActivity. The current market is preselected in the adapter. The adapter tracks
 * the user's choice, and the Start button reads it. Choosing the same market just navigates back
 * with a closeMenu extra. Choosing a different one first stores it in the application. It then
 * sends an update to the server without waiting for the reply, and navigates with a marketChanged
 * extra. The list and its button are made visible only when at least one market exists.
 */
package ai.ixritra.aibooks.account.fragment;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.checkout.adapter.MarketListAdapter;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateMarketRequest;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateMarketResponse;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MarketSelectionFragment extends Fragment {

    private static final String TAG = "MarketSelectionFragment";

    /**
     * Host activity, set in onCreateView; it provides the application object, the top bar and the
     * progress dialog.
     */
    private AccountActivityV2 activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.market_selection_layout, container, false);

        activity = (AccountActivityV2) getActivity();

        if (activity != null) {
            // INVISIBLE hides the top bar but keeps its layout space, unlike GONE.
            activity.getTopBar().setVisibility(View.INVISIBLE);
            final Market currentMarket = activity.getStoryApplication().getMarket();
            List<Market> markets = activity.getStoryApplication().getMarkets();
            Log.i(TAG, "onCreateView: markets.size = " + markets.size());
            // With an empty market list the frame stays in its layout-defined visibility and the
            // Start button gets no listener.
            if (markets.size() > 0) {
                final MarketListAdapter marketListAdapter = new MarketListAdapter(activity);
                marketListAdapter.setMarkets(markets);
                marketListAdapter.setSelectedMarket(currentMarket);
                // The click only logs; the selection is read from the adapter through
                // getSelectedMarket when Start is pressed.
                marketListAdapter.setOnItemClickListener(new MarketListAdapter.OnItemClickListener() {
                    @Override
                    public void onMarketCLicked(int position) {
                        Log.i(TAG, "getMarkets: onMarketCLicked: position = " + position);
                    }
                });
                RecyclerView recyclerView = rootView.findViewById(R.id.rv_markets);
                recyclerView.setAdapter(marketListAdapter);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
                marketListAdapter.notifyDataSetChanged();

                TextView tvStart = rootView.findViewById(R.id.btn_start);
                tvStart.setText(getString(R.string.txt_switch_store));
                tvStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Market selectedMarket = marketListAdapter.getSelectedMarket();
                        // Markets are compared with Market.equals, so the outcome depends on how
                        // that class defines equality.
                        if (selectedMarket.equals(currentMarket)) {
                            Intent startIntent = new Intent(activity, LaunchPhotocardActivity.class);
                            startIntent.putExtra("closeMenu", true);
                            // CLEAR_TOP with SINGLE_TOP removes activities above an existing
                            // LaunchPhotocardActivity in the task and delivers the intent to that
                            // instance instead of creating a new one.
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(startIntent);
                        } else {
                            // The market is stored locally before the server call, and navigation
                            // starts right after enqueueing, so the new screen sees the new market
                            // even if the server update later fails.
                            activity.getStoryApplication().setMarket(selectedMarket);
                                updateMarket(selectedMarket);
                                Intent startIntent = new Intent(activity, LaunchPhotocardActivity.class);
                                startIntent.putExtra("marketChanged", true);
                                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(startIntent);
                        }

                    }
                });
                ConstraintLayout frmMarkets = rootView.findViewById(R.id.frame_markets);
                frmMarkets.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    /**
     * Sends the chosen market id and the current user's email to the server; nothing is sent when
     * no user is stored.
     */
    private void updateMarket(Market market) {
        try {
            User user = OpenCartManager.getCurrentUser(activity);
            if (user != null) {
                OpenCartManagerV2 openCartManagerV2 = OpenCartManagerV2.getInstance();
                UpdateMarketRequest params = new UpdateMarketRequest();
                params.setKey("YOUR_API_KEY");
                params.setMarketId(market.getMarketId());
                params.setEmail(user.getEmail());
                Log.i(TAG, "updateMarket: user.getEmail(): " + user.getEmail() +
                    ", selectedMarket.getMarketId(): " + market.getMarketId());
                // The reply is only logged; neither callback changes local state or retries.
                openCartManagerV2.getOpenCartInterface().updateMarket(params)
                    .enqueue(new Callback<UpdateMarketResponse>() {
                        @Override
                        public void onResponse(Call<UpdateMarketResponse> call,
                                               Response<UpdateMarketResponse> response) {
                            Log.i(TAG, "updateMarket:onResponse: " + response);
                        }

                        @Override
                        public void onFailure(Call<UpdateMarketResponse> call,
                                              Throwable t) {
                            Log.i(TAG, "updateMarket:onFailure: error = " + t.getMessage());
                            activity.hideProgressDialog();
                        }
                    });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
