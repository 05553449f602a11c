/*
 * Lists the signed-in user's Instagram images as one folder in the cloud picker. The sign-in
 * button saves a random state and opens the browser at the authorize URL. getInstagramAccessToken
 * runs only when that same state returns, then trades the code for a token, which is saved so
 * later opens go straight to loadMedia. loadMedia walks the media pages through the paging "next"
 * links. For each page it waits for DownloadThumbTask before adding that page to photos. After the
 * last page, onMediaLoaded builds the single folder row. photos, albums and the saved preferences
 * are shared between these steps.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.facebook.FBAlbum;
import ai.ixritra.aibooks.photopicker.facebook.FBFoldersAdapter;
import ai.ixritra.aibooks.photopicker.gallery.DownloadThumbTask;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.puppibook.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Photo picker source for Instagram. The sign-in runs in the browser and comes back to
 * PhotoPickerActivity.onNewIntent with a code and the state sent with the sign-in; the code is
 * traded here for an access token only when that state is the one this tab sent. The
 * user's images then show as one folder, grouped by day. The hosts are read from the system
 * properties instagram.auth.url and instagram.graph.url, so runs can point them at this machine.
 */
public class InstagramFragment extends CloudPhotosFragment {
    /**
     * Preference key for the saved access token; if it is present, onCreateView loads media
     * without showing the login frame.
     */
    public static final String ACCESS_TOKEN_INSTAGRAM = "access_token_instagram";
    /**
     * Preference key for the state of the latest sign-in; it lives only from the button press
     * until a matching redirect is handled.
     */
    private static final String STATE_INSTAGRAM = "state_instagram";
    private static final String TAG = "InstagramFragment";
    private final String authUrl = System.getProperty("instagram.auth.url", "https://api.instagram.com");
    private final String graphUrl = System.getProperty("instagram.graph.url", "https://graph.instagram.com");

    public interface InstagramCallBackListener {
        void onInstagramFolderClicked(int position, String albumName);
        void onInstagramItemClicked(GalleryPhoto galleryPhoto);
        void onMaximumReached();
    }

