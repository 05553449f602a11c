/*
 * Binds checked media items to a grid of square thumbnails, four per screen width, each tagged
 * with its file path. Tapping a thumbnail while the edit-album screen is on page index 6 stores
 * the item in the application as the selected debug media and opens ImageViewerActivity to show
 * it. Unlike FacesAdapter, it never dims an item by its checked state.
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

public class MemoPixAdapter extends RecyclerView.Adapter<MemoPixAdapter.MyViewHolder> {

    private static final String TAG = MemoPixAdapter.class.getName();
    private List<CheckedMedia> mediaList;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumb;

        public MyViewHolder(View view) {
            super(view);
            thumb = (ImageView) view.findViewById(R.id.imageView);
        }

        private Context getContext(){
            return itemView.getContext();
        }
    }

    public MemoPixAdapter(List<CheckedMedia> mediaList) {
        this.mediaList = mediaList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.debug_media_grid_item, parent, false);

        ImageView gridItemView = (ImageView) itemView.findViewById(R.id.imageView);

        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        //Four square thumbnails per screen width
        int spanCount = 4;
        // On a 1080-pixel-wide screen the width passed in is 270, and the returned size sets both
        // sides of the thumbnail's layout.
        Size s = ViewUtils.getSquareSizeForWidth(screenWidth / spanCount);
        ViewGroup.LayoutParams layoutParams = gridItemView.getLayoutParams();
        layoutParams.width = s.getWidth();
        layoutParams.height = s.getHeight();

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        CheckedMedia media = mediaList.get(position);
        // The path tag is set on every bind, whatever the checked state.
        holder.thumb.setTag(media.getFilePath());
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i(TAG, "::JMP:: onClick: getCurrentPageIndex(): " + EditAlbumActivity.getCurrentPageIndex() + ", position: " + position);
                // Only page index 6 opens the viewer, and the cast below requires the item view's
                // context to be an EditAlbumActivity.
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
