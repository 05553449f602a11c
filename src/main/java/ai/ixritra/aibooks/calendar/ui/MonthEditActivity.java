package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.view.ZoomUtilsV26;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

// Monthly calendar editing screen: lifecycle, back navigation, zoom handling and photo selection.
public class MonthEditActivity extends AppCompatActivity {

    /**
     * Views below are held weakly, so get() can return null once a view is collected; callers must
     * check before use.
     */
    private static final String TAG = "MonthEditActivity";
    public ProgressDialog mProgressDialog;
    private Product product;
    private int currentMonthIndex;
    private GetTemplateResponse templateResponse;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private int strategyOffset;

    private WeakReference<ImageView> ivBack;
    private WeakReference<ConstraintLayout> rootLayout;
    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<ConstraintLayout> frm_edit_photo;
    private WeakReference<View> vCalendarEdit;
    private WeakReference<View> vMainArea;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<ConstraintLayout> frm_preview;
    private WeakReference<RecyclerView> rvMonth;
    private WeakReference<ConstraintLayout> frm_caption_button;
    private WeakReference<ConstraintLayout> frm_layout_button;
    private WeakReference<ConstraintLayout> frm_font_button;
    private WeakReference<ConstraintLayout> frm_background_button;
    private WeakReference<LinearLayout> frm_top_1st_buttons;
    private WeakReference<View> underline_top_1st_buttons;
    private WeakReference<TextView> tvCart;
    private WeakReference<TextView> tvCartPreview2D;
    private WeakReference<ViewPager> view_pager_covers;
    private WeakReference<ViewPager> view_pager_font;
    private WeakReference<RecyclerView> rv_background;
    private WeakReference<ImageView> iv_cover_pager_arrow_left;
    private WeakReference<ImageView> iv_cover_pager_arrow_right;
    private WeakReference<ImageView> iv_font_pager_arrow_left;
    private WeakReference<ImageView> iv_font_pager_arrow_right;
    private WeakReference<ConstraintLayout> frm_font_changing_view;
    private WeakReference<ConstraintLayout> frm_background_changing_view;
    private WeakReference<ConstraintLayout> frm_events;
    private WeakReference<Button> btnNextPreview;
    private WeakReference<FloatingActionButton> ivGalleryButton;
    private WeakReference<ImageView> ivActionbarClose2D;
    private int userSelectedIndex;
    private List<PrintItem> printItems = new ArrayList<>();
    private FontPagerAdapter fontPagerAdapter;
    private CoverLabelsAdapter coverLabelsAdapter;
    private ColorPickerAdapterV3 colorPickerAdapter;
    private MonthEditAdapter monthEditAdapter;
    private WeakReference<ConstraintLayout> frm_layout_changing_view;
    private Bitmap userBitmap;
    private boolean selectTabByScrolling = false;
    private int selectedFontIndex = -1;
    private List<String> fontsList = new ArrayList<>();
    private int productId;
    private PrintProject project;
    private int numOfMonth = 0;
    private List<String> yearMonthList = new ArrayList<>();
    private int preSelectedPhotoStartIndex = -1;
    private int numOfPhotosInCurrentMonth = 0;
    private ZoomUtilsV26.ZoomState zoomState;
    private boolean isZoomInState = false;
    private boolean needToRefresh = false;
    private boolean waitingForTemplateChangingView = false;
    private float eventRectWidth = 0.0F;
    private float eventRectHeight = 0.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_edit);
        startUI();
    }

    @Override
    public void onBackPressed() {
        // While zoomed in, back only leaves the zoom state.
        try {
            if (isZoomInState) {
                // The early return keeps the activity open; onActionZoomEnd runs only when the
                // zoom completion reports its end.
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
                    public void onSingleTapConfirmed() {
                        Log.i(TAG, "onBackPressed: onSingleTapConfirmed: ");
                    }

                    @Override
                    public void onScrollChanged(float distanceX, float distanceY) {
                    }

                    @Override
                    public void onZoomChanged(float zoom) {
                    }
                });
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Save the project, then hand its id and the current month back to the caller.
        try {
            // finish() is called from the render callback, so the screen stays open until the save
            // has rendered.
            new SaveProjectTask(new RenderCallback() {
                @Override
                public void onRenderBitmapComplete(Bitmap bitmap) {
                    try {
                        Intent intent = new Intent();
                        Log.i(TAG, "onBackPressed: projectId: " + project.getId());
                        intent.putExtra("project_id", project.getId());
                        intent.putExtra("current_item", currentMonthIndex);
                        // If building the result throws, finish() still runs and the caller gets
                        // the default RESULT_CANCELED with no extras.
                        setResult(RESULT_OK, intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            }).execute();
        } catch (Throwable e) {
            e.printStackTrace();
            // If the save task cannot be started, the screen closes without saving or setting a
            // result.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Log.i(TAG, "onResume: templateResponse: " + templateResponse + ", ixriTra: " + ixriTra);
            PrintProject currentProject = this.project;
            // The query result is assigned to ixriTra even when null; it is pushed to the engine
            // only when non-null.
            if (currentProject != null && currentProject.getIxritraId() != null
                    && (ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this,
                    this.project.getIxritraId())) != null) {
                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                // With no cover template, the templateResponse from an earlier resume is kept.
                if (ixriTra.getCoverTemplate() != null) {
                    Log.i(TAG, "onResume: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                    templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Registered outside the reload try, so photo selection still works when reloading the
        // photo book fails.
        IxriTraUiEngine.getInstance().setEditPageClickAdapter(new IxriTraUiEngine.EditPageClickAdapter() {
            @Override
            public void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page) {
                try {
                    Log.i(TAG, "onSelectePhoto: currentMonthIndex: " + currentMonthIndex
                            + ", Utils.getPhotosInSurfaceMap().size(): " + Utils.getPhotosInSurfaceMap().size());
                    if (currentMonthIndex < Utils.getPhotosInSurfaceMap().size()) {
                        // The lookup key is the month index shifted by strategyOffset, e.g. month
                        // 2 with offset 1 reads entry 3. If the lookup yields null, unboxing
                        // throws and the outer catch ends the handler.
                        int numOfPhoto = (Integer) Utils.getPhotosInSurfaceMap()
                                .get(currentMonthIndex + strategyOffset);
                        Log.i(TAG, "onSelectePhoto: numOfPhoto: " + numOfPhoto);
                        // Months with no photo slots ignore selection.
                        if (numOfPhoto > 0) {
                            Log.i(TAG, "onSelectePhoto: page.getFilePath(): " + page.getFilePath());
                            if (page != null && page.getFilePath() != null) {
                                // Open the photo editor only when the selected page belongs to the current month.
                                for (CollectionMediaDescriptorDatabase.Page bookPage : CollectionMediaDescriptorDatabase.Pages.queryAll(
                                        MonthEditActivity.this, project.getIxritraId(), new int[]{currentMonthIndex})) {
                                    // Each page has its own try, so a bad page does not stop the
                                    // scan of the rest.
                                    try {
                                        // Only BOOK pages of the current month can open the
                                        // editor.
                                        if (bookPage.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                            Log.i(TAG, "onSelectePhoto: page1.getId().intValue(): "
                                                    + bookPage.getId().intValue() + ", page.getId().intValue(): "
                                                    + page.getId().intValue());
                                            // Ids are compared as ints because == on Integer
                                            // objects compares references.
                                            if (bookPage.getId().intValue() == page.getId().intValue()) {
                                                RenderCallback renderCallback = new RenderCallback() {
                                                    @Override
                                                    public void onRenderBitmapComplete(Bitmap bitmap) {
                                                        goToPhotoEditScreen();
                                                    }
                                                };
                                                // The project is saved before the editor opens, and
                                                // each matching page starts its own save and
                                                // navigation.
                                                new SaveProjectTask(renderCallback).execute();
                                            }
                                        }
                                    } catch (Throwable e) {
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

            @Override
            public void onAddedPhoto(int pageIndex) {
            }

            @Override
            public void onClickAddButton() {
            }

            @Override
            public void onUnSelectePhoto() {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
