/*
 * Runs the screen that edits a calendar print project one month page at a time. startUI loads the
 * project by the id in the launching intent, reads its ixriTra record and cached template, builds
 * the sorted "year_month_surface" keys, and wires the buttons. Setup that depends on layout (month
 * list, tab dots, colour picker, font and template pagers, zoom) runs in a post once the main area
 * is measured. currentMonthIndex plus strategyOffset is the surface number used as the key into
 * Utils' surface-to-photo-count map. Button handlers that leave for another screen first run
 * SaveProjectTask, which saves off the main thread and redraws the cover JPEG, and continue in its
 * callback.
 */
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
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import android.view.MotionEvent;
import com.dranoto.v3.ixritra.style.Font;
import java.util.HashMap;
import java.util.Map;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import android.os.Handler;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.SnapHelper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v3.effect.MvEffects;
import java.io.File;
import java.io.InputStream;
import ai.ixritra.aibooks.products.item.TargetV2;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import java.io.FileOutputStream;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.Layout;
import com.dranoto.v3.ixritra.PreviewBuilder;
import java.util.LinkedList;
import ai.dalridex.ixritra.Constants;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.photopicker.ShortlistedPhotosActivity;
import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.v3.ma.MediaAnalyzer;
import java.util.Arrays;
import ai.dalridex.ixritra.story.StoryApplication;
import java.text.DecimalFormat;
import java.util.Calendar;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.templates.CoverTemplateAdapter;
import ai.dalridex.ixritra.opencart.templates.FragmentCoverLabels;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.dalridex.ixritra.screen.FontsAdapterV2;
import ai.dalridex.ixritra.screen.FragmentFonts;
import android.os.AsyncTask;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import java.net.URL;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
import java.io.IOException;
import java.util.Iterator;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

// Monthly calendar editing screen: lifecycle, back navigation, zoom handling and photo selection.
public class MonthEditActivity extends AppCompatActivity {

    private static final String TAG = "MonthEditActivity";
    /**
     * Created lazily by showProgressDialog and then reused. SaveProjectTask and the three download
     * tasks all show and hide this one dialog, so a hide from one task also closes a dialog that
     * another task opened.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Taken from the project in startUI. Its getMop value picks which overlay download path runs.
     * Its overlays, previews, cover size and specifications feed the preview, cover and crop code.
     */
    private Product product;
    /**
     * Adapter position of the month page on screen, clamped to at least 0 from the intent's
     * "current_item". Scroll snapping and the returns from the photo and event editors update it.
     * Adding strategyOffset turns it into a surface number for Utils.getPhotosInSurfaceMap, so
     * page 3 with offset 1 reads surface 4.
     */
    private int currentMonthIndex;
    /**
     * Template read from TemplateManager's cache for the ixriTra's cover template. It is reloaded
     * in onResume, in createProjectCoverForCalendar, in updateCropRect and when another template
     * is picked, so readers see whichever of these loads ran last.
     */
    private GetTemplateResponse templateResponse;
    /**
     * Record queried from CollectionMediaDescriptorDatabase.PhotoBooks by the project's ixritra
     * id. It is null when no such record exists, and several steps check for that before they use
     * it.
     */
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    /**
     * 0 when ProductUtils.isCalendarCover says the template includes the cover, 1 otherwise. It is
     * added to currentMonthIndex wherever a surface number is needed, and subtracted when a
     * returned index is turned back into a page position.
     */
    private int strategyOffset;

    /**
     * Views are held through weak references. Each getter below calls findViewById again whenever
     * its reference is missing or has been cleared, so code elsewhere reads views through the
     * getters and not through these fields.
     */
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
    /**
     * Page the caller asked for through "current_item", clamped to at least 0. It decides the
     * first scroll in initRecyclerView and the scroll offset that onScrolled waits for before it
     * opens the layout panel.
     */
    private int userSelectedIndex;
    /**
     * Working copy of the project's print items, shared with MonthEditAdapter and refilled from
     * the database when the photo and event editors return. Pickers and the cover drawing index
     * into it by position.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    private FontPagerAdapter fontPagerAdapter;
    private CoverLabelsAdapter coverLabelsAdapter;
    private ColorPickerAdapterV3 colorPickerAdapter;
    private MonthEditAdapter monthEditAdapter;
    private WeakReference<ConstraintLayout> frm_layout_changing_view;
    /**
     * Scratch bitmap filled by setUserImage and read right after by drawCoverSurfaceWithTemplate.
     * Each setUserImage call recycles the previous bitmap first, so no caller may keep a reference
     * to it across calls.
     */
    private Bitmap userBitmap;
    /**
     * Set around the programmatic tab select in onScrollStateChanged, so that onTabSelected does
     * not scroll the list back to the tab it was just synced from.
     */
    private boolean selectTabByScrolling = false;
    /**
     * Index into Constants.FontType.values() for the ixriTra's stored font, or -1 when none
     * matches. It is passed to each new FragmentFonts page and overwritten by font clicks.
     */
    private int selectedFontIndex = -1;
    /**
     * Page labels for the font pager. FontPagerAdapter reports its size as the page count, so the
     * pager must be notified after the list is refilled.
     */
    private List<String> fontsList = new ArrayList<>();
    /**
     * Selected product id, stored by updateTemplateListView and read by each FragmentCoverLabels
     * page that CoverLabelsAdapter creates.
     */
    private int productId;
    private PrintProject project;
    /**
     * Total months over all years of the template metadata, summed once in startUI. Page positions
     * up to numOfMonth - strategyOffset count as month pages for the events and photo buttons.
     * With 12 months and offset 1 these are positions 0 to 11.
     */
    private int numOfMonth = 0;
    /**
     * One key per template month: the year, the two-digit month and the two-digit surface joined
     * by "_". Year 2024, month 3, surface 4 gives "2024_03_04". The events button and
     * updateEventTarget split these keys back into numbers.
     */
    private List<String> yearMonthList = new ArrayList<>();
    /**
     * First printItems index of the current month's photos. goToGalleryToAddPhotos computes it and
     * the picker result reads it. It is -1 before any computation.
     */
    private int preSelectedPhotoStartIndex = -1;
    /**
     * Photo count of the current surface. It is stored together with preSelectedPhotoStartIndex so
     * that the picker result fills exactly that many slots.
     */
    private int numOfPhotosInCurrentMonth = 0;
    /**
     * Handle returned by ZoomUtilsV26.prepareZoom. onBackPressed passes it to
     * ZoomUtilsV26.onComplete to leave the zoom.
     */
    private ZoomUtilsV26.ZoomState zoomState;
    /**
     * True between onActionZoomStart and onActionZoomEnd. onBackPressed reads it to choose between
     * leaving the zoom and leaving the screen.
     */
    private boolean isZoomInState = false;
    /**
     * Set when a downloaded template has been applied while the cover page is shown. The next page
     * change rebinds the page it lands on and then clears the flag.
     */
    private boolean needToRefresh = false;
    /**
     * True while the list scrolls to the requested start page. During that time onScrolled opens
     * the layout panel when the target offset is reached, and onScrollStateChanged does not close
     * panels.
     */
    private boolean waitingForTemplateChangingView = false;
    /**
     * Width of the first grid cell met by updateEventTarget, in the template's relative units. It
     * stays set for the activity's life, so later cells are resized to this width.
     */
    private float eventRectWidth = 0.0F;
    /**
     * Height counterpart of eventRectWidth, set and applied the same way.
     */
    private float eventRectHeight = 0.0F;
    /**
     * Keyboard listener added by the caption button. The previous listener is removed before a new
     * one is added, so this code registers at most one at a time.
     */
    private ViewTreeObserver.OnGlobalLayoutListener captionLayoutListener;
    /**
     * Caption fields that already carry the length-checking TextWatcher. Set.add returns false for
     * a known field, so repeated caption clicks do not stack watchers. The weak map lets fields
     * that are no longer referenced drop out.
     */
    private final Set<AppCompatEditText> captionWatchedTexts = Collections.newSetFromMap(new WeakHashMap<AppCompatEditText, Boolean>());

