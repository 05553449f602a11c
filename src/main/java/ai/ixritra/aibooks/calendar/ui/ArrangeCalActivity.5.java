package ai.ixritra.aibooks.calendar.ui;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import com.dranoto.asset.ixritra.ui.utils.CaptureUtils;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.puppibook.app.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArrangeCalActivity extends AppCompatActivity {

    private static final String TAG = ArrangeCalActivity.class.getSimpleName();
    private PrintProject project;
    private Product product;
    private List<PrintItem> printItems = new ArrayList<>();
    private ArrangeCalAdapter arrangeCalAdapter;

    private int photoIndex = -1;
    private int itemPosition = -1;
    private PrintItem swapPrintItem = null;
    private ArrangeCalAdapter.ViewHolder swapHolder = null;
    private Bitmap userBitmap;

    private SharedPreferences preferences;
    private Handler tapTapSwapGuideHandler = new Handler();
    private int currentSufaceIndex;

    private WeakReference<ImageView>                ivBack;
    private WeakReference<LinearLayout>             frm_next;
    private WeakReference<FloatingActionButton>     ivGalleryButton;
    private WeakReference<TabLayout>                tabDots;

    private WeakReference<ConstraintLayout>         frm_shuffle;
    private WeakReference<ConstraintLayout>         frm_edit;
    private WeakReference<ConstraintLayout>         frm_preview;

    private WeakReference<ConstraintLayout>         frmPreview2D;
    private WeakReference<ImageView>                ivPreviewBackground2D;
    private WeakReference<ImageView>                ivActionbarClose2D;
    private WeakReference<TextView>                 tvCartPreview2D;
    private WeakReference<RecyclerView>             rvArrange;
    private WeakReference<TextView>                 tvTapTapSwapGuide;

    private WeakReference<ConstraintLayout>         rootLayout;

    private void startPreview2D() {
        Log.i(TAG, "startPreview2D+");

        List<Preview> previews = product.getPreview();
        Log.i(TAG, "startPreview2D: rotatable = "+product.getSpecifications().isRotatable());
        if(previews!=null) {
            for(Preview preview : previews) {
                Log.i(TAG, "startPreview2D: preview type = "+preview.getType());
                // Only previews of type "full" are composed here. Each one sets the ImageView
                // bitmap at the end, so if several decode, the last one stays visible.
                if(preview.getType().equals("full")) {
                    Log.i(TAG, "startPreview2D: preview bg = "+preview.getSource());
                    // The file under the app's files directory takes priority; the bundled asset
                    // under "preview/" is read only when that file is absent.
                    File file = new File(getFilesDir(), preview.getSource());
                    Bitmap background = null;
                    float rotate = preview.getRotate();
                    boolean isAddShadows = preview.isAddShadows();

                    if(file.exists()) {
                        background = BitmapFactory.decodeFile(file.getAbsolutePath());
                    } else {
                        InputStream inputStream = null;

                        try {
                            inputStream = getAssets().open("preview/"+preview.getSource());
                            // get bitmap from asset by using InputStream
                            background = BitmapFactory.decodeStream(inputStream);
                        } catch (Throwable e) {
                            // Any failure, including running out of memory while decoding, leaves
                            // background null, and this preview is then skipped without changing
                            // the ImageView.
                            Log.i(TAG, "startPreview2D: load from assets failed "+e.getMessage());
                        }
                    }

                    if(background!=null) {
                        Log.i(TAG, "startPreview2D: background size = " + background.getWidth() + " x " + background.getHeight());
                        // Drawing goes into a fresh ARGB_8888 bitmap of the same size rather than
                        // into the decoded one, which BitmapFactory normally returns immutable.
                        Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas();
                        canvas.setBitmap(bitmap);
                        canvas.drawBitmap(background, 0, 0, null);

                        // With no print items, only the plain background is shown.
                        if(printItems.size()>0) {
                            ProductUtils.getMPSSNumOfMaxPages(product);
                            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);

                            String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);

                            Log.i(TAG, "startPreview2D: surfaceBGColor: "+surfaceBGColor);

                            int surfaceIndex = 0;
                            // draw background 1st
                            for(int i=0;i<printItems.size();i++) {
                                try {
                                    // One surface rectangle is painted per page, at the first
                                    // photo of that page. surfaceIndex counts pages, so with 4
                                    // photos per page, items 0, 4 and 8 paint targets 0, 1 and 2.
                                    if (surfaceBGColor != null && i%numOfPhotosPerPage==0 ){
                                        Log.i(TAG, "startPreview2D: i: "+i+", surfaceIndex: "+surfaceIndex);
                                        // A missing target or an unparsable colour string throws
                                        // here. The catch below logs it, and the photos are still
                                        // drawn.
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
                                            // The shadow has blur radius 16 and is offset 6 px
                                            // right and down, in grey, behind the surface
                                            // rectangle.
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
                                // userBitmap is read right after this call, so the photo drawn is
                                // whatever this call leaves in that field.
                                setUserImage(i, false);

                                if (userBitmap!= null) {

                                    Log.i(TAG, "startPreview2D: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                    Log.i(TAG, "startPreview2D: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                    // Photo i belongs to page i / numOfPhotosPerPage at slot i %
                                    // numOfPhotosPerPage. With 4 per page, item 6 goes to target
                                    // 1, slot 2.
                                    ai.ixritra.aibooks.products.item.Target surfaceTarget = preview.getTargets().get(i/numOfPhotosPerPage);
                                    Relative photoRelative = ProductUtils.getMPSSPhotoRelative(product, i%numOfPhotosPerPage);

                                    // Relative values are fractions of the surface target. With
                                    // target x=100 and width=400, and relative x=0.25 and
                                    // width=0.5, the photo spans left 200 to right 400.
                                    int targetLeft = (int) (surfaceTarget.getX() + photoRelative.getX() * surfaceTarget.getWidth());
                                    int targetTop = (int) (surfaceTarget.getY() + photoRelative.getY() * surfaceTarget.getHeight());
                                    int targetRight = (int) (targetLeft + photoRelative.getWidth() * surfaceTarget.getWidth());
                                    int targetBottom = (int) (targetTop + photoRelative.getHeight() * surfaceTarget.getHeight());

                                    Rect targetRect = new Rect(targetLeft,
                                            targetTop,
                                            targetRight,
                                            targetBottom);

                                    Log.i(TAG, "startPreview2D: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                    // Each photo is composed on its own full-size transparent
                                    // layer, so the DST_IN mask below clips only this photo and
                                    // not the background or earlier photos.
                                    Bitmap photoSurface = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas photoCanvas = new Canvas();
                                    photoCanvas.setBitmap(photoSurface);
                                    Paint paint = new Paint();

                                    Bitmap overlayMask = getOverlayMask();
                                    if (overlayMask == null) {
                                        // Without a mask the photo is drawn straight into its
                                        // rect, and the preview rotation is not applied.
                                        photoCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);

                                    } else {
                                        photoCanvas.save();
                                        // Rotation pivots on the target centre, and the mask is
                                        // drawn under the same rotation so it stays aligned with
                                        // the photo.
                                        photoCanvas.rotate(rotate, targetRect.centerX(), targetRect.centerY());
                                        photoCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        // DST_IN keeps the photo only where the mask has alpha,
                                        // scaled by that alpha. Everything outside the mask
                                        // becomes transparent.
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        photoCanvas.drawBitmap(overlayMask, null, targetRect, paint);
                                        // Restoring drops the rotation before this layer is copied
                                        // onto the main canvas.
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
     * Clears the current swap selection and hides the swap icon on every holder that is currently
     * bound. Positions without a bound holder are skipped, since findViewHolderForAdapterPosition
     * returns null for them.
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

    private void showTapTapSwapGuide() {
        try {
            if (preferences==null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }

            // The guide shows unless the preference has been set to false. A missing key counts as
            // true.
            boolean showTapTapSwapGuide = preferences.getBoolean("tap_tap_swap_guide", true);
            if (showTapTapSwapGuide) {
                getTvTapTapSwapGuide().setVisibility(View.VISIBLE);
                // Removing before posting means repeated calls restart one 3-second timer instead
                // of queueing several runs.
                tapTapSwapGuideHandler.removeCallbacks(tapTapSwapGuideRunnable);
                tapTapSwapGuideHandler.postDelayed(tapTapSwapGuideRunnable, 3000);
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each of these getters caches its view weakly and looks it up again with findViewById once
     * the reference is cleared. The result is null if the id is not in the current layout.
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

    private void saveBitmapFromView(boolean isPreview, View capturedView, long delay) {
        try {
            // Outside preview mode the file is named from the current surface's position, counting
            // from 1, so index 0 gives "Arrange_1". indexOf returns the first equal item, so with
            // duplicate entries the number can be lower than currentSufaceIndex + 1. An index out
            // of range throws here and is caught below.
            String fileName = isPreview ? "Arrange_Preview" : "Arrange_" + (printItems.indexOf(printItems.get(currentSufaceIndex)) + 1);
            if (capturedView != null) {
                // For a NEW project, the capture waits until SaveProjectTask calls back. The
                // bitmap handed to the callback is not used; the view itself is captured.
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
     * Overlays are downloaded only when the product defines them. Otherwise the 2D preview is set
     * up at once.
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
     * Hides the progress dialog and wires the 2D preview's close and next buttons.
     */
    private void init2DPreviewV2() {
        Log.i(TAG, "init2DPreviewV2+");
        hideProgressDialog();
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();

        // When the product has no overlays, the preview button's visibility is left as it was.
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

                // The project is saved before capturing and leaving for checkout. A capture
                // failure is only logged, and checkout still starts.
                new SaveProjectTask(new RenderCallback() {
                    @Override
                    public void onRenderBitmapComplete(Bitmap bitmap) {
                        try {
                            saveBitmapFromView(true, getFrmPreview2D(), 0);

                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        startCheckoutActivity();
                        // The swap selection is cleared after checkout is started, so the arrange
                        // list comes back with no pending swap.
                        removeAllSwapButton();
                    }
                }).execute();

            }
        });
    }
}
