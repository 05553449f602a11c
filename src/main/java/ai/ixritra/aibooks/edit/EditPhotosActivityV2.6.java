package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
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
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG = EditPhotosActivityV2.class.getSimpleName();
    private PrintProject project;
    private List<PrintItem> printItems = new ArrayList<>();
    private Product product;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private WeakReference<RelativeLayout> preview;
    private Bitmap userBitmap;

    /**
     * Composes one photo onto bgCanvas through a full-size layer, so masking and shadow work touch
     * only the photo and never the background. The passed target and the preview's rotate are
     * replaced by the item orientation's own settings when the preview defines them.
     */
    private void drawUserImage(Preview preview, PrintItem item, ai.ixritra.aibooks.products.item.Target target, Bitmap bgBitmap, Canvas bgCanvas) {
        Log.i(TAG, "drawUserImage:");
        float rotate = preview.getRotate();
        boolean addShadows = preview.isAddShadows();
        boolean portraitPreviewDefined = false;
        boolean landscapePreviewDefined = false;

        // The two flags record which per-orientation setting was used, so the 90° swap below
        // applies only when the item's own orientation has no setting.
        if (item.isPortrait() && preview.getPortrait() != null) {
            target = preview.getPortrait().getTarget();
            rotate = preview.getPortrait().getRotate();
            portraitPreviewDefined = true;
        } else if (!item.isPortrait() && preview.getLandscape() != null) {
            target = preview.getLandscape().getTarget();
            rotate = preview.getLandscape().getRotate();
            landscapePreviewDefined = true;
        }

        if (userBitmap != null && target != null) {
            Log.i(TAG, "drawUserImage: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

            Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
            Log.i(TAG, "drawUserImage: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

            Rect targetRect = new Rect((int) target.getX(), (int) target.getY(), (int) (target.getX() + target.getWidth()), (int) (target.getY() + target.getHeight()));
            Log.i(TAG, "drawUserImage: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

            int tCenterX = (int) (target.getX() + target.getWidth() / 2f);
            int tCenterY = (int) (target.getY() + target.getHeight() / 2f);

            boolean rotate90 = false;
            boolean rotatable = product.getSpecifications().isRotatable();
            String defaultOrientation = preview.getDefaultOrientation();
            // && binds tighter than ||. A swap is needed only when the default orientation differs
            // from the item's and no override exists for the item's orientation.
            // defaultOrientation must be non-null here.
            if (defaultOrientation.equals("portrait") && !item.isPortrait() && !landscapePreviewDefined || defaultOrientation.equals("landscape") && item.isPortrait() && !portraitPreviewDefined) {
                rotate90 = true;
            }
            Log.i(TAG, "drawUserImage: rotatable = " + rotatable);
            Log.i(TAG, "drawUserImage: defaultOrientation = " + defaultOrientation);
            Log.i(TAG, "drawUserImage: portraitPreviewDefined = " + portraitPreviewDefined);
            Log.i(TAG, "drawUserImage: landscapePreviewDefined = " + landscapePreviewDefined);
            Log.i(TAG, "drawUserImage: needToRotate = " + rotate90);
            Rect tRect = new Rect();
            if (rotatable && rotate90) {
                // Swaps width and height about the same center. For example, a target at 100,50 of
                // size 200x100 has center 200,100 and becomes 150,0,250,200, which is 100 wide and
                // 200 tall. Integer halving drops a pixel on odd sizes.
                tRect.set(tCenterX - targetRect.height() / 2, tCenterY - targetRect.width() / 2, tCenterX + targetRect.height() / 2, tCenterY + targetRect.width() / 2);
            } else {
                tRect.set(targetRect);
            }
            // Same size as bgBitmap so the layer can be drawn back at 0,0 without offset.
            Bitmap fgBitmap = Bitmap.createBitmap((int) bgBitmap.getWidth(), (int) bgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas fgCanvas = new Canvas();
            fgCanvas.setBitmap(fgBitmap);
            Paint fgPaint = new Paint();

            String editMethod = product.getEditMethod();
            Log.i(TAG, "drawUserImage: editMethod = " + editMethod);
            if (editMethod.equalsIgnoreCase("surface")) {
                if (addShadows) {
                    fgPaint.setColor(Color.GRAY);
                    fgPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                    Rect rectShadows = new Rect(tRect);
                    rectShadows.offset(5, 5);
                    fgCanvas.drawRect(rectShadows, fgPaint);
                    // Clears the blur and gray so the surface fill below stays sharp.
                    fgPaint.reset();
                }

                int surfaceColor = ProductUtils.getSurfaceBackgroundColor(product);
                if (surfaceColor != 0) {
                    fgPaint.setColor(surfaceColor);
                    fgCanvas.drawRect(tRect, fgPaint);
                }
                int sx, sy, sw, sh;
                // Landscape items on rotatable products read the X/Y offsets and width/height
                // ratios crosswise. For a 200x100 rect with xOffset 0.1, yOffset 0.2, widthRatio
                // 0.8 and heightRatio 0.6, this gives sx=40, sy=10, sw=120, sh=80.
                if (product.getSpecifications().isRotatable() && !item.isPortrait()) {
                    // rotate surface
                    sx = (int) (tRect.width() * ProductUtils.getTargetYOffset(product));
                    sy = (int) (tRect.height() * ProductUtils.getTargetXOffset(product));
                    sw = (int) (tRect.width() * ProductUtils.getTargetHeightRatio(product));
                    sh = (int) (tRect.height() * ProductUtils.getTargetWidthRatio(product));
                } else {
                    // no rotation
                    sx = (int) (tRect.width() * ProductUtils.getTargetXOffset(product));
                    sy = (int) (tRect.height() * ProductUtils.getTargetYOffset(product));
                    sw = (int) (tRect.width() * ProductUtils.getTargetWidthRatio(product));
                    sh = (int) (tRect.height() * ProductUtils.getTargetHeightRatio(product));
                }
                // From here tRect is the inner print area of the surface, and every later draw
                // uses it.
                tRect.set(tRect.left + sx, tRect.top + sy, tRect.left + sx + sw, tRect.top + sy + sh);
                Log.i(TAG, "drawUserImage: targetRectPreview = " + tRect.width() + " x " + tRect.height());
            }

            Bitmap overlayMask = getOverlayMask(item.isPortrait());
            if (overlayMask == null) {
                // For "surface" the shadow was already drawn under the surface fill, so it is
                // drawn here only for other edit methods.
                if (!editMethod.equalsIgnoreCase("surface") && addShadows) {
                    fgPaint.setColor(Color.GRAY);
                    fgPaint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                    Rect rectShadows = new Rect(tRect);
                    rectShadows.offset(5, 5);
                    fgCanvas.drawRect(rectShadows, fgPaint);
                }
                fgCanvas.drawBitmap(userBitmap, sourceRect, tRect, null);
            } else {
                // The photo and mask are drawn under the same rotation so the mask lines up with
                // the photo. restore keeps the rotation off later draws.
                fgCanvas.save();

                fgCanvas.rotate(rotate, tRect.centerX(), tRect.centerY());

                fgCanvas.drawBitmap(userBitmap, sourceRect, tRect, null);
                // DST_IN keeps what is already inside tRect (photo, and any surface fill) only
                // where the mask has alpha. Pixels outside tRect are not touched.
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                fgCanvas.drawBitmap(overlayMask, null, tRect, fgPaint);

                fgCanvas.restore();
            }

            if (overlayMask != null) {
                Bitmap bmpShadows = Bitmap.createBitmap(fgBitmap.getWidth(), fgBitmap.getHeight(), Bitmap.Config.ALPHA_8);
                Canvas csd = new Canvas(bmpShadows);
                // With an empty ALPHA_8 destination, SRC_OUT copies the layer's alpha unchanged,
                // giving the masked shape's silhouette.
                fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                csd.drawBitmap(fgBitmap, 0, 0, fgPaint);
                BlurMaskFilter blurMask = new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL);
                // Drops SRC_OUT before drawing onto bgCanvas, where it would cut into the
                // background. An ALPHA_8 bitmap is tinted with the paint color, so the blurred
                // silhouette comes out black.
                fgPaint.reset();
                fgPaint.setAntiAlias(true);
                fgPaint.setColor(Color.BLACK);
                fgPaint.setMaskFilter(blurMask);
                fgPaint.setFilterBitmap(true);
                bgCanvas.drawBitmap(bmpShadows, 0, 0, fgPaint);
            }

            // Drawn after the shadow so the shadow stays underneath the photo.
            bgCanvas.drawBitmap(fgBitmap, 0, 0, null);
        }
    }

    /**
     * For each "square" preview, draws its background, page surfaces and photos, then writes a
     * JPEG. Every square preview writes to the same cover path, so the last one drawn is what
     * remains.
     */
    private void createProjectCoverForMPSS() {
        try {
            Log.i(TAG, "createProjectCoverForMPSS+");
            List<Preview> previews = product.getPreview();
            Log.i(TAG, "createProjectCoverForMPSS: rotatable = " + product.getSpecifications().isRotatable());
            if (previews == null) return;
            for (Preview preview : previews) {
                Log.i(TAG, "createProjectCoverForMPSS: preview type = " + preview.getType());
                if (preview.getType().equals("square")) {
                    Log.i(TAG, "createProjectCoverForMPSS: preview bg = " + preview.getSource());
                    // A file in the app's files dir takes precedence over the bundled asset under
                    // "preview/".
                    File previewImg = new File(getFilesDir(), preview.getSource());
                    Bitmap previewImgBitmap;

                    float rotate = preview.getRotate();
                    boolean addShadows = preview.isAddShadows();
                    if (previewImg.exists()) {
                        previewImgBitmap = BitmapFactory.decodeFile(previewImg.getAbsolutePath());
                    } else {
                        try {
                            previewImgBitmap = BitmapFactory.decodeStream(getAssets().open("preview/" + preview.getSource()));
                        } catch (Exception e) {
                            Log.i(TAG, "createProjectCoverForMPSS: load from assets failed " + e.getMessage());
                            previewImgBitmap = null;
                        }
                    }
                    // A preview whose image cannot be decoded is skipped and writes no cover.
                    if (previewImgBitmap == null) continue;
                    Log.i(TAG, "createProjectCoverForMPSS: background size = " + previewImgBitmap.getWidth() + " x " + previewImgBitmap.getHeight());

                    Bitmap bgBitmap = Bitmap.createBitmap((int) previewImgBitmap.getWidth(), (int) previewImgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas bgCanvas = new Canvas();
                    bgCanvas.setBitmap(bgBitmap);
                    bgCanvas.drawBitmap(previewImgBitmap, 0, 0, null);

                    if (printItems.size() > 0) {
                        ProductUtils.getMPSSNumOfMaxPages(product);
                        // Must be positive. Zero makes i / photosPerPages below throw, and the
                        // outer catch then abandons the cover.
                        int photosPerPages = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                        int surfaceIndex = 0;

                        String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                        Log.i(TAG, "createProjectCoverForMPSS: surfaceBGColor: " + surfaceBGColor);

                        try {
                            // When a photo book is set, the engine's background color replaces the
                            // product's. Any failure keeps the product color. For example,
                            // 0xFF336699 becomes "#ff336699", which parseColor reads as #AARRGGBB.
                            if (ixriTra != null) {
                                int bgColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, 0, false);
                                surfaceBGColor = "#" + Integer.toHexString(bgColor);
                                Log.i(TAG, "createProjectCover: new surfaceBGColor: " + surfaceBGColor);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        for (int i = 0; i < printItems.size(); i++) {
                            try {
                                // first photo of each page: paint that page's surface
                                if (surfaceBGColor != null && ((i % photosPerPages) == 0)) {
                                    Log.i(TAG, "createProjectCoverForMPSS: i: " + i + ", surfaceIndex: " + surfaceIndex);
                                    ai.ixritra.aibooks.products.item.Target surfaceTarget = preview.getTargets().get(surfaceIndex);
                                    int sx0 = (int) surfaceTarget.getX();
                                    int sy0 = (int) surfaceTarget.getY();
                                    int sx1 = (int) (sx0 + surfaceTarget.getWidth());
                                    int sy1 = (int) (sy0 + surfaceTarget.getHeight());
                                    Rect surfaceTargetRect = new Rect(sx0, sy0, sx1, sy1);
                                    Log.i(TAG, "createProjectCoverForMPSS: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);

                                    Paint bgPaint = new Paint();
                                    bgPaint.setColor(Color.parseColor(surfaceBGColor)); // set surface color
                                    if (addShadows) {
                                        bgPaint.setShadowLayer(8.0f, 3, 3, Color.GRAY);
                                    }
                                    bgCanvas.drawRect(surfaceTargetRect, bgPaint);
                                    surfaceIndex += 1;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            PrintItem item = printItems.get(i);

                            Log.i(TAG, "createProjectCoverForMPSS: path = " + item.getPath());

                            // The photo is read from the userBitmap field after this call. When it
                            // is null, the slot keeps only its surface.
                            setUserImage(i, false);
                            if (userBitmap != null) {
                                Log.i(TAG, "createProjectCoverForMPSS: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                Log.i(TAG, "createProjectCoverForMPSS: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                // The preview needs a target for every page. A missing one throws
                                // outside the inner try and abandons the cover without writing it.
                                ai.ixritra.aibooks.products.item.Target target = preview.getTargets().get(i / photosPerPages);

                                Relative photoRelative = ProductUtils.getMPSSPhotoRelative(product, i % photosPerPages);
                                // The relative values are fractions of the page target, and sw/sh
                                // are right/bottom edges, not sizes. A target at 100,200 of size
                                // 400x300 with relative 0.1,0.2,0.5,0.5 gives 140,260,340,410.
                                int sx = (int) (target.getX() + photoRelative.getX() * target.getWidth());
                                int sy = (int) (target.getY() + photoRelative.getY() * target.getHeight());
                                int sw = (int) (sx + photoRelative.getWidth() * target.getWidth());
                                int sh = (int) (sy + photoRelative.getHeight() * target.getHeight());

                                Rect targetRect = new Rect(sx, sy, sw, sh);
                                Log.i(TAG, "createProjectCoverForMPSS: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                // A fresh full-size layer per photo keeps DST_IN from masking
                                // earlier photos or the surface.
                                Bitmap fgBitmap = Bitmap.createBitmap((int) previewImgBitmap.getWidth(), (int) previewImgBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas fgCanvas = new Canvas();
                                fgCanvas.setBitmap(fgBitmap);

                                Paint fgPaint = new Paint();
                                Bitmap overlayMask = getOverlayMask(item.isPortrait());
                                if (overlayMask == null) {
                                    fgCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                } else {
                                    fgCanvas.save();
                                    fgCanvas.rotate(rotate, targetRect.centerX(), targetRect.centerY());
                                    fgCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                    fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                    fgCanvas.drawBitmap(overlayMask, null, targetRect, fgPaint);
                                    fgCanvas.restore();
                                }

                                bgCanvas.drawBitmap(fgBitmap, 0, 0, null);
                            }
                        }
                    }

                    try {
                        File coverPath = new File(project.getCoverFilePath(getApplicationContext()));
                        Log.i(TAG, "createProjectCoverForMPSS: coverPath = " + coverPath.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(coverPath);
                        // JPEG keeps no alpha, so transparent areas are flattened.
                        bgBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "createProjectCoverForMPSS: completed.");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
