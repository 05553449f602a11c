/*
 * Shared machinery for a picker tab that browses photos from a web account: a folder list, a photo
 * grid grouped by day, and the selection made in that grid. A subclass calls setUpLists with its
 * views and folders. It then fills photos from replies it gets through request and calls
 * showPhotos, which rebuilds galleryItems for the adapter. Taps go through onItemClickListener,
 * which adds to or removes from selectedItems, checks the activity's overall limit and tells the
 * subclass through onPhotoClicked. galleryItems and selectedItems are handed to the adapter once,
 * in setUpLists, and each later change here is followed by a notify call.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.facebook.FBAlbum;
import ai.ixritra.aibooks.photopicker.facebook.FBFoldersAdapter;
import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the picker's web-photo tabs (Instagram, Google Photos): a folder list, the photos of
 * the open folder grouped by day in the shared selection, and JSON calls to the tab's web API.
 */
abstract class CloudPhotosFragment extends PhotoPickerSourceFragment {
    private static final String TAG = "CloudPhotosFragment";

    /**
     * Each fragment has its own client and main-thread handler. request uses the handler to bring
     * the reply back to the main thread.
     */
    final OkHttpClient client = new OkHttpClient();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    SharedPreferences sharedPreferences;
    LinearLayout frameLogin;
    TextView txtNoPhotos;
    RecyclerView rvFolders;
    RecyclerView rvPhotos;
    FBFoldersAdapter foldersAdapter;
    GalleryGroupAdapter galleryGroupAdapter;
    /**
     * Every photo of the open folder, in all categories. showPhotos filters and groups these into
     * galleryItems.
     */
    List<GalleryPhoto> photos = new ArrayList<>();
    List<GalleryItem> galleryItems = new ArrayList<>();
    List<GalleryItem> selectedItems = new ArrayList<>();
    /**
     * ALL shows every photo. applyFilter narrows the grid to one category, and onBackPressed sets
     * it back to ALL.
     */
    MediaPicker.Category category = MediaPicker.Category.ALL;

    /** A photo of the tab was tapped to be selected or deselected. */
    abstract void onPhotoClicked(GalleryPhoto photo);

    /** A photo was tapped while the selection is full. */
    abstract void onMaximumReached();

    /** Forgets the sign-in when a reply with this HTTP code refuses it, and says whether it did. */
    abstract boolean signInRefused(int code);

    /** Sets up the folder list, which shows the given folders, and the photo grid of the open folder. */
    void setUpLists(View root, int foldersId, int photosId, List<FBAlbum> folders, FBFoldersAdapter.OnItemClickListener onFolderClick) {
        // The adapters are built from getActivity(), so this must run while the fragment is
        // attached. request and onBackPressed depend on the views found here.
        foldersAdapter = new FBFoldersAdapter(getActivity());
        foldersAdapter.setFolderList(folders);
        foldersAdapter.setOnItemClickListener(onFolderClick);
        rvFolders = root.findViewById(foldersId);
        rvFolders.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvFolders.setAdapter(foldersAdapter);

        rvPhotos = root.findViewById(photosId);
        galleryGroupAdapter = new GalleryGroupAdapter(getActivity(), 4);
        galleryGroupAdapter.setGalleryItems(galleryItems);
        galleryGroupAdapter.setSelectedGalleryItems(selectedItems);
        galleryGroupAdapter.setDisabledItems(disabledItems);
        galleryGroupAdapter.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapter.setOnItemClickListener(onItemClickListener);
        rvPhotos.setLayoutManager(galleryGroupAdapter.createLayoutManager(getActivity()));
        rvPhotos.setAdapter(galleryGroupAdapter);
    }

    /**
     * Lists the photos of the current category, newest day first, each day under its title.
     */
    void showPhotos() {
        // The grid list is rebuilt from scratch on each call, so a category change or a new photo
        // list shows in full.
        galleryItems.clear();
        DateFormat dateLocal = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        // Keys are day timestamps in reverse order, so iteration gives the newest day first.
        Map<Long, List<GalleryPhoto>> days = new TreeMap<>(Collections.reverseOrder());
        for (GalleryPhoto photo : photos) {
            if (category != MediaPicker.Category.ALL && photo.getCategory() != category) continue;
            try {
                // Formatting and then parsing with a date-only MEDIUM format drops the time of day
                // and gives local midnight of that date. Example: photos taken at 09:15 and 22:40
                // on the same date share one key.
                long day = dateLocal.parse(dateLocal.format(new Date(photo.getTimestamp()))).getTime();
                if (!days.containsKey(day)) days.put(day, new ArrayList<>());
                days.get(day).add(photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (Map.Entry<Long, List<GalleryPhoto>> day : days.entrySet()) {
            // Each title is followed by its day's photos. Every photo keeps a link back to its
            // title, which lets taps redraw the title row.
            GalleryGroupTitle title = new GalleryGroupTitle(day.getKey());
            galleryItems.add(title);
            for (GalleryPhoto photo : day.getValue()) {
                photo.setGroupTitle(title);
                title.getGroupPhotos().add(photo);
            }
            // The day's photos are added row by row from getFlexRows. Then the contains check lets
            // getLastRow add only photos those rows have not placed.
            for (List<GalleryPhoto> row : FlexLayoutType.getFlexRows(day.getValue())) {
                galleryItems.addAll(row);
            }
            for (GalleryPhoto photo : FlexLayoutType.getLastRow(day.getValue())) {
                if (!galleryItems.contains(photo)) galleryItems.add(photo);
            }
        }
        galleryGroupAdapter.notifyDataSetChanged();
    }

    private final GalleryGroupAdapter.OnItemClickListener onItemClickListener = new GalleryGroupAdapter.OnItemClickListener() {
        @Override
        public void onTitleClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            Log.i(TAG, "onTitleClick: position = " + position);
        }

        @Override
        public void onItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            GalleryPhoto photo = (GalleryPhoto) galleryItem;
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            // A tap that comes after the fragment has left its activity is ignored.
            if (activity == null) return;
            // The limit counts the activity's whole selection; deselecting is always allowed.
            if (selectedItems.contains(photo)) {
                onPhotoClicked(photo);
                selectedItems.remove(photo);
            } else if (activity.selection.getSelection().size() < activity.maxSelection) {
                onPhotoClicked(photo);
                selectedItems.add(photo);
            } else {
                onMaximumReached();
            }
            // The day's title row is redrawn along with the tapped photo.
            adapter.notifyItemChanged(galleryItems.indexOf(photo.getGroupTitle()));
            adapter.notifyItemChanged(position);
        }

        @Override
        public void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                // Layout stays suppressed until onTouchReleased turns it back on, so the grid
                // holds still while the preview shows.
                rvPhotos.suppressLayout(true);
                activity.showPhotoPreview((GalleryPhoto) galleryItem, view);
            }
        }

