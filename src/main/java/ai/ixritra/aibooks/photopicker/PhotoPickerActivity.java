/*
 * A photo picker screen that gathers photos from six sources: two stories variants, device photos,
 * Facebook, Instagram, Google Photos and Dropbox. Each source is a fragment declared in the
 * layout, and custom source tabs show one container at a time. Fragments report folder opens and
 * item taps through callback interfaces. Each tap toggles a media path in one shared Selection,
 * then actionSelectedPhotos refreshes the counter, the horizontal selected-photos strip and the
 * Next/Apply buttons against minSelection. Next or Apply first downloads selected cloud photos and
 * the cover that are not on disk. onFilesReady then returns paths to the caller or opens an
 * arrange, prints or edit screen, chosen by request code and product.
 */
package ai.ixritra.aibooks.photopicker;

import ai.ixritra.aibooks.calendar.ui.ArrangeCalActivity;
import ai.ixritra.aibooks.dialog.AiBooksAlertDialog;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.ixritra.aibooks.dialog.SavedBookDialog;
import ai.ixritra.aibooks.dialog.UngroupCollectionsDialog;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.photopicker.dropbox.DropboxClientFactory;
import ai.ixritra.aibooks.photopicker.dropbox.DropboxFolder;
import ai.ixritra.aibooks.photopicker.dropbox.GetThumbnailBatchTask;
import ai.ixritra.aibooks.photopicker.gallery.DownloadPhotoTask;
import ai.ixritra.aibooks.photopicker.gallery.GalleryItem;
import ai.ixritra.aibooks.photopicker.gallery.GalleryPhoto;
import ai.ixritra.aibooks.photopicker.google.Album;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.ArrangeActivity;
import ai.ixritra.aibooks.screen.QuikPrintsActivity;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.screen.mediapickerV3.Selection;
import ai.dalridex.ixritra.story.StoryApplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.dranoto.asset.ixritra.ui.adapter.HiddenCollectionsAdapter;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.IxriTraEngine;
import com.puppibook.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callback interface of every source fragment, so each fragment reports folder
 * opens, item taps and story events back to this activity rather than to each other.
 */
