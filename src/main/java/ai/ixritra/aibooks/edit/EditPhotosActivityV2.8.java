package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.ModelViewerEngine;
import com.dranoto.modelviewer.engine.RenderCallback;
import com.dranoto.modelviewer.engine.api.MvModelEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG;

    private int requestCode = 0;
    private PrintProject project;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private List<PrintItem> printItems = new ArrayList<>();
    private Product product;
    private GetTemplateResponse templateResponse;
    private int currentItem;
    private boolean needToSave;
    private Bitmap bitmapMugMaskLeft = null;
    private Bitmap bitmapMugMaskCenter = null;

    private Bitmap bitmapPhotoBlockBg = null;
    private Bitmap bitmapPhotoBlockMaskPortrait = null;
    private Bitmap bitmapPhotoBlockMaskLandscape = null;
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
            if(requestCode == 4000 || requestCode == 4002){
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

    private ModelType currentModel = ModelType.MUG;
    private Bitmap bitmapMugBg = null;
    private WeakReference<RelativeLayout> preview;
    private Object previewSurface;
    private PreviewSurfaceView previewSurfaceView;
    /**
     * Static, so every instance of this activity shares one engine. surfaceDestroyed closes it.
     */
    private static ModelViewerEngine engine;
    private Bitmap userBitmap;
    private int previewSurfaceWidth;
    private int previewSurfaceHeight;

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
                                        Target t;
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
                                    Target target1 = prev.getTargets().get(0);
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

}
