/*
 * Lists Cover choices in a RecyclerView with picture, name, description and price, and shows the
 * recommended tag only on covers marked as recommended. A tap on a row stores that cover as
 * selectedCover, rebinds all rows so only it shows as selected, and then tells the listener with
 * the position. The caller can also set the selection ahead of time with setSelectedCover.
 * setCovers and setSelectedCover do not notify, so the caller refreshes the adapter after using
 * them.
 */
package ai.ixritra.aibooks.checkout.adapter;

import ai.ixritra.aibooks.checkout.item.Cover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cover choices with picture, name, description and price. A recommended cover shows
 * its tag; the tapped cover is marked selected.
 */
public class CoversListAdapter extends RecyclerView.Adapter<CoversListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Must not be null: getItemCount calls size() on it without a check.
     */
    private List<Cover> covers = new ArrayList<>();
    /**
     * Compared with each cover through equals while binding; null means no row is selected.
     */
    private Cover selectedCover;
    private OnItemClickListener mItemClickListener;

    public CoversListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_cover_list, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Cover cover = covers.get(position);
        // The picture comes from a drawable resource id held by the cover, not from a URL.
        holder.imgCover.setImageResource(cover.getCoverResourceId());
        holder.txtName.setText(cover.getName());
        holder.txtDescription.setText(cover.getDescription());
        holder.txtPrice.setText(cover.getPrice());
        // GONE rather than INVISIBLE, so rows without the tag take no space for it.
        holder.txtRecommended.setVisibility(cover.isRecommended() ? View.VISIBLE : View.GONE);
        // The row's selected state drives its look, for example through a state-list background.
        holder.itemView.setSelected(cover.equals(selectedCover));
    }

    public void setCovers(List<Cover> covers) {
        this.covers = covers;
    }

    /**
     * Only stored. Rows keep their old mark until the adapter is notified.
     */
    public void setSelectedCover(Cover selectedCover) {
        this.selectedCover = selectedCover;
    }

    @Override
    public int getItemCount() {
        return covers.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgCover;
        TextView txtName, txtDescription, txtPrice, txtRecommended;

        ViewHolder(View itemView) {
            super(itemView);
            imgCover = itemView.findViewById(R.id.img_cover);
            txtName = itemView.findViewById(R.id.txt_name);
            txtDescription = itemView.findViewById(R.id.txt_description);
            txtPrice = itemView.findViewById(R.id.txt_price);
            txtRecommended = itemView.findViewById(R.id.txt_recommended);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // A tap that arrives while the row has no adapter position is ignored, so
                    // covers.get never receives minus one.
                    if (position == RecyclerView.NO_POSITION) return;
                    selectedCover = covers.get(position);
                    // Every row is rebound, not just the two that changed, so the old selection is
                    // cleared wherever it is.
                    notifyDataSetChanged();
                    if (mItemClickListener != null) mItemClickListener.onCoverClicked(position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onCoverClicked(int position);
    }
}
