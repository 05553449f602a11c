/*
 * Lists the albums of a Google Photos library and, once one is opened, its photos, on top of the
 * shared cloud picker base class. Sign-in goes through the Android account chooser, and the chosen
 * account name is saved so that later opens sign in with it directly. signIn gets an OAuth token,
 * then loadAlbums pages through the albums and fills two parallel lists: the Album objects and the
 * FBAlbum rows that the folder adapter shows. Opening a row starts loadAlbumPage, which pages
 * through mediaItems:search and turns each photo item into a GalleryPhoto. Every request shares
 * the token field, and albumLoad marks which album's pages are still wanted.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.facebook.FBAlbum;
import ai.ixritra.aibooks.photopicker.facebook.FBFoldersAdapter;
import ai.ixritra.aibooks.photopicker.google.Album;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Photo picker source for Google Photos. The user picks a Google account on the phone, whose
 * token reads the albums of the Photos library; an album's photos show grouped by day. The host
 * is read from the system property google.photos.url, so runs can point it at this machine.
 */
public class GooglePhotosFragment extends CloudPhotosFragment {
    /**
     * Preference key under which the chosen account name is kept between runs; onCreateView reads
     * it to skip the chooser.
     */
    public static final String GOOGLE_ACCOUNT = "google_photos_account";
    private static final String TAG = "GooglePhotosFragment";
    private final String photosUrl = System.getProperty("google.photos.url", "https://photoslibrary.googleapis.com");
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly";
    /**
     * Matched in onActivityResult to pick out the account chooser's result from other activity
     * results.
     */
    private static final int REQUEST_CHOOSE_ACCOUNT = 6001;

    public interface GooglePhotosCallBackListener {
        void onGoogleFolderClicked(int position, Album album);
        void onGoogleItemClicked(GalleryPhoto galleryPhoto);
        void onMaximumReached();
    }

