/*
 * Lists the user's shortlisted photos in a RecyclerView, with each cell showing the photo, a
 * checkmark when the photo is marked selected and, for some product types, a highlight on the
 * current item. The current item index is held in the adapter and shared with every ViewHolder. A
 * tap on a photo makes it current, reports its position to the OnItemClickListener and, for MPSS,
 * QuikPrints or calendar products, refreshes all rows so the highlight moves. ProductUtils decides
 * the product type from the inflater's context on every bind and tap.
 */
package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class ShortlistedPhotosAdapter extends RecyclerView.Adapter<ShortlistedPhotosAdapter.ViewHolder> {

    private static final String TAG = "ShortlistedPhotosAdapter";
    private List<ShortListedPhoto> selectedPhotosList = new ArrayList<>();
    private LayoutInflater mInflater;
    private ShortlistedPhotosAdapter.OnItemClickListener mItemClickListener;
    private GetTemplateResponse templateResponse;
    /**
     * Index of the highlighted row. It starts at 0, and taps, setCurrentItem and bind all read the
     * same field.
     */
    private int currentItem = 0;

    public ShortlistedPhotosAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        // The cover template is fetched from TemplateManager's cache only when the UI engine has
        // an IxriTra loaded; otherwise templateResponse stays null.
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (ixriTra != null) {
            Log.i(TAG, "ShortlistedPhotosAdapter: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
            templateResponse = TemplateManager.getTemplateFromCache(context, ixriTra.getCoverTemplate());
        }

    }

    /**
     * The list is replaced without notifying the RecyclerView, so callers must call a notify
     * method afterwards for the change to show.
     */
    public void setSelectedPhotosList(List<ShortListedPhoto> selectedPhotosList) {
        this.selectedPhotosList = selectedPhotosList;
    }

    @Override
    public ShortlistedPhotosAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.item_shortlisted_photos, viewGroup, false);
        return new ShortlistedPhotosAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ShortlistedPhotosAdapter.ViewHolder holder, final int position) {
        ShortListedPhoto shortListedPhoto = selectedPhotosList.get(position);

        // Each bind starts a new Glide load into the recycled ImageView, which replaces any
        // earlier request for that view.
        Glide.with(holder.itemView.getContext())
                .load(shortListedPhoto.getPath())
                .centerCrop()
                .into(holder.ivPhoto);

        // Both branches set visibility, because a recycled holder may still show the checkmark
        // from a previous row.
        if (shortListedPhoto.isSelected()) {
            holder.imgSelected.setVisibility(View.VISIBLE);
        } else {
            holder.imgSelected.setVisibility(View.GONE);
        }

        try {
            // The product checks can throw, so they sit in a try block; on an exception the
            // highlight state from the holder's earlier use is left as it was.
            if (ProductUtils.isMPSSForSelectedProduct(mInflater.getContext()) ||
                    ProductUtils.isQuikPrintsForSelectedProduct(mInflater.getContext()) ||
                    ProductUtils.isCalendarForSelectedProduct(mInflater.getContext())) {
                Log.i(TAG, "onBindViewHolder: currentItem: " + currentItem + ", position: " + position);
                // The highlight view is made visible here only for these product types, and for
                // other types its visibility is never changed.
                if (holder.ivCurrentItemSelection.getVisibility() == View.GONE) {
                    holder.ivCurrentItemSelection.setVisibility(View.VISIBLE);
                }

                // The selected state is set or cleared on every bind, so exactly the row at
                // currentItem is highlighted among the bound rows.
                if (currentItem == position) {
                    holder.ivCurrentItemSelection.setSelected(true);
                } else {
                    holder.ivCurrentItemSelection.setSelected(false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return selectedPhotosList.size();
    }

    public void setOnItemClickListener(final ShortlistedPhotosAdapter.OnItemClickListener ItemClickListener) {
        mItemClickListener = ItemClickListener;
    }

    /**
     * This only stores the index, so the caller has to notify the adapter to redraw the old and
     * new rows.
     */
    public void setCurrentItem(int position) {
        this.currentItem = position;
    }

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * ViewHolder is an inner class, so its click handler can write currentItem and reach the
     * listener and inflater of the adapter that created it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto, imgSelected, ivCurrentItemSelection;

        ViewHolder(View view) {
            super(view);
            ivPhoto = view.findViewById(R.id.ivPhoto);
            imgSelected = view.findViewById(R.id.imgSelected);
            ivCurrentItemSelection = view.findViewById(R.id.ivCurrentItemSelection);

            ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is stored before the listener runs, so the listener already
                    // sees the new current item. A holder that is being removed reports
                    // NO_POSITION, which is -1.
                    currentItem = getAdapterPosition();
                    try {
                        if (mItemClickListener != null) {
                            mItemClickListener.onItemClicked(getAdapterPosition());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    try {
                        if (ProductUtils.isMPSSForSelectedProduct(mInflater.getContext()) ||
                                ProductUtils.isQuikPrintsForSelectedProduct(mInflater.getContext()) ||
                                ProductUtils.isCalendarForSelectedProduct(mInflater.getContext())) {
                            // The whole list is rebound, so the old row loses its highlight and
                            // the tapped row gains it; for other product types nothing is redrawn.
                            notifyDataSetChanged();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }
}
