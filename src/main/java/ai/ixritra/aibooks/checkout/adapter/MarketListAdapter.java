/*
 * Shows a list of Market entries in a RecyclerView, each row holding the store name and a selected
 * state, and keeps one selected Market. The host supplies the list with setMarkets and may preset
 * the choice with setSelectedMarket. onBindViewHolder marks a row as selected when its Market
 * equals that selection. Tapping a row's frmMarket records that Market as the selection, rebinds
 * every row so the old highlight clears, and then reports the position to the registered
 * OnItemClickListener; getSelectedMarket reads the current choice back.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.opencart.item.Market;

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

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class MarketListAdapter extends RecyclerView.Adapter<MarketListAdapter.ViewHolder> {

    private static final String TAG = MarketListAdapter.class.getSimpleName();
    private OnItemClickListener mItemClickListener;
    /**
     * Starts as an empty list, so getItemCount returns 0 before setMarkets is called.
     */
    private List<Market> markets = new ArrayList<>();
    /**
     * Null means no row is selected.
     */
    private Market selectedMarket;
    private LayoutInflater mInflater;
    private Context context;

    public MarketListAdapter(final Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public MarketListAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = mInflater.inflate(R.layout.item_market_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MarketListAdapter.ViewHolder holder, final int position) {

        final Market market = markets.get(position);
        holder.txtName.setText(market.getStoreName());
        // Matching uses Market.equals, so a selection taken from another list instance still
        // highlights an equal entry. Both views are set in each branch because a recycled holder
        // keeps the selected state of the row it showed before.
        if (markets.get(position).equals(selectedMarket)) {
            holder.frmMarket.setSelected(true);
            holder.frmSelected.setSelected(true);
        } else {
            holder.frmMarket.setSelected(false);
            holder.frmSelected.setSelected(false);
        }
    }

    /**
     * Keeps the given list itself, not a copy, and does not notify the RecyclerView, so the caller
     * has to trigger a refresh before new data shows. Passing null makes getItemCount throw.
     */
    public void setMarkets(final List<Market> markets) {
        this.markets = markets;
    }

    /**
     * Only stores the value; the visible highlight changes on the next rebind.
     */
    public void setSelectedMarket(final Market selectedMarket) {
        this.selectedMarket = selectedMarket;
    }

    public Market getSelectedMarket() {
        return selectedMarket;
    }

    @Override
    public int getItemCount() {
        return markets.size();
    }

    public void setOnItemClickListener(final OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView txtName;
        ConstraintLayout frmMarket;
        ImageView imgSelected;
        FrameLayout frmSelected;

        ViewHolder(final View itemView) {
            super(itemView);
            this.txtName = itemView.findViewById(R.id.txt_name);
            this.frmMarket = itemView.findViewById(R.id.frm_market);
            this.imgSelected = itemView.findViewById(R.id.img_selected);
            this.frmSelected = itemView.findViewById(R.id.frm_selected);
            frmMarket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // getAdapterPosition gives NO_POSITION while the row is being removed or after
                    // a data change not yet laid out, and the click is dropped in that case.
                    final int position = getAdapterPosition();
                    Log.i(TAG, "onClick: position = " + position);
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedMarket = markets.get(position);
                    // Rebinds all rows so the previous row loses its highlight. The listener runs
                    // afterwards, so getSelectedMarket already returns the new choice inside the
                    // callback.
                    notifyDataSetChanged();
                    if (mItemClickListener != null) {
                        mItemClickListener.onMarketCLicked(position);
                    }
                }
            });
        }

        /**
         * Unlike the frmMarket handler, this neither changes the selection nor checks for
         * NO_POSITION before forwarding the position.
         */
        @Override
        public void onClick(final View view) {
            Log.i(TAG, "onClick: ");
            if (mItemClickListener != null) {
                mItemClickListener.onMarketCLicked(getAdapterPosition());
            }
        }
    }

    /**
     * Receives the adapter position of the tapped row; the host can look the Market up in its own
     * list or call getSelectedMarket.
     */
    public interface OnItemClickListener {
        void onMarketCLicked(int position);
    }
}
