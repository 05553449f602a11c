/*
 * Shows a list of price packs as selectable rows and tracks a single selected pack. Rows are bound
 * from the list passed to setPricePacks. Tapping a row's frame stores that pack as the selection,
 * rebinds every row so only the matching row shows as selected, then reports the position and pack
 * to the registered listener. Selection is matched by object identity, so it survives rebinding
 * only while the same PricePack instances stay in the list.
 */
package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.item.PricePack;

import android.content.Context;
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
import java.util.Locale;

public class PricePackListAdapter extends RecyclerView.Adapter<PricePackListAdapter.ViewHolder>{
    private static final String TAG = PricePackListAdapter.class.getSimpleName();
    private List<PricePack> pricePacks = new ArrayList<PricePack>();
    private LayoutInflater mInflater;
    private PricePackListAdapter.OnItemClickListener mItemClickListener;
    /**
     * Compared with == in onBindViewHolder, so a new list holding equal but distinct objects
     * leaves no row selected; null until the first tap.
     */
    private PricePack selectedPricePack;

    public PricePackListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public PricePackListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_price_pack_list, parent, false);
        return new PricePackListAdapter.ViewHolder(view);
    }

    // binds the data to the view in each row
    @Override
    public void onBindViewHolder(final PricePackListAdapter.ViewHolder holder, final int position) {
        PricePack pricePack = pricePacks.get(position);
        holder.txtName.setText(pricePack.getName());
        // Formats with the device locale, so a base price of 1.5 shows as "$1.50 each" in an
        // English locale while the decimal separator can differ elsewhere; the dollar sign is
        // fixed text.
        holder.txtPrice.setText(String.format(Locale.getDefault(),"$%.2f each",pricePack.getBasePrice()));
        holder.txtDescription.setText(pricePack.getDiscount());
        // Both branches set the state explicitly because a recycled holder keeps the selected
        // state of the row it showed before.
        if(pricePack == selectedPricePack){
            holder.frmPricePack.setSelected(true);
            holder.imgSelected.setSelected(true);
        }else{
            holder.frmPricePack.setSelected(false);
            holder.imgSelected.setSelected(false);
        }
    }

    /**
     * Replaces the list reference without notifying the RecyclerView, so callers must request a
     * refresh afterwards for the rows to change.
     */
    public void setPricePacks(List<PricePack> pricePacks) {
        this.pricePacks = pricePacks;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return pricePacks.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtName;
        TextView txtPrice;
        TextView txtDescription;
        TextView txtRecommended;
        ImageView imgSelected;
        RelativeLayout frmPricePack;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtPrice = itemView.findViewById(R.id.txt_price);
            txtDescription = itemView.findViewById(R.id.txt_description);
            txtRecommended= itemView.findViewById(R.id.txt_recommended);
            imgSelected = itemView.findViewById(R.id.img_selected);
            frmPricePack = itemView.findViewById(R.id.frm_price_pack);
            frmPricePack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is NO_POSITION while the row is being removed or the
                    // data is waiting for a layout pass, so the tap is ignored then.
                    int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedPricePack = pricePacks.get(position);
                    // A full rebind is needed because the previously selected row, wherever it is,
                    // must also lose its selected state.
                    notifyDataSetChanged();
                    // The listener runs after the selection is stored, so it sees the adapter
                    // already updated.
                    if (mItemClickListener != null) {
                        mItemClickListener.onPricePackSelected(position, selectedPricePack);
                    }

                }
            });
        }

        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(PricePackListAdapter.OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public interface OnItemClickListener {
        void onPricePackSelected(int position, PricePack selectedPricePack);
    }
}
