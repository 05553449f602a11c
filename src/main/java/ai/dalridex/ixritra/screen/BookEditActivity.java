/*
 * Runs the photo book editing screen: the book's spreads are listed for deleting, adding and
 * reordering, with panels for page backgrounds, cover templates and one of up to three
 * auto-laid-out sizes, and a next button that leads to sign-in and checkout. The book, its
 * collection and all page edits live in the IxriTraUiEngine singleton, which this activity reads,
 * drives and redraws through BookEditPageAdapter. onCreate settles the product and book, startUI
 * builds the views and listeners, and onResume registers the engine callbacks whose collection
 * updates move the screen from analysing to editing. onPause drops the collection callback.
 */
package ai.dalridex.ixritra.screen;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.utils.debug.DebugButtonAdapter;
import ai.dalridex.ixritra.view.ZoomUtilsV26;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.LayoutEngine;
import com.dranoto.v2.ixritra.IxriTraEngine;
import java.lang.ref.WeakReference;
import ai.ixritra.aibooks.dialog.SimpleAlertDialog;
import ai.dalridex.ixritra.Constants;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import java.util.List;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import androidx.recyclerview.widget.GridLayoutManager;
import com.dranoto.os.ThreadFactory;
import ai.ixritra.aibooks.dialog.AddPageDialog;
import java.util.ArrayList;
import ai.ixritra.aibooks.imp.IMPUtils;
import android.content.Context;
import android.widget.HorizontalScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import android.app.Activity;
import android.preference.PreferenceManager;
import com.dranoto.lb.NativeLayoutBuilder;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.dialog.UpgradesDialog;
import ai.ixritra.aibooks.dialog.LowResolutionDialog;
import ai.ixritra.aibooks.dialog.ModifyDefaultTitleDialog;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.products.item.Upgrades;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import android.view.MotionEvent;
import ai.ixritra.aibooks.util.ToastUtils;
import java.util.Iterator;
import ai.ixritra.aibooks.dialog.ChangedToDefaultCoverDialog;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import androidx.fragment.app.FragmentPagerAdapter;
import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.v3.ixritra.style.Font;
import java.util.Map;

/**
 * Registered with BookEditPageAdapter as its item click listener, so a tap on a spread's add
 * control arrives in onItemClick with that spread's adapter position. State that must outlive one
 * callback, such as the edit mode, the one-shot flags and the zoom state, lives in the fields
 * below. The book itself is read from IxriTraUiEngine each time it is needed rather than kept
 * here.
 */
