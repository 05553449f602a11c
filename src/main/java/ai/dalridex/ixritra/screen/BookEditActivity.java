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

public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "BookEditActivity";

    public ProgressDialog mProgressDialog;
    public ProgressDialog mExistCoverProgressDialog;

    public final static int REQUEST_CODE_EDIT_PAGE = 2001;
    public final static int REQUEST_CODE_SCROLL = 2003;

    public final static int REQUEST_CODE_COVER_EDIT = 2004;

    public final static int REQUEST_CODE_NEXT = 3001;

    public final static int REQUEST_CODE_LOGIN = 3002;




    enum EditBookMode {
        NOT_FIXED_LAYOUT,
        FIXED_LAYOUT_AND_ENABLE_EDIT
    }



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



    
    
    private int updatingPagePosition = -1;

    private WeakReference<ImageView> ivActionbarBack_analysis;

    private SharedPreferences preferences;


    private Runnable animationDownArrowRunnable = new Runnable() {
        @Override
        public void run() {

            // The UI reset and the template list update sit in separate try blocks, so a failure
            // in one does not skip the other. Analysing is switched off after both, even when both
            // throw.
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
                // The template list is refreshed only while the activity is resumed and the book
                // has finished processing (COMPLETED).
                if(isActivityResumed){
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null
                            && IxriTraUiEngine.getInstance().getIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                        updateTemplateListView();

                        if (needToShowTemplateListView) {
                            getButtonCoverEdit().performClick();
                            // Clearing the flag makes the automatic cover edit click happen once
                            // per activity instance.
                            needToShowTemplateListView = false; 
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            LayoutEngine.setAnalysing(false);
        }
    };

    private boolean needToShowCompleteDialog = false;

    private boolean isAddedSpread = false;

    private BookEditPageAdapter previewPageAdapter;

    private int productId;
    private ColorPickerAdapterV3 colorPickerAdapter;
    private WeakReference<FloatingActionButton> iv_gallery_button;



    private WeakReference<ConstraintLayout> frm_book_orientations;
    private WeakReference<ConstraintLayout> frm_book_size;

    private WeakReference<ConstraintLayout> frm_background;
    private WeakReference<ImageView> ivActionbarBack;

    private WeakReference<TextView> text_progress;
    private WeakReference<ProgressBar> progress_bar;
    private int previousProgress;

    private WeakReference<ConstraintLayout> frm_book_portrait, frm_book_landscape;
    private WeakReference<TextView> tvSmallBook, tvLargeBook;

    private WeakReference<RecyclerView> rv_background;
    private WeakReference<TextView> tvAutoBook;
    
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;


    private SwipeController swipeController;

    private ZoomUtilsV26.ZoomState zoomState;
    private boolean isZoomInState = false;


    private DebugButtonAdapter debugButtonAdapter;


    private CoverLabelsAdapter coverLabelsAdapter;

    private WeakReference<View> vPreviewPages;
    private WeakReference<RecyclerView> rvPreviewPages;



    /**
     * This is a compile-time false, so code guarded by it never runs in this build.
     */
    private static final boolean ENABLE_DEBUG_BUTTON = false;

    private WeakReference<ImageView> ivActionbarDebug;
    private WeakReference<ConstraintLayout> frm_book_size_tab,
            frm_book_size_small, frm_book_size_large;

    private WeakReference<ConstraintLayout> frm_book_size_auto;




    private WeakReference<TextView> tvPrice;

    private WeakReference<ConstraintLayout> frm_orientation_tab;

    private WeakReference<ConstraintLayout> frm_book_square;


    
    private WeakReference<ConstraintLayout> frm_background_tab;


    private boolean isNeedToShowBookSizeButtons;
    private boolean isSwitchedToRecommendedBook = false;
    private boolean needToShowTemplateListView = true;

    private Handler lowResolutionWarningHandler = new Handler();
    private Runnable lowResolutionWarningRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                // The warning is hidden only if it is still showing. Errors are logged and
                // ignored.
                if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
                    getTvLowResolutionWarning().setVisibility(View.GONE);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    };
    private Handler animationDownArrowHandler = new Handler();


    private boolean isActivityResumed;

    private boolean isSetFontToUiLib;

    private ItemTouchHelper itemTouchhelper;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_edit);

        CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);
        IxriTraEngine.setLayFlatBook(ProductUtils.isLayflatBookForSelectedProduct(this));
        try{
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));
        }catch (Exception e){
            e.printStackTrace();
        }

        // Restore the photo book after the activity was recreated
        if (savedInstanceState != null) {
            // Any failure while restoring is swallowed, and the activity goes on with whatever
            // state the engine already holds.
            try {
                // The cached product list is loaded only when the in-memory map is empty, so an
                // already loaded map is kept.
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

                // With "hide_book_category" set, only the restored photo book is handed to the
                // engine. Otherwise the whole source collection is set.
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

                CoverLayoutEngine.setLocalTargetFromJSON(true);
                IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);

                TemplateUtil.loadCoverTemplates(this, getStoryApplication().getSelectedProduct());
            }catch (Throwable e){
                e.printStackTrace();
            }

        }

        IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);
        IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);

        try {
            TemplateUtil.updateIxritraInformation(this);
        }catch (Throwable e){
            e.printStackTrace();
        }

        startUI();

        // This runs last, after any restore above has set the engine's photo book, so the copy
        // check sees the restored book.
        checkAndCopyIxriTra();
    }

    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // With no current photo book, the exception is caught and no id is stored, so a later
        // restore reads a null id.
        try {
            Log.i(TAG, "onSaveInstanceState: " +" ixritraId: " + IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
            outState.putString("ixritraId", IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    
    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order: close the tips pager, then leave zoom, then leave edit
        // mode (saving if needed), and only otherwise finish plainly.
        if (getFrmTipsPager().getVisibility() == View.VISIBLE) {
            getButtonCloseTips().performClick();
        } else if (isZoomInState) {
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
                // A SAVED book is saved again before leaving. The result is set and the activity
                // finishes only in the render callback, so back does nothing visible until that
                // save finishes rendering the cover. Any other status finishes at once.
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
                // Opening a saved project on purpose keeps the original book and only restores the
                // product that project was saved with.
                boolean openSavedProject = getIntent().getBooleanExtra("open_saved_project", false);
                Log.i(TAG, "checkAndCopyIxriTra: openSavedProject = " + openSavedProject);
                if (!openSavedProject) {
                    // The engine is switched to a copy, so edits made from here on land in the
                    // copy and the saved project's photo book stays as it was. The copy is marked
                    // NEW. If copying returns null, the original book stays selected and is edited
                    // in place.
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
            // The title is refreshed first because the book's title is copied into the project
            // just below.
            updateTitle();
            Log.i(TAG, "saveProject: ixriTra id = " + ixriTra.getIxriTraId());
            PrintProject existingProject = PrintProjectDatabaseHelper.getProjectByIxritraId(this, ixriTra.getIxriTraId());
            Log.i(TAG, "saveProject: project = " + existingProject);
            // A new project starts as SAVED with the current time. It gets a product id only when
            // a product is selected.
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
            // An existing project keeps its state, creation time and product id. Only the title
            // and photo book id are rewritten before its cover is saved again.
            existingProject.setTitle(ixriTra.getTitle());
            existingProject.setIxritraId(ixriTra.getIxriTraId());
            PrintProjectDatabaseHelper.updateProject(existingProject, this);
            TemplateUtil.saveCoverForBooks(this, ixriTra, existingProject);
            return existingProject;
        }
        // Nothing is saved and null is returned when the engine has no photo book.
        return null;
    }
}
