/*
 * Lists past orders, one row per OrderHistoryResult, with the order number, total, date, status,
 * delivery or pick-up address, a nested list of the order's items and two action buttons. Each
 * bind builds a fresh OrderHistoryItemListAdapter that draws the order's item rows inside this
 * row. Which button shows depends on the items' book codes and on whether each item's project is
 * found in the local print-project database. Callers pass the results and a status-id-to-label map
 * through setters that do not refresh the view. Button taps reach them by position through
 * OnItemClickListener.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryOrder;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryResult;
import ai.ixritra.aibooks.checkout.opencart.item.ShippingAddress;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class OrderHistoryListAdapter extends RecyclerView.Adapter<OrderHistoryListAdapter.ViewHolder> {

    private static final String TAG = OrderHistoryListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;
    private Context context;

    private List<OrderHistoryResult> orderHistoryResults = new ArrayList<>();
    /**
     * Maps an order status id to its display label; it starts empty, so every lookup returns null
     * until setOrderStatusMap is called.
     */
    private Map<String, String> orderStatusMap = new HashMap<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private DateFormat dateFormatDisplay = new SimpleDateFormat("dd/MM/yyyy");
    private TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");

    public OrderHistoryListAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        dateFormat.setTimeZone(timezoneUTC);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_order_history_list, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        OrderHistoryResult orderHistoryResult = orderHistoryResults.get(position);

        // Handle order ID
        holder.txtOrderId.setText(String.format("%s #%s",
                context.getString(R.string.txt_order),
                orderHistoryResult.getOrderId()));

        // Handle order total
        holder.txtOrderTotal.setText(ProductUtils.formatPriceWithCurrency(orderHistoryResult.getGrandTotal().floatValue()));


        // Handle order date (display date)
        holder.txtOrderedDate.setText(orderHistoryResult.getDisplayDate());

        // Handle order status
        if (orderHistoryResult.getOrders().isEmpty()) {
            String status = orderStatusMap.get(orderHistoryResult.getOrderStatusId());

            // An id missing from the map clears the text.
            holder.txtStatus.setText(status != null ? status : "");
        } else {
            holder.txtStatus.setText("");
        }

        /*
         * Pick Up / Delivery Address
         */

        try {
            String shippingMethod = orderHistoryResult.getShippingMethod();

            // An exact, case-sensitive match on the method label picks the pick-up wording. A null
            // method gets the delivery wording.
            if ("Pis Shipping Rate".equals(shippingMethod)) {
                holder.txtDelivery.setText(R.string.txt_pick_up_address);
            } else {
                holder.txtDelivery.setText(R.string.txt_delivery_address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ShippingAddress shippingAddress = orderHistoryResult.getShippingAddress();

        holder.txtDeliveryName.setText(String.format("%s %s",
                shippingAddress.getFirstname(),
                shippingAddress.getLastname()));

        holder.txtDeliveryAddress1.setText(shippingAddress.getAddress1());

        // Shows "City, Country", e.g. "Lyon, France".
        holder.txtDeliveryAddress2.setText(String.format("%s, %s",
                shippingAddress.getCity(), shippingAddress.getCountry()));

        /*
         * Recycler View
         */

        // Layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        // Order items list adapter
        OrderHistoryItemListAdapter orderHistoryItemsListAdapter = new OrderHistoryItemListAdapter(context);
        orderHistoryItemsListAdapter.setOrderHistoryItems(orderHistoryResult.getOrders());

        holder.recyclerView.setAdapter(orderHistoryItemsListAdapter);
        holder.recyclerView.setLayoutManager(layoutManager);
        // Needed because setOrderHistoryItems only stores the list.
        orderHistoryItemsListAdapter.notifyDataSetChanged();

        /*
         * Buttons
         */

        showHideButtons(orderHistoryResult, holder);
    }

    /*
     * Buttons
     */

    private void showHideButtons(OrderHistoryResult orderHistoryResult, ViewHolder holder) {

        // Upload starts off and order-again starts on; each loop below flips its flag at most once
        // and stops at the first item that decides it.
        boolean showUploadFiles = false;
        boolean showOrderAgain = true;

        // Check if any order has a book code below 100 other than 2
        for (OrderHistoryOrder order : orderHistoryResult.getOrders()) {
            // Codes below 100 other than 2 turn upload on, e.g. codes [150, 5] turn it on at 5,
            // while [2, 150] leave it off.
            if (order.getBookCode().intValue() < 100 && order.getBookCode().intValue() != 2) {
                showUploadFiles = true;
                break;
            }
        }

        // Order again is only offered when every book code is in the 600 range
        for (OrderHistoryOrder order : orderHistoryResult.getOrders()) {
            // Any code outside 600 to 699 turns order-again off, e.g. [610, 650] keep it on and
            // [610, 700] turn it off.
            if (order.getBookCode().intValue() < 600 || order.getBookCode().intValue() >= 700) {
                showOrderAgain = false;
                break;
            }
        }

        // Check if the projects of all orders exist on the device
        boolean projectFound = false;

        // The flag ends true only if every item's book id finds a project; an empty order list
        // never enters the loop and leaves it false.
        for (OrderHistoryOrder order : orderHistoryResult.getOrders()) {
            if (PrintProjectDatabaseHelper.getProjectByGPSBookId(context, order.getBookId()) == null) {
                projectFound = false;
                break;
            }
            projectFound = true;
        }

        // The resulting states are as follows. If upload is needed and projects are found, upload
        // shows and order-again is INVISIBLE. If upload is needed but a project is missing, both
        // are hidden. If no upload is needed, order-again follows the 600-range rule.
        if (showUploadFiles) {
            if (projectFound) {
                // Show upload files button
                holder.btnOrderAgain.setVisibility(View.INVISIBLE);
                holder.btnUploadFiles.setVisibility(View.VISIBLE);
            } else {
                // Don't show any of the buttons if the project is not found on the device
                holder.btnOrderAgain.setVisibility(View.GONE);
                holder.btnUploadFiles.setVisibility(View.INVISIBLE);
            }
        } else {
            if (showOrderAgain) {
                holder.btnOrderAgain.setVisibility(View.VISIBLE);
            } else {
                holder.btnOrderAgain.setVisibility(View.GONE);
            }

            // An empty order list skips both loops, which leaves order-again on, so this check
            // hides it.
            if (orderHistoryResult.getOrders().isEmpty()) {
                holder.btnOrderAgain.setVisibility(View.GONE);
            }

            // Hide upload files button
            holder.btnUploadFiles.setVisibility(View.INVISIBLE);
        }
    }


    public void setOrderHistoryResults(List<OrderHistoryResult> orderHistoryResults) {
        // Keeps the caller's list without notifying; the caller refreshes the adapter after
        // setting it.
        this.orderHistoryResults = orderHistoryResults;
    }


    /*
     * Order status mapping
     */

    public void setOrderStatusMap(Map<String, String> orderStatusMap) {
        // Rows bound after this call use the new map; rows already on screen change only when they
        // are bound again.
        this.orderStatusMap = orderStatusMap;
    }


    // total number of rows
    @Override
    public int getItemCount() {
        return orderHistoryResults.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtOrderId;
        TextView txtOrderedDate;
        TextView txtOrderTotal;

        TextView txtDeliveryName;
        TextView txtDeliveryAddress1;
        TextView txtDeliveryAddress2;

        TextView txtDelivery;
        TextView txtStatus;

        RecyclerView recyclerView;
        ImageView ivNext;

        TextView btnOrderAgain;
        TextView btnUploadFiles;

        ViewHolder(View itemView) {
            super(itemView);

            txtOrderId = itemView.findViewById(R.id.txt_order_id);
            txtOrderedDate = itemView.findViewById(R.id.txt_ordered_on_date);
            txtOrderTotal = itemView.findViewById(R.id.txt_order_total_value);

            txtDeliveryName = itemView.findViewById(R.id.txt_delivery_name);
            txtDeliveryAddress1 = itemView.findViewById(R.id.txt_delivery_address_1);
            txtDeliveryAddress2 = itemView.findViewById(R.id.txt_delivery_address_2);

            txtDelivery = itemView.findViewById(R.id.txt_delivery);
            txtStatus = itemView.findViewById(R.id.txt_status);

            recyclerView = itemView.findViewById(R.id.rv_order_items);
            ivNext = itemView.findViewById(R.id.iv_next);

            btnOrderAgain = itemView.findViewById(R.id.btn_order_again);
            // Listeners are set once per holder, so each reads the holder's adapter position when
            // clicked rather than keeping a position from an earlier bind.
            btnOrderAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This can be RecyclerView.NO_POSITION (-1) while an adapter update is
                    // pending, and it is passed on as is.
                    int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);

                    // With no listener set, the tap is only logged.
                    if (mItemClickListener != null) {
                        mItemClickListener.onOrderAgainClicked(position);
                    }
                }
            });

            btnUploadFiles = itemView.findViewById(R.id.btn_upload_files);
            btnUploadFiles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);

                    if (mItemClickListener != null) {
                        mItemClickListener.onUploadFilesClicked(position);
                    }
                }
            });

            // The next arrow reports the same row position as the two buttons, through its own
            // callback.
            ivNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);

                    if (mItemClickListener != null) {
                        mItemClickListener.onNextClicked(position);
                    }
                }
            });
        }
    }


    /*
     * Item click listener
     */

    public interface OnItemClickListener {
        /**
         * Each position indexes the list last given to setOrderHistoryResults.
         */
        void onOrderAgainClicked(int position);
        void onUploadFilesClicked(int position);
        void onNextClicked(int position);
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        // Passing null stops forwarding, and taps are then only logged.
        this.mItemClickListener = ItemClickListener;
    }
}
