/*
 * Binds a list of checked media items to a grid of square thumbnails, four per screen width. When
 * built with checkMedia set, unchecked items are dimmed and each thumbnail is tagged with its file
 * path. Tapping a thumbnail while the edit-album screen is on page index 6 stores the item in the
 * application as the selected debug media and opens ImageViewerActivity, which reads the item from
 * there.
 */
package ai.dalridex.ixritra.utils.debug;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.List;

public class FacesAdapter extends RecyclerView.Adapter<FacesAdapter.MyViewHolder> {

    private static final String TAG = FacesAdapter.class.getName();
    /**
     * Set once in the constructor, this flag decides whether onBindViewHolder sets the alpha and
     * the path tag.
     */
    private boolean checkMedia;
    private List<CheckedMedia> mediaList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;

        public MyViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.imageView);
        }

        /**
         * Used by the click listener to reach the hosting activity.
         */
        private Context getContext(){
            return itemView.getContext();
        }
    }


    public FacesAdapter(List<CheckedMedia> mediaList, boolean checkMedia) {
        this.mediaList = mediaList;
        this.checkMedia = checkMedia;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_media_grid_item, parent, false);

        ImageView gridItemView = (ImageView) itemView.findViewById(R.id.imageView);

        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        //Four square thumbnails per screen width
        int spanCount = 4;
        // On a 1080-pixel-wide screen, 1080 / 4 = 270 is passed in, and the returned size sets
        // both the width and the height of the thumbnail.
        Size s = ViewUtils.getSquareSizeForWidth(screenWidth / spanCount);
        ViewGroup.LayoutParams layoutParams = gridItemView.getLayoutParams();
        layoutParams.width = s.getWidth();
        layoutParams.height = s.getHeight();

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        CheckedMedia media = mediaList.get(position);

        // Alpha and tag are set only in this branch; with checkMedia false, neither is touched
        // here.
        if (checkMedia) {
            if (!media.isChecked())
                holder.thumb.setAlpha(0.3f);
            else
                holder.thumb.setAlpha(1.0f);

            holder.thumb.setTag(media.getFilePath());
        }

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i(TAG, "::JMP:: onClick: getCurrentPageIndex(): " + EditAlbumActivity.getCurrentPageIndex() + ", position: " + position);
                // A click does nothing unless the edit-album page index is 6, and the cast below
                // assumes the item view's context is an EditAlbumActivity.
                if(EditAlbumActivity.getCurrentPageIndex() == 6){
                    EditAlbumActivity editAlbumActivity = (EditAlbumActivity) holder.getContext();
                    ((StoryApplication) editAlbumActivity.getApplication()).setSelectedMediaDebug(media);
                    editAlbumActivity.startActivity(new Intent(editAlbumActivity.getApplicationContext(), ImageViewerActivity.class));
                }
            }
        });
        // Passes the file path and the media's stored orientation to the shared thumbnail loader.
        ImageViewUtils.setThumbImage(holder.thumb, media.getFilePath(), media.getMedia().getOrientation());
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }
}
