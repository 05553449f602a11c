package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for arranging a calendar's photos into month slots: it loads or creates a print project,
 * shuffles photos with an animation, and saves the project before leaving for edit, next or back.
 */
public class ArrangeCalActivity extends AppCompatActivity {

    private static final String TAG = "ArrangeCalActivity";

    private GetTemplateResponse templateResponse;
    public static final String KEY_TAP_TAP_SWAP_GUIDE = "tap_tap_swap_guide";
    /**
     * How long the tap-tap-swap guide stays visible: 3 * 1000 = 3000 ms.
     */
    private static final long TAP_TAP_SWAP_GUIDE_DURATIOIN = 3 * 1000L;

    public static int coverPageIndex = 0;
    private Bitmap userBitmap;
    private Product product;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private List<PrintItem> printItems = new ArrayList<>();
    private ArrangeCalAdapter arrangeCalAdapter;
    private PrintProject project;
    private int photoIndex = -1;
    /**
     * -1 means no slot is selected yet; the edit and next handlers treat any position below 2,
     * including -1, as month 0.
     */
    private int itemPosition = -1;

    private PrintItem swapPrintItem = null;
    private ArrangeCalAdapter.ViewHolder swapHolder = null;

    private SharedPreferences preferences;

    public ProgressDialog mProgressDialog;
    public ProgressDialog mProgressDialogTemplate;

    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<ConstraintLayout> frm_edit;
    private WeakReference<LinearLayout> frm_next;
    private WeakReference<ConstraintLayout> frm_preview;
    private WeakReference<ConstraintLayout> frm_shuffle;
    private WeakReference<ImageView> ivActionbarClose2D;
    private WeakReference<ImageView> ivBack;
    private WeakReference<FloatingActionButton> ivGalleryButton;
    private WeakReference<ImageView> ivPreviewBackground2D;
    private WeakReference<ConstraintLayout> rootLayout;
    private WeakReference<RecyclerView> rvArrange;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<TextView> tvCartPreview2D;
    private WeakReference<TextView> tvTapTapSwapGuide;

