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
import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Preview;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import androidx.recyclerview.widget.GridLayoutManager;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import java.util.HashMap;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.RectF;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.ma.MediaAnalyzer;
import java.io.File;
import java.util.Arrays;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.photopicker.ShortlistedPhotosActivity;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import java.io.FileOutputStream;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import android.preference.PreferenceManager;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import java.io.InputStream;
import java.io.IOException;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
import ai.dalridex.ixritra.opencart.templates.item.Source;
import android.graphics.Typeface;
import android.text.Layout;
import com.dranoto.v3.ixritra.PreviewBuilder;
import java.util.LinkedList;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import android.os.AsyncTask;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.net.URL;

public class ArrangeCalActivity extends AppCompatActivity {

    private static final String TAG = "ArrangeCalActivity";

    /**
     * Template for the photo book's cover template id, read from TemplateManager's cache in
     * startView and again in onResume. Until it is set, setCropRect and updateCropRect leave crops
     * alone and createProjectCoverForCalendar writes only the background color. The grid's
     * position mapping also passes it to ProductUtils to decide whether position 1 holds a cover
     * photo.
     */
    private GetTemplateResponse templateResponse;
    /**
     * Preference key under which the guide runnable stores false once the tap-tap-swap hint has
     * been shown. showTapTapSwapGuide reads the same key through its literal string and shows the
     * hint while the stored value is true or absent.
     */
    public static final String KEY_TAP_TAP_SWAP_GUIDE = "tap_tap_swap_guide";
    private static final long TAP_TAP_SWAP_GUIDE_DURATIOIN = 3 * 1000L;

    public static int coverPageIndex = 0;
    /**
     * Scratch bitmap that setUserImage writes for one print item at a time and that the renderers
     * read right after each call. setUserImage recycles the previous one first, so a renderer must
     * finish drawing a photo before it asks for the next one.
     */
    private Bitmap userBitmap;
    private Product product;
    /**
     * Photo-book record for this project in CollectionMediaDescriptorDatabase. startView creates
     * or loads it and onResume re-reads it. While it is null, initRecyclerView builds no grid,
     * setCropRect keeps the default full-image crop and the calendar cover skips its surface.
     */
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    /**
     * Ordered photos of the calendar. The grid adapter is built from this list and new projects
     * pass it to project.setPrintItems, so it is refilled with clear and addAll rather than
     * replaced. Shuffle and swap reorder it while holding the activity lock, which the
     * synchronized saveProject also takes.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    /**
     * Grid adapter, null until initRecyclerView runs with a non-null ixriTra; the shuffle, edit
     * and next handlers test it before use.
     */
    private ArrangeCalAdapter arrangeCalAdapter;
    private PrintProject project;
    /**
     * Index in printItems of the first tapped photo, or -1 when nothing is selected. The grid's
     * click listener sets it; removeAllSwapButton and the end of a swap reset it.
     */
    private int photoIndex = -1;
    /**
     * Adapter position of the first tapped cell, or -1. The edit and next buttons turn it into a
     * month index, so a value of -1 opens month 0.
     */
    private int itemPosition = -1;

    /**
     * The first tapped item and its holder. A non-null swapHolder is what the click listener
     * treats as a pending selection: the next tap on another cell swaps with it, and a tap on the
     * same holder cancels it.
     */
    private PrintItem swapPrintItem = null;
    private ArrangeCalAdapter.ViewHolder swapHolder = null;

    /**
     * Default shared preferences, fetched lazily by showTapTapSwapGuide before it posts the hide
     * runnable, which relies on this field being set.
     */
    private SharedPreferences preferences;

    /**
     * Shared wait dialog for saves, downloads and the 2D preview; showProgressDialog creates it
     * once and reuses it afterwards.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Separate wait dialog shown while the cover template is resolved, so hiding the general
     * dialog after a save or download leaves it up. startView and the template download error path
     * hide it.
     */
    public ProgressDialog mProgressDialogTemplate;

    /**
     * Views are held weakly; the matching getter looks a view up again with findViewById whenever
     * its reference is absent or cleared.
     */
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

