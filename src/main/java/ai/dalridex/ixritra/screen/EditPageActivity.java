/*
 * Edits a photo book one page or spread at a time in a horizontal RecyclerView fed by
 * EditPageAdapter. A snap helper and a scroll listener keep currentEditIndex (the adapter
 * position) and currentStartPageNumber (the first page index of that item) matched to the centred
 * item. Bottom-bar actions read the selected Page rows from the current holder's
 * PageControllerBuilder, write changes through CollectionMediaDescriptorDatabase and rebuild that
 * holder's view. updateButtonStatus then enables or dims the buttons and syncs the filter cards
 * from the selection. Shared state lives in the IxriTraUiEngine singleton and the
 * StoryApplication, so onCreate's restore step must run before startUI queries pages.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.view.ZoomUtilsV26;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.database.CollectionDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This screen edits one page or spread of the engine's current ixritra at a time in a
 * horizontal, snapping list. It covers photo selection, rotate, flip, crop, swap, filters,
 * captions and page backgrounds.
 */
public class EditPageActivity extends AppCompatActivity {
    /**
     * Preference key written as false when the tips overlay is closed. The write happens only if
     * preferences is non-null when the close button is tapped.
     */
    public static final String KEY_SHOW_GUIDE_EDIT_PAGE = "show_guide_edit_page";
    /**
     * Request code for EditPhotoActivity, launched by the crop button. Its result makes
     * onActivityResult rebuild the current holder's view and refresh the buttons.
     */
    public static final int REQUEST_CODE_EDIT_PHOTO = 4001;
    /**
     * Request code shared by the graphic picker and EditPageBackgroundActivity. The latter is
     * started with this same code, so its result also comes back through the REQUEST_ADD_GRAPHIC
     * branch of onActivityResult.
     */
    public static final int REQUEST_ADD_GRAPHIC = 5001;
    private static final String TAG = "EditPageActivity";

    /**
     * Page number read from the "pageNumber" intent extra, default 0. The positioning runnable in
     * startUI maps it to an adapter index through getIndexForPageNumber.
     */
    private int pageNumber;
    /**
     * Adapter position of the item in view. Every action resolves its holder through
     * editPageAdapter.getCurrentHolder(currentEditIndex), so this must change only once the scroll
     * listener has found the new snapped item.
     */
    private int currentEditIndex;
    /**
     * Each view field is a WeakReference filled lazily by its getter. If the reference is null or
     * has been cleared, the getter calls findViewById again, so callers should use the getters and
     * never read these fields directly.
     */
    private WeakReference<RecyclerView> rvEditPages;
    private WeakReference<View> vPreviewPages;
    private WeakReference<ImageView> ivActionbarBack;
    private WeakReference<TextView> tvActionbarTitle;
    private WeakReference<ImageView> ivActionbarHelp;
    private WeakReference<ImageView> ivToggleLayout;
    private WeakReference<ImageView> ivRemove;
    private WeakReference<ImageView> ivPreviousPage;
    private WeakReference<ImageView> ivNextPage;

    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    /**
     * Created anew on each tap of the help button and set on the tips ViewPager.
     */
    private PagerAdapter mTipsPagerAdapter;

    private WeakReference<TextView> tvTotalPagePhotos;
    private WeakReference<TextView> tvSelectPhotos;

    private WeakReference<ConstraintLayout> rootLayout;

    private WeakReference<CardView> card_default;
    private WeakReference<CardView> card_auto;
    private WeakReference<CardView> card_bw;
    private WeakReference<CardView> card_sepia;

    /**
     * Caption text of the spread at the moment it came into view. When the user leaves the spread
     * or presses back, the current caption is compared with this value, and any difference logs
     * "action_add_caption".
     */
    private String backupPageCation = "";
    private WeakReference<TextView> tvLowResolutionWarning;
    /**
     * Handle returned by ZoomUtilsV26.prepareZoom in startUI. onBackPressed passes it to
     * onComplete, and unSelectPhoto uses isOnProgress() on it to skip clearing the selection while
     * a zoom gesture is running.
     */
    private ZoomUtilsV26.ZoomState zoomState;

    /**
     * True from onActionZoomStart until onActionZoomEnd. While it is true, back ends the zoom
     * instead of finishing, and the keyboard-hidden branch leaves the list's scale and translation
     * alone.
     */
    private boolean isZoomInState = false;

    /**
     * Built during field initialisation, so it posts to the thread that constructs the activity.
     * It schedules the auto-hide of the low-resolution warning.
     */
    private Handler lowResolutionWarningHandler = new Handler();
    /**
     * Hides the warning only if it is still visible. It is posted 5000 ms after
     * showLowResolutionWarningMessage and removed again by hideLowResolutionWarningMessage.
     */
    private Runnable lowResolutionWarningRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
                    getTvLowResolutionWarning().setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    //region: Toast's Control
    boolean updatedButtonStatusByUser = false;
    /**
     * Set once the "only one photo can be cropped" toast has been shown for a multi-selection. A
     * single selection resets it, but showToastOnlyOnePhotoToCrop stays false, so that toast
     * appears at most once per activity instance.
     */
    boolean isSelectedMultiPhotos = false;
    /**
     * Cleared after the first "tap at least one photo" toast, so that toast also appears at most
     * once per activity instance.
     */
    boolean showToastAtleastOnePhoto = true;
    /**
     * One-shot gate for the crop toast in updateButtonStatus. It is never set back to true in this
     * class.
     */
    boolean showToastOnlyOnePhotoToCrop = true;

    //endregion

    //region: Button, Layout, Function for bottom bar
    private WeakReference<ConstraintLayout> frm_swap;
    /**
     * Containers inside the edit panel. Their getters return them for click listeners and for
     * enabling or dimming in updateButtonStatus.
     */
    private WeakReference<ConstraintLayout> frm_rotate;
    private WeakReference<ConstraintLayout> frm_flip;
    private WeakReference<ConstraintLayout> frm_caption;
    private WeakReference<ConstraintLayout> frm_crop;

    private WeakReference<ConstraintLayout> frm_edit_tab;
    private WeakReference<ConstraintLayout> frm_edit;

    private WeakReference<ConstraintLayout> frm_filter_tab;
    private WeakReference<ConstraintLayout> frm_filter;

    private WeakReference<ConstraintLayout> frm_background_tab;
    private WeakReference<ConstraintLayout> frm_background;
    private WeakReference<RecyclerView> rv_background;
    private WeakReference<FloatingActionButton> iv_gallery_button;
    /**
     * Background colour grid adapter created in initColorPicker. Its selected index is resynced
     * with the stored background each time a new item snaps into view.
     */
    private ColorPickerAdapterV3 colorPickerAdapter;

    /**
     * Page index of the first page of the item in view. It can be -1 for a layflat book that
     * starts with a single page, in which case the spread queries use page 0 and the application's
     * page index is set to 0.
     */
    private int currentStartPageNumber;
    /**
     * Created in startUI. Most handlers reach the current holder through this adapter, so they
     * would throw before startUI runs, and those throws are caught and printed.
     */
    private EditPageAdapter editPageAdapter;
    /**
     * Read only for the null check in the tips close handler.
     */
    private SharedPreferences preferences;

    /**
     * Restores engine state after process recreation, then builds the UI. startUI and startHelp
     * run on both fresh and restored starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_page);

        try {
            // Colours the status bar. A failure is only printed, so the screen still opens on
            // devices where this throws.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getColor(R.color.colorBaseTopBarBG));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restoration uses only the saved ixritra id. The products, ixritra, collection and
        // templates are reloaded into the shared engine before startUI reads them. Any failure is
        // logged and startUI still runs.
        if (savedInstanceState != null) {
            try {
                // The product cache is reloaded only when the in-memory map is empty, because the
                // template and layflat checks further on read the selected product.
                if (ProductUtils.getProductMap().isEmpty()) {
                    ProductUtils.loadProductsFromCache(EditPageActivity.this);
                }

                Log.i(TAG, "onCreate: ixritraId: " + savedInstanceState.getString("ixritraId"));

                // Both the ixritra and its source collection (the query's final argument is true)
                // are read from the database by the id saved in onSaveInstanceState.
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, savedInstanceState.getString("ixritraId"));
                CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);

                // When the book category is hidden, only the ixritra is installed. Otherwise the
                // whole source collection is installed.
                if (getIntent().getBooleanExtra("hide_book_category", false)) {
                    if (ixriTra != null) {
                        Log.i(TAG, "onCreate: setIxriTra");
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    } else {
                        Log.i(TAG, "onCreate: ixritra is null!");
                    }
                } else {
                    Log.i(TAG, "onCreate: setCurrentCollection");
                    IxriTraUiEngine.getInstance().setCurrentCollection(this, collection, false);
                }
                // These engine flags are set on every restore, whichever branch above ran, so
                // later page rendering behaves the same as on a normal launch.
                IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);

                CoverLayoutEngine.setLocalTargetFromJSON(true);
                IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);

                // Cover templates are loaded for the application's selected product, so
                // ProductUtils must have products loaded first; this is why the cache reload above
                // comes before this step.
                TemplateUtil.loadCoverTemplates(this,getStoryApplication().getSelectedProduct());
                IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // startUI queries pages through the engine's ixritra, so it has to follow the restore
        // block. startHelp only posts a delayed runnable and can safely come last.
        startUI();
        startHelp();
    }

    /**
     * Saves only the ixritra id. Everything else is rebuilt from the database in onCreate, and a
     * failure leaves the bundle without the key.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            Log.i(TAG, "onSaveInstanceState: ixritraId: " + IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
            outState.putString("ixritraId", IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the start page of the spread in view to the caller and logs caption analytics. If
     * the view is zoomed, this back press only ends the zoom and the activity stays open until the
     * next back press.
     */
    @Override
    public void onBackPressed() {
        // The result is set before anything can throw, so the caller receives
        // currentStartPageNumber even if the analytics query below fails.
        Intent intent = new Intent();
        intent.putExtra("currentStartPageNumber", currentStartPageNumber);
        setResult(RESULT_OK, intent);

        // Pages of the spread in view: non-layflat books use {start}, and layflat books use
        // {start, start+1}, except a single-page start at -1, which uses {0}. Example: layflat
        // with start 4 gives {4, 5}.
        int[] pageNumbers = new int[]{currentStartPageNumber};
        try {
            if (ProductUtils.isLayflatBookForSelectedProduct(this)) {
                if (ProductUtils.isStartWithSinglePageForSelectedProduct(this)) {
                    if (currentStartPageNumber == -1) {
                        pageNumbers = new int[]{currentStartPageNumber + 1};
                    } else {
                        pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                    }
                } else {
                    pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                }
            }

            List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumbers);
            String currentCaption = null;
            for (Page selectedPage : pageList) {
                // If several CAPTION rows are returned, the last one's text wins.
                if (selectedPage.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                    currentCaption = selectedPage.getText();
                }
            }

            Log.i(TAG, "onScrollStateChanged: backupPageCation: " + backupPageCation + ", currentCaption: " + currentCaption);
            // A null caption means the spread has no CAPTION row, so nothing is logged. Any other
            // text that differs from the snapshot counts as an added caption.
            if (currentCaption != null && !currentCaption.equals(backupPageCation)) {
                UserDataAnalyticsUtils.logEvent("action_add_caption");
                AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_add_caption");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // onComplete animates the zoom back. Its onZoomEnd restores the bottom bar through
        // onActionZoomEnd, and finish() is not called on this path.
        if (isZoomInState) {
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
                public void onZoomChanged(float scale) {

                }

                @Override
                public void onScrollChanged(float x, float y) {

                }

                @Override
                public void onSingleTapConfirmed() {
                    Log.i(TAG, "onBackPressed: onSingleTapConfirmed: ");
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Re-checks the engine data and permissions, unfreezes the list, and registers the engine
     * callbacks that page views use for photo selection and addition.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The permission check can close every activity back to LaunchActivity when
        // Constants.PERMISSIONS are not granted.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);

        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }

        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(EditPageActivity.this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        // Unfreezes a list that a caption edit may have left suppressed before the activity
        // paused.
        getRecyclerViewEditPage().suppressLayout(false);
        // The engine holds a single click adapter, so registering it here on each resume points it
        // back at this activity after another screen has replaced it.
        IxriTraUiEngine.getInstance().setEditPageClickAdapter(new IxriTraUiEngine.EditPageClickAdapter() {
            @Override
            public void onSelectePhoto(Page page) {
                Log.i(TAG, "onSelectePhoto: ");
                try {
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Marks the next updateButtonStatus call as user-driven, which is the only case
                // where it may show a toast. updateButtonStatus resets the flag itself.
                updatedButtonStatusByUser = true;
                updateButtonStatus();

                UserDataAnalyticsUtils.logEvent("action_select_photo");
                AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_select_photo");
            }

            @Override
            public void onUnSelectePhoto() {
                Log.i(TAG, "onUnSelectePhoto: ");
                try {
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                updatedButtonStatusByUser = true;
                updateButtonStatus();
            }

            @Override
            public void onAddedPhoto(int pageNumber) {
                Log.i(TAG, "onAddedPhoto: pageIndex: " + pageNumber);
                // The engine may call this from another thread, so all view and adapter work is
                // moved onto the UI thread.
                EditPageActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        updateButtonStatus();

                        try {
                            final EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
                            int buildPageIndex = pageDetail.getPageIndex();
                            // Background settings are keyed by an odd page number: an even index
                            // maps to the page before it. Example: 4 becomes 3 and 5 stays 5; a
                            // start of 0 becomes -1.
                            if (pageDetail.getPageIndex() % 2 == 0) {
                                buildPageIndex = pageDetail.getPageIndex() - 1;
                            }

                            final int finalbuildPageNumber = buildPageIndex;
                            // Rebuilds the layout rectangles of the spread now that a photo has
                            // been added, with both flags false. The background is reapplied only
                            // in the callback, after the rectangles exist.
                            IxriTraUiEngine.getInstance().createPageRectList(EditPageActivity.this,
                                    IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                                    finalbuildPageNumber, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                                        @Override
                                        public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageRectList) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        EditPageActivity.this.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Reapplies whichever background kind the page
                                                                // already has: auto colour (refreshed when the
                                                                // colour is ready), a fixed colour, or otherwise the
                                                                // theme graphic with the default text colour. The
                                                                // item is redrawn after each.
                                                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(EditPageActivity.this, finalbuildPageNumber)) {
                                                                    Log.i(TAG, "onAddedPhoto: Auto bg");
                                                                    IxriTraUiEngine.getInstance().updateAutoPageBackground(EditPageActivity.this, finalbuildPageNumber, "auto",
                                                                            new FunkyColorUtils.Callback() {
                                                                                @Override
                                                                                public void onReady(int startPage, int color) {
                                                                                    editPageAdapter.notifyItemChanged(currentEditIndex, null);
                                                                                }
                                                                            });
                                                                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(EditPageActivity.this, finalbuildPageNumber)) {
                                                                    int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(EditPageActivity.this, finalbuildPageNumber);
                                                                    Log.i(TAG, "onAddedPhoto: Color bg backgroundColor: " + backgroundColor);
                                                                    IxriTraUiEngine.getInstance().updateColorPageBackground(EditPageActivity.this, backgroundColor, finalbuildPageNumber, "color");

                                                                    editPageAdapter.notifyItemChanged(currentEditIndex, null);
                                                                } else {
                                                                    Log.i(TAG, "onAddedPhoto: Graphic bg");
                                                                    IxriTraUiEngine.getInstance().updateGraphicPageBackground(EditPageActivity.this,
                                                                            finalbuildPageNumber, TemplateUtil.getDefaultPageTextColor(EditPageActivity.this), "theme");
                                                                    editPageAdapter.notifyItemChanged(currentEditIndex, null);
                                                                }


                                                                // Tells the view holders which adapter position is
                                                                // the one being edited before they rebind.
                                                                EditPageViewHolder.setCurrentEditIndex(currentEditIndex);
                                                            }
                                                        });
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
                    }
                });

            }

            @Override
            public void onClickAddButton() {

            }
        });