    private GooglePhotosCallBackListener googlePhotosCallBackListener;
    private String token;
    /**
     * Filled in step with folders, one entry each, so a position in the folder list also indexes
     * this list.
     */
    private List<Album> albums = new ArrayList<>();
    private List<FBAlbum> folders = new ArrayList<>();
    /**
     * Token of the album load in progress; it is replaced by a new Object on each album open and
     * compared by identity in loadAlbumPage.
     */
    private Object albumLoad;
    /**
     * The pattern has no zone field; the zone is set to UTC in onCreateView before any parse.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; otherwise attaching fails at once
            // with a clearer message.
            googlePhotosCallBackListener = (GooglePhotosCallBackListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement GooglePhotosCallBackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        View root = inflater.inflate(R.layout.fragment_google_photos, container, false);
        // The same preference file holds the saved account name read further down.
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

        // The folder click handler swaps the folder list for the photo grid and starts loading the
        // picked album.
        setUpLists(root, R.id.rvGoogleFolders, R.id.rvGooglePhotos, folders, new FBFoldersAdapter.OnItemClickListener() {
            @Override
            public void OnFolderItemClick(View view, int position, boolean isLongClick, String folderName) {
                rvFolders.setVisibility(View.GONE);
                rvPhotos.setVisibility(View.VISIBLE);
                // Because albums and folders are appended together in loadAlbums, the clicked
                // row's position selects the matching Album.
                Album album = albums.get(position);
                googlePhotosCallBackListener.onGoogleFolderClicked(position, album);
                // Clears photos from a previously opened album before the first page of the new
                // one arrives.
                photos.clear();
                showPhotos();
                // A fresh marker makes any responses still in flight for an earlier album fail the
                // identity check in loadAlbumPage.
                albumLoad = new Object();
                loadAlbumPage(album, null);
            }
        });

        // A saved account signs in at once; with none, the login frame waits for the button.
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
        // A cancelled chooser returns a result other than RESULT_OK and is ignored, leaving the
        // login frame as it was.
        if (requestCode == REQUEST_CHOOSE_ACCOUNT && resultCode == Activity.RESULT_OK && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            // Saved before signing in, so the next onCreateView uses this account even if the
            // token request below fails.
            sharedPreferences.edit().putString(GOOGLE_ACCOUNT, accountName).apply();
            signIn(accountName);
        }
    }

    /**
     * Asks the phone's account manager for a Photos token of the account, then lists its albums.
     */
    private void signIn(String accountName) {
        Account account = new Account(accountName, "com.google");
        // Passing the activity lets the account manager show its own consent screen if needed, and
        // the callback runs on mainHandler so it can touch views.
        AccountManager.get(getActivity()).getAuthToken(account, SCOPE, null, getActivity(), future -> {
            try {
                // A failure or cancellation here is only logged; the check below then goes by
                // whatever token holds.
                token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                Log.i(TAG, "signIn: error = " + e.getMessage());
            }
            if (TextUtils.isEmpty(token)) {
                frameLogin.setVisibility(View.VISIBLE);
            } else {
                UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_LOGIN_PHOTOS_GOOGLE);
                frameLogin.setVisibility(View.GONE);
                // Both lists are emptied together so a second sign-in does not append duplicate
                // albums.
                albums.clear();
                folders.clear();
                loadAlbums(null);
            }
        }, mainHandler);
    }

    private void loadAlbums(String pageToken) {
        // For example, the first call asks for ".../v1/albums?pageSize=50", and a later one adds
        // "&pageToken=" with the token from the previous reply.
        String url = photosUrl + "/v1/albums?pageSize=50" + (pageToken != null ? "&pageToken=" + pageToken : "");
        request(new Request.Builder().url(url), new JsonCallback() {
            @Override
            public void onJson(JSONObject json) throws Exception {
                // optJSONArray gives null when a page has no "albums" key, and the loop condition
                // then skips the page.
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
                    // The Photos base URL suffix "=w256-h256-c" asks for a 256 by 256 cropped
                    // thumbnail for the folder cover.
                    folder.setCoverURL(album.getCoverPhotoBaseUrl() + "=w256-h256-c");
                    folders.add(folder);
                }
                foldersAdapter.notifyDataSetChanged();
                // The two-argument optString returns null when the key is absent, which marks the
                // last page.
                String next = json.optString("nextPageToken", null);
                if (next != null) {
                    loadAlbums(next);
                } else {
                    // The empty-library message is only decided after the last page, so an empty
                    // first page with more to follow does not show it.
                    txtNoPhotos.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void loadAlbumPage(final Album album, String pageToken) {
        try {
            // For example, the body is {"albumId":"…","pageSize":100}, plus "pageToken" after the
            // first page.
            JSONObject search = new JSONObject().put("albumId", album.getId()).put("pageSize", 100);
            if (pageToken != null) search.put("pageToken", pageToken);
            // The marker current when the request is sent is captured, so the reply can tell
            // whether its album is still the one open.
            final Object load = albumLoad;
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), search.toString());
            request(new Request.Builder().url(photosUrl + "/v1/mediaItems:search").post(body), new JsonCallback() {
                @Override
                public void onJson(JSONObject json) throws Exception {
                    // The user may have gone back or opened another album meanwhile.
                    if (rvPhotos.getVisibility() != View.VISIBLE || load != albumLoad) return;
                    JSONArray items = json.optJSONArray("mediaItems");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        JSONObject metadata = item.getJSONObject("mediaMetadata");
                        // Items whose metadata has no "photo" key, such as videos, are skipped.
                        if (!metadata.has("photo")) continue;
                        String id = item.getString("id");
                        String baseUrl = item.getString("baseUrl");
                        int width = metadata.optInt("width");
                        int height = metadata.optInt("height");
                        GalleryPhoto photo = new GalleryPhoto();
                        // The local paths are derived from the item id, so the same photo always
                        // maps to the same file in the app's files directory.
                        photo.setMediaPath(new File(getActivity().getFilesDir(), "google_photo_" + id + ".jpg").getAbsolutePath());
                        photo.setThumbPath(new File(getActivity().getFilesDir(), "google_thumb_" + id + ".jpg").getAbsolutePath());
                        // Requests the image at its own size; for example, 4032 by 3024 gives
                        // baseUrl + "=w4032-h3024".
                        photo.setMediaUrl(baseUrl + "=w" + width + "-h" + height);
                        photo.setThumbUrl(baseUrl + "=w256-h256");
                        photo.setWidth(width);
                        photo.setHeight(height);
                        // For example, 2000x2000 is SQUARE, 4000x2000 is PANORAMA (4000 >= 2 *
                        // 2000), 3000x2000 is WIDE and 2000x3000 is TALL; missing sizes read as
                        // 0x0 and count as SQUARE.
                        if (width == height) {
                            photo.setCategory(MediaPicker.Category.SQUARE);
                        } else if (width >= height * 2) {
                            photo.setCategory(MediaPicker.Category.PANORAMA);
                        } else if (width > height) {
                            photo.setCategory(MediaPicker.Category.WIDE);
                        } else {
                            photo.setCategory(MediaPicker.Category.TALL);
                        }
                        // parse reads the leading date and time and ignores the trailing fraction
                        // and "Z", which is why the zone is fixed to UTC.
                        Date date = timestampFormat.parse(metadata.getString("creationTime"));
                        photo.setTimestamp(date.getTime());
                        photo.setFullTimestamp(date.getTime());
                        photos.add(photo);
                    }
                    // The grid is refreshed after every page, so photos appear while later pages
                    // still load.
                    showPhotos();
                    String next = json.optString("nextPageToken", null);
                    if (next != null) loadAlbumPage(album, next);
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "loadAlbumPage: error = " + e.getMessage());
        }
    }

    /** Sends the request with the account's token. */
    private void request(Request.Builder request, JsonCallback callback) {
        // Every call made through this overload carries the token that signIn obtained.
        request(request.header("Authorization", "Bearer " + token).build(), callback);
    }

    @Override
    void onPhotoClicked(GalleryPhoto photo) {
        googlePhotosCallBackListener.onGoogleItemClicked(photo);
    }

    @Override
    void onMaximumReached() {
        googlePhotosCallBackListener.onMaximumReached();
    }

    /** A refused token is dropped, and the user signs in again. */
    @Override
    boolean signInRefused(int code) {
        // Only 401 counts as a refused sign-in here; any other code returns false.
        if (code != 401) return false;
        // The token is invalidated so that the account manager's next getAuthToken call fetches a
        // new one instead of returning the cached one.
        AccountManager.get(getActivity()).invalidateAuthToken("com.google", token);
        return true;
    }
}
