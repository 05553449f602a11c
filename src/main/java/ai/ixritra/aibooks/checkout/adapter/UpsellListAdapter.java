/*
 * Shows a list of upsell products in a RecyclerView. Each row has a name, message and description,
 * plus a thumbnail when the product's id is found in ProductUtils' product map. The caller fills
 * it through setUpsells and may preset the highlight through setSelectedUpsell. Tapping a row
 * toggles the single selected upsell, rebinds all rows so only that one is marked, and then passes
 * the tapped position to the listener. The selection is stored as an UpsellProduct compared with
 * equals, so the same item stays marked even if its index changes.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.UpsellProduct;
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

public class UpsellListAdapter extends RecyclerView.Adapter<UpsellListAdapter.ViewHolder> {

    private static final String TAG = UpsellListAdapter.class.getSimpleName();
    /**
     * Empty until setUpsells is called, giving a row count of 0; setUpsells swaps in the caller's
     * list.
     */
    private List<UpsellProduct> upsells = new ArrayList<>();
    private LayoutInflater mInflater;
    private UpsellListAdapter.OnItemClickListener mItemClickListener;
    /**
     * Null when no upsell is highlighted; at most one row is selected at a time.
     */
    private UpsellProduct selectedUpsell;

    public UpsellListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public UpsellListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = mInflater.inflate(R.layout.item_upsell_list, parent, false);
        return new UpsellListAdapter.ViewHolder(view);
    }

    // binds the upsell data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final UpsellProduct upsell = upsells.get(position);

        holder.txtName.setText(upsell.getName());
        holder.txtMessage.setText(upsell.getMessage());
        holder.txtDescription.setText(upsell.getDescription());

        // The image is only loaded when the upsell id is in the product map. Otherwise the row's
        // image is cleared.
        Product product = ProductUtils.getProductMap().get(upsell.getId());

        // Placeholder ids are looked up by ResourceUtils from the same thumbnail value that forms
        // the remote URL, so the placeholder shows until Glide finishes loading the image.
        if (product != null) {
            Glide.with(holder.imgUpsell)
                    .load(ProductUtils.getBaseURL() + product.getThumbnail())
                    .placeholder(ResourceUtils.getResourceId(mInflater.getContext(), product.getThumbnail()))
                    .centerCrop()
                    .into(holder.imgUpsell);
        } else {
            // Clearing the Glide request stops an earlier load for a recycled row from arriving
            // late and drawing the wrong image.
            Glide.with(holder.imgUpsell).clear(holder.imgUpsell);
            holder.imgUpsell.setImageDrawable(null);
        }

        // The else branch is needed because holders are reused, and a row bound earlier at a
        // selected position would otherwise stay highlighted.
        if (upsells.get(position).equals(selectedUpsell)) {
            holder.frmUpsell.setSelected(true);
            holder.frmSelected.setSelected(true);
        } else {
            holder.frmUpsell.setSelected(false);
            holder.frmSelected.setSelected(false);
        }

    }

    /**
     * The list is kept by reference with no notification, so the caller must notify the adapter
     * after changing it.
     */
    public void setUpsells(List<UpsellProduct> upsells) {
        this.upsells = upsells;
    }

    /**
     * Only updates the field; rows show the change on their next bind.
     */
    public void setSelectedUpsell(UpsellProduct selectedUpsell) {
        this.selectedUpsell = selectedUpsell;
    }

    public UpsellProduct getSelectedUpsell() {
        return selectedUpsell;
    }

    @Override
    public int getItemCount() {
        return upsells.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName, txtMessage, txtDescription;
        ConstraintLayout frmUpsell;
        ImageView imgSelected, imgUpsell;
        FrameLayout frmSelected;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtMessage = itemView.findViewById(R.id.txt_message);
            txtDescription = itemView.findViewById(R.id.txt_description);
            frmUpsell = itemView.findViewById(R.id.frm_upsell);
            imgSelected = itemView.findViewById(R.id.img_selected);
            imgUpsell = itemView.findViewById(R.id.img_upsell);
            frmSelected = itemView.findViewById(R.id.frm_selected);

            frmUpsell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);
                    // Guards against taps on a row whose position is no longer valid, which would
                    // make the list lookup throw.
                    if (position == RecyclerView.NO_POSITION) return;
                    UpsellProduct selectedUpsell = upsells.get(position);
                    // clicking the selected upsell again deselects it
                    if (selectedUpsell.equals(UpsellListAdapter.this.selectedUpsell)) {
                        UpsellListAdapter.this.selectedUpsell = null;
                    } else {
                        UpsellListAdapter.this.selectedUpsell = selectedUpsell;
                    }
                    // Full rebind so both the old and the new selected rows redraw their state.
                    notifyDataSetChanged();
                    // Called for selects and deselects alike; getSelectedUpsell tells which
                    // happened.
                    if (mItemClickListener != null) mItemClickListener.onAddOnClicked(position);
                }
            });
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(UpsellListAdapter.OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    // implemented by callers to respond to click events
    public interface OnItemClickListener {
        void onAddOnClicked(int position);
    }
}
