package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.TargetV2;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Bitmap;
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
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import java.lang.ref.WeakReference;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = EditPhotosActivityV2.class.getSimpleName();

    private WeakReference<RelativeLayout> preview;

    private Product product;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private GetTemplateResponse templateResponse;

    private Bitmap userBitmap;

    /**
     * Renders the user photo for one overlay onto canvasBackground, which is assumed to share the
     * size of background. Target coordinates are fractions of the background size. Nothing is
     * drawn when userBitmap is null.
     */
    private void drawUserImageV2(TargetV2 userTargetImage,
                                 Bitmap background,
                                 OverlaysPreviews overlayItem,
                                 PrintItem printItem,
                                 Canvas canvasBackground) {

        Log.i(TAG, "drawUserImageV2:");

        float angle = userTargetImage.getRotate();
        boolean addShadow = userTargetImage.isAddShadows();

        if (userBitmap != null && userTargetImage != null) {

            Log.i(TAG, "drawUserImageV2: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

            Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
            Log.i(TAG, "drawUserImageV2: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

            // Converts fractions to pixels. For example, x 0.1 and width 0.5 on a 1000 px wide
            // background give left 100 and right 600.
            Rect targetRect = new Rect((int) (userTargetImage.getX() * background.getWidth()),
                    (int) (userTargetImage.getY() * background.getHeight()),
                    (int) ((userTargetImage.getX() + userTargetImage.getWidth()) * background.getWidth()),
                    (int) ((userTargetImage.getY() + userTargetImage.getHeight()) * background.getHeight()));

            Log.i(TAG, "drawUserImageV2: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

            int centerX = (int) ((userTargetImage.getX() + userTargetImage.getWidth() / 2.0f) * background.getWidth());
            int centerY = (int) ((userTargetImage.getY() + userTargetImage.getHeight() / 2.0f) * background.getHeight());

            boolean isRotatable = product.getSpecifications().isRotatable();
            boolean needToRotate = false;
            String defaultOrientation = overlayItem.getDefaultOrientation();
            Log.i(TAG, "drawUserImageV2: defaultOrientation = " + defaultOrientation);
            // A rotation is needed only when the overlay's default orientation differs from the
            // print item's orientation.
            if ( (defaultOrientation.equals("landscape") && printItem.isPortrait()) || (defaultOrientation.equals("portrait") && !printItem.isPortrait()) ) {
                needToRotate = true;
            }
            Log.i(TAG, "drawUserImageV2: needToRotate = " + needToRotate);

            Rect targetRectPreview = new Rect();
            if (isRotatable && needToRotate) {
                // Swaps width and height around the same center to match the print orientation.
                // For example, a 600x400 rect centered at (400,300) becomes left 200, top 0, right
                // 600, bottom 600. Integer halving drops one pixel from odd sizes.
                targetRectPreview.set(centerX - targetRect.height() / 2, centerY - targetRect.width() / 2, centerX + targetRect.height() / 2, centerY + targetRect.width() / 2);
            } else {
                targetRectPreview.set(targetRect);
            }

            Log.i(TAG, "drawUserImageV2: targetRectPreview = " + targetRectPreview.width() + " x " + targetRectPreview.height());

            // The offscreen layer is the same size as the background, so it can be composited at
            // 0,0 at the end.
            Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(bitmap);

            Paint paint = new Paint();
        
            String editMethod = product.getEditMethod();
            Log.i(TAG, "drawUserImageV2: editMethod = " + editMethod);
            if (editMethod.equalsIgnoreCase("surface")) {
                if (addShadow) {
                    paint.setColor(Color.GRAY);
                    paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                    // Draw the shadow
                    Rect shadowRect = new Rect(targetRectPreview);
                    shadowRect.offset(5, 5);
                    canvas.drawRect(shadowRect, paint);

                    // Clears the gray color and blur so the surface fill below is drawn sharp.
                    paint.reset();
                }

                int surfaceColor = ProductUtils.getSurfaceBackgroundColor(product);
                // A color of 0 skips the fill, leaving the shadow uncovered.
                if (surfaceColor != 0) {
                    // Draw color above shadow
                    paint.setColor(surfaceColor);
                    canvas.drawRect(targetRectPreview, paint);
                }

                int surfaceX;
                int surfaceY;
                int surfaceWidth;
                int surfaceHeight;
                // Rotatable landscape prints swap the X/Y offsets and the width/height ratios to
                // follow the turned rect. For example, a width of 400 with a Y offset of 0.1 gives
                // surfaceX 40.
                if (product.getSpecifications().isRotatable() && !printItem.isPortrait()) {
                    surfaceX = (int) (targetRectPreview.width() * ProductUtils.getTargetYOffset(product));
                    surfaceY = (int) (targetRectPreview.height() * ProductUtils.getTargetXOffset(product));
                    surfaceWidth = (int) (targetRectPreview.width() * ProductUtils.getTargetHeightRatio(product));
                    surfaceHeight = (int) (targetRectPreview.height() * ProductUtils.getTargetWidthRatio(product));
                } else {
                    surfaceX = (int) (targetRectPreview.width() * ProductUtils.getTargetXOffset(product));
                    surfaceY = (int) (targetRectPreview.height() * ProductUtils.getTargetYOffset(product));
                    surfaceWidth = (int) (targetRectPreview.width() * ProductUtils.getTargetWidthRatio(product));
                    surfaceHeight = (int) (targetRectPreview.height() * ProductUtils.getTargetHeightRatio(product));
                }

                // Shrinks the rect to the printable area, measured from its own left/top corner.
                // Later drawing uses this reduced rect.
                targetRectPreview.set(
                        targetRectPreview.left + surfaceX,
                        targetRectPreview.top + surfaceY,
                        targetRectPreview.left + surfaceX + surfaceWidth,
                        targetRectPreview.top + surfaceY + surfaceHeight
                );
                Log.i(TAG, "drawUserImageV2: targetRectPreview = " + targetRectPreview.width() + " x " + targetRectPreview.height());
            }

            boolean isTemplates = false;
            if (ProductUtils.isTemplates(product)) {
                isTemplates = true;
            }

            // The template path draws the surface straight onto canvasBackground and never draws
            // userBitmap. Any failure is printed and swallowed, and overlays are still drawn.
            if (isTemplates) {
                try {
                    PreviewV2 preview = overlayItem.getPreview();
                    if (preview != null && preview.getTargets() != null && preview.getTargets().size() > 0) {

                        if (ixriTra != null) {
                            TargetV2 surfaceTarget = preview.getTargets().get(0);

                            if (templateResponse != null && surfaceTarget != null) {
                                // Uses the screen width and the target's aspect ratio. For
                                // example, a target of 0.5 x 0.25 on a 1080 px screen gives 1080 x
                                // 540. The result is then scaled into surfaceTargetRect.
                                int surfaceWidth = getResources().getDisplayMetrics().widthPixels;
                                float ratio = surfaceTarget.getHeight() * 1.0f / (surfaceTarget.getWidth() * 1.0f);
                                int surfaceHeight = (int) (surfaceWidth * ratio);

                                Log.i(TAG, "drawUserImageV2: surfaceWidth: " + surfaceWidth + ", surfaceHeight: " + surfaceHeight);

                                Bitmap bitmapSurface = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvasSurface = new Canvas();
                                canvasSurface.setBitmap(bitmapSurface);

                                drawSurfaceWithTemplate(templateResponse, canvasSurface);

                                Rect surfaceTargetRect = new Rect();
                                surfaceTargetRect.left = (int) (surfaceTarget.getX() * background.getWidth());
                                surfaceTargetRect.top = (int) (surfaceTarget.getY() * background.getHeight());
                                surfaceTargetRect.right = (int) ((surfaceTarget.getX() + surfaceTarget.getWidth()) * background.getWidth());
                                surfaceTargetRect.bottom = (int) ((surfaceTarget.getY() + surfaceTarget.getHeight()) * background.getHeight());
                                Log.i(TAG, "drawUserImageV2: surfaceTargetRect: " + surfaceTargetRect);

                                if (bitmapSurface != null) {
                                    canvasBackground.drawBitmap(bitmapSurface, null, surfaceTargetRect, null);
                                } else {
                                    Log.i(TAG, "drawUserImageV2: bitmapSurface is null!");
                                }
                            } else {
                                Log.i(TAG, "drawUserImageV2: templateResponse or surfaceTarget is null!");
                            }
                        } else {
                            Log.i(TAG, "drawUserImageV2: ixriTra is null!");
                        }
                    } else {
                        Log.i(TAG, "drawUserImageV2: preview is null!");
                    }

                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else {
                Bitmap maskPNGBitmap = getOverlayMask(printItem.isPortrait());
                if (maskPNGBitmap == null) {

                    // Surface products already drew their shadow above, so this avoids a second
                    // one.
                    if (!editMethod.equalsIgnoreCase("surface") && addShadow) {
                        paint.setColor(Color.GRAY);
                        paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));

                        // Draw the shadow
                        Rect shadowRect = new Rect(targetRectPreview);
                        shadowRect.offset(5, 5); // Adjust the offset for the shadow
                        canvas.drawRect(shadowRect, paint);
                    }

                    // Stretches the photo to fill the rect without keeping its aspect ratio. The
                    // rotation angle is not applied here.
                    canvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);

                } else {
                    // Save and restore keep the rotation from affecting drawOverlays.
                    canvas.save();

                    canvas.rotate(
                            angle,
                            targetRectPreview.centerX(),
                            targetRectPreview.centerY()
                    );

                    canvas.drawBitmap(userBitmap, sourceRect, targetRectPreview, null);
                    // DST_IN keeps photo pixels only where the mask is opaque, scaled by the
                    // mask's alpha. The mask gets the same rotation as the photo.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    canvas.drawBitmap(maskPNGBitmap, null, targetRectPreview, paint);

                    canvas.restore();

                }

                if (maskPNGBitmap != null) {
                    Bitmap shadowBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ALPHA_8);
                    Canvas canvasShadow = new Canvas(shadowBitmap);

                    // SRC_OUT over the empty alpha bitmap copies the masked photo's alpha
                    // unchanged.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                    canvasShadow.drawBitmap(bitmap, 0, 0, paint);

                    BlurMaskFilter blurMaskFilter = new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL);

                    // Clears the xfermode so the shadow blends normally onto the background.
                    // Drawing the ALPHA_8 bitmap paints it in the paint color, black.
                    paint.reset();
                    paint.setAntiAlias(true);
                    paint.setColor(android.graphics.Color.BLACK);
                    paint.setMaskFilter(blurMaskFilter);
                    paint.setFilterBitmap(true);

                    // Draw the shadow of the user photo
                    canvasBackground.drawBitmap(shadowBitmap, 0, 0, paint);
                }

            }

            // Overlays go onto the offscreen layer after the photo so they sit above it.
            drawOverlays(overlayItem, printItem, targetRectPreview, canvas);

            // Draw user photo
            canvasBackground.drawBitmap(bitmap, 0, 0, null);
        }
    }

}