        //region: Analytics
        UserDataAnalyticsUtils.setScreenName(EditPageActivity.this, "EditPageActivity", "screen_page_edit");
        UserDataAnalyticsUtils.logEvent("resume_screen_page_edit");
        AppsFlyerUtils.trackEvent(EditPageActivity.this, "resume_screen_page_edit");

        //endregion
    }

    /**
     * Every view getter below follows this pattern: a lazy findViewById cached in a WeakReference
     * and looked up again after the reference is cleared. A getter returns null if the layout has
     * no view with that id.
     */
    public RecyclerView getRecyclerViewEditPage() {
        if (rvEditPages == null || rvEditPages.get() == null) {
            rvEditPages = new WeakReference<>((RecyclerView) findViewById(R.id.rvEditPages));
        }
        return rvEditPages.get();
    }

    public View getViewPreviewPages() {
        if (vPreviewPages == null || vPreviewPages.get() == null) {
            vPreviewPages = new WeakReference<>(findViewById(R.id.vPreviewPages));
        }
        return vPreviewPages.get();
    }

    //region: ActionBar
    public ImageView getActionBarBack() {
        if (ivActionbarBack == null || ivActionbarBack.get() == null) {
            ivActionbarBack = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarBack));
        }
        return ivActionbarBack.get();
    }

    public TextView getActionBarTitle() {
        if (tvActionbarTitle == null || tvActionbarTitle.get() == null) {
            tvActionbarTitle = new WeakReference<>((TextView) findViewById(R.id.tvActionbarTitle));
        }
        return tvActionbarTitle.get();

    }

    public ImageView getButtonActionbarHelp() {
        if (ivActionbarHelp == null || ivActionbarHelp.get() == null) {
            ivActionbarHelp = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarHelp));
        }
        return ivActionbarHelp.get();
    }

    //endregion

    public ImageView getButtonToggleLayout() {
        if (ivToggleLayout == null || ivToggleLayout.get() == null) {
            ivToggleLayout = new WeakReference<>((ImageView) findViewById(R.id.ivToggleLayout));
        }
        return ivToggleLayout.get();

    }

    public ImageView getButtonRemove() {
        if (ivRemove == null || ivRemove.get() == null) {
            ivRemove = new WeakReference<>((ImageView) findViewById(R.id.ivRemove));
        }
        return ivRemove.get();
    }

    public ImageView getButtonPreviousPage() {
        if (ivPreviousPage == null || ivPreviousPage.get() == null) {
            ivPreviousPage = new WeakReference<>((ImageView) findViewById(R.id.ivPreviousPage));
        }
        return ivPreviousPage.get();
    }

    public ImageView getButtonNextPage() {
        if (ivNextPage == null || ivNextPage.get() == null) {
            ivNextPage = new WeakReference<>((ImageView) findViewById(R.id.ivNextPage));
        }
        return ivNextPage.get();

    }

    public RelativeLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() == null) {
            frmTipsPager = new WeakReference<>((RelativeLayout) findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() == null) {
            tipsPager = new WeakReference<>((ViewPager) findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            tabDots = new WeakReference<>((TabLayout) findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }

    public TextView getButtonCloseTips() {
        if (tvCloseTips == null || tvCloseTips.get() == null) {
            tvCloseTips = new WeakReference<>((TextView) findViewById(R.id.tvCloseTips));
        }
        return tvCloseTips.get();
    }

    public TextView getTvTotalPagePhotos() {
        if (tvTotalPagePhotos == null || tvTotalPagePhotos.get() == null) {
            tvTotalPagePhotos = new WeakReference<>((TextView) findViewById(R.id.tvTotalPagePhotos));
        }
        return tvTotalPagePhotos.get();
    }

    public TextView getButtonSelectPhotos() {
        if (tvSelectPhotos == null || tvSelectPhotos.get() == null) {
            tvSelectPhotos = new WeakReference<>((TextView) findViewById(R.id.tvSelectPhotos));
        }
        return tvSelectPhotos.get();
    }

    public CardView getFrmFilterDefault() {
        if (card_default == null || card_default.get() == null) {
            card_default = new WeakReference<>((CardView) findViewById(R.id.card_default));
        }
        return card_default.get();

    }

    public CardView getFrmFilterAuto() {
        if (card_auto == null || card_auto.get() == null) {
            card_auto = new WeakReference<>((CardView) findViewById(R.id.card_auto));
        }
        return card_auto.get();
    }

    public CardView getFrmFilterBW() {
        if (card_bw == null || card_bw.get() == null) {
            card_bw = new WeakReference<>((CardView) findViewById(R.id.card_bw));
        }
        return card_bw.get();
    }

    public CardView getFrmFilterSepia() {
        if (card_sepia == null || card_sepia.get() == null) {
            card_sepia = new WeakReference<>((CardView) findViewById(R.id.card_sepia));
        }
        return card_sepia.get();
    }

    public TextView getTvLowResolutionWarning() {
        if (tvLowResolutionWarning == null || tvLowResolutionWarning.get() == null) {
            tvLowResolutionWarning = new WeakReference<>((TextView) findViewById(R.id.tvLowResolutionWarning));
        }
        return tvLowResolutionWarning.get();
    }

    //region: Layout
    public ConstraintLayout getRootLayout() {
        if (rootLayout == null || rootLayout.get() == null) {
            rootLayout = new WeakReference<>((ConstraintLayout) findViewById(R.id.rootLayout));
        }
        return rootLayout.get();
    }

    public ConstraintLayout getButtonEdit() {
        if (frm_edit_tab == null || frm_edit_tab.get() == null) {
            frm_edit_tab = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_edit_tab));
        }
        return frm_edit_tab.get();

    }

    public ConstraintLayout getFrmEdit() {
        if (frm_edit == null || frm_edit.get() == null) {
            frm_edit = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_edit));
        }
        return frm_edit.get();
    }

    public ConstraintLayout getButtonSwap() {
        if (frm_swap == null || frm_swap.get() == null) {
            frm_swap = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_swap));
        }
        return frm_swap.get();
    }

    public ConstraintLayout getButtonRotate() {
        if (frm_rotate == null || frm_rotate.get() == null) {
            frm_rotate = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_rotate));
        }
        return frm_rotate.get();
    }

    public ConstraintLayout getButtonFlip() {
        if (frm_flip == null || frm_flip.get() == null) {
            frm_flip = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_flip));
        }
        return frm_flip.get();
    }

    public ConstraintLayout getButtonCrop() {
        if (frm_crop == null || frm_crop.get() == null) {
            frm_crop = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_crop));
        }
        return frm_crop.get();
    }

    public ConstraintLayout getButtonCaption() {
        if (frm_caption == null || frm_caption.get() == null) {
            frm_caption = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_caption));
        }
        return frm_caption.get();
    }

    public ConstraintLayout getButtonFilter() {
        if (frm_filter_tab == null || frm_filter_tab.get() == null) {
            frm_filter_tab = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_filter_tab));
        }
        return frm_filter_tab.get();
    }

    public ConstraintLayout getFrmFilter() {
        if (frm_filter == null || frm_filter.get() == null) {
            frm_filter = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_filter));
        }
        return frm_filter.get();
    }

    public ConstraintLayout getButtonBackground() {
        if (frm_background_tab == null || frm_background_tab.get() == null) {
            frm_background_tab = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_background_tab));
        }
        return frm_background_tab.get();
    }

    public ConstraintLayout getFrmBackground() {
        if (frm_background == null || frm_background.get() == null) {
            frm_background = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_background));
        }
        return frm_background.get();
    }

    //endregion

    public RecyclerView getRvBackground() {
        if (rv_background == null || rv_background.get() == null) {
            rv_background = new WeakReference<>((RecyclerView) findViewById(R.id.rv_background));
        }
        return rv_background.get();
    }

    public FloatingActionButton getButtonGallery() {
        if (iv_gallery_button == null || iv_gallery_button.get() == null) {
            iv_gallery_button = new WeakReference<>((FloatingActionButton) findViewById(R.id.iv_gallery_button));
        }
        return iv_gallery_button.get();
    }

    /**
     * Handles each request code in turn; a result can pass through more than one branch. The
     * engine's registered callback sees every result, and super runs last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        // The first returned path replaces the photo of the Page stored by the crop handler as the
        // application's current edit page. An empty list does nothing.
        if (requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_PHOTOS) {
            if (data != null) {
                ArrayList<String> photosList = data.getStringArrayListExtra("photos");
                if (photosList != null && photosList.size() > 0) {
                    onReplacePhoto(getStoryApplication().getCurrentEditPage(), photosList.get(0));

                    //action_replace_photo
                    try {
                        UserDataAnalyticsUtils.logEvent("action_replace_photo");
                        AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_replace_photo");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // When the picker returns at least one graphic, EditPageBackgroundActivity opens for the
        // spread in view. Only the start page number is passed; the path is logged and not passed
        // on.
        if (requestCode == REQUEST_ADD_GRAPHIC) {
            if (data != null) {
                String[] selectedGraphic = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);
                if (selectedGraphic != null && selectedGraphic.length > 0) {
                    Log.i(TAG, "onActivityResult: selectedGraphic: " + selectedGraphic[0]);
                    Intent intent = new Intent(this, EditPageBackgroundActivity.class);
                    intent.putExtra("currentStartPageNumber", currentStartPageNumber);
                    startActivityForResult(intent, REQUEST_ADD_GRAPHIC);
                }
            }
        }

        // Lets code registered on the engine handle the same result, so this runs for every
        // request code.
        IxriTraUiEngine.OnActivityResultCallback activityResultCallback = IxriTraUiEngine.getInstance().getOnActivityResultCallback();
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, data);
        }

        // After EditPhotoActivity, the holder rebuilds its view from the database to show the
        // edited photo. The null checks stop a missing holder from throwing before
        // updateButtonStatus runs.
        if (requestCode == REQUEST_CODE_EDIT_PHOTO) {
            try {
                if (editPageAdapter != null && editPageAdapter.getCurrentHolder(currentEditIndex) != null && editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder() != null) {
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().recreateView(this, new boolean[]{false, false});
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            updateButtonStatus();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Points the existing Page row at a new file. For a multi-page spread that holds a single
     * photo, a new image that is not wide enough turns the page back into a single page and
     * recreates the activity. Null input is ignored.
     */
    private void onReplacePhoto(Page currentPage, String newFilePath) {
        Log.d(TAG, "onReplacePhoto: newFilePath: " + newFilePath + ", oldPage: " + currentPage);
        if (currentPage == null || newFilePath == null) {
            return;
        }

        // A new Page that carries only the id, file path, possibly the spread and the timestamp is
        // passed to insertOrUpdate. How the other stored fields are treated depends on that
        // method.
        CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
        page.setId(currentPage.getId());
        page.setFilePath(newFilePath);

        if (currentPage.getSpread() > 1) {
            // Counts book pages and pages without a type
            int bookPageCount = 0;
            List<CollectionMediaDescriptorDatabase.Page> balancedPages = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, currentPage.getIxriTraId(), new int[]{currentPage.getPageIndex().intValue()});
            // Inside the switch, BOOK breaks out of the switch only and falls through to the
            // count; any other type continues the for loop and is skipped. A null type bypasses
            // the switch and is counted.
            for (CollectionMediaDescriptorDatabase.Page balancedPage : balancedPages) {
                if (balancedPage.getPageType() != null) {
                    switch (balancedPage.getPageType()) {
                        case BOOK:
                            break;
                        default:
                            continue;
                    }
                }
                bookPageCount++;
            }

            // Width over height of the new image. Example: 4000x3000 gives 1.33, which is below
            // 2.25, so the page becomes spread 1; 6000x2000 gives 3.0 and keeps the spread.
            if (bookPageCount <= 1) {
                RectF rectF = MediaUtils.decodeImageFileForSize(EditPageActivity.this, newFilePath);
                float ratio = rectF.width() * 1.0f / rectF.height();
                if (ratio < 2.25f) { //it is not full bleed
                    page.setSpread(1);
                    // The extra is set before recreate() so the new instance opens at the same
                    // page; Math.max turns a start of -1 into 0.
                    getIntent().putExtra("pageNumber", Math.max(0, currentStartPageNumber));
                    recreate();
                }
            }
        }

        // The timestamp is stamped on every replacement, whether or not the spread changed.
        page.setLastUpdate(System.currentTimeMillis());
        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(EditPageActivity.this, page);

        // The holder reloads from the database, then multi-select mode is turned off so no stale
        // selection remains on the rebuilt view.
        try {
            editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().recreateView(EditPageActivity.this, new boolean[]{false, false});
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setMultiSelectMode(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        updateButtonStatus();
    }

    /**
     * Wires the whole screen: the list, snap and scroll tracking, initial positioning, every
     * button handler, zoom, the tab panels, the colour picker and the keyboard listener. It runs
     * once per onCreate, after any restore.
     */
    private void startUI() {

        try {
            // Starts with an empty swapped-photo list, which actionSwap later fills with the two
            // swapped paths.
            getStoryApplication().getSwappedPhotoList().clear();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (getIntent() != null) {
            pageNumber = getIntent().getIntExtra("pageNumber", 0);
        }

        editPageAdapter = new EditPageAdapter(this);

        // The low-resolution badge on a page toggles the warning: hidden shows it with the
        // 5-second timer, and visible hides it.
        editPageAdapter.setOnDipWarningClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int visibility = getTvLowResolutionWarning().getVisibility();
                if (visibility == View.GONE) {
                    showLowResolutionWarningMessage();
                } else {
                    hideLowResolutionWarningMessage();
                }
            }
        });


        getRecyclerViewEditPage().setHasFixedSize(true);
        final LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(EditPageActivity.this, LinearLayoutManager.HORIZONTAL, false);
        getRecyclerViewEditPage().setLayoutManager(horizontalLayoutManager);
        getRecyclerViewEditPage().setAdapter(editPageAdapter);

        try {
            Log.i(TAG, "startUI: Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Any touch unfreezes layout and drops caption focus. Returning false leaves the event to
        // the RecyclerView, so scrolling still works.
        getRecyclerViewEditPage().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.i(TAG, "onTouch: motionEvent.getAction(): " + motionEvent.getAction());
                getRecyclerViewEditPage().suppressLayout(false);

                try {
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        // Snaps scrolling to one item, so the scroll listener can read a single centred view as
        // the current item.
        final RecyclerviewSnapHelper recyclerviewSnapHelper = new RecyclerviewSnapHelper(EditPageActivity.this);
        recyclerviewSnapHelper.attachToRecyclerView(getRecyclerViewEditPage());
        // Runs on every scroll state change, but the page-switch work happens only when the
        // snapped position differs from currentEditIndex. updateButtonStatus runs in either case.
        getRecyclerViewEditPage().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                try {
                    View centerView = recyclerviewSnapHelper.findSnapView(horizontalLayoutManager);
                    // If findSnapView returns null, getPosition throws, and the catch below skips
                    // the whole update for that state change.
                    int pos = horizontalLayoutManager.getPosition(centerView);

                    Log.i(TAG, "onScrollStateChanged: currentEditIndex: " + currentEditIndex + ", newEditIndex: " + pos);

                    if (currentEditIndex != pos) {
                        // These page numbers still use the old currentStartPageNumber, so the
                        // caption analytics below describe the spread being left, not the one
                        // arriving.
                        int[] pageNumbers = new int[]{currentStartPageNumber};
                        if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                            if (ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this)) {
                                if (currentStartPageNumber == -1) {
                                    pageNumbers = new int[]{currentStartPageNumber + 1};
                                } else {
                                    pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                                }
                            } else {
                                pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                            }
                        }

                        List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumbers);
                        String currentCaption = "";
                        for (Page selectedPage : pageList) {
                            if (selectedPage.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                if (selectedPage.getText() != null) {
                                    // The text is copied into a new String, so later edits to the
                                    // Page object do not alter the snapshot that is compared.
                                    currentCaption = new String(selectedPage.getText());
                                } else {
                                    currentCaption = "";
                                }
                            }
                        }

                        if (currentCaption != null && !currentCaption.equals(backupPageCation)) {
                            UserDataAnalyticsUtils.logEvent("action_add_caption");
                            AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_add_caption");
                        }
                        try {
                            // Delete mode is turned off on the outgoing holder before
                            // currentEditIndex moves on; after the assignment, that holder can no
                            // longer be reached.
                            editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setDeletePhotoMode(View.GONE);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // From here on, every getCurrentHolder call refers to the newly snapped
                        // item.
                        currentEditIndex = pos;

                        try {
                            EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(pos);
                            if (pageDetail != null) {
                                currentStartPageNumber = pageDetail.getPageIndex();
                                // The application's current page index can never be -1: a layflat
                                // single-page start maps it to 0.
                                if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this) && ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this) && currentStartPageNumber == -1) {
                                    getStoryApplication().setCurrentPageIndex(0);
                                } else {
                                    getStoryApplication().setCurrentPageIndex(currentStartPageNumber);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        try {
                            // The incoming holder starts without multi-select.
                            editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setMultiSelectMode(View.GONE);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Pages of the spread that is now in view
                        int[] newPageNumbers = new int[]{currentStartPageNumber};
                        // Unlike the other spread queries, a layflat book here uses {start} only
                        // when the single-page start is at -1; otherwise it uses {start, start+1}.
                        if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                            if (ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this) && currentStartPageNumber == -1) {
                                newPageNumbers = new int[]{currentStartPageNumber + 1};
                            } else {
                                newPageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                            }
                        }
                        List<Page> pageList1 = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), newPageNumbers);
                        // The shown photo count is the row count minus 2, floored at 0. Example: 5
                        // rows show 3, and 1 row shows 0.
                        getTvTotalPagePhotos().setText(String.format(getString(R.string.txt__d_photos), Math.max(0, pageList1.size() - 2)));

                        // Takes a new caption snapshot for the spread now in view, against which
                        // the next change is measured.
                        try {
                            for (Page selectedPage : pageList1) {
                                if (selectedPage.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                    if (selectedPage.getText() != null) {
                                        backupPageCation = new String(selectedPage.getText());
                                    } else {
                                        backupPageCation = "";
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Syncs the colour grid with the stored background of the new item: index
                        // 0 for auto, the matching swatch for a colour, and index 1 for the theme
                        // graphic.
                        try {
                            EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
                            int buildPageNumber = pageDetail.getPageIndex();
                            if (pageDetail.getPageIndex() % 2 == 0) {
                                buildPageNumber = pageDetail.getPageIndex() - 1;
                            }

                            if (IxriTraUiEngine.getInstance().isAutoPageBackground(EditPageActivity.this, buildPageNumber)) {
                                Log.i(TAG, "onScrollStateChanged: Auto bg, buildPageNumber: " + buildPageNumber);
                                colorPickerAdapter.setSelectedIndex(0);
                            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(EditPageActivity.this, buildPageNumber)) {
                                int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(EditPageActivity.this, buildPageNumber);
                                Log.i(TAG, "onScrollStateChanged: COlor bg, backgroundColor: " + backgroundColor + ", buildPageNumber: " + buildPageNumber);
                                colorPickerAdapter.setSelectedIndexByColor(backgroundColor);
                            } else {
                                Log.i(TAG, "onScrollStateChanged: Graphic bg, buildPageNumber: " + buildPageNumber);
                                colorPickerAdapter.setSelectedIndex(1);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        try {
                            // Posted so that it runs after the RecyclerView has laid out the new
                            // holder. It then selects the top-left photo of the spread, taking
                            // layflat and right-to-left books into account.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
                                        IxriTraUiEngine.getInstance().selectLeftTopPhoto(EditPageActivity.this, pageDetail.getPageIndex(),
                                                ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this),
                                                editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder(),
                                                ProductUtils.isRTLBookForSelectedProduct(EditPageActivity.this));
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    Log.i(TAG, "onScrollStateChanged: Snapped Item currentEditPageIndex: " + currentEditIndex + ", currentStartPageNumber: " + currentStartPageNumber);
                    updateButtonStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Positions the list at the requested page, sets the start page, updates the photo count
        // and caption button, and takes the caption snapshot. It runs once now and again each time
        // the adapter reports a list update.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Also sets the index the holders read, then rebinds that item so it draws as
                    // the edited one.
                    currentEditIndex = editPageAdapter.getIndexForPageNumber(pageNumber);

                    try {
                        EditPageViewHolder.setCurrentEditIndex(currentEditIndex);
                        editPageAdapter.notifyItemChanged(currentEditIndex);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "startUI: currentEditIndex: " + currentEditIndex + ", pageNumber: " + pageNumber);

                    EditPageAdapter.PageDetail pageDetail = null;

                    try {
                        pageDetail = editPageAdapter.get(currentEditIndex);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // Computes the scroll offset for the target item. A multi-page item uses 11%
                    // of the width, or 0 for layflat; a single page uses 13.5% when pageNumber is
                    // even and 11% when it is odd. Example: a 1080 px screen gives 118 or 145 px.
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int offset = 0;
                    if (pageDetail != null && pageDetail.getSpread() > 1) {
                        offset = (int) (screenWidth * 0.11f);
                        if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                            offset = 0;
                        }
                    } else {
                        if (pageNumber % 2 == 0) {
                            offset = (int) (screenWidth * 0.135f);
                        } else {
                            offset = (int) (screenWidth * 0.11f);
                        }
                    }
                    horizontalLayoutManager.scrollToPositionWithOffset(currentEditIndex, offset);

                    // Stays at its previous value if pageDetail could not be read.
                    if (pageDetail != null) {
                        currentStartPageNumber = pageDetail.getPageIndex();
                        if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this) && ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this) && currentStartPageNumber == -1) {
                            getStoryApplication().setCurrentPageIndex(0);
                        } else {
                            getStoryApplication().setCurrentPageIndex(currentStartPageNumber);
                        }
                    }
                    Log.i(TAG, "startUI: run: Item currentEditPageIndex: " + currentEditIndex + ", currentStartPageNumber: " + currentStartPageNumber);
                    int[] pageNumbers = new int[]{currentStartPageNumber};
                    if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                        if (ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this) && currentStartPageNumber == -1) {
                            pageNumbers = new int[]{currentStartPageNumber + 1};
                        } else {
                            pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                        }
                    }

                    // With no ixritra loaded, the count and caption state are left as they were.
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                        List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumbers);

                        if (pageList != null) {
                            getTvTotalPagePhotos().setText(String.format(getString(R.string.txt__d_photos), Math.max(0, pageList.size() - 2)));

                            try {
                                // No BOOK row on the spread means no photo, so caption and layout
                                // toggle are dimmed and disabled.
                                final boolean isPageEmpty = isEmptyPhoto(pageList);
                                if (isPageEmpty) {
                                    Log.i(TAG, "updateButtonStatus: isPageEmpty is true");
                                    //There is no photo!
                                    getButtonCaption().setEnabled(false);
                                    getButtonCaption().setAlpha(0.3f);

                                    getButtonToggleLayout().setEnabled(false);
                                    getButtonToggleLayout().setAlpha(0.3f);
                                } else {

                                    // The caption button is enabled only if a CAPTION row is
                                    // enabled.
                                    boolean isHasEditableText = false;
                                    for (Page page : pageList) {
                                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                            if (page.isEnable()) {//means has editable caption
                                                isHasEditableText = true;
                                            }
                                        }
                                    }

                                    if (pageDetail != null) {
                                        Log.i(TAG, "updateButtonStatus: run: pageDetail.getSpread(): " + pageDetail.getSpread() + ", isHasEditableText: " + isHasEditableText);
                                    } else {
                                        Log.i(TAG, "updateButtonStatus: run: pageDetail is null, isHasEditableText: " + isHasEditableText);
                                    }

                                    if (!isHasEditableText) {
                                        getButtonCaption().setEnabled(false);
                                        getButtonCaption().setAlpha(0.3f);
                                    } else {
                                        getButtonCaption().setEnabled(true);
                                        getButtonCaption().setAlpha(1.0f);
                                    }

                                    getButtonToggleLayout().setEnabled(true);
                                    getButtonToggleLayout().setAlpha(1.0f);

                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                for (Page selectedPage : pageList) {
                                    if (selectedPage.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                        if (selectedPage.getText() != null) {
                                            backupPageCation = new String(selectedPage.getText());
                                        } else {
                                            backupPageCation = "";
                                        }
                                    }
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
        };
        // The first run happens synchronously, before any layout, which is why the later handlers
        // cannot count on a holder existing at this point.
        runnable.run();
        // Reusing the same runnable keeps the position and start page correct after the adapter's
        // data changes.
        editPageAdapter.setOnListUpdated(new Runnable() {
            @Override
            public void run() {
                runnable.run();
            }
        });

        // Switches the current holder's layout, then refreshes the buttons, because the selection
        // may change with the new layout.
        getButtonToggleLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: click toggleLayout: currentEditIndex: " + currentEditIndex + ", currentStartPageNumber: " + currentStartPageNumber);

                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    editPageAdapter.getCurrentHolder(currentEditIndex).togglelayout();
                    updateButtonStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Rotates each selected photo by 90 degrees and stores it, then rebuilds the holder once
        // and marks the book as edited. Nothing happens with an empty selection.
        getButtonRotate().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: click rotate");
                try {

                    getRecyclerViewEditPage().suppressLayout(false);
                    List<Page> selectedPhotoList = editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList();

                    if (selectedPhotoList != null && selectedPhotoList.size() > 0) {
                        for (Page selectedPhoto : selectedPhotoList) {
                            if (selectedPhoto != null) {

                                // Rotation is stored as a string. A flipped photo turns +90 and an
                                // unflipped one −90, wrapped into the range 0 to 360. Example:
                                // "270.0" unflipped becomes "180.0", and "0" unflipped becomes
                                // "270.0".
                                if (selectedPhoto.getRotate() != null) {
                                    float currentRotate = Float.valueOf(selectedPhoto.getRotate());
                                    if (selectedPhoto.getFlip().equals("true")) {
                                        currentRotate += 90.0f;
                                        if (currentRotate >= 360.0f) {
                                            currentRotate -= 360.0f;
                                        }
                                    } else {
                                        currentRotate -= 90.0f;
                                        if (currentRotate < 0.0f) {
                                            currentRotate += 360.0f;
                                        }
                                    }

                                    selectedPhoto.setRotate("" + currentRotate);
                                } else {

                                    // With no rotation yet, a flipped photo gets "90" and anything
                                    // else "270". A null flip is also set to "false", so later
                                    // rotations read a value for the flip.
                                    if (selectedPhoto.getFlip() != null) {
                                        if (selectedPhoto.getFlip().equals("true")) {
                                            selectedPhoto.setRotate("90");
                                        } else {
                                            selectedPhoto.setRotate("270");
                                        }
                                    } else {
                                        selectedPhoto.setFlip("false");
                                        selectedPhoto.setRotate("270");
                                    }
                                }

                                Log.i(TAG, "onClick: selectedPhoto.getFilePath: " + selectedPhoto.getFilePath() + ", selectedPhoto.getRotate: " + selectedPhoto.getRotate());
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(EditPageActivity.this, selectedPhoto);
                            }
                        }


                        // One rebuild after all rows are written, so the view shows every change
                        // together.
                        editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().recreateView(EditPageActivity.this, new boolean[]{false, false});

                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditPageActivity.this, "update rotate");

                        UserDataAnalyticsUtils.logEvent("action_rotate");
                        AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_rotate");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Toggles flip on each selected photo: "true" becomes "false", and any other value or null
        // becomes "true". It then stores the photos, rebuilds and marks the book as edited.
        getButtonFlip().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: click flip");
                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    List<Page> selectedPhotoList = editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList();
                    if (selectedPhotoList != null && selectedPhotoList.size() > 0) {
                        for (Page selectedPhoto : selectedPhotoList) {
                            if (selectedPhoto != null) {
                                if (selectedPhoto.getFlip() != null) {
                                    if (selectedPhoto.getFlip().equals("true")) {
                                        selectedPhoto.setFlip("false");
                                    } else {
                                        selectedPhoto.setFlip("true");
                                    }
                                } else {
                                    selectedPhoto.setFlip("true");
                                }

                                Log.i(TAG, "onClick: selectedPhoto.getFilePath: " + selectedPhoto.getFilePath() + ", selectedPhoto.getFlip(): " + selectedPhoto.getFlip());
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(EditPageActivity.this, selectedPhoto);
                            }
                        }

                        editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().recreateView(EditPageActivity.this, new boolean[]{false, false});

                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditPageActivity.this, "update flip");

                        UserDataAnalyticsUtils.logEvent("action_flip");
                        AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_flip");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Focuses the first caption and opens the keyboard. Layout is frozen first so that the
        // keyboard's resize does not move the list.
        getButtonCaption().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: click edit: currentEditPageIndex: " + currentEditIndex);

                try {
                    getRecyclerViewEditPage().suppressLayout(true);
                    PageControllerBuilder pageControllerBuilder = editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder();
                    pageControllerBuilder.showKeyboardWithFocus(EditPageActivity.this, ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this), ProductUtils.isRTLBookForSelectedProduct(EditPageActivity.this));

                    // A non-layflat book unfreezes after 200 ms. A layflat book stays frozen until
                    // the global layout listener sees the keyboard close.
                    if (!ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                        getButtonCaption().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getRecyclerViewEditPage().suppressLayout(false);
                            }
                        }, 200);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Deletes the selected photos of the current holder.
        getButtonRemove().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "onClick: click remove: currentEditPageIndex: " + currentEditIndex + ", currentStartPageNumber: " + currentStartPageNumber);
                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    // The callback is registered first, so the holder's rebuild after removal
                    // calls updateButtonStatus.
                    setPageControllerBuilderCallback();
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().removeSelectedPhotos(EditPageActivity.this);

                    //action_delete_photo_in_page_edit
                    UserDataAnalyticsUtils.logEvent("action_delete_photo_in_page_edit");
                    AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_delete_photo_in_page_edit");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens EditPhotoActivity for the first selected photo. The photo is stored as the
        // application's current edit page, which the replace and edit results read back.
        getButtonCrop().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: click crop: currentEditIndex: " + currentEditIndex);
                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    final List<Page> selectedPhotoList = editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList();

                    if (selectedPhotoList != null && selectedPhotoList.size() > 0) {
                        Page selectedPage = selectedPhotoList.get(0);
                        if (selectedPage != null && selectedPage.getPageIndex() != null) {
                            getStoryApplication().setCurrentEditPage(selectedPage);

                            try {
                                int[] pageNumbers = new int[]{currentStartPageNumber};
                                if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                                    if (ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this)) {
                                        if (currentStartPageNumber == -1) {
                                            pageNumbers = new int[]{currentStartPageNumber + 1};
                                        } else {
                                            pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                                        }
                                    } else {
                                        pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                                    }
                                }

                                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumbers);
                                // Swaps in the database row with the same file path, so the editor
                                // gets the stored row rather than the holder's copy. If several
                                // rows share the path, the last one wins.
                                for (Page currentPage : pageList) {
                                    if (selectedPage.getFilePath().equals(currentPage.getFilePath())) {
                                        getStoryApplication().setCurrentEditPage(currentPage);
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(EditPageActivity.this, EditPhotoActivity.class);
                            intent.putExtra("edit_photo_type", "photo");
                            try {
                                // The extra is passed on, so the editor can use the same restore
                                // path on recreation.
                                intent.putExtra("hide_book_category", getIntent().getBooleanExtra("hide_book_category", false));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            startActivityForResult(intent, REQUEST_CODE_EDIT_PHOTO);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Leaves delete mode and refreshes the buttons. Each step has its own catch, so a failure
        // in the first still lets the second run.
        getButtonSelectPhotos().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: click select photos: currentEditIndex: " + currentEditIndex);

                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setDeletePhotoMode(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    updateButtonStatus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (getActionBarBack() != null) {
            getActionBarBack().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // The media picker adapter is installed on the engine only when missing. It supplies the
        // path reading that the REQUEST_ADD_GRAPHIC branch calls.
        try {
            if (IxriTraUiEngine.getInstance().getAdapter() == null) {
                Log.i(TAG, "startUI: somehow adapter is null. need to set it again.");
                IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
                    @Override
                    public String[] getPathList(Intent data) {
                        return MediaPicker.getPathList(data);
                    }

                    @Override
                    public void startPickerBySingle(Activity context, int requestCode, int min, int max, String filePath) {
                        MediaPicker.startPickerBySingle(context, requestCode, min, max, filePath);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Moves one item back, clamped at 0. It first leaves multi-select, so the selection does
        // not carry across pages.
        getButtonPreviousPage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setMultiSelectMode(View.GONE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // While the keyboard holds text input, caption focus is cleared first and the
                // scroll waits 200 ms; otherwise it scrolls at once.
                final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                boolean isAccept = inputManager.isAcceptingText();
                if (isAccept) {
                    try {
                        editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The target is clamped at 0; currentEditIndex moves only when the scroll
                    // listener sees the new page.
                    final int targetIndex = Math.max(currentEditIndex - 1, 0);
                    Log.i(TAG, "onClick: < smoothScrollToPosition: " + targetIndex);
                    getRecyclerViewEditPage().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onClick: run: < button");
                            getRecyclerViewEditPage().smoothScrollToPosition(targetIndex);
                        }
                    }, 200);

                } else {
                    // Clamped at 0. currentEditIndex itself changes only when the scroll listener
                    // sees the snap.
                    int targetIndex = currentEditIndex - 1;

                    targetIndex = Math.max(targetIndex, 0);
                    getRecyclerViewEditPage().smoothScrollToPosition(targetIndex);
                }
            }
        });

        // Moves one item forward, clamped at the last position. Example: 10 items and index 9
        // stays at 9.
        getButtonNextPage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setMultiSelectMode(View.GONE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                final InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                boolean isAccept = inputManager.isAcceptingText();
                if (isAccept) {
                    try {
                        editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The target is clamped to the last adapter position.
                    final int targetIndex = Math.min(currentEditIndex + 1, editPageAdapter.getItemCount() - 1);
                    getRecyclerViewEditPage().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "onClick: run: > button");
                            getRecyclerViewEditPage().smoothScrollToPosition(targetIndex);
                        }
                    }, 200);

                } else {
                    int targetIndex = currentEditIndex + 1;

                    targetIndex = Math.min(targetIndex, editPageAdapter.getItemCount() - 1);
                    getRecyclerViewEditPage().smoothScrollToPosition(targetIndex);

                }
            }
        });

        // Opens the tips overlay with a new pager adapter each time, and links the dot tabs to the
        // pager.
        if (getButtonActionbarHelp() != null) {
            getButtonActionbarHelp().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
                    getTipsPager().setAdapter(mTipsPagerAdapter);
                    getTabLayout().setupWithViewPager(getTipsPager(), true);

                    getFrmTipsPager().setVisibility(View.VISIBLE);
                    // Returning true consumes every touch on the overlay, so the screen beneath
                    // cannot be used until the overlay is closed.
                    getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getFrmTipsPager().setVisibility(View.GONE);
                            if (preferences != null) {
                                preferences.edit().putBoolean(KEY_SHOW_GUIDE_EDIT_PAGE, false).apply();
                            }
                        }
                    });
                }
            });
        }

        // Taps on a caption freeze layout the same way the caption button does, with the same 200
        // ms release for non-layflat books.
        IxriTraUiEngine.getInstance().setCaptionClickAdapter(new IxriTraUiEngine.CaptionClickAdapter() {
            @Override
            public void onClickCaption() {
                Log.i(TAG, "onClickCaption: ");
                getRecyclerViewEditPage().suppressLayout(true);

                if (!ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                    getButtonCaption().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getRecyclerViewEditPage().suppressLayout(false);
                        }
                    }, 200);
                }
            }
        });

        // After a tap on a page, if the spread has exactly one full-bleed photo, the item is
        // redrawn and the photo is selected again if anything was selected. The buttons refresh
        // after that.
        editPageAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long id) {
                try {
                    EditPageActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int[] pageNumbers = new int[]{currentStartPageNumber};
                                if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                                    if (ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this)) {
                                        if (currentStartPageNumber == -1) {
                                            pageNumbers = new int[]{currentStartPageNumber + 1};
                                        } else {
                                            pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                                        }
                                    } else {
                                        pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                                    }
                                }

                                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumbers);
                                boolean isFullBleedOnePhoto = isExistFullBleedOnePhoto(pageList);
                                if (isFullBleedOnePhoto) {
                                    if (editPageAdapter != null) {
                                        editPageAdapter.notifyItemChanged(position);
                                    }

                                    // The selection is read before the redraw can clear it, and
                                    // decides whether the photo is clicked again later.
                                    boolean needToSelectPhoto = false;
                                    if (editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList().size() > 0) {
                                        needToSelectPhoto = true;
                                    } else {
                                        needToSelectPhoto = false;
                                    }
                                    Log.i(TAG, "run: onItemClick position: " + position + ", needToSelectPhoto: " + needToSelectPhoto);

                                    final boolean needToSelectPhoto2 = needToSelectPhoto;
                                    // The 300 ms delay gives the redraw time to make the new image
                                    // views. performClick on the first view of the chosen image
                                    // list then selects the photo.
                                    getRecyclerViewEditPage().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (needToSelectPhoto2) {
                                                try {
                                                    EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
                                                    // An even page index uses image list 2 and an odd
                                                    // one list 1. For layflat books, the first item uses
                                                    // 2 and every other item uses 1.
                                                    int imageIndex = pageDetail.getPageIndex() % 2 == 0 ? 2 : 1;
                                                    if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                                                        if (currentEditIndex == 0) {
                                                            imageIndex = 2;
                                                        } else {
                                                            imageIndex = 1;
                                                        }
                                                    }
                                                    if (editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getImageList(imageIndex) != null) {
                                                        Log.i(TAG, "run: onItemClick >> selecting photo ");
                                                        editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getImageList(imageIndex).get(0).performClick();
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, 300);
                                }

                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            updateButtonStatus();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // A tap on empty screen clears the photo selection and caption focus, then closes any open
        // tab panel.
        getRootLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: RootLayout");
                unSelectPhoto();

                try {
                    hideAllDropDownView();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Pinch zoom covers the preview area over the list. Zoom start and end hide and restore
        // the bottom bar, and a single tap closes the tab panels.
        zoomState = ZoomUtilsV26.prepareZoom(EditPageActivity.this, getViewPreviewPages(), getRecyclerViewEditPage(), new ZoomUtilsV26.Callback() {
            @Override
            public void onZoomStart() {
                onActionZoomStart();
            }

            @Override
            public void onZoomEnd() {
                onActionZoomEnd();
            }

            @Override
            public void onZoomChanged(float scale) {

            }

            @Override
            public void onScrollChanged(float x, float y) {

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
        }, R.id.layout_preview_page_spread_row, true, false, new int[]{R.id.frmPageSpread}, false);

        // The three tab buttons work as an exclusive toggle: tapping a closed tab opens its panel
        // and closes the other two, and tapping the open tab closes it.
        getButtonEdit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getButtonEdit().isSelected()) {
                    //Open
                    getButtonEdit().setSelected(true);
                    getButtonFilter().setSelected(false);
                    getButtonBackground().setSelected(false);

                    getFrmEdit().setVisibility(View.VISIBLE);
                    getFrmFilter().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.GONE);
                } else if (getButtonEdit().isSelected()) {
                    //Close
                    getButtonEdit().setSelected(false);
                    getFrmEdit().setVisibility(View.GONE);
                }
            }
        });
        getButtonFilter().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getButtonFilter().isSelected()) {
                    getButtonEdit().setSelected(false);
                    getButtonFilter().setSelected(true);
                    getButtonBackground().setSelected(false);

                    getFrmEdit().setVisibility(View.GONE);
                    getFrmFilter().setVisibility(View.VISIBLE);
                    getFrmBackground().setVisibility(View.GONE);
                } else if (getButtonFilter().isSelected()) {
                    getButtonFilter().setSelected(false);
                    getFrmFilter().setVisibility(View.GONE);
                }
            }
        });
        getButtonBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!getButtonBackground().isSelected()) {
                    getButtonEdit().setSelected(false);
                    getButtonFilter().setSelected(false);
                    getButtonBackground().setSelected(true);

                    getFrmEdit().setVisibility(View.GONE);
                    getFrmFilter().setVisibility(View.GONE);
                    getFrmBackground().setVisibility(View.VISIBLE);
                } else if (getButtonBackground().isSelected()) {
                    getButtonBackground().setSelected(false);
                    getFrmBackground().setVisibility(View.GONE);
                }
                // Runs the background help on every tap, whether the panel opened or closed.
                startHelpForBackground();
            }
        });

        // Must follow editPageAdapter creation, because the grid's initial selection reads the
        // current item.
        initColorPicker();

        // Posted so that it runs after the first layout: it opens the edit panel and starts with
        // rotate, flip and crop disabled, since nothing is selected yet.
        getButtonEdit().post(new Runnable() {
            @Override
            public void run() {
                getButtonEdit().performClick();
                getButtonRotate().setEnabled(false);
                getButtonRotate().setAlpha(0.3f);
                getButtonFlip().setEnabled(false);
                getButtonFlip().setAlpha(0.3f);
                getButtonCrop().setEnabled(false);
                getButtonCrop().setAlpha(0.3f);
            }
        });

        // Starts the photo update for the spread in view. A layflat single-page start at -1 passes
        // 0 as the page.
        getButtonGallery().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    getRecyclerViewEditPage().suppressLayout(false);
                    if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this) && ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this) && currentStartPageNumber == -1) {
                        editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().performClickUpdate(EditPageActivity.this, 0, 0, 9);
                    } else {
                        editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().performClickUpdate(EditPageActivity.this, currentStartPageNumber, 0, 9);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Detects the soft keyboard on every layout pass. The keyboard is taken to be open
            // when the root view is more than 100 px taller than the status bar, navigation bar
            // and visible frame added together.
            getRootLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        int navigationBarHeight = 0;
                        int navigationBarHeightId = EditPageActivity.this.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                        if (navigationBarHeightId > 0) {
                            navigationBarHeight = EditPageActivity.this.getResources().getDimensionPixelSize(navigationBarHeightId);
                        }

                        int statusBarHeight = 0;
                        int statusBarHeightId = EditPageActivity.this.getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (statusBarHeightId > 0) {
                            statusBarHeight = EditPageActivity.this.getResources().getDimensionPixelSize(statusBarHeightId);
                        }

                        Rect r = new Rect();
                        View contentView = EditPageActivity.this.getWindow().getDecorView();
                        contentView.getWindowVisibleDisplayFrame(r);
                        // Example: a root of 2400, a status bar of 80, a navigation bar of 130 and
                        // a visible frame of 1200 give 990, so the keyboard counts as shown. With
                        // a visible frame of 2190 the difference is 0.
                        int heightDifference = getRootLayout().getRootView().getHeight() - (statusBarHeight + navigationBarHeight + r.height());
                        Log.i(TAG, "onGlobalLayout: keyboardHeight: " + heightDifference);

                        if (heightDifference > 100) {
                            //Keyboard is shown
                            if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                                // Layflat books keep layout frozen for the whole time the keyboard
                                // is open.
                                getRecyclerViewEditPage().suppressLayout(true);
                            }
                            // Enlarges the list by 1.2 and lifts it by 5% of the screen height, so
                            // the caption stays above the keyboard. Example: on a 2400 px screen
                            // it rises by 120 px.
                            getRecyclerViewEditPage().setScaleX(1.2f);
                            getRecyclerViewEditPage().setScaleY(1.2f);
                            getRecyclerViewEditPage().setTranslationY(-getResources().getDisplayMetrics().heightPixels * 0.05f);
                            getButtonRemove().setVisibility(View.GONE);
                            getButtonToggleLayout().setVisibility(View.GONE);
                            getButtonGallery().setVisibility(View.GONE);
                        } else {
                            //Keyboard is hidden
                            if (!isZoomInState) {
                                // The scale is reset only when not zoomed, so a zoom in progress
                                // keeps its own scale.
                                getRecyclerViewEditPage().setScaleX(1.0f);
                                getRecyclerViewEditPage().setScaleY(1.0f);
                                getRecyclerViewEditPage().setTranslationX(0f);
                                getRecyclerViewEditPage().setTranslationY(0f);

                                // Posted, so the buttons reappear after this layout pass rather
                                // than during it.
                                getRootLayout().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getButtonRemove().setVisibility(View.VISIBLE);
                                        getButtonToggleLayout().setVisibility(View.VISIBLE);
                                        getButtonGallery().setVisibility(View.VISIBLE);
                                        if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                                            getRecyclerViewEditPage().suppressLayout(false);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }

        getButtonSwap().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionSwap();
            }
        });
    }

    /**
     * Casts the application object. The manifest must declare StoryApplication for this to work.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Enables or dims each control from the selection size. A single selection allows crop, and
     * rotate too unless the spread is multi-page and not layflat. Exactly two allow swap, and one
     * or more allow delete, flip and filters. The method also sets the caption and layout state
     * for the spread, re-installs the filter listeners and marks the shared filter.
     */
    private void updateButtonStatus() {
        try {
            int numOfSelectedPhotos = editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList().size();
            Log.i(TAG, "updateButtonStatus: numOfSelectedPhotos: " + numOfSelectedPhotos);
            if (numOfSelectedPhotos > 0) {
                if (numOfSelectedPhotos == 1) {
                    EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
                    // A multi-page, non-layflat spread with one selected photo cannot be rotated.
                    if (pageDetail != null && pageDetail.getSpread() > 1 && !ProductUtils.isLayflatBookForSelectedProduct(this)) {
                        getButtonRotate().setEnabled(false);
                        getButtonRotate().setAlpha(0.3f);

                    } else {
                        getButtonRotate().setEnabled(true);
                        getButtonRotate().setAlpha(1.0f);
                    }

                    getButtonCrop().setEnabled(true);
                    getButtonCrop().setAlpha(1.0f);

                    isSelectedMultiPhotos = false;
                } else {
                    getButtonCrop().setEnabled(false);
                    getButtonCrop().setAlpha(0.3f);

                    try {
                        // The crop toast can only follow a user selection, and only the first time
                        // a multi-selection is made.
                        if (updatedButtonStatusByUser) {
                            if (!isSelectedMultiPhotos && showToastOnlyOnePhotoToCrop) {
                                ToastUtils.showToast(this, getResources().getString(R.string.txt_only_1_photo_can_be_cropped_at_a_time__tap_on_photos_to_de_select_));
                                isSelectedMultiPhotos = true;
                                showToastOnlyOnePhotoToCrop = false;
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                if (numOfSelectedPhotos == 2) {
                    getButtonSwap().setEnabled(true);
                    getButtonSwap().setAlpha(1.0f);
                } else {
                    getButtonSwap().setEnabled(false);
                    getButtonSwap().setAlpha(0.3f);
                }

                getButtonRemove().setEnabled(true);
                getButtonRemove().setAlpha(1.0f);

                getButtonFlip().setEnabled(true);
                getButtonFlip().setAlpha(1.0f);

                getFrmFilterDefault().setEnabled(true);
                getFrmFilterDefault().setAlpha(1.0f);

                getFrmFilterAuto().setEnabled(true);
                getFrmFilterAuto().setAlpha(1.0f);

                getFrmFilterBW().setEnabled(true);
                getFrmFilterBW().setAlpha(1.0f);

                getFrmFilterSepia().setEnabled(true);
                getFrmFilterSepia().setAlpha(1.0f);

                // The holder's own delete button follows the same enabled state as the bottom-bar
                // remove button.
                try {
                    editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_delete).setEnabled(true);

                    editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_delete).setAlpha(1.0f);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // With nothing selected, every photo action is disabled and all filter cards are
                // deselected.
                getButtonRotate().setEnabled(false);
                getButtonRotate().setAlpha(0.3f);

                getButtonRemove().setEnabled(false);
                getButtonRemove().setAlpha(0.3f);

                getButtonFlip().setEnabled(false);
                getButtonFlip().setAlpha(0.3f);

                getButtonCrop().setEnabled(false);
                getButtonCrop().setAlpha(0.3f);

                getFrmFilterDefault().setSelected(false);
                getFrmFilterAuto().setSelected(false);
                getFrmFilterBW().setSelected(false);
                getFrmFilterSepia().setSelected(false);
                getFrmFilterDefault().setEnabled(false);
                getFrmFilterDefault().setAlpha(0.3f);

                getFrmFilterAuto().setEnabled(false);
                getFrmFilterAuto().setAlpha(0.3f);

                getFrmFilterBW().setEnabled(false);
                getFrmFilterBW().setAlpha(0.3f);

                getFrmFilterSepia().setEnabled(false);
                getFrmFilterSepia().setAlpha(0.3f);

                try {
                    editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_delete).setEnabled(false);
                    editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_delete).setAlpha(0.3f);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The "tap at least one photo" toast shows only once, and only after a user
                // selection or deselection.
                try {
                    if (updatedButtonStatusByUser) {
                        if (showToastAtleastOnePhoto) {
                            ToastUtils.showToast(this, getResources().getString(R.string.txt_tap_on_at_least_one_photo_to_edit));
                            showToastAtleastOnePhoto = false;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                getButtonSwap().setEnabled(false);
                getButtonSwap().setAlpha(0.3f);
            }

            // Reset here, so only the call that follows a select or deselect callback can trigger
            // a toast.
            updatedButtonStatusByUser = false;
            Log.i(TAG, "updateButtonStatus: currentEditIndex: " + currentEditIndex);
            // Caption and layout toggle are refreshed from the spread's rows unless the item is
            // the first or last one of a non-layflat book, which always stays disabled.
            if ((currentEditIndex != 0 && currentEditIndex != (editPageAdapter.getItemCount() - 1)) || ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                int[] pageNumbers = new int[]{currentStartPageNumber};
                if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                    if (ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this)) {
                        if (currentStartPageNumber == -1) {
                            pageNumbers = new int[]{currentStartPageNumber + 1};
                        } else {
                            pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                        }
                    } else {
                        pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                    }
                }

                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumbers);
                // With no BOOK row, the holder's layout button is disabled along with caption and
                // toggle.
                final boolean isPageEmpty = isEmptyPhoto(pageList);
                if (isPageEmpty) {
                    Log.i(TAG, "updateButtonStatus: isPageEmpty is true");
                    //There is no photo!
                    getButtonCaption().setEnabled(false);
                    getButtonCaption().setAlpha(0.3f);

                    getButtonToggleLayout().setEnabled(false);
                    getButtonToggleLayout().setAlpha(0.3f);

                    try {
                        editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_layout).setEnabled(false);
                        editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_layout).setAlpha(0.3f);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {

                    EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
                    boolean isHasEditableText = false;
                    for (Page page : pageList) {
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                            if (page.isEnable()) {//means has editable caption
                                isHasEditableText = true;
                            }
                        }
                    }

                    if (pageDetail != null) {
                        Log.i(TAG, "updateButtonStatus: pageDetail.getSpread(): " + pageDetail.getSpread() + ", isHasEditableText: " + isHasEditableText);
                    } else {
                        Log.i(TAG, "updateButtonStatus: pageDetail is null, isHasEditableText: " + isHasEditableText);
                    }

                    if (!isHasEditableText) {
                        getButtonCaption().setEnabled(false);
                        getButtonCaption().setAlpha(0.3f);
                    } else {
                        getButtonCaption().setEnabled(true);
                        getButtonCaption().setAlpha(1.0f);
                    }

                    getButtonToggleLayout().setEnabled(true);
                    getButtonToggleLayout().setAlpha(1.0f);

                    try {
                        editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_layout).setEnabled(true);
                        editPageAdapter.getCurrentHolder(currentEditIndex).itemView.findViewById(R.id.button_layout).setAlpha(1.0f);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else {
                getButtonCaption().setEnabled(false);
                getButtonCaption().setAlpha(0.3f);

                getButtonToggleLayout().setEnabled(false);
                getButtonToggleLayout().setAlpha(0.3f);
            }

            // These listeners are installed again on every call. Each filter card applies its
            // effect only when it is not already selected, and then becomes the single selected
            // card.
            getFrmFilterDefault().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!getFrmFilterDefault().isSelected()) {
                        Log.i(TAG, "onClick: filter default");
                        updatePageFilter(MvEffects.Type.NONE.getName());
                        getFrmFilterDefault().setSelected(true);
                        getFrmFilterAuto().setSelected(false);
                        getFrmFilterBW().setSelected(false);
                        getFrmFilterSepia().setSelected(false);

                        try {
                            UserDataAnalyticsUtils.logEvent("action_color_filters", "color_filter", "default");
                            AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_color_filters", "color_filter", "default");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            getFrmFilterAuto().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!getFrmFilterAuto().isSelected()) {
                        Log.i(TAG, "onClick: filter auto");
                        updatePageFilter(MvEffects.Type.AUTOFIX.getName());
                        getFrmFilterDefault().setSelected(false);
                        getFrmFilterAuto().setSelected(true);
                        getFrmFilterBW().setSelected(false);
                        getFrmFilterSepia().setSelected(false);

                        try {
                            UserDataAnalyticsUtils.logEvent("action_color_filters", "color_filter", "auto");
                            AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_color_filters", "color_filter", "auto");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            getFrmFilterBW().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!getFrmFilterBW().isSelected()) {
                        Log.i(TAG, "onClick: filter bw");
                        updatePageFilter(MvEffects.Type.GRAYSCALE.getName());
                        getFrmFilterDefault().setSelected(false);
                        getFrmFilterAuto().setSelected(false);
                        getFrmFilterBW().setSelected(true);
                        getFrmFilterSepia().setSelected(false);

                        try {
                            UserDataAnalyticsUtils.logEvent("action_color_filters", "color_filter", "b&w");
                            AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_color_filters", "color_filter", "b&w");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            getFrmFilterSepia().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!getFrmFilterSepia().isSelected()) {
                        Log.i(TAG, "onClick: filter sepia");
                        updatePageFilter(MvEffects.Type.SEPIA.getName());
                        getFrmFilterDefault().setSelected(false);
                        getFrmFilterAuto().setSelected(false);
                        getFrmFilterBW().setSelected(false);
                        getFrmFilterSepia().setSelected(true);

                        try {
                            UserDataAnalyticsUtils.logEvent("action_color_filters", "color_filter", "sepia");
                            AppsFlyerUtils.trackEvent(EditPageActivity.this, "action_color_filters", "color_filter", "sepia");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });


            //Filter
            boolean isCopyFilter = true;
            // The filter is treated as shared when every selected photo matches the first one: all
            // have no filter, or all have the same name. Example: [null, null] is shared, [SEPIA,
            // null] is not.
            final List<Page> selectedPageList = editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList();
            if (numOfSelectedPhotos > 0) {
                if (numOfSelectedPhotos > 1) {
                    // From index 1, each photo is checked against the first one, in three cases:
                    // first null and this one set, first set and this one null, or both set with
                    // different names.
                    for (int i = 1; i < numOfSelectedPhotos; i++) {
                        if (selectedPageList != null) {
                            if (selectedPageList.get(0) != null && selectedPageList.get(0).getFilter() == null) {
                                if (selectedPageList.get(i) != null && selectedPageList.get(i).getFilter() != null) {
                                    Log.i(TAG, "updateButtonStatus: FILTER first null, " + i + "- not null!");
                                    isCopyFilter = false;
                                }
                            }
                            if (selectedPageList.get(0) != null && selectedPageList.get(0).getFilter() != null) {
                                if (selectedPageList.get(i) != null && selectedPageList.get(i).getFilter() == null) {
                                    Log.i(TAG, "updateButtonStatus: FILTER first not null, " + i + "- null!");
                                    isCopyFilter = false;
                                }
                            }
                            if (selectedPageList.get(0) != null && selectedPageList.get(0).getFilter() != null) {
                                if (selectedPageList.get(i) != null && selectedPageList.get(i).getFilter() != null) {
                                    Log.i(TAG, "updateButtonStatus: FILTER 0-getFilter(): " + selectedPageList.get(0).getFilter() + ", i: " + i + "-getFilter(): " + selectedPageList.get(i).getFilter());
                                    if (!selectedPageList.get(0).getFilter().equals(selectedPageList.get(i).getFilter())) {
                                        isCopyFilter = false;
                                    }
                                }
                            }
                        }
                    }
                }

                // A shared filter highlights its card, matched without regard to case. An unknown
                // name or null highlights the default card.
                if (isCopyFilter) {
                    if (selectedPageList != null && selectedPageList.get(0) != null && selectedPageList.get(0).getFilter() != null) {
                        if (selectedPageList.get(0).getFilter().equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            Log.i(TAG, "updateButtonStatus: FILTER auto applied");
                            getFrmFilterDefault().setSelected(false);
                            getFrmFilterAuto().setSelected(true);
                            getFrmFilterBW().setSelected(false);
                            getFrmFilterSepia().setSelected(false);
                        } else if (selectedPageList.get(0).getFilter().equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            Log.i(TAG, "updateButtonStatus: FILTER grayscale applied");
                            getFrmFilterDefault().setSelected(false);
                            getFrmFilterAuto().setSelected(false);
                            getFrmFilterBW().setSelected(true);
                            getFrmFilterSepia().setSelected(false);
                        } else if (selectedPageList.get(0).getFilter().equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            Log.i(TAG, "updateButtonStatus: FILTER sepia applied");
                            getFrmFilterDefault().setSelected(false);
                            getFrmFilterAuto().setSelected(false);
                            getFrmFilterBW().setSelected(false);
                            getFrmFilterSepia().setSelected(true);
                        } else {
                            Log.i(TAG, "updateButtonStatus: FILTER default applied");
                            getFrmFilterDefault().setSelected(true);
                            getFrmFilterAuto().setSelected(false);
                            getFrmFilterBW().setSelected(false);
                            getFrmFilterSepia().setSelected(false);
                        }
                    } else {
                        Log.i(TAG, "updateButtonStatus: FILTER null filter case");
                        getFrmFilterDefault().setSelected(true);
                        getFrmFilterAuto().setSelected(false);
                        getFrmFilterBW().setSelected(false);
                        getFrmFilterSepia().setSelected(false);
                    }
                } else {
                    // Mixed filters leave every card unselected.
                    Log.i(TAG, "updateButtonStatus: FILTER different filter applied");
                    getFrmFilterDefault().setSelected(false);
                    getFrmFilterAuto().setSelected(false);
                    getFrmFilterBW().setSelected(false);
                    getFrmFilterSepia().setSelected(false);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the callback on the current holder, so that each rebuild of its view calls
     * updateButtonStatus. Without a holder it does nothing.
     */
    private void setPageControllerBuilderCallback() {
        try {
            if (editPageAdapter != null && editPageAdapter.getCurrentHolder(currentEditIndex) != null && editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder() != null) {
                Log.i(TAG, "setPageControllerBuilderCallback: setCallback");
                editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setCallback(new PageControllerBuilder.Callback() {
                    @Override
                    public void onRecreateView(Context context, boolean[] alternative) {
                        Log.i(TAG, "setPageControllerBuilderCallback: onRecreateView: ");
                        updateButtonStatus();
                    }

                    @Override
                    public void onSelectedPhotos() {
                        Log.i(TAG, "setPageControllerBuilderCallback: onSelectedPhotos: ");
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the given effect name on each selected photo and rebuilds the holder once. An empty
     * selection does nothing.
     */
    private void updatePageFilter(String appliedFilter) {
        try {
            getRecyclerViewEditPage().suppressLayout(false);
            List<Page> selectedPhotoList = editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList();
            if (selectedPhotoList != null && selectedPhotoList.size() > 0) {
                for (Page selectedPhoto : selectedPhotoList) {
                    if (selectedPhoto != null) {
                        selectedPhoto.setFilter(appliedFilter);

                        Log.i(TAG, "updatePageFilter: selectedPhoto.getFilePath: " + selectedPhoto.getFilePath() + ", filterName: " + appliedFilter);
                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(EditPageActivity.this, selectedPhoto);
                    }
                }


                editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().recreateView(EditPageActivity.this, new boolean[]{false, false});

                IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditPageActivity.this, "update rotate");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the warning and restarts the 5-second auto-hide: removing the callback first stops an
     * earlier post from hiding it too soon. Any touch on the warning hides it.
     */
    private void showLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "showLowResolutionWarningMessage: ");
            getTvLowResolutionWarning().setVisibility(View.VISIBLE);

            getTvLowResolutionWarning().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideLowResolutionWarningMessage();
                    return true;
                }
            });

            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
            lowResolutionWarningHandler.postDelayed(lowResolutionWarningRunnable, 5000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Also removes the pending auto-hide, so it does not run later on a warning shown again.
     */
    private void hideLowResolutionWarningMessage() {
        try {
            Log.i(TAG, "hideLowResolutionWarningMessage: ");
            if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
                getTvLowResolutionWarning().setVisibility(View.GONE);
            }
            lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false as soon as a BOOK row is found. A null or empty list, or a thrown exception,
     * returns true.
     */
    private boolean isEmptyPhoto(List<Page> pageList) {
        Log.i(TAG, "isEmptyPhoto: ++");
        try {
            if (pageList != null && pageList.size() > 0) {
                Log.i(TAG, "isEmptyPhoto: pageList.size: " + pageList.size());
                for (Page page : pageList) {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                        Log.i(TAG, "isEmptyPhoto: return false");
                        return false;
                    }
                }
            } else {
                Log.i(TAG, "isEmptyPhoto: pageList is null!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isEmptyPhoto: return true");
        return true;
    }

    /**
     * True when exactly one BOOK row has a file path and a layout width of at least 0.5. Null rows
     * and other types are skipped.
     */
    private boolean isExistFullBleedOnePhoto(List<Page> pageList) {
        Log.i(TAG, "isExistFullBleedOnePhoto: ++");
        int numOfPhoto = 0;
        try {
            if (pageList != null && pageList.size() > 0) {
                Log.i(TAG, "isExistFullBleedOnePhoto: pageList.size: " + pageList.size());
                for (Page page : pageList) {
                    if (page == null) {
                        continue;
                    }

                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                        if (page.getFilePath() != null) {
                            Log.i(TAG, "isExistFullBleedOnePhoto: getLayoutRect: " + page.getLayoutRect());
                            // Width is right minus left of the layout rectangle. Example: 0.0 to
                            // 1.0 gives 1.0 and counts; 0.0 to 0.4 gives 0.4 and does not.
                            if (page.getLayoutRect() != null && page.getLayoutRect().right - page.getLayoutRect().left >= 0.5) {
                                numOfPhoto++;
                            }
                        }
                    }
                }
            } else {
                Log.i(TAG, "isExistFullBleedOnePhoto: pageList is null!");
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "isExistFullBleedOnePhoto: numOfPhoto: " + numOfPhoto);
        return numOfPhoto == 1;
    }

    /**
     * Clears caption focus, delete mode and multi-select on the current holder, then refreshes the
     * buttons.
     */
    private void unSelectPhoto() {
        Log.i(TAG, "unSelectPhoto: ");
        try {
            //region: Enforcement of ZoomUtils
            if (zoomState != null && !zoomState.isOnProgress()) {
                // Skipped while a zoom gesture runs, so a tap that ends a pinch keeps the
                // selection.
                try {
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setDeletePhotoMode(View.GONE);
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().setMultiSelectMode(View.GONE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            //endregion

            updateButtonStatus();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the 8-column background grid and wires its clicks. Each click writes a graphic, auto
     * or colour background for the current page pair and marks the book as edited.
     */
    private void initColorPicker() {
        Log.i(TAG, "initColorPicker: ");
        colorPickerAdapter = new ColorPickerAdapterV3(this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV3.ItemClickListener() {
            @Override
            public void onItemClick(View view, final int color, int position) {
                Log.i(TAG, "initColorPicker: onItemClick: color = " + color + ", position: " + position + ", currentEditIndex: " + currentEditIndex);
                try {
                    final EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
                    // The same odd-page key as the other background calls. Example: index 6
                    // becomes 5.
                    int buildPageNumber = pageDetail.getPageIndex();
                    if (pageDetail.getPageIndex() % 2 == 0) {
                        buildPageNumber = pageDetail.getPageIndex() - 1;
                    }

                    if (position == ColorPickerAdapterV3.GRAPHIC_ICON_POSITION) {
                        IxriTraUiEngine.getInstance().updateGraphicPageBackground(EditPageActivity.this, buildPageNumber, TemplateUtil.getDefaultPageTextColor(EditPageActivity.this), "user");
                    } else if (position == ColorPickerAdapterV3.AUTO_ICON_POSITION) {
                        IxriTraUiEngine.getInstance().updateAutoPageBackground(EditPageActivity.this, buildPageNumber, "user", new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int startPage, int color) {
                                try {
                                    editPageAdapter.notifyItemChanged(currentEditIndex, null);
                                    // When the auto colour is ready, the current item is redrawn,
                                    // and so is the neighbouring single page that shares the key:
                                    // the next item for an odd index and the previous one for an
                                    // even index.
                                    if (pageDetail != null && pageDetail.getSpread() <= 1) {
                                        if (pageDetail.getPageIndex() % 2 != 0) {
                                            editPageAdapter.notifyItemChanged(currentEditIndex + 1, null);
                                        } else {
                                            editPageAdapter.notifyItemChanged(currentEditIndex - 1, null);
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        IxriTraUiEngine.getInstance().updateColorPageBackground(EditPageActivity.this, color, buildPageNumber, "user");
                    }

                    // Position 0 skips this immediate redraw. For other positions, the current
                    // item and, for a single page, its paired neighbour are redrawn. Example: an
                    // odd page at item 3 also redraws item 4.
                    if (position != 0) {
                        editPageAdapter.notifyItemChanged(currentEditIndex, null);

                        if (pageDetail != null && pageDetail.getSpread() <= 1) {

                            if (pageDetail.getPageIndex() % 2 != 0) {
                                Log.i(TAG, "initColorPicker: onItemClick: LEFT PAGE, buildPageNumber: " + buildPageNumber);
                                editPageAdapter.notifyItemChanged(currentEditIndex + 1, null);
                            } else {
                                Log.i(TAG, "initColorPicker: onItemClick: RIGHT PAGE, buildPageNumber: " + buildPageNumber);

                                editPageAdapter.notifyItemChanged(currentEditIndex - 1, null);
                            }
                        }
                    }

                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditPageActivity.this, "colorPickerFromPageEdit");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        getRvBackground().setHasFixedSize(true);
        getRvBackground().setLayoutManager(new GridLayoutManager(this, 8));
        getRvBackground().setAdapter(colorPickerAdapter);

        //Set select index and color for page
        try {
            // The initial grid selection follows the stored background: auto at index 0, a colour
            // by value, otherwise the graphic at index 1.
            EditPageAdapter.PageDetail pageDetail = editPageAdapter.get(currentEditIndex);
            int buildPageNumber = pageDetail.getPageIndex();
            if (pageDetail.getPageIndex() % 2 == 0) {
                buildPageNumber = pageDetail.getPageIndex() - 1;
            }

            if (IxriTraUiEngine.getInstance().isAutoPageBackground(EditPageActivity.this, buildPageNumber)) {
                Log.i(TAG, "initColorPicker: Auto bg, buildPageNumber: " + buildPageNumber);
                colorPickerAdapter.setSelectedIndex(0);

            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(EditPageActivity.this, buildPageNumber)) {
                int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(EditPageActivity.this, buildPageNumber);
                Log.i(TAG, "initColorPicker: Color bg, backgroundColor: " + backgroundColor + ", buildPageNumber: " + buildPageNumber);
                colorPickerAdapter.setSelectedIndexByColor(backgroundColor);
            } else {
                Log.i(TAG, "initColorPicker: Graphic bg, buildPageNumber: " + buildPageNumber);
                colorPickerAdapter.setSelectedIndex(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the bottom bar for zooming. An open panel is set to INVISIBLE, not GONE, so
     * onActionZoomEnd can tell which one to reopen.
     */
    private void onActionZoomStart() {
        Log.i(TAG, "onActionZoomStart: ");
        try {
            editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().clearFocusForAllCations(EditPageActivity.this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            try {
                if (getButtonEdit().isSelected()) {
                    getButtonEdit().setSelected(false);
                    getFrmEdit().setVisibility(View.INVISIBLE);
                }
                if (getButtonFilter().isSelected()) {
                    getButtonFilter().setSelected(false);
                    getFrmFilter().setVisibility(View.INVISIBLE);
                }
                if (getButtonBackground().isSelected()) {
                    getButtonBackground().setSelected(false);
                    getFrmBackground().setVisibility(View.INVISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Gallery, remove and layout toggle are hidden, and the three tab buttons are dimmed
            // and disabled for the rest of the zoom.
            getButtonGallery().setVisibility(View.GONE);
            getButtonRemove().setVisibility(View.GONE);
            getButtonToggleLayout().setVisibility(View.GONE);
            getButtonEdit().setAlpha(0.3f);
            getButtonEdit().setEnabled(false);
            getButtonFilter().setAlpha(0.3f);
            getButtonFilter().setEnabled(false);
            getButtonBackground().setAlpha(0.3f);
            getButtonBackground().setEnabled(false);
            isZoomInState = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens any panel left INVISIBLE by zoom start, then restores the floating buttons and tabs.
     * Panels closed with GONE stay closed.
     */
    private void onActionZoomEnd() {
        Log.i(TAG, "onActionZoomEnd: ");
        try {
            try {
                if (getFrmEdit().getVisibility() == View.INVISIBLE) {
                    getButtonEdit().setSelected(true);
                    getFrmEdit().setVisibility(View.VISIBLE);
                }

                if (getFrmFilter().getVisibility() == View.INVISIBLE) {
                    getButtonFilter().setSelected(true);
                    getFrmFilter().setVisibility(View.VISIBLE);
                }

                if (getFrmBackground().getVisibility() == View.INVISIBLE) {
                    getButtonBackground().setSelected(true);
                    getFrmBackground().setVisibility(View.VISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            getButtonGallery().setVisibility(View.VISIBLE);
            getButtonRemove().setVisibility(View.VISIBLE);
            getButtonToggleLayout().setVisibility(View.VISIBLE);
            getButtonEdit().setAlpha(1.0f);
            getButtonEdit().setEnabled(true);
            getButtonFilter().setAlpha(1.0f);
            getButtonFilter().setEnabled(true);
            getButtonBackground().setAlpha(1.0f);
            getButtonBackground().setEnabled(true);
            isZoomInState = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues the help steps for browsing, caption, swap and background 250 ms later, so the target
     * views are laid out when the help reads them.
     */
    private void startHelp() {
        final SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> items = new ArrayList<>();
                items.add(new HelpJourneyItem(getRecyclerViewEditPage(), getString(R.string.txt_swipe_sideways_to_browse_pages_unpinch_to_zoom_into_each_one), "edit_page_photo", false));
                items.add(new HelpJourneyItem(getButtonCaption(), getString(R.string.txt_add_captions_tell_your_story_), "edit_page_caption_button"));
                items.add(new HelpJourneyItem(getButtonSwap(), getString(R.string.txt_pick_any_two_photos_and_swap_positions), "edit_page_swap_button"));
                items.add(new HelpJourneyItem(getButtonBackground(), getString(R.string.txt_choose_a_specific_color_just_for_this_page_to_supersede_any_global_colors_you_chose_in_the_book_edit_screen), "edit_page_background_button"));
                HelpUtils.startHelpJourney(EditPageActivity.this, items, spotLightView);
            }
        }, 250);
    }

    /**
     * The 250 ms delay lets the grid lay out its items. A step whose item is not on screen is
     * skipped, because findViewByPosition returns null for it.
     */
    private void startHelpForBackground() {
        final SpotLightView spotLightView = findViewById(R.id.spotlight);
        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> items = new ArrayList<>();

                RecyclerView.LayoutManager lm = getRvBackground().getLayoutManager();
                if (lm != null) {
                    View autoView = lm.findViewByPosition(ColorPickerAdapterV3.AUTO_ICON_POSITION);
                    if (autoView != null) {
                        items.add(new HelpJourneyItem(autoView, getString(R.string.txt_ask_ai_to_blend_a_page_color_based_on_photos), "page_edit_bg_color_auto"));
                    }

                    View graphicView = lm.findViewByPosition(ColorPickerAdapterV3.GRAPHIC_ICON_POSITION);
                    if (graphicView != null) {
                        items.add(new HelpJourneyItem(graphicView, getString(R.string.txt_revert_to_the_cover_themed_backgrounds), "page_edit_bg_color_graphic"));
                    }

                    HelpUtils.startHelpJourney(EditPageActivity.this, items, spotLightView);
                }


            }
        }, 250);
    }

    /**
     * Swaps two selected photos of the spread by trading the ids of their database rows. It runs
     * only when exactly two are selected.
     */
    private void actionSwap() {
        try {
            Log.i(TAG, "actionSwap: +");
            if (editPageAdapter != null && editPageAdapter.getCurrentHolder(currentEditIndex) != null && editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder() != null &&
                    editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList() != null && editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList().size() == 2) {

                int[] pageNumbers = new int[]{currentStartPageNumber};
                if (ProductUtils.isLayflatBookForSelectedProduct(EditPageActivity.this)) {
                    if (ProductUtils.isStartWithSinglePageForSelectedProduct(EditPageActivity.this)) {
                        if (currentStartPageNumber == -1) {
                            pageNumbers = new int[]{currentStartPageNumber + 1};
                        } else {
                            pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                        }
                    } else {
                        pageNumbers = new int[]{currentStartPageNumber, currentStartPageNumber + 1};
                    }
                }

                List<Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPageActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumbers);
                // Fewer than two rows cannot hold two photos, so nothing happens.
                if (pageList == null || pageList.size() < 2) {
                    Log.i(TAG, "actionSwap: pageList is null!");
                    return;
                }

                Page page1 = null;
                Page page2 = null;
                for (Page page : pageList) {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                        // Matches the selected photos to stored BOOK rows by file path, without
                        // regard to case. Because of the else, a row that matches the first photo
                        // is never also taken as the second; if both selections share a path,
                        // page2 stays null.
                        if (page.getFilePath() != null && page.getFilePath().equalsIgnoreCase(editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList().get(0).getFilePath())) {
                            Log.i(TAG, "actionSwap: find page1: " + page);
                            page1 = page;
                        } else
                        if (page.getFilePath() != null && page.getFilePath().equalsIgnoreCase(editPageAdapter.getCurrentHolder(currentEditIndex).getPageControllerBuilder().getSelectedPageList().get(1).getFilePath())) {
                            Log.i(TAG, "actionSwap: find page2: " + page);
                            page2 = page;
                        }
                    }
                }

                if (page1 != null && page2 != null) {
                    Log.i(TAG, "actionSwap: " + "BEFORE page1.getId(): " + page1.getId() + ", page1.getFilePath(): " + page1.getFilePath() + ", page1.getSourceRect(): " + page1.getSourceRect());
                    Log.i(TAG, "actionSwap: " + "BEFORE page2.getId(): " + page2.getId() + ", page2.getFilePath(): " + page2.getFilePath() + ", page2.getSourceRect(): " + page2.getSourceRect());
                    long page1Id = page1.getId();
                    long page2Id = page2.getId();
                    Log.i(TAG, "actionSwap: BEFORE page1.getQualityScore(): " + page1.getQualityScore());
                    Log.i(TAG, "actionSwap: BEFORE page2.getQualityScore(): " + page2.getQualityScore());

                    // Scores are traded along with the ids, so each row id keeps its own quality
                    // score while the other fields move to the other id.
                    float qualitySore = page1.getQualityScore();
                    page1.setQualityScore(page2.getQualityScore());
                    page2.setQualityScore(qualitySore);
                    // page1 is written under page2's id and page2 under page1's, so the two rows
                    // trade content.
                    page1.setId(page2Id);
                    CollectionDatabase.getDatabase(EditPageActivity.this).getCollectionDao().update(page1);

                    page2.setId(page1Id);
                    CollectionDatabase.getDatabase(EditPageActivity.this).getCollectionDao().update(page2);
                    Log.i(TAG, "actionSwap: " + "AFTER page1.getId(): " + page1.getId() + ", page1.getFilePath(): " + page1.getFilePath() + ", page1.getSourceRect(): " + page1.getSourceRect());
                    Log.i(TAG, "actionSwap: " + "AFTER page2.getId(): " + page2.getId() + ", page2.getFilePath(): " + page2.getFilePath() + ", page2.getSourceRect(): " + page2.getSourceRect());
                    Log.i(TAG, "actionSwap: AFTER page1.getQualityScore(): " + page1.getQualityScore());
                    Log.i(TAG, "actionSwap: AFTER page2.getQualityScore(): " + page2.getQualityScore());

                    // Records the two swapped paths for the view to use when it redraws.
                    try {
                        getStoryApplication().getSwappedPhotoList().clear();
                        getStoryApplication().getSwappedPhotoList().add(page1.getFilePath());
                        getStoryApplication().getSwappedPhotoList().add(page2.getFilePath());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // The holder's index is set before the redraw, and the button refresh is
                    // posted so it runs after the item has rebound.
                    EditPageViewHolder.setCurrentEditIndex(currentEditIndex);
                    editPageAdapter.notifyItemChanged(currentEditIndex);

                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(EditPageActivity.this, "swap photo");
                    try {
                        getRecyclerViewEditPage().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateButtonStatus();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.i(TAG, "actionSwap: page1 or page2 or layoutRect1 or layoutRect2 is null!");

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes whichever tab panel is open with GONE, which zoom end does not reopen.
     */
    private void hideAllDropDownView() {
        try {
            if (getButtonEdit().isSelected()) {
                getButtonEdit().setSelected(false);
                getFrmEdit().setVisibility(View.GONE);
            }

            if (getButtonFilter().isSelected()) {
                getButtonFilter().setSelected(false);
                getFrmFilter().setVisibility(View.GONE);
            }

            if (getButtonBackground().isSelected()) {
                getButtonBackground().setSelected(false);
                getFrmBackground().setVisibility(View.GONE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies the tips pager with one fragment per slide.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * A new fragment is made for each request and given its slide position as the page number.
         */
        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentEditPage fragment = new TipsSlideFragmentEditPage();
            fragment.setPageNumber(position);
            return fragment;
        }

        /**
         * There are always 8 slides, positions 0 to 7.
         */
        @Override
        public int getCount() {
            return 8;
        }
    }
}
