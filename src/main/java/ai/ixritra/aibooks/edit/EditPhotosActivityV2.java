package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV2;
import com.dranoto.modelviewer.engine.LoadingCallback;
import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.ModelViewerEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Photo editing screen with tabs for options, crop, filters, rotate, flip, border and preview. It
 * implements SurfaceHolder.Callback so it can follow the surface used for the 3D preview.
 */
public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    public static final String KEY_PROJECT_ID = "project_id";
    public static final String KEY_CURRENT_ITEM = "current_item";
    public static final String KEY_REQUEST_CODE = "request_code";
    public static final String KEY_EDIT_COVER_ONLY = "edit_cover_only";
    public static final String KEY_SHOW_GUIDE_TEXT_CHANGE_VIEW = "show_guide_text_change_view";
    public static final int REQUEST_CODE_NEW = 1001;
    public static final int REQUEST_CODE_ADD = 1002;
    public static final int REQUEST_CODE_AI = 1003;
    public static final int REQUEST_CODE_LOAD = 1000;
    public static final int REQUEST_CODE_NEXT = 2000;
    public static final int REQUEST_CODE_LOGIN = 3000;
    public static final int REQUEST_CODE_QUIK_PRINTS = 4000;
    public static final int REQUEST_CODE_CALENDAR_EVENT_EDIT = 4001;
    public static final int REQUEST_CODE_CALENDAR_PHOTO_EDIT = 4002;
    private static final String TAG = "EditPhotosActivityV2";
    /**
     * Static, so every instance of this activity in the process shares one engine.
     */
    private static ModelViewerEngine engine = new ModelViewerEngine();
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private Product product;
    private GetTemplateResponse templateResponse;
    private SharedPreferences preferences;
    private int productId;
    private int currentItem;
    private Button btnNext;
    private WeakReference<Button> btnNextPreview;
    private WeakReference<Button> btnNextPreview2D;
    private TextView txtTitle;
    private TextView txtQuantity;
    private RelativeLayout frmQuantity;
    private ConstraintLayout frmEditOptions;
    private ConstraintLayout frmBorderColors;
    private RecyclerView rvBorderColors;
    private ConstraintLayout frmFilters;
    private ConstraintLayout frmTimedMessage;
    private RecyclerView rvShortlistedPhotos;
    private ViewPager viewPager;
    private ViewPager viewPagerProductFamily;
    private EditPhotosAdapter photosAdapter;
    private ShortlistedPhotosAdapter shortlistedPhotosAdapter;
    private ColorPickerAdapterV2 colorPickerAdapter;
    /**
     * Seven slots. onTabClick walks all of them to set which tab is highlighted.
     */
    private ConstraintLayout[] tabs = new ConstraintLayout[7];
    private ConstraintLayout tabEdit;
    private ConstraintLayout tabOptions;
    private ConstraintLayout tabFilter;
    private ConstraintLayout tabRotate;
    private ConstraintLayout tabFlip;
    /**
     * Four filter cards, one for each case handled in onFilterClick.
     */
    private CardView[] filters = new CardView[4];
    private FloatingActionButton ivAddPhotos;
    private ImageView btnPlus;
    private ImageView btnMinus;
    private ImageView ivDelete;
    private ImageView ivRotate;
    private ImageView ivFlip;
    private View viewColorBg;
    private List<ShortListedPhoto> shortListedPhotos = new ArrayList<>();
    private ModelType currentModel = ModelType.MUG;
    private ProgressDialog dialog;
    private boolean isCoverOnly = false;
    private Bitmap bitmapMugBg = null;
    private Bitmap bitmapMugMaskLeft = null;
    private Bitmap bitmapMugMaskCenter = null;
    private Bitmap bitmapMugMaskRight = null;
    private Bitmap bitmapPhotoBlockBg = null;
    private Bitmap bitmapPhotoBlockMaskPortrait = null;
    private Bitmap bitmapPhotoBlockMaskLandscape = null;
    private Bitmap userBitmap;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private List<Label> labelList = new ArrayList<>();
    private Object previewSurface;
    private ProgressBar progressBar;
    private boolean needToSave;
    private int requestCode;
    private CoverLabelsAdapter coverLabelsAdapter;

    private WeakReference<TextView> tvNumOfPhotosShortListedPhotos;

    private WeakReference<RelativeLayout> preview;
    private WeakReference<ImageView> ivPreviewBackground;
    private WeakReference<ImageView> ivPreviewBackground2D;
    private WeakReference<ConstraintLayout> frmPreview;
    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<ConstraintLayout> frm_top_2nd_buttons;
    private WeakReference<ConstraintLayout> frm_cover_edit_tab;
    private WeakReference<ImageView> iv_cover_pager_arrow_left;
    private WeakReference<ImageView> iv_cover_pager_arrow_right;
    private WeakReference<ImageView> ivMask;
    private WeakReference<TextView> tvLowResolutionWarning;

    public static final int PRODUCT_COVER_WIDTH = 512;
    public static final int PRODUCT_COVER_HEIGHT = 512;

    private boolean isSaveCover = false;

    private WeakReference<TextView> guideTextChangeView;
    private WeakReference<ImageView> ivActionbarClose;
    private WeakReference<ImageView> ivActionbarClose2D;
    private WeakReference<LinearLayout> llChangeView;
    private WeakReference<ViewPager> view_pager_covers;
    private WeakReference<TextView> txt_title;

    private Handler lowResolutionWarningHandler = new Handler();
    /**
     * Hides the low-resolution warning when this runnable is run through
     * lowResolutionWarningHandler. It does nothing if the warning is already hidden.
     */
    private Runnable lowResolutionWarningRunnable = new Runnable() {
        @Override
        public void run() {
            if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
                getTvLowResolutionWarning().setVisibility(View.GONE);
            }
        }
    };

    public ProgressDialog mProgressDialog;
    public ProgressDialog mProgressDialogTemplate;

    private LoadingCallback loadingCallback;

    private WeakReference<ConstraintLayout> rootLayout;

    private WeakReference<ConstraintLayout> frmChangeView;

    private PreviewSurfaceView previewSurfaceView;

    private int previewSurfaceWidth;
    private int previewSurfaceHeight;
    /**
     * Only the tapped card stays selected. Its id picks the MvEffects type whose name is passed to
     * updateFilter. An id outside the four cases changes the selection but applies no filter.
     */
    private View.OnClickListener onFilterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (CardView cardView : filters) {
                cardView.setSelected(cardView == v);
            }
            switch (v.getId()) {
                case R.id.card_default:
                    updateFilter(MvEffects.Type.NONE.getName());
                    break;
                case R.id.card_sepia:
                    updateFilter(MvEffects.Type.SEPIA.getName());
                    break;
                case R.id.card_bw:
                    updateFilter(MvEffects.Type.GRAYSCALE.getName());
                    break;
                case R.id.card_auto:
                    updateFilter(MvEffects.Type.AUTOFIX.getName());
                    break;
            }
        }
    };
    /**
     * Shared click handler for the bottom tabs. Each branch also hides the panels of the other
     * tabs and collapses the cover edit bar, so only one panel is open at a time.
     */
    private View.OnClickListener onTabClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The preview tab leaves the highlight alone, so the tab that was active stays
            // highlighted behind the preview.
            if (v.getId() != R.id.tab_preview) {
                for (ConstraintLayout tab : tabs) {
                    selectTab(tab, tab == v);
                }
            }

            switch (v.getId()) {
                case R.id.tab_options:
                    // Options, filter and border turn off crop gestures and edit turns them on.
                    // notifyDataSetChanged makes the pages pick up the new mode.
                    photosAdapter.setEnableCropping(false);
                    photosAdapter.notifyDataSetChanged();
                    // The options tab is a toggle. The product picked in the family pager is saved
                    // only when the tab closes, not on every pick.
                    if (tabOptions.isSelected()) {
                        tabOptions.setSelected(false);
                        viewPagerProductFamily.setVisibility(View.GONE);

                        // Reference comparison, so any different Product object counts as a
                        // change. That renames the project, stores the new product id and then
                        // loads overlays.
                        if (product != project.getProduct()) {
                            project.setTitle(product.getName());
                            project.setProductId(product.getId());
                            PrintProjectDatabaseHelper.updateProject(project, EditPhotosActivityV2.this);
                            // The mop value chooses the overlay loader. Any value other than 1 or
                            // 2 saves the project but loads no overlays.
                            if (product.getMop() == 1) {
                                downloadOverlays();
                            } else if (product.getMop() == 2) {
                                downloadOverlaysV2();
                            }
                        }

                    } else {
                        tabOptions.setSelected(true);
                        viewPagerProductFamily.setVisibility(View.VISIBLE);

                    }

                    // These highlights and panels have to be cleared here. Otherwise an edit or
                    // filter panel would stay open under the product pager.
                    if (tabEdit.isSelected()) {
                        tabEdit.setSelected(false);
                    }
                    if (tabFilter.isSelected()) {
                        tabFilter.setSelected(false);
                    }

                    frmEditOptions.setVisibility(View.GONE);
                    frmFilters.setVisibility(View.GONE);

                    if (getButtonCoverEdit().isSelected()) {
                        getFrmTop2ndButtons().setVisibility(View.GONE);
                        getButtonCoverEdit().setSelected(false);
                    }

                    break;
                case R.id.tab_edit:
                    photosAdapter.setEnableCropping(true);
                    photosAdapter.notifyDataSetChanged();
                    // Tapping edit again closes its panel and leaves cropping enabled.
                    if (tabEdit.isSelected()) {
                        tabEdit.setSelected(false);
                        frmEditOptions.setVisibility(View.GONE);
                    } else {
                        tabEdit.setSelected(true);
                        frmEditOptions.setVisibility(View.VISIBLE);
                    }

                    try {
                        if (tabFilter.isSelected()) {
                            tabFilter.setSelected(false);
                        }
                        if (tabOptions.isSelected()) {
                            tabOptions.setSelected(false);
                        }


                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    frmBorderColors.setVisibility(View.GONE);
                    frmFilters.setVisibility(View.GONE);

                    getFrmPreview().setVisibility(View.GONE);

                    viewPagerProductFamily.setVisibility(View.GONE);
                    if (getButtonCoverEdit().isSelected()) {
                        getFrmTop2ndButtons().setVisibility(View.GONE);
                        getButtonCoverEdit().setSelected(false);
                    }
                    break;
                case R.id.tab_filter:
                    // On the filter tab, cropping stays on only for MPSS, quick prints, calendar
                    // and template products. Every other product shows filters without crop
                    // gestures.
                    if (!ProductUtils.isMPSSForSelectedProduct(EditPhotosActivityV2.this) &&
                            !ProductUtils.isQuikPrintsForSelectedProduct(EditPhotosActivityV2.this) &&
                            !ProductUtils.isCalendarForSelectedProduct(EditPhotosActivityV2.this) &&
                            !ProductUtils.isTemplatesForSelectedProduct(EditPhotosActivityV2.this)){
                        photosAdapter.setEnableCropping(false);
                    } else {
                        photosAdapter.setEnableCropping(true);
                    }
                    photosAdapter.notifyDataSetChanged();
                    frmEditOptions.setVisibility(View.GONE);
                    frmBorderColors.setVisibility(View.GONE);
                    viewPagerProductFamily.setVisibility(View.GONE);

                    // Toggle: a second tap on filter closes the panel.
                    if (tabFilter.isSelected()) {
                        tabFilter.setSelected(false);
                        frmFilters.setVisibility(View.GONE);
                    } else {
                        tabFilter.setSelected(true);
                        frmFilters.setVisibility(View.VISIBLE);
                    }

                    if (tabEdit.isSelected()) {
                        tabEdit.setSelected(false);
                    }
                    if (tabOptions.isSelected()) {
                        tabOptions.setSelected(false);
                    }

                    getFrmPreview().setVisibility(View.GONE);

                    if (getButtonCoverEdit().isSelected()) {
                        getFrmTop2ndButtons().setVisibility(View.GONE);
                        getButtonCoverEdit().setSelected(false);
                    }
                    break;
                // Rotate and flip act once and are not modes. The loop above has just highlighted
                // them, so the highlight moves to the filter tab and the action runs.
                case R.id.tab_rotate:
                    selectTab(tabFilter, true);
                    selectTab(tabRotate, false);
                    rotate();
                    break;
                case R.id.tab_flip:
                    selectTab(tabFilter, true);
                    selectTab(tabFlip, false);
                    flip();
                    break;
                case R.id.tab_border:
                    photosAdapter.setEnableCropping(false);
                    photosAdapter.notifyDataSetChanged();
                    frmEditOptions.setVisibility(View.GONE);
                    // Unlike the other tabs, border toggles on its panel's visibility and not on a
                    // selected state.
                    if (frmBorderColors.getVisibility() == View.VISIBLE) {
                        frmBorderColors.setVisibility(View.GONE);
                    } else {
                        frmBorderColors.setVisibility(View.VISIBLE);
                    }


                    frmFilters.setVisibility(View.GONE);
                    getFrmPreview().setVisibility(View.GONE);

                    viewPagerProductFamily.setVisibility(View.GONE);
                    if (getButtonCoverEdit().isSelected()) {
                        getFrmTop2ndButtons().setVisibility(View.GONE);
                        getButtonCoverEdit().setSelected(false);
                    }


                    break;
                case R.id.tab_preview:
                    try {
                        Log.i(TAG, "onClick: R.id.tab_preview, new PreviewSurfaceView()");
                        // An item with an empty path is an unfilled slot. Example: with a minimum
                        // of 3 and 2 filled slots, a toast is shown and no preview starts.
                        List<PrintItem> nonEmptyItems = new ArrayList<>();
                        for (PrintItem item : printItems) {
                            if (!item.getPath().isEmpty()) {
                                nonEmptyItems.add(item);
                            }
                        }
                        int minPhotos = product.getSpecifications().getMin().getPhotos();
                        Log.i(TAG, "goToCheckoutScreen: nonEmptyItems.size = " + nonEmptyItems.size() + " minPhotos = " + minPhotos);
                        if (nonEmptyItems.size() < minPhotos) {
                            ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_minimum_number_of_photos_not_selected_);
                        } else {
                            // Mugs and photo blocks get the 3D surface preview. All other products
                            // get a 2D preview.
                            if (!ProductUtils.isMug(product) && !ProductUtils.isPhotoBlock(product)) {

                                try {
                                    // Template single-page products push their text elements
                                    // first. A failure there is only logged and the preview still
                                    // runs.
                                    if (ProductUtils.isTemplates(product) && ProductUtils.isSPSS(product)) {
                                        updateTextElement();
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                // MPSS previews are built by an async task. The 2D frame is not
                                // shown from this branch.
                                if (ProductUtils.isMPSS(product)) {
                                    PreviewMPSSTask previewMPSSTask = new PreviewMPSSTask();
                                    previewMPSSTask.execute();
                                } else {

                                    // The mop value chooses the 2D renderer. The 2D frame is made
                                    // visible whatever that value is, even when neither renderer
                                    // was started.
                                    if (product.getMop() == 1) {
                                        startPreview2D();
                                    } else if (product.getMop() == 2) {
                                        startPreview2DV2();
                                    }

                                    getFrmPreview2D().setVisibility(View.VISIBLE);
                                }

                            } else {
                                previewSurfaceView.setVisibility(View.VISIBLE);
                                getFrmPreview().setVisibility(View.VISIBLE);
                                // Swallow touches so they don't reach the views below the 3D preview
                                getFrmPreview().setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        return true;
                                    }
                                });
                                getPreviewLayout().setVisibility(View.GONE);

                                // The photo block mask is updated before the preview starts, so
                                // the preview gets the mask for the current product.
                                if (ProductUtils.isPhotoBlock(product)) {
                                    updatePhotoblockMask();
                                }

                                getIvMask().setVisibility(View.GONE);


                                // Template mugs use their own preview path. All other mugs and
                                // photo blocks use startPreview, and both are followed by the mug
                                // help.
                                if (ProductUtils.isMug(product) && ProductUtils.isTemplates(product)) {
                                    startMugPreviewWithTemplate();
                                } else {
                                    startPreview();
                                }
                                startHelpForMug();
                            }
                        }
                        // This runs after either outcome, including the minimum-photos toast, so
                        // the cover edit bar always collapses once preview is tapped.
                        if (getButtonCoverEdit().isSelected()) {
                            getFrmTop2ndButtons().setVisibility(View.GONE);
                            getButtonCoverEdit().setSelected(false);
                        }

                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    break;

            }
        }
    };

}
