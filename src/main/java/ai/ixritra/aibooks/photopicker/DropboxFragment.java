/*
 * Shows a user's Dropbox images as a photo picker source. After OAuth login it walks the account's
 * folder tree and lists the folders that hold image files. Tapping a folder fills a photo grid
 * whose thumbnails come from a shared-preferences cache or from batched Dropbox thumbnail
 * requests. onResume drives the flow through checkDropBoxLogin, which restores or stores the
 * credential and starts the recursive listing only while the folder list is empty. Folder and
 * photo lists are held here and handed to the adapters, so each change is followed by an adapter
 * notify call, and selections are reported to the attached context through
 * DropboxCallBackListener.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.dropbox.DbxRequestConfigFactory;
import ai.ixritra.aibooks.photopicker.dropbox.DropboxClientFactory;
import ai.ixritra.aibooks.photopicker.dropbox.DropboxFolder;
import ai.ixritra.aibooks.photopicker.dropbox.DropboxFoldersAdapter;
import ai.ixritra.aibooks.photopicker.dropbox.GetThumbnailBatchTask;
import ai.ixritra.aibooks.photopicker.dropbox.ListDropboxFolderTask;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dropbox.core.android.Auth;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetThumbnailBatchResultData;
import com.dropbox.core.v2.files.GetThumbnailBatchResultEntry;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.ThumbnailArg;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailMode;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.puppibook.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Uses requestCode, disabledItems and preSelectedItems from PhotoPickerSourceFragment when
 * building each photo adapter, and implements its selection hooks so the host can add or remove
 * picks from outside.
 */
public class DropboxFragment extends PhotoPickerSourceFragment {
    /**
     * Preferences key for the serialized DbxCredential; checkDropBoxLogin writes it with toString
     * and reads it back with DbxCredential.Reader.
     */
    public static final String CREDENTIAL = "credential";
    public static final String ACCESS_TOKEN_DROPBOX = "access_token_dropbox";
    private static final String TAG = "DropboxFragment";
    /**
     * onCreateView sets up the login button, both lists and their adapters only when this is true,
     * and the other methods use those views without a null check.
     */
    private static final boolean USE_SLT = true;

    /**
     * Set in onAttach from the host context; it receives folder taps, selection toggles and
     * max-selection notices.
     */
    private DropboxCallBackListener dropboxCallBackListener;
    private LinearLayout frameLogin;
    private TextView txtNoPhotos;

    private RecyclerView rvDropBoxFolders;
    private RecyclerView rvDropboxPhotos;
    private SharedPreferences sharedPreferences;

    /**
     * Folders found by the recursive listing that hold at least one image. The folders adapter is
     * given this same list, and a folder whose listing has no images is removed again.
     */
    private List<DropboxFolder> dropboxFolders = new ArrayList<>();
    /**
     * Photos of the folder that is currently open. A folder tap fills it and onBackPressed clears
     * it, so the grid shows one folder at a time.
     */
    private List<GalleryItem> dropboxGalleryItems = new ArrayList<>();

    private DropboxFoldersAdapter dropboxFoldersAdapter;