    /**
     * Inflates the layout and leaves all setup to startUI. Nothing is restored from
     * savedInstanceState, because startUI reloads the project from the intent's id each time.
     */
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
                // ZoomUtilsV26.onComplete ends the zoom. Its onZoomEnd callback runs
                // onActionZoomEnd, which reopens the hidden panels, re-enables the buttons and
                // clears isZoomInState.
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
                // Returning here keeps the activity open. The next back press, once isZoomInState
                // is false, takes the save path below.
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Save the project, then hand its id and the current month back to the caller.
        try {
            // The result is set only after the save has finished, inside the callback. finish runs
            // even if building the result throws, and in that case the caller gets no RESULT_OK.
            new SaveProjectTask(new RenderCallback() {
                @Override
                public void onRenderBitmapComplete(Bitmap bitmap) {
                    try {
                        Intent intent = new Intent();
                        Log.i(TAG, "onBackPressed: projectId: " + project.getId());
                        intent.putExtra("project_id", project.getId());
                        intent.putExtra("current_item", currentMonthIndex);
                        setResult(RESULT_OK, intent);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    finish();
                }
            }).execute();
        } catch (Throwable e) {
            // If the task cannot be started, the screen closes without saving and without setting
            // a result.
            e.printStackTrace();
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
                if (ixriTra.getCoverTemplate() != null) {
                    Log.i(TAG, "onResume: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                    // Only a record that has a cover template replaces templateResponse. Otherwise
                    // the value loaded in startUI stays.
                    templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The engine is a shared singleton, so the click adapter is set again on every resume. Of
        // its callbacks, only onSelectePhoto does any work here.
        IxriTraUiEngine.getInstance().setEditPageClickAdapter(new IxriTraUiEngine.EditPageClickAdapter() {
            @Override
            public void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page) {
                try {
                    Log.i(TAG, "onSelectePhoto: currentMonthIndex: " + currentMonthIndex
                            + ", Utils.getPhotosInSurfaceMap().size(): " + Utils.getPhotosInSurfaceMap().size());
                    // The handler acts only when the current surface holds at least one photo.
                    if (currentMonthIndex < Utils.getPhotosInSurfaceMap().size()) {
                        // The map value is an Integer unboxed into an int, so a missing key throws
                        // and the outer catch ends the handler.
                        int numOfPhoto = Utils.getPhotosInSurfaceMap()
                                .get(currentMonthIndex + strategyOffset);
                        Log.i(TAG, "onSelectePhoto: numOfPhoto: " + numOfPhoto);
                        if (numOfPhoto > 0) {
                            Log.i(TAG, "onSelectePhoto: page.getFilePath(): " + page.getFilePath());
                            if (page != null && page.getFilePath() != null) {
                                // Open the photo editor only when the selected page belongs to the current month.
                                for (CollectionMediaDescriptorDatabase.Page bookPage : CollectionMediaDescriptorDatabase.Pages.queryAll(
                                        MonthEditActivity.this, project.getIxritraId(), new int[]{currentMonthIndex})) {
                                    try {
                                        // Only BOOK pages are compared by id. A match saves the
                                        // project, and the photo editor opens from the save
                                        // callback.
                                        if (bookPage.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                            Log.i(TAG, "onSelectePhoto: page1.getId().intValue(): "
                                                    + bookPage.getId().intValue() + ", page.getId().intValue(): "
                                                    + page.getId().intValue());
                                            if (bookPage.getId().intValue() == page.getId().intValue()) {
                                                RenderCallback renderCallback = new RenderCallback() {
                                                    @Override
                                                    public void onRenderBitmapComplete(Bitmap bitmap) {
                                                        goToPhotoEditScreen();
                                                    }
                                                };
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
 // 0: cover is part of the calendar template, 1: cover is not part of it

    private void startUI() {
        // Runs once, from onCreate. It loads the project, wires the buttons, reads the ixriTra
        // record and template to build yearMonthList, numOfMonth and strategyOffset, starts the
        // overlay download for the product type, and reads the start page. The rest is deferred to
        // a post on the main area. Every step after the load uses project.
        Log.i(TAG, "startUI: Load Project");
        // The id defaults to -1 when the extra is missing. The print item list is copied, but the
        // PrintItem objects are the project's own, so edits reach the database only through
        // saveProject.
        project = PrintProjectDatabaseHelper.getProjectById(this, getIntent().getLongExtra("project_id", -1L));
        Log.i(TAG, "startUI: printProject = " + project + ", project.getPrintItems().size: " + project.getPrintItems().size());
        product = project.getProduct();
        printItems.clear();
        printItems.addAll(project.getPrintItems());
        // Back icon: once the save finishes, the callback snapshots the month list and then calls
        // onBackPressed, which saves once more and finishes.
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        onBackPressed();
                    }
                }).execute();
            }
        });
        // Events button: saves, snapshots, then opens the event editor on day 1 of the month
        // shown.
        getButtonEvents().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        try {
                            // The key is read at currentMonthIndex - 1 + strategyOffset, clamped
                            // at 0. With offset 1 on page 3 it reads key 3, and "2024_03_04"
                            // splits into year 2024 and month 3.
                            String[] yearMonthSurface = yearMonthList.get(Math.max(0, currentMonthIndex - 1 + strategyOffset)).split("_");
                            int year = Integer.valueOf(yearMonthSurface[0]);
                            // Subtracting one turns the key's 1-based month into a 0-based month,
                            // so March becomes 2.
                            int month = Integer.valueOf(yearMonthSurface[1]) - 1;
                            goToEventsScreen(year, month, 1);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            }
        });
        // Photo edit button: saves, snapshots, then opens EditPhotosActivityV2 at the photo index
        // of this surface.
        getButtonEditPhoto().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        goToPhotoEditScreen();
                    }
                }).execute();
            }
        });
        // The preview button only shows a toast here and closes any open panel.
        getButtonPreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToastUtils.showToast(MonthEditActivity.this, "Not implemented yet!");
                hideAllDropDownView();
            }
        });
        // Cart: saves and snapshots, then goes to sign-in or checkout through
        // startCheckoutActivity.
        getButtonCart().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getRvMonth(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
        getButtonFont().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // As Background does: a typed caption is kept before a font rebinds the pages.
                    if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                        updateTextElement();
                    }
                    // The button's selected flag is the panel's open state. The other toggles and
                    // hideAllDropDownView read and clear it.
                    getButtonFont().setSelected(!getButtonFont().isSelected());
                    Log.i(TAG, "onClick: getFontButton().isSelected(): " + getButtonFont().isSelected());
                    // The three panels are exclusive. Opening one closes the other two and clears
                    // their flags.
                    if (getButtonFont().isSelected()) {
                        // hide Layout
                        if (getButtonLayout().isSelected()) {
                            getLayoutChangingView().setVisibility(View.GONE);
                            getButtonLayout().setSelected(false);
                        }
                        // hide Background
                        if (getButtonBackground().isSelected()) {
                            getBackgroundChangingView().setVisibility(View.GONE);
                            getButtonBackground().setSelected(false);
                        }
                        getFontChangingView().setVisibility(View.VISIBLE);
                        // Returning true consumes every touch on the open panel. Taps on it
                        // therefore do not fall through to the root layout, whose click handler
                        // would close the panels.
                        getFontChangingView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    } else {
                        getFontChangingView().setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        getButtonBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // For template products with a ixritra, the text element is updated before
                    // the background panel is toggled. A failure there still lets the toggle run.
                    if (ProductUtils.isTemplates(product)) {
                        if (project.getIxritraId() != null) {
                            updateTextElement();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    // Same flag-based toggle as the font button, here for the background colour
                    // panel.
                    getButtonBackground().setSelected(!getButtonBackground().isSelected());
                    Log.i(TAG, "onClick: getButtonBackground().isSelected(): " + getButtonBackground().isSelected());
                    if (getButtonBackground().isSelected()) {
                        // hide Layout
                        if (getButtonLayout().isSelected()) {
                            getLayoutChangingView().setVisibility(View.GONE);
                            getButtonLayout().setSelected(false);
                        }
                        // hide font
                        if (getButtonFont().isSelected()) {
                            getFontChangingView().setVisibility(View.GONE);
                            getButtonFont().setSelected(false);
                        }
                        getBackgroundChangingView().setVisibility(View.VISIBLE);
                        getBackgroundChangingView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    } else {
                        getBackgroundChangingView().setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
        // Gallery button: saves, snapshots the 2D preview frame, then opens a photo picker for the
        // current surface.
        getButtonGallery().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        goToGalleryToAddPhotos();
                    }
                }).execute();
            }
        });
        // The record and template are read before any button state is computed. The engine
        // receives the record even when it is null.
        try {
            ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
            if (ixriTra != null) {
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                yearMonthList.clear();
                if (templateResponse != null) {
                    // Months are flattened over all years into keys, and numOfMonth grows by each
                    // year's month count.
                    if (templateResponse.getMetadata() != null && templateResponse.getMetadata().getYears() != null) {
                        for (Year year :
                                templateResponse.getMetadata().getYears()) {
                            Log.i(TAG, "ArrangeCalAdapter: year.getMonths().size(): " + year.getMonths().size());
                            numOfMonth += year.getMonths().size();
                            for (Month month :
                                    year.getMonths()) {
                                // Numbers below 10 get a leading zero so every key has fixed-width
                                // parts: month 3 gives "03" and month 12 gives "12".
                                String insertMonth = month.getMonth() < 10 ? ("0" + month.getMonth()) : ("" + month.getMonth());
                                String insertSurface = month.getSurface() < 10 ? ("0" + month.getSurface()) : ("" + month.getSurface());
                                yearMonthList.add(year.getYear() + "_" +
                                        insertMonth + "_" + insertSurface);
                                Log.i(TAG, "ArrangeCalAdapter: ADD month to list: " + year.getYear() + "_" +
                                        insertMonth + "_" + insertSurface);
                            }
                        }
                        // The list is replaced by the sorted list that Utils returns. Lookups by
                        // position elsewhere rely on that order.
                        yearMonthList = Utils.sortYearMonthList(this, yearMonthList);
                    }
                }
                // 0: cover is part of the calendar template, 1: cover is not part of it
                strategyOffset = ProductUtils.isCalendarCover(this, templateResponse) ? 0 : 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The preview button stays hidden until the overlay download decides whether a preview
        // exists.
        getButtonPreview().setVisibility(View.GONE);
        try {
            // getMop 1 uses the overlay and preview lists, and 2 uses the OverlaysPreviews object.
            // Any other value starts no download, so the preview button stays hidden.
            if (product.getMop() == 1) {
                // Product type 1 => 2D preview
                downloadOverlays();
            } else if (product.getMop() == 2) {
                downloadOverlaysV2();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (getIntent() != null) {
            // Both indexes come from the same extra and are clamped at 0, so a value of -3 opens
            // page 0.
            currentMonthIndex = Math.max(0, getIntent().getIntExtra("current_item", 0));
            userSelectedIndex = Math.max(0, getIntent().getIntExtra("current_item", 0));
        }
        getViewMainArea().requestLayout();
        // The work runs in a post after requestLayout, once the main area has been measured.
        // initRecyclerView sizes the adapter's pages from that measurement.
        getViewMainArea().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                        // A record without a font gets a default AssetFont written through the
                        // engine before the pages are built.
                        if (IxriTraUiEngine.getInstance().getIxriTra().getFont() == null) {
                            IxriTraUiEngine.getInstance().updateFont(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), new Font.AssetFont(""));
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                try {
                    if (ixriTra != null) {
                        // Fonts for the template are mapped in a background task, and the adapter
                        // is redrawn when that task completes. Pages bound before then are drawn
                        // without the map.
                        new TemplateUtil.SetBookFontsMapTask(MonthEditActivity.this, ixriTra.getCoverTemplate(), new Runnable() {
                            @Override
                            public void run() {
                                if (monthEditAdapter != null) {
                                    monthEditAdapter.notifyDataSetChanged();
                                }
                            }
                        }).execute();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Order matters here. initRecyclerView creates monthEditAdapter, whose item count
                // initTabLayout reads. initColorPicker creates colorPickerAdapter, which the
                // scroll listener updates.
                initRecyclerView();
                initTabLayout();
                initColorPicker();
                updateFontsView();
                updateButtonStatus();
                try {
                    updateTemplateListView();
                    IxriTraUiEngine.getInstance().setTemplateSelectionColor(getResources().getColor(R.color.colorPrimaryCTA));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The layout button is shown, and given its handler, only when there is more than
                // one template.
                if (Utils.getTemplates() != null) {
                    if (Utils.getTemplates().size() > 1) {
                        getButtonLayout().setVisibility(View.VISIBLE);
                        getButtonLayout().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Layout panel toggle, exclusive with the font and background
                                // panels in the same way.
                                getButtonLayout().setSelected(!getButtonLayout().isSelected());
                                Log.i(TAG, "onClick: getButtonLayout().isSelected(): " + getButtonFont().isSelected());
                                if (getButtonLayout().isSelected()) {
                                    // hide font
                                    if (getButtonFont().isSelected()) {
                                        getFontChangingView().setVisibility(View.GONE);
                                        getButtonFont().setSelected(false);
                                    }
                                    // hide Background
                                    if (getButtonBackground().isSelected()) {
                                        getBackgroundChangingView().setVisibility(View.GONE);
                                        getButtonBackground().setSelected(false);
                                    }
                                    getLayoutChangingView().setVisibility(View.VISIBLE);
                                    getLayoutChangingView().setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            return true;
                                        }
                                    });
                                } else {
                                    getLayoutChangingView().setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
                // init ZoomUtilsV26
                try {
                    // Zoom covers the calendar edit view and the month list, and a single tap
                    // closes the panels. The returned state is kept for onBackPressed.
                    zoomState = ZoomUtilsV26.prepareZoom(MonthEditActivity.this, getViewCalendarEdit(), getRvMonth(), new ZoomUtilsV26.Callback() {
                        @Override
                        public void onZoomStart() {
                            onActionZoomStart();
                        }

                        @Override
                        public void onZoomEnd() {
                            onActionZoomEnd();
                        }

                        @Override
                        public void onZoomChanged(float zoomLevel) {
                        }

                        @Override
                        public void onScrollChanged(float distanceX, float distanceY) {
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
                    }, R.id.layout_calendar_edit, true, false, new int[]{R.id.frameEditSurface}, false);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The help tour starts last so it sees the button visibility set by
                // updateButtonStatus.
                startHelp();
            }
        });
        // setOnClickListener for root
        getRootLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any click that reaches the root layout closes the open panels.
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
     * Collects every asset source of every overlay into a map from file name to a full URL built
     * with ProductUtils.getBaseURL. A source used by several overlays is fetched once, because map
     * keys are unique. With nothing to fetch or no overlay list, init2DPreview runs at once.
     * Otherwise DownloadOverlaysTask calls it when done.
     */
    private void downloadOverlays() {
        Log.i(TAG, "downloadOverlays:");
        List<Overlay> overlaysList = product.getOverlays();
        if (overlaysList != null) {
            Map<String, String> downloadMap = new HashMap<>();
            for (Overlay overlay :
                    overlaysList) {
                Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                for (Asset asset :
                        overlay.getAssets()) {
                    Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType()
                            + " source = " + asset.getSource());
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
     * Without OverlaysPreviews the preview step runs directly. Otherwise DownloadOverlaysTaskV2
     * fetches and derives the images, then calls init2DPreviewV2.
     */
    private void downloadOverlaysV2() {
        Log.i(TAG, "downloadOverlaysV2:");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            new DownloadOverlaysTaskV2(overlaysPreviews).execute();
        } else {
            init2DPreviewV2();
        }
    }

    /**
     * Downloads the preview images, then shows the preview button if any preview has type "full".
     * The close and next handlers of the 2D preview are set whether or not previews exist.
     */
    private void init2DPreview() {
        Log.i(TAG, "init2DPreview+");
        List<Preview> previews = product.getPreview();
        if (previews != null) {
            new DownloadImageTask(previews, new EditPhotosActivityV2.DownloadImageCallBackListener() {
                @Override
                public void onCompleted() {
                    Log.i(TAG, "init2DPreview: onCompleted: ");
                    // The flag turns true if any one preview has type "full".
                    boolean previewEnabled = false;
                    for (Preview preview :
                            previews) {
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
                    // A download error hides the preview button.
                    getButtonPreview().setVisibility(View.GONE);
                }
            }).execute();
        } else {
            // Without previews no task runs, so the dialog that DownloadOverlaysTask may have
            // opened is closed here.
            hideProgressDialog();
        }
        // Close only hides the 2D preview frame.
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });
        // Next saves, snapshots the preview frame, then goes to sign-in or checkout.
        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Next]");
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
    }

    /**
     * Called when DownloadOverlaysTaskV2 ends, or directly when there is nothing to fetch, so it
     * first closes any dialog that task opened. The preview button is shown when a preview entry
     * exists and hidden otherwise. Without OverlaysPreviews its visibility is left as startUI set
     * it. The close and next handlers match init2DPreview.
     */
    private void init2DPreviewV2() {
        Log.i(TAG, "init2DPreviewV2+");
        hideProgressDialog();
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            if (overlaysPreviews.getPreview() != null) {
                getButtonPreview().setVisibility(View.VISIBLE);
            } else {
                getButtonPreview().setVisibility(View.GONE);
            }
        }
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });
        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: Preview2D [Next]");
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
    }

    /**
     * The dialog is built once, indeterminate and not cancellable by back or outside taps, and
     * then reused. A failure to show it is only logged.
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
        } catch (Throwable ex) {
            Log.i(TAG, "hideProgressDialog: error = " + ex.getMessage());
        }
    }

    /**
     * Dismisses only a dialog that is showing, so a call with none open does nothing.
     */
    public void hideProgressDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        } catch (Throwable ex) {
            Log.i(TAG, "hideProgressDialog: error = " + ex.getMessage());
        }
    }

    /**
     * Creates MonthEditAdapter with the measured main-area size. A horizontal LinearLayoutManager
     * with a LinearSnapHelper makes scrolling settle on one page. It then registers the scroll and
     * tab listeners that keep currentMonthIndex, the tabs, the colour picker and the buttons in
     * step.
     */
    private void initRecyclerView() {
        try {
            Log.i(TAG, "initRecyclerView: + getViewMainArea size: " + getViewMainArea().getMeasuredWidth() + " x " + getViewMainArea().getMeasuredHeight());
            monthEditAdapter = new MonthEditAdapter(MonthEditActivity.this, product, project, printItems,
                    getViewMainArea().getMeasuredWidth(), getViewMainArea().getMeasuredHeight());
            getRvMonth().setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            getRvMonth().setLayoutManager(layoutManager);
            getRvMonth().setAdapter(monthEditAdapter);

            SnapHelper snapHelper = new LinearSnapHelper();
            snapHelper.attachToRecyclerView(getRvMonth());

            try {
                // Posted so that it runs after the adapter is attached and laid out.
                getRvMonth().post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if (userSelectedIndex == 0) { // no month selected before
                                if (Utils.getTemplates() != null && Utils.getTemplates().size() > 1) {
                                    // With several templates, the layout panel opens at once on
                                    // the first page.
                                    getButtonLayout().performClick();
                                }
                            } else {
                                // jump next to the selected month, then smooth scroll onto it
                                getRvMonth().scrollToPosition(Math.max(0, userSelectedIndex - 1));
                                // After 100 ms the list smooth-scrolls the remaining page onto the
                                // target, for example from 4 to 5. With several templates,
                                // onScrolled then opens the layout panel when the list arrives.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getRvMonth().smoothScrollToPosition(userSelectedIndex);
                                        if (Utils.getTemplates() != null && Utils.getTemplates().size() > 1) {
                                            waitingForTemplateChangingView = true;
                                        }
                                    }
                                }, 100);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        // first init: take a snapshot of the month list
                        try {
                            if (getRvMonth() != null) {
                                // CaptureUtils takes a snapshot of the month list 200 ms later,
                                // under the name "MonthEdit_" plus the current index.
                                saveBitmapFromView(false, getRvMonth(), 200);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        // The day listener is attached only now, after the first scroll has been
                        // scheduled.
                        monthEditAdapter.setOnItemClickListener(new MonthEditAdapter.OnItemClickListener() {
                            @Override
                            public void onClickDayItem(final int year, final int month, final int day) {
                                try {
                                    // Day taps open the event editor only for templates that
                                    // support events, and only on month pages. The bound admits
                                    // positions up to numOfMonth - strategyOffset, so 12 months
                                    // with offset 0 admit positions 0 to 12.
                                    if (Utils.isSupportEvents(MonthEditActivity.this, templateResponse)) {
                                        Log.i(TAG, "onClickDayItem: currentMonthIndex: " +currentMonthIndex + ", numOfMonth: " + numOfMonth);
                                        if (currentMonthIndex <= numOfMonth - strategyOffset) {
                                            Log.i(TAG, "onClickDayItem: onClickDayItem: year: " + year + ", month: " + month + ", day: " + day);

                                            // save project -> take a snapshot -> go to events screen
                                            SaveProjectTask saveProjectTask = new SaveProjectTask(new RenderCallback() {
                                                @Override
                                                public void onRenderBitmapComplete(Bitmap _result) {
                                                    try {
                                                        saveBitmapFromView(false, getRvMonth(), 0);
                                                    } catch (Throwable ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    try {
                                                        goToEventsScreen(year, month, day);
                                                    } catch (Throwable ex) {
                                                        ex.printStackTrace();
                                                    }
                                                }
                                            });
                                            // The save runs first. The snapshot and the events
                                            // screen follow in its callback.
                                            saveProjectTask.execute();
                                        }
                                    } else {
                                        Log.i(TAG, "onClickDayItem: doesn't support event!");
                                    }
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void onClickPrintItem(int position, PrintItem printItem) {

                            }
                        });
                    }
                });
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            getRvMonth().addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (waitingForTemplateChangingView) {
                        // Each page is counted as one screen width, so page 3 on a 1080-pixel
                        // screen gives 3240. Only an exact match with the list's horizontal offset
                        // opens the layout panel.
                        int targetScrolledX = userSelectedIndex * getResources().getDisplayMetrics().widthPixels;
                        if (targetScrolledX == recyclerView.computeHorizontalScrollOffset()) {
                            getButtonLayout().performClick();

                            // The waiting flag is cleared one second after the panel opens.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    waitingForTemplateChangingView = false;
                                }
                            }, 1000);
                        }
                        Log.i(TAG, "onScrolled: userSelectedIndex: " + userSelectedIndex + ", targetScrolledX: " + targetScrolledX + ", recyclerView.computeHorizontalScrollOffset(): " + recyclerView.computeHorizontalScrollOffset());
                    }
                }

                // Runs on every scroll state change, not only when scrolling stops. It closes
                // panels, syncs the page index and snapshot, and refreshes the buttons.
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                    super.onScrollStateChanged(recyclerView, state);

                    if (!waitingForTemplateChangingView) { // ignore hide call when redirect to the right page
                        hideAllDropDownView();
                    }

                    try {
                        // The snapped view gives the settled page. If no view is found,
                        // getPosition throws, the catch below takes it, and nothing further runs
                        // for this event.
                        View view = snapHelper.findSnapView(layoutManager);
                        int newSufaceIndex = layoutManager.getPosition(view);
                        Log.i(TAG, "onScrollStateChanged: newSufaceIndex: " + newSufaceIndex + ", currentMonthIndex: " + currentMonthIndex);
                        if (newSufaceIndex != currentMonthIndex) {

                            try{
                                // A pending refresh after a template download rebinds the page
                                // being entered, then the flag is cleared.
                                if (needToRefresh && monthEditAdapter != null) {
                                    monthEditAdapter.notifyItemChanged(newSufaceIndex);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            needToRefresh = false;

                            currentMonthIndex = newSufaceIndex;

                            // sync tab layout
                            selectTabByScrolling = true;
                            // select calls onTabSelected synchronously, and the flag makes that
                            // handler skip scrolling back.
                            getTabLayout().getTabAt(currentMonthIndex).select();
                            selectTabByScrolling = false;

                            // sync the background picker with the current page
                            try {
                                // The picker selection follows the new page: index 0 for an
                                // automatic background, the matching swatch for a colour, and
                                // index 1 for a graphic.
                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                                    Log.i(TAG, "onScrollStateChanged: Auto bg, currentMonthIndex: " + currentMonthIndex);
                                    // select auto template page options
                                    colorPickerAdapter.setSelectedIndex(0);
                                } else if (IxriTraUiEngine.getInstance().isColorPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                                    int backgroundColor = IxriTraUiEngine.getInstance().getColorPageBackground(MonthEditActivity.this, currentMonthIndex, false);
                                    Log.i(TAG, "onScrollStateChanged: Color bg, backgroundColor: " + backgroundColor + ", currentMonthIndex: " + currentMonthIndex);
                                    colorPickerAdapter.setSelectedIndexByColor(backgroundColor);
                                } else {
                                    Log.i(TAG, "onScrollStateChanged: Graphic bg, currentMonthIndex: " + currentMonthIndex);
                                    colorPickerAdapter.setSelectedIndex(1);
                                }
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }

                        }

                        // refresh the snapshot of the month list
                        try {
                            if (getRvMonth() != null) {
                                // The snapshot is refreshed on every state change, 200 ms later.
                                saveBitmapFromView(false, getRvMonth(), 200);
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        updateButtonStatus();
                        Log.i(TAG, "onScrollStateChanged: state = " + state);
                        // State 0 is RecyclerView.SCROLL_STATE_IDLE, so the events help is offered
                        // once scrolling has settled.
                        if (state == 0) {
                            startHelpForEvents();
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // A tab pick first stores the cover captions, then scrolls to the tab's page.
            getTabLayout().addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    try {
                    Log.i(TAG, "onTabSelected: selectTabByScrolling: " + selectTabByScrolling);
                        updateTextElement();
                        if (!selectTabByScrolling) {
                            // Only picks made by the user scroll the list. Picks made by the
                            // scroll sync have the flag set.
                            getRvMonth().smoothScrollToPosition(tab.getPosition());
                        }
                        selectTabByScrolling = false;
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    // TabLayout has number of tab = number of surface
    private void initTabLayout() {
        // Adds one tab per adapter item, each with the same custom view, then selects the current
        // page's tab. A single page hides the dots.
        try {
            int numOfSurface = monthEditAdapter.getItemCount();
            Log.i(TAG, "initTabLayout: numOfSurface: " + numOfSurface);
            for(int i = 0; i < numOfSurface; i ++) {
                getTabLayout().addTab(getTabLayout().newTab());
            }
            for (int i = 0; i < getTabLayout().getTabCount(); i++) {
                TabLayout.Tab tab = getTabLayout().getTabAt(i);
                tab.setIcon(R.drawable.tab_selector);
                if(tab != null) tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
            }
            // highlight current page
            getTabLayout().getTabAt(currentMonthIndex).select();

            // hide tab layout if there is only one page
            if (monthEditAdapter.getItemCount() <= 1) {
                getTabLayout().setVisibility(View.GONE);
            } else {
                getTabLayout().setVisibility(View.VISIBLE);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    private void startCheckoutActivity() {
        // Without a signed-in user, the sign-in screen opens with REQUEST_CODE_LOGIN, and
        // onActivityResult opens checkout after a successful sign-in. With a user, checkout opens
        // directly with action "ACTION_ADD_ITEM" and the project id under "project.id".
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
            hideAllDropDownView();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every getter follows this pattern: look the view up on first use or after the weak reference
     * has been cleared, and return null if the layout lacks the id.
     */
    public ConstraintLayout getRootLayout() {
        if (rootLayout == null || rootLayout.get() == null) {
            this.rootLayout = new WeakReference<>((ConstraintLayout) findViewById(R.id.rootLayout));
        }
        return this.rootLayout.get();
    }

    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null) {
            this.ivBack = new WeakReference<>((ImageView) findViewById(R.id.ivBack));
        }
        return ivBack.get();
    }

    public TextView getButtonCart() {
        if (tvCart == null || tvCart.get() == null) {
            this.tvCart = new WeakReference<>((TextView) findViewById(R.id.tvCart));
        }
        return tvCart.get();
    }

    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            this.tabDots = new WeakReference<>((TabLayout) findViewById(R.id.tabDots));
        }
        return this.tabDots.get();
    }

    public ConstraintLayout getButtonEvents() {
        if (frm_events == null || frm_events.get() == null) {
            this.frm_events = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_events));
        }
        return this.frm_events.get();
    }

    public ConstraintLayout getButtonEditPhoto() {
        if (frm_edit_photo == null || frm_edit_photo.get() == null) {
            this.frm_edit_photo = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_edit_photo));
        }
        return this.frm_edit_photo.get();
    }

    public ConstraintLayout getButtonPreview() {
        if (frm_preview == null || frm_preview.get() == null) {
            this.frm_preview = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_preview));
        }
        return this.frm_preview.get();
    }

    public RecyclerView getRvMonth() {
        if (rvMonth == null || rvMonth.get() == null) {
            this.rvMonth = new WeakReference<>((RecyclerView) findViewById(R.id.rvMonth));
        }
        return this.rvMonth.get();
    }

    public ConstraintLayout getFrmPreview2D() {
        if (frmPreview2D == null || frmPreview2D.get() == null) {
            this.frmPreview2D = new WeakReference<>((ConstraintLayout) findViewById(R.id.frmPreview2D));
        }
        return this.frmPreview2D.get();
    }

    public ImageView getButtonClosePreview2D() {
        if (ivActionbarClose2D == null || ivActionbarClose2D.get() == null) {
            this.ivActionbarClose2D = new WeakReference<>((ImageView) findViewById(R.id.ivActionbarClose2D));
        }
        return ivActionbarClose2D.get();
    }

    public Button getButtonNextPreview() {
        if (btnNextPreview == null || btnNextPreview.get() == null) {
            this.btnNextPreview = new WeakReference<>((Button) findViewById(R.id.btnNextPreview));
        }
        return btnNextPreview.get();
    }

    public TextView getButtonNextPreview2D() {
        if (tvCartPreview2D == null || tvCartPreview2D.get() == null) {
            this.tvCartPreview2D = new WeakReference<>((TextView) findViewById(R.id.tvCartPreview2D));
        }
        return tvCartPreview2D.get();
    }

    public ConstraintLayout getButtonFont() {
        if (frm_font_button == null || frm_font_button.get() == null) {
            this.frm_font_button = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_font_button));
        }
        return frm_font_button.get();
    }

    public ConstraintLayout getButtonBackground() {
        if (frm_background_button == null || frm_background_button.get() == null) {
            this.frm_background_button = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_background_button));
        }
        return frm_background_button.get();
    }

    public ViewPager getViewPagerFont() {
        if (view_pager_font == null || view_pager_font.get() == null) {
            this.view_pager_font = new WeakReference<>((ViewPager) findViewById(R.id.view_pager_font));
        }
        return this.view_pager_font.get();
    }

    public ImageView getButtonFontPagerArrowLeft() {
        if (iv_font_pager_arrow_left == null || iv_font_pager_arrow_left.get() == null) {
            this.iv_font_pager_arrow_left = new WeakReference<>((ImageView) findViewById(R.id.iv_font_pager_arrow_left));
        }
        return iv_font_pager_arrow_left.get();
    }

    public ImageView getButtonFontPagerArrowRight() {
        if (iv_font_pager_arrow_right == null || iv_font_pager_arrow_right.get() == null) {
            this.iv_font_pager_arrow_right = new WeakReference<>((ImageView) findViewById(R.id.iv_font_pager_arrow_right));
        }
        return iv_font_pager_arrow_right.get();
    }

    public ConstraintLayout getFontChangingView() {
        if (frm_font_changing_view == null || frm_font_changing_view.get() == null) {
            this.frm_font_changing_view = new WeakReference<>((ConstraintLayout) findViewById(R.id.frm_font_changing_view));
        }
        return frm_font_changing_view.get();
    }


    public ConstraintLayout getBackgroundChangingView() {
        if (frm_background_changing_view == null || frm_background_changing_view.get() == null) {
            frm_background_changing_view = new WeakReference<>(findViewById(R.id.frm_background_changing_view));
        }
        return frm_background_changing_view.get();
    }
    public RecyclerView getRvBackground() {
        if (rv_background == null || rv_background.get() == null) {
            rv_background = new WeakReference<>(findViewById(R.id.rv_background));
        }
        return rv_background.get();
    }
    public FloatingActionButton getButtonGallery() {
        if (ivGalleryButton == null || ivGalleryButton.get() == null) {
            ivGalleryButton = new WeakReference<>(findViewById(R.id.ivGalleryButton));
        }
        return ivGalleryButton.get();
    }
    public LinearLayout getFrmTop1stButtons() {
        if (frm_top_1st_buttons == null || frm_top_1st_buttons.get() == null) {
            frm_top_1st_buttons = new WeakReference<>(findViewById(R.id.frm_top_1st_buttons));
        }
        return frm_top_1st_buttons.get();
    }
    public View getUnderlineTop1stButtons() {
        if (underline_top_1st_buttons == null || underline_top_1st_buttons.get() == null) {
            underline_top_1st_buttons = new WeakReference<>(findViewById(R.id.underline_top_1st_buttons));
        }
        return underline_top_1st_buttons.get();
    }
    public ConstraintLayout getButtonCaption() {
        if (frm_caption_button == null || frm_caption_button.get() == null) {
            frm_caption_button = new WeakReference<>(findViewById(R.id.frm_caption_button));
        }
        return frm_caption_button.get();
    }
    public ConstraintLayout getButtonLayout() {
        if (frm_layout_button == null || frm_layout_button.get() == null) {
            frm_layout_button = new WeakReference<>(findViewById(R.id.frm_layout_button));
        }
        return frm_layout_button.get();
    }
    public ConstraintLayout getLayoutChangingView() {
        if (frm_layout_changing_view == null || frm_layout_changing_view.get() == null) {
            frm_layout_changing_view = new WeakReference<>(findViewById(R.id.frm_layout_changing_view));
        }
        return frm_layout_changing_view.get();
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
    /**
     * Container passed to ZoomUtilsV26 together with the month list.
     */
    public View getViewCalendarEdit() {
        if (vCalendarEdit == null || vCalendarEdit.get() == null) {
            vCalendarEdit = new WeakReference<>(findViewById(R.id.vCalendarEdit));
        }
        return vCalendarEdit.get();
    }
    /**
     * Main area whose measured size becomes the page size given to MonthEditAdapter.
     */
    public View getViewMainArea(){
        if (vMainArea == null || vMainArea.get() == null) {
            vMainArea = new WeakReference<>(findViewById(R.id.vMainArea));
        }
        return vMainArea.get();
    }

    /**
     * Runs on SaveProjectTask's worker thread with a null callback. It stores the cover captions,
     * drops print items with empty paths from the saved list, moves the project state, and redraws
     * the cover image when anything is left to save. For example, 13 items with 2 empty paths
     * saves 11. Failures are caught and printed.
     */
    private void saveProject(final RenderCallback renderCallback) {
        try {
            Log.i(TAG, "saveProject: state = " + project.getState());
            try {
                if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                    updateTextElement();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            // printItems keeps every slot, empty ones included, because the adapter and the picker
            // index into it by position. Only the copy is filtered.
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

            // With nothing left to save, a stored project becomes DELETED. A NEW project stays
            // unsaved, and no cover is drawn.
            if (toSave.isEmpty()) {
                if (project.getState() != PrintProject.State.NEW) {
                    project.setState(PrintProject.State.DELETED);
                    PrintProjectDatabaseHelper.updateProject(project, MonthEditActivity.this);
                }
            } else {
                // A NEW project is inserted and any other is updated. Both end SAVED before the
                // cover is drawn.
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, MonthEditActivity.this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, MonthEditActivity.this);
                }
                Log.i(TAG, "saveProject: project.getId: " + project.getId());
                // The cover is redrawn on every save that has items.
                createProjectCoverForCalendar();
                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Decodes print item printItemIndex into userBitmap. The width is 256 when the manifest flag
     * "enable.smallscreen.halfbitmap" is set on a low-resolution device, else 512, and doubles for
     * panoramas. The bitmap comes from the image cache under path, width and filter, or is
     * decoded, filtered and cached. It is then cropped to the item's crop rect and rotated or
     * flipped.
     */
    private void setUserImage(int printItemIndex, boolean updatePO) {
        try {
            Log.i(TAG, "setUserImage: currentItem: " + printItemIndex);
            // The previous bitmap is recycled before a new one is made.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }
            PrintItem item = printItems.get(printItemIndex);
            if (item != null && item.getPath() != null) {
                boolean isDownSample = false;
                long startTime = System.currentTimeMillis();
                String filePath = item.getPath();
                String filterId = item.getFilterName();
                try {

                    ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if (applicationInfo.metaData != null) {
                        isDownSample = applicationInfo.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                // A panorama on a normal device is decoded 1024 pixels wide.
                int newWidth = (isDownSample && ImageViewUtils.isLowResolutionDevice(this)) ? 256 : 512;
                // panorama images are decoded at double width
                if (ImageViewUtils.isPanoramaImage(this, item.getPath())) {
                    newWidth = newWidth * 2;
                }
                Log.i(TAG, "setUserImage: newWidth: " + newWidth + ", filePath: " + filePath);
                // The cache key is the path, the width and the filter name joined by "_", so the
                // same photo at another width or filter gets its own entry.
                String id = filePath + "_" + newWidth + "_" + filterId;
                userBitmap = ImageViewUtils.getImageCache(this).getSync(id, newWidth);
                Log.d(TAG, "setUserImage: id: " + id + ", userBitmap: " + userBitmap + " filePath: " + filePath);

                if (userBitmap != null) {
                    Log.i(TAG, "setUserImage: original with filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                } else {
                    userBitmap = MediaUtils.decodeImageFile(this, filePath, newWidth);
                    Log.i(TAG, "setUserImage: original timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                    // Only the autofix, grayscale and sepia names apply a filter. Any other name
                    // leaves the decoded image as it is.
                    if (filterId != null) {
                        if (filterId.equalsIgnoreCase(MvEffects.Type.AUTOFIX.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.AUTOFIX);
                        } else if (filterId.equalsIgnoreCase(MvEffects.Type.GRAYSCALE.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.GRAYSCALE);
                        } else if (filterId.equalsIgnoreCase(MvEffects.Type.SEPIA.getName())) {
                            userBitmap = MvEffects.applyFilter(userBitmap, MvEffects.Type.SEPIA);
                        }
                    }
                    // The filtered result is cached, so the next call with the same key skips
                    // decoding and filtering.
                    if (userBitmap != null) {
                        Log.i(TAG, "setUserImage: >> cache");
                        ImageViewUtils.getImageCache(this).push(id, newWidth, userBitmap);
                    }

                    Log.i(TAG, "setUserImage: filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                }

                try {
                    // The crop rect is in 0..1 units of the bitmap. On a 1000x800 bitmap, the rect
                    // 0.1, 0.2, 0.9, 0.8 gives x 100, y 160, width 800 and height 480.
                    RectF tempRect = item.getCropRect();
                    int x = (int) (tempRect.left * userBitmap.getWidth());
                    int y = (int) (tempRect.top * userBitmap.getHeight());
                    int width = (int) ((tempRect.right - tempRect.left) * userBitmap.getWidth());
                    int height = (int) ((tempRect.bottom - tempRect.top) * userBitmap.getHeight());
                    userBitmap = Bitmap.createBitmap(userBitmap, x, y, width, height);
                    Log.i(TAG, "setUserImage: crop timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                try {
                    // prepareMatrix builds the item's rotation and flip for the whole bitmap. If
                    // this step fails, the cropped bitmap is kept unrotated.
                    Matrix matrix = IxriTraUiEngine.prepareMatrix(new RectF(0, 0, 1, 1), userBitmap.getWidth(), userBitmap.getHeight(), item.getRotation(), item.isFlip(), userBitmap.getWidth(), userBitmap.getHeight());
                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                    Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                boolean isRotate = item.getRotation() == 90 || item.getRotation() == 270;
                Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Returns the last asset of type "mask" in the first overlay. It is decoded from the files
     * directory if it was downloaded there, otherwise from the bundled assets under "masks/".
     * Returns null when none loads.
     */
    private Bitmap getOverlayMask() {
        Bitmap maskBitmap = null;
        try {
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                List<Asset> assets = overlays.get(0).getAssets();
                for (Asset a : assets) {
                    if (a.getType().equals("mask")) {
                        File file = new File(getFilesDir(), a.getSource());
                        if (file.exists()) {
                            maskBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try (InputStream inputStream = getAssets().open("masks/" + a.getSource())) {
                                maskBitmap = BitmapFactory.decodeStream(inputStream);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return maskBitmap;
    }

    /**
     * Captures view into a JPEG stored under the project id, named "MonthEdit_" plus the current
     * page index, after delay ms. A project still in state NEW is first saved by another
     * SaveProjectTask, and the capture happens in that task's callback.
     */
    private void saveBitmapFromView(boolean forceSave, View view, long delay) {
        try {
            String fileName = "MonthEdit_" + currentMonthIndex;
            if (view != null) {
                if (project.getState() == PrintProject.State.NEW) {
                    new SaveProjectTask(new RenderCallback() {
                        @Override
                        public void onRenderBitmapComplete(Bitmap bitmap) {
                            CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, project.getId() + "", fileName, delay);
                        }
                    }).execute();
                } else {
                    CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, project.getId() + "", fileName, delay);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Opens EventsEditActivity for a month page, with year, month and day each clamped at 0. Pages
     * past numOfMonth - strategyOffset do nothing.
     */
    private void goToEventsScreen(int year, int month, int day) {
        try {
            if (currentMonthIndex <= numOfMonth - strategyOffset) {
                Log.i(TAG, "goToEventsScreen+, currentMonthIndex: " + currentMonthIndex + ", numOfMonth: " + numOfMonth + ", year: " + year + ", month: " + month + ", day: " + day);
                Intent intent = new Intent(MonthEditActivity.this, EventsEditActivity.class);
                intent.putExtra("project_id", project.getId());
                intent.putExtra("selected_year", Math.max(0, year));
                intent.putExtra("selected_month", Math.max(0, month));
                intent.putExtra("selected_day", Math.max(0, day));
                intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_CALENDAR_EVENT_EDIT);
                startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_CALENDAR_EVENT_EDIT);
                hideAllDropDownView();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Maps the current surface to a photo index through Utils, clamps it to the range 0 to
     * printItems.size(), and opens the photo editor there. onActivityResult maps the returned
     * index back to a page.
     */
    private void goToPhotoEditScreen() {
        try {
            int printItemIndex = Utils.getPhotoIndexForSurface(this, currentMonthIndex + strategyOffset);
            printItemIndex = Math.max(0, Math.min(printItemIndex, printItems.size()));

            Log.i(TAG, "goToPhotoEditScreen+, printItemIndex: " + printItemIndex);
            Intent intent = new Intent(MonthEditActivity.this, EditPhotosActivityV2.class);
            intent.putExtra("project_id", project.getId());
            intent.putExtra("current_item", printItemIndex);
            intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_CALENDAR_PHOTO_EDIT);
            startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_CALENDAR_PHOTO_EDIT);
            hideAllDropDownView();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            Log.i(TAG, "onActivityResult: requestCode: " + requestCode);
            switch (requestCode) {
                case EditPhotosActivityV2.REQUEST_CODE_CALENDAR_EVENT_EDIT:
                case EditPhotosActivityV2.REQUEST_CODE_CALENDAR_PHOTO_EDIT: {
                    // Editor results reload the project by the returned id and replace printItems.
                    // If the reloaded project has no items, the screen is left untouched.
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            long projectId = data.getLongExtra("project_id", -1);
                            project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                            Log.i(TAG, "onActivityResult: projectId: " + projectId + ", project: " + project);
                            if (project != null && project.getPrintItems() != null && project.getPrintItems().size() > 0) {
                                printItems.clear();
                                printItems.addAll(project.getPrintItems());
                                monthEditAdapter.updatePrintItems(printItems, true);
                                if (requestCode == EditPhotosActivityV2.REQUEST_CODE_CALENDAR_EVENT_EDIT) {
                                    // The returned index plus 1 minus strategyOffset gives the
                                    // page, so 2 with offset 1 lands on page 2.
                                    currentMonthIndex = (data.getIntExtra("current_item", 0) + 1) - strategyOffset;
                                } else {
                                    // The photo editor returns a photo index. It is mapped back to
                                    // its surface and shifted by strategyOffset to a page
                                    // position.
                                    currentMonthIndex = Utils.getSurfaceIndexFromPhotoIndex(this, data.getIntExtra("current_item", 0)) - strategyOffset;
                                }
                                Log.i(TAG, "onActivityResult: currentMonthIndex: " + currentMonthIndex);
                                try {
                                    // For the last page, the list and tabs first move to the page
                                    // before it, then to the target below.
                                    if (currentMonthIndex == monthEditAdapter.getItemCount() - 1) {
                                        getRvMonth().scrollToPosition(Math.max(0, currentMonthIndex - 1));
                                        getTabLayout().getTabAt(Math.max(0, currentMonthIndex - 1)).select();
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                getRvMonth().scrollToPosition(currentMonthIndex);
                                getTabLayout().getTabAt(currentMonthIndex).select();
                            }
                        }
                    }
                    break;
                }
                // A picker result fills the current month's photo slots.
                case EditPhotosActivityV2.REQUEST_CODE_ADD: {
                    try {
                        List<String> photos = null;
                        if (data != null) {
                            photos = data.getStringArrayListExtra("photos");

                            try {
                                // For month 0 of a calendar whose template has a cover photo, the
                                // picked list is replaced by the single cover photo. If ixriTra
                                // is null, the exception is caught and the original list is kept.
                                if (ixriTra.getSourceCollectionId() != null && currentMonthIndex == 0 && ProductUtils.isCoverPhotoInCalendar(this, templateResponse)) {
                                        photos = new ArrayList<>();
                                        String coverPhoto = data.getStringExtra("cover_photo");
                                        Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD coverPhoto: " + coverPhoto);
                                        if (coverPhoto != null) {
                                            photos.add(coverPhoto);
                                        }
                                 }
                                 else {
                                    Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD currentMonthIndex: " + currentMonthIndex);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // The picked paths are written in order into numOfPhotosInCurrentMonth
                            // slots starting at preSelectedPhotoStartIndex. If fewer paths arrive,
                            // the index error is caught, the remaining slots keep their old paths,
                            // and the adapter is not refreshed.
                            if (photos != null) {
                                Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD photos.size: " + photos.size() + ", preSelectedPhotoStartIndex: " + preSelectedPhotoStartIndex);
                                int index = 0;
                                for (int i = preSelectedPhotoStartIndex; i < preSelectedPhotoStartIndex + numOfPhotosInCurrentMonth; i++) {
                                    Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD photoIndex: " + i + ", currentMonthIndex: " + currentMonthIndex);
                                    printItems.get(i).setPath(photos.get(index));
                                    // The crop target index is the current page when the template
                                    // has a cover photo, and one less otherwise.
                                    if (!ProductUtils.isCoverPhotoInCalendar(this, templateResponse)) {
                                        setCropRect(printItems.get(i), currentMonthIndex - 1);
                                    } else {
                                        setCropRect(printItems.get(i), currentMonthIndex);
                                    }
                                    // Face detection then moves each new crop onto the faces and
                                    // redraws the current page.
                                    checkFaces(printItems.get(i),currentMonthIndex);
                                    index++;
                                }
                                monthEditAdapter.updatePrintItems(printItems, true);
                            } else {
                                Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD photos is null!");
                            }
                        } else {
                            Log.i(TAG, "onActivityResult: REQUEST_CODE_ADD data is null!");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case EditPhotosActivityV2.REQUEST_CODE_LOGIN:
                    // After a successful sign-in, checkout opens with the same action and extras
                    // as startCheckoutActivity.
                    if (resultCode == Activity.RESULT_OK) {
                        Intent intent = new Intent(this, CheckoutActivity.class);
                        intent.setAction("ACTION_ADD_ITEM");
                        intent.putExtra("project.id", project.getId());
                        startActivityForResult(intent, EditPhotosActivityV2.REQUEST_CODE_NEXT);
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Draws the project's list cover: a 1080x1080 canvas in the edit background colour, with the
     * cover surface fitted into the central 75 percent, written to the project's cover file.
     */
    private void createProjectCoverForCalendar() {
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");
            int canvasWidth = 1080;
            int canvasHeight = 1080;
            int bgColor = getResources().getColor(R.color.colorEditPageBG, null);
            Bitmap canvasBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas();
            bitmapCanvas.setBitmap(canvasBitmap);
            bitmapCanvas.drawColor(bgColor);

            float realWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float realHeightMM = ProductUtils.getHeightMMForProductCover(product);

            try {
                // For a cover that is not single, the size doubles along its direction: height for
                // "ttb" or "btt", width for "ltr" or "rtl".
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb") || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        realHeightMM *= 2;
                    } else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr") || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        realWidthMM *= 2;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: product width = " + realWidthMM + " height = " + realHeightMM);
            TargetV2 surfaceTarget = new TargetV2();
            // The longer side gets 0.75 of the canvas and the other side keeps the ratio. 300 by
            // 200 mm gives width 0.75 and height 0.5, then x 0.125 and y 0.25 to centre it.
            if (realWidthMM > realHeightMM) {
                surfaceTarget.setWidth(0.75f);
                surfaceTarget.setHeight(realHeightMM * 0.75f / realWidthMM);
            } else {
                surfaceTarget.setHeight(0.75f);
                surfaceTarget.setWidth(realWidthMM * 0.75f / realHeightMM);
            }
            surfaceTarget.setX(0.5f - surfaceTarget.getWidth() * 1.0f / 2);
            surfaceTarget.setY(0.5f - surfaceTarget.getHeight() * 1.0f / 2);
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            if (ixriTra != null) {
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                if (templateResponse != null) {
                    //Draw surface canvas with template
                    int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                    // The surface is drawn at screen width with the same ratio. A 1080-pixel
                    // screen and that 0.75 by 0.5 target give 1080 by 720.
                    int surfaceHeight = (int)(surfaceWidth * ((surfaceTarget.getHeight() * 1.0f) / (surfaceTarget.getWidth() * 1.0f)));
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                    Canvas surfaceCanvas = new Canvas();
                    surfaceCanvas.setBitmap(bitmapSurface);
                    drawCoverSurfaceWithTemplate(templateResponse, surfaceCanvas);

                    Rect surfaceTargetRect = new Rect();
                    // Both axes are scaled by canvasWidth, which equals canvasHeight here. The
                    // example target becomes 135, 270, 945, 810.
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * canvasWidth);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * canvasWidth);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * canvasWidth);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * canvasWidth);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);
                    if (bitmapSurface != null) {
                        bitmapCanvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    }
                } else {
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                }
            } else {
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }

            // The cover is written even without a template or ixriTra; it then holds only the
            // background color. It is saved as JPEG at quality 90.
            try {
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverFile);
                canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Paints a template's cover or page design onto surface. It fills the background colour, then
     * draws the assets in z-index order by type: IMAGE from the template folder, PHOTO from the
     * project's print items with an optional mask, TEXT from caption pages or the template's own
     * text, and QR from a generated file. Positions are relative 0..1 boxes scaled to the canvas.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse getTemplateResponse, Canvas surface) {
        try {
            Log.i(TAG, "drawCoverSurfaceWithTemplate:");

            if (surface == null) {
                return;
            }
            {
                Paint paintSurfaceBGnew = null;
                if (product != null && getTemplateResponse != null) {
                    String surfaceBGColor = null;
                    // The cover's background colour is used when the template includes the cover
                    // and defines one. Otherwise the pages' colour is used if set. A colour that
                    // fails to parse is skipped.
                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getCover().getBackgroundColor();
                    } else {
                        if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                            surfaceBGColor = getTemplateResponse.getPages().getBackgroundColor();
                        }
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if (surfaceBGColor != null) {
                        try {
                            paintSurfaceBGnew = new Paint();
                            paintSurfaceBGnew.setColor(Color.parseColor(surfaceBGColor));
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBGnew.getColor());
                            surface.drawRect(new Rect(0, 0, surface.getWidth(), surface.getHeight()), paintSurfaceBGnew);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }

                // Assets come from the cover when it is part of the template, else from the pages.
                // With no assets, nothing more is drawn.
                List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = new ArrayList<>();
                if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                    assets = getTemplateResponse.getCover().getAssets();
                    assets = Utils.sortAssetsByzIndex(this, assets);
                } else {
                    if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                        assets = getTemplateResponse.getPages().getAssets();
                        assets = Utils.sortAssetsByzIndex(this, assets);
                    }
                }

                if (assets == null) {
                    return;
                }

                if (assets.size() <= 0) {
                    return;
                }

                // Strategy 0 means the cover is in the template, and every asset shows. Strategy 1
                // shows only the assets that belong to surface 1.
                int targetStrategy = 1;
                if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                    targetStrategy = 0;
                }

                int photoIndex = -1;
                int textIndex = -1;

                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                    {
                        boolean assetShow = false;
                        if (targetStrategy != 0) {
                            int cycle = 0;
                            if (asset.getCycle() != null) {
                                cycle = asset.getCycle();
                            }
                            // An asset shows directly when its strategy list contains the target.
                            if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                                assetShow = true;
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy);
                            } else {
                                {
                                    if (asset.getCyclable() != null && asset.getCyclable()) {
                                        if (asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                                            // The running cycle total restarts for each strategy
                                            // value. The break only leaves the while loop, but
                                            // assetShow stays true.
                                            for (int strategy : asset.getStrategy()) {
                                                // Strategy 0 with cycle 1 reaches 1 on the first
                                                // test and shows. Strategy 0 with cycle 2 starts at
                                                // 2, past the target, so the loop body never runs.
                                                cycle = asset.getCycle();
                                                while (targetStrategy >= (strategy + cycle)) {
                                                    try {
                                                        if (targetStrategy == (strategy + cycle)) {
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                                            assetShow = true;
                                                            break;
                                                        } else {
                                                            cycle += asset.getCycle();
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            assetShow = true;
                        }

                        // a failure while drawing one asset does not stop the others
                        try {
                            if (assetShow && asset != null) {
                                if (asset.getType() != null && asset.getType().equalsIgnoreCase("IMAGE")) {
                                    // Relative box times canvas size: a left of 0.1 on a
                                    // 1080-pixel canvas is 108.
                                    int left = (int) (asset.getTarget().getRelative().getLeft() * surface.getWidth());
                                    int top = (int) (asset.getTarget().getRelative().getTop() * surface.getHeight());
                                    int right = (int) (asset.getTarget().getRelative().getRight() * surface.getWidth());
                                    int bottom = (int) (asset.getTarget().getRelative().getBottom() * surface.getHeight());
                                    Rect targetRect = new Rect(left, top, right, bottom);

                                    Target target = asset.getTarget();
                                    Bitmap bitmapPageElement = null;
                                    // Only the file name of the first resized source, or else of
                                    // the original, is used. The file is read from the template's
                                    // folder, and the image is skipped if the file is absent.
                                    if (asset.getSource() != null && (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0)) {
                                        String fileURL = asset.getSource().getResized().get(0);
                                        File fileResized = new File(fileURL);
                                        String fileName = fileResized.getName();
                                        File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                        File file = new File(folder, fileName);
                                        if (file.exists()) {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + file.getAbsolutePath());
                                            bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        }
                                    } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                        String fileURL = asset.getSource().getOriginal();
                                        File fileResized = new File(fileURL);
                                        String fileName = fileResized.getName();
                                        File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                        File file = new File(folder, fileName);
                                        if (file.exists()) {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + file.getAbsolutePath());
                                            bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        }
                                    }
                                    if (bitmapPageElement != null) {
                                        try {
                                            // Orientation 3 turns the element by 180 degrees.
                                            if (asset.getSource().getOrientation() == 3) {
                                                // Rotate clockwise
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(180);
                                                bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                            }
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        {
                                            // With a target background colour, the image is first
                                            // drawn over a filled bitmap of its own size, so its
                                            // transparent parts show that colour.
                                            if (target.getBackgroundColor() != null) {
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + target.getBackgroundColor());
                                                Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                                Canvas c = new Canvas(bitmapWithBG);
                                                c.drawColor(Color.parseColor(target.getBackgroundColor()));
                                                c.drawBitmap(bitmapPageElement, null, new Rect(0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight()), null);
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                                surface.drawBitmap(bitmapWithBG, null, targetRect, null);
                                            } else {
                                                surface.drawBitmap(bitmapPageElement, null, targetRect, null);
                                            }
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                        }
                                    } else {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                                    }
                                } else {
                                    if (assetShow && asset != null) {
                                        if (asset.getType() != null && asset.getType().equalsIgnoreCase("PHOTO")) {
                                            // photoIndex counts the PHOTO assets shown and selects
                                            // the print item at the same index. Assets past the
                                            // end of printItems draw nothing.
                                            photoIndex ++;

                                            if (printItems.size() > photoIndex) {
                                                PrintItem printItem = printItems.get(photoIndex);

                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());

                                                // setUserImage replaces userBitmap, and the draw
                                                // below uses the new value.
                                                setUserImage(photoIndex, false);

                                                if(userBitmap != null) {
                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

                                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                                    // The photo's box comes from ProductUtils for this
                                                    // photo index, not from the asset's own target.
                                                    Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(MonthEditActivity.this, photoIndex, assets);
                                                    if (photoTargetFromTemplate != null) {
                                                        Relative relative = photoTargetFromTemplate.getRelative();
                                                        if (relative != null) {
                                                            int left = (int) (relative.getLeft() * surface.getWidth());
                                                            int top = (int) (relative.getTop() * surface.getHeight());
                                                            int right = (int) (relative.getRight() * surface.getWidth());
                                                            int bottom = (int) (relative.getBottom() * surface.getHeight());
                                                            Rect targetRect = new Rect(left, top, right, bottom);
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                                            Paint mMaskPaint = new Paint();
                                                            Bitmap bitmapMask = null;
                                                            // mask
                                                            if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                                                // The mask is looked up by file name in the template
                                                                // folder. A missing file leaves the photo unmasked.
                                                                if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {
                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                                                    String fileURL = photoTargetFromTemplate.getMask().getSource();
                                                                    File fileResized = new File(fileURL);
                                                                    String fileName = fileResized.getName();

                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId()) + ", fileName: " + fileName);
                                                                    File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                                                    File fileMask = new File(folder, fileName);
                                                                    if (fileMask.exists()) {
                                                                        bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                                    } else {
                                                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask is not exist!");
                                                                    }
                                                                } else {
                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                                                }
                                                            }

                                                            try {
                                                                if (asset.getSource().getOrientation() == 3) {
                                                                    // Rotate clockwise
                                                                    Matrix matrix = new Matrix();
                                                                    matrix.postRotate(180);
                                                                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                                                                }
                                                            } catch (Throwable throwable) {
                                                                throwable.printStackTrace();
                                                            }

                                                            // An unmasked photo is drawn straight into its box.
                                                            if (bitmapMask == null) {
                                                                surface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                            } else {
                                                                // A masked photo is drawn in a separate layer.
                                                                // DST_IN then keeps photo pixels only where the mask
                                                                // is opaque, and restore merges the layer back onto
                                                                // the surface.
                                                                surface.save();
                                                                surface.saveLayer(0, 0, surface.getWidth(), surface.getHeight(), paintSurfaceBGnew);
                                                                surface.rotate(0, targetRect.centerX(), targetRect.centerY());
                                                                surface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                                mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                                                surface.drawBitmap(bitmapMask, null, targetRect, mMaskPaint);
                                                                surface.restore();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            if (assetShow && asset != null) {
                                                if (asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());

                                                    // textIndex counts the TEXT assets shown. Adding 100
                                                    // gives the caption page index that
                                                    // updateTextElement writes for the cover, so the
                                                    // second text reads page 101.
                                                    textIndex ++;

                                                    int pageIndex = textIndex + 100;

                                                    Rect textRect = new Rect();
                                                    textRect.left = (int) (asset.getTarget().getRelative().getLeft() * surface.getWidth());
                                                    textRect.top = (int) (asset.getTarget().getRelative().getTop() * surface.getHeight());
                                                    textRect.right = (int) (asset.getTarget().getRelative().getRight() * surface.getWidth());
                                                    textRect.bottom = (int) (asset.getTarget().getRelative().getBottom() * surface.getHeight());

                                                    int rotate = 0;
                                                    try {
                                                        if (asset.getSource().getOrientation() == 3) {
                                                            rotate = 180;
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    // Text colour is the cover font colour for an
                                                    // included cover, else the pages font colour, else
                                                    // black.
                                                    int color = Color.BLACK;
                                                    try {
                                                        if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover() != null && getTemplateResponse.getCover().getFont() != null && getTemplateResponse.getCover().getFont().getColor() != null) {
                                                            color = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                                                        } else {
                                                            if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getFont() != null && getTemplateResponse.getPages().getFont().getColor() != null) {
                                                                color = Color.parseColor(getTemplateResponse.getPages().getFont().getColor());
                                                            }
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    Typeface typefaceFont = null;
                                                    try {
                                                        typefaceFont = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    // Caption pages from the database are used, unless
                                                    // the asset is disabled and has template text, in
                                                    // which case that text is drawn.
                                                    if (asset.getDisabled() == null || !asset.getDisabled() || asset.getSource().getText() == null) {
                                                        List<CollectionMediaDescriptorDatabase.Page> subPages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{pageIndex});
                                                        List<CollectionMediaDescriptorDatabase.Page> textPages = new LinkedList<CollectionMediaDescriptorDatabase.Page>();
                                                        Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + pageIndex + ", pages.size(): " + subPages.size());
                                                        // sort
                                                        try {
                                                            Utils.sortPageById(subPages);
                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                        }
                                                        for (CollectionMediaDescriptorDatabase.Page page : subPages) {
                                                            try {
                                                                if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                                    Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                                    textPages.add(page);
                                                                }
                                                            } catch (Throwable throwable) {
                                                                throwable.printStackTrace();
                                                            }
                                                        }
                                                        // The first CAPTION page in id order is drawn. Empty
                                                        // text draws nothing.
                                                        if (textPages.size() > 0) {
                                                            CollectionMediaDescriptorDatabase.Page page = textPages.get(0);
                                                            if (page != null && page.getText() != null && page.getText().length() > 0) {
                                                                PreviewBuilder.render(surface, page.getText(), typefaceFont, -1f, Layout.Alignment.ALIGN_CENTER, textRect, 0, color, 0.9f);
                                                            }
                                                        }
                                                    } else {
                                                        // show template text
                                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + rotate + ", textColor: " + color);
                                                        PreviewBuilder.render(surface, asset.getSource().getText(), typefaceFont, -1f, Layout.Alignment.ALIGN_CENTER, textRect, 0, color, 0.9f);
                                                    }
                                                } else {
                                                    if (assetShow && asset != null) {
                                                        if (asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                                                            // The QR image is stored per asset id. A missing
                                                            // file is generated at the pixel size of the asset's
                                                            // target, for a link made of the QR base,
                                                            // "?projectId=" and the project id.
                                                            String path = project.getQRFilePath(this, asset.getId());
                                                            Bitmap bitmapQRCode = null;
                                                            File fileQR = new File(path);
                                                            if (!fileQR.exists()) {
                                                                int imageWidth = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                                                int imageHeight = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());

                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                                                Utils.createQRCodeFile(this, imageWidth, imageHeight, asset.getQr().getBase() + "?projectId=" + project.getId(), path, Color.WHITE);
                                                            }
                                                            // If generation failed, the file still does not
                                                            // exist and the QR is skipped.
                                                            if (fileQR.exists()) {
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + fileQR.getAbsolutePath());
                                                                bitmapQRCode = BitmapFactory.decodeFile(fileQR.getAbsolutePath());

                                                                if (bitmapQRCode != null) {
                                                                    try {
                                                                        if (asset.getSource().getOrientation() == 3) {
                                                                            // Rotate clockwise
                                                                            Matrix matrix = new Matrix();
                                                                            matrix.postRotate(180);
                                                                            bitmapQRCode = Bitmap.createBitmap(bitmapQRCode, 0, 0, bitmapQRCode.getWidth(), bitmapQRCode.getHeight(), matrix, true);
                                                                        }
                                                                    } catch (Throwable throwable) {
                                                                        throwable.printStackTrace();
                                                                    }

                                                                    int left = (int) (asset.getTarget().getRelative().getLeft() * surface.getWidth());
                                                                    int top = (int) (asset.getTarget().getRelative().getTop() * surface.getHeight());
                                                                    int right = (int) (asset.getTarget().getRelative().getRight() * surface.getWidth());
                                                                    int bottom = (int) (asset.getTarget().getRelative().getBottom() * surface.getHeight());
                                                                    Rect qrRect = new Rect(left, top, right, bottom);

                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + bitmapQRCode.getWidth() + ", qrBitmap.getHeight(): " + bitmapQRCode.getHeight());
                                                                    surface.drawBitmap(bitmapQRCode, null, qrRect, null);
                                                                } else {
                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                                                }
                                                            } else {
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * This resolves which FontType matches the ixritra's stored font and rebuilds the font
     * pager. selectedFontIndex stays -1 when there is no ixritra, no stored font, no matching
     * type, or the JSON fails to parse.
     */
    private void updateFontsView() {
        Log.i(TAG, "updateFontsView: +");
        try {

            selectedFontIndex = -1;
            String fontStr = ixriTra != null ? ixriTra.getFont() : null;
            if (fontStr != null) {
                Font selectedFont = Font.fromJson(fontStr);
                for (int i = 0; i < Constants.FontType.values().length; i++) {
                    if (Constants.FontType.values()[i].getFont().equals(selectedFont)) {
                        selectedFontIndex = i;
                        break;
                    }
                }
            }


            Log.d(TAG, "updateFontsView: selectedFontIndex = " + selectedFontIndex + " " + fontStr);
            if (monthEditAdapter != null) {
                monthEditAdapter.notifyDataSetChanged();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }


        // A new adapter is built on each call, so the pages are recreated with the current
        // selectedFontIndex. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page
        // reaches the resumed state.
        fontPagerAdapter = new FontPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        getViewPagerFont().setAdapter(fontPagerAdapter);
        getButtonFontPagerArrowLeft().setVisibility(View.GONE);
        getButtonFontPagerArrowRight().setVisibility(View.GONE);


        // The list holds one default label, so the pager has one page. Both arrows are shown, but
        // both end up disabled.
        fontsList.clear();
        fontsList.add(getResources().getString(R.string.txt_default_fonts));

        if (fontsList != null) {
            Log.i(TAG, "updateFontsView: fontsList.size(): " + fontsList.size());

            getButtonFontPagerArrowLeft().setVisibility(View.VISIBLE);
            getButtonFontPagerArrowRight().setVisibility(View.VISIBLE);

            getViewPagerFont().getAdapter().notifyDataSetChanged();

            final int totalNumofPage = getViewPagerFont().getAdapter().getCount();

            getViewPagerFont().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        Log.i(TAG, "updateFontsView: onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);

                        // The arrows follow the position: with 3 pages, position 0 disables the
                        // left arrow and position 2 disables the right one.
                        if (position > 0) {
                            getButtonFontPagerArrowLeft().setEnabled(true);
                        } else {
                            getButtonFontPagerArrowLeft().setEnabled(false);
                        }
                        if (position < totalNumofPage - 1) {
                            getButtonFontPagerArrowRight().setEnabled(true);
                        } else {
                            getButtonFontPagerArrowRight().setEnabled(false);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            getButtonFontPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() - 1);
                }
            });

            getButtonFontPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() + 1);
                }
            });

            Log.i(TAG, "updateFontsView: totalNumofPage: " + totalNumofPage);
            getButtonFontPagerArrowLeft().setEnabled(false);
            if (totalNumofPage > 1) {
                getButtonFontPagerArrowRight().setEnabled(true);
            } else {
                getButtonFontPagerArrowRight().setEnabled(false);
            }


        } else {
            Log.i(TAG, "updateFontsView: fontsList is null!");
        }
    }

    /**
     * Builds the background picker as an 8-column grid. A click first stores the cover captions,
     * then applies a graphic, automatic or colour background to the current page through the
     * engine, redraws the pages and records the edit. The initial selection mirrors the current
     * page's background.
     */
    private void initColorPicker() {
        Log.i(TAG, "initColorPicker: ");

        colorPickerAdapter = new ColorPickerAdapterV3(this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV3.ItemClickListener() {
            @Override
            public void onItemClick(View view, int color, int position) {
                Log.i(TAG, "initColorPicker: onItemClick: color = " + color + ", position: " + position + ", currentMonthIndex: " + currentMonthIndex);
                try {
                    // Template products with a saved ixritra id update their text element first,
                    // whichever background is picked.
                    if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                        updateTextElement();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                try {
                    // position 1 is the graphic background icon, position 0 the auto background icon
                    if (position == ColorPickerAdapterV3.GRAPHIC_ICON_POSITION) {
                        Log.i(TAG, "initColorPicker: onItemClick: >> GRAPHIC_ICON_POSITION");
                        IxriTraUiEngine.getInstance().updateGraphicPageBackground(MonthEditActivity.this, currentMonthIndex, TemplateUtil.getDefaultPageTextColor(MonthEditActivity.this), "user", false);
                    } else if (position == ColorPickerAdapterV3.AUTO_ICON_POSITION) {
                        Log.i(TAG, "initColorPicker: onItemClick: >> AUTO_ICON_POSITION");
                        IxriTraUiEngine.getInstance().updateAutoPageBackground(MonthEditActivity.this, currentMonthIndex, "user", false, new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int startPage, int color) {
                                try {
                                    if (monthEditAdapter != null) {
                                        monthEditAdapter.notifyDataSetChanged();
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                    } else {
                        Log.i(TAG, "initColorPicker: onItemClick: >> COLOR ");

                        IxriTraUiEngine.getInstance().updateColorPageBackground(MonthEditActivity.this, color, currentMonthIndex, "user", false);

                    }
                    // Position 0, the automatic option, redraws from the onReady callback once its
                    // colours are ready.
                    if (position != 0) {
                        if (monthEditAdapter != null) {
                            monthEditAdapter.notifyDataSetChanged();
                        }
                    }
                    // Every pick is recorded as a saved edit with the tag
                    // "colorPickerFromPageEdit".
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(MonthEditActivity.this, "colorPickerFromPageEdit");
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        getRvBackground().setHasFixedSize(true);
        getRvBackground().setLayoutManager(new GridLayoutManager(this, 8));
        getRvBackground().setAdapter(colorPickerAdapter);


        try {
            // Same selection rule as in the scroll listener: 0 for automatic, the matching swatch
            // for a colour, and 1 for a graphic.
            if (IxriTraUiEngine.getInstance().isAutoPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                Log.i(TAG, "initColorPicker: Auto bg, currentMonthIndex: " + currentMonthIndex);
                colorPickerAdapter.setSelectedIndex(0);
            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(MonthEditActivity.this, currentMonthIndex, false)) {
                int color = IxriTraUiEngine.getInstance().getColorPageBackground(MonthEditActivity.this, currentMonthIndex, false);
                Log.i(TAG, "initColorPicker: Color bg, currentMonthIndex: " + color + ", currentMonthIndex: " + currentMonthIndex);
                colorPickerAdapter.setSelectedIndexByColor(color);
            } else {
                Log.i(TAG, "initColorPicker: Graphic bg, currentMonthIndex: " + currentMonthIndex);
                colorPickerAdapter.setSelectedIndex(1);
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }







    /**
     * Closes each open panel and clears its button's selected flag. Panels that are already closed
     * are left alone.
     */
    private void hideAllDropDownView() {
        try {
            Log.i(TAG, "hideAllDropDownView: ");
            if (getButtonLayout().isSelected()) {
                getLayoutChangingView().setVisibility(View.GONE);
                getButtonLayout().setSelected(false);
            }
            if (getButtonFont().isSelected()) {
                getFontChangingView().setVisibility(View.GONE);
                getButtonFont().setSelected(false);
            }
            if (getButtonBackground().isSelected()) {
                getBackgroundChangingView().setVisibility(View.GONE);
                getButtonBackground().setSelected(false);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Sets which top buttons, the gallery button and the caption button show for the current page.
     */
    private void updateButtonStatus() {
        try {
            Log.i(TAG, "updateButtonStatus: currentMonthIndex: " + currentMonthIndex + ", numOfMonth: " + numOfMonth);
            // On month pages, the events button hides on the cover page when the cover belongs to
            // the template. Elsewhere it appears when the template supports events, and is left as
            // it was when it does not.
            if (currentMonthIndex <= numOfMonth - strategyOffset) {

                if (currentMonthIndex == 0 && strategyOffset == 0) {
                    getButtonEvents().setVisibility(View.GONE);
                } else {
                    if (Utils.isSupportEvents(this, templateResponse))
                        getButtonEvents().setVisibility(View.VISIBLE);
                }

                // Gallery and photo edit appear only for surfaces that hold photos. The surface is
                // the page plus strategyOffset.
                int numOfPhoto = Utils.getPhotosInSurfaceMap().get(currentMonthIndex + strategyOffset);
                Log.i(TAG, "updateButtonStatus: currentMonthIndex: " + currentMonthIndex + ", numOfPhoto: " + numOfPhoto);
                if (numOfPhoto > 0) {
                    getButtonGallery().setVisibility(View.VISIBLE);
                    getButtonEditPhoto().setVisibility(View.VISIBLE);

                } else {
                    getButtonGallery().setVisibility(View.GONE);
                    getButtonEditPhoto().setVisibility(View.GONE);


                }
            } else {
                // Pages past the month range show none of these three buttons.
                getButtonEvents().setVisibility(View.GONE);
                getButtonEditPhoto().setVisibility(View.GONE);
                getButtonGallery().setVisibility(View.GONE);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // The top bar and its underline go INVISIBLE, keeping their space, when the events, photo
        // edit, background and font buttons are all gone.
        getFrmTop1stButtons().setVisibility(View.VISIBLE);
        getUnderlineTop1stButtons().setVisibility(View.VISIBLE);
        try {
            if (getButtonEvents().getVisibility() == View.GONE &&
                    getButtonEditPhoto().getVisibility() == View.GONE &&
                    getButtonBackground().getVisibility() == View.GONE &&
                    getButtonFont().getVisibility() == View.GONE) {
                getFrmTop1stButtons().setVisibility(View.INVISIBLE);
                getUnderlineTop1stButtons().setVisibility(View.INVISIBLE);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            // The background button shows only for products that accept a user background.
            if (ProductUtils.isUserInputBackgroundForSelectedProduct(this)) {
                getButtonBackground().setVisibility(View.VISIBLE);
            } else {
                getButtonBackground().setVisibility(View.GONE);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            // The caption button exists only on the cover page of a template with user text. Its
            // click gathers the cover's enabled caption fields, chains them for keyboard input and
            // focuses the first.
            if (currentMonthIndex == 0 && strategyOffset == 0 && ProductUtils.isUserInputTextFromTemplate(this, currentMonthIndex, templateResponse)) {
                getButtonCaption().setVisibility(View.VISIBLE);
                getButtonCaption().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The ViewHolder exists only while the cover page is laid out. Without
                            // it the click returns.
                            MonthEditAdapter.ViewHolder coverViewHolder = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(currentMonthIndex);


                            if (coverViewHolder != null && coverViewHolder.pageControllerBuilder != null && coverViewHolder.pageControllerBuilder.getCaptionList() != null) {

                                List<AppCompatEditText> captionList = coverViewHolder.pageControllerBuilder.getCaptionList();
                                final List<AppCompatEditText> editTextList = new LinkedList<>();
                                for (int i = 0; i < captionList.size(); i++) {
                                    final AppCompatEditText editText = captionList.get(i);
                                    if (currentMonthIndex == 0 && strategyOffset == 0) {
                                        // Captions that the template disables on the cover are
                                        // left out of the chain.
                                        if (ProductUtils.isDisabledTextInCover(MonthEditActivity.this, templateResponse, i)) {

                                        } else {
                                            editTextList.add(editText);
                                        }
                                    }
                                }
                                int numOfCaptionOnTheCover = 0;
                                try {
                                    numOfCaptionOnTheCover = ProductUtils.getNumOfCaptionsOnTheCover(MonthEditActivity.this, templateResponse);
                                    Log.i(TAG, "getButtonCaption: numOfCaptionOnTheCover: " + numOfCaptionOnTheCover);
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                                for (int i = 0; i < editTextList.size(); i++) {
                                    try {
                                        final AppCompatEditText editText = editTextList.get(i);

                                        // Each caption becomes a single-line field. The input type
                                        // combines plain text with the email-address variation and
                                        // word capitalisation.
                                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                        editText.setMaxLines(1);
                                        editText.setSingleLine(true);
                                        
                                        // add returns false for a field that is already watched,
                                        // so each field gets one watcher, which passes it to
                                        // Utils.checkTextLengthAndCrop on every change.
                                        if (editText != null && captionWatchedTexts.add(editText)) {

                                            editText.addTextChangedListener(new TextWatcher() {
                                                @Override
                                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                }

                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                    Utils.checkTextLengthAndCrop(MonthEditActivity.this, editText);
                                                }

                                                @Override
                                                public void afterTextChanged(Editable s) {

                                                }
                                            });

                                        }

                                        final int finalI = i;
                                        // The field at position numOfCaptionOnTheCover - 1 gets
                                        // Done, which clears its focus. With 3 captions that is
                                        // position 2. The other fields get Next.
                                        if (i == numOfCaptionOnTheCover - 1) {
                                            Log.i(TAG, "getButtonCaption: last text i: " + finalI);

                                            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

                                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                                                    if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                                                        try {
                                                            AppCompatEditText editText = captionList.get(finalI);
                                                            editText.clearFocus();
                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                        }

                                                    }
                                                    return false;
                                                }
                                            });
                                        } else {
                                            Log.i(TAG, "getButtonCaption: i: " + finalI);

                                            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                                            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                @Override
                                                public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                                                    try {
                                                        // Next moves focus to the following field with the
                                                        // cursor at its end. On the last field, get throws,
                                                        // the exception is caught, and returning false
                                                        // leaves the default handling.
                                                        if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT) {
                                                            if (editTextList.get(finalI + 1) != null) {
                                                                editTextList.get(finalI + 1).setFocusable(true);
                                                                editTextList.get(finalI + 1).setFocusableInTouchMode(true);
                                                                editTextList.get(finalI + 1).requestFocus();
                                                                editTextList.get(finalI + 1).setSelection(editTextList.get(finalI + 1).getText().length());
                                                                return true;
                                                            }
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }
                                                    return false;
                                                }
                                            });
                                        }

                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }


                                try {
                                    // With at least one field, the panels close, the first field
                                    // takes focus with the cursor at its end, and the keyboard is
                                    // shown.
                                    if (editTextList.size() > 0) {
                                        try {
                                            hideAllDropDownView();
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                        try {


                                            editTextList.get(0).setFocusable(true);
                                            editTextList.get(0).setFocusableInTouchMode(true);
                                            editTextList.get(0).requestFocus();
                                            editTextList.get(0).setSelection(editTextList.get(0).getText().length());
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.showSoftInput(editTextList.get(0), InputMethodManager.SHOW_IMPLICIT);

                                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }

                            } else {
                                return;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            return;
                        }
                        try {
                            // The previous keyboard listener is removed, so only the newest one is
                            // registered.
                            if (captionLayoutListener != null) {
                                getRootLayout().getViewTreeObserver().removeOnGlobalLayoutListener(captionLayoutListener);
                            }
                            getRootLayout().getViewTreeObserver().addOnGlobalLayoutListener(captionLayoutListener =
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            try {

                                                int heightDiff = 0;
                                                int resourceId = MonthEditActivity.this.getResources().getIdentifier("navigation_bar_height",
                                                        "dimen", "android");
                                                int navBarHeight = 0;
                                                if (resourceId > 0) {
                                                    navBarHeight = getResources().getDimensionPixelSize(resourceId);
                                                }


                                                int statusbarResourceId = MonthEditActivity.this.getResources().getIdentifier("status_bar_height",
                                                        "dimen", "android");
                                                int statusBarHeight = 0;
                                                if (statusbarResourceId > 0) {
                                                    statusBarHeight = getResources().getDimensionPixelSize(statusbarResourceId);
                                                }



                                                // Estimate the keyboard height from the visible window frame
                                                Rect r = new Rect();
                                                View contentView = getWindow().getDecorView();
                                                contentView.getWindowVisibleDisplayFrame(r);
                                                int screenHeight = getRootLayout().getRootView().getHeight();
                                                // Keyboard height estimate: the root height minus
                                                // the visible frame and both system bars. 2400 minus
                                                // 1500, 80 and 120 gives 700.
                                                heightDiff = screenHeight - (r.height() + statusBarHeight + navBarHeight);
                                                Log.i(TAG, "onGlobalLayout: keyboardHeight: " + heightDiff);

                                                // Above 100 pixels the list is raised 15 pixels.
                                                // Otherwise it goes back to 0.
                                                if (heightDiff > 100) {
                                                    getRvMonth().setTranslationY(-15);
                                                } else {
                                                    getRvMonth().setTranslationY(0);
                                                }

                                            } catch (Throwable throwable) {
                                                throwable.printStackTrace();
                                            }
                                        }
                                    });
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    // On other pages the caption button hides and the keyboard closes.
                    getButtonCaption().setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    Log.i(TAG, "clearFocusForAllCations: >> hide keyboard");
                    imm.hideSoftInputFromWindow(getRvMonth().getWindowToken(), 0);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Opens a picker limited to the current surface's photo count, with that surface's photos
     * pre-selected and the other months' photos disabled. The range is stored in fields for
     * onActivityResult.
     */
    private void goToGalleryToAddPhotos() {
        try {
            ArrayList<String> preSelectedPhotos = new ArrayList<>();

            ArrayList<String> allPhotos = new ArrayList<>();

            ArrayList<String> disabledPhotos = new ArrayList<>();

            if (printItems != null && printItems.size() > 0) {


                // The exact selection size reads the surface map at currentMonthIndex shifted by
                // strategyOffset, like the start index and the pre-selected range below.
                int numOfPhoto = Utils.getPhotosInSurfaceMap().get(currentMonthIndex + strategyOffset);

                String coverPhoto = null;
                try {
                    // When the template puts a photo on the cover, slot 0 of printItems holds that
                    // cover photo.
                    boolean isCoverPhoto = ProductUtils.isCoverPhotoInCalendar(this, templateResponse);
                    if (isCoverPhoto) {
                        coverPhoto = printItems.get(0).getPath();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                final String finalCoverPhoto = coverPhoto;

                // The start index is -1, or 0 with a cover photo, plus the counts of surfaces 1
                // through the current one. Counts 1, 1 and 2 for surfaces 1 to 3 give 3 at surface
                // 3 without a cover photo.
                preSelectedPhotoStartIndex = -1;
                if (finalCoverPhoto != null) {
                    preSelectedPhotoStartIndex = 0;
                }

                for (int i = 1; i <= currentMonthIndex + strategyOffset; i++) {
                    preSelectedPhotoStartIndex = preSelectedPhotoStartIndex + Utils.getPhotosInSurfaceMap().get(i);
                }

                numOfPhotosInCurrentMonth = Utils.getPhotosInSurfaceMap().get(currentMonthIndex + strategyOffset);

                Log.i(TAG, "goToGalleryToAddPhotos: preSelectedPhotoStartIndex: " + preSelectedPhotoStartIndex + ", numOfPhotosInCurrentMonth: " + numOfPhotosInCurrentMonth);

                // Each path in the current range is pre-selected once.
                for (int i = preSelectedPhotoStartIndex; i < preSelectedPhotoStartIndex + numOfPhotosInCurrentMonth; i++) {
                    if (!preSelectedPhotos.contains(printItems.get(i).getPath())) {
                        preSelectedPhotos.add(printItems.get(i).getPath());
                    }
                }


                // Paths in the first numOfMonth slots that are not selected are disabled, except
                // the cover photo while on page 0.
                for (int i = 0; i < numOfMonth; i++) {
                    if (!disabledPhotos.contains(printItems.get(i).getPath())) {


                        if (!preSelectedPhotos.contains(printItems.get(i).getPath())) {
                            if (currentMonthIndex == 0 && finalCoverPhoto != null && finalCoverPhoto.equalsIgnoreCase(printItems.get(i).getPath())) {
                                Log.i(TAG, "goToGalleryToAddPhotos: SKIP cover in the disabledPhotos!");
                                continue;
                            }
                            disabledPhotos.add(printItems.get(i).getPath());
                        }
                    }
                }

                // A record built from a source collection opens the shortlist screen with every
                // media path of that collection, using the cover photo request code on page 0 when
                // there is a cover photo. Otherwise the generic picker opens.
                if (ixriTra.getSourceCollectionId() != null) {
                    IxriTraUiEngine.getInstance().getMediaList(MonthEditActivity.this, new IxriTraUiEngine.OnMediaListCallback() {
                        @Override
                        public void onMediaList(List<CollectionMediaDescriptorDatabase.Media> mediaList) {
                            try {
                                for (CollectionMediaDescriptorDatabase.Media media : mediaList) {

                                    try {
                                        if (media.getFilePath() != null) {

                                            if (!allPhotos.contains(media.getFilePath())) {
                                                allPhotos.add(media.getFilePath());
                                            }
                                        }
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }

                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }

                            Intent shortlistedPhotoIntent;
                            shortlistedPhotoIntent = new Intent(MonthEditActivity.this, ShortlistedPhotosActivity.class);

                            if (currentMonthIndex == 0 && finalCoverPhoto != null) {
                                shortlistedPhotoIntent.putExtra("request_code", PhotoPickerActivity.REQUEST_PICK_COVER_PHOTO);
                            } else {
                                shortlistedPhotoIntent.putExtra("request_code", PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);
                            }

                            shortlistedPhotoIntent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);

                            shortlistedPhotoIntent.putStringArrayListExtra("disabled_photos", disabledPhotos);


                            shortlistedPhotoIntent.putStringArrayListExtra("all_photos", allPhotos);

                            // The minimum and maximum selection are both numOfPhoto.
                            shortlistedPhotoIntent.putExtra("min_selection", numOfPhoto);

                            shortlistedPhotoIntent.putExtra("max_selection", numOfPhoto);

                            if (finalCoverPhoto != null) {
                                shortlistedPhotoIntent.putExtra("cover_photo", finalCoverPhoto);
                            }
                            // The shortlist also gets the first slot's path under
                            // "max.scroll.to.media".
                            shortlistedPhotoIntent.putExtra("max.scroll.to.media", printItems.get(0).getPath());

                            startActivityForResult(shortlistedPhotoIntent, EditPhotosActivityV2.REQUEST_CODE_ADD);
                        }
                    });
                } else {
                    Intent photoPickerIntent = new Intent(MonthEditActivity.this, PhotoPickerActivity.class);


                    photoPickerIntent.putExtra("request_code", PhotoPickerActivity.REQUEST_PICK_PHOTOS_APPLY);

                    photoPickerIntent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);

                    photoPickerIntent.putStringArrayListExtra("disabled_photos", disabledPhotos);

                    if (finalCoverPhoto != null) {
                        photoPickerIntent.putExtra("cover_photo", finalCoverPhoto);
                    }

                    photoPickerIntent.putExtra("min_selection", numOfPhoto);

                    photoPickerIntent.putExtra("max_selection", numOfPhoto);

                    startActivityForResult(photoPickerIntent, EditPhotosActivityV2.REQUEST_CODE_ADD);
                }

                hideAllDropDownView();

                Log.i(TAG, "goToGalleryToAddPhotos: currentMonthIndex: " + currentMonthIndex + ", numOfPhoto: " + numOfPhoto + ", preSelectedPhotos.size(): " + preSelectedPhotos.size() + ", disabledPhotos.size(): " + disabledPhotos.size());
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Gives a newly picked photo its first crop. It stores the photo's pixel size and orientation,
     * then asks IxriTraUiEngine.prepareSourceRect for a rect with the target's aspect ratio.
     * Returns early without a record or template.
     */
    private void setCropRect(PrintItem printItem, int finalPhotoIndex) {

        try {
            Log.i(TAG, "setCropRect: +");

            if (this.ixriTra == null || templateResponse == null) {
                Log.i(TAG, "setCropRect: ixriTra is null!");
                return;
            }

            Target targetRect = ProductUtils.getCalendarPhotoTarget(this, finalPhotoIndex, templateResponse);


            if (targetRect != null) {
                float photoWidth = targetRect.getPx().getRight() - targetRect.getPx().getLeft();
                float photoHeight = targetRect.getPx().getBottom() - targetRect.getPx().getTop();
                Log.i(TAG, "setCropRect: photoWidth: " + photoWidth + ", photoHeight: " + photoHeight);

                RectF originalSize = MediaUtils.decodeImageFileForSize(MonthEditActivity.this, printItem.getPath());

                if (originalSize != null) {
                    Log.i(TAG, "setCropRect: size = " + originalSize.width() + " x " + originalSize.height());
                    printItem.setWidth((int) originalSize.width());
                    printItem.setHeight((int) originalSize.height());

                    // A square photo counts as portrait.
                    if (originalSize.width() <= originalSize.height()) {
                        printItem.setPortrait(true);
                    } else {
                        printItem.setPortrait(false);
                    }

                    Log.i(TAG, "setCropRect: photoWidth: " + photoWidth + ", photoHeight: " + photoHeight + ", printItem.isPortrait(): " + printItem.isPortrait() + ", printItem.getCropRect(): " + printItem.getCropRect());

                    RectF cropRect;

                    // The ratio follows the photo's own orientation. For a 600 by 400 target, a
                    // portrait photo gets 0.667 and a landscape one 1.5.
                    if (printItem.isPortrait()) {

                        cropRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1.0f, 1.0f), originalSize.width(), originalSize.height(), 0, Math.min(photoWidth, photoHeight) * 1.0f / (Math.max(photoWidth, photoHeight)));
                    } else {

                        cropRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1.0f, 1.0f), originalSize.width(), originalSize.height(), 0, Math.max(photoWidth, photoHeight) * 1.0f / (Math.min(photoWidth, photoHeight)));
                    }

                    // Non-rotatable products use the target's exact width over height, 1.5 in that
                    // example, whatever the photo's orientation.
                    if (!product.getSpecifications().isRotatable()) {

                        float ratio = 1.0f * photoWidth / photoHeight;

                        Log.i(TAG, "setCropRect: isRotatable false! ratio: " + ratio);

                        cropRect = IxriTraUiEngine.prepareSourceRect(new RectF(0, 0, 1.0f, 1.0f), originalSize.width(), originalSize.height(), 0, ratio);
                    }

                    printItem.setCropRect(cropRect);

                    Log.i(TAG, "setCropRect: cropRect = " + printItem.getCropRect());
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Asks MediaAnalyzer for face regions, moves the item's crop so the faces' bounding box is
     * centred, shifts it back inside the 0..1 image, and redraws page index.
     */
    private void checkFaces(final PrintItem printItem, final int index) {

        try {
            Log.i(TAG, "checkFaces: path = " + printItem.getPath());

            MediaAnalyzer.getInstance().get(MonthEditActivity.this, printItem.getPath(), Arrays.asList(MediaAnalyzer.Property.FACE), new MediaAnalyzer.CallBack() {
                @Override
                public void onValue(MediaDescriptorDatabase.Media media) {
                    int faceCount = 0;

                    // Without face regions the crop is kept, but the page is still redrawn.
                    if (media.getSalientFaceRegionList() != null) {
                        faceCount = media.getSalientFaceRegionList().size();

                        // The bounds start inverted so that the first face sets them.
                        float minLeft = 1, maxRight = 0, minTop = 1, maxBottom = 0;

                        for (MediaDescriptorDatabase.Media.Rect r : media.getSalientFaceRegionList()) {
                            Log.d(TAG, "checkFaces: rect x = " + r.x
                                    + " y = " + r.y
                                    + " width = " + r.width
                                    + " height = " + r.height);

                            RectF faceRect = new RectF((float) r.x, (float) r.y, (float) (r.x + r.width), (float) (r.y + r.height));

                            Log.i(TAG, "checkFaces: faceRect x = " + faceRect.left
                                    + " y = " + faceRect.top
                                    + " width = " + faceRect.right
                                    + " height = " + faceRect.bottom);

                            boolean isTopLeftIn = printItem.getCropRect().contains(faceRect.left, faceRect.top);

                            Log.i(TAG, "checkFaces: topLeftInside = " + isTopLeftIn);

                            if (faceRect.left < minLeft) {
                                minLeft = faceRect.left;
                            }

                            if (faceRect.right > maxRight) {
                                maxRight = faceRect.right;
                            }

                            if (faceRect.top < minTop) {
                                minTop = faceRect.top;
                            }

                            if (faceRect.bottom > maxBottom) {
                                maxBottom = faceRect.bottom;
                            }
                        }

                        Log.i(TAG, "checkFaces: minFaceLeft = " + minLeft + " maxFaceRight = " + maxRight);
                        Log.i(TAG, "checkFaces: minFaceTop = " + minTop + " maxFaceBottom = " + maxBottom);

                        // The rect returned by getCropRect is moved in place and then set back on
                        // the item.
                        RectF originalCropRect = printItem.getCropRect();

                        // Center the crop on the faces, then keep it inside the normalized image bounds
                        originalCropRect.offsetTo(((minLeft + maxRight) / 2f) - originalCropRect.width() / 2, ((minTop + maxBottom) / 2f) - originalCropRect.height() / 2);

                        // A 0.5 by 0.6 crop around faces spanning 0.7 to 0.9 across and 0.1 to 0.3
                        // down is first placed at 0.55, -0.1. The top step moves it to 0 and the
                        // right step moves it left by 0.05, giving 0.5, 0, 1.0, 0.6.
                        if (originalCropRect.top < 0) {

                            originalCropRect.offset(0, -originalCropRect.top);

                        }

                        if (originalCropRect.left < 0) {

                            originalCropRect.offset(-originalCropRect.left, 0);

                        }

                        if (originalCropRect.bottom > 1.0f) {
                            originalCropRect.offset(0, 1.0f - originalCropRect.bottom);
                        }

                        if (originalCropRect.right > 1.0f) {
                            originalCropRect.offset(1.0f - originalCropRect.right, 0);
                        }


                        Log.i(TAG, "checkFaces: cropRect = " + originalCropRect);

                        printItem.setCropRect(originalCropRect);


                    }

                    Log.i(TAG, "checkFaces: path = " + media.getFilePath() + " faceCount = " + faceCount);

                    // The redraw is posted to the list view, so it runs on the main thread.
                    getRvMonth().post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (monthEditAdapter != null) {
                                            Log.i(TAG, "checkFaces: run: " + "index: " + index);
                                            monthEditAdapter.notifyItemChanged(index);
                                        }
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                }
                            }
                    );
                }
            });

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Copies the text of the cover's caption fields into their CAPTION pages in the database, then
     * clears focus and composing text on the UI thread. It acts only on the cover page when the
     * cover is in the template, and needs the cover's ViewHolder to be laid out.
     */
    private void updateTextElement() {
        try {

            Log.i(TAG, "updateTextElement: + currentMonthIndex: " + currentMonthIndex);

            if (currentMonthIndex != 0 || strategyOffset != 0) {
                return;
            }

            MonthEditAdapter.ViewHolder viewHolder = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(currentMonthIndex);

            if (viewHolder != null) {
                if (viewHolder.pageControllerBuilder != null) {

                    if (viewHolder.pageControllerBuilder.getCaptionList() == null) {
                        return;
                    }


                    final List<AppCompatEditText> captionList = viewHolder.pageControllerBuilder.getCaptionList();

                    if (captionList != null) {
                        if (captionList.size() > 0) {

                            Log.i(TAG, "updateTextElement: captionList.size(): " + captionList.size());

                            for (int i = 0; i < captionList.size(); i++) {
                                // The page index is currentMonthIndex times 100, plus 100, plus i.
                                // On the cover that is 100 plus i, the same index that
                                // drawCoverSurfaceWithTemplate and updateCoverTextElement read.
                                final int finalTextIndex = currentMonthIndex * 100 + 100 + i;

                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});

                                Log.i(TAG, "updateTextElement: finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());

                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();

                                try {
                                    Utils.sortPageById(pages);
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {

                                        Log.i(TAG, "updateTextElement: page.getPageType(): " + page.getPageType());

                                        if (page != null) {

                                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                Log.i(TAG, "updateTextElement: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                textElementList.add(page);
                                            }
                                        }
                                    } catch (Throwable th) {
                                        th.printStackTrace();
                                    }
                                }

                                Log.i(TAG, "updateTextElement: TYPE_TEXT textElementList.size(): " + textElementList.size());

                                // Only the first CAPTION page in id order receives the trimmed
                                // text.
                                if (textElementList.size() > 0) {
                                    CollectionMediaDescriptorDatabase.Page page = textElementList.get(0);
                                    if (page != null) {
                                        Log.i(TAG, "updateTextElement: captionList.get("+i+").getText().toString().trim(): " + captionList.get(i).getText().toString().trim());
                                        page.setText(captionList.get(i).getText().toString().trim());
                                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                                    }
                                }
                            }

                            // runOnUiThread runs at once on the UI thread and is queued when
                            // saveProject calls this from SaveProjectTask's worker.
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            for (int i = 0; i < captionList.size(); i++) {
                                                try {
                                                    if (captionList.get(i) != null) {

                                                        captionList.get(i).clearComposingText();

                                                        captionList.get(i).clearFocus();

                                                        captionList.get(i).invalidate();

                                                        captionList.get(i).buildDrawingCache();

                                                    }
                                                } catch (Throwable th) {
                                                    th.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                            );
                        } else {
                            Log.i(TAG, "updateTextElement: captionList is null!");
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Fills the template label pager for the selected product when the engine has a record. It
     * creates one page per label, sets arrow buttons that step the pager, and schedules a jump to
     * the saved label.
     */
    private void updateTemplateListView() {
        try {
            Log.i(TAG, "updateTemplateListView: + ");

            if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                productId = getStoryApplication().getSelectedProduct().getId();

                // productId is stored first because each page made by CoverLabelsAdapter reads it.
                coverLabelsAdapter = new CoverLabelsAdapter(getSupportFragmentManager(), 1);
                getViewPagerCover().setAdapter(coverLabelsAdapter);

                getButtonCoverPagerArrowLeft().setVisibility(View.GONE);
                getButtonCoverPagerArrowRight().setVisibility(View.GONE);

                final int productId = getStoryApplication().getSelectedProduct().getId();


                List<?> labelList = (List<?>) TemplateUtil.getMapLabelList().get(productId);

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

                            } catch (Throwable th) {
                                th.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });

                    getButtonCoverPagerArrowLeft().setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getViewPagerCover().setCurrentItem(getViewPagerCover().getCurrentItem() - 1);
                                }
                            }
                    );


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

                        // The jump waits for the pager's next layout, and happens only if the
                        // saved label index is below the page count.
                        getViewPagerCover().post(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int selectedLabelIndex = TemplateUtil.findSelectedLabelIndex(MonthEditActivity.this, productId);
                                            Log.i(TAG, "updateTemplateListView: selectedLabelIndex: " + selectedLabelIndex);

                                            if (getViewPagerCover() != null && getViewPagerCover().getAdapter() != null && getViewPagerCover().getAdapter().getCount() > selectedLabelIndex) {
                                                Log.i(TAG, "updateTemplateListView: getViewPagerCover().getAdapter().getCount(): " + getViewPagerCover().getAdapter().getCount());
                                                getViewPagerCover().setCurrentItem(selectedLabelIndex);
                                            }


                                        } catch (Throwable th) {
                                            th.printStackTrace();
                                        }
                                    }
                                });

                            }
                        });
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                } else {
                    Log.i(TAG, "updateTemplateListView: labelList is null!");
                }
            } else {
                Log.i(TAG, "updateTemplateListView: ixritra is null!");
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * The application is cast to StoryApplication to read the selected product.
     */
    private StoryApplication getStoryApplication() {
        return (StoryApplication) getApplication();
    }

    /**
     * Refits each item's crop after a template switch. The target box's width over height becomes
     * the aspect ratio, and the item's rotation is kept; a 600 by 400 target gives 1.5. Items
     * without a target or pixel box keep their crop.
     */
    private void updateCropRect() {
        if (printItems != null) {
            for (int i = 0; i < printItems.size(); i++) {
                PrintItem printItem = printItems.get(i);
                //计算targetAspectRatio
                Log.i(TAG, "updateCropRect: project.getIxritraId(): " + project.getIxritraId() + ", templateResponse: " + templateResponse);
                // Each pass re-reads the record from the engine into ixriTra and reloads
                // templateResponse from it.
                if ((ixriTra = IxriTraUiEngine.getInstance().getIxriTra()) != null) {
                    Log.i(TAG, "updateCropRect: ixriTra.getCoverTemplate(): " + ixriTra.getCoverTemplate());
                    templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
                }
                Target firstPhotoTarget = ProductUtils.getCalendarPhotoTarget(this, i, templateResponse);
                if (firstPhotoTarget != null) {
                    Target photoTarget = firstPhotoTarget;
                    if (photoTarget != null && photoTarget.getPx() != null) {
                        float targetAspectRatio =
                                (photoTarget.getPx().getRight() - photoTarget.getPx().getLeft()) / (photoTarget.getPx().getBottom() - photoTarget.getPx().getTop());
                        Log.i(TAG, "updateCropRect: targetAspectRatio: " + targetAspectRatio);

                        IxriTraUiEngine.getInstance();
                        printItem.setCropRect(IxriTraUiEngine.prepareSourceRect(printItem.getCropRect(), printItem.getWidth(), printItem.getHeight(), printItem.getRotation(), targetAspectRatio));
                    }
                }
            }
        } else {
            Log.i(TAG, "updateCropRect: ixriTra is null!");
        }
    }

    /**
     * Clears the per-page mask maps of the laid-out ViewHolders after a template change. Pages off
     * screen have no holder and are skipped.
     */
    private void removeAllMasks() {
        try {
            Log.i(TAG, "removeAllSwapButton: ");
            if (monthEditAdapter != null && monthEditAdapter.getItemCount() > 0) {
                for (int i = 0; i < monthEditAdapter.getItemCount(); i++) {
                    try {
                        // 获取RecyclerView中特定位置的ViewHolder
                        MonthEditAdapter.ViewHolder holder = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(i);
                        // 检查ViewHolder是否不为空
                        if (holder != null && holder.pageControllerBuilder != null) {
                            holder.pageControllerBuilder.getMapPageMask().clear();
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


    /**
     * Places the caption pages of every day of each month inside the matching
     * cell of the template's calendar grid and stores them.
     */
    private void updateEventTarget() {
        long startTime = 0;
        try {
            startTime = System.currentTimeMillis();
            Log.i(TAG, "updateEventTarget: + ");
            if (templateResponse != null && templateResponse.getPages() != null
                    && templateResponse.getPages().getAssets() != null
                    && yearMonthList != null && yearMonthList.size() > 0) {

                Log.i(TAG, "updateEventTarget:  templateResponse.getId(): " + templateResponse.getId() + ", yearMonthList.size(): " + yearMonthList.size());
                RectF rectF = new RectF();



                // Only assets of type "GRID" are used, and every month key is laid out against
                // each of them.
                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : templateResponse.getPages().getAssets()) {
                    if (asset == null) continue;
                    try {
                        if (asset.getType() == null) continue;
                        if (!asset.getType().equals("GRID")) continue;
                        Log.i(TAG, "updateEventTarget: TYPE_GRID +");
                        for(int month = 0; month < yearMonthList.size(); month ++) {
                            try {
                                String monthYear = yearMonthList.get(Math.max(0, month));
                                String[] array = monthYear.split("_");
                                int year = Integer.valueOf(array[0]);
                                int m = Integer.valueOf(array[1]) - 1;

                                Calendar calendar = Calendar.getInstance();
                                // Monday-first start weekday: DAY_OF_WEEK counts Sunday as 1, so
                                // minus 2 gives Monday 0 to Saturday 5, and Sunday is set to 6. 1
                                // March 2024, a Friday, gives 4.
                                calendar.set(year, m, 1);
                                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                                int startDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 2;
                                if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                    startDayOfWeek = 6;
                                }

                                try {
                                    // With a Sunday start the offset is DAY_OF_WEEK minus 1, so
                                    // the same Friday gives 5. If the start day is missing, the
                                    // exception is caught and the Monday value stays.
                                    if (templateResponse.getMetadata().getStartDay().equalsIgnoreCase("sunday")) {

                                        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                        startDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; // Sunday = 1, Monday = 2, ...
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Days in the month, for example 31 for March. The cell list stops
                                // at this count.
                                int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                Log.i(TAG, "updateEventTarget TYPE_GRID year: " + year + ", month: " + m + ", startDayOfWeek: " + startDayOfWeek + ", lastDay: " + lastDay);
                                Log.i(TAG, "updateEventTarget TYPE_GRID asset.getColumns(): " + asset.getColumns() + ", asset.getRows(): " + asset.getRows());

                                // Cell size is the grid's relative box divided by its columns and
                                // by its rows.
                                float eachCellWidth = (asset.getTarget().getRelative().getRight() - asset.getTarget().getRelative().getLeft()) / (asset.getColumns() * 1.0f);
                                float eachCellHeight = (asset.getTarget().getRelative().getBottom() - asset.getTarget().getRelative().getTop()) / (asset.getRows() * 1.0f);
                                List<RectF> list = new LinkedList<>();
                                // "ttb" fills cells down each column first and does not skip
                                // leading cells. The other path fills rows left to right and skips
                                // the first-row cells before the start weekday.
                                if (asset.getDirection() != null && asset.getDirection().equalsIgnoreCase("ttb")) {

                                    for(int column = 0;column < asset.getColumns(); column++) {
                                        for(int row = 0; row < asset.getRows(); row++) {
                                            try {
                                                if(list.size() >= lastDay) break;

                                                RectF rect = new RectF(asset.getTarget().getRelative().getLeft() + column * eachCellWidth, asset.getTarget().getRelative().getTop() + row * eachCellHeight,
                                                        asset.getTarget().getRelative().getLeft() + column * eachCellWidth + eachCellWidth,
                                                        asset.getTarget().getRelative().getTop() + row * eachCellHeight + eachCellHeight);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID direction ttb, row: " + row + ", column: " + column + ", rectF: " + rect);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID dierction ttb, target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());

                                                try {
                                                    // The first cell sets the shared size. Later cells
                                                    // move their right and bottom edges to match it and
                                                    // keep their top-left corner.
                                                    if (eventRectWidth == 0 || eventRectHeight == 0) {
                                                        eventRectWidth = rect.width();
                                                        eventRectHeight = rect.height();
                                                    }
                                                    if (eventRectWidth > 0 && eventRectHeight > 0) {

                                                        if (eventRectWidth > rect.width()) {

                                                            rect.right += eventRectWidth - rect.width();
                                                        } else if (rect.width() > eventRectWidth) {

                                                            rect.right -= rect.width() - eventRectWidth;
                                                        }

                                                        if (eventRectHeight > rect.height()) {

                                                            rect.bottom += eventRectHeight - rect.height();
                                                        } else if (rect.height() > eventRectHeight) {

                                                            rect.bottom -= rect.height() - eventRectHeight;
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                Log.i(TAG, "updateEventTarget: TYPE_GRID dierction ttb, AFTER target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());

                                                list.add(rect);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                } else {

                                    for (int row = 0; row < asset.getRows(); row++) {
                                        for (int column = 0; column < asset.getColumns(); column++) {
                                            try {
                                                if (row == 0 && column < startDayOfWeek) continue;
                                                if(list.size() >= lastDay) break;

                                                RectF rect = new RectF(asset.getTarget().getRelative().getLeft() + column * eachCellWidth, asset.getTarget().getRelative().getTop() + row * eachCellHeight,
                                                        asset.getTarget().getRelative().getLeft() + column * eachCellWidth + eachCellWidth,
                                                        asset.getTarget().getRelative().getTop() + row * eachCellHeight + eachCellHeight);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID row: " + row + ", column: " + column + ", rectF: " + rect);
                                                Log.i(TAG, "updateEventTarget: TYPE_GRID target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());

                                                try {
                                                    if (eventRectWidth == 0 || eventRectHeight == 0) {
                                                        eventRectWidth = rect.width();
                                                        eventRectHeight = rect.height();
                                                    }
                                                    if (eventRectWidth > 0 && eventRectHeight > 0) {

                                                        if (eventRectWidth > rect.width()) {

                                                            rect.right += eventRectWidth - rect.width();
                                                        } else if (rect.width() > eventRectWidth) {

                                                            rect.right -= rect.width() - eventRectWidth;
                                                        }

                                                        if (eventRectHeight > rect.height()) {

                                                            rect.bottom += eventRectHeight - rect.height();
                                                        } else if (rect.height() > eventRectHeight) {

                                                            rect.bottom -= rect.height() - eventRectHeight;
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                Log.i(TAG, "updateEventTarget: TYPE_GRID AFTER target rectF.width(): " + rect.width() + ", rectF.height(): " + rect.height());
                                                list.add(rect);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                // Day i takes cell i - 1 of the list.
                                for (int i = 1; i <= lastDay; i++) {
                                    try {
                                        rectF.set(list.get(i - 1).left,
                                                list.get(i - 1).top,
                                                list.get(i - 1).right,
                                                list.get(i - 1).bottom);
                                        // The date index is yyyymmdd read as an integer page
                                        // index: 5 March 2024 becomes 20240305.
                                        String dateIndex = "" + new DecimalFormat("0000").format(year)
                                                + "" + new DecimalFormat("00").format(m + 1)
                                                + "" + new DecimalFormat("00").format(i);
                                        Log.i(TAG, "updateEventTarget: TYPE_GRID year: " + year + ", (month + 1): " + (m + 1) + ", day: " + i + ", dateIndex: " + dateIndex);

                                        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{Integer.valueOf(dateIndex)})) {
                                            try {
                                                if (page == null) continue;
                                                if (page.getPageType() != CollectionMediaDescriptorDatabase.PageType.CAPTION) continue;
                                                if(page.getItemOrder() == null) continue;

                                                // Each CAPTION page's itemOrder picks a relative
                                                // sub-box inside the cell. A cell starting at 0.1
                                                // with width 0.1 and a sub-box left of 0.2 puts the
                                                // caption's left edge at 0.12.
                                                Relative relative = Utils.getEventRelativeTarget(MonthEditActivity.this, templateResponse, page.getItemOrder().intValue());

                                                page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                        .setLeft(rectF.left + rectF.width() * relative.getLeft())
                                                        .setTop(rectF.top + rectF.height() * relative.getTop())
                                                        .setRight(rectF.left + rectF.width() * relative.getRight())
                                                        .setBottom(rectF.top + rectF.height() * relative.getBottom()));

                                                Log.i(TAG, "updateEventTarget: TYPE_GRID >> insertOrUpdate page.getId: " + page.getId()
                                                        + ", page.getPageIndex: " + page.getPageIndex()
                                                        + ", page.getText: " + page.getText()
                                                        + ", page.getLayoutRect: " + page.getLayoutRect());


                                                // The caption colour is the pages font colour, or
                                                // black when it is unset or fails to parse.
                                                page.setTextColor(Color.BLACK);
                                                try {
                                                    if (templateResponse.getPages().getFont() != null) {
                                                        if (templateResponse.getPages().getFont().getColor() != null) {
                                                            page.setTextColor(Color.parseColor(templateResponse.getPages().getFont().getColor()));
                                                        }
                                                    }
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                }

                                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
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
        }catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        try {
            Log.i(TAG, "updateEventTarget: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the screen for zooming. Caption focus is cleared, open layout and background panels
     * become INVISIBLE, the gallery button and tab dots hide, and the top buttons and cart dim to
     * 0.3 alpha and stop taking input.
     */
    private void onActionZoomStart() {
        Log.i(TAG, "onActionZoomStart: ");
        try {
            MonthEditAdapter.ViewHolder currentVH = (MonthEditAdapter.ViewHolder) getRvMonth().findViewHolderForAdapterPosition(currentMonthIndex);
            if (currentVH != null && currentVH.pageControllerBuilder != null && currentVH.pageControllerBuilder.getCaptionList().size() > 0) {
                currentVH.pageControllerBuilder.clearFocusForAllCations(MonthEditActivity.this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            try {
                // INVISIBLE instead of GONE marks a panel that was open, so onActionZoomEnd
                // reopens exactly those.
                if (getButtonLayout().isSelected()) {
                    getButtonLayout().setSelected(false);
                    getLayoutChangingView().setVisibility(View.INVISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (getButtonBackground().isSelected()) {
                    getButtonBackground().setSelected(false);
                    getBackgroundChangingView().setVisibility(View.INVISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Only visible controls are made INVISIBLE, so controls that were GONE stay hidden
            // after the zoom.
            if (getButtonGallery().getVisibility() == View.VISIBLE) {
                getButtonGallery().setVisibility(View.INVISIBLE);
            }

            if (getTabLayout().getVisibility() == View.VISIBLE) {
                getTabLayout().setVisibility(View.INVISIBLE);
            }

            float alpha = 0.3f;

            getButtonLayout().setAlpha(alpha);
            getButtonLayout().setEnabled(false);

            getButtonCaption().setAlpha(alpha);
            getButtonCaption().setEnabled(false);

            getButtonEvents().setAlpha(alpha);
            getButtonEvents().setEnabled(false);

            getButtonEditPhoto().setAlpha(alpha);
            getButtonEditPhoto().setEnabled(false);

            getButtonBackground().setAlpha(alpha);
            getButtonBackground().setEnabled(false);

            getButtonCart().setAlpha(alpha);
            getButtonCart().setEnabled(false);

            isZoomInState = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    /**
     * Undoes onActionZoomStart. INVISIBLE panels reopen with their button selected, INVISIBLE
     * controls come back, every dimmed button returns to full alpha and input, and isZoomInState
     * clears.
     */
    private void onActionZoomEnd() {
        Log.i(TAG, "onActionZoomEnd: ");
        try {
            if (getLayoutChangingView().getVisibility() == View.INVISIBLE) {
                getButtonLayout().setSelected(true);
                getLayoutChangingView().setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            try {
                if (getBackgroundChangingView().getVisibility() == View.INVISIBLE) {
                    getButtonBackground().setSelected(true);
                    getBackgroundChangingView().setVisibility(View.VISIBLE);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            if (getButtonGallery().getVisibility() == View.INVISIBLE) {
                getButtonGallery().setVisibility(View.VISIBLE);
            }

            if (getTabLayout().getVisibility() == View.INVISIBLE) {
                getTabLayout().setVisibility(View.VISIBLE);
            }


            getButtonLayout().setAlpha(1);
            getButtonLayout().setEnabled(true);
            getButtonCaption().setAlpha(1);
            getButtonCaption().setEnabled(true);
            getButtonEvents().setAlpha(1);
            getButtonEvents().setEnabled(true);
            getButtonEditPhoto().setAlpha(1);
            getButtonEditPhoto().setEnabled(true);
            getButtonBackground().setAlpha(1);
            getButtonBackground().setEnabled(true);
            getButtonCart().setAlpha(1);
            getButtonCart().setEnabled(true);
            isZoomInState = false;

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * After a template switch, counts the cover's TEXT assets that are not disabled, and gives
     * each matching caption page (index 100 plus its position) the cover font colour, or black.
     */
    private void updateCoverTextElement() {
        try {
            Log.i(TAG, "updateCoverTextElement: + ");
            if (templateResponse == null || templateResponse.getCover() == null) {
                return;
            }
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = templateResponse.getCover().getAssets();

            assets = Utils.sortAssetsByzIndex(this, assets);
            Log.i(TAG, "updateCoverTextElement: sortedAssetList.size(): " + assets.size());
            int numOfText = 0;
            for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                if (asset == null) continue;
                else {
                    try {
                        if (asset.getType() == null) continue;
                        if (!asset.getType().equalsIgnoreCase("TEXT")) continue;
                        // A disabled value of null or false counts the asset. A value of true
                        // skips it.
                        if (asset.getDisabled() == null) {
                        } else {
                            if (asset.getDisabled() == null) continue;
                            if (!asset.getDisabled()) {
                            } else
                                continue;
                        }

                        numOfText = numOfText + 1;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            // Apply the cover template's font colour to the caption pages of each enabled text asset
            Log.i(TAG, "updateCoverTextElement: numOfText: " + numOfText);
            for (int i = 0; i < numOfText; i++) {
                // 1001 minus 901 is 100, so text 0 reads page 100 and text 1 reads page 101, the
                // indexes that updateTextElement writes.
                int finalTextIndex = i + (1001 - 901);
                List<CollectionMediaDescriptorDatabase.Page> pages = new ArrayList<>();
                try {
                    pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                    Log.i(TAG, "updateCoverTextElement: finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                } catch (Throwable e) {
                    e.printStackTrace();
                    continue;
                }

                try {
                    Utils.sortPageById(pages);

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                    try {
                        Log.i(TAG, "updateCoverTextElement: page.getPageType(): " + page.getPageType());
                        if (page == null)
                            continue;
                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                            Log.i(TAG, "updateCoverTextElement: page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                            // Black is set first, so a missing or unparseable colour still leaves
                            // a defined value.
                            page.setTextColor(Color.BLACK);
                            try {
                                if (templateResponse.getCover() != null) {
                                    if (templateResponse.getCover().getFont() != null) {
                                        if (templateResponse.getCover().getFont().getColor() != null) {
                                            page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                            Log.i(TAG, "updateCoverTextElement: templateResponse.getCover().getFont().getColor(): " + templateResponse.getCover().getFont().getColor());
                                        }

                                    }

                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            try {
                                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                            } catch (Throwable e) {
                                e.printStackTrace();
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

    /**
     * After 250 ms, starts a help tour for the month list and for whichever of the layout, caption
     * and photo buttons are visible at that moment. Each item carries its own key string.
     */
    private void startHelp() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);

        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(getRvMonth(), getString(R.string.txt_unpinch_to_zoom_swipe_to_see_each_month), "calendar_month_edit"));

                if (getButtonLayout().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonLayout(), getString(R.string.txt_choose_various_design_templates), "calendar_month_edit_template"));
                }

                if (getButtonCaption().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonCaption(), getString(R.string.txt_add_captions), "calendar_month_edit_captions"));
                }

                if (getButtonEditPhoto().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonEditPhoto(), getString(R.string.txt_tap_to_edit_photo), "calendar_month_edit_photo"));
                }

                HelpUtils.startHelpJourney(MonthEditActivity.this, helpJourneyItems, spotLightView);


            }
        }, 250);
    }

    /**
     * Same for the events button alone. With that button hidden, the tour gets an empty list.
     */
    private void startHelpForEvents() {
        SpotLightView spotLightView = findViewById(R.id.spotlight);

        spotLightView.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();

                if (getButtonEvents().getVisibility() == View.VISIBLE) {
                    helpJourneyItems.add(new HelpJourneyItem(getButtonEvents(), getString(R.string.txt_tap_on_any_date_to_add_events_only_available_for_some_types_of_calendars), "calendar_month_edit_events"));
                }

                HelpUtils.startHelpJourney(MonthEditActivity.this, helpJourneyItems, spotLightView);


            }
        }, 250);
    }


    /**
     * Pager of template labels for the selected product. Each page is a FragmentCoverLabels whose
     * click callback switches the cover template.
     */
    public class CoverLabelsAdapter extends FragmentPagerAdapter {
        CoverLabelsAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            // The page count is the selected product's label count, or 0 when there are no labels
            // or a lookup fails.
            try {
                int n = getStoryApplication().getSelectedProduct().getId();
                List<Label> labelList = TemplateUtil.getMapLabelList().get(n);
                if (labelList != null) {
                    return labelList.size();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public Fragment getItem(int position) {

            FragmentCoverLabels fragment = FragmentCoverLabels.newInstance(productId, new CoverTemplateAdapter.callback() {
                @Override
                public void onTemplateClicked(boolean needToDownloadTemplate, String templateId) {
                    // Template clicks are ignored while the engine has no ixritra loaded.
                    if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                        // An installed template is applied at once when it differs from the
                        // current one.
                        if (!needToDownloadTemplate) {
                            Log.i(TAG, "getItem: onTemplateClicked: this is preinstalled, new: " + templateId + ", old: " + IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                            if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {
                                IxriTraUiEngine.getInstance().updateCoverTemplate(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), templateId);
                                // The cached response is reloaded only when this activity holds a
                                // ixriTra. Otherwise the previous templateResponse stays in use.
                                if (ixriTra != null)
                                    templateResponse = TemplateManager.getTemplateFromCache(MonthEditActivity.this, templateId);

                                // After the switch the refresh runs in this order: store the cover
                                // captions, refit crops, lay out event captions, clear masks,
                                // recolour the cover captions, and rebuild the label pages.
                                updateTextElement();
                                updateCropRect();
                                updateEventTarget();
                                removeAllMasks();
                                updateCoverTextElement();
                                getViewPagerCover().getAdapter().notifyDataSetChanged();
                            }
                        } else {
                            //need to download
                            Log.i(TAG, "getItem: onTemplateClicked: this is downlaoded, templateId: " + templateId);
                            if (!templateId.equalsIgnoreCase(IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate())) {

                                // The old layout is kept so that a no-network error can switch
                                // back to it.
                                final CoverLayoutEngine.CoverLayout oldCoverLayout = CoverLayoutEngine.getCoverLayout(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                final CoverLayoutEngine.CoverLayout coverLayout = CoverLayoutEngine.getCoverLayout(MonthEditActivity.this, templateId);
                                Log.i(TAG, "getItem: onTemplateClicked: coverLayout: " + coverLayout);
                                if (coverLayout != null) {
                                    IxriTraUiEngine.getInstance().setDownloadTemplateAdapter(new IxriTraUiEngine.DownloadTemplateAdapter() {
                                        @Override
                                        public void onStartedDownload(final String mTemplateId) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.i(TAG, "setDownloadTemplateAdapter: onStartedDownload: templateId: " + mTemplateId);

                                                }
                                            });
                                        }

                                        @Override
                                        public void onFinishedDownload(final String mTemplateId) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: templateId: " + mTemplateId);

                                                        // When the download finishes, the layout is marked
                                                        // complete and the same refresh runs. Pages are
                                                        // rebound only if the downloaded template is still
                                                        // the selected one.
                                                        CoverLayoutEngine.CoverLayout selectedCoverLayout = CoverLayoutEngine.getCoverLayout(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate());
                                                        CoverLayoutEngine.CoverLayout coverLayout1 = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(mTemplateId);
                                                        coverLayout1.setDownloadProgress(100);
                                                        coverLayout1.setNeedToDownload(false);

                                                        updateTextElement();
                                                        updateCropRect();
                                                        updateEventTarget();
                                                        removeAllMasks();
                                                        updateCoverTextElement();

                                                        Log.i(TAG, "setDownloadTemplateAdapter: onFinishedDownload: selectedCoverLayout.getName(): " + selectedCoverLayout.getName() + ", templateId: " + mTemplateId);
                                                        if (selectedCoverLayout.getName().equals(mTemplateId)) {
                                                            monthEditAdapter.updatePrintItems(printItems, true);

                                                        }

                                                        try {
                                                            if (currentMonthIndex == 0 && strategyOffset == 0) {
                                                                // On the cover page, the next page change will
                                                                // rebind the page it lands on.
                                                                needToRefresh = true;
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            // The font is reset to a default asset font, and the
                                                            // font pager is rebuilt.
                                                            IxriTraUiEngine.getInstance().updateFont(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), new Font.AssetFont(""));
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }


                                                        try {
                                                            updateFontsView();
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        try {
                                                            if (ixriTra != null) {
                                                                // The fonts map is built in a background task for
                                                                // the template held by this activity's ixriTra.
                                                                // The month adapter is redrawn only once that task
                                                                // finishes.
                                                                new TemplateUtil.SetBookFontsMapTask(MonthEditActivity.this, ixriTra.getCoverTemplate(), new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (monthEditAdapter != null) {
                                                                            monthEditAdapter.notifyDataSetChanged();
                                                                        }
                                                                    }
                                                                }).execute();
                                                            }
                                                        } catch (Throwable e) {
                                                            e.printStackTrace();
                                                        }

                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();

                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onProgressDownload(final String mTemplateId, final int progress) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onProgressDownload: templateId: " + mTemplateId + ", progress: " + progress);
                                                        CoverLayoutEngine.CoverLayout coverLayout1 = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(mTemplateId);
                                                        coverLayout1.setDownloadProgress(progress);
                                                        getViewPagerCover().getAdapter().notifyDataSetChanged();
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onErrorDownload(final String mTemplateId, final int errorCode) {
                                            MonthEditActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.i(TAG, "setDownloadTemplateAdapter: onErrorDownload: templateId: " + mTemplateId + "");
                                                        // Only a no-internet error restores the previous
                                                        // template. In every error case the layout is marked
                                                        // for download again with progress 0.
                                                        if (errorCode == IxriTraUiEngine.DownloadTemplateErrorCode.NO_INTERNET.ordinal()) {
                                                            IxriTraUiEngine.getInstance().updateCoverTemplate(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), oldCoverLayout.getName());
                                                        }
                                                        CoverLayoutEngine.CoverLayout coverLayout1 = CoverLayoutEngine.getCoverList(CoverLayoutEngine.COVER_TYPE.DOWNLOAD).get(mTemplateId);
                                                        coverLayout1.setNeedToDownload(true);
                                                        coverLayout1.setDownloadProgress(0);
                                                        Map<String, CoverLayoutEngine.CoverLayout> coverLayoutNotNeedToUnzipMap = CoverLayoutEngine.getCoverList();
                                                        for (int i = 0; i < coverLayoutNotNeedToUnzipMap.size(); i++) {
                                                            // The label pages are rebuilt once for each layout
                                                            // whose gps id contains the failed layout's id.
                                                            if (((CoverLayoutEngine.CoverLayout) CoverLayoutEngine.getCoverList().values().toArray()[i]).getGpsId().contains(coverLayout1.getGpsId())) {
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
                                    // The new template is set on the record before the download
                                    // starts.
                                    IxriTraUiEngine.getInstance().updateCoverTemplate(MonthEditActivity.this, IxriTraUiEngine.getInstance().getIxriTra(), templateId);
                                    TemplateUtil.startDownloadTemplate(MonthEditActivity.this, templateId);
                                } else {
                                    Log.i(TAG, "onTemplateClicked: coverLayout is null!");
                                }
                            } else {
                                Log.i(TAG, "onTemplateClicked: cover is the same!");
                            }
                        }
                    }
                }
            });
            int currentProductId = getStoryApplication().getSelectedProduct().getId();
            List<Label> labelList = TemplateUtil.getMapLabelList().get(currentProductId);
            if (labelList != null) {
                // Each page gets the label at its position when the product has labels.
                Log.i(TAG, "getItem: labelList.get(position).getName(): "+labelList.get(position).getName());
                fragment.setLabel(labelList.get(position));
            }
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed, so
            // notifyDataSetChanged removes and re-instantiates the current pages.
            return POSITION_NONE;
        }
    }


    /**
     * Shows the progress dialog, runs saveProject on a worker thread, then hides the dialog and
     * calls the callback with null on the UI thread. Callers put their next step in the callback,
     * so it starts only after the save.
     */
    private class SaveProjectTask extends AsyncTask<Void,Void,Void> {
        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback){
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // saveProject gets null here; this task's own callback runs from onPostExecute.
                saveProject(null);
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
                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * One page per fontsList label. A font click stores the chosen FontType as JSON on the record,
     * redraws the pages and records the edit.
     */
    public class FontPagerAdapter extends FragmentPagerAdapter {

        FontPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            FontsAdapterV2.callback callback = new FontsAdapterV2.callback() {
                @Override
                public void onFontClicked(View view, int position) {
                    Log.i(TAG, "onFontClicked: ");
                    try {
                        // The clicked position is used directly as an index into
                        // Constants.FontType.values().
                        selectedFontIndex = position;
                        Log.i(TAG, "onFontClicked: selectedFontIndex: " + selectedFontIndex);

                        if (ixriTra!= null)
                        {
                            ixriTra.editor().updateFont(MonthEditActivity.this, Font.toJson(Constants.FontType.values()[selectedFontIndex].getFont()));
                        }
                        if (monthEditAdapter!=null) {
                            monthEditAdapter.notifyDataSetChanged();
                        }
                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(MonthEditActivity.this, "update font");
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            };

            // Each page starts with the selectedFontIndex that is current when the page is
            // created.
            Fragment fragment = new FragmentFonts(selectedFontIndex,callback);
            Log.i(TAG, "getItem: fontsList.get("+position +").getName(): " + fontsList.get(position));
            ((FragmentFonts) fragment).setLabel(fontsList.get(position));
            return (fragment);
        }
        @Override
        public int getCount() {
            return fontsList.size();
        }
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
    /**
     * Fetches the files named by the product's previews into the files directory, then reports
     * onCompleted or onError on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener;
        private String previewBG;
        private List<Preview> previews = new ArrayList<>();
        private boolean isError = false;
        private String previewBGPortrait;
        private String previewBGLandscape;

        private String previewMugMaskLeft;
        private String previewMugMaskRight;
        private String previewMugMaskCenter;

        private String previewPhotoBlockMaskPortrait;
        private String previewPhotoBlockMaskLandscape;

        /**
         * The previews are copied into this task's own list. An empty or null list marks the task
         * as failed from the start.
         */
        public DownloadImageTask(List<Preview> previews, EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener) {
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
         * Existing files are skipped. A missing file is fetched from ProductUtils.getBaseURL plus
         * its name, decoded, and written back as PNG when the name ends with "png", otherwise as
         * JPEG, at quality 90. Any failure sets isError.
         */
        private void download(String previewBG) {
                if (previewBG != null) {
                    try {
                        Log.i(TAG, "DownloadImageTask:download: preview file = " + previewBG);

                        File fileExists = new File(getFilesDir(), previewBG);
                        if (fileExists.exists()) {
                            Log.i(TAG, "DownloadImageTask:download: file already exists!");
                        } else {
                            String previewURL = ProductUtils.getBaseURL() + previewBG;
                            Log.i(TAG, "DownloadImageTask:download: preview URL = " + previewURL);
                            URL url = new URL(previewURL);

                            InputStream inputStream = FirebasePerfUrlConnection.openStream(url);

                            // decode Stream
                            Bitmap bmp;
                            try {
                                bmp = BitmapFactory.decodeStream(inputStream);
                            } finally {
                                inputStream.close();
                            }
                            if (bmp == null) {
                                // A response that cannot be decoded fails here, before any file is
                                // created.
                                throw new IOException("Preview image could not be decoded: " + previewBG);
                            }

                            final File file = new File(getFilesDir(), previewBG);

                            // write to a file
                            final FileOutputStream fos = new FileOutputStream(file);
                            if (previewBG.endsWith("png")) {
                                bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            } else {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            }
                            if (bmp != null && !bmp.isRecycled()) {
                                bmp.recycle();
                            }
                            fos.close();
                            Log.i(TAG, "DownloadImageTask:download: preview file.path = " +file.getAbsolutePath());
                            Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + file.exists());
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        isError = true;
                    }
                }
        }


        /**
         * True when any non-null name has no file yet.
         */
        private boolean needToDownload(String[] previewList) {
            boolean needToDownload = false;
            try {
                for (String previewBG: previewList) {
                    if (previewBG!=null){
                        File fileExists = new File(getFilesDir(), previewBG);
                        if (!fileExists.exists()){
                            needToDownload = true;
                        }
                    }
                }
            } catch (Throwable ex)
            {ex.printStackTrace();}
            return needToDownload;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground+");
            try {
                if (previews != null && previews.size() > 0) {
                    // The name fields persist across previews, so a later preview without a value
                    // keeps the earlier one. The asset types left, right, center, portrait and
                    // landscape fill the mask fields.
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

                        // The check and the downloads run once per preview, over all eight names
                        // gathered so far.
                        String[] previewArray = new String[]{previewBG, previewBGPortrait, previewBGLandscape, previewMugMaskLeft, previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait,previewPhotoBlockMaskLandscape
                        };

                        boolean needToDownload = needToDownload(previewArray);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload );
                        if (needToDownload) {
                            // publishProgress shows the dialog, and only when something has to be
                            // fetched.
                            publishProgress();
                            for (String previewBG: previewArray){
                               download(previewBG);
                            }
                        }
                    }
                } else {
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    isError = true;
                }


            } catch (Throwable e) {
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
            // The dialog closes, then exactly one of the two callbacks runs.
            hideProgressDialog();

            if (downloadImageCallBackListener != null) {
                if (isError) {
                    downloadImageCallBackListener.onError();
                } else {
                    downloadImageCallBackListener.onCompleted();
                }
            }
        }
    }


    /**
     * True when file resolves to a path under folder. The trailing separator stops a sibling such
     * as "files2" from matching "files", and a name such as "../x" resolves outside the folder and
     * fails. An IOException returns false, so the file is skipped.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the mask, overlay, rotated overlay, thumbnail background, preview and preview assets
     * into the files directory, then derives pressed, crop-mask and 90-degree copies. Calls
     * init2DPreviewV2 when done.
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

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The mask name feeds the crop-mask lists, and for rotatable products the rotation
            // lists too. The overlay name feeds the pressed lists the same way.
            Mask mask = this.overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());

                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(mask.getSource());
                    rotatedCropMaskList.add(mask.getSource());
                }
            }

            OverlayV2 overlay = this.overlaysPreviews.getOverlay();
            if (overlay != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: overlay = " + overlay.getSource());
                downloadList.add(overlay.getSource());
                pressedList.add(overlay.getSource());

                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(overlay.getSource());
                    rotatedPressedList.add(overlay.getSource());
                }

                OverlayV2 overlayRotated = overlay.getRotated();
                if (overlayRotated != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + overlayRotated.getSource());
                    downloadList.add(overlayRotated.getSource());
                }
            }

            Thumbnail thumbnail = this.overlaysPreviews.getThumbnail();
            if (thumbnail != null) {
                Background background = thumbnail.getBackground();
                if (background.getSource() != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: background = " + background.getSource());
                    downloadList.add(background.getSource());
                }
            }

            PreviewV2 preview = this.overlaysPreviews.getPreview();
            if (preview != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: preview = " + preview.getSource());
                downloadList.add(preview.getSource());

                List<PreviewAsset> assetList = preview.getAssets();
                if (assetList != null) {
                    for (PreviewAsset asset : assetList) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: previewAsset = " + asset.getName());
                        downloadList.add(asset.getName());
                    }
                }
            }

            // The dialog appears only if some file is missing.
            boolean needToDownload = false;
            for (String name : downloadList) {
                File file = new File(getFilesDir(), name);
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
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "DownloadOverlaysTaskV2: downloadList.size = " + downloadList.size());
            Log.i(TAG, "DownloadOverlaysTaskV2: rotateList.size = " + rotateList.size());

            // Downloads run first, because every later step reads the base files.
            for (String name : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + name);
                File file = new File(getFilesDir(), name);
                if (!file.exists()) {
                    downloadFile(name);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
                }
            }

            for (String name : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + name);
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    createPressedFile(getFilesDir(), name);
                }
            }

            for (String name : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + name);
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    createCropMask(getFilesDir(), name);
                }
            }

            // Rotated copies are made before the rotated crop masks and pressed files, which read
            // from the "rotated" folder.
            for (String name : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + name);
                File file = new File(getFilesDir(), name);
                if (file.exists()) {
                    rotateFile(name);
                }
            }

            for (String name : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + name);
                File folder = new File(getFilesDir(), "rotated");
                File file = new File(folder, name);
                if (file.exists()) {
                    createCropMask(folder, name);
                }
            }

            for (String name : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + name);
                File folder = new File(getFilesDir(), "rotated");
                File file = new File(folder, name);
                if (file.exists()) {
                    createPressedFile(folder, name);
                }
            }

            return null;
        }

        /**
         * Skips names that already exist or resolve outside the files directory. Otherwise it
         * fetches, decodes and writes the image as PNG at quality 90. Errors are only logged,
         * leaving the file absent, which the later steps check.
         */
        private void downloadFile(String name) {
            Bitmap bitmap;
            File file = new File(getFilesDir(), name);
            String uri = ProductUtils.getBaseURL() + name;

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + uri);

            if (!file.exists() && isInsideFolder(getFilesDir(), file)) {
                try {
                    InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(uri));
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }
                    if (bitmap == null) {
                        throw new IOException("Overlay image could not be decoded: " + name);
                    }
                    FileOutputStream outStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                    outStream.close();
                } catch (Throwable e) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                }
            }

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes, only once, a copy in a "pressed" subfolder drawn with alpha 192, about 75
         * percent opacity.
         */
        private void createPressedFile(File folder, String name) {
            Bitmap bitmap;
            File file = new File(folder, name);

            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());

            if (file.exists()) {
                // prepare folder
                File alphaFolder = new File(folder, "pressed");
                alphaFolder.mkdirs();

                // create alpha file
                File alphaFile = new File(alphaFolder, file.getName());
                if (!alphaFile.exists()) {
                    Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bitmap);
                    canvas.drawBitmap(src, 0, 0, paint);

                    // save data on storage
                    try {
                        FileOutputStream outStream = new FileOutputStream(alphaFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    } catch (Throwable e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }

                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + alphaFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + alphaFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + alphaFile.exists());
            }
        }

        /**
         * Writes, only once, an image in the same "pressed" subfolder: a black layer at alpha 128
         * with the mask drawn over it in DST_OUT mode, which removes darkness where the mask is
         * opaque.
         */
        private void createCropMask(File folder, String name) {
            Bitmap bitmap;
            File file = new File(folder, name);

            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());

            if (file.exists()) {

                // prepare folder
                File alphaFolder = new File(folder, "pressed");
                alphaFolder.mkdirs();

                // create alpha file
                File alphaFile = new File(alphaFolder, file.getName());
                if (!alphaFile.exists()) {
                    Bitmap src = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    // The paint keeps alpha 128 for the bitmap draw too, so an opaque mask pixel
                    // halves the layer, from about 128 to 64, while a transparent pixel leaves
                    // 128.
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(bitmap);
                    canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(src, 0, 0, paint);

                    // save data on storage
                    try {
                        FileOutputStream outStream = new FileOutputStream(alphaFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    } catch (Throwable e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }

                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + alphaFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + alphaFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + alphaFile.exists());
            }
        }

        /**
         * Writes, only once, a copy turned 90 degrees clockwise into a "rotated" subfolder. The
         * matrix form of createBitmap swaps width and height.
         */
        private void rotateFile(String name) {
            Bitmap src;
            Bitmap bitmap;
            File file = new File(getFilesDir(), name);

            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());

            if (file.exists()) {
                // prepare folder
                File rotatedFolder = new File(getFilesDir(), "rotated");
                rotatedFolder.mkdirs();

                // create rotated file
                File rotatedFile = new File(rotatedFolder, file.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    src = BitmapFactory.decodeFile(file.getAbsolutePath());
                    bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

                    // save data to storage
                    try {
                        FileOutputStream outStream = new FileOutputStream(rotatedFile);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    } catch (Throwable e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }

                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        /**
         * Hands off to init2DPreviewV2 on the UI thread whether or not every download succeeded.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            init2DPreviewV2();
        }

    }

    /**
     * Fetches each missing file of downloadMap into the files directory as PNG at quality 90,
     * skipping names that resolve outside it, then calls init2DPreview. A file that fails is
     * logged and the loop continues.
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (String fileName : downloadMap.keySet()) {
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                try {
                    File file = new File(getFilesDir(), fileName);
                    if (!file.exists() && isInsideFolder(getFilesDir(), file)) {
                        String url = downloadMap.get(fileName);

                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + url);

                        InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(url));
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        if (bitmap == null) {
                            throw new IOException("Overlay image could not be decoded: " + fileName);
                        }
                        FileOutputStream outStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outStream);
                        outStream.close();
                    }

                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());

                    publishProgress();

                } catch (Throwable e) {
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The dialog is shown only when some file is missing; init2DPreview or
                // init2DPreviewV2 closes it later.
                boolean needToDownload = false;
                for (String fileName : downloadMap.keySet()) {
                    File file = new File(getFilesDir(), fileName);
                    if (!file.exists()) {
                        needToDownload = true;
                    }
                }

                Log.i(TAG, "DownloadOverlaysTask: needToDownload = " + needToDownload);

                if (needToDownload) {
                    showProgressDialog();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            init2DPreview();
        }

    }
}
