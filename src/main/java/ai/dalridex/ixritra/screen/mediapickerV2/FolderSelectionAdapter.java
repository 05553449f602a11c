/*
 * Feeds a RecyclerView with one row per media folder. Each row shows a translated folder name and
 * a thumbnail of the newest file found for that folder. updateFolderList replaces the rows and can
 * put a synthetic "Selected photos" entry first. For that entry the thumbnail filter is built
 * asynchronously from the engine's media list as a bracketed, quoted path list, while ordinary
 * rows filter by folder name. Thumbnail results are posted back to the UI thread and checked
 * against a view tag, so a recycled row never receives another folder's image, and taps on either
 * the thumbnail or the name reach the listener set by setOnItemClickListener.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import ai.dalridex.ixritra.R;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class FolderSelectionAdapter extends RecyclerView.Adapter<FolderSelectionAdapter.ViewHolder> {

    private static final String TAG = FolderSelectionAdapter.class.getSimpleName();
    /**
     * Label of the synthetic first row. It is compared ignoring case in onBindViewHolder and
     * getTranslatedString, so a real folder with this name in any case is treated the same way.
     */
    public static final String SELECTED_PHOTOS = "Selected photos";

    private LayoutInflater mInflater;
    /**
     * Rows in display order; getItemCount and every bind read it by position.
     */
    private ArrayList<String> folderList = new ArrayList<>();
    private ArrayList<String> selectedFolderList = new ArrayList<>();

    // allows clicks events to be caught
    private OnItemClickListener mItemClickListener;
    private boolean isNeedToUpdate = true;
    private ArrayList<String> presentedPhotoListInTheBook = new ArrayList<>();

    /**
     * Only the inflater is taken from the context. The thumbnail callbacks later cast each row's
     * view context to Activity, so rows inflated here are expected to carry an Activity as their
     * context.
     */
    public FolderSelectionAdapter(Context context) {
        Log.i(TAG, "FolderSelectionAdapter: ");
        this.mInflater = LayoutInflater.from(context);
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public FolderSelectionAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_folder_selection, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view holder in each row
    @Override
    public void onBindViewHolder(@NonNull final FolderSelectionAdapter.ViewHolder holder, final int position) {

        Log.i(TAG, "onBindViewHolder: position: " + position + ", folderList.get(position): " + folderList.get(position));

        // Raw list passed to the thumbnail lookup. It ends up holding either the one folder name
        // or, for the synthetic row, the single quoted path list string.
        final ArrayList filters = new ArrayList();
        final String boundFolderName = folderList.get(position);
        // Records which folder this holder is bound to, keyed by the view id. The async callbacks
        // below compare against it because the holder may be rebound to another row before a
        // lookup returns.
        holder.ivFolderThumb.setTag(R.id.ivFolderThumb, boundFolderName);

        if (folderList.get(position).equalsIgnoreCase(SELECTED_PHOTOS)) {
            // The synthetic row has no folder name to match, so its filter is the set of selected
            // paths, which is added only once getSelectedPhotos completes.
            getSelectedPhotos(holder.ivFolderThumb.getContext(), new Callback() {
                @Override
                public void onComplete(String selectedPhotoList) {
                    Log.i(TAG, "onBindViewHolder: onComplete: selectedPhotoList: " + selectedPhotoList);
                    filters.add(selectedPhotoList);
                    MediaPicker.INSTANCE.getNewestFilePathFromFolder(holder.ivFolderThumb.getContext(), filters, new MediaPicker.Callback() {
                        @Override
                        public void onComplete(final String newestFilePath) {
                            if (newestFilePath != null) {
                                ((Activity) holder.ivFolderThumb.getContext()).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the image if the holder now shows a different
                                        // folder. For example, a row bound to "Camera" that is
                                        // scrolled and rebound to "Download" before the Camera
                                        // lookup returns keeps its Download tag and ignores the
                                        // Camera path.
                                        if (boundFolderName.equals(holder.ivFolderThumb.getTag(R.id.ivFolderThumb))) {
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
            filters.add(folderList.get(position));

            for (String filter : (ArrayList<String>) filters) {
                Log.i(TAG, "onBindViewHolder: filter: " + filter);
            }

            // Same lookup and guarded UI update as the synthetic branch, but the filter is the
            // folder name itself.
            MediaPicker.INSTANCE.getNewestFilePathFromFolder(holder.ivFolderThumb.getContext(), filters, new MediaPicker.Callback() {
                @Override
                public void onComplete(final String newestFilePath) {
                    if (newestFilePath != null) {
                        ((Activity) holder.ivFolderThumb.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "onBindViewHolder: run: newestFilePath: " + newestFilePath);
                                if (boundFolderName.equals(holder.ivFolderThumb.getTag(R.id.ivFolderThumb))) {
                                    ImageViewUtils.setImage(holder.ivFolderThumb, newestFilePath, false);
                                }
                            }
                        });
                    }
                }
            });
        }

        // The thumbnail forwards to the name's click listener, so both parts of the row report the
        // same event.
        holder.ivFolderThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.tvFolderName.performClick();
            }
        });

        // Text and click wiring sit in a try, so a failure here is only printed and leaves the row
        // without them instead of breaking the bind.
        try {
            holder.tvFolderName.setText(getTranslatedString(holder.tvFolderName.getContext(), folderList.get(position)));

            holder.tvFolderName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemClickListener != null) {
                        // isSelected is always passed as true, and position is the value captured
                        // when the row was bound.
                        mItemClickListener.OnFolderItemClick(v, position, true, folderList.get(position));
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

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivFolderThumb;
        TextView tvFolderName;

        ViewHolder(View itemView) {
            super(itemView);
            ivFolderThumb = itemView.findViewById(R.id.ivFolderThumb);
            tvFolderName = itemView.findViewById(R.id.tvFolderName);
        }
    }

    // allows clicks events to be caught
    public void setOnItemClickListener(OnItemClickListener ItemClickListener) {
        this.mItemClickListener = ItemClickListener;
    }

    /**
     * Receives the string built by getSelectedPhotos, e.g. ("/a.jpg", "/b.jpg").
     */
    public interface Callback {
        public void onComplete(String selectedPhotoList);
    }

    public interface OnItemClickListener {
        public void OnFolderItemClick(View view, int position, boolean isSelected, String folderName);
    }

    /**
     * Replaces the row list; null or empty input leaves the current rows untouched. With the flag
     * set the synthetic row goes first, so [Camera, Download] becomes [Selected photos, Camera,
     * Download]. Unlike updateSelectedFolderList it does not call notifyDataSetChanged, so any
     * refresh is left to the caller.
     */
    public void updateFolderList(ArrayList<String> newFolderList, boolean isNeedToShowSelection) {
        if (newFolderList != null && newFolderList.size() > 0) {
            Log.i(TAG, "updateFolderList: folderList.size(): " + newFolderList.size() + ", showSelectedFolder: " + isNeedToShowSelection);

            folderList.clear();

            if (isNeedToShowSelection)
                folderList.add(SELECTED_PHOTOS);

            folderList.addAll(newFolderList);

            Log.i(TAG, "updateFolderList: this.folderList.size: " + folderList.size());
        } else {
            Log.i(TAG, "updateFolderList: no folder list!");
        }
    }

    /**
     * Copies the given names and redraws every row. Null or empty input is ignored, so the
     * selection cannot be emptied through this method.
     */
    public void updateSelectedFolderList(ArrayList<String> newSelectedFolderList) {
        if (newSelectedFolderList != null && newSelectedFolderList.size() > 0) {
            Log.i(TAG, "updateSelectedFolderList: selectedFolderList.size(): " + newSelectedFolderList.size());
            selectedFolderList.clear();
            selectedFolderList.addAll(newSelectedFolderList);
            for (String selectedFolderName : newSelectedFolderList) {
                Log.i(TAG, "updateSelectedFolderList: selectedFolderName: " + selectedFolderName);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Asks the engine for the media list and passes callBack a bracketed list of double-quoted
     * file paths separated by commas. This is the shape that GroupedCursorBuilder.setFilters
     * places after "data in" when the first filter contains a path separator.
     */
    public void getSelectedPhotos(final Context context, final Callback callBack) {
        final long startTime = System.currentTimeMillis();

        IxriTraUiEngine.getInstance().getMediaList(context, new IxriTraUiEngine.OnMediaListCallback() {
            @Override
            public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                Log.i(TAG, "getSelectedPhotos: mediaList.size: " + mediaList.size());

                String photoList = "(";

                for (int i = 0; i < mediaList.size(); i++) {
                    if (mediaList.get(i) != null) {
                        Log.i(TAG, "getSelectedPhotos: media.getFilePath(): " + mediaList.get(i).getFilePath());
                        // The first entry is recognised by the string still being just "(", so
                        // commas go only between entries. Null entries are skipped, and an empty
                        // list gives "()".
                        if (photoList.equals("(")) {
                            photoList += quotePath(mediaList.get(i).getFilePath());
                        } else {
                            photoList += ", " + quotePath(mediaList.get(i).getFilePath());
                        }
                    }
                }

                photoList += ")";

                Log.i(TAG, "getSelectedPhotos: onMediaList: photoList: " + photoList);

                // With a null callBack the result is dropped and no timing is logged.
                if (callBack != null) {
                    callBack.onComplete(photoList);
                    Log.i(TAG, "getSelectedPhotos: onMediaList: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                }
            }
        });
    }

    /**
     * Wraps a path in double quotes and doubles any inner quote, so a"b.jpg becomes "a""b.jpg". A
     * null path becomes the quoted text null through String.valueOf.
     */
    private static String quotePath(String path) {
        return "\"" + String.valueOf(path).replace("\"", "\"\"") + "\"";
    }

    /**
     * Maps known folder names, matched ignoring case, to localized string resources. Any other
     * name, or a failure during lookup, returns the input unchanged.
     */
    private String getTranslatedString(Context context, String inputString) {
        String outputString = inputString;

        try {
            if (inputString.equalsIgnoreCase(SELECTED_PHOTOS)) {
                outputString = context.getResources().getString(R.string.txt_selected_photos);
            } else if (inputString.equalsIgnoreCase("Camera")) {
                outputString = context.getResources().getString(R.string.txt_camera);
            } else if (inputString.equalsIgnoreCase("Creative")) {
                outputString = context.getResources().getString(R.string.txt_creative);
            } else if (inputString.equalsIgnoreCase("Download")) {
                outputString = context.getResources().getString(R.string.txt_download);
            } else if (inputString.equalsIgnoreCase("Restored")) {
                outputString = context.getResources().getString(R.string.txt_restored);
            } else if (inputString.equalsIgnoreCase("Screenshots")) {
                outputString = context.getResources().getString(R.string.txt_screenshots);
            } else if (inputString.equalsIgnoreCase("Pictures")) {
                outputString = context.getResources().getString(R.string.txt_pictures);
            }

            Log.i(TAG, "getTranslatedString: inputString: " + inputString + ", outputString: " + outputString);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return outputString;
    }
}
