/*
 * Lists each CheckedMedia's image with its salient regions handed to CustomImageView as
 * rectangles. When checkMedia is true, unchecked items are dimmed to 30% opacity. Face regions
 * take priority, and object regions are loaded only when an item has no face regions. Because
 * holders are reused, each bind resets the opacity and clears both rectangle lists before filling
 * them again.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;
import ai.dalridex.ixritra.utils.debug.view.CustomImageView;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.List;

public class SaliencyAdapter extends RecyclerView.Adapter<SaliencyAdapter.MyViewHolder> {
    /**
     * Kept by reference rather than copied, so the caller's later changes show up once
     * RecyclerView is notified.
     */
    private List<CheckedMedia> mediaList;
    /**
     * Turns on dimming of unchecked items.
     */
    private boolean checkMedia;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public CustomImageView thumb ;

        public MyViewHolder(View view) {
            super(view);
            thumb = view.findViewById(R.id.imageView);
        }

        private Context getContext() {
            return this.itemView.getContext();
        }
    }

    private static final String TAG = SaliencyAdapter.class.getName();

    public SaliencyAdapter(List<CheckedMedia> mediaList, boolean checkMedia) {
        this.mediaList = mediaList;
        this.checkMedia = checkMedia;
    }

    @NonNull
    @Override
    public SaliencyAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_v2_saliency_list_ietm, parent, false);
        return new SaliencyAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final SaliencyAdapter.MyViewHolder holder, int position) {
        CheckedMedia mediaList = this.mediaList.get(position);
        // With checkMedia true, an unchecked item gets 0.3 and a checked one 1.0; with checkMedia
        // false, every item gets 1.0.
        if (checkMedia && !mediaList.isChecked()) {
            holder.thumb.setAlpha(0.3f);
        } else {
            // recycled views may still be dimmed from a previous item
            holder.thumb.setAlpha(1.0f);
        }

        // Without clearing, a recycled view would add these rectangles to the previous item's, so
        // old regions would still be drawn.
        holder.thumb.getSalientObjectRectList().clear();
        holder.thumb.getSalientFaceRectList().clear();

        // Only one kind of region is loaded per item: object regions are used only when the face
        // list is null or empty.
        if (mediaList.getMedia().getSalientFaceRegionList()!=null && !mediaList.getMedia().getSalientFaceRegionList().isEmpty()) {
            Log.i(TAG, "::onBindViewHolder: getSalientFaceRegionList = "+mediaList.getMedia().getSalientFaceRegionList().size());
            for (MediaDescriptorDatabase.Media.Rect rect : mediaList.getMedia().getSalientFaceRegionList()) {
                // Region x, y, width, height become RectF left, top, right, bottom; for example
                // x=10, y=20, w=30, h=40 gives (10, 20, 40, 60).
                RectF salient = new RectF((float) rect.getX(), (float) rect.getY(), (float) rect.getX() + (float) rect.getWidth(), (float) rect.getY() + (float) rect.getHeight());
                holder.thumb.getSalientFaceRectList().add(salient);
            }
        } else  if (mediaList.getMedia().getSalientObjectRegionList()!=null && !mediaList.getMedia().getSalientObjectRegionList().isEmpty()) {
            Log.i(TAG, "::onBindViewHolder: getSalientObjectRegionList = "+mediaList.getMedia().getSalientObjectRegionList().size());
            for (MediaDescriptorDatabase.Media.Rect rect : mediaList.getMedia().getSalientObjectRegionList()) {
                // The same conversion as for faces, applied to object regions.
                RectF salient = new RectF((float) rect.getX(), (float) rect.getY(), (float) rect.getX() + (float) rect.getWidth(), (float) rect.getY() + (float) rect.getHeight());
                holder.thumb.getSalientObjectRectList().add(salient);
            }
        }
        holder.thumb.setTag(mediaList.getFilePath());
        ImageViewUtils.setImage(holder.thumb, mediaList.getFilePath(), false);

    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }
}