    private GalleryGroupAdapter dropboxGalleryGroupAdapter;
    /**
     * Picks from every folder opened. Each new photo adapter is given this same list, so picks
     * survive leaving and reopening folders.
     */
    private List<GalleryItem> dropboxSelectedItems = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Every click path calls this listener, so a host that does not implement it fails
            // here with a clearer message instead of later.
            dropboxCallBackListener = (DropboxCallBackListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DropboxCallBackListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        View root = inflater.inflate(R.layout.fragment_dropbox, container, false);
        // The same preferences file holds the credential and the thumbnail cache. It must be set
        // before onResume calls checkDropBoxLogin.
        sharedPreferences = getActivity().getSharedPreferences("shared_pref", Context.MODE_PRIVATE);

        if(USE_SLT) {
            frameLogin = root.findViewById(R.id.frmDropBoxLogin);
            txtNoPhotos = root.findViewById(R.id.txt_no_photos);

            ImageView btnDropBoxLogin = root.findViewById(R.id.btn_dropbox_login);

            btnDropBoxLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        // Permissions asked for in the PKCE flow. The resulting credential is
                        // picked up by checkDropBoxLogin on the resume that follows the flow.
                        final List scopes = Arrays.asList(
                                "account_info.read",
                                "files.metadata.read",
                                "files.content.write",
                                "files.content.read"
                        );
                        Auth.startOAuth2PKCE(getActivity(), getString(R.string.dropbox_app_key), DbxRequestConfigFactory.getRequestConfig(),  scopes);
                    }
                }
            });


            dropboxFoldersAdapter = new DropboxFoldersAdapter(getActivity());
            // The adapter is given the fragment's own folder list, so loadDataFromFolder only has
            // to change dropboxFolders and send the matching notify call.
            dropboxFoldersAdapter.setFolderList(dropboxFolders);
            dropboxFoldersAdapter.setOnItemClickListener(new DropboxFoldersAdapter.OnItemClickListener() {


                @Override
                public void OnFolderItemClick(View view, int position, DropboxFolder dropboxFolder) {
                    Log.i(TAG, "OnFolderItemClick: position = " + position + " path = " + dropboxFolder.getPath());
                    // Hiding the folder list marks that a folder is open; onBackPressed reads this
                    // visibility to decide whether to step back.
                    rvDropBoxFolders.setVisibility(View.GONE);
                    dropboxCallBackListener.onDropboxFolderClicked(position, dropboxFolder);

                    // A fresh adapter is built for each opened folder, so cover mode, the cover
                    // photo and the disabled items are read again at open time.
                    updateDropBoxPhotoAdapter();

                    final File filesDir = getActivity().getFilesDir();
                    List<ThumbnailArg> batch = new ArrayList<>();
                    // dropboxGalleryItems is empty on entry and is not cleared here. The folder
                    // list is only shown again by onBackPressed, which clears the photos, and at
                    // first it holds none.
                    for (Metadata metadata : dropboxFolder.getMediaItems()) {
                        GalleryPhoto photo = new GalleryPhoto();

                        // Local thumb and photo files are named from the encoded lower-case path,
                        // so same-named files in different folders get distinct local paths.
                        File thumbFile = new File(filesDir, "dropbox_thumb_" + Uri.encode(metadata.getPathLower()));
                        File photoFile = new File(filesDir, "dropbox_photo_" + Uri.encode(metadata.getPathLower()));

                        photo.setThumbPath(thumbFile.getAbsolutePath());
                        photo.setMediaPath(photoFile.getAbsolutePath());
                        photo.setPathLower(metadata.getPathLower());
                        // The cast holds because loadDataFromFolder adds only FileMetadata entries
                        // to a folder's media items.
                        photo.setRevision(((FileMetadata) metadata).getRev());


                        dropboxGalleryItems.add(photo);
                        // indexOf returns the first equal item, which is the photo just appended
                        // as long as no earlier photo compares equal to it.
                        int galleryIndex = dropboxGalleryItems.indexOf(photo);
                        dropboxGalleryGroupAdapter.notifyItemInserted(galleryIndex);

                        // The cache key uses the raw lower-case path, while the local file names
                        // use the encoded one. A cache hit is shown at once and skips the network
                        // request.
                        String thumbData = sharedPreferences.getString("dropbox_thumb_" + metadata.getPathLower(), null);
                        if (thumbData == null) {
                            batch.add(new ThumbnailArg(metadata.getPathLower(),
                                    ThumbnailFormat.JPEG,
                                    ThumbnailSize.W256H256,
                                    ThumbnailMode.BESTFIT));
                        } else {
                            photo.setThumbData(thumbData);
                            dropboxGalleryGroupAdapter.notifyItemChanged(galleryIndex);
                        }
                    }


                    // This client was set up earlier by initAndLoadDropboxData through
                    // DropboxClientFactory.init.
                    DbxClientV2 dbxClient = DropboxClientFactory.getClient();

                    // Missing thumbnails are requested in chunks of batchSize
                    final int batchSize = 25;
                    // One extra pass is always added and end is clamped, so a partial last chunk
                    // is covered. For example, 30 args give 2 passes over 0–25 and 25–30, and 50
                    // args give 3 passes, the last an empty 50–50 slice.
                    int iterations = (batch.size() / batchSize) + 1;
                    Log.i(TAG, "OnFolderItemClick: thumbnailArgs.size = " + batch.size());
                    for (int i = 0; i < iterations; i++) {
                        int start = i * batchSize;
                        int end = Math.min(start + batchSize, batch.size());
                        // subList is a view backed by batch, not a copy.
                        List<ThumbnailArg> subList = batch.subList(start, end);
                        Log.i(TAG, "OnFolderItemClick: subList.size = " + subList.size());
                        // This skips the empty slice left by the extra pass, which occurs when the
                        // count is 0 or a multiple of 25.
                        if (subList.size() > 0) {
                            new GetThumbnailBatchTask(dbxClient, subList, new GetThumbnailBatchTask.Callback() {
                                @Override
                                public void onDataLoaded(List<GetThumbnailBatchResultEntry> results) {
                                    Log.i(TAG, "GetThumbnailBatchTask:onDataLoaded: " + results.size());
                                    // Failed entries are skipped without a log. Their photos show
                                    // no thumbnail, and since nothing is cached for them, they are
                                    // requested again the next time the folder opens.
                                    for (GetThumbnailBatchResultEntry resultEntry : results) {
                                        if (resultEntry.isSuccess()) {
                                            GetThumbnailBatchResultData resultData = resultEntry.getSuccessValue();
                                            final String qualifiedFileName = resultData.getMetadata().getPathLower();
                                            final String thumbData = resultData.getThumbnail();

                                            Log.i(TAG, "GetThumbnailBatchTask:onDataLoaded: path = " + qualifiedFileName);

                                            GalleryPhoto item = new GalleryPhoto();

                                            // These use the same naming as the folder-click loop,
                                            // so the paths equal those of the photo added there
                                            // for this file.
                                            File thumbFile = new File(filesDir, "dropbox_thumb_" + Uri.encode(qualifiedFileName));
                                            File photoFile = new File(filesDir, "dropbox_photo_" + Uri.encode(qualifiedFileName));

                                            item.setThumbPath(thumbFile.getAbsolutePath());
                                            item.setMediaPath(photoFile.getAbsolutePath());

                                            // indexOf compares with equals, and this probe holds
                                            // only the two local paths built from the file path. A
                                            // match depends on equals judging by what those paths
                                            // hold. With no match the thumbnail is dropped and not
                                            // cached.
                                            int index = dropboxGalleryItems.indexOf(item);

                                            Log.i(TAG, "GetThumbnailBatchTask:onDataLoaded: path = " + item.getThumbPath() + " index = " + index);
                                            // The list is emptied when the user goes back, so
                                            // results that arrive after that always land in the
                                            // no-match case.
                                            if (index >= 0) {
                                                ((GalleryPhoto) dropboxGalleryItems.get(index)).setThumbData(resultData.getThumbnail());
                                                dropboxGalleryGroupAdapter.notifyItemChanged(index);

                                                // The thumbnail is cached only after a match, under
                                                // the same key that the folder-click loop reads.
                                                sharedPreferences.edit().putString("dropbox_thumb_" + qualifiedFileName, thumbData).apply();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    // Errors are only logged, so the photos in that chunk keep no
                                    // thumbnail.
                                    Log.i(TAG, "onError: " + e.getMessage());
                                }
                            }).execute();
                        }
                    }
                }
            });


            rvDropBoxFolders = root.findViewById(R.id.rvDropBoxFolders);
            // setHasFixedSize tells the RecyclerView that its own size does not depend on the
            // adapter contents.
            rvDropBoxFolders.setHasFixedSize(true);
            rvDropBoxFolders.setLayoutManager(new GridLayoutManager(getActivity(), 1));
            rvDropBoxFolders.setAdapter(dropboxFoldersAdapter);

            rvDropboxPhotos = root.findViewById(R.id.rvDropBoxPhotos);

            // The photo adapter is built up front, so dropboxGalleryGroupAdapter exists before any
            // folder tap or back press uses it.
            updateDropBoxPhotoAdapter();
        }

        return root;
    }

    /**
     * Creates a new GalleryGroupAdapter over the shared photo, selection, disabled and
     * pre-selected lists, wires its callbacks, and installs it with its own layout manager on the
     * photo grid. It runs at view creation and on each folder tap, and needs rvDropboxPhotos to be
     * set.
     */
    private void updateDropBoxPhotoAdapter() {
        Log.i(TAG, "updateDropBoxPhotoAdapter+");
        dropboxGalleryGroupAdapter = new GalleryGroupAdapter(getActivity(), 4);
        // Cover-selection mode is switched on only for the cover-pick request code.
        if (requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            dropboxGalleryGroupAdapter.setCoverSelectionMode(true);
        }

        PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        // The current cover is marked by its local media path, the same value onCoverClick passes
        // to the adapter.
        if (activity != null && activity.getCoverPhoto() != null) {
            dropboxGalleryGroupAdapter.setCoverPhoto(activity.getCoverPhoto().getMediaPath());
        }

        dropboxGalleryGroupAdapter.setGalleryItems(dropboxGalleryItems);
        dropboxGalleryGroupAdapter.setSelectedGalleryItems(dropboxSelectedItems);
        dropboxGalleryGroupAdapter.setDisabledItems(disabledItems);
        dropboxGalleryGroupAdapter.setPreSelectedItems(preSelectedItems);
        dropboxGalleryGroupAdapter.setOnItemClickListener(new GalleryGroupAdapter.OnItemClickListener() {
            @Override
            public void onTitleClick(View v, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onTitleClick: position = " + position);
            }

            @Override
            public void onItemClick(View v, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onItemClick: position = " + position);
                GalleryPhoto photo = (GalleryPhoto) item;

                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    int selected = activity.selection.getSelection().size();
                    int maxSelection = activity.maxSelection;
                    Log.i(TAG, "onItemClick: selected = " + selected + " maxSelection = " + maxSelection);

                    if (dropboxSelectedItems.contains(photo)) {
                        dropboxCallBackListener.onDropboxItemClicked(photo);
                        dropboxSelectedItems.remove(photo);
                    } else {
                        if (selected < maxSelection) {
                            dropboxCallBackListener.onDropboxItemClicked(photo);
                            dropboxSelectedItems.add(photo);
                        }else {
                            dropboxCallBackListener.onMaximumReached();
                        }
                    }

                    int groupIndex = dropboxGalleryItems.indexOf(photo.getGroupTitle());
                    dropboxGalleryGroupAdapter.notifyItemChanged(groupIndex);

                    Log.i(TAG, "onItemClick: selectedItems = " + dropboxSelectedItems.size());
                    // Redraws the tapped row so its selected state matches dropboxSelectedItems.
                    dropboxGalleryGroupAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onLongClick(View v, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onTitleClick: position = " + position);
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    rvDropboxPhotos.suppressLayout(true);
                    activity.showPhotoPreview((GalleryPhoto) item, v);
                }
            }

            @Override
            public void onTouchReleased(View v, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onTouchReleased:");
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    activity.hidePhotoPreview((GalleryPhoto) item, v);
                    rvDropboxPhotos.suppressLayout(false);
                }
            }

            @Override
            public void onTouchMoved(View v, GalleryGroupAdapter adapter, int position, GalleryItem item, MotionEvent event) {
                Log.i(TAG, "onTouchMoved:");
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    // zoomPreview receives every move event of the press on this item.
                    activity.zoomPreview((GalleryPhoto) item, v, event);
                }
            }

            @Override
            public void onDisabledItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onDisabledItemClick: ");
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    activity.disabledItemClicked();
                }
            }

            @Override
            public void onCoverClick(View v, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onCoverClick: position = " + position);
                GalleryPhoto photo = (GalleryPhoto) item;
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    // The old cover is looked up before setCoverPhoto replaces it; after that call
                    // this lookup would find the new photo.
                    int previousCoverIndex = dropboxGalleryItems.indexOf(activity.getCoverPhoto());
                    Log.i(TAG, "onCoverClick: previousCoverIndex = " + previousCoverIndex);
                    String newCover = photo.getMediaPath();
                    activity.setCoverPhoto(photo);
                    dropboxGalleryGroupAdapter.setCoverPhoto(newCover);
                    dropboxGalleryGroupAdapter.notifyItemChanged(position);
                    dropboxGalleryGroupAdapter.notifyItemChanged(previousCoverIndex);
                }
            }

        });
        // Each call replaces the previous adapter and layout manager on the grid, and the layout
        // manager comes from the adapter itself.
        rvDropboxPhotos.setHasFixedSize(true);
        rvDropboxPhotos.setLayoutManager(dropboxGalleryGroupAdapter.createLayoutManager(getActivity()));
        rvDropboxPhotos.setAdapter(dropboxGalleryGroupAdapter);
        dropboxGalleryGroupAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses between loading and the login prompt. A stored credential is parsed and used;
     * otherwise a credential just returned by the OAuth flow is stored and used; otherwise the
     * login frame is shown. A stored credential that fails to parse is only logged, and the view
     * stays as it was.
     */
    private void checkDropBoxLogin() {
        String credential = sharedPreferences.getString(CREDENTIAL, null);
        Log.i(TAG, "checkDropBoxLogin: hasSerializedCredential = " + (credential != null));
        if (credential == null) {
            // Holds the result of the PKCE flow started by the login button, read on the resume
            // that follows that flow.
            DbxCredential dbxCredential = Auth.getDbxCredential();
            if (dbxCredential != null) {
                UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_LOGIN_PHOTOS_DROPBOX);
                // toString gives the JSON that DbxCredential.Reader.readFully parses, so later
                // resumes take the stored-credential branch.
                sharedPreferences.edit().putString(CREDENTIAL, dbxCredential.toString()).apply();
                initAndLoadDropboxData(dbxCredential);
            } else {
                frameLogin.setVisibility(View.VISIBLE);
            }
        } else {
            try {
                initAndLoadDropboxData(DbxCredential.Reader.readFully(credential));
            } catch (JsonReadException e) {
                Log.i(TAG, "checkDropBoxLogin: error = " + e.getMessage());
            }
        }
    }

    /**
     * Takes the same steps as the credential overload, but sets up the client from a plain
     * access-token string.
     */
    private void initAndLoadDropboxData(String accessToken) {
        Log.i(TAG, "initAndLoadDropboxData+");
        frameLogin.setVisibility(View.GONE);
        DropboxClientFactory.init(accessToken);

        // The empty check stops repeated resumes from listing the account again once folders
        // exist. If no folder holds images, the list stays empty and every resume lists the
        // account again.
        if (dropboxFolders.isEmpty()) {
            txtNoPhotos.setVisibility(View.VISIBLE);
            loadDataFromFolder("Photos", "");
        }
    }

    private void initAndLoadDropboxData(DbxCredential accessToken) {
        Log.i(TAG, "initAndLoadDropboxData+");
        frameLogin.setVisibility(View.GONE);
        DropboxClientFactory.init(accessToken);
        if (dropboxFolders.isEmpty()) {
            txtNoPhotos.setVisibility(View.VISIBLE);
            // Listing starts at the account root under the display name Photos. The no-photos text
            // stays visible until some listing finds an image.
            loadDataFromFolder("Photos", "");
        }
    }


    /**
     * Lists one folder through ListDropboxFolderTask and starts a new listing for each subfolder
     * it finds, so the whole tree below path is walked with one task per folder.
     */
    private void loadDataFromFolder(String folderName, String path) {
        Log.i(TAG, "loadDataFromFolder: folderName = " + folderName);
        DbxClientV2 dbxClient = DropboxClientFactory.getClient();
        new ListDropboxFolderTask(dbxClient, new ListDropboxFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {
                // Every listed folder is added first and removed later if it holds no images, so
                // the folders adapter sees an insert and then a remove.
                DropboxFolder dropboxFolder = new DropboxFolder();
                dropboxFolder.setName(folderName);
                dropboxFolder.setPath(path);

                dropboxFolders.add(dropboxFolder);
                int position = dropboxFolders.indexOf(dropboxFolder);
                dropboxFoldersAdapter.notifyItemInserted(position);

                for (Metadata metadata : result.getEntries()) {
                    if (metadata instanceof FileMetadata) {
                        // The extension is the text from the last dot, lower-cased, and it must
                        // match one of four image suffixes. For example, "IMG_1.JPG" gives ".jpg"
                        // and is kept, "notes.txt" is skipped, and a name with no dot is skipped.
                        int index = metadata.getName().lastIndexOf(".");
                        if (index >= 0) {
                            String fileExtension = metadata.getName().substring(index);
                            if (fileExtension.toLowerCase().matches(".bmp|.jpg|.jpeg|.png")) {
                                dropboxFolder.getMediaItems().add(metadata);
                                Log.i(TAG, "ListDropboxFolderTask:loadData: file path = " + metadata.getPathDisplay() + " extension = " + fileExtension + " folder = " + dropboxFolder.getPath());
                            }
                        }
                    } else if (metadata instanceof FolderMetadata) {
                        FolderMetadata folderMetadata = (FolderMetadata) metadata;
                        Log.i(TAG, "ListDropboxFolderTask:loadData: folder = " + folderMetadata.getName() + " path = " + folderMetadata.getPathLower());
                        // Subfolders are listed under their own name and lower-case path, and that
                        // path is what folder thumbnails are matched on later.
                        loadDataFromFolder(folderMetadata.getName(), folderMetadata.getPathLower());
                    }
                }

                // Counts images across every folder loaded so far, so the no-photos text hides as
                // soon as any folder has one; this code never shows it again.
                int photoCount = 0;
                for (DropboxFolder folder : dropboxFolders) {
                    photoCount += folder.getMediaItems().size();
                }
                if (photoCount > 0) {
                    txtNoPhotos.setVisibility(View.GONE);
                }

                Log.i(TAG, "ListDropboxFolderTask:onDataLoaded: folder = " + dropboxFolder.getName() + " photo count = " + dropboxFolder.getMediaItems().size());
                if (dropboxFolder.getMediaItems().size() > 0) {
                    // The folder's first image serves as its thumbnail in the folder list.
                    Metadata thumbMetadata = dropboxFolder.getMediaItems().get(0);
                    String thumbData = sharedPreferences.getString("dropbox_thumb_" + thumbMetadata.getPathLower(), null);

                    if (thumbData == null) {
                        List<ThumbnailArg> batch = new ArrayList<>();
                        batch.add(new ThumbnailArg(thumbMetadata.getPathLower(),
                                                ThumbnailFormat.JPEG,
                                                ThumbnailSize.W256H256, ThumbnailMode.STRICT));
                        new GetThumbnailBatchTask(dbxClient, batch, new GetThumbnailBatchTask.Callback() {
                            @Override
                            public void onDataLoaded(List<GetThumbnailBatchResultEntry> results) {
                                Log.i(TAG, "GetThumbnailBatchTask:onDataLoaded: " + results.size());
                                for (GetThumbnailBatchResultEntry resultEntry : results) {
                                    if (resultEntry.isSuccess()) {
                                        GetThumbnailBatchResultData resultData = resultEntry.getSuccessValue();
                                        final String qualifiedFileName = resultData.getMetadata().getPathLower();
                                        final String thumbData = resultData.getThumbnail();
                                        Log.i(TAG, "GetThumbnailBatchTask:onDataLoaded: path = " + qualifiedFileName);
                                        // Recovers the folder path from the file's lower-case
                                        // path: for example, "/trips/a.jpg" gives "/trips", which
                                        // equals the path the subfolder listing stored for that
                                        // folder.
                                        int lastSlash = qualifiedFileName.lastIndexOf("/");

                                        String folderPath = qualifiedFileName.substring(0, lastSlash);

                                        // The probe carries only a path, so finding the folder
                                        // depends on DropboxFolder.equals matching on path.
                                        DropboxFolder dropboxFolder1 = new DropboxFolder();
                                        dropboxFolder1.setPath(folderPath);

                                        int pos = dropboxFolders.indexOf(dropboxFolder1);
                                        dropboxFolders.get(pos).setThumbnail(thumbData);
                                        dropboxFoldersAdapter.notifyItemChanged(pos);

                                        // The thumbnail is cached under the same key that this
                                        // listing and the folder-click loop read.
                                        sharedPreferences.edit().putString("dropbox_thumb_" + qualifiedFileName, thumbData).apply();
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(TAG, "GetThumbnailBatchTask:onError: " + e.getMessage());
                            }
                        }).execute();
                    } else{
                        // Cache hit: the thumbnail is shown without a network request, using the
                        // position recorded when this folder was inserted.
                        dropboxFolder.setThumbnail(thumbData);
                        dropboxFoldersAdapter.notifyItemChanged(position);
                    }
                } else{
                    // A folder with no images is removed again, and the adapter is told which
                    // position disappeared.
                    dropboxFolders.remove(dropboxFolder);
                    dropboxFoldersAdapter.notifyItemRemoved(position);
                }

            }

            @Override
            public void onError(Exception e) {
                // Listing errors are only logged. Because subfolders are listed only from
                // onDataLoaded, that folder and everything below it stay out of the list.
                Log.i(TAG, "ListDropboxFolderTask:onError: " + e.getMessage());
            }
        }).execute(path);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();
        // Running the check on every resume is how the credential from the OAuth flow is picked up
        // after the user returns.
        checkDropBoxLogin();
    }

    List<GalleryItem> getSelectedItems() {
        // Returns the live list, not a copy, so callers see later toggles.
        return dropboxSelectedItems;
    }

    @Override
    void applyFilter(MediaPicker.Category category) {
        Log.i(TAG, "applyFilter: ");
    }

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed: ");
        if (rvDropBoxFolders.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            rvDropBoxFolders.setVisibility(View.VISIBLE);
            // Clearing here keeps the next folder tap from appending to the previous folder's
            // photos.
            dropboxGalleryItems.clear();
            dropboxGalleryGroupAdapter.notifyDataSetChanged();
            return false;
        }
    }

    @Override
    void removeSelectedPhoto(GalleryPhoto photo) {
        Log.i(TAG, "removeSelectedPhoto: path = " + photo.getMediaPath());
        int index = dropboxSelectedItems.indexOf(photo);
        Log.i(TAG, "removeSelectedPhoto: index = " + index);
        if (index >= 0) {
            dropboxSelectedItems.remove(photo);
            int groupIndex = dropboxGalleryItems.indexOf(photo.getGroupTitle());
            dropboxGalleryGroupAdapter.notifyItemChanged(groupIndex);

            index = dropboxGalleryItems.indexOf(photo);
            dropboxGalleryGroupAdapter.notifyItemChanged(index);
        }
    }

    @Override
    void addSelectedPhoto(GalleryPhoto photo) {
        // Adds without a duplicate check. onItemClick then treats the photo as selected, so a tap
        // on it deselects it.
        dropboxSelectedItems.add(photo);
    }


    /**
     * Callbacks the host must implement; onAttach enforces the cast.
     */
    public interface DropboxCallBackListener {
        void onDropboxFolderClicked(int position, DropboxFolder dropboxFolder);
        void onDropboxItemClicked(GalleryPhoto photo);
        void onMaximumReached();
    }
}
