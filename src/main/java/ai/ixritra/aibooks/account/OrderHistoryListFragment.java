/*
 * Shows the signed-in user's order history as a list and lets each order be uploaded to, reordered
 * or opened in detail. The host OrderHistoryActivity owns the shared state: the list of order
 * results, the map from status id to status name, and the selected order, so this fragment only
 * reads and fills them. On view creation the adapter is wired to those lists, and
 * checkAndLoadOrders then fetches only the parts that are still empty. Network responses arrive
 * through Retrofit callbacks that write into the activity's collections and then notify this
 * adapter. getOrderHistoryForOrder refreshes single orders in place rather than appending.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.UploadActivity;
import ai.ixritra.aibooks.checkout.dialog.UploadConfirmationDialog;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryOrder;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryResult;
import ai.ixritra.aibooks.checkout.opencart.item.OrderStatusResult;
import ai.ixritra.aibooks.checkout.opencart.request.OrderHistoryRequest;
import ai.ixritra.aibooks.checkout.opencart.request.OrderStatusRequest;
import ai.ixritra.aibooks.checkout.opencart.response.OrderHistoryResponse;
import ai.ixritra.aibooks.checkout.opencart.response.OrderStatusResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.util.NetworkUtils;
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

import com.google.gson.Gson;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Must be hosted by OrderHistoryActivity, because onCreateView casts the host to that type.
 */
public class OrderHistoryListFragment extends Fragment {

    private static final String TAG = "OrderHistoryListFragment";

    /**
     * Request code passed to startActivityForResult when UploadActivity is launched, so the
     * returned result can be told apart from others.
     */
    public static final int REQUEST_CODE_UPLOAD = 1009;

