package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.facebook.FBAlbum;
import ai.ixritra.aibooks.photopicker.facebook.FBFoldersAdapter;
import ai.ixritra.aibooks.photopicker.google.Album;
import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Photo picker source for Google Photos. The user picks a Google account on the phone, whose
 * token reads the albums of the Photos library; an album's photos show grouped by day. The host
 * is read from the system property google.photos.url, so runs can point it at this machine.
 */
public class GooglePhotosFragment extends PhotoPickerSourceFragment {
    public static final String GOOGLE_ACCOUNT = "google_photos_account";
    private static final String TAG = "GooglePhotosFragment";
    private final String photosUrl = System.getProperty("google.photos.url", "https://photoslibrary.googleapis.com");
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly";
    private static final int REQUEST_CHOOSE_ACCOUNT = 6001;

    public interface GooglePhotosCallBackListener {
        void onGoogleFolderClicked(int position, Album album);
        void onGoogleItemClicked(GalleryPhoto galleryPhoto);
        void onMaximumReached();
    }

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GooglePhotosCallBackListener googlePhotosCallBackListener;
    private SharedPreferences sharedPreferences;
    private String token;
    private LinearLayout frameLogin;
    private TextView txtNoPhotos;
    private RecyclerView rvGoogleFolders;
    private RecyclerView rvGooglePhotos;
    private FBFoldersAdapter foldersAdapter;
    private GalleryGroupAdapter galleryGroupAdapter;
    private List<Album> albums = new ArrayList<>();
    private List<FBAlbum> folders = new ArrayList<>();
    private List<GalleryPhoto> photos = new ArrayList<>();
    private List<GalleryItem> galleryItems = new ArrayList<>();
    private List<GalleryItem> selectedItems = new ArrayList<>();
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            googlePhotosCallBackListener = (GooglePhotosCallBackListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement GooglePhotosCallBackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        View root = inflater.inflate(R.layout.fragment_google_photos, container, false);
        sharedPreferences = getActivity().getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
        // Creation times come in UTC, such as "2020-01-31T10:00:00Z"; the fraction and zone
        // letter are left unparsed.
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        frameLogin = root.findViewById(R.id.frmGoogleLogin);
        txtNoPhotos = root.findViewById(R.id.txt_no_photos);
        root.findViewById(R.id.btn_google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity hands the result on to the tab that is showing.
                Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                getActivity().startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
            }
        });

        foldersAdapter = new FBFoldersAdapter(getActivity());
        foldersAdapter.setFolderList(folders);
        foldersAdapter.setOnItemClickListener(new FBFoldersAdapter.OnItemClickListener() {
            @Override
            public void OnFolderItemClick(View view, int position, boolean isLongClick, String folderName) {
                rvGoogleFolders.setVisibility(View.GONE);
                rvGooglePhotos.setVisibility(View.VISIBLE);
                Album album = albums.get(position);
                googlePhotosCallBackListener.onGoogleFolderClicked(position, album);
                photos.clear();
                showPhotos();
                loadAlbumPage(album, null);
            }
        });
        rvGoogleFolders = root.findViewById(R.id.rvGoogleFolders);
        rvGoogleFolders.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvGoogleFolders.setAdapter(foldersAdapter);

        rvGooglePhotos = root.findViewById(R.id.rvGooglePhotos);
        galleryGroupAdapter = new GalleryGroupAdapter(getActivity(), 4);
        galleryGroupAdapter.setGalleryItems(galleryItems);
        galleryGroupAdapter.setSelectedGalleryItems(selectedItems);
        galleryGroupAdapter.setDisabledItems(disabledItems);
        galleryGroupAdapter.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapter.setOnItemClickListener(onItemClickListener);
        rvGooglePhotos.setLayoutManager(galleryGroupAdapter.createLayoutManager(getActivity()));
        rvGooglePhotos.setAdapter(galleryGroupAdapter);

        String accountName = sharedPreferences.getString(GOOGLE_ACCOUNT, null);
        if (accountName == null) {
            frameLogin.setVisibility(View.VISIBLE);
        } else {
            signIn(accountName);
        }
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHOOSE_ACCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            sharedPreferences.edit().putString(GOOGLE_ACCOUNT, accountName).apply();
            signIn(accountName);
        }
    }

    /**
     * Asks the phone's account manager for a Photos token of the account, then lists its albums.
     */
    private void signIn(String accountName) {
        Account account = new Account(accountName, "com.google");
        AccountManager.get(getActivity()).getAuthToken(account, SCOPE, null, getActivity(), future -> {
            try {
                token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                Log.i(TAG, "signIn: error = " + e.getMessage());
            }
            if (TextUtils.isEmpty(token)) {
                frameLogin.setVisibility(View.VISIBLE);
            } else {
                UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_LOGIN_PHOTOS_GOOGLE);
                frameLogin.setVisibility(View.GONE);
                albums.clear();
                folders.clear();
                loadAlbums(null);
            }
        }, mainHandler);
    }

    private void loadAlbums(String pageToken) {
        String url = photosUrl + "/v1/albums?pageSize=50" + (pageToken != null ? "&pageToken=" + pageToken : "");
        request(new Request.Builder().url(url), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) throws Exception {
                JSONArray list = json.optJSONArray("albums");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Album album = new Album();
                    album.setId(item.getString("id"));
                    album.setTitle(item.optString("title"));
                    album.setMediaItemsCount(item.optInt("mediaItemsCount"));
                    album.setCoverPhotoBaseUrl(item.optString("coverPhotoBaseUrl"));
                    albums.add(album);
                    FBAlbum folder = new FBAlbum();
                    folder.setId(album.getId());
                    folder.setName(album.getTitle());
                    folder.setCount(album.getMediaItemsCount());
                    folder.setCoverURL(album.getCoverPhotoBaseUrl() + "=w256-h256-c");
                    folders.add(folder);
                }
                foldersAdapter.notifyDataSetChanged();
                String next = json.optString("nextPageToken", null);
                if (next != null) {
                    loadAlbums(next);
                } else {
                    txtNoPhotos.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void loadAlbumPage(final Album album, String pageToken) {
        try {
            JSONObject search = new JSONObject().put("albumId", album.getId()).put("pageSize", 100);
            if (pageToken != null) search.put("pageToken", pageToken);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), search.toString());
            request(new Request.Builder().url(photosUrl + "/v1/mediaItems:search").post(body), new JsonCallback() {
                @Override
                public void onJson(JSONObject json) throws Exception {
                    // The user may have gone back or opened another album meanwhile.
                    if (rvGooglePhotos.getVisibility() != View.VISIBLE) return;
                    JSONArray items = json.optJSONArray("mediaItems");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject metadata = item.getJSONObject("mediaMetadata");
                        if (!metadata.has("photo")) continue;
                        String id = item.getString("id");
                        String baseUrl = item.getString("baseUrl");
                        int width = metadata.optInt("width");
                        int height = metadata.optInt("height");
                        GalleryPhoto photo = new GalleryPhoto();
                        photo.setMediaPath(new File(getActivity().getFilesDir(), "google_photo_" + id + ".jpg").getAbsolutePath());
                        photo.setThumbPath(new File(getActivity().getFilesDir(), "google_thumb_" + id + ".jpg").getAbsolutePath());
                        photo.setMediaUrl(baseUrl + "=w" + width + "-h" + height);
                        photo.setThumbUrl(baseUrl + "=w256-h256");
                        photo.setWidth(width);
                        photo.setHeight(height);
                        if (width == height) {
                            photo.setCategory(MediaPicker.Category.SQUARE);
                        } else if (width >= height * 2) {
                            photo.setCategory(MediaPicker.Category.PANORAMA);
                        } else if (width > height) {
                            photo.setCategory(MediaPicker.Category.WIDE);
                        } else {
                            photo.setCategory(MediaPicker.Category.TALL);
                        }
                        Date date = timestampFormat.parse(metadata.getString("creationTime"));
                        photo.setTimestamp(date.getTime());
                        photo.setFullTimestamp(date.getTime());
                        photos.add(photo);
                    }
                    showPhotos();
                    String next = json.optString("nextPageToken", null);
                    if (next != null) loadAlbumPage(album, next);
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "loadAlbumPage: error = " + e.getMessage());
        }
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
                googlePhotosCallBackListener.onGoogleItemClicked(photo);
                selectedItems.remove(photo);
            } else if (activity.selection.getSelection().size() < activity.maxSelection) {
                googlePhotosCallBackListener.onGoogleItemClicked(photo);
                selectedItems.add(photo);
            } else {
                googlePhotosCallBackListener.onMaximumReached();
            }
            adapter.notifyItemChanged(galleryItems.indexOf(photo.getGroupTitle()));
            adapter.notifyItemChanged(position);
        }

        @Override
        public void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                rvGooglePhotos.suppressLayout(true);
                activity.showPhotoPreview((GalleryPhoto) galleryItem, view);
            }
        }

        @Override
        public void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                activity.hidePhotoPreview((GalleryPhoto) galleryItem, view);
                rvGooglePhotos.suppressLayout(false);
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
        if (rvGoogleFolders.getVisibility() == View.VISIBLE) {
            return true;
        }
        rvGoogleFolders.setVisibility(View.VISIBLE);
        rvGooglePhotos.setVisibility(View.GONE);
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
     * Runs the request with the account's token off the main thread and hands the JSON reply to
     * the callback on it. A failed call or reply is logged; a refused token is dropped, and the
     * user signs in again.
     */
    private void request(Request.Builder request, final JsonCallback callback) {
        client.newCall(request.header("Authorization", "Bearer " + token).build()).enqueue(new Callback() {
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
                            if (code == 401) {
                                AccountManager.get(getActivity()).invalidateAuthToken("com.google", token);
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
