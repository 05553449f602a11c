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
import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.story.StoryApplication;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.RectF;
import com.dranoto.common.media.utils.MediaUtils;
import java.io.File;
import ai.ixritra.aibooks.products.item.Preview;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v3.ma.MediaAnalyzer;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import ai.ixritra.aibooks.products.item.Relative;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
import android.app.Activity;
import android.content.res.AssetManager;
import com.dranoto.modelviewer.engine.api.MvModelEngine;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.Overlay;
import java.util.Iterator;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import java.util.HashMap;
import java.util.Map;
import ai.ixritra.aibooks.checkout.dialog.UpgradesDialog;
import ai.ixritra.aibooks.dialog.AiBooksAlertDialog;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.products.item.Upgrades;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.widget.Toast;
import com.dranoto.v3.ixritra.layout.DpiUtils;
import android.graphics.Typeface;
import android.text.Layout;
import com.dranoto.v3.ixritra.PreviewBuilder;
import java.util.LinkedList;
import ai.ixritra.aibooks.products.item.OverlayV2;
import android.content.Context;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentPagerAdapter;
import java.util.Collections;
import java.util.Comparator;
import ai.dalridex.ixritra.opencart.templates.item.Source;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.os.AsyncTask;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photos_v2);
        Window window = getWindow();
        // The status bar color set on the next line only takes effect when the window draws the
        // system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        Log.i(TAG, "onCreateView: savedInstanceState = " + savedInstanceState);
        // A non-null bundle means the activity is being recreated. If the process was restarted,
        // the static product map starts empty, so it is refilled from cache before anything below
        // looks up products.
        if (savedInstanceState != null && ProductUtils.getProductMap().isEmpty()) {
            ProductUtils.loadProductsFromCache(this);
        }

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tabEdit = findViewById(R.id.tab_edit);
        ConstraintLayout tabBorder = findViewById(R.id.tab_border);
        tabFilter = findViewById(R.id.tab_filter);
        tabRotate = findViewById(R.id.tab_rotate);
        tabFlip = findViewById(R.id.tab_flip);
        ConstraintLayout tabPreview = findViewById(R.id.tab_preview);

        tabOptions = findViewById(R.id.tab_options);
        tabs[0] = tabEdit;
        tabs[1] = tabBorder;
        tabs[2] = tabFilter;
        tabs[3] = tabRotate;
        tabs[4] = tabFlip;
        tabs[5] = tabPreview;
        tabs[6] = tabOptions;

        tabEdit.setOnClickListener(onTabClick);
        tabBorder.setOnClickListener(onTabClick);
        tabFilter.setOnClickListener(onTabClick);
        tabRotate.setOnClickListener(onTabClick);
        tabFlip.setOnClickListener(onTabClick);
        tabPreview.setOnClickListener(onTabClick);
        tabOptions.setOnClickListener(onTabClick);

        CardView cardDefault = findViewById(R.id.card_default);
        CardView cardAuto = findViewById(R.id.card_auto);
        CardView cardBw = findViewById(R.id.card_bw);
        CardView cardSepia = findViewById(R.id.card_sepia);

        filters[0] = cardDefault;
        filters[1] = cardAuto;
        filters[2] = cardBw;
        filters[3] = cardSepia;

        cardDefault.setOnClickListener(onFilterClick);
        cardAuto.setOnClickListener(onFilterClick);
        cardBw.setOnClickListener(onFilterClick);
        cardSepia.setOnClickListener(onFilterClick);

        frmEditOptions = findViewById(R.id.frm_edit_options);
        frmBorderColors = findViewById(R.id.frm_borders);

        frmFilters = findViewById(R.id.frm_filters);

        ivFlip = findViewById(R.id.iv_flip);
        ivRotate = findViewById(R.id.iv_rotate);
        ivDelete = findViewById(R.id.iv_delete);

        ivFlip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flip();
            }
        });

        ivRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotate();
            }
        });

        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String printType = product.getPrintType();
                // For these two print types a delete removes the page entirely. For other types
                // the item stays and only its path is cleared, leaving an empty slot and disabling
                // Next until a photo is placed in it again.
                if (printType.equals("regularprint") || printType.equals("multiSPSS")) {
                    // The last remaining item can never be removed; a toast is shown instead.
                    if (printItems.size() > 1) {
                        printItems.remove(currentItem);
                        photosAdapter.notifyDataSetChanged();
                        updateShortlistedSelection();

                        // After the removal, currentItem points at the item that followed the
                        // deleted one. The quantity, border and filter controls are refilled from
                        // that item.
                        PrintItem printItem = printItems.get(currentItem);
                        txtQuantity.setText(String.valueOf(printItem.getQuantity()));
                        colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                        colorPickerAdapter.notifyDataSetChanged();
                        updateFilterButtons(printItem.getFilterName());
                    } else {
                        ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_cannot_delete_this_item);
                    }
                } else {
                    PrintItem printItem = printItems.get(currentItem);
                    printItem.setPath("");

                    btnNext.setEnabled(false);
                    photosAdapter.notifyDataSetChanged();
                    updateShortlistedSelection();
                }
            }
        });

        frmQuantity = findViewById(R.id.frm_quantity);
        txtQuantity = findViewById(R.id.txt_quantity);
        btnMinus = findViewById(R.id.txt_minus);
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Minus");
                PrintItem item = printItems.get(currentItem);
                // An empty path marks an empty slot, and the quantity buttons do nothing for it.
                if (!item.getPath().isEmpty()) {
                    int quantity = item.getQuantity();
                    // Quantity never drops below 1.
                    if (quantity > 1) {
                        quantity--;
                        item.setQuantity(quantity);
                        txtQuantity.setText(String.valueOf(item.getQuantity()));
                    }
                }
            }
        });
        btnPlus = findViewById(R.id.txt_plus);
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Plus");
                PrintItem item = printItems.get(currentItem);
                if (!item.getPath().isEmpty()) {
                    // Increments stop once isMaximumReached reports the limit; a toast explains
                    // why.
                    if (!isMaximumReached()) {
                        int quantity = item.getQuantity();
                        quantity += 1;
                        item.setQuantity(quantity);
                        txtQuantity.setText(String.valueOf(item.getQuantity()));
                    } else {
                        ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_maximum_number_of_photos_exceeded_);
                    }
                }
            }
        });

        rvShortlistedPhotos = findViewById(R.id.rvShortlistedPhotos);
        shortlistedPhotosAdapter = new ShortlistedPhotosAdapter(this);
        shortlistedPhotosAdapter.setSelectedPhotosList(shortListedPhotos);
        shortlistedPhotosAdapter.setOnItemClickListener(new ShortlistedPhotosAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position) {
                Log.i(TAG, "onItemClicked: position = " + position + " currentItem = " + currentItem);

                String printType = product.getPrintType();
                // For these print types, tapping a shortlisted photo either jumps to the page that
                // already holds it or appends a new item. All other types replace the photo in the
                // current slot.
                if (printType.equals("regularprint")
                        || printType.equals("quikprints")
                        || printType.equals("multiSPSS")
                        || printType.equals("MPSS")
                        || printType.equals("calendar")) {
                    ShortListedPhoto photo = shortListedPhotos.get(position);
                    PrintItem printItem = new PrintItem();
                    printItem.setPath(photo.getPath());
                    // The probe item carries only the path, so whether a match is found depends on
                    // how PrintItem.equals compares items.
                    int index = printItems.indexOf(printItem);
                    Log.i(TAG, "onItemClicked: printItem index = " + index);
                    if (index >= 0) {
                        viewPager.setCurrentItem(index);
                    } else {
                        if (!isMaximumReached()) {
                            photo.setSelected(true);
                            shortlistedPhotosAdapter.notifyDataSetChanged();
                            addPrintItemAt(photo.getPath());
                            txtQuantity.setText(String.valueOf(printItem.getQuantity()));
                            colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                            colorPickerAdapter.notifyDataSetChanged();

                            updateFilterButtons(printItem.getFilterName());
                        } else {
                            ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_maximum_number_of_photos_exceeded_);
                        }
                    }
                } else {
                    PrintItem printItem = null;
                    // With no items yet, a fresh item is created so there is a slot to fill.
                    if (printItems.isEmpty()) {
                        printItem = new PrintItem();
                        printItems.add(printItem);
                    } else {
                        printItem = printItems.get(currentItem);

                        // Before the slot is overwritten, its edits are copied back to its
                        // shortlisted photo. That way flip, rotation, crop, orientation, filter
                        // and border come back if the photo is placed again.
                        ShortListedPhoto photo = getShortListedPhotoForPath(printItem.getPath());
                        if (photo != null) {
                            photo.setFlip(printItem.isFlip());
                            photo.setRotation(printItem.getRotation());
                            photo.setCropRect(printItem.getCropRect());
                            photo.setPortrait(printItem.isPortrait());
                            photo.setFilterName(printItem.getFilterName());
                            photo.setBorderColor(printItem.getBorderColor());
                        }
                    }

                    // The chosen photo's stored edits are applied to the slot.
                    ShortListedPhoto photo = shortListedPhotos.get(position);
                    printItem.setPath(photo.getPath());
                    printItem.setFlip(photo.isFlip());
                    printItem.setRotation(photo.getRotation());
                    printItem.setPortrait(photo.isPortrait());

                    // A photo with no saved crop gets one computed by setCropRect.
                    if (photo.getCropRect() != null) {
                        printItem.setCropRect(photo.getCropRect());
                    } else {
                        setCropRect(printItem, "onCreate");
                    }

                    printItem.setFilterName(photo.getFilterName());
                    printItem.setBorderColor(photo.getBorderColor());

                    colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                    colorPickerAdapter.notifyDataSetChanged();

                    updateFilterButtons(printItem.getFilterName());

                    // The slot now holds a path, so Next is enabled again; deleting in the
                    // non-removing branch disables it.
                    btnNext.setEnabled(true);
                    photosAdapter.notifyDataSetChanged();
                    updateShortlistedSelection();
                }
            }
        });

        rvShortlistedPhotos.setAdapter(shortlistedPhotosAdapter);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rvShortlistedPhotos.setLayoutManager(layoutManager1);
        shortlistedPhotosAdapter.notifyDataSetChanged();

        viewPager = findViewById(R.id.view_pager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected: position = " + position);
                currentItem = position;
                PrintItem printItem = printItems.get(currentItem);

                txtQuantity.setText(String.valueOf(printItem.getQuantity()));
                colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
                colorPickerAdapter.notifyDataSetChanged();

                updateFilterButtons(printItem.getFilterName());

                try {
                    // The strip only follows the pager for these product kinds. The checks are
                    // wrapped so that a failure is just logged and the page change still
                    // completes.
                    if (ProductUtils.isMPSSForSelectedProduct(EditPhotosActivityV2.this) ||
                            ProductUtils.isQuikPrintsForSelectedProduct(EditPhotosActivityV2.this) ||
                            ProductUtils.isCalendarForSelectedProduct(EditPhotosActivityV2.this) ||
                            ProductUtils.isTemplatesForSelectedProduct(EditPhotosActivityV2.this)) {
                        rvShortlistedPhotos.smoothScrollToPosition(currentItem);

                        shortlistedPhotosAdapter.setCurrentItem(currentItem);
                        shortlistedPhotosAdapter.notifyDataSetChanged();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging from the last page only logs the counts; no state changes.
                if (currentItem == printItems.size() - 1) {
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        int maxPhotos = product.getSpecifications().getMax().getPhotos();
                        Log.i(TAG, "onPageScrollStateChanged: printItems = " + printItems.size() + " maxPhotos = " + maxPhotos);
                    }
                }
            }
        });

        ivAddPhotos = findViewById(R.id.ivAddPhotos);
        ivAddPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picker rules by print type: regularprint disables already-shortlisted photos and
                // allows up to 100 new ones. multiSPSS preselects the current items' paths and
                // uses the product's own min and max photo counts. Every other type disables
                // shortlisted photos and allows up to 5.
                ArrayList<String> disabledPhotos = new ArrayList<>();
                ArrayList<String> preSelectedPhotos = new ArrayList<>();
                int minSelection = 0;
                int maxSelection = 5;

                String printType = product.getPrintType();
                if (printType.equals("regularprint")) {
                    for (ShortListedPhoto photo : shortListedPhotos) {
                        disabledPhotos.add(photo.getPath());
                    }
                    maxSelection = 100;
                } else if (printType.equals("multiSPSS")) {
                    minSelection = product.getSpecifications().getMin().getPhotos();
                    maxSelection = product.getSpecifications().getMax().getPhotos();

                    for (PrintItem item : printItems) {
                        preSelectedPhotos.add(item.getPath());
                    }
                } else {
                    for (ShortListedPhoto photo : shortListedPhotos) {
                        disabledPhotos.add(photo.getPath());
                    }
                    maxSelection = 5;
                }

                Intent intent = new Intent(EditPhotosActivityV2.this, PhotoPickerActivity.class);
                intent.putExtra("request_code", PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
                intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                intent.putStringArrayListExtra("disabled_photos", disabledPhotos);
                intent.putExtra("min_selection", minSelection);
                intent.putExtra("max_selection", maxSelection);
                // The picker's result comes back to onActivityResult with request code 1002.
                startActivityForResult(intent, REQUEST_CODE_ADD);
            }
        });

        // Listeners registered above use colorPickerAdapter and btnNext. Those fields must be
        // assigned before any of those listeners can fire.
        colorPickerAdapter = new ColorPickerAdapterV2(this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV2.ItemClickListener() {
            @Override
            public void onItemClick(View view, int color, int position) {
                Log.i(TAG, "onItemClick: " + position + " color = " + color);

                // A color tap changes the border of the current item only.
                PrintItem printItem = printItems.get(currentItem);
                printItem.setBorderColor(color);
                photosAdapter.notifyDataSetChanged();
            }
        });

        rvBorderColors = findViewById(R.id.rv_border_colors);
        rvBorderColors.setHasFixedSize(true);
        // The palette is laid out in 8 columns.
        rvBorderColors.setLayoutManager(new GridLayoutManager(this, 8));
        rvBorderColors.setAdapter(colorPickerAdapter);

        viewColorBg = findViewById(R.id.view_color_bg);
        viewColorBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the backdrop closes the border palette without changing the color.
                frmBorderColors.setVisibility(View.GONE);
            }
        });

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToCheckoutScreen();
            }
        });

        // product is dereferenced right after these calls, so it must be non-null once they
        // return.
        loadData();
        loadProductsInFamily();

        // A mop of 1 or 2 selects the overlay download routine. Any other value downloads no
        // overlays.
        if (product.getMop() == 1) {
            downloadOverlays();
        } else if (product.getMop() == 2) {
            downloadOverlaysV2();
        }

        // The template and label lists are static and shared, so they are cleared before this
        // project's photo book is loaded. This keeps entries from a previous project out of it.
        if (ProductUtils.isTemplates(product)) {
            Utils.getTemplates().clear();
            Utils.getLabels().clear();

            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);

            try {
                if (labelList != null && labelList.size() > 0) {
                    labelList.clear();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            downloadDefaultTemplate(null);
        } else {
            // Non-template products show the timed message and tab state right away. Template
            // products instead go through the default template download above.
            showTimedMessage();
            updateTabView();
        }

        // The preview starts hidden for every product type.
        hidePreview();

        try {
            String printType = product.getPrintType();
            // Only MPSS, calendar and template products get the photo edit title. The call is
            // wrapped so that a failure cannot abort onCreate.
            if (printType.equals("MPSS") || printType.equals("calendar") || ProductUtils.isTemplates(product)) {
                getActionBarTitle().setText(getResources().getString(R.string.txt_photo_edit));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Shows the template progress dialog, then starts the cover template download. Every exit
     * hides the dialog again: the finish callback, the error callback and the outer catch.
     */
    private void downloadDefaultTemplate(final String _defaultTemplateId){
        try {
            showProgressDialogTemplate();
            // The adapter is registered before checkAndDownloadDefaultTemplate is called below, so
            // no download callback fires before a listener is in place.
            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                @Override
                public void onStartedDownload(String templateId) {
                    Log.i(TAG,"downloadDefaultTemplate: onStartedDownload: templateId: "+templateId);
                }

                @Override
                public void onFinishedDownload(String templateId) {
                    Log.i(TAG,"downloadDefaultTemplate: onFinishedDownload: templateId: "+templateId+", project.getIxritraId(): "+project.getIxritraId());
                    // A project with a null or empty ixritra id gets a new ixritra. Any other
                    // project reloads its existing ixritra from the database by that id.
                    if ((project != null && project.getIxritraId() == null) || (project.getIxritraId() != null && project.getIxritraId().length() == 0)) {
                        Log.i(TAG,"downloadDefaultTemplate: onFinishedDownload: project.getIxritraId(): "+project.getIxritraId());

                        //Create new ixritra object.
                        ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
                        if (ixriTra != null) {

                            //Generate id and link it to the project
                            ixriTra.setIxriTraId(ProductUtils.createIxriTraId(project));
                            ixriTra.setCoverTemplate(templateId);

                            //insert to DB
                            CollectionMediaDescriptorDatabase.PhotoBooks.insert(EditPhotosActivityV2.this, ixriTra);

                            Log.i(TAG,"downloadDefaultTemplate: onFinishedDownload: new ixritra: ixriTra.getIxriTraId(): "+ixriTra.getIxriTraId());

                            //Update project with the id
                            project.setIxritraId(ixriTra.getIxriTraId());
                            // The engine gets the same ixritra instance that was just inserted,
                            // so both share one cover template id.
                            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                        }
                    } else {
                        //Get ixritra from db
                        ixriTra =  CollectionMediaDescriptorDatabase.PhotoBooks.query(EditPhotosActivityV2.this, project.getIxritraId());
                        Log.i(TAG,"downloadDefaultTemplate: onFinishedDownload: already have ixriTra id!");
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    }

                    // templateResponse is only refreshed when a ixritra is available. Otherwise
                    // it keeps its previous value.
                    if (ixriTra != null) {
                        templateResponse = TemplateManager.getTemplateFromCache(EditPhotosActivityV2.this, ixriTra.getCoverTemplate());
                    }

                    try {
                        // A missing request_code extra reads as 1001, so the crop rect is set by
                        // default. It is skipped only for request codes 1000, 4000 and 4002.
                        if (getIntent() != null && getIntent().getIntExtra("request_code", REQUEST_CODE_NEW) != REQUEST_CODE_LOAD
                                && getIntent().getIntExtra("request_code", REQUEST_CODE_NEW) != REQUEST_CODE_QUIK_PRINTS
                                && getIntent().getIntExtra("request_code", REQUEST_CODE_NEW) != REQUEST_CODE_CALENDAR_PHOTO_EDIT)
                            setCropRect(printItems.get(currentItem), "downloadDefaultTemplate");
                    } catch (Throwable tSet) {
                        tSet.printStackTrace();
                    }

                    // The adapter may not be set yet when the download finishes.
                    if (photosAdapter != null)
                        photosAdapter.notifyDataSetChanged();

                    //Show message after template download is finished
                    showTimedMessage();

                    //Refresh the tab view
                    updateTabView();

                    // The dialog is hidden only after the adapter, message and tab view have been
                    // updated.
                    hideProgressDialogTemplate();

                    // Label loading and the selection colour are optional. A failure here is
                    // logged and does not undo the ixritra setup above.
                    try {
                        getTemplateLabels(EditPhotosActivityV2.this);

                        //set selection border color
                        IxriTraUiEngine.getInstance().setTemplateSelectionColor(getResources().getColor(R.color.colorPrimaryCTA));
                    } catch (Throwable tLabel) {
                        tLabel.printStackTrace();
                    }
                }

                @Override
                public void onProgressDownload(String templateId, int i) {
                    Log.i(TAG,"downloadDefaultTemplate: onProgressDownload: templateId: "+templateId+", progress: "+i);
                }

                @Override
                public void onErrorDownload(String templateId, int i) {
                    // On error only the dialog is hidden. ixriTra and templateResponse keep
                    // whatever they held before.
                    Log.i(TAG,"downloadDefaultTemplate: onErrorDownload: templateId: "+templateId+", errorCode: "+i);
                    hideProgressDialogTemplate();
                }
            });

            // The layout setting and the DOWNLOAD cover type are set before loadCoverTemplates
            // runs.
            CoverLayoutEngine.setLayoutSetting(new CoverLayoutEngine.LayoutSetting(0,0,0,0,0,0,0));
            CoverLayoutEngine.setCoverType(CoverLayoutEngine.COVER_TYPE.DOWNLOAD);

            TemplateUtil.loadCoverTemplates(EditPhotosActivityV2.this, product);

            // Same test as in onFinishedDownload. A new project passes no template id. An existing
            // one passes the cover template stored with its ixritra.
            if ((project != null && project.getIxritraId() == null) || (project.getIxritraId() != null && project.getIxritraId().length() == 0))
                Utils.checkAndDownloadDefaultTemplate(EditPhotosActivityV2.this, null, null);
            else
                Utils.checkAndDownloadDefaultTemplate(EditPhotosActivityV2.this, null, (CollectionMediaDescriptorDatabase.PhotoBooks.query(EditPhotosActivityV2.this, project.getIxritraId())).getCoverTemplate());
        } catch (Throwable t) {
            // Any failure while starting the download hides the dialog so it does not stay on
            // screen.
            t.printStackTrace();
            hideProgressDialogTemplate();
        }
    }

    /**
     * Alpha 0 hides the preview for every product. Only products that are neither mug nor photo
     * block are also set to GONE. Mug and photo block previews stay VISIBLE, keep their place in
     * the layout and are just transparent.
     */
    private void hidePreview(){
        getFrmPreview().setAlpha(0.0f);
        if (!ProductUtils.isMug(product) && !ProductUtils.isPhotoBlock(product))
            getFrmPreview().setVisibility(View.GONE);
    }

    /**
     * Each bitmap is recycled only if it was loaded (a field stays null when its product type
     * never used it) and not already recycled. The fields are not cleared afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any failure while recycling is only logged and never leaves onDestroy.
        try {
            if ( bitmapMugBg != null && !bitmapMugBg.isRecycled()) {
                bitmapMugBg.recycle();
            }
            if ( bitmapMugMaskLeft != null && !bitmapMugMaskLeft.isRecycled()) {
                bitmapMugMaskLeft.recycle();
            }
            if ( bitmapMugMaskCenter != null && !bitmapMugMaskCenter.isRecycled()) {
                bitmapMugMaskCenter.recycle();
            }
            if ( bitmapMugMaskRight != null && !bitmapMugMaskRight.isRecycled()) {
                bitmapMugMaskRight.recycle();
            }
            if ( bitmapPhotoBlockBg != null && !bitmapPhotoBlockBg.isRecycled()) {
                bitmapPhotoBlockBg.recycle();
            }
            if ( bitmapPhotoBlockMaskPortrait != null && !bitmapPhotoBlockMaskPortrait.isRecycled()) {
                bitmapPhotoBlockMaskPortrait.recycle();
            }
            if ( bitmapPhotoBlockMaskLandscape != null && !bitmapPhotoBlockMaskLandscape.isRecycled()) {
                bitmapPhotoBlockMaskLandscape.recycle();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each view getter caches its view through a WeakReference and calls findViewById again when
     * the reference was never set or has been cleared. The getter returns null when the id is not
     * in the current content view, and callers here dereference the result directly.
     */
    public ConstraintLayout getFrmPreview(){
        if (frmPreview == null || frmPreview.get() == null){
            frmPreview = new WeakReference<>(findViewById(R.id.frmPreview));
        }
        return frmPreview.get();
    }

    public ConstraintLayout getFrmPreview2D(){
        if (frmPreview2D == null || frmPreview2D.get() == null){
            frmPreview2D = new WeakReference<>(findViewById(R.id.frmPreview2D));
        }
        return frmPreview2D.get();
    }

    public RelativeLayout getPreviewLayout(){
        if (preview == null || preview.get() == null){
            preview = new WeakReference<>(findViewById(R.id.previewLayout));
        }
        return preview.get();
    }

    public ImageView getIvPreviewBackground(){
        if (ivPreviewBackground == null || ivPreviewBackground.get() == null){
            ivPreviewBackground = new WeakReference<>(findViewById(R.id.ivPreviewBackground));
        }
        return ivPreviewBackground.get();
    }

    public ImageView getIvPreviewBackground2D(){
        if (ivPreviewBackground2D == null || ivPreviewBackground2D.get() == null){
            ivPreviewBackground2D = new WeakReference<>(findViewById(R.id.ivPreviewBackground2D));
        }
        return ivPreviewBackground2D.get();
    }

    public ImageView getIvMask(){
        if (ivMask == null || ivMask.get() == null){
            ivMask = new WeakReference<>(findViewById(R.id.ivMask));
        }
        return ivMask.get();
    }

    public ImageView getButtonClosePreview(){
        if (ivActionbarClose == null || ivActionbarClose.get() == null){
            ivActionbarClose = new WeakReference<>(findViewById(R.id.ivActionbarClose));
        }
        return ivActionbarClose.get();
    }

    public ImageView getButtonClosePreview2D(){
        if (ivActionbarClose2D == null || ivActionbarClose2D.get() == null){
            ivActionbarClose2D = new WeakReference<>(findViewById(R.id.ivActionbarClose2D));
        }
        return ivActionbarClose2D.get();
    }

    public Button getButtonNextPreview(){
        if (btnNextPreview == null || btnNextPreview.get() == null){
            btnNextPreview = new WeakReference<>(findViewById(R.id.btnNextPreview));
        }
        return btnNextPreview.get();
    }

    public Button getButtonNextPreview2D(){
        if (btnNextPreview2D == null || btnNextPreview2D.get() == null){
            btnNextPreview2D = new WeakReference<>(findViewById(R.id.btnNextPreview2D));
        }
        return btnNextPreview2D.get();
    }

    public TextView getGuideTextChangeView(){
        if (guideTextChangeView == null || guideTextChangeView.get() == null){
            guideTextChangeView = new WeakReference<>(findViewById(R.id.guideTextChangeView));
        }
        return guideTextChangeView.get();
    }

    public ConstraintLayout getFrmChangeView(){
        if (frmChangeView == null || frmChangeView.get() == null){
            frmChangeView = new WeakReference<>(findViewById(R.id.frmChangeView));
        }
        return frmChangeView.get();
    }

    public LinearLayout getButtonChangeView(){
        if (llChangeView == null || llChangeView.get() == null){
            llChangeView = new WeakReference<>(findViewById(R.id.llChangeView));
        }
        return llChangeView.get();
    }

    public TextView getTvLowResolutionWarning(){
        if (tvLowResolutionWarning == null || tvLowResolutionWarning.get() == null){
            tvLowResolutionWarning = new WeakReference<>(findViewById(R.id.tvLowResolutionWarning));
        }
        return tvLowResolutionWarning.get();
    }

    public TextView getTvNumOfPhotosShortListedPhotos(){
        if (tvNumOfPhotosShortListedPhotos == null || tvNumOfPhotosShortListedPhotos.get() == null){
            tvNumOfPhotosShortListedPhotos = new WeakReference<>(findViewById(R.id.tvNumOfPhotosShortListedPhotos));
        }
        return tvNumOfPhotosShortListedPhotos.get();
    }

    public ConstraintLayout getRootLayout(){
        if (rootLayout == null || rootLayout.get() == null){
            rootLayout = new WeakReference<>(findViewById(R.id.rootLayout));
        }
        return rootLayout.get();
    }


    public ViewPager getViewPagerCover(){
        if (view_pager_covers == null || view_pager_covers.get() == null){
            view_pager_covers = new WeakReference<>(findViewById(R.id.view_pager_covers));
        }
        return view_pager_covers.get();
    }

    public ImageView getButtonCoverPagerArrowLeft(){
        if (iv_cover_pager_arrow_left == null || iv_cover_pager_arrow_left.get() == null){
            iv_cover_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_left));
        }
        return iv_cover_pager_arrow_left.get();
    }

    public ImageView getButtonCoverPagerArrowRight(){
        if (iv_cover_pager_arrow_right == null || iv_cover_pager_arrow_right.get() == null){
            iv_cover_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_cover_pager_arrow_right));
        }
        return iv_cover_pager_arrow_right.get();
    }

    public ConstraintLayout getButtonCoverEdit(){
        if (frm_cover_edit_tab == null || frm_cover_edit_tab.get() == null){
            frm_cover_edit_tab = new WeakReference<>(findViewById(R.id.frm_cover_edit_tab));
        }
        return frm_cover_edit_tab.get();
    }

    public ConstraintLayout getFrmTop2ndButtons(){
        if (frm_top_2nd_buttons == null || frm_top_2nd_buttons.get() == null){
            frm_top_2nd_buttons = new WeakReference<>(findViewById(R.id.frm_top_2nd_buttons));
        }
        return frm_top_2nd_buttons.get();
    }

    public TextView getActionBarTitle(){
        if (txt_title == null || txt_title.get() == null){
            txt_title = new WeakReference<>(findViewById(R.id.txt_title));
        }
        return txt_title.get();
    }

    /**
     * Shows the low resolution warning. A tap on it hides it early. Otherwise it hides itself
     * after a delay.
     */
    private void showLowResolutionWarningMessage(){
        Log.i(TAG,"showLowResolutionWarningMessage+");

        getTvLowResolutionWarning().setVisibility(View.VISIBLE);

        // The listener is replaced on every call, so only one handler is attached at a time.
        getTvLowResolutionWarning().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideLowResolutionWarningMessage();
            }
        });

        // Auto-hide the warning after 5 seconds
        lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
        // Removing the pending runnable first restarts the countdown. With calls at 0 ms and 3000
        // ms, the warning hides at 8000 ms, not 5000 ms.
        lowResolutionWarningHandler.postDelayed(lowResolutionWarningRunnable, 5*1000);
    }

