package ai.dalridex.ixritra.screen;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.view.ZoomUtilsV26;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v2.ixritra.LayoutEngine;

/**
 * Book editing screen. It reacts to IxriTraUiEngine collection updates by showing analysis
 * progress and then enabling editing once the book is complete.
 */
public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG;

    private BookEditPageAdapter previewPageAdapter;
    /**
     * Last book progress that triggered a preview refresh. It starts at 0, so a book still at 0
     * triggers no refresh.
     */
    private int previousProgress;
    /**
     * Set once the cover template, fonts and text color have been applied to the engine's book.
     */
    private boolean isSetFontToUiLib;


    private EditBookMode currentEditBookMode;

    /**
     * Within the shown code, the mode only moves from NOT_FIXED_LAYOUT to
     * FIXED_LAYOUT_AND_ENABLE_EDIT.
     */
    enum EditBookMode {
        NOT_FIXED_LAYOUT,
        FIXED_LAYOUT_AND_ENABLE_EDIT,
    }

    private int productId;

    /**
     * True once analysis has been seen in progress and the completion dialog is still owed.
     */
    private boolean needToShowCompleteDialog = false;
    private ZoomUtilsV26.ZoomState zoomState;
    private boolean isSwitchedToRecommendedBook = false;

    private Handler animationDownArrowHandler = new Handler();

    /**
     * Registers this activity as the engine's update callback. Each update syncs the book to the
     * selected product and then drives either the analysing UI or the completed UI.
     */
    private void startIxriTraUiEngineCallback() {
        Log.i(TAG, "startIxriTraUiEngineCallback: + ");

        // This is reset on each registration, so the completion dialog needs a fresh analysing
        // update before it can show again.
        needToShowCompleteDialog = false;

        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback() {
            @Override
            public void onCollectionUpdated(final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                // Engine updates may arrive off the main thread. Every view access below has to
                // run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each step sits in its own try block, so a failure in one (aspect ratio,
                        // product id, setup, progress) does not skip the steps after it.
                        try {
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                // make sure new aspect ratio is current
                                float pageAspectRatio = IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio();
                                float newPageAspectRatio = ProductUtils.getPageAspectRatioForSelectedProduct(BookEditActivity.this);
                                Log.i(TAG, "startIxriTraUiEngineCallback: run: pageAspectRatio: " + pageAspectRatio
                                        + ", newPageAspectRatio: " + newPageAspectRatio);
                                // This is an exact float comparison, so any difference at all
                                // triggers an update of the page aspect ratio.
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
                                String newProductId = ProductUtils.getProductIdForSelectedProduct(BookEditActivity.this);
                                Log.i(TAG, "startIxriTraUiEngineCallback: run: productId: " + productId
                                        + ", newProductId: " + newProductId);
                                // Updates when the book has no product id, even if the new id is
                                // also null. It also updates when both ids are present and differ,
                                // ignoring case. A null new id never replaces an existing one.
                                if (productId == null || (productId != null && newProductId != null && !productId.equalsIgnoreCase(newProductId))) {
                                    Log.i(TAG, "startIxriTraUiEngineCallback: run: >> newProductId");
                                    IxriTraUiEngine.getInstance().updateProductId(BookEditActivity.this, newProductId);
                                }
                            }

                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                        try {
                            // One-time setup of cover template, fonts and page text color. The
                            // flag is set only at the end, so an exception before that point
                            // leaves it false and the setup is retried on the next update.
                            if (!isSetFontToUiLib && IxriTraUiEngine.getInstance().getIxriTra() != null) {

                                // The selected product id is the key for the default cover
                                // template map.
                                int selectedProductId = getStoryApplication().getSelectedProduct().getId();

                                if (TemplateUtil.getMapDefaultCoverTemplate().get(selectedProductId) != null) {

                                    // The default cover template is applied only when the book has
                                    // none yet, so a cover the user already chose is kept.
                                    if (IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate() == null) {
                                        IxriTraUiEngine.getInstance().updateCoverTemplate(BookEditActivity.this, ((TemplateData) TemplateUtil.getMapDefaultCoverTemplate().get(selectedProductId)).getId(), true);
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
                                        // Fonts are loaded by an async task. The preview list is
                                        // refreshed when it finishes, if the adapter exists by
                                        // then.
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
                            // COMPLETED status selects the finished path. Any other status, or no
                            // book, is treated as still analysing.
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null &&
                                    IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {

                                int intBookProgress = collection.getCurrentProgress() != null ? collection.getCurrentProgress().intValue() : 0;

                                // The bar only ever moves forward. A smaller value from a later
                                // update is ignored, so the bar never jumps back.
                                if (intBookProgress > getProgressBar().getProgress()) {
                                    getProgressBar().setProgress(intBookProgress);
                                }

                                // Editing is unlocked only when the collection's own progress
                                // reaches 100, not when the bar does.
                                if (previewPageAdapter != null && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCurrentProgress() >= 100) {
                                    previewPageAdapter.setAllowEdit(true);

                                    // hide progress, show button
                                    if (getFrmAnalysing().getVisibility() == View.VISIBLE) {
                                        getFrmAnalysing().setVisibility(View.GONE);
                                    }

                                    if (getButtonGallery().getVisibility() == View.GONE) {
                                        getButtonGallery().setVisibility(View.VISIBLE);
                                    }

                                    // The flag is cleared before the dialog work, so the dialog
                                    // and the creation analytics fire once per analysis run.
                                    if (needToShowCompleteDialog) {
                                        Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run: >> show complete dialog");
                                        needToShowCompleteDialog = false;
                                        previewPageAdapter.updatePreviewPageNumberList("complete dialog");

                                        try {
                                            int numOfPhotos = IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getNumberOfPhotos().intValue();
                                            int numOfPhotosSelected = IxriTraUiEngine.getInstance().getIxriTra().getSelectedPhotoCount().intValue();
                                            // The discarded count is the total minus the selected,
                                            // with a floor of 0. For example, 120 photos with 80
                                            // selected gives 40. If more are selected than the
                                            // total, it shows 0.
                                            getTvDoneAnalysis().setText(String.format(getResources().getString(R.string.txt__d_photos_were_discarded___review_the_selection_at_anytime_by__tapping_the_bottom_right_icon_), (Math.max(0, numOfPhotos - numOfPhotosSelected))));
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        getActionbarTitle().setText(getResources().getString(R.string.txt_ai_magic_done_));
                                        getFrmDoneAnalysis().setVisibility(View.VISIBLE);
                                        getAnimationDownArrow().setVisibility(View.VISIBLE);

                                        // Removing the pending runnable before posting keeps a
                                        // single pending runnable. It fires 7000 ms after the
                                        // latest completion.
                                        animationDownArrowHandler.removeCallbacks(animationDownArrowRunnable);
                                        animationDownArrowHandler.postDelayed(animationDownArrowRunnable, 7000);

                                        // Only MANUAL_SELECT_ALL and FAST_MANUAL count as manual
                                        // creation. Any other event type, including null, is
                                        // logged as auto.
                                        if (IxriTraUiEngine.getInstance().getCollectionWithIxriTra() != null && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType() != null &&
                                                (IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType().equals("MANUAL_SELECT_ALL") || IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getEventType().equals("FAST_MANUAL"))) {
                                            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_IXRITRA_CREATED_MANUAL);
                                        } else {
                                            UserDataAnalyticsUtilsV2.logEvent(UserDataAnalyticsUtilsV2.EVENT_IXRITRA_CREATED_AUTO);
                                        }

                                        Log.i(TAG, "startIxriTraUiEngineCallback: >> checkExistCover");
                                        checkExistCover(false);

                                        setSwipeForRecyclerView();
                                        // Zoom is prepared only on the first completion, after
                                        // swipe handling is set on the recycler view.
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

                                    // The mode is switched before the work below, so this block
                                    // runs at most once per activity instance. No shown code
                                    // switches it back.
                                    if (currentEditBookMode != EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT && isDoneAnalysis()) {
                                        currentEditBookMode = EditBookMode.FIXED_LAYOUT_AND_ENABLE_EDIT;

                                        try {
                                            IxriTraUiEngine.getInstance().validateBookNumOfPages(BookEditActivity.this, ProductUtils.isRTLBookForSelectedProduct(BookEditActivity.this));
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        // switch to recommended book, update background
                                        try {
                                            Log.i(TAG, "startIxriTraUiEngineCallback: run: isSwitchedToRecommendedBook: " + isSwitchedToRecommendedBook);
                                            // The recommended book switch and the background
                                            // update run only while isSwitchedToRecommendedBook is
                                            // false.
                                            if (!isSwitchedToRecommendedBook) {
                                                switchToRecommentedBook();

                                                // Recomputed after switchToRecommentedBook, so the
                                                // text reflects the selection as it stands after the
                                                // switch.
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
                                // Collection progress is rescaled for the bar: 0 to 33 covers 0 to
                                // 80, and 33 to 100 covers the last 20 points. For example, 16
                                // gives 38, 33 gives 80 and 66 gives 89. A null progress counts as
                                // 0.
                                int intCurrentProgress = collection.getCurrentProgress() != null ? collection.getCurrentProgress().intValue() : 0;

                                int intBookProgress;
                                if (intCurrentProgress <= 33) {
                                    intBookProgress = (int) (80 * 1f * intCurrentProgress / 33);
                                } else {
                                    intBookProgress = (int) ((20 * 1f * (intCurrentProgress - 33) / 67)) + 80;
                                }

                                try {
                                    // The bar is held at 90 while analysis runs, so 100 in this
                                    // branch still shows 90. Only the COMPLETED branch can push it
                                    // higher.
                                    if (intBookProgress > 90) {
                                        intBookProgress = 90;
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                // This hides the button and shows progress only while editing is
                                // still locked. Once setAllowEdit(true) has run, later analysing
                                // updates leave the layout alone.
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

                                // The analysis preview list is attached only on the first
                                // analysing update, as a single-column grid sharing
                                // previewPageAdapter.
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

                                if (intBookProgress > getProgressBar().getProgress()) {
                                    getProgressBar().setProgress(intBookProgress);
                                }

                                // MANUAL_SELECT_ALL shows four stages in 25-point bands. Other
                                // event types show seven stages in roughly 12-point bands. Because
                                // of the 90 cap, the last label holds until completion.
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

                                // This is set on every analysing update, not only the first.
                                LayoutEngine.setAnalysing(true);

                                if (previewPageAdapter != null && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                    int intBookProgressFromBook = IxriTraUiEngine.getInstance().getIxriTra().getCurrentProgress() != null ? IxriTraUiEngine.getInstance().getIxriTra().getCurrentProgress().intValue() : 0;
                                    Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run"
                                            + ": previousProgress: " + previousProgress
                                            + ", intBookProgress: " + intBookProgressFromBook);

                                    // Previews are refreshed only when the book's own progress
                                    // changes, not the collection's, so repeated updates at the
                                    // same value do no redraw work.
                                    if (previousProgress != intBookProgressFromBook) {
                                        previousProgress = intBookProgressFromBook;

                                        Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run: >> update view"
                                                + ", intBookProgress: " + intBookProgressFromBook);

                                        previewPageAdapter.updatePreviewPageNumberList("analyzing... " + IxriTraUiEngine.getInstance().getIxriTra().getCurrentProgress() + "%");
                                    }

                                    // Arms the completion dialog only after an unfinished analysis
                                    // has been seen in this session. A book that is already
                                    // COMPLETED when the callback starts never shows the dialog.
                                    if (!needToShowCompleteDialog && IxriTraUiEngine.getInstance().getCollectionWithIxriTra().getCurrentProgress() < 100) {
                                        Log.i(TAG, "startIxriTraUiEngineCallback: onCollectionUpdated: run: anaysis needToShowCompleteDialog: >> true");
                                        needToShowCompleteDialog = true;
                                    }
                                }

                            }

                            // Runs after every update, on top of the calls made at completion.
                            updateLayoutAndButton();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

}
