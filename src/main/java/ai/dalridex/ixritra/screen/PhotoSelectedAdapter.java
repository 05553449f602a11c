/*
 * Shows the chosen photos as square thumbnails, one per file path string. Paths arrive one at a
 * time through addPhoto and removePhoto, or all at once through updateSelectedPhotosList. addPhoto
 * and removePhoto call notifyDataSetChanged only when the list actually changes. A tap on a
 * thumbnail reports the view and its adapter position to the registered OnItemClickListener.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoSelectedAdapter extends RecyclerView.Adapter<PhotoSelectedAdapter.ViewHolder> {

    private static final String TAG = "PhotoSelectedAdapter";

    /**
     * Paths in insertion order. addPhoto keeps out duplicates and nulls, while
     * updateSelectedPhotosList copies whatever it receives.
     */
    private List<String> selectedPhotosList = new ArrayList<>();

    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;

    public PhotoSelectedAdapter(final Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    public void addPhoto(String addPhotoPath) {
        Log.i(TAG, "addPhoto: addPhotoPath: " + addPhotoPath);
        // Re-adding a path already present, or passing null, changes nothing and triggers no
        // redraw.
        if (!selectedPhotosList.contains(addPhotoPath)) {
            if (addPhotoPath != null) {
                selectedPhotosList.add(addPhotoPath);

                notifyDataSetChanged();
            }
        }
    }

    public void removePhoto(String removePhotoPath) {
        Log.i(TAG, "removePhoto: removePhotoPath: " + removePhotoPath);
        if (selectedPhotosList.contains(removePhotoPath)) {
            if (removePhotoPath != null) {
                // A String argument selects List.remove(Object), which removes the first equal
                // entry rather than an index.
                selectedPhotosList.remove(removePhotoPath);

                notifyDataSetChanged();
            }
        }
    }


    public void updateSelectedPhotosList(List<String> selectedPhotosList) {
        Log.i(TAG, "updateSelectedPhotosList: ");

        if (this.selectedPhotosList != null && this.selectedPhotosList.size() > 0) {
            this.selectedPhotosList.clear();
        }

        if (this.selectedPhotosList != null && selectedPhotosList != null) {
            // Entries are copied, so later edits to the caller's list do not reach the adapter;
            // duplicates in the argument are kept.
            this.selectedPhotosList.addAll(selectedPhotosList);

            notifyDataSetChanged();
        }
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView ivPhoto;

        ViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);

            // square thumbnail, a quarter of the screen width
            ivPhoto.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.25f);
            ivPhoto.getLayoutParams().height = ivPhoto.getLayoutParams().width;

            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while an update is
            // pending, and the listener receives that value as is.
            if (mItemClickListener != null) mItemClickListener.OnPromotionItemClick(view, getAdapterPosition());
        }
    }

    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    public interface OnItemClickListener {
        void OnPromotionItemClick(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_photo_selected, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        try {
            Log.i(TAG, "onBindViewHolder: position: " + position);

            // Any error while loading the thumbnail is only printed, and the row keeps whatever
            // image the recycled view held.
            ImageViewUtils.setThumbImage(holder.ivPhoto, selectedPhotosList.get(position));

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The null branch reports an empty list rather than failing.
        if (selectedPhotosList != null) {
            Log.i(TAG, "getItemCount: selectedPhotosList.size(): " + selectedPhotosList.size());
            return selectedPhotosList.size();
        } else {
            Log.i(TAG, "getItemCount: selectedPhotosList is null! return 0");
            return 0;
        }
    }

}
