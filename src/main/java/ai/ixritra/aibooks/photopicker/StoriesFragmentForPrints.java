/*
 * Lists story collections and, when one is tapped, turns its media into a date-grouped photo
 * gallery in which the user picks photos up to the host activity's limit. The tap handler fetches
 * the media paths and builds a GalleryPhoto for each path, with size and timestamps, on the UI
 * thread. loadGalleryGroups then groups, sorts and filters those photos into galleryItems, and
 * updatePhotoAdapter binds the result to rvPhotoSelected. Each selection change is reported
 * through StoriesCallBackListener, which the host context must implement. While collections are
 * still being prepared, a 500 ms timer polls the engine's progress and shows an animation with a
 * changing message until preparation finishes or at least five collections exist.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.dialog.CreatedCollectionsDialog;
import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.screen.StoriesAdapterForPrints;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.ee.EventEngine;
import com.dranoto.engine.utils.EngineUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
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
import java.util.Timer;
import java.util.TimerTask;

/**
 * requestCode, disabledItems and preSelectedItems, used below, are not declared here and are
 * inherited from PhotoPickerSourceFragment; applyFilter, removeSelectedPhoto and addSelectedPhoto
 * override its hooks.
 */
public class StoriesFragmentForPrints extends PhotoPickerSourceFragment {

    private static final String TAG = "StoriesFragmentForPrints";
    private ProgressBar loadingProgress;
    /**
     * Feeds rVRecentEvents with the collection list; its click positions are one higher than the
     * collection indexes passed to get().
     */
    private StoriesAdapterForPrints recentCollectionAdapter;
    private RecyclerView rVRecentEvents;
    private RecyclerView rvPhotoSelected;
    /**
     * Set on each collection tap and null before the first one; onAiHelpConfirmed dereferences it,
     * so it needs a tap to have happened first.
     */
    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection;
    private StoriesCallBackListener storiesCallBackListener;
    private SharedPreferences preferences;

    private GalleryGroupAdapter photoAdapter;
    /**
     * Distinct file paths of the tapped collection's media, rebuilt on every onMediaList callback
     * and reversed in place before photos are built from it.
     */
    private ArrayList<String> presentedPhotoListInTheBook = new ArrayList<>();
    /**
     * Flat list shown by photoAdapter: each group title is followed by that group's photos, so an
     * index here is an adapter position for notifyItemChanged.
     */
    private List<GalleryItem> galleryItems = new ArrayList<>();
    /**
     * Every photo built from tapped collections; loadGalleryGroups regroups from this list on each
     * filter change, and onBackPressed is where it is cleared.
     */
    private List<GalleryPhoto> galleryPhotos = new ArrayList<>();
    /**
     * Photos the user has selected. Membership tests use GalleryPhoto.equals, and the list
     * survives regrouping, filter changes and going back to the collection list.
     */
    private List<GalleryItem> galleryItemsSelected = new ArrayList<>();
    /**
     * Scratch map from a day-truncated timestamp to that day's photos, cleared and refilled by
     * each loadGalleryGroups call.
     */
    private Map<Long, List<GalleryPhoto>> galleryItemsMap = new HashMap<>();
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    private boolean analyzing = false;
    /**
     * Kept so that onDestroyView can cancel the polling timer started in onCreateView.
     */
    private Timer progressTimer;
    /**
     * The host context must implement this; onAttach enforces it. onStoriesItemClicked fires both
     * when a photo is added and when it is removed, so it works as a toggle notice rather than an
     * add.
     */
    public interface StoriesCallBackListener {

        void onStoriesClicked(int position, String title);
        void onStoriesItemClicked(GalleryPhoto galleryPhoto);
        void onMaximumReached();
        void onStoryAiProgressUpdate(int progress);
        void onMediaListReady();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast at attach time with a clearer message, because every selection path below
        // calls storiesCallBackListener without a null check.
        try {
            //set instance of listener that can be used to notify user events.
            storiesCallBackListener = (StoriesCallBackListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement StoriesCallBackListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);
        EventEngine.startAlbumEngineEventsOnly(getActivity(), EngineUtils.getSpecialCaseProcessorSaveExParams(getActivity()), "ALBUM_STORY_DEMO_TRIGGER");
        // The returned progress is ignored here, and the runnable does nothing. The timer in
        // onCreateView later polls the same call with a null callback to read the progress value.
        IxriTraUiEngine.getInstance().getPrepareCollectionsProgress(getActivity(), new Runnable() {
            @Override
            public void run() {

            }
        });
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_stories_for_prints, container, false);

