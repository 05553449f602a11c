/*
 * Keeps one process-wide editing session for ixriTra books: the current collection, an optional
 * ixriTra override, pending add and replace targets, and the adapters the UI registers. Edits are
 * written through the database editors and are often copied to sibling books that share the same
 * request time. These include page backgrounds, filters, covers, titles, fonts, aspect ratios and
 * product ids, and most of them end with updateUserEditStatusToSaved. Picker launches, page moves
 * and page queries are posted to one background handler thread. Collection changes arrive through
 * LiveData observed on the main thread after setCollection. Page spreads are either rendered into
 * a cached 720 by 360 bitmap or laid out into page rects through LayoutEngine.
 */
package com.dranoto.asset.ixritra.ui.engine;

import ai.ixritra.product.lib.internal.InternalIxriTraEngine;
import ai.ixritra.product.lib.internal.IxriTraEngine;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import com.dranoto.asset.ixritra.ui.items.CartBookItem;
import com.dranoto.asset.ixritra.ui.items.CreditCardItem;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.screen.ResourceStore;
import com.dranoto.asset.ixritra.ui.screen.ScopeConstantStore;
import com.dranoto.asset.ixritra.ui.utils.PermissionHandler;
import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collections;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.ColorOption.Rgb;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils.Callback;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v3.ixritra.style.Font;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import com.dranoto.asset.ixritra.ui.R;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v3.feature.MapFeature;
import java.util.Arrays;
import android.graphics.RectF;
import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.internal.as.ai.api.curation.CurationEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType;
import com.dranoto.v2.ee.EventEngine;
import com.dranoto.v2.ee.service.EventEngineServiceEventsOnlyV3;
import com.dranoto.v2.ee.service.FaceEventsService;
import com.dranoto.v2.utils.AlbumStoryUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Filter;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Medias;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Status;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Type;
import com.dranoto.v3.collection.CollectionEngine;
import ai.ixritra.product.lib.internal.InternalGpsClient;
import ai.ixritra.product.lib.internal.InternalIxriTraEngineKt;
import ai.ixritra.product.lib.internal.InternalTextRender;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Size;
import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.text.TextRenderer;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.v2.ee.br.PowerConnectionReceiverForAlbumStory;
import android.graphics.Paint;
import android.text.InputFilter;
import androidx.appcompat.widget.AppCompatEditText;
import com.dranoto.v3.gps.utils.GpsLogger;

public class IxriTraUiEngine {

    private static final String TAG = IxriTraUiEngine.class.getName();

    /**
     * Passed as the requestCode of Adapter.startPickerBySingle so the caller can tell results
     * apart. This class itself only sends ADD_PHOTOS, from addPageSpread, addPhoto, updatePhoto
     * and addPhotoWithAlreadyPresented. The other codes reach the picker only when a caller hands
     * them to replacePage or replacePhoto.
     */
    public static final int REQUEST_CODE_ADD_PHOTOS = 10011;
    public static final int REQUEST_CODE_REPLACE_PHOTOS = 10012;
    public static final int REQUEST_CODE_REPLACE_WRAP = 10013;
    public static final int REQUEST_CODE_REMAKE_IXRITRA = 10014;
    public static final int REQUEST_CODE_REPLACE_COVER = 10015;

    public static final String TYPE_COVER_TITLE = "title";
    public static final String TYPE_COVER_SUB_TITLE = "sub.title";
    public static final String TYPE_COVER_SPINE = "spine";

    /**
     * Shared instance from the internal library that handles media removal, alternative layout
     * changes, photo insertion and DPI checks. The separate com.dranoto.v2.ixritra.IxriTraEngine
     * is always written fully qualified below, because this imported name takes the short form.
     */
    private final IxriTraEngine ixriTraEngine = InternalIxriTraEngine.INSTANCE;

    /**
     * Set by setAdapter. Every picker launch checks it only when the posted runnable runs, so a
     * null adapter at that moment makes the launch a silent no-op rather than an error.
     */
    private Adapter adapter;
    /**
     * Receives the current collection from start, both on the query thread and from the
     * main-thread LiveData observer, and from getMediaList(Context) on the background handler, so
     * implementations cannot assume one thread.
     */
    private OnCollectionUpdateCallback callback;
    private PermissionHandler permissionHandler;
    /**
     * The LiveData and its observer are created, registered with observeForever and removed only
     * inside runnables that start posts to the main looper, so both fields are written on the main
     * thread. The old observer is removed before a new one is attached, so repeated setCollection
     * calls do not stack observers.
     */
    private LiveData<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionLiveData;
    private Observer<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionObserver;
    private OnActivityResultCallback onActivityResultCallback;
    /**
     * The click, download, caption, cover, option and analytics adapters below are only stored and
     * returned by this class. UI code registers them through the fluent setters and reads them
     * back through the getters.
     */
    private ListClickAdapter listClickAdapter;
    private PageClickAdapter pageClickAdapter;
    private EditPageClickAdapter editPageClickAdapter;
    private ArrangeClickAdapter arrangeClickAdapter;
    private CaptionClickAdapter captionClickAdapter;
    private DownloadTemplateAdapter downloadTemplateAdapter;
    private CheckExistCoverAdapter checkExistCoverAdapter;
    private BookOptionClickAdapter bookOptionClickAdapter;
    private CoverPhotoEditAdapter coverPhotoEditAdapter;
    private UserDataAnalyticsAdapter userDataAnalyticsAdapter;

    /**
     * Current collection with its books. getCollection, getCollectionWithIxriTra and
     * setCollectionInternal access it under synchronized(this), while updateShowPageNumber,
     * updateFont and backupFirstMadeBooks read the field directly.
     */
    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection;

    /**
     * Same size as the 720 by 360 literals that createPageBitmapSync uses for its canvas and cache
     * size. The page at the start index is drawn on the left half and the next page on the right
     * half, as the add-photo icons placed at a quarter and three quarters of the width show.
     */
    public static final int WIDTH = 720, HEIGHT = 360;

    /**
     * Default parameters for new books. loadIxriTraParameters hands them to the v2 engine as a
     * one-element list, and the static block below fills them once at class load.
     */
    public static final CollectionMediaDescriptorDatabase.IxriTraParameters PHOTO_BOOK_PARAMETERS = new CollectionMediaDescriptorDatabase.IxriTraParameters();

    static {
        // Page counts are bounded to 20 through 80, with a sweet spot of 40 inside 30 through 60
        // and an average of 4 photos per page. With the REVENUE mode set below,
        // ixriTraParametersEqual compares only the maximum and minimum page limits, here 80 and
        // 20.
        PHOTO_BOOK_PARAMETERS.setMaximumPageLimit(80L);
        PHOTO_BOOK_PARAMETERS.setMinimumPageLimit(20L);
        PHOTO_BOOK_PARAMETERS.setSweetSpotLimit(40L);
        PHOTO_BOOK_PARAMETERS.setMaximumSweetSpotLimit(60L);
        PHOTO_BOOK_PARAMETERS.setMinimumSweetSpotLimit(30L);
        PHOTO_BOOK_PARAMETERS.setAveragePhotosPerPage(4L);
        PHOTO_BOOK_PARAMETERS.setCurationMode(CollectionMediaDescriptorDatabase.CurationMode.REVENUE);
    }

    /**
     * Sentinel the getColorPageBackground overloads return when no Rgb background is found. It is
     * -2 so that it differs from -1, which as an ARGB int is opaque white and serves elsewhere
     * here as the white placeholder colour. The field is public and not final.
     */
    public static int PAGE_COLOR_NONE = -2;

    /**
     * Created eagerly when the class loads, so the background handler thread started by the
     * constructor exists from first use until the process ends.
     */
    private final static IxriTraUiEngine INSTANCE = new IxriTraUiEngine();

    /**
     * Query task posted by setCollection. Its shared cancel flag lets setCollection and
     * unRegisterListener stop an older task, and the observer it created, from writing the
     * collection field.
     */
    private ExRunnable runnable;
    private HandlerThread handlerThreadUpdateCollection;
    /**
     * Recreated on every setCollection. The previous thread is quit first, so its queued start
     * call is dropped if it has not run yet.
     */
    private HandlerThread handlerThreadQuery;
    private Handler handlerUpdateCollection;
    private Handler handlerQuery;
    /**
     * Set by getPrepareCollectionsProgress and run from the MvCollectionEngine progress callback,
     * on whatever thread that engine reports from; only the latest runnable is kept.
     */
    private Runnable runnableCollectionEngineProgress;

    private Map<String, Runnable> updateCollectionMap = new HashMap<>();

    private boolean isGroupCollectionsMode;
    /**
     * Last progress value from either prepareCollections callback. getPrepareCollectionsProgress
     * truncates it with an int cast, so 57.9 is reported as 57.
     */
    private float collectionEngineProgress = 0f;

    /**
     * Chooses the over-limit toast text in addPhoto and addPhotoWithAlreadyPresented, and for
     * DALRIDEX or PRINTO makes updateUserEditStatusToSaved reset sibling books to New. It stays
     * null until setLayoutType is called, and null matches none of the named types.
     */
    private CoverLayoutSetting.LayoutType layoutType;


    // 資源載入
    private ResourceStore resourceStore = new ResourceStore();

    // scope constant
    private ScopeConstantStore scopeConstantStore = new ScopeConstantStore();

    /**
     * Created lazily by getImageCache on first use and then kept for the life of the process.
     */
    private ImageCache imageCache;
    private CartBookItem currentBookItem;
    private CreditCardItem currentCreditCardItem;

    /**
     * Public, and also reachable through getTemplateSelectionColor and setTemplateSelectionColor;
     * it starts at 0.
     */
    public int templateSelectionColor;

    /**
     * Pending add target. addPhoto and addPhotoWithAlreadyPresented store the book, start index
     * and spread width here before opening the picker, and onAddPhoto(Context, String[], Runnable)
     * consumes them when the picker returns.
     */
    private CollectionMediaDescriptorDatabase.IxriTra addIxriTra;

    /**
     * Explicit book override. getIxriTra returns it before falling back to the collection's book,
     * and setCurrentCollection and setCurrentCollectionV4 clear it so the new collection's book
     * takes over.
     */
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    /**
     * Page whose photo replaceMediaSync handed to the picker with request code 10010;
     * updateReplaceMedia later writes the picked path to it. It is not cleared afterwards, so a
     * later updateReplaceMedia targets the same page.
     */
    private CollectionMediaDescriptorDatabase.Page replacePage;
    /**
     * Chooses the MvCollectionEngine version in prepareCollections: true selects
     * ENGINE_VERSION_V_200 and false ENGINE_VERSION_V_100.
     */
    private boolean reverseListing;

    /**
     * -1 means no pending add. The private onAddPhoto requires afterIndex >= 0, so calling
     * onAddPhoto(Context, String[], Runnable) without an earlier addPhoto does nothing.
     */
    private int addPageIndex = -1;
    /**
     * 1 for a single page and 2 for a spread, as decided by addPhoto from the first page at the
     * start index. It is passed to ixriTraEngine.onAddPhoto and is not reset after an add.
     */
    private int addPageSpread = 1;
    /**
     * Public list of ticked collection ids. The add, remove and clear helpers skip the work when
     * the list has been set to null.
     */
    public List<String> checkedCollectionIdList = new ArrayList<>();
    private ArrayList<CartBookItem> cartBookItemList = new ArrayList<>();
    private List<File> uploadPDFQueue = new ArrayList<>();
    /**
     * Distinct file paths of pages with index 0 or above. addPhotoWithAlreadyPresented rebuilds it
     * each time it runs, and the getter returns the live list.
     */
    private ArrayList<String> presentedPhotosInTheBook = new ArrayList<>();
    private int selectedCoverPhotoIndex = -1;
    /**
     * When true, methods that test isUpdateCurrentIxriTraOnly write only the current book and skip
     * its siblings or the collection record. updateCoverImage, updateTitle and updateSubTitle
     * still write siblings and skip only the collection write.
     */
    public boolean updateCurrentIxriTraOnly = false;
    /**
     * Id of the page chosen as the first half of a swap; -1 until set.
     */
    private long selectedPageIdForSwap = -1L;
    private List<ImageView> swapImageList = new ArrayList<>();
    /**
     * Start index whose spread uses the text layout engine version in createPageRectSync, together
     * with the index before it. The default -5 matches only start pages -5 and -6, so unless
     * callers render those start pages, only caption text selects that version.
     */
    private int enableCaptionIndex = -5;
    /**
     * Engine versions picked by createPageRectSync when the manifest meta-data
     * support.no.text.layout is true. layoutEngineVersion is used for spreads with caption text or
     * at the caption index, and layoutEngineVersionNoText otherwise. updateLayoutEngineVersion
     * replaces both.
     */
    private int layoutEngineVersion = 13;
    private int layoutEngineVersionNoText = 14;
    private Map<String, Typeface> bookFontsMap = new HashMap<>();
    /**
     * Held for UI code through getPageTextColor and setPageTextColor. The background methods here
     * set text colour on the pages directly and do not read this field.
     */
    private int pageTextColor = Color.BLACK;

    // background handler for picker and page move requests
    private final Handler handler;

