/*
 * Fills a RecyclerView with one row per DropboxFolder, showing its name, the size of its media
 * item list and a thumbnail decoded from a Base64 string. The caller passes the list with
 * setFolderList and registers an OnItemClickListener. A tap on the thumbnail, the count or the
 * arrow is redirected to the name view, whose listener reports the bound position and the folder.
 * The list is only read here, never changed.
 */
package ai.ixritra.aibooks.photopicker.dropbox;

import android.content.Context;
import android.util.Base64;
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

public class DropboxFoldersAdapter extends RecyclerView.Adapter<DropboxFoldersAdapter.ViewHolder> {

    private static final String TAG = DropboxFoldersAdapter.class.getSimpleName();
    /**
     * Starts empty, so getItemCount returns 0 before setFolderList is called.
     */
    private List<DropboxFolder> folderList = new ArrayList<>();
    private Context context;
    private LayoutInflater mInflater;


    private OnItemClickListener mItemClickListener;


    public DropboxFoldersAdapter(final Context context) {
        Log.i(TAG, "FolderSelectionAdapter: ");
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public DropboxFoldersAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the row itself; the parent only
        // supplies layout params.
        View view = mInflater.inflate(R.layout.item_folder_facebook, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final DropboxFoldersAdapter.ViewHolder holder, final int position) {
        Log.i(TAG, "onBindViewHolder: position: " + position + ", folderList.get(position): " + folderList.get(position));
        // The thumbnail, count and arrow all call performClick on the name view, so every part of
        // the row ends in the single listener set on tvFolderName below.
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
            final DropboxFolder album = folderList.get(position);
            // The count is the size of the folder's media item list, so a folder with 12 items
            // reads "12 Photos". If this throws, the catch below skips the name, listener and
            // thumbnail, and the recycled row keeps what it last showed.
            holder.tvPhotoCount.setText(String.format("%s Photos", album.getMediaItems().size()));
            holder.tvFolderName.setText(album.getName());
            holder.tvFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        // position is the value captured when the row was bound; it is not read
                        // again at click time.
                        mItemClickListener.OnFolderItemClick(view, position, album);
                    }
                }
            });
            //decode the Base64 thumbnail and show it
            String thumb = album.getThumbnail();
            if(thumb != null) {
                // The decoded bytes go to Glide as an encoded image, which it turns into a bitmap
                // cropped to fill the view.
                byte[] mBytes = Base64.decode(thumb, Base64.DEFAULT);
                Glide.with(holder.itemView)
                        .asBitmap()
                        .load(mBytes)
                        .centerCrop()
                        .into(holder.ivFolderThumb);
            } else {
                // Clearing matters for recycled rows: without it, a folder with no thumbnail would
                // keep the image of the folder last bound to this view.
                Glide.with(holder.itemView).clear(holder.ivFolderThumb);
            }
        } catch (Exception e) {
            // Any failure while binding is only printed, so one bad folder leaves its row partly
            // filled and the rest of the list still shows.
            e.printStackTrace();
        }
    }

    public void setFolderList(List<DropboxFolder> albumList) {
        // Keeps the caller's list by reference and does not notify the RecyclerView, so the caller
        // has to call a notify method after setting it.
        this.folderList = albumList;
    }


    @Override
    public int getItemCount() {
        return folderList.size();
    }

    /**
     * Holds the four views of one row, looked up once per inflated layout so that binding does not
     * search the layout again.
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
        // Passing null removes the listener, and clicks on a row then do nothing.
        mItemClickListener = ItemClickListener;
    }

    // implemented by the caller to respond to folder clicks
    public interface OnItemClickListener {
        /**
         * Receives the clicked name view, the position captured at bind time and the DropboxFolder
         * at that position.
         */
        void OnFolderItemClick(View view, int adapterPosition, DropboxFolder dropboxFolder);
    }

}