        this.loadingProgress = view.findViewById(R.id.loadingProgress);
        recentCollectionAdapter = new StoriesAdapterForPrints(getActivity(), false);
        recentCollectionAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // the adapter position is offset by one from the collection index
                int collectionIndex = pos - 1;


                // Stored in the field because onAiHelpConfirmed uses the last tapped collection. A
                // null title falls back to the txt_my_book string for the name passed to the
                // listener.
                collection = recentCollectionAdapter.get(collectionIndex);
                String eventName;
                if (collection.getTitle() == null) {
                    eventName = getContext().getResources().getString(R.string.txt_my_book);
                } else {
                    eventName = collection.getTitle();
                }

                storiesCallBackListener.onStoriesClicked(collectionIndex, eventName);

                try {
                    // Only for calendar products is the tapped collection's id recorded on the
                    // application. Any failure is printed and does not stop the media load below.
                    if (ProductUtils.isCalendarForSelectedProduct(getContext())) {
                        if (collection != null && collection.getCollectionId() != null) {

                            ((StoryApplication) getActivity().getApplication()).setCurrentSourceCollectionId(collection.getCollectionId());
                        }
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }

                IxriTraUiEngine.getInstance().getMediaList(getActivity(), collection.getCollectionId(), new IxriTraUiEngine.OnMediaListCallback() {
                    @Override
                    public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                        Log.i(TAG, "onMediaList: mediaList.size = " + mediaList.size());
                        presentedPhotoListInTheBook.clear();
                        for (CollectionMediaDescriptorDatabase.Media media : mediaList) {
                            Log.d(TAG, "onMediaList: path = " + media.getFilePath());
                            // Removes duplicate paths and keeps each path's first position, so [a,
                            // b, a] becomes [a, b].
                            if (!presentedPhotoListInTheBook.contains(media.getFilePath())) {
                                presentedPhotoListInTheBook.add(media.getFilePath());
                            }
                        }
                        // View.post runs the photo building and view changes on the UI thread,
                        // whatever thread delivered onMediaList.
                        loadingProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                rvPhotoSelected.setVisibility(View.VISIBLE);
                                // Reverses in place, so [a, b, c] becomes [c, b, a]. Later sorting
                                // is by date, and since Collections.sort is stable, this order
                                // only decides between photos with equal full timestamps.
                                Collections.reverse(presentedPhotoListInTheBook);
                                for (String mediaPath : presentedPhotoListInTheBook) {
                                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                                    galleryPhoto.setMediaPath( mediaPath);
                                    galleryPhoto.setThumbPath(mediaPath);

                                    // The array holds width, height and rotation in degrees. For
                                    // 90 and 270 the stored dimensions are swapped, so a 4000 x
                                    // 3000 image at 90 becomes width 3000 and height 4000. Any
                                    // other rotation leaves the size unset.
                                    int[] sizeAndOrientation = MediaPicker.INSTANCE.getDataSource(getContext()).getSizeAndOrientation(mediaPath);
                                    int w = sizeAndOrientation[0];
                                    int h = sizeAndOrientation[1];
                                    int o = sizeAndOrientation[2];
                                    Log.i(TAG, "onMediaList: size = " + w + " x " + h + " orientation = " + o);
                                    if (w > 0 && h > 0) {
                                        switch (o) {
                                            case 90:
                                                // portait mode
                                                galleryPhoto.setWidth(h);
                                                galleryPhoto.setHeight(w);
                                                break;
                                            case 180:
                                                // landscape mode (flip)
                                                galleryPhoto.setWidth(w);
                                                galleryPhoto.setHeight(h);
                                                break;
                                            case 270:
                                                // portait mode (flip)
                                                galleryPhoto.setWidth(h);
                                                galleryPhoto.setHeight(w);
                                                break;
                                            case 0:
                                                // landscape mode
                                                galleryPhoto.setWidth(w);
                                                galleryPhoto.setHeight(h);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // If the data source reports no usable size, the image
                                        // file is decoded for its bounds. A null result leaves the
                                        // width and height at GalleryPhoto's defaults.
                                        RectF rectF = MediaUtils.decodeImageFileForSize(getContext(), mediaPath);
                                        if (rectF != null) {
                                            galleryPhoto.setWidth((int) rectF.width());
                                            galleryPhoto.setHeight((int) rectF.height());
                                        }
                                    }
                                    // fullTimestamp keeps the exact moment. timestamp is truncated
                                    // to the day by formatting with the date-only dateFormat and
                                    // parsing the result back, so shots at 09:15 and 18:40 on the
                                    // same day share one timestamp and land in one group.
                                    try {
                                        String dateTaken = MediaUtils.getDateTaken(mediaPath);
                                        if (dateTaken != null) {
                                            Date date = SIMPLE_DATE_FORMAT.parse(dateTaken);
                                            if (date != null) {
                                                galleryPhoto.setFullTimestamp(date.getTime());
                                                String format = dateFormat.format(date);
                                                Date formatDate = dateFormat.parse(format);
                                                if (formatDate != null) {
                                                    galleryPhoto.setTimestamp(formatDate.getTime());
                                                }
                                            }
                                        } else {
                                            // Without a date-taken string, the file's
                                            // last-modified time is used.
                                            // DateFormat.format(Object) accepts the Long as
                                            // milliseconds.
                                            File file = new File(mediaPath);
                                            galleryPhoto.setFullTimestamp(file.lastModified());
                                            String format = dateFormat.format(file.lastModified());
                                            Date formatDate = dateFormat.parse(format);
                                            if (formatDate != null) {
                                                galleryPhoto.setTimestamp(formatDate.getTime());
                                            }
                                        }
                                    } catch (ParseException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    galleryPhotos.add(galleryPhoto);
                                }
                                // Grouping must finish before the listener is told that the list
                                // is ready, because loadGalleryGroups also rebinds photoAdapter.
                                loadGalleryGroups();

                                storiesCallBackListener.onMediaListReady();
                            }
                        });



                    }
                });



