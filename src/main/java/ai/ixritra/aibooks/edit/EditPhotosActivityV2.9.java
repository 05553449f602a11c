package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.modelviewer.engine.LoadingCallback;
import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.ModelViewerEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that builds 2D product previews by compositing user photos onto a background image, and
 * drives a shared 3D model preview through ModelViewerEngine.
 */
public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;

    private Product product;

    private List<PrintItem> printItems = new ArrayList<>();


    private Bitmap userBitmap;
    private GetTemplateResponse templateResponse;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;




    /**
     * Static, so one engine is shared by every instance of this activity; startPreview re-binds
     * its context and callback each time.
     */
    private static ModelViewerEngine engine;


    private Object previewSurface;
    private int previewSurfaceWidth;
    private int previewSurfaceHeight;
    /**
     * Held weakly so this field alone does not keep the layout alive once the view hierarchy is
     * gone.
     */
    private WeakReference<RelativeLayout> preview;


    /**
     * Index into printItems of the photo sent to the 3D preview.
     */
    private int currentItem;
    private ModelType currentModel = ModelType.MUG;
    private LoadingCallback loadingCallback;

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
}
