package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Relative;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.util.LinkedList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private PrintProject project;
    private int currentItem;
    private Bitmap userBitmap;
    private List<PrintItem> printItems = new ArrayList<>();
    private Product product;
    private boolean isSaveCover = false;

    /**
     * Renders the current page of the template onto the canvas. It paints the background, then
     * every asset whose strategy or cycle matches the page: decoration images, user photos with an
     * optional mask, and caption text. Any exception is caught, and whatever was drawn before it
     * stays on the canvas.
     */
    private void drawSurfaceWithTemplate(GetTemplateResponse templateResponse, Canvas canvasSurface) {
        try {
            Log.i(TAG, "drawSurfaceWithTemplate:");
            if (canvasSurface != null) {
                Log.i(TAG, "drawSurfaceWithTemplate: canvasSurface size: " + canvasSurface.getWidth() + " x " + canvasSurface.getHeight());
                String surfaceBGColor = null;
                Paint surfaceBGColorPaint = null;
                try {
                    // The template background is painted only when a product is set. A color
                    // string that fails to parse is caught here, so the rest of the page still
                    // draws.
                    if (product != null && templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null) {
                        surfaceBGColor = templateResponse.getPages().getBackgroundColor();
                        Log.i(TAG, "drawSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                        if (surfaceBGColor != null) {
                            surfaceBGColorPaint=new Paint();
                            surfaceBGColorPaint.setColor(Color.parseColor(surfaceBGColor));
                            Log.i(TAG, "drawSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " + surfaceBGColorPaint.getColor());
                            canvasSurface.drawRect(new Rect(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight()), surfaceBGColorPaint);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // templateResponse is not null-checked on this path. A null response skips the
                // background step above and then ends the draw through the outer catch.
                if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                    // Assets are drawn in the order sortAssetsByzIndex returns, and each later
                    // asset paints over those before it.
                    List<Asset> assets = Utils.sortAssetsByzIndex(EditPhotosActivityV2.this, templateResponse.getPages().getAssets());
                    if (assets != null && assets.size() > 0) {
                        int mPSSNumOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPageForSelectedProduct(EditPhotosActivityV2.this);
                        // Integer division maps the current item to its spread. With 2 photos per
                        // page, items 4 and 5 both give spread 2. A count of 0 throws here, and
                        // the outer catch ends the whole draw.
                        int totalSpreads = currentItem / mPSSNumOfPhotosPerPage;
                        try {
                            if (ixriTra != null) {
                                // This color is picked from the spread number before the cover
                                // override below resets it. drawColor fills the whole canvas, so
                                // it covers the template background drawn above whenever ixriTra
                                // is set.
                                canvasSurface.drawColor(IxriTraUiEngine.getInstance().getBackgroundColor(EditPhotosActivityV2.this, totalSpreads, false));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // The cover always renders as spread 0. It therefore matches assets whose
                        // strategy holds page 1 and reads its photos from the first print items.
                        if (isSaveCover == true) {
                            totalSpreads = 0;
                        }
                        // strategies in the template are 1-based page numbers
                        int targetStrategy = totalSpreads + 1;
                        int textIndex = -1;
                        int photoIndex = -1;
                        for (Asset targetAsset : assets) {
                            boolean validTarget = false;
                            if (targetAsset.getStrategy() != null && targetAsset.getStrategy().size() > 0) {
                                for (int strategy : targetAsset.getStrategy()) {
                                    Log.i(TAG, "drawSurfaceWithTemplate: asset.getId(): " + targetAsset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                                }
                            }
                            // The cycle defaults to 0 when unset. The cyclable branch below runs
                            // only for a positive cycle.
                            int getCycle = 0;
                            if (targetAsset.getCycle() != null) {
                                getCycle = targetAsset.getCycle();
                            }
                            if (targetAsset.getStrategy() != null && targetAsset.getStrategy().contains(targetStrategy)) {
                                Log.i(TAG, "drawSurfaceWithTemplate: asset.getId(): " + targetAsset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                                validTarget = true;
                            } else {
                                if (targetAsset.getCyclable() != null && targetAsset.getCyclable() == true) {
                                    // A cyclable asset also appears every getCycle() pages after
                                    // each of its strategy pages. With strategy 2 and cycle 3 it
                                    // matches pages 5, 8, 11 and so on. Page 2 itself is matched
                                    // by the contains check above. The loop always ends because
                                    // the step is positive, and it stops once the candidate page
                                    // passes targetStrategy.
                                    if (targetAsset.getStrategy() != null && targetAsset.getCycle() != null && targetAsset.getCycle() > 0) {
                                        // a cyclable asset repeats every getCycle() pages after each of its strategy pages
                                        for (int strategy : targetAsset.getStrategy()) {
                                            int initCycle = getCycle;
                                            while (true) {
                                                int targetCycle = strategy + initCycle;
                                                if (targetStrategy < targetCycle) {
                                                    break;
                                                }
                                                try {
                                                    if (targetStrategy == targetCycle) {
                                                        Log.i(TAG, "drawSurfaceWithTemplate: asset.getId(): " + targetAsset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + initCycle);
                                                        validTarget = true;
                                                        break;
                                                    }
                                                    initCycle = initCycle + targetAsset.getCycle();
                                                } catch (Throwable e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (validTarget == true && targetAsset != null && targetAsset.getType() != null && targetAsset.getType().equalsIgnoreCase("IMAGE")) {
                                int targetLeft = 0;
                                int targetTop = 0;
                                int targetRight = 0;
                                int targetBottom = 0;
                                // Relative coordinates are fractions of the canvas size, so left
                                // 0.1 on a 1000 px wide canvas gives 100, and the cast truncates.
                                // A missing target or relative box throws here, and the outer
                                // catch then skips every asset after this one.
                                targetLeft = (int) (targetAsset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                targetTop = (int) (targetAsset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                targetRight = (int) (targetAsset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                targetBottom = (int) (targetAsset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                Rect rectImage = new Rect(targetLeft, targetTop, targetRight, targetBottom);
                                // The resized copy is preferred over the original. Only the file
                                // name is kept and looked up in the local template folder. If that
                                // file is absent, nothing is drawn for this asset.
                                if (targetAsset.getSource() != null && targetAsset.getSource().getResized() != null && targetAsset.getSource().getResized().size() > 0) {
                                    String fileName = new File((String) targetAsset.getSource().getResized().get(0)).getName();
                                    File file = new File(TemplateUtil.getTemplateFolder(this, templateResponse.getId()), fileName);
                                    if (file.exists() == true) {
                                        Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: 720p: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        Bitmap bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        if (bitmapPageElement != null) {
                                            canvasSurface.drawBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), null, rectImage, null);
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: 720p: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                        } else {
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: 720p: bitmapPageElement is null!");
                                        }
                                    }
                                } else if (targetAsset.getSource() != null && targetAsset.getSource().getOriginal() != null) {
                                    String fileName = new File(targetAsset.getSource().getOriginal()).getName();
                                    File file = new File(TemplateUtil.getTemplateFolder(this, templateResponse.getId()), fileName);
                                    if (file.exists() == true) {
                                        Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: original: file.getAbsolutePath(): " + file.getAbsolutePath());
                                        Bitmap bitmapPageElement = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        if (bitmapPageElement != null) {
                                            canvasSurface.drawBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), null, rectImage, null);
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: original: bitmapPageElement size: " + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                        } else {
                                            Log.i(TAG, "drawSurfaceWithTemplate: pageEelement: original: bitmapPageElement is null!");
                                        }
                                    }
                                }
                            } else if (validTarget == true && targetAsset != null && targetAsset.getType() != null && targetAsset.getType().equalsIgnoreCase("PHOTO")) {
                                photoIndex += 1;
                                // The photo slot is the spread's first item plus the number of
                                // PHOTO assets already matched on this page. With spread 2, 2
                                // photos per page and the second photo asset, the slot is 2 * 2 +
                                // 1 = 5. Slots past the end of printItems are left empty.
                                int finalPhotoIndex = totalSpreads * mPSSNumOfPhotosPerPage;
                                finalPhotoIndex += photoIndex;
                                if (printItems.size() > finalPhotoIndex) {
                                    PrintItem printItem = printItems.get(finalPhotoIndex);
                                    Log.i(TAG, "drawSurfaceWithTemplate: path = " + printItem.getPath());
                                    // This call loads the photo into the userBitmap field, which
                                    // is read right after it.
                                    setUserImage(finalPhotoIndex, false);
                                    if (userBitmap != null) {
                                        Bitmap bitmapMask = null;
                                        Log.i(TAG, "drawSurfaceWithTemplate: photo size = " + userBitmap.getWidth() + " x " + userBitmap.getHeight());
                                        Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                        Log.i(TAG, "drawSurfaceWithTemplate: sourceRect = " + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);
                                        // The destination box comes from the template's photo
                                        // target for this slot, found by finalPhotoIndex, not from
                                        // targetAsset's own target.
                                        Target targetAssetPhoto = ProductUtils.getPhotoTargetFromTemplate(EditPhotosActivityV2.this, finalPhotoIndex, assets);
                                        if (targetAssetPhoto != null) {
                                            Relative relativeRect = targetAssetPhoto.getRelative();
                                            if (relativeRect != null) {
                                                int left = (int) (relativeRect.getLeft() * canvasSurface.getWidth());
                                                int top = (int) (relativeRect.getTop() * canvasSurface.getHeight());
                                                int right = (int) (relativeRect.getRight() * canvasSurface.getWidth());
                                                int bottom = (int) (relativeRect.getBottom() * canvasSurface.getHeight());
                                                Rect targetRect = new Rect(left, top, right, bottom);
                                                Log.i(TAG, "drawSurfaceWithTemplate: targetRect = " + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);
                                                Paint pt = new Paint();
                                                if (targetAssetPhoto != null && targetAssetPhoto.getMask() != null) {
                                                    if (targetAssetPhoto.getMask() != null && targetAssetPhoto.getMask().getSource() != null) {
                                                        Log.i(TAG, "drawSurfaceWithTemplate: mask: +");
                                                        String fileNameMask = new File(targetAssetPhoto.getMask().getSource()).getName();
                                                        Log.i(TAG, "drawSurfaceWithTemplate: mask photoTargetFromTemplate.getMask().getSource(): " + targetAssetPhoto.getMask().getSource() + ", folder: " + TemplateUtil.getTemplateFolder(EditPhotosActivityV2.this, templateResponse.getId()) + ", fileName: " + fileNameMask);
                                                        File fileMask = new File(TemplateUtil.getTemplateFolder(EditPhotosActivityV2.this, templateResponse.getId()), fileNameMask);
                                                        if (fileMask.exists() == true) {
                                                            bitmapMask = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                            Log.i(TAG, "drawSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                        } else {
                                                            Log.i(TAG, "drawSurfaceWithTemplate: mask: fileMask is not exist!");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "drawSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                                    }
                                                }
                                                // Without a mask, the whole photo is scaled into the
                                                // target box, with no regard for its aspect ratio.
                                                if (bitmapMask == null) {
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                } else {
                                                    // The offscreen layer confines DST_IN to the photo
                                                    // just drawn. The mask's alpha keeps photo pixels
                                                    // only where the mask is opaque. The background
                                                    // already on the canvas is left out of that blend
                                                    // and is composited under the result.
                                                    canvasSurface.save();
                                                    canvasSurface.saveLayer(0,0,canvasSurface.getWidth(),canvasSurface.getHeight(),surfaceBGColorPaint);
                                                    canvasSurface.rotate(0, targetRect.centerX(), targetRect.centerY());
                                                    canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                                    pt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                                    canvasSurface.drawBitmap(bitmapMask, null, targetRect, pt);
                                                    canvasSurface.restore();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (validTarget == true && targetAsset != null && targetAsset.getType() != null && targetAsset.getType().equalsIgnoreCase("TEXT")) {
                                textIndex += 1;
                                // Caption rows for text boxes are stored under ids starting at
                                // 100, one per matched text asset in drawing order, so the second
                                // text asset reads id 101. The counter restarts on every call, so
                                // these ids are per page.
                                int finalTextIndex = 100 + textIndex;
                                Rect targetRectText = new Rect();
                                targetRectText.left = (int) (targetAsset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                targetRectText.top = (int) (targetAsset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                targetRectText.right = (int) (targetAsset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                targetRectText.bottom = (int) (targetAsset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                                int degreeOrientation = 0;
                                try {
                                    if (targetAsset.getSource().getOrientation() == 3) {
                                        degreeOrientation = 180;
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // Black is used when the template gives no font color or its color
                                // string fails to parse.
                                int color = Color.BLACK;
                                try {
                                    if (templateResponse.getPages() != null && templateResponse.getPages().getFont() != null && templateResponse.getPages().getFont().getColor() != null) {
                                        color = Color.parseColor(templateResponse.getPages().getFont().getColor());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                Typeface tf = null;
                                try {
                                    tf = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(EditPhotosActivityV2.this, ixriTra);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // A disabled text asset shows the template's own fixed text.
                                // Otherwise the user's caption is read from the database.
                                if (targetAsset.getDisabled() != null && targetAsset.getDisabled() == true && targetAsset.getSource().getText() != null) {
                                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + targetAsset.getSource().getText() + ", degrees: " + degreeOrientation + ", textColor: " + color);
                                    PreviewBuilder.render(canvasSurface, targetAsset.getSource().getText(), tf, -1, Layout.Alignment.ALIGN_CENTER, targetRectText, 0, color, 2);
                                } else {
                                    List<CollectionMediaDescriptorDatabase.Page> pagesQuery = CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                                    List<CollectionMediaDescriptorDatabase.Page> legitimatePages = new LinkedList<>();
                                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pageList.size(): " + pagesQuery.size());
                                    try {
                                        Utils.sortPageById(pagesQuery);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    // Only CAPTION rows count, and after the sort by id the first
                                    // one is used. If the sort throws, the query order is kept.
                                    for (CollectionMediaDescriptorDatabase.Page p : pagesQuery) {
                                        if (p != null) {
                                            try {
                                                if (p.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                    Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT page.getId(): " + p.getId() +
                                                            ", page.getText(): " + p.getText());
                                                    legitimatePages.add(p);
                                                }
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    if (legitimatePages.size() > 0) {
                                        CollectionMediaDescriptorDatabase.Page textElement = legitimatePages.get(0);
                                        Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT textElement.getText(): " + textElement.getText() + ", degrees: " + degreeOrientation + ", textColor: " + color);
                                        // A missing or empty caption leaves the text box blank.
                                        if (textElement != null && textElement.getText() != null && textElement.getText().length() > 0) {
                                            PreviewBuilder.render(canvasSurface, textElement.getText(), tf, -1, Layout.Alignment.ALIGN_CENTER, targetRectText, 0, color, 2);
                                            Log.i(TAG, "drawSurfaceWithTemplate: TYPE_TEXT targetRect: " + targetRectText);
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure stops the rest of the page but keeps what was already drawn.
            e.printStackTrace();
        }

    }

}