public class PhotoPickerActivity extends AppCompatActivity implements InstagramFragment.InstagramCallBackListener,
        FacebookFragment.FacebookCallBackListener, GooglePhotosFragment.GooglePhotosCallBackListener,
        DropboxFragment.DropboxCallBackListener, DevicePhotosFragment.DevicePhotosCallBackListener,
        StoriesFragmentForPrints.StoriesCallBackListener, StoriesFragmentForPhotoBooks.IxritraStoriesCallBackListener {

    /**
     * Cover picking (5003) is numerically above REQUEST_PICK_PHOTOS_APPLY (5000), so every
     * `requestCode >= REQUEST_PICK_PHOTOS_APPLY` test treats it like the apply and make flows:
     * Apply replaces Next, and caller-supplied cover, disabled and pre-selected photos are read.
     */
    public final static int REQUEST_PICK_COVER_PHOTO = 5003;
    /**
     * With this code, tab 0 shows the photo-books stories fragment, and goToEditScreen offers the
     * curate/use-all dialog instead of opening the photo editor.
     */
    public final static int REQUEST_CODE_PHOTO_BOOKS = 1001;
    public final static int REQUEST_CODE_OTHERS = 1002;

    /**
     * Codes below 5000 keep the Next button and, unless they are REQUEST_CODE_PHOTO_BOOKS, end in
     * the product-based routing at the bottom of onFilesReady.
     */
    public final static int REQUEST_CODE_PHOTO_PRINTS = 1000;
    public final static int REQUEST_PICK_PHOTOS_APPLY = 5000;
    public final static int REQUEST_PICK_PHOTOS_MAKE = 5001;
    /**
     * Intent extra keys shared with the caller; KEY_PHOTOS is also the result extra and the extra
     * passed to the next screens, and KEY_COVER_PHOTO is read in and written back for cover
     * picking.
     */
    public final static String KEY_PRE_SELECTED_PHOTOS = "pre_selected_photos";
    public final static String KEY_DISABLED_PHOTOS = "disabled_photos";
    public final static String KEY_COVER_PHOTO = "cover_photo";
    public final static String KEY_DISABLED_ITEM_CLICK_MESSAGE = "disabled_item_click_message";
    public final static String KEY_PHOTOS = "photos";
    public static final String KEY_REQUEST_CODE = "request_code";
    public static final String KEY_MIN_SELECTION = "min_selection";
    public static final String KEY_MAX_SELECTION = "max_selection";
    public static final String KEY_PRINT_WIDTH = "print_width";
    public static final String KEY_PRINT_HEIGHT = "print_height";
    public static final String KEY_PRINT_DPI = "print_dpi";

    private final static String TAG = "PhotoPickerActivity";
    /**
     * Stays 0 when the launching intent carries no request code, which onCreate treats as a reason
     * to finish.
     */
    int requestCode = 0;
    /**
     * Defaults of 10 and 100 apply when the caller omits the extras; minSelection gates
     * Next/Apply, while maxSelection here only feeds the counter text and extras passed onward.
     */
    int minSelection;
    int maxSelection;
    int printWidth;
    int printHeight;
    int printDpi;
    /**
     * Refreshed from the selection size on every actionSelectedPhotos call rather than counted up
     * and down.
     */
    int numOfSelectedPhotos = 0;
    /**
     * Filled only for request codes of 5000 and above; otherwise it stays null and is forwarded as
     * null by showAIHelpForPrints.
     */
    ArrayList<String> preSelectedPhotos;
    ArrayList<String> disabledPhotos;
    String disabledItemClickMessage;
    /**
     * The single list of selected media paths for all sources; its onClick is used as a toggle, so
     * the same call both selects and deselects a path, and actionSelectedPhotos reads the outcome
     * through isSelected.
     */
    Selection selection;
    /**
     * Derived in onUpdateGroupButton from the number of checked collections: none gives START, one
     * with sub-collections gives UNGROUP, one without gives SELECT_MORE, two or more give GROUP.
     */
    enum GroupButtonMode {UNGROUP, GROUP, SELECT_MORE, START}
    private GroupButtonMode groupButtonMode;
    private TabLayout tabLayoutCategories;
    private ConstraintLayout tabLayoutSources;
    /**
     * Indices 0 to 5 mean stories, phone, Facebook, Instagram, Google Photos and Dropbox, and line
     * up with sourceContainers and sourceFragments; the views' selected flags are the only record
     * of which tab is current.
     */
    private ConstraintLayout[] tabSources = new ConstraintLayout[6];
    /**
     * Switches the visible source container and locks or unlocks the hidden-collections drawer
     * when a source tab is tapped.
     */
    private View.OnClickListener onSourcesTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Read before the loop below changes the selected flags, since getSelectedTabPosition
            // derives the tab from those flags.
            int currentTab = getSelectedTabPosition();
            Log.i(TAG, "onClick: currentTab = " + currentTab);
            // Marks only the tapped tab as selected and clears the other five, so
            // getSelectedTabPosition afterwards returns the tapped index.
            for(ConstraintLayout tabSource : tabSources) {
                selectTab(tabSource, (tabSource == v));
            }

            int newTab = getSelectedTabPosition();
            Log.i(TAG, "onClick: newTab = " + newTab);

            // Tapping the tab already shown leaves the containers untouched, so its fragment keeps
            // its scroll position and folder state.
            if(currentTab != newTab) {
                sourceContainers[currentTab].setVisibility(View.GONE);
                sourceContainers[newTab].setVisibility(View.VISIBLE);
            } else {
                Log.i(TAG, "onClick: same tab!");
            }

            // The hidden-collections drawer can be swiped open only on the stories tab; on any
            // other tab it is locked closed.
            if(newTab == 0)
                getDrawerLayoutHiddenCollections().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            else
                getDrawerLayoutHiddenCollections().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    };
    /**
     * Slot 0 is filled in onCreate with either the photo-books or the prints stories container,
     * depending on the request code.
     */
    private FrameLayout[] sourceContainers = new FrameLayout[6];
    /**
     * Same index order as tabSources; the current tab's entry receives filters, back presses,
     * activity results and the Instagram redirect.
     */
    private PhotoPickerSourceFragment sourceFragments[] = new PhotoPickerSourceFragment[6];
    private StoriesFragmentForPrints storiesFragmentForPrints;
    private StoriesFragmentForPhotoBooks storiesFragmentForPhotoBooks;
    private DevicePhotosFragment devicePhotosFragment;
    private FacebookFragment facebookFragment;
    private InstagramFragment instagramFragment;
    private GooglePhotosFragment googlePhotosFragment;
    private DropboxFragment dropboxFragment;
    /**
     * Current shape filter; the category tab position is used as an index into
     * MediaPicker.Category.values().
     */
    private MediaPicker.Category category = MediaPicker.Category.ALL;
    /**
     * View references are cached weakly and re-resolved by their getters through findViewById
     * whenever the reference is missing or cleared.
     */
    private WeakReference<ImageView> ivBack;
    private WeakReference<TextView> tvPhotoSelected;
    private WeakReference<TextView> tvRemoveAll;
    private WeakReference<TextView> tvCancelRemoveAll;
    private WeakReference<TextView> tvDone;
    private WeakReference<TextView> txtTitle;
    private WeakReference<Button> btnNext;
    private WeakReference<Button> btnApply;
    private WeakReference<ProgressBar> progress_bar;
    private WeakReference<RecyclerView> rvHiddenCollections;
    private WeakReference<DrawerLayout> drawer_layout;
    private WeakReference<ConstraintLayout> frmBottom;
    private WeakReference<RecyclerView> rvSelectedPhotos;
    private WeakReference<LinearLayout> frmEmptyHiddenCollections;
    private WeakReference<ImageView> ivRemoveAll;
    private WeakReference<View> viewCancelRemoveAll;
    private WeakReference<TextView> tvGroupCollections;
    private WeakReference<ConstraintLayout> frmGroupCollectionsButton;
    private WeakReference<ImageView> ivUnHideCollections;
    private SelectedPhotosAdapter selectedPhotosAdapter;
    private HiddenCollectionsAdapter hiddenCollectionsAdapter;
    private GalleryPhoto coverPhoto;
    private FrameLayout storiesContainerPrints;
    private FrameLayout storiesContainerPhotoBooks;
    private FrameLayout devicePhotosContainer;
    private FrameLayout facebookContainer;
    private FrameLayout instagramContainer;
    private FrameLayout googlePhotosContainer;
    private FrameLayout dropboxContainer;
    /**
     * Last touch point seen by zoomPreview; 0,0 means no earlier point, and hidePhotoPreview
     * resets both so a new preview starts fresh.
     */
    private float previousX = 0;
    private float previousY = 0;

    /**
     * Reads the launch extras, wires the source tabs, fragments and buttons, and for request codes
     * of 5000 and above replays the caller's pre-selected photos into the selection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_picker);

        Intent intent = getIntent();
        if(intent != null) {
            // Missing extras fall back to 10 and 100 selection limits and a 10 by 10 print at 180
            // dpi.
            requestCode = getIntent().getIntExtra(KEY_REQUEST_CODE, 0);
            minSelection = getIntent().getIntExtra(KEY_MIN_SELECTION, 10);
            maxSelection = getIntent().getIntExtra(KEY_MAX_SELECTION, 100);

            printWidth = getIntent().getIntExtra(KEY_PRINT_WIDTH, 10);
            printHeight = getIntent().getIntExtra(KEY_PRINT_HEIGHT, 10);
            printDpi = getIntent().getIntExtra(KEY_PRINT_DPI, 180);

            Log.i(TAG, "onCreate: requestCode: " + requestCode + " minSelection = " + minSelection + " maxSelection = " + maxSelection
            +" printWidth = " + printWidth + " printHeight = " + printHeight + " printDpi = " + printDpi);
        }
        // A launch without a request code closes the activity and removes its task.
        if(requestCode == 0)
            finishAndRemoveTask();

        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor below to have an
        // effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        // One Selection instance serves every source, so a path picked on one tab counts toward
        // the same total as picks made on other tabs.
        selection = MediaPicker.SelectionMode.BY_SINGLE.getSelectionInstance();

        storiesContainerPrints = findViewById(R.id.stories_fragment_container_prints);
        storiesContainerPhotoBooks = findViewById(R.id.stories_fragment_container_photo_books);
        devicePhotosContainer = findViewById(R.id.device_photos_fragment_container);
        facebookContainer = findViewById(R.id.facebook_fragment_container);
        instagramContainer = findViewById(R.id.instagram_fragment_container);
        googlePhotosContainer = findViewById(R.id.google_fragment_container);
        dropboxContainer = findViewById(R.id.dropbox_fragment_container);

        // Tab 0 points at the photo-books stories container for REQUEST_CODE_PHOTO_BOOKS and at
        // the prints stories container for every other code.
        if(requestCode == REQUEST_CODE_PHOTO_BOOKS)
            sourceContainers[0] = storiesContainerPhotoBooks;
        else
            sourceContainers[0] = storiesContainerPrints;

        sourceContainers[1] = devicePhotosContainer;
        sourceContainers[2] = facebookContainer;
        sourceContainers[3] = instagramContainer;
        sourceContainers[4] = googlePhotosContainer;
        sourceContainers[5] = dropboxContainer;

        // Both stories fragments are looked up even though only one sits in tab 0, because other
        // methods call each directly, for example the Done button and the group help use the
        // photo-books one while device-photo syncing uses the prints one.
        storiesFragmentForPrints = (StoriesFragmentForPrints) getSupportFragmentManager().findFragmentById(R.id.stories_fragment_prints);
        storiesFragmentForPhotoBooks = (StoriesFragmentForPhotoBooks) getSupportFragmentManager().findFragmentById(R.id.stories_fragment_photo_books);
        devicePhotosFragment = (DevicePhotosFragment) getSupportFragmentManager().findFragmentById(R.id.device_photos_fragment);
        facebookFragment = (FacebookFragment) getSupportFragmentManager().findFragmentById(R.id.facebook_fragment);
        instagramFragment = (InstagramFragment) getSupportFragmentManager().findFragmentById(R.id.instagram_fragment);
        googlePhotosFragment = (GooglePhotosFragment) getSupportFragmentManager().findFragmentById(R.id.google_fragment);
        dropboxFragment = (DropboxFragment) getSupportFragmentManager().findFragmentById(R.id.dropbox_fragment);

        if(requestCode == REQUEST_CODE_PHOTO_BOOKS)
            sourceFragments[0] = storiesFragmentForPhotoBooks;
        else
            sourceFragments[0] = storiesFragmentForPrints;

        sourceFragments[1] = devicePhotosFragment;
        sourceFragments[2] = facebookFragment;
        sourceFragments[3] = instagramFragment;
        sourceFragments[4] = googlePhotosFragment;
        sourceFragments[5] = dropboxFragment;

        tabLayoutCategories = findViewById(R.id.tabLayoutCategories);

        // A category tap filters only the fragment of the current source tab; other sources keep
        // their earlier filter.
        tabLayoutCategories.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Relies on the category tabs being in the same order as the Category enum
                // constants; a tab at position 2 selects values()[2].
                category = MediaPicker.Category.values()[tab.getPosition()];
                Log.i(TAG, "onTabSelected: category = " + category);
                int selectedTab = getSelectedTabPosition();
                sourceFragments[selectedTab].applyFilter(category);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        tabLayoutSources = findViewById(R.id.tabLayoutSources2);

        ConstraintLayout tabStories = findViewById(R.id.tab_stories);
        ConstraintLayout tabPhone = findViewById(R.id.tab_phone);
        ConstraintLayout tabFacebook = findViewById(R.id.tab_facebook);
        ConstraintLayout tabInstagram = findViewById(R.id.tab_instagram);
        ConstraintLayout tabGooglePhotos = findViewById(R.id.tab_google_photos);
        ConstraintLayout tabDropbox = findViewById(R.id.tab_dropbox);

        tabSources[0] = tabStories;
        tabSources[1] = tabPhone;
        tabSources[2] = tabFacebook;
        tabSources[3] = tabInstagram;
        tabSources[4] = tabGooglePhotos;
        tabSources[5] = tabDropbox;

        // Starts with the stories tab selected and the other five cleared; all six share one click
        // listener.
        for(int i=0 ; i<tabSources.length ; i++) {
            ConstraintLayout tab = tabSources[i];
            boolean selected = (i==0);
            selectTab(tab, selected);
            tab.setOnClickListener(onSourcesTabClick);
        }

        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Done leaves group mode by sending a back press to the photo-books stories fragment.
        getTextDone().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                storiesFragmentForPhotoBooks.onBackPressed();
            }
        });

        // Opens the hidden-collections drawer from the right-hand edge (GravityCompat.END).
        getButtonUnHideCollections().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDrawerLayoutHiddenCollections().openDrawer(GravityCompat.END);
            }
        });

        // Next and Apply start disabled; actionSelectedPhotos enables them once the selection
        // reaches minSelection.
        getButtonNext().setEnabled(false);
        getButtonNext().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Next");

                int selected = selection.getSelection().size();
                Log.i(TAG, "onClick: selected = " + selected + " minSelection = " + minSelection);
                // With minSelection 10, a tap at 9 selected photos does nothing.
                if(selected >= minSelection) {
                    // download and then proceed
                    checkCloudPhotos();
                } // else ignore, this button should be disabled
            }
        });

        getButtonApply().setEnabled(false);
        getButtonApply().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Apply");
                // Apply follows the same gate as Next; the path taken after downloading is decided
                // by the request code in onFilesReady.
                int selected = selection.getSelection().size();
                Log.i(TAG, "onClick: selected = " + selected + " minSelection = " + minSelection);
                if(selected >= minSelection) {
                    checkCloudPhotos();
                } // else ignore, this button should be disabled
            }
        });


        // show the first source
        sourceContainers[0].setVisibility(View.VISIBLE);

        // The hidden-collections drawer and the selected-photos strip must exist before the
        // pre-selection replay below calls actionSelectedPhotos, which writes to the strip's
        // adapter.
        createHiddenCollectionsDrawer();
        createSelectedPhotosPanel();

        // Apply, make and cover flows (5000, 5001, 5003) show Apply in place of Next; make
        // relabels it, and cover picking changes the title.
        if(requestCode >= REQUEST_PICK_PHOTOS_APPLY) {
            getButtonNext().setVisibility(View.GONE);
            getButtonApply().setVisibility(View.VISIBLE);
            if(requestCode == REQUEST_PICK_PHOTOS_MAKE)
                getButtonApply().setText(R.string.txt_remake);
            if(requestCode == REQUEST_PICK_COVER_PHOTO)
                setTitle(getResources().getString(R.string.txt_pick_cover));

            // The cover path is wrapped in a GalleryPhoto, so checkCloudPhotos can download it if
            // it is not on disk and onFilesReady can return its path.
            String coverPath = getIntent().getStringExtra(KEY_COVER_PHOTO);
            if(coverPath != null) {
                GalleryPhoto cover = new GalleryPhoto();
                cover.setMediaPath(coverPath);
                coverPhoto = cover;
            }

            disabledPhotos = getIntent().getStringArrayListExtra(KEY_DISABLED_PHOTOS);
            preSelectedPhotos = getIntent().getStringArrayListExtra(KEY_PRE_SELECTED_PHOTOS);
            disabledItemClickMessage = getIntent().getStringExtra(KEY_DISABLED_ITEM_CLICK_MESSAGE);

            // Every fragment, including both stories variants' slot, gets the request code and the
            // caller's disabled and pre-selected lists.
            for(PhotoPickerSourceFragment fragment : sourceFragments) {
                fragment.setRequestCode(requestCode);
                if(disabledPhotos != null)
                    fragment.setDisabledItems(disabledPhotos);
                if(preSelectedPhotos != null)
                    fragment.setPreSelectedItems(preSelectedPhotos);
            }

            // Each pre-selected path is replayed like a tap: toggled into the selection, added to
            // the strip, and marked in the fragment for its provider. A path listed twice is
            // toggled twice and ends deselected.
            if(preSelectedPhotos != null) {
                for (String path : preSelectedPhotos) {
                    GalleryPhoto galleryPhoto = new GalleryPhoto();
                    galleryPhoto.setMediaPath(path);
                    // The media path doubles as the thumbnail path so the strip has an image to
                    // show for replayed photos.
                    galleryPhoto.setThumbPath(path);
                    selection.onClick(path);
                    actionSelectedPhotos(galleryPhoto);
                    addPhotoSelectionToSource(galleryPhoto);
                }
            }
        }
    }

    /**
     * Reloads the hidden collections each time the screen returns to the foreground, so
     * collections hidden or unhidden elsewhere show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(hiddenCollectionsAdapter != null)
            hiddenCollectionsAdapter.onResume(PhotoPickerActivity.this);
    }

    /**
     * Activity results go only to the fragment of the current source tab; the others never see
     * them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int tab = getSelectedTabPosition();
        Log.i(TAG, "onActivityResult: selectedTab = " + tab);
        sourceFragments[tab].onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The current fragment decides first; when it reports true the activity closes, and when it
     * reports false the screen steps back from a folder to the source list.
     */
    @Override
    public void onBackPressed() {
        int selectedTab = getSelectedTabPosition();
        Log.i(TAG, "onBackPressed: selectedTab = " + selectedTab);
        PhotoPickerSourceFragment selectedFragment = sourceFragments[selectedTab];
        if(selectedFragment.onBackPressed() == true) {
            super.onBackPressed();
        } else {
            // Resets the filter to the first category; if that tab is already selected, TabLayout
            // reports a reselect, which the listener ignores.
            tabLayoutCategories.getTabAt(0).select();
            tabLayoutSources.setVisibility(View.VISIBLE);
            tabLayoutCategories.setVisibility(View.GONE);
            // These strings go through the private setTitle(String) below, so they land in the
            // txt_title view rather than the window title.
            if(requestCode == REQUEST_PICK_COVER_PHOTO) {
                setTitle(getResources().getString(R.string.txt_pick_cover));
            } else
                setTitle(getResources().getString(R.string.txt_pick_photos));
        }
    }

    /**
     * Done and the Next/Apply button swap places: showing one hides the other. With Done shown,
     * every source container gets 76 dp of bottom padding, converted to pixels for the screen, for
     * example 228 px at density 3.0.
     */
    private void setButtonDoneVisibility(int visibility) {
        int reverseVisibility = (visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        getTextDone().setVisibility(visibility);
        // Apply is the visible action for request codes of 5000 and above, Next for the rest,
        // matching the choice made in onCreate.
        if(requestCode >= PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY) {
            getButtonApply().setVisibility(reverseVisibility);
        } else {
            getButtonNext().setVisibility(reverseVisibility);
        }
        try {
            if (visibility == View.VISIBLE) {
                setPaddingToFragments((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 76, getResources().getDisplayMetrics()));
            } else {
                // no padding cuz it is gone
                setPaddingToFragments(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the horizontal strip of selected photos and the two-step remove-all controls under
     * it.
     */
    private void createSelectedPhotosPanel() {
        Log.i(TAG, "createSelectedPhotosPanel: ");

        selectedPhotosAdapter = new SelectedPhotosAdapter(this);
        selectedPhotosAdapter.setOnItemClickListener(new SelectedPhotosAdapter.OnItemClickListener() {
            @Override
            public void onItemRemoved(int position, GalleryPhoto galleryPhoto) {
                // The path is toggled out of the selection first, so actionSelectedPhotos then
                // sees it as unselected and removes it from the strip, before the owning fragment
                // unmarks it.
                selection.onClick(galleryPhoto.getMediaPath());
                actionSelectedPhotos(galleryPhoto);
                removePhotoSelectionFromSource(galleryPhoto);
            }
        });
        getRecyclerViewSelectedPhotos().setAdapter(selectedPhotosAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        getRecyclerViewSelectedPhotos().setLayoutManager(layoutManager);

        selectedPhotosAdapter.notifyDataSetChanged();

        // The first remove-all tap only shows the cancel controls and slides the bottom panel left
        // by 70 dp, for example −192.5 px at density 2.75; the clearing itself happens in the
        // ivRemoveAll listener.
        getTextRemoveAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Remove All");

                getTextPhotoSelected().setVisibility(View.GONE);
                getTextRemoveAll().setVisibility(View.GONE);
                getTextCancelRemoveAll().setVisibility(View.VISIBLE);
                getViewCancelRemoveAll().setVisibility(View.VISIBLE);

                float scale = getResources().getDisplayMetrics().density;
                getBottomPanel().animate().translationX(-70*scale);
            }
        });
        // Cancel restores the labels and slides the panel back to 0; the text and the separate
        // cancel view below share this behaviour.
        getTextCancelRemoveAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Cancel Remove All");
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
                getTextRemoveAll().setVisibility(View.VISIBLE);
                getTextPhotoSelected().setVisibility(View.VISIBLE);
                getTextCancelRemoveAll().setVisibility(View.GONE);
                getViewCancelRemoveAll().setVisibility(View.GONE);
                getBottomPanel().animate().translationX(0);
            }
        });
        // Confirms remove-all: the selection list is cleared directly instead of toggling each
        // path.
        getImageViewRemoveAll().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.getSelection().clear();
                // Fragments are unmarked from the strip's list before removeAllPhotos empties that
                // list.
                for(GalleryPhoto galleryPhoto : selectedPhotosAdapter.getSelectedPhotosList()) {
                    removePhotoSelectionFromSource(galleryPhoto);
                }
                selectedPhotosAdapter.removeAllPhotos();
                getTextPhotoSelected().setVisibility(View.VISIBLE);
                getTextRemoveAll().setVisibility(View.VISIBLE);
                getViewCancelRemoveAll().setVisibility(View.GONE);
                getTextCancelRemoveAll().setVisibility(View.GONE);
                // Hides the panel and resets its slide so the next selection shows it in its
                // normal place, with both action buttons disabled.
                getBottomPanel().setVisibility(View.GONE);
                getBottomPanel().setTranslationX(0);
                getButtonNext().setEnabled(false);
                getButtonApply().setEnabled(false);
            }
        });
    }

    /**
     * Unmarks a photo in the fragment for its provider. Device photos are also unmarked in the
     * prints stories fragment, which shows the same photos. Providers outside these five cases are
     * ignored.
     */
    private void removePhotoSelectionFromSource(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "removePhotoSelectionFromSource: galleryPhoto = " + galleryPhoto.getMediaPath());
        switch(galleryPhoto.getProvider()) {
            case DEVICE_PHOTO:
                devicePhotosFragment.removeSelectedPhoto(galleryPhoto);
                storiesFragmentForPrints.removeSelectedPhoto(galleryPhoto);
                break;
            case FACEBOOK:
                facebookFragment.removeSelectedPhoto(galleryPhoto);
                break;
            case INSTAGRAM:
                instagramFragment.removeSelectedPhoto(galleryPhoto);
                break;
            case GOOGLE:
                googlePhotosFragment.removeSelectedPhoto(galleryPhoto);
                break;
            case DROP_BOX:
                dropboxFragment.removeSelectedPhoto(galleryPhoto);
                break;
        }
    }

    /**
     * Mirror of removePhotoSelectionFromSource, marking the photo as selected in the fragment for
     * its provider and, for device photos, in the prints stories fragment too.
     */
    private void addPhotoSelectionToSource(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "addPhotoSelectionToSource: galleryPhoto = " + galleryPhoto.getMediaPath());
        switch(galleryPhoto.getProvider()) {
            case DEVICE_PHOTO:
                devicePhotosFragment.addSelectedPhoto(galleryPhoto);
                storiesFragmentForPrints.addSelectedPhoto(galleryPhoto);
                break;
            case FACEBOOK:
                facebookFragment.addSelectedPhoto(galleryPhoto);
                break;
            case INSTAGRAM:
                instagramFragment.addSelectedPhoto(galleryPhoto);
                break;
            case GOOGLE:
                googlePhotosFragment.addSelectedPhoto(galleryPhoto);
                break;
            case DROP_BOX:
                dropboxFragment.addSelectedPhoto(galleryPhoto);
                break;
        }
    }

    /**
     * Sets up the drawer listing hidden collections; unhiding one reloads the list through the
     * adapter's onResume.
     */
    private void createHiddenCollectionsDrawer() {
        Log.i(TAG, "createHiddenCollectionsDrawer: ");

        hiddenCollectionsAdapter = new HiddenCollectionsAdapter(PhotoPickerActivity.this);
        hiddenCollectionsAdapter.setOnItemClickListener(new HiddenCollectionsAdapter.OnItemClickListener() {
            @Override
            public void onUnhideClick(View view, int position) {
                Log.i(TAG, "onUnhideClick: position: " + position);
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = hiddenCollectionsAdapter.get(position);
                // Unhides through the shared UI engine, then reloads the adapter so the unhidden
                // collection leaves the list.
                IxriTraUiEngine.getInstance().unHideCollection(PhotoPickerActivity.this, collection.getCollection());
                hiddenCollectionsAdapter.onResume(PhotoPickerActivity.this);
            }
        });
        getRvHiddenCollections().setHasFixedSize(true);
        getRvHiddenCollections().setLayoutManager(new GridLayoutManager(this, 1));
        getRvHiddenCollections().setAdapter(hiddenCollectionsAdapter);
        // Runs on every layout pass and shows the empty-state view whenever the list has no child
        // views.
        getRvHiddenCollections().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getRvHiddenCollections().getChildCount() <= 0) {
                    getFrmEmptyHiddenCollections().setVisibility(View.VISIBLE);
                } else {
                    getFrmEmptyHiddenCollections().setVisibility(View.GONE);
                }
            }
        });

        getDrawerLayoutHiddenCollections().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            // Any drawer state change reloads the hidden collections, so an opening drawer shows
            // current data.
            @Override
            public void onDrawerStateChanged(int newState) {
                if(hiddenCollectionsAdapter != null)
                    hiddenCollectionsAdapter.onResume(PhotoPickerActivity.this);
            }
        });
    }

    /**
     * Each folder callback follows the same steps: the folder name becomes the title, the source
     * tabs give way to the category filter tabs, and the folder help journey is scheduled;
     * onBackPressed undoes the tab swap.
     */
    @Override
    public void onInstagramFolderClicked(int position, String albumName) {
        Log.i(TAG, "onInstagramFolderClicked: albumType = " + position + " folderName = " + albumName);
        setTitle(albumName);
        tabLayoutSources.setVisibility(View.GONE);
        tabLayoutCategories.setVisibility(View.VISIBLE);
        startHelpForFolders();
    }

    /**
     * Each item callback toggles the path in the shared selection and then lets
     * actionSelectedPhotos update the counter, strip and buttons to match.
     */
    @Override
    public void onInstagramItemClicked(GalleryPhoto galleryPhoto) {
        String path = galleryPhoto.getMediaPath();
        Log.i(TAG, "onInstagramItemClicked: path = " + path);
        selection.onClick(path);
        actionSelectedPhotos(galleryPhoto);
    }

    @Override
    public void onFacebookFolderClicked(int position, String albumName) {
        Log.i(TAG, "onFacebookFolderClicked: position = " + position + " folderName = " + albumName);
        setTitle(albumName);
        tabLayoutSources.setVisibility(View.GONE);
        tabLayoutCategories.setVisibility(View.VISIBLE);
        startHelpForFolders();
    }

    @Override
    public void onFacebookItemClicked(GalleryPhoto galleryPhoto) {
        Log.i(TAG, "onFacebookItemClicked: path = " + galleryPhoto.getMediaPath());
        selection.onClick(galleryPhoto.getMediaPath());
        actionSelectedPhotos(galleryPhoto);
    }

    @Override
    public void onGoogleFolderClicked(int position, Album album) {
        Log.i(TAG, "onGoogleFolderClicked: position = " + position + " folderName = " + album.getTitle());
        setTitle(album.getTitle());
        tabLayoutSources.setVisibility(View.GONE);
        tabLayoutCategories.setVisibility(View.VISIBLE);
        startHelpForFolders();
    }

    @Override
    public void onGoogleItemClicked(GalleryPhoto galleryPhoto) {
        String path = galleryPhoto.getMediaPath();
        Log.i(TAG, "onGoogleItemClicked: path = " + path);
        selection.onClick(path);
        actionSelectedPhotos(galleryPhoto);
    }

    @Override
    public void onDropboxFolderClicked(int position, DropboxFolder folder) {
        Log.i(TAG, "onDropboxFolderClicked: position = " + position + " folderName = " + folder.getName());
        setTitle(folder.getName());
        tabLayoutSources.setVisibility(View.GONE);
        tabLayoutCategories.setVisibility(View.VISIBLE);
        startHelpForFolders();
    }

    @Override
    public void onDropboxItemClicked(GalleryPhoto galleryPhoto) {
        String path = galleryPhoto.getMediaPath();
        Log.i(TAG, "onDropboxItemClicked: path = " + path);
        selection.onClick(path);
        actionSelectedPhotos(galleryPhoto);
    }

    /**
     * Device folder names are shown through setTitle, which shortens names longer than 20
     * characters.
     */
    @Override
    public void onDeviceFolderClicked(int position, String folderName) {
        Log.i(TAG, "onDeviceFolderClicked: position = " + position + " folderName = " + folderName);
        setTitle(folderName);
        tabLayoutSources.setVisibility(View.GONE);
        tabLayoutCategories.setVisibility(View.VISIBLE);
        startHelpForFolders();
    }

    /**
     * Device taps are also sent to the prints stories fragment, since both show the same device
     * photos.
     */
    @Override
    public void onDeviceItemClicked(GalleryPhoto galleryPhoto) {
        String mediaPath = galleryPhoto.getMediaPath();
        // keep the stories fragment in sync with the selection made here
        Log.i(TAG, "onDeviceItemClicked: path = " + mediaPath);
        selection.onClick(mediaPath);
        actionSelectedPhotos(galleryPhoto);
        storiesFragmentForPrints.onPhotoSelectionChanged(mediaPath);
    }

    @Override
    public void onStoriesClicked(int position, String caption) {
        Log.i(TAG, "onStoriesClicked: position = " + position + " name = " + caption);
        setTitle(caption);
        tabLayoutSources.setVisibility(View.GONE);
        tabLayoutCategories.setVisibility(View.VISIBLE);
        startHelpForFolders();
    }

    @Override
    public void onStoriesItemClicked(GalleryPhoto galleryPhoto) {
        String mediaPath = galleryPhoto.getMediaPath();
        Log.i(TAG, "onStoriesItemClicked: path = " + mediaPath);
        selection.onClick(mediaPath);
        actionSelectedPhotos(galleryPhoto);
        // The reverse sync: a tap in stories updates the device photos fragment so both tabs show
        // the same marks.
        devicePhotosFragment.onPhotoSelectionChanged(mediaPath);
    }

    /**
     * Private overload for String that writes to the txt_title view, not the window title. Null is
     * ignored. A caption whose trimmed length exceeds 20 is cut to its first 20 characters plus
     * "...", so "Summer holiday in the mountains" becomes "Summer holiday in th...".
     */
    private void setTitle(String caption) {
        if(caption != null) {
            if(caption.trim().length() > 20) {
                String tmp = caption.substring(0,20).concat("...");
                caption = tmp;
            }
            getTextTitle().setText(caption);
        }
    }

    /**
     * Called by a fragment when a tap would go past its selection limit; the dialog only informs,
     * and its OK handler only logs.
     */
    @Override
    public void onMaximumReached() {
        Log.i(TAG, "onMaximumReached: ");
        AiBooksSimpleAlertDialog dialog = new AiBooksSimpleAlertDialog(PhotoPickerActivity.this, getString(R.string.txt_limit_reached), getString(R.string.txt_limit_reached_messsage), getString(R.string.txt_big_ok), new AiBooksSimpleAlertDialog.DialogListener() {
            @Override
            public void onOkClicked() {
                Log.i(TAG, "onMaximumReached:onOkClicked: ");
            }
        });
        dialog.show();
    }

    @Override
    public void onMediaListReady() {
        Log.i(TAG, "onMediaListReady: ");
    }

    /**
     * Story analysis progress drives the shared overlay: below 100 it shows the overlay and sets
     * the bar, and 100 or more hides it. showProgressDialog only fills the texts while the overlay
     * is hidden, so repeated updates just move the bar.
     */
    @Override
    public void onStoryAiProgressUpdate(int progress) {
        Log.i(TAG, "onStoryAiProgressUpdate: progress = " + progress);
        if(progress >= 100) {
            hideProgressDialog();
        } else {
            showProgressDialog("Analyzing photos", "Please wait...");
            getProgressBar().setProgress(progress);
        }
    }

    /**
     * Opens a story in the book editor. Position −1 stands for the hidden-collections entry and
     * opens the drawer. A null collection at any other position ends in the catch at the bottom,
     * so nothing opens.
     */
    @Override
    public void onIxriTraStoryClicked(int position, final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
        try {
            if(collection != null)
                Log.i(TAG, "onIxriTraStoryClicked: position = " + position + ", collection.getId() = " + collection.getCollectionId() + ", collection.getId2() = " + collection.getIxriTraId() + ", collection.getId3() = " +
                        collection.get_id() + ", collection.getTitle() = " + collection.getTitle() + ", status = " + collection.getCurrentStatus()
                );
            else
                Log.i(TAG, "onIxriTraStoryClicked: position = " + position);
        }catch (Throwable e){
            e.printStackTrace();
        }
        if(position == -1) {
            try {
                // open the hidden collections drawer
                getDrawerLayoutHiddenCollections().openDrawer(GravityCompat.END);
                // Returns only if opening the drawer succeeded; if it throws, the method falls
                // through to the collection handling below.
                return;
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
        try {
            // A completed story with no saved book for the selected product opens the editor
            // directly; one with a saved book asks first through SavedBookDialog; a story in any
            // other status opens with the last argument true.
            if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                if (collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(this)) == null) {
                    boolean isLive = false;

                    // Checks whether the story's book was made for the product selected now,
                    // comparing product ids without regard to case.
                    if(collection.getIxriTra()!=null &&
                            collection.getIxriTra().getProductId() != null && ProductUtils.getProductIdForSelectedProduct(this) != null &&
                            collection.getIxriTra().getProductId().equalsIgnoreCase(ProductUtils.getProductIdForSelectedProduct(this))) {

                        // Product IDs are matching
                        try {
                            // The story counts as live only when one of its books, taken in the
                            // order of getLatestIxriTraListByRequestTime, has the same layout
                            // engine version as the running engine.
                            Long engineVersion = IxriTraEngine.getLayoutEngineVersion();

                            List<CollectionMediaDescriptorDatabase.IxriTra> photoBooks = collection.getLatestIxriTraListByRequestTime();
                            for (CollectionMediaDescriptorDatabase.IxriTra ixritra : photoBooks) {
                                Long version = ixritra.getLayoutEngineVersion();

                                // Just a precaution, in case version is somehow null
                                if (version != null) {
                                    // Boxed Long values are compared with equals, since == would
                                    // compare object identity rather than the numbers.
                                    if (version.equals(engineVersion)) {
                                        isLive = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Live stories are set as current with the last argument false and open with
                    // hide_analysing_ui; all others pass true.
                    if(isLive) {
                        IxriTraUiEngine.getInstance().setCurrentCollection(PhotoPickerActivity.this, collection, false);
                    } else {
                        IxriTraUiEngine.getInstance().setCurrentCollection(PhotoPickerActivity.this, collection, true);
                    }
                    Intent ixriTraEditIntent = new Intent(PhotoPickerActivity.this, BookEditActivity.class);
                    if(isLive) {
                        ixriTraEditIntent.putExtra("hide_analysing_ui", true);
                    }
                    startActivity(ixriTraEditIntent);
                } else {
                    SavedBookDialog dialog = new SavedBookDialog(PhotoPickerActivity.this, new SavedBookDialog.ClickListener() {
                        @Override
                        public void onClickYes() {
                            try {
                                // Yes reopens the saved book for the current product and asks the
                                // editor to hide its book category.
                                IxriTraUiEngine.getInstance().setIxriTra(collection.getSavedIxriTra(ProductUtils.getProductIdForSelectedProduct(PhotoPickerActivity.this)));
                                Intent ixriTraEditIntent = new Intent(PhotoPickerActivity.this, BookEditActivity.class);
                                ixriTraEditIntent.putExtra("hide_book_category", true);
                                startActivity(ixriTraEditIntent);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }

                        @Override
                        public void onClickNo() {
                            try {
                                // No starts the editor from the collection itself, as for a story
                                // in any other status.
                                IxriTraUiEngine.getInstance().setCurrentCollection(PhotoPickerActivity.this, collection, true);
                                Intent ixriTraEditIntent = new Intent(PhotoPickerActivity.this, BookEditActivity.class);
                                startActivity(ixriTraEditIntent);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                }
            } else {
                IxriTraUiEngine.getInstance().setCurrentCollection(PhotoPickerActivity.this, collection, true);
                Intent ixriTraEditIntent = new Intent(PhotoPickerActivity.this, BookEditActivity.class);
                startActivity(ixriTraEditIntent);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Turns the number of checked collections into a GroupButtonMode and configures the group
     * button to match. Three checked collections give GROUP, and the count 3 is formatted into the
     * button label.
     */
    @Override
    public void onUpdateGroupButton(int position, final String collectionId) {
        Log.i(TAG, "updateGroupButton: position: " + position + ", collectionId: " + collectionId);

        if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() == null) {
            groupButtonMode = GroupButtonMode.START;
        } else if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null && IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() == 0) {
            groupButtonMode = GroupButtonMode.START;
        } else if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null && IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() == 1) {
            // A single checked collection is loaded from the database; a non-empty sub-collection
            // list means it is already a group, so ungrouping is offered instead of asking for
            // more.
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionItem = CollectionMediaDescriptorDatabase.Collections.query(this, IxriTraUiEngine.getInstance().getCheckedCollectionIdList().get(0), true);
            if (collectionItem.getSubCollectionIdList() != null && !collectionItem.getSubCollectionIdList().isEmpty()) {
                groupButtonMode = GroupButtonMode.UNGROUP;
            } else {
                groupButtonMode = GroupButtonMode.SELECT_MORE;
            }
        } else if (IxriTraUiEngine.getInstance().getCheckedCollectionIdList() != null && IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size() >= 2) {
            groupButtonMode = GroupButtonMode.GROUP;
        }

        Log.v("GroupMode", String.valueOf(groupButtonMode));
        switch (groupButtonMode) {
            case UNGROUP:
                getButtonGroupCollections().setText(R.string.txt_ungroup_collection);
                getFrmGroupCollectionsButton().setVisibility(View.VISIBLE);
                getButtonGroupCollections().setEnabled(true);
                setButtonDoneVisibility(View.VISIBLE);
                getButtonGroupCollections().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            UngroupCollectionsDialog dialog = new UngroupCollectionsDialog(PhotoPickerActivity.this, new UngroupCollectionsDialog.ClickListener() {
                                @Override
                                public void onClickYes() {
                                    // Ungroups the collectionId passed to onUpdateGroupButton,
                                    // then clears the checks and returns the button to its
                                    // starting prompt.
                                    IxriTraUiEngine.getInstance().unGroupCollection(PhotoPickerActivity.this, collectionId);
                                    IxriTraUiEngine.getInstance().clearCheckedCollectionIdList();
                                    startGroupCollectionMode();
                                }

                                @Override
                                public void onClickNo() {

                                }
                            });
                            dialog.show();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case GROUP:
                // The label shows how many collections are checked at the moment this mode was
                // chosen.
                int collection_selected = IxriTraUiEngine.getInstance().getCheckedCollectionIdList().size();
                getButtonGroupCollections().setText(String.format(getString(R.string.txt_group_d_collections), collection_selected));
                getFrmGroupCollectionsButton().setVisibility(View.VISIBLE);
                getButtonGroupCollections().setEnabled(true);
                setButtonDoneVisibility(View.VISIBLE);
                getButtonGroupCollections().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "onClick: ");
                        List<String> collectionIds = IxriTraUiEngine.getInstance().getCheckedCollectionIdList();
                        if(collectionIds != null && collectionIds.size()>0) {
                            for(int i=0 ; i<collectionIds.size() ; i++) {
                                Log.i(TAG, "onClick: getButtonGroupCollections: collectionId: " + collectionIds.get(i));
                            }
                        }
                        // Groups every checked collection id, then clears the checks and resets
                        // the button to its starting prompt.
                        IxriTraUiEngine.getInstance().groupCollectionsById(PhotoPickerActivity.this, collectionIds);
                        IxriTraUiEngine.getInstance().clearCheckedCollectionIdList();
                        startGroupCollectionMode();
                    }
                });
                break;
            case SELECT_MORE:
                getFrmGroupCollectionsButton().setVisibility(View.VISIBLE);
                getButtonGroupCollections().setEnabled(false);
                setButtonDoneVisibility(View.VISIBLE);
                getButtonGroupCollections().setText(R.string.txt_select_more_collections);
                // The disabled button also loses its listener, so a stale GROUP or UNGROUP action
                // cannot run.
                getButtonGroupCollections().setOnClickListener(null);
                break;

            case START:
                startGroupCollectionMode();
                break;

            default:
                break;
        }
    }

    /**
     * Entering group mode only resets the checks and mode in the engine; the button itself is
     * shown later by onUpdateGroupButton through startGroupCollectionMode.
     */
    @Override
    public void onStartGroupCollectionMode() {
        IxriTraUiEngine.getInstance().clearCheckedCollectionIdList();
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(true);
        groupButtonMode = GroupButtonMode.START;
    }

    /**
     * Leaving group mode hides the group button and Done, which brings Next or Apply back and
     * removes the fragments' bottom padding.
     */
    @Override
    public void onStopGroupCollectionMode() {
        getFrmGroupCollectionsButton().setVisibility(View.GONE);
        setButtonDoneVisibility(View.GONE);
        IxriTraUiEngine.getInstance().setGroupCollectionsMode(false);
        groupButtonMode = GroupButtonMode.START;
    }

    /**
     * Must run after the selection has been toggled for galleryPhoto. With limits 10 and 100, 12
     * selected shows 12 against the maximum and enables both buttons; 4 selected shows 4 against
     * the minimum and disables them.
     */
    private void actionSelectedPhotos(GalleryPhoto galleryPhoto) {
        numOfSelectedPhotos = selection.getSelection().size();
        Log.i(TAG, "actionSelectedPhotos: numOfSelectedPhotos = " + numOfSelectedPhotos);
        if(numOfSelectedPhotos >= minSelection) {
            // enable next
            getButtonNext().setEnabled(true);
            getButtonApply().setEnabled(true);
            getTextPhotoSelected().setText(String.format("%d / %d %s", numOfSelectedPhotos, maxSelection, getString(R.string.txt_maximum_picked)));
        } else {
            // disable next
            getButtonNext().setEnabled(false);
            getButtonApply().setEnabled(false);
            getTextPhotoSelected().setText(String.format("%d / %d %s", numOfSelectedPhotos, minSelection, getString(R.string.txt_minimum_picked)));
        }
        String path = galleryPhoto.getMediaPath();
        if(selection.isSelected(path)) {
            // addPhoto returns the strip position of the new photo, which the strip scrolls to so
            // the latest pick is in view.
            int pos = selectedPhotosAdapter.addPhoto(galleryPhoto);
            getRecyclerViewSelectedPhotos().smoothScrollToPosition(pos);
        } else {
            selectedPhotosAdapter.removePhoto(galleryPhoto);
        }

        // Cover picking never shows or hides the bottom panel; other flows show it while at least
        // one photo is selected.
        if(requestCode != REQUEST_PICK_COVER_PHOTO) {
            if(numOfSelectedPhotos > 0)
                getBottomPanel().setVisibility(View.VISIBLE);
            else
                getBottomPanel().setVisibility(View.GONE);
        }
    }

    /**
     * Shows the shared progress overlay only if it is hidden, so repeated calls keep the first
     * title and message. The click listener makes the overlay consume taps so views underneath do
     * not react while it is up.
     */
    private void showProgressDialog(String title, String message) {
        RelativeLayout frmProgressDialog = findViewById(R.id.frmProgressDialog);

        if(frmProgressDialog.getVisibility() == View.GONE) {
            Log.i(TAG, "showProgressDialog:");

            frmProgressDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: Cancel dialog");
                }
            });
            frmProgressDialog.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtProgressDialogTitle)).setText(title);
            ((TextView) findViewById(R.id.txtProgressDialogMessage)).setText(message);
        }
    }

    /**
     * Hides the overlay without touching the progress bar; checkCloudPhotos resets it to 0 before
     * each download.
     */
    private void hideProgressDialog() {
        RelativeLayout frmProgressDialog = findViewById(R.id.frmProgressDialog);
        frmProgressDialog.setVisibility(View.GONE);
    }

    // loop thru the cloud sources and the cover photo and get those not yet downloaded
    private void checkCloudPhotos() {
        // Only cloud sources and the cover are checked; device and stories picks are used by path
        // as they are.
        Log.i(TAG, "checkCloudPhotos+");
        List<GalleryPhoto> needToDownLoad = new ArrayList<>();

        for (GalleryItem galleryItem : facebookFragment.getSelectedItems()) {
            // The download analytics event is logged for every selected item of this source,
            // whether or not its file already exists.
            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_DOWNLOAD_PHOTO_FACEBOOK);
            GalleryPhoto galleryPhoto = (GalleryPhoto) galleryItem;
            // A cloud photo counts as downloaded when a file exists at its media path.
            File photo = new File(galleryPhoto.getMediaPath());
            if (!photo.exists()) {
                needToDownLoad.add(galleryPhoto);
            }
        }

        for (GalleryItem galleryItem : instagramFragment.getSelectedItems()) {
            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_DOWNLOAD_PHOTO_INSTAGRAM);
            GalleryPhoto galleryPhoto = (GalleryPhoto) galleryItem;
            File photo = new File(galleryPhoto.getMediaPath());
            if (!photo.exists()) {
                needToDownLoad.add(galleryPhoto);
            }
        }

        for (GalleryItem galleryItem : googlePhotosFragment.getSelectedItems()) {
            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_DOWNLOAD_PHOTO_GOOGLE);
            GalleryPhoto galleryPhoto = (GalleryPhoto) galleryItem;
            File photo = new File(galleryPhoto.getMediaPath());
            if (!photo.exists()) {
                needToDownLoad.add(galleryPhoto);
            }
        }

        for (GalleryItem galleryItem : dropboxFragment.getSelectedItems()) {
            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_DOWNLOAD_PHOTO_DROPBOX);
            GalleryPhoto galleryPhoto = (GalleryPhoto) galleryItem;
            File photo = new File(galleryPhoto.getMediaPath());
            if (!photo.exists()) {
                needToDownLoad.add(galleryPhoto);
            }
        }

        if(coverPhoto != null) {
            File photo = new File(coverPhoto.getMediaPath());
            if (!photo.exists()) {
                needToDownLoad.add(coverPhoto);
            }
        }

        Log.i(TAG, "checkCloudPhotos: needToDownLoad.size = " + needToDownLoad.size());

        // The download task reports progress through the listener; only a report of exactly 100
        // hides the overlay and continues to onFilesReady.
        if(needToDownLoad.size() > 0) {
            DownloadPhotoTask task = null;
            showProgressDialog(getString(R.string.txt_we_are_downloading_your_selected_photos_), getString(R.string.txt_please_wait___));
            getProgressBar().setProgress(0);
            task = new DownloadPhotoTask(needToDownLoad, new DownloadPhotoTask.OnProgressListener() {
                @Override
                public void onProgressUpdate(int progress) {
                    Log.i(TAG, "checkFaceBookPhotos:onProgressUpdate: " + progress);
                    getProgressBar().setProgress(progress);
                    if (progress == 100) {
                        hideProgressDialog();
                        onFilesReady();
                    }
                }
            });
            task.execute();
        } else {
            // Nothing to fetch, so the next step runs at once.
            onFilesReady();
        }
    }

    /**
     * Chooses the final step once every needed file is local: return the selection, return the
     * cover, confirm a remake, or open the screen for the selected product.
     */
    private void onFilesReady() {
        Log.i(TAG, "onFilesReady: ");
        if (requestCode == REQUEST_PICK_PHOTOS_APPLY) {
            Intent intent = new Intent();
            // The selection list is handed over as an ArrayList, so it must be an ArrayList at
            // runtime or the cast fails.
            intent.putStringArrayListExtra(KEY_PHOTOS, (ArrayList<String>) selection.getSelection());
            setResult(RESULT_OK, intent);
            finish();
        } else if (requestCode == REQUEST_PICK_COVER_PHOTO) {
            Intent intent = new Intent();
            // Returns the path of coverPhoto, which came from the intent or from setCoverPhoto.
            intent.putExtra(KEY_COVER_PHOTO, coverPhoto.getMediaPath());
            setResult(RESULT_OK, intent);
            finish();
        } else if(requestCode == REQUEST_PICK_PHOTOS_MAKE) {
            // A remake asks for confirmation first; only OK returns the new selection, while
            // Cancel keeps the picker open with the selection intact.
            AiBooksAlertDialog dialog = new AiBooksAlertDialog(PhotoPickerActivity.this, getString(R.string.txt_are_you_sure),
                    getString(R.string.txt_this_action_will_remake_your_ixritra_using_the_new_photos_you_selected), getString(R.string.txt_remake), getString(R.string.txt_cancel), new AiBooksAlertDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    Log.i(TAG, "onOkClicked: ");
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra(KEY_PHOTOS, (ArrayList<String>) selection.getSelection());
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onCancelClicked() {
                    Log.i(TAG, "onCancelClicked: ");
                }
            });
            dialog.show();
        } else {
                // For other request codes the selected product decides the screen; when there is
                // no selected product nothing happens.
                Product product = ((StoryApplication) getApplication()).getSelectedProduct();
                if (product != null) {
                    String editMethod = product.getEditMethod();
                    Log.i(TAG, "onFilesReady: editMethod = " + editMethod);
                    editMethod.equalsIgnoreCase("surface");
                    String printType = product.getPrintType();
                    Log.i(TAG, "onFilesReady: printType = " + printType);

                    // Print types are compared without regard to case, so "Calendar" and
                    // "calendar" both open the calendar arrange screen. MPSS, or a template
                    // product that is SPSS, goes to the arrange screen.
                    if (printType.equalsIgnoreCase("MPSS") || (product != null && ProductUtils.isTemplates(product) && ProductUtils.isSPSS(product))) {
                        goToArrangeScreen();
                    } else if (printType.equalsIgnoreCase("quikprints")) {
                        goToQuikPrintsScreen();
                    } else if (printType.equalsIgnoreCase("calendar")) {
                        goToArrangeCalScreen();
                    } else {
                        // goes to next screen which is the product's edit screen
                        goToEditScreen();
                    }
                }
        }
    }

    /**
     * Rechecks the minimum, then either offers the AI choice for photo books or opens the photo
     * editor with the selection. Unlike the arrange, prints and calendar routes, it does not
     * finish, so back returns to the picker.
     */
    private void goToEditScreen() {
        Log.i(TAG, "goToEditScreen+");
        int selected = selection.getSelection().size();
        Log.i(TAG, "goToEditScreen: selected = " + selected + " minimum = " + minSelection);
        Log.i(TAG, "goToEditScreen: printWidth = " + printWidth + " printHeight = " + printHeight);

        if(selected >= minSelection) {
            if (requestCode == REQUEST_CODE_PHOTO_BOOKS) {
                showAIHelpForBooks();
            } else {
                Intent movieIntent = new Intent(PhotoPickerActivity.this, EditPhotosActivityV2.class);
                movieIntent.putExtra("request_code", REQUEST_CODE_PHOTO_BOOKS);
                movieIntent.putStringArrayListExtra(KEY_PHOTOS, (ArrayList<String>) selection.getSelection());
                startActivity(movieIntent);
            }
        }
    }

    /**
     * Hands the selection to the prints screen and closes the picker.
     */
    private void goToQuikPrintsScreen() {
        Intent intent = new Intent(PhotoPickerActivity.this, QuikPrintsActivity.class);
        intent.putStringArrayListExtra(KEY_PHOTOS, (ArrayList<String>) selection.getSelection());
        startActivity(intent);
        finish();
    }

    /**
     * Hands the selection to the arrange screen and closes the picker.
     */
    private void goToArrangeScreen() {
        Intent intent = new Intent(PhotoPickerActivity.this, ArrangeActivity.class);
        intent.putStringArrayListExtra(KEY_PHOTOS, (ArrayList<String>) selection.getSelection());
        startActivity(intent);
        finish();
    }

    /**
     * Hands the selection to the calendar arrange screen and closes the picker.
     */
    private void goToArrangeCalScreen() {
        Intent intent = new Intent(PhotoPickerActivity.this, ArrangeCalActivity.class);
        intent.putStringArrayListExtra(KEY_PHOTOS, (ArrayList<String>) selection.getSelection());
        startActivity(intent);
        finish();
    }

    /**
     * Print-flow counterpart of showAIHelpForBooks. Yes builds a manual prints collection in the
     * background and opens the analysis screen with the pre-selected, disabled and selected paths
     * and the limits; No opens the photo editor.
     */
    private void showAIHelpForPrints() {
        Log.i(TAG, "offerAIHelpForPrints: ");

        AiBooksAlertDialog dialog = new AiBooksAlertDialog(PhotoPickerActivity.this,
                getString(R.string.txt_ai_magic),
                getString(R.string.txt_do_you_want_ai_help_dialog_message),
                getString(R.string.txt_yes_please),
                getString(R.string.txt_no),
                new AiBooksAlertDialog.DialogListener() {
                    @Override
                    public void onOkClicked() {
                        Log.i(TAG, "onOkClicked: ");
                        List<String> tmp = selection.getSelection();
                        final String[] fileList = new String[tmp.size()];
                        // The selection is copied into an array before being posted, for the same
                        // reason as in createIxriTraFromThePhotos.
                        for (int i = 0; i < tmp.size(); i++) {
                            fileList[i] = tmp.get(i);
                        }
                        // Clears the engine's current collection before a new one is built from
                        // the selected files.
                        IxriTraUiEngine.getInstance().setCollection(getApplicationContext(), null);
                        // The work is posted under the name START_MANUAL_AS, and quit is called
                        // with the same name once onManualCollectionForPrints returns.
                        ThreadFactory.post("START_MANUAL_AS", new Runnable() {
                            @Override
                            public void run() {
                                IxriTraUiEngine.getInstance().onManualCollectionForPrints(getApplicationContext(), fileList, CollectionMediaDescriptorDatabase.Type.FAST_MANUAL);
                                ThreadFactory.quit("START_MANUAL_AS");
                            }
                        });
                        Intent analizingIntent = new Intent(PhotoPickerActivity.this, AnalyzePhotosActivity.class);
                        analizingIntent.putStringArrayListExtra(KEY_PRE_SELECTED_PHOTOS, preSelectedPhotos);
                        analizingIntent.putStringArrayListExtra(KEY_DISABLED_PHOTOS, disabledPhotos);
                        analizingIntent.putStringArrayListExtra("all_photos", (ArrayList<String>) selection.getSelection());
                        analizingIntent.putExtra(KEY_MIN_SELECTION, minSelection);
                        analizingIntent.putExtra(KEY_MAX_SELECTION, maxSelection);
                        startActivity(analizingIntent);
                    }

                    @Override
                    public void onCancelClicked() {
                        Log.i(TAG, "onCancelClicked: ");
                        Intent movieIntent = new Intent(PhotoPickerActivity.this, EditPhotosActivityV2.class);
                        movieIntent.putExtra("request_code", REQUEST_CODE_PHOTO_BOOKS);
                        movieIntent.putStringArrayListExtra(KEY_PHOTOS, (ArrayList<String>) selection.getSelection());
                        startActivity(movieIntent);
                    }
                });
        dialog.show();
    }

    /**
     * Asks whether to curate the photos or use all of them. The isFinishing check avoids showing a
     * dialog on an activity that is closing, which Android rejects.
     */
    private void showAIHelpForBooks() {
        if(!isFinishing()) {
            AiBooksAlertDialog dialog = new AiBooksAlertDialog(PhotoPickerActivity.this,
                    getString(R.string.txt_ai_magic),
                    getString(R.string.txt_do_you_want_ai_help_dialog_message),
                    getString(R.string.txt_curate),
                    getString(R.string.txt_use_all),
                    new AiBooksAlertDialog.DialogListener() {
                        @Override
                        public void onOkClicked() {
                            Log.i(TAG, "onClickOk: ");
                            // Curate builds the book with FAST_MANUAL; Use all, handled just
                            // below, builds it with MANUAL_SELECT_ALL.
                            createIxriTraFromThePhotos(CollectionMediaDescriptorDatabase.Type.FAST_MANUAL);
                        }

                        @Override
                        public void onCancelClicked() {
                            Log.i(TAG, "onClickCancel: ");
                            createIxriTraFromThePhotos(CollectionMediaDescriptorDatabase.Type.MANUAL_SELECT_ALL);
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Builds a book collection of the given type from the selected paths on a background task,
     * then sets the engine's current collection and opens the editor.
     */
    private void createIxriTraFromThePhotos(final CollectionMediaDescriptorDatabase.Type type) {
        Log.i(TAG, "createIxriTraFromThePhotos type = " + type);
        List<String> tmp = selection.getSelection();
        // The paths are copied into an array before posting, so later changes to the selection,
        // such as remove-all, do not reach the background work.
        final String[] fileList = new String[tmp.size()];
        for(int i=0 ; i<tmp.size() ; i++) {
            fileList[i] = tmp.get(i);
        }
        IxriTraUiEngine.getInstance().setCollection(getApplicationContext(), null);
        ThreadFactory.post("START_MANUAL_AS", new Runnable() {
            @Override
            public void run() {
                IxriTraUiEngine.getInstance().onManualCollection(getApplicationContext(), fileList, type);
                ThreadFactory.quit("START_MANUAL_AS");
                try{
                    // After the collection is built, the story with its collection id is updated;
                    // any error there is logged and dropped.
                    if(IxriTraUiEngine.getInstance().getCollectionWithIxriTra()!=null &&
                            IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCollectionId()!=null){
                        IMPUtils.updateStory(PhotoPickerActivity.this, IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCollectionId());
                    }
                }catch(Throwable e){
                    e.printStackTrace();
                }
            }
        });
        // Runs on the calling thread right after posting and does not wait for the posted work.
        IxriTraUiEngine.getInstance().setCurrentCollection(PhotoPickerActivity.this, IxriTraUiEngine.getInstance().getCollectionWithIxriTra(), false);
        Intent ixriTraEditIntent = new Intent(PhotoPickerActivity.this, BookEditActivity.class);
        startActivity(ixriTraEditIntent);
    }

    /**
     * Every view getter below follows this pattern: return the cached view, or look it up again by
     * id when the weak reference is missing or cleared. Any getter returns null if its id is not
     * in the current layout.
     */
    public TextView getTextTitle() {
        if (txtTitle == null || txtTitle.get() == null) {
            txtTitle = new WeakReference<>(findViewById(R.id.txt_title));
        }
        return txtTitle.get();
    }

    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            ivBack = new WeakReference<>(findViewById(R.id.ivBack));
        }
        return ivBack.get();
    }

    public Button getButtonNext() {
        if (btnNext == null || btnNext.get() == null) {
            btnNext = new WeakReference<>(findViewById(R.id.btnNext));
        }
        return btnNext.get();
    }

    public Button getButtonApply() {
        if (btnApply == null || btnApply.get() == null) {
            btnApply = new WeakReference<>(findViewById(R.id.btnApply));
        }
        return btnApply.get();
    }

    public TextView getTextPhotoSelected() {
        if (tvPhotoSelected == null || tvPhotoSelected.get() == null) {
            tvPhotoSelected = new WeakReference<>(findViewById(R.id.tvPhotoSelected));
        }
        return tvPhotoSelected.get();
    }

    public TextView getTextCancelRemoveAll() {
        if (tvCancelRemoveAll == null || tvCancelRemoveAll.get() == null) {
            tvCancelRemoveAll = new WeakReference<>(findViewById(R.id.tvCancelRemoveAll));
        }
        return tvCancelRemoveAll.get();
    }

    public TextView getTextRemoveAll() {
        if (tvRemoveAll == null || tvRemoveAll.get() == null) {
            tvRemoveAll = new WeakReference<>(findViewById(R.id.tvRemoveAll));
        }
        return tvRemoveAll.get();
    }

    /**
     * The progress bar is shared by download progress in checkCloudPhotos and story analysis
     * progress in onStoryAiProgressUpdate.
     */
    public ProgressBar getProgressBar() {
        if (progress_bar == null || progress_bar.get() == null) {
            progress_bar = new WeakReference<>(findViewById(R.id.progress_bar_downloading));
        }
        return progress_bar.get();
    }

    public RecyclerView getRvHiddenCollections() {
        if (rvHiddenCollections == null || rvHiddenCollections.get() == null) {
            rvHiddenCollections = new WeakReference<>(findViewById(R.id.rvHiddenCollections));
        }
        return rvHiddenCollections.get();
    }

    public LinearLayout getFrmEmptyHiddenCollections() {
        if (frmEmptyHiddenCollections == null || frmEmptyHiddenCollections.get() == null) {
            frmEmptyHiddenCollections = new WeakReference<>(findViewById(R.id.frmEmptyHiddenCollections));
        }
        return frmEmptyHiddenCollections.get();
    }

    public DrawerLayout getDrawerLayoutHiddenCollections() {
        if (drawer_layout == null || drawer_layout.get() == null) {
            drawer_layout = new WeakReference<>(findViewById(R.id.drawer_layout));
        }
        return drawer_layout.get();
    }

    public ConstraintLayout getFrmGroupCollectionsButton() {
        if (frmGroupCollectionsButton == null || frmGroupCollectionsButton.get() == null) {
            frmGroupCollectionsButton = new WeakReference<>(findViewById(R.id.frmGroupCollectionsButton));
        }
        return frmGroupCollectionsButton.get();
    }

    public TextView getButtonGroupCollections() {
        if (tvGroupCollections == null || tvGroupCollections.get() == null) {
            tvGroupCollections = new WeakReference<>(findViewById(R.id.tvGroupCollections));
        }
        return tvGroupCollections.get();
    }

    public TextView getTextDone() {
        if (tvDone == null || tvDone.get() == null) {
            tvDone = new WeakReference<>(findViewById(R.id.tvDone));
        }
        return tvDone.get();
    }

    public ImageView getButtonUnHideCollections() {
        if (ivUnHideCollections == null || ivUnHideCollections.get() == null) {
            ivUnHideCollections = new WeakReference<>(findViewById(R.id.ivUnHideCollections));
        }
        return ivUnHideCollections.get();
    }

    /**
     * The bottom panel holds the selected-photos strip and its labels; actionSelectedPhotos and
     * remove-all toggle its visibility.
     */
    public ConstraintLayout getBottomPanel() {
        if (frmBottom == null || frmBottom.get() == null) {
            frmBottom = new WeakReference<>(findViewById(R.id.frmBottom));
        }
        return frmBottom.get();
    }

    public RecyclerView getRecyclerViewSelectedPhotos() {
        if (rvSelectedPhotos == null || rvSelectedPhotos.get() == null) {
            rvSelectedPhotos = new WeakReference<>(findViewById(R.id.rvSelectedPhotos));
        }
        return rvSelectedPhotos.get();
    }

    public ImageView getImageViewRemoveAll() {
        if(ivRemoveAll == null || ivRemoveAll.get() == null) {
            ivRemoveAll = new WeakReference<>(findViewById(R.id.ivRemoveAll));
        }
        return ivRemoveAll.get();
    }

    public View getViewCancelRemoveAll() {
        if(viewCancelRemoveAll == null || viewCancelRemoveAll.get() == null) {
            viewCancelRemoveAll = new WeakReference<>(findViewById(R.id.viewCancelRemoveAll));
        }
        return viewCancelRemoveAll.get();
    }

    /**
     * Replaces the photo that checkCloudPhotos downloads if needed and that onFilesReady returns
     * for cover picking.
     */
    public void setCoverPhoto(GalleryPhoto photo) {
        coverPhoto = photo;
    }

    public GalleryPhoto getCoverPhoto() {
        return coverPhoto;
    }

    /**
     * Sets the selected flag on the tab and on its direct children, so child icons and labels can
     * show their selected state; deeper descendants are left unchanged.
     */
    private void selectTab(ConstraintLayout layout, boolean selected)  {
        layout.setSelected(selected);
        for(int i=0 ; i<layout.getChildCount() ; i++) {
            layout.getChildAt(i).setSelected(selected);
        }
    }

    /**
     * Returns the first tab flagged selected, or 0 when none is, so callers always get a valid
     * index into the three arrays.
     */
    private int getSelectedTabPosition() {
        for(int i=0 ; i<tabSources.length ; i++) {
            if(tabSources[i].isSelected())
                return i;
        }
        return 0;
    }

    /**
     * Shows the group button disabled with its starting prompt and no action, swaps Next/Apply for
     * Done, then schedules the group help journey.
     */
    private void startGroupCollectionMode() {
        Log.i(TAG, "startGroupCollectionMode: ");
        getFrmGroupCollectionsButton().setVisibility(View.VISIBLE);
        getButtonGroupCollections().setEnabled(false);
        setButtonDoneVisibility(View.VISIBLE);
        getButtonGroupCollections().setText(R.string.txt_select_collections_to_group);
        getButtonGroupCollections().setOnClickListener(null);

        startHelpForGroup();
    }

    /**
     * The argument is applied as pixels despite its name; setButtonDoneVisibility converts 76 dp
     * to pixels before calling. Containers that were not found are skipped.
     */
    private void setPaddingToFragments(int dp) {
        try {
            Log.i(TAG, "setPaddingToFragments: ");

            if (storiesContainerPrints != null)
                storiesContainerPrints.setPadding(0, 0, 0, dp);
            if (storiesContainerPhotoBooks != null)
                storiesContainerPhotoBooks.setPadding(0, 0, 0, dp);
            if (devicePhotosContainer != null)
                devicePhotosContainer.setPadding(0, 0, 0, dp);
            if (facebookContainer != null)
                facebookContainer.setPadding(0, 0, 0, dp);
            if (instagramContainer != null)
                instagramContainer.setPadding(0, 0, 0, dp);
            if (googlePhotosContainer != null)
                googlePhotosContainer.setPadding(0, 0, 0, dp);
            if (dropboxContainer != null)
                dropboxContainer.setPadding(0, 0, 0, dp);

        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the "code" and "state" query parameters of the incoming link are used. They are
        // passed on only when the Instagram tab is the one showing, and are otherwise dropped.
        Uri uri = intent.getData();
        Log.i(TAG, "onNewIntent: data = " + uri);
        if(uri != null) {
            String code = uri.getQueryParameter("code");
            Log.i(TAG, "onNewIntent: code = " + code);
            int selectedTabPosition = getSelectedTabPosition();
            Log.i(TAG, "onNewIntent: selectedTab = " + selectedTabPosition);
            PhotoPickerSourceFragment selectedFragment = sourceFragments[selectedTabPosition];
            if(selectedFragment instanceof InstagramFragment) {
                InstagramFragment instagramFragment = (InstagramFragment)selectedFragment;
                instagramFragment.getInstagramAccessToken(code, uri.getQueryParameter("state"));
            }
        }
    }

    /**
     * Opens the long-press preview by growing it from the tapped cell. The preview is sized to
     * screen width with the photo's aspect ratio, shrunk and moved to sit over the cell, then
     * animated to full size once the image loads. Dropbox previews come from a thumbnail request
     * cached in shared preferences.
     */
    public void showPhotoPreview(GalleryPhoto galleryPhoto, View view) {

        int[] screenPositions = new int[2];
        view.getLocationOnScreen(screenPositions);
        Log.i(TAG, "showPhotoPreview: position x = " + screenPositions[0] + " y = " +screenPositions[1]);
        Log.i(TAG, "showPhotoPreview: size w = " + view.getMeasuredWidth() + " h = " + view.getMeasuredHeight());

        Log.i(TAG, "showPhotoPreview: galleryPhoto size = " + galleryPhoto.getWidth() + " x " + galleryPhoto.getHeight());

        float viewWidth;
        float viewHeight;
        ConstraintLayout.LayoutParams params;
        ImageView imgPhotoPreview = findViewById(R.id.img_photo_preview);
        ProgressBar progress = findViewById(R.id.progress_photo_peview);
        ConstraintLayout frmPreview = findViewById(R.id.frm_photo_preview);

        // A 4000 by 3000 photo on a 1080-pixel-wide screen gives a 1080 by 810 preview; unknown
        // dimensions fall back to a square of screen width.
        if(galleryPhoto.getWidth() > 0 && galleryPhoto.getHeight() > 0) {
            params = (ConstraintLayout.LayoutParams) imgPhotoPreview.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = (params.width * galleryPhoto.getHeight()) / galleryPhoto.getWidth();

            imgPhotoPreview.setLayoutParams(params);
        } else {
            params = (ConstraintLayout.LayoutParams) imgPhotoPreview.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = params.width;

            imgPhotoPreview.setLayoutParams(params);
        }

        // calculate the view size in pixels
        viewWidth = view.getMeasuredWidth()-1.5f*getResources().getDisplayMetrics().density;
        viewHeight = view.getMeasuredHeight()-1.5f*getResources().getDisplayMetrics().density;

        Log.i(TAG, "showPhotoPreview: viewWidth = " + viewWidth + " viewHeight = " + viewHeight);

        // The starting scale maps the preview onto the cell; a cell measured at 360 px at density
        // 2 gives viewWidth 357 and scaleX 357 / 1080 ≈ 0.33.
        float scaleX = (viewWidth / params.width);
        float scaleY = (viewHeight / params.height);

        Log.i(TAG, "showPhotoPreview: scaleX = " +scaleX + " scaleY = " + scaleY);
        imgPhotoPreview.setScaleX(scaleX);
        imgPhotoPreview.setScaleY(scaleY);

        int statusBarHeight = getStatusBarHeight();
        Log.i(TAG, "showPhotoPreview: statusBarHeight = " + statusBarHeight);

        // Moves the preview's centre from the screen centre to the cell centre, and vertically
        // also up by the status bar height. With the cell at x 360 on a 1080-px screen and
        // viewWidth 357, translationX = 360 − 540 + 178.5 = −1.5.
        float translationX = screenPositions[0] - (getResources().getDisplayMetrics().widthPixels/2f) + (viewWidth/2f);
        float translationY = screenPositions[1] - (getResources().getDisplayMetrics().heightPixels/2f) + (viewHeight/2f) - statusBarHeight;
        Log.i(TAG, "showPhotoPreview: translationX = " + translationX + " translationY = " + translationY);
        imgPhotoPreview.setTranslationX(translationX);
        imgPhotoPreview.setTranslationY(translationY);

        // Both callbacks return false so Glide still sets the image itself.
        RequestListener finishListener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                Log.i(TAG, "showPhotoPreview:onLoadFailed:");
                progress.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                Log.i(TAG, "showPhotoPreview:onResourceReady:");
                // Only animates while the spinner is visible. hidePhotoPreview hides the spinner,
                // so an image that finishes loading after the finger is lifted does not pop the
                // preview open.
                if(progress.getVisibility() == View.VISIBLE) {
                    progress.setVisibility(View.GONE);
                    frmPreview.setVisibility(View.VISIBLE);
                    frmPreview.animate().alpha(1.0f).setDuration(250);
                    // Scale and translation both animate back to identity over 250 ms with a
                    // slight overshoot, growing the preview out of the cell.
                    imgPhotoPreview.animate().scaleX(1.0f).scaleY(1.0f).setDuration(250).setInterpolator(new OvershootInterpolator(1));
                    imgPhotoPreview.animate().translationX(0).translationY(0).setDuration(250).setInterpolator(new OvershootInterpolator(1));
                }
                return false;
            }
        };

        // Device photos load from their local path, Dropbox photos from a thumbnail, and every
        // other provider from its preview URL.
        if(galleryPhoto.getProvider() == GalleryPhoto.Provider.DEVICE_PHOTO) {
            progress.setVisibility(View.VISIBLE);
            Glide.with(this).load(galleryPhoto.getMediaPath()).centerInside().addListener(finishListener).into(imgPhotoPreview);
        } else if(galleryPhoto.getProvider() == GalleryPhoto.Provider.DROP_BOX) {
            progress.setVisibility(View.VISIBLE);
            DbxClientV2 client = DropboxClientFactory.getClient();

            List<ThumbnailArg> thumbnailArgList = new ArrayList<>();
            // Asks for one JPEG thumbnail in best-fit mode at the W960H640 size, keyed by the
            // photo's lower-case path.
            ThumbnailArg thumbnailArg = new ThumbnailArg(galleryPhoto.getPathLower(), ThumbnailFormat.JPEG, ThumbnailSize.W960H640, ThumbnailMode.BESTFIT);
            thumbnailArgList.add(thumbnailArg);
            SharedPreferences pref = getSharedPreferences("shared_pref", MODE_PRIVATE);
            // A cached Base64 thumbnail for this path skips the network request.
            final String preview = pref.getString("dropbox_preview_" + galleryPhoto.getPathLower(), null);
            if(preview == null) {
                GetThumbnailBatchTask.Callback callback = new GetThumbnailBatchTask.Callback() {
                    @Override
                    public void onDataLoaded(List<GetThumbnailBatchResultEntry> data) {
                        Log.i(TAG, "showPhotoPreview:onDataLoaded: " + data.size());
                        // resize scale before load
                        for (GetThumbnailBatchResultEntry entry : data) {
                            if (entry.isSuccess()) {
                                String base64 = entry.getSuccessValue().getThumbnail();
                                if (base64 != null) {
                                    // The thumbnail arrives as Base64 text and is decoded to bytes
                                    // for BitmapFactory and Glide.
                                    byte[] imageBytes = Base64.decode(base64, Base64.DEFAULT);

                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // inJustDecodeBounds reads only the image size, without
                                    // allocating a bitmap, so the preview can be resized before
                                    // Glide loads it.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                                    Log.i(TAG, "showPhotoPreview:onDataLoaded: image size =  " + options.outWidth + " x " + options.outHeight);

                                    // resize
                                    if(options.outWidth > 0 && options.outHeight > 0) {
                                        ConstraintLayout.LayoutParams loadedParams = (ConstraintLayout.LayoutParams) imgPhotoPreview.getLayoutParams();
                                        loadedParams.width = getResources().getDisplayMetrics().widthPixels;
                                        // Recomputes height and starting scale from the
                                        // thumbnail's real size, since the item's own width and
                                        // height may be missing.
                                        loadedParams.height = (loadedParams.width * options.outHeight) / options.outWidth;

                                        imgPhotoPreview.setLayoutParams(loadedParams);

                                        float scaleX = (viewWidth / loadedParams.width);
                                        float scaleY = (viewHeight / loadedParams.height);

                                        Log.i(TAG, "showPhotoPreview: scaleX = " +scaleX + " scaleY = " + scaleY);

                                        imgPhotoPreview.setScaleX(scaleX);
                                        imgPhotoPreview.setScaleY(scaleY);
                                    }

                                    Glide.with(PhotoPickerActivity.this).load(imageBytes).centerInside().addListener(finishListener).into(imgPhotoPreview);

                                    // Stored only after a thumbnail was decoded and handed to
                                    // Glide, under a key built from the lower-case path.
                                    pref.edit().putString("dropbox_preview_" + galleryPhoto.getPathLower(), base64).apply();
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.i(TAG, "showPhotoPreview:onError: " + e.getMessage());
                        // On failure the spinner is hidden and the preview stays closed.
                        progress.setVisibility(View.GONE);
                    }
                };
                new GetThumbnailBatchTask(client, thumbnailArgList, callback).execute();
            } else {
                byte[] imageBytes = Base64.decode(preview, Base64.DEFAULT);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                Log.i(TAG, "showPhotoPreview:onDataLoaded: image size =  " + options.outWidth + " x " + options.outHeight);

                // resize
                if(options.outWidth > 0 && options.outHeight > 0) {
                    // Same resize as the network path, applied to the cached thumbnail.
                    params.width = getResources().getDisplayMetrics().widthPixels;
                    params.height = (params.width * options.outHeight) / options.outWidth;

                    imgPhotoPreview.setLayoutParams(params);

                    float cachedScaleX = (viewWidth / params.width);
                    float cachedScaleY = (viewHeight / params.height);

                    Log.i(TAG, "showPhotoPreview: scaleX = " +cachedScaleX + " scaleY = " + cachedScaleY);

                    imgPhotoPreview.setScaleX(cachedScaleX);
                    imgPhotoPreview.setScaleY(cachedScaleY);
                }

                Glide.with(PhotoPickerActivity.this).load(imageBytes).centerInside().addListener(finishListener).into(imgPhotoPreview);
            }
        } else {
            progress.setVisibility(View.VISIBLE);
            Glide.with(this).load(galleryPhoto.getPreviewUrl()).centerInside().addListener(finishListener).into(imgPhotoPreview);
        }

    }

    /**
     * Reverses showPhotoPreview: computes the same cell-relative scale and offset and animates the
     * preview back over 150 ms, then hides it.
     */
    public void hidePhotoPreview(GalleryPhoto galleryPhoto, View view) {
        Log.i(TAG, "hidePhotoPreview:");

        int[] screenPositions = new int[2];
        view.getLocationOnScreen(screenPositions);
        Log.i(TAG, "hidePhotoPreview: position x = " + screenPositions[0] + " y = " +screenPositions[1]);
        Log.i(TAG, "hidePhotoPreview: size w = " + view.getMeasuredWidth() + " h = " + view.getMeasuredHeight());

        Log.i(TAG, "hidePhotoPreview: galleryPhoto size = " + galleryPhoto.getWidth() + " x " + galleryPhoto.getHeight());

        float viewWidth;
        float viewHeight;
        ConstraintLayout.LayoutParams params;
        ImageView imgPhotoPreview = findViewById(R.id.img_photo_preview);
        ConstraintLayout frmPreview = findViewById(R.id.frm_photo_preview);

        // Hiding the spinner right away stops a load still in flight from opening the preview.
        findViewById(R.id.progress_photo_peview).setVisibility(View.GONE);

        if(galleryPhoto.getWidth() > 0 && galleryPhoto.getHeight() > 0) {
            params = (ConstraintLayout.LayoutParams) imgPhotoPreview.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = (params.width * galleryPhoto.getHeight()) / galleryPhoto.getWidth();

            imgPhotoPreview.setLayoutParams(params);
        } else {
            params = (ConstraintLayout.LayoutParams) imgPhotoPreview.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels;
            params.height = params.width;

            imgPhotoPreview.setLayoutParams(params);
        }

        // calculate the view size in pixels
        viewWidth = view.getMeasuredWidth()-1.5f*getResources().getDisplayMetrics().density;
        viewHeight = view.getMeasuredHeight()-1.5f*getResources().getDisplayMetrics().density;

        Log.i(TAG, "hidePhotoPreview: viewWidth = " + viewWidth + " viewHeight = " + viewHeight);

        float scaleX = (viewWidth / params.width);
        float scaleY = (viewHeight / params.height);

        Log.i(TAG, "hidePhotoPreview: scaleX = " +scaleX + " scaleY = " + scaleY);

        int statusBarHeight = getStatusBarHeight();
        Log.i(TAG, "hidePhotoPreview: statusBarHeight = " + statusBarHeight);

        float translationX = screenPositions[0] - (getResources().getDisplayMetrics().widthPixels/2f) + (viewWidth/2f);
        float translationY = screenPositions[1] - (getResources().getDisplayMetrics().heightPixels/2f) + (viewHeight/2f) - statusBarHeight;
        Log.i(TAG, "hidePhotoPreview: translationX = " + translationX + " translationY = " + translationY);

        imgPhotoPreview.animate().scaleX(scaleX).scaleY(scaleY).setDuration(150).setInterpolator(new LinearInterpolator());
        imgPhotoPreview.animate().translationX(translationX).translationY(translationY).setDuration(150).setInterpolator(new LinearInterpolator());

        // Resetting the last touch point means the next zoom gesture starts with no stale delta.
        previousX = 0;
        previousY = 0;

        // After the 150 ms shrink, the frame's alpha is set back to 0 so the next preview fades in
        // again, and the image is cleared.
        frmPreview.postDelayed(new Runnable() {
            @Override
            public void run() {
                frmPreview.setAlpha(0);
                frmPreview.setVisibility(View.GONE);
                imgPhotoPreview.setImageResource(R.color.colorTransparent);
            }
        },150);
    }

    /**
     * Reads the platform status_bar_height dimension; when the resource is not found the height is
     * taken as 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Turns vertical finger movement during a preview into zoom. The first event only records the
     * point; later ones change the scale by dy / 200, so moving down 40 px adds 0.2, clamped
     * between 0.8 and 3.0.
     */
    public void zoomPreview(GalleryPhoto galleryPhoto, View view, MotionEvent motionEvent) {
        Log.i(TAG, "zoomPreview: x,y = " + motionEvent.getX() + ", " + motionEvent.getY());
        if(previousX != 0 && previousY != 0) {
            float dx = motionEvent.getX() - previousX;
            float dy = motionEvent.getY() - previousY;
            Log.i(TAG, "zoomPreview: dx,dy = " + dx + ", " + dy);

            ImageView imgPhotoPreview = findViewById(R.id.img_photo_preview);
            Log.i(TAG, "zoomPreview: imageView scaleY = " + imgPhotoPreview.getScaleY());

            // Zoom applies only while the scale is already within 0.8 to 3.0, so the small
            // starting scale set before the image loads is not changed.
            if(imgPhotoPreview.getScaleY() >= 0.8f && imgPhotoPreview.getScaleY() <= 3.0f) {
                if(dy > 0) {
                    imgPhotoPreview.setScaleX(Math.min(imgPhotoPreview.getScaleX() + dy / 200, 3.0f));
                    imgPhotoPreview.setScaleY(Math.min(imgPhotoPreview.getScaleY() + dy / 200, 3.0f));
                } else {
                    imgPhotoPreview.setScaleX(Math.max(imgPhotoPreview.getScaleX() + dy / 200, 0.8f));
                    imgPhotoPreview.setScaleY(Math.max(imgPhotoPreview.getScaleY() + dy / 200, 0.8f));
                }
            }
        }

        previousX = motionEvent.getX();
        previousY = motionEvent.getY();
    }

    /**
     * Shows the caller's message when a disabled photo is tapped; with no message supplied the tap
     * is silent.
     */
    public void disabledItemClicked() {
        Log.i(TAG, "disabledItemClicked: message = " + disabledItemClickMessage);
        if(disabledItemClickMessage != null) {
            ToastUtils.showToast(PhotoPickerActivity.this, disabledItemClickMessage);
        }
    }

    /**
     * Help runs only while the stories container is on screen, and picks the book or prints
     * journey by request code.
     */
    public void startHelpJourney() {
        Log.i(TAG, "startHelpJourney: requestCode = " + requestCode);
        if(sourceContainers[0].isShown()) {
            if (requestCode == REQUEST_CODE_PHOTO_BOOKS) {
                startHelpForBooks();
            }
            else {
                startHelpForPrints();
            }
        }
    }

    /**
     * Each help journey is built after a 250 ms delay so the lists have laid out, and anchors
     * steps on the second item (position 1) of the stories list when that view exists.
     */
    private void startHelpForBooks() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                // Each step pairs an anchor view and a message with a string key that is handed to
                // HelpUtils.
                helpJourneyItems.add(new HelpJourneyItem(tabLayoutSources, getString(R.string.txt_pick_you_own_photos_from_multiple_photo_sources), "pp_sources_for_books"));
                RecyclerView rv = storiesFragmentForPhotoBooks.getRecyclerViewRecentEvents();
                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                if(layoutManager != null) {
                    View second = layoutManager.findViewByPosition(1);

                    if(second != null) {
                        helpJourneyItems.add(new HelpJourneyItem(second, getString(R.string.txt_ai_has_grouped_your_photos_for_you_based_on_time_and_location), "pp_stories_first_story"));
                        View imgGrouped = second.findViewById(R.id.imgGrouped);
                        if (imgGrouped != null) {
                            helpJourneyItems.add(new HelpJourneyItem(imgGrouped, getString(R.string.txt_group_stories_into_a_larger_collection), "pp_stories_group_button"));
                        }
                        View ivHide  = second.findViewById(R.id.ivHide);
                        if(ivHide != null) {
                            helpJourneyItems.add(new HelpJourneyItem(ivHide, getString(R.string.txt_tap_to_hide_hide_stories), "pp_stories_hide_button"));
                        }
                    }
                }

                HelpUtils.startHelpJourney(PhotoPickerActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }

    /**
     * Prints help adds the moments step when the second item is laid out, and the bottom-bar and
     * Apply steps only for the apply flow with equal minimum and maximum.
     */
    private void startHelpForPrints() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(tabLayoutSources, getString(R.string.txt_pick_any_photos_from_multiple_photo_sources), "pp_sources_for_prints"));
                RecyclerView rv = storiesFragmentForPrints.getRecyclerViewRecentEvents();
                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                if(layoutManager != null) {
                    View second = layoutManager.findViewByPosition(1);

                    if(second != null) {
                        helpJourneyItems.add(new HelpJourneyItem(second, getString(R.string.txt_moments_are_groups_of_photos_ai_has_conveniently_put_together_based_on_time_location_and_content), "pp_moments_first_item", false));
                    }
                }

                if(requestCode == REQUEST_PICK_PHOTOS_APPLY) {
                    if(minSelection == maxSelection) {
                        helpJourneyItems.add(new HelpJourneyItem(getBottomPanel(), getString(R.string.txt_selected_photos_are_here__tap_on_the_icon_to_unselect_any_photo), "pp_multi_spss_bottom_bar"));
                        helpJourneyItems.add(new HelpJourneyItem(getButtonApply(), getString(R.string.txt_tap_to_apply_new_photo_selection_onto_products), "pp_multi_spss_apply"));
                    }
                }

                HelpUtils.startHelpJourney(PhotoPickerActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }

    /**
     * Folder help points at the category tabs, then adds a preview tip that has no anchor view.
     */
    private void startHelpForFolders() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(tabLayoutCategories, getString(R.string.txt_see_all_photos_or_filter_by_shape_landscape_portrait_square_panorama), "pp_folders"));
                helpJourneyItems.add(new HelpJourneyItem(getString(R.string.txt_long_press_to_preview_slide_to_zoom), "pp_folders_preview"));

                HelpUtils.startHelpJourney(PhotoPickerActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }

    /**
     * Group help points at the checkbox in the second photo-books story, found by the id
     * com.facebook.R.id.checkbox, then at the group button and Done; without that checkbox no step
     * is added.
     */
    private void startHelpForGroup() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();

                RecyclerView rv = storiesFragmentForPhotoBooks.getRecyclerViewRecentEvents();
                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                if(layoutManager != null) {
                    View second = layoutManager.findViewByPosition(1);

                    if(second != null) {
                        View checkBox = second.findViewById(com.facebook.R.id.checkbox);
                        if(checkBox != null) {
                            helpJourneyItems.add(new HelpJourneyItem(checkBox, getString(R.string.txt_pick_all_the_stories_you_want_to_group), "pp_stories_group_checkbox"));
                            helpJourneyItems.add(new HelpJourneyItem(getButtonGroupCollections(), getString(R.string.txt_tap_to_group_selected_stories), "pp_stories_group_bottom_button"));
                            helpJourneyItems.add(new HelpJourneyItem(getTextDone(), getString(R.string.txt_exit_when_you_are_done), "pp_stories_group_done_button"));
                        }
                    }
                }
                HelpUtils.startHelpJourney(PhotoPickerActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }

    /**
     * Ungroup help anchors on the group indicator of the second story in the prints stories list,
     * when both are present.
     */
    private void startHelpForUnGroup() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();

                RecyclerView rv = storiesFragmentForPrints.getRecyclerViewRecentEvents();
                RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
                if(layoutManager != null) {
                    View second = layoutManager.findViewByPosition(1);

                    if(second != null) {
                        View ivGroupIndicator = second.findViewById(R.id.ivGroupIndicator);
                        if(ivGroupIndicator != null) {
                            helpJourneyItems.add(new HelpJourneyItem(ivGroupIndicator, getString(R.string.txt_tap_on_any_merged_stories_to_ungroup_or_regroup), "pp_stories_group_ungroup"));
                        }
                    }
                }
                HelpUtils.startHelpJourney(PhotoPickerActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }
}