    /**
     * Host activity, cached in onCreateView and used later by every click handler and network
     * callback.
     */
    private OrderHistoryActivity activity;
    /**
     * Empty-state panel, made visible only when a successful full history load returns no orders.
     */
    private ConstraintLayout frmEmpty;
    private OrderHistoryListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_history_list, container, false);

        // A host of any other type throws ClassCastException here; a null host skips all wiring
        // and returns the bare inflated view.
        activity = (OrderHistoryActivity) getActivity();
        if (activity != null) {
            activity.getTxtTitle().setText(R.string.txt_orders);

            frmEmpty = view.findViewById(R.id.frm_order_history_empty);
            TextView btnStart = view.findViewById(R.id.btn_start);
            btnStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, LaunchPhotocardActivity.class);
                    intent.putExtra("closeMenu", true);
                    // CLEAR_TOP with SINGLE_TOP finishes any activities above an existing
                    // LaunchPhotocardActivity and hands it this intent, rather than stacking a new
                    // instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });

            // The adapter reads the activity's results list and status map, and the load methods
            // below notify it after writing to them.
            adapter = new OrderHistoryListAdapter(activity);
            adapter.setOrderHistoryResults(activity.getResults());
            adapter.setOrderStatusMap(activity.getOrderStatusMap());
            adapter.setOnItemClickListener(new OrderHistoryListAdapter.OnItemClickListener() {
                @Override
                public void onUploadFilesClicked(int position) {
                    Log.i(TAG, "onUploadFilesClicked: position = " + position);

                    // Positions from the adapter index the activity's results list directly, so
                    // both must keep the same order.
                    final OrderHistoryResult orderHistoryResult = activity.getResults().get(position);
                    List<OrderHistoryOrder> orders = orderHistoryResult.getOrders();
                    // Collect the book ids of this order whose book code allows a file upload
                    List<String> bookIdList = new ArrayList<>();
                    for (OrderHistoryOrder orderHistoryOrder : orders) {
                        // Keeps only items whose book code is below 100 and not 2; for example,
                        // codes 1, 2 and 150 keep just the item with code 1.
                        if (orderHistoryOrder.getBookCode() < 100 &&
                                orderHistoryOrder.getBookCode() != 2) {
                            bookIdList.add(orderHistoryOrder.getBookId());
                        }
                    }

                    // The list becomes a String array because the array is captured by the dialog
                    // listener and passed as an intent extra.
                    String[] books = new String[bookIdList.size()];
                    bookIdList.toArray(books);
                    UploadConfirmationDialog dialog = new UploadConfirmationDialog(
                            activity, new UploadConfirmationDialog.DialogListener() {
                        @Override
                        public void onUploadNowClicked() {
                            Log.i(TAG, "onUploadNowClicked+");

                            Intent intent = new Intent(activity, UploadActivity.class);
                            intent.putExtra("orderId",
                                    orderHistoryResult.getOrderId());
                            intent.putExtra("bookIds", books);
                            // Launched from the fragment, so the upload result is delivered to
                            // this fragment with REQUEST_CODE_UPLOAD.
                            startActivityForResult(intent, REQUEST_CODE_UPLOAD);
                        }
                    });
                    dialog.show();
                }

                @Override
                public void onOrderAgainClicked(int position) {
                    Log.i(TAG, "onOrderAgainClicked: position = " + position);

                    OrderHistoryResult orderHistoryResult = activity.getResults().get(position);
                    List<OrderHistoryOrder> orderHistoryOrders = orderHistoryResult.getOrders();
                    // The whole order list is sent to checkout as a single JSON string under
                    // "orderItems", tagged with the reorder action.
                    String historyOrderItemsString = new Gson().toJson(orderHistoryOrders);
                    Intent intent = new Intent(activity, CheckoutActivity.class);
                    intent.setAction("ACTION_REORDER_ITEM");
                    intent.putExtra("orderItems", historyOrderItemsString);
                    startActivity(intent);
                }

                @Override
                public void onNextClicked( int position) {
                    Log.i(TAG, "onNextClicked: position = " + position);

                    OrderHistoryResult orderHistoryResult = activity.getResults().get(position);
                    // The selection is stored on the activity before the swap because
                    // OrderDetailsFragment is created without arguments.
                    activity.setSelectedOrderHistoryResult(orderHistoryResult);

                    OrderDetailsFragment fragment = new OrderDetailsFragment();
                    activity.replaceFragment(fragment);
                }
            });
            RecyclerView rvOrders = (RecyclerView) view.findViewById(R.id.rv_orders_list);
            rvOrders.setAdapter(adapter);
            rvOrders.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            // Draws any results the activity already holds at once, before a network load begins.
            adapter.notifyDataSetChanged();

            // Runs after the adapter is attached, so that load callbacks have an adapter to
            // notify.
            checkAndLoadOrders();
        }
        return view;
    }

    /**
     * Fetches only the data that is still missing, so a recreated view reuses the activity's
     * cached status map and results. When offline it shows a dialog whose OK button calls this
     * method again, which repeats the check until a connection is present.
     */
    private void checkAndLoadOrders() {
        Log.i(TAG, "checkAndLoadOrders+");

        if (NetworkUtils.isConnected(activity)) {
            // Status names and orders are requested independently and may return in either order;
            // each response refreshes the adapter on its own.
            if (activity.getOrderStatusMap().isEmpty()) {
                getOrderStatus();
            }

            if (activity.getResults().isEmpty()) {
                getOrderHistory();
            }
        } else {
            NoInternetDialog dialog = new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    // Retrying re-checks both collections, so data that arrived in the meantime is
                    // not fetched twice.
                    checkAndLoadOrders();
                }
            });
            dialog.show();
        }
    }

    /**
     * Loads the status id-to-name table from the OpenCart service into the activity's map. A
     * failed or unsuccessful call leaves the existing map untouched.
     */
    private void getOrderStatus() {
        Log.i(TAG, "getOrderStatus+");

        OrderStatusRequest orderStatusRequest = new OrderStatusRequest();
        orderStatusRequest.setKey("YOUR_OPEN_CART_API_KEY");

        Call<OrderStatusResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface()
                .getOrderStatus(orderStatusRequest);
        call.enqueue(new Callback<OrderStatusResponse>() {
            @Override
            public void onResponse(Call<OrderStatusResponse> call, Response<OrderStatusResponse> response) {
                Log.i(TAG, "getOrderStatus:onResponse: " + response);

                if (response.isSuccessful()) {
                    // Cleared only on a successful response, so repeated loads replace the entries
                    // instead of mixing old and new ones; a null body still leaves the map empty.
                    activity.getOrderStatusMap().clear();
                    OrderStatusResponse orderStatusResponse = response.body();
                    if (orderStatusResponse != null) {
                        for (OrderStatusResult orderStatusResult : orderStatusResponse.getResults()) {
                            Log.i(TAG, "getOrderStatus:onResponse: id = " + orderStatusResult.getId() +
                                    " name = " + orderStatusResult.getName());
                            activity.getOrderStatusMap().put(orderStatusResult.getId(), orderStatusResult.getName());
                        }
                        // Rows drawn before this point may lack their status names, so every row
                        // is redrawn once the names are in.
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderStatusResponse> call, Throwable t) {
                // Failure is only logged; the map stays empty, so the next checkAndLoadOrders call
                // asks for it again.
                Log.i(TAG, "getOrderStatus:onFailure: error = " + t.getMessage());
            }
        });
    }

    /**
     * Reloads one order by id and replaces the matching entries already held by the activity,
     * redrawing only those rows. Results with no match are dropped, and the empty-state panel is
     * left as it is. Nothing is sent when no user is signed in.
     */
    public void getOrderHistoryForOrder(String orderId) {
        Log.i(TAG, "getOrderHistoryForOrder orderId = " + orderId);

        // The current user's email identifies whose orders are requested; without a signed-in user
        // no progress bar is shown and no call is made.
        User currentUser = OpenCartManager.getCurrentUser(activity);
        if (currentUser != null) {
            activity.showProgressBar();

            OrderHistoryRequest orderHistoryRequest = new OrderHistoryRequest();
            orderHistoryRequest.setKey("YOUR_OPEN_CART_API_KEY");
            orderHistoryRequest.setEmail(currentUser.getEmail());
            orderHistoryRequest.setOrderId(orderId);
            // Sends the device's language code from the default locale, for example "en".
            orderHistoryRequest.setLanguage(Locale.getDefault().getLanguage());

            Market market = activity.getStoryApplication().getMarket();
            // The market id is optional and is left out of the request when the application has no
            // market.
            if (market != null) {
                orderHistoryRequest.setMarketId(market.getMarketId());
            }

            Call<OrderHistoryResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .getOrderHistory(orderHistoryRequest);
            call.enqueue(new Callback<OrderHistoryResponse>() {
                @Override
                public void onResponse(Call<OrderHistoryResponse> call, Response<OrderHistoryResponse> response) {
                    Log.i(TAG, "getOrderHistoryForOrder:onResponse: " + response);
                    // The progress bar is hidden before the response is checked, so it also
                    // disappears on HTTP errors and empty bodies.
                    activity.hideProgressBar();

                    if (response.isSuccessful()) {
                        OrderHistoryResponse orderHistoryResponse = response.body();
                        if (orderHistoryResponse != null) {
                            List<OrderHistoryResult> orderHistoryResults = orderHistoryResponse.getResults();
                            Log.i(TAG, "getOrderHistoryForOrder:onResponse: orderHistoryResults size = " +
                                    orderHistoryResults.size());
                            for (OrderHistoryResult orderHistoryResult : orderHistoryResults) {
                                Log.i(TAG, "getOrderHistoryForOrder:onResponse: orderId = " +
                                        orderHistoryResult.getOrderId() + " status = " +
                                        orderHistoryResult.getOrderStatusId());
                                List<OrderHistoryOrder> orders = orderHistoryResult.getOrders();
                                for (OrderHistoryOrder order : orders) {
                                    Log.i(TAG, "getOrderHistoryForOrder:onResponse: bookId = " +
                                            order.getBookId() + " status = " + order.getStatus() +
                                            " bookCode = " + order.getBookCode());
                                }

                                // The match is found with List.indexOf, so it depends on how
                                // OrderHistoryResult defines equals; with no match the index is -1
                                // and the entry is skipped.
                                int index = activity.getResults().indexOf(orderHistoryResult);
                                Log.i(TAG, "getOrderHistoryForOrder:onResponse: index = " + index);
                                if (index >= 0) {
                                    activity.getResults().set(index, orderHistoryResult);
                                    adapter.notifyItemChanged(index);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderHistoryResponse> call, Throwable t) {
                    // On failure the progress bar is hidden and the held results stay unchanged.
                    Log.i(TAG, "getOrderHistory:onFailure: error = " + t.getMessage());
                    activity.hideProgressBar();
                }
            });
        }
    }

    /**
     * Loads the user's full order history and appends it to the activity's results. It is only
     * reached through checkAndLoadOrders while that list is empty. The request has the same shape
     * as in getOrderHistoryForOrder, but without an order id.
     */
    private void getOrderHistory() {
        Log.i(TAG, "getOrderHistory+");

        User currentUser = OpenCartManager.getCurrentUser(activity);
        if (currentUser != null) {
            activity.showProgressBar();

            OrderHistoryRequest orderHistoryRequest = new OrderHistoryRequest();
            orderHistoryRequest.setKey("YOUR_OPEN_CART_API_KEY");
            orderHistoryRequest.setEmail(currentUser.getEmail());
            orderHistoryRequest.setLanguage(Locale.getDefault().getLanguage());

            Market market = activity.getStoryApplication().getMarket();
            if (market != null) {
                orderHistoryRequest.setMarketId(market.getMarketId());
            }

            Call<OrderHistoryResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .getOrderHistory(orderHistoryRequest);
            call.enqueue(new Callback<OrderHistoryResponse>() {
                @Override
                public void onResponse(Call<OrderHistoryResponse> call, Response<OrderHistoryResponse> response) {
                    Log.i(TAG, "getOrderHistory:onResponse: " + response);
                    activity.hideProgressBar();

                    if (response.isSuccessful()) {
                        OrderHistoryResponse orderHistoryResponse = response.body();
                        if (orderHistoryResponse != null) {
                            List<OrderHistoryResult> orderHistoryResults = orderHistoryResponse.getResults();
                            Log.i(TAG, "getOrderHistory:onResponse: orderHistoryResults size = " +
                                    orderHistoryResults.size());
                            // The empty panel is switched only on a successful, non-null response;
                            // on failure or an error code it keeps its current visibility.
                            if (orderHistoryResults.isEmpty()) {
                                frmEmpty.setVisibility(View.VISIBLE);
                            } else {
                                frmEmpty.setVisibility(View.GONE);
                                for (OrderHistoryResult orderHistoryResult : orderHistoryResults) {
                                    Log.i(TAG, "getOrderHistory:onResponse: orderId = " +
                                            orderHistoryResult.getOrderId() + " status = " +
                                            orderHistoryResult.getOrderStatusId());
                                    List<OrderHistoryOrder> orders = orderHistoryResult.getOrders();
                                    for (OrderHistoryOrder order : orders) {
                                        Log.i(TAG, "getOrderHistory:onResponse: bookId = " +
                                                order.getBookId() + " status = " + order.getStatus() +
                                                " bookCode = " + order.getBookCode());
                                    }
                                }
                                // Appends rather than replaces, which relies on the caller's
                                // empty-list check to avoid duplicate rows.
                                activity.getResults().addAll(orderHistoryResults);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<OrderHistoryResponse> call, Throwable t) {
                    Log.i(TAG, "getOrderHistory:onFailure: error = " + t.getMessage());
                    activity.hideProgressBar();
                }
            });
        }
    }
}
