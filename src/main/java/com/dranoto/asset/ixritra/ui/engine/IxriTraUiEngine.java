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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IxriTraUiEngine {

    private static final String TAG = IxriTraUiEngine.class.getName();

    /**
     * Distinct codes let onActivityResult tell which picker flow returned. They must not collide
     * with other request codes used by the same Activity.
     */
    public static final int REQUEST_CODE_ADD_PHOTOS = 10011;
    public static final int REQUEST_CODE_REPLACE_PHOTOS = 10012;
    public static final int REQUEST_CODE_REPLACE_WRAP = 10013;
    public static final int REQUEST_CODE_REMAKE_IXRITRA = 10014;
    public static final int REQUEST_CODE_REPLACE_COVER = 10015;

    public static final String TYPE_COVER_TITLE = "title";
    public static final String TYPE_COVER_SUB_TITLE = "sub.title";
    public static final String TYPE_COVER_SPINE = "spine";

    private final IxriTraEngine ixriTraEngine = InternalIxriTraEngine.INSTANCE;

    private Adapter adapter;
    private OnCollectionUpdateCallback callback;
    private PermissionHandler permissionHandler;
    private LiveData<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionLiveData;
    private Observer<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> collectionObserver;
    private OnActivityResultCallback onActivityResultCallback;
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

    private CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection;

    public static final int WIDTH = 720, HEIGHT = 360;

    public static final CollectionMediaDescriptorDatabase.IxriTraParameters PHOTO_BOOK_PARAMETERS = new CollectionMediaDescriptorDatabase.IxriTraParameters();

    static {
        // The limits nest: minimum 20 ≤ sweet-spot minimum 30 ≤ sweet spot 40 ≤ sweet-spot maximum
        // 60 ≤ maximum 80. Keep that order when changing any one of them.
        PHOTO_BOOK_PARAMETERS.setMaximumPageLimit(80);
        PHOTO_BOOK_PARAMETERS.setMinimumPageLimit(20);
        PHOTO_BOOK_PARAMETERS.setSweetSpotLimit(40);
        PHOTO_BOOK_PARAMETERS.setMaximumSweetSpotLimit(60);
        PHOTO_BOOK_PARAMETERS.setMinimumSweetSpotLimit(30);
        PHOTO_BOOK_PARAMETERS.setAveragePhotosPerPage(4);
        PHOTO_BOOK_PARAMETERS.setCurationMode(CollectionMediaDescriptorDatabase.CurationMode.REVENUE);
    }

    /**
     * Chosen apart from -1, which getBackgroundColor returns and which equals Color.WHITE.
     */
    public static int PAGE_COLOR_NONE = -2;

    /**
     * Built eagerly at class load, which also starts the background thread.
     */
    private final static IxriTraUiEngine INSTANCE = new IxriTraUiEngine();

    private ExRunnable runnable;
    private HandlerThread handlerThreadUpdateCollection;
    private HandlerThread handlerThreadQuery;
    private Handler handlerUpdateCollection;
    private Handler handlerQuery;
    private Runnable runnableCollectionEngineProgress;

    private Map<String, Runnable> updateCollectionMap = new HashMap<>();

    private boolean isGroupCollectionsMode;
    private float collectionEngineProgress = 0f;

    private CoverLayoutSetting.LayoutType layoutType;


    // 資源載入
    private ResourceStore resourceStore = new ResourceStore();

    // scope constant
    private ScopeConstantStore scopeConstantStore = new ScopeConstantStore();

    private ImageCache imageCache;
    private CartBookItem currentBookItem;
    private CreditCardItem currentCreditCardItem;

    public int templateSelectionColor;

    private CollectionMediaDescriptorDatabase.IxriTra addIxriTra;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private CollectionMediaDescriptorDatabase.Page replacePage;
    private boolean reverseListing;

    private int addPageIndex = -1;
    private int addPageSpread = 1;
    public List<String> checkedCollectionIdList = new ArrayList<>();
    private ArrayList<CartBookItem> cartBookItemList = new ArrayList<>();
    private List<File> uploadPDFQueue = new ArrayList<>();
    private ArrayList<String> presentedPhotosInTheBook = new ArrayList<>();
    private int selectedCoverPhotoIndex = -1;
    public boolean updateCurrentIxriTraOnly = false;
    private long selectedPageIdForSwap = -1L;
    private List<ImageView> swapImageList = new ArrayList<>();
    private int enableCaptionIndex = -5;
    private int layoutEngineVersion = 13;
    private int layoutEngineVersionNoText = 14;
    private Map<String, Typeface> bookFontsMap = new HashMap<>();
    private int pageTextColor = Color.BLACK;

    // background handler for picker and page move requests
    private final Handler handler;

    /**
     * Starts a dedicated looper thread once, when the singleton is built; every picker launch and
     * page move is posted to it, so they run one at a time in post order, off the main thread. The
     * thread is never quit.
     */
    private IxriTraUiEngine() {
        HandlerThread handlerThread = new HandlerThread("IxriTraUiEngine");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public class ExRunnable implements Runnable {
        /**
         * Held in a one-element array so start() gets the same flag object and can see a cancel()
         * made after it began running. cancel() only sets the flag: it does not remove the
         * runnable from a handler or stop start().
         */
        private boolean[] canceled = {false};
        private Context context;

        public ExRunnable(Context context) {
            Log.i(TAG, "ExRunnable: new - canceled[0]: " + canceled[0]);
            this.context = context;
        }

        @Override
        public void run() {
            Log.i(TAG, "ExRunnable: run: start - canceled[0]:" + canceled[0]);
            // Passes the shared flag so a cancel() made before or during start() is visible to it.
            IxriTraUiEngine.this.start(context, canceled);
        }

        public void cancel() {
            Log.i(TAG, "ExRunnable: cancel - canceled[0] => true");
            canceled[0] = true;
        }
    }

    /**
     * Delegates to Pages.isPageEmpty with the current book. Each array entry is that helper's
     * answer for one page.
     */
    public boolean[] isPageEmpty(int pageIndex, List<CollectionMediaDescriptorDatabase.Page> list) {
        return CollectionMediaDescriptorDatabase.Pages.isPageEmpty(getIxriTra(), pageIndex, list);
    }

    public void addPageSpread(Context context, Integer pageIndex) {
        // Without an explicit count, the picker allows up to 8 photos for the new spread.
        startMediaPickerWithNearestFilePath(context, getIxriTra(), pageIndex, 8, IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS);
    }

    public void addPageSpread(Context context, Integer pageIndex, int photoCount) {
        startMediaPickerWithNearestFilePath(context, getIxriTra(), pageIndex, photoCount, IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS);
    }

    public void replacePage(Context context, Integer pageIndex, Integer requestCode) {
        // A page replacement picks exactly one photo.
        startMediaPickerWithNearestFilePath(context, getIxriTra(), pageIndex, 1, requestCode);
    }

    // replace photo mode
    public void replacePhoto(final Context context, String filePath, Integer requestCode) {
        // With a count of 1, the picker's minimum and maximum are both 1.
        startMediaPickerWithFilePath(context, filePath, 1, requestCode);
    }

    private void startMediaPickerWithFilePath(final Context context, final String filePath, final int photoCount, final int requestCode) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    Log.i(TAG, "startMediaPickerWithFilePath: run: path: " + filePath);
                    // Runs on the background handler thread, so the Adapter is called off the main
                    // thread. The cast requires the caller to pass an Activity. With no adapter
                    // set, the request is dropped silently.
                    adapter.startPickerBySingle((Activity) context, requestCode, 1, photoCount, filePath);
                }
            }
        };
        handler.post(runnable);
    }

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
        // Copied into final locals so the anonymous Runnable can capture them.
        final int startPage_ = startPage;
        final int targetPage_ = targetPage;
        // Posted to the same handler as picker launches, so a move never overlaps another queued
        // move and the saved status is updated only after the move returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                com.dranoto.v2.ixritra.IxriTraEngine.getInstance().movePageSpread(context, getIxriTra(), startPage_, targetPage_);
                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(context, "movePageSpread");
            }
        });
    }

    public void unRegisterListener() {
        // Safe to call before any ExRunnable exists. The reference is kept, so a later call
        // cancels the same runnable again.
        if (runnable != null)
            runnable.cancel();
    }

    /**
     * Precedence: a book-wide RGB colour, then AUTO_CONTRAST, then the cover template's page
     * colour. With no book, or no match, it returns -1, which is the same int as Color.WHITE
     * (0xFFFFFFFF).
     */
    public int getBackgroundColor(Context context, int pageIndex, FunkyColorUtils.Callback callback) {
        int pageColor = -1;
        if (getIxriTra() != null) {
            CollectionMediaDescriptorDatabase.ColorOption co = getIxriTra().getBookAllPageBackground();
            Log.d(TAG, "getBackgroundColor: " + co);
            if (co != null) {
                if (co instanceof CollectionMediaDescriptorDatabase.ColorOption.Rgb) {
                    pageColor = ((CollectionMediaDescriptorDatabase.ColorOption.Rgb) co).getColor();
                    Log.d(TAG, "getBackgroundColor: " + ((CollectionMediaDescriptorDatabase.ColorOption.Rgb) co).getColor());
                    return pageColor;
                } else if (CollectionMediaDescriptorDatabase.ColorOption.AUTO_CONTRAST.toString().equals(co.toString())) {
                    Log.d(TAG, "getBackgroundColor: " + pageIndex);
                    // The contrast colour is computed asynchronously and delivered through the
                    // callback; the -1 returned here is only a placeholder.
                    FunkyColorUtils.calculateAverageComplimentColor(context, getIxriTra().getIxriTraId(), pageIndex, callback);
                    return pageColor;
                }
            }

            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
            if (coverLayout != null) {
                Log.d(TAG, "getBackgroundColor: " + coverLayout + " " + coverLayout.getPageColor());
                return coverLayout.getPageColor();
            }
        }
        return pageColor;
    }

    /**
     * Same precedence as getBackgroundColor, but always returns a drawable, white when nothing
     * else applies.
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
                    // White is shown until the callback delivers the computed contrast colour.
                    return new ColorDrawable(Color.WHITE);
                }
            }

            CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(context, getIxriTra().getCoverTemplate());
            if (coverLayout != null) {
                Log.d(TAG, "getBackgroundDrawable: " + coverLayout + " " + coverLayout.getPageColor());
                Log.i(TAG, "getBackgroundDrawable: coverLayout.getPageBG(): " + coverLayout.getPageBG());
                if (coverLayout.getPageBG() != null) {
                    try {
                        // A path containing the external storage root or the package name is read
                        // as a file; anything else is opened as an asset path. If either load
                        // throws, the template's plain page colour is used instead.
                        if (coverLayout.getPageBG().contains(Environment.getExternalStorageDirectory().getAbsolutePath()) || coverLayout.getPageBG().contains(context.getPackageName())) {
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), coverLayout.getPageBG());
                            Log.i(TAG, "getBackgroundDrawable: coverLayout.getPageBG(): " + coverLayout.getPageBG() + ", bitmapDrawable: " + bitmapDrawable);
                            return bitmapDrawable;
                        } else {
                            return new BitmapDrawable(context.getResources(), context.getAssets().open(coverLayout.getPageBG()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return new ColorDrawable(coverLayout.getPageColor());
                    }
                }
                return new ColorDrawable(coverLayout.getPageColor());
            }
        }
        return new ColorDrawable(Color.WHITE);
    }

    public boolean isGraphicPageBackground(Context context, int pageIndex) {
        try {
            if (getIxriTra() != null) {
                // Queries both pages of the spread, pageIndex and pageIndex + 1. The result is
                // true if either page uses THEME.
                List<CollectionMediaDescriptorDatabase.Page> pageList = com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
                if (pageList != null) {
                    Log.i(TAG, "isGraphicPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + pageIndex);
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            if (page.getPageBackground() != null) {
                                CollectionMediaDescriptorDatabase.ColorOption pageBackground = page.getPageBackground();
                                Log.i(TAG, "isGraphicPageBackground: pageBackground: " + pageBackground);
                                // Compared by identity, so only the THEME constant itself matches.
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
     * Returns the template's graphic page background, choosing a default template first when none
     * is set. Errors are logged and end in null.
     */
    public Drawable getGraphicPageBackground(Context context, int pageIndex) {
        try {
            if (getIxriTra() != null) {

                Log.i(TAG, "getGraphicPageBackground: getIxriTra().getCoverTemplate(): " + getIxriTra().getCoverTemplate());
                try {

                    if (getIxriTra().getCoverTemplate() == null) {
                        // With no template set, the first key of the cover list is saved as the
                        // template. Which key is first depends on the map's iteration order. An
                        // empty list throws, and the catch leaves the template unset.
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

                    // Unlike getBackgroundDrawable, there is no colour fallback here: a missing
                    // background or a failed load ends in null.
                    if (coverLayout.getPageBG() != null) {
                        try {
                            if (coverLayout.getPageBG().contains(Environment.getExternalStorageDirectory().getAbsolutePath()) || coverLayout.getPageBG().contains(context.getPackageName())) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), coverLayout.getPageBG());
                                Log.i(TAG, "getGraphicPageBackground: coverLayout.getPageBG(): " + coverLayout.getPageBG() + ", bitmapDrawable: " + bitmapDrawable);
                                return bitmapDrawable;
                            } else {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), context.getAssets().open((coverLayout.getPageBG())));
                                Log.i(TAG, "getGraphicPageBackground: return bitmapDrawable");
                                return bitmapDrawable;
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
     * Marks both pages of the spread as THEME with the given text colour and setting type, then
     * saves each page.
     */
    public void updateGraphicPageBackground(Context context, int pageIndex, int pageTextColor, String pageBgSettingType) {
        try {
            if (getIxriTra() != null) {
                List<CollectionMediaDescriptorDatabase.Page> pageList = com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.queryAll(context, getIxriTra().getIxriTraId(), new int[]{pageIndex, pageIndex + 1});
                if (pageList != null) {
                    Log.i(TAG, "updateGraphicPageBackground: pageList.size: " + pageList.size() + ", pageIndex: " + pageIndex);
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        try {
                            // A page is overwritten when the new setting comes from "user", or
                            // when the page's own setting is absent or not "user"
                            // (case-insensitive). So a user-chosen background is only replaced by
                            // another user setting, never by an automatic one.
                            if ((pageBgSettingType != null && pageBgSettingType.equalsIgnoreCase("user")) || (page.getPageBgSettingType() != null && !page.getPageBgSettingType().equalsIgnoreCase("user")) || (page.getPageBgSettingType() == null)) {
                                CollectionMediaDescriptorDatabase.ColorOption colorOption = CollectionMediaDescriptorDatabase.ColorOption.THEME;
                                page.setPageBackground(colorOption);
                                page.setTextColor(pageTextColor);
                                page.setPageBgSettingType(pageBgSettingType);
                                // Each page is saved on its own, and the per-page catch means one
                                // failure does not stop the other page of the spread.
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
        /**
         * Identifies the swapped pages by id and passes both image views, so the swap can be
         * animated between them.
         */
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
     * startPickerBySingle is invoked from the background handler thread; min and max bound how
     * many photos may be picked.
     */
    public interface Adapter {
        String[] getPathList(Intent data);

        void startPickerBySingle(Activity activity, int requestCode, int min, int max, String filePath);
    }

}
