/*
 * Backs a RecyclerView list of photo folders, where each row shows the newest file in that folder
 * as a thumbnail, a photo count and a localized folder name. updateFolderList fills the rows and
 * can put a "Selected photos" row first. For that row, getSelectedPhotos turns the engine's media
 * list into a quoted path list, which is used as the filter for the thumbnail lookup. Taps on the
 * thumbnail, the count or the next button are forwarded to the name view, and the name view
 * reports the row to the registered OnItemClickListener.
 */
package ai.ixritra.aibooks.screen;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.screen.mediapickerV3.SyncMediaStore;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class FolderSelectionAdapter extends RecyclerView.Adapter<FolderSelectionAdapter.ViewHolder> {

    /**
     * Row data in display order. When updateFolderList is asked to, index 0 holds SELECTED_PHOTOS
     * ahead of the real folder names.
     */
    private ArrayList<String> folderList = new ArrayList<>();
    private ArrayList<String> selectedFolderList = new ArrayList<>();

    private boolean isNeedToUpdate = true;
    private ArrayList<String> presentedPhotoListInTheBook = new ArrayList<>();
    private LayoutInflater mInflater;
    private OnItemClickListener mItemClickListener;

    /**
     * Marker row name. It is compared ignoring case, so any folder whose name matches it that way
     * takes the selected-photos path and gets its translated label.
     */
    public static final String SELECTED_PHOTOS = "Selected photos";
    private static final String TAG = "FolderSelectionAdapter";

    public FolderSelectionAdapter(Context context) {
        Log.i(TAG, "FolderSelectionAdapter: ");
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public FolderSelectionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_folder_selection_photocard, parent, false);
        return new FolderSelectionAdapter.ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Both thumbnail lookups run asynchronously, so a holder may be rebound before they
        // finish. Each result is applied only if the holder still sits at the captured position.
        Log.i(TAG, "onBindViewHolder: position: " + position + ", folderList.get(position): " + folderList.get(position));
        final ArrayList<String> filters = new ArrayList<>();

        // The marker row has no real folder, so its filter is the path list built by
        // getSelectedPhotos rather than a folder name.
        if (folderList.get(position).equalsIgnoreCase(SELECTED_PHOTOS)){
            getSelectedPhotos(holder.ivFolderThumb.getContext(), new Callback() {
                @Override
                public void onComplete(String selectedPhotoList) {
                    Log.i(TAG, "onBindViewHolder: onComplete: selectedPhotoList: " + selectedPhotoList);
                    // The whole parenthesised path list goes in as a single filter element, not
                    // one element per path.
                    filters.add(selectedPhotoList);
                    MediaPicker.INSTANCE.getNewestFilePathFromFolder(holder.ivFolderThumb.getContext(), filters, new MediaPicker.Callback() {
                        @Override
                        public void onComplete(final String newestFilePath) {
                            // A null path means nothing was found, and the thumbnail view is left
                            // as it is.
                            if (newestFilePath != null) {
                                ((Activity) holder.ivFolderThumb.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Without this check, a holder recycled for another row
                                        // while the lookup was running would show the wrong
                                        // folder's image.
                                        if (holder.getAdapterPosition() == position) {
                                            ImageViewUtils.setImage(holder.ivFolderThumb, newestFilePath, false);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            // An ordinary row filters by its own folder name, which is the only element here.
            filters.add(folderList.get(position));
            for (String filter : filters) {
                Log.i(TAG, "onBindViewHolder: filter: " + filter);
            }
            MediaPicker.INSTANCE.getNewestFilePathFromFolder(holder.ivFolderThumb.getContext(), filters, new MediaPicker.Callback() {
                @Override
                public void onComplete(final String newestFilePath) {
                    if (newestFilePath != null) {
                        ((Activity) holder.ivFolderThumb.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "onBindViewHolder: run: newestFilePath: " + newestFilePath);
                                if (holder.getAdapterPosition() == position) {
                                    ImageViewUtils.setImage(holder.ivFolderThumb, newestFilePath, false);
                                }
                            }
                        });
                    }
                }
            });
        }

        // The thumbnail, the count and the next button all delegate to the name view's click, so
        // the listener set below is the single place a row tap is handled.
        holder.ivFolderThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.tvFolderName.performClick();
            }
        });

        holder.tvPhotoCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.tvFolderName.performClick();
            }
        });

        holder.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.tvFolderName.performClick();
            }
        });

        // Any exception here is only printed. That row then keeps whatever name, count and click
        // listener it had before.
        try {
            String folderName = folderList.get(position);
            // The count comes from the folder-to-count map in SyncMediaStore. If the name is
            // missing, as the marker row may be, the map returns null and %d formats it as "null
            // Photos".
            String photoCountStr = String.format("%d Photos", SyncMediaStore.getFolderCountMap().get(folderName));
            holder.tvPhotoCount.setText(photoCountStr);
            holder.tvFolderName.setText(getTranslatedString(holder.tvFolderName.getContext(), folderName));
            holder.tvFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null){
                        // The position is the one captured at bind time, and isFolder is always
                        // true from this adapter.
                        mItemClickListener.OnFolderItemClick(view, position, true, folderList.get(position));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return folderList.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it alter the rows
     * directly.
     */
    public ArrayList<String> getFolderList() {
        return folderList;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFolderThumb;
        TextView tvFolderName;
        TextView tvPhotoCount;
        ImageView btnNext;

        ViewHolder(final View itemView) {
            super(itemView);
            ivFolderThumb = itemView.findViewById(R.id.ivFolderThumb);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
            // The count text lives in the layout view with id tvFolderCount.
            tvPhotoCount = itemView.findViewById(R.id.tvFolderCount);
            btnNext = itemView.findViewById(R.id.btnNext);
        }
    }

    public interface OnItemClickListener {
        void OnFolderItemClick(View view, int position, boolean isFolder, String folderName);
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(FolderSelectionAdapter.OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    /**
     * A null or empty argument leaves the current rows untouched. Otherwise the rows are replaced,
     * and the marker row is prepended if requested. No notify happens here, so the visible list is
     * redrawn only when a later notifyDataSetChanged runs, for example from
     * updateSelectedFolderList.
     */
    public void updateFolderList(ArrayList<String> folderList, boolean isShowSelectedPhotos) {
        if (folderList != null && folderList.size() > 0) {
            Log.i(TAG, "updateFolderList: folderList.size(): " + folderList.size() + ", showSelectedFolder: " + isShowSelectedPhotos);
            this.folderList.clear();
            if (isShowSelectedPhotos){
                this.folderList.add(SELECTED_PHOTOS);
            }
            this.folderList.addAll(folderList);
            Log.i(TAG, "updateFolderList: this.folderList.size: " + this.folderList.size());

            for (String folder : folderList) {
                Log.i(TAG, "updateFolderList: folder = " + folder);
            }
        } else {
            Log.i(TAG, "updateFolderList: no folder list!");
        }
    }

    /**
     * Ignores null or empty input. Otherwise it copies the names and calls notifyDataSetChanged,
     * which rebinds every row.
     */
    public void updateSelectedFolderList(ArrayList<String> selectedFolderList) {
        if (selectedFolderList != null && selectedFolderList.size() > 0) {
            Log.i(TAG, "updateSelectedFolderList: selectedFolderList.size(): " + selectedFolderList.size());
            this.selectedFolderList.clear();
            this.selectedFolderList.addAll(selectedFolderList);

            for (String selectedFolderName : selectedFolderList) {
                Log.i(TAG, "updateSelectedFolderList: selectedFolderName: " + selectedFolderName);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Asks IxriTraUiEngine for the media list and returns it through callback as a list of quoted
     * file paths, for example paths a.jpg and b.jpg give ("a.jpg", "b.jpg"). Null entries are
     * skipped, and an empty list gives "()".
     */
    public void getSelectedPhotos(Context context, final Callback callback) {
        final long startTime = System.currentTimeMillis();
        IxriTraUiEngine.getInstance().getMediaList(context, new IxriTraUiEngine.OnMediaListCallback() {
            @Override
            public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                Log.i(TAG, "getSelectedPhotos: mediaList.size: " + mediaList.size());
                //reading all the media iteratively to create a long query to match with the media file path
                StringBuilder query = new StringBuilder("(");
                for (int i = 0; i < mediaList.size(); i++) {
                    if (mediaList.get(i) != null) {
                        Log.i(TAG, "getSelectedPhotos: media.getFilePath(): " + mediaList.get(i).getFilePath());
                        // A length of 1 means only "(" has been written so far, so the first path
                        // gets no leading comma.
                        if (query.length() == 1) {
                            query.append("\"").append(mediaList.get(i).getFilePath()).append("\"");
                        } else {
                            query.append(", \"").append(mediaList.get(i).getFilePath()).append("\"");
                        }
                    }
                }
                query.append(")");
                String photoList = query.toString();
                Log.i(TAG, "getSelectedPhotos: onMediaList: photoList: " + photoList);
                // With a null callback the built string is discarded and nothing is reported.
                if (callback != null){
                    callback.onComplete(photoList);
                    Log.i(TAG, "getSelectedPhotos: onMediaList: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }
        });
    }

    public interface Callback {
        void onComplete(String selectedPhotoList);
    }

    /**
     * Maps known folder names, matched ignoring case, to localized string resources. Any other
     * name is returned unchanged, and so is the input when a lookup throws, for example on a null
     * name or a missing resource.
     */
    private String getTranslatedString(Context context, String inputString){
        String outputString = inputString;
        try {
            if (inputString.equalsIgnoreCase(SELECTED_PHOTOS)){
                outputString = context.getResources().getString(R.string.txt_selected_photos);
            } else if (inputString.equalsIgnoreCase("Camera")){
                outputString = context.getResources().getString(R.string.txt_camera);
            } else if (inputString.equalsIgnoreCase("Creative")){
                outputString = context.getResources().getString(R.string.txt_creative);
            } else if (inputString.equalsIgnoreCase("Download")){
                outputString = context.getResources().getString(R.string.txt_download);
            } else if (inputString.equalsIgnoreCase("Restored")){
                outputString = context.getResources().getString(R.string.txt_restored);
            } else if (inputString.equalsIgnoreCase("Screenshots")){
                outputString = context.getResources().getString(R.string.txt_screenshots);
            } else if (inputString.equalsIgnoreCase("Pictures")){
                outputString = context.getResources().getString(R.string.txt_pictures);
            }

            Log.i(TAG, "getTranslatedString: inputString: " + inputString + ", outputString: " + outputString);
        } catch (Throwable e){
            e.printStackTrace();
        }

        return outputString;
    }
}
