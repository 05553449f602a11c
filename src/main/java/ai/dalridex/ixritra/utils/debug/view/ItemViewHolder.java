/*
 * Shows one media thumbnail in the grid: the constructor sizes the image view once from the screen
 * width, and each bind clears the image, then loads the thumbnail for the bound CheckedMedia's
 * file path and orientation.
 */
package ai.dalridex.ixritra.utils.debug.view;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.ViewUtils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

public class ItemViewHolder extends GroupedCursorRecyclerViewAdapter.ViewHolder
{
    public static final String TAG = "ItemViewHolder";

    public ImageView thumb;

    public ItemViewHolder(View itemView)
    {
        super(itemView);

        thumb = itemView.findViewById(R.id.imageView);
        // calculate size of every view
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses the full display width from system resources divided by 4, matching the adapter's
        // default column count; a different column count does not change this size.
        Size    cellSize = ViewUtils.getSquareSizeForWidth(displayMetrics.widthPixels / 4);
        // set the size to imageview
        ViewGroup.LayoutParams thumbLayoutParams = thumb.getLayoutParams();
        thumbLayoutParams.width = cellSize.getWidth();
        // The layout params object is edited in place, so the new size applies when the view is
        // next laid out.
        thumbLayoutParams.height = cellSize.getHeight();
    }

    private Context getContext()
    {
        return itemView.getContext();
    }

    @Override
    public void onBindViewHolder(Object data, final int position)
    {
        super.onBindViewHolder(data, position);

        Log.d(TAG, "onBindViewHolder: " + data.toString());
        // The cast relies on the adapter binding only item positions to this holder; a null
        // orientation on the record is passed on as 0.
        CheckedMedia media = (CheckedMedia)data;
        // to clear the old thumb image
        thumb.setImageBitmap(null);

        // load the thumb image
        ImageViewUtils.setThumbImage(thumb,
                media.getFilePath(),
                media.getMedia().getOrientation() != null ? media.getMedia().getOrientation() : 0);
    }

    @Override
    public void onViewRecycled()
    {
        super.onViewRecycled();

    }
}
