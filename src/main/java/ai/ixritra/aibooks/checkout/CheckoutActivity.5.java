package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.Layout;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ViewUtils;
import com.google.gson.GsonBuilder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.ElementV2;
import com.dranoto.v3.gps.model.ProductV2;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.SurfaceV2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

// Members used here but declared in other parts of the class:
//   public StoryApplication getStoryApplication()
//   private void prepareTextElements(List<CollectionMediaDescriptorDatabase.Page> textElementList, ShoppingCartItem cartItem, int surfaceIndex)
//   private void prepareTextElements(CollectionMediaDescriptorDatabase.Page textElement, ShoppingCartItem cartItem, int surfaceIndex, int textIndex, boolean isCover, Layout.Alignment textAlignment)
public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG;

    //  UI Components
    private ImageView ivBack;

    //  Preparing layout
    private void prepareLayoutFileForProductWithTemplate(final ShoppingCartItem shoppingCartItem)
    {
        Log.i(TAG, "prepareLayoutFileForProductWithTemplate+");

        final PrintProject printProject = shoppingCartItem.getPrintProject();
        final List<PrintItem> printItems = printProject.getPrintItems();

        shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "started");

        com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());

        if (ixriTra != null)
        {
            int numOfPages = ProductUtils.getMPSSNumOfMaxPages(printProject.getProduct());
            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(printProject.getProduct());

            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: numOfPages: " + numOfPages + ", numOfPhotosPerPage: " + numOfPhotosPerPage);

            final ProductV2 productV2 = new ProductV2(2.1F);
            productV2.setBookId(shoppingCartItem.getBookId());
            productV2.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
            productV2.setTemplateId(ixriTra.getCoverTemplate());
            productV2.setType(printProject.getProduct().getPrintType());

            List<SurfaceV2> surfaceV2List = new ArrayList<>();

            for (int i = 0; i < numOfPages; i++)
            {
                // Every page is laid out from the same cover template. When the cached template
                // has no page assets, that page gets no surface at all, and the remaining surfaces
                // keep their own indices.
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());

                //  There are templates, continue
                if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null &&
                        templateResponse.getPages().getAssets().size() > 0)
                {
                    SurfaceV2 surfaceV2 = new SurfaceV2();
                    surfaceV2.setType(SurfaceV2.Type.PAGE);
                    // Surface indices are 1-based strings: i = 0 gives "1".
                    surfaceV2.setSurfaceIndex(String.valueOf(i + 1));

                    // Both counters start at -1 and are incremented before use, so the first match
                    // is 0. They count only matching assets, in the order of this sort, so
                    // changing the sort changes which print item or text lands in which frame.
                    List<Asset> assetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());

                    //  Set image counter
                    int imageCounter = -1;
                    int textCounter = -1;

                    for (Asset asset : assetList)
                    {
                        //  Logging strategy
                        if (asset.getStrategy() != null)
                        {
                            for (int strategy : asset.getStrategy())
                            {
                                Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", targetStrategy: " + (i + 1)+ ", strategy: " + strategy);
                            }
                        }

                        //  Check cyclable or not, if yes check cycles
                        //  Find the matching cycles

                        int currentCycle = 0;

                        if (asset.getCycle() != null)
                        {
                            currentCycle = asset.getCycle();
                        }

                        boolean isMatchingCycle = false;

                        // Strategies list 1-based page numbers, hence i + 1. A direct hit skips
                        // the cycle check.
                        if (asset.getStrategy() != null && asset.getStrategy().contains(i + 1))
                        {
                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + (i + 1));

                            isMatchingCycle = true;
                        }
                        else if (asset.getCyclable() != null && asset.getCyclable() &&
                                asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0)
                        {
                            for (int strategy : asset.getStrategy())
                            {
                                try
                                {
                                    // Walks the cycle forward from strategy + cycle, in steps of
                                    // cycle, until it reaches or passes page i + 1. For example,
                                    // with strategy 2, cycle 3 and page 8, 2 + 3 = 5 falls short,
                                    // then 2 + 6 = 8 matches. The loop ends because the condition
                                    // above requires cycle to be above zero. The break leaves only
                                    // this while, not the strategy loop, and currentCycle carries
                                    // over between strategy entries.
                                    while ((i + 1) >= strategy + currentCycle)
                                    {
                                        if ((i + 1) == (strategy + currentCycle))
                                        {
                                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + (i + 1) + ", cycle: " + currentCycle);
                                            isMatchingCycle = true;
                                            break;
                                        }

                                        currentCycle += asset.getCycle();
                                    }
                                }

                                catch (Throwable e)
                                {
                                    shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }

                        // A failure anywhere in this block drops only the current asset; the other
                        // assets of the page are still processed.
                        try
                        {
                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): "+ asset.getzIndex());

                            ElementV2 elementV2 = new ElementV2();
                            elementV2.setId(asset.getId());
                            elementV2.setType(asset.getType());
                            elementV2.setzIndex(asset.getzIndex());

                            // A missing target or relative rect throws here, and the asset is
                            // skipped.
                            double left = asset.getTarget().getRelative().getLeft().floatValue();
                            double top = asset.getTarget().getRelative().getTop().floatValue();
                            double right = asset.getTarget().getRelative().getRight().floatValue();
                            double bottom = asset.getTarget().getRelative().getBottom().floatValue();

                            Rect target = new Rect(left, top, right, bottom);
                            elementV2.setTarget(target);

                            //  Photo page preparing
                            if (isMatchingCycle && asset.getType().equalsIgnoreCase("PHOTO"))
                            {
                                elementV2.setType("IMAGE");
                                imageCounter++;

                                // Print items form one flat list holding numOfPhotosPerPage items
                                // per page, in page order. For example, with 4 per page, page i =
                                // 2 and the third photo frame (imageCounter 2), the index is 10.
                                // Too few print items makes get throw, and the catch below drops
                                // just this element.
                                int pos = i * numOfPhotosPerPage + imageCounter;

                                PrintItem printItem = printItems.get(pos);

                                Source.AwsS3Source source = new Source.AwsS3Source();
                                source.setFileName(new File(printItem.getUploadPath()).getName());
                                source.setOriginalFile(printItem.getUploadPath());

                                source.setFlipHorizontal(printItem.isFlip());

                                // The rotation is truncated to int. Only 0, 90, 180 and 270 get a
                                // matching orientation in the final pass.
                                int rotation = (int)printItem.getRotation();
                                source.setRotate(rotation);

                                Rect crop = null;

                                {
                                    RectF rectF = new RectF(printItem.getCropRect().left, printItem.getCropRect().top, printItem.getCropRect().right, printItem.getCropRect().bottom);
                                    // Rotates about 0.5,0.5 and then mirrors across the vertical
                                    // centre line, which keeps the rect inside the unit square
                                    // only when the crop is given in 0..1 fractions. The order
                                    // matters: the flip applies to the already rotated rect. For
                                    // example, a 90-degree turn maps the left half (0, 0, 0.5, 1)
                                    // to the top half (0, 0, 1, 0.5).
                                    Matrix matrix = new Matrix();
                                    matrix.setRotate(source.getRotate(), 0.5F, 0.5F);

                                    if (source.isFlipHorizontal())
                                    {
                                        matrix.postScale(-1.0F, 1.0F, 0.5F, 0.5F);
                                    }

                                    matrix.mapRect(rectF);

                                    crop = new Rect(rectF.left, rectF.top, rectF.right, rectF.bottom);
                                }

                                source.setCrop(crop);

                                elementV2.setSource(source);
                                surfaceV2.getElements().add(elementV2);
                            }

                            //  Map the asset source directly, regardless its orientation, flipHorizontal or flipVertical
                            else if (isMatchingCycle && asset.getType().equalsIgnoreCase("IMAGE"))
                            {
                                Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                source.setOrientation(asset.getSource().getOrientation());
                                source.setRotate(asset.getSource().getRotate());
                                source.setCrop(new Rect(asset.getSource().getCrop().getLeft().intValue(),
                                        asset.getSource().getCrop().getTop().intValue(),
                                        asset.getSource().getCrop().getRight().intValue(),
                                        asset.getSource().getCrop().getBottom()));

                                source.setFolderKey(asset.getSource().getFolderKey());

                                elementV2.setSource(source);
                                surfaceV2.getElements().add(elementV2);
                            }

                            //  Text
                            else if (isMatchingCycle && asset.getType().equalsIgnoreCase("TEXT"))
                            {
                                elementV2.setType("IMAGE");

                                try
                                {
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                }

                                catch (Throwable e)
                                {
                                    shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                    e.printStackTrace();
                                }

                                // Prepares text elements
                                elementV2.setType("IMAGE");
                                textCounter++;

                                // Album text slots are keyed as 100, plus 100 per page, plus the
                                // text number on the page. For example, page i = 2 and the second
                                // text (textCounter 1) give 301. More than 100 texts on one page
                                // would run into the next page's range.
                                int pos = i * 100 + 100 + textCounter;

                                //  Query text elements
                                List<com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page> textElementList = com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.queryAll(this, printProject.getIxritraId(), new int[]{pos});

                                //  No text element in the album, add the one(s) from template
                                if (textElementList.size() <= 0 && asset.getSource() != null && asset.getSource().getText() != null)
                                {
                                    com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page textElement = new com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page();
                                    textElement.setIxriTraId(ixriTra.getIxriTraId());
                                    textElement.setId(0L);
                                    textElement.setPageIndex((long) pos);
                                    textElement.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);

                                    if (asset.getSource() != null && asset.getSource().getText() != null)
                                    {
                                        textElement.setText(asset.getSource().getText());
                                    }

                                    else
                                    {
                                        textElement.setText("");
                                    }

                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT finalTextIndex: " + pos + ", text: " + textElement.getText());

                                    // White is the default. The template cover's font colour
                                    // replaces it when present, and an unparsable colour string
                                    // makes parseColor throw, which leaves white.
                                    textElement.setTextColor(Color.WHITE);

                                    try
                                    {
                                        if (templateResponse.getCover().getFont() != null &&
                                                templateResponse.getCover().getFont().getColor() != null)
                                        {
                                            textElement.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                        }
                                    }

                                    catch (Throwable e)
                                    {
                                        shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                        e.printStackTrace();
                                    }

                                    //  Check rotation
                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null)
                                    {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());

                                        // Only orientation 3 sets a rotation. Other non-null
                                        // values leave rotate unset, while a null orientation sets
                                        // "0".
                                        if (asset.getSource().getOrientation() == 3)
                                        {
                                            textElement.setRotate("180");
                                        }
                                    }

                                    else
                                    {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation() is null!");

                                        textElement.setRotate("0");
                                    }

                                    //  Enable
                                    textElement.setEnable(true);

                                    //  Spread
                                    textElement.setSpread(1L);

                                    //  Set source rect
                                    com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect sourceRect = new com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect();
                                    sourceRect.setLeft(0.0).setTop(0.0).setRight(1.0).setBottom(1.0);
                                    textElement.setSourceRect(sourceRect);

                                    //  Set layout rect
                                    Target target = asset.getTarget();

                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());

                                    if (target != null)
                                    {
                                        //  Set layout rect
                                        com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect layoutRect = new com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect();
                                        layoutRect.setLeft(target.getRelative().getLeft().floatValue()).setTop(target.getRelative().getTop().floatValue()).setRight(target.getRelative().getRight().floatValue()).setBottom(target.getRelative().getBottom().floatValue());
                                        textElement.setLayoutRect(layoutRect);

                                        textElementList.add(textElement);

                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT page.getId(): " + textElement.getId() + ", text: " + textElement.getText());
                                    }
                                }

                                if (textElementList.size() > 0)
                                {
                                    //  Text alignment
                                    Layout.Alignment textAlignment = Layout.Alignment.ALIGN_CENTER;

                                    try
                                    {
                                        // "left" and "right" are resolved against ivBack's layout
                                        // direction, because ALIGN_NORMAL means the start side; in
                                        // a right-to-left layout, left becomes ALIGN_OPPOSITE.
                                        // Unknown values, and any failure here, keep the centre
                                        // default.
                                        if (asset.getAlign() != null)
                                        {
                                            if (asset.getAlign().equalsIgnoreCase("left"))
                                            {
                                                textAlignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                                            }

                                            else if (asset.getAlign().equalsIgnoreCase("right"))
                                            {
                                                textAlignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                                            }

                                            else if (asset.getAlign().equalsIgnoreCase("natural"))
                                            {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            }
                                        }
                                    }

                                    catch (Throwable e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // Only the first text element at this slot is used, and the
                                    // text index passed is 1-based. The file path read below must
                                    // be set by the time this call returns; a null path makes new
                                    // File throw, and the outer catch drops the element.
                                    prepareTextElements(textElementList.get(0), shoppingCartItem, i, textCounter + 1, false, textAlignment);

                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                    source.setFileName(new File(textElementList.get(0).getFilePath()).getName());
                                    source.setOriginalFile(textElementList.get(0).getFilePath());
                                    // asset.getSource() is not checked on this path. When the
                                    // album held the text but the template asset has no source,
                                    // this throws and the element is dropped.
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));

                                    elementV2.setSource(source);
                                    surfaceV2.getElements().add(elementV2);
                                }
                            }
                        }

                        catch (Throwable e)
                        {
                            shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    //  Set background color to corresponding surface
                    if (ixriTra != null)
                    {
                        try
                        {
                            // The engine must hold this photo book before its background queries
                            // for page i.
                            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);

                            String backgroundColor = GpsClient.intToColor(IxriTraUiEngine.getInstance().getBackgroundColor(this, i, false));

                            surfaceV2.setBackgroundColor(backgroundColor);

                            try
                            {
                                // The template's page background colour replaces the engine's
                                // colour only when the page background is neither auto nor a plain
                                // colour. A bad colour string is caught here and keeps the engine
                                // colour.
                                boolean isNonColorNonAutoBackground = !IxriTraUiEngine.getInstance().isAutoPageBackground(this, i, false)
                                        && !IxriTraUiEngine.getInstance().isColorPageBackground(this, i, false);

                                if (isNonColorNonAutoBackground && templateResponse != null && templateResponse.getPages() != null &&
                                        templateResponse.getPages().getBackgroundColor() != null)
                                {
                                    String backgroundColorStr = templateResponse.getPages().getBackgroundColor();

                                    if (backgroundColorStr != null)
                                    {
                                        surfaceV2.setBackgroundColor(GpsClient.intToColor(Color.parseColor(backgroundColorStr)));
                                    }
                                }
                            }

                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }

                        catch (Throwable e)
                        {
                            shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());

                            e.printStackTrace();
                        }
                    }

                    surfaceV2List.add(surfaceV2);
                }

                else
                {
                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: templateResponse is null!");
                }
            }

            productV2.setSurfaces(surfaceV2List);

            //  Finally, set the orientation
            for (SurfaceV2 surfaceV2 : productV2.getSurfaces())
            {
                for (ElementV2 elementV2 : surfaceV2.getElements())
                {
                    Source source = elementV2.getSource();

                    if (source != null)
                    {
                        source.setOrientation(1);

                        if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical())
                        {
                            switch (source.getRotate())
                            {
                                case 0:
                                    if (source.isFlipHorizontal())
                                    {
                                        source.setOrientation(2);
                                    }

                                    break;
                                case 90:
                                    if (source.isFlipHorizontal())
                                    {
                                        source.setOrientation(5);
                                    }

                                    else
                                    {
                                        source.setOrientation(6);
                                    }

                                    break;
                                case 180:
                                    if (source.isFlipHorizontal())
                                    {
                                        // Rotating 180 degrees and mirroring horizontally gives
                                        // the same picture as a vertical mirror alone, so the
                                        // source is rewritten that way. The crop was already
                                        // mapped with the old rotation and flip and is not
                                        // recomputed.
                                        source.setOrientation(4);
                                        source.setFlipHorizontal(false);
                                        source.setRotate(0);
                                        source.setFlipVertical(true);
                                    }

                                    else
                                    {
                                        source.setOrientation(3);
                                    }

                                    break;
                                case 270:
                                    if (source.isFlipHorizontal())
                                    {
                                        source.setOrientation(7);
                                    }
                                    else
                                    {
                                        source.setOrientation(8);
                                    }

                                    break;
                            }
                        }
                    }
                }
            }

            //  Meta info
            try
            {
                productV2.setMetaInfo(GpsClient.getMetaInfo(this));
            }

            catch (Throwable e)
            {
                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                e.printStackTrace();
            }

            //  Serialize to JSON
            final String productJSONStr = (new GsonBuilder()).setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(productV2);

            //  Write file
            try
            {
                // There is one file per book id in internal storage; a later run for the same book
                // overwrites it.
                File file = new File(getFilesDir(), "product_" + shoppingCartItem.getBookId() + ".json");

                Log.i(TAG, "prepareLayoutFileForProductWithTemplate: layout file path = " + file.getAbsolutePath());

                FileOutputStream stream = new FileOutputStream(file);

                stream.write(productJSONStr.getBytes());
                stream.close();

                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "layoutFile", file.getName());

                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "completed");

                // The layout path and the "completed" line are recorded only after the write
                // succeeds. On failure the item keeps whatever path it had before.
                shoppingCartItem.setLayoutFilePath(file.getAbsolutePath());
            }

            catch (Throwable e)
            {
                // The log below is pushed whether or not the file was written.
                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());

                e.printStackTrace();
            }

            //  Send log
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());

            Log.i(TAG, "prepareLayoutFileForProductWithTemplate-");
        }

        else
        {
            // Without a photo book, nothing is built, no file is written and no log is pushed.
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: ixriTra is null!");
        }
    }

}
