/*
 * Builds a day-grouped photo grid from the path lists in the intent, marks photos as selected as
 * the analysis engine reports them, and hands the chosen paths to the edit screen. onCreate reads
 * the extras and replaces missing lists with empty ones. loadPhotos measures and dates each path,
 * and loadGalleryGroups sorts the photos into a flat list of day titles and photos that
 * updatePhotoAdapter binds to the grid. The engine callback is registered only after that list and
 * adapter exist, because each update looks up items in them to refresh cells. The two selection
 * lists are shared state: they start with the pre-selected paths and grow with engine results.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the given photos grouped by the day they were taken, and follows the analysis progress
 * reported by IxriTraUiEngine. Photos the engine returns are marked as selected. At 100% the
 * selected paths go to EditPhotosActivityV2 and this screen finishes.
 */
public class AnalyzePhotosActivity extends AppCompatActivity {
    /**
     * Extra names: onCreate reads the input keys, and KEY_REQUEST_CODE and KEY_PHOTOS are written
     * on the intent sent to the edit screen.
     */
    public static final String KEY_REQUEST_CODE = "request_code";
    public static final String KEY_PHOTOS = "photos";
    public static final String KEY_ALL_PHOTOS = "all_photos";
    public static final String KEY_DISABLED_PHOTOS = "disabled_photos";
    public static final String KEY_PRE_SELECTED_PHOTOS = "pre_selected_photos";
    public static final String KEY_MIN_SELECTION = "min_selection";
    public static final String KEY_MAX_SELECTION = "max_selection";
    public static final String KEY_COVER_PHOTO = "cover_photo";

    public static final int LAUNCH_PICKER = 1000;

    private static final String TAG = "AnalyzePhotosActivity";
    /**
     * Parses the EXIF-style date-taken string, with colons in the date part as well as the time;
     * one instance is shared by the class.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private ImageView ivBack;
    private RecyclerView rvPhotos;
    /**
     * Flat display list of each day's GalleryGroupTitle followed by that day's photos, newest day
     * first; indexes in this list go straight to notifyItemChanged.
     */
    private List<GalleryItem> galleryItems;
    /**
     * Selected photos as GalleryPhoto objects; they are matched with contains and indexOf, so
     * lookups depend on GalleryPhoto equality.
     */
    private List<GalleryItem> galleryItemsSelected;
    /**
     * Day timestamp mapped to that day's photos, cleared and rebuilt on each grouping pass.
     */
    private Map<Long, List<GalleryPhoto>> galleryItemsMap;
    /**
     * Filter for grouping and column count; nothing in this class changes it, so every photo
     * passes and the grid uses four columns.
     */
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    private GalleryGroupAdapter photoAdapter;

    private ArrayList<String> disabledPhotos;
    private ArrayList<String> preSelectedPhotos;
    private ArrayList<String> allPhotos;
    /**
     * Selected media paths in the order they were added; this is the list sent to the edit screen.
     */
    private ArrayList<String> selectedPhotos;
    private String coverPhoto;
    private int minSelection;
    private int maxSelection;

