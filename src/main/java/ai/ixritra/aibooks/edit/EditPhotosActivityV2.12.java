package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.modelviewer.engine.LoadingCallback;
import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.ModelViewerEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that previews the user's print items on a product. It composites 2D mock-ups from
 * downloaded background and mask images, and feeds a rendered surface bitmap to the shared
 * ModelViewerEngine.
 */
public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;
    private Product product;
    private WeakReference<RelativeLayout> preview;
    public ProgressDialog mProgressDialog;
    private int currentItem;
    private int previewSurfaceWidth;
    private int previewSurfaceHeight;
    private Object previewSurface;
    private LoadingCallback loadingCallback;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private GetTemplateResponse templateResponse;
    /**
     * Static, so one engine is shared by every instance of this activity. Each render call rebinds
     * it to the current instance with setContext(this).
     */
    private static ModelViewerEngine engine;
    private List<PrintItem> printItems = new ArrayList<>();

    /**
     * The model type handed to the engine. It starts as MUG until something changes it.
     */
    private ModelType currentModel = ModelType.MUG;
    private Bitmap bitmapMugBg = null;
    private Bitmap bitmapMugMaskLeft = null;
    private Bitmap bitmapMugMaskCenter = null;
    private Bitmap bitmapMugMaskRight = null;
    private Bitmap bitmapPhotoBlockBg = null;
    private Bitmap bitmapPhotoBlockMaskPortrait = null;
    private Bitmap bitmapPhotoBlockMaskLandscape = null;

    /**
     * Loads the mug background and the left, center and right masks named by the product's overlay
     * preview. Names are resolved relative to getFilesDir(). Any failure is logged and swallowed,
     * so the screen keeps whatever it showed before.
     */
    private void updateMugMaskV2() {
        try {
            Log.i(TAG, "updateMugMaskV2: +");
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews != null) {
                PreviewV2 preview = overlaysPreviews.getPreview();
                if (preview != null) {

                    // A separate try, so a failing background decode still lets the masks load.
                    try {
                        File previewBGfile = new File(getFilesDir(), preview.getSource());
                        // If the file is missing, bitmapMugBg keeps its earlier value. That value,
                        // or null on the first call, is what gets shown.
                        if (previewBGfile.exists()) {
                            bitmapMugBg = BitmapFactory.decodeFile(previewBGfile.getAbsolutePath());
                            Log.i(TAG, "updateMugMaskV2: bitmapMugBg: " + bitmapMugBg);
                        } else {
                            Log.i(TAG, "updateMugMaskV2: previewBGfile is not exists!");
                        }
                        getIvPreviewBackground().setImageBitmap(bitmapMugBg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                        for (PreviewAsset previewAsset : preview.getAssets()) {
                            Log.i(TAG, "updateMugMaskV2: previewAsset.getType(): " + previewAsset.getType() + ", previewAsset.getName(): " + previewAsset.getName());

                            // Types match case-insensitively, and unrecognised types are skipped.
                            // If two assets share a type, the later one wins. A null type throws
                            // into the outer catch, which abandons the remaining assets.
                            if (previewAsset.getType().equalsIgnoreCase("left")) {
                                File previewMugMaskLeftFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMaskV2: previewMugMaskLeftFile: " + previewMugMaskLeftFile.getAbsolutePath());
                                if (previewMugMaskLeftFile.exists()) {
                                    bitmapMugMaskLeft = BitmapFactory.decodeFile(previewMugMaskLeftFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMaskV2: bitmapMugMaskLeft: " + bitmapMugMaskLeft);
                                } else {
                                    Log.i(TAG, "updateMugMaskV2: previewMugMaskLeftFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                File previewMugMaskRightFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMaskV2: previewMugMaskRightFile: " + previewMugMaskRightFile.getAbsolutePath());
                                if (previewMugMaskRightFile.exists()) {
                                    bitmapMugMaskRight = BitmapFactory.decodeFile(previewMugMaskRightFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMaskV2: bitmapMugMaskRight: " + bitmapMugMaskRight);
                                } else {
                                    Log.i(TAG, "updateMugMaskV2: previewMugMaskRightFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                File previewMugMaskCenterFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updateMugMaskV2: previewMugMaskCenterFile: " + previewMugMaskCenterFile.getAbsolutePath());
                                if (previewMugMaskCenterFile.exists()) {
                                    bitmapMugMaskCenter = BitmapFactory.decodeFile(previewMugMaskCenterFile.getAbsolutePath());
                                    Log.i(TAG, "updateMugMaskV2: bitmapMugMaskCenter: " + bitmapMugMaskCenter);
                                } else {
                                    Log.i(TAG, "updateMugMaskV2: previewMugMaskCenterFile is not exists!");
                                }
                            }
                        }
                        // Only the left mask is shown here. The center and right masks stay in
                        // their fields.
                        getIvMask().setImageBitmap(bitmapMugMaskLeft);
                    } else {
                        Log.i(TAG, "updateMugMaskV2: preview.getAssets() is null!");
                    }
                } else {
                    Log.i(TAG, "updateMugMaskV2: preview is null!");
                }
            }
            Log.i(TAG, "updateMugMaskV2: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Photo-block counterpart of updateMugMaskV2. Only the first entry of product.getPreview() is
     * used.
     */
    private void updatePhotoblockMask() {
        try {
            Log.i(TAG, "updatePhotoblockMask: +");

            List<Preview> previewList = product.getPreview();
            if (previewList != null && product.getPreview().size() > 0) {
                Preview preview = previewList.get(0);
                if (preview != null) {
                    try {
                        File previewBGfile = new File(getFilesDir(), preview.getSource());
                        if (previewBGfile.exists()) {
                            bitmapPhotoBlockBg = BitmapFactory.decodeFile(previewBGfile.getAbsolutePath());
                            Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockBg: " + bitmapPhotoBlockBg);
                        } else {
                            Log.i(TAG, "updatePhotoblockMask: previewBGfile is not exists!");
                        }
                        getIvPreviewBackground().setImageBitmap(bitmapPhotoBlockBg);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                        for (PreviewAsset previewAsset : preview.getAssets()) {
                            Log.i(TAG, "updatePhotoblockMask: previewAsset.getType(): " + previewAsset.getType() + ", previewAsset.getName(): " + previewAsset.getName());

                            if (previewAsset.getType().equalsIgnoreCase("portrait")) {
                                File previewPhotoBlockMaskPortraitFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updatePhotoblockMask: previewPhotoBlockMaskPortraitFile: " + previewPhotoBlockMaskPortraitFile.getAbsolutePath());
                                if (previewPhotoBlockMaskPortraitFile.exists()) {
                                    bitmapPhotoBlockMaskPortrait = BitmapFactory.decodeFile(previewPhotoBlockMaskPortraitFile.getAbsolutePath());
                                    Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockMaskPortrait: " + bitmapPhotoBlockMaskPortrait);
                                } else {
                                    Log.i(TAG, "updatePhotoblockMask: previewPhotoBlockMaskPortraitFile is not exists!");
                                }
                            } else if (previewAsset.getType().equalsIgnoreCase("landscape")) {
                                File previewPhotoBlockMaskLandScapeFile = new File(getFilesDir(), previewAsset.getName());
                                Log.i(TAG, "updatePhotoblockMask: previewPhotoBlockMaskLandScapeFile: " + previewPhotoBlockMaskLandScapeFile.getAbsolutePath());
                                if (previewPhotoBlockMaskLandScapeFile.exists()) {
                                    bitmapPhotoBlockMaskLandscape = BitmapFactory.decodeFile(previewPhotoBlockMaskLandScapeFile.getAbsolutePath());
                                    Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockMaskLandscape: " + bitmapPhotoBlockMaskLandscape);
                                } else {
                                    Log.i(TAG, "updatePhotoblockMask: bitmapPhotoBlockMaskLandscape is not exists!");
                                }
                            }
                        }

                        // currentItem must index printItems, or get() throws into the outer catch
                        // and no mask is set. A null item or a non-portrait item gets the
                        // landscape mask.
                        if (printItems.get(currentItem) != null && printItems.get(currentItem).isPortrait()) {
                            getIvMask().setImageBitmap(bitmapPhotoBlockMaskPortrait);
                        } else {
                            getIvMask().setImageBitmap(bitmapPhotoBlockMaskLandscape);
                        }
                    } else {
                        Log.i(TAG, "updatePhotoblockMask: preview.getAssets() is null!");
                    }
                } else {
                    Log.i(TAG, "updatePhotoblockMask: preview is null!");
                }
            }
            Log.i(TAG, "updatePhotoblockMask: -");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is created once and reused on later calls. It cannot be cancelled by back or by
     * touching outside, so hideProgressDialog must be called to remove it. A failing show() is
     * only logged.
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
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Safe to call when no dialog exists or it is already hidden.
     */
    public void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * Sums quantities only over items with a non-empty path. For example, quantities 2 and 3 plus
     * one empty-path item give 5. With a maximum of 5 that counts as reached, because the test is
     * >=.
     */
    private boolean isMaximumReached() {
        int printItemCount = 0;
        boolean maximumReached = false;

        for (PrintItem item : printItems) {
            if (!item.getPath().isEmpty()) {
                printItemCount += item.getQuantity();
            }
        }

        int maxPhotos = product.getSpecifications().getMax().getPhotos();
        Log.i(TAG, "isMaximumReached: maxPhotos = " + maxPhotos);
        Log.i(TAG, "isMaximumReached: printItemCount = " + printItemCount);

        if (printItemCount >= maxPhotos)
            maximumReached = true;

        return maximumReached;
    }

    /**
     * Has no try/catch, so a null preview or an empty printItems throws to the caller. The current
     * item is read for logging before the emptiness check below.
     */
    private void startPreview2DV2() {
        Log.i(TAG, "startPreview2DV2+");
        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews != null) {
            Log.i(TAG, "startPreview2DV2: path = " + printItems.get(currentItem).getPath());

            PreviewV2 preview = overlaysPreviews.getPreview();
            Log.i(TAG, "startPreview2DV2: preview bg = " + preview.getSource());

            File previewBGfile = new File(getFilesDir(), preview.getSource());
            // If the background is missing or fails to decode, nothing is drawn and the 2D view
            // keeps its previous image.
            Bitmap background = previewBGfile.exists() ? BitmapFactory.decodeFile(previewBGfile.getAbsolutePath()) : null;
            if (background != null) {
                Log.i(TAG, "startPreview2DV2: background size = " + background.getWidth() + " x " + background.getHeight());
                // The output matches the background's pixel size, so targets are placed in
                // background coordinates.
                Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();
                canvas.setBitmap(bitmap);
                canvas.drawBitmap(background, 0, 0, null);

                if (printItems.size() > 0 && preview.getTargets() != null) {
                    TargetV2 target = null;
                    if (preview.getTargets().size() > 1) {
                        Log.i(TAG, "startPreview2DV2: Multiple targets");
                        for (int i = 0; i < printItems.size(); i++) {
                            // When there is exactly one target per item, each item gets its own
                            // target. Otherwise every item is drawn into target 0, which makes
                            // later items paint over earlier ones.
                            if (preview.getTargets().size() == printItems.size()) {
                                target = (TargetV2) preview.getTargets().get(i);
                                setUserImage(i, false);
                            } else {
                                target = (TargetV2) preview.getTargets().get(0);
                                setUserImage(currentItem, false);
                            }

                            drawUserImageV2(target, background, overlaysPreviews, printItems.get(i), canvas);
                        }
                    } else {
                        // With one target, only the current item is drawn.
                        Log.i(TAG, "startPreview2DV2: Single target");
                        target = (TargetV2) preview.getTargets().get(0);
                        setUserImage(currentItem, false);
                        drawUserImageV2(target, background, overlaysPreviews, printItems.get(currentItem), canvas);
                    }
                }


                getIvPreviewBackground2D().setImageBitmap(bitmap);
            }
        }
    }


    /**
     * Renders the template onto a bitmap the width of the screen, then hands it to the engine as
     * the model's texture. Returns quietly when ixriTra, templateResponse or the preview is
     * null, or printItems is empty.
     */
    private void startMugPreviewWithTemplate() {
        try {
            Log.i(TAG, "startMugPreviewWithTemplate+");

            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews != null) {
                PreviewV2 preview = overlaysPreviews.getPreview();
                if (preview != null) {
                    Log.i(TAG, "startMugPreviewWithTemplate: preview bg = " + preview.getSource());

                    if (printItems.size() > 0) {

                        if (ixriTra != null) {

                            if (templateResponse != null) {
                                int surfaceWidth = getResources().getDisplayMetrics().widthPixels;

                                // Height follows the preview's aspect ratio. For example, a 2000 x
                                // 800 preview on a 1080 px wide screen gives ratio 0.4 and a
                                // surface of 1080 x 432. A zero preview width makes the height
                                // invalid, and createBitmap then throws into the outer catch.
                                float ratio = (1.0f * preview.getHeight()) / (preview.getWidth() * 1.0f);
                                int surfaceHeight = (int) ((surfaceWidth) * ratio);
                                Log.i(TAG, "startMugPreviewWithTemplate: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);

                                Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);

                                Canvas canvasSurface = new Canvas();
                                canvasSurface.setBitmap(bitmapSurface);

                                drawSurfaceWithTemplate(templateResponse, canvasSurface);

                                if (engine != null && bitmapSurface != null) {
                                    // Context, callback, surface, model type and image are all set
                                    // before startPreviewRender. The shared engine therefore
                                    // renders this activity's surface and bitmap, not those of an
                                    // earlier instance.
                                    engine.setContext(this);
                                    engine.setLoadingCallback(loadingCallback);
                                    engine.setPreviewSurface(previewSurface, previewSurfaceWidth, previewSurfaceHeight);
                                    engine.setModelType(currentModel);
                                    // The whole bitmap is passed, from (0, 0) to its full width
                                    // and height.
                                    engine.setImage(bitmapSurface, 0, 0, bitmapSurface.getWidth(), bitmapSurface.getHeight(), false);
                                    engine.startPreviewRender();
                                    Log.i(TAG, "startMugPreviewWithTemplate: >> startPreviewRender");
                                } else {
                                    Log.i(TAG, "startMugPreviewWithTemplate: engine or bitmapSurface is null!");
                                }
                            }
                        } else {
                            Log.i(TAG, "startMugPreviewWithTemplate: ixriTra is null!");
                        }
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