    /**
     * Starts the single background thread that serialises every runnable posted to handler: picker
     * launches, page moves, media and page queries, bitmap and rect creation, and media
     * replacement. The thread is never quit.
     */
    private IxriTraUiEngine() {
        HandlerThread handlerThread = new HandlerThread("IxriTraUiEngine");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Query task for one setCollection call. Its canceled flag is a one-element array, so the
     * observer created inside start captures the same array. A cancel() after run has finished
     * still makes that observer ignore later LiveData changes.
     */
    public class ExRunnable implements Runnable {
        private boolean[] canceled = {false};
        private Context context;

        public ExRunnable(Context context) {
            Log.i(TAG, "ExRunnable: new - canceled[0]: " + canceled[0]);
            this.context = context;
        }

        @Override
        public void run() {
            Log.i(TAG, "ExRunnable: run: start - canceled[0]:" + canceled[0]);
            // Runs on the handlerQuery thread created by setCollection, passing the shared flag so
            // the observer built in start can check it.
            IxriTraUiEngine.this.start(context, canceled);
        }

        public void cancel() {
            Log.i(TAG, "ExRunnable: cancel - canceled[0] => true");
            // Only flips the flag. The observer stays registered until the next start call
            // replaces it, but its onChanged ignores updates from then on.
            canceled[0] = true;
        }
    }

    /**
     * Checks a page list the caller already has against the current book; the three-argument
     * overload queries the pages itself.
     */
    public boolean[] isPageEmpty(int pageIndex, List<CollectionMediaDescriptorDatabase.Page> list) {
        return CollectionMediaDescriptorDatabase.Pages.isPageEmpty(getIxriTra(), pageIndex, list);
    }

    public void addPageSpread(Context context, Integer pageIndex) {
        // Opens the picker for 1 to 8 photos, seeded with the file path of the page nearest
        // pageIndex; the result comes back under REQUEST_CODE_ADD_PHOTOS.
        startMediaPickerWithNearestFilePath(context, getIxriTra(), pageIndex, 8, IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS);
    }

    public void addPageSpread(Context context, Integer pageIndex, int photoCount) {
        // Same as above, with the caller's photo count as the picker maximum.
        startMediaPickerWithNearestFilePath(context, getIxriTra(), pageIndex, photoCount, IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS);
    }

    public void replacePage(Context context, Integer pageIndex, Integer requestCode) {
        // Single-photo picker seeded with the nearest page's path. The caller chooses the request
        // code so that its result handler knows a replacement is meant.
        startMediaPickerWithNearestFilePath(context, getIxriTra(), pageIndex, 1, requestCode);
    }

    // replace photo mode
    public void replacePhoto(final Context context, String filePath, Integer requestCode) {
        // Seeds the picker with the photo being replaced instead of searching for a nearby page.
        startMediaPickerWithFilePath(context, filePath, 1, requestCode);
    }

    private void startMediaPickerWithFilePath(final Context context, final String filePath, final int photoCount, final int requestCode) {
        // The launch is posted to handler so it runs after any earlier posted page change. context
        // must be an Activity, because the cast runs on the handler thread and a failure there is
        // not caught.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    Log.i(TAG, "startMediaPickerWithFilePath: run: path: " + filePath);
                    // The minimum is fixed at 1 and the maximum is photoCount.
                    adapter.startPickerBySingle((Activity) context, requestCode, 1, photoCount, filePath);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Adds the picked files as a new spread at index through the v2 engine, then recounts and
     * marks the book saved.
     */
    public void onAddPageSpread(final Context context,
                                final Integer index,
                                final String[] filePathList) {
        // Runs on the caller's thread, not the handler. The photo count refresh checks the
        // ixriTra field, while the add itself uses getIxriTra().
        com.dranoto.v2.ixritra.IxriTraEngine.getInstance().addPageSpread(context, getIxriTra(), index, filePathList);
        if (ixriTra != null)
            ixriTra.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "onAddPageSpread");
    }

    public void movePageSpread(final Context context, int startPage, int targetPage) {
        final int startPage_ = startPage;
        final int targetPage_ = targetPage;
        // Posted to handler so the move runs in order with picker launches and queries, off the
        // caller's thread. getIxriTra is read when the runnable runs, not when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                com.dranoto.v2.ixritra.IxriTraEngine.getInstance().movePageSpread(context, getIxriTra(), startPage_, targetPage_);
                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "movePageSpread");
            }
        });
    }

    public void unRegisterListener() {
        // Cancels the current query task so its observer stops copying LiveData changes into the
        // collection field; the observer itself remains registered.
        if (runnable != null)
            runnable.cancel();
    }

    public int getBackgroundColor(Context context, int pageIndex, FunkyColorUtils.Callback callback) {
        // -1, opaque white, is returned when there is no book, for AUTO_CONTRAST before the colour
        // is known, and when no cover layout matches.
        int pageColor = -1;
        if (getIxriTra() != null) {
            // The book-wide option wins over the cover template's page colour. An Rgb option
            // returns its colour, AUTO_CONTRAST starts an asynchronous average and returns -1, and
            // anything else falls through to the cover layout.
            CollectionMediaDescriptorDatabase.ColorOption co = getIxriTra().getBookAllPageBackground();
            Log.d(TAG, "getBackgroundColor: " + co);
            if (co != null) {
                if (co instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                    pageColor = ((CollectionMediaDescriptorDatabase.ColorOption.Rgb) co).getColor();
                    Log.d(TAG, "getBackgroundColor: " + ((CollectionMediaDescriptorDatabase.ColorOption.Rgb) co).getColor());
                    return pageColor;
                } else if (CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST.toString().equals(co.toString())) {
                    Log.d(TAG, "getBackgroundColor: " + pageIndex);
                    FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), pageIndex, callback);
                    return pageColor;
                }
            }

            // Fallback colour from the book's cover template, used for example with THEME or a
            // null option.
            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
            if (coverLayout != null) {
                Log.d(TAG, "getBackgroundColor: " + coverLayout + " " + coverLayout.getPageColor());
                return coverLayout.getPageColor();
            }
        }
        return pageColor;
    }

    /**
     * Drawable form of getBackgroundColor. An Rgb option becomes a ColorDrawable, and
     * AUTO_CONTRAST returns white at once while delivering the computed colour to callback.
     * Otherwise the cover layout's page image is used when set, else its page colour, and plain
     * white when there is no book or no layout.
     */
    public Drawable getBackgroundDrawable(Context context, int pageIndex, FunkyColorUtils.Callback callback) {
        if (getIxriTra() != null) {
            CollectionMediaDescriptorDatabase.ColorOption co = getIxriTra().getBookAllPageBackground();
            Log.d(TAG, "getBackgroundDrawable: " + co);
            if (co != null) {
                if (co instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                    Log.d(TAG, "getBackgroundDrawable: " + ((CollectionMediaDescriptorDatabase.ColorOption.Rgb) co).getColor());
                    return new ColorDrawable(((CollectionMediaDescriptorDatabase.ColorOption.Rgb) co).getColor());
                } else if (CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST.toString().equals(co.toString())) {
                    Log.d(TAG, "getBackgroundDrawable: " + pageIndex);
                    FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), pageIndex, callback);
                    return new ColorDrawable(Color.WHITE);
                }
            }

            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
            if (coverLayout != null) {
                Log.d(TAG, "getBackgroundDrawable: " + coverLayout + " " + coverLayout.getPageColor());
                Log.i(TAG, "getBackgroundDrawable: coverLayout.getPageBG(): " + coverLayout.getPageBG());
                if (coverLayout.getPageBG() != null) {
                    try {
                        // A page image path that contains the external storage root or the package
                        // name is read from the file system; any other path is opened as an asset
                        // name.
                        if (coverLayout.getPageBG().contains(Environment.getExternalStorageDirectory().getAbsolutePath()) || coverLayout.getPageBG().contains(context.getPackageName())) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), coverLayout.getPageBG());
                            Log.i(TAG, "getBackgroundDrawable: coverLayout.getPageBG(): " + coverLayout.getPageBG() + ", bitmapDrawable: " + bitmapDrawable);
                            return bitmapDrawable;
                        } else {
                            // The stream is closed by try-with-resources after BitmapDrawable has
                            // decoded it.
                            try (InputStream inputStream = context.getAssets().open(coverLayout.getPageBG())) {
                                return new BitmapDrawable(context.getResources(), inputStream);
                            }
                        }
                    } catch (Exception e) {
                        // A missing file or asset falls back to the layout's plain page colour
                        // instead of failing the render.
                        e.printStackTrace();
                        return new ColorDrawable(coverLayout.getPageColor());
                    }
                }
                return new ColorDrawable(coverLayout.getPageColor());
            }
        }
        return new ColorDrawable(Color.WHITE);
    }

    /**
     * True when either page of the spread starting at pageIndex has the THEME background. Example:
     * pageIndex 4 checks pages 4 and 5, and one THEME page is enough. Every failure is printed and
     * reads as false.
     */
    public boolean isGraphicPageBackground(Context context, int pageIndex) {
        try {
            if (getIxriTra() != null) {
                List<CollectionMediaDescriptorDatabase.Page> pageList = com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
                if (pageList != null) {
                    Log.i(TAG, "isGraphicPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + pageIndex);
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            if (page.getPageBackground() != null) {
                                CollectionMediaDescriptorDatabase.ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "isGraphicPageBackground: pageBackground: " + pageBackground);
                                // THEME is compared by identity, so only the shared THEME instance
                                // matches.
                                if (pageBackground != null && pageBackground == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
                                    Log.i(TAG, "isGraphicPageBackground: return true");
                                    return true;
                                }
                            } else {
                                Log.i(TAG, "isGraphicPageBackground: page.getPageBackground() is null!");
                            }

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "isGraphicPageBackground: pageList is null! , pageIndex: " + pageIndex);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        Log.i(TAG, "isGraphicPageBackground: return false");
        return false;
    }


    /**
     * Returns the cover layout's page image for the current book. It returns null when there is no
     * book, no layout, no page image or a loading failure, and callers then fall back to the
     * layout's page colour.
     */
    public Drawable getGraphicPageBackground(Context context, int pageIndex) {
        try {
            if (getIxriTra() != null) {

                Log.i(TAG, "getGraphicPageBackground: getIxriTra().getCoverTemplate(): " + getIxriTra().getCoverTemplate());
                try {

                    // A book without a cover template is given the first key of
                    // CoverLayoutEngine.getCoverList(), and that choice is saved. The overload
                    // used also updates siblings unless isUpdateCurrentIxriTraOnly() is true. An
                    // empty cover list throws here and is swallowed, which leaves the template
                    // null.
                    if (getIxriTra().getCoverTemplate() == null) {
                        updateCoverTemplate(context, getIxriTra(), (String) CoverLayoutEngine.getCoverList().keySet().toArray()[0]);
                        Log.i(TAG, "getGraphicPageBackground: >> update cover template to : " + (String) CoverLayoutEngine.getCoverList().keySet().toArray()[0]);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
                if (coverLayout != null) {
                    Log.d(TAG, "getGraphicPageBackground: " + coverLayout + " " + coverLayout.getPageColor());

                    Log.i(TAG, "getGraphicPageBackground: coverLayout.getPageBG(): " + coverLayout.getPageBG());

                    if (coverLayout.getPageBG() != null) {
                        try {
                            // Same file-or-asset rule as getBackgroundDrawable.
                            if (coverLayout.getPageBG().contains(Environment.getExternalStorageDirectory().getAbsolutePath()) || coverLayout.getPageBG().contains(context.getPackageName())) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), coverLayout.getPageBG());
                                Log.i(TAG, "getGraphicPageBackground: coverLayout.getPageBG(): " + coverLayout.getPageBG() + ", bitmapDrawable: " + bitmapDrawable);
                                return bitmapDrawable;
                            } else {
                                try (InputStream inputStream = context.getAssets().open((coverLayout.getPageBG()))) {
                                    BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), inputStream);
                                    Log.i(TAG, "getGraphicPageBackground: return bitmapDrawable");
                                    return bitmapDrawable;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "getGraphicPageBackground: coverLayout is null!");
                }
            } else {
                Log.i(TAG, "getGraphicPageBackground: getIxriTra is null!");
            }

            Log.i(TAG, "getGraphicPageBackground: return null!");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Sets THEME, the given text colour and the setting type on pages pageIndex and pageIndex + 1.
     * The guard keeps user choices: a page with setting type "user" is overwritten only by another
     * "user" call, while pages with a null or other type are always overwritten.
     */
    public void updateGraphicPageBackground(Context context, int pageIndex, int pageTextColor, String pageBgSettingType) {
        try {
            if (getIxriTra() != null) {
                List<CollectionMediaDescriptorDatabase.Page> pageList = com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
                if (pageList != null) {
                    Log.i(TAG, "updateGraphicPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + pageIndex);
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            // Example: a page saved as "user" and a call with "theme" fail all
                            // three tests, so the page is skipped. The same page with a call of
                            // "User" passes, because the comparisons ignore case.
                            if ((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user")) || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user")) || (page.getPageBgSettingType() == null)) {
                                CollectionMediaDescriptorDatabase.ColorOption colorOption = CollectionMediaDescriptorDatabase.ColorOption.THEME;
                                page.setPageBackground(colorOption);
                                page.setTextColor(pageTextColor);
                                page.setPageBgSettingType(pageBgSettingType);
                                // Each page is saved on its own, so a failure on one page leaves
                                // the pages already saved changed.
                                com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                                Log.i(TAG, "updateGraphicPageBackground: pageList page: " + "PageIndex: " + page.getPageIndex() + ", PageType: " + page.getPageType() + ", page: " + "FilePath: " + page.getFilePath() + ", colorOption: " + colorOption + ", pageTextColor: " + pageTextColor + ", pageBgSettingType: " + pageBgSettingType);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } else {
                    Log.i(TAG, "updateGraphicPageBackground: pageList is null! , pageIndex: " + pageIndex);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Notified with the whole collection after setCollection and on each LiveData change that
     * arrives before the query task is cancelled.
     */
    public interface OnCollectionUpdateCallback {
        void onCollectionUpdated(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection);
    }

    public interface ListClickAdapter {
        void onCloseSlide(int position);

        void onTouchDownRearrangeHandle(int position);

        void onTouchUpRearrangeHandle(int position);

        void onClickDelete(View view, int position);

        void onClickUngroup(int position, String collectionId);

        void onCheckedChanged(int position, String collectionId);
    }

    public interface PageClickAdapter {
        void onClickPage(int index);

        void onClickEditCover();

        void onClickColoringPages();

        void onClickPerfectClear();

        void onLongClickPhoto();
    }

    public interface EditPageClickAdapter {
        void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page);

        void onUnSelectePhoto();

        void onClickAddButton();

        void onAddedPhoto(int index);
    }

    public interface ArrangeClickAdapter {
        void onSwapAction(long fromId, long toId, ImageView fromIV, ImageView toIV);
    }

    public interface CaptionClickAdapter {
        void onClickCaption();
    }

    public interface DownloadTemplateAdapter {
        void onStartedDownload(String fileName);

        void onProgressDownload(String fileName, int progress);

        void onFinishedDownload(String fileName);

        void onErrorDownload(String fileName, int errorCode);
    }

    public interface CheckExistCoverAdapter {
        void onFinishedDownload(String fileName);

        void onErrorDownload(String fileName, int errorCode);
    }

    public interface BookOptionClickAdapter {
        void onClickBookInfoIcon();
    }

    public interface CoverPhotoEditAdapter {
        void onAnalysisUpdate(int percent);

        void onAnalysisComplete();

        void onClickDipWarning();

        void onClickPhoto();
    }

    public interface UserDataAnalyticsAdapter {
        void logEvent(String eventName);

        void logEvent(String event, String category, String label);

        void logEventSelectContent(String event, String value);
    }

    public interface OnActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Bridge to the host's photo picker. startPickerBySingle receives the activity, the request
     * code, the minimum and maximum photo counts, and a file path the picker starts from, which
     * can be null when no nearby page has a photo.
     */
    public interface Adapter {
        String[] getPathList(Intent data);

        void startPickerBySingle(Activity activity, int requestCode, int min, int max, String filePath);
    }

    /*
     * Reads and writes page background settings for the book returned by getIxriTra() and saves each
     * change through Pages.insertOrUpdate; failures are printed and swallowed, never thrown to the
     * caller.
     */


    public void updateAllGraphicPageBackground(Context context, boolean isApplyAll, int textColor1, String pageBgSettingType) {
        // First pass: every page of the current book, under the same "user" guard as
        // updateGraphicPageBackground.
        try {
            if (getIxriTra() != null) {
                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId());
                if(pageList == null){
                    Log.i(TAG, "updateAllGraphicPageBackground: pageList is null! ");
                }else{
                    Log.i(TAG, "updateAllGraphicPageBackground: pageList.size: " + pageList.size());

                    for(Page page : pageList){
                        try{
                            if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                                    || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                                    || page.getPageBgSettingType() == null
                            ){
                                ColorOption pageBackground = ColorOption.THEME;
                                page.setPageBackground(pageBackground);
                                page.setTextColor(textColor1);

                                page.setPageBgSettingType(pageBgSettingType);
                                Pages.insertOrUpdate(context, page, false);

                                Log.i(TAG, "updateAllGraphicPageBackground: pageList page: " +
                                        "PageIndex: " + page.getPageIndex() + ", " +
                                        "PageType: " + page.getPageType() + ", " +
                                        "page: FilePath: " + page.getFilePath() + ", " +
                                        "colorOption: " + pageBackground + ", " +
                                        "pageBgSettingType: " + pageBgSettingType
                                );
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }


                    }
                }

            }

            // Without isApplyAll only the current book changes.
            if(!isApplyAll) return;

            // apply the theme background to the sibling photo books of the same request
            CollectionWithIxriTra collectionWithIxriTra = Collections.query(context, getIxriTra().getSourceCollectionId(), true);
            if(collectionWithIxriTra != null){
                List<IxriTra> ixriTraList = collectionWithIxriTra.getIxriTraList();
                for(IxriTra ixriTra : ixriTraList){
                    // A sibling must have the same non-null request time as the current book and a
                    // different id.
                    if(ixriTra != null
                            && ixriTra.getRequestTime() != null
                            && getIxriTra() != null
                            && getIxriTra().getRequestTime() != null
                            && ixriTra.getRequestTime().equals(getIxriTra().getRequestTime())
                            && !ixriTra.getIxriTraId().equals(getIxriTra().getIxriTraId())
                    ){
                        Log.i(TAG, "updateAllGraphicPageBackground: >>");
                        List<Page> pageList = Pages.queryAll(context, ixriTra.getIxriTraId());
                        if(pageList == null){
                            Log.i(TAG, "updateAllGraphicPageBackground: pageList is null! ");
                            continue;
                        }
                        Log.i(TAG, "updateAllGraphicPageBackground: pageList.size: " + pageList.size());

                        for(Page page : pageList){
                            try{
                                // Sibling pages are set to THEME with textColor1 without the
                                // "user" guard, and their setting type is left as it was.
                                ColorOption pageBackground = ColorOption.THEME;
                                page.setPageBackground(pageBackground);
                                page.setTextColor(textColor1);

                                Pages.insertOrUpdate(context, page, false);

                                Log.i(TAG, "updateAllGraphicPageBackground: pageList page: " +
                                        "PageIndex: " + page.getPageIndex() + ", " +
                                        "PageType: " + page.getPageType() + ", " +
                                        "page: FilePath: " + page.getFilePath() + ", " +
                                        "colorOption: " + pageBackground
                                );
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True when either page of the spread starting at selectedIndex has an Rgb background. THEME,
     * AUTO_CONTRAST, null and failures all give false.
     */
    public boolean isColorPageBackground(Context context, int selectedIndex) {
        boolean ret = false;
        try {
            if (getIxriTra() != null) {

                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{selectedIndex, selectedIndex + 1});
                if(pageList == null){
                    Log.i(TAG, "isColorPageBackground: pageList is null! , pageIndex: " + selectedIndex);
                }else{
                    Log.i(TAG, "isColorPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + selectedIndex);

                    for(Page page : pageList){
                        try{
                            if(page.getPageBackground() != null){
                                ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "isColorPageBackground: pageBackground: " + pageBackground);
                                if(pageBackground != null
                                        && pageBackground instanceof Rgb
                                ){
                                    Log.i(TAG, "isColorPageBackground: return true");
                                    return true; //force stop immediately
                                }
                            }else{
                                Log.i(TAG, "isColorPageBackground: page.getPageBackground() is null!");
                            }

                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isColorPageBackground: return false");
        return ret;
    }

    /**
     * Returns the Rgb colour of the first page in the queried list that has one. It returns
     * PAGE_COLOR_NONE when neither page at selectedIndex nor at selectedIndex + 1 has an Rgb
     * background.
     */
    public int getColorPageBackground(Context context, int selectedIndex) {
        int result = PAGE_COLOR_NONE;
        try {
            if (getIxriTra() != null) {
                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{selectedIndex, selectedIndex + 1});

                if(pageList == null){
                    Log.i(TAG, "getColorPageBackground: pageList is null! , pageIndex: " + selectedIndex);
                }else{
                    Log.i(TAG, "getColorPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + selectedIndex);

                    for(Page page : pageList){
                        try{
                            if(page.getPageBackground() != null){
                                ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "getColorPageBackground: pageBackground: " + pageBackground);
                                if(pageBackground != null
                                        && pageBackground instanceof Rgb
                                ){

                                    Rgb pageBackroundRgb = (Rgb) pageBackground;
                                    Log.i(TAG, "getColorPageBackground: pageBackroundRgb.getColor(): " + pageBackroundRgb.getColor());
                                    return pageBackroundRgb.getColor();
                                }
                            }else{
                                Log.i(TAG, "getColorPageBackground: page.getPageBackground() is null!");
                            }

                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes an Rgb background to the two pages of the spread starting at pageIndex, under the
     * "user" guard, and picks a readable text colour for it.
     */
    public void updateColorPageBackground(Context context, int selectedColor, int pageIndex, String pageBgSettingType) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
            if(pageList == null){
                Log.i(TAG, "updateColorPageBackground: pageList is null! , pageIndex: " + pageIndex);
                return;
            }

            Log.i(TAG, "updateColorPageBackground: pageList.size: " + pageList.size() + ", selectedColor: " + selectedColor + ", pageIndex: " + pageIndex);

            for(Page page : pageList){

                try{
                    if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                            || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                            || page.getPageBgSettingType() == null
                    ){
                        ColorOption pageBackground = new Rgb(selectedColor);
                        page.setPageBackground(pageBackground);

                        try{
                            // Black is set first so that a light colour also undoes white text
                            // left by an earlier dark background; isWhiteText then switches to
                            // white. Example: 0xFF202020 has luminance 32, below 124.95, so the
                            // text becomes white.
                            page.setTextColor(Color.BLACK);
                            if(isWhiteText(selectedColor)){
                                page.setTextColor(Color.WHITE);
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        page.setPageBgSettingType(pageBgSettingType);
                        Pages.insertOrUpdate(context, page, false);

                        Log.i(TAG, "updateColorPageBackground: pageList page: " +
                                "PageIndex: " + page.getPageIndex() + ", " +
                                "PageType: " + page.getPageType() + ", " +
                                "page: FilePath: " + page.getFilePath() + ", " +
                                "colorOption: " + pageBackground + ", " +
                                "pageBgSettingType: " + pageBgSettingType
                        );
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {

            e.printStackTrace();
        }

    }
    /**
     * All-pages form of updateColorPageBackground. Every page of the current book, not just one
     * spread, gets the Rgb background and a matching text colour under the "user" guard.
     */
    public void updateAllColorPageBackground(Context context, int selectedColor, String pageBgSettingType) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId());
            if(pageList == null){
                Log.i(TAG, "updateColorPageBackground: pageList is null! ");
                return;
            }
            Log.i(TAG, "updateColorPageBackground: pageList.size: " + pageList.size() + ", selectedColor: " + selectedColor);

            for(Page page : pageList){

                try{
                    if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                            || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                            || page.getPageBgSettingType() == null
                    ){
                        ColorOption pageBackground = new Rgb(selectedColor);
                        page.setPageBackground(pageBackground);

                        try{
                            page.setTextColor(Color.BLACK);
                            if(isWhiteText(selectedColor)){
                                page.setTextColor(Color.WHITE);
                            }
                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                        page.setPageBgSettingType(pageBgSettingType);
                        Pages.insertOrUpdate(context, page, false);

                        Log.i(TAG, "updateColorPageBackground: pageList page: " +
                                "PageIndex: " + page.getPageIndex() + ", " +
                                "PageType: " + page.getPageType() + ", " +
                                "page: FilePath: " + page.getFilePath() + ", " +
                                "colorOption: " + pageBackground + ", " +
                                "pageBgSettingType: " + pageBgSettingType
                        );
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }

        } catch (Throwable e) {

            e.printStackTrace();
        }

    }

    /**
     * True when either page of the spread starting at selectedIndex has AUTO_CONTRAST. Pages are
     * not guarded one by one, so an exception on one page ends the scan and the result is false.
     */
    public boolean isAutoPageBackground(Context context, int selectedIndex) {
        boolean ret = false;
        try {
            if (getIxriTra() != null) {
                List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{selectedIndex, selectedIndex + 1});
                if(pageList == null){
                    Log.i(TAG, "isAutoPageBackground: pageList is null! , pageIndex: " + selectedIndex);
                }else{
                    Log.i(TAG, "isAutoPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + selectedIndex);

                    for(Page page : pageList){
                        if(page.getPageBackground() != null){
                            ColorOption pageBackground = page.getPageBackground();
                            Log.i(TAG, "isAutoPageBackground: pageBackground: " + pageBackground);
                            if(pageBackground != null
                                    && pageBackground == ColorOption.AUTO_CONTRAST
                            ){
                                return true; //force stop immediately
                            }
                        }else{
                            Log.i(TAG, "isAutoPageBackground: page.getPageBackground() is null!");
                        }
                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    // the computed color is delivered asynchronously through the callback
    public int getAutoPageBackground(Context context, int selectedIndex, Callback callback) {
        // Always returns -1 at once. FunkyColorUtils computes the spread's average complementary
        // colour and delivers it through callback.onReady, so callers use -1 (white) only as a
        // placeholder.
        try {
            if(getIxriTra() != null){
                FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), selectedIndex, callback);
                return -1;

            }else{
                return -1;
            }

        } catch (Throwable e) {
            e.printStackTrace();

            return -1;
        }
    }
    /**
     * Same as above, with useRaceline passed through to FunkyColorUtils.
     */
    public int getAutoPageBackground(Context context, int selectedIndex, boolean useRaceline, Callback callback) {
        try {
            if(getIxriTra() != null){
                FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), selectedIndex, useRaceline, callback);
                return -1;

            }else{
                return -1;
            }

        } catch (Throwable e) {
            e.printStackTrace();

            return -1;
        }
    }
    /**
     * Returns a white ColorDrawable (colour -1) as a placeholder while the colour is computed for
     * callback. It returns null when there is no book or the request throws.
     */
    public Drawable getAutoPageBackgroundDrawable(Context context, int pageIndex, Callback callback) {
        Drawable result;
        try {
            if(getIxriTra() != null){
                FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), pageIndex, callback);
                result = new ColorDrawable(-1);

            }else{
                return null;
            }

        } catch (Throwable e) {
            e.printStackTrace();

            return null;
        }

        return result;
    }

    /**
     * Works in two steps. The pages are first saved as AUTO_CONTRAST under the "user" guard. Once
     * FunkyColorUtils has the spread's colour, every queried page, guarded or not, gets black or
     * white text chosen by isWhiteText and is saved again.
     */
    public void updateAutoPageBackground(Context context, int pageIndex, String pageBgSettingType, Callback callback) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
            if(pageList == null){
                Log.i(TAG, "updateAutoPageBackground: pageList is null! , pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateAutoPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + pageIndex);

            for(Page page : pageList){
                try{
                    if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                            || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                            || page.getPageBgSettingType() == null
                    ){
                        ColorOption pageBackground = ColorOption.AUTO_CONTRAST;
                        page.setPageBackground(pageBackground);
                        page.setPageBgSettingType(pageBgSettingType);
                        Pages.insertOrUpdate(context, page, false);

                        Log.i(TAG, "updateAutoPageBackground: pageList page: " +
                                "PageIndex: " + page.getPageIndex() + ", " +
                                "PageType: " + page.getPageType() + ", " +
                                "page: FilePath: " + page.getFilePath() + ", " +
                                "colorOption: " + pageBackground + ", " +
                                "pageBgSettingType: " + pageBgSettingType
                        );
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
            // onReady runs whenever FunkyColorUtils delivers, possibly on another thread. It
            // reuses the page objects read above, so the fields written in the first step are
            // saved again along with the new text colour.
            getAutoPageBackground(context, pageIndex, new Callback() {
                @Override
                public void onReady(int pageIndex, int flatColor) {
                    for(Page page : pageList){
                        try{
                            page.setTextColor(Color.BLACK);
                            if(isWhiteText(flatColor)){
                                Log.i(TAG, "updateAutoPageBackground: onReady: WHITE");
                                page.setTextColor(Color.WHITE);
                            }
                            Pages.insertOrUpdate(context, page, false);

                            Log.i(TAG, "updateAutoPageBackground: pageList page: " +
                                    "PageIndex: " + page.getPageIndex() + ", " +
                                    "PageType: " + page.getPageType() + ", " +
                                    "page: FilePath: " + page.getFilePath() + ", " +
                                    "color: " + flatColor
                            );

                            // callback is called once per page, so a two-page spread reports the
                            // same colour twice.
                            if (callback != null) {
                                callback.onReady(pageIndex, flatColor);
                            }

                        }catch (Throwable e){
                            e.printStackTrace();
                        }
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Sets AUTO_CONTRAST on every page of the current book under the "user" guard, then recomputes
     * text colours spread by spread through updateAllPageTextColor.
     */
    public void updateAllAutoPageBackground(Context context, String pageBgSettingType, Callback callback) {
        try {
            if (getIxriTra() == null) {
                return;
            }

            List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId());
            if(pageList == null){
                Log.i(TAG, "updateAutoPageBackground: pageList is null! ");
            }else{
                Log.i(TAG, "updateAutoPageBackground: pageList.size: " + pageList.size());

                for(Page page : pageList){
                    try{
                        if((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user"))
                                || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user"))
                                || page.getPageBgSettingType() == null
                        ){
                            ColorOption pageBackground = ColorOption.AUTO_CONTRAST;
                            page.setPageBackground(pageBackground);
                            page.setPageBgSettingType(pageBgSettingType);
                            Pages.insertOrUpdate(context, page, false);

                            Log.i(TAG, "updateAutoPageBackground: pageList page: " +
                                    "PageIndex: " + page.getPageIndex() + ", " +
                                    "PageType: " + page.getPageType() + ", " +
                                    "page: FilePath: " + page.getFilePath() + ", " +
                                    "colorOption: " + pageBackground + ", " +
                                    "pageBgSettingType: " + pageBgSettingType
                            );
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
            // Text colours are recomputed afterwards even when the page list was null.
            updateAllPageTextColor(context, callback);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Requests an average colour for each spread and, as each colour arrives, gives both pages
     * black or white text. The loop starts at -3 and steps by 2, so with 6 pages it requests -3,
     * -1, 1, 3 and 5. callback is called once per page written.
     */
    private void updateAllPageTextColor(Context context, Callback callback) {
        try {
            if (getIxriTra() != null && getIxriTra().getNumberOfPages() != null) {
                int numOfPages = getIxriTra().getNumberOfPages().intValue();
                if(numOfPages > 0){
                    for(int i = -3; i < numOfPages; i = i + 2){
                        try{
                            Log.i(TAG, "updateAllPageTextColor: i: " + i);
                            // Copied into a local that is never reassigned so the anonymous
                            // callback can capture it, since i keeps changing.
                            int pageIndex = i;
                            getAutoPageBackground(context, i, new Callback() {
                                @Override
                                public void onReady(int readyIndex, int flatColor) {
                                    try{
                                        // The pages are queried again when the colour arrives,
                                        // using getIxriTra() at that moment, so page edits made in
                                        // the meantime are read fresh before the text colour is
                                        // written.
                                        List<Page> pageList = Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
                                        for(Page page : pageList){
                                            try{
                                                page.setTextColor(Color.BLACK);
                                                if(isWhiteText(flatColor)){
                                                    page.setTextColor(Color.WHITE);
                                                }
                                                Pages.insertOrUpdate(context, page, false);

                                                Log.i(TAG, "updateAllPageTextColor: pageList page: " +
                                                        "PageIndex: " + page.getPageIndex() + ", " +
                                                        "PageType: " + page.getPageType() + ", " +
                                                        "page: FilePath: " + page.getFilePath() + ", " +
                                                        "color: " + flatColor
                                                );
                                            }catch (Throwable e){
                                                e.printStackTrace();
                                            }
                                        }

                                        if (callback != null) {
                                            callback.onReady(readyIndex, flatColor);
                                        }
                                    }catch (Throwable e){
                                        e.printStackTrace();
                                    }

                                }
                            });

                        }catch (Throwable e){
                            e.printStackTrace();
                        }

                    }
                }

            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /*
     * Applies user edits, such as backgrounds, filters, covers, titles and fonts, to the current
     * ixritra and to copies matched within its collection.
     */


    public void setPageBackground(Context context, int pageIndex, PageViewBuilder pageViewBuilder) {
        // Decides the spread's background in the order AUTO_CONTRAST, Rgb colour, graphic. Each
        // branch sets both the drawable and the colour, so the builder replaces the values of a
        // previously shown spread.
        try {
            Log.i(TAG, "setPageBackground: +");
            if (pageViewBuilder != null) {
                Log.i(TAG, "setPageBackground: + pageIndex: " + pageIndex + ", pageViewBuilder: " + pageViewBuilder.getStartPage());
                // getInstance() returns this same singleton, so these checks read the same current
                // book as the code around them.
                if (getInstance().isAutoPageBackground(context, pageIndex)) {
                    Log.i(TAG, "setPageBackground: AUTO bg");
                    // While LayoutEngine is analysing, the auto colour is not requested, and the
                    // graphic background or cover colour is shown instead.
                    if (!LayoutEngine.isAnalysing()) {
                        // The start page is stored before the request so that onReady can tell
                        // whether this builder has since moved to another spread.
                        pageViewBuilder.setStartPage(pageIndex);
                        pageViewBuilder.setBackground(null);
                        // The immediate -1 (white) from getAutoPageBackground is a placeholder
                        // until onReady replaces it.
                        pageViewBuilder.setBackgroundColor(getInstance().getAutoPageBackground(context, pageIndex, new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int pageNo, int pageBgColor) {
                                // Results for a spread no longer shown are dropped, because fast
                                // page turns would otherwise paint the wrong colour.
                                if (pageViewBuilder.getStartPage() == pageNo) {
                                    pageViewBuilder.setBackground(null);
                                    pageViewBuilder.setBackgroundColor(pageBgColor);
                                    Log.d(TAG, "setPageBackground: AUTO bg onReady: 1: startPage: " + pageViewBuilder.getStartPage() + " " + pageNo + ", color: " + pageBgColor);
                                } else {
                                    Log.d(TAG, "setPageBackground: AUTO bg onReady: SKIP 1: startPage: " + pageViewBuilder.getStartPage() + " " + pageNo);
                                }
                            }
                        }));
                    } else {
                        // getGraphicPageBackground is called twice here. Each call may save a
                        // default cover template and decodes the image again.
                        if (getInstance().getGraphicPageBackground(context, pageIndex) != null) {
                            pageViewBuilder.setBackground(getInstance().getGraphicPageBackground(context, pageIndex));
                            pageViewBuilder.setBackgroundColor(Color.WHITE);
                            Log.i(TAG, "setPageBackground: AUTO bg, isAnalysing, exist graphic");
                        } else {
                            if (getIxriTra() != null) {
                                // While analysing and with no graphic, the cover template's page
                                // colour fills both the drawable and the colour.
                                CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
                                if (coverLayout != null) {
                                    Log.i(TAG, "setPageBackground: " + coverLayout.getName());
                                    pageViewBuilder.setBackground(new ColorDrawable(coverLayout.getPageColor()));
                                    pageViewBuilder.setBackgroundColor(coverLayout.getPageColor());
                                    Log.i(TAG, "setPageBackground: Auto bg, isAnalysing, not exist graphic, coverLayout.getName(): " + coverLayout.getName() + ", coverLayout.getPageColor(): " + coverLayout.getPageColor());
                                }
                            }
                        }
                    }
                } else if (getInstance().isColorPageBackground(context, pageIndex)) {
                    // getColorPageBackground runs three times here, once only for the log, and
                    // each run is a database query.
                    pageViewBuilder.setBackground(new ColorDrawable(getInstance().getColorPageBackground(context, pageIndex)));
                    pageViewBuilder.setBackgroundColor(getInstance().getColorPageBackground(context, pageIndex));
                    Log.i(TAG, "setPageBackground: COLOR bg color: " + getInstance().getColorPageBackground(context, pageIndex));
                } else {
                    Log.i(TAG, "setPageBackground: GRAPHIC bg");
                    if (getInstance().getGraphicPageBackground(context, pageIndex) != null) {
                        Log.i(TAG, "setPageBackground: GRAPHIC bg, exist graphic");
                        pageViewBuilder.setBackground(getInstance().getGraphicPageBackground(context, pageIndex));
                        pageViewBuilder.setBackgroundColor(Color.WHITE);
                    } else {
                        if (getIxriTra() != null) {
                            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
                            if (coverLayout != null) {
                                pageViewBuilder.setBackground(new ColorDrawable(coverLayout.getPageColor()));
                                pageViewBuilder.setBackgroundColor(coverLayout.getPageColor());
                                Log.i(TAG, "setPageBackground: GRAPHIC bg, not exist graphic, coverLayout.getName(): " + coverLayout.getName() + ", coverLayout.getPageColor(): " + coverLayout.getPageColor());
                            }
                        } else {
                            Log.i(TAG, "setPageBackground: GRAPHIC bg getIxriTra is null!");
                        }
                    }
                }
            }
            Log.i(TAG, "setPageBackground: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Parses a hex colour string after removing '#'. The value is read as a long and cast to int,
     * so "#FF336699" becomes 0xFF336699, which is opaque, while six digits such as "336699" give
     * 0x00336699 with alpha 0. Invalid text throws NumberFormatException and a null string throws
     * NullPointerException; neither is caught.
     */
    public void updateBackgroundColor(Context context, String hex) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.d(TAG, "updateBackgroundColor: >> " + hex);
            String value = hex.replace("#", "");
            Log.d(TAG, "updateBackgroundColor: >> " + value);
            int bookBackground = (int) Long.parseLong(value, 16);
            ixriTra.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(bookBackground));
            getInstance().updateUserEditStatusToSaved(context, "updateBackgroundColor string");
        }
    }

    /**
     * Saves an int ARGB colour as the book-wide background and marks the book saved.
     */
    public void updateBackgroundColor(Context context, int color) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.d(TAG, "updateBackgroundColor: >> " + color);
            ixriTra.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(color));
            // update user edit
            getInstance().updateUserEditStatusToSaved(context, "updateBackgroundColor int");
        }
    }

    /**
     * Writes one colour to every page through updateColorPageBackground, then marks the user edit
     * as saved. Nothing is done when there is no ixritra or no page count.
     */
    public void updateAllIxritraBackgroundColor(Context context, int color, String hex) {
        // Steps over spreads -1, 1, 3, ... and queries only the page at each start index to decide
        // whether it is a spread. With 4 pages the start indices are -1, 1 and 3.
        try {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null && ixriTra.getNumberOfPages() != null) {
                int numberOfPages = ixriTra.getNumberOfPages().intValue();
                for (int i = -1; i < numberOfPages; i = i + 2) {
                    String ixriTraId = getIxriTra().getIxriTraId();
                    boolean isSpread = false;
                    // A query that returns null throws here and is swallowed by the outer catch,
                    // which ends the loop.
                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, new int[]{i});
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        if (page.getSpread() > 1) {
                            isSpread = true;
                            break;
                        }
                    }
                    // The four-argument updateColorPageBackground already covers i and i + 1, so a
                    // spread needs one call; otherwise the second call covers i + 1 and i + 2. hex
                    // is passed as the page background setting type, so it decides the "user"
                    // guard.
                    if (isSpread) {
                        updateColorPageBackground(context, color, i, hex);
                    } else {
                        updateColorPageBackground(context, color, i, hex);
                        updateColorPageBackground(context, color, i + 1, hex);
                    }
                }
                // update user edit
                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraBackgroundColor");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the book-level background to this ixritra and, when allowed, to its siblings. The
     * user edit is marked as saved even when there are no siblings.
     */
    public void updateAllIxritraBackgroundColor(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int color) {
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(color));
                // Copies in the same collection are only updated when edits are not limited to the
                // current ixritra.
                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                            // The current book is in the collection list too, so it is written a
                            // second time here.
                            if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateAllIxritraBackgroundColor: >>");
                                pb.editor().updateBookBackground(context, new CollectionMediaDescriptorDatabase.ColorOption.Rgb(color));
                            }
                        }
                    }
                }
                // update user edit
                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraBackgroundColor");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches the book-wide background to AUTO_CONTRAST. After this, getBackgroundColor returns
     * -1 and computes colours asynchronously.
     */
    public void updateBackgroundColorAuto(Context context) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.i(TAG, "updateBackgroundColorToAuto: >>");
            ixriTra.editor().updateBookBackground(context, CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST);
            // update user edit
            getInstance().updateUserEditStatusToSaved(context, "updateBackgroundColorAuto");
        }
    }

    /**
     * Reads only the book-wide option, not the per-page backgrounds.
     */
    public boolean isBackgroundColorAuto() {
        boolean ret = false;
        if (getIxriTra() != null) {
            CollectionMediaDescriptorDatabase.ColorOption colorOption = getIxriTra().getBookAllPageBackground();
            Log.d(TAG, "isBackgroundColorAuto: " + colorOption);
            if (colorOption != null && colorOption == CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Resets the book-wide background to THEME; unlike the setters above it does not mark the book
     * saved.
     */
    public void updateBackgroundColorDefault(Context context) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            Log.i(TAG, "updateBackgroundColorDefault: >>");
            ixriTra.editor().updateBookBackground(context, CollectionMediaDescriptorDatabase.ColorOption.THEME);
        }
    }

    /**
     * Resets page backgrounds spread by spread to THEME with black text, using the same spread
     * test as updateAllIxritraBackgroundColor.
     */
    public void updateAllIxritraBackgroundColorDefault(Context context) {
        try {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null && ixriTra.getNumberOfPages() != null) {
                int numberOfPages = ixriTra.getNumberOfPages().intValue();
                for (int i = -1; i < numberOfPages; i = i + 2) {
                    String ixriTraId = getIxriTra().getIxriTraId();
                    boolean isSpread = false;
                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, new int[]{i});
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        if (page.getSpread() > 1) {
                            isSpread = true;
                            break;
                        }
                    }
                    if (isSpread) {
                        // The type "theme" is not "user", so pages the user has set keep their
                        // background.
                        updateGraphicPageBackground(context, i, Color.BLACK, "theme");
                    } else {
                        updateGraphicPageBackground(context, i, Color.BLACK, "theme");
                        updateGraphicPageBackground(context, i + 1, Color.BLACK, "theme");
                    }
                }

                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraBackgroundColorDefault");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isBackgroundColorDefault() {
        boolean ret = false;
        if (getIxriTra() != null) {
            CollectionMediaDescriptorDatabase.ColorOption colorOption = getIxriTra().getBookAllPageBackground();
            Log.d(TAG, "isBackgroundColorDefault: " + colorOption);
            if (colorOption != null && colorOption == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Cycles the book-wide photo filter: NONE or THEME becomes AUTO, AUTO becomes NONE, and a null
     * filter becomes AUTO. Any other value is left unchanged, because the switch has no default.
     */
    public void toggleBookFilter(Context context) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            CollectionMediaDescriptorDatabase.Filter filter = ixriTra.getBookAllPhotoFilter();
            if (filter != null) {
                switch (filter) {
                    case NONE:
                    case THEME:
                        ixriTra.editor().updateBookFilter(context, CollectionMediaDescriptorDatabase.Filter.AUTO);
                        break;
                    case AUTO:
                        ixriTra.editor().updateBookFilter(context, CollectionMediaDescriptorDatabase.Filter.NONE);
                        break;
                }
            } else {
                ixriTra.editor().updateBookFilter(context, CollectionMediaDescriptorDatabase.Filter.AUTO);
            }
        }
    }

    /**
     * Resolves the filter for a page. The page field is a string: "true" in any case gives AUTO
     * and "false" gives NONE. Null or any other text defers to the book-wide filter, and NONE is
     * used when that is missing too. Example: a page filter "TRUE" returns AUTO even when the book
     * filter is NONE.
     */
    public CollectionMediaDescriptorDatabase.Filter getFilter(Context context, CollectionMediaDescriptorDatabase.Page page) {
        if (page != null) {
            // first check page level filter
            if (page.getFilter() != null && page.getFilter().equalsIgnoreCase("true")) {
                return CollectionMediaDescriptorDatabase.Filter.AUTO;
            } else if (page.getFilter() != null && page.getFilter().equalsIgnoreCase("false")) {
                // filter is false
                return CollectionMediaDescriptorDatabase.Filter.NONE;
            }
        }
        // second check the ixritra level filter
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null && ixriTra.getBookAllPhotoFilter() != null) {
            Log.d(TAG, "getFilter: " + ixriTra.getBookAllPhotoFilter());
            return ixriTra.getBookAllPhotoFilter();
        } else {
            // With no ixritra or no book-level filter, the result is NONE.
            return CollectionMediaDescriptorDatabase.Filter.NONE;
        }
    }

    /**
     * coverIndex selects the cover photo slot the editor updates. The same slot is written on
     * every sibling with the same request time, the current book included a second time.
     */
    public void updateCoverImage(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String coverImage, int coverIndex) {
        Log.i(TAG, "updateCoverImage: " + coverIndex);
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateBookCoverPhoto(context, coverIndex, coverImage);

                // update other ixritra
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                // Siblings with the same request time get the new cover even when edits are
                // limited to the current ixritra; only the collection write below checks that
                // flag.
                if (collection != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                        if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                            pb.editor().updateBookCoverPhoto(context, coverIndex, coverImage);
                        }
                    }
                    // Only cover index 0 is also written as the collection's cover photo, and only
                    // when edits are not limited to the current ixritra.
                    if (coverIndex == 0 && !isUpdateCurrentIxriTraOnly()) {
                        collection.editor().updateCoverPhoto(context, coverImage);
                    }
                }
                // update user edit
                getInstance().updateUserEditStatusToSaved(context, "updateCoverImage");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the title to the book and to every sibling with the same request time. It does not
     * mark the book saved.
     */
    public void updateTitle(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String title) {
        if (ixriTra != null) {
            try {
                Log.i(TAG, "updateTitle: ixriTra.getTitle(): " + ixriTra.getTitle() + ", title: " + title);
                ixriTra.editor().updateTitle(context, title);

                // update other ixritra
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                // Siblings with the same request time get the title whatever
                // isUpdateCurrentIxriTraOnly returns; only the collection title write below
                // checks it.
                if (collection != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                        if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                            pb.editor().updateTitle(context, title);
                        }
                    }
                    if (!isUpdateCurrentIxriTraOnly()) {
                        collection.editor().updateTile(context, title);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subtitle counterpart of updateTitle: the book, its siblings with the same request time, and
     * then the collection subtitle unless edits are limited to the current book.
     */
    public void updateSubTitle(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String subTitle) {
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateSubTitle(context, subTitle);

                // update other ixritra
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                if (collection != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                        if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                            pb.editor().updateSubTitle(context, subTitle);
                        }
                    }
                    if (!isUpdateCurrentIxriTraOnly()) {
                        collection.editor().updateSubTile(context, subTitle);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only a COMPLETED collection is marked. The plain Collection is queried separately and saved
     * through Collections.insertOrUpdate with title type "user"; any other status or a missing
     * record is only logged.
     */
    public void updateTitleTypeToUser(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            Log.i(TAG, "updateTitleTypeToUser: ");
            if (ixriTra != null && ixriTra.getSourceCollectionId() != null) {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    CollectionMediaDescriptorDatabase.Collection collectionWithoutIxriTra = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId());
                    if (collectionWithoutIxriTra != null) {
                        collectionWithoutIxriTra.setTitleType("user");
                        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collectionWithoutIxriTra);
                        Log.i(TAG, "updateTitleTypeToUser: updated to user: getTitleType: " + collectionWithoutIxriTra.getTitleType());
                    } else {
                        Log.i(TAG, "updateTitleTypeToUser: collectionWithoutIxriTra is null!");
                    }
                } else if (collectionWithIxriTra != null) {
                    Log.i(TAG, "updateTitleTypeToUser: collectionWithIxriTra.getCurrentStatus(): " + collectionWithIxriTra.getCurrentStatus());
                } else {
                    Log.i(TAG, "updateTitleTypeToUser: collectionWithIxriTra is null!");
                }
            } else {
                Log.i(TAG, "updateTitleTypeToUser: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Paged LiveData list of books, with limit and offset passed straight to PhotoBooks.queryAll.
     */
    public LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> getIxriTraListLiveData(Context context, int limit, int offset, boolean showAll, boolean showDeleted) {
        return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, offset, showAll, showDeleted);
    }

    public LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> getIxriTraListLiveData(Context context, int limit, boolean sizeFilter, boolean showPublic, boolean showPrivate) {
        // With sizeFilter true the five-argument query receives it. With false, the overload
        // without a size filter is used.
        if (sizeFilter)
            return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, sizeFilter, showPublic, showPrivate);
        else
            return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, showPublic, showPrivate);
    }

    public LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> getIxriTraListLiveData(Context context, int limit, boolean showAll, boolean showDeleted) {
        return CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(context, limit, showAll, showDeleted);
    }

    public void updateFont(Context context, Font font) {
        if (getIxriTra() != null) {
            // The current book is written first, even when edits are limited to it. Font.toJson
            // runs again for every book written.
            getIxriTra().editor().updateFont(context, Font.toJson(font));
        }

        try {
            // This uses the collection field and updates every ixritra in it with no
            // request-time match, unlike the overload that takes a ixritra.
            if (!isUpdateCurrentIxriTraOnly() && collection != null) {
                for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                    if (pb != null) {
                        Log.i(TAG, "updateFont: Font.toJson(font): " + Font.toJson(font));
                        pb.editor().updateFont(context, Font.toJson(font));
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void updateFont(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, Font font) {
        try {
            Log.i(TAG, "updateFont: Font.toJson(font): " + Font.toJson(font));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (ixriTra != null) {
                // The current book is written whether or not edits are limited to it.
                ixriTra.editor().updateFont(context, Font.toJson(font));

                // Sibling copies are written only when edits are not limited to the current
                // ixritra. A null collection is only logged.
                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra pb : collection.getIxriTraList()) {
                            if (pb != null && pb.getRequestTime() != null && ixriTra.getRequestTime() != null && pb.getRequestTime().equals(ixriTra.getRequestTime())) {
                                pb.editor().updateFont(context, Font.toJson(font));
                            }
                        }
                    } else {
                        Log.i(TAG, "updateFont: collection is null!");
                    }
                }
            } else {
                Log.i(TAG, "updateFont: ixritra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ixritra font's typeface, or null when there is no ixritra, no font, an
     * unparsable font, or any failure.
     */
    public Typeface getTypeFace(Context context, CollectionMediaDescriptorDatabase.Page page) {
        Typeface typeface = null;
        try {
            if (getIxriTra() != null && getIxriTra().getFont() != null) {
                Font font = Font.fromJson(getIxriTra().getFont());
                if (font != null) {
                    typeface = font.getTypeface(context);
                    if (typeface != null) {
                        return typeface;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Process-wide singleton that holds the collection being edited and renders page spreads. Reads
     * and writes of the collection go through getCollection(), getCollectionWithIxriTra() and
     * setCollectionInternal(), which all lock on this.
     */


    public static IxriTraUiEngine getInstance() {
        // Eager singleton; every call returns the same instance.
        return INSTANCE;
    }

    /**
     * Returns the plain Collection inside the current CollectionWithIxriTra, or null, under the
     * same lock that setCollectionInternal uses.
     */
    private CollectionMediaDescriptorDatabase.Collection getCollection() {
        synchronized (this) {
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra result = null;
            if (collection != null) {
                result = collection;
                return result.getCollection();
            }
            return null;
        }
    }

    /**
     * Locked read of the current collection. The stored object itself is returned, so callers
     * share it with this engine.
     */
    public CollectionMediaDescriptorDatabase.CollectionWithIxriTra getCollectionWithIxriTra() {
        synchronized (this) {
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra result = null;
            if (collection != null) {
                result = collection;
            }
            return result;
        }
    }

    /**
     * The open photo book is always updated. The other books in the collection are updated only
     * when isUpdateCurrentIxriTraOnly() is false.
     */
    public void updateShowPageNumber(Context context, boolean showPageNumber) {
        if (getIxriTra() != null) {
            getIxriTra().editor().updateShowPageNumber(context, showPageNumber);
        }
        if (!isUpdateCurrentIxriTraOnly()) {
            // The field is read once into a local, so a concurrent setCollection does not swap the
            // list mid-loop. No request-time match is applied, so every book in the collection,
            // the current one included, gets the setting.
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = this.collection;
            if (collection != null) {
                List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collection.getIxriTraList();
                for (CollectionMediaDescriptorDatabase.IxriTra pb : ixriTraList) {
                    if (pb != null) {
                        pb.editor().updateShowPageNumber(context, showPageNumber);
                    }
                }
            }
        }
    }

    /**
     * Like getTypeFace but for any given book. It returns null for a missing book, font or
     * typeface, or any failure.
     */
    public Typeface getTypeFaceFromIxriTra(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            if (ixriTra != null && ixriTra.getFont() != null) {
                String fontJson = ixriTra.getFont();
                Font font = Font.fromJson(fontJson);
                if (font != null) {
                    Typeface typeface = font.getTypeface(context);
                    if (typeface != null) {
                        return typeface;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public void onRemoveMediaConfirmed(Context context, CollectionMediaDescriptorDatabase.Page page) {
        // Removal happens first so that the selected photo count and the first empty page are
        // recounted from the updated pages.
        ixriTraEngine.onRemoveMediaConfirmed(context, page);

        if (getIxriTra() != null) {
            getIxriTra().editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
        }

        getInstance().updateUserEditStatusToSaved(context, "onRemoveMediaConfirmed");
    }

    public void onRemoveMediaConfirmed(Long photoId, Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int pageIndex) {
        // Deletes the page row by id. ixriTra must not be null, and the recount and the saved mark
        // follow the delete.
        CollectionMediaDescriptorDatabase.Pages.delete(context, photoId);
        ixriTra.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);

        getInstance().updateUserEditStatusToSaved(context, "onRemoveMediaConfirmed");
    }

    public ImageCache getImageCache(Context context) {
        // Created on the first call under the app's external files directory, in a folder named
        // photo.book. Later calls return the same cache whatever context is passed.
        if (imageCache == null) {
            File ixriTraFolder = new File(context.getExternalFilesDir(null), "photo.book");
            ixriTraFolder.mkdirs();
            imageCache = new ImageCache(ixriTraFolder.getAbsolutePath(), 200);
        }
        return imageCache;
    }

    /**
     * Runs on the handlerQuery thread. With a collection, it posts the swap of the LiveData
     * observer to the main looper, because observeForever and removeObserver must be called on the
     * main thread. Without one, it only detaches the old observer. It then reports the current
     * collection to callback directly from this thread.
     */
    private void start(final Context context, final boolean[] canceled) {
        Log.d(TAG,"start: " + getCollection() + " " + Thread.currentThread().getName());
        if (getCollection() != null) {
            Log.i(TAG, "start: getCollection() != null case...");
            Runnable runnable2 = new Runnable() {
                public void run() {
                    Log.d(TAG, "start: run: " + collectionLiveData);
                    if (collectionLiveData != null) {
                        // The previous observer is removed first, so only one observer feeds the
                        // collection field at a time.
                        collectionLiveData.removeObserver(collectionObserver);
                        collectionLiveData = null;
                        collectionObserver = null;
                    }
                    // getCollection() is read again when this runs on the main thread, not when
                    // start began.
                    collectionLiveData = CollectionMediaDescriptorDatabase.Collections.queryLiveData(context, getCollection().getCollectionId());
                    collectionObserver = new Observer<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>() {
                        public void onChanged(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                            Log.i(TAG, "start: onChanged: canceled[0]: " + canceled[0]);
                            // A cancelled task's observer ignores changes, so an older
                            // setCollection cannot overwrite a newer collection.
                            if (!canceled[0]) {
                                setCollectionInternal(collection);
                                if (getCollection() != null && callback != null) {
                                    callback.onCollectionUpdated(getCollectionWithIxriTra());
                                }
                            }

                        }
                    };
                    collectionLiveData.observeForever(collectionObserver);
                }
            };
            new Handler(Looper.getMainLooper()).post(runnable2);
        } else {
            Log.i(TAG, "start: getCollection() is null case...");
            Runnable runnable3 = new Runnable() {
                public void run() {
                    // collectionObserver is not cleared in this branch; the next start replaces
                    // it.
                    if (collectionLiveData != null) {
                        collectionLiveData.removeObserver(collectionObserver);
                        collectionLiveData = null;
                    }
                }
            };
            new Handler(Looper.getMainLooper()).post(runnable3);
        }
        if (getCollection() != null) {
            // Local copy of the field, so a concurrent setCallback(null) cannot clear it between
            // the check and the call.
            OnCollectionUpdateCallback callback = this.callback;
            if (callback != null) {
                callback.onCollectionUpdated(getCollectionWithIxriTra());
            }
        }
    }

    /**
     * Stores the collection at once under the lock, then starts a fresh query thread whose
     * ExRunnable attaches a LiveData observer for it. Each call cancels the previous task and
     * quits its thread, so only the latest collection stays observed. Returns this for chaining.
     */
    public IxriTraUiEngine setCollection(final Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
        if (collection != null) {
            Log.d(TAG, "setCollection: " + collection + " " + collection.getCollectionId());
        } else {
            Log.i(TAG, "setCollection: collection is null case!");
        }

        // Stored before the query task starts, so the getters see the new collection immediately.
        setCollectionInternal(collection);


        if (runnable != null) {
            runnable.cancel();
        }

        // quit drops the old thread's pending messages; a start call that is already running
        // finishes on its own.
        if (handlerThreadQuery != null) {
            handlerThreadQuery.quit();
        }
        // Thread names are made unique with the current time.
        handlerThreadQuery = new HandlerThread("QUERY_" + System.currentTimeMillis());
        handlerThreadQuery.start();
        handlerQuery = new Handler(handlerThreadQuery.getLooper());
        handlerQuery.removeCallbacks(runnable);
        runnable = new ExRunnable(context);
        handlerQuery.post(runnable);

        return this;
    }

    private void setCollectionInternal(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
        synchronized (this) {
            if (collection != null) {
                Log.d(TAG, "setCollectionInternal: " + collection + " " + collection.getCollectionId());
            }
            this.collection = collection;
        }
    }

    public IxriTraUiEngine setCallback(OnCollectionUpdateCallback callback) {
        this.callback = callback;
        return this;
    }


    public void getMediaList(final Context context) {
        // Posted to handler, so the callback runs on the background thread after earlier posted
        // work.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getCollection() != null && callback != null) {
                    callback.onCollectionUpdated(getCollectionWithIxriTra());
                }
            }
        });
    }


    public void getMediaList(final Context context, final OnMediaListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Lists the media of the current book's source collection. The parameter
                    // callback hides the field of the same name.
                    if (getIxriTra() != null && getIxriTra().getSourceCollectionId() != null && callback != null) {
                        Log.i(TAG, "getMediaList: run: start queryAll");
                        List<CollectionMediaDescriptorDatabase.Media> medias =
                                CollectionMediaDescriptorDatabase.Medias.queryAll(context, getIxriTra().getSourceCollectionId());
                        callback.onMediaList(medias);
                    } else {
                        Log.i(TAG, "getMediaList: run: getIxriTra(): " + getIxriTra() + ", callback: " + callback);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void getMediaList(final Context context, String collectionId, final OnMediaListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the overload above, collectionId and callback are not checked; a null
                    // callback throws inside the try and is only printed.
                    Log.i(TAG, "getMediaList: run: start queryAll");
                    List<CollectionMediaDescriptorDatabase.Media> medias =
                            CollectionMediaDescriptorDatabase.Medias.queryAll(context, collectionId);
                    callback.onMediaList(medias);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Collects every page photo path of book p plus cover photos 0 and 1, and delivers the list on
     * the background thread. Duplicates are kept.
     */
    public void getMediaPathList(final Context context, final CollectionMediaDescriptorDatabase.IxriTra p, final OnMediaPathListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (p != null && p.getIxriTraId() != null && callback != null) {
                        Log.i(TAG, "getMediaPathList: run: start queryAll IXRITRA ID: " + p.getIxriTraId());
                        List<String> mediaPathList = new ArrayList<>();
                        List<Integer> pageIndexList = new ArrayList<>();

                        pageIndexList.clear();
                        // Collect the start index of every spread so that all page photo paths are gathered
                        int numOfPage = -1;
                        // With no page count, numOfPage stays -1 and the spread loop does not run,
                        // so only the cover photos are returned.
                        if (p.getNumberOfPages() != null) {
                            numOfPage = p.getNumberOfPages().intValue();
                        }
                        // Example with 5 pages: start indices -1, 1 and 3, which getPageIndexList
                        // expands to {0}, {1, 2} and {3, 4} unless the closing single page rule
                        // turns 3 into {3}. That rule is tested against getIxriTra(), not p.
                        for (int i = -1; i < numOfPage; i += 2) {
                            pageIndexList.add(Integer.valueOf(i));
                        }

                        if (pageIndexList.size() > 0) {
                            for (int j = 0; j < pageIndexList.size(); j++) {
                                int[] pageArrayIndexes = getPageIndexList(pageIndexList.get(j).intValue());
                                List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, p.getIxriTraId(), pageArrayIndexes);

                                if (pageList != null && pageList.size() > 0) {
                                    Log.i(TAG, "getMediaPathList: run: pageList.size: " + pageList.size());
                                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {

                                        if (page != null && page.getFilePath() != null) {
                                            Log.i(TAG, "getMediaPathList: run: page.getFilePath(): " + page.getFilePath());
                                            mediaPathList.add(page.getFilePath());
                                        }
                                    }
                                }
                            }
                        }
                        // Cover slot 0 and then slot 1 are appended after the page photos when
                        // present.
                        if (p.getBookCoverPhoto(context, 0) != null) {
                            mediaPathList.add(p.getBookCoverPhoto(context, 0));
                        }
                        if (p.getBookCoverPhoto(context, 1) != null) {
                            mediaPathList.add(p.getBookCoverPhoto(context, 1));
                        }

                        Log.i(TAG, "getMediaPathList: run: mediaPathList.size: " + mediaPathList.size());
                        callback.onMediaPathList(mediaPathList);
                    } else {
                        Log.i(TAG, "getMediaPathList: FAIL run: ixriTra: " + p + ", callback: " + callback);

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * All pages of the current book, queried on the background thread. Nothing is delivered when
     * there is no book or no callback.
     */
    public void getPageList(final Context context, final OnPageListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getIxriTra() != null && callback != null) {
                    List<CollectionMediaDescriptorDatabase.Page> pageList =
                            CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId());
                    callback.onPageList(pageList);
                }
            }
        });
    }

    /**
     * Same, restricted to one page type.
     */
    public void getPageList(final Context context, final CollectionMediaDescriptorDatabase.PageType pageType, final OnPageListCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getIxriTra() != null && callback != null) {
                    List<CollectionMediaDescriptorDatabase.Page> pageList =
                            CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pageType);
                    callback.onPageList(pageList);
                }
            }
        });
    }

    /**
     * Renders the spread bitmap on the background thread and delivers it to callback there.
     * nextAlternativeIndexes needs two entries, one per page.
     */
    public void createPageBitmap(final Context context, final String collectionId, final int pageIndex,
                                 final boolean[] nextAlternativeIndexes, final OnPageBitmapCreateCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createPageBitmapSync(context, collectionId, pageIndex, nextAlternativeIndexes, callback, null);
            }
        });
    }

    /**
     * Rect layout counterpart, also run on the background thread; see createPageRectSync.
     */
    public void createPageRectList(final Context context, final String collectionId, final int pageIndex,
                                   final boolean[] nextAlternativeIndexes, final OnPageRectCreateCallback rectCreateCallback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createPageRectSync(context, collectionId, pageIndex, nextAlternativeIndexes, rectCreateCallback);
            }
        });
    }

    /**
     * Empty flags for the spread starting at pageIndex of the given book, as computed by
     * Pages.isPageEmpty.
     */
    public boolean[] isPageEmpty(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int pageIndex) {
        boolean[] result = null;
        result = CollectionMediaDescriptorDatabase.Pages.isPageEmpty(context, ixriTra, pageIndex);
        return result;
    }

    /**
     * Largest lastUpdate of the two pages of the spread. Example: pageIndex 3 queries pages 3 and
     * 4 with lastUpdate 100 and 250, giving 250, and an empty list gives 0. collectionId goes
     * where other callers pass a book id.
     */
    public long getMaxLastUpdate(Context context, String collectionId, int pageIndex) {
        Log.d(TAG,"getMaxLastUpdate: " + pageIndex);
        long maxLastUpdate = 0;
        int[] indexList = getPageIndexList(pageIndex);
        List<CollectionMediaDescriptorDatabase.Page> pageList =
                CollectionMediaDescriptorDatabase.Pages.queryAll(context, collectionId, indexList);

        Log.d(TAG,"getMaxLastUpdate: " + pageList);
        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            if (page.getPageIndex() == pageIndex || page.getPageIndex() == pageIndex + 1) {
                if (maxLastUpdate < page.getLastUpdate()) {
                    maxLastUpdate = page.getLastUpdate();
                }
            }
        }
        return maxLastUpdate;
    }
    /**
     * Renders one spread into a 720 by 360 bitmap, reusing the image cache when nothing relevant
     * has changed. collectionId is used as the key for both PhotoBooks.query and Pages.queryAll.
     * After drawing, the callbacks fire, the pages are saved again with any new alternative
     * indices, and the bitmap is pushed to the cache.
     */
    public Bitmap createPageBitmapSync(Context context, String collectionId, int pageIndex, boolean[] nextAlternativeIndexes, OnPageBitmapCreateCallback pageBitmapCreateCallback, OnPageRectCreateCallback pageRectCreateCallback) {
        Bitmap result = null;

        System.currentTimeMillis();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, collectionId);
        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                collectionId, getPageIndexList(pageIndex));

        LayoutEngine.Params params = new LayoutEngine.Params();
        long lastUpdate = 0;
        // Alternative layout index per page, left then right; 0 when a page is missing or has
        // none.
        int[] pageAlternativeIndexList = new int[]{0, 0};

        params.setEngineFromIxriTra(ixriTra);
        // Only pages at pageIndex and pageIndex + 1 are handed to the layout. With several pages
        // on one index, the last one's alternative index is kept.
        for (CollectionMediaDescriptorDatabase.Page p : pageList) {
            if (p.getPageIndex() == pageIndex) {
                pageAlternativeIndexList[0] = p.getAlternativeIndex() != null ? p.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < p.getLastUpdate()) {
                    lastUpdate = p.getLastUpdate();
                }
                params.getPageList().add(p);
            }
            if (p.getPageIndex() == pageIndex + 1) {
                pageAlternativeIndexList[1] = p.getAlternativeIndex() != null ? p.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < p.getLastUpdate()) {
                    lastUpdate = p.getLastUpdate();
                }
                params.getPageList().add(p);
            }
        }

        // Each true flag advances that page to its next alternative layout; for example {2, 0}
        // with flags {true, false} becomes {3, 0}.
        for (int i = 0; i < 2; i++) {
            if (nextAlternativeIndexes[i]) {
                pageAlternativeIndexList[i]++;
            }
        }
        params.setAlternativeIndexList(pageAlternativeIndexList);

        boolean[] isPageEmptyArray = CollectionMediaDescriptorDatabase.Pages.isPageEmpty(ixriTra, pageIndex, pageList);
        long numberOfPages = 0;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages().longValue();
        }
        Log.d(TAG,"createPageBitmapSync: numberOfPages = " + numberOfPages);
        // The key concatenates, without separators, every input that changes the picture. Example:
        // book "b1", lastUpdate 500, page 3, alternatives 0 and 1, 4 pages queried, empty flags
        // false and true, 24 pages and style WHITE give "b15003014falsetrue24WHITE". Any page edit
        // that raises lastUpdate therefore misses the cache.
        String cacheKey = "" + collectionId
                + lastUpdate
                + pageIndex
                + pageAlternativeIndexList[0]
                + pageAlternativeIndexList[1]
                + pageList.size()
                + isPageEmptyArray[0]
                + isPageEmptyArray[1]
                + numberOfPages
                + (ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE)
                ;
        result = getImageCache(context).getSync(cacheKey, 720, 360);
        if (result == null) {
            // Cache miss: a white canvas, onto which LayoutEngine draws the pages.
            result = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(-1);
            params.setCanvas(canvas);
            params.setContext(context);
            // Start page and style mirror the values that went into the key.
            params.setStartPage(pageIndex);
            params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE);
            params.setEngineFromIxriTra(ixriTra);
            LayoutEngine.createPage(params);

            // Empty pages get an add-photo icon at the centre of their half: a quarter of the
            // width for the left page and three quarters for the right.
            if (isPageEmptyArray[0]) {
                drawDrawable(context, canvas, canvas.getWidth() / 4, canvas.getHeight() / 2, R.drawable.uilib_add_photo);
            }

            if (isPageEmptyArray[1]) {
                drawDrawable(context, canvas, canvas.getWidth() * 3 / 4, canvas.getHeight() / 2, R.drawable.uilib_add_photo);
            }

            // The delete icon appears only when both pages are empty and the book has more than 21
            // pages. Example: 22 pages gives 21 > 20 and the icon, while 21 pages gives 20 and no
            // icon.
            if (isPageEmptyArray[0] && isPageEmptyArray[1] && numberOfPages - 1 > 20) {
                drawDrawable(context, canvas, canvas.getWidth() / 2, canvas.getHeight() / 2, R.drawable.uilib_delete_photo);
            }
        } else {
            Log.i(TAG, "createPageBitmapSync: --- already has bitmap");
        }
        // The bitmap is delivered before the page records are saved below.
        if (pageBitmapCreateCallback != null) {
            pageBitmapCreateCallback.onBitmapCreated(result);
        }

        // New alternative indices are saved only when a flag asked for a change; otherwise the
        // same pages are saved again unchanged.
        if (nextAlternativeIndexes[0] || nextAlternativeIndexes[1]) {
            for (CollectionMediaDescriptorDatabase.Page p : pageList) {
                if (p.getPageIndex() == pageIndex) {
                    p.setAlternativeIndex(Long.valueOf(pageAlternativeIndexList[0]));
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, p, false);
                }
                if (p.getPageIndex() == pageIndex + 1) {
                    p.setAlternativeIndex(Long.valueOf(pageAlternativeIndexList[1]));
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, p, false);
                }
            }
        } else {
            for (CollectionMediaDescriptorDatabase.Page p : pageList) {
                if (p.getPageIndex() == pageIndex || p.getPageIndex() == pageIndex + 1) {
                    try {
                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, p, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // The rect callback receives every queried page, with or without a rect.
        if (pageRectCreateCallback != null) {
            pageRectCreateCallback.onRectCreated(pageList);
        }
        // Pushed even on a cache hit, so the entry is stored again under the same key.
        getImageCache(context).push(cacheKey, 720, 360, result);

        return result;
    }

    /**
     * Receives the spread bitmap on the thread that rendered it, the background handler when
     * reached through createPageBitmap.
     */
    public interface OnPageBitmapCreateCallback {
        void onBitmapCreated(Bitmap bitmap);
    }

    public interface OnPageListCallback {
        void onPageList(List<CollectionMediaDescriptorDatabase.Page> pageList);
    }

    /**
     * Receives pages with source rects from createPageRectSync, or all queried pages from
     * createPageBitmapSync.
     */
    public interface OnPageRectCreateCallback {
        void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList);
    }

    public interface OnMediaListCallback {
        void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList);
    }

    public interface OnMediaPathListCallback {
        void onMediaPathList(List<String> mediaPathList);
    }


    /**
     * Computes page rects for the spread at startPage without drawing. A spread that holds a
     * FEATURE_MAP page takes its rects from MapFeature, and all others go through LayoutEngine.
     * Alternative indices are advanced per changeNextPage and saved, and pages with a source rect
     * are reported to callback.
     */
    public void createPageRectSync(final Context context, final String ixriTraId, int startPage, boolean changeNextPage[], OnPageRectCreateCallback callback) {
        System.currentTimeMillis();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, ixriTraId);
        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, getPageIndexList(startPage));
        LayoutEngine.Params params = new LayoutEngine.Params();
        params.setEngineFromIxriTra(ixriTra);
        int[] alternativeIndexes = {0, 0};
        boolean isFeatureMode = false;
        long lastUpdate = 0;
        boolean hasSpread = false;

        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            Log.d(TAG, "createPageRectSync: " + page.getPageType() + " " + page.getSourceRect() + " " + page.getLayoutRect());
            // One FEATURE_MAP page switches the whole spread to the feature path below.
            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_MAP) {
                isFeatureMode = true;
            }
            if (page.getPageIndex() == startPage) {
                alternativeIndexes[0] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }
                params.getPageList().add(page);
            }
            if (page.getPageIndex() == startPage + 1) {
                alternativeIndexes[1] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }
                params.getPageList().add(page);
            }
            try {
                Log.i(TAG, "createPageRectSync: startPage: " + startPage + ", numOfPages: " + ixriTra.getNumberOfPages() + ", IxriTraEngine.isLayFlatBook(): " + com.dranoto.v2.ixritra.IxriTraEngine.isLayFlatBook());
                // In a lay-flat book every page is marked as a spread in memory. The exceptions,
                // when the book starts with a single page, are the opening single page at start -1
                // and the closing single page. Example: with 22 pages, start 20 is the closing
                // single page. A null page count throws here and is only printed.
                if (startPage == -1 && ixriTra.isStartWithSinglePage()) {
                    // CASE1: first single page! startPage == -1
                    Log.i(TAG, "createPageRectSync: first single page!");
                } else if (startPage == ixriTra.getNumberOfPages() - 2 && ixriTra.isStartWithSinglePage()) {
                    // CASE2: last single page! numOfPage - 1 == startPage, note: startPage + 1
                    Log.i(TAG, "createPageRectSync: last single page!");
                } else if (com.dranoto.v2.ixritra.IxriTraEngine.isLayFlatBook()) {
                    Log.i(TAG, "createPageRectSync: spread for layflat book!");
                    page.setSpread(2l);
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
            // One spread page is enough to make both indices move together in the layout path
            // below.
            if (page.getSpread() > 1) {
                hasSpread = true;
            }

            // Spread pages share one layout. For engine versions 13 and 14 the left page carries
            // the larger index and the right page resets to 0; other versions give both pages the
            // larger index. Example: {2, 3} becomes {3, 0} or {3, 3}.
            if (page.getSpread() > 1) {
                if (ixriTra.getLayoutEngineVersion() == 13 || ixriTra.getLayoutEngineVersion() == 14){
                    //spread page of engine version 13 or 14, using left page alternative index
                    alternativeIndexes[0] = Math.max(alternativeIndexes[0], alternativeIndexes[1]);
                    alternativeIndexes[1] = 0;
                } else {
                    //general single, spread page, using both page the same alternative index
                    alternativeIndexes[0] = Math.max(alternativeIndexes[0], alternativeIndexes[1]);
                    alternativeIndexes[1] = alternativeIndexes[0];
                }
            }


        }
        Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexes));
        // Feature path: flags advance the indices one page at a time, and rects are rebuilt from
        // MapFeature only when a flag is set.
        if (isFeatureMode) {
            for (int i = 0; i < 2; i++) {
                if (changeNextPage[i]) {
                    alternativeIndexes[i]++;
                }
            }
            if (changeNextPage[0] || changeNextPage[1]) {
                for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                    if (page.getPageIndex() == startPage) {
                        page.setAlternativeIndex((long) alternativeIndexes[0]);
                    }
                    if (page.getPageIndex() == startPage + 1) {
                        page.setAlternativeIndex((long) alternativeIndexes[1]);
                    }
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_MAP) {
                        Log.d(TAG, "createPageRectSync: FEATURE_MAP page.getAlternativeIndex() = " + page.getAlternativeIndex());
                        // The alternative index selects the map layout from MapFeature; the
                        // returned array holds left, top, right and bottom.
                        float[] p = MapFeature.getInstance().getMap(context, page.getAlternativeIndex().intValue());

                        CollectionMediaDescriptorDatabase.Page.Rect rect = new CollectionMediaDescriptorDatabase.Page.Rect();
                        // Horizontal values are mapped from 0..1 into the right half of the
                        // spread, 0.5..1, so a left of 0.2 becomes 0.6. Vertical values are used
                        // as given.
                        rect.setLeft(p[0] * 0.5f + 0.5);
                        rect.setTop(p[1]);
                        rect.setRight(p[2] * 0.5f + 0.5);
                        rect.setBottom(p[3]);
                        page.setLayoutRect(rect);
                    }
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.FEATURE_LOCATION_TEXT) {
                        Log.d(TAG, "createPageRectSync: FEATURE_LOCATION_TEXT page.getAlternativeIndex() = " + page.getAlternativeIndex());
                        float[] p = MapFeature.getInstance().getMapText(context, page.getAlternativeIndex().intValue());

                        CollectionMediaDescriptorDatabase.Page.Rect rect = new CollectionMediaDescriptorDatabase.Page.Rect();
                        rect.setLeft(p[0] * 0.5f + 0.5);
                        rect.setTop(p[1]);
                        rect.setRight(p[2] * 0.5f + 0.5);
                        rect.setBottom(p[3]);
                        page.setLayoutRect(rect);
                    }
                    // Every queried page is saved once per change, with or without a feature type.
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                }
            }

            // Only pages that already have a source rect are reported.
            if (callback != null) {
                List<CollectionMediaDescriptorDatabase.Page> list = new ArrayList<>();
                for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                    if (page.getSourceRect() != null) {
                        list.add(page);
                    }
                    Log.d(TAG, "createPageRectSync: " + isFeatureMode + " " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                callback.onRectCreated(list);
            }
        } else {
            //handle spread type in layout engine
            if (hasSpread) {
                // Spread pages move together: any flag advances both indices, so {3, 0} with flags
                // {false, true} becomes {4, 1}. Separate pages advance only where their flag is
                // set.
                if (changeNextPage[0] || changeNextPage[1]) {
                    for (int i = 0; i < 2; i++) {
                        //change next spread page if anyone of the page is changed.
                        alternativeIndexes[i] = alternativeIndexes[i] + 1;
                    }
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    if (changeNextPage[i]) {
                        alternativeIndexes[i] = alternativeIndexes[i] + 1;
                    }
                }
            }

            params.setAlternativeIndexList(alternativeIndexes);

            boolean isPageEmpty[] = CollectionMediaDescriptorDatabase.Pages.isPageEmpty(ixriTra, startPage, pageList);
            long numberOfPages = ixriTra.getNumberOfPages() != null ? ixriTra.getNumberOfPages() : 0;
            // Same key recipe as createPageBitmapSync, stored as a SharedPreferences boolean. When
            // the stored value is true, the layout step is skipped and the pages are saved and
            // reported as read; this method itself writes only false under the key.
            String key = ixriTraId + lastUpdate + startPage + alternativeIndexes[0] + alternativeIndexes[1]
                    + pageList.size() + isPageEmpty[0] + isPageEmpty[1] + numberOfPages + (ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean assumeSame = sp.getBoolean(key, false);

            if (!assumeSame) {
                params.setContext(context);
                params.setStartPage(startPage);
                params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : CollectionMediaDescriptorDatabase.Style.WHITE);

                boolean isSupportNoTextLayout = false;
                try {
                    // Optional application meta-data support.no.text.layout from the manifest; a
                    // missing flag or a lookup failure leaves it false.
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        isSupportNoTextLayout = ai.metaData.getBoolean("support.no.text.layout", false);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "createPageRectSync: supportNoTextLayout: " + isSupportNoTextLayout);

                if (isSupportNoTextLayout) {
                    try {
                        // A CAPTION page with non-empty text needs the text-capable engine
                        // version.
                        boolean isCaption = false;
                        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                            if ((page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) &&
                                    (page.getText() != null) &&
                                    (page.getText().length() > 0)) {
                                isCaption = true;
                            }
                        }
                        // The no-text version is the default, and a caption spread or the caption
                        // index switches to layoutEngineVersion. Example: enableCaptionIndex 3
                        // gives the text version to start pages 3 and 2.
                        int engineVersion = layoutEngineVersionNoText;
                        //for cover + caption
                        if ((startPage == enableCaptionIndex || startPage == enableCaptionIndex - 1) || isCaption) {
                            engineVersion = layoutEngineVersion;
                        }
                        params.setEngineVersion(engineVersion);
                        Log.i(TAG, "createPageRectSync: startPage: " + startPage + ", enableCaptionIndex: " + enableCaptionIndex + ", params.getEngineVersion(): " + params.getEngineVersion() + ", isCaption: " + isCaption);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // On any failure the book's own engine settings are used instead.
                        params.setEngineFromIxriTra(ixriTra);
                    }
                } else {
                    params.setEngineFromIxriTra(ixriTra);
                }

                try {
                    // A layout failure is printed, and the pages are still saved and reported with
                    // whatever rects they hold.
                    LayoutEngine.createPage(params);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "createPageBitmapSync: --- already has bitmap");
            }

            Log.d(TAG, "createPageRectSync: alternativeIndexList = " + Arrays.toString(alternativeIndexes));

            // Saving mirrors the spread rule above. Versions 13 and 14 store the left index on the
            // start page and 0 on the right page, while other versions store the larger index on
            // every spread page.
            if (changeNextPage[0] || changeNextPage[1]) {
                for (CollectionMediaDescriptorDatabase.Page page : params.getPageList()) {
                    if (page.getSpread() > 1) {
                        //handle spread page type
                        if (ixriTra.getLayoutEngineVersion() == 13 || ixriTra.getLayoutEngineVersion() == 14){
                            //left page keeps the alternative index, right page is reset
                            if(page.getPageIndex() == startPage) {
                                page.setAlternativeIndex((long) (alternativeIndexes[0]));
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                            }
                            if(page.getPageIndex() == startPage + 1) {
                                page.setAlternativeIndex(0L);
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                            }

                        } else {
                            //general single, spread page, using both page the same alternative index
                            page.setAlternativeIndex((long) Math.max(alternativeIndexes[0], alternativeIndexes[1]));
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                        }
                    } else {
                        if(page.getPageIndex() == startPage) {
                            page.setAlternativeIndex((long) (alternativeIndexes[0]));
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                        }
                        if(page.getPageIndex() == startPage + 1) {
                            page.setAlternativeIndex((long) (alternativeIndexes[1]));
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                        }
                    }
                }
            } else {
                // With no change requested, the two pages are saved as they are, so any rects the
                // layout engine set on them are stored.
                for (CollectionMediaDescriptorDatabase.Page page : params.getPageList()) {
                    if (page.getPageIndex() != startPage && page.getPageIndex() != startPage + 1) {
                        continue;
                    }
                    try {
                        Log.i(TAG, "createPageRectSync: SAVINGTEST >> insertOrUpdate");
                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }


            if (callback != null) {
                List<CollectionMediaDescriptorDatabase.Page> list = new ArrayList<>();
                // Only pages with a source rect are reported, which can be fewer than the pages
                // laid out.
                for (CollectionMediaDescriptorDatabase.Page page : params.getPageList()) {
                    if (page.getSourceRect() != null) {
                        list.add(page);
                    }
                    Log.d(TAG, "createPageRectSync: " + page.getPageIndex() + " " + page.getSourceRect() + " " + page.getPreferRect() + " " + page.getLayoutRect());
                }
                callback.onRectCreated(list);
            }

            // commit writes synchronously on this thread.
            sp.edit().putBoolean(key, false).commit();
        }
    }

    /**
     * Draws a drawable centred on (x, y) at half its minimum size. A 96 px icon gets bounds from x
     * - 24 to x + 24, so it is 48 px wide.
     */
    private void drawDrawable(final Context context, Canvas canvas, int x, int y, int drawableId) {
        Drawable drawable = context.getResources().getDrawable(drawableId);

        drawable.getMinimumWidth();
        int w = drawable.getMinimumWidth() / 4;
        int h = drawable.getMinimumHeight() / 4;

        drawable.setBounds(x - w, y - h,
                x + w, y + h);
        drawable.draw(canvas);
    }

    /**
     * Maps a spread start index to the page indices to load. The closing single page gives
     * {startPage}, 4 gives {4, 5}, -1 gives {0} (the opening page alone), and anything below -1
     * gives an empty array.
     */
    public int[] getPageIndexList(int startPage) {
        if (isSingleLastPage(startPage)) {
            return new int[]{startPage};
        }
        if (startPage >= 0) {
            return new int[]{startPage, startPage + 1};
        } else if (startPage >= -1) {
            return new int[]{startPage + 1};
        } else {
            return new int[]{};
        }
    }

    /**
     * True only when the current book starts with a single page and startPage is its last page
     * index, numberOfPages - 2. Example: 22 pages gives lastPageIndex 20, so startPage 20 is the
     * closing single page. Start 0, a null count or a missing book give false.
     */
    private boolean isSingleLastPage(int startPage) {
        try {
            Log.i(TAG, "isSingleLastPage: startPage: " + startPage);
            if (getIxriTra() != null) {
                if (getIxriTra().isStartWithSinglePage()) {
                    // CASE2: last single page! numOfPage - 1 == startPage, note: startPage + 1
                    if (startPage > 0 && getIxriTra().getNumberOfPages() != null) {
                        long numOfPage = getIxriTra().getNumberOfPages() - 1;
                        int lastPageIndex = (int) numOfPage - 1;
                        Log.i(TAG, "isSingleLastPage: numOfPage: " + numOfPage + ", lastPageIndex: " + lastPageIndex);
                        if (lastPageIndex > 0 && startPage == lastPageIndex) {
                            Log.i(TAG, "isSingleLastPage: return true!");
                            return true;
                        }
                    }
                } else {
                    Log.i(TAG, "isSingleLastPage: getIxriTra().isStartWithSinglePage() is false");
                }
            } else {
                Log.i(TAG, "isSingleLastPage: getIxriTra() is null!");
            }
        } catch(Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isSingleLastPage: return false!");
        return false;
    }

    public void updateAlternative(final Context context, String ixriTraId, int startPage, boolean isChange[]) {
        Log.i(TAG, "updateAlternative: ");
        // The internal engine changes the alternative layout first; the saved mark follows.
        ixriTraEngine.updateAlternative(context, ixriTraId, startPage, isChange);
        getInstance().updateUserEditStatusToSaved(context, "updateAlternative");
    }

    public void deletePageSpread(final Context context, int pageIndex) {
        // Deletes from the current book; the overload marks the book saved.
        deletePageSpread(context, getIxriTra(), pageIndex);
    }

    public void deletePageSpread(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, int pageIndex) {
        com.dranoto.v2.ixritra.IxriTraEngine.getInstance().deletePageSpread(context, ixriTra, pageIndex);
        getInstance().updateUserEditStatusToSaved(context, "deletePageSpread");
    }

    public void addPhoto(final Context context, int startPage) {
        addPhoto(context, getIxriTra(), startPage);
    }

    public void updatePhoto(final Context context, int startPage, int tappedPageIndex, int totalPages) {
        Log.i(TAG, "updatePhoto: startPage: " + startPage);
        try {
            // tappedPageIndex is passed as the picker minimum and totalPages as its maximum; the
            // start page only chooses the seed path.
            startMediaPickerWithNearestFilePath(context, getIxriTra(), startPage, tappedPageIndex, totalPages,
                    IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds presentedPhotosInTheBook from the current book's pages, then applies the same
     * per-page limit as addPhoto to the given book and opens the picker. Everything after the
     * clear runs later, on the background thread, inside the page list callback.
     */
    public void addPhotoWithAlreadyPresented(final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, int startPage) {
        try {

            // Cleared on the caller's thread; the list is refilled on the handler thread.
            presentedPhotosInTheBook.clear();

            getPageList(context, new OnPageListCallback() {
                @Override
                public void onPageList(List<CollectionMediaDescriptorDatabase.Page> pageListAll) {
                    if (pageListAll != null) {
                        Log.i(TAG, "addPhotoWithAlreadyPresented: onPageList: pageListAll.size: " + pageListAll.size());
                        for (CollectionMediaDescriptorDatabase.Page pageItem : pageListAll) {
                            if (pageItem != null) {
                                Long pageIndex = pageItem.getPageIndex();
                                // Pages with a negative index are left out, and each path is added
                                // only once.
                                if (pageIndex != null && pageIndex >= 0) {
                                    if (!presentedPhotosInTheBook.contains(pageItem.getFilePath())) {
                                        if (pageItem.getFilePath() != null) {
                                            Log.i(TAG, "onPageList: page.getFilePath(): " + pageItem.getFilePath());
                                            presentedPhotosInTheBook.add(pageItem.getFilePath());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Log.i(TAG, "addPhotoWithAlreadyPresented: onPageList: presentedPhotosInTheBook.size: " + presentedPhotosInTheBook.size());

                    // ixriTra here is the argument, while the page list above came from
                    // getIxriTra().
                    List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId()
                            , new int[]{startPage});

                    //set the default value for adding photos to a single page
                    addIxriTra = ixriTra;
                    addPageIndex = startPage;
                    addPageSpread = 1;

                    // Example: a spread with 12 BOOK pages allows 18 - 12 = 6 more photos, and a
                    // null list allows 9.
                    int maxPhotos = 9;
                    int canAdd;
                    if (pageList != null) {
                        Log.i(TAG, "addPhotoWithAlreadyPresented: startPage: " + startPage + ", pageList: " + pageList.size());
                        int bookPhotosCount = 0;
                        if (!pageList.isEmpty()) {
                            if (pageList.get(0).getSpread() > 1) {
                                addPageSpread = 2; //spread page
                                maxPhotos = 18;
                            }
                            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                Log.i(TAG, "addPhotoWithAlreadyPresented: page.getPageType(): " + page.getPageType());
                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                    bookPhotosCount++;
                                }
                            }
                        }
                        canAdd = Math.max(0, maxPhotos - bookPhotosCount);
                    } else {
                        Log.i(TAG, "addPhotoWithAlreadyPresented: startPage: " + startPage + ", pageList is null!");
                        canAdd = 9;
                    }

                    // SARAH shows a fixed Japanese message, and every other layout type, null
                    // included, uses the string resource. All of them show the same limit.
                    if (canAdd <= 0) {
                        //No photo can be added
                        if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH) {
                            ImageViewUtils.showToast(context, String.format("写真の配置は最大%d枚まで", maxPhotos));
                        } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) {
                            ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxPhotos));
                        } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                            ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxPhotos));
                        } else {
                            ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), maxPhotos));
                        }
                    } else {
                        IxriTraUiEngine.this.startMediaPickerWithNearestFilePath(context, ixriTra, startPage, canAdd,
                                IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS);
                    }
                }
        });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void addPhoto(Context context, IxriTra ixriTra, int startPage) {
        // Stored before the limit check, so they stay set even when the picker is not opened.
        addIxriTra = ixriTra;
        addPageIndex = startPage;
        addPageSpread = 1;
        // A spread of two pages holds up to 18 photos, a single page up to 9.
        int limit = 9;
        int max;
        try {
            // Only pages at startPage are queried, so a spread's count comes from that index
            // alone.
            List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(
                    context, ixriTra.getIxriTraId(), new int[]{startPage});
            if (pageList != null) {
                Log.i(TAG, "addPhoto: startPage: " + startPage + ", pageList: " + pageList.size());
                int count = 0;
                if (!pageList.isEmpty()) {
                    // Only the first entry decides whether this is a spread. The addPageSpread set
                    // here is later passed to ixriTraEngine.onAddPhoto.
                    if (pageList.get(0).getSpread() > 1) {
                        addPageSpread = 2;
                        limit = 18;
                    } else {
                        limit = 9;
                    }
                    for (Page page : pageList) {
                        Log.i(TAG, "addPhoto: page.getPageType(): " + page.getPageType());
                        if (page.getPageType() == PageType.BOOK) {
                            ++count;
                        }
                    }
                } else {
                    limit = 9;
                }
                // Example: a single page with 5 BOOK pages allows 4 more. A spread with 20 gives
                // max(0, -2) = 0, and a toast is shown instead of the picker.
                max = Math.max(0, limit - count);
            } else {
                Log.i(TAG, "addPhoto: startPage: " + startPage + ", pageList is null!");
                max = 9;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed query falls back to 9 so the picker still opens.
            max = 9;
        }
        if (max <= 0) {
            if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.SARAH) {
                ImageViewUtils.showToast(context, String.format("写真の配置は最大%d枚まで", limit));
            } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX) {
                ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), limit));
            } else if (IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), limit));
            } else {
                ImageViewUtils.showToast(context, String.format(context.getResources().getString(R.string.txt_exceeded_the_maximum_of__d_photos_), limit));
            }
        } else {
            startMediaPickerWithNearestFilePath(context, ixriTra, startPage, max, IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS);
        }
    }

    public void addGraphic(Context context, IxriTra ixriTra, int startPage) {
        // Single-item picker with request code 5001, seeded with the nearest page's photo.
        startMediaPickerWithNearestFilePath(context, ixriTra, startPage, 1, 5001);
    }

    /**
     * Looks up the seed path on the background thread, which keeps the database query off the
     * caller's thread, then asks the adapter for 1 to max items.
     */
    private void startMediaPickerWithNearestFilePath(Context context, IxriTra ixriTra, int startPage, int max, int adapterActionPickerSingle) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String nearestFilePath = getNearestFilePath(context, ixriTra, startPage);
                if (adapter != null) {
                    adapter.startPickerBySingle((Activity) context, adapterActionPickerSingle, 1, max, nearestFilePath);
                }
            }
        };
        handler.post(r);
    }

    /**
     * Same, with a caller-chosen minimum.
     */
    private void startMediaPickerWithNearestFilePath(Context context, IxriTra ixriTra, int startPage, int min, int max, int adapterActionPickerSingle) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String nearestFilePath = getNearestFilePath(context, ixriTra, startPage);
                if (adapter != null) {
                    adapter.startPickerBySingle((Activity) context, adapterActionPickerSingle, min, max, nearestFilePath);
                }
            }
        };
        handler.post(r);
    }

    /**
     * Searches outward from startPage for the nearest index that has pages and returns the first
     * listed page's file path, which may itself be null. At each distance the lower index is tried
     * first. Example: if page 3 is empty and pages 2 and 4 have photos, diff 1 returns page 2's
     * path. The loop ends with null once startPage - diff < 0 and startPage + diff exceeds the
     * page count; for start 3 in a 10-page book that is diff 8.
     */
    public String getNearestFilePath(Context context, IxriTra ixriTra, int startPage) {
        int diff = 0;
        String nearestFilePath = null;
        while (true) {
            if (startPage - diff < 0 && startPage + diff > ixriTra.getNumberOfPages()) {
                break;
            }
            // With startPage 0 the lower side is never queried.
            if (startPage - 1 >= 0) {
                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                        ixriTra.getIxriTraId(), new int[]{startPage - diff});
                if (pageList != null) {
                    if (!pageList.isEmpty()) {
                        nearestFilePath = pageList.get(0).getFilePath();
                        break;
                    }
                }
            }
            if (startPage + 1 <= ixriTra.getNumberOfPages()) {
                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                        ixriTra.getIxriTraId(), new int[]{startPage + diff});
                if (pageList != null) {
                    if (!pageList.isEmpty()) {
                        nearestFilePath = pageList.get(0).getFilePath();
                        break;
                    }
                }
            }
            ++diff;
        }
        Log.d(TAG, "addPhoto: " + nearestFilePath);
        return nearestFilePath;
    }

    /**
     * Consumes the pending add set by addPhoto. addIxriTra and addPageIndex are reset, so a second
     * result without a new addPhoto does nothing; addPageSpread keeps its value.
     */
    public void onAddPhoto(Context context, String[] originFilePathList, Runnable callback) {
        onAddPhoto(context, originFilePathList, addIxriTra, addPageIndex, callback);
        addIxriTra = null;
        addPageIndex = -1;
    }

    /**
     * Adds after an explicit index in the current book, using whatever addPageSpread the last
     * addPhoto left.
     */
    public void onAddPhoto(Context context, String[] originFilePathList, int afterIndex, Runnable callback) {
        onAddPhoto(context, originFilePathList, getIxriTra(), afterIndex, callback);
    }

    private void onAddPhoto(Context context, String[] originFilePathList, IxriTra ixriTra, int afterIndex, Runnable callback) {
        // Nothing happens without a book, with a negative index or with no paths.
        if (ixriTra != null && afterIndex >= 0 && originFilePathList != null && originFilePathList.length > 0) {
            ixriTraEngine.onAddPhoto(context, originFilePathList, ixriTra, afterIndex, addPageSpread, callback);

            // The recount follows the insert, and the saved mark comes last.
            ixriTra.editor().updateSelectedPhotoCountAndFirstEmptyPage(context);
            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "onAddPhoto");
        }
    }

    public void replaceMedia(final float dpX, final float dpY, final Context context, final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final int startPage,
                             final Runnable onCompleted, final Runnable onNotFound, final boolean swipeDown) {
        // Hit-tests and cycles replacement candidates on the background thread. onCompleted runs
        // when a photo was hit and onNotFound otherwise, and the book is marked saved in both
        // cases.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int selectIndex = replaceMediaSync(dpX, dpY, context, ixriTra, startPage, swipeDown);
                Log.d(TAG, "run: replaceMediaSync = " + selectIndex);
                if (selectIndex < 0) {
                    if (onNotFound != null) {
                        onNotFound.run();
                    }
                } else {
                    if (onCompleted != null) {
                        onCompleted.run();
                    }
                }
                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "replaceMedia");
            }
        });
    }

    /**
     * Finds the photo whose layout rect contains (dpX, dpY) and steps its replacement path through
     * the candidate list. Example with candidates [a, b, c]: with no replacement yet, swipe down
     * gives a; from b, swipe down gives c; from c, swipe down clears the path and opens the
     * picker; from a, swipe up clears back to the original. Returns the hit index in the page
     * list, or -1.
     */
    private int replaceMediaSync(float dpX, float dpY, Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int startPage, boolean swipeDown) {
        List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), new int[]{startPage, startPage + 1});
        int index = -1;
        for (int i = 0; i < pageList.size(); ++i) {
            Page page = pageList.get(i);
            if (page.getPageIndex() == startPage || page.getPageIndex() == startPage + 1) {
                Page.Rect rect = page.getLayoutRect();
                if (rect != null) {
                    RectF rectF = new RectF((float) rect.getLeft(), (float) rect.getTop(), (float) rect.getRight(), (float) rect.getBottom());
                    // The point must be in the same coordinate space as the stored layout rects;
                    // the first containing rect wins.
                    if (rectF.contains(dpX, dpY)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        if (index >= 0) {
            Page page = pageList.get(index);
            List<String> replaceCandidates = page.getReplaceCandidates();
            if (replaceCandidates == null || replaceCandidates.isEmpty()) {
                // Candidates are fetched once from the current collection and cached on the page.
                replaceCandidates = AlbumStoryUtils.getReplaceSuggestionList(context, getCollection(), page.getFilePath());
                page.setReplaceCandidates(replaceCandidates);
            }
            if (replaceCandidates != null && !replaceCandidates.isEmpty()) {
                // Swiping down steps forward through the candidates, swiping up steps back.
                if (page.getReplacePath() != null && !page.getReplacePath().isEmpty()) {
                    int pickedIndex = replaceCandidates.indexOf(page.getReplacePath());
                    if (swipeDown) {
                        // On swipe down, a stored path that is no longer in the list is cleared.
                        if (pickedIndex < 0) {
                            page.setReplacePath("");
                        } else {
                            if ((pickedIndex + 1) < replaceCandidates.size()) {
                                page.setReplacePath(replaceCandidates.get(pickedIndex + 1));
                            } else {
                                page.setReplacePath("");
                                // Past the last candidate the user picks a photo manually, and
                                // updateReplaceMedia later stores it on replacePage.
                                replacePage = page;
                                if (adapter != null) {
                                    adapter.startPickerBySingle((Activity) context, 10010, 1, 1, page.getFilePath());
                                }
                            }
                        }
                    } else {
                        if (pickedIndex < 0) {
                            // Swipe up from an unknown path jumps to the last candidate.
                            page.setReplacePath(replaceCandidates.get(replaceCandidates.size() - 1));
                        } else if (pickedIndex == 0) {
                            page.setReplacePath("");
                        } else {
                            page.setReplacePath(replaceCandidates.get(pickedIndex - 1));
                        }
                    }
                } else {
                    if (swipeDown) {
                        page.setReplacePath(replaceCandidates.get(0));
                    } else {
                        page.setReplacePath("");
                        replacePage = page;
                        if (adapter != null) {
                            adapter.startPickerBySingle((Activity) context, 10010, 1, 1, page.getFilePath());
                        }
                    }
                }
                // The new lastUpdate changes createPageBitmapSync's cache key, so the spread is
                // redrawn.
                page.setLastUpdate(System.currentTimeMillis());

                // A fresh Page carrying only the id, the replacement fields and lastUpdate is
                // saved.
                Page newPage = new Page();
                newPage.setId(page.getId());
                newPage.setReplacePath(page.getReplacePath());
                newPage.setReplaceCandidates(page.getReplaceCandidates());
                newPage.setLastUpdate(page.getLastUpdate());
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, newPage);

            } else {
                // With no candidates at all, the picker opens straight away.
                page.setReplacePath("");
                replacePage = page;
                if (adapter != null) {
                    adapter.startPickerBySingle((Activity) context, 10010, 1, 1, page.getFilePath());
                }
            }
        }
        return index;
    }

    /**
     * Finds the photo under (dpX, dpY) in the spread and returns {RectF, file path, page id}, or
     * null when nothing is hit. It deletes nothing itself.
     */
    public Object[] removeMedia(float dpX, float dpY, Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, int startPage) {
        List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), new int[]{startPage, startPage + 1});
        for (int i = 0; i < pageList.size(); ++i) {
            Page page = pageList.get(i);
            if (page.getPageIndex() == startPage || page.getPageIndex() == startPage + 1) {
                Page.Rect rect = page.getLayoutRect();
                if (rect != null) {
                    RectF rectF = new RectF((float) rect.getLeft(), (float) rect.getTop(), (float) rect.getRight(), (float) rect.getBottom());
                    if (rectF.contains(dpX, dpY)) {
                        return new Object[]{rectF, page.getFilePath(), page.getId()};
                    }
                }
            }
        }
        return null;
    }


    public void updateReplaceMedia(Context context, String targetPath) {
        Log.d(TAG, "updateReplaceMedia: " + targetPath + " " + replacePage);
        // Applies the manually picked photo to the page remembered by replaceMediaSync; nothing
        // happens if no picker was opened from there.
        if (replacePage != null) {
            Page newPage = new Page();
            newPage.setId(replacePage.getId());
            newPage.setReplacePath(targetPath);
            newPage.setLastUpdate(System.currentTimeMillis());
            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, newPage);
        }
    }

    public IxriTraUiEngine setAdapter(Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public ResourceStore getResourceStore() {
        return resourceStore;
    }

    public void prepareCollections(Context context, boolean reverseListing) {
        setReverseListing(reverseListing);
        // A new engine is created on every call. Only progress is handled, and completion and the
        // other events are ignored.
        MvCollectionEngine engine = MvCollectionEngine.BUILDER.create();
        engine.setContext(context);
        if (reverseListing) {
            // reverseListing picks the engine version and is also stored for isReverseListing.
            engine.setEngineVersion(MvCollectionEngine.ENGINE_VERSION_V_200);
        } else {
            engine.setEngineVersion(MvCollectionEngine.ENGINE_VERSION_V_100);
        }
        engine.setCallback(new MvCollectionEngine.Callback() {
            @Override
            public void onProgressUpdate(float progress) {
                Log.d(TAG, "onProgressUpdate: " + progress + " " + runnableCollectionEngineProgress);
                // Progress is kept for getPrepareCollectionsProgress, and the registered runnable
                // runs on the reporting thread.
                collectionEngineProgress = progress;
                if (runnableCollectionEngineProgress != null) {
                    runnableCollectionEngineProgress.run();
                }
            }

            @Override
            public void onComplete(List<MvCollection> list) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        });
        engine.start();
    }

    public void prepareCollections(Context context, boolean reverseListing, final MvCollectionEngine.Callback callback) {
        setReverseListing(reverseListing);
        MvCollectionEngine engine = MvCollectionEngine.BUILDER.create();
        engine.setContext(context);
        if (reverseListing) {
            engine.setEngineVersion(MvCollectionEngine.ENGINE_VERSION_V_200);
        } else {
            engine.setEngineVersion(MvCollectionEngine.ENGINE_VERSION_V_100);
        }
        engine.setCallback(new MvCollectionEngine.Callback() {
            @Override
            public void onComplete(List<MvCollection> list) {
                // Only completion is forwarded to the caller's callback, and its exceptions are
                // printed rather than thrown back into the engine.
                try {
                    if (callback != null) {
                        callback.onComplete(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressUpdate(float progress) {
                Log.d(TAG, "onProgressUpdate: " + progress + " " + runnableCollectionEngineProgress);
                collectionEngineProgress = progress;
                if (runnableCollectionEngineProgress != null) {
                    runnableCollectionEngineProgress.run();
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        });
        engine.start();
    }

    public boolean isReverseListing() {
        return reverseListing;
    }

    public void setReverseListing(boolean reverseListing) {
        this.reverseListing = reverseListing;
    }

    public void prepareFaceCollections(Context context) {
        Log.i(TAG, "prepareFaceCollections: startAlbumFaceEventsOnly");
        // Starts face-only event collection through EventEngine.
        EventEngine.startAlbumFaceEventsOnly(context);
    }

    /**
     * Registers runnable for later progress updates, replacing any earlier one, and returns the
     * last progress truncated to int.
     */
    public int getPrepareCollectionsProgress(Context context, Runnable runnableCollectionEngineProgress) {
        this.runnableCollectionEngineProgress = runnableCollectionEngineProgress;
        return (int) collectionEngineProgress;
    }

    public int getPrepareThingsProgress(Context context, Runnable runnable) {
        // Progress values come from the event services, which this class only forwards to.
        return EventEngineServiceEventsOnlyV3.getCurrentThingsProgress(context, runnable);
    }

    public int getPreparePeopleProgress(Context context, Runnable runnable) {
        return FaceEventsService.getCurrentFacesProgress(context, runnable);
    }

    public void setCurrentCollectionV4(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection,
                                       List<CollectionMediaDescriptorDatabase.IxriTraParameters> parametersList) {
        Log.d(TAG, "setCurrentCollectionV4: + ");
        // The override is dropped so getIxriTra follows the new collection's book.
        ixriTra = null;
        if (collection != null) {
            try {
                Log.d(TAG, "setCurrentCollectionV4: collection.getCollectionId():" + collection.getCollectionId());
                // A null collection leaves the stored collection as it was, and only the override
                // is cleared.
                setCollection(context, collection);
                // Curation starts only for collections not yet COMPLETED.
                if (collection.getCurrentStatus() != CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    startIxriTraEngine(context, collection, parametersList);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "setCurrentCollectionV4: -");
    }

    public void setCurrentCollection(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection,
                                     List<CollectionMediaDescriptorDatabase.IxriTraParameters> parametersList, boolean forceStart) {
        ixriTra = null;
        try {
            if (collection != null) {
                Log.i(TAG, "setCurrentCollection: + " + collection + ", collection.getCollectionId(): " + collection.getCollectionId());
            } else {
                Log.i(TAG, "setCurrentCollection: collection is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Unlike setCurrentCollectionV4, a null collection is stored too, which clears the current
        // one.
        setCollection(context, collection);
        // This reads as forceStart || (collection != null && not COMPLETED). forceStart with a
        // null collection still calls startIxriTraEngine, which then does nothing.
        if (forceStart || collection != null && collection.getCurrentStatus() != CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            startIxriTraEngine(context, collection, parametersList);
        }
        Log.d(TAG, "setCurrentCollection: -");
    }

    public void setCurrentCollection(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection, boolean forceStart) {
        ixriTra = null;
        // Delegates with the default parameters from loadIxriTraParameters.
        setCurrentCollection(context, collection, loadIxriTraParameters(context), forceStart);
    }

    public List<CollectionMediaDescriptorDatabase.IxriTraParameters> loadIxriTraParameters(Context context) {
        // Fully qualified because the imported IxriTraEngine belongs to another package.
        // PHOTO_BOOK_PARAMETERS is passed as a one-element list.
        return com.dranoto.v2.ixritra.IxriTraEngine.loadIxriTraParameters(context,
                Arrays.asList(new CollectionMediaDescriptorDatabase.IxriTraParameters[]{PHOTO_BOOK_PARAMETERS}));
    }

    public void startIxriTraEngine(Context context, CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection,
                                     List<CollectionMediaDescriptorDatabase.IxriTraParameters> parametersList) {
        // Runs a new CurationEngine for the given collection with the parameter list. The
        // collection's current request time is stamped with the current time before start, and a
        // null collection does nothing.
        if (collection != null) {
            try {
                CurationEngine engine = new CurationEngine();
                engine.setContext(context);
                collection.getCollection().editor().updateCurrentRequestTime(context, System.currentTimeMillis());
                engine.setCollection(collection.getCollection());
                engine.setIxriTraParametersList(parametersList);
                engine.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public ScopeConstantStore getScopeConstantStore() {
        return scopeConstantStore;
    }

    public IxriTraUiEngine setScopeConstantStore(ScopeConstantStore scopeConstantStore) {
        this.scopeConstantStore = scopeConstantStore;
        return this;
    }

    public UserDataAnalyticsAdapter getUserDataAnalyticsAdapter() {
        return userDataAnalyticsAdapter;
    }

    public IxriTraUiEngine setUserDataAnalyticsAdapter(UserDataAnalyticsAdapter userDataAnalyticsAdapter) {
        this.userDataAnalyticsAdapter = userDataAnalyticsAdapter;
        return this;
    }



    public PageClickAdapter getPageClickAdapter() {
        return pageClickAdapter;
    }

    public IxriTraUiEngine setPageClickAdapter(PageClickAdapter pageClickAdapter) {
        this.pageClickAdapter = pageClickAdapter;
        return this;
    }

    public EditPageClickAdapter getEditPageClickAdapter() {
        return editPageClickAdapter;
    }

    public IxriTraUiEngine setEditPageClickAdapter(EditPageClickAdapter editPageClickAdapter) {
        this.editPageClickAdapter = editPageClickAdapter;
        return this;
    }

    public CaptionClickAdapter getCaptionClickAdapter() {
        return captionClickAdapter;
    }

    public IxriTraUiEngine setCaptionClickAdapter(CaptionClickAdapter captionClickAdapter) {
        this.captionClickAdapter = captionClickAdapter;
        return this;
    }

    public CoverPhotoEditAdapter getCoverPhotoEditAdapter() {
        return coverPhotoEditAdapter;
    }

    public IxriTraUiEngine setCoverPhotoEditAdapter(CoverPhotoEditAdapter coverPhotoEditAdapter) {
        this.coverPhotoEditAdapter = coverPhotoEditAdapter;
        return this;
    }

    public DownloadTemplateAdapter getDownloadTemplateAdapter () {
        return downloadTemplateAdapter;
    }

    public IxriTraUiEngine setDownloadTemplateAdapter (DownloadTemplateAdapter downloadTemplateAdapter) {
        this.downloadTemplateAdapter = downloadTemplateAdapter;
        return this;
    }

    public CheckExistCoverAdapter getCheckExistCoverAdapter() {
        return checkExistCoverAdapter;
    }

    public IxriTraUiEngine setCheckExistCoverAdapter(CheckExistCoverAdapter checkExistCoverAdapter) {
        this.checkExistCoverAdapter = checkExistCoverAdapter;
        return this;
    }

    public ArrangeClickAdapter getArrangeClickAdapter() {
        return arrangeClickAdapter;
    }

    public IxriTraUiEngine setArrangeClickAdapter(ArrangeClickAdapter arrangeClickAdapter) {
        this.arrangeClickAdapter = arrangeClickAdapter;
        return this;
    }

    public boolean isGroupCollectionsMode() {
        return isGroupCollectionsMode;
    }

    public void setGroupCollectionsMode(boolean isGroupCollectionsMode) {
        this.isGroupCollectionsMode = isGroupCollectionsMode;
    }

    public List<String> getCheckedCollectionIdList() {
        return checkedCollectionIdList;
    }

    public void setCheckedCollectionIdList(List<String> checkedCollectionIdList) {
        this.checkedCollectionIdList = checkedCollectionIdList;
    }

    public void addCheckedCollectionIdList(String collectionId) {
        // Adds an id once; duplicates and a null list are ignored.
        if (checkedCollectionIdList != null && !checkedCollectionIdList.contains(collectionId)) {
            checkedCollectionIdList.add(collectionId);
        }
    }

    public void removeCheckedCollectionIdList(String collectionId) {
        // Removes the id only if present.
        if (checkedCollectionIdList != null && checkedCollectionIdList.contains(collectionId)) {
            checkedCollectionIdList.remove(collectionId);
        }
    }

    public void clearCheckedCollectionIdList() {
        if (checkedCollectionIdList != null) {
            checkedCollectionIdList.clear();
        }
    }

    /**
     * These collection operations pass straight to the shared v2 IxriTraEngine instance and
     * return what it returns.
     */
    public Collection groupCollectionsById(Context context,  List<String> collectionsIdList) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.groupCollectionsById(context, collectionsIdList);
    }

    public Collection groupCollections(Context context,  List<Collection> collectionList) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.groupCollections(context, collectionList);
    }

    public List<Collection> unGroupCollection(Context context,  String parentIdList) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.unGroupCollection(context, parentIdList);
    }

    public Collection hideCollection(Context context,  Collection collection) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.hideCollection(context, collection);
    }

    public Collection unHideCollection(Context context,  Collection collection) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.unHideCollection(context, collection);
    }

    public Collection deleteCollection(Context context,  Collection collection) {
        com.dranoto.v2.ixritra.IxriTraEngine ixriTraEngine = com.dranoto.v2.ixritra.IxriTraEngine.getInstance();
        return ixriTraEngine.deleteCollection(context, collection);
    }

    public ListClickAdapter getListClickAdapter() {
        return listClickAdapter;
    }

    public IxriTraUiEngine setListClickAdapter(ListClickAdapter listClickAdapter) {
        this.listClickAdapter = listClickAdapter;
        return this;
    }

    public OnActivityResultCallback getOnActivityResultCallback() {
        return onActivityResultCallback;
    }

    public IxriTraUiEngine setOnActivityResultCallback(OnActivityResultCallback onActivityResultCallback) {
        this.onActivityResultCallback = onActivityResultCallback;
        return this;
    }

    /**
     * Returns the live list, not a copy; the setter replaces it outright.
     */
    public ArrayList<CartBookItem> getCartBookItemList () {
        return cartBookItemList;
    }

    public IxriTraUiEngine setCartBookItemList (ArrayList<CartBookItem> list) {
        cartBookItemList = list;
        return this;
    }

    public CartBookItem getCurrentBookItem () {
        return currentBookItem;
    }

    public IxriTraUiEngine setCurrentBookItem (CartBookItem item) {
        if (item != null) {
            Log.i(TAG, "setCurrentBookItem: currentBookItem: "
                    + item.toString());
        } else {
            Log.i(TAG, "setCurrentBookItem: currentBookItem is null");
        }
        currentBookItem = item;
        return this;
    }

    public CreditCardItem getCurrentCreditCardItem () {
        return currentCreditCardItem;
    }

    public IxriTraUiEngine setCurrentCreditCardItem (CreditCardItem item) {
        currentCreditCardItem = item;
        return this;
    }

    public List<File> getUploadPDFQueue () {
        return uploadPDFQueue;
    }

    public IxriTraUiEngine setUploadPDFQueue (List<File> pdfList) {
        uploadPDFQueue = pdfList;
        return this;
    }

    public ArrayList<String> getPresentedPhotosInTheBook() {
        return presentedPhotosInTheBook;
    }

    public void setPresentedPhotosInTheBook(ArrayList<String> photoRelativePathArrayList) {
        presentedPhotosInTheBook = photoRelativePathArrayList;
    }

    public void updatePageElement(Context context, Page page, boolean flip, float rotation, boolean filter, Page.Rect normalizedBitmapRect) {
        if (page != null) {
            // Flags are stored as the strings "true" and "false", the form getFilter reads back,
            // and rotation as its decimal text, so 90f becomes "90.0".
            page.setFlip(flip ? "true" : "false");
            page.setRotate(rotation + "");
            page.setFilter(filter ? "true" : "false");
            page.setPreferRect(normalizedBitmapRect);
            // Persist only the edited fields through a fresh copy of the page
            Page pageTmp = new Page();
            pageTmp.setId(page.getId());
            pageTmp.setFlip(page.getFlip());
            pageTmp.setRotate(page.getRotate());
            pageTmp.setFilter(page.getFilter());
            pageTmp.setPreferRect(page.getPreferRect());
            // The quality score is carried over so that it is saved with the edited fields.
            pageTmp.setQualityScore(page.getQualityScore());
            Pages.insertOrUpdate(context, pageTmp);
        }
    }

    public void updatePageElement(Context context, Page page, boolean flip, float rotation, String filter, Page.Rect normalizedBitmapRect) {
        if (page != null) {
            page.setFlip(flip ? "true" : "false");
            page.setRotate(rotation + "");
            // The filter string is stored as given. getFilter maps only "true" and "false", and
            // anything else defers to the book filter.
            page.setFilter(filter);
            page.setPreferRect(normalizedBitmapRect);
            Page pageTmp = new Page();
            pageTmp.setId(page.getId());
            pageTmp.setFlip(page.getFlip());
            pageTmp.setRotate(page.getRotate());
            pageTmp.setFilter(page.getFilter());
            pageTmp.setPreferRect(page.getPreferRect());
            pageTmp.setQualityScore(page.getQualityScore());
            Pages.insertOrUpdate(context, pageTmp);
        }
    }

    public void updateCoverPageElement(Context context, boolean flip, float rotation, String filter, Page.Rect normalizedBitmapRect, int type) {
        IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            // Cover edits go to the current book through its editor; nothing happens without a
            // book.
            ixriTra.editor().updateCoverPageElement(context, flip, rotation, filter, normalizedBitmapRect, type);
        }
    }

    public Page getCoverPage(Context context, int coverType) {
        return getCoverPage(context, getIxriTra(), coverType);
    }

    public Page getCoverPage(Context context, IxriTra ixriTra, int coverType) {
        if (ixriTra != null) {
            Page page = null;
            try {
                if (ixriTra.getIxriTraId() != null) {
                    // With an id, the stored cover page is loaded and its path is replaced with
                    // the book's cover photo for coverType. A null query result throws at
                    // setFilePath, is printed, and null is returned.
                    page = Pages.queryCoverPage(context, ixriTra.getIxriTraId(), coverType);
                    page.setFilePath(ixriTra.getBookCoverPhoto(context, coverType));
                } else {
                    // A book without an id gets a blank page carrying the collection's cover
                    // photo, when the collection exists.
                    page = new Page();
                    Collection collection = Collections.query(context, ixriTra.getSourceCollectionId());
                    if (collection != null) {
                        Log.i(TAG, "getCoverPage: collection.getCoverPhoto(): "
                                + collection.getCoverPhoto());
                        page.setFilePath(collection.getCoverPhoto());
                    } else {
                        Log.i(TAG, "getCoverPage: collection is null!");
                    }
                }
            } catch (Throwable e ) {
                e.printStackTrace();
            }
            return page;
        } else {
            Log.i(TAG, "getCoverPage: ixriTra is null!");
        }
        // A null book gives an empty Page rather than null.
        return new Page();
    }

    /**
     * Counts collections that are COMPLETED, have more than 20 pages and have a first empty page
     * other than -1. A null first empty page counts as -2 and so passes. Example: a COMPLETED
     * collection with 24 pages and a null first empty page adds 1.
     */
    public int getNumberOfBook(Context context, List<CollectionWithIxriTra> collectionList) {
        Log.i(TAG, "getNumberOfBook: ");
        int result = 0;
        if (collectionList != null && collectionList.size() > 0) {
            Log.i(TAG, "getNumberOfBook: collectionList.size() : " + collectionList.size());
            for (int i = 0; i < collectionList.size(); i++) {
                CollectionWithIxriTra collection = collectionList.get(i);
                Log.i(TAG, "getNumberOfBook: collection.getFirstEmptyPage(): "
                        + collection.getFirstEmptyPage());
                int firstEmptyPage = -2;
                if (collection != null && collection.getFirstEmptyPage() != null) {
                    firstEmptyPage = collection.getFirstEmptyPage().intValue();
                }
                Log.i(TAG, "getNumberOfBook: firstEmptyPage: " + firstEmptyPage
                        + " " + (firstEmptyPage != -1) + ", status: " + collection.getCurrentStatus()
                        + ", pages: " + collection.getNumberOfPages());
                if (collection != null &&
                                collection.getCurrentStatus() == Status.COMPLETED
                        && collection.getNumberOfPages() > 20L &&
                        firstEmptyPage != -1) {
                    result = result + 1;
                }
            }
        }
        return result;
    }

    /**
     * ixriTra must not be null, because these three editor calls are made without a check.
     */
    public void updateFavourite(Context context, IxriTra ixriTra, boolean isFavourite) {
        ixriTra.editor().updateFavourite(context, isFavourite);
    }

    public void updateBookBackground(Context context, IxriTra ixriTra, ColorOption colorOption) {
        ixriTra.editor().updateBookBackground(context, colorOption);
    }

    public void updateBookFilter(Context context, IxriTra ixriTra, Filter filter) {
        ixriTra.editor().updateBookFilter(context, filter);
    }

    /**
     * Writes the template to the current book and then to every book of the collection with the
     * same request time, the current one included, whatever isUpdateCurrentIxriTraOnly() returns.
     * Each sibling write is guarded on its own, so one failure does not stop the rest.
     */
    public void updateCoverTemplate(Context context, String coverTemplate) {
        try {
            IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                ixriTra.editor().updateCoverTemplate(context, coverTemplate);
                CollectionWithIxriTra collectionWithIxriTra
                        = Collections.query(context, ixriTra.getSourceCollectionId(), true);
                if (collectionWithIxriTra != null) {
                    // Apply the template to every book of the collection made by the same request
                    for (IxriTra ixriTraTmp : collectionWithIxriTra.getIxriTraList()) {
                        if (ixriTraTmp != null) {
                            try {
                                if (ixriTraTmp.getRequestTime() != null && ixriTra.getRequestTime() != null
                                        && ixriTraTmp.getRequestTime().equals(ixriTra.getRequestTime())) {
                                    Log.i(TAG, "updateCoverTemplate: coverTemplate: "
                                            + coverTemplate);
                                    ixriTraTmp.editor().updateCoverTemplate(context, coverTemplate);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "updateCoverTemplate: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same, but siblings are written only when isUpdateAll is true.
     */
    public void updateCoverTemplate(Context context, String coverTemplate, boolean isUpdateAll) {
        try {
            IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                ixriTra.editor().updateCoverTemplate(context, coverTemplate);
                if (isUpdateAll) {
                    CollectionWithIxriTra collectionWithIxriTra
                            = Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (IxriTra ixriTraTmp : collectionWithIxriTra.getIxriTraList()) {
                            if (ixriTraTmp != null
                                    && ixriTraTmp.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraTmp.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateCoverTemplate: coverTemplate: "
                                        + coverTemplate);
                                ixriTraTmp.editor().updateCoverTemplate(context, coverTemplate);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "updateCoverTemplate: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Whether siblings sharing the request time are also updated depends on
     * isUpdateCurrentIxriTraOnly(). A null book is only logged.
     */
    public void updateCoverTemplate(Context context, IxriTra ixriTra, String coverTemplate) {
        try {
            if (ixriTra != null) {
                ixriTra.editor().updateCoverTemplate(context, coverTemplate);
                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionWithIxriTra collection
                            = Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {
                        for (IxriTra ixriTraTmp : collection.getIxriTraList()) {
                            if (ixriTraTmp != null
                                    && ixriTraTmp.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraTmp.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateCoverTemplate: coverTemplate: "
                                        + coverTemplate);
                                ixriTraTmp.editor().updateCoverTemplate(context, coverTemplate);
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "updateCoverTemplate: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void onManualCollection(Context context, String[] mediaPathArray,
                                   List<IxriTraParameters> ixriTraParametersList) {
        Log.i(TAG, "onManualCollection: ++");
        // createCollection receives the paths and -1L for both numeric arguments. The record is
        // stored before its media, and the query by id then reads it back with its books for
        // setCurrentCollectionV4.
        Collection collection
                = CollectionEngine.createCollection(context,
                Arrays.asList(mediaPathArray), -1L, -1L, Type.FAST_MANUAL.name(), null);
        collection.setType(Type.FAST_MANUAL);
        Collections.insertOrUpdate(context, collection);
        Medias.insert(context, collection.getMediaList());
        CollectionWithIxriTra collectionWithIxriTra
                = Collections.query(context, collection.getCollectionId(), true);
        getInstance().setCurrentCollectionV4(context,
                collectionWithIxriTra, ixriTraParametersList);
    }

    /**
     * Uses the default parameters from loadIxriTraParameters.
     */
    public void onManualCollection(Context context, String[] mediaPathArray) {
        List<IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context);
        onManualCollection(context, mediaPathArray, ixriTraParametersList);
    }

    /**
     * Returns the new Collection so the caller can keep its id.
     */
    public Collection onManualCollectionV2(Context context,
                                      String[] mediaPathArray, Type eventType) {
        List<IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context);
        return onManualCollection(context, mediaPathArray, ixriTraParametersList, eventType);
    }

    public void onManualCollection(Context context,
                                   String[] mediaPathArray, Type eventType) {
        List<IxriTraParameters> ixriTraParametersList = loadIxriTraParameters(context);
        onManualCollection(context, mediaPathArray, ixriTraParametersList, eventType);
    }

    /**
     * The collection is stored before its media and before the re-query, because the query by id
     * reads it back as a CollectionWithIxriTra for setCurrentCollectionV4. A null path array or
     * event type throws before anything is stored.
     */
    public Collection onManualCollection(Context context, String[] mediaPathArray,
    List<IxriTraParameters> ixriTraParametersList, Type eventType) {
        Log.i(TAG, "onManualCollection: eventType: " + eventType);
        Collection collection
                = CollectionEngine.createCollection(context,
                Arrays.asList(mediaPathArray), -1L, -1L, eventType.name(), null);
        collection.setType(eventType);
        Collections.insertOrUpdate(context, collection);
        Medias.insert(context, collection.getMediaList());
        CollectionWithIxriTra collectionWithIxriTra
                = Collections.query(context, collection.getCollectionId(), true);
        getInstance().setCurrentCollectionV4(context,
                collectionWithIxriTra, ixriTraParametersList);
        return collection;
    }



    public CollectionMediaDescriptorDatabase.Collection onManualCollectionForPrints(Context context,
                                                                                    String[] mediaIds,
                                                                                    CollectionMediaDescriptorDatabase.Type eventType) {
        Log.i(TAG, "onManualCollectionForPrints: eventType: " + eventType);
        // mediaIds go where the other overloads pass file paths.
        CollectionMediaDescriptorDatabase.Collection collection = CollectionEngine.createCollection(
                context, Arrays.asList(mediaIds), -1L, -1L, eventType.name(), null);
        collection.setType(eventType);
        CollectionMediaDescriptorDatabase.Collections.insertOrUpdate(context, collection);
        CollectionMediaDescriptorDatabase.Medias.insert(context, collection.getMediaList());

        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                CollectionMediaDescriptorDatabase.Collections.query(context, collection.getCollectionId(), true);
        List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParametersList =
                IxriTraUiEngine.getInstance().loadIxriTraParameters(context);

        // The first parameter set has incremental book making turned off before curation starts;
        // an empty list throws here and is not caught.
        ixriTraParametersList.get(0).setIncrementalBookMaking(false);
        IxriTraUiEngine.getInstance().setCurrentCollectionV4(context, collectionWithIxriTra, ixriTraParametersList);

        return collection;
    }

    /**
     * Marks as modified now the first latest book whose parameters match. It uses the current
     * collection, or, when there is none, the collection of the ixriTra override field.
     */
    public void onSwitchMaximumPageCount(Context context, CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters) {
        Log.i(TAG, "onSwitchMaximumPageCount: ixriTraParameters: " + ixriTraParameters);
        if (getCollectionWithIxriTra() != null) {
            List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = getCollectionWithIxriTra().getLatestIxriTraListByRequestTime();
            for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                boolean isSameParameters = ixriTraParametersEqual(ixriTraParameters, ixriTra);
                if (isSameParameters) {
                    Log.i(TAG, "onSwitchMaximumPageCount: >>> updateLastModified");
                    // Only the first match is touched.
                    ixriTra.editor().updateLastModified(context, System.currentTimeMillis());
                    break;
                }
            }
        } else if (ixriTra != null) {
            // Reached only when there is no current collection; the ixriTra field is the override
            // set by setIxriTra.
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                    CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
            if (collectionWithIxriTra != null) {
                List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collectionWithIxriTra.getLatestIxriTraListByRequestTime();
                for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : ixriTraList) {
                    Log.i(TAG, "onSwitchMaximumPageCount: ixriTra.getIxriTraId(): " + ixriTraItem.getIxriTraId());
                    boolean isSameParameters = ixriTraParametersEqual(ixriTraParameters, ixriTraItem);
                    if (isSameParameters) {
                        Log.i(TAG, "onSwitchMaximumPageCount: > updateLastModified");
                        ixriTraItem.editor().updateLastModified(context, System.currentTimeMillis());
                        break;
                    }
                }
            } else {
                Log.i(TAG, "onSwitchMaximumPageCount: collectionWithIxriTra is null!");
            }
        } else {
            Log.i(TAG, "onSwitchMaximumPageCount: ixriTra is null!");
        }
    }

    /**
     * Curation modes must be identical before the limits are compared. FIXED compares the maximum
     * page and sweet spot limits by int value, treating two null sweet spots as equal. REVENUE
     * compares the maximum and minimum page limits, and HIGHLIGHT compares all five limits. Any
     * other mode gives false. Example: two REVENUE sets with 80 and 20 match even if their sweet
     * spots differ.
     */
    public static boolean ixriTraParametersEqual(CollectionMediaDescriptorDatabase.IxriTraParameters ixriTraParameters,
                                                   CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        boolean isSameParameters = false;
        // A null curation mode on both sides passes this test and then throws in the switch, which
        // is not caught.
        if (ixriTra.getCurationMode() == ixriTraParameters.getCurationMode()) {
            switch (ixriTra.getCurationMode()) {
                case FIXED:
                    try {
                        // Under FIXED, a null maximum on either side means no match.
                        if (ixriTra.getMaximumPageLimit() != null && ixriTraParameters.getMaximumPageLimit() != null) {
                            if (ixriTra.getMaximumPageLimit().intValue() == ixriTraParameters.getMaximumPageLimit().intValue()) {
                                if (ixriTra.getSweetSpotLimit() != null && ixriTraParameters.getSweetSpotLimit() != null) {
                                    if (ixriTra.getSweetSpotLimit().intValue() == ixriTraParameters.getSweetSpotLimit().intValue()) {
                                        isSameParameters = true;
                                    }
                                } else if (ixriTra.getSweetSpotLimit() == null && ixriTraParameters.getSweetSpotLimit() == null) {
                                    isSameParameters = true;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case REVENUE:
                    try {
                        if (Objects.equals(ixriTra.getMaximumPageLimit(), ixriTraParameters.getMaximumPageLimit())) {
                            if (Objects.equals(ixriTra.getMinimumPageLimit(), ixriTraParameters.getMinimumPageLimit())) {
                                isSameParameters = true;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case HIGHLIGHT:
                    try {
                        if (Objects.equals(ixriTra.getMaximumPageLimit(), ixriTraParameters.getMaximumPageLimit())) {
                            if (Objects.equals(ixriTra.getMinimumPageLimit(), ixriTraParameters.getMinimumPageLimit())) {
                                if (Objects.equals(ixriTra.getSweetSpotLimit(), ixriTraParameters.getSweetSpotLimit())) {
                                    if (Objects.equals(ixriTra.getMaximumSweetSpotLimit(), ixriTraParameters.getMaximumSweetSpotLimit())) {
                                        if (Objects.equals(ixriTra.getMinimumSweetSpotLimit(), ixriTraParameters.getMinimumSweetSpotLimit())) {
                                            isSameParameters = true;
                                        }
                                    }
                                }

                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        return isSameParameters;
    }

    /**
     * A book set through setIxriTra takes precedence over the current collection's book. Passing
     * null to setIxriTra restores the fallback.
     */
    public CollectionMediaDescriptorDatabase.IxriTra getIxriTra() {
        // Logs on every call and takes the collection lock for the fallback. Methods that call it
        // several times can see different books if another thread changes the collection or the
        // override in between.
        if (ixriTra != null) {
            Log.i(TAG, "getIxriTra: 1 return ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
            return ixriTra;
        } else if (getCollectionWithIxriTra() != null) {
            Log.i(TAG, "getIxriTra: 2 return: getCollectionWithIxriTra().getIxriTra(): " + getCollectionWithIxriTra().getIxriTra());
            return getCollectionWithIxriTra().getIxriTra();
        } else {
            Log.i(TAG, "getIxriTra: return null!");
            return null;
        }
    }

    public void deleteIxriTra(Context context, String ixriTraId, boolean deleteMedia) {
        // deleteMedia is passed straight to PhotoBooks.delete.
        CollectionMediaDescriptorDatabase.PhotoBooks.delete(context, ixriTraId, deleteMedia);
    }

    public void checkPermissionAndCloseAllActivity(Context context, String launchActivityName, String[] permissions) {
        try {
            Log.i(TAG, "checkPermissionAndCloseAllActivity: launchActivityName: " + launchActivityName);
            try {
                // From API level 33 the given permissions are replaced by READ_MEDIA_IMAGES alone.
                Log.i(TAG, "checkPermissionAndCloseAllActivity: Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
                int sdk_version = Build.VERSION.SDK_INT;
                if (sdk_version >= 33) {
                    permissions = new String[]{"android.permission.READ_MEDIA_IMAGES"};
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (permissions != null) {
                for (String permission : permissions) {
                    Log.i(TAG, "checkPermissionAndCloseAllActivity: permission: " + permission);
                }
            }
            // The handler is created once, with the first activity and permission list; later
            // calls reuse it and ignore new permissions.
            if (permissionHandler == null) {
                permissionHandler = new PermissionHandler((AppCompatActivity) context);
                permissionHandler.setPermissions(permissions);
            }

            // With permissions missing, the named launch activity is started and every activity in
            // the task affinity is finished. context must be an AppCompatActivity; a wrong class
            // name or a failed cast is printed and ignored.
            if (!permissionHandler.hasGrantedAllPermissions()) {
                Log.i(TAG, "checkPermissionAndCloseAllActivity: close all activity");
                Class c = Class.forName(launchActivityName);
                context.startActivity(new Intent(context, c));
                ((AppCompatActivity) context).finishAffinity();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CollectionMediaDescriptorDatabase.IxriTraParameters getIxriTraParameters() {
        if (getIxriTra() != null) {
            // Parameters of the current book, or null when there is none.
            return getIxriTra().getIxriTraParameters();
        } else {
            return null;
        }
    }

    public CoverLayoutSetting.LayoutType getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(CoverLayoutSetting.LayoutType layoutType) {
        this.layoutType = layoutType;
    }


    /**
     * Validates the current book, then every book and every collection through the v2 engine.
     */
    public void validateAllCollectionAndIxriTra(Context context) {

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().validate(context);
        }

        com.dranoto.v2.ixritra.IxriTraEngine.getInstance().validateAllPhotoBooks(context);
        com.dranoto.v2.ixritra.IxriTraEngine.getInstance().validateAllCollections(context);
    }

    /**
     * Static passthroughs to the LayoutEngine geometry helpers.
     */
    public static RectF prepareSourceRect(RectF targetRect, float targetScale, float targetTx, float targetTy, float aspectRatio) {
        return LayoutEngine.prepareSourceRect(targetRect, targetScale, targetTx, targetTy, aspectRatio);
    }

    public static Matrix prepareMatrix(RectF sourceRect, int textureWidth, int textureHeight, float rotation, boolean scaleByHeight, int canvasWidth, int canvasHeight) {
        return LayoutEngine.prepareMatrix(sourceRect, textureWidth, textureHeight, rotation, scaleByHeight, canvasWidth, canvasHeight);
    }

    public int getSelectedCoverPhotoIndex() {
        return selectedCoverPhotoIndex;
    }

    public IxriTraUiEngine setSelectedCoverPhotoIndex(int selectedCoverPhotoIndex) {
        Log.i(TAG, "setSelectedCoverPhotoIndex: " + selectedCoverPhotoIndex);
        this.selectedCoverPhotoIndex = selectedCoverPhotoIndex;
        return this;
    }

    /**
     * Marks the current book saved. For DALRIDEX and PRINTO layouts, every other book of the same
     * collection with the same request time is then set back to New. Example: for books A, B and C
     * from one request, editing A makes A saved and B and C New.
     */
    public void updateUserEditStatusToSaved(Context context, String fromWhere) {
        Log.i(TAG, "updateUserEditStatusToSaved: fromWhere: " + fromWhere);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateUserEditStatusToSaved(context);
                Log.i(TAG, "updateUserEditStatusToSaved: updateUserEditStatusToSaved > " + ixriTra.getIxriTraId());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // for DALRIDEX and PRINTO layouts, other books of the same request are reset to new
        try {
            // Failures are printed separately, so a failure here does not undo the saved mark
            // above.
            if (getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DALRIDEX ||
                    getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.PRINTO) {
                if (ixriTra != null) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                            CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                            if (ixriTraItem != null
                                    && ixriTraItem.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())
                                    && !ixriTraItem.getIxriTraId().equals(ixriTra.getIxriTraId())) {
                                ixriTraItem.editor().updateUserEditStatusToNew(context);

                                Log.i(TAG, "updateUserEditStatusToSaved: updateUserEditStatusToNew > " + ixriTraItem.getIxriTraId());
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the current book to New and, when forAllBook is true, also its siblings with the same
     * request time.
     */
    public void updateUserEditStatusToNew(Context context, boolean forAllBook, String fromWhere) {
        Log.i(TAG, "updateUserEditStatusToNew: forAllBook: " + forAllBook + ", fromWhere: " + fromWhere);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            try {
                ixriTra.editor().updateUserEditStatusToNew(context);
                Log.i(TAG, "updateUserEditStatusToNew: updateUserEditStatusToNew > " + ixriTra.getIxriTraId());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (ixriTra != null && forAllBook) {
            try {
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                        CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                if (collectionWithIxriTra != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                        if (ixriTraItem != null
                                && ixriTraItem.getRequestTime() != null
                                && ixriTra.getRequestTime() != null
                                && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())
                                && !ixriTraItem.getIxriTraId().equals(ixriTra.getIxriTraId())) {
                            ixriTraItem.editor().updateUserEditStatusToNew(context);

                            Log.i(TAG, "updateUserEditStatusToNew: updateUserEditStatusToNew > " + ixriTraItem.getIxriTraId());
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Page aspect ratio for the current book only; updateAllIxritraPageAspectRatio also covers
     * siblings.
     */
    public void updatePageAspectRatio(Context context, float aspectRatio) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updatePageAspectRatio(context, aspectRatio);
        }
    }

    /**
     * Cover aspect ratio for the current book only.
     */
    public void updateCoverAspectRatio(Context context, float aspectRatio) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateCoverAspectRatio(context, aspectRatio);
        }
    }

    /**
     * The current book is updated first. Sibling books are updated only when
     * isUpdateCurrentIxriTraOnly() is false.
     */
    public void updateAllIxritraPageAspectRatio(Context context, float aspectRatio) {
        try {
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                ixriTra.editor().updatePageAspectRatio(context, aspectRatio);

                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                            CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                            if (ixriTraItem != null
                                    && ixriTraItem.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateAllIxritraPageAspectRatio: >>");
                                ixriTraItem.editor().updatePageAspectRatio(context, aspectRatio);
                            }
                        }
                    }
                }

                // Marking the book saved comes last. Under DALRIDEX or PRINTO layouts it also
                // resets the sibling books just updated back to New.
                getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraPageAspectRatio");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Product id for the current book only, without a saved mark.
     */
    public void updateProductId(Context context, String productId) {
        Log.i(TAG, "updateProductId: productId: " + productId);
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateProductId(context, productId);
        }
    }

    public void updateAddingSpreadPromptStatus(Context context, CollectionMediaDescriptorDatabase.AddingSpreadPromptStatus addingSpreadPromptStatus) {
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateAddingSpreadPromptStatus(context, addingSpreadPromptStatus);
        }
    }

    public void updateAllIxritraProductId(Context context, String productId, boolean isSyncUserEditStatus) {
        try {
            Log.i(TAG, "updateAllIxritraProductId: productId: " + productId);
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
            if (ixriTra != null) {
                // The current book gets the product id first, even when edits are limited to it.
                ixriTra.editor().updateProductId(context, productId);

                if (!isUpdateCurrentIxriTraOnly()) {
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra =
                            CollectionMediaDescriptorDatabase.Collections.query(context, ixriTra.getSourceCollectionId(), true);
                    if (collectionWithIxriTra != null) {
                        for (CollectionMediaDescriptorDatabase.IxriTra ixriTraItem : collectionWithIxriTra.getIxriTraList()) {
                            if (ixriTraItem != null
                                    && ixriTraItem.getRequestTime() != null
                                    && ixriTra.getRequestTime() != null
                                    && ixriTraItem.getRequestTime().equals(ixriTra.getRequestTime())) {
                                Log.i(TAG, "updateAllIxritraProductId: >>");
                                ixriTraItem.editor().updateProductId(context, productId);
                            }
                        }
                    }
                }
                // Only here is the saved status optional. For DALRIDEX or PRINTO layouts,
                // marking saved also resets sibling books to New.
                if (isSyncUserEditStatus) {
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "updateAllIxritraProductId");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the current book ordered; siblings are not touched.
     */
    public void updateUserEditStatusToOrdered(Context context) {
        Log.i(TAG, "updateUserEditStatusToOrdered: ");
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = getIxriTra();
        if (ixriTra != null) {
            ixriTra.editor().updateUserEditStatusToOrdered(context);
        }
    }

    /**
     * Returns this for chaining. A null argument makes getIxriTra fall back to the current
     * collection's book.
     */
    public IxriTraUiEngine setIxriTra(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        // The log is guarded on its own so that a failure in getIxriTraId cannot stop the
        // assignment below.
        try {
            if (ixriTra != null) {
                Log.i(TAG, "setIxriTra: ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
            } else {
                Log.i(TAG, "setIxriTra: ixriTra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        this.ixriTra = ixriTra;
        return this;
    }

    /**
     * DPI checks are delegated to the internal engine.
     */
    public boolean dpiCheck(Context context, CollectionMediaDescriptorDatabase.Page page) {
        return InternalIxriTraEngineKt.dpiCheck(page, context);
    }

    public long findFirstPageWithDpiWarning(Context context, String ixriTraId) {
        return ixriTraEngine.findFirstPageWithDpiWarning(context, ixriTraId);
    }

    public boolean isCoverPageDpiWarning(Context context, String ixriTraId) {
        return ixriTraEngine.isCoverPageDpiWarning(context, ixriTraId);
    }

    /**
     * Text rendering is delegated to the internal renderer, and listener receives the result.
     */
    public void renderText(Context context, String str, String fontKey, TextRenderer.RenderStrategy renderStrategy, TextRenderer.CallBack listener) {
        InternalTextRender.INSTANCE.render(
                context,
                str,
                fontKey,
                renderStrategy,
                listener
        );
    }

    /**
     * The GPS methods below forward to the InternalGpsClient instance, except
     * updateMapCoverAssetsSize, which calls the static GpsClient setter.
     */
    public void pushCoverSource(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String sourceConfigUrlFilename, Source.AwsS3Source userSourceFolder) {
        InternalGpsClient.INSTANCE.pushCoverSource(context, ixriTra, sourceConfigUrlFilename, userSourceFolder);
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, boolean updateUserEditStatusToSaved) {
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, updateUserEditStatusToSaved);
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, int pageNumber, int dpi, boolean updateTimestamp) {
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, pageNumber, dpi, updateTimestamp);
    }

    public void updateGpsCoverSize(float bleedTop, float bleedBottom, float bleedLeft, float bleedRight, float canvasBleedWidth, float canvasBleedHeight, float frontWidth, int inset, float spineWidth, float aspectRatio, Rect screenCrop) {
        InternalGpsClient.INSTANCE.updateGpsCoverSize(bleedTop, bleedBottom, bleedLeft, bleedRight, canvasBleedWidth, canvasBleedHeight, frontWidth, inset, spineWidth, aspectRatio, screenCrop);
    }

    public void updateDownloadAssetName(String currentIxritraId) {
        Log.i(TAG, "updateDownloadAssetName: assetName: " + currentIxritraId);
        InternalGpsClient.INSTANCE.updateDownloadAssetname(currentIxritraId);
    }

    public void updateMapCoverTargetRect(Map<String, Rect> map) {
        Log.i(TAG, "updateCoverTargetRect: ");
        InternalGpsClient.INSTANCE.updateMapCoverTargetRect(map);
    }

    public void updateMapCoverAssetsSize(Map<String, Size> coverAssetSizeMap) {
        Log.i(TAG, "updateMapCoverAssetsSize: ");
        GpsClient.setMapCoverAssetsSize(coverAssetSizeMap);
    }

    public void setLocalTargetFromJSON(boolean localTargetFromJSON) {
        Log.i(TAG, "setLocalTargetFromJSON: localTargetFromJSON: " + localTargetFromJSON);
        InternalGpsClient.INSTANCE.setLocalTargetFromJSON(localTargetFromJSON);
    }

    public void setCoverBackgroundColor(int coverBackgroundColor) {
        Log.i(TAG, "setCoverBackgroundColor: color: " + coverBackgroundColor);
        InternalGpsClient.INSTANCE.setCoverBackgroundColor(coverBackgroundColor);
    }

    public void setCoverFolderKey(String folderKey) {
        Log.i(TAG, "setCoverFolderKey: folderKey: " + folderKey);
        InternalGpsClient.INSTANCE.setCoverFolderKey(folderKey);
    }

    public void setCoverElementType(Element.Type coverElementType) {
        Log.i(TAG, "setCoverElementType: coverElementType: " + coverElementType);
        InternalGpsClient.INSTANCE.setCoverElementType(coverElementType);
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, Rect sourceRect, int paddingLeftPx, int paddingRightPx, Rect persistSourceRect, float outEdgePadding, boolean isBorderEnabled, boolean updateTimestamp) {
        // The boolean is wrapped in a one-element array because that is the parameter type the
        // client takes here.
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, sourceRect, paddingLeftPx, paddingRightPx, persistSourceRect, outEdgePadding, isBorderEnabled,  new boolean[]{updateTimestamp});
    }

    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String jobFilename, String localContainerKey, int canvasWidth, int canvasHeight, Rect sourceRect, int paddingLeftPx, int paddingRightPx, Rect persistSourceRect, float outEdgePadding, boolean isBorderEnabled, Element variable, boolean updateTimestamp) {
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, jobFilename, localContainerKey, canvasWidth, canvasHeight, sourceRect, paddingLeftPx, paddingRightPx, persistSourceRect, outEdgePadding, isBorderEnabled, variable,  new boolean[]{updateTimestamp});
    }



    public Product createJson(Context context, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String templateId, String templateName, int imageWidth, int imageHeight, Rect imageRect, int albumType, int preProcess, Rect fullBleedHeaderRect, float saturation, boolean isJapanFormat, Map<Integer, List<Element>> templateImagesMap, boolean isCheckJpg) {
        return InternalGpsClient.INSTANCE.createJson(context, ixriTra, templateId, templateName, imageWidth, imageHeight, imageRect, albumType, preProcess, fullBleedHeaderRect, saturation, isJapanFormat, templateImagesMap, new boolean[]{isCheckJpg});
    }

    public void pushSource(Context context, CollectionMediaDescriptorDatabase.Page page, Source.AwsS3Source awsSources) {
        InternalGpsClient.INSTANCE.pushSource(context, page, awsSources);
    }

    public BookOptionClickAdapter getBookOptionClickAdapter() {
        return this.bookOptionClickAdapter;
    }

    public IxriTraUiEngine setBookOptionClickAdapter(BookOptionClickAdapter bookOptionClickAdapter) {
        this.bookOptionClickAdapter = bookOptionClickAdapter;
        return this;
    }

    public int getTemplateSelectionColor() {
        return this.templateSelectionColor;
    }

    public IxriTraUiEngine setTemplateSelectionColor(int templateSelectionColor) {
        this.templateSelectionColor = templateSelectionColor;
        return this;
    }

    /**
     * Deletes duplicate collections found in the given list. Two entries match when their titles
     * and subtitles are equal or both null and their photo counts are equal; the later entry is
     * deleted together with its first book and media. The list object is locked but not modified.
     */
    public void checkDuplicatedCollection(Context context, List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collections) {
        Log.i(TAG, "checkDuplicatedCollection: +");
        if (collections == null) {
            return;
        }
        synchronized (collections) {
            try {
                if (collections.size() <= 1) {
                    return;
                }
                List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> needToDeleteCollections = new ArrayList<>();
                Log.i(TAG, "checkDuplicatedCollection: collections.size(): " + collections.size());
                // Every later entry is compared with every earlier one. With three matching
                // entries A, B and C, the delete list holds B, C and C, so C's deletion is
                // attempted twice.
                for (int i = 0; i < collections.size() - 1; i++) {
                    for (int j = i + 1; j < collections.size(); j++) {
                        try {
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + i + ").getTitle(): " + collections.get(i).getTitle());
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + j + ").getTitle(): " + collections.get(j).getTitle());
                            // Titles must be equal or both null
                            if ((collections.get(i).getTitle() == null || collections.get(j).getTitle() == null || !collections.get(i).getTitle().equals(collections.get(j).getTitle())) && (collections.get(i).getTitle() != null || collections.get(j).getTitle() != null)) {
                                continue;
                            }
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + i + ").getSubtitle(): " + collections.get(i).getSubtitle());
                            Log.i(TAG, "checkDuplicatedCollection: collections.get(" + j + ").getSubtitle(): " + collections.get(j).getSubtitle());
                            // Subtitles must be equal or both null
                            if ((collections.get(i).getSubtitle() == null || collections.get(j).getSubtitle() == null || !collections.get(i).getSubtitle().equals(collections.get(j).getSubtitle())) && (collections.get(i).getSubtitle() != null || collections.get(j).getSubtitle() != null)) {
                                continue;
                            }
                            try {
                                Log.i(TAG, "checkDuplicatedCollection: collections.get(" + i + ").getNumberOfPhotos(): " + collections.get(i).getNumberOfPhotos().intValue());
                                Log.i(TAG, "checkDuplicatedCollection: collections.get(" + j + ").getNumberOfPhotos(): " + collections.get(j).getNumberOfPhotos().intValue());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // A null photo count throws, is printed, and that pair is skipped.
                            if (collections.get(i).getNumberOfPhotos().intValue() != collections.get(j).getNumberOfPhotos().intValue()) {
                                continue;
                            }
                            Log.i(TAG, "checkDuplicatedCollection: >>> j: " + j);
                            needToDeleteCollections.add(collections.get(j));
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                Log.i(TAG, "checkDuplicatedCollection: needToDeleteCollections.size: " + needToDeleteCollections.size());
                if (needToDeleteCollections.size() > 0) {
                    for (CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection : needToDeleteCollections) {
                        try {
                            // Only the first book of each duplicate is deleted, its media
                            // included.
                            if (collection != null && collection.getIxriTraList() != null && collection.getIxriTraList().size() > 0 && collection.getIxriTraList().get(0) != null) {
                                CollectionMediaDescriptorDatabase.IxriTra ixriTra = collection.getIxriTraList().get(0);
                                if (ixriTra != null && ixriTra.getIxriTraId() != null) {
                                    Log.i(TAG, "checkDuplicatedCollection: >> deleteIxriTra: " + ixriTra.getIxriTraId());
                                    deleteIxriTra(context, ixriTra.getIxriTraId(), true);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // The collection record is deleted after its book.
                            if (collection != null && collection.getCollection() != null && collection.getCollectionId() != null) {
                                Log.i(TAG, "checkDuplicatedCollection: >>> deleteCollection: " + collection.getCollectionId());
                                deleteCollection(context, collection.getCollection());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isUpdateCurrentIxriTraOnly() {
        return this.updateCurrentIxriTraOnly;
    }

    public IxriTraUiEngine setUpdateCurrentIxriTraOnly(boolean updateCurrentIxriTraOnly) {
        this.updateCurrentIxriTraOnly = updateCurrentIxriTraOnly;
        return this;
    }

    /**
     * Returns the first page index with no photo, or -2 when every checked page has one. A page
     * counts as a photo when it is a BOOK page with a file path. numOfPages is the page count
     * minus one.
     */
    public int getFirstEmptyPageIndexForLayflatBook(Context context, boolean isStartWithSinglePage) {
        int resultPageIndex;
        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: isStartWithSinglePage: " + isStartWithSinglePage);
        try {
            if (getIxriTra() != null && getIxriTra().getIxriTraId() != null && getIxriTra().getNumberOfPages() != null) {
                int numOfPages = getIxriTra().getNumberOfPages().intValue() - 1;
                Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: numOfPages: " + numOfPages);
                // For single-start books: page 0 alone, then spreads 1, 3, ... while i <
                // numOfPages - 2, then page numOfPages - 1 alone. Example: 22 pages gives
                // numOfPages 21, so page 0, spreads 1 to 17, and then page 20.
                if (isStartWithSinglePage) {
                    int numOfPhoto = 0;
                    List<CollectionMediaDescriptorDatabase.Page> firstPageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{0});
                    for (CollectionMediaDescriptorDatabase.Page page : firstPageList) {
                        if (!(page == null || page.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page.getFilePath() == null)) {
                            numOfPhoto++;
                        }
                    }
                    Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: firstPageIndex: " + 0 + ", numOfPhoto: " + numOfPhoto);
                    if (numOfPhoto == 0) {
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return firstPageIndex: " + 0);
                        return 0;
                    }
                    int i = 1;
                    while (i < numOfPages - 2) {
                        int numOfPhoto2 = 0;
                        // A spread is counted across both pages, so one photo on either page makes
                        // it non-empty.
                        for (CollectionMediaDescriptorDatabase.Page page2 : CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{i, i + 1})) {
                            if (!(page2 == null || page2.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page2.getFilePath() == null)) {
                                numOfPhoto2++;
                            }
                        }
                        int pageIndex = i;
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: pageIndex: " + pageIndex + ", numOfPhoto: " + numOfPhoto2);
                        if (numOfPhoto2 == 0) {
                            Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return pageIndex: " + pageIndex);
                            return pageIndex;
                        }
                        i += 2;
                    }
                    int lastPageIndex = numOfPages - 1;
                    int numOfPhoto3 = 0;
                    for (CollectionMediaDescriptorDatabase.Page page3 : CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{lastPageIndex})) {
                        if (!(page3 == null || page3.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page3.getFilePath() == null)) {
                            numOfPhoto3++;
                        }
                    }
                    Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: lastPageIndex: " + lastPageIndex + ", numOfPhoto: " + numOfPhoto3);
                    if (numOfPhoto3 == 0) {
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return lastPageIndex: " + lastPageIndex);
                        return lastPageIndex;
                    }
                } else {
                    // For other books: spreads 1, 3, ... while i < numOfPages, which for 22 pages
                    // is 1 to 19.
                    int i2 = 1;
                    while (true) {
                        if (i2 >= numOfPages) {
                            break;
                        }
                        int numOfPhoto4 = 0;
                        for (CollectionMediaDescriptorDatabase.Page page4 : CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{i2, i2 + 1})) {
                            if (!(page4 == null || page4.getPageType() != CollectionMediaDescriptorDatabase.PageType.BOOK || page4.getFilePath() == null)) {
                                numOfPhoto4++;
                            }
                        }
                        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: pageIndex: " + i2 + ", numOfPhoto: " + numOfPhoto4);
                        if (numOfPhoto4 == 0) {
                            resultPageIndex = i2;
                            Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: return pageIndex: " + resultPageIndex);
                            return resultPageIndex;
                        }
                        i2 += 2;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getFirstEmptyPageIndexForLayflatBook: there is no empty page! return -2");
        return -2;
    }

    /**
     * Selects the top-left photo of the page or spread shown, or the top-right one when isArabic,
     * by clicking its ImageView. It acts only when the controller has images for this list type
     * and nothing is selected yet.
     */
    public void selectLeftTopPhoto(Context context, int pageIndex, boolean isLayflat, PageControllerBuilder controllerBuilder, boolean isArabic) {
        try {
            Log.i(TAG, "selectLeftTopPhoto: pageIndex: " + pageIndex);
            // Without a current book this throws and is only printed.
            List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, getInstance().getIxriTra().getIxriTraId(), isLayflat ? new int[]{pageIndex, pageIndex + 1} : new int[]{pageIndex});
            if (pageList == null || pageList.size() <= 0) {
                Log.i(TAG, "selectLeftTopPhoto: pageList is null!");
            } else {
                // List type 2 is used for even pages, 1 for odd pages and 3 for lay-flat spreads.
                int imageListType = 2;
                if (pageIndex % 2 != 0) {
                    imageListType = 1;
                }
                if (isLayflat) {
                    imageListType = 3;
                }
                Log.i(TAG, "selectLeftTopPhoto: pageList.get(0).getPageIndex(): " + pageList.get(0).getPageIndex());
                if (controllerBuilder != null && controllerBuilder.getImageList(imageListType) != null && controllerBuilder.getImageList(imageListType).size() > 0 && controllerBuilder.getSelectedPageList().size() == 0) {
                    List<ImageView> imageViewList = controllerBuilder.getImageList(imageListType);
                    Log.i(TAG, "selectLeftTopPhoto: imageViewList.size(): " + imageViewList.size());
                    // With one ImageView there is nothing to choose, so the first one is clicked.
                    if (imageViewList.size() > 1) {
                        if (pageList != null && pageList.size() > 1) {
                            String leftTopPhotoFilePath = null;
                            int leftTopPhotoPageIndex = 0;
                            // Keeps the photo with the smallest left edge, with ties broken by the
                            // smaller top; in Arabic mode the largest right edge wins instead.
                            // Pages without a path or rect are skipped.
                            for (int i = 0; i < pageList.size(); i++) {
                                try {
                                    if (pageList.get(i).getFilePath() != null && pageList.get(i).getLayoutRect() != null && leftTopPhotoFilePath == null) {
                                        leftTopPhotoFilePath = pageList.get(i).getFilePath();
                                    } else {
                                        if (pageList.get(i).getFilePath() == null || pageList.get(i).getLayoutRect() == null) {
                                            continue;
                                        }
                                        if (isArabic) {
                                            // Right-to-left layout: the right-most, then top-most photo comes first
                                            if (!(pageList.get(i).getLayoutRect().getRight() > pageList.get(leftTopPhotoPageIndex).getLayoutRect().getRight() || (pageList.get(i).getLayoutRect().getRight() == pageList.get(leftTopPhotoPageIndex).getLayoutRect().getRight() && pageList.get(i).getLayoutRect().getTop() < pageList.get(leftTopPhotoPageIndex).getLayoutRect().getTop()))) {
                                                continue;
                                            }
                                            leftTopPhotoFilePath = pageList.get(i).getFilePath();
                                        } else {
                                            if (!(pageList.get(i).getLayoutRect().getLeft() < pageList.get(leftTopPhotoPageIndex).getLayoutRect().getLeft() || (pageList.get(i).getLayoutRect().getLeft() == pageList.get(leftTopPhotoPageIndex).getLayoutRect().getLeft() && pageList.get(i).getLayoutRect().getTop() < pageList.get(leftTopPhotoPageIndex).getLayoutRect().getTop()))) {
                                                continue;
                                            }
                                            leftTopPhotoFilePath = pageList.get(i).getFilePath();
                                        }
                                    }
                                    leftTopPhotoPageIndex = i;
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.i(TAG, "selectLeftTopPhoto: leftTopPhotoFilePath: " + leftTopPhotoFilePath);
                            if (leftTopPhotoFilePath != null) {
                                int leftTopImageIndex = 0;
                                // Matches by the file path stored in each ImageView's tag; if none
                                // matches, index 0 is clicked.
                                for (int i = 0; i < imageViewList.size(); i++) {
                                    try {
                                        if (leftTopPhotoFilePath.equals(imageViewList.get(i).getTag(R.id.current_image_filepath))) {
                                            leftTopImageIndex = i;
                                        }
                                    } catch (Throwable e2) {
                                        e2.printStackTrace();
                                    }
                                }
                                Log.i(TAG, "selectLeftTopPhoto: leftTopImageIndex: " + leftTopImageIndex);
                                controllerBuilder.getImageList(imageListType).get(leftTopImageIndex).performClick();
                            }
                        }
                    } else {
                        Log.i(TAG, "selectLeftTopPhoto: leftTopImageIndex is 0");
                        controllerBuilder.getImageList(imageListType).get(0).performClick();
                    }
                }
            }
        } catch (Throwable e3) {
            e3.printStackTrace();
        }
    }

    /**
     * For MANUAL_SELECT_ALL collections only, shows once per book how many photos were left out,
     * formatting the count into toastText. Example: 120 photos in the collection with 100 selected
     * shows 20.
     */
    public void showDiscardPhotoToast(Context context, String toastText) {
        try {
            Log.i(TAG, "showDiscardPhotoToast: +");
            if (getInstance().getCollectionWithIxriTra() == null || getInstance().getCollectionWithIxriTra().getEventType() == null) {
                Log.i(TAG, "showDiscardPhotoToast: collection is null!");
            } else if (getInstance().getCollectionWithIxriTra().getEventType().equals("MANUAL_SELECT_ALL")) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (getIxriTra() != null) {
                    String prefsId = getIxriTra().getIxriTraId() + "_isNeedToShowDiscardPhotos";
                    Log.i(TAG, "showDiscardPhotoToast: id: " + prefsId);
                    // The per-book flag is switched off after the first check, even when nothing
                    // was discarded.
                    boolean isNeedToShowDiscardPhotos = sharedPrefs.getBoolean(prefsId, true);
                    Log.i(TAG, "showDiscardPhotoToast: isNeedToShow: " + isNeedToShowDiscardPhotos);
                    if (isNeedToShowDiscardPhotos) {
                        // The discarded count is the collection's photos minus the book's selected
                        // photos.
                        int numOfPhoto = getInstance().getCollectionWithIxriTra().getNumberOfPhotos().intValue();
                        int selectedPhotoCount = getInstance().getIxriTra().getSelectedPhotoCount().intValue();
                        int numOfDiscardedPhoto = numOfPhoto - selectedPhotoCount;
                        Log.i(TAG, "showDiscardPhotoToast: numOfPhoto: " + numOfPhoto + ", selectedPhotoCount: " + selectedPhotoCount + ", numOfDiscardedPhoto: " + numOfDiscardedPhoto);
                        if (numOfDiscardedPhoto > 0) {
                            PowerConnectionReceiverForAlbumStory.showToast(context, String.format(toastText, new Object[]{Integer.valueOf(Math.max(0, numOfDiscardedPhoto))}), 1);
                        }
                        sharedPrefs.edit().putBoolean(prefsId, false).commit();
                    }
                } else {
                    Log.i(TAG, "isDiscardedPhotoInManualUseAll: getIxriTra() is null!");
                }
            } else {
                Log.i(TAG, "showDiscardPhotoToast: not manual use all case!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the background is dark enough for white text. Luminance is 0.299 R + 0.587 G +
     * 0.114 B, and values below 124.95 choose white. Example: pure red gives 76.2 and white text,
     * while mid grey 128 gives 128 and black text. Alpha is ignored.
     */
    public boolean isWhiteText(int bgColor) {
        Log.i(TAG, "isWhiteText: bgColor: " + bgColor);
        boolean isWhiteText = false;
        try {
            int red = Color.red(bgColor);
            int green = Color.green(bgColor);
            int blue = Color.blue(bgColor);
            float luminance = ((((float) red) * 0.299f) + (((float) green) * 0.587f)) + (((float) blue) * 0.114f);
            Log.i(TAG, "isWhiteText: red: " + red + ", green: " + green + ", blue: " + blue + ", threshold: " + luminance);
            if (luminance < 124.95) {
                isWhiteText = true;
            }
            return isWhiteText;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /*
     * This class holds the logic on the IxriTra UI sections
     *
     */


    public void validateBookNumOfPages(Context context, boolean isInsert) {
        // Trims an odd page count in the current book's sibling group once the collection has
        // finished. Books with the current book's request time whose count minus one is odd have
        // the photos on their last page removed and their count reduced by one.
        try {
            Log.i(TAG, "validateBookNumOfPages: +");

            CollectionMediaDescriptorDatabase.CollectionWithIxriTra ixriTraObj =
                    getCollectionWithIxriTra();
            // Runs only for a COMPLETED collection with progress of 100 or more.
            if(ixriTraObj != null &&
                    ixriTraObj.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED &&
                    ixriTraObj.getCurrentProgress() >= 100) {
            } else {
                Log.i(TAG, "validateBookNumOfPages: ? collectionWithIxriTra: " + ixriTraObj);
                if(ixriTraObj != null) {
                    Log.i(TAG, "validateBookNumOfPages: ?? collectionWithIxriTra.getCurrentStatus(): " +
                            ixriTraObj.getCurrentStatus() +
                    ", collectionWithIxriTra.getCurrentProgress(): " + ixriTraObj.getCurrentProgress());
                }
                Log.i(TAG, "validateBookNumOfPages: -");
                return;
            }

        if(ixriTraObj != null) {
            List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList
                    = ixriTraObj.getIxriTraList();
            for(CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                try {
                    // Entries with a null book or a null request time are skipped. While
                    // getInstance().getIxriTra() or its request time is null, every entry is
                    // skipped.
                    if(ixriTra != null && ixriTra.getRequestTime() != null &&
                            getInstance().getIxriTra() != null && getInstance().getIxriTra().getRequestTime() != null) {
                    } else {
                        continue;
                    }
                    // Only the entry whose request time equals that of
                    // getInstance().getIxriTra() is validated; every other entry in the list is
                    // skipped.
                    if(ixriTra.getRequestTime().equals(getInstance().getIxriTra().getRequestTime())) {
                    } else {
                        continue;
                    }

                    // Example: 24 pages gives numOfPage 23 and lastPageIndex 22. Because 23 is
                    // odd, media on page 22 is removed and 23 is stored. 23 pages gives 22, which
                    // is even, so nothing changes.
                    long numOfPage = ixriTra.getNumberOfPages() - 1;
                    Log.i(TAG, "validateBookNumOfPages: book.getIxriTraId: " + ixriTra.getIxriTraId() +
                            ", numOfPage: "+ numOfPage+", book.getMinimumPageLimit(): "+ixriTra.getMinimumPageLimit());

                    int lastPageIndex = (int) numOfPage - 1;
                    Log.i(TAG, "validateBookNumOfPages: lastPageIndex: " + lastPageIndex);
                    List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId(), new int[]{lastPageIndex});
                    if (pageList == null || pageList.size() <= 0) {
                        Log.i(TAG, "validateBookNumOfPages: pageList is null or 0!");
                        continue;
                    }
                    if (numOfPage % 2 == 0) {
                        Log.i(TAG, "validateBookNumOfPages: > EVEN pageList: " + pageList.size());
                        continue;
                    }
                    Log.i(TAG, "validateBookNumOfPages: > ODD pageList: " + pageList.size());
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            Log.i(TAG, "validateBookNumOfPages: >> ODD " +
                                    "removing page.index: " + page.getPageIndex()+", page.getFilePath(): "+page.getFilePath());
                            // onRemoveMediaConfirmed recounts and marks saved the book returned by
                            // getIxriTra(), which need not be the book of this loop.
                            onRemoveMediaConfirmed(context, page);
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }

                    }
                    // * Store the reduced number of pages once the last pages are removed
                    ixriTra.editor().updateNumberOfPages(context, numOfPage);
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
            Log.i(TAG, "validateBookNumOfPages: -");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Replaces the image with a copy downscaled by 12, which looks blurred once the
     * ImageView stretches it back to its size.
     */
    public void addBlurEffectWithDownscaledBitmap(Context context, ImageView inputImageView) {
        try {
            if(inputImageView != null) {

                BitmapDrawable drawable = (BitmapDrawable) inputImageView.getDrawable();
                Log.i(TAG, "addBlurEffectWithDownscaledBitmap: imageView.getWidth(): " +
                        inputImageView.getWidth() + ", imageView.getHeight(): " +
                        inputImageView.getHeight() + ", drawable.getBitmap().getWidth(): "
                        + drawable.getBitmap().getWidth() + ", drawable.getBitmap().getHeight(): " +
                        drawable.getBitmap().getHeight());
                // Example: 1200 by 800 becomes 100 by 66. A side shorter than 12 px scales to 0,
                // which makes createScaledBitmap throw; the throw is printed and the image stays
                // as it was. A drawable that is not a BitmapDrawable fails the same way.
                Bitmap xScaledBitmap = Bitmap.createScaledBitmap
                        (drawable.getBitmap(), (int)(drawable.getBitmap().getWidth() / 12.0f),
                                (int)(drawable.getBitmap().getHeight() / 12.0f), false);

                // draw blurred image
                inputImageView.setImageBitmap(xScaledBitmap);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    public long getSelectedPageIdForSwap() {
        return selectedPageIdForSwap;
    }

    public void setSelectedPageIdForSwap(long selectedPageIdForSwap) {
        this.selectedPageIdForSwap = selectedPageIdForSwap;
    }

    public List<ImageView> getSwapImageList() {
        return swapImageList;
    }

    public void setSwapImageList(List<ImageView> swapImageList) {
        this.swapImageList = swapImageList;
    }

    public int getEnableCaptionIndex() {
        return enableCaptionIndex;
    }

    public void setEnableCaptionIndex(int enableCaptionIndex) {
        this.enableCaptionIndex = enableCaptionIndex;
    }

    /**
     * Update the layout engine versions used with and without text
     * @param layoutEngineVer version used with text
     * @param layoutEngineVerNoText version used without text
     */
    public void updateLayoutEngineVersion(int layoutEngineVer, int layoutEngineVerNoText) {
        // Takes effect on the next createPageRectSync call when no-text layout support is enabled.
        layoutEngineVersion = layoutEngineVer;
        layoutEngineVersionNoText = layoutEngineVerNoText;
    }

    /**
     * Sets THEME on BOOK and IMAGE pages only, at pageIndex, plus pageIndex + 1 for a dual-page
     * view, under the "user" guard. pageTextColor is only logged here, and the pages' text colour
     * is left as it was.
     */
    public void updateGraphicPageBackground(Context context,int pageIndex,
                                            int pageTextColor, final String pageBgSettingType,
                                            boolean isDualPageView) {
        int[] pageIndexList = new int[]{pageIndex};

        try {

            if(getIxriTra() == null) {
                return;
            }
            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex + 1};
            }
            final List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                            getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList == null) {
                Log.i(TAG, "updateGraphicPageBackground: pageList is null! " +
                        ", pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateGraphicPageBackground: " +
                    "getIxriTra().getIxriTraId(): " + getIxriTra().getIxriTraId()+
                    ", pageList.size: " +
                    pageList.size() + ", pageIndex: " + pageIndex);
            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                try {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE) {
                    } else {
                        continue;
                    }

                    // * ALWAYS make sure that background color setting of "user" is always prioritize first
                    // perf 1 if new pageBgSetting is user, then always set even will overwrite prev
                    if(pageBgSettingType != null &&
                            pageBgSettingType.equalsIgnoreCase("user")) {

                    // perf 2 if prev pageBgSetting is set and is not "user", then set
                    } else if(page.getPageBgSettingType() != null &&
                            !page.getPageBgSettingType().equalsIgnoreCase("user")){

                        // perf 3 if prev pageBgSetting is not set, then set
                    } else if(page.getPageBgSettingType() == null) {
                    } else {
                        continue;
                    }

                    CollectionMediaDescriptorDatabase.ColorOption colorOption = CollectionMediaDescriptorDatabase.ColorOption.THEME;
                    page.setPageBackground(colorOption);
                    page.setPageBgSettingType(pageBgSettingType);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                    Log.i(TAG ,"updateGraphicPageBackground: pageList page: " +
                            "PageIndex: " + page.getPageIndex()+
                            ", PageType: "+page.getPageType()+
                            ", page: FilePath: "+page.getFilePath()+
                            ", colorOption: "+colorOption+
                            ", pageTextColor: "+pageTextColor+
                            ", pageBgSettingType: "+pageBgSettingType);
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Like the five-argument updateGraphicPageBackground but with AUTO_CONTRAST. It then requests
     * the colour through the three-argument getAutoPageBackground, so isDualPageView does not
     * reach that request. When the colour arrives, the pages are saved again and callback is
     * called once per page. Text colour is not changed here.
     */
    public void updateAutoPageBackground(final Context context,final int pageIndex,
                                         final String pageBgSettingType,
                                         boolean isDualPageView, FunkyColorUtils.Callback callback) {
        int[] pageIndexList = new int[]{pageIndex};

        try {

            if(getIxriTra() == null) {
                return;
            }
            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex + 1};
            }
            final List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                            getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList == null) {
                Log.i(TAG, "updateAutoPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateAutoPageBackground: pageList.size: " +
                    pageList.size() + ", pageIndex: " + pageIndex);
            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                try {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE) {
                    } else {
                        continue;
                    }

                    // * ALWAYS make sure that background color setting of "user" is always prioritize first
                    // perf 1 if new pageBgSetting is user, then always set even will overwrite prev
                    if(pageBgSettingType != null &&
                            pageBgSettingType.equalsIgnoreCase("user")) {

                        // perf 2 if prev pageBgSetting is set and is not "user", then set
                    } else if(page.getPageBgSettingType() != null &&
                            !page.getPageBgSettingType().equalsIgnoreCase("user")){

                        // perf 3 if prev pageBgSetting is not set, then set
                    } else if(page.getPageBgSettingType() == null) {
                    } else {
                        continue;
                    }

                    CollectionMediaDescriptorDatabase.ColorOption colorOption = CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST;
                    page.setPageBackground(colorOption);
                    page.setPageBgSettingType(pageBgSettingType);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                    Log.i(TAG ,"updateAutoPageBackground: pageList page: " +
                            "PageIndex: " + page.getPageIndex()+
                            ", PageType: "+page.getPageType()+
                            ", page: FilePath: "+page.getFilePath()+
                            ", colorOption: "+colorOption+
                            ", pageBgSettingType: "+pageBgSettingType);
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }

            // auto-compute the color, then save the pages again
            getAutoPageBackground(context, pageIndex, new FunkyColorUtils.Callback() {

                @Override
                public void onReady(int idx, int color) {
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);
                            Log.i(TAG, "updateAutoPageBackground: pageList " +
                                    "page: PageIndex: " + page.getPageIndex() +
                                    ", PageType: " + page.getPageType() +
                                    ", page: FilePath: " + page.getFilePath() +
                                    ", color: " + color);
                            if (callback != null) {
                                callback.onReady(idx, color);
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Sets a fixed RGB page background, like updateAutoPageBackground does for the auto background
     */
    public void updateColorPageBackground(Context context, int selectedColor,
                                          int pageIndex, final String pageBgSettingType,
                                          boolean isDualPageView) {
        // Rgb counterpart of updateAutoPageBackground for BOOK and IMAGE pages. Unlike the
        // four-argument overload, it does not set the text colour.
        int[] pageIndexList = new int[]{pageIndex};

        try {

            if(getIxriTra() == null) {
                return;
            }
            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex + 1};
            }
            final List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context,
                            getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList == null) {
                Log.i(TAG, "updateColorPageBackground: pageList is null! " +
                        ", pageIndex: " + pageIndex);
                return;
            }
            Log.i(TAG, "updateColorPageBackground: pageList.size: " +
                    pageList.size() + ", selectedColor: "+selectedColor+", pageIndex: " + pageIndex);
            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                try {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE) {
                    } else {
                        continue;
                    }

                    // * ALWAYS make sure that background color setting of "user" is always prioritize first
                    // perf 1 if new pageBgSetting is user, then always set even will overwrite prev
                    if(pageBgSettingType != null &&
                            pageBgSettingType.equalsIgnoreCase("user")) {

                        // perf 2 if prev pageBgSetting is set and is not "user", then set
                    } else if(page.getPageBgSettingType() != null &&
                            !page.getPageBgSettingType().equalsIgnoreCase("user")){

                        // perf 3 if prev pageBgSetting is not set, then set
                    } else if(page.getPageBgSettingType() == null) {
                    } else {
                        continue;
                    }

                    CollectionMediaDescriptorDatabase.ColorOption.Rgb colorOption =
                            new CollectionMediaDescriptorDatabase.ColorOption.Rgb(selectedColor);
                    page.setPageBackground(colorOption);
                    page.setPageBgSettingType(pageBgSettingType);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(context, page, false);

                    Log.i(TAG ,"updateColorPageBackground: pageList page: " +
                            "PageIndex: " + page.getPageIndex()+
                            ", PageType: "+page.getPageType()+
                            ", page: FilePath: "+page.getFilePath()+
                            ", colorOption: "+colorOption+
                            ", pageBgSettingType: "+pageBgSettingType);
                } catch(Throwable th) {
                    th.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Page-type-aware check: only BOOK and IMAGE pages with AUTO_CONTRAST count, at pageIndex
     * alone or at both pages for a dual-page view.
     */
    public boolean isAutoPageBackground(Context context, int pageIndex, boolean isDualPageView) {
        try {
            Log.i(TAG, "isAutoPageBackground: + pageIndex: "+pageIndex+", isSpread: "+isDualPageView);
            if(getIxriTra() == null) {
                Log.i(TAG, "isAutoPageBackground: ixritra is null!");
                Log.i(TAG, "isAutoPageBackground: return false");
                return false;
            }
            int[] pageIndexList = new int[]{pageIndex};

            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex+1};
            }

            Log.i(TAG, "isAutoPageBackground: pageIndexList.length: "+pageIndexList.length+", " +
                    "pageIndexList[0]: "+pageIndexList[0]);
            List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList != null) {
                Log.i(TAG, "isAutoPageBackground: pageList.size: "+pageList.size());
                for(CollectionMediaDescriptorDatabase.Page page : pageList) {
                    if(page.getPageBackground() != null &&
                            (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {
                        CollectionMediaDescriptorDatabase.ColorOption colorOption =
                                page.getPageBackground();

                        Log.i(TAG, "isAutoPageBackground: pageBackground: " +
                                "" + colorOption);
                        if(colorOption != null &&
                                colorOption == CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST) {
                            return true;
                        }
                    } else {
                        Log.i(TAG, "isAutoPageBackground: page.getPageBackground() is null!");
                    }
                }
            } else {
                Log.i(TAG, "isAutoPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "isAutoPageBackground: return false");
        return false;
    }

    /**
     * Rgb counterpart, restricted to BOOK and IMAGE pages.
     */
    public boolean isColorPageBackground(Context context, int pageIndex, boolean isDualPageView) {
        try {
            Log.i(TAG, "isColorPageBackground: + pageIndex: "+pageIndex+", isSpread: "+isDualPageView);
            if(getIxriTra() == null) {
                Log.i(TAG, "isColorPageBackground: return false");
                return false;
            }
            int[] pageIndexList = new int[]{pageIndex};

            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex+1};
            }
            Log.i(TAG, "isColorPageBackground: pageIndexList.length: "+pageIndexList.length+", " +
                    "pageIndexList[0]: "+pageIndexList[0]);
            List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList !=null) {
                Log.i(TAG, "isColorPageBackground: pageList.size: "+pageList.size());
                for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                    try {
                        if(page.getPageBackground() != null &&
                                (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                                page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {
                            CollectionMediaDescriptorDatabase.ColorOption colorOption =
                                    page.getPageBackground();

                            Log.i(TAG, "isColorPageBackground: pageBackground: " +
                                    "" + colorOption);
                            if(colorOption != null &&
                                    colorOption instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                                Log.i(TAG, "isColorPageBackground: return true");
                                return true;
                            }
                        } else {
                            Log.i(TAG, "isColorPageBackground: page.getPageBackground() is null!");
                        }
                    } catch(Throwable th) {
                        th.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "isColorPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "isColorPageBackground: return false");
        return false;
    }

    /**
     * THEME counterpart, restricted to BOOK and IMAGE pages.
     */
    public boolean isGraphicPageBackground(Context context, int pageIndex, boolean isDualPageView) {
        try {
            if(getIxriTra() == null) {
                Log.i(TAG, "isGraphicPageBackground: return false");
                return false;
            }
            int[] pageIndexList = new int[]{pageIndex};

            if(isDualPageView) {
                pageIndexList = new int[]{pageIndex, pageIndex+1};
            }
            List<CollectionMediaDescriptorDatabase.Page> pageList =
                    CollectionMediaDescriptorDatabase.Pages.
                            queryAll(context, getIxriTra().getIxriTraId(), pageIndexList);
            if(pageList != null) {
                Log.i(TAG, "isGraphicPageBackground: pageList.size: "+pageList.size()+", " +
                        "pageIndex: " + pageIndex);
                for(CollectionMediaDescriptorDatabase.Page page : pageList) {
                    try {
                        if(page.getPageBackground() != null &&
                                (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                                page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {
                            CollectionMediaDescriptorDatabase.ColorOption colorOption =
                                    page.getPageBackground();

                            Log.i(TAG, "isGraphicPageBackground: pageBackground: " +
                                    "" + colorOption);
                            if(colorOption != null &&
                                    colorOption == CollectionMediaDescriptorDatabase.ColorOption.THEME) {
                                Log.i(TAG, "isGraphicPageBackground: return true");
                                return true;
                            }
                        } else {
                            Log.i(TAG, "isGraphicPageBackground: page.getPageBackground() is null!");
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
            } else {
                Log.i(TAG, "isGraphicPageBackground: pageList is null! , " +
                        "pageIndex: " + pageIndex);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "isGraphicPageBackground: return false");
        return false;
    }


    /**
     * First Rgb colour among BOOK and IMAGE pages at pageIndex, and at pageIndex + 1 when
     * isSpread, or PAGE_COLOR_NONE.
     */
    public int getColorPageBackground(Context context, int pageIndex, boolean isSpread) {
        int backgroundColorRgb = PAGE_COLOR_NONE;

        try {
            if (getIxriTra() != null) {
                int[] pagesIndex = new int[1];
                pagesIndex[0] = pageIndex;
                if (isSpread) {
                    pagesIndex = new int[2];
                    pagesIndex[0] = pageIndex;
                    pagesIndex[1] = pageIndex + 1;
                }

                List<CollectionMediaDescriptorDatabase.Page> pageList =
                        CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), pagesIndex);
                if (pageList != null) {
                    Log.i(TAG, "getColorPageBackground: pageList.size: "+pageList.size() + ", pageIndex: " + pageIndex);

                    for (int i = 0; i < pageList.size(); i++) {
                        CollectionMediaDescriptorDatabase.Page page = pageList.get(i);
                        try {
                            if (page.getPageBackground() != null &&
                                    (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK ||
                                            page.getPageType() == CollectionMediaDescriptorDatabase.PageType.IMAGE)) {

                                CollectionMediaDescriptorDatabase.ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "getColorPageBackground: pageBackground: "+ pageBackground);
                                if (pageBackground != null && pageBackground instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb){
                                    CollectionMediaDescriptorDatabase.ColorOption.Rgb pageBackroundRgb = (CollectionMediaDescriptorDatabase.ColorOption.Rgb) pageBackground;
                                    Log.i(TAG, "getColorPageBackground: pageBackroundRgb.getColor(): "+pageBackroundRgb.getColor());
                                    return pageBackroundRgb.getColor();
                                }
                            }else{
                                Log.i(TAG, "getColorPageBackground: page.getPageBackground() is null!");
                            }
                        }catch (Throwable tr){
                            tr.printStackTrace();
                        }
                    }
                }else {
                    Log.i(TAG, "getColorPageBackground: pageList is null! , pageIndex: " + pageIndex);
                }
            }
        }catch (Throwable tr){
            tr.printStackTrace();
        }

        return backgroundColorRgb;
    }

    // background
    public void setPageBackground(Context c, int pageIndex, PageViewBuilder pageViewBuilder, boolean isSpread, FunkyColorUtils.Callback callback) {
        // Auto backgrounds get a -1 placeholder and a later colour, Rgb backgrounds are applied at
        // once, and graphic backgrounds are left to the builder.
        try {
            Log.i(TAG, "setPageBackground: +");

            if (pageViewBuilder != null) {
                Log.i(TAG, "setPageBackground: + pageIndex: " + pageIndex + ", pageViewBuilder: " + pageViewBuilder.getStartPage() + ", isSpread: " + isSpread);

                if (IxriTraUiEngine.getInstance().isAutoPageBackground(c, pageIndex, isSpread)) {
                    Log.i(TAG, "setPageBackground: AUTO bg");

                    // Recorded so that onReady can drop results for a spread no longer shown.
                    pageViewBuilder.setStartPage(pageIndex);
                    pageViewBuilder.setBackground(null);
                    pageViewBuilder.setBackgroundColor(IxriTraUiEngine.getInstance().getAutoPageBackground(c, pageIndex, isSpread,
                            new FunkyColorUtils.Callback() {
                                @Override
                                public void onReady(int startPageCallback, int color) {
                                    if (pageViewBuilder.getStartPage() == startPageCallback) {
                                        // 현재 보고있는 페이지의 정보가 아닌경우를 위해 처리 (페이지넘김 다수 빠른 속도로 넘기는 경우 처리없으면 맞지 않은값)
                                        pageViewBuilder.setBackground(null);
                                        pageViewBuilder.setBackgroundColor(color);
                                        Log.d(TAG, "setPageBackground: AUTO bg onReady: 1: startPage: " + pageViewBuilder.getStartPage() + " " + startPageCallback + ", color: " + color);
                                    }else{
                                        Log.d(TAG, "setPageBackground: AUTO bg onReady: SKIP 1: startPage: " + pageViewBuilder.getStartPage() + " " + startPageCallback);
                                    }

                                    // The caller's callback hears every result, including ones
                                    // dropped for the builder.
                                    if (callback != null) {
                                        callback.onReady(startPageCallback, color);
                                    }
                                }
                            }));
                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(c, pageIndex, isSpread)) {
                    // getColorPageBackground queries three times here, once only for the log.
                    pageViewBuilder.setBackground(new ColorDrawable(IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread)));
                    pageViewBuilder.setBackgroundColor(IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread));

                    Log.i(TAG, "setPageBackground: COLOR bg color: " + IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread));
                } else {

                    Log.i(TAG, "setPageBackground: Graphic bg! nothing to do!");
                }
            }
            Log.i(TAG, "setPageBackground: -");
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    // background
    public int getBackgroundColor(Context c, int pageIndex, boolean isSpread) {

        // Synchronous colour: an auto background is averaged now with calculateAverageColor, an
        // Rgb one is read back, and anything else gives -1 (white).
        Log.i(TAG, "getBackgroundColor: + pageIndex: " + pageIndex + ", isSpread: " + isSpread);

        int pageBGColor = -1;
        try {
            if (getIxriTra() != null) {
                // The type checks look at pageIndex alone, while the colour lookups use isSpread.
                if (IxriTraUiEngine.getInstance().isAutoPageBackground(c, pageIndex, false)) {
                    pageBGColor = FunkyColorUtils.calculateAverageColor(c, getIxriTra().getIxriTraId(), pageIndex, isSpread);
                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(c, pageIndex, false)) {
                    pageBGColor = IxriTraUiEngine.getInstance().getColorPageBackground(c, pageIndex, isSpread);
                }
            }
        }catch (Throwable tr){
            tr.printStackTrace();
        }
        Log.i(TAG, "getBackgroundColor: pageBGColor: " + pageBGColor);

        return pageBGColor;
    }
    public Map<String, Typeface> getBookFontsMap() {
        return bookFontsMap;
    }
    public void setBookFontsMap(Map<String, Typeface> bookFontsMap) {
        this.bookFontsMap = bookFontsMap;
    }

    /**
     * Crops the text to the longest prefix that fits within 90% of the field's measured width,
     * then limits further input to that length. Example: a 500 px field allows 450 px of text.
     */
    public void checkTextLengthAndCrop(Context c, AppCompatEditText editText) {
        try {
            String newText = editText.getText().toString();
            Paint textPaint = new Paint();
            textPaint.setTextSize(editText.getTextSize());
            textPaint.setTypeface(editText.getTypeface());

            Log.i(TAG, "checkTextLengthAndCrop: density: "+c.getResources().getDisplayMetrics().density +", widthPixels: "+c.getResources().getDisplayMetrics().widthPixels + ", editText.getMeasuredWidth(): "+editText.getMeasuredWidth() + ", editText.getTextSize(): "+editText.getTextSize());
            // Before layout the measured width is 0, so nothing is checked.
            if (editText.getMeasuredWidth() > 0) {
                android.graphics.Rect textFeatureNameBounds = new android.graphics.Rect();
                int offset = (int) (editText.getMeasuredWidth() * 0.1f);
                textPaint.getTextBounds(newText, 0, newText.length(), textFeatureNameBounds);
                Log.i(TAG, "checkTextLengthAndCrop: textFeatureNameBounds.width(): " + textFeatureNameBounds.width() + ", (editText.getMeasuredWidth() - " + offset + "): " + (editText.getMeasuredWidth() - offset));
                if (textFeatureNameBounds.width() > (editText.getMeasuredWidth() - offset)) {
                    // Prefixes grow one character at a time until one is too wide.
                    for (int cropEndIndex = 0; cropEndIndex <= newText.length(); cropEndIndex++) {
                        try {
                            String cropText = newText.substring(0, cropEndIndex);
                            textPaint.getTextBounds(cropText, 0, cropText.length(), textFeatureNameBounds);
                            if (textFeatureNameBounds.width() > (editText.getMeasuredWidth() - offset)) {
                                // The prefix just before the first one that is too wide fits.
                                cropText = newText.substring(0, cropEndIndex - 1);
                                Log.i(TAG, "checkTextLengthAndCrop: newText.length(): " + cropText.length());
                                // The length filter blocks typing past the cropped length.
                                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(cropText.length())});
                                editText.setText(cropText);
                                editText.setSelection(cropText.length());
                                break;
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }


    /**
     * Returns the first caption whose text is blank after trimming. It returns null when every
     * caption has text, or when the list is null or empty.
     */
    public AppCompatEditText checkEmptyCaption(List<AppCompatEditText> captionList) {
        Log.i(TAG, "checkEmptyCaption: +");
        if (captionList != null ) {
            try {
                if(captionList.size() > 0) {

                    Log.i(TAG, "checkEmptyCaption: captionList.size: "+captionList.size());
                    for (int captionIndex = 0; captionIndex < captionList.size(); captionIndex++) {
                        if (captionList.get(captionIndex).getText() != null && captionList.get(captionIndex).getText().toString().trim().length() <= 0) {
                            Log.i(TAG, "checkEmptyCaption: return captionIndex: " + captionIndex);
                            return captionList.get(captionIndex);
                        }
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        Log.i(TAG, "checkEmptyCaption: return null!");
        return null;
    }
    public int getPageTextColor() {
        return pageTextColor;
    }
    public void setPageTextColor(int pageTextColor) {
        this.pageTextColor = pageTextColor;
    }
    /**
     * Copies the latest books of the current collection as backups for productId, unless exactly
     * three backups already exist. Each copy gets the source id with "_backup" appended, the
     * product id, and a request time 1000 ms earlier than its source.
     */
    public void backupFirstMadeBooks(Context c, final String productId) {

        try {
            // Reads the collection field directly; with no collection the call throws, is printed,
            // and nothing is copied.
            List<CollectionMediaDescriptorDatabase.IxriTra> backupBook = collection.getBackupBooks(productId);

            Log.i(TAG, "backupFirstMadeBooks: backupBooks.size: " + backupBook.size());
            if (backupBook.size() == 3) {
                Log.i(TAG, "backupFirstMadeBooks: already has backupBooks!");
                return;
            }

            Log.i(TAG, "backupFirstMadeBooks: >> backup start");
            List<CollectionMediaDescriptorDatabase.IxriTra> beforePhotoBooks = collection.getLatestIxriTraListByRequestTime();
            for (int i = 0; i < beforePhotoBooks.size(); i++) {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = beforePhotoBooks.get(i);
                CollectionMediaDescriptorDatabase.IxriTra.Editor editor = ixriTra.editor();
                CollectionMediaDescriptorDatabase.IxriTra copy = editor.copy(c, ixriTra.getIxriTraId(), ixriTra.getIxriTraId() + "_backup");
                if (copy != null) {
                    CollectionMediaDescriptorDatabase.IxriTra newIxriTra = copy;
                    newIxriTra.setProductId(productId);
                    // The earlier request time keeps the copies from sharing the source books'
                    // request time, which the sibling loops in this class match on.
                    newIxriTra.setRequestTime(ixriTra.getRequestTime() - 1000);
                    try {
                        Log.i(TAG, "backupFirstMadeBooks: 3 newIxriTra >> update id = " + newIxriTra.getIxriTraId().substring(newIxriTra.getIxriTraId().lastIndexOf("/") + 1));
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }

                    CollectionMediaDescriptorDatabase.PhotoBooks.update(c, newIxriTra);
                } else {
                    Log.i(TAG, "backupFirstMadeBooks: 3 newIxriTra is null");
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Restores only when exactly three backups exist for productId. Each backup is copied under a
     * new id with a shared new request time, the collection is pointed at that time, and the
     * collection is reloaded as current. Returns false on any failure, and copies already made
     * remain.
     */
    public boolean restoreFirstMadeBooks(Context c, CollectionMediaDescriptorDatabase.CollectionWithIxriTra mCollection, final String productId) {

        try {
            List<CollectionMediaDescriptorDatabase.IxriTra> backupBook = mCollection.getBackupBooks(productId);
            Log.i(TAG, "restoreFirstMadeBooks: backupBooks.size: " + backupBook.size());
            if (backupBook.size() == 3) {
                try {
                    // One timestamp serves as both the copies' id suffix and their request time,
                    // so all three form one sibling group.
                    long restoreRequestTime = System.currentTimeMillis();
                    List<CollectionMediaDescriptorDatabase.IxriTra> latestBooks = backupBook;
                    for (int i = 0; i < latestBooks.size(); i++) {
                        try {
                            CollectionMediaDescriptorDatabase.IxriTra ixriTra = latestBooks.get(i);
                            CollectionMediaDescriptorDatabase.IxriTra.Editor editor = ixriTra.editor();
                            CollectionMediaDescriptorDatabase.IxriTra copy = editor.copy(c, ixriTra.getIxriTraId(), ixriTra.getIxriTraId() + "_" + restoreRequestTime);
                            if (copy != null) {
                                CollectionMediaDescriptorDatabase.IxriTra newIxriTra = copy;
                                try {
                                    Log.i(TAG, "restoreFirstMadeBooks: newIxriTra id = " + newIxriTra.getIxriTraId().substring(newIxriTra.getIxriTraId().lastIndexOf("/") + 1));
                                } catch (Throwable tr) {
                                    tr.printStackTrace();
                                }

                                newIxriTra.setRequestTime(restoreRequestTime);
                                CollectionMediaDescriptorDatabase.PhotoBooks.update(c, newIxriTra);
                            } else {
                                Log.i(TAG, "restoreFirstMadeBooks: newIxriTra is null");
                            }
                        } catch (Throwable tr) {
                            tr.printStackTrace();
                            Log.i(TAG, "restoreFirstMadeBooks: return FALSE! 1");
                            return false;
                        }
                    }

                    // The current collection's request time is moved to the restored group.
                    getCollectionWithIxriTra().getCollection().editor().updateCurrentRequestTime(c, restoreRequestTime);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    Log.i(TAG, "restoreFirstMadeBooks: return FALSE! 2");
                    return false;
                }

                // The collection is re-queried with its books so that the restored copies are
                // included.
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra newCollection = CollectionMediaDescriptorDatabase.Collections.query(c, getInstance().getCollectionWithIxriTra().getCollectionId(), true);
                // forceStart is false, so curation restarts only if the reloaded collection is not
                // COMPLETED.
                getInstance().setCurrentCollection(c, newCollection, false);


                for (CollectionMediaDescriptorDatabase.IxriTra ixriTra :
                        newCollection.getBackupBooks(productId)) {
                    Log.i(TAG, "restoreFirstMadeBooks: onPostExecute: ixriTra.getRequestTime: " + ixriTra.getRequestTime());
                }

                // Each latest book whose request time differs from the collection's moves the
                // collection's current request time to that book's.
                for (CollectionMediaDescriptorDatabase.IxriTra ixriTra :
                        newCollection.getLatestIxriTraListByRequestTime()) {
                    try {
                        Log.i(TAG, "restoreFirstMadeBooks: onPostExecute: getIxriTraId: " + ixriTra.getIxriTraId() +
                                ", getCurrentRequestTime: " + ixriTra.getRequestTime() +
                                ", mCollection.getCurrentRequestTime(): " + newCollection.getCollection().getCurrentRequestTime());

                        if (ixriTra.getRequestTime() != newCollection.getCollection().getCurrentRequestTime()) {
                            newCollection.getCollection().editor().updateCurrentRequestTime(c, ixriTra.getRequestTime());
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }

                // The same object is set current again, which clears the override and restarts the
                // query task.
                getInstance().setCurrentCollection(c, newCollection, false);
                Log.i(TAG, "restoreFirstMadeBooks: return TRUE!");
                return true;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        Log.i(TAG, "restoreFirstMadeBooks: return FALSE! 3 ");
        return false;
    }

    /**
     * GPS logging is forwarded to the internal client.
     */
    public void setGpsLogger(GpsLogger mGpsLogger) {
        Log.i(TAG, "setGpsLogger: ");
        InternalGpsClient.INSTANCE.setGpsLogger(mGpsLogger);
    }


    public enum DownloadTemplateErrorCode {
        UNKNOWN, NO_INTERNET, NOT_EXIST
    }
}
