package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.ixritra.aibooks.products.item.Thumbnail;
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

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that renders calendar previews and saves project cover images. Every target is given as
 * fractions of the bitmap it is drawn on, and photos are positioned relative to their surface
 * target.
 */
public class ArrangeCalActivity extends AppCompatActivity {

    private static final String TAG = ArrangeCalActivity.class.getSimpleName();

    private Product product;

    private PrintProject project;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private GetTemplateResponse templateResponse;

    private Bitmap userBitmap;

    private List<PrintItem> printItems = new ArrayList<>();

    /**
     * Draws the 2D preview: the decoded background, then one surface fill per page, then each
     * photo inside its page's surface. If the background cannot be loaded, the preview image is
     * left unchanged.
     */
    private void startPreview2DV2() {
        Log.i(TAG, "startPreview2DV2+");

        OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
        if (overlaysPreviews == null) {
            return;
        }
        PreviewV2 previewV2 = overlaysPreviews.getPreview();

        Log.i(TAG, "startPreview2DV2: preview bg = " + previewV2.getSource());
        // The preview source is a path relative to the app's files directory. If the file is
        // missing or cannot be decoded, nothing below runs, including setImageBitmap.
        File bgFile = new File(getFilesDir(), previewV2.getSource());
        Bitmap background = null;
        if (bgFile.exists()) {
            background = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
        }

        Log.i(TAG, "startPreview2DV2: preview bg = " + previewV2.getSource());
        if (background != null) {
            Log.i(TAG, "startPreview2DV2: background size = " + background.getWidth() + " x " + background.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);

            // The background is drawn first so surface fills and photos stack above it.
            canvas.drawBitmap(background, 0, 0, null);

            if (printItems.size() > 0) {
                ProductUtils.getMPSSNumOfMaxPages(product);
                // This count is used as a divisor and modulus for every item below, so it must be
                // at least 1.
                int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);

                String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                Log.i(TAG, "startPreview2DV2: surfaceBGColor: " + surfaceBGColor);
                int surfaceIndex = 0;
                for (int i = 0; i < printItems.size(); i++) {
                    // A bad color string or a missing target only skips this page's surface fill.
                    // The photo is still drawn below.
                    try {
                        if (surfaceBGColor != null) {
                            // A surface is filled once per page, at the page's first photo.
                            // surfaceIndex therefore stays equal to i / numOfPhotosPerPage.
                            if (i % numOfPhotosPerPage == 0) {
                                Log.i(TAG, "startPreview2DV2: i: " + i + ", surfaceIndex: " + surfaceIndex);
                                TargetV2 surfaceTarget = previewV2.getTargets().get(surfaceIndex);
                                boolean addShadows = surfaceTarget.isAddShadows();
                                // For a 2000x1000 background with x=0.1, y=0.2, width=0.5,
                                // height=0.6, the rect is (200,200)-(1200,800).
                                int surfaceTarget_l = (int) (surfaceTarget.getX() * background.getWidth());
                                int surfaceTarget_t = (int) (surfaceTarget.getY() * background.getHeight());
                                int surfaceTarget_r = (int) (surfaceTarget_l + surfaceTarget.getWidth() * background.getWidth());
                                int surfaceTarget_b = (int) (surfaceTarget_t + surfaceTarget.getHeight() * background.getHeight());
                                Rect surfaceTargetRect = new Rect(surfaceTarget_l, surfaceTarget_t, surfaceTarget_r, surfaceTarget_b);
                                Log.i(TAG, "startPreview2DV2: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                                Paint surfacePaint = new Paint();
                                surfacePaint.setColor(Color.parseColor(surfaceBGColor));
                                if (addShadows) {
                                    surfacePaint.setShadowLayer(16.0f, 6.0f, 6.0f, Color.GRAY);
                                }
                                canvas.drawRect(surfaceTargetRect, surfacePaint);

                                surfaceIndex++;
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    PrintItem printItem = printItems.get(i);
                    Log.i(TAG, "startPreview2DV2: path = " + printItem.getPath());

                    setUserImage(i, false);
                    if (userBitmap != null) {
                        Log.i(TAG, "startPreview2DV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                        Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                        Log.i(TAG, "startPreview2DV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                        // This picks the page's surface target with the same index that
                        // surfaceIndex held when that page was filled.
                        TargetV2 surfaceTarget = previewV2.getTargets().get(i / numOfPhotosPerPage);
                        float surfaceTargetAngle = surfaceTarget.getRotate();
                        Relative target = ProductUtils.getMPSSPhotoRelative(product, i % numOfPhotosPerPage);
                        // The photo's fractions are relative to the surface. With surface x=0.1
                        // and width=0.5, and photo x=0.2 and width=0.5 on a 2000 px wide
                        // background: left=(0.1+0.2*0.5)*2000=400 and right=400+0.5*0.5*2000=900.
                        int dest_l = (int) ((surfaceTarget.getX() + target.getX() * surfaceTarget.getWidth()) * background.getWidth());
                        int dest_t = (int) ((surfaceTarget.getY() + target.getY() * surfaceTarget.getHeight()) * background.getHeight());
                        int dest_r = (int) (dest_l + target.getWidth() * surfaceTarget.getWidth() * background.getWidth());
                        int dest_b = (int) (dest_t + target.getHeight() * surfaceTarget.getHeight() * background.getHeight());
                        Rect targetRect = new Rect(dest_l, dest_t, dest_r, dest_b);
                        Log.i(TAG, "startPreview2DV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                        // Each photo gets its own full-size transparent layer, so the DST_IN mask
                        // below only clips this photo and not what is already on the main canvas.
                        Bitmap drawnBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas userCanvas = new Canvas();
                        userCanvas.setBitmap(drawnBitmap);

                        Bitmap overlayMaskBitmap = getOverlayMask();
                        Paint paint = new Paint();
                        if (overlayMaskBitmap == null) {
                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                        } else {
                            userCanvas.save();
                            // Rotation is applied only when a mask exists, around the target's
                            // center. Unmasked photos are drawn upright.
                            userCanvas.rotate(surfaceTargetAngle, targetRect.centerX(), targetRect.centerY());

                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);

                            // DST_IN keeps the photo's pixels only where the mask, stretched to
                            // the target rect, is opaque.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            userCanvas.drawBitmap(overlayMaskBitmap, null, targetRect, paint);
                            userCanvas.restore();
                        }
                        // The layer has the same size as the background, so it is composited at
                        // 0,0.
                        canvas.drawBitmap(drawnBitmap, 0, 0, null);
                    }
                }
            }

            getIvPreviewBackground2D().setImageBitmap(bitmap);
        }
    }

    /**
     * Builds the project cover from the thumbnail background and writes it as a JPEG. Any failure,
     * including a null or invalid color string, is caught and logged, and no cover is written.
     */
    private void createProjectCoverV2() {
        try {
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews == null) {
                return;
            }
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            Log.i(TAG, "createProjectCoverV2: rotatable = " + product.getSpecifications().isRotatable());

            if (thumbnail == null) {
                return;
            }
            Background previewBG = thumbnail.getBackground();
            Bitmap background = null;
            Log.i(TAG, "createProjectCoverV2: preview bg = " + previewBG.getSource());
            // -1 is opaque white as an ARGB int. It stays in effect when a background file is
            // decoded, so transparent areas of that file come out white.
            int backgroundColor = -1;
            if (previewBG.getSource() != null) {
                File bgFile = new File(getFilesDir(), previewBG.getSource());
                if (bgFile.exists()) {
                    background = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                } else {
                    // The fallback is a transparent 1080x1080 bitmap, so only the configured color
                    // fill shows through it.
                    background = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                    backgroundColor = Color.parseColor(previewBG.getColor());
                }
            } else {
                background = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                backgroundColor = Color.parseColor(previewBG.getColor());
            }
            if (background == null) {
                return;
            }
            Log.i(TAG, "createProjectCoverV2: background size = " + background.getWidth() + " x " + background.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);

            Paint bgPaint = new Paint();

            bgPaint.setColor(backgroundColor);
            // The full-area fill comes before the background because the JPEG output has no alpha.
            canvas.drawRect(0, 0, background.getWidth(), background.getHeight(), bgPaint);

            canvas.drawBitmap(background, 0, 0, null);

            // Without an overlay, this builds a centered surface whose longer side spans 3/4 of
            // the frame and which keeps the product's aspect ratio. The ratio holds only on a
            // square background, because x and y fractions scale by width and height separately.
            TargetV2 surfaceTarget = new TargetV2();
            if (overlaysPreviews.getOverlay() != null) {
                surfaceTarget = overlaysPreviews.getOverlay().getTarget();
            } else {
                float productWidthMM = ProductUtils.getWidthMMForProduct(product);
                float productHeightMM = ProductUtils.getHeightMMForProduct(product);
                Log.i(TAG, "createProjectCoverV2: product width = " + productWidthMM + " height = " + productHeightMM);
                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                Log.i(TAG, "createProjectCoverV2: defaultOrientation = " + defaultOrientation);
                // Only the exact string "landscape" selects the width-based branch. Any other
                // value is treated as portrait, and null throws into the outer catch.
                if (defaultOrientation.equals("landscape")) {
                    surfaceTarget.setWidth(3.0f / 4.0f);
                    surfaceTarget.setHeight(3.0f / 4.0f * productHeightMM / productWidthMM);
                } else {
                    surfaceTarget.setHeight(3.0f / 4.0f);
                    surfaceTarget.setWidth(3.0f / 4.0f * productWidthMM / productHeightMM);
                }
                // For a landscape 300x200 mm product: width=0.75, height=0.5, x=0.125, y=0.25.
                surfaceTarget.setX(0.50f - surfaceTarget.getWidth() / 2.0f);
                surfaceTarget.setY(0.50f - surfaceTarget.getHeight() / 2.0f);
                Log.i(TAG, "createProjectCoverV2: surfaceTarget = " + surfaceTarget);
            }

            if (printItems.size() > 0) {
                ProductUtils.getMPSSNumOfMaxPages(product);
                int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);

                String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                Log.i(TAG, "createProjectCoverV2: surfaceBGColor: " + surfaceBGColor);
                int surfaceIndex = 0;
                // All pages use this single surfaceTarget, so photos from later pages draw over
                // earlier ones at the same positions.
                for (int i = 0; i < printItems.size(); i++) {
                    try {
                        if (surfaceBGColor != null) {
                            if (i % numOfPhotosPerPage == 0) {
                                Log.i(TAG, "createProjectCoverV2: i: " + i + ", surfaceIndex: " + surfaceIndex);
                                int surfaceTarget_l = (int) (surfaceTarget.getX() * background.getWidth());
                                int surfaceTarget_t = (int) (surfaceTarget.getY() * background.getHeight());
                                int surfaceTarget_r = (int) (surfaceTarget_l + surfaceTarget.getWidth() * background.getWidth());
                                int surfaceTarget_b = (int) (surfaceTarget_t + surfaceTarget.getHeight() * background.getHeight());
                                Rect surfaceTargetRect = new Rect(surfaceTarget_l, surfaceTarget_t, surfaceTarget_r, surfaceTarget_b);
                                Log.i(TAG, "createProjectCoverV2: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                                Paint surfacePaint = new Paint();
                                surfacePaint.setColor(Color.parseColor(surfaceBGColor));
                                if (surfaceTarget.isAddShadows()) {
                                    // The cover shadow uses radius 8 and offset 3, half the
                                    // preview's values.
                                    surfacePaint.setShadowLayer(8.0f, 3.0f, 3.0f, Color.GRAY);
                                }
                                canvas.drawRect(surfaceTargetRect, surfacePaint);

                                surfaceIndex++;
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    PrintItem printItem = printItems.get(i);
                    Log.i(TAG, "createProjectCoverV2: path = " + printItem.getPath());

                    setUserImage(i, false);
                    if (userBitmap != null) {
                        Log.i(TAG, "createProjectCoverV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                        Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                        Log.i(TAG, "createProjectCoverV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                        Relative target = ProductUtils.getMPSSPhotoRelative(product, i % numOfPhotosPerPage);
                        int dest_l = (int) ((surfaceTarget.getX() + target.getX() * surfaceTarget.getWidth()) * background.getWidth());
                        int dest_t = (int) ((surfaceTarget.getY() + target.getY() * surfaceTarget.getHeight()) * background.getHeight());
                        int dest_r = (int) (dest_l + target.getWidth() * surfaceTarget.getWidth() * background.getWidth());
                        int dest_b = (int) (dest_t + target.getHeight() * surfaceTarget.getHeight() * background.getHeight());
                        Rect targetRect = new Rect(dest_l, dest_t, dest_r, dest_b);
                        Log.i(TAG, "createProjectCoverV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                        Bitmap drawnBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas userCanvas = new Canvas();
                        userCanvas.setBitmap(drawnBitmap);

                        Paint paint = new Paint();

                        Bitmap overlayMaskBitmap = getOverlayMask();

                        if (overlayMaskBitmap == null) {
                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                        } else {
                            userCanvas.save();
                            userCanvas.rotate(surfaceTarget.getRotate(), targetRect.centerX(), targetRect.centerY());
                            userCanvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            userCanvas.drawBitmap(overlayMaskBitmap, null, targetRect, paint);
                            userCanvas.restore();
                        }

                        canvas.drawBitmap(drawnBitmap, 0, 0, null);
                    }
                }
            }

            try {
                // FileOutputStream replaces any existing cover at this path.
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverV2: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            Log.i(TAG, "createProjectCover: completed.");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * Builds the calendar cover on a fixed 1080x1080 canvas: it draws the template surface, scaled
     * into a centered rect, then writes the JPEG. The file is still written when ixriTra or
     * templateResponse is null, showing only the background color.
     */
    private void createProjectCoverForCalendar() {
        try {
            Log.i(TAG, "createProjectCoverForCalendar: +");
            int backgroundColor = getResources().getColor(R.color.colorEditPageBG, null);
            // All target fractions below are multiplied by 1080 because this canvas is fixed at
            // that size.
            Bitmap bgBitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(bgBitmap);
            canvas.drawColor(backgroundColor);

            float productWidthMM = ProductUtils.getWidthMMForProductCover(product);
            float productHeightMM = ProductUtils.getHeightMMForProductCover(product);
            try {
                // A non-single cover spans two pages. Vertical directions (ttb/btt) double the
                // height, and horizontal ones (ltr/rtl) double the width. If this step throws,
                // single-page dimensions are kept.
                if (!ProductUtils.isSingleCover(product)) {
                    if (ProductUtils.getDirection(product).equalsIgnoreCase("ttb") || ProductUtils.getDirection(product).equalsIgnoreCase("btt")) {
                        productHeightMM = productHeightMM * 2.0f;
                    } else if (ProductUtils.getDirection(product).equalsIgnoreCase("ltr") || ProductUtils.getDirection(product).equalsIgnoreCase("rtl")) {
                        productWidthMM = productWidthMM * 2.0f;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Log.i(TAG, "createProjectCoverForCalendar: product width = " + productWidthMM + " height = " + productHeightMM);
            TargetV2 surfaceTarget = new TargetV2();
            // For a 210x297 mm page with ltr: 420x297 mm. Width is 0.75 and height is
            // 0.75*297/420≈0.530, so x=0.125 and y≈0.235.
            if (productWidthMM > productHeightMM) {
                surfaceTarget.setWidth(3.0f / 4.0f);
                surfaceTarget.setHeight(3.0f / 4.0f * productHeightMM / productWidthMM);
            } else {
                surfaceTarget.setHeight(3.0f / 4.0f);
                surfaceTarget.setWidth(3.0f / 4.0f * productWidthMM / productHeightMM);
            }
            surfaceTarget.setX(0.50f - surfaceTarget.getWidth() / 2.0f);
            surfaceTarget.setY(0.50f - surfaceTarget.getHeight() / 2.0f);
            Log.i(TAG, "createProjectCoverForCalendar: surfaceTarget = " + surfaceTarget);

            if (ixriTra != null) {
                if (templateResponse != null) {
                    // The surface is rendered at the screen's pixel width, with height set by the
                    // surface's aspect ratio. With a 1080 px screen and the example above:
                    // 1080*0.530/0.75≈763.
                    int dpWidth = getResources().getDisplayMetrics().widthPixels;
                    int dpHeight = (int) (dpWidth * (surfaceTarget.getHeight() * 1.0f / (surfaceTarget.getWidth() * 1.0f)));
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceWidth: " + dpWidth +", surfaceHeight: " + dpHeight);

                    Bitmap surfaceBitmap = Bitmap.createBitmap(dpWidth, dpHeight, Bitmap.Config.ARGB_8888);
                    Canvas surfaceCanvas = new Canvas();
                    surfaceCanvas.setBitmap(surfaceBitmap);

                    drawCoverSurfaceWithTemplate(templateResponse, surfaceCanvas);

                    Rect surfaceTargetRect = new Rect();
                    // With the example above, the rect is (135,253)-(945,826). The surface bitmap
                    // is scaled into it.
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * 1080.0f);
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * 1080.0f);
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * 1080.0f);
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * 1080.0f);
                    Log.i(TAG, "createProjectCoverForCalendar: surfaceTargetRect: " + surfaceTargetRect);
                    if (surfaceBitmap != null) {
                        canvas.drawBitmap(surfaceBitmap, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForCalendar: bitmapSurface is null!");
                    }
                } else {
                    Log.i(TAG, "createProjectCoverForCalendar: templateResponse or surfaceTarget is null!");
                }
            } else {
                Log.i(TAG, "createProjectCoverForCalendar: ixriTra is null!");
            }

            try {
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForCalendar: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream out = new FileOutputStream(coverFile);
                bgBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            Log.i(TAG, "createProjectCoverForCalendar: completed.");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


}
