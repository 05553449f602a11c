/*
 * Shows a caller-supplied list of photo paths grouped by the day each was taken, and lets the user
 * pick a set of photos or a single cover photo to hand back to the caller. onCreate reads the
 * intent extras and builds the bottom panel of picked photos. loadPhotos then measures and dates
 * every path, and loadGalleryGroups buckets the photos by day, filters them by shape category and
 * gives a newly built GalleryGroupAdapter to the grid. The selection is held twice, as
 * GalleryPhoto objects in galleryItemsSelected and as paths in selectedPhotos, and each click
 * handler updates both before refreshing the panel, counter and Apply button. Long press, drag and
 * release on a grid cell drive a full-width preview that grows out of that cell.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.dialog.AiBooksAlertDialog;
import ai.ixritra.aibooks.photopicker.dropbox.DropboxClientFactory;
import ai.ixritra.aibooks.photopicker.dropbox.GetThumbnailBatchTask;
import ai.ixritra.aibooks.photopicker.gallery.FlexLayoutType;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupAdapter;
import ai.ixritra.aibooks.photopicker.gallery.GalleryGroupTitle;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.GetThumbnailBatchResultEntry;
import com.dropbox.core.v2.files.ThumbnailArg;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailMode;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.common.media.utils.MediaUtils;
import com.puppibook.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortlistedPhotosActivity extends AppCompatActivity {
    private static final String TAG = "ShortlistedPhotosActivity";

    /**
     * Request code for PhotoPickerActivity; onActivityResult forwards only results that carry this
     * code.
     */
    public static final int LAUNCH_PICKER = 1000;
    /**
     * Intent extra keys shared with callers and with PhotoPickerActivity; KEY_PHOTOS and
     * KEY_COVER_PHOTO also name the extras of the result this screen returns.
     */
    public static final String KEY_ALL_PHOTOS = "all_photos";
    public static final String KEY_DISABLED_PHOTOS = "disabled_photos";
    public static final String KEY_PRE_SELECTED_PHOTOS = "pre_selected_photos";
    public static final String KEY_MIN_SELECTION = "min_selection";
    public static final String KEY_MAX_SELECTION = "max_selection";
    public static final String KEY_COVER_PHOTO = "cover_photo";
    public static final String KEY_REQUEST_CODE = "request_code";
    public static final String KEY_PHOTOS = "photos";

    private ImageView ivBack;

    private TextView txtTitle;

    /**
     * Mode of the screen: REQUEST_PICK_PHOTOS_MAKE, REQUEST_PICK_COVER_PHOTO, or anything else,
     * which is treated as a plain apply. It decides the Apply behaviour, the title, cover mode in
     * the adapter and whether the help journey runs.
     */
    private int requestCode;
    private int minSelection;
    private int maxSelection;
    private ArrayList<String> allPhotos;
    private ArrayList<String> disabledPhotos;
    private ArrayList<String> preSelectedPhotos;
    /**
     * Paths of the selected photos, kept in step with galleryItemsSelected. This list is returned
     * on Apply and passed to PhotoPickerActivity as its pre-selection.
     */
    private ArrayList<String> selectedPhotos;
    private String coverPhoto;

    private TabLayout tabLayoutCategories;

    private RecyclerView rvPhotos;

    private Button btnApply;

    private ImageView ivAddPhotos;

    private LinearLayout btnGoToPhotoPicker;

    /**
     * View references resolved lazily by the getters below and looked up again with findViewById
     * whenever a reference has been cleared.
     */
    private WeakReference<ImageView> ivRemoveAll;

    private WeakReference<TextView> tvCancelRemoveAll;

    private WeakReference<TextView> tvRemoveAll;

    private WeakReference<TextView> tvPhotoSelected;

    private WeakReference<View> viewCancelRemoveAll;

    private WeakReference<ConstraintLayout> frmBottom;

    private WeakReference<RecyclerView> rvSelectedPhotos;

    private SelectedPhotosAdapter selectedPhotosAdapter;


    /**
     * Parses the colon-separated date-taken strings from MediaUtils.getDateTaken into exact
     * instants; used only in loadPhotos.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");


    private GalleryGroupAdapter photoAdapter;
    /**
     * Flat list the grid shows: for each non-empty day, its GalleryGroupTitle followed by that
     * day's photos that pass the filter. Rebuilt on every filter change, so indexes into it change
     * too.
     */
    private List<GalleryItem> galleryItems;
    /**
     * Every photo from allPhotos, built once in loadPhotos and never filtered; loadGalleryGroups
     * always starts from here.
     */
    private List<GalleryPhoto> galleryPhotos;
    /**
     * Selected photos as GalleryPhoto objects; its size is what maxSelection and minSelection are
     * checked against.
     */
    private List<GalleryItem> galleryItemsSelected;
    /**
     * Day-start timestamp mapped to the photos taken on that day; cleared and refilled by
     * loadGalleryGroups.
     */
    private Map<Long, List<GalleryPhoto>> galleryItemsMap;

    /**
     * Current shape filter, set from the tab bar; stays ALL until a tab is chosen.
     */
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    /**
     * Posts the delayed panel updates from actionSelectedPhotos; created in the constructor, so it
     * uses the looper of the thread that builds the activity.
     */
    private Handler photosHandler;

    /**
     * Date-only format. Formatting a timestamp with it and parsing the text back drops the time of
     * day, which gives midnight of that day in the default time zone. That value is the grouping
     * key.
     */
    private DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);

    /**
     * Last touch position seen while dragging the preview; 0 means no earlier sample, so the next
     * move only records its position.
     */
    private float previousX = 0;
    private float previousY = 0;

    /**
     * The collections are created here so they already exist when onCreate and its helpers fill
     * them.
     */
    public ShortlistedPhotosActivity() {
        selectedPhotos = new ArrayList<>();
        galleryItems = new ArrayList<>();
        galleryPhotos = new ArrayList<>();
        galleryItemsSelected = new ArrayList<>();
        galleryItemsMap = new HashMap<>();
        photosHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortlisted_photos);

        // Lets the window draw the system bar background so the status bar can take the top-bar
        // colour.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        if(getIntent() != null) {
            requestCode = getIntent().getIntExtra(KEY_REQUEST_CODE, PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
            allPhotos = getIntent().getStringArrayListExtra(KEY_ALL_PHOTOS);
            disabledPhotos = getIntent().getStringArrayListExtra(KEY_DISABLED_PHOTOS);
            preSelectedPhotos = getIntent().getStringArrayListExtra(KEY_PRE_SELECTED_PHOTOS);
            // Default limits: at least 1 photo and at most 100 when the caller sets neither.
            minSelection = getIntent().getIntExtra(KEY_MIN_SELECTION, 1);
            maxSelection = getIntent().getIntExtra(KEY_MAX_SELECTION, 100);
            coverPhoto = getIntent().getStringExtra(KEY_COVER_PHOTO);

            // Missing lists become empty so later size, contains and adapter calls need no null
            // checks.
            if(allPhotos == null) {
                allPhotos = new ArrayList<>();
            }

            if(disabledPhotos == null) {
                disabledPhotos = new ArrayList<>();
            }

            if(preSelectedPhotos == null) {
                preSelectedPhotos = new ArrayList<>();
            }

            Log.i(TAG, "onCreate: requestCode = " + requestCode);
            Log.i(TAG, "onCreate: allPhotos.size = " + allPhotos.size());
            Log.i(TAG, "onCreate: disabledPhotos.size = " + disabledPhotos.size());
            Log.i(TAG, "onCreate: preSelectedPhotos.size = " + preSelectedPhotos.size());
            Log.i(TAG, "onCreate: coverPhoto = " + coverPhoto);
            Log.i(TAG, "onCreate: minSelection = " + minSelection + " maxSelection = " + maxSelection);
        }

        ivAddPhotos = findViewById(R.id.ivAddPhotos);
        // Opens the full picker with the current selection as pre-selected and the same disabled
        // list, limits and cover. A RESULT_OK from it is passed straight on to this screen's
        // caller in onActivityResult.
        ivAddPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShortlistedPhotosActivity.this,
                        PhotoPickerActivity.class);
                intent.putExtra(KEY_REQUEST_CODE, requestCode);
                intent.putStringArrayListExtra(KEY_PRE_SELECTED_PHOTOS,
                        selectedPhotos);
                intent.putStringArrayListExtra(KEY_DISABLED_PHOTOS,
                        disabledPhotos);
                intent.putExtra("disabled_item_click_message",
                        getString(R.string.txt_these_photos_are_used_in_other_pages));
                intent.putExtra(KEY_MIN_SELECTION, minSelection);
                intent.putExtra(KEY_MAX_SELECTION, maxSelection);
                intent.putExtra(KEY_COVER_PHOTO, coverPhoto);
                startActivityForResult(intent, LAUNCH_PICKER);
            }
        });

        btnGoToPhotoPicker = findViewById(R.id.btn_go_to_photo_picker);
        // Same launch as the add-photos icon, plus a zoom transition.
        btnGoToPhotoPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShortlistedPhotosActivity.this,
                        PhotoPickerActivity.class);
                intent.putExtra(KEY_REQUEST_CODE, requestCode);
                intent.putStringArrayListExtra(KEY_PRE_SELECTED_PHOTOS,
                        selectedPhotos);
                intent.putStringArrayListExtra(KEY_DISABLED_PHOTOS,
                        disabledPhotos);
                intent.putExtra("disabled_item_click_message",
                        getString(R.string.txt_these_photos_are_used_in_other_pages));
                intent.putExtra(KEY_MIN_SELECTION, minSelection);
                intent.putExtra(KEY_MAX_SELECTION, maxSelection);
                intent.putExtra(KEY_COVER_PHOTO, coverPhoto);
                startActivityForResult(intent, LAUNCH_PICKER);
                overridePendingTransition(R.anim.zoom_out, R.anim.no_animation);
            }
        });

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txtTitle = findViewById(R.id.txt_title);

        tabLayoutCategories = findViewById(R.id.tabLayoutCategories);
        // The tab position is used directly as an index into MediaPicker.Category.values(), so the
        // tab order must match the enum order; a tab beyond the last constant would throw.
        tabLayoutCategories.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                category = MediaPicker.Category.values()[tab.getPosition()];
                Log.i(TAG, "onTabSelected: category = " + category);
                applyFilter(category);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        btnApply = findViewById(R.id.btnApply);
        // Starts disabled; updateApplyButton enables it once the selection has changed and meets
        // the minimum, and a cover click enables it in cover mode.
        btnApply.setEnabled(false);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Apply selectedPhotos.size = " + selectedPhotos.size());
                // Make mode asks for confirmation before returning selectedPhotos. Cover mode
                // returns only coverPhoto, and every other mode returns selectedPhotos at once.
                // Each branch ends the screen with RESULT_OK.
                if(requestCode == PhotoPickerActivity.REQUEST_PICK_PHOTOS_MAKE) {
                    AiBooksAlertDialog dlg = new AiBooksAlertDialog(ShortlistedPhotosActivity.this,
                            getString(R.string.txt_are_you_sure),
                            getString(R.string.txt_this_action_will_remake_your_ixritra_using_the_new_photos_you_selected),
                            getString(R.string.txt_remake),
                            getString(R.string.txt_cancel),
                            new AiBooksAlertDialog.DialogListener() {
                                @Override
                                public void onOkClicked() {
                                    Log.i(TAG, "onOkClicked: ");
                                    Intent intent = new Intent();
                                    intent.putStringArrayListExtra(KEY_PHOTOS, selectedPhotos);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                                @Override
                                public void onCancelClicked() {
                                    Log.i(TAG, "onCancelClicked: ");
                                }
                            });
                    dlg.show();
                }
                else if(requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_COVER_PHOTO, coverPhoto);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(KEY_PHOTOS, selectedPhotos);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Must run before loadPhotos, because loadPhotos calls actionSelectedPhotos for
        // pre-selected photos, and that uses selectedPhotosAdapter and the panel views set up
        // here.
        createSelectedPhotosPanel();

        // Ends in updatePhotoAdapter, which assigns photoAdapter and rvPhotos; the scroll code
        // below reads both and so must come after this call.
        loadPhotos();

        if(requestCode == PhotoPickerActivity.REQUEST_PICK_PHOTOS_MAKE) {
            btnApply.setText(R.string.txt_remake);
        }
        else if(requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            txtTitle.setText(R.string.txt_pick_cover);
            if(coverPhoto != null) {
                // A probe GalleryPhoto that carries only the cover path is looked up with indexOf,
                // so finding it depends on how GalleryPhoto defines equals. The grid then scrolls
                // to that position.
                GalleryPhoto galleryPhoto = new GalleryPhoto();
                galleryPhoto.setMediaPath(coverPhoto);
                int coverIndex = photoAdapter.getGalleryItems().indexOf(galleryPhoto);
                Log.i(TAG, "onCreate: coverIndex = " + coverIndex);
                if(rvPhotos.getLayoutManager() != null) {
                    rvPhotos.getLayoutManager().scrollToPosition(coverIndex);
                }
            }
        }
        else {
            // Scrolls to the first selected photo. loadPhotos adds pre-selected photos in
            // allPhotos order, so this is the first pre-selected photo in that order, not in the
            // caller's pre-selection order.
            if(selectedPhotos.size() > 0) {
                GalleryPhoto galleryPhoto = new GalleryPhoto();
                galleryPhoto.setMediaPath(selectedPhotos.get(0));
                int selectedIndex = photoAdapter.getGalleryItems().indexOf(galleryPhoto);
                Log.i(TAG, "onCreate: selected index = " + selectedIndex);
                if (rvPhotos.getLayoutManager() != null) {
                    rvPhotos.getLayoutManager().scrollToPosition(selectedIndex);
                }
            }
        }

        // The spotlight help journey is shown only in Make mode.
        if(this.requestCode == PhotoPickerActivity.REQUEST_PICK_PHOTOS_MAKE) {
            startHelp();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
        if(resultCode == RESULT_OK) {
            if (requestCode == LAUNCH_PICKER && data != null) {
                ArrayList<String> newSelectedPhotos = data.getStringArrayListExtra(KEY_PHOTOS);
                String newCoverPhoto = data.getStringExtra(KEY_COVER_PHOTO);
                Intent intent = new Intent();
                intent.putStringArrayListExtra(KEY_PHOTOS, newSelectedPhotos);
                intent.putExtra(KEY_COVER_PHOTO, newCoverPhoto);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Turns each path in allPhotos into a GalleryPhoto with upright dimensions, an exact timestamp
     * and a day timestamp, then builds the groups. Paths whose size or date cannot be read are
     * still kept, with whatever values could be set.
     */
    private void loadPhotos() {
        Log.i(TAG, "loadPhotos+");

        for(String photoPath: allPhotos) {
            GalleryPhoto galleryPhoto = new GalleryPhoto();
            galleryPhoto.setMediaPath(photoPath);
            // The full path is used as the thumbnail source too.
            galleryPhoto.setThumbPath(photoPath);

            // Pre-selected paths go into both selection lists and the panel. selectedPhotos
            // therefore follows allPhotos order, which matters for the equals check in
            // updateApplyButton.
            if(preSelectedPhotos.contains(photoPath)) {
                galleryItemsSelected.add(galleryPhoto);
                selectedPhotos.add(galleryPhoto.getMediaPath());
                actionSelectedPhotos(galleryPhoto);
            }

            // The returned array holds width, height and rotation in degrees, in that order.
            int[] size = MediaPicker.INSTANCE.getDataSource(ShortlistedPhotosActivity.this).getSizeAndOrientation(photoPath);
            int width = size[0];
            int height = size[1];
            int orientation = size[2];
            Log.i(TAG, "loadPhotos: size = " + width + " x " + height + " orientation = " + orientation);

            // Without a usable size from the data source, the image file's bounds are decoded
            // instead; if that yields null too, no size is set.
            if(width <= 0 || height <= 0) {
                RectF rectF = MediaUtils.decodeImageFileForSize(ShortlistedPhotosActivity.this, photoPath);
                if(rectF != null) {
                    galleryPhoto.setWidth((int)rectF.width());
                    galleryPhoto.setHeight((int)rectF.height());
                }
            }
            else {
                // Orientation is given in degrees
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
            }

            // Read picture taken date from metadata
            try {
                String dateTaken = MediaUtils.getDateTaken(photoPath);
                Log.i(TAG, "loadPhotos: dateTaken = " + dateTaken);
                if(dateTaken != null) {
                    // It has date taken info. Use it to classify the photo.
                    Date date = SIMPLE_DATE_FORMAT.parse(dateTaken);
                    if (date != null) {
                        galleryPhoto.setFullTimestamp(date.getTime());
                        String dateString = dateFormat.format(date);
                        Date d = dateFormat.parse(dateString);
                        if(d != null) {
                            galleryPhoto.setTimestamp(d.getTime());
                        }
                    }
                }
                else {
                    // It doesn't have date taken info. Use "last modified date" to classify the photo.
                    File file = new File(photoPath);
                    galleryPhoto.setFullTimestamp(file.lastModified());
                    String dateString = dateFormat.format(file.lastModified());
                    Date d = dateFormat.parse(dateString);
                    if(d != null) {
                        galleryPhoto.setTimestamp(d.getTime());
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                // The date taken could not be read. Use "last modified date" to classify the photo.
                File file = new File(photoPath);
                galleryPhoto.setFullTimestamp(file.lastModified());
                try {
                    Date d = dateFormat.parse(dateFormat.format(file.lastModified()));
                    if(d != null) {
                        galleryPhoto.setTimestamp(d.getTime());
                    }
                }
                catch (Throwable t2) {
                    t2.printStackTrace();
                }
            }

            // Every path ends up in galleryPhotos whether or not its metadata could be read.
            galleryPhotos.add(galleryPhoto);
        }

        loadGalleryGroups();
    }


    /**
     * Re-runs the grouping for the new category; the tab listener has already stored the same
     * value in the field.
     */
    void applyFilter(MediaPicker.Category category) {
        Log.i(TAG, "applyFilter: ");
        this.category = category;
        loadGalleryGroups();
    }

    /**
     * Rebuilds galleryItems from galleryPhotos: groups by day, sorts the days and the photos
     * within each day, assigns a shape category, keeps the photos that match the filter and then
     * installs a new adapter.
     */
    private void loadGalleryGroups() {
        Log.i(TAG, "loadGalleryGroups: category = " + category);
        galleryItems.clear();
        galleryItemsMap.clear();
        for(GalleryPhoto galleryPhoto : galleryPhotos) {
            long timestamp = galleryPhoto.getTimestamp();
            // Photos with the same day-start timestamp share one list; the first photo of a day
            // creates the entry.
            if(galleryItemsMap.containsKey(timestamp)) {
                // The date timestamp of the photo exists
                List<GalleryPhoto> groupPhotos = galleryItemsMap.get(timestamp);
                if(groupPhotos != null) {
                    groupPhotos.add(galleryPhoto);
                }
            }
            else {
                // Create new date timestamp
                List<GalleryPhoto> _groupPhotos = new ArrayList<>();
                galleryItemsMap.put(timestamp, _groupPhotos);
                _groupPhotos.add(galleryPhoto);
            }
        }

        List<Long> timestamps = new ArrayList<>(galleryItemsMap.keySet());

        // Sort in ascending order
        Collections.sort(timestamps);

        for(Long timestamp : timestamps) {
            List<GalleryPhoto> groupPhotos = galleryItemsMap.get(timestamp);

            if(groupPhotos != null) {
                // Sort all photos inside the group
                Collections.sort(groupPhotos, new Comparator<GalleryPhoto>() {
                    @Override
                    public int compare(GalleryPhoto p1, GalleryPhoto p2) {
                        return Long.compare(p1.getFullTimestamp(), p2.getFullTimestamp());
                    }
                });

                List<GalleryPhoto> filteredGroupPhotos = new ArrayList<>();

                // Shape rules: equal sides give SQUARE, so a photo with no known size (0 x 0) also
                // counts as SQUARE. Width at least twice the height gives PANORAMA, any other
                // wider photo is WIDE, and the rest are TALL. For example, 4000 x 2000 is PANORAMA
                // and 4000 x 2500 is WIDE. Categories are recomputed on every call.
                for(GalleryPhoto photo: groupPhotos) {
                    int width = photo.getWidth();
                    int height = photo.getHeight();
                    if(width == height) {
                        photo.setCategory(MediaPicker.Category.SQUARE);
                    }
                    else if(width >= height * 2) {
                        photo.setCategory(MediaPicker.Category.PANORAMA);
                    }
                    else if(width > height) {
                        photo.setCategory(MediaPicker.Category.WIDE);
                    }
                    else {
                        photo.setCategory(MediaPicker.Category.TALL);
                    }

                    // ALL keeps every photo; any other filter keeps only photos whose computed
                    // category equals it.
                    if(category == MediaPicker.Category.ALL) {
                        filteredGroupPhotos.add(photo);
                    }
                    else {
                        if(category == photo.getCategory()) {
                            filteredGroupPhotos.add(photo);
                        }
                    }
                }

                // Generate FlexLayout for the filtered photos of the group
                FlexLayoutType.makeFlexLayout(filteredGroupPhotos);

                // A day with no matching photos gets no title row, so it vanishes from the grid.
                if(!filteredGroupPhotos.isEmpty()) {
                    GalleryGroupTitle title = new GalleryGroupTitle(timestamp);
                    galleryItems.add(title);
                    galleryItems.addAll(filteredGroupPhotos);
                    // The title keeps its own list of the shown photos, which onTitleClick walks
                    // to select or clear the whole day.
                    title.getGroupPhotos().addAll(filteredGroupPhotos);

                    for (GalleryPhoto photo : filteredGroupPhotos) {
                        photo.setGroupTitle(title);
                    }

                    // The title starts out selected only when every photo it shows is already
                    // selected; an empty selection never marks it.
                    if(galleryItemsSelected.containsAll(filteredGroupPhotos)) {
                        title.setSelected(true);
                    }

                    Log.i(TAG, "loadGalleryGroups: title = " + title.getTitle() + " size = " + filteredGroupPhotos.size());
                }
            }
        }
        // Swaps in a fresh adapter so the grid reflects the rebuilt galleryItems.
        updatePhotoAdapter();
    }

    /**
     * Creates a new GalleryGroupAdapter on every call, configures it with the selection state and
     * click handlers, and attaches it with its own layout manager to the grid.
     */
    private void updatePhotoAdapter() {
        Log.i(TAG, "updatePhotoAdapter: category = " + category);
        // The adapter's second constructor argument depends on the filter: 4 for ALL, SQUARE and
        // TALL, 3 for WIDE and 2 for PANORAMA.
        if(category == MediaPicker.Category.ALL || category == MediaPicker.Category.SQUARE ||
                category == MediaPicker.Category.TALL) {
            photoAdapter = new GalleryGroupAdapter(this, 4);
        }
        else {
            if(category == MediaPicker.Category.WIDE) {
                photoAdapter = new GalleryGroupAdapter(this, 3);
            }
            else if (category == MediaPicker.Category.PANORAMA) {
                photoAdapter = new GalleryGroupAdapter(this, 2);
            }
        }

        // In cover mode the adapter is put into its cover selection mode, and clicks arrive
        // through onCoverClick.
        if(requestCode == PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            photoAdapter.setCoverSelectionMode(true);
        }

        photoAdapter.setGalleryItems(galleryItems);
        photoAdapter.setSelectedGalleryItems(galleryItemsSelected);
        photoAdapter.setDisabledItems(disabledPhotos);
        photoAdapter.setPreSelectedItems(preSelectedPhotos);
        photoAdapter.setCoverPhoto(coverPhoto);
        photoAdapter.setCategory(category);

        photoAdapter.setOnItemClickListener(new GalleryGroupAdapter.OnItemClickListener() {
            @Override
            public void onCoverClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onCoverClick: position = " + position);
                GalleryPhoto galleryPhoto = (GalleryPhoto)item;
                if(coverPhoto != null) {
                    // De-select the old one.
                    GalleryPhoto galleryPhoto2 = new GalleryPhoto();
                    galleryPhoto2.setMediaPath(coverPhoto);
                    int previousCoverIndex = galleryItems.indexOf(galleryPhoto2);
                    Log.i(TAG, "onCoverClick: previousCoverIndex = " + previousCoverIndex);
                    photoAdapter.notifyItemChanged(previousCoverIndex);
                }
                coverPhoto = galleryPhoto.getMediaPath();
                photoAdapter.setCoverPhoto(coverPhoto);
                photoAdapter.notifyItemChanged(position);
                // In cover mode any cover tap makes Apply available, even tapping the current
                // cover again.
                btnApply.setEnabled(true);
            }

            @Override
            public void onItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onItemClick: position = " + position);
                GalleryPhoto galleryPhoto = (GalleryPhoto)item;
                if(galleryItemsSelected.contains(galleryPhoto)) {
                    galleryItemsSelected.remove(galleryPhoto);
                    selectedPhotos.remove(galleryPhoto.getMediaPath());
                    galleryPhoto.getGroupTitle().setSelected(false);
                }
                else {
                    if(galleryItemsSelected.size() < maxSelection) {
                        galleryItemsSelected.add(galleryPhoto);
                        selectedPhotos.add(galleryPhoto.getMediaPath());
                    }
                }

                int groupIndex = galleryItems.indexOf(galleryPhoto.getGroupTitle());
                photoAdapter.notifyItemChanged(groupIndex);

                Log.i(TAG, "onItemClick: selectedItems = " + galleryItemsSelected.size());

                photoAdapter.notifyItemChanged(position);
                actionSelectedPhotos(galleryPhoto);

                updateApplyButton();
            }

            @Override
            public void onTitleClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onTitleClick: position = " + position);
                GalleryGroupTitle title = (GalleryGroupTitle) item;
                title.setSelected(!title.isSelected());
                Log.i(TAG, "onTitleClick: isSelected = " + title.isSelected());

                for(GalleryPhoto galleryPhoto : title.getGroupPhotos()) {
                    // can't select disabled photos
                    if(disabledPhotos.contains(galleryPhoto.getMediaPath())) {
                        continue;
                    }
                    int selected = galleryItemsSelected.size();
                    Log.i(TAG, "onTitleClick: selected = " + selected + " maxSelection = " + maxSelection);
                    if (title.isSelected()) {
                        if(!galleryItemsSelected.contains(galleryPhoto)) {
                            if( selected < maxSelection) {
                                galleryItemsSelected.add(galleryPhoto);
                                selectedPhotos.add(galleryPhoto.getMediaPath());
                            }
                            else {
                                break;
                            }
                        }
                    } else {
                        galleryItemsSelected.remove(galleryPhoto);
                        selectedPhotos.remove(galleryPhoto.getMediaPath());
                    }
                    // Photos that were already selected are still refreshed and passed to
                    // actionSelectedPhotos.
                    int index = galleryItems.indexOf(galleryPhoto);
                    photoAdapter.notifyItemChanged(index);
                    actionSelectedPhotos(galleryPhoto);
                }
                int groupIndex = galleryItems.indexOf(title);
                photoAdapter.notifyItemChanged(groupIndex);

                updateApplyButton();
            }

            @Override
            public void onLongClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onLongClick: position = " + position);
                rvPhotos.suppressLayout(true);
                previousX = 0;
                previousY = 0;
                GalleryPhoto galleryPhoto = (GalleryPhoto)item;
                showPhotoPreview(galleryPhoto, view);
            }

            @Override
            public void onTouchReleased(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onTouchReleased:");
                GalleryPhoto galleryPhoto = (GalleryPhoto)item;
                hidePhotoPreview(galleryPhoto, view);
                rvPhotos.suppressLayout(false);
            }

            @Override
            public void onTouchMoved(View view, GalleryGroupAdapter adapter, int position, GalleryItem item, MotionEvent event) {
                Log.i(TAG, "onTouchMoved:");
                GalleryPhoto galleryPhoto = (GalleryPhoto)item;
                zoomPreview(galleryPhoto, view, event);
            }

            @Override
            public void onDisabledItemClick(View view, GalleryGroupAdapter adapter, int position, GalleryItem item) {
                Log.i(TAG, "onDisabledItemClick: ");
                ToastUtils.showToast(ShortlistedPhotosActivity.this,
                        getString(R.string.txt_these_photos_are_used_in_other_pages));
            }
        });

        // The grid's layout manager is replaced with one created by the new adapter, since the
        // adapter differs per category.
        rvPhotos = findViewById(R.id.rvPhotos);
        rvPhotos.setHasFixedSize(true);
        rvPhotos.setLayoutManager(photoAdapter.createLayoutManager(this));
        rvPhotos.setAdapter(photoAdapter);
        photoAdapter.notifyDataSetChanged();

    }

    /**
     * Enables Apply only when the selection differs from the pre-selection and holds at least
     * minSelection photos; isLessThanMinimum is true when that minimum is met.
     */
    private void updateApplyButton() {
        boolean isUpdated = false;
        int currentSize = selectedPhotos.size();
        int preSelectedSize = preSelectedPhotos.size();
        boolean isLessThanMinimum = selectedPhotos.size() >= minSelection;
        // With equal sizes, containsAll ignores order, so the same photos in a new order count as
        // unchanged. With different sizes, equals is always false. For example, pre-selection [a,
        // b] against [b, a] is unchanged, and against [a, b, c] it is changed.
        if(currentSize == preSelectedSize) {
            // Find changes in photo selection by checking if the new list contains photo(s)
            // which were not in the previous list or not.
            isUpdated = !selectedPhotos.containsAll(preSelectedPhotos);
        }
        else {
            // Find changes in photo selection by checking if there had been photo(s) added or
            // removed.
            isUpdated = !selectedPhotos.equals(preSelectedPhotos);
        }

        Log.i(TAG, "updateApplyButton: isUpdated = " + isUpdated + " isLessThanMinimum = " + isLessThanMinimum);
        btnApply.setEnabled(isUpdated && isLessThanMinimum);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lazily finds the bottom panel of picked photos and caches a weak reference to it; the other
     * getters below work the same way for their views.
     */
    public ConstraintLayout getBottomPanel() {
        if(frmBottom == null || frmBottom.get() == null) {
            frmBottom = new WeakReference<>((ConstraintLayout) findViewById(R.id.frmBottom));
        }
        return frmBottom.get();
    }

    public RecyclerView getRecyclerViewSelectedPhotos() {
        if(rvSelectedPhotos == null || rvSelectedPhotos.get() == null) {
            rvSelectedPhotos = new WeakReference<>((RecyclerView) findViewById(R.id.rvSelectedPhotos));
        }
        return rvSelectedPhotos.get();
    }

    public ImageView getImageViewRemoveAll() {
        if(ivRemoveAll == null || ivRemoveAll.get() == null) {
            ivRemoveAll = new WeakReference<>(findViewById(R.id.ivRemoveAll));
        }
        return ivRemoveAll.get();
    }

    public TextView getTextCancelRemoveAll() {
        if(tvCancelRemoveAll == null || tvCancelRemoveAll.get() == null) {
            tvCancelRemoveAll = new WeakReference<>(findViewById(R.id.tvCancelRemoveAll));
        }
        return tvCancelRemoveAll.get();
    }

    public TextView getTextRemoveAll() {
        if(tvRemoveAll == null || tvRemoveAll.get() == null) {
            tvRemoveAll = new WeakReference<>(findViewById(R.id.tvRemoveAll));
        }
        return tvRemoveAll.get();
    }

    public TextView getTextPhotoSelected() {
        if(tvPhotoSelected == null || tvPhotoSelected.get() == null) {
            tvPhotoSelected = new WeakReference<>(findViewById(R.id.tvPhotoSelected));
        }
        return tvPhotoSelected.get();
    }

    public View getViewCancelRemoveAll() {
        if(viewCancelRemoveAll == null || viewCancelRemoveAll.get() == null) {
            viewCancelRemoveAll = new WeakReference<>(findViewById(R.id.viewCancelRemoveAll));
        }
        return viewCancelRemoveAll.get();
    }

    /**
     * Sets up the horizontal strip of picked photos with its remove handler, and the remove-all
     * controls whose confirm step is revealed by sliding the panel sideways.
     */
    private void createSelectedPhotosPanel() {
        Log.i(TAG, "createSelectedPhotosPanel: ");
        selectedPhotosAdapter = new SelectedPhotosAdapter(this);
        selectedPhotosAdapter.setOnItemClickListener(new SelectedPhotosAdapter.OnItemClickListener() {
            @Override
            public void onItemRemoved(int position, GalleryPhoto photo) {
                Log.i(TAG, "onItemRemoved: position = " + position + " path = " + photo.getMediaPath());
                if(galleryItemsSelected.contains(photo)) {
                    galleryItemsSelected.remove(photo);
                    selectedPhotos.remove(photo.getMediaPath());
                    photo.getGroupTitle().setSelected(false);

                    int groupIndex = galleryItems.indexOf(photo.getGroupTitle());
                    photoAdapter.notifyItemChanged(groupIndex);
                    int index = galleryItems.indexOf(photo);
                    photoAdapter.notifyItemChanged(index);

                    Log.i(TAG, "onItemRemoved: selectedItems = " + galleryItemsSelected.size());
                }
                // Called even when the photo was not selected; because the photo is then not in
                // galleryItemsSelected, the delayed step only drops it from the strip.
                actionSelectedPhotos(photo);
                updateApplyButton();
            }
        });
        getRecyclerViewSelectedPhotos().setAdapter(selectedPhotosAdapter);

        LinearLayoutManager llmVertical = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false);
        getRecyclerViewSelectedPhotos().setLayoutManager(llmVertical);

        selectedPhotosAdapter.notifyDataSetChanged();

        // Slides the panel left by 70 dp to show the cancel control and swaps the labels. For
        // example, at density 3 the shift is -210 px.
        getTextRemoveAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Remove All");

                // Move the panel to show Cancel button to remove all selected photos
                getTextPhotoSelected().setVisibility(View.GONE);
                getTextRemoveAll().setVisibility(View.GONE);
                getTextCancelRemoveAll().setVisibility(View.VISIBLE);
                getViewCancelRemoveAll().setVisibility(View.VISIBLE);

                float pixelDensity = getResources().getDisplayMetrics().density;
                getBottomPanel().animate().translationX(-70 * pixelDensity);
            }
        });

        // The cancel label and the cancel area do the same thing: restore the labels and slide the
        // panel back to its original position.
        getTextCancelRemoveAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Cancel Remove All");

                // Move the panel back to hide Cancel button
                getTextRemoveAll().setVisibility(View.VISIBLE);
                getTextPhotoSelected().setVisibility(View.VISIBLE);

                getTextCancelRemoveAll().setVisibility(View.GONE);
                getViewCancelRemoveAll().setVisibility(View.GONE);

                getBottomPanel().animate().translationX(0);
            }
        });

        getViewCancelRemoveAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Cancel Remove All");

                // Move the panel back to hide Cancel button
                getTextRemoveAll().setVisibility(View.VISIBLE);
                getTextPhotoSelected().setVisibility(View.VISIBLE);

                getTextCancelRemoveAll().setVisibility(View.GONE);
                getViewCancelRemoveAll().setVisibility(View.GONE);

                getBottomPanel().animate().translationX(0);
            }
        });

        // Confirms remove-all: every photo in the strip that is still selected is removed from
        // both lists, its title is cleared and its rows are refreshed. Then the strip is emptied,
        // the labels restored, and the panel hidden and moved back.
        getImageViewRemoveAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Remove all");
                for(GalleryPhoto photo : selectedPhotosAdapter.getSelectedPhotosList()) {
                    if(galleryItemsSelected.contains(photo)) {
                        galleryItemsSelected.remove(photo);
                        selectedPhotos.remove(photo.getMediaPath());
                        photo.getGroupTitle().setSelected(false);
                        int groupIndex = galleryItems.indexOf(photo.getGroupTitle());
                        photoAdapter.notifyItemChanged(groupIndex);
                        int index = galleryItems.indexOf(photo);
                        photoAdapter.notifyItemChanged(index);
                    }
                }

                Log.i(TAG, "onClick: selectedItems = " + galleryItemsSelected.size());

                selectedPhotosAdapter.removeAllPhotos();

                getTextPhotoSelected().setVisibility(View.VISIBLE);
                getTextRemoveAll().setVisibility(View.VISIBLE);
                getViewCancelRemoveAll().setVisibility(View.GONE);
                getTextCancelRemoveAll().setVisibility(View.GONE);
                getBottomPanel().setVisibility(View.GONE);

                getBottomPanel().setTranslationX(0);

                updateApplyButton();
            }
        });

    }

    /**
     * Refreshes the selection counter and schedules adding or removing the given photo in the
     * strip. It also shows the panel while anything is selected, except in cover mode, where the
     * panel's visibility is left alone.
     */
    private void actionSelectedPhotos(GalleryPhoto photo) {
        int numOfSelectedPhotos = galleryItemsSelected.size();
        Log.i(TAG, "actionSelectedPhotos: numOfSelectedPhotos = " + numOfSelectedPhotos);
        // Below the minimum the counter shows progress toward minSelection; from the minimum on it
        // shows the count against maxSelection. For example, with a minimum of 5 and a maximum of
        // 20, 3 selected shows 3 / 5 and 7 selected shows 7 / 20.
        if(numOfSelectedPhotos >= minSelection) {
            getTextPhotoSelected().setText(String.format("%d / %d %s",
                    numOfSelectedPhotos, maxSelection, getString(R.string.txt_maximum_picked)));
        }
        else {
            getTextPhotoSelected().setText(String.format("%d / %d %s",
                    numOfSelectedPhotos, minSelection, getString(R.string.txt_minimum_picked)));
        }

        // Whether to add or remove is decided when the task runs, from the selection at that
        // moment. The delay is read before the panel is shown below, so the first photo added
        // while the panel is hidden arrives 300 ms later, after the panel has appeared.
        photosHandler.postDelayed(() -> {
            if (galleryItemsSelected.contains(photo)) {
                int index = selectedPhotosAdapter.addPhoto(photo);
                getRecyclerViewSelectedPhotos().smoothScrollToPosition(index);
            } else {
                selectedPhotosAdapter.removePhoto(photo);
            }
        }, getBottomPanel().getVisibility() == View.VISIBLE ? 0 : 300);

        if(requestCode != PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO) {
            if (numOfSelectedPhotos > 0) {
                getBottomPanel().setVisibility(View.VISIBLE);
            } else {
                getBottomPanel().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the preview at the size and position of the grid cell, loads the full image and, once
     * it is ready, animates the preview to full screen width at the centre.
     */
    public void showPhotoPreview(GalleryPhoto galleryPhoto, View view) {
        int[] screenXY = new int[2];
        view.getLocationOnScreen(screenXY);
        Log.i(TAG, "showPhotoPreview: position x = " + screenXY[0] + " y = " + screenXY[1]);
        Log.i(TAG, "showPhotoPreview: size w = " + view.getMeasuredWidth() + " h = " + view.getMeasuredHeight());
        Log.i(TAG, "showPhotoPreview: galleryPhoto size = " + galleryPhoto.getWidth() + " x " + galleryPhoto.getHeight());

        ImageView imageView = findViewById(R.id.img_photo_preview);
        ProgressBar progressBar = findViewById(R.id.progress_photo_peview);
        ConstraintLayout frmImage = findViewById(R.id.frm_photo_preview);

        ConstraintLayout.LayoutParams layoutParams = null;
        // The preview is full screen width, with its height taken from the photo's aspect ratio;
        // unknown dimensions give a square. For example, a 1080 px wide screen and a 4000 x 3000
        // photo give 1080 x 810.
        if(galleryPhoto.getWidth() > 0 && galleryPhoto.getHeight() > 0) {
            layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            layoutParams.height = layoutParams.width * galleryPhoto.getHeight() / galleryPhoto.getWidth();
            imageView.setLayoutParams(layoutParams);
        }
        else {
            layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            layoutParams.height = layoutParams.width;
            imageView.setLayoutParams(layoutParams);
        }

        // The scale shrinks the full-size preview to the cell, less 1.5 dp. For example, a 270 px
        // cell at density 3 gives 265.5 / 1080, about 0.246.
        float viewWidth = view.getMeasuredWidth() - (1.5f * getResources().getDisplayMetrics().density);
        float viewHeight = view.getMeasuredHeight() - (1.5f * getResources().getDisplayMetrics().density);
        Log.i(TAG, "showPhotoPreview: viewWidth = " + viewWidth + " viewHeight = " + viewHeight);
        float scaleX = viewWidth / layoutParams.width;
        float scaleY = viewHeight / layoutParams.height;
        Log.i(TAG, "showPhotoPreview: scaleX = " + scaleX + " scaleY = " + scaleY);
        imageView.setScaleX(scaleX);
        imageView.setScaleY(scaleY);

        int statusBarHeight = getStatusBarHeight();
        Log.i(TAG, "showPhotoPreview: statusBarHeight = " + statusBarHeight);
        // Offsets move the preview's centre from the screen centre to the cell's centre, with the
        // status bar height taken off vertically. For example, a cell at x 0 that is 265.5 px wide
        // on a 1080 px screen gives 0 - 540 + 132.75 = -407.25.
        float translationX = (screenXY[0] - (getResources().getDisplayMetrics().widthPixels / 2.0f)) + viewWidth / 2.0f;
        float translationY = (screenXY[1] - (getResources().getDisplayMetrics().heightPixels / 2.0f))  + viewHeight / 2.0f - statusBarHeight;
        Log.i(TAG, "showPhotoPreview: translationX = " + translationX +" translationY = " + translationY);
        imageView.setTranslationX(translationX);
        imageView.setTranslationY(translationY);


        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.i(TAG, "showPhotoPreview:onLoadFailed:");
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Log.i(TAG, "showPhotoPreview:onResourceReady:");
                // The grow animation runs only while the spinner is still showing.
                // hidePhotoPreview hides the spinner, so an image that arrives after the finger is
                // lifted does not pop the preview open.
                if(progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                    frmImage.setVisibility(View.VISIBLE);
                    frmImage.animate().alpha(1).setDuration(250);
                    imageView.animate().scaleX(1).scaleY(1).setDuration(250).setInterpolator(new OvershootInterpolator(1.0f));
                    imageView.animate().translationX(0).translationY(0).setDuration(250).
                            setInterpolator(new OvershootInterpolator(1.0f));
                }
                // Returning false lets Glide still place the image into the view.
                return false;
            }
        };

        if(galleryPhoto.getProvider() == GalleryPhoto.Provider.DEVICE_PHOTO) {
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(galleryPhoto.getMediaPath())
                    .centerInside()
                    .addListener(listener)
                    .into(imageView);
        }
        else if(galleryPhoto.getProvider() == GalleryPhoto.Provider.DROP_BOX) {
            // Dropbox previews are 960 x 640 best-fit JPEG thumbnails, cached as Base64 text in
            // SharedPreferences under the photo's lower-case path.
            progressBar.setVisibility(View.VISIBLE);
            DbxClientV2 dropboxClient = DropboxClientFactory.getClient();
            List<ThumbnailArg> thumbnailArgs = new ArrayList<>();
            thumbnailArgs.add(new ThumbnailArg(galleryPhoto.getPathLower(), ThumbnailFormat.JPEG, ThumbnailSize.W960H640, ThumbnailMode.BESTFIT));

            SharedPreferences prefs = getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
            String thumbString = prefs.getString("dropbox_preview_" + galleryPhoto.getPathLower(), null);

            // On a cache miss a one-item thumbnail batch is fetched; on success the bytes are
            // shown and their text is stored for the next preview.
            if(thumbString == null) {
                GetThumbnailBatchTask.Callback callback = new GetThumbnailBatchTask.Callback() {
                    @Override
                    public void onDataLoaded(List<GetThumbnailBatchResultEntry> results) {
                        Log.i(TAG, "showPhotoPreview:onDataLoaded: " +
                                results.size());
                        for(GetThumbnailBatchResultEntry result : results) {
                            if(result.isSuccess()) {
                                String thumbnailString = result.getSuccessValue().getThumbnail();
                                if(thumbnailString != null) {
                                    byte[] imageBytes = Base64.decode(thumbnailString,
                                            Base64.DEFAULT);

                                    // Only the bounds are decoded, to reshape and rescale the
                                    // preview to the thumbnail's own aspect ratio before Glide
                                    // loads the bytes.
                                    BitmapFactory.Options o = new BitmapFactory.Options();
                                    o.inJustDecodeBounds = true;
                                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, o);

                                    Log.i(TAG, "showPhotoPreview:onDataLoaded: image size =  " +
                                            o.outWidth + " x " + o.outHeight);

                                    if(o.outWidth > 0 && o.outHeight > 0) {
                                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
                                        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                                        layoutParams.height = layoutParams.width * o.outHeight / o.outWidth;
                                        imageView.setLayoutParams(layoutParams);

                                        float scaleX = viewWidth / layoutParams.width;
                                        float scaleY = viewHeight / layoutParams.height;
                                        Log.i(TAG, "showPhotoPreview: scaleX = " + scaleX + " scaleY = " + scaleY);
                                        imageView.setScaleX(scaleX);
                                        imageView.setScaleY(scaleY);
                                    }

                                    Glide.with(ShortlistedPhotosActivity.this)
                                            .load(imageBytes)
                                            .centerInside()
                                            .addListener(listener)
                                            .into(imageView);

                                    // Save thumbnail for caching
                                    prefs.edit().putString("dropbox_preview_" + galleryPhoto.getPathLower(), thumbnailString).apply();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        Log.i(TAG, "showPhotoPreview:onError: " + e.getMessage());
                        progressBar.setVisibility(View.GONE);
                    }
                };
                new GetThumbnailBatchTask(dropboxClient, thumbnailArgs, callback).execute();
            }
            else {
                // On a cache hit the stored text is decoded and shown directly, after the same
                // bounds-based resizing.
                byte[] imageBytes = Base64.decode(thumbString, Base64.DEFAULT);

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, o);

                Log.i(TAG, "showPhotoPreview:onDataLoaded: image size =  " +
                        o.outWidth + " x " + o.outHeight);

                if(o.outWidth > 0 && o.outHeight > 0) {
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                    layoutParams.height = layoutParams.width * o.outHeight / o.outWidth;
                    imageView.setLayoutParams(layoutParams);

                    float cachedScaleX = viewWidth / layoutParams.width;
                    float cachedScaleY = viewHeight / layoutParams.height;
                    Log.i(TAG, "showPhotoPreview: scaleX = " + cachedScaleX + " scaleY = " + cachedScaleY);
                    imageView.setScaleX(cachedScaleX);
                    imageView.setScaleY(cachedScaleY);
                }

                Glide.with(ShortlistedPhotosActivity.this)
                        .load(imageBytes)
                        .centerInside()
                        .addListener(listener)
                        .into(imageView);
            }
        }
        else {
            // Photos from any other provider are loaded from their preview URL.
            progressBar.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(galleryPhoto.getPreviewUrl())
                    .centerInside()
                    .addListener(listener)
                    .into(imageView);

        }
    }

    /**
     * Reverses showPhotoPreview: it computes the same cell-sized scale and offset, animates the
     * preview back onto the cell over 150 ms and then hides it.
     */
    public void hidePhotoPreview(GalleryPhoto galleryPhoto, View view) {
        Log.i(TAG, "hidePhotoPreview:");
        int[] screenXY = new int[2];
        view.getLocationOnScreen(screenXY);
        Log.i(TAG, "hidePhotoPreview: position x = " + screenXY[0] + " y = " + screenXY[1]);
        Log.i(TAG, "hidePhotoPreview: size w = " + view.getMeasuredWidth() + " h = " + view.getMeasuredHeight());
        Log.i(TAG, "hidePhotoPreview: galleryPhoto size = " + galleryPhoto.getWidth() + " x " + galleryPhoto.getHeight());

        ImageView imageView = findViewById(R.id.img_photo_preview);
        ConstraintLayout frmImage = findViewById(R.id.frm_photo_preview);
        ProgressBar progressBar = findViewById(R.id.progress_photo_peview);
        // Hiding the spinner here is also what stops a later onResourceReady from opening the
        // preview.
        progressBar.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams layoutParams = null;
        if(galleryPhoto.getWidth() > 0 && galleryPhoto.getHeight() > 0) {
            layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            layoutParams.height = layoutParams.width * galleryPhoto.getHeight() / galleryPhoto.getWidth();
            imageView.setLayoutParams(layoutParams);
        }
        else {
            layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            layoutParams.height = layoutParams.width;
            imageView.setLayoutParams(layoutParams);
        }

        float viewWidth = view.getMeasuredWidth() - (1.5f * getResources().getDisplayMetrics().density);
        float viewHeight = view.getMeasuredHeight() - (1.5f * getResources().getDisplayMetrics().density);
        Log.i(TAG, "hidePhotoPreview: viewWidth = " + viewWidth + " viewHeight = " + viewHeight);
        float scaleX = viewWidth / layoutParams.width;
        float scaleY = viewHeight / layoutParams.height;
        Log.i(TAG, "hidePhotoPreview: scaleX = " + scaleX + " scaleY = " + scaleY);

        int statusBarHeight = getStatusBarHeight();
        Log.i(TAG, "hidePhotoPreview: statusBarHeight = " + statusBarHeight);
        float translationX = (screenXY[0] - (getResources().getDisplayMetrics().widthPixels / 2.0f)) + viewWidth / 2.0f;
        float translationY = (screenXY[1] - (getResources().getDisplayMetrics().heightPixels / 2.0f))  + viewHeight / 2.0f - statusBarHeight;
        Log.i(TAG, "hidePhotoPreview: translationX = " + translationX +" translationY = " + translationY);

        imageView.animate().scaleX(scaleX).scaleY(scaleY).setDuration(150).setInterpolator(new LinearInterpolator());
        imageView.animate().translationX(translationX).translationY(translationY).setDuration(150).
                setInterpolator(new LinearInterpolator());
        // hide frame after animation ends
        frmImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                frmImage.setAlpha(0);
                frmImage.setVisibility(View.GONE);
                imageView.setImageResource(R.color.colorTransparent);
            }
        }, 150);
    }

    /**
     * Reads the platform's status bar height dimension by name; returns 0 when the resource is not
     * found.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen","android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * A vertical drag zooms the preview: each pixel down adds 1/200 to the scale and each pixel up
     * removes it, clamped between 0.8 and 3.0. For example, at scale 1.0 a 40 px drag down gives
     * 1.2. Zoom applies only while the current scale is within that range, so drags during the
     * grow animation, which starts near the cell scale, do nothing.
     */
    public void zoomPreview(GalleryPhoto galleryPhoto, View view, MotionEvent event) {
        Log.i(TAG, "zoomPreview: x,y = " + event.getX() + ", " + event.getY());
        // A zero previous coordinate means no earlier sample, so the first move after a long press
        // only records its position.
        if(previousX != 0 && previousY != 0) {
            float dx = event.getX() - previousX;
            float dy = event.getY() - previousY;
            Log.i(TAG, "zoomPreview: dx,dy = " + dx + ", " + dy);

            ImageView imageView = findViewById(R.id.img_photo_preview);
            Log.i(TAG, "zoomPreview: imageView scaleY = " + imageView.getScaleY());
            if(imageView.getScaleY() >= 0.8f && imageView.getScaleY() <= 3.0f) {
                if (dy > 0) {
                    imageView.setScaleX(Math.min(imageView.getScaleX() + (dy / 200f), 3.0f));
                    imageView.setScaleY(Math.min(imageView.getScaleY() + (dy / 200f), 3.0f));
                } else {
                    imageView.setScaleX(Math.max(imageView.getScaleX() + (dy / 200f), 0.8f));
                    imageView.setScaleY(Math.max(imageView.getScaleY() + (dy / 200f), 0.8f));
                }
            }
        }
        previousX = event.getX();
        previousY = event.getY();
    }

    /**
     * After a 250 ms delay, starts a spotlight help journey over the title, the go-to-picker
     * button and the Apply button, in that order, each with its text and key.
     */
    private void startHelp() {
        final SpotLightView layout = findViewById(R.id.spotlight);
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> journeyList = new ArrayList<>();
                journeyList.add(new HelpJourneyItem(txtTitle,
                        getString(R.string.txt_this_screen_only_shows_photos_from_the_story_that_you_have_started_from_and_which_ones_are_currently_used_in_your_book),
                        "shortlisted_photos_title"));
                journeyList.add(new HelpJourneyItem(btnGoToPhotoPicker,
                        getString(R.string.txt_go_to_all_photo_sources_to_pick_additional_photos),
                        "shortlisted_photos_title_photo_picker_button"));
                journeyList.add(new HelpJourneyItem(btnApply,
                        getString(R.string.txt_when_you_are_done_tap_here_to_remake_book_with_new_photo_selection),
                        "shortlisted_photos_apply"));

                HelpUtils.startHelpJourney(ShortlistedPhotosActivity.this,
                        journeyList, layout);
            }
        }, 250);
    }
}
