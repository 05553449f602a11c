package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.PreviewBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that renders template pages for a print project onto a surface canvas, filling photo
 * slots from printItems in order.
 */
public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;
    private Product product;
    private PrintProject project;

    /**
     * Holds the photo for the current PHOTO asset. It is replaced by the rotated copy when the
     * asset asks for 180 degrees.
     */
    private Bitmap userBitmap;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    /**
     * Photo slots are filled from this list by position, one entry per PHOTO asset.
     */
    private List<PrintItem> printItems = new ArrayList<>();

    /**
     * Paints one template page onto the given canvas: background colors first, then IMAGE, PHOTO,
     * TEXT and QR assets in z-index order, each scaled from its relative target into canvas
     * pixels. A null canvas draws nothing. Every failure is caught and printed, so this method
     * never throws.
     */
    private void drawPageSurfaceWithTemplate(GetTemplateResponse template, Canvas canvas) {
        try {
            Log.i(TAG, "drawPageSurfaceWithTemplate:");
            if (canvas != null) {
                Paint paintSurfaceBGnew = null;
                // An unparsable template background color is caught here, so the canvas stays
                // unpainted by it and drawing continues.
                try {
                    String surfaceBGColor = null;
                    if (product != null && template != null && template.getPages() != null && template.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = template.getPages().getBackgroundColor();
                        Log.i(TAG, "drawPageSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    }
                    if (surfaceBGColor != null) {
                        paintSurfaceBGnew = new Paint();
                        int c = Color.parseColor(surfaceBGColor);
                        paintSurfaceBGnew.setColor(c);
                        Log.i(TAG, "drawPageSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBGnew.getColor());
                        canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paintSurfaceBGnew);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                try {
                    if (ixriTra != null) {
                        // This fills the whole canvas, so whenever ixriTra is set it covers the
                        // template background color drawn just above.
                        int backGroundColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, 0, false);
                        canvas.drawColor(backGroundColor);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                if (template.getPages() == null) {
                    return;
                }
                if (template.getPages().getAssets() == null) {
                    return;
                }

                List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets;
                // Assets are drawn in the returned order, so later ones paint over earlier ones. A
                // null or empty list leaves only the background.
                assets = Utils.sortAssetsByzIndex(this, template.getPages().getAssets());
                if (assets == null) {
                    return;
                }

                if (assets.size() <= 0) {
                    return;
                }

                int targetStrategy = 0;
                Log.i(TAG, "drawPageSurfaceWithTemplate: targetStrategy: " + targetStrategy);

                int photoIndex = -1;
                int textIndex = -1;
                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                    // A failing asset is logged and the remaining assets are still drawn.
                    try {
                        if (asset != null) {
                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("IMAGE")) {

                                // Relative edges are fractions of the canvas size, truncated to
                                // whole pixels. For example, left 0.25 on an 800-pixel-wide canvas
                                // gives 200.
                                int targetLeft = (int) (asset.getTarget().getRelative().getLeft() * canvas.getWidth());
                                int targetTop = (int) (asset.getTarget().getRelative().getTop() * canvas.getHeight());
                                int targetRight = (int) (asset.getTarget().getRelative().getRight() * canvas.getWidth());
                                int targetBottom = (int) (asset.getTarget().getRelative().getBottom() * canvas.getHeight());
                                Rect targetRect = new Rect(targetLeft, targetTop, targetRight, targetBottom);

                                Target photoTarget = asset.getTarget();

                                Bitmap bitmapPageElement = null;
                                // The first resized file is preferred, and the original is tried
                                // only when there is no resized list. If the resized file is
                                // missing on disk, the image is skipped rather than replaced by
                                // the original.
                                if (asset.getSource() != null &&
                                        asset.getSource().getResized() != null &&
                                        asset.getSource().getResized().size() > 0) {
                                    String filePath = asset.getSource().getResized().get(0);
                                    File file = new File(filePath);
                                    // Only the file name of the source path is kept, and the file
                                    // is looked up in this template's local folder.
                                    String fileNameWithExtension = file.getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, template.getId());
                                    File file720 = new File(folder, fileNameWithExtension);
                                    if (file720.exists()) {
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + file720.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(file720.getAbsolutePath());
                                    }
                                } else if (asset.getSource() != null &&
                                        asset.getSource().getOriginal() != null) {
                                    String filePath = asset.getSource().getOriginal();
                                    File file = new File(filePath);
                                    String fileNameWithExtension = file.getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, template.getId());
                                    File fileOriginal = new File(folder, fileNameWithExtension);
                                    if (fileOriginal.exists()) {
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + fileOriginal.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(fileOriginal.getAbsolutePath());
                                    }
                                }

                                if (bitmapPageElement != null) {
                                    try {
                                        // An orientation of 3 is drawn rotated 180 degrees. A
                                        // failed rotation leaves the unrotated bitmap in place.
                                        if (asset.getSource().getOrientation() == 3) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }

                                    Bitmap bitmapPageElementWithBackground = null;
                                    if (photoTarget.getBackgroundColor() != null) {
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + photoTarget.getBackgroundColor());
                                        // The image is first drawn over a same-sized bitmap filled
                                        // with the target color, so transparent areas show that
                                        // color once the result is scaled into the target. An
                                        // unparsable color ends this asset through the per-asset
                                        // catch.
                                        bitmapPageElementWithBackground = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvasImage = new Canvas(bitmapPageElementWithBackground);
                                        int color = Color.parseColor(photoTarget.getBackgroundColor());
                                        canvasImage.drawColor(color);
                                        int width = bitmapPageElement.getWidth();
                                        int height = bitmapPageElement.getHeight();
                                        Rect sourceRect = new Rect(0, 0, width, height);
                                        canvasImage.drawBitmap(bitmapPageElement, null, sourceRect, null);
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                        canvas.drawBitmap(bitmapPageElementWithBackground, null, targetRect, null);
                                    } else {
                                        canvas.drawBitmap(bitmapPageElement, null, targetRect, null);
                                    }
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                } else {
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                                }
                                continue;
                            }

                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("PHOTO")) {

                                // PHOTO assets are numbered in z-index order, so the nth PHOTO
                                // asset shows printItems[n]. The index still advances when there
                                // is no matching print item, so later photos keep their own slots.
                                photoIndex++;
                                if (printItems.size() > photoIndex) {
                                    PrintItem printItem = printItems.get(photoIndex);
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());

                                    // The bitmap drawn is whatever userBitmap holds after this
                                    // call, and a null skips the photo.
                                    setUserImage(photoIndex, false);

                                    if (userBitmap != null) {

                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

                                        Rect sourceRect = null;
                                        sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                        // The placement comes from the cover target for this photo
                                        // index, not from this asset's own target. A missing
                                        // target or relative rectangle skips the photo.
                                        Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, photoIndex, assets);
                                        if (photoTargetFromTemplate == null) {
                                            continue;
                                        }

                                        ai.dalridex.ixritra.opencart.templates.item.Relative relative = photoTargetFromTemplate.getRelative();
                                        if (relative == null) {
                                            continue;
                                        }

                                        int l = (int) (relative.getLeft() * canvas.getWidth());
                                        int t = (int) (relative.getTop() * canvas.getHeight());
                                        int r = (int) (relative.getRight() * canvas.getWidth());
                                        int b = (int) (relative.getBottom() * canvas.getHeight());

                                        Rect targetRect = new Rect(l, t, r, b);
                                        Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                        Bitmap bitmapMask = null;
                                        Paint paintMask = null;
                                        paintMask = new Paint();

                                        if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                            if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {
                                                Log.i(TAG, "drawPageSurfaceWithTemplate: mask: +");
                                                String filePath = photoTargetFromTemplate.getMask().getSource();
                                                File file = new File(filePath);
                                                String fileNameWithExtension = file.getName();
                                                Log.i(TAG, "drawPageSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(this, template.getId()) + ", fileName: " + fileNameWithExtension);

                                                File folder = TemplateUtil.getTemplateFolder(this, template.getId());
                                                File fileMask = new File(folder, fileNameWithExtension);
                                                if (fileMask.exists()) {
                                                    bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                    Log.i(TAG, "drawPageSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                } else {
                                                    Log.i(TAG, "drawPageSurfaceWithTemplate: mask: fileMask is not exist!");
                                                }
                                            } else {
                                                Log.i(TAG, "drawPageSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                            }
                                        }

                                        try {
                                            if (asset.getSource().getOrientation() == 3) {
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(180);
                                                // The rotated bitmap replaces the userBitmap field
                                                // itself, not a local copy.
                                                userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                                            }
                                        } catch (Throwable ex) {
                                            ex.printStackTrace();
                                        }

                                        // The photo is drawn into its own layer, and the mask is
                                        // then applied with DST_IN, which keeps photo pixels only
                                        // where the mask is opaque. The layer stops the mask from
                                        // also cutting away the background and earlier assets
                                        // already on the canvas.
                                        if (bitmapMask != null) {
                                            canvas.save();
                                            canvas.saveLayer(0, 0, canvas.getWidth(), canvas.getHeight(), paintSurfaceBGnew);
                                            float angle = 0;
                                            canvas.rotate(angle, targetRect.centerX(), targetRect.centerY());
                                            canvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                            PorterDuff.Mode porterDuffModeDstIn = PorterDuff.Mode.DST_IN;
                                            paintMask.setXfermode(new PorterDuffXfermode(porterDuffModeDstIn));
                                            canvas.drawBitmap(bitmapMask, null, targetRect, paintMask);
                                            canvas.restore();
                                        } else {
                                            // The whole photo is stretched into the target
                                            // rectangle, so its aspect ratio is not kept.
                                            canvas.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        }
                                    }
                                }
                                continue;
                            }

                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {

                                Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());

                                textIndex++;
                                // Text pages are stored with page numbers starting at 100.
                                int pageNumber = 100 + textIndex;
                                List<CollectionMediaDescriptorDatabase.Page> textPages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), pageNumber);
                                if (textPages != null && textPages.size() > 0) {
                                    Rect textRect = new Rect();
                                    textRect.left = (int) (asset.getTarget().getRelative().getLeft() * canvas.getWidth());
                                    textRect.top = (int) (asset.getTarget().getRelative().getTop() * canvas.getHeight());
                                    textRect.right = (int) (asset.getTarget().getRelative().getRight() * canvas.getWidth());
                                    textRect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvas.getHeight());

                                    int angle = 0;
                                    try {
                                        if (asset.getSource().getOrientation() == 3) {
                                            angle = 180;
                                        }
                                    } catch (Throwable ex4) {
                                        ex4.printStackTrace();
                                    }

                                    // Text is black unless the template pages give a parseable
                                    // font color.
                                    int textColor = Color.BLACK;
                                    try {
                                        if (template.getPages() != null && template.getPages().getFont() != null && template.getPages().getFont().getColor() != null) {
                                            textColor = Color.parseColor(template.getPages().getFont().getColor());
                                        }
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }

                                    // If the typeface lookup fails, rendering continues with a
                                    // null typeface.
                                    Typeface typeface = null;
                                    try {
                                        typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                                    } catch (Throwable ex) {
                                        ex.printStackTrace();
                                    }

                                    // A disabled asset with text of its own shows that template
                                    // text instead of the stored page text. Without template text
                                    // it falls through to the stored page. In both cases nothing
                                    // is drawn when no stored page exists for this page number.
                                    if (asset.getDisabled() == true) {
                                        if (asset.getSource().getText() != null) {
                                            Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + angle + ", textColor: " + textColor);

                                            PreviewBuilder.render(canvas, asset.getSource().getText(), typeface, -1, Layout.Alignment.ALIGN_CENTER, textRect, 0, textColor, 0.9f);

                                            continue;
                                        }
                                    }


                                    // Only the first stored page is used, and a null or empty text
                                    // draws nothing.
                                    CollectionMediaDescriptorDatabase.Page firstPage = null;
                                    firstPage = textPages.get(0);
                                    if (firstPage != null && firstPage.getText() != null && firstPage.getText().length() > 0) {
                                        PreviewBuilder.render(canvas, firstPage.getText(), typeface, -1, Layout.Alignment.ALIGN_CENTER, textRect, 0, textColor, 0.9f);
                                    }
                                }
                                continue;
                            }

                            if (asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                                Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                                // A null path or a file that cannot be decoded skips this QR
                                // asset. Otherwise the code image is stretched into its target
                                // rectangle.
                                String qrPath = project.getQRFilePath(this, asset.getId());
                                if (qrPath == null) {
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR qrPath is null!");
                                    continue;
                                } else
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR qrPath: " + qrPath);

                                Bitmap qrBitmap = BitmapFactory.decodeFile(qrPath);
                                if (qrBitmap == null) {
                                    Log.i(TAG, "drawPageSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                    continue;
                                }

                                try {
                                    if (asset.getSource().getOrientation() == 3) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(180);
                                        qrBitmap = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), matrix, true);
                                    }
                                } catch (Throwable ex2) {
                                    ex2.printStackTrace();
                                }


                                Rect qrRect = new Rect();
                                qrRect.left = (int) (asset.getTarget().getRelative().getLeft() * canvas.getWidth());
                                qrRect.top = (int) (asset.getTarget().getRelative().getTop() * canvas.getHeight());
                                qrRect.right = (int) (asset.getTarget().getRelative().getRight() * canvas.getWidth());
                                qrRect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvas.getHeight());

                                Log.i(TAG, "drawPageSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth() + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                canvas.drawBitmap(qrBitmap, null, qrRect, null);
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
