package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.view.CircularProgressBar;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.Layout;
import android.util.Log;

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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class UploadActivity extends AppCompatActivity {
    private static final String TAG = UploadActivity.class.getSimpleName();
    /**
     * Sorted year_MM_SS keys, one per template month; a GRID on surface n reads entry n, or entry
     * n - 1 when there is a cover.
     */
    private List<String> yearMonthList = new ArrayList<>();


    /**
     * In this code it is read only for its layout direction when aligning text.
     */
    private CircularProgressBar progressBar;

    /**
     * Builds the calendar layout for one cart item as a ProductV2 and writes it as JSON. The
     * surfaces come from the cached template, and photos, captions, QR codes and day events come
     * from the photo book. Most failures are logged to the cart item and the item is skipped,
     * rather than aborting the whole layout.
     */
    private void prepareLayoutFileForCalendar(ShoppingCartItem cartItem) {
        Log.i(TAG, "prepareLayoutFileForCalendar+");

        PrintProject printProject = cartItem.getPrintProject();
        List<PrintItem> printItemList = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "started");

        boolean isSPSSCalendar = false;
        try {
            // Any failure, such as a missing product or print type, falls back to spread surfaces.
            isSPSSCalendar = printProject.getProduct().getPrintType().equalsIgnoreCase("SPSS");
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
            e.printStackTrace();
            isSPSSCalendar = false;
        }

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
        if(ixriTra != null) {
            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());

            // Two pages make one surface, rounded half up: 13 pages give 7 surfaces and 12 give 6.
            int numOfSurface = Math.round(ProductUtils.getMaxPages(printProject.getProduct()) * 1F / 2F);
            boolean isCover = false;
            if (templateResponse.getCover() != null) {
                //Add the 'surface_index' for the cover.
                numOfSurface ++;
                isCover = true;
            }
            try {
                // The field outlives a single call, so it is cleared to keep another cart item's
                // months out.
                yearMonthList.clear();
                if(templateResponse != null && templateResponse.getMetadata() != null && templateResponse.getMetadata().getYears() != null) {
                    for (Year year : templateResponse.getMetadata().getYears()) {
                        Log.i(TAG, "prepareLayoutFileForCalendar: year.getMonths().size(): " + year.getMonths().size());
                        for (Month month : year.getMonths()) {
                            String monthStr = "";
                            if (month.getMonth() >= 10) {
                                monthStr = "" + month.getMonth();
                            } else {
                                monthStr = "0" + month.getMonth();
                            }

                            String numStr = "";
                            if (month.getSurface() < 10) {
                                numStr = "0" + month.getSurface();
                            } else {
                                numStr = "" + month.getSurface();
                            }

                            // Keys have the form year_MM_SS. Year 2024, month 3 and surface 5 give
                            // "2024_03_05". GRID assets read the year and month back by splitting
                            // on "_".
                            yearMonthList.add(year.getYear() + "_" + monthStr + "_" + numStr);
                            Log.i(TAG, "prepareLayoutFileForCalendar: ADD month to list: " + year.getYear() + "_" + monthStr + "_" + numStr);
                        }
                    }
                    yearMonthList = Utils.sortYearMonthList(this, yearMonthList);
                }
            } catch (Throwable e) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                e.printStackTrace();
            }

            // This list is used only to resolve which strategy an instanceOf asset points to. It
            // stays empty when the template has no page assets.
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedPageAssetList = new ArrayList<>();
            if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                sortedPageAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
            }

            Log.i(TAG, "prepareLayoutFileForCalendar: isCover: " + isCover + ", numOfSurface: " + numOfSurface + ", isSPSSCalendar: " + isSPSSCalendar + ", sortedPageAssetList.size(): " + sortedPageAssetList.size());

            ProductV2 product = new ProductV2(2.1F);

            product.setBookId(cartItem.getBookId());
            product.setOrderId("" + getStoryApplication().getOrderId());
            product.setTemplateId(ixriTra.getCoverTemplate());

            product.setType(printProject.getProduct().getPrintType());

            List<SurfaceV2> surfaceList = new ArrayList<>();

            // The loop update runs on continue as well, so surface_index stays index + 1 even for
            // skipped surfaces.
            int surface_index = 1;
            for (int index = 0; index < numOfSurface; index++, surface_index++) {
                try {
                    // Without page assets every surface is skipped, including the cover, so the
                    // product ends up with no surfaces.
                    if(templateResponse == null
                            || (templateResponse.getPages() == null
                            || templateResponse.getPages().getAssets() == null
                            || templateResponse.getPages().getAssets().size() <= 0)
                        ) {
                        Log.i(TAG, "prepareLayoutFileForCalendar: templateResponse is null!");
                        continue;
                    }
                    SurfaceV2 surface = new SurfaceV2();
                    // SPSS calendars use single left-side pages instead of spreads; the cover
                    // branch below overrides both with COVER.
                    surface.setType(SurfaceV2.Type.SPREAD);
                    if (isSPSSCalendar) {
                        surface.setType(SurfaceV2.Type.PAGE);
                        surface.setPageSide(SurfaceV2.PageSide.LEFT);
                    }
                    surface.setSurfaceIndex("" + surface_index);

                    // bgColor stays white unless a background is found. TEXT assets later use it
                    // to decide whether captions turn white.
                    int bgColor = Color.WHITE;
                    try {
                        if(ixriTra != null) {
                            // The engine is a shared instance, and its background queries take no
                            // photo book. It is therefore pointed at this one before every query.
                            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                            // The engine's auto, color or graphic page background wins. The
                            // template's page color is used only when none of those apply.
                            if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, index, false)
                                    || IxriTraUiEngine.getInstance().isColorPageBackground(this, index, false)
                                    || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, index, false)) {
                                bgColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, index, false);
                                surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                            } else {
                                if (templateResponse.getPages().getBackgroundColor() != null) {
                                    bgColor = Color.parseColor(templateResponse.getPages().getBackgroundColor());
                                    surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                                }
                            }
                        }
                    } catch (Throwable e) {
                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                        e.printStackTrace();
                    }

                    List<ai.dalridex.ixritra.opencart.templates.item.Asset> assetList_Y = new ArrayList<>();
                    // The cover assets and cover background are used only on surface 0, and only
                    // when the template defines cover assets. Other surfaces use the page assets.
                    if (isCover && index == 0
                            && templateResponse.getCover() != null
                            && templateResponse.getCover().getAssets() != null
                            && templateResponse.getCover().getAssets().size() > 0) {
                        //This is for the cover.
                        assetList_Y = Utils.sortAssetsByzIndex(this, templateResponse.getCover().getAssets());
                        surface.setType(SurfaceV2.Type.COVER);
                        for(ai.dalridex.ixritra.opencart.templates.item.Asset asset : assetList_Y) {
                            try {
                                if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                    asset.getInstanceOf();
                                }
                            } catch (Throwable e) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        try {
                            if (ixriTra != null) {
                                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, index, false)
                                        || IxriTraUiEngine.getInstance().isColorPageBackground(this, index, false)
                                        || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, index, false)) {
                                    bgColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, index, false);
                                    surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                                } else {
                                    if (templateResponse.getCover().getBackgroundColor() != null) {
                                        bgColor = Color.parseColor(templateResponse.getCover().getBackgroundColor());
                                        surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        assetList_Y = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
                    }
                    // Per-surface counters of drawn photo and text assets, in z-order. Each starts
                    // at -1, so the first increment gives 0.
                    int strategy_index_photo = -1;
                    int strategy_index_text = -1;

                    for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : assetList_Y) {
                        // Page numbers start at 1 in both layouts. With a cover, index 0 is the
                        // cover and index 1 is page 1. Without a cover, surface_index (index + 1)
                        // turns index 0 into page 1.
                        int targetStrategy = index;
                        if (!isCover) {
                            targetStrategy = surface_index;
                        }
                        if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                            for (int strategy : asset.getStrategy()) {
                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                            }
                        }

                        int cycle = asset.getCycle() != null ? asset.getCycle() : 0;
                        boolean needToDraw = false;
                        if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                            Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                            needToDraw = true;
                        } else if (asset.getCyclable() != null && asset.getCyclable()
                                && asset.getStrategy() != null
                                && asset.getCycle() != null
                                && asset.getCycle() > 0) {
                            //A cyclable asset repeats its strategy every 'cycle' surfaces.
                            for (int strategy : asset.getStrategy()) {
                                try {
                                    // Worked example for one strategy: strategy 2, cycle 3 and
                                    // targetStrategy 8 check 5, then 8, and draw the asset. A
                                    // target below strategy plus cycle never enters the loop, and
                                    // a matching base strategy is already handled above.
                                    while (targetStrategy >= strategy + cycle) {
                                        if (targetStrategy == strategy + cycle) {
                                            Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                            needToDraw = true;
                                            break;
                                        }
                                        cycle += asset.getCycle();
                                    }
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                        // On the cover, every asset is drawn whatever its strategy.
                        if (isCover && index == 0) {
                            needToDraw = true;
                        }

                        // A failure inside this block drops only the current asset; the surface is
                        // still added.
                        try {
                            try {
                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): " + asset.getzIndex() + ", needToDraw: " + needToDraw);
                            } catch (Throwable e) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                e.printStackTrace();
                            }
                            ElementV2 element = new ElementV2();
                            element.setId(asset.getId());
                            element.setType(asset.getType());
                            element.setzIndex(asset.getzIndex());
                            // The element's target uses the template's relative coordinates.
                            element.setTarget(new Rect(asset.getTarget().getRelative().getLeft().floatValue(),
                                    asset.getTarget().getRelative().getTop().floatValue(),
                                    asset.getTarget().getRelative().getRight().floatValue(),
                                    asset.getTarget().getRelative().getBottom().floatValue()));

                            // PHOTO assets are emitted with the element type IMAGE, and their
                            // source points at the uploaded print item file.
                            if (needToDraw && asset.getType().equalsIgnoreCase("PHOTO")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                element.setType("IMAGE");
                                strategy_index_photo++;
                                // Uses the same page numbering as targetStrategy, and Math.max
                                // keeps the index at zero or above. On the cover, photos are
                                // instead taken in the order they are drawn there: 0, 1, 2 and so
                                // on.
                                int printItemIndex = Math.max(0, Utils.getPhotoIndexForSurface(this, index + (isCover ? 0 : 1)));
                                if (isCover && index == 0) {
                                    printItemIndex = strategy_index_photo;
                                }
                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO surfaceIndex: " + index + ", printItemIndex: " + printItemIndex);
                                try {
                                    if (asset.getInstanceOf() != null) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf asset.getInstanceOf(): " + asset.getInstanceOf());
                                        // An asset that is an instance of another takes the photo
                                        // of the page asset it names. If this lookup fails, the
                                        // index chosen above is kept.
                                        printItemIndex = Utils.getPhotoIndexForSurface(this, Utils.getStrategyFromId(this, sortedPageAssetList, asset.getInstanceOf()) + (isCover ? 0 : 1));
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf printItemIndex: " + printItemIndex);
                                    }
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                // An index past the end of the print items throws here. The outer
                                // per-asset catch then drops only this photo element.
                                PrintItem printItem = printItemList.get(printItemIndex);
                                Source.AwsS3Source source = new Source.AwsS3Source();
                                source.setFileName(new File(printItem.getUploadPath()).getName());
                                source.setOriginalFile(printItem.getUploadPath());
                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                source.setOrientation(asset.getSource().getOrientation());
                                source.setRotate(asset.getSource().getRotate());
                                RectF cropRect = new RectF(printItem.getCropRect().left, printItem.getCropRect().top,
                                        printItem.getCropRect().right, printItem.getCropRect().bottom);
                                //Rotate and flip the normalized crop rectangle around its center.
                                Matrix matrix = new Matrix();
                                // The pivot 0.5 assumes the crop is normalized to 0..1. For
                                // example, crop (0, 0, 0.5, 1) rotated by 90 maps to (0, 0, 1,
                                // 0.5): the left half becomes the top half.
                                matrix.setRotate(source.getRotate(), 0.5F, 0.5F);
                                if (source.isFlipHorizontal()) {
                                    matrix.postScale(-1.0F, 1.0F, 0.5F, 0.5F);
                                }
                                // mapRect replaces cropRect with the bounding box of the
                                // transformed corners.
                                matrix.mapRect(cropRect);
                                source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));
                                element.setSource(source);
                                surface.getElements().add(element);
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("IMAGE")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                // Only auto and color page backgrounds replace the template image.
                                // A graphic background keeps it.
                                if ((IxriTraUiEngine.getInstance().isAutoPageBackground(this, index, false)
                                        || IxriTraUiEngine.getInstance().isColorPageBackground(this, index, false))
                                        && (asset.getId().contains("background")
                                        || (asset.getSource() != null
                                        && asset.getSource().getAssetName() != null
                                        && asset.getSource().getAssetName().contains("background")))) {
                                    //The page background replaces the template background image.
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE pageIndex: " + index + ", asset.getId(): " + asset.getId() + " - SKIP this asset!");
                                } else if (asset.getUnsafe() != null && asset.getUnsafe()) {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: unsafe asset.getId(): " + asset.getId());
                                } else {
                                    Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    // The template crop values are truncated to whole numbers, so
                                    // 12.7 becomes 12.
                                    source.setCrop(new Rect(asset.getSource().getCrop().getLeft().intValue(),
                                            asset.getSource().getCrop().getTop().intValue(),
                                            asset.getSource().getCrop().getRight().intValue(),
                                            asset.getSource().getCrop().getBottom().intValue()));
                                    source.setFolderKey(asset.getSource().getFolderKey());
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                }
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("TEXT")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                element.setType("IMAGE");
                                strategy_index_text++;
                                //Page index under which the caption of this text asset is stored.
                                int finalTextIndex = index * 100 + 100 + strategy_index_text;
                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this,
                                        printProject.getIxritraId(), new int[]{finalTextIndex});
                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                try {
                                    Utils.sortPageById(pages);
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    // Only CAPTION pages count. On a background where the engine
                                    // asks for white text, a stored caption's color is overridden
                                    // to white.
                                    if (page == null) {
                                        continue;
                                    }
                                    try {
                                        if (page.getPageType() != CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                            continue;
                                        }
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                        try {
                                            if (IxriTraUiEngine.getInstance().isWhiteText(bgColor)) {
                                                page.setTextColor(Color.WHITE);
                                            }
                                        } catch (Throwable e) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                            e.printStackTrace();
                                        }
                                        textElementList.add(page);
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                                //No caption stored yet: use the template text.
                                if (textElementList.size() <= 0
                                        && asset.getSource() != null
                                        && asset.getSource().getText() != null) {
                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                    page.setId(0L);
                                    page.setPageIndex((long) finalTextIndex);
                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
                                    if (asset.getSource() != null && asset.getSource().getText() != null) {
                                        page.setText(asset.getSource().getText());
                                    } else {
                                        page.setText("");
                                    }
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", text: " + page.getText());
                                    // Color precedence: black first, then the cover font on
                                    // surface 0 or the page font elsewhere, and finally white if
                                    // the background calls for it.
                                    page.setTextColor(Color.BLACK);
                                    try {
                                        if (index == 0
                                                && templateResponse.getCover() != null
                                                && templateResponse.getCover().getFont() != null
                                                && templateResponse.getCover().getFont().getColor() != null) {
                                            page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                        } else if (templateResponse.getPages() != null
                                                && templateResponse.getPages().getFont() != null
                                                && templateResponse.getPages().getFont().getColor() != null) {
                                            page.setTextColor(Color.parseColor(templateResponse.getPages().getFont().getColor()));
                                        }
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (IxriTraUiEngine.getInstance().isWhiteText(bgColor)) {
                                            page.setTextColor(Color.WHITE);
                                        }
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                        // Orientation 3 sets rotate to "180"; any other non-null
                                        // orientation leaves rotate unset, while a null
                                        // orientation sets "0".
                                        if (asset.getSource().getOrientation().intValue() == 3) {
                                            page.setRotate("180");
                                        }
                                    } else {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                        page.setRotate("0");
                                    }
                                    page.setEnable(true);
                                    page.setSpread(1L);
                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                            .setLeft(0.0).setTop(0.0).setRight(1.0).setBottom(1.0));
                                    Target target = asset.getTarget();
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());
                                    if (target != null) {
                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                .setLeft(target.getRelative().getLeft().floatValue())
                                                .setTop(target.getRelative().getTop().floatValue())
                                                .setRight(target.getRelative().getRight().floatValue())
                                                .setBottom(target.getRelative().getBottom().floatValue()));
                                        textElementList.add(page);
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT page.getId(): " + page.getId() + ", text: " + page.getText());
                                    }
                                }
                                if (textElementList.size() > 0) {
                                    // The default is centered. "left" and "right" swap under a
                                    // right-to-left layout direction, and "natural" follows that
                                    // direction. Any failure keeps the value reached so far.
                                    Layout.Alignment textAlignment = Layout.Alignment.ALIGN_CENTER;
                                    try {
                                        if (asset.getAlign() != null) {
                                            if (asset.getAlign().equalsIgnoreCase("left")) {
                                                textAlignment = ViewUtils.isLayoutRtl(progressBar)
                                                        ? Layout.Alignment.ALIGN_OPPOSITE
                                                        : Layout.Alignment.ALIGN_NORMAL;
                                            } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                                textAlignment = ViewUtils.isLayoutRtl(progressBar)
                                                        ? Layout.Alignment.ALIGN_NORMAL
                                                        : Layout.Alignment.ALIGN_OPPOSITE;
                                            } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    // Only the first caption is rendered for this asset, with its
                                    // one-based ordinal on the surface. Its file path is read only
                                    // after this call.
                                    prepareTextElements(textElementList.get(0), cartItem, index, strategy_index_text + 1, isCover, textAlignment);
                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                    source.setFileName(new File(textElementList.get(0).getFilePath()).getName());
                                    source.setOriginalFile(textElementList.get(0).getFilePath());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                }
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("QR")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_QR asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                // The QR file is made once per project and asset and is reused as
                                // it is on later calls. Its content is the base address plus
                                // "?projectId=" and the project id.
                                File file = new File(printProject.getQRFilePath(this, asset.getId()));
                                if (!file.exists()) {
                                    // The size comes from the pixel target: right 600 and left 100
                                    // give width 500.
                                    int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                    int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                    Utils.createQRCodeFile(this, width, height,
                                            asset.getQr().getBase() + "?projectId=" + printProject.getId(),
                                            printProject.getQRFilePath(this, asset.getId()), -1);
                                }
                                // The file is checked again because creation may fail. Without a
                                // file, no QR element is added.
                                if (file.exists()) {
                                    element.setType("IMAGE");
                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                    source.setFileName(file.getName());
                                    source.setOriginalFile(file.getAbsolutePath());
                                    // Upload entries are keyed by file name, so a QR used on
                                    // several surfaces is registered and hashed once.
                                    if (cartItem.getUploadInfoMap().get(file.getName()) == null) {
                                        UploadInfo uploadInfo = new UploadInfo();
                                        uploadInfo.setFile(file);
                                        FileInfo fileInfo = new FileInfo();
                                        fileInfo.setName(file.getName());
                                        fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                                        cartItem.getFileInfos().add(fileInfo);
                                        cartItem.getFiles().add(file.getAbsolutePath());
                                        cartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
                                    }
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                }
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("GRID")) {
                                //The cover surface has no month of its own.
                                String[] yearMonth = yearMonthList.get(isCover ? index - 1 : index).split("_");
                                int gridYear = Integer.valueOf(yearMonth[0]);
                                // Calendar months are zero-based, so the key "2024_03_05" gives
                                // year 2024 and month 2, which is March.
                                int gridMonth = Integer.valueOf(yearMonth[1]) - 1;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(gridYear, gridMonth, 1);
                                // The day is set to 1 so the maximum is taken for the chosen
                                // month. February 2024 gives 29.
                                int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                for (int day = 1; day <= daysInMonth; day++) {
                                    try {
                                        // The date key is yyyyMMdd, for example 20240305. Eight
                                        // digits always fit in an int page index.
                                        String dateIndex = new DecimalFormat("0000").format(gridYear)
                                                + new DecimalFormat("00").format(gridMonth + 1)
                                                + new DecimalFormat("00").format(day);
                                        // Event captions for a day are stored under the date key
                                        // as their page index.
                                        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(this,
                                                printProject.getIxritraId(), new int[]{Integer.valueOf(dateIndex)});
                                        List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID dateIndex: " + dateIndex + ", pageList.size(): " + pageList.size());
                                        try {
                                            Utils.sortPageById(pageList);
                                        } catch (Throwable e) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                            e.printStackTrace();
                                        }
                                        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                            if (page == null) {
                                                continue;
                                            }
                                            try {
                                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                    textElementList.add(page);
                                                }
                                            } catch (Throwable e) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                        for (int i = 0; i < textElementList.size(); i++) {
                                            try {
                                                ElementV2 eventElement = new ElementV2();
                                                // Ids have the form assetId_yyyyMMdd_n, where n
                                                // counts a day's captions from 1 in sorted order.
                                                eventElement.setId(asset.getId() + "_" + dateIndex + "_" + (i + 1));
                                                eventElement.setType("IMAGE");
                                                eventElement.setzIndex(asset.getzIndex());
                                                eventElement.setTarget(new Rect(textElementList.get(i).getLayoutRect().left,
                                                        textElementList.get(i).getLayoutRect().top,
                                                        textElementList.get(i).getLayoutRect().right,
                                                        textElementList.get(i).getLayoutRect().bottom));
                                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID textElementList.get(" + i + "): " + textElementList.get(i).getText() + ", dateIndex: " + dateIndex + ", (i+1): " + (i + 1));
                                                prepareEvents(templateResponse, textElementList.get(i), cartItem, dateIndex, i + 1);
                                                Source.AwsS3Source source = new Source.AwsS3Source();
                                                source.setFileName(new File(textElementList.get(i).getFilePath()).getName());
                                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID source.getFileName(): " + source.getFileName());
                                                source.setOriginalFile(textElementList.get(i).getFilePath());
                                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID source.getOriginalFile(): " + source.getOriginalFile());
                                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                                source.setOrientation(asset.getSource().getOrientation());
                                                source.setRotate(asset.getSource().getRotate());
                                                source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                                eventElement.setSource(source);
                                                surface.getElements().add(eventElement);
                                            } catch (Throwable e) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // A failure outside the per-asset catches skips this add, and the surface is
                    // lost, although surface_index still advances.
                    surfaceList.add(surface);
                } catch (Throwable e) {
                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                    e.printStackTrace();
                }
            }

            product.setSurfaces(surfaceList);

            //Map the rotation and flips of each element to an orientation value.
            for(SurfaceV2 surface : product.getSurfaces()) {
                for(ElementV2 surfaceElement : surface.getElements()) {
                    Source source = surfaceElement.getSource();
                    if(source != null && (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical())) {
                        // Any combination not listed below keeps 1: for example, a vertical flip
                        // alone, or a rotation other than 0, 90, 180 or 270.
                        source.setOrientation(1);
                        switch (source.getRotate()) {
                            // Horizontal flip without rotation maps to 2; rotation 0 without a
                            // flip never reaches this switch.
                            case 0:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(2);
                                }
                                break;
                            // 270 maps to 8, or to 7 when flipped horizontally.
                            case 270:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(7);
                                } else {
                                    source.setOrientation(8);
                                }
                                break;
                            // 90 maps to 6, or to 5 when flipped horizontally.
                            case 90:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(5);
                                } else {
                                    source.setOrientation(6);
                                }
                                break;
                            case 180:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(4);
                                    // A 180-degree turn plus a horizontal mirror equals a vertical
                                    // mirror. The source is therefore rewritten as a vertical flip
                                    // with no rotation.
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    // 180 without a flip maps to 3.
                                    source.setOrientation(3);
                                }
                                break;
                        }
                    }
                }
            }
            try {
                // Without meta info the layout file is still written.
                product.setMetaInfo(GpsClient.getMetaInfo(this));
            } catch (Throwable e) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                e.printStackTrace();
            }
            // Gson otherwise throws on NaN or infinite floats, for example from an empty crop
            // rectangle.
            String jsonString = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);

            try {
                // One file per book id, overwritten on every call.
                File file = new File(getFilesDir(), "product_" + cartItem.getBookId() + ".json");
                Log.i(TAG, "prepareLayoutFileForCalendar: layout file path = " + file.getAbsolutePath());
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(jsonString.getBytes());
                outputStream.close();

                cartItem.appendLogLine("prepareLayoutFileForCalendar", "layoutFile", file.getName());
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "completed");

                // The path is set only after the write succeeds. On failure the item keeps any
                // earlier path.
                cartItem.setLayoutFilePath(file.getAbsolutePath());


            } catch (Throwable e) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                e.printStackTrace();
            }
            // The log is pushed whether or not the file was written.
            GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());
            Log.i(TAG, "prepareLayoutFileForCalendar-");
        } else {
            Log.i(TAG, "prepareLayoutFileForCalendar: ixriTra is null!");
        }
    }


}