        @Override
        public void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                activity.hidePhotoPreview((GalleryPhoto) galleryItem, view);
                rvPhotos.suppressLayout(false);
            }
        }

        @Override
        public void onTouchMoved(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem, MotionEvent event) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                activity.zoomPreview((GalleryPhoto) galleryItem, view, event);
            }
        }

        @Override
        public void onDisabledItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                activity.disabledItemClicked();
            }
        }

        @Override
        public void onCoverClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                // Found before the cover changes, so the previous cover's cell can be redrawn
                // along with the new one.
                int previousCoverIndex = galleryItems.indexOf(activity.getCoverPhoto());
                activity.setCoverPhoto((GalleryPhoto) galleryItem);
                adapter.setCoverPhoto(((GalleryPhoto) galleryItem).getMediaPath());
                adapter.notifyItemChanged(position);
                adapter.notifyItemChanged(previousCoverIndex);
            }
        }
    };

    List<GalleryItem> getSelectedItems() {
        return selectedItems;
    }

    @Override
    void applyFilter(MediaPicker.Category category) {
        this.category = category;
        showPhotos();
    }

    @Override
    public boolean onBackPressed() {
        // With the folder list showing, it returns true and changes nothing. Otherwise it goes
        // back from the photo grid to the folders, clears the grid, resets the filter and returns
        // false.
        if (rvFolders.getVisibility() == View.VISIBLE) {
            return true;
        }
        rvFolders.setVisibility(View.VISIBLE);
        rvPhotos.setVisibility(View.GONE);
        category = MediaPicker.Category.ALL;
        galleryItems.clear();
        galleryGroupAdapter.notifyDataSetChanged();
        return false;
    }

    @Override
    void addSelectedPhoto(GalleryPhoto galleryPhoto) {
        // Adds without redrawing. removeSelectedPhoto, by contrast, redraws the photo and its
        // title only when the photo was in the list.
        selectedItems.add(galleryPhoto);
    }

    @Override
    void removeSelectedPhoto(GalleryPhoto galleryPhoto) {
        if (selectedItems.remove(galleryPhoto)) {
            galleryGroupAdapter.notifyItemChanged(galleryItems.indexOf(galleryPhoto.getGroupTitle()));
            galleryGroupAdapter.notifyItemChanged(galleryItems.indexOf(galleryPhoto));
        }
    }

    @Override
    public void setRequestCode(int requestCode) {
        super.setRequestCode(requestCode);
        // Only the cover request puts the grid into cover selection, where onCoverClick handles
        // taps. galleryGroupAdapter must already exist, so setUpLists has to run first.
        if (requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            galleryGroupAdapter.setCoverSelectionMode(true);
        }
    }

    interface JsonCallback {
        void onJson(JSONObject json) throws Exception;
    }

    /**
     * Runs the request off the main thread and hands the JSON reply to the callback on it. A
     * failed call or reply is logged, and a refused sign-in sends the user back to sign in.
     */
    void request(Request request, final JsonCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged, and the callback is not called.
                Log.i(TAG, "request: error = " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Code and body are read on OkHttp's worker thread, so the posted Runnable only
                // deals with views and the body string.
                final int code = response.code();
                final String body = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply that arrives after the fragment has left its activity is
                        // dropped.
                        if (getActivity() == null) return;
                        try {
                            // The subclass decides from the code alone. When the sign-in is
                            // refused, the login frame is shown and the body is not parsed.
                            if (signInRefused(code)) {
                                frameLogin.setVisibility(View.VISIBLE);
                                return;
                            }
                            // A body that is not a JSON object, or an exception thrown by the
                            // callback, is caught and logged below.
                            callback.onJson(new JSONObject(body));
                        } catch (Exception e) {
                            Log.i(TAG, "request: error = " + e.getMessage());
                        }
                    }
                });
            }
        });
    }
}
