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

public class CoverEditCalActivity extends AppCompatActivity {

    private static final String TAG = CoverEditCalActivity.class.getSimpleName();

    private Product product;

    private PrintProject project;

    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;

    private List<PrintItem> printItems = new ArrayList<>();

    private Bitmap userBitmap;

    /**
     * Paints a template cover or page onto canvasSurface. It fills the background, then draws
     * IMAGE, PHOTO, TEXT and QR assets in z-index order. Each asset fails on its own without
     * stopping the rest.
     */
    private void drawCoverSurfaceWithTemplate(GetTemplateResponse templateResponse, Canvas canvasSurface)
    {
        try
        {
            Log.i(TAG, "drawCoverSurfaceWithTemplate:");
            // Without a canvas there is nothing to draw on.
            if(canvasSurface == null) return;

            // Stays null when no background colour is found. It is later passed as the layer paint
            // when masking a photo.
            Paint paintSurfaceBG = null;
            //draw background
            try
            {
                // The cover colour is used only for a calendar cover that defines one; otherwise
                // the pages colour applies. With neither, the canvas is left unpainted.
                if(product != null && templateResponse != null)
                {
                    String surfaceBGColor = null;
                    if(ProductUtils.isCalendarCover(this, templateResponse)
                            && templateResponse.getCover().getBackgroundColor() != null)
                    {
                        surfaceBGColor = templateResponse.getCover().getBackgroundColor();
                    }
                    else if(templateResponse.getPages() != null
                            && templateResponse.getPages().getBackgroundColor() != null)
                    {
                        surfaceBGColor = templateResponse.getPages().getBackgroundColor();
                    }
                    Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: " + surfaceBGColor);
                    if(surfaceBGColor != null)
                    {
                        paintSurfaceBG = new Paint();
                        paintSurfaceBG.setColor(Color.parseColor(surfaceBGColor));
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: surfaceBGColor: paintSurfaceBGnew.getColor(): " +
                                paintSurfaceBG.getColor());
                        canvasSurface.drawRect(new Rect(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight()), paintSurfaceBG);
                    }
                }
            }
            catch (Throwable throwable)
            {
                // A bad colour string or template field skips only the background; assets are
                // still drawn.
                throwable.printStackTrace();
            }

            List<ai.dalridex.ixritra.opencart.templates.item.Asset> listTemplateAssets = new ArrayList<>();
            // Both counters start at -1 so that the first increment yields index 0.
            int assetPhotoIndex = -1;
            int assetTextIndex = -1;
            // Cover assets are used for a calendar cover. Page assets are used only when the pages
            // also define a background colour; otherwise nothing beyond the background is drawn.
            if(ProductUtils.isCalendarCover(this, templateResponse))
            {
                listTemplateAssets = Utils.sortAssetsByzIndex(this, templateResponse.getCover().getAssets());
            }
            else if(templateResponse.getPages() != null
                    && templateResponse.getPages().getBackgroundColor() != null)
            {
                listTemplateAssets = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
            }
            else
            {
                return;
            }
            // A missing or empty asset list leaves only the background drawn.
            if(listTemplateAssets == null) return;
            if(listTemplateAssets.size() <= 0) return;

            // Only non-cover pages are filtered per asset. On a cover every asset is drawn; on a
            // page an asset is drawn only if its strategy list matches targetStrategy, directly or
            // through its repeating cycle.
            boolean debugOnePage = !ProductUtils.isCalendarCover(this, templateResponse);
            int debugOnePageCycle = 0;
            // Pages are matched against strategy 1 only.
            int targetStrategy = 1;

            for(ai.dalridex.ixritra.opencart.templates.item.Asset asset : listTemplateAssets) {
                boolean cycleMatch = false;
                if (!debugOnePage) {
                    cycleMatch = true;
                } else {
                    // The cycle offset starts at the asset's own cycle value, not at zero. A
                    // strategy entry s therefore matches when s + k * cycle equals the target for
                    // some k of at least 1. For example, s = -2 with cycle 3 gives -2 + 3 = 1,
                    // which matches.
                    if (asset.getCycle() != null)
                        debugOnePageCycle = asset.getCycle();
                    else
                        debugOnePageCycle = 0;
                    if (asset.getStrategy() != null
                            && asset.getStrategy().contains(targetStrategy)) {
                        cycleMatch = true;
                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy);
                    } else {
                        // The cycle must be positive for the while loop below to end. Each pass
                        // adds the cycle, so cycledStrategy keeps growing until it reaches or
                        // passes the target.
                        if (asset.getCyclable() != null
                                && asset.getCyclable()
                                && asset.getStrategy() != null
                                && asset.getCycle() != null
                                && asset.getCycle() > 0) {
                            // debugOnePageCycle is not reset between strategy entries. A later
                            // entry continues from the offset where the earlier entry stopped. A
                            // break only leaves the while loop, so the remaining entries are still
                            // checked.
                            for (int compareStrategy : asset.getStrategy()) {
                                // step through the repeating cycle until the target strategy is reached or passed
                                while (true) {
                                    int cycledStrategy = compareStrategy + debugOnePageCycle;
                                    if (targetStrategy < cycledStrategy) {
                                        break;
                                    }
                                    if (targetStrategy == cycledStrategy) {
                                        cycleMatch = true;
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: 1 asset.getId(): " + asset.getId()
                                                + ", targetStrategy: " + targetStrategy
                                                + ", cycle: " + debugOnePageCycle);
                                        break;
                                    }
                                    debugOnePageCycle += asset.getCycle();
                                }
                            }
                        }
                    }
                }

