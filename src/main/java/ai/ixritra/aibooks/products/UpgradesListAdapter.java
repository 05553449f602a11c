/*
 * Lists upgrade options for one base product in a RecyclerView. Each row shows the upgrade's name,
 * description, optional message, extra cost over the base product and image. Price and image come
 * from the product map entry whose id equals the upgrade's id. One selected index, shared by all
 * holders, marks the highlighted row, and a tap on a row's cover updates it, redraws the list and
 * reports the position to the listener.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.util.ResourceUtils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class UpgradesListAdapter extends RecyclerView.Adapter<UpgradesListAdapter.ViewHolder> {

    private static final String TAG = UpgradesListAdapter.class.getSimpleName();

    /**
     * This empty default is replaced by the constructor's list, which is kept by reference, so its
     * size and order define the rows.
     */
    private List<Upgrade> upgrades = new ArrayList<>();
    private LayoutInflater mInflater;
    /**
     * The base product whose first price is the baseline for every row's price difference.
     */
    private Product product;
    private OnItemClickListener mItemClickListener;
    /**
     * Starts at 0, so the first row is highlighted before any tap.
     */
    private int selectedIndex = 0;

    // data is passed into the constructor
    public UpgradesListAdapter(Context context, Product product, List<Upgrade> upgrades) {
        this.mInflater = LayoutInflater.from(context);
        this.upgrades = upgrades;
        this.product = product;
    }

    // inflates the row layout from xml when needed
    @Override
    public UpgradesListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.upgrade_list_item, parent, false);
        UpgradesListAdapter.ViewHolder holder = new UpgradesListAdapter.ViewHolder(view);
        return holder;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(final UpgradesListAdapter.ViewHolder holder, final int position) {

        Upgrade up = upgrades.get(position);

        holder.txtName.setText(up.getName());
        holder.txtDescription.setText(up.getDescription());
        holder.txtMessage.setText(up.getMessage());

        // Both visibility states are set because recycled holders may carry the previous row's
        // state; a null or empty message hides the view.
        if (up.getMessage() != null && !up.getMessage().isEmpty()) {
            holder.txtMessage.setVisibility(View.VISIBLE);
        } else {
            holder.txtMessage.setVisibility(View.GONE);
        }

        // When the upgrade's id is not in the product map, the price text and image are
        // cleared.
        Product prod = ProductUtils.getProductMap().get(up.getId());
        if (prod != null) {
            double priceDiff = 0f;

            // Only the first price of each product is compared, so both need at least one price;
            // base 10.00 and upgrade 14.50 give "+ " followed by the formatted 4.5.
            double mainPrice = product.getPayment().getPrices().get(0).getPrice();
            double secondPrice = prod.getPayment().getPrices().get(0).getPrice();

            // The difference is narrowed to float, and narrowed again as it is formatted.
            priceDiff = (float) (secondPrice - mainPrice);

            String price = ProductUtils.formatPriceWithCurrency((float) priceDiff);

            holder.txtPrice.setText(String.format("+ %s", price));

            Glide
                .with(holder.imgCover)
                .load(ProductUtils.getBaseURL()+prod.getThumbnail())
                .placeholder(ResourceUtils.getResourceId(mInflater.getContext(), prod.getThumbnail()))
                .centerCrop()
                .into(holder.imgCover);
        } else {
            holder.txtPrice.setText("");
            // Cancelling the Glide load and clearing the drawable stops a recycled row from
            // showing the previous upgrade's image.
            Glide.with(holder.imgCover).clear(holder.imgCover);
            holder.imgCover.setImageDrawable(null);
        }

        // Exactly the row whose position equals selectedIndex is marked selected, and every other
        // row is unmarked.
        holder.frmSelected.setSelected(position == selectedIndex);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return upgrades.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;
        TextView txtDescription;
        TextView txtMessage;
        TextView txtPrice;
        TextView txtTag;
        ImageView imgCover;
        FrameLayout frmSelected;
        ConstraintLayout frmCover;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtDescription = itemView.findViewById(R.id.txt_description);
            txtMessage = itemView.findViewById(R.id.txt_message);
            txtPrice = itemView.findViewById(R.id.txt_price);
            txtTag = itemView.findViewById(R.id.txt_tag);
            imgCover = itemView.findViewById(R.id.img_cover);
            frmSelected = itemView.findViewById(R.id.frm_selected);
            frmCover = itemView.findViewById(R.id.frm_product);
            // The listener is attached once per holder and reads the position at tap time, so it
            // follows the holder as it is recycled to other rows.
            frmCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) while the holder is detached
                    // from the data, in which case no row matches and none is highlighted.
                    selectedIndex = getAdapterPosition();
                    Log.i(TAG, "onClick: position = "+selectedIndex);

                    //refresh the highlighted cell
                    notifyDataSetChanged();

                    // The listener is optional and runs after selectedIndex is updated, so it
                    // receives the same index that is now highlighted.
                    if (mItemClickListener != null){
                        mItemClickListener.onItemClicked(selectedIndex);
                    }
                }
            });
        }


    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        // Only one listener is held; a later call replaces it, and null turns click reports off.
        this.mItemClickListener = ItemClickListener;
    }

    // receives the position of the clicked upgrade
    public interface OnItemClickListener {
        /**
         * Receives the adapter position of the tapped row, the same value stored in selectedIndex.
         */
        void onItemClicked(int position);
    }
}