                // Hides the collection list at once, before the media callback arrives;
                // onBackPressed restores it.
                rVRecentEvents.setVisibility(View.GONE);

            }
        });
        recentCollectionAdapter.setOnItemLongClickListener(null);

        rVRecentEvents = (RecyclerView) view.findViewById(R.id.rVRecentEvents);

        rVRecentEvents.setHasFixedSize(true);

        // A one-column grid, so each collection takes a full row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        rVRecentEvents.setLayoutManager(layoutManager);

        rVRecentEvents.setAdapter(recentCollectionAdapter);
        rvPhotoSelected = view.findViewById(R.id.rvPhotoSelected);

        // Binds an adapter with an empty galleryItems list so rvPhotoSelected has one before any
        // tap. rvPhotoSelected must already be assigned, as it is on the line above.
        updatePhotoAdapter();
        try {
            TextSwitcher textProgress = view.findViewById(R.id.text_progress);
            ImageView imageProgress = view.findViewById(R.id.image_animation);
            // A clickable view with an empty listener consumes taps on the animation, so they do
            // not fall through to the list underneath.
            imageProgress.setClickable(true);
            imageProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // The drawable must be an AnimationDrawable. Otherwise the cast throws, the outer
            // catch swallows it, and no progress timer is started.
            AnimationDrawable mFrameAnimation = (AnimationDrawable) imageProgress.getDrawable();
            mFrameAnimation.start();
            final Timer mTimer = new Timer();
            progressTimer = mTimer;
            // TimerTask runs on the timer thread, so each tick, starting at once and then every
            // 500 ms, hops to the UI thread. Ticks after the fragment is detached find no activity
            // and do nothing.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int progress = IxriTraUiEngine.getInstance()
                                                .getPrepareCollectionsProgress(getContext(), null);
                                        updateView(imageProgress, textProgress, progress, mTimer);
                                    } catch (Throwable tr) {
                                        tr.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            }, 0, 500);

            // Shows the first message right away instead of waiting for the first tick to run on
            // the UI thread.
            updateView(imageProgress, textProgress, 0, mTimer);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops further ticks once the views they update are gone.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * startProgress and startTime record the first non-zero progress sample, and -1 means no
     * sample yet.
     */
    private int startProgress = -1;
    private long startTime = -1;
    /**
     * The estimated milliseconds for a full 0 to 100 run; it stays 0 until progress has risen
     * above the first sample.
     */
    private long estimation = 0;
    /**
     * Once true, updateView skips all further updates, so the animation never reappears.
     */
    private boolean animationClosed = false;
    /**
     * Rate example: the first sample is 10 at time T and a later one is 25 at T + 30000 ms, so
     * estimation = 30000 * 100 / 15 = 200000 ms. At progress 25 the message shows ceil(75 * 200000
     * / 100 / 60000) = ceil(2.5) = 3 minutes.
     */
    private void updateView(ImageView imageProgress, TextSwitcher textProgress, int progress, Timer mTimer) {
        try {
            Log.i(TAG, "updateView: progress: " + progress + ", animationClosed: " + animationClosed);
            // With five or more collections already listed, the animation is closed and the timer
            // stopped whatever the progress. animationClosed then makes the rest of the method a
            // no-op.
            if (recentCollectionAdapter != null && recentCollectionAdapter.getItemCount() >= 5) {
                closeAnimation(imageProgress, textProgress);
                try {
                    mTimer.cancel();
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
            if (!animationClosed) {
                if (progress > 0) {
                    if (startTime < 0) {
                        startTime = System.currentTimeMillis();
                        startProgress = progress;
                    } else if (progress > startProgress) {
                        estimation = (System.currentTimeMillis() - startTime) * 100 /
                                (progress - startProgress);
                    }
                }
                // A reported value of exactly 101 is treated as finished. Every other value keeps
                // the animation and text visible.
                if (progress == 101) {
                    closeAnimation(imageProgress, textProgress);
                    try {
                        mTimer.cancel();
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                } else {
                    imageProgress.setVisibility(View.VISIBLE);
                    textProgress.setVisibility(View.VISIBLE);
                }
                String text;
                // Progress picks the message in bands of 20. Only the 20 to 39 band shows a minute
                // estimate, which reads 0 if no rate has been measured yet.
                if (progress < 20) {
                    text = getString(R.string.txt_generating_collections___);
                } else if (progress < 40) {
                    text = getString(R.string.txt_you_have_many_photos__we_need__d_minutes___, (int) Math.ceil(((100 - progress) * 1.0f * estimation / 100 / 1000f / 60f)));
                } else if (progress < 60) {
                    text = getString(R.string.txt_don_t_worry__this_only_happens_once___);
                } else if (progress < 80) {
                    text = getString(R.string.txt_we_are_getting_to_know_you___);
                } else {
                    text = getString(R.string.txt_almost_there__collating_stories___);
                }
                // Sets the text only when it changed, because each TextSwitcher.setText plays the
                // switch animation, and ticks come every 500 ms.
                if (!text.equals(((TextView) textProgress.getCurrentView()).getText())) {
                    textProgress.setText(text);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private void closeAnimation(ImageView imageAnimation, TextSwitcher textProgress) {
        try {
            // Logs one frame of the current call stack to show which path closed the animation.
            Log.d(TAG, "closeAnimation: " + java.lang.Thread.currentThread().getStackTrace()[3]);
            imageAnimation.setVisibility(View.GONE);
            textProgress.setVisibility(View.GONE);
            animationClosed = true;

            //Show dialog only at first time, one the share preference value to false
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            }

            // The flag defaults to true, so the dialog appears the first time the animation
            // closes. It is then stored as false and never shown again for this preferences file.
            if (preferences.getBoolean("show_notice_created_collections", true)) {
                CreatedCollectionsDialog dlg = new CreatedCollectionsDialog(getContext(),
                        new CreatedCollectionsDialog.ClickListener() {
                            @Override
                            public void onClickCheckThemOut() {
                            }
                        });

                dlg.show();
                preferences.edit()
                        .putBoolean("show_notice_created_collections", false)
                        .apply();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Rebuilds galleryItems from galleryPhotos. Photos are bucketed by day timestamp, days run
     * newest first and photos within a day newest first, and each photo gets a shape category.
     * Only photos matching the current filter are kept. Days left empty are skipped, and the
     * adapter is rebound at the end.
     */
    private void loadGalleryGroups() {
        Log.i(TAG, "loadGalleryGroups: category = " + category);
        galleryItems.clear();
        galleryItemsMap.clear();
        for (GalleryPhoto galleryPhoto : galleryPhotos) {
            long timestamp = galleryPhoto.getTimestamp();
            if (galleryItemsMap.containsKey(timestamp)) {
                List<GalleryPhoto> photos = galleryItemsMap.get(timestamp);
                // The null check never fails in practice, because every key is put together with a
                // non-null list.
                if (photos != null) {
                    photos.add(galleryPhoto);
                }
            } else {
                List<GalleryPhoto> photos = new ArrayList<>();
                galleryItemsMap.put(timestamp, photos);
                photos.add(galleryPhoto);
            }
        }
        List<Long> keyList = new ArrayList<>(galleryItemsMap.keySet());
        // Sorts the keys in descending order, so the most recent day comes first.
        Collections.sort(keyList, Collections.reverseOrder());
        for (Long key : keyList) {
            List<GalleryPhoto> photoList = galleryItemsMap.get(key);
            if (photoList != null) {
                Collections.sort(photoList, new Comparator<GalleryPhoto>() {
                    @Override
                    public int compare(GalleryPhoto o1, GalleryPhoto o2) {
                        return Long.compare(o2.getFullTimestamp(), o1.getFullTimestamp());
                    }
                });
                List<GalleryPhoto> groupPhoto = new ArrayList<>();
                for (GalleryPhoto galleryPhoto : photoList) {
                    int w = galleryPhoto.getWidth();
                    int h = galleryPhoto.getHeight();
                    // Shape by aspect ratio: 3000x3000 is SQUARE, 6000x3000 is PANORAMA (w >= 2h),
                    // 4000x3000 is WIDE, and 3000x4000 is TALL. A photo whose size was never set
                    // (0 x 0) counts as SQUARE.
                    if (w == h) {
                        galleryPhoto.setCategory(MediaPicker.Category.SQUARE);
                    } else if (w >= h * 2) {
                        galleryPhoto.setCategory(MediaPicker.Category.PANORAMA);
                    } else if (w > h) {
                        galleryPhoto.setCategory(MediaPicker.Category.WIDE);
                    } else {
                        galleryPhoto.setCategory(MediaPicker.Category.TALL);
                    }
                    if (category == MediaPicker.Category.ALL) {
                        groupPhoto.add(galleryPhoto);
                    } else if (category == galleryPhoto.getCategory()) {
                        groupPhoto.add(galleryPhoto);
                    }
                }

                // Runs on the filtered group before the empty check, so it also receives empty
                // lists.
                FlexLayoutType.makeFlexLayout(groupPhoto);
                if (!groupPhoto.isEmpty()) {
                    GalleryGroupTitle groupTitle = new GalleryGroupTitle(key);
                    galleryItems.add(groupTitle);
                    galleryItems.addAll(groupPhoto);
                    // The title keeps its own list of photos for onTitleClick, and each photo
                    // links back to its title so single-photo changes can refresh the title row.
                    groupTitle.getGroupPhotos().addAll(groupPhoto);
                    for (GalleryPhoto galleryPhoto : groupPhoto) {
                        galleryPhoto.setGroupTitle(groupTitle);
                    }
                    // A day's title starts selected only when every shown photo of that day is
                    // already selected, for example after a filter change.
                    if (galleryItemsSelected.containsAll(groupPhoto)) {
                        groupTitle.setSelected(true);
                    }
                    Log.i(TAG, "loadGalleryGroups: title = " + groupTitle.getTitle() + " size = " + groupPhoto.size());
                }
            }
        }
        updatePhotoAdapter();
    }
    /**
     * Parses date strings shaped as year:month:day followed by a 24-hour time. Other shapes throw
     * ParseException, which the caller catches.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    /**
     * A date-only format in the default locale. Formatting and re-parsing through it drops the
     * time of day.
     */
    private DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);

    /**
     * Builds a fresh adapter on every call, with columns by filter: 4 for ALL, SQUARE and TALL, 3
     * for WIDE and 2 for PANORAMA. Any other category keeps the previous adapter instance. It then
     * applies cover mode, selection and disabled state, the click handlers and the layout manager.
     */
    private void updatePhotoAdapter() {
        Log.i(TAG, "updatePhotoAdapter: category = " + category);
        if (category == MediaPicker.Category.ALL ||
                category == MediaPicker.Category.SQUARE ||
                category == MediaPicker.Category.TALL) {
            photoAdapter = new GalleryGroupAdapter(getActivity(), 4);
        } else if (category == MediaPicker.Category.WIDE) {
            photoAdapter = new GalleryGroupAdapter(getActivity(), 3);
        } else if (category == MediaPicker.Category.PANORAMA) {
            photoAdapter = new GalleryGroupAdapter(getActivity(), 2);
        }
        // In the cover-photo request, tapping a photo picks the cover (onCoverClick) instead of
        // toggling selection.
        if ( requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            photoAdapter.setCoverSelectionMode(true);
        }
        // The host activity must be a PhotoPickerActivity, or this cast throws ClassCastException.
        PhotoPickerActivity context = (PhotoPickerActivity)this.getActivity();
        if (context != null && context.getCoverPhoto() != null) {
            photoAdapter.setCoverPhoto(context.getCoverPhoto().getMediaPath());
        }
        photoAdapter.setGalleryItems(galleryItems);
        photoAdapter.setSelectedGalleryItems(galleryItemsSelected);
        photoAdapter.setDisabledItems(disabledItems);
        photoAdapter.setPreSelectedItems(preSelectedItems);
        photoAdapter.setCategory(category);
        photoAdapter.setOnItemClickListener(new GalleryGroupAdapter.OnItemClickListener() {
            @Override
            public void onTitleClick(View view, GalleryGroupAdapter adapter, int index, GalleryItem item) {
                Log.i(TAG, "onTitleClick: position = " + index);
                GalleryGroupTitle groupTitle = (GalleryGroupTitle) item;
                groupTitle.setSelected(!groupTitle.isSelected());
                Log.i(TAG, "onTitleClick: isSelected = " + groupTitle.isSelected());
                PhotoPickerActivity context = (PhotoPickerActivity)getActivity();
                if (context != null) {

                    for (GalleryPhoto galleryPhoto : groupTitle.getGroupPhotos()) {
                        // Photos listed in disabledItems are neither selected nor refreshed.
                        if (!disabledItems.contains(galleryPhoto.getMediaPath())) {
                            int selected = context.selection.getSelection().size();
                            int maxSelection = context.maxSelection;
                            Log.i(TAG, "onTitleClick: selected = " + selected + " maxSelection = " + maxSelection);
                            if (groupTitle.isSelected()) {
                                if (!galleryItemsSelected.contains(galleryPhoto)) {
                                    if (selected >= maxSelection) {
                                        storiesCallBackListener.onMaximumReached();

                                        break;
                                    } else {
                                        storiesCallBackListener.onStoriesItemClicked(galleryPhoto);
                                        galleryItemsSelected.add(galleryPhoto);
                                    }
                                }
                            } else {
                                if (galleryItemsSelected.contains(galleryPhoto)) {
                                    storiesCallBackListener.onStoriesItemClicked(galleryPhoto);
                                    galleryItemsSelected.remove(galleryPhoto);
                                }
                            }
                            // Reuses index for each photo's adapter position so its row redraws.
                            // The title row is refreshed after the loop.
                            index = galleryItems.indexOf(galleryPhoto);
                            photoAdapter.notifyItemChanged(index);
                        }
                    }
                    index = galleryItems.indexOf(groupTitle);
                    photoAdapter.notifyItemChanged(index);
                }
            }

            @Override
            public void onItemClick(View view, GalleryGroupAdapter adapter, int index, GalleryItem item) {
                Log.i(TAG, "onItemClick: position = " + index);
                GalleryPhoto galleryPhoto = (GalleryPhoto) item;
                galleryPhoto.getMediaPath();
                PhotoPickerActivity context = (PhotoPickerActivity)getActivity();
                if (context != null) {
                    int selected = context.selection.getSelection().size();
                    int maxSelection = context.maxSelection;
                    Log.i(TAG, "onItemClick: selected = " + selected + " maxSelection = " + maxSelection);
                    if (galleryItemsSelected.contains(galleryPhoto)) {
                        storiesCallBackListener.onStoriesItemClicked(galleryPhoto);
                        galleryItemsSelected.remove(galleryPhoto);
                    } else {
                        if (selected < maxSelection) {
                            storiesCallBackListener.onStoriesItemClicked(galleryPhoto);
                            galleryItemsSelected.add(galleryPhoto);
                        } else {
                            storiesCallBackListener.onMaximumReached();
                        }
                    }
                }

                int titleIndex = galleryItems.indexOf(galleryPhoto.getGroupTitle());
                photoAdapter.notifyItemChanged(titleIndex);
                Log.i(TAG, "onItemClick: selectedItems = " + galleryItemsSelected.size());

                photoAdapter.notifyItemChanged(index);
            }

            @Override
            public void onLongClick(View view, GalleryGroupAdapter adapter, int index, GalleryItem item) {
                Log.i(TAG, "onLongClick: position = " + index);
                PhotoPickerActivity context = (PhotoPickerActivity)getActivity();
                if (context != null) {
                    // Stops the gallery from laying out or scrolling while the preview is shown;
                    // onTouchReleased lifts this.
                    rvPhotoSelected.suppressLayout(true);
                    context.showPhotoPreview((GalleryPhoto) item, view);
                }
            }

            @Override
            public void onTouchReleased(View view, GalleryGroupAdapter adapter, int index, GalleryItem item) {
                Log.i(TAG, "onTouchReleased:");
                PhotoPickerActivity context = (PhotoPickerActivity)getActivity();
                if (context != null) {
                    context.hidePhotoPreview((GalleryPhoto) item, view);
                    rvPhotoSelected.suppressLayout(false);
                }
            }

            @Override
            public void onTouchMoved(View view, GalleryGroupAdapter adapter, int index, GalleryItem item, MotionEvent motionEvent) {
                Log.i(TAG, "onTouchMoved:");
                PhotoPickerActivity context = (PhotoPickerActivity)getActivity();
                if (context != null) {
                    context.zoomPreview((GalleryPhoto) item, view, motionEvent);
                }
            }

            @Override
            public void onCoverClick(View view, GalleryGroupAdapter adapter, int index, GalleryItem item) {
                Log.i(TAG, "onCoverClick: position = " + index);
                GalleryPhoto selectedGalleryPhoto = (GalleryPhoto) item;
                PhotoPickerActivity context = (PhotoPickerActivity)getActivity();
                if (context != null) {
                    // The old cover's position is taken before the new cover is set, so both rows
                    // can be redrawn. It is -1 when the old cover is not in galleryItems.
                    int coverIndex = galleryItems.indexOf(context.getCoverPhoto());
                    Log.i(TAG, "onCoverClick: previousCoverIndex = " + coverIndex);
                    String coverPath = selectedGalleryPhoto.getMediaPath();
                    context.setCoverPhoto(selectedGalleryPhoto);
                    photoAdapter.setCoverPhoto(coverPath);
                    photoAdapter.notifyItemChanged(index);
                    photoAdapter.notifyItemChanged(coverIndex);
                }
            }

            @Override
            public void onDisabledItemClick(View view, GalleryGroupAdapter adapter, int index, GalleryItem item) {
                Log.i(TAG, "onDisabledItemClick: ");
                PhotoPickerActivity context = (PhotoPickerActivity)getActivity();
                if (context != null) {
                    // The activity handles taps on disabled photos.
                    context.disabledItemClicked();
                }
            }
        });

        rvPhotoSelected.setHasFixedSize(true);
        // The adapter supplies its own layout manager, which matches the column count chosen
        // above.
        rvPhotoSelected.setLayoutManager(photoAdapter.createLayoutManager(getActivity()));
        rvPhotoSelected.setAdapter(photoAdapter);
        photoAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume: ");
        super.onResume();

        if (recentCollectionAdapter != null) {
            // Forwards lifecycle events to the collection adapter, with onResume after super and
            // onPause before super.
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

    /**
     * Needs a collection chosen by a tap. A COMPLETED collection passes true to
     * setCurrentCollection and any other status passes false. It then registers for progress
     * updates.
     */
    void onAiHelpConfirmed() {
        Log.i(TAG, "onAiHelpConfirmed: ");

        analyzing = true;
        Log.i(TAG, "onAiHelpConfirmed: collection.getCurrentStatus = " + collection.getCurrentStatus());
        if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            IxriTraUiEngine.getInstance().setCurrentCollection(getActivity(), collection, true);
        } else {
            IxriTraUiEngine.getInstance().setCurrentCollection(getActivity(), collection, false);
        }
        startIxriTraUiEngineCallback();
    }

    //region IxriTraUIEngine Callback
    private void startIxriTraUiEngineCallback() {
        Log.i(TAG, "startIxriTraUiEngineCallback: + ");
        // Each update goes to the UI thread, reports the progress (0 when the stored value is
        // null) and marks the collection's engine-chosen paths as selected. analyzing stays true
        // until progress reaches 100.
        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback() {
            @Override
            public void onCollectionUpdated(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Double dbProgress = collection.getCurrentProgress();
                        int progress = 0;
                        if (dbProgress != null) {
                            progress = dbProgress.intValue();
                        }
                        storiesCallBackListener.onStoryAiProgressUpdate(progress);
                        if (collection.getIxriTra() != null) {
                            IxriTraUiEngine.getInstance().getMediaPathList(getActivity(), collection.getIxriTra(), new IxriTraUiEngine.OnMediaPathListCallback() {
                                @Override
                                public void onMediaPathList(List<String> mediaPathList) {
                                    final Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    for (final String mediaPath : mediaPathList) {
                                        if (mediaPath != null) {
                                            // Each path is posted separately. The new photo
                                            // carries only a thumb path, so contains and indexOf
                                            // match an existing entry only if GalleryPhoto
                                            // equality agrees on that path.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                                                    galleryPhoto.setThumbPath(mediaPath);

                                                    if (!galleryItemsSelected.contains(galleryPhoto)) {
                                                        galleryItemsSelected.add(galleryPhoto);
                                                        int index = galleryItems.indexOf(galleryPhoto);
                                                        Log.i(TAG, "run: mediaPath = " + mediaPath + " index = " + index);
                                                        storiesCallBackListener.onStoriesItemClicked(galleryPhoto);
                                                        photoAdapter.notifyItemChanged(index);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }

                        if (progress >= 100) {
                            analyzing = false;
                        } else {
                            analyzing = true;
                        }
                    }
                });


            }
        });
    }
    //endregion
    void onPhotoSelectionChanged(String path) {
        Log.i(TAG, "onPhotoSelectionChanged: path = " + path);
        GalleryPhoto galleryPhoto = new GalleryPhoto();
        galleryPhoto.setMediaPath(path);
        galleryPhoto.setThumbPath(path);
        if (!galleryItemsSelected.contains(galleryPhoto)) {
            galleryItemsSelected.add(galleryPhoto);

            int index = galleryItems.indexOf(galleryPhoto);
            photoAdapter.notifyItemChanged(index);
        } else {
            galleryItemsSelected.remove(galleryPhoto);
            int index = galleryItems.indexOf(galleryPhoto);
            photoAdapter.notifyItemChanged(index);
        }

    }

    @Override
    void applyFilter(MediaPicker.Category category) {
        Log.i(TAG, "applyFilter: ");
        this.category = category;
        loadGalleryGroups();
    }


    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed: ");

        if (rVRecentEvents.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            rvPhotoSelected.setVisibility(View.GONE);
            rVRecentEvents.setVisibility(View.VISIBLE);

            galleryItems.clear();
            galleryPhotos.clear();
            galleryItemsMap.clear();

            photoAdapter.setGalleryItems(new ArrayList<>());
            photoAdapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    void removeSelectedPhoto(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "removeSelectedPhoto: path = " + galleryPhoto.getMediaPath());
        int index = galleryItemsSelected.indexOf(galleryPhoto);
        Log.i(TAG, "removeSelectedPhoto: index = " + index);
        if (index >= 0) {
            galleryItemsSelected.remove(galleryPhoto);
            index = galleryItems.indexOf(galleryPhoto.getGroupTitle());
            photoAdapter.notifyItemChanged(index);
            index = galleryItems.indexOf(galleryPhoto);
            photoAdapter.notifyItemChanged(index);
        }
    }

    @Override
    void addSelectedPhoto(GalleryPhoto galleryPhoto) {
        galleryItemsSelected.add(galleryPhoto);
    }

    /**
     * Exposes the collection list so the host can check or change its state.
     */
    public RecyclerView getRecyclerViewRecentEvents() {
        return rVRecentEvents;
    }
}