    private InstagramCallBackListener instagramCallBackListener;
    /**
     * Holds at most one row, the single Instagram folder built in onMediaLoaded.
     */
    private List<FBAlbum> albums = new ArrayList<>();
    /**
     * The trailing Z parses numeric offsets such as "2021-05-04T10:20:30+0000".
     */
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
                // The browser comes back to PhotoPickerActivity with ?code= and this state, see
                // onNewIntent.
                String state = UUID.randomUUID().toString();
                // The state is stored before the browser opens, so it is there when the redirect
                // comes back.
                sharedPreferences.edit().putString(STATE_INSTAGRAM, state).apply();
                // For example, this builds authUrl +
                // "/oauth/authorize?client_id=…&redirect_uri=…&scope=user_profile%2Cuser_media&response_type=code&state=…".
                Uri uri = Uri.parse(authUrl + "/oauth/authorize").buildUpon()
                        .appendQueryParameter("client_id", getString(R.string.instagram_app_id))
                        .appendQueryParameter("redirect_uri", getString(R.string.instagram_redirect_uri))
                        .appendQueryParameter("scope", "user_profile,user_media")
                        .appendQueryParameter("response_type", "code")
                        .appendQueryParameter("state", state)
                        .build();
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        setUpLists(root, R.id.rvInstagramFolders, R.id.rvInstagramPhotos, albums, new FBFoldersAdapter.OnItemClickListener() {
            @Override
            public void OnFolderItemClick(View view, int position, boolean isLongClick, String folderName) {
                rvFolders.setVisibility(View.GONE);
                rvPhotos.setVisibility(View.VISIBLE);
                // No album is loaded on click: all photos are already in photos, so the grid only
                // needs showing.
                instagramCallBackListener.onInstagramFolderClicked(position, folderName);
                showPhotos();
            }
        });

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
     * user's media. A redirect whose state is not the one the last sign-in sent is dropped.
     */
    void getInstagramAccessToken(String code, String state) {
        Log.i(TAG, "getInstagramAccessToken: ");
        // A redirect arriving with no stored state fails too, since equals(null) is false.
        if (code == null || state == null || !state.equals(sharedPreferences.getString(STATE_INSTAGRAM, null))) return;
        // The state is removed once used, so the same redirect cannot be traded for a token a
        // second time.
        sharedPreferences.edit().remove(STATE_INSTAGRAM).apply();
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
                // The token is saved before loading, so the next onCreateView goes straight to
                // loadMedia.
                sharedPreferences.edit().putString(ACCESS_TOKEN_INSTAGRAM, token).apply();
                loadMedia(token);
            }
        });
    }

    private void loadMedia(String token) {
        frameLogin.setVisibility(View.GONE);
        // Emptied first, so loading again does not keep images from an earlier load.
        photos.clear();
        // Later pages use the full "next" URLs from the replies instead of building one here.
        loadMediaPage(graphUrl + "/me/media?fields=id,media_type,media_url,timestamp&access_token=" + token);
    }

    private void loadMediaPage(String url) {
        request(new Request.Builder().url(url).build(), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) throws Exception {
                // getJSONArray requires "data" on every page; a reply without it throws out of
                // onJson.
                JSONArray data = json.getJSONArray("data");
                // Images collect per page and join photos only after their thumbnails are done, so
                // the photos list only ever holds finished pages.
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
                    // Instagram gives one URL per image, so the full image and the thumbnail are
                    // fetched from the same address.
                    photo.setThumbUrl(media.getString("media_url"));
                    Date date = timestampFormat.parse(media.getString("timestamp"));
                    photo.setTimestamp(date.getTime());
                    photo.setFullTimestamp(date.getTime());
                    page.add(photo);
                }
                JSONObject paging = json.optJSONObject("paging");
                // next is null on the last page or when the reply has no paging object, and that
                // ends the chain.
                final String next = paging != null ? paging.optString("next", null) : null;
                // The sizes and shapes are read from the thumbnails, see DownloadThumbTask.
                new DownloadThumbTask(page, new DownloadThumbTask.OnProgressListener() {
                    // Ensures the page is added and the next step started only once, even if more
                    // progress counts arrive.
                    private boolean done;

                    @Override
                    public void onProgressUpdate(int progress) {
                        // Each count is of the thumbnails before the one just finished, so
                        // size - 1 arrives once the last thumbnail is done.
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
                // With nothing to wait for, the chain moves on at once to the next page or to the
                // finish.
                if (page.isEmpty()) {
                    if (next != null) loadMediaPage(next); else onMediaLoaded();
                }
            }
        });
    }

    private void onMediaLoaded() {
        Log.i(TAG, "onMediaLoaded: photos = " + photos.size());
        // Cleared first, so loading again leaves a single folder row instead of adding another.
        albums.clear();
        if (photos.isEmpty()) {
            txtNoPhotos.setVisibility(View.VISIBLE);
        } else {
            txtNoPhotos.setVisibility(View.GONE);
            FBAlbum album = new FBAlbum();
            album.setId("instagram");
            album.setName(getString(R.string.txt_instagram));
            album.setCount(photos.size());
            // The first photo's thumbnail, by URL and by local file, is the folder cover.
            album.setCoverURL(photos.get(0).getThumbUrl());
            album.setCoverFilePath(photos.get(0).getThumbPath());
            albums.add(album);
        }
        foldersAdapter.notifyDataSetChanged();
        // If the grid is already open, it is refreshed with the finished list.
        if (rvPhotos.getVisibility() == View.VISIBLE) showPhotos();
    }

    @Override
    void onPhotoClicked(GalleryPhoto photo) {
        instagramCallBackListener.onInstagramItemClicked(photo);
    }

    @Override
    void onMaximumReached() {
        instagramCallBackListener.onMaximumReached();
    }

    @Override
    boolean signInRefused(int code) {
        // Both 400 and 401 count as refused; the saved token is removed so the next onCreateView
        // shows the login frame.
        if (code != 400 && code != 401) return false;
        sharedPreferences.edit().remove(ACCESS_TOKEN_INSTAGRAM).apply();
        return true;
    }
}