///--------------- END OF LOW RESOLUTION WARNING


	private void hideLowResolutionWarningMessage() {
		Log.i(TAG, "hideLowResolutionWarningMessage+");
		if(getTvLowResolutionWarning().getVisibility() == View.VISIBLE) {
			getTvLowResolutionWarning().setVisibility(View.GONE);
		}
		// Also cancels the pending timed hide so the runnable does not fire later.
		lowResolutionWarningHandler.removeCallbacks(lowResolutionWarningRunnable);
	}

	/**
	 * Marks a shortlist entry selected when a print item shares its path. In modes 4000 and 4002
	 * no entry is ever marked selected.
	 */
	private void updateShortlistedSelection() {
		for(ShortListedPhoto shortListedPhoto : shortListedPhotos) {
			boolean selected = false;
			for(PrintItem printItem : printItems) {
				if(shortListedPhoto.getPath().equals(printItem.getPath())) {
					if (requestCode != REQUEST_CODE_QUIK_PRINTS && requestCode != REQUEST_CODE_CALENDAR_PHOTO_EDIT) {
						selected = true;
						break;
					}
				}
			}
			shortListedPhoto.setSelected(selected);
		}

		shortlistedPhotosAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs only for request code 1003. Shows the done banner with a progress bar draining from 100
	 * to 0 over 5 seconds and hides Next until it ends.
	 */
	private void showTimedMessage() {
		if(requestCode == REQUEST_CODE_AI) {
			txtTitle = findViewById(R.id.txt_title);
			txtTitle.setText(R.string.txt_ai_magic_done_);

			frmTimedMessage = findViewById(R.id.frm_timed_message);
			frmTimedMessage.setVisibility(View.VISIBLE);

			btnNext.setVisibility(View.GONE);

			progressBar = findViewById(com.facebook.R.id.progress_bar);
			ObjectAnimator objectAnimator = ObjectAnimator.ofInt(progressBar, "progress", 100, 0);
			objectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					frmTimedMessage.setVisibility(View.GONE);
					btnNext.setVisibility(View.VISIBLE);
					txtTitle.setText(R.string.txt_edit);
				}
			});
			objectAnimator.setDuration(5 * 1000);
			objectAnimator.start();
		}
	}

	private void loadData() {
		Log.i(TAG, "loadData+");

		if(getIntent() != null) {
			// A missing request_code defaults to 1001, which takes the new-project branch.
			requestCode = getIntent().getIntExtra("request_code", REQUEST_CODE_NEW);

			// Codes 1000, 4000 and 4002 reopen a saved project by id. Codes 4000 and 4002 hide the
			// editing controls.
			if(requestCode == REQUEST_CODE_LOAD || requestCode == REQUEST_CODE_QUIK_PRINTS || requestCode == REQUEST_CODE_CALENDAR_PHOTO_EDIT) {
				Log.i(TAG, "loadData: Load Project");
				project = PrintProjectDatabaseHelper.getProjectById(this,
						getIntent().getLongExtra("project_id", -1));

				Log.i(TAG, "loadData: printProject = " + project);

				product = project.getProduct();

				for(PrintItem printItem : project.getPrintItems()) {
					printItems.add(printItem);
					try {
						Log.i(TAG, "loadData: printItem.getCropRect(): " + printItem.getCropRect());
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
					ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
					shortListedPhoto.setPath(printItem.getPath());
					shortListedPhoto.setSelected(true);
					addBottomBarItem(shortListedPhoto);
				}

				try {
					if(requestCode == REQUEST_CODE_QUIK_PRINTS || requestCode == REQUEST_CODE_CALENDAR_PHOTO_EDIT) {
						if(ivDelete != null)
							ivDelete.setVisibility(View.GONE);
						if(btnNext != null)
							btnNext.setVisibility(View.GONE);
						if(ivAddPhotos != null)
							ivAddPhotos.setVisibility(View.GONE);
						if(frmQuantity != null)
							frmQuantity.setVisibility(View.GONE);
						// In these modes updateShortlistedSelection leaves every bottom-bar entry
						// unselected.
						updateShortlistedSelection();

						// currentItem comes from the intent only in these modes and otherwise
						// stays 0.
						currentItem = getIntent().getIntExtra("current_item", 0);
						rvShortlistedPhotos.smoothScrollToPosition(currentItem);
						shortlistedPhotosAdapter.setCurrentItem(currentItem);
						shortlistedPhotosAdapter.notifyDataSetChanged();
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			} else {
				Log.i(TAG, "loadData: Create New Project");

				product = ((StoryApplication) getApplication()).getSelectedProduct();

				long createTime = System.currentTimeMillis();

				project = new PrintProject();
				project.setCreatedTime(createTime);
				project.setTitle(product.getName());
				// printItems is handed to the project before any photos are added to it.
				project.setPrintItems(printItems);
				project.setProductId(product.getId());

				loadPhotosFromIntent();
			}
			photosAdapter = new EditPhotosAdapter(this, printItems, product, project);
			viewPager.setAdapter(photosAdapter);
			Log.i(TAG, "loadData: product id = " + product.getId() + " sku = " + product.getSku());

			String printType = product.getPrintType();
			Log.i(TAG, "loadData: printType = " + printType);
			if(printType.equals("regularprint")) {
				frmQuantity.setVisibility(View.VISIBLE);
			}

			if(printItems.size() > 0) {
				// currentItem has to be a valid index into printItems here.
				PrintItem printItem = printItems.get(currentItem);

				txtQuantity.setText(String.valueOf(printItem.getQuantity()));

				updateFilterButtons(printItem.getFilterName());

				colorPickerAdapter.setSelectedIndexByColor(printItem.getBorderColor());
				colorPickerAdapter.notifyDataSetChanged();

				try {
					if(viewPager != null && (requestCode == REQUEST_CODE_QUIK_PRINTS || requestCode == REQUEST_CODE_CALENDAR_PHOTO_EDIT)) {
						viewPager.setCurrentItem(currentItem);
					}
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}
		} else {
			Log.i(TAG, "loadData: NULL intent");
		}

		isCoverOnly = getIntent().getBooleanExtra("edit_cover_only", false);
		// Cover-only editing hides the bottom bar, but only in mode 4002.
		if(requestCode == REQUEST_CODE_CALENDAR_PHOTO_EDIT && isCoverOnly) {
			rvShortlistedPhotos.setVisibility(View.GONE);
		}
	}

	/**
	 * Offers a pager of every product sharing the current product's family, the current one
	 * included. The pager is shown only when there are at least two.
	 */
	private void loadProductsInFamily() {
		viewPagerProductFamily = findViewById(R.id.vp_product_family);

		List<Product> products = new ArrayList<>();

		Log.i(TAG, "loadProductsInFamily: family = " + product.getFamily());

		if(product.getFamily() != null) {
			for(Integer productId : ProductUtils.getProductMap().keySet()) {
				// This local shadows the product field, so the field is reached through
				// this.product.
				Product product = ProductUtils.getProductMap().get(productId);
				if(product.getFamily() != null && this.product.getFamily().equals(product.getFamily())) {
					products.add(product);
				}
			}

			int currentItem = products.indexOf(this.product);

			Log.i(TAG, "loadProductsInFamily: products in family = " + products.size());
			Log.i(TAG, "loadProductsInFamily: currentItem = " + currentItem);

			if(products.size() > 1) {
				ProductFamilyAdapter productFamilyAdapter = new ProductFamilyAdapter(this, products);
				productFamilyAdapter.setOnItemClickListener(new ProductFamilyAdapter.OnItemClickListener() {
					@Override
					public void onPreviousClicked(View caller) {
						int currentItem1 = viewPagerProductFamily.getCurrentItem();
						Log.i(TAG, "onPreviousClicked: currentItem = " + currentItem1);
						// Previous stops at the first page.
						if(currentItem1 > 0) {
							viewPagerProductFamily.setCurrentItem(currentItem1-1);
						}
					}

					@Override
					public void onNextClicked(View caller) {
						int currentItem1 = viewPagerProductFamily.getCurrentItem();
						Log.i(TAG, "onNextClicked: currentItem = " + currentItem1);
						// Next stops at the last page.
						if(currentItem1 < products.size() - 1) {
							viewPagerProductFamily.setCurrentItem(currentItem1+1);
						}
					}
				});
				viewPagerProductFamily.setAdapter(productFamilyAdapter);
				viewPagerProductFamily.setCurrentItem(currentItem);
				viewPagerProductFamily.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						Log.i(TAG, "onPageScrolled: position = " + position);
					}

					@Override
					public void onPageSelected(int position) {
						Log.i(TAG, "onPageSelected: position = " + position);
						// Swiping replaces the product field, so later crop and print-type lookups
						// use the newly selected product.
						product = products.get(position);
					}

					@Override
					public void onPageScrollStateChanged(int state) {
						Log.i(TAG, "onPageScrollStateChanged: state = " + state);
					}
				});

				tabOptions.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_CODE_ADD) {
			if(data != null) {
				ArrayList<String> photos = data.getStringArrayListExtra("photos");
				if(photos != null) {
					Log.i(TAG, "onActivityResult: photos.size = " + photos.size());

					String printType = product.getPrintType();

					// For multiSPSS the returned list replaces the selection, so items whose path
					// is not in it are dropped first.
					if(printType.equals("multiSPSS")) {
						List<PrintItem> toRemovePrintItems = new ArrayList<>();
						List<ShortListedPhoto> toRemoveShortListedPhotos = new ArrayList<>();
						for(PrintItem printItem : printItems) {
							if(!photos.contains(printItem.getPath())) {
								toRemovePrintItems.add(printItem);
								ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
								shortListedPhoto.setPath(printItem.getPath());
								toRemoveShortListedPhotos.add(shortListedPhoto);
							}
						}
						Log.i(TAG, "onActivityResult: toRemovePrintItems.size = " + toRemovePrintItems.size());
						printItems.removeAll(toRemovePrintItems);
						photosAdapter.notifyDataSetChanged();

						Log.i(TAG, "onActivityResult: toRemoveShortListedPhotos.size = " + toRemoveShortListedPhotos.size());
						// Removal matches by equals on fresh objects that carry only the path, so
						// ShortListedPhoto equality has to cover the path.
						shortListedPhotos.removeAll(toRemoveShortListedPhotos);
						shortlistedPhotosAdapter.notifyDataSetChanged();
					}

					for(String photo : photos) {
						if(printType.equals("regularprint") || printType.equals("multiSPSS")) {
							// Once the maximum is reached the loop stops, and the remaining
							// returned photos are dropped after a single toast.
							if(isMaximumReached()) {
								ToastUtils.showToast(this, R.string.txt_maximum_number_of_photos_exceeded_);
								break;
							}

							PrintItem printItem = new PrintItem();
							printItem.setPath(photo);
							// The duplicate check uses a probe holding only the path, so it relies
							// on PrintItem equality covering the path.
							if(!printItems.contains(printItem)) {
								addPrintItem(photo);

								photosAdapter.notifyDataSetChanged();

								int currentItem = printItems.indexOf(printItem);
								viewPager.setCurrentItem(currentItem);
							} else {
								Log.i(TAG, "onActivityResult: Photo already exists!");
							}
						} else {
							// Other print types only add the photo to the bottom bar, unselected,
							// without creating a print item.
							ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
							shortListedPhoto.setPath(photo);
							shortListedPhoto.setSelected(false);
							addBottomBarItem(shortListedPhoto);
						}
					}

					rvShortlistedPhotos.smoothScrollToPosition(shortListedPhotos.size()-1);
				}
			}
		} else if(requestCode == REQUEST_CODE_LOGIN) {
			// On success, opens checkout to add this project by id. Its result comes back under
			// request code 2000.
			if(resultCode == RESULT_OK) {
				Intent intent = new Intent(this, CheckoutActivity.class);
				intent.setAction("ACTION_ADD_ITEM");
				intent.putExtra("project.id", project.getId());
				startActivityForResult(intent, REQUEST_CODE_NEXT);
			}
		}
	}

	private void loadPhotosFromIntent() {
		Log.i(TAG, "loadPhotosFromIntent: ");

		if(getIntent() != null) {
			ArrayList<String> photos = getIntent().getStringArrayListExtra("photos");
			if(photos != null) {
				Log.i(TAG, "loadPhotosFromIntent: photos.size = " + photos.size());
				for(String photo : photos) {
					addPrintItem(photo);
				}
			}
		}
	}

	/**
	 * Inserts a new item so printItems keeps the shortlist's order of selected photos. Files that
	 * do not exist are ignored.
	 */
	private void addPrintItemAt(String path) {
		Log.i(TAG, "addPrintItemAt: path = " + path);
		final PrintItem printItem = new PrintItem();
		printItem.setPath(path);
		printItem.setCropRect(new RectF(0, 0, 1, 1));
		if(new File(path).exists()) {
			setCropRect(printItem, "addPrintItemAt");

			int insertIndex = 0;

			// Insert position is the number of selected photos that precede this path in the shortlist.
			for(ShortListedPhoto shortListedPhoto : shortListedPhotos) {
				Log.i(TAG, "addPrintItemAt: shortListedPhoto = " + shortListedPhoto.getPath()
						+ " selected = " + shortListedPhoto.isSelected());
				// Example: with A selected, B unselected and C selected before path D, the index
				// is 2. If the path is not among the selected entries, the index equals the number
				// of selected entries, which must not exceed printItems.size.
				if(shortListedPhoto.isSelected()) {
					if(shortListedPhoto.getPath().equals(path)) {
						break;
					}
					insertIndex += 1;
				}
			}

			Log.i(TAG, "addPrintItemAt: insertIndex = " + insertIndex + " printItems.size = " + printItems.size());

			printItems.add(insertIndex, printItem);
			photosAdapter.notifyDataSetChanged();

			checkFaces(printItem);

			// The page is selected after 100 ms and looked up again with indexOf at that moment
			// rather than reusing insertIndex.
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					int currentItem = printItems.indexOf(printItem);
					viewPager.setCurrentItem(currentItem);
				}
			}, 100);
		}
	}

	/**
	 * Appends to the end of printItems and adds a selected bottom-bar entry. A file that does not
	 * exist adds nothing.
	 */
	private void addPrintItem(String path) {
		Log.i(TAG, "addPrintItem: path = " + path);

		PrintItem printItem = new PrintItem();
		printItem.setPath(path);
		printItem.setCropRect(new RectF(0, 0, 1, 1));

		if(new File(path).exists()) {
			setCropRect(printItem, "addPrintItem");

			printItems.add(printItem);

			ShortListedPhoto shortListedPhoto = new ShortListedPhoto();
			shortListedPhoto.setPath(printItem.getPath());
			shortListedPhoto.setSelected(true);
			addBottomBarItem(shortListedPhoto);

			checkFaces(printItem);
		}
	}

	/**
	 * Fills in an item's pixel size, orientation and crop rectangle from its image file and the
	 * current product. The from argument is only used for logging.
	 */
	private void setCropRect(PrintItem printItem, String from) {
		Log.i(TAG, "setCropRect: from: " + from);

		float productWidthMM = ProductUtils.getTargetWidthMMForProduct(product);
		float productHeightMM = ProductUtils.getTargetHeightMMForProduct(product);

		try {
			if(ProductUtils.isTemplates(product)) {
				if(ixriTra != null) {
					Log.i(TAG, "setCropRect: project.getIxritraId(): "
							+ project.getIxritraId() + ", " + "templateResponse: " + templateResponse);

					// A template target replaces the product dimensions with the span of its px
					// box. Any failure here leaves the product's millimetre sizes in use.
					Target target = ProductUtils.getPhotoTargetFromTemplate(this, currentItem, templateResponse);
					if(target != null && target.getPx() != null) {
						productWidthMM = target.getPx().getRight() - target.getPx().getLeft();
						productHeightMM = target.getPx().getBottom() - target.getPx().getTop();
						Log.i(TAG, "setCropRect: productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM);
					}
				} else {
					Log.i(TAG, "setCropRect: ixriTra is null!");
				}
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}

		RectF size = MediaUtils.decodeImageFileForSize(this, printItem.getPath());
		// When the size can't be decoded, the caller's full-image crop of 0,0,1,1 stays in place.
		if(size != null) {
			Log.i(TAG, "setCropRect: size = " + size.width() + " x " + size.height());
			printItem.setWidth((int) size.width());
			printItem.setHeight((int) size.height());

			// A square image counts as portrait.
			if(size.width() <= size.height()) {
				printItem.setPortrait(true);
			} else {
				printItem.setPortrait(false);
			}

			Log.i(TAG, "setCropRect: productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM
					+ ", printItem.isPortrait(): " + printItem.isPortrait());

			// Outset taken from the negative x offset of the first MPSS photo target.
			float outSet = 0.f;
			try {
				if(!ProductUtils.isMPSSForSelectedProduct(this)) {
					ai.ixritra.aibooks.products.item.Target target = ProductUtils.getMPSSPhotoTarget(this, 0);
					if(target != null) {
						// Only a negative x offset widens the print area. A zero or positive
						// offset leaves the outset at 0.
						outSet = -1 * target.getX();
						outSet = Math.max(outSet, 0.f);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}

			RectF srcRect = null;
			// The outset is added once per side, so each dimension grows by twice its value.
			float productWidthInchesWithSafeMargin = productWidthMM + outSet + outSet;
			float productHeightInchesWithSafeMargin = productHeightMM + outSet + outSet;

			// Rotatable products follow the photo's orientation. Portrait uses the short side over
			// the long side, and landscape uses the inverse. Example: 106 x 156 gives about 0.68
			// for portrait and about 1.47 for landscape.
			if(printItem.isPortrait()) {
				RectF imageRect = new RectF(0, 0, 1, 1);
				imageRect = IxriTraUiEngine.prepareSourceRect(imageRect, size.width(), size.height(), 0,
						1.f * Math.min(productWidthInchesWithSafeMargin,
								productHeightInchesWithSafeMargin)/Math.max(productWidthInchesWithSafeMargin, productHeightInchesWithSafeMargin));
				srcRect = imageRect;
			} else {
				RectF imageRect2 = new RectF(0, 0, 1, 1);
				imageRect2 = IxriTraUiEngine.prepareSourceRect(imageRect2, size.width(), size.height(), 0,
						1.f * Math.max(productWidthInchesWithSafeMargin,
								productHeightInchesWithSafeMargin)/Math.min(productWidthInchesWithSafeMargin, productHeightInchesWithSafeMargin));
				srcRect = imageRect2;
			}

			// Non-rotatable products crop to the product's own width to height ratio, with the
			// outset on both sides, whatever the photo's orientation. Example: 100 x 150 with
			// outSet 3 gives 106/156, about 0.68, even for a landscape photo.
			if(!product.getSpecifications().isRotatable()) {
				printItem.setCropRect(IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0,
						(1.f * productWidthMM + outSet + outSet)/(productHeightMM + outSet + outSet)));
			} else {
				printItem.setCropRect(srcRect);
			}

			Log.i(TAG, "setCropRect: cropRect = " + printItem.getCropRect());
		}
	}



    /**
     * Runs face detection on the item and centers its crop area on the detected faces.
     */
    private void checkFaces(final PrintItem printItem) {
        Log.i(TAG, "checkFaces: path = " + printItem.getPath());
        MediaAnalyzer.getInstance().get(this, printItem.getPath(),
                                        Arrays.asList(MediaAnalyzer.Property.FACE),
                                        new MediaAnalyzer.CallBack() {
                                            @Override
                                            public void onValue(MediaDescriptorDatabase.Media media) {
                                                int faceCount = 0;
                                                if (media.getSalientFaceRegionList() != null) {
                                                    faceCount = media.getSalientFaceRegionList().size();

                                                    // Face coordinates are treated as normalised 0..1,
                                                    // so the min values start at 1 and the max values at
                                                    // 0. A non-null but empty face list leaves both
                                                    // centres at 0.5, which centres the crop on the
                                                    // image.
                                                    float minFaceLeft = 1;
                                                    float maxFaceRight = 0;
                                                    float minFaceTop = 1;
                                                    float maxFaceBottom = 0;
                                                    for (MediaDescriptorDatabase.Media.Rect rect : media.getSalientFaceRegionList()) {
                                                        Log.d(TAG, "checkFaces: rect x = " + rect.x + " y = " + rect.y
                                                                + " width = " + rect.width + " height = " + rect.height);
                                                        RectF faceRect = new RectF((float) rect.x, (float) rect.y, (float) (rect.x + rect.width), (float) (rect.y + rect.height));
                                                        Log.i(TAG, "checkFaces: faceRect x = " + faceRect.left + " y = " + faceRect.top
                                                                + " width = " + faceRect.right + " height = " + faceRect.bottom);
                                                        RectF cropRect = printItem.getCropRect();

                                                        boolean topLeftInside = cropRect.contains(faceRect.left, faceRect.top); // top-left inside crop area
                                                        Log.i(TAG, "checkFaces: topLeftInside = " + topLeftInside);

                                                        if (faceRect.left < minFaceLeft) {
                                                            minFaceLeft = faceRect.left;
                                                        }

                                                        if (faceRect.right > maxFaceRight) {
                                                            maxFaceRight = faceRect.right;
                                                        }

                                                        if (faceRect.top < minFaceTop) {
                                                            minFaceTop = faceRect.top;
                                                        }

                                                        if (faceRect.bottom > maxFaceBottom) {
                                                            maxFaceBottom = faceRect.bottom;
                                                        }
                                                    }

                                                    Log.i(TAG, "checkFaces: minFaceLeft = " + minFaceLeft + " maxFaceRight = " + maxFaceRight);
                                                    Log.i(TAG, "checkFaces: minFaceTop = " + minFaceTop + " maxFaceBottom = " + maxFaceBottom);

                                                    RectF cropRect = printItem.getCropRect();
                                                    float centerx = (minFaceLeft + maxFaceRight) / 2;
                                                    float centery = (minFaceTop + maxFaceBottom) / 2;

                                                    // The crop keeps its size and is centred on the
                                                    // middle of the face box. The four clamps below only
                                                    // shift it back inside 0..1. Example: width 0.6
                                                    // centred at x 0.1 gives left -0.2, which is shifted
                                                    // right by 0.2 to span 0..0.6. If the crop is wider
                                                    // or taller than 1, the bottom and right shifts run
                                                    // last and decide the final position.
                                                    cropRect.offsetTo(centerx - cropRect.width() / 2, centery - cropRect.height() / 2);

                                                    if (cropRect.top < 0) {
                                                        cropRect.offset(0, -cropRect.top);
                                                    }

                                                    if (cropRect.left < 0) {
                                                        cropRect.offset(-cropRect.left, 0);
                                                    }

                                                    if (cropRect.bottom > 1) {
                                                        cropRect.offset(0, 1 - cropRect.bottom);
                                                    }

                                                    if (cropRect.right > 1) {
                                                        cropRect.offset(1 - cropRect.right, 0);
                                                    }

                                                    Log.i(TAG, "checkFaces: cropRect = " + cropRect);
                                                    printItem.setCropRect(cropRect);
                                                }
                                                Log.i(TAG, "checkFaces: path = " + media.getFilePath() + " faceCount = " + faceCount);

                                                // The analysis result can arrive after the user has
                                                // paged away, so the pager refreshes only if this
                                                // item is still the one shown. indexOf returns -1 if
                                                // the item was removed meanwhile, so no refresh
                                                // happens then. post() makes sure the adapter is
                                                // touched on the UI thread.
                                                if (currentItem == printItems.indexOf(printItem)) {
                                                    viewPager.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            photosAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }
                                            }
                                        });
    }

    /**
     * Rotates the photo currently shown.
     */
    private void rotate() {
        Log.i(TAG, "rotate: currentItem = " + currentItem);

        // Pages are tagged with their position. A page that is not laid out yet returns null, and
        // then nothing changes, including the stored rotation.
        EditPhotoViewV2 photoView = (EditPhotoViewV2) viewPager.findViewWithTag(currentItem);

        if (photoView != null) {
            photoView.rotate();

            // The angle is read back from the view after it rotates, so the stored value always
            // matches what the view shows.
            float rotation = photoView.getUserRotation();

            final PrintItem printItem = printItems.get(currentItem);
            printItem.setRotation(rotation);
            Log.i(TAG, "rotate: rotation = " + rotation);

            float productWidthMM = ProductUtils.getTargetWidthMMForProduct(product);
            float productHeightMM = ProductUtils.getTargetHeightMMForProduct(product);
            try {
                if (ProductUtils.isTemplates(product)) {
                    if (ixriTra != null) {
                        Log.i(TAG, "rotate: project.getIxritraId(): " + project.getIxritraId() +
                                ", templateResponse: " + templateResponse);
                        Target target;
                        if (ProductUtils.isCalendar(product)) {
                            target = ProductUtils.getCalendarPhotoTarget(this, currentItem, templateResponse);
                        } else {
                            target = ProductUtils.getPhotoTargetFromTemplate(this, currentItem, templateResponse);
                        }

                        if (target != null) {
                            if (target.getPx() != null) {
                                // The template's pixel extents replace the product size. Only
                                // their ratio reaches prepareSourceRect, so the unit does not
                                // matter here. If any lookup throws, the defaults from
                                // ProductUtils stay in use.
                                productWidthMM = target.getPx().getRight() - target.getPx().getLeft();
                                productHeightMM = target.getPx().getBottom() - target.getPx().getTop();
                                Log.i(TAG, "rotate: productWidthMM: " + productWidthMM + ", productHeightMM: " + productHeightMM);
                            }
                        }
                    } else {
                        Log.i(TAG, "rotate: ixriTra is null!");
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            RectF bounds = MediaUtils.decodeImageFileForSize(this, printItem.getPath());
            // If the image size cannot be read, the rotation is still stored, but the crop and the
            // pager are left as they were.
            if (bounds != null) {
                float expandMargin = 0;

                try {
                    if (!ProductUtils.isMPSSForSelectedProduct(this)) {
                        ai.ixritra.aibooks.products.item.Target product1stTarget = ProductUtils.getMPSSPhotoTarget(this, 0);
                        if (product1stTarget != null) {
                            // A negative x on the first MPSS target is treated as bleed and added
                            // on both sides. Example: x = -3 on a 150x100 target gives 156x106. A
                            // positive x is clamped to a margin of 0.
                            expandMargin = product1stTarget.getX() * -1.0f;
                            expandMargin = Math.max(expandMargin, 0.0f);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Portrait items get short/long (at most 1) and landscape items get long/short (at
                // least 1). Example: 150x100 gives 0.667 or 1.5. Non-rotatable products then
                // overwrite this with width/height exactly as given, whatever the orientation.
                if (printItem.isPortrait()) {
                    RectF cropRectPortrait = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                            bounds.width(), bounds.height(),
                            rotation,
                            (Math.min(productWidthMM + expandMargin + expandMargin,
                                    productHeightMM + expandMargin + expandMargin) *
                                    1.0f / Math.max(productWidthMM + expandMargin + expandMargin,
                                            productHeightMM + expandMargin + expandMargin)));
                    if (!product.getSpecifications().isRotatable()) {
                        cropRectPortrait = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                                bounds.width(), bounds.height(),
                                rotation,
                                ((productWidthMM * 1.0f + expandMargin + expandMargin) /
                                        (productHeightMM * 1.0f + expandMargin + expandMargin)));
                    }
                    printItem.setCropRect(cropRectPortrait);
                } else {
                    RectF cropRectLandscape = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                            bounds.width(), bounds.height(),
                            rotation,
                            (Math.max(productWidthMM + expandMargin + expandMargin,
                                    productHeightMM + expandMargin + expandMargin) *
                                    1.0f / Math.min(productWidthMM + expandMargin + expandMargin,
                                            productHeightMM + expandMargin + expandMargin)));
                    if (!product.getSpecifications().isRotatable()) {
                        cropRectLandscape = IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(),
                                bounds.width(), bounds.height(),
                                rotation,
                                ((productWidthMM * 1.0f + expandMargin + expandMargin) /
                                        (productHeightMM * 1.0f + expandMargin + expandMargin)));
                    }
                    printItem.setCropRect(cropRectLandscape);
                }
                photosAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Flip the photo currently shown.
     */
    private void flip() {
        Log.i(TAG, "flip: currentItem = " + currentItem);
        EditPhotoViewV2 photoView = (EditPhotoViewV2) viewPager.findViewWithTag(currentItem);
        if (photoView != null) {
            photoView.flip();
            PrintItem printItem = printItems.get(currentItem);
            // The stored flag is toggled on its own rather than read from the view. It stays in
            // step only while every flip goes through this method.
            printItem.setFlip(!printItem.isFlip());
        }
    }

    private ShortListedPhoto getShortListedPhotoForPath(String path) {
        for (ShortListedPhoto shortListedPhoto : shortListedPhotos) {
            // Returns the first match, or null when none is found. Every shortlisted photo must
            // have a non-null path.
            if (shortListedPhoto.getPath().equals(path)) {
                return shortListedPhoto;
            }
        }
        return null;
    }

    /**
     * Adds the photo to the shortlisted bottom bar.
     */
    private void addBottomBarItem(ShortListedPhoto shortListedPhoto) {
        Log.i(TAG, "addBottomBarItem: path = " + shortListedPhoto.getPath());
        // Placeholder items with an empty path never enter the bottom bar.
        if (!shortListedPhoto.getPath().isEmpty()) {
            // Duplicates are detected with equals() and ignored. Because the photo was absent
            // before the add, indexOf here always equals size - 1.
            if (!shortListedPhotos.contains(shortListedPhoto)) {
                shortListedPhotos.add(shortListedPhoto);
                int index = shortListedPhotos.indexOf(shortListedPhoto);
                shortlistedPhotosAdapter.notifyItemInserted(index);
            }
        }
    }

    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    private void updateFilterButtons(String selected) {
        Log.i(TAG, "updateFilterButtons: filterName = " + selected);
        // All four entries in filters must be set before this runs. A name matching none of the
        // four leaves every button unselected.
        for (CardView filter : filters) {
            filter.setSelected(false);
        }

        // The index order here must match the order the cards were stored in filters.
        if (selected.equals(MvEffects.Type.NONE.getName())) {
            filters[0].setSelected(true);
        } else if (selected.equals(MvEffects.Type.AUTOFIX.getName())) {
            filters[1].setSelected(true);
        } else if (selected.equals(MvEffects.Type.GRAYSCALE.getName())) {
            filters[2].setSelected(true);
        } else if (selected.equals(MvEffects.Type.SEPIA.getName())) {
            filters[3].setSelected(true);
        }
    }

    private void updateFilter(String filterName) {
        Log.i(TAG, "updateFilter: filterName = " + filterName);
        // currentItem must be a valid index into printItems.
        PrintItem printItem = printItems.get(currentItem);
        printItem.setFilterName(filterName);
        photosAdapter.notifyDataSetChanged();
    }

    /**
     * Set the UI according to the selection.
     */
    private void selectTab(ConstraintLayout tab, boolean selected) {
        for (int i = 0; i < tab.getChildCount(); i++) {
            View child = tab.getChildAt(i);
            child.setSelected(selected);
        }
    }

    private void validateFiles() {
        Log.i(TAG, "validateFiles:");

        List<PrintItem> missingFiles = new ArrayList<>();
        List<ShortListedPhoto> missigShortlistedFiles = new ArrayList<>();
        // Missing items are collected first and removed afterwards. Removing them inside the loop
        // would throw ConcurrentModificationException.
        for (PrintItem item : printItems) {
            File file = new File(item.getPath());
            if (!file.exists()) {
                missingFiles.add(item);
            }
        }

        for (ShortListedPhoto item : shortListedPhotos) {
            File file = new File(item.getPath());
            if (!file.exists()) {
                missigShortlistedFiles.add(item);
            }
        }

        Log.i(TAG, "validateFiles: missingFiles.size = " + missingFiles.size());
        if (missingFiles.size() > 0) {
            printItems.removeAll(missingFiles);
            photosAdapter.notifyDataSetChanged();
        }
        Log.i(TAG, "validateFiles: missigShortlistedFiles.size = " + missigShortlistedFiles.size());
        if (missigShortlistedFiles.size() > 0) {
            shortListedPhotos.removeAll(missigShortlistedFiles);
            shortlistedPhotosAdapter.notifyDataSetChanged();
        }

        Log.i(TAG, "validateFiles: printItems.size = " + printItems.size());
        Log.i(TAG, "validateFiles: shortListedPhotos.size = " + shortListedPhotos.size());

        // With no print items and no shortlisted photos left, there is nothing to edit, so the
        // activity closes.
        if (printItems.isEmpty()) {
            if (shortListedPhotos.isEmpty()) {
                finish();
            } else {
                // Only these print types seed a page from the first shortlisted photo and copy its
                // edit settings. Every other type gets a placeholder with an empty path and a
                // disabled Next button. saveProject and addBottomBarItem both skip placeholders.
                String printType = product.getPrintType();
                if (printType.equals("regularprint") || printType.equals("quikprints") || printType.equals("multiSPSS")
                    || printType.equals("calendar")) {
                    ShortListedPhoto shortListedPhoto = shortListedPhotos.get(0);
                    shortListedPhoto.setSelected(true);
                    shortlistedPhotosAdapter.notifyItemChanged(0);

                    PrintItem item = new PrintItem();
                    item.setPath(shortListedPhoto.getPath());
                    item.setFlip(shortListedPhoto.isFlip());
                    item.setRotation(shortListedPhoto.getRotation());
                    item.setPortrait(shortListedPhoto.isPortrait());
                    if (shortListedPhoto.getCropRect() != null) {
                        item.setCropRect(shortListedPhoto.getCropRect());
                    } else {
                        setCropRect(item, "validateFiles");
                    }
                    item.setFilterName(shortListedPhoto.getFilterName());
                    item.setBorderColor(shortListedPhoto.getBorderColor());
                    printItems.add(item);
                    photosAdapter.notifyDataSetChanged();
                } else {
                    PrintItem item = new PrintItem();
                    item.setPath("");
                    btnNext.setEnabled(false);
                    printItems.add(item);
                    photosAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void saveProject(final RenderCallback renderCallback) {
        Log.i(TAG, "saveProject: state = " + project.getState());
        try {
            // Text updates apply only to template SPSS products. Any failure is swallowed so the
            // save still goes ahead.
            if (ProductUtils.isTemplates(product)) {
                if (ProductUtils.isSPSS(product)) {
                    updateTextElement();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Placeholders with an empty path are filtered from a copy, so printItems itself keeps
        // them for the pager.
        List<PrintItem> toSave = new ArrayList<>(printItems);

        List<PrintItem> toRemove = new ArrayList<>();
        for (PrintItem item : printItems) {
            if (item.getPath().isEmpty()) {
                toRemove.add(item);
            }
        }

        toSave.removeAll(toRemove);
        Log.i(TAG, "saveProject: toRemove.size = " + toRemove.size());
        Log.i(TAG, "saveProject: toSave.size = " + toSave.size());
        Log.i(TAG, "saveProject: printItems.size = " + printItems.size());
        project.setPrintItems(toSave);

        // An empty project that was never stored is not written at all. One that was stored before
        // is marked DELETED instead. A non-empty NEW project is inserted and any other project is
        // updated.
        if (toSave.isEmpty()) {
            if (project.getState() != PrintProject.State.NEW) {
                project.setState(PrintProject.State.DELETED);
                PrintProjectDatabaseHelper.updateProject(project, this);
            }
        } else {
            if (project.getState() == PrintProject.State.NEW) {
                project.setState(PrintProject.State.SAVED);
                PrintProjectDatabaseHelper.saveProject(project, EditPhotosActivityV2.this);
            } else {
                project.setState(PrintProject.State.SAVED);
                PrintProjectDatabaseHelper.updateProject(project, EditPhotosActivityV2.this);
            }

            Log.i(TAG, "saveProject: project.getId: " + project.getId());

            // For mugs and photo blocks the caller is notified only from the render callback. For
            // all other products it is notified synchronously after the cover is written. In both
            // cases the bitmap passed is null, and the callback may be null.
            if (ProductUtils.isMug(product) || ProductUtils.isPhotoBlock(product)) {
                createProjectCoverWithRenderedImage(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmapRenderedImage) {
                        if (renderCallback != null) {
                            renderCallback.onRenderBitmapComplete(null);
                        }
                    }
                });
            } else {
                if (ProductUtils.isCalendar(product)) {
                    createProjectCoverForCalendar();
                } else if (ProductUtils.isMPSS(product)) {
                    if (product.getMop() == 1) {
                        createProjectCoverForMPSS();
                    } else {
                        createProjectCoverForMPSSV2();
                    }
                } else {
                    try {
                        if (product.getMop() == 1) {
                            createProjectCover();
                        } else {
                            createProjectCoverV2();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            }
        }
    }

    /**
     * Creates the cover image for the project from the product's square preview templates.
     */
    private void createProjectCover() {
        Log.i(TAG, "createProjectCover+");

        List<Preview> previews = product.getPreview();
        Log.i(TAG, "createProjectCover: rotatable = " + product.getSpecifications().isRotatable());
        if (previews != null) {
            for (Preview preview : previews) {
                Log.i(TAG, "createProjectCover: preview type = " + preview.getType());
                // Only "square" previews produce a cover. Each one found rewrites the same cover
                // file.
                if (preview.getType().equals("square")) {
                    Log.i(TAG, "createProjectCover: preview bg = " + preview.getSource());
                    File file = new File(getFilesDir(), preview.getSource());

                    if (printItems.size() > 0) {
                        PrintItem item = printItems.get(0);

                        // The item's orientation picks the portrait or landscape background when
                        // one is defined. The asset fallback always uses the generic source.
                        if (item.isPortrait() && preview.getPortrait() != null) {
                            file = new File(getFilesDir(), preview.getPortrait().getSource());
                        } else if (!item.isPortrait() && preview.getLandscape() != null) {
                            file = new File(getFilesDir(), preview.getLandscape().getSource());
                        }
                    }

                    Bitmap bg = null;
                    if (file.exists()) {
                        bg = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        try {
                            InputStream ims = getAssets().open("preview/" + preview.getSource());
                            bg = BitmapFactory.decodeStream(ims);
                        } catch (Exception e) {
                            Log.i(TAG, "createProjectCover: load from assets failed " + e.getMessage());
                        }
                    }

                    // If no background decodes, no cover file is written.
                    if (bg != null) {
                        Log.i(TAG, "createProjectCover: background size = " + bg.getWidth() + " x " + bg.getHeight());
                        Bitmap imgWithBg = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvasWithBg = new Canvas();
                        canvasWithBg.setBitmap(imgWithBg);

                        canvasWithBg.drawBitmap(bg, 0, 0, null);

                        if (printItems.size() > 0) {
                            if (preview.getTargets() != null) {
                                // With several targets and exactly one item per target, each item
                                // goes to its own target. Otherwise every item is drawn into
                                // target 0, each on top of the last.
                                if (preview.getTargets().size() > 1) {
                                    for (int i = 0; i < printItems.size(); i++) {
                                        ai.ixritra.aibooks.products.item.Target target = null;
                                        if (preview.getTargets().size() == printItems.size()) {
                                            target = preview.getTargets().get(i);
                                            setUserImage(i, false);
                                        } else {
                                            target = preview.getTargets().get(0);
                                            setUserImage(currentItem, false);
                                        }

                                        drawUserImage(preview, printItems.get(i), target, bg, canvasWithBg);
                                    }
                                } else {
                                    ai.ixritra.aibooks.products.item.Target target = preview.getTargets().get(0);
                                    setUserImage(0, false);
                                    drawUserImage(preview, printItems.get(0), target, bg, canvasWithBg);
                                }
                            }
                        }

                        try {
                            File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                            Log.i(TAG, "createProjectCover: coverPath = " + coverPath.getAbsolutePath());
                            FileOutputStream out = new FileOutputStream(coverPath);
                            // JPEG quality 90, overwriting any earlier cover at the project's
                            // cover path.
                            imgWithBg.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG, "createProjectCover: completed.");
                    }
                }
            }
        }
    }


    /**
     * Composes one photo onto bgCanvas through a full-size layer, so masking and shadow work touch
     * only the photo and never the background. The passed target and the preview's rotate are
     * replaced by the item orientation's own settings when the preview defines them.
     */
    private void drawUserImage(Preview preview, PrintItem item, ai.ixritra.aibooks.products.item.Target target, Bitmap bgBitmap, Canvas bgCanvas) {
        Log.i(TAG, "drawUserImage:");
        float rotate = preview.getRotate();
        boolean addShadows = preview.isAddShadows();
        boolean portraitPreviewDefined = false;
        boolean landscapePreviewDefined = false;

        // The two flags record which per-orientation setting was used, so the 90° swap below
        // applies only when the item's own orientation has no setting.
        if (item.isPortrait() && preview.getPortrait() != null) {
            target = preview.getPortrait().getTarget();
            rotate = preview.getPortrait().getRotate();
            portraitPreviewDefined = true;
        } else if (!item.isPortrait() && preview.getLandscape() != null) {
            target = preview.getLandscape().getTarget();
            rotate = preview.getLandscape().getRotate();
            landscapePreviewDefined = true;
        }

        if (userBitmap != null && target != null) {
            Log.i(TAG, "drawUserImage: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

            Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
            Log.i(TAG, "drawUserImage: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

            Rect targetRect = new Rect((int) target.getX(), (int) target.getY(), (int) (target.getX() + target.getWidth()), (int) (target.getY() + target.getHeight()));
            Log.i(TAG, "drawUserImage: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

            int tCenterX = (int) (target.getX() + target.getWidth() / 2f);
            int tCenterY = (int) (target.getY() + target.getHeight() / 2f);

            boolean rotate90 = false;
            boolean rotatable = product.getSpecifications().isRotatable();
            String defaultOrientation = preview.getDefaultOrientation();
            // && binds tighter than ||. A swap is needed only when the default orientation differs
            // from the item's and no override exists for the item's orientation.
            // defaultOrientation must be non-null here.
            if (defaultOrientation.equals("portrait") && !item.isPortrait() && !landscapePreviewDefined || defaultOrientation.equals("landscape") && item.isPortrait() && !portraitPreviewDefined) {
                rotate90 = true;
            }
            Log.i(TAG, "drawUserImage: rotatable = " + rotatable);
            Log.i(TAG, "drawUserImage: defaultOrientation = " + defaultOrientation);
            Log.i(TAG, "drawUserImage: portraitPreviewDefined = " + portraitPreviewDefined);
            Log.i(TAG, "drawUserImage: landscapePreviewDefined = " + landscapePreviewDefined);
            Log.i(TAG, "drawUserImage: needToRotate = " + rotate90);
            Rect tRect = new Rect();
            if (rotatable && rotate90) {
                // Swaps width and height about the same center. For example, a target at 100,50 of
                // size 200x100 has center 200,100 and becomes 150,0,250,200, which is 100 wide and
                // 200 tall. Integer halving drops a pixel on odd sizes.
                tRect.set(tCenterX - targetRect.height() / 2, tCenterY - targetRect.width() / 2, tCenterX + targetRect.height() / 2, tCenterY + targetRect.width() / 2);
            } else {
                tRect.set(targetRect);
            }
            // Same size as bgBitmap so the layer can be drawn back at 0,0 without offset.
            Bitmap fgBitmap = Bitmap.createBitmap(bgBitmap.getWidth(), bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas fgCanvas = new Canvas();
            fgCanvas.setBitmap(fgBitmap);
            Paint fgPaint = new Paint();

            String editMethod = product.getEditMethod();
            Log.i(TAG, "drawUserImage: editMethod = " + editMethod);
            if (editMethod.equalsIgnoreCase("surface")) {
                if (addShadows) {
                    fgPaint.setColor(Color.GRAY);
                    fgPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                    Rect rectShadows = new Rect(tRect);
                    rectShadows.offset(5, 5);
                    fgCanvas.drawRect(rectShadows, fgPaint);
                    // Clears the blur and gray so the surface fill below stays sharp.
                    fgPaint.reset();
                }

                int surfaceColor = ProductUtils.getSurfaceBackgroundColor(product);
                if (surfaceColor != 0) {
                    fgPaint.setColor(surfaceColor);
                    fgCanvas.drawRect(tRect, fgPaint);
                }
                int sx, sy, sw, sh;
                // Landscape items on rotatable products read the X/Y offsets and width/height
                // ratios crosswise. For a 200x100 rect with xOffset 0.1, yOffset 0.2, widthRatio
                // 0.8 and heightRatio 0.6, this gives sx=40, sy=10, sw=120, sh=80.
                if (product.getSpecifications().isRotatable() && !item.isPortrait()) {
                    // rotate surface
                    sx = (int) (tRect.width() * ProductUtils.getTargetYOffset(product));
                    sy = (int) (tRect.height() * ProductUtils.getTargetXOffset(product));
                    sw = (int) (tRect.width() * ProductUtils.getTargetHeightRatio(product));
                    sh = (int) (tRect.height() * ProductUtils.getTargetWidthRatio(product));
                } else {
                    // no rotation
                    sx = (int) (tRect.width() * ProductUtils.getTargetXOffset(product));
                    sy = (int) (tRect.height() * ProductUtils.getTargetYOffset(product));
                    sw = (int) (tRect.width() * ProductUtils.getTargetWidthRatio(product));
                    sh = (int) (tRect.height() * ProductUtils.getTargetHeightRatio(product));
                }
                // From here tRect is the inner print area of the surface, and every later draw
                // uses it.
                tRect.set(tRect.left + sx, tRect.top + sy, tRect.left + sx + sw, tRect.top + sy + sh);
                Log.i(TAG, "drawUserImage: targetRectPreview = " + tRect.width() + " x " + tRect.height());
            }

            Bitmap overlayMask = getOverlayMask(item.isPortrait());
            if (overlayMask == null) {
                // For "surface" the shadow was already drawn under the surface fill, so it is
                // drawn here only for other edit methods.
                if (!editMethod.equalsIgnoreCase("surface") && addShadows) {
                    fgPaint.setColor(Color.GRAY);
                    fgPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                    Rect rectShadows = new Rect(tRect);
                    rectShadows.offset(5, 5);
                    fgCanvas.drawRect(rectShadows, fgPaint);
                }
                fgCanvas.drawBitmap(userBitmap, sourceRect, tRect, null);
            } else {
                // The photo and mask are drawn under the same rotation so the mask lines up with
                // the photo. restore keeps the rotation off later draws.
                fgCanvas.save();

                fgCanvas.rotate(rotate, tRect.centerX(), tRect.centerY());

                fgCanvas.drawBitmap(userBitmap, sourceRect, tRect, null);
                // DST_IN keeps what is already inside tRect (photo, and any surface fill) only
                // where the mask has alpha. Pixels outside tRect are not touched.
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                fgCanvas.drawBitmap(overlayMask, null, tRect, fgPaint);

                fgCanvas.restore();
            }

            if (overlayMask != null) {
                Bitmap bmpShadows = Bitmap.createBitmap(fgBitmap.getWidth(), fgBitmap.getHeight(), Bitmap.Config.ALPHA_8);
                Canvas csd = new Canvas(bmpShadows);
                // With an empty ALPHA_8 destination, SRC_OUT copies the layer's alpha unchanged,
                // giving the masked shape's silhouette.
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                csd.drawBitmap(fgBitmap, 0, 0, fgPaint);
                BlurMaskFilter blurMask = new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL);
                // Drops SRC_OUT before drawing onto bgCanvas, where it would cut into the
                // background. An ALPHA_8 bitmap is tinted with the paint color, so the blurred
                // silhouette comes out black.
                fgPaint.reset();
                fgPaint.setAntiAlias(true);
                fgPaint.setColor(Color.BLACK);
                fgPaint.setMaskFilter(blurMask);
                fgPaint.setFilterBitmap(true);
                bgCanvas.drawBitmap(bmpShadows, 0, 0, fgPaint);
            }

            // Drawn after the shadow so the shadow stays underneath the photo.
            bgCanvas.drawBitmap(fgBitmap, 0, 0, null);
        }
    }

    /**
     * For each "square" preview, draws its background, page surfaces and photos, then writes a
     * JPEG. Every square preview writes to the same cover path, so the last one drawn is what
     * remains.
     */
    private void createProjectCoverForMPSS() {
        try {
            Log.i(TAG, "createProjectCoverForMPSS+");
            List<Preview> previews = product.getPreview();
            Log.i(TAG, "createProjectCoverForMPSS: rotatable = " + product.getSpecifications().isRotatable());
            if (previews == null) return;
            for (Preview preview : previews) {
                Log.i(TAG, "createProjectCoverForMPSS: preview type = " + preview.getType());
                if (preview.getType().equals("square")) {
                    Log.i(TAG, "createProjectCoverForMPSS: preview bg = " + preview.getSource());
                    // A file in the app's files dir takes precedence over the bundled asset under
                    // "preview/".
                    File previewImg = new File(getFilesDir(), preview.getSource());
                    Bitmap previewImgBitmap;

                    float rotate = preview.getRotate();
                    boolean addShadows = preview.isAddShadows();
                    if (previewImg.exists()) {
                        previewImgBitmap = BitmapFactory.decodeFile(previewImg.getAbsolutePath());
                    } else {
                        try {
                            previewImgBitmap = BitmapFactory.decodeStream(getAssets().open("preview/" + preview.getSource()));
                        } catch (Exception e) {
                            Log.i(TAG, "createProjectCoverForMPSS: load from assets failed " + e.getMessage());
                            previewImgBitmap = null;
                        }
                    }
                    // A preview whose image cannot be decoded is skipped and writes no cover.
                    if (previewImgBitmap == null) continue;
                    Log.i(TAG, "createProjectCoverForMPSS: background size = " + previewImgBitmap.getWidth() + " x " + previewImgBitmap.getHeight());

                    Bitmap bgBitmap = Bitmap.createBitmap(previewImgBitmap.getWidth(), previewImgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas bgCanvas = new Canvas();
                    bgCanvas.setBitmap(bgBitmap);
                    bgCanvas.drawBitmap(previewImgBitmap, 0, 0, null);

                    if (printItems.size() > 0) {
                        ProductUtils.getMPSSNumOfMaxPages(product);
                        // Must be positive. Zero makes i / photosPerPages below throw, and the
                        // outer catch then abandons the cover.
                        int photosPerPages = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                        int surfaceIndex = 0;

                        String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                        Log.i(TAG, "createProjectCoverForMPSS: surfaceBGColor: " + surfaceBGColor);

                        try {
                            // When a photo book is set, the engine's background color replaces the
                            // product's. Any failure keeps the product color. For example,
                            // 0xFF336699 becomes "#ff336699", which parseColor reads as #AARRGGBB.
                            if (ixriTra != null) {
                                int bgColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, 0, false);
                                surfaceBGColor = "#" + Integer.toHexString(bgColor);
                                Log.i(TAG, "createProjectCover: new surfaceBGColor: " + surfaceBGColor);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        for (int i = 0; i < printItems.size(); i++) {
                            try {
                                // first photo of each page: paint that page's surface
                                if (surfaceBGColor != null && ((i % photosPerPages) == 0)) {
                                    Log.i(TAG, "createProjectCoverForMPSS: i: " + i + ", surfaceIndex: " + surfaceIndex);
                                    ai.ixritra.aibooks.products.item.Target surfaceTarget = preview.getTargets().get(surfaceIndex);
                                    int sx0 = (int) surfaceTarget.getX();
                                    int sy0 = (int) surfaceTarget.getY();
                                    int sx1 = (int) (sx0 + surfaceTarget.getWidth());
                                    int sy1 = (int) (sy0 + surfaceTarget.getHeight());
                                    Rect surfaceTargetRect = new Rect(sx0, sy0, sx1, sy1);
                                    Log.i(TAG, "createProjectCoverForMPSS: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);

                                    Paint bgPaint = new Paint();
                                    bgPaint.setColor(Color.parseColor(surfaceBGColor)); // set surface color
                                    if (addShadows) {
                                        bgPaint.setShadowLayer(8.0f, 3, 3, Color.GRAY);
                                    }
                                    bgCanvas.drawRect(surfaceTargetRect, bgPaint);
                                    surfaceIndex += 1;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            PrintItem item = printItems.get(i);

                            Log.i(TAG, "createProjectCoverForMPSS: path = " + item.getPath());

                            // The photo is read from the userBitmap field after this call. When it
                            // is null, the slot keeps only its surface.
                            setUserImage(i, false);
                            if (userBitmap != null) {
                                Log.i(TAG, "createProjectCoverForMPSS: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                Log.i(TAG, "createProjectCoverForMPSS: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                // The preview needs a target for every page. A missing one throws
                                // outside the inner try and abandons the cover without writing it.
                                ai.ixritra.aibooks.products.item.Target target = preview.getTargets().get(i / photosPerPages);

                                Relative photoRelative = ProductUtils.getMPSSPhotoRelative(product, i % photosPerPages);
                                // The relative values are fractions of the page target, and sw/sh
                                // are right/bottom edges, not sizes. A target at 100,200 of size
                                // 400x300 with relative 0.1,0.2,0.5,0.5 gives 140,260,340,410.
                                int sx = (int) (target.getX() + photoRelative.getX() * target.getWidth());
                                int sy = (int) (target.getY() + photoRelative.getY() * target.getHeight());
                                int sw = (int) (sx + photoRelative.getWidth() * target.getWidth());
                                int sh = (int) (sy + photoRelative.getHeight() * target.getHeight());

                                Rect targetRect = new Rect(sx, sy, sw, sh);
                                Log.i(TAG, "createProjectCoverForMPSS: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                // A fresh full-size layer per photo keeps DST_IN from masking
                                // earlier photos or the surface.
                                Bitmap fgBitmap = Bitmap.createBitmap(previewImgBitmap.getWidth(), previewImgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas fgCanvas = new Canvas();
                                fgCanvas.setBitmap(fgBitmap);

                                Paint fgPaint = new Paint();
                                Bitmap overlayMask = getOverlayMask(item.isPortrait());
                                if (overlayMask == null) {
                                    fgCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                } else {
                                    fgCanvas.save();
                                    fgCanvas.rotate(rotate, targetRect.centerX(), targetRect.centerY());
                                    fgCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                    fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                    fgCanvas.drawBitmap(overlayMask, null, targetRect, fgPaint);
                                    fgCanvas.restore();
                                }

                                bgCanvas.drawBitmap(fgBitmap, 0, 0, null);
                            }
                        }
                    }

                    try {
                        File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                        Log.i(TAG, "createProjectCoverForMPSS: coverPath = " + coverPath.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(coverPath);
                        // JPEG keeps no alpha, so transparent areas are flattened.
                        bgBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "createProjectCoverForMPSS: completed.");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the project cover as a JPEG: background, then the product surface, then either the
     * rendered template or each MPSS photo. Any throwable while drawing aborts without writing, so
     * an existing cover file is left untouched.
     */
    private void createProjectCoverForMPSSV2() {
        Bitmap bitmap = null;
        Canvas canvas = null;
        try {
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews == null) {
                return;
            }
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            Log.i(TAG, "createProjectCoverForMPSSV2: rotatable = " + product.getSpecifications().isRotatable());
            if (thumbnail == null) {
                return;
            }
            Background background = thumbnail.getBackground();
            Bitmap bmpBackground = null;
            int bgColor = Color.WHITE;
            Log.i(TAG, "createProjectCoverForMPSSV2: preview bg = " + background.getSource());
            if (background.getSource() != null) {
                File bgFile = new File(getFilesDir(), background.getSource());
                if (bgFile.exists()) {
                    bmpBackground = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                    bgColor = Color.WHITE;
                } else {
                    // Without a background file a blank 1080x1080 canvas is used and the thumbnail
                    // colour fills it.
                    bmpBackground = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                    bgColor = Color.parseColor(background.getColor());
                }
            } else {
                bmpBackground = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                bgColor = Color.parseColor(background.getColor());
            }
            if (bmpBackground == null) {
                return;
            }
            Log.i(TAG, "createProjectCoverForMPSSV2: background size = " + bmpBackground.getWidth() + " x " + bmpBackground.getHeight());
            bitmap = Bitmap.createBitmap(bmpBackground.getWidth(), bmpBackground.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas();
            canvas.setBitmap(bitmap);
            Paint paint = new Paint();
            paint.setColor(bgColor);
            // The fill goes down before the background bitmap so transparent areas of that bitmap
            // show the colour. This also keeps the saved JPEG opaque.
            canvas.drawRect(0f, 0f, bmpBackground.getWidth(), bmpBackground.getHeight(), paint);
            canvas.drawBitmap(bmpBackground, 0f, 0f, null);

            //Draw the surface
            TargetV2 surfaceTarget = new TargetV2();
            if (overlaysPreviews.getOverlay() != null) {
                surfaceTarget = overlaysPreviews.getOverlay().getTarget();
            } else {
                float productWidthForProduct = ProductUtils.getWidthMMForProduct(product);
                float getHeightMMForProduct = ProductUtils.getHeightMMForProduct(product);
                Log.i(TAG, "createProjectCoverForMPSSV2: product width = " + productWidthForProduct + " height = " + getHeightMMForProduct);
                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                Log.i(TAG, "createProjectCoverForMPSSV2: defaultOrientation = " + defaultOrientation);
                // Fallback surface is 75% of the background on the long side, keeping the
                // product's mm aspect ratio, in fractions of background width and height. Example:
                // landscape 200x150 mm gives width 0.75 and height 150*0.75/200 = 0.5625.
                if (defaultOrientation.equals("landscape")) {
                    surfaceTarget.setWidth(0.75f);
                    surfaceTarget.setHeight((getHeightMMForProduct * 0.75f) / productWidthForProduct);
                } else {
                    surfaceTarget.setHeight(0.75f);
                    surfaceTarget.setWidth((productWidthForProduct * 0.75f) / getHeightMMForProduct);
                }
                // Centres the surface. With the example above, x = 0.5 - 0.375 = 0.125 and y = 0.5
                // - 0.28125 = 0.21875.
                surfaceTarget.setX(0.5f - surfaceTarget.getWidth() / 2);
                surfaceTarget.setY(0.5f - surfaceTarget.getHeight() / 2);
                Log.i(TAG, "createProjectCoverForMPSSV2: surfaceTarget = " + surfaceTarget);
            }

            if (ProductUtils.isTemplates(product)) {    //Templates
                PreviewV2 previewV2 = overlaysPreviews.getPreview();
                // If any template input is missing only a log line is written, and the cover is
                // still saved with the background alone.
                if (previewV2 == null || previewV2.getTargets() == null || previewV2.getTargets().size() <= 0) {
                    Log.i(TAG, "createProjectCoverForMPSSV2: preview is null!");
                } else if (ixriTra == null) {
                    Log.i(TAG, "createProjectCoverForMPSSV2: ixriTra is null!");
                } else if (templateResponse == null || surfaceTarget == null) {
                    Log.i(TAG, "createProjectCoverForMPSSV2: templateResponse or surfaceTarget is null!");
                } else {
                    int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                    // The offscreen surface is screen-wide, with its height following the target's
                    // aspect ratio. Example: 1080 px wide with target 0.75 x 0.5625 gives 810 px
                    // high.
                    int surfaceHeight = (int) ((surfaceWidth * (surfaceTarget.getHeight() * 1.0f / (surfaceTarget.getWidth() * 1.0f))));
                    Log.i(TAG, "createProjectCoverForMPSSV2: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvasSurface = new Canvas();
                    canvasSurface.setBitmap(bitmapSurface);
                    // The flag is true only for the duration of this template draw.
                    isSaveCover = true;
                    drawSurfaceWithTemplate(templateResponse, canvasSurface);
                    isSaveCover = false;

                    Rect surfaceTargetRect = new Rect();
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * bmpBackground.getWidth());
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * bmpBackground.getHeight());
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * bmpBackground.getWidth());
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * bmpBackground.getHeight());
                    Log.i(TAG, "createProjectCoverForMPSSV2: surfaceTargetRect: " + surfaceTargetRect);

                    if (bitmapSurface != null) {
                        // A null source rect scales the whole rendered surface into the target
                        // rectangle on the background.
                        canvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForMPSSV2: bitmapSurface is null!");
                    }
                }
            } else if (printItems.size() > 0) { //MPSS
                ProductUtils.getMPSSNumOfMaxPages(product);
                int mpssPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                int surfaceIndex = 0;
                Log.i(TAG, "createProjectCoverForMPSSV2: surfaceBGColor: " + surfaceBGColor);

                // Prefer the background color from the photo book engine when a photo book is loaded.
                try {
                    if (ixriTra != null) {
                        // Replaces the product's surface colour with the engine's colour for index
                        // 0, as a hex ARGB string for Color.parseColor. If this fails, the product
                        // colour is kept.
                        surfaceBGColor = "#" + Integer.toHexString(IxriTraUiEngine.getInstance().getBackgroundColor(this, 0, false));
                        Log.i(TAG, "createProjectCover: new surfaceBGColor: " + surfaceBGColor);
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }

                for (int i = 0; i < printItems.size(); i++) {
                    // A failure while drawing the surface is logged and the photos are still drawn.
                    try {
                        // The surface is painted only on the first item of each page. Every page
                        // uses the same rectangle, so each new page's surface paints over the
                        // previous page's photos and the last page stays visible.
                        if (surfaceBGColor != null && (i % mpssPhotosPerPage) == 0) {
                            //surface
                            Log.i(TAG, "createProjectCoverForMPSSV2: i: " + i + ", surfaceIndex: " + surfaceIndex);
                            int left = (int) (surfaceTarget.getX() * bmpBackground.getWidth());
                            int top = (int) (surfaceTarget.getY() * bmpBackground.getHeight());
                            int right = (int) (left + (surfaceTarget.getWidth()) * bmpBackground.getWidth());
                            int bottom = (int) (top + (surfaceTarget.getHeight()) * bmpBackground.getHeight());
                            Rect surfaceTargetRect = new Rect(left, top, right, bottom);
                            Log.i(TAG, "createProjectCoverForMPSSV2: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                            Paint surfacePaint = new Paint();
                            surfacePaint.setColor(Color.parseColor(surfaceBGColor));
                            if (surfaceTarget.isAddShadows()) {
                                // The shadow is added only when the surface target asks for it.
                                surfacePaint.setShadowLayer(8,3,3,Color.GRAY);
                            }
                            canvas.drawRect(surfaceTargetRect, surfacePaint);

                            surfaceIndex++;
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }

                    //Draw photos
                    PrintItem printItem = printItems.get(i);
                    Log.i(TAG, "createProjectCoverForMPSSV2: path = " + printItem.getPath());

                    // The photo is read from userBitmap after this call. A null bitmap skips the
                    // item, but its page surface has already been drawn.
                    setUserImage(i, false);
                    if (userBitmap == null) {
                        continue;
                    }
                    Log.i(TAG, "createProjectCoverForMPSSV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                    Log.i(TAG, "createProjectCoverForMPSSV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                    // Photo slot is picked by position within the page and given relative to the
                    // surface. It is then mapped to background pixels. Example: surface x 0.125
                    // and width 0.75, slot x 0.5, 1080 px background gives left = (0.125 + 0.375)
                    // * 1080 = 540.
                    Relative mpssPhotoRelative = ProductUtils.getMPSSPhotoRelative(product, i % mpssPhotosPerPage);
                    int left = (int) ((surfaceTarget.getX() + mpssPhotoRelative.getX() * surfaceTarget.getWidth()) * bmpBackground.getWidth());
                    int top = (int) ((surfaceTarget.getY() + mpssPhotoRelative.getY() * surfaceTarget.getHeight()) * bmpBackground.getHeight());
                    int right = (int) (left + mpssPhotoRelative.getWidth() * surfaceTarget.getWidth() * bmpBackground.getWidth());
                    int bottom = (int) (top + mpssPhotoRelative.getHeight() * surfaceTarget.getHeight() * bmpBackground.getHeight());
                    
                    Rect targetRect = new Rect(left, top, right, bottom);
                    Log.i(TAG, "createProjectCoverForMPSSV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                    //for mask
                    Bitmap overlayMask;
                    Paint photoPaint;
                    {
                        // Each photo gets its own full-size layer so the DST_IN mask below cuts
                        // only this photo, not the background and earlier photos already on the
                        // main canvas.
                        Bitmap bitmapPhoto = Bitmap.createBitmap(bmpBackground.getWidth(), bmpBackground.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvasPhoto = new Canvas();
                        canvasPhoto.setBitmap(bitmapPhoto);

                        photoPaint = new Paint();
                        overlayMask = getOverlayMask(printItem.isPortrait());
                        if (overlayMask == null) {
                            canvasPhoto.drawBitmap(userBitmap, sourceRect, targetRect, null);
                        } else {
                            //photo with mask
                            canvasPhoto.save();
                            // Rotation is applied only in the masked path and turns the photo and
                            // the mask together about the slot centre. save/restore keeps it off
                            // later draws.
                            canvasPhoto.rotate(surfaceTarget.getRotate(), targetRect.centerX(), targetRect.centerY());
                            canvasPhoto.drawBitmap(userBitmap, sourceRect, targetRect, null);
                            // DST_IN keeps photo pixels only where the mask is opaque, clipping
                            // the photo to the mask shape.
                            photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvasPhoto.drawBitmap(overlayMask, null, targetRect, photoPaint);
                            canvasPhoto.restore();
                        }
                        canvas.drawBitmap(bitmapPhoto, 0, 0, null);
                    }
                }

            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            return;
        }

        //save as cover file
        if (bitmap != null) {
            try {
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForMPSSV2: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream outputStream = new FileOutputStream(coverFile);
                // JPEG at quality 90. The canvas was fully painted with the background colour, so
                // there is no transparency to lose.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.i(TAG, "createProjectCoverForMPSSV2: completed.");
    }

    /**
     * Builds a 512 x 512 cover in three layers: the cropped background, then the product mask,
     * then the rendered model. It writes the result as a quality 90 JPEG to the project's cover
     * path. Any failure is only logged.
     */
    private void createProjectCoverWithRenderedImage(RenderCallback rc){
        Log.i(TAG, "createProjectCoverWithRenderedImage+");
        try {
            final Bitmap coverBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas();
            c.setBitmap(coverBitmap);

            if (currentModel == ModelType.MUG) {
                try {
                    // crop the background to a centered square before scaling it to the cover size
                    bitmapMugBg = Bitmap.createBitmap(bitmapMugBg, 0, bitmapMugBg.getHeight() / 2 - bitmapMugBg.getWidth() / 2,
                            bitmapMugBg.getWidth(), bitmapMugBg.getWidth());
                    // Scaling happens after the square crop so the 512 x 512 result is not
                    // stretched. A 1000 x 1600 source crops at y = 300 to 1000 x 1000 first.
                    bitmapMugBg = Bitmap.createScaledBitmap(bitmapMugBg, 512, 512, true);
                    if (bitmapMugBg != null) {
                        c.drawBitmap(bitmapMugBg, 0, 0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Each layer has its own try, so a failed background still lets the mask be drawn.
                // A front-only mug uses the centre mask, and any other mug uses the left mask.
                try {
                    if (ProductUtils.isFrontOnlyMug(this)) {
                        bitmapMugMaskCenter = Bitmap.createScaledBitmap(bitmapMugMaskCenter, 512, 512, true);
                        if (bitmapMugMaskCenter != null) {
                            c.drawBitmap(bitmapMugMaskCenter, 0, 0, null);
                        }
                    } else {
                        bitmapMugMaskLeft = Bitmap.createScaledBitmap(bitmapMugMaskLeft, 512, 512, true);
                        if (bitmapMugMaskLeft != null) {
                            c.drawBitmap(bitmapMugMaskLeft,
                                    0, 0, null);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    // The same centered square crop as the mug background. If the bitmap is wider
                    // than tall, the y offset goes negative, createBitmap throws, and the catch
                    // skips the background.
                    bitmapPhotoBlockBg = Bitmap.createBitmap(bitmapPhotoBlockBg, 0, bitmapPhotoBlockBg.getHeight() / 2 - bitmapPhotoBlockBg.getWidth() / 2,
                            bitmapPhotoBlockBg.getWidth(), bitmapPhotoBlockBg.getWidth());
                    bitmapPhotoBlockBg = Bitmap.createScaledBitmap(bitmapPhotoBlockBg, 512, 512, true);
                    if(bitmapPhotoBlockBg != null) {
                        c.drawBitmap(bitmapPhotoBlockBg, 0, 0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    // A null item falls to the landscape mask. An out-of-range currentItem throws
                    // here, and the catch leaves the cover without a mask.
                    if(printItems.get(currentItem) != null && printItems.get(currentItem).isPortrait()) {
                        bitmapPhotoBlockMaskPortrait = Bitmap.createScaledBitmap(bitmapPhotoBlockMaskPortrait, 512, 512, true);
                        if(bitmapPhotoBlockMaskPortrait != null) {
                            c.drawBitmap(bitmapPhotoBlockMaskPortrait, 0, 0, null);
                        }
                    }else {
                        bitmapPhotoBlockMaskLandscape = Bitmap.createScaledBitmap(bitmapPhotoBlockMaskLandscape, 512, 512, true);
                        if(bitmapPhotoBlockMaskLandscape != null) {
                            c.drawBitmap(bitmapPhotoBlockMaskLandscape, 0, 0, null);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // rc is called only from the render callbacks. So if printItems is empty, or ixriTra
            // or templateResponse is null, no cover file is written and rc is never called.
            if(ProductUtils.isTemplates(product) && currentModel == ModelType.MUG){
                OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
                if(overlaysPreviews != null){
                    PreviewV2 preview = overlaysPreviews.getPreview();
                    if(preview != null){
                        Log.i(TAG, "startMugPreviewWithTemplate: preview bg = " + preview.getSource());

                        if(printItems.size() > 0){
                            if(ixriTra != null) {
                                if (templateResponse != null) {
                                    int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                                    // The template surface keeps the preview's aspect ratio at
                                    // screen width. For example, width 1080 with a 200 x 100
                                    // preview gives a height of 540.
                                    int surfaceHeight = (int)(surfaceWidth * (preview.getHeight() * 1f / (preview.getWidth() * 1f)));

                                    Log.i(TAG, "startMugPreviewWithTemplate: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);

                                    Bitmap backgroundBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);

                                    Canvas canvas = new Canvas();
                                    canvas.setBitmap(backgroundBitmap);

                                    drawSurfaceWithTemplate(templateResponse, canvas);

                                    // The face defaults to FRONT. Front-only mugs render the
                                    // CENTRE face, and an exception from the check keeps FRONT.
                                    ModelType.MugFace currentFace = ModelType.MugFace.FRONT;
                                    try {
                                        if (currentModel == ModelType.MUG) {
                                            if (ProductUtils.isFrontOnlyMug(this)) {
                                                currentFace = ModelType.MugFace.CENTRE;
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }

                                    MvModelEngine.getModelBitmap(this,
                                            backgroundBitmap,
                                            0,
                                            0,
                                            backgroundBitmap.getWidth(),
                                            backgroundBitmap.getHeight(),
                                            currentModel,
                                            currentFace,
                                            Double.valueOf(preview.getWidth()).floatValue(),
                                            Double.valueOf(preview.getHeight()).floatValue(),
                                            Double.valueOf(preview.getDiameter()).floatValue(),
                                            new RenderCallback() {
                                                @Override
                                                public void onRenderBitmapComplete(Bitmap bitmapRendered) {
                                                    try {
                                                        if (bitmapRendered != null) {
                                                            bitmapRendered = Bitmap.createScaledBitmap(bitmapRendered, 512, 512, true);
                                                        }
                                                        if (bitmapRendered != null) {
                                                            c.drawBitmap(bitmapRendered, 0, 0, null);
                                                        }

                                                        try {
                                                            // Overwrites the project's cover file each time a
                                                            // cover is rendered.
                                                            File cover = new File(project.getCoverFilePath(getApplicationContext()));
                                                            Log.i(TAG, "createProjectCoverWithRenderedImage: coverPath = " + cover.getAbsolutePath());
                                                            FileOutputStream fos = new FileOutputStream(cover);
                                                            coverBitmap.compress(Bitmap.CompressFormat.JPEG,
                                                                    90,
                                                                    fos);
                                                            fos.close();
                                                        } catch (final Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        if (rc != null) {
                                                            rc.onRenderBitmapComplete(null);
                                                        }

                                                        if (coverBitmap != null && !coverBitmap.isRecycled()) {
                                                            coverBitmap.recycle();
                                                        }
                                                    } catch (final Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                }
                            }else {
                                Log.i(TAG, "createProjectCoverWithRenderedImage: ixriTra is null!");
                            }
                        }
                    }
                }
            }else {
                // Called before userBitmap is read by getModelBitmap below.
                setUserImage(currentItem, true);
                // Width and height come from the first preview entry without a check. A null or
                // empty preview list throws here, and the outer catch skips the cover entirely.
                float mugPhotoWidthMM = product.getPreview().get(0).getWidth().floatValue();
                float mugPhotoHeightMM = product.getPreview().get(0).getHeight().floatValue();
                // Fallback diameter in mm, used when the first preview has no diameter.
                float mugDiameterMM = 80;
                Log.i(TAG, "createProjectCoverWithRenderedImage: product.getName(): " + product.getName());
                if(product.getPreview() != null && product.getPreview().size() > 0 &&
                        product.getPreview().get(0) != null && product.getPreview().get(0).getDiameter() != null){
                    mugDiameterMM = product.getPreview().get(0).getDiameter().floatValue();
                    Log.i(TAG, "createProjectCoverWithRenderedImage: mugDiameterMM: " + mugDiameterMM);
                }else {
                    Log.i(TAG, "createProjectCoverWithRenderedImage: product.getPreview().get(0).getDiameter() is null!");
                }

                Log.i(TAG, "createProjectCoverWithRenderedImage: mugPhotoWidthMM: " +
                        mugPhotoWidthMM + ", mugPhotoHeightMM: " + mugPhotoHeightMM + ", mugDiameterMM: " + mugDiameterMM);

                // Same face choice as the template path: CENTRE for front-only mugs, otherwise
                // FRONT, even if the check throws.
                ModelType.MugFace currentFace = ModelType.MugFace.FRONT;
                try {
                    if (currentModel == ModelType.MUG) {
                        if (ProductUtils.isFrontOnlyMug(this)) {
                            currentFace = ModelType.MugFace.CENTRE;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                MvModelEngine.getModelBitmap(this, userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), currentModel, currentFace, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM, new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmapRendered) {
                        try {
                            if (bitmapRendered != null) {
                                bitmapRendered = Bitmap.createScaledBitmap(bitmapRendered, 512, 512, true);
                            }
                            if (bitmapRendered != null) {
                                c.drawBitmap(bitmapRendered, 0, 0, null);
                            }

                            try {
                                File cover = new File(project.getCoverFilePath(getApplicationContext()));
                                Log.i(TAG, "createProjectCoverWithRenderedImage: coverPath = " + cover.getAbsolutePath());
                                FileOutputStream fos = new FileOutputStream(cover);
                                coverBitmap.compress(Bitmap.CompressFormat.JPEG,
                                        90,
                                        fos);
                                fos.close();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }

                            if (rc != null) {
                                rc.onRenderBitmapComplete(null);
                            }

                            if (coverBitmap != null && !coverBitmap.isRecycled()) {
                                coverBitmap.recycle();
                            }
                        } catch (final Throwable e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        }catch (final Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Back is handled in layers. First it closes the 3D preview, then the 2D preview. Only when
     * neither is open does it finish with a result or fall back to the default.
     */
    @Override
    public void onBackPressed() {
        try {
            if (getFrmPreview().getVisibility() == View.VISIBLE) {
                if(previewSurfaceView != null){
                    previewSurfaceView.setVisibility(View.GONE);
                }
                getFrmPreview().setVisibility(View.GONE);
                return;
            }
        }catch (final Throwable e){
            e.printStackTrace();
        }

        try {
            if (getFrmPreview2D().getVisibility() == View.VISIBLE) {
                getFrmPreview2D().setVisibility(View.GONE);
                return;
            }
        }catch (final Throwable e){
            e.printStackTrace();
        }

        try {
            // For these two request codes, the caller gets the project id and the current item
            // back instead of a plain cancel.
            if(requestCode == REQUEST_CODE_QUIK_PRINTS || requestCode == REQUEST_CODE_CALENDAR_PHOTO_EDIT){
                Intent intent = new Intent();
                Log.i(TAG, "onBackPressed: projectId: " + project.getId());
                intent.putExtra("project_id", project.getId());
                intent.putExtra("current_item", currentItem);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
        }catch (final Throwable e){
            e.printStackTrace();
        }

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before needToSave is set, so onPause saves only after a resume has completed.
        validateFiles();

        needToSave = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // needToSave is set in onResume, so a pause that follows a resume always saves.
        if (needToSave) {
            saveProject(null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Log.i(TAG, String.format("::surfaceCreated: %s , %s ", holder, this));
            previewSurface = holder;
        } catch (final Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            Log.i(TAG, String.format("::surfaceChanged: %s , %s ", holder, this));
            Log.i(TAG, String.format("::surface size: %d , %d", width, height));
            previewSurfaceWidth = width;
            previewSurfaceHeight = height;
            if (ProductUtils.isMug(product) || ProductUtils.isPhotoBlock(product)) {
                // Alpha 0 marks a frame that should start hidden. The first surface change hides
                // it and restores alpha to 1 without starting a preview. Later changes restart the
                // preview only while the frame is visible.
                if(getFrmPreview().getAlpha() == 0f) {
                    getFrmPreview().setVisibility(View.GONE);
                    getFrmPreview().setAlpha(1f);
                }else {
                    if(getFrmPreview().getVisibility() == View.VISIBLE) {
                        // Template mugs draw through startMugPreviewWithTemplate. Other mugs and
                        // photo blocks use startPreview.
                        if(ProductUtils.isMug(product) && ProductUtils.isTemplates(product)){
                            startMugPreviewWithTemplate();
                        }else {
                            startPreview();
                        }
                    }
                }
            }else {
                // Only mugs and photo blocks have a 3D preview, so the frame is hidden for every
                // other product.
                getFrmPreview().setVisibility(View.GONE);
            }
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            Log.i(TAG, String.format("::surfaceDestroyed: %s , %s ", holder, this));

            // If engine is null, the exception is caught and only logged.
            engine.close();
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Draws the 2D preview. It takes each "full" preview's background, pastes the user images into
     * its targets, and shows the result.
     */
    private void startPreview2D(){
        try {
            Log.i(TAG, "startPreview2D+");
            List<Preview> preview = product.getPreview();
            Log.i(TAG, "startPreview2D: rotatable = " + product.getSpecifications().isRotatable());
            PrintItem printItem = printItems.get(currentItem);
            Log.i(TAG, "startPreview2D: path = " + printItem.getPath());

            if (preview != null) {
                for(final Preview prev : preview){
                    Log.i(TAG, "startPreview2D: preview type = " + prev.getType());
                    // A preview with a null type throws here. The outer catch then abandons the
                    // whole 2D preview.
                    if(prev.getType().equals("full")) {
                        Log.i(TAG, "startPreview2D: preview bg = " + prev.getSource());

                        File file = new File(getFilesDir(), prev.getSource());

                        // The portrait or landscape variant replaces the base source only when the
                        // item's orientation has one.
                        if(printItem.isPortrait() && prev.getPortrait() != null){
                            file = new File(getFilesDir(), prev.getPortrait().getSource());
                        }else if(!printItem.isPortrait() && prev.getLandscape() != null){
                            file = new File(getFilesDir(), prev.getLandscape().getSource());
                        }

                        Bitmap bitmapPreview2DBg = null;
                        if (file.exists()) {
                            bitmapPreview2DBg = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try {
                                AssetManager assetManager = getAssets();
                                // The asset fallback always opens the base source under
                                // "preview/", even when an orientation variant was chosen for the
                                // file.
                                bitmapPreview2DBg = BitmapFactory.decodeStream(assetManager.open("preview/" + prev.getSource()));
                            } catch (Exception e) {
                                Log.i(TAG, "startPreview2D: load from assets failed " + e.getMessage());
                            }
                        }

                        if(bitmapPreview2DBg != null) {
                            Log.i(TAG, "startPreview2D: background size = " + bitmapPreview2DBg.getWidth() + " x " + bitmapPreview2DBg.getHeight());

                            // Decoded bitmaps are immutable, so the background is copied into a
                            // new ARGB_8888 bitmap that the canvas can draw on.
                            Bitmap backgroundBitmap = Bitmap.createBitmap(bitmapPreview2DBg.getWidth(), bitmapPreview2DBg.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas();
                            canvas.setBitmap(backgroundBitmap);
                            canvas.drawBitmap(bitmapPreview2DBg, 0, 0, null);

                            if (printItems.size() > 0 && prev.getTargets() != null) {
                                // With several targets, items map to targets by index only when
                                // the counts match. Otherwise every iteration uses target 0 and
                                // the current item's image.
                                if (prev.getTargets().size() > 1) {
                                    for(int i = 0; i < printItems.size(); i++) {
                                        ai.ixritra.aibooks.products.item.Target t;
                                        if (prev.getTargets().size() == printItems.size()) {
                                            t = prev.getTargets().get(i);
                                            setUserImage(i, false);
                                        } else {
                                            t = prev.getTargets().get(0);
                                            setUserImage(currentItem, false);
                                        }

                                        printItem = printItems.get(i);
                                        drawUserImage(prev, printItem, t, bitmapPreview2DBg, canvas);
                                    }
                                } else {
                                    // With a single target, only the current item is drawn.
                                    ai.ixritra.aibooks.products.item.Target target1 = prev.getTargets().get(0);
                                    setUserImage(currentItem, false);

                                    printItem = printItems.get(currentItem);
                                    drawUserImage(prev, printItem, target1, bitmapPreview2DBg, canvas);
                                }
                            }

                            // Shows the composed bitmap. With no decodable background, the
                            // previous image stays in place.
                            getIvPreviewBackground2D().setImageBitmap(backgroundBitmap);
                        }
                    }
                }
            }

        }catch (final Throwable e){
            e.printStackTrace();
        }
    }


    /**
     * Renders every preview of type "full" onto a copy of its background. If several "full"
     * previews exist, each one replaces the image set by the one before. Any exception outside the
     * per-page fill aborts the whole preview, and no image is set.
     */
    private void startPreview2DForMPSS() {
        try {
            Log.i(TAG, "startPreview2DForMPSS+");
            List<Preview> previews = product.getPreview();
            Log.i(TAG, "startPreview2DForMPSS: " + "rotatable = " + product.getSpecifications().isRotatable());
            if (previews == null) {
                return;
            }

            for (Preview preview : previews) {
                Log.i(TAG, "startPreview2DForMPSS: preview type = " + preview.getType());
                if (preview.getType().equals("full")) {
                    Log.i(TAG, "startPreview2DForMPSS: preview bg = " + preview.getSource());
                    File filePreviewBackground = new File(this.getFilesDir(), preview.getSource());
                    float rotate = preview.getRotate();
                    boolean shouldAddShadows = preview.isAddShadows();

                    Bitmap bitmapBackground = null;
                    // Files downloaded to the app files dir take priority; bundled assets under
                    // "preview/" are the fallback. If neither decodes, this preview is skipped.
                    if (filePreviewBackground.exists()) {
                        bitmapBackground = BitmapFactory.decodeFile(filePreviewBackground.getAbsolutePath());
                    } else {
                        try {
                            InputStream inputStream = getAssets().open("preview/" + preview.getSource());
                            bitmapBackground = BitmapFactory.decodeStream(inputStream);
                        } catch (Exception e) {
                            Log.i(TAG, "startPreview2DForMPSS: load from assets failed " + e.getMessage());
                        }
                    }

                    if (bitmapBackground != null) {
                        Log.i(TAG, "startPreview2DForMPSS: background size = " + bitmapBackground.getWidth() + " x " + bitmapBackground.getHeight());
                        Bitmap bitmap = Bitmap.createBitmap(bitmapBackground.getWidth(), bitmapBackground.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvasPreview = new Canvas();
                        canvasPreview.setBitmap(bitmap);
                        canvasPreview.drawBitmap(bitmapBackground, 0, 0, null);

                        // With no print items, only the background is shown.
                        if (printItems.size() > 0) {
                            // The return value is not used.
                            ProductUtils.getMPSSNumOfMaxPages(product);
                            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                            String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                            Log.i(TAG, "startPreview2DForMPSS: surfaceBGColor: " + surfaceBGColor);
                            try {
                                if (ixriTra != null) {
                                    int color = IxriTraUiEngine.getInstance().getBackgroundColor(this, 0, false);
                                    // An opaque colour gives all eight hex digits, e.g. 0xFFFFFFFF
                                    // becomes "#ffffffff", which Color.parseColor reads as
                                    // #AARRGGBB.
                                    surfaceBGColor = "#" + Integer.toHexString(color);
                                    Log.i(TAG, "createProjectCover: new surfaceBGColor: " + surfaceBGColor);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            int surfaceIndex = 0;
                            // Items fill pages in order, numOfPhotosPerPage per page. With 5 items
                            // and 2 per page, pages 0, 0, 1, 1, 2 are used, so the preview needs
                            // at least 3 targets. A count of zero makes the % and / below throw
                            // ArithmeticException.
                            for (int i = 0; i < printItems.size(); i++) {

                                try {
                                    // The page background is filled once, at the first photo of
                                    // each page, so that page's photos draw over it. surfaceIndex
                                    // then matches i / numOfPhotosPerPage only while
                                    // surfaceBGColor is non-null.
                                    if (surfaceBGColor != null && (i % numOfPhotosPerPage == 0)) {
                                        Log.i(TAG, "startPreview2DForMPSS: i: " + i + ", surfaceIndex: " + surfaceIndex);
                                        // Target values here are pixels in the background bitmap
                                        // and are added directly. The template preview instead
                                        // treats them as fractions.
                                        ai.ixritra.aibooks.products.item.Target surfaceTarget = preview.getTargets().get(surfaceIndex);
                                        int left = (int) surfaceTarget.getX();
                                        int top = (int) surfaceTarget.getY();
                                        int right = (int) (left + surfaceTarget.getWidth());
                                        int bottom = (int) (top + surfaceTarget.getHeight());

                                        Rect surfaceTargetRect = new Rect(left, top, right, bottom);
                                        Log.i(TAG, "startPreview2DForMPSS: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                                        Paint surfacePaint = new Paint();
                                        // fill with BG color first
                                        surfacePaint.setColor(Color.parseColor(surfaceBGColor));
                                        if (shouldAddShadows) {
                                            surfacePaint.setShadowLayer(16, 6, 6, Color.GRAY);
                                        }
                                        canvasPreview.drawRect(surfaceTargetRect, surfacePaint);

                                        surfaceIndex++;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }


                                PrintItem printItem = printItems.get(i);
                                Log.i(TAG, "startPreview2DForMPSS: path = " + printItem.getPath());


                                // Loads item i into the userBitmap field. A null result skips the
                                // photo.
                                setUserImage(i, false);
                                // draw photos
                                if (userBitmap != null) {
                                    Log.i(TAG, "startPreview2DForMPSS: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                    Log.i(TAG, "startPreview2DForMPSS: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                    // A missing target here is not caught per item; it ends the
                                    // whole preview.
                                    ai.ixritra.aibooks.products.item.Target surfaceTarget = preview.getTargets().get(i / numOfPhotosPerPage);
                                    // The relative values are fractions of the page target. For a
                                    // target at (100, 50) sized 400 x 300 with relative (0.5, 0,
                                    // 0.5, 1), the photo rect is left 300, top 50, right 500,
                                    // bottom 350.
                                    Relative photoRelative = ProductUtils.getMPSSPhotoRelative(product, i % numOfPhotosPerPage);
                                    int left = (int) (surfaceTarget.getX() + photoRelative.getX() * surfaceTarget.getWidth());
                                    int top = (int) (surfaceTarget.getY() + photoRelative.getY() * surfaceTarget.getHeight());
                                    int right = (int) (left + photoRelative.getWidth() * surfaceTarget.getWidth());
                                    int bottom = (int) (top + photoRelative.getHeight() * surfaceTarget.getHeight());
                                    Rect targetRect = new Rect(left, top, right, bottom);
                                    Log.i(TAG, "startPreview2DForMPSS: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                    // Each photo is drawn on its own transparent layer the size of
                                    // the background. The DST_IN mask then clips only this photo,
                                    // not the background or earlier photos.
                                    Bitmap bitmapPhoto = Bitmap.createBitmap(bitmapBackground.getWidth(), bitmapBackground.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvasPhoto = new Canvas();
                                    canvasPhoto.setBitmap(bitmapPhoto);

                                    Paint paint = new Paint();
                                    Bitmap bitmapMask = getOverlayMask(printItem.isPortrait());
                                    // Without a mask the photo is drawn straight into its rect,
                                    // and the preview's rotate value is not applied.
                                    if (bitmapMask == null) {
                                        canvasPhoto.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                    } else {
                                        canvasPhoto.save();
                                        // Rotating about the rect centre before drawing both the
                                        // photo and the mask keeps them aligned. restore() undoes
                                        // the rotation for this layer.
                                        canvasPhoto.rotate(rotate, targetRect.centerX(), targetRect.centerY());
                                        canvasPhoto.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        // DST_IN keeps photo pixels only where the mask has alpha.
                                        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
                                        paint.setXfermode(porterDuffXfermode);
                                        canvasPhoto.drawBitmap(bitmapMask, null, targetRect, paint);
                                        canvasPhoto.restore();
                                    }

                                    canvasPreview.drawBitmap(bitmapPhoto, 0, 0, null);
                                }
                            }
                        }

                        getIvPreviewBackground2D().setImageBitmap(bitmap);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the template onto a surface bitmap and scales it into the first target of the preview.
     * Only backgrounds already in the files dir are used; there is no asset fallback.
     */
    private void startPreview2DForMPSSwithTemplate() {
        try {
            Log.i(TAG, "startPreview2DForMPSSwithTemplate+");
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews == null) {
                return;
            }
            PreviewV2 previewV2 = overlaysPreviews.getPreview();

            Log.i(TAG, "startPreview2DForMPSSwithTemplate: preview bg = " + previewV2.getSource());
            File filePreviewBackground = new File(this.getFilesDir(), previewV2.getSource());
            Bitmap bitmapBackground = null;
            if (filePreviewBackground.exists()) {
                bitmapBackground = BitmapFactory.decodeFile(filePreviewBackground.getAbsolutePath());
            }

            Log.i(TAG, "startPreview2DForMPSSwithTemplate: preview bg = " + previewV2.getSource());
            if (bitmapBackground != null) {
                Log.i(TAG, "startPreview2DForMPSSwithTemplate: background size = " + bitmapBackground.getWidth() + " x " + bitmapBackground.getHeight());
                Bitmap bitmap = Bitmap.createBitmap(bitmapBackground.getWidth(), bitmapBackground.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvasPreview = new Canvas();
                canvasPreview.setBitmap(bitmap);
                canvasPreview.drawBitmap(bitmapBackground, 0, 0, null);

                if (previewV2 == null || previewV2.getTargets() == null || previewV2.getTargets().size() <= 0) {
                    Log.i(TAG, "startPreview2DForMPSSwithTemplate: preview is null!");
                } else if (ixriTra == null) {
                    Log.i(TAG, "startPreview2DForMPSSwithTemplate: ixriTra is null!");
                } else {
                    TargetV2 surfaceTarget = previewV2.getTargets().get(0);
                    if (this.templateResponse == null || surfaceTarget == null) {
                        Log.i(TAG, "startPreview2DForMPSSwithTemplate: templateResponse or surfaceTarget is null!");
                    } else {
                        int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                        // The surface is screen-wide, and its height follows the target's
                        // height-to-width ratio. On a 1080 px wide screen, a target 0.5 wide and
                        // 0.25 high gives 1080 x 540.
                        int surfaceHeight = (int) (surfaceWidth * (((surfaceTarget.getHeight() * 1.0f) / (surfaceTarget.getWidth() * 1.0f))));
                        Log.i(TAG, "startPreview2DForMPSSwithTemplate: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                        Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                        Canvas canvasSurface = new Canvas();
                        canvasSurface.setBitmap(bitmapSurface);
                        drawSurfaceWithTemplate(this.templateResponse, canvasSurface);

                        Rect surfaceTargetRect = new Rect();
                        // Target values here are fractions of the background size. For a 2000 x
                        // 1000 background, x 0.25, y 0.1, width 0.5 and height 0.8 give the rect
                        // 500, 100, 1500, 900.
                        surfaceTargetRect.left = (int) (surfaceTarget.getX() * bitmapBackground.getWidth());
                        surfaceTargetRect.top = (int) (surfaceTarget.getY() * bitmapBackground.getHeight());
                        surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * bitmapBackground.getWidth());
                        surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * bitmapBackground.getHeight());
                        Log.i(TAG, "startPreview2DForMPSSwithTemplate: surfaceTargetRect: " + surfaceTargetRect);
                        if (bitmapSurface != null) {
                            canvasPreview.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                        } else {
                            Log.i(TAG, "startPreview2DForMPSSwithTemplate: bitmapSurface is null!");
                        }
                    }
                }

                getIvPreviewBackground2D().setImageBitmap(bitmap);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when there is no mask, when the file is missing, or for any mop other than 1 or
     * 2. Callers then draw the photo unmasked.
     */
    private Bitmap getOverlayMask(boolean isPortrait) {
        Bitmap bitmapMask = null;
        try {
            if (product.getMop() == 1) {
                List<Overlay> overlays = product.getOverlays();
                if (overlays != null && overlays.size() > 0) {
                    List<Asset> assets = overlays.get(0).getAssets();
                    // Every "mask" asset is decoded, and the last one whose file exists is
                    // returned.
                    for (Asset asset : assets) {
                        if (asset.getType().equals("mask")) {
                            File fileMask;
                            // A rotatable product with a portrait photo uses the pre-rotated copy
                            // of the same file name under the "rotated" directory.
                            if (product.getSpecifications().isRotatable() && isPortrait) {
                                File dir = new File(getFilesDir(), "rotated");
                                fileMask = new File(dir, asset.getSource());
                            } else {
                                fileMask = new File(this.getFilesDir(), asset.getSource());
                            }
                            if (fileMask.exists()) {
                                bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                            }
                        }
                    }
                }
            } else if (product.getMop() == 2) {
                OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
                if (overlaysPreviews != null) {
                    Mask mask = overlaysPreviews.getMask();
                    if (mask != null) {
                        boolean rotatable = product.getSpecifications().isRotatable();
                        Log.i(TAG, "getOverlayMask: rotatable = " + rotatable);
                        String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                        Log.i(TAG, "getOverlayMask: defaultOrientation = " + defaultOrientation);
                        boolean needToRotate = false;
                        // A rotation is needed only when the photo orientation differs from the
                        // default. Any other orientation value counts as no rotation. A null value
                        // throws, and the exception is caught below, so the method returns null.
                        if ((defaultOrientation.equals("landscape") && isPortrait) || (defaultOrientation.equals("portrait") && !isPortrait)) {
                            needToRotate = true;
                        }
                        Log.i(TAG, "getOverlayMask: needToRotate = " + needToRotate);

                        File fileMask;
                        if (rotatable && needToRotate) {
                            File dir = new File(getFilesDir(), "rotated");
                            fileMask = new File(dir, mask.getSource());
                            if (fileMask.exists()) {
                                bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                            }
                        } else {
                            fileMask = new File(this.getFilesDir(), mask.getSource());
                            if (fileMask.exists()) {
                                bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return bitmapMask;
    }

    /**
     * Configures the shared engine in order: context, callback, surface, model type and image,
     * then starts rendering. The user image is set before startPreviewRender.
     */
    private void startPreview() {
        try {
            Log.i(TAG, "startPreview: ");

            engine.setContext(this);
            engine.setLoadingCallback(loadingCallback);
            engine.setPreviewSurface(previewSurface, previewSurfaceWidth, previewSurfaceHeight);

            Log.i(TAG, "startPreview: currentModel: " + currentModel);
            engine.setModelType(currentModel);

            setUserImage(currentItem, true);

            engine.startPreviewRender();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public interface DownloadImageCallBackListener {
        void onCompleted();
        void onError();
    }

    /**
     * Builds the user image for one print item: decode or cache hit, filter, crop with bleed,
     * rotate and flip, border, then hand it to the engine. Any failure is logged and leaves the
     * last successful bitmap in place.
     */
    private void setUserImage(int imageIndex, boolean setEngineImage) {
        Log.i(TAG, "setUserImage: currentModel: " + currentModel);
        try {
            // The previous image is released before the next one is loaded, so at most one decoded
            // user bitmap stays referenced here.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }

            PrintItem s = printItems.get(imageIndex);
            if (s != null && s.getPath() != null) {
                long start = System.currentTimeMillis();
                String filePath = s.getPath();
                String filterName = s.getFilterName();
                boolean enableHalfBitmap = false;
                try {
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        enableHalfBitmap = ai.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Let's get half the size of the full bitmap if the device is low end and enableHalfBitmap is true from the app meta data
                int newWidth = ((enableHalfBitmap && ImageViewUtils.isLowResolutionDevice(this)) ? 256 : 512);
                //Panorama images get twice the width
                if (ImageViewUtils.isPanoramaImage(this, s.getPath())) {
                    // Panoramas decode at 512 or 1024 px wide, so they keep detail across their
                    // long side.
                    newWidth = newWidth * 2;
                }
                Log.i(TAG, "setUserImage: newWidth: " + newWidth + ", filePath: " + filePath);
                //The cache key holds the path, the width and the filter
                String cacheKey = filePath + "_" + newWidth + "_" + filterName;
                userBitmap = ImageViewUtils.getImageCache(this).getSync(cacheKey, newWidth);
                Log.d(TAG, "setUserImage: id: " + cacheKey + ", userBitmap: " + userBitmap + " filePath: " + filePath);
                long prevStart;

                if (userBitmap != null) {
                    Log.i(TAG, "setUserImage: original with filter timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                    prevStart = System.currentTimeMillis();
                } else {
                    userBitmap = MediaUtils.decodeImageFile(this, filePath, newWidth);
                    Log.i(TAG, "setUserImage: original timeTaken: " + (System.currentTimeMillis() - start) + " ms");
                    prevStart = System.currentTimeMillis();
                    // Filter names match case-insensitively. An unknown name leaves the image
                    // unfiltered but still caches it under that name.
                    if (filterName != null) {
                        if (filterName.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.AUTOFIX);

                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.GRAYSCALE);
                        } else if (filterName.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.SEPIA);
                        }
                    }
                    if (userBitmap != null) {
                        Log.i(TAG, "setUserImage: >> cache");
                        ImageViewUtils.getImageCache(this).push(cacheKey, newWidth, userBitmap);
                    }
                    Log.i(TAG, "setUserImage: filter timeTaken: " + (System.currentTimeMillis() - prevStart) + " ms");
                    prevStart = System.currentTimeMillis();
                }

                try {
                    RectF rectF = s.getCropRect();
                    // The crop rect holds fractions of the bitmap size, so left 0.1 on a 512 px
                    // wide bitmap starts at x 51.
                    final int x = (int) (rectF.left * userBitmap.getWidth());
                    final int y = (int) (rectF.top * userBitmap.getHeight());
                    final int width = (int) ((rectF.right - rectF.left) * userBitmap.getWidth());
                    final int height = (int) ((rectF.bottom - rectF.top) * userBitmap.getHeight());
                    //Compensate the product bleed when cropping
                    float resizedProductBleed = 0;
                    try {
                        if (!ProductUtils.isMPSSForSelectedProduct(this)) {
                            ai.ixritra.aibooks.products.item.Target target = ProductUtils.getMPSSPhotoTarget(this, 0);
                            if (target != null) {
                                // Bleed is how far the target starts left of zero, in millimetres.
                                // A target at or right of zero gives no bleed and so no trimming.
                                float productBleed = Math.max((target.getX() * -1), 0);
                                if (productBleed > 0) {
                                    int dpi = product.getSpecifications().getBase().getDpi();
                                    float productWidth = Math.round((product.getSpecifications().getDimensions().getSurfaces().get(0).getWidth() * dpi) / 25.4f);
                                    float productHeight = Math.round((product.getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * dpi) / 25.4f);
                                    float productBleedInPixel = (productBleed * dpi) / 25.4f;
                                    float resizeProductWidth = productWidth;
                                    // Picks which product side lies along the bitmap width.
                                    // Rotatable products follow the item's portrait flag, fixed
                                    // ones follow their own aspect, and a 90 or 270 rotation swaps
                                    // the choice.
                                    if (product.getSpecifications().isRotatable() && s.isPortrait() || (!product.getSpecifications().isRotatable() && (productHeight > productWidth))) {
                                        if (s.getRotation() == 90 || s.getRotation() == 270) {
                                            resizeProductWidth = Math.max(productWidth, productHeight);
                                        } else {
                                            resizeProductWidth = Math.min(productWidth, productHeight);
                                        }
                                    } else {
                                        if (s.getRotation() == 90 || s.getRotation() == 270) {
                                            resizeProductWidth = Math.min(productWidth, productHeight);
                                        } else {
                                            resizeProductWidth = Math.max(productWidth, productHeight);
                                        }
                                    }
                                    // Trims the bleed's share of the crop width, treating that
                                    // width as the product side plus bleed on both edges. At 300
                                    // dpi, a 90 mm side with 3 mm bleed gives 1063 px and 35.43
                                    // px, so a 512 px crop loses 512 * 35.43 / 1133.87 = 16 px per
                                    // side.
                                    resizedProductBleed = width * (productBleedInPixel / (resizeProductWidth + productBleedInPixel + productBleedInPixel));
                                    Log.i(TAG, "setUserImage: x: " + x + ", y: " + y + ", width: " + width + ", height: " + height + ", productWidth: " + productWidth + ", resizedProductBleed: " + resizedProductBleed);
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    // The same width-based bleed is cut from all four sides. If the result falls
                    // outside the bitmap, createBitmap throws and the catch keeps the uncropped
                    // image.
                    userBitmap = Bitmap.createBitmap(userBitmap, (int) (x + resizedProductBleed), (int) (y + resizedProductBleed), (int) (width - resizedProductBleed - resizedProductBleed), (int) (height - resizedProductBleed - resizedProductBleed));
                    Log.i(TAG, "setUserImage: crop timeTaken: " + (System.currentTimeMillis() - prevStart) + " ms");
                    prevStart = System.currentTimeMillis();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
                try {
                    boolean flip = s.isFlip();
                    // Rotation and flip are applied to the already cropped bitmap, so the crop
                    // rect is in the unrotated image's coordinates.
                    final Matrix m = IxriTraUiEngine.prepareMatrix(new RectF(0, 0, 1, 1), userBitmap.getWidth(), userBitmap.getHeight(), s.getRotation(), flip, userBitmap.getWidth(), userBitmap.getHeight());
                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), m, true);

                    Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + (System.currentTimeMillis() - prevStart) + " ms");
                    prevStart = System.currentTimeMillis();
                } catch (Throwable error) {
                    error.printStackTrace();
                }
                try {
                    EditPhotoViewV2 editPhotoView = (EditPhotoViewV2) viewPager.findViewWithTag(imageIndex);
                    if (editPhotoView != null) {
                        Log.i(TAG, "setUserImage: border: editPhotoView.getPaintBorder().getColor(): " + editPhotoView.getPaintBorder().getColor());
                        // Drawing needs a mutable bitmap; if the Canvas cannot be created, the
                        // catch leaves the image without a border.
                        Canvas canvas = new Canvas(userBitmap);
                        canvas.drawRect(0, 0, userBitmap.getWidth(), userBitmap.getHeight(), editPhotoView.getPaintBorder());
                        Log.i(TAG, "setUserImage: border timeTaken: " + (System.currentTimeMillis() - prevStart) + " ms");
                        prevStart = System.currentTimeMillis();
                    }
                } catch (Throwable error) {
                    error.printStackTrace();
                }
                // A quarter turn swaps width and height, so the engine is told to treat the image
                // as rotated.
                boolean isRotate = (s.getRotation() == 90 || s.getRotation() == 270);
                Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);

                // Template products never reach the 3D engine, even when setEngineImage is true.
                if (!ProductUtils.isTemplates(product)) {
                    if (setEngineImage) {
                        engine.setImage(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), isRotate);
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }


    private void startLoadingCallback() {
        try {
            Log.i(TAG, "startLoadingCallback: ");
            loadingCallback = new LoadingCallback() {
                @Override
                public void onLoadModelError(final String msg) {
                    Log.e(TAG, "::onLoadModelError: " + msg);
                }

                @Override
                public void onLoadModelComplete(final String msg) {
                    Log.i(TAG, "::onLoadModelComplete: " + msg);
                    // The engine may report completion off the main thread, so view changes are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Masks and the preview layout are shown only while the preview
                                // frame is already visible.
                                if (getFrmPreview().getVisibility() == View.VISIBLE) {
                                    if (currentModel == ModelType.MUG) {
                                        // FRONT shows the left mask, CENTRE the centre mask, and
                                        // any other face the right mask.
                                        if (engine.getModelFace() == ModelType.MugFace.FRONT) {
                                            getIvMask().setImageBitmap(bitmapMugMaskLeft);
                                            Log.i(TAG, "onLoadModelComplete: run: bitmapMugMaskLeft: " + String.valueOf(bitmapMugMaskLeft));
                                        } else if (engine.getModelFace() == ModelType.MugFace.CENTRE) {
                                            getIvMask().setImageBitmap(bitmapMugMaskCenter);
                                            Log.i(TAG, "onLoadModelComplete: run: bitmapMugMaskCenter: " + String.valueOf(bitmapMugMaskCenter));
                                        } else {
                                            getIvMask().setImageBitmap(bitmapMugMaskRight);
                                            Log.i(TAG, "onLoadModelComplete: run: bitmapMugMaskRight: " + String.valueOf(bitmapMugMaskRight));
                                        }
                                    }
                                    getPreviewLayout().setVisibility(View.VISIBLE);
                                    getIvMask().setVisibility(View.VISIBLE);
                                }
                            } catch (Throwable error){
                                error.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onRenderBitmapComplete(final String msg) {
                    Log.i(TAG, "onRenderBitmapComplete: filename: " + msg);
                }
            };
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void downloadOverlays() {
        try {
            Log.i(TAG, "downloadOverlays:");
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null) {
                Map<String, String> downloadMap = new HashMap<>();
                for (Overlay overlay : overlays) {
                    Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                    for (Asset asset : overlay.getAssets()) {
                        Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType() + " source = " + asset.getSource());
                        // Keyed by source, so an asset shared by several overlays is downloaded
                        // once.
                        downloadMap.put(asset.getSource(), ProductUtils.getBaseURL() + asset.getSource());
                    }
                }
                Log.i(TAG, "downloadOverlays: downloadMap.size = " + downloadMap.size());
                // With no overlay assets, the 2D preview starts at once instead of waiting on a
                // download.
                if (downloadMap.size() > 0) {
                    DownloadOverlaysTask downloadTask = new DownloadOverlaysTask(downloadMap);
                    downloadTask.execute();
                } else {
                    init2DPreview();
                }
            } else {
                init2DPreview();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void init2DPreview() {
        Log.i(TAG, "init2DPreview+");
        final List<Preview> previews = product.getPreview();

        if (previews != null) {
            DownloadImageTask task = new DownloadImageTask(previews, new DownloadImageCallBackListener() {
                @Override
                public void onCompleted() {
                    Log.i(TAG, "init2DPreview: onCompleted: ");
                    if (ProductUtils.isMug(product) || ProductUtils.isPhotoBlock(product)) {
                        initModelViewerEngine();
                    }

                    boolean previewEnabled = false;
                    for (Preview preview : previews) {
                        // The preview tab is offered only if at least one preview has type "full".
                        if (preview.getType().equals("full")) {
                            previewEnabled = true;
                        }
                    }

                    Log.i(TAG, "init2DPreview: previewEnabled = " + previewEnabled);

                    // For calendars, MPSS and templates the preview tab keeps whatever visibility
                    // it already had.
                    if (ProductUtils.isCalendar(product) || ProductUtils.isMPSS(product) || ProductUtils.isTemplates(product)) {
                        Log.i(TAG, "init2DPreview: preview button disabled for MPSS");
                    } else {
                        for (ConstraintLayout tab : tabs) {
                            if (tab.getId() == R.id.tab_preview) {
                                if (previewEnabled) {
                                    tab.setVisibility(View.VISIBLE);
                                } else {
                                    tab.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError() {
                    Log.i(TAG, "init2DPreview: onError: ");
                    // A failed preview download hides the preview tab only for mugs and photo
                    // blocks.
                    if (ProductUtils.isMug(product) || ProductUtils.isPhotoBlock(product)) {
                        for (ConstraintLayout tab : tabs) {
                            if (tab.getId() == R.id.tab_preview) {
                                tab.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            task.execute();
        } else {
            // Without previews nothing is downloaded, so the progress dialog is closed and the
            // help journey starts here.
            hideProgressDialog();
            startHelpJourney();
        }

        // The close and next buttons are wired whether or not previews exist.
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });

        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Next]");
                goToCheckoutScreen();
            }
        });
    }


    /**
     * Chooses the 3D model and its mask from the product, wires the preview buttons, and creates
     * the preview surface once. Any failure while choosing the model is caught, so setup still
     * goes on with whatever currentModel already held (MUG at first).
     */
    private void initModelViewerEngine() {
        startLoadingCallback();
        try {
            Log.i(TAG, "initModelViewerEngine: +");
            if (ProductUtils.isMug(product)) {
                Log.i(TAG, "initModelViewerEngine: printCategory is MUGS");
                float mugPhotoWidthMM = product.getPreview().get(0).getWidth().floatValue();
                float mugPhotoHeightMM = product.getPreview().get(0).getHeight().floatValue();
                float mugDiameterMM;
                Log.i(TAG, "initModelViewerEngine: product.getName(): " + product.getName());
                // Diameter is optional in the preview data. When it is absent, an 80 mm mug is
                // assumed.
                if (product.getPreview() != null && product.getPreview().size() > 0 && product.getPreview().get(0) != null && product.getPreview().get(0).getDiameter() != null) {
                    mugDiameterMM = product.getPreview().get(0).getDiameter();
                    Log.i(TAG, "initModelViewerEngine: mugDiameterMM: " + mugDiameterMM);
                } else {
                    Log.i(TAG, "initModelViewerEngine: product.getPreview().get(0).getDiameter() is null!");
                    mugDiameterMM = 80.0F;
                }
                Log.i(TAG, "initModelViewerEngine: mugPhotoWidthMM: " + mugPhotoWidthMM + ", mugPhotoHeightMM: " + mugPhotoHeightMM + ", mugDiameterMM: " + mugDiameterMM);
                // Front-only mugs start on the centre face and all others on the front face. The
                // change-view button and its guide are hidden below for the same case.
                if (ProductUtils.isFrontOnlyMug(this)) {
                    engine.setMugParams(ModelType.MugFace.CENTRE, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                } else {
                    engine.setMugParams(ModelType.MugFace.FRONT, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                }
                currentModel = ModelType.MUG;
            } else if (ProductUtils.isPhotoBlock(product)) {
                Log.i(TAG, "initModelViewerEngine: printCategory is PHOTO_BLOCKS");
                Log.i(TAG, "initModelViewerEngine: product.getName(): " + product.getName());
                // An out-of-range currentItem throws here, and the outer catch then leaves
                // currentModel unchanged.
                PrintItem printItem = printItems.get(currentItem);
                // Both orderings of a size name map to the landscape model, and a portrait current
                // item switches it to the portrait one. A name matching no size keeps the previous
                // currentModel.
                if (product.getName().contains("10x8") || product.getName().contains("8x10")) {
                    currentModel = ModelType.PHOTO_BLOCK_10x8;
                    if (printItem != null && printItem.isPortrait())
                        currentModel = ModelType.PHOTO_BLOCK_8x10;
                } else if (product.getName().contains("8x6") || product.getName().contains("6x8")) {
                    currentModel = ModelType.PHOTO_BLOCK_8x6;
                    if (printItem != null && printItem.isPortrait())
                        currentModel = ModelType.PHOTO_BLOCK_6x8;
                } else if (product.getName().contains("6x4") || product.getName().contains("4x6")) {
                    currentModel = ModelType.PHOTO_BLOCK_6x4;
                    if (printItem != null && printItem.isPortrait())
                        currentModel = ModelType.PHOTO_BLOCK_4x6;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Log.i(TAG, "initModelViewerEngine: currentModel: " + currentModel);

        if (currentModel == ModelType.MUG) {
            getFrmChangeView().setVisibility(View.VISIBLE);
            try {
                if (ProductUtils.isFrontOnlyMug(this)) {
                    getFrmChangeView().setVisibility(View.GONE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The guide is shown only once. The flag is cleared only when the guide was actually
            // made visible, so front-only mugs still show it if the product later changes.
            boolean showGuide = preferences.getBoolean("show_guide_text_change_view", true);
            Log.i(TAG, "onCreate: showGuide: " + showGuide);
            if (showGuide) {
                try {
                    if (ProductUtils.isFrontOnlyMug(this)) {
                        getGuideTextChangeView().setVisibility(View.GONE);
                    } else {
                        getGuideTextChangeView().setVisibility(View.VISIBLE);
                        preferences.edit().putBoolean("show_guide_text_change_view", false).apply();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Only mop values 1 and 2 load a mug mask. Any other value leaves the previously
            // loaded mask bitmaps in place.
            if (product.getMop() == 1) {
                updateMugMask();
            } else if (product.getMop() == 2) {
                updateMugMaskV2();
            }

        } else {
            getFrmChangeView().setVisibility(View.GONE);
            getGuideTextChangeView().setVisibility(View.GONE);
            updatePhotoblockMask();
        }

        // The surface is created and attached only on the first call. Later calls reuse it and
        // only replace the click listeners.
        if (previewSurfaceView == null) {
            previewSurfaceView = new PreviewSurfaceView(this);
            // Drawing the surface above the window with a transparent format lets the layout
            // behind show through where the model does not draw.
            previewSurfaceView.setZOrderOnTop(true);
            previewSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);

            getPreviewLayout().addView(previewSurfaceView);

            // The callback is added after the view is attached, so this activity receives the
            // surface lifecycle events for the preview.
            previewSurfaceView.getHolder().addCallback(this);
        }

        getButtonClosePreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewSurfaceView.setVisibility(View.GONE);
                getFrmPreview().setVisibility(View.GONE);
            }
        });
        getButtonChangeView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: engine.getModelFace(): " + engine.getModelFace());
                // The preview and the flat mask are hidden while the face is switched and the
                // preview is started again.
                getPreviewLayout().setVisibility(View.GONE);
                getIvMask().setVisibility(View.GONE);
                float mugPhotoWidthMM = product.getPreview().get(0).getWidth().floatValue();
                float mugPhotoHeightMM = product.getPreview().get(0).getHeight().floatValue();
                float mugDiameterMM;
                Log.i(TAG, "onClick: product.getName(): " + product.getName());
                if (product.getPreview() != null && product.getPreview().size() > 0 && product.getPreview().get(0) != null && product.getPreview().get(0).getDiameter() != null) {
                    mugDiameterMM = product.getPreview().get(0).getDiameter();
                    Log.i(TAG, "onClick: mugDiameterMM: " + mugDiameterMM);
                } else {
                    Log.i(TAG, "onClick: product.getPreview().get(0).getDiameter() is null!");
                    mugDiameterMM = 80.0F;
                }
                Log.i(TAG, "onClick: mugPhotoWidthMM: " + mugPhotoWidthMM + ", mugPhotoHeightMM: " + mugPhotoHeightMM + ", mugDiameterMM: " + mugDiameterMM);
                // Cycle the mug face: front -> centre -> back -> front
                if (engine.getModelFace() == ModelType.MugFace.FRONT) {
                    engine.setMugParams(ModelType.MugFace.CENTRE, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                    // Mugs with templates use the template preview path; all others use the plain
                    // preview.
                    if(ProductUtils.isMug(product) && ProductUtils.isTemplates(product)) {
                        startMugPreviewWithTemplate();
                    }else {
                        startPreview();
                    }
                } else if (engine.getModelFace() == ModelType.MugFace.CENTRE) {
                    engine.setMugParams(ModelType.MugFace.BACK, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                    if(ProductUtils.isMug(product) && ProductUtils.isTemplates(product)) {
                        startMugPreviewWithTemplate();
                    }else {
                        startPreview();
                    }
                } else {
                    engine.setMugParams(ModelType.MugFace.FRONT, mugPhotoWidthMM, mugPhotoHeightMM, mugDiameterMM);
                    if(ProductUtils.isMug(product) && ProductUtils.isTemplates(product)) {
                        startMugPreviewWithTemplate();
                    }else {
                        startPreview();
                    }
                }
            }
        });
        // Leaving the preview goes through the same photo-count, quality and save checks as the
        // normal checkout path.
        getButtonNextPreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewSurfaceView.setVisibility(View.GONE);
                getFrmPreview().setVisibility(View.GONE);
                goToCheckoutScreen();
            }
        });
    }

    /**
     * Validates the photo count against the product limits before the quality check. Only items
     * with a non-empty path count, each weighted by its quantity. For example, quantities 2 and 3
     * plus one empty item give 5.
     */
    private void goToCheckoutScreen() {
        Log.i(TAG, "goToCheckoutScreen: ");

        int numPhotos = 0;
        for (PrintItem item : printItems) {
            if (!item.getPath().isEmpty()) {
                numPhotos += item.getQuantity();
            }
        }
        int minPhotos = product.getSpecifications().getMin().getPhotos();
        int maxPhotos = product.getSpecifications().getMax().getPhotos();
        Log.i(TAG, "goToCheckoutScreen: minPhotos = " + minPhotos + " maxPhotos = " + maxPhotos);
        Log.i(TAG, "goToCheckoutScreen: printItemCount = " + numPhotos);
        // The minimum is checked first, and both bounds are inclusive. A count equal to min or max
        // passes.
        if (numPhotos < minPhotos) {
            ToastUtils.showToast(this, R.string.txt_minimum_number_of_photos_not_selected_);
        } else if (numPhotos > maxPhotos) {
            ToastUtils.showToast(this, R.string.txt_maximum_number_of_photos_exceeded_);
        } else {
            checkPhotoQuality();
        }
    }

    /**
     * Offers upgrades if the product has any. Either choice ends in the quality check, so the flow
     * always reaches it.
     */
    private void checkUpgrades() {
        Log.i(TAG, "checkUpgrades+");
        if (product.getUpgrades() != null) {
            final Upgrades upgrades = project.getProduct().getUpgrades();
            new UpgradesDialog(this, product, upgrades, new UpgradesDialog.DialogListener() {
                @Override
                public void onUpgradeClicked(int position) {
                    Log.i(TAG, "checkUpgrades: onUpgradeClicked+");
                    Upgrade upgrade = upgrades.getUpgrades().get(position);
                    Log.i(TAG, "checkUpgrades: onUpgradeClicked upgrade.getId = " + upgrade.getId());
                    Product selected = ProductUtils.getProductMap().get(upgrade.getId());
                    if (selected != null) {
                        Log.i(TAG, "checkUpgrades: onUpgradeClicked product id = " + selected.getId() + " sku = " + selected.getSku());
                        // The new product replaces the current one, and the project title and id
                        // are persisted before the list refreshes. The quality check then runs
                        // again because the target size depends on the product.
                        product = selected;
                        project.setTitle(product.getName());
                        project.setProductId(product.getId());
                        PrintProjectDatabaseHelper.updateProject(project, EditPhotosActivityV2.this);
                        photosAdapter.notifyDataSetChanged();
                        checkPhotoQuality();
                    } else {
                        ToastUtils.showToast(EditPhotosActivityV2.this, R.string.txt_product_not_found_, Toast.LENGTH_LONG);
                        Log.i(TAG, "checkUpgrades: onUpgradeClicked product is null");
                    }
                }

                @Override
                public void onNoClicked() {
                    Log.i(TAG, "checkUpgrades: onNoClicked+");
                    checkPhotoQuality();
                }
            }).show();
        } else {
            Log.i(TAG, "checkUpgrades: Product has no upgrades.");
            checkPhotoQuality();
        }
    }

    /**
     * needToSave is cleared before the asynchronous save. Checkout starts only once rendering
     * reports completion.
     */
    private void saveProject() {
        Log.i(TAG, "saveProject+");
        needToSave = false;
        saveProject(new RenderCallback() {
            @Override
            public void onRenderBitmapComplete(Bitmap bitmap) {
                startCheckoutActivity();
            }
        });
    }

    /**
     * Stops at the first item whose achievable DPI falls below the product's print DPI. Replace
     * jumps the pager to that item, and print anyway saves and continues to checkout.
     */
    private void checkPhotoQuality() {
        Log.i(TAG, "checkPhotoQuality+");

        boolean hasPoorQualityPhotos = false;
        int firstPoorQualityItem = 0;

        for (PrintItem printItem : printItems) {
            File file = new File(printItem.getPath());
            Log.i(TAG, "checkPhotoQuality: path = " + file.getAbsolutePath() + " exists = " + file.exists());
            int printDpi = product.getSpecifications().getBase().getDpi();
            // The target size is divided by 10 and truncated to int before it is passed. For
            // example, 203.0 becomes 20.
            float minDpi = DpiUtils.minDpiForPrints(this, printItem.getPath(), (int) (ProductUtils.getTargetWidthMMForProduct(product) / 10.0F), (int) (ProductUtils.getTargetHeightMMForProduct(product) / 10.0F), printDpi);
            Log.i(TAG, "checkPhotoQuality: minDpi = " + minDpi + " printDpi = " + printDpi);
            // A non-positive result is not counted as poor quality, so only a positive value below
            // printDpi triggers the dialog.
            if (minDpi > 0 && minDpi < printDpi) {
                hasPoorQualityPhotos = true;
                firstPoorQualityItem = printItems.indexOf(printItem);
                break;
            }
        }

        Log.i(TAG, "checkPhotoQuality: hasPoorQualityPhotos = " + hasPoorQualityPhotos);
        Log.i(TAG, "checkPhotoQuality: firstPoorQualityItem = " + firstPoorQualityItem);

        if (hasPoorQualityPhotos) {
            String title = getString(R.string.txt_replace_poor_quality_photos);
            String message = getString(R.string.txt_poor_quality_dialog_message);
            String okButtonLabel = getString(R.string.txt_replace);
            String cancelButtonLabel = getString(R.string.txt_print_anyway);

            // Copied to a final local so the anonymous listener can capture it.
            final int finalListenerItem = firstPoorQualityItem;

            new AiBooksAlertDialog(this, title, message, okButtonLabel, cancelButtonLabel,
                    new AiBooksAlertDialog.DialogListener() {
                        @Override
                        public void onOkClicked() {
                            Log.i(TAG, "checkPhotoQuality:onOkClicked: ");
                            viewPager.setCurrentItem(finalListenerItem);
                        }

                        @Override
                        public void onCancelClicked() {
                            Log.i(TAG, "checkPhotoQuality:onCancelClicked: ");
                            saveProject();
                        }
                    }).show();
        } else {
            saveProject();
        }
    }

    /**
     * Sends signed-out users to sign-in first. The two destinations use different request codes,
     * 3000 and 2000, so their results can be told apart.
     */
    private void startCheckoutActivity() {
        Log.i(TAG, "startCheckoutActivity+");
        if (OpenCartManager.getCurrentUser(this) == null) {
            startActivityForResult(new Intent(this, SignInOptionsActivity.class), REQUEST_CODE_LOGIN);
        } else {
            Intent intent = new Intent(EditPhotosActivityV2.this, CheckoutActivity.class);
            intent.setAction("ACTION_ADD_ITEM");
            // Checkout receives only the project id, so the project must already be saved before
            // this point.
            intent.putExtra("project.id", project.getId());
            startActivityForResult(intent, REQUEST_CODE_NEXT);
        }
    }

    /**
     * Loads the mug background and the left, right and centre masks from the app files directory.
     * The names come from the first preview entry. A missing file leaves that bitmap at its
     * previous value, and any error is caught so editing can continue without a mask.
     */
    private void updateMugMask() {
        try {
            Log.i(TAG, "updateMugMask: +");
            List<Preview> previews = product.getPreview();
            if(previews != null && product.getPreview().size() > 0) {
                Preview preview = previews.get(0);
                if (preview != null) {
                    try {
                        File previewBGfile = new File(getFilesDir(), preview.getSource());
                        if (previewBGfile.exists()) {
                            bitmapMugBg = BitmapFactory.decodeFile(previewBGfile.getAbsolutePath());
                            Log.i(TAG, "updateMugMask: bitmapMugBg: " + bitmapMugBg);
                        } else {
                            Log.i(TAG, "updateMugMask: previewBGfile is not exists!");
                        }
                        // Set even when the file was missing, so the view shows the previously
                        // loaded bitmap or nothing.
                        getIvPreviewBackground().setImageBitmap(bitmapMugBg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                        for (PreviewAsset previewAsset : preview.getAssets()) {
                            Log.i(TAG, "updateMugMask: previewAsset.getType(): " + previewAsset.getType() + ", previewAsset.getName(): " + previewAsset.getName());

                            // Type names are matched case-insensitively. Unrecognised types are
                            // ignored.
                            if (previewAsset.getType().equalsIgnoreCase("left")) {
                                File previewMugMaskLeftFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMask: previewMugMaskLeftFile: " + previewMugMaskLeftFile.getAbsolutePath());
                                if (previewMugMaskLeftFile.exists()) {
                                    bitmapMugMaskLeft = BitmapFactory.decodeFile(previewMugMaskLeftFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMask: bitmapMugMaskLeft: " + bitmapMugMaskLeft);
                                } else {
                                    Log.i(TAG, "updateMugMask: previewMugMaskLeftFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                File previewMugMaskRightFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMask: previewMugMaskRightFile: " + previewMugMaskRightFile.getAbsolutePath());
                                if (previewMugMaskRightFile.exists()) {
                                    bitmapMugMaskRight = BitmapFactory.decodeFile(previewMugMaskRightFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMask: bitmapMugMaskRight: " + bitmapMugMaskRight);
                                } else {
                                    Log.i(TAG, "updateMugMask: previewMugMaskRightFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                File previewMugMaskCenterFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMask: previewMugMaskCenterFile: " + previewMugMaskCenterFile.getAbsolutePath());
                                if (previewMugMaskCenterFile.exists()) {
                                    bitmapMugMaskCenter = BitmapFactory.decodeFile(previewMugMaskCenterFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMask: bitmapMugMaskCenter: " + bitmapMugMaskCenter);
                                } else {
                                    Log.i(TAG, "updateMugMask: previewMugMaskCenterFile is not exists!");
                                }
                            }
                        }
                        // Only the left mask is shown at first. Right and centre are kept loaded
                        // in their fields.
                        getIvMask().setImageBitmap(bitmapMugMaskLeft);
                    } else {
                        Log.i(TAG, "updateMugMask: preview.getAssets() is null!");
                    }
                } else {
                    Log.i(TAG, "updateMugMask: preview is null!");
                }
            }
            Log.i(TAG, "updateMugMask: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the mug background and the left, center and right masks named by the product's overlay
     * preview. Names are resolved relative to getFilesDir(). Any failure is logged and swallowed,
     * so the screen keeps whatever it showed before.
     */
    private void updateMugMaskV2() {
        try {
            Log.i(TAG, "updateMugMaskV2: +");
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews != null) {
                PreviewV2 preview = overlaysPreviews.getPreview();
                if (preview != null) {

                    // A separate try, so a failing background decode still lets the masks load.
                    try {
                        File previewBGfile = new File(getFilesDir(), preview.getSource());
                        // If the file is missing, bitmapMugBg keeps its earlier value. That value,
                        // or null on the first call, is what gets shown.
                        if (previewBGfile.exists()) {
                            bitmapMugBg = BitmapFactory.decodeFile(previewBGfile.getAbsolutePath());
                            Log.i(TAG, "updateMugMaskV2: bitmapMugBg: " + bitmapMugBg);
                        } else {
                            Log.i(TAG, "updateMugMaskV2: previewBGfile is not exists!");
                        }
                        getIvPreviewBackground().setImageBitmap(bitmapMugBg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                        for (PreviewAsset previewAsset : preview.getAssets()) {
                            Log.i(TAG, "updateMugMaskV2: previewAsset.getType(): " + previewAsset.getType() + ", previewAsset.getName(): " + previewAsset.getName());

                            // Types match case-insensitively, and unrecognised types are skipped.
                            // If two assets share a type, the later one wins. A null type throws
                            // into the outer catch, which abandons the remaining assets.
                            if (previewAsset.getType().equalsIgnoreCase("left")) {
                                File previewMugMaskLeftFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMaskV2: previewMugMaskLeftFile: " + previewMugMaskLeftFile.getAbsolutePath());
                                if (previewMugMaskLeftFile.exists()) {
                                    bitmapMugMaskLeft = BitmapFactory.decodeFile(previewMugMaskLeftFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMaskV2: bitmapMugMaskLeft: " + bitmapMugMaskLeft);
                                } else {
                                    Log.i(TAG, "updateMugMaskV2: previewMugMaskLeftFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                File previewMugMaskRightFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMaskV2: previewMugMaskRightFile: " + previewMugMaskRightFile.getAbsolutePath());
                                if (previewMugMaskRightFile.exists()) {
                                    bitmapMugMaskRight = BitmapFactory.decodeFile(previewMugMaskRightFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMaskV2: bitmapMugMaskRight: " + bitmapMugMaskRight);
                                } else {
                                    Log.i(TAG, "updateMugMaskV2: previewMugMaskRightFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                File previewMugMaskCenterFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMaskV2: previewMugMaskCenterFile: " + previewMugMaskCenterFile.getAbsolutePath());
                                if (previewMugMaskCenterFile.exists()) {
                                    bitmapMugMaskCenter = BitmapFactory.decodeFile(previewMugMaskCenterFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMaskV2: bitmapMugMaskCenter: " + bitmapMugMaskCenter);
                                } else {
                                    Log.i(TAG, "updateMugMaskV2: previewMugMaskCenterFile is not exists!");
                                }
                            }
                        }
                        // Only the left mask is shown here. The center and right masks stay in
                        // their fields.
                        getIvMask().setImageBitmap(bitmapMugMaskLeft);
                    } else {
                        Log.i(TAG, "updateMugMaskV2: preview.getAssets() is null!");
                    }
                } else {
                    Log.i(TAG, "updateMugMaskV2: preview is null!");
                }
            }
            Log.i(TAG, "updateMugMaskV2: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo-block counterpart of updateMugMaskV2. Only the first entry of product.getPreview() is
     * used.
     */
    private void updatePhotoblockMask() {
        try {
            Log.i(TAG, "updatePhotoblockMask: +");

            List<Preview> previewList = product.getPreview();
            if (previewList != null && product.getPreview().size() > 0) {
                Preview preview = previewList.get(0);
                if (preview != null) {
                    try {
                        File previewBGfile = new File(getFilesDir(), preview.getSource());
                        if (previewBGfile.exists()) {
                            bitmapPhotoBlockBg = BitmapFactory.decodeFile(previewBGfile.getAbsolutePath());
                            Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockBg: " + bitmapPhotoBlockBg);
                        } else {
                            Log.i(TAG, "updatePhotoblockMask: previewBGfile is not exists!");
                        }
                        getIvPreviewBackground().setImageBitmap(bitmapPhotoBlockBg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                        for (PreviewAsset previewAsset : preview.getAssets()) {
                            Log.i(TAG, "updatePhotoblockMask: previewAsset.getType(): " + previewAsset.getType() + ", previewAsset.getName(): " + previewAsset.getName());

                            if (previewAsset.getType().equalsIgnoreCase("portrait")) {
                                File previewPhotoBlockMaskPortraitFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updatePhotoblockMask: previewPhotoBlockMaskPortraitFile: " + previewPhotoBlockMaskPortraitFile.getAbsolutePath());
                                if (previewPhotoBlockMaskPortraitFile.exists()) {
                                    bitmapPhotoBlockMaskPortrait = BitmapFactory.decodeFile(previewPhotoBlockMaskPortraitFile.getAbsolutePath());
                                    Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockMaskPortrait: " + bitmapPhotoBlockMaskPortrait);
                                } else {
                                    Log.i(TAG, "updatePhotoblockMask: previewPhotoBlockMaskPortraitFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("landscape")) {
                                File previewPhotoBlockMaskLandScapeFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updatePhotoblockMask: previewPhotoBlockMaskLandScapeFile: " + previewPhotoBlockMaskLandScapeFile.getAbsolutePath());
                                if (previewPhotoBlockMaskLandScapeFile.exists()) {
                                    bitmapPhotoBlockMaskLandscape = BitmapFactory.decodeFile(previewPhotoBlockMaskLandScapeFile.getAbsolutePath());
                                    Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockMaskLandscape: " + bitmapPhotoBlockMaskLandscape);
                                } else {
                                    Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockMaskLandscape is not exists!");
                                }
                            }
                        }

                        // currentItem must index printItems, or get() throws into the outer catch
                        // and no mask is set. A null item or a non-portrait item gets the
                        // landscape mask.
                        if (printItems.get(currentItem) != null && printItems.get(currentItem).isPortrait()) {
                            getIvMask().setImageBitmap(bitmapPhotoBlockMaskPortrait);
                        } else {
                            getIvMask().setImageBitmap(bitmapPhotoBlockMaskLandscape);
                        }
                    } else {
                        Log.i(TAG, "updatePhotoblockMask: preview.getAssets() is null!");
                    }
                } else {
                    Log.i(TAG, "updatePhotoblockMask: preview is null!");
                }
            }
            Log.i(TAG, "updatePhotoblockMask: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created once and reused on later calls. It cannot be cancelled by back or by
     * touching outside, so hideProgressDialog must be called to remove it. A failing show() is
     * only logged.
     */
    public void showProgressDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Safe to call when no dialog exists or it is already hidden.
     */
    public void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Sums quantities only over items with a non-empty path. For example, quantities 2 and 3 plus
     * one empty-path item give 5. With a maximum of 5 that counts as reached, because the test is
     * >=.
     */
    private boolean isMaximumReached() {
        int printItemCount = 0;
        boolean maximumReached = false;

        for (PrintItem item : printItems) {
            if (!item.getPath().isEmpty()) {
                printItemCount += item.getQuantity();
            }
        }

        int maxPhotos = product.getSpecifications().getMax().getPhotos();
        Log.i(TAG, "isMaximumReached: maxPhotos = " + maxPhotos);
        Log.i(TAG, "isMaximumReached: printItemCount = " + printItemCount);

        if (printItemCount >= maxPhotos)
            maximumReached = true;

        return maximumReached;
    }

    /**
     * Has no try/catch, so a null preview or an empty printItems throws to the caller. The current
     * item is read for logging before the emptiness check below.
     */
    private void startPreview2DV2() {
        Log.i(TAG, "startPreview2DV2+");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            Log.i(TAG, "startPreview2DV2: path = " + printItems.get(currentItem).getPath());

            PreviewV2 preview = overlaysPreviews.getPreview();
            Log.i(TAG, "startPreview2DV2: preview bg = " + preview.getSource());

            File previewBGfile = new File(getFilesDir(), preview.getSource());
            // If the background is missing or fails to decode, nothing is drawn and the 2D view
            // keeps its previous image.
            Bitmap background = previewBGfile.exists() ? BitmapFactory.decodeFile(previewBGfile.getAbsolutePath()) : null;
            if (background != null) {
                Log.i(TAG, "startPreview2DV2: background size = " + background.getWidth() + " x " + background.getHeight());
                // The output matches the background's pixel size, so targets are placed in
                // background coordinates.
                Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                canvas.drawBitmap(background, 0, 0, null);

                if (printItems.size() > 0 && preview.getTargets() != null) {
                    TargetV2 target = null;
                    if (preview.getTargets().size() > 1) {
                        Log.i(TAG, "startPreview2DV2: Multiple targets");
                        for (int i = 0; i < printItems.size(); i++) {
                            // When there is exactly one target per item, each item gets its own
                            // target. Otherwise every item is drawn into target 0, which makes
                            // later items paint over earlier ones.
                            if (preview.getTargets().size() == printItems.size()) {
                                target = preview.getTargets().get(i);
                                setUserImage(i, false);
                            } else {
                                target = preview.getTargets().get(0);
                                setUserImage(currentItem, false);
                            }

                            drawUserImageV2(target, background, overlaysPreviews, printItems.get(i), canvas);
                        }
                    } else {
                        // With one target, only the current item is drawn.
                        Log.i(TAG, "startPreview2DV2: Single target");
                        target = preview.getTargets().get(0);
                        setUserImage(currentItem, false);
                        drawUserImageV2(target, background, overlaysPreviews, printItems.get(currentItem), canvas);
                    }
                }


                getIvPreviewBackground2D().setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Renders the template onto a bitmap the width of the screen, then hands it to the engine as
     * the model's texture. Returns quietly when ixriTra, templateResponse or the preview is
     * null, or printItems is empty.
     */
    private void startMugPreviewWithTemplate() {
        try {
            Log.i(TAG, "startMugPreviewWithTemplate+");

            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews != null) {
                PreviewV2 preview = overlaysPreviews.getPreview();
                if (preview != null) {
                    Log.i(TAG, "startMugPreviewWithTemplate: preview bg = " + preview.getSource());

                    if (printItems.size() > 0) {

                        if (ixriTra != null) {

                            if (templateResponse != null) {
                                int surfaceWidth = getResources().getDisplayMetrics().widthPixels;

                                // Height follows the preview's aspect ratio. For example, a 2000 x
                                // 800 preview on a 1080 px wide screen gives ratio 0.4 and a
                                // surface of 1080 x 432. A zero preview width makes the height
                                // invalid, and createBitmap then throws into the outer catch.
                                float ratio = (1.0f * preview.getHeight().floatValue()) / (preview.getWidth().floatValue() * 1.0f);
                                int surfaceHeight = (int) ((surfaceWidth) * ratio);
                                Log.i(TAG, "startMugPreviewWithTemplate: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);

                                Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);

                                Canvas canvasSurface = new Canvas();
                                canvasSurface.setBitmap(bitmapSurface);

                                drawSurfaceWithTemplate(templateResponse, canvasSurface);

                                if (engine != null && bitmapSurface != null) {
                                    // Context, callback, surface, model type and image are all set
                                    // before startPreviewRender. The shared engine therefore
                                    // renders this activity's surface and bitmap, not those of an
                                    // earlier instance.
                                    engine.setContext(this);
                                    engine.setLoadingCallback(loadingCallback);
                                    engine.setPreviewSurface(previewSurface, previewSurfaceWidth, previewSurfaceHeight);
                                    engine.setModelType(currentModel);
                                    // The whole bitmap is passed, from (0, 0) to its full width
                                    // and height.
                                    engine.setImage(bitmapSurface, 0, 0, bitmapSurface.getWidth(), bitmapSurface.getHeight(), false);
                                    engine.startPreviewRender();
                                    Log.i(TAG, "startMugPreviewWithTemplate: >> startPreviewRender");
                                } else {
                                    Log.i(TAG, "startMugPreviewWithTemplate: engine or bitmapSurface is null!");
                                }
                            }
                        } else {
                            Log.i(TAG, "startMugPreviewWithTemplate: ixriTra is null!");
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Renders the user photo for one overlay onto canvasBackground, which is assumed to share the
     * size of background. Target coordinates are fractions of the background size. Nothing is
     * drawn when userBitmap is null.
     */
    private void drawUserImageV2(TargetV2 userTargetImage,
                                 Bitmap background,
                                 OverlaysPreviews overlayItem,
                                 PrintItem printItem,
                                 Canvas canvasBackground) {

        Log.i(TAG, "drawUserImageV2:");

        float angle = userTargetImage.getRotate();
        boolean addShadow = userTargetImage.isAddShadows();

        if (userBitmap != null && userTargetImage != null) {

            Log.i(TAG, "drawUserImageV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

            Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
            Log.i(TAG, "drawUserImageV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

            // Converts fractions to pixels. For example, x 0.1 and width 0.5 on a 1000 px wide
            // background give left 100 and right 600.
            Rect targetRect = new Rect((int) (userTargetImage.getX() * background.getWidth()),
                    (int) (userTargetImage.getY() * background.getHeight()),
                    (int) ((userTargetImage.getX() + userTargetImage.getWidth()) * background.getWidth()),
                    (int) ((userTargetImage.getY() + userTargetImage.getHeight()) * background.getHeight()));

            Log.i(TAG, "drawUserImageV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

            int centerX = (int) ((userTargetImage.getX() + userTargetImage.getWidth() / 2.0f) * background.getWidth());
            int centerY = (int) ((userTargetImage.getY() + userTargetImage.getHeight() / 2.0f) * background.getHeight());

            boolean isRotatable = product.getSpecifications().isRotatable();
            boolean needToRotate = false;
            String defaultOrientation = overlayItem.getDefaultOrientation();
            Log.i(TAG, "drawUserImageV2: defaultOrientation = " + defaultOrientation);
            // A rotation is needed only when the overlay's default orientation differs from the
            // print item's orientation.
            if ( (defaultOrientation.equals("landscape") && printItem.isPortrait()) || (defaultOrientation.equals("portrait") && !printItem.isPortrait()) ) {
                needToRotate = true;
            }
            Log.i(TAG, "drawUserImageV2: needToRotate = " + needToRotate);

            Rect targetRectPreview = new Rect();
            if (isRotatable && needToRotate) {
                // Swaps width and height around the same center to match the print orientation.
                // For example, a 600x400 rect centered at (400,300) becomes left 200, top 0, right
                // 600, bottom 600. Integer halving drops one pixel from odd sizes.
                targetRectPreview.set(centerX - targetRect.height() / 2, centerY - targetRect.width() / 2, centerX + targetRect.height() / 2, centerY + targetRect.width() / 2);
            } else {
                targetRectPreview.set(targetRect);
            }

            Log.i(TAG, "drawUserImageV2: targetRectPreview = " + targetRectPreview.width() + " x " + targetRectPreview.height());

            // The offscreen layer is the same size as the background, so it can be composited at
            // 0,0 at the end.
            Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);

            Paint paint = new Paint();
        
            String editMethod = product.getEditMethod();
            Log.i(TAG, "drawUserImageV2: editMethod = " + editMethod);
            if (editMethod.equalsIgnoreCase("surface")) {
                if (addShadow) {
                    paint.setColor(Color.GRAY);
                    paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                    // Draw the shadow
                    Rect shadowRect = new Rect(targetRectPreview);
                    shadowRect.offset(5, 5);
                    canvas.drawRect(shadowRect, paint);

                    // Clears the gray color and blur so the surface fill below is drawn sharp.
                    paint.reset();
                }

                int surfaceColor = ProductUtils.getSurfaceBackgroundColor(product);
                // A color of 0 skips the fill, leaving the shadow uncovered.
                if (surfaceColor != 0) {
                    // Draw color above shadow
                    paint.setColor(surfaceColor);
                    canvas.drawRect(targetRectPreview, paint);
                }

                int surfaceX;
                int surfaceY;
                int surfaceWidth;
                int surfaceHeight;
                // Rotatable landscape prints swap the X/Y offsets and the width/height ratios to
                // follow the turned rect. For example, a width of 400 with a Y offset of 0.1 gives
                // surfaceX 40.
                if (product.getSpecifications().isRotatable() && !printItem.isPortrait()) {
                    surfaceX = (int) (targetRectPreview.width() * ProductUtils.getTargetYOffset(product));
                    surfaceY = (int) (targetRectPreview.height() * ProductUtils.getTargetXOffset(product));
                    surfaceWidth = (int) (targetRectPreview.width() * ProductUtils.getTargetHeightRatio(product));
                    surfaceHeight = (int) (targetRectPreview.height() * ProductUtils.getTargetWidthRatio(product));
                } else {
                    surfaceX = (int) (targetRectPreview.width() * ProductUtils.getTargetXOffset(product));
                    surfaceY = (int) (targetRectPreview.height() * ProductUtils.getTargetYOffset(product));
                    surfaceWidth = (int) (targetRectPreview.width() * ProductUtils.getTargetWidthRatio(product));
                    surfaceHeight = (int) (targetRectPreview.height() * ProductUtils.getTargetHeightRatio(product));
                }

                // Shrinks the rect to the printable area, measured from its own left/top corner.
                // Later drawing uses this reduced rect.
                targetRectPreview.set(
                        targetRectPreview.left + surfaceX,
                        targetRectPreview.top + surfaceY,
                        targetRectPreview.left + surfaceX + surfaceWidth,
                        targetRectPreview.top + surfaceY + surfaceHeight
                );
                Log.i(TAG, "drawUserImageV2: targetRectPreview = " + targetRectPreview.width() + " x " + targetRectPreview.height());
            }

            boolean isTemplates = false;
            if (ProductUtils.isTemplates(product)) {
                isTemplates = true;
            }

            // The template path draws the surface straight onto canvasBackground and never draws
            // userBitmap. Any failure is printed and swallowed, and overlays are still drawn.
            if (isTemplates) {
                try {
                    PreviewV2 preview = overlayItem.getPreview();
                    if (preview != null && preview.getTargets() != null && preview.getTargets().size() > 0) {

                        if (ixriTra != null) {
                            TargetV2 surfaceTarget = preview.getTargets().get(0);

                            if (templateResponse != null && surfaceTarget != null) {
                                // Uses the screen width and the target's aspect ratio. For
                                // example, a target of 0.5 x 0.25 on a 1080 px screen gives 1080 x
                                // 540. The result is then scaled into surfaceTargetRect.
                                int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                                float ratio = surfaceTarget.getHeight() * 1.0f / (surfaceTarget.getWidth() * 1.0f);
                                int surfaceHeight = (int) (surfaceWidth * ratio);

                                Log.i(TAG, "drawUserImageV2: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);

                                Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvasSurface = new Canvas();
                                canvasSurface.setBitmap(bitmapSurface);

                                drawSurfaceWithTemplate(templateResponse, canvasSurface);

                                Rect surfaceTargetRect = new Rect();
                                surfaceTargetRect.left = (int) (surfaceTarget.getX() * background.getWidth());
                                surfaceTargetRect.top = (int) (surfaceTarget.getY() * background.getHeight());
                                surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * background.getWidth());
                                surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * background.getHeight());
                                Log.i(TAG, "drawUserImageV2: surfaceTargetRect: " + surfaceTargetRect);

                                if (bitmapSurface != null) {
                                    canvasBackground.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                                } else {
                                    Log.i(TAG, "drawUserImageV2: bitmapSurface is null!");
                                }
                            } else {
                                Log.i(TAG, "drawUserImageV2: templateResponse or surfaceTarget is null!");
                            }
                        } else {
                            Log.i(TAG, "drawUserImageV2: ixriTra is null!");
                        }
                    } else {
                        Log.i(TAG, "drawUserImageV2: preview is null!");
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                Bitmap maskPNGBitmap = getOverlayMask(printItem.isPortrait());
                if (maskPNGBitmap == null) {

                    // Surface products already drew their shadow above, so this avoids a second
                    // one.
                    if (!editMethod.equalsIgnoreCase("surface") && addShadow) {
                        paint.setColor(Color.GRAY);
                        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                        // Draw the shadow
                        Rect shadowRect = new Rect(targetRectPreview);
                        shadowRect.offset(5, 5); // Adjust the offset for the shadow
                        canvas.drawRect(shadowRect, paint);
                    }

                    // Stretches the photo to fill the rect without keeping its aspect ratio. The
                    // rotation angle is not applied here.
                    canvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);

                } else {
                    // Save and restore keep the rotation from affecting drawOverlays.
                    canvas.save();

                    canvas.rotate(
                            angle,
                            targetRectPreview.centerX(),
                            targetRectPreview.centerY()
                    );

                    canvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);
                    // DST_IN keeps photo pixels only where the mask is opaque, scaled by the
                    // mask's alpha. The mask gets the same rotation as the photo.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    canvas.drawBitmap(maskPNGBitmap, null, targetRectPreview, paint);

                    canvas.restore();

                }

                if (maskPNGBitmap != null) {
                    Bitmap shadowBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
                    Canvas canvasShadow = new Canvas(shadowBitmap);

                    // SRC_OUT over the empty alpha bitmap copies the masked photo's alpha
                    // unchanged.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                    canvasShadow.drawBitmap(bitmap, 0, 0, paint);

                    BlurMaskFilter blurMaskFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);

                    // Clears the xfermode so the shadow blends normally onto the background.
                    // Drawing the ALPHA_8 bitmap paints it in the paint color, black.
                    paint.reset();
                    paint.setAntiAlias(true);
                    paint.setColor(android.graphics.Color.BLACK);
                    paint.setMaskFilter(blurMaskFilter);
                    paint.setFilterBitmap(true);

                    // Draw the shadow of the user photo
                    canvasBackground.drawBitmap(shadowBitmap, 0, 0, paint);
                }

            }

            // Overlays go onto the offscreen layer after the photo so they sit above it.
            drawOverlays(overlayItem, printItem, targetRectPreview, canvas);

            // Draw user photo
            canvasBackground.drawBitmap(bitmap, 0, 0, null);
        }
    }


    /**
     * Renders the current page of the template onto the canvas. It paints the background, then
     * every asset whose strategy or cycle matches the page: decoration images, user photos with an
     * optional mask, and caption text. Any exception is caught, and whatever was drawn before it
     * stays on the canvas.
     */
    private void drawSurfaceWithTemplate(GetTemplateResponse templateResponse, Canvas canvasSurface) {
        try {
            Log.i(TAG, "drawSurfaceWithTemplate:");
            if (canvasSurface != null) {
                Log.i(TAG, "drawSurfaceWithTemplate: canvasSurface size: " + canvasSurface.getWidth() + " x " + canvasSurface.getHeight());
                String surfaceBGColor = null;
                Paint surfaceBGColorPaint = null;
                try {
                    // The template background is painted only when a product is set. A color
                    // string that fails to parse is caught here, so the rest of the page still
                    // draws.
                    if (product != null && templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = templateResponse.getPages().getBackgroundColor();
                        Log.i(TAG, "drawSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                        if (surfaceBGColor != null) {
                            surfaceBGColorPaint=new Paint();
                            surfaceBGColorPaint.setColor(Color.parseColor(surfaceBGColor));
                            Log.i(TAG, "drawSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + surfaceBGColorPaint.getColor());
                            canvasSurface.drawRect(new Rect(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight()), surfaceBGColorPaint);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // templateResponse is not null-checked on this path. A null response skips the
                // background step above and then ends the draw through the outer catch.
                if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                    // Assets are drawn in the order sortAssetsByzIndex returns, and each later
                    // asset paints over those before it.
                    List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = Utils.sortAssetsByzIndex(EditPhotosActivityV2.this, templateResponse.getPages().getAssets());
                    if (assets != null && assets.size() > 0) {
                        int mPSSNumOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(EditPhotosActivityV2.this);
                        // Integer division maps the current item to its spread. With 2 photos per
                        // page, items 4 and 5 both give spread 2. A count of 0 throws here, and
                        // the outer catch ends the whole draw.
                        int totalSpreads = currentItem / mPSSNumOfPhotosPerPage;
                        try {
                            if (ixriTra != null) {
                                // This color is picked from the spread number before the cover
                                // override below resets it. drawColor fills the whole canvas, so
                                // it covers the template background drawn above whenever ixriTra
                                // is set.
                                canvasSurface.drawColor(IxriTraUiEngine.getInstance().getBackgroundColor(EditPhotosActivityV2.this, totalSpreads, false));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // The cover always renders as spread 0. It therefore matches assets whose
                        // strategy holds page 1 and reads its photos from the first print items.
                        if (isSaveCover == true) {
                            totalSpreads = 0;
                        }
                        // strategies in the template are 1-based page numbers
                        int targetStrategy = totalSpreads + 1;
                        int textIndex = -1;
                        int photoIndex = -1;
                        for (ai.dalridex.ixritra.opencart.templates.item.Asset targetAsset : assets) {
                            boolean validTarget = false;
                            if (targetAsset.getStrategy() != null && targetAsset.getStrategy().size() > 0) {
                                for (int strategy : targetAsset.getStrategy()) {
                                    Log.i(TAG, "drawSurfaceWithTemplate: asset.getId(): " + targetAsset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                                }
                            }
                            // The cycle defaults to 0 when unset. The cyclable branch below runs
                            // only for a positive cycle.
                            int getCycle = 0;
                            if (targetAsset.getCycle() != null) {
                                getCycle = targetAsset.getCycle();
                            }
                            if (targetAsset.getStrategy() != null && targetAsset.getStrategy().contains(targetStrategy)) {
                                Log.i(TAG, "drawSurfaceWithTemplate: asset.getId(): " + targetAsset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                                validTarget = true;
                            } else {
                                if (targetAsset.getCyclable() != null && targetAsset.getCyclable() == true) {
                                    // A cyclable asset also appears every getCycle() pages after
                                    // each of its strategy pages. With strategy 2 and cycle 3 it
                                    // matches pages 5, 8, 11 and so on. Page 2 itself is matched
                                    // by the contains check above. The loop always ends because
                                    // the step is positive, and it stops once the candidate page
                                    // passes targetStrategy.
                                    if (targetAsset.getStrategy() != null && targetAsset.getCycle() != null && targetAsset.getCycle() > 0) {
                                        // a cyclable asset repeats every getCycle() pages after each of its strategy pages
                                        for (int strategy : targetAsset.getStrategy()) {
                                            int initCycle = getCycle;
                                            while (true) {
                                                int targetCycle = strategy + initCycle;
                                                if (targetStrategy < targetCycle) {
                                                    break;
                                                }
                                                try {
                                                    if (targetStrategy == targetCycle) {
                                                        Log.i(TAG, "drawSurfaceWithTemplate: asset.getId(): " + targetAsset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + initCycle);
                                                        validTarget = true;
                                                        break;
                                                    }
                                                    initCycle = initCycle + targetAsset.getCycle();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (validTarget == true && targetAsset != null && targetAsset.getType() != null && targetAsset.getType().equalsIgnoreCase("IMAGE")) {
                                int targetLeft = 0;
                                int targetTop = 0;
                                int targetRight = 0;
                                int targetBottom = 0;
                                // Relative coordinates are fractions of the canvas size, so left
                                // 0.1 on a 1000 px wide canvas gives 100, and the cast truncates.
                                // A missing target or relative box throws here, and the outer
                                // catch then skips every asset after this one.
                                targetLeft = (int) (targetAsset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                targetTop = (int) (targetAsset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                targetRight = (int) (targetAsset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                targetBottom = (int) (targetAsset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                Rect rectImage = new Rect(targetLeft, targetTop, targetRight, targetBottom);
                                // The resized copy is preferred over the original. Only the file
                                // name is kept and looked up in the local template folder. If that
                                // file is absent, nothing is drawn for this asset.
                                if (targetAsset.getSource() != null && targetAsset.getSource().getResized() != null && targetAsset.getSource().getResized().size() > 0) {
                                    String fileName = new File(targetAsset.getSource().getResized().get(0)).getName();
                                    File file = new File(TemplateUtil.getTemplateFolder(this, templateResponse.getId()), fileName);
                                    if (file.exists() == true) {
                                        Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: 720p: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        Bitmap bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        if (bitmapPageElement != null) {
                                            canvasSurface.drawBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), null, rectImage, null);
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: 720p: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                        } else {
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: 720p: bitmapPageElement is null!");
                                        }
                                    }
                                } else if (targetAsset.getSource() != null && targetAsset.getSource().getOriginal() != null) {
                                    String fileName = new File(targetAsset.getSource().getOriginal()).getName();
                                    File file = new File(TemplateUtil.getTemplateFolder(this, templateResponse.getId()), fileName);
                                    if (file.exists() == true) {
                                        Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: original: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        Bitmap bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        if (bitmapPageElement != null) {
                                            canvasSurface.drawBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), null, rectImage, null);
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: original: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                        } else {
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: original: bitmapPageElement is null!");
                                        }
                                    }
                                }
                            } else if (validTarget == true && targetAsset != null && targetAsset.getType() != null && targetAsset.getType().equalsIgnoreCase("PHOTO")) {
                                photoIndex += 1;
                                // The photo slot is the spread's first item plus the number of
                                // PHOTO assets already matched on this page. With spread 2, 2
                                // photos per page and the second photo asset, the slot is 2 * 2 +
                                // 1 = 5. Slots past the end of printItems are left empty.
                                int finalPhotoIndex = totalSpreads * mPSSNumOfPhotosPerPage;
                                finalPhotoIndex += photoIndex;
                                if (printItems.size() > finalPhotoIndex) {
                                    PrintItem printItem = printItems.get(finalPhotoIndex);
                                    Log.i(TAG, "drawSurfaceWithTemplate: path = " + printItem.getPath());
                                    // This call loads the photo into the userBitmap field, which
                                    // is read right after it.
                                    setUserImage(finalPhotoIndex, false);
                                    if (userBitmap != null) {
                                        Bitmap bitmapMask = null;
                                        Log.i(TAG, "drawSurfaceWithTemplate: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                        Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                        Log.i(TAG, "drawSurfaceWithTemplate: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                                        // The destination box comes from the template's photo
                                        // target for this slot, found by finalPhotoIndex, not from
                                        // targetAsset's own target.
                                        Target targetAssetPhoto = ProductUtils.getPhotoTargetFromTemplate(EditPhotosActivityV2.this, finalPhotoIndex, assets);
                                        if (targetAssetPhoto != null) {
                                            ai.dalridex.ixritra.opencart.templates.item.Relative relativeRect = targetAssetPhoto.getRelative();
                                            if (relativeRect != null) {
                                                int left = (int) (relativeRect.getLeft() * canvasSurface.getWidth());
                                                int top = (int) (relativeRect.getTop() * canvasSurface.getHeight());
                                                int right = (int) (relativeRect.getRight() * canvasSurface.getWidth());
                                                int bottom = (int) (relativeRect.getBottom() * canvasSurface.getHeight());
                                                Rect targetRect = new Rect(left, top, right, bottom);
                                                Log.i(TAG, "drawSurfaceWithTemplate: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                                                Paint pt = new Paint();
                                                if (targetAssetPhoto != null && targetAssetPhoto.getMask() != null) {
                                                    if (targetAssetPhoto.getMask() != null && targetAssetPhoto.getMask().getSource() != null) {
                                                        Log.i(TAG, "drawSurfaceWithTemplate: mask: +");
                                                        String fileNameMask = new File(targetAssetPhoto.getMask().getSource()).getName();
                                                        Log.i(TAG, "drawSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + targetAssetPhoto.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(EditPhotosActivityV2.this, templateResponse.getId()) + ", fileName: " + fileNameMask);
                                                        File fileMask = new File(TemplateUtil.getTemplateFolder(EditPhotosActivityV2.this, templateResponse.getId()), fileNameMask);
                                                        if (fileMask.exists() == true) {
                                                            bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                            Log.i(TAG, "drawSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                        } else {
                                                            Log.i(TAG, "drawSurfaceWithTemplate: mask: fileMask is not exist!");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "drawSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                                    }
                                                }
                                                // Without a mask, the whole photo is scaled into the
                                                // target box, with no regard for its aspect ratio.
                                                if (bitmapMask == null) {
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                } else {
                                                    // The offscreen layer confines DST_IN to the photo
                                                    // just drawn. The mask's alpha keeps photo pixels
                                                    // only where the mask is opaque. The background
                                                    // already on the canvas is left out of that blend
                                                    // and is composited under the result.
                                                    canvasSurface.save();
                                                    canvasSurface.saveLayer(0,0,canvasSurface.getWidth(),canvasSurface.getHeight(),surfaceBGColorPaint);
                                                    canvasSurface.rotate(0, targetRect.centerX(), targetRect.centerY());
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                    pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                                    canvasSurface.drawBitmap(bitmapMask, null, targetRect, pt);
                                                    canvasSurface.restore();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (validTarget == true && targetAsset != null && targetAsset.getType() != null && targetAsset.getType().equalsIgnoreCase("TEXT")) {
                                textIndex += 1;
                                // Caption rows for text boxes are stored under ids starting at
                                // 100, one per matched text asset in drawing order, so the second
                                // text asset reads id 101. The counter restarts on every call, so
                                // these ids are per page.
                                int finalTextIndex = 100 + textIndex;
                                Rect targetRectText = new Rect();
                                targetRectText.left = (int) (targetAsset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                targetRectText.top = (int) (targetAsset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                targetRectText.right = (int) (targetAsset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                targetRectText.bottom = (int) (targetAsset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                int degreeOrientation = 0;
                                try {
                                    if (targetAsset.getSource().getOrientation() == 3) {
                                        degreeOrientation = 180;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // Black is used when the template gives no font color or its color
                                // string fails to parse.
                                int color = Color.BLACK;
                                try {
                                    if (templateResponse.getPages() != null && templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getColor() != null) {
                                        color = Color.parseColor(templateResponse.getPages().getFont().getColor());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                Typeface tf = null;
                                try {
                                    tf = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(EditPhotosActivityV2.this, ixriTra);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // A disabled text asset shows the template's own fixed text.
                                // Otherwise the user's caption is read from the database.
                                if (targetAsset.getDisabled() != null && targetAsset.getDisabled() == true && targetAsset.getSource().getText() != null) {
                                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + targetAsset.getSource().getText() + ", degrees: " + degreeOrientation + ", textColor: " + color);
                                    PreviewBuilder.render(canvasSurface, targetAsset.getSource().getText(), tf, -1, Layout.Alignment.ALIGN_CENTER, targetRectText, 0, color, 2);
                                } else {
                                    List<CollectionMediaDescriptorDatabase.Page> pagesQuery = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                                    List<CollectionMediaDescriptorDatabase.Page> legitimatePages = new LinkedList<>();
                                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pageList.size(): " + pagesQuery.size());
                                    try {
                                        Utils.sortPageById(pagesQuery);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    // Only CAPTION rows count, and after the sort by id the first
                                    // one is used. If the sort throws, the query order is kept.
                                    for (CollectionMediaDescriptorDatabase.Page p : pagesQuery) {
                                        if (p != null) {
                                            try {
                                                if (p.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT page.getId(): " + p.getId() +
                                                            ", page.getText(): " + p.getText());
                                                    legitimatePages.add(p);
                                                }
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (legitimatePages.size() > 0) {
                                        CollectionMediaDescriptorDatabase.Page textElement = legitimatePages.get(0);
                                        Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT textElement.getText(): " + textElement.getText() + ", degrees: " + degreeOrientation + ", textColor: " + color);
                                        // A missing or empty caption leaves the text box blank.
                                        if (textElement != null && textElement.getText() != null && textElement.getText().length() > 0) {
                                            PreviewBuilder.render(canvasSurface, textElement.getText(), tf, -1, Layout.Alignment.ALIGN_CENTER, targetRectText, 0, color, 2);
                                            Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT targetRect: " + targetRectText);
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure stops the rest of the page but keeps what was already drawn.
            e.printStackTrace();
        }

    }


    /**
     * Draw overlays on the preview on printItem index
     * @param overlays The OverlaysPreviews object to draw the preview
     * @param printItem the print item to draw
     * @param targetRectPreview rectangle to draw the photo
     * @param canvas the canvas to draw
     */
    private void drawOverlays(OverlaysPreviews overlays, PrintItem printItem, Rect targetRectPreview, Canvas canvas){
        if(overlays.getOverlay() != null){
            OverlayV2 overlay = overlays.getOverlay();
            Rect overlayRect = new Rect();
            boolean isRotatable = product.getSpecifications().isRotatable();
            Log.i(TAG, "drawOverlays: rotatable = "+isRotatable);
            String defaultOrientation = overlays.getDefaultOrientation();
            Log.i(TAG, "drawOverlays: defaultOrientation = "+defaultOrientation);
            boolean needToRotate = false;
            // && binds tighter than ||, so this is true only when the overlay's default
            // orientation is the opposite of the photo's. Any orientation string other than
            // "landscape" or "portrait" leaves needToRotate false. defaultOrientation must not be
            // null here.
            if(defaultOrientation.equals("landscape") && printItem.isPortrait() || defaultOrientation.equals("portrait") && !printItem.isPortrait()){
                needToRotate = true;
            }
            Log.i(TAG, "drawOverlays: needToRotate = "+needToRotate);
            if(isRotatable && needToRotate){
                if(overlay.getRotated() != null){
                    Log.i(TAG, "drawOverlays: rotated overlay from OC");
                    overlay = overlay.getRotated();
                    File overlayFile = new File(getFilesDir(), overlay.getSource());
                    // If the overlay file is missing, nothing is drawn and no error is raised. The
                    // same holds in the two branches below.
                    if (overlayFile.exists()) {
                        Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                        TargetV2 target = overlay.getTarget();
                        // Target width and height are fractions of the overlay that the photo slot
                        // covers, so dividing the slot size by them gives the full overlay size,
                        // centred on the slot. Example: a 300 px wide slot with target width 0.75
                        // gives a 400 px overlay, left = centerX - 200.
                        overlayRect.left = (int) (targetRectPreview.centerX() - (targetRectPreview.width() / target.getWidth())/2);
                        overlayRect.top = (int) (targetRectPreview.centerY() - (targetRectPreview.height() / target.getHeight())/2);
                        overlayRect.right = (int) (targetRectPreview.centerX() + (targetRectPreview.width() / target.getWidth())/2);
                        overlayRect.bottom = (int) (targetRectPreview.centerY() + (targetRectPreview.height() / target.getHeight())/2);
                        canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
                    }
                }else{
                    Log.i(TAG, "drawOverlays: rotated overlay from app");
                    // An overlay rotated in the app is read from the "rotated" folder under the
                    // files directory, under the same source name as the unrotated file.
                    File rotatedCacheDir = new File(getFilesDir(),"rotated");
                    File overlayFile = new File(rotatedCacheDir, overlay.getSource());
                    if (overlayFile.exists()) {
                        Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                        TargetV2 target = overlay.getTarget();
                        // The rotated file sits beside the unrotated target data. The target's
                        // width and height are therefore swapped to match the slot, which the
                        // caller has already turned by 90 degrees.
                        overlayRect.left = (int) (targetRectPreview.centerX() - (targetRectPreview.width() / target.getHeight())/2);
                        overlayRect.top = (int) (targetRectPreview.centerY() - (targetRectPreview.height() / target.getWidth())/2);
                        overlayRect.right = (int) (targetRectPreview.centerX() + (targetRectPreview.width() / target.getHeight())/2);
                        overlayRect.bottom = (int) (targetRectPreview.centerY() + (targetRectPreview.height() / target.getWidth())/2);
                        canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
                    }
                }
            }else{
                Log.i(TAG, "drawOverlays: no rotation");
                File overlayFile = new File(getFilesDir(), overlay.getSource());
                if (overlayFile.exists()) {
                    Bitmap overlayBitmap = BitmapFactory.decodeFile(overlayFile.getAbsolutePath());
                    TargetV2 target = overlay.getTarget();
                    overlayRect.left = (int) (targetRectPreview.centerX() - (targetRectPreview.width() / target.getWidth())/2);
                    overlayRect.top = (int) (targetRectPreview.centerY() - (targetRectPreview.height() / target.getHeight())/2);
                    overlayRect.right = (int) (targetRectPreview.centerX() + (targetRectPreview.width() / target.getWidth())/2);
                    overlayRect.bottom = (int) (targetRectPreview.centerY() + (targetRectPreview.height() / target.getHeight())/2);
                    canvas.drawBitmap(overlayBitmap, null, overlayRect, null);
                }
            }
        }
    }

    /**
     * Create project cover when project is created or updated.
     * We use OverlayV2
     */
    private void createProjectCoverV2(){
        // Builds the project cover in layers: background, optional shadow, product preview (photo
        // or template), then overlays. The result is saved to the project's cover path.
        Log.i(TAG, "createProjectCoverV2+");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if(overlaysPreviews != null) {
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            Log.i(TAG, "createProjectCoverV2: rotatable = "+product.getSpecifications().isRotatable());
            if (thumbnail != null){
                Background background = thumbnail.getBackground();
                Bitmap bitmap;
                int color = Color.WHITE;
                Log.i(TAG, "createProjectCoverV2: preview bg = "+background.getSource());
                if (background.getSource() != null) {
                    File file = new File(getFilesDir(), background.getSource());
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        // With no background image, a 1080 x 1080 canvas is filled with the
                        // background colour. parseColor throws if the colour string is not a valid
                        // colour.
                        bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                        color = Color.parseColor(background.getColor());
                    }
                } else {
                    bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                    color = Color.parseColor(background.getColor());
                }

                // If decodeFile cannot read the background, nothing is drawn and no cover file is
                // written.
                if (bitmap != null) {
                    Log.i(TAG, "createProjectCoverV2: background size = " + bitmap.getWidth() + " x " + bitmap.getHeight());
                    Bitmap bitmapPreview = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvasPreview = new Canvas();
                    canvasPreview.setBitmap(bitmapPreview);
                    Paint paintPreview = new Paint();
                    paintPreview.setColor(color);
                    // The colour is painted before the background bitmap so that transparent areas
                    // show it, white by default. This also leaves the JPEG with no undefined
                    // pixels.
                    canvasPreview.drawRect(0,0,bitmap.getWidth(),bitmap.getHeight(),paintPreview);
                    canvasPreview.drawBitmap(bitmap,0,0, null);

                        // Only the first print item is used for the cover. With an empty list, the
                        // cover is just the background.
                        if (printItems.size() > 0) {
                            PrintItem printItem = printItems.get(0);
                            Log.i(TAG, "createProjectCoverV2: path = " + printItem.getPath());
                            TargetV2 targetPreview = new TargetV2();
                            if(overlaysPreviews.getOverlay() != null){
                                targetPreview = overlaysPreviews.getOverlay().getTarget();
                            }else{
                                float width = ProductUtils.getTargetWidthMMForProduct(product);
                                float height = ProductUtils.getTargetHeightMMForProduct(product);
                                Log.i(TAG, "createProjectCoverV2: product width = "+width+" height = "+height);
                                // Without an overlay, the slot is 75% of the cover along the
                                // product's longer side, keeps the product's aspect ratio, and is
                                // centred. Example: 200 x 100 mm gives width 0.75, height 0.375, x
                                // 0.125, y 0.3125.
                                if (width > height){
                                    targetPreview.setWidth(0.75f);
                                    targetPreview.setHeight(0.75f * height/width);
                                }else{
                                    targetPreview.setHeight(0.75f);
                                    targetPreview.setWidth(0.75f * width/height);
                                }
                                targetPreview.setX(0.5f - targetPreview.getWidth()/2);
                                targetPreview.setY(0.5f - targetPreview.getHeight()/2);
                                Log.i(TAG, "createProjectCoverV2: target = "+targetPreview);
                            }
                            boolean isEngineReady = false;
                            setUserImage(0,isEngineReady);
                            // The overlay's target may be null. Also, if userBitmap is still null
                            // after setUserImage, the photo, mask, shadow and overlay steps are
                            // all skipped and the cover holds only the background.
                            if (userBitmap != null && targetPreview != null) {
                                Log.i(TAG, "createProjectCoverV2: photo size = "+userBitmap.getWidth()+" x "+userBitmap.getHeight());
                                Rect childRectPreview = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                Log.i(TAG, "createProjectCoverV2: sourceRect = "+childRectPreview.left+","+childRectPreview.top+","+childRectPreview.right+","+childRectPreview.bottom);

                                // Target fractions are scaled to background pixels. Example: x
                                // 0.125 and width 0.75 on a 1080 px background give left 135 and
                                // right 945.
                                Rect targetRectPreview = new Rect((int) (targetPreview.getX()* bitmap.getWidth()),
                                        (int) (targetPreview.getY()* bitmap.getHeight()),
                                        (int) ((targetPreview.getX()+targetPreview.getWidth())* bitmap.getWidth()),
                                        (int) ((targetPreview.getY()+targetPreview.getHeight())* bitmap.getHeight()));
                                Log.i(TAG, "createProjectCoverV2: targetRect = "+targetRectPreview.left+","+targetRectPreview.top+","+targetRectPreview.right+","+targetRectPreview.bottom);

                                int centerXPreview = (int) ((targetPreview.getX() + targetPreview.getWidth() / 2) * bitmap.getWidth());
                                int centerYPreview = (int) ((targetPreview.getY() + targetPreview.getHeight() / 2) * bitmap.getHeight());

                                boolean isRotatable = product.getSpecifications().isRotatable();
                                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                                Log.i(TAG, "createProjectCoverV2: defaultOrientation = "+defaultOrientation);
                                boolean needToRotate = false;
                                if(defaultOrientation.equals("landscape") && printItem.isPortrait() || defaultOrientation.equals("portrait") && !printItem.isPortrait()){
                                    needToRotate = true;
                                }
                                Log.i(TAG, "createProjectCoverV2: needToRotate = "+needToRotate);
                                Rect targetRectOverlayPreview = new Rect();
                                if(isRotatable && needToRotate){
                                    // Turning the slot by 90 degrees swaps its width and height
                                    // around the same centre. Example: a 810 x 405 slot centred at
                                    // (540, 540) becomes 405 x 810, from (337, 135) to (742, 945).
                                    targetRectOverlayPreview.set(centerXPreview - targetRectPreview.height() / 2,
                                            centerYPreview - targetRectPreview.width() / 2,
                                            centerXPreview + targetRectPreview.height() / 2,
                                            centerYPreview + targetRectPreview.width() / 2);
                                }else {
                                    targetRectOverlayPreview.set(targetRectPreview);
                                }

                                //Draw product preview
                                Bitmap productPreview = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),Bitmap.Config.ARGB_8888);
                                Canvas canvasProductPreview = new Canvas();
                                canvasProductPreview.setBitmap(productPreview);
                                Paint paintProductPreview = new Paint();

                                String editMethod = product.getEditMethod();
                                Log.i(TAG, "createProjectCoverV2: editMethod = "+editMethod);
                                if(editMethod.equalsIgnoreCase("surface")){
                                    int surfaceColor = ProductUtils.getSurfaceBackgroundColor(product);
                                    // A surface colour of 0 means no fill is drawn behind the
                                    // photo.
                                    if(surfaceColor!=0){
                                        paintProductPreview.setColor(surfaceColor);
                                        canvasProductPreview.drawRect(targetRectOverlayPreview,paintProductPreview);
                                    }
                                    int xOffset;
                                    int yOffset;
                                    int width;
                                    int height;
                                    // This swap tests only whether the product is rotatable and
                                    // the photo is landscape. It does not use needToRotate: the
                                    // product's X/Y offsets and width/height ratios trade places.
                                    if(product.getSpecifications().isRotatable() && !printItem.isPortrait()){
                                        xOffset = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetYOffset(product));
                                        yOffset=(int) (targetRectOverlayPreview.height()*ProductUtils.getTargetXOffset(product));
                                        width = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetHeightRatio(product));
                                        height = (int) (targetRectOverlayPreview.height()*ProductUtils.getTargetWidthRatio(product));

                                    }else{
                                        xOffset = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetXOffset(product));
                                        yOffset=(int) (targetRectOverlayPreview.height()*ProductUtils.getTargetYOffset(product));
                                        width = (int) (targetRectOverlayPreview.width()*ProductUtils.getTargetWidthRatio(product));
                                        height = (int) (targetRectOverlayPreview.height()*ProductUtils.getTargetHeightRatio(product));
                                    }

                                    // Offsets and sizes are measured from the top-left of the
                                    // unshrunk slot. Example: a 400 px wide slot with x offset 0.1
                                    // and width ratio 0.8 gives left + 40 to left + 360.
                                    targetRectOverlayPreview.set(targetRectOverlayPreview.left + xOffset,
                                            targetRectOverlayPreview.top+yOffset,
                                            targetRectOverlayPreview.left + xOffset + width,
                                            targetRectOverlayPreview.top + yOffset + height);

                                    Log.i(TAG, "createProjectCoverV2: targetRectPreview = "+targetRectOverlayPreview.width()+" x "+targetRectOverlayPreview.height());
                                }

                                // Templates are drawn straight onto the cover canvas, not onto
                                // productPreview, and the user photo is not drawn in this branch.
                                // Any Throwable is swallowed, so the cover falls back to the
                                // background plus overlays.
                                if(ProductUtils.isTemplates(product)){
                                    //Draw Templates
                                    try {
                                        PreviewV2 preview = overlaysPreviews.getPreview();
                                        if (preview != null && preview.getTargets() != null && preview.getTargets().size() > 0) {
                                            if (ixriTra != null){
                                                TargetV2 targetPreviewForTemplate = preview.getTargets().get(0);
                                                if(templateResponse != null && targetPreviewForTemplate != null){

                                                    // The template is rendered at screen width with the
                                                    // target's aspect ratio, then scaled into the slot.
                                                    // Example: screen width 1080 with target 0.5 x 0.75
                                                    // renders 1080 x 1620. A zero target width gives a
                                                    // non-finite height, which fails in createBitmap and
                                                    // is caught below.
                                                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                                                    float width = targetPreviewForTemplate.getWidth() * 1.0f;
                                                    float height = targetPreviewForTemplate.getHeight() * 1.0f;
                                                    float aspectRatio = height / width;
                                                    int screenHeight = (int) (screenWidth * aspectRatio);
                                                    Log.i(TAG, "createProjectCoverV2: surfaceWidth: " + screenWidth+", surfaceHeight: "+screenHeight);
                                                    Bitmap bitmapPreviewForTemplate = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
                                                    Canvas templateCanvas = new Canvas();
                                                    templateCanvas.setBitmap(bitmapPreviewForTemplate);
                                                    drawSurfaceWithTemplate(templateResponse, templateCanvas);

                                                    Log.i(TAG, "createProjectCoverV2: targetRectPreview: "+targetRectOverlayPreview);
                                                    if (bitmapPreviewForTemplate != null) {
                                                        canvasPreview.drawBitmap(bitmapPreviewForTemplate, null, targetRectOverlayPreview, null);
                                                    }else{
                                                        Log.i(TAG, "createProjectCoverV2: bitmapSurface is null!");
                                                    }
                                                }else{
                                                    Log.i(TAG, "createProjectCoverV2: templateResponse or surfaceTarget is null!");
                                                }
                                            }else{
                                                Log.i(TAG, "createProjectCoverV2: photoBooks is null!");
                                            }
                                        }else{
                                            Log.i(TAG, "createProjectCoverV2: preview is null!");
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    // Draw Overlays
                                    boolean isPortrait= printItem.isPortrait();
                                    // With no mask, the photo is drawn unmasked into the slot and
                                    // no shadow is drawn.
                                    Bitmap mask = getOverlayMask(isPortrait);
                                    if(mask == null){
                                        if(editMethod.equalsIgnoreCase("surface")) {

                                        }

                                        canvasProductPreview.drawBitmap(userBitmap,childRectPreview,targetRectOverlayPreview,null);
                                    }else{
                                        // Mask the user photo with the overlay mask
                                        canvasProductPreview.save();
                                        float rotateDegree=0f;
                                        canvasProductPreview.rotate(rotateDegree, targetRectOverlayPreview.centerX(), targetRectOverlayPreview.centerY());
                                        canvasProductPreview.drawBitmap(userBitmap, childRectPreview, targetRectOverlayPreview, null);
                                        // DST_IN keeps the photo pixels only where the mask is
                                        // opaque. It only has an effect because the photo was
                                        // drawn first, and it acts on the whole target rect.
                                        paintProductPreview.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        canvasProductPreview.drawBitmap(mask, null, targetRectOverlayPreview, paintProductPreview);
                                        canvasProductPreview.restore();
                                    }

                                    //Draw shadow for overlays
                                    if (mask!= null) { // shadow is drawn only when a mask is used
                                        // Shadow: drawing productPreview with SRC_OUT into a
                                        // fresh, empty ALPHA_8 bitmap copies only its alpha, which
                                        // gives the silhouette of the masked photo. That
                                        // silhouette is then drawn black and blurred by 10 px onto
                                        // canvasPreview. It is drawn before productPreview is
                                        // composited at the end, so it sits underneath.
                                        Bitmap alpha = Bitmap.createBitmap(productPreview.getWidth(),productPreview.getHeight(),Bitmap.Config.ALPHA_8);
                                        Canvas tempCanvas = new Canvas(alpha);
                                        paintProductPreview.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                                        tempCanvas.drawBitmap(productPreview, 0, 0, paintProductPreview);
                                        //Change blur radius to change blur level
                                        BlurMaskFilter mbf = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);
                                        // reset() clears the SRC_OUT xfermode. Without it, the
                                        // shadow draw would be composited with SRC_OUT onto the
                                        // cover.
                                        paintProductPreview.reset();
                                        paintProductPreview.setAntiAlias(true);
                                        paintProductPreview.setColor(Color.BLACK);
                                        paintProductPreview.setMaskFilter(mbf);
                                        paintProductPreview.setFilterBitmap(true);
                                        canvasPreview.drawBitmap(alpha,0,0,paintProductPreview);
                                    }
                                }

                                //After drawing the product preview
                                drawOverlays(overlaysPreviews,printItem,targetRectOverlayPreview,canvasProductPreview);
                                canvasPreview.drawBitmap(productPreview,0,0,null);
                            }
                        }

                    // The cover is written as JPEG at quality 90 whatever was drawn above. Write
                    // errors are only printed.
                    try {
                        File cover = new File(project.getCoverFilePath(getApplicationContext()));
                        Log.i(TAG, "createProjectCoverV2: coverPath = "+cover.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(cover);
                        bitmapPreview.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "createProjectCoverV2: completed.");
                }
            }
        }
    }

    /**
     * Without overlay data, the 2D preview is set up at once. Otherwise the download task is
     * started.
     */
    private void downloadOverlaysV2(){
        Log.i(TAG, "downloadOverlaysV2:");
        OverlaysPreviews overlays = product.getOverlaysPreviews();
        if (overlays != null){
            new DownloadOverlaysTaskV2(overlays).execute();
        }else{
            init2DPreviewV2();
        }
    }

    private void init2DPreviewV2(){
        Log.i(TAG, "init2DPreviewV2+");
        // The progress dialog is hidden before the help journey starts.
        hideProgressDialog();
        startHelpJourney();
        // Enable preview button
        OverlaysPreviews overlays = product.getOverlaysPreviews();
        if (overlays != null) {
            PreviewV2 preview = overlays.getPreview();
            if(preview != null) {
                // The 3D model engine is only started for mugs and photo blocks.
                if(ProductUtils.isMug(product) || ProductUtils.isPhotoBlock(product)){
                    initModelViewerEngine();
                }
                //Preview button is disabled for MPSS & Calendar & Template
                if(ProductUtils.isCalendar(product)|| ProductUtils.isMPSS(product) || ProductUtils.isTemplates(product)){
                    Log.i(TAG, "init2DPreviewV2: preview button disabled for MPSS");
                }else {
                    // Every entry in tabs must be set before this point, or getId() throws on a
                    // null slot.
                    for (ConstraintLayout tab : tabs) {
                        if (tab.getId() == R.id.tab_preview) {
                            tab.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }else{
                //Remove Preview button
                for (ConstraintLayout tab : tabs) {
                    if (tab.getId() == R.id.tab_preview) {
                        tab.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The close and next listeners are attached whatever the overlay data holds.
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreviewV2: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });

        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreviewV2: onClick: Preview2D [Next]");
                goToCheckoutScreen();
            }
        });
    }

    private void updateTabView(){
        try {
            Log.i(TAG, "updateTabView: +");
            // Products of the listed kinds open on the filter tab. All other products open on the
            // edit tab.
            if(!ProductUtils.isMPSSForSelectedProduct(this) && !ProductUtils.isQuikPrintsForSelectedProduct(this) && !ProductUtils.isCalendarForSelectedProduct(this) && !ProductUtils.isTemplatesForSelectedProduct(this)) {
                selectTab(tabEdit, true);
                selectTab(tabFilter, false);
                tabEdit.setSelected(true);

                tabs[0].setVisibility(View.VISIBLE);
                tabs[3].setVisibility(View.GONE);
                tabs[4].setVisibility(View.GONE);

                getTvNumOfPhotosShortListedPhotos().setVisibility(View.GONE);
            } else {
                selectTab(tabEdit, false);
                selectTab(tabFilter, true);
                // performClick runs the filter tab's own click handler, not just its selected
                // look.
                tabFilter.performClick();

                tabs[0].setVisibility(View.GONE);
                tabs[3].setVisibility(View.VISIBLE);
                tabs[4].setVisibility(View.VISIBLE);


                getTvNumOfPhotosShortListedPhotos().setVisibility(View.VISIBLE);
                // The photo count shown is the number of print items.
                String strNumOfPrintPhotos = String.format(getResources().getString(R.string.txt_photos___d), printItems.size());
                getTvNumOfPhotosShortListedPhotos().setText(strNumOfPrintPhotos);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showProgressDialogTemplate() {
        try {
            // The dialog is built once and reused on later calls. It cannot be dismissed by back
            // or by touching outside.
            if (mProgressDialogTemplate == null) {
                mProgressDialogTemplate = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialogTemplate.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialogTemplate.setCancelable(false);
                mProgressDialogTemplate.setCanceledOnTouchOutside(false);
                mProgressDialogTemplate.setIndeterminate(true);
            }
            // A failure to show the dialog is logged and swallowed.
            mProgressDialogTemplate.show();
        }catch(Exception e){
            Log.i(TAG, "hideProgressDialog: error = "+e.getMessage());
        }
    }


    public void hideProgressDialogTemplate() {
        try {
            // Dismissing is skipped when no dialog exists or it is already hidden. Any exception
            // from dismiss is only logged, so the caller continues.
            if ((mProgressDialogTemplate != null) && mProgressDialogTemplate.isShowing()) {
                mProgressDialogTemplate.dismiss();
            } //if
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    private void updateTextElement() {
        try {
            Log.i(TAG, "updateTextElement: +");
            final List<AppCompatEditText> captionList = ((StoryApplication) getApplication()).getCaptionList();
            List<CollectionMediaDescriptorDatabase.Page> pages;
            if (captionList != null && captionList.size() > 0) {
                Log.i(TAG, "updateTextElement: captionList.size(): " + captionList.size());
                int numOfPhotosPerPageForSelectedProduct = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(EditPhotosActivityV2.this);
                int pageNumber = currentItem / numOfPhotosPerPageForSelectedProduct;
                for (int i = 0; i < captionList.size(); i++) {
                    // Caption rows use ids in blocks of 100 per page, starting at 100. For
                    // example, with 3 photos per page and currentItem 7, pageNumber is 2, so
                    // caption i maps to id 300 + i. If the product reports 0 photos per page, the
                    // division above throws and the outer catch stops the whole update.
                    int textIndex = pageNumber * 100 + 100;
                    int finalTextIndex = textIndex + i;
                    pages = CollectionMediaDescriptorDatabase.Pages.queryAll(EditPhotosActivityV2.this, project.getIxritraId(), new int[]{finalTextIndex});
                    final List<CollectionMediaDescriptorDatabase.Page> textPages = new LinkedList<>();
                    Log.i(TAG, "updateTextElement: TYPE_GRID finalTextIndex: " + finalTextIndex + ", pageList.size(): " + pages.size());
                    // sort the pages by id
                    try {
                        // If sorting fails, the pages stay in query order, so the page chosen
                        // below may differ.
                        Utils.sortPageById(pages);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        try {
                            if ((page != null) && (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION)) {
                                Log.i(TAG, "updateTextElement: TYPE_GRID page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                textPages.add(page);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Only the first CAPTION page, in id order, takes the caption text. Any
                    // further caption pages with the same id are left unchanged.
                    if (textPages.size() > 0) {
                        CollectionMediaDescriptorDatabase.Page page = textPages.get(0);
                        if (page != null) {
                            page.setText(captionList.get(i).getText().toString().trim());
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(EditPhotosActivityV2.this, page);
                        }
                    }
                }

                // The edit text views are touched only inside this posted runnable, on the UI
                // thread. The database writes above happen on the calling thread.
                EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(int i = 0 ; i<captionList.size();i++) {
                            try {
                                if (captionList.get(i) != null) {
                                    captionList.get(i).clearComposingText();
                                    captionList.get(i).clearFocus();
                                    captionList.get(i).invalidate();
                                    captionList.get(i).buildDrawingCache();
                                }
                            }catch(Throwable th){
                                th.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                Log.i(TAG, "updateTextElement: captionList is null!");
            } //if
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void getTemplateLabels(final Context context) {
        Log.i(TAG, "getTemplateLabels: + ");
        try {
            // Merging happens only when both the template cache and the label cache are non-empty.
            // Otherwise the existing labels are still re-sorted and shown.
            if (Utils.getTemplates() != null && Utils.getTemplates().size() > 0 && Utils.getLabels() != null && Utils.getLabels().size() > 0) {
                //get all labels from cache
                Iterator it = Utils.getLabels().iterator();
                boolean alreadyExist = false;
                while (it.hasNext()) {
                    Label labelFromCache = (Label) it.next();
                    // This flag is reset for every cached label, so a match on an earlier label
                    // does not carry over to the next one.
                    alreadyExist = false;
                    try {
                        Iterator it2 = labelList.iterator();
                        while (it2.hasNext()) {
                            Label temp = (Label) it2.next();
                            try {
                                // Labels are matched by name. A match does not add a second entry;
                                // instead, the cached label's template names that are missing are
                                // appended to the existing one.
                                if (temp.getName().equals(labelFromCache.getName())) {
                                    alreadyExist = true;
                                    for (String tempTemplateName : labelFromCache.getTemplates()) {
                                        try {
                                            if (!temp.getTemplates().contains(tempTemplateName)) {
                                                Log.i(TAG, "getTemplateLabels: onResponse: >> add template to exist label, template: " + tempTemplateName);
                                                temp.getTemplates().add(tempTemplateName);
                                            }
                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }
                                } //if
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // skip this label when the existing labels could not be checked
                        continue;
                    }
                    if (!alreadyExist) {
                        // The cached label object itself is added, not a copy. Later setTemplates
                        // calls act on this same object.
                        labelList.add(labelFromCache);
                        Log.i(TAG, "getTemplateLabels: onResponse: >> add label: " + labelFromCache.getName());
                    } else {
                        Log.i(TAG, "getTemplateLabels: onResponse: >> label: " + labelFromCache.getName() + " is already there!");
                    } //if
                } //while
            } else {
                Log.i(TAG, "getTemplateLabels: onResponse: labels is null!");
            }
            //sort templates only related to cover in every label
            for (Label label : labelList) {
                // The template order inside each label is replaced with the cover order from
                // TemplateUtil.
                label.setTemplates(TemplateUtil.sortCoverByOrder(context, label.getTemplates()));
            } //for
            //sort all the labels
            sortLabel(context, labelList);

            //show data in listView
            EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTemplateListView();
                }
            });
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void sortLabel(final Context context, List<Label> labels){
        Log.i(TAG, "sortLabel: +");
        try {
            // Null lists and lists with fewer than two labels are left as they are.
            if((labels != null) && (labels.size() > 1)) {
                //sort all the labels
                Collections.sort(labels, new Comparator<Label>() {
                    @Override
                    public int compare(Label o1, Label o2) {
                        int result = 0;
                        try {
                            if ((o1 != null) && (o2 != null)) {
                                int num1 = o1.getOrder();
                                int num2 = o2.getOrder();
                                Log.i(TAG, "sortLabel: compare: label1: " + o1.toString() + ", label2: " + o2.toString());
                                // The result is an explicit -1, 0 or 1 rather than num1 - num2,
                                // which avoids int overflow for far-apart orders. Labels with
                                // equal order keep their relative position because
                                // Collections.sort is stable.
                                if (num1 == num2) {
                                    result = 0;
                                } else if (num1 < num2) {
                                    result = -1;
                                } else {
                                    result = 1;
                                } //if
                            } //if
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        return result;
                    }
                });
            }
        } catch(Throwable th){
            th.printStackTrace();
        }
        Log.i(TAG, "sortLabel: -");
    }

    private void updateTemplateListView() {
        try {
            Log.i(TAG, "updateTemplateListView: + ");
            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                productId = getStoryApplication().getSelectedProduct().getId();
                // A new adapter is created on every call, so the pager always reflects the current
                // labelList.
                coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
                getViewPagerCover().setAdapter(coverLabelsAdapter);
                getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
                getButtonCoverPagerArrowRight().setVisibility(View.GONE);

                // show the arrows and set up paging for the label list
                if (labelList != null) {
                    Log.i(TAG, "updateTemplateListView: labelList.size(): " + labelList.size());
                    getButtonCoverPagerArrowLeft().setVisibility(View.VISIBLE);
                    getButtonCoverPagerArrowRight().setVisibility(View.VISIBLE);
                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                    // The page count is read once here. The listener below compares against this
                    // value, not a live count.
                    int totalNumofPage = getViewPagerCover().getAdapter().getCount();
                    getViewPagerCover().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            try {
                                Log.i(TAG, "updateTemplateListView: onPageSelected: position: " + position+", totalNumofPage: "+totalNumofPage);
                                if(position > 0){
                                    getButtonCoverPagerArrowLeft().setEnabled(true);
                                } else {
                                    getButtonCoverPagerArrowLeft().setEnabled(false);
                                }
                                // The right arrow is enabled only before the last page. With 3
                                // pages, positions 0 and 1 enable it and position 2 disables it.
                                if(position<totalNumofPage-1){
                                    getButtonCoverPagerArrowRight().setEnabled(true);
                                } else{
                                    getButtonCoverPagerArrowRight().setEnabled(false);
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                    getButtonCoverPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The arrows move one page at a time. Each arrow is disabled at its
                            // end of the list.
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
                        }
                    });
                    getButtonCoverPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() + 1);
                        }
                    });
                    Log.i(TAG, "updateTemplateListView: totalNumofPage: "+totalNumofPage);
                    // The pager starts at page 0, so there is nothing to go back to. Going forward
                    // needs at least two pages.
                    getButtonCoverPagerArrowLeft().setEnabled(false);
                    if(totalNumofPage>1){
                        getButtonCoverPagerArrowRight().setEnabled(true);
                    } else{
                        getButtonCoverPagerArrowRight().setEnabled(false);
                    }
                } else {
                    Log.i(TAG, "updateTemplateListView: labelList is null!");
                } //if
            } else {
                Log.i(TAG, "updateTemplateListView: ixritra is null!");
            } //if
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void updateCropRect() {
        if (printItems != null) {
            // Print item i is paired with photo target i of the cover template.
            for (int i = 0; i < printItems.size(); i++) {
                PrintItem printItem = printItems.get(i);
                Log.i(TAG, "updateCropRect: project.getIxritraId(): " + project.getIxritraId() + ", templateResponse: " + templateResponse);
                ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

                // When there is no ixritra, templateResponse keeps whatever value it had before,
                // and that template is used for every item.
                if (ixriTra != null) {
                    Log.i(TAG, "updateCropRect: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                    templateResponse = TemplateManager.getTemplateFromCache(EditPhotosActivityV2.this, ixriTra.getCoverTemplate());
                }

                Target photoTarget = ProductUtils.getPhotoTargetFromTemplate(EditPhotosActivityV2.this, i, templateResponse);
                if (photoTarget != null && photoTarget != null && photoTarget.getPx() != null) {
                    // get the print item cropping target rect
                    float targetAspectRatio = (photoTarget.getPx().getRight() - photoTarget.getPx().getLeft()) / (photoTarget.getPx().getBottom() - photoTarget.getPx().getTop());
                    Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);
                    IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
                    RectF cropRect = engine.prepareSourceRect(printItem.getCropRect(),
                            printItem.getWidth(),
                            printItem.getHeight(),
                            printItem.getRotation(),
                            targetAspectRatio);
                    printItem.setCropRect(cropRect);
                } //if
            } //for
        } else {
            Log.i(TAG, "updateCropRect: ixriTra is null!");
        }
    }

    private void createProjectCoverForCalendar() {
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");

            int backgroundColor = getResources().getColor(R.color.colorEditPageBG, null);

            int bmpWidth = 1080;
            int bmpHeight = 1080;
            // The output cover is always a 1080 x 1080 square filled with the page background
            // color.
            Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);
            canvas.drawColor(backgroundColor);
            float surfaceWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float surfaceHeightMM = ProductUtils.getHeightMMForProductCover(product);
            try {
                // A cover that is not single spans two panels. ttb and btt stack them vertically,
                // so the height doubles. ltr and rtl place them side by side, so the width
                // doubles. Any other direction keeps the single size. A failure here, such as a
                // null direction, also keeps the single size.
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        surfaceHeightMM = surfaceHeightMM * 2;
                    } else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        surfaceWidthMM = surfaceWidthMM * 2;
                    }
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            Log.i(TAG, "createProjectCoverForCalendar: product width = "+surfaceWidthMM+" height = "+surfaceHeightMM);

            TargetV2 surfaceTarget = new TargetV2();
            // This fits the cover into 75% of the square bitmap along its longer side and keeps
            // the aspect ratio. For example, 200 mm by 300 mm gives a height of 0.75 and a width
            // of 0.5. Equal sides take the else branch, giving 0.75 by 0.75.
            if (surfaceWidthMM > surfaceHeightMM) {
                surfaceTarget.setWidth(0.75f);
                surfaceTarget.setHeight((surfaceHeightMM * 0.75f) / surfaceWidthMM);
            } else {
                surfaceTarget.setHeight(0.75f);
                surfaceTarget.setWidth((surfaceWidthMM * 0.75f) / surfaceHeightMM);
            }
            // These lines center the cover. With a width of 0.5 and a height of 0.75, x is 0.25
            // and y is 0.125.
            surfaceTarget.setX(0.5f - surfaceTarget.getWidth() / 2);
            surfaceTarget.setY(0.5f - surfaceTarget.getHeight() / 2);
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            // In the shown code, the ixriTra field is assigned only in updateCropRect.
            if (ixriTra != null) {
                templateResponse = TemplateManager.getTemplateFromCache(EditPhotosActivityV2.this, ixriTra.getCoverTemplate());
                if (templateResponse != null) {


                    int bgWidth = getResources().getDisplayMetrics().widthPixels;
                    // This keeps the cover's aspect ratio at full screen width. With a 1080 px
                    // screen and a ratio of 0.75 / 0.5, the height is 1620 px.
                    int bgHeight = (int) (surfaceTarget.getHeight() * 1.0f / (1.0f * surfaceTarget.getWidth()) * bgWidth);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + bgWidth + ", surfaceHeight: " + bgHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas2 = new Canvas();
                    canvas2.setBitmap(bitmapSurface);

                    //draw background
                    if (templateResponse.getCover() != null) {
                        //draw cover
                        drawCoverSurfaceWithTemplate(templateResponse, canvas2);
                    } else {
                        //draw page
                        drawPageSurfaceWithTemplate(templateResponse, canvas2);
                    } //if

                    Rect surfaceTargetRect = new Rect();
                    // All four edges are scaled by bmpWidth. This matches the height only because
                    // the output bitmap is square.
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * bmpWidth);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * bmpWidth);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * bmpWidth);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * bmpWidth);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);

                    if (bitmapSurface != null) {
                        // The template rendering is scaled from its screen-sized bitmap into the
                        // centered target rect.
                        canvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    } //if
                } else {
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                } //if
            } else {
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }
            // The cover file is written even when no template was drawn. In that case it holds
            // only the background color.
            try {
                File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverPath.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverPath);
                // The cover is saved as JPEG at quality 90 to the project's cover file path.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * Paints a template cover or page onto canvasSurface: first an optional background colour,
     * then each visible asset. Every error is caught and printed, so the caller never sees an
     * exception and the canvas may be left partly drawn.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse getTemplateResponse, Canvas canvasSurface) {
        try {
            Log.i(TAG, "drawCoverSurfaceWithTemplate:");
            if (canvasSurface == null)
                return;

            // This is declared outside the try because the masked-photo layer below reuses it.
            Paint paintSurfaceBGnew = null;
            try {
                if (product != null && getTemplateResponse != null) {
                    String surfaceBGColor = null;
                    // The cover colour is used only for a calendar cover that sets one. Otherwise
                    // the pages colour applies, so a calendar cover without its own colour takes
                    // the pages colour.
                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getCover().getBackgroundColor();
                    } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getPages().getBackgroundColor();
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if (surfaceBGColor != null) {
                        paintSurfaceBGnew = new Paint();
                        paintSurfaceBGnew.setColor(Color.parseColor(surfaceBGColor));
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBGnew.getColor());
                        int x = canvasSurface.getWidth(), y = canvasSurface.getHeight();
                        Rect rect = new Rect(0, 0, x, y);
                        canvasSurface.drawRect(rect, paintSurfaceBGnew);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Page assets are taken only when the pages section has a background colour. Without
            // one the list stays empty and the method returns after the background step.
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetsToProcess = new ArrayList<>();
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                assetsToProcess = Utils.sortAssetsByzIndex(this, getTemplateResponse.getCover().getAssets());
            } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                assetsToProcess = Utils.sortAssetsByzIndex(this, getTemplateResponse.getPages().getAssets());
            }

            // Nothing is drawn beyond the background.
            if (assetsToProcess == null)
                return;

            if (assetsToProcess.size() <= 0)
                return;

            // Strategy 0 is used only for a calendar cover, and it shows every asset. Other
            // templates use 1 and filter each asset by strategy and cycle.
            int targetStrategy = 1;
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                targetStrategy = 0;
            }

            int photoIndex = -1;
            int textIndex = -1;

            // Assets are drawn in the order returned by sortAssetsByzIndex, so later assets paint
            // over earlier ones.
            Iterator<ai.dalridex.ixritra.opencart.templates.item.Asset> iteatorAssets = assetsToProcess.iterator();
            while (iteatorAssets.hasNext()) {
                ai.dalridex.ixritra.opencart.templates.item.Asset asset = iteatorAssets.next();
                boolean isPageCanvasShowing = false;
                if (targetStrategy == 0) {
                    isPageCanvasShowing = true;
                } else {
                    // an asset is shown when the target strategy is one of its strategies,
                    // or one of them plus a multiple of its cycle
                    int currentCycle = 0;
                    if (asset.getCycle() != null) {
                        currentCycle = asset.getCycle();
                    }
                    boolean isCycle = false;
                    if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                        isCycle = true;
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy);
                    } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                        Iterator<Integer> iteratorStrategy = asset.getStrategy().iterator();
                        while (iteratorStrategy.hasNext()) {
                            int currentStrategy = iteratorStrategy.next();
                            currentCycle = asset.getCycle();
                            while (currentStrategy + currentCycle <= targetStrategy) {
                                if (targetStrategy == (currentStrategy + currentCycle)) {
                                    isCycle = true;
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", cycle: " + currentCycle);
                                    break;
                                }
                                currentCycle += asset.getCycle();
                            }
                        }
                    }

                    if (isCycle) {
                        isPageCanvasShowing = true;
                    }
                }

                // Each asset has its own catch, so a failing asset is skipped and the remaining
                // ones are still drawn.
                try {
                    if (isPageCanvasShowing && asset != null) {
                        if (asset.getType() != null) {
                            if (asset.getType().equalsIgnoreCase("IMAGE")) {
                                Bitmap bitmapPageElement = null;
                                // Relative edges are fractions of the canvas size, truncated to
                                // pixels. For example, left 0.25 on an 800-pixel-wide canvas gives
                                // x = 200.
                                Rect rectTarget = new Rect((int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth()), (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight()), (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth()), (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight()));
                                Target targetFromTemplate = asset.getTarget();
                                Source sourceFromTemplate = asset.getSource();
                                // The first resized file is preferred, and the original is used
                                // only when there is no resized list. Only the file name is kept
                                // and looked up in the local template folder. If the resized file
                                // is missing there, the original is not tried and nothing is
                                // drawn.
                                if (sourceFromTemplate != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                    String fileName = new File(asset.getSource().getResized().get(0)).getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                    File file = new File(folder, fileName);
                                    if (file.exists()) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                    String fileName = new File(asset.getSource().getOriginal()).getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                    File file = new File(folder, fileName);
                                    if (file.exists()) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                }

                                if (bitmapPageElement == null)
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                                else {
                                    //rotate image
                                    try {
                                        // Only orientation 3 turns the image by 180 degrees. Any
                                        // failure here leaves the decoded bitmap unrotated but
                                        // still drawn.
                                        if (asset.getSource().getOrientation() == 3) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                            bitmapPageElement = rotatedBitmap;
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }

                                    // The colour fills a bitmap of the image's own size behind it,
                                    // so transparent pixels show that colour once the result is
                                    // scaled into rectTarget.
                                    if (targetFromTemplate.getBackgroundColor() != null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + targetFromTemplate.getBackgroundColor());
                                        // create a bitmap same as the image with backgroundColor from template
                                        Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvasBitmap = new Canvas(bitmapWithBG);
                                        canvasBitmap.drawColor(Color.parseColor(targetFromTemplate.getBackgroundColor()));
                                        canvasBitmap.drawBitmap(bitmapPageElement, null, new Rect(0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight()), null);

                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                        // now draw in the real space with the bitmap
                                        canvasSurface.drawBitmap(bitmapWithBG, null, rectTarget, null);
                                    } else {
                                        canvasSurface.drawBitmap(bitmapPageElement, null, rectTarget, null);
                                    }
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                }
                            } else if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                // PHOTO assets take print items in drawing order, so the n-th
                                // photo slot uses printItems[n]. The index rises even when no item
                                // is left, which leaves any extra slots empty.
                                photoIndex++;
                                if (printItems.size() > photoIndex) {
                                    PrintItem photo = printItems.get(photoIndex);
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + photo.getPath());
                                    // The slot is drawn from the userBitmap field after this call.
                                    // If it stays null, the slot is left empty.
                                    setUserImage(photoIndex, false);
                                    if (userBitmap != null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                        int photoOriginalWidth = userBitmap.getWidth();
                                        int photoOriginalHeight = userBitmap.getHeight();
                                        Rect sourceRect = new Rect(0, 0, photoOriginalWidth, photoOriginalHeight);
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                                        // The slot's position comes from the photo target looked
                                        // up by photoIndex across all assets, not from this
                                        // asset's own target.
                                        Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, photoIndex, assetsToProcess);
                                        if (photoTargetFromTemplate != null) {
                                            ai.dalridex.ixritra.opencart.templates.item.Relative relativePhotoTargetFromTemplate = photoTargetFromTemplate.getRelative();
                                            if (relativePhotoTargetFromTemplate != null) {
                                                int x = (int) (relativePhotoTargetFromTemplate.getLeft() * canvasSurface.getWidth());
                                                int y = (int) (relativePhotoTargetFromTemplate.getTop() * canvasSurface.getHeight());
                                                int right = (int) (relativePhotoTargetFromTemplate.getRight() * canvasSurface.getWidth());
                                                int bottom = (int) (relativePhotoTargetFromTemplate.getBottom() * canvasSurface.getHeight());
                                                Rect targetRect = new Rect(x, y, right, bottom);
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                                Paint paint = new Paint();

                                                Bitmap maskBitmap = null;

                                                if (photoTargetFromTemplate != null) {
                                                    if (photoTargetFromTemplate.getMask() != null) {
                                                        if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {

                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                                            String fileName = new File(photoTargetFromTemplate.getMask().getSource()).getName();
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() +", folder: " + TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId()) + ", fileName: " + fileName);
                                                            File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                                            File fileMask = new File(folder, fileName);
                                                            // A missing mask file leaves maskBitmap null, and
                                                            // the photo is then drawn unmasked.
                                                            if (fileMask.exists()) {
                                                                maskBitmap = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                            } else {
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask is not exist!");
                                                            }
                                                        } else {
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                                        }
                                                    }
                                                }
                                                //rotate image
                                                try {
                                                    // A 180-degree turn keeps width and height, so
                                                    // sourceRect, taken before the turn, still covers
                                                    // the whole bitmap. The rotated copy replaces the
                                                    // userBitmap field.
                                                    if (asset.getSource().getOrientation() == 3) {
                                                        Matrix matrix = new Matrix();
                                                        matrix.postRotate(180);
                                                        Bitmap rotatedBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                                                        userBitmap = rotatedBitmap;
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }

                                                if (maskBitmap == null) {
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                } else {
                                                    canvasSurface.save();
                                                    // The photo and its mask go into an offscreen layer
                                                    // so that DST_IN clips only the photo and not the
                                                    // background already on the surface. The layer is
                                                    // composited back through paintSurfaceBGnew, so that
                                                    // paint's alpha applies to the masked photo; it is
                                                    // null when no background colour was found.
                                                    canvasSurface.saveLayer(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight(), paintSurfaceBGnew);
                                                    float degrees = 0.0f;
                                                    canvasSurface.rotate(degrees, targetRect.centerX(), targetRect.centerY());
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);

                                                    // DST_IN keeps the photo's pixels only where the
                                                    // mask has alpha, scaled by it; transparent mask
                                                    // areas erase the photo inside the layer.
                                                    PorterDuff.Mode mode = PorterDuff.Mode.DST_IN;
                                                    PorterDuffXfermode pdMode = new PorterDuffXfermode(mode);
                                                    paint.setXfermode(pdMode);
                                                    canvasSurface.drawBitmap(maskBitmap, null, targetRect, paint);

                                                    // This composites the layer onto the surface, so the
                                                    // mask has to be drawn before it.
                                                    canvasSurface.restore();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (asset.getType().equalsIgnoreCase("TEXT")) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());
                                //draw text from template
                                textIndex++;
                                // The n-th TEXT asset queries pages with 100 + n, so the first
                                // uses 100 and the second uses 101.
                                int finalTextIndex = textIndex + 100;
                                Rect rect = new Rect();
                                rect.left = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                rect.top = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                rect.right = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                rect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());

                                int degrees = 0;
                                try {
                                    if(asset.getSource().getOrientation()==3){
                                        degrees = 180;
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                                // The default is black. A rejected font colour string also leaves
                                // it black, because the catch keeps the earlier value.
                                int textColor = Color.parseColor("#FF000000");
                                try {
                                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover() != null && getTemplateResponse.getCover().getFont() != null && getTemplateResponse.getCover().getFont().getColor() != null) {
                                        textColor = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                                    } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getFont() != null && getTemplateResponse.getPages().getFont().getColor() != null) {
                                        textColor = Color.parseColor(getTemplateResponse.getPages().getFont().getColor());
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                // The typeface stays null if the lookup throws, and render then
                                // receives null.
                                Typeface tf = null;
                                try {
                                    tf = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                                } catch ( Throwable t ) {
                                    t.printStackTrace();
                                }
                                // A disabled asset with its own text shows that fixed text.
                                // Otherwise the caption is read from the ixritra database, and
                                // that includes a disabled asset with no text.
                                if (asset.getDisabled() != null && asset.getDisabled() && asset.getSource().getText() != null) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + degrees + ", textColor: " + textColor);
                                    PreviewBuilder.render(
                                            canvasSurface,
                                            asset.getSource().getText(),
                                            tf,
                                            -1.0f,
                                            Layout.Alignment.ALIGN_CENTER,
                                            rect,
                                            0,
                                            textColor,
                                            0.9F);
                                } else {
                                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                                    List<CollectionMediaDescriptorDatabase.Page> pagesFounded = new LinkedList<>();
                                    Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                    try {
                                        // If sorting fails, the query order is kept, and that
                                        // order decides which caption comes first.
                                        Utils.sortPageById(pages);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    Iterator<CollectionMediaDescriptorDatabase.Page> iterator = pages.iterator();
                                    while (iterator.hasNext()) {
                                        CollectionMediaDescriptorDatabase.Page page = iterator.next();
                                        if (page != null) {
                                            try {
                                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                    Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                    pagesFounded.add(page);
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    }
                                    // Only the first CAPTION page in sorted order is drawn. If
                                    // none is found, or its text is empty, the box stays blank.
                                    if (pagesFounded.size() > 0) {
                                        CollectionMediaDescriptorDatabase.Page page0 = pagesFounded.get(0);
                                        if (page0 != null && page0.getText() != null && page0.getText().length() > 0) {
                                            PreviewBuilder.render(
                                                    canvasSurface,
                                                    page0.getText(),
                                                    tf,
                                                    -1.0f,
                                                    Layout.Alignment.ALIGN_CENTER,
                                                    rect,
                                                    0,
                                                    textColor,
                                                    0.9F);
                                        }
                                    }
                                }
                            } else if (asset.getType().equalsIgnoreCase("QR")) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                                // The QR image is cached per asset id and generated only when its
                                // file is missing. It is generated at the template's pixel size
                                // and later scaled into the relative rectangle. Its content is the
                                // template base followed by ?projectId= and the project id.
                                String filePathQR = project.getQRFilePath(this, asset.getId());
                                File fileQR = new File(filePathQR);
                                if (!fileQR.exists()) {
                                    int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                    int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                    Utils.createQRCodeFile(this, width, height, asset.getQr().getBase() + "?projectId=" + project.getId(), filePathQR, Color.WHITE);
                                }
                                // This is checked again because generation may not have produced
                                // the file, in which case the QR is skipped.
                                if (!fileQR.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                                } else {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + fileQR.getAbsolutePath());
                                    Bitmap qrBitmap = BitmapFactory.decodeFile(fileQR.getAbsolutePath());
                                    if (qrBitmap == null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                    } else {
                                        //rotate image
                                        try {
                                            if (asset.getSource().getOrientation() == 3) {
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(180);
                                                Bitmap rotatedBitmap = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), matrix, true);
                                                qrBitmap = rotatedBitmap;
                                            }
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }

                                        Rect rect = new Rect();
                                        rect.left = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                        rect.top = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                        rect.right = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                        rect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth() + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                        canvasSurface.drawBitmap(qrBitmap, null, rect, null);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Paints one template page onto the given canvas: background colors first, then IMAGE, PHOTO,
     * TEXT and QR assets in z-index order, each scaled from its relative target into canvas
     * pixels. A null canvas draws nothing. Every failure is caught and printed, so this method
     * never throws.
     */
    private void drawPageSurfaceWithTemplate(GetTemplateResponse template, Canvas canvas) {
        try {
            Log.i(TAG, "drawPageSurfaceWithTemplate:");
            if (canvas != null) {
                Paint paintSurfaceBGnew = null;
                // An unparsable template background color is caught here, so the canvas stays
                // unpainted by it and drawing continues.
                try {
                    String surfaceBGColor = null;
                    if (product != null && template != null && template.getPages() != null && template.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = template.getPages().getBackgroundColor();
                        Log.i(TAG, "drawPageSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    }
                    if (surfaceBGColor != null) {
                        paintSurfaceBGnew = new Paint();
                        int c = Color.parseColor(surfaceBGColor);
                        paintSurfaceBGnew.setColor(c);
                        Log.i(TAG, "drawPageSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBGnew.getColor());
                        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paintSurfaceBGnew);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                try {
                    if (ixriTra != null) {
                        // This fills the whole canvas, so whenever ixriTra is set it covers the
                        // template background color drawn just above.
                        int backGroundColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, 0, false);
                        canvas.drawColor(backGroundColor);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                if (template.getPages() == null) {
                    return;
                }
                if (template.getPages().getAssets() == null) {
                    return;
                }

                List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets;
                // Assets are drawn in the returned order, so later ones paint over earlier ones. A
                // null or empty list leaves only the background.
                assets = Utils.sortAssetsByzIndex(this, template.getPages().getAssets());
                if (assets == null) {
                    return;
                }

                if (assets.size() <= 0) {
                    return;
                }

                int targetStrategy = 0;
                Log.i(TAG, "drawPageSurfaceWithTemplate: targetStrategy: " + targetStrategy);

                int photoIndex = -1;
                int textIndex = -1;
                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                    // A failing asset is logged and the remaining assets are still drawn.
                    try {
                        if (asset != null) {
                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("IMAGE")) {

                                // Relative edges are fractions of the canvas size, truncated to
                                // whole pixels. For example, left 0.25 on an 800-pixel-wide canvas
                                // gives 200.
                                int targetLeft = (int) (asset.getTarget().getRelative().getLeft() * canvas.getWidth());
                                int targetTop = (int) (asset.getTarget().getRelative().getTop() * canvas.getHeight());
                                int targetRight = (int) (asset.getTarget().getRelative().getRight() * canvas.getWidth());
                                int targetBottom = (int) (asset.getTarget().getRelative().getBottom() * canvas.getHeight());
                                Rect targetRect = new Rect(targetLeft, targetTop, targetRight, targetBottom);

                                Target photoTarget = asset.getTarget();

                                Bitmap bitmapPageElement = null;
                                // The first resized file is preferred, and the original is tried
                                // only when there is no resized list. If the resized file is
                                // missing on disk, the image is skipped rather than replaced by
                                // the original.
                                if (asset.getSource() != null &&
                                        asset.getSource().getResized() != null &&
                                        asset.getSource().getResized().size() > 0) {
                                    String filePath = asset.getSource().getResized().get(0);
                                    File file = new File(filePath);
                                    // Only the file name of the source path is kept, and the file
                                    // is looked up in this template's local folder.
                                    String fileNameWithExtension = file.getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, template.getId());
                                    File file720 = new File(folder, fileNameWithExtension);
                                    if (file720.exists()) {
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + file720.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(file720.getAbsolutePath());
                                    }
                                } else if (asset.getSource() != null &&
                                        asset.getSource().getOriginal() != null) {
                                    String filePath = asset.getSource().getOriginal();
                                    File file = new File(filePath);
                                    String fileNameWithExtension = file.getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, template.getId());
                                    File fileOriginal = new File(folder, fileNameWithExtension);
                                    if (fileOriginal.exists()) {
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + fileOriginal.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(fileOriginal.getAbsolutePath());
                                    }
                                }

                                if (bitmapPageElement != null) {
                                    try {
                                        // An orientation of 3 is drawn rotated 180 degrees. A
                                        // failed rotation leaves the unrotated bitmap in place.
                                        if (asset.getSource().getOrientation() == 3) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }

                                    Bitmap bitmapPageElementWithBackground = null;
                                    if (photoTarget.getBackgroundColor() != null) {
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + photoTarget.getBackgroundColor());
                                        // The image is first drawn over a same-sized bitmap filled
                                        // with the target color, so transparent areas show that
                                        // color once the result is scaled into the target. An
                                        // unparsable color ends this asset through the per-asset
                                        // catch.
                                        bitmapPageElementWithBackground = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvasImage = new Canvas(bitmapPageElementWithBackground);
                                        int color = Color.parseColor(photoTarget.getBackgroundColor());
                                        canvasImage.drawColor(color);
                                        int width = bitmapPageElement.getWidth();
                                        int height = bitmapPageElement.getHeight();
                                        Rect sourceRect = new Rect(0, 0, width, height);
                                        canvasImage.drawBitmap(bitmapPageElement, null, sourceRect, null);
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                        canvas.drawBitmap(bitmapPageElementWithBackground, null, targetRect, null);
                                    } else {
                                        canvas.drawBitmap(bitmapPageElement, null, targetRect, null);
                                    }
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                } else {
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                                }
                                continue;
                            }

                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("PHOTO")) {

                                // PHOTO assets are numbered in z-index order, so the nth PHOTO
                                // asset shows printItems[n]. The index still advances when there
                                // is no matching print item, so later photos keep their own slots.
                                photoIndex++;
                                if (printItems.size() > photoIndex) {
                                    PrintItem printItem = printItems.get(photoIndex);
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());

                                    // The bitmap drawn is whatever userBitmap holds after this
                                    // call, and a null skips the photo.
                                    setUserImage(photoIndex, false);

                                    if (userBitmap != null) {

                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

                                        Rect sourceRect = null;
                                        sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                        // The placement comes from the cover target for this photo
                                        // index, not from this asset's own target. A missing
                                        // target or relative rectangle skips the photo.
                                        Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, photoIndex, assets);
                                        if (photoTargetFromTemplate == null) {
                                            continue;
                                        }

                                        ai.dalridex.ixritra.opencart.templates.item.Relative relative = photoTargetFromTemplate.getRelative();
                                        if (relative == null) {
                                            continue;
                                        }

                                        int l = (int) (relative.getLeft() * canvas.getWidth());
                                        int t = (int) (relative.getTop() * canvas.getHeight());
                                        int r = (int) (relative.getRight() * canvas.getWidth());
                                        int b = (int) (relative.getBottom() * canvas.getHeight());

                                        Rect targetRect = new Rect(l, t, r, b);
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                        Bitmap bitmapMask = null;
                                        Paint paintMask = null;
                                        paintMask = new Paint();

                                        if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                            if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {
                                                Log.i(TAG, "drawPageSurfaceWithTemplate: mask: +");
                                                String filePath = photoTargetFromTemplate.getMask().getSource();
                                                File file = new File(filePath);
                                                String fileNameWithExtension = file.getName();
                                                Log.i(TAG, "drawPageSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(this, template.getId()) + ", fileName: " + fileNameWithExtension);

                                                File folder = TemplateUtil.getTemplateFolder(this, template.getId());
                                                File fileMask = new File(folder, fileNameWithExtension);
                                                if (fileMask.exists()) {
                                                    bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                    Log.i(TAG, "drawPageSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                } else {
                                                    Log.i(TAG, "drawPageSurfaceWithTemplate: mask: fileMask is not exist!");
                                                }
                                            } else {
                                                Log.i(TAG, "drawPageSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                            }
                                        }

                                        try {
                                            if (asset.getSource().getOrientation() == 3) {
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(180);
                                                // The rotated bitmap replaces the userBitmap field
                                                // itself, not a local copy.
                                                userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                                            }
                                        } catch (Throwable ex) {
                                            ex.printStackTrace();
                                        }

                                        // The photo is drawn into its own layer, and the mask is
                                        // then applied with DST_IN, which keeps photo pixels only
                                        // where the mask is opaque. The layer stops the mask from
                                        // also cutting away the background and earlier assets
                                        // already on the canvas.
                                        if (bitmapMask != null) {
                                            canvas.save();
                                            canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), paintSurfaceBGnew);
                                            float angle = 0;
                                            canvas.rotate(angle, targetRect.centerX(), targetRect.centerY());
                                            canvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                            PorterDuff.Mode porterDuffModeDstIn = PorterDuff.Mode.DST_IN;
                                            paintMask.setXfermode(new PorterDuffXfermode(porterDuffModeDstIn));
                                            canvas.drawBitmap(bitmapMask, null, targetRect, paintMask);
                                            canvas.restore();
                                        } else {
                                            // The whole photo is stretched into the target
                                            // rectangle, so its aspect ratio is not kept.
                                            canvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        }
                                    }
                                }
                                continue;
                            }

                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {

                                Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());

                                textIndex++;
                                // Text pages are stored with page numbers starting at 100.
                                int pageNumber = 100 + textIndex;
                                List<CollectionMediaDescriptorDatabase.Page> textPages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{pageNumber});
                                if (textPages != null && textPages.size() > 0) {
                                    Rect textRect = new Rect();
                                    textRect.left = (int) (asset.getTarget().getRelative().getLeft() * canvas.getWidth());
                                    textRect.top = (int) (asset.getTarget().getRelative().getTop() * canvas.getHeight());
                                    textRect.right = (int) (asset.getTarget().getRelative().getRight() * canvas.getWidth());
                                    textRect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvas.getHeight());

                                    int angle = 0;
                                    try {
                                        if (asset.getSource().getOrientation() == 3) {
                                            angle = 180;
                                        }
                                    } catch (Throwable ex4) {
                                        ex4.printStackTrace();
                                    }

                                    // Text is black unless the template pages give a parseable
                                    // font color.
                                    int textColor = Color.BLACK;
                                    try {
                                        if (template.getPages() != null && template.getPages().getFont() != null && template.getPages().getFont().getColor() != null) {
                                            textColor = Color.parseColor(template.getPages().getFont().getColor());
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }

                                    // If the typeface lookup fails, rendering continues with a
                                    // null typeface.
                                    Typeface typeface = null;
                                    try {
                                        typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }

                                    // A disabled asset with text of its own shows that template
                                    // text instead of the stored page text. Without template text
                                    // it falls through to the stored page. In both cases nothing
                                    // is drawn when no stored page exists for this page number.
                                    if (asset.getDisabled() == true) {
                                        if (asset.getSource().getText() != null) {
                                            Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + angle + ", textColor: " + textColor);

                                            PreviewBuilder.render(canvas, asset.getSource().getText(), typeface, -1, Layout.Alignment.ALIGN_CENTER, textRect, 0, textColor, 0.9f);

                                            continue;
                                        }
                                    }


                                    // Only the first stored page is used, and a null or empty text
                                    // draws nothing.
                                    CollectionMediaDescriptorDatabase.Page firstPage = null;
                                    firstPage = textPages.get(0);
                                    if (firstPage != null && firstPage.getText() != null && firstPage.getText().length() > 0) {
                                        PreviewBuilder.render(canvas, firstPage.getText(), typeface, -1, Layout.Alignment.ALIGN_CENTER, textRect, 0, textColor, 0.9f);
                                    }
                                }
                                continue;
                            }

                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                                Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                                // A null path or a file that cannot be decoded skips this QR
                                // asset. Otherwise the code image is stretched into its target
                                // rectangle.
                                String qrPath = project.getQRFilePath(this, asset.getId());
                                if (qrPath == null) {
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR qrPath is null!");
                                    continue;
                                } else
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR qrPath: " + qrPath);

                                Bitmap qrBitmap = BitmapFactory.decodeFile(qrPath);
                                if (qrBitmap == null) {
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                    continue;
                                }

                                try {
                                    if (asset.getSource().getOrientation() == 3) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(180);
                                        qrBitmap = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), matrix, true);
                                    }
                                } catch (Throwable ex2) {
                                    ex2.printStackTrace();
                                }


                                Rect qrRect = new Rect();
                                qrRect.left = (int) (asset.getTarget().getRelative().getLeft() * canvas.getWidth());
                                qrRect.top = (int) (asset.getTarget().getRelative().getTop() * canvas.getHeight());
                                qrRect.right = (int) (asset.getTarget().getRelative().getRight() * canvas.getWidth());
                                qrRect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvas.getHeight());

                                Log.i(TAG, "drawPageSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth() + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                canvas.drawBitmap(qrBitmap, null, qrRect, null);
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    private void startHelpJourney() {
        final SpotLightView spotlightView = findViewById(R.id.spotlight);
        // The 250 ms delay lets the pager lay out its first page. If no page or crop view exists
        // yet, no help journey is shown at all.
        spotlightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the pager's first attached child is inspected for the crop view.
                View pageView = viewPager.getChildAt(0);
                if (pageView != null) {
                    View cropView = pageView.findViewById(R.id.crop_view);

                    if (cropView != null) {
                        List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                        String printType = product.getPrintType();
                        // "MPSS" gets the collage message, and every other print type gets the
                        // zoom-and-position message.
                        if (printType.equals("MPSS")) {
                            helpJourneyItems.add(new HelpJourneyItem(cropView, getString(R.string.txt_mpss_photo_edit_message), "edit_mpss_cropview"));
                        } else {
                            helpJourneyItems.add(new HelpJourneyItem(cropView, getString(R.string.txt_unpinch_and_slide_to_zoom_and_position_photo_on_product), "edit_spss_cropview"));
                        }

                        // The bottom-bar step is added only for "MPSS" and "multiSPSS". Other
                        // print types get no step for it.
                        if (printType.equals("MPSS")) {
                            helpJourneyItems.add(new HelpJourneyItem(rvShortlistedPhotos, getString(R.string.txt_shortcut_to_the_other_photos_in_your_collage), "edit_mpss_bottom_bar"));
                        } else if (printType.equals("multiSPSS")) {
                            helpJourneyItems.add(new HelpJourneyItem(rvShortlistedPhotos, getString(R.string.txt_in_multi_item_product_bundles_tap_on_each_photo_to_see_it_on_your_product_or_swipe_outside_of_the_photo_area), "edit_multi_spss_bottom_bar"));
                        }

                        // The options step is added only if the tab bar is visible when the
                        // delayed task runs.
                        if (tabOptions.getVisibility() == View.VISIBLE) {
                            helpJourneyItems.add(new HelpJourneyItem(tabOptions, getString(R.string.txt_choose_product_options_here), "edit_product_family"));
                        }

                        HelpUtils.startHelpJourney(EditPhotosActivityV2.this, helpJourneyItems, spotlightView);
                    }

                }
            }
        }, 250);
    }

    /**
     * Shows a single help step on the mug change button, after the same 250 ms delay used for the
     * photo help journey.
     */
    private void startHelpForMug() {
        final SpotLightView spotlightView = findViewById(R.id.spotlight);
        spotlightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(getButtonChangeView(), getString(R.string.txt_tap_to_rotate_mug), "edit_mug_preview"));
                HelpUtils.startHelpJourney(EditPhotosActivityV2.this, helpJourneyItems, spotlightView);
            }
        }, 250);
    }

    /**
     * One page per cover label. Each page's tap callback switches the book's cover template,
     * downloading it first when needed.
     */
    public class CoverLabelsAdapter extends FragmentPagerAdapter {

        CoverLabelsAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(final int position) {

            CoverTemplateAdapter.callback tplCallback = new CoverTemplateAdapter.callback() {
                @Override
                public void onTemplateClicked(boolean isNeedToDownload, final String mTemplateId) {
                    // Without a photo book in the engine, a template tap does nothing.
                    if (IxriTraUiEngine.getInstance().getIxriTra() == null) {
                        return;
                    }

                    if (!isNeedToDownload) {
                        Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + mTemplateId + ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                        // Ids are compared ignoring case. Tapping the template already in use
                        // changes nothing.
                        if (!mTemplateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                            IxriTraUiEngine.getInstance().updateCoverTemplate(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra(), mTemplateId);
                            // The cached template is looked up through this activity's ixriTra
                            // field, not the engine's book. If the field is null, templateResponse
                            // keeps its old value.
                            if (ixriTra != null) {
                                templateResponse = TemplateManager.getTemplateFromCache(EditPhotosActivityV2.this, ixriTra.getCoverTemplate());
                            }
                            // The crop rect is recomputed after the template change, then the
                            // cover pager is redrawn.
                            updateCropRect();
                            getViewPagerCover().getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        Log.i(TAG, "getItem: onTemplateClicked: this is downlaoded, templateId: " + mTemplateId);
                        if (!mTemplateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {

                            // The current cover layout is captured before any switch so
                            // onErrorDownload can put it back when there is no connection.
                            final CoverLayoutEngine.CoverLayout finalOldCoverLayout = CoverLayoutEngine.getCoverLayout(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            final CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(EditPhotosActivityV2.this, mTemplateId);

                            Log.i(TAG, "getItem: onTemplateClicked: coverLayout: " + coverLayout);

                            // An unknown template id leaves the cover unchanged and only logs.
                            if (coverLayout != null) {
                                // The listener is set on the shared engine before the download
                                // starts, so no early callback is missed. The callbacks can arrive
                                // off the UI thread, so each one hops to it with runOnUiThread.
                                IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                    @Override
                                    public void onStartedDownload(String templateId) {
                                        final String templateID = templateId;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + templateID);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFinishedDownload(String templateId) {
                                        final String templateID = templateId;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + templateID);

                                                    CoverLayoutEngine.CoverLayout selectedCoverLayout = CoverLayoutEngine.getCoverLayout(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                                    // A template missing from the DOWNLOAD list throws
                                                    // here. The catch below logs it, so a late callback
                                                    // cannot crash the UI thread.
                                                    CoverLayoutEngine.CoverLayout downloadCoverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateID);
                                                    // Progress 100 plus needToDownload false marks the
                                                    // layout as installed for the cover pager.
                                                    downloadCoverLayout.setDownloadProgress(100);
                                                    downloadCoverLayout.setNeedToDownload(false);
                                                    updateCropRect();

                                                    Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() +
                                                            ", templateId: " + templateID);
                                                    
                                                    // The photo pages are refreshed only if the finished
                                                    // template is still the selected cover, since
                                                    // another one may have been chosen while this one
                                                    // downloaded.
                                                    if (selectedCoverLayout.getName().equals(templateID)) {
                                                        photosAdapter.notifyDataSetChanged();
                                                    }

                                                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgressDownload(String templateId, int progress) {
                                        final String templateID = templateId;
                                        final int prog = progress;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + templateID + ", progress: " + prog);
                                                    CoverLayoutEngine.CoverLayout downloadCoverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateID);
                                                    downloadCoverLayout.setDownloadProgress(prog);
                                                    getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onErrorDownload(String templateId, final int errorCode) {
                                        final String templateID = templateId;
                                        EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + templateID);

                                                    // Only a missing connection restores the old cover.
                                                    // Any other error code leaves the new template
                                                    // selected, with its layout marked as needing
                                                    // download.
                                                    if (errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal()) {
                                                        IxriTraUiEngine.getInstance().updateCoverTemplate(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra(), finalOldCoverLayout.getName());
                                                    }

                                                    CoverLayoutEngine.CoverLayout downloadCoverLayout = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(templateID);
                                                    // Resetting to needToDownload true and 0% shows the
                                                    // template as downloadable again.
                                                    downloadCoverLayout.setNeedToDownload(true);
                                                    downloadCoverLayout.setDownloadProgress(0);

                                                    Map<String, CoverLayoutEngine.CoverLayout> coverList = CoverLayoutEngine.getCoverList();
                                                    // The cover pager is refreshed for each cover whose
                                                    // GPS id contains the failed layout's id. With no
                                                    // match, nothing is redrawn.
                                                    for (int i = 0; i < coverList.size(); ++i) {
                                                        if (((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i])
                                                                .getGpsId().contains(downloadCoverLayout.getGpsId())) {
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

                                // The book switches to the new template first and the download
                                // starts after. If the download fails, only the NO_INTERNET path
                                // reverts it.
                                IxriTraUiEngine.getInstance().updateCoverTemplate(EditPhotosActivityV2.this, IxriTraUiEngine.getInstance().getIxriTra(), mTemplateId);
                                TemplateUtil.startDownloadTemplate(EditPhotosActivityV2.this, mTemplateId);
                            } else {
                                Log.i(TAG, "onTemplateClicked: coverLayout is null!");
                            }
                        } else {
                            Log.i(TAG, "onTemplateClicked: cover is the same!");
                        }
                    }
                }
            };

            // Each call builds a fresh fragment bound to the label at this position. Positions
            // must stay below labelList.size().
            FragmentCoverLabels coverLabels = FragmentCoverLabels.newInstance(productId, tplCallback);
            Log.i(TAG, "getItem: labelList.get(position).getName(): " + labelList.get(position).getName());
            coverLabels.setLabel(labelList.get(position));
            return coverLabels;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged() on this adapter rebuild
            // all label pages, so template and download-state changes below actually reach the
            // visible fragments.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return labelList.size();
        }
    }


    /**
     * Accepts only paths strictly below dir. Appending the separator stops a sibling such as
     * "files2" from matching "files" by prefix, and dir itself does not count as inside. If the
     * path cannot be resolved, the file is treated as outside and skipped.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the mask, overlay, background and preview images named in overlaysPreviews into
     * getFilesDir(), then derives pressed, crop-mask and rotated copies from them. Any file
     * already on disk is reused, so a later run only fills in what is missing.
     */
    private class DownloadOverlaysTaskV2 extends AsyncTask<Void, Void, Void> {

        private List<String> downloadList = new ArrayList<>();
        private List<String> rotateList = new ArrayList<>();
        private List<String> pressedList = new ArrayList<>();
        private List<String> cropMaskList = new ArrayList<>();
        private List<String> rotatedPressedList = new ArrayList<>();
        private List<String> rotatedCropMaskList = new ArrayList<>();

        private OverlaysPreviews overlaysPreviews;

        public DownloadOverlaysTaskV2(OverlaysPreviews overlaysPreviews) {
            this.overlaysPreviews = overlaysPreviews;
        }

        /**
         * Runs on the UI thread and fills every work list before doInBackground reads them.
         * Rotated variants are queued only when the product is rotatable.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Mask mask = overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(mask.getSource());
                    rotatedCropMaskList.add(mask.getSource());
                }
            }

            OverlayV2 overlay = overlaysPreviews.getOverlay();
            if (overlay != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: overlay = " + overlay.getSource());
                downloadList.add(overlay.getSource());
                pressedList.add(overlay.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(overlay.getSource());
                    rotatedPressedList.add(overlay.getSource());
                }
                // The server-supplied rotated overlay is only downloaded. It is not added to the
                // pressed or rotate lists.
                OverlayV2 rotated = overlay.getRotated();
                if (rotated != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + rotated.getSource());
                    downloadList.add(rotated.getSource());
                }
            }

            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            if (thumbnail != null) {
                Background background = thumbnail.getBackground();
                if (background.getSource() != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: background = " + background.getSource());
                    downloadList.add(background.getSource());
                }
            }

            PreviewV2 previewV2 = overlaysPreviews.getPreview();
            if (previewV2 != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: preview = " + previewV2.getSource());
                downloadList.add(previewV2.getSource());
                if (previewV2.getAssets() != null) {
                    for (PreviewAsset previewAsset :previewV2.getAssets()) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: previewAsset = " + previewAsset.getName());
                        downloadList.add(previewAsset.getName());
                    }
                }
            }


            // The progress dialog is shown only when a source file is missing. Derived pressed,
            // crop-mask and rotated files are not checked here.
            boolean needToDownload = false;
            for (String fileName : downloadList) {
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    needToDownload = true;
                    break;
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: needToDownload = " + needToDownload);

            if (needToDownload) {
                showProgressDialog();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Log.i(TAG, "DownloadOverlaysTaskV2: downloadList.size = " + downloadList.size());
            Log.i(TAG, "DownloadOverlaysTaskV2: rotateList.size = " + rotateList.size());

            // Order matters here. Downloads must finish before the derived files are built from
            // them, and the rotated crop-mask and pressed loops read from "rotated", which only
            // rotateFile fills.
            for (String downloadFile : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + downloadFile);
                File file = new File(getFilesDir(), downloadFile);
                if (!file.exists()) {
                    downloadFile(downloadFile);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
                }
            }

            for (String pressedFile : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + pressedFile);
                File file = new File(getFilesDir(), pressedFile);
                if (file.exists()) {
                    createPressedFile(getFilesDir(), pressedFile);
                }
            }

            for (String cropMaskFile : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + cropMaskFile);
                File file = new File(getFilesDir(), cropMaskFile);
                if (file.exists()) {
                    createCropMask(getFilesDir(), cropMaskFile);
                }
            }

            for (String rotateFile : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + rotateFile);
                File file = new File(getFilesDir(), rotateFile);
                if (file.exists()) {
                    rotateFile(rotateFile);
                }
            }

            for (String rotatedCropMaskFile : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + rotatedCropMaskFile);
                File rotatedDir = new File(getFilesDir(), "rotated");
                File file = new File(rotatedDir, rotatedCropMaskFile);
                if (file.exists()) {
                    createCropMask(rotatedDir, rotatedCropMaskFile);
                }
            }

            for (String rotatedPressedFile : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + rotatedPressedFile);
                File rotatedDir = new File(getFilesDir(), "rotated");
                File file = new File(rotatedDir, rotatedPressedFile);
                if (file.exists()) {
                    createPressedFile(rotatedDir, rotatedPressedFile);
                }
            }

            return null;
        }

        /**
         * The name is appended to the base URL and also used as a path under getFilesDir(). A name
         * that resolves outside that directory is dropped before any request is made.
         */
        private void downloadFile(String downloadFile) {
            File file = new File(getFilesDir(), downloadFile);
            String url = ProductUtils.getBaseURL() + downloadFile;
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + url);
            if (!isInsideDir(getFilesDir(), file)) {
                Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                return;
            }
            if (!file.exists()) {
                try {
                    // The body is decoded and re-encoded as PNG, so the saved file is always PNG
                    // whatever the server sent. A download error is only logged, and the later
                    // loops skip the file because it still does not exist.
                    Bitmap bitmap;
                    try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(url))) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                    if (bitmap != null) {
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes a copy of the image into a "pressed" subfolder next to it, drawn at alpha 192 of
         * 255 (about 75% opacity). An existing pressed copy is kept as is.
         */
        private void createPressedFile(File dir, String originalFile) {
            File file = new File(dir, originalFile);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();
                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(resultBitmap);
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream out = new FileOutputStream(pressedFile);
                        resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Writes the crop mask into the same "pressed" subfolder under the same file name that
         * createPressedFile uses.
         */
        private void createCropMask(File dir, String originalFile) {
            File file = new File(dir, originalFile);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();
                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(resultBitmap);
                    // The canvas starts fully covered in black at alpha 128.
                    canvas.drawRect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), paint);
                    // DST_OUT keeps the black only where the mask is transparent: result alpha =
                    // 128 × (1 − maskAlpha/255). An opaque mask pixel gives 0 (clear), and a
                    // transparent one stays at 128 (half-dark).
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream out = new FileOutputStream(pressedFile);
                        resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Rotates 90° clockwise into getFilesDir()/rotated under the same name, so a 400×300 image
         * becomes 300×400. Filtering smooths the resampled pixels, and an existing rotated copy is
         * not rebuilt.
         */
        private void rotateFile(String originalFile) {
            File file = new File(getFilesDir(), originalFile);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File ROTATED_DIR = new File(getFilesDir(), "rotated");
                ROTATED_DIR.mkdirs();
                File rotatedFile = new File(ROTATED_DIR, file.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                            originalBitmap.getWidth(),
                            originalBitmap.getHeight(), matrix, true);
                    try {
                        FileOutputStream out = new FileOutputStream(rotatedFile);
                        // PNG is lossless, so the quality value 90 has no effect.
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            // Runs on the UI thread after all files are processed, so the adapter and preview see
            // whatever files were produced.
            photosAdapter.notifyDataSetChanged();
            init2DPreviewV2();
        }
    }

    /**
     * Builds the 2D preview for the MPSS flow behind a progress dialog.
     */
    private class PreviewMPSSTask extends AsyncTask<Void, Void, Void> {

        public PreviewMPSSTask() {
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
        protected Void doInBackground(Void... params) {

            // The preview touches views, so doInBackground only posts it to the UI thread. The
            // posted runnable is queued before onPostExecute, so the preview is built before the
            // dialog is hidden.
            EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Template products use a separate preview path.
                        if (ProductUtils.isTemplates(product)) {
                            startPreview2DForMPSSwithTemplate();
                        } else {
                            startPreview2DForMPSS();
                        }
                        getFrmPreview2D().setVisibility(View.VISIBLE);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                hideProgressDialog();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads each key of downloadMap (a file name) from its mapped URL into getFilesDir(). For
     * rotatable products it also writes a 90° copy into "rotated".
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Set<String> keys = downloadMap.keySet();
            for (String fileName : keys) {
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                // Each file has its own try block, so a failed download or decode skips only that
                // file and the loop continues.
                try {
                    File file = new File(getFilesDir(), fileName);
                    if (!isInsideDir(getFilesDir(), file)) {
                        Log.i(TAG, "DownloadOverlaysTask: -- download error");
                        continue;
                    }
                    if (!file.exists()) {
                        String url = downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + url);
                        Bitmap bitmap;
                        try (InputStream in = FirebasePerfUrlConnection.openStream(new URL(url))) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                        if (bitmap != null) {
                            try (FileOutputStream out = new FileOutputStream(file)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            }
                        }
                    }
                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());

                    // A rotated copy is made only from an original that exists and only if its
                    // target stays inside "rotated". An existing rotated copy is reused.
                    if (product.getSpecifications().isRotatable()) {
                        File ROTATED_DIR = new File(getFilesDir(), "rotated");
                        ROTATED_DIR.mkdirs();
                        File rotatedFile = new File(ROTATED_DIR, fileName);
                        if (!rotatedFile.exists() && file.exists() && isInsideDir(ROTATED_DIR, rotatedFile)) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                                    originalBitmap.getWidth(),
                                    originalBitmap.getHeight(), matrix, true);
                            FileOutputStream out = new FileOutputStream(rotatedFile);
                            rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            out.close();
                        }
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.length = " + rotatedFile.length());
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.exists = " + rotatedFile.exists());
                    }

                    // Nothing is done per file in onProgressUpdate beyond the superclass call.
                    publishProgress();
                } catch (Exception e) {
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unlike the V2 task, a missing rotated copy also counts here, so the dialog appears
            // even when only the rotation still has to run.
            boolean needToDownload = false;
            Set<String> keys = downloadMap.keySet();
            for (String fileName : keys) {
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    needToDownload = true;
                }
                if (product.getSpecifications().isRotatable()) {
                    File rotatedDir = new File(getFilesDir(), "rotated");
                    File rotatedFile = new File(rotatedDir, fileName);
                    if (!rotatedFile.exists()) {
                        needToDownload = true;
                    }
                }
            }
            Log.i(TAG, "DownloadOverlaysTask: needToDownload = " + needToDownload);

            if (needToDownload) {
                showProgressDialog();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            photosAdapter.notifyDataSetChanged();
            init2DPreview();
        }
    }


    // region [DownloadImageTask]
    // Downloads the preview backgrounds and masks that are not yet cached in the files dir.
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        private List<Preview> previews = new ArrayList<>();
        private boolean isError = false;
        private DownloadImageCallBackListener downloadImageCallBackListener;
        private String previewBG;
        private String previewBGLandscape;
        private String previewBGPortrait;
        private String previewMugMaskRight;
        private String previewMugMaskLeft;
        private String previewMugMaskCenter;
        private String previewPhotoBlockMaskPortrait;
        private String previewPhotoBlockMaskLandscape;

        /**
         * The list is copied into this task's own list. A null or empty list marks the task as
         * failed up front, so the listener later gets onError.
         */
        public DownloadImageTask(List<Preview> previews, DownloadImageCallBackListener downloadImageCallBackListener) {
            if (previews != null && previews.size() > 0) {
                if (this.previews != null && this.previews.size() > 0) {
                    this.previews.clear();
                }
                this.previews.addAll(previews);
            } else {
                Log.i(TAG, "DownloadImageTask: previews is null!");
                isError = true;
            }
            this.downloadImageCallBackListener = downloadImageCallBackListener;
        }

        /**
         * The URL is the base URL plus the name, and the image is saved under that same name in
         * the files dir. A null name or an already cached file does nothing. Any failure sets
         * isError but does not stop the remaining files from being tried.
         */
        private void download(String preview) {
            if (preview == null) return;
            InputStream in = null;
            try {
                Log.i(TAG, "DownloadImageTask:download: preview file = " + preview);
                File previewFile = new File(getFilesDir(), preview);
                if (previewFile.exists()) {
                    Log.i(TAG, "DownloadImageTask:download: file already exists!");
                    return;
                }
                String previewFileURL = ProductUtils.getBaseURL() + preview;
                Log.i(TAG, "DownloadImageTask:download: preview URL = " + previewFileURL);
                in = FirebasePerfUrlConnection.openStream(new URL(previewFileURL));
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                previewFile = new File(getFilesDir(), preview);
                FileOutputStream fos = new FileOutputStream(previewFile);
                // The format is chosen from the name's suffix: PNG for names ending in "png", JPEG
                // for everything else. PNG is lossless, so the quality of 90 only affects JPEG
                // output.
                if (preview.endsWith("png"))
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                if (bitmap != null && !bitmap.isRecycled()){
                    bitmap.isRecycled();
                }
                fos.close();
                in.close();
                Log.i(TAG, "DownloadImageTask:download: preview file.path = " + previewFile.getAbsolutePath());
                Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + previewFile.exists());
            } catch (Throwable e) {
                e.printStackTrace();
                isError = true;
            }
        }

        /**
         * Returns true if at least one non-null name has no file in the files dir. Null names are
         * ignored, so an all-null array returns false.
         */
        private boolean needToDownload(String[] files) {
            boolean needToDownload = false;
            for (String file : files) {
                if (file == null) continue;
                File previewFile = new File(getFilesDir(), file);
                if (!previewFile.exists()) {
                    needToDownload = true;
                }
            }
            return needToDownload;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground+");
            try {
                String[] files;
                if (previews != null && previews.size() > 0){
                    for (Preview preview : previews) {
                        if (preview != null) {
                            if (preview.getSource() != null) {
                                previewBG = preview.getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBG: " + previewBG);
                            }
                            if (preview.getPortrait() != null) {
                                previewBGPortrait = preview.getPortrait().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGPortrait: " + previewBGPortrait);
                            }
                            if (preview.getLandscape() != null) {
                                previewBGLandscape = preview.getLandscape().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGLandscape: " + previewBGLandscape);
                            }
                            Log.i(TAG, "DownloadImageTask:doInBackground: preview.getAssets() : " + preview.getAssets());
                            if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                                for (PreviewAsset previewAsset : preview.getAssets()) {
                                    Log.i(TAG, "DownloadImageTask:doInBackground: previewAsset.getType(): " + previewAsset.getType());
                                    // Type names are matched case-insensitively. Unknown types are
                                    // ignored, and a later asset of the same type replaces the
                                    // earlier name.
                                    if (previewAsset.getType().equalsIgnoreCase("left")) {
                                        previewMugMaskLeft = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                        previewMugMaskRight = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                        previewMugMaskCenter = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("portrait")) {
                                        previewPhotoBlockMaskPortrait = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("landscape")) {
                                        previewPhotoBlockMaskLandscape = previewAsset.getName();
                                    }
                                }
                            }
                        }

                        // Fields are only overwritten when the current preview supplies a value,
                        // so names from an earlier preview carry over. Each pass can re-check and
                        // re-download files already fetched for a previous preview, but existing
                        // files are skipped.
                        files = new String[]{previewBG, previewBGPortrait, previewBGLandscape, previewMugMaskLeft,
                                previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait, previewPhotoBlockMaskLandscape};
                        boolean needToDownload = needToDownload(files);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload);
                        if (needToDownload) {
                            // Runs once for every preview that has a missing file. Each call shows
                            // the progress dialog on the UI thread, and onPostExecute hides it.
                            publishProgress();
                            for (int i = 0; i < files.length; i++) {
                                download(files[i]);
                            }
                        }
                    }
                }
                else {
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    isError = true;
                }
            } catch (Exception e) {
                Log.i(TAG, "DownloadImageTask:DownloadImageTask: error " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgressDialog();
            startHelpJourney();
            if (downloadImageCallBackListener != null) {
                if (isError) {
                    downloadImageCallBackListener.onError();
                } else {
                    downloadImageCallBackListener.onCompleted();
                }
            }
        }
    }
    // endregion
}
