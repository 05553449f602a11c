/*
 * Binds products as banner items sized from the screen width, giving the first and last items
 * extra edge padding. Each banner loads the product's thumbnail through Glide over a placeholder
 * chosen from the product's UUID. Tapping a banner reports the view and adapter position to a
 * single registered listener.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.item.Product;
import ai.ixritra.aibooks.item.PrintType;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class PrintTypeAdapter extends RecyclerView.Adapter<PrintTypeAdapter.ViewHolder> {
    private static final String TAG = PrintTypeAdapter.class.getSimpleName();
    private List<Product> products = new ArrayList<Product>();

    private LayoutInflater mInflater;

    public PrintTypeAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public PrintTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_print_type, parent, false);
        return new PrintTypeAdapter.ViewHolder(view);
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(final PrintTypeAdapter.ViewHolder holder, final int position) {
        DisplayMetrics m = holder.itemView.getContext().getResources().getDisplayMetrics();
        // Uses the holder's adapter position to pick one of three sizes; a list of one item takes
        // the first-item branch because that branch is tested first.
        if (holder.getAdapterPosition() == 0) {
            // Worked example at widthPixels 1080 and density 3: the first item is 1080 - 33 = 1047
            // wide with 33 px left padding, the last is 1080 - 45 = 1035 wide with 33 px right
            // padding, and middle items are 1080 - 72 = 1008 wide with no padding.
            holder.itemView.getLayoutParams().width = (int) (m.widthPixels - 11 * m.density);
            // Every branch computes height from the first item's width at a 529:940 ratio in
            // floating point, so 1047 * 529 / 940 ≈ 589.2 truncates to 589 for all items.
            holder.itemView.getLayoutParams().height = (int) ((m.widthPixels - 11 * m.density) * 529 / 940);
            holder.itemView.setPadding((int) (11 * m.density), 0, 0, 0);
        } else if (holder.getAdapterPosition() == getItemCount() - 1) {
            holder.itemView.getLayoutParams().width = (int) (m.widthPixels - 15 * m.density);
            holder.itemView.getLayoutParams().height = (int) ((m.widthPixels - 11 * m.density) * 529 / 940);
            holder.itemView.setPadding(0, 0, (int) (11 * m.density), 0);
        } else {
            holder.itemView.getLayoutParams().width = (int) (m.widthPixels - 24 * m.density);
            holder.itemView.getLayoutParams().height = (int) ((m.widthPixels - 11 * m.density) * 529 / 940);
            // Padding is reset to zero here because a recycled holder may still carry the edge
            // padding of a first or last item.
            holder.itemView.setPadding((int) (0 * m.density), 0, (int) (0 * m.density), 0);
        }

        Product product = products.get(position);

        // centerCrop fills the banner, and the placeholder is shown while the thumbnail loads.
        Glide.with(holder.itemView)
                .load(product.getThumbnail())
                .centerCrop()
                .placeholder(PrintType.getImageResource(product.getUuid()))
                .into(holder.ivBanner);
    }

    /**
     * Keeps the caller's list by reference, so later changes to it appear after
     * notifyDataSetChanged.
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return products.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivBanner;

        ViewHolder(View itemView) {
            super(itemView);
            ivBanner = itemView.findViewById(R.id.ivBanner);
            ivBanner.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
            // The position comes from getAdapterPosition at tap time, not from the position the
            // holder was bound with.
            if (mItemClickListener != null) {
                mItemClickListener.OnPromotionItemClick(view, getAdapterPosition());
            }
        }
    }

    // allows clicks events to be caught
    private OnItemClickListener mItemClickListener;

    public void setOnItemClickListener(PrintTypeAdapter.OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public interface OnItemClickListener {
        void OnPromotionItemClick(View view, int position);
    }
}
