/*
 * Shows the signed-in user's Facebook albums and lets them pick photos from one album at a time.
 * onCreateView checks the stored access token and, once the user_photos permission is present,
 * loadFacebookAlbums fills the folder list from paged Graph API requests; tapping a folder makes
 * loadPhotosForAlbum fetch that album's photos page by page and cache them by album id. Each page
 * is bucketed by calendar day into five map and list pairs (all, wide, tall, square, panorama),
 * each shown by its own GalleryGroupAdapter, and applyFilter picks which one the photo grid shows.
 * All five adapters share one selection list, and every select or deselect is reported to the host
 * through FacebookCallBackListener, with the limit read from PhotoPickerActivity. onBackPressed
 * empties the day groups and returns to the folder list, while the per-album photo cache is kept.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.facebook.FBAlbum;
import ai.ixritra.aibooks.photopicker.facebook.FBFoldersAdapter;
import ai.ixritra.aibooks.photopicker.facebook.FBPhoto;
import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.puppibook.app.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host context must implement FacebookCallBackListener, as onAttach enforces, and the click
 * handlers and createPhotoAdapters also cast getActivity() to PhotoPickerActivity for the
 * selection limit, the cover photo and the preview.
 */
public class FacebookFragment extends PhotoPickerSourceFragment {
    private final static String TAG = "FacebookFragment";
    /**
     * onFacebookFolderClicked fires when an album is opened; onFacebookItemClicked fires both when
     * a photo is selected and when it is deselected, so it acts as a toggle; onMaximumReached
     * fires instead of a selection when the activity's selection already holds maxSelection items.
     */
    public interface FacebookCallBackListener {
        void onFacebookFolderClicked(int pos, String folderName);
        void onFacebookItemClicked(GalleryPhoto galleryPhoto);
        void onMaximumReached();
    }
    private LinearLayout frameLogin;
    private LinearLayout framePermissions;
    private RecyclerView rvFacebookFolders;
    private RecyclerView rvFacebookPhotos;
    private TextView txtNoPhotos;
    private CallbackManager fbCallbackManager;
    private AccessToken fbAccessToken;
    /**
     * Shared by reference with fbFolderAdapter through setFolderList, so adding to this list and
     * calling the notify methods is what updates the folder list; folder click positions index
     * into it.
     */
    private List<FBAlbum> fbAlbumList = new ArrayList<>();
    private FBFoldersAdapter fbFolderAdapter;
    /**
     * Album id mapped to every photo fetched so far for that album, pages appended in arrival
     * order; it is read back instead of making a request once the album's loadingComplete flag is
     * set.
     */
    private Map<String, List<FBPhoto>> fbAlbumPhotoMap = new HashMap<>();
    /**
     * The single selection list handed to all five adapters, so a photo picked under one filter
     * also shows as picked under the others; lookups and removals go through GalleryItem equals.
     */
    private List<GalleryItem> fbGalleryItemsSelected = new ArrayList<>();
    private FacebookCallBackListener facebookCallBackListener;
    private GalleryGroupAdapter galleryGroupAdapter;
    private FlexboxLayoutManager layoutManager;
    /**
     * Flat adapter contents for each filter: a GalleryGroupTitle followed by that day's photos,
     * built by insertItemsIntoGallery and only appended to until onBackPressed clears them.
     */
    private List<GalleryItem> galleryItems = new ArrayList<>();
    private List<GalleryItem> galleryItemsWide = new ArrayList<>();
    private List<GalleryItem> galleryItemsTall = new ArrayList<>();
    private List<GalleryItem> galleryItemsSquare = new ArrayList<>();
    private List<GalleryItem> galleryItemsPano = new ArrayList<>();
    /**
     * Day buckets that feed the lists above, keyed by local midnight of the photo's creation day
     * in milliseconds. The ALL map gets each GalleryPhoto object itself and the category map gets
     * its makeCopy() result; insertItemsIntoGallery then sets each map's entries to point at that
     * list's own group title.
     */
    private Map<Long, List<GalleryPhoto>> galleryItemsMap = new HashMap<>();
    private Map<Long, List<GalleryPhoto>> galleryItemsMapWide = new HashMap<>();
    private Map<Long, List<GalleryPhoto>> galleryItemsMapTall = new HashMap<>();
    private Map<Long, List<GalleryPhoto>> galleryItemsMapSquare = new HashMap<>();
    private Map<Long, List<GalleryPhoto>> galleryItemsMapPano = new HashMap<>();
    /**
     * The trailing offset is matched as literal text, not read as a zone, so parsed times are
     * right only because onCreateView sets this format's zone to UTC before any Graph request is
     * sent.
     */
    private SimpleDateFormat fbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000");
    private TimeZone timezoneUTC = TimeZone.getTimeZone("UTC");
    /**
     * Position in fbAlbumList of the album whose photos are on screen, or -1 while the folder list
     * shows; photo page callbacks compare it with their album's position to decide whether to draw
     * the page and fetch the next one.
     */
    private int FACEBOOK_FOLDER_INDEX = -1;
    private GalleryGroupAdapter galleryGroupAdapterWide;
    private GalleryGroupAdapter galleryGroupAdapterTall;
    private GalleryGroupAdapter galleryGroupAdapterSquare;
    private GalleryGroupAdapter galleryGroupAdapterPano;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Kept for the fragment's whole life; the folder and photo click handlers call it
            // without a null check.
            facebookCallBackListener = (FacebookCallBackListener) context;
        } catch (ClassCastException castException) {
            // The hosting activity does not implement the listener interface
            throw new ClassCastException(context.toString() + " must implement FacebookCallBackListener");
        }
    }


    /**
     * Builds the layout and wires the folder list before anything can load: fbFolderAdapter must
     * exist before loadFacebookAlbums runs because that method notifies it, and rvFacebookPhotos
     * must be looked up before createPhotoAdapters attaches adapters to it. The current token then
     * picks one of three states: login frame, permission frame, or albums loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView: ");
        View fragView = inflater.inflate(R.layout.fragment_facebook, container, false);
        fbDateFormat.setTimeZone(timezoneUTC);
        LoginButton loginButton = (LoginButton) fragView.findViewById(R.id.login_button);
        frameLogin = fragView.findViewById(R.id.frmFacebookLogin);
        framePermissions = fragView.findViewById(R.id.frmFacebookPermissions);
        txtNoPhotos = fragView.findViewById(R.id.txt_no_photos);
        rvFacebookPhotos = (RecyclerView) fragView.findViewById(R.id.rvFacebookPhotos);
        rvFacebookFolders = (RecyclerView) fragView.findViewById(R.id.rvFacebookFolders);
        fbFolderAdapter = new FBFoldersAdapter(getActivity());
        fbFolderAdapter.setFolderList(fbAlbumList);
        // Opening a folder hides the folder list, shows the photo grid and records the position,
        // so that page callbacks for this album recognise it as the one on screen.
        fbFolderAdapter.setOnItemClickListener(new FBFoldersAdapter.OnItemClickListener() {
            @Override
            public void OnFolderItemClick(View view, int position, boolean isLongClick, String folderName) {
                Log.i(TAG, "initFacebook:OnFolderItemClick: position = " + position + " name = " + folderName);
                rvFacebookFolders.setVisibility(View.GONE);
                rvFacebookPhotos.setVisibility(View.VISIBLE);
                facebookCallBackListener.onFacebookFolderClicked(position, folderName);
                FACEBOOK_FOLDER_INDEX = position;
                FBAlbum album = fbAlbumList.get(position);
                loadPhotosForAlbum(album);
            }
        });
        rvFacebookFolders.setHasFixedSize(true);
        rvFacebookFolders.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvFacebookFolders.setAdapter(fbFolderAdapter);
        createPhotoAdapters();
        // A token counts as logged in only when present and not expired, so an expired token shows
        // the login frame even if it once carried user_photos.
        fbAccessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = fbAccessToken != null && !fbAccessToken.isExpired();
        Log.i(TAG, "initFacebook: isLoggedIn = " + isLoggedIn);
        if (isLoggedIn) {
            frameLogin.setVisibility(View.GONE);
            Log.i(TAG, "initFacebook: permissions = " + fbAccessToken.getPermissions());
            // Albums are requested only when the token lists user_photos; otherwise the permission
            // frame with its Allow button is shown and nothing loads.
            if (fbAccessToken.getPermissions().contains("user_photos")) {
                framePermissions.setVisibility(View.GONE);
                loadFacebookAlbums();
            } else {
                framePermissions.setVisibility(View.VISIBLE);
            }
        } else {
            frameLogin.setVisibility(View.VISIBLE);
        }
        // Login results come back through onActivityResult, which forwards them to this manager,
        // so it has to exist before the login button or the Allow button is used.
        fbCallbackManager = CallbackManager.Factory.create();
        // Both the login button and the Allow button ask for user_photos alone, the one permission
        // this fragment checks before loading.
        loginButton.setPermissions(Collections.singletonList("user_photos"));
        // On success the login frame is hidden whatever was granted; if user_photos was declined
        // the permission frame takes over, and the analytics event is logged only when the
        // permission is present.
        loginButton.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                frameLogin.setVisibility(View.GONE);
                fbAccessToken = loginResult.getAccessToken();
                Log.i(TAG, "onSuccess: getAccessToken = " + fbAccessToken);
                Log.i(TAG, "onSuccess: permissions = " + fbAccessToken.getPermissions());
                if (fbAccessToken.getPermissions().contains("user_photos")) {
                    UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_LOGIN_PHOTOS_FACEBOOK);
                    framePermissions.setVisibility(View.GONE);
                    loadFacebookAlbums();
                } else {
                    framePermissions.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancel() {
                // Handle login cancel event here
                Log.i(TAG, "onCancel: ");
            }

            @Override
            public void onError(FacebookException error) {
                // Handle login error here
                Log.i(TAG, "onError: " + error.getMessage());
            }
        });
        TextView btnAllow = fragView.findViewById(R.id.btnAllow);
        // The outcome of this request also returns through onActivityResult and fbCallbackManager.
        btnAllow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                            Collections.singletonList("user_photos"));
                }
            }
        });
        return fragView;
    }

    /**
     * Passes every activity result to fbCallbackManager after the base handling; the manager is
     * created in onCreateView, so results are expected only once the view exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: ");
        super.onActivityResult(requestCode, resultCode, data);
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the album list from scratch: the list is emptied and the folder adapter told at
     * once, then /me/albums is requested. The callback appends each album and notifies its
     * insertion, then passes itself (this) to the next-page request, so albums accumulate across
     * pages. The no-photos text appears only if the list is still empty after the last page or
     * after a failure.
     */
    private void loadFacebookAlbums() {
        Log.i(TAG, "loadFacebookAlbums+");
        fbAlbumList.clear();
        fbFolderAdapter.notifyDataSetChanged();
        GraphRequest request = GraphRequest.newGraphPathRequest(
                fbAccessToken,
                "/me/albums",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            JSONArray jsArr = response.getJSONObject().getJSONArray("data");
                            Log.i(TAG, "loadFacebookAlbums:onCompleted: album count = " + jsArr.length());
                            for (int i=0;i<jsArr.length();i++) {
                                JSONObject en = jsArr.getJSONObject(i);
                                String id = en.getString("id");
                                String name = en.getString("name");
                                int count = en.getInt("count");
                                Log.i(TAG, "loadFacebookAlbums:onCompleted: id = " + id
                                        + " count = " + count
                                        + " name = " + name);
                                String coverURL = en.getJSONObject("picture").getJSONObject("data").getString("url");
                                // Only a path under the app's files directory is stored, named by
                                // album id; nothing is written to it here.
                                final File coverFile = new File(getActivity().getFilesDir(), "fb_album_" + id + ".jpg");
                                FBAlbum album = new FBAlbum();
                                album.setId(id);
                                album.setCount(count);
                                album.setName(name);
                                album.setCoverURL(coverURL);
                                album.setCoverFilePath(coverFile.getAbsolutePath());
                                fbAlbumList.add(album);
                                int index = fbAlbumList.indexOf(album);
                                fbFolderAdapter.notifyItemInserted(index);
                            }
                            Log.i(TAG, "loadFacebookAlbums:onCompleted: fbAlbumList.size = " + fbAlbumList.size());
                            // A null next-page request means this page was the last one.
                            GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                            if (nextRequest != null) {
                                nextRequest.setCallback(this);
                                nextRequest.executeAsync(); //Execute next page
                            } else {
                                Log.i(TAG, "loadFacebookAlbums:onCompleted: album count = " + fbAlbumList.size());
                                if (fbAlbumList.isEmpty()) txtNoPhotos.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException | NullPointerException e) {
                            // A malformed response or a detached activity is logged
                            e.printStackTrace();
                            if (fbAlbumList.isEmpty()) txtNoPhotos.setVisibility(View.VISIBLE);
                        }
                    }
                });

        //Bundle type goes by GraphAPI KVP naming
        Bundle permParams = new Bundle();
        // Only these three fields are asked for; an album lacking picture.data.url throws
        // JSONException, which ends the loop and stops paging, keeping just the albums added
        // before it.
        String album_params = "name,count,picture";
        permParams.putString("fields", album_params );
        request.setParameters(permParams);
        request.executeAsync();
    }

    /**
     * Two paths. When the album's loadingComplete flag is set, its cached photos are regrouped and
     * inserted with no request. Otherwise any partial list left by an interrupted load is
     * discarded and paging restarts from the first page. Example: leaving an album while page 2 of
     * 5 is loading still caches page 2 but never requests page 3, so the flag stays false and
     * reopening the album drops both pages and fetches all five again.
     */
    private void loadPhotosForAlbum(final FBAlbum fbAlbum) {
        Log.i(TAG, "loadPhotosForAlbum: albumId = " + fbAlbum.getId() + " loadingCompleted = " + fbAlbum.isLoadingComplete());
        if (fbAlbum.isLoadingComplete()) {
            //It is already loaded
            List<FBPhoto> photoList = fbAlbumPhotoMap.get(fbAlbum.getId());
            if (photoList != null) {
                Log.i(TAG, "loadPhotosForAlbum: photoList size = " + photoList.size());
                loadFacebookGalleryGroups(photoList);
                insertItemsIntoGallery();
            }
        } else {
            fbAlbumPhotoMap.remove(fbAlbum.getId());
            GraphRequest request = GraphRequest.newGraphPathRequest(
                    fbAccessToken,
                    "/" + fbAlbum.getId() + "/photos",
                    new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                // A JSONException anywhere in a page drops that whole page, since
                                // photos are merged into the cache only after the loop, and stops
                                // all later pages, leaving loadingComplete false.
                                JSONArray jsArr = response.getJSONObject().getJSONArray("data");
                                Log.i(TAG, "loadPhotosForAlbum:onCompleted: album photo count = " + jsArr.length());
                                // Holds this page only; just this page is grouped and inserted
                                // below, while the cache map gathers every page.
                                List<FBPhoto> photoList = new ArrayList<>();
                                for (int i=0;i<jsArr.length();i++) {
                                    FBPhoto.Type type;
                                    JSONObject en = jsArr.getJSONObject(i);
                                    String photoId = en.getString("id");
                                    en.getString("picture");
                                    String creationTime = en.getString("created_time");
                                    JSONArray images = en.getJSONArray("images");
                                    // Thumbnail and full image paths in the files directory, named
                                    // by photo id; only recorded here.
                                    final File photoFile = new File(getActivity().getFilesDir(), "fb_thumb_" + photoId + ".jpg");
                                    final File mediaFile = new File(getActivity().getFilesDir(), "fb_photo_" + photoId + ".jpg");
                                    FBPhoto fbPhoto = new FBPhoto();
                                    fbPhoto.setId(photoId);
                                    fbPhoto.setThumbFilePath(photoFile.getAbsolutePath());
                                    fbPhoto.setMediaPath(mediaFile.getAbsolutePath());
                                    // The first entry of images supplies the full-size URL and the
                                    // stored width and height, the last entry the thumbnail URL;
                                    // with one entry both come from the same image. A photo with
                                    // an empty images array gets no dimensions, URLs, type or
                                    // creation time set here.
                                    if (images.length() > 0) {
                                        JSONObject firstImage = images.getJSONObject(0);
                                        int width = firstImage.getInt("width");
                                        int height = firstImage.getInt("height");
                                        String mediaUrl = firstImage.getString("source");
                                        JSONObject thumbImage = images.getJSONObject(images.length()-1);
                                        String thumbUrl = thumbImage.getString("source");
                                        fbPhoto.setWidth(width);
                                        fbPhoto.setHeight(height);
                                        fbPhoto.setThumbURL(thumbUrl);
                                        fbPhoto.setMediaUrl(mediaUrl);
                                        try {
                                            // A parse failure only logs, leaving this photo's
                                            // creation time unset.
                                            fbPhoto.setCreationTime(fbDateFormat.parse(creationTime));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        // Equal sides give SQUARE, more than twice as wide gives
                                        // PANORAMA, otherwise wider gives WIDE, else TALL.
                                        // Example: 3000 x 1000 is PANORAMA since 3000 > 2000,
                                        // while 3000 x 2000 is WIDE.
                                        if (width == height) {
                                            type = FBPhoto.Type.SQUARE;
                                            fbPhoto.setType(type);
                                        } else if (width > height * 2) {
                                            type = FBPhoto.Type.PANORAMA;
                                            fbPhoto.setType(type);
                                        } else if (width > height) {
                                            type = FBPhoto.Type.WIDE;
                                            fbPhoto.setType(type);
                                        } else {
                                            type = FBPhoto.Type.TALL;
                                            fbPhoto.setType(type);
                                        }
                                        Log.d(TAG, "loadPhotosForAlbum:onCompleted: id = " + photoId
                                                + " image = " + width +  " x " + height
                                                + " type = " + type);
                                    }
                                    photoList.add(fbPhoto);
                                }
                                // The first page stores a new list copied from this page; later
                                // pages are appended to that same list.
                                List<FBPhoto> photoListInMap = fbAlbumPhotoMap.get(fbAlbum.getId());
                                if (photoListInMap == null) {
                                    photoListInMap = new ArrayList<>(photoList);
                                    fbAlbumPhotoMap.put(fbAlbum.getId(), photoListInMap);
                                } else {
                                    photoListInMap.addAll(photoList);
                                }
                                // The album's current position is compared with
                                // FACEBOOK_FOLDER_INDEX, so a page arriving after the user went
                                // back (index -1) or opened another album is cached but not drawn.
                                int albumIndex = fbAlbumList.indexOf(fbAlbum);
                                Log.i(TAG, "loadPhotosForAlbum:onCompleted: FACEBOOK_FOLDER_INDEX = " + FACEBOOK_FOLDER_INDEX + " albumIndex = " + albumIndex);
                                if (FACEBOOK_FOLDER_INDEX == albumIndex) {
                                    loadFacebookGalleryGroups(photoList);
                                    insertItemsIntoGallery();
                                    Log.i(TAG, "loadPhotosForAlbum:onCompleted: photoList.size = " + photoList.size());
                                }
                                // The next page is requested only while this album is still open;
                                // otherwise paging stops and loadingComplete stays false, so the
                                // next visit refetches from the start. The flag is set only after
                                // the final page, whether or not that page was drawn.
                                GraphRequest nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                                if (nextRequest != null) {
                                    if (FACEBOOK_FOLDER_INDEX == albumIndex) {
                                        nextRequest.setCallback(this);
                                        nextRequest.executeAsync(); //Execute next page
                                    }
                                } else {
                                    Log.i(TAG, "loadPhotosForAlbum:onCompleted: Completed!");
                                    fbAlbum.setLoadingComplete(true); //Loading is complete
                                }
                            } catch (JSONException | NullPointerException e) {
                                // A malformed response or a detached activity is only logged
                                e.printStackTrace();
                            }
                        }
                    });
            //Bundle type goes by GraphAPI KVP naming
            Bundle permParams = new Bundle();
            String album_params = "images,picture,created_time";
            permParams.putString("fields", album_params );
            request.setParameters(permParams);
            request.executeAsync();
        }
    }

    /**
     * Converts FBPhotos to GalleryPhotos and adds each to the ALL day map and to exactly one
     * category map. The maps are not cleared here, so entries from earlier calls stay until
     * onBackPressed empties them.
     */
    private void loadFacebookGalleryGroups(List<FBPhoto> photoList) {
        Log.i(TAG, "loadFacebookGalleryGroups: photoList.size = " + photoList.size());
        Date photoDate;
        long longDate;
        DateFormat dateLocal = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
        GalleryPhoto galleryPhoto;
        for (FBPhoto fbPhoto : photoList) {
            // A photo without a creation time is skipped. Only ParseException is caught here,
            // and it skips just that photo.
            try {
                photoDate = fbPhoto.getCreationTime();
                if (photoDate == null) continue;
                // Formatting to a medium date string and parsing it back drops the time of day in
                // the device's zone, giving local midnight as the group key. Example: photos at
                // 09:10 and 21:45 on one local day share a key, while for a user two hours east of
                // UTC a photo taken at 23:30 UTC falls under the next day.
                longDate = dateLocal.parse(dateLocal.format(photoDate)).getTime();
                galleryPhoto = new GalleryPhoto();
                galleryPhoto.setThumbPath(fbPhoto.getThumbFilePath());
                galleryPhoto.setThumbUrl(fbPhoto.getThumbURL());
                galleryPhoto.setMediaPath(fbPhoto.getMediaPath());
                galleryPhoto.setMediaUrl(fbPhoto.getMediaUrl());
                galleryPhoto.setWidth(fbPhoto.getWidth());
                galleryPhoto.setHeight(fbPhoto.getHeight());
                // Both timestamps keep the exact creation time; only the map key is cut down to
                // the day.
                galleryPhoto.setTimestamp(photoDate.getTime());
                galleryPhoto.setFullTimestamp(photoDate.getTime());
                int width = fbPhoto.getWidth();
                int height = fbPhoto.getHeight();
                // Same order as in loadPhotosForAlbum, except that exactly twice as wide already
                // counts as PANORAMA here: 4000 x 2000 is typed WIDE on the FBPhoto but filed as
                // PANORAMA here because 4000 >= 4000.
                if (width == height) {
                    galleryPhoto.setCategory(MediaPicker.Category.SQUARE);
                    addPhotoToMap(longDate, galleryPhoto.makeCopy(), galleryItemsMapSquare);
                } else if (width >= height * 2) {
                    galleryPhoto.setCategory(MediaPicker.Category.PANORAMA);
                    addPhotoToMap(longDate, galleryPhoto.makeCopy(), galleryItemsMapPano);
                } else if (width > height) {
                    galleryPhoto.setCategory(MediaPicker.Category.WIDE);
                    addPhotoToMap(longDate, galleryPhoto.makeCopy(), galleryItemsMapWide);
                } else {
                    galleryPhoto.setCategory(MediaPicker.Category.TALL);
                    addPhotoToMap(longDate, galleryPhoto.makeCopy(), galleryItemsMapTall);
                }
                // The original object goes to the ALL map after its copy went to the category map.
                addPhotoToMap(longDate, galleryPhoto, galleryItemsMap);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets or creates the list for the day key; there is no duplicate check, so adding the same
     * photo twice stores it twice.
     */
    private void addPhotoToMap(long longDate, GalleryPhoto galleryPhoto, Map<Long, List<GalleryPhoto>> galleryItemsMap) {
        List<GalleryPhoto> groupPhotos;
        if (galleryItemsMap.containsKey(longDate)) {
            groupPhotos = galleryItemsMap.get(longDate);
        } else {
            groupPhotos = new ArrayList<>();
            galleryItemsMap.put(longDate, groupPhotos);
        }
        groupPhotos.add(galleryPhoto);
    }

    /**
     * Each filter has its own list, map and adapter; the five calls do not depend on one another.
     */
    private void insertItemsIntoGallery() {
        insertItemsIntoGallery(galleryItems, galleryItemsMap,galleryGroupAdapter);
        insertItemsIntoGallery(galleryItemsWide, galleryItemsMapWide, galleryGroupAdapterWide);
        insertItemsIntoGallery(galleryItemsTall, galleryItemsMapTall, galleryGroupAdapterTall);
        insertItemsIntoGallery(galleryItemsSquare, galleryItemsMapSquare, galleryGroupAdapterSquare);
        insertItemsIntoGallery(galleryItemsPano, galleryItemsMapPano, galleryGroupAdapterPano);
    }

    /**
     * Merges a day map into a flat list without clearing it. Days are walked newest first, but
     * titles and photos are only ever appended, so after several pages the on-screen order is the
     * order in which days first arrived, newest first among the days new to each call. Repeated
     * calls refresh existing rows instead of adding them again.
     */
    private void insertItemsIntoGallery(List<GalleryItem> galleryItems, Map<Long, List<GalleryPhoto>> galleryItemsMap, GalleryGroupAdapter galleryGroupAdapter) {
        //Let's iterate each GALLERY group by date stamp, newest first
        GalleryGroupTitle groupTitle;
        List<GalleryPhoto> groupPhotos;
        List<Long> dateStamps = new ArrayList<>(galleryItemsMap.keySet());
        Collections.sort(dateStamps, Collections.reverseOrder());
        for (Long longDate : dateStamps) {
            groupPhotos = galleryItemsMap.get(longDate);
            Log.i(TAG, "insertItemsIntoGallery: key = " + longDate +  " size = " + groupPhotos.size());
            groupTitle = new GalleryGroupTitle(longDate);
            if (!galleryItems.contains(groupTitle)) {
                galleryItems.add(groupTitle);
                galleryGroupAdapter.notifyItemInserted(galleryItems.indexOf(groupTitle));
            } else {
                // The stored title is used from here on, not the new one, so photos and the
                // selected flag accumulate on the object the list shows.
                int index = galleryItems.indexOf(groupTitle);
                groupTitle = (GalleryGroupTitle) galleryItems.get(index);
                galleryGroupAdapter.notifyItemChanged(index);
            }
            for (GalleryPhoto photo : groupPhotos) {
                // Each photo points back to this list's title, which onItemClick and
                // removeSelectedPhoto use to find and refresh the title row.
                photo.setGroupTitle(groupTitle);
                if (!groupTitle.getGroupPhotos().contains(photo)) {
                    groupTitle.getGroupPhotos().add(photo);
                }
            }
            // A day is marked selected only when every photo in its bucket is in the shared
            // selection; this code never clears the flag.
            if (fbGalleryItemsSelected.containsAll(groupPhotos)) {
                //All in this group are selected
                groupTitle.setSelected(true);
            }
            // Photos go in the row order FlexLayoutType returns; ones already present are
            // refreshed instead of added.
            List<List<GalleryPhoto>> photoRows = FlexLayoutType.getFlexRows(groupPhotos);
            for (List<GalleryPhoto> row : photoRows) {
                for (GalleryPhoto photo : row) {
                    if (!galleryItems.contains(photo)) {
                        galleryItems.add(photo);
                        int index = galleryItems.indexOf(photo);
                        galleryGroupAdapter.notifyItemInserted(index);
                    }  else {
                        int index = galleryItems.indexOf(photo);
                        galleryGroupAdapter.notifyItemChanged(index);
                    }
                }
            }
            //Now add the remaining photos of the last row
            List<GalleryPhoto> lastRow = FlexLayoutType.getLastRow(groupPhotos);
            Log.i(TAG, "insertItemsIntoGallery: lastRow.size = " + lastRow.size());
            // The contains check skips photos already in the list, so any overlap with the rows
            // above adds nothing.
            for (GalleryPhoto photo : lastRow) {
                if (!galleryItems.contains(photo))  {
                    galleryItems.add(photo);
                    int index = galleryItems.indexOf(photo);
                    galleryGroupAdapter.notifyItemInserted(index);
                }
            }
        }
    }

    /**
     * One listener serves all five adapters and each handler works through the adapter passed in,
     * so only the list under the current filter is refreshed; the others show selection changes
     * when applyFilter calls notifyDataSetChanged on them.
     */
    private GalleryGroupAdapter.OnItemClickListener onItemClickListener =
            new GalleryGroupAdapter.OnItemClickListener() {

                // Records the cover on the activity and, by media path, in this adapter, then
                // refreshes the new and the old cover cells. The old index comes from this
                // adapter's list; the other four adapters are not updated here.
                @Override
                public void onCoverClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
                    Log.i(TAG, "onCoverClick: position = " + position);
                    GalleryPhoto photo = (GalleryPhoto) galleryItem;
                    PhotoPickerActivity pickerActivity = (PhotoPickerActivity)getActivity();
                    if (pickerActivity != null) {
                        int previousIndex = adapter.getGalleryItems().indexOf(pickerActivity.getCoverPhoto());
                        Log.i(TAG, "onCoverClick: previousCoverIndex = " + previousIndex);
                        String photoPath = photo.getMediaPath();
                        pickerActivity.setCoverPhoto(photo);
                        adapter.setCoverPhoto(photoPath);
                        adapter.notifyItemChanged(position);
                        adapter.notifyItemChanged(previousIndex);
                    }
                }

                // Toggles one photo. Deselecting is always allowed; selecting needs the activity's
                // selection to be below maxSelection, so with maxSelection 20 and 20 already
                // chosen the host gets onMaximumReached and nothing is added. The listener is
                // called before the local list changes, and the day's title row is refreshed in
                // either case.
                @Override
                public void onItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
                    Log.i(TAG, "onItemClick: position = " + position);
                    GalleryPhoto photo = (GalleryPhoto) galleryItem;
                    photo.getMediaPath();
                    PhotoPickerActivity pickerActivity = (PhotoPickerActivity)getActivity();
                    if (pickerActivity != null) {
                        int selectionSize = pickerActivity.selection.getSelection().size();
                        int maxSelection = pickerActivity.maxSelection;
                        Log.i(TAG, "onItemClick: selected = " + selectionSize + " maxSelection = " + maxSelection);
                        if (fbGalleryItemsSelected.contains(photo)) {
                            facebookCallBackListener.onFacebookItemClicked(photo);
                            fbGalleryItemsSelected.remove(photo);
                        } else {
                            if (selectionSize < maxSelection) {
                                facebookCallBackListener.onFacebookItemClicked(photo);
                                fbGalleryItemsSelected.add(photo);
                            } else {
                                facebookCallBackListener.onMaximumReached();
                            }
                        }
                        //Refresh the group title so it reflects the new selection
                        adapter.notifyItemChanged(adapter.getGalleryItems().indexOf(photo.getGroupTitle()));
                        Log.i(TAG, "onItemClick: selectedItems = " + fbGalleryItemsSelected.size());
                        adapter.notifyItemChanged(position);
                    }
                }

                // Flips the day's selected flag and applies it to each of its photos, skipping
                // those whose media path is in disabledItems. Selecting adds only unselected
                // photos and, after calling onMaximumReached, stops at the first photo met while
                // the activity's selection is at maxSelection; deselecting removes only selected
                // ones. Each photo cell is refreshed inside the loop and the title row once after
                // it.
                @Override
                public void onTitleClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
                    Log.i(TAG, "onTitleClick: position = " + position);
                    GalleryGroupTitle title = (GalleryGroupTitle) galleryItem;
                    title.setSelected(!title.isSelected());
                    Log.i(TAG, "onTitleClick: isSelected = " + title.isSelected());
                    PhotoPickerActivity pickerActivity = (PhotoPickerActivity)getActivity();
                    if (pickerActivity != null) {
                        for (GalleryPhoto photo : title.getGroupPhotos()) {
                            if (disabledItems.contains(photo.getMediaPath())) {
                                continue;
                            }
                            int selectionSize = pickerActivity.selection.getSelection().size();
                            int maxSelection = pickerActivity.maxSelection;
                            Log.i(TAG, "onTitleClick: selected = " + selectionSize + " maxSelection = " + maxSelection);
                            if (title.isSelected()) {
                                //Add all
                                if (!fbGalleryItemsSelected.contains(photo)) {
                                    if (selectionSize < maxSelection) {
                                        facebookCallBackListener.onFacebookItemClicked(photo);
                                        fbGalleryItemsSelected.add(photo);
                                    } else {
                                        //reached maximum
                                        facebookCallBackListener.onMaximumReached();
                                        break;
                                    }
                                }
                            } else {
                                if (fbGalleryItemsSelected.contains(photo)) {
                                    facebookCallBackListener.onFacebookItemClicked(photo);
                                    fbGalleryItemsSelected.remove(photo);
                                }
                            }
                            adapter.notifyItemChanged(adapter.getGalleryItems().indexOf(photo));
                        }
                        adapter.notifyItemChanged(adapter.getGalleryItems().indexOf(title));
                    }
                }

                // A long press freezes layout of the photo grid while the activity previews this
                // photo; onTouchReleased hides the preview and lets layout resume, and
                // onTouchMoved in between passes motion events on for zooming. All three do
                // nothing while no activity is attached.
                @Override
                public void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
                    Log.i(TAG, "onTitleClick: position = " + position);
                    PhotoPickerActivity pickerActivity = (PhotoPickerActivity)getActivity();
                    if (pickerActivity != null) {
                        rvFacebookPhotos.suppressLayout(true);
                        pickerActivity.showPhotoPreview((GalleryPhoto) galleryItem, view);
                    }
                }

                @Override
                public void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
                    Log.i(TAG, "onTouchReleased:");
                    PhotoPickerActivity pickerActivity = (PhotoPickerActivity)getActivity();
                    if (pickerActivity != null) {
                        pickerActivity.hidePhotoPreview((GalleryPhoto) galleryItem, view);
                        rvFacebookPhotos.suppressLayout(false);
                    }
                }

                @Override
                public void onTouchMoved(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem, MotionEvent event) {
                    Log.i(TAG, "onTouchMoved:");
                    PhotoPickerActivity pickerActivity = (PhotoPickerActivity)getActivity();
                    if (pickerActivity != null) {
                        pickerActivity.zoomPreview((GalleryPhoto) galleryItem, view, event);
                    }
                }

                @Override
                public void onDisabledItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
                    //A disabled item can't be selected here; the activity handles the click
                    Log.i(TAG, "onDisabledItemClick: ");
                    PhotoPickerActivity pickerActivity = (PhotoPickerActivity)getActivity();
                    if (pickerActivity != null) {
                        pickerActivity.disabledItemClicked();
                    }
                }

            };

    /**
     * Sets up five adapters that differ only in their list and category but share the selection
     * list and the base class's disabledItems and preSelectedItems, each with a span count of 4.
     * The layout manager comes from the ALL adapter only and stays on the grid when applyFilter
     * swaps adapters. If the activity already has a cover photo, its media path goes to all five
     * so it is marked under every filter.
     */
    private void createPhotoAdapters() {
        Log.i(TAG, "createPhotoAdapters+");
        final int SPAN_COUNT = 4;
        galleryGroupAdapter = new GalleryGroupAdapter(getActivity(), SPAN_COUNT);
        galleryGroupAdapter.setGalleryItems(galleryItems);
        galleryGroupAdapter.setSelectedGalleryItems(fbGalleryItemsSelected);
        galleryGroupAdapter.setDisabledItems(disabledItems);
        galleryGroupAdapter.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapter.setCategory(MediaPicker.Category.ALL);
        galleryGroupAdapter.setOnItemClickListener(onItemClickListener);
        galleryGroupAdapterWide = new GalleryGroupAdapter(getActivity(), SPAN_COUNT);
        galleryGroupAdapterWide.setGalleryItems(galleryItemsWide);
        galleryGroupAdapterWide.setSelectedGalleryItems(fbGalleryItemsSelected);
        galleryGroupAdapterWide.setDisabledItems(disabledItems);
        galleryGroupAdapterWide.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapterWide.setCategory(MediaPicker.Category.WIDE);
        galleryGroupAdapterWide.setOnItemClickListener(onItemClickListener);
        galleryGroupAdapterTall = new GalleryGroupAdapter(getActivity(), SPAN_COUNT);
        galleryGroupAdapterTall.setGalleryItems(galleryItemsTall);
        galleryGroupAdapterTall.setSelectedGalleryItems(fbGalleryItemsSelected);
        galleryGroupAdapterTall.setDisabledItems(disabledItems);
        galleryGroupAdapterTall.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapterTall.setCategory(MediaPicker.Category.TALL);
        galleryGroupAdapterTall.setOnItemClickListener(onItemClickListener);
        galleryGroupAdapterSquare = new GalleryGroupAdapter(getActivity(), SPAN_COUNT);
        galleryGroupAdapterSquare.setGalleryItems(galleryItemsSquare);
        galleryGroupAdapterSquare.setSelectedGalleryItems(fbGalleryItemsSelected);
        galleryGroupAdapterSquare.setDisabledItems(disabledItems);
        galleryGroupAdapterSquare.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapterSquare.setCategory(MediaPicker.Category.SQUARE);
        galleryGroupAdapterSquare.setOnItemClickListener(onItemClickListener);
        galleryGroupAdapterPano = new GalleryGroupAdapter(getActivity(), SPAN_COUNT);
        galleryGroupAdapterPano.setGalleryItems(galleryItemsPano);
        galleryGroupAdapterPano.setSelectedGalleryItems(fbGalleryItemsSelected);
        galleryGroupAdapterPano.setDisabledItems(disabledItems);
        galleryGroupAdapterPano.setPreSelectedItems(preSelectedItems);
        galleryGroupAdapterPano.setCategory(MediaPicker.Category.PANORAMA);
        galleryGroupAdapterPano.setOnItemClickListener(onItemClickListener);
        layoutManager = galleryGroupAdapter.createLayoutManager(getActivity());
        rvFacebookPhotos.setLayoutManager(layoutManager);
        rvFacebookPhotos.setAdapter(galleryGroupAdapter);
        galleryGroupAdapter.notifyDataSetChanged();
        PhotoPickerActivity pickerActivity = (PhotoPickerActivity) getActivity();
        if (pickerActivity!=null) {
            GalleryPhoto coverPhoto = pickerActivity.getCoverPhoto();
            if (coverPhoto != null) {
                String path = coverPhoto.getMediaPath();
                galleryGroupAdapter.setCoverPhoto(path);
                galleryGroupAdapterWide.setCoverPhoto(path);
                galleryGroupAdapterTall.setCoverPhoto(path);
                galleryGroupAdapterSquare.setCoverPhoto(path);
                galleryGroupAdapterPano.setCoverPhoto(path);
            }
        }
    }

    /**
     * Returns the live list itself, not a copy, so changes made by the caller show up in all five
     * adapters.
     */
    List<GalleryItem> getSelectedItems() {
        return fbGalleryItemsSelected;
    }

    /**
     * Swapping the adapter keeps the single layout manager, and a full notify redraws the new list
     * so selection changes made under another filter show. A category outside these five leaves
     * the grid as it is.
     */
    @Override
    void applyFilter(MediaPicker.Category category) {
        Log.i(TAG, "applyFilter: ");
        switch (category) {
            case ALL:
                rvFacebookPhotos.setAdapter(galleryGroupAdapter);
                galleryGroupAdapter.notifyDataSetChanged();
                break;
            case WIDE:
                rvFacebookPhotos.setAdapter(galleryGroupAdapterWide);
                galleryGroupAdapterWide.notifyDataSetChanged();
                break;
            case TALL:
                rvFacebookPhotos.setAdapter(galleryGroupAdapterTall);
                galleryGroupAdapterTall.notifyDataSetChanged();
                break;
            case SQUARE:
                rvFacebookPhotos.setAdapter(galleryGroupAdapterSquare);
                galleryGroupAdapterSquare.notifyDataSetChanged();
                break;
            case PANORAMA:
                rvFacebookPhotos.setAdapter(galleryGroupAdapterPano);
                galleryGroupAdapterPano.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Acts only while the folder list is hidden: it shows the folder list, sets
     * FACEBOOK_FOLDER_INDEX to -1 so pending page callbacks neither draw nor page further, empties
     * every day list and map and returns false. With the folder list already visible it returns
     * true. The selection list and the per-album photo cache are kept either way.
     */
    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed: ");
        if (rvFacebookFolders.getVisibility() != View.VISIBLE) {
            //Revert to FOLDER display
            rvFacebookFolders.setVisibility(View.VISIBLE);
            FACEBOOK_FOLDER_INDEX = -1;
            galleryItems.clear();
            galleryItemsWide.clear();
            galleryItemsTall.clear();
            galleryItemsSquare.clear();
            galleryItemsPano.clear();
            galleryItemsMap.clear();
            galleryItemsMapWide.clear();
            galleryItemsMapTall.clear();
            galleryItemsMapSquare.clear();
            galleryItemsMapPano.clear();
            galleryGroupAdapter.notifyDataSetChanged();
            galleryGroupAdapterWide.notifyDataSetChanged();
            galleryGroupAdapterTall.notifyDataSetChanged();
            galleryGroupAdapterSquare.notifyDataSetChanged();
            galleryGroupAdapterPano.notifyDataSetChanged();
            return false;
        } else {
            //No further action
            return true;
        }
    }

    /**
     * Drops a photo the host removed, then refreshes its day title and its cell in all five
     * adapters, since any of them may be shown next. Nothing happens if the photo is not in the
     * selection list.
     */
    @Override
    void removeSelectedPhoto(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "removeSelectedPhoto: path = " + galleryPhoto.getMediaPath());
        int index = fbGalleryItemsSelected.indexOf(galleryPhoto);
        Log.i(TAG, "removeSelectedPhoto: index = " + index);
        if (index >= 0) {
            fbGalleryItemsSelected.remove(galleryPhoto);
            galleryGroupAdapter.notifyItemChanged(galleryGroupAdapter.getGalleryItems().indexOf(galleryPhoto.getGroupTitle()));
            galleryGroupAdapterWide.notifyItemChanged(galleryGroupAdapterWide.getGalleryItems().indexOf(galleryPhoto.getGroupTitle()));
            galleryGroupAdapterTall.notifyItemChanged(galleryGroupAdapterTall.getGalleryItems().indexOf(galleryPhoto.getGroupTitle()));
            galleryGroupAdapterSquare.notifyItemChanged(galleryGroupAdapterSquare.getGalleryItems().indexOf(galleryPhoto.getGroupTitle()));
            galleryGroupAdapterPano.notifyItemChanged(galleryGroupAdapterPano.getGalleryItems().indexOf(galleryPhoto.getGroupTitle()));
            galleryGroupAdapter.notifyItemChanged(galleryGroupAdapter.getGalleryItems().indexOf(galleryPhoto));
            galleryGroupAdapterWide.notifyItemChanged(galleryGroupAdapterWide.getGalleryItems().indexOf(galleryPhoto));
            galleryGroupAdapterTall.notifyItemChanged(galleryGroupAdapterTall.getGalleryItems().indexOf(galleryPhoto));
            galleryGroupAdapterSquare.notifyItemChanged(galleryGroupAdapterSquare.getGalleryItems().indexOf(galleryPhoto));
            galleryGroupAdapterPano.notifyItemChanged(galleryGroupAdapterPano.getGalleryItems().indexOf(galleryPhoto));
        }
    }

    /**
     * Appends without a duplicate check, and no adapter is refreshed here.
     */
    @Override
    void addSelectedPhoto(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "addSelectedPhoto: galleryPhoto = " + galleryPhoto.getMediaPath());
        fbGalleryItemsSelected.add(galleryPhoto);
    }

    /**
     * Only the cover-photo request code switches all five adapters into cover selection mode; the
     * adapters are created in onCreateView, so this call has to come after it.
     */
    @Override
    public void setRequestCode(int requestCode) {
        super.setRequestCode(requestCode);
        // Cover selection request
        if (requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            galleryGroupAdapter.setCoverSelectionMode(true);
            galleryGroupAdapterWide.setCoverSelectionMode(true);
            galleryGroupAdapterTall.setCoverSelectionMode(true);
            galleryGroupAdapterSquare.setCoverSelectionMode(true);
            galleryGroupAdapterPano.setCoverSelectionMode(true);
        }
    }
}
