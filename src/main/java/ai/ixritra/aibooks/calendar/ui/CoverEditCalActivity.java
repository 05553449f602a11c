/*
 * Edits the cover page of a calendar project. startUI loads the PrintProject named by the
 * "project_id" extra, wires the toolbar, starts the overlay and preview downloads chosen by the
 * product's mop value, reads the cover template from the TemplateManager cache, and builds the
 * cover. startCalendarCoverView turns each cover template asset into a
 * CollectionMediaDescriptorDatabase page (template image, user photo, caption or QR code) and
 * hands them to a PageControllerBuilder that draws into frm_cover_cal. The back, events, edit,
 * cart and 2D-preview next actions run SaveProjectTask first; its background saveProject stores
 * caption text, persists the project state and renders a 1080 by 1080 JPEG cover through
 * drawCoverSurfaceWithTemplate. The on-screen cover and that renderer share printItems, whose i-th
 * entry fills the i-th PHOTO asset by default, and the StoryApplication caption list, whose
 * position i is bound to caption rows at page index i + 100.
 */
package ai.ixritra.aibooks.calendar.ui;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.ColorPickerAdapterV3;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ai.ixritra.aibooks.calendar.Utils;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.story.StoryApplication;
import android.graphics.Color;
import java.io.File;
import java.util.LinkedList;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.screen.SignInOptionsActivity;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v3.effect.MvEffects;
import ai.ixritra.aibooks.products.item.TargetV2;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import androidx.appcompat.widget.AppCompatEditText;
import java.io.FileOutputStream;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.Layout;
import com.dranoto.v3.ixritra.PreviewBuilder;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.screen.FontsAdapterV2;
import ai.dalridex.ixritra.screen.FragmentFonts;
import android.os.AsyncTask;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
import android.annotation.SuppressLint;

public class CoverEditCalActivity extends AppCompatActivity {

    private static final String TAG = "CoverEditCalActivity";
    // request code
    private static final int REQUEST_CODE_EVENTS_SCREEN = 4001;
    /**
     * Both this code and REQUEST_CODE_EVENTS_SCREEN get the same handling in onActivityResult: on
     * RESULT_OK with data, the project is reloaded from the returned "project_id" and the cover is
     * rebuilt.
     */
    private static final int REQUEST_CODE_EDIT_SCREEN   = 4002;
    /**
     * Used for every CheckoutActivity launch, both the direct one and the one that follows a
     * successful sign-in. onActivityResult has no branch for this code, so the checkout result
     * leaves this screen unchanged.
     */
    private static final int REQUEST_FOR_USER_PAYMENT = 2000;

    /**
     * Every view field is a WeakReference filled lazily by its getter. The getter calls
     * findViewById again whenever the reference is null or has been cleared, so code should always
     * go through the getter rather than read the field.
     */
    private WeakReference<ImageView> ivBack;
    private WeakReference<TextView> tvCart;

    /**
     * Loaded in startUI and replaced in onActivityResult. saveProject changes its print items and
     * its state (NEW, SAVED or DELETED) before writing it back.
     */
    private PrintProject project;
    private Product product;
    /**
     * Result of the last setUserImage call: a copy of one print item after decoding, filtering,
     * cropping, rotating and flipping. The next setUserImage call recycles it, so a caller must
     * finish drawing with it before asking for another index.
     */
    private Bitmap userBitmap;

    /**
     * frm_cover_cal is the frame the cover is drawn into. startCalendarCoverView sets its layout
     * size to surfaceWidth by surfaceHeight and recreates the PageViewBuilder on it each time.
     */
    private WeakReference<ConstraintLayout> frm_cover_cal, frm_events, frm_edit, frm_preview;
    private WeakReference<Button> btnNextPreview;

    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<TextView> tvCartPreview2D;
    private WeakReference<ImageView> ivActionbarClose2D;

    /**
     * Cover surface size in pixels. It is computed only while either value is 0, which in practice
     * means the first build, and every later rebuild reuses it.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Created on first use and shared by SaveProjectTask and the download tasks. No count of
     * callers is kept, so any hideProgressDialog call dismisses it for everyone.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Cover template read from the cache with ixriTra.getCoverTemplate() as the key.
     * createProjectCoverForCalendar reads it again from the cache before each render.
     */
    private GetTemplateResponse templateResponse;

    /**
     * Both builders are recreated inside each posted startCalendarCoverView run. The color picker
     * and font callbacks trigger such a rebuild rather than change the builders directly.
     */
    private PageControllerBuilder pageControllerBuilder;
    private PageViewBuilder pageViewBuilder;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private FontPagerAdapter fontPagerAdapter;

    /**
     * Index into Constants.FontType.values(). updateFontsView sets it from the project's stored
     * font, and the font fragment's click callback sets it from the user's choice. It stays 0 when
     * no stored font matches.
     */
    private int selectedFontIndex = 0;
    /**
     * Labels, one per font pager page. updateFontsView fills it with a single entry, and
     * FontPagerAdapter.getCount returns its size.
     */
    private List<String> fontsList = new ArrayList<>();

