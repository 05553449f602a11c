/*
 * RecyclerView adapter that lists folder names, each row showing a thumbnail of the newest image
 * matching that folder and a localized label, optionally led by a "Selected photos" pseudo-row.
 * Thumbnails are looked up through MediaPicker.INSTANCE.getNewestFilePathFromFolder with a
 * one-element filter list. For the pseudo-row, that filter is a parenthesized list of quoted file
 * paths built by getSelectedPhotos from the engine's media list. Lookup results are posted to the
 * UI thread, and a view tag drops results meant for a row that has since been rebound.
 * updateFolderList swaps rows without notifying the RecyclerView, while updateSelectedFolderList
 * calls notifyDataSetChanged.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.dalridex.ixritra.R;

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

import java.util.ArrayList;
import java.util.List;

public class FolderSelectionAdapter extends RecyclerView.Adapter<FolderSelectionAdapter.ViewHolder> {
    private static final String TAG = FolderSelectionAdapter.class.getSimpleName();
    /**
     * Key of the pseudo-row. Bind and translation compare against it ignoring case, so any list
     * entry equal to it, ignoring case, is treated as the pseudo-row.
     */
    public static final String SELECTED_PHOTOS = "Selected photos";
    private ArrayList<String> folderList = new ArrayList();
    private ArrayList<String> selectedFolderList = new ArrayList();
    private LayoutInflater mInflater;
    /**
     * Notified when a row's name or thumbnail is tapped; clicks are dropped while it is null.
     */
    private FolderSelectionAdapter.OnItemClickListener mItemClickListener;
    private boolean isNeedToUpdate = true;
    private ArrayList<String> presentedPhotoListInTheBook = new ArrayList<>();

    public interface OnItemClickListener {
        void OnFolderItemClick(View view, int position, boolean isSelected, String folderName);
    }

    /**
     * Receives the quoted, parenthesized path list built by getSelectedPhotos.
     */
    public interface Callback {
        void onComplete(String selectedPhotoList);
    }

    public FolderSelectionAdapter(final Context context) {
        Log.i(TAG, "FolderSelectionAdapter: ");
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_folder_selection, parent, false);
        final FolderSelectionAdapter.ViewHolder folderSelectionViewHolder = new FolderSelectionAdapter.ViewHolder(view);
        return folderSelectionViewHolder;
    }

    // binds the data to each view
    public void onBindViewHolder(final FolderSelectionAdapter.ViewHolder holder, final int position) {
        Log.i(TAG, "onBindViewHolder: position: " + position + ", folderList.get(position): " + folderList.get(position));

        // Created fresh for each bind and holding exactly one filter, a folder name or the built
        // path list.
        final ArrayList<String> filters = new ArrayList();
        final String boundFolderName = folderList.get(position);
        // Tags the thumbnail with the folder bound now. Each async callback checks this tag before
        // setting the image, so a recycled row never shows another folder's thumbnail.
        holder.ivFolderThumb.setTag(R.id.ivFolderThumb, boundFolderName);
        if(folderList.get(position).equalsIgnoreCase(SELECTED_PHOTOS)) {
            // The pseudo-row needs two async steps: first the selected paths from the engine, then
            // the newest file among them.
            getSelectedPhotos(holder.ivFolderThumb.getContext(), new Callback() {
                @Override
                public void onComplete(String selectedPhotoList) {
                    Log.i(TAG, "onBindViewHolder: onComplete: selectedPhotoList: " + selectedPhotoList);
                    filters.add(selectedPhotoList);

                    MediaPicker.INSTANCE.getNewestFilePathFromFolder(holder.ivFolderThumb.getContext(), filters ,new MediaPicker.Callback() {
                        @Override
                        public void onComplete(final String newestFilePath) {
                            if(newestFilePath != null) {
                                ((Activity)holder.ivFolderThumb.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(boundFolderName.equals(holder.ivFolderThumb.getTag(R.id.ivFolderThumb))) {
                                            ImageViewUtils.setImage(holder.ivFolderThumb,newestFilePath,false);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }else{
            // A real folder row uses its name directly as the only filter.
            filters.add(folderList.get(position));


            for (String folderName : filters) {
                Log.i(TAG, "onBindViewHolder: filter: " + folderName);
            }

            MediaPicker.INSTANCE.getNewestFilePathFromFolder(holder.ivFolderThumb.getContext(), filters ,new MediaPicker.Callback() {

                @Override
                public void onComplete(final String newestFilePath) {
                    // A null result, meaning no matching file, leaves the thumbnail as it is.
                    if(newestFilePath != null) {
                        ((Activity)holder.ivFolderThumb.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "onBindViewHolder: run: newestFilePath: " + newestFilePath);
                                if(boundFolderName.equals(holder.ivFolderThumb.getTag(R.id.ivFolderThumb))) {
                                    ImageViewUtils.setImage(holder.ivFolderThumb,newestFilePath,false);
                                }
                            }
                        });
                    }
                }
            });
        }

        // Forwards thumbnail taps to the name view, so both share one click handler.
        holder.ivFolderThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.tvFolderName.performClick();
            }
        });

        try {
            holder.tvFolderName.setText(getTranslatedString(holder.tvFolderName.getContext(), folderList.get(position)));
            holder.tvFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        // Reports the position captured at bind time and its folder name, with
                        // isSelected always true.
                        mItemClickListener.OnFolderItemClick(view, position, true, folderList.get(position));
                    }
                }
            });
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Includes the pseudo-row when updateFolderList added it.
        return folderList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFolderThumb;
        TextView tvFolderName;

        ViewHolder(final View itemView) {
            super(itemView);
            this.ivFolderThumb = itemView.findViewById(R.id.ivFolderThumb);
            this.tvFolderName = itemView.findViewById(R.id.tvFolderName);
        }
    }

    public void setOnItemClickListener(FolderSelectionAdapter.OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Null or empty input leaves the current rows untouched. Otherwise the rows are rebuilt:
     * ["Camera", "Download"] with true gives ["Selected photos", "Camera", "Download"].
     */
    public void updateFolderList(ArrayList<String> folderList, boolean showSelectedPhotos) {
        if(folderList != null && folderList.size() > 0) {
            Log.i(TAG, "updateFolderList: folderList.size(): " + folderList.size() + ", showSelectedFolder: " + showSelectedPhotos);
            this.folderList.clear();

            if(showSelectedPhotos) {
                this.folderList.add(SELECTED_PHOTOS);
            }

            this.folderList.addAll(folderList);
            Log.i(TAG, "updateFolderList: this.folderList.size: " + this.folderList.size());
        }else{
            Log.i(TAG, "updateFolderList: no folder list!");
        }
    }

    public void updateSelectedFolderList(ArrayList<String> selectedFolders) {
        // Null or empty input is ignored; otherwise the list is replaced and every row is rebound.
        if(selectedFolders != null && selectedFolders.size() > 0) {
            Log.i(TAG, "updateSelectedFolderList: selectedFolderList.size(): " + selectedFolders.size());
            this.selectedFolderList.clear();
            this.selectedFolderList.addAll(selectedFolders);
            for(String selectedFolderName: selectedFolders) {
                Log.i(TAG, "updateSelectedFolderList: selectedFolderName: " + selectedFolderName);
            }
            notifyDataSetChanged();
        }
    }



    /**
     * Builds a string like ("/x/a.jpg", "/x/b.jpg") from the engine's media list and passes it to
     * the callback. Null entries are skipped, and an empty list gives "()".
     */
    public void getSelectedPhotos(Context context, final ai.dalridex.ixritra.screen.mediapickerV3.FolderSelectionAdapter.Callback callback) {
        final long startTime = System.currentTimeMillis();
        IxriTraUiEngine.getInstance().getMediaList(context, new IxriTraUiEngine.OnMediaListCallback() {
            @Override
            public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                Log.i(TAG, "getSelectedPhotos: mediaList.size: " + mediaList.size());
                String photoList = "(";

                for(int iCnt = 0; iCnt < mediaList.size(); iCnt++) {
                    if(mediaList.get(iCnt) != null) {
                        Log.i(TAG, "getSelectedPhotos: media.getFilePath(): " + mediaList.get(iCnt).getFilePath());

                        // Only the first non-null path is added while the text is still "(", so
                        // only later paths get a leading comma.
                        if(photoList.equals("(")) {
                            photoList += "\"" + mediaList.get(iCnt).getFilePath() + "\"";
                        }else{
                            photoList += ", \"" + mediaList.get(iCnt).getFilePath() + "\"";
                        }
                    }
                }

                photoList += ")";

                Log.i(TAG, "getSelectedPhotos: onMediaList: photoList: " + photoList);

                // The callback runs on whichever thread the engine delivers onMediaList on.
                if(callback != null) {
                    callback.onComplete(photoList);
                    Log.i(TAG, "getSelectedPhotos: onMediaList: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }
        });
    }

    /**
     * Maps a fixed set of folder names, ignoring case, to string resources. Any other name, or a
     * failed resource lookup, returns the input unchanged.
     */
    private String getTranslatedString(Context context, String inputString) {
        String outputString = inputString;
        try {
            if(inputString.equalsIgnoreCase(SELECTED_PHOTOS)) {
                outputString = context.getResources().getString(R.string.txt_selected_photos);
            }else if(inputString.equalsIgnoreCase("Camera")) {
                outputString = context.getResources().getString(R.string.txt_camera);
            }else if(inputString.equalsIgnoreCase("Creative")) {
                outputString = context.getResources().getString(R.string.txt_creative);
            }else if(inputString.equalsIgnoreCase("Download")) {
                outputString = context.getResources().getString(R.string.txt_download);
            }else if(inputString.equalsIgnoreCase("Restored")) {
                outputString = context.getResources().getString(R.string.txt_restored);
            }else if(inputString.equalsIgnoreCase("Screenshots")) {
                outputString = context.getResources().getString(R.string.txt_screenshots);
            }else if(inputString.equalsIgnoreCase("Pictures")) {
                outputString = context.getResources().getString(R.string.txt_pictures);
            }

            Log.i(TAG, "getTranslatedString: inputString: " + inputString + ", outputString: " + outputString);
        }catch (Throwable ex) {
            ex.printStackTrace();
        }
        return outputString;
    }
}
