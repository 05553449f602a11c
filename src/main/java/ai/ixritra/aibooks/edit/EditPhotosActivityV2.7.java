package ai.ixritra.aibooks.edit;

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
    private Product product;
    private PrintProject project;
    private WeakReference<RelativeLayout> preview;
    private List<PrintItem> printItems = new ArrayList<>();

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private GetTemplateResponse templateResponse;
    private Bitmap userBitmap;
    private boolean isSaveCover = false;

    /**
     * Builds the project cover as a JPEG: background, then the product surface, then either the
     * rendered template or each MPSS photo. Any throwable while drawing aborts without writing, so
     * an existing cover file is left untouched.
     */
    private void createProjectCoverForMPSSV2() {
        Bitmap bitmap = null;
        Canvas canvas = null;
        try {
            OverlaysPreviews overlaysPreviews = product.getOverlaysPreviews();
            if (overlaysPreviews == null) {
                return;
            }
            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            Log.i(TAG, "createProjectCoverForMPSSV2: rotatable = " + product.getSpecifications().isRotatable());
            if (thumbnail == null) {
                return;
            }
            Background background = thumbnail.getBackground();
            Bitmap bmpBackground = null;
            int bgColor = Color.WHITE;
            Log.i(TAG, "createProjectCoverForMPSSV2: preview bg = " + background.getSource());
            if (background.getSource() != null) {
                File bgFile = new File(getFilesDir(), background.getSource());
                if (bgFile.exists()) {
                    bmpBackground = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                    bgColor = Color.WHITE;
                } else {
                    // Without a background file a blank 1080x1080 canvas is used and the thumbnail
                    // colour fills it.
                    bmpBackground = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                    bgColor = Color.parseColor(background.getColor());
                }
            } else {
                bmpBackground = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888);
                bgColor = Color.parseColor(background.getColor());
            }
            if (bmpBackground == null) {
                return;
            }
            Log.i(TAG, "createProjectCoverForMPSSV2: background size = " + bmpBackground.getWidth() + " x " + bmpBackground.getHeight());
            bitmap = Bitmap.createBitmap(bmpBackground.getWidth(), bmpBackground.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas();
            canvas.setBitmap(bitmap);
            Paint paint = new Paint();
            paint.setColor(bgColor);
            // The fill goes down before the background bitmap so transparent areas of that bitmap
            // show the colour. This also keeps the saved JPEG opaque.
            canvas.drawRect(0f, 0f, bmpBackground.getWidth(), bmpBackground.getHeight(), paint);
            canvas.drawBitmap(bmpBackground, 0f, 0f, null);

            //Draw the surface
            TargetV2 surfaceTarget = new TargetV2();
            if (overlaysPreviews.getOverlay() != null) {
                surfaceTarget = overlaysPreviews.getOverlay().getTarget();
            } else {
                float productWidthForProduct = ProductUtils.getWidthMMForProduct(product);
                float getHeightMMForProduct = ProductUtils.getHeightMMForProduct(product);
                Log.i(TAG, "createProjectCoverForMPSSV2: product width = " + productWidthForProduct + " height = " + getHeightMMForProduct);
                String defaultOrientation = overlaysPreviews.getDefaultOrientation();
                Log.i(TAG, "createProjectCoverForMPSSV2: defaultOrientation = " + defaultOrientation);
                // Fallback surface is 75% of the background on the long side, keeping the
                // product's mm aspect ratio, in fractions of background width and height. Example:
                // landscape 200x150 mm gives width 0.75 and height 150*0.75/200 = 0.5625.
                if (defaultOrientation.equals("landscape")) {
                    surfaceTarget.setWidth(0.75f);
                    surfaceTarget.setHeight((getHeightMMForProduct * 0.75f) / productWidthForProduct);
                } else {
                    surfaceTarget.setHeight(0.75f);
                    surfaceTarget.setWidth((productWidthForProduct * 0.75f) / getHeightMMForProduct);
                }
                // Centres the surface. With the example above, x = 0.5 - 0.375 = 0.125 and y = 0.5
                // - 0.28125 = 0.21875.
                surfaceTarget.setX(0.5f - surfaceTarget.getWidth() / 2);
                surfaceTarget.setY(0.5f - surfaceTarget.getHeight() / 2);
                Log.i(TAG, "createProjectCoverForMPSSV2: surfaceTarget = " + surfaceTarget);
            }

            if (ProductUtils.isTemplates(product)) {    //Templates
                PreviewV2 previewV2 = overlaysPreviews.getPreview();
                // If any template input is missing only a log line is written, and the cover is
                // still saved with the background alone.
                if (previewV2 == null || previewV2.getTargets() == null || previewV2.getTargets().size() <= 0) {
                    Log.i(TAG, "createProjectCoverForMPSSV2: preview is null!");
                } else if (ixriTra == null) {
                    Log.i(TAG, "createProjectCoverForMPSSV2: ixriTra is null!");
                } else if (templateResponse == null || surfaceTarget == null) {
                    Log.i(TAG, "createProjectCoverForMPSSV2: templateResponse or surfaceTarget is null!");
                } else {
                    int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                    // The offscreen surface is screen-wide, with its height following the target's
                    // aspect ratio. Example: 1080 px wide with target 0.75 x 0.5625 gives 810 px
                    // high.
                    int surfaceHeight = (int) ((surfaceWidth * (surfaceTarget.getHeight() * 1.0f / (surfaceTarget.getWidth() * 1.0f))));
                    Log.i(TAG, "createProjectCoverForMPSSV2: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);
                    Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvasSurface = new Canvas();
                    canvasSurface.setBitmap(bitmapSurface);
                    // The flag is true only for the duration of this template draw.
                    isSaveCover = true;
                    drawSurfaceWithTemplate(templateResponse, canvasSurface);
                    isSaveCover = false;

                    Rect surfaceTargetRect = new Rect();
                    surfaceTargetRect.left = (int) (surfaceTarget.getX() * bmpBackground.getWidth());
                    surfaceTargetRect.top = (int) (surfaceTarget.getY() * bmpBackground.getHeight());
                    surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * bmpBackground.getWidth());
                    surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * bmpBackground.getHeight());
                    Log.i(TAG, "createProjectCoverForMPSSV2: surfaceTargetRect: " + surfaceTargetRect);

                    if (bitmapSurface != null) {
                        // A null source rect scales the whole rendered surface into the target
                        // rectangle on the background.
                        canvas.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                    } else {
                        Log.i(TAG, "createProjectCoverForMPSSV2: bitmapSurface is null!");
                    }
                }
            } else if (printItems.size() > 0) { //MPSS
                ProductUtils.getMPSSNumOfMaxPages(product);
                int mpssPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(product);
                String surfaceBGColor = ProductUtils.getMPSSSurfaceBGColor(product);
                int surfaceIndex = 0;
                Log.i(TAG, "createProjectCoverForMPSSV2: surfaceBGColor: " + surfaceBGColor);

                // Prefer the background color from the photo book engine when a photo book is loaded.
                try {
                    if (ixriTra != null) {
                        // Replaces the product's surface colour with the engine's colour for index
                        // 0, as a hex ARGB string for Color.parseColor. If this fails, the product
                        // colour is kept.
                        surfaceBGColor = "#" + Integer.toHexString(IxriTraUiEngine.getInstance().getBackgroundColor(this, 0, false));
                        Log.i(TAG, "createProjectCover: new surfaceBGColor: " + surfaceBGColor);
                    }
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }

                for (int i = 0; i < printItems.size(); i++) {
                    // A failure while drawing the surface is logged and the photos are still drawn.
                    try {
                        // The surface is painted only on the first item of each page. Every page
                        // uses the same rectangle, so each new page's surface paints over the
                        // previous page's photos and the last page stays visible.
                        if (surfaceBGColor != null && (i % mpssPhotosPerPage) == 0) {
                            //surface
                            Log.i(TAG, "createProjectCoverForMPSSV2: i: " + i + ", surfaceIndex: " + surfaceIndex);
                            int left = (int) (surfaceTarget.getX() * bmpBackground.getWidth());
                            int top = (int) (surfaceTarget.getY() * bmpBackground.getHeight());
                            int right = (int) (left + (surfaceTarget.getWidth()) * bmpBackground.getWidth());
                            int bottom = (int) (top + (surfaceTarget.getHeight()) * bmpBackground.getHeight());
                            Rect surfaceTargetRect = new Rect(left, top, right, bottom);
                            Log.i(TAG, "createProjectCoverForMPSSV2: surfaceTargetRect = " + surfaceTargetRect.left + "," + surfaceTargetRect.top + "," + surfaceTargetRect.right + "," + surfaceTargetRect.bottom);
                            Paint surfacePaint = new Paint();
                            surfacePaint.setColor(Color.parseColor(surfaceBGColor));
                            if (surfaceTarget.isAddShadows()) {
                                // The shadow is added only when the surface target asks for it.
                                surfacePaint.setShadowLayer(8,3,3,Color.GRAY);
                            }
                            canvas.drawRect(surfaceTargetRect, surfacePaint);

                            surfaceIndex++;
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }

                    //Draw photos
                    PrintItem printItem = printItems.get(i);
                    Log.i(TAG, "createProjectCoverForMPSSV2: path = " + printItem.getPath());

                    // The photo is read from userBitmap after this call. A null bitmap skips the
                    // item, but its page surface has already been drawn.
                    setUserImage(i, false);
                    if (userBitmap == null) {
                        continue;
                    }
                    Log.i(TAG, "createProjectCoverForMPSSV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                    Log.i(TAG, "createProjectCoverForMPSSV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                    // Photo slot is picked by position within the page and given relative to the
                    // surface. It is then mapped to background pixels. Example: surface x 0.125
                    // and width 0.75, slot x 0.5, 1080 px background gives left = (0.125 + 0.375)
                    // * 1080 = 540.
                    Relative mpssPhotoRelative = ProductUtils.getMPSSPhotoRelative(product, i % mpssPhotosPerPage);
                    int left = (int) ((surfaceTarget.getX() + mpssPhotoRelative.getX() * surfaceTarget.getWidth()) * bmpBackground.getWidth());
                    int top = (int) ((surfaceTarget.getY() + mpssPhotoRelative.getY() * surfaceTarget.getHeight()) * bmpBackground.getHeight());
                    int right = (int) (left + mpssPhotoRelative.getWidth() * surfaceTarget.getWidth() * bmpBackground.getWidth());
                    int bottom = (int) (top + mpssPhotoRelative.getHeight() * surfaceTarget.getHeight() * bmpBackground.getHeight());
                    
                    Rect targetRect = new Rect(left, top, right, bottom);
                    Log.i(TAG, "createProjectCoverForMPSSV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                    //for mask
                    Bitmap overlayMask;
                    Paint photoPaint;
                    {
                        // Each photo gets its own full-size layer so the DST_IN mask below cuts
                        // only this photo, not the background and earlier photos already on the
                        // main canvas.
                        Bitmap bitmapPhoto = Bitmap.createBitmap(bmpBackground.getWidth(), bmpBackground.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvasPhoto = new Canvas();
                        canvasPhoto.setBitmap(bitmapPhoto);

                        photoPaint = new Paint();
                        overlayMask = getOverlayMask(printItem.isPortrait());
                        if (overlayMask == null) {
                            canvasPhoto.drawBitmap(userBitmap, sourceRect, targetRect, null);
                        } else {
                            //photo with mask
                            canvasPhoto.save();
                            // Rotation is applied only in the masked path and turns the photo and
                            // the mask together about the slot centre. save/restore keeps it off
                            // later draws.
                            canvasPhoto.rotate(surfaceTarget.getRotate(), targetRect.centerX(), targetRect.centerY());
                            canvasPhoto.drawBitmap(userBitmap, sourceRect, targetRect, null);
                            // DST_IN keeps photo pixels only where the mask is opaque, clipping
                            // the photo to the mask shape.
                            photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            canvasPhoto.drawBitmap(overlayMask, null, targetRect, photoPaint);
                            canvasPhoto.restore();
                        }
                        canvas.drawBitmap(bitmapPhoto, 0, 0, null);
                    }
                }

            }
        } catch (Throwable tr) {
            tr.printStackTrace();
            return;
        }

        //save as cover file
        if (bitmap != null) {
            try {
                File coverFile = new File(project.getCoverFilePath(getApplicationContext()));
                Log.i(TAG, "createProjectCoverForMPSSV2: coverPath = " + coverFile.getAbsolutePath());
                FileOutputStream outputStream = new FileOutputStream(coverFile);
                // JPEG at quality 90. The canvas was fully painted with the background colour, so
                // there is no transparency to lose.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.i(TAG, "createProjectCoverForMPSSV2: completed.");
    }
}
