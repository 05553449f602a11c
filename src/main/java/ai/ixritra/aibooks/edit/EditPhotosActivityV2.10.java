package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.asset.ixritra.ui.view.EditPhotoViewV2;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.modelviewer.engine.LoadingCallback;
import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.ModelViewerEngine;
import com.dranoto.v3.effect.MvEffects;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG;

    private static ModelViewerEngine engine;

    private WeakReference<RelativeLayout> preview;
    private List<PrintItem> printItems=new ArrayList<>();
    private LoadingCallback loadingCallback;
    private ConstraintLayout[] tabs = new ConstraintLayout[7];
    private ModelType currentModel = ModelType.MUG;
    // Masks
    private Bitmap bitmapMugMaskLeft = null;
    private Bitmap bitmapMugMaskCenter = null;
    private Bitmap bitmapMugMaskRight = null;
    private ViewPager viewPager;

    private Bitmap userBitmap;
    private Product product;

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
}
