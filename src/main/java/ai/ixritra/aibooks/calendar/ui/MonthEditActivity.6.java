package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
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

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.PreviewBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Edits one calendar month. The shown part renders the month or cover template together with the
 * user's photos, captions and QR code.
 */
public class MonthEditActivity extends AppCompatActivity {

    private static final String TAG;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private PrintProject project;
    private Product product;
    /**
     * Holds the user's photo for the slot being drawn. It may be replaced by a rotated copy during
     * drawing.
     */
    private Bitmap userBitmap;

    /**
     * Indexed by PHOTO slot in drawing order: the first shown PHOTO asset uses item 0.
     */
    private List<PrintItem> printItems = new ArrayList<PrintItem>();

    /**
     * Paints one calendar cover or month page onto surface. The steps are the background color
     * first, then IMAGE, PHOTO, TEXT and QR assets in z order. Assets of any other type are
     * ignored. All failures are logged and swallowed, so a partial drawing can remain on the
     * canvas.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse getTemplateResponse, Canvas surface) {
        try {
            Log.i(TAG, "drawCoverSurfaceWithTemplate:");

            // Without a surface there is nothing to draw, so the method returns before touching
            // the template.
            if (surface == null) {
                return;
            }
            {
                Paint paintSurfaceBGnew = null;
                // The background is filled before any asset so that assets land on top of it. The
                // cover color is used for a calendar cover when set, and otherwise the pages
                // color.
                if (product != null && getTemplateResponse != null) {
                    String surfaceBGColor = null;
                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getCover().getBackgroundColor();
                    } else {
                        if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                            surfaceBGColor = getTemplateResponse.getPages().getBackgroundColor();
                        }
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if (surfaceBGColor != null) {
                        // The paint is created before the color is parsed. A bad color string
                        // leaves it non-null with its default color and skips the fill.
                        try {
                            paintSurfaceBGnew = new Paint();
                            paintSurfaceBGnew.setColor(Color.parseColor(surfaceBGColor));
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBGnew.getColor());
                            surface.drawRect(new Rect(0, 0, surface.getWidth(), surface.getHeight()), paintSurfaceBGnew);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }

                // For pages, assets are read only when the pages block has a background color.
                // Otherwise the list stays empty and the method returns before drawing anything
                // but the background.
                List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = new ArrayList<>();
                if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                    assets = getTemplateResponse.getCover().getAssets();
                    assets = Utils.sortAssetsByzIndex(this, assets);
                } else {
                    if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                        assets = getTemplateResponse.getPages().getAssets();
                        assets = Utils.sortAssetsByzIndex(this, assets);
                    }
                }

                // A null or empty asset list ends the method after the background fill.
                if (assets == null) {
                    return;
                }

                if (assets.size() <= 0) {
                    return;
                }

                // 0 selects cover behaviour, where all assets are shown. 1 is the strategy a page
                // asset must match, directly or through its cycle.
                int targetStrategy = 1;
                if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                    targetStrategy = 0;
                }

                int photoIndex = -1;
                int textIndex = -1;

                // Assets are drawn in the order given by Utils.sortAssetsByzIndex, and each later
                // asset paints over the earlier ones.
                for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                    {
                        boolean assetShow = false;
                        // On a page, an asset is shown when its strategy list contains
                        // targetStrategy, or when it is cyclable with a positive cycle and one of
                        // its strategies reaches targetStrategy by adding whole cycles. On the
                        // cover, every asset is shown.
                        if (targetStrategy != 0) {
                            int cycle = 0;
                            if (asset.getCycle() != null) {
                                cycle = asset.getCycle();
                            }
                            if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                                assetShow = true;
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy);
                            } else {
                                {
                                    if (asset.getCyclable() != null && asset.getCyclable()) {
                                        if (asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                                            // The running cycle total carries from one strategy
                                            // value to the next rather than restarting for each
                                            // one. The break only leaves the while loop, but
                                            // assetShow stays true.
                                            for (int strategy : asset.getStrategy()) {
                                                // Tests strategy + k*cycle for k = 1, 2, … until the
                                                // sum passes targetStrategy. With targetStrategy 1
                                                // and cycle 2, strategy -3 gives -1 and then 1, so
                                                // the asset is shown. Strategy 2 never enters the
                                                // loop. Because cycle is always positive here, the
                                                // loop ends.
                                                while (targetStrategy >= (strategy + cycle)) {
                                                    try {
                                                        if (targetStrategy == (strategy + cycle)) {
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                                            assetShow = true;
                                                            break;
                                                        } else {
                                                            cycle += asset.getCycle();
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            assetShow = true;
                        }

                        // a failure while drawing one asset does not stop the others
                        try {
                            if (assetShow && asset != null) {
                                if (asset.getType() != null && asset.getType().equalsIgnoreCase("IMAGE")) {
                                    // Relative coordinates are fractions of the surface. For
                                    // example, left 0.25 on an 800-pixel-wide surface gives 200.
                                    // The casts truncate toward zero.
                                    int left = (int) (asset.getTarget().getRelative().getLeft() * surface.getWidth());
                                    int top = (int) (asset.getTarget().getRelative().getTop() * surface.getHeight());
                                    int right = (int) (asset.getTarget().getRelative().getRight() * surface.getWidth());
                                    int bottom = (int) (asset.getTarget().getRelative().getBottom() * surface.getHeight());
                                    Rect targetRect = new Rect(left, top, right, bottom);

                                    Target target = asset.getTarget();
                                    Bitmap bitmapPageElement = null;
                                    // The first resized entry is preferred, and the original is
                                    // used only when there is no resized list. If a resized entry
                                    // exists but its file is absent, the original is not tried and
                                    // the asset draws nothing.
                                    if (asset.getSource() != null && (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0)) {
                                        // Only the file name of the URL is kept. The image is
                                        // always read from the local template folder for this
                                        // template id.
                                        String fileURL = (String) asset.getSource().getResized().get(0);
                                        File fileResized = new File(fileURL);
                                        String fileName = fileResized.getName();
                                        File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                        File file = new File(folder, fileName);
                                        if (file.exists()) {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + file.getAbsolutePath());
                                            bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        }
                                    } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                        String fileURL = asset.getSource().getOriginal();
                                        File fileResized = new File(fileURL);
                                        String fileName = fileResized.getName();
                                        File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                        File file = new File(folder, fileName);
                                        if (file.exists()) {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + file.getAbsolutePath());
                                            bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        }
                                    }
                                    if (bitmapPageElement != null) {
                                        try {
                                            // Orientation 3 flips the image by 180 degrees. If
                                            // rotation fails, the unrotated bitmap is drawn.
                                            if (asset.getSource().getOrientation() == 3) {
                                                // Rotate clockwise
                                                Matrix matrix = new Matrix();
                                                matrix.postRotate(180);
                                                bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                            }
                                        } catch (Throwable throwable) {
                                            throwable.printStackTrace();
                                        }

                                        {
                                            // A target background color fills behind the image, so
                                            // its transparent areas take that color. An
                                            // unparseable color throws before anything is drawn,
                                            // which skips this asset.
                                            if (target.getBackgroundColor() != null) {
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + target.getBackgroundColor());
                                                Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                                Canvas c = new Canvas(bitmapWithBG);
                                                c.drawColor(Color.parseColor(target.getBackgroundColor()));
                                                c.drawBitmap(bitmapPageElement, null, new Rect(0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight()), null);
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                                surface.drawBitmap(bitmapWithBG, null, targetRect, null);
                                            } else {
                                                surface.drawBitmap(bitmapPageElement, null, targetRect, null);
                                            }
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                        }
                                    } else {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                                    }
                                } else {
                                    if (assetShow && asset != null) {
                                        if (asset.getType() != null && asset.getType().equalsIgnoreCase("PHOTO")) {
                                            // The photo index advances before the print-item
                                            // check, so every shown PHOTO asset consumes one slot,
                                            // in drawing order, even if nothing is drawn for it.
                                            photoIndex ++;

                                            // When there are fewer print items than PHOTO slots,
                                            // the extra slots stay blank.
                                            if (printItems.size() > photoIndex) {
                                                PrintItem printItem = printItems.get(photoIndex);

                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());

                                                // The bitmap drawn below is the userBitmap field. If
                                                // it is null after this call, the slot draws
                                                // nothing.
                                                setUserImage(photoIndex, false);

                                                if(userBitmap != null) {
                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());

                                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                                    // Placement comes from this lookup by photo index
                                                    // over the sorted asset list, not from this asset's
                                                    // own target. If the lookup returns null or has no
                                                    // relative box, nothing is drawn.
                                                    Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(MonthEditActivity.this, photoIndex, assets);
                                                    if (photoTargetFromTemplate != null) {
                                                        Relative relative = photoTargetFromTemplate.getRelative();
                                                        if (relative != null) {
                                                            int left = (int) (relative.getLeft() * surface.getWidth());
                                                            int top = (int) (relative.getTop() * surface.getHeight());
                                                            int right = (int) (relative.getRight() * surface.getWidth());
                                                            int bottom = (int) (relative.getBottom() * surface.getHeight());
                                                            Rect targetRect = new Rect(left, top, right, bottom);
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                                            Paint mMaskPaint = new Paint();
                                                            Bitmap bitmapMask = null;
                                                            // mask
                                                            if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                                                if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {
                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                                                    String fileURL = photoTargetFromTemplate.getMask().getSource();
                                                                    File fileResized = new File(fileURL);
                                                                    String fileName = fileResized.getName();

                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId()) + ", fileName: " + fileName);
                                                                    File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                                                    File fileMask = new File(folder, fileName);
                                                                    if (fileMask.exists()) {
                                                                        bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                                    } else {
                                                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask is not exist!");
                                                                    }
                                                                } else {
                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                                                }
                                                            }

                                                            try {
                                                                // This replaces the userBitmap field with the
                                                                // rotated copy. A null source throws here, is
                                                                // caught, and the photo is drawn unrotated.
                                                                if (asset.getSource().getOrientation() == 3) {
                                                                    // Rotate clockwise
                                                                    Matrix matrix = new Matrix();
                                                                    matrix.postRotate(180);
                                                                    userBitmap = Bitmap.createBitmap(userBitmap, 0, 0, userBitmap.getWidth(), userBitmap.getHeight(), matrix, true);
                                                                }
                                                            } catch (Throwable throwable) {
                                                                throwable.printStackTrace();
                                                            }

                                                            if (bitmapMask == null) {
                                                                surface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                            } else {
                                                                // The photo and mask are drawn into an offscreen
                                                                // layer so DST_IN clips only the photo. Drawn
                                                                // straight onto the surface, the mask would also
                                                                // erase the background and any assets already
                                                                // painted under this slot.
                                                                surface.save();
                                                                // The layer is composited using the background paint
                                                                // from above. That paint is null when no background
                                                                // color was found, when product was null, or when
                                                                // the response was null.
                                                                surface.saveLayer(0, 0, surface.getWidth(), surface.getHeight(), paintSurfaceBGnew);
                                                                surface.rotate(0, targetRect.centerX(), targetRect.centerY());
                                                                surface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                                // DST_IN keeps the photo pixels already in the layer
                                                                // only where the mask has alpha, scaled by that
                                                                // alpha. Transparent mask pixels leave the slot
                                                                // empty.
                                                                mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                                                surface.drawBitmap(bitmapMask, null, targetRect, mMaskPaint);
                                                                // restore() pops the most recent save, which is the
                                                                // layer, and composites the masked photo back onto
                                                                // the surface.
                                                                surface.restore();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            if (assetShow && asset != null) {
                                                if (asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());

                                                    textIndex ++;

                                                    // Caption pages for text slots are stored at page
                                                    // indexes starting at 100. The first shown TEXT
                                                    // asset reads page 100, the second reads page 101.
                                                    int pageIndex = textIndex + 100;

                                                    Rect textRect = new Rect();
                                                    textRect.left = (int) (asset.getTarget().getRelative().getLeft() * surface.getWidth());
                                                    textRect.top = (int) (asset.getTarget().getRelative().getTop() * surface.getHeight());
                                                    textRect.right = (int) (asset.getTarget().getRelative().getRight() * surface.getWidth());
                                                    textRect.bottom = (int) (asset.getTarget().getRelative().getBottom() * surface.getHeight());

                                                    int rotate = 0;
                                                    try {
                                                        if (asset.getSource().getOrientation() == 3) {
                                                            rotate = 180;
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    // Black is used when no font color applies or the
                                                    // color fails to parse, because the throw happens
                                                    // before the assignment.
                                                    int color = Color.BLACK;
                                                    try {
                                                        if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover() != null && getTemplateResponse.getCover().getFont() != null && getTemplateResponse.getCover().getFont().getColor() != null) {
                                                            color = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                                                        } else {
                                                            if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getFont() != null && getTemplateResponse.getPages().getFont().getColor() != null) {
                                                                color = Color.parseColor(getTemplateResponse.getPages().getFont().getColor());
                                                            }
                                                        }
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    // If the typeface lookup fails, null is passed to
                                                    // the renderer.
                                                    Typeface typefaceFont = null;
                                                    try {
                                                        typefaceFont = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                                                    } catch (Throwable throwable) {
                                                        throwable.printStackTrace();
                                                    }

                                                    // The user's caption is used unless the asset is
                                                    // disabled and has template text. A disabled asset
                                                    // with no source throws here, ends in the per-asset
                                                    // catch, and draws no text.
                                                    if (asset.getDisabled() == null || !asset.getDisabled() || asset.getSource().getText() == null) {
                                                        List<CollectionMediaDescriptorDatabase.Page> subPages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{pageIndex});
                                                        List<CollectionMediaDescriptorDatabase.Page> textPages = new LinkedList<CollectionMediaDescriptorDatabase.Page>();
                                                        Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + pageIndex + ", pages.size(): " + subPages.size());
                                                        // sort
                                                        try {
                                                            // If sorting fails, the pages keep the order the
                                                            // query returned.
                                                            Utils.sortPageById(subPages);
                                                        } catch (Throwable throwable) {
                                                            throwable.printStackTrace();
                                                        }
                                                        for (CollectionMediaDescriptorDatabase.Page page : subPages) {
                                                            try {
                                                                if (page != null && page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                                    Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                                    textPages.add(page);
                                                                }
                                                            } catch (Throwable throwable) {
                                                                throwable.printStackTrace();
                                                            }
                                                        }
                                                        // Only the first CAPTION page after sorting is
                                                        // drawn. A missing or empty caption leaves the box
                                                        // blank, with no fallback to the template text.
                                                        if (textPages.size() > 0) {
                                                            CollectionMediaDescriptorDatabase.Page page = textPages.get(0);
                                                            if (page != null && page.getText() != null && page.getText().length() > 0) {
                                                                PreviewBuilder.render(surface, page.getText(), typefaceFont, -1f, Layout.Alignment.ALIGN_CENTER, textRect, 0, color, 0.9f);
                                                            }
                                                        }
                                                    } else {
                                                        // show template text
                                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + rotate + ", textColor: " + color);
                                                        PreviewBuilder.render(surface, asset.getSource().getText(), typefaceFont, -1f, Layout.Alignment.ALIGN_CENTER, textRect, 0, color, 0.9f);
                                                    }
                                                } else {
                                                    if (assetShow && asset != null) {
                                                        if (asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                                                            // The QR file path is per asset id, so each QR asset
                                                            // keeps its own cached image.
                                                            String path = project.getQRFilePath(this, asset.getId());
                                                            Bitmap bitmapQRCode = null;
                                                            File fileQR = new File(path);
                                                            // The QR image is generated only when no file exists
                                                            // at this asset's path. After that the cached file
                                                            // is reused, so a changed base URL, project id or
                                                            // size has no effect until the file is removed.
                                                            if (!fileQR.exists()) {
                                                                // The generated image takes its size from the
                                                                // target's pixel box. For example, left 100 and
                                                                // right 400 give a width of 300. It is then scaled
                                                                // into the relative box when drawn.
                                                                int imageWidth = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                                                int imageHeight = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());

                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                                                // The encoded text is the template's base with this
                                                                // project's id appended as the projectId query
                                                                // parameter.
                                                                Utils.createQRCodeFile(this, imageWidth, imageHeight, asset.getQr().getBase() + "?projectId=" + project.getId(), path, Color.WHITE);
                                                            }
                                                            // Existence is checked again because generation may
                                                            // not have produced a file.
                                                            if (fileQR.exists()) {
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + fileQR.getAbsolutePath());
                                                                bitmapQRCode = BitmapFactory.decodeFile(fileQR.getAbsolutePath());

                                                                if (bitmapQRCode != null) {
                                                                    try {
                                                                        if (asset.getSource().getOrientation() == 3) {
                                                                            // Rotate clockwise
                                                                            Matrix matrix = new Matrix();
                                                                            matrix.postRotate(180);
                                                                            bitmapQRCode = Bitmap.createBitmap(bitmapQRCode, 0, 0, bitmapQRCode.getWidth(), bitmapQRCode.getHeight(), matrix, true);
                                                                        }
                                                                    } catch (Throwable throwable) {
                                                                        throwable.printStackTrace();
                                                                    }

                                                                    int left = (int) (asset.getTarget().getRelative().getLeft() * surface.getWidth());
                                                                    int top = (int) (asset.getTarget().getRelative().getTop() * surface.getHeight());
                                                                    int right = (int) (asset.getTarget().getRelative().getRight() * surface.getWidth());
                                                                    int bottom = (int) (asset.getTarget().getRelative().getBottom() * surface.getHeight());
                                                                    Rect qrRect = new Rect(left, top, right, bottom);

                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + bitmapQRCode.getWidth() + ", qrBitmap.getHeight(): " + bitmapQRCode.getHeight());
                                                                    surface.drawBitmap(bitmapQRCode, null, qrRect, null);
                                                                } else {
                                                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                                                }
                                                            } else {
                                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Catches anything thrown outside the per-asset handler, such as a null template
            // response, so drawing never throws to the caller.
            throwable.printStackTrace();
        }
    }

}