    /**
     * Created together with the activity on the main thread, so the guide runnable touches its
     * view on that thread.
     */
    private Handler tapTapSwapGuideHandler = new Handler();
    /**
     * Hides the tap-tap-swap hint and records that it was shown, so later calls to
     * showTapTapSwapGuide skip it.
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
    /**
     * Private and never assigned in this class, so it keeps its default 0. initTabLayout therefore
     * selects tab 0, and saveBitmapFromView names grid captures Arrange_1, because indexOf of the
     * element at index 0 returns 0.
     */
    private int currentSufaceIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arrange_cal);

        // All setup starts here. When no default cover template is cached, setup continues later
        // through the template download callbacks, which call startView.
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
            // When the 2D preview frame is visible, this press hides it, stores a capture of it
            // under the name Arrange_Preview, and returns without finishing the screen.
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
            // The save runs in the background through SaveProjectTask. Its callback runs on the
            // main thread after the wait dialog closes, and finishing there keeps the screen open
            // until the save has run.
            new SaveProjectTask(new RenderCallback() {
                @Override
                public void onRenderBitmapComplete(Bitmap bitmap) {
                    try {
                        // The saved-under-recent-projects toast is shown only when the screen was
                        // not opened to load an existing project; a missing request_code counts as
                        // REQUEST_CODE_NEW.
                        if (getIntent() != null && getIntent().getIntExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_NEW) != EditPhotosActivityV2.REQUEST_CODE_LOAD) {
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
            // If the task cannot be started, the engine's photo book is still cleared and the
            // screen finishes, so the back press closes the screen without a save.
            e.printStackTrace();
            IxriTraUiEngine.getInstance().setIxriTra(null);
            finish();
        }
    }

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

    @Override
    protected void onUserLeaveHint() {
        // Leaving with the home key saves synchronously on the main thread, with no wait dialog
        // and no callback, so the project and its cover file are written before this method
        // returns.
        super.onUserLeaveHint();
        try {
            Log.i(TAG, "onUserLeaveHint: pressed home key!");
            saveProject(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen in a fixed order. The project and product come first, then the button
     * listeners, then the overlay downloads that decide whether the preview button shows, and last
     * the cover template lookup that leads to startView and the grid. The listeners are set before
     * the grid exists, so the handlers test arrangeCalAdapter for null where they use it.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");

        // A load request takes the project id from the intent, defaulting to -1, and rebuilds
        // state from the stored project, including its product and photos.
        if (getIntent() != null && getIntent().getIntExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_NEW) == EditPhotosActivityV2.REQUEST_CODE_LOAD) {
            Log.i(TAG, "startUI: Load Project");
            long projectId = getIntent().getLongExtra("project_id", -1);
            project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
            Log.i(TAG, "startUI: printProject = " + project);
            product = project.getProduct();
            // clear and addAll keep the same list object that the adapter is later given, instead
            // of adopting the project's own list.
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
            // A new project takes its product from the application's current selection and gets
            // only a creation time, title, product id and the still-empty photo list. Its photos
            // arrive later through loadPhotosFromIntent in startView, and it is first stored by a
            // save.
            product = ((StoryApplication) getApplication()).getSelectedProduct();
            long createdTime = System.currentTimeMillis();

            project = new PrintProject();
            project.setCreatedTime(createdTime);
            project.setTitle(product.getName());
            project.setPrintItems(printItems);
            project.setProductId(product.getId());
        }

        // Back arrow: save, capture the grid, then run onBackPressed, which either closes a
        // visible 2D preview or saves once more and finishes.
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

        // Shuffle: records where each visible photo cell is, shuffles printItems, slides each view
        // to the slot its photo now occupies, and after the 300 ms slide rebinds the grid in the
        // new order.
        getButtonShuffle().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any pending tap-to-swap selection is dropped first, so a half-made swap does
                    // not act on the reordered list.
                    removeAllSwapButton();

                    if (printItems == null || arrangeCalAdapter == null) {
                        return;
                    }

                    // Remember each visible photo's view and slot position before shuffling,
                    // so the views can be animated to their new slots afterwards.
                    Map<String, View> animationViews = new LinkedHashMap<>();
                    Map<Integer, Point> animationPoints = new LinkedHashMap<>();
                    try {
                        for (int i = 0; i < arrangeCalAdapter.getItemCount(); i++) {
                            try {
                                ArrangeCalAdapter.ViewHolder viewHolder = (ArrangeCalAdapter.ViewHolder) getRvArrange().findViewHolderForAdapterPosition(i);
                                if (viewHolder == null) {
                                    continue;
                                }
                                // Grid positions map to printItems as follows: position 1 holds
                                // item 0 when the template puts a photo on the cover, and
                                // positions above 2 + offset hold the rest. With offset 1 and a
                                // cover photo, position 4 maps to item 4 - 2 - 1 = 1; without a
                                // cover photo the same position maps to item 0. Other positions
                                // hold no photo and are passed over.
                                if (i == 1 && ProductUtils.isCoverPhotoInCalendar(ArrangeCalActivity.this, templateResponse)) {
                                    PrintItem printItem = printItems.get(0);
                                    animationPoints.put(i, new Point((int) viewHolder.itemView.getX(), (int) viewHolder.itemView.getY()));
                                    // Views are keyed by photo path, so after the shuffle each
                                    // photo's old view can be found by path; two items with the
                                    // same path share one entry, and the later view is kept.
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

                    // The shuffle holds the activity lock, the one saveProject's synchronized
                    // method takes, so a save running in SaveProjectTask does not copy the list in
                    // the middle of the shuffle.
                    synchronized (ArrangeCalActivity.this) {
                        Collections.shuffle(printItems);
                    }

                    // Second pass over the visible cells: each slot looks up the view that showed
                    // the photo now assigned to it and animates that view to the slot's recorded x
                    // and y over 300 ms.
                    for (int i = 0; i < arrangeCalAdapter.getItemCount(); i++) {
                        try {
                            ArrangeCalAdapter.ViewHolder viewHolder = (ArrangeCalAdapter.ViewHolder) getRvArrange().findViewHolderForAdapterPosition(i);
                            if (viewHolder == null) {
                                continue;
                            }
                            if (i == 1 && ProductUtils.isCoverPhotoInCalendar(ArrangeCalActivity.this, templateResponse)) {
                                PrintItem printItem = printItems.get(0);
                                View innerView = animationViews.get(printItem.getPath());
                                Point point = animationPoints.get(i);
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

                    // Runs 10 ms after the 300 ms slide. It clears the translations on the moved
                    // views so they return to their layout slots, refits each crop to its new
                    // slot's aspect with updateCropRect, rebinds every cell from printItems, and
                    // stores a grid capture 200 ms later.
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
                                            // The x and y animations are applied as translation,
                                            // so setting translation back to 0 returns the view to
                                            // its own slot, where the rebind below draws the photo
                                            // that now belongs there.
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
                // Saves first, then captures the grid and opens an editor from the callback, so
                // the editor is handed project.getId() after the save has run.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getRvArrange(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        // A selected calendar cover (position 1) opens the cover editor. Other
                        // positions below 2 open month 0. Positions above 2 + offset open month
                        // (position - 2 - offset); for example, offset 1 and position 5 open month
                        // 2. Positions from 2 to 2 + offset open nothing.
                        if (itemPosition == 1 && ProductUtils.isCalendarCover(ArrangeCalActivity.this, templateResponse)) {
                            goToCoverEditScreen();
                        } else if (itemPosition < 2) {
                            goToMonthEditScreen(0);
                        } else if (itemPosition > 2 + (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0)) {
                            try {
                                goToMonthEditScreen(itemPosition - 2 - (arrangeCalAdapter != null ? arrangeCalAdapter.getNumOfOffsetItem() : 0));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        // The selection is cleared after the editor starts; when the editor
                        // returns RESULT_OK under request 4001, onActivityResult reloads the
                        // project.
                        removeAllSwapButton();
                    }
                }).execute();
            }
        });

        getButtonNext().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "startUI: onClick: getButtonNext");
                // Same save-then-capture sequence as the edit button, but with no cover editor
                // branch. Every position below 2 opens month 0, including the cover cell and -1
                // when nothing is selected; positions from 2 to 2 + offset open nothing.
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
                                // With offset 1 and position 6 selected, month 3 is requested;
                                // goToMonthEditScreen lowers it by one when the template has no
                                // calendar cover.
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

        // PreviewMPSSTask shows the wait dialog, renders the preview for the product's mop version
        // and reveals the preview frame.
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
                // Opens a photo picker with the current photos preselected; its result comes back
                // to onActivityResult under REQUEST_CODE_ADD.
                goToGalleryToAddPhotos();
                removeAllSwapButton();
            }
        });

        // Registers the swap icon in the engine's resource store before any grid cell is built.
        IxriTraUiEngine.getInstance().getResourceStore().setIdButtonSwapPageViewBuilder(R.drawable.ic_swap);

        // The preview button stays hidden until init2DPreview or init2DPreviewV2 decides whether
        // this product has a 2D preview.
        getButtonPreview().setVisibility(View.GONE);

        try {
            // mop 1 products use the product's overlay and preview lists, and mop 2 products use
            // OverlaysPreviews. Any other value downloads nothing and leaves the preview button
            // hidden.
            if (product.getMop() == 1) {
                downloadOverlays();
            } else if (product.getMop() == 2) {
                downloadOverlaysV2();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Loads the product's cover templates, then looks up the default for the application's
        // selected product id. A cached default opens the grid at once through startView.
        // Otherwise downloadDefaultTemplate fetches a template and calls startView when the
        // download finishes, or falls back when it fails.
        TemplateUtil.loadCoverTemplates(this, product);
        int productId = ((StoryApplication) getApplication()).getSelectedProduct().getId();
        TemplateData templateData = TemplateUtil.getMapDefaultCoverTemplate().get(productId);
        if (templateData != null) {
            startView(templateData.getId());
        } else {
            downloadDefaultTemplate(null);
        }
    }


    /**
     * Creates the dialog on first use and reuses it afterwards. The user cannot dismiss it, so it
     * stays until hideProgressDialog runs. A failure to show it is only logged.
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
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Dismisses only a dialog that is showing, so a second call, or a call before any show, does
     * nothing.
     */
    public void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Template-load counterpart of showProgressDialog, with its own dialog instance.
     */
    public void showProgressDialogTemplate() {
        try {
            if (mProgressDialogTemplate == null) {
                mProgressDialogTemplate = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialogTemplate.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialogTemplate.setCancelable(false);
                mProgressDialogTemplate.setCanceledOnTouchOutside(false);
                mProgressDialogTemplate.setIndeterminate(true);
            }
            mProgressDialogTemplate.show();
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    public void hideProgressDialogTemplate() {
        try {
            if (mProgressDialogTemplate != null && mProgressDialogTemplate.isShowing()) {
                mProgressDialogTemplate.dismiss();
            }
        } catch (Throwable e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Shows the template dialog, registers download callbacks on the engine, resets the default
     * cover layout and Utils' template and label lists, and asks Utils to fetch a template.
     * startView runs once the template arrives or a fallback layout is chosen.
     */
    private void downloadDefaultTemplate(String pid) {
        try {
            showProgressDialogTemplate();

            IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                @Override
                public void onStartedDownload(String templateId) {
                    Log.i(TAG, "downloadDefaultTemplate: onStartedDownload: ");
                }

                @Override
                public void onFinishedDownload(String templateId) {
                    Log.i(TAG, "downloadDefaultTemplate: onFinishedDownload: ");
                    // A finished download opens the grid with the downloaded template id;
                    // startView hides the template dialog.
                    startView(templateId);
                }

                @Override
                public void onProgressDownload(String templateId, int progress) {
                    Log.i(TAG, "downloadDefaultTemplate: onProgressDownload: ");
                }

                @Override
                public void onErrorDownload(String templateId, int errorCode) {
                    // On a download error, the first DOWNLOAD-type cover layout in the map's value
                    // order is used, with its name as the template id. With no such layout, the
                    // user is told the template is not ready and the screen closes.
                    Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: templateId: " + templateId);
                    hideProgressDialogTemplate();
                    try {
                        Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD): " + CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size());
                        if (CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD) != null && CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).size() > 0) {
                            CoverLayoutEngine.CoverLayout coverLayout = (CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).values().toArray()[0];
                            if (coverLayout != null) {
                                Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: coverLayout.getName(): " + coverLayout.getName());
                                startView(coverLayout.getName());
                            } else {
                                Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: coverLayout is null!");
                                ToastUtils.showToast(ArrangeCalActivity.this, getResources().getString(R.string.txt_the_template_is_not_ready_yet_));
                                finish();
                            }
                        } else {
                            Log.i(TAG, "downloadDefaultTemplate: onErrorDownload: getCoverList is null!");
                            ToastUtils.showToast(ArrangeCalActivity.this, getResources().getString(R.string.txt_the_template_is_not_ready_yet_));
                            finish();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            CoverLayoutEngine.setDefaultLayoutSetting();

            // Empties Utils' shared template and label lists before the template is requested, so
            // they are filled only from this request.
            Utils.getTemplates().clear();
            Utils.getLabels().clear();
            Utils.getLabelList().clear();

            // With a null or empty ixritra id, no cover template is passed. Otherwise the stored
            // ixritra's cover template is used.
            if ((project != null && project.getIxritraId() == null) || (project.getIxritraId() != null && project.getIxritraId().length() == 0)) {
                Utils.checkAndDownloadDefaultTemplate(this, null, null);
            } else {
                Utils.checkAndDownloadDefaultTemplate(this, null, CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId()).getCoverTemplate());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            hideProgressDialogTemplate();
        }
    }

    /**
     * Gathers the source of every asset of every overlay into a map from file name to base URL
     * plus that name, so a file used by several overlays is fetched once. With no overlays or no
     * assets it goes straight to init2DPreview; otherwise DownloadOverlaysTask fetches the files
     * that are not yet stored and then calls init2DPreview.
     */
    private void downloadOverlays() {
        Log.i(TAG, "downloadOverlays:");
        List<Overlay> overlays = product.getOverlays();
        if (overlays != null) {
            Map<String, String> downloadMap = new HashMap<>();
            for (Overlay overlay : overlays) {
                Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                for (Asset asset : overlay.getAssets()) {
                    Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType() + " source = " + asset.getSource());
                    downloadMap.put(asset.getSource(), ProductUtils.getBaseURL() + asset.getSource());
                }
            }

            Log.i(TAG, "downloadOverlays: downloadMap.size = " + downloadMap.size());
            if (downloadMap.size() > 0) {
                new DownloadOverlaysTask(downloadMap).execute();
            } else {
                init2DPreview();
            }
        } else {
            init2DPreview();
        }
    }

    /**
     * Downloads the product's preview images, then shows the preview button only if at least one
     * preview has type full; a download error hides it. With no preview list it just hides the
     * general dialog. It also wires the preview frame's close and checkout buttons.
     */
    private void init2DPreview() {
        Log.i(TAG, "init2DPreview+");
        final List<Preview> previews = product.getPreview();
        if (previews != null) {
            ArrangeCalActivity.DownloadImageTask downloadImageTask = new ArrangeCalActivity.DownloadImageTask(previews, new EditPhotosActivityV2.DownloadImageCallBackListener() {
                @Override
                public void onCompleted() {
                    Log.i(TAG, "init2DPreview: onCompleted: ");
                    boolean previewEnabled = false;
                    for (Preview preview : previews) {
                        if (preview.getType().equals("full")) {
                            previewEnabled = true;
                        }
                    }
                    Log.i(TAG, "init2DPreview: previewEnabled = " + previewEnabled);
                    if (previewEnabled) {
                        getButtonPreview().setVisibility(View.VISIBLE);
                    } else {
                        getButtonPreview().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    Log.i(TAG, "init2DPreview: onError: ");
                    getButtonPreview().setVisibility(View.GONE);
                }
            });
            downloadImageTask.execute();
        } else {
            hideProgressDialog();
        }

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
                // Checkout from the preview: save, capture the preview frame, then go to sign-in
                // or checkout.
                SaveProjectTask saveProjectTask = new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                        removeAllSwapButton();
                    }
                });
                saveProjectTask.execute();
            }
        });
    }

    /**
     * Nothing is set up when ixriTra is null. Errors during setup are only printed.
     */
    private void initRecyclerView() {
        try {
            Log.i(TAG, "initRecyclerView: +");
            if (ixriTra != null) {
                // The adapter receives the photo book's cover template id and the printItems list.
                arrangeCalAdapter = new ArrangeCalAdapter(this, ixriTra.getCoverTemplate(), printItems);
                getRvArrange().setHasFixedSize(true);
                // Three columns. The change duration of 0 below makes notifyItemChanged redraw a
                // cell at once instead of cross-fading, after a swap has moved views by hand.
                getRvArrange().setLayoutManager(new GridLayoutManager(this, 3));
                getRvArrange().setAdapter(arrangeCalAdapter);
                getRvArrange().getItemAnimator().setChangeDuration(0);

                arrangeCalAdapter.setOnItemClickListener(new ArrangeCalAdapter.OnItemClickListener() {
                    @Override
                    public void onClickPrintItem(ArrangeCalAdapter.ViewHolder holder, PrintItem printItem, int position) {
                        try {
                            if (swapHolder == null) {
                                // indexOf finds the first matching item, so with duplicate items
                                // the first occurrence is the one swapped; an item not in the list
                                // gives -1.
                                photoIndex = printItems.indexOf(printItem);
                                itemPosition = position;
                                swapHolder = holder;
                                swapPrintItem = printItem;
                                Log.i(TAG, "onClickPrintItem: selected one item! photoIndex: " + photoIndex + ", itemPosition: " + itemPosition);
                            } else {
                                if (swapHolder == holder) {
                                    photoIndex = -1;
                                    itemPosition = -1;
                                    swapHolder = null;
                                    swapPrintItem = null;
                                    Log.i(TAG, "onClickPrintItem: unselected item!");
                                } else {
                                    int photoIndex2 = printItems.indexOf(printItem);
                                    int itemPosition2 = position;
                                    Log.i(TAG, "onClickPrintItem: photoIndex2: " + photoIndex2 + ", itemPosition2: " + itemPosition2);
                                    // Animate the two cells into each other's place, compensating for top padding
                                    if (swapHolder.itemView.getPaddingTop() > 0 && holder.itemView.getPaddingTop() == 0) {
                                        // With the first cell padded 20 px at y 400 and the second
                                        // at y 1000, the first slides to y 980 and the second to y
                                        // 420, so each lands where the other's content sat.
                                        swapHolder.itemView.animate().x(holder.itemView.getX()).setDuration(300);
                                        swapHolder.itemView.animate().y(holder.itemView.getY() - swapHolder.itemView.getPaddingTop()).setDuration(300);
                                        holder.itemView.animate().x(swapHolder.itemView.getX()).setDuration(300);
                                        holder.itemView.animate().y(swapHolder.itemView.getY() + swapHolder.itemView.getPaddingTop()).setDuration(300);
                                    } else if (holder.itemView.getPaddingTop() > 0 && swapHolder.itemView.getPaddingTop() == 0) {
                                        swapHolder.itemView.animate().x(holder.itemView.getX()).setDuration(300);
                                        swapHolder.itemView.animate().y(holder.itemView.getY() + holder.itemView.getPaddingTop()).setDuration(300);
                                        holder.itemView.animate().x(swapHolder.itemView.getX()).setDuration(300);
                                        holder.itemView.animate().y(swapHolder.itemView.getY() - holder.itemView.getPaddingTop()).setDuration(300);
                                    } else {
                                        swapHolder.itemView.animate().x(holder.itemView.getX()).setDuration(300);
                                        swapHolder.itemView.animate().y(holder.itemView.getY()).setDuration(300);
                                        holder.itemView.animate().x(swapHolder.itemView.getX()).setDuration(300);
                                        holder.itemView.animate().y(swapHolder.itemView.getY()).setDuration(300);
                                    }
                                    // The list swap waits 310 ms, just past the 300 ms slide, so
                                    // the cells are rebound only after the animation. photoIndex2
                                    // and position are captured by the runnable, while photoIndex,
                                    // itemPosition and the swap fields are read when it runs.
                                    holder.iv_month.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Log.i(TAG, "onClickPrintItem: : photoIndex: " + photoIndex + ", photoIndex2: " + photoIndex2);
                                                synchronized (ArrangeCalActivity.this) {
                                                    // The swap holds the activity lock, so a background
                                                    // saveProject does not run while the list changes.
                                                    Collections.swap(printItems, photoIndex, photoIndex2);
                                                }
                                                try {
                                                    // After the swap, the second-tapped item sits at
                                                    // photoIndex and the first at photoIndex2, so each
                                                    // is refitted to its new slot's target. A target 600
                                                    // px wide and 400 px tall gives a ratio of 1.5,
                                                    // which is passed to prepareSourceRect with the
                                                    // item's current crop, size and rotation.
                                                    Target targetA = ProductUtils.getCalendarPhotoTarget(ArrangeCalActivity.this, photoIndex, templateResponse);
                                                    if (targetA != null) {
                                                        if (targetA != null && targetA.getPx() != null) {
                                                            float targetAspectRatio = (targetA.getPx().getRight() - targetA.getPx().getLeft()) / (targetA.getPx().getBottom() - targetA.getPx().getTop());
                                                            Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);
                                                            printItem.setCropRect(IxriTraUiEngine.getInstance().prepareSourceRect(printItem.getCropRect(), printItem.getWidth(), printItem.getHeight(), printItem.getRotation(), targetAspectRatio));
                                                        }
                                                    }
                                                    Target targetB = ProductUtils.getCalendarPhotoTarget(ArrangeCalActivity.this, photoIndex2, templateResponse);
                                                    if (targetB != null) {
                                                        if (targetB != null && targetB.getPx() != null) {
                                                            float targetAspectRatio = (targetB.getPx().getRight() - targetB.getPx().getLeft()) / (targetB.getPx().getBottom() - targetB.getPx().getTop());
                                                            Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);
                                                            swapPrintItem.setCropRect(IxriTraUiEngine.getInstance().prepareSourceRect(swapPrintItem.getCropRect(), swapPrintItem.getWidth(), swapPrintItem.getHeight(), swapPrintItem.getRotation(), targetAspectRatio));
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    // Hides both swap icons and applies an immediate y
                                                    // correction for top padding before the rebind.
                                                    swapHolder.iv_swap.setVisibility(View.GONE);
                                                    holder.iv_swap.setVisibility(View.GONE);
                                                    swapHolder.itemView.animate().y(swapHolder.itemView.getY() - holder.itemView.getPaddingTop()).setDuration(0);
                                                    holder.itemView.animate().y(holder.itemView.getY() - swapHolder.itemView.getPaddingTop()).setDuration(0);
                                                    // When both cells are on screen, only their two
                                                    // positions are rebound; if either has scrolled out,
                                                    // the whole list is refreshed instead.
                                                    if (swapHolder.itemView.isShown() && holder.itemView.isShown()) {
                                                        arrangeCalAdapter.updatePrintItems(printItems, false);
                                                        arrangeCalAdapter.notifyItemChanged(itemPosition);
                                                        arrangeCalAdapter.notifyItemChanged(position);
                                                    } else {
                                                        arrangeCalAdapter.updatePrintItems(printItems, true);
                                                    }
                                                    // Clears the hand-made translations so both views
                                                    // return to their layout slots, then resets the
                                                    // selection for the next swap.
                                                    swapHolder.itemView.animate().translationX(0f).setDuration(1);
                                                    swapHolder.itemView.animate().translationY(0f).setDuration(1);
                                                    holder.itemView.animate().translationX(0f).setDuration(1);
                                                    holder.itemView.animate().translationY(0f).setDuration(1);
                                                    photoIndex = -1;
                                                    itemPosition = -1;
                                                    swapHolder = null;
                                                    swapPrintItem = null;
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    // Stores a grid capture 200 ms later so it shows the
                                                    // swapped order.
                                                    saveBitmapFromView(false, getRvArrange(), 200);
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 310);
                                }
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
                try {
                    // Posted so that the first capture is taken after the grid has been laid out.
                    getRvArrange().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveBitmapFromView(false, getRvArrange(), 200);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds one dot tab for each maximum MPSS page of the selected product, gives each tab a custom
     * view, selects the current surface's tab, and hides the dots when the grid has at most one
     * item.
     */
    private void initTabLayout() {
        try {
            Log.i(TAG, "initTabLayout: ");

            int noOfTabs = ProductUtils.getMPSSNumOfMaxPagesForSelectedProduct(this);
            for (int i = 0; i < noOfTabs; i++) {
                getTabLayout().addTab(getTabLayout().newTab());
            }
            for (int i = 0; i < getTabLayout().getTabCount(); i++) {
                TabLayout.Tab tab = getTabLayout().getTabAt(i);
                tab.setIcon(R.drawable.tab_selector);
                if (tab != null)
                    tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
            }
            getTabLayout().getTabAt(currentSufaceIndex).select();

            if (arrangeCalAdapter.getItemCount() <= 1)
                getTabLayout().setVisibility(View.GONE);
            else
                getTabLayout().setVisibility(View.VISIBLE);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adds each path from the photos extra and passes its position in that list as the calendar
     * slot. The slot picks the crop target and the cell that is refreshed after face detection.
     */
    private void loadPhotosFromIntent() {
        try {
            Log.i(TAG, "loadPhotosFromIntent: ");
            if (getIntent() != null) {
                ArrayList<String> photos = getIntent().getStringArrayListExtra("photos");
                if (photos != null) {
                    Log.i(TAG, "loadPhotosFromIntent: photos.size = " + photos.size());
                    for (int i = 0; i < photos.size(); i++) {
                        addPrintItem(photos.get(i), i);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates an item with the full-image crop (0, 0, 1, 1) in normalized coordinates and adds it
     * only if the file exists. The crop is fitted to the slot's target before the item joins the
     * list; face centering runs afterwards, asynchronously. The index is the position in the
     * caller's list: when a file is absent, the later items keep their caller index while sitting
     * one place earlier in printItems.
     */
    private void addPrintItem(String filePath,int index) {
        try {
            Log.i(TAG, "addPrintItem: path = " + filePath);
            PrintItem item = new PrintItem();
            item.setPath(filePath);
            item.setCropRect(new RectF(0, 0, 1, 1));
            File file = new File(filePath);
            if (file.exists()) {
                setCropRect(item,index);
                printItems.add(item);
                checkFaces(item,index);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fits the item's crop to the aspect of calendar target index. The target ratio is flipped to
     * match the photo's orientation: for a 600 x 400 target, a 3000 x 4000 portrait photo gets 400
     * / 600 = 0.67 and a 4000 x 3000 landscape photo gets 1.5. Products that are not rotatable use
     * width / height, 1.5, for every photo. Without ixriTra, templateResponse, a target or a
     * decodable size, the item keeps its full-image crop.
     */
    private void setCropRect(PrintItem item,int index) {
        try {
            Log.i(TAG, "setCropRect: +");
            if (ixriTra != null) {
                if (templateResponse != null) {
                    Target valueTarget = ProductUtils.getCalendarPhotoTarget(this, index, templateResponse);
                    if (valueTarget != null) {
                        float width = valueTarget.getPx().getRight() - valueTarget.getPx().getLeft();
                        float height = valueTarget.getPx().getBottom() - valueTarget.getPx().getTop();
                        Log.i(TAG, "setCropRect: photoWidth: " + width + ", photoHeight: " + height);

                        RectF size = MediaUtils.decodeImageFileForSize(this, item.getPath());
                        if (size != null) {
                            Log.i(TAG, "setCropRect: size = " + size.width() + " x " + size.height());
                            // Stores the decoded pixel size, which updateCropRect and the swap
                            // later pass to prepareSourceRect; a square photo counts as portrait.
                            item.setWidth((int) size.width());
                            item.setHeight((int) size.height());
                            if (size.width() <= size.height()) {
                                item.setPortrait(true);
                            } else {
                                item.setPortrait(false);
                            }

                            Log.i(TAG, "setCropRect: photoWidth: " + width + ", photoHeight: " + height + ", printItem.isPortrait(): " + item.isPortrait());

                            RectF visibleRect = null;
                            if (item.isPortrait()) {
                                float ratio = (Math.min(width, height) * 1.0f) / Math.max(width, height);
                                visibleRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0.0f, ratio);
                            } else {
                                float ratio = (Math.max(width, height) * 1.0f) / Math.min(width, height);
                                visibleRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0.0f, ratio);
                            }
                            if (!product.getSpecifications().isRotatable()) {
                                float ratio = (width * 1.0f) / height;
                                Log.i(TAG, "setCropRect: isRotatable false! ratio: " + ratio);
                                visibleRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1, 1), size.width(), size.height(), 0.0f, ratio);
                            }

                            item.setCropRect(visibleRect);
                            Log.i(TAG, "setCropRect: cropRect = " + item.getCropRect());
                        }
                    }
                } else {
                    Log.i(TAG, "setCropRect: templateResponse is nulL!");
                }
            } else {
                Log.i(TAG, "setCropRect: ixriTra is null!");
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks MediaAnalyzer for the photo's face regions. In the callback, it recenters the crop on
     * the box that encloses all faces without changing the crop's size, pushes the crop back
     * inside the unit square, and refreshes the photo's grid cell. With no face list the crop is
     * left as it is, but the cell is still refreshed.
     */
    private void checkFaces(final PrintItem printItem,int index) {
        try {
            Log.i(TAG, "checkFaces: path = " + printItem.getPath());

            MediaAnalyzer.getInstance().get(this,
                    printItem.getPath(),
                    Arrays.asList(MediaAnalyzer.Property.FACE),
                    new MediaAnalyzer.CallBack() {
                        @Override
                        public void onValue(MediaDescriptorDatabase.Media media) {
                            int faceCount = 0;
                            if (media.getSalientFaceRegionList() != null) {
                                faceCount = media.getSalientFaceRegionList().size();
                                // The bounds start inverted, so an empty but present face list
                                // leaves them at these values and centers the crop at (0.5, 0.5).
                                float minFaceLeft = 1.0f;
                                float maxFaceRight = 0;
                                float minFaceTop = 1.0f;
                                float maxFaceBottom = 0;

                                for (MediaDescriptorDatabase.Media.Rect rect : media.getSalientFaceRegionList()) {
                                    Log.d(TAG, "checkFaces: rect x = " + rect.x + " y = " + rect.y + " width = " + rect.width + " height = " + rect.height);
                                    RectF faceRect = new RectF((float) rect.x, (float) rect.y, (float) (rect.x + rect.width), (float) (rect.y + rect.height));
                                    Log.i(TAG, "checkFaces: faceRect x = " + faceRect.left + " y = " + faceRect.top + " width = " + faceRect.right + " height = " + faceRect.bottom);

                                    boolean topLeftInside = printItem.getCropRect().contains(faceRect.left, faceRect.top);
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

                                float faceCenterX = (minFaceLeft + maxFaceRight) / 2;
                                float faceCenterY = (minFaceTop + maxFaceBottom) / 2;
                                RectF cropRect = printItem.getCropRect();
                                // For a crop 0.5 wide and faces spanning x 0.8 to 0.95, the center
                                // is 0.875, so the crop first spans 0.625 to 1.125; the right-edge
                                // check below then shifts it to 0.5 to 1.0.
                                cropRect.offsetTo(faceCenterX - cropRect.width() / 2, faceCenterY - cropRect.height() / 2);

                                // Each edge check shifts the crop back inside 0 to 1 without
                                // resizing it: a crop of height 1 centered at y 0.3 starts at -0.2
                                // and is moved down to 0.
                                if (cropRect.top < 0)
                                    cropRect.offset(0, -cropRect.top);
                                if (cropRect.left < 0)
                                    cropRect.offset(-cropRect.left, 0);
                                if (cropRect.bottom > 1.0f)
                                    cropRect.offset(0, 1.0f - cropRect.bottom);
                                if (cropRect.right > 1.0f)
                                    cropRect.offset(1.0f - cropRect.right, 0);

                                Log.i(TAG, "checkFaces: cropRect = " + cropRect);
                                printItem.setCropRect(cropRect);
                            }
                            Log.i(TAG, "checkFaces: path = " + media.getFilePath() + " faceCount = " + faceCount);
                            // The cell is refreshed on the main thread through the grid's post.
                            // Item 0 is shown at position 1 and item k at position k + 2, so index
                            // 3 refreshes position 5. A grid capture follows 200 ms later.
                            getRvArrange().post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (arrangeCalAdapter != null) {
                                            Log.i(TAG, "checkFaces: run: index: "+index);
                                            if(index==0){
                                                arrangeCalAdapter.notifyItemChanged(1);
                                            }else {
                                                arrangeCalAdapter.notifyItemChanged(index+2);
                                            }
                                        }
                                        try {
                                            saveBitmapFromView(false, getRvArrange(), 200);
                                        } catch (Throwable ex) {
                                            ex.printStackTrace();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4001 is the month or cover editor started by goToMonthEditScreen or
        // goToCoverEditScreen. On RESULT_OK, the project is reloaded by the returned id and its
        // items replace printItems in place, unless the reloaded project is null or has no items.
        if (requestCode == 4001) {
            if (resultCode == RESULT_OK && data != null) {
                try {
                    long projectId = data.getLongExtra("project_id", -1);
                    this.project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                    Log.i(TAG, "onActivityResult: projectId: " + projectId + ", project: " + project);
                    if (project != null && project.getPrintItems() != null && project.getPrintItems().size() > 0) {
                        this.printItems.clear();
                        this.printItems.addAll(project.getPrintItems());
                        arrangeCalAdapter.updatePrintItems(printItems, true);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            try {
                // After a successful sign-in started by startCheckoutActivity, checkout opens the
                // same way as for a signed-in user.
                if (requestCode == EditPhotosActivityV2.REQUEST_CODE_LOGIN) {
                    if (resultCode == RESULT_OK) {
                        Intent intent = new Intent(this, CheckoutActivity.class);
                        intent.setAction("ACTION_ADD_ITEM");
                        intent.putExtra("project.id", project.getId());
                        startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_NEXT);
                    }
                } else if (requestCode == EditPhotosActivityV2.REQUEST_CODE_ADD) {
                    // The picker's photos replace the current items through addPrintItem, and the
                    // grid is rebound from printItems at the end.
                    if (data != null) {
                        ArrayList<String> photos = data.getStringArrayListExtra("photos");
                        if (photos != null) {
                            Log.i(TAG, "onActivityResult: photos.size = " + photos.size());
                            this.printItems.clear();
                            for (String photo : photos) {
                                PrintItem item = new PrintItem();
                                item.setPath(photo);
                                if (!this.printItems.contains(item)) {
                                    for (int i = 0; i < photos.size(); i++) {
                                        addPrintItem(photos.get(i), i);
                                    }
                                } else {
                                    Log.i(TAG, "onActivityResult: Photo already exists!");
                                }
                            }
                            arrangeCalAdapter.updatePrintItems(printItems, true);
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the project without the items whose path is empty. A project left with no items is
     * marked DELETED and updated, unless it was never stored (state NEW), in which case nothing is
     * written. Otherwise a NEW project is inserted and any other project is updated, both as
     * SAVED, and the calendar cover JPEG is rendered; the callback runs only in this branch. The
     * method is synchronized on the activity, the lock the shuffle and swap hold while reordering.
     */
    private synchronized void saveProject(RenderCallback callback) {
        try {
            Log.i(TAG, "saveProject: state = " + project.getState());
            // A copy is filtered, so printItems itself keeps its empty-path entries for the grid.
            List<PrintItem> toSave = new ArrayList<>(printItems);
            List<PrintItem> toRemove = new ArrayList<>();
            for (PrintItem item : printItems) {
                if (item.getPath().isEmpty())
                    toRemove.add(item);
            }
            toSave.removeAll(toRemove);

            Log.i(TAG, "saveProject: toRemove.size = " + toRemove.size());
            Log.i(TAG, "saveProject: toSave.size = " + toSave.size());
            Log.i(TAG, "saveProject: printItems.size = " + printItems.size());

            project.setPrintItems(toSave);
            if (toSave.isEmpty()) {
                if (project.getState() != PrintProject.State.NEW) {
                    project.setState(PrintProject.State.DELETED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
            } else {
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }
                Log.i(TAG, "saveProject: project.getId: " + project.getId());
                // The cover is rendered in the same thread as the save, so a SaveProjectTask
                // caller gets its callback only after the cover file is written.
                createProjectCoverForCalendar();
                if (callback != null) {
                    callback.onRenderBitmapComplete(null);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Produces userBitmap for printItems[index]. The photo is decoded at 512 px width, or 256 on
     * low-resolution devices when the manifest meta-data flag enable.smallscreen.halfbitmap is
     * true, and doubled for panoramas. The item's filter, crop, rotation and flip are then
     * applied. Filtered full images are cached under path_width_filter, while cropping and
     * rotation run on every call.
     */
    private void setUserImage(int index, boolean isProject) {
        try {
            Log.i(TAG, "setUserImage: currentItem: " + index);
            // The previous result is recycled, so each call holds one rendered photo at a time.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }
            PrintItem printItem = printItems.get(index);
            if (printItem != null) {
                if (printItem.getPath() != null) {
                    long startTime = System.currentTimeMillis();
                    String filePath = printItem.getPath();
                    String filterName = printItem.getFilterName();
                    boolean mEnableHalfBitmap = false;
                    try {
                        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                        if (appInfo.metaData != null) {
                            mEnableHalfBitmap = appInfo.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    int newWidth = 512;
                    if (mEnableHalfBitmap && ImageViewUtils.isLowResolutionDevice(this)) {
                        newWidth = 256;
                    }
                    // Panorama photos are decoded twice as wide: 1024 px, or 512 px with the
                    // half-size setting.
                    if (ImageViewUtils.isPanoramaImage(this, printItem.getPath())) {
                        newWidth *= 2;
                    }

                    Log.i(TAG, "setUserImage: newWidth: " + newWidth + ", filePath: " + filePath);
                    // Cache key example: a 512-wide decode of /p/a.jpg with no filter is keyed
                    // /p/a.jpg_512_null, because a null filter name concatenates as null.
                    String id = filePath + "_" + newWidth + "_" + filterName;
                    userBitmap = ImageViewUtils.getImageCache(this).getSync(id, newWidth);
                    Log.d(TAG, "setUserImage: id: " + id + ", userBitmap: " + userBitmap + " filePath: " + filePath);

                    long stepStartTime;
                    if (userBitmap != null) {
                        Log.i(TAG, "setUserImage: original with filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    } else {

                        // On a cache miss, the photo is decoded at the chosen width and filtered,
                        // and the filtered full image is stored for the next call.
                        userBitmap = MediaUtils.decodeImageFile(this, filePath, newWidth);
                        Log.i(TAG, "setUserImage: original timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                        long startTime1 = System.currentTimeMillis();

                        // Only the autofix, grayscale and sepia names, compared
                        // case-insensitively, change the bitmap. Any other name leaves the bitmap
                        // unfiltered, but it is still cached under that name.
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
                            ImageViewUtils.getImageCache(this).push(id, newWidth, userBitmap);
                        }

                        Log.i(TAG, "setUserImage: filter timeTaken: " + (System.currentTimeMillis() - startTime1) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    }


                    try {
                        //crop fill
                        RectF cropRect = printItem.getCropRect();
                        // The normalized crop is turned into pixels: crop (0.25, 0, 0.75, 1) on a
                        // 512 x 384 bitmap gives x 128, y 0, width 256 and height 384.
                        int x = (int) (cropRect.left * userBitmap.getWidth());
                        int y = (int) (cropRect.top * userBitmap.getHeight());
                        int width = (int) ((cropRect.right - cropRect.left) * userBitmap.getWidth());
                        int height = (int) ((cropRect.bottom - cropRect.top) * userBitmap.getHeight());
                        userBitmap = Bitmap.createBitmap(userBitmap, x, y, width, height);

                        Log.i(TAG, "setUserImage: crop timeTaken: " + (System.currentTimeMillis() - stepStartTime) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    try {
                        //flip and rotate
                        Matrix matrix = IxriTraUiEngine.prepareMatrix(new RectF(0, 0, 1, 1), userBitmap.getWidth(), userBitmap.getHeight(), printItem.getRotation(), printItem.isFlip(), userBitmap.getWidth(), userBitmap.getHeight());
                        userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);

                        Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + (System.currentTimeMillis() - stepStartTime) + " ms");
                        stepStartTime = System.currentTimeMillis();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                    boolean isRotate = (printItem.getRotation() == 90.00f || printItem.getRotation() == 270.00f) ? true : false;
                    Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);

                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Renders a project cover from each preview of type square. It draws the preview background,
     * taken from the files directory or else the app's preview assets, then a surface rectangle
     * per page when the product has a surface color. Each photo goes inside its page's target,
     * clipped by the overlay mask when there is one, and the result is written as a JPEG at
     * quality 90 to the project's cover path. Several square previews write the same path in turn.
     */
    private void createProjectCover() {
        try {
            Log.i(TAG, "createProjectCover+");
            List<Preview> previews = product.getPreview();
            Log.i(TAG, "createProjectCover: rotatable = " + product.getSpecifications().isRotatable());
            if (previews == null)
                return;
            for (Preview preview : previews) {
                Log.i(TAG, "createProjectCover: preview type = " + preview.getType());
                if (preview.getType().equals("square")) {
                    Log.i(TAG, "createProjectCover: preview bg = " + preview.getSource());
                    Bitmap backgroundBitmap = null;
                    File file = new File(getFilesDir(), preview.getSource());
                    float rotate = preview.getRotate();
                    boolean addShadow = preview.isAddShadows();
                    if (file.exists()) {
                        backgroundBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        try {
                            backgroundBitmap = BitmapFactory.decodeStream(getAssets().open("preview/" + preview.getSource()));
                        } catch (Throwable t) {
                            Log.i(TAG, "createProjectCover: load from assets failed " + t.getMessage());
                        }
                    }
                    if (backgroundBitmap != null) {
                        Log.i(TAG, "createProjectCover: background size = " + backgroundBitmap.getWidth() + " x " + backgroundBitmap.getHeight());
                        Bitmap previewBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas();
                        canvas.setBitmap(previewBitmap);
                        canvas.drawBitmap(backgroundBitmap, 0, 0, null);
                        if (printItems.size() > 0) {
                            //add photo
                            ProductUtils.getMPSSNumOfMaxPages(product);
                            int numOfImages = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                            String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                            Log.i(TAG, "createProjectCover: surfaceBGColor: " + surfaceBGColor);
                            int count = 0;
                            for (int i = 0; i < this.printItems.size(); i++) {
                                // a failure while drawing the surface is logged and the photo is still drawn
                                try {
                                    // One surface per page: with 4 photos per page, items 0 and 4
                                    // draw surfaces 0 and 1, and the page index i / numOfImages
                                    // below picks the same target for the photos.
                                    if (surfaceBGColor != null && i % numOfImages == 0) {
                                        Log.i(TAG, "createProjectCover: i: " + i + ", surfaceIndex: " + count);
                                        int surfaceIndex = count;
                                        ai.ixritra.aibooks.products.item.Target scaledTarget = preview.getTargets().get(surfaceIndex);

                                        // A target at (10, 20) of size 100 x 50 gives Rect(10, 20, 110, 70).
                                        int left = (int)(scaledTarget.getX());
                                        int top = (int)(scaledTarget.getY());
                                        int right = (int)(left + scaledTarget.getWidth());
                                        int bottom = (int)(top + scaledTarget.getHeight());
                                        Rect surfaceTargetRect = new Rect(left, top, right, bottom);
                                        Log.i(TAG, "createProjectCover: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                                        //apply surface
                                        Paint surfacePaint = new Paint();
                                        surfacePaint.setColor(Color.parseColor(surfaceBGColor));

                                        if (addShadow)
                                            surfacePaint.setShadowLayer(8.0f, 3.0f, 3.0f, Color.GRAY);
                                        canvas.drawRect(surfaceTargetRect, surfacePaint);
                                        count ++;
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                PrintItem item = this.printItems.get(i);
                                Log.i(TAG, "createProjectCover: path = " + item.getPath());
                                setUserImage(i, false);
                                if (userBitmap != null) {
                                    Log.i(TAG, "createProjectCover: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                    Log.i(TAG, "createProjectCover: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                    ai.ixritra.aibooks.products.item.Target scaledTarget = preview.getTargets().get(i / numOfImages);
                                    Relative relPhoto = ProductUtils.getMPSSPhotoRelative(product, i % numOfImages);
                                    // The photo rect is the page target scaled by the photo's
                                    // relative slot: a target at (100, 200) sized 400 x 300 with
                                    // slot (0.5, 0, 0.5, 1) gives Rect(300, 200, 500, 500).
                                    int relX = (int)(scaledTarget.getX() + relPhoto.getX() * scaledTarget.getWidth());
                                    int relY = (int)(scaledTarget.getY() + relPhoto.getY() * scaledTarget.getHeight());
                                    int relRight = (int)(relX + relPhoto.getWidth() * scaledTarget.getWidth());
                                    int relBottom = (int)(relY + relPhoto.getHeight() * scaledTarget.getHeight());
                                    Rect targetRect = new Rect(relX, relY, relRight, relBottom);
                                    Log.i(TAG, "createProjectCover: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                                    // Each photo is drawn into its own full-size layer, so the
                                    // DST_IN mask clips only that photo and leaves the background
                                    // and earlier photos intact; the layer is then drawn onto the
                                    // cover.
                                    Bitmap overlayBitmap = Bitmap.createBitmap(backgroundBitmap.getWidth(), backgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas overlayCanvas = new Canvas();
                                    overlayCanvas.setBitmap(overlayBitmap);
                                    Paint paint = new Paint();

                                    Bitmap maskBitmap = getOverlayMask();
                                    if (maskBitmap == null)
                                        overlayCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                    else {
                                        overlayCanvas.save();
                                        // The photo and its mask both rotate by the preview's
                                        // angle around the photo rect's center, and the canvas is
                                        // restored before the next photo.
                                        overlayCanvas.rotate(rotate, (float) targetRect.centerX(), (float) targetRect.centerY());
                                        overlayCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        overlayCanvas.drawBitmap(maskBitmap, null, targetRect, paint);
                                        overlayCanvas.restore();
                                    }
                                    canvas.drawBitmap(overlayBitmap, 0f, 0f, null);
                                }
                            }
                        }

                        try {
                            File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                            Log.i(TAG, "createProjectCover: coverPath = " + coverFile.getAbsolutePath());
                            FileOutputStream outputStream = new FileOutputStream(coverFile);

                            previewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            outputStream.close();

                        } catch (Throwable t1) {
                            t1.printStackTrace();
                        }
                        Log.i(TAG, "createProjectCover: completed.");
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the mask asset of the first overlay, read from the files directory or else from the
     * app's masks assets; null means no mask. If that overlay lists several masks, the last one
     * read wins. The mask is decoded again on every call.
     */
    private Bitmap getOverlayMask() {
        Bitmap maskBitmap = null;
        try {
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                Overlay overlay = overlays.get(0);
                for (Asset asset : overlay.getAssets()) {
                    if (asset.getType().equals("mask")) {
                        File file = new File(getFilesDir(), asset.getSource());
                        if (file.exists()) {
                            maskBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try (InputStream maskStream = getAssets().open("masks/" + asset.getSource())) {
                                maskBitmap = BitmapFactory.decodeStream(maskStream);
                            } catch (Throwable tt) {
                                tt.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return maskBitmap;
    }

    /**
     * Without a signed-in OpenCart user, the sign-in screen opens first and onActivityResult
     * starts checkout after RESULT_OK. Otherwise checkout opens directly with the add-item action
     * and the project id.
     */
    private void startCheckoutActivity() {
        try {
            Log.i(TAG, "startCheckoutActivity+");
            if (OpenCartManager.getCurrentUser(this) == null) {
                Intent intent = new Intent(this, SignInOptionsActivity.class);
                startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_LOGIN);
            } else {
                Intent intent = new Intent(this, CheckoutActivity.class);
                intent.setAction("ACTION_ADD_ITEM");
                intent.putExtra("project.id", project.getId());
                startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_NEXT);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Opens the month editor at a zero-based page. Without a calendar cover, the index is lowered
     * by one and clamped at 0: position 3 becomes 2, and 0 becomes -1 and then 0. The result comes
     * back to onActivityResult under request 4001.
     */
    private void goToMonthEditScreen(int position) {
        try {
            int visibleIndex = position;
            if (!ProductUtils.isCalendarCover(this, this.templateResponse))
                visibleIndex --;
            Log.i(TAG, "goToMonthEditScreen+ position: " + visibleIndex);
            Intent intent = new Intent(this, MonthEditActivity.class);
            intent.putExtra("project_id", this.project.getId());
            intent.putExtra("current_item", Math.max(0, visibleIndex));
            intent.putExtra("request_code", 4001);
            startActivityForResult(intent, 4001);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Opens the cover editor for the project by id; its result returns under request 4001, like
     * the month editor's.
     */
    private void goToCoverEditScreen() {
        try {
            Log.i(TAG, "goToCoverEditScreen+ ");
            Intent intent = new Intent(this, CoverEditCalActivity.class);
            intent.putExtra("project_id", this.project.getId());
            intent.putExtra("request_code", 4001);
            startActivityForResult(intent, 4001);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Opens a picker with the current photos preselected and with both min and max selection set
     * to the count from ProductUtils.getMPSSMaxNumOfPhtos. When the template puts a photo on the
     * cover, item 0's path goes along as cover_photo. A photo book linked to a source collection
     * uses the shortlist screen, which also gets all media paths from the engine's media list;
     * otherwise the general photo picker opens. Both return to onActivityResult under
     * REQUEST_CODE_ADD.
     */
    private void goToGalleryToAddPhotos() {
        try {
            final ArrayList<String> allPhotos = new ArrayList<>();
            final ArrayList<String> disabledPhotos = new ArrayList<>();
            final ArrayList<String> preSelectedPhotos = new ArrayList<>();
            String cover = null;

            try {
                if (ProductUtils.isCoverPhotoInCalendar(this, this.templateResponse))
                    cover = printItems.get(0).getPath();
            } catch(Throwable t) {
                t.printStackTrace();
            }
            final String finalCoverPhoto = cover;


            // Each path is listed once, in grid order.
            for (PrintItem item : printItems) {
                if (!preSelectedPhotos.contains(item.getPath())) {
                    preSelectedPhotos.add(item.getPath());
                }
            }

            if (ixriTra.getSourceCollectionId() != null) {
                // The media list arrives in a callback, so the shortlist intent is built there;
                // paths are de-duplicated and null paths are skipped.
                IxriTraUiEngine.getInstance().getMediaList(ArrangeCalActivity.this, values -> {
                    try {
                        for (CollectionMediaDescriptorDatabase.Media item : values) {
                            try {
                                if (item.getFilePath() != null && !allPhotos.contains(item.getFilePath()))
                                    allPhotos.add(item.getFilePath());
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    Intent intent = new Intent(ArrangeCalActivity.this, ShortlistedPhotosActivity.class);
                    intent.putExtra("request_code", PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
                    intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                    intent.putStringArrayListExtra("disabled_photos", disabledPhotos);
                    intent.putStringArrayListExtra("all_photos", allPhotos);
                    intent.putExtra("min_selection", ProductUtils.getMPSSMaxNumOfPhtos(ArrangeCalActivity.this));
                    intent.putExtra("max_selection", ProductUtils.getMPSSMaxNumOfPhtos(ArrangeCalActivity.this));
                    if (finalCoverPhoto != null)
                        intent.putExtra("cover_photo", finalCoverPhoto);
                    // The shortlist screen is given the first current photo as the media to scroll
                    // to.
                    intent.putExtra("max.scroll.to.media", this.printItems.get(0).getPath());
                    startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_ADD);
                });
            }
            else {
                final Intent intent = new Intent(this, PhotoPickerActivity.class);
                intent.putExtra("request_code", PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
                intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                intent.putStringArrayListExtra("disabled_photos", disabledPhotos);
                if (finalCoverPhoto != null)
                    intent.putExtra("cover_photo", finalCoverPhoto);
                intent.putExtra("min_selection", ProductUtils.getMPSSMaxNumOfPhtos(this));
                intent.putExtra("max_selection", ProductUtils.getMPSSMaxNumOfPhtos(this));
                startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_ADD);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Draws the 2D preview for mop 1 products into the preview image view, for each preview of
     * type full. It draws the background from the files directory or preview assets, a page
     * surface with a larger shadow than the saved cover's, and each photo in its page target,
     * masked when an overlay mask exists. It runs on the main thread from PreviewMPSSTask and is
     * synchronized on the activity, like saveProject.
     */
    private synchronized void startPreview2D() {
        Log.i(TAG, "startPreview2D+");

        List<Preview> previews = product.getPreview();
        Log.i(TAG, "startPreview2D: rotatable = "+product.getSpecifications().isRotatable());
        if(previews!=null) {
            for(Preview preview : previews) {
                Log.i(TAG, "startPreview2D: preview type = "+preview.getType());
                if(preview.getType().equals("full")) {
                    Log.i(TAG, "startPreview2D: preview bg = "+preview.getSource());
                    File file = new File(getFilesDir(), preview.getSource());
                    Bitmap background = null;
                    float rotate = preview.getRotate();
                    boolean isAddShadows = preview.isAddShadows();

                    if(file.exists()) {
                        background = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        // The asset stream is closed in finally, whether or not decoding succeeds.
                        InputStream inputStream = null;

                        try {
                            inputStream = getAssets().open("preview/"+preview.getSource());
                            // get bitmap from asset by using InputStream
                            background = BitmapFactory.decodeStream(inputStream);
                        } catch (Throwable e) {
                            Log.i(TAG, "startPreview2D: load from assets failed "+e.getMessage());
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    if(background!=null) {
                        Log.i(TAG, "startPreview2D: background size = " + background.getWidth() + " x " + background.getHeight());
                        Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas();
                        canvas.setBitmap(bitmap);
                        canvas.drawBitmap(background, 0, 0, null);

                        if(printItems.size()>0) {
                            ProductUtils.getMPSSNumOfMaxPages(product);
                            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);

                            String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);

                            Log.i(TAG, "startPreview2D: surfaceBGColor: "+surfaceBGColor);

                            int surfaceIndex = 0;
                            // draw background 1st
                            for(int i=0;i<printItems.size();i++) {
                                try {
                                    // The surface shadow here has blur 16 and offset 6, against 8
                                    // and 3 on the saved cover.
                                    if (surfaceBGColor != null && i%numOfPhotosPerPage==0 ){
                                        Log.i(TAG, "startPreview2D: i: "+i+", surfaceIndex: "+surfaceIndex);
                                        ai.ixritra.aibooks.products.item.Target surfaceTarget = preview.getTargets().get(surfaceIndex);
                                        int surfaceTargetLeft = (int) surfaceTarget.getX();
                                        int surfaceTargetTop = (int) surfaceTarget.getY();
                                        int surfaceTargetRight = (int) (surfaceTargetLeft + surfaceTarget.getWidth());
                                        int surfaceTargetBottom = (int) (surfaceTargetTop + surfaceTarget.getHeight());

                                        Rect surfaceTargetRect = new Rect(surfaceTargetLeft,
                                                surfaceTargetTop,
                                                surfaceTargetRight,
                                                surfaceTargetBottom);

                                        Log.i(TAG, "startPreview2D: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);

                                        Paint border = new Paint();
                                        border.setColor(Color.parseColor(surfaceBGColor));

                                        if(isAddShadows) {
                                            border.setShadowLayer(16f, 6.0f, 6.0f, Color.GRAY);
                                        }

                                        canvas.drawRect(surfaceTargetRect, border);
                                        surfaceIndex++;
                                    }


                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                PrintItem printItem = printItems.get(i);

                                Log.i(TAG, "startPreview2D: path = "+printItem.getPath());
                                setUserImage(i, false);

                                if (userBitmap!= null) {

                                    Log.i(TAG, "startPreview2D: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                    Log.i(TAG, "startPreview2D: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                    ai.ixritra.aibooks.products.item.Target surfaceTarget = preview.getTargets().get(i/numOfPhotosPerPage);
                                    Relative photoRelative = ProductUtils.getMPSSPhotoRelative(product, i%numOfPhotosPerPage);

                                    int targetLeft = (int) (surfaceTarget.getX() + photoRelative.getX() * surfaceTarget.getWidth());
                                    int targetTop = (int) (surfaceTarget.getY() + photoRelative.getY() * surfaceTarget.getHeight());
                                    int targetRight = (int) (targetLeft + photoRelative.getWidth() * surfaceTarget.getWidth());
                                    int targetBottom = (int) (targetTop + photoRelative.getHeight() * surfaceTarget.getHeight());

                                    Rect targetRect = new Rect(targetLeft,
                                            targetTop,
                                            targetRight,
                                            targetBottom);

                                    Log.i(TAG, "startPreview2D: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                    // Each photo gets its own layer, so the mask's DST_IN clip
                                    // affects only that photo.
                                    Bitmap photoSurface = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas photoCanvas = new Canvas();
                                    photoCanvas.setBitmap(photoSurface);
                                    Paint paint = new Paint();

                                    Bitmap overlayMask = getOverlayMask();
                                    if (overlayMask == null) {
                                        photoCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);

                                    } else {
                                        photoCanvas.save();
                                        photoCanvas.rotate(rotate, targetRect.centerX(), targetRect.centerY());
                                        photoCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        photoCanvas.drawBitmap(overlayMask, null, targetRect, paint);
                                        photoCanvas.restore();
                                    }

                                    canvas.drawBitmap(photoSurface, 0, 0, null);
                                }
                            }
                        }

                        getIvPreviewBackground2D().setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Drops any tap selection and hides the swap icon on every cell the grid currently holds a
     * view holder for; cells off screen get no holder from findViewHolderForAdapterPosition and
     * are not touched.
     */
    private void removeAllSwapButton() {
        try {
            Log.i(TAG, "removeAllSwapButton: ");
            photoIndex = -1;
            itemPosition = -1;
            swapHolder = null;
            swapPrintItem = null;
            if (arrangeCalAdapter !=null && arrangeCalAdapter.getItemCount()>0) {
                for (int i = 0; i < arrangeCalAdapter.getItemCount(); i++) {
                    try {
                        ArrangeCalAdapter.ViewHolder holderX = (ArrangeCalAdapter.ViewHolder) getRvArrange().findViewHolderForAdapterPosition(i);
                        if (holderX != null)
                            holderX.iv_swap.setVisibility(View.GONE);

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the tap-tap-swap hint unless it was already dismissed, and schedules it to hide after
     * 3000 ms. Any pending hide is removed first, so a repeated call restarts the 3 seconds.
     */
    private void showTapTapSwapGuide() {
        try {
            if (preferences==null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }

            boolean showTapTapSwapGuide = preferences.getBoolean("tap_tap_swap_guide", true);
            if (showTapTapSwapGuide) {
                getTvTapTapSwapGuide().setVisibility(View.VISIBLE);
                tapTapSwapGuideHandler.removeCallbacks(tapTapSwapGuideRunnable);
                tapTapSwapGuideHandler.postDelayed(tapTapSwapGuideRunnable, 3000);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each view getter caches a weak reference and falls back to findViewById when the reference
     * is empty or cleared, returning whatever findViewById finds.
     */
    public ImageView getButtonBack() {
        if(ivBack==null || ivBack.get()==null) {
            ivBack = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivBack));
        }

        return ivBack.get();
    }

    public LinearLayout getButtonNext() {
        if(frm_next==null || frm_next.get()==null) {
            frm_next = new WeakReference<LinearLayout>((LinearLayout) findViewById(R.id.frm_next));
        }

        return frm_next.get();
    }

    public FloatingActionButton getButtonGallery() {
        if(ivGalleryButton==null || ivGalleryButton.get()==null) {
            ivGalleryButton = new WeakReference<FloatingActionButton>((FloatingActionButton) findViewById(R.id.ivGalleryButton));
        }

        return ivGalleryButton.get();
    }

    public TabLayout getTabLayout() {
        if(tabDots==null || tabDots.get()==null) {
            tabDots = new WeakReference<TabLayout>((TabLayout) findViewById(R.id.tabDots));
        }

        return tabDots.get();
    }

    public ConstraintLayout getButtonShuffle() {
        if(frm_shuffle==null || frm_shuffle.get()==null) {
            frm_shuffle = new WeakReference<ConstraintLayout>((ConstraintLayout) findViewById(R.id.frm_shuffle));
        }

        return frm_shuffle.get();
    }

    public ConstraintLayout getButtonEdit() {
        if(frm_edit==null || frm_edit.get()==null) {
            frm_edit = new WeakReference<ConstraintLayout>((ConstraintLayout) findViewById(R.id.frm_edit));
        }

        return frm_edit.get();
    }

    public ConstraintLayout getButtonPreview() {
        if(frm_preview==null || frm_preview.get()==null) {
            frm_preview = new WeakReference<ConstraintLayout>((ConstraintLayout) findViewById(R.id.frm_preview));
        }

        return frm_preview.get();
    }

    /**
     * The visibility of the preview frame decides what a back press does.
     */
    public ConstraintLayout getFrmPreview2D() {
        if(frmPreview2D ==null || frmPreview2D.get()==null) {
            frmPreview2D = new WeakReference<ConstraintLayout>((ConstraintLayout) findViewById(R.id.frmPreview2D));
        }

        return frmPreview2D.get();
    }

    public ImageView getIvPreviewBackground2D() {
        if(ivPreviewBackground2D ==null || ivPreviewBackground2D.get()==null) {
            ivPreviewBackground2D = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivPreviewBackground2D));
        }

        return ivPreviewBackground2D.get();
    }

    public ImageView getButtonClosePreview2D() {
        if(ivActionbarClose2D ==null || ivActionbarClose2D.get()==null) {
            ivActionbarClose2D = new WeakReference<ImageView>((ImageView) findViewById(R.id.ivActionbarClose2D));
        }

        return ivActionbarClose2D.get();
    }

    public TextView getButtonNextPreview2D() {
        if(tvCartPreview2D ==null || tvCartPreview2D.get()==null) {
            tvCartPreview2D = new WeakReference<TextView>((TextView) findViewById(R.id.tvCartPreview2D));
        }

        return tvCartPreview2D.get();
    }

    public RecyclerView getRvArrange() {
        if(rvArrange ==null || rvArrange.get()==null) {
            rvArrange = new WeakReference<RecyclerView>((RecyclerView) findViewById(R.id.rvArrange));
        }

        return rvArrange.get();
    }

    public TextView getTvTapTapSwapGuide() {
        if(tvTapTapSwapGuide ==null || tvTapTapSwapGuide.get()==null) {
            tvTapTapSwapGuide = new WeakReference<TextView>((TextView) findViewById(R.id.tvTapTapSwapGuide));
        }

        return tvTapTapSwapGuide.get();
    }

    public ConstraintLayout getRootLayout() {
        if(rootLayout ==null || rootLayout.get()==null) {
            rootLayout = new WeakReference<ConstraintLayout>((ConstraintLayout) findViewById(R.id.rootLayout));
        }

        return rootLayout.get();
    }

    /**
     * Stores a JPEG capture of a view through CaptureUtils, in a folder named after the project
     * id. Preview captures are named Arrange_Preview, grid captures Arrange_ plus a number. A
     * project still in state NEW is saved first and captured in the callback, so the capture is
     * filed under the id the project holds after saving. The delay is handed to CaptureUtils, and
     * a null view stores nothing.
     */
    private void saveBitmapFromView(boolean isPreview, View capturedView, long delay) {
        try {
            // With currentSufaceIndex at 0, the grid name is Arrange_1. With an empty printItems,
            // the get throws and the catch stores no capture.
            String fileName = isPreview ? "Arrange_Preview" : "Arrange_" + (printItems.indexOf(printItems.get(currentSufaceIndex)) + 1);
            if (capturedView != null) {
                if (project.getState() == PrintProject.State.NEW) {
                    new SaveProjectTask(new RenderCallback() {
                        @Override
                        public void onRenderBitmapComplete(Bitmap bitmap) {
                            CaptureUtils.saveBitmapFromView(capturedView, Bitmap.CompressFormat.JPEG, project.getId() + "", fileName, delay);
                        }
                    }).execute();

                } else {
                    CaptureUtils.saveBitmapFromView(capturedView, Bitmap.CompressFormat.JPEG, project.getId() + "", fileName, delay);
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * mop 2 path: with OverlaysPreviews, DownloadOverlaysTaskV2 fetches and derives the files and
     * then calls init2DPreviewV2; without it, the preview setup runs at once.
     */
    private void downloadOverlaysV2() {
        Log.i(TAG, "downloadOverlaysV2:");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if(overlaysPreviews!=null) {
            new DownloadOverlaysTaskV2(overlaysPreviews).execute();
        } else {
            init2DPreviewV2();
        }
    }

    /**
     * Hides the general dialog and shows the preview button only when OverlaysPreviews has a
     * preview; when OverlaysPreviews is absent the button keeps its hidden state. It then wires
     * the preview frame's close and checkout buttons the same way as init2DPreview.
     */
    private void init2DPreviewV2() {
        Log.i(TAG, "init2DPreviewV2+");
        hideProgressDialog();
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();

        if(overlaysPreviews!=null) {
            if (overlaysPreviews.getPreview() != null){
                getButtonPreview().setVisibility(View.VISIBLE);
            } else {
                getButtonPreview().setVisibility(View.GONE);
            }
        }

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

                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        startCheckoutActivity();
                        removeAllSwapButton();
                    }
                }).execute();

            }
        });
    }


    /**
     * Draws the mop 2 preview, with the background taken only from the files directory and every
     * target given in fractions of the background size. With a 2000 x 1500 background, a page
     * target (0.1, 0.2, 0.5, 0.4) becomes Rect(200, 300, 1200, 900), and slot (0.5, 0, 0.5, 1)
     * inside it becomes Rect(700, 300, 1200, 900). Without a downloaded background nothing is
     * shown.
     */
    private synchronized void startPreview2DV2() {
        Log.i(TAG, "startPreview2DV2+");

        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews == null) {
            return;
        }
        PreviewV2 previewV2 = overlaysPreviews.getPreview();

        Log.i(TAG, "startPreview2DV2: preview bg = " + previewV2.getSource());
        File bgFile = new File(getFilesDir(), previewV2.getSource());
        Bitmap background = null;
        if (bgFile.exists()) {
            background = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
        }

        Log.i(TAG, "startPreview2DV2: preview bg = " + previewV2.getSource());
        if (background != null) {
            Log.i(TAG, "startPreview2DV2: background size = " + background.getWidth() + " x " + background.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);

            canvas.drawBitmap(background, 0, 0, null);

            if (printItems.size() > 0) {
                ProductUtils.getMPSSNumOfMaxPages(product);
                int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);

                String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                Log.i(TAG, "startPreview2DV2: surfaceBGColor: " + surfaceBGColor);
                int surfaceIndex = 0;
                for (int i = 0; i < printItems.size(); i++) {
                    try {
                        if (surfaceBGColor != null) {
                            if (i % numOfPhotosPerPage == 0) {
                                Log.i(TAG, "startPreview2DV2: i: " + i + ", surfaceIndex: " + surfaceIndex);
                                TargetV2 surfaceTarget = previewV2.getTargets().get(surfaceIndex);
                                boolean addShadows = surfaceTarget.isAddShadows();
                                int surfaceTarget_l = (int) (surfaceTarget.getX() * background.getWidth());
                                int surfaceTarget_t = (int) (surfaceTarget.getY() * background.getHeight());
                                int surfaceTarget_r = (int) (surfaceTarget_l + surfaceTarget.getWidth() * background.getWidth());
                                int surfaceTarget_b = (int) (surfaceTarget_t + surfaceTarget.getHeight() * background.getHeight());
                                Rect surfaceTargetRect = new Rect(surfaceTarget_l, surfaceTarget_t, surfaceTarget_r, surfaceTarget_b);
                                Log.i(TAG, "startPreview2DV2: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                                Paint surfacePaint = new Paint();
                                surfacePaint.setColor(Color.parseColor(surfaceBGColor));
                                if (addShadows) {
                                    surfacePaint.setShadowLayer(16.0f, 6.0f, 6.0f, Color.GRAY);
                                }
                                canvas.drawRect(surfaceTargetRect, surfacePaint);

                                surfaceIndex++;
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    PrintItem printItem = printItems.get(i);
                    Log.i(TAG, "startPreview2DV2: path = " + printItem.getPath());

                    setUserImage(i, false);
                    if (userBitmap != null) {
                        Log.i(TAG, "startPreview2DV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                        Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                        Log.i(TAG, "startPreview2DV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                        TargetV2 surfaceTarget = previewV2.getTargets().get(i / numOfPhotosPerPage);
                        // In this version each page target carries its own rotation and shadow
                        // flag; the rotation turns the masked photo and the flag adds the surface
                        // shadow.
                        float surfaceTargetAngle = surfaceTarget.getRotate();
                        Relative target = ProductUtils.getMPSSPhotoRelative(product, i % numOfPhotosPerPage);
                        int dest_l = (int) ((surfaceTarget.getX() + target.getX() * surfaceTarget.getWidth()) * background.getWidth());
                        int dest_t = (int) ((surfaceTarget.getY() + target.getY() * surfaceTarget.getHeight()) * background.getHeight());
                        int dest_r = (int) (dest_l + target.getWidth() * surfaceTarget.getWidth() * background.getWidth());
                        int dest_b = (int) (dest_t + target.getHeight() * surfaceTarget.getHeight() * background.getHeight());
                        Rect targetRect = new Rect(dest_l, dest_t, dest_r, dest_b);
                        Log.i(TAG, "startPreview2DV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                        Bitmap drawnBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas userCanvas = new Canvas();
                        userCanvas.setBitmap(drawnBitmap);

                        Bitmap overlayMaskBitmap = getOverlayMask();
                        Paint paint = new Paint();
                        if (overlayMaskBitmap == null) {
                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                        } else {
                            userCanvas.save();
                            userCanvas.rotate(surfaceTargetAngle, targetRect.centerX(), targetRect.centerY());

                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);

                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            userCanvas.drawBitmap(overlayMaskBitmap, null, targetRect, paint);
                            userCanvas.restore();
                        }
                        canvas.drawBitmap(drawnBitmap, 0, 0, null);
                    }
                }
            }

            getIvPreviewBackground2D().setImageBitmap(bitmap);
        }
    }

    /**
     * Renders a cover from the OverlaysPreviews thumbnail. It uses the background file if it has
     * been downloaded, otherwise a 1080 x 1080 canvas filled with the thumbnail color. It then
     * places the photos in one surface target and writes the result as a JPEG at quality 90 to the
     * cover path. It returns early when there is no OverlaysPreviews or no thumbnail.
     */
    private void createProjectCoverV2() {
        try {
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews == null) {
                return;
            }
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            Log.i(TAG, "createProjectCoverV2: rotatable = " + product.getSpecifications().isRotatable());

            if (thumbnail == null) {
                return;
            }
            Background previewBG = thumbnail.getBackground();
            Bitmap background = null;
            Log.i(TAG, "createProjectCoverV2: preview bg = " + previewBG.getSource());
            int backgroundColor = -1;
            if (previewBG.getSource() != null) {
                File bgFile = new File(getFilesDir(), previewBG.getSource());
                if (bgFile.exists()) {
                    background = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                } else {
                    // A background file that is named but not yet downloaded is replaced by a 1080
                    // x 1080 canvas in the thumbnail color, the same as when no file is named.
                    background = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                    backgroundColor = Color.parseColor(previewBG.getColor());
                }
            } else {
                background = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                backgroundColor = Color.parseColor(previewBG.getColor());
            }
            if (background == null) {
                return;
            }
            Log.i(TAG, "createProjectCoverV2: background size = " + background.getWidth() + " x " + background.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);

            Paint bgPaint = new Paint();

            bgPaint.setColor(backgroundColor);
            canvas.drawRect(0, 0, background.getWidth(), background.getHeight(), bgPaint);

            canvas.drawBitmap(background, 0, 0, null);

            // Without an overlay target, a centered box takes three quarters of the canvas on the
            // side named by the default orientation and is shaped by the product size: a landscape
            // 300 x 200 mm product gives width 0.75, height 0.5, x 0.125, y 0.25.
            TargetV2 surfaceTarget = new TargetV2();
            if (overlaysPreviews.getOverlay() != null) {
                surfaceTarget = overlaysPreviews.getOverlay().getTarget();
            } else {
                float productWidthMM = ProductUtils.getWidthMMForProduct(product);
                float productHeightMM = ProductUtils.getHeightMMForProduct(product);
                Log.i(TAG, "createProjectCoverV2: product width = " + productWidthMM + " height = " + productHeightMM);
                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                Log.i(TAG, "createProjectCoverV2: defaultOrientation = " + defaultOrientation);
                if (defaultOrientation.equals("landscape")) {
                    surfaceTarget.setWidth(3.0f / 4.0f);
                    surfaceTarget.setHeight(3.0f / 4.0f * productHeightMM / productWidthMM);
                } else {
                    surfaceTarget.setHeight(3.0f / 4.0f);
                    surfaceTarget.setWidth(3.0f / 4.0f * productWidthMM / productHeightMM);
                }
                surfaceTarget.setX(0.50f - surfaceTarget.getWidth() / 2.0f);
                surfaceTarget.setY(0.50f - surfaceTarget.getHeight() / 2.0f);
                Log.i(TAG, "createProjectCoverV2: surfaceTarget = " + surfaceTarget);
            }

            if (printItems.size() > 0) {
                ProductUtils.getMPSSNumOfMaxPages(product);
                int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);

                String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                Log.i(TAG, "createProjectCoverV2: surfaceBGColor: " + surfaceBGColor);
                int surfaceIndex = 0;
                for (int i = 0; i < printItems.size(); i++) {
                    try {
                        if (surfaceBGColor != null) {
                            if (i % numOfPhotosPerPage == 0) {
                                Log.i(TAG, "createProjectCoverV2: i: " + i + ", surfaceIndex: " + surfaceIndex);
                                int surfaceTarget_l = (int) (surfaceTarget.getX() * background.getWidth());
                                int surfaceTarget_t = (int) (surfaceTarget.getY() * background.getHeight());
                                int surfaceTarget_r = (int) (surfaceTarget_l + surfaceTarget.getWidth() * background.getWidth());
                                int surfaceTarget_b = (int) (surfaceTarget_t + surfaceTarget.getHeight() * background.getHeight());
                                Rect surfaceTargetRect = new Rect(surfaceTarget_l, surfaceTarget_t, surfaceTarget_r, surfaceTarget_b);
                                Log.i(TAG, "createProjectCoverV2: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                                Paint surfacePaint = new Paint();
                                surfacePaint.setColor(Color.parseColor(surfaceBGColor));
                                if (surfaceTarget.isAddShadows()) {
                                    surfacePaint.setShadowLayer(8.0f, 3.0f, 3.0f, Color.GRAY);
                                }
                                canvas.drawRect(surfaceTargetRect, surfacePaint);

                                surfaceIndex++;
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    PrintItem printItem = printItems.get(i);
                    Log.i(TAG, "createProjectCoverV2: path = " + printItem.getPath());

                    setUserImage(i, false);
                    if (userBitmap != null) {
                        Log.i(TAG, "createProjectCoverV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                        Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                        Log.i(TAG, "createProjectCoverV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                        Relative target = ProductUtils.getMPSSPhotoRelative(product, i % numOfPhotosPerPage);
                        int dest_l = (int) ((surfaceTarget.getX() + target.getX() * surfaceTarget.getWidth()) * background.getWidth());
                        int dest_t = (int) ((surfaceTarget.getY() + target.getY() * surfaceTarget.getHeight()) * background.getHeight());
                        int dest_r = (int) (dest_l + target.getWidth() * surfaceTarget.getWidth() * background.getWidth());
                        int dest_b = (int) (dest_t + target.getHeight() * surfaceTarget.getHeight() * background.getHeight());
                        Rect targetRect = new Rect(dest_l, dest_t, dest_r, dest_b);
                        Log.i(TAG, "createProjectCoverV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                        Bitmap drawnBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas userCanvas = new Canvas();
                        userCanvas.setBitmap(drawnBitmap);

                        Paint paint = new Paint();

                        Bitmap overlayMaskBitmap = getOverlayMask();

                        if (overlayMaskBitmap == null) {
                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                        } else {
                            userCanvas.save();
                            userCanvas.rotate(surfaceTarget.getRotate(), targetRect.centerX(), targetRect.centerY());
                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            userCanvas.drawBitmap(overlayMaskBitmap, null, targetRect, paint);
                            userCanvas.restore();
                        }

                        canvas.drawBitmap(drawnBitmap, 0, 0, null);
                    }
                }
            }

            try {
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverV2: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            Log.i(TAG, "createProjectCover: completed.");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Builds the calendar cover on a fixed 1080x1080 canvas: it draws the template surface, scaled
     * into a centered rect, then writes the JPEG. The file is still written when ixriTra or
     * templateResponse is null, showing only the background color.
     */
    private void createProjectCoverForCalendar() {
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");
            int backgroundColor = getResources().getColor(R.color.colorEditPageBG, null);
            Bitmap bgBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(bgBitmap);
            canvas.drawColor(backgroundColor);

            float productWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float productHeightMM = ProductUtils.getHeightMMForProductCover(product);
            try {
                // A two-page cover doubles the side along its direction: ttb or btt double the
                // height, ltr or rtl the width. A 200 x 300 mm cover read ltr becomes 400 x 300.
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb") || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        productHeightMM = productHeightMM * 2.0f;
                    } else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr") || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        productWidthMM = productWidthMM * 2.0f;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Log.i(TAG, "createProjectCoverForCalendar: product width = " + productWidthMM + " height = " + productHeightMM);
            TargetV2 surfaceTarget = new TargetV2();
            // The longer side takes three quarters of the canvas and the box is centered: 400 x
            // 300 gives width 0.75, height 0.5625, x 0.125, y 0.21875, which is Rect(135, 236,
            // 945, 843) on 1080 pixels.
            if (productWidthMM > productHeightMM) {
                surfaceTarget.setWidth(3.0f / 4.0f);
                surfaceTarget.setHeight(3.0f / 4.0f * productHeightMM / productWidthMM);
            } else {
                surfaceTarget.setHeight(3.0f / 4.0f);
                surfaceTarget.setWidth(3.0f / 4.0f * productWidthMM / productHeightMM);
            }
            surfaceTarget.setX(0.50f - surfaceTarget.getWidth() / 2.0f);
            surfaceTarget.setY(0.50f - surfaceTarget.getHeight() / 2.0f);
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            if (ixriTra != null) {
                if (templateResponse != null) {
                    // The surface is drawn at screen width with the box's aspect, which gives 1080
                    // x 810 for the example above on a 1080-pixel-wide screen, and is then scaled
                    // into the box on the cover.
                    int dpWidth = getResources().getDisplayMetrics().widthPixels;
                    int dpHeight = (int) (dpWidth * (surfaceTarget.getHeight() * 1.0f / (surfaceTarget.getWidth() * 1.0f)));
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + dpWidth +", surfaceHeight: " + dpHeight);

                    Bitmap surfaceBitmap = Bitmap.createBitmap(dpWidth, dpHeight, Bitmap.Config.ARGB_8888);
                    Canvas surfaceCanvas = new Canvas();
                    surfaceCanvas.setBitmap(surfaceBitmap);

                    drawCoverSurfaceWithTemplate(templateResponse, surfaceCanvas);

                    Rect surfaceTargetRect = new Rect();
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * 1080.0f);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * 1080.0f);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * 1080.0f);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * 1080.0f);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);
                    if (surfaceBitmap != null) {
                        canvas.drawBitmap(surfaceBitmap, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    }
                } else {
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                }
            } else {
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }

            try {
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverFile);
                bgBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Paints one template surface onto the canvas. It fills the cover or pages background color,
     * then draws the cover's or the pages' assets in z-index order, each by type: IMAGE files from
     * the template folder, PHOTO slots filled with print items in order, TEXT from stored captions
     * or fixed asset text, and QR codes built for the project id. Each asset is drawn in its own
     * try, so a failing asset is skipped and the rest still draw.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse getTemplateResponse, Canvas canvasSurface) {
        Log.i(TAG, "drawCoverSurfaceWithTemplate:");
        try {
            if (canvasSurface == null) {
                return;
            }
            Paint paintSurfaceBG = null;
            try {
                if (product != null && getTemplateResponse != null) {
                    String surfaceBGColor = null;
                    // The cover color is used for a calendar cover that has one, otherwise the
                    // pages color. With neither, the surface keeps its contents and paintSurfaceBG
                    // stays null.
                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getCover().getBackgroundColor();
                    } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getPages().getBackgroundColor();
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if (surfaceBGColor != null) {
                        paintSurfaceBG = new Paint();
                        paintSurfaceBG.setColor(Color.parseColor(surfaceBGColor));
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBG.getColor());
                        int width = canvasSurface.getWidth();
                        int height = canvasSurface.getHeight();
                        Rect rect = new Rect(0, 0, width, height);
                        canvasSurface.drawRect(rect, paintSurfaceBG);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // The cover's assets are used for a calendar cover, otherwise the pages' assets; when
            // there are no pages, or the list is empty, nothing more is drawn.
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = new ArrayList<>();
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                assets = Utils.sortAssetsByzIndex(this, getTemplateResponse.getCover().getAssets());
            } else if (getTemplateResponse.getPages() != null) {
                assets = Utils.sortAssetsByzIndex(this, getTemplateResponse.getPages().getAssets());
            }
            if (assets == null) {
                return;
            }
            if (assets.size() <= 0) {
                return;
            }
            // Cover draws every asset; pages draw only assets whose strategy (or a cycle step of it) matches
            int strategy = 0;
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                strategy = 0;
            } else {
                strategy = 1;
            }

            int textIndex = -1;
            // Local counter for PHOTO assets that hides the photoIndex field, so drawing leaves
            // the tap selection untouched. PHOTO and TEXT assets are numbered separately, and only
            // when drawn.
            int photoIndex = -1;
            for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                boolean draw = false;
                if (strategy == 0) {
                    draw = true;
                } else {
                    int cycle = 0;
                    if (asset.getCycle() != null) {
                        cycle = asset.getCycle();
                    }
                    // Pages only ask for strategy 1. An asset that lists 1 draws directly. A
                    // cyclable asset that lists 0 with cycle 1 draws because 0 + 1 = 1; with cycle
                    // 2 the loop condition 1 >= 2 fails and the asset is skipped.
                    if (asset.getStrategy() != null && asset.getStrategy().contains(Integer.valueOf(strategy))) {
                        draw = true;
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + strategy);
                    } else if (asset.getCyclable() != null && asset.getCyclable().booleanValue() == true && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle().intValue() > 0) {
                        for (Integer strategyItem : asset.getStrategy()) {
                            cycle = asset.getCycle();
                            while (strategy >= strategyItem.intValue() + cycle) {
                                if (strategy == strategyItem.intValue() + cycle) {
                                    draw = true;
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + strategy + ", cycle: " + cycle);
                                    break;
                                }
                                try {
                                    cycle += asset.getCycle().intValue();
                                } catch (Throwable th2) {
                                    th2.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                }
                try {
                    if (draw && asset != null) {
                        if (asset.getType() != null && asset.getType().equalsIgnoreCase("IMAGE")) {
                            int rectLeft = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            int rectTop = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            int rectRight = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            int rectBottom = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                            Rect rectDraw = new Rect(rectLeft, rectTop, rectRight, rectBottom);
                            Target target = asset.getTarget();
                            Bitmap bitmapPageElement = null;
                            Source source = asset.getSource();
                            // A resized copy is preferred over the original. Only the file name is
                            // kept and looked up in this template's folder, so a file that is not
                            // there leaves the asset undrawn.
                            if (source != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                String fullPath = asset.getSource().getResized().get(0);
                                String fileName = new File(fullPath).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                File fileOrig = new File(folder, fileName);
                                if (fileOrig.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + fileOrig.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(fileOrig.getAbsolutePath());
                                }
                            } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                String fullPath = asset.getSource().getOriginal();
                                String fileName = new File(fullPath).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                File fileOrig = new File(folder, fileName);
                                if (fileOrig.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + fileOrig.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(fileOrig.getAbsolutePath());
                                }
                            }

                            if (bitmapPageElement == null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                            } else {
                                try {
                                    // Orientation 3 in the source turns the element 180 degrees
                                    // before drawing; the same rule applies to photos, text
                                    // rotation and QR codes below.
                                    if (asset.getSource().getOrientation().intValue() == 3) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(180.0f);
                                        bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                    }
                                } catch (Throwable th3) {
                                    th3.printStackTrace();
                                }
                                // A target background color first fills a bitmap of the element's
                                // size, so transparent parts of the element show that color.
                                if (target.getBackgroundColor() != null) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + target.getBackgroundColor());
                                    Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvasBG = new Canvas(bitmapWithBG);
                                    int colorBG = Color.parseColor(target.getBackgroundColor());
                                    canvasBG.drawColor(colorBG);
                                    int width2 = bitmapPageElement.getWidth();
                                    int height2 = bitmapPageElement.getHeight();
                                    Rect dstRect = new Rect(0, 0, width2, height2);
                                    canvasBG.drawBitmap(bitmapPageElement, (Rect) null, dstRect, (Paint) null);
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                    canvasSurface.drawBitmap(bitmapWithBG, (Rect) null, rectDraw, (Paint) null);
                                } else {
                                    canvasSurface.drawBitmap(bitmapPageElement, (Rect) null, rectDraw, (Paint) null);
                                }
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                            }
                        }
                    }
                    if (draw && asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("PHOTO")) {
                        photoIndex++;
                        // The nth drawn PHOTO asset takes printItems[n]; slots beyond the number
                        // of photos stay empty.
                        if (printItems.size() > photoIndex) {
                            PrintItem printItem = printItems.get(photoIndex);
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());
                            setUserImage(photoIndex, false);
                            if (this.userBitmap != null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = " + this.userBitmap.getWidth() + " x " + this.userBitmap.getHeight());
                                Rect sourceRect = new Rect(0, 0, this.userBitmap.getWidth(), this.userBitmap.getHeight());
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                                Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, photoIndex, assets);
                                if (photoTargetFromTemplate != null) {
                                    ai.dalridex.ixritra.opencart.templates.item.Relative relative = photoTargetFromTemplate.getRelative();
                                    if (relative != null) {
                                        int left = (int) (relative.getLeft() * canvasSurface.getWidth());
                                        int top = (int) (relative.getTop() * canvasSurface.getHeight());
                                        int right = (int) (relative.getRight() * canvasSurface.getWidth());
                                        int bottom = (int) (relative.getBottom() * canvasSurface.getHeight());
                                        Rect targetRect = new Rect(left, top, right, bottom);
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                                        Bitmap maskBitmap = null;
                                        Paint paintPhotoOverlay = new Paint();

                                        // The slot's mask comes from the template folder by file
                                        // name; with no mask, or no such file, the photo is drawn
                                        // unclipped.
                                        if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                            if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                                String fullPathMask = photoTargetFromTemplate.getMask().getSource();
                                                String maskFileName = new File(fullPathMask).getName();
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId()) + ", fileName: " + maskFileName);
                                                File folderMask = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                                File fileMask = new File(folderMask, maskFileName);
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

                                        try {
                                            if (asset.getSource().getOrientation().intValue() == 3) {
                                                Matrix matrix2 = new Matrix();
                                                matrix2.postRotate(180.0f);
                                                this.userBitmap = Bitmap.createBitmap(this.userBitmap, 0, 0, this.userBitmap.getWidth(), this.userBitmap.getHeight(), matrix2, true);
                                            }
                                        } catch (Throwable th4) {
                                            th4.printStackTrace();
                                        }

                                        if (maskBitmap == null) {
                                            canvasSurface.drawBitmap(this.userBitmap, sourceRect, targetRect, null);
                                        } else {
                                            canvasSurface.save();
                                            // saveLayer isolates the photo, so the DST_IN mask
                                            // clips only the photo and not the surface background
                                            // or earlier assets; restore then composites the
                                            // layer.
                                            canvasSurface.saveLayer(0.0F, 0.0F, (float) (canvasSurface.getWidth()), (float) (canvasSurface.getHeight()), paintSurfaceBG);
                                            canvasSurface.rotate(0.0f, (float) (targetRect.centerX()), (float) (targetRect.centerY()));

                                            canvasSurface.drawBitmap(this.userBitmap, sourceRect, targetRect, null);
                                            paintPhotoOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                            canvasSurface.drawBitmap(maskBitmap, (Rect) null, targetRect, paintPhotoOverlay);
                                            canvasSurface.restore();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (draw && asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());
                        textIndex++;
                        // Text assets read captions stored under page index textIndex + 100, so
                        // the first drawn TEXT asset uses 100 and the second 101.
                        int pageIndex = textIndex + 100;
                        try {
                            Rect rectDraw2 = new Rect();
                            int rectLeft2 = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            int rectTop2 = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            int rectRight2 = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            int rectBottom2 = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                            rectDraw2.left = rectLeft2;
                            rectDraw2.top = rectTop2;
                            rectDraw2.right = rectRight2;
                            rectDraw2.bottom = rectBottom2;
                            int textCanvasRotation = 0;
                            try {
                                if (asset.getSource().getOrientation().intValue() == 3) {
                                    textCanvasRotation = 180;
                                }
                            } catch (Throwable th5) {
                                th5.printStackTrace();
                            }
                            int textPaintColor = -16777216;
                            try {
                                if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover() != null && getTemplateResponse.getCover().getFont() != null && getTemplateResponse.getCover().getFont().getColor() != null) {
                                    textPaintColor = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                                } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getFont() != null && getTemplateResponse.getPages().getFont().getColor() != null) {
                                    textPaintColor = Color.parseColor(getTemplateResponse.getPages().getFont().getColor());
                                }
                            } catch (Throwable th6) {
                                th6.printStackTrace();
                            }
                            Typeface typeFace = null;
                            try {
                                typeFace = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                            } catch (Throwable th7) {
                                th7.printStackTrace();
                            }

                            // Stored caption text is used unless the asset is disabled and carries
                            // its own text; a disabled asset with text renders that text instead.
                            // The first CAPTION page for the index, after sorting by id, is
                            // rendered if its text is not empty.
                            if (asset.getDisabled() == null || !asset.getDisabled().booleanValue() || asset.getSource().getText() == null) {
                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{pageIndex});
                                List<CollectionMediaDescriptorDatabase.Page> list = new LinkedList<>();
                                Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + pageIndex + ", pages.size(): " + pages.size());

                                try {
                                    Utils.sortPageById(pages);
                                } catch (Throwable th8) {
                                    th8.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        if (page != null) {
                                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                list.add(page);
                                            }
                                        }
                                    } catch (Throwable th9) {
                                        th9.printStackTrace();
                                    }
                                }
                                if (list.size() > 0) {
                                    CollectionMediaDescriptorDatabase.Page page2 = list.get(0);
                                    if (page2 != null) {
                                        try {
                                            if (page2.getText() != null && page2.getText().length() > 0) {
                                                // Text is centered in the asset rect with the photo
                                                // book's typeface and the template's font color.
                                                PreviewBuilder.render(canvasSurface, page2.getText(), typeFace, -1.0f, Layout.Alignment.ALIGN_CENTER, rectDraw2, 0, textPaintColor, 0.9f);
                                            }
                                        } catch (Throwable th10) {
                                            th10.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + textCanvasRotation + ", textColor: " + textPaintColor);
                                PreviewBuilder.render(canvasSurface, asset.getSource().getText(), typeFace, -1.0f, Layout.Alignment.ALIGN_CENTER, rectDraw2, 0, textPaintColor, 0.9f);
                            }
                        } catch (Throwable th11) {
                            th11.printStackTrace();
                        }
                    }
                    if (draw && asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                        // The QR image is created only when the file at the project's QR path for
                        // this asset is absent, and is reused afterwards. Its content is the
                        // asset's base with ?projectId= and the project id appended, sized from
                        // the target's pixel box.
                        String qrFile = project.getQRFilePath(this, asset.getId());
                        File fileQR = new File(qrFile);
                        if (!fileQR.exists()) {
                            int qrSize = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                            int qrSize2 = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                            Utils.createQRCodeFile(this, qrSize, qrSize2, asset.getQr().getBase() + "?projectId=" + project.getId(), qrFile, -1);
                        }
                        if (fileQR.exists()) {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + fileQR.getAbsolutePath());
                            Bitmap qrBitmap = BitmapFactory.decodeFile(fileQR.getAbsolutePath());
                            if (qrBitmap == null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                            } else {
                                try {
                                    if (asset.getSource().getOrientation().intValue() == 3) {
                                        Matrix matrix3 = new Matrix();
                                        matrix3.postRotate(180.0f);
                                        qrBitmap = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), matrix3, true);
                                    }
                                } catch (Throwable th12) {
                                    th12.printStackTrace();
                                }
                                Rect rectDraw3 = new Rect();
                                int rectLeft3 = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                int rectTop3 = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                int rectRight3 = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                int rectBottom3 = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                rectDraw3.left = rectLeft3;
                                rectDraw3.top = rectTop3;
                                rectDraw3.right = rectRight3;
                                rectDraw3.bottom = rectBottom3;
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth() + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                // The QR bitmap is scaled into the asset's relative rect on this
                                // surface.
                                canvasSurface.drawBitmap(qrBitmap, (Rect) null, rectDraw3, (Paint) null);
                            }
                        } else {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                        }
                    }
                } catch (Throwable assetError) {
                    assetError.printStackTrace();
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * For the print item at index k, fits its crop rectangle to the aspect ratio of calendar
     * target k. A target 400 wide and 200 tall gives 2. Items without a target keep their crop.
     * Nothing happens until startView has set ixriTra and templateResponse. Any exception is
     * printed and ends the pass.
     */
    private void updateCropRect() {
        try {
            if (ixriTra == null) {
                return;
            }
            if (templateResponse == null) {
                return;
            }
            if (printItems == null) {
                Log.i(TAG, "updateCropRect: ixriTra is null!");
                return;
            }
            for (int k = 0; k < printItems.size(); k++) {
                PrintItem printItem = printItems.get(k);
                Log.i(TAG, "updateCropRect: project.getIxritraId(): " + project.getIxritraId() + ", templateResponse: " + templateResponse);

                Target target = ProductUtils.getCalendarPhotoTarget(this, k, templateResponse);
                if (target == null) {
                    continue;
                }

                if (target != null && target.getPx() != null) {
                    float pr = (target.getPx().getRight() - target.getPx().getLeft()) / (target.getPx().getBottom() - target.getPx().getTop());
                    Log.i(TAG, "updateCropRect: targetAspectRatio: " + pr);
                    IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
                    // The refit starts from the item's current crop rather than the full image, so
                    // an earlier face-centered crop is its input.
                    printItem.setCropRect(engine.prepareSourceRect(printItem.getCropRect(), printItem.getWidth(), printItem.getHeight(), printItem.getRotation(), pr));
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Waits 250 ms, then starts a three-step spotlight help over the grid, the next button and the
     * gallery button, each step with its own key string passed to HelpUtils.
     */
    private void startHelp() {
        SpotLightView scv = findViewById(R.id.spotlight);
        scv.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> items = new ArrayList<>();
                items.add(new HelpJourneyItem(getRvArrange(), getString(R.string.txt_tap_on_the_month_and_then_the_photo_that_you_want_to_place), "calendar_arrange"));
                items.add(new HelpJourneyItem(getButtonNext(), getString(R.string.txt_preview_and_customize_each_month_further), "calendar_arrange_next"));
                items.add(new HelpJourneyItem(getButtonGallery(), getString(R.string.txt_go_to_photo_picker_to_re_select_photos), "calendar_arrange_photo_picker"));
                HelpUtils.startHelpJourney(ArrangeCalActivity.this, items, scv);
            }
        }, 250);
    }

    /**
     * Without a ixritra id (null or empty), a new ixritra is created with templateId as its
     * cover, stored, and its id written back to the project. Otherwise the stored ixritra is
     * loaded and templateId is not used. In both cases the template comes from the cache by the
     * ixritra's cover template.
     */
    private void startView(String templateId) {
        try {
            if ((project != null && project.getIxritraId() == null)
                    || (project.getIxritraId() != null && project.getIxritraId().length() == 0)) {
                Log.i(TAG, "startView: project.getIxritraId(): " + project.getIxritraId());
                ixriTra = new CollectionMediaDescriptorDatabase.IxriTra();
                String ixritraId = ProductUtils.createIxriTraId(project);
                ixriTra.setIxriTraId(ixritraId);
                ixriTra.setCoverTemplate(templateId);
                // The application's current source collection id is copied into a new record;
                // goToGalleryToAddPhotos later opens the shortlist screen for a record that has
                // one.
                if (getStoryApplication().getCurrentSourceCollectionId() != null) {
                    ixriTra.setSourceCollectionId(getStoryApplication().getCurrentSourceCollectionId());

                }
                CollectionMediaDescriptorDatabase.PhotoBooks.insert(this, ixriTra);
                Log.i(TAG, "startView: new ixritra: ixriTra.getIxriTraId(): " + ixriTra.getIxriTraId());
                project.setIxritraId(ixriTra.getIxriTraId());
                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
            } else {
                Log.i(TAG, "startView: project.getIxritraId() is not null: " + project.getIxritraId());
                ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
                Log.i(TAG, "startView: ixriTra: " + ixriTra);
                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
            }

            // The template is read from cache by the record's cover template. This must come
            // before loadPhotosFromIntent, because setCropRect fits nothing while templateResponse
            // or ixriTra is null.
            if (ixriTra != null) {
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
            }

            // For a loaded project, startUI has already filled printItems from storage.
            if (getIntent() != null && getIntent().getIntExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_NEW) == EditPhotosActivityV2.REQUEST_CODE_LOAD) {
                Log.i(TAG, "startView: already data loaded");
            } else {
                loadPhotosFromIntent();

            }

            // Builds Utils' photos-per-surface map for this record before the grid is created.
            Utils.makeNumOfPhotosInSurfaceMap(this, ixriTra);

            // The grid is built first, then the template dialog closes, then the help tour starts
            // over the finished grid.
            initRecyclerView();
            hideProgressDialogTemplate();

            startHelp();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the mop 2 overlay, mask, thumbnail and preview files into the files directory and
     * derives extra copies from them: a faded pressed overlay, a crop mask, and 90-degree rotated
     * versions of both for rotatable products. The lists are built on the main thread before the
     * work starts, the files are made in the background in a fixed order, and init2DPreviewV2 runs
     * at the end.
     */
    private class DownloadOverlaysTaskV2 extends AsyncTask<Void, Void, Void> {
        /**
         * Names relative to the files directory; the other lists say which downloaded files get
         * which derived copy.
         */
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
         * Runs on the main thread and builds the lists before doInBackground reads them.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Mask mask = overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());
                // Rotated copies, and the files derived from them, are made only for rotatable
                // products.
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

                // A rotated overlay given by the product is only downloaded; no pressed or rotated
                // copy is made from it.
                OverlayV2 rotatedOverlay = overlay.getRotated();
                if (rotatedOverlay != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + rotatedOverlay.getSource());
                    downloadList.add(rotatedOverlay.getSource());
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

            PreviewV2 preview = overlaysPreviews.getPreview();
            if (preview != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: preview = " + preview.getSource());
                downloadList.add(preview.getSource());
                if (preview.getAssets() != null) {
                    for (PreviewAsset previewAsset : preview.getAssets()) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: previewAsset = " + previewAsset.getName());
                        downloadList.add(previewAsset.getName());
                    }
                }
            }

            // The dialog shows only when at least one file is not yet stored; init2DPreviewV2
            // hides it after the task.
            boolean needToDownload = false;
            for (String item : downloadList) {
                File file2Download = new File(getFilesDir(), item);
                if (!file2Download.exists()) {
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
            for (String item : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + item);
                File file2Download = new File(getFilesDir(), item);
                if (!file2Download.exists()) {
                    downloadFile(item);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file2Download.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file2Download.exists());
                }

            }

            // Order matters: pressed files and crop masks are made from the downloads, then
            // rotated copies, and only then the crop masks and pressed files of those rotated
            // copies, which read from the rotated folder.
            for (String item : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + item);
                File originalFile2Press = new File(getFilesDir(), item);
                if (originalFile2Press.exists()) {
                    createPressedFile(getFilesDir(), item);
                }
            }

            for (String item : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + item);
                File originalFile2Mask = new File(getFilesDir(), item);
                if (originalFile2Mask.exists()) {
                    createCropMask(getFilesDir(), item);
                }
            }

            for (String item : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + item);
                File originalFile2Rotate = new File(getFilesDir(), item);
                if (originalFile2Rotate.exists()) {
                    rotateFile(item);
                }
            }

            for (String item : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + item);
                File originalFile2Mask = new File(new File(getFilesDir(), "rotated"), item);
                if (originalFile2Mask.exists()) {
                    createCropMask(new File(getFilesDir(), "rotated"), item);
                }
            }

            for (String item : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + item);
                File originalFile2Mask = new File(new File(getFilesDir(), "rotated"), item);
                if (originalFile2Mask.exists()) {
                    createPressedFile(new File(getFilesDir(), "rotated"), item);
                }
            }
            return null;
        }

        /**
         * Decodes the remote image and re-encodes it as PNG under its own name; PNG ignores the
         * quality value. A failure before writing leaves no file and is only logged, so the later
         * steps skip that name.
         */
        private void downloadFile(String item) {
            File file = new File(getFilesDir(), item);

            String urlString = ProductUtils.getBaseURL() + item;
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + urlString);
            if (!file.exists()) {
                try {
                    URL url = new URL(urlString);
                    Bitmap bitmap;
                    try (InputStream urlStream = FirebasePerfUrlConnection.openStream(url)) {
                        bitmap = BitmapFactory.decodeStream(urlStream);
                    }
                    if (bitmap == null) throw new IOException("Unable to decode " + urlString);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                    fileOutputStream.close();
                } catch (Throwable ex) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes a copy at alpha 192 of 255 into a pressed folder beside the source, under the
         * same name; an existing copy is kept.
         */
        private void createPressedFile(File parent, String item) {
            File file = new File(parent, item);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedFolder = new File(parent, "pressed");
                pressedFolder.mkdirs();
                File pressedFile = new File(pressedFolder, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(newBitmap);
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream fos = new FileOutputStream(pressedFile);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Throwable ex) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Fills a canvas with black at alpha 128, then DST_OUT removes that fill wherever the
         * source mask is opaque, leaving a translucent shade outside the mask's shape. It writes
         * into the same pressed folder as createPressedFile, so a mask and an overlay with the
         * same file name share one output, and the first one written stays.
         */
        private void createCropMask(File parent, String item) {
            File file2Crop = new File(parent, item);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file2Crop.getAbsolutePath());
            if (file2Crop.exists()) {
                File pressedFolder = new File(parent, "pressed");
                pressedFolder.mkdirs();
                File pressedFile = new File(pressedFolder, file2Crop.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file2Crop.getAbsolutePath());
                    Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(newBitmap);
                    canvas.drawRect(0, 0, newBitmap.getWidth(), newBitmap.getHeight(), paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream fos = new FileOutputStream(pressedFile);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Throwable ex) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Rotates the image 90 degrees clockwise into the rotated folder under the same name; an
         * existing copy is kept.
         */
        private void rotateFile(String item) {
            File file2Rotate = new File(getFilesDir(), item);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file2Rotate.getAbsolutePath());
            if (file2Rotate.exists()) {
                File rotatedFolder = new File(getFilesDir(), "rotated");
                rotatedFolder.mkdirs();
                File rotatedFile = new File(rotatedFolder, file2Rotate.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    Bitmap originalBitmap = BitmapFactory.decodeFile(file2Rotate.getAbsolutePath());
                    Bitmap newBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                    try {
                        FileOutputStream fos = new FileOutputStream(rotatedFile);
                        newBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                        fos.close();
                    } catch (Throwable ex) {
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
            // The grid is redrawn once the files exist, then the preview button and the preview
            // frame's buttons are set up.
            if (arrangeCalAdapter != null) {
                arrangeCalAdapter.notifyDataSetChanged();
            }
            init2DPreviewV2();
        }
    }



    /**
     * Shows the general dialog, then its background step queues the 2D render on the main thread
     * for the product's mop version and reveals the preview frame. The render is queued before
     * doInBackground returns, so it runs ahead of onPostExecute, which closes the dialog. Other
     * mop values show the frame with no new image.
     */
    private class PreviewMPSSTask extends AsyncTask<Void, Void, Void> {

        public PreviewMPSSTask() {

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ArrangeCalActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (product.getMop() == 1) {
                        ArrangeCalActivity.this.startPreview2D();
                    } else if (product.getMop() == 2) {
                        ArrangeCalActivity.this.startPreview2DV2();
                    }
                    getFrmPreview2D().setVisibility(View.VISIBLE);
                }
            });
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                showProgressDialog();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {

                hideProgressDialog();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Downloads the background and mask images named by mop 1 previews into the files directory
     * and reports to the listener on the main thread: onError after any failed download or an
     * empty preview list, otherwise onCompleted. The dialog appears only when something has to be
     * fetched.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private List<Preview> previews = new ArrayList<>();
        /**
         * These names carry over from one preview to the next, since the loop only assigns them
         * and never resets them.
         */
        private String previewBGLandscape;
        private String previewBGPortrait;
        private String previewBG;
        private String previewMugMaskLeft;
        private String previewMugMaskRight;
        private String previewMugMaskCenter;
        private String previewPhotoBlockMaskLandscape;
        private String previewPhotoBlockMaskPortrait;
        private EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener;
        private boolean isError = false;

        public DownloadImageTask(List<Preview> previews, EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener){
            if(previews!=null && previews.size()>0){
                if(this.previews!=null && this.previews.size()>0){
                    this.previews.clear();
                }
                this.previews.addAll(previews);
            }else{
                Log.i(TAG, "DownloadImageTask: previews is null!");
                this.isError = true;
            }
            this.downloadImageCallBackListener = downloadImageCallBackListener;
        }

        /**
         * True when any non-null name has no file in the files directory yet; null entries are
         * ignored.
         */
        private boolean needToDownload(String[] previewImgMaskArray){
            boolean needToDownload = false;
            try{
                for(String previewImgMask: previewImgMaskArray){
                    if(previewImgMask!=null){
                        File previewImgMaskFile = new File(getFilesDir(), previewImgMask);
                        if(!previewImgMaskFile.exists()){
                            needToDownload = true;
                        }
                    }
                }

            }catch (Throwable e){
                e.printStackTrace();
            }
            return needToDownload;
        }

        /**
         * Skips files already present. Otherwise it fetches the base URL plus the name and saves
         * names ending in png as PNG and all others as JPEG at quality 90. Any failure sets
         * isError, which turns the final callback into onError.
         */
        private void download(String previewFile){
            try{
                if(previewFile!=null){
                    Log.i(TAG, "DownloadImageTask:download: preview file = " + previewFile);
                    File previewFileLandscape = new File(getFilesDir(), previewFile);
                    if(previewFileLandscape.exists()){
                        Log.i(TAG, "DownloadImageTask:download: file already exists!");
                    }else{
                        String previewFileURL = ProductUtils.getBaseURL() + previewFile;
                        Log.i(TAG, "DownloadImageTask:download: preview URL = " + previewFileURL);
                        Bitmap bitmap;
                        try (InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(previewFileURL))) {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        if (bitmap == null) throw new IOException("Unable to decode " + previewFileURL);
                        previewFileLandscape = new File(getFilesDir(),
                                previewFile);
                        FileOutputStream file = new FileOutputStream(previewFileLandscape);
                        if(previewFile.endsWith("png")){
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, file);
                        }else{
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, file);
                        }

                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.isRecycled();
                        }
                        file.close();

                        Log.i(TAG, "DownloadImageTask:download: preview file.path = " + previewFileLandscape.getAbsolutePath());
                        Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + previewFileLandscape.exists());
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
                this.isError = true;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground+");
            try {
                if(previews!=null && previews.size()>0){
                    for(Preview preview: previews){
                        if(preview!=null){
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
                            if(preview.getAssets()!=null && preview.getAssets().size()>0) {
                                for (PreviewAsset previewAsset : preview.getAssets()) {
                                    Log.i(TAG, "DownloadImageTask:doInBackground: previewAsset.getType(): " + previewAsset.getType());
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

                        // The check runs per preview with all names gathered so far, so files
                        // named by earlier previews are checked again, and download skips those
                        // already stored.
                        String[] previewImgMaskArray = {previewBG, previewBGPortrait, previewBGLandscape, previewMugMaskLeft, previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait, previewPhotoBlockMaskLandscape};
                        boolean needToDownload = this.needToDownload(previewImgMaskArray);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload);
                        if(needToDownload){
                            // publishProgress shows the dialog from the main thread once a
                            // download is needed.
                            publishProgress();
                            for(String previewImgMask: previewImgMaskArray){
                                download(previewImgMask);
                            }
                        }
                    }
                }else{
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    this.isError = true;
                }
            }catch (Throwable e){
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgressDialog();
            if(downloadImageCallBackListener !=null){
                if(isError){
                    downloadImageCallBackListener.onError();
                }else{
                    downloadImageCallBackListener.onCompleted();
                }
            }
        }
    }

    /**
     * Runs saveProject off the main thread behind the general dialog, then hides the dialog and
     * calls the callback on the main thread with a null bitmap. The callback runs even when there
     * was nothing to save or the save threw, so callers continue either way.
     */
    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {

        private RenderCallback renderCallback;
        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                saveProject(null);
            }catch (Throwable e){
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                showProgressDialog();
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                hideProgressDialog();
                if(renderCallback !=null){
                    renderCallback.onRenderBitmapComplete(null);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches each mop 1 overlay file that is not yet stored, from its URL, and saves it as PNG
     * under its name in the files directory. A failing file is only logged and the rest continue;
     * init2DPreview runs when all are done. The dialog is shown only if a file has to be fetched.
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;
        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            for(String fileName: downloadMap.keySet()){
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                try {
                    File file = new File(getFilesDir(),
                            fileName);
                    if(!file.exists()){
                        String fileURL = this.downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + fileURL);
                        Bitmap bitmap;
                        try (InputStream urlStream = FirebasePerfUrlConnection.openStream(new URL(fileURL))) {
                            bitmap = BitmapFactory.decodeStream(urlStream);
                        }
                        if (bitmap == null) throw new IOException("Unable to decode " + fileURL);
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    }
                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());
                    publishProgress();

                }catch (Throwable e){
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                boolean needToDownload = false;
                for(String fileName: downloadMap.keySet()){
                    File file = new File(getFilesDir(),
                            fileName);
                    if(!file.exists()){
                        needToDownload = true;
                    }
                }
                Log.i(TAG, "DownloadOverlaysTask: needToDownload = " + needToDownload);
                if(needToDownload){
                    showProgressDialog();
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            init2DPreview();
        }
    }
}
