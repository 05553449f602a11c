/*
 * Lists promotions with their name, discounted price, struck-through original price, description
 * and an optional tag, and keeps one selected Promotion. A row counts as selected only when its
 * list element is the very same object as selectedPromotion, so a preset selection has to come
 * from the list given to setPromotions. Tapping frmShippingMethod records that promotion, rebinds
 * all rows and reports the position to the OnItemClickListener. setPromotions and
 * setSelectedPromotion only store their values and do not refresh the list.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.item.Promotion;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class PromotionListAdapter extends RecyclerView.Adapter<PromotionListAdapter.ViewHolder> {

    private static final String TAG = PromotionListAdapter.class.getSimpleName();
    private OnItemClickListener mItemClickListener;
    /**
     * Starts empty, so getItemCount returns 0 before setPromotions is called.
     */
    private List<Promotion> promotions = new ArrayList<>();
    /**
     * Null leaves every row unselected.
     */
    private Promotion selectedPromotion;
    private LayoutInflater mInflater;

    public PromotionListAdapter(final Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public PromotionListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = mInflater.inflate(R.layout.item_promotion_list, parent, false);
        return new PromotionListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PromotionListAdapter.ViewHolder holder, final int position) {

        final Promotion promotion = promotions.get(position);
        holder.txtName.setText(promotion.getName());
        holder.txtDiscountedPrice.setText(promotion.getDiscountedPrice());
        holder.txtOriginalPrice.setText(promotion.getOriginalPrice());
        // ORs the strike-through flag into the existing paint flags rather than replacing them.
        // Setting it again on a recycled holder changes nothing, because the OR is idempotent.
        holder.txtOriginalPrice.setPaintFlags(holder.txtOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.txtDescription.setText(promotion.getDescription());
        // Compares by reference (==), not equals: an equal but distinct Promotion object, such as
        // one rebuilt from the same data, leaves every row unselected.
        if (promotions.get(position) == selectedPromotion) {
            holder.frmShippingMethod.setSelected(true);
            holder.imgSelected.setSelected(true);
        } else {
            holder.frmShippingMethod.setSelected(false);
            holder.imgSelected.setSelected(false);
        }
        // A null tag hides the label completely, while an empty string keeps the label visible
        // with no text. The text is set in each bind because holders are recycled.
        if (promotion.getPromoTag() != null) {
            holder.txtRecommended.setText(promotion.getPromoTag());
            holder.txtRecommended.setVisibility(View.VISIBLE);
        } else {
            holder.txtRecommended.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the caller's list reference; since selection is matched by identity, the selected
     * object has to be an element of this same list.
     */
    public void setPromotions(final List<Promotion> promotions) {
        this.promotions = promotions;
    }

    /**
     * Only stores the value; the highlight follows on the next rebind.
     */
    public void setSelectedPromotion(final Promotion selectedPromotion) {
        this.selectedPromotion = selectedPromotion;
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    /**
     * Receives the adapter position of the tapped promotion.
     */
    public interface OnItemClickListener {
        void onPromotionClicked(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView txtName;
        TextView txtOriginalPrice;
        TextView txtDiscountedPrice;
        TextView txtDescription;
        TextView txtRecommended;
        ImageView imgSelected;
        RelativeLayout frmShippingMethod;

        ViewHolder(final View itemView) {
            super(itemView);
            this.txtName = itemView.findViewById(R.id.txt_name);
            this.txtOriginalPrice = itemView.findViewById(R.id.txt_original_price);
            this.txtDiscountedPrice = itemView.findViewById(R.id.txt_discounted_price);
            this.txtDescription = itemView.findViewById(R.id.txt_description);
            this.txtRecommended = itemView.findViewById(R.id.txt_recommended);
            this.imgSelected = itemView.findViewById(R.id.img_selected);
            this.frmShippingMethod = itemView.findViewById(R.id.frm_shipping_method);
            this.frmShippingMethod.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // A NO_POSITION result during removal or before layout makes the tap a no-op.
                    final int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedPromotion = promotions.get(position);
                    // Rebinds every row so the old highlight is cleared. The listener runs after
                    // this, so the new selection is already in place when the host is told.
                    notifyDataSetChanged();
                    if (mItemClickListener != null) {
                        mItemClickListener.onPromotionClicked(position);
                    }
                }
            });
        }

        @Override
        public void onClick(final View view) {
            Log.i(TAG, "onClick: ");
        }
    }
}
