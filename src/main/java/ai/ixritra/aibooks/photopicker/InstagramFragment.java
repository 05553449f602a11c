package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.facebook.FBAlbum;
import ai.ixritra.aibooks.photopicker.facebook.FBFoldersAdapter;
import ai.ixritra.aibooks.photopicker.gallery.DownloadThumbTask;
import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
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
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Photo picker source for Instagram. The sign-in runs in the browser and comes back to
 * PhotoPickerActivity.onNewIntent with a code, which is traded here for an access token. The
 * user's images then show as one folder, grouped by day. The hosts are read from the system
 * properties instagram.auth.url and instagram.graph.url, so runs can point them at this machine.
 */
public class InstagramFragment extends PhotoPickerSourceFragment {
    public static final String ACCESS_TOKEN_INSTAGRAM = "access_token_instagram";
    private static final String TAG = "InstagramFragment";
    private final String authUrl = System.getProperty("instagram.auth.url", "https://api.instagram.com");
    private final String graphUrl = System.getProperty("instagram.graph.url", "https://graph.instagram.com");

    public interface InstagramCallBackListener {
        void onInstagramFolderClicked(int position, String albumName);
        void onInstagramItemClicked(GalleryPhoto galleryPhoto);
        void onMaximumReached();
    }

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InstagramCallBackListener instagramCallBackListener;
    private SharedPreferences sharedPreferences;
    private LinearLayout frameLogin;
    private TextView txtNoPhotos;
    private RecyclerView rvInstagramFolders;
    private RecyclerView rvInstagramPhotos;
    private FBFoldersAdapter foldersAdapter;
    private GalleryGroupAdapter galleryGroupAdapter;
    private List<FBAlbum> albums = new ArrayList<>();
    private List<GalleryPhoto> photos = new ArrayList<>();
    private List<GalleryItem> galleryItems = new ArrayList<>();
    private List<GalleryItem> selectedItems = new ArrayList<>();
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            instagramCallBackListener = (InstagramCallBackListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement InstagramCallBackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        View root = inflater.inflate(R.layout.fragment_instagram, container, false);
        sharedPreferences = getActivity().getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
        frameLogin = root.findViewById(R.id.frmInstagramLogin);
        txtNoPhotos = root.findViewById(R.id.txt_no_photos);
        root.findViewById(R.id.btn_instagram_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser comes back to PhotoPickerActivity with ?code=, see onNewIntent.
                Uri uri = Uri.parse(authUrl + "/oauth/authorize").buildUpon()
                        .appendQueryParameter("client_id", getString(R.string.instagram_app_id))
                        .appendQueryParameter("redirect_uri", getString(R.string.instagram_redirect_uri))
                        .appendQueryParameter("scope", "user_profile,user_media")
                        .appendQueryParameter("response_type", "code")
                        .build();
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        foldersAdapter = new FBFoldersAdapter(getActivity());
        foldersAdapter.setFolderList(albums);
        foldersAdapter.setOnItemClickListener(new FBFoldersAdapter.OnItemClickListener() {
            @Override
            public void OnFolderItemClick(View view, int position, boolean isLongClick, String folderName) {
                rvInstagramFolders.setVisibility(View.GONE);
                rvInstagramPhotos.setVisibility(View.VISIBLE);
                instagramCallBackListener.onInstagramFolderClicked(position, folderName);
                showPhotos();
            }
        });
        rvInstagramFolders = root.findViewById(R.id.rvInstagramFolders);
        rvInstagramFolders.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvInstagramFolders.setAdapter(foldersAdapter);

        rvInstagramPhotos = root.findViewById(R.id.rvInstagramPhotos);
        galleryGroupAdapter = new GalleryGroupAdapter(getActivity(), 4);
        galleryGroupAdapter.setGalleryItems(galleryItems);
        galleryGroupAdapter.setSelectedGalleryItems(selectedItems);
        galleryGroupAdapter.setDisabledItems(disabledItems);
        galleryGroupAdapter.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapter.setOnItemClickListener(onItemClickListener);
        rvInstagramPhotos.setLayoutManager(galleryGroupAdapter.createLayoutManager(getActivity()));
        rvInstagramPhotos.setAdapter(galleryGroupAdapter);

        String token = sharedPreferences.getString(ACCESS_TOKEN_INSTAGRAM, null);
        if (token == null) {
            frameLogin.setVisibility(View.VISIBLE);
        } else {
            loadMedia(token);
        }
        return root;
    }

    /**
     * Trades the code from the sign-in redirect for an access token, keeps it, and lists the
     * user's media.
     */
    void getInstagramAccessToken(String code) {
        Log.i(TAG, "getInstagramAccessToken: ");
        if (code == null) return;
        FormBody body = new FormBody.Builder()
                .add("client_id", getString(R.string.instagram_app_id))
                .add("client_secret", getString(R.string.instagram_app_secret))
                .add("grant_type", "authorization_code")
                .add("redirect_uri", getString(R.string.instagram_redirect_uri))
                .add("code", code)
                .build();
        request(new Request.Builder().url(authUrl + "/oauth/access_token").post(body).build(), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) throws Exception {
                String token = json.getString("access_token");
                UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_LOGIN_PHOTOS_INSTAGRAM);
                sharedPreferences.edit().putString(ACCESS_TOKEN_INSTAGRAM, token).apply();
                loadMedia(token);
            }
        });
    }

    private void loadMedia(String token) {
        frameLogin.setVisibility(View.GONE);
        photos.clear();
        loadMediaPage(graphUrl + "/me/media?fields=id,media_type,media_url,timestamp&access_token=" + token);
    }

    private void loadMediaPage(String url) {
        request(new Request.Builder().url(url).build(), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) throws Exception {
                JSONArray data = json.getJSONArray("data");
                List<GalleryPhoto> page = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject media = data.getJSONObject(i);
                    // Videos are left out; only images can be printed.
                    if ("VIDEO".equals(media.optString("media_type"))) continue;
                    String id = media.getString("id");
                    GalleryPhoto photo = new GalleryPhoto();
                    photo.setMediaPath(new File(getActivity().getFilesDir(), "ig_photo_" + id + ".jpg").getAbsolutePath());
                    photo.setThumbPath(new File(getActivity().getFilesDir(), "ig_thumb_" + id + ".jpg").getAbsolutePath());
                    photo.setMediaUrl(media.getString("media_url"));
                    photo.setThumbUrl(media.getString("media_url"));
                    Date date = timestampFormat.parse(media.getString("timestamp"));
                    photo.setTimestamp(date.getTime());
                    photo.setFullTimestamp(date.getTime());
                    page.add(photo);
                }
                JSONObject paging = json.optJSONObject("paging");
                final String next = paging != null ? paging.optString("next", null) : null;
                // The sizes and shapes are read from the thumbnails, see DownloadThumbTask.
                new DownloadThumbTask(page, new DownloadThumbTask.OnProgressListener() {
                    private boolean done;

                    @Override
                    public void onProgressUpdate(int progress) {
                        // The count is read when the update arrives, so the last photo may
                        // report either size - 1 or size.
                        if (!done && progress >= page.size() - 1) {
                            done = true;
                            photos.addAll(page);
                            if (next != null) {
                                loadMediaPage(next);
                            } else {
                                onMediaLoaded();
                            }
                        }
                    }
                }).execute();
                if (page.isEmpty()) {
                    if (next != null) loadMediaPage(next); else onMediaLoaded();
                }
            }
        });
    }

    private void onMediaLoaded() {
        Log.i(TAG, "onMediaLoaded: photos = " + photos.size());
        albums.clear();
        if (photos.isEmpty()) {
            txtNoPhotos.setVisibility(View.VISIBLE);
        } else {
            txtNoPhotos.setVisibility(View.GONE);
            FBAlbum album = new FBAlbum();
            album.setId("instagram");
            album.setName(getString(R.string.txt_instagram));
            album.setCount(photos.size());
            album.setCoverURL(photos.get(0).getThumbUrl());
            album.setCoverFilePath(photos.get(0).getThumbPath());
            albums.add(album);
        }
        foldersAdapter.notifyDataSetChanged();
        if (rvInstagramPhotos.getVisibility() == View.VISIBLE) showPhotos();
    }

    /**
     * Lists the photos of the current category, newest day first, each day under its title.
     */
    private void showPhotos() {
        galleryItems.clear();
        DateFormat dateLocal = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        Map<Long, List<GalleryPhoto>> days = new TreeMap<>(Collections.reverseOrder());
        for (GalleryPhoto photo : photos) {
            if (category != MediaPicker.Category.ALL && photo.getCategory() != category) continue;
            try {
                long day = dateLocal.parse(dateLocal.format(new Date(photo.getTimestamp()))).getTime();
                if (!days.containsKey(day)) days.put(day, new ArrayList<>());
                days.get(day).add(photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (Map.Entry<Long, List<GalleryPhoto>> day : days.entrySet()) {
            GalleryGroupTitle title = new GalleryGroupTitle(day.getKey());
            galleryItems.add(title);
            for (GalleryPhoto photo : day.getValue()) {
                photo.setGroupTitle(title);
                title.getGroupPhotos().add(photo);
            }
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
            if (activity == null) return;
            // The limit counts the activity's whole selection; deselecting is always allowed.
            if (selectedItems.contains(photo)) {
                instagramCallBackListener.onInstagramItemClicked(photo);
                selectedItems.remove(photo);
            } else if (activity.selection.getSelection().size() < activity.maxSelection) {
                instagramCallBackListener.onInstagramItemClicked(photo);
                selectedItems.add(photo);
            } else {
                instagramCallBackListener.onMaximumReached();
            }
            adapter.notifyItemChanged(galleryItems.indexOf(photo.getGroupTitle()));
            adapter.notifyItemChanged(position);
        }

        @Override
        public void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                rvInstagramPhotos.suppressLayout(true);
                activity.showPhotoPreview((GalleryPhoto) galleryItem, view);
            }
        }

        @Override
        public void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                activity.hidePhotoPreview((GalleryPhoto) galleryItem, view);
                rvInstagramPhotos.suppressLayout(false);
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
        if (rvInstagramFolders.getVisibility() == View.VISIBLE) {
            return true;
        }
        rvInstagramFolders.setVisibility(View.VISIBLE);
        rvInstagramPhotos.setVisibility(View.GONE);
        category = MediaPicker.Category.ALL;
        galleryItems.clear();
        galleryGroupAdapter.notifyDataSetChanged();
        return false;
    }

    @Override
    void addSelectedPhoto(GalleryPhoto galleryPhoto) {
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
        if (requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            galleryGroupAdapter.setCoverSelectionMode(true);
        }
    }

    private interface JsonCallback {
        void onJson(JSONObject json) throws Exception;
    }

    /**
     * Runs the request off the main thread and hands the JSON reply to the callback on it. A
     * failed call or reply is logged, and a refused token sends the user back to sign-in.
     */
    private void request(Request request, final JsonCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "request: error = " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        try {
                            if (code == 400 || code == 401) {
                                sharedPreferences.edit().remove(ACCESS_TOKEN_INSTAGRAM).apply();
                                frameLogin.setVisibility(View.VISIBLE);
                                return;
                            }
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
