package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Relative;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Source;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity that renders a print template with the user's photos, captions and QR codes onto a
 * surface canvas.
 */
public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG = Utils.TAG + ".EditPhotosActivityV2";

    private PrintProject project;
    /**
     * Order matters here, because PHOTO slots take items by position.
     */
    private List<PrintItem> printItems = new ArrayList<>();
    private Product product;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    /**
     * Holds the photo for the slot being drawn. Each PHOTO slot reloads it and may replace it with
     * a rotated copy.
     */
    private Bitmap userBitmap = null;

    /**
     * Paints a template cover or page onto canvasSurface: first an optional background colour,
     * then each visible asset. Every error is caught and printed, so the caller never sees an
     * exception and the canvas may be left partly drawn.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse getTemplateResponse, Canvas canvasSurface) {
        try {
            Log.i(TAG, "drawCoverSurfaceWithTemplate:");
            if (canvasSurface == null)
                return;

            // This is declared outside the try because the masked-photo layer below reuses it.
            Paint paintSurfaceBGnew = null;
            try {
                if (product != null && getTemplateResponse != null) {
                    String surfaceBGColor = null;
                    // The cover colour is used only for a calendar cover that sets one. Otherwise
                    // the pages colour applies, so a calendar cover without its own colour takes
                    // the pages colour.
                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getCover().getBackgroundColor();
                    } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getPages().getBackgroundColor();
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if (surfaceBGColor != null) {
                        paintSurfaceBGnew = new Paint();
                        paintSurfaceBGnew.setColor(Color.parseColor(surfaceBGColor));
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBGnew.getColor());
                        int x = canvasSurface.getWidth(), y = canvasSurface.getHeight();
                        Rect rect = new Rect(0, 0, x, y);
                        canvasSurface.drawRect(rect, paintSurfaceBGnew);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            // Page assets are taken only when the pages section has a background colour. Without
            // one the list stays empty and the method returns after the background step.
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetsToProcess = new ArrayList<>();
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                assetsToProcess = Utils.sortAssetsByzIndex(this, getTemplateResponse.getCover().getAssets());
            } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                assetsToProcess = Utils.sortAssetsByzIndex(this, getTemplateResponse.getPages().getAssets());
            }

            // Nothing is drawn beyond the background.
            if (assetsToProcess == null)
                return;

            if (assetsToProcess.size() <= 0)
                return;

            // Strategy 0 is used only for a calendar cover, and it shows every asset. Other
            // templates use 1 and filter each asset by strategy and cycle.
            int targetStrategy = 1;
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                targetStrategy = 0;
            }

            int photoIndex = -1;
            int textIndex = -1;

            // Assets are drawn in the order returned by sortAssetsByzIndex, so later assets paint
            // over earlier ones.
            Iterator<ai.dalridex.ixritra.opencart.templates.item.Asset> iteatorAssets = assetsToProcess.iterator();
            while (iteatorAssets.hasNext()) {
                ai.dalridex.ixritra.opencart.templates.item.Asset asset = iteatorAssets.next();
                boolean isPageCanvasShowing = false;
                if (targetStrategy == 0) {
                    isPageCanvasShowing = true;
                } else {
                    // an asset is shown when the target strategy is one of its strategies,
                    // or one of them plus a multiple of its cycle
                    int currentCycle = 0;
                    if (asset.getCycle() != null) {
                        currentCycle = asset.getCycle();
                    }
                    boolean isCycle = false;
                    if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                        isCycle = true;
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy);
                    } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                        Iterator<Integer> iteratorStrategy = asset.getStrategy().iterator();
                        while (iteratorStrategy.hasNext()) {
                            int currentStrategy = iteratorStrategy.next();
                            while (currentStrategy + currentCycle <= targetStrategy) {
                                if (targetStrategy == (currentStrategy + currentCycle)) {
                                    isCycle = true;
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", cycle: " + currentCycle);
                                    break;
                                }
                                currentCycle += asset.getCycle();
                            }
                        }
                    }

                    if (isCycle) {
                        isPageCanvasShowing = true;
                    }
                }

                // Each asset has its own catch, so a failing asset is skipped and the remaining
                // ones are still drawn.
                try {
                    if (isPageCanvasShowing && asset != null) {
                        if (asset.getType() != null) {
                            if (asset.getType().equalsIgnoreCase("IMAGE")) {
                                Bitmap bitmapPageElement = null;
                                // Relative edges are fractions of the canvas size, truncated to
                                // pixels. For example, left 0.25 on an 800-pixel-wide canvas gives
                                // x = 200.
                                Rect rectTarget = new Rect((int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth()), (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight()), (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth()), (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight()));
                                Target targetFromTemplate = asset.getTarget();
                                Source sourceFromTemplate = asset.getSource();
                                // The first resized file is preferred, and the original is used
                                // only when there is no resized list. Only the file name is kept
                                // and looked up in the local template folder. If the resized file
                                // is missing there, the original is not tried and nothing is
                                // drawn.
                                if (sourceFromTemplate != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                    String fileName = new File(asset.getSource().getResized().get(0)).getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                    File file = new File(folder, fileName);
                                    if (file.exists()) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                    String fileName = new File(asset.getSource().getOriginal()).getName();
                                    File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                    File file = new File(folder, fileName);
                                    if (file.exists()) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    }
                                }

                                if (bitmapPageElement == null)
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                                else {
                                    //rotate image
                                    try {
                                        // Only orientation 3 turns the image by 180 degrees. Any
                                        // failure here leaves the decoded bitmap unrotated but
                                        // still drawn.
                                        if (asset.getSource().getOrientation() == 3) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                            bitmapPageElement = rotatedBitmap;
                                        }
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }

                                    // The colour fills a bitmap of the image's own size behind it,
                                    // so transparent pixels show that colour once the result is
                                    // scaled into rectTarget.
                                    if (targetFromTemplate.getBackgroundColor() != null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + targetFromTemplate.getBackgroundColor());
                                        // create a bitmap same as the image with backgroundColor from template
                                        Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvasBitmap = new Canvas(bitmapWithBG);
                                        canvasBitmap.drawColor(Color.parseColor(targetFromTemplate.getBackgroundColor()));
                                        canvasBitmap.drawBitmap(bitmapPageElement, null, new Rect(0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight()), null);

                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                        // now draw in the real space with the bitmap
                                        canvasSurface.drawBitmap(bitmapWithBG, null, rectTarget, null);
                                    } else {
                                        canvasSurface.drawBitmap(bitmapPageElement, null, rectTarget, null);
                                    }
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                }
                            } else if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                // PHOTO assets take print items in drawing order, so the n-th
                                // photo slot uses printItems[n]. The index rises even when no item
                                // is left, which leaves any extra slots empty.
                                photoIndex++;
                                if (printItems.size() > photoIndex) {
                                    PrintItem photo = printItems.get(photoIndex);
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + photo.getPath());
                                    // The slot is drawn from the userBitmap field after this call.
                                    // If it stays null, the slot is left empty.
                                    setUserImage(photoIndex, false);
                                    if (userBitmap != null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                        int photoOriginalWidth = userBitmap.getWidth();
                                        int photoOriginalHeight = userBitmap.getHeight();
                                        Rect sourceRect = new Rect(0, 0, photoOriginalWidth, photoOriginalHeight);
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                                        // The slot's position comes from the photo target looked
                                        // up by photoIndex across all assets, not from this
                                        // asset's own target.
                                        Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, photoIndex, assetsToProcess);
                                        if (photoTargetFromTemplate != null) {
                                            ai.dalridex.ixritra.opencart.templates.item.Relative relativePhotoTargetFromTemplate = photoTargetFromTemplate.getRelative();
                                            if (relativePhotoTargetFromTemplate != null) {
                                                int x = (int) (relativePhotoTargetFromTemplate.getLeft() * canvasSurface.getWidth());
                                                int y = (int) (relativePhotoTargetFromTemplate.getTop() * canvasSurface.getHeight());
                                                int right = (int) (relativePhotoTargetFromTemplate.getRight() * canvasSurface.getWidth());
                                                int bottom = (int) (relativePhotoTargetFromTemplate.getBottom() * canvasSurface.getHeight());
                                                Rect targetRect = new Rect(x, y, right, bottom);
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                                Paint paint = new Paint();

                                                Bitmap maskBitmap = null;

                                                if (photoTargetFromTemplate != null) {
                                                    if (photoTargetFromTemplate.getMask() != null) {
                                                        if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {

                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                                            String fileName = new File(photoTargetFromTemplate.getMask().getSource()).getName();
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() +", folder: " + TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId()) + ", fileName: " + fileName);
                                                            File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                                            File fileMask = new File(folder, fileName);
                                                            // A missing mask file leaves maskBitmap null, and
                                                            // the photo is then drawn unmasked.
                                                            if (fileMask.exists()) {
                                                                maskBitmap = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                            } else {
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask is not exist!");
                                                            }
                                                        } else {
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                                        }
                                                    }
                                                }
                                                //rotate image
                                                try {
                                                    // A 180-degree turn keeps width and height, so
                                                    // sourceRect, taken before the turn, still covers
                                                    // the whole bitmap. The rotated copy replaces the
                                                    // userBitmap field.
                                                    if (asset.getSource().getOrientation() == 3) {
                                                        Matrix matrix = new Matrix();
                                                        matrix.postRotate(180);
                                                        Bitmap rotatedBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                                                        userBitmap = rotatedBitmap;
                                                    }
                                                } catch (Throwable t) {
                                                    t.printStackTrace();
                                                }

                                                if (maskBitmap == null) {
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                } else {
                                                    canvasSurface.save();
                                                    // The photo and its mask go into an offscreen layer
                                                    // so that DST_IN clips only the photo and not the
                                                    // background already on the surface. The layer is
                                                    // composited back through paintSurfaceBGnew, so that
                                                    // paint's alpha applies to the masked photo; it is
                                                    // null when no background colour was found.
                                                    canvasSurface.saveLayer(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight(), paintSurfaceBGnew);
                                                    float degrees = 0.0f;
                                                    canvasSurface.rotate(degrees, targetRect.centerX(), targetRect.centerY());
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);

                                                    // DST_IN keeps the photo's pixels only where the
                                                    // mask has alpha, scaled by it; transparent mask
                                                    // areas erase the photo inside the layer.
                                                    PorterDuff.Mode mode = PorterDuff.Mode.DST_IN;
                                                    PorterDuffXfermode pdMode = new PorterDuffXfermode(mode);
                                                    paint.setXfermode(pdMode);
                                                    canvasSurface.drawBitmap(maskBitmap, null, targetRect, paint);

                                                    // This composites the layer onto the surface, so the
                                                    // mask has to be drawn before it.
                                                    canvasSurface.restore();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (asset.getType().equalsIgnoreCase("TEXT")) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());
                                //draw text from template
                                textIndex++;
                                // The n-th TEXT asset queries pages with 100 + n, so the first
                                // uses 100 and the second uses 101.
                                int finalTextIndex = textIndex + 100;
                                Rect rect = new Rect();
                                rect.left = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                rect.top = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                rect.right = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                rect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());

                                int degrees = 0;
                                try {
                                    if(asset.getSource().getOrientation()==3){
                                        degrees = 180;
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                                // The default is black. A rejected font colour string also leaves
                                // it black, because the catch keeps the earlier value.
                                int textColor = Color.parseColor("#FF000000");
                                try {
                                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover() != null && getTemplateResponse.getCover().getFont() != null && getTemplateResponse.getCover().getFont().getColor() != null) {
                                        textColor = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                                    } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getFont() != null && getTemplateResponse.getPages().getFont().getColor() != null) {
                                        textColor = Color.parseColor(getTemplateResponse.getPages().getFont().getColor());
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                // The typeface stays null if the lookup throws, and render then
                                // receives null.
                                Typeface tf = null;
                                try {
                                    tf = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                                } catch ( Throwable t ) {
                                    t.printStackTrace();
                                }
                                // A disabled asset with its own text shows that fixed text.
                                // Otherwise the caption is read from the ixritra database, and
                                // that includes a disabled asset with no text.
                                if (asset.getDisabled() != null && asset.getDisabled() && asset.getSource().getText() != null) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + degrees + ", textColor: " + textColor);
                                    PreviewBuilder.render(
                                            canvasSurface,
                                            asset.getSource().getText(),
                                            tf,
                                            -1.0f,
                                            Layout.Alignment.ALIGN_CENTER,
                                            rect,
                                            0,
                                            textColor,
                                            0.9F);
                                } else {
                                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                                    List<CollectionMediaDescriptorDatabase.Page> pagesFounded = new LinkedList<>();
                                    Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                    try {
                                        // If sorting fails, the query order is kept, and that
                                        // order decides which caption comes first.
                                        Utils.sortPageById(pages);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                    Iterator<CollectionMediaDescriptorDatabase.Page> iterator = pages.iterator();
                                    while (iterator.hasNext()) {
                                        CollectionMediaDescriptorDatabase.Page page = iterator.next();
                                        if (page != null) {
                                            try {
                                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                    Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                    pagesFounded.add(page);
                                                }
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                            }
                                        }
                                    }
                                    // Only the first CAPTION page in sorted order is drawn. If
                                    // none is found, or its text is empty, the box stays blank.
                                    if (pagesFounded.size() > 0) {
                                        CollectionMediaDescriptorDatabase.Page page0 = pagesFounded.get(0);
                                        if (page0 != null && page0.getText() != null && page0.getText().length() > 0) {
                                            PreviewBuilder.render(
                                                    canvasSurface,
                                                    page0.getText(),
                                                    tf,
                                                    -1.0f,
                                                    Layout.Alignment.ALIGN_CENTER,
                                                    rect,
                                                    0,
                                                    textColor,
                                                    0.9F);
                                        }
                                    }
                                }
                            } else if (asset.getType().equalsIgnoreCase("QR")) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                                // The QR image is cached per asset id and generated only when its
                                // file is missing. It is generated at the template's pixel size
                                // and later scaled into the relative rectangle. Its content is the
                                // template base followed by ?projectId= and the project id.
                                String filePathQR = project.getQRFilePath(this, asset.getId());
                                File fileQR = new File(filePathQR);
                                if (!fileQR.exists()) {
                                    int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                    int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                    Utils.createQRCodeFile(this, width, height, asset.getQr().getBase() + "?projectId=" + project.getId(), filePathQR, Color.WHITE);
                                }
                                // This is checked again because generation may not have produced
                                // the file, in which case the QR is skipped.
                                if (!fileQR.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                                } else {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + fileQR.getAbsolutePath());
                                    Bitmap qrBitmap = BitmapFactory.decodeFile(fileQR.getAbsolutePath());
                                    if (qrBitmap == null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                    } else {
                                        //rotate image
                                        try {
                                            if (asset.getSource().getOrientation() == 3) {
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(180);
                                                Bitmap rotatedBitmap = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), matrix, true);
                                                qrBitmap = rotatedBitmap;
                                            }
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }

                                        Rect rect = new Rect();
                                        rect.left = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                        rect.top = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                        rect.right = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                        rect.bottom = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth() + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                        canvasSurface.drawBitmap(qrBitmap, null, rect, null);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
