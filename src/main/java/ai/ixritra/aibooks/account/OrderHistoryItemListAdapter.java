/*
 * Binds each item of one order into a row showing quantity, price, an optional coloured status
 * label, a cover image and an optional preview button. Each row looks up the catalog product by
 * SKU through ProductUtils to decide the cover's size and source. Printable or unknown products
 * show the order's own cover preview and title, and others show the catalog thumbnail and product
 * name. setOrderHistoryItems does not refresh the view, so the caller notifies the adapter
 * afterwards. Tapping preview opens the item's preview link in a Custom Tab.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryOrder;
import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryProduct;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class OrderHistoryItemListAdapter extends RecyclerView.Adapter<OrderHistoryItemListAdapter.ViewHolder> {

    private static final String TAG = OrderHistoryItemListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    private Context context;
    /**
     * Starts as an empty list, so getItemCount returns 0 until setOrderHistoryItems is called.
     */
    private List<OrderHistoryOrder> orderHistoryItems = new ArrayList<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private DateFormat dateFormatDisplay = new SimpleDateFormat("dd/MM/yyyy");
    private TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");

    public OrderHistoryItemListAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        dateFormat.setTimeZone(timezoneUTC);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but without attaching gives the row the parent's layout params
        // and leaves attaching it to the RecyclerView.
        View view = mInflater.inflate(R.layout.item_order_history_list_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view and textview in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        OrderHistoryOrder orderHistoryItem = orderHistoryItems.get(position);

        // The shown count is quantity times amount, formatted with the device locale; a quantity
        // of 2 and an amount of 3 shows "x6".
        String quantity = String.format(Locale.getDefault(), "x%d", orderHistoryItem.getQuantity().intValue() * orderHistoryItem.getAmount().intValue());
        holder.txtQuantity.setText(quantity);

        String price = ProductUtils.formatPriceWithCurrency(orderHistoryItem.getTotal().floatValue());
        holder.txtPrice.setText(price);

        /*
         * Status
         */

        if (orderHistoryItem.getDisplayStatus() != null) {
            Resources resources = holder.itemView.getContext().getResources();
            int color = Color.parseColor(orderHistoryItem.getColorCode());
            // The density in pixels per dp makes a stroke about 1dp wide, e.g. 1 px at density 1.0
            // and 3 px at 3.0; the cast drops fractions, so density 1.5 gives 1 px.
            int strokeWidth = (int) resources.getDisplayMetrics().density;

            GradientDrawable shape = new GradientDrawable();
            shape.setStroke(strokeWidth, color);

            holder.txtStatus.setBackground(shape);
            holder.txtStatus.setTextColor(color);

            holder.txtStatus.setText(orderHistoryItem.getDisplayStatus());
            holder.txtStatus.setVisibility(View.VISIBLE);
        } else {
            holder.txtStatus.setVisibility(View.INVISIBLE);
        }

        // Holders are recycled, so the scale and size set earlier for a ixritra row must be
        // reset before this row decides its own.
        holder.ivCover.setScaleX(1f);
        holder.ivCover.setScaleY(1f);

        float maxSize = 70;
        // Converts 70dp to pixels for this screen, e.g. 140 px at density 2.0; every row starts
        // from this square before any product-specific resizing.
        float maxSizeDP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxSize, holder.itemView.getContext().getResources().getDisplayMetrics());
        holder.ivCover.getLayoutParams().width = (int)maxSizeDP;
        holder.ivCover.getLayoutParams().height = (int)maxSizeDP;

        try {
            // An SKU that is not in the catalog map gives null, which sends the row to the
            // cover-preview branch below.
            Product product = ProductUtils.getProductSkuMap().get(orderHistoryItem.getProduct().getSku());

            if (product != null) {

                // Cover aspect ratio of the product
                float aspectRatio = ProductUtils.getCoverAspectRatio(holder.itemView.getContext(), product);

                if (ProductUtils.isIxriTra(product)) {

                    // Only products for which isIxriTra is true are shrunk to 85% and fitted to
                    // the cover's aspect ratio; others keep the square set above.
                    holder.ivCover.setScaleX(0.85f);
                    holder.ivCover.setScaleY(0.85f);

                    // The ratio acts as width over height. With a 140 px square, a ratio of 0.75
                    // narrows the width to 105 px, and a ratio of 1.5 lowers the height to 93 px
                    // (140 / 1.5 = 93.3, truncated).
                    if (aspectRatio < 1) {
                        holder.ivCover.getLayoutParams().width = (int)(((float)holder.ivCover.getLayoutParams().height) * aspectRatio);
                    } else if (aspectRatio > 1) {
                        holder.ivCover.getLayoutParams().height = (int)(((float)holder.ivCover.getLayoutParams().width) / aspectRatio);
                    } else {
                        holder.ivCover.getLayoutParams().height = holder.ivCover.getLayoutParams().width;
                    }

                    // The card is made square on the image's larger side, 140 by 140 in both
                    // examples.
                    holder.coverCard.getLayoutParams().width = Math.max(holder.ivCover.getLayoutParams().width, holder.ivCover.getLayoutParams().height);
                    holder.coverCard.getLayoutParams().height = holder.coverCard.getLayoutParams().width;
                }

                // Printable products show what the customer designed: the order's title and its
                // cover preview image.
                if (product.getSpecifications().isPrintable()) {
                    // Load cover design
                    holder.txtName.setText(orderHistoryItem.getTitle());

                    Glide.with(context)
                            .load(orderHistoryItem.getCoverPreview())
                            .centerCrop()
                            .into(holder.ivCover);
                } else {
                    // Show product preview
                    OrderHistoryProduct orderHistoryProduct = orderHistoryItem.getProduct();

                    holder.txtName.setText(orderHistoryProduct.getName());

                    // The thumbnail value is used twice: as a local resource name for the
                    // placeholder shown while loading, and as the path appended to the base URL
                    // for the remote image.
                    int placeholderId = ResourceUtils.getResourceId(context, product.getThumbnail());
                    Glide.with(context)
                            .load(ProductUtils.getBaseURL() + product.getThumbnail())
                            .placeholder(placeholderId)
                            .centerCrop()
                            .into(holder.ivCover);
                }
            } else {
                // Load cover design
                holder.txtName.setText(orderHistoryItem.getTitle());

                Glide.with(context)
                        .load(orderHistoryItem.getCoverPreview())
                        .centerCrop()
                        .into(holder.ivCover);
            }

            /*
             * Preview button
             */

            OrderHistoryProduct orderProduct = orderHistoryItem.getProduct();

            // The button shows only for a non-empty preview string. Binding again replaces the
            // click listener, so a tap opens the link of the item bound last.
            if (orderProduct.getPreview() != null && !orderProduct.getPreview().isEmpty()) {
                // Preview available
                holder.btnPreview.setVisibility(View.VISIBLE);

                holder.btnPreview.setOnClickListener(view -> {
                    Log.i(TAG, "onClick: preview = " + orderProduct.getPreview());

                    try {
                        Uri uri = Uri.parse(orderProduct.getPreview());
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

                        // Modify the color scheme of the Custom Tabs UI
                        builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT);

                        // Build custom tabs intent
                        CustomTabsIntent customTabsIntent = builder.build();

                        // Launch the custom tabs intent
                        customTabsIntent.launchUrl(context, uri);

                    } catch (Exception e) {
                        // A failure while parsing the link or launching the tab is only logged,
                        // and the tap does nothing.
                        Log.i(TAG, "onClick: error = " + e.getMessage());
                    }
                });
            } else {
                // Preview unavailable
                holder.btnPreview.setVisibility(View.GONE);
            }

        } catch (Throwable e) {
            // Any throwable in the cover or preview steps, such as one from a null product on the
            // order, is printed and ends binding, so the steps after the failing one are not
            // applied to this row.
            e.printStackTrace();
        }
    }

    public void setOrderHistoryItems(List<OrderHistoryOrder> orderHistoryItems) {
        // Keeps the caller's list reference without notifying; the caller must call
        // notifyDataSetChanged, as OrderHistoryListAdapter does after setting it.
        this.orderHistoryItems = orderHistoryItems;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return orderHistoryItems.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView txtName;
        TextView txtQuantity;
        TextView txtPrice;
        TextView txtStatus;
        CardView coverCard;
        ImageView ivCover;

        TextView btnPreview;

        /**
         * Looks up each view once per inflated row, so later binds reuse the references instead of
         * searching the layout again.
         */
        ViewHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txt_name);
            txtQuantity = itemView.findViewById(R.id.txt_quantity);
            txtPrice = itemView.findViewById(R.id.txt_subtotal_value);
            txtStatus = itemView.findViewById(R.id.txt_status);
            coverCard = itemView.findViewById(R.id.img_cover_card);
            ivCover = itemView.findViewById(R.id.img_cover);

            btnPreview = itemView.findViewById(R.id.btn_preview);
        }
    }
}
