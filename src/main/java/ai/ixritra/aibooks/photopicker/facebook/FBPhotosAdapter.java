/*
 * Shows a grid of photos from their cached thumbnail files, with a checkbox that shows whether
 * each photo is in a selected list the caller supplies. Cell size is fixed when a view holder is
 * created, from the screen width, the current category's column count and its aspect ratio. A tap
 * on a photo or its checkbox flips the checkbox, asks for a full rebind and reports the photo to
 * the listener. The selected list is only read here, and DownloadThumbPhotoTask fills in the
 * thumbnail files and refreshes this adapter as they appear.
 */
package ai.ixritra.aibooks.photopicker.facebook;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.puppibook.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FBPhotosAdapter extends RecyclerView.Adapter<FBPhotosAdapter.ViewHolder> {

    private static final String TAG = FBPhotosAdapter.class.getSimpleName();
    private List<FBPhoto> photosList = new ArrayList<>();
    /**
     * Only read, through contains during binding; the adapter never adds to it or removes from it.
     */
    private List<FBPhoto> photoListSelected = new ArrayList<>();
    /**
     * Read when each ViewHolder is built, so a category set through setPhotosList affects only
     * holders created afterwards.
     */
    private MediaPicker.Category category = MediaPicker.Category.ALL;

    private LayoutInflater mInflater;
    private Context context;
    private OnItemClickListener mItemClickListener;

    public FBPhotosAdapter(Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(this.context);
    }

    @NonNull
    @Override
    public FBPhotosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_photos_facebook, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final FBPhotosAdapter.ViewHolder holder, final int position) {
        try {
            Log.i(TAG, "onBindViewHolder: position: " + position);
            FBPhoto fbPhoto = photosList.get(position);
            //show thumb photo from cache
            if (new File(fbPhoto.getThumbFilePath()).exists()) {
                ImageViewUtils.setImage(holder.ivPhoto, fbPhoto.getThumbFilePath(), false);
            } else {
                //show blank
                holder.ivPhoto.setImageBitmap(null);
            }
            // contains compares with FBPhoto.equals, so the checkbox state depends on how that
            // method matches photos.
            holder.ivCheckbox.setSelected(photoListSelected.contains(fbPhoto));
        } catch (Throwable e) {
            // Throwable is caught, errors included, and only printed.
            e.printStackTrace();
        }
    }
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView ivPhoto;
        ImageView ivCheckbox, ivSelectedOnThePage;

        ViewHolder(View itemView) {
            super(itemView);
            this.ivPhoto = itemView.findViewById(R.id.ivPhoto);
            // size the cell from the screen width and the category's aspect ratio
            if (category == MediaPicker.Category.ALL || category == MediaPicker.Category.SQUARE) {
                ivPhoto.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels / category.getColumnCount();
                ivPhoto.getLayoutParams().height = itemView.getContext().getResources().getDisplayMetrics().widthPixels / category.getColumnCount();
            } else if (category == MediaPicker.Category.TALL) {
                ivPhoto.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels / category.getColumnCount();
                ivPhoto.getLayoutParams().height = ivPhoto.getLayoutParams().width * 4 / 3;
            } else if (category == MediaPicker.Category.WIDE) {
                ivPhoto.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels / category.getColumnCount();
                ivPhoto.getLayoutParams().height = ivPhoto.getLayoutParams().width * 3/4;
            } else if (category == MediaPicker.Category.PANORAMA) {
                ivPhoto.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels / category.getColumnCount();
                ivPhoto.getLayoutParams().height = ivPhoto.getLayoutParams().width / 2;
            }
            ivSelectedOnThePage = itemView.findViewById(R.id.ivSelectedOnThePage);
            // Starts hidden, and nothing in this adapter shows it.
            ivSelectedOnThePage.setVisibility(View.INVISIBLE);
            ivCheckbox = itemView.findViewById(R.id.ivCheckbox);
            ivCheckbox.setOnClickListener(this);
            ivPhoto.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            Log.i(TAG, "onClick: position = "+position);
            // getAdapterPosition gives -1 when the holder has no valid adapter position, so such
            // clicks are ignored.
            if (position > -1) {
                // The rebind happens on a later layout pass, after this handler returns, and sets
                // each checkbox from photoListSelected again. The toggle below therefore shows
                // only until then.
                notifyDataSetChanged();
                // Without a listener, the click still triggers a rebind, but the checkbox is not
                // toggled.
                if (mItemClickListener != null) {
                    if (ivCheckbox.isSelected()) {
                        ivCheckbox.setSelected(false);
                    } else {
                        ivCheckbox.setSelected(true);
                    }
                    FBPhoto fbPhoto = photosList.get(position);
                    mItemClickListener.onItemClick(view, position, fbPhoto);
                }
            }
        }
    }

    public void setPhotosList(List<FBPhoto> photos, MediaPicker.Category category) {
        // Stores the list by reference and does not notify; the new category only sizes holders
        // created later.
        this.photosList = photos;
        this.category = category;
    }

    public void setPhotoListSelected(List<FBPhoto> photos) {
        // Kept by reference, so changes the caller makes to this list show on the next bind.
        photoListSelected = photos;
    }

    @Override
    public int getItemCount() {
        // A null photo list, which setPhotosList can set, counts as empty.
        if (photosList != null) {
            Log.i(TAG, "getItemCount: photosList.size(): " + photosList.size());
            return (photosList.size());
        }
        else {
            Log.i(TAG, "getItemCount: photosList is null! return 0");
            return 0;
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        mItemClickListener = ItemClickListener;
    }

    // implemented by the caller to respond to photo clicks
    public interface OnItemClickListener {
        void onItemClick(View view, int position, FBPhoto fbPhoto);
    }
}
