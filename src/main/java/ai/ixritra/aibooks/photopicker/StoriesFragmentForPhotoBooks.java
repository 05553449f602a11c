/*
 * Shows the automatically generated photo-book collections in a list, keeps a filtered,
 * date-grouped photo grid beside it, and shows an animated progress banner while collections are
 * still being prepared. On creation it prepares the default cover template for the "ixritra" print
 * type behind a blocking progress dialog and starts the album engine. onCreateView then builds
 * both lists and a 500 ms timer that polls preparation progress and feeds updateView until the
 * banner closes. Clicks, long clicks, deletes and back presses in the collection list go to the
 * host through IxritraStoriesCallBackListener, while the IxriTraUiEngine singleton holds the
 * shared group-collections mode and checked-collection state. The photo grid is rebuilt by
 * updatePhotoAdapter whenever applyFilter changes the category, and its cover and preview actions
 * call back into the hosting PhotoPickerActivity.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.dialog.ChangedToDefaultCoverDialog;
import ai.ixritra.aibooks.dialog.CreatedCollectionsDialog;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.StoriesAdapterForPhotoBooks;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StoriesFragmentForPhotoBooks extends PhotoPickerSourceFragment {

    private static final String TAG = "StoriesFragmentForPhotoBooks";
    /**
     * Preference key whose value is read with a default of true; closeAnimation shows the
     * created-collections dialog while it is true and then stores false, so the dialog appears
     * only once per preference store.
     */
    public static final String KEY_SHOW_NOTICE_CREATED_COLLECTIONS = "show_notice_created_collections";
    private ProgressBar loadingProgress;
    private RecyclerView rVRecentEvents;
    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection;
    private RecyclerView rvPhotoSelected;
    /**
     * Grid adapter for rvPhotoSelected; every updatePhotoAdapter call replaces it with a new
     * instance, so listeners and settings must be reapplied there rather than set once.
     */
    private GalleryGroupAdapter photoAdapter;
    private ArrayList<String> presentedPhotoListInTheBook = new ArrayList<>();
    private IxritraStoriesCallBackListener storiesCallBackListener;
    /**
     * Flattened grid rows: each timestamp group adds a GalleryGroupTitle followed by its photos
     * that pass the current category, newest group first.
     */
    private List<GalleryItem> galleryItems = new ArrayList<>();
    /**
     * Source photos that loadGalleryGroups groups and classifies.
     */
    private List<GalleryPhoto> galleryPhotos = new ArrayList<>();
    /**
     * Photos the user has toggled on; membership is tested with contains and remove, so it depends
     * on GalleryPhoto equality.
     */
    private List<GalleryItem> galleryItemsSelected = new ArrayList<>();
    /**
     * Scratch index from exact timestamp to photos, cleared and rebuilt at the start of each
     * loadGalleryGroups call.
     */
    private Map<Long, List<GalleryPhoto>> galleryItemsMap = new HashMap<>();
    /**
     * Active filter; ALL keeps every photo, and any other value keeps only photos classified into
     * that category.
     */
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    private boolean analyzing = false;
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private StoriesAdapterForPhotoBooks recentCollectionAdapter;
    public ProgressDialog mProgressDialog;
    /**
     * Set when closeAnimation runs; after that, updateView returns before touching the banner,
     * except for the collection-count check, which runs before this flag is read.
     */
    private boolean animationClosed = false;
    /**
     * Polling timer created in onCreateView, held here so onDestroyView can cancel it when the
     * view goes away.
     */
    private Timer progressTimer;
    /**
     * Loaded lazily from the default shared preferences on the first closeAnimation call.
     */
    private SharedPreferences preferences;
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    /**
     * The host context must implement IxritraStoriesCallBackListener. Otherwise attaching throws
     * a ClassCastException naming the context.
     */
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            storiesCallBackListener = (IxritraStoriesCallBackListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement StoriesCallBackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        // The outer try catches any Throwable, including a missing activity or selected product,
        // so the album engine start and group-mode reset below still run when cover preparation
        // cannot.
        try {
            Log.i(TAG, "onCreate: printType: " +  ((StoryApplication) getActivity().getApplication()).getSelectedProduct().getPrintType());
            // The template and default cover work below runs only for the "ixritra" print type.
            if(((StoryApplication) getActivity().getApplication()).getSelectedProduct().getPrintType().equals("ixritra")) {
                try {
                    TemplateUtil.updateIxritraInformation(getContext());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    // The dialog is shown before the download adapter is registered and is hidden
                    // only from onFinishedDownload, onErrorDownload, the already-cached branch or
                    // the catch, so a started download depends on one of those callbacks to close
                    // it.
                    showProgressDialog();
                    // The adapter is set on the engine singleton and replaces any adapter set
                    // earlier; the null-activity checks inside it cover callbacks that arrive
                    // after the fragment has detached.
                    IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                        @Override
                        public void onStartedDownload(String templateId) {
                            Log.i(TAG, "onCreate: checkAndDownloadDefaultCover: onStartedDownload: ");

                        }

                        @Override
                        public void onFinishedDownload(String templateId) {
                            // Each callback re-posts its work to the UI thread before touching the
                            // adapter or dialog, and returns silently when the fragment no longer
                            // has an activity.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "onCreate: checkAndDownloadDefaultCover: onFinishedDownload: ");

                                    // recentCollectionAdapter is created only in onCreateView, so
                                    // it can still be null if the download finishes first.
                                    if (recentCollectionAdapter != null) {
                                        recentCollectionAdapter.notifyDataSetChanged();
                                    }

                                    hideProgressDialog();


                                }
                            });

                        }

                        @Override
                        public void onProgressDownload(String templateId, int progress) {
                            Log.i(TAG, "onCreate: checkAndDownloadDefaultCover: onProgressDownload: ");
                        }

                        @Override
                        public void onErrorDownload(String templateId,int errorCode) {

                            final Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "onCreate: checkAndDownloadDefaultCover: onErrorDownload: templateId: " + templateId);


                                    hideProgressDialog();


                                }
                            });
                        }
                    });

                    Log.i(TAG, "onCreate: there is a no default cover > download cover!");
                    // The product id keys the default-cover map; a null entry means no default
                    // cover is cached yet for the selected product.
                    int productId = ((StoryApplication) ((AppCompatActivity) getContext()).getApplication()).getSelectedProduct().getId();
                    Log.i(TAG, "onCreate: TemplateUtil.getMapDefaultCoverTemplate().get(productId): " + TemplateUtil.getMapDefaultCoverTemplate().get(productId));

                    if (TemplateUtil.getMapDefaultCoverTemplate().get(productId) == null) {
                        // clear the template data before downloading the default cover again
                        TemplateUtil.getLabels().clear();
                        TemplateUtil.getLabelList().clear();
                        TemplateUtil.getTemplates().clear();

                        // default cover handling
                        TemplateUtil.checkAndDownloadDefaultCover(getContext(), null);
                    } else {
                        // The cover is already known, so the dialog closes at once and the
                        // collection rows are refreshed to show it.
                        hideProgressDialog();
                        if (recentCollectionAdapter != null) {
                            recentCollectionAdapter.notifyDataSetChanged();
                        }

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


        // Launch AlbumEngine in background to create collections and photo books
        EventEngine.startAlbumEngineEventsOnly(getActivity(), EngineUtils.getSpecialCaseProcessorSaveExParams(getActivity()), "ALBUM_STORY_DEMO_TRIGGER");

        // leave the group collections mode.
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        // Both lists are wired here, so the adapters and the timer exist only between this call
        // and onDestroyView.
        View rootView = inflater.inflate(R.layout.fragment_stories_for_books, container, false);

        loadingProgress = rootView.findViewById(R.id.loadingProgress);
        // The collection adapter and its click listeners are set up before rVRecentEvents is
        // attached to it.
        recentCollectionAdapter = new StoriesAdapterForPhotoBooks(getActivity(), false);
        recentCollectionAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions run one ahead of the indexes accepted by get(), so position 1
                // maps to collection index 0; long clicks and deleteItem apply the same shift.
                int index = position -1;
                // show the collection detail
                collection = recentCollectionAdapter.get(index);
                storiesCallBackListener.onIxriTraStoryClicked(index, collection);
            }
        });

        recentCollectionAdapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position -1;
                Log.i(TAG, "onItemLongClick: position: " + index);
                // The host is put into group mode first, then every row is refreshed so it redraws
                // in that mode, then the pressed row is reported so the host can update its group
                // button; returning true reports the long click as consumed.
                storiesCallBackListener.onStartGroupCollectionMode();
                // update the views
                recentCollectionAdapter.notifyDataSetChanged();

                storiesCallBackListener.onUpdateGroupButton(index, String.valueOf(id));

                return true;
            }
        });

        rVRecentEvents = rootView.findViewById(R.id.rVRecentEvents);
        rVRecentEvents.setHasFixedSize(true);
        // A one-span grid lays the collections out as a single column.
        rVRecentEvents.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rVRecentEvents.setAdapter(recentCollectionAdapter);

        rvPhotoSelected = rootView.findViewById(R.id.rvPhotoSelected);
        // Builds the photo grid from whatever galleryItems holds now, which stays empty until
        // applyFilter triggers loadGalleryGroups.
        updatePhotoAdapter();

        try {
            final TextSwitcher textSwitcher = rootView.findViewById(R.id.text_progress);
            final ImageView imageView = rootView
                    .findViewById(R.id.image_animation);
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The cast assumes the image's drawable is an AnimationDrawable; if it is not, the
            // exception is caught below and neither the animation nor the timer is set up.
            AnimationDrawable imageViewAnimation = (AnimationDrawable) imageView
                    .getDrawable();

            imageViewAnimation.start();

            final Timer mTimer = new Timer();
            progressTimer = mTimer;
            // Fires immediately and then every 500 ms on the timer's own thread; each tick reads
            // preparation progress on the UI thread and passes it to updateView, which cancels
            // this timer once the banner closes.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int progress = IxriTraUiEngine.getInstance().getPrepareCollectionsProgress(getContext(), null);
                                        updateView(imageView, textSwitcher, progress, mTimer);
                                    }catch (Throwable e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }, 0, 500);

            // Runs once synchronously with progress 0 so the banner and first message appear
            // before the first timer tick is delivered.
            updateView(imageView, textSwitcher, 0, mTimer);
        }catch (Throwable e){
            e.printStackTrace();
        }


        return rootView;
    }

    /**
     * Rebuilds galleryItems from galleryPhotos for the current category, then rebuilds the grid
     * adapter; groups are keyed by exact timestamp value, so photos share a group only when their
     * timestamps are identical.
     */
    private void loadGalleryGroups() {
        Log.i(TAG, "loadGalleryGroups: category = " + category);

        galleryItems.clear();
        galleryItemsMap.clear();

        // Group by timestamp.

        for (GalleryPhoto item: galleryPhotos) {
            long time = item.getTimestamp();
            if (galleryItemsMap.containsKey(time)) {
                List<GalleryPhoto> items = galleryItemsMap.get(time);
                if (items != null) {
                    items.add(item);
                }
            } else {
                List<GalleryPhoto> items = new ArrayList<>();
                galleryItemsMap.put(time, items);
                items.add(item);
            }
        }

        // Keys are sorted in descending order so the newest group comes first, e.g. timestamps
        // 300, 100, 200 become groups 300, 200, 100.
        List<Long> timeSlotList = new ArrayList<>(galleryItemsMap.keySet());
        Collections.sort(timeSlotList, Collections.reverseOrder());

        for (Long timeSlot: timeSlotList) {
            List<GalleryPhoto> items = galleryItemsMap.get(timeSlot);
            if (items != null) {

                // This local list shadows the field of the same name; the field is reached only
                // through this.galleryItems below.
                List<GalleryItem> galleryItems = new ArrayList<>();

                for (GalleryPhoto item : items) {
                    int width = item.getWidth();
                    int height = item.getHeight();

                    // Classification by pixel size: 1000x1000 is SQUARE, 4000x2000 is PANORAMA
                    // because the width is at least twice the height, 3000x2000 is WIDE and
                    // 2000x3000 is TALL; a 0x0 photo counts as SQUARE.
                    if (width == height) {
                        item.setCategory(MediaPicker.Category.SQUARE);
                    } else if (width >= height*2) {
                        item.setCategory(MediaPicker.Category.PANORAMA);
                    } else if (width > height) {
                        item.setCategory(MediaPicker.Category.WIDE);
                    } else {
                        item.setCategory(MediaPicker.Category.TALL);
                    }

                    // Each call overwrites the category of every photo, including those the filter
                    // then drops.
                    if (category == MediaPicker.Category.ALL) {
                        galleryItems.add(item);
                    } else if (category == item.getCategory()) {
                        galleryItems.add(item);
                    }

                }

                // A title row is added only when at least one photo in the group passes the
                // filter, so filtering never leaves an empty heading.
                if (!galleryItems.isEmpty()) {
                    GalleryGroupTitle title = new GalleryGroupTitle(timeSlot);
                    this.galleryItems.add(title);
                    this.galleryItems.addAll(galleryItems);
                    Log.i(TAG, "loadGalleryGroups: title = " + title.getTitle() + " size = " + galleryItems.size());
                }

            }
        }

        updatePhotoAdapter();
    }

    /**
     * Creates a fresh GalleryGroupAdapter, pushes the current items, selection, disabled and
     * preselected items and category into it, attaches the click handlers, and installs it with
     * its own layout manager on rvPhotoSelected.
     */
    private void updatePhotoAdapter() {
        Log.i(TAG, "updatePhotoAdapter: category = " + category);

        // The second constructor argument is 4 for ALL, SQUARE and TALL, 3 for WIDE and 2 for
        // PANORAMA; a category outside these leaves photoAdapter as the previous instance, or null
        // on the first call.
        if (category == MediaPicker.Category.ALL || category == MediaPicker.Category.SQUARE
                || category == MediaPicker.Category.TALL) {
            photoAdapter = new GalleryGroupAdapter(getActivity(), 4);
        } else if (category == MediaPicker.Category.WIDE) {
            photoAdapter = new GalleryGroupAdapter(getActivity(), 3);
        } else if (category == MediaPicker.Category.PANORAMA) {
            photoAdapter = new GalleryGroupAdapter(getActivity(), 2);
        }

        // requestCode, disabledItems and preSelectedItems are inherited from
        // PhotoPickerSourceFragment.
        if (requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            photoAdapter.setCoverSelectionMode(true);
        }

        PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
        // The activity's current cover is handed to the new adapter so the rebuilt grid still
        // marks it.
        if (activity != null && activity.getCoverPhoto() != null) {
            final String coverPhoto = activity.getCoverPhoto().getMediaPath();
            photoAdapter.setCoverPhoto(coverPhoto);
        }

        photoAdapter.setGalleryItems(galleryItems);
        photoAdapter.setSelectedGalleryItems(galleryItemsSelected);
        photoAdapter.setDisabledItems(disabledItems);
        photoAdapter.setPreSelectedItems(preSelectedItems);
        photoAdapter.setCategory(category);
        photoAdapter.setOnItemClickListener(new GalleryGroupAdapter.OnItemClickListener() {
            @Override
            public void onTitleClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onTitleClick: position = " + position);
            }

            @Override
            public void onCoverClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onCoverClick: position = " + position);
                final GalleryPhoto coverItem = (GalleryPhoto) item;
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    // The old cover's row is looked up before the activity's cover is replaced,
                    // and both that row and the clicked one are redrawn so the mark moves; indexOf
                    // returns -1 when the old cover is not in galleryItems.
                    int previousCoverIndex = galleryItems.indexOf(activity.getCoverPhoto());
                    Log.i(TAG, "onCoverClick: previousCoverIndex = " + previousCoverIndex);
                    final String coverPhoto = coverItem.getMediaPath();
                    activity.setCoverPhoto(coverItem);
                    photoAdapter.setCoverPhoto(coverPhoto);
                    photoAdapter.notifyItemChanged(position);
                    photoAdapter.notifyItemChanged(previousCoverIndex);
                }
            }

            @Override
            public void onItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onItemClick: position = " + position);
                GalleryPhoto galleryItem = (GalleryPhoto) item;
                // A tap toggles the photo in or out of galleryItemsSelected, and only the tapped
                // row is redrawn.
                if (galleryItemsSelected.contains(galleryItem)) {
                    galleryItemsSelected.remove(galleryItem);
                } else {
                    galleryItemsSelected.add(galleryItem);
                }
                Log.i(TAG, "onItemClick: selectedItems = " + galleryItemsSelected.size());
                photoAdapter.notifyItemChanged(position);
            }

            @Override
            public void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {

                Log.i(TAG, "onLongClick: position = " + position);
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    // Grid layout is suppressed while the preview shows and resumed in
                    // onTouchReleased, so the two calls must stay paired.
                    rvPhotoSelected.suppressLayout(true);
                    activity.showPhotoPreview((GalleryPhoto) item, view);
                }
            }

            @Override
            public void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onTouchReleased:");
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    activity.hidePhotoPreview((GalleryPhoto) item, view);
                    rvPhotoSelected.suppressLayout(false);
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
            public void onTouchMoved(View view, GalleryGroupAdapter adapter, int position, GalleryItem item, MotionEvent event) {
                Log.i(TAG, "onTouchMoved:");
                PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                if (activity != null) {
                    // Touch movements are passed on so the activity can zoom the preview that
                    // onLongClick opened.
                    activity.zoomPreview((GalleryPhoto) item, view, event);
                }
            }
        });
        rvPhotoSelected.setHasFixedSize(true);
        // The layout manager comes from the adapter so that it matches the adapter's column
        // setting.
        final CustomFlexboxLayoutManager layoutManager =  photoAdapter.createLayoutManager(getActivity());
        rvPhotoSelected.setLayoutManager(layoutManager);
        rvPhotoSelected.setAdapter(photoAdapter);

        photoAdapter.notifyDataSetChanged();




    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();
        // The list-click adapter is set on the engine singleton on every resume, replacing
        // whatever another screen installed in the meantime.
        IxriTraUiEngine.getInstance().setListClickAdapter(new IxriTraUiEngine.ListClickAdapter() {
            @Override
            public void onCheckedChanged(int position, String collectionId) {
                Log.i(TAG, "changedCheckedCollectionIdList: size: " + IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size());
                // The position is passed through unchanged here, while deleteItem subtracts one
                // before looking up the collection.
                storiesCallBackListener.onUpdateGroupButton(position, collectionId);
            }

            @Override
            public void onClickUngroup(int position, String collectionId) {
                Log.i(TAG, "onClickGroupedCollection: position: " + position + ", collectionId: " + collectionId);
            }

            @Override
            public void onClickDelete(View view, final int position) {
                Log.i(TAG, "onClickDelete: position: " + position);
                deleteItem(view, position);
            }

            @Override
            public void onCloseSlide(int position) {
                Log.i(TAG, "onCloseAllSlide: position: " + position);
            }

            @Override
            public void onTouchDownRearrangeHandle(int position) {
                Log.i(TAG, "onTouchDownRearrangeHandle: position: " + position);
            }

            @Override
            public void onTouchUpRearrangeHandle(int position) {
                Log.i(TAG, "onTouchUpRearrangeHandle: position: " + position);
            }
        });
        if (recentCollectionAdapter != null) {
            // Adapter resume and pause follow the fragment's own lifecycle here and in onPause.
            recentCollectionAdapter.onResume(getActivity(), false);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause: ");
        if (recentCollectionAdapter != null) {
            recentCollectionAdapter.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops ticks that would otherwise keep polling progress and updating
        // views the fragment no longer owns.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Matches a photo by thumb path only: a new GalleryPhoto carrying just that path is used for
     * contains, indexOf and remove, so matching relies on GalleryPhoto equality treating such a
     * probe as equal to the listed photo. Adding redraws the matching grid row; removing redraws
     * nothing.
     */
    void onPhotoSelectionChanged(String path) {
        Log.i(TAG, "onPhotoSelectionChanged: path = " + path);
        GalleryPhoto item = new GalleryPhoto();
        item.setThumbPath(path);
        if (!galleryItemsSelected.contains(item)) {
            galleryItemsSelected.add(item);
            int index = galleryItems.indexOf(item);
            photoAdapter.notifyItemChanged(index);
        } else {
            galleryItemsSelected.remove(item);
        }
    }

    @Override
    void addSelectedPhoto(final GalleryPhoto item) {
    }

    @Override
    void removeSelectedPhoto(final GalleryPhoto item) {
    }

    @Override
    void applyFilter(final MediaPicker.Category aCategory) {
        Log.i(TAG, "applyFilter: ");

        // Changing the category regroups the photos and recreates the grid adapter with the
        // matching column setting.
        category = aCategory;
        loadGalleryGroups();
    }

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed: ");
        // In group mode the press only leaves that mode and refreshes the rows; false tells the
        // caller the press was handled here, true lets the parent handle it.
        if(IxriTraUiEngine.getInstance().isGroupCollectionsMode()){
            // show the default view.
            storiesCallBackListener.onStopGroupCollectionMode();
            recentCollectionAdapter.notifyDataSetChanged();
            // cancel the back pressed.
            return false;
        }
        return true; // handle by the parent
    }

    /**
     * Runs on the UI thread for each timer tick and once directly from onCreateView. It closes the
     * banner when the collection list reaches five items or progress reaches 101, keeps a running
     * time estimate, and picks one message per 20-point progress band.
     */
    private void updateView(final ImageView imageView, final TextSwitcher textSwitcher, int progress, final Timer mTimer ) {
        Log.i(TAG, "updateView: progress: " + progress + ", animationClosed: " + animationClosed);
        if(recentCollectionAdapter != null && recentCollectionAdapter.getItemCount() >= 5){
            // close the animation once at least 5 collections are found.
            closeAnimation(imageView, textSwitcher);
            // cancel the timer!
            try {
                mTimer.cancel();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (animationClosed) {
            return;
        }
        if(progress > 0){
            // The first positive reading sets the baseline; later readings above it set estimation
            // to elapsed milliseconds times 100 divided by points gained, e.g. 30,000 ms from 10
            // to 20 gives 300,000 ms per 100 points.
            if(startTime < 0){
                startTime = System.currentTimeMillis();
                startProgress = progress;
            } else if(progress > startProgress) {
                long now = System.currentTimeMillis();
                estimation = (now - startTime) * 100 / (progress - startProgress);
            }
        }
        // Any value other than 101 keeps the banner visible; 101 closes it and cancels the timer,
        // but the message below is still chosen and set.
        if (progress != 101) {
            imageView.setVisibility(View.VISIBLE);
            textSwitcher.setVisibility(View.VISIBLE);
        } else {
            closeAnimation(imageView, textSwitcher);
            // cancel the timer!
            try {
                mTimer.cancel();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        String str = null;

        if (progress < 20) {
            str = getString(R.string.txt_generating_collections___);
        } else if (progress < 40) {
            // Remaining minutes is (100 - progress) percent of estimation, rounded up: at progress
            // 30 with estimation 300,000 ms, 70 * 300,000 / 100 = 210,000 ms = 3.5 minutes, shown
            // as 4.
            str = getString(R.string.txt_you_have_many_photos__we_need__d_minutes___, (int) Math.ceil(((100 - progress) * 1.0f * estimation / 100 / 1000f / 60f)));
        } else if (progress < 60) {
            str = getString(R.string.txt_don_t_worry__this_only_happens_once___);
        } else if (progress < 80) {
            str = getString(R.string.txt_we_are_getting_to_know_you___);
        } else {
            str = getString(R.string.txt_almost_there__collating_stories___);
        }
        // Only a differing message is set, so repeated ticks in the same band do not switch the
        // displayed view again.
        final CharSequence text = ((TextView) textSwitcher.getCurrentView()).getText();
        if (!str.equals(text)) {
            textSwitcher.setText(str);
        }

    }

    /**
     * Hides the banner and marks it closed. It then either shows the one-time created-collections
     * dialog, whose dismissal starts the activity's help journey, or starts the help journey at
     * once if the dialog has been shown before.
     */
    private void closeAnimation(ImageView imageView, TextSwitcher textSwitcher) {
        // Stack frame 3 is logged to record which caller closed the banner.
        Log.d(TAG, "closeAnimation: " + Thread.currentThread().getStackTrace()[3]);

        imageView.setVisibility(View.GONE);
        textSwitcher.setVisibility(View.GONE);
        animationClosed = true;
        // show the created collections notice only once
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        if (preferences.getBoolean(KEY_SHOW_NOTICE_CREATED_COLLECTIONS, true)) {
            CreatedCollectionsDialog dialog = new CreatedCollectionsDialog(getContext(), new CreatedCollectionsDialog.ClickListener() {
                @Override
                public void onClickCheckThemOut() {
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
                    if (activity != null) {
                        activity.startHelpJourney();
                    }
                }
            });
            dialog.show();
            // The flag is cleared as soon as the dialog is shown, not when it is dismissed.
            preferences.edit().putBoolean(KEY_SHOW_NOTICE_CREATED_COLLECTIONS, false).apply();
        } else {
            PhotoPickerActivity activity = (PhotoPickerActivity) getActivity();
            if (activity != null) {
                activity.startHelpJourney();
            }
        }
    }

    /**
     * Runs every saved project of the selected product through TemplateUtil.validateIxritraCover
     * behind the progress dialog. It then shows ChangedToDefaultCoverDialog when the invalid-cover
     * count kept by TemplateUtil is above zero.
     */
    private void checkAndUpdateBookCover() {
        Log.i(TAG, "checkAndUpdateBookCover: ");
        showProgressDialog();
        try {
            List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionList = CollectionMediaDescriptorDatabase.Collections.queryAllCollectionWithIxriTra(getContext());
            if (collectionList != null && collectionList.size() > 0) {
                Log.i(TAG, "checkAndUpdateBookCover: collectionList.size(): " + collectionList.size());

                // default the value "0".
                TemplateUtil.setNumOfInvalidCover(0);

                // Collections with no saved entry for the selected product are skipped.
                for (final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra : collectionList) {
                    CollectionMediaDescriptorDatabase.IxriTra savedIxriTra = collectionWithIxriTra.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(getContext()));
                    if (savedIxriTra != null) {
                        Log.i(TAG, "checkAndUpdateBookCover: savedIxriTra.getCoverTemplate(): " + savedIxriTra.getCoverTemplate());
                        TemplateUtil.validateIxritraCover(getContext(), savedIxriTra);

                    }
                }
                // The progress dialog is hidden in the success, empty-list and Exception paths
                // alike.
                hideProgressDialog();

                if(TemplateUtil.getNumOfInvalidCover() > 0){
                    ChangedToDefaultCoverDialog dialog = new ChangedToDefaultCoverDialog(getContext());
                    dialog.show();
                }

            } else {
                hideProgressDialog();
            }
        } catch (Exception e) {
            // Clean up
            hideProgressDialog();
            e.printStackTrace();
        }
    }

    /**
     * The dialog is built once and reused; it cannot be cancelled by back or outside taps, so only
     * hideProgressDialog closes it. Exceptions while building or showing it are logged and
     * ignored.
     */
    public void showProgressDialog(){

        try {
            Log.i(TAG, "showProgressDialog: ");
            if(mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getContext(), R.style.aiBooksProgressDialogStyle);

                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Dismisses only when the dialog is showing, so repeated calls, or calls before any show, do
     * nothing.
     */
    public void hideProgressDialog(){
        try {
            Log.i(TAG, "hideProgressDialog: ");
            if(mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null until onCreateView has run.
     */
    public RecyclerView getRecyclerViewRecentEvents() {
        return rVRecentEvents;
    }

    /**
     * Callbacks the host context must implement, as checked in onAttach; the fragment calls them
     * for collection clicks, for entering and leaving group mode, and for group-button updates.
     */
    public interface IxritraStoriesCallBackListener {

        void onIxriTraStoryClicked(int position, CollectionMediaDescriptorDatabase
                .CollectionWithIxriTra collection);

        void onStartGroupCollectionMode();

        void onStopGroupCollectionMode();

        void onUpdateGroupButton(int position, String itemId);
    }
    /**
     * Wall-clock time of the first positive progress reading; -1 means none has been seen yet,
     * which tells updateView to record the baseline.
     */
    private long startTime = -1;
    /**
     * Progress value recorded together with startTime as the estimation baseline.
     */
    private int startProgress = -1;
    /**
     * Estimated milliseconds for 100 progress points, derived from the rate since the baseline; it
     * stays 0 until progress rises above startProgress, so the minutes message shows 0 until then.
     */
    private long estimation = 0;

    /**
     * Slides the row out over 300 ms and, after the same delay, asks the engine to hide the
     * collection at position - 1; the Handler binds to the calling thread's Looper, so the call
     * must come from a thread that has one.
     */
    private void deleteItem(View view, final int position){

        try {
            // requireContext throws when the fragment is detached; that is caught below, so no
            // animation runs and nothing is hidden.
            Animation anim = AnimationUtils.loadAnimation(requireContext(), android.R.anim.slide_out_right);
            anim.setDuration(300);
            view.startAnimation(anim);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // hide the collection once the slide-out animation has finished
                    IxriTraUiEngine.getInstance().hideCollection(getActivity(), recentCollectionAdapter.get(position-1).getCollection());
                }
            }, anim.getDuration());


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