    private List<GalleryPhoto> galleryPhotos;
    private ProgressBar progressBar;
    /**
     * Medium, locale-dependent date format, used to round a timestamp down to its day by
     * formatting and reparsing it.
     */
    private DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analyze_photos);
        selectedPhotos = new ArrayList<>();
        galleryPhotos = new ArrayList<>();
        galleryItems = new ArrayList<>();
        galleryItemsSelected = new ArrayList<>();
        galleryItemsMap = new HashMap<>();

        // Missing list extras become empty lists so the loops and contains calls below never see
        // null; the selection bounds default to 1 and 100 and are only logged here.
        if (getIntent() != null) {
            allPhotos = getIntent().getStringArrayListExtra(KEY_ALL_PHOTOS);
            disabledPhotos = getIntent().getStringArrayListExtra(KEY_DISABLED_PHOTOS);
            preSelectedPhotos = getIntent().getStringArrayListExtra(KEY_PRE_SELECTED_PHOTOS);
            minSelection = getIntent().getIntExtra(KEY_MIN_SELECTION, 1);
            maxSelection = getIntent().getIntExtra(KEY_MAX_SELECTION, 100);
            coverPhoto = getIntent().getStringExtra(KEY_COVER_PHOTO);

            if (allPhotos == null) {
                allPhotos = new ArrayList<>();
            }
            if (disabledPhotos == null) {
                disabledPhotos = new ArrayList<>();
            }
            if (preSelectedPhotos == null) {
                preSelectedPhotos = new ArrayList<>();
            }
            Log.i(TAG, "onCreate: allPhotos.size = " + allPhotos.size());
            Log.i(TAG, "onCreate: disabledPhotos.size = " + disabledPhotos.size());
            Log.i(TAG, "onCreate: preSelectedPhotos.size = " + preSelectedPhotos.size());
            Log.i(TAG, "onCreate: coverPhoto = " + coverPhoto);
            Log.i(TAG, "onCreate: minSelection = " + minSelection + " maxSelection = " + maxSelection);

        }

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = findViewById(com.facebook.R.id.progress_bar);
        // Photos are loaded and the adapter is built before the engine callback is registered,
        // since the callback indexes into galleryItems and calls photoAdapter.
        loadPhotos();
        startIxriTraUiEngineCallback();
    }

    /**
     * Each engine update is moved to the UI thread and drives the progress bar. It asks the engine
     * for the paths it picked and selects them, and at 100 it hands off to the edit screen and
     * deletes the collection and the IxriTra entry.
     */
    private void startIxriTraUiEngineCallback() {
        Log.i(TAG, "startIxriTraUiEngineCallback: + ");

        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback() {

            @Override
            public void onCollectionUpdated(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null progress counts as 0; intValue truncates, so 99.7 becomes 99 and
                        // neither the hand-off nor the cleanup below runs yet.
                        Double currentProgress = collection.getCurrentProgress();

                        int progress = 0;
                        if (currentProgress != null) {
                            progress = currentProgress.intValue();
                        }

                        Log.i(TAG, "onCollectionUpdated:run: progress = " + progress);
                        // Zero is skipped so an update without progress does not set the bar back
                        // to empty.
                        if (progress > 0) {
                            progressBar.setProgress(progress);
                        }

                        if (collection.getIxriTra() != null) {
                            // Copied into a final local so the path-list callback acts on the
                            // progress of this update, not a later one.
                            final int finalProgress = progress;
                            IxriTraUiEngine.getInstance().getMediaPathList(AnalyzePhotosActivity.this, collection.getIxriTra(), new IxriTraUiEngine.OnMediaPathListCallback() {
                                @Override
                                public void onMediaPathList(final List<String> mediaPathList) {
                                    Log.i(TAG, "onMediaPathList: mediaPathList.size = " + mediaPathList.size());
                                    for (final String mediaPath : mediaPathList) {
                                        // Null paths are skipped, and each remaining path is
                                        // applied in its own UI-thread task.
                                        if (mediaPath != null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // A new GalleryPhoto holding only the two paths is
                                                    // built for lookup; contains and indexOf find the
                                                    // grid's own object only through GalleryPhoto
                                                    // equality.
                                                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                                                    galleryPhoto.setMediaPath(mediaPath);
                                                    galleryPhoto.setThumbPath(mediaPath);
                                                    // The contains check keeps a path reported by
                                                    // several updates, or already pre-selected, from
                                                    // being added twice.
                                                    if (!galleryItemsSelected.contains(galleryPhoto)) {
                                                        galleryItemsSelected.add(galleryPhoto);
                                                        selectedPhotos.add(galleryPhoto.getMediaPath());

                                                        int pos = galleryItems.indexOf(galleryPhoto);
                                                        photoAdapter.notifyItemChanged(pos);
                                                        Log.i(TAG, "onMediaPathList:run: mediaPath = " + mediaPath + " index = " + pos);

                                                        // The grid's own photo is fetched to reach the group
                                                        // title linked in loadGalleryGroups, so the day
                                                        // header cell is redrawn too.
                                                        galleryPhoto = (GalleryPhoto) galleryItems.get(pos);
                                                        GalleryGroupTitle groupTitle = galleryPhoto.getGroupTitle();
                                                        int groupIndex = galleryItems.indexOf(groupTitle);
                                                        photoAdapter.notifyItemChanged(groupIndex);

                                                    }
                                                }
                                            });
                                        }
                                    }
                                    Log.i(TAG, "onMediaPathList:run: selectedCount = " + galleryItemsSelected.size());
                                    Log.i(TAG, "onMediaPathList:run: progress = " + finalProgress);
                                    // Only an update reporting exactly 100 starts
                                    // EditPhotosActivityV2 with the selected paths and the AI
                                    // request code, then closes this screen.
                                    if (finalProgress == 100) {
                                        Intent intent = new Intent(AnalyzePhotosActivity.this, EditPhotosActivityV2.class);
                                        intent.putExtra(KEY_REQUEST_CODE, EditPhotosActivityV2.REQUEST_CODE_AI);
                                        intent.putStringArrayListExtra(KEY_PHOTOS, selectedPhotos);
                                        AnalyzePhotosActivity.this.startActivity(intent);
                                        AnalyzePhotosActivity.this.finish();
                                    }
                                }
                            });
                        }
                        // At 100 or more, the engine's collection and the IxriTra entry with this
                        // id are deleted; any exception is printed and swallowed.
                        if (progress >= 100) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        IxriTraUiEngine.getInstance().deleteCollection(AnalyzePhotosActivity.this, collection.getCollection());
                                        Log.i(TAG, "onCollectionUpdated: >> deleted collection");
                                        String ixriTraId = collection.getIxriTraId();
                                        IxriTraUiEngine.getInstance().deleteIxriTra(AnalyzePhotosActivity.this, ixriTraId, true);
                                        Log.i(TAG, "onCollectionUpdated: >> deleted book");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });

            }
        });
    }

    /**
     * Turns each path in allPhotos into a GalleryPhoto with a display size and a day timestamp,
     * marks the pre-selected ones, then groups them.
     */
    private void loadPhotos() {
        Log.i(TAG, "loadPhotos+");
        for (String mediaPath : this.allPhotos) {
            GalleryPhoto galleryPhoto = new GalleryPhoto();
            galleryPhoto.setMediaPath(mediaPath);
            galleryPhoto.setThumbPath(mediaPath);

            // Pre-selected paths enter both selection lists here, so an engine result for the same
            // photo is not added again.
            if (preSelectedPhotos.contains(mediaPath)) {
                galleryItemsSelected.add(galleryPhoto);
                selectedPhotos.add(galleryPhoto.getMediaPath());
            }
            // The returned array is read as width, height and rotation, in that order.
            int[] info = MediaPicker.INSTANCE.getDataSource(this).getSizeAndOrientation(mediaPath);

            int width = info[0];
            int height = info[1];
            int orientation = info[2];
            Log.i(TAG, "loadPhotos: size = " + width + " x " + height + " orientation = " + orientation);
            // Rotations of 90 and 270 swap the sides so the size matches the upright image, so a
            // 4000 x 3000 file at 90 is stored as 3000 wide and 4000 tall; any other rotation
            // value leaves the size unset.
            if (width > 0 && height > 0) {
                switch (orientation) {
                    case 0:
                        galleryPhoto.setWidth(width);
                        galleryPhoto.setHeight(height);
                        break;
                    case 90:
                        galleryPhoto.setWidth(height);
                        galleryPhoto.setHeight(width);
                        break;
                    case 180:
                        galleryPhoto.setWidth(width);
                        galleryPhoto.setHeight(height);
                        break;
                    case 270:
                        galleryPhoto.setWidth(height);
                        galleryPhoto.setHeight(width);
                        break;
                }
            } else {
                // With no positive size from the data source, the file itself is decoded for its
                // bounds; a null result leaves the size unset.
                RectF rect = MediaUtils.decodeImageFileForSize(this, mediaPath);
                if (rect != null) {
                    galleryPhoto.setWidth((int) rect.width());
                    galleryPhoto.setHeight((int) rect.height());
                }
            }

            // The date string is parsed, then formatted and reparsed with the medium date format
            // to drop the time of day, so photos taken hours apart on one day share one key. Any
            // failure, such as a missing date string, is printed and leaves the timestamp unset.
            try {
                String dateString = MediaUtils.getDateTaken(mediaPath);
                Date date = SIMPLE_DATE_FORMAT.parse(dateString);
                String dayDateString = dateFormat.format(date);
                Date dayDate = dateFormat.parse(dayDateString);
                galleryPhoto.setTimestamp(dayDate.getTime());
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            this.galleryPhotos.add(galleryPhoto);
        }

        loadGalleryGroups();
    }

    /**
     * Rebuilds galleryItems from galleryPhotos: photos are bucketed by day, each gets a shape
     * category, and those matching the current category form a titled group. The result is bound
     * to a new adapter.
     */
    private void loadGalleryGroups() {
        Log.i(TAG, "loadGalleryGroups: category = " + this.category);

        galleryItems.clear();
        galleryItemsMap.clear();

        // Group photos by the day they were taken
        for (GalleryPhoto galleryPhoto : this.galleryPhotos) {
            long key = galleryPhoto.getTimestamp();
            if (galleryItemsMap.containsKey(key)) {
                List<GalleryPhoto> galleryItemList = galleryItemsMap.get(key);
                if (galleryItemList != null) {
                    galleryItemList.add(galleryPhoto);
                }
            } else {
                List<GalleryPhoto> photoList = new ArrayList<>();
                galleryItemsMap.put(key, photoList);
                photoList.add(galleryPhoto);
            }
        }

        List<Long> keys = new ArrayList<>(galleryItemsMap.keySet());
        // HashMap keys have no order of their own, so they are sorted descending here to put the
        // largest timestamp first.
        Collections.sort(keys, Collections.reverseOrder());

        // Build the groups, newest date first
        for (Long key : keys) {
            List<GalleryPhoto> photoList = galleryItemsMap.get(key);
            if (photoList != null) {
                List<GalleryPhoto> filteredPhotoList = new ArrayList<>();

                for (GalleryPhoto galleryPhoto : photoList) {
                    int width = galleryPhoto.getWidth();
                    int height = galleryPhoto.getHeight();
                    // Equal sides give SQUARE, and width at least twice the height gives PANORAMA:
                    // 3000 x 1400 qualifies, while 3000 x 2000 does not and becomes WIDE. Any
                    // other width above the height is WIDE, and the rest are TALL.
                    if (width == height) {
                        galleryPhoto.setCategory(MediaPicker.Category.SQUARE);
                    } else if (width >= (height * 2)) {
                        galleryPhoto.setCategory(MediaPicker.Category.PANORAMA);
                    } else if (width > height) {
                        galleryPhoto.setCategory(MediaPicker.Category.WIDE);
                    } else {
                        galleryPhoto.setCategory(MediaPicker.Category.TALL);
                    }

                    if (category == MediaPicker.Category.ALL) {
                        filteredPhotoList.add(galleryPhoto);
                    } else if (category == galleryPhoto.getCategory()) {
                        filteredPhotoList.add(galleryPhoto);
                    }
                }
                FlexLayoutType.makeFlexLayout(filteredPhotoList);
                if (!filteredPhotoList.isEmpty()) {
                    // A title is added only for a day with at least one matching photo; it keeps
                    // its photos, and each photo links back to it, which the engine callback uses
                    // to refresh the header.
                    GalleryGroupTitle galleryGroupTitle = new GalleryGroupTitle(key);
                    galleryItems.add(galleryGroupTitle);
                    galleryItems.addAll(filteredPhotoList);
                    galleryGroupTitle.getGroupPhotos().addAll(filteredPhotoList);
                    for (GalleryPhoto photo : filteredPhotoList) {
                        photo.setGroupTitle(galleryGroupTitle);
                    }
                    // The header starts selected when every photo in the group is already
                    // selected, as when all of them were pre-selected.
                    if (galleryItemsSelected.containsAll(filteredPhotoList)) {
                        galleryGroupTitle.setSelected(true);
                    }
                    Log.i(TAG, "loadGalleryGroups: title = " + galleryGroupTitle.getTitle() + " size = " + filteredPhotoList.size());
                }
            }
        }

        updatePhotoAdapter();
    }


    /**
     * Picks the column count from the category: four for ALL, SQUARE and TALL, three for WIDE and
     * two for PANORAMA. It then gives the activity's lists and cover path to a new adapter and
     * attaches it with the adapter's own layout manager.
     */
    private void updatePhotoAdapter() {
        Log.i(TAG, "updatePhotoAdapter: category = " + this.category);
        if (this.category == MediaPicker.Category.ALL || this.category == MediaPicker.Category.SQUARE || this.category == MediaPicker.Category.TALL) {
            photoAdapter = new GalleryGroupAdapter(this, 4);
        } else if (this.category == MediaPicker.Category.WIDE) {
            photoAdapter = new GalleryGroupAdapter(this, 3);
        } else if (this.category == MediaPicker.Category.PANORAMA) {
            photoAdapter = new GalleryGroupAdapter(this, 2);
        }

        this.photoAdapter.setGalleryItems(galleryItems);
        this.photoAdapter.setSelectedGalleryItems(galleryItemsSelected);
        this.photoAdapter.setDisabledItems(disabledPhotos);
        this.photoAdapter.setPreSelectedItems(preSelectedPhotos);
        this.photoAdapter.setCoverPhoto(coverPhoto);
        this.photoAdapter.setCategory(category);
        rvPhotos = findViewById(R.id.rvPhotos);
        rvPhotos.setHasFixedSize(true);
        rvPhotos.setLayoutManager(photoAdapter.createLayoutManager(this));
        rvPhotos.setAdapter(photoAdapter);
        photoAdapter.notifyDataSetChanged();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