public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "BookEditActivity";
    /**
     * Shared by the template download path in startUI and by SaveProjectTask. showProgressDialog
     * creates it on first use and reuses it afterwards, so overlapping shows and hides act on one
     * dialog, and a single hide dismisses it for all of them.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Kept apart from mProgressDialog so the cover existence check in checkExistCover can show and
     * hide its own wait dialog without closing one that a download or a save has open.
     */
    public ProgressDialog mExistCoverProgressDialog;
    /**
     * Request codes for screens started from here, all handled in onActivityResult: an edit-page
     * result refreshes one row, REQUEST_CODE_SCROLL comes back from EditPageActivity with the
     * start page to scroll to, a cover edit rebuilds the template pager, a successful checkout
     * finishes this screen, and a successful sign-in saves the project and opens checkout.
     */
    public final static int REQUEST_CODE_EDIT_PAGE = 2001;
    public final static int REQUEST_CODE_SCROLL = 2003;
    public final static int REQUEST_CODE_COVER_EDIT = 2004;
    public final static int REQUEST_CODE_NEXT = 3001;
    public final static int REQUEST_CODE_LOGIN = 3002;




    /**
     * NOT_FIXED_LAYOUT is the analysing and size-choosing state, in which the book can still be
     * swapped for another of its size variants; FIXED_LAYOUT_AND_ENABLE_EDIT decides how back and
     * the bottom bar behave once editing is settled. startUI sets the mode from the intent, the
     * collection callback moves it to the fixed value once isDoneAnalysis holds, and
     * createIxriTraFromThePhotos puts it back to NOT_FIXED_LAYOUT.
     */
    enum EditBookMode {
        NOT_FIXED_LAYOUT,
        FIXED_LAYOUT_AND_ENABLE_EDIT
    }
    /**
     * The view fields below hold weak references filled by the matching getters, which call
     * findViewById again whenever the reference is null or has been cleared, so code reaches these
     * views only through the getters.
     */
    private WeakReference<ConstraintLayout> rootLayout;
    private EditBookMode currentEditBookMode;
    private WeakReference<TextView> tvActionbarTitle;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<LinearLayout> frm_next;
    private WeakReference<ConstraintLayout> frm_top_2nd_buttons;
    private WeakReference<CoordinatorLayout> frm_analysing;
    private WeakReference<TextView> tv_analysing;
    private WeakReference<TextView> tvLowResolutionWarning;
    private static final long ANIMATION_DOWNARROW_DURATIOIN = 7000;
    private WeakReference<LottieAnimationView> animation_downarrow;
    private WeakReference<ConstraintLayout> frm_done_analysis;
    private WeakReference<TextView> tv_done_analysis;
    private WeakReference<ConstraintLayout> frm_cover_edit;
    private WeakReference<ConstraintLayout> frm_cover_edit_tab;
    private WeakReference<ImageView> iv_cover_pager_arrow_left;
    private WeakReference<ImageView> iv_cover_pager_arrow_right;
    private WeakReference<ViewPager> view_pager_covers;
    private WeakReference<RecyclerView> rvPreviewPages_analysis;
    /**
     * Adapter position that onActivityResult refreshes when REQUEST_CODE_EDIT_PAGE returns; it
     * starts at -1, and notifyItemChanged is called with whatever value it holds at that moment.
     */
    private int updatingPagePosition = -1;
    private WeakReference<ImageView> ivActionbarBack_analysis;
    /**
     * Default shared preferences, assigned in startUI. onActionCheckAndCloseSlide reads it, and
     * its callers (the swipe controller and the next-button flow) are only wired up by startUI or
     * later, so the field is set by the time they run.
     */
    private SharedPreferences preferences;
    /**
     * Runs 7000 ms after the analysis-done banner appears: it ends the banner and its arrow
     * animation, restores the screen title, shows the next button and starts the help overlay.
     * When the screen is still resumed and the book is complete, it also builds the cover template
     * pager and, the first time only, opens the cover panel. Last it clears the layout engine's
     * analysing flag.
     */
    private Runnable animationDownArrowRunnable = new Runnable() {
        @Override
        public void run() {

            // Kept in its own try so a missing view or a failing help overlay does not stop the
            // template step or the analysing flag reset below.
            try {
                getFrmDoneAnalysis().setVisibility(View.GONE);
                getAnimationDownArrow().setVisibility(View.GONE);
                getActionbarTitle().setText(getResources().getString(R.string.txt_book_edit));
                getButtonNext().setVisibility(View.VISIBLE);
                startHelpJourney();
            }catch (Throwable e){
                e.printStackTrace();
            }

            try{
                // Checked so the fragment pager is not rebuilt and the cover tab not clicked on a
                // paused screen; in that case this step is skipped for this run.
                if(isActivityResumed){
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null
                            && IxriTraUiEngine.getInstance().getIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                        updateTemplateListView();

                        // needToShowTemplateListView makes the automatic opening of the cover
                        // panel happen at most once per activity instance; startUI and
                        // hideExistCoverProgressDialog test and clear the same flag, so whichever
                        // path gets there first wins.
                        if (needToShowTemplateListView) {
                            getButtonCoverEdit().performClick();
                            needToShowTemplateListView = false; 
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Runs after both try blocks, so the layout engine leaves analysing mode even if a
            // view step above threw.
            LayoutEngine.setAnalysing(false);
        }
    };
    /**
     * Armed by the collection callback while analysis progress is below 100 and consumed once the
     * collection completes, so the done banner, swipe setup and zoom setup run once per analysis.
     * startIxriTraUiEngineCallback clears it on every resume, so a book that finishes while the
     * screen is paused gets no banner.
     */
    private boolean needToShowCompleteDialog = false;
    /**
     * Guards the add-spread result callback so one picker result adds at most one spread;
     * onItemClick clears it just before the picker is launched.
     */
    private boolean isAddedSpread = false;
    private BookEditPageAdapter previewPageAdapter;
    /**
     * Selected product id stored by updateTemplateListView before it creates CoverLabelsAdapter;
     * the adapter's getItem builds each label fragment with this value, so it has to be set before
     * the adapter is attached.
     */
    private int productId;
    private ColorPickerAdapterV3 colorPickerAdapter;
    private WeakReference<FloatingActionButton> iv_gallery_button;
    private WeakReference<ConstraintLayout> frm_book_orientations;
    private WeakReference<ConstraintLayout> frm_book_size;
    private WeakReference<ConstraintLayout> frm_background;
    private WeakReference<ImageView> ivActionbarBack;
    private WeakReference<TextView> text_progress;
    private WeakReference<ProgressBar> progress_bar;
    /**
     * Last book progress for which the preview list was rebuilt during analysis; the callback
     * calls updatePreviewPageNumberList only when the book's progress differs from it, which
     * limits redraws to real progress steps.
     */
    private int previousProgress;
    private WeakReference<ConstraintLayout> frm_book_portrait;
    private WeakReference<TextView> tvSmallBook;
    private WeakReference<RecyclerView> rv_background;
    private WeakReference<TextView> tvAutoBook;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    /**
     * Created once, by setSwipeForRecyclerView, and only for a completed book; it starts with
     * editing off and allows a drag only between a touch down and a touch up on a spread's
     * rearrange handle.
     */
    private SwipeController swipeController;
    /**
     * Returned by ZoomUtilsV26.prepareZoom in startUI or in the completion branch of the
     * collection callback; onBackPressed passes it to ZoomUtilsV26.onComplete to leave zoom.
     */
    private ZoomUtilsV26.ZoomState zoomState;
    /**
     * True between onActionZoomStart and onActionZoomEnd; while set, the back key ends the zoom
     * instead of leaving the screen.
     */
    private boolean isZoomInState = false;
    private DebugButtonAdapter debugButtonAdapter;
    private CoverLabelsAdapter coverLabelsAdapter;
    private WeakReference<View> vPreviewPages;
    private WeakReference<RecyclerView> rvPreviewPages;
    private static final boolean ENABLE_DEBUG_BUTTON = false;
    private WeakReference<ImageView> ivActionbarDebug;
    private WeakReference<ConstraintLayout> frm_book_size_tab;
    private WeakReference<ConstraintLayout> frm_book_size_auto;
    private WeakReference<TextView> tvPrice;
    private WeakReference<ConstraintLayout> frm_orientation_tab;
    private WeakReference<ConstraintLayout> frm_book_square;
    private WeakReference<ConstraintLayout> frm_background_tab;
    /**
     * Set by the three book-size buttons just before they call startUI, so the rebuilt screen
     * reopens the size panel; startUI clears it right after using it.
     */
    private boolean isNeedToShowBookSizeButtons;
    /**
     * Makes switchToRecommentedBook run once per activity instance; it is set at the very start of
     * that method, before any check, so a switch that finds nothing to do or fails is not tried
     * again.
     */
    private boolean isSwitchedToRecommendedBook = false;
    private boolean needToShowTemplateListView = true;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the UI
     * thread; it schedules the automatic hide of the low-resolution warning.
     */
    private Handler lowResolutionWarningHandler = new Handler();
    /**
     * Posted 5000 ms after showLowResolutionWarningMessage shows the warning; it hides the text
     * only if it is still visible, so if a tap already hid it this does nothing.
     */
    private Runnable lowResolutionWarningRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
                    getTvLowResolutionWarning().setVisibility(View.GONE);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Schedules animationDownArrowRunnable; the callback removes any pending run before posting,
     * so at most one run is waiting.
     */
    private Handler animationDownArrowHandler = new Handler();
    /**
     * Set in onResume and cleared in onPause; animationDownArrowRunnable reads it to skip fragment
     * and click work on a paused screen.
     */
    private boolean isActivityResumed = false;
    /**
     * Makes the cover template default, the font map task and the page text colour in the
     * collection callback run once per activity instance, on the first update that finds a book
     * and gets through without an exception.
     */
    private boolean isSetFontToUiLib;
    /**
     * Attached to the main preview list together with swipeController in setSwipeForRecyclerView;
     * the rearrange handle starts drags through it, so it stays null until the book is complete.
     */
    private ItemTouchHelper itemTouchhelper;
    /**
     * Order matters here: the layout must be set before any view getter runs, the product and book
     * must be in place before startUI reads product settings and builds the adapter, and
     * checkAndCopyIxriTra runs last, so it may swap the engine's book for a copy after the screen
     * has been built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_edit);

        // A book opened with no product chosen in this run (the auto-book's notice, the older
        // home) is edited as the product it records, else as the catalogue's photo book.
        if (getStoryApplication().getSelectedProduct() == null) {
            // When the in-memory catalogue is empty it is filled from the cache first, since both
            // lookups below read it.
            if (ProductUtils.getProductMap().isEmpty()) {
                ProductUtils.loadProductsFromCache(this);
            }
            CollectionMediaDescriptorDatabase.IxriTra book = IxriTraUiEngine.getInstance().getIxriTra();
            // With no book in the engine, the id saved by onSaveInstanceState is used to load the
            // book from the database, so a recreated screen can still find the book's product.
            if (book == null && savedInstanceState != null && savedInstanceState.getString("ixritraId") != null) {
                book = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, savedInstanceState.getString("ixritraId"));
            }
            // The book's product id is looked up in the SKU map; a null book, a null id or an
            // unknown SKU leaves product null, and the loop then takes the first catalogued
            // product for which ProductUtils.isIxriTra is true, in the map's iteration order. If
            // none matches, the selected product stays null.
            Product product = book == null || book.getProductId() == null ? null : ProductUtils.getProductSkuMap().get(book.getProductId());
            for (Product catalogued : ProductUtils.getProductMap().values()) {
                if (product == null && ProductUtils.isIxriTra(catalogued)) {
                    product = catalogued;
                }
            }
            getStoryApplication().setSelectedProduct(product);
            // Its cover templates: those downloaded before, and the store's, as the photo book
            // picker fetches them once a product is chosen. Each thumbnail that lands lays its
            // cover out on the engine's setting, so that is set first, as no cover is laid out yet.
            CoverLayoutEngine.setDefaultLayoutSetting();
            TemplateUtil.loadCoverTemplates(this, product);
            TemplateUtil.checkAndDownloadDefaultCover(this, null);
        }

        // Settings the layout engines read for this book: covers come from downloaded templates,
        // and the lay-flat flag follows the selected product.
        CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
        IxriTraEngine.setLayFlatBook(ProductUtils.isLayflatBookForSelectedProduct(this));
        try{
            // Colours the status bar; wrapped in a try so a window that refuses the flag or the
            // colour does not stop onCreate.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));
        }catch (Exception e){
            e.printStackTrace();
        }

        // Restore the photo book after the activity was recreated
        if (savedInstanceState != null) {
            // Recreation path: the book is reloaded by the id saved in onSaveInstanceState and
            // pushed back into the engine together with its source collection; any failure here is
            // only logged, and startUI then works with whatever the engine holds.
            try {
                if (ProductUtils.getProductMap().isEmpty()) {
                    ProductUtils.loadProductsFromCache(this);
                }

                String ixritraId = savedInstanceState.getString("ixritraId");
                Log.i(TAG, "onCreate: ixritraId: " + ixritraId);

                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(
                        this,
                        ixritraId);

                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithBook = CollectionMediaDescriptorDatabase.Collections.query(
                        this,
                        ixriTra.getSourceCollectionId(),
                        true);

                // With hide_book_category only the book is restored, and startUI reads the same
                // extra to start in the fixed editing mode; otherwise the whole collection is set
                // again, so the collection callback can follow its analysis and size variants.
                if (getIntent().getBooleanExtra("hide_book_category", false)) {
                    if (ixriTra != null) {
                        Log.i(TAG, "onCreate: setIxriTra");
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    } else {
                        Log.i(TAG, "onCreate: ixritra is null!");
                    }

                } else {
                    Log.i(TAG, "onCreate: setCurrentCollection");
                    IxriTraUiEngine.getInstance().setCurrentCollection(this, collectionWithBook, false);
                }

                // Both engine switches are set only on this recreation path, before the cover
                // templates of the selected product are loaded again for the pager.
                CoverLayoutEngine.setLocalTargetFromJSON(true);
                IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);

                TemplateUtil.loadCoverTemplates(this, getStoryApplication().getSelectedProduct());
            }catch (Throwable e){
                e.printStackTrace();
            }

        }

        // Applied on every create: the engine's resource store hides its default cover and covers
        // are laid out with the DALRIDEX layout type.
        IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);
        IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);

        try {
            // Refreshes the book information TemplateUtil keeps; a failure is logged and does not
            // block building the screen.
            TemplateUtil.updateIxritraInformation(this);
        }catch (Throwable e){
            e.printStackTrace();
        }

        startUI();

        checkAndCopyIxriTra();
    }
    /**
     * Saves only the current book's id under ixritraId, which onCreate reads back; with no current
     * book the call throws, the exception is logged and no id is stored.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            Log.i(TAG, "onSaveInstanceState: " +" ixritraId: " + IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
            outState.putString("ixritraId", IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * Back is handled in priority order: an open tips pager is closed, an active zoom is ended, a
     * book in the fixed editing mode is left with RESULT_OK, and during analysis the screen just
     * finishes.
     */
    @Override
    public void onBackPressed() {
        if (getFrmTipsPager().getVisibility() == View.VISIBLE) {
            getButtonCloseTips().performClick();
        } else if (isZoomInState) {
            // Ending the zoom through ZoomUtilsV26 leads to onZoomEnd, which restores the panels
            // and buttons that onActionZoomStart hid; the other callbacks only log or do nothing.
            ZoomUtilsV26.onComplete(zoomState, new ZoomUtilsV26.Callback() {
                @Override
                public void onZoomStart() {
                    Log.i(TAG, "onBackPressed: onZoomStart: ");
                }

                @Override
                public void onZoomEnd() {
                    Log.i(TAG, "onBackPressed: onZoomEnd: ");
                    onActionZoomEnd();
                }

                @Override
                public void onScrollChanged(float distanceX, float distanceY) {

                }

                @Override
                public void onZoomChanged(float zoom) {

                }

                @Override
                public void onSingleTapConfirmed() {
                    Log.i(TAG, "onBackPressed: onSingleTapConfirmed: ");
                }
            });
        } else if (currentEditBookMode == EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT) {

            try {
                // A book whose edit status is SAVED has its print project written first, off the
                // main thread by SaveProjectTask, and the screen finishes only when the task's
                // callback runs; any other book finishes at once. In both cases the analytics
                // events follow the finish call.
                if(IxriTraUiEngine.getInstance().getIxriTra().getUserEditStatus() == CollectionMediaDescriptorDatabase.UserEditStatus.SAVED){
                    new SaveProjectTask(new RenderCallback(){
                        
                        @Override
                        public void onRenderBitmapComplete(Bitmap bitmap) {
                            
                            setResult(RESULT_OK);
                            finish();

                            UserDataAnalyticsUtils.logEvent("tap_back_in_book_edit");
                            AppsFlyerUtils.trackEvent(BookEditActivity.this, "tap_back_in_book_edit");
                        }
                    }).execute();
                }else{
                    setResult(RESULT_OK);
                    finish();

                    UserDataAnalyticsUtils.logEvent("tap_back_in_book_edit");
                    AppsFlyerUtils.trackEvent(this, "tap_back_in_book_edit");
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            // Finishing without setResult leaves the caller with the default cancelled result.
            finish();
        }
    }
    /**
     * Copies the current photo book when it already belongs to a saved project,
     * unless the saved project itself is being opened.
     */
    private void checkAndCopyIxriTra() {
        Log.i(TAG, "checkAndCopyIxriTra+");
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (ixriTra != null) {
            Log.i(TAG, "checkAndCopyIxriTra: ixriTra id = " + ixriTra.getIxriTraId());
            PrintProject project = PrintProjectDatabaseHelper.getProjectByIxritraId(this, ixriTra.getIxriTraId());
            Log.i(TAG, "checkAndCopyIxriTra: project = " + project);
            if (project != null) {
                boolean openSavedProject = getIntent().getBooleanExtra("open_saved_project", false);
                Log.i(TAG, "checkAndCopyIxriTra: openSavedProject = " + openSavedProject);
                if (!openSavedProject) {
                    CollectionMediaDescriptorDatabase.IxriTra newIxriTra = ixriTra.editor().copy(this);
                    if (newIxriTra != null) {
                        Log.i(TAG, "checkAndCopyIxriTra: newIxriTra id = " + newIxriTra.getIxriTraId());
                        newIxriTra.editor().updateUserEditStatusToNew(this);
                        IxriTraUiEngine.getInstance().setIxriTra(newIxriTra);
                    } else {
                        Log.i(TAG, "checkAndCopyIxriTra: newIxriTra is null");
                    }
                } else {
                    ((StoryApplication) getApplication()).setSelectedProduct(project.getProduct());
                }
            }
        } else {
            Log.i(TAG, "checkAndCopyIxriTra: ixritra is null");
        }
    }
    /**
     * Creates or updates the print project of the current photo book and saves its cover.
     */
    private PrintProject saveProject() {
        Log.i(TAG, "saveProject+");
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (ixriTra != null) {
            updateTitle();
            Log.i(TAG, "saveProject: ixriTra id = " + ixriTra.getIxriTraId());
            PrintProject existingProject = PrintProjectDatabaseHelper.getProjectByIxritraId(this, ixriTra.getIxriTraId());
            Log.i(TAG, "saveProject: project = " + existingProject);
            if (existingProject == null) {
                PrintProject project = new PrintProject();
                project.setState(PrintProject.State.SAVED);
                project.setCreatedTime(System.currentTimeMillis());
                project.setTitle(ixriTra.getTitle());
                project.setIxritraId(ixriTra.getIxriTraId());
                Product selectedProduct = ((StoryApplication) getApplication()).getSelectedProduct();
                if (selectedProduct != null) {
                    project.setProductId(selectedProduct.getId());
                }
                PrintProjectDatabaseHelper.saveProject(project, this);
                TemplateUtil.saveCoverForBooks(this, ixriTra, project);
                return project;
            }
            existingProject.setTitle(ixriTra.getTitle());
            existingProject.setIxritraId(ixriTra.getIxriTraId());
            PrintProjectDatabaseHelper.updateProject(existingProject, this);
            TemplateUtil.saveCoverForBooks(this, ixriTra, existingProject);
            return existingProject;
        }
        return null;
    }
    /**
     * Switches the book to the size variant for a category: index 0 of the loaded parameters for
     * BASIC, 1 for RECOMMENDED and 2 for any other category, then rebuilds the screen with
     * startUI. The runnable runs directly on the calling thread, and startUI touches views, so
     * this must be called on the UI thread; the parameter list needs at least three entries.
     */
    private void onSwitchBookCategory(final StoryApplication.BookCategory bookCategory) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getStoryApplication();
                StoryApplication.setBookCategory(bookCategory);
                List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                Log.i(TAG, "onSwitchBookCategory: run: ixriTraParameters.size: " + ixriTraParameters.size());
                if (bookCategory == StoryApplication.BookCategory.BASIC) {
                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(0));
                } else if (bookCategory == StoryApplication.BookCategory.RECOMMENDED) {
                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(1));
                } else {
                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(2));
                }
                startUI();
            }
        };
        runnable.run();
    }
    /**
     * Each resume points the engine's shared click adapters and the collection callback at this
     * activity again, since onPause clears the callback, and rebuilds the colour picker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityResumed = true;


        try {
            // Locks the screen to portrait on every resume; a failure is only logged.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Validation and the permission check run before any adapter is registered;
        // checkPermissionAndCloseAllActivity gets LaunchActivity's class name and the permission
        // list from Constants.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);


        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, LaunchActivity.class.getName(), Constants.PERMISSIONS);
        // Posted to the next-button view so it runs after pending layout: the cover row's control
        // builder is reset and the whole list redrawn, so cover and page rows show the book's
        // current state on return from another screen.
        getButtonNext().post(new Runnable() {
            @Override
            public void run() {
                if (previewPageAdapter != null) {
                    try {
                        if (previewPageAdapter.getCurrentHolder(0) != null) {
                            previewPageAdapter.getCurrentHolder(0).resetCoverControlBuilder();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    previewPageAdapter.notifyDataSetChanged();
                }
            }
        });
        // Row-level actions from the preview list: onClickDelete refuses protected spreads or
        // going below the product's minimum page count, the rearrange handle turns drag editing on
        // and off, and onCloseSlide closes any swiped-open row.
        IxriTraUiEngine.getInstance().setListClickAdapter(new IxriTraUiEngine.ListClickAdapter() {
            @Override
            public void onCheckedChanged(final int pageNumber, String collectionId) {

            }

            @Override
            public void onClickUngroup(int pageNumber, String groupUUID) {

            }


            @Override
            public void onClickDelete(View v, int pageNumber) {
                try {
                    Log.i(TAG, "onClickDelete: position: " + pageNumber + ", getNumberOfPages(): " + IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The value 1 is never deleted; the dialog's OK also closes any swiped-open row.
                if (pageNumber == 1) {
                    new SimpleAlertDialog(BookEditActivity.this, getResources()
                            .getString(R.string.txt_oops_), getResources()
                            .getString(R.string.txt_the_first_and_last_pages_cannot_be_ndeleted),
                            getResources().getString(R.string.txt_big_okay), new SimpleAlertDialog.ClickListener() {
                        @Override
                        public void onClickOkay() {
                            onActionCloseSlide();
                        }
                    }).show();
                    return;
                }
                // For a product that starts on a single page, the value (pages + 1) / 2 is refused
                // with the same first-and-last message; for a 25-page book that is 13.
                if (pageNumber == (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() + 1) / 2
                        && ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this)) {
                    new SimpleAlertDialog(BookEditActivity.this, getResources()
                            .getString(R.string.txt_oops_), getResources()
                            .getString(R.string.txt_the_first_and_last_pages_cannot_be_ndeleted),
                            getResources().getString(R.string.txt_big_okay), new SimpleAlertDialog.ClickListener() {
                        @Override
                        public void onClickOkay() {
                            onActionCloseSlide();
                        }
                    }).show();
                    return;
                }

                // Refuses when deleting would leave pages - 1 at or below the product minimum:
                // with 21 pages and a minimum of 20, 21 - 1 = 20 is not above 20, so nothing is
                // deleted. The same pages - 1 count is what the size buttons display.
                if (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1 <= ProductUtils.getMinPagesForSelectedProduct(BookEditActivity.this)) {
                    String message = String.format(getString(R.string.txt_you_need_at_least__d_pages), ProductUtils.getMinPagesForSelectedProduct(BookEditActivity.this));
                    new SimpleAlertDialog(BookEditActivity.this, getResources()
                            .getString(R.string.txt_oops_), message, getResources().getString(R.string.txt_big_okay), new SimpleAlertDialog.ClickListener() {
                        @Override
                        public void onClickOkay() {
                            onActionCloseSlide();
                        }
                    }).show();
                    return;
                }

                // removePage uses this value as an index into the preview list to find the
                // spread's start page.
                removePage(pageNumber);
            }

            // A touch on the rearrange handle turns editing on in the swipe controller and starts
            // a drag of that row; without the handle the controller keeps editing off, so rows
            // cannot be dragged. Nothing happens before setSwipeForRecyclerView has created the
            // controller.
            @Override
            public void onTouchDownRearrangeHandle(int pageNumber) {
                Log.i(TAG, "onTouchDownRearrangeHandle: position: " + pageNumber);
                Log.i(TAG, "onTouchDownRearrangeHandle: position: " + pageNumber);
                if (swipeController != null) {
                    final BookEditPageViewHolder editPageViewHolder = previewPageAdapter.getCurrentHolder(pageNumber);
                    swipeController.setAllowEdit(true);
                    itemTouchhelper.startDrag(editPageViewHolder);
                }

            }

            // Lifting the finger turns editing off again; the move itself has already been applied
            // step by step through onChangePagePosition.
            @Override
            public void onTouchUpRearrangeHandle(int pageNumber) {
                Log.i(TAG, "onTouchUpRearrangeHandle: position: " + pageNumber);

                if (swipeController != null) {
                    swipeController.setAllowEdit(false);
                }
            }

            @Override
            public void onCloseSlide(int pageNumber) {
                Log.i(TAG, "onCloseAllSlide: position: " + pageNumber);
                onActionCloseSlide();
            }
        });

        // Page taps open an editor only once the adapter allows editing, which startUI or the
        // completion callback turns on for a completed book.
        IxriTraUiEngine.getInstance().setPageClickAdapter(new IxriTraUiEngine.PageClickAdapter() {
            @Override
            public void onClickPage(int pageNumber) {
                Log.i(TAG, "onClickPage: pageNumber: " + pageNumber);
                if (previewPageAdapter != null && previewPageAdapter.isAllowEdit()) {
                    // -3 and -2 are the cover pages, edited in EditCoverActivity
                    if (pageNumber == -3 || pageNumber == -2) {
                        final Intent intent = new Intent(BookEditActivity.this, EditCoverActivity.class);
                        intent.putExtra("disable_next_button", true);
                        // The focus index handed to EditCoverActivity depends on reading
                        // direction: for a right-to-left book -3 maps to 0 and -2 to 1, otherwise
                        // -3 maps to 1 and -2 to 0.
                        if(ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this)){
                            intent.putExtra("current_focus_index", pageNumber == -3 ? 0 : 1);
                        }else{
                            intent.putExtra("current_focus_index", pageNumber == -3 ? 1 : 0);
                        }
                        try {
                            intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        startActivityForResult(intent, REQUEST_CODE_COVER_EDIT);
                        UserDataAnalyticsUtils.logEvent("tap_cover_editing");
                        AppsFlyerUtils.trackEvent(BookEditActivity.this, "tap_cover_editing");
                    } else {
                        // Any other page number opens EditPageActivity for that page; it is
                        // started with REQUEST_CODE_SCROLL, and onActivityResult then scrolls the
                        // list to the spread holding the returned currentStartPageNumber.
                        Intent intent = new Intent(BookEditActivity.this, EditPageActivity.class);
                        intent.putExtra("pageNumber", pageNumber);
                        try {
                            intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                        startActivityForResult(intent, REQUEST_CODE_SCROLL);

                    }
                }

            }

            @Override
            public void onClickEditCover() {

            }

            // A long press on a photo turns delete-photo mode off on every middle row through
            // unSelectPhoto.
            @Override
            public void onLongClickPhoto() {
                Log.i(TAG, "onLongClickPhoto: ");
                unSelectPhoto();
            }

            @Override
            public void onClickPerfectClear() {

            }

            @Override
            public void onClickColoringPages() {

            }
        });

        // Reactions to edits inside a spread: the add button records the current page index, and
        // onAddedPhoto rebuilds the page rectangles of the spread that got a photo and reapplies
        // its background.
        IxriTraUiEngine.getInstance().setEditPageClickAdapter(new IxriTraUiEngine.EditPageClickAdapter() {
            @Override
            public void onClickAddButton() {
                Log.i(TAG, "onClickAddButton: ");
                // Stores -4 as the app's current page index, the same value onItemClick stores
                // before adding a spread.
                getStoryApplication().setCurrentPageIndex(-4);
            }

            @Override
            public void onAddedPhoto(int pageNumber) {
                Log.i(TAG, "onAddedPhoto: pageIndex: " + pageNumber);
                try {
                    // Page rectangles are built from the odd page of the pair: an even page steps
                    // back one, so 6 gives 5 while 7 stays 7.
                    final int buildPageNumber = pageNumber % 2 == 0 ? pageNumber - 1 : pageNumber;
                    IxriTraUiEngine.getInstance().createPageRectList(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), buildPageNumber, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                        @Override
                        public void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList) {
                            // Posted to the main looper so the background update and the adapter
                            // redraw happen on the UI thread, whichever thread delivers
                            // onRectCreated.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The spread keeps the kind of background it already has:
                                        // an auto background is recomputed and redrawn when its
                                        // colour is ready, a solid colour is reapplied with its
                                        // current value, and anything else gets the theme graphic
                                        // with the default page text colour.
                                        if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, buildPageNumber)) {
                                            Log.i(TAG, "onActivityResult: add spread: Auto bg");
                                            IxriTraUiEngine.getInstance().updateAutoPageBackground(BookEditActivity.this, buildPageNumber, "auto", new FunkyColorUtils.Callback() {
                                                @Override
                                                public void onReady(int pgNumber, int color) {
                                                    previewPageAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        } else if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, buildPageNumber)) {
                                            final int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, buildPageNumber);
                                            Log.i(TAG, "onActivityResult: add spread: Color bg backgroundColor: " + backgroundColor);
                                            IxriTraUiEngine.getInstance().updateColorPageBackground(BookEditActivity.this, backgroundColor, buildPageNumber, "color");
                                            previewPageAdapter.notifyDataSetChanged();
                                        } else {
                                            Log.i(TAG, "onActivityResult: add spread: Graphic bg");
                                            IxriTraUiEngine.getInstance().updateGraphicPageBackground(BookEditActivity.this, buildPageNumber, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");
                                            previewPageAdapter.notifyDataSetChanged();
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }


            }

            @Override
            public void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page) {

            }

            @Override
            public void onUnSelectePhoto() {

            }
        });


        Log.i(TAG, "onResume: ");
        // Registered on every resume because onPause sets the callback to null; until then
        // collection updates do not reach this screen.
        startIxriTraUiEngineCallback();
        // Rebuilt on each resume so its selection matches the book's current background kind.
        initColorPicker();
        // Screen analytics are sent only outside the analysing mode.
        if (currentEditBookMode != EditBookMode.NOT_FIXED_LAYOUT) {
            UserDataAnalyticsUtils.setScreenName(BookEditActivity.this, "BookEditActivity", "screen_book_edit");
            UserDataAnalyticsUtils.logEvent("resume_screen_book_edit");
            AppsFlyerUtils.trackEvent(BookEditActivity.this, "resume_screen_book_edit");
        }
    }
    /**
     * Clearing the engine callback stops collection updates from touching views while the screen
     * is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause: ");
        isActivityResumed = false;
        IxriTraUiEngine.getInstance().setCallback(null);
    }
    /**
     * Installs the collection callback the engine calls on each update. Every update is handled on
     * the UI thread in steps, each in its own try: sync the book's aspect ratios and product id
     * with the selected product; once, set the default cover template, fonts and page text colour;
     * then either show analysis progress or, for a completed collection, enable editing, show the
     * done banner and move to the fixed mode. updateLayoutAndButton ends every update.
     */
    private void startIxriTraUiEngineCallback() {
        Log.i(TAG, "startIxriTraUiEngineCallback: + ");

        // Cleared on every registration, so the done banner only follows an analysis seen below
        // 100 percent after this resume.
        needToShowCompleteDialog = false;

        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback() {
            @Override
            public void onCollectionUpdated(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                // Moved to the UI thread because the handler touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                // make sure new aspect ratio is current
                                float pageAspectRatio = IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio();
                                // Floats are compared exactly, so any difference between the
                                // stored and the product's ratio triggers an update; the cover
                                // ratio below follows the same rule.
                                float newPageAspectRatio = ProductUtils.getPageAspectRatioForSelectedProduct(BookEditActivity.this);
                                Log.i(TAG, "startIxriTraUiEngineCallback: run: pageAspectRatio: " + pageAspectRatio
                                        + ", newPageAspectRatio: " + newPageAspectRatio);
                                if (pageAspectRatio != newPageAspectRatio) {
                                    Log.i(TAG, "startIxriTraUiEngineCallback: run: >> updatePageAspectRatio");
                                    IxriTraUiEngine.getInstance().updatePageAspectRatio(BookEditActivity.this, newPageAspectRatio);
                                }
                                float coverAspectRatio = IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio();
                                float newCoverAspectRatio = ProductUtils.getCoverAspectRatioForSelectedProduct(BookEditActivity.this);
                                Log.i(TAG, "startIxriTraUiEngineCallback: run: coverAspectRatio: " + coverAspectRatio
                                                + ", newCoverAspectRatio: " + newCoverAspectRatio);
                                if (coverAspectRatio != newCoverAspectRatio) {
                                    Log.i(TAG, "startIxriTraUiEngineCallback: run: >> updateCoverAspectRatio");
                                    IxriTraUiEngine.getInstance().updateCoverAspectRatio(BookEditActivity.this, newCoverAspectRatio);
                                }
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        try {
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                // make sure new productId is current
                                String productId = IxriTraUiEngine.getInstance().getIxriTra().getProductId();
                                // The book's product id is replaced when it has none, even if the
                                // product's id is also null, or when both exist and differ
                                // ignoring case; a product with no id never overwrites an existing
                                // one.
                                String newProductId = ProductUtils.getProductIdForSelectedProduct(BookEditActivity.this);
                                Log.i(TAG, "startIxriTraUiEngineCallback: run: productId: " + productId
                                        + ", newProductId: " + newProductId);
                                if (productId == null || (productId != null && newProductId != null && !productId.equalsIgnoreCase(newProductId))) {
                                    Log.i(TAG, "startIxriTraUiEngineCallback: run: >> newProductId");
                                    IxriTraUiEngine.getInstance().updateProductId(BookEditActivity.this, newProductId);
                                }
                            }

                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        try {
                            // Runs once per instance, on the first update that finds a book; a
                            // null selected product throws before the flag is set, the exception
                            // is logged below, and the step runs again on the next update.
                            if (!isSetFontToUiLib && IxriTraUiEngine.getInstance().getIxriTra() != null) {

                                int selectedProductId = getStoryApplication().getSelectedProduct().getId();

                                // A product with a default template in TemplateUtil uses that
                                // template's id; otherwise the first entry of the engine's cover
                                // list, in its iteration order, is used. Either way the template
                                // is only set when the book has none yet.
                                if (TemplateUtil.getMapDefaultCoverTemplate().get(selectedProductId) != null) {

                                    if (IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() == null) {
                                        IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, TemplateUtil.getMapDefaultCoverTemplate().get(selectedProductId).getId(), true);
                                    }
                                } else {
                                    // set default cover template
                                    CoverLayoutEngine.CoverLayout defaultCoverTemplate = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0];
                                    if (defaultCoverTemplate != null && IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() == null) {

                                        IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, defaultCoverTemplate.getName(), true);
                                    }
                                }

                                try {
                                    // set font for book
                                    if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                        // Loads the fonts of the book's cover template in the
                                        // background and rebuilds the preview list when they are
                                        // ready.
                                        new TemplateUtil.SetBookFontsMapTask(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable() {
                                            @Override
                                            public void run() {
                                                if (previewPageAdapter != null) {
                                                    previewPageAdapter.updatePreviewPageNumberList("complete SetBookFontsMapTask");
                                                }
                                            }
                                        }).execute();
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                // set page text color
                                try {

                                    IxriTraUiEngine.getInstance().setPageTextColor(TemplateUtil.getDefaultPageTextColor(BookEditActivity.this));

                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                isSetFontToUiLib = true;
                            }

                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        try {
                            // Completed branch: the test is on the collection's status, while the
                            // bar value comes from the update passed in, and the bar only moves
                            // forward.
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                                    IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {

                                int intBookProgress = collection.getCurrentProgress() != null ? collection.getCurrentProgress().intValue() : 0;

                                if (intBookProgress > getProgressBar().getProgress()) {
                                    getProgressBar().setProgress(intBookProgress);
                                }

                                // At 100 percent the adapter allows editing, the analysing panel
                                // is hidden and the gallery button shown, each visibility changed
                                // only when it differs.
                                if (previewPageAdapter != null && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCurrentProgress() >= 100) {
                                    previewPageAdapter.setAllowEdit(true);

                                    // hide progress, show button
                                    if (getFrmAnalysing().getVisibility() == View.VISIBLE) {
                                        getFrmAnalysing().setVisibility(View.GONE);
                                    }

                                    if (getButtonGallery().getVisibility() == View.GONE) {
                                        getButtonGallery().setVisibility(View.VISIBLE);
                                    }

                                    // Runs once per armed analysis: shows the done banner with the
                                    // discarded photo count, schedules animationDownArrowRunnable,
                                    // logs a manual or automatic creation, checks that the cover
                                    // template exists, and sets up swipe and zoom now that the
                                    // book is complete.
                                    if (needToShowCompleteDialog) {
                                        Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run: >> show complete dialog");
                                        needToShowCompleteDialog = false;
                                        previewPageAdapter.updatePreviewPageNumberList("complete dialog");

                                        try {
                                            int numOfPhotos = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getNumberOfPhotos().intValue();
                                            int numOfPhotosSelected = IxriTraUiEngine.getInstance().getIxriTra().getSelectedPhotoCount().intValue();
                                            // Discarded photos are the collection's photos minus
                                            // those the book selected, never below zero: 120
                                            // photos with 80 selected shows 40, and 30 photos with
                                            // 35 selected shows 0.
                                            getTvDoneAnalysis().setText(String.format(getResources().getString(R.string.txt__d_photos_were_discarded___review_the_selection_at_anytime_by__tapping_the_bottom_right_icon_), (Math.max(0, numOfPhotos - numOfPhotosSelected))));
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        getActionbarTitle().setText(getResources().getString(R.string.txt_ai_magic_done_));
                                        getFrmDoneAnalysis().setVisibility(View.VISIBLE);
                                        getAnimationDownArrow().setVisibility(View.VISIBLE);

                                        // Removing before posting keeps a single pending run;
                                        // after 7000 ms it hides the banner and shows the next
                                        // button.
                                        animationDownArrowHandler.removeCallbacks(animationDownArrowRunnable);
                                        animationDownArrowHandler.postDelayed(animationDownArrowRunnable, 7000);

                                        // MANUAL_SELECT_ALL and FAST_MANUAL collections count as
                                        // manual creations; any other or missing event type counts
                                        // as automatic.
                                        if (IxriTraUiEngine.getInstance().getCollectionWithIxriTra() != null && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType() != null &&
                                                (IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType().equals("MANUAL_SELECT_ALL") || IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType().equals("FAST_MANUAL"))) {
                                            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_IXRITRA_CREATED_MANUAL);
                                        } else {
                                            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_IXRITRA_CREATED_AUTO);
                                        }

                                        Log.i(TAG, "startIxriTraUiEngineCallback: >> checkExistCover");
                                        // false: the cover check runs without its wait dialog and
                                        // does not open the template panel when it finishes.
                                        checkExistCover(false);

                                        // setSwipeForRecyclerView does nothing if the controller
                                        // already exists; zoom is prepared here with the same
                                        // arguments startUI uses for a book that is already
                                        // complete.
                                        setSwipeForRecyclerView();
                                        zoomState = ZoomUtilsV26.prepareZoom(BookEditActivity.this
                                                , getViewPreviewPages()
                                                , getRecyclerViewPreviewPages()
                                                , new ZoomUtilsV26.Callback() {
                                                    @Override
                                                    public void onZoomStart() {
                                                        Log.i(TAG, "onZoomStart: ");
                                                        onActionZoomStart();
                                                    }

                                                    @Override
                                                    public void onZoomChanged(float currentScale) {

                                                    }

                                                    @Override
                                                    public void onZoomEnd() {
                                                        Log.i(TAG, "onZoomEnd: ");
                                                        onActionZoomEnd();
                                                    }

                                                    @Override
                                                    public void onSingleTapConfirmed() {
                                                        Log.i(TAG, "onSingleTapConfirmed: ");

                                                        try {
                                                            hideAllDropDownView();
                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                        }

                                                    }

                                                    @Override
                                                    public void onScrollChanged(float scrollX, float scrollY) {

                                                    }
                                                }
                                                , R.id.layout_preview_page_spread_row
                                                , true
                                                , false
                                                , new int[]{R.id.frmCoverSpread, R.id.frmPageSpread}
                                                , false);

                                        // track cover theme (status completed)
                                        UserDataAnalyticsUtils.logEvent("action_change_cover_theme", "cover_theme", "color1");
                                        AppsFlyerUtils.trackEvent(BookEditActivity.this, "action_change_cover_theme", "cover_theme", "color1");

                                        updateLayoutAndButton();
                                    }

                                    // Enters the fixed editing mode once, and only when
                                    // isDoneAnalysis finds all three size variants of the current
                                    // request; until then the mode stays NOT_FIXED_LAYOUT even at
                                    // 100 percent.
                                    if (currentEditBookMode != EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT && isDoneAnalysis()) {
                                        currentEditBookMode = EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT;

                                        try {
                                            // The page count is checked against the product's
                                            // rules, with the reading direction, as soon as
                                            // editing is fixed.
                                            IxriTraUiEngine.getInstance().validateBookNumOfPages(BookEditActivity.this, ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this));
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        // switch to recommended book, update background
                                        try {
                                            Log.i(TAG, "startIxriTraUiEngineCallback: run: isSwitchedToRecommendedBook: " + isSwitchedToRecommendedBook);
                                            // The first time only, switchToRecommentedBook may
                                            // move to the suggested size; the discarded-photo text
                                            // is then recomputed for whichever book is current,
                                            // and all graphic page backgrounds are refreshed on a
                                            // background thread named
                                            // updateAllGraphicPageBackground.
                                            if (!isSwitchedToRecommendedBook) {
                                                switchToRecommentedBook();

                                                try {
                                                    int numOfPhotos = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getNumberOfPhotos().intValue();
                                                    int numOfPhotosSelected = IxriTraUiEngine.getInstance().getIxriTra().getSelectedPhotoCount().intValue();
                                                    getTvDoneAnalysis().setText(String.format(getResources().getString(R.string.txt__d_photos_were_discarded___review_the_selection_at_anytime_by__tapping_the_bottom_right_icon_), (Math.max(0, numOfPhotos - numOfPhotosSelected))));
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }

                                                // update background
                                                ThreadFactory.post("updateAllGraphicPageBackground", new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            Log.i(TAG, "startIxriTraUiEngineCallback: run: >> updateAllGraphicPageBackground");

                                                            IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(BookEditActivity.this, true, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");

                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        updateLayoutAndButton();
                                    }
                                }
                            } else {
                                // Analysing branch: the collection's raw progress is mapped so the
                                // first third fills 80 percent of the bar and the rest fills
                                // toward 100, then the result is capped at 90 until completion.
                                int intCurrentProgress = collection.getCurrentProgress() != null ? collection.getCurrentProgress().intValue() : 0;

                                int intBookProgress;
                                // Up to 33 the scale is 80 / 33, so 16 gives (int) 38.78 = 38 and
                                // 33 gives 80. Above 33 it is 80 plus 20 / 67 of the remainder, so
                                // 67 gives 80 + (int) 10.15 = 90.
                                if (intCurrentProgress <= 33) {
                                    intBookProgress = (int) (80 * 1f * intCurrentProgress / 33);
                                } else {
                                    intBookProgress = (int) ((20 * 1f * (intCurrentProgress - 33) / 67)) + 80;
                                }

                                try {
                                    // Capped at 90 so the bar does not look finished before the
                                    // collection reports completion; 100 would otherwise map to
                                    // 100.
                                    if (intBookProgress > 90) {
                                        intBookProgress = 90;
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                // While editing is not yet allowed, the analysing panel and
                                // progress text are shown and the gallery button hidden.
                                if (!previewPageAdapter.isAllowEdit()) {
                                    // show progress, hide button
                                    if (getFrmAnalysing().getVisibility() == View.GONE) {
                                        getFrmAnalysing().setVisibility(View.VISIBLE);
                                    }

                                    if (getTvProgress().getVisibility() == View.GONE) {
                                        getTvProgress().setVisibility(View.VISIBLE);
                                    }

                                    if (getButtonGallery().getVisibility() == View.VISIBLE) {
                                        getButtonGallery().setVisibility(View.GONE);
                                    }
                                }

                                // Attached once: the first analysing update also puts
                                // previewPageAdapter into the analysing list and picks the
                                // explanatory text by event type.
                                if (getRecyclerViewPreviewPages_analysis().getAdapter() == null) {
                                    getRecyclerViewPreviewPages_analysis().setHasFixedSize(true);
                                    getRecyclerViewPreviewPages_analysis().setLayoutManager(new GridLayoutManager(BookEditActivity.this, 1));
                                    getRecyclerViewPreviewPages_analysis().setAdapter(previewPageAdapter);

                                    try {
                                        if (IxriTraUiEngine.getInstance().getCollectionWithIxriTra() != null && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType() != null &&
                                                IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType().equals("MANUAL_SELECT_ALL")
                                        ) {
                                            getTvAnalysing().setText(getResources().getString(R.string.txt_ai_is_auto_flowing_all_chosen_photos__this_may_require_more_pages__which_costs_extra___we_ll_just_be_a_moment___));
                                        } else {
                                            getTvAnalysing().setText(getResources().getString(R.string.txt_we_are_crafting_your_ixritra_by_finding_good_photos_and_removing_blur_or_duplicates__we_ll_just_be_a_moment___));
                                        }
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }

                                // The bar never moves backward, so a smaller mapped value from a
                                // later update is ignored.
                                if (intBookProgress > getProgressBar().getProgress()) {
                                    getProgressBar().setProgress(intBookProgress);
                                }

                                // MANUAL_SELECT_ALL progress text has four stages split at 25, 50
                                // and 75; for example 60 shows the assigning-photos text.
                                if ("MANUAL_SELECT_ALL".equals(collection.getEventType())) {
                                    if (intBookProgress < 25) {
                                        getTvProgress().setText(R.string.txt_analysing_photos___);
                                    } else if (intBookProgress < 50) {
                                        getTvProgress().setText(R.string.txt_finding_faces___);
                                    } else if (intBookProgress < 75) {
                                        getTvProgress().setText(R.string.txt_assigning_photos_to_pages___);
                                    } else {
                                        getTvProgress().setText(R.string.txt_laying_out_each_page___);
                                    }
                                } else {
                                    // Other collections have seven stages split at 10, 22, 34, 46,
                                    // 58 and 70: 40 shows the duplicates text, and with the cap at
                                    // 90 the last stage covers 70 to 90.
                                    if (intBookProgress < 10) {
                                        getTvProgress().setText(R.string.txt_analysing_photos___);
                                    } else if (intBookProgress < 22) {
                                        getTvProgress().setText(R.string.txt_finding_faces___);
                                    } else if (intBookProgress < 34) {
                                        getTvProgress().setText(R.string.txt_removing_documents___);
                                    } else if (intBookProgress < 46) {
                                        getTvProgress().setText(R.string.txt_removing_duplicates___);
                                    } else if (intBookProgress < 58) {
                                        getTvProgress().setText(R.string.txt_removing_dark_shots___);
                                    } else if (intBookProgress < 70) {
                                        getTvProgress().setText(R.string.txt_removing_blur_shots___);
                                    } else {
                                        getTvProgress().setText(R.string.txt_putting_ixritra_together___);
                                    }
                                }

                                // Set on every analysing update; animationDownArrowRunnable,
                                // hideExistCoverProgressDialog and startUI clear it again.
                                LayoutEngine.setAnalysing(true);

                                if (previewPageAdapter != null && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                    int intBookProgressFromBook = IxriTraUiEngine.getInstance().getIxriTra().getCurrentProgress() != null ? IxriTraUiEngine.getInstance().getIxriTra().getCurrentProgress().intValue() : 0;
                                    Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run"
                                            + ": previousProgress: " + previousProgress
                                            + ", intBookProgress: " + intBookProgressFromBook);

                                    // Compares the book's own progress, not the mapped bar value,
                                    // so the preview is rebuilt only when the book has advanced.
                                    if (previousProgress != intBookProgressFromBook) {
                                        previousProgress = intBookProgressFromBook;

                                        Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run: >> update view"
                                                + ", intBookProgress: " + intBookProgressFromBook);

                                        previewPageAdapter.updatePreviewPageNumberList("analyzing... " + IxriTraUiEngine.getInstance().getIxriTra().getCurrentProgress() + "%");
                                    }

                                    // Arms the done banner while the collection is below 100
                                    // percent; the completed branch consumes it.
                                    if (!needToShowCompleteDialog && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCurrentProgress() < 100) {
                                        Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run: anaysis needToShowCompleteDialog: >> true");
                                        needToShowCompleteDialog = true;
                                    }
                                }

                            }

                            // Every update ends by refreshing the bottom bar and the size buttons.
                            updateLayoutAndButton();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
    /**
     * Called by the adapter for a tap on a spread's add control. After the user confirms, it
     * refuses when pages - 1 has reached the product maximum; otherwise it registers a result
     * callback in the engine, guarded to act once, and asks the engine to open the photo picker
     * for the tapped spread's start page.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        Log.i(TAG, "onItemClick: position = "+position);
        new AddPageDialog(this, new AddPageDialog.ClickListener() {
            @Override
            public void onClickYes() {
                // With 41 pages and a maximum of 40, 41 - 1 = 40 is not below 40, so no spread is
                // added.
                if (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages()-1 >= ProductUtils.getMaxPagesForSelectedProduct(BookEditActivity.this)){
                    new SimpleAlertDialog(BookEditActivity.this,
                            getResources().getString(R.string.txt_oops_),
                            getResources().getString(R.string.txt_you_have_reached_the_maximum_number_of_pages),
                            getResources().getString(R.string.txt_big_okay), new SimpleAlertDialog.ClickListener() {
                        @Override
                        public void onClickOkay() {
                            onActionCloseSlide();
                        }
                    }).show();
                    return;
                }
                isAddedSpread = false;
                // onActivityResult forwards every result to this engine callback, so it has to
                // filter for the add-photos request and for data being present.
                IxriTraUiEngine.getInstance().setOnActivityResultCallback(new IxriTraUiEngine.OnActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        if (requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS && data != null && isAddedSpread == false) {
                            String[] mPickedPhotos = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);
                            ArrayList<String> extraStringList = data.getStringArrayListExtra("photos");
                            // A non-empty photos extra wins over the paths the engine's adapter
                            // read from the intent.
                            if (extraStringList != null && extraStringList.size() > 0) {
                                mPickedPhotos = new String[extraStringList.size()];
                                for (int i = 0; i < extraStringList.size(); i++) {
                                    mPickedPhotos[i] = extraStringList.get(i);
                                }
                            }
                            if (mPickedPhotos != null && mPickedPhotos.length > 0) {
                                isAddedSpread = true;
                                // The spread is added at the tapped spread's start page with the
                                // picked photo paths; isAddedSpread is set first, so a second
                                // delivery of the result is ignored.
                                IxriTraUiEngine.getInstance().onAddPageSpread(BookEditActivity.this, previewPageAdapter.getPreviewPageNumberList().get(position), mPickedPhotos);
                                try {
                                    // Rectangles for the new spread are built at the start page
                                    // plus 2, moved to an odd page: start 5 gives 7, start 4 gives
                                    // 6 and then 5.
                                    int currentStartPageNumber = previewPageAdapter.getPreviewPageNumberList().get(position);
                                    int _buildPageNumber = currentStartPageNumber +2;
                                    final int buildPageNumber = (_buildPageNumber%2 == 0) ? _buildPageNumber-1: _buildPageNumber;
                                    IxriTraUiEngine.getInstance().createPageRectList(BookEditActivity.this,
                                            IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                                            buildPageNumber,
                                            new boolean[]{false, false},
                                            new IxriTraUiEngine.OnPageRectCreateCallback() {
                                                @Override
                                                public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> rectPageList) {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // -1 asks for the book-wide background kind, and the
                                                                // new spread gets that same kind at buildPageNumber.
                                                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, -1)) {
                                                                    Log.i(TAG, "onActivityResult: add spread: Auto bg");
                                                                    IxriTraUiEngine.getInstance().updateAutoPageBackground(BookEditActivity.this, buildPageNumber, "auto", new FunkyColorUtils.Callback() {
                                                                        @Override
                                                                        public void onReady(int startPage, int color) {
                                                                            previewPageAdapter.updatePreviewPageNumberList("add spread");
                                                                        }
                                                                    });
                                                                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, -1)) {
                                                                    int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, -1);
                                                                    Log.i(TAG, "onActivityResult: add spread: Color bg backgroundColor: "+backgroundColor);
                                                                    IxriTraUiEngine.getInstance().updateColorPageBackground(BookEditActivity.this, backgroundColor, buildPageNumber, "color");
                                                                    previewPageAdapter.updatePreviewPageNumberList("add spread");
                                                                } else {
                                                                    Log.i(TAG, "onActivityResult: add spread: Graphic bg");
                                                                    IxriTraUiEngine.getInstance().updateGraphicPageBackground(BookEditActivity.this, buildPageNumber,
                                                                            TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");
                                                                    previewPageAdapter.updatePreviewPageNumberList("add spread");
                                                                }
                                                            }catch (Throwable tt){
                                                                tt.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                }catch (Throwable tt){
                                    // If building the rectangles throws, the list is still rebuilt
                                    // so the new spread appears.
                                    tt.printStackTrace();
                                    previewPageAdapter.updatePreviewPageNumberList("add spread");
                                }

                                updateLayoutAndButton();
                                try {
                                    // Scrolls to the new spread's row, (1 + start) / 2 + 2: start
                                    // page 5 gives 3 + 2 = 5.
                                    int currentStartPageNumber = previewPageAdapter.getPreviewPageNumberList().get(position);
                                    int targetSpread = (1+currentStartPageNumber)/2;
                                    targetSpread =  targetSpread+2;
                                    Log.i(TAG, "onItemClick: currentStartPageNumber: "+currentStartPageNumber+", targetSpread: "+targetSpread);
                                    getRecyclerViewPreviewPages().scrollToPosition(targetSpread);

                                }catch (Throwable tt){
                                    tt.printStackTrace();
                                }
                                UserDataAnalyticsUtils.logEvent("action_add_page_spread");
                                AppsFlyerUtils.trackEvent(BookEditActivity.this, "action_add_page_spread");
                            }
                        }
                    }
                });
                // -4 is stored as the current page index before the picker opens; the engine's
                // addPageSpread gets the tapped spread's start page and the value 18 as given, and
                // its result returns through onActivityResult.
                getStoryApplication().setCurrentPageIndex(-4);
                IxriTraUiEngine.getInstance().addPageSpread(BookEditActivity.this, previewPageAdapter.getPreviewPageNumberList().get(position), 18);
            }
            @Override
            public void onClickNo() {
            }
        }).show();
    }
    /**
     * Getters from here on share one pattern: the weak reference is refilled from findViewById
     * when missing or cleared. They return null when the id is not in the current layout, and most
     * callers wrap their use in try blocks.
     */
    public RecyclerView getRecyclerViewPreviewPages() {
        if (rvPreviewPages == null || rvPreviewPages.get() ==null) {
            rvPreviewPages = new WeakReference<>((RecyclerView) findViewById(R.id.rvPreviewPages));
        }
        return rvPreviewPages.get();
    }
    public RecyclerView getRecyclerViewPreviewPages_analysis() {
        if (rvPreviewPages_analysis == null || rvPreviewPages_analysis.get() ==null) {
            rvPreviewPages_analysis = new WeakReference<>((RecyclerView) findViewById(R.id.rvPreviewPages_analysis));
        }
        return rvPreviewPages_analysis.get();
    }
    public View getViewPreviewPages() {
        if (vPreviewPages == null || vPreviewPages.get() ==null) {
            vPreviewPages = new WeakReference<>(findViewById(R.id.vPreviewPages));
        }
        return vPreviewPages.get();
    }
    public CoordinatorLayout getFrmAnalysing() {
        if (frm_analysing == null || frm_analysing.get() ==null) {
            frm_analysing = new WeakReference<>((CoordinatorLayout) findViewById(R.id.frm_analysing));
        }
        return frm_analysing.get();
    }
    public ProgressBar getProgressBar() {
        if (progress_bar == null || progress_bar.get() ==null) {
            progress_bar = new WeakReference<>((ProgressBar) findViewById(R.id.progress_bar));
        }
        return progress_bar.get();
    }
    public TextView getTvProgress() {
        if (text_progress == null || text_progress.get() ==null) {
            text_progress = new WeakReference<>((TextView) findViewById(R.id.text_progress));
        }
        return text_progress.get();
    }
    public LinearLayout getButtonNext() {
        if (frm_next == null || frm_next.get() ==null) {
            frm_next = new WeakReference<>((LinearLayout) findViewById(R.id.frm_next));
        }
        return frm_next.get();
    }
    public TextView getTextPrice() {
        if (tvPrice == null || tvPrice.get() ==null) {
            tvPrice = new WeakReference<>((TextView) findViewById(R.id.txtPrice));
        }
        return tvPrice.get();
    }
    public TextView getActionbarTitle() {
        if (tvActionbarTitle == null || tvActionbarTitle.get() ==null) {
            tvActionbarTitle = new WeakReference<>((TextView) findViewById(R.id.tvActionbarTitle));
        }
        return tvActionbarTitle.get();
    }
    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() ==null) {
            frmTipsPager = new WeakReference<>((RelativeLayout) findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }
    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() ==null) {
            tipsPager = new WeakReference<>((ViewPager) findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }
    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() ==null) {
            tabDots = new WeakReference<>((TabLayout) findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }
    public TextView getButtonCloseTips() {
        if (tvCloseTips == null || tvCloseTips.get() ==null) {
            tvCloseTips = new WeakReference<>((TextView) findViewById(R.id.tvCloseTips));
        }
        return tvCloseTips.get();
    }
    public ImageView getButtonBack() {
        if (ivActionbarBack == null || ivActionbarBack.get() ==null) {
            ivActionbarBack = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarBack));
        }
        return ivActionbarBack.get();
    }
    public ImageView getButtonBack_analysis() {
        if (ivActionbarBack_analysis == null || ivActionbarBack_analysis.get() ==null) {
            ivActionbarBack_analysis = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarBack_analysis));
        }
        return ivActionbarBack_analysis.get();
    }
    public ConstraintLayout getButtonBookSize() {
        if (frm_book_size_tab == null || frm_book_size_tab.get() ==null) {
            frm_book_size_tab = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_book_size_tab));
        }
        return frm_book_size_tab.get();
    }
    public ConstraintLayout getButtonBookBackground() {
        if (frm_background_tab == null || frm_background_tab.get() ==null) {
            frm_background_tab = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_background_tab));
        }
        return frm_background_tab.get();
    }
    public ConstraintLayout getButtonBookOrientations() {
        if (frm_orientation_tab == null || frm_orientation_tab.get() ==null) {
            frm_orientation_tab = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_orientation_tab));
        }
        return frm_orientation_tab.get();
    }
    public ConstraintLayout getFrmTop2ndButtons() {
        if (frm_top_2nd_buttons == null || frm_top_2nd_buttons.get() ==null) {
            frm_top_2nd_buttons = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_top_2nd_buttons));
        }
        return frm_top_2nd_buttons.get();
    }
    public ConstraintLayout getFrmBookSize() {
        if (frm_book_size == null || frm_book_size.get() ==null) {
            frm_book_size = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_book_size));
        }
        return frm_book_size.get();
    }
    public ConstraintLayout getFrmBackground() {
        if (frm_background == null || frm_background.get() ==null) {
            frm_background = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_background));
        }
        return frm_background.get();
    }
    /**
     * Weak view references declared next to the getters that use them; they follow the same lazy
     * lookup.
     */
    private WeakReference<ConstraintLayout> frm_book_landscape;
    private WeakReference<ConstraintLayout> frm_book_size_small;
    private WeakReference<ConstraintLayout> frm_book_size_large;
    private WeakReference<TextView> tvLargeBook;
    public ConstraintLayout getFrmBookOrientations() {
        if (frm_book_orientations == null || frm_book_orientations.get() == null) {
            frm_book_orientations = new WeakReference<>(findViewById(R.id.frm_book_orientations));
        }
        return frm_book_orientations.get();
    }
    public ConstraintLayout getButtonBookSquare() {
        if (frm_book_square == null || frm_book_square.get() == null) {
            frm_book_square = new WeakReference<>(findViewById(R.id.frm_book_square));
        }
        return frm_book_square.get();
    }
    public ConstraintLayout getButtonBookLandscape() {
        if (frm_book_landscape == null || frm_book_landscape.get() == null) {
            frm_book_landscape = new WeakReference<>(findViewById(R.id.frm_book_landscape));
        }
        return frm_book_landscape.get();
    }
    public ConstraintLayout getButtonBookPortrait() {
        if (frm_book_portrait == null || frm_book_portrait.get() == null) {
            frm_book_portrait = new WeakReference<>(findViewById(R.id.frm_book_portrait));
        }
        return frm_book_portrait.get();
    }
    public RecyclerView getRvBackground() {
        if (rv_background == null || rv_background.get() == null) {
            rv_background = new WeakReference<>(findViewById(R.id.rv_background));
        }
        return rv_background.get();
    }
    public TextView getTvLowResolutionWarning() {
        if (tvLowResolutionWarning == null || tvLowResolutionWarning.get() == null) {
            tvLowResolutionWarning = new WeakReference<>(findViewById(R.id.tvLowResolutionWarning));
        }
        return tvLowResolutionWarning.get();
    }
    public ImageView getActionBarDebug() {
        if (ivActionbarDebug == null || ivActionbarDebug.get() == null) {
            ivActionbarDebug = new WeakReference<>(findViewById(R.id.ivActionbarDebug));
        }
        return ivActionbarDebug.get();
    }
    public ConstraintLayout getButtonBookSizeSmall() {
        if (frm_book_size_small == null || frm_book_size_small.get() == null) {
            frm_book_size_small = new WeakReference<>(findViewById(R.id.frm_book_size_small));
        }
        return frm_book_size_small.get();
    }
    public ConstraintLayout getButtonBookSizeLarge() {
        if (frm_book_size_large == null || frm_book_size_large.get() == null) {
            frm_book_size_large = new WeakReference<>(findViewById(R.id.frm_book_size_large));
        }
        return frm_book_size_large.get();
    }
    public ConstraintLayout getButtonBookSizeAuto() {
        if (frm_book_size_auto == null || frm_book_size_auto.get() == null) {
            frm_book_size_auto = new WeakReference<>(findViewById(R.id.frm_book_size_auto));
        }
        return frm_book_size_auto.get();
    }
    public TextView getTvSmallBook() {
        if (tvSmallBook == null || tvSmallBook.get() == null) {
            tvSmallBook = new WeakReference<>(findViewById(R.id.tvSmallBook));
        }
        return tvSmallBook.get();
    }
    public TextView getTvLargeBook() {
        if (tvLargeBook == null || tvLargeBook.get() == null) {
            tvLargeBook = new WeakReference<>(findViewById(R.id.tvLargeBook));
        }
        return tvLargeBook.get();
    }
    public TextView getTvAutoBook() {
        if (tvAutoBook == null || tvAutoBook.get() == null) {
            tvAutoBook = new WeakReference<>(findViewById(R.id.tvAutoBook));
        }
        return tvAutoBook.get();
    }
    public FloatingActionButton getButtonGallery() {
        if (iv_gallery_button == null || iv_gallery_button.get() == null) {
            iv_gallery_button = new WeakReference<>(findViewById(R.id.iv_gallery_button));
        }
        return iv_gallery_button.get();
    }
    public ConstraintLayout getFrmDoneAnalysis() {
        if (frm_done_analysis == null || frm_done_analysis.get() == null) {
            frm_done_analysis = new WeakReference<>(findViewById(R.id.frm_done_analysis));
        }
        return frm_done_analysis.get();
    }
    public TextView getTvDoneAnalysis() {
        if (tv_done_analysis == null || tv_done_analysis.get() == null) {
            tv_done_analysis = new WeakReference<>(findViewById(R.id.tv_done_analysis));
        }
        return tv_done_analysis.get();
    }
    public LottieAnimationView getAnimationDownArrow() {
        if (animation_downarrow == null || animation_downarrow.get() == null) {
            animation_downarrow = new WeakReference<>(findViewById(R.id.animation_downarrow));
        }
        return animation_downarrow.get();
    }
    public TextView getTvAnalysing() {
        if (tv_analysing == null || tv_analysing.get() == null) {
            tv_analysing = new WeakReference<>(findViewById(R.id.tv_analysing));
        }
        return tv_analysing.get();
    }
    /**
     * The cover edit tab is frm_cover_edit_tab, while getFrmTemplates returns the template panel
     * frm_cover_edit that this tab shows and hides.
     */
    public ConstraintLayout getButtonCoverEdit() {
        if (frm_cover_edit_tab == null || frm_cover_edit_tab.get() == null) {
            frm_cover_edit_tab = new WeakReference<>(findViewById(R.id.frm_cover_edit_tab));
        }
        return frm_cover_edit_tab.get();
    }
    public ConstraintLayout getFrmTemplates() {
        if (frm_cover_edit == null || frm_cover_edit.get() == null) {
            frm_cover_edit = new WeakReference<>(findViewById(R.id.frm_cover_edit));
        }
        return frm_cover_edit.get();
    }
    public ViewPager getViewPagerCover() {
        if (view_pager_covers == null || view_pager_covers.get() == null) {
            view_pager_covers = new WeakReference<>(findViewById(R.id.view_pager_covers));
        }
        return view_pager_covers.get();
    }
    public ImageView getButtonCoverPagerArrowLeft() {
        if (iv_cover_pager_arrow_left == null || iv_cover_pager_arrow_left.get() == null) {
            iv_cover_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_left));
        }
        return iv_cover_pager_arrow_left.get();
    }
    public ImageView getButtonCoverPagerArrowRight() {
        if (iv_cover_pager_arrow_right == null || iv_cover_pager_arrow_right.get() == null) {
            iv_cover_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_right));
        }
        return iv_cover_pager_arrow_right.get();
    }
    public ConstraintLayout getRootLayout() {
        if (rootLayout == null || rootLayout.get() == null) {
            rootLayout = new WeakReference<>(findViewById(R.id.rootLayout));
        }
        return rootLayout.get();
    }
    /**
     * Builds the drag controller once, and only for a completed book; it starts with editing off,
     * so dragging needs the rearrange handle, and its ItemTouchHelper is attached to the main
     * preview list. Called from startUI and from the completion branch, so a book still analysing
     * at startUI gets it later.
     */
    private void setSwipeForRecyclerView() {
        Log.i(TAG, "setSwipeForRecyclerView: ");

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (swipeController == null && ixriTra != null && ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            swipeController = new SwipeController(this, new SwipeControllerActions() {
                @Override
                public void onChangePagePosition(int oldPosition, int newPosition) {
                    // Called for each step of a drag; the engine moves the spread at once, and any
                    // row recorded as swiped open is closed.
                    Log.i(TAG, "setSwipeForRecyclerView: onChangePagePosition: oldPosition: " + oldPosition + ", newPosition: " + newPosition);
                    changePagePosition(oldPosition, newPosition, false);
                    onActionCheckAndCloseSlide();
                }

                @Override
                public void OnChangeConfirmed(int dragFrom, int dragTo) {
                    // When the drag ends the list is rebuilt from the engine's new page order and
                    // the rearrangement is logged.
                    Log.i(TAG, "setSwipeForRecyclerView: OnChangeConfirmed: dragFrom: " + dragFrom + ", dragTo: " + dragTo);
                    previewPageAdapter.updatePreviewPageNumberList("OnChangeConfirmed");
                    UserDataAnalyticsUtils.logEvent("action_arrange_spread");
                    AppsFlyerUtils.trackEvent(BookEditActivity.this, "action_arrange_spread");
                }
            });
            swipeController.setAllowEdit(false);
            itemTouchhelper = new ItemTouchHelper(swipeController);
            itemTouchhelper.attachToRecyclerView(getRecyclerViewPreviewPages());
        }
    }
    /**
     * position indexes previewPageNumberList, whose entries are spread start pages; the engine
     * deletes by start page, then the list is rebuilt and the bottom bar refreshed. An
     * out-of-range position throws and is only logged.
     */
    public void removePage(final int position) {
        try {
            int data = previewPageAdapter.getPreviewPageNumberList().get(position);
            Log.i(TAG, "removePage: position: " + position + ", data: " + data);

            if (previewPageAdapter.getPreviewPageNumberList().contains(data)) {
                IxriTraUiEngine.getInstance().deletePageSpread(this, data);
                previewPageAdapter.updatePreviewPageNumberList("removePage");
                UserDataAnalyticsUtils.logEvent("action_delete_page_spread");
                AppsFlyerUtils.trackEvent(this, "action_delete_page_spread");
            }
            updateLayoutAndButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Both positions are turned into start pages before the engine moves the spread, then only the
     * adapter's item move is signalled; with isUpdateHolder true both rows are also rebound. Swipe
     * moves pass false.
     */
    public void changePagePosition(int oldPosition, int newPosition, boolean isUpdateHolder) {

        Integer from = previewPageAdapter.getPreviewPageNumberList().get(oldPosition);
        Integer to = previewPageAdapter.getPreviewPageNumberList().get(newPosition);
        IxriTraUiEngine.getInstance().movePageSpread(this, from, to);
        Log.i(TAG, "changePagePosition: oldPosition: " + oldPosition + ", newPosition: " + newPosition + " from: " + from + " to: " + to);
        previewPageAdapter.notifyItemMoved(oldPosition, newPosition);
        if (isUpdateHolder) {
            previewPageAdapter.notifyItemChanged(oldPosition);
            previewPageAdapter.notifyItemChanged(newPosition);
        }
    }
    /**
     * Sets the bottom bar and size buttons from the engine state. The bar shows in the fixed mode
     * or once the collection is complete at 100 percent, with next kept invisible while the done
     * banner is up; in every other state price, next and title are invisible. Size buttons change
     * only outside the fixed mode.
     */
    public void updateLayoutAndButton() {
        Log.i(TAG, "updateLayoutAndButton: ");
        try {
            boolean isBuyNowButtonUpdated = false;

            final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
            if (currentEditBookMode == EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT) {
                getTvProgress().setVisibility(View.GONE);
                getTextPrice().setVisibility(View.VISIBLE);
                getButtonNext().setVisibility(View.VISIBLE);
                getActionbarTitle().setVisibility(View.VISIBLE);

                isBuyNowButtonUpdated = true;

            } else if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED
                    && collectionWithIxriTra.getCurrentProgress() >= 100.0) {
                getTvProgress().setVisibility(View.GONE);
                getTextPrice().setVisibility(View.VISIBLE);

                if (getFrmDoneAnalysis().getVisibility() == View.VISIBLE) {
                    getButtonNext().setVisibility(View.INVISIBLE);
                } else {
                    getButtonNext().setVisibility(View.VISIBLE);
                }

                getActionbarTitle().setVisibility(View.VISIBLE);

                isBuyNowButtonUpdated = true;

            }

            if (!isBuyNowButtonUpdated) {
                getTextPrice().setVisibility(View.INVISIBLE);
                getButtonNext().setVisibility(View.INVISIBLE);
                getActionbarTitle().setVisibility(View.INVISIBLE);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();

            if (collectionWithIxriTra != null && collectionWithIxriTra.getIxriTraList() != null) {
                Log.i(TAG, "updateLayoutAndButton: collectionWithIxriTra.getIxriTraList().size(): " + collectionWithIxriTra.getIxriTraList().size());
            }

            CollectionMediaDescriptorDatabase.IxriTra basicIxritra = null;
            CollectionMediaDescriptorDatabase.IxriTra suggestedIxritra = null;
            CollectionMediaDescriptorDatabase.IxriTra maximumIxritra = null;
            if (collectionWithIxriTra != null) {
                try {
                    // The first three books of the current request are basic, suggested and maximum, in that order
                    for (CollectionMediaDescriptorDatabase.IxriTra book : collectionWithIxriTra.getIxriTraList()) {

                        // A book belongs to the current request when its request time equals the
                        // current book's; books with a null request time are skipped.
                        if (book != null && book.getRequestTime() != null && IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getRequestTime() != null
                                && book.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                            Log.i(TAG, "updateLayoutAndButton: book.size: " + book.getNumberOfPages());
                            if (basicIxritra == null) {
                                basicIxritra = book;
                            } else if (basicIxritra != null && suggestedIxritra == null) {
                                suggestedIxritra = book;
                            } else if (basicIxritra != null && suggestedIxritra != null && maximumIxritra == null) {
                                maximumIxritra = book;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (basicIxritra != null) {
                Log.i(TAG, "updateLayoutAndButton: basicIxritra.getNumberOfPages(): " + basicIxritra.getNumberOfPages());
            }
            if (suggestedIxritra != null) {
                Log.i(TAG, "updateLayoutAndButton: suggestedIxritra.getNumberOfPages(): " + suggestedIxritra.getNumberOfPages());
            }
            if (maximumIxritra != null) {
                Log.i(TAG, "updateLayoutAndButton: maximumIxritra.getNumberOfPages(): " + maximumIxritra.getNumberOfPages());
            }

            Log.i(TAG, "updateLayoutAndButton: currentEditBookMode: " + currentEditBookMode);
            // Large is enabled only when the suggested book has more pages than the basic one, and
            // auto only when maximum > suggested > basic: with 25, 41 and 49 pages both are
            // enabled, with 25, 25 and 49 both stay dimmed at 0.3.
            if (collectionWithIxriTra != null && currentEditBookMode != EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT) {
                if (suggestedIxritra != null && suggestedIxritra.getNumberOfPages() != null && suggestedIxritra.getNumberOfPages() > basicIxritra.getNumberOfPages()) {
                    getButtonBookSizeLarge().setEnabled(true);
                    getButtonBookSizeLarge().setAlpha(1.0f);
                } else {
                    getButtonBookSizeLarge().setEnabled(false);
                    getButtonBookSizeLarge().setAlpha(0.3f);
                }

                if (basicIxritra != null) {
                    Log.i(TAG, "updateLayoutAndButton: 1 basicIxritra.getNumberOfPages(): " + basicIxritra.getNumberOfPages());
                }
                if (suggestedIxritra != null) {
                    Log.i(TAG, "updateLayoutAndButton: 1 suggestedIxritra.getNumberOfPages(): " + suggestedIxritra.getNumberOfPages());
                }
                if (maximumIxritra != null) {
                    Log.i(TAG, "updateLayoutAndButton: 1 maximumIxritra.getNumberOfPages(): " + maximumIxritra.getNumberOfPages());
                }

                if (maximumIxritra != null && maximumIxritra.getNumberOfPages() != null && suggestedIxritra.getNumberOfPages() > basicIxritra.getNumberOfPages()
                        && maximumIxritra.getNumberOfPages() > suggestedIxritra.getNumberOfPages()) {
                    getButtonBookSizeAuto().setEnabled(true);
                    getButtonBookSizeAuto().setAlpha(1.0f);
                } else {
                    getButtonBookSizeAuto().setEnabled(false);
                    getButtonBookSizeAuto().setAlpha(0.3f);
                }
            }

            Log.i(TAG, "updateLayoutAndButton: currentEditBookMode: " + currentEditBookMode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Results are handled in this order: a remake request returns early after starting a new book
     * from the picked photos, an edit-page result refreshes one row, then every result goes to the
     * engine's registered callback and to super, and last RESULT_OK results for checkout, login,
     * scroll and cover edit are acted on.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // The gallery picker's result: a non-empty photos list restarts the screen on a new book,
        // while an empty or missing result changes nothing.
        if (requestCode == IxriTraUiEngine.REQUEST_CODE_REMAKE_IXRITRA) {
            if (data != null) {
                try {
                    ArrayList<String> selected = data.getStringArrayListExtra("photos");
                    if (selected != null && selected.size() > 0) {
                        createIxriTraFromThePhotos(this, selected);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return;
        } else if (requestCode == REQUEST_CODE_EDIT_PAGE) {
            Log.i(TAG, "onActivityResult: need to update item if there is any changes by user.");
            previewPageAdapter.notifyItemChanged(updatingPagePosition);
        }

        try {
            // Forwarded for every request code, including add-spread picks started through the
            // engine.
            IxriTraUiEngine.OnActivityResultCallback activityResultCallback = IxriTraUiEngine.getInstance().getOnActivityResultCallback();
            if (activityResultCallback != null) {
                activityResultCallback.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // A finished checkout closes this screen with RESULT_OK for its caller.
            if (requestCode == REQUEST_CODE_NEXT) {
                setResult(RESULT_OK);
                finish();
            } else if (requestCode == REQUEST_CODE_LOGIN) {
                // After sign-in the project is saved and checkout opened at once, since the
                // sign-in was started from actionNextButton after its checks had passed.
                PrintProject project = saveProject();

                if (project != null) {
                    startCheckoutActivity(project);
                }
            }

            if (requestCode == REQUEST_CODE_SCROLL) {
                if (data != null) {
                    try {
                        int currentStartPageNumber = data.getIntExtra("currentStartPageNumber", 0);
                        // Start page to spread row, (start + 1) / 2 + 1: page 6 gives 3 + 1 = 4. A
                        // missing extra gives 0, which scrolls to row 1.
                        int targetSpread = (currentStartPageNumber + 1) / 2 + 1;
                        Log.i(TAG, "onActivityResult: currentStartPageNumber: " + currentStartPageNumber + ", targetSpread: " + targetSpread);
                        getRecyclerViewPreviewPages().scrollToPosition(targetSpread);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // After cover editing the template pager is rebuilt, and it moves to the label of the
            // book's current template.
            if (requestCode == REQUEST_CODE_COVER_EDIT) {
                try {
                    updateTemplateListView();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Starts a new MANUAL_SELECT_ALL book from picked photo paths: the engine's collection is
     * cleared, the collection is built on the START_MANUAL_AS thread, which quits itself and then
     * updates the story, and the screen restarts itself in analysing mode. The steps after the
     * post do not wait for that thread.
     */
    private void createIxriTraFromThePhotos(final Context context, List<String> fileList) {
        Log.i(TAG, "createIxriTraFromThePhotos+");
        final String[] fileArray = new String[fileList.size()];
        for(int i = 0; i < fileList.size(); i++) {
            fileArray[i] = fileList.get(i);
        }

        IxriTraUiEngine.getInstance().setCollection(getApplicationContext(), null);
        ThreadFactory.post("START_MANUAL_AS", new Runnable() {
            @Override
            public void run() {
                IxriTraUiEngine.getInstance().onManualCollection(getApplicationContext(),fileArray, CollectionMediaDescriptorDatabase.Type.MANUAL_SELECT_ALL);
                ThreadFactory.quit("START_MANUAL_AS");

                try {
                    if (IxriTraUiEngine.getInstance().getCollectionWithIxriTra() != null
                            && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCollectionId() != null
                    ) {
                        IMPUtils.updateStory(BookEditActivity.this, IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCollectionId());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs right after the post, not after the manual collection is built, so it passes
        // whatever collection the engine holds at that moment.
        IxriTraUiEngine.getInstance().setCurrentCollection(context, IxriTraUiEngine.getInstance().getCollectionWithIxriTra(), false);

        getProgressBar().setProgress(0);

        // The old screen is reset to the analysing state before it finishes.
        currentEditBookMode = EditBookMode.NOT_FIXED_LAYOUT;

        if (getFrmAnalysing().getVisibility() == View.GONE) {
            getFrmAnalysing().setVisibility(View.VISIBLE);
        }

        try {
            // Restart this screen so it shows the newly created book
            Intent intent = getIntent();
            // hide_book_category false makes the restarted screen start in analysing mode, and
            // need_to_save_book makes switchToRecommentedBook mark the finished book as saved.
            intent.putExtra("hide_book_category", false);
            intent.putExtra("need_to_save_book", true);

            startActivity(intent);

            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Closes every swiped-open row by moving each laid-out row's horizontal scroller back to the
     * start; posted to the view queue so it runs after pending layout. Rows not laid out are left
     * as they are.
     */
    private void onActionCloseSlide() {
        Log.i(TAG, "onActionCloseSlide: ");

        getButtonNext().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (previewPageAdapter != null && getRecyclerViewPreviewPages() != null) {
                        LinearLayoutManager manager = (LinearLayoutManager)getRecyclerViewPreviewPages().getLayoutManager();
                        for (int i = 0; i < previewPageAdapter.getItemCount(); i++) {
                            if (manager.findViewByPosition(i) != null) {
                                Log.i(TAG, "onActionCloseSlide: i: " + i + " - close");
                                HorizontalScrollView scroller = manager.findViewByPosition(i).findViewById(R.id.scrHorizontal);
                                if (scroller != null) {
                                    scroller.scrollTo(0, 0);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * preview.previous.position in the default preferences holds a row position as a string, -1
     * meaning none; when one is recorded, all rows are closed and the key reset to -1 with commit,
     * which writes synchronously.
     */
    private void onActionCheckAndCloseSlide() {
        Log.i(TAG, "onActionCheckAndCloseSlide: ");
        try {
            int previousPosition = Integer.valueOf(preferences.getString("preview.previous.position","-1"));
            Log.i(TAG, "onActionCheckAndCloseSlide: previousPosition: " + previousPosition);
            if (previousPosition > -1) {
                onActionCloseSlide();
                preferences.edit().putString("preview.previous.position", "-1").commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the page background picker in an 8-column grid. A tap applies the choice to every
     * page and marks the book as saved; on build, the book-wide kind preselects auto at index 0,
     * graphic at index 1, or the cell of the matching colour.
     */
    private void initColorPicker() {
        colorPickerAdapter = new ColorPickerAdapterV3(this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV3.ItemClickListener() {
            @Override
            public void onItemClick(View view, int backgroundColor, int position) {
                try {
                    // Position 0 is the auto background, position 1 the graphic background, the rest are colors
                    if (position == 1) {
                        Log.i(TAG, "onItemClick: graphic page background for all");
                        IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(BookEditActivity.this, false, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "user");
                        previewPageAdapter.notifyDataSetChanged();
                    } else if (position == 0) {
                        Log.i(TAG, "onItemClick: auto page background for all");
                        IxriTraUiEngine.getInstance().updateAllAutoPageBackground(BookEditActivity.this, "user", new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int startPage, int backgroundColor) {
                                try {
                                    // Auto colours arrive per spread, so only that row is redrawn:
                                    // start page 3 gives 2 + 1 = 3.
                                    int targetSpread = (startPage + 1) / 2 + 1;
                                    Log.i(TAG, "onItemClick: onReady: startPage: " + startPage + ", color: " + backgroundColor + ", (startPage/2 + 1): " + targetSpread);
                                    previewPageAdapter.notifyItemChanged(targetSpread);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Log.i(TAG, "onItemClick: color = " + backgroundColor);
                        IxriTraUiEngine.getInstance().updateAllColorPageBackground(BookEditActivity.this, backgroundColor, "user");
                        // Drops the alpha byte for the analytics code: 0xFF336699 becomes #336699.
                        String hexColor = String.format("#%06X", 0xFFFFFF & backgroundColor);
                        Log.i(TAG, "onItemClick: hexColor: " + hexColor);

                        UserDataAnalyticsUtils.logEvent("action_change_page_background", "color_code", hexColor);
                        AppsFlyerUtils.trackEvent(BookEditActivity.this, "action_change_page_background", "color_code", hexColor);

                        previewPageAdapter.notifyDataSetChanged();
                    }

                    // Reached after any of the three choices unless one of them threw first.
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "colorPickerFromBookEdit");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        getRvBackground().setHasFixedSize(true);
        getRvBackground().setLayoutManager(new GridLayoutManager(this, 8));
        getRvBackground().setAdapter(colorPickerAdapter);

        try {
            if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, -1)) {
                Log.i(TAG, "initColorPicker: Auto bg");
                colorPickerAdapter.setSelectedIndex(0);
            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, -1)) {
                int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, -1);
                Log.i(TAG, "initColorPicker: Color bg backgroundColor: " + backgroundColor);
                colorPickerAdapter.setSelectedIndexByColor(backgroundColor);
            } else {
                Log.i(TAG, "initColorPicker: Graphic bg");
                colorPickerAdapter.setSelectedIndex(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds or rebuilds the screen for the current book: mode and visibilities from the intent, a
     * new preview adapter, swipe and zoom for a completed book, and listeners for every button and
     * panel. It runs from onCreate and again after each book-size change, so listeners set with
     * setOnClickListener and the adapter are replaced on each call.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");
        try {
            // hide_analysing_ui only hides the analysing panel; it does not change the edit mode.
            boolean isAnalysed = getIntent().getBooleanExtra("hide_analysing_ui", false);
            if (isAnalysed){
                try {
                    if (getFrmAnalysing().getVisibility() == View.VISIBLE) getFrmAnalysing().setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        getActionbarTitle().setText(getResources().getString(R.string.txt_book_edit));

        try {
            // Set on every call, so the native layouts are mirrored exactly when the selected
            // product reads right to left.
            if (ProductUtils.isRTLBookForSelectedProduct(this)){
                NativeLayoutBuilder.setFlip(true);//RTL book supported
            }else {
                NativeLayoutBuilder.setFlip(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean hideBookCategory = getIntent().getBooleanExtra("hide_book_category", false);

        // hide_book_category starts straight in the fixed editing mode with the gallery shown and
        // the size tab hidden; otherwise the screen starts analysing, with the gallery hidden and
        // the size tab shown.
        if (hideBookCategory) {
            currentEditBookMode = EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT;
            LayoutEngine.setAnalysing(false);

            try {
                if (getButtonGallery().getVisibility() == View.GONE) getButtonGallery().setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getButtonBookSize().getVisibility() == View.VISIBLE) getButtonBookSize().setVisibility(View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getFrmAnalysing().getVisibility() == View.VISIBLE) getFrmAnalysing().setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            currentEditBookMode = EditBookMode.NOT_FIXED_LAYOUT;
            LayoutEngine.setAnalysing(true);

            try {
                if (getButtonGallery().getVisibility() == View.VISIBLE) getButtonGallery().setVisibility(View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getButtonBookSize().getVisibility() == View.GONE) getButtonBookSize().setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            // A product whose minimum and maximum page counts are equal, for example 20 and 20,
            // has a single size, so a visible size tab is dimmed and disabled.
            if (ProductUtils.getMinPagesForSelectedProduct(this) == ProductUtils.getMaxPagesForSelectedProduct(this)){
                if (getButtonBookSize().getVisibility() == View.VISIBLE) {
                    getButtonBookSize().setEnabled(false);
                    getButtonBookSize().setAlpha(0.3f);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "startUI: currentEditBookMode: "+currentEditBookMode);

        // Both back buttons, in the editing header and the analysing header, go through
        // onBackPressed.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getButtonBack_analysis().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        updateLayoutAndButton();

        boolean isAllowEdit = false;
        try {
            // Editing is allowed at this point only for a book whose own status is COMPLETED, and
            // its fonts and page text colour are loaded now; a book still analysing gets these
            // later from the collection callback.
            if (IxriTraUiEngine.getInstance().getIxriTra() != null
                    && IxriTraUiEngine.getInstance().getIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                isAllowEdit = true;
                try {
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null)
                        new TemplateUtil.SetBookFontsMapTask(this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable() {
                            @Override
                            public void run() {
                                if (previewPageAdapter != null) {
                                    previewPageAdapter.updatePreviewPageNumberList("complete SetBookFontsMapTask");
                                }
                            }
                        }).execute();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    IxriTraUiEngine.getInstance().setPageTextColor(TemplateUtil.getDefaultPageTextColor(this));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A new adapter on each call, replacing the old one through setAdapter below; the
        // low-resolution icon on a row toggles the warning text.
        previewPageAdapter = new BookEditPageAdapter(this, isAllowEdit);
        previewPageAdapter.setOnItemClickListener(this);
        previewPageAdapter.setOnDipWarningClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getTvLowResolutionWarning().getVisibility() == View.GONE) {
                    showLowResolutionWarningMessage();
                } else {
                    hideLowResolutionWarningMessage();
                }
            }
        });
        getRecyclerViewPreviewPages().setHasFixedSize(true);
        getRecyclerViewPreviewPages().setLayoutManager(new GridLayoutManager(BookEditActivity.this, 1));
        getRecyclerViewPreviewPages().setAdapter(previewPageAdapter);
        setSwipeForRecyclerView();

        try {
            Log.i(TAG, "startUI: currentEditBookMode: "+currentEditBookMode+", isAllowEdit: "+isAllowEdit);
            // Pinch zoom is wired up only for a completed book, with the same row id, spread
            // frames and flags that the completion callback passes.
            if (isAllowEdit) {
                ZoomUtilsV26.Callback zoomCallback = new ZoomUtilsV26.Callback() {
                    @Override
                    public void onZoomStart() {
                        Log.i(TAG, "onZoomStart: ");
                        onActionZoomStart();
                    }

                    @Override
                    public void onZoomEnd() {
                        Log.i(TAG, "onZoomEnd: ");
                        onActionZoomEnd();
                    }

                    @Override
                    public void onSingleTapConfirmed() {
                        Log.i(TAG, "onSingleTapConfirmed: ");
                        try {
                            hideAllDropDownView();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onScrollChanged(float percentX, float percentY) {
                    }
                    @Override
                    public void onZoomChanged(float zoomValue) {
                    }
                };
                zoomState = ZoomUtilsV26.prepareZoom(this,
                        getViewPreviewPages(),
                        getRecyclerViewPreviewPages(),
                        zoomCallback,
                        R.id.layout_preview_page_spread_row,
                        true, false, new int[]{R.id.frmCoverSpread, R.id.frmPageSpread},
                        false
                );

                // The page count is checked as soon as a completed book is shown.
                try {
                    IxriTraUiEngine.getInstance().validateBookNumOfPages(BookEditActivity.this, ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // Reinstalls the engine's media adapter if it has none, routing path extraction and
            // single-picker launches to MediaPicker.
            if (IxriTraUiEngine.getInstance().getAdapter() == null) {
                Log.i(TAG, "startUI: somehow adapter is null. need to set it again.");
                IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
                    @Override
                    public String[] getPathList(Intent data) {
                        return MediaPicker.getPathList(data);
                    }

                    @Override
                    public void startPickerBySingle(Activity context, int requestCode, int min, int max, String filter) {
                        MediaPicker.startPickerBySingle(context, requestCode, min, max, filter);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Checks before checkout, each stopping the click with a dialog: empty pages, a default
        // title on a cover that prints text, and low-resolution photos. Only then does
        // actionNextButton check the page range and go to sign-in or checkout.
        getButtonNext().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.i(TAG, "onClick: Next button: currentEditBookMode: "+String.valueOf(currentEditBookMode));

                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                    // -2 means no empty page was found; any value above -2 counts as an empty
                    // page.
                    int firstEmptyPageFinal = -2;

                    // Lay-flat products ask the engine for the first empty page; others read the
                    // first empty page stored on the book.
                    if (ProductUtils.isLayflatBookForSelectedProduct(BookEditActivity.this)) {
                        boolean startWithSinglePage = ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this);
                        int firstEmptyPage = IxriTraUiEngine.getInstance().getFirstEmptyPageIndexForLayflatBook(BookEditActivity.this, startWithSinglePage);
                        Log.i(TAG, "onClick: layflat book, firstEmptyPage: "+firstEmptyPage);
                        firstEmptyPageFinal = firstEmptyPage;
                    }else {
                        if (ixriTra != null && ixriTra.getFirstEmptyPage() != null) {
                            firstEmptyPageFinal = ixriTra.getFirstEmptyPage().intValue();
                        }
                        // ixriTra can be null here. The try keeps the dereference in this log
                        // from ending the click handler.
                        try {
                            Log.i(TAG, "onClick: firstEmptyPage: "+firstEmptyPageFinal+", ixriTra.getFirstEmptyPage(): "+ixriTra.getFirstEmptyPage());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    if (firstEmptyPageFinal > -2) {
                        final int finalFirstEmptyPage = firstEmptyPageFinal;
                        SimpleAlertDialog defaultDialog = new SimpleAlertDialog(BookEditActivity.this, getResources().getString(R.string.txt_oops_), getResources().getString(R.string.txt_ixritra_has_empty_pages_),
                                getResources().getString(R.string.txt_big_okay),
                                new SimpleAlertDialog.ClickListener() {
                            @Override
                            public void onClickOkay() {
                                // Convert the page index to its spread position in the preview list
                                final int targetSpreadForLayflatBook = ((finalFirstEmptyPage + 1) / 2) + 1;
                                // For example an empty page 6 scrolls to (7 / 2) + 1 = 4.
                                getRecyclerViewPreviewPages().smoothScrollToPosition(targetSpreadForLayflatBook);
                                Log.i(TAG, "onClick: finalFirstEmptyPage: "+finalFirstEmptyPage+", targetSpread: "+targetSpreadForLayflatBook);
                            }
                        });
                        defaultDialog.show();
                        return;
                    }

                    // The title check runs only for covers that print text, that is when
                    // isNotTextPrintableCover is false.
                    if (!TemplateUtil.isNotTextPrintableCover(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())){
                        if (checkIsTitleDefault(ixriTra)){
                            return;
                        }
                    }

                    if (checkLowResolution(ixriTra)){
                        return;
                    }

                    actionNextButton(ixriTra);

                    try {
                        Log.i(TAG, "onClick: ixriTra.getNumberOfPages(): "+ixriTra.getNumberOfPages());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Tells the engine which drawable its page view builder uses for the delete button.
        IxriTraUiEngine.getInstance().getResourceStore().setIdButtonDeletePageViewBuilder(R.drawable.word_delete);

        // The four top tabs form a toggle group: opening one selects it, deselects the others and
        // shows only its panel, and tapping an open tab closes its panel. The template pager is
        // built on the first opening.
        getButtonCoverEdit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonCoverEdit().isSelected()) {
                    if (coverLabelsAdapter == null) updateTemplateListView();
                    getButtonCoverEdit().setSelected(true);
                    getButtonBookSize().setSelected(false);
                    getButtonBookBackground().setSelected(false);
                    getButtonBookOrientations().setSelected(false);

                    getFrmTemplates().setVisibility(View.VISIBLE);
                    getFrmBookSize().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmBookOrientations().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }else {
                    getButtonCoverEdit().setSelected(false);
                    getFrmTemplates().setVisibility(View.GONE);
                }
            }
        });

        // Opening the size tab refreshes the page counts on its three buttons first.
        getButtonBookSize().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookSize().isSelected()) {
                    updateBookSizeButtonText();
                    getButtonCoverEdit().setSelected(false);
                    getButtonBookSize().setSelected(true);
                    getButtonBookBackground().setSelected(false);
                    getButtonBookOrientations().setSelected(false);

                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmBookSize().setVisibility(View.VISIBLE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmBookOrientations().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }else {
                    getButtonBookSize().setSelected(false);
                    getFrmBookSize().setVisibility(View.GONE);
                }
            }
        });

        // The colour picker selection is refreshed from the book before the panel opens, and the
        // background help overlay starts on every tap, whether opening or closing.
        getButtonBookBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookBackground().isSelected()) {
                    try {
                        if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, -1)){
                            Log.i(TAG, "getButtonBookBackground: clicked: Auto bg");
                            colorPickerAdapter.setSelectedIndex(0);
                        }else {
                            if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, -1)){
                                int color = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, -1);
                                Log.i(TAG, "getButtonBookBackground: clicked: Color bg backgroundColor: "+color);
                                colorPickerAdapter.setSelectedIndexByColor(color);
                            }else {
                                Log.i(TAG, "getButtonBookBackground: clicked: Graphic bg");
                                colorPickerAdapter.setSelectedIndex(1);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    getButtonCoverEdit().setSelected(false);
                    getButtonBookSize().setSelected(false);
                    getButtonBookBackground().setSelected(true);
                    getButtonBookOrientations().setSelected(false);

                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmBookSize().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.VISIBLE);
                    getFrmBookOrientations().setVisibility(View.GONE);
                    getFrmTop2ndButtons().setVisibility(View.VISIBLE);
                }else {
                    getButtonBookBackground().setSelected(false);
                    getFrmBackground().setVisibility(View.GONE);
                }
                startHelpForBackground();
            }
        });

        // Unlike the other tabs, the orientation tab neither shows nor hides frm_top_2nd_buttons.
        getButtonBookOrientations().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookOrientations().isSelected()) {
                    getButtonCoverEdit().setSelected(false);
                    getButtonBookSize().setSelected(false);
                    getButtonBookBackground().setSelected(false);
                    getButtonBookOrientations().setSelected(true);

                    getFrmTemplates().setVisibility(View.GONE);
                    getFrmBookSize().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                    getFrmBookOrientations().setVisibility(View.VISIBLE);
                }else {
                    getButtonBookOrientations().setSelected(false);
                    getFrmBookOrientations().setVisibility(View.GONE);
                }
            }
        });

        // The three orientation buttons form a single-choice group; square is clicked below, and
        // landscape and portrait are dimmed and disabled, so square stays the only usable choice.
        getButtonBookSquare().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookSquare().isSelected()) {
                    getButtonBookSquare().setSelected(true);
                    getButtonBookLandscape().setSelected(false);
                    getButtonBookPortrait().setSelected(false);
                }
            }
        });
        getButtonBookLandscape().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookLandscape().isSelected()) {
                    getButtonBookSquare().setSelected(false);
                    getButtonBookLandscape().setSelected(true);
                    getButtonBookPortrait().setSelected(false);
                }
            }
        });
        getButtonBookPortrait().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getButtonBookPortrait().isSelected()) {
                    getButtonBookSquare().setSelected(false);
                    getButtonBookLandscape().setSelected(false);
                    getButtonBookPortrait().setSelected(true);
                }
            }
        });
        getButtonBookSquare().performClick();
        getButtonBookLandscape().setAlpha(0.3f);
        getButtonBookLandscape().setEnabled(false);
        getButtonBookPortrait().setAlpha(0.3f);
        getButtonBookPortrait().setEnabled(false);

        // Any change of scroll state closes whichever tab is open, by clicking it again to toggle
        // it shut.
        getRecyclerViewPreviewPages().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (getButtonCoverEdit().isSelected()) getButtonCoverEdit().performClick();
                if (getButtonBookSize().isSelected()) getButtonBookSize().performClick();
                if (getButtonBookBackground().isSelected()) getButtonBookBackground().performClick();
                if (getButtonBookOrientations().isSelected()) getButtonBookOrientations().performClick();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Each size button switches the engine to one parameter set, here index 0, but only when
        // the current book does not already match it; the screen is then rebuilt with the size
        // panel reopened, and two toasts report the change. The runnable runs at once on the UI
        // thread.
        getButtonBookSizeSmall().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 24 PP");
                Runnable bookSizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && !IxriTraUiEngine.ixriTraParametersEqual(parameters.get(0), IxriTraUiEngine.getInstance().getIxriTra())) {
                            IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, parameters.get(0));
                            isNeedToShowBookSizeButtons = true;
                            startUI();
                            try {
                                showSwitchingBookOptionToast();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                IxriTraUiEngine.getInstance().showDiscardPhotoToast(BookEditActivity.this, BookEditActivity.this.getResources().getString(R.string.txt_ai_has_discarded__d_photos_to_fit_into_less_pages__we_have_tried_to_keep_the_story_intact__tap_on_the_photo_picker_button_below_to_see_which_photos_are_retained_));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                bookSizeRunnable.run();
            }
        });
        // Same as the small button, with parameter set 1.
        getButtonBookSizeLarge().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: 48 PP");
                Runnable bookSizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && !IxriTraUiEngine.ixriTraParametersEqual(parameters.get(1), IxriTraUiEngine.getInstance().getIxriTra())) {
                            IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, parameters.get(1));
                            isNeedToShowBookSizeButtons = true;
                            startUI();
                            try {
                                showSwitchingBookOptionToast();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                IxriTraUiEngine.getInstance().showDiscardPhotoToast(BookEditActivity.this, BookEditActivity.this.getResources().getString(R.string.txt_ai_has_discarded__d_photos_to_fit_into_less_pages__we_have_tried_to_keep_the_story_intact__tap_on_the_photo_picker_button_below_to_see_which_photos_are_retained_));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                bookSizeRunnable.run();
            }
        });

        // Same again, with parameter set 2.
        getButtonBookSizeAuto().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: AUTO");
                Runnable bookSizeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && !IxriTraUiEngine.ixriTraParametersEqual(parameters.get(2), IxriTraUiEngine.getInstance().getIxriTra())) {
                            IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, parameters.get(2));
                            isNeedToShowBookSizeButtons = true;
                            startUI();
                            try {
                                showSwitchingBookOptionToast();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                IxriTraUiEngine.getInstance().showDiscardPhotoToast(BookEditActivity.this, BookEditActivity.this.getResources().getString(R.string.txt_ai_has_discarded__d_photos_to_fit_into_less_pages__we_have_tried_to_keep_the_story_intact__tap_on_the_photo_picker_button_below_to_see_which_photos_are_retained_));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                bookSizeRunnable.run();
            }
        });

        // Reopens the size panel after a size switch; the flag is cleared whether or not the click
        // happened.
        if (isNeedToShowBookSizeButtons && !getButtonBookSize().isSelected()){
            getButtonBookSize().performClick();
        }
        isNeedToShowBookSizeButtons = false;
        // Highlights the size button whose parameter set matches the current book, tested in order
        // 0, 1, 2; with no match, no book or an error, the small button is highlighted.
        try {
            List<CollectionMediaDescriptorDatabase.IxriTraParameters> parameters = 
                    IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
            if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                    IxriTraUiEngine.ixriTraParametersEqual(parameters.get(0), IxriTraUiEngine.getInstance().getIxriTra())){
                Log.i(TAG, "startUI: booksize 24");
                getButtonBookSizeSmall().setSelected(true);
                getButtonBookSizeLarge().setSelected(false);
                getButtonBookSizeAuto().setSelected(false);
            }else if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                    IxriTraUiEngine.ixriTraParametersEqual(parameters.get(1), IxriTraUiEngine.getInstance().getIxriTra())){
                Log.i(TAG, "startUI: booksize 48");
                getButtonBookSizeSmall().setSelected(false);
                getButtonBookSizeLarge().setSelected(true);
                getButtonBookSizeAuto().setSelected(false);
            }else if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                    IxriTraUiEngine.ixriTraParametersEqual(parameters.get(2), IxriTraUiEngine.getInstance().getIxriTra())){
                Log.i(TAG, "startUI: booksize Auto");
                getButtonBookSizeSmall().setSelected(false);
                getButtonBookSizeLarge().setSelected(false);
                getButtonBookSizeAuto().setSelected(true);
            }else {
                Log.i(TAG, "startUI: booksize default");
                getButtonBookSizeSmall().setSelected(true);
                getButtonBookSizeLarge().setSelected(false);
                getButtonBookSizeAuto().setSelected(false);
            }
        } catch (Throwable e) {
            Log.i(TAG, "startUI: booksize exception");
            getButtonBookSizeSmall().setSelected(true);
            getButtonBookSizeLarge().setSelected(false);
            getButtonBookSizeAuto().setSelected(false);
            e.printStackTrace();
        }

        // Opens the photo picker with the picker's own minimum and maximum; its result arrives as
        // REQUEST_CODE_REMAKE_IXRITRA and starts a new book.
        getButtonGallery().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaPicker.startPickerBySingle(BookEditActivity.this, IxriTraUiEngine.REQUEST_CODE_REMAKE_IXRITRA, MediaPicker.getMinSelectPhotos(), MediaPicker.getMaxSelectPhotos(), null);
            }
        });





        // A product with a known default cover template skips the download path below and may open
        // the template panel at once.
        TemplateData defaultCoverTemplate = TemplateUtil.getMapDefaultCoverTemplate().get(((StoryApplication)getApplication()).getSelectedProduct().getId());
        
        // Without a default template for the product, a book that already has a cover template
        // gets a wait dialog, a download adapter that reloads fonts and redraws when the template
        // arrives, a revision check of that template, and the cover existence check with the
        // template panel opening afterwards.
        if (defaultCoverTemplate == null){
            try {
                if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                        IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() != null){
                    try {
                        showProgressDialog();

                        // Each download outcome hides the wait dialog: on finish after the fonts
                        // task is started and the book refreshed, on error at once.
                        IxriTraUiEngine.DownloadTemplateAdapter adapter = new IxriTraUiEngine.DownloadTemplateAdapter() {
                            @Override
                            public void onStartedDownload(String templateId) {
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onStartedDownload: ");
                            }

                            @Override
                            public void onFinishedDownload(String templateId) {
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onFinishedDownload: ");
                                try {
                                    if (IxriTraUiEngine.getInstance().getIxriTra() != null)
                                        new TemplateUtil.SetBookFontsMapTask(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable() {
                                            @Override
                                            public void run() {
                                                if (previewPageAdapter != null) previewPageAdapter.updatePreviewPageNumberList("complete SetBookFontsMapTask");
                                            }
                                        }).execute();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                try {
                                    IxriTraUiEngine.getInstance().setPageTextColor(TemplateUtil.getDefaultPageTextColor(BookEditActivity.this));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                refreshBook();
                                hideProgressDialog();
                            }

                            @Override
                            public void onProgressDownload(String templateId, int progress) {
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onProgressDownload: ");
                            }

                            @Override
                            public void onErrorDownload(String templateId, int errorCode) {
                                Log.i(TAG, "startUI: checkAndDownloadDefaultCover: onErrorDownload: templateId: "+templateId);
                                hideProgressDialog();
                            }
                        };
                        IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(adapter);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    
                    try {
                        Log.i(TAG, "startUI: there is a default cover > check revision! coverTemplate: "+IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                        TemplateUtil.checkRevisionAndUpdateCover(this, getStoryApplication().getSelectedProduct().getId(), IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                    } catch (Throwable e) {
                        e.printStackTrace();
                        hideProgressDialog();
                    }
                    
                    // true: the check shows its own wait dialog and may open the template panel
                    // when it finishes.
                    checkExistCover(true);
                }else {
                    Log.i(TAG, "startUI: ixritra is null!");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                hideProgressDialog();
            }
        }else {
            // With a default template known, the panel opens right away for a completed book, once
            // per activity.
            if (isAllowEdit && needToShowTemplateListView) {
                getButtonCoverEdit().performClick();
                needToShowTemplateListView = false;
            }
            Log.i(TAG, "startUI: skip checking cover");
        }

        // A tap on the background closes any open panel.
        getRootLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: RootLayout");
                try {
                    hideAllDropDownView();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Every selected-product and page-index lookup here goes through this cast of the application
     * object.
     */
    private StoryApplication getStoryApplication() {
        return ((StoryApplication) getApplication());
    }
    /**
     * Any open tab is toggled shut first, then the warning is shown; a touch on the warning hides
     * it at once, otherwise it hides itself after 5000 ms. Removing the pending run before posting
     * restarts the 5-second window on each show.
     */
    private void showLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "showLowResolutionWarningMessage: ");

            // close any open panel before showing the warning
            if (getButtonCoverEdit().isSelected())
                getButtonCoverEdit().performClick();
            if (getButtonBookSize().isSelected())
                getButtonBookSize().performClick();
            if (getButtonBookBackground().isSelected())
                getButtonBookBackground().performClick();
            if (getButtonBookOrientations().isSelected())
                getButtonBookOrientations().performClick();

            getTvLowResolutionWarning().setVisibility(View.VISIBLE);
            getTvLowResolutionWarning().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    hideLowResolutionWarningMessage();
                    return true;
                }
            });
            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
            lowResolutionWarningHandler.postDelayed(lowResolutionWarningRunnable, 5000);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
    /**
     * Hides the warning and cancels the pending auto-hide so the runnable does not fire later.
     */
    private void hideLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "hideLowResolutionWarningMessage: ");
            if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE)
                getTvLowResolutionWarning().setVisibility(View.GONE);

            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
    /**
     * Returns true after showing the low-resolution dialog when the engine flags the cover or
     * finds a page at index 0 or above with a DPI warning, and the caller then stops; confirming
     * continues with actionNextButton, the other button scrolls to the flagged spot. Returns false
     * when nothing is flagged. A null book throws, and the next-button handler catches it.
     */
    private boolean checkLowResolution(final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        Log.i(TAG, "checkLowResolution: ");

        final boolean isCoverPageDipWarning = IxriTraUiEngine.getInstance().isCoverPageDpiWarning(this, ixriTra.getIxriTraId());
        final long firstPageWithDpiWarning = IxriTraUiEngine.getInstance().findFirstPageWithDpiWarning(this, ixriTra.getIxriTraId());
        Log.i(TAG, "checkLowResolution: firstPageWithDpiWarning: " + firstPageWithDpiWarning);

        if (firstPageWithDpiWarning >= 0 || isCoverPageDipWarning) {
            LowResolutionDialog lowResolutionDialog = new LowResolutionDialog(this, new LowResolutionDialog.ClickListener() {
                @Override
                public void onClickConfirm() {
                    actionNextButton(ixriTra);
                }

                @Override
                public void onClickCheckThePhotos() {
                    if (isCoverPageDipWarning) {
                        Log.i(TAG, "checkLowResolution: isCoverPageDipWarning, move to 0 index!");
                        getRecyclerViewPreviewPages().smoothScrollToPosition(0);
                    } else {
                        // Page to row as elsewhere: page 9 gives (10 / 2) + 1 = 6. A cover warning
                        // takes priority and scrolls to row 0.
                        int targetSpread = (int) ((firstPageWithDpiWarning + 1) / 2 + 1);

                        Log.i(TAG, "checkLowResolution: firstPageWithDpiWarning: " + firstPageWithDpiWarning + ", targetSpread: " + targetSpread);

                        getRecyclerViewPreviewPages().smoothScrollToPosition(targetSpread);
                    }

                }
            });

            lowResolutionDialog.show();

            return true;
        }

        return false;
    }
    /**
     * Saves the project and, when its product offers upgrades, lets the user pick one before
     * checkout: a chosen upgrade replaces the project's product id and is written back, declining
     * goes to checkout unchanged. An upgrade id missing from the catalogue does nothing, and a
     * null project stops here.
     */
    private void checkUpgradesAndAddToCart() {
        Log.i(TAG, "checkUpgradesAndAddToCart+");
        final PrintProject project = saveProject();
        if (project != null) {
            final Product product = project.getProduct();
            if (product.getUpgrades() != null) {
                final Upgrades upgrades = project.getProduct().getUpgrades();
                UpgradesDialog upgradesDialog = new UpgradesDialog(this, product, upgrades, new UpgradesDialog.DialogListener() {
                    @Override
                    public void onUpgradeClicked(int position) {
                        Log.i(TAG, "checkUpgradesAndAddToCart: onUpgradeClicked+");
                        Upgrade upgrade = upgrades.getUpgrades().get(position);
                        Product upgradeProduct = ProductUtils.getProductMap().get(upgrade.getId());
                        if (upgradeProduct != null) {
                            Log.i(TAG, "checkUpgradesAndAddToCart: onUpgradeClicked product id = " + upgradeProduct.getId() + " sku = " + upgradeProduct.getSku());
                            project.setProductId(upgradeProduct.getId());
                            PrintProjectDatabaseHelper.updateProject(project, BookEditActivity.this);
                            startCheckoutActivity(project);
                        } else {
                            Log.i(TAG, "checkUpgradesAndAddToCart: onUpgradeClicked product is null");
                        }
                    }

                    @Override
                    public void onNoClicked() {
                        Log.i(TAG, "checkUpgradesAndAddToCart: onNoClicked+");
                        startCheckoutActivity(project);
                    }
                });
                upgradesDialog.show();
            } else {
                Log.i(TAG, "checkUpgradesAndAddToCart: Product has no upgrades.");
                startCheckoutActivity(project);
            }
        } else {
            Log.i(TAG, "checkUpgradesAndAddToCart: project is null");
        }
    }
    /**
     * Checks the book's page count, opens checkout for the saved project with ACTION_ADD_ITEM and
     * its id, and marks the book as saved; a later RESULT_OK from checkout finishes this screen.
     */
    private void startCheckoutActivity(PrintProject project) {
        try {
            IxriTraUiEngine.getInstance().validateBookNumOfPages(BookEditActivity.this, ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this));
        } catch (Throwable error) {
            error.printStackTrace();

        }

        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.setAction("ACTION_ADD_ITEM");
        intent.putExtra("project.id", project.getId());
        startActivityForResult(intent, REQUEST_CODE_NEXT);
        /**
         Once the checkout screen is started, mark the user's edit status as saved
         **/
        try {
            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "BookEditActivity startCheckoutActivity");
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
    /**
     * Returns true, after showing a dialog, when the book's source collection has a title type
     * other than user, and the click then stops. Changing the title opens EditCoverActivity with
     * focus index 1 for right-to-left books and 0 otherwise, not for a result, so Next has to be
     * tapped again. Keeping the title runs the low-resolution check and then actionNextButton. No
     * book, no collection or no title type returns false.
     */
    private boolean checkIsTitleDefault(final CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            if (ixriTra != null) {
                CollectionMediaDescriptorDatabase.Collection collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId());
                if (collection != null) {

                    Log.i(TAG, "checkIsTitleDefault: collection.getTitleType(): " + collection.getTitleType());
                    if (collection.getTitleType() != null && !collection.getTitleType().equalsIgnoreCase("user")) {

                        new ModifyDefaultTitleDialog(this, new ModifyDefaultTitleDialog.ClickListener() {
                            @Override
                            public void onClickChangeTitle() {
                                Intent intent = new Intent(BookEditActivity.this, EditCoverActivity.class);
                                intent.putExtra("edit_title", true);
                                intent.putExtra("disable_next_button", true);


                                if (ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this))
                                    intent.putExtra("current_focus_index", 1);
                                else
                                    intent.putExtra("current_focus_index", 0);

                                try {
                                    intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                                } catch (Throwable exp) {
                                    exp.printStackTrace();
                                }

                                startActivity(intent);
                            }

                            @Override
                            public void onClickKeepDefaultTitle() {
                                try {
                                    // first check Low Resolution, if happen, show LowResolutionDialog
                                    // if low resolution NOT happen, go ahead
                                    if (!checkLowResolution(ixriTra)) {
                                        actionNextButton(ixriTra);
                                    }
                                } catch (Throwable error) {
                                    error.printStackTrace();
                                }
                            }
                        }).show();

                        return true;
                    }
                } else {
                    Log.i(TAG, "checkIsTitleDefault: collection is null!");
                }
            } else {
                Log.i(TAG, "checkIsTitleDefault: ixriTra is null!");
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return false;
    }
    /**
     * Turns delete-photo mode off on every laid-out row except the first and last adapter items;
     * rows without a holder or page controller are skipped.
     */
    private void unSelectPhoto() {
        Log.i(TAG, "unSelectPhoto: ");
        try {
            if (previewPageAdapter != null) {
                for (int i = 1; i < previewPageAdapter.getItemCount() - 1; i++) {
                    if (previewPageAdapter.getCurrentHolder(i) != null && previewPageAdapter.getCurrentHolder(i).getPageControllerBuilder() != null) {
                        previewPageAdapter.getCurrentHolder(i).getPageControllerBuilder().setDeletePhotoMode(View.GONE);
                    }
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
    /**
     * Fills the three size buttons with page counts from the first three books of the current
     * request, in the order small, large, auto. Each shows pages - 1, so a 25-page book reads 24,
     * and a button with no matching book keeps its old text.
     */
    private void updateBookSizeButtonText() {
        try {
            Log.i(TAG, "updateBookSizeButtonText: + ");
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();


            CollectionMediaDescriptorDatabase.IxriTra smallBook = null, largeBook = null, autoBook = null;
            try {
                if (collectionWithIxriTra != null) {
                    for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : collectionWithIxriTra.getIxriTraList()) {
                        if (ixriTra != null && IxriTraUiEngine.getInstance().getIxriTra() != null && ixriTra.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                            Log.i(TAG, "updateBookSizeButtonText: book.size: " + ixriTra.getNumberOfPages());
                            if (smallBook == null) {
                                smallBook = ixriTra;
                            } else if (smallBook != null && largeBook == null) {
                                largeBook = ixriTra;
                            } else if (smallBook != null && largeBook != null && autoBook == null) {
                                autoBook = ixriTra;
                            }
                        }
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }

            try {
                if (smallBook != null) {
                    Log.i(TAG, "updateBookSizeButtonText: smallBook.getNumberOfPages(): " + smallBook.getNumberOfPages());
                    getTvSmallBook().setText("" + (smallBook.getNumberOfPages() - 1));
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            try {
                if (largeBook != null) {
                    Log.i(TAG, "updateBookSizeButtonText: largeBook.getNumberOfPages(): " + largeBook.getNumberOfPages());
                    getTvLargeBook().setText("" + (largeBook.getNumberOfPages() - 1));
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            try {
                if (autoBook != null) {
                    Log.i(TAG, "updateBookSizeButtonText: autoBook.getNumberOfPages(): " + autoBook.getNumberOfPages());
                    getTvAutoBook().setText("" + (autoBook.getNumberOfPages() - 1));
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }

        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
    /**
     * Last gate before sign-in: pages - 1 must lie within the product's minimum and maximum, with
     * a dialog on either side, so a 41-page book with a maximum of 40 is refused. In range and
     * with a COMPLETED book, open rows are closed and the user signs in first when nobody is
     * logged in, else the project is saved and checkout opened; an unfinished book only logs.
     */
    private void actionNextButton(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        try {
            if ((ixriTra.getNumberOfPages() - 1) < ProductUtils.getMinPagesForSelectedProduct(this)) {
                String msg = String.format(getString(R.string.txt_you_need_at_least__d_pages), ProductUtils.getMinPagesForSelectedProduct(BookEditActivity.this));
                SimpleAlertDialog err = new SimpleAlertDialog(BookEditActivity.this,
                        getResources().getString(R.string.txt_oops_),
                        msg,
                        getResources().getString(R.string.txt_big_okay),
                        new SimpleAlertDialog.ClickListener() {
                            @Override
                            public void onClickOkay() {
                                onActionCloseSlide();
                            }
                        });
                err.show();

            } else if ((ixriTra.getNumberOfPages() - 1) > ProductUtils.getMaxPagesForSelectedProduct(BookEditActivity.this)) {
                String msg = getString(R.string.txt_you_have_reached_the_maximum_number_of_pages);
                SimpleAlertDialog err = new SimpleAlertDialog(BookEditActivity.this,
                        getResources().getString(R.string.txt_oops_),
                        msg,
                        getResources().getString(R.string.txt_big_okay),
                        new SimpleAlertDialog.ClickListener() {
                            @Override
                            public void onClickOkay() {
                                onActionCloseSlide();
                            }
                        });
                err.show();
            } else {
                if (ixriTra != null && ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {

                    onActionCheckAndCloseSlide();

                    UserDataAnalyticsUtils.logEvent("tap_next");
                    AppsFlyerUtils.trackEvent(this, "tap_next");

                    // Sign in first when no user is logged in
                    if (OpenCartManager.getCurrentUser(BookEditActivity.this) == null) {
                        // The sign-in result returns as REQUEST_CODE_LOGIN, where the project is
                        // saved and checkout opened.
                        startActivityForResult(new Intent(BookEditActivity.this, SignInOptionsActivity.class), REQUEST_CODE_LOGIN);
                    } else {
                        final PrintProject project = saveProject();
                        if (project != null) {
                            startCheckoutActivity(project);
                        }
                    }
                } else {
                    Log.i(TAG, "actionNextButton: something wrong, can't go to the cart!");
                }
            }
        } catch (Throwable error) {
            error.printStackTrace();

        }
    }
    /**
     * Open panels are set to INVISIBLE rather than GONE, because onActionZoomEnd reopens exactly
     * the panels it finds INVISIBLE; the tabs, gallery and next button are then disabled while
     * zoomed. The orientation panel is left as it is.
     */
    private void onActionZoomStart() {
        Log.i(TAG, "onActionZoomStart: ");
        try {
            if (getButtonCoverEdit().isSelected()) {
                getButtonCoverEdit().setSelected(false);
                getFrmTemplates().setVisibility(View.INVISIBLE);
                getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
            }
            if (getButtonBookSize().isSelected()) {
                getButtonBookSize().setSelected(false);
                getFrmBookSize().setVisibility(View.INVISIBLE);
                getFrmTop2ndButtons().setVisibility(View.INVISIBLE);
            }
            if (getButtonBookBackground().isSelected()) {
                getButtonBookBackground().setSelected(false);
                getFrmBackground().setVisibility(View.INVISIBLE);
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }

        try {
            getButtonGallery().setVisibility(View.GONE);
            getButtonCoverEdit().setAlpha(0.3F);
            getButtonCoverEdit().setEnabled(false);
            getButtonBookSize().setAlpha(0.3F);
            getButtonBookSize().setEnabled(false);
            getButtonBookBackground().setAlpha(0.3F);
            getButtonBookBackground().setEnabled(false);
            getButtonNext().setEnabled(false);
            isZoomInState = true;
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
    /**
     * Reverses onActionZoomStart: each panel left INVISIBLE is shown again with its tab selected,
     * then the controls are re-enabled and the zoom flag cleared. A panel closed with GONE
     * elsewhere is not reopened.
     */
    private void onActionZoomEnd() {
        Log.i(TAG, "onActionZoomEnd: ");
        //Recover
        try {
            if (getFrmTemplates().getVisibility() == View.INVISIBLE) {
                getButtonCoverEdit().setSelected(true);
                getFrmTemplates().setVisibility(View.VISIBLE);
                getFrmTop2ndButtons().setVisibility(View.VISIBLE);
            }
            if (getFrmBookSize().getVisibility() == View.INVISIBLE) {
                getButtonBookSize().setSelected(true);
                getFrmBookSize().setVisibility(View.VISIBLE);
                getFrmTop2ndButtons().setVisibility(View.VISIBLE);
            }
            if (getFrmBackground().getVisibility() == View.INVISIBLE) {
                getButtonBookBackground().setSelected(true);
                getFrmBackground().setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            getButtonGallery().setVisibility(View.VISIBLE);
            getButtonCoverEdit().setAlpha(1f);
            getButtonCoverEdit().setEnabled(true);
            getButtonBookSize().setAlpha(1f);
            getButtonBookSize().setEnabled(true);
            getButtonBookBackground().setAlpha(1f);
            getButtonBookBackground().setEnabled(true);
            getButtonNext().setEnabled(true);
            isZoomInState = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * True only when the collection is COMPLETED at 100 percent and three books of the current
     * request exist, taken in list order as basic, suggested and maximum; a book with a null
     * request time throws here and the result is false.
     */
    private boolean isDoneAnalysis() {
        Log.i(TAG,"isDoneAnalysis: +");
        CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
        boolean doneAnalysis = false;
        if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED &&
                collectionWithIxriTra.getCurrentProgress() >= 100) {
            if (collectionWithIxriTra != null) {
                try {
                    CollectionMediaDescriptorDatabase.IxriTra basicIxritra = null;
                    CollectionMediaDescriptorDatabase.IxriTra suggestedIxritra = null;
                    CollectionMediaDescriptorDatabase.IxriTra maximumIxritra = null;

                    List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collectionWithIxriTra.getIxriTraList();
                    for (CollectionMediaDescriptorDatabase.IxriTra book : ixriTraList) {
                        if (book != null && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                            if (book.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                                Log.i(TAG,"isDoneAnalysis: book.size: "+book.getNumberOfPages());
                                if (basicIxritra == null) {
                                    basicIxritra = book;
                                } else if (basicIxritra != null && suggestedIxritra == null) {
                                    suggestedIxritra = book;
                                } else if (basicIxritra != null && suggestedIxritra != null && maximumIxritra == null) {
                                    maximumIxritra = book;
                                }
                            }
                        }
                    }

                    Log.i(TAG,"isDoneAnalysis: basicIxritra: "+basicIxritra+", suggestedIxritra: "+suggestedIxritra+", maximumIxritra: "+maximumIxritra);
                    if (basicIxritra != null && suggestedIxritra != null && maximumIxritra != null) {
                        doneAnalysis = true;
                        Log.i(TAG, "isDoneAnalysis: return true!");
                        return doneAnalysis;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        Log.i(TAG,"isDoneAnalysis: - return false!");
        return doneAnalysis;
    }
    /**
     * Runs once per activity, as the flag is set first. For a completed collection whose suggested
     * book has more pages than the basic one, it switches to parameter set 1 on the UI thread,
     * sets a cover template if the new book has none, highlights the large size button and
     * rebuilds the list; otherwise the basic book stays. Either way a screen started with
     * need_to_save_book marks the book as saved.
     */
    private void switchToRecommentedBook() {
        try {
            isSwitchedToRecommendedBook = true;
            Log.i(TAG,"switchToRecommentedBook: +");
            CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = IxriTraUiEngine.getInstance().getCollectionWithIxriTra();
            if (collectionWithIxriTra != null && collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED &&
                    collectionWithIxriTra.getCurrentProgress() >= 100) {
                if (collectionWithIxriTra != null) {
                    try {
                        CollectionMediaDescriptorDatabase.IxriTra basicIxritra = null;
                        CollectionMediaDescriptorDatabase.IxriTra suggestedIxritra = null;
                        CollectionMediaDescriptorDatabase.IxriTra maximumIxritra = null;

                        List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = collectionWithIxriTra.getIxriTraList();
                        for (CollectionMediaDescriptorDatabase.IxriTra book : ixriTraList) {
                            if (book != null && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                if (book.getRequestTime().equals(IxriTraUiEngine.getInstance().getIxriTra().getRequestTime())) {
                                    Log.i(TAG,"switchToRecommentedBook: book.size: "+book.getNumberOfPages());
                                    if (basicIxritra == null) {
                                        basicIxritra = book;
                                    } else if (basicIxritra != null && suggestedIxritra == null) {
                                        suggestedIxritra = book;
                                    } else if (basicIxritra != null && suggestedIxritra != null && maximumIxritra == null) {
                                        maximumIxritra = book;
                                    }
                                }
                            }
                        }

                        Log.i(TAG,"switchToRecommentedBook: basicIxritra: "+basicIxritra+", suggestedIxritra: "+suggestedIxritra+", maximumIxritra: "+maximumIxritra);
                        // Only page counts are compared: 25 basic and 41 suggested switches, 25
                        // and 25 stays on the basic book.
                        if (basicIxritra != null && suggestedIxritra != null && suggestedIxritra.getNumberOfPages() > basicIxritra.getNumberOfPages()) {
                            //Switch to suggestedIxritra
                            Log.i(TAG,"switchToRecommentedBook: >>> switch to the suggestedIxritra");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    List<CollectionMediaDescriptorDatabase.IxriTraParameters> ixriTraParameters = IxriTraUiEngine.getInstance().loadIxriTraParameters(BookEditActivity.this);
                                    IxriTraUiEngine.getInstance().onSwitchMaximumPageCount(BookEditActivity.this, ixriTraParameters.get(1));

                                    //更新Cover
                                    int productId = getStoryApplication().getSelectedProduct().getId();
                                    if (TemplateUtil.getMapDefaultCoverTemplate().get(productId) != null) {
                                        if (IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() == null) //Update the CoverTemplate ONLY IF it's null
                                            IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, TemplateUtil.getMapDefaultCoverTemplate().get(productId).getId(), true);
                                    } else {
                                        CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[0];
                                        if (coverLayout != null) {
                                            if (IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() == null) //Update the CoverTemplate ONLY IF it's null
                                                IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, coverLayout.getName(), true);
                                        }
                                    }

                                    getButtonBookSizeSmall().setSelected(false);
                                    getButtonBookSizeLarge().setSelected(true);
                                    getButtonBookSizeAuto().setSelected(false);

                                    previewPageAdapter.updatePreviewPageNumberList("switchToRecommentedBook");

                                    try {
                                        //Save book
                                        if (getIntent() != null && getIntent().getBooleanExtra("need_to_save_book", false)) {
                                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this,"switchToRecommentedBook suggestedIxritra");
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            //Stay at the basicIxritra
                            try {
                                //Save book
                                if (getIntent() != null && getIntent().getBooleanExtra("need_to_save_book", false)) {
                                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this,"switchToRecommentedBook basicIxritra");
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i(TAG,"switchToRecommentedBook: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /*判斷從第幾頁開始第1個Spread是空的
    返回0表示一定不存在這樣的，也就是當前所有的都有內容
    */
    private int getFirstEmptySpreadIndex() {
        Log.i(TAG,"getFirstEmptySpreadIndex: ");
        try {
            if (previewPageAdapter != null) {
                List<Integer> previewPageNumberList = previewPageAdapter.getPreviewPageNumberList();
                int firstSpreadStartIndex = 1;
                // For a 25-page book the last start page looked at is 21.
                int lastSpreadStartIndex = IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages().intValue() - 4;

                Log.i(TAG,"getFirstEmptySpreadIndex: firstSpreadStartIndex: "+firstSpreadStartIndex+", lastSpreadStartIndex: "+lastSpreadStartIndex);

                if (previewPageNumberList != null) {
                    for (Integer startSpreadIndex : previewPageNumberList) {
                        Log.i(TAG,"getFirstEmptySpreadIndex: startSpreadIndex: "+startSpreadIndex);
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                        if (ixriTra != null) {
                            //Only process the normal book spreads excluding Cover, InsideCover, BackCover, InsideBackCover
                            if (startSpreadIndex >= firstSpreadStartIndex && startSpreadIndex <= lastSpreadStartIndex) {
                                int[] pageNumbers = IxriTraUiEngine.getInstance().getPageIndexList(startSpreadIndex);
                                List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(this, ixriTra.getIxriTraId(), pageNumbers);
                                if (pageList != null) {
                                    Log.i(TAG,"getFirstEmptySpreadIndex: startSpreadIndex: "+startSpreadIndex+", pageList.size: "+pageList.size());
                                    float totalLayoutWidth = 0;
                                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                        Log.i(TAG,"getFirstEmptySpreadIndex: page.getPageType: "+page.getPageType()+", page.getLayoutRect: "+page.getLayoutRect());
                                        if (page != null) {
                                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                                if (page.getLayoutRect() != null)
                                                    totalLayoutWidth += (page.getLayoutRect().right - page.getLayoutRect().left);
                                            }
                                        }
                                    }
                                    // Start page to row: start 7 gives 4 + 1 = 5.
                                    int targetSpread = ((startSpreadIndex + 1) / 2) + 1;
                                    Log.i(TAG,"getFirstEmptySpreadIndex: targetSpread: "+targetSpread+", totalLayoutWidth: "+totalLayoutWidth);

                                    if (totalLayoutWidth < 1) {
                                        //Found the target EMPTY spread
                                        return targetSpread;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Outside MANUAL_SELECT_ALL collections, shows a toast with the number of photos the book uses
     * and its page count as pages - 1; nothing shows when either count is zero or less.
     */
    private void showSwitchingBookOptionToast() {
        //Show toast for book switch options
        try {
            if (IxriTraUiEngine.getInstance().getCollectionWithIxriTra() != null &&
                IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType() != null &&
                !IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType().equals("MANUAL_SELECT_ALL")) {
                if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                    //本相冊標準頁數 = IxriTra numberOfPages - 1，即排除Cover封面頁
                    int numberOfTemplatePages = IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages().intValue() - 1;
                    if (numberOfTemplatePages > 0) {
                        int numberOfSelectedImages = IxriTraUiEngine.getInstance().getIxriTra().getSelectedPhotoCount().intValue();
                        if (numberOfSelectedImages > 0) {
                            ToastUtils.showToast(BookEditActivity.this, String.format(getResources().getString(R.string.txt_ai_has_picked__d_photos_to_fill_a__d_page_book), numberOfSelectedImages, numberOfTemplatePages));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates the shared non-cancellable, indeterminate wait dialog on first use and shows it;
     * failures are only logged.
     */
    public void showProgressDialog() {
        try {
            Log.i(TAG, "showProgressDialog: ");
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(BookEditActivity.this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Dismisses only a dialog that is showing, so extra calls do nothing.
     */
    public void hideProgressDialog() {
        try {
            Log.i(TAG, "hideProgressDialog: ");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Same as showProgressDialog, for the cover existence wait dialog.
     */
    public void showExistCoverProgressDialog() {
        try {
            Log.i(TAG, "showExistCOverProgressDialog: ");
            if (mExistCoverProgressDialog == null) {
                mExistCoverProgressDialog = new ProgressDialog(BookEditActivity.this, R.style.aiBooksProgressDialogStyle);
                mExistCoverProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mExistCoverProgressDialog.setCancelable(false);
                mExistCoverProgressDialog.setCanceledOnTouchOutside(false);
                mExistCoverProgressDialog.setIndeterminate(true);
            }
            mExistCoverProgressDialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * After dismissing, and only when showTemlateView is true and the book is COMPLETED, rebuilds
     * the template pager, opens the cover panel the first time and clears the analysing flag; with
     * false it only dismisses.
     */
    public void hideExistCoverProgressDialog(boolean showTemlateView) {
        try {
            Log.i(TAG, "hideExistCoverProgressDialog: ");
            if (mExistCoverProgressDialog != null && mExistCoverProgressDialog.isShowing()) {
                mExistCoverProgressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        //Refresh the template list once the book analysis is complete
        try {
            if (showTemlateView && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                if (IxriTraUiEngine.getInstance().getIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    updateTemplateListView();
                    if (needToShowTemplateListView && showTemlateView) {
                        getButtonCoverEdit().performClick();
                        needToShowTemplateListView = false;
                    }
                    LayoutEngine.setAnalysing(false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * After 250 ms builds the help overlay steps: the general and zoom messages, the size tab, the
     * cover pager, then controls on the first page row (row 1 for single-page-start products, else
     * row 2), the next row's rearrange handle, one visible layout toggle and the gallery button.
     * Steps whose views are not laid out or not visible are left out.
     */
    private void startHelpJourney() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(getString(R.string.txt_book_edit_help_overlay_message), "book_edit_book_completed"));

                helpJourneyItems.add(new HelpJourneyItem(getString(R.string.txt_unpinch_to_zoom_into_a_page_or_even_a_photo), "book_edit_book_unpinch"));
                helpJourneyItems.add(new HelpJourneyItem(getButtonBookSize(), getString(R.string.txt_find_up_to_3_auto_flowed_books_which_ai_has_created_for_you_with_varying_number_of_pages), "book_edit_book_size_button"));
                helpJourneyItems.add(new HelpJourneyItem(getViewPagerCover(), getString(R.string.txt_try_on_different_cover_templates), "book_edit_book_templates"));
                RecyclerView.LayoutManager layoutManager = getRecyclerViewPreviewPages().getLayoutManager();
                if (layoutManager != null) {
                    View view = layoutManager.findViewByPosition(1);
                    if(!ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this)) {
                        view = layoutManager.findViewByPosition(2);
                    }
                    if (view != null) {
                        helpJourneyItems.add(new HelpJourneyItem(view, getString(R.string.txt_tap_any_page_to_edit_swipe_left_to_delete), "book_edit_first_page", false));
                        View btnAddSpread = view.findViewById(R.id.btnAddSpread);
                        if (btnAddSpread != null && btnAddSpread.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnAddSpread, getString(R.string.txt_add_page_spread), "book_edit_add_page_spread", false));
                        }
                        View nextView = layoutManager.findViewByPosition(2);
                        if(!ProductUtils.isStartWithSinglePageForSelectedProduct(BookEditActivity.this)) {
                            nextView = layoutManager.findViewByPosition(3);
                        }
                        if (nextView != null) {
                            View ivRearrangeSpread = nextView.findViewById(R.id.ivRearrangeSpread);
                            if (ivRearrangeSpread != null && ivRearrangeSpread.getVisibility() == View.VISIBLE) {
                                helpJourneyItems.add(new HelpJourneyItem(ivRearrangeSpread, getString(R.string.txt_rearrange_page_spread), "book_edit_re_arrange_spread", false));
                            }
                        }

                        View btnToggleLayoutLeft = view.findViewById(R.id.btnToggleLayoutLeft);
                        View btnToggleLayoutRight = view.findViewById(R.id.btnToggleLayoutRight);
                        View btnToggleLayoutCenter = view.findViewById(R.id.btnToggleLayoutCenter);
                        if (btnToggleLayoutLeft != null && btnToggleLayoutLeft.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnToggleLayoutLeft, getString(R.string.txt_tap_to_change_layouts), "book_edit_toggle_layout", false));
                        } else if (btnToggleLayoutRight != null && btnToggleLayoutRight.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnToggleLayoutRight, getString(R.string.txt_tap_to_change_layouts), "book_edit_toggle_layout", false));
                        } else if (btnToggleLayoutCenter != null && btnToggleLayoutCenter.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(btnToggleLayoutCenter, getString(R.string.txt_tap_to_change_layouts), "book_edit_toggle_layout", false));
                        }
                    }

                    helpJourneyItems.add(new HelpJourneyItem(getButtonGallery(), getString(R.string.txt_quick_access_to_the_photo_picker_to_pick_more_or_remove_what_ai_has_chosen), "book_edit_gallery_button"));
                }
                HelpUtils.setRecyclerView(getRecyclerViewPreviewPages());
                HelpUtils.startHelpJourney(BookEditActivity.this, helpJourneyItems, spotLightView);
            }
        }, 250);
    }
    /**
     * After 250 ms points the help overlay at the first two colour picker cells, the auto and
     * graphic choices, when they are laid out.
     */
    private void startHelpForBackground() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                RecyclerView.LayoutManager layoutManager = getRvBackground().getLayoutManager();
                if (layoutManager != null) {
                    View view = layoutManager.findViewByPosition(0);
                    if (view != null) {
                        helpJourneyItems.add(new HelpJourneyItem(view, getString(R.string.txt_ask_ai_to_blend_a_page_color_based_on_photos), "book_edit_bg_color_auto"));
                    }
                    view = layoutManager.findViewByPosition(1);
                    if (view != null) {
                        helpJourneyItems.add(new HelpJourneyItem(view, getString(R.string.txt_revert_to_the_cover_themed_backgrounds), "book_edit_bg_color_graphic"));
                    }
                    HelpUtils.startHelpJourney(BookEditActivity.this, helpJourneyItems, spotLightView);
                }
            }
        }, 250);
    }
    /**
     * update TemplateListView
     */
    private void updateTemplateListView() {
        try {
            Log.i(TAG, "updateTemplateListView: + ");
            if(IxriTraUiEngine.getInstance().getIxriTra() != null) {
                // Must be set before the adapter below is created, since its getItem reads this
                // field.
                productId = getStoryApplication().getSelectedProduct().getId();
                // set up ViewPager's adapter
                coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                getViewPagerCover().setAdapter(coverLabelsAdapter);
                try {
                    // Calls getItem for every position and discards the result; an error at one
                    // position is logged and the loop goes on.
                    for (int i = 0; i < coverLabelsAdapter.getCount(); i++) {
                        try {
                            coverLabelsAdapter.getItem(i);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
                getButtonCoverPagerArrowRight().setVisibility(View.GONE);
                int productId = ((StoryApplication) getApplication()).getSelectedProduct().getId();
                List<Label> labelList = TemplateUtil.getMapLabelList().get(productId);

                // Without a label list for the product the arrows stay hidden and no listeners are
                // added.
                if (labelList != null) {
                    Log.i(TAG, "updateTemplateListView: labelList.size(): " + labelList.size());
                    getButtonCoverPagerArrowLeft().setVisibility(View.VISIBLE);
                    getButtonCoverPagerArrowRight().setVisibility(View.VISIBLE);
                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                    final int totalNumofPage = getViewPagerCover().getAdapter().getCount();
                    getViewPagerCover().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                        }

                        @Override
                        public void onPageSelected(int position) {
                            try {
                                Log.i(TAG, "updateTemplateListView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
                                // Left is enabled past the first page and right before the last:
                                // with 3 pages, position 0 turns left off and right on, position 2
                                // left on and right off.
                                if (position > 0) {
                                    getButtonCoverPagerArrowLeft().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowLeft().setEnabled(false);
                                }
                                if (position < totalNumofPage - 1) {
                                    getButtonCoverPagerArrowRight().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowRight().setEnabled(false);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    getButtonCoverPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
                        }
                    });
                    getButtonCoverPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() + 1);
                        }
                    });
                    Log.i(TAG, "updateTemplateListView: totalNumofPage: " + totalNumofPage);
                    getButtonCoverPagerArrowLeft().setEnabled(false);
                    if (totalNumofPage > 1) {
                        getButtonCoverPagerArrowRight().setEnabled(true);
                    } else {
                        getButtonCoverPagerArrowRight().setEnabled(false);
                    }

                    try {
                        // Posted so the pager has its pages before the selection is applied; the
                        // index is used only when it is below the page count.
                        getViewPagerCover().post(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int selectedLabelIndex = TemplateUtil.findSelectedLabelIndex(BookEditActivity.this, productId);
                                            Log.i(TAG, "updateTemplateListView: selectedLabelIndex: " + selectedLabelIndex);
                                            if (getViewPagerCover() != null && getViewPagerCover().getAdapter() != null && getViewPagerCover().getAdapter().getCount() > selectedLabelIndex) {
                                                Log.i(TAG, "updateTemplateListView: getViewPagerCover().getAdapter().getCount(): " + getViewPagerCover().getAdapter().getCount());
                                                getViewPagerCover().setCurrentItem(selectedLabelIndex);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "updateTemplateListView: labelList is null!");
                }
            } else {
                Log.i(TAG, "updateTemplateListView: ixritra is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * refresh book
     */
    private void refreshBook() {
        Log.i(TAG, "refreshBook: +");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (previewPageAdapter != null) {
                        try {
                            if (previewPageAdapter.getCurrentHolder(0) != null) {
                                previewPageAdapter.getCurrentHolder(0).resetCoverControlBuilder();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        previewPageAdapter.notifyDataSetChanged();
                    }
                }

            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * check default cover is exist or not
     */
    private void checkExistCover(final boolean showTemplateView) {
        Log.i(TAG, "checkExistCover: showTemplateView: " + showTemplateView);
        int productId = ((StoryApplication) getApplication()).getSelectedProduct().getId();
        TemplateData defaultCoverTemplate = TemplateUtil.getMapDefaultCoverTemplate().get(productId);
        List<Label> labels = TemplateUtil.getMapLabelList().get(productId);
        if(defaultCoverTemplate != null && labels != null && labels.size() > 0) {
            Log.i(TAG, "checkExistCover: skip checking cover");
        } else {
            try {
                Log.i(TAG, "checkExistCover: +");
                if(showTemplateView) {
                    showExistCoverProgressDialog();
                }
                IxriTraUiEngine.getInstance().setCheckExistCoverAdapter(new IxriTraUiEngine.CheckExistCoverAdapter() {
                    @Override
                    public void onFinishedDownload(String templateId) {
                        Log.i(TAG, "checkExistCover: setCheckExistCoverAdapter: onFinishedDownload: ");
                        hideExistCoverProgressDialog(showTemplateView);
                    }

                    @Override
                    public void onErrorDownload(String templateId, int errorCode) {
                        Log.i(TAG, "checkExistCover: setCheckExistCoverAdapter: onErrorDownload: templateId: " + templateId + ", errorCode: " + errorCode);
                        // NOT_EXIST is compared by ordinal, since the error code arrives as an
                        // int.
                        if(errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NOT_EXIST.ordinal()) {
                            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                @Override
                                public void onStartedDownload(String templateId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showExistCoverProgressDialog();
                                        }
                                    });
                                }

                                @Override
                                public void onFinishedDownload(String templateId) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // When the default cover arrives the dialog closes,
                                            // the book and pager are redrawn, the user is told the
                                            // cover changed, and the book is marked as saved.
                                            hideExistCoverProgressDialog(showTemplateView);
                                            refreshBook();
                                            updateTemplateListView();
                                            new ChangedToDefaultCoverDialog(BookEditActivity.this).show();
                                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "default cover changed!");
                                        }
                                    });
                                }

                                @Override
                                public void onProgressDownload(String templateId, int progress) {

                                }

                                @Override
                                public void onErrorDownload(String templateId, int errorCode) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideExistCoverProgressDialog(false);
                                            refreshBook();
                                        }
                                    });
                                }
                            });
                            TemplateUtil.getLabels().clear();
                            TemplateUtil.getLabelList().clear();
                            TemplateUtil.checkAndDownloadDefaultCover(BookEditActivity.this, null);
                        } else {
                            // Any other error leaves the cover as it is but removes the cover tab
                            // and its panel from view.
                            hideExistCoverProgressDialog(false);
                            getButtonCoverEdit().setVisibility(View.GONE);
                            getFrmTemplates().setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The label lists and the existence-check cache are emptied right before the check, so
            // it starts from empty caches.
            try {
                TemplateUtil.getLabels().clear();
                TemplateUtil.getLabelList().clear();
                TemplateUtil.getCheckExistTemplates().clear();
                TemplateUtil.checkExistCover(this, null, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
            } catch (Throwable e) {
                e.printStackTrace();
                hideExistCoverProgressDialog(false);
            }
        }
    }
    /**
     * hide all drop down menus
     */
    private void hideAllDropDownView() {
        try {
            if (getButtonCoverEdit().isSelected()) {
                getButtonCoverEdit().setSelected(false);
                getFrmTemplates().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonBookSize().isSelected()) {
                getButtonBookSize().setSelected(false);
                getFrmBookSize().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
            if (getButtonBookBackground().isSelected()) {
                getButtonBookBackground().setSelected(false);
                getFrmBackground().setVisibility(View.GONE);
                getFrmTop2ndButtons().setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies the cover row's first two texts, title and subtitle, into the book, but only when the
     * cover row is laid out and both texts are non-null.
     */
    public void updateTitle() {
        try {
            Log.i(TAG, "updateTitle: +");
            CoverControlBuilder coverControlBuilder = null;
            if (previewPageAdapter.getCurrentHolder(0) != null) {
                coverControlBuilder = previewPageAdapter.getCurrentHolder(0).getCoverControlBuilder();
            }
            if (coverControlBuilder != null) {
                try {
                    Log.i(TAG, "updateTitle: title: " + coverControlBuilder.getText(0) + ", subtitle: " + coverControlBuilder.getText(1));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (coverControlBuilder != null && coverControlBuilder.getText(0) != null && coverControlBuilder.getText(1) != null) {
                Log.i(TAG, "updateTitle: >> update title and subtitle!");
                IxriTraUiEngine.getInstance().updateTitle(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), String.valueOf(coverControlBuilder.getText(0)));
                IxriTraUiEngine.getInstance().updateSubTitle(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), String.valueOf(coverControlBuilder.getText(1)));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs saveProject off the main thread between showing and hiding the shared wait dialog, then
     * calls the callback with a null bitmap on the UI thread; onBackPressed uses it to finish only
     * after the save.
     */
    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {

        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                saveProject();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                hideProgressDialog();
                if(renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One pager page per cover label of the selected product; getItemPosition returns
     * POSITION_NONE, so every notifyDataSetChanged recreates the pages, which is how download
     * progress and template changes are redrawn.
     */
    public class CoverLabelsAdapter extends FragmentPagerAdapter {

        CoverLabelsAdapter (FragmentManager fm, int behivior) {
            super(fm, behivior);
        }

        /**
         * Each page is a FragmentCoverLabels for productId and the label at this position, with a
         * callback for template taps. A tap on the book's current template does nothing. A
         * preinstalled template is applied at once, with theme backgrounds redrawn and the book
         * marked saved. A template that needs downloading is applied first, and the download
         * callbacks complete or undo that change.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result = null;
            try {
                CoverTemplateAdapter.callback callBack = new CoverTemplateAdapter.callback() {
                    @Override
                    public void onTemplateClicked(boolean isNeedToDownload, String templateId) {
                        if(!isNeedToDownload){
                            Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + templateId +
                                    ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            if(!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                                IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, templateId);
                                getViewPagerCover().getAdapter().notifyDataSetChanged();
                                IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(BookEditActivity.this, false, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");
                                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "changeCoverTemplate");
                                refreshBook();
                            }
                        }else {
                            Log.i(TAG, "getItem: onTemplateClicked: need to downlod, templateId: " + templateId);
                            if(!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                                // The old layout is kept so a download that fails for lack of a
                                // connection can switch back to it.
                                final CoverLayoutEngine.CoverLayout finalOldCoverLayout = CoverLayoutEngine.getCoverLayout(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, templateId);
                                final CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(BookEditActivity.this, templateId);
                                Log.i(TAG, "onTemplateClicked: coverLayout: " + coverLayout);
                                if (coverLayout != null) {
                                    IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                        @Override
                                        public void onStartedDownload(final String templateId) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + templateId);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFinishedDownload(final String templateId) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + templateId);
                                                        final CoverLayoutEngine.CoverLayout selectedCoverLayout =
                                                                CoverLayoutEngine.getCoverLayout(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                                        // Marks the downloaded template as ready, then
                                                        // rebuilds fonts; only if the book's template is
                                                        // still the downloaded one are the backgrounds
                                                        // redrawn and the book marked saved, otherwise only
                                                        // the pager is redrawn.
                                                        final CoverLayoutEngine.CoverLayout layout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                                                        layout.setDownloadProgress(100);
                                                        layout.setNeedToDownload(false);
                                                        try {
                                                            IxriTraUiEngine.getInstance().updateFont(BookEditActivity.this, new Font.AssetFont(""));
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                                                new TemplateUtil.SetBookFontsMapTask(BookEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() + ", templateId: " + templateId);
                                                                        if(selectedCoverLayout.getName().equals(templateId)) {
                                                                            Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: >>> layout templateId: " + templateId);
                                                                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                                            IxriTraUiEngine.getInstance().updateAllGraphicPageBackground(BookEditActivity.this, false, TemplateUtil.getDefaultPageTextColor(BookEditActivity.this), "theme");
                                                                            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(BookEditActivity.this, "changeCoverTemplate");
                                                                            refreshBook();
                                                                        }else{
                                                                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                                        }
                                                                    }
                                                                }).execute();
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                        try {
                                                            IxriTraUiEngine.getInstance().setPageTextColor(TemplateUtil.getDefaultPageTextColor(BookEditActivity.this));
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onProgressDownload(final String templateId, final int progress) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + templateId + ", progress: " + progress);
                                                        // Progress is stored on the template's layout and
                                                        // the pager redrawn so its page shows the value.
                                                        CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId).setDownloadProgress(progress);
                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onErrorDownload(final String templateId, final int errorCode) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + templateId);
                                                        // Without a connection, fall back to the cover template used before the click
                                                        if(errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal()) {
                                                            IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, finalOldCoverLayout.getName());
                                                        }
                                                        // The template is marked as needing a download
                                                        // again, and the pager is redrawn for each cover
                                                        // layout whose getGpsId contains the failed
                                                        // layout's.
                                                        final CoverLayoutEngine.CoverLayout layout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateId);
                                                        layout.setNeedToDownload(true);
                                                        layout.setDownloadProgress(0);
                                                        Map<String, CoverLayoutEngine.CoverLayout> templateIdCoverLayoutMap = CoverLayoutEngine.getCoverList();
                                                        for(int i = 0; i < templateIdCoverLayoutMap.size(); i++) {
                                                            if(((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(layout.getGpsId())) {
                                                                getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                            }
                                                        }
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    // The download adapter is registered before the download
                                    // starts, so no callback is missed.
                                    TemplateUtil.startDownloadTemplate(BookEditActivity.this, coverLayout.getName());
                                } else {
                                    Log.i(TAG, "onTemplateClicked: coverLayout is null!");
                                }
                            }else {
                                Log.i(TAG, "onTemplateClicked: cover is the same!");
                            }
                        }
                    }
                };
                result = FragmentCoverLabels.newInstance(productId, callBack);
                List<Label> labelList = TemplateUtil.getMapLabelList().get(productId);
                if(labelList != null) {
                    // The fragment gets its label only when the product has a label list.
                    Log.i(TAG, "getItem: labelList.get(position).getName(): " + labelList.get(position).getName());
                    ((FragmentCoverLabels)result).setLabel(labelList.get(position));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Counts the selected product's labels; 0 with no list or when the lookup throws.
         */
        @Override
        public int getCount() {
            try {
                int productId = getStoryApplication().getSelectedProduct().getId();
                List<Label> labelList = TemplateUtil.getMapLabelList().get(productId);
                if(labelList != null) {
                    return labelList.size();
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Tips pager with 7 pages, each a TipsSlideFragmentEditBook told its own page number.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            Log.i(TAG, "getItem: " + "position: " + i);
            TipsSlideFragmentEditBook tipsSlideFragmentEditBookCover = new ai.dalridex.ixritra.screen.TipsSlideFragmentEditBook();
            tipsSlideFragmentEditBookCover.setPageNumber(i);
            return tipsSlideFragmentEditBookCover;
        }

        @Override
        public int getCount() {
            return 7;
        }
    }
}
