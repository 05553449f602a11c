/*
 * Recycler adapter for the strip of selected photos, backed by its own list of GalleryPhoto
 * objects. addPhoto, removePhoto, removeAllPhotos and updateSelectedPhotosList change that list
 * and redraw the whole strip. A tap on a cell's remove icon only reports the position and photo to
 * the listener; the tap itself does not change the list.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.GlideUtils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class SelectedPhotosAdapter extends RecyclerView.Adapter<SelectedPhotosAdapter.ViewHolder> {
    private static final String TAG = "SelectedPhotosAdapter";
    private LayoutInflater mInflater;
    private List<GalleryPhoto> selectedPhotosList;
    private OnItemClickListener mItemClickListener;

    public SelectedPhotosAdapter(Context context) {
        this.selectedPhotosList = new ArrayList<>();
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Duplicates, judged by GalleryPhoto equality, are ignored; the returned index is where the
     * photo sits, either at the end when just appended or at its earlier position.
     */
    public int addPhoto(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "addPhoto:");
        if (!this.selectedPhotosList.contains(galleryPhoto)) {
            this.selectedPhotosList.add(galleryPhoto);
            notifyDataSetChanged();
        }
        return this.selectedPhotosList.indexOf(galleryPhoto);
    }

    /**
     * Removes the first equal photo if one is present; an absent photo changes nothing and
     * triggers no redraw.
     */
    public void removePhoto(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "removePhoto:");
        if (this.selectedPhotosList.contains(galleryPhoto)) {
            this.selectedPhotosList.remove(galleryPhoto);
            notifyDataSetChanged();
        }
    }

    public void removeAllPhotos() {
        Log.i(TAG, "removeAllPhotos:");
        this.selectedPhotosList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it skip the notify
     * calls.
     */
    public List<GalleryPhoto> getSelectedPhotosList() {
        return selectedPhotosList;
    }

    /**
     * Replaces the contents with the given photos in their order; passing null only clears the
     * list.
     */
    public void updateSelectedPhotosList(List<GalleryPhoto> galleryPhotoList) {
        Log.i(TAG, "updateSelectedPhotosList: ");
        if (selectedPhotosList != null && selectedPhotosList.size() > 0) {
            selectedPhotosList.clear();
        }
        if (selectedPhotosList != null && galleryPhotoList != null) {
            selectedPhotosList.addAll(galleryPhotoList);
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_selected_photos, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivPhoto;
        ImageView ivRemovePhoto;

        ViewHolder(View itemView) {
            super(itemView);
            ivPhoto = itemView.findViewById(R.id.ivPhoto);
            ivRemovePhoto = itemView.findViewById(R.id.ivRemovePhoto);
            ivRemovePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative while the holder has no position, and then
                    // the tap is ignored; the lookup is wrapped so a stale position only prints an
                    // error.
                    int position = getAdapterPosition();
                    if (position >= 0 && mItemClickListener != null) {
                        try {
                            GalleryPhoto galleryPhoto = selectedPhotosList.get(position);
                            mItemClickListener.onItemRemoved(position, galleryPhoto);
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // GlideUtils loads the picture from the GalleryPhoto at this position into the cell's
        // image view.
        GlideUtils.loadImage(holder.itemView.getContext(), holder.ivPhoto, this.selectedPhotosList.get(position));
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return this.selectedPhotosList.size();
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    // notified when the remove button of a photo is tapped
    public interface OnItemClickListener {
        void onItemRemoved(int position, GalleryPhoto galleryPhoto);
    }
}