    private Handler tapTapSwapGuideHandler = new Handler();
    /**
     * Hides the guide and stores false under KEY_TAP_TAP_SWAP_GUIDE so that the flag reads as
     * already shown.
     */
    private Runnable tapTapSwapGuideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                getTvTapTapSwapGuide().setVisibility(View.GONE);
                preferences.edit().putBoolean(KEY_TAP_TAP_SWAP_GUIDE, false).apply();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    private int currentSufaceIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrange_cal);

        startUI();
    }

    /**
     * The first back press while the 2D preview is showing only closes it and saves its image.
     * Otherwise the project is saved, the shared photo book is cleared from IxriTraUiEngine, and
     * the screen finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            if (getFrmPreview2D().getVisibility() == View.VISIBLE) {
                getFrmPreview2D().setVisibility(View.GONE);
                try {
                    saveBitmapFromView(true, getFrmPreview2D(), 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            new SaveProjectTask(new RenderCallback() {
                @Override
                public void onRenderBitmapComplete(Bitmap bitmap) {
                    try {
                        // request_code 1000 means an existing project was opened, so the
                        // saved-project toast shows only for new projects. A missing extra
                        // defaults to 1001 and counts as new.
                        if (getIntent() != null && getIntent().getIntExtra("request_code", 1001) != 1000) {
                            ToastUtils.showToast(ArrangeCalActivity.this, getResources().getString(R.string.txt_your_project_was_saved_under_recent_projects));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    IxriTraUiEngine.getInstance().setIxriTra(null);
                    finish();
                }
            }).execute();
        } catch (Throwable e) {
            e.printStackTrace();
            // If the save task cannot even start, the photo book is still cleared and the screen
            // still finishes, so back never leaves the user stuck.
            IxriTraUiEngine.getInstance().setIxriTra(null);
            finish();
        }
    }

    /**
     * The photo book is re-read from the database on every resume. templateResponse is replaced
     * only when a cover template id is present; otherwise the previous value stays.
     */
    @Override
    protected void onResume() {
        super.onResume();

        try {
            Log.i(TAG, "onResume: templateResponse: " + templateResponse + ", ixriTra: " + ixriTra);
            if (project != null && project.getIxritraId() != null) {
                ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
                if (ixriTra != null) {
                    IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    String coverTemplateId = ixriTra.getCoverTemplate();
                    if (coverTemplateId != null) {
                        Log.i(TAG, "onResume: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                        templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Pressing Home saves the project without a callback, so leaving the app does not lose the
     * arrangement.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        try {
            Log.i(TAG, "onUserLeaveHint: pressed home key!");
            saveProject(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides between loading a saved project and starting a new one, wires the buttons, fetches
     * overlays by the product's mop value and then starts the cover template.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");

        // request_code 1000 loads the project stored under project_id. Any other value starts a
        // new project from the application's selected product.
        if (getIntent() != null && getIntent().getIntExtra("request_code", 1001) == 1000) {
            Log.i(TAG, "startUI: Load Project");
            long projectId = getIntent().getLongExtra("project_id", -1);
            project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
            Log.i(TAG, "startUI: printProject = " + project);
            product = project.getProduct();
            printItems.clear();
            printItems.addAll(project.getPrintItems());

            try {
                for (PrintItem printItem : printItems) {
                    Log.i(TAG, "startUI: printItem.getCropRect(): " + printItem.getCropRect());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "startUI: new project");
            product = ((StoryApplication) getApplication()).getSelectedProduct();
            long createdTime = System.currentTimeMillis();

            project = new PrintProject();
            project.setCreatedTime(createdTime);
            project.setTitle(product.getName());
            project.setPrintItems(printItems);
            project.setProductId(product.getId());
        }

        // Back first saves, then renders the list into a bitmap, then runs the normal back
        // handling.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvArrange(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        onBackPressed();
                    }
                }).execute();
            }
        });

        // Shuffle records where each visible photo view sits, shuffles printItems, animates every
        // view to the slot its photo now owns, and rebinds the adapter once the animation ends.
        getButtonShuffle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    removeAllSwapButton();

                    if (printItems == null || arrangeCalAdapter == null) {
                        return;
                    }

                    // Remember each visible photo's view and slot position before shuffling,
                    // so the views can be animated to their new slots afterwards.
                    Map<String, View> animationViews = new LinkedHashMap<>();
                    Map<Integer, Point> animationPoints = new LinkedHashMap<>();
                    try {
                        // Adapter positions map to printItems like this. Position 1 holds item 0
                        // when the cover photo is part of the calendar. Positions above 2 + offset
                        // hold item (i - 2 - offset), minus 1 more when there is no cover photo.
                        // For example, with offset 1 and no cover, position 5 maps to item 1.
                        // Positions 0, 2 and up to 2 + offset carry no photo and are not animated.
                        for (int i = 0; i < arrangeCalAdapter.getItemCount(); i++) {
                            try {
                                // Off-screen positions have no view holder and are skipped, so
                                // only visible photos animate.
                                ArrangeCalAdapter.ViewHolder viewHolder = (ArrangeCalAdapter.ViewHolder) getRvArrange().findViewHolderForAdapterPosition(i);
                                if (viewHolder == null) {
                                    continue;
                                }
                                if (i == 1 && ProductUtils.isCoverPhotoInCalendar(ArrangeCalActivity.this, templateResponse)) {
                                    PrintItem printItem = printItems.get(0);
                                    animationPoints.put(i, new Point((int) viewHolder.itemView.getX(), (int) viewHolder.itemView.getY()));
                                    // Views are keyed by photo path, so two items with the same
                                    // path keep only the last view.
                                    animationViews.put(printItem.getPath(), viewHolder.itemView);
                                } else if (i > 2 + (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0)) {
                                    PrintItem printItem = printItems.get((i - 2 - (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0)) - (ProductUtils.isCoverPhotoInCalendar(ArrangeCalActivity.this, templateResponse) ? 0 : 1));
                                    animationPoints.put(i, new Point((int) viewHolder.itemView.getX(), (int) viewHolder.itemView.getY()));
                                    animationViews.put(printItem.getPath(), viewHolder.itemView);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    // This shuffles the whole list, item 0 included, so the cover photo can change
                    // too.
                    Collections.shuffle(printItems);

                    for (int i = 0; i < arrangeCalAdapter.getItemCount(); i++) {
                        try {
                            ArrangeCalAdapter.ViewHolder viewHolder = (ArrangeCalAdapter.ViewHolder) getRvArrange().findViewHolderForAdapterPosition(i);
                            if (viewHolder == null) {
                                continue;
                            }
                            if (i == 1 && ProductUtils.isCoverPhotoInCalendar(ArrangeCalActivity.this, templateResponse)) {
                                PrintItem printItem = printItems.get(0);
                                // After the shuffle, the view that showed this photo moves to slot
                                // i's old point. If that photo was off-screen before, innerView is
                                // null and the per-item catch skips it.
                                View innerView = animationViews.get(printItem.getPath());
                                Point point = animationPoints.get(i);
                                // animate() on the same view returns one animator, so the x and y
                                // moves run together over 300 ms.
                                innerView.animate().x(point.x).setDuration(300);
                                innerView.animate().y(point.y).setDuration(300);
                            } else if (i > (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0) + 2) {
                                PrintItem printItem = printItems.get((i - 2 - (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0)) - (ProductUtils.isCoverPhotoInCalendar(ArrangeCalActivity.this, templateResponse) ? 0 : 1));
                                View innerView = animationViews.get(printItem.getPath());
                                Point point = animationPoints.get(i);
                                innerView.animate().x(point.x).setDuration(300);
                                innerView.animate().y(point.y).setDuration(300);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Waits for the 300 ms animation plus a 10 ms margin before resetting and
                    // rebinding.
                    getRvArrange().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < arrangeCalAdapter.getItemCount(); i++) {
                                    try {
                                        ArrangeCalAdapter.ViewHolder viewHolder = (ArrangeCalAdapter.ViewHolder) getRvArrange().findViewHolderForAdapterPosition(i);
                                        if (viewHolder == null) {
                                            continue;
                                        }

                                        if (i == 1 && ProductUtils.isCoverPhotoInCalendar(ArrangeCalActivity.this, templateResponse)) {
                                            // Translations go back to zero so the views return to
                                            // their layout slots before the adapter rebinds them
                                            // with the shuffled data.
                                            viewHolder.itemView.animate().translationX(0f).setDuration(1);
                                            viewHolder.itemView.animate().translationY(0f).setDuration(1);
                                        } else if (i > 2 + (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0)) {
                                            viewHolder.itemView.animate().translationX(0f).setDuration(1);
                                            viewHolder.itemView.animate().translationY(0f).setDuration(1);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Crop rects are updated for the new photo-to-slot pairing before
                                // the adapter and the saved bitmap use them.
                                updateCropRect();

                                arrangeCalAdapter.updatePrintItems(printItems, true);
                                saveBitmapFromView(false, getRvArrange(), 200);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300 + 10);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        getButtonEdit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "startUI: onClick: getButtonEdit");
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getRvArrange(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // Positions below 2 open month 0. Positions above 2 + offset open month
                        // (position - 2 - offset); for example, offset 1 and position 5 open month
                        // 2. Positions from 2 to 2 + offset open nothing.
                        if (itemPosition < 2) {
                            goToMonthEditScreen(0);
                        } else if (itemPosition > 2 + (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0)) {
                            try {
                                goToMonthEditScreen(itemPosition - 2 - (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        removeAllSwapButton();
                    }
                }).execute();
            }
        });

        getButtonNext().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "startUI: onClick: getButtonNext");
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getRvArrange(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        if (itemPosition < 2) {
                            goToMonthEditScreen(0);
                        } else if (itemPosition > 2 + (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0)) {
                            try {
                                goToMonthEditScreen(itemPosition - 2 - (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        removeAllSwapButton();
                    }
                }).execute();
            }
        });

        getButtonPreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PreviewMPSSTask().execute();
                removeAllSwapButton();
            }
        });

        getButtonGallery().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToGalleryToAddPhotos();
                removeAllSwapButton();
            }
        });

        IxriTraUiEngine.getInstance().getResourceStore().setIdButtonSwapPageViewBuilder(R.drawable.ic_swap);

        getButtonPreview().setVisibility(View.GONE);

        // mop 1 and mop 2 choose different overlay downloads; any other value downloads none.
        try {
            if (product.getMop() == 1) {
                downloadOverlays();
            } else if (product.getMop() == 2) {
                downloadOverlaysV2();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        TemplateUtil.loadCoverTemplates(this, product);
        // The template lookup uses the application's selected product id, not the loaded project's
        // product.
        int productId = ((StoryApplication) getApplication()).getSelectedProduct().getId();
        TemplateData templateData = (TemplateData) TemplateUtil.getMapDefaultCoverTemplate().get(productId);
        // A cached default cover template starts the view at once; without one, the default
        // template is downloaded first.
        if (templateData != null) {
            startView(templateData.getId());
        } else {
            downloadDefaultTemplate(null);
        }
    }
}