                try {
                    // Assets without a strategy match, and null entries, are skipped, but they
                    // still occupy their place in the z-order.
                    if (cycleMatch && asset != null) {
                        //********************************
                        //TYPE_IMAGE
                        //********************************
                        if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("IMAGE")) {
                            // Stays null when the file is absent or cannot be decoded, and the
                            // element is then only logged.
                            Bitmap bitmapPageElement = null;
                            Rect targetRect = new Rect();
                            // Relative coordinates are fractions of the canvas size, truncated to
                            // whole pixels. For example, left 0.1 on a 1000 px wide canvas gives
                            // 100.
                            targetRect.left = (int) (0 + asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            targetRect.top = (int) (0 + asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            targetRect.right = (int) (0 + asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            targetRect.bottom = (int) (0 + asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());
                            Target pageElementTarget = asset.getTarget();

                            // The first resized entry is preferred. Only its file name is kept,
                            // and the file is looked up in the local template folder. The original
                            // is tried only when there is no resized list, so a missing resized
                            // file leaves no bitmap.
                            if (asset.getSource() != null && asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                String bestPageElementPath = asset.getSource().getResized().get(0);
                                String fileName = (new File(bestPageElementPath)).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, templateResponse.getId());
                                File theFileOfBestPageElement = new File(folder, fileName);
                                if (theFileOfBestPageElement.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: file.getAbsolutePath(): " + theFileOfBestPageElement.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(theFileOfBestPageElement.getAbsolutePath());
                                }
                            } else if (asset.getSource() != null && asset.getSource().getOriginal() != null) {
                                String bestPageElementPath = asset.getSource().getOriginal();
                                String fileName = (new File(bestPageElementPath)).getName();
                                File folder = TemplateUtil.getTemplateFolder(this, templateResponse.getId());
                                File theFileOfBestPageElement = new File(folder, fileName);
                                if (theFileOfBestPageElement.exists()) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE original: file.getAbsolutePath(): "
                                            + theFileOfBestPageElement.getAbsolutePath());
                                    bitmapPageElement = BitmapFactory.decodeFile(theFileOfBestPageElement.getAbsolutePath());
                                }
                            }

                            // Template images are decoded in full on each call; nothing is cached
                            // between draws.
                            if (bitmapPageElement != null) {
                                //rotate an upside-down source by 180 degrees.
                                try {
                                    if (asset.getSource().getOrientation() == 3) {
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(180);
                                        bitmapPageElement = Bitmap.createBitmap(bitmapPageElement, 0, 0,
                                                bitmapPageElement.getWidth(), bitmapPageElement.getHeight(),
                                                matrix, true);
                                    }
                                }
                                catch (Throwable throwable)
                                {
                                    throwable.printStackTrace();
                                }

                                try {
                                    // The element is filled onto an opaque copy at its own size
                                    // before scaling into targetRect. Transparent areas then show
                                    // the target colour, confined to the element's box.
                                    if (pageElementTarget.getBackgroundColor() != null) {
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor: " + pageElementTarget.getBackgroundColor());

                                        Bitmap bitmapWithBG = Bitmap.createBitmap(bitmapPageElement.getWidth(),
                                                bitmapPageElement.getHeight(), Bitmap.Config.ARGB_8888);
                                        Canvas canvasWithBG = new Canvas(bitmapWithBG);
                                        canvasWithBG.drawColor(Color.parseColor(pageElementTarget.getBackgroundColor()));
                                        canvasWithBG.drawBitmap(bitmapPageElement, null,
                                                new Rect(0, 0, bitmapPageElement.getWidth(), bitmapPageElement.getHeight()),
                                                null);
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: backgroundColor bitmapWithBG");

                                        canvasSurface.drawBitmap(bitmapWithBG, null, targetRect, null);
                                    } else {
                                        canvasSurface.drawBitmap(bitmapPageElement, null, targetRect, null);
                                    }

                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement size: "
                                            + bitmapPageElement.getWidth() + " x " + bitmapPageElement.getHeight());
                                }
                                catch (Throwable throwable)
                                {
                                    throwable.printStackTrace();
                                }
                            } else {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_IMAGE 720: bitmapPageElement is null!");
                            }
                        }
                        //********************************
                        //TYPE_PHOTO
                        //********************************
                        else if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("PHOTO")) {
                            // PHOTO assets are counted in z-order, so the n-th photo slot pairs
                            // with printItems[n]. The counter rises even when there is no print
                            // item for the slot, which keeps later slots aligned.
                            assetPhotoIndex++;
                            if (printItems.size() > assetPhotoIndex) {
                                PrintItem printItem = printItems.get(assetPhotoIndex);
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO path = " + printItem.getPath());

                                // userBitmap is read right after this call, and a null value skips
                                // the slot.
                                setUserImage(assetPhotoIndex, false);
                                if (userBitmap != null) {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO photo size = "
                                            + userBitmap.getWidth() + " x " + userBitmap.getHeight());

                                    // This is taken before the 180 degree rotation below. That
                                    // rotation keeps width and height, so the rectangle still
                                    // spans the whole bitmap.
                                    Rect sourceRect = new Rect(0, 0, userBitmap.getWidth(), userBitmap.getHeight());
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO sourceRect = "
                                            + sourceRect.left + "," + sourceRect.top + "," + sourceRect.right + "," + sourceRect.bottom);

                                    // The photo rectangle and mask come from the template's photo
                                    // target for this index, not from asset.getTarget(). A missing
                                    // target or relative box skips only this asset.
                                    Target photoTargetFromTemplate = ProductUtils.getCalendarCoverPhotoTarget(this, assetPhotoIndex, listTemplateAssets);
                                    if (photoTargetFromTemplate == null) continue;
                                    Relative photoRelativeFromTemplate = photoTargetFromTemplate.getRelative();
                                    if (photoRelativeFromTemplate == null) continue;
                                    int left = (int) (photoRelativeFromTemplate.getLeft() * canvasSurface.getWidth());
                                    int top = (int) (photoRelativeFromTemplate.getTop() * canvasSurface.getHeight());
                                    int right = (int) (photoRelativeFromTemplate.getRight() * canvasSurface.getWidth());
                                    int bottom = (int) (photoRelativeFromTemplate.getBottom() * canvasSurface.getHeight());
                                    Rect targetRect = new Rect(left, top, right, bottom);
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_PHOTO targetRect = "
                                            + targetRect.left + "," + targetRect.top + "," + targetRect.right + "," + targetRect.bottom);

                                    Paint paint = new Paint();

                                    Bitmap bitmapMaskFromTemplate = null;
                                    // Like template images, only the mask's file name is used,
                                    // resolved inside the template folder. A missing file draws
                                    // the photo unmasked.
                                    if (photoTargetFromTemplate != null && photoTargetFromTemplate.getMask() != null) {
                                        if (photoTargetFromTemplate.getMask() != null
                                                && photoTargetFromTemplate.getMask().getSource() != null) {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: +");
                                            String maskFullPath = photoTargetFromTemplate.getMask().getSource();
                                            String fileMaskName = (new File(maskFullPath)).getName();

                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask"
                                                    + " photoTargetFromTemplate.getMask().getSource(): " + photoTargetFromTemplate.getMask().getSource()
                                                    + ", folder: " + TemplateUtil.getTemplateFolder(this, templateResponse.getId())
                                                    + ", fileName: " + fileMaskName);

                                            File folder = TemplateUtil.getTemplateFolder(this, templateResponse.getId());
                                            File fileMask = new File(folder, fileMaskName);
                                            if (fileMask.exists()) {
                                                bitmapMaskFromTemplate = BitmapFactory.decodeFile(fileMask.getAbsolutePath());
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                            } else {
                                                Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: fileMask is not exist!");
                                            }
                                        } else {
                                            Log.i(TAG, "drawCoverSurfaceWithTemplate: mask: asset.getTarget().getMask() is null!");
                                        }
                                    }

                                    //rotate an upside-down source by 180 degrees.
                                    try
                                    {
                                        // If the source or its orientation is missing, the throw
                                        // is caught here and the photo is drawn unrotated.
                                        if(asset.getSource().getOrientation() == 3)
                                        {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            userBitmap = Bitmap.createBitmap(userBitmap, 0, 0,
                                                    userBitmap.getWidth(), userBitmap.getHeight(),
                                                    matrix, true);
                                        }
                                    }
                                    catch (Throwable throwable)
                                    {
                                        throwable.printStackTrace();
                                    }

                                    if (bitmapMaskFromTemplate == null) {
                                        canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                    } else {
                                        // The photo and mask are drawn into an offscreen layer.
                                        // DST_IN then cuts only the photo pixels and leaves the
                                        // background and earlier assets intact. restore composites
                                        // the layer back onto the surface.
                                        canvasSurface.save();

                                        canvasSurface.saveLayer(0, 0, canvasSurface.getWidth(), canvasSurface.getHeight(), paintSurfaceBG);

                                        canvasSurface.rotate(0, targetRect.centerX(), targetRect.centerY());

                                        canvasSurface.drawBitmap(userBitmap, sourceRect, targetRect, null);
                                        // DST_IN keeps the photo where the mask is opaque and
                                        // clears it where the mask is transparent.
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                                        canvasSurface.drawBitmap(bitmapMaskFromTemplate, null, targetRect, paint);

                                        canvasSurface.restore();
                                    }
                                }
                            }
                        }
                        //********************************
                        //TYPE_TEXT
                        //********************************
                        else if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("TEXT")) {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId());
                            assetTextIndex++;
                            // Caption pages are looked up by an id offset by 100. The first TEXT
                            // asset queries id 100, the second 101, and so on.
                            int finalTextIndex = assetTextIndex + 100;
                            Rect targetRect = new Rect();
                            targetRect.left = (int) (0 + asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                            targetRect.top = (int) (0 + asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                            targetRect.right = (int) (0 + asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                            targetRect.bottom = (int) (0 + asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());

                            // Computed for logging only; render below is not given this angle.
                            int degrees = 0;
                            try
                            {
                                if (asset.getSource().getOrientation() == 3)
                                    degrees = 180;
                                else
                                    degrees = 0;
                            }
                            catch (Throwable throwable)
                            {
                                throwable.printStackTrace();
                                degrees = 0;
                            }
                            // Black is kept when no font colour is set or it fails to parse. A
                            // cover uses the cover font colour, and other pages use the pages font
                            // colour.
                            int textColor = Color.BLACK;
                            try
                            {
                                if(ProductUtils.isCalendarCover(this, templateResponse)
                                        && templateResponse.getCover() != null
                                        && templateResponse.getCover().getFont() != null
                                        && templateResponse.getCover().getFont().getColor() != null) {
                                    textColor = Color.parseColor(templateResponse.getCover().getFont().getColor());
                                }
                                else if (templateResponse.getPages() != null
                                        && templateResponse.getPages().getFont() != null
                                        && templateResponse.getPages().getFont().getColor() != null)
                                {
                                    textColor = Color.parseColor(templateResponse.getPages().getFont().getColor());
                                }
                            }
                            catch (Throwable throwable)
                            {
                                throwable.printStackTrace();
                            }

                            // If loading the typeface fails, it stays null and is passed to render
                            // as is.
                            Typeface typeface = null;
                            try
                            {
                                typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                            }
                            catch (Throwable throwable)
                            {
                                throwable.printStackTrace();
                            }
                            // A disabled asset with fixed template text draws that text. Any other
                            // TEXT asset draws the user's caption stored for its index.
                            if (asset.getDisabled() != null && asset.getDisabled() && asset.getSource().getText() != null) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_TEXT asset.getSource().getText(): " + asset.getSource().getText()
                                        + ", degrees: " + degrees
                                        + ", textColor: " + textColor);
                                PreviewBuilder.render(canvasSurface, asset.getSource().getText(),
                                            typeface, -1, Layout.Alignment.ALIGN_CENTER, targetRect, 0, textColor, 0.9f);
                            }
                            else
                            {
                                // Queried by the project's ixritra id and the offset index, and
                                // then filtered to CAPTION pages below.
                                List<CollectionMediaDescriptorDatabase.Page> pages =
                                        CollectionMediaDescriptorDatabase.Pages.queryAll(this, project.getIxritraId(), new int[]{finalTextIndex});
                                List<CollectionMediaDescriptorDatabase.Page> captionPagesOfThisAsset = new LinkedList<>();

                                Log.i(TAG, "instantiateItem: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                try
                                {
                                    // If sorting fails, the pages keep the order returned by the
                                    // query.
                                    Utils.sortPageById(pages);
                                }
                                catch (Throwable throwable)
                                {
                                    throwable.printStackTrace();
                                }

                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    if (page == null) continue;
                                    try {
                                        if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                            Log.i(TAG, "instantiateItem: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                            captionPagesOfThisAsset.add(page);
                                        }
                                    }
                                    catch (Throwable throwable)
                                    {
                                        throwable.printStackTrace();
                                    }
                                }
                                // Only the first caption page after sorting is drawn. An empty or
                                // null caption draws nothing.
                                if (captionPagesOfThisAsset.size() > 0) {
                                    CollectionMediaDescriptorDatabase.Page captionPage = captionPagesOfThisAsset.get(0);
                                    if (captionPage != null && captionPage.getText() != null && captionPage.getText().length() > 0) {
                                        PreviewBuilder.render(canvasSurface, captionPage.getText(),
                                                    typeface, -1, Layout.Alignment.ALIGN_CENTER, targetRect, 0, textColor, 0.9f);
                                    }
                                }
                            }
                        }

                        //********************************
                        //TYPE_QR
                        //********************************
                        else if (asset.getType() != null
                                && asset.getType().equalsIgnoreCase("QR")) {
                            Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getId(): " + asset.getId());

                            // The QR image is cached per project and asset id. It is generated
                            // only when the file does not exist yet.
                            String qrCodeFileName = project.getQRFilePath(this, asset.getId());
                            File qrFile = new File(qrCodeFileName);
                            if (!qrFile.exists()) {
                                // The pixel target fixes the size of the generated image. Drawing
                                // still scales it into the relative rectangle below.
                                int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                // The encoded value is the QR base with "?projectId=" and the
                                // project id appended.
                                Utils.createQRCodeFile(this, width, height, asset.getQr().getBase() + "?projectId=" + project.getId(), qrCodeFileName, Color.WHITE);
                            }
                            // Checked again because generating the file may not have produced it.
                            // Without a file the QR asset is only logged.
                            if (qrFile.exists()) {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file.getAbsolutePath(): " + qrFile.getAbsolutePath());
                                Bitmap qrBitmap = BitmapFactory.decodeFile(qrFile.getAbsolutePath());
                                if (qrBitmap != null) {
                                    //rotate an upside-down source by 180 degrees.
                                    try
                                    {
                                        if(asset.getSource().getOrientation() == 3)
                                        {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            qrBitmap = Bitmap.createBitmap(qrBitmap, 0, 0,
                                                    qrBitmap.getWidth(), qrBitmap.getHeight(),
                                                    matrix, true);
                                        }
                                    }
                                    catch (Throwable throwable)
                                    {
                                        throwable.printStackTrace();
                                    }

                                    Rect targetRect = new Rect();
                                    targetRect.left = (int) (0 + asset.getTarget().getRelative().getLeft() * canvasSurface.getWidth());
                                    targetRect.top = (int) (0 + asset.getTarget().getRelative().getTop() * canvasSurface.getHeight());
                                    targetRect.right = (int) (0 + asset.getTarget().getRelative().getRight() * canvasSurface.getWidth());
                                    targetRect.bottom = (int) (0 + asset.getTarget().getRelative().getBottom() * canvasSurface.getHeight());

                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: qrBitmap.getWidth(): " + qrBitmap.getWidth()
                                            + ", qrBitmap.getHeight(): " + qrBitmap.getHeight());
                                    canvasSurface.drawBitmap(qrBitmap, null, targetRect, null);
                                } else {
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR qrBitmap is null!");
                                }
                            } else {
                                Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR file is null!");
                            }
                        }
                    }
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }
}
