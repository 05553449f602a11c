/*
 * Shows the device's photos for one chosen folder as day-grouped sections and tracks which photos
 * the user picks. A folder list is shown first, filled from SyncMediaStore once its sync has
 * finished. Tapping a folder hides that list and calls setCurrentGroup, which opens a new cursor
 * and runs loadGalleryGroups through ThreadFactory. loadGalleryGroups keeps image files only,
 * corrects their sizes, keys them by day, sorts and shape-filters them, then posts
 * updatePhotoAdapter to rebuild the grid. galleryItems and galleryItemsSelected are shared by the
 * loader, the adapter and the click handlers, and grid clicks report picks to the host through
 * DevicePhotosCallBackListener.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.screen.FolderSelectionAdapter;
import ai.dalridex.ixritra.screen.mediapicker.GroupedCursor;
import ai.dalridex.ixritra.screen.mediapicker.GroupedCursorRecyclerViewAdapter;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDatabaseHelper;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.screen.mediapickerV3.Selection;
import ai.dalridex.ixritra.screen.mediapickerV3.SyncMediaStore;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.os.ThreadFactory;
import com.puppibook.app.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePhotosFragment extends PhotoPickerSourceFragment {

  private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

  /**
   * Tag under which the reload Runnable is posted to ThreadFactory.
   */
  public static final String SET_RECYCLE_VIEW = "SET_RECYCLE_VIEW";
  /**
   * Sole entry put in selectedFolderArray by onBackPressed before it reloads.
   */
  public static final String DEFAULT_FOLDER = "dummy_default_folder_name";
  private static final String TAG = "DevicePhotosFragment";
  private DevicePhotosCallBackListener devicePhotosCallBackListener;
  private GroupedCursorRecyclerViewAdapter<GroupedCursor.CursorWrapper> adapter;
  private GalleryGroupAdapter photoAdapter;
  private FolderSelectionAdapter folderSelectionAdapter;
  private RecyclerView rvPhotos;
  private RecyclerView rvFolders;
  /**
   * Cursor behind the current grid; setCurrentCursor closes it before opening the next one.
   */
  private GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> currentCursor;
  private MediaPickerDatabaseHelper.OnChangeObserver onChangeObserver;
  private MediaPicker.Group currentGroup = MediaPicker.Group.DAY;
  private MediaPicker.SelectionMode selectionMode = MediaPicker.SelectionMode.BY_SINGLE;
  /**
   * Built from selectionMode in onCreateView; onPhotoSelectionChanged forwards paths to it.
   */
  private Selection selection;
  /**
   * Folder filter passed to getCursor. A folder click or a back press clears it and leaves exactly
   * one entry.
   */
  private ArrayList<String> selectedFolderArray = new ArrayList<>();

  private MediaPicker.Category category = MediaPicker.Category.ALL;

  private int maxSelection = 100;
  /**
   * Flat row list given to the adapter: each group's GalleryGroupTitle followed by that group's
   * photos. The indexes passed to notifyItemChanged are positions in this list.
   */
  private List<GalleryItem> galleryItems = new ArrayList<>();

  private List<GalleryPhoto> galleryPhotos = new ArrayList<>();

  /**
   * Picked photos, matched through GalleryPhoto equality in contains and indexOf. The list is not
   * cleared by loadGalleryGroups, so picks persist across reloads and group titles can be
   * re-marked as selected.
   */
  private List<GalleryItem> galleryItemsSelected = new ArrayList<>();

  /**
   * Day key (midnight timestamp) to that day's photos; rebuilt on every load.
   */
  private Map<Long, List<GalleryPhoto>> galleryItemsMap = new HashMap<>();
  /**
   * Medium-style date format in the default locale. Formatting a timestamp and parsing the text
   * back drops the time of day.
   */
  private DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
  private ProgressBar progressBar;
  private TextView txtNoPhotos;

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    try {
      this.devicePhotosCallBackListener = (DevicePhotosCallBackListener) context;
    } catch (final ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement DevicePhotosCallBackListener");
    }
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    Log.i(TAG, "onCreateView: ");
    View view = inflater.inflate(R.layout.fragment_device_photos, container, false);

    // selection must exist before any photo callback, because onPhotoSelectionChanged uses it
    // without a null check.
    selection = selectionMode.getSelectionInstance();

    rvPhotos = (RecyclerView) view.findViewById(R.id.rvPhotos);
    rvPhotos.setHasFixedSize(true);
    progressBar = (ProgressBar) view.findViewById(com.facebook.R.id.progress_bar);
    txtNoPhotos = (TextView) view.findViewById(R.id.txt_no_photos);

    folderSelectionAdapter = new FolderSelectionAdapter(getActivity());
    folderSelectionAdapter.setOnItemClickListener(new FolderSelectionAdapter.OnItemClickListener() {
      @Override
      public void OnFolderItemClick(View view, int position, boolean isSelected, String folderTitle) {
        // Order: hide the folders, make this folder the only filter, tell the host, then reload
        // the grid for it.
        Log.i(TAG, "OnFolderItemClick: folderName: " + folderTitle);
        rvFolders.setVisibility(View.GONE);
        selectedFolderArray.clear();
        devicePhotosCallBackListener.onDeviceFolderClicked(position, folderTitle);
        selectedFolderArray.add(folderTitle);
        setCurrentGroup(currentGroup, selectedFolderArray);
      }
    });

    rvFolders = view.findViewById(R.id.rvFolders);
    rvFolders.setHasFixedSize(true);
    rvFolders.setLayoutManager(new GridLayoutManager(getActivity(), 1));
    rvFolders.setAdapter(folderSelectionAdapter);

    // If the media store sync has not finished, the folder list waits behind the progress bar
    // until onCompleted. Otherwise it is filled immediately.
    boolean mediaStoreReady = SyncMediaStore.isCompleted();
    Log.i(TAG, "onCreateView: mediaStoreReady = " + mediaStoreReady);
    // show loader
    if (!mediaStoreReady) {
      rvFolders.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      SyncMediaStore.setCallbackListener(new SyncMediaStore.CallbackListener() {

        @Override
        public void onCompleted() {
          // UI changes are posted to rvFolders so they run on the view's thread, whichever thread
          // calls onCompleted.
          int folderCount = SyncMediaStore.getFolderList().size();
          Log.i(TAG, "onCompleted: folderCount = " + folderCount);
          rvFolders.post(new Runnable() {
            @Override
            public void run() {
              folderSelectionAdapter.updateFolderList(SyncMediaStore.getFolderList(), false);
              folderSelectionAdapter.notifyDataSetChanged();
              rvFolders.setVisibility(View.VISIBLE);
              progressBar.setVisibility(View.GONE);
              // The empty message is shown only after the sync reports no folders at all.
              if (SyncMediaStore.getFolderList().isEmpty()) {
                txtNoPhotos.setVisibility(View.VISIBLE);
              }
            }
          });

        }

        @Override
        public void onProgressUpdate(@Nullable String folderName, int folderIndex) {
          Log.d(TAG, "onProgressUpdate: folderName = " + folderName + " index = " + folderIndex);
        }

        @Override
        public void onFolderAdded(@Nullable String folderName, int index) {
          Log.i(TAG, "onFolderAdded: folderName = " + folderName + " index = " + index);
        }
      });

    } else {
      folderSelectionAdapter.updateFolderList(SyncMediaStore.getFolderList(), false);
      folderSelectionAdapter.notifyDataSetChanged();
      if (SyncMediaStore.getFolderList().isEmpty()) {
        txtNoPhotos.setVisibility(View.VISIBLE);
      }
    }

    // Attaches an adapter over the still-empty galleryItems. Photos load only after a folder
    // click, a back press or applyFilter calls setCurrentGroup.
    updatePhotoAdapter();
    return view;
  }


  /**
   * Records the group at once, then reopens the cursor and rebuilds the groups inside a Runnable
   * posted with zero delay under SET_RECYCLE_VIEW. The cursor must be replaced before
   * loadGalleryGroups reads it.
   */
  private void setCurrentGroup(final MediaPicker.Group group, final ArrayList<String> filters) {
    currentGroup = group;
    ThreadFactory.postDelayed(SET_RECYCLE_VIEW, new Runnable() {
      @Override
      public void run() {
        setCurrentCursor(group, filters);
        loadGalleryGroups();
      }
    }, 0);
  }

  /**
   * Always requests Category.ALL; shape filtering happens later in loadGalleryGroups.
   */
  private void setCurrentCursor(MediaPicker.Group group, final ArrayList<String> filters) {
    if (currentCursor != null) {
      currentCursor.close();
    }
    currentCursor = MediaPicker.INSTANCE.getCursor(getActivity(), group, filters, onChangeObserver, MediaPicker.Category.ALL);
  }

  /**
   * Toggles a path in selection, then toggles a new GalleryPhoto for that path in
   * galleryItemsSelected. The toggle depends on equality with the listed instances: if indexOf
   * finds no row, the index passed to notifyItemChanged is -1.
   */
  void onPhotoSelectionChanged(String photoPath) {
    Log.i(TAG, "onPhotoSelectionChanged: path = " + photoPath);
    selection.onClick(photoPath);
    GalleryPhoto galleryPhoto = new GalleryPhoto();
    galleryPhoto.setMediaPath(photoPath);
    galleryPhoto.setThumbPath(photoPath);
    if (galleryItemsSelected.contains(galleryPhoto)) {
      galleryItemsSelected.remove(galleryPhoto);
      int index = galleryItems.indexOf(galleryPhoto);
      photoAdapter.notifyItemChanged(index);
    } else {
      galleryItemsSelected.add(galleryPhoto);
      int index = galleryItems.indexOf(galleryPhoto);
      photoAdapter.notifyItemChanged(index);
    }
  }

  @Override
  void applyFilter(MediaPicker.Category category) {
    this.category = category;
    setCurrentGroup(currentGroup, selectedFolderArray);
  }

  @Override
  public boolean onBackPressed() {
    if (rvFolders.getVisibility() == View.VISIBLE) {
      return true;
    } else {
      category = MediaPicker.Category.ALL;
      rvFolders.setVisibility(View.VISIBLE);
      selectedFolderArray.clear();
      selectedFolderArray.add(DEFAULT_FOLDER);
      setCurrentGroup(currentGroup, selectedFolderArray);
      return false;
    }
  }

  @Override
  void removeSelectedPhoto(GalleryPhoto galleryPhoto) {
    Log.i(TAG, "removeSelectedPhoto: path = " + galleryPhoto.getMediaPath());
    int index = galleryItemsSelected.indexOf(galleryPhoto);
    Log.i(TAG, "removeSelectedPhoto: index = " + index);
    if (index >= 0) {
      galleryItemsSelected.remove(galleryPhoto);
      int groupTitleIndex = galleryItems.indexOf(galleryPhoto.getGroupTitle());
      photoAdapter.notifyItemChanged(groupTitleIndex);
      index = galleryItems.indexOf(galleryPhoto);
      photoAdapter.notifyItemChanged(index);
    }

  }

  @Override
  void addSelectedPhoto(GalleryPhoto galleryPhoto) {
    galleryItemsSelected.add(galleryPhoto);
  }

  /**
   * Runs on the ThreadFactory Runnable. It first clears galleryItems and galleryItemsMap, turns
   * cursor rows into photos, groups them by day, then appends each non-empty group (newest day
   * first) as a title row plus photo rows. The adapter rebuild is posted to rvPhotos.
   */
  private void loadGalleryGroups() {
    long startTime = System.currentTimeMillis();

    Log.i(TAG, "loadGalleryGroups: category = " + category);

    galleryItems.clear();
    galleryItemsMap.clear();

    Log.i(TAG, "loadGalleryGroups: count = " + currentCursor.getCount());
    // A fresh local list each run, so photos from an earlier load never carry over.
    List<GalleryPhoto> galleryPhotos = new ArrayList<>();
    for (int i = 0; i < currentCursor.getCount(); i++) {
      GroupedCursor.CursorWrapper cursorWrapper = currentCursor.get(i);
      if (cursorWrapper instanceof MediaItemInfo) {
        MediaItemInfo mediaItemInfo = (MediaItemInfo) cursorWrapper;
        Log.d(TAG, "loadGalleryGroups: path = " + mediaItemInfo.getUnique());
        Log.d(TAG, "loadGalleryGroups: size = " + mediaItemInfo.getWidth() + " x " + mediaItemInfo.getHeight() + " orientation = " + mediaItemInfo.getOrientation());
        boolean validFile;
        // Extension check on the lower-cased path, so "IMG.JPG" passes while a video or ".gif"
        // entry is skipped.
        String pathUnique = mediaItemInfo.getUnique().toLowerCase();
        if (pathUnique.endsWith(".jpg") || pathUnique.endsWith(".jpeg")
            || pathUnique.endsWith(".png") || pathUnique.endsWith(".bmp")
        ) {
          validFile = true;
        } else {
          validFile = false;
        }
        Log.d(TAG, "loadGalleryGroups: validFile = " + validFile);
        if (validFile) {
          GalleryPhoto galleryPhoto = new GalleryPhoto();
          galleryPhoto.setMediaPath(mediaItemInfo.getUnique());
          galleryPhoto.setThumbPath(mediaItemInfo.getUnique());

          // set dimensions depending on orientation
          int width, height;
          width = mediaItemInfo.getWidth();
          height = mediaItemInfo.getHeight();
          // Stored sizes are unrotated. For 4000x3000 at orientation 90, the photo becomes
          // 3000x4000, so a portrait shot counts as TALL. For 0 and 180 the sizes are kept. For
          // any other value no size is set.
          if (width > 0 && height > 0) {
            int orientation = mediaItemInfo.getOrientation();
            switch (orientation) {
              case 0: {
                galleryPhoto.setWidth(width);
                galleryPhoto.setHeight(height);
                break;
              }
              case 90:
              case 270: {
                galleryPhoto.setWidth(height);
                galleryPhoto.setHeight(width);
                break;
              }
              case 180: {
                galleryPhoto.setWidth(width);
                galleryPhoto.setHeight(height);
              }
            }
          } else {
            // When the store has no size, the file itself is decoded for its bounds. If that
            // yields null, the photo keeps its default size.
            RectF bound = MediaUtils.decodeImageFileForSize(getContext(), mediaItemInfo.getUnique());
            if (bound != null) {
              galleryPhoto.setWidth((int) bound.width());
              galleryPhoto.setHeight((int) bound.height());
            }
          }
          Log.i(TAG, "loadGalleryGroups: galleryPhoto size = " + galleryPhoto.getWidth() + " x " + galleryPhoto.getHeight());
          try {
            // The full timestamp keeps the exact time for sorting inside a day. The group key is
            // that time cut to the day's start in the default time zone, so shots at 09:10 and
            // 15:30 on one day share a key. If date taken is not positive, the file's
            // last-modified time is used instead. A ParseException only logs, leaving the key
            // unset.
            if (mediaItemInfo.getDateTaken() > 0) {
              galleryPhoto.setFullTimestamp(mediaItemInfo.getDateTaken());
              Date date = new Date(mediaItemInfo.getDateTaken());
              String dateStr = dateFormat.format(date);
              date = dateFormat.parse(dateStr);
              if (date != null) {
                galleryPhoto.setTimestamp(date.getTime());
              }
            } else {
              File file = new File(mediaItemInfo.getUnique());
              galleryPhoto.setFullTimestamp(file.lastModified());
              String dateStr = dateFormat.format(file.lastModified());
              Date date = dateFormat.parse(dateStr);
              if (date != null) {
                galleryPhoto.setTimestamp(date.getTime());
              }
            }
          } catch (ParseException e) {
            e.printStackTrace();
          }

          galleryPhotos.add(galleryPhoto);
        }
      }
    }

    long timeTaken1 = System.currentTimeMillis() - startTime;
    Log.i(TAG, "loadGalleryGroups: galleryPhotos.size = " + galleryPhotos.size() + " timeTaken total = " + timeTaken1);
    // Buckets photos by day key; the first photo for a key creates that key's list.
    for (int i = 0; i < galleryPhotos.size(); i++) {
      GalleryPhoto galleryPhoto = galleryPhotos.get(i);

      long timestamp = galleryPhoto.getTimestamp();
      List<GalleryPhoto> galleryPhotosTemp;
      if (galleryItemsMap.containsKey(timestamp)) {
        galleryPhotosTemp = galleryItemsMap.get(timestamp);
        if (galleryPhotosTemp != null) {
          galleryPhotosTemp.add(galleryPhoto);
        }
      } else {
        galleryPhotosTemp = new ArrayList<>();
        galleryItemsMap.put(timestamp, galleryPhotosTemp);
        galleryPhotosTemp.add(galleryPhoto);
      }
    }

    List<Long> timestampList = new ArrayList<>(galleryItemsMap.keySet());
    // Keys sorted in descending order, so the newest day comes first in galleryItems.
    Collections.sort(timestampList, Collections.reverseOrder());

    for (Long timestamp : timestampList) {
      List<GalleryPhoto> list = galleryItemsMap.get(timestamp);
      if (list != null) {
        // Within a day, photos are ordered newest first by their exact timestamp.
        Collections.sort(list, new Comparator<GalleryPhoto>() {
          @Override
          public int compare(GalleryPhoto o1, GalleryPhoto o2) {
            return Long.compare(o2.getFullTimestamp(), o1.getFullTimestamp());
          }
        });
        List<GalleryPhoto> galleryPhotosTemp = new ArrayList<>();
        // apply category filter
        for (GalleryPhoto galleryPhoto : list) {
          // Shape tags: 300x300 is SQUARE, 1000x400 is PANORAMA (1000 >= 800), 1200x800 is WIDE
          // and 800x1200 is TALL. The check order matters, because a panorama is also wider than
          // it is tall.
          int width = galleryPhoto.getWidth();
          int height = galleryPhoto.getHeight();
          if (width == height) {
            galleryPhoto.setCategory(MediaPicker.Category.SQUARE);
          } else if (width >= height * 2) {
            galleryPhoto.setCategory(MediaPicker.Category.PANORAMA);
          } else if (width > height) {
            galleryPhoto.setCategory(MediaPicker.Category.WIDE);
          } else {
            galleryPhoto.setCategory(MediaPicker.Category.TALL);
          }
          if (category == MediaPicker.Category.ALL) {
            galleryPhotosTemp.add(galleryPhoto);
          } else {
            if (category == galleryPhoto.getCategory()) {
              galleryPhotosTemp.add(galleryPhoto);
            }
          }
        }
        // Layout is computed over the filtered photos only, so a group's rows reflect what is
        // actually shown.
        FlexLayoutType.makeFlexLayout(galleryPhotosTemp);
        if (!galleryPhotosTemp.isEmpty()) {
          // A day with no matching photos gets no title row at all.
          GalleryGroupTitle galleryGroupTitle = new GalleryGroupTitle(timestamp);
          galleryItems.add(galleryGroupTitle);
          galleryItems.addAll(galleryPhotosTemp);
          galleryGroupTitle.getGroupPhotos().addAll(galleryPhotosTemp);
          for (GalleryPhoto galleryPhoto : galleryPhotosTemp) {
            galleryPhoto.setGroupTitle(galleryGroupTitle);
          }
          // The title starts selected only when every shown photo of that day is already picked,
          // for example after a reload.
          if (galleryItemsSelected.containsAll(galleryPhotosTemp)) {
            galleryGroupTitle.setSelected(true);
          }
          Log.i(TAG, "loadGalleryGroups: title = " + galleryGroupTitle.getTitle()
              + " size = " + galleryPhotosTemp.size());
        }
      }
    }

    // Adapter and view work is handed to the RecyclerView's thread.
    rvPhotos.post(new Runnable() {
      @Override
      public void run() {
        updatePhotoAdapter();
      }
    });
  }

  /**
   * Builds a new GalleryGroupAdapter each call, so the click listener, cover state and inherited
   * item sets are wired again each time before it replaces the adapter and layout manager on
   * rvPhotos.
   */
  private void updatePhotoAdapter() {
    Log.i(TAG, "updatePhotoAdapter: category = " + category);
    // Skips the rebuild when the fragment has no activity, e.g. when a posted run arrives after
    // detach.
    if (getActivity() == null) return;
    // The number passed to the adapter depends on the shape filter: 4 for ALL, SQUARE and TALL, 3
    // for WIDE and 2 for PANORAMA.
    if (category == MediaPicker.Category.ALL || category == MediaPicker.Category.SQUARE
        || category == MediaPicker.Category.TALL) {
      photoAdapter = new GalleryGroupAdapter(getActivity(), 4);
    } else if (category == MediaPicker.Category.WIDE) {
      photoAdapter = new GalleryGroupAdapter(getActivity(), 3);
    } else if (category == MediaPicker.Category.PANORAMA) {
      photoAdapter = new GalleryGroupAdapter(getActivity(), 2);
    }

    // Cover-picking mode is chosen by the inherited requestCode. The current cover path is copied
    // from the host so its row renders as the cover.
    if (requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
      photoAdapter.setCoverSelectionMode(true);
    }

    PhotoPickerActivity activity = ((PhotoPickerActivity) getActivity());
    if (activity != null && activity.getCoverPhoto() != null) {
      photoAdapter.setCoverPhoto(activity.getCoverPhoto().getMediaPath());
    }

    photoAdapter.setGalleryItems(galleryItems);
    photoAdapter.setSelectedGalleryItems(galleryItemsSelected);
    photoAdapter.setDisabledItems(disabledItems);
    photoAdapter.setPreSelectedItems(preSelectedItems);
    photoAdapter.setCategory(category);
    photoAdapter.setOnItemClickListener(new GalleryGroupAdapter.OnItemClickListener() {
      @Override
      public void onCoverClick(View v, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
        Log.i(TAG, "onCoverClick: position = " + position);
        GalleryPhoto galleryPhoto = (GalleryPhoto) galleryItem;
        PhotoPickerActivity activity = ((PhotoPickerActivity) getActivity());
        if (activity != null) {
          int previousCoverIndex = galleryItems.indexOf(activity.getCoverPhoto());
          Log.i(TAG, "onItemClick: previousCoverIndex = " + previousCoverIndex);
          String mediaPath = galleryPhoto.getMediaPath();
          activity.setCoverPhoto(galleryPhoto);
          photoAdapter.setCoverPhoto(mediaPath);
          photoAdapter.notifyItemChanged(position);
          photoAdapter.notifyItemChanged(previousCoverIndex);
        }
      }

      @Override
      public void onItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
        Log.i(TAG, "onItemClick: position = " + position);
        GalleryPhoto galleryPhoto = (GalleryPhoto) galleryItem;
        final PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        if (activity != null) {
          // The count comes from the host's selection, not galleryItemsSelected. Unpicking is
          // always allowed. Picking is allowed only below the limit: with 100 of 100 picked, only
          // onMaximumReached is called and nothing changes.
          int selected = activity.selection.getSelection().size();
          int maxSelection = activity.maxSelection;
          Log.i(TAG, "onItemClick: selected = " + selected + " maxSelection = " + maxSelection);
          if (galleryItemsSelected.contains(galleryPhoto)) {
            devicePhotosCallBackListener.onDeviceItemClicked(galleryPhoto);
            galleryItemsSelected.remove(galleryPhoto);
          } else {
            if (selected < maxSelection) {

              devicePhotosCallBackListener.onDeviceItemClicked(galleryPhoto);
              galleryItemsSelected.add(galleryPhoto);
            } else {
              devicePhotosCallBackListener.onMaximumReached();
            }
          }

          // refresh the group title, then the clicked item
          int index = galleryItems.indexOf(galleryPhoto.getGroupTitle());
          photoAdapter.notifyItemChanged(index);
          Log.i(TAG, "onItemClick: selectedItems = " + galleryItemsSelected.size());
          photoAdapter.notifyItemChanged(position);
        }
      }

      @Override
      public void onTitleClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
        Log.i(TAG, "onTitleClick: position = " + position);
        GalleryGroupTitle galleryGroupTitle = (GalleryGroupTitle) galleryItem;
        galleryGroupTitle.setSelected(!galleryGroupTitle.isSelected());
        Log.i(TAG, "onTitleClick: isSelected = " + galleryGroupTitle.isSelected());
        final PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        if (activity != null) {
          for (GalleryPhoto galleryPhoto : galleryGroupTitle.getGroupPhotos()) {
            if (!disabledItems.contains(galleryPhoto.getMediaPath())) {
              int selected = activity.selection.getSelection().size();
              int maxSelection = activity.maxSelection;
              Log.i(TAG, "onTitleClick: selected = " + selected + " maxSelection = " + maxSelection);
              boolean maxReached = false;
              if (galleryGroupTitle.isSelected()) {
                if (!galleryItemsSelected.contains(galleryPhoto)) {
                  if (selected < maxSelection) {
                    devicePhotosCallBackListener.onDeviceItemClicked(galleryPhoto);
                    galleryItemsSelected.add(galleryPhoto);
                  } else {
                    devicePhotosCallBackListener.onMaximumReached();
                    maxReached = true;
                  }
                }
              } else {
                if (galleryItemsSelected.contains(galleryPhoto)) {
                  devicePhotosCallBackListener.onDeviceItemClicked(galleryPhoto);
                  galleryItemsSelected.remove(galleryPhoto);
                }
              }

              // At the limit the loop stops. Later photos stay unpicked, the current row is not
              // refreshed and the title stays selected. The title row is still refreshed after the
              // loop.
              if (maxReached) {
                break;
              }
              int index = galleryItems.indexOf(galleryPhoto);
              photoAdapter.notifyItemChanged(index);
            }
          }
          int index = galleryItems.indexOf(galleryGroupTitle);
          photoAdapter.notifyItemChanged(index);
        }

      }

      @Override
      public void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
        Log.i(TAG, "onLongClick: position = " + position);
        final PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        if (activity != null) {
          // Layout is frozen while the preview shows; onTouchReleased unfreezes it after hiding
          // the preview.
          rvPhotos.suppressLayout(true);
          activity.showPhotoPreview((GalleryPhoto) galleryItem, view);
        }
      }

      @Override
      public void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
        Log.i(TAG, "onTouchReleased:");
        final PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        if (activity != null) {
          activity.hidePhotoPreview((GalleryPhoto) galleryItem, view);
          rvPhotos.suppressLayout(false);
        }
      }

      @Override
      public void onTouchMoved(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem, MotionEvent motionEvent) {
        Log.i(TAG, "onTouchMoved:");
        final PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        if (activity != null) {
          activity.zoomPreview((GalleryPhoto) galleryItem, view, motionEvent);
        }
      }

      @Override
      public void onDisabledItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem galleryItem) {
        Log.i(TAG, "onDisabledItemClick: ");
        final PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        if (activity != null) {
          activity.disabledItemClicked();
        }

      }
    });

    // Layout manager comes from the new adapter so its layout matches the count chosen above.
    rvPhotos.setHasFixedSize(true);
    rvPhotos.setLayoutManager(photoAdapter.createLayoutManager(getActivity()));
    rvPhotos.setAdapter(photoAdapter);
    photoAdapter.notifyDataSetChanged();
  }


  /**
   * Implemented by the host activity, which onAttach enforces. Item clicks are reported before
   * galleryItemsSelected changes, and onMaximumReached fires when the host's selection is already
   * at its limit.
   */
  public interface DevicePhotosCallBackListener {
    void onDeviceFolderClicked(int position, String folderName);

    void onDeviceItemClicked(GalleryPhoto galleryPhoto);

    void onMaximumReached();
  }
}
