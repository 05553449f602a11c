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

/**
 * Cover editor for a calendar project. The project comes from the "project_id" intent extra, and
 * the Events, Edit, Cart and back actions all run a SaveProjectTask before leaving the screen.
 */
public class CoverEditCalActivity extends AppCompatActivity {

    private static final String TAG = "CoverEditCalActivity";

    private WeakReference<ImageView> ivBack;
    private WeakReference<TextView> tvCart;

    private PrintProject project;
    private Product product;
    private Bitmap userBitmap;

    private WeakReference<ConstraintLayout> frm_cover_cal, frm_events, frm_edit, frm_preview;
    private WeakReference<Button> btnNextPreview;

    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<TextView> tvCartPreview2D;
    private WeakReference<ImageView> ivActionbarClose2D;

    private int surfaceWidth;
    private int surfaceHeight;

    public ProgressDialog mProgressDialog;
    private GetTemplateResponse templateResponse;

    private PageControllerBuilder pageControllerBuilder;
    private PageViewBuilder pageViewBuilder;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private FontPagerAdapter fontPagerAdapter;

    private int selectedFontIndex = 0;
    private List<String> fontsList = new ArrayList<>();

    private boolean isCoverPhoto = false;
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
        startUI();
    }

    @Override
    public void onBackPressed() {
        // Setting the result has its own try. If it fails, for example because project is null,
        // the save and finish below still run and only the result extra is lost.
        try {
            Intent intent = new Intent();
            Log.i(TAG, "onBackPressed: projectId: " + this.project.getId());
            intent.putExtra("project_id", this.project.getId());
            setResult(RESULT_OK, intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // finish waits for the save callback so the project is written first. If the task cannot
        // even be created, finish right away so Back always closes the screen.
        try {
            new SaveProjectTask(new RenderCallback() {
                @Override
                public void onRenderBitmapComplete(Bitmap bitmap) {
                    try {
                        // A failed cover snapshot is swallowed so that finish() below still runs.
                        saveBitmapFromView(false, getFrmCoverCal(), 0);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    finish();
                }
            }).execute();
        } catch (Throwable t) {
            finish();
            t.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This is set on every resume, not once in onCreate. That way this screen's handler is the
        // one installed on the shared engine whenever the screen comes back to the front.
        IxriTraUiEngine.getInstance().setEditPageClickAdapter(new IxriTraUiEngine.EditPageClickAdapter() {
            @Override
            public void onSelectePhoto(CollectionMediaDescriptorDatabase.Page page) {
                try {
                    // A null page or path is ignored, and so is a photo listed in
                    // disabledPhotoList; only other photos open the editor.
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
        // The intent must carry an existing project id. -1 is only the fallback when the extra is
        // absent, and the next line dereferences the project with no null check.
        this.project = PrintProjectDatabaseHelper.getProjectById(this, getIntent().getLongExtra("project_id", -1L));
        Log.i(TAG, "startUI: printProject = " + this.project + ", project.getPrintItems().size: " + this.project.getPrintItems().size());
        this.product = project.getProduct();

        // Cleared before copying so that a repeated call does not duplicate items.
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
                // Unlike Edit and Cart, Events saves the project but does not snapshot the cover
                // bitmap before leaving.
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

        // The button starts hidden. init2DPreview or init2DPreviewV2 shows it again only when the
        // product has a usable preview.
        getButtonPreview().setVisibility(View.GONE);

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
                    // This toggles the font panel. The font and background panels never stay open
                    // together: opening one deselects and hides the other.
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

        // This mirrors the font button: it toggles the background panel and closes the font panel
        // if that one is open.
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
            // The product's mop value picks the overlay path. Any value other than 1 or 2
            // downloads nothing, so the Preview button stays hidden (see the setVisibility(GONE)
            // above) and the progress dialog is never touched here.
            if(product.getMop() == 1){
                downloadOverlays();
            }else if(product.getMop() == 2){
                downloadOverlaysV2();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
        updateFontsView();
        initColorPicker();

        startCalendarCoverView();
    }

    private void downloadOverlays(){
        Log.i(TAG, "downloadOverlays:");
        List<Overlay> overlays = product.getOverlays();
        if(overlays!=null){
            Map<String, String> downloadMap = new HashMap<>();
            for(Overlay overlay : overlays){
                Log.i(TAG, "-downloadOverlays: overlay name = " + overlay.getName());
                for(Asset asset :overlay.getAssets()){
                    Log.i(TAG, "--downloadOverlays: asset type = " + asset.getType() + " source = " + asset.getSource());
                    // The map is keyed by source path, so an asset shared by several overlays is
                    // downloaded once. Each value is the base URL with the source appended.
                    downloadMap.put(asset.getSource(), ProductUtils.getBaseURL() + asset.getSource());
                }

            }
            Log.i(TAG, "downloadOverlays: downloadMap.size = " + downloadMap.size());
            // An overlay list with no assets behaves like having no overlays: it goes straight to
            // the 2D preview setup.
            if(downloadMap.size()>0){
                new DownloadOverlaysTask(downloadMap).execute();
            }else{
                init2DPreview();
            }
        }else{
            init2DPreview();
        }
    }

    private void downloadOverlaysV2(){
        Log.i(TAG, "downloadOverlaysV2:");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if(overlaysPreviews!=null){
            new DownloadOverlaysTaskV2(overlaysPreviews).execute();
        }else{
            init2DPreviewV2();
        }
    }

    private void init2DPreview(){
        Log.i(TAG, "init2DPreview+");
        List<Preview> previews = product.getPreview();
        if(previews!=null){
            // The Preview button is shown only if at least one downloaded preview has type "full".
            // On a download error it stays hidden.
            new DownloadImageTask(previews, new EditPhotosActivityV2.DownloadImageCallBackListener() {
                @Override
                public void onCompleted() {
                    Log.i(TAG, "init2DPreview: onCompleted: ");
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
                    getButtonPreview().setVisibility(View.GONE);
                }
            }).execute();
        }else{
            // With no previews there is nothing to download, so only the progress dialog is
            // dismissed. The button stays hidden.
            hideProgressDialog();
        }

        // The Close and Next handlers are attached whether or not any previews exist.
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
                            // The Next path snapshots the 2D preview frame with the flag set to
                            // true, while the other save paths snapshot the cover frame with
                            // false.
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
        // The dialog is dismissed before anything else, whatever the preview outcome. If
        // overlaysPreviews is null, the button keeps its earlier hidden state.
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
     * The dialog is created once and reused on later calls. It is not cancelable, by Back or by an
     * outside touch, so the user waits for the task to end. Errors from show(), for example once
     * the window is gone, are only logged.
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

    /**
     * This does nothing if the dialog was never created or is not showing. A failure while
     * dismissing is only logged.
     */
    public void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Throwable t) {
            Log.i(TAG, "hideProgressDialog: error = " + t.getMessage());
        }
    }
}
