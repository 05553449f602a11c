/*
 * Shows albums in a RecyclerView, one row each with name, photo count and a cover that Glide loads
 * straight from the cover URL. A tap on the cover, count or arrow is forwarded to the name view,
 * whose listener reports the bound position and the album name. setFolderList supplies the list
 * but does not refresh the view; DownloadAlbumTask calls notifyDataSetChanged as covers are saved.
 */
package ai.ixritra.aibooks.photopicker.facebook;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class FBFoldersAdapter extends RecyclerView.Adapter<FBFoldersAdapter.ViewHolder> {

    private static final String TAG = FBFoldersAdapter.class.getSimpleName();
    /**
     * Starts empty, so getItemCount is 0 until setFolderList is called.
     */
    private List<FBAlbum> folderList = new ArrayList<>();
    private Context context;
    private LayoutInflater mInflater;


    private OnItemClickListener mItemClickListener;


    public FBFoldersAdapter(final Context context) {
        Log.i(TAG, "FolderSelectionAdapter: ");
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public FBFoldersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_folder_facebook, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final FBFoldersAdapter.ViewHolder holder, final int position) {
        Log.i(TAG, "onBindViewHolder: position: " + position + ", folderList.get(position): " + folderList.get(position));
        // Every part of the row forwards its click to tvFolderName, so one listener handles the
        // whole row.
        holder.ivFolderThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.tvFolderName.performClick();;
            }
        });
        holder.tvPhotoCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.tvFolderName.performClick();;
            }
        });
        holder.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.tvFolderName.performClick();;
            }
        });
        try {
            final FBAlbum album = folderList.get(position);

            // "%d" needs an integer count; for example, 24 becomes "24 Photos". A formatting
            // failure is caught below and skips the rest of the binding for this row.
            holder.tvPhotoCount.setText(String.format("%d Photos", album.getCount()));
            holder.tvFolderName.setText(album.getName());
            holder.tvFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        // Passes true for useFacebook and the album's name rather than the album
                        // object; position is the one captured when the row was bound.
                        mItemClickListener.OnFolderItemClick(view, position, true, album.getName());
                    }
                }
            });
            //load album cover
            Glide.with(holder.itemView)
                    .load(album.getCoverURL())
                    .centerCrop()
                    .into(holder.ivFolderThumb);
        } catch (Exception e) {
            // Binding errors are only printed, so one bad album does not stop the rest of the
            // list.
            e.printStackTrace();
        }
    }

    public void setFolderList(List<FBAlbum> albumList) {
        // Stores the caller's list by reference and does not notify the RecyclerView.
        this.folderList = albumList;
    }


    @Override
    public int getItemCount() {
        return folderList.size();
    }

    /**
     * Keeps the row's four views, found once per inflated layout.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFolderThumb;
        TextView tvFolderName;
        TextView tvPhotoCount;
        ImageView btnNext;

        ViewHolder(final View view) {
            super(view);
            ivFolderThumb = view.findViewById(R.id.ivFolderThumb);
            tvFolderName =  view.findViewById(R.id.tvFolderName);
            tvPhotoCount =  view.findViewById(R.id.tvFolderCount);
            btnNext =  view.findViewById(R.id.btnNext);
        }
    }
    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        // Passing null removes the listener, so row clicks then do nothing.
        mItemClickListener = ItemClickListener;
    }

    // implemented by the caller to respond to folder clicks
    public interface OnItemClickListener {
        void OnFolderItemClick(View view, int adapterPosition, boolean useFacebook, String folderName);
    }

}
