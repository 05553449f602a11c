package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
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

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.PreviewBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Calendar arrangement screen. The renderer below fills a canvas from a template response, the
 * project's print items and its stored captions.
 */
public class ArrangeCalActivity extends AppCompatActivity {
    private static final String TAG;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private Product product;
    private PrintProject project;
    private Bitmap userBitmap;

    /**
     * Order matters here: the nth PHOTO asset drawn on a surface takes the nth entry of this list.
     */
    private List<PrintItem> printItems = new ArrayList<>();

    /**
     * Paints the template's background colour and then its assets, in z-index order, onto the
     * given canvas. Cover templates use the cover block, and all others use the pages block.
     * Errors are logged and stop only the step that failed.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse getTemplateResponse, Canvas canvasSurface) {
        Log.i(TAG, "drawCoverSurfaceWithTemplate:");
        try {
            // Without a canvas there is nothing to draw on, so the method returns before reading
            // the template.
            if (canvasSurface == null) {
                return;
            }
            Paint paintSurfaceBG = null;
            try {
                // parseColor throws after the Paint is created, so a bad colour string leaves
                // paintSurfaceBG non-null with its default colour while nothing is painted. The
                // mask layer later receives that paint.
                if (product != null && getTemplateResponse != null) {
                    String surfaceBGColor = null;
                    if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getCover().getBackgroundColor();
                    } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = getTemplateResponse.getPages().getBackgroundColor();
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if (surfaceBGColor != null) {
                        paintSurfaceBG = new Paint();
                        paintSurfaceBG.setColor(Color.parseColor(surfaceBGColor));
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + paintSurfaceBG.getColor());
                        int width = canvasSurface.getWidth();
                        int height = canvasSurface.getHeight();
                        Rect rect = new Rect(0, 0, width, height);
                        canvasSurface.drawRect(rect, paintSurfaceBG);
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            // Sorted by z-index so later assets paint over earlier ones.
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> assets = new ArrayList<>();
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                assets = Utils.sortAssetsByzIndex(this, getTemplateResponse.getCover().getAssets());
            } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getBackgroundColor() != null) {
                assets = Utils.sortAssetsByzIndex(this, getTemplateResponse.getPages().getAssets());
            }
            if (assets == null) {
                return;
            }
            // An empty or null asset list ends the method after the background has been painted.
            if (assets.size() <= 0) {
                return;
            }
            // Cover draws every asset; pages draw only assets whose strategy (or a cycle step of it) matches
            int strategy = 0;
            if (ProductUtils.isCalendarCover(this, getTemplateResponse)) {
                strategy = 0;
            } else {
                strategy = 1;
            }

            // Both counters advance once per drawn PHOTO or TEXT asset. They start at -1 so the
            // first one becomes 0.
            int textIndex = -1;
            int photoIndex = -1;
            for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assets) {
                boolean draw = false;
                if (strategy == 0) {
                    draw = true;
                } else {
                    int cycle = 0;
                    if (asset.getCycle() != null) {
                        cycle = asset.getCycle();
                    }
                    if (asset.getStrategy() != null && asset.getStrategy().contains(Integer.valueOf(strategy))) {
                        draw = true;
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + strategy);
                    } else if (asset.getCyclable() != null && asset.getCyclable().booleanValue() == true && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle().intValue() > 0) {
                        for (Integer strategyItem : asset.getStrategy()) {
                            // Page surfaces always use strategy 1, so an asset matches when one of
                            // its strategy values plus one or more whole cycles lands on 1. For
                            // example, strategy [-3] with cycle 2 checks -1, then 1, and draws;
                            // with cycle 5 it checks 2, which is already past 1, and skips.
                            while (strategy >= strategyItem.intValue() + cycle) {
                                if (strategy == strategyItem.intValue() + cycle) {
                                    draw = true;
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + strategy + ", cycle: " + cycle);
                                    break;
                                }
                                try {
                                    // The cycle is known to be positive in this branch, so each
                                    // step raises the target and the while loop always ends.
                                    cycle += asset.getCycle().intValue();
                                } catch (Throwable th2) {
                                    th2.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }
                }
                // Each asset has its own catch, so a broken asset skips only itself. The photo and
                // text counters are already advanced by then, which keeps later slots aligned.
                try {
                    if (draw && asset != null) {
                        if (asset.getType() != null && asset.getType().equalsIgnoreCase("IMAGE")) {
                            // Relative edges are fractions of the surface size. For example, left
                            // 0.25 on a 1000 px wide canvas gives 250, truncated toward zero.
                            int rectLeft = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            int rectTop = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            int rectRight = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            int rectBottom = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                            Rect rectDraw = new Rect(rectLeft, rectTop, rectRight, rectBottom);
                            Target target = asset.getTarget();
                            Bitmap bitmapPageElement = null;
                            Source source = asset.getSource();
                            // The first resized file is preferred. The original is tried only when
                            // the resized list is absent or empty, not when the resized file is
                            // missing. Only the file name is kept, and it is looked up inside this
                            // template's local folder.
                            if (source != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                String fullPath = (String) asset.getSource().getResized().get(0);
                                String fileName = new File(fullPath).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                File fileOrig = new File(folder, fileName);
                                if (fileOrig.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + fileOrig.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(fileOrig.getAbsolutePath());
                                }
                            } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                String fullPath = asset.getSource().getOriginal();
                                String fileName = new File(fullPath).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                File fileOrig = new File(folder, fileName);
                                if (fileOrig.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): " + fileOrig.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(fileOrig.getAbsolutePath());
                                }
                            }

                            if (bitmapPageElement == null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                            } else {
                                try {
                                    // Orientation 3 turns the element by 180 degrees. A missing
                                    // orientation throws into the catch, and the bitmap is drawn
                                    // unrotated.
                                    if (asset.getSource().getOrientation().intValue() == 3) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(180.0f);
                                        bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), matrix, true);
                                    }
                                } catch (Throwable th3) {
                                    th3.printStackTrace();
                                }
                                if (target.getBackgroundColor() != null) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + target.getBackgroundColor());
                                    // The element is drawn over a solid fill first so its
                                    // transparent parts show the target colour. The combined
                                    // bitmap is then scaled into rectDraw.
                                    Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(), bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                    Canvas canvasBG = new Canvas(bitmapWithBG);
                                    int colorBG = Color.parseColor(target.getBackgroundColor());
                                    canvasBG.drawColor(colorBG);
                                    int width2 = bitmapPageElement.getWidth();
                                    int height2 = bitmapPageElement.getHeight();
                                    Rect dstRect = new Rect(0, 0, width2, height2);
                                    canvasBG.drawBitmap(bitmapPageElement, (Rect) null, dstRect, (Paint) null);
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");
                                    canvasSurface.drawBitmap(bitmapWithBG, (Rect) null, rectDraw, (Paint) null);
                                } else {
                                    canvasSurface.drawBitmap(bitmapPageElement, (Rect) null, rectDraw, (Paint) null);
                                }
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                            }
                        }
                    }
                    if (draw && asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("PHOTO")) {
                        // photoIndex counts drawn PHOTO assets in z-order, so the nth one takes
                        // printItems[n]. With fewer print items, the extra slots stay empty but
                        // are still counted.
                        photoIndex++;
                        // A photo slot with no matching print item draws nothing and leaves the
                        // template area as it is.
                        if (printItems.size() > photoIndex) {
                            PrintItem printItem = printItems.get(photoIndex);
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());
                            setUserImage(photoIndex, false);
                            // A null user bitmap leaves the slot empty, and the mask file is not
                            // read.
                            if (this.userBitmap != null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = " + this.userBitmap.getWidth() + " x " + this.userBitmap.getHeight());
                                Rect sourceRect = new Rect(0, 0, this.userBitmap.getWidth(), this.userBitmap.getHeight());
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                                // The photo's rectangle comes from the template lookup by
                                // photoIndex, not from this asset's own target.
                                Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, photoIndex, assets);
                                if (photoTargetFromTemplate != null) {
                                    ai.dalridex.ixritra.opencart.templates.item.Relative relative = photoTargetFromTemplate.getRelative();
                                    if (relative != null) {
                                        int left = (int) (relative.getLeft() * canvasSurface.getWidth());
                                        int top = (int) (relative.getTop() * canvasSurface.getHeight());
                                        int right = (int) (relative.getRight() * canvasSurface.getWidth());
                                        int bottom = (int) (relative.getBottom() * canvasSurface.getHeight());
                                        Rect targetRect = new Rect(left, top, right, bottom);
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                                        Bitmap maskBitmap = null;
                                        Paint paintPhotoOverlay = new Paint();

                                        if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                            if (photoTargetFromTemplate.getMask() != null && photoTargetFromTemplate.getMask().getSource() != null) {
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                                String fullPathMask = photoTargetFromTemplate.getMask().getSource();
                                                String maskFileName = new File(fullPathMask).getName();
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId()) + ", fileName: " + maskFileName);
                                                File folderMask = TemplateUtil.getTemplateFolder(this, getTemplateResponse.getId());
                                                File fileMask = new File(folderMask, maskFileName);
                                                // A missing mask file falls through to an unmasked
                                                // draw into the same rectangle.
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

                                        try {
                                            // A 180 degree turn keeps width and height, so the
                                            // sourceRect computed above still spans the whole
                                            // bitmap.
                                            if (asset.getSource().getOrientation().intValue() == 3) {
                                                Matrix matrix2 = new Matrix();
                                                matrix2.postRotate(180.0f);
                                                this.userBitmap = Bitmap.createBitmap(this.userBitmap, 0, 0, this.userBitmap.getWidth(), this.userBitmap.getHeight(), matrix2, true);
                                            }
                                        } catch (Throwable th4) {
                                            th4.printStackTrace();
                                        }

                                        if (maskBitmap == null) {
                                            canvasSurface.drawBitmap(this.userBitmap, sourceRect, targetRect, null);
                                        } else {
                                            // The layer isolates the photo, so the DST_IN mask
                                            // below trims only the photo's pixels and not the
                                            // background or earlier assets already on the surface.
                                            canvasSurface.save();
                                            // paintSurfaceBG is null when no background colour was
                                            // set. Otherwise its alpha applies when the layer is
                                            // merged back.
                                            canvasSurface.saveLayer(0.0F, 0.0F, (float) (canvasSurface.getWidth()), (float) (canvasSurface.getHeight()), paintSurfaceBG);
                                            canvasSurface.rotate(0.0f, (float) (targetRect.centerX()), (float) (targetRect.centerY()));

                                            canvasSurface.drawBitmap(this.userBitmap, sourceRect, targetRect, null);
                                            // DST_IN keeps the photo only where the mask is
                                            // opaque. The mask is scaled into the same targetRect,
                                            // so its alpha shapes the photo.
                                            paintPhotoOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                            canvasSurface.drawBitmap(maskBitmap, (Rect) null, targetRect, paintPhotoOverlay);
                                            canvasSurface.restore();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (draw && asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());
                        textIndex++;
                        // Captions for text slots are stored under page index 100 plus the slot's
                        // order. For example, the second drawn TEXT asset reads page 101.
                        int pageIndex = textIndex + 100;
                        try {
                            Rect rectDraw2 = new Rect();
                            int rectLeft2 = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            int rectTop2 = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            int rectRight2 = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            int rectBottom2 = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                            rectDraw2.left = rectLeft2;
                            rectDraw2.top = rectTop2;
                            rectDraw2.right = rectRight2;
                            rectDraw2.bottom = rectBottom2;
                            int textCanvasRotation = 0;
                            try {
                                if (asset.getSource().getOrientation().intValue() == 3) {
                                    textCanvasRotation = 180;
                                }
                            } catch (Throwable th5) {
                                th5.printStackTrace();
                            }
                            // Opaque black (0xFF000000). It is kept when no font colour is set or
                            // the colour fails to parse.
                            int textPaintColor = -16777216;
                            try {
                                if (ProductUtils.isCalendarCover(this, getTemplateResponse) && getTemplateResponse.getCover() != null && getTemplateResponse.getCover().getFont() != null && getTemplateResponse.getCover().getFont().getColor() != null) {
                                    textPaintColor = Color.parseColor(getTemplateResponse.getCover().getFont().getColor());
                                } else if (getTemplateResponse.getPages() != null && getTemplateResponse.getPages().getFont() != null && getTemplateResponse.getPages().getFont().getColor() != null) {
                                    textPaintColor = Color.parseColor(getTemplateResponse.getPages().getFont().getColor());
                                }
                            } catch (Throwable th6) {
                                th6.printStackTrace();
                            }
                            Typeface typeFace = null;
                            try {
                                typeFace = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                            } catch (Throwable th7) {
                                th7.printStackTrace();
                            }

                            // The user's caption is used unless the asset is marked disabled and
                            // carries its own text. In that case the template text is drawn as is.
                            if (asset.getDisabled() == null || !asset.getDisabled().booleanValue() || asset.getSource().getText() == null) {
                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{pageIndex});
                                List<CollectionMediaDescriptorDatabase.Page> list = new LinkedList<>();
                                Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + pageIndex + ", pages.size(): " + pages.size());

                                try {
                                    Utils.sortPageById(pages);
                                } catch (Throwable th8) {
                                    th8.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        if (page != null) {
                                            if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                list.add(page);
                                            }
                                        }
                                    } catch (Throwable th9) {
                                        th9.printStackTrace();
                                    }
                                }
                                // Only the first CAPTION page after sorting by id is drawn. No
                                // caption, or an empty one, leaves the slot blank.
                                if (list.size() > 0) {
                                    CollectionMediaDescriptorDatabase.Page page2 = list.get(0);
                                    if (page2 != null) {
                                        try {
                                            if (page2.getText() != null && page2.getText().length() > 0) {
                                                PreviewBuilder.render(canvasSurface, page2.getText(), typeFace, -1.0f, Layout.Alignment.ALIGN_CENTER, rectDraw2, 0, textPaintColor, 0.9f);
                                            }
                                        } catch (Throwable th10) {
                                            th10.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText() + ", degrees: " + textCanvasRotation + ", textColor: " + textPaintColor);
                                PreviewBuilder.render(canvasSurface, asset.getSource().getText(), typeFace, -1.0f, Layout.Alignment.ALIGN_CENTER, rectDraw2, 0, textPaintColor, 0.9f);
                            }
                        } catch (Throwable th11) {
                            th11.printStackTrace();
                        }
                    }
                    if (draw && asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());
                        // The QR image is cached per asset id and generated only when the file is
                        // missing. The encoded text is the template base plus "?projectId=" and
                        // this project's id.
                        String qrFile = project.getQRFilePath(this, asset.getId());
                        File fileQR = new File(qrFile);
                        if (!fileQR.exists()) {
                            // Pixel edges only size the generated QR file. On screen it is scaled
                            // into the relative rectangle like the other assets. For example, px
                            // left 100 and right 400 give a width of 300.
                            int qrSize = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                            int qrSize2 = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                            Utils.createQRCodeFile(this, qrSize, qrSize2, asset.getQr().getBase() + "?projectId=" + project.getId(), qrFile, -1);
                        }
                        // Checked again because generation may not have produced a file.
                        if (fileQR.exists()) {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + fileQR.getAbsolutePath());
                            Bitmap qrBitmap = BitmapFactory.decodeFile(fileQR.getAbsolutePath());
                            if (qrBitmap == null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                            } else {
                                try {
                                    if (asset.getSource().getOrientation().intValue() == 3) {
                                        Matrix matrix3 = new Matrix();
                                        matrix3.postRotate(180.0f);
                                        qrBitmap = Bitmap.createBitmap(qrBitmap, 0, 0, qrBitmap.getWidth(), qrBitmap.getHeight(), matrix3, true);
                                    }
                                } catch (Throwable th12) {
                                    th12.printStackTrace();
                                }
                                Rect rectDraw3 = new Rect();
                                int rectLeft3 = (int) (asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                int rectTop3 = (int) (asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                int rectRight3 = (int) (asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                int rectBottom3 = (int) (asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                rectDraw3.left = rectLeft3;
                                rectDraw3.top = rectTop3;
                                rectDraw3.right = rectRight3;
                                rectDraw3.bottom = rectBottom3;
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth() + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                canvasSurface.drawBitmap(qrBitmap, (Rect) null, rectDraw3, (Paint) null);
                            }
                        } else {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                        }
                    }
                } catch (Throwable assetError) {
                    assetError.printStackTrace();
                }
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }
}