    /**
     * Set to true in startCalendarCoverView when a cover PHOTO asset has no instanceOf. No code
     * path here sets it back to false.
     */
    private boolean isCoverPhoto = false;
    /**
     * File paths of cover photos whose template asset is marked disabled. The engine's
     * onSelectePhoto callback compares against it by path, so any page carrying the same file path
     * is also kept out of the editor. It is cleared at each rebuild.
     */
    private List<String> disabledPhotoList = new ArrayList<>();
    private WeakReference<ConstraintLayout> frm_font_button;
    private WeakReference<ViewPager> view_pager_font;
    private WeakReference<ImageView> iv_font_pager_arrow_left;
    private WeakReference<ImageView> iv_font_pager_arrow_right;
    private WeakReference<ConstraintLayout> frm_font_changing_view;
    private WeakReference<ConstraintLayout> frm_background_button;
    private WeakReference<ConstraintLayout> frm_background_changing_view;
    private WeakReference<RecyclerView> rv_background;
    private ColorPickerAdapterV3 colorPickerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_edit_cal);
        // All setup happens in startUI, after the layout is inflated, because the view getters
        // need the views from the layout.
        startUI();
    }

    @Override
    public void onBackPressed() {
        // The result carrying "project_id" is set before the save starts, so the caller receives
        // it even if saving or capturing fails.
        try {
            Intent intent = new Intent();
            Log.i(TAG, "onBackPressed: projectId: " + this.project.getId());
            intent.putExtra("project_id", this.project.getId());
            setResult(RESULT_OK, intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            // The save runs in the background. Its callback then captures frm_cover_cal to a JPEG
            // named after the project id and finishes. If the project is still NEW after saving,
            // which happens when no print item has a path, saveBitmapFromView first queues another
            // SaveProjectTask.
            new SaveProjectTask(new RenderCallback() {
                @Override
                public void onRenderBitmapComplete(Bitmap bitmap) {
                    try {
                        saveBitmapFromView(false, getFrmCoverCal(), 0);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // finish runs whether or not the capture threw, so the back press always ends
                    // the screen once the save task reports back.
                    finish();
                }
            }).execute();
        } catch (Throwable t) {
            // If creating or starting the task throws, the screen closes at once without saving.
            finish();
            t.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The click adapter is installed on the IxriTraUiEngine singleton at every resume rather
        // than once in onCreate. Taps on cover photos therefore reach this screen whenever it is
        // in front.
        IxriTraUiEngine.getInstance().setEditPageClickAdapter(new IxriTraUiEngine.EditPageClickAdapter() {
            @Override
            public void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page) {
                try {
                    // The photo editor opens only for a tapped page that has a file path not
                    // listed in disabledPhotoList. Null pages and pages without a path are
                    // ignored.
                    if(page!=null && page.getFilePath()!=null && !disabledPhotoList.contains(page.getFilePath())) {
                        goToEditScreen();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onUnSelectePhoto() {

            }

            @Override
            public void onClickAddButton() {

            }

            @Override
            public void onAddedPhoto(int i) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private List<PrintItem> printItems = new ArrayList<>();
    private List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();

    private void startUI() {

        Log.i(TAG, "startUI: Load Project");
        // A missing extra gives the id -1. If no project is found, the log line below dereferences
        // it and the exception leaves startUI uncaught.
        this.project = PrintProjectDatabaseHelper.getProjectById(this, getIntent().getLongExtra("project_id", -1L));
        Log.i(TAG, "startUI: printProject = " + this.project + ", project.getPrintItems().size: " + this.project.getPrintItems().size());
        this.product = project.getProduct();

        // printItems is a working copy. Its order must match the project's print items, because
        // PHOTO assets pick their item by position.
        printItems.clear();
        printItems.addAll(project.getPrintItems());

        // Back Button
        getButtonBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Events Button
        getButtonEvents().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The events screen opens from the save task's callback, after the project is
                // stored. The panels are closed right away, before the save finishes.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        goToEventsScreen();
                    }
                }).execute();

                hideAllChangingView();
            }
        });

        // Edit Button
        getButtonEdit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The save is followed by a capture of the cover frame and then the photo editor.
                // goToEditScreen starts the editor with edit_cover_only set.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getFrmCoverCal(), 0);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        goToEditScreen();
                    }
                }).execute();

                hideAllChangingView();
            }
        });

        // Preview Button
        getButtonPreview().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview action only stores caption text and shows a toast. The button starts
                // hidden and is shown by init2DPreview or init2DPreviewV2.
                try {
                    // Text edits are pushed into the template only for template products that
                    // already have a ixritra id. A failure here does not block the toast below.
                    if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                        updateTextElement();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                ToastUtils.showToast(CoverEditCalActivity.this, "Not implemented yet!");
                hideAllChangingView();
            }
        });

        // Cart Button
        getButtonCart().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same save-and-capture sequence as the Edit button, ending in
                // startCheckoutActivity. That method opens the sign-in screen instead of checkout
                // when no user is signed in.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(false, getFrmCoverCal(), 0);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
                hideAllChangingView();
            }
        });

        // Hidden until a preview check succeeds: init2DPreview shows it when a preview of type
        // "full" has downloaded, and init2DPreviewV2 shows it when the product's OverlaysPreviews
        // has a preview.
        getButtonPreview().setVisibility(View.GONE);

        // Caption text is stored before the panel toggles. A font click rebuilds the cover, and
        // the rebuild reuses stored caption rows, so text typed so far survives it.
        getButtonFont().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                        updateTextElement();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    // The button's selected state is the toggle. Selecting it closes the
                    // background panel, so at most one of the two panels is open at a time.
                    getButtonFont().setSelected(!getButtonFont().isSelected());
                    Log.i(TAG, "onClick: getFontButton().isSelected(): " + getButtonFont().isSelected());
                    if (getButtonFont().isSelected()) {
                        if (getButtonBackground().isSelected()) {
                            getBackgroundChangingView().setVisibility(View.GONE);
                            getButtonBackground().setSelected(false);
                        }
                        getFontChangingView().setVisibility(View.VISIBLE);
                        // Consume touches so they do not reach the views underneath
                        getFontChangingView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    } else{
                        getFontChangingView().setVisibility(View.GONE);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

        // Mirror of the font button: caption text is stored first, then the background panel is
        // toggled, closing the font panel if it is open.
        getButtonBackground().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                        updateTextElement();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                try {
                    getButtonBackground().setSelected(!getButtonBackground().isSelected());
                    Log.i(TAG, "onClick: getButtonBackground().isSelected(): " + getButtonBackground().isSelected());
                    if (getButtonBackground().isSelected()) {
                        if (getButtonFont().isSelected()){
                            getFontChangingView().setVisibility(View.GONE);
                            getButtonFont().setSelected(false);
                        }
                        getBackgroundChangingView().setVisibility(View.VISIBLE);
                        // Consume touches so they do not reach the views underneath
                        getBackgroundChangingView().setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                return true;
                            }
                        });
                    } else{
                        getBackgroundChangingView().setVisibility(View.GONE);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });

        //Download Overlays
        try {
            // mop 1 uses per-asset overlays and the older preview list; mop 2 uses the
            // OverlaysPreviews bundle. Any other value starts neither path, so the preview button
            // stays hidden and the 2D preview close and next handlers are never installed.
            if(product.getMop() == 1){
                downloadOverlays();
            }else if(product.getMop() == 2){
                downloadOverlaysV2();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // ixriTra must be read before the template lookup, because the template key comes from it.
        // updateFontsView calls startCalendarCoverView itself; the call at the end queues a second
        // posted rebuild, which runs after the first and replaces its builders and pageList.
        ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
        updateFontsView();
        initColorPicker();

        startCalendarCoverView();
    }

    /**
     * Collects every asset of every overlay into a map from relative source to full URL under
     * ProductUtils.getBaseURL(). For example, source "o/a.png" maps to base + "o/a.png". Assets
     * sharing a source collapse into one entry. With nothing to fetch it goes straight to
     * init2DPreview; otherwise DownloadOverlaysTask calls init2DPreview when it completes.
     */
    private void downloadOverlays(){
        Log.i(TAG, "downloadOverlays:");
        List<Overlay> overlays = product.getOverlays();
        if(overlays!=null){
            Map<String, String> downloadMap = new HashMap<>();
            for(Overlay overlay : overlays){
                Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                for(Asset asset :overlay.getAssets()){
                    Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType() + " source = " + asset.getSource());
                    downloadMap.put(asset.getSource(), ProductUtils.getBaseURL() + asset.getSource());
                }

            }
            Log.i(TAG, "downloadOverlays: downloadMap.size = " + downloadMap.size());
            if(downloadMap.size()>0){
                new DownloadOverlaysTask(downloadMap).execute();
            }else{
                init2DPreview();
            }
        }else{
            init2DPreview();
        }
    }

    /**
     * With an OverlaysPreviews bundle, DownloadOverlaysTaskV2 fetches and post-processes its files
     * and then calls init2DPreviewV2. Without one, init2DPreviewV2 runs immediately.
     */
    private void downloadOverlaysV2(){
        Log.i(TAG, "downloadOverlaysV2:");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if(overlaysPreviews!=null){
            new DownloadOverlaysTaskV2(overlaysPreviews).execute();
        }else{
            init2DPreviewV2();
        }
    }

    /**
     * Downloads the product's preview images and decides whether the preview button is shown. It
     * also installs the close and next handlers for the 2D preview frame, whichever branch runs.
     */
    private void init2DPreview(){
        Log.i(TAG, "init2DPreview+");
        List<Preview> previews = product.getPreview();
        if(previews!=null){
            new DownloadImageTask(previews, new EditPhotosActivityV2.DownloadImageCallBackListener() {
                @Override
                public void onCompleted() {
                    Log.i(TAG, "init2DPreview: onCompleted: ");
                    // The button is shown when at least one preview has the type "full", matched
                    // case-sensitively. A preview with a null type throws inside this callback.
                    boolean previewEnabled = false;
                    for(Preview preview: previews){
                        if(preview.getType().equals("full")){
                            previewEnabled = true;
                        }
                    }
                    Log.i(TAG, "init2DPreview: previewEnabled = " + previewEnabled);
                    if(previewEnabled){
                        getButtonPreview().setVisibility(View.VISIBLE);
                    }else{
                        getButtonPreview().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    Log.i(TAG, "init2DPreview: onError: ");
                    // Any download error hides the button, even when a "full" preview exists.
                    getButtonPreview().setVisibility(View.GONE);
                }
            }).execute();
        }else{
            // No previews to fetch: the dialog that DownloadOverlaysTask may have shown is
            // dismissed here instead of by DownloadImageTask.
            hideProgressDialog();
        }

        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: " + "Preview2D [Close]");
                // Closing only hides frmPreview2D.
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });

        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: " + "Preview2D [Next]");
                // Next from the 2D preview saves, captures the preview frame with isPreview set to
                // true, and then goes to checkout.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
    }

    private void init2DPreviewV2(){
        Log.i(TAG, "init2DPreviewV2+");
        // Runs after DownloadOverlaysTaskV2 or directly from downloadOverlaysV2, so it dismisses
        // the dialog that the task may have shown. With no OverlaysPreviews, the button keeps the
        // GONE state set in startUI.
        hideProgressDialog();
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if(overlaysPreviews != null){
            if(overlaysPreviews.getPreview() != null){
                getButtonPreview().setVisibility(View.VISIBLE);
            }else{
                getButtonPreview().setVisibility(View.GONE);
            }
        }
        getButtonClosePreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: " + "Preview2D [Close]");
                getFrmPreview2D().setVisibility(View.GONE);
            }
        });

        getButtonNextPreview2D().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "init2DPreview: onClick: " + "Preview2D [Next]");
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        startCheckoutActivity();
                    }
                }).execute();
            }
        });
    }

    /**
     * Creates the dialog once as non-cancelable and indeterminate, then reuses it. Exceptions from
     * show are logged and not rethrown, so callers continue whether or not the dialog appeared.
     */
    public void showProgressDialog() {
        try {
            if (this.mProgressDialog == null) {
                this.mProgressDialog = new ProgressDialog(CoverEditCalActivity.this, R.style.aiBooksProgressDialogStyle);
                this.mProgressDialog.setMessage(this.getString(R.string.txt_please_wait___));
                this.mProgressDialog.setCancelable(false);
                this.mProgressDialog.setCanceledOnTouchOutside(false);
                this.mProgressDialog.setIndeterminate(true);
            }
            this.mProgressDialog.show();
        } catch (Throwable t) {
            String error = t.getMessage();
            Log.i(TAG, "hideProgressDialog: error = " + error);
        }
    }

    public void hideProgressDialog() {
        try {
            // Dismisses only when the dialog exists and is showing, so it can be called when
            // nothing was shown.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Throwable t) {
            Log.i(TAG, "hideProgressDialog: error = " + t.getMessage());
        }
    }


    /**
     * Rebuilds the on-screen cover from the template, the stored pages and printItems. A quick
     * scan for cover-own photos runs first; the rest is posted to frm_cover_cal and runs later on
     * the UI thread, where the frame's measured size is read. Each run deletes the cover's BOOK
     * rows and builds fresh pages, so it can be called repeatedly after font, color or result
     * changes.
     */
    private void startCalendarCoverView() {
        try {
            Log.i(TAG, "startCalendarCoverView: +");

            try {

                if (templateResponse != null) {
                    if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null &&
                            templateResponse.getCover().getAssets().size() > 0) {
                        // Assets are processed in z-index order as sorted by
                        // Utils.sortAssetsByzIndex. Asset positions used below, such as photoIndex
                        // and textIndex, count in that order.
                        List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetListSort = Utils.sortAssetsByzIndex(CoverEditCalActivity.this, templateResponse.getCover().getAssets());
                        for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assetListSort) {
                            try {
                                // A PHOTO asset without instanceOf belongs to the cover itself.
                                // Assets with instanceOf are resolved against the page assets
                                // further down.
                                if (asset.getType().equalsIgnoreCase("PHOTO") && asset.getInstanceOf() == null) {
                                    isCoverPhoto = true;
                                }
                            } catch (Throwable throwable1) {
                                throwable1.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            getFrmCoverCal().post(new Runnable() {
                @Override
                public void run() {

                    // A fresh PageViewBuilder on the same frame replaces the previous one, which
                    // is dropped along with its controller.
                    pageViewBuilder = new PageViewBuilder(getFrmCoverCal());

                    pageViewBuilder.setStartPage(ArrangeCalActivity.coverPageIndex);

                    // Cover size in millimetres. For a cover that is not single, the product
                    // spreads over two panels: "ttb" and "btt" double the height, and "ltr" and
                    // "rtl" double the width. For example, 200 by 150 mm with "ltr" becomes 400 by
                    // 150.
                    float productWidth = ProductUtils.getWidthMMForProductCover(product);
                    float productHeight = ProductUtils.getHeightMMForProductCover(product);
                    try {
                        if (!ProductUtils.isSingleCoverForSelectedProduct(CoverEditCalActivity.this)) {
                            if (ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("ttb") ||
                                    ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("btt")) {
                                productHeight = productHeight * 2;
                            } else if (ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("ltr") ||
                                    ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("rtl")) {
                                productWidth = productWidth * 2;
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }

                    // Short side over long side, so the ratio is at most 1 whatever the
                    // orientation. For example, 400 by 150 gives 0.375, and 210 by 297 gives about
                    // 0.707.
                    float productRatio = (Math.min(productWidth, productHeight) * 1f) / (Math.max(productWidth, productHeight) * 1f);

                    if (surfaceWidth == 0 || surfaceHeight == 0) {
                        Log.i(TAG, "startCalendarCoverView: getFrmCoverCal(): width: " + getFrmCoverCal().getMeasuredWidth() + ", height: "
                                + getFrmCoverCal().getMeasuredHeight() + ", productRatio: " + productRatio);

                        float productWidthRes = getFrmCoverCal().getMeasuredWidth() * 1f;
                        float productHeightRes = getFrmCoverCal().getMeasuredHeight() * 1f;
                        // Portrait cover: fit inside the frame. For a 1000 by 1500 frame (ratio
                        // 0.667) and a 0.707 cover, the frame is narrower, so the height becomes
                        // 1000 / 0.707, about 1414, and the width stays 1000. For a 1000 by 1200
                        // frame (0.833), the width becomes 1200 * 0.707, about 848.
                        if (productHeight > productWidth) {
                            productHeightRes = getFrmCoverCal().getMeasuredHeight() * 1f;
                            float screenRatio = (productWidthRes / productHeightRes);
                            try {
                                Log.i(TAG, "startCalendarCoverView: screenRatio: " + screenRatio + ", productRatio: " + productRatio);
                                if (screenRatio < productRatio) {
                                    productHeightRes = productWidthRes / productRatio;
                                } else {
                                    productWidthRes = productHeightRes * productRatio;
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                                productWidthRes = productHeightRes * productRatio;
                            }
                        } else if (productWidth > productHeight) {
                            productWidthRes = getFrmCoverCal().getMeasuredWidth() * 1f;
                            productHeightRes = productWidthRes * productRatio;
                        } else {
                            // Square cover: the height equals the frame width.
                            productHeightRes = productWidthRes;
                        }

                        // Truncated to int. These values are kept for every later rebuild.
                        surfaceWidth = (int) productWidthRes;
                        surfaceHeight = (int) productHeightRes;
                    }

                    // The layout params are changed in place. The new size takes effect when the
                    // frame is next laid out.
                    getFrmCoverCal().getLayoutParams().width = surfaceWidth;
                    getFrmCoverCal().getLayoutParams().height = surfaceHeight;

                    Log.i(TAG, "startCalendarCoverView: surface width: " + getFrmCoverCal().getLayoutParams().width + ", height: " + getFrmCoverCal().getLayoutParams().height);

                    //Add a background color to the cover
                    try {
                        // Color.parseColor throws on a string it cannot parse. The catch then
                        // leaves the frame's current background.
                        if (templateResponse != null) {
                            if (templateResponse.getCover() != null) {
                                if (templateResponse.getCover().getBackgroundColor() != null) {
                                    String bgColor = templateResponse.getCover().getBackgroundColor();
                                    if (bgColor != null) {
                                        getFrmCoverCal().setBackgroundColor(Color.parseColor(bgColor));
                                    }
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    // Configured for one page at ArrangeCalActivity.coverPageIndex: no image
                    // click, long click or tap-to-swap, no DPI check, no add-photo button, with
                    // photo taps on. The mask map is cleared so masks from an earlier build do not
                    // apply to the new photo indexes.
                    pageControllerBuilder = new PageControllerBuilder(null, productRatio, ArrangeCalActivity.coverPageIndex, pageViewBuilder);
                    pageControllerBuilder.setEnableClickImageAction(false);
                    pageControllerBuilder.setTapTapSwapMode(false);
                    pageControllerBuilder.setEnableLongClickImageAction(false);
                    pageControllerBuilder.setDisableDpiCheck(true);
                    pageControllerBuilder.setHideAddPhotoButton(true);
                    pageControllerBuilder.getMapPageMask().clear();
                    pageControllerBuilder.setNonBook(true);
                    pageControllerBuilder.setEnableTapPhoto(true);

                    // pageList and disabledPhotoList are rebuilt from scratch, so nothing from an
                    // earlier run survives into this one.
                    pageList.clear();

                    disabledPhotoList.clear();

                    // Null when there is no template or no cover, in which case the asset loop
                    // below is skipped and only the background is applied.
                    List<ai.dalridex.ixritra.opencart.templates.item.Asset> coverAssets = (templateResponse != null && templateResponse.getCover() != null)
                            ? Utils.sortAssetsByzIndex(CoverEditCalActivity.this, templateResponse.getCover().getAssets()) : null;
                    // Stored pages of this ixritra project at the cover page index. The BOOK rows
                    // among them are removed below.
                    List<CollectionMediaDescriptorDatabase.Page> pagesCover = CollectionMediaDescriptorDatabase.Pages.queryAll(CoverEditCalActivity.this, project.getIxritraId(), new int[]{ArrangeCalActivity.coverPageIndex});

                    Log.i(TAG, "startCalendarCoverView: TYPE_PHOTO" + " coverPageIndex: " + ArrangeCalActivity.coverPageIndex + ", pageList.size(): " + pageList.size());

                    CollectionMediaDescriptorDatabase.ColorOption backupPageBackground = null;

                    // Cover BOOK pages are deleted, and the background of the last one seen that
                    // carries one is kept. It is re-applied to the new photo pages below, so
                    // the rebuild keeps the background while dropping the old rows.
                    for (CollectionMediaDescriptorDatabase.Page page : pagesCover) {
                        try {
                            if (page != null) {
                                // Only BOOK rows are deleted and rewritten. IMAGE and QR pages
                                // built below are never stored; they exist only in pageList for
                                // this build.
                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                    Log.i(TAG, "startCalendarCoverView: TYPE_PHOTO > add" +
                                            " page.getId(): " + page.getId() + ", page.getPageBackground(): " + page.getPageBackground());
                                    if (page.getPageBackground() != null) {
                                        backupPageBackground = page.getPageBackground();
                                    }
                                    CollectionMediaDescriptorDatabase.Pages.delete(CoverEditCalActivity.this, page.getId());
                                }
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }

                    // photoIndex and textIndex count PHOTO and TEXT assets in z-order, starting at
                    // -1 so the first of each is 0. photoIndex also keys the mask map and decides
                    // whether the Edit button is shown.
                    int photoIndex = -1;
                    int textIndex = -1;

                    // Sorted page assets, not cover ones. They are used only to resolve the
                    // instanceOf id of a cover photo to a page photo index.
                    List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetList = new ArrayList<>();
                    if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                        assetList = Utils.sortAssetsByzIndex(CoverEditCalActivity.this, templateResponse.getPages().getAssets());
                    }

                    if (templateResponse != null) {
                        if (templateResponse.getCover() != null) {
                            if (templateResponse.getCover().getAssets() != null && coverAssets != null) {
                                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : coverAssets) {
                                    try {
                                        if (asset != null) {
                                            // Template graphic. Only the file name of the first
                                            // resized source, or of the original, is kept and
                                            // looked up in the template folder. For example, a
                                            // source ".../img/bg.png" becomes <template
                                            // folder>/bg.png.
                                            if (asset.getType() != null && asset.getType().equals("IMAGE")) {

                                                Log.i(TAG, "startCalendarCoverView: 1" +
                                                        " >> TYPE_IMAGE" +
                                                        " asset.getId(): " + asset.getId() + " ------------------------ ");
                                                Log.i(TAG, "startCalendarCoverView: TYPE_IMAGE" + " coverPageIndex: " + ArrangeCalActivity.coverPageIndex + ", pageList.size(): " + pageList.size());

                                                File file = null;
                                                if (asset.getSource() != null) {
                                                    if (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                                        String pathCover = asset.getSource().getResized().get(0);
                                                        File fileCover = new File(pathCover);
                                                        String fileName = fileCover.getName();
                                                        file = new File(TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()), fileName);

                                                    } else if (asset.getSource().getOriginal() != null) {
                                                        String pathCover = asset.getSource().getOriginal();
                                                        File fileCover = new File(pathCover);
                                                        String fileName = fileCover.getName();
                                                        file = new File(TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()), fileName);
                                                    }
                                                }

                                                // Built only when that file exists. The page covers
                                                // the whole source image (rect 0,0 to 1,1) and is
                                                // placed by the target's relative rect.
                                                if (file != null && file.exists()) {
                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                                    page.setId(0);
                                                    page.setPageIndex(ArrangeCalActivity.coverPageIndex);
                                                    page.setRotate("" + asset.getSource().getRotate());

                                                    page.setFlip(Boolean.FALSE.toString());
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.IMAGE);
                                                    page.setEnable(true);
                                                    page.setFilePath(file.getAbsolutePath());
                                                    page.setSpread(1);
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));

                                                    // The relative values are fractions of the surface;
                                                    // drawCoverSurfaceWithTemplate multiplies the same
                                                    // values by the canvas width and height. Without a
                                                    // target, the image is skipped.
                                                    Target target = asset.getTarget();
                                                    if (target != null) {
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(target.getRelative().getLeft().floatValue()).
                                                                setTop(target.getRelative().getTop().floatValue()).
                                                                setRight(target.getRelative().getRight().floatValue()).
                                                                setBottom(target.getRelative().getBottom().floatValue()));

                                                        pageList.add(page);
                                                        Log.i(TAG, "startCalendarCoverView: 1 >> TYPE_IMAGE" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "page.getFilePath(): " + page.getFilePath() +
                                                                "");
                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: 1 >> TYPE_IMAGE" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "target is null!");
                                                    }
                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: 1 >> TYPE_IMAGE" +
                                                            " asset.getId: " + asset.getId() + ", " +
                                                            "file is null!");
                                                }
                                            } else if (asset != null && asset.getType() != null && asset.getType().equals("PHOTO")) {
                                                Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                        " asset.getId(): " + asset.getId() + " ------------------------ ");
                                                // Incremented before use, so the first PHOTO asset
                                                // is photo 0.
                                                photoIndex++;

                                                // By default, photo n is filled by print item n. An
                                                // instanceOf asset mirrors a page photo: Utils looks
                                                // up the page asset with that id and maps it to a
                                                // print item index. If the lookup throws, the plain
                                                // photoIndex is kept.
                                                int printItemIndex = photoIndex;
                                                try {
                                                    if (asset.getInstanceOf() != null) {
                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " getInstanceOf" +
                                                                " asset.getInstanceOf(): " + asset.getInstanceOf());
                                                        int docIndex = Utils.getStrategyFromId(CoverEditCalActivity.this, assetList, asset.getInstanceOf());
                                                        printItemIndex = Utils.getPhotoIndexForSurface(CoverEditCalActivity.this, docIndex);
                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " getInstanceOf" +
                                                                " printItemIndex: " + printItemIndex);
                                                    }
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }

                                                // get throws when there are more PHOTO assets than
                                                // print items. The per-asset catch then skips this
                                                // asset, but photoIndex has already moved on.
                                                PrintItem printItem = printItems.get(printItemIndex);

                                                if (printItem != null) {

                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                                    page.setId(0);
                                                    page.setPageIndex(ArrangeCalActivity.coverPageIndex);

                                                    // The page takes the print item's rotation. An
                                                    // orientation of 3 adds 180 degrees modulo 360, so a
                                                    // rotation of 270 becomes (270 + 180) % 360 = 90.
                                                    page.setRotate("" + printItem.getRotation());

                                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 3) {
                                                        int newRotate = (int) ((printItem.getRotation() + 180) % 360);
                                                        page.setRotate("" + newRotate);

                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " asset.getId(): " + asset.getId() + ", printItem.getRotation(): " + printItem.getRotation() + ", newRotate: " + newRotate);
                                                    }

                                                    page.setFlip(printItem.isFlip() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                                                    page.setEnable(true);
                                                    page.setFilePath(printItem.getPath());
                                                    page.setFilter(printItem.getFilterName());
                                                    page.setSpread(1);
                                                    // The print item's crop rect becomes the page's
                                                    // source rect, so the on-screen cover shows the same
                                                    // crop as the editor.
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(printItem.getCropRect().left).
                                                            setTop(printItem.getCropRect().top).
                                                            setRight(printItem.getCropRect().right).
                                                            setBottom(printItem.getCropRect().bottom));

                                                    // Re-applies the background saved from the deleted
                                                    // BOOK rows, as described where they are deleted.
                                                    if (backupPageBackground != null) {
                                                        try {
                                                            page.setPageBackground(backupPageBackground);
                                                            Log.i(TAG, "onBindViewHolder: >> TYPE_PHOTO" +
                                                                    " backupPageBackground: " + backupPageBackground);
                                                        } catch (Throwable th) {
                                                            th.printStackTrace();
                                                        }
                                                    }

                                                    Target target = asset.getTarget();
                                                    if (target != null) {
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(target.getRelative().getLeft().floatValue()).
                                                                setTop(target.getRelative().getTop().floatValue()).
                                                                setRight(target.getRelative().getRight().floatValue()).
                                                                setBottom(target.getRelative().getBottom().floatValue()));

                                                        // Every photo with a target is displayed. Only
                                                        // photos without instanceOf are written to the
                                                        // database; mirrored ones depend on the page photo
                                                        // they copy.
                                                        pageList.add(page);

                                                        if (asset.getInstanceOf() != null) {
                                                            Log.i(TAG, "startCalendarCoverView: TYPE_PHOTO" +
                                                                    " asset.getId: " + asset.getId() +
                                                                    ", no need to save!");
                                                        } else {
                                                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(CoverEditCalActivity.this, page);
                                                            Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                    " insertOrUpdate" +
                                                                    " asset.getId: " + asset.getId() + ", " +
                                                                    "page.getFilePath(): " + page.getFilePath() +
                                                                    "");
                                                        }
                                                        // The mask file is looked up by file name in the
                                                        // template folder and registered under the photo
                                                        // index as a string, for example "0" for the first
                                                        // photo. A missing file leaves that photo unmasked.
                                                        if (target.getMask() != null && target.getMask().getSource() != null) {
                                                            Log.i(TAG, "startCalendarCoverView: 2 " + "mask: +");
                                                            String strMask = target.getMask().getSource();
                                                            File fileMarkCover = new File(strMask);
                                                            String fileNameMask = fileMarkCover.getName();
                                                            Log.i(TAG, "startCalendarCoverView: 2 mask target.getMask().getSource(): " + target.getMask().getSource() +
                                                                    ", folder: " + TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()) +
                                                                    ", fileName: " + fileNameMask);
                                                            File fileMask = new File(TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()), fileNameMask);
                                                            if (fileMask.exists()) {
                                                                pageControllerBuilder.getMapPageMask().put("" + photoIndex, fileMask.getAbsolutePath());
                                                                Log.i(TAG, "startCalendarCoverView: 2 " +
                                                                        "mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                            } else {
                                                                Log.i(TAG, "startCalendarCoverView: 2 " +
                                                                        "mask: fileMask is not exist!");
                                                            }

                                                        } else {
                                                            Log.i(TAG, "startCalendarCoverView: 2 " +
                                                                    "mask: asset.getTarget().getMask() is null!");
                                                        }

                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "target is null!");
                                                    }

                                                    try {
                                                        // The page's file path is recorded. onSelectePhoto
                                                        // then ignores taps on any page with that path.
                                                        if (asset.getDisabled() != null && asset.getDisabled().booleanValue()) {
                                                            disabledPhotoList.add(page.getFilePath());
                                                        }
                                                    } catch (Throwable r) {
                                                        r.printStackTrace();
                                                    }

                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                            " asset.getId: " + asset.getId() + ", " +
                                                            "file is null!");
                                                }
                                            } else if (asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                                                // The nth TEXT asset, counting from 0, keeps its
                                                // caption at page index n + 100, as the month editor
                                                // and the order do for the cover. Existing CAPTION rows
                                                // there are reused, and a new one is created only
                                                // when none is found.
                                                textIndex++;
                                                // Stored rows at this caption's page index, for
                                                // example 100 for the first TEXT asset and 101 for
                                                // the second.
                                                List<CollectionMediaDescriptorDatabase.Page> pagesForText = CollectionMediaDescriptorDatabase.Pages.queryAll(CoverEditCalActivity.this, project.getIxritraId(),
                                                        new int[]{textIndex+100});

                                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<CollectionMediaDescriptorDatabase.Page>();
                                                Log.i(TAG, "startCalendarCoverView: TYPE_TEXT (textIndex+100): " + (textIndex+100) +
                                                        ", pagesForText.size(): " + pagesForText.size());

                                                try {
                                                    // After sorting, the first CAPTION row in list order
                                                    // is the one reused below. If sorting throws, the
                                                    // query order is kept.
                                                    Utils.sortPageById(pagesForText);
                                                } catch (Throwable th) {
                                                    th.printStackTrace();
                                                }

                                                for (CollectionMediaDescriptorDatabase.Page pageText : pagesForText) {
                                                    try {
                                                        if (pageText == null) {
                                                            continue;
                                                        }

                                                        if (pageText.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                            Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" + " page.getId(): " + pageText.getId() + ", page.getText(): " +
                                                                    pageText.getText());
                                                            textElementList.add(pageText);
                                                        }
                                                    } catch (Throwable r) {
                                                        r.printStackTrace();
                                                    }
                                                }

                                                Log.i(TAG, "startCalendarCoverView: TYPE_TEXT textElementList.size: " + textElementList.size() + ", textIndex: " + textIndex);

                                                // No stored caption yet, so one is created from the
                                                // template: the source text or "", the cover font
                                                // color or white, and a rotation of "180" for
                                                // orientation 3 or "0" for a missing orientation.
                                                // Any other orientation leaves the page's default
                                                // rotation.
                                                if (textElementList.size() <= 0) {
                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                                    page.setId(0);
                                                    page.setPageIndex(textIndex+100);
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);

                                                    if (asset.getSource() != null && asset.getSource().getText() != null) {
                                                        page.setText(asset.getSource().getText());
                                                    } else {
                                                        page.setText("");
                                                    }
                                                    Log.i(TAG, "startCalendarCoverView: TYPE_TEXT (textIndex+100): " + (textIndex+100) +
                                                            ", text: " + page.getText());

                                                    if (templateResponse != null && templateResponse.getCover() != null &&
                                                            templateResponse.getCover().getFont() != null && templateResponse.getCover().getFont().getColor() != null) {
                                                        // A color string that parseColor rejects throws into
                                                        // the per-asset catch, and this caption is skipped
                                                        // for this build.
                                                        page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                                    } else {
                                                        page.setTextColor(Color.WHITE);
                                                    }

                                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                        Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                                " asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                                        if (asset.getSource().getOrientation() == 3) {
                                                            page.setRotate("180");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                                " asset.getSource().getOrientation() is null!");
                                                        page.setRotate("0");
                                                    }

                                                    page.setEnable(true);
                                                    page.setSpread(1);
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));

                                                    Target targetElement = asset.getTarget();

                                                    Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                            " textElement asset.getTarget(): " + asset.getTarget());

                                                    // The row is stored only when the asset has a
                                                    // target. Without one nothing is written, and the
                                                    // next rebuild tries to create it again.
                                                    if (targetElement != null) {
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(targetElement.getRelative().getLeft().floatValue()).
                                                                setTop(targetElement.getRelative().getTop().floatValue()).
                                                                setRight(targetElement.getRelative().getRight().floatValue()).
                                                                setBottom(targetElement.getRelative().getBottom().floatValue()));

                                                        pageList.add(page);
                                                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(CoverEditCalActivity.this, page);
                                                        Log.i(TAG, "startCalendarCoverView: TYPE_TEXT page.getId(): " + page.getId() + ", text: " + page.getText());
                                                    }
                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                            " (textIndex+100): " + (textIndex+100) + ", " +
                                                            "textElementList text: " + textElementList.get(0).getText());
                                                    // An existing row is shown as stored. Its text,
                                                    // color, rotation and layout are not refreshed from
                                                    // the template.
                                                    pageList.add(textElementList.get(0));
                                                }
                                            } else if (asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                                                Log.i(TAG, "startCalendarCoverView: TYPE_QR +");
                                                // The QR image is sized from the target's pixel
                                                // rect, for example right 500 minus left 200 gives a
                                                // width of 300.
                                                int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                                int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                                Log.i(TAG, "startCalendarCoverView: TYPE_QR asset.getQr(): " + asset.getQr());
                                                // The encoded link is the template's QR base with
                                                // the project id appended, for example
                                                // "<base>?projectId=42".
                                                String qrUrl = asset.getQr().getBase() + "?projectId=" + project.getId();
                                                String qrFilePath = project.getQRFilePath(CoverEditCalActivity.this, asset.getId());

                                                // The QR file is regenerated on every rebuild.
                                                // drawCoverSurfaceWithTemplate, by contrast, creates
                                                // it only when it is missing.
                                                Utils.createQRCodeFile(CoverEditCalActivity.this, width, height, qrUrl, qrFilePath, Color.WHITE);
                                                File qrFile = new File(qrFilePath);

                                                if (qrFile.exists()) {

                                                    // The QR page is an IMAGE page with no ixritra id
                                                    // set. It is never stored, only added to pageList.
                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setId(0);
                                                    page.setPageIndex(ArrangeCalActivity.coverPageIndex);

                                                    page.setRotate("" + 0);
                                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 3) {
                                                        page.setRotate("" + 180);
                                                    }

                                                    page.setFlip(Boolean.FALSE.toString());
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.IMAGE);
                                                    page.setEnable(true);
                                                    page.setFilePath(qrFile.getAbsolutePath());
                                                    page.setSpread(1);
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));

                                                    Target target = asset.getTarget();
                                                    if (target != null) {
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(target.getRelative().getLeft().floatValue()).
                                                                setTop(target.getRelative().getTop().floatValue()).
                                                                setRight(target.getRelative().getRight().floatValue()).
                                                                setBottom(target.getRelative().getBottom().floatValue()));

                                                        pageList.add(page);
                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: >> TYPE_QR" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "target is null!");
                                                    }
                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: >> TYPE_QR" +
                                                            " asset.getId: " + asset.getId() + ", " +
                                                            "file is null!");
                                                }

                                            }
                                        }

                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    Log.i(TAG, "startCalendarCoverView: pageList.size: " + pageList.size());

                    try {
                        // The stored background for the cover page is applied to the view builder
                        // before the images are added.
                        IxriTraUiEngine.getInstance().setPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, pageViewBuilder, false, null);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    // Adds every collected page to the cover view. The caption EditTexts it
                    // creates are read back through getCaptionList.
                    pageControllerBuilder.addImages(pageList, false);

                    // The app-wide caption list is replaced only when the builder produced
                    // captions; otherwise it keeps its earlier contents. addTextWatcher and
                    // updateTextElement treat position i in it as the caption stored at page index
                    // i + 100.
                    if (pageControllerBuilder.getCaptionList() != null && pageControllerBuilder.getCaptionList().size() > 0) {
                        ((StoryApplication) getApplication()).getCaptionList().clear();
                        ((StoryApplication) getApplication()).getCaptionList().addAll(pageControllerBuilder.getCaptionList());
                        addTextWatcher();
                    }

                    // The Edit button appears only when the template has at least one PHOTO asset,
                    // counting those skipped for lack of a print item.
                    if (photoIndex < 0) {
                        getButtonEdit().setVisibility(View.GONE);
                    } else {
                        getButtonEdit().setVisibility(View.VISIBLE);
                    }

                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Checkout receives the project id under the key "project.id". Without a signed-in user, the
     * sign-in screen opens instead, and onActivityResult starts checkout if sign-in returns
     * RESULT_OK.
     */
    private void startCheckoutActivity() {
        try {
            Log.i(TAG, "startCheckoutActivity+");
            if (OpenCartManager.getCurrentUser(this) != null) {
                Intent intent = new Intent(this, CheckoutActivity.class);
                intent.setAction("ACTION_ADD_ITEM");
                intent.putExtra("project.id", project.getId());
                startActivityForResult(intent, REQUEST_FOR_USER_PAYMENT);
            } else {
                startActivityForResult(new Intent(this, SignInOptionsActivity.class), EditPhotosActivityV2.REQUEST_CODE_LOGIN);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lazy lookup as every getter below. Each returns null when the id is not in the inflated
     * layout.
     */
    public ImageView getButtonBack() {
        if (ivBack == null || ivBack.get() == null)
            ivBack = new WeakReference<>(findViewById(R.id.ivBack));

        return ivBack.get();
    }

    public TextView getButtonCart() {
        if (tvCart == null || tvCart.get() == null)
            tvCart = new WeakReference<>(findViewById(R.id.tvCart));

        return tvCart.get();
    }

    public ConstraintLayout getButtonEvents() {
        if (frm_events == null || frm_events.get() == null)
            frm_events = new WeakReference<>(findViewById(R.id.frm_events));

        return frm_events.get();
    }

    public ConstraintLayout getButtonEdit() {
        if (frm_edit == null || frm_edit.get() == null)
            frm_edit = new WeakReference<>(findViewById(R.id.frm_edit));

        return frm_edit.get();
    }

    public ConstraintLayout getButtonPreview() {
        if (frm_preview == null || frm_preview.get() == null)
            frm_preview = new WeakReference<>(findViewById(R.id.frm_preview));

        return frm_preview.get();
    }

    public ConstraintLayout getFrmCoverCal() {
        if (frm_cover_cal == null || frm_cover_cal.get() == null)
            frm_cover_cal = new WeakReference<>(findViewById(R.id.frm_cover_cal));

        return frm_cover_cal.get();
    }

    public ConstraintLayout getFrmPreview2D() {
        if (frmPreview2D == null || frmPreview2D.get() == null)
            frmPreview2D = new WeakReference<>(findViewById(R.id.frmPreview2D));

        return frmPreview2D.get();
    }

    public ImageView getButtonClosePreview2D() {
        if (ivActionbarClose2D == null || ivActionbarClose2D.get() == null)
            ivActionbarClose2D = new WeakReference<>(findViewById(R.id.ivActionbarClose2D));

        return ivActionbarClose2D.get();
    }

    public Button getButtonNextPreview() {
        if (btnNextPreview == null || btnNextPreview.get() == null)
            btnNextPreview = new WeakReference<>(findViewById(R.id.btnNextPreview));

        return btnNextPreview.get();
    }

    /**
     * The next action of the 2D preview is the tvCartPreview2D text view, not btnNextPreview.
     */
    public TextView getButtonNextPreview2D() {
        if (tvCartPreview2D == null || tvCartPreview2D.get() == null)
            tvCartPreview2D = new WeakReference<>(findViewById(R.id.tvCartPreview2D));

        return tvCartPreview2D.get();
    }

    public ConstraintLayout getButtonFont() {
        if (frm_font_button == null || frm_font_button.get() == null)
            frm_font_button = new WeakReference<>(findViewById(R.id.frm_font_button));

        return frm_font_button.get();
    }

    public ConstraintLayout getButtonBackground() {
        if (frm_background_button == null || frm_background_button.get() == null)
            frm_background_button = new WeakReference<>(findViewById(R.id.frm_background_button));

        return frm_background_button.get();
    }

    public ViewPager getViewPagerFont() {
        if (view_pager_font == null || view_pager_font.get() == null)
            view_pager_font = new WeakReference<>(findViewById(R.id.view_pager_font));

        return view_pager_font.get();
    }

    public ImageView getButtonFontPagerArrowLeft() {
        if (iv_font_pager_arrow_left == null || iv_font_pager_arrow_left.get() == null)
            iv_font_pager_arrow_left = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_left));

        return iv_font_pager_arrow_left.get();
    }

    public ImageView getButtonFontPagerArrowRight() {
        if (iv_font_pager_arrow_right == null || iv_font_pager_arrow_right.get() == null)
            iv_font_pager_arrow_right = new WeakReference<>(findViewById(R.id.iv_font_pager_arrow_right));

        return iv_font_pager_arrow_right.get();
    }

    public ConstraintLayout getFontChangingView() {
        if (frm_font_changing_view == null || frm_font_changing_view.get() == null)
            frm_font_changing_view = new WeakReference<>(findViewById(R.id.frm_font_changing_view));

        return frm_font_changing_view.get();
    }

    public ConstraintLayout getBackgroundChangingView() {
        if (frm_background_changing_view == null || frm_background_changing_view.get() == null)
            frm_background_changing_view = new WeakReference<>(findViewById(R.id.frm_background_changing_view));

        return frm_background_changing_view.get();
    }

    public RecyclerView getRvBackground() {
        if (rv_background == null || rv_background.get() == null)
            rv_background = new WeakReference<>(findViewById(R.id.rv_background));
        return rv_background.get();
    }

    /**
     * Runs on SaveProjectTask's background thread with a null callback. It stores caption text,
     * drops print items without a path, updates the state, and renders the cover thumbnail. An
     * empty project becomes DELETED unless it is still NEW, in which case nothing is written. The
     * callback runs only for a non-empty project.
     */
    private void saveProject(final RenderCallback renderCallback) {
        try {
            Log.i(TAG, "saveProject: state = " + project.getState());

            try {
                if (ProductUtils.isTemplates(product) && project.getIxritraId() != null) {
                    // Caption text goes to the database first, so the thumbnail rendered below
                    // draws the latest text. updateTextElement posts its EditText cleanup to the
                    // UI thread.
                    updateTextElement();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            List<PrintItem> toSave = new ArrayList<>(printItems);
            List<PrintItem> toRemove = new ArrayList<>();
            for (PrintItem printItem : printItems) {
                // An empty path marks an unused slot. A null path throws here, and the outer catch
                // abandons the whole save.
                if (printItem.getPath().isEmpty()) {
                    toRemove.add(printItem);
                }
            }
            // Only the saved list is filtered. printItems keeps every slot, so positions used by
            // the on-screen cover stay aligned.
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
                // A NEW project is inserted with saveProject; an existing one is updated. Either
                // way it ends as SAVED.
                if (project.getState() == PrintProject.State.NEW) {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.saveProject(project, this);
                } else {
                    project.setState(PrintProject.State.SAVED);
                    PrintProjectDatabaseHelper.updateProject(project, this);
                }

                Log.i(TAG, "saveProject: project.getId: " + project.getId());

                // The thumbnail is rendered only for a non-empty project, after the project has
                // been written.
                createProjectCoverForCalendar();

                if (renderCallback != null) {
                    renderCallback.onRenderBitmapComplete(null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds userBitmap for printItems[index]: decode or fetch from cache at a target width, apply
     * the item's filter, crop by its normalized crop rect, then rotate and flip. Each step that
     * throws is logged and skipped, so a failure leaves the bitmap from the previous step.
     */
    private void setUserImage(int index, boolean updateImageEngine) {
        try {
            Log.i(TAG, "setUserImage: currentItem: " + index);

            // The bitmap from the previous call is recycled here, so it must already be drawn by
            // whoever asked for it.
            if (userBitmap != null && !userBitmap.isRecycled()) {
                userBitmap.recycle();
                userBitmap = null;
            }

            final PrintItem printItem = printItems.get(index);
            String filePath = null;
            String filterName = null;

            if (printItem != null && printItem.getPath() != null) {
                filePath = printItem.getPath();
                filterName = printItem.getFilterName();
                boolean decodeHalf = false;
                long startTime = System.currentTimeMillis();
                try {
                    // The manifest meta-data flag "enable.smallscreen.halfbitmap" allows a smaller
                    // decode. It defaults to false when missing or unreadable.
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    if (ai.metaData != null) {
                        decodeHalf = ai.metaData.getBoolean("enable.smallscreen.halfbitmap", false);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The base width is 512, or 256 when the flag is set and the device is low
                // resolution. A panorama doubles it, giving 1024 or 512.
                int newWidth = 512;
                if (decodeHalf) {
                    if (ImageViewUtils.isLowResolutionDevice(this)) {
                        newWidth = 256;
                    }
                }

                if (ImageViewUtils.isPanoramaImage(this, printItem.getPath())) {
                    newWidth *= 2;
                }

                Log.i(TAG, "setUserImage: newWidth: " + newWidth + ", filePath: " + filePath);

                // The cache key joins path, width and filter name. For example "/p/a.jpg_512_null"
                // for an unfiltered item, since Java string concatenation writes null as "null".
                String id = filePath + "_" + newWidth + "_" + filterName;
                userBitmap = ImageViewUtils.getImageCache(this).getSync(id, newWidth);

                Log.d(TAG, "setUserImage: id: " + id + ", userBitmap: " + userBitmap + " filePath: " + filePath);

                if (userBitmap != null) {
                    Log.i(TAG, "setUserImage: original with filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } else {
                    userBitmap = MediaUtils.decodeImageFile(this, filePath, newWidth);

                    Log.i(TAG, "setUserImage: original timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();

                    // Only AUTOFIX, GRAYSCALE and SEPIA are matched, ignoring case. Other names
                    // leave the bitmap unfiltered, but it is still cached under a key that
                    // includes the name.
                    if (filterName != null) {
                        // apply the item's filter to the freshly decoded bitmap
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

                    Log.i(TAG, "setUserImage: filter timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                }
                // Keeps the cache entry's reference so the code below can tell whether cropping
                // and rotating returned that same object.
                Bitmap cachedBitmap = userBitmap;

                try {
                    RectF rect = printItem.getCropRect();
                    // The normalized crop rect is scaled to pixels and truncated. For a 512 by 384
                    // bitmap and the rect (0.1, 0.2, 0.9, 0.8), the crop starts at 51, 76 and is
                    // 409 by 230.
                    int cropLeft = (int) (rect.left * userBitmap.getWidth());
                    int cropTop = (int) (rect.top * userBitmap.getHeight());
                    int cropWidth = (int) ((rect.right - rect.left) * userBitmap.getWidth());
                    int cropHeight = (int) ((rect.bottom - rect.top) * userBitmap.getHeight());

                    userBitmap = Bitmap.createBitmap(userBitmap, cropLeft, cropTop, cropWidth, cropHeight);

                    Log.i(TAG, "setUserImage: crop timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    // The matrix uses the full unit rect, the item's rotation and its flip flag.
                    // Bitmap.createBitmap applies it with filtering on.
                    Matrix flipRotateMatrix = IxriTraUiEngine.prepareMatrix(new RectF(0f, 0f, 1f, 1f), userBitmap.getWidth(), userBitmap.getHeight(), printItem.getRotation(), printItem.isFlip(), userBitmap.getWidth(), userBitmap.getHeight());

                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), flipRotateMatrix, true);

                    Log.i(TAG, "setUserImage: flip and rotate timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
                    startTime = System.currentTimeMillis();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Crop and rotate can hand back the cached bitmap itself; a private copy keeps
                // the recycle at the next call away from the cache entry.
                if (userBitmap != null && userBitmap == cachedBitmap) {
                    userBitmap = userBitmap.copy(userBitmap.getConfig(), false);
                }

                // Only logged: a 90 or 270 degree rotation swaps the bitmap's width and height.
                boolean isRotate = printItem.getRotation() == 90 || printItem.getRotation() == 270;

                Log.i(TAG, "setUserImage: userBitmap.getWidth(): " + userBitmap.getWidth() + ", userBitmap.getHeight(): " + userBitmap.getHeight() + ", isRotate: " + isRotate);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last asset of type "mask" in the first overlay, decoded from the files directory
     * where the overlay download stores it, or from the bundled "masks/" assets when that file is
     * missing. Returns null when there is none or on failure.
     */
    private Bitmap getOverlayMask() {
        Bitmap bitmap = null;
        try {
            List<Overlay> overlays = product.getOverlays();
            if (overlays != null && overlays.size() > 0) {
                for (Asset asset : overlays.get(0).getAssets()) {
                    if (asset.getType().equals("mask")) {
                        File file = new File(getFilesDir(), asset.getSource());
                        if (file.exists()) {
                            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        } else {
                            try (InputStream maskStream = getAssets().open("masks/" + asset.getSource())) {
                                bitmap = BitmapFactory.decodeStream(maskStream);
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
        return bitmap;
    }

    /**
     * Captures the given view to a JPEG named after the project id under the label
     * "Calendar_Cover_Edit". A null view is ignored.
     */
    private void saveBitmapFromView(final boolean isPreview, final View view, final long delayMillis) {
        if (view == null)
            return;

        try {
            // A NEW project has no stored id yet, so it is saved first and the capture runs from
            // that save's callback.
            if (this.project.getState() == PrintProject.State.NEW) {
                // save the new project first so the capture is named after its id
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, CoverEditCalActivity.this.project.getId() + "", "Calendar_Cover_Edit", delayMillis);
                    }
                }).execute();
            } else {
                CaptureUtils.saveBitmapFromView(view, Bitmap.CompressFormat.JPEG, project.getId() + "", "Calendar_Cover_Edit", delayMillis);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the events screen on the template's main year, clamped to at least 0, with month 0 and
     * day 1 fixed. A non-numeric year or a missing template throws into the catch, and the screen
     * does not open.
     */
    private void goToEventsScreen() {
        try {
            Log.i(TAG, "goToEventsScreen+");
            Intent intent = new Intent(this, EventsEditActivity.class);
            intent.putExtra("project_id", project.getId());

            int selected_year = Math.max(0, Integer.valueOf(templateResponse.getMetadata().getMainYear()));
            int selected_month = Math.max(0, 0);
            int selected_day = Math.max(0, 1);

            intent.putExtra("selected_year", selected_year);
            intent.putExtra("selected_month", selected_month);
            intent.putExtra("selected_day", selected_day);
            intent.putExtra("request_code", REQUEST_CODE_EVENTS_SCREEN);
            startActivityForResult(intent, REQUEST_CODE_EVENTS_SCREEN);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void goToEditScreen() {
        try {
            Log.i(TAG, "goToEditScreen+ ");
            Intent intent = new Intent(this, EditPhotosActivityV2.class);
            intent.putExtra("project_id", this.project.getId());
            intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_CALENDAR_PHOTO_EDIT);
            // edit_cover_only is passed to EditPhotosActivityV2 with its calendar request code.
            // Its result comes back under REQUEST_CODE_EDIT_SCREEN.
            intent.putExtra("edit_cover_only", true);
            startActivityForResult(intent, REQUEST_CODE_EDIT_SCREEN);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Holds the sign-in branch's exception until after the if, where it is printed.
        Throwable e;
        if (requestCode == REQUEST_CODE_EVENTS_SCREEN || requestCode == REQUEST_CODE_EDIT_SCREEN) {
            try {
                if (resultCode == RESULT_OK && null != data) {
                    long projectId = data.getLongExtra("project_id", -1);
                    // The project is replaced by whatever the lookup returns, even when the cover
                    // is not rebuilt because the project has no print items or is null.
                    this.project = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                    Log.i(TAG, "onActivityResult: projectId: " + projectId + ", project: " + this.project);
                    if (this.project != null && this.project.getPrintItems() != null && this.project.getPrintItems().size() > 0) {
                        this.printItems.clear();
                        this.printItems.addAll(this.project.getPrintItems());
                        // printItems is refilled before the rebuild, so new or reordered photos
                        // land on the right PHOTO assets.
                        startCalendarCoverView();
                        return;
                    }
                    return;
                }
                return;
            } catch (Throwable e2) {
                e2.printStackTrace();
                return;
            }
        }
        if (requestCode == EditPhotosActivityV2.REQUEST_CODE_LOGIN) {
            try {
                if (resultCode == RESULT_OK) {
                    // After a successful sign-in, checkout starts exactly as in
                    // startCheckoutActivity's signed-in branch.
                    Intent checkoutIntent = new Intent(this, CheckoutActivity.class);


                    checkoutIntent.setAction("ACTION_ADD_ITEM");
                    checkoutIntent.putExtra("project.id", project.getId());

                    startActivityForResult(checkoutIntent, REQUEST_FOR_USER_PAYMENT);
                    return;
                }
                return;
            } catch (Throwable e3) {
                e = e3;
            }
        } else {
            // Every other request code, including the checkout one, ends here without action.
            return;
        }
        e.printStackTrace();
    }

    /**
     * Caption i maps to page index i + 100, the cover's caption key. Each caption is handled in its
     * own try block so one failure does not skip the rest.
     */
    private void addTextWatcher() {
        List<AppCompatEditText>   captionList = null;
        try {
            captionList = ((StoryApplication) getApplication()).getCaptionList();
            if (captionList != null && captionList.size() > 0) {
                for (int i = 0; i < captionList.size(); i++) {
                    try {
                        // A caption that the template disables for the cover is disabled and made
                        // non-focusable. It turns upside down when its stored row's rotation is
                        // "180". Only disabled captions get this rotation here.
                        if (ProductUtils.isDisabledTextInCover(this, templateResponse, i)) {
                            AppCompatEditText editText_in_view = ((StoryApplication) getApplication()).getCaptionList().get(i);
                            editText_in_view.setEnabled(false);
                            editText_in_view.setFocusable(false);
                            try {
                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{i + 100});
                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                Log.i(TAG, "addTextWatcher: TYPE_TEXT (i+100): " + (i + 100) + ", pages.size(): " + pages.size());
                                try {
                                    Utils.sortPageById(pages);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                            Log.i(TAG, "addTextWatcher: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                            textElementList.add(page);
                                        }
                                    } catch (Throwable t2) {
                                        t2.printStackTrace();
                                    }
                                }
                                if (textElementList.size() > 0) {
                                    Log.i(TAG, "addTextWatcher: textElementList.get(0).getRotate(): " + textElementList.get(0).getRotate());
                                    // A row with a null rotation throws here, and the inner catch
                                    // leaves the caption unrotated.
                                    if (textElementList.get(0).getRotate().equals("180")) {
                                        editText_in_view.setRotation(180);
                                    }
                                }
                            } catch (Throwable t2) {
                                t2.printStackTrace();
                            }
                        } else {
                            // An editable caption gets a hint and an input type, and it re-lays
                            // itself out on each text change.
                            AppCompatEditText editText_in_view = ((StoryApplication) getApplication()).getCaptionList().get(i);
                            editText_in_view.setHint(getResources().getString(R.string.txt_add_text_here));
                            editText_in_view.setInputType(663585);
                            if (editText_in_view != null) {
                                editText_in_view.addTextChangedListener(new TextWatcher() {
                                    public void afterTextChanged(Editable editable) {

                                    }

                                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                                    }

                                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                        // requestLayout after each change makes the text box
                                        // measure again as its text grows or shrinks.
                                        editText_in_view.requestLayout();
                                    }
                                });
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Writes each caption's trimmed text into the first caption page of its index (i + 100). Indexes
     * without a caption page are left untouched.
     */
    private void updateTextElement() {
        try {
            Log.i(TAG, "updateTextElement: +");
            List<AppCompatEditText> captionList = ((StoryApplication) getApplication()).getCaptionList();
            if (captionList != null && captionList.size() > 0) {
                Log.i(TAG, "updateTextElement: captionList.size(): " + captionList.size());
                for (int i = 0; i < captionList.size(); i++) {
                    // One database query per caption, at page index i + 100, for example 102 for
                    // the third caption.
                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{i + 100});
                    List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT (i+100): " + (i + 100) + ", pages.size(): " + pages.size());
                    try {
                        Utils.sortPageById(pages);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                        try {
                            if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                textElementList.add(page);
                            }
                        } catch (Throwable t2) {
                            t2.printStackTrace();
                        }
                    }
                    if (textElementList.size() > 0) {
                        CollectionMediaDescriptorDatabase.Page page = textElementList.get(0);
                        if (page != null) {
                            // The text is trimmed before storing, so "  Hi " is saved as "Hi".
                            // Only the text is changed; the row's color, rotation and layout stay
                            // as they were.
                            page.setText(captionList.get(i).getText().toString().trim());
                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, page);
                        }
                    }
                }

                // This method also runs on SaveProjectTask's background thread, so the EditText
                // cleanup is posted to the UI thread.
                runOnUiThread(new Runnable() {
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
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                Log.i(TAG, "updateTextElement: captionList is null!");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Renders the project thumbnail: a 1080 by 1080 square filled with colorEditPageBG, with the
     * cover scaled so its longer side takes 75% of the square and centered. The cover is drawn at
     * screen width and then scaled into that rect. The result is written as a quality-90 JPEG to
     * the project's cover file path.
     */
    private void createProjectCoverForCalendar(){
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");
            int baseColor = getResources().getColor(R.color.colorEditPageBG, null);
            Bitmap tempBitmap = Bitmap.createBitmap(1080,1080,Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas();
            tempCanvas.setBitmap(tempBitmap);
            tempCanvas.drawColor(baseColor);

            float coverWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float coverHeightMM = ProductUtils.getHeightMMForProductCover(product);
            try {
                // Unlike startCalendarCoverView, which asks about the selected product, the spread
                // doubling here is decided from this product.
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        coverHeightMM = coverHeightMM * 2F;
                    }else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr")
                            || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        coverWidthMM = coverWidthMM * 2F;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: product width = " + coverWidthMM + " height = " + coverHeightMM);
            TargetV2 surfaceTarget = new TargetV2();
            // For a 400 by 150 mm cover: width 0.75, height 150 * 0.75 / 400 = 0.28125, x = 0.125,
            // y = 0.359375. For 210 by 297: height 0.75, width about 0.530.
            if (coverWidthMM > coverHeightMM) {
                surfaceTarget.setWidth(0.75f);
                surfaceTarget.setHeight(coverHeightMM * 0.75f / coverWidthMM);
            } else {
                surfaceTarget.setHeight(0.75f);
                surfaceTarget.setWidth(coverWidthMM * 0.75f / coverHeightMM);
            }
            surfaceTarget.setX(0.5f - (surfaceTarget.getWidth() / 2f));
            surfaceTarget.setY(0.5f - (surfaceTarget.getHeight() / 2f));
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            if (ixriTra != null) {
                // The template is read again from the cache and stored in the shared field, which
                // the on-screen build also uses.
                templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());

                if (templateResponse != null) {
                    int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                    // The surface keeps the cover's aspect ratio at screen width. A 1080 pixel
                    // screen and the 400 by 150 example give 1080 * 0.28125 / 0.75 = 405.
                    int surfaceHeight = (int)(surfaceWidth * ((surfaceTarget.getHeight() * 1.0f) / (surfaceTarget.getWidth() * 1.0f)));
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvasSurface = new Canvas();
                    canvasSurface.setBitmap(bitmapSurface);
                    drawCoverSurfaceWithTemplate(templateResponse, canvasSurface);
                    Rect surfaceTargetRect = new Rect();
                    // Scales the fractions to the 1080 square and truncates. The 400 by 150
                    // example gives left 135, top 388, right 945, bottom 691.
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * 1080F);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * 1080F);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * 1080F);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * 1080F);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);
                    if (bitmapSurface != null) {
                        tempCanvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    }else{
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    }
                }else{
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                }
            }else{
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }

            try {
                // Without a template or ixriTra, the thumbnail written here is only the background
                // color.
                File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverPath.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverPath);
                tempBitmap.compress(Bitmap.CompressFormat.JPEG,90, out);
                out.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Draws the background color and then each asset in z-order onto the canvas: template images,
     * user photos (optionally masked), caption text and QR codes. Positions come from each
     * target's relative rect times the canvas size. A failure on one asset is logged and the next
     * asset is drawn.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse templateResponse, Canvas canvasSurface)
    {
        try
        {
            Log.i(TAG, "drawCoverSurfaceWithTemplate:");
            if(canvasSurface == null) return;

            Paint paintSurfaceBG = null;
            //draw background
            try
            {
                if(product != null && templateResponse != null)
                {
                    String surfaceBGColor = null;
                    // The cover's own background color wins for a calendar cover. Otherwise the
                    // pages' background color is used, and with neither, nothing is filled.
                    if(ProductUtils.isCalendarCover(this, templateResponse)
                            && templateResponse.getCover().getBackgroundColor() != null)
                    {
                        surfaceBGColor = templateResponse.getCover().getBackgroundColor();
                    }
                    else if(templateResponse.getPages() != null
                            && templateResponse.getPages().getBackgroundColor() != null)
                    {
                        surfaceBGColor = templateResponse.getPages().getBackgroundColor();
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if(surfaceBGColor != null)
                    {
                        paintSurfaceBG = new Paint();
                        paintSurfaceBG.setColor(Color.parseColor(surfaceBGColor));
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " +
                                paintSurfaceBG.getColor());
                        canvasSurface.drawRect(new Rect(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight()), paintSurfaceBG);
                    }
                }
            }
            catch (Throwable throwable)
            {
                throwable.printStackTrace();
            }

            List<ai.dalridex.ixritra.opencart.templates.item.Asset> listTemplateAssets = new ArrayList<>();
            int assetPhotoIndex = -1;
            int assetTextIndex = -1;
            // A calendar cover draws its cover assets. Otherwise the page assets are drawn only
            // when the pages have a background color; with none, the method returns after the
            // background.
            if(ProductUtils.isCalendarCover(this, templateResponse))
            {
                listTemplateAssets = Utils.sortAssetsByzIndex(this, templateResponse.getCover().getAssets());
            }
            else if(templateResponse.getPages() != null
                    && templateResponse.getPages().getBackgroundColor() != null)
            {
                listTemplateAssets = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
            }
            else
            {
                return;
            }
            if(listTemplateAssets == null) return;
            if(listTemplateAssets.size() <= 0) return;

            // For a calendar cover every asset is drawn. For page assets, only those matching
            // strategy 1 are drawn, directly or through their cycle.
            boolean debugOnePage = !ProductUtils.isCalendarCover(this, templateResponse);
            int debugOnePageCycle = 0;
            int targetStrategy = 1;

            for(ai.dalridex.ixritra.opencart.templates.item.Asset asset : listTemplateAssets) {
                boolean cycleMatch = false;
                if (!debugOnePage) {
                    cycleMatch = true;
                } else {
                    if (asset.getCycle() != null)
                        debugOnePageCycle = asset.getCycle();
                    else
                        debugOnePageCycle = 0;
                    // A direct match: the asset's strategy list contains 1.
                    if (asset.getStrategy() != null
                            && asset.getStrategy().contains(targetStrategy)) {
                        cycleMatch = true;
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy);
                    } else {
                        // For a cyclable asset, each strategy s is tested at s + c, s + 2c and so
                        // on, with c the cycle, until the value reaches or passes 1. With s = 0
                        // and c = 1 the first step gives 1 and matches; with s = 2 and c = 3 the
                        // first step gives 5 and stops. Because c is positive, the loop always
                        // ends.
                        if (asset.getCyclable() != null
                                && asset.getCyclable()
                                && asset.getStrategy() != null
                                && asset.getCycle() != null
                                && asset.getCycle() > 0) {
                            for (int compareStrategy : asset.getStrategy()) {
                                // step through the repeating cycle until the target strategy is reached or passed
                                while (true) {
                                    int cycledStrategy = compareStrategy + debugOnePageCycle;
                                    if (targetStrategy < cycledStrategy) {
                                        break;
                                    }
                                    if (targetStrategy == cycledStrategy) {
                                        cycleMatch = true;
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId()
                                                + ", targetStrategy: " + targetStrategy
                                                + ", cycle: " + debugOnePageCycle);
                                        break;
                                    }
                                    // The step counter is not reset between strategies of one
                                    // asset, so the next strategy starts from where this one
                                    // stopped.
                                    debugOnePageCycle += asset.getCycle();
                                }
                            }
                        }
                    }
                }

                try {
                    if (cycleMatch && asset != null) {
                        //********************************
                        //TYPE_IMAGE
                        //********************************
                        if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("IMAGE")) {
                            Bitmap bitmapPageElement = null;
                            Rect targetRect = new Rect();
                            targetRect.left = (int) (0 + asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            targetRect.top = (int) (0 + asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            targetRect.right = (int) (0 + asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            targetRect.bottom = (int) (0 + asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                            Target pageElementTarget = asset.getTarget();

                            // The first resized file is preferred, with the original as the
                            // fallback. Both are looked up by file name in the template folder.
                            if (asset.getSource() != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                String bestPageElementPath = asset.getSource().getResized().get(0);
                                String fileName = (new File(bestPageElementPath)).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, templateResponse.getId());
                                File theFileOfBestPageElement = new File(folder, fileName);
                                if (theFileOfBestPageElement.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + theFileOfBestPageElement.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(theFileOfBestPageElement.getAbsolutePath());
                                }
                            } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                String bestPageElementPath = asset.getSource().getOriginal();
                                String fileName = (new File(bestPageElementPath)).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, templateResponse.getId());
                                File theFileOfBestPageElement = new File(folder, fileName);
                                if (theFileOfBestPageElement.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): "
                                            + theFileOfBestPageElement.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(theFileOfBestPageElement.getAbsolutePath());
                                }
                            }

                            if (bitmapPageElement != null) {
                                //rotate an upside-down source by 180 degrees.
                                try {
                                    // A null orientation throws on unboxing here, and the catch
                                    // leaves the image unrotated.
                                    if (asset.getSource().getOrientation() == 3) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(180);
                                        bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0,
                                                bitmapPageElement.getWidth(), bitmapPageElement.getHeight(),
                                                matrix, true);
                                    }
                                }
                                catch (Throwable throwable)
                                {
                                    throwable.printStackTrace();
                                }

                                try {
                                    // With a target background color, the image is first laid over
                                    // a solid fill of that color, so its transparent parts show
                                    // that color instead of the surface below.
                                    if (pageElementTarget.getBackgroundColor() != null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + pageElementTarget.getBackgroundColor());

                                        Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(),
                                                bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvasWithBG = new Canvas(bitmapWithBG);
                                        canvasWithBG.drawColor(Color.parseColor(pageElementTarget.getBackgroundColor()));
                                        canvasWithBG.drawBitmap(bitmapPageElement, null,
                                                new Rect(0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight()),
                                                null);
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");

                                        canvasSurface.drawBitmap(bitmapWithBG, null, targetRect, null);
                                    } else {
                                        canvasSurface.drawBitmap(bitmapPageElement, null, targetRect, null);
                                    }

                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: "
                                            + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                }
                                catch (Throwable throwable)
                                {
                                    throwable.printStackTrace();
                                }
                            } else {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                            }
                        }
                        //********************************
                        //TYPE_PHOTO
                        //********************************
                        else if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("PHOTO")) {
                            // Photo n here always uses print item n, with no instanceOf remapping.
                            // Photos beyond the number of print items are skipped.
                            assetPhotoIndex++;
                            if (printItems.size() > assetPhotoIndex) {
                                PrintItem printItem = printItems.get(assetPhotoIndex);
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());

                                // setUserImage replaces userBitmap, and it is drawn before the
                                // next photo asks for another one.
                                setUserImage(assetPhotoIndex, false);
                                if (userBitmap != null) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = "
                                            + userBitmap.getWidth() + " x " + userBitmap.getHeight());

                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = "
                                            + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                    Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, assetPhotoIndex, listTemplateAssets);
                                    // The target comes from ProductUtils by photo index. A missing
                                    // target or relative rect skips to the next asset.
                                    if (photoTargetFromTemplate == null) continue;
                                    Relative photoRelativeFromTemplate = photoTargetFromTemplate.getRelative();
                                    if (photoRelativeFromTemplate == null) continue;
                                    int left = (int) (photoRelativeFromTemplate.getLeft() * canvasSurface.getWidth());
                                    int top = (int) (photoRelativeFromTemplate.getTop() * canvasSurface.getHeight());
                                    int right = (int) (photoRelativeFromTemplate.getRight() * canvasSurface.getWidth());
                                    int bottom = (int) (photoRelativeFromTemplate.getBottom() * canvasSurface.getHeight());
                                    Rect targetRect = new Rect(left, top, right, bottom);
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = "
                                            + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                    Paint paint = new Paint();

                                    Bitmap bitmapMaskFromTemplate = null;
                                    if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                        if (photoTargetFromTemplate.getMask() != null
                                                && photoTargetFromTemplate.getMask().getSource() != null) {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                            String maskFullPath = photoTargetFromTemplate.getMask().getSource();
                                            String fileMaskName = (new File(maskFullPath)).getName();

                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask"
                                                    + " photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource()
                                                    + ", folder: " + TemplateUtil.getTemplateFolder(this, templateResponse.getId())
                                                    + ", fileName: " + fileMaskName);

                                            File folder = TemplateUtil.getTemplateFolder(this, templateResponse.getId());
                                            File fileMask = new File(folder, fileMaskName);
                                            if (fileMask.exists()) {
                                                bitmapMaskFromTemplate = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                            } else {
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask is not exist!");
                                            }
                                        } else {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                        }
                                    }

                                    //rotate an upside-down source by 180 degrees.
                                    try
                                    {
                                        if(asset.getSource().getOrientation() == 3)
                                        {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            userBitmap = Bitmap.createBitmap(userBitmap, 0, 0,
                                                    userBitmap.getWidth(), userBitmap.getHeight(),
                                                    matrix, true);
                                        }
                                    }
                                    catch (Throwable throwable)
                                    {
                                        throwable.printStackTrace();
                                    }

                                    // Without a mask, the whole processed photo is scaled to fill
                                    // targetRect exactly, ignoring its aspect ratio.
                                    if (bitmapMaskFromTemplate == null) {
                                        canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                    } else {
                                        // With a mask, the photo is drawn into an offscreen layer
                                        // and the mask is drawn over it with DST_IN. That keeps
                                        // photo pixels only where the mask is opaque, scaled by
                                        // the mask's alpha, before the layer is composited onto
                                        // the surface.
                                        canvasSurface.save();

                                        canvasSurface.saveLayer(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight(), paintSurfaceBG);

                                        canvasSurface.rotate(0, targetRect.centerX(), targetRect.centerY());

                                        canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        canvasSurface.drawBitmap(bitmapMaskFromTemplate, null, targetRect, paint);

                                        canvasSurface.restore();
                                    }
                                }
                            }
                        }
                        //********************************
                        //TYPE_TEXT
                        //********************************
                        else if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("TEXT")) {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());
                            assetTextIndex++;
                            // The caption key is the TEXT asset's position plus 100, as in
                            // startCalendarCoverView.
                            int finalTextIndex = assetTextIndex + 100;
                            Rect targetRect = new Rect();
                            targetRect.left = (int) (0 + asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            targetRect.top = (int) (0 + asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            targetRect.right = (int) (0 + asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            targetRect.bottom = (int) (0 + asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());

                            int degrees = 0;
                            try
                            {
                                if (asset.getSource().getOrientation() == 3)
                                    degrees = 180;
                                else
                                    degrees = 0;
                            }
                            catch (Throwable throwable)
                            {
                                throwable.printStackTrace();
                                degrees = 0;
                            }
                            // The default is black. A calendar cover uses the cover font color,
                            // otherwise the pages' font color applies. A string parseColor rejects
                            // leaves the default.
                            int textColor = Color.BLACK;
                            try
                            {
                                if(ProductUtils.isCalendarCover(this, templateResponse)
                                        && templateResponse.getCover() != null
                                        && templateResponse.getCover().getFont() != null
                                        && templateResponse.getCover().getFont().getColor() != null) {
                                    textColor = Color.parseColor(templateResponse.getCover().getFont().getColor());
                                }
                                else if (templateResponse.getPages() != null
                                        && templateResponse.getPages().getFont() != null
                                        && templateResponse.getPages().getFont().getColor() != null)
                                {
                                    textColor = Color.parseColor(templateResponse.getPages().getFont().getColor());
                                }
                            }
                            catch (Throwable throwable)
                            {
                                throwable.printStackTrace();
                            }

                            Typeface typeface = null;
                            try
                            {
                                // The typeface comes from the project's stored font. If lookup
                                // fails it stays null.
                                typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                            }
                            catch (Throwable throwable)
                            {
                                throwable.printStackTrace();
                            }
                            // A disabled text asset draws the template's own text. Otherwise the
                            // stored caption row is drawn, and only when its text is non-empty.
                            if (asset.getDisabled() != null && asset.getDisabled() && asset.getSource().getText() != null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText()
                                        + ", degrees: " + degrees
                                        + ", textColor: " + textColor);
                                PreviewBuilder.render(canvasSurface, asset.getSource().getText(),
                                            typeface, -1, Layout.Alignment.ALIGN_CENTER, targetRect, 0, textColor, 0.9f);
                            }
                            else
                            {
                                // Queried by the project's ixritra id and the offset index, and
                                // then filtered to CAPTION pages below.
                                List<CollectionMediaDescriptorDatabase.Page> pages =
                                        CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                                List<CollectionMediaDescriptorDatabase.Page> captionPagesOfThisAsset = new LinkedList<>();

                                Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                try
                                {
                                    Utils.sortPageById(pages);
                                }
                                catch (Throwable throwable)
                                {
                                    throwable.printStackTrace();
                                }

                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    if (page == null) continue;
                                    try {
                                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                            Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                            captionPagesOfThisAsset.add(page);
                                        }
                                    }
                                    catch (Throwable throwable)
                                    {
                                        throwable.printStackTrace();
                                    }
                                }
                                if (captionPagesOfThisAsset.size() > 0) {
                                    CollectionMediaDescriptorDatabase.Page captionPage = captionPagesOfThisAsset.get(0);
                                    if (captionPage != null && captionPage.getText() != null && captionPage.getText().length() > 0) {
                                        PreviewBuilder.render(canvasSurface, captionPage.getText(),
                                                    typeface, -1, Layout.Alignment.ALIGN_CENTER, targetRect, 0, textColor, 0.9f);
                                    }
                                }
                            }
                        }

                        //********************************
                        //TYPE_QR
                        //********************************
                        else if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("QR")) {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());

                            String qrCodeFileName = project.getQRFilePath(this, asset.getId());
                            File qrFile = new File(qrCodeFileName);
                            // The QR file is created only when missing, using the same size and
                            // link as the on-screen cover.
                            if (!qrFile.exists()) {
                                int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                Utils.createQRCodeFile(this, width, height, asset.getQr().getBase() + "?projectId=" + project.getId(), qrCodeFileName, Color.WHITE);
                            }
                            if (qrFile.exists()) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + qrFile.getAbsolutePath());
                                Bitmap qrBitmap = BitmapFactory.decodeFile(qrFile.getAbsolutePath());
                                if (qrBitmap != null) {
                                    //rotate an upside-down source by 180 degrees.
                                    try
                                    {
                                        // Orientation 3 turns the QR image upside down, as for
                                        // images and photos. A null orientation throws into the
                                        // catch and leaves it upright.
                                        if(asset.getSource().getOrientation() == 3)
                                        {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            qrBitmap = Bitmap.createBitmap(qrBitmap, 0, 0,
                                                    qrBitmap.getWidth(), qrBitmap.getHeight(),
                                                    matrix, true);
                                        }
                                    }
                                    catch (Throwable throwable)
                                    {
                                        throwable.printStackTrace();
                                    }

                                    Rect targetRect = new Rect();
                                    targetRect.left = (int) (0 + asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                    targetRect.top = (int) (0 + asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                    targetRect.right = (int) (0 + asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                    targetRect.bottom = (int) (0 + asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());

                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth()
                                            + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                    canvasSurface.drawBitmap(qrBitmap, null, targetRect, null);
                                } else {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                }
                            } else {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                            }
                        }
                    }
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }


    /**
     * Maps the project's stored font JSON to an index in Constants.FontType by equals, then
     * rebuilds the cover and sets up the font pager. Exceptions in the first part are logged, and
     * the pager setup still runs.
     */
    private void updateFontsView() {
        Log.i(TAG, "updateFontsView: +");
        try {
            String fontStr = null;
            if (ixriTra != null)
                fontStr = ixriTra.getFont();

            if (fontStr != null) {
                com.dranoto.v3.ixritra.style.Font font = com.dranoto.v3.ixritra.style.Font.fromJson(fontStr);

                for (int i = 0; i < Constants.FontType.values().length; i++) {
                    com.dranoto.v3.ixritra.style.Font f = Constants.FontType.values()[i].getFont();
                    if (f.equals(font)) {
                        selectedFontIndex = i;
                        break;
                    }
                }
            }

            Log.d(TAG, "updateFontsView: selectedFontIndex = " + selectedFontIndex + " " + fontStr);

            startCalendarCoverView();
        } catch(Throwable e) {
            e.printStackTrace();
        }

        // Only the visible font page is resumed. getItemPosition returning POSITION_NONE makes
        // notifyDataSetChanged recreate the page fragments.
        fontPagerAdapter = new FontPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        getViewPagerFont().setAdapter(fontPagerAdapter);

        getButtonFontPagerArrowLeft().setVisibility(View.GONE);
        getButtonFontPagerArrowRight().setVisibility(View.GONE);

        // hardcode
        fontsList.clear();
        fontsList.add(getResources().getString(R.string.txt_default_fonts));

        // fontsList is set when declared and only cleared and refilled, so this branch is the one
        // that runs.
        if (fontsList != null) {
            Log.i(TAG, "updateFontsView: fontsList.size(): " + fontsList.size());
            getButtonFontPagerArrowLeft().setVisibility(View.VISIBLE);
            getButtonFontPagerArrowRight().setVisibility(View.VISIBLE);

            getViewPagerFont().getAdapter().notifyDataSetChanged();
            // The page count is captured once for the listener below. With the single label it is
            // 1, which leaves both arrows disabled.
            final int totalNumofPage = getViewPagerFont().getAdapter().getCount();
            getViewPagerFont().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {
                }

                @Override
                public void onPageSelected(int position) {
                    try {
                        Log.i(TAG, "updateFontsView: " + "onPageSelected: position: " + position + ", totalNumofPage: " + totalNumofPage);
                        if (position > 0)
                            getButtonFontPagerArrowLeft().setEnabled(true);
                        else
                            getButtonFontPagerArrowLeft().setEnabled(false);

                        if (position < totalNumofPage - 1)
                            getButtonFontPagerArrowRight().setEnabled(true);
                        else
                            getButtonFontPagerArrowRight().setEnabled(false);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            getButtonFontPagerArrowLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arrows move by one page. ViewPager clamps the index to the valid range
                    // at either end.
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() - 1);
                }
            });

            getButtonFontPagerArrowRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewPagerFont().setCurrentItem(getViewPagerFont().getCurrentItem() + 1);
                }
            });

            Log.i(TAG, "updateFontsView: totalNumofPage: " + totalNumofPage);
            getButtonFontPagerArrowLeft().setEnabled(false);
            if (totalNumofPage > 1)
                getButtonFontPagerArrowRight().setEnabled(true);
            else
                getButtonFontPagerArrowRight().setEnabled(false);

        } else {
            Log.i(TAG, "updateFontsView: fontsList is null!");
        }
    }

    /**
     * Sets up the cover background palette. Each pick updates the cover page's background through
     * IxriTraUiEngine, rebuilds the cover and records a saved edit. The grid highlights the
     * current background type when the screen opens.
     */
    private void initColorPicker() {
        Log.i(TAG, "initColorPicker: ");
        colorPickerAdapter = new ColorPickerAdapterV3(CoverEditCalActivity.this);
        colorPickerAdapter.setClickListener(new ColorPickerAdapterV3.ItemClickListener() {
            @Override
            public void onItemClick(View view, int color, int position) {
                Log.i(TAG, "initColorPicker: onItemClick: color = " + color + ", position: " + position + ", coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                try {
                    if (position == ColorPickerAdapterV3.GRAPHIC_ICON_POSITION) {//graphic bg
                        IxriTraUiEngine.getInstance().updateGraphicPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, TemplateUtil.getDefaultPageTextColor(CoverEditCalActivity.this), "user", false);

                    } else if (position == ColorPickerAdapterV3.AUTO_ICON_POSITION) {  // auto bg

                        // The automatic background is computed asynchronously, and onReady
                        // rebuilds the cover when the color is ready.
                        IxriTraUiEngine.getInstance().updateAutoPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, "user", false, new FunkyColorUtils.Callback() {
                            @Override
                            public void onReady(int pageIndex, int color) {
                                try {
                                    startCalendarCoverView();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        IxriTraUiEngine.getInstance().updateColorPageBackground(CoverEditCalActivity.this, color, ArrangeCalActivity.coverPageIndex, "user", false);
                    }

                    // Every position except 0 rebuilds at once. The automatic option also rebuilds
                    // from its own callback.
                    if (position != 0)
                        startCalendarCoverView();

                    // Record change
                    IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(CoverEditCalActivity.this, "colorPickerFromPageEdit");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        getRvBackground().setHasFixedSize(true);
        // The palette is laid out as a grid of 8 columns.
        getRvBackground().setLayoutManager(new GridLayoutManager(this, 8));
        getRvBackground().setAdapter(colorPickerAdapter);

        // highlight selected item
        try {
            // The highlight uses index 0 for an automatic background, the matching color cell for
            // a plain color, and index 1 otherwise.
            if (IxriTraUiEngine.getInstance().isAutoPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, false)) {
                Log.i(TAG, "initColorPicker: Auto bg, coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                colorPickerAdapter.setSelectedIndex(0);
            } else if (IxriTraUiEngine.getInstance().isColorPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, false)) {
                int color = IxriTraUiEngine.getInstance().getColorPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, false);
                Log.i(TAG, "initColorPicker: Color bg, coverPageIndex: " + color + ", coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                colorPickerAdapter.setSelectedIndexByColor(color);
            } else {  // graphic bg
                Log.i(TAG, "initColorPicker: Graphic bg, coverPageIndex: " + ArrangeCalActivity.coverPageIndex);
                colorPickerAdapter.setSelectedIndex(1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    /**
     * Closes whichever panel is open and clears its button's selected state. Called by the toolbar
     * actions so a panel does not stay over the next screen.
     */
    private void hideAllChangingView() {
        try {
            Log.i(TAG, "hideAllChangingView: ");
            if (getButtonFont().isSelected()) {
                getFontChangingView().setVisibility(View.GONE);
                getButtonFont().setSelected(false);
            }

            if (getButtonBackground().isSelected()) {
                getBackgroundChangingView().setVisibility(View.GONE);
                getButtonBackground().setSelected(false);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * One FragmentFonts page per fontsList label. Each page gets the current selectedFontIndex and
     * a click callback that stores the chosen font on the project and rebuilds the cover.
     */
    public class FontPagerAdapter extends FragmentPagerAdapter {

        FontPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public Fragment getItem(int position) {
            final FontsAdapterV2.callback cb = new FontsAdapterV2.callback() {
                @Override
                public void onFontClicked(View view, int position) {
                    Log.i(TAG, "onFontClicked: ");
                    try {
                        // This position is the clicked font's index within the fragment, not the
                        // pager page. It indexes Constants.FontType.values().
                        selectedFontIndex = position;
                        Log.i(TAG, "onFontClicked: selectedFontIndex: " + selectedFontIndex);

                        if(ixriTra != null)
                            ixriTra.editor().updateFont(CoverEditCalActivity.this, com.dranoto.v3.ixritra.style.Font.toJson(Constants.FontType.values()[selectedFontIndex].getFont()) );

                        startCalendarCoverView();

                        // Record change
                        IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(CoverEditCalActivity.this, "update font");

                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            };

            // creating fragmentFonts instance
            FragmentFonts f = new FragmentFonts(selectedFontIndex, cb);

            Log.i(TAG, "getItem: " + "fontsList.get(" + position + ").getName(): " + fontsList.get(position));

            f.setLabel(fontsList.get(position));

            return f;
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
     * Shows the dialog on the UI thread, runs saveProject on a background thread, then hides the
     * dialog and calls the callback on the UI thread. The callback runs even when saving failed,
     * since saveProject logs its errors instead of throwing.
     */
    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {
        private RenderCallback renderCallback;

        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The callback is not given to saveProject, so it runs only from onPostExecute on
                // the UI thread.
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

                if (renderCallback != null)
                    renderCallback.onRenderBitmapComplete(null);

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the image files named by a list of Preview entries into the files directory, then
     * reports to the listener. isError is set when there are no previews or when any download
     * fails, and onError is called instead of onCompleted.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private List<Preview> previews = new ArrayList<>();

        private String previewBG;
        private String previewBGPortrait;
        private String previewBGLandscape;
        private String previewMugMaskLeft;
        private String previewMugMaskRight;
        private String previewMugMaskCenter;
        private String previewPhotoBlockMaskPortrait;
        private String previewPhotoBlockMaskLandscape;

        private boolean isError = false;

        private EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener;

        public DownloadImageTask(final List<Preview> previews, final EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener){
            // An empty or null list marks an error at once. doInBackground then sets it again and
            // downloads nothing.
            if (previews != null && previews.size() > 0) {
                if (this.previews != null && this.previews.size() > 0)
                    this.previews.clear();
                this.previews.addAll(previews);
            } else {
                Log.i(TAG, "DownloadImageTask: previews is null!");
                isError = true;
            }

            this.downloadImageCallBackListener = downloadImageCallBackListener;
        }

        /**
         * A file already in the files directory is kept. Otherwise the image is fetched from the
         * base URL plus its name, decoded, and re-encoded: PNG when the name ends in "png", JPEG
         * otherwise, at quality 90. A failure sets isError.
         */
        private void download(String preview) {
            if (preview != null) {
                try {
                    Log.i(TAG, "DownloadImageTask:download: preview file = " + preview);
                    File file = new File(getFilesDir(), preview);
                    if(file.exists()) {
                        Log.i(TAG, "DownloadImageTask:download: file already exists!");
                    }else {
                        String path = ProductUtils.getBaseURL() + preview;
                        Log.i(TAG, "DownloadImageTask:download: preview URL = " + path);
                        URL url = new URL(path);
                        InputStream input = FirebasePerfUrlConnection.openStream(url);
                        FileOutputStream out = null;
                        try {
                            // decodeStream returns null for data it cannot decode. No file is then
                            // written, so a later run downloads it again, and isError is set.
                            Bitmap image = BitmapFactory.decodeStream(input);
                            if (image == null) throw new IOException("Unable to decode " + path);

                            file = new File(getFilesDir(), preview);
                            out = new FileOutputStream(file);
                            if (preview.endsWith("png"))
                                image.compress(Bitmap.CompressFormat.PNG, 90, out);
                            else
                                image.compress(Bitmap.CompressFormat.JPEG, 90, out);

                            if(image != null && !image.isRecycled()) {
                                image.isRecycled();
                            }
                        } finally {
                            if (out != null)
                                out.close();
                            input.close();
                        }
                        Log.i(TAG, "DownloadImageTask:download: preview file.path = " + file.getAbsolutePath());
                        Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + file.exists());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    isError = true;
                }
            }
        }

        /**
         * True when any non-null name has no file in the files directory. Null names are ignored.
         */
        private boolean needToDownload(String[] files) {
            boolean needToDownload = false;
            try {
                for (String f : files) {
                    if (f != null) {
                        File file = new File(getFilesDir(), f);
                        if (!file.exists())
                            needToDownload = true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return needToDownload;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground+");
            try {

                if (previews != null && previews.size() > 0) {
                    // The name fields persist across iterations, so a later preview overwrites the
                    // names it defines and keeps earlier values for the others.
                    for (Preview p : previews) {
                        if (p != null) {
                            if (p.getSource() != null) {
                                previewBG = p.getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBG: " + previewBG);
                            }

                            if (p.getPortrait() != null) {
                                previewBGPortrait = p.getPortrait().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGPortrait: " + previewBGPortrait);
                            }

                            if (p.getLandscape() != null) {
                                previewBGLandscape = p.getLandscape().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGLandscape: " + previewBGLandscape);
                            }

                            Log.i(TAG, "DownloadImageTask:doInBackground: preview.getAssets() : " + p.getAssets());
                            if (p.getAssets() != null && p.getAssets().size() > 0) {

                                for (PreviewAsset previewAsset : p.getAssets()) {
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

                        // The array may hold nulls; needToDownload and download both skip them.
                        String[] files = new String[]{previewBG, previewBGPortrait, previewBGLandscape,
                                previewMugMaskLeft, previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait, previewPhotoBlockMaskLandscape};

                        boolean needToDownload = needToDownload(files);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload);

                        if (needToDownload) {
                            // publishProgress shows the dialog on the UI thread, only when
                            // something is missing.
                            publishProgress();

                            for (String s : files)
                                download(s);
                        }
                    }
                } else {
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    isError = true;
                }
            } catch (Throwable e) {
                Log.i(TAG, "DownloadImageTask:DownloadImageTask: " + "error " + e.getMessage());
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

            // The dialog is hidden before the listener runs, so the listener sees it closed.
            if(downloadImageCallBackListener != null) {
                if (isError)
                    downloadImageCallBackListener.onError();
                else
                    downloadImageCallBackListener.onCompleted();
            }
        }
    }


    /**
     * Downloads the files of an OverlaysPreviews bundle and derives variants from them. The order
     * matters: downloads come first, then translucent "pressed" copies and crop masks are written,
     * then 90-degree rotations to "rotated", and finally the pressed and crop-mask variants of the
     * rotated files, which need those rotations to exist.
     */
    private class DownloadOverlaysTaskV2 extends AsyncTask<Void, Void, Void> {

        private OverlaysPreviews overlaysPreviews;

        private List<String> downloadList = new ArrayList<>();
        private List<String> rotateList = new ArrayList<>();
        private List<String> pressedList = new ArrayList<>();

        private List<String> cropMaskList = new ArrayList<>();

        private List<String> rotatedPressedList = new ArrayList<>();
        private List<String> rotatedCropMaskList = new ArrayList<>();

        public DownloadOverlaysTaskV2(OverlaysPreviews overlaysPreviews) {
            this.overlaysPreviews = overlaysPreviews;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The mask feeds the crop-mask step, and also the rotation steps when the product is
            // rotatable.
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

            // The overlay feeds the pressed step, and also the rotation steps when the product is
            // rotatable. Its rotated variant is only downloaded.
            OverlayV2 overlay = overlaysPreviews.getOverlay();
            if (overlay != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: overlay = " + overlay.getSource());
                downloadList.add(overlay.getSource());
                pressedList.add(overlay.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(overlay.getSource());
                    rotatedPressedList.add(overlay.getSource());
                }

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

            // The dialog is shown only when at least one listed file is missing. init2DPreviewV2
            // hides it afterwards.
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

            // Files already present are not fetched again. Later steps check that each file
            // exists, so a failed download only skips its variants.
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
         * Fetches the base URL plus the name, decodes it, and stores it as PNG under the files
         * directory. Any failure is only logged, leaving no file.
         */
        @SuppressLint("LongLogTag")
        private void downloadFile(String fileName) {
            File file = new File(getFilesDir(), fileName);
            String url = ProductUtils.getBaseURL() + fileName;

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + url);

            try {
                if (!file.exists()) {
                    Bitmap bitmap;
                    try (InputStream input = FirebasePerfUrlConnection.openStream(new URL(url))) {
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                    if (bitmap == null) throw new IOException("Unable to decode " + url);
                    FileOutputStream outputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                    outputStream.close();
                }

            } catch (Throwable e){
                Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
            }

            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes a copy at alpha 192 of 255, about 75% opacity, to dir/pressed under the same
         * name. An existing copy is kept, so it does not follow later changes to the source.
         */
        @SuppressLint("LongLogTag")
        private void createPressedFile(File dir, String fileName) {
            File file = new File(dir, fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();

                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap alphaBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(alphaBitmap);
                    canvas.drawBitmap(bitmap, 0, 0, paint);

                    try {
                        FileOutputStream outputStream = new FileOutputStream(pressedFile);
                        alphaBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    } catch (Throwable throwable) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Fills a canvas with black at alpha 128, then removes it with DST_OUT wherever the mask
         * is opaque. A fully opaque mask pixel becomes transparent, and a transparent one stays at
         * alpha 128. The result goes to dir/pressed, the same folder the pressed copies use, and
         * an existing file is kept.
         */
        @SuppressLint("LongLogTag")
        private void createCropMask(File dir, String fileName) {
            File file = new File(dir, fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();

                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap maskBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap cropBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(cropBitmap);
                    canvas.drawRect(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight(), paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(maskBitmap, 0, 0, paint);

                    try {
                        FileOutputStream outputStream = new FileOutputStream(pressedFile);
                        cropBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    } catch (Throwable throwable) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Rotates the file 90 degrees clockwise into files/rotated under its file name. An
         * existing rotated file is kept.
         */
        @SuppressLint("LongLogTag")
        private void rotateFile(String fileName) {
            File file = new File(getFilesDir(), fileName);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File rotatedDir = new File(getFilesDir(), "rotated");
                rotatedDir.mkdirs();

                File rotatedFile = new File(rotatedDir, file.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);

                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap , 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    try {
                        FileOutputStream outputStream = new FileOutputStream(rotatedFile);
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    } catch (Throwable throwable) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            // init2DPreviewV2 dismisses the dialog and decides whether the preview button is
            // shown.
            init2DPreviewV2();
        }
    }

    /**
     * Downloads each missing overlay file from its URL, stores it as PNG under its relative name,
     * then continues with init2DPreview. A failure on one file is logged and the loop moves on to
     * the next.
     */
    @SuppressLint("LongLogTag")
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            for (String fileName : downloadMap.keySet()) {
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                try {

                    File file = new File(getFilesDir(), fileName);
                    if (!file.exists()) {
                        String url = downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + url);

                        Bitmap bitmap;
                        try (InputStream input = FirebasePerfUrlConnection.openStream(new URL(url))) {
                            bitmap = BitmapFactory.decodeStream(input);
                        }
                        if (bitmap == null) throw new IOException("Unable to decode " + url);

                        FileOutputStream outputStream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        outputStream.close();
                    }

                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());

                    // Called once per file, but onProgressUpdate does nothing beyond the default.
                    publishProgress();

                } catch (Throwable e){
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                boolean needToDownload = false;
                // The dialog is shown only when some file is missing. It is dismissed by
                // init2DPreview, either directly or when the preview download finishes.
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
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            init2DPreview();
        }
    }
}
