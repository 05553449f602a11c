/*
 * Feeds a list of CheckedMedia into a RecyclerView grid of thumbnails, each with a checkbox.
 * onCreateViewHolder sizes each thumbnail from a quarter of the screen width. onBindViewHolder
 * reads the item at the position, copies its checked flag into the checkbox when checking is on,
 * and loads the thumbnail through ImageViewUtils from the file path and media orientation. The
 * list is stored as given, so the count and contents follow whatever the caller passes in.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.content.Context;
import android.content.res.Resources;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.List;

public class EditAlbumAdapter extends RecyclerView.Adapter<EditAlbumAdapter.MyViewHolder> {

    private static final String TAG = "ai.dalridex.ixritra.utils.debug.EditAlbumAdapter";

    private List<CheckedMedia> mediaList;
    /**
     * When false, bind leaves the checkbox untouched, so a recycled holder keeps whatever state
     * the layout or its last bind gave it.
     */
    private boolean checkMedia = false;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;
        public CheckBox rejected;

        public MyViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.imageView);
            rejected = view.findViewById(R.id.image_rejected);
        }

        private Context getContext() {
            return itemView.getContext();
        }
    }

    public EditAlbumAdapter(List<CheckedMedia> mediaList, boolean checkMedia) {
        this.mediaList = mediaList;
        this.checkMedia = checkMedia;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_media_grid_item_v2, parent, false);

        ImageView imgThumb = itemView.findViewById(R.id.imageView);

        // Uses a quarter of the physical screen width in pixels, e.g. 1080 / 4 = 270, to fit a
        // four-column grid. The size from ViewUtils is written into the image's layout params
        // before the holder is built.
        Size size = ViewUtils.getSquareSizeForWidth(Resources.getSystem().getDisplayMetrics().widthPixels / 4);
        ViewGroup.LayoutParams params = imgThumb.getLayoutParams();
        params.width = size.getWidth();
        params.height = size.getHeight();

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        CheckedMedia checkedMedia = mediaList.get(position);

        if (checkMedia) {
            holder.rejected.setChecked(checkedMedia.isChecked());
        }

        // Clearing first stops a recycled holder from showing the previous item's picture while
        // the new thumbnail loads.
        holder.thumb.setImageBitmap(null);
        ImageViewUtils.setThumbImage(holder.thumb,
                checkedMedia.getFilePath(),
                checkedMedia.getMedia().getOrientation());
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }


}
