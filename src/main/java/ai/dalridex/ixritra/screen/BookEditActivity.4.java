package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.dialog.AddPageDialog;
import ai.ixritra.aibooks.dialog.SimpleAlertDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Book editing screen. View accessors below look views up lazily and hold them only through weak
 * references.
 */
public class BookEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private static final String TAG;
    private WeakReference<RecyclerView>         rvPreviewPages;
    private WeakReference<View> vPreviewPages;
    private WeakReference<CoordinatorLayout> frm_analysing;
    private WeakReference<ProgressBar> progress_bar;
    private WeakReference<TextView> text_progress;
    private WeakReference<LinearLayout> frm_next;
    private WeakReference<RelativeLayout> frmTipsPager;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCloseTips;
    private WeakReference<TextView> tvPrice;
    private WeakReference<TextView> tvActionbarTitle;
    private WeakReference<ImageView> ivActionbarBack;
    private WeakReference<RecyclerView>         rvPreviewPages_analysis;
    private WeakReference<ImageView> ivActionbarBack_analysis;
    private BookEditPageAdapter                                                       previewPageAdapter;
    private WeakReference<ConstraintLayout> frm_book_size_tab;
    private WeakReference<ConstraintLayout> frm_background_tab;
    private WeakReference<ConstraintLayout> frm_orientation_tab;
    private WeakReference<ConstraintLayout> frm_top_2nd_buttons;
    private WeakReference<ConstraintLayout> frm_book_size;
    private WeakReference<ConstraintLayout> frm_background;

    /**
     * Tapping a preview item asks whether to add a spread at that position. Position indexes the
     * adapter's preview page number list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        Log.i(TAG, "onItemClick: position = "+position);
        new AddPageDialog(this, new AddPageDialog.ClickListener() {
            @Override
            public void onClickYes() {
                // Adding is refused once the page count less one reaches the product maximum. The
                // return keeps any result callback from being registered. Pressing okay on the
                // alert closes the slide.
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
                IxriTraUiEngine.getInstance().setOnActivityResultCallback(new IxriTraUiEngine.OnActivityResultCallback() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        // The result is acted on only once per confirmation. The flag is cleared
                        // before the callback is registered and set as soon as photos are found. A
                        // repeated delivery of a 10011 result then adds no second spread.
                        if (requestCode == 10011 && data != null && isAddedSpread == false) {
                            String[] mPickedPhotos = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);
                            ArrayList<String> extraStringList = data.getStringArrayListExtra("photos");
                            // A non-empty "photos" extra replaces whatever the adapter parsed from
                            // the intent. An empty or missing extra keeps the adapter's list, and
                            // with no photos from either source nothing is added.
                            if (extraStringList != null && extraStringList.size() > 0) {
                                mPickedPhotos = new String[extraStringList.size()];
                                for (int i = 0; i < extraStringList.size(); i++) {
                                    mPickedPhotos[i] = extraStringList.get(i);
                                }
                            }
                            if (mPickedPhotos != null && mPickedPhotos.length > 0) {
                                isAddedSpread = true;
                                // The same tapped position is read again later to place the rects
                                // and pick the scroll target. Those later reads happen after this
                                // call, against whatever the list then holds.
                                IxriTraUiEngine.getInstance().onAddPageSpread(BookEditActivity.this, previewPageAdapter.getPreviewPageNumberList().get(position), mPickedPhotos);
                                try {
                                    int currentStartPageNumber = previewPageAdapter.getPreviewPageNumberList().get(position);
                                    int _buildPageNumber = currentStartPageNumber +2;
                                    // The new spread's first page is forced odd: two past the
                                    // tapped start page, less one if that lands on an even number.
                                    // Start 4 gives 6, then 5. Start 3 gives 5, which stays 5. The
                                    // rect list and the background below are both built for this
                                    // page number.
                                    final int buildPageNumber = (_buildPageNumber%2 == 0) ? _buildPageNumber-1: _buildPageNumber;
                                    IxriTraUiEngine.getInstance().createPageRectList(BookEditActivity.this,
                                            IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                                            buildPageNumber,
                                            new boolean[]{false, false},
                                            new IxriTraUiEngine.OnPageRectCreateCallback() {
                                                @Override
                                                public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> rectPageList) {
                                                    // Whatever thread delivers the rect callback, the
                                                    // background update and the adapter refresh are
                                                    // posted to the main looper.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(BookEditActivity.this, -1)) {
                                                                    Log.i(TAG, "onActivityResult: add spread: Auto bg");
                                                                    int pageNumber = buildPageNumber;
                                                                    // In the auto branch the preview list is refreshed
                                                                    // only once the colour is ready in onReady. The
                                                                    // colour and graphic branches refresh straight after
                                                                    // setting the background.
                                                                    IxriTraUiEngine.getInstance().updateAutoPageBackground(BookEditActivity.this, pageNumber, "auto", new FunkyColorUtils.Callback() {
                                                                        @Override
                                                                        public void onReady(int startPage, int color) {
                                                                            previewPageAdapter.updatePreviewPageNumberList("add spread");
                                                                        }
                                                                    });
                                                                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(BookEditActivity.this, -1)) {
                                                                    int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(BookEditActivity.this, -1);
                                                                    Log.i(TAG, "onActivityResult: add spread: Color bg backgroundColor: "+backgroundColor);
                                                                    int pageNumber = buildPageNumber;
                                                                    IxriTraUiEngine.getInstance().updateColorPageBackground(BookEditActivity.this, backgroundColor, pageNumber, "color");
                                                                    previewPageAdapter.updatePreviewPageNumberList("add spread");
                                                                } else {
                                                                    Log.i(TAG, "onActivityResult: add spread: Graphic bg");
                                                                    int pageNumber = buildPageNumber;
                                                                    IxriTraUiEngine.getInstance().updateGraphicPageBackground(BookEditActivity.this, pageNumber,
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
                                    tt.printStackTrace();
                                    // If building the rect list throws, the preview list is still
                                    // refreshed so the spread added above shows up, though without
                                    // a background applied here.
                                    previewPageAdapter.updatePreviewPageNumberList("add spread");
                                }

                                // This runs right after the rect request is issued. It does not
                                // wait for the asynchronous background work above.
                                updateLayoutAndButton();
                                try {
                                    int currentStartPageNumber = previewPageAdapter.getPreviewPageNumberList().get(position);
                                    // Maps a start page to a spread index, then skips two spreads
                                    // ahead so the newly added spread comes into view. Start 4
                                    // gives (5)/2 = 2, plus 2 = 4. Start 3 gives (4)/2 = 2, plus 2
                                    // = 4. Integer division makes each odd/even page pair land on
                                    // the same spread.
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
                // The result callback is registered before addPageSpread is called, so it is in
                // place for any result that follows. The spread's start page is read from the
                // preview list at the tapped position.
                getStoryApplication().setCurrentPageIndex(-4);
                IxriTraUiEngine.getInstance().addPageSpread(BookEditActivity.this, previewPageAdapter.getPreviewPageNumberList().get(position), 18);
            }
            @Override
            public void onClickNo() {
            }
        }).show();
    }

    /**
     * One-shot guard for the current add-spread confirmation. It is reset on each confirmed dialog
     * and set once photos are applied.
     */
    private boolean isAddedSpread = false;


    /**
     * Each view accessor looks the view up by id on first use, or again after the weak reference
     * has been cleared. It returns null if the current layout has no view with that id, as
     * findViewById does. Callers such as the scroll above must tolerate that.
     */
    public RecyclerView getRecyclerViewPreviewPages() {
        if (rvPreviewPages == null || rvPreviewPages.get() ==null) {
            rvPreviewPages = new WeakReference<>((RecyclerView) findViewById(R.id.rvPreviewPages));
        }
        return rvPreviewPages.get();
    }
    /**
     * Same lazy lookup for the analysis screen's preview list. This is a separate view from the
     * main preview list.
     */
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


    /**
     * Lookup is repeated on every call while the reference stays empty. A missing id therefore
     * costs a new search each time.
     */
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
}
