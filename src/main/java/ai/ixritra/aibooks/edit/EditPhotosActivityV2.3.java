package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * V2 Photo editor class.
 * This uses v2 ixritra library.
 */
public class EditPhotosActivityV2 extends AppCompatActivity
        implements SurfaceHolder.Callback {
    private static final String TAG;

    // UI Engine properties
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private int currentItem;
    private Product product;
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private GetTemplateResponse templateResponse;
    private EditPhotosAdapter photosAdapter;

    //For mug
    private Bitmap bitmapMugBg = null;
    private Bitmap bitmapMugMaskLeft = null;
    private Bitmap bitmapMugMaskCenter = null;
    private Bitmap bitmapMugMaskRight = null;
    //For photo block
    private Bitmap bitmapPhotoBlockBg = null;
    private Bitmap bitmapPhotoBlockMaskPortrait = null;
    private Bitmap bitmapPhotoBlockMaskLandscape = null;

    //UI references
    private WeakReference<ConstraintLayout> frmPreview;
    private WeakReference<ConstraintLayout> frmPreview2D;
    private WeakReference<ConstraintLayout> frmChangeView;
    private WeakReference<RelativeLayout> preview;
    private WeakReference<Button> btnNextPreview;
    private WeakReference<Button> btnNextPreview2D;
    private WeakReference<ImageView> ivPreviewBackground;
    private WeakReference<ImageView> ivPreviewBackground2D;
    private WeakReference<ImageView> ivMask;
    private WeakReference<ImageView> ivActionbarClose;
    private WeakReference<ImageView> ivActionbarClose2D;
    private WeakReference<TextView> guideTextChangeView;
    private WeakReference<TextView> tvLowResolutionWarning;
    private WeakReference<LinearLayout> llChangeView;
    private WeakReference<TextView> tvNumOfPhotosShortListedPhotos;
    private WeakReference<ConstraintLayout> rootLayout;
    private WeakReference<ViewPager> view_pager_covers;
    private WeakReference<ImageView> iv_cover_pager_arrow_left;
    private WeakReference<ImageView> iv_cover_pager_arrow_right;
    private WeakReference<ConstraintLayout> frm_cover_edit_tab;
    private WeakReference<ConstraintLayout> frm_top_2nd_buttons;
    private WeakReference<TextView> txt_title;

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
                        if (getIntent() != null && getIntent().getIntExtra("request_code", 1001) != 1000
                                && getIntent().getIntExtra("request_code", 1001) != 4000
                                && getIntent().getIntExtra("request_code", 1001) != 4002)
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

    ///--------------- WARNING MESSAGE FOR LOW RESOLUTION
    private Handler lowResolutionWarningHandler = new Handler();
    /**
     * Hides the warning only if it is still visible, so a warning already dismissed by a tap is
     * left alone.
     */
    private Runnable lowResolutionWarningRunnable = new Runnable() {
        @Override
        public void run() {
            if (getTvLowResolutionWarning().getVisibility() == View.VISIBLE)
                getTvLowResolutionWarning().setVisibility(View.GONE);
        }
    };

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
}
